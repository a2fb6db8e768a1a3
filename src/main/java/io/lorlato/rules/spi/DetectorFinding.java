package io.lorlato.rules.spi;

import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.Location;
import io.lorlato.api.SourceRange;

import java.util.List;
import java.util.Map;

/**
 * One defect: the container it sits in (id, member signature, range), the primary range (and element index),
 * related element indices and locations, evidence, quality, evidence kind and a stable anchor.
 */
public record DetectorFinding(
        String containerId,
        String member,
        SourceRange container,
        SourceRange primary,
        Integer primaryIndex,
        List<Integer> relatedIndices,
        List<Location> related,
        Map<String, Object> evidence,
        AnalysisQuality quality,
        String evidenceKind,
        String anchor) {
}
