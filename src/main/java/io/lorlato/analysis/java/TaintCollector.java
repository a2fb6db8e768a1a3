/*
 * Finds security-relevant sinks in one compilation unit and records a SecurityFact for each, with
 * the origins of the value that reaches it. collect runs two walks over the whole unit in a fixed
 * order. index fills the per-variable maps: values assigned, calls made on the variable, and
 * offsets of allow-list or pattern checks. scan then treats each method call, constructor and
 * "redirect:" concatenation as a possible sink and builds a Trace that follows the sink's
 * arguments back through those shared maps. The trace keeps only code that starts before the sink,
 * so scan is correct only once index has run.
 */
package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.OriginKind;
import io.lorlato.analysis.java.facts.SecurityFact;
import io.lorlato.analysis.java.facts.SecurityKind;
import io.lorlato.analysis.java.facts.ValueOrigin;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.SuperFieldAccess;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Fills the facts of where request data flows: SQL, sinks, deserialization, data access (security). Each sink's
 * value is followed back within its method (locals, concatenation, appends, formatting, wrapping streams) to the
 * origins of its parts.
 */
final class TaintCollector {

    /**
     * Matched by simple name through annotation(), so an annotation with one of these names counts
     * whatever its package.
     */
    private static final Map<String, OriginKind> REQUEST_ANNOTATIONS = Map.of(
            "RequestParam", OriginKind.REQUEST_PARAMETER, "PathVariable", OriginKind.REQUEST_PATH,
            "RequestHeader", OriginKind.REQUEST_HEADER, "CookieValue", OriginKind.REQUEST_COOKIE,
            "RequestBody", OriginKind.REQUEST_BODY);
    /**
     * Sinks only when the receiver's simple name is Statement, PreparedStatement or
     * CallableStatement.
     */
    private static final Set<String> JDBC_EXECUTE = Set.of("execute", "executeQuery", "executeUpdate",
            "executeLargeUpdate", "addBatch");
    private static final Set<String> JDBC_PREPARE = Set.of("prepareStatement", "prepareCall", "nativeSQL");
    private static final Set<String> ORM_QUERY = Set.of("createQuery", "createNativeQuery", "createSQLQuery");
    /**
     * Used both for the SQL sink on the first argument and for the data-access sink on the
     * remaining arguments.
     */
    private static final Set<String> SPRING_JDBC = Set.of("query", "queryForObject", "queryForList", "queryForMap",
            "queryForRowSet", "queryForStream", "update", "batchUpdate", "execute");
    /**
     * Constructors of these types are file-path sinks; their non-constant text arguments are
     * traced.
     */
    private static final Set<String> FILE_TYPES = Set.of("java.io.File", "java.io.FileInputStream",
            "java.io.FileOutputStream", "java.io.FileReader", "java.io.FileWriter", "java.io.RandomAccessFile",
            "java.io.PrintWriter", "java.io.PrintStream");
    /**
     * When traced, these constructors become FILE origins instead of being followed into their
     * arguments.
     */
    private static final Set<String> FILE_SOURCES = Set.of("java.io.FileInputStream", "java.io.FileReader",
            "java.io.RandomAccessFile");
    /**
     * Methods of java.nio.file.Files whose results are taken as FILE origins.
     */
    private static final Set<String> FILE_READS = Set.of("readAllBytes", "readString", "readAllLines",
            "newInputStream", "newBufferedReader", "lines");
    /**
     * Matched by simple name, but creation also requires the qualified name to start with
     * org.apache.
     */
    private static final Set<String> HTTP_REQUESTS = Set.of("HttpGet", "HttpPost", "HttpPut", "HttpDelete",
            "HttpPatch", "HttpHead");
    private static final Set<String> REST_CALLS = Set.of("getForObject", "getForEntity", "postForObject",
            "postForEntity", "postForLocation", "put", "delete", "exchange", "execute", "patchForObject");
    /**
     * Counted as HTML output only when responseStream proves the receiver writes to a servlet
     * response.
     */
    private static final Set<String> WRITES = Set.of("print", "println", "printf", "format", "write", "append");
    /** Calls that add their arguments to the variable they are made on (builders, collections). */
    private static final Set<String> APPENDS = Set.of("append", "insert", "add", "addAll", "put", "putAll");
    /** Static calls whose result is made of their arguments (formatting, conversion, parsing, decoding). */
    private static final Set<String> PASS_STATIC = Set.of("format", "valueOf", "join", "copyValueOf", "toString",
            "requireNonNull", "requireNonNullElse", "asList", "of", "ofNullable", "decode", "parseInt", "parseLong",
            "parseShort", "parseByte", "parseDouble", "parseFloat", "parseBoolean", "fromString");
    /** Types whose calls carry the text of their receiver and arguments. */
    private static final Set<String> TEXTUAL = Set.of("java.lang.String", "java.lang.StringBuilder",
            "java.lang.StringBuffer", "java.lang.CharSequence", "java.util.Optional");
    /** Types whose values cannot carry injected text. */
    private static final Set<String> NOT_TEXT = Set.of("java.lang.Integer", "java.lang.Long", "java.lang.Short",
            "java.lang.Byte", "java.lang.Double", "java.lang.Float", "java.lang.Boolean", "java.lang.Character",
            "java.math.BigDecimal", "java.math.BigInteger", "java.util.UUID");
    /**
     * Case-insensitive and matched anywhere in a method name, so "htmlEscape" or "urlEncode"
     * match; call() traces such a call's arguments as not injectable.
     */
    private static final Pattern ENCODER = Pattern.compile("(?i).*(escape|encode|sanitiz|quote).*");
    /**
     * Must match the whole simple name, so the name has to end in one of these words:
     * "UserRepository" matches, "RepositoryHelper" does not.
     */
    private static final Pattern DATA_TYPE = Pattern.compile(".*(Repository|Dao|DAO|Mapper)");
    private static final Set<String> AUTH_ANNOTATIONS = Set.of("PreAuthorize", "PostAuthorize", "Secured",
            "RolesAllowed", "AuthenticationPrincipal");
    private static final Set<String> AUTH_CALLS = Set.of("isUserInRole", "getUserPrincipal", "getRemoteUser");
    /**
     * Matched against the source text of an equals call or an ==/!= comparison; the flags make it
     * case-insensitive and let the dot cross line breaks in multi-line expressions.
     */
    private static final Pattern CURRENT_USER = Pattern.compile(
            "(?is).*(current_?user|principal|login_?user|logged_?in|authenticat|session|owner).*");

