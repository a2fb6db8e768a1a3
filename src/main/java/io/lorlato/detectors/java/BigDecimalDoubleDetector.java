/*
 * Reports calls that the fact layer marked BIG_DECIMAL_FROM_DOUBLE. It takes the call's first
 * argument and labels it LITERAL, VARIABLE or EXPRESSION from the operand's element kind. When the
 * literalsOnly parameter is on, every label except LITERAL is dropped. Each finding carries the
 * argument text and its label as evidence, uses the member signature plus the start offset as its
 * key, and gets an anchor from a single Anchors instance made for the call.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.ElementKind;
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
import io.lorlato.rules.spi.ParameterSpec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BigDecimalDoubleDetector implements Detector {

  public static final String ID = "java.bigdecimal.double-constructor";

  /**
   * The descriptor lists the invocation facts it depends on and one boolean parameter that
   * defaults to false. It also names the two evidence keys that analyze writes below.
   */
  private static final DetectorDescriptor DESCRIPTOR =
      PatternSupport.descriptor(ID,
          "new BigDecimal(double): the decimal value inherits the binary floating-point error.",
          List.of("java.calls.invocations.v1"),
          List.of(ParameterSpec.bool("literalsOnly", false,
              "Only report literal arguments such as new BigDecimal(0.1).")),
          List.of("argument", "argumentKind"));

  @Override
  public DetectorDescriptor descriptor() {
    return DESCRIPTOR;
  }

  @Override
  public void analyze(DetectorInput input, DetectorParameters params,
      FindingSink sink, CancelToken cancel) {
    JavaFileFacts facts = input.facts();
    boolean literalsOnly = params.getBoolean("literalsOnly");
    // A new Anchors is made for each analyze call, and every anchor in this call comes from it.
    PatternSupport.Anchors anchors = new PatternSupport.Anchors();

    for (InvocationFact i : facts.patterns().invocations()) {
      if (cancel.shouldStop()) return;
      // A call of this kind with no arguments is skipped, because get(0) below needs at least one.
      if (i.kind() != InvocationKind.BIG_DECIMAL_FROM_DOUBLE || i.arguments().isEmpty()) continue;
      OperandFact arg = i.arguments().get(0);
      // Any element kind other than LITERAL or VARIABLE_READ is labelled EXPRESSION, whatever that
      // kind is.
      String kind = arg.kind() == ElementKind.LITERAL ? "LITERAL"
          : arg.kind() == ElementKind.VARIABLE_READ ? "VARIABLE" : "EXPRESSION";
      if (literalsOnly && !kind.equals("LITERAL")) continue;
      Map<String, Object> ev = new LinkedHashMap<>();
      ev.put("argument", arg.text());
      ev.put("argumentKind", kind);
      // The key joins the member signature and the start offset, for example "m()/bigdecimal@412",
      // so two calls in one member stay apart. The anchor key uses the argument text instead of a
      // position. Quality comes from the facts and the argument operand.
      sink.finding(PatternSupport.finding(i.memberSignature(),
          i.memberSignature() + "/bigdecimal@" + i.range().startOffset,
          i.range(), i.range(), List.of(), ev, PatternSupport.quality(facts, arg),
          "BIG_DECIMAL_FROM_DOUBLE",
          anchors.of(i.memberSignature() + "|" + arg.text())));
    }
  }
}
