/*
 * Editing document for a copy; it adds no behaviour to the base class.
 */
package com.telbetix.jardis.jariko.lsp.handler;

public class EditingCopy extends EditingDocument {

    public EditingCopy(String uri, String source) {
        super(uri, source);
    }
    
}
