package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** ps.setXxx(index, value) on a PreparedStatement; index null when computed. */
public record ParameterBindingFact(String receiverIdentity, Integer index, SourceRange range, String memberSignature) {
}
