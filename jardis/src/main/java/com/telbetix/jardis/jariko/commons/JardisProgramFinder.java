package com.telbetix.jardis.jariko.commons;

import com.telbetix.rpgparser.rpginterop.DirRpgProgramFinder;

import java.nio.file.Path;

/**
 * Finds the programs of a folder that the application embedding Jardis provides
 */
public class JardisProgramFinder extends DirRpgProgramFinder {

    public JardisProgramFinder(Path path) {
        // DirRpgProgramFinder takes the folder as a File.
        super(path.toFile());
    }
}
