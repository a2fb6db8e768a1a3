/*
 * Walks one compilation unit once and records expression facts: assignments used as conditions,
 * identical operands, null checks followed by a dereference of the checked value, odd checks with
 * %, reference comparisons with == or !=, integer divisions and int products that are later
 * widened, arrays turned into text, integer casts of random doubles, month and year offsets of
 * Calendar and Date, and String concatenation in loops. collect sends each node, chosen by its
 * class, to one checker. The checkers share helpers that strip parentheses, flatten operator
 * chains, read constant values and follow a local variable through the body that declares it.
 * Facts go through add, or for widened products straight into the multiplication list, with the
 * node's range and its member signature.
 */
package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.ElementKind;
import io.lorlato.analysis.java.facts.ExpressionFact;
import io.lorlato.analysis.java.facts.ExpressionKind;
import io.lorlato.analysis.java.facts.LoopContext;
import io.lorlato.analysis.java.facts.MultiplicationFact;
import io.lorlato.analysis.java.facts.OperandFact;
import io.lorlato.analysis.java.facts.Purity;

import org.eclipse.jdt.core.dom.ASTMatcher;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NullLiteral;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.WhileStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Fills the facts of the ExpressionKind patterns and int products (patterns: expressions, multiplications). */
final class ExpressionCollector {

    private static final String STRING = "java.lang.String";
    /**
     * Operators where equal operands are suspect; + and * are left out because x + x and x * x are
     * ordinary.
     */
    private static final Set<String> IDENTICAL = Set.of("==", "!=", "<", ">", "<=", ">=", "&&", "||", "&", "|", "^",
            "-", "/", "%");
    /**
     * Chains of these operators are flattened and every pair of their operands is compared.
     */
    private static final Set<String> ASSOCIATIVE = Set.of("&&", "||", "&", "|", "^");
    private static final Set<String> NULL_CHECKING = Set.of("&&", "||", "&", "|");
    private static final Set<String> COMPARISON = Set.of("==", "!=", "<", ">", "<=", ">=");
    private static final Set<String> ARITHMETIC = Set.of("+", "-", "*", "/", "%");
    /**
     * Compared with the text of the cast's type node, for example "int".
     */
    private static final Set<String> INTEGRAL_CASTS = Set.of("int", "long", "short", "byte", "char");
    /**
     * Calls whose array arguments are reported when they become text. FORMATTING is the wider set
     * used for date values.
     */
    private static final Set<String> PRINTING = Set.of("print", "println", "append", "valueOf");
    private static final Set<String> FORMATTING = Set.of("print", "println", "printf", "format", "append", "valueOf");
    private static final Set<String> TEXT_COMPARING = Set.of("equals", "equalsIgnoreCase", "compareTo",
            "compareToIgnoreCase");
    /** Numeric types by width, for binary numeric promotion. */
    private static final List<String> NUMERIC = List.of("byte", "short", "char", "int", "long", "float", "double");
    /**
     * Maps wrappers to primitives, so an Integer operand ranks like int in promotion.
     */
    private static final Map<String, String> UNBOXED = Map.of("java.lang.Byte", "byte", "java.lang.Short", "short",
            "java.lang.Character", "char", "java.lang.Integer", "int", "java.lang.Long", "long",
            "java.lang.Float", "float", "java.lang.Double", "double");
    /**
     * Sign results are {sign, evidence text}. These two arrays are shared constants and must not
     * be modified by callers.
     */
    private static final String[] UNKNOWN_SIGN = {null, null};
    private static final String[] NON_NEGATIVE = {"NON_NEGATIVE", null};

    private final JavaExtraction x;

    private ExpressionCollector(JavaExtraction x) {
        this.x = x;
    }

    static void collect(JavaExtraction x) {
        ExpressionCollector c = new ExpressionCollector(x);
        // The else-if chain sends each node to at most one checker.
        x.unit.accept(new ASTVisitor() {
            @Override
            public void preVisit(ASTNode n) {
                if (n instanceof IfStatement s) {
                    c.assignmentCondition(s.getExpression(), "if");
                } else if (n instanceof WhileStatement s) {
                    c.assignmentCondition(s.getExpression(), "while");
                } else if (n instanceof DoStatement s) {
                    c.assignmentCondition(s.getExpression(), "do");
                } else if (n instanceof ForStatement s) {
                    c.assignmentCondition(s.getExpression(), "for");
                } else if (n instanceof ConditionalExpression e) {
                    c.assignmentCondition(e.getExpression(), "?:");
                } else if (n instanceof InfixExpression i) {
                    c.infix(i);
                } else if (n instanceof MethodInvocation m) {
                    c.invocation(m);
                } else if (n instanceof ClassInstanceCreation e) {
                    c.dateConstructor(e);
                } else if (n instanceof CastExpression e) {
                    c.randomCast(e);
                } else if (n instanceof Assignment e) {
                    c.assignment(e);
                }
            }
        });
    }

    private void add(ExpressionKind kind, OperandFact left, OperandFact right, String operator, String context,
            String contextType, LoopContext loop, ASTNode at) {
        x.facts.patterns().expressions().add(new ExpressionFact(kind, left, right, operator, context, contextType,
                loop, x.range(at), x.memberSignature(at)));
    }

