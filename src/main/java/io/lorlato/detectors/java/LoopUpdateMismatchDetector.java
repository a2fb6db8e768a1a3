/*
 * Reports every loop fact listed in the file's pattern facts; this class adds no filtering of its
 * own. For each loop it joins the loop variables and the updated variables into evidence strings
 * and sends one finding built from the loop range, the update range and the condition range as a
 * related location. Cancellation is polled before each loop, so a stop keeps the findings already
 * sent.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.LoopFact;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** for loops whose update changes a different variable than the loop variable tested by the condition. */
public final class LoopUpdateMismatchDetector implements Detector {

    public static final String ID = "java.loop.update-mismatch";

    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(ID,
            "for loops whose update changes a different variable than the loop variable tested by the "
                    + "condition.",
            List.of("java.ast.statements.v1"), List.of(),
            List.of("loopVariable", "updatedVariable"));

    @Override public DetectorDescriptor descriptor() { return DESCRIPTOR; }

    @Override
    public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink, CancelToken cancel) {
        JavaFileFacts facts = input.facts();
        var anchors = new PatternSupport.Anchors();
        for (LoopFact l : facts.patterns().loops()) {
            if (cancel.shouldStop()) return;
            Map<String, Object> ev = new LinkedHashMap<>();
            // Several variables are joined with ", ", so variables i and j give "i, j", and an
            // empty list gives an empty string.
            ev.put("loopVariable", String.join(", ", l.loopVariables()));
            ev.put("updatedVariable", String.join(", ", l.updatedVariables()));
            // The finding key holds the loop's start offset, for example ".../loop@120" for a loop
            // starting at offset 120. The anchor key leaves offsets out and uses only the member
            // signature and the two variable strings joined by "|".
            sink.finding(PatternSupport.finding(
                    l.memberSignature(),
                    l.memberSignature() + "/loop@" + l.range().startOffset,
                    l.range(), l.updateRange(),
                    List.of(PatternSupport.related(facts, l.conditionRange(), "condition")), ev,
                    PatternSupport.quality(facts), "LOOP_UPDATE_MISMATCH",
                    anchors.of(l.memberSignature() + "|" + ev.get("loopVariable") + "|"
                            + ev.get("updatedVariable"))));
        }
    }
}
