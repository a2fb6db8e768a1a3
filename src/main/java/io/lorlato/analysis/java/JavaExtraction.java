/*
 * Holds one file's JDT tree, its source text and the facts being filled, and offers the builders
 * the fact collectors share, as ContainerCollector uses through its x parameter. Ranges and node
 * texts index into the text with the tree's offsets. Type names go through typeName, which erases
 * generics and, for types missing from the classpath, falls back on the file's imports via
 * candidates and qualify; member signatures, operands and symbol reads build on it. Loop helpers
 * find the innermost loop around a node and count the iterations of simple counted for loops.
 */
package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.ElementKind;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.LoopContext;
import io.lorlato.analysis.java.facts.LoopKind;
import io.lorlato.analysis.java.facts.OperandFact;
import io.lorlato.analysis.java.facts.Purity;
import io.lorlato.analysis.java.facts.ReceiverKind;
import io.lorlato.analysis.java.facts.RefKind;
import io.lorlato.analysis.java.facts.SymbolRead;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.SourceRange;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.CharacterLiteral;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.InstanceofExpression;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NullLiteral;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.SuperFieldAccess;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.TextBlock;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeLiteral;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.WhileStatement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * One Java file being extracted: its JDT tree, its text and the facts being filled, with the builders every
 * fact family shares (ranges, member signatures, qualified type names, operands, symbol reads, loop contexts).
 */
final class JavaExtraction {

    /** Library methods without side effects: an operand calling only these (and getters) may be evaluated twice. */
    private static final Set<String> PURE_METHODS = Set.of("length", "equals", "equalsIgnoreCase", "isEmpty",
            "isBlank", "size", "charAt", "hashCode", "toString", "contains", "containsKey", "startsWith", "endsWith",
            "indexOf", "lastIndexOf", "substring", "trim", "strip", "toLowerCase", "toUpperCase", "compareTo",
            "valueOf", "name", "ordinal", "intValue", "longValue", "doubleValue", "booleanValue");

    final CompilationUnit unit;
    /**
     * Must be the source the unit was parsed from: range, text and loop headers take substrings at
     * the tree's offsets.
     */
    final String text;
    /**
     * The sink every collector appends to; its line table turns offsets into ranges.
     */
    final JavaFileFacts facts;

    JavaExtraction(CompilationUnit unit, String text, JavaFileFacts facts) {
        this.unit = unit;
        this.text = text;
        this.facts = facts;
    }

    /** The node's range; a declaration's starts after its Javadoc. */
    SourceRange range(ASTNode node) {
        // Example: a Javadoc ending at offset 40, then a newline and four spaces, moves the start
        // to 45, the first non-blank character after the comment.
        int start = node.getStartPosition();
        int end = start + node.getLength();
        if (node instanceof BodyDeclaration d && d.getJavadoc() != null) {
            start = d.getJavadoc().getStartPosition() + d.getJavadoc().getLength();
            while (start < end && Character.isWhitespace(text.charAt(start))) {
                start++;
            }
        }
        return facts.lines().range(start, end);
    }

    /** The node's text as written. */
    String text(ASTNode node) {
        return text.substring(node.getStartPosition(), node.getStartPosition() + node.getLength());
    }

    // --- names ------------------------------------------------------------------------------

