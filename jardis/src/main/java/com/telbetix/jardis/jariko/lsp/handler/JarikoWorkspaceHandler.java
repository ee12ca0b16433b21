/*
 * Connects LSP workspace events and client commands for RPG sources to the workspace manager, the
 * workspace metadata and the linter. Renames and deletes go to the workspace manager. A
 * watched-file change reloads the file, invalidates its diagnostics and queues an asynchronous job
 * that rebuilds document links and checks syntax. Executed commands are dispatched on a
 * RemoteCommand constant. Some write an AST, raw source or metadata to a temp file next to the
 * source and ask the client to open it. Others control the session, the cache and background
 * indexing, or insert a completion. Every will-* hook just logs and returns null, so the client
 * gets no edit.
 */
package com.telbetix.jardis.jariko.lsp.handler;

import com.google.gson.Gson;
import com.telbetix.jardis.core.lsp.handler.HandlingRequestError;
import com.telbetix.jardis.core.lsp.handler.WorkDoneProgressFactory;
import com.telbetix.jardis.core.lsp.handler.WorkspaceHandler;
import com.telbetix.jardis.core.lsp.model.CreateFilesParams;
import com.telbetix.jardis.core.lsp.model.DeleteFilesParams;
import com.telbetix.jardis.core.lsp.model.DidChangeWatchedFilesParams;
import com.telbetix.jardis.core.lsp.model.DidChangeWorkspaceFoldersParams;
import com.telbetix.jardis.core.lsp.model.ExecuteCommandParams;
import com.telbetix.jardis.core.lsp.model.FileChangeType;
import com.telbetix.jardis.core.lsp.model.FileEvent;
import com.telbetix.jardis.core.lsp.model.FileRename;
import com.telbetix.jardis.core.lsp.model.LogMessageParams;
import com.telbetix.jardis.core.lsp.model.MessageType;
import com.telbetix.jardis.core.lsp.model.Position;
import com.telbetix.jardis.core.lsp.model.Range;
import com.telbetix.jardis.core.lsp.model.RenameFilesParams;
import com.telbetix.jardis.core.lsp.model.ShowDocumentParams;
import com.telbetix.jardis.core.lsp.model.ShowMessageParams;
import com.telbetix.jardis.core.lsp.model.WorkspaceEdit;
import com.telbetix.jardis.core.lsp.model.WorkspaceFolder;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.lsp.model.DocumentMetadata;
import com.telbetix.jardis.jariko.lsp.model.RemoteCommand;
import com.telbetix.jardis.jariko.lsp.model.WorkspaceMgr;
import com.telbetix.jardis.vcoach.openai.LanguageCompletion;
import com.telbetix.jardis.vcoach.openai.VirtualCoach;
import com.telbetix.rpgparser.utils.Format;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarikoWorkspaceHandler implements WorkspaceHandler {

    private final JarikoLspHandlerHelpers jarikoLspHandlerHelpers;
    /**
     * Built once in the constructor from the helpers' context and session, and used to rename,
     * delete and load workspace files.
     */
    private final WorkspaceMgr workspaceMgr;

    public JarikoWorkspaceHandler(JarikoLspHandlerHelpers jarikoLspHandlerHelpers) {
        workspaceMgr = JarikoUtils.createWorkspaceMgr(jarikoLspHandlerHelpers.getContext(), jarikoLspHandlerHelpers.getJardisSession());
        this.jarikoLspHandlerHelpers = jarikoLspHandlerHelpers;
    }

    @Override
    public WorkspaceEdit onWillCreateFiles(CreateFilesParams params) {
        LOGGER.debug("onWillCreateFiles: {}", params);
        return null;
    }

    @Override
    public void onDidCreateFiles(CreateFilesParams params) {
        LOGGER.debug("onDidCreateFiles: {}", params);
    }

    @Override
    public WorkspaceEdit onWillRenameFiles(RenameFilesParams params) {
        LOGGER.debug("onWillRenameFiles: {}", params);
        return null;
    }

    @Override
    public void onDidRenameFiles(RenameFilesParams params) throws HandlingRequestError {
        LOGGER.debug("onDidRenameFiles: {}", params);

        // Renames run in list order, and any failure wraps into HandlingRequestError, including a
        // malformed URI rejected by URI.create. Renames done before the failure are not undone.
        try {
            for (final FileRename fileRename : params.getFiles()) {
                workspaceMgr.renameFile(URI.create(fileRename.getOldUri()), URI.create(fileRename.getNewUri()));
            }
        } catch (Exception e) {
            throw new HandlingRequestError(e);
        }
    }

    @Override
    public void onDidChangeWatchedFiles(DidChangeWatchedFilesParams params) {
        LOGGER.debug("onDidChangeWatchedFiles: {}", params);
        // The opened-documents registry is fetched from the context on every call instead of being
        // cached in a field.
        final OpenedDocuments documents = JarikoLspHandler.getOpenedDocuments(jarikoLspHandlerHelpers.getContext());
        // Events already processed in this notification. A repeated event is skipped when set
        // membership, through FileEvent's equals and hashCode, treats it as already seen.
        final Set<FileEvent> handled = new HashSet<>();
        // only events on "file" scheme URIs are handled
        final List<FileEvent> filtered =
                params.getChanges()
                        .stream()
                        .filter(
                                fileEvent -> URI.create(fileEvent.getUri()).getScheme().equals("file"))
                        .collect(Collectors.toList());

        for (final FileEvent fileEvent : filtered) {
            // to avoid to perform the same file event
            if (!handled.contains(fileEvent)) {
                handled.add(fileEvent);
                final URI uri = URI.create(fileEvent.getUri());
                // The lookup uses the raw URI string, so it only matches if the same string was
                // used when the document was opened. It is null for files not open in the editor.
                final EditingDocument editingDocument = documents.getDocument(fileEvent.getUri());
                LOGGER.debug("onDidChangeWatchedFiles - handling file event for uri: {}", uri);
                if (editingDocument != null) {
                    LOGGER.debug("onDidChangeWatchedFiles - editingDocument.isCheckingSyntax(): {}", editingDocument.isCheckingSyntax());
                }
                // The event is already in the handled set, so an equal event later in the same
                // batch is skipped too, and nothing is reloaded for it.
                if (editingDocument != null && editingDocument.isCheckingSyntax()) {
                    // skip update if syntax checking is running
                    continue;
                }

                try {
                    // A deleted file is not loaded, so text stays null. No syntax job is submitted
                    // for it below.
                    final boolean deleted = fileEvent.getType() == FileChangeType.Deleted;
                    // The holder is effectively final, so the loaded text can be read inside the
                    // job lambda submitted below.
                    final AtomicReference<String> text = new AtomicReference<>();
                    if (!deleted) {
                        text.set(workspaceMgr.load(uri));
                    }
                    if (editingDocument != null && !deleted) {
                        // Only open, non-deleted documents get their editing status restored after
                        // the text is reloaded from disk.
                        editingDocument.restoreEditingStatus();
                    }
                    // mark uri diagnostics to be invalidated
                    jarikoLspHandlerHelpers.getWorkspaceMetadata().invalidateDiagnosticParams(uri);
                    // Diagnostics are invalidated for every handled event, but checking is
                    // narrower. For example, a changed program is always rechecked. A changed copy
                    // is rechecked only when the session flag for programs including a copy is
                    // set. A deleted file is never rechecked.
                    if (!deleted && (!JarikoUtils.isCopy(uri) || jarikoLspHandlerHelpers.getJardisSession().isCheckSyntaxOfProgramsIncludingCopyOnCopyChanged())) {
                        // The job runs later. It builds document links from the loaded text first,
                        // then checks syntax on that same text rather than the editor buffer.
                        JarikoLinter.submitAsyncSyntaxCheckingJob(jarikoLspHandlerHelpers.getJardisSession(), uri, () -> {
                            jarikoLspHandlerHelpers.getDocumentLinkProvider().createDocumentLinks(uri, text.get());
                            jarikoLspHandlerHelpers.getJarikoLinter().checkDocumentSyntax(uri, text.get());
                        });
                    }

                } catch (Exception e) {
                    // A failure is logged and the loop goes on, so one bad event does not stop the
                    // remaining events.
                    LOGGER.error("Cannot update openDocuments", e);
                }
            }
        }
    }

    @Override
    public WorkspaceEdit onWillDeleteFiles(DeleteFilesParams params) {
        LOGGER.debug("onWillDeleteFiles: {}", params);
        return null;
    }

    @Override
    public void onDidDeleteFiles(DeleteFilesParams params) {
        LOGGER.debug("onDidDeleteFiles: {}", params);
        // For each URI, metadata is removed before the file is deleted. A delete failure is
        // logged, and neither it nor the already-removed metadata stops the other URIs.
        Arrays.stream(params.getFiles())
                .map(fileDelete -> URI.create(fileDelete.getUri()))
                .forEach(
                        uri -> {
                            jarikoLspHandlerHelpers.getWorkspaceMetadata().removeMetadata(uri);
                            try {
                                workspaceMgr.deleteFile(uri);
                            } catch (Exception e) {
                                LOGGER.error("Cannot delete: " + uri, e);
                            }
                        });
    }

    /**
     * Creates a temp file in the source file's directory with a random part between prefix and
     * suffix. It hands the File to the consumer before returning the Path, so callers can capture
     * the File through an AtomicReference.
     */
    private static Path createTempFile(URI uri, final String prefix, final String suffix, final Consumer<File> consumer) throws IOException {
        final Path parentPath = JarikoUtils.uriToPath(uri).getParent();
        final Path tempFile = Files.createTempFile(parentPath, prefix, suffix);
        File file = tempFile.toFile();
        // The file is removed when the JVM exits normally. Until then it stays next to the source.
        file.deleteOnExit();
        // ownerOnly=false grants write and read permission to all users, where the file system
        // supports it.
        file.setWritable(true, false);
        file.setReadable(true, false);
        consumer.accept(file);
        return tempFile;
    }

    @Override
    public Object onExecuteCommand(ExecuteCommandParams params) throws HandlingRequestError {
        LOGGER.info("onExecuteCommand: {}", params);
        final OpenedDocuments documents = JarikoLspHandler.getOpenedDocuments(jarikoLspHandlerHelpers.getContext());
        // An unknown command name makes valueOf throw IllegalArgumentException here, before the
        // try. It therefore propagates unwrapped and no progress is begun.
        final RemoteCommand remoteCommand = RemoteCommand.valueOf(params.getCommand());
        // Every command needs arguments[0], the document URI. The empty-string concatenation turns
        // the Object argument into text.
        final URI uri = URI.create("" + params.getArguments()[0]);
        // The program name is used as the temp file prefix by the commands that write files.
        final String pgmName = JarikoUtils.extractProgramName(uri);
        WorkDoneProgressFactory workDoneProgressFactory = null;
        try {
            try {
                // If the factory cannot be created, the error is logged and the command runs
                // without progress reports. Each later use is null-guarded.
                workDoneProgressFactory = WorkDoneProgressFactory.createWorkDoneProgressFactoryByServer(jarikoLspHandlerHelpers.getContext(), false);
            } catch (IOException e) {
                LOGGER.error("Cannot create WorkDoneProgressFactory", e);
            }
            if (workDoneProgressFactory != null) {
                workDoneProgressFactory.begin("Executing command " + remoteCommand.getTitle(), "");
                workDoneProgressFactory.report(0, "waiting please...");
            }
            switch (remoteCommand) {
                case format:
                    // format reads arguments[1] and arguments[2] as start and end lines. parseInt
                    // accepts "12" but throws on "12.0", and that error is wrapped into
                    // HandlingRequestError by the outer catch.
                    int start = Integer.parseInt("" + params.getArguments()[1]);
                    int end = Integer.parseInt("" + params.getArguments()[2]);
                    // The document must be open, because the registry returns null otherwise.
                    final EditingDocument editingDocument1 = documents.getDocument(uri.toString());
                    editingDocument1.formatLines(jarikoLspHandlerHelpers.getContext(), start, end);
                    break;
                case getAst:
                    // ASTs are produced for programs only. For a copy, the user gets an error
                    // message instead.
                    if (!JarikoUtils.isCopy(uri)) {
                        final JarikoCompiler compiler = new JarikoCompiler(jarikoLspHandlerHelpers.getContext());
                        final EditingDocument editingDocument = documents.getDocument(uri.toString());
                        AtomicReference<File> fileReference = new AtomicReference<>();
                        // For program FOO this creates FOO-AST.<random>.json beside the source.
                        Path tmpFile = createTempFile(uri, pgmName + "-AST.", ".json", fileReference::set);
                        try (FileOutputStream outputStream = new FileOutputStream(fileReference.get())) {
                            if (workDoneProgressFactory != null) {
                                workDoneProgressFactory.report(20, "compiling...");
                            }
                            // Compiles the editor's in-memory source, not the file on disk, and
                            // streams JSON into the temp file. The copy-block, error and
                            // parsing-source callbacks are ignored.
                            compiler.compile(
                                    editingDocument.getSource().toString(),
                                    outputStream,
                                    Format.JSON,
                                    copyBlocks -> {},
                                    errorEvent -> {},
                                    parsingSource -> {});

                            final ShowDocumentParams showDocumentParams = new ShowDocumentParams();
                            showDocumentParams.setUri(tmpFile.toUri().toString());
                            // Asks the client to open the generated file. The response is ignored.
                            jarikoLspHandlerHelpers.getContext().sendRequestMessage("window/showDocument", showDocumentParams, responseMessage -> {});

                        } catch (Exception e) {
                            // The error is logged and shown to the user but not rethrown, so the
                            // command still returns its arguments.
                            LOGGER.error("Error during creating AST", e);
                            sendWindowMessage(e.getMessage(), MessageType.Error);
                        }
                    } else {
                        sendWindowMessage("You cannot create ast for a copy", MessageType.Error);
                    }
                    break;
                case getSource:
                    // Unlike getAst there is no copy check here, so a copy's raw source can be
                    // extracted too.
                    final JarikoCompiler compiler = new JarikoCompiler(jarikoLspHandlerHelpers.getContext());
                    final EditingDocument editingDocument = documents.getDocument(uri.toString());
                    AtomicReference<File> fileReference = new AtomicReference<>();
                    Path tmpFile = createTempFile(uri, pgmName + "-RAWSOURCE.", ".rpgle", fileReference::set);
                    // The UTF-8 writer is closed by try-with-resources before the client tries to
                    // show the file.
                    try (PrintWriter writer = new PrintWriter(fileReference.get(), StandardCharsets.UTF_8)) {
                        if (workDoneProgressFactory != null) {
                            workDoneProgressFactory.report(20, "extracting source...");
                        }
                        // Only a syntax check runs. Each parsing source passed to the last
                        // callback is written as one line of the output file.
                        compiler.checkSyntax(
                                editingDocument.getSource().toString(),
                                copyBlocks -> {},
                                errorEvent -> {},
                                parsingSource -> writer.println(parsingSource));

                        final ShowDocumentParams showDocumentParams = new ShowDocumentParams();
                        showDocumentParams.setUri(tmpFile.toUri().toString());
                        jarikoLspHandlerHelpers.getContext().sendRequestMessage("window/showDocument", showDocumentParams, responseMessage -> {});

                    } catch (Exception e) {
                        LOGGER.error("Error during getting row source", e);
                        sendWindowMessage(e.getMessage(), MessageType.Error);
                    }
                    break;
                case getMetadata:
                    AtomicReference<File> metadataFile = new AtomicReference<>();
                    // The temp file is created before the metadata is looked up, so it exists even
                    // if serialisation fails.
                    Path metadataPath = createTempFile(uri, pgmName + "-Metadata.", ".json", metadataFile::set);
                    final DocumentMetadata documentMetadata = jarikoLspHandlerHelpers.getWorkspaceMetadata().getDocumentMetadata(uri);
                    try (Writer out = Files.newBufferedWriter(metadataPath, StandardCharsets.UTF_8)) {
                        // Gson serialises a missing (null) metadata as the text null.
                        out.write(new Gson().toJson(documentMetadata));
                    } catch (IOException e) {
                        LOGGER.error("Error during getting metadata", e);
                        sendWindowMessage(e.getMessage(), MessageType.Error);
                    }
                    // The client is asked to show the file after the try, whether or not the write
                    // succeeded.
                    final ShowDocumentParams showDocumentParams = new ShowDocumentParams();
                    showDocumentParams.setUri(metadataPath.toUri().toString());
                    jarikoLspHandlerHelpers.getContext().sendRequestMessage("window/showDocument", showDocumentParams, responseMessage -> {});
                    break;
                case getSessionInfo:
                    final LogMessageParams sessionInfos = new LogMessageParams();
                    sessionInfos.setType(MessageType.Log);
                    // Session info goes to the client log channel, not a pop-up message.
                    sessionInfos.setMessage(SessionInfoHelper.showSessionInfo(jarikoLspHandlerHelpers));
                    jarikoLspHandlerHelpers.getContext().sendLogMessage(sessionInfos);
                    break;
                case getJardisInfo:
                    jarikoLspHandlerHelpers.sendJardisVersionMetadatas(false);
                    break;
                case deleteCache:
                    sendLogMessage("Deleting documents metadata cache", MessageType.Log);
                    // The cache is left intact while background indexing runs, and the user is
                    // told to stop indexing first. For example the text is "Before you have to "
                    // followed by that command's lowercased title.
                    if (jarikoLspHandlerHelpers.getJarikoLinter().isBackgroundIndexing()) {
                        sendWindowMessage("Before you have to " + RemoteCommand.stopBackgroundIndexing.getTitle().toLowerCase(), MessageType.Warning);
                        break;
                    }
                    // Published diagnostics are reset for every copy and then every program while
                    // their metadata still lists the URIs, which is before deleteDocumentsMetadata
                    // below.
                    jarikoLspHandlerHelpers.getWorkspaceMetadata().getCopiesMetadata(copyMetadata -> jarikoLspHandlerHelpers.getJarikoLinter().resetPublishDiagnosticsParams(copyMetadata.getURI()));
                    jarikoLspHandlerHelpers.getWorkspaceMetadata().getProgramsMetadata(programMetadata -> jarikoLspHandlerHelpers.getJarikoLinter().resetPublishDiagnosticsParams(programMetadata.getURI()));
                    jarikoLspHandlerHelpers.getJarikoLinter().setBackgroundIndexing(false);
                    // Each file that cannot be deleted is logged as a warning. The success message
                    // is still shown.
                    jarikoLspHandlerHelpers.getWorkspaceMetadata().deleteDocumentsMetadata(deletedFile -> LOGGER.warn("Cannot delete: " + deletedFile));
                    sendWindowMessage("Cache successfully deleted", MessageType.Log);
                    break;
                case stopBackgroundIndexing:
                    // Start and stop go through JarikoLspHandler with session and context, not by
                    // setting the linter flag directly as deleteCache does.
                    JarikoLspHandler.setBackgroundIndexing(jarikoLspHandlerHelpers.getJardisSession(), jarikoLspHandlerHelpers.getContext(), false);
                    sendWindowMessage("Background indexing disabled", MessageType.Log);
                    break;
                case startBackgroundIndexing:
                    JarikoLspHandler.setBackgroundIndexing(jarikoLspHandlerHelpers.getJardisSession(), jarikoLspHandlerHelpers.getContext(), true);
                    sendWindowMessage("Background indexing enabled", MessageType.Log);
                    break;
                case checkIncludingPrograms:
                    // Invalidation and the source read both happen when the job runs, so it checks
                    // the open document's buffer as it is at that moment. The document must still
                    // be open then.
                    JarikoLinter.submitAsyncSyntaxCheckingJob(jarikoLspHandlerHelpers.getJardisSession(), uri, () -> {
                                // mark uri diagnostics to be invalidated
                                jarikoLspHandlerHelpers.getWorkspaceMetadata().invalidateDiagnosticParams(uri);
                                final String source = documents.getDocument(uri.toString()).getSource().toString();
                                jarikoLspHandlerHelpers.getDocumentLinkProvider().createDocumentLinks(uri, source);
                                jarikoLspHandlerHelpers.getJarikoLinter().checkDocumentSyntax(uri, source);
                            }
                    );
                    break;
                case virtualCoachComplete:
                    // Arguments are [uri, line, character, prompt]. Line and character are parsed
                    // as doubles and rounded, so "12.0" becomes 12 and "3.6" becomes 4.
                    final Integer line = (int) Math.round(Double.parseDouble("" + params.getArguments()[1]));
                    final Integer character = (int) Math.round(Double.parseDouble("" + params.getArguments()[2]));
                    final String prompt = "" + params.getArguments()[3];

                    Position position = new Position(line, character);
                    // A zero-width range at the cursor, so the applied edit inserts text without
                    // replacing any.
                    Range range = new Range(position, position);
                    final EditingDocument vcEditingDocument = documents.getDocument(uri.toString());
                    VirtualCoach virtualCoach = new VirtualCoach(jarikoLspHandlerHelpers.getJardisSession());
                    StringBuilder completion = new StringBuilder();
                    // Completion fragments are appended as they arrive. The edit is sent only
                    // after complete returns with the whole text.
                    virtualCoach.complete(LanguageCompletion.rpgle, prompt, completion::append);
                    vcEditingDocument.sendApplyEdit(jarikoLspHandlerHelpers.getContext(), range, completion.toString());
                    break;
                default:
                    // Any constant without a case lands here, and the catch below wraps the
                    // exception into HandlingRequestError.
                    throw new IllegalArgumentException(
                            remoteCommand + " ");
            }

            // On success the command's arguments are echoed back as the result.
            return params.getArguments();
        } catch (Exception e) {
            throw new HandlingRequestError(e);
        } finally {
            // Progress is ended in finally, so the client's progress indicator closes on success
            // and on error alike.
            if (workDoneProgressFactory != null) {
                workDoneProgressFactory.end("");
            }
        }
    }

    @Override
    public void onDidChangeWorkspaceFolders(DidChangeWorkspaceFoldersParams params) throws HandlingRequestError {
        LOGGER.debug("onDidChangeWorkspaceFolders: {}", params);

        try {
            // The full folder list is requested from the client instead of applying the change
            // deltas in params. Everything below runs when the response arrives.
            jarikoLspHandlerHelpers.getContext().sendRequestMessage("workspace/workspaceFolders", null, responseMessage -> {
                // The result is expected to be a list of maps with "uri" and "name" keys.
                List<Map<String, String>> result = (List<Map<String, String>>) responseMessage.getResult();
                jarikoLspHandlerHelpers.getJardisSession().setUserWorkspaceFolders(result
                        .stream()
                        .map(stringStringMap -> new WorkspaceFolder(stringStringMap.get("uri"), stringStringMap.get("name")))
                        .collect(Collectors.toList()));
                // workspace folders changed, so the Jariko debuggee context has to be refreshed
                JarikoLspHandler.refreshJarikoDebuggeeContext(jarikoLspHandlerHelpers.getContext());

                // The message is sent only while background indexing is on.
                if (jarikoLspHandlerHelpers.getJarikoLinter().isBackgroundIndexing()) {
                    sendWindowMessage("Background indexing stopped, if you want to enable you need click on " + RemoteCommand.startBackgroundIndexing.getTitle(), MessageType.Log);
                }

                // Runs after the session holds the new folders and the debuggee context has been
                // refreshed.
                JarikoLspHandler.onChangeWorkspaceFolders(jarikoLspHandlerHelpers.getJardisSession(), jarikoLspHandlerHelpers.getContext());
            });
        } catch (IOException e) {
            // Only a failure to send the request is caught here. Errors inside the response
            // callback happen later, outside this try.
            throw new HandlingRequestError(e);
        }
    }

    /**
     * Sends text to the client's log channel. A send failure is logged instead of thrown, so
     * command handling continues.
     */
    private void sendLogMessage(String message, MessageType messageType) {
        final LogMessageParams logMessageParams = new LogMessageParams();
        logMessageParams.setType(messageType);
        logMessageParams.setMessage(message);

        try {
            jarikoLspHandlerHelpers.getContext().sendLogMessage(logMessageParams);
        } catch (IOException e) {
            LOGGER.error("Cannot send message: " + logMessageParams.getMessage());
        }
    }

    /**
     * Shows a message to the user. A send failure is logged instead of thrown, so callers inside
     * command cases are not aborted.
     */
    private void sendWindowMessage(String message, MessageType messageType) {
        final ShowMessageParams messageParams = new ShowMessageParams();
        messageParams.setType(messageType);
        messageParams.setMessage(message);

        try {
            jarikoLspHandlerHelpers.getContext().sendWindowShowMessage(messageParams);
        } catch (IOException e) {
            LOGGER.error("Cannot send message: " + messageParams.getMessage());
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(JarikoWorkspaceHandler.class);
}
