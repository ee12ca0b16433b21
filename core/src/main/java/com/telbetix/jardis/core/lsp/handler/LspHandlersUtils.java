/*
 * Builds the fixed messages through which the server states what it can do: the capabilities
 * returned to initialize, and the registration that asks the client to watch files.
 * createServerCapabilities never reads its InitializeParams, so every client gets the same
 * capabilities. createRegistrationParams takes an id supplier, so the caller picks the
 * registration id. Each call builds new objects, and a caller may change the result without
 * affecting later calls.
 */
package com.telbetix.jardis.core.lsp.handler;

import com.telbetix.jardis.core.lsp.model.CompletionOptions;
import com.telbetix.jardis.core.lsp.model.DidChangeWatchedFilesRegistrationOptions;
import com.telbetix.jardis.core.lsp.model.FileOperationFilter;
import com.telbetix.jardis.core.lsp.model.FileOperationPattern;
import com.telbetix.jardis.core.lsp.model.FileOperationRegistrationOptions;
import com.telbetix.jardis.core.lsp.model.FileOperationsServerCapabilities;
import com.telbetix.jardis.core.lsp.model.FileSystemWatcher;
import com.telbetix.jardis.core.lsp.model.InitializeParams;
import com.telbetix.jardis.core.lsp.model.Registration;
import com.telbetix.jardis.core.lsp.model.RegistrationParams;
import com.telbetix.jardis.core.lsp.model.SaveOptions;
import com.telbetix.jardis.core.lsp.model.ServerCapabilities;
import com.telbetix.jardis.core.lsp.model.TextDocumentSyncOptions;
import com.telbetix.jardis.core.lsp.model.WorkspaceFoldersServerCapabilities;
import com.telbetix.jardis.core.lsp.model.WorkspaceServerCapabilities;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class LspHandlersUtils {

    // TextDocumentSyncKind.Incremental
    private static final int INCREMENTAL_SYNC = 2;

    /**
     * @return what the server serves: documents synchronized incrementally and saved with their text, completion with
     * resolve, workspace folders and the notifications of created, renamed and deleted files
     */
    public static ServerCapabilities createServerCapabilities(InitializeParams initializeParams) {
        ServerCapabilities capabilities = new ServerCapabilities();

        // Open and close notifications plus incremental changes mean the text handler receives
        // ranged edits rather than the whole text after each change.
        TextDocumentSyncOptions textDocumentSync = new TextDocumentSyncOptions();
        textDocumentSync.setOpenClose(true);
        textDocumentSync.setChange(INCREMENTAL_SYNC);
        SaveOptions saveOptions = new SaveOptions();
        // includeText makes the client put the full saved text into
        // DidSaveTextDocumentParams.getText.
        saveOptions.setIncludeText(true);
        textDocumentSync.setSave(saveOptions);
        capabilities.setTextDocumentSync(textDocumentSync);

        CompletionOptions completionOptions = new CompletionOptions();
        // Advertising resolve commits the text handler to answer completionItem/resolve through
        // onCompletionResolve.
        completionOptions.setResolveProvider(true);
        capabilities.setCompletionProvider(completionOptions);

        WorkspaceServerCapabilities workspace = new WorkspaceServerCapabilities();
        WorkspaceFoldersServerCapabilities workspaceFolders = new WorkspaceFoldersServerCapabilities();
        workspaceFolders.setSupported(true);
        workspaceFolders.setChangeNotifications(true);
        workspace.setWorkspaceFolders(workspaceFolders);
        FileOperationsServerCapabilities fileOperations = new FileOperationsServerCapabilities();
        FileOperationPattern pattern = new FileOperationPattern();
        pattern.setGlob("**/*");
        FileOperationFilter filter = new FileOperationFilter();
        filter.setPattern(pattern);
        // A single options object is shared by the three operations, so changing its filters later
        // changes all three at once.
        FileOperationRegistrationOptions allFiles = new FileOperationRegistrationOptions();
        allFiles.setFilters(Collections.singletonList(filter));
        fileOperations.setDidCreate(allFiles);
        fileOperations.setDidRename(allFiles);
        fileOperations.setDidDelete(allFiles);
        workspace.setFileOperations(fileOperations);
        capabilities.setWorkspace(workspace);

        return capabilities;
    }

    /**
     * @return the registration of the watching of the files of the given languages (file extensions)
     */
    public static RegistrationParams createRegistrationParams(Supplier<?> idSupplier, List<String> languages) {
        DidChangeWatchedFilesRegistrationOptions options = new DidChangeWatchedFilesRegistrationOptions();
        options.setWatchers(languages.stream().map(language -> {
            FileSystemWatcher watcher = new FileSystemWatcher();
            watcher.setGlobPattern("**/*." + language);
            return watcher;
        }).collect(Collectors.toList()));
        Registration registration = new Registration();
        // String.valueOf turns the supplied id into text, so an int 7 becomes "7" and a null
        // becomes "null".
        registration.setId(String.valueOf(idSupplier.get()));
        registration.setMethod("workspace/didChangeWatchedFiles");
        registration.setRegisterOptions(options);
        RegistrationParams registrationParams = new RegistrationParams();
        // Only one registration is sent, covering the watchers of all the given languages.
        registrationParams.setRegistrations(Collections.singletonList(registration));
        return registrationParams;
    }

    /**
     * Removes every '\r': "a\r\nb" becomes "a\nb", and a bare "\r" line ending disappears instead
     * of becoming "\n". Null passes through as null.
     */
    public static String removeCarriageReturn(String text) {
        return text == null ? null : text.replace("\r", "");
    }
}
