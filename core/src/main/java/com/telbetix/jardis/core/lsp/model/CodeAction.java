/*
 * Action offered to the client: a title, its kind, and the command the client runs when the user
 * picks the action.
 */
package com.telbetix.jardis.core.lsp.model;

public class CodeAction {
    private String title;
    private CodeActionKind kind;
    private Command<?> command;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setKind(CodeActionKind kind) {
        this.kind = kind;
    }

    public void setCommand(Command<?> command) {
        this.command = command;
    }
}
