/*
 * Empty payload type for the LSP initialized notification; it declares no fields.
 */
package com.telbetix.jardis.core.lsp.model;

public class InitializedParams {
}
