package io.lorlato.api;

/** Asked by a detector between facts: true when the run should stop early. */
@FunctionalInterface
public interface CancelToken {

    boolean shouldStop();
}
