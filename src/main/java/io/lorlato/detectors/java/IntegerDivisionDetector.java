/*
 * Scans one Java file's expression facts for integer divisions and reports each one as a finding
 * with textual evidence. analyze first asks PatternSupport whether resolved types are present and
 * stops with no findings if not. It then walks the expressions in order, skipping other kinds and,
 * when reportConstantOperands is false, divisions whose operands are both constants. Evidence goes
 * into an insertion-ordered map whose keys follow the descriptor's evidence list, and a single
 * Anchors instance serves every finding in the file.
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

/** Integer division whose result widens to float/double. */
public final class IntegerDivisionDetector implements Detector {

    public static final String ID = "java.expression.integer-division";

    /**
     * Declares the two fact sets this detector needs, one boolean parameter that defaults to true,
     * and the evidence keys that analyze fills in this same order.
     */
    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(
            ID, "Integer division whose result is converted to float or double, losing the fraction first.",
            List.of("java.ast.expressions.v1", "java.types.resolved.v1"),
            List.of(ParameterSpec.bool("reportConstantOperands", true,
                    "Also report divisions of two compile-time constants (e.g. 1 / 3).")),
            List.of("expression", "leftType", "rightType", "contextType", "context"));

    @Override
    public DetectorDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void analyze(DetectorInput input, DetectorParameters params,
                        FindingSink sink, CancelToken cancel) {
        JavaFileFacts facts = input.facts();
        if (!PatternSupport.typesAvailable(facts, sink)) {
            return;
        }
        boolean constants = params.getBoolean("reportConstantOperands");
        PatternSupport.Anchors anchors = new PatternSupport.Anchors();
        for (ExpressionFact e : facts.patterns().expressions()) {
            // Cancellation is checked for each expression before any filtering, so a stop request
            // ends the scan and keeps the findings already sent to the sink.
            if (cancel.shouldStop()) {
                return;
            }
            if (e.kind() != ExpressionKind.INTEGER_DIVISION) {
                continue;
            }
            // With the parameter false, 1 / 3 is skipped, but n / 3 is still reported because only
            // one side is constant.
            if (!constants && e.left().constant() && e.right().constant()) {
                continue;
            }
            Map<String, Object> ev = new LinkedHashMap<>();
            // The text is rebuilt from the two operand texts rather than sliced from the source,
            // so a/b and a / b yield the same evidence string and anchor key.
            ev.put("expression", e.left().text() + " / " + e.right().text());
            ev.put("leftType", PatternSupport.simple(e.left().typeName()));
            ev.put("rightType", PatternSupport.simple(e.right().typeName()));
            ev.put("contextType", PatternSupport.simple(e.contextType()));
            ev.put("context", e.context());
            // The finding id includes the division's start offset, while the anchor key uses only
            // the member signature, the expression text and the context, so the key does not
            // depend on the division's position in the file.
            sink.finding(PatternSupport.finding(
                    e.memberSignature(),
                    e.memberSignature() + "/integer-division@" + e.range().startOffset,
                    e.range(), e.range(), List.of(),
                    ev, PatternSupport.quality(facts, e.left(), e.right()),
                    "INTEGER_DIVISION",
                    anchors.of(e.memberSignature() + "|" + ev.get("expression") + "|" + e.context())));
        }
    }
}
