/* Stand-in for jariko's DirRpgProgramFinder, written from its callers in Jardis: finds NAME.rpgle or NAME.sqlrpgle in a folder, copies in or beside it. */
package com.telbetix.rpgparser.rpginterop;

import com.telbetix.rpgparser.parsing.facade.CopyId;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads programs as the upper-cased name plus .rpgle, then .sqlrpgle, from the folder, and copies
 * from the folder or its parent, as UTF-8, giving null when none exists.
 */
public class DirRpgProgramFinder implements RpgProgramFinder {

    private final File directory;

    public DirRpgProgramFinder(File directory) {
        this.directory = directory;
    }

    public File getDirectory() {
        return directory;
    }

    @Override
    public String findRpgProgram(String name) {
        for (String extension : new String[] {".rpgle", ".sqlrpgle"}) {
            File file = new File(directory, name.toUpperCase() + extension);
            if (file.isFile()) {
                return read(file);
            }
        }
        return null;
    }

    @Override
    public String findCopy(CopyId copyId) {
        File file = Rpg_systemKt.toFile(copyId, directory);
        if (file == null) {
            file = Rpg_systemKt.toFile(copyId, directory.getParentFile());
        }
        return file == null ? null : read(file);
    }

    private static String read(File file) {
        try {
            return Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String toString() {
        return "directory: " + directory;
    }
}
