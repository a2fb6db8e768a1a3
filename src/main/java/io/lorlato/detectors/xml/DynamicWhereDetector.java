/*
 * Turns the mapper XML facts attached to the input into findings. DynamicWhereAnalyzer works out
 * the limitations, unresolved statements and risks in one call, and analyze passes them to the
 * sink in that order: limitations, then notes, then one finding per risk.
 */
package io.lorlato.detectors.xml;

import io.lorlato.analysis.mybatis.DynamicWhereAnalyzer;
import io.lorlato.analysis.mybatis.MapperFacts;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.catalog.SemVer;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorFinding;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;

import java.util.List;
import java.util.Map;

/** Dynamic UPDATE/DELETE predicates that disappear when input properties are null. */
public final class DynamicWhereDetector implements Detector {

  public static final String ID = "xml.mybatis.dynamic-where";

  /**
   * Requires the substitutions catalog, declares no parameters, and names the three evidence keys
   * that analyze puts into each finding.
   */
  private static final DetectorDescriptor DESCRIPTOR = new DetectorDescriptor(ID,
      SemVer.parse("1.1.0"),
      "An UPDATE/DELETE whose dynamic predicates disappear for null input properties.",
      List.of("xml.mybatis.substitutions.v1"), List.of(),
      List.of("statement", "sql", "witness"), "mapper-xml-facts-1",
      DetectorDescriptor.InputKind.SINGLE_SNAPSHOT, "BUILTIN");

  @Override
  public DetectorDescriptor descriptor() {
    return DESCRIPTOR;
  }

  @Override
  public void analyze(DetectorInput input, DetectorParameters parameters, FindingSink sink,
      CancelToken cancel) {
    MapperFacts mapper = input.extra(MapperFacts.class).orElse(null);
    // Without mapper facts there is nothing to analyze, so one limitation is reported and no
    // findings or notes follow.
    if (mapper == null) {
      sink.limitation("MAPPER_FACTS_UNAVAILABLE", "Mapper XML facts unavailable", null);
      return;
    }
    DynamicWhereAnalyzer.Result analysis = DynamicWhereAnalyzer.analyze(mapper);
    for (String limitation : analysis.limitations()) {
      sink.limitation("MAPPER_MALFORMED", limitation, null);
    }
    for (String statement : analysis.unresolved()) {
      sink.note("DYNAMIC_SQL_UNRESOLVED", statement, null);
    }
    for (DynamicWhereAnalyzer.Risk risk : analysis.risks()) {
      // Cancellation is checked only between risks, so limitations and notes already sent stay in
      // the sink.
      if (cancel.shouldStop()) {
        return;
      }
      MapperFacts.Statement statement = risk.statement();
      String signature = statement.signature(mapper.namespace());
      // The anchor is the statement signature plus a fixed rule suffix, and it serves as both the
      // finding id and the final key argument.
      String anchor = signature + "|dynamic-where";
      // The statement's range is passed for both ranges. Map.of rejects null values, so the
      // signature, SQL and witness must all be non-null here.
      sink.finding(new DetectorFinding(anchor, signature, statement.range(), statement.range(), null,
          List.of(), List.of(), Map.of("statement", signature, "sql", risk.sql(),
              "witness", risk.witness()), input.facts().quality(), "DYNAMIC_WHERE", anchor));
    }
  }
}
