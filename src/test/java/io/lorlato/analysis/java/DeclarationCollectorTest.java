/*
 * Tests five declaration-level detectors on whole source texts, comparing the exact list of
 * printed lines. Each test first runs a detector with defaults, then passes a parameter as an
 * explicit String array to widen or narrow the same source. The cases cover equals without
 * hashCode, equals overloads, static formatter fields, getters and setters that touch the wrong
 * field, and fields written while handling a request.
 */
package io.lorlato.analysis.java;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.lorlato.TestRuns;

import java.util.List;

import org.junit.jupiter.api.Test;

class DeclarationCollectorTest {

    private static final String EQUALS = "java.type.equals-without-hashcode";
    private static final String OVERLOAD = "java.type.equals-overload";
    private static final String ACCESSOR = "java.accessor.field-mismatch";
    private static final String REQUEST = "java.field.request-state";

    @Test
    void equalsWithoutHashCodeOnlyForDirectSubclassesOfObjectUnlessAsked() {
        // A has an implicit superclass, B extends Base, which is not declared in this text, and C
        // defines both methods.
        String src = "package p;\nclass A {\n  public boolean equals(Object o) { return true; }\n}\n"
                + "class B extends Base {\n  public boolean equals(Object o) { return true; }\n}\n"
                + "class C {\n  public boolean equals(Object o) { return true; }\n"
                + "  public int hashCode() { return 1; }\n}\n";
        // Each line points at the equals declaration, at column 3.
        String a = "X.java:3:3: " + EQUALS + " EQUALS_WITHOUT_HASHCODE {type=p.A, superclass=java.lang.Object}";
        assertEquals(List.of(a), TestRuns.lines("X.java", src, EQUALS));
        // includeSubclasses adds B, whose superclass cannot be named and shows as "?".
        assertEquals(List.of(a, "X.java:6:3: " + EQUALS + " EQUALS_WITHOUT_HASHCODE {type=p.B, superclass=?}"),
                TestRuns.lines("X.java", src, EQUALS, new String[] {"includeSubclasses=true"}));
    }

    @Test
    void equalsOverloadBesideEqualsObjectOnlyWhenAsked() {
        // P declares only `equals(P)`. Q declares `equals(Q)` beside `equals(Object)` and
        // hashCode.
        String src = "class P {\n  boolean equals(P p) { return true; }\n}\n"
                + "class Q {\n  boolean equals(Q q) { return true; }\n"
                + "  public boolean equals(Object o) { return true; }\n"
                + "  public int hashCode() { return 1; }\n}\n";
        String p = "X.java:2:3: " + OVERLOAD + " EQUALS_OVERLOAD {className=P, parameterType=P}";
        assertEquals(List.of(p), TestRuns.lines("X.java", src, OVERLOAD));
        // Q's overload is reported only when reportWithEqualsObject is set.
        assertEquals(List.of(p, "X.java:5:3: " + OVERLOAD + " EQUALS_OVERLOAD {className=Q, parameterType=Q}"),
                TestRuns.lines("X.java", src, OVERLOAD, new String[] {"reportWithEqualsObject=true"}));
    }

    @Test
    void sharedFormatterOnlyForStaticFieldsIncludingInterfaceConstants() {
        // a is a static DateFormat and is reported. b is an instance field and is not. C is an
        // interface field, static under Java's rules, and is reported.
        String src = "import java.text.*;\nclass F {\n  static DateFormat a = null;\n  NumberFormat b = null;\n}\n"
                + "interface G {\n  MessageFormat C = null;\n}\n";
        assertEquals(List.of(
                "X.java:3:3: java.field.shared-formatter SHARED_FORMATTER {field=a, fieldType=DateFormat, "
                        + "declaringType=F, kind=DATE_FORMAT}",
                "X.java:7:3: java.field.shared-formatter SHARED_FORMATTER {field=C, fieldType=MessageFormat, "
                        + "declaringType=G, kind=MESSAGE_FORMAT}"),
                TestRuns.lines("X.java", src, "java.field.shared-formatter"));
    }

