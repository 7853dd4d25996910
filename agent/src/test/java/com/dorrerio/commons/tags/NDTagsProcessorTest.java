package com.dorrerio.commons.tags;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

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

  /** Child JVM: the scripts take their metadata endpoints from its environment. */
  public static void main(String[] args) {
    NDTagsProcessor.ndHome = args[0];
    System.out.print(new NDTagsProcessor().processTags(args[1], 1));
  }

  @Test
  public void cloudTagsResolveThroughNdHomeScripts() throws Exception {
    // path (with query) -> required header, its value, body
    Map<String, String[]> paths = new HashMap<String, String[]>();
    paths.put("/latest/api/token", new String[] {"X-aws-ec2-metadata-token-ttl-seconds", null, "tok"});
    paths.put("/latest/meta-data/instance-id", new String[] {"X-aws-ec2-metadata-token", "tok", "i-0abc"});
    paths.put("/computeMetadata/v1/instance/zone", new String[] {"Metadata-Flavor", "Google", "zone-a"});
    paths.put("/metadata/instance/compute/location?api-version=2021-02-01&format=text",
        new String[] {"Metadata", "true", "westeurope"});
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      String[] p = paths.get(ex.getRequestURI().toString());
      String h = p == null ? null : ex.getRequestHeaders().getFirst(p[0]);
      byte[] out = (h != null && (p[1] == null || p[1].equals(h))) ? p[2].getBytes() : null;
      ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
      if (out != null)
        ex.getResponseBody().write(out);
      ex.close();
    });
    server.start();
    File scripts = tmp.newFolder("ndHome", "scripts");
    for (File f : new File("src/ndhome/scripts").listFiles((d, n) -> n.endsWith(".sh")))
      Files.copy(f.toPath(), new File(scripts, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    for (File f : scripts.listFiles())
      f.setExecutable(true);
    File json = tmp.newFile("task-metadata.json");
    Files.write(json.toPath(), "{\n \"Cluster\" : \"prod\",\n \"TaskARN\": \"arn\"}".getBytes());
    try {
      ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
          "-cp", System.getProperty("java.class.path"), NDTagsProcessorTest.class.getName(),
          scripts.getParent(), "id=aws:instance-id,zone=gcp:instance/zone,loc=azure:compute/location,cluster=aws:Cluster:" + json);
      String url = "http://127.0.0.1:" + server.getAddress().getPort();
      pb.environment().put("CAV_APP_AGENT_AWS_METADATA_URL", url);
      pb.environment().put("CAV_APP_AGENT_GCP_METADATA_URL", url);
      pb.environment().put("CAV_APP_AGENT_AZURE_METADATA_URL", url);
      Process child = pb.redirectErrorStream(true).start();
      String out = new String(child.getInputStream().readAllBytes());
      child.waitFor();
      assertEquals("{\"cluster\":\"prod\",\"id\":\"i-0abc\",\"loc\":\"westeurope\",\"zone\":\"zone-a\"}", out);
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void eachPropertyFileTagKeepsReadingItsOwnFile() throws Exception {
    File one = tmp.newFile("one.properties");
    Files.write(one.toPath(), "region=eu\nzone=z1\n".getBytes());
    File two = tmp.newFile("two.properties");
    Files.write(two.toPath(), "team=core\nzone=z2\n".getBytes());
    File nds = tmp.newFile("nds.txt");
    Files.write(nds.toPath(), "tierTag=web\n".getBytes());
    String json = new NDTagsProcessor(nds.getPath()).processTags("t=prop:team:" + two + ",r=prop:region:" + one
        + ",d=nds:tierTag,z=prop:zone:" + one, 1);
    assertEquals("{\"d\":\"web\",\"r\":\"eu\",\"t\":\"core\",\"z\":\"z1\"}", json);
  }
}
