/*
 * Turns the double-checked-locking facts found in statements into findings. Each fact whose field
 * is resolved and not volatile produces one finding at the assignment. The finding carries related
 * locations for the outer check and the inner check inside the synchronized block. The evidence
 * records the field name and the simple name of its type.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.DoubleCheckedLockingFact;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Broken double-checked locking: a field is tested, then tested again inside the synchronized block
 * guarding its assignment. Correct only when the field is volatile
 * ({@code if (x == null) synchronized (..) { if (x == null) { x = ...; }}}).
 */
public final class DoubleCheckedLockingDetector implements Detector {

  public static final String ID = "java.statement.double-checked-locking";

  private static final DetectorDescriptor DESCRIPTOR =
      PatternSupport.descriptor(ID,
          "Double-checked locking on a field that is not volatile: other threads may see a "
              + "half-built object.",
          List.of("java.ast.statements.v1"), List.of(), List.of("field", "fieldType"));

  @Override
  public DetectorDescriptor descriptor() {
    return DESCRIPTOR;
  }

  @Override
  public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink,
      CancelToken cancel) {
    JavaFileFacts facts = input.facts();
    PatternSupport.Anchors anchors = new PatternSupport.Anchors();
    for (DoubleCheckedLockingFact d : facts.patterns().doubleCheckedLocks()) {
      if (cancel.shouldStop()) {
        return;
      }
      // A volatile field makes the pattern correct, as the class comment explains. Unresolved
      // facts are skipped too, so a field whose declaration was not resolved is never reported.
      if (d.volatileField() || !d.resolved()) {
        continue;
      }
      Map<String, Object> ev = new LinkedHashMap<>();
      ev.put("field", d.field());
      // A missing field type is shown as "?" instead of passing null to simple.
      ev.put("fieldType", d.fieldType() == null ? "?" : PatternSupport.simple(d.fieldType()));
      // The key uses the start offset of the outer check, so two locks in one member get distinct
      // keys. The anchor uses only the member and the field name.
      sink.finding(PatternSupport.finding(d.memberSignature(),
          d.memberSignature() + "/double-checked@" + d.range().startOffset, d.range(), d.assignment(),
          List.of(PatternSupport.related(facts, d.range(), "first check"),
              PatternSupport.related(facts, d.innerCheck(), "second check in the synchronized block")),
          ev, PatternSupport.quality(facts), "DOUBLE_CHECKED_LOCKING", anchors.of(d.memberSignature()
              + "|" + d.field())));
    }
  }
}
