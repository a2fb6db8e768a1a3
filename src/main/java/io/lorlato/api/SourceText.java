package io.lorlato.api;

/** The text of a reviewed file; revision is null for a file read from disk. */
public record SourceText(String text, String revision) {
}
