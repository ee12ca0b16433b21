/*
 * A start and an end Position, with value equality that rests on Position's own equals and
 * hashCode.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.Objects;

public class Range {
    private Position start;
    private Position end;

    public Range() {
    }

    public Range(Position start, Position end) {
        this.start = start;
        this.end = end;
    }

    public Position getStart() {
        return start;
    }

    public void setStart(Position start) {
        this.start = start;
    }

    public Position getEnd() {
        return end;
    }

    public void setEnd(Position end) {
        this.end = end;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Range that = (Range) o;
        // Objects.equals accepts nulls, so two ranges whose starts are both null still compare
        // equal when their ends match.
        return Objects.equals(start, that.start) && Objects.equals(end, that.end);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null fields and uses the same fields as equals, so equal ranges
        // always share a hash.
        return Objects.hash(start, end);
    }

    @Override
    public String toString() {
        return "Range{" +
                "start=" + start +
                ", end=" + end +
                '}';
    }
}
