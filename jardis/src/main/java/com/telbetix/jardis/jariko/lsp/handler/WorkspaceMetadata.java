package com.telbetix.jardis.jariko.lsp.handler;

import com.google.gson.Gson;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.lsp.model.CopyMetadata;
import com.telbetix.jardis.jariko.lsp.model.DocumentMetadata;
import com.telbetix.jardis.jariko.lsp.model.ProgramMetadata;
import com.telbetix.jardis.jariko.lsp.model.WorkspaceMetadataConfig;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for save and read document metadata in json files.
 * This utility can be used wherever you want to read and store the metadata of program and/or copy (creates the json files).
 * The methods {@link #storeDocumentMetadata(DocumentMetadata, Consumer)}, {@link #getDocumentMetadata(URI)} and
 * {@link #invalidateDiagnosticParams(URI)} are executed holding a lock, so a thread reading the metadata
 * waits for another thread storing them to finish. In this way we avoid reading metadata that is being changed.
 */
public class WorkspaceMetadata {

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkspaceMetadata.class);
    private final WorkspaceMetadataConfig workspaceMetadataConfig;
    /**
     * A ReentrantLock, so invalidateDiagnosticParams can call getDocumentMetadata and
     * storeDocumentMetadata, which take the same lock, while it already holds it.
     */
    private final Lock metadataDocumentsLocker = new ReentrantLock();
    private static final Map<WorkspaceMetadataConfig, WorkspaceMetadata> INSTANCES = new ConcurrentHashMap<>();

    private WorkspaceMetadata(WorkspaceMetadataConfig workspaceMetadataConfig) {
        this.workspaceMetadataConfig = workspaceMetadataConfig;
    }

    public static WorkspaceMetadata getInstance(WorkspaceMetadataConfig workspaceMetadataConfig) {
        // One instance per config, created atomically, so every user of the same config shares the
        // same lock. Lookup depends on the equals and hashCode of WorkspaceMetadataConfig.
        return INSTANCES.computeIfAbsent(workspaceMetadataConfig, WorkspaceMetadata::new);
    }

    /**
     * Creates a metadata model instance based on the type of uri
     */
    public static DocumentMetadata createDocumentMetadata(URI uri) {
        if (JarikoUtils.isCopy(uri)) {
            return new CopyMetadata(uri);
        } else {
            return new ProgramMetadata(uri);
        }
    }

    public WorkspaceMetadataConfig getWorkspaceMetadataConfig() {
        return workspaceMetadataConfig;
    }

    /**
     * Returns the {@link DocumentMetadata} model in base to uri if stored in the metadata folder.
     * @param uri uri of program or copy to read metadata.
     * @return the metadata read, or null if not available or out of date.
     */
    public DocumentMetadata getDocumentMetadata(URI uri) {
        this.metadataDocumentsLocker.lock();
        try {
            Path documentMetadataPath = toDocumentMetadataPath(uri); // --> .esempi/QRPGLESRC/cpy/copy1.rpgle.json
            Path documentPath = JarikoUtils.uriToPath(uri); // --> .esempi/QRPGLESRC/NUM1RG.rpgle and .esempi/QRPGLESRC/cpy/copy1.rpgle
            // Copy metadata is returned whenever its file exists. Program metadata is returned
            // only if the json file is not older than the source.
            if (// if the file exists and
                    Files.exists(documentPath) &&
                    // there is the json file and
                    Files.exists(documentMetadataPath) &&
                    // if is a copy or the
                    (
                            JarikoUtils.isCopy(documentPath.toString()) || Files.getLastModifiedTime(documentMetadataPath)
                            // date of the json file >= date of the document
                            .compareTo(Files.getLastModifiedTime(documentPath)) >= 0
                    )
            ) {
                // return the data read
                try (Reader reader = Files.newBufferedReader(documentMetadataPath, StandardCharsets.UTF_8)) {
                    if (JarikoUtils.isCopy(documentPath.toString())) {
                        return new Gson().fromJson(reader, CopyMetadata.class);
                    }
                    return new Gson().fromJson(reader, ProgramMetadata.class);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            this.metadataDocumentsLocker.unlock();
        }
        return null;
    }

    /**
     * Consume each found programs metadata.
     * @param programMetadataConsumer the consumer called for each program metadata.
     */
    public void getProgramsMetadata(Consumer<ProgramMetadata> programMetadataConsumer) {
        try (Stream<Path> entries = getMetadataProgramsPaths()) {
            // An IOException on any file stops the iteration and is rethrown unchecked. This
            // method does not take the metadata lock.
            entries.forEach(path -> {
                try {
                    try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                        programMetadataConsumer.accept(new Gson().fromJson(reader, ProgramMetadata.class));
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Consume each found copies metadata.
     * @param copiesMetadataConsumer the consumer called for each copy metadata.
     */
    public void getCopiesMetadata(Consumer<CopyMetadata> copiesMetadataConsumer) {
        try (Stream<Path> entries = getMetadataCopiesPaths()) {
            entries.forEach(path -> {
                try {
                    try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                        copiesMetadataConsumer.accept(new Gson().fromJson(reader, CopyMetadata.class));
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Store metadata in metadata workspace folder.
     * @param documentMetadata the metadata.
     * @param didDocumentMetadataCreate the callback to be call after the metadata saving.
     */
    public void storeDocumentMetadata(DocumentMetadata documentMetadata, Consumer<Path> didDocumentMetadataCreate) {
        this.metadataDocumentsLocker.lock();
        try {
            Path documentMetadataPath = toDocumentMetadataPath(documentMetadata.getURI());
            String json = new Gson().toJson(documentMetadata);
            try (Writer writer = Files.newBufferedWriter(documentMetadataPath, StandardCharsets.UTF_8)) {
                writer.write(json);
            }
            // The callback runs while the lock is still held.
            if (didDocumentMetadataCreate != null) {
                didDocumentMetadataCreate.accept(documentMetadataPath);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            this.metadataDocumentsLocker.unlock();
        }
    }

    /**
     * Store metadata in metadata workspace folder.
     * @param documentMetadata the metadata.
     */
    public void storeDocumentMetadata(DocumentMetadata documentMetadata) {
        storeDocumentMetadata(documentMetadata, null);
    }

    /**
     * remove all metadata files.
     */
    public void deleteDocumentsMetadata(Consumer<File> notDeletedFile) {
        try (Stream<Path> streams = Files.walk(workspaceMetadataConfig.getMetadataRootDir())) {
            streams
                    .sorted(Comparator.reverseOrder())
                    .filter(filterMetadataDocumentsPaths())
                    .map(Path::toFile)
                    .forEach(file -> {
                        // Files that cannot be deleted, and non-empty directories, are reported to
                        // the consumer instead of stopping the walk.
                        if (!file.delete()) {
                            notDeletedFile.accept(file);
                        }
                    });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes the diagnostic information from the metadata related to the program having uri.
     * @param uri The uri of program with which to update the metadata.
     */
    public void invalidateDiagnosticParams(URI uri) {
        this.metadataDocumentsLocker.lock();
        try {
            // If the metadata is absent or out of date, there is nothing to invalidate.
            DocumentMetadata metadata = getDocumentMetadata(uri);
            if (metadata == null) return;
            // For a copy, the invalidation is applied to each parent program, where the
            // diagnostics are kept.
            if (JarikoUtils.isCopy(uri)) {
                ((CopyMetadata) metadata).getParents().forEach(this::invalidateDiagnosticParams);
            } else {
                ((ProgramMetadata) metadata).setSourceIdToPublishDiagnosticsParams(null);
                storeDocumentMetadata(metadata);
            }
        } finally {
            this.metadataDocumentsLocker.unlock();
        }
    }

    /**
     * Removes in the metadata model the connections with the parent uri.
     * Delete the metadata of the program or copy having uri.
     * @param uri The uri of the program to be searched in parent.
     */
    public void removeMetadata(URI uri) {
        // Must run before the metadata file is deleted; once the file is gone, getDocumentMetadata
        // returns null and nothing would be invalidated.
        invalidateDiagnosticParams(uri);
        // Only a program can be a parent, so only a program is removed from the parent lists of
        // copies.
        if (!JarikoUtils.isCopy(uri)) {
            try {
                // Remove parent from of copies
                getMetadataCopiesPaths()
                        .filter(metadataPath -> Files.exists(metadataPath))
                        .map(path -> {
                            try {
                                return new Gson().fromJson(new String(Files.readAllBytes(path), StandardCharsets.UTF_8), CopyMetadata.class);
                            } catch (IOException e) {
                                LOGGER.error("Cannot read: " + path, e);
                            }
                            return null;
                        })
                        .filter(Objects::nonNull)
                        .filter(copyMetadata -> copyMetadata.isChildOf(uri))
                        .forEach(copyMetadata -> {
                            copyMetadata.removeParent(uri);
                            storeDocumentMetadata(copyMetadata);
                        });
            } catch (IOException e) {
                LOGGER.error("Cannot remove parent uri: " + uri, e);
            }
        }
        try {
            Files.deleteIfExists(toDocumentMetadataPath(uri));
        } catch (IOException e) {
            LOGGER.error("Cannot delete metadata for: " + uri, e);
        }
    }

    /**
     * Returns stream of program metadata files in the workspace facet.
     * @return the stream.
     * @throws IOException if the metadata root dir cannot be created or searched.
     */
    private Stream<Path> getMetadataProgramsPaths() throws IOException {
        if (!Files.exists(workspaceMetadataConfig.getMetadataRootDir())) {
            Files.createDirectories(workspaceMetadataConfig.getMetadataRootDir());
        }
        return Files.find(workspaceMetadataConfig.getMetadataRootDir(), Integer.MAX_VALUE,
                (path, basicFileAttributes) -> path.toString().endsWith(".json") && !JarikoUtils.isCopy(path.toString().replaceFirst("\\.json$", ""))
        ).filter(filterMetadataDocumentsPaths());
    }

    /**
     * Returns stream of copy metadata files in the workspace facet.
     * @return the stream.
     * @throws IOException if the metadata root dir cannot be created or searched.
     */
    private Stream<Path> getMetadataCopiesPaths() throws IOException {
        if (!Files.exists(workspaceMetadataConfig.getMetadataRootDir())) {
            Files.createDirectories(workspaceMetadataConfig.getMetadataRootDir());
        }
        return Files.find(workspaceMetadataConfig.getMetadataRootDir(), Integer.MAX_VALUE,
                (path, basicFileAttributes) -> path.toString().endsWith(".json") && JarikoUtils.isCopy(path.toString().replaceFirst("\\.json$", ""))
        ).filter(filterMetadataDocumentsPaths());
    }

    /**
     * Filter the paths of only the files that are included in the facet folders (all paths if no folders are set).
     * @return the predicate.
     */
    private Predicate<Path> filterMetadataDocumentsPaths() {
        // A null folder list accepts every path. An empty list accepts none, because anyMatch on
        // an empty stream is false.
        return path -> workspaceMetadataConfig.getMetadataFoldersPaths() == null || workspaceMetadataConfig.getMetadataFoldersPaths().stream()
                .anyMatch(path::startsWith);
    }

    /**
     *  Creates a metadata file path from uri. The metadata path is created starting from the metadata root dir of workspace facet.
     *  The path elements indicate the folders of the document path below its root.
     * @param uri uri of program or copy to read metadata.
     * @return the path of metadata json file.
     */
    private Path toDocumentMetadataPath(URI uri) {
        try {
            // The root and parent folders are created on demand, so callers may write to the
            // returned path directly.
            if (Files.notExists(workspaceMetadataConfig.getMetadataRootDir())) {
                Files.createDirectories(workspaceMetadataConfig.getMetadataRootDir());
            }
            Path uriPath = JarikoUtils.uriToPath(uri); // --> /project/folder/fileName.cblle
            Path relativeUriPath = uriPath.getRoot().relativize(uriPath); // --> project/folder/fileName.cblle
            Path documentMetadataPath = workspaceMetadataConfig.getMetadataRootDir().resolve(Paths.get(relativeUriPath + ".json")); // --> <metadataRootDir>/project/folder/fileName.cblle.json
            if (!Files.exists(documentMetadataPath.getParent())) {
                Files.createDirectories(documentMetadataPath.getParent());
            }
            return documentMetadataPath;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
