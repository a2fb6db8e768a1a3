/*
 * Reports precomputed lifecycle facts of one contract kind, chosen by the kind parameter, for a
 * single Java file. analyze keeps the facts whose kind string equals the parameter and turns each
 * into a finding whose rule code is the kind itself, with subject, detail and kind as evidence.
 * The adviceMode parameter matters only for TRANSACTION_SELF, where ASPECTJ produces no findings
 * at all.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.LifecycleFact;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.List;
import java.util.Map;

/** Umbrella detector for the lifecycle/contract checks. The contract checked is chosen by the
 *  {@code kind} parameter. */
public final class LifecycleDetector implements Detector {

    public static final String ID = "java.lifecycle.contract";

    /**
     * Version 1.1.0. Kind defaults to INTERRUPT, so one configured instance checks exactly one
     * contract.
     */
    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(
            ID, "1.1.0",
            "Interrupt preservation, exception-safe cleanup, collection/stream lifecycle and transactional proxy calls.",
            List.of("java.ast.statements.v1", "java.types.resolved.v1"),
            List.of(
                    ParameterSpec.enumOf("kind", "INTERRUPT",
                            List.of("INTERRUPT", "LOCK_RELEASE", "FIXED_LIST", "STREAM_REUSE",
                                    "THREADLOCAL_CLEANUP", "TRANSACTION_SELF"),
                            "Contract to check."),
                    ParameterSpec.enumOf("adviceMode", "PROXY", List.of("PROXY", "ASPECTJ"),
                            "Spring advice mode; ASPECTJ disables proxy self-invocation findings.")),
            List.of("subject", "detail", "kind"));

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
        String kind = params.getEnum("kind");
        // The ASPECTJ check runs after the types check but before any fact is read; other kinds
        // ignore adviceMode.
        if (kind.equals("TRANSACTION_SELF")
                && params.getEnum("adviceMode").equals("ASPECTJ")) {
            return;
        }
        PatternSupport.Anchors anchors = new PatternSupport.Anchors();
        for (LifecycleFact fact : facts.patterns().lifecycle()) {
            if (cancel.shouldStop()) {
                return;
            }
            // Exact string equality, so fact kinds must use the same upper-case names as the enum
            // values.
            if (!kind.equals(fact.kind())) {
                continue;
            }
            // The same anchor string serves as both finding id and anchor. Map.of rejects null
            // values, so each fact must supply a subject and detail.
            String anchor = anchors.of(fact.memberSignature() + "|" + kind + "|" + fact.subject());
            sink.finding(PatternSupport.finding(
                    fact.memberSignature(), anchor, fact.range(), fact.primary(),
                    List.of(),
                    Map.of("subject", fact.subject(), "detail", fact.detail(), "kind", kind),
                    PatternSupport.quality(facts), kind, anchor));
        }
    }
}
