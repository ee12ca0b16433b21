/*
 * Receives the textDocument messages of one connection, as exposed by
 * LspHandler.getTextDocumentHandler. Each method takes the decoded params of one message, and any
 * HandlingRequestError it throws becomes an error response that carries its message.
 */
package com.telbetix.jardis.core.lsp.handler;

import com.telbetix.jardis.core.lsp.model.CodeAction;
import com.telbetix.jardis.core.lsp.model.CodeActionParams;
import com.telbetix.jardis.core.lsp.model.CompletionItem;
import com.telbetix.jardis.core.lsp.model.CompletionList;
import com.telbetix.jardis.core.lsp.model.CompletionParams;
import com.telbetix.jardis.core.lsp.model.DidChangeTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DidCloseTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DidOpenTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DidSaveTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DocumentLink;
import com.telbetix.jardis.core.lsp.model.DocumentLinkParams;

import java.util.List;

public interface TextDocumentHandler {

    /**
     * Returns the proposals for the cursor position. Because resolve is advertised, the client may
     * later pass single items back to onCompletionResolve to have them filled in.
     */
    CompletionList onCompletion(CompletionParams completionParams) throws HandlingRequestError;

    CompletionItem onCompletionResolve(CompletionItem completionItem) throws HandlingRequestError;

    void onTextDocumentDidOpen(DidOpenTextDocumentParams params) throws HandlingRequestError;

    /**
     * Under the incremental sync that is advertised, each change has a range and applies to the
     * text as left by the one before it.
     */
    void onTextDocumentDidChange(DidChangeTextDocumentParams params) throws HandlingRequestError;

    void onTextDocumentDidClose(DidCloseTextDocumentParams params) throws HandlingRequestError;

    /**
     * getText holds the saved text, because saving was advertised with includeText.
     */
    void onTextDocumentDidSave(DidSaveTextDocumentParams params) throws HandlingRequestError;

    List<CodeAction> onTextDocumentCodeAction(CodeActionParams params) throws HandlingRequestError;

    List<DocumentLink> onTextDocumentDocumentLink(DocumentLinkParams params) throws HandlingRequestError;

    /**
     * Receives a link returned by onTextDocumentDocumentLink, with its data, so that its target
     * can be filled in later.
     */
    DocumentLink onDocumentLinkResolve(DocumentLink documentLink) throws HandlingRequestError;
}
