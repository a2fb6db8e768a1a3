package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

import java.util.List;

/** An ordered container of direct operands (array initializer, addition chain, call arguments). */
public record AggregationFact(String id, AggregationKind kind, String memberSignature, SourceRange range, List<ElementFact> operands) {
}
