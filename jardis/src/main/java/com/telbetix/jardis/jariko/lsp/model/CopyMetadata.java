/*
 * Holds metadata for a copy member: a name derived from its URI when it is built, and a set of
 * parent URIs kept through addParent and removeParent, which isChildOf checks for membership.
 */
package com.telbetix.jardis.jariko.lsp.model;

import com.telbetix.jardis.jariko.commons.JarikoUtils;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

public class CopyMetadata extends DocumentMetadata {
    private final Set<URI> parents = new HashSet<>();
    private final String name;

    public CopyMetadata(URI uri) {
        super(uri);
        name = JarikoUtils.extractCopyName(uri);
    }

    @Override
    public String getName() {
        return name;
    }

    public Set<URI> getParents() {
        return parents;
    }

    public boolean isChildOf(URI source) {
        return parents.contains(source);
    }

    public void addParent(URI parent) {
        // A copy never records its own URI as a parent, so a self-reference is ignored.
        if (!parent.equals(getURI())) {
            this.parents.add(parent);
        }
    }

    public void removeParent(URI parent) {
        this.parents.remove(parent);
    }
}
