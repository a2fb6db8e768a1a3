/*
 * Compares the base and current snapshots of one Java file to report a read of a symbol that newly
 * shows up while another symbol vanishes. A line diff of the two texts feeds RegionMatcher, which
 * pairs old and new regions. analyze reduces each uniquely matched pair to per-symbol read deltas
 * and picks the symbol with the largest gain and the first symbol that disappeared. finding then
 * anchors the report at the first added read and packs both symbols, every count change and the
 * match data into the evidence map.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.diff.ChangedLines;
import io.lorlato.analysis.diff.LineDiff;
import io.lorlato.analysis.diff.RegionMatcher;
import io.lorlato.analysis.java.facts.ElementFact;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.CancelToken;
import io.lorlato.api.Location;
import io.lorlato.rules.catalog.SemVer;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorFinding;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In a uniquely matched old/new ordered code region, one symbol gains reads while another symbol disappears.
 * Reports the newly introduced reference (the replacement candidate); the disappearance is evidence.
 */
public final class ReferenceReplacementDetector implements Detector {

    public static final String ID = "svn.region.reference-replacement";

    /**
     * Unlike PatternSupport.descriptor this one asks for a snapshot pair, since it needs the base
     * facts; the produces list names the evidence keys finding writes, the missing* ones only when
     * a symbol disappeared.
     */
    private static final DetectorDescriptor DESCRIPTOR = new DetectorDescriptor(
            ID,
            SemVer.parse("1.0.0"),
            "In a uniquely matched old/new ordered region, one symbol gains reads while another symbol disappears.",
            List.of("svn.snapshot-pair.v1", "java.symbol.reads.v1", "svn.semantic-region-match.v1"),
            List.of(
                    ParameterSpec.integer(
                            "minRegionSize", 3L, 2L, 1000L, "Minimum number of direct reads in each region."),
                    ParameterSpec.integer(
                            "minSimilarityPercent",
                            60L,
                            30L,
                            100L,
                            "Minimum symbol overlap (Jaccard, percent) of a candidate pair."),
                    ParameterSpec.integer(
                            "uniquenessMarginPercent",
                            15L,
                            0L,
                            100L,
                            "Required lead of the best candidate over the second best."),
                    ParameterSpec.bool(
                            "requireIncreaseAndDisappearance",
                            true,
                            "Report only when one symbol increases and another disappears.")),
            List.of(
                    "increasedSymbol",
                    "increasedFrom",
                    "increasedTo",
                    "missingSymbol",
                    "missingFrom",
                    "missingTo",
                    "deltaSummary",
                    "matchQuality",
                    "matchScore",
                    "matchBasis",
                    "oldRegionKind",
                    "newRegionKind",
                    "oldReadTotal",
                    "newReadTotal",
                    "symbolDisplay",
                    "containerId",
                    "baseRevision"),
            PatternSupport.FACT_MODEL,
            DetectorDescriptor.InputKind.SNAPSHOT_PAIR,
            "BUILTIN");

