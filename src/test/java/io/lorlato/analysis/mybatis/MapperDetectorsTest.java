/*
 * Checks the two MyBatis mapper detectors. One reports ${...} text substitution in SQL. The other
 * reports a dynamic WHERE that can vanish and leave an UPDATE or DELETE with no condition, with a
 * witness giving the property values that cause it. Tests build mapper XML or iBatis sqlMap XML,
 * run one detector, and compare whole lines or parts of them, including the notes and limitations
 * for unresolved choices and malformed markup.
 */
package io.lorlato.analysis.mybatis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.TestRuns;

import java.util.List;

import org.junit.jupiter.api.Test;

class MapperDetectorsTest {

    static final String SUBSTITUTION = "xml.mybatis.substitution";
    static final String WHERE = "xml.mybatis.dynamic-where";

    static String mapper(String body) {
        return "<?xml version=\"1.0\"?>\n<!DOCTYPE mapper PUBLIC \"-//mybatis.org//DTD Mapper 3.0//EN\" "
                + "\"http://mybatis.org/dtd/mybatis-3-mapper.dtd\">\n<mapper namespace=\"m.M\">\n" + body + "</mapper>\n";
    }

    @Test
    void substitutionIsReportedWithItsBind() {
        List<String> lines = TestRuns.lines("M.xml",
                mapper("<select id=\"find\">SELECT * FROM t ORDER BY ${order}</select>\n"), SUBSTITUTION);
        // Column 44 is the "${", after the 18-character select tag and "SELECT * FROM t ORDER BY
        // ". bind shows the #{order} form of the same expression.
        assertEquals(List.of("M.xml:4:44: xml.mybatis.substitution TEXT_SUBSTITUTION {api=<select id=\"find\">, "
                + "detail=${order}, subject=<select id=\"find\">SELECT * FROM t ORDER BY ${order}</select>, "
                + "statement=m.M.find, framework=MyBatis, bind=#{order}, expression=order}"), lines);
    }

    @Test
    void dynamicWhereThatVanishesIsReported() {
        // Both ifs inside where are conditional, so the witness sets both properties to null and
        // the UPDATE is left without its WHERE. The report sits at column 1 of the body's first
        // line.
        List<String> lines = TestRuns.lines("M.xml", mapper("<update id=\"up\">UPDATE t SET a = #{a}\n"
                + "<where><if test=\"id != null\">AND id = #{id}</if>\n"
                + "<if test=\"name != null and name != ''\">AND name = #{name}</if></where></update>\n"), WHERE);
        assertEquals(1, lines.size());
        // the evidence is a Map.of: its order varies from run to run
        assertTrue(lines.get(0).startsWith("M.xml:4:1: xml.mybatis.dynamic-where DYNAMIC_WHERE {"), lines.get(0));
        for (String item : List.of("statement=m.M.up", "sql=UPDATE t SET a = #{a}", "witness=id = null, name = null")) {
            assertTrue(lines.get(0).contains(item), item);
        }
    }

    @Test
    void substitutionRules() {
        String ibatis = "<sqlMap namespace=\"A\"><select id=\"s\">SELECT * FROM a WHERE n = '$n$' AND id = #id#"
                + "</select></sqlMap>";
        // iBatis marks substitution with $n$ and binding with #id#. Only the $n$ form is reported,
        // and its bind is given as #n#.
        assertEquals(1, TestRuns.lines("A.xml", ibatis, SUBSTITUTION).size());
        assertTrue(TestRuns.lines("A.xml", ibatis, SUBSTITUTION).get(0).contains("bind=#n#"));
        // Four substitutions: the foreach criterion condition, ew.sqlSegment, an alias filled by
        // an include property, and schema.
        String frameworks = mapper("<select id=\"g\">SELECT * FROM t <foreach collection=\"criteria\" "
                + "item=\"criterion\">AND ${criterion.condition}</foreach> ${ew.sqlSegment}</select>\n"
                + "<sql id=\"cols\">${alias}.id</sql>\n<select id=\"h\">SELECT <include refid=\"cols\">"
                + "<property name=\"alias\" value=\"t\"/></include> FROM t WHERE x = ${schema}</select>\n");
        List<String> lines = TestRuns.lines("M.xml", frameworks, SUBSTITUTION);
        // By default only schema is reported. Turning off ignoreFrameworkSegments gives three
        // reports. ignoredExpressions takes a comma list, with spaces allowed, and here silences
        // them all. A beans file with ${x} gives nothing.
        assertEquals(1, lines.size(), lines.toString());
        assertTrue(lines.get(0).contains("expression=schema"));
        assertEquals(3, TestRuns.lines("M.xml", frameworks, SUBSTITUTION, "ignoreFrameworkSegments=false").size());
        assertEquals(List.of(), TestRuns.lines("M.xml", frameworks, SUBSTITUTION, "ignoredExpressions=schema, x"));
        assertEquals(List.of(), TestRuns.lines("Other.xml", "<beans><bean id=\"${x}\"/></beans>", SUBSTITUTION));
    }

