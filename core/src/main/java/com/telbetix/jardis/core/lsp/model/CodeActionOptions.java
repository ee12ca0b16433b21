/*
 * Code action capability, naming the kinds of action the server may return, such as
 * CodeActionKind.Source.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

public class CodeActionOptions {
    private List<CodeActionKind> codeActionKinds;

    public List<CodeActionKind> getCodeActionKinds() {
        return codeActionKinds;
    }

    public void setCodeActionKinds(List<CodeActionKind> codeActionKinds) {
        this.codeActionKinds = codeActionKinds;
    }
}