    private void assignmentCondition(Expression condition, String statement) {
        // Parentheses are stripped, so "if ((a = b))" is reported. Only plain = counts, and "while
        // ((line = r.readLine()) != null)" is not reported because its condition is a comparison.
        if (strip(condition) instanceof Assignment a && a.getOperator() == Assignment.Operator.ASSIGN) {
            add(ExpressionKind.ASSIGNMENT_CONDITION, x.operand(a.getLeftHandSide()), x.operand(a.getRightHandSide()),
                    "=", statement, null, null, a);
        }
    }

    private void infix(InfixExpression i) {
        List<Expression> ops = JavaExtraction.operands(i);
        String op = i.getOperator().toString();
        String type = x.typeOf(i);
        if (ASSOCIATIVE.contains(op)) {
            // Only the outermost node of a same-operator chain is handled, so "a && (b && c)" is
            // checked once, over its flattened operands [a, b, c].
            if (up(i) instanceof InfixExpression o && o.getOperator() == i.getOperator()) {
                return;
            }
            ops = chain(i);
        }
        if (IDENTICAL.contains(op)) {
            identical(i, ops, op);
        }
        if (NULL_CHECKING.contains(op)) {
            nullCheck(i, ops, op);
        }
        // Requires exactly two operands, so extended forms such as "a == b == c" are skipped.
        if ((op.equals("==") || op.equals("!=")) && ops.size() == 2) {
            oddCheck(i, op);
            // Both sides must be resolved non-primitive types; the null literal has the null type,
            // so "s == null" is not reported.
            if (reference(i.getLeftOperand()) && reference(i.getRightOperand())) {
                add(ExpressionKind.REFERENCE_COMPARISON, x.operand(i.getLeftOperand()),
                        x.operand(i.getRightOperand()), op, null, null, null, i);
            }
        }
        // For example "double r = a / b;" with int a and b: the quotient is truncated before it is
        // widened. to[0] is the target type and to[1] says how it is reached.
        if (op.equals("/") && ("int".equals(type) || "long".equals(type))) {
            String[] to = widening(i, Set.of("float", "double"));
            if (to != null) {
                add(ExpressionKind.INTEGER_DIVISION, x.operand(i.getLeftOperand()), x.operand(i.getRightOperand()),
                        op, to[1], to[0], null, i);
            }
        }
        if (op.equals("*") && "int".equals(type)) {
            // The product is flattened so "a * b * c" is judged as one product.
            multiplication(i, chain(i));
        }
        if (op.equals("+") && STRING.equals(type)) {
            // Each operand of a String + is checked for an array type.
            for (Expression o : ops) {
                arrayToString(o, "+", i);
            }
        }
    }

    /** The same operand on both sides; for associative operators any two of a flattened chain. */
    private void identical(InfixExpression i, List<Expression> ops, String op) {
        // For an associative operator each operand is compared with every earlier one; otherwise
        // only the first two operands are compared. Breaking after the first match reports each
        // later duplicate once: "a && b && a" gives one fact.
        for (int j = 1; j < (ASSOCIATIVE.contains(op) ? ops.size() : 2); j++) {
            for (int k = 0; k < j; k++) {
                if (same(ops.get(k), ops.get(j))) {
                    add(ExpressionKind.IDENTICAL_OPERANDS, x.operand(strip(ops.get(k))), x.operand(strip(ops.get(j))),
                            op, null, null, null, i);
                    break;
                }
            }
        }
    }

    /** x == null && ... x.m() (x != null || ... x.m()): the first dereference of x after the check. */
    private void nullCheck(InfixExpression i, List<Expression> ops, String op) {
        // With && or &, a dereference after "x == null" runs only when x is null; with || or |, a
        // dereference after "x != null" runs only when x is null.
        String check = op.equals("&&") || op.equals("&") ? "==" : "!=";
        // The last operand cannot be a check with anything after it, and dereferences are searched
        // only in operands after the check.
        for (int k = 0; k < ops.size() - 1; k++) {
            if (!(strip(ops.get(k)) instanceof InfixExpression c) || c.hasExtendedOperands()
                    || !c.getOperator().toString().equals(check)) {
                continue;
            }
            // The checked value is the side opposite the null literal; it is null when neither
            // side is a null literal, which skips the search below.
            Expression checked = strip(c.getRightOperand() instanceof NullLiteral ? c.getLeftOperand()
                    : c.getLeftOperand() instanceof NullLiteral ? c.getRightOperand() : null);
            Expression dereference = null;
            for (int j = k + 1; checked != null && dereference == null && j < ops.size(); j++) {
                dereference = dereference(ops.get(j), checked);
            }
            // When the search returns checked itself, the value was reassigned before it was used,
            // so nothing is reported.
            if (dereference != null && dereference != checked) {
                var read = x.read(checked);
                add(ExpressionKind.NULL_CHECK_DEREFERENCE, x.operand(checked), x.operand(dereference), op,
                        read != null ? read.name() : x.text(checked), null, null, i);
            }
        }
    }

