/*
 * Reports native deserialization calls whose input may come from outside. If
 * PatternSupport.typesAvailable says types are not available, the method returns without scanning.
 * Otherwise each deserialization fact is checked in turn. Facts whose details mention a filter or
 * resolveClass are skipped. The fact's origins are narrowed to the configured groups, and each
 * fact that keeps at least one origin produces one finding. Cancellation is checked before each
 * fact.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.SecurityFact;
import io.lorlato.analysis.java.facts.SecurityKind;
import io.lorlato.analysis.java.facts.ValueOrigin;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.List;
import java.util.Map;

/** Native deserialization of data coming from outside flows. */
public final class DeserializationDetector implements Detector {

  public static final String ID = "java.security.deserialization";

  /**
   * Default origin groups for the origins parameter; these strings are compared with
   * SecuritySupport.group of each ValueOrigin.
   */
  private static final List<String> ORIGINS = List.of("REQUEST", "NETWORK", "METHOD_PARAMETER",
      "FIELD", "CALL", "FILE");

  private static final DetectorDescriptor DESCRIPTOR =
      PatternSupport.descriptor(ID,
          "readObject on an ObjectInputStream (or XMLDecoder) over data from the request, the network,"
              + " a parameter, field or call.",
          List.of("java.taint.intra-procedural.v1", "java.types.resolved.v1"),
          List.of(ParameterSpec.enumList("origins",
              List.of("REQUEST", "NETWORK", "METHOD_PARAMETER", "FIELD", "CALL"), ORIGINS,
              "Where the deserialized bytes may come from.")),
          List.of("api", "value", "source", "sourceKind", "sourceName", "sources", "validated"));

  @Override
  public DetectorDescriptor descriptor() {
    return DESCRIPTOR;
  }

  @Override
  public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink,
      CancelToken cancel) {
    JavaFileFacts facts = input.facts();
    if (!PatternSupport.typesAvailable(facts, sink)) {
      return;
    }
    List<String> origins = params.getEnumList("origins");
    PatternSupport.Anchors anchors = new PatternSupport.Anchors();
    for (SecurityFact f :
        SecuritySupport.facts(facts, SecurityKind.DESERIALIZATION)) {
      if (cancel.shouldStop()) {
        return;
      }
      // This is a substring test on the details, so any detail text containing "filter" or
      // "resolveClass" makes the fact be skipped.
      if (f.details().contains("filter") || f.details().contains("resolveClass")) {
        continue;
      }
      // Example: with origins set to [REQUEST], a fact whose origins fall in the groups FIELD and
      // REQUEST keeps only the REQUEST origin, and the finding code becomes
      // DESERIALIZATION_REQUEST.
      List<ValueOrigin> relevant = f.origins().stream()
          .filter(o -> origins.contains(SecuritySupport.group(o))).toList();
      if (relevant.isEmpty()) {
        continue;
      }
      Map<String, Object> ev = SecuritySupport.taintEvidence(f, relevant);
      // Only the first relevant origin's group goes into the finding code. The anchor key joins
      // the member signature with the evidence value.
      sink.finding(SecuritySupport.finding(facts, f, "deserialization",
          SecuritySupport.container(facts, f), SecuritySupport.originLocations(facts, relevant), ev,
          "DESERIALIZATION_" + SecuritySupport.group(relevant.get(0)),
          anchors.of(f.memberSignature() + "|deserialization|" + ev.get("value"))));
    }
  }
}
