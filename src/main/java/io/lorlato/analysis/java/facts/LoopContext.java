package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** The innermost loop around a fact: kind, header (its text up to the body), range, fixedCount (-1 unless constant). */
public record LoopContext(LoopKind kind, String header, SourceRange range, int fixedCount) {
}
