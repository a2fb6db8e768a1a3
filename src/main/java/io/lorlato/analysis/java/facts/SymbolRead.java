package io.lorlato.analysis.java.facts;

import io.lorlato.api.AnalysisQuality;

/**
 * A read of a variable or field: identity is stable per symbol, and null where it is not proven (an instance
 * field read through a receiver other than this, or no binding); unavailableReason says why.
 */
public record SymbolRead(
        String name,
        String display,
        RefKind kind,
        String identity,
        ReceiverKind receiverKind,
        boolean constant,
        AnalysisQuality quality,
        String unavailableReason) {

    public boolean hasIdentity() {
        return identity != null;
    }
}
