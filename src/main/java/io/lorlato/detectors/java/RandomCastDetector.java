/*
 * Reports integral casts of a random value in [0, 1) by reading the expression facts already
 * extracted for the file, keeping only those classified as RANDOM_INT_CAST. Each match becomes one
 * finding carrying an ordered evidence map, a key built from the member signature and start
 * offset, and an anchor built from the member signature and expression context. The cancel token
 * is checked before each fact, so a stop request ends the scan with earlier findings already
 * emitted.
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

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Integral cast of a random value in [0, 1): always 0. Reported on the current snapshot only. */
public final class RandomCastDetector implements Detector {

    public static final String ID = "java.expression.random-cast";

    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(
            ID,
            "An integral cast of a random value in [0, 1) such as (int) Math.random() * n: always 0.",
            List.of("java.ast.expressions.v1"),
            List.of(),
            List.of("expression", "random", "cast", "type"));

    @Override
    public DetectorDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink, CancelToken cancel) {
        JavaFileFacts facts = input.facts();
        PatternSupport.Anchors anchors = new PatternSupport.Anchors();
        // Cancellation is checked per fact, so findings sent before a stop request stay in the
        // sink.
        for (ExpressionFact e : facts.patterns().expressions()) {
            if (cancel.shouldStop()) {
                return;
            }
            if (e.kind() != ExpressionKind.RANDOM_INT_CAST) {
                continue;
            }
            // LinkedHashMap keeps the evidence keys in the listed insertion order.
            Map<String, Object> ev = new LinkedHashMap<>();
            ev.put("expression", e.context());
            ev.put("random", e.left().text());
            // The operator holds the cast's target type, so an operator of "int" gives "(int)"
            // here and "int" under type.
            ev.put("cast", "(" + e.operator() + ")");
            ev.put("type", e.operator());
            // The start offset in the key keeps two casts in the same member apart.
            sink.finding(PatternSupport.finding(
                    e.memberSignature(),
                    e.memberSignature() + "/random-cast@" + e.range().startOffset,
                    e.range(),
                    e.range(),
                    List.of(),
                    ev,
                    PatternSupport.quality(facts),
                    "RANDOM_INT_CAST",
                    anchors.of(e.memberSignature() + "|" + e.context())));
        }
    }
}
