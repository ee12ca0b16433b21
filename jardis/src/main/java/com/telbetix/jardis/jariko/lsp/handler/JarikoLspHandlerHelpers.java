/*
 * Holds the per-session objects that the handlers share: the Context, the session, a
 * DocumentLinkProvider and a JarikoLinter. The provider and the linter both read workspace
 * metadata through the same supplier. The class also builds the version messages sent to the
 * client once the connection is set up.
 */
package com.telbetix.jardis.jariko.lsp.handler;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.JardisUtils;
import com.telbetix.jardis.core.lsp.handler.Context;
import com.telbetix.jardis.core.lsp.model.LogMessageParams;
import com.telbetix.jardis.core.lsp.model.MessageType;
import com.telbetix.jardis.core.lsp.model.ShowMessageParams;
import com.telbetix.jardis.jariko.commons.JarikoUtils;

import java.io.IOException;
import java.util.Map;
import java.util.function.Supplier;

public class JarikoLspHandlerHelpers {

    private final Context context;
    private final JardisSession jardisSession;
    private final JarikoLinter jarikoLinter;
    private final DocumentLinkProvider documentLinkProvider;
    /**
     * Kept as a supplier so that each read of workspace metadata goes through the cache in the
     * Context and picks up metadata rebuilt after a folder change.
     */
    private final Supplier<WorkspaceMetadata> workspaceMetadata;

    public JarikoLspHandlerHelpers(Context context, JardisSession jardisSession, Supplier<WorkspaceMetadata> workspaceMetadata) {
        this.context = context;
        this.jardisSession = jardisSession;
        this.workspaceMetadata = workspaceMetadata;
        // The provider is built before the linter, which reaches it only through the supplier
        // below.
        this.documentLinkProvider = new DocumentLinkProvider(context, jardisSession, workspaceMetadata);
        // The lambda reads the field each time it is called rather than capturing the provider
        // once.
        this.jarikoLinter = new JarikoLinter(context, jardisSession, workspaceMetadata, () -> this.documentLinkProvider);
    }

    public Context getContext() {
        return this.context;
    }

    public JardisSession getJardisSession() {
        return this.jardisSession;
    }

    public JarikoLinter getJarikoLinter() {
        return this.jarikoLinter;
    }

    public DocumentLinkProvider getDocumentLinkProvider() {
        return this.documentLinkProvider;
    }

    public WorkspaceMetadata getWorkspaceMetadata() {
        return this.workspaceMetadata.get();
    }

    /**
     * An empty version map is treated as developing mode, and both messages get the same fixed
     * text. Otherwise the popup carries only the Jardis version, while the log message lists the
     * Jardis version, branch and revision and the Jariko version, branch, revision and build date,
     * one per CRLF-separated line.
     */
    void sendJardisVersionMetadatas(boolean sendAlsoWelcomeMessage) throws IOException {
        ShowMessageParams welcome = new ShowMessageParams();
        LogMessageParams logMessageParams = new LogMessageParams();
        // Log type sends this text to the client's log output rather than to a popup.
        logMessageParams.setType(MessageType.Log);
        Map<JardisUtils.JardisVersionMetadata, String> jardisVersionMetadatas = JardisUtils.getJardisVersionMetadatas();
        if (jardisVersionMetadatas.isEmpty()) {
            welcome.setMessage("Jardis developing mode connected");
            logMessageParams.setMessage("Jardis developing mode connected");
        } else {
            welcome.setMessage("Jardis " + jardisVersionMetadatas.get(JardisUtils.JardisVersionMetadata.Version) + " connected");
            String message = "Jardis " + jardisVersionMetadatas.get(JardisUtils.JardisVersionMetadata.Version) + " connected" + "\r\n" //
                    + "Jardis branch: " + jardisVersionMetadatas.get(JardisUtils.JardisVersionMetadata.Branch) + "\r\n" //
                    + "Jardis revision: " + jardisVersionMetadatas.get(JardisUtils.JardisVersionMetadata.Revision) + "\r\n" //
                    + "Jariko version: " + JarikoUtils.getJarikoVersion().getVersion() + "\r\n" //
                    + "Jariko branch: " + JarikoUtils.getJarikoVersion().getBranch() + "\r\n" //
                    + "Jariko revision: " + JarikoUtils.getJarikoVersion().getRevision() + "\r\n" //
                    + "Jariko build date: " + JarikoUtils.getJarikoVersion().getBuildtime();
            logMessageParams.setMessage(message);
        }
        // The log message is always sent, and the welcome popup is shown only when asked for.
        if (sendAlsoWelcomeMessage) {
            this.context.sendWindowShowMessage(welcome);
        }
        this.context.sendLogMessage(logMessageParams);
    }

}
