package io.lorlato.analysis.java;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.lorlato.TestRuns;

import java.util.List;

import org.junit.jupiter.api.Test;

class ExpressionCollectorTest {

    /** The lines for a class X whose method body (parameters ps) is body. */
    static List<String> run(String detector, String ps, String body, String... params) {
        return TestRuns.lines("X.java", "import java.util.*;\nclass X {\n  Object f(" + ps + ") {\n" + body
                + "\n    return null;\n  }\n  String getS() { return null; }\n}\n", detector, params);
    }

    static String line(int line, int column, String detector, String evidence) {
        // Mirrors the printed form: line(4, 8, "d", "K {x=1}") gives "X.java:4:8: d K {x=1}".
        return "X.java:" + line + ":" + column + ": " + detector + " " + evidence;
    }

    @Test
    void assignmentCondition() {
        // Only the while (b = true) is reported, at column 8 where b starts inside the
        // parentheses; b == true is a comparison, not an assignment.
        assertEquals(List.of(line(4, 8, "java.condition.assignment", "ASSIGNMENT_CONDITION "
                + "{condition=b = true, variable=b, value=true, statement=while}")),
                run("java.condition.assignment", "boolean b", "while (b = true) { }\n if (b == true) { }"));
    }

    @Test
    void identicalOperandsWithGetterAndFloatingRules() {
        String id = "java.expression.identical-operands";
        // The parser groups a - a - b as (a - a) - b, so the inner a - a holds the identical
        // operands; column 13 is the second a.
        assertEquals(List.of(line(4, 13, id, "IDENTICAL_OPERANDS {operator=-, operand=a, expression=a - a, "
                + "category=ARITHMETIC}")), run(id, "int a, int b", "int c = a - a - b;"));
        // The repeated a is found across an && chain even with b > 0 between the two copies.
        assertEquals(1, run(id, "boolean a, int b", "boolean c = a && b > 0 && a;").size());
        String getter = "boolean c = getS().equals(getS());";
        assertEquals(1, run(id, "", getter).size());
        assertEquals(0, run(id, "", getter, "allowGetterCalls=false").size());
        // d != d is true only for NaN, so floating operands are skipped unless
        // ignoreFloatingOperands=false.
        assertEquals(0, run(id, "double d", "boolean c = d != d;").size());
        assertEquals(1, run(id, "double d", "boolean c = d != d;", "ignoreFloatingOperands=false").size());
    }

    @Test
    void nullCheckDereference() {
        String id = "java.condition.null-check-dereference";
        // Column 26 is the s of s.isEmpty(); with ||, the right side runs only when s is null.
        assertEquals(List.of(line(4, 26, id, "NULL_CHECK_DEREFERENCE {check=s, dereference=s.isEmpty(), "
                + "variable=s, operator=||}")), run(id, "String s", "boolean c = s != null || s.isEmpty();"));
        // The && form dereferences s only after it is known to be non-null, and the trailing || s
        // == null adds no dereference.
        assertEquals(0, run(id, "String s", "boolean c = s != null && s.isEmpty() || s == null;").size());
        String getter = "boolean c = getS() == null && getS().isEmpty();";
        assertEquals(1, run(id, "", getter).size());
        assertEquals(0, run(id, "", getter, "allowGetterCalls=false").size());
    }

    @Test
    void oddCheckSignClasses() {
        String id = "java.expression.odd-check";
        String body = "int h = s.hashCode();\n boolean a = h % 2 == 1, b = 1 != (-p) % 2, c = p % 2 == 1,"
                + " d = l.size() % 2 == 1, e = s.charAt(0) % 2 == 1;\n"
                + " for (int i = 0; i < p; i++) { a = i % 2 == 1; }";
        String ps = "String s, int p, List<String> l";
        assertEquals(line(5, 14, id, "ODD_CHECK {expression=h % 2 == 1, value=h, operator===, "
                + "source=s.hashCode()}"), run(id, ps, body).get(0));
        // The values option changes how many candidates are reported: two by default, one with
        // UNKNOWN, three with NON_NEGATIVE.
        assertEquals(2, run(id, ps, body).size());
        assertEquals(1, run(id, ps, body, "values=UNKNOWN").size());
        assertEquals(3, run(id, ps, body, "values=NON_NEGATIVE").size());
    }

    @Test
    void randomCast() {
        String id = "java.expression.random-cast";
        // A cast binds tighter than *, so (int) Math.random() is always 0 before the multiply. The
        // second line casts the whole product and is not reported.
        assertEquals(List.of(line(4, 9, id, "RANDOM_INT_CAST {expression=(int) Math.random() * n, "
                + "random=Math.random(), cast=(int), type=int}")),
                run(id, "int n", "int r = (int) Math.random() * n;\n int ok = (int) (Math.random() * n);"));
    }

    @Test
    void integerDivisionContexts() {
        String id = "java.expression.integer-division";
        List<String> lines = run(id, "int a, int b", "double d = a / b;\n float f = 0.5f + a / b;\n"
                + " Math.sqrt(a / b * 100);\n double ok = (double) a / b;\n int i = a / b;\n"
                + " double c = (double) (a / b);");
        assertEquals(List.of(line(4, 12, id, "INTEGER_DIVISION {expression=a / b, leftType=int, rightType=int, "
                + "contextType=double, context=assignment}"), line(5, 19, id, "INTEGER_DIVISION {expression=a / b, "
                + "leftType=int, rightType=int, contextType=float, context=operand}"), line(6, 12, id,
                "INTEGER_DIVISION {expression=a / b, leftType=int, rightType=int, contextType=double, "
                + "context=argument}"), line(9, 23, id, "INTEGER_DIVISION {expression=a / b, leftType=int, "
                + "rightType=int, contextType=double, context=cast}")), lines);
        // With both operands constant, 1 / 3 is dropped once reportConstantOperands=false.
        assertEquals(0, run(id, "", "double d = 1 / 3;", "reportConstantOperands=false").size());
    }

