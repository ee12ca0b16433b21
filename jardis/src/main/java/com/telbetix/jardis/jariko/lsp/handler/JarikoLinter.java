/*
 * Checks RPG sources for syntax errors and publishes the results to the LSP client as diagnostics.
 * A program is compiled once; its errors are grouped per source, and the result is cached in its
 * ProgramMetadata and then published. A copy is never compiled on its own: checking it clears its
 * diagnostics and re-checks every program recorded as its parent. While compiling, each copy found
 * is linked back to the program through CopyMetadata parents. Those links let an error inside a
 * copy also be flagged on each include line that leads to it. Two bulk refresh methods walk
 * already indexed programs or whole workspace folders, and both can be aborted through the
 * backgroundIndexing flag.
 */
package com.telbetix.jardis.jariko.lsp.handler;

import com.telbetix.jardis.core.JardisConsts;
import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.lsp.handler.Context;
import com.telbetix.jardis.core.lsp.handler.LspServiceWorkers;
import com.telbetix.jardis.core.lsp.handler.WorkDoneProgressFactory;
import com.telbetix.jardis.core.lsp.model.Diagnostic;
import com.telbetix.jardis.core.lsp.model.DocumentLink;
import com.telbetix.jardis.core.lsp.model.Position;
import com.telbetix.jardis.core.lsp.model.PublishDiagnosticsParams;
import com.telbetix.jardis.core.lsp.model.Range;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.dap.handler.JarikoDebugeeContext;
import com.telbetix.jardis.jariko.lsp.model.CopyMetadata;
import com.telbetix.jardis.jariko.lsp.model.DocumentMetadata;
import com.telbetix.jardis.jariko.lsp.model.ProgramMetadata;
import com.telbetix.rpgparser.parsing.facade.CopyBlocks;
import com.telbetix.rpgparser.parsing.facade.CopyId;
import com.strumenta.kolasu.model.Point;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no diagnostics itself: results live in the WorkspaceMetadata from the supplier, which is
 * read again on each use rather than captured.
 */
class JarikoLinter {
    private final Context context;
    /**
     * Source of the program and copy metadata, where cached diagnostics and copy parent links are
     * stored and looked up.
     */
    private final Supplier<WorkspaceMetadata> workspaceMetadata;
    /**
     * Called by both refresh methods to build document links for each program before its syntax is
     * checked.
     */
    private final Supplier<DocumentLinkProvider> documentLinkProviderSupplier;
    /**
     * Regular expression built from the session's indexing file pattern; the bulk refreshes match
     * it against bare file names only.
     */
    private final String backgroundIndexingRegexp;
    /**
     * Must be true for the bulk refreshes to run; allowBackgroundIndexing aborts them when it is
     * false, and sets it to false itself once the running job is stopped.
     */
    private boolean backgroundIndexing;
    private final JardisSession jardisSession;

    JarikoLinter(Context context, JardisSession jardisSession, Supplier<WorkspaceMetadata> workspaceMetadata, Supplier<DocumentLinkProvider> documentLinkProviderSupplier) {
        this.context = context;
        this.jardisSession = jardisSession;
        this.workspaceMetadata = workspaceMetadata;
        this.documentLinkProviderSupplier = documentLinkProviderSupplier;
        // Dots are escaped before each star becomes ".+", because the reverse order would also
        // escape the dot inside ".+". For example "*.rpgle" becomes ".+\.rpgle". A star therefore
        // needs at least one character, so "*.rpgle" does not match ".rpgle".
        this.backgroundIndexingRegexp = jardisSession.getBackgroundIndexingFilePattern()
                .replaceAll("\\.", "\\\\.")
                .replaceAll("\\*", ".+");
    }

    void setBackgroundIndexing(boolean backgroundIndexing) {
        this.backgroundIndexing = backgroundIndexing;
    }

    boolean isBackgroundIndexing() {
        return backgroundIndexing;
    }


