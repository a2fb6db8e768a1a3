/*
 * Reports BigDecimal.divide calls with a single divisor whose quotient is not proven to terminate.
 * analyze stops early when PatternSupport.typesAvailable returns false, and otherwise walks the
 * invocation facts. It keeps only BIG_DECIMAL_DIVIDE calls that have a receiver and exactly one
 * argument, and terminatingDivisor inspects the divisor's source text. Any divisor it cannot prove
 * terminating becomes a finding, and one Anchors instance is shared across the whole loop.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.InvocationFact;
import io.lorlato.analysis.java.facts.InvocationKind;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.OperandFact;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code java.call.bigdecimal-divide} — {@code BigDecimal.divide(x)} ohne Scale
 * und Rounding wirft ArithmeticException fuer nicht-terminierende Quotienten
 * (1/3). Ohne Typ-Facts wird nichts gemeldet.
 */
public final class BigDecimalDivideDetector implements Detector {

    public static final String ID = "java.call.bigdecimal-divide";

    /**
     * Matches new BigDecimal(...) or BigDecimal.valueOf(...) around one unsigned decimal literal,
     * with optional quotes, underscores and an L suffix; group 1 captures the digits, and signed
     * or computed arguments never match.
     */
    private static final Pattern WRITTEN_NUMBER = Pattern.compile(
            "(?:new\\s+(?:java\\.math\\.)?BigDecimal|(?:java\\.math\\.)?BigDecimal\\s*\\.\\s*valueOf)"
                    + "\\s*\\(\\s*\"?([0-9_]+(?:\\.[0-9_]+)?)[lL]?\"?\\s*\\)");
    /**
     * Optional qualification, so the bare names ONE, TWO and TEN match as well.
     */
    private static final Pattern CONSTANT = Pattern.compile(
            "(?:(?:java\\.math\\.)?BigDecimal\\s*\\.\\s*)?(?:ONE|TWO|TEN)");

    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(ID,
            "BigDecimal.divide(divisor) without scale or rounding: ArithmeticException "
                    + "for quotients such as 1 / 3.",
            List.of("java.calls.invocations.v1", "java.types.resolved.v1"),
            List.of(), List.of("expression", "dividend", "divisor"));

    @Override
    public DetectorDescriptor descriptor() {
        return DESCRIPTOR;
    }

    // Terminierender Quotient: der Divisor ist eine der Konstanten ONE, TWO, TEN
    // oder eine geschriebene BigDecimal-Zahl, deren unskalierter Wert nur die
    // Primfaktoren 2 und 5 hat (0.5, 0.25, 0.125). Andere Divisoren bleiben gemeldet.
    private static final BigInteger TWO = BigInteger.valueOf(2);
    private static final BigInteger FIVE = BigInteger.valueOf(5);

    static boolean terminatingDivisor(String text) {
        String t = text.strip();
        if (CONSTANT.matcher(t).matches()) {
            return true;
        }
        Matcher matcher = WRITTEN_NUMBER.matcher(t);
        if (!matcher.matches()) {
            return false;
        }
        // new BigDecimal(0.1) nimmt den binaeren Wert des double, nicht die geschriebenen Ziffern
        String digits = matcher.group(1).replace("_", "");
        // Unquoted decimals passed to the constructor are judged on the double's exact binary
        // value, so new BigDecimal(0.5) gives 5 but new BigDecimal(0.1) is not judged as 1.
        boolean fromDouble = t.startsWith("new") && !t.contains("\"") && digits.contains(".");
        BigInteger unscaled = (fromDouble ? new BigDecimal(Double.parseDouble(digits))
                : new BigDecimal(digits)).unscaledValue().abs();
        // A zero divisor counts as non-terminating, so the call is reported.
        if (unscaled.signum() == 0) {
            return false;
        }
        // Strips every factor 2 and then every factor 5; only 1 may remain, so "0.25" goes 25 to 5
        // to 1 and is accepted, while "0.3" leaves 3 and is reported.
        while (unscaled.mod(TWO).signum() == 0) {
            unscaled = unscaled.divide(TWO);
        }
        while (unscaled.mod(FIVE).signum() == 0) {
            unscaled = unscaled.divide(FIVE);
        }
        return unscaled.equals(BigInteger.ONE);
    }

    @Override
    public void analyze(DetectorInput input, DetectorParameters params,
            FindingSink sink, CancelToken cancel) {
        JavaFileFacts facts = input.facts();
        if (!PatternSupport.typesAvailable(facts, sink)) {
            return;
        }
        PatternSupport.Anchors anchors = new PatternSupport.Anchors();
        for (InvocationFact invocation : facts.patterns().invocations()) {
            if (cancel.shouldStop()) {
                return;
            }
            // Calls that pass a scale, rounding mode or MathContext have more than one argument
            // and are skipped here.
            if (invocation.kind() != InvocationKind.BIG_DECIMAL_DIVIDE
                    || invocation.receiver() == null
                    || invocation.arguments().size() != 1) {
                continue;
            }
            OperandFact divisor = invocation.arguments().get(0);
            if (terminatingDivisor(divisor.text())) {
                continue;
            }
            // The expression is rebuilt from the receiver and divisor texts rather than copied
            // from the source, so spacing may differ from the written call.
            String expression = invocation.receiver().text() + ".divide(" + divisor.text() + ")";
            Map<String, Object> ev = new LinkedHashMap<>();
            ev.put("expression", expression);
            ev.put("dividend", invocation.receiver().text());
            ev.put("divisor", divisor.text());
            // The key includes the call's start offset so that separate calls in one member stay
            // distinct, while the anchor text uses only the member and expression.
            sink.finding(PatternSupport.finding(invocation.memberSignature(),
                    invocation.memberSignature() + "/divide@" + invocation.range().startOffset,
                    invocation.range(), invocation.range(), List.of(), ev,
                    PatternSupport.quality(facts, invocation.receiver(), divisor),
                    "BIG_DECIMAL_DIVIDE",
                    anchors.of(invocation.memberSignature() + "|" + expression)));
        }
    }
}
