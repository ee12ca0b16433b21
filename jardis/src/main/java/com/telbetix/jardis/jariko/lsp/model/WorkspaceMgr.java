/*
 * Workspace access hooks with defaults: load reads the URI's content, resolveUri returns its input
 * unchanged, and save, deleteFile and renameFile do nothing. getDocumentChanges throws
 * UnsupportedOperationException.
 */
package com.telbetix.jardis.jariko.lsp.model;

import com.telbetix.jardis.jariko.commons.JarikoUtils;

import java.net.URI;
import java.util.List;

public interface WorkspaceMgr {
    default void save(URI uri, String source) throws Exception { }

    default String load(URI uri) throws Exception {
        return JarikoUtils.readUri(uri);
    }

    default List<Object> getDocumentChanges(URI uri) throws Exception {
        throw new UnsupportedOperationException("todo");
    }

    default void deleteFile(URI uri) throws Exception { }

    default void renameFile(URI oldName, URI newName) throws Exception { }

    default URI resolveUri(URI userUri) {
        return userUri;
    }
}
