/*
 * Transforms the target class once, in the constructor, and keeps the bytes. loadClass then
 * defines those bytes for the target name, and the parent's untransformed bytes for any other name
 * under the prefix. Those classes therefore live in this loader and link to the transformed
 * target. Names outside the prefix, and prefixed names with no class resource, go to normal parent
 * delegation.
 */
package com.dorrerio.ndagent.frameworks;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import com.dorrerio.ndagent.ClassAdapter;
import com.dorrerio.ndagent.NDClassWriter;
import com.dorrerio.org.objectweb.asm.ClassReader;
import com.dorrerio.org.objectweb.asm.ClassWriter;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.tree.ClassNode;
import com.dorrerio.org.objectweb.asm.util.CheckClassAdapter;

/**
 * Transforms one framework class through ClassAdapter as NDInstrument.doClass does, checks it with
 * CheckClassAdapter, and loads it child-first beside the rest of its package prefix so that the
 * framework runs with the transformed class.
 */
public class FrameworkClassLoader extends ClassLoader
{
  private final String prefix;
  private final String target;
  final byte[] transformed;

  public FrameworkClassLoader(String prefix, String target) throws Exception
  {
    // The test classes' loader supplies both class file resources and every class outside the
    // prefix.
    super(FrameworkClassLoader.class.getClassLoader());
    this.prefix = prefix;
    this.target = target;
    transformed = transform(target);
  }

  public static byte[] transform(String className) throws Exception
  {
    ClassLoader parent = FrameworkClassLoader.class.getClassLoader();
    byte[] b;
    // className must name a class file the parent loader can find.
    try (InputStream in = parent.getResourceAsStream(className.replace('.', '/') + ".class")) { b = in.readAllBytes(); }
    ClassNode cNode = new ClassNode();
    // ClassAdapter gets a tree view of the same class as well as the visitor stream, both read
    // without frames.
    new ClassReader(b).accept(cNode, ClassReader.SKIP_FRAMES);
    ClassWriter cw = new NDClassWriter(parent, ClassWriter.COMPUTE_FRAMES, false, className.replace('.', '/'));
    new ClassReader(b).accept(new ClassAdapter(Opcodes.ASM7, cw, false, false, null, cNode), ClassReader.SKIP_FRAMES);
    byte[] out = cw.toByteArray();
    StringWriter sw = new StringWriter();
    // A non-empty verifier report fails the assertion, with the report as its message.
    CheckClassAdapter.verify(new ClassReader(out), parent, false, new PrintWriter(sw));
    assertTrue(sw.toString(), sw.toString().isEmpty());
    return out;
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
  {
    // Holding the per-name lock keeps two threads from defining the same name, which defineClass
    // would reject.
    synchronized (getClassLoadingLock(name))
    {
      // A name already defined here is returned as is instead of being defined a second time.
      Class<?> c = findLoadedClass(name);
      if (c == null && name.startsWith(prefix))
      {
        byte[] b = transformed;
        if (!name.equals(target))
          try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) { b = in == null ? null : in.readAllBytes(); }
          catch (Exception e) { throw new ClassNotFoundException(name, e); }
        // A prefixed name with no class resource leaves b null and falls through to the parent.
        if (b != null)
          c = defineClass(name, b, 0, b.length);
      }
      return c != null ? c : super.loadClass(name, resolve);
    }
  }
}
