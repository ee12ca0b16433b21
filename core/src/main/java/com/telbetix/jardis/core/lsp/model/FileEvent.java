/*
 * One watched-file change: the URI of the file and the kind of change. Because equality compares
 * both fields, duplicate events, such as two Changed events for the same URI, collapse into one in
 * a set.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.Objects;

public class FileEvent {
    private String uri;
    private FileChangeType type;

    public String getUri() {
        return uri;
    }

    public FileChangeType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FileEvent that = (FileEvent) o;
        // type is an enum, so == is enough to compare it; a null type equals only another null
        // type.
        return Objects.equals(uri, that.uri) && type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, type);
    }

    @Override
    public String toString() {
        return "FileEvent{" +
                "uri=" + uri +
                ", type=" + type +
                '}';
    }
}
