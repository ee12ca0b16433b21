/*
 * A line and character pair with value equality, so positions can be compared or used as hash
 * keys.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.Objects;

public class Position {
    private int line;
    private int character;

    public Position() {
    }

    public Position(int line, int character) {
        this.line = line;
        this.character = character;
    }

    public int getLine() {
        return line;
    }

    public int getCharacter() {
        return character;
    }

    /**
     * Both coordinates must match, and so must the exact runtime class, so a subclass instance
     * never equals a plain Position.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Position that = (Position) o;
        return line == that.line && character == that.character;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal positions always hash alike.
        return Objects.hash(line, character);
    }

    @Override
    public String toString() {
        return "Position{" +
                "line=" + line +
                ", character=" + character +
                '}';
    }
}