    /**
     * The extraction of the current file: its AST, type and text helpers, and the fact list that
     * add() fills.
     */
    private final JavaExtraction x;
    /** Values given to each local variable or parameter: initializers, assignments, for-each sources. */
    private final Map<IVariableBinding, List<Expression>> defs = new HashMap<>();
    /** Calls made on each local variable, append chains rooted at it included. */
    private final Map<IVariableBinding, List<MethodInvocation>> calls = new HashMap<>();
    /** Offsets where each local variable is checked against an allow-list (contains) or a pattern (matches). */
    private final Map<IVariableBinding, List<Integer>> checks = new HashMap<>();

    private TaintCollector(JavaExtraction x) {
        this.x = x;
    }

    /**
     * index must run before scan, because sink detection (responseStream, deserialization) and
     * every Trace read defs, calls and checks.
     */
    static void collect(JavaExtraction x) {
        TaintCollector c = new TaintCollector(x);
        c.index();
        c.scan();
    }

    // --- index of the file's variables --------------------------------------------------------

    private void index() {
        // Walks the whole unit rather than one method at a time; keys are bindings, so variables
        // of different methods stay separate.
        x.unit.accept(new ASTVisitor() {
            @Override
            public boolean visit(VariableDeclarationFragment f) {
                def(f.getName(), f.getInitializer());
                return true;
            }

            @Override
            public boolean visit(Assignment a) {
                // Covers every assignment operator, so `s += q` records q as a value of s and a
                // trace of s reaches q together with the earlier values.
                def(a.getLeftHandSide(), a.getRightHandSide());
                return true;
            }

            @Override
            public boolean visit(EnhancedForStatement s) {
                // The loop variable gets the iterated expression as its value, so origins of a
                // collection flow to each element.
                def(s.getParameter().getName(), s.getExpression());
                return true;
            }

            @Override
            public boolean visit(MethodInvocation m) {
                Expression root = m.getExpression();
                // Strips append calls from the receiver, so in `sb.append(a).append(b)` and
                // `sb.append(a).toString()` every call is filed under sb.
                while (root instanceof MethodInvocation r && APPENDS.contains(r.getName().getIdentifier())) {
                    root = r.getExpression();
                }
                IVariableBinding v = local(root);
                if (v != null) {
                    calls.computeIfAbsent(v, k -> new ArrayList<>()).add(m);
                }
                String name = m.getName().getIdentifier();
                List<Expression> checked = new ArrayList<>();
                // For `allowed.contains(input)` the argument is the checked variable; the call's
                // start offset is what Trace.validated compares with the sink.
                if (name.equals("contains") || name.equals("containsKey")) {
                    checked.addAll(args(m));
                } else if (name.equals("matches")) {
                    checked.addAll(args(m));
                    checked.add(m.getExpression());
                    if (m.getExpression() instanceof MethodInvocation r
                            && r.getName().getIdentifier().equals("matcher")) {
                        checked.addAll(args(r));
                    }
                }
                for (Expression e : checked) {
                    IVariableBinding c = local(e);
                    if (c != null) {
                        checks.computeIfAbsent(c, k -> new ArrayList<>()).add(m.getStartPosition());
                    }
                }
                return true;
            }
        });
    }

    /**
     * Only locals and parameters with a value are recorded: a declaration without an initializer
     * or an assignment to a field adds nothing.
     */
    private void def(Expression variable, Expression value) {
        IVariableBinding v = local(variable);
        if (v != null && value != null) {
            defs.computeIfAbsent(v, k -> new ArrayList<>()).add(value);
        }
    }

    /** The local variable or parameter an expression names, or null. */
    private static IVariableBinding local(Expression e) {
        // Only a plain simple name resolving to a non-field variable qualifies; qualified names
        // such as `this.f` or `a.b` give null.
        return JavaExtraction.unwrap(e) instanceof SimpleName n && n.resolveBinding() instanceof IVariableBinding v
                && !v.isField()
                ? v : null;
    }

    // --- sinks ------------------------------------------------------------------------------

