/*
 * Reports expressions that the pattern facts mark as an odd check, filtered by the sign class
 * stored in each fact's contextType. The "values" parameter lists the sign classes to report, and
 * a missing class counts as UNKNOWN. For each kept expression, the source text under its range is
 * copied with whitespace collapsed and shortened into the evidence. The "source" evidence names
 * what shows the value may be negative, or otherwise the operand itself. Each finding uses the
 * expression range for both locations and has no related locations.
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

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * x % 2 == 1 as an "odd" test: false for negative odd numbers, whose remainder is -1. The
 * known sign of the operand decides which values are reported.
 */
public final class OddCheckDetector implements Detector {

    public static final String ID = "java.expression.odd-check";

    /**
     * These are the sign classes a fact can carry in contextType.
     */
    private static final List<String> VALUES = List.of("MAY_BE_NEGATIVE", "UNKNOWN", "NON_NEGATIVE");

    /**
     * By default only MAY_BE_NEGATIVE is reported, so operands of unknown or non-negative sign
     * stay silent.
     */
    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(ID,
            "x % 2 == 1 as an odd test: false for negative odd numbers (their remainder is -1).",
            List.of("java.ast.expressions.v1"),
            List.of(ParameterSpec.enumList("values", List.of("MAY_BE_NEGATIVE"), VALUES,
                    "Which values to report: those shown to be possibly negative (hash codes, "
                            + "parsed numbers, unbounded nextInt(), negations), those whose sign "
                            + "is unknown, those that cannot be negative (sizes, counts, chars, "
                            + "counters).")),
            List.of("expression", "value", "operator", "source"));

    @Override public DetectorDescriptor descriptor() { return DESCRIPTOR; }

    @Override
    public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink, CancelToken cancel) {
        JavaFileFacts facts = input.facts();
        List<String> values = params.getEnumList("values");
        var anchors = new PatternSupport.Anchors();
        for (ExpressionFact e : facts.patterns().expressions()) {
            if (cancel.shouldStop()) return;
            if (e.kind() != ExpressionKind.ODD_CHECK) continue;
            // A fact with no sign class is treated as UNKNOWN, so it is reported only when UNKNOWN
            // is selected.
            String sign = e.contextType() == null ? "UNKNOWN" : e.contextType();
            if (!values.contains(sign)) continue;
            // The slice is taken from the file text by the range offsets, and each run of
            // whitespace becomes one space. For example, "x %" followed by a newline and "2 == 1"
            // becomes "x % 2 == 1".
            String expression = facts.source().text().substring(e.range().startOffset, e.range().endOffset)
                    .replaceAll("\\s+", " ");
            Map<String, Object> ev = new LinkedHashMap<>();
            // Texts longer than 120 characters are cut to 120 characters plus an ellipsis.
            ev.put("expression", expression.length() > 120
                    ? expression.substring(0, 120) + '…' : expression);
            ev.put("value", e.left().text());
            ev.put("operator", e.operator());
            // The expression that shows the value may be negative, otherwise the value itself.
            ev.put("source", "MAY_BE_NEGATIVE".equals(e.contextType()) ? e.context() : e.left().text());
            // The anchor key uses only the member signature and the operand text, so two odd
            // checks on the same operand in one member share an anchor key.
            sink.finding(PatternSupport.finding(
                    e.memberSignature(),
                    e.memberSignature() + "/odd-check@" + e.range().startOffset,
                    e.range(), e.range(), List.of(), ev,
                    PatternSupport.quality(facts, e.left()), "ODD_CHECK",
                    anchors.of(e.memberSignature() + "|" + e.left().text())));
        }
    }
}
