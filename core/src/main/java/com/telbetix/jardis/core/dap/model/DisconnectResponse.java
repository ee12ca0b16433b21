/*
 * Reply to disconnect with a Void body, carrying only envelope fields.
 */
package com.telbetix.jardis.core.dap.model;

public class DisconnectResponse extends Response<Void> {
}