    @Test
    void dynamicWhereRules() {
        // stays has a fixed WHERE id, and fixed keeps id = #{id} unconditional inside its where,
        // so neither is reported. choice, whose where holds only a choose, gives only a NOTE
        // saying it is unresolved.
        String mapper = mapper("<delete id=\"stays\">DELETE FROM t WHERE id = #{id}"
                + "<if test=\"name != null\"> AND name = #{name}</if></delete>\n"
                + "<delete id=\"choice\">DELETE FROM t <where><choose><when test=\"kind == 'A'\">k = 1</when>"
                + "<otherwise>k = 2</otherwise></choose></where></delete>\n"
                + "<update id=\"fixed\">UPDATE t <set><if test=\"a != null\">a = #{a},</if></set>"
                + "<where>id = #{id}<if test=\"b != null\"> AND b = #{b}</if></where></update>\n");
        assertEquals(List.of("M.xml:1:1: xml.mybatis.dynamic-where NOTE DYNAMIC_SQL_UNRESOLVED m.M.choice"),
                TestRuns.lines("M.xml", mapper, WHERE));
        String ibatis = "<sqlMap namespace=\"A\"><delete id=\"d\">DELETE FROM a <dynamic prepend=\"WHERE\">"
                + "<isNotNull property=\"id\" prepend=\"AND\">id = #id#</isNotNull></dynamic></delete></sqlMap>";
        // The iBatis dynamic element with prepend WHERE is checked the same way, and its evidence
        // sql begins with the fixed DELETE text.
        assertTrue(TestRuns.lines("A.xml", ibatis, WHERE).get(0).contains("sql=DELETE FROM a"));
        // a set's trailing comma after a word; references to a code point beyond 16 bits, and to none
        String set = mapper("<update id=\"u\">UPDATE t <set>a = '&#x1F600;&#99999999999;', b = 2,</set>"
                + "<where><if test=\"id != null\">id = #{id}</if></where></update>\n");
        String line = TestRuns.lines("M.xml", set, WHERE).get(0);
        // The set element comes out as an upper-case SET keyword. The pattern ends with either
        // another evidence entry or the closing brace, because the evidence order varies.
        assertTrue(line.matches(".*sql=UPDATE t SET a = '\uD83D\uDE00&#99999999999;', b = 2(, \\w+=|}).*"), line);
        String malformed = mapper("<update id=\"u\">UPDATE t SET a = 1 WHERE id = #{id}</select>\n");
        // A </select> that closes an <update> gives two LIMITATION lines at 1:1: one for the stray
        // close tag and one for the element still open at </mapper>.
        assertEquals(List.of("M.xml:1:1: xml.mybatis.dynamic-where LIMITATION MAPPER_MALFORMED "
                + "</select> at line 4 closes no open element", "M.xml:1:1: xml.mybatis.dynamic-where LIMITATION "
                + "MAPPER_MALFORMED <update> at line 4 is not closed before </mapper>"),
                TestRuns.lines("M.xml", malformed, WHERE));
    }
}
