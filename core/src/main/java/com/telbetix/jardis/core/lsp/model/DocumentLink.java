/*
 * Link from a range of a document to a target; data of type T carries what onDocumentLinkResolve
 * needs in order to fill in the target later.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.Objects;

public class DocumentLink<T> {
    private Range range;
    private String target;
    private T data;

    public Range getRange() {
        return range;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * Equality covers range, target and data, so links can serve in sets or as map keys. The
     * getClass check means a subclass instance never equals a plain DocumentLink, and because T is
     * erased, it plays no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DocumentLink<?> that = (DocumentLink<?>) o;
        return Objects.equals(range, that.range) && Objects.equals(target, that.target) && Objects.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(range, target, data);
    }

    @Override
    public String toString() {
        return "DocumentLink{" +
                "range=" + range +
                ", target=" + target +
                ", data=" + data +
                '}';
    }
}
