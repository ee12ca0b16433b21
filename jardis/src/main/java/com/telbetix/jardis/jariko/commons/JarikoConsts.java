package com.telbetix.jardis.jariko.commons;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The home-based default path is fixed when this class is first loaded.
 */
public class JarikoConsts {

    /**
     * The local workspace used when jardis.localWorkspace is given empty
     */
    public static final Path DEFAULT_LOCAL_WORKSPACE = Paths.get(System.getProperty("user.home"), ".jardis", "localWorkspace").toAbsolutePath();

}
