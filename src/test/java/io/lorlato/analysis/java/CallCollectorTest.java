package io.lorlato.analysis.java;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.lorlato.TestRuns;

import java.util.List;

import org.junit.jupiter.api.Test;

class CallCollectorTest {

    private static final String HEAD = "import java.io.*; import java.math.*; import java.sql.*; import java.text.*;"
            + " import java.time.*; import java.time.format.*; import java.util.*; import java.util.regex.Pattern;"
            + " import org.slf4j.Logger;\n";

    /** The lines of a detector on class X whose one method has the given parameters and body (body on line 4). */
    static List<String> run(String params, String body, String detector, String... values) {
        // The text ends with "\n} }", so a body can close f itself and open another method, as the
        // BIG_DECIMAL case does.
        String text = HEAD + "class X { Logger log;\n void f(" + params + ") throws Exception {\n" + body + "\n} }";
        return TestRuns.lines("X.java", text, detector, values);
    }

    static int count(String params, String body, String detector, String... values) {
        return run(params, body, detector, values).size();
    }

    @Test
    void bigDecimalDivideWithoutTerminatingDivisor() {
        // Only the one-argument `divide` on a BigDecimal is reported. Adding a RoundingMode or
        // using BigInteger gives nothing.
        assertEquals(List.of("X.java:4:1: java.call.bigdecimal-divide BIG_DECIMAL_DIVIDE "
                + "{expression=a.divide(b), dividend=a, divisor=b}"),
                run("BigDecimal a, BigDecimal b", "a.divide(b); a.divide(b, RoundingMode.UP); new BigInteger(\"1\").divide(BigInteger.TWO);",
                        "java.call.bigdecimal-divide"));
        // The divisors `BigDecimal.TEN` and `new BigDecimal("0.25")` give no line.
        assertEquals(0, count("BigDecimal a", "a.divide(BigDecimal.TEN); a.divide(new BigDecimal(\"0.25\"));",
                "java.call.bigdecimal-divide"));
    }

    @Test
    void bigDecimalFromDoubleOrFloat() {
        // The second finding is at column 22 because "new BigDecimal(0.1); " is 21 characters. The
        // long and String constructors give nothing.
        assertEquals(List.of("X.java:4:1: java.bigdecimal.double-constructor BIG_DECIMAL_FROM_DOUBLE "
                + "{argument=0.1, argumentKind=LITERAL}", "X.java:4:22: java.bigdecimal.double-constructor "
                + "BIG_DECIMAL_FROM_DOUBLE {argument=f, argumentKind=VARIABLE}"),
                run("float f", "new BigDecimal(0.1); new BigDecimal(f); new BigDecimal(1L); new BigDecimal(\"0.1\");",
                        "java.bigdecimal.double-constructor"));
    }

    @Test
    void bigDecimalSetScaleWithoutRounding() {
        // `setScale(2)` is reported; the form with a rounding mode and `a.setScale(a.scale())` are
        // not.
        assertEquals(List.of("X.java:4:1: java.call.bigdecimal-set-scale BIG_DECIMAL_SET_SCALE "
                + "{expression=a.setScale(2), value=a, scale=2}"),
                run("BigDecimal a", "a.setScale(2); a.setScale(2, RoundingMode.UP); a.setScale(a.scale());",
                        "java.call.bigdecimal-set-scale"));
    }

    @Test
    void datePatternOfEachCallAndCheck() {
        // The default check is WEEK_YEAR, and the position is the pattern literal at column 22,
        // just after "new SimpleDateFormat(". The no-argument constructor gives nothing.
        assertEquals(List.of("X.java:4:22: java.call.date-pattern DATE_WEEK_YEAR {call=new SimpleDateFormat("
                + "\"YYYY-MM-dd\"), pattern=\"YYYY-MM-dd\", letters=YYYY, check=WEEK_YEAR}"),
                run("", "new SimpleDateFormat(\"YYYY-MM-dd\"); new SimpleDateFormat();", "java.call.date-pattern"));
        // Each pair is a check name and a pattern that triggers it.
        String[][] cases = {{"DAY_OF_YEAR", "yyyy-MM-DD"}, {"MINUTE_AS_MONTH", "yyyy/mm/dd"},
            {"TWELVE_HOUR", "hh:mm"}, {"MILLIS_AS_SECONDS", "mm:SS"}};
        for (String[] c : cases) {
            String body = "DateTimeFormatter.ofPattern(\"" + c[1] + "\"); s.applyPattern(\"" + c[1]
                    + "\"); new DecimalFormat().applyPattern(\"" + c[1] + "\");";
            // The body makes three calls with the pattern but only two count, so
            // `DecimalFormat.applyPattern` is not treated as a date pattern.
            assertEquals(2, count("SimpleDateFormat s", body, "java.call.date-pattern", "check=" + c[0]), c[0]);
        }
    }