    /**
     * Reads a marker stored in the attributes of the job running on this thread; with no such job
     * it always reports false.
     */
    private boolean isCheckProgramWorkDoneProgressFactoryCreationDisabled() {
        if (LspServiceWorkers.getCompletable() != null) {
            return LspServiceWorkers.getCompletable().getAttributes().get("jarikoLinter.disableCheckProgramWorkDoneProgressFactoryCreation") != null;
        }
        return false;
    }

    /**
     * Called before a loop that checks many programs under one shared progress report, so the
     * nested program checks of the same job do not each open their own progress.
     */
    private void disableCheckProgramWorkDoneProgressFactoryCreation() {
        if (LspServiceWorkers.getCompletable() != null) {
            LspServiceWorkers.getCompletable().getAttributes().put("jarikoLinter.disableCheckProgramWorkDoneProgressFactoryCreation", true);
        }
    }

    /**
     * Returns early if the current job was stopped. It also skips a document open in the editor
     * whose editing status is not None, so a half-typed buffer is not reported.
     */
    void checkDocumentSyntax(URI uri, String text) {
        if (LspServiceWorkers.getCompletable() != null && LspServiceWorkers.getCompletable().isStopped()) {
            LOGGER.debug("checkDocumentSyntax - checking document syntax for uri: " + uri + " stopped");
            return;
        } else {
            LOGGER.debug("checkDocumentSyntax - checking document syntax for uri: " + uri);
        }
        JarikoDebugeeContext jarikoDebugeeContext = JarikoLspHandler.getJarikoDebugeeContext(context);
        Function<String, URI> sourceSupplier = jarikoDebugeeContext.getSourceUriSupplier();

        OpenedDocuments openedDocuments = JarikoLspHandler.getOpenedDocuments(context);
        EditingDocument editingDocument = openedDocuments.getDocument(uri.toString());
        if (editingDocument != null) {
            LOGGER.debug("checkDocumentSyntax - editingDocument.getEditingStatus(): {}", editingDocument.getEditingStatus());
        }
        if (editingDocument != null && editingDocument.getEditingStatus() != EditingDocument.EditingStatus.None) {//avoid to check syntax
            return;
        }
        if (editingDocument != null) {
            // The flag is only raised here; nothing in this class clears it.
            editingDocument.setCheckingSyntax(true);
        }

        String pathOrName = JarikoUtils.uriToPath(uri).toString();
        // Copies and programs take different paths: a copy is only validated through the programs
        // that include it.
        if (JarikoUtils.isCopy(pathOrName)) {
            // Clears the copy's own diagnostics first; any errors found in it come back when its
            // parents are compiled.
            resetPublishDiagnosticsParams(uri);
            CopyMetadata copyMetadata = (CopyMetadata) workspaceMetadata.get().getDocumentMetadata(uri);
            // A copy with no recorded parents has never been seen in a compiled program, so
            // nothing is re-checked for it.
            if (copyMetadata != null && copyMetadata.getParents() != null) {
                // Set before the parents are checked, so the recursive program checks below report
                // into this single progress instead of creating their own.
                disableCheckProgramWorkDoneProgressFactoryCreation();
                AtomicInteger relatedSourceCount = new AtomicInteger();
                relatedSourceCount.set(copyMetadata.getParents().size());
                AtomicReference<WorkDoneProgressFactory> workDoneProgressFactory = new AtomicReference<>();
                try {
                    workDoneProgressFactory.set(WorkDoneProgressFactory.createWorkDoneProgressFactoryByServer(context, true));
                } catch (IOException e) {
                    LOGGER.error("Cannot create WorkDoneProgressFactory", e);
                }
                begin(workDoneProgressFactory.get(), "Checking syntax for all programs including copy " + JarikoUtils.extractProgramName(uri), uri.toString());
                AtomicInteger relatedSourceCurrent = new AtomicInteger();
                copyMetadata.getParents().forEach(programUri -> {
                    try {
                        // The cast to double avoids integer division. With 3 parents, the progress
                        // reads 33, 67 and 100.
                        int percentage = (int) Math.round(100 * relatedSourceCurrent.incrementAndGet() / (double) relatedSourceCount.get());
                        report(workDoneProgressFactory.get(), percentage, "Checking " + JarikoUtils.extractProgramName(programUri));
                        String relatedProgramText = JarikoUtils.readUri(programUri);
                        // Recursive call; a parent that is itself a copy goes through the copy
                        // branch again.
                        checkDocumentSyntax(programUri, relatedProgramText);
                    } catch (IOException e) {
                        LOGGER.error("Cannot check document syntax for: " + programUri, e);
                    }
                });
                end(workDoneProgressFactory.get(), "");
            }
        } else {
            AtomicReference<WorkDoneProgressFactory> workDoneProgressFactory = new AtomicReference<>();
            try {
                // The progress stays null when an enclosing copy check or refresh has set the
                // marker, and begin, report and end below then do nothing.
                if (!isCheckProgramWorkDoneProgressFactoryCreationDisabled()) {
                    workDoneProgressFactory.set(WorkDoneProgressFactory.createWorkDoneProgressFactoryByServer(context, false));

                }
            } catch (IOException e) {
                LOGGER.error("Cannot create WorkDoneProgressFactory", e);
            }
            begin(workDoneProgressFactory.get(), "Checking " + JarikoUtils.extractProgramName(uri), null);
            report(workDoneProgressFactory.get(), 0, JarikoUtils.uriToPath(uri).toString());
            // Besides the cached handling in checkProgramSyntax, this consumer registers metadata
            // for each copy reached, so later lookups by copy URI find an entry.
            checkProgramSyntax(uri, text, (copyBlocks) -> {
                copyBlocks.forEach(copyBlock -> {
                    URI copyUri = sourceSupplier.apply(copyBlock.getCopyId().toString());
                    //when copyUri is null, the copy does not exist or it is not reachable
                    if (copyUri != null) {
                        if (workspaceMetadata.get().getDocumentMetadata(copyUri) == null) {
                            workspaceMetadata.get().storeDocumentMetadata(new CopyMetadata(copyUri));
                        }
                    } else {
                        LOGGER.warn("Copy: {} not found", copyBlock.getCopyId());
                    }
                });
            });
            end(workDoneProgressFactory.get(), "");
        }
    }

