/*
 * Loads classes and resources from jar files: a single jar, every .jar directly inside a
 * directory, or a list of paths. Raw bytes are cached in mClassData by entry path, and defined
 * classes in mClasses by class name. loadClass defines a class itself whenever its bytes are found
 * in the cache or the jars; otherwise it asks the loader of JarLoader's own class. Resources are
 * served from the same byte cache, and findResource copies them to temporary files so that it can
 * return file URLs. dispose empties both caches and closes the opened jars.
 */
package com.nordetra.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * JAR装载器.
 */
public class JarLoader extends ClassLoader {
    /**
     * Checked first in loadClass, so a name is defined at most once by this loader; defining the
     * same name twice would throw LinkageError.
     */
    private Hashtable<String, Class> mClasses;
    /**
     * Keyed by entry path such as "com/x/A.class" or "conf/app.xml"; filled lazily by getBytes and
     * eagerly by loadJar and addClass, and consulted before any jar.
     */
    protected Hashtable<String, byte[]> mClassData;
    /**
     * Searched in the order added; the first jar holding an entry wins.
     */
    protected Vector<ZipFile> classpath = null;
    /**
     * Temporary copies of resources are written below this directory by findResource.
     */
    private String tempDir = System.getProperty("java.io.tmpdir") + "/nordetra/";

    private JarLoader() {
        super();

        mClasses = new Hashtable<String, Class>();
        mClassData = new Hashtable<String, byte[]>();
        classpath = new Vector<ZipFile>();
    }

    /**
     * Create a new <code>JarLoader</code> with the supplied class path.
     * 
     * @param jarfile
     *            a directroy that include many jar file, also can be jar file
     * 
     * @exception IOException
     */
    public JarLoader(String jarfile) throws IOException {
        this();
        File f = new File(jarfile);
        // Only direct children ending in ".jar" are added; subdirectories are not searched.
        if (f.isDirectory()) {
            File[] files = f.listFiles();

            String str = null;

            for (int i = 0; i < files.length; i++) {
                str = files[i].getPath();

                if (str.endsWith(".jar")) {
                    this.addJar(str);
                }
            }
        } else {
            // Any other path is opened as a zip, so a missing or invalid file makes the
            // constructor throw IOException.
            this.addJar(jarfile);
        }

    }

    /**
     * Create a new <code>JarLoader</code> with the supplied class path.
     * 
     * @param jarfiles
     *            a Vector that include many jar
     * @exception IOException
     *                可能因读取jar文件发生此异常
     */
    public JarLoader(Vector jarfiles) throws IOException {
        this();

        for (int i = 0; i < jarfiles.size(); i++)
            this.addJar((String) jarfiles.elementAt(i));
    }

    /**
     * 加载一个jar文件
     * 
     * @param jarfile
     *            jar文件路径
     * @exception IOException
     *                可能因读取jar文件发生此异常
     */
    public void addJar(String jarfile) throws IOException {
        // The jar is opened now and stays open until dispose.
        classpath.addElement(new ZipFile(jarfile));
    }

    /**
     * 加载一个类名为name的类
     * 
     * @param name
     *            类名
     */
    public Class loadClass(String name) throws ClassNotFoundException {
        return (loadClass(name, true));
    }

    public synchronized Class loadClass(String name, boolean resolve)
            throws ClassNotFoundException {
        String class_name = name;
        Class result = null;

        if ((result = mClasses.get(class_name)) != null) {
            return result;
        }

        boolean skipSystemClassLoader = false;
        String entry_name = formatClassName(class_name);

        // getBytes also caches any bytes it finds, so the later loadClassBytes call reads them
        // from mClassData.
        if (getBytes(entry_name) != null) {
            skipSystemClassLoader = true;
        }

        if (!skipSystemClassLoader) {
            try {
                // This asks the loader of the JarLoader class, not the loader's own findClass
                // chain.
                result = getClass().getClassLoader().loadClass(class_name);
                return result;
            } catch (ClassNotFoundException e) {
            }
        }

        // java.* names are never defined here; bundled java/ classes end in
        // ClassNotFoundException.
        if (class_name.startsWith("java.")) {
            throw new ClassNotFoundException(class_name);
        } else {
            byte[] class_bytes;
            if ((class_bytes = loadClassBytes(class_name)) == null) {
                throw new ClassNotFoundException(class_name);
            }

            if ((result = defineClass(class_name, class_bytes, 0,
                    class_bytes.length)) == null) {
                throw new ClassFormatError();
            }

            if (resolve) {
                resolveClass(result);
            }

            class_bytes = null;
            mClasses.put(class_name, result);
            return result;
        }

    }

