/*
 * Reports a String that is grown by concatenation inside a loop, using the STRING_CONCAT_IN_LOOP
 * expression facts and their loop. Loops with a small constant iteration count are skipped
 * according to `ignoreFixedLoopsUpTo`. Repeated concatenations of one variable in one loop are
 * collapsed to one finding. Each finding points at the loop, with the concatenation as its
 * secondary range.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.ExpressionFact;
import io.lorlato.analysis.java.facts.ExpressionKind;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Accumulating a {@code String} with {@code +=} or {@code s = s + ...} inside a loop. */
public final class StringConcatInLoopDetector implements Detector {

    public static final String ID = "java.loop.string-concatenation";

    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(
        ID,
        "A String declared outside a loop grown with += or s = s + ... in the loop "
            + "(quadratic copying).",
        List.of("java.ast.loop-work.v1", "java.types.resolved.v1"),
        List.of(ParameterSpec.integer("ignoreFixedLoopsUpTo", 10L, 0L, 1_000_000L,
            "Loops with a constant iteration count up to this many are not reported "
                + "(0 reports them all).")),
        List.of("variable", "appended", "assignment", "loop", "loopHeader", "loopLine"));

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
        if (!PatternSupport.typesAvailable(facts, sink)) {
            return;
        }
        // A limit of 0 turns off the fixed-loop exemption, so every such loop is reported.
        int limit = params.getInt("ignoreFixedLoopsUpTo");

        PatternSupport.Anchors anchors = new PatternSupport.Anchors();
        // Tracks, per run, which variable has already been reported for which loop.
        Set<String> reported = new HashSet<>();
        for (ExpressionFact e : facts.patterns().expressions()) {
            if (cancel.shouldStop()) {
                return;
            }
            if (e.kind() != ExpressionKind.STRING_CONCAT_IN_LOOP || e.loop() == null) {
                continue;
            }
            // `LoopWorkDetector.smallFixedLoop` decides whether the loop's constant count is
            // within the limit; the check runs only for a positive limit.
            if (limit > 0 && LoopWorkDetector.smallFixedLoop(e.loop(), limit)) {
                continue;
            }
            // The key holds member, variable text and loop start offset. So `s += a; s += b;` in
            // one loop gives one finding, but the same `s` grown in two separate loops gives two.
            String key = e.memberSignature() + "|" + e.left().text() + "|"
                + e.loop().range().startOffset;
            if (!reported.add(key)) {
                continue;
            }
            Map<String, Object> ev = new LinkedHashMap<>();
            ev.put("variable", e.left().text());
            ev.put("appended", e.right().text());
            ev.put("assignment", e.operator());
            ev.put("loop", e.loop().kind().name());
            ev.put("loopHeader", e.loop().header());
            ev.put("loopLine", e.loop().range().startLine);
            // The primary range is the whole loop and the secondary range is the concatenation.
            // The id carries the expression offset, while the anchor uses only member, variable
            // and appended text.
            sink.finding(PatternSupport.finding(
                e.memberSignature(),
                e.memberSignature() + "/concat@" + e.range().startOffset,
                e.loop().range(), e.range(),
                List.of(PatternSupport.related(facts, e.loop().range(), "loop")),
                ev,
                PatternSupport.quality(facts, e.left()),
                "STRING_CONCAT_IN_LOOP",
                anchors.of(e.memberSignature() + "|" + e.left().text() + "|" + e.right().text())));
        }
    }
}
