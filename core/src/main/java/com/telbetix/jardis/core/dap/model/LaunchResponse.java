/*
 * Reply to launch with a Void body, carrying only envelope fields.
 */
package com.telbetix.jardis.core.dap.model;

public class LaunchResponse extends Response<Void> {
}