    /**
     * Reads one class entry from another jar into mClassData without adding that jar to classpath;
     * if no entry matches, nothing is stored.
     */
    public void loadJar(String jarFile, String className) throws IOException,
            FileNotFoundException {
        ZipFile zip = null;

        try {
            zip = new ZipFile(jarFile);

            ZipEntry entry;
            Enumeration eu = zip.entries();
            String entryName = formatClassName(className);

            while (eu.hasMoreElements()) {
                entry = (ZipEntry) eu.nextElement();

                if (!entry.isDirectory()) {
                    if (entry.getName().equals(entryName)) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream(
                                (int) entry.getSize());
                        InputStream is = zip.getInputStream(entry);

                        int i;

                        while ((i = is.read()) != -1) {
                            baos.write(i);
                        }

                        byte[] buf = baos.toByteArray();
                        baos.close();

                        this.mClassData.put(entry.getName(), buf);
                    }
                }
            }
        } finally {
            // If opening the jar failed, zip is still null; the empty catch absorbs that, and the
            // original exception propagates.
            try {
                zip.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The bytes are stored under the formatted entry name and take priority over the jars; the
     * stream is not closed here.
     */
    public void addClass(InputStream isr, String className) throws IOException {
        byte[] result = this.readBytes(isr);
        String entryName = this.formatClassName(className);

        this.mClassData.put(entryName, result);
    }

    protected byte[] loadClassBytes(String class_name) {
        String entry_name = formatClassName(class_name);

        return getBytes(entry_name);
    }

    protected byte[] getBytes(String entry_name) {
        byte[] result;

        if ((result = mClassData.get(entry_name)) == null) {

            if ((result = this.locateEntry(entry_name)) == null) {
                return (null);
            }

            mClassData.put(entry_name, result);
        }
        return (result);
    }

    /**
     * For example, "com.x.Foo" becomes "com/x/Foo.class", and "a.B$C" becomes "a/B$C.class".
     */
    protected String formatClassName(String class_name) {
        return class_name.replace('.', '/') + ".class";
    }

    /**
     * Here name is an entry path such as "conf/app.xml", not a class name.
     */
    public InputStream getResourceAsStream(String name) {
        if (this.getBytes(name) != null) {
            return new ByteArrayInputStream(mClassData.get(name));
        } else {
            return super.getResourceAsStream(name);
        }
    }

    public Enumeration<URL> findResources(String name) throws IOException {
        if (this.getBytes(name) != null) {
            Vector<URL> ls = new Vector<URL>(1);
            // Only this loader's copy is listed; same-named resources visible to the parent are
            // not added.
            ls.add(this.findResource(name));
            return ls.elements();
        } else {
            return super.findResources(name);
        }
    }

    /**
     * A jar resource gets a file URL by writing its bytes under tempDir, rewritten on every call
     * and deleted at JVM exit. Names ending in "/", a failed write and malformed URLs fall through
     * to the standard lookup.
     */
    public URL findResource(String name) {
        if (this.getBytes(name) != null) {
            byte[] classBytes = this.getBytes(name);
            if (!name.endsWith("/")) {
                int ind = name.lastIndexOf("/");
                // resources at the jar root have no parent directory
                String dir = ind >= 0 ? name.substring(0, ind) : "";

                // The parent directories are created so that the write below can succeed, e.g.
                // "conf/app.xml" needs tempDir + "conf".
                File f = new File(this.tempDir + dir);
                if (!f.exists())
                    f.mkdirs();

                f = new File(this.tempDir + name);
                f.deleteOnExit();

                try {
                    FileOutputStream fos = new FileOutputStream(f);
                    fos.write(classBytes);
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return super.findResource(name);
                }

                try {
                    return this.toURL(f);
                } catch (MalformedURLException mue) {
                    mue.printStackTrace();
                }
            }
        }
        return super.findResource(name);

    }

    /**
     * Returns the first match in classpath order; an IOException on one jar is printed and the
     * search moves on to the next jar.
     */
    private synchronized byte[] locateEntry(String entryName) {
        ZipEntry entry = null;
        ZipFile zf = null;

        for (int i = 0; i < classpath.size(); i++) {
            try {
                zf = classpath.get(i);
                entry = zf.getEntry(entryName);

                if (entry == null) {
                    continue;
                }

                InputStream isr = zf.getInputStream(entry);
                byte[] bb = this.readBytes(isr);
                isr.close();

                return bb;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Reads byte by byte until end of stream; closing the stream is left to the caller.
     */
    private byte[] readBytes(InputStream isr) throws IOException {
        ByteArrayOutputStream bv = new ByteArrayOutputStream(16000);
        int i;

        while ((i = isr.read()) != -1) {
            bv.write(i);
        }

        bv.close();

        byte[] buf = bv.toByteArray();
        bv.reset();
        bv = null;

        return buf;
    }

    /**
     * Converts separators and adds a leading slash: a Windows path C:\t\a.xml becomes /C:/t/a.xml,
     * and directories get a trailing slash.
     */
    private URL toURL(File f) throws MalformedURLException {
        String path = f.getAbsolutePath();

        if (File.separatorChar != '/') {
            path = path.replace(File.separatorChar, '/');
        }

        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        if (!path.endsWith("/") && f.isDirectory()) {
            path = path + "/";
        }

        return new URL("file", "", path);
    }

    /**
     * Classes already defined stay loaded in the JVM; after the caches are cleared, later lookups
     * find nothing in the closed jars.
     */
    public synchronized void dispose() {
        if (mClassData != null) {
            mClassData.clear();
        }

        if (mClasses != null) {
            mClasses.clear();
        }

        ZipFile zf = null;
        for (int k = 0; k < classpath.size(); k++) {
            zf = classpath.get(k);
            if (zf != null) {
                try {
                    zf.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        classpath.clear();
    }
}
