/*
 * Serves the language-server text-document requests for Jariko sources: tracking open documents,
 * snippet completion, saving, background syntax checks, code actions and document links. The
 * constructor stores the shared OpenedDocuments instance in the context, so other handlers see the
 * same documents. Opening registers an EditingProgram or EditingCopy under the URI string. Change
 * and save then call methods on the document fetched for that URI, so they expect it to have been
 * opened first. Open and save both queue one asynchronous job that rebuilds links and then checks
 * syntax on the text they received.
 */
package com.telbetix.jardis.jariko.lsp.handler;

import com.telbetix.jardis.core.lsp.handler.HandlingRequestError;
import com.telbetix.jardis.core.lsp.handler.TextDocumentHandler;
import com.telbetix.jardis.core.lsp.model.CodeAction;
import com.telbetix.jardis.core.lsp.model.CodeActionParams;
import com.telbetix.jardis.core.lsp.model.Command;
import com.telbetix.jardis.core.lsp.model.CompletionItem;
import com.telbetix.jardis.core.lsp.model.CompletionList;
import com.telbetix.jardis.core.lsp.model.CompletionParams;
import com.telbetix.jardis.core.lsp.model.DidChangeTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DidCloseTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DidOpenTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DidSaveTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DocumentLink;
import com.telbetix.jardis.core.lsp.model.DocumentLinkParams;
import com.telbetix.jardis.core.lsp.model.InsertTextFormat;
import com.telbetix.jardis.core.lsp.model.MarkupContent;
import com.telbetix.jardis.core.lsp.model.MarkupKind;
import com.telbetix.jardis.core.lsp.model.TextDocumentContentChangeEvent;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.lsp.model.RemoteCommand;
import com.telbetix.jardis.jariko.lsp.model.Snippet;
import com.telbetix.jardis.jariko.lsp.model.WorkspaceMgr;

