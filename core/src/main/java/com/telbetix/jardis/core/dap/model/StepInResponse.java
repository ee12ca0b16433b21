/*
 * Reply to stepIn with a Void body, carrying only envelope fields.
 */
package com.telbetix.jardis.core.dap.model;

public class StepInResponse extends Response<Void> {
}