    @Override
    public DetectorDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink, CancelToken cancel) {
        JavaFileFacts now = input.facts();
        JavaFileFacts old = input.baseFacts().orElse(null);
        // Without base facts there is nothing to compare, so the file is skipped without any note.
        if (old == null) {
            return;
        }
        // Percent parameters become fractions for the matcher: the default 60 becomes 0.6 and 15
        // becomes 0.15.
        RegionMatcher matcher = new RegionMatcher(
                params.getInt("minRegionSize"),
                params.getInt("minSimilarityPercent") / 100.0,
                params.getInt("uniquenessMarginPercent") / 100.0);
        ChangedLines changed = LineDiff.changedLines(old.source().text(), now.source().text());
        boolean requireBoth = params.getBoolean("requireIncreaseAndDisappearance");
        for (RegionMatcher.Match m : matcher.match(old, now, changed)) {
            // Cancellation is checked once per match, so findings already sent stay in the sink.
            if (cancel.shouldStop()) {
                return;
            }
            // A match that is not UNIQUE only leaves a note at the new region and yields no
            // finding.
            if (m.quality() != RegionMatcher.Quality.UNIQUE) {
                sink.note(
                        "REGION_MATCH_AMBIGUOUS",
                        "no reliable old/new association for " + m.newRegion().id() + ": " + m.basis(),
                        m.newRegion().range());
                continue;
            }
            List<RegionMatcher.Delta> deltas = RegionMatcher.deltas(m);
            RegionMatcher.Delta up = null;
            RegionMatcher.Delta gone = null;
            for (RegionMatcher.Delta d : deltas) {
                // The largest gain wins and ties keep the earlier delta because the comparison is
                // strict: gains of 2, 3, 3 select the second delta. The disappeared symbol is
                // simply the first one in delta order.
                if (d.increased() && (up == null || d.newCount() - d.oldCount() > up.newCount() - up.oldCount())) {
                    up = d;
                }
                if (d.disappeared() && gone == null) {
                    gone = d;
                }
            }
            // With requireIncreaseAndDisappearance off, an increase alone suffices and gone may
            // stay null.
            if (up == null || (requireBoth && gone == null)) {
                continue;
            }
            sink.finding(finding(now, old, m, up, gone, deltas));
        }
    }

    private static DetectorFinding finding(
            JavaFileFacts now,
            JavaFileFacts old,
            RegionMatcher.Match m,
            RegionMatcher.Delta up,
            RegionMatcher.Delta gone,
            List<RegionMatcher.Delta> deltas) {
        // Prefers the id of an array fact at the new region's range, falling back to the region's
        // own id.
        String containerId =
                now.arrayAt(m.newRegion().range()).map(a -> a.id()).orElse(m.newRegion().id());
        // Primary: the first read of the symbol beyond the old region's count, in document order;
        // the last read when there are not that many.
        List<ElementFact> occurrences = new ArrayList<>();
        // Collects the new region's operands whose read has the same display text as the increased
        // symbol, in the order operands() returns them.
        for (ElementFact e : m.newRegion().operands()) {
            if (e.read() != null && up.newDisplay() != null && up.newDisplay().equals(e.read().display())) {
                occurrences.add(e);
            }
        }
        // With 2 old reads and 5 matching reads now, index 2 picks the third read, the first one
        // beyond the old count.
        ElementFact primary = occurrences.size() > up.oldCount()
                ? occurrences.get(up.oldCount())
                : occurrences.get(occurrences.size() - 1);
        List<Location> related = new ArrayList<>();
        // The matched old region is always the first related location, labelled with the base
        // revision, or BASE when it has none.
        related.add(new Location(
                old.path(),
                m.oldRegion().range(),
                null,
                "RELATED",
                "BASE",
                "matched region in r" + (old.source().revision() == null ? "BASE" : old.source().revision())));
        // Every other read of the symbol is added too; the check is by identity, so only the
        // primary element itself is left out.
        for (ElementFact e : occurrences) {
            if (e != primary) {
                related.add(new Location(
                        now.path(),
                        e.range(),
                        e.index(),
                        "RELATED",
                        "CURRENT",
                        "other read of " + up.newDisplay()));
            }
        }
        StringBuilder summary = new StringBuilder();
        int oldTotal = 0;
        int newTotal = 0;
        // Totals add up all deltas, unchanged ones included, while the summary lists only changed
        // symbols, as in "a: 1→3, b: 2→0", naming a vanished symbol by its old display.
        for (RegionMatcher.Delta d : deltas) {
            oldTotal += d.oldCount();
            newTotal += d.newCount();
            if (d.oldCount() != d.newCount()) {
                if (summary.length() > 0) {
                    summary.append(", ");
                }
                summary.append(d.newDisplay() != null ? d.newDisplay() : d.oldDisplay())
                        .append(": ")
                        .append(d.oldCount())
                        .append("→")
                        .append(d.newCount());
            }
        }
        Map<String, Object> ev = new LinkedHashMap<>();
        ev.put("increasedSymbol", up.newDisplay());
        ev.put("increasedFrom", up.oldCount());
        ev.put("increasedTo", up.newCount());
        // The missing-symbol keys are present only when a disappearance was found.
        if (gone != null) {
            ev.put("missingSymbol", gone.oldDisplay());
            ev.put("missingFrom", gone.oldCount());
            ev.put("missingTo", gone.newCount());
        }
        ev.put("deltaSummary", summary.toString());
        ev.put("matchQuality", m.quality().name());
        // Rounds the score to two decimals: 0.8567 gives 85.67, which rounds to 86, so 0.86.
        ev.put("matchScore", Math.round(m.score() * 100.0) / 100.0);
        ev.put("matchBasis", m.basis());
        ev.put("oldRegionKind", m.oldRegion().kind().name());
        ev.put("newRegionKind", m.newRegion().kind().name());
        ev.put("oldReadTotal", oldTotal);
        ev.put("newReadTotal", newTotal);
        ev.put("symbolDisplay", up.newDisplay());
        ev.put("containerId", containerId);
        ev.put("baseRevision", old.source().revision() == null ? "BASE" : old.source().revision());
        // The anchor joins the container id with the change summary, so two findings in one
        // container share it only when their count changes match; the quality is RESOLVED unless
        // the primary read's quality is worse.
        return new DetectorFinding(
                containerId,
                m.newRegion().memberSignature(),
                m.newRegion().range(),
                primary.range(),
                primary.index(),
                List.of(),
                related,
                ev,
                AnalysisQuality.worst(AnalysisQuality.RESOLVED, primary.read().quality()),
                "REFERENCE_DELTA",
                containerId + "|" + summary);
    }
}
