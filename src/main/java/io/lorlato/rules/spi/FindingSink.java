package io.lorlato.rules.spi;

import io.lorlato.api.SourceRange;

/** Where a detector reports: findings, limitations (what it could not check) and notes. */
public interface FindingSink {

    void finding(DetectorFinding finding);

    void limitation(String code, String message, SourceRange range);

    void note(String code, String message, SourceRange range);
}
