package io.lorlato.analysis.diff;

import java.util.Set;

/** The lines (from 1) of the new text that are changed or inserted, and of the old text that are changed or deleted. */
public record ChangedLines(Set<Integer> newLines, Set<Integer> oldLines) {
}
