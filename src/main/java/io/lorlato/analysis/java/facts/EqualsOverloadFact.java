package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** An equals method whose one parameter is not Object. */
public record EqualsOverloadFact(String declaringType, String parameterType, SourceRange range, boolean equalsObject,
        String memberSignature) {
}
