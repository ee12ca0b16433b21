/*
 * The stages a job's debugger attachment can be in.
 */
package com.telbetix.jardis.jariko.dap.handler;

public enum AttachedState {
    detached,
    attached,
    debugging,
    debugged
}
