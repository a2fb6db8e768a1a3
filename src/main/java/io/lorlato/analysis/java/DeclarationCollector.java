/*
 * Walks one compilation unit and records declaration facts for each class, interface, enum,
 * record, annotation type and anonymous class body. For each such type it records its fields, its
 * getters and setters that read or write one of its own fields, and its one-parameter equals
 * methods whose parameter is not Object, noting whether equals(Object) is also declared. Classes
 * and records also get a type fact with the superclass, the equals(Object) range and whether
 * hashCode() is declared. When a type is found to be a request-handling component, writes to its
 * instance fields inside its request-handling methods are recorded as well. The field map built
 * first for each type is shared by the accessor, field-lookup and field-write steps, so it must
 * exist before them.
 */
package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.AccessorFact;
import io.lorlato.analysis.java.facts.AccessorKind;
import io.lorlato.analysis.java.facts.EqualsOverloadFact;
import io.lorlato.analysis.java.facts.FieldFact;
import io.lorlato.analysis.java.facts.FieldWriteFact;
import io.lorlato.analysis.java.facts.TypeFact;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.AnnotationTypeDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.RecordDeclaration;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Fills the facts of classes, equals methods, fields, accessors and request-time field writes (patterns: types, equalsOverloads, fields, accessors, fieldWrites). */
final class DeclarationCollector {

    /**
     * Group 1 is the prefix and group 2 the rest, which must start with an uppercase letter or
     * underscore: "getName" matches with "Name", while "getaway" and a bare "get" do not match.
     */
    private static final Pattern ACCESSOR = Pattern.compile("(get|is|set)([A-Z_].*)");

    /** Supertypes and class annotations that make a class a shared request-handling component, and its kind. */
    private static final Map<String, String> COMPONENT_TYPES = Map.ofEntries(
            Map.entry("javax.servlet.http.HttpServlet", "SERVLET"),
            Map.entry("jakarta.servlet.http.HttpServlet", "SERVLET"),
            Map.entry("javax.servlet.Filter", "FILTER"),
            Map.entry("jakarta.servlet.Filter", "FILTER"),
            Map.entry("org.apache.struts.action.Action", "STRUTS_ACTION"),
            Map.entry("org.springframework.stereotype.Controller", "SPRING_CONTROLLER"),
            Map.entry("org.springframework.web.bind.annotation.RestController", "SPRING_CONTROLLER"),
            Map.entry("com.sun.net.httpserver.HttpHandler", "HTTP_HANDLER"));

    /**
     * The order in which kinds are tried, so it decides the kind when a class matches several: a
     * class that extends HttpServlet and also implements Filter is a SERVLET.
     */
    private static final List<String> COMPONENT_ORDER =
            List.of("SERVLET", "FILTER", "STRUTS_ACTION", "SPRING_CONTROLLER", "HTTP_HANDLER");

    /**
     * Names of servlet methods that handle a request. Any method with one of these names counts,
     * whatever its parameters.
     */
    private static final Set<String> SERVLET_METHODS =
            Set.of("service", "doGet", "doPost", "doPut", "doDelete", "doHead", "doOptions", "doTrace");

    /**
     * Simple names of the Spring mapping annotations. They count only when the annotation resolves
     * into the org.springframework.web.bind.annotation package (see handles).
     */
    private static final Set<String> SPRING_MAPPINGS = Set.of("RequestMapping", "GetMapping", "PostMapping",
            "PutMapping", "DeleteMapping", "PatchMapping");

    /**
     * Only static methods; never instantiated.
     */
    private DeclarationCollector() {
    }

    static void collect(JavaExtraction x) {
        // preVisit runs for every node, nested ones included, so each nested or anonymous type
        // gets its own call with only its own body declarations. The fields of an enclosing class
        // are not in an inner type's field map.
        x.unit.accept(new ASTVisitor() {
            @Override
            public void preVisit(ASTNode node) {
                if (node instanceof AbstractTypeDeclaration t) {
                    type(x, t, t.bodyDeclarations());
                } else if (node instanceof AnonymousClassDeclaration a) {
                    type(x, a, a.bodyDeclarations());
                }
            }
        });
    }

