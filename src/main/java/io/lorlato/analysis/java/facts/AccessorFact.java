package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

import java.util.List;

/** A getter or setter and the field it returns or assigns. */
public record AccessorFact(AccessorKind kind, String property, String field, SourceRange fieldRange, List<String> classFields,
        String parameter, String assignedFrom, boolean assignedFromParameter, String memberSignature) {
}
