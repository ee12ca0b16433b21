/*
 * Configures and runs a language server and debug adapter endpoint for RPG programs run by the
 * Jariko interpreter. The constructor builds a language configuration holding the debuggee context
 * supplier and workspace, lets the caller adjust it, and installs it with the LSP and DAP handler
 * classes in the endpoint configuration, so construction comes before start. debuggable offers a
 * program to a waiting debug session and runs it directly when none takes it. main reads system
 * properties to pick the workspace and the RPG path, then starts a server.
 */
package com.telbetix.jardis.jariko.endpoint;

import com.telbetix.jardis.core.JardisConfiguration;
import com.telbetix.jardis.core.JardisConsts;
import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.JardisSetup;
import com.telbetix.jardis.endpoint.JardisEndPoint;
import com.telbetix.jardis.endpoint.JardisServer;
import com.telbetix.jardis.endpoint.JardisServerConfiguration;
import com.telbetix.jardis.jariko.commons.JarikoConsts;
import com.telbetix.jardis.jariko.commons.JarikoLanguageConfig;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.dap.handler.JarikoDapHandler;
import com.telbetix.jardis.jariko.dap.handler.JarikoDebugeeContext;
import com.telbetix.jardis.jariko.dap.model.AttachableProgram;
import com.telbetix.jardis.jariko.lsp.handler.JarikoLspHandler;
import com.telbetix.rpgparser.execution.CommandLineProgram;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Jardis {

    /**
     * System property for the workspace: "user", the default when unset, passes no workspace, an
     * empty value selects JarikoConsts.DEFAULT_LOCAL_WORKSPACE, and anything else must be an
     * absolute path.
     */
    public static final String LOCAL_WORKSPACE_PROPERTY_NAME = "jardis.localWorkspace";

    /**
     * System property read by main for the RPG path, falling back to the path of the RPG language
     * id.
     */
    public static final String PATH_FOR_RPG = "jardis.pathForRpg";

    public static final String RESOURCES_CLASSLOADER_FACTORY = "jardis.resourcesClassLoaderFactory";

    public static final String LOCAL_WORKSPACE_PROPERTY_DEFAULT = "";
    public static final String LOCAL_WORKSPACE_PROPERTY_AS_USER = "user";

    static {
        // Runs once when the class is initialized, before any constructor or main.
        new JardisSetup();
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(Jardis.class);

    private final JardisEndPoint jardisEndPoint;

    public Jardis(JardisEndPoint jardisEndPoint,
                  Function<JardisSession, JarikoDebugeeContext> jarikoDebuggeeContextSupplier,
                  Path localWorkspace,
                  Consumer<JarikoLanguageConfig> languageConfigConsumer) {

        LOGGER.info("Initializing jardis...");
        LOGGER.info("jardisEndPoint: {}", jardisEndPoint.getClass());
        LOGGER.info("jarikoDebuggeeContextSupplier: {}", jarikoDebuggeeContextSupplier);
        // A null workspace is logged as the user's own.
        LOGGER.info("localWorkspace: {}", localWorkspace == null ? "the same of the user" : String.valueOf(localWorkspace));
        LOGGER.info("languageConfigConsumer: {}", languageConfigConsumer);

        this.jardisEndPoint = jardisEndPoint;

        Map<String, Object> settings = new HashMap<>();

        JarikoLanguageConfig jarikoLanguageConfig = createJarikoLanguageConfig(jarikoDebuggeeContextSupplier, localWorkspace);
        // The consumer runs before the config is stored, so whatever it changes is what ends up in
        // the settings.
        if (languageConfigConsumer != null) {
            languageConfigConsumer.accept(jarikoLanguageConfig);
        }
        // The config is placed in the settings under this fixed key.
        settings.put("com.telbetix.jardis.jariko.commons.jarikoConfig", jarikoLanguageConfig);

        JardisConfiguration configuration = jardisEndPoint.getConfiguration();
        configuration.setSettings(settings);

        configuration.setName("JarikoTcpServerEndpoint");
        configuration.setLspHandler(JarikoLspHandler.class);
        configuration.setDapHandler(JarikoDapHandler.class);

        LOGGER.info("Jardis initialization done");
    }

    /**
     * Uses a new JardisServer with default configuration and no config consumer; creating the
     * server can throw IOException.
     */
    public Jardis(Function<JardisSession, JarikoDebugeeContext> jarikoDebuggeeContextSupplier, Path localWorkspace)
            throws IOException {
        this(new JardisServer(new JardisServerConfiguration()), jarikoDebuggeeContextSupplier, localWorkspace, null);
    }

    public Jardis(Function<JardisSession, JarikoDebugeeContext> jarikoDebuggeeContextSupplier,
                  Path localWorkspace,
                  Consumer<JarikoLanguageConfig> languageConfigConsumer) throws IOException {
        this(new JardisServer(new JardisServerConfiguration()), jarikoDebuggeeContextSupplier, localWorkspace, languageConfigConsumer);
    }

    public void start() throws IOException {
        jardisEndPoint.start();
    }

    public void shutdown() {
        jardisEndPoint.shutdown();
    }

    /**
     * The program is offered to the endpoint first; if an active debug session consumes the
     * message it is left to that session, otherwise it is loaded and executed here with a fresh
     * session.
     */
    public void debuggable(String name, Function<JardisSession, JarikoDebugeeContext> contextSupplier) {
        // Checked before dispatch so no session ever receives a program without a supplier.
        if (contextSupplier == null) {
            throw new IllegalArgumentException("contextSupplier is mandatory");
        }
        AttachableProgram attachableProgram = new AttachableProgram(name, contextSupplier);

        boolean consumed = jardisEndPoint.dispatchConsumableMessage(attachableProgram);

        if (consumed) {
            LOGGER.debug("Found an active debugging session for program {}", name);
        } else {
            LOGGER.debug("Not found any active debugging session for program {}", name);
            LOGGER.debug("Loading debugge context");
            JarikoDebugeeContext debugeeContext = contextSupplier.apply(new JardisSession());
            LOGGER.debug("Loading program: {}", name);
            // Loading must come first, since the executable takes the program that the loadable
            // returned.
            CommandLineProgram commandLineProgram = debugeeContext.getLoadable().apply(debugeeContext, name);
            LOGGER.debug("Executing program: {}", name);
            debugeeContext.getExecutable().apply(debugeeContext, commandLineProgram);
        }
    }

    private JarikoLanguageConfig createJarikoLanguageConfig(Function<JardisSession, JarikoDebugeeContext> jarikoDebuggeeContextSupplier,
                                                            Path localWorkspace) {
        JarikoLanguageConfig jarikoLanguageConfig = new JarikoLanguageConfig();
        jarikoLanguageConfig.setLaunchedProgramContextSupplier(jarikoDebuggeeContextSupplier);

        // With no workspace the config's workspace setting is not touched.
        if (localWorkspace != null) {
            jarikoLanguageConfig.setLocalWorkspace(localWorkspace.toString());
        }
        return jarikoLanguageConfig;
    }

    public static void main(String[] args) throws Exception {

        String localWorkspaceProps = System.getProperty(LOCAL_WORKSPACE_PROPERTY_NAME, LOCAL_WORKSPACE_PROPERTY_AS_USER);

        // Only the "user" check trims the value, so " user " means no workspace, while "user" with
        // no trimming needed and an empty value are the only other fixed cases; any other text
        // becomes a path.
        Path localWorkspace = localWorkspaceProps.trim().equals(LOCAL_WORKSPACE_PROPERTY_AS_USER)?
                null : localWorkspaceProps.equals(LOCAL_WORKSPACE_PROPERTY_DEFAULT)?
                JarikoConsts.DEFAULT_LOCAL_WORKSPACE :
                Paths.get(localWorkspaceProps);
        // Relative paths are rejected, and the default workspace passes through this check too.
        if (localWorkspace != null && !localWorkspace.isAbsolute()) {
            throw new IllegalArgumentException("Tha path '" + localWorkspace + "' specified in: " + LOCAL_WORKSPACE_PROPERTY_NAME + " is not absolute");
        }

        // Only RPG is supported; any other language id throws IllegalArgumentException.
        Function<JardisConsts.LanguageId, String> pathByLanguageConfig = languageId -> {
            if (languageId == JardisConsts.LanguageId.RPG) {
                return System.getProperty(PATH_FOR_RPG, JardisConsts.LanguageId.RPG.getPath());
            } else {
                throw new IllegalArgumentException(languageId + " not supported");
            }
        };

        // The server is started before the RPG path is logged.
        new Jardis(JarikoUtils.createDefaultContextSupplier(localWorkspace, pathByLanguageConfig), localWorkspace).start();
        LOGGER.info("jardis.pathForRpg: {}", pathByLanguageConfig.apply(JardisConsts.LanguageId.RPG));
    }
}
