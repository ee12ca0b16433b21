/* Stand-in for jariko's SourceReference, written from its callers in Jardis: a line (and position) in a program's or a copy's own file. */
package com.telbetix.rpgparser.parsing.facade;

import com.strumenta.kolasu.model.Position;

import java.util.Objects;

/**
 * Points at a line, and optionally a position, in a program or copy source; all four values decide
 * equality and hashing, and copy takes none from this reference.
 */
public class SourceReference {

    private final SourceReferenceType sourceReferenceType;
    private final String sourceId;
    private final int relativeLine;
    private final Position position;

    public SourceReference(SourceReferenceType sourceReferenceType, String sourceId, int relativeLine) {
        this(sourceReferenceType, sourceId, relativeLine, null);
    }

    public SourceReference(SourceReferenceType sourceReferenceType, String sourceId, int relativeLine, Position position) {
        this.sourceReferenceType = sourceReferenceType;
        this.sourceId = sourceId;
        this.relativeLine = relativeLine;
        this.position = position;
    }

    public SourceReference copy(SourceReferenceType sourceReferenceType, String sourceId, int relativeLine, Position position) {
        return new SourceReference(sourceReferenceType, sourceId, relativeLine, position);
    }

    public SourceReferenceType getSourceReferenceType() {
        return sourceReferenceType;
    }

    public String getSourceId() {
        return sourceId;
    }

    public int getRelativeLine() {
        return relativeLine;
    }

    public Position getPosition() {
        return position;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SourceReference)) {
            return false;
        }
        SourceReference other = (SourceReference) o;
        return relativeLine == other.relativeLine && sourceReferenceType == other.sourceReferenceType
                && Objects.equals(sourceId, other.sourceId) && Objects.equals(position, other.position);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceReferenceType, sourceId, relativeLine, position);
    }

    @Override
    public String toString() {
        return "SourceReference(sourceReferenceType=" + sourceReferenceType + ", sourceId=" + sourceId
                + ", relativeLine=" + relativeLine + ", position=" + position + ")";
    }
}
