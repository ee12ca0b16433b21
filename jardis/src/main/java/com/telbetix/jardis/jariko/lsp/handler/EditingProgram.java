/*
 * Editing document for a program that also carries a list of included copy identifiers. The list
 * is returned live, so callers fill it directly.
 */
package com.telbetix.jardis.jariko.lsp.handler;

import com.telbetix.rpgparser.parsing.facade.CopyId;

import java.util.ArrayList;
import java.util.List;

public class EditingProgram extends EditingDocument {

    private final List<CopyId> includedCopies = new ArrayList<>();

    public EditingProgram(String uri, String source) {
        super(uri, source);
    }

    public List<CopyId> getIncludedCopies() {
        return includedCopies;
    }

}
