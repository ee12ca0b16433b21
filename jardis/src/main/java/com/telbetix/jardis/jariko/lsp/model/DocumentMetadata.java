/*
 * Holds a document's URI and a mutable set of included-copy links that callers fill through the
 * returned set, while each subclass supplies the name. Equality and hash use the URI text plus the
 * current link set, so adding a link after storing an instance in a hash collection changes its
 * hash.
 */
package com.telbetix.jardis.jariko.lsp.model;

import com.telbetix.jardis.core.lsp.model.DocumentLink;

import java.net.URI;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public abstract class DocumentMetadata {
    private final String uri;
    private final Set<DocumentLink<String>> includedCopyList = new HashSet<>();

    public DocumentMetadata(URI uri) {
        this.uri = uri.toString();
    }

    public abstract String getName();

    public URI getURI() {
        // Parsed again from the stored string on every call.
        return URI.create(uri);
    }

    public Set<DocumentLink<String>> getIncludedCopyList() {
        return includedCopyList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DocumentMetadata that = (DocumentMetadata) o;
        return uri.equals(that.uri) && Objects.equals(includedCopyList, that.includedCopyList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, includedCopyList);
    }

    @Override
    public String toString() {
        return "DocumentMetadata{" +
                "uri=" + uri +
                ", includedCopyList=" + includedCopyList +
                '}';
    }
}
