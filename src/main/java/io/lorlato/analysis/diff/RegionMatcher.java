package io.lorlato.analysis.diff;

import io.lorlato.analysis.java.facts.AggregationFact;
import io.lorlato.analysis.java.facts.ElementFact;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.SymbolRead;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Associates ordered regions (aggregations) of a changed file with those of its old version: each new region that
 * touches a changed line is paired with the old region of the same kind whose read symbols overlap it most.
 */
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

    /**
     * One match per changed new region with enough reads that some old region of its kind shares a symbol with:
     * UNIQUE when the best candidate reaches the similarity and leads the second by the margin, AMBIGUOUS when
     * another comes too close, WEAK when the best stays below the similarity.
     */
    public List<Match> match(JavaFileFacts old, JavaFileFacts now, ChangedLines changed) {
        List<Match> matches = new ArrayList<>();
        for (AggregationFact region : now.aggregations()) {
            if (reads(region).size() < minRegionSize || !touches(region, changed.newLines())) {
                continue;
            }
            Set<String> symbols = symbols(region);
            AggregationFact best = null;
            double bestScore = 0;
            double second = 0;
            for (AggregationFact candidate : old.aggregations()) {
                if (candidate.kind() != region.kind() || reads(candidate).size() < minRegionSize) {
                    continue;
                }
                double score = jaccard(symbols, symbols(candidate));
                if (score > bestScore) {
                    second = bestScore;
                    bestScore = score;
                    best = candidate;
                } else if (score > second) {
                    second = score;
                }
            }
            if (best == null) {
                continue;
            }
            Quality quality = bestScore < minSimilarity ? Quality.WEAK
                    : bestScore - second < uniquenessMargin ? Quality.AMBIGUOUS : Quality.UNIQUE;
            String basis = String.format(Locale.ROOT,
                    "read-symbol overlap %.2f with the old %s at line %d in %s; next best %.2f "
                            + "(needs %.2f and a lead of %.2f)",
                    bestScore, best.kind(), best.range().startLine, best.memberSignature(), second, minSimilarity,
                    uniquenessMargin);
            matches.add(new Match(best, region, bestScore, basis, quality));
        }
        return matches;
    }

    /** Per symbol, its reads in the old and the new region: the old region's symbols first, in order. */
    public static List<Delta> deltas(Match match) {
        Map<String, int[]> counts = new LinkedHashMap<>();
        Map<String, String[]> displays = new LinkedHashMap<>();
        for (int side = 0; side < 2; side++) {
            for (SymbolRead r : reads(side == 0 ? match.oldRegion() : match.newRegion())) {
                String key = key(r);
                counts.computeIfAbsent(key, k -> new int[2])[side]++;
                String[] shown = displays.computeIfAbsent(key, k -> new String[2]);
                if (shown[side] == null) {
                    shown[side] = r.display();
                }
            }
        }
        List<Delta> deltas = new ArrayList<>();
        counts.forEach((key, c) -> deltas.add(new Delta(displays.get(key)[0], displays.get(key)[1], c[0], c[1])));
        return deltas;
    }

    /** The reads among the region's direct operands. */
    private static List<SymbolRead> reads(AggregationFact region) {
        List<SymbolRead> reads = new ArrayList<>();
        for (ElementFact e : region.operands()) {
            if (e.read() != null) {
                reads.add(e.read());
            }
        }
        return reads;
    }

    /** A symbol as both versions name it: its kind and its display, "this." left off. */
    private static String key(SymbolRead r) {
        String display = r.display().startsWith("this.") ? r.display().substring(5) : r.display();
        return r.kind() + ":" + display;
    }

    private static Set<String> symbols(AggregationFact region) {
        Set<String> symbols = new HashSet<>();
        reads(region).forEach(r -> symbols.add(key(r)));
        return symbols;
    }

    private static double jaccard(Set<String> a, Set<String> b) {
        Set<String> union = new HashSet<>(a);
        union.addAll(b);
        if (union.isEmpty()) {
            return 0;
        }
        long common = a.stream().filter(b::contains).count();
        return (double) common / union.size();
    }

    private static boolean touches(AggregationFact region, Set<Integer> lines) {
        for (int line = region.range().startLine; line <= region.range().endLine; line++) {
            if (lines.contains(line)) {
                return true;
            }
        }
        return false;
    }
}
