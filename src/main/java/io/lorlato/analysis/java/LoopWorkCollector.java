/*
 * Finds costly or risky work from one visitor pass over the unit. Each method invocation goes
 * through call, which reports unguarded log concatenation and, via forEachChanges, changes to or
 * keyed lookups on the collection a for-each iterates. When repeatingLoop finds a loop that
 * re-evaluates the call, call also reports database queries, regex compilation, formatter
 * creation, LinkedList.get, unbuffered byte I/O, and searches of a list the same loop fills.
 * Creations of text formatters inside such a loop are reported the same way. Each block and switch
 * body goes through statements, which groups consecutive one-argument setter calls into runs and
 * records calls with constant keys. Receivers are compared through identity, so calls on the same
 * variable or side-effect-free expression match.
 */
package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.InvocationFact;
import io.lorlato.analysis.java.facts.InvocationKind;
import io.lorlato.analysis.java.facts.KeyedCallFact;
import io.lorlato.analysis.java.facts.LoopContext;
import io.lorlato.analysis.java.facts.OperandFact;
import io.lorlato.analysis.java.facts.Purity;
import io.lorlato.analysis.java.facts.SetterCallFact;
import io.lorlato.analysis.java.facts.SymbolRead;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.LabeledStatement;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.VariableDeclaration;
import org.eclipse.jdt.core.dom.WhileStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/** Fills the facts of loop work, log concatenation, collection changes in loops, setter runs and keyed calls. */
final class LoopWorkCollector {

    /**
     * Only calls with these names count as log calls for LOG_CONCATENATION; other levels are never
     * reported.
     */
    private static final Set<String> LOG_LEVELS = Set.of("debug", "trace", "fine", "finer", "finest");
    /**
     * Searched in the text of an if condition, so a combined condition such as "enabled &&
     * log.isDebugEnabled()" also counts as a guard.
     */
    private static final Pattern LOG_GUARD = Pattern.compile("\\b(isDebugEnabled|isTraceEnabled|isLoggable)\\s*\\(");
    /**
     * A call with one of these names on the iterated collection inside a for-each body counts as a
     * change.
     */
    private static final Set<String> CHANGES = Set.of("add", "addAll", "remove", "removeAll", "removeIf",
            "retainAll", "clear", "put", "putAll", "putIfAbsent", "compute", "computeIfAbsent", "merge", "addFirst",
            "addLast", "removeFirst", "removeLast", "push", "pop", "poll", "offer");
    private static final Set<String> VIEWS = Set.of("keySet", "values", "entrySet");
    private static final List<String> DATABASE_PACKAGES = List.of("java.sql.", "javax.persistence.",
            "jakarta.persistence.", "org.hibernate.", "org.springframework.jdbc.", "org.apache.ibatis.",
            "com.ibatis.", "org.springframework.orm.ibatis.");
    /**
     * Used only when a call's binding is missing, to qualify the receiver's type name through the
     * imports.
     */
    private static final Set<String> DATABASE_TYPES = Set.of("javax.persistence.EntityManager",
            "jakarta.persistence.EntityManager", "org.hibernate.Session", "org.springframework.jdbc.core.JdbcTemplate",
            "org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate",
            "org.apache.ibatis.session.SqlSession", "com.ibatis.sqlmap.client.SqlMapClient");
    /**
     * Checked only for declaring types under DATABASE_PACKAGES, so generic names such as get or
     * list are not flagged on other types.
     */
    private static final Set<String> QUERIES = Set.of("execute", "executeQuery", "executeUpdate",
            "executeLargeUpdate", "prepareStatement", "prepareCall", "find", "getResultList", "getSingleResult",
            "getResultStream", "refresh", "get", "load", "list", "uniqueResult", "scroll", "query", "queryForObject",
            "queryForList", "queryForMap", "queryForRowSet", "queryForStream", "update", "batchUpdate", "select",
            "selectOne", "selectList", "selectMap", "selectCursor", "insert", "delete");
    /**
     * Must match the whole simple name, such as "UserDao" or "OrderRepository"; a bare "Mapper"
     * matches too.
     */
    private static final Pattern DAO = Pattern.compile("\\w*(Dao|DAO|Repository|Mapper)");
    private static final Set<String> REGEX_STRING_METHODS = Set.of("matches", "replaceAll", "replaceFirst", "split");
    private static final Set<String> FORMATTERS = Set.of("java.text.SimpleDateFormat", "java.text.DecimalFormat",
            "java.text.MessageFormat");
    private static final Set<String> UNBUFFERED = Set.of("java.io.FileInputStream", "java.io.FileOutputStream",
            "java.io.FileReader", "java.io.FileWriter", "java.io.RandomAccessFile");
    /**
     * remove with a primitive argument is excluded in call, since that is remove by index.
     */
    private static final Set<String> SEARCHES = Set.of("contains", "indexOf", "remove");
    /**
     * A call with one of these names whose first argument is a constant becomes a keyed-call fact
     * in statements.
     */
    private static final Set<String> KEY_METHODS = Set.of("put", "setAttribute", "setProperty", "setParameter",
            "putValue", "addAttribute", "setHeader");

