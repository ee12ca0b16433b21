/*
 * Arguments of configurationDone; the class declares no fields.
 */
package com.telbetix.jardis.core.dap.model;

public class ConfigurationDoneArguments {
}
