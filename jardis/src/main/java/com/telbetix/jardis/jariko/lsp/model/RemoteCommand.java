/*
 * Enumerates remote commands, each with a display title and a code action kind; every constant
 * currently uses Source. The static helpers walk values() in declaration order to build the list
 * of command ids, the list of kinds, or a filtered subset of constants.
 */
package com.telbetix.jardis.jariko.lsp.model;

import com.telbetix.jardis.core.lsp.model.CodeActionKind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public enum RemoteCommand {
    format("Format code", CodeActionKind.Source),
    checkIncludingPrograms("Check syntax for programs including copy", CodeActionKind.Source),
    getSessionInfo("Get session info", CodeActionKind.Source),
    getJardisInfo("Get Jardis info", CodeActionKind.Source),
    getSource("Get raw source", CodeActionKind.Source),
    getAst("Get AST", CodeActionKind.Source),
    getMetadata("Get Metadata", CodeActionKind.Source),
    deleteCache("Delete cache", CodeActionKind.Source),
    startBackgroundIndexing("Start background indexing", CodeActionKind.Source),
    stopBackgroundIndexing("Stop background indexing", CodeActionKind.Source),
    virtualCoachComplete("Complete", CodeActionKind.Source);

    private final String title;

    private final CodeActionKind codeActionKind;

    RemoteCommand(String title, CodeActionKind codeActionKind) {
        this.title = title;
        this.codeActionKind = codeActionKind;
    }

    /**
     * @return the command
     */
    public String getCommand() {
        // The command id is the constant's name, so renaming a constant changes the id; for
        // example format yields "format".
        return name();
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the codeActionKind
     */
    public CodeActionKind getCodeActionKind() {
        return codeActionKind;
    }

    public static List<String> getCommands() {
        List<String> commands = new ArrayList<>();
        for (RemoteCommand remoteCommand : RemoteCommand.values()) {
            commands.add(remoteCommand.getCommand());
        }
        return commands;
    }

    /**
     * Adds one entry per constant, duplicates included, so with eleven constants all of kind
     * Source the list holds Source eleven times.
     */
    public static List<CodeActionKind> getCodeActionKinds() {
        List<CodeActionKind> kinds = new ArrayList<>();
        for (RemoteCommand remoteCommand : RemoteCommand.values()) {
            kinds.add(remoteCommand.getCodeActionKind());
        }
        return kinds;
    }

    /**
     * Keeps the constants for which the predicate is true, in declaration order; a predicate that
     * is always false yields an empty list.
     */
    public static List<RemoteCommand> getAvailableCommands(Predicate<RemoteCommand> available) {
        return Arrays.stream(RemoteCommand.values())
                .filter(available)
                .collect(Collectors.toList());
    }
}
