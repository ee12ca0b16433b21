/*
 * Finds RPG sources as class path resources under a base folder and reads them as UTF-8 text,
 * giving null when none is found. Program names are upper-cased and tried with the .rpgle
 * extension, then .sqlrpgle; a copy is looked for inside the folder first, then from the class
 * path root.
 */
package com.telbetix.jardis.jariko.commons;

import com.telbetix.rpgparser.parsing.facade.CopyId;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Finds the programs served from the class path under a folder, and their copies inside or beside it
 */
public class ResourceProgramFinder implements RpgProgramFinder {

    private final String path;

    public ResourceProgramFinder(String path) {
        this.path = path;
    }

    public URL getRpgProgramURL(String name) {
        // For example path "src" and name "foo" try "src/FOO.rpgle", then "src/FOO.sqlrpgle".
        return findResource(path + "/" + name.toUpperCase() + ".rpgle", path + "/" + name.toUpperCase() + ".sqlrpgle");
    }

    public URL getCopyURL(CopyId copyId) {
        // Copy names keep their case: file QILEGEN and member X try "src/QILEGEN/X.rpgle", then
        // "QILEGEN/X.rpgle".
        String copy = copyId.getFile() + "/" + copyId.getMember() + ".rpgle";
        return findResource(path + "/" + copy, copy);
    }

    @Override
    public String findRpgProgram(String name) {
        return read(getRpgProgramURL(name));
    }

    @Override
    public String findCopy(CopyId copyId) {
        return read(getCopyURL(copyId));
    }

    private URL findResource(String... names) {
        // A class loader comes from the factory on each lookup; the first name that resolves wins.
        ClassLoader classLoader = ResourceProgramFinderClassloaderFactory.newInstance().createClassLoader();
        return Stream.of(names).map(classLoader::getResource).filter(Objects::nonNull).findFirst().orElse(null);
    }

    private static String read(URL url) {
        // A null URL gives null, which the finder returns as not found.
        if (url == null) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Wrapped unchecked because findRpgProgram and findCopy declare no checked exception.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String toString() {
        return "ResourceProgramFinder{" +
                "path=" + path +
                '}';
    }
}
