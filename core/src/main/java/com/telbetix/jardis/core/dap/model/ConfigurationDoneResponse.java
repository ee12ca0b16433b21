/*
 * Reply to configurationDone with a Void body, carrying only envelope fields.
 */
package com.telbetix.jardis.core.dap.model;

public class ConfigurationDoneResponse extends Response<Void> {
}