    /**
     * The first dereference of checked in e, outside lambdas and inner classes; checked itself when it is
     * assigned first (then nothing is reported), null when there is none.
     */
    private Expression dereference(Expression e, Expression checked) {
        Expression[] found = {null};
        e.accept(new ASTVisitor() {
            @Override
            public boolean preVisit2(ASTNode n) {
                // Code inside lambdas and anonymous classes is skipped, since it does not run
                // while the condition is evaluated. Once something is found, the whole walk stops.
                if (found[0] != null || n instanceof LambdaExpression || n instanceof AnonymousClassDeclaration) {
                    return false;
                }
                // The dereferenced receiver: the target of a call, the object of a field access,
                // the qualifier of a qualified name or the array of an indexing. It is null for an
                // unqualified call.
                Expression target = n instanceof MethodInvocation m ? m.getExpression()
                        : n instanceof FieldAccess f ? f.getExpression()
                        : n instanceof QualifiedName q ? q.getQualifier()
                        : n instanceof ArrayAccess a ? a.getArray() : null;
                // Nodes are seen in pre-order, so an assignment to the value is found before any
                // dereference inside it.
                if (n instanceof Assignment a && sameValue(a.getLeftHandSide(), checked)) {
                    found[0] = checked;
                } else if (target != null && sameValue(target, checked)) {
                    found[0] = (Expression) n;
                }
                return found[0] == null;
            }
        });
        return found[0];
    }

    /** The same expression, or reads of the same variable (name and this.name). */
    private boolean sameValue(Expression a, Expression b) {
        // Structural matches need no lookup. Otherwise both sides must be reads with the same
        // identity, so "x" and "this.x" count as the same value.
        var ra = same(a, b) ? null : x.read(strip(a));
        var rb = ra == null ? null : x.read(strip(b));
        return ra == null ? same(a, b) : rb != null && ra.hasIdentity() && ra.identity().equals(rb.identity());
    }

    /** x % 2 == 1 or 1 != x % 2, with the sign of x. */
    private void oddCheck(InfixExpression i, String op) {
        // Tries both orders: "x % 2 == 1" (side 0) and "1 == x % 2" (side 1). The operator may
        // also be !=.
        for (int side = 0; side < 2; side++) {
            Expression one = side == 0 ? i.getRightOperand() : i.getLeftOperand();
            if (strip(side == 0 ? i.getLeftOperand() : i.getRightOperand()) instanceof InfixExpression r
                    && r.getOperator() == InfixExpression.Operator.REMAINDER && !r.hasExtendedOperands()
                    && Long.valueOf(2).equals(value(r.getRightOperand())) && Long.valueOf(1).equals(value(one))) {
                // In Java a negative odd x gives x % 2 == -1, so the sign of x is recorded with
                // the fact.
                String[] sign = sign(r.getLeftOperand(), true);
                add(ExpressionKind.ODD_CHECK, x.operand(r.getLeftOperand()), x.operand(one), op, sign[1], sign[0],
                        null, i);
            }
        }
    }

    /**
     * {MAY_BE_NEGATIVE, the expression that shows it}, NON_NEGATIVE (sizes, lengths, chars, counters up from 0)
     * or {null, null} when unknown; a local variable is followed through its initializer and assignments.
     */
    private String[] sign(Expression value, boolean follow) {
        Expression e = strip(value);
        // Any negated expression, for example "-n", may be negative.
        if (e instanceof PrefixExpression p && p.getOperator() == PrefixExpression.Operator.MINUS) {
            return new String[] {"MAY_BE_NEGATIVE", x.text(e)};
        }
        if (e instanceof MethodInvocation m) {
            String name = m.getName().getIdentifier();
            boolean none = m.arguments().isEmpty();
            String receiver = m.getExpression() == null ? "" : x.text(m.getExpression());
            // && binds tighter than ||: hashCode(), nextInt() or nextLong() with no arguments, any
            // parseInt/Long/Short/Byte call, or Integer/Long/Short/Byte.valueOf or decode of one
            // String. For example "Integer.parseInt(s)" gives MAY_BE_NEGATIVE with that text as
            // evidence.
            if (none && (name.equals("hashCode") || name.equals("nextInt") || name.equals("nextLong"))
                    || name.matches("parse(Int|Long|Short|Byte)") || name.matches("valueOf|decode")
                    && receiver.matches("(java\\.lang\\.)?(Integer|Long|Short|Byte)")
                    && m.arguments().size() == 1 && STRING.equals(x.typeOf((Expression) m.arguments().get(0)))) {
                return new String[] {"MAY_BE_NEGATIVE", x.text(e)};
            }
            if (none && (name.equals("size") || name.equals("length"))) {
                return NON_NEGATIVE;
            }
        }
        // A char, boxed or not, is never negative.
        if ("char".equals(unboxed(x.typeOf(e)))) {
            return NON_NEGATIVE;
        }
        Expression owner = e instanceof QualifiedName q ? q.getQualifier() : e instanceof FieldAccess f
                ? f.getExpression() : null;
        // arr.length, whether parsed as a qualified name or as a field access, cannot be negative.
        if (owner != null && owner.resolveTypeBinding() != null && owner.resolveTypeBinding().isArray()
                && x.text(e).endsWith("length")) {
            return NON_NEGATIVE;
        }
        // Only a local variable declared by a fragment is followed. localSign calls back with
        // follow false, so only one variable hop is ever made.
        if (follow && e instanceof SimpleName n && n.resolveBinding() instanceof IVariableBinding v && !v.isField()
                && x.unit.findDeclaringNode(v) instanceof VariableDeclarationFragment d) {
            return localSign(d, v);
        }
        return UNKNOWN_SIGN;
    }

