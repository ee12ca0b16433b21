/*
 * Builds a plain-text report of the current LSP session. It covers client settings taken from the
 * session, program finders split into user-added and server-provided groups, any data the server
 * returned at session start, and the reload connection settings. Finders come from the debuggee
 * context attached to the handler context. Only directory-based finders are grouped, and a user
 * finder is left out when a server finder already covers its directory.
 */
package com.telbetix.jardis.jariko.lsp.handler;

import com.telbetix.jardis.core.JardisConsts;
import com.telbetix.jardis.jariko.commons.JardisProgramFinder;
import com.telbetix.jardis.jariko.commons.OnStartLspSessionResult;
import com.telbetix.jardis.jariko.commons.ResourceProgramFinder;
import com.telbetix.jardis.jariko.commons.UserProgramFinder;
import com.telbetix.jardis.jariko.dap.handler.JarikoDebugeeContext;
import com.telbetix.rpgparser.execution.ReloadConfig;
import com.telbetix.rpgparser.rpginterop.DirRpgProgramFinder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SessionInfoHelper {

    /**
     * Expects a debuggee context to be present in the helpers' context, since its finders and
     * configuration are read without a null check; every report line ends with a newline.
     */
    static String showSessionInfo(JarikoLspHandlerHelpers helpers) {
        JarikoDebugeeContext jarikoDebugeeContext = JarikoLspHandler.getJarikoDebugeeContext(helpers.getContext());
        List<UserProgramFinder> userProgramFinders = new ArrayList<>();
        List<JardisProgramFinder> serverProgramFinders = new ArrayList<>();
        List<File> serverProgramFinderDirectories = new ArrayList<>();
        // Only directory-based finders are grouped here, and a resource finder is looked up
        // separately further down. A directory finder that is neither user nor server kind aborts
        // the whole report with an exception.
        jarikoDebugeeContext.getProgramFinders().stream()
                .filter(rpgProgramFinder -> rpgProgramFinder instanceof DirRpgProgramFinder)
                .forEach(rpgProgramFinder -> {
                    if (rpgProgramFinder instanceof UserProgramFinder) {
                        userProgramFinders.add((UserProgramFinder) rpgProgramFinder);
                    } else if (rpgProgramFinder instanceof JardisProgramFinder) {
                        serverProgramFinders.add((JardisProgramFinder) rpgProgramFinder);
                        // Collected so the user list can be filtered against it below; for
                        // example, a user finder on /src/rpg is dropped when a server finder also
                        // points at /src/rpg.
                        serverProgramFinderDirectories.add(((JardisProgramFinder) rpgProgramFinder).getDirectory());
                    } else {
                        throw new IllegalArgumentException(
                                "Unsupported finder: " + rpgProgramFinder);
                    }
                });
        // remove user program finders whose directory is also provided by a server finder
        userProgramFinders.removeIf(userProgramFinder -> serverProgramFinderDirectories.contains(userProgramFinder.getDirectory()));

        StringBuilder sb = new StringBuilder();
        sb.append("** Your session infos **********************************************************").append("\n");
        sb.append("-- Client configuration --\n");
        sb.append("osUser: ").append(helpers.getJardisSession().getOsUser()).append("\n");
        sb.append("user: ").append(helpers.getJardisSession().getUser()).append("\n");
        sb.append("env: ").append(helpers.getJardisSession().getEnv()).append("\n");
        sb.append("userWorkspaceNames: ").append(helpers.getJardisSession().getUserWorkspaceNames()).append("\n");
        sb.append("userWorkspaceFolders: ").append(helpers.getJardisSession().getUserWorkspaceFoldersPaths()).append("\n");
        // Gets the folder configured for RPG through the session's language-to-path function.
        String rpgFolder = helpers.getJardisSession().getPathByLanguageId().apply(JardisConsts.LanguageId.RPG);
        sb.append("pathForRpg: ").append(rpgFolder).append("\n");
        sb.append("\n");
        sb.append("User added program finders:\n");
        // Removes every "directory: " label from each finder's toString output before printing it.
        userProgramFinders.forEach(rpgProgramFinder -> sb.append(rpgProgramFinder.toString().replace("directory: ","")).append("\n"));
        sb.append("\n");
        sb.append("-- Server configuration --\n");
        sb.append("LspSession data sent by server:\n");
        OnStartLspSessionResult onStartLspSessionResult = (OnStartLspSessionResult)
                helpers.getContext().getAttribute(JarikoLspHandler.ON_START_LSP_SESSION_RESULT);
        // The server data is printed only when a result was stored and its data is non-empty;
        // otherwise the section is just its heading.
        if (onStartLspSessionResult != null && onStartLspSessionResult.getData() != null && !onStartLspSessionResult.getData().isEmpty()) {
            sb.append(onStartLspSessionResult.getData()).append("\n");
        }
        sb.append("\n");
        sb.append("Provided finders:\n");
        serverProgramFinders.forEach(rpgProgramFinder -> sb.append(rpgProgramFinder.toString().replace("directory: ","")).append("\n"));
        // Lists only the first resource-based finder; with none, nothing is appended.
        sb.append(jarikoDebugeeContext.getProgramFinders().stream()
                .filter(rpgProgramFinder -> rpgProgramFinder instanceof ResourceProgramFinder)
                .findFirst()
                .map(programFinder -> programFinder + "\n")
                .orElse(""));
        sb.append("\n");
        sb.append("Reload configuration:\n");
        ReloadConfig reloadConfig = jarikoDebugeeContext.getConfiguration().getReloadConfig();
        // Without a reload configuration only the heading is printed. Each connection prints its
        // file name, followed by indented url and properties lines.
        if (reloadConfig != null) {
            reloadConfig.getNativeAccessConfig().getConnectionsConfig().forEach(connectionConfig -> {
                sb.append("file: ").append(connectionConfig.getFileName()).append("\n");
                sb.append("  url: ").append(connectionConfig.getUrl()).append("\n");
                sb.append("  properties: ").append(connectionConfig.getProperties()).append("\n");
            });
        }
        sb.append("********************************************************************************").append("\n");
        return sb.toString();
    }

}
