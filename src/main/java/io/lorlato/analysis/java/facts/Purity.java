package io.lorlato.analysis.java.facts;

/** Whether an expression may be evaluated twice: PURE (no call, no side effect), GETTER_CALLS (only getters and side-effect-free library methods), IMPURE. */
public enum Purity {
    PURE,
    GETTER_CALLS,
    IMPURE
}