    private void scan() {
        // Each visit returns true, so a sink nested inside another sink's arguments is reported
        // separately.
        x.unit.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodInvocation m) {
                invocation(m);
                return true;
            }

            @Override
            public boolean visit(ClassInstanceCreation c) {
                creation(c);
                return true;
            }

            @Override
            public boolean visit(InfixExpression i) {
                redirectView(i);
                return true;
            }
        });
    }

    /** A call as a sink: SQL, data access, redirect, command, HTML output, path, SSRF or deserialization. */
    private void invocation(MethodInvocation m) {
        String name = m.getName().getIdentifier();
        List<Expression> args = args(m);
        String owner = x.known(owner(m), n -> n.startsWith("org.hibernate."));
        String simple = owner == null ? "" : JavaExtraction.simpleName(owner);
        String api = api(m, owner);
        // Calls with no arguments can only be deserialization sinks; every other check below reads
        // the first argument.
        if (args.isEmpty()) {
            if (name.equals("readObject") || name.equals("readUnshared")) {
                deserialization(m, name);
            }
            return;
        }
        Expression first = args.get(0);
        // Receiver kinds are decided by simple name; an unknown owner gives "" and so matches none
        // of them.
        boolean statement = Set.of("Statement", "PreparedStatement", "CallableStatement").contains(simple);
        boolean springJdbc = simple.endsWith("JdbcTemplate") || simple.endsWith("JdbcOperations");
        boolean orm = simple.equals("EntityManager") || owner != null && owner.startsWith("org.hibernate.");
        // When the receiver type is unknown, the ORM query names still count. The first argument
        // must be text and not a compile-time constant: `executeQuery("SELECT 1")` is skipped,
        // while `executeQuery("... " + id)` is kept.
        if ((statement && JDBC_EXECUTE.contains(name) || simple.equals("Connection") && JDBC_PREPARE.contains(name)
                || (orm || owner == null) && ORM_QUERY.contains(name) || springJdbc && SPRING_JDBC.contains(name))
                && textual(first) && first.resolveConstantExpressionValue() == null) {
            emit(SecurityKind.SQL, api, m, List.of(first), List.of(), false);
        }
        // The first argument is skipped as the SQL text or parameter index, so `ps.setString(1,
        // id)` traces only id and `find(User.class, id)` traces only id; requestOnly drops the
        // fact unless request data reaches those arguments.
        if (springJdbc && SPRING_JDBC.contains(name) || statement && name.startsWith("set") && args.size() == 2
                || orm && Set.of("find", "getReference", "get", "load").contains(name)) {
            emit(SecurityKind.DATA_ACCESS, api, m, args.subList(1, args.size()), signals(m, false), true);
        } else if (DATA_TYPE.matcher(simple).matches() && !simple.equals("ObjectMapper")) {
            emit(SecurityKind.DATA_ACCESS, api, m, args, signals(m, false), true);
        }
        // The whole first argument is both the traced value and the part that can form the start
        // of the target.
        if (name.equals("sendRedirect") && response(owner)) {
            redirect(m, api, first, List.of(first));
        }
        if (name.equals("exec") && "java.lang.Runtime".equals(owner)) {
            emit(SecurityKind.COMMAND, api, m, List.of(first), List.of(), false);
        }
        if (name.equals("command") && "java.lang.ProcessBuilder".equals(owner)) {
            emit(SecurityKind.COMMAND, api, m, args, List.of(), false);
        }
        // A new seen set per sink lets responseStream follow variable chains without looping.
        if (WRITES.contains(name) && responseStream(m.getExpression(), new HashSet<>())) {
            emit(SecurityKind.HTML_OUTPUT, api, m, args, signals(m, true), false);
        }
        // Only non-constant text parts of Paths.get or Path.of are traced.
        if (name.equals("get") && "java.nio.file.Paths".equals(owner)
                || name.equals("of") && "java.nio.file.Path".equals(owner)) {
            emit(SecurityKind.FILE_PATH, api, m, texts(args), List.of(), false);
        }
        // Only the first argument (the URI or URL) is traced, since later REST arguments are
        // bodies or variables.
        if (name.equals("create") && "java.net.URI".equals(owner)
                || REST_CALLS.contains(name) && simple.matches(".*(RestTemplate|RestOperations)")) {
            emit(SecurityKind.SSRF, api, m, texts(List.of(first)), List.of(), false);
        }
    }

    /** A constructor as a sink: a file path, a process or an HTTP target. */
    private void creation(ClassInstanceCreation c) {
        String type = x.known(x.typeName(c.getType()), n -> n.startsWith("org.apache."));
        String simple = JavaExtraction.simpleName(type);
        List<Expression> args = args(c);
        // Label such as "new File" used as the fact's api.
        String api = "new " + simple;
        if (FILE_TYPES.contains(type)) {
            emit(SecurityKind.FILE_PATH, api, c, texts(args), List.of(), false);
        } else if (type.equals("java.lang.ProcessBuilder")) {
            emit(SecurityKind.COMMAND, api, c, args, List.of(), false);
        } else if (type.equals("java.net.URL") || type.equals("java.net.URI")
                || HTTP_REQUESTS.contains(simple) && type.startsWith("org.apache.")) {
            emit(SecurityKind.SSRF, api, c, texts(args), List.of(), false);
        }
    }

    /** A "redirect:" view: a concatenation starting with that literal. */
    private void redirectView(InfixExpression i) {
        // Only the outermost + expression is examined, so a concatenation is reported once and not
        // again for each nested part.
        if (i.getOperator() != InfixExpression.Operator.PLUS || i.getParent() instanceof InfixExpression) {
            return;
        }
        List<Expression> ops = JavaExtraction.operands(i);
        if (JavaExtraction.unwrap(ops.get(0)).resolveConstantExpressionValue() instanceof String s
                && s.startsWith("redirect:")) {
            // When the literal is exactly "redirect:", the next operands form the target's start;
            // a longer literal such as "redirect:/home?q=" already fixes the start, so the start
            // list is empty and no origin stays injectable.
            redirect(i, "redirect: view", i, s.equals("redirect:") ? ops.subList(1, ops.size()) : List.of());
        }
    }

    /** A redirect: only the origins that can make the start of the target stay injectable. */
    private void redirect(ASTNode node, String api, Expression value, List<Expression> start) {
        // Two traces at the same offset: all collects every origin, head only those that can form
        // the beginning of the target. For `sendRedirect("/app/" + target)`, start stops at the
        // non-empty "/app/", so target's origin is recorded but not injectable.
        Trace all = new Trace(node.getStartPosition());
        all.trace(value, true);
        Trace head = new Trace(node.getStartPosition());
        head.start(start);
        List<ValueOrigin> origins = new ArrayList<>();
        for (ValueOrigin o : all.out.values()) {
            // An origin stays injectable only when it was injectable and head found the same
            // offset and kind.
            origins.add(new ValueOrigin(o.kind(), o.name(), o.text(), o.range(),
                    o.injectable() && head.out.containsKey(key(o.range().startOffset, o.kind()))));
        }
        add(SecurityKind.REDIRECT, api, node, value, origins, List.of(), all.validated());
    }

    /**
     * readObject on an ObjectInputStream or an XMLDecoder, except on the stream a class's own readObject hook gets;
     * details "filter" when a filter is set on the stream, "resolveClass" when its class overrides resolveClass.
     */
    private void deserialization(MethodInvocation m, String name) {
        Expression r = m.getExpression();
        ITypeBinding type = r == null ? null : r.resolveTypeBinding();
        // XMLDecoder counts only for readObject; ObjectInputStream counts for readObject and
        // readUnshared.
        boolean xml = type != null && "java.beans.XMLDecoder".equals(x.typeName(type)) && name.equals("readObject");
        if (!xml && !objectStream(type, false)) {
            return;
        }
        IVariableBinding v = local(r);
        MethodDeclaration method = JavaExtraction.enclosingMethod(m);
        // A readObject call on a parameter of a method named readObject reads the stream passed to
        // a class's own hook and is not reported.
        if (v != null && v.isParameter() && method != null && method.getName().getIdentifier().equals("readObject")) {
            return;
        }
        List<String> details = new ArrayList<>();
        // The stream's assigned values, or the receiver expression itself when it is not a local.
        List<Expression> streams = v == null ? List.of(r) : defs.getOrDefault(v, List.of());
        // Any setObjectInputFilter call filed under the variable counts, whatever its offset
        // relative to this read.
        if (v != null && calls.getOrDefault(v, List.of()).stream()
                .anyMatch(c -> c.getName().getIdentifier().equals("setObjectInputFilter"))) {
            details.add("filter");
        }
        // Checks the static type and each assigned value, so `ObjectInputStream in = new
        // SafeStream(raw)` gets "resolveClass" when SafeStream declares resolveClass.
        if (objectStream(type, true)
                || streams.stream().anyMatch(s -> objectStream(JavaExtraction.unwrap(s).resolveTypeBinding(), true))) {
            details.add("resolveClass");
        }
        emit(SecurityKind.DESERIALIZATION, (xml ? "XMLDecoder." : "ObjectInputStream.") + name, m, List.of(r),
                details, false);
    }

    /**
     * Whether the type is an ObjectInputStream (resolveClass false), or one that overrides resolveClass below
     * ObjectInputStream (resolveClass true).
     */
    private boolean objectStream(ITypeBinding t, boolean resolveClass) {
        // Walks up the superclass chain. ObjectInputStream is tested before declared methods, so
        // its own resolveClass never counts; with resolveClass true, the first subclass below it
        // declaring resolveClass gives true.
        for (; t != null; t = t.getSuperclass()) {
            if ("java.io.ObjectInputStream".equals(x.typeName(t))) {
                return !resolveClass;
            }
            if (resolveClass
                    && Arrays.stream(t.getDeclaredMethods()).anyMatch(m -> m.getName().equals("resolveClass"))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the expression is the response's writer or stream, or a writer wrapping it. */
    private boolean responseStream(Expression e, Set<IVariableBinding> seen) {
        // True for getWriter/getOutputStream on a servlet response, for a constructor with such an
        // argument (`new PrintWriter(resp.getOutputStream())`), or for a local with any such
        // value; seen stops a cycle like `w = new X(w)`.
        e = JavaExtraction.unwrap(e);
        if (e instanceof MethodInvocation m) {
            String name = m.getName().getIdentifier();
            return (name.equals("getWriter") || name.equals("getOutputStream")) && response(owner(m));
        }
        if (e instanceof ClassInstanceCreation c) {
            return args(c).stream().anyMatch(a -> responseStream(a, seen));
        }
        IVariableBinding v = local(e);
        return v != null && seen.add(v)
                && defs.getOrDefault(v, List.of()).stream().anyMatch(d -> responseStream(d, seen));
    }

    private static boolean response(String type) {
        // Suffix match, so ServletResponse, HttpServletResponse and their wrappers all count.
        return type != null && (type.endsWith("ServletResponse") || type.endsWith("ServletResponseWrapper"));
    }

    /**
     * What the method holding a node shows: "contentType=..." for each constant content type it sets on the
     * response; its authorization and ownership signals (annotations on it, its parameters or its classes, user and
     * role calls, SecurityContextHolder, a comparison with the current user or the owner).
     */
    private List<String> signals(ASTNode node, boolean contentType) {
        // Removes duplicate signals and keeps them in the order they were first found.
        Set<String> out = new LinkedHashSet<>();
        MethodDeclaration method = JavaExtraction.enclosingMethod(node);
        if (method == null) {
            return List.of();
        }
        // Annotations are gathered from the method, each of its parameters and every enclosing
        // type out to the top level.
        List<Object> modifiers = new ArrayList<>(method.modifiers());
        method.parameters().forEach(p -> modifiers.addAll(((SingleVariableDeclaration) p).modifiers()));
        for (ASTNode t = JavaExtraction.enclosingType(method); t != null; t = JavaExtraction.enclosingType(t)) {
            modifiers.addAll(t instanceof AbstractTypeDeclaration d ? d.modifiers() : List.of());
        }
        for (Object o : modifiers) {
            String name = o instanceof Annotation a ? annotation(a) : "";
            if (AUTH_ANNOTATIONS.contains(name)) {
                out.add("@" + name);
            }
        }
        // Visits the whole method body, code after the node included.
        method.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodInvocation m) {
                String name = m.getName().getIdentifier();
                List<Expression> args = args(m);
                if (AUTH_CALLS.contains(name)) {
                    out.add(name);
                }
                // startsWith also covers equalsIgnoreCase; the whole call's text is matched, so
                // `order.getOwnerId().equals(userId)` counts through "owner".
                if (name.startsWith("equals") && CURRENT_USER.matcher(x.text(m)).matches()) {
                    out.add("ownerCheck");
                }
                // Takes the constant of `setContentType(c)` or of `setHeader("Content-Type", c)`;
                // a non-constant gives null and is skipped. String.valueOf turns a missing header
                // name into "null", which never matches.
                Object type = name.equals("setContentType") && args.size() == 1
                        ? args.get(0).resolveConstantExpressionValue()
                        : name.matches("setHeader|addHeader") && args.size() == 2 && "Content-Type"
                        .equalsIgnoreCase(String.valueOf(args.get(0).resolveConstantExpressionValue()))
                        ? args.get(1).resolveConstantExpressionValue() : null;
                if (type instanceof String t && response(owner(m))) {
                    out.add("contentType=" + t);
                }
                return true;
            }

            @Override
            public boolean visit(InfixExpression i) {
                if ((i.getOperator() == InfixExpression.Operator.EQUALS
                        || i.getOperator() == InfixExpression.Operator.NOT_EQUALS)
                        && CURRENT_USER.matcher(x.text(i)).matches()) {
                    out.add("ownerCheck");
                }
                return true;
            }

            @Override
            public boolean visit(SimpleName n) {
                if (n.getIdentifier().equals("SecurityContextHolder")) {
                    out.add("SecurityContextHolder");
                }
                return true;
            }
        });
        // HTML output asks only for the content-type entries, data access only for the
        // authorization and ownership ones.
        return out.stream().filter(d -> d.startsWith("contentType=") == contentType).toList();
    }

    /**
     * Adds a fact of the sink at node, its origins traced from the sources; the value is the first source bringing
     * request data (else the first). Skipped without sources, and for data access without request data.
     */
    private void emit(SecurityKind kind, String api, ASTNode node, List<Expression> sources, List<String> details,
                      boolean requestOnly) {
        if (sources.isEmpty()) {
            return;
        }
        // All sources share one Trace, so origins merge and duplicates collapse by offset and
        // kind.
        Trace t = new Trace(node.getStartPosition());
        Expression value = null;
        for (Expression s : sources) {
            // value becomes the first source whose tracing first brought in request data: for
            // sources [mapper, id] with id from getParameter, request() turns true only after id,
            // so value is id.
            boolean before = t.request();
            t.trace(s, true);
            if (value == null && !before && t.request()) {
                value = s;
            }
        }
        if (requestOnly && value == null) {
            return;
        }
        // Without any request origin the first source stands as the value.
        add(kind, api, node, value == null ? sources.get(0) : value, new ArrayList<>(t.out.values()), details,
                t.validated());
    }

    private void add(SecurityKind kind, String api, ASTNode node, Expression value, List<ValueOrigin> origins,
                     List<String> details, boolean validated) {
        // Records the operand text of the value, the ranges of sink and value, and the signature
        // of the member holding the sink.
        x.facts.security().add(new SecurityFact(kind, api, x.operand(value), origins, details, validated,
                x.range(node), x.range(value), x.memberSignature(node)));
    }

    // --- flow within the method ---------------------------------------------------------------

    /** The origins of values reaching one sink, from definitions written before it. */
    private final class Trace {
        /**
         * Start offset of the sink; values, appends and checks at or after it are ignored, so
         * later code does not feed the sink.
         */
        final int before;
        /**
         * Origins keyed by key(offset, kind); receiver() swaps this map out for a while, so it is
         * not final.
         */
        Map<String, ValueOrigin> out = new LinkedHashMap<>();
        /**
         * Pairs of variable and injectable flag already followed, so a variable is followed at
         * most once per flag and `s = s + x` does not loop.
         */
        final Set<List<Object>> seen = new HashSet<>();
        /**
         * Every local reached, read by validated.
         */
        final Set<IVariableBinding> variables = new HashSet<>();

        Trace(int before) {
            this.before = before;
        }

        boolean request() {
            return out.values().stream().anyMatch(o -> o.kind().request());
        }

        /** Whether a variable the value went through was checked before the sink. */
        boolean validated() {
            // For example, `allowed.contains(name)` at offset 120 marks a sink at 300 as validated
            // when name was reached by this trace.
            return variables.stream()
                    .anyMatch(v -> checks.getOrDefault(v, List.of()).stream().anyMatch(p -> p < before));
        }

        void origin(OriginKind kind, String name, ASTNode node, boolean injectable) {
            String key = key(node.getStartPosition(), kind);
            ValueOrigin old = out.get(key);
            // An injectable origin replaces a non-injectable one with the same key, e.g. a
            // parameter reached both through an encoder and directly.
            if (old == null || injectable && !old.injectable()) {
                out.put(key, new ValueOrigin(kind, name, x.text(node), x.range(node), injectable));
            }
        }

        /** Follows an expression to its origins; injectable turns false once the text is parsed or encoded. */
        void trace(Expression e, boolean injectable) {
            // Compile-time constants end the trace, as they carry no outside data.
            if (e == null || e.resolveConstantExpressionValue() != null) {
                return;
            }
            // Primitives, enums and NOT_TEXT types turn injectable off: tracing `int id` makes
            // everything found beneath it not injectable.
            boolean inj = injectable && text(e.resolveTypeBinding());
            if (e instanceof ParenthesizedExpression || e instanceof CastExpression) {
                trace(JavaExtraction.unwrap(e), inj);
            } else if (e instanceof ConditionalExpression c) {
                trace(c.getThenExpression(), inj);
                trace(c.getElseExpression(), inj);
            } else if (e instanceof InfixExpression i) {
                JavaExtraction.operands(i).forEach(o -> trace(o, inj));
            } else if (e instanceof Assignment a) {
                trace(a.getRightHandSide(), inj);
            } else if (e instanceof ArrayAccess a) {
                // Follows the array, not the index.
                trace(a.getArray(), inj);
            } else if (e instanceof ArrayCreation a) {
                // A creation without an initializer has a null one, which trace ignores.
                trace(a.getInitializer(), inj);
            } else if (e instanceof ArrayInitializer a) {
                for (Object o : a.expressions()) {
                    trace((Expression) o, inj);
                }
            } else if (e instanceof Name n) {
                name(n, inj);
            } else if (e instanceof FieldAccess || e instanceof SuperFieldAccess) {
                // Field reads are end points; their assignments elsewhere are not followed.
                origin(OriginKind.FIELD, x.read(e).name(), e, inj);
            } else if (e instanceof MethodInvocation m) {
                call(m, inj);
            } else if (e instanceof SuperMethodInvocation m) {
                // Super calls are end points and are not followed into their arguments.
                origin(OriginKind.CALL, m.getName().getIdentifier(), m, inj);
            } else if (e instanceof ClassInstanceCreation c) {
                if (FILE_SOURCES.contains(x.typeName(c.getType()))) {
                    origin(OriginKind.FILE, null, c, inj);
                } else {
                    // Other constructors pass their arguments on, e.g. `new String(bytes)` or `new
                    // StringBuilder(s)`.
                    args(c).forEach(a -> trace(a, inj));
                }
            }
        }

        private void name(Name n, boolean inj) {
            IBinding b = n.resolveBinding();
            // Constant variables end the trace like literals.
            if (!(b instanceof IVariableBinding v) || v.getConstantValue() != null) {
                return;
            }
            if (v.isField()) {
                origin(OriginKind.FIELD, v.getName(), n, inj);
                return;
            }
            if (!seen.add(List.of(v, inj))) {
                return;
            }
            variables.add(v);
            // A parameter is itself an origin, and its later reassignments below are still
            // followed.
            if (v.isParameter()) {
                parameter(v, n, inj);
            }
            for (Expression d : defs.getOrDefault(v, List.of())) {
                if (d.getStartPosition() < before) {
                    trace(d, inj);
                }
            }
            // Append-style calls before the sink add their arguments, so `sb.append(q)` makes q an
            // origin of sb.
            for (MethodInvocation c : calls.getOrDefault(v, List.of())) {
                if (c.getStartPosition() < before && APPENDS.contains(c.getName().getIdentifier())) {
                    args(c).forEach(a -> trace(a, inj));
                }
            }
        }

        /** A parameter: request data when Spring binds it from the request, else a method parameter. */
        private void parameter(IVariableBinding v, Name use, boolean inj) {
            // Declarations are looked up in this unit; when none is found, the use site becomes
            // the origin's node.
            ASTNode decl = x.unit.findDeclaringNode(v);
            OriginKind kind = OriginKind.METHOD_PARAMETER;
            String name = v.getName();
            if (decl instanceof SingleVariableDeclaration p) {
                // When several request annotations are present, the last one wins:
                // `@RequestParam("q") String query` becomes REQUEST_PARAMETER named "q".
                for (Object o : p.modifiers()) {
                    OriginKind k = o instanceof Annotation a
                            ? REQUEST_ANNOTATIONS.get(annotation(a)) : null;
                    if (k != null) {
                        kind = k;
                        name = boundName((Annotation) o, name);
                    }
                }
            }
            // Using the declaration keeps every use of one parameter under a single key.
            origin(kind, name, decl == null ? use : decl, inj);
        }

        /**
         * Branch order matters: request getters, network reads, Files reads, encoders,
         * pass-through calls, text methods, other instance calls, then an opaque CALL.
         */
        private void call(MethodInvocation m, boolean inj) {
            String name = m.getName().getIdentifier();
            Expression r = m.getExpression();
            String owner = Objects.requireNonNullElse(owner(m), "");
            OriginKind request = (owner.endsWith("ServletRequest")
                    || owner.endsWith("ServletRequestWrapper")) ? requestKind(name) : null;
            if (request != null) {
                Object arg = m.arguments().isEmpty() ? null : ((Expression) m.arguments().get(0))
                        .resolveConstantExpressionValue();
                // A constant first argument names the origin, e.g. `getParameter("id")` gives
                // "id"; others leave the name null.
                origin(request, arg instanceof String s ? s : null, m, inj);
            } else if (owner.startsWith("java.net.")
                    && (name.equals("getInputStream") || name.equals("openStream"))) {
                origin(OriginKind.NETWORK, null, m, inj);
            } else if ("java.nio.file.Files".equals(owner) && FILE_READS.contains(name)) {
                origin(OriginKind.FILE, null, m, inj);
            } else if (ENCODER.matcher(name).matches() && !response(owner)) {
                args(m).forEach(a -> trace(a, false));
                if (TEXTUAL.contains(owner)) {
                    trace(r, false);
                }
            } else if (name.equals("decode") || response(owner) && name.startsWith("encode")
                    || isStatic(m) && PASS_STATIC.contains(name)) {
                boolean text = inj && !NOT_TEXT.contains(owner);
                args(m).forEach(a -> trace(a, text));
            } else if (TEXTUAL.contains(owner)) {
                trace(r, inj);
                args(m).forEach(a -> trace(a, inj));
            } else if (r != null && !isStatic(m)) {
                receiver(m, name, r, inj);
            } else {
                // Unqualified calls and static calls not listed above are opaque end points; their
                // arguments are not followed.
                origin(OriginKind.CALL, name, m, inj);
            }
        }

        /**
         * A call on an object: it carries the object's origins when that object comes from outside (request,
         * network, file) or the call is a getter; a getter on a request body names the property.
         */
        private void receiver(MethodInvocation m, String name, Expression r, boolean inj) {
            // Collects the receiver's origins in a separate map and restores the sink's map before
            // deciding how to merge them.
            Map<String, ValueOrigin> saved = out;
            out = new LinkedHashMap<>();
            trace(r, inj);
            Map<String, ValueOrigin> sub = out;
            out = saved;
            // A getter has no arguments and a name such as getX or isX.
            boolean getter = m.arguments().isEmpty() && name.matches("(get|is)[A-Z].*");
            boolean outside = sub.values().stream().anyMatch(o -> o.kind().request()
                    || o.kind() == OriginKind.NETWORK || o.kind() == OriginKind.FILE);
            if (getter && sub.values().stream().anyMatch(o -> o.kind() == OriginKind.REQUEST_BODY)) {
                // For `form.getEmail()` on a request body, "getEmail" gives "Email" and then
                // "email"; the new origin sits at the call and replaces the body origin.
                String property = name.substring(name.startsWith("is") ? 2 : 3);
                origin(OriginKind.REQUEST_BODY, Character.toLowerCase(property.charAt(0)) + property.substring(1), m,
                        inj);
            } else if (outside || getter) {
                // Outside data or getters pass the receiver's origins through, an injectable entry
                // overriding an existing one.
                sub.forEach((k, o) -> {
                    if (!out.containsKey(k) || o.injectable()) {
                        out.put(k, o);
                    }
                });
            } else {
                // Any other instance call, such as `service.find(id)`, is an opaque CALL; neither
                // its receiver nor its arguments are followed.
                origin(OriginKind.CALL, name, m, inj);
            }
        }

        /** Traces only the parts that can make the start of a concatenation of these operands. */
        void start(List<Expression> ops) {
            // Left to right, empty constants are skipped, the first non-constant operand is
            // followed, and a non-empty constant stops the walk: for ["", url, "/x"] only url is
            // followed.
            for (Expression op : ops) {
                Object constant = op.resolveConstantExpressionValue();
                if (constant == null) {
                    start(op);
                    return;
                }
                if (!constant.toString().isEmpty()) {
                    return;
                }
            }
        }

        /**
         * Concatenations recurse into their operands and conditionals into both branches.
         * Non-parameter locals with no recorded calls are followed through earlier values;
         * anything else, builders included, is traced whole as injectable.
         */
        private void start(Expression e) {
            e = JavaExtraction.unwrap(e);
            IVariableBinding v = local(e);
            if (e instanceof InfixExpression i && i.getOperator() == InfixExpression.Operator.PLUS) {
                start(JavaExtraction.operands(i));
            } else if (e instanceof ConditionalExpression c) {
                start(c.getThenExpression());
                start(c.getElseExpression());
            } else if (v != null && !v.isParameter() && calls.getOrDefault(v, List.of()).isEmpty()
                    && seen.add(List.of(v, true))) {
                for (Expression d : defs.getOrDefault(v, List.of())) {
                    if (d.getStartPosition() < before) {
                        start(d);
                    }
                }
            } else {
                trace(e, true);
            }
        }
    }

    // --- helpers ----------------------------------------------------------------------------

    /** The request data a servlet request's method returns, or null. */
    private static OriginKind requestKind(String method) {
        // Other request methods, such as getSession, give null, and call() then tries its later
        // branches.
        return switch (method) {
            case "getParameter", "getParameterValues", "getParameterMap", "getParameterNames", "getQueryString" ->
                    OriginKind.REQUEST_PARAMETER;
            case "getHeader", "getHeaders", "getHeaderNames" -> OriginKind.REQUEST_HEADER;
            case "getCookies" -> OriginKind.REQUEST_COOKIE;
            case "getInputStream", "getReader", "getPart", "getParts" -> OriginKind.REQUEST_BODY;
            case "getRequestURI", "getRequestURL", "getPathInfo" -> OriginKind.REQUEST_PATH;
            default -> null;
        };
    }

    /**
     * The offset and kind together form the key, so two kinds found at one offset stay separate.
     */
    private static String key(int offset, OriginKind kind) {
        return offset + ":" + kind;
    }

    /** Whether values of the type can carry injected text (unknown types can). */
    private boolean text(ITypeBinding type) {
        // A type that does not resolve counts as text.
        return type == null || !type.isPrimitive() && !type.isEnum() && !NOT_TEXT.contains(x.typeName(type));
    }

    /** Whether an argument is text (or of unknown type). */
    private boolean textual(Expression e) {
        // Only String and CharSequence count, plus an unknown type.
        String name = x.typeOf(e);
        return name == null || name.equals("java.lang.String") || name.equals("java.lang.CharSequence");
    }

    /** The non-constant text arguments. */
    private List<Expression> texts(List<Expression> args) {
        return args.stream().filter(a -> textual(a) && a.resolveConstantExpressionValue() == null).toList();
    }

    /** The qualified type a call is made on: its receiver's static type, else the method's declaring type. */
    private String owner(MethodInvocation m) {
        // Unqualified calls fall back to the declaring type of the resolved method.
        return m.getExpression() != null ? x.receiverType(m) : x.declaringType(m.resolveMethodBinding());
    }

    /**
     * Label "Type.method" from the owner's simple name; when the owner is unknown, the receiver's
     * source text is used instead, or the bare name for unqualified calls.
     */
    private String api(MethodInvocation m, String owner) {
        String name = m.getName().getIdentifier();
        if (owner != null) {
            return JavaExtraction.simpleName(owner) + "." + name;
        }
        return m.getExpression() == null ? name : x.text(m.getExpression()) + "." + name;
    }

    /**
     * Without a binding, a call counts as static when its receiver is a name that resolves to a
     * type, as in `Math.max(a, b)`.
     */
    private static boolean isStatic(MethodInvocation m) {
        IMethodBinding b = m.resolveMethodBinding();
        return b != null ? Modifier.isStatic(b.getModifiers())
                : m.getExpression() instanceof Name n && n.resolveBinding() instanceof ITypeBinding;
    }

    /** The request name an annotation binds ("value" or "name"), else the parameter's name. */
    private static String boundName(Annotation a, String parameter) {
        // A later value or name pair overrides an earlier one; a missing, empty or non-constant
        // value falls back to the parameter's name, e.g. `@RequestParam(required = false)`.
        Expression value = null;
        if (a instanceof SingleMemberAnnotation s) {
            value = s.getValue();
        } else if (a instanceof NormalAnnotation n) {
            for (Object o : n.values()) {
                MemberValuePair p = (MemberValuePair) o;
                String member = p.getName().getIdentifier();
                if (member.equals("value") || member.equals("name")) {
                    value = p.getValue();
                }
            }
        }
        Object bound = value == null ? null : value.resolveConstantExpressionValue();
        return bound instanceof String s && !s.isEmpty() ? s : parameter;
    }

    /**
     * Uses the simple name, so qualified and imported forms of the same annotation match alike.
     */
    private static String annotation(Annotation a) {
        return JavaExtraction.simpleName(a.getTypeName().getFullyQualifiedName());
    }

    /**
     * Returns the node's own argument list; any node that is not a MethodInvocation must be a
     * ClassInstanceCreation, or the cast fails.
     */
    @SuppressWarnings("unchecked")
    private static List<Expression> args(ASTNode call) {
        return call instanceof MethodInvocation m ? m.arguments() : ((ClassInstanceCreation) call).arguments();
    }
}
