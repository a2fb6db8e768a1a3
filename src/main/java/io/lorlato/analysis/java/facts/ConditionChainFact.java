package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

import java.util.List;

/** An if / else-if chain of two or more conditions. */
public record ConditionChainFact(List<OperandFact> conditions, SourceRange range, String memberSignature) {
}
