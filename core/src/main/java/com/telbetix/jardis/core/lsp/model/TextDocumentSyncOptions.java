/*
 * Document sync settings: an open and close flag, a change mode given as an Integer, and save
 * options. Every field is boxed or an object, so an unset field is null and left out of the JSON.
 */
package com.telbetix.jardis.core.lsp.model;

public class TextDocumentSyncOptions {
    private Boolean openClose;
    private Integer change;
    private SaveOptions save;

    public Boolean getOpenClose() {
        return openClose;
    }

    public void setOpenClose(Boolean openClose) {
        this.openClose = openClose;
    }

    public Integer getChange() {
        return change;
    }

    public void setChange(Integer change) {
        this.change = change;
    }

    public SaveOptions getSave() {
        return save;
    }

    public void setSave(SaveOptions save) {
        this.save = save;
    }
}
