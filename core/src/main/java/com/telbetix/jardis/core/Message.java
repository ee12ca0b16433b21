package com.telbetix.jardis.core;

/**
 * A message that an application dispatches to the debuggers attached to the server
 */
public interface Message {
}
