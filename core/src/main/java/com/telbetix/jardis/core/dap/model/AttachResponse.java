/*
 * Reply to attach with a Void body, carrying only envelope fields.
 */
package com.telbetix.jardis.core.dap.model;

public class AttachResponse extends Response<Void> {
}
