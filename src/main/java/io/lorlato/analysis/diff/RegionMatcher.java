package io.lorlato.analysis.diff;

import io.lorlato.analysis.java.facts.AggregationFact;
import io.lorlato.analysis.java.facts.JavaFileFacts;

import java.util.List;

/** Associates ordered regions (aggregations) of a changed file with those of its old version. */
public final class RegionMatcher {

    public enum Quality {
        UNIQUE,
        AMBIGUOUS,
        WEAK
    }

    public record Match(AggregationFact oldRegion, AggregationFact newRegion, double score, String basis,
            Quality quality) {
    }

    /** Reads of one symbol in the old and the new region. */
    public record Delta(String oldDisplay, String newDisplay, int oldCount, int newCount) {

        public boolean increased() {
            return newCount > oldCount;
        }

        public boolean disappeared() {
            return oldCount > 0 && newCount == 0;
        }
    }

    private final int minRegionSize;
    private final double minSimilarity;
    private final double uniquenessMargin;

    public RegionMatcher(int minRegionSize, double minSimilarity, double uniquenessMargin) {
        this.minRegionSize = minRegionSize;
        this.minSimilarity = minSimilarity;
        this.uniquenessMargin = uniquenessMargin;
    }

    public List<Match> match(JavaFileFacts old, JavaFileFacts now, ChangedLines changed) {
        return List.of();
    }

    public static List<Delta> deltas(Match match) {
        return List.of();
    }
}