    /**
     * The qualified name of a type: arrays with "[]", primitives as they are, generic types erased; a type that
     * is missing from the classpath (a recovered binding) is qualified through the file's imports.
     */
    String typeName(ITypeBinding type) {
        if (type == null) {
            return null;
        }
        // Arrays recurse on the element type and add one [] per dimension, so String[][] gives
        // java.lang.String[][]; a null element name makes the whole name null.
        if (type.isArray()) {
            String element = typeName(type.getElementType());
            return element == null ? null : element + "[]".repeat(type.getDimensions());
        }
        if (type.isPrimitive() || type.isNullType()) {
            return type.getName();
        }
        // Erasure turns List<String> into java.util.List; a null erasure falls back to the type
        // itself.
        ITypeBinding erased = type.getErasure() == null ? type : type.getErasure();
        if (erased.isRecovered()) {
            String written = erased.getQualifiedName().replaceAll("<.*", "");
            String simple = erased.getName().replaceAll("<.*", "");
            // JDT places a missing type in the file's own package; the imports may name it
            List<String> candidates = candidates(simple);
            // Example: in package p with import q.Foo and Foo missing, written is p.Foo and
            // candidates is [q.Foo], so q.Foo is returned; with no matching import p.Foo is kept.
            // An undotted name always goes through qualify.
            boolean placed = !candidates.isEmpty() && written.equals(packagePrefix() + simple);
            return written.contains(".") && !placed ? written : qualify(simple, candidates);
        }
        if (erased.isAnonymous() || erased.isLocal()) {
            // Local and anonymous types use the binary name, such as p.A$1.
            return erased.getBinaryName();
        }
        String name = erased.getQualifiedName();
        // An empty qualified name falls back to the simple name.
        return name.isEmpty() ? erased.getName() : name;
    }

    /** The type name written in the source, qualified as {@link #typeName(ITypeBinding)} does. */
    String typeName(Type type) {
        // Without a binding, or for a recovered one written with dots, the written text is
        // qualified; a dotted name finds no candidates and comes back as written, so
        // com.x.Foo<Bar> gives com.x.Foo.
        ITypeBinding binding = type.resolveBinding();
        String written = text(type).replaceAll("<.*", "").trim();
        // a missing type written out in full: the binding may name only its package
        return binding != null && !(binding.isRecovered() && written.contains(".")) ? typeName(binding)
                : qualify(written);
    }

    /**
     * A simple type name qualified through the single-type imports, or through the one on-demand import whose
     * package does not resolve (one that resolves cannot hold a missing type).
     */
    String qualify(String simple) {
        return qualify(simple, candidates(simple));
    }

    /**
     * Exactly one candidate wins; with none or several the name is returned unchanged, so
     * ambiguity leaves it unqualified.
     */
    private static String qualify(String simple, List<String> candidates) {
        return candidates.size() == 1 ? candidates.get(0) : simple;
    }

    /** The names a missing type's simple name may stand for (empty when it is qualified or not imported). */
    List<String> candidates(String simple) {
        List<String> onDemand = new ArrayList<>();
        // A dotted name skips the loop and gets no candidates; static imports are skipped, since
        // they import members rather than types.
        for (Object o : simple.contains(".") ? List.of() : unit.imports()) {
            ImportDeclaration i = (ImportDeclaration) o;
            String name = i.getName().getFullyQualifiedName();
            if (i.isStatic()) {
                continue;
            }
            // The first single-type import ending in .simple wins outright, even after on-demand
            // candidates were collected: imports a.* (unresolved) and b.Foo give [b.Foo] for Foo.
            if (!i.isOnDemand() && name.endsWith("." + simple)) {
                return List.of(name);
            }
            // An on-demand import whose package resolves is left out; with a.* and c.* both
            // unresolved, Foo gets [a.Foo, c.Foo] and qualify keeps Foo.
            if (i.isOnDemand() && (i.resolveBinding() == null || i.resolveBinding().isRecovered())) {
                onDemand.add(name + "." + simple);
            }
        }
        return onDemand;
    }

    /** The name a type name stands for that the test knows (one of several on-demand imports), else its own. */
    String known(String name, Predicate<String> test) {
        if (name == null) {
            return null;
        }
        // The first candidate the test accepts picks among several; otherwise qualify decides,
        // returning a single candidate or the name unchanged.
        List<String> candidates = candidates(name);
        return candidates.stream().filter(test).findFirst().orElse(qualify(name, candidates));
    }

