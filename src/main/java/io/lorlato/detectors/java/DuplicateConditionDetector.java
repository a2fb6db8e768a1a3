package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.ConditionChainFact;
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

/**
 * A condition of an if / else-if chain that repeats an earlier condition of the same chain: the
 * later branch can never be reached, so the logic (or the intended condition) is wrong.
 *
 * <pre>{@code
 * if (a == b)      { ... }
 * else if (c == d) { ... }
 * else if (a == b) { ... }   // never reached
 * }</pre>
 *
 * <p>Conditions are compared textually within one chain only. Conditions that cannot be
 * evaluated twice with the same result are skipped.
 */
public final class DuplicateConditionDetector implements Detector {

  public static final String ID = "java.condition.duplicate-in-chain";

  private static final DetectorDescriptor DESCRIPTOR =
      PatternSupport.descriptor(ID,
          "A condition of an if / else-if chain that repeats an earlier condition of the same chain.",
          List.of("java.ast.statements.v1"),
          List.of(ParameterSpec.bool("allowGetterCalls", true,
              "Treat conditions calling getters and pure library methods as evaluable twice.")),
          List.of("condition", "firstBranch", "duplicateBranch", "chainLength"));

  @Override
  public DetectorDescriptor descriptor() {
    return DESCRIPTOR;
  }

  @Override
  public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink,
      CancelToken cancel) {
    JavaFileFacts facts = input.facts();
    boolean getters = params.getBoolean("allowGetterCalls");
    PatternSupport.Anchors anchors = new PatternSupport.Anchors();
    for (ConditionChainFact chain : facts.patterns().conditionChains()) {
      if (cancel.shouldStop()) {
        return;
      }
      List<OperandFact> c = chain.conditions();
      for (int j = 1; j < c.size(); j++) {
        if (!PatternSupport.evaluableTwice(c.get(j), getters)) {
          continue;
        }
        for (int i = 0; i < j; i++) {
          if (c.get(i).text().equals(c.get(j).text())
              && PatternSupport.evaluableTwice(c.get(i), getters)) {
            Map<String, Object> ev = new LinkedHashMap<>();
            ev.put("condition", c.get(j).text());
            ev.put("firstBranch", i + 1);
            ev.put("duplicateBranch", j + 1);
            ev.put("chainLength", c.size());
            sink.finding(PatternSupport.finding(chain.memberSignature(),
                chain.memberSignature() + "/condition-chain@" + chain.range().startOffset + "/" + j,
                chain.range(), c.get(j).range(),
                List.of(PatternSupport.related(facts, c.get(i).range(), "first occurrence")), ev,
                PatternSupport.quality(facts, c.get(i), c.get(j)), "DUPLICATE_CONDITION",
                anchors.of(chain.memberSignature() + "|" + c.get(j).text())));
            break; // report each duplicate once, against its earliest twin
          }
        }
      }
    }
  }
}
