/*
 * Reports calls marked DEFAULT_CHARSET whose category is enabled by the "calls" parameter; the
 * category is worked out from the declaring type's simple name and the method. When
 * ignoreAsciiLiterals is on, which is the default, a call is skipped if its receiver has a String
 * constant value made only of characters below 128. If resolved types are unavailable it returns
 * before the scan. Each finding carries the call's source text and a short API label.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.InvocationFact;
import io.lorlato.analysis.java.facts.InvocationKind;
import io.lorlato.analysis.java.facts.JavaFileFacts;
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
 * Byte/character conversions that silently use the platform's default charset: {@code
 * "text".getBytes()}, {@code new String(bytes)}, {@code FileReader} and friends. Literal
 * {@code "literal".getBytes()} with plain-ASCII content is left out by default.
 */
public final class DefaultCharsetDetector implements Detector {

  public static final String ID = "java.call.default-charset";

  /**
   * This list serves both as the allowed values and as the default for "calls", so all five
   * categories are on unless configured otherwise.
   */
  private static final List<String> CALLS = List.of(
      "GET_BYTES", "NEW_STRING", "FILE_READER_WRITER", "STREAM_READER_WRITER", "PRINT_WRITER");

  private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(ID,
      "Byte/character conversions that use the platform's default charset "
          + "(getBytes(), new String(byte[]), FileReader, InputStreamReader, ...).",
      List.of("java.calls.invocations.v1", "java.types.resolved.v1"),
      List.of(
          ParameterSpec.enumList("calls", CALLS, CALLS, "Which conversions to report."),
          ParameterSpec.bool("ignoreAsciiLiterals", true,
              "Leave out \"literal\".getBytes() when the literal is plain ASCII.")),
      List.of("call", "api"));

  @Override
  public DetectorDescriptor descriptor() {
    return DESCRIPTOR;
  }

  /**
   * For String, getBytes maps to GET_BYTES and every other method or constructor maps to
   * NEW_STRING. Every simple name not matched by an earlier case, whatever it is, maps to
   * PRINT_WRITER.
   */
  static String category(InvocationFact i) {
    return switch (PatternSupport.simple(i.declaringType())) {
      case "String" -> i.methodName().equals("getBytes") ? "GET_BYTES" : "NEW_STRING";
      case "FileReader", "FileWriter" -> "FILE_READER_WRITER";
      case "InputStreamReader", "OutputStreamWriter" -> "STREAM_READER_WRITER";
      default -> "PRINT_WRITER";
    };
  }

  @Override
  public void analyze(DetectorInput input, DetectorParameters params,
      FindingSink sink, CancelToken cancel) {
    JavaFileFacts facts = input.facts();
    if (!PatternSupport.typesAvailable(facts, sink)) return;
    List<String> calls = params.getEnumList("calls");
    boolean ascii = params.getBoolean("ignoreAsciiLiterals");
    PatternSupport.Anchors anchors = new PatternSupport.Anchors();

    for (InvocationFact i : facts.patterns().invocations()) {
      if (cancel.shouldStop()) return;
      if (i.kind() != InvocationKind.DEFAULT_CHARSET || !calls.contains(category(i))) continue;
      // "abc".getBytes() is skipped. "café".getBytes() is reported because é is 233. A call with
      // no receiver, or whose receiver has no String constant value, is always reported.
      if (ascii && i.receiver() != null
          && i.receiver().constantValue() instanceof String s
          && s.chars().allMatch(c -> c < 128)) {
        continue;
      }
      String call = facts.source().text().substring(i.range().startOffset, i.range().endOffset)
          .replaceAll("\\s+", " ");
      // A constructor gets a label such as "new FileReader(..)". Every non-constructor call is
      // labelled "String.getBytes()" whatever its method. The anchor key uses only the member and
      // this label, so identical labels in one member pass the same key to anchors.of.
      String api = "<init>".equals(i.methodName())
          ? "new " + PatternSupport.simple(i.declaringType()) + "(..)" : "String.getBytes()";
      Map<String, Object> ev = new LinkedHashMap<>();
      ev.put("call", call.length() > 120 ? call.substring(0, 120) + "…" : call);
      ev.put("api", api);
      sink.finding(PatternSupport.finding(i.memberSignature(),
          i.memberSignature() + "/charset@" + i.range().startOffset,
          i.range(), i.range(), List.of(), ev, PatternSupport.quality(facts),
          "DEFAULT_CHARSET",
          anchors.of(i.memberSignature() + "|" + api)));
    }
  }
}
