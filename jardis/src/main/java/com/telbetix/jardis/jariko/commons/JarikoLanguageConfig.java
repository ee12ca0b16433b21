/*
 * Holds the settings of the jariko language support: how to build the debuggee context of a
 * session, the local workspace, and the callbacks that an embedding application may set to run
 * when a DAP or LSP session starts. getSourceSupplier builds a function from a program or copy
 * name to a DAP Source. It asks the debuggee context for the name's URI, gives a file URI as a
 * path, and registers a jar URI as a numeric source reference in the context's map.
 */
package com.telbetix.jardis.jariko.commons;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.jardis.core.lsp.model.WorkspaceFolder;
import com.telbetix.jardis.jariko.dap.handler.JarikoDebugeeContext;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The settings of the jariko language support, kept in the Jardis configuration
 */
public class JarikoLanguageConfig {

    /**
     * The source files holding copies
     */
    public enum CopyFileName {
        /**
         * The only copy file name; isCopy ignores case, so "qilegen" counts as a copy.
         */
        QILEGEN;

        public static boolean isCopy(String file) {
            return Arrays.stream(values()).anyMatch(copyFileName -> copyFileName.name().equalsIgnoreCase(file));
        }
    }

    /**
     * What an embedding application runs when a session starts
     */
    public static class JardisCallbackHandlers {

        /**
         * The defaults return empty results, so a session starts even when no embedding
         * application sets these callbacks.
         */
        private Function<JardisSession, OnStartDapSessionResult> onStartDapSession = jardisSession -> new OnStartDapSessionResult();
        private Function<JardisSession, OnStartLspSessionResult> onStartLspSession = jardisSession -> new OnStartLspSessionResult();

        public Function<JardisSession, OnStartDapSessionResult> getOnStartDapSession() {
            return onStartDapSession;
        }

        public void setOnStartDapSession(Function<JardisSession, OnStartDapSessionResult> onStartDapSession) {
            this.onStartDapSession = onStartDapSession;
        }

        public Function<JardisSession, OnStartLspSessionResult> getOnStartLspSession() {
            return onStartLspSession;
        }

        public void setOnStartLspSession(Function<JardisSession, OnStartLspSessionResult> onStartLspSession) {
            this.onStartLspSession = onStartLspSession;
        }
    }

    /**
     * Has no default, so it must be set before createLaunchedProgramContext is called.
     */
    private Function<JardisSession, JarikoDebugeeContext> launchedProgramContextSupplier;
    private String localWorkspace;
    private final JardisCallbackHandlers jardisCallbackHandlers = new JardisCallbackHandlers();

    public void setLaunchedProgramContextSupplier(Function<JardisSession, JarikoDebugeeContext> launchedProgramContextSupplier) {
        this.launchedProgramContextSupplier = launchedProgramContextSupplier;
    }

    public JarikoDebugeeContext createLaunchedProgramContext(JardisSession jardisSession) {
        return launchedProgramContextSupplier.apply(jardisSession);
    }

    public String getLocalWorkspace() {
        return localWorkspace;
    }

    public void setLocalWorkspace(String localWorkspace) {
        this.localWorkspace = localWorkspace;
    }

    public JardisCallbackHandlers getJardisCallbackHandlers() {
        return jardisCallbackHandlers;
    }

    /**
     * @return the DAP source of a program or copy name: its path for a file, a source reference registered in the
     * context for a class path resource, null when it is not found
     */
    public Function<String, Source> getSourceSupplier(List<WorkspaceFolder> workspaceFolders, JarikoDebugeeContext debugeeContext) {
        return name -> {
            URI uri = debugeeContext.getSourceUriSupplier().apply(name);
            if (uri == null) {
                return null;
            }
            Source source = new Source();
            source.setName(name);
            // A resource inside a jar has no file path, so the client gets a reference number to
            // ask for its content.
            if (uri.getScheme().equals("jar")) {
                Map<Integer, URI> sourceReferenceIds = debugeeContext.getSourceReferenceIds();
                // The lock is held across the search and the insert, so two concurrent lookups of
                // the same URI here do not register it twice.
                synchronized (sourceReferenceIds) {
                    source.setSourceReference(sourceReferenceIds.entrySet().stream()
                            .filter(entry -> entry.getValue().equals(uri))
                            .map(Map.Entry::getKey)
                            .findFirst()
                            .orElseGet(() -> {
                                // Numbers follow the map size, starting at 1: with entries 1 and 2
                                // already present, a new URI gets 3.
                                sourceReferenceIds.put(sourceReferenceIds.size() + 1, uri);
                                return sourceReferenceIds.size();
                            }));
                }
            } else {
                // Any other scheme is turned into a file path.
                source.setPath(JarikoUtils.uriToPath(uri).toString());
            }
            return source;
        };
    }
}
