/* Stand-in for jariko's CopyId, written from its callers in Jardis: the id of a copy member, FILE,MEMBER. */
package com.telbetix.rpgparser.parsing.facade;

import java.util.Objects;

/**
 * Compares copy ids on library, file and member, but the text omits the library and writes QILEGEN
 * for a null file.
 */
public class CopyId {

    private final String library;
    private final String file;
    private final String member;

    public CopyId(String library, String file, String member) {
        this.library = library;
        this.file = file;
        this.member = member;
    }

    public String getLibrary() {
        return library;
    }

    public String getFile() {
        return file;
    }

    public String getMember() {
        return member;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CopyId)) {
            return false;
        }
        CopyId other = (CopyId) o;
        return Objects.equals(library, other.library) && Objects.equals(file, other.file)
                && Objects.equals(member, other.member);
    }

    @Override
    public int hashCode() {
        return Objects.hash(library, file, member);
    }

    @Override
    public String toString() {
        return (file == null ? "QILEGEN" : file) + "," + member;
    }
}
