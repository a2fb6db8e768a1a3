package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

import java.util.List;

/** A security-relevant call or declaration, with the origins of the value that reaches it. */
public record SecurityFact(SecurityKind kind, String api, OperandFact value, List<ValueOrigin> origins, List<String> details,
        boolean validated, SourceRange range, SourceRange primary, String memberSignature) {
}
