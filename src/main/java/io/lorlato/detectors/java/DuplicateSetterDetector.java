/*
 * Finds a setter called twice on the same receiver within one run of setter statements. Calls are
 * grouped by run id and sorted by statement index. Each eligible call is compared with the nearest
 * earlier call of the same method on the same receiver identity. The pair is not reported when any
 * argument from after the first call through the second reads the receiver, or when the two
 * argument texts are equal. With ignoreResets on, a pair that is a reset is also not reported.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.ElementKind;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.OperandFact;
import io.lorlato.analysis.java.facts.SetterCallFact;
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
import java.util.regex.Pattern;

/**
 * The same setter called twice on one receiver in an uninterrupted run of setter statements:
 * {@code config.setTimeout(100);  config.setRetries(3);  config.setTimeout(250);} - the second
 * value silently overwrites the first.
 *
 * <p>Not reported when an argument between the two writes <em>reads</em> the receiver, or when
 * the two writes are textually <em>equal</em>.
 */
public final class DuplicateSetterDetector implements Detector {

  public static final String ID = "java.call.duplicate-setter";

  // A bare name followed by "(", with no qualifier before it.
  private static final Pattern UNQUALIFIED_CALL =
      Pattern.compile("(?<![.\\w$])[A-Za-z_$][\\w$]*\\s*\\(");

  private static final DetectorDescriptor DESCRIPTOR =
      PatternSupport.descriptor(ID,
          "The same setter called twice on one receiver in an uninterrupted run of setter"
              + " statements; the second value overwrites the first.",
          List.of("java.calls.invocations.v1", "java.symbol.identity.v1"),
          List.of(ParameterSpec.bool("onlyFieldSetters", true,
                  "Only setters whose class has a field of the property's name and type,"
                      + " or that are not resolved (plain bean setters); not setters declared"
                      + " by an interface."),
              ParameterSpec.bool("ignoreResets", true,
                  "Skip a reset before the real value: null first (setFilter(null); setFilter(f);)"
                      + " or a boolean switched to the other literal (setVisible(false);"
                      + " setVisible(true);).")),
          List.of("receiver", "method", "firstValue", "value", "firstLine"));

  @Override
  public DetectorDescriptor descriptor() {
    return DESCRIPTOR;
  }

  // -------------------------------------------------------------------------
  // Detection
  // -------------------------------------------------------------------------

  /** Whether {@code value} reads the receiver {@code receiver} (display name). */
  static boolean readsReceiver(String value, String receiver) {
    // For this, any mention of this counts as a read, and so does any unqualified call such as
    // helper(. For example, the argument text compute() matches.
    if (receiver.equals("this")) {
      return Pattern.compile("\\bthis\\b").matcher(value).find()
          || UNQUALIFIED_CALL.matcher(value).find();
    }
    // Other receivers match only as a whole name not preceded by a dot or a name character. For
    // receiver cfg, the text cfg.getX() matches, but other.cfg and cfgOld do not.
    return Pattern.compile("(?<![\\w$.])" + Pattern.quote(receiver) + "(?![\\w$])")
        .matcher(value).find();
  }

  private static boolean booleanLiteral(OperandFact o) {
    return o.kind() == ElementKind.LITERAL && (o.text().equals("true") || o.text().equals("false"));
  }

  /** null then an object, or a boolean literal then the other boolean literal. */
  static boolean reset(OperandFact first, OperandFact second) {
    // setFilter(null) then setFilter(f) is a reset, and so is setVisible(false) then
    // setVisible(true). setFilter(f) then setFilter(null) is not a reset, because the null must
    // come first.
    return (first.kind() == ElementKind.NULL_LITERAL && second.kind() != ElementKind.NULL_LITERAL)
        || (booleanLiteral(first) && booleanLiteral(second)
            && !first.text().equals(second.text()));
  }

  @Override
  public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink,
      CancelToken cancel) {
    JavaFileFacts facts = input.facts();
    boolean resets = params.getBoolean("ignoreResets");
    boolean fieldSetters = params.getBoolean("onlyFieldSetters");
    PatternSupport.Anchors anchors = new PatternSupport.Anchors();
    // Group setter calls by run, in statement order within each run.
    Map<String, List<SetterCallFact>> runs = new LinkedHashMap<>();
    for (SetterCallFact s : facts.patterns().setterCalls()) {
      // A LinkedHashMap keeps runs in the order they first appear, so findings come out in a
      // stable order.
      runs.computeIfAbsent(s.runId(), r -> new ArrayList<>()).add(s);
    }
    for (List<SetterCallFact> run : runs.values()) {
      if (cancel.shouldStop()) {
        return;
      }
      // The sort is needed because the backward search and the read check both rely on list
      // positions matching statement order.
      run.sort(Comparator.comparingInt(SetterCallFact::statementIndex));
      Map<String, Integer> counts = new HashMap<>();
      for (int k = 0; k < run.size(); k++) {
        SetterCallFact c = run.get(k);
        // Skipped calls stay in the run, so their arguments still take part in the read check
        // below.
        if (c.receiverIdentity() == null || (fieldSetters && c.property().equals("OTHER"))) {
          continue;
        }
        String key = c.receiverIdentity() + "|" + c.methodName();
        // occurrence counts this key's eligible calls so far in the run, starting at 1. It goes
        // into the anchor, so a third call gets an anchor different from the second.
        int occurrence = counts.merge(key, 1, Integer::sum);
        int first = -1;
        // The search stops at the nearest earlier call with the same key. For setT(1); setT(2);
        // setT(3), the third call is compared with the second, not the first.
        for (int m = k - 1; m >= 0 && first < 0; m--) {
          if (key.equals(run.get(m).receiverIdentity() + "|" + run.get(m).methodName())) {
            first = m;
          }
        }
        if (first < 0) {
          continue;
        }
        SetterCallFact earlier = run.get(first);
        // Skip when an argument after the first write reads the receiver.
        boolean read = false;
        // The check covers the calls after the first write through the second write itself. In
        // cfg.setA(1); cfg.setB(cfg.getA()); cfg.setA(2), the middle argument reads cfg, so
        // nothing is reported.
        for (int q = first + 1; q <= k && !read; q++) {
          read = readsReceiver(run.get(q).argument().text(), c.receiverDisplay());
        }
        if (read || earlier.argument().text().equals(c.argument().text())
            || (resets && reset(earlier.argument(), c.argument()))) {
          continue;
        }
        Map<String, Object> ev = new LinkedHashMap<>();
        ev.put("receiver", c.receiverDisplay());
        ev.put("method", c.methodName());
        ev.put("firstValue", shorten(earlier.argument().text()));
        ev.put("value", shorten(c.argument().text()));
        ev.put("firstLine", earlier.range().startLine);
        // The key combines the member, the earlier call's start offset and the method name, so
        // each overwriting pair gets its own key.
        sink.finding(PatternSupport.finding(c.memberSignature(),
            c.memberSignature() + "/setter@" + earlier.range().startOffset + "/"
                + c.methodName(),
            c.range(), c.argument().range(),
            List.of(PatternSupport.related(facts, earlier.argument().range(), "first set here")),
            ev, PatternSupport.quality(facts, c.argument()), "DUPLICATE_SETTER",
            anchors.of(c.memberSignature() + "|" + c.receiverDisplay() + "."
                + c.methodName() + "|" + occurrence)));
      }
    }
  }

  private static String shorten(String text) {
    // Text longer than 80 characters is cut to its first 80 characters plus an ellipsis, so a
    // 100-character argument becomes 81 characters.
    return text.length() > 80 ? text.substring(0, 80) + "\u2026" : text;
  }
}
