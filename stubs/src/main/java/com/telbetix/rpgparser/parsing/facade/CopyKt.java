/* Stand-in for jariko's copy directive pattern, written from its callers in Jardis: finds a /COPY directive in a line, group 1 the name as written. */
package com.telbetix.rpgparser.parsing.facade;

import java.util.regex.Pattern;

public final class CopyKt {

    public static final Pattern PATTERN =
            Pattern.compile("/COPY\\s+((?:[\\w£$#@]+,)?[\\w£$#@]+)", Pattern.CASE_INSENSITIVE);

    private CopyKt() {
    }
}
