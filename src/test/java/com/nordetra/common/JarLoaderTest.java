/*
 * Runs JarLoader against a jar that is built once per class in a temp directory and holds a
 * freshly compiled jl.Hello and a text resource. It checks class and resource lookup, that bytes
 * added by hand win over the jar, and loading one class from a named jar. It also checks that
 * dispose closes the jars and forgets them.
 */
package com.nordetra.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;

public class JarLoaderTest {
    private static File dir;
    private static File jar;

    /** Compiles jl.Hello returning the given text, and gives its class bytes. */
    private static byte[] compile(String text) throws Exception {
        // Compiles in a temp directory of its own with the system compiler, so a JDK must run
        // these tests. A nonzero exit status fails the test.
        File src = Files.createTempDirectory("jlsrc").toFile();
        File java = new File(src, "jl/Hello.java");
        java.getParentFile().mkdirs();
        Files.write(java.toPath(), ("package jl; public class Hello { public String toString() { return \"" + text
                + "\"; } }").getBytes("UTF-8"));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d",
                src.getPath(), java.getPath()));
        return Files.readAllBytes(new File(src, "jl/Hello.class").toPath());
    }

    @BeforeClass
    public static void buildJar() throws Exception {
        dir = Files.createTempDirectory("jars").toFile();
        jar = new File(dir, "hello.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("jl/Hello.class"));
            // The same class name is compiled with other text in another test, so toString shows
            // which copy was loaded.
            out.write(compile("from jar"));
            out.putNextEntry(new ZipEntry("jl/data.txt"));
            out.write("resource text".getBytes("UTF-8"));
        }
        // A non-jar file lies beside the jar, so a loader built from the directory meets a file
        // that is not a zip.
        Files.write(new File(dir, "notes.txt").toPath(), "not a jar".getBytes("UTF-8"));
    }

    private static String text(InputStream is) {
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token.
        return new Scanner(is, "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void loadsClassesAndResourcesFromAJar() throws Exception {
        JarLoader loader = new JarLoader(jar.getPath());
        Class<?> c = loader.loadClass("jl.Hello");
        assertEquals(loader, c.getClassLoader());
        assertEquals("from jar", c.newInstance().toString());
        // A second request gives the same Class, and java.lang.String comes from the parent, not
        // the jar.
        assertEquals(c, loader.loadClass("jl.Hello"));
        assertEquals(String.class, loader.loadClass("java.lang.String"));
        assertEquals("resource text", text(loader.getResourceAsStream("jl/data.txt")));
        URL url = loader.findResource("jl/data.txt");
        assertEquals("file", url.getProtocol());
        assertEquals("resource text", text(url.openStream()));
        try {
            loader.loadClass("jl.Missing");
            fail("missing class");
        } catch (ClassNotFoundException expected) {
        }
    }

    @Test
    public void addedBytesWinAndLoadJarTakesOneClass() throws Exception {
        JarLoader folder = new JarLoader(dir.getPath());
        // These bytes are added after the directory's jar was opened, yet they win over the jar's
        // jl.Hello.
        folder.addClass(new ByteArrayInputStream(compile("added")), "jl.Hello");
        assertEquals("added", folder.loadClass("jl.Hello").newInstance().toString());

        JarLoader empty = new JarLoader(new java.util.Vector<String>());
        empty.loadJar(jar.getPath(), "jl.Hello");
        assertEquals("from jar", empty.loadClass("jl.Hello").newInstance().toString());
    }

    @Test
    public void disposeClosesTheJars() throws Exception {
        JarLoader loader = new JarLoader(dir.getPath());
        // classpath holds the opened jars, and the directory's only jar is the first entry.
        ZipFile zip = loader.classpath.get(0);
        assertNotNull(loader.getResourceAsStream("jl/data.txt"));
        loader.dispose();
        assertTrue(loader.classpath.isEmpty());
        try {
            // entries() on a closed ZipFile throws IllegalStateException, which shows that dispose
            // closed it.
            zip.entries();
            fail("the jar stays open");
        } catch (IllegalStateException expected) {
        }
        try {
            loader.loadClass("jl.Hello");
            fail("a class found after dispose");
        } catch (ClassNotFoundException expected) {
        }
    }
}
