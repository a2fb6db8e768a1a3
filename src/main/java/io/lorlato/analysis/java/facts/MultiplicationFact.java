package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

import java.util.List;

/** An int product converted to a wider type only after it is computed. */
public record MultiplicationFact(OperandFact product, List<OperandFact> factors, String contextType, String context, SourceRange range,
        String memberSignature) {
}
