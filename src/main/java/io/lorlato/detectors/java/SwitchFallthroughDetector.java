/*
 * Reports classic `switch` case groups that fall into the next group with no comment before it.
 * For each switch, every group except the last is paired with its successor. Groups that are
 * empty, do not fall through, or are commented are skipped. With `requireOverwrite`, the variables
 * the falling group assigns are intersected with those the next group writes before reading, and
 * only non-empty overlaps are reported.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.CaseGroupFact;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.SwitchFact;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Classic {@code switch} case groups that fall through into the next case
 * without a comment. With {@code requireOverwrite} set, only fall-throughs
 * where the next case immediately assigns a variable the falling case has
 * just assigned are reported.
 */
public final class SwitchFallthroughDetector implements Detector {

    public static final String ID = "java.switch.fallthrough";

    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(
        ID,
        "Case groups of a classic switch that fall through into the next case "
            + "without a comment.",
        List.of("java.ast.statements.v1"),
        List.of(ParameterSpec.bool("requireOverwrite", true,
            "Only report a fall-through when the next case immediately assigns a "
                + "variable the falling case has just assigned.")),
        List.of("fromCase", "toCase", "overwritten"));

    @Override
    public DetectorDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void analyze(
        DetectorInput input,
        DetectorParameters params,
        FindingSink sink,
        CancelToken cancel) {

        JavaFileFacts facts = input.facts();
        boolean overwrite = params.getBoolean("requireOverwrite");
        PatternSupport.Anchors anchors = new PatternSupport.Anchors();

        for (SwitchFact s : facts.patterns().switches()) {
            if (cancel.shouldStop()) {
                return;
            }
            List<CaseGroupFact> g = s.groups();
            // `i + 1 < size` excludes the last group, which has no successor to fall into;
            // switches with fewer than two groups produce nothing.
            for (int i = 0; i + 1 < g.size(); i++) {
                if (g.get(i).empty() || !g.get(i).fallsThrough()) {
                    continue;
                }
                // A comment on the fall-through line says the author thought
                // about it; trust them.
                if (g.get(i).commentBeforeNext()) {
                    continue;
                }
                // Variables this case assigns that the next case writes again before reading.
                List<String> overwritten = new ArrayList<>(g.get(i).assigns());
                overwritten.retainAll(g.get(i + 1).writesBeforeRead());
                // With `requireOverwrite` off, an empty overlap is still reported, and the
                // evidence shows "-".
                if (overwrite && overwritten.isEmpty()) {
                    continue;
                }
                Map<String, Object> ev = new LinkedHashMap<>();
                ev.put("fromCase", g.get(i).labels());
                ev.put("toCase", g.get(i + 1).labels());
                ev.put("overwritten",
                    overwritten.isEmpty() ? "-" : String.join(", ", overwritten));
                // The id combines switch offset and group index, and the anchor uses the two label
                // lists. The primary location is the whole switch, the secondary is the receiving
                // case label, and the falling label is attached as a related location.
                sink.finding(PatternSupport.finding(
                    s.memberSignature(),
                    s.memberSignature() + "/switch@" + s.range().startOffset + "/" + i,
                    s.range(), g.get(i + 1).labelRange(),
                    List.of(PatternSupport.related(facts, g.get(i).labelRange(),
                        "falls through from here")),
                    ev,
                    PatternSupport.quality(facts),
                    "SWITCH_FALLTHROUGH",
                    anchors.of(s.memberSignature() + "|" + g.get(i).labels() + "->"
                        + g.get(i + 1).labels())));
            }
        }
    }
}
