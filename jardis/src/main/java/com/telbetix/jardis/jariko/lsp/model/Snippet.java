package com.telbetix.jardis.jariko.lsp.model;

/**
 * A completion template of snippets.json
 */
public class Snippet {

    /**
     * There are no setters, so the fields are set only by reflection, as when snippets.json is
     * parsed into this class.
     */
    private String title;
    private String insertText;
    private String documentation;
    // the regular expression of the opcode of a C spec, for the formatting of C specs
    private String opcodePattern;

    public String getTitle() {
        return title;
    }

    public String getInsertText() {
        return insertText;
    }

    public String getDocumentation() {
        return documentation;
    }

    public String getOpcodePattern() {
        return opcodePattern;
    }
}
