/* Stand-in for jariko's CopyBlock, written from its callers in Jardis: the lines of the expanded source that one /COPY brought in. */
package com.telbetix.rpgparser.parsing.facade;

public class CopyBlock {

    private final CopyId copyId;
    private final int start;
    private final int end;

    public CopyBlock(CopyId copyId, int start, int end) {
        this.copyId = copyId;
        this.start = start;
        this.end = end;
    }

    public CopyId getCopyId() {
        return copyId;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public boolean contains(int line) {
        return line >= start && line <= end;
    }
}