    @Test
    void referenceComparisonWithEmptyStringRule() {
        String id = "java.expression.reference-comparison";
        // a == 1 unboxes a and compares values, so only the Integer-to-Integer == is reported.
        assertEquals(List.of(line(4, 13, id, "REFERENCE_COMPARISON {operator===, left=a, right=b, leftType=Integer, "
                + "rightType=Integer, family=BOXED_NUMBER, expression=a == b}")),
                run(id, "Integer a, Integer b", "boolean c = a == b, ok = a == 1;"));
        String strings = "boolean c = s == t, e = s != \"\";";
        // Under the STRING family both s == t and s != "" are reported; emptyString=ONLY keeps one
        // of the two and EXCLUDE keeps only s == t.
        assertEquals(2, run(id, "String s, String t", strings, "typeFamilies=STRING").size());
        assertEquals(1, run(id, "String s, String t", strings, "typeFamilies=STRING", "emptyString=ONLY").size());
        assertEquals(List.of(line(4, 13, id, "REFERENCE_COMPARISON {operator===, left=s, right=t, leftType=String, "
                + "rightType=String, family=STRING, expression=s == t}")),
                run(id, "String s, String t", strings, "typeFamilies=STRING", "emptyString=EXCLUDE"));
    }

    @Test
    void arrayToString() {
        String id = "java.expression.array-to-string";
        // Columns 19 and 21 point at the array a in each use. println(char[]) prints the
        // characters, and String.valueOf(c) and a.length print no array reference, so the char[]
        // lines give nothing.
        assertEquals(List.of(line(4, 19, id, "ARRAY_TO_STRING {array=a, arrayType=int[], expression=\"a=\" + a, "
                + "usage=+}"), line(5, 21, id, "ARRAY_TO_STRING {array=a, arrayType=int[], "
                + "expression=System.out.println(a), usage=println}")),
                run(id, "int[] a, char[] c", "String s = \"a=\" + a;\n System.out.println(a);\n"
                        + " System.out.println(c);\n String t = String.valueOf(c) + a.length;"));
    }

    @Test
    void dateFieldOffsetUsesAndKeys() {
        String id = "java.call.date-field-offset";
        // Calendar.MONTH is zero-based; adding 1 before concatenating is the accepted form and is
        // not reported.
        assertEquals(List.of(line(4, 18, id, "DATE_FIELD_OFFSET {expression=\"m\" + c.get(Calendar.MONTH), "
                + "call=c.get(Calendar.MONTH), field=MONTH, use=CONCATENATED}")), run(id, "Calendar c",
                "String s = \"m\" + c.get(Calendar.MONTH);\n String ok = \"m\" + (c.get(Calendar.MONTH) + 1);"));
        String more = "int m = c.get(Calendar.MONTH);\n System.out.println(m);\n if (d.getYear() > 2000) { }\n"
                + " c.set(Calendar.MONTH, 12);\n Date e = new Date(2024, 0, 1);";
        // The five statements give four findings with default options; fields=MONTH with
        // uses=SET,KEY leaves one.
        assertEquals(4, run(id, "Calendar c, Date d", more).size());
        assertEquals(1, run(id, "Calendar c, Date d", more, "fields=MONTH", "uses=SET,KEY").size());
        String keys = "String k = c.get(Calendar.MONTH) + \"\";\n boolean same = k.equals(d.get(Calendar.MONTH) + \"\");";
        assertEquals(0, run(id, "Calendar c, Calendar d", keys).size());
        // Month values used as string keys are reported only when KEY is among the uses.
        assertEquals(2, run(id, "Calendar c, Calendar d", keys, "uses=KEY").size());
    }

    @Test
    void stringConcatInLoopSkipsSmallFixedLoops() {
        String id = "java.loop.string-concatenation";
        String body = "String s = \"\";\n for (String i : l) { s = s + i + \",\"; String t = \"\"; t += i; }\n"
                + " for (int j = 0; j < 5; j++) { s += j; }";
        assertEquals(List.of(line(5, 23, id, "STRING_CONCAT_IN_LOOP {variable=s, appended=i + \",\", "
                + "assignment== +, loop=FOR_EACH, loopHeader=for (String i : l), loopLine=5}")),
                run(id, "List<String> l", body));
        assertEquals(2, run(id, "List<String> l", body, "ignoreFixedLoopsUpTo=0").size());
    }

    @Test
    void intOverflowProducts() {
        String id = "java.expression.int-overflow";
        assertEquals(List.of(line(4, 10, id, "INT_OVERFLOW {expression=d * 24 * 60 * 60 * 1000, contextType=long, "
                + "context=assignment, constantFactor=86400000, variables=1, computed=-, expected=-}"),
                line(5, 11, id, "INT_OVERFLOW {expression=24 * 60 * 60 * 1000 * 1000, contextType=long, "
                + "context=assignment, constantFactor=86400000000, variables=0, computed=500654080, "
                + "expected=86400000000}"), line(8, 19, id, "INT_OVERFLOW {expression=(d * 1000) * 1000 * 1000, "
                + "contextType=long, context=cast, constantFactor=1000000000, variables=1, computed=-, expected=-}")),
                run(id, "int d", "long a = d * 24 * 60 * 60 * 1000;\n"
                + " long b = 24 * 60 * 60 * 1000 * 1000;\n long fits = 24 * 60 * 60 * 1000;\n"
                + " long ok = d * 24L * 60 * 60 * 1000;\n long e = (long) ((d * 1000) * 1000 * 1000);"));
    }
}
