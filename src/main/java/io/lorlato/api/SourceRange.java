/*
 * Immutable span carrying both line/column and offset positions, with equality and hashing based
 * on positions.
 */
package io.lorlato.api;

/** A span of a source text: lines and columns count from 1, offsets from 0 (end exclusive). */
public final class SourceRange {

    public final int startLine;
    public final int startColumn;
    public final int endLine;
    public final int endColumn;
    public final int startOffset;
    public final int endOffset;

    public SourceRange(int startLine, int startColumn, int endLine, int endColumn, int startOffset, int endOffset) {
        this.startLine = startLine;
        this.startColumn = startColumn;
        this.endLine = endLine;
        this.endColumn = endColumn;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    @Override
    public boolean equals(Object o) {
        // Compares both offsets and the start line and column, but not the end line or end column.
        return o instanceof SourceRange r && r.startOffset == startOffset && r.endOffset == endOffset
                && r.startLine == startLine && r.startColumn == startColumn;
    }

    @Override
    public int hashCode() {
        // Uses only the two offsets, which equals also compares, so equal ranges always hash
        // alike.
        return startOffset * 31 + endOffset;
    }

    @Override
    public String toString() {
        // Prints lines and columns only, e.g. 3:5-3:9; offsets are left out.
        return startLine + ":" + startColumn + "-" + endLine + ":" + endColumn;
    }
}
