/*
 * Flags UPDATE and DELETE statements of a mapper whose WHERE clause can disappear entirely at run
 * time. analyze parses the mapper text with MapperXml, matches each such statement to the root
 * child that starts at the same offset, and renders it twice: once with every tested property
 * present and once with every one null. Both passes add to one tested set, which becomes the
 * witness. render walks the element tree recursively, handing conditions to test and clause
 * cleanup to strip; anything it cannot evaluate throws Unresolvable, which moves the statement to
 * the unresolved list.
 */
package io.lorlato.analysis.mybatis;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds UPDATE / DELETE statements whose WHERE predicates all vanish for some null input properties: the
 * statement's dynamic SQL is rendered once with every tested property present and once with every tested
 * property null (the witness); a WHERE in the first and none in the second is a risk.
 */
public final class DynamicWhereAnalyzer {

    /** A statement whose WHERE vanishes under the witness (the null properties); sql is its text then. */
    public record Risk(MapperFacts.Statement statement, String witness, String sql) {
    }

    /**
     * risks are in statement order, unresolved holds namespace-qualified signatures of statements
     * that could not be rendered, and limitations are the XML parser's problem messages.
     */
    public record Result(List<Risk> risks, List<String> unresolved, List<String> limitations) {
    }

    /**
     * Matched case-insensitively as a whole word, so a column such as somewhere_id does not count.
     */
    private static final Pattern WHERE = Pattern.compile("(?i)\\bwhere\\b");
    /**
     * One atom of a test: a dotted property compared with == or != to null or an empty string
     * literal, on either side, with optional parentheses. Groups 1 to 3 hold property, operator
     * and literal in the property-first form; groups 4 to 6 hold literal, operator and property in
     * the other. Example: "name != null" gives group 1 name, 2 != and 3 null.
     */
    private static final Pattern CHECK = Pattern.compile(
            "\\(?\\s*(?:([\\w.]+)\\s*(!=|==)\\s*(null|''|\"\")|(null|''|\"\")\\s*(!=|==)\\s*([\\w.]+))\\s*\\)?");
    /**
     * iBatis tags shown when the property is non-null or non-empty, against those shown when it is
     * null or empty; any other tag starting with "is" cannot be evaluated.
     */
    private static final Set<String> IBATIS_PRESENT = Set.of("isNotNull", "isNotEmpty");
    private static final Set<String> IBATIS_ABSENT = Set.of("isNull", "isEmpty");

    /** The statement's dynamic SQL cannot be evaluated. */
    private static final class Unresolvable extends RuntimeException {
        /**
         * Built with no message, no cause, suppression off and no stack trace, so throwing it to
         * abandon a statement is cheap; analyze catches it.
         */
        Unresolvable() {
            super(null, null, false, false);
        }
    }

    private DynamicWhereAnalyzer() {
    }

    public static Result analyze(MapperFacts mapper) {
        MapperXml xml = MapperXml.parse(mapper.source().text());
        List<Risk> risks = new ArrayList<>();
        List<String> unresolved = new ArrayList<>();
        for (MapperFacts.Statement s : mapper.statements()) {
            // Only update and delete elements are checked; every other statement kind is skipped.
            if (!s.element().equals("update") && !s.element().equals("delete")) {
                continue;
            }
            // Statements are paired with XML elements by start offset, so MapperFacts ranges must
            // use the same offsets as MapperXml on the same text. A statement with no matching
            // direct child of the root is skipped.
            MapperXml.Node node = xml.root.children.stream()
                    .filter(c -> c.name != null && c.start == s.range().startOffset).findFirst().orElse(null);
            if (node == null) {
                continue;
            }
            // Insertion order with no duplicates, so the witness names each property once, in the
            // order first seen across both passes.
            Set<String> tested = new LinkedHashSet<>();
            String present;
            String absent;
            try {
                // The present pass runs first; if it throws, the absent pass is never attempted.
                present = render(xml.root, node, false, tested, 0);
                absent = render(xml.root, node, true, tested, 0);
            } catch (Unresolvable e) {
                unresolved.add(s.signature(mapper.namespace()));
                continue;
            }
            // A WHERE written as static text appears in both renders, so it is never flagged.
            // Example: a where element holding only <if test="id != null">id = #{id}</if> renders
            // " WHERE id = #{id} " in the present pass and "" in the absent pass, giving the
            // witness "id = null".
            if (WHERE.matcher(present).find() && !WHERE.matcher(absent).find()) {
                risks.add(new Risk(s, String.join(", ", tested.stream().map(p -> p + " = null").toList()),
                        absent.replaceAll("\\s+", " ").trim()));
            }
        }
        return new Result(risks, unresolved, xml.problems);
    }

