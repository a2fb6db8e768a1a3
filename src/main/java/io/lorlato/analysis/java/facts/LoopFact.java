package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

import java.util.List;

/** A for loop whose update changes none of the variables its condition tests. */
public record LoopFact(List<String> loopVariables, List<String> updatedVariables, SourceRange range,
        SourceRange conditionRange, SourceRange updateRange, String memberSignature) {
}
