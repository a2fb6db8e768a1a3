/*
 * Reports arrays that are concatenated into strings or printed, using expression facts of kind
 * ARRAY_TO_STRING. It returns before the loop when type facts are not available. Otherwise it
 * emits one finding per matching expression, with evidence taken from the left operand, the
 * context type, the context text and the operator.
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

/**
 * {@code java.expression.array-to-string} — Arrays, die in Strings verkettet
 * oder ausgegeben werden: liefert {@code [I@1b6d3586}, nicht den Inhalt. Ohne
 * Typ-Facts wird nichts gemeldet.
 */
public final class ArrayToStringDetector implements Detector {

    public static final String ID = "java.expression.array-to-string";

    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(ID,
            "Arrays concatenated into strings or printed: Object.toString() gives "
                    + "[I@1b6d3586, not the contents.",
            List.of("java.ast.expressions.v1", "java.types.resolved.v1"),
            List.of(), List.of("array", "arrayType", "expression", "usage"));

    @Override
    public DetectorDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void analyze(DetectorInput input, DetectorParameters params,
            FindingSink sink, CancelToken cancel) {
        JavaFileFacts facts = input.facts();
        // When this is false the loop never runs, so the file yields no findings from this
        // detector.
        if (!PatternSupport.typesAvailable(facts, sink)) {
            return;
        }
        // A single Anchors instance serves the whole analyze call, so every anchor key of the file
        // passes through the same object.
        PatternSupport.Anchors anchors = new PatternSupport.Anchors();
        for (ExpressionFact e : facts.patterns().expressions()) {
            if (cancel.shouldStop()) {
                return;
            }
            if (e.kind() != ExpressionKind.ARRAY_TO_STRING) {
                continue;
            }
            Map<String, Object> ev = new LinkedHashMap<>();
            ev.put("array", e.left().text());
            ev.put("arrayType", e.contextType());
            ev.put("expression", e.context());
            ev.put("usage", e.operator());
            // The finding id includes the start offset so that two uses in one member stay
            // distinct, while the anchor key is built only from member, array text and operator.
            sink.finding(PatternSupport.finding(e.memberSignature(),
                    e.memberSignature() + "/array-string@" + e.range().startOffset, e.range(),
                    e.range(), List.of(), ev, PatternSupport.quality(facts, e.left()),
                    "ARRAY_TO_STRING",
                    anchors.of(e.memberSignature() + "|" + e.left().text() + "|" + e.operator())));
        }
    }
}
