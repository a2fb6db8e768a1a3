package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** Where (part of) a value comes from. */
public record ValueOrigin(OriginKind kind, String name, String text, SourceRange range, boolean injectable) {
}
