/*
 * Reports statements that construct a Throwable and discard it without `throw`. Detection relies
 * on THROWABLE_NOT_THROWN invocation facts. Each finding records the exception's simple type name
 * and the source text of the expression, normalised and shortened for display. The anchor is built
 * from member and exception type only.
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

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** {@code new SomeException(..);} without {@code throw}. */
public final class UnthrownExceptionDetector implements Detector {

    public static final String ID = "java.statement.unthrown-exception";

    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(
        ID,
        "A statement that creates an exception without throwing it (new IllegalArgumentException(..); without throw).",
        List.of("java.calls.invocations.v1"),
        List.of(),
        List.of("exception", "expression"));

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
        PatternSupport.Anchors anchors = new PatternSupport.Anchors();
        for (InvocationFact i : facts.patterns().invocations()) {
            if (cancel.shouldStop()) {
                return;
            }
            // All other invocation kinds are ignored; this detector has no parameters.
            if (i.kind() != InvocationKind.THROWABLE_NOT_THROWN) {
                continue;
            }
            // The expression is cut from the file text by the fact's offsets. Runs of whitespace
            // are collapsed to a single space, so a constructor spread over several lines appears
            // on one line.
            String expression = facts.source().text()
                .substring(i.range().startOffset, i.range().endOffset)
                .replaceAll("\\s+", " ");
            Map<String, Object> ev = new LinkedHashMap<>();
            ev.put("exception", PatternSupport.simple(i.declaringType()));
            // Expressions longer than 120 characters are truncated: a 150-character expression
            // becomes its first 120 characters followed by "…".
            ev.put("expression", expression.length() > 120
                ? expression.substring(0, 120) + "…" : expression);
            // The id carries the expression offset, while the anchor holds only member and `new`
            // plus the simple type name.
            sink.finding(PatternSupport.finding(
                i.memberSignature(),
                i.memberSignature() + "/unthrown@" + i.range().startOffset,
                i.range(), i.range(),
                List.of(),
                ev,
                PatternSupport.quality(facts),
                "EXCEPTION_NOT_THROWN",
                anchors.of(i.memberSignature() + "|new " + PatternSupport.simple(i.declaringType()))));
        }
    }
}
