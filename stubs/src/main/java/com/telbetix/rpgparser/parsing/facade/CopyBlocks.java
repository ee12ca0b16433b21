/* Stand-in for jariko's CopyBlocks, written from its callers in Jardis: the copy blocks of an expanded source, mapping its lines back to their own files. */
package com.telbetix.rpgparser.parsing.facade;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;

public class CopyBlocks implements Iterable<CopyBlock> {

    private final List<CopyBlock> blocks = new ArrayList<>();

    public CopyBlocks(List<CopyBlock> blocks) {
        this.blocks.addAll(blocks);
        this.blocks.sort(Comparator.comparingInt(CopyBlock::getStart));
    }

    @Override
    public Iterator<CopyBlock> iterator() {
        return blocks.iterator();
    }

    /**
     * The blocks that hold an expanded line, outermost first.
     */
    public List<CopyBlock> chainAt(int expandedLine) {
        List<CopyBlock> chain = new ArrayList<>();
        for (CopyBlock block : blocks) {
            if (block.contains(expandedLine)) {
                chain.add(block);
            }
        }
        return chain;
    }

    /**
     * @return the line in its own file and the innermost copy block holding the line, or null for the program's text
     */
    public Pair<Integer, CopyBlock> relativeLine(int expandedLine) {
        List<CopyBlock> chain = chainAt(expandedLine);
        CopyBlock owner = chain.isEmpty() ? null : chain.get(chain.size() - 1);
        int first = owner == null ? 1 : owner.getStart();
        int last = owner == null ? Integer.MAX_VALUE : owner.getEnd();
        int line = expandedLine - first + 1;
        int countedUpTo = first - 1;
        for (CopyBlock block : blocks) {
            boolean inside = block != owner && block.getStart() >= first && block.getEnd() <= last;
            if (inside && block.getEnd() < expandedLine && block.getStart() > countedUpTo) {
                line -= block.getEnd() - block.getStart() + 1;
                countedUpTo = Math.max(countedUpTo, block.getEnd());
            }
        }
        return new Pair<>(line, owner);
    }
}
