/*
 * Stream that an OutputEvent's text is tagged with.
 */
package com.telbetix.jardis.core.dap.model;

public enum Category {
    console,
    stdout,
    stderr
}
