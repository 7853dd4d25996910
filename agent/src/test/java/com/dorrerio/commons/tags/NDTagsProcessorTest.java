package com.dorrerio.commons.tags;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tags given as name=namespace:key[:source], resolved as NDBCISettings resolves the agent's tags.
 */
public class NDTagsProcessorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void tagsResolveFromEnvironmentPropertiesAndScript() throws Exception {
    File props = tmp.newFile("app.properties");
    Files.write(props.toPath(), "region=eu-west\nteam=core\n".getBytes());
    File script = tmp.newFile("tag.sh");
    Files.write(script.toPath(), "#!/bin/sh\necho \"from-script-$1\"\n".getBytes());
    script.setExecutable(true);

    String json = new NDTagsProcessor().processTags("path=env:PATH,region=prop:region:" + props
        + ",owner=sys:build:" + script + ",lang=inline:JAVA", 1);

    assertEquals("{\"lang\":\"JAVA\",\"owner\":\"from-script-build\",\"path\":\""
        + NDTagsProcessor.encode(System.getenv("PATH")) + "\",\"region\":\"eu-west\"}", json);
  }

  @Test
  public void unresolvedAndMalformedTagsAreLeftOut() throws Exception {
    File nds = tmp.newFile("ndsettings.txt");
    Files.write(nds.toPath(), "tierTag=web\n".getBytes());
    String json = new NDTagsProcessor(nds.getPath()).processTags(
        "a=env:NO_SUCH_VARIABLE_4711,b=nowhere:x,c=inline,=inline:x,d=nds:tierTag,e=nds:missing", 1);
    assertEquals("{\"d\":\"web\"}", json);
  }
}