    private LoopWorkCollector() {
    }

    static void collect(JavaExtraction x) {
        // Every visit returns true, so nested blocks, lambdas and classes are all visited;
        // boundary only limits the upward walks.
        x.unit.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodInvocation m) {
                call(x, m);
                return true;
            }

            @Override
            public boolean visit(ClassInstanceCreation c) {
                Statement loop = repeatingLoop(c);
                String type = x.typeName(c.getType());
                // Only creations re-evaluated by a loop whose created type is one of FORMATTERS
                // are reported, with "<init>" as the name and no receiver.
                if (loop != null && FORMATTERS.contains(type)) {
                    add(x, InvocationKind.FORMATTER_IN_LOOP, c, null, c.arguments(), "<init>", type, loop);
                }
                return true;
            }

            @Override
            public boolean visit(Block b) {
                statements(x, b, b.statements());
                return true;
            }

            @Override
            public boolean visit(SwitchStatement s) {
                statements(x, s, s.statements());
                return true;
            }
        });
    }

    /** The invocation facts of one call: log concatenation, for-each changes and lookups, work in a loop. */
    private static void call(JavaExtraction x, MethodInvocation m) {
        String name = m.getName().getIdentifier();
        Expression receiver = m.getExpression();
        String declaring = declaringType(x, m);
        // Needs a low level name, a receiver whose type's simple name matches \w*Log(ger)? such as
        // Logger, a non-constant String concatenation as first argument, and no level guard. It is
        // reported inside or outside loops, with the loop context only when there is one.
        if (LOG_LEVELS.contains(name) && receiver != null && !m.arguments().isEmpty()
                && JavaExtraction.simpleName(x.typeName(receiver.resolveTypeBinding())).matches("\\w*Log(ger)?")
                && concatenation((Expression) m.arguments().get(0)) && !guarded(m)) {
            add(x, InvocationKind.LOG_CONCATENATION, m, receiver, m.arguments(), name, declaring, repeatingLoop(m));
        }
        forEachChanges(x, m, name, declaring);
        // The remaining kinds need a loop that re-evaluates the call; a call in a for initializer
        // or a for-each expression runs once and is skipped.
        Statement loop = repeatingLoop(m);
        if (loop == null) {
            return;
        }
        int arity = m.arguments().size();
        // first is null for a call without arguments; the branches below read it only after
        // checking arity.
        Expression first = arity == 0 ? null : (Expression) m.arguments().get(0);
        // The static type can be an interface, so concreteType prefers the created class: a
        // variable declared as List and initialized with new LinkedList counts as LinkedList.
        String concrete = receiver == null ? null : concreteType(x, receiver);
        InvocationKind kind = null;
        String owner = declaring;
        // The first matching branch wins, in this order: database, regex, formatter, LinkedList
        // get, unbuffered I/O, list search.
        if (database(declaring, name)) {
            kind = InvocationKind.QUERY_IN_LOOP;
        } else if ("java.util.regex.Pattern".equals(declaring) && (name.equals("compile") || name.equals("matches"))
                || "java.lang.String".equals(declaring) && REGEX_STRING_METHODS.contains(name)
                && !(name.equals("split") && fastSplit(first))) {
            kind = InvocationKind.REGEX_IN_LOOP;
        } else if ("java.time.format.DateTimeFormatter".equals(declaring) && name.equals("ofPattern")) {
            kind = InvocationKind.FORMATTER_IN_LOOP;
        } else if (name.equals("get") && arity == 1 && "java.util.LinkedList".equals(concrete)) {
            kind = InvocationKind.LINKED_LIST_GET;
            // The concrete class is recorded as owner instead of the declaring List type, and
            // likewise for unbuffered I/O below.
            owner = concrete;
        } else if (concrete != null && UNBUFFERED.contains(concrete)
                && (name.equals("read") && arity == 0 || name.equals("write")
                && arity == 1 && first.resolveTypeBinding() != null && first.resolveTypeBinding().isPrimitive())) {
            kind = InvocationKind.UNBUFFERED_BYTE_IO;
            owner = concrete;
        } else if (SEARCHES.contains(name) && arity == 1 && receiver != null
                && JavaExtraction.isA(receiver.resolveTypeBinding(), "java.util.List")
                && !(name.equals("remove") && first.resolveTypeBinding() != null
                && first.resolveTypeBinding().isPrimitive())
                && fills(x, loop, identity(x, receiver))) {
            kind = InvocationKind.LIST_SEARCH_IN_LOOP;
        }
        if (kind != null) {
            add(x, kind, m, receiver, m.arguments(), name, owner, loop);
        }
    }

    /** COLLECTION_CHANGED_IN_LOOP and KEY_SET_LOOKUP: calls on the collection or map a for-each iterates. */
    private static void forEachChanges(JavaExtraction x, MethodInvocation m, String name, String declaring) {
        // Calls without a receiver are never reported here.
        if (m.getExpression() == null) {
            return;
        }
        String target = identity(x, m.getExpression());
        // Checks every enclosing for-each up to the method, lambda or type boundary; the isWithin
        // test skips a for-each whose iterated expression or variable, rather than its body, holds
        // the call.
        for (ASTNode n = m.getParent(); n != null && !boundary(n); n = n.getParent()) {
            if (!(n instanceof EnhancedForStatement f) || !JavaExtraction.isWithin(m, f.getBody())) {
                continue;
            }
            Expression iterated = f.getExpression();
            // Iterating map.keySet(), values() or entrySet() counts as iterating the map, which
            // must then be a Map; any other iteration must be a Collection.
            boolean view = iterated instanceof MethodInvocation v && v.getExpression() != null
                    && v.arguments().isEmpty() && VIEWS.contains(v.getName().getIdentifier());
            Expression base = view ? ((MethodInvocation) iterated).getExpression() : iterated;
            ITypeBinding type = base.resolveTypeBinding();
            if (target == null || !target.equals(identity(x, base))
                    || !JavaExtraction.isA(type, view ? "java.util.Map" : "java.util.Collection")
                    || x.typeName(type).startsWith("java.util.concurrent.")) {
                continue;
            }
            // A change right before leaving the loop is not reported, as in "list.remove(a);
            // break;".
            if (CHANGES.contains(name) && !endsLoop(m, f)) {
                add(x, InvocationKind.COLLECTION_CHANGED_IN_LOOP, m, iterated, m.arguments(), name, declaring,
                        f);
                return;
            }
            // Matches map.get(k) in "for (K k : map.keySet())", where k is the loop variable
            // itself; the identity check above has already tied the receiver to the iterated map.
            if (view && ((MethodInvocation) iterated).getName().getIdentifier().equals("keySet")
                    && name.equals("get") && m.arguments().size() == 1
                    && m.arguments().get(0) instanceof SimpleName k
                    && k.getIdentifier().equals(f.getParameter().getName().getIdentifier())) {
                add(x, InvocationKind.KEY_SET_LOOKUP, m, m.getExpression(), m.arguments(), name, declaring, f);
                // Each call yields at most one fact here, for the innermost for-each that matches.
                return;
            }
        }
    }

    private static void add(JavaExtraction x, InvocationKind kind, ASTNode call, Expression receiver, List<?> args,
            String name, String declaringType, Statement loop) {
        List<OperandFact> operands = new ArrayList<>();
        for (Object a : args) {
            operands.add(x.operand((Expression) a));
        }
        // Set when the last argument is a Throwable, as in log.debug("id=" + id, e).
        boolean throwable = !args.isEmpty()
                && JavaExtraction.isA(((Expression) args.get(args.size() - 1)).resolveTypeBinding(),
                        "java.lang.Throwable");
        LoopContext context = loop == null ? null : x.loopContext(loop);
        x.facts.patterns().invocations().add(new InvocationFact(kind, x.operand(receiver), operands, name,
                declaringType, throwable, context, x.range(call), x.memberSignature(call)));
    }

    // --- calls ------------------------------------------------------------------------------

    /**
     * The declaring type of a call: its method binding's class, or else the static type of the receiver (the
     * first typed one down a call chain), qualified through the imports when the type is missing.
     */
    private static String declaringType(JavaExtraction x, MethodInvocation m) {
        IMethodBinding b = m.resolveMethodBinding();
        // A recovered declaring class is not trusted, and the receiver chain is used instead.
        if (b != null && !b.getDeclaringClass().isRecovered()) {
            return x.declaringType(b);
        }
        // Walks down a call chain to the first receiver with a type: for a.b().c() it tries a.b()
        // first, then a.
        for (Expression e = m.getExpression(); e != null;
                e = e instanceof MethodInvocation c ? c.getExpression() : null) {
            String type = x.typeName(e.resolveTypeBinding());
            if (type != null) {
                // of several on-demand imports, a known database type, else a database package's (not for a DAO
                // name, the project's own, nor in an annotation package, which has no calls to make)
                String known = x.known(type, DATABASE_TYPES::contains);
                // A name containing a dot, or one matching DAO, is returned as is; otherwise the
                // name is qualified again against the database packages, leaving out annotation
                // packages.
                return known.contains(".") || DAO.matcher(type).matches() ? known
                        : x.known(type, n -> DATABASE_PACKAGES.stream().anyMatch(n::startsWith)
                                && !n.matches(".*\\.annotations?\\.\\w+"));
            }
        }
        return null;
    }

    /** A database call: a query method of a database API, or any method of a DAO, repository or mapper type. */
    private static boolean database(String declaring, String name) {
        // No declaring type means no database call.
        if (declaring == null) {
            return false;
        }
        if (DATABASE_PACKAGES.stream().anyMatch(declaring::startsWith)) {
            // Under a database package only the QUERIES names count.
            return QUERIES.contains(name);
        }
        String simple = JavaExtraction.simpleName(declaring);
        // Elsewhere any method of a DAO-named type counts, except ObjectMapper and types under
        // java.
        return DAO.matcher(simple).matches() && !simple.equals("ObjectMapper") && !declaring.startsWith("java.");
    }

    /**
     * String.split's fast path compiles nothing: a one-character pattern that is no regex metacharacter, or a
     * backslash and one character that is neither an ASCII digit nor letter.
     */
    private static boolean fastSplit(Expression regex) {
        // Only compile-time constant strings are checked, so a regex built at run time never
        // counts as fast. "," and "\\." are fast; "|" is a metacharacter and "\\d" escapes a
        // letter, so neither is.
        return regex != null && regex.resolveConstantExpressionValue() instanceof String s
                && (s.length() == 1 && ".$|()[{^?*+\\".indexOf(s.charAt(0)) < 0
                || s.length() == 2 && s.charAt(0) == '\\' && !String.valueOf(s.charAt(1)).matches("[0-9a-zA-Z]"));
    }

    /** The class of an object: the created type when the variable is initialized with new, else its static type. */
    private static String concreteType(JavaExtraction x, Expression e) {
        // findDeclaringNode only finds declarations in this unit, so a variable declared elsewhere
        // gets its static type.
        if (e instanceof Name n && n.resolveBinding() instanceof IVariableBinding v
                && x.unit.findDeclaringNode(v) instanceof VariableDeclaration d
                && d.getInitializer() instanceof ClassInstanceCreation c) {
            return x.typeName(c.getType());
        }
        return x.typeName(e.resolveTypeBinding());
    }

    /** Whether the loop adds to the list with this identity (add or addAll). */
    private static boolean fills(JavaExtraction x, Statement loop, String list) {
        // Returning !found[0] stops descending once an add is found; the whole loop statement,
        // condition included, is searched. A null identity never matches.
        boolean[] found = {false};
        loop.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodInvocation m) {
                String name = m.getName().getIdentifier();
                if ((name.equals("add") || name.equals("addAll")) && m.getExpression() != null && list != null
                        && list.equals(identity(x, m.getExpression()))) {
                    found[0] = true;
                }
                return !found[0];
            }
        });
        return found[0];
    }

    // --- loops ------------------------------------------------------------------------------

    private static boolean boundary(ASTNode n) {
        // Upward walks stop here, so a loop outside a lambda or a local or anonymous class does
        // not count as repeating code inside it.
        return n instanceof MethodDeclaration || n instanceof LambdaExpression || n instanceof AbstractTypeDeclaration
                || n instanceof AnonymousClassDeclaration;
    }

    /** The innermost loop that evaluates a node in each iteration: in its body, its condition or its updaters. */
    private static Statement repeatingLoop(ASTNode node) {
        ASTNode child = node;
        for (ASTNode n = node.getParent(); n != null && !boundary(n); child = n, n = n.getParent()) {
            // While and do loops repeat everything they hold, conditions included. A for loop
            // repeats all but its initializers, and a for-each only its body; for (int i =
            // p.length(); ...) is not repeated.
            if (n instanceof WhileStatement || n instanceof DoStatement
                    || n instanceof ForStatement && child.getLocationInParent() != ForStatement.INITIALIZERS_PROPERTY
                    || n instanceof EnhancedForStatement
                    && child.getLocationInParent() == EnhancedForStatement.BODY_PROPERTY) {
                return (Statement) n;
            }
        }
        return null;
    }

    /** Whether the loop ends right after the call: it is returned or thrown, or followed by break, return or throw. */
    private static boolean endsLoop(MethodInvocation call, EnhancedForStatement loop) {
        ASTNode s = call;
        // Climbs to the statement that holds the call.
        while (!(s instanceof Statement)) {
            s = s.getParent();
        }
        if (s instanceof ReturnStatement || s instanceof ThrowStatement) {
            return true;
        }
        // A call whose statement is last in its block, or not in a block at all, does not end the
        // loop; an enclosing if is not looked through.
        if (!(s.getParent() instanceof Block b) || b.statements().indexOf(s) == b.statements().size() - 1) {
            return false;
        }
        Object next = b.statements().get(b.statements().indexOf(s) + 1);
        if (next instanceof ReturnStatement || next instanceof ThrowStatement) {
            return true;
        }
        if (!(next instanceof BreakStatement br)) {
            return false;
        }
        // An unlabeled break must reach this for-each before any other loop or switch. A labeled
        // break counts when its labeled statement encloses the loop, as with "break outer" from a
        // for-each nested in "outer: for".
        for (ASTNode n = br.getParent(); n != null; n = n.getParent()) {
            if (br.getLabel() != null && n instanceof LabeledStatement l
                    && l.getLabel().getIdentifier().equals(br.getLabel().getIdentifier())) {
                return JavaExtraction.isWithin(loop, l);
            }
            if (br.getLabel() == null && n == loop) {
                return true;
            }
            if (br.getLabel() == null && (n instanceof ForStatement || n instanceof EnhancedForStatement
                    || n instanceof WhileStatement || n instanceof DoStatement || n instanceof SwitchStatement)) {
                return false;
            }
        }
        return false;
    }

    // --- logging ----------------------------------------------------------------------------

    /** A string concatenation that is not a compile-time constant. */
    private static boolean concatenation(Expression e) {
        // Parentheses are stripped, and a constant such as "a" + "b" is excluded.
        while (e instanceof ParenthesizedExpression p) {
            e = p.getExpression();
        }
        if (!(e instanceof InfixExpression i) || i.getOperator() != InfixExpression.Operator.PLUS
                || e.resolveConstantExpressionValue() != null) {
            return false;
        }
        ITypeBinding type = e.resolveTypeBinding();
        // With a type, only String concatenation counts, so count + 1 does not; without one, a
        // string literal as either direct operand is enough, as in "id=" + id.
        return type != null ? type.getQualifiedName().equals("java.lang.String")
                : i.getLeftOperand() instanceof StringLiteral || i.getRightOperand() instanceof StringLiteral;
    }

    /** Whether a level check guards the call: an enclosing if on it, or an earlier if (!check) return. */
    private static boolean guarded(MethodInvocation call) {
        ASTNode child = call;
        for (ASTNode n = call.getParent(); n != null && !boundary(n); child = n, n = n.getParent()) {
            // A guarding if must hold the call in its then branch, or in its else branch when the
            // condition starts with "!".
            if (n instanceof IfStatement s && LOG_GUARD.matcher(s.getExpression().toString()).find()) {
                boolean negated = negated(s.getExpression());
                if (child == (negated ? s.getElseStatement() : s.getThenStatement())) {
                    return true;
                }
            }
            if (n instanceof Block b) {
                // Only siblings before the statement holding the call are checked, for an early
                // exit such as "if (!log.isDebugEnabled()) return;", in every enclosing block up
                // to the boundary.
                for (Object o : b.statements()) {
                    if (o == child) {
                        break;
                    }
                    if (o instanceof IfStatement s && negated(s.getExpression())
                            && LOG_GUARD.matcher(s.getExpression().toString()).find() && exits(s.getThenStatement())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean negated(Expression e) {
        // Only a leading "!" counts, so "!(a && b)" is negated too.
        return e instanceof PrefixExpression p && p.getOperator() == PrefixExpression.Operator.NOT;
    }

    private static boolean exits(Statement s) {
        // A return or throw on its own, or as the only statement of a block.
        if (s instanceof Block b && b.statements().size() == 1) {
            s = (Statement) b.statements().get(0);
        }
        return s instanceof ReturnStatement || s instanceof ThrowStatement;
    }

    // --- setter runs and keyed calls --------------------------------------------------------

    /**
     * A stable identity of a receiver: "this" for this, the variable's identity when it is proven, else the text
     * of an expression without side effects; null for anything else.
     */
    private static String identity(JavaExtraction x, Expression e) {
        // A null expression, the receiver of an unqualified call, counts as "this" like an
        // unqualified this; a qualified Outer.this falls through.
        if (e == null || e instanceof ThisExpression t && t.getQualifier() == null) {
            return "this";
        }
        SymbolRead read = x.read(e);
        if (read != null && read.identity() != null) {
            return read.identity();
        }
        // Whitespace is removed, so "a . b" and "a.b" both give "text:a.b"; an impure expression
        // gives null, which never matches another receiver.
        return JavaExtraction.purity(e) == Purity.IMPURE ? null : "text:" + x.text(e).replaceAll("\\s+", "");
    }

    /** The setter runs and keyed calls of one block, or of a switch (a case label ends a run). */
    private static void statements(JavaExtraction x, Statement b, List<?> statements) {
        // The block key joins the member signature and the block's start offset, keeping blocks
        // apart within one member.
        String block = x.memberSignature(b) + "@" + b.getStartPosition();
        String run = null;
        for (int k = 0; k < statements.size(); k++) {
            Statement s = (Statement) statements.get(k);
            MethodInvocation m = s instanceof ExpressionStatement e && e.getExpression() instanceof MethodInvocation c
                    ? c : null;
            String name = m == null ? "" : m.getName().getIdentifier();
            String receiver = m == null ? null : identity(x, m.getExpression());
            String display = m == null || m.getExpression() == null ? "this" : x.text(m.getExpression());
            // The name must be "set" followed by an uppercase letter, "_" or "$", with one
            // argument: setName(x) starts or continues a run, while settle(x) or any other
            // statement ends it. A switch's case labels are statements in the list, so they end a
            // run.
            if (m != null && name.matches("set[A-Z_$].*") && m.arguments().size() == 1) {
                // A run is named after its first statement's offset, so "a.setX(1); a.setY(2);
                // log(); a.setZ(3);" gives two runs, the first holding indices 0 and 1.
                run = run != null ? run : block + "/" + s.getStartPosition();
                setter(x, m, s, run, k, receiver, display);
            } else {
                run = null;
            }
            // Keyed calls are found independently of setter runs; k is the statement's index in
            // the block.
            Expression key = m == null || m.arguments().isEmpty() ? null : (Expression) m.arguments().get(0);
            String value = key == null ? null : key(key);
            if (KEY_METHODS.contains(name) && value != null && receiver != null) {
                x.facts.patterns().keyedCalls().add(new KeyedCallFact(block, k, name, receiver, display, value,
                        x.range(s), x.range(key), x.memberSignature(s)));
            }
        }
    }

    /** A constant key: a compile-time constant's value or an enum constant's name; null otherwise. */
    private static String key(Expression e) {
        Object constant = e.resolveConstantExpressionValue();
        if (constant != null) {
            // A constant's value as text, so 42 gives "42".
            return String.valueOf(constant);
        }
        // An enum constant gives its declaring class's simple name and its own name, such as
        // "Color.RED".
        return e instanceof Name n && n.resolveBinding() instanceof IVariableBinding v && v.isEnumConstant()
                ? v.getDeclaringClass().getName() + "." + v.getName() : null;
    }

    private static void setter(JavaExtraction x, MethodInvocation m, Statement s, String run, int index,
            String receiver, String display) {
        String name = m.getName().getIdentifier();
        Expression argument = (Expression) m.arguments().get(0);
        String getter = null;
        String source = null;
        String sourceDisplay = null;
        String matching = null;
        // Only a no-argument call named get or is followed by an uppercase letter, "_" or "$"
        // counts as a getter; otherwise getter, source and matching stay null.
        if (argument instanceof MethodInvocation g && g.arguments().isEmpty()
                && g.getName().getIdentifier().matches("(get|is)[A-Z_$].*")) {
            getter = g.getName().getIdentifier();
            source = identity(x, g.getExpression());
            sourceDisplay = g.getExpression() == null ? "this" : x.text(g.getExpression());
            // For mismatched names such as setName(o.getTitle()), the source type is searched for
            // a getter of the setter's property, recorded as matching.
            if (!sameProperty(name, getter)) {
                IMethodBinding b = g.resolveMethodBinding();
                // The getter's receiver type, or its declaring class when the getter call is
                // unqualified.
                ITypeBinding type = g.getExpression() != null ? g.getExpression().resolveTypeBinding()
                        : b == null ? null : b.getDeclaringClass();
                matching = getterOf(type, name);
            }
        }
        x.facts.patterns().setterCalls().add(new SetterCallFact(run, index, receiver, display, name,
                x.operand(argument), property(m), getter, source, sourceDisplay, matching, x.range(s),
                x.memberSignature(s)));
    }

    /**
     * The property a setter writes: unresolved setters count as field setters; a class's setter whose class (or a
     * superclass) has a field of the property's name and parameter type gives that field's name; else "OTHER".
     */
    private static String property(MethodInvocation m) {
        // Drops "set"; for an unresolved setter, setUserName gives "userName".
        String property = m.getName().getIdentifier().substring(3);
        IMethodBinding b = m.resolveMethodBinding();
        if (b == null || b.getDeclaringClass().isRecovered()) {
            return Character.toLowerCase(property.charAt(0)) + property.substring(1);
        }
        // The generic declaration is used so that the parameter type is compared as declared.
        b = b.getMethodDeclaration();
        if (b.getDeclaringClass().isInterface() || b.getParameterTypes().length != 1) {
            return "OTHER";
        }
        for (ITypeBinding t = b.getDeclaringClass(); t != null; t = t.getSuperclass()) {
            for (IVariableBinding f : t.getDeclaredFields()) {
                // Non-static fields only, names compared ignoring case, types by erasure; the
                // field's own spelling is returned, so setURL with a field url gives "url".
                if (!Modifier.isStatic(f.getModifiers()) && f.getName().equalsIgnoreCase(property)
                        && f.getType().getErasure().isEqualTo(b.getParameterTypes()[0].getErasure())) {
                    return f.getName();
                }
            }
        }
        return "OTHER";
    }

    /** setX goes with getX or isX, ignoring case and underscores. */
    private static boolean sameProperty(String setter, String getter) {
        // Underscores are removed and case is ignored, so setUser_Id matches getUserId and
        // setActive matches isActive.
        return setter.substring(3).replace("_", "")
                .equalsIgnoreCase(getter.substring(getter.startsWith("is") ? 2 : 3).replace("_", ""));
    }

    /** The name of a getter of the setter's property in a type or its supertypes, or null. */
    private static String getterOf(ITypeBinding type, String setter) {
        // A null or recovered type ends the search on that branch.
        if (type == null || type.isRecovered()) {
            return null;
        }
        for (IMethodBinding m : type.getDeclaredMethods()) {
            if (m.getParameterTypes().length == 0 && m.getName().matches("(get|is)[A-Z_$].*")
                    && sameProperty(setter, m.getName())) {
                return m.getName();
            }
        }
        // Declared methods are tried first, then the superclass chain, then each interface in
        // order; the first getter found wins.
        String found = getterOf(type.getSuperclass(), setter);
        for (ITypeBinding i : type.getInterfaces()) {
            found = found != null ? found : getterOf(i, setter);
        }
        return found;
    }
}
