/*
 * Tests the API-misuse detector one check at a time on small X.java sources. `run` selects a check
 * through the "check" parameter and passes any further parameters after it. One test pins the full
 * XXE line and then drives a table of checks, each of which must give exactly one line with its
 * check name and an expected fragment. The other test lists forms of the same APIs that must give
 * no line, plus a parameter that widens the weak-hash list.
 */
package io.lorlato.analysis.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.TestRuns;

import java.util.List;

import org.junit.jupiter.api.Test;

class ApiMisuseCollectorTest {

    static final String ID = "java.security.api-misuse";

    static List<String> run(String check, String source, String... more) {
        // Slot 0 holds the check selector and the extra parameters are copied in behind it. With
        // no extras, only the check is passed.
        String[] params = new String[more.length + 1];
        params[0] = "check=" + check;
        System.arraycopy(more, 0, params, 1, more.length);
        return TestRuns.lines("X.java", source, ID, params);
    }

    @Test
    void eachCheckIsReported() {
        assertEquals(List.of("X.java:3:41: java.security.api-misuse XXE {api=javax.xml.parsers.DocumentBuilderFactory, "
                + "check=XXE, subject=DocumentBuilderFactory, detail=no settings, names=[]}"),
                run("XXE", "import javax.xml.parsers.DocumentBuilderFactory;\nclass X {\n"
                        + "  Object p() throws Exception { var f = DocumentBuilderFactory.newInstance(); "
                        + "return f.newDocumentBuilder(); } }"));
        // Each row is the check name, a source that misuses one API, and a fragment the single
        // line must contain. For CREDENTIAL the detail shows the value only as its first
        // character, asterisks and its length of 10.
        String[][] cases = {
            {"WEAK_HASH", "class X { byte[] h(String password) throws Exception { var md = "
                + "java.security.MessageDigest.getInstance(\"MD5\"); return md.digest(password.getBytes()); } }",
                "subject=MD5, detail=algorithm MD5, names=[password]"},
            {"WEAK_RANDOM", "class X { String token() { return Integer.toString(new java.util.Random().nextInt()); } }",
                "detail=used for token"},
            {"CREDENTIAL", "class X { static final String DB_PASSWORD = \"s3cr3tPa55\"; }",
                "subject=DB_PASSWORD, detail=field: s******** (10 characters)"},
            {"TRUST_ALL", "class X { javax.net.ssl.HostnameVerifier v = (h, s) -> true; }", "detail=verify returns true"},
            {"COOKIE", "import javax.servlet.http.*;\nclass X { void c(HttpServletResponse r) { Cookie c = "
                + "new Cookie(\"ID\", \"1\"); c.setSecure(true); r.addCookie(c); } }", "detail=missing HttpOnly"},
            {"SENSITIVE_LOG", "import org.slf4j.Logger;\nclass X { Logger log; void l(String dbPassword) { "
                + "log.info(\"key {}\", dbPassword); } }", "subject=dbPassword"},
            {"MYBATIS_SUBSTITUTION", "import org.apache.ibatis.annotations.Select;\ninterface X { "
                + "@Select({\"SELECT * FROM t\", \"ORDER BY ${col}\"}) Object all(String col); }", "detail=col"},
        };
        for (String[] c : cases) {
            List<String> lines = run(c[0], c[1]);
            assertEquals(1, lines.size(), c[0] + " " + lines);
            // The check name must appear as " NAME {", the code before the evidence, so matching
            // only inside the evidence map would fail.
            assertTrue(lines.get(0).contains(" " + c[0] + " {") && lines.get(0).contains(c[2]), lines.get(0));
        }
    }

    @Test
    void safeFormsAreNotReported() {
        // A SAX factory that sets the disallow-doctype-decl feature before creating its parser
        // gives no line.
        assertEquals(List.of(), run("XXE", "import javax.xml.parsers.*;\nclass X { Object p() throws Exception { "
                + "var f = SAXParserFactory.newInstance(); f.setFeature("
                + "\"http://apache.org/xml/features/disallow-doctype-decl\", true); return f.newSAXParser(); } }"));
        // A StAX factory with `SUPPORT_DTD` set to false before creating a reader also gives no
        // line.
        assertEquals(List.of(), run("XXE", "import javax.xml.stream.*;\nclass X { Object p() throws Exception { "
                + "var f = XMLInputFactory.newInstance(); f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE); "
                + "return f.createXMLStreamReader(System.in); } }"));
        String sha = "class X { byte[] h(String password) throws Exception { return java.security.MessageDigest"
                + ".getInstance(\"SHA-256\").digest(password.getBytes()); } }";
        assertEquals(List.of(), run("WEAK_HASH", sha));
        // SHA-256 passes by default, but naming it in "algorithms" makes the same source give one
        // line.
        assertEquals(1, run("WEAK_HASH", sha, "algorithms=SHA-256").size());
        // Neither a field whose literal looks like a "${...}" property reference nor a field named
        // passwordLabel is reported.
        assertEquals(List.of(), run("CREDENTIAL", "class X { String password = \"${db.password}\"; "
                + "String passwordLabel = \"Kennwort1\"; }"));
        // Compare the COOKIE row, which reports the same cookie when `setHttpOnly` is absent.
        assertEquals(List.of(), run("COOKIE", "import javax.servlet.http.*;\nclass X { void c(HttpServletResponse r) "
                + "{ Cookie c = new Cookie(\"ID\", \"1\"); c.setSecure(true); c.setHttpOnly(true); r.addCookie(c); } }"));
    }
}
