/*
 * Walks the file's self-assignment facts and classifies each target as its read kind's name,
 * ARRAY_ELEMENT or OTHER. Kinds disabled by the two parameters are dropped, and one finding is
 * emitted for each remaining fact with target, kind and shadowed-field evidence. The cancel token
 * is checked before each fact, so a stopped run returns with earlier findings already sent to the
 * sink. A single Anchors instance is shared by the whole loop.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.SelfAssignmentFact;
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

/** Flags {@code x = x} / {@code this.f = this.f}: the assignment is a silent no-op. */
public final class SelfAssignmentDetector implements Detector {

    public static final String ID = "java.assignment.self";

    /**
     * The evidence keys declared last match the three keys put into the map in analyze, and both
     * parameters default to true.
     */
    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(ID,
            "Assignments whose target and value are the same variable, field or array element.",
            List.of("java.ast.statements.v1", "java.symbol.identity.v1"),
            List.of(
                    ParameterSpec.bool("reportArrayElements", true, "Also report a[i] = a[i]."),
                    ParameterSpec.bool("reportFields", true, "Also report this.f = this.f and static fields.")),
            List.of("target", "targetKind", "shadowedField"));

    @Override
    public DetectorDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink, CancelToken cancel) {
        JavaFileFacts facts = input.facts();
        PatternSupport.Anchors anchors = new PatternSupport.Anchors();
        for (SelfAssignmentFact selfAssignment : facts.patterns().selfAssignments()) {
            if (cancel.shouldStop()) {
                return;
            }
            // A target with a read takes that read kind's name. Without a read it is ARRAY_ELEMENT
            // only when its text contains "[", so "a[i]" gives ARRAY_ELEMENT and anything else
            // gives OTHER.
            String kind = selfAssignment.target().read() != null
                    ? selfAssignment.target().read().kind().name() : "ARRAY_ELEMENT";
            if (selfAssignment.target().read() == null && !selfAssignment.target().text().contains("[")) {
                kind = "OTHER";
            }
            if (kind.equals("ARRAY_ELEMENT") && !params.getBoolean("reportArrayElements")) {
                continue;
            }
            // This filter applies to every read kind whose name ends in "_FIELD". OTHER targets
            // are never filtered by either parameter.
            if (kind.endsWith("_FIELD") && !params.getBoolean("reportFields")) {
                continue;
            }
            Map<String, Object> ev = new LinkedHashMap<>();
            ev.put("target", selfAssignment.target().text());
            ev.put("targetKind", kind);
            // A missing shadowed field is stored as empty text so the key is always present in the
            // evidence.
            ev.put("shadowedField", selfAssignment.shadowedField() == null ? "" : selfAssignment.shadowedField());
            // The assignment's range serves as both container and primary location. The key joins
            // the signature with the start offset, and the anchor input joins the signature and
            // target text with "|".
            sink.finding(PatternSupport.finding(selfAssignment.memberSignature(),
                    selfAssignment.memberSignature() + "/self-assignment@" + selfAssignment.range().startOffset,
                    selfAssignment.range(), selfAssignment.range(), List.of(), ev,
                    PatternSupport.quality(facts, selfAssignment.target(), selfAssignment.value()),
                    "SELF_ASSIGNMENT",
                    anchors.of(selfAssignment.memberSignature() + "|" + selfAssignment.target().text())));
        }
    }
}
