/*
 * Code action kinds; SerializedName writes Source as the lowercase string "source".
 */
package com.telbetix.jardis.core.lsp.model;

import com.google.gson.annotations.SerializedName;

public enum CodeActionKind {
    @SerializedName("source")
    Source
}