    @Test
    void defaultCharsetConversions() {
        // Only `s.getBytes()` with no charset on a variable is reported. A charset name or an
        // ASCII literal receiver gives no line.
        assertEquals(List.of("X.java:4:1: java.call.default-charset DEFAULT_CHARSET {call=s.getBytes(), "
                + "api=String.getBytes()}"),
                run("String s", "s.getBytes(); s.getBytes(\"UTF-8\"); \"abc\".getBytes();", "java.call.default-charset"));
        // With ASCII literals no longer ignored, both the non-ASCII literal and "abc" are
        // reported, giving 2.
        assertEquals(2, count("", "\"\u00e4\".getBytes(); \"abc\".getBytes();", "java.call.default-charset",
                "ignoreAsciiLiterals=false"));
        String body = "new String(b); new String(b, 0, 1); new String(b, \"UTF-8\"); new FileReader(\"f\");"
                + " new FileWriter(\"f\", true); new FileWriter(\"f\", java.nio.charset.StandardCharsets.UTF_8);"
                + " new InputStreamReader(in); new OutputStreamWriter(out, \"UTF-8\"); new PrintWriter(out);"
                + " new PrintWriter(new StringWriter()); new PrintStream(\"f\"); new PrintStream(out, true, \"UTF-8\");";
        String params = "byte[] b, InputStream in, OutputStream out";
        // Seven of the twelve constructions are reported: both `String(byte[])` forms, FileReader,
        // `FileWriter("f", true)`, InputStreamReader, `PrintWriter(out)` and `PrintStream("f")`.
        // Those given a charset and the PrintWriter over a StringWriter are not.
        assertEquals(7, count(params, body, "java.call.default-charset"));
        // Restricting "calls" to STREAM_READER_WRITER narrows the same body to one line.
        assertEquals(1, count(params, body, "java.call.default-charset", "calls=STREAM_READER_WRITER"));
    }

    @Test
    void equalsOfEachCheck() {
        // Column 14 follows "s.equals(1); ", which is 13 characters. The primitive long parameter
        // shows as receiverType Long, and a String compared with a String literal is not reported.
        assertEquals(List.of("X.java:4:1: java.call.equals EQUALS_UNRELATED_VALUE_TYPES {expression=s.equals(1), "
                + "receiver=s, receiverType=String, argument=1, argumentType=Integer, check=UNRELATED_VALUE_TYPES}",
                "X.java:4:14: java.call.equals EQUALS_UNRELATED_VALUE_TYPES {expression=Objects.equals(n, s), "
                + "receiver=n, receiverType=Long, argument=s, argumentType=String, check=UNRELATED_VALUE_TYPES}"),
                run("String s, long n", "s.equals(1); Objects.equals(n, s); s.equals(\"a\");", "java.call.equals"));
        // Under ARRAYS, `equals` on an int[] gives one line.
        assertEquals(1, count("int[] a", "a.equals(a);", "java.call.equals", "check=ARRAYS"));
        // The body closes f and declares `equals(Object)`. Of the two BigDecimal `equals` calls,
        // one in each method, only one gives a line.
        assertEquals(1, count("BigDecimal a", "a.equals(BigDecimal.ONE); }\n public boolean equals(Object o) {"
                + " return BigDecimal.ONE.equals(BigDecimal.TEN);", "java.call.equals", "check=BIG_DECIMAL"));
    }

    @Test
    void formatArgumentsOfEachSyntax() {
        // "%s %s" needs two arguments but gets one. "%1$s %1$s" reuses argument 1 twice, so one
        // argument is enough.
        assertEquals(List.of("X.java:4:1: java.call.format-arguments MISSING_ARGUMENTS {call=String.format(\"%s %s\", s),"
                + " format=\"%s %s\", required=2, given=1, problem=MISSING_ARGUMENTS}"),
                run("String s", "String.format(\"%s %s\", s); String.format(\"%1$s %1$s\", s);",
                        "java.call.format-arguments"));
        String printf = "String.format(Locale.ROOT, \"%s\", s, s); System.out.printf(\"%2$s\", s);"
                + " \"%s %s\".formatted(s); String.format(\"%s %s\", arr); new Formatter().format(\"%d\");";
        // Four of these five printf-style calls are reported.
        assertEquals(4, count("String s, Object[] arr", printf, "java.call.format-arguments"));
        String logger = "log.info(\"{} {}\", s); log.error(\"failed {}\", s, e); log.error(\"failed\", s, e);"
                + " log.warn(\"{}\", e);";
        // With the LOGGER syntax, two of the four logger calls are reported.
        assertEquals(2, count("String s, RuntimeException e", logger, "java.call.format-arguments", "syntax=LOGGER"));
        // With MESSAGE_FORMAT, two of the three calls are reported.
        assertEquals(2, count("String s", "MessageFormat.format(\"{0} {1}\", s); MessageFormat.format(\"{0}\", s, s);"
                + " MessageFormat.format(\"{1}\", new Object[2]);", "java.call.format-arguments",
                "syntax=MESSAGE_FORMAT"));
    }

