/*
 * Reports text substitutions in mapper XML statements, one finding for each that survives
 * filtering. Non-parameter kinds, blank expressions and expressions listed in ignoredExpressions
 * are dropped first. In MyBatis mappers, when the flag allows, framework hooks are dropped as
 * well. Each finding carries evidence on the statement, its trimmed source line and the bound form
 * to use instead. A per-call counter keeps ids unique when the same text repeats in one statement.
 */
package io.lorlato.detectors.xml;

import io.lorlato.analysis.mybatis.MapperFacts;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.CancelToken;
import io.lorlato.api.ReviewableFiles;
import io.lorlato.api.SourceRange;
import io.lorlato.rules.catalog.SemVer;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorFinding;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * {@code ${x}} / {@code $x$} in the SQL of a mapper statement — a value pasted into SQL text instead
 * of bound as a parameter ({@code #{x}} / {@code #x#}).
 *
 * <p>Frameworks that build SQL <em>text</em> from the code itself (MyBatis Generator criteria
 * and MyBatis-Plus wrappers) are not user value paste-ins; they are skipped unless
 * {@code ignoreFrameworkSegments} is turned off.
 */
public final class MapperSubstitutionDetector implements Detector {

  public static final String ID = "xml.mybatis.substitution";

  /** MyBatis-Plus {@code ${ew.…}} SQL-segment / wrapper hooks: SQL text built from the code. */
  private static final Set<String> WRAPPER_SEGMENTS = Set.of(
      "ew.sqlSegment", "ew.customSqlSegment", "ew.sqlSelect", "ew.sqlSet", "ew.sqlComment",
      "ew.sqlFirst");

  /**
   * The evidence keys listed here match the keys that analyze puts into each finding's evidence
   * map, in the same order.
   */
  private static final DetectorDescriptor DESCRIPTOR = new DetectorDescriptor(ID,
      SemVer.parse("1.0.0"),
      "${...} (MyBatis) and $...$ (iBatis) in the SQL of mapper XML statements: values pasted "
          + "into the SQL text, not bound.",
      List.of("xml.mybatis.substitutions.v1"),
      List.of(ParameterSpec.bool("ignoreFrameworkSegments", true,
          "Leave out the SQL that MyBatis Generator criteria (${criterion.condition}) and MyBatis-Plus "
              + "wrappers (${ew.sqlSegment}, ${ew.customSqlSegment}, ...) build from column names in the code."),
          new ParameterSpec("ignoredExpressions", ParameterSpec.Type.STRING, List.of(),
              null, null, "", false,
          "Comma-separated expressions not to report, such as configuration properties that "
              + "mybatis-config.xml replaces when it loads the mappers (schema, tablePrefix).")),
      List.of("api", "detail", "subject", "statement", "framework", "bind", "expression"),
      "mapper-xml-facts-1", DetectorDescriptor.InputKind.SINGLE_SNAPSHOT, "BUILTIN");

  @Override
  public DetectorDescriptor descriptor() {
    return DESCRIPTOR;
  }

  @Override
  public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink,
      CancelToken cancel) {
    MapperFacts m = input.extra(MapperFacts.class).orElse(null);
    if (m == null) {
      sink.limitation("MAPPER_FACTS_UNAVAILABLE",
          "the engine did not provide mapper XML facts for this file", null);
      return;
    }
    boolean frameworks = params.getBoolean("ignoreFrameworkSegments");
    // A value such as " schema, ,tablePrefix" gives {"schema", "tablePrefix"}. An empty value
    // yields no entries because blanks are filtered out.
    Set<String> ignored = Arrays.stream(
            params.getString("ignoredExpressions").split(","))
        .map(String::trim)
        .filter(s -> !s.isEmpty())
        .collect(Collectors.toSet());
    // Any dialect other than MYBATIS is treated as iBatis, both for framework filtering and for
    // the suggested bind syntax.
    boolean mybatis = m.dialect() == ReviewableFiles.MapperDialect.MYBATIS;
    // A missing quality on the facts is reported as RESOLVED.
    AnalysisQuality quality = input.facts().quality() == null ? AnalysisQuality.RESOLVED
        : input.facts().quality();
    // Counts each anchor seen during this call so that repeated anchors get distinct ids.
    Map<String, Integer> anchors = new HashMap<>();
    for (MapperFacts.Substitution s : m.substitutions()) {
      if (cancel.shouldStop()) {
        return;
      }
      // The expression is trimmed before matching, so "${ schema }" is caught by an ignored entry
      // "schema".
      String expression = s.expression().trim();
      if (s.kind() != MapperFacts.Kind.PARAMETER || expression.isEmpty()
          || ignored.contains(expression)) {
        continue;
      }
      // Framework hooks are skipped only when the parameter is on and the mapper is MyBatis. In
      // iBatis mappers they are always reported.
      if (frameworks && mybatis && framework(s, expression)) {
        continue;
      }
      MapperFacts.Statement statement = m.statements().get(s.statement());
      String signature = statement.signature(m.namespace());
      Map<String, Object> ev = new LinkedHashMap<>();
      // Gives a tag such as <update id="save">, or the bare element when the statement has no id.
      ev.put("api", "<" + statement.element()
          + (statement.id() == null ? "" : " id=\"" + statement.id() + "\"") + ">");
      ev.put("detail", s.text());
      ev.put("subject", line(m, s.range()));
      ev.put("statement", signature);
      ev.put("framework", mybatis ? "MyBatis" : "iBatis");
      // For the expression "name" this is "#{name}" in MyBatis and "#name#" in iBatis.
      ev.put("bind", mybatis ? "#{" + expression + "}" : "#" + expression + "#");
      ev.put("expression", expression);
      String anchor = "mapper|" + signature + "|" + s.text();
      // The first occurrence keeps the plain anchor. A second substitution with the same text in
      // the same statement becomes anchor + "#2", and so on.
      int n = anchors.merge(anchor, 1, Integer::sum);
      String id = n == 1 ? anchor : anchor + "#" + n;
      sink.finding(new DetectorFinding(id, signature, statement.range(), s.range(), null, List.of(),
          List.of(), ev, quality, "TEXT_SUBSTITUTION", id));
    }
  }

  /** A MyBatis-framework text hook: Generator criterion text or a MyBatis-Plus SQL-segment wrapper. */
  private static boolean framework(MapperFacts.Substitution s, String expression) {
    // criterion.condition counts only inside a loop whose variable is criterion, while wrapper
    // segments match regardless of loops.
    return (expression.equals("criterion.condition") && s.loopVariables().contains("criterion"))
        || WRAPPER_SEGMENTS.contains(expression);
  }

  /** The source line holding the substitution, stripped and cut to at most 160 characters. */
  private static String line(MapperFacts m, SourceRange r) {
    String text = m.source().text();
    // The line runs from the start of the substitution's first line to the first line break at or
    // after its start offset, or to the end of the text.
    int from = m.lines().lineStart(r.startLine);
    int to = r.startOffset;
    while (to < text.length() && text.charAt(to) != '\n' && text.charAt(to) != '\r') {
      to++;
    }
    String line = text.substring(from, to).strip();
    // A longer line keeps 159 characters plus an ellipsis, so the result never exceeds 160
    // characters.
    return line.length() <= 160 ? line : line.substring(0, 159) + "…";
  }
}
