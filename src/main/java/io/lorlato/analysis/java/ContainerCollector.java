/*
 * Walks the parsed file once and appends facts to the extraction's lists. Every array initializer
 * becomes both an array fact and an aggregation, and every outermost + chain and every non-empty
 * argument list of a call or constructor becomes an aggregation. A local assigned from a
 * prepareStatement or prepareCall call becomes an SQL statement fact, and a setXxx(index, value)
 * call on a PreparedStatement becomes a parameter binding. Elements, ranges, texts and symbol
 * reads come from the shared builders of JavaExtraction.
 */
package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.AggregationFact;
import io.lorlato.analysis.java.facts.AggregationKind;
import io.lorlato.analysis.java.facts.ArrayInitializerFact;
import io.lorlato.analysis.java.facts.ElementFact;
import io.lorlato.analysis.java.facts.ElementKind;
import io.lorlato.analysis.java.facts.ParameterBindingFact;
import io.lorlato.analysis.java.facts.SqlStatementFact;
import io.lorlato.analysis.java.facts.SymbolRead;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Fills the facts of array initializers, aggregations, prepared SQL statements and parameter bindings. */
final class ContainerCollector {

    private static final Set<String> PREPARE = Set.of("prepareStatement", "prepareCall");

    private ContainerCollector() {
    }

    /**
     * Every visit returns true, so containers nest: an array initializer passed as an argument
     * yields its own aggregation and is also an element of the argument aggregation.
     */
    static void collect(JavaExtraction x) {
        x.unit.accept(new ASTVisitor() {
            @Override
            public boolean visit(ArrayInitializer a) {
                array(x, a);
                return true;
            }

            @Override
            public boolean visit(InfixExpression e) {
                // A + whose parent is a + belongs to the chain recorded at its outermost +; a
                // parenthesized addition has a ParenthesizedExpression as parent, so it starts a
                // chain of its own. Only the operator is checked, so numeric sums and string
                // concatenations are both recorded.
                boolean inner = e.getParent() instanceof InfixExpression p
                        && p.getOperator() == InfixExpression.Operator.PLUS;
                if (e.getOperator() == InfixExpression.Operator.PLUS && !inner) {
                    List<Expression> operands = new ArrayList<>();
                    flatten(e, operands);
                    aggregation(x, AggregationKind.ADDITION_CHAIN, "/sum@", e, operands);
                }
                return true;
            }

            @Override
            public boolean visit(MethodInvocation m) {
                arguments(x, m, m.arguments());
                binding(x, m);
                return true;
            }

            @Override
            public boolean visit(SuperMethodInvocation m) {
                arguments(x, m, m.arguments());
                return true;
            }

            @Override
            public boolean visit(ClassInstanceCreation c) {
                arguments(x, c, c.arguments());
                return true;
            }

            @Override
            public boolean visit(VariableDeclarationFragment f) {
                // A null binding or a field skips the fragment, so statement facts from
                // declarations only come from resolved locals.
                IVariableBinding v = f.resolveBinding();
                if (v != null && !v.isField()) {
                    statement(x, f.getInitializer(), v, f.getName().getIdentifier());
                }
                return true;
            }

            @Override
            public boolean visit(Assignment a) {
                if (a.getLeftHandSide() instanceof SimpleName n && n.resolveBinding() instanceof IVariableBinding v
                        && !v.isField()) {
                    statement(x, a.getRightHandSide(), v, n.getIdentifier());
                }
                return true;
            }
        });
    }

    /** The direct elements of a container, in order. */
    private static List<ElementFact> elements(JavaExtraction x, List<?> expressions) {
        List<ElementFact> elements = new ArrayList<>();
        for (Object o : expressions) {
            Expression e = (Expression) o;
            SymbolRead read = x.read(e);
            ElementKind kind = JavaExtraction.kind(e);
            // A name resolving to a non-variable, such as a type, gives no read and is demoted to
            // OTHER; an unresolved name still gets a syntax-only read and stays VARIABLE_READ.
            if (kind == ElementKind.VARIABLE_READ && read == null) {
                kind = ElementKind.OTHER;
            }
            elements.add(new ElementFact(elements.size(), x.range(e), kind, x.text(e), read, malformed(e)));
        }
        return elements;
    }

    /** Whether the parser recovered the node (it was not written as parsed). */
    private static boolean malformed(ASTNode node) {
        return (node.getFlags() & (ASTNode.MALFORMED | ASTNode.RECOVERED)) != 0;
    }

    private static void array(JavaExtraction x, ArrayInitializer a) {
        String member = x.memberSignature(a);
        // The id is the member signature plus the start offset, e.g. p.A#m()/array@120; the
        // aggregation below reuses it, so both facts share one id and one element list.
        String id = member + "/array@" + a.getStartPosition();
        List<ElementFact> elements = elements(x, a.expressions());
        ITypeBinding type = a.resolveTypeBinding();
        // Without a binding the type comes from an enclosing new T[] {...}; a bare {1, 2} in a
        // declaration then has no type (null).
        String arrayType = type != null ? x.typeName(type)
                : a.getParent() instanceof ArrayCreation c ? x.typeName(c.getType()) : null;
        boolean malformed = malformed(a);
        x.facts.arrays().add(new ArrayInitializerFact(id, member, x.range(a), elements.size(), malformed, arrayType,
                elements));
        x.facts.aggregations().add(new AggregationFact(id, AggregationKind.ARRAY_INITIALIZER, member, x.range(a),
                elements));
    }

