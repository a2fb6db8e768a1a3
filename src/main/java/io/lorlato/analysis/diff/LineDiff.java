package io.lorlato.analysis.diff;

import java.util.Set;

/** A line diff of two texts. */
public final class LineDiff {

    private LineDiff() {
    }

    public static ChangedLines changedLines(String oldText, String newText) {
        return new ChangedLines(Set.of(), Set.of());
    }
}
