/*
 * Sends each method call in the unit to method and each object creation to creation, and these
 * append InvocationFacts of the pitfall kinds found to the extraction's pattern facts through add.
 * One call can yield several kinds, since the checks are mostly independent; only the two equals
 * forms exclude each other. method takes the declaring type from the binding and falls back to the
 * receiver's type only when no binding resolves, while format sorts out which arguments are the
 * format and its values.
 */
package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.InvocationFact;
import io.lorlato.analysis.java.facts.InvocationKind;
import io.lorlato.analysis.java.facts.OperandFact;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/** Fills the facts of calls with a known pitfall (patterns: invocations). */
final class CallCollector {

    private static final String STRING = "java.lang.String";
    private static final String BIG_DECIMAL = "java.math.BigDecimal";
    private static final String SIMPLE_DATE_FORMAT = "java.text.SimpleDateFormat";
    /**
     * Types of the first argument for which new BigDecimal(x) is reported, primitive and boxed
     * alike.
     */
    private static final Set<String> FLOATING = Set.of("double", "float", "java.lang.Double", "java.lang.Float");
    private static final Set<String> PRINTERS = Set.of("java.io.PrintStream", "java.io.PrintWriter",
            "java.util.Formatter");
    /**
     * Used both when a call's owner must come from its receiver and to pick logger calls whose
     * arguments follow a format.
     */
    private static final Set<String> LOGGERS = Set.of("org.slf4j.Logger", "org.apache.logging.log4j.Logger");
    private static final Set<String> LOG_METHODS = Set.of("trace", "debug", "info", "warn", "error", "fatal");
    /**
     * These constructors are reported unless a Charset parameter or a charset-name String follows,
     * per defaultCharset.
     */
    private static final Set<String> READERS_WRITERS = Set.of("java.io.FileReader", "java.io.FileWriter",
            "java.io.InputStreamReader", "java.io.OutputStreamWriter");
    /** The first parameter of a PrintWriter / PrintStream constructor that encodes with a charset. */
    private static final Set<String> PRINT_TARGETS = Set.of("java.io.OutputStream", STRING, "java.io.File");
    private static final Set<String> CHARSETS = Set.of("java.nio.charset.Charset",
            "java.nio.charset.CharsetDecoder", "java.nio.charset.CharsetEncoder");
    /**
     * String methods whose first argument is read as a regex.
     */
    private static final Set<String> STRING_REGEX = Set.of("split", "replaceAll", "replaceFirst", "matches");
    /**
     * With the java.time types, an instance call returning its own owner type gives a new value;
     * dropping it is RESULT_IGNORED.
     */
    private static final Set<String> IMMUTABLES = Set.of(STRING, BIG_DECIMAL, "java.math.BigInteger");
    /**
     * Matched against owner#name, e.g. java.sql.ResultSet#getString or
     * java.sql.CallableStatement#registerOutParameter.
     */
    private static final Pattern JDBC_METHOD = Pattern.compile(
            "java\\.sql\\.ResultSet#(get|update)[A-Z].*|java\\.sql\\.PreparedStatement#set[A-Z].*"
                    + "|java\\.sql\\.CallableStatement#(get[A-Z].*|registerOutParameter)");

    private CallCollector() {
    }

    static void collect(JavaExtraction x) {
        x.unit.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodInvocation m) {
                method(x, m);
                return true;
            }

