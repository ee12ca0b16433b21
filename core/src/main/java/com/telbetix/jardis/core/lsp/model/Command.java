/*
 * Command named by a string, with arguments of type T chosen by whoever builds it.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

public class Command<T> {
    private String command;
    private List<T> arguments;

    public void setCommand(String command) {
        this.command = command;
    }

    public void setArguments(List<T> arguments) {
        this.arguments = arguments;
    }
}
