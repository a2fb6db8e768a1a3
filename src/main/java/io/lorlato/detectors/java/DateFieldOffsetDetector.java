/*
 * Reports expression facts of kind DATE_FIELD_OFFSET whose field (contextType) and use (context)
 * are both among the values enabled by two enum-list parameters. When YEAR is enabled and the
 * analysis is syntax-only, a TYPES_UNAVAILABLE limitation is recorded before the scan. Unlike
 * detectors that return early in that case, the scan still runs. Each finding carries the
 * expression's source text, its left operand's text, the field and the use.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.ExpressionFact;
import io.lorlato.analysis.java.facts.ExpressionKind;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DateFieldOffsetDetector implements Detector {

  public static final String ID = "java.call.date-field-offset";

  /**
   * This list serves both as the allowed values and as the default for "fields", so MONTH and YEAR
   * are both on unless configured otherwise.
   */
  private static final List<String> FIELDS = List.of("MONTH", "YEAR");
  private static final List<String> USES = List.of(
      "CONCATENATED", "FORMATTED", "COMPARED", "SET", "CONSTRUCTED", "KEY");
  /**
   * The default uses are the allowed uses without KEY, so KEY is reported only when a
   * configuration lists it.
   */
  private static final List<String> DEFAULT_USES = List.of(
      "CONCATENATED", "FORMATTED", "COMPARED", "SET", "CONSTRUCTED");

  private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(ID, "1.1.0",
      "Zero-based Calendar months and Date years minus 1900 shown or compared as if they were "
          + "the calendar values.",
      List.of("java.ast.expressions.v1"),
      List.of(
          ParameterSpec.enumList("fields", FIELDS, FIELDS,
              "MONTH: Calendar.MONTH and Date.getMonth(); YEAR: Date.getYear() and the Date constructors."),
          ParameterSpec.enumList("uses", DEFAULT_USES, USES,
              "Which uses to report: concatenated, formatted (print, format, append, valueOf), "
                  + "compared with 12 or a four-digit year, 12 set as a month, constructed; "
                  + "KEY (not by default): concatenated or formatted text that is only compared "
                  + "(equals, compareTo) with text made the same way from the same field, so "
                  + "that both sides carry the same offset.")),
      List.of("expression", "call", "field", "use"));

  @Override
  public DetectorDescriptor descriptor() {
    return DESCRIPTOR;
  }

  @Override
  public void analyze(DetectorInput input, DetectorParameters params,
      FindingSink sink, CancelToken cancel) {
    JavaFileFacts facts = input.facts();
    List<String> fields = params.getEnumList("fields");
    List<String> uses = params.getEnumList("uses");
    // The limitation is recorded only when YEAR is among the fields, so a MONTH-only configuration
    // gets none. Its location is lines.range(0, 0).
    if (fields.contains("YEAR") && facts.quality() == AnalysisQuality.SYNTAX_ONLY) {
      sink.limitation("TYPES_UNAVAILABLE",
          "static types are not resolved (syntax-only analysis); java.util.Date calls are not checked",
          facts.lines().range(0, 0));
    }
    PatternSupport.Anchors anchors = new PatternSupport.Anchors();

    for (ExpressionFact e : facts.patterns().expressions()) {
      if (cancel.shouldStop()) return;
      if (e.kind() != ExpressionKind.DATE_FIELD_OFFSET) continue;
      // The field and the use are compared as plain strings against the parameter lists. A fact
      // whose values lie outside those lists is never reported.
      if (!fields.contains(e.contextType()) || !uses.contains(e.context())) continue;
      String expression = facts.source().text().substring(e.range().startOffset,
          e.range().endOffset).replaceAll("\\s+", " ");
      Map<String, Object> ev = new LinkedHashMap<>();
      ev.put("expression", expression.length() > 120 ? expression.substring(0, 120) + "…" : expression);
      ev.put("call", e.left().text());
      ev.put("field", e.contextType());
      ev.put("use", e.context());
      // The primary range is the whole expression, the secondary range is the left operand, and
      // quality comes from the facts alone. The anchor key joins member, field and left-operand
      // text, so identical calls in one member pass the same key to anchors.of.
      sink.finding(PatternSupport.finding(e.memberSignature(),
          e.memberSignature() + "/date-offset@" + e.range().startOffset,
          e.range(), e.left().range(), List.of(), ev,
          PatternSupport.quality(facts), "DATE_FIELD_OFFSET",
          anchors.of(e.memberSignature() + "|" + e.contextType() + "|" + e.left().text())));
    }
  }
}