    /** The SQL of a node with every tested property null (absent) or present; tested collects their names. */
    private static String render(MapperXml.Node root, MapperXml.Node node, boolean absent, Set<String> tested,
            int depth) {
        // Text and CDATA nodes contribute their text with character references decoded.
        if (node.name == null) {
            return MapperXml.decode(node.text);
        }
        switch (node.name) {
            case "if", "when" -> {
                return test(node.attribute("test"), absent, tested) ? children(root, node, absent, tested, depth) : "";
            }
            case "choose" -> {
                // Children are tried in document order, and an otherwise is taken as soon as it is
                // reached; if nothing matches, the choose renders nothing.
                for (MapperXml.Node c : node.children) {
                    if ("otherwise".equals(c.name)
                            || "when".equals(c.name) && test(c.attribute("test"), absent, tested)) {
                        return children(root, c, absent, tested, depth);
                    }
                }
                return "";
            }
            case "where" -> {
                // The first surviving condition loses its leading AND or OR. An empty body yields
                // no WHERE at all, which is how the clause vanishes in the absent pass.
                String content = strip(children(root, node, absent, tested, depth), "AND |OR ", "");
                return content.isBlank() ? "" : " WHERE " + content + " ";
            }
            case "set" -> {
                // A trailing comma left by the last surviving assignment is removed.
                String content = strip(children(root, node, absent, tested, depth), "", ",");
                return content.isBlank() ? "" : " SET " + content + " ";
            }
            case "trim" -> {
                String content = strip(children(root, node, absent, tested, depth),
                        node.attribute("prefixOverrides"), node.attribute("suffixOverrides"));
                return content.isBlank() ? "" : " " + value(node.attribute("prefix")) + " " + content + " "
                        + value(node.attribute("suffix")) + " ";
            }
            case "foreach", "iterate" -> {
                // The loop body is rendered a single time between open and close, whatever the
                // collection; its tests still feed tested.
                return " " + value(node.attribute("open")) + children(root, node, absent, tested, depth)
                        + value(node.attribute("close")) + " ";
            }
            case "include" -> {
                MapperXml.Node fragment = MapperReader.fragment(root, node.attribute("refid"));
                // A fragment that is not found, or include nesting deeper than 16, makes the
                // statement unresolvable; the depth limit also ends an include cycle.
                if (fragment == null || depth > 16) {
                    throw new Unresolvable();
                }
                // Depth grows only through includes, so other nesting never counts toward the
                // limit.
                return children(root, fragment, absent, tested, depth + 1);
            }
            case "bind", "selectKey", "property" -> {
                // These elements add no SQL text.
                return "";
            }
            case "dynamic" -> {
                StringBuilder sb = new StringBuilder();
                for (MapperXml.Node c : node.children) {
                    String piece = render(root, c, absent, tested, depth);
                    // A blank sb means nothing earlier produced text, so only the first
                    // contributing element is cut; whitespace text before it does not count.
                    // Example: an isNotNull with prepend AND renders " AND id = #id#", which is
                    // trimmed to "AND id = #id#" and cut by three characters to " id = #id#"; the
                    // dynamic element's own prepend, such as WHERE, then takes the place of AND.
                    if (c.name != null && !piece.isBlank() && sb.toString().isBlank()) {
                        piece = piece.trim().substring(value(c.attribute("prepend")).length());
                    }
                    sb.append(piece);
                }
                return sb.toString().isBlank() ? "" : " " + value(node.attribute("prepend")) + " " + sb + " ";
            }
            default -> {
                // Any other name starting with "is" is read as an iBatis conditional; only the
                // four null and empty checks can be evaluated, and a missing property attribute is
                // unresolvable.
                if (node.name.startsWith("is")) {
                    String property = node.attribute("property");
                    if (property == null || !IBATIS_PRESENT.contains(node.name) && !IBATIS_ABSENT.contains(node.name)) {
                        throw new Unresolvable();
                    }
                    tested.add(property);
                    // Shown when the tag's kind agrees with the pass: isNotNull in the present
                    // pass (true != false) and isNull in the absent pass (false != true).
                    boolean shown = IBATIS_PRESENT.contains(node.name) != absent;
                    return shown ? " " + value(node.attribute("prepend")) + " "
                            + children(root, node, absent, tested, depth) : "";
                }
                // Elements without a rule, such as the statement element itself, render as their
                // children.
                return children(root, node, absent, tested, depth);
            }
        }
    }

