package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** A broken lifecycle contract (kind is the contract's name). */
public record LifecycleFact(String kind, String subject, String detail, SourceRange range, SourceRange primary,
        String memberSignature) {
}