    /**
     * The qualified type a call is made on: its receiver's static type, else the receiver's text qualified
     * through the imports when it names a type missing from the classpath; null without a receiver.
     */
    String receiverType(MethodInvocation m) {
        Expression r = m.getExpression();
        ITypeBinding t = r == null ? null : r.resolveTypeBinding();
        // A resolved receiver type is named directly; no receiver gives typeName(null), which is
        // null, and so does an unresolved receiver that is not a name.
        if (t != null || !(r instanceof Name n)) {
            return typeName(t);
        }
        IBinding b = n.resolveBinding();
        String simple = n instanceof QualifiedName q ? q.getName().getIdentifier() : text(n);
        // An unresolved name is taken as a type when it binds to a type or, with no binding at
        // all, when its last segment starts upper case, as in Foo.bar(); a lower-case unresolved
        // name such as conn.run() gives null.
        return b instanceof ITypeBinding || b == null && Character.isUpperCase(simple.charAt(0)) ? qualify(text(n))
                : null;
    }

    /** The qualified name of a declared type (binary name for local and anonymous types). */
    String typeName(ASTNode typeDeclaration) {
        // Only type declarations and anonymous class bodies are accepted; any other node fails the
        // cast.
        ITypeBinding b = typeDeclaration instanceof AbstractTypeDeclaration t ? t.resolveBinding()
                : ((AnonymousClassDeclaration) typeDeclaration).resolveBinding();
        if (b != null) {
            return typeName(b);
        }
        StringBuilder name = new StringBuilder();
        // Without a binding the name is rebuilt from the enclosing named declarations, outermost
        // first, joined by $: Inner in Outer in package p gives p.Outer$Inner. Anonymous bodies
        // add nothing in this walk, so one without a binding takes its enclosing type's name.
        for (ASTNode n = typeDeclaration; n != null; n = n.getParent()) {
            if (n instanceof AbstractTypeDeclaration t) {
                name.insert(0, name.length() == 0 ? t.getName().getIdentifier() : t.getName().getIdentifier() + "$");
            }
        }
        return packagePrefix() + name;
    }

    /** The file's package and a dot, or "" without a package declaration. */
    private String packagePrefix() {
        return unit.getPackage() == null ? "" : unit.getPackage().getName().getFullyQualifiedName() + ".";
    }

    /** The type declaration (or anonymous class body) enclosing a node. */
    static ASTNode enclosingType(ASTNode node) {
        // Starts at the parent, so a type declaration's result is its outer type, and null for a
        // top-level one.
        ASTNode n = node.getParent();
        while (n != null && !(n instanceof AbstractTypeDeclaration) && !(n instanceof AnonymousClassDeclaration)) {
            n = n.getParent();
        }
        return n;
    }

    /**
     * The signature of the member holding a node: "type#method(SimpleParam,...)" ("<init>" for a constructor),
     * "type#field" for a field initializer, "type#<clinit>" for an initializer block, the type name outside any.
     */
    String memberSignature(ASTNode node) {
        // The walk starts at the node itself and stops at the first member or type met, so a node
        // in a lambda takes its method's signature and one in an anonymous class method takes that
        // method under the anonymous binary name. Any initializer block, static or not, is named
        // <clinit>; local variable fragments are passed over. Nodes outside every type, such as
        // imports, give an empty string.
        for (ASTNode n = node; n != null; n = n.getParent()) {
            if (n instanceof MethodDeclaration m) {
                return signature(m);
            }
            if (n instanceof Initializer i) {
                return typeName(enclosingType(i)) + "#<clinit>";
            }
            if (n instanceof VariableDeclarationFragment f && f.getParent() instanceof FieldDeclaration) {
                return typeName(enclosingType(f.getParent())) + "#" + f.getName().getIdentifier();
            }
            if (n instanceof AbstractTypeDeclaration || n instanceof AnonymousClassDeclaration) {
                return typeName(n);
            }
        }
        return "";
    }