import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarikoTextDocumentHandler implements TextDocumentHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(JarikoTextDocumentHandler.class);
    private final WorkspaceMgr workspaceMgr;
    /**
     * One instance per handler, shared through the context attribute set in the constructor.
     */
    private final OpenedDocuments openedDocuments = new OpenedDocuments();
    private final JarikoLspHandlerHelpers jarikoLspHandlerHelpers;

    public JarikoTextDocumentHandler(JarikoLspHandlerHelpers jarikoLspHandlerHelpers) {
        // Registered before the workspace manager is built, so the context already holds the
        // documents map when that call runs.
        jarikoLspHandlerHelpers.getContext().putAttribute(JarikoLspHandler.OPENED_DOCUMENTS, openedDocuments);
        workspaceMgr = JarikoUtils.createWorkspaceMgr(jarikoLspHandlerHelpers.getContext(), jarikoLspHandlerHelpers.getJardisSession());
        this.jarikoLspHandlerHelpers = jarikoLspHandlerHelpers;
    }

    @Override
    public CompletionList onCompletion(CompletionParams completionParams) {
        LOGGER.debug("onCompletion");
        LOGGER.debug("params:{}", completionParams);

        // A new formatter on each call, because SimpleDateFormat instances are not thread-safe; it
        // gives two-digit day, month and year separated by slashes.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy", Locale.ITALY);
        CompletionList completionList = new CompletionList();
        List<CompletionItem> items = new ArrayList<>();
        // Offer just completion templates if we are in the first 10 characters of a line
        if (completionParams.getPosition().getCharacter() <= 10) {
            // Snippets are fetched from a fresh SnippetsMgr on every request.
            for (Snippet snippet : new SnippetsMgr().getSnippets()) {
                CompletionItem completionItem = new CompletionItem(snippet.getTitle());
                items.add(completionItem);
                completionItem.setInsertTextFormat(InsertTextFormat.Snippet);
                // Every occurrence of the #date# marker in the snippet body is replaced with
                // today's date, formatted as above.
                completionItem.setInsertText(snippet.getInsertText().replaceAll("#date#", sdf.format(new Date())));
                // At column 5 the five leading spaces of the snippet are dropped
                if (completionParams.getPosition().getCharacter() == 5) {
                    // The anchor applies only to the start of the whole text, so only the first
                    // line loses its indent; text with fewer than five leading spaces is left
                    // unchanged.
                    completionItem.setInsertText(completionItem.getInsertText().replaceAll("^ {5}", ""));
                }
                // Documentation is attached as markdown only when the snippet has some; otherwise
                // the item shows just its title.
                if (snippet.getDocumentation() != null) {
                    MarkupContent markupContent = new MarkupContent();
                    completionItem.setDocumentation(markupContent);
                    markupContent.setKind(MarkupKind.markdown);
                    markupContent.setValue(snippet.getDocumentation());
                }
                // The same list object is set on each pass, so after the loop it holds every
                // snippet item.
                completionList.setItems(items);
            }
        }
        return completionList;
    }

    @Override
    public CompletionItem onCompletionResolve(CompletionItem completionItem) {
        LOGGER.debug("onCompletionResolve");
        LOGGER.debug("params:{}", completionItem);
        // Items are fully built in onCompletion, so resolving returns them unchanged.
        return completionItem;
    }

    @Override
    public void onTextDocumentDidOpen(DidOpenTextDocumentParams params) throws HandlingRequestError {
        LOGGER.debug("onTextDocumentDidOpen");
        LOGGER.debug("params:{}", params);
        try {
            // A malformed URI makes URI.create throw, and the catch below wraps that as a
            // HandlingRequestError.
            URI uri = URI.create(params.getTextDocument().getUri());
            String text = params.getTextDocument().getText();
            // The supplier picks the document type: copies become EditingCopy, everything else
            // EditingProgram.
            openedDocuments.openDocument(uri.toString(), () -> {
                if (!JarikoUtils.isCopy(uri)) {
                    return new EditingProgram(uri.toString(), text);
                } else {
                    return new EditingCopy(uri.toString(), text);
                }
            });
            // Programs are always checked; a copy is checked only when the session option to
            // recheck including programs is on. For example, a copy opened with that option off
            // gets no job.
            if (!JarikoUtils.isCopy(uri) || jarikoLspHandlerHelpers.getJardisSession().isCheckSyntaxOfProgramsIncludingCopyOnCopyChanged()) {
                JarikoLinter.submitAsyncSyntaxCheckingJob(
                        jarikoLspHandlerHelpers.getJardisSession(),
                        uri,
                        () -> {
                            // Links are rebuilt before the syntax check, both from the text
                            // captured at open time.
                            jarikoLspHandlerHelpers.getDocumentLinkProvider().createDocumentLinks(uri, text);
                            jarikoLspHandlerHelpers.getJarikoLinter().checkDocumentSyntax(uri, text);
                        });
            }
        } catch (Exception e) {
            // Any exception, runtime ones included, reaches the client as a request error.
            throw new HandlingRequestError(e);
        }
    }

    @Override
    public void onTextDocumentDidChange(DidChangeTextDocumentParams params)
            throws HandlingRequestError {
        LOGGER.debug("onTextDocumentDidChange");
        LOGGER.debug("params:{}", params);
        // Events are applied in the order received, each to the document as left by the one
        // before.
        for (TextDocumentContentChangeEvent textDocumentContentChangeEvent : params.getContentChanges()) {
            EditingDocument openedDocument = openedDocuments.getDocument(params.getTextDocument().getUri());
            try {
                openedDocument.onTextDocumentContentChangeEvent(
                        jarikoLspHandlerHelpers.getContext(),
                        textDocumentContentChangeEvent.getRange(),
                        textDocumentContentChangeEvent.getText());
            } catch (IOException e) {
                // The first IOException stops the loop, so later events in the same notification
                // are not applied.
                throw new HandlingRequestError(e);
            }
            LOGGER.debug("{}", textDocumentContentChangeEvent);
        }
    }

    @Override
    public void onTextDocumentDidClose(DidCloseTextDocumentParams params) {
        LOGGER.debug("onTextDocumentDidClose: {}", params);
        // Keyed by the raw URI string from the request.
        openedDocuments.closeDocument(params.getTextDocument().getUri());
    }

    @Override
    public void onTextDocumentDidSave(DidSaveTextDocumentParams params) throws HandlingRequestError {
        try {
            LOGGER.debug("onTextDocumentDidSave: {}", params);
            URI uri = URI.create(params.getTextDocument().getUri());
            EditingDocument editingDocument = openedDocuments.getDocument(params.getTextDocument().getUri());
            // The flag is set before editing status is restored and before the save, so the
            // document is marked for checking when the job below runs.
            editingDocument.setCheckingSyntax(true);
            LOGGER.debug("onTextDocumentDidSave - set checking syntax to true for uri: {}", uri);
            editingDocument.restoreEditingStatus();
            // Cached diagnostic parameters for this URI are dropped before the new check, so
            // results from earlier text are not reused.
            jarikoLspHandlerHelpers.getWorkspaceMetadata().invalidateDiagnosticParams(uri);
            // The text is the one sent with the save notification, not the in-memory source.
            String text = params.getText();
            workspaceMgr.save(uri, text);
            // Same rule as on open: copies are rechecked only when the session option is enabled.
            if (!JarikoUtils.isCopy(uri) || jarikoLspHandlerHelpers.getJardisSession().isCheckSyntaxOfProgramsIncludingCopyOnCopyChanged()) {
                JarikoLinter.submitAsyncSyntaxCheckingJob(
                        jarikoLspHandlerHelpers.getJardisSession(),
                        uri,
                        () -> {
                            jarikoLspHandlerHelpers.getDocumentLinkProvider().createDocumentLinks(uri, text);
                            jarikoLspHandlerHelpers.getJarikoLinter().checkDocumentSyntax(uri, text);
                        });
            }
        } catch (Exception e) {
            throw new HandlingRequestError(e);
        }
    }

    @Override
    public List<CodeAction> onTextDocumentCodeAction(CodeActionParams params) {
        LOGGER.debug("onTextDocumentCodeAction: {}", params);
        URI uri = URI.create(params.getTextDocument().getUri());
        List<CodeAction> actions = new ArrayList<>();
        RemoteCommand.getAvailableCommands(remoteCommand -> {
            // Read each time the filter runs, so every command is judged against the current
            // indexing state.
            boolean backgroundIndexing = jarikoLspHandlerHelpers.getJarikoLinter().isBackgroundIndexing();
            switch (remoteCommand) {
                case stopBackgroundIndexing:
                    return backgroundIndexing;
                case startBackgroundIndexing:
                    return !backgroundIndexing;
                case checkIncludingPrograms:
                    // Offered only for copies when automatic checking of including programs is
                    // off, as a manual way to do that check.
                    return JarikoUtils.isCopy(uri) && !jarikoLspHandlerHelpers.getJardisSession().isCheckSyntaxOfProgramsIncludingCopyOnCopyChanged();
                case virtualCoachComplete:
                    // This command is never offered as a code action.
                    return false;
                default:
                    return true;
            }
        }).forEach(remoteCommand -> {
            CodeAction codeAction = new CodeAction();
            actions.add(codeAction);
            codeAction.setTitle(remoteCommand.getTitle());
            codeAction.setKind(remoteCommand.getCodeActionKind());
            Command<String> command = new Command<>();
            codeAction.setCommand(command);
            command.setCommand(remoteCommand.getCommand());
            command.setArguments(Arrays.asList(
                    params.getTextDocument().getUri(),
                    "" + params.getRange().getStart().getLine(),
                    "" + params.getRange().getEnd().getLine()));
        });
        return actions;
    }

    @Override
    public List<DocumentLink> onTextDocumentDocumentLink(DocumentLinkParams params) {

        LOGGER.debug("onTextDocumentDocumentLink: {}", params);
        // May be null when the client never opened this URI.
        EditingDocument editingDocument = openedDocuments.getDocument(params.getTextDocument().getUri());
        URI uri = URI.create(params.getTextDocument().getUri());
        try {
            // Unsaved edits are honoured by using the in-memory source when the document is open;
            // otherwise the content is read from the URI.
            String text = editingDocument != null ? editingDocument.getSource().toString() : JarikoUtils.readUri(uri);
            return jarikoLspHandlerHelpers.getDocumentLinkProvider().createDocumentLinks(uri, text);
        } catch (IOException e) {
            // A read failure is logged and an empty list is returned, so the request itself does
            // not fail.
            LOGGER.error("Cannot create document links", e);
        }
        return Collections.emptyList();
    }

    @Override
    public DocumentLink onDocumentLinkResolve(DocumentLink documentLink) {
        LOGGER.debug("onDocumentLinkResolve: {}", documentLink);
        // The link's data must be a String name, or the cast throws; the provider maps that name
        // to a target URI.
        String name = (String) documentLink.getData();
        URI target = jarikoLspHandlerHelpers.getDocumentLinkProvider().createDocumentLinkTarget(name);
        // With no target found the link is returned unchanged.
        if (target != null) {
            // For jar URIs keep only the entry path after the '!'
            if (target.getScheme().equals("jar")) {
                // Only the part between the first and second '!' is kept, so
                // "jar:file:/lib/a.jar!/src/B" becomes "jar:/src/B".
                String encodedUrl = "jar:" + target.toString().split("!")[1];
                documentLink.setTarget(encodedUrl);
            } else {
                // Any other scheme is passed through as the full URI string.
                documentLink.setTarget(target.toString());
            }
        }
        return documentLink;
    }
}
