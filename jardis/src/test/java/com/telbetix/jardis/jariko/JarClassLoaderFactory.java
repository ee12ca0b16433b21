/*
 * Test factory that serves programs from a jar built on the fly. install writes a jar holding
 * RESPGM under QRPGLESRC and sets jardis.resourcesClassLoaderFactory, so that the factory lookup
 * instantiates this class reflectively. createClassLoader then layers a URLClassLoader for that
 * jar over the context class loader. install has to run before the factory is looked up, or jar is
 * null.
 */
package com.telbetix.jardis.jariko;

import com.telbetix.jardis.jariko.commons.ResourceProgramFinderClassloaderFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Serves the program RESPGM from a jar, as an application embedding Jardis serves its programs from the class path
 */
public class JarClassLoaderFactory extends ResourceProgramFinderClassloaderFactory {

    static final String RESPGM = "     C                   DSPLY     'FROM JAR'\n";

    /**
     * The field is static because the instance is built through its no-argument constructor and
     * has no other way to learn the path.
     */
    private static Path jar;

    static void install(Path folder) {
        jar = folder.resolve("programs.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("QRPGLESRC/RESPGM.rpgle"));
            out.write(RESPGM.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("jardis.resourcesClassLoaderFactory", JarClassLoaderFactory.class.getName());
    }

    @Override
    public ClassLoader createClassLoader() {
        try {
            // The context class loader is the parent, so resources that are not in the jar are
            // still found there.
            return new URLClassLoader(new URL[] {jar.toUri().toURL()}, super.createClassLoader());
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }
}
