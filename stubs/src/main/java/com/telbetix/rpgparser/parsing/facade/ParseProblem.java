/* Stand-in for jariko's parse errors, written from its callers in Jardis: a problem found on one line, with its columns. */
package com.telbetix.rpgparser.parsing.facade;

class ParseProblem extends RuntimeException {

    private final int start;
    private final int end;

    ParseProblem(String message, int start, int end) {
        super(message, null, false, false);
        this.start = start;
        this.end = Math.max(start, end);
    }

    int getStart() {
        return start;
    }

    int getEnd() {
        return end;
    }
}