            @Override
            public boolean visit(ClassInstanceCreation c) {
                creation(x, c);
                return true;
            }
        });
    }

    /** The kinds of a method call: its declaring type comes from the binding, else from the receiver's type. */
    private static void method(JavaExtraction x, MethodInvocation m) {
        IMethodBinding b = m.resolveMethodBinding();
        String owner = b != null ? x.declaringType(b)
                : m.getExpression() == null ? null : x.known(x.receiverType(m), LOGGERS::contains);
        // Without a declaring type no check can tell the API apart, so the call gives no fact.
        if (owner == null) {
            return;
        }
        String name = m.getName().getIdentifier();
        boolean isStatic = b != null && Modifier.isStatic(b.getModifiers());
        // A static call has no receiver operand; a call with no written receiver passes whatever
        // operand gives for null.
        OperandFact receiver = isStatic ? null : x.operand(m.getExpression());
        List<Expression> args = expressions(m.arguments());
        int n = args.size();
        // The one-argument divide and setScale forms take no rounding mode, which is what both
        // kinds single out.
        if (BIG_DECIMAL.equals(owner) && n == 1 && name.equals("divide")) {
            add(x, InvocationKind.BIG_DECIMAL_DIVIDE, m, receiver, operands(x, args), name, owner, false);
        }
        if (BIG_DECIMAL.equals(owner) && n == 1 && name.equals("setScale")) {
            add(x, InvocationKind.BIG_DECIMAL_SET_SCALE, m, receiver, operands(x, args), name, owner, false);
        }
        if (n > 0 && (name.equals("ofPattern") && "java.time.format.DateTimeFormatter".equals(owner)
                || name.equals("applyPattern") && SIMPLE_DATE_FORMAT.equals(owner))) {
            add(x, InvocationKind.DATE_PATTERN, m, receiver, operands(x, args), name, owner, false);
        }
        // getBytes with no argument encodes with the platform default charset.
        if (STRING.equals(owner) && n == 0 && name.equals("getBytes")) {
            add(x, InvocationKind.DEFAULT_CHARSET, m, receiver, List.of(), name, owner, false);
        }
        // Any one-argument instance equals counts whatever its owner; Objects.equals(a, b) is
        // recorded with a as receiver and b as the single argument, so both forms read alike.
        if (name.equals("equals") && !isStatic && n == 1) {
            add(x, InvocationKind.EQUALS_CALL, m, receiver, operands(x, args), name, owner, false);
        } else if (name.equals("equals") && n == 2 && "java.util.Objects".equals(owner)) {
            add(x, InvocationKind.EQUALS_CALL, m, x.operand(args.get(0)), operands(x, args.subList(1, 2)), name,
                    owner, false);
        }
        format(x, m, owner, name, isStatic, receiver, args);
        // a dropped new value (statement or for update): an immutable type's instance method returning its own type
        if ((m.getParent() instanceof ExpressionStatement || m.getLocationInParent() == ForStatement.UPDATERS_PROPERTY)
                && b != null && !isStatic
                && (IMMUTABLES.contains(owner) || owner.startsWith("java.time."))
                && owner.equals(x.typeName(b.getReturnType()))) {
            // E.g. s.trim(); as a statement, or date.plusDays(1) as a for update; the return type
            // must equal the owner.
            add(x, InvocationKind.RESULT_IGNORED, m, receiver, operands(x, args), name, owner, false);
        }
        // only an index below 1: JDBC counts from 1
        if (n > 0 && JDBC_METHOD.matcher(owner + "#" + name).matches()
                && args.get(0).resolveConstantExpressionValue() instanceof Integer index && index < 1) {
            // E.g. rs.getString(0) is reported, while getString(1) and getString("name") are not,
            // since a String constant is no Integer.
            add(x, InvocationKind.JDBC_INDEX, m, receiver, operands(x, args), name, owner, false);
        }
        // Pattern.compile(regex, Pattern.LITERAL) takes the text as it is
        boolean literal = n == 2 && args.get(1).resolveConstantExpressionValue() instanceof Integer flags
                && (flags & Pattern.LITERAL) != 0;
        // Every such call is recorded whatever its pattern holds, e.g. s.split(",") as well as
        // s.split(".").
        if (n > 0 && (STRING.equals(owner) && STRING_REGEX.contains(name) || "java.util.regex.Pattern".equals(owner)
                && (name.equals("matches") || name.equals("compile") && !literal))) {
            add(x, InvocationKind.REGEX_LITERAL, m, receiver, operands(x, args), name, owner, false);
        }
    }

    /**
     * A FORMAT_CALL: arguments[0] is the format (a leading Locale or logger Marker is left out). A call that
     * passes its format arguments as one array has no countable arguments and gives none.
     */
    private static void format(JavaExtraction x, MethodInvocation m, String owner, String name, boolean isStatic,
            OperandFact receiver, List<Expression> args) {
        List<OperandFact> operands;
        // The receiver is the format text, so "%s=%d".formatted(k, v) gives operands receiver, k,
        // v.
        if (STRING.equals(owner) && name.equals("formatted") && receiver != null) {
            operands = new ArrayList<>();
            operands.add(receiver);
            operands.addAll(operands(x, args));
        } else {
            int first;
            if (STRING.equals(owner) && name.equals("format") && isStatic
                    || PRINTERS.contains(owner) && (name.equals("printf") || name.equals("format"))) {
                // String.format(Locale.ROOT, "%d", n) starts at index 1, so the format is Locale's
                // next argument.
                first = !args.isEmpty() && "java.util.Locale".equals(x.typeOf(args.get(0))) ? 1 : 0;
            } else if (LOGGERS.contains(owner) && LOG_METHODS.contains(name)) {
                // A logger Marker is recognised by simple type name, so a Marker from any package
                // shifts the start by one.
                first = !args.isEmpty() && "Marker".equals(JavaExtraction.simpleName(x.typeOf(args.get(0)))) ? 1 : 0;
            } else if ("java.text.MessageFormat".equals(owner) && name.equals("format") && isStatic) {
                first = 0;
            } else {
                return;
            }
            // No format argument remains, so nothing is recorded.
            if (args.size() <= first) {
                return;
            }
            operands = operands(x, args.subList(first, args.size()));
        }
        ITypeBinding last = args.isEmpty() ? null : args.get(args.size() - 1).resolveTypeBinding();
        // A format plus one object array, e.g. String.format(fmt, values) with values an Object[],
        // passes its values as the varargs array; an int[] is a single value and is kept.
        if (operands.size() == 2 && last != null && last.isArray() && !last.getComponentType().isPrimitive()) {
            return;
        }
        // A trailing exception is flagged only beside a format, e.g. log.error("failed {}", id,
        // e); log.error(e) alone has one operand and stays false.
        boolean throwable = operands.size() > 1 && isThrowable(last);
        add(x, InvocationKind.FORMAT_CALL, m, receiver, operands, name, owner, throwable);
    }

    /** The kinds of a constructor call; declaringType is the class created. */
    private static void creation(JavaExtraction x, ClassInstanceCreation c) {
        String type = x.typeName(c.getType());
        List<Expression> args = expressions(c.arguments());
        IMethodBinding b = c.resolveConstructorBinding();
        // String.valueOf turns an unknown argument type into "null", which no set holds.
        if (BIG_DECIMAL.equals(type) && !args.isEmpty() && FLOATING.contains(String.valueOf(x.typeOf(args.get(0))))) {
            add(x, InvocationKind.BIG_DECIMAL_FROM_DOUBLE, c, null, operands(x, args), "<init>", type, false);
        }
        if (SIMPLE_DATE_FORMAT.equals(type) && !args.isEmpty()) {
            add(x, InvocationKind.DATE_PATTERN, c, null, operands(x, args), "<init>", type, false);
        }
        // Without a resolved constructor the parameter types are unknown, so no charset check is
        // made.
        if (b != null && defaultCharset(x, type, b.getParameterTypes())) {
            add(x, InvocationKind.DEFAULT_CHARSET, c, null, operands(x, args), "<init>", type, false);
        }
        // A bare statement such as new IllegalStateException("x"); builds a throwable and discards
        // it.
        if (c.getParent() instanceof ExpressionStatement && isThrowable(c.resolveTypeBinding())) {
            add(x, InvocationKind.THROWABLE_NOT_THROWN, c, null, operands(x, args), "<init>", type, false);
        }
    }

    /**
     * Whether a constructor converts bytes and characters with the default charset: new String(byte[]) or
     * new String(byte[], int, int), and the readers, writers and print streams on a file or stream that take
     * no Charset (nor a charset name, a String after the first parameter).
     */
    private static boolean defaultCharset(JavaExtraction x, String type, ITypeBinding[] params) {
        List<String> names = new ArrayList<>();
        for (ITypeBinding p : params) {
            names.add(x.typeName(p));
        }
        if (STRING.equals(type)) {
            // Only new String(byte[]) and new String(byte[], int, int) decode with the default
            // charset; every other String constructor returns false.
            return names.equals(List.of("byte[]")) || names.equals(List.of("byte[]", "int", "int"));
        }
        boolean printer = type.equals("java.io.PrintWriter") || type.equals("java.io.PrintStream");
        // PrintWriter and PrintStream count only when the first parameter is an OutputStream,
        // String or File, so new PrintWriter(writer) is not reported.
        if (!READERS_WRITERS.contains(type) && !(printer && !names.isEmpty() && PRINT_TARGETS.contains(names.get(0)))) {
            return false;
        }
        for (int k = 0; k < names.size(); k++) {
            // A Charset type anywhere or a String past the first rejects: new
            // InputStreamReader(in, "UTF-8") is not reported, while new FileReader(path) with its
            // String at index 0 is.
            if (CHARSETS.contains(names.get(k)) || k > 0 && STRING.equals(names.get(k))) {
                return false;
            }
        }
        return true;
    }

    /** A Throwable by its superclasses; a type missing from the classpath by its name (...Exception, ...Error). */
    private static boolean isThrowable(ITypeBinding type) {
        // A null type gives false; a superclass missing from the classpath is judged by its name,
        // so an unresolved MyAppException counts.
        for (ITypeBinding t = type; t != null; t = t.getSuperclass()) {
            if (t.isRecovered()) {
                return t.getName().endsWith("Exception") || t.getName().endsWith("Error");
            }
            if ("java.lang.Throwable".equals(t.getErasure().getQualifiedName())) {
                return true;
            }
        }
        return false;
    }

    private static List<Expression> expressions(List<?> arguments) {
        List<Expression> list = new ArrayList<>();
        for (Object o : arguments) {
            list.add((Expression) o);
        }
        return list;
    }

    private static List<OperandFact> operands(JavaExtraction x, List<Expression> args) {
        List<OperandFact> list = new ArrayList<>();
        for (Expression e : args) {
            list.add(x.operand(e));
        }
        return list;
    }

    /**
     * Every kind goes through here into the invocations list; only format passes a true
     * lastArgumentThrowable.
     */
    private static void add(JavaExtraction x, InvocationKind kind, ASTNode node, OperandFact receiver,
            List<OperandFact> arguments, String methodName, String declaringType, boolean lastArgumentThrowable) {
        x.facts.patterns().invocations().add(new InvocationFact(kind, receiver, arguments, methodName, declaringType,
                lastArgumentThrowable, x.loop(node), x.range(node), x.memberSignature(node)));
    }
}
