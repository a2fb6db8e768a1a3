package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.EmptyBodyFact;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.CancelToken;
import io.lorlato.api.Location;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An empty body written as a bare {@code ;}: {@code if (x.isEmpty());}, {@code while (hasNext());}
 * or {@code for (...; ...; i++);} attach the next statement (or block) as the real body, which
 * is almost always unintended - the block runs regardless of the condition.
 */
public final class EmptyBodyDetector implements Detector {

  public static final String ID = "java.statement.empty-body";

  private static final List<String> STATEMENTS = List.of("IF", "FOR", "WHILE");

  private static final DetectorDescriptor DESCRIPTOR =
      PatternSupport.descriptor(ID,
          "A semicolon right after if (...), for (...) or while (...) is the whole body; the block"
              + " after it always runs.",
          List.of("java.ast.statements.v1"),
          List.of(ParameterSpec.enumList("statements", STATEMENTS, STATEMENTS,
              "Which statements to report.")),
          List.of("statement", "header", "following"));

  @Override
  public DetectorDescriptor descriptor() {
    return DESCRIPTOR;
  }

  @Override
  public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink,
      CancelToken cancel) {
    JavaFileFacts facts = input.facts();
    List<String> statements = params.getEnumList("statements");
    PatternSupport.Anchors anchors = new PatternSupport.Anchors();
    for (EmptyBodyFact b : facts.patterns().emptyBodies()) {
      if (cancel.shouldStop()) {
        return;
      }
      // An if is always reported; a loop only when a block or an indented statement follows.
      boolean loop = !b.statement().equals("if");
      if (!statements.contains(b.statement().toUpperCase(Locale.ROOT))
          || (loop && !(b.following().equals("BLOCK") || b.following().equals("INDENTED")))) {
        continue;
      }
      Map<String, Object> ev = new LinkedHashMap<>();
      ev.put("statement", b.statement());
      ev.put("header", b.header());
      ev.put("following", b.following());
      List<Location> related =
          b.followingRange() == null
              ? List.of()
              : List.of(PatternSupport.related(facts, b.followingRange(),
                  "runs regardless of the " + b.statement()));
      sink.finding(PatternSupport.finding(b.memberSignature(),
          b.memberSignature() + "/empty-body@" + b.range().startOffset, b.range(), b.semicolon(),
          related, ev, PatternSupport.quality(facts), "EMPTY_BODY",
          anchors.of(b.memberSignature() + "|" + b.header())));
    }
  }
}
