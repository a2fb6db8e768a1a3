package io.lorlato.api;

/**
 * A place a finding points at besides its primary range: role "RELATED", snapshot "CURRENT" (the file
 * reviewed) or "BASE" (its old version); index is an element index where the place is one.
 */
public record Location(String path, SourceRange range, Integer index, String role, String snapshot, String label) {
}
