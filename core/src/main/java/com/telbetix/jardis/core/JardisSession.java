/*
 * Carries per-connection client data: identity fields, background indexing options, the workspace
 * folders, the session kind and a lookup from language to source folder name. Setters fill it in.
 * The derived getters rebuild names and file-system paths from the folder list on each call, and
 * toString lists the folders by URI.
 */
package com.telbetix.jardis.core;

import com.telbetix.jardis.core.lsp.model.WorkspaceFolder;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * What the client says of itself: LSP in the initializationOptions and workspaceFolders of initialize,
 * DAP in the arguments of launch and attach
 */
public class JardisSession {

    /**
     * Tells an LSP session apart from the two DAP kinds; sessionType stays null until
     * setSessionType is called.
     */
    public enum SessionType {
        lsp,
        dapRun,
        dapAttach
    }

    private String user;
    private String env;
    private String osUser;
    private boolean enableBackgroundIndexing;
    private String backgroundIndexingFilePattern = "*.rpgle";
    private boolean checkSyntaxOfProgramsIncludingCopyOnCopyChanged;
    /**
     * Starts empty, so the derived getters return empty lists before any folders are set; a null
     * passed to the setter makes them throw NullPointerException.
     */
    private List<WorkspaceFolder> userWorkspaceFolders = new ArrayList<>();
    private SessionType sessionType;
    /**
     * Defaults to each language's own folder name, so RPG maps to QRPGLESRC; a caller can swap in
     * another lookup through the setter.
     */
    private Function<JardisConsts.LanguageId, String> pathByLanguageId = JardisConsts.LanguageId::getPath;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public String getOsUser() {
        return osUser;
    }

    public void setOsUser(String osUser) {
        this.osUser = osUser;
    }

    public boolean isEnableBackgroundIndexing() {
        return enableBackgroundIndexing;
    }

    public void setEnableBackgroundIndexing(boolean enableBackgroundIndexing) {
        this.enableBackgroundIndexing = enableBackgroundIndexing;
    }

    public String getBackgroundIndexingFilePattern() {
        return backgroundIndexingFilePattern;
    }

    public void setBackgroundIndexingFilePattern(String backgroundIndexingFilePattern) {
        this.backgroundIndexingFilePattern = backgroundIndexingFilePattern;
    }

    public boolean isCheckSyntaxOfProgramsIncludingCopyOnCopyChanged() {
        return checkSyntaxOfProgramsIncludingCopyOnCopyChanged;
    }

    public void setCheckSyntaxOfProgramsIncludingCopyOnCopyChanged(boolean checkSyntaxOfProgramsIncludingCopyOnCopyChanged) {
        this.checkSyntaxOfProgramsIncludingCopyOnCopyChanged = checkSyntaxOfProgramsIncludingCopyOnCopyChanged;
    }

    public List<WorkspaceFolder> getUserWorkspaceFolders() {
        return userWorkspaceFolders;
    }

    public void setUserWorkspaceFolders(List<WorkspaceFolder> userWorkspaceFolders) {
        this.userWorkspaceFolders = userWorkspaceFolders;
    }

    /**
     * Built fresh on each call from the folders' names, in list order, so editing the result does
     * not touch the session.
     */
    public List<String> getUserWorkspaceNames() {
        return userWorkspaceFolders.stream().map(WorkspaceFolder::getName).collect(Collectors.toList());
    }

    public List<Path> getUserWorkspaceFoldersPaths() {
        return userWorkspaceFolders.stream().map(folder -> Paths.get(URI.create(folder.getUri()))).collect(Collectors.toList());
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    public Function<JardisConsts.LanguageId, String> getPathByLanguageId() {
        return pathByLanguageId;
    }

    public void setPathByLanguageId(Function<JardisConsts.LanguageId, String> pathByLanguageId) {
        this.pathByLanguageId = pathByLanguageId;
    }

    @Override
    public String toString() {
        // Lists the folders by URI rather than by name, and writes the string fields as they are,
        // so an unset one shows as null.
        return "JardisSession{" +
                "user=" + user +
                ", env=" + env +
                ", osUser=" + osUser +
                ", enableBackgroundIndexing=" + enableBackgroundIndexing +
                ", backgroundIndexingFilePattern=" + backgroundIndexingFilePattern +
                ", checkSyntaxOfProgramsIncludingCopyOnCopyChanged=" + checkSyntaxOfProgramsIncludingCopyOnCopyChanged +
                ", userWorkspaceFolders=" + userWorkspaceFolders.stream().map(WorkspaceFolder::getUri).collect(Collectors.toList()) +
                ", sessionType=" + sessionType +
                '}';
    }
}
