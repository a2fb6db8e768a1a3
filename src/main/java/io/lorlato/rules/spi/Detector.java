package io.lorlato.rules.spi;

import io.lorlato.api.CancelToken;

/** One rule: reads the facts of a file and reports to the sink. */
public interface Detector {

    DetectorDescriptor descriptor();

    void analyze(DetectorInput input, DetectorParameters params, FindingSink sink, CancelToken cancel);
}