    /** The operands of a + b + c, with nested unparenthesized additions flattened in order. */
    private static void flatten(Expression e, List<Expression> out) {
        // Covers both tree shapes of a chain, extended operands and a + nested as a direct
        // operand; a parenthesized part is not an InfixExpression and stays one operand, so a + (b
        // + c) + d gives a, (b + c), d.
        if (e instanceof InfixExpression i && i.getOperator() == InfixExpression.Operator.PLUS) {
            flatten(i.getLeftOperand(), out);
            flatten(i.getRightOperand(), out);
            for (Object o : i.extendedOperands()) {
                flatten((Expression) o, out);
            }
        } else {
            out.add(e);
        }
    }

    private static void arguments(JavaExtraction x, ASTNode call, List<?> arguments) {
        if (!arguments.isEmpty()) {
            aggregation(x, AggregationKind.METHOD_ARGUMENTS, "/args@", call, arguments);
        }
    }

    private static void aggregation(JavaExtraction x, AggregationKind kind, String tag, ASTNode node,
            List<?> operands) {
        String member = x.memberSignature(node);
        // Start and end offsets separate nodes within one member: member p.A#m(), tag /sum@,
        // offset 120 and length 15 give p.A#m()/sum@120-135.
        String id = member + tag + node.getStartPosition() + "-" + (node.getStartPosition() + node.getLength());
        x.facts.aggregations().add(new AggregationFact(id, kind, member, x.range(node), elements(x, operands)));
    }

    /** conn.prepareStatement(sql) or prepareCall(sql) held in the local variable v. */
    private static void statement(JavaExtraction x, Expression init, IVariableBinding v, String name) {
        // A declaration without initializer (null) fails the instanceof; the call also needs an
        // explicit receiver and at least one argument.
        if (!(init instanceof MethodInvocation m) || !PREPARE.contains(m.getName().getIdentifier())
                || m.arguments().isEmpty() || m.getExpression() == null) {
            return;
        }
        IMethodBinding method = m.resolveMethodBinding();
        // An unresolved call is accepted on its name alone; a resolved one must be declared in
        // java.sql.Connection or a subtype of it.
        if (method != null && !JavaExtraction.isA(method.getDeclaringClass(), "java.sql.Connection")) {
            return;
        }
        // A non-constant SQL argument leaves sql null; the fact is still recorded, with zero
        // placeholders and no named flag.
        String sql = constantSql(x, (Expression) m.arguments().get(0));
        boolean named = false;
        int placeholders = 0;
        if (sql != null) {
            char quote = 0;
            // A ' or " opens a quote that only the same character closes, so ? inside literals is
            // not counted and a doubled '' closes and reopens one. Example: where a = ? and b =
            // '?' gives one placeholder.
            for (int i = 0; i < sql.length(); i++) {
                char c = sql.charAt(i);
                if (quote != 0) {
                    quote = c == quote ? 0 : quote;
                } else if (c == '\'' || c == '"') {
                    quote = c;
                } else if (c == '?') {
                    placeholders++;
                } else if (c == ':' && i + 1 < sql.length() && Character.isJavaIdentifierStart(sql.charAt(i + 1))
                        && (i == 0 || sql.charAt(i - 1) != ':')) {
                    // The colon must not follow another colon, so a cast such as x::text is not
                    // taken as a named parameter.
                    named = true;
                }
            }
        }
        // The fact carries the local's binding key and name, with the range of the prepare call
        // rather than of the declaration.
        x.facts.sqlStatements().add(new SqlStatementFact(sql, named, placeholders, v.getKey(), name, x.range(m),
                x.memberSignature(m)));
    }

    /** The SQL text when it is constant: a constant expression, or a final or effectively final local's. */
    private static String constantSql(JavaExtraction x, Expression e) {
        Object value = e.resolveConstantExpressionValue();
        // The fallback follows one step only: a non-parameter, effectively final local declared in
        // this unit lends its initializer's constant; anything else, or a non-String constant,
        // yields null.
        if (value == null && e instanceof SimpleName n && n.resolveBinding() instanceof IVariableBinding v
                && !v.isField() && !v.isParameter() && v.isEffectivelyFinal()
                && x.unit.findDeclaringNode(v) instanceof VariableDeclarationFragment f && f.getInitializer() != null) {
            value = f.getInitializer().resolveConstantExpressionValue();
        }
        return value instanceof String s ? s : null;
    }

    /** ps.setXxx(index, value) on a PreparedStatement. */
    private static void binding(JavaExtraction x, MethodInvocation m) {
        Expression receiver = m.getExpression();
        // isA returns false for a null type, so an unresolved receiver records no binding.
        if (receiver == null || !m.getName().getIdentifier().startsWith("set") || m.arguments().size() < 2
                || !JavaExtraction.isA(receiver.resolveTypeBinding(), "java.sql.PreparedStatement")) {
            return;
        }
        IMethodBinding method = m.resolveMethodBinding();
        // A resolved setter must take an int first; an unresolved one passes on its name and
        // argument count alone.
        if (method != null && (method.getParameterTypes().length == 0
                || !method.getParameterTypes()[0].getName().equals("int"))) {
            return;
        }
        // A non-constant index is stored as null; the receiver's identity is null when it is not a
        // variable read or its receiver is unproven.
        Object index = ((Expression) m.arguments().get(0)).resolveConstantExpressionValue();
        SymbolRead read = x.read(receiver);
        x.facts.parameterBindings().add(new ParameterBindingFact(read == null ? null : read.identity(),
                index instanceof Integer i ? i : null, x.range(m), x.memberSignature(m)));
    }


}
