/*
 * Parses mapper XML into a tree of Node objects with character offsets, in one forward scan. The
 * constructor keeps a stack of open elements. Text runs and CDATA sections become children of the
 * top element; comments, processing instructions and declarations are skipped; start tags are
 * pushed unless self-closing. End tags pop the stack through close, so bad nesting is repaired
 * rather than rejected. Each problem becomes a line-numbered message in problems, and parsing
 * stops early only at a tag with no closing '>'.
 */
package io.lorlato.analysis.mybatis;

import io.lorlato.api.LineIndex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small XML reader for mapper files that keeps each element's and text's offsets. It reads no DTD and
 * resolves no external entity (the DOCTYPE is skipped); malformed parts are listed in {@link #problems}.
 */
final class MapperXml {

    /**
     * An attribute name and a value in double or single quotes; group 3 or 4 holds the value. An
     * unquoted value does not match and is not recorded.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:.-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");

    /** An element (name set) or a text / CDATA node (text set: as written, starting at textStart). */
    static final class Node {
        /**
         * null for text and CDATA nodes; readers tell elements from text by this.
         */
        final String name;
        /**
         * Keeps source order; a repeated attribute name keeps its last value.
         */
        final Map<String, String> attributes = new LinkedHashMap<>();
        final List<Node> children = new ArrayList<>();
        final String text;
        /**
         * For elements and CDATA, start is the offset of '<'. textStart is where the content
         * begins: after '>' for elements, after the CDATA opener for CDATA, and equal to start for
         * text.
         */
        final int start;
        final int textStart;
        /**
         * Mutable because an element's end is only known at its closing tag. It ends up past the
         * end tag's '>', past its own '>' when self-closing, or at the text length when never
         * closed.
         */
        int end;

        Node(String name, String text, int start, int textStart) {
            this.name = name;
            this.text = text;
            this.start = start;
            this.textStart = textStart;
        }

        String attribute(String key) {
            return attributes.get(key);
        }
    }

    /**
     * The first element child of the document, or null when the text holds no element; text before
     * it is ignored.
     */
    final Node root;
    final List<String> problems = new ArrayList<>();

    private MapperXml(String xml) {
        LineIndex lines = new LineIndex(xml);
        // A synthetic #document node stays at the bottom of the stack, so content before and after
        // the root always has a parent; the final loop never pops it.
        Node document = new Node("#document", null, 0, 0);
        Deque<Node> open = new ArrayDeque<>();
        open.push(document);
        int i = 0;
        while (i < xml.length()) {
            int lt = xml.indexOf('<', i);
            // Everything up to the next '<', or to the end, becomes a raw text node; decoding is
            // left to readers.
            if (lt < 0 || lt > i) {
                int end = lt < 0 ? xml.length() : lt;
                open.peek().children.add(text(xml.substring(i, end), i, end));
                i = end;
                continue;
            }
            if (xml.startsWith("<!--", i)) {
                i = skip(xml, i, "-->", lines);
            } else if (xml.startsWith("<![CDATA[", i)) {
                int end = xml.indexOf("]]>", i);
                if (end < 0) {
                    problems.add("unterminated CDATA section at line " + lines.lineOf(i));
                    end = xml.length();
                }
                // 9 is the length of the CDATA opener. An unterminated section takes the rest of
                // the text, and end is clamped to the length.
                Node cdata = new Node(null, xml.substring(i + 9, end), i, i + 9);
                cdata.end = Math.min(end + 3, xml.length());
                open.peek().children.add(cdata);
                i = cdata.end;
            } else if (xml.startsWith("<?", i)) {
                i = skip(xml, i, "?>", lines);
            } else if (xml.startsWith("<!", i)) {
                i = doctypeEnd(xml, i, lines);
            } else {
                // A tag with no '>' before the next unquoted '<' ends the parse; nothing after it
                // is read.
                int gt = tagEnd(xml, i);
                if (gt < 0) {
                    problems.add("unterminated tag at line " + lines.lineOf(i));
                    break;
                }
                String tag = xml.substring(i + 1, gt);
                if (tag.startsWith("/")) {
                    close(open, tag.substring(1).trim(), gt + 1, lines, lines.lineOf(i));
                } else {
                    // A self-closing tag is never pushed. Its name is the text up to the first
                    // whitespace, so <include refid='x'/> gives include.
                    boolean empty = tag.endsWith("/");
                    String body = empty ? tag.substring(0, tag.length() - 1) : tag;
                    String name = body.split("[\\s]", 2)[0];
                    Node element = new Node(name, null, i, gt + 1);
                    Matcher a = ATTRIBUTE.matcher(body.substring(name.length()));
                    while (a.find()) {
                        // Values are decoded, so &lt; inside a test attribute reaches readers as
                        // <.
                        element.attributes.put(a.group(1), decode(a.group(3) != null ? a.group(3) : a.group(4)));
                    }
                    open.peek().children.add(element);
                    element.end = gt + 1;
                    if (!empty) {
                        open.push(element);
                    }
                }
                i = gt + 1;
            }
        }
        // Elements still open at the end are reported and extended to the end of the text.
        while (open.size() > 1) {
            Node n = open.pop();
            problems.add("<" + n.name + "> at line " + lines.lineOf(n.start) + " is not closed");
            n.end = xml.length();
        }
        root = document.children.stream().filter(n -> n.name != null).findFirst().orElse(null);
    }

    static MapperXml parse(String xml) {
        return new MapperXml(xml);
    }

    private static Node text(String raw, int start, int end) {
        Node n = new Node(null, raw, start, start);
        n.end = end;
        return n;
    }

    /**
     * Returns the offset just past the terminator, or the text length (with a problem) when it is
     * missing.
     */
    private int skip(String xml, int from, String terminator, LineIndex lines) {
        int end = xml.indexOf(terminator, from);
        if (end < 0) {
            problems.add("unterminated markup at line " + lines.lineOf(from));
            return xml.length();
        }
        return end + terminator.length();
    }

    /** The end of a DOCTYPE (or other declaration), its internal subset included; nothing in it is fetched. */
    private int doctypeEnd(String xml, int from, LineIndex lines) {
        // Counts square brackets so a '>' inside an internal subset does not end the declaration.
        // Example: in <!DOCTYPE m [<!ENTITY e 'v'>]> the first '>' is at depth 1 and is passed
        // over; the last one, at depth 0, ends it.
        int depth = 0;
        for (int i = from; i < xml.length(); i++) {
            char c = xml.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (c == '>' && depth <= 0) {
                return i + 1;
            }
        }
        problems.add("unterminated declaration at line " + lines.lineOf(from));
        return xml.length();
    }

    /** The '>' that ends the tag at from, quotes respected; -1 when there is none. */
    private static int tagEnd(String xml, int from) {
        char quote = 0;
        for (int i = from + 1; i < xml.length(); i++) {
            char c = xml.charAt(i);
            // Inside a quoted value only the matching quote ends it, so "a > b" in an attribute
            // does not end the tag.
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return i;
            } else if (c == '<') {
                return -1;
            }
        }
        return -1;
    }

    private void close(Deque<Node> open, String name, int end, LineIndex lines, int line) {
        // An end tag that matches no open element is reported and otherwise ignored, leaving the
        // stack unchanged.
        if (open.stream().noneMatch(n -> name.equals(n.name))) {
            problems.add("</" + name + "> at line " + line + " closes no open element");
            return;
        }
        // Elements open above the match are popped and take this end tag's end, so in
        // <if><trim></if> both close at </if>.
        while (!name.equals(open.peek().name)) {
            Node n = open.pop();
            problems.add("<" + n.name + "> at line " + lines.lineOf(n.start) + " is not closed before </" + name + ">");
            n.end = end;
        }
        open.pop().end = end;
    }

    /** Text with the predefined and numeric character references decoded. */
    static String decode(String raw) {
        if (raw.indexOf('&') < 0) {
            return raw;
        }
        StringBuilder sb = new StringBuilder();
        // Decimal references take up to seven digits and hex up to six after leading zeros, so
        // parseInt cannot overflow. An invalid code point stays as written, and other named
        // references pass through unchanged. Decoding is one pass, so &amp;lt; becomes &lt;, not
        // <.
        Matcher m = Pattern.compile("&(lt|gt|amp|quot|apos|#0*[0-9]{1,7}|#x0*[0-9a-fA-F]{1,6});").matcher(raw);
        int last = 0;
        while (m.find()) {
            sb.append(raw, last, m.start());
            String e = m.group(1);
            sb.append(switch (e) {
                case "lt" -> "<";
                case "gt" -> ">";
                case "amp" -> "&";
                case "quot" -> "\"";
                case "apos" -> "'";
                default -> {
                    int c = e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16)
                            : Integer.parseInt(e.substring(1));
                    yield Character.isValidCodePoint(c) ? Character.toString(c) : m.group();
                }
            });
            last = m.end();
        }
        return sb.append(raw.substring(last)).toString();
    }
}
