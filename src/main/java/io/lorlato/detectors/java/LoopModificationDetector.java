/*
 * Reports method calls that the fact extractor tagged as changing a collection inside a for-each
 * loop over it. For each tagged call that has a receiver, it builds evidence from the call's
 * source text and the loop expression. It also derives the underlying collection name by stripping
 * a trailing map view call, and adds a related location pointing at the iterated expression. It
 * shares the same cancellation, type-availability and per-file Anchors handling as the sibling
 * detectors.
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

/** Collection structurally modified while iterated by for-each. */
public final class LoopModificationDetector implements Detector {

    public static final String ID = "java.loop.collection-modification";

    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(
            ID, "A for-each loop changes the collection it iterates over (ConcurrentModificationException), unless the loop ends right after.",
            List.of("java.calls.invocations.v1", "java.types.resolved.v1"),
            List.of(),
            List.of("collection", "method", "call", "loop"));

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
            // A receiver is required because its text and range feed the loop evidence, the
            // related location and the quality score below.
            if (i.kind() != InvocationKind.COLLECTION_CHANGED_IN_LOOP || i.receiver() == null) {
                continue;
            }
            String call = facts.source().text()
                    .substring(i.range().startOffset, i.range().endOffset)
                    .replaceAll("\\s+", " ");
            // For this kind of invocation, the receiver text serves as the loop's iterated
            // expression in both the "loop" evidence and the collection name.
            String loop = i.receiver().text();
            // name the map behind a keySet()/values()/entrySet() view: for (... : map.keySet()) { map.remove(...) }
            String collection = loop.replaceAll("\\s*\\.\\s*(keySet|values|entrySet)\\s*\\(\\s*\\)$", "");
            Map<String, Object> ev = new LinkedHashMap<>();
            ev.put("collection", collection);
            ev.put("method", i.methodName());
            // Truncated the same way as the JDBC call text: the first 120 characters plus an
            // ellipsis.
            ev.put("call", call.length() > 120 ? call.substring(0, 120) + "…" : call);
            ev.put("loop", loop);
            // The anchor key holds only the collection and method name, so two remove calls on the
            // same collection within one member build identical key strings, whatever their
            // offsets.
            sink.finding(PatternSupport.finding(
                    i.memberSignature(),
                    i.memberSignature() + "/loop-change@" + i.range().startOffset,
                    i.range(), i.range(),
                    List.of(PatternSupport.related(facts, i.receiver().range(), "iterated here")),
                    ev, PatternSupport.quality(facts, i.receiver()),
                    "COLLECTION_CHANGED_IN_LOOP",
                    anchors.of(i.memberSignature() + "|" + collection + "." + i.methodName())));
        }
    }
}
