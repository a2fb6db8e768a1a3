package io.lorlato.analysis.java.facts;

/** Where a value comes from; the request kinds answer true to {@link #request()}. */
public enum OriginKind {
    REQUEST_PARAMETER(true),
    REQUEST_HEADER(true),
    REQUEST_COOKIE(true),
    REQUEST_BODY(true),
    REQUEST_PATH(true),
    NETWORK(false),
    METHOD_PARAMETER(false),
    FIELD(false),
    CALL(false),
    FILE(false);

    private final boolean request;

    OriginKind(boolean request) {
        this.request = request;
    }

    public boolean request() {
        return request;
    }
}