    /**
     * The begin, report and end helpers accept a null factory, since creating one may fail or be
     * skipped on purpose.
     */
    private static void begin(WorkDoneProgressFactory factory, String title, String message) {
        if (factory != null) {
            factory.begin(title, message);
        }
    }

    private static void report(WorkDoneProgressFactory factory, int percentage, String message) {
        if (factory != null) {
            factory.report(percentage, message);
        }
    }

    private static void end(WorkDoneProgressFactory factory, String message) {
        if (factory != null) {
            factory.end(message);
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(JarikoLinter.class);

    /**
     * Publishes diagnostics for the program and every source it pulls in. If the program's
     * metadata already holds a diagnostics map, the compile is skipped and that cached map is sent
     * again.
     */
    private void checkProgramSyntax(URI program, String text, Consumer<CopyBlocks> copyBlocksConsumer) {
        LOGGER.info("checkProgramSyntax - checking program syntax for uri: {}", program);
        if (LspServiceWorkers.getCompletable() != null && LspServiceWorkers.getCompletable().isStopped()) {
            LOGGER.debug("checkProgramSyntax - checking program syntax for uri: " + program + " stopped");
            return;
        }
        // Clears the client's diagnostics for the program before new ones are computed.
        resetPublishDiagnosticsParams(program);
        String programName = JarikoUtils.extractProgramName(program);
        ProgramMetadata programMetadata = (ProgramMetadata) workspaceMetadata.get().getDocumentMetadata(program);
        if (programMetadata == null) {
            // New metadata is only stored at the end, after its diagnostics map has been filled
            // in.
            programMetadata = new ProgramMetadata(program);
        }
        if (programMetadata.getSourceIdToPublishDiagnosticsParams() == null) {
            JarikoCompiler compiler = new JarikoCompiler(context);
            JarikoDebugeeContext jarikoDebugeeContext = JarikoLspHandler.getJarikoDebugeeContext(context);
            Map<String, PublishDiagnosticsParams> sourceIdToPublishDiagnosticsParams = new HashMap<>();
            Function<String, URI> sourceSupplier = jarikoDebugeeContext.getSourceUriSupplier();
            Set<URI> copiesInError = new HashSet<>();
            Set<CopyId> copyIdSet = new HashSet<>();
            // The first callback receives the copy blocks the compiler found, and the second
            // receives each error event.
            compiler.checkSyntax(text, copyBlocks -> {
                // The caller's consumer runs first, so copy metadata it creates can be fetched by
                // URI just below.
                copyBlocksConsumer.accept(copyBlocks);
                copyBlocks.forEach(copyBlock -> {
                    // A copy included more than once is logged but still handled, which only
                    // repeats the idempotent steps below.
                    if (!copyIdSet.add(copyBlock.getCopyId())) {
                        LOGGER.error(copyBlock.getCopyId() + " is already included");
                    }
                    URI copyUri = sourceSupplier.apply(copyBlock.getCopyId().toString());
                    if (copyUri == null) {
                        LOGGER.warn("Copy: {} not found", copyBlock.getCopyId());
                        return;
                    }
                    CopyMetadata copyMetadata = (CopyMetadata) workspaceMetadata.get().getDocumentMetadata(copyUri);
                    if (copyMetadata == null) {
                        copyMetadata = new CopyMetadata(copyUri);
                    }
                    // Records this program as a parent of the copy, which is what a later check of
                    // the copy uses to find programs to re-check.
                    if (!copyMetadata.isChildOf(program)) {
                        copyMetadata.addParent(program);
                        workspaceMetadata.get().storeDocumentMetadata(copyMetadata);
                    }
                    // Clears old diagnostics of each included copy; fresh ones for it come from
                    // this compile's error events.
                    resetPublishDiagnosticsParams(sourceSupplier.apply(copyBlock.getCopyId().toString()));
                });
            }, (errorEvent) -> {
                try {
                    // Errors without a source reference, or with an empty source id, are filed
                    // under the program's own name.
                    String sourceId = (errorEvent.getSourceReference() != null && !errorEvent.getSourceReference().getSourceId().isEmpty()) ? (errorEvent.getSourceReference().getSourceId()) : programName;
                    // One PublishDiagnosticsParams per source id, built on its first error. Copies
                    // that receive one are noted so their include lines can be flagged afterwards.
                    PublishDiagnosticsParams diagnosticsParams = sourceIdToPublishDiagnosticsParams.computeIfAbsent(sourceId, key -> {
                        PublishDiagnosticsParams params = new PublishDiagnosticsParams();
                        URI uri = sourceSupplier.apply(sourceId);
                        params.setUri(sourceSupplier.apply(sourceId).toString());
                        params.setDiagnostics(new ArrayList<>());
                        if (JarikoUtils.isCopy(uri)) {
                            copiesInError.add(uri);
                        }
                        return params;
                    });
                    //maximum number of errors shown for each source
                    int maxErrorsForProgram = 10;

                    List<Diagnostic> diagnostics = diagnosticsParams.getDiagnostics();
                    // Caps the count at 10 real errors plus one notice per source. Errors 1 to 10
                    // are added with severity 1, the 11th is replaced by the limit message with
                    // severity 2, and later ones return here.
                    if (diagnostics.size() >= maxErrorsForProgram + 1) {
                        return;
                    }
                    Diagnostic diagnostic = new Diagnostic();
                    diagnostics.add(diagnostic);
                    if (diagnostics.size() == maxErrorsForProgram + 1) {
                        diagnostic.setMessage("This error and other will be not shown because the limit of " + maxErrorsForProgram + " errors has been reached");
                        diagnostic.setSeverity(2);
                    } else {
                        diagnostic.setMessage(JarikoUtils.clearErrorMessage(errorEvent.getError().getMessage()));
                        diagnostic.setSeverity(1);
                    }
                    diagnostic.setSource(errorEvent.getErrorEventSource().name());
                    Point start = (errorEvent.getSourceReference() != null) ? (errorEvent.getSourceReference().getPosition().getStart()) : new Point(1, 0);
                    Point end = (errorEvent.getSourceReference() != null) ? (errorEvent.getSourceReference().getPosition().getEnd()) : new Point(1, 80);
                    Range range = new Range(new Position(start.getLine() - 1, start.getColumn()), new Position(end.getLine() - 1, end.getColumn()));
                    diagnostic.setRange(range);
                } catch (Throwable e) {
                    LOGGER.error("Cannot handle errorEvent: " + errorEvent, e);
                    context.sendError("Cannot handle errorEvent: " + errorEvent, e);
                }
            }, (parsedSource) -> {
            });
            // Runs only after the compile, when every copy in error is known.
            if (!copiesInError.isEmpty()) {
                highlightCopiesInclusionDirective(programMetadata, sourceSupplier, sourceIdToPublishDiagnosticsParams, copiesInError);
            }
            // Caching the map here is what lets later calls skip the compile.
            programMetadata.setSourceIdToPublishDiagnosticsParams(sourceIdToPublishDiagnosticsParams);
            workspaceMetadata.get().storeDocumentMetadata(programMetadata);
        }
        programMetadata.getSourceIdToPublishDiagnosticsParams().values().forEach(this::sendDiagnosticParams);
    }

    /**
     * For each copy with errors, adds an "Error in copy" diagnostic on the include line in each
     * document above it. It walks the chain built by getAscendantsAndItSelf, pairing each entry
     * with the one that follows it.
     */
    private void highlightCopiesInclusionDirective(ProgramMetadata programMetadata, Function<String, URI> sourceSupplier, Map<String, PublishDiagnosticsParams> sourceIdToPublishDiagnosticsParams, Set<URI> copiesInError) {
        copiesInError.forEach(copyURI -> {
            CopyMetadata copyMetadata = (CopyMetadata) workspaceMetadata.get().getDocumentMetadata(copyURI);
            if (copyMetadata != null) {
                try {
                    List<DocumentMetadata> ascendants = getAscendantsAndItSelf(copyMetadata, programMetadata);
                    Iterator<DocumentMetadata> ascendantsIterator = ascendants.iterator();
                    // Moves the iterator one step ahead of the forEach, so each ascendant is
                    // paired with the entry after it. For example, with [C2, C1, P] the pairs are
                    // C2 in C1 and C1 in P, and P gets no partner.
                    ascendantsIterator.next();//it is itself, must be skipped
                    ascendants.forEach(ascendant -> {
                        DocumentMetadata parent = (ascendantsIterator.hasNext()) ? ascendantsIterator.next() : null;
                        if (parent != null) {
                            // The include link is found by matching the link data with the child's
                            // name. If the parent lists no such link, no diagnostic is added.
                            Optional<DocumentLink<String>> documentLinkParent = parent.getIncludedCopyList().stream().filter(stringDocumentLink -> stringDocumentLink.getData().equals(ascendant.getName())).findFirst();
                            if (documentLinkParent.isPresent()) {
                                // Keyed by the parent's name, so the mark joins any diagnostics
                                // the compile already produced for that source.
                                PublishDiagnosticsParams publishDiagnosticsParams = sourceIdToPublishDiagnosticsParams.computeIfAbsent(parent.getName(), key -> {
                                    PublishDiagnosticsParams params = new PublishDiagnosticsParams();
                                    URI uri = sourceSupplier.apply(key);
                                    params.setUri(uri.toString());
                                    params.setDiagnostics(new ArrayList<>());
                                    return params;
                                });
                                Diagnostic diagnostic = new Diagnostic();
                                publishDiagnosticsParams.getDiagnostics().add(diagnostic);
                                diagnostic.setMessage("Error in copy");
                                diagnostic.setRange(documentLinkParent.get().getRange());
                                diagnostic.setSeverity(1);
                            }
                        }
                    });
                } catch (Exception e) {
                    LOGGER.error("Cannot set diagnostics for ascendants of copy: " + copyURI, e);
                }
            }
        });
    }

    /**
     * Returns the copy first, then its copy ancestors in depth-first order, and the root program
     * last. The consumer relies on this order to pair each entry with its includer.
     */
    private List<DocumentMetadata> getAscendantsAndItSelf(CopyMetadata copyMetadata, ProgramMetadata rootDocument) {
        List<DocumentMetadata> ascendants = new ArrayList<>();
        ascendants.add(copyMetadata);
        populateAscendants(ascendants, copyMetadata);
        ascendants.add(rootDocument);
        return ascendants;
    }

    /**
     * Only parents that are copies are followed. Program parents are left out, since the caller
     * appends just the program being compiled.
     */
    private void populateAscendants(List<DocumentMetadata> ascendants, CopyMetadata copyMetadata) {

        copyMetadata.getParents().forEach(parent -> {
            DocumentMetadata parentMetadata = workspaceMetadata.get().getDocumentMetadata(parent);
            if (parentMetadata instanceof CopyMetadata) {
                ascendants.add(parentMetadata);
                populateAscendants(ascendants, (CopyMetadata) parentMetadata);
            }
        });
    }

    /**
     * Publishing an empty diagnostics list removes whatever the client currently shows for that
     * URI.
     */
    void resetPublishDiagnosticsParams(URI uri) {
        PublishDiagnosticsParams params = new PublishDiagnosticsParams();
        params.setDiagnostics(new ArrayList<>());
        params.setUri(uri.toString());
        sendDiagnosticParams(params);
    }

    /**
     * A failed publish is only logged, so callers carry on with the next source.
     */
    private void sendDiagnosticParams(PublishDiagnosticsParams params) {
        try {
            context.publishDiagnosticParams(params);
        } catch (IOException e) {
            LOGGER.error("Cannot send diagnostic information", e);
        }
    }


    /**
     * Re-checks every indexed program whose file name matches the background pattern, under one
     * shared progress. The given consumer receives each program URI that was read and checked
     * without an IOException.
     */
    void refreshDiagnosticParams(Consumer<URI> handledProgram) {
        disableCheckProgramWorkDoneProgressFactoryCreation();
        AtomicReference<WorkDoneProgressFactory> workDoneProgressFactory = new AtomicReference<>();
        try {
            workDoneProgressFactory.set(WorkDoneProgressFactory.createWorkDoneProgressFactoryByServer(context, true));
        } catch (IOException e) {
            LOGGER.error("Cannot create WorkDoneProgressFactory", e);
        }
        String title = "Scanning already indexed programs filtered by " + jardisSession.getBackgroundIndexingFilePattern();
        begin(workDoneProgressFactory.get(), title, "reset diagnostic params for all copy");
        LOGGER.info(title);
        //init diagnostic param for all copy
        workspaceMetadata.get().getCopiesMetadata(copyMetadata -> resetPublishDiagnosticsParams(copyMetadata.getURI()));
        List<ProgramMetadata> programMetadataList = new ArrayList<>();
        workspaceMetadata.get().getProgramsMetadata(programMetadata -> {
            if (JarikoUtils.uriToPath(programMetadata.getURI()).getFileName().toString().matches(backgroundIndexingRegexp)) {
                programMetadataList.add(programMetadata);
            }
        });
        AtomicInteger current = new AtomicInteger();
        int programs = programMetadataList.size();
        LOGGER.debug("found programs: {}", programs);
        //init diagnostic param for all programs
        programMetadataList.forEach(programMetadata -> {
            try {
                // Throws when indexing has been disabled or the job was stopped. That exception is
                // not an IOException, so it escapes the forEach and ends the whole refresh.
                allowBackgroundIndexing(workDoneProgressFactory);
                // With 4 programs the progress goes 25, 50, 75 and 100. The list size is never
                // zero inside the loop, so there is no division by zero.
                int percentage = Math.round(100 * (float) current.incrementAndGet() / programs);
                String checkingMessage = "[" + current.get() + "/" + programs + "] - Checking: " + JarikoUtils.extractProgramName(programMetadata.getURI());
                LOGGER.debug(checkingMessage);
                report(workDoneProgressFactory.get(), percentage, checkingMessage);
                String text = JarikoUtils.readUri(programMetadata.getURI());
                documentLinkProviderSupplier.get().createDocumentLinks(programMetadata.getURI(), text);
                checkDocumentSyntax(programMetadata.getURI(), text);
                handledProgram.accept(programMetadata.getURI());

            } catch (IOException e) {
                LOGGER.error("Cannot refresh diagnostic params for uri: " + programMetadata.getURI(), e);
            }
        });
        LOGGER.info("Diagnostic params for already indexed programs over");
        end(workDoneProgressFactory.get(), "");
    }

    /**
     * Finds program files in the RPG folder of each workspace folder and checks those not in the
     * given set. Programs handled by refreshDiagnosticParams are passed in so they are not checked
     * twice.
     */
    void refreshDiagnosticParamsOfWholeWorkspaces(Set<URI> alreadyRefreshedPrograms) {
        String rpgFolder = jardisSession.getPathByLanguageId().apply(JardisConsts.LanguageId.RPG);
        disableCheckProgramWorkDoneProgressFactoryCreation();
        AtomicReference<WorkDoneProgressFactory> workDoneProgressFactory = new AtomicReference<>();
        try {
            workDoneProgressFactory.set(WorkDoneProgressFactory.createWorkDoneProgressFactoryByServer(context, true));
        } catch (IOException e) {
            LOGGER.error("Cannot create WorkDoneProgressFactory", e);
        }
        String titleMessage = "Scanning all rpg programs filtered by " + jardisSession.getBackgroundIndexingFilePattern()
                + " in the workspace: " + workspaceMetadata.get().getWorkspaceMetadataConfig().getWorkspaceFoldersPaths().stream().map(Path::toString).collect(Collectors.joining(","));
        LOGGER.info(titleMessage);
        begin(workDoneProgressFactory.get(), titleMessage, "");
        // Each workspace folder is resolved against the session's RPG folder path, and only that
        // one directory level is listed below.
        List<Path> rpgDirs = workspaceMetadata.get().getWorkspaceMetadataConfig().getWorkspaceFoldersPaths().stream().map(path -> path.resolve(rpgFolder)).collect(Collectors.toList());

        LOGGER.info("Calculating number of programs to index in directories: {}", rpgDirs.stream().map(Path::toString).collect(Collectors.joining(", ")));
        report(workDoneProgressFactory.get(), 0, "Calculating number of programs to index");
        Collator collator = Collator.getInstance(Locale.ITALIAN);
        Map<String, URI> programNameToUris = new LinkedHashMap<>();
        rpgDirs.forEach(rpgDir -> {
            try (Stream<Path> rpgDirPaths = Files.list(rpgDir)) {
                // The Italian collator fixes the order of files within each directory. Together
                // with the LinkedHashMap, that order becomes the order in which programs are
                // checked.
                rpgDirPaths
                        .sorted((o1, o2) -> collator.compare(o1.toString(), o2.toString()))
                        .filter(path -> !path.toFile().isDirectory())
                        .map(Path::toUri)
                        .filter(programUri -> !alreadyRefreshedPrograms.contains(programUri))
                        .filter(programUri -> JarikoUtils.uriToPath(programUri).getFileName().toString().matches(backgroundIndexingRegexp))
                        .forEach(programUri -> {
                            // Checking the flag during the listing as well lets a disable stop the
                            // scan before any program is compiled.
                            allowBackgroundIndexing(workDoneProgressFactory);
                            // The first URI seen for a program name is kept. So when two workspace
                            // folders hold the same program, the one from the earlier folder is
                            // checked.
                            programNameToUris.computeIfAbsent(JarikoUtils.extractProgramName(programUri), pgmName -> programUri);
                        });

            } catch (IOException e) {
                LOGGER.error("Cannot list " + rpgDir, e);
            }
        });
        AtomicInteger current = new AtomicInteger();
        int programs = programNameToUris.size();
        report(workDoneProgressFactory.get(), 0, "Programs to index: " + programs);
        programNameToUris.values().forEach(programUri -> {
            try {
                allowBackgroundIndexing(workDoneProgressFactory);
                int percentage = Math.round(100 * (float) current.incrementAndGet() / programs);
                String checkingMessage = "[" + current.get() + "/" + programs + "] - Checking: " + JarikoUtils.extractProgramName(programUri);
                LOGGER.debug(checkingMessage);
                report(workDoneProgressFactory.get(), percentage, checkingMessage);
                String text = JarikoUtils.readUri(programUri);
                documentLinkProviderSupplier.get().createDocumentLinks(programUri, text);
                checkDocumentSyntax(programUri, text);
            } catch (IOException e) {
                LOGGER.error("Cannot indexing " + programUri, e);
            }
        });
        LOGGER.info("Indexing of: {} over", titleMessage);
        end(workDoneProgressFactory.get(), "");
    }

    /**
     * Runs the check on the cached worker pool. The boolean handed to submitJob is true for
     * programs and false for copies.
     */
    static Future submitAsyncSyntaxCheckingJob(JardisSession jardisSession, URI uri, Runnable runnable) {
        LOGGER.debug("submitAsyncSyntaxCheckingJob for uri: {}", uri);
        return LspServiceWorkers.submitJob(LspServiceWorkers.WorkerType.CachedPool, "submitAsyncSyntaxCheckingJob: " + uri, jardisSession, runnable, !JarikoUtils.isCopy(uri), (completable) -> {
        });
    }

    /**
     * Always submitted with the boolean true, like a program check.
     */
    static Future submitAsyncRefreshDiagnosticParamsJob(JardisSession jardisSession, Runnable runnable) {
        return LspServiceWorkers.submitJob(LspServiceWorkers.WorkerType.CachedPool, "submitAsyncRefreshDiagnosticParamsJob", jardisSession, runnable, true, (completable) -> {
        });
    }

    /**
     * Acts as the abort point for both bulk refreshes: it closes the progress with a message and
     * throws. A stopped job clears the flag for good, until setBackgroundIndexing(true) is called
     * again.
     */
    private void allowBackgroundIndexing(AtomicReference<WorkDoneProgressFactory> workDoneProgressFactory) throws RuntimeException {
        if (LspServiceWorkers.getCompletable() != null && LspServiceWorkers.getCompletable().isStopped()) {
            backgroundIndexing = false;
        }
        if (!backgroundIndexing) {
            LOGGER.info("Background indexing disabled");
            end(workDoneProgressFactory.get(), "Background indexing disabled");
            throw new RuntimeException("backgroundIndexing disabled");
        }
    }

}
