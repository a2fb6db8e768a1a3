/*
 * Reports expressions that the pattern facts classify as a null check followed by a dereference.
 * Each one must pass PatternSupport.evaluableTwice on its checked operand, where the
 * allowGetterCalls flag decides whether getter calls qualify. Evidence holds the check text, a
 * shortened dereference text, the context and the operator. The null check is attached as a
 * related location, and cancellation is polled before each expression.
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
 * A null check followed by a dereference that runs when the value is null. Only checked
 * expressions that can be evaluated twice are reported.
 */
public final class NullCheckDereferenceDetector implements Detector {

    public static final String ID = "java.condition.null-check-dereference";

    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(ID,
            "A null check followed by a dereference that runs when the value is null "
                    + "(x == null && x.m(), x != null || x.m(), & and |).",
            List.of("java.ast.expressions.v1"),
            List.of(ParameterSpec.bool("allowGetterCalls", true,
                    "Also report checked expressions that call getters (getX() == null && getX().m()), "
                            + "which return the same value twice.")),
            List.of("check", "dereference", "variable", "operator"));

    @Override public DetectorDescriptor descriptor() { return DESCRIPTOR; }

    @Override
    public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink, CancelToken cancel) {
        JavaFileFacts facts = input.facts();
        // This flag is passed straight to evaluableTwice for every candidate expression.
        boolean getters = params.getBoolean("allowGetterCalls");
        var anchors = new PatternSupport.Anchors();
        for (ExpressionFact e : facts.patterns().expressions()) {
            if (cancel.shouldStop()) return;
            if (e.kind() != ExpressionKind.NULL_CHECK_DEREFERENCE) continue;
            // Checked operands that evaluableTwice rejects under the getter setting are skipped
            // without a finding.
            if (!PatternSupport.evaluableTwice(e.left(), getters)) continue;
            Map<String, Object> ev = new LinkedHashMap<>();
            ev.put("check", e.left().text());
            // Dereference texts longer than 120 characters keep their first 120 characters plus an
            // ellipsis, so they are at most 121 characters long.
            ev.put("dereference", e.right().text().length() > 120
                    ? e.right().text().substring(0, 120) + '…' : e.right().text());
            ev.put("variable", e.context());
            ev.put("operator", e.operator());
            // The finding key uses the start offset of the checked operand. The anchor key
            // combines the operand text, the operator and the context, for example "sig|x &&|x".
            sink.finding(PatternSupport.finding(
                    e.memberSignature(),
                    e.memberSignature() + "/null-check@" + e.left().range().startOffset,
                    e.range(), e.right().range(),
                    List.of(PatternSupport.related(facts, e.left().range(), "null check")), ev,
                    PatternSupport.quality(facts, e.left()), "NULL_CHECK_DEREFERENCE",
                    anchors.of(e.memberSignature() + "|" + e.left().text() + " " + e.operator()
                            + "|" + e.context())));
        }
    }
}