    /** The facts of one type declaration or anonymous class body. */
    private static void type(JavaExtraction x, ASTNode node, List<?> bodies) {
        // The same name is used for every fact of this type, including field facts and field
        // writes.
        String name = x.typeName(node);
        // Fields of interfaces and annotation types are implicitly static, which is why the field
        // fact below ORs this flag with the static modifier.
        boolean iface = node instanceof TypeDeclaration t && t.isInterface()
                || node instanceof AnnotationTypeDeclaration;
        // Keyed by field identifier. The linked maps keep declaration order, so classFields lists
        // fields in source order.
        Map<String, VariableDeclarationFragment> fields = new LinkedHashMap<>();
        Map<String, String> fieldTypes = new LinkedHashMap<>();
        for (Object o : bodies) {
            if (o instanceof FieldDeclaration f) {
                for (Object v : f.fragments()) {
                    VariableDeclarationFragment fragment = (VariableDeclarationFragment) v;
                    String id = fragment.getName().getIdentifier();
                    // Extra dimensions written after the variable name are added to the declared
                    // type: for "int[] a[]" this gives "int[]" + "[]" = "int[][]".
                    String type = x.typeName(f.getType()) + "[]".repeat(fragment.getExtraDimensions());
                    fields.put(id, fragment);
                    fieldTypes.put(id, type);
                    // One fact per fragment: "int a, b;" yields two facts, and both carry the
                    // range of the whole declaration.
                    x.facts.patterns().fields().add(new FieldFact(id, type, name,
                            iface || Modifier.isStatic(f.getModifiers()), x.range(f)));
                }
            }
        }
        List<String> classFields = new ArrayList<>();
        // Every accessor fact of this type gets the same "id:type" list, for example ["count:int",
        // "names:String[]"].
        fieldTypes.forEach((id, type) -> classFields.add(id + ":" + type));

        // If several equals(Object) methods are present, the last one wins. hashCode counts only
        // with no parameters, and |= keeps it true once seen.
        MethodDeclaration equalsObject = null;
        boolean hashCode = false;
        List<MethodDeclaration> overloads = new ArrayList<>();
        for (Object o : bodies) {
            // Constructors and non-method body declarations are skipped.
            if (!(o instanceof MethodDeclaration m) || m.isConstructor()) {
                continue;
            }
            String id = m.getName().getIdentifier();
            hashCode |= id.equals("hashCode") && m.parameters().isEmpty();
            if (id.equals("equals") && m.parameters().size() == 1) {
                String type = parameterType(x, m);
                // Both the qualified and the simple spelling are accepted, so Object is recognised
                // however typeName renders it.
                if (type.equals("java.lang.Object") || type.equals("Object")) {
                    equalsObject = m;
                } else {
                    overloads.add(m);
                }
            }
            // accessor reads the statements of the body, so abstract and interface methods without
            // a body are skipped.
            if (m.getBody() != null) {
                accessor(x, m, fields, classFields);
            }
        }
        // && binds tighter than ||: concrete classes and records only. Interfaces, enums,
        // annotation types and anonymous classes get no type fact, and the cast below relies on
        // this.
        if (node instanceof TypeDeclaration && !iface || node instanceof RecordDeclaration) {
            AbstractTypeDeclaration t = (AbstractTypeDeclaration) node;
            x.facts.patterns().types().add(new TypeFact(name, superclass(x, t),
                    equalsObject == null ? null : x.range(equalsObject), hashCode, x.range(t.getName())));
        }
        // Overloads are recorded only after the loop, because the equals(Object) they are paired
        // with may be declared after them.
        for (MethodDeclaration m : overloads) {
            x.facts.patterns().equalsOverloads().add(new EqualsOverloadFact(name, parameterType(x, m), x.range(m),
                    equalsObject != null, x.signature(m)));
        }
        // Field writes are collected only for types recognised as a component; every other type
        // stops here.
        String component = component(x, node);
        if (component != null) {
            fieldWrites(x, component, name, bodies, fields, fieldTypes);
        }
    }

    private static String parameterType(JavaExtraction x, MethodDeclaration m) {
        // Precondition: at least one parameter. A varargs parameter adds one "[]", so
        // "equals(Foo... f)" gives "Foo[]".
        SingleVariableDeclaration p = (SingleVariableDeclaration) m.parameters().get(0);
        return x.typeName(p.getType()) + (p.isVarargs() ? "[]" : "") + "[]".repeat(p.getExtraDimensions());
    }