    private static String children(MapperXml.Node root, MapperXml.Node node, boolean absent, Set<String> tested,
            int depth) {
        StringBuilder sb = new StringBuilder();
        for (MapperXml.Node c : node.children) {
            sb.append(render(root, c, absent, tested, depth));
        }
        return sb.toString();
    }

    /**
     * Evaluates a test made of null and empty checks joined by and / or (and binding tighter); tested collects
     * the properties. Anything else cannot be evaluated.
     */
    private static boolean test(String test, boolean absent, Set<String> tested) {
        // A when or if with no test attribute makes the statement unresolvable.
        if (test == null) {
            throw new Unresolvable();
        }
        boolean any = false;
        // Splitting on or before and makes and bind tighter: "a != null or b != null and c != ''"
        // means a or (b and c). The keyword forms need whitespace around them and are
        // case-sensitive.
        for (String alternative : test.split("\\s+or\\s+|\\|\\|")) {
            boolean all = true;
            for (String atom : alternative.split("\\s+and\\s+|&&")) {
                Matcher m = CHECK.matcher(atom.trim());
                // Any atom outside CHECK, such as a comparison with a number or a method call,
                // makes the whole statement unresolvable.
                if (!m.matches()) {
                    throw new Unresolvable();
                }
                String property = m.group(1) != null ? m.group(1) : m.group(6);
                boolean equals = "==".equals(m.group(1) != null ? m.group(2) : m.group(5));
                boolean nullCheck = "null".equals(m.group(1) != null ? m.group(3) : m.group(4));
                // No atom is short-circuited, so every property in the test is collected.
                tested.add(property);
                // an absent property is null: == null holds and != '' holds; a present one is neither null nor empty
                boolean holds = absent ? equals == nullCheck : !equals;
                // Absent pass: x == null gives true, x != null false, x != '' true and x == ''
                // false. Present pass: every != holds and every == fails.
                all &= holds;
            }
            any |= all;
        }
        return any;
    }

    /**
     * Content trimmed, without a leading prefix override and a trailing suffix override ('|'-separated); an
     * override's word edge must not run on into a word (AND leaves ANDROID), a punctuation edge may.
     */
    private static String strip(String content, String prefixes, String suffixes) {
        String c = content.trim();
        // Each override is tried once, in listed order, trimmed and case-insensitive; a null
        // attribute means no override, since value turns it into an empty string.
        for (String p : value(prefixes).split("\\|")) {
            if (!p.isBlank()) {
                // With prefix AND, "and id = 1" becomes "id = 1", while "ANDROID = 1" is kept
                // because a word character follows. A prefix ending in punctuation needs no such
                // gap.
                c = c.replaceFirst("(?i)^" + Pattern.quote(p.trim()) + "(?:(?<=\\W)|(?!\\w))", "").trim();
            }
        }
        for (String s : value(suffixes).split("\\|")) {
            if (!s.isBlank()) {
                // This mirrors the prefix rule at the end: with suffix ",", "a = 1, b = 2," loses
                // only its last comma.
                c = c.replaceFirst("(?i)(?:(?!\\w)|(?<!\\w))" + Pattern.quote(s.trim()) + "$", "").trim();
            }
        }
        return c;
    }

    /**
     * Turns a missing attribute into an empty string, so concatenation and split never see null.
     */
    private static String value(String attribute) {
        return attribute == null ? "" : attribute;
    }
}
