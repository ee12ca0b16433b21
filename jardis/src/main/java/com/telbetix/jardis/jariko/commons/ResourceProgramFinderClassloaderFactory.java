package com.telbetix.jardis.jariko.commons;

import com.telbetix.jardis.jariko.endpoint.Jardis;

/**
 * Creates the class loader that reads the programs served from the class path. The factory is the class named by the
 * system property jardis.resourcesClassLoaderFactory, a subclass of this one, else this one: the context class loader.
 */
public class ResourceProgramFinderClassloaderFactory {

    public static ResourceProgramFinderClassloaderFactory newInstance() {
        String factoryClassName = System.getProperty(Jardis.RESOURCES_CLASSLOADER_FACTORY);
        if (factoryClassName == null) {
            return new ResourceProgramFinderClassloaderFactory();
        }
        try {
            // The named class needs a no-argument constructor. A class that is not a subclass of
            // this one fails with ClassCastException, not IllegalArgumentException.
            return (ResourceProgramFinderClassloaderFactory) Class.forName(factoryClassName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + factoryClassName, e);
        }
    }

    public ClassLoader createClassLoader() {
        return Thread.currentThread().getContextClassLoader();
    }
}