    /** The qualified superclass: Object when none is written, null when it cannot be resolved. */
    private static String superclass(JavaExtraction x, AbstractTypeDeclaration t) {
        // A record always extends java.lang.Record implicitly.
        if (t instanceof RecordDeclaration) {
            return "java.lang.Record";
        }
        // Only TypeDeclaration and RecordDeclaration reach here (see type), so this cast holds.
        Type s = ((TypeDeclaration) t).getSuperclassType();
        if (s == null) {
            return "java.lang.Object";
        }
        ITypeBinding b = s.resolveBinding();
        String name = x.typeName(b);
        // Reads as b == null || (recovered && simple): a recovered binding is kept only when its
        // name is qualified.
        return b == null || b.isRecovered() && !name.contains(".") ? null : name;
    }

    /**
     * A getter (getX / isX whose last statement returns a field) or a setter (setX with one parameter assigning
     * a field: the one named like the property, else the only one assigned).
     */
    private static void accessor(JavaExtraction x, MethodDeclaration m, Map<String, VariableDeclarationFragment> fields,
            List<String> classFields) {
        Matcher matcher = ACCESSOR.matcher(m.getName().getIdentifier());
        List<?> statements = m.getBody().statements();
        if (!matcher.matches() || statements.isEmpty()) {
            return;
        }
        String rest = matcher.group(2);
        // Follows the bean decapitalising rule: "URL" stays "URL" because its second letter is
        // uppercase, "Name" becomes "name", and "X" becomes "x".
        String property = rest.length() > 1 && Character.isUpperCase(rest.charAt(1)) ? rest
                : Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
        if (!matcher.group(1).equals("set")) {
            // Only the last statement is checked, so a getter may do other work before it returns
            // the field.
            if (m.parameters().isEmpty() && statements.get(statements.size() - 1) instanceof ReturnStatement r
                    && r.getExpression() != null && field(fields, r.getExpression()) != null) {
                x.facts.patterns().accessors().add(new AccessorFact(AccessorKind.GETTER, property,
                        field(fields, r.getExpression()).getName().getIdentifier(), x.range(r.getExpression()),
                        classFields, null, null, false, x.signature(m)));
            }
            return;
        }
        // A setter needs exactly one parameter. Getters have already returned above.
        if (m.parameters().size() != 1) {
            return;
        }
        List<Assignment> assignments = new ArrayList<>();
        Assignment chosen = null;
        // Only top-level statements of the form field = expression count; compound assignments and
        // assignments inside nested blocks are ignored.
        for (Object o : statements) {
            if (o instanceof ExpressionStatement s && s.getExpression() instanceof Assignment a
                    && a.getOperator() == Assignment.Operator.ASSIGN && field(fields, a.getLeftHandSide()) != null) {
                assignments.add(a);
                String id = field(fields, a.getLeftHandSide()).getName().getIdentifier();
                // Underscores and case are ignored, so field "first_name" matches property
                // "firstName". A later matching assignment replaces an earlier one.
                if (id.replace("_", "").equalsIgnoreCase(property.replace("_", ""))) {
                    chosen = a;
                }
            }
        }
        // With no field named like the property, the setter is accepted only when exactly one
        // field is assigned.
        if (chosen == null && assignments.size() == 1) {
            chosen = assignments.get(0);
        }
        if (chosen == null) {
            return;
        }
        SingleVariableDeclaration p = (SingleVariableDeclaration) m.parameters().get(0);
        // The setter fact holds the parameter name, the source text of the assigned value and
        // whether that value reads the parameter.
        x.facts.patterns().accessors().add(new AccessorFact(AccessorKind.SETTER, property,
                field(fields, chosen.getLeftHandSide()).getName().getIdentifier(), x.range(chosen.getLeftHandSide()),
                classFields, p.getName().getIdentifier(), x.text(chosen.getRightHandSide()),
                mentions(chosen.getRightHandSide(), p), x.signature(m)));
    }

