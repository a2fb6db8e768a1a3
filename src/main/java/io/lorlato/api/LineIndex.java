/*
 * Records the offset at which each line begins, then answers offset-to-line queries by binary
 * search and builds clamped SourceRanges from offset pairs.
 */
package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/** Turns offsets of a text into lines and columns (both from 1). */
public final class LineIndex {

    private final int[] starts;
    private final int length;

    public LineIndex(String text) {
        List<Integer> s = new ArrayList<>();
        s.add(0);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A line ends after \n, or after a \r not followed by \n, so \r\n counts once; for
            // "a\r\nb" the starts are 0 and 3.
            if (c == '\n' || c == '\r' && (i + 1 >= text.length() || text.charAt(i + 1) != '\n')) {
                s.add(i + 1);
            }
        }
        starts = s.stream().mapToInt(Integer::intValue).toArray();
        length = text.length();
    }

    /** Offset of the first character of a line (from 1). */
    public int lineStart(int line) {
        // Out-of-range lines are clamped: 0 or less gives the first line's start, beyond the last
        // gives the last line's start.
        return starts[Math.max(0, Math.min(line, starts.length) - 1)];
    }

    /** The line (from 1) holding an offset. */
    public int lineOf(int offset) {
        int lo = 0;
        int hi = starts.length - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (starts[mid] <= offset) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo + 1;
    }

    public SourceRange range(int startOffset, int endOffset) {
        // Offsets are clamped into 0..length and end is never before start; each column is then
        // the offset minus its line start plus 1.
        int start = Math.max(0, Math.min(startOffset, length));
        int end = Math.max(start, Math.min(endOffset, length));
        int startLine = lineOf(start);
        int endLine = lineOf(end);
        return new SourceRange(startLine, start - lineStart(startLine) + 1, endLine, end - lineStart(endLine) + 1,
                start, end);
    }
}
