/*
 * Markup kinds, written by Gson under their constant names, such as "markdown", not as numbers.
 */
package com.telbetix.jardis.core.lsp.model;

public enum MarkupKind {
    plaintext,
    markdown
}
