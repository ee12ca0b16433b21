/*
 * Keeps the editor documents currently open, keyed by URI string, and remembers which URI was
 * opened last.
 */
package com.telbetix.jardis.jariko.lsp.handler;

import com.telbetix.rpgparser.parsing.facade.CopyId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class OpenedDocuments {

    private final Map<String, EditingDocument> documents = new HashMap<>();
    private String currentOpenedDocumentUri;

    /**
     * The supplier is evaluated at once. Reopening a URI replaces the stored document, and closing
     * never clears the last-opened URI.
     */
    public void openDocument(String uri, Supplier<EditingDocument> editingDocument) {
        documents.put(uri, editingDocument.get());
        currentOpenedDocumentUri = uri;
    }

    public EditingDocument getDocument(String uri) {
        return documents.get(uri);
    }

    public void closeDocument(String uri) {
        documents.remove(uri);
    }

    /**
     * Returns the open program documents whose included copies contain copyId. The list is empty
     * when none match.
     */
    public List<EditingProgram> getEditingProgramBy(CopyId copyId) {
        return documents.values().stream()
                .filter(editingDocument -> editingDocument instanceof EditingProgram)
                .map(editingDocument -> (EditingProgram) editingDocument)
                .filter(editingProgram -> editingProgram.getIncludedCopies().contains(copyId))
                .collect(Collectors.toList());
    }

    public String getCurrentOpenedDocumentUri() {
        return currentOpenedDocumentUri;
    }
}
