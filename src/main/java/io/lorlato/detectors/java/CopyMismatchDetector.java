/*
 * Groups setter-call facts by run id and examines each run on its own. A copy with a non-null
 * matchingGetter is a candidate. For each candidate, the code counts the other calls in the same
 * run that have the same receiver and source identities and whose own setter and getter name the
 * same property, as judged by sameProperty. A finding is emitted only when that count reaches
 * minMatchingCopies. If resolved types are unavailable it returns before grouping.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.SetterCallFact;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * In a run of {@code target.setX(source.getX())} copies, a copy {@code target.setX(source.getY())}
 * that deviates from the rest although source has a matching getter. There must be at least N
 * copies with the same names between the two objects (parameter), besides the odd one.
 */
public final class CopyMismatchDetector implements Detector {

  public static final String ID = "java.call.mismatched-copy";

  private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(ID,
      "In a run of t.setX(s.getX()) copies, a copy t.setX(s.getY()) although s has getX().",
      List.of("java.calls.invocations.v1", "java.symbol.identity.v1", "java.types.resolved.v1"),
      List.of(ParameterSpec.integer("minMatchingCopies", 2L, 1L, 50L,
          "How many copies of same-named properties between the same two objects the run needs "
              + "besides the odd one.")),
      List.of("copy", "target", "setter", "source", "getter", "expectedGetter", "matchingCopies"));

  @Override
  public DetectorDescriptor descriptor() {
    return DESCRIPTOR;
  }

  /** {@code setAmountMsg} belongs with {@code getAmount_Msg}? — ignoring case and underscores. */
  static boolean sameProperty(String setter, String getter) {
    String p = setter.substring(3).replace("_", "");
    String q = getter.substring(getter.startsWith("is") ? 2 : 3).replace("_", "");
    return p.equalsIgnoreCase(q);
  }

  @Override
  public void analyze(DetectorInput input, DetectorParameters params,
      FindingSink sink, CancelToken cancel) {
    JavaFileFacts facts = input.facts();
    if (!PatternSupport.typesAvailable(facts, sink)) return;
    int minimum = params.getInt("minMatchingCopies");
    PatternSupport.Anchors anchors = new PatternSupport.Anchors();

    // group the copies by setter run
    Map<String, List<SetterCallFact>> runs = new LinkedHashMap<>();
    for (SetterCallFact s : facts.patterns().setterCalls()) {
      runs.computeIfAbsent(s.runId(), r -> new ArrayList<>()).add(s);
    }

    for (List<SetterCallFact> run : runs.values()) {
      if (cancel.shouldStop()) return;
      for (SetterCallFact c : run) {
        if (c.matchingGetter() == null) continue; // consistent copy
        // how many copies with the same property between the same two objects
        int matching = 0;
        for (SetterCallFact o : run) {
          // The candidate itself is never counted. Calls without a getter name are skipped, which
          // also keeps a null from reaching sameProperty.
          if (o == c || o.getterName() == null) continue;
          // Objects.equals treats two null identities as equal, so calls whose receiver and source
          // identities are both null still count as copies between the same two objects.
          if (Objects.equals(o.receiverIdentity(), c.receiverIdentity())
              && Objects.equals(o.sourceIdentity(), c.sourceIdentity())
              && sameProperty(o.methodName(), o.getterName())) {
            matching++;
          }
        }
        // With the default minimum of 2, consider t.setA(s.getA()); t.setB(s.getB());
        // t.setC(s.getD()) where setC has a matchingGetter. Here matching is 2, so the setC copy
        // is reported. With only one same-named companion it is not.
        if (matching < minimum) continue;
        String copy = facts.source().text().substring(c.range().startOffset, c.range().endOffset)
            .replaceAll("\\s+", " ");
        if (copy.endsWith(";")) copy = copy.substring(0, copy.length() - 1).strip();
        Map<String, Object> ev = new LinkedHashMap<>();
        ev.put("copy", copy.length() > 120 ? copy.substring(0, 120) + "…" : copy);
        ev.put("target", c.receiverDisplay());
        ev.put("setter", c.methodName());
        ev.put("source", c.sourceDisplay());
        ev.put("getter", c.getterName());
        ev.put("expectedGetter", c.matchingGetter());
        ev.put("matchingCopies", matching);
        // The primary range is the whole call and the secondary range is the argument. The anchor
        // joins target.setter and source.getter display texts with the member signature, so it
        // does not depend on position.
        sink.finding(PatternSupport.finding(c.memberSignature(),
            c.memberSignature() + "/copy@" + c.range().startOffset,
            c.range(), c.argument().range(), List.of(), ev,
            PatternSupport.quality(facts, c.argument()), "MISMATCHED_COPY",
            anchors.of(c.memberSignature() + "|" + c.receiverDisplay() + "." + c.methodName()
                + "|" + c.sourceDisplay() + "." + c.getterName())));
      }
    }
  }
}
