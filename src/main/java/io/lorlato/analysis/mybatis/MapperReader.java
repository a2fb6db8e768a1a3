/*
 * Parses mapper XML with MapperXml, decides the dialect from the root element, and returns null
 * for anything that is not a mapper. For each direct child of the root whose element name is a
 * statement kind, it records a Statement and then walks that element's subtree, collecting dollar
 * substitutions into one shared list tagged with the statement's index. The walk follows include
 * elements into sql fragments of the same root, carrying include-defined property names and
 * foreach variable names down to the text it scans.
 */
package io.lorlato.analysis.mybatis;

import io.lorlato.api.LineIndex;
import io.lorlato.api.ReviewableFiles;
import io.lorlato.api.SourceText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads a MyBatis / iBatis mapper XML file into MapperFacts. */
public final class MapperReader {

    /**
     * Only direct children of the root are tested against this set, so statement elements nested
     * deeper are not recorded.
     */
    static final Set<String> STATEMENTS = Set.of("select", "insert", "update", "delete", "statement", "procedure");

    /**
     * Group 1 is everything up to the first closing brace and may be empty or padded, e.g. ${ name
     * } gives " name ".
     */
    private static final Pattern MYBATIS = Pattern.compile("\\$\\{([^}]*)}");
    /**
     * Group 1 allows only word characters, dots and square brackets, so $a.b[0]$ matches while $a
     * b$ does not.
     */
    private static final Pattern IBATIS = Pattern.compile("\\$([\\w.\\[\\]]+)\\$");

    private MapperReader() {
    }

    /** The dialect of a mapper file: MYBATIS for a mapper root with a namespace, IBATIS for sqlMap; else null. */
    static ReviewableFiles.MapperDialect dialect(MapperXml.Node root) {
        if (root == null) {
            return null;
        }
        // A mapper root without a namespace attribute gets no dialect, so read returns null for
        // it.
        if (root.name.equals("mapper") && root.attribute("namespace") != null) {
            return ReviewableFiles.MapperDialect.MYBATIS;
        }
        return root.name.equals("sqlMap") ? ReviewableFiles.MapperDialect.IBATIS : null;
    }

    /** The facts of a mapper file; null when the file is not a mapper. */
    public static MapperFacts read(String path, String text) {
        MapperXml xml = MapperXml.parse(text);
        ReviewableFiles.MapperDialect dialect = dialect(xml.root);
        if (dialect == null) {
            return null;
        }
        LineIndex lines = new LineIndex(text);
        List<MapperFacts.Statement> statements = new ArrayList<>();
        List<MapperFacts.Substitution> substitutions = new ArrayList<>();
        String namespace = xml.root.attribute("namespace");
        for (MapperXml.Node n : xml.root.children) {
            if (n.name != null && STATEMENTS.contains(n.name)) {
                statements.add(new MapperFacts.Statement(n.name, n.attribute("id"), lines.range(n.start, n.end)));
                Pattern pattern = dialect == ReviewableFiles.MapperDialect.MYBATIS ? MYBATIS : IBATIS;
                // size() - 1 is this statement's index because it was just appended; each scan
                // starts with no properties, no loop variables and include depth 0.
                scan(xml.root, n, statements.size() - 1, pattern, Set.of(), List.of(), lines, substitutions, 0);
            }
        }
        return new MapperFacts(namespace, dialect, new SourceText(text, null), lines, statements, substitutions);
    }

    /** The sql fragment an include names (refid with or without the namespace), or null. */
    static MapperXml.Node fragment(MapperXml.Node root, String refid) {
        String namespace = root.attribute("namespace");
        // Strips the root's own namespace prefix: with namespace a.b, refid a.b.cols becomes cols,
        // while a refid with another prefix is kept whole and only matches an id written that way.
        String id = refid != null && namespace != null && refid.startsWith(namespace + ".")
                ? refid.substring(namespace.length() + 1) : refid;
        // Searches only direct children of the root; the first sql element with that id wins, and
        // a null id finds nothing.
        return root.children.stream().filter(c -> "sql".equals(c.name) && id != null && id.equals(c.attribute("id")))
                .findFirst().orElse(null);
    }

    /**
     * Collects the substitutions in a node's text, following includes into their fragments; properties are the
     * names an enclosing include defines, loops the item and index names of the enclosing foreach elements.
     */
    private static void scan(MapperXml.Node root, MapperXml.Node node, int statement, Pattern pattern,
            Set<String> properties, List<String> loops, LineIndex lines, List<MapperFacts.Substitution> out, int depth) {
        // A node without a name is a text node; match offsets become absolute by adding its
        // textStart.
        if (node.name == null) {
            Matcher m = pattern.matcher(node.text);
            while (m.find()) {
                // The trimmed form only decides PROPERTY versus PARAMETER; the stored expression
                // is the untrimmed group, so ${ p } records " p ".
                String expression = m.group(1).trim();
                int start = node.textStart + m.start();
                out.add(new MapperFacts.Substitution(m.group(), m.group(1),
                        properties.contains(expression) ? MapperFacts.Kind.PROPERTY : MapperFacts.Kind.PARAMETER,
                        statement, lines.range(start, node.textStart + m.end()), loops));
            }
            return;
        }
        List<String> inner = loops;
        if (node.name.equals("foreach")) {
            // Copied so the names added here are seen only inside this foreach and not by siblings
            // sharing the parent's list.
            inner = new ArrayList<>(loops);
            for (String key : new String[] {"item", "index"}) {
                if (node.attribute(key) != null) {
                    inner.add(node.attribute(key));
                }
            }
        }
        // Depth counts nested includes; from 16 on the fragment is no longer followed, which stops
        // fragments that include each other from recursing without end, and the include's own
        // children are then scanned like any element's.
        if (node.name.equals("include") && depth < 16) {
            MapperXml.Node fragment = fragment(root, node.attribute("refid"));
            if (fragment != null) {
                // Copied so this include's properties reach only its fragment, while names defined
                // by an enclosing include stay visible inside it.
                Set<String> defined = new HashSet<>(properties);
                node.children.stream().filter(c -> "property".equals(c.name) && c.attribute("name") != null)
                        .forEach(c -> defined.add(c.attribute("name")));
                scan(root, fragment, statement, pattern, defined, inner, lines, out, depth + 1);
            }
            // Returns even when no fragment is found, so the include's property children are never
            // scanned for substitutions.
            return;
        }
        for (MapperXml.Node child : node.children) {
            // Children inherit the properties and depth unchanged; only a foreach changes the loop
            // list on the way down.
            scan(root, child, statement, pattern, properties, inner, lines, out, depth);
        }
    }
}
