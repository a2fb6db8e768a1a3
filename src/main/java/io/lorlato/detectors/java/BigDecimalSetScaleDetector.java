/*
 * Reports BigDecimal.setScale calls that the fact layer marked BIG_DECIMAL_SET_SCALE, provided
 * they have a receiver and exactly one argument. If resolved types are unavailable it returns
 * before the scan. A call whose argument text contains the receiver followed by .scale() is passed
 * over. Each finding carries the rebuilt call expression, the receiver text and the scale text as
 * evidence.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.InvocationFact;
import io.lorlato.analysis.java.facts.InvocationKind;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.OperandFact;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BigDecimalSetScaleDetector implements Detector {

  public static final String ID = "java.call.bigdecimal-set-scale";

  private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(ID,
      "BigDecimal.setScale(scale) without a rounding mode: ArithmeticException when the "
          + "value has more decimals than the scale.",
      List.of("java.calls.invocations.v1", "java.types.resolved.v1"),
      List.of(),
      List.of("expression", "value", "scale"));

  @Override
  public DetectorDescriptor descriptor() {
    return DESCRIPTOR;
  }

  @Override
  public void analyze(DetectorInput input, DetectorParameters params,
      FindingSink sink, CancelToken cancel) {
    JavaFileFacts facts = input.facts();
    // When PatternSupport.typesAvailable returns false, no invocation is examined.
    if (!PatternSupport.typesAvailable(facts, sink)) return;
    PatternSupport.Anchors anchors = new PatternSupport.Anchors();

    for (InvocationFact i : facts.patterns().invocations()) {
      if (cancel.shouldStop()) return;
      // Calls with no receiver are skipped, and so are calls with any argument count other than
      // one. The two-argument setScale(scale, mode) form therefore never reaches a finding.
      if (i.kind() != InvocationKind.BIG_DECIMAL_SET_SCALE
          || i.receiver() == null || i.arguments().size() != 1) continue;
      OperandFact scale = i.arguments().get(0);
      // setScale(x.scale()) does not change anything
      if (scale.text().replace(" ", "")
          .contains(i.receiver().text().replace(" ", "") + ".scale()")) continue;
      // A receiver text longer than 80 characters is cut to its first 80 plus an ellipsis. The cut
      // text feeds the value, the expression and therefore the anchor.
      String value = i.receiver().text().length() > 80
          ? i.receiver().text().substring(0, 80) + "…" : i.receiver().text();
      // The expression is rebuilt from the operand texts instead of copied from the source, so it
      // shows the cut receiver and a single form of spacing.
      String expression = value + ".setScale(" + scale.text() + ")";
      Map<String, Object> ev = new LinkedHashMap<>();
      ev.put("expression", expression);
      ev.put("value", value);
      ev.put("scale", scale.text());
      // Quality is computed from both the receiver and the scale operand. The key joins the member
      // signature, "/set-scale@" and the start offset.
      sink.finding(PatternSupport.finding(i.memberSignature(),
          i.memberSignature() + "/set-scale@" + i.range().startOffset,
          i.range(), i.range(), List.of(), ev,
          PatternSupport.quality(facts, i.receiver(), scale),
          "BIG_DECIMAL_SET_SCALE",
          anchors.of(i.memberSignature() + "|" + expression)));
    }
  }
}
