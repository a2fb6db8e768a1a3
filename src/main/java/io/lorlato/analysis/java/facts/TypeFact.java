package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** A class declaration. */
public record TypeFact(String name, String superclass, SourceRange equalsRange, boolean declaresHashCode, SourceRange nameRange) {
}