    /** The field of the class an expression names (a simple name or this.name, not shadowed), or null. */
    private static VariableDeclarationFragment field(Map<String, VariableDeclarationFragment> fields, Expression e) {
        // Only unqualified this is accepted, so Outer.this.x and other.x give null.
        SimpleName n = e instanceof SimpleName s ? s
                : e instanceof FieldAccess a && a.getExpression() instanceof ThisExpression t
                        && t.getQualifier() == null ? a.getName() : null;
        VariableDeclarationFragment f = n == null ? null : fields.get(n.getIdentifier());
        IBinding b = n == null ? null : n.resolveBinding();
        // When the name resolves, it must resolve to the field's own binding, so a parameter or
        // local with the same name (shadowing) gives null. When it does not resolve, the name
        // alone decides.
        return f == null || b != null && !b.isEqualTo(f.resolveBinding()) ? null : f;
    }

    /** Whether an expression reads the parameter. */
    private static boolean mentions(Expression e, SingleVariableDeclaration p) {
        // A one-element array, because the anonymous visitor cannot assign a local variable.
        boolean[] found = {false};
        IBinding parameter = p.resolveBinding();
        e.accept(new ASTVisitor() {
            @Override
            public boolean visit(SimpleName n) {
                IBinding b = n.resolveBinding();
                // Bindings are compared when both resolve; otherwise identifiers are compared.
                found[0] |= b != null && parameter != null ? b.isEqualTo(parameter)
                        : n.getIdentifier().equals(p.getName().getIdentifier());
                return false;
            }
        });
        return found[0];
    }

    /** The kind of shared component a class is (by its supertypes and annotations), or null. */
    private static String component(JavaExtraction x, ASTNode node) {
        Set<String> names = new HashSet<>();
        // Collects the names of the resolved supertype hierarchy; node is either a declared type
        // or an anonymous class body.
        hierarchy(x, node instanceof AbstractTypeDeclaration t ? t.resolveBinding()
                : ((AnonymousClassDeclaration) node).resolveBinding(), names);
        // The supertypes as written are added too, so a component is still recognised when its
        // bindings do not resolve.
        List<Type> written = new ArrayList<>();
        if (node instanceof TypeDeclaration t) {
            if (t.getSuperclassType() != null) {
                written.add(t.getSuperclassType());
            }
            for (Object o : t.superInterfaceTypes()) {
                written.add((Type) o);
            }
        } else if (node.getParent() instanceof ClassInstanceCreation c) {
            written.add(c.getType());
        }
        for (Type t : written) {
            // Generic arguments are cut off the written text, so "Foo<Bar>" is looked up as "Foo".
            names.addAll(candidates(x, x.typeName(t), x.text(t).replaceAll("<.*", "").trim()));
        }
        // Only declared types carry modifiers; an anonymous class is not a BodyDeclaration and
        // contributes no annotations.
        for (Object o : node instanceof BodyDeclaration d ? d.modifiers() : List.of()) {
            if (o instanceof Annotation a) {
                names.addAll(annotation(x, a));
            }
        }
        // Returns the first kind in COMPONENT_ORDER that any collected name maps to.
        for (String kind : COMPONENT_ORDER) {
            if (names.stream().anyMatch(n -> kind.equals(COMPONENT_TYPES.get(n)))) {
                return kind;
            }
        }
        return null;
    }

    /** The qualified names of a type and all its resolved supertypes, with what a simple one may stand for. */
    private static void hierarchy(JavaExtraction x, ITypeBinding b, Set<String> names) {
        String name = b == null ? null : x.typeName(b);
        // Stops on an unresolved binding or a name already seen, so an interface reached through
        // several paths is walked once.
        if (name == null || !names.add(name)) {
            return;
        }
        names.addAll(x.candidates(name));
        hierarchy(x, b.getSuperclass(), names);
        for (ITypeBinding i : b.getInterfaces()) {
            hierarchy(x, i, names);
        }
    }

    /** The names an annotation's type may stand for. */
    private static Set<String> annotation(JavaExtraction x, Annotation a) {
        ITypeBinding b = a.getTypeName().resolveTypeBinding();
        String written = a.getTypeName().getFullyQualifiedName();
        // Uses the resolved name when there is one, else qualifies the written name. The written
        // name is always included as well.
        return candidates(x, b != null ? x.typeName(b) : x.qualify(written), written);
    }