    /** The sign of a local variable from all its writes: any possibly negative source decides. */
    private String[] localSign(VariableDeclarationFragment d, IVariableBinding v) {
        List<Expression> sources = new ArrayList<>();
        boolean[] unknown = {false};
        if (d.getInitializer() != null) {
            sources.add(d.getInitializer());
        }
        // Every occurrence of the variable in its declaring body is examined.
        scope(d).accept(new ASTVisitor() {
            @Override
            public boolean visit(SimpleName n) {
                // Bindings are compared by identity, so only this variable counts.
                if (n.resolveBinding() != v) {
                    return false;
                }
                ASTNode p = up(n);
                if (p instanceof Assignment a && isTarget(a, n)) {
                    if (a.getOperator() == Assignment.Operator.ASSIGN) {
                        sources.add(a.getRightHandSide());
                    } else if (a.getOperator() != Assignment.Operator.PLUS_ASSIGN
                            || !nonNegativeConstant(a.getRightHandSide())) {
                        unknown[0] = true;
                    }
                } else if (p instanceof PostfixExpression q && q.getOperator() != PostfixExpression.Operator.INCREMENT
                        || p instanceof PrefixExpression q2 && q2.getOperator() == PrefixExpression.Operator.DECREMENT) {
                    unknown[0] = true;
                }
                return false;
            }
        });
        // The first source that may be negative decides, with its evidence. For "int h = 0; h =
        // s.hashCode();" the sources are [0, s.hashCode()], which gives MAY_BE_NEGATIVE with
        // "s.hashCode()".
        for (Expression s : sources) {
            String[] sign = nonNegativeConstant(s) ? NON_NEGATIVE : sign(s, false);
            if (sign[0] == null) {
                unknown[0] = true;
            } else if (sign[0].equals("MAY_BE_NEGATIVE")) {
                return sign;
            }
        }
        // Any unknown source, or no source at all (no initializer and no plain assignment), gives
        // unknown. "int n = 0; n++;" gives NON_NEGATIVE.
        return unknown[0] || sources.isEmpty() ? UNKNOWN_SIGN : NON_NEGATIVE;
    }

    private static boolean isTarget(Assignment a, SimpleName n) {
        // Node identity after stripping parentheses, so "(n) = 5" also targets n.
        return strip(a.getLeftHandSide()) == n;
    }

    private static boolean nonNegativeConstant(Expression e) {
        Long v = value(e);
        return v != null && v >= 0;
    }

    /** (int) Math.random() or (int) rnd.nextDouble() / nextFloat(): always 0. */
    private void randomCast(CastExpression c) {
        // Needs an integral cast directly around a call with no arguments, parentheses aside.
        if (!INTEGRAL_CASTS.contains(c.getType().toString())
                || !(strip(c.getExpression()) instanceof MethodInvocation m) || !m.arguments().isEmpty()) {
            return;
        }
        String name = m.getName().getIdentifier();
        // && binds tighter than ||: random() only on Math or StrictMath, while nextDouble() and
        // nextFloat() count on any receiver.
        boolean random = name.equals("random") && m.getExpression() != null
                && x.text(m.getExpression()).matches("(java\\.lang\\.)?(Strict)?Math")
                || name.equals("nextDouble") || name.equals("nextFloat");
        if (random) {
            ASTNode whole = c;
            // A cast binds tighter than *, so in "(int) Math.random() * 10" the reported node and
            // its text are the whole product.
            while (whole.getParent() instanceof InfixExpression || whole.getParent() instanceof ParenthesizedExpression) {
                whole = whole.getParent();
            }
            add(ExpressionKind.RANDOM_INT_CAST, x.operand(m), null, c.getType().toString(), x.text(whole), null, null,
                    whole);
        }
    }

    /** An int product widened to long after it is computed (an inner product is recorded with its outer one). */
    private void multiplication(InfixExpression i, List<Expression> ops) {
        // An int product directly inside another int product is skipped; the outermost one reports
        // the flattened chain, so "(a * b) * c" gives one fact.
        if (up(i) instanceof InfixExpression o && o.getOperator() == InfixExpression.Operator.TIMES
                && "int".equals(x.typeOf(o))) {
            return;
        }
        String[] to = widening(i, Set.of("long"));
        if (to != null) {
            x.facts.patterns().multiplications().add(new MultiplicationFact(x.operand(i),
                    ops.stream().map(x::operand).toList(), to[0], to[1], x.range(i), x.memberSignature(i)));
        }
    }