    @Test
    void accessorsReturningOrAssigningAnotherFieldOrIgnoringTheParameter() {
        // The getters `getAge` and `getName` return fields other than their own. The setter
        // `setHeight` writes age, `setName` writes a trimmed parameter, and `setActive` writes a
        // constant. `setAge` is correct.
        String src = "class U {\n  int age; int height; String name; String nameKana; boolean active;\n"
                + "  int getAge() { return height; }\n"
                + "  String getName() { return nameKana; }\n"
                + "  void setHeight(int h) { this.age = h; }\n"
                + "  void setName(String n) { name = n.trim(); }\n"
                + "  void setActive(boolean a) { this.active = true; }\n"
                + "  void setAge(int age) { this.age = age; }\n}\n";
        assertEquals(List.of(
                "X.java:3:25: " + ACCESSOR + " ACCESSOR_FIELD_MISMATCH {accessor=getAge(), property=age, field=height, "
                        + "expectedField=age, problem=RETURNS_OTHER_FIELD, assignedFrom=}",
                "X.java:5:27: " + ACCESSOR + " ACCESSOR_FIELD_MISMATCH {accessor=setHeight(int), property=height, "
                        + "field=age, expectedField=height, problem=ASSIGNS_OTHER_FIELD, assignedFrom=h}",
                "X.java:7:31: " + ACCESSOR + " ACCESSOR_FIELD_MISMATCH {accessor=setActive(boolean), property=active, "
                        + "field=active, expectedField=active, problem=IGNORES_PARAMETER, assignedFrom=true}"),
                TestRuns.lines("X.java", src, ACCESSOR));
    }

    @Test
    void requestStateInHandlerMethodsOnly() {
        // user is written in the constructor, in `init`, in a helper and in `doGet`, and hits is
        // static.
        String servlet = "import javax.servlet.http.*;\nclass S extends HttpServlet {\n"
                + "  String user; static int hits;\n"
                + "  S() { user = \"\"; }\n  public void init() { user = \"\"; }\n"
                + "  void helper() { user = \"\"; }\n"
                + "  protected void doGet(HttpServletRequest q, HttpServletResponse r) {\n"
                + "    user = q.getParameter(\"u\");\n    hits = 1;\n    String own = user;\n  }\n}\n";
        assertEquals(List.of("X.java:8:5: " + REQUEST + " REQUEST_STATE_IN_SHARED_FIELD {field=user, fieldType=String, "
                + "component=Servlet, method=doGet(HttpServletRequest,HttpServletResponse), className=S}"),
                TestRuns.lines("X.java", servlet, REQUEST));

        // A controller method carrying a mapping annotation counts as a handler; `other()` does
        // not.
        String controller = "import org.springframework.stereotype.*;\n"
                + "import org.springframework.web.bind.annotation.*;\n"
                + "@RestController\nclass C {\n  long last;\n  @PostMapping(\"/x\")\n  long save(long id) {\n"
                + "    this.last = id;\n    return id;\n  }\n  void other() { last = 0; }\n}\n";
        assertEquals(List.of("X.java:8:5: " + REQUEST + " REQUEST_STATE_IN_SHARED_FIELD {field=last, fieldType=long, "
                + "component=Spring Controller, method=save(long), className=C}"),
                TestRuns.lines("X.java", controller, REQUEST));
        // Limiting components to SERVLET and FILTER drops the controller finding.
        assertEquals(List.of(),
                TestRuns.lines("X.java", controller, REQUEST, new String[] {"components=SERVLET,FILTER"}));
        // last is declared in an abstract base servlet, and hits in S; `init` writes both.
        String inherited = "import javax.servlet.http.*;\nabstract class B extends HttpServlet { String last; }\n"
                + "class S extends B {\n  int hits;\n  public void init() { hits++; last = \"\"; }\n"
                + "  protected void doGet(HttpServletRequest q, HttpServletResponse r) {\n"
                + "    int own = 0; own++;\n    hits++;\n    --hits;\n    last = q.getParameter(\"u\");\n  }\n}\n";
        assertEquals(List.of("8:5: " + REQUEST + " REQUEST_STATE_IN_SHARED_FIELD {field=hits",
                "9:5: " + REQUEST + " REQUEST_STATE_IN_SHARED_FIELD {field=hits",
                "10:5: " + REQUEST + " REQUEST_STATE_IN_SHARED_FIELD {field=last"),
                TestRuns.lines("X.java", inherited, REQUEST).stream().map(l -> l.substring(7, l.indexOf(',')))
                        .toList());
    }
}
