/*
 * Scans source text line by line for copy includes and CALL statements, and makes a document link
 * over each referenced name whose target URI the debuggee context can supply. For each copy link
 * it also records the relationship in the shared workspace metadata. The copy gets the including
 * document as a parent, and the including document gets the link added to its included-copy list.
 * When the starting document is not itself a copy, each linked copy is read and scanned the same
 * way, so nested includes are registered as well.
 */
package com.telbetix.jardis.jariko.lsp.handler;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.lsp.handler.Context;
import com.telbetix.jardis.core.lsp.model.DocumentLink;
import com.telbetix.jardis.core.lsp.model.Position;
import com.telbetix.jardis.core.lsp.model.Range;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.dap.handler.JarikoDebugeeContext;
import com.telbetix.jardis.jariko.lsp.model.CopyMetadata;
import com.telbetix.jardis.jariko.lsp.model.DocumentMetadata;
import com.telbetix.rpgparser.parsing.facade.CopyKt;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentLinkProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(DocumentLinkProvider.class);

    private final Context context;
    private final JardisSession jardisSession;
    /**
     * Called again on every use rather than cached, so each metadata read and store goes to
     * whatever store the supplier returns at that moment.
     */
    private final Supplier<WorkspaceMetadata> workspaceMetadata;

    public DocumentLinkProvider(Context context, JardisSession jardisSession, Supplier<WorkspaceMetadata> workspaceMetadata) {
        this.context = context;
        this.jardisSession = jardisSession;
        this.workspaceMetadata = workspaceMetadata;
    }

    /**
     * Nested copies are scanned only when the URI is not itself a copy; once scanning starts, the
     * recursive calls keep it enabled at every level.
     */
    public List<DocumentLink> createDocumentLinks(URI uri, String text) {
        return createDocumentLinks(uri, text, !JarikoUtils.isCopy(uri));
    }
    
    private List<DocumentLink> createDocumentLinks(URI uri, String text, boolean traverseLinks) {
        // Needs at least one character before CALL and a quoted name of word characters or the
        // pound sign. matches() is used, so the whole line must fit; for "x CALL 'AB'" group 1 is
        // "AB".
        final Pattern callPgmPattern = Pattern.compile(".+\\s+CALL\\s+'((?:\\w|£)+)'.*");
        final Pattern copyPattern = CopyKt.PATTERN;

        List<DocumentLink> links = new ArrayList<>();
        // The lambda cannot change a local int, so an AtomicInteger holds the zero-based line
        // counter; it advances once per line after both scans, which matches LSP line numbering.
        AtomicInteger lineNum = new AtomicInteger(0);
        // Lines are split on CRLF or LF, so character positions never count carriage returns.
        Arrays.asList(text.split("\\r\\n|\\n")).forEach(line -> {
            final Matcher copyMatcher = copyPattern.matcher(line);
            // A line may hold several copy matches, and find() reports each in turn.
            while(copyMatcher.find()) {
                if(copyMatcher.group(1) != null) {
                    String name = copyMatcher.group(1);
                    @SuppressWarnings("unchecked")
                    DocumentLink<String> documentLink = createDocumentLinkOnLoad(name, copyMatcher, lineNum.get());
                    // A null link means no target URI could be supplied; such names are neither
                    // linked nor recorded in metadata.
                    if(documentLink != null) {
                        links.add(documentLink);
                        
                        // Add metadata
                        final URI copyURI = createDocumentLinkTarget(name);
                        // Any metadata already stored under a copy URI is cast to CopyMetadata.
                        CopyMetadata copyMetadata = (CopyMetadata) workspaceMetadata.get().getDocumentMetadata(copyURI);
                        if(copyMetadata == null) { // New metadata
                            copyMetadata = new CopyMetadata(copyURI);
                        }
                        // The including document becomes a parent of the copy and the link is
                        // added to the parent's list; both objects are stored back after the
                        // change.
                        copyMetadata.addParent(uri);
                        workspaceMetadata.get().storeDocumentMetadata(copyMetadata);
                        
                        DocumentMetadata parentMetadata = workspaceMetadata.get().getDocumentMetadata(uri);
                        if(parentMetadata == null) { // New metadata
                            parentMetadata = workspaceMetadata.get().createDocumentMetadata(uri);
                        }
                        parentMetadata.getIncludedCopyList().add(documentLink);
                        workspaceMetadata.get().storeDocumentMetadata(parentMetadata);
                        
                        // Read recursive includes
                        try {
                            if(traverseLinks) {
                                // A read failure is logged and skipped, so one unreadable copy
                                // doesn't stop the links for the rest of the text.
                                createDocumentLinks(copyURI, JarikoUtils.readUri(copyURI), true);
                            }
                        } catch (IOException e) {
                            LOGGER.error("Error on reading " + copyURI, e);
                        }
                    }
                }
            }
            final Matcher callPgmMatcher = callPgmPattern.matcher(line);
            if(callPgmMatcher.matches()) {
                if(callPgmMatcher.group(1) != null) {
                    String name = callPgmMatcher.group(1);
                    @SuppressWarnings("unchecked")
                    DocumentLink<String> documentLink = createDocumentLinkOnLoad(name, callPgmMatcher, lineNum.get());
                    if(documentLink != null) {
                        links.add(documentLink);                        
                    }
                }
            }
            lineNum.incrementAndGet();
        });
        
        return links;
    }

    /**
     * The range covers only group 1, the captured name, and not the quotes: for "x CALL 'AB'" it
     * spans characters 8 to 10 of that line. The name itself is stored as the link's data.
     */
    private DocumentLink<String> createDocumentLinkOnLoad(String name, Matcher m, int line) {
        URI target = createDocumentLinkTarget(name);
        if(target != null) {
            DocumentLink<String> documentLink = new DocumentLink<>();
            Range range = new Range(
                    new Position(line, m.start(1)), 
                    new Position(line, m.end(1)));
            documentLink.setRange(range);
            documentLink.setData(name);
            return documentLink;
        } else {
            return null;
        }
    }

    /**
     * Package-private. Resolution goes to the source URI supplier of the debuggee context bound to
     * this handler's Context, and a null result means no link is made.
     */
    URI createDocumentLinkTarget(String name) {
        JarikoDebugeeContext jarikoDebugeeContext = JarikoLspHandler.getJarikoDebugeeContext(context);
        return jarikoDebugeeContext.getSourceUriSupplier().apply(name);
    }

}
