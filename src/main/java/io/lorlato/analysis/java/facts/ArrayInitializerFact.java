package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

import java.util.List;

/** An array initializer and its direct elements. */
public record ArrayInitializerFact(String id, String memberSignature, SourceRange range, int length, boolean malformed, String arrayType,
        List<ElementFact> elements) {
}
