/*
 * Marks an OutputEvent as opening or closing a group of output.
 */
package com.telbetix.jardis.core.dap.model;

public enum Group {
    start,
    end
}