    String signature(MethodDeclaration m) {
        StringBuilder sb = new StringBuilder(typeName(enclosingType(m))).append('#')
                .append(m.isConstructor() ? "<init>" : m.getName().getIdentifier()).append('(');
        for (int k = 0; k < m.parameters().size(); k++) {
            SingleVariableDeclaration p = (SingleVariableDeclaration) m.parameters().get(k);
            // Parameters use simple names and varargs add []: m(java.util.Map<K, V> a, String...
            // b) in p.A gives p.A#m(Map,String[]).
            String type = simpleName(typeName(p.getType()));
            sb.append(k == 0 ? "" : ",").append(type).append(p.isVarargs() ? "[]" : "");
        }
        return sb.append(')').toString();
    }

    static String simpleName(String qualified) {
        // A null name gives ?, so an unnamed parameter type still fills its place.
        if (qualified == null) {
            return "?";
        }
        // Cuts after the last dot, then after the last $: p.Outer$Inner gives Inner.
        String s = qualified.substring(qualified.lastIndexOf('.') + 1);
        return s.substring(s.lastIndexOf('$') + 1);
    }

    // --- operands ---------------------------------------------------------------------------

    OperandFact operand(Expression e) {
        if (e == null) {
            return null;
        }
        // A non-null compile-time constant value marks the operand constant, and the value is kept
        // alongside.
        Object constant = e.resolveConstantExpressionValue();
        return new OperandFact(text(e), kind(e), range(e), typeName(e.resolveTypeBinding()), constant != null,
                constant, purity(e), read(e));
    }

    static ElementKind kind(Expression e) {
        // Mapped by node class alone: parentheses, this and lambdas fall to OTHER, and an
        // assignment counts as an operator.
        if (e instanceof StringLiteral || e instanceof NumberLiteral || e instanceof CharacterLiteral
                || e instanceof BooleanLiteral || e instanceof TextBlock || e instanceof TypeLiteral) {
            return ElementKind.LITERAL;
        }
        if (e instanceof NullLiteral) {
            return ElementKind.NULL_LITERAL;
        }
        if (e instanceof Name || e instanceof FieldAccess || e instanceof SuperFieldAccess) {
            return ElementKind.VARIABLE_READ;
        }
        if (e instanceof InfixExpression || e instanceof PrefixExpression || e instanceof PostfixExpression
                || e instanceof InstanceofExpression || e instanceof Assignment) {
            return ElementKind.OPERATOR;
        }
        if (e instanceof ConditionalExpression) {
            return ElementKind.CONDITIONAL;
        }
        if (e instanceof MethodInvocation || e instanceof SuperMethodInvocation) {
            return ElementKind.METHOD_CALL;
        }
        if (e instanceof ClassInstanceCreation || e instanceof ArrayCreation) {
            return ElementKind.OBJECT_CREATION;
        }
        if (e instanceof ArrayAccess) {
            return ElementKind.ARRAY_ACCESS;
        }
        return e instanceof CastExpression ? ElementKind.CAST : ElementKind.OTHER;
    }

    /** PURE without calls and side effects, GETTER_CALLS with only getter and pure library calls, else IMPURE. */
    static Purity purity(Expression e) {
        // A one-element array lets the anonymous visitor update the result. IMPURE is final: later
        // calls can only lift PURE to GETTER_CALLS.
        Purity[] result = {Purity.PURE};
        e.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodInvocation m) {
                String name = m.getName().getIdentifier();
                // Calls are judged by name only, whatever the receiver: a no-argument get/is/has
                // name followed by an upper-case letter or underscore is a getter (getName(),
                // isEmpty()), and a name in PURE_METHODS counts with any arguments. By contrast,
                // issue() or list.add(x) make the expression IMPURE. Returning true still inspects
                // receivers and arguments.
                boolean getter = m.arguments().isEmpty() && name.matches("(get|is|has)[A-Z_].*");
                if (getter || PURE_METHODS.contains(name)) {
                    if (result[0] == Purity.PURE) {
                        result[0] = Purity.GETTER_CALLS;
                    }
                } else {
                    result[0] = Purity.IMPURE;
                }
                return true;
            }

            @Override
            public boolean visit(Assignment a) {
                result[0] = Purity.IMPURE;
                // Once impure, the children cannot change the result, so the subtree is skipped.
                return false;
            }

