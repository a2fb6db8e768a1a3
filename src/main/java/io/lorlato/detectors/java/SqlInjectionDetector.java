/*
 * Reports SQL calls (JDBC, JPA, Hibernate, Spring JDBC) whose text contains injectable,
 * non-constant values. The `origins` and `includeValidated` parameters filter these SQL facts.
 * Each SQL fact from `SecuritySupport.facts` is screened by validation and by where its injectable
 * values come from. A finding is SQL_INJECTION when any injectable value comes from the request,
 * and DYNAMIC_SQL otherwise. The run stops early when resolved types are unavailable or
 * cancellation is requested.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.SecurityFact;
import io.lorlato.analysis.java.facts.SecurityKind;
import io.lorlato.analysis.java.facts.ValueOrigin;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.List;
import java.util.Map;

/** SQL text assembled from request data in JDBC / JPA / Hibernate / Spring JDBC. */
public final class SqlInjectionDetector implements Detector {

    public static final String ID = "java.security.sql-injection";

    /**
     * Origin groups accepted by `origins`; they are compared with `SecuritySupport.group` of each
     * value origin. Only REQUEST is enabled by default.
     */
    private static final List<String> ORIGINS =
        List.of("REQUEST", "METHOD_PARAMETER", "FIELD", "CALL");

    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(
        ID,
        "Non-constant text in SQL given to JDBC, JPA, Hibernate or Spring JDBC "
            + "(request data: injection; other values: dynamic SQL).",
        List.of("java.taint.intra-procedural.v1",
            "java.types.resolved.v1"),
        List.of(
            ParameterSpec.enumList("origins", List.of("REQUEST"), ORIGINS,
                "Where the pasted text comes from: the request, a method parameter, "
                    + "a field or a call."),
            ParameterSpec.bool("includeValidated", false,
                "Also report text that was checked against an allow-list or pattern.")),
        List.of("api", "value", "source", "sourceKind", "sourceName", "sources", "validated"));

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
        if (!PatternSupport.typesAvailable(facts, sink)) {
            return;
        }
        List<String> origins = params.getEnumList("origins");
        boolean includeValidated = params.getBoolean("includeValidated");
        // A single anchor generator is shared by every finding of this run.
        PatternSupport.Anchors anchors = new PatternSupport.Anchors();

        for (SecurityFact f : SecuritySupport.facts(facts, SecurityKind.SQL)) {
            if (cancel.shouldStop()) {
                return;
            }
            // Checked over all origins, not just the enabled ones, so request data decides the
            // finding kind.
            boolean request = f.origins().stream()
                .anyMatch(o -> o.injectable() && o.kind().request());
            // A fact with any injectable request origin is dropped entirely when REQUEST is
            // disabled, even if it also has enabled origins. For example, with origins=[FIELD], a
            // query mixing a request parameter and a field is skipped.
            if (request && !origins.contains("REQUEST")) {
                continue;
            }
            if (f.validated() && !includeValidated) {
                continue;
            }
            // Only injectable origins in enabled groups become evidence and related locations. A
            // fact with none of them is skipped.
            List<ValueOrigin> relevant = f.origins().stream()
                .filter(o -> o.injectable() && origins.contains(SecuritySupport.group(o)))
                .toList();
            if (relevant.isEmpty()) {
                continue;
            }
            Map<String, Object> ev = SecuritySupport.taintEvidence(f, relevant);
            // The anchor combines member, API and the evidence `value`, so it does not depend on
            // offsets.
            sink.finding(SecuritySupport.finding(
                facts, f, "sql",
                SecuritySupport.container(facts, f),
                SecuritySupport.originLocations(facts, relevant),
                ev,
                request ? "SQL_INJECTION" : "DYNAMIC_SQL",
                anchors.of(f.memberSignature() + "|sql|" + f.api() + "|" + ev.get("value"))));
        }
    }
}
