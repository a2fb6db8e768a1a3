package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** An assignment whose target and value are the same variable. */
public record SelfAssignmentFact(OperandFact target, OperandFact value, String shadowedField, SourceRange range, String memberSignature) {
}
