/*
 * Per-language filters for source text. The rpgle filter removes an asterisk that directly follows
 * a newline, so "A\n*B" becomes "A\nB", and then trims surrounding whitespace.
 */
package com.telbetix.jardis.vcoach.openai;

import java.util.function.Function;

public enum LanguageCompletion {
    rpgle(source ->
            source
                    .replaceAll("\\n\\*", "\n")
                    .trim()
    );

    private final Function<String, String> filter;

    LanguageCompletion(Function<String, String> filter) {
        this.filter = filter;
    }

    public Function<String, String> getFilter() {
        return filter;
    }
}
