/*
 * Tests the region reference-replacement detector by running an old and a new version of one
 * generated method through the engine, with the old text as base, and pins the printed lines.
 * `file` builds the source, `diff` runs the detector against the base, and `only` insists on a
 * single line. A last test checks `LineDiff.changedLines` directly, which reports changed line
 * numbers per side.
 */
package io.lorlato.analysis.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.TestRuns;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RegionMatcherTest {

    static final String ID = "svn.region.reference-replacement";

    static String file(String... arrays) {
        StringBuilder sb = new StringBuilder("class X {\n    void m(int a1, int a2, int a3, int a4, int a5) {\n");
        for (int i = 0; i < arrays.length; i++) {
            sb.append("        int[] v").append(i).append(" = { ").append(arrays[i]).append(" };\n");
        }
        return sb.append("    }\n}\n").toString();
    }

    /** The lines for the new text with the old one as base. */
    static List<String> diff(String old, String now, String... params) {
        return TestRuns.linesWithBase("X.java", old, now, ID, params);
    }

    static String only(List<String> lines) {
        // The list itself is the failure message, so an unexpected count shows every line that
        // came out.
        assertEquals(1, lines.size(), lines.toString());
        return lines.get(0);
    }

    @Test
    void replacedReferenceInMatchedRegionIsReported() {
        // Only the third element of v0 changes, from a3 to a2, so a2 goes from one read to two and
        // a3 from one to none. The column is that element's: eight spaces and "int[] v0 = { " put
        // a1 at 22, a2 at 26 and the replaced element at 30.
        String old = file("a1, a2, a3, a4", "a5, a5, a5");
        String now = file("a1, a2, a2, a4", "a5, a5, a5");
        String line = only(diff(old, now));
        assertTrue(line.startsWith("X.java:3:30: svn.region.reference-replacement REFERENCE_DELTA {increasedSymbol=a2, "
                + "increasedFrom=1, increasedTo=2, missingSymbol=a3, missingFrom=1, missingTo=0, "
                + "deltaSummary=a2: 1→2, a3: 1→0, matchQuality=UNIQUE, matchScore=0.75, matchBasis="), line);
        assertTrue(line.endsWith("oldRegionKind=ARRAY_INITIALIZER, newRegionKind=ARRAY_INITIALIZER, oldReadTotal=4, "
                + "newReadTotal=4, symbolDisplay=a2, containerId=X#m(int,int,int,int,int)/array@82, "
                + "baseRevision=BASE}"), line);
        // An unchanged text and a run with no base both yield nothing, so findings come only from
        // a real old/new delta.
        assertEquals(List.of(), diff(old, old));
        assertEquals(List.of(), TestRuns.lines("X.java", now, ID));
    }

    @Test
    void ambiguousMatchAndRequireIncreaseAndDisappearance() {
        // Both arrays share a1, a2 and a4, and this gives no reliable pairing, so a note replaces
        // the finding.
        String twin = file("a1, a2, a3, a4", "a1, a2, a4, a5");
        assertTrue(only(diff(twin, file("a1, a2, a2, a4", "a1, a2, a4, a5")))
                .contains("NOTE REGION_MATCH_AMBIGUOUS no reliable old/new association for X#m("));
        String old = file("a1, a2, a3");
        // Here a3 rises from one to two while no symbol disappears, which by default is not
        // reported; switching the requirement off reports the rise alone.
        String now = file("a1, a2, a3, a3");
        assertEquals(List.of(), diff(old, now));
        assertTrue(only(diff(old, now, "requireIncreaseAndDisappearance=false"))
                .contains("increasedSymbol=a3, increasedFrom=1, increasedTo=2, deltaSummary=a3: 1→2"));
    }

    @Test
    void lineDiffFindsInsertedChangedAndDeletedLines() {
        ChangedLines inserted = LineDiff.changedLines("a\nb\nc\n", "a\nx\nb\nc\ny\n");
        assertEquals(Set.of(2, 5), inserted.newLines());
        assertEquals(Set.of(), inserted.oldLines());
        ChangedLines deleted = LineDiff.changedLines("a\nb\nc\nd\n", "a\nc\nD\n");
        assertEquals(Set.of(3), deleted.newLines());
        assertEquals(Set.of(2, 4), deleted.oldLines());
        // Texts that differ only in CRLF versus LF give empty sets on both sides.
        assertEquals(new ChangedLines(Set.of(), Set.of()), LineDiff.changedLines("a\r\nb", "a\nb"));
    }
}