    /** The given names, and the names each simple one may stand for through the imports. */
    private static Set<String> candidates(JavaExtraction x, String... names) {
        // Null names are skipped, so unresolved inputs add nothing.
        Set<String> result = new HashSet<>();
        for (String n : names) {
            if (n != null) {
                result.add(n);
                result.addAll(x.candidates(n));
            }
        }
        return result;
    }

    /** Whether a method of a component of this kind handles requests. */
    private static boolean handles(JavaExtraction x, String component, MethodDeclaration m) {
        String id = m.getName().getIdentifier();
        return switch (component) {
            case "SERVLET" -> SERVLET_METHODS.contains(id);
            case "FILTER" -> id.equals("doFilter");
            case "STRUTS_ACTION" -> id.equals("execute");
            case "HTTP_HANDLER" -> id.equals("handle");
            // SPRING_CONTROLLER falls here: a method counts when one of its annotations resolves
            // into the Spring web package with a simple name in SPRING_MAPPINGS, for example
            // @GetMapping.
            default -> m.modifiers().stream().anyMatch(o -> o instanceof Annotation a && annotation(x, a).stream()
                    .anyMatch(n -> n.startsWith("org.springframework.web.bind.annotation.")
                            && SPRING_MAPPINGS.contains(JavaExtraction.simpleName(n))));
        };
    }

    /**
     * The assignments, ++ and -- to the component's instance fields (its own, or inherited, resolved through the
     * binding) inside its request-handling methods.
     */
    private static void fieldWrites(JavaExtraction x, String component, String name, List<?> bodies,
            Map<String, VariableDeclarationFragment> fields, Map<String, String> fieldTypes) {
        // Only request-handling methods with a body are scanned; constructors are skipped.
        for (Object o : bodies) {
            if (!(o instanceof MethodDeclaration m) || m.isConstructor() || m.getBody() == null
                    || !handles(x, component, m)) {
                continue;
            }
            // Every visit returns true, so writes inside nested blocks, lambdas and anonymous
            // classes within the handler are found too.
            m.getBody().accept(new ASTVisitor() {
                @Override
                public boolean visit(Assignment a) {
                    // Every assignment operator counts, compound ones such as += included.
                    write(a, a.getLeftHandSide());
                    return true;
                }

                @Override
                public boolean visit(PrefixExpression p) {
                    // Only ++ and -- write; other prefix operators such as - or ! only read their
                    // operand.
                    if (p.getOperator() == PrefixExpression.Operator.INCREMENT
                            || p.getOperator() == PrefixExpression.Operator.DECREMENT) {
                        write(p, p.getOperand());
                    }
                    return true;
                }

                @Override
                public boolean visit(PostfixExpression p) {
                    // A postfix expression is always ++ or --, so no operator check is needed.
                    write(p, p.getOperand());
                    return true;
                }

                private void write(Expression at, Expression target) {
                    VariableDeclarationFragment f = field(fields, target);
                    FieldDeclaration d = f == null ? null : (FieldDeclaration) f.getParent();
                    // The binding is needed for fields that are not in this type's own field map.
                    IBinding b = target instanceof SimpleName s ? s.resolveBinding()
                            : target instanceof FieldAccess a && a.getExpression() instanceof ThisExpression
                                    ? a.resolveFieldBinding() : null;
                    // An own field that is static is not reported, here or in the branch below.
                    if (d != null && !Modifier.isStatic(d.getModifiers())) {
                        String id = f.getName().getIdentifier();
                        x.facts.patterns().fieldWrites().add(new FieldWriteFact(component, id, fieldTypes.get(id),
                                name, x.range(at), x.range(d), x.signature(m)));
                    } else if (f == null && b instanceof IVariableBinding v && v.isField()
                            && !Modifier.isStatic(v.getModifiers())) {
                        ASTNode declared = x.unit.findDeclaringNode(v.getVariableDeclaration());
                        x.facts.patterns().fieldWrites().add(new FieldWriteFact(component, v.getName(),
                                x.typeName(v.getType()), name, x.range(at),
                                declared == null ? null : x.range(declared.getParent()), x.signature(m)));
                    }
                }
            });
        }
    }
}