    /**
     * The type among targets an integral value is converted to, and how ("assignment", "return", "argument",
     * "cast", "operand"), looking through parentheses, ?: branches and narrower integral arithmetic; null when none.
     */
    private String[] widening(Expression e, Set<String> targets) {
        ASTNode child = e;
        ASTNode p = e.getParent();
        while (true) {
            // Climbs through parentheses and through the branches of ?:, but not through its
            // condition.
            if (p instanceof ParenthesizedExpression || p instanceof ConditionalExpression c && c.getExpression() != child) {
                child = p;
                p = p.getParent();
                continue;
            }
            // When an enclosing operation promotes to a target type the value is converted there:
            // "a * b + 1L" is widened to long as an "operand".
            if (p instanceof InfixExpression i && (ARITHMETIC.contains(i.getOperator().toString())
                    || COMPARISON.contains(i.getOperator().toString()))) {
                String promoted = promoted(i);
                if (promoted != null && targets.contains(promoted)) {
                    return new String[] {promoted, "operand"};
                }
                // Integral arithmetic that stays at most long is climbed through, so "double d = a
                // / b + 1;" is found as an assignment. A comparison ends the climb.
                if (promoted != null && NUMERIC.indexOf(promoted) <= NUMERIC.indexOf("long")
                        && ARITHMETIC.contains(i.getOperator().toString())) {
                    child = p;
                    p = p.getParent();
                    continue;
                }
            }
            break;
        }
        ITypeBinding target = null;
        String how = "assignment";
        // Each case requires the value to be that construct's value: the right side of an
        // assignment, a variable's initializer, a returned value or a cast operand.
        if (p instanceof Assignment a && a.getRightHandSide() == child) {
            target = a.getLeftHandSide().resolveTypeBinding();
        } else if (p instanceof VariableDeclarationFragment f && f.getInitializer() == child
                && f.resolveBinding() != null) {
            target = f.resolveBinding().getType();
        } else if (p instanceof ReturnStatement) {
            how = "return";
            ASTNode n = p;
            // A return inside a lambda takes the lambda's return type, not that of the enclosing
            // method.
            while (n != null && !(n instanceof MethodDeclaration) && !(n instanceof LambdaExpression)) {
                n = n.getParent();
            }
            IMethodBinding m = n instanceof MethodDeclaration d ? d.resolveBinding()
                    : n instanceof LambdaExpression l ? l.resolveMethodBinding() : null;
            target = m == null ? null : m.getReturnType();
        } else if (p instanceof CastExpression c) {
            how = "cast";
            target = c.getType().resolveBinding();
        } else {
            how = "argument";
            // Any other parent is tried as a call; parameter returns null for anything that is not
            // a call argument, and then nothing is reported.
            target = parameter(p, child);
        }
        String name = x.typeName(target);
        // The target is matched by name, for example "long".
        return name != null && targets.contains(name) ? new String[] {name, how} : null;
    }

    /** The numeric type the operands of an infix expression are promoted to; null when one is not numeric. */
    private String promoted(InfixExpression i) {
        // Starts at int, since byte, short and char operands are promoted to at least int. byte +
        // short gives int, int + long gives long, and Integer + double gives double.
        int widest = NUMERIC.indexOf("int");
        for (Expression o : JavaExtraction.operands(i)) {
            String t = unboxed(x.typeOf(o));
            int rank = t == null ? -1 : NUMERIC.indexOf(t);
            // A non-numeric operand, such as a String or boolean, stops promotion with null.
            if (rank < 0) {
                return null;
            }
            widest = Math.max(widest, rank);
        }
        return NUMERIC.get(widest);
    }

    /** The type of the parameter an argument is passed to (the element type for varargs); null when unknown. */
    private static ITypeBinding parameter(ASTNode call, ASTNode argument) {
        IMethodBinding m = call instanceof MethodInvocation c ? c.resolveMethodBinding()
                : call instanceof ClassInstanceCreation c ? c.resolveConstructorBinding()
                : call instanceof SuperMethodInvocation c ? c.resolveMethodBinding()
                : call instanceof ConstructorInvocation c ? c.resolveConstructorBinding()
                : call instanceof SuperConstructorInvocation c ? c.resolveConstructorBinding() : null;
        // The node must sit in the call's "arguments" list; a method call's receiver sits
        // elsewhere and never maps to a parameter.
        if (m == null || !"arguments".equals(argument.getLocationInParent().getId())) {
            return null;
        }
        int k = ((List<?>) call.getStructuralProperty(argument.getLocationInParent())).indexOf(argument);
        ITypeBinding[] params = m.getParameterTypes();
        // Arguments at or past the varargs position take its element type: for f(String, int...)
        // the argument at index 3 gives int.
        if (m.isVarargs() && k >= params.length - 1) {
            return params[params.length - 1].getComponentType();
        }
        // Extra arguments without a matching parameter give null.
        return k < params.length ? params[k] : null;
    }

    /** An array operand converted to text by concatenation. */
    private void arrayToString(Expression array, String usage, ASTNode expression) {
        ITypeBinding t = array.resolveTypeBinding();
        // Only arrays are reported. usage is the operator or method name through which the array
        // became text.
        if (t != null && t.isArray()) {
            add(ExpressionKind.ARRAY_TO_STRING, x.operand(array), null, usage, x.text(expression), x.typeName(t),
                    null, array);
        }
    }

