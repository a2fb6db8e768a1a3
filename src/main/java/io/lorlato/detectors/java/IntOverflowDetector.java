/*
 * Scans the multiplication facts of one Java file and reports int products that are converted to
 * long only after being computed. For each product, analyze folds the integral constant factors
 * into an exact BigInteger and counts the other factors as variables. It then keeps all-constant
 * products whose exact value does not fit in 32 bits, and keeps mixed products by the size of
 * their constant part. Each kept product becomes a finding whose evidence fills the seven keys the
 * descriptor declares, with anchor strings from one Anchors instance shared across the loop.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.MultiplicationFact;
import io.lorlato.analysis.java.facts.OperandFact;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;
import io.lorlato.rules.spi.ParameterSpec;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An int product widened to {@code long} only after the multiplication. Products
 *  with a variable operand are reported only when their constant factors multiply to at least
 *  {@code minConstantFactor}; fully-constant products are reported when they would
 *  overflow int (the finding then carries the int value it actually computes). */
public final class IntOverflowDetector implements Detector {

    public static final String ID = "java.expression.int-overflow";

    /**
     * The descriptor needs both expression and resolved-type facts. The default minConstantFactor
     * of 10,000,000 lets the day-to-milliseconds example (86,400,000) through while skipping small
     * factors.
     */
    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(
            ID,
            "An int multiplication converted to long only after it is computed (long ms = days * 24 * 60 * 60 * 1000), so it may have overflowed.",
            List.of("java.ast.expressions.v1", "java.types.resolved.v1"),
            List.of(
                    ParameterSpec.integer("minConstantFactor", 10_000_000L,
                            1L, Integer.MAX_VALUE,
                            "Products with variables are reported when their constant factors multiply to at least this."),
                    ParameterSpec.bool("reportVariableProducts", false,
                            "Also report products of two or more variables whatever their constant factors (count * size).")),
            List.of("expression", "contextType", "context", "constantFactor", "variables", "computed", "expected"));

    @Override
    public DetectorDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void analyze(DetectorInput input, DetectorParameters params,
                        FindingSink sink, CancelToken cancel) {
        JavaFileFacts facts = input.facts();
        // Without resolved types the whole file is skipped, before any parameter is read.
        if (!PatternSupport.typesAvailable(facts, sink)) {
            return;
        }
        // Held as a long so it can be compared with the BigInteger constant below; the descriptor
        // limits it to 1..Integer.MAX_VALUE.
        long minConstant = params.getInt("minConstantFactor");
        boolean variableProducts = params.getBoolean("reportVariableProducts");
        PatternSupport.Anchors anchors = new PatternSupport.Anchors();
        for (MultiplicationFact m : facts.patterns().multiplications()) {
            if (cancel.shouldStop()) {
                return;
            }
            // BigInteger keeps the folded constant exact however large it grows. Starting at ONE
            // means a product such as count * size has constantFactor 1, which the default
            // threshold skips unless reportVariableProducts applies.
            BigInteger constant = BigInteger.ONE;
            int variables = 0;
            for (OperandFact f : m.factors()) {
                // Factors with no constant value, or with a non-integral one, count as variables.
                BigInteger v = integral(f.constantValue());
                if (v == null) {
                    variables++;
                } else {
                    constant = constant.multiply(v);
                }
            }
            String computed = "-";
            String expected = "-";
            if (variables == 0) {
                // all-constant: report only when the int product wraps
                if (constant.bitLength() < 32) {
                    continue;
                }
                computed = String.valueOf(constant.intValue());
                expected = constant.toString();
            } else if (constant.abs().compareTo(BigInteger.valueOf(minConstant)) < 0
                    && !(variables >= 2 && variableProducts)) {
                continue;
            }
            Map<String, Object> ev = new LinkedHashMap<>();
            String expression = m.product().text();
            // Only the evidence copy is cut to 120 characters plus an ellipsis; the anchor below
            // uses the full text.
            ev.put("expression", expression.length() > 120
                    ? expression.substring(0, 120) + "…" : expression);
            ev.put("contextType", PatternSupport.simple(m.contextType()));
            ev.put("context", m.context());
            ev.put("constantFactor", constant.toString());
            ev.put("variables", variables);
            ev.put("computed", computed);
            ev.put("expected", expected);
            // The finding id combines member and start offset, and the product's range serves as
            // both range and primary location.
            sink.finding(PatternSupport.finding(
                    m.memberSignature(),
                    m.memberSignature() + "/int-overflow@" + m.range().startOffset,
                    m.range(), m.range(), List.of(),
                    ev, PatternSupport.quality(facts, m.product()),
                    "INT_OVERFLOW",
                    anchors.of(m.memberSignature() + "|" + expression + "|" + m.context())));
        }
    }

    /**
     * Returns the exact value of a boxed byte, short, int, long or char, and null for anything
     * else, including null, which analyze treats as a variable factor.
     */
    private static BigInteger integral(Object value) {
        if (value instanceof Integer || value instanceof Long
                || value instanceof Short || value instanceof Byte) {
            return BigInteger.valueOf(((Number) value).longValue());
        }
        if (value instanceof Character c) {
            return BigInteger.valueOf(c);
        }
        return null;
    }
}
