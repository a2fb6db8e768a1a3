/*
 * Reports calls whose result is discarded on String, BigDecimal, BigInteger and java.time types,
 * whose methods return a new value rather than changing the receiver. analyze needs resolved
 * types, then keeps RESULT_IGNORED invocations whose declaring type falls into a family enabled by
 * typeFamilies. For each one, it cuts the call text from the source by the invocation's offsets
 * for the evidence.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.InvocationFact;
import io.lorlato.analysis.java.facts.InvocationKind;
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
 * A call whose result is discarded on an immutable type: String, BigDecimal/BigInteger and
 * java.time methods return a new value and leave the receiver unchanged.
 */
public final class IgnoredResultDetector implements Detector {

    public static final String ID = "java.call.ignored-result";

    private static final List<String> FAMILIES = List.of("STRING", "BIG_NUMBER", "JAVA_TIME");

    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(
        ID,
        "Discarded results of String, BigDecimal/BigInteger and java.time methods "
            + "that return a new value.",
        List.of("java.calls.invocations.v1", "java.types.resolved.v1"),
        List.of(ParameterSpec.enumList(
            "typeFamilies", FAMILIES, FAMILIES, "Which immutable types to report.")),
        List.of("call", "method", "receiver", "receiverType"));

    @Override
    public DetectorDescriptor descriptor() {
        return DESCRIPTOR;
    }

    /**
     * Returns null for a null type or any type outside the families; the prefix test also covers
     * java.time subpackages such as java.time.format.
     */
    static String family(String type) {
        if ("java.lang.String".equals(type)) {
            return "STRING";
        }
        if ("java.math.BigDecimal".equals(type) || "java.math.BigInteger".equals(type)) {
            return "BIG_NUMBER";
        }
        return type != null && type.startsWith("java.time.") ? "JAVA_TIME" : null;
    }

    @Override
    public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink,
                        CancelToken cancel) {
        JavaFileFacts facts = input.facts();
        if (!PatternSupport.typesAvailable(facts, sink)) {
            return;
        }
        List<String> families = params.getEnumList("typeFamilies");
        PatternSupport.Anchors anchors = new PatternSupport.Anchors();
        for (InvocationFact i : facts.patterns().invocations()) {
            if (cancel.shouldStop()) {
                return;
            }
            String family = family(i.declaringType());
            // A call is kept only if it is a discarded-result invocation on a recognised family
            // that the typeFamilies parameter enables.
            if (i.kind() != InvocationKind.RESULT_IGNORED || family == null
                || !families.contains(family)) {
                continue;
            }
            // Unqualified calls have no receiver fact and are shown as "this".
            String receiver = i.receiver() == null ? "this" : i.receiver().text();
            // The call is cut from the source between the range's start and end offsets, and
            // whitespace runs, line breaks included, become single spaces so multi-line calls read
            // on one line.
            String call = facts.source().text()
                .substring(i.range().startOffset, i.range().endOffset)
                .replaceAll("\\s+", " ");
            Map<String, Object> ev = new LinkedHashMap<>();
            // Text longer than 120 characters is cut to its first 120 and followed by an ellipsis
            // character.
            ev.put("call", call.length() > 120 ? call.substring(0, 120) + "\u2026" : call);
            ev.put("method", i.methodName());
            ev.put("receiver", receiver);
            ev.put("receiverType", PatternSupport.simple(i.declaringType()));
            // The key uses the invocation's start offset; the anchor combines the member signature
            // with receiver and method name, so repeated identical calls share an anchor text that
            // Anchors is left to tell apart.
            sink.finding(PatternSupport.finding(
                i.memberSignature(),
                i.memberSignature() + "/ignored-result@" + i.range().startOffset,
                i.range(), i.range(), List.of(),
                ev, PatternSupport.quality(facts, i.receiver()), "IGNORED_RESULT",
                anchors.of(i.memberSignature() + "|" + receiver + "." + i.methodName())));
        }
    }
}
