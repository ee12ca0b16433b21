/*
 * Loads the snippet list once from the bundled snippets.json resource with Gson and exposes it,
 * along with the snippets' opcode patterns joined into one alternation regular expression.
 */
package com.telbetix.jardis.jariko.lsp.handler;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.telbetix.jardis.jariko.lsp.model.Snippet;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SnippetsMgr {
    private final List<Snippet> snippets;
    public SnippetsMgr() {
        this.snippets = new ArrayList<>();
        // load the snippets from the bundled resource
        try {
            // Reads the resource as UTF-8. Any read or parse failure is rethrown unchecked, so
            // construction fails instead of leaving an empty list.
            try (Reader reader = new InputStreamReader(
                    JarikoTextDocumentHandler.class.getResourceAsStream("/snippets.json"), "utf-8")) {
                Type listType = new TypeToken<ArrayList<Snippet>>(){}.getType();
                snippets.addAll(new Gson().fromJson(reader,listType));
            }
        } catch (JsonIOException | JsonSyntaxException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    public List<Snippet> getSnippets() {
        // Returns the internal list itself, so callers' changes affect later pattern lookups.
        return snippets;
    }

    /**
     * Skips snippets without an opcode pattern and keeps the order of the JSON file.
     */
    public List<String> getOpcodePatterns() {
        return getSnippets().stream()
                .filter(snippet -> snippet.getOpcodePattern() != null)
                .map(Snippet::getOpcodePattern)
                .collect(Collectors.toList());
    }

    public String getOpcodePatternsRegexp() {
        // Joins the patterns unescaped: "EVAL" and "IF" give "EVAL|IF", and no patterns give an
        // empty string.
        return String.join("|", getOpcodePatterns());
    }
}
