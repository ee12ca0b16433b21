/* Stand-in for jariko's ErrorEventSource, written from its callers in Jardis: whether an error comes from parsing or running. */
package com.telbetix.rpgparser.execution;

public enum ErrorEventSource {
    Parser,
    Interpreter
}