    @Test
    void ignoredResultOfImmutableTypes() {
        // Only the discarded `s.trim()` is reported; the assigned result, `StringBuilder.append`
        // and `getChars` give nothing.
        assertEquals(List.of("X.java:4:1: java.call.ignored-result IGNORED_RESULT {call=s.trim(), method=trim, "
                + "receiver=s, receiverType=String}"),
                run("String s, StringBuilder b", "s.trim(); String t = s.trim(); b.append(s); s.getChars(0, 1, "
                        + "new char[1], 0);", "java.call.ignored-result"));
        // Three of the five discarded calls on BigDecimal, BigInteger and LocalDate are reported.
        assertEquals(3, count("BigDecimal d, BigInteger i, LocalDate date", "d.add(d); i.negate(); date.plusDays(1);"
                + " LocalDate.now(); d.intValueExact();", "java.call.ignored-result"));
        // A discarded result in a for-loop update counts too. "for (LocalDate d = from;
        // d.isBefore(to); " is 41 characters, so `d.plusDays(1)` is at column 42, while `i++`
        // gives nothing.
        assertEquals(List.of("X.java:4:42: java.call.ignored-result IGNORED_RESULT {call=d.plusDays(1), "
                + "method=plusDays, receiver=d, receiverType=LocalDate}"), run("LocalDate from, LocalDate to",
                "for (LocalDate d = from; d.isBefore(to); d.plusDays(1)) { } for (int i = 0; i < 1; i++) { }",
                "java.call.ignored-result"));
    }

    @Test
    void jdbcIndexBelowOne() {
        // The position is the index argument, at column 14 after "rs.getString(". Index 1, a
        // column label and `absolute(0)` give nothing.
        assertEquals(List.of("X.java:4:14: java.jdbc.column-index JDBC_INDEX {call=rs.getString(0), index=0, "
                + "interface=ResultSet}"),
                run("ResultSet rs", "rs.getString(0); rs.getString(1); rs.getString(\"a\"); rs.absolute(0);",
                        "java.jdbc.column-index"));
        // These five calls give three findings; `I` is a final local holding 0.
        assertEquals(3, count("PreparedStatement ps, CallableStatement cs", "final int I = 0; ps.setInt(I, 1);"
                + " cs.registerOutParameter(0, Types.INTEGER); cs.getInt(-1); ps.setFetchSize(0); ps.setInt(2, 1);",
                "java.jdbc.column-index"));
    }

    @Test
    void regexLiteralOfStringAndPattern() {
        // Column 9 is the "." literal after "s.split(". Only the split call gives a line;
        // `replaceAll` and `replace` with the same literal give none.
        assertEquals(List.of("X.java:4:9: java.call.regex-literal REGEX_ANY_CHARACTER {call=s.split(\".\"), "
                + "method=split, regex=\".\", meaning=ANY_CHARACTER}"),
                run("String s", "s.split(\".\"); s.replaceAll(\".\", \"*\"); s.replace(\".\", \"/\");",
                        "java.call.regex-literal"));
        // Three of these four regex calls are reported.
        assertEquals(3, count("String s", "s.replaceFirst(\"+\", s); Pattern.compile(\"|\");"
                + " Pattern.matches(\"$\", s); Pattern.compile(\"|\", Pattern.LITERAL);", "java.call.regex-literal"));
    }

    @Test
    void unthrownThrowable() {
        // Only the exception created as a bare statement is reported. A thrown exception, `new
        // Object()` and an exception assigned to a variable give nothing.
        assertEquals(List.of("X.java:4:1: java.statement.unthrown-exception EXCEPTION_NOT_THROWN "
                + "{exception=IllegalStateException, expression=new IllegalStateException(\"x\")}"),
                run("boolean b", "new IllegalStateException(\"x\"); if (b) throw new IllegalStateException(); new Object();"
                        + " Exception e = new Exception();", "java.statement.unthrown-exception"));
    }
}
