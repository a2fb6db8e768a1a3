/*
 * Reports logger calls whose message argument is built by string concatenation, using invocation
 * facts already classified as LOG_CONCATENATION. analyze filters those facts, optionally keeping
 * only calls made inside a loop. For each one it records a shortened call text, the level taken
 * from the method name, the full message, and whether the logger's package supports parameterized
 * messages.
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

/** String built by concatenation passed to a logger call without a guard. */
public final class LogConcatenationDetector implements Detector {

    public static final String ID = "java.log.unguarded-concatenation";

    /**
     * Needs the loop-work capability because the inLoop evidence and the onlyInLoops filter read
     * each fact's loop.
     */
    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(
            ID, "Debug/trace log messages built by string concatenation without a level check (isDebugEnabled, placeholders).",
            List.of("java.ast.loop-work.v1", "java.types.resolved.v1"),
            List.of(ParameterSpec.bool("onlyInLoops", false,
                    "Report only messages built inside a loop.")),
            List.of("call", "logger", "level", "message", "inLoop", "placeholders"));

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
        boolean onlyInLoops = params.getBoolean("onlyInLoops");
        PatternSupport.Anchors anchors = new PatternSupport.Anchors();
        for (InvocationFact i : facts.patterns().invocations()) {
            if (cancel.shouldStop()) {
                return;
            }
            // The message is argument 0, so calls with no arguments are skipped. With onlyInLoops
            // set, calls outside any loop are dropped as well.
            if (i.kind() != InvocationKind.LOG_CONCATENATION
                    || i.arguments().isEmpty()
                    || (onlyInLoops && i.loop() == null)) {
                continue;
            }
            // When there is no receiver, the simple name of the declaring type stands in for the
            // logger text.
            String logger = i.receiver() == null ? PatternSupport.simple(i.declaringType())
                    : i.receiver().text();
            String message = i.arguments().get(0).text();
            Map<String, Object> ev = new LinkedHashMap<>();
            // Messages over 120 characters are cut to 119 plus an ellipsis in the call text only;
            // the message key keeps the full text.
            ev.put("call", logger + "." + i.methodName() + "("
                    + (message.length() <= 120 ? message : message.substring(0, 119) + "…") + ")");
            ev.put("logger", PatternSupport.simple(i.declaringType()));
            ev.put("level", i.methodName());
            ev.put("message", message);
            ev.put("inLoop", i.loop() != null);
            // whether the logger API offers parameterized messages (SLF4J, Log4j 2)
            ev.put("placeholders", i.declaringType() != null
                    && (i.declaringType().startsWith("org.slf4j.")
                        || i.declaringType().startsWith("org.apache.logging.log4j.")));
            // The id combines member and start offset, quality is judged from the receiver, and
            // the anchor uses the full message so equal calls in one member share a key.
            sink.finding(PatternSupport.finding(
                    i.memberSignature(),
                    i.memberSignature() + "/log@" + i.range().startOffset,
                    i.range(), i.range(), List.of(), ev,
                    PatternSupport.quality(facts, i.receiver()),
                    "LOG_CONCATENATION",
                    anchors.of(i.memberSignature() + "|" + logger + "." + i.methodName() + "|" + message)));
        }
    }
}
