/*
 * Reply to continue with a Void body, carrying only envelope fields.
 */
package com.telbetix.jardis.core.dap.model;

public class ContinueResponse extends Response<Void> {
}
