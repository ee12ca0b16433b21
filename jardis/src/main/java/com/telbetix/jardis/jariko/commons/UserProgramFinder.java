package com.telbetix.jardis.jariko.commons;

import com.telbetix.rpgparser.rpginterop.DirRpgProgramFinder;

import java.nio.file.Path;

/**
 * Finds the programs of a folder of the user's workspace
 */
public class UserProgramFinder extends DirRpgProgramFinder {

    private final Path path;

    public UserProgramFinder(Path path) {
        // The parent class gets the folder as a File, and the Path is kept for getPath.
        super(path.toFile());
        this.path = path;
    }

    public Path getPath() {
        return path;
    }
}