    private void invocation(MethodInvocation m) {
        String name = m.getName().getIdentifier();
        List<?> args = m.arguments();
        // "s.equals(s)": the receiver and the single argument match.
        if ((name.equals("equals") || name.equals("equalsIgnoreCase")) && args.size() == 1
                && m.getExpression() != null && same(m.getExpression(), (Expression) args.get(0))) {
            add(ExpressionKind.IDENTICAL_OPERANDS, x.operand(strip(m.getExpression())),
                    x.operand(strip((Expression) args.get(0))), name, null, null, null, m);
        }
        // char[] overloads print the characters; unresolved calls are taken to use them for char[]
        if (PRINTING.contains(name) && (!name.equals("valueOf") || stringValueOf(m))) {
            for (Object a : args) {
                ITypeBinding param = parameter(m, (ASTNode) a);
                // With a known parameter, an array argument is reported unless the parameter is
                // itself an array, which keeps println(char[]). Without one, only char[] arguments
                // are spared.
                if (param == null ? !"char[]".equals(x.typeOf((Expression) a)) : !param.isArray()) {
                    arrayToString((Expression) a, name, m);
                }
            }
        }
        String field = dateField(m);
        if (field != null) {
            // The call's value, or the reads of the local variable it initializes.
            for (Expression use : uses(m)) {
                dateUse(m, use, field);
            }
        }
        // Three forms set month 12, which is past Calendar's zero-based months:
        // set(Calendar.MONTH, 12); set(year, 12, ...) with at least 3 arguments, assumed Calendar
        // when unresolved; and Date.setMonth(12), which needs a resolved binding.
        boolean month12 = name.equals("set") && args.size() == 2 && calendarMonth((Expression) args.get(0))
                && Long.valueOf(12).equals(value((Expression) args.get(1)))
                || name.equals("set") && args.size() >= 3 && declaredIn(m, "java.util.Calendar", true)
                && Long.valueOf(12).equals(value((Expression) args.get(1)))
                || name.equals("setMonth") && args.size() == 1 && declaredIn(m, "java.util.Date", false)
                && Long.valueOf(12).equals(value((Expression) args.get(0)));
        if (month12) {
            add(ExpressionKind.DATE_FIELD_OFFSET, x.operand(m), null, null, "SET", "MONTH", null, m);
        }
    }

    private boolean stringValueOf(MethodInvocation m) {
        IMethodBinding b = m.resolveMethodBinding();
        return b != null ? STRING.equals(x.declaringType(b))
                : m.getExpression() != null && x.text(m.getExpression()).matches("(java\\.lang\\.)?String");
    }

    /** "MONTH" for cal.get(Calendar.MONTH) and date.getMonth(), "YEAR" for date.getYear(), else null. */
    private String dateField(MethodInvocation m) {
        String name = m.getName().getIdentifier();
        // An unresolved get(MONTH) still counts, while Date getters below need a resolved binding.
        if (name.equals("get") && m.arguments().size() == 1 && calendarMonth((Expression) m.arguments().get(0))
                && declaredIn(m, "java.util.Calendar", true)) {
            return "MONTH";
        }
        if (m.arguments().isEmpty() && (name.equals("getMonth") || name.equals("getYear"))
                && declaredIn(m, "java.util.Date", false)) {
            return name.equals("getMonth") ? "MONTH" : "YEAR";
        }
        return null;
    }

    private boolean declaredIn(MethodInvocation m, String type, boolean whenUnresolved) {
        IMethodBinding b = m.resolveMethodBinding();
        // whenUnresolved decides when the call has no binding.
        return b == null ? whenUnresolved : isA(b.getDeclaringClass(), type);
    }

    private boolean calendarMonth(Expression e) {
        IBinding b = e instanceof Name n ? n.resolveBinding() : null;
        // A resolved field must be named MONTH and be declared in Calendar or a subclass.
        // Otherwise the text must be MONTH, Calendar.MONTH or java.util.Calendar.MONTH.
        return b instanceof IVariableBinding v ? v.isField() && v.getName().equals("MONTH")
                && isA(v.getDeclaringClass(), "java.util.Calendar")
                : x.text(e).matches("((java\\.util\\.)?Calendar\\.)?MONTH");
    }

    private boolean isA(ITypeBinding type, String qualified) {
        // Follows superclasses only, not interfaces.
        for (ITypeBinding t = type; t != null; t = t.getSuperclass()) {
            if (qualified.equals(x.typeName(t))) {
                return true;
            }
        }
        return false;
    }

    /** How a month or year value is used: concatenated, formatted, compared with 12 or a year; KEY when only keyed. */
    private void dateUse(MethodInvocation call, Expression value, String field) {
        ASTNode child = outer(value);
        ASTNode p = child.getParent();
        String use = null;
        if (p instanceof InfixExpression i) {
            List<Expression> ops = JavaExtraction.operands(i);
            // Position of the value in the flattened operands of its parent.
            int k = ops.indexOf(child);
            String op = i.getOperator().toString();
            if (op.equals("+") && STRING.equals(x.typeOf(i)) && concatenated(ops, k)) {
                use = "CONCATENATED";
            } else if (COMPARISON.contains(op) && ops.size() == 2) {
                Long v = value(ops.get(1 - k));
                // Only a constant counts: 12 for a month, whose values stop at 11, or 1000 to 9999
                // for a year, which getYear gives as years since 1900.
                use = v != null && (field.equals("MONTH") ? v == 12 : v >= 1000 && v <= 9999) ? "COMPARED" : null;
            }
        } else if (p instanceof MethodInvocation m && m.arguments().contains(child)
                && FORMATTING.contains(m.getName().getIdentifier())
                && (!m.getName().getIdentifier().equals("valueOf") || stringValueOf(m))) {
            use = "FORMATTED";
        }
        if (use != null) {
            // KEY replaces any use except COMPARED when the resulting text is only compared with
            // text built from the same field. p is an InfixExpression or a MethodInvocation here.
            add(ExpressionKind.DATE_FIELD_OFFSET, x.operand(call), null, null,
                    !use.equals("COMPARED") && key((Expression) p, field) ? "KEY" : use, field, null, p);
        }
    }

