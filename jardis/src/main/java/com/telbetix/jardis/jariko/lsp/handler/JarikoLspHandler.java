/*
 * Connects one Jariko language server session to the shared Context. init stores the Context, and
 * startJardisSession then builds the helpers and the text document, workspace and telbetix
 * handlers, and puts shared values into the Context as attributes. The static methods read or
 * rebuild those attributes for other classes in the package. startJardisSession must therefore run
 * before onInitialized and before any static accessor that reads the suppliers or helpers.
 * Workspace metadata is cached in the Context and cleared when workspace folders change, so its
 * supplier builds it again on the next read.
 */
package com.telbetix.jardis.jariko.lsp.handler;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.lsp.handler.Context;
import com.telbetix.jardis.core.lsp.handler.HandlingRequestError;
import com.telbetix.jardis.core.lsp.handler.LspHandler;
import com.telbetix.jardis.core.lsp.handler.LspHandlersUtils;
import com.telbetix.jardis.core.lsp.handler.LspServiceWorkers;
import com.telbetix.jardis.core.lsp.handler.TextDocumentHandler;
import com.telbetix.jardis.core.lsp.handler.WorkspaceHandler;
import com.telbetix.jardis.core.lsp.model.CancelParams;
import com.telbetix.jardis.core.lsp.model.CodeActionOptions;
import com.telbetix.jardis.core.lsp.model.DocumentLinkOptions;
import com.telbetix.jardis.core.lsp.model.ExecuteCommandOptions;
import com.telbetix.jardis.core.lsp.model.InitializeParams;
import com.telbetix.jardis.core.lsp.model.InitializeResult;
import com.telbetix.jardis.core.lsp.model.InitializedParams;
import com.telbetix.jardis.core.lsp.model.RegistrationParams;
import com.telbetix.jardis.jariko.commons.JarikoLanguageConfig;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.commons.OnStartLspSessionResult;
import com.telbetix.jardis.jariko.dap.handler.JarikoDebugeeContext;
import com.telbetix.jardis.jariko.lsp.model.RemoteCommand;
import com.telbetix.jardis.jariko.lsp.model.WorkspaceMetadataConfig;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarikoLspHandler implements LspHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(JarikoLspHandler.class);

    /**
     * Each attribute key is prefixed with this class's full name so it cannot clash with keys that
     * other code puts in the same Context.
     */
    private static final String JARIKO_DEBUGGE_CONTEXT = JarikoLspHandler.class.getName() + ".JARIKO_DEBUGGE_CONTEXT";
    public static final String JARIKO_DEBUGGE_CONTEXT_SUPPPLIER = JarikoLspHandler.class.getName() + ".JARIKO_DEBUGGE_CONTEXT_SUPPPLIER";
    private static final String WORKSPACE_METADATA_SUPPLIER = JarikoLspHandler.class.getName() + ".WORKSPACE_METADATA_SUPPLIER";
    private static final String WORKSPACE_METADATA = JarikoLspHandler.class.getName() + ".WORKSPACE_METADATA";
    private static final String JARIKO_LSP_HANDLER_HELPERS = JarikoLspHandler.class.getName() + ".JARIKO_LSP_HANDLER_HELPERS";
    static final String OPENED_DOCUMENTS = JarikoLspHandler.class.getName() + ".OPENED_DOCUMENTS";
    static final String ON_START_LSP_SESSION_RESULT = JarikoLspHandler.class.getName() + ".ON_START_LSP_SESSION_RESULT";

    /**
     * These stay null until startJardisSession runs, so the getters below return null before that
     * call.
     */
    private JarikoTextDocumentHandler textDocumentHandler;
    private JarikoWorkspaceHandler workspaceHandler;
    private JarikoTelbetixHandler telbetixHandler;

    private Context context;
    private JardisSession jardisSession;
    private JarikoLspHandlerHelpers jarikoLspHandlerHelpers;

    public JarikoLspHandler() {
    }

    public TextDocumentHandler getTextDocumentHandler() {
        return this.textDocumentHandler;
    }

    public WorkspaceHandler getWorkspaceHandler() {
        return this.workspaceHandler;
    }

    @Override
    public JarikoTelbetixHandler getTelbetixHandler() {
        return this.telbetixHandler;
    }

    @Override
    public void init(Context context) {
        LOGGER.debug("Initializing context: {}", context);
        this.context = context;
    }

    public void startJardisSession(JardisSession jardisSession) {
        LOGGER.debug("startJardisSession: {}", jardisSession);
        // The callback result is stored before the session is validated, so it is already in the
        // Context if validation fails.
        OnStartLspSessionResult onStartLspSessionResult = JarikoUtils.getJarikoLanguageConfig(this.context).getJardisCallbackHandlers().getOnStartLspSession().apply(jardisSession);
        context.putAttribute(ON_START_LSP_SESSION_RESULT, onStartLspSessionResult);
        this.jardisSession = jardisSession;

        JarikoUtils.validateJardisSession(context, jardisSession);

        // A null attribute means no cached metadata, so the supplier builds it from the session's
        // workspace folder paths and caches it. After onChangeWorkspaceFolders resets the
        // attribute to null, the next get rebuilds it from the current folders.
        Supplier<WorkspaceMetadata> workspaceMetadataSupplier = () -> {
            if (context.getAttribute(WORKSPACE_METADATA) == null) {
                WorkspaceMetadataConfig workspaceMetadataConfig = new WorkspaceMetadataConfig(jardisSession.getUserWorkspaceFoldersPaths());
                context.putAttribute(WORKSPACE_METADATA, WorkspaceMetadata.getInstance(workspaceMetadataConfig));
            }
            return (WorkspaceMetadata) context.getAttribute(WORKSPACE_METADATA);
        };
        context.putAttribute(WORKSPACE_METADATA_SUPPLIER, workspaceMetadataSupplier);

        // The helpers get the supplier rather than a built value, so they see rebuilt metadata
        // after the workspace folders change.
        this.jarikoLspHandlerHelpers = new JarikoLspHandlerHelpers(this.context, jardisSession, workspaceMetadataSupplier);
        this.context.putAttribute(JARIKO_LSP_HANDLER_HELPERS, this.jarikoLspHandlerHelpers);

        this.textDocumentHandler = new JarikoTextDocumentHandler(this.jarikoLspHandlerHelpers);
        this.workspaceHandler = new JarikoWorkspaceHandler(this.jarikoLspHandlerHelpers);
        this.telbetixHandler = new JarikoTelbetixHandler(this.jarikoLspHandlerHelpers);

        // Each call builds a new debuggee context from the language config. The user program
        // finders are removed, the session's user paths are put at the top of the finder list, and
        // the reload configuration is updated for the local workspace.
        Supplier<JarikoDebugeeContext> jarikoDebugeeContextSupplier = () -> {
            JarikoLanguageConfig config = JarikoUtils.getJarikoLanguageConfig(this.context);
            JarikoDebugeeContext jarikoDebugeeContext = config.createLaunchedProgramContext(jardisSession);
            JarikoUtils.removeUserProgramFinders(jarikoDebugeeContext.getProgramFinders());
            JarikoUtils.addUserPathsOnTheTopOfProgramFinders(jarikoDebugeeContext.getProgramFinders(), config.getLocalWorkspace(), jardisSession);
            JarikoUtils.updateReloadConfig(jarikoDebugeeContext.getConfiguration(), config.getLocalWorkspace(), jardisSession);
            return jarikoDebugeeContext;
        };
        context.putAttribute(JARIKO_DEBUGGE_CONTEXT_SUPPPLIER, jarikoDebugeeContextSupplier);

        // Builds the first debuggee context right away, so getJarikoDebugeeContext returns a value
        // as soon as the session has started.
        refreshJarikoDebuggeeContext(this.context);
    }

    public InitializeResult onInitialize(InitializeParams initializeParams) {
        LOGGER.debug("onInitialize: {}", initializeParams);
        InitializeResult initializeResult = new InitializeResult();

        // Base capabilities come from the client's parameters. The command, code action and
        // document link providers are then set on top of them.
        initializeResult.setCapabilities(LspHandlersUtils.createServerCapabilities(initializeParams));

        initializeResult.getCapabilities().setExecuteCommandProvider(new ExecuteCommandOptions());
        initializeResult.getCapabilities().getExecuteCommandProvider().setCommands(RemoteCommand.getCommands());

        initializeResult.getCapabilities().setCodeActionProvider(new CodeActionOptions());
        initializeResult.getCapabilities().getCodeActionProvider().setCodeActionKinds(RemoteCommand.getCodeActionKinds());

        initializeResult.getCapabilities().setDocumentLinkProvider(new DocumentLinkOptions(true));

        return initializeResult;
    }

    public void onInitialized(InitializedParams initializedParams) throws HandlingRequestError {
        LOGGER.debug("onInitialized: {}", initializedParams);
        // Registration targets the "rpgle" language id, and request ids come from the Context's
        // counter.
        RegistrationParams registrationParams = LspHandlersUtils.createRegistrationParams(() -> this.context.nextId(), Collections.singletonList("rpgle"));
        try {
            // The client's reply is ignored; only an IOException while sending is reported,
            // wrapped in HandlingRequestError.
            this.context.sendRequestMessage("client/registerCapability", registrationParams, t -> {
            });
            // Passing true also shows the welcome popup in addition to the log message.
            this.jarikoLspHandlerHelpers.sendJardisVersionMetadatas(true);
            if (this.jardisSession.isEnableBackgroundIndexing()) {
                this.jarikoLspHandlerHelpers.getJarikoLinter().setBackgroundIndexing(true);
                JarikoLinter.submitAsyncRefreshDiagnosticParamsJob(jardisSession, () -> {
                    // Short delay before the first background indexing starts
                    try {
                        // On interrupt the flag is restored and the job ends without indexing
                        // anything.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        LOGGER.error("Cannot sleep", e);
                        Thread.currentThread().interrupt();
                        return;
                    }
                    /*
                     * Programs refreshed in the first pass are collected so that the whole workspace pass can skip them
                     */
                    Set<URI> alreadyRefreshedPrograms = new HashSet<>();
                    // The first pass reports each program it refreshes through the consumer, and
                    // the whole-workspace pass receives that set.
                    this.jarikoLspHandlerHelpers.getJarikoLinter().refreshDiagnosticParams(alreadyRefreshedPrograms::add);
                    this.jarikoLspHandlerHelpers.getJarikoLinter().refreshDiagnosticParamsOfWholeWorkspaces(alreadyRefreshedPrograms);
                });
            }
        } catch (IOException e) {
            throw new HandlingRequestError(e);
        }
    }

    public void cleanup() {
        // Stops the background work registered for this session, including any indexing job
        // started above.
        LspServiceWorkers.stopAllCompletables(this.jardisSession);
    }

    public void onCancelRequest(CancelParams cancelParams) {
        // Cancellation is only logged; no running request is stopped.
        LOGGER.debug("onCancelRequest: {}", cancelParams);
    }

    static void refreshJarikoDebuggeeContext(Context context) {
        // Replaces the cached debuggee context with a freshly built one, so later reads see
        // current user paths and reload settings.
        context.putAttribute(JARIKO_DEBUGGE_CONTEXT, createJarikoDebugeeContext(context));
    }

    static JarikoDebugeeContext getJarikoDebugeeContext(Context context) {
        return (JarikoDebugeeContext) context.getAttribute(JARIKO_DEBUGGE_CONTEXT);
    }

    static JarikoDebugeeContext createJarikoDebugeeContext(Context context) {
        // Unchecked cast of the supplier stored by startJardisSession; before that call the
        // attribute is null and get() throws.
        return ((Supplier<JarikoDebugeeContext>) context.getAttribute(JARIKO_DEBUGGE_CONTEXT_SUPPPLIER)).get();
    }

    static void onChangeWorkspaceFolders(JardisSession jardisSession, Context context) {
        // Clearing the cache makes the workspace metadata supplier rebuild from the new folders on
        // its next use; background indexing is switched off.
        context.putAttribute(WORKSPACE_METADATA, null);
        setBackgroundIndexing(jardisSession, context, false);
    }

    static void setBackgroundIndexing(JardisSession jardisSession, Context context, boolean enable) {
        // Reads the helpers stored by startJardisSession, so that method must have run first.
        JarikoLinter jarikoLinter = ((JarikoLspHandlerHelpers) context.getAttribute(JARIKO_LSP_HANDLER_HELPERS)).getJarikoLinter();
        if (enable) {
            jarikoLinter.setBackgroundIndexing(true);
            // Runs the same two-pass refresh as onInitialized, but without the initial 2000 ms
            // delay.
            JarikoLinter.submitAsyncRefreshDiagnosticParamsJob(jardisSession, () -> {
                /*
                 * Programs refreshed in the first pass are collected so that the whole workspace pass can skip them
                 */
                Set<URI> alreadyRefreshedPrograms = new HashSet<>();
                jarikoLinter.refreshDiagnosticParams(alreadyRefreshedPrograms::add);
                jarikoLinter.refreshDiagnosticParamsOfWholeWorkspaces(alreadyRefreshedPrograms);
            });
        } else {
            jarikoLinter.setBackgroundIndexing(false);
        }
    }

    static OpenedDocuments getOpenedDocuments(Context context) {
        // Returns whatever is stored under OPENED_DOCUMENTS, or null if nothing was put there.
        return (OpenedDocuments) context.getAttribute(OPENED_DOCUMENTS);
    }

}
