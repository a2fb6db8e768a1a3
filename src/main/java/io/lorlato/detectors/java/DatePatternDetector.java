/*
 * Checks the first argument of DATE_PATTERN calls for one letter mistake, chosen by the "check"
 * parameter, which defaults to WEEK_YEAR. The argument is checked only when PatternSupport.literal
 * yields its text. letters reduces the pattern to unquoted letters, with separators turned into
 * spaces. problem applies the chosen check and returns the first run of the offending letter.
 * analyze turns a non-null run into a finding coded "DATE_" plus the check name.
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
import io.lorlato.rules.spi.ParameterSpec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DatePatternDetector implements Detector {

  public static final String ID = "java.call.date-pattern";

  /**
   * These are the allowed values of "check". The switch in problem handles these five and returns
   * null for any other value.
   */
  private static final List<String> CHECKS = List.of(
      "WEEK_YEAR", "DAY_OF_YEAR", "MINUTE_AS_MONTH", "TWELVE_HOUR", "MILLIS_AS_SECONDS");

  private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(ID, "1.1.0",
      "Date-time pattern letters that format something else than the pattern means "
          + "(YYYY, DD with MM, yyyy/mm/dd, hh without a, mm:SS without ss).",
      List.of("java.calls.invocations.v1"),
      List.of(ParameterSpec.enumOf("check", "WEEK_YEAR", CHECKS, "Which letter mistake to report.")),
      List.of("call", "pattern", "letters", "check"));

  @Override
  public DetectorDescriptor descriptor() {
    return DESCRIPTOR;
  }

  /** Only the pattern letters, text in single quotes counts as literal. */
  static String letters(String pattern) {
    StringBuilder sb = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      if (c == '\'') {
        quoted = !quoted;
      } else if (!quoted && ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) {
        sb.append(c);
      } else if (!quoted) {
        sb.append(' ');
      }
    }
    return sb.toString();
  }

  /** The matching letter run when the pattern has the mistake, otherwise {@code null}. */
  static String problem(String check, String pattern) {
    String l = letters(pattern);
    switch (check) {
      case "WEEK_YEAR":
        // uppercase Y = week-based year, without a week-of-year field
        return l.indexOf('Y') >= 0 && l.indexOf('w') < 0 ? run(l, 'Y') : null;
      case "DAY_OF_YEAR":
        return l.indexOf('D') >= 0 && l.indexOf('M') >= 0 ? run(l, 'D') : null;
      // For MINUTE_AS_MONTH, "yyyy/mm/dd" has m, no M, none of HhkKs, and a y, so the result is
      // "mm". "HH:mm" gives null because H is present.
      case "MINUTE_AS_MONTH":
        return l.indexOf('m') >= 0 && l.indexOf('M') < 0
            && noneOf(l, "HhkKs")
            && (l.indexOf('y') >= 0 || l.indexOf('u') >= 0
                || l.indexOf('d') >= 0) ? run(l, 'm') : null;
      // h takes precedence over K, so "hh:mm" gives "hh". Any a or B anywhere in the pattern gives
      // null.
      case "TWELVE_HOUR":
        // 12-hour clock (hh) without the am/pm marker
        return l.indexOf('a') < 0 && l.indexOf('B') < 0
            ? (l.indexOf('h') >= 0 ? run(l, 'h') : l.indexOf('K') >= 0 ? run(l, 'K') : null)
            : null;
      // For MILLIS_AS_SECONDS, "mm:SS" gives "SS". "mm:SSS" gives null because its first S run is
      // three long.
      case "MILLIS_AS_SECONDS":
        return l.indexOf('S') >= 0 && l.indexOf('s') < 0 && l.indexOf('m') >= 0
            && run(l, 'S').length() <= 2 ? run(l, 'S') : null;
      default:
        return null;
    }
  }

  /**
   * Returns false as soon as any character of which occurs in letters.
   */
  private static boolean noneOf(String letters, String which) {
    for (char c : which.toCharArray()) if (letters.indexOf(c) >= 0) return false;
    return true;
  }

  /**
   * Returns the run of c that starts at its first occurrence, so "YY YYYY" gives "YY". If c is
   * absent, start is -1 and charAt throws. Each caller in problem checks that the letter is
   * present before calling.
   */
  private static String run(String letters, char c) {
    int start = letters.indexOf(c);
    int end = start;
    while (end < letters.length() && letters.charAt(end) == c) end++;
    return letters.substring(start, end);
  }

  @Override
  public void analyze(DetectorInput input, DetectorParameters params,
      FindingSink sink, CancelToken cancel) {
    JavaFileFacts facts = input.facts();
    String check = params.getEnum("check");
    PatternSupport.Anchors anchors = new PatternSupport.Anchors();

    for (InvocationFact i : facts.patterns().invocations()) {
      if (cancel.shouldStop()) return;
      if (i.kind() != InvocationKind.DATE_PATTERN || i.arguments().isEmpty()) continue;
      OperandFact arg = i.arguments().get(0);
      // When PatternSupport.literal returns null the call is skipped, so only patterns that helper
      // resolves to text are checked.
      String pattern = PatternSupport.literal(arg);
      String letters = pattern == null ? null : problem(check, pattern);
      if (letters == null) continue;
      // The method name "<init>" marks a constructor call, shown as new Type(arg). Any other call
      // is shown as Type.method(arg). Both forms use the simple type name and the argument's
      // source text.
      String call = "<init>".equals(i.methodName())
          ? "new " + PatternSupport.simple(i.declaringType()) + "(" + arg.text() + ")"
          : PatternSupport.simple(i.declaringType()) + "." + i.methodName()
              + "(" + arg.text() + ")";
      Map<String, Object> ev = new LinkedHashMap<>();
      ev.put("call", call);
      ev.put("pattern", arg.text());
      ev.put("letters", letters);
      ev.put("check", check);
      // The finding code is "DATE_" plus the check, for example DATE_WEEK_YEAR. The primary range
      // is the call and the secondary range is the pattern argument. The check name is part of the
      // anchor key.
      sink.finding(PatternSupport.finding(i.memberSignature(),
          i.memberSignature() + "/date-pattern@" + i.range().startOffset,
          i.range(), arg.range(), List.of(), ev,
          PatternSupport.quality(facts, arg), "DATE_" + check,
          anchors.of(i.memberSignature() + "|" + check + "|" + arg.text())));
    }
  }
}