    /** Whether operand k of a String + chain is concatenated as text (not added to a number first). */
    private boolean concatenated(List<Expression> ops, int k) {
        // + is left-associative, so operand k is text only if a String comes at or before it; the
        // first two are checked together because either makes the first + a concatenation. For
        // "month + 1 + \"/\"" (k = 0) both are ints, so false; for "\"m\" + month" (k = 1) true.
        for (int j = 0; j <= Math.max(k, 1); j++) {
            if (STRING.equals(x.typeOf(ops.get(j)))) {
                return true;
            }
        }
        return false;
    }

    /** Text only compared (equals, compareTo) with text made from the same date field. */
    private boolean key(Expression text, String field) {
        Expression t = text;
        // Climbs to the whole String expression the value is part of.
        while (t.getParent() instanceof ParenthesizedExpression
                || t.getParent() instanceof InfixExpression i && STRING.equals(x.typeOf(i))) {
            t = (Expression) t.getParent();
        }
        List<Expression> uses = uses(t);
        for (Expression u : uses) {
            ASTNode child = outer(u);
            Expression other = null;
            // Only a one-argument equals or compareTo call, with the text as receiver or as
            // argument; other is the opposite side.
            if (child.getParent() instanceof MethodInvocation m && m.arguments().size() == 1
                    && TEXT_COMPARING.contains(m.getName().getIdentifier())) {
                other = m.getExpression() == child ? (Expression) m.arguments().get(0)
                        : m.arguments().get(0) == child ? m.getExpression() : null;
            }
            // Any other use, or a comparison with text made differently, rules out KEY.
            if (other == null || !madeFrom(other, field)) {
                return false;
            }
        }
        // No uses, as when the variable is written again, is not KEY.
        return !uses.isEmpty();
    }

