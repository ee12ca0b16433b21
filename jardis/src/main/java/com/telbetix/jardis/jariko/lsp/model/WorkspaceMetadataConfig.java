/*
 * Works out where workspace metadata is stored. With workspace folders, the comma-joined folder
 * paths are MD5-hashed to name a subdirectory of the metadata directory, and each folder is
 * mirrored beneath it by its path without the root. Without folders, the metadata directory itself
 * is the root. Equality and hash use only the metadata directory and the folder list.
 */
package com.telbetix.jardis.jariko.lsp.model;

import com.telbetix.jardis.jariko.commons.JarikoUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class WorkspaceMetadataConfig {
    private final Path metadataDir;
    private final transient Path metadataRootDir;
    private final List<Path> workspaceFoldersPaths;
    private final transient List<Path> metadataFoldersPaths;

    public WorkspaceMetadataConfig(Path metadataDir, List<Path> workspaceFoldersPaths) {
        this.metadataDir = metadataDir;
        this.workspaceFoldersPaths = workspaceFoldersPaths;
        if (workspaceFoldersPaths != null) {
            try {
                // Folder order matters: [/a, /b] and [/b, /a] join to different strings and so, in
                // practice, to different directories.
                String foldersHash = JarikoUtils.createMD5Hash(workspaceFoldersPaths.stream()
                        .map(Path::toString).collect(Collectors.joining(",")));
                this.metadataRootDir = metadataDir.resolve(foldersHash);
                this.metadataFoldersPaths = workspaceFoldersPaths.stream()
                        .map(path -> metadataRootDir.resolve(path.getRoot().relativize(path)))
                        .collect(Collectors.toList());
            } catch (NoSuchAlgorithmException e) {
                // A missing MD5 algorithm surfaces as an unchecked exception from the constructor.
                throw new RuntimeException(e);
            }
        } else {
            this.metadataRootDir = metadataDir;
            this.metadataFoldersPaths = null;
        }
    }

    public WorkspaceMetadataConfig(List<Path> workspaceFoldersPaths) {
        // The default location is .jardis/workspace/metadata under the user's home directory.
        this(Paths.get(System.getProperty("user.home"), ".jardis", "workspace", "metadata"), workspaceFoldersPaths);
    }

    public WorkspaceMetadataConfig(Path metadataDir) {
        this(metadataDir, null);
    }

    public Path getMetadataRootDir() {
        return metadataRootDir;
    }

    public List<Path> getWorkspaceFoldersPaths() {
        return workspaceFoldersPaths;
    }

    public List<Path> getMetadataFoldersPaths() {
        return metadataFoldersPaths;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WorkspaceMetadataConfig that = (WorkspaceMetadataConfig) o;
        return metadataDir.equals(that.metadataDir) && Objects.equals(workspaceFoldersPaths, that.workspaceFoldersPaths);
    }

    @Override
    public int hashCode() {
        return Objects.hash(metadataDir, workspaceFoldersPaths);
    }

    @Override
    public String toString() {
        return "WorkspaceMetadataConfig{" +
                "metadataDir=" + metadataDir +
                ", workspaceFoldersPaths=" + workspaceFoldersPaths +
                ", metadataFoldersPaths=" + metadataFoldersPaths +
                '}';
    }
}
