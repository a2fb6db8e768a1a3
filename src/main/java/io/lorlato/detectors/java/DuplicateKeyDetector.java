/*
 * Reports a constant key that is set more than once on the same receiver, with the same method,
 * within one run of consecutive statements of a block. Keyed-call facts are grouped by block,
 * sorted by statement index and walked in order, while two maps track the first call and the count
 * per receiver, method and key. Each repeat after the first in a run is reported, pointing back to
 * the first call. Cancellation is checked once per block.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.KeyedCallFact;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The same constant key written twice on one receiver in an uninterrupted run of calls:
 * {@code props.setProperty("timeout", a);  props.setProperty("timeout", b);} - the second value
 * silently overwrites the first.
 *
 * <p>Detected per receiver <em>identity</em>; a gap in the statement indices of a block breaks the
 * run.
 */
public final class DuplicateKeyDetector implements Detector {

  public static final String ID = "java.call.duplicate-constant-key";

  /**
   * Default and allowed values of the "methods" parameter; each name is taken to have the key as
   * its first argument.
   */
  private static final List<String> METHODS = List.of("put", "setAttribute", "setProperty",
      "setParameter", "putValue", "addAttribute", "setHeader");

  private static final DetectorDescriptor DESCRIPTOR =
      PatternSupport.descriptor(ID,
          "The same constant key set twice in an uninterrupted run of put/setAttribute/setProperty"
              + " calls on one receiver.",
          List.of("java.calls.invocations.v1", "java.symbol.identity.v1"),
          List.of(ParameterSpec.enumList("methods", METHODS, METHODS,
              "Method names whose first argument is a key.")),
          List.of("receiver", "method", "key", "occurrence", "firstLine"));

  @Override
  public DetectorDescriptor descriptor() {
    return DESCRIPTOR;
  }

  @Override
  public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink,
      CancelToken cancel) {
    JavaFileFacts facts = input.facts();
    List<String> methods = params.getEnumList("methods");
    Map<String, List<KeyedCallFact>> byBlock = new LinkedHashMap<>();
    PatternSupport.Anchors anchors = new PatternSupport.Anchors();
    for (KeyedCallFact k : facts.patterns().keyedCalls()) {
      byBlock.computeIfAbsent(k.blockId(), b -> new ArrayList<>()).add(k);
    }
    for (List<KeyedCallFact> block : byBlock.values()) {
      if (cancel.shouldStop()) {
        return;
      }
      // Sorting is needed because the run check below compares each index with the one before it.
      block.sort(Comparator.comparingInt(KeyedCallFact::statementIndex));
      Map<String, KeyedCallFact> seen = new HashMap<>();
      Map<String, Integer> counts = new HashMap<>();
      // The minimum value stands for "no previous statement", so the first call of a block starts
      // a new run.
      int previous = Integer.MIN_VALUE;
      for (KeyedCallFact k : block) {
        // With indices 3, 4, 6 the call at 6 fails 6 == 4 + 1, so what was seen at 3 and 4 no
        // longer matches later calls.
        if (k.statementIndex() != previous + 1) {
          seen.clear();
          counts.clear(); // break in the run
        }
        // Updated before the method filter, so a keyed call with an unlisted method name keeps the
        // run going rather than breaking it.
        previous = k.statementIndex();
        if (!methods.contains(k.methodName())) {
          continue;
        }
        String key = k.receiverIdentity() + "|" + k.methodName() + "|" + k.key();
        // Keeps the earliest call of the run, so a third set is also linked to the first rather
        // than the second.
        KeyedCallFact first = seen.putIfAbsent(key, k);
        // Counts from 1 on the first set, so the first finding carries occurrence 2 and the next
        // carries 3.
        int occurrence = counts.merge(key, 1, Integer::sum);
        if (first == null) {
          continue;
        }
        Map<String, Object> ev = new LinkedHashMap<>();
        ev.put("receiver", k.receiverDisplay());
        ev.put("method", k.methodName());
        ev.put("key", k.key());
        ev.put("occurrence", occurrence);
        ev.put("firstLine", first.range().startLine);
        // The id is built from the first call's offset and the key, while the anchor adds the
        // occurrence to tell repeats apart.
        sink.finding(PatternSupport.finding(k.memberSignature(),
            k.memberSignature() + "/keys@" + first.range().startOffset + "/" + k.key(), k.range(),
            k.keyRange(),
            List.of(PatternSupport.related(facts, first.keyRange(), "first set here")), ev,
            PatternSupport.quality(facts), "DUPLICATE_KEY", anchors.of(k.memberSignature() + "|"
                + k.receiverDisplay() + "." + k.methodName() + "|" + k.key() + "|" + occurrence)));
      }
    }
  }
}