    /** Whether text (or the local variable's initializer it reads) calls for the same date field. */
    private boolean madeFrom(Expression text, String field) {
        Expression e = strip(text);
        // A local variable is followed once to its initializer.
        if (e instanceof SimpleName n && n.resolveBinding() instanceof IVariableBinding v && !v.isField()
                && x.unit.findDeclaringNode(v) instanceof VariableDeclarationFragment d && d.getInitializer() != null) {
            e = d.getInitializer();
        }
        boolean[] found = {false};
        e.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodInvocation m) {
                // Stops descending once a call for the same field is found.
                found[0] |= field.equals(dateField(m));
                return !found[0];
            }
        });
        return found[0];
    }

    /**
     * Where a value is used: the expression itself, or, when it initializes a local variable, that variable's
     * reads (none when the variable is written again).
     */
    private List<Expression> uses(Expression e) {
        ASTNode child = outer(e);
        // Only an initializer of a local variable is followed; everything else is its own single
        // use.
        if (!(child.getParent() instanceof VariableDeclarationFragment f) || f.getInitializer() != child
                || f.resolveBinding() == null || f.resolveBinding().isField()) {
            return List.of(e);
        }
        IVariableBinding v = f.resolveBinding();
        List<Expression> reads = new ArrayList<>();
        boolean[] written = {false};
        scope(f).accept(new ASTVisitor() {
            @Override
            public boolean visit(SimpleName n) {
                // Every other occurrence counts as a read, writes included.
                if (n.resolveBinding() == v && n != f.getName()) {
                    ASTNode p = up(n);
                    // Any assignment to it, any postfix, or a prefix ++ or -- marks the variable
                    // as written.
                    written[0] |= p instanceof Assignment a && isTarget(a, n) || p instanceof PostfixExpression
                            || p instanceof PrefixExpression q && (q.getOperator() == PrefixExpression.Operator.INCREMENT
                            || q.getOperator() == PrefixExpression.Operator.DECREMENT);
                    reads.add(n);
                }
                return false;
            }
        });
        // A variable written again yields no uses at all.
        return written[0] ? List.of() : reads;
    }

    /** new Date(2024, ...): a calendar year given where years since 1900 are expected. */
    private void dateConstructor(ClassInstanceCreation n) {
        // At least three arguments (year, month, day, ...) on Date or a subclass. A year constant
        // of 1000 to 9999 is a calendar year passed where the year minus 1900 is expected.
        if (n.arguments().size() >= 3 && isA(n.resolveTypeBinding(), "java.util.Date")) {
            Long year = value((Expression) n.arguments().get(0));
            if (year != null && year >= 1000 && year <= 9999) {
                add(ExpressionKind.DATE_FIELD_OFFSET, x.operand(n), null, null, "CONSTRUCTED", "YEAR", null, n);
            }
        }
    }

    /** s += ... and s = s + ... on a String declared outside the loop, and s += array. */
    private void assignment(Assignment a) {
        Expression lhs = a.getLeftHandSide();
        // Only assignments to a String target are checked.
        if (!STRING.equals(x.typeOf(lhs))) {
            return;
        }
        if (a.getOperator() == Assignment.Operator.PLUS_ASSIGN) {
            // "s += arr" turns the array into text, and is also checked for concatenation in a
            // loop.
            arrayToString(a.getRightHandSide(), "+=", a);
            concatInLoop(a, x.operand(a.getRightHandSide()), "+=");
        } else if (a.getOperator() == Assignment.Operator.ASSIGN
                && strip(a.getRightHandSide()) instanceof InfixExpression i
                && i.getOperator() == InfixExpression.Operator.PLUS && same(i.getLeftOperand(), lhs)) {
            concatInLoop(a, rest(JavaExtraction.operands(i)), "= +");
        }
    }

    private void concatInLoop(Assignment a, OperandFact appended, String operator) {
        // Null outside any loop, which ends the check below.
        LoopContext loop = x.loop(a);
        Expression lhs = strip(a.getLeftHandSide());
        IBinding b = lhs instanceof Name n ? n.resolveBinding()
                : lhs instanceof FieldAccess f ? f.resolveFieldBinding() : null;
        if (loop == null || !(b instanceof IVariableBinding v)) {
            return;
        }
        ASTNode declaration = x.unit.findDeclaringNode(v);
        // A variable declared inside the loop is a fresh one each iteration and is skipped. A
        // declaration not found in this unit (null) is still reported.
        if (declaration != null && declaration.getStartPosition() >= loop.range().startOffset
                && declaration.getStartPosition() < loop.range().endOffset) {
            return;
        }
        add(ExpressionKind.STRING_CONCAT_IN_LOOP, x.operand(lhs), appended, operator, null, null, loop, a);
    }

    /** The operands after the first of a flattened + chain, as one operand. */
    private OperandFact rest(List<Expression> ops) {
        // With two operands the second is returned as its own operand.
        if (ops.size() == 2) {
            return x.operand(ops.get(1));
        }
        // The appended part runs from the second operand to the end of the last, so "s = s + a +
        // b" gives the source text "a + b".
        int start = ops.get(1).getStartPosition();
        Expression last = ops.get(ops.size() - 1);
        int end = last.getStartPosition() + last.getLength();
        Purity purity = Purity.PURE;
        for (Expression o : ops.subList(1, ops.size())) {
            Purity p = JavaExtraction.purity(o);
            // Keeps the purity that comes latest in enum order among the appended operands.
            purity = p.compareTo(purity) > 0 ? p : purity;
        }
        return new OperandFact(x.text.substring(start, end), ElementKind.OPERATOR, x.facts.lines().range(start, end),
                STRING, false, null, purity, null);
    }

    // --- helpers ----------------------------------------------------------------------------

    private static String unboxed(String type) {
        // null stays null, and types that are not wrappers are returned unchanged.
        return type == null ? null : UNBOXED.getOrDefault(type, type);
    }

    private static boolean reference(Expression e) {
        ITypeBinding t = e.resolveTypeBinding();
        return t != null && !t.isPrimitive() && !t.isNullType();
    }

    /** The operands of a chain of one associative operator, however it is nested or parenthesized. */
    static List<Expression> chain(InfixExpression i) {
        List<Expression> ops = new ArrayList<>();
        for (Expression o : JavaExtraction.operands(i)) {
            // A nested chain of the same operator, parenthesized or not, is inlined: "a && (b &&
            // c)" gives [a, b, c], while "a && (b || c)" keeps "(b || c)" as one operand.
            if (strip(o) instanceof InfixExpression n && n.getOperator() == i.getOperator()) {
                ops.addAll(chain(n));
            } else {
                ops.add(o);
            }
        }
        return ops;
    }

    static Expression strip(Expression e) {
        while (e instanceof ParenthesizedExpression p) {
            e = p.getExpression();
        }
        return e;
    }

    /** The node with the parentheses around it. */
    static ASTNode outer(ASTNode n) {
        while (n.getParent() instanceof ParenthesizedExpression) {
            n = n.getParent();
        }
        return n;
    }

    /** The parent of a node, past parentheses. */
    static ASTNode up(ASTNode n) {
        return outer(n).getParent();
    }

    static boolean same(Expression a, Expression b) {
        // Compares syntax only, ignoring outer parentheses.
        return strip(a).subtreeMatch(new ASTMatcher(), strip(b));
    }

    /** An integral compile-time value (a literal without bindings); null otherwise. */
    static Long value(Expression e) {
        // Compile-time constants found through bindings; a char constant gives its character code.
        Object c = e.resolveConstantExpressionValue();
        if (c instanceof Integer || c instanceof Long || c instanceof Short || c instanceof Byte) {
            return ((Number) c).longValue();
        }
        if (c instanceof Character ch) {
            return (long) ch;
        }
        Expression s = strip(e);
        // Unresolved literals fall back to the token, which must be 1 to 18 decimal digits, so it
        // always fits in a long, with an optional L: "12L" gives 12. Hex, underscores and decimals
        // give null.
        return c == null && s instanceof NumberLiteral n && n.getToken().matches("\\d{1,18}[lL]?")
                ? Long.valueOf(n.getToken().replaceAll("[lL]", "")) : null;
    }

    /** The method, lambda or initializer body a local variable's reads and writes are searched in. */
    private static ASTNode scope(ASTNode declaration) {
        ASTNode n = declaration;
        // The nearest enclosing method, field, initializer or lambda; the unit root when there is
        // none.
        while (n.getParent() != null && !(n instanceof BodyDeclaration) && !(n instanceof LambdaExpression)) {
            n = n.getParent();
        }
        return n;
    }
}
