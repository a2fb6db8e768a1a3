package io.lorlato.analysis.java.facts;

/** The receiver of a field read: none (locals, parameters), static, this (implicit or explicit), or another object not proven the same (UNPROVEN). */
public enum ReceiverKind {
    NONE,
    STATIC,
    THIS,
    UNPROVEN
}