            @Override
            public boolean visit(PrefixExpression p) {
                // Only ++ and -- are impure here; !x or -x keep the current purity.
                if (p.getOperator() == PrefixExpression.Operator.INCREMENT
                        || p.getOperator() == PrefixExpression.Operator.DECREMENT) {
                    result[0] = Purity.IMPURE;
                }
                return true;
            }

            @Override
            public boolean visit(PostfixExpression p) {
                result[0] = Purity.IMPURE;
                return false;
            }

            @Override
            public boolean visit(ClassInstanceCreation c) {
                // Creating an object is impure, and returning false also keeps an anonymous class
                // body from being visited.
                result[0] = Purity.IMPURE;
                return false;
            }

            @Override
            public boolean visit(ArrayCreation c) {
                result[0] = Purity.IMPURE;
                return false;
            }

            @Override
            public boolean visit(SuperMethodInvocation m) {
                result[0] = Purity.IMPURE;
                return false;
            }

            @Override
            public boolean visit(LambdaExpression l) {
                // A lambda body only runs when called, so it is not visited; the call receiving
                // the lambda is judged by its own name.
                return false;
            }
        });
        return result[0];
    }

    /**
     * The variable or field an expression reads, or null when it reads none. An instance field has an identity
     * only when its receiver is this (implicit or explicit).
     */
    SymbolRead read(Expression e) {
        SimpleName name;
        ReceiverKind receiver;
        // A bare name starts with a this-receiver, which holds for an implicit instance field;
        // locals and static fields override it below.
        if (e instanceof SimpleName s) {
            name = s;
            receiver = ReceiverKind.THIS;
        } else if (e instanceof FieldAccess f) {
            name = f.getName();
            // Only an unqualified this proves the same object; Outer.this.x or call().x is
            // unproven.
            receiver = f.getExpression() instanceof ThisExpression t && t.getQualifier() == null
                    ? ReceiverKind.THIS : ReceiverKind.UNPROVEN;
        } else if (e instanceof SuperFieldAccess f) {
            name = f.getName();
            // super.x is this object's field; Outer.super.x is unproven.
            receiver = f.getQualifier() == null ? ReceiverKind.THIS : ReceiverKind.UNPROVEN;
        } else if (e instanceof QualifiedName q) {
            name = q.getName();
            // In a.b the field may belong to any object a holds, so the receiver is unproven.
            receiver = ReceiverKind.UNPROVEN;
        } else {
            return null;
        }
        String display = text(e);
        var binding = name.resolveBinding();
        if (binding == null) {
            // With no binding a read is still made, by name only and with no identity.
            return new SymbolRead(name.getIdentifier(), display, RefKind.UNKNOWN, null, ReceiverKind.UNPROVEN, false,
                    AnalysisQuality.SYNTAX_ONLY, "no binding (syntax-only)");
        }
        if (!(binding instanceof IVariableBinding v)) {
            // Names of types, methods or packages read no variable.
            return null;
        }
        // a binding that rests on a type missing from the classpath is recovered
        ITypeBinding type = v.getType() == null || !v.getType().isArray() ? v.getType() : v.getType().getElementType();
        // For arrays the element type decides, so a missing Foo makes a Foo[] variable recovered.
        AnalysisQuality quality = v.isRecovered() || type != null && type.getErasure().isRecovered()
                ? AnalysisQuality.RECOVERED : AnalysisQuality.RESOLVED;
        boolean constant = v.getConstantValue() != null;
        RefKind kind;
        if (!v.isField()) {
            // Locals and parameters have no receiver, whatever syntax reached them.
            kind = v.isParameter() ? RefKind.PARAMETER : RefKind.LOCAL_VARIABLE;
            receiver = ReceiverKind.NONE;
        } else if (Modifier.isStatic(v.getModifiers())) {
            kind = RefKind.STATIC_FIELD;
            // A static field has one identity however it is written, so Foo.X and X share their
            // key.
            receiver = ReceiverKind.STATIC;
        } else {
            kind = RefKind.INSTANCE_FIELD;
        }
        // An instance field read as x or this.x keeps the binding key as identity; one read as a.x
        // gets null and the reason text.
        String identity = receiver == ReceiverKind.UNPROVEN ? null : v.getKey();
        return new SymbolRead(v.getName(), display, kind, identity, receiver, constant, quality,
                identity == null ? "receiver not proven to be the same object" : null);
    }

    // --- loops ------------------------------------------------------------------------------

    /** The innermost loop around a node within its method (null outside loops). */
    LoopContext loop(ASTNode node) {
        // The search stops at method, lambda and type boundaries, so a loop around a lambda or
        // local class does not count.
        for (ASTNode n = node.getParent(); n != null; n = n.getParent()) {
            if (n instanceof MethodDeclaration || n instanceof LambdaExpression || n instanceof AbstractTypeDeclaration
                    || n instanceof AnonymousClassDeclaration) {
                return null;
            }
            Statement body = n instanceof ForStatement f ? f.getBody()
                    : n instanceof EnhancedForStatement f ? f.getBody()
                    : n instanceof WhileStatement w ? w.getBody()
                    : n instanceof DoStatement d ? d.getBody() : null;
            // The node must lie in the loop's body, not its header: the condition i < n of a for
            // inside a while body is attributed to the while, and with no enclosing loop body the
            // result is null.
            if (body != null && isWithin(node, body)) {
                return loopContext((Statement) n);
            }
        }
        return null;
    }

    /**
     * A node counts as within itself.
     */
    static boolean isWithin(ASTNode node, ASTNode outer) {
        for (ASTNode n = node; n != null; n = n.getParent()) {
            if (n == outer) {
                return true;
            }
        }
        return false;
    }

    LoopContext loopContext(Statement loop) {
        LoopKind kind;
        Statement body;
        // Any statement that is not one of the four loop kinds falls to the DoStatement cast and
        // fails it.
        if (loop instanceof ForStatement f) {
            kind = LoopKind.FOR;
            body = f.getBody();
        } else if (loop instanceof EnhancedForStatement f) {
            kind = LoopKind.FOR_EACH;
            body = f.getBody();
        } else if (loop instanceof WhileStatement w) {
            kind = LoopKind.WHILE;
            body = w.getBody();
        } else {
            kind = LoopKind.DO;
            body = ((DoStatement) loop).getBody();
        }
        // A do loop's condition follows its body, so its header is just do; others take the text
        // up to the body with whitespace collapsed, so a for header split over two lines comes out
        // on one.
        String header = kind == LoopKind.DO ? "do"
                : text.substring(loop.getStartPosition(), body.getStartPosition()).strip().replaceAll("\\s+", " ");
        // Only a classic for loop gets a count; the other kinds get -1.
        return new LoopContext(kind, header, range(loop), loop instanceof ForStatement f ? fixedCount(f) : -1);
    }

    /** for (int i = A; i < B; i++) with constant A and B: B - A iterations (one more for <=); -1 otherwise. */
    static int fixedCount(ForStatement f) {
        // Needs exactly one initializer and one updater and a condition whose left side is a bare
        // name; the start must be declared or assigned to that same name.
        if (f.initializers().size() != 1 || f.updaters().size() != 1
                || !(f.getExpression() instanceof InfixExpression cond)
                || !(cond.getLeftOperand() instanceof SimpleName variable)) {
            return -1;
        }
        Object start = null;
        Object init = f.initializers().get(0);
        if (init instanceof VariableDeclarationExpression d && d.fragments().size() == 1) {
            VariableDeclarationFragment v = (VariableDeclarationFragment) d.fragments().get(0);
            if (v.getName().getIdentifier().equals(variable.getIdentifier()) && v.getInitializer() != null) {
                start = v.getInitializer().resolveConstantExpressionValue();
            }
        } else if (init instanceof Assignment a && a.getLeftHandSide() instanceof SimpleName n
                && n.getIdentifier().equals(variable.getIdentifier())) {
            start = a.getRightHandSide().resolveConstantExpressionValue();
        }
        Object end = cond.getRightOperand().resolveConstantExpressionValue();
        Object update = f.updaters().get(0);
        Expression incremented = update instanceof PostfixExpression p
                && p.getOperator() == PostfixExpression.Operator.INCREMENT ? p.getOperand()
                : update instanceof PrefixExpression p2 && p2.getOperator() == PrefixExpression.Operator.INCREMENT
                        ? p2.getOperand() : null;
        // The updater must be i++ or ++i on the condition's variable; i += 1 or i-- gives -1.
        boolean increments = incremented instanceof SimpleName o && o.getIdentifier().equals(variable.getIdentifier());
        // Both bounds must be numeric constants; a char constant is a Character, not a Number, and
        // gives -1.
        if (!(start instanceof Number s) || !(end instanceof Number e) || !increments) {
            return -1;
        }
        // Worked in long so int bounds do not overflow. Example: i = 2; i <= 5 gives 5 - 2 + 1 =
        // 4, and i = 5; i < 2 gives -3, clamped to 0. Operators other than < and <=, such as > or
        // !=, give -1.
        long count = e.longValue() - s.longValue();
        if (cond.getOperator() == InfixExpression.Operator.LESS_EQUALS) {
            count++;
        } else if (cond.getOperator() != InfixExpression.Operator.LESS) {
            return -1;
        }
        return count < 0 ? 0 : (int) Math.min(count, Integer.MAX_VALUE);
    }

    /** The qualified static type of an expression; null for none. */
    String typeOf(Expression e) {
        // A null expression or an unresolved type gives null.
        return e == null ? null : typeName(e.resolveTypeBinding());
    }

    /** Whether a type is, extends or implements the named type. */
    static boolean isA(ITypeBinding type, String qualified) {
        // The seen set holds binding keys, so a type reached along several paths is explored only
        // once.
        return isA(type, qualified, new HashSet<>());
    }

    private static boolean isA(ITypeBinding t, String qualified, Set<String> seen) {
        if (t == null || !seen.add(t.getKey())) {
            return false;
        }
        // Erasure makes Comparable<String> match java.lang.Comparable; the superclass chain is
        // searched before the interfaces, depth first. A null type, as for an unresolved
        // expression, gives false.
        if (t.getErasure().getQualifiedName().equals(qualified) || isA(t.getSuperclass(), qualified, seen)) {
            return true;
        }
        for (ITypeBinding i : t.getInterfaces()) {
            if (isA(i, qualified, seen)) {
                return true;
            }
        }
        return false;
    }

    /** The expression inside its parentheses and casts. */
    static Expression unwrap(Expression e) {
        while (e instanceof ParenthesizedExpression || e instanceof CastExpression) {
            // Example: ((String) (x)) unwraps to x.
            e = e instanceof ParenthesizedExpression p ? p.getExpression() : ((CastExpression) e).getExpression();
        }
        return e;
    }

    /** The method declaration holding a node, or null. */
    static MethodDeclaration enclosingMethod(ASTNode node) {
        ASTNode n = node;
        // Starts at the node itself and walks past lambdas, so a node in a lambda yields the
        // method around it; a node outside every method gives null.
        while (n != null && !(n instanceof MethodDeclaration)) {
            n = n.getParent();
        }
        return (MethodDeclaration) n;
    }

    /** The operands of an infix expression, its extended operands included. */
    static List<Expression> operands(InfixExpression i) {
        // Left, right, then extended operands, with nested additions left as single operands,
        // unlike ContainerCollector's flatten.
        List<Expression> ops = new ArrayList<>(List.of(i.getLeftOperand(), i.getRightOperand()));
        for (Object o : i.extendedOperands()) {
            ops.add((Expression) o);
        }
        return ops;
    }

    /** The declaring type of a resolved method, qualified; null when it is not resolved. */
    String declaringType(IMethodBinding method) {
        // An unresolved call (null binding) gives null.
        return method == null ? null : typeName(method.getDeclaringClass());
    }
}
