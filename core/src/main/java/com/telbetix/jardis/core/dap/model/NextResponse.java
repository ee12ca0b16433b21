/*
 * Reply to next with a Void body, carrying only envelope fields.
 */
package com.telbetix.jardis.core.dap.model;

public class NextResponse extends Response<Void> {
}
