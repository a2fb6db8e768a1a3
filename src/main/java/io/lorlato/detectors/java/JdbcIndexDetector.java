/*
 * Reports JDBC invocations that the fact extractor tagged as JDBC_INDEX and whose first argument
 * is a constant Integer. Each one becomes a finding with evidence for the call text, the index and
 * the declaring interface. Like the other pattern detectors, it gives up when resolved types are
 * missing, checks for cancellation on each invocation and shares one Anchors instance across the
 * file.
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

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** JDBC parameter/column indices below 1, such as {@code rs.getString(0)}; JDBC counts from 1. */
public final class JdbcIndexDetector implements Detector {

    public static final String ID = "java.jdbc.column-index";

    /**
     * Takes no parameters, so analyze ignores params; the evidence keys match those analyze
     * writes.
     */
    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(
            ID, "A JDBC column or parameter index below 1 (rs.getString(0), ps.setString(0, x)); JDBC counts from 1.",
            List.of("java.calls.invocations.v1", "java.types.resolved.v1"),
            List.of(),
            List.of("call", "index", "interface"));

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
        PatternSupport.Anchors anchors = new PatternSupport.Anchors();
        for (InvocationFact i : facts.patterns().invocations()) {
            if (cancel.shouldStop()) {
                return;
            }
            // The instanceof pattern binds the constant value to index. Calls with no arguments,
            // or whose first argument is not a constant Integer, are skipped before get(0) could
            // fail on an empty list.
            if (i.kind() != InvocationKind.JDBC_INDEX
                    || i.arguments().isEmpty()
                    || !(i.arguments().get(0).constantValue() instanceof Integer index)) {
                continue;
            }
            OperandFact first = i.arguments().get(0);
            // The call is sliced from the file text by the invocation's range, and runs of
            // whitespace collapse to a single space, so a call split over several lines reads as
            // one line.
            String call = facts.source().text()
                    .substring(i.range().startOffset, i.range().endOffset)
                    .replaceAll("\\s+", " ");
            Map<String, Object> ev = new LinkedHashMap<>();
            // A 150-character call keeps its first 120 characters and gains an ellipsis; shorter
            // calls are kept whole.
            ev.put("call", call.length() > 120 ? call.substring(0, 120) + "…" : call);
            // A literal 0 is shown as "0", while a named constant whose value is 0, such as START,
            // is shown as "START (0)" so the resolved value is visible.
            ev.put("index", first.text().equals(String.valueOf(index))
                    ? first.text() : first.text() + " (" + index + ")");
            ev.put("interface", PatternSupport.simple(i.declaringType()));
            // The primary range covers the whole call and the secondary range covers only the
            // first argument. The anchor key uses the receiver text (empty when there is no
            // receiver), the method name and the index value.
            sink.finding(PatternSupport.finding(
                    i.memberSignature(),
                    i.memberSignature() + "/jdbc-index@" + i.range().startOffset,
                    i.range(), first.range(), List.of(),
                    ev, PatternSupport.quality(facts, i.receiver(), first),
                    "JDBC_INDEX",
                    anchors.of(i.memberSignature() + "|"
                            + (i.receiver() == null ? "" : i.receiver().text())
                            + "." + i.methodName() + "|" + index)));
        }
    }
}
