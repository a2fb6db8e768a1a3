/*
 * Walks the compilation unit once with a single visitor and passes each method call, object
 * creation, string-literal declaration or assignment, method declaration, lambda and annotation to
 * a detector that may append a SecurityFact through add. Detectors share a few helpers: target
 * finds the variable or field a made object is stored in, callsOn gathers the calls on that
 * variable in its method (or class for a field), and names and constant turn expressions into
 * detail text. Each visit returns true, so nodes nested inside a reported one are examined as
 * well, and facts are appended in traversal order.
 */
package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.OperandFact;
import io.lorlato.analysis.java.facts.SecurityFact;
import io.lorlato.analysis.java.facts.SecurityKind;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the security facts of API misuse: XML parsers and their settings (XXE), weak hashes and the names they
 * hash, java.util.Random and the names it makes, credentials in literals, trust-all TLS, cookies without
 * Secure / HttpOnly, logged secrets and MyBatis ${} in annotations.
 */
final class ApiMisuseCollector {

    /** XML parser factories and parsers made by a static factory method, by their qualified type. */
    private static final Set<String> XML_FACTORIES = Set.of("javax.xml.parsers.DocumentBuilderFactory",
            "javax.xml.parsers.SAXParserFactory", "javax.xml.stream.XMLInputFactory",
            "javax.xml.transform.TransformerFactory", "javax.xml.transform.sax.SAXTransformerFactory",
            "javax.xml.validation.SchemaFactory", "org.xml.sax.XMLReader");
    /** XML parsers made with new, by simple name. */
    private static final Set<String> XML_PARSERS = Set.of("SAXBuilder", "SAXReader");
    /**
     * Setter names on a tracked parser whose two arguments are recorded by xmlParser as a
     * name=value setting.
     */
    private static final Set<String> XML_SETTINGS = Set.of("setFeature", "setAttribute", "setProperty");
    /** Spring password encoders and the digest they use. */
    private static final Map<String, String> ENCODERS = Map.of("Md5PasswordEncoder", "MD5",
            "ShaPasswordEncoder", "SHA-1", "LdapShaPasswordEncoder", "SHA-1", "StandardPasswordEncoder", "SHA-256",
            "NoOpPasswordEncoder", "NONE");
    /**
     * Matched against the whole method name on a ...DigestUtils receiver; invocation strips a
     * trailing Hex before naming the algorithm, so sha256Hex reports SHA256 and plain sha reports
     * SHA-1.
     */
    private static final Pattern DIGEST_UTILS = Pattern.compile("(md5|md2|sha1|sha|sha256|sha384|sha512)(Hex)?");
    /**
     * Names counted as logging only when the receiver's simple type name is exactly Logger or Log.
     */
    private static final Set<String> LOG_METHODS = Set.of("trace", "debug", "info", "warn", "error", "fatal", "log");
    private static final Set<String> MYBATIS_SQL = Set.of("org.apache.ibatis.annotations.Select",
            "org.apache.ibatis.annotations.Insert", "org.apache.ibatis.annotations.Update",
            "org.apache.ibatis.annotations.Delete");
    /**
     * Captures the text between ${ and the next }, so "where id = ${user.id}" yields user.id;
     * #{...} placeholders have no $ and never match.
     */
    private static final Pattern SUBSTITUTION = Pattern.compile("\\$\\{([^}]*)}");

    private ApiMisuseCollector() {
    }

    /**
     * Each node kind goes to one detector, and the visitor never stops descent, so a credential
     * literal inside a reported call is still seen as its own fact.
     */
    static void collect(JavaExtraction x) {
        x.unit.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodInvocation m) {
                invocation(x, m);
                return true;
            }

            @Override
            public boolean visit(ClassInstanceCreation c) {
                creation(x, c);
                return true;
            }

            @Override
            public boolean visit(VariableDeclarationFragment f) {
                // Only a declaration initialised directly with a string literal counts; the api is
                // "field" for a field declaration and "variable" for any other, and the declared
                // identifier is the name checked.
                if (f.getInitializer() instanceof StringLiteral s) {
                    credential(x, f.getParent() instanceof FieldDeclaration ? "field" : "variable",
                            f.getName().getIdentifier(), s, f);
                }
                return true;
            }

            @Override
            public boolean visit(Assignment a) {
                // Compound assignments such as += are skipped; for this.password = "x" or
                // cfg.password = "x" only the last identifier, password, is kept, and an
                // array-element target gives no name and no fact.
                if (a.getOperator() == Assignment.Operator.ASSIGN && a.getRightHandSide() instanceof StringLiteral s) {
                    Expression target = a.getLeftHandSide();
                    String name = target instanceof FieldAccess f ? f.getName().getIdentifier()
                            : target instanceof Name n ? last(n) : null;
                    if (name != null) {
                        credential(x, "assignment", name, s, a);
                    }
                }
                return true;
            }

            @Override
            public boolean visit(MethodDeclaration d) {
                // Any declaration is passed on; trustAll itself keeps only bodies with two
                // parameters.
                trustAll(x, d);
                return true;
            }

            @Override
            public boolean visit(LambdaExpression l) {
                // The target type is matched by the end of its name, and both an expression body
                // of true and a block body holding only return true are reported.
                String type = x.typeName(l.resolveTypeBinding());
                if (type != null && type.endsWith("HostnameVerifier")
                        && (l.getBody() instanceof BooleanLiteral b && b.booleanValue() || returnsTrue(l.getBody()))) {
                    add(x, SecurityKind.TRUST_ALL, "HostnameVerifier", null, List.of("verify returns true"), l, l);
                }
                return true;
            }

            @Override
            public boolean visit(SingleMemberAnnotation a) {
                mybatis(x, a, a.getValue());
                return true;
            }

            @Override
            public boolean visit(NormalAnnotation a) {
                for (Object o : a.values()) {
                    // Only the value member carries the SQL text; other members of the annotation
                    // are ignored.
                    if (((MemberValuePair) o).getName().getIdentifier().equals("value")) {
                        mybatis(x, a, ((MemberValuePair) o).getValue());
                    }
                }
                return true;
            }
        });
    }

    private static void add(JavaExtraction x, SecurityKind kind, String api, OperandFact value, List<String> details,
            ASTNode range, ASTNode primary) {
        // All detectors build their fact here: the range node gives the fact's extent and member
        // signature, the primary node its main location, and the empty list and false are fixed
        // for every fact this collector adds.
        x.facts.security().add(new SecurityFact(kind, api, value, List.of(), details, false, x.range(range),
                x.range(primary), x.memberSignature(range)));
    }

    private static String last(Name n) {
        // Keeps the rightmost identifier, so config.db.password gives password.
        return n instanceof SimpleName s ? s.getIdentifier()
                : ((QualifiedName) n).getName().getIdentifier();
    }

    /** A constant's value as text (Boolean.TRUE and Boolean.FALSE as true and false), or the expression as written. */
    private static String constant(JavaExtraction x, Expression e) {
        // A compile-time constant comes back as its value, so getInstance(ALGO) with a final
        // String field reports the field's text value; Boolean.TRUE is not a compile-time
        // constant, which is why the regex turns it into true.
        Object v = e.resolveConstantExpressionValue();
        String text = x.text(e);
        return v != null ? String.valueOf(v) : text.matches("(java\\.lang\\.)?Boolean\\.(TRUE|FALSE)")
                ? text.substring(text.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : text;
    }

    /**
     * The branches exclude each other and are tried in order, so a call matching an earlier test
     * never reaches a later one.
     */
    private static void invocation(JavaExtraction x, MethodInvocation m) {
        String name = m.getName().getIdentifier();
        String receiver = x.receiverType(m);
        List<?> args = m.arguments();
        String made = x.typeOf(m);
        // The receiver must be written as a name and the result must be one of the XML factory
        // types, as in DocumentBuilderFactory.newInstance() or
        // SAXParserFactory.newDefaultInstance(); factory.newDocumentBuilder() fails the name
        // pattern and is not tracked.
        if (receiver != null && made != null && XML_FACTORIES.contains(made) && m.getExpression() instanceof Name
                && name.matches("new(Default)?(Instance|Factory)|createXMLReader")) {
            xmlParser(x, m, made);
        } else if ("java.security.MessageDigest".equals(receiver) && name.equals("getInstance") && !args.isEmpty()) {
            // Whatever the first argument holds is recorded, strong or weak; the detail only names
            // the algorithm.
            weakHash(x, m, constant(x, (Expression) args.get(0)), "MessageDigest.getInstance", false);
        } else if (receiver != null && receiver.endsWith("DigestUtils") && DIGEST_UTILS.matcher(name).matches()) {
            // E.g. md5Hex becomes MD5 and sha256Hex becomes SHA256; the static call both picks the
            // algorithm and takes the data, hence applied is true.
            String algorithm = name.replaceAll("Hex$", "").toUpperCase(Locale.ROOT);
            weakHash(x, m, algorithm.equals("SHA") ? "SHA-1" : algorithm, "DigestUtils." + name, true);
        } else if (receiver != null && receiver.endsWith("NoOpPasswordEncoder") && name.equals("getInstance")) {
            weakHash(x, m, "NONE", "NoOpPasswordEncoder", false);
        } else if ("java.lang.Math".equals(receiver) && name.equals("random")) {
            // Math.random has no object to follow, so the call itself is the only use whose
            // destination gets named.
            weakRandom(x, m, "Math.random", List.of(m));
        } else if ((name.equals("put") || name.equals("setProperty")) && args.size() == 2
                && args.get(1) instanceof StringLiteral s
                && ((Expression) args.get(0)).resolveConstantExpressionValue() instanceof String key) {
            // Any receiver counts, so Map.put and Properties.setProperty both match; the key must
            // be a constant string and becomes the name, e.g. "db.password".
            credential(x, name, key, s, m);
        } else if ((name.equals("getConnection") && args.size() == 3 || name.equals("setPassword") && args.size() == 1)
                && args.get(args.size() - 1) instanceof StringLiteral s) {
            // getConnection(url, user, "pw") and setPassword("pw") carry the literal last, and the
            // name reported is always password.
            credential(x, name, "password", s, m);
        } else if (name.equals("addCookie") && args.size() == 1) {
            cookie(x, m, (Expression) args.get(0));
        } else if (LOG_METHODS.contains(name) && receiver != null && !args.isEmpty()
                && JavaExtraction.simpleName(receiver).matches("Logger|Log")) {
            // The api reads like Logger.info or Log.debug, from the receiver's simple type name.
            log(x, m, JavaExtraction.simpleName(receiver) + "." + name);
        }
    }

    private static void creation(JavaExtraction x, ClassInstanceCreation c) {
        String type = x.typeName(c.getType());
        String simple = JavaExtraction.simpleName(type);
        // Parsers and encoders match by simple name from any package, while Random needs the
        // qualified java.util.Random.
        if (XML_PARSERS.contains(simple)) {
            xmlParser(x, c, type);
        } else if (ENCODERS.containsKey(simple)) {
            weakHash(x, c, ENCODERS.get(simple), simple, false);
        } else if (simple.equals("MessageDigestPasswordEncoder") && !c.arguments().isEmpty()) {
            weakHash(x, c, constant(x, (Expression) c.arguments().get(0)), simple, false);
        } else if ("java.util.Random".equals(type)) {
            // For new Random().nextInt() with no variable, the chained call is the single use;
            // otherwise calls on the stored variable are followed, and weakRandom names where
            // their values go.
            List<ASTNode> uses = new ArrayList<>();
            IBinding target = target(c);
            if (target == null && c.getParent() instanceof MethodInvocation m && m.getExpression() == c) {
                uses.add(m);
            }
            uses.addAll(callsOn(target, c));
            weakRandom(x, c, "java.util.Random", uses);
        }
    }

    /** The variable or field a made object is stored in, or null. */
    private static IBinding target(Expression made) {
        // Only a direct parent counts: Random r = new Random() or r = new Random(); an object
        // passed as an argument, cast or parenthesised gives null, and callers then follow no
        // later calls.
        ASTNode p = made.getParent();
        if (p instanceof VariableDeclarationFragment f) {
            return f.resolveBinding();
        }
        if (p instanceof Assignment a) {
            Expression left = a.getLeftHandSide();
            return left instanceof Name n ? n.resolveBinding()
                    : left instanceof FieldAccess f ? f.resolveFieldBinding() : null;
        }
        return null;
    }

    /** The calls on a variable in the method that makes it (in its class for a field). */
    private static List<MethodInvocation> callsOn(IBinding variable, ASTNode from) {
        // With no variable there is nothing to follow, so the result is empty rather than null.
        List<MethodInvocation> calls = new ArrayList<>();
        if (variable == null) {
            return calls;
        }
        ASTNode scope = from;
        // Climbs to the nearest method or type declaration, so a field initializer scopes to its
        // class; if neither is found the result is empty.
        while (scope != null && !(scope instanceof MethodDeclaration) && !(scope instanceof TypeDeclaration)) {
            scope = scope.getParent();
        }
        // A field set inside a method is used across its class, so the search widens to the
        // enclosing type.
        if (scope instanceof MethodDeclaration && variable instanceof IVariableBinding v && v.isField()) {
            scope = JavaExtraction.enclosingType(scope);
        }
        if (scope == null) {
            return calls;
        }
        // Only calls whose receiver is a plain name or a field access are compared; bindings are
        // compared with isEqualTo, so a same-named local in another method does not match.
        scope.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodInvocation m) {
                Expression e = m.getExpression();
                IBinding b = e instanceof Name n ? n.resolveBinding()
                        : e instanceof FieldAccess f ? f.resolveFieldBinding() : null;
                if (b != null && b.isEqualTo(variable)) {
                    calls.add(m);
                }
                return true;
            }
        });
        return calls;
    }

    private static void xmlParser(JavaExtraction x, Expression made, String api) {
        // E.g. setFeature(F, true) on the stored parser adds F=true, with F replaced by the
        // constant's value when it has one.
        List<String> settings = new ArrayList<>();
        for (MethodInvocation call : callsOn(target(made), made)) {
            List<?> a = call.arguments();
            String name = call.getName().getIdentifier();
            if (XML_SETTINGS.contains(name) && a.size() == 2) {
                settings.add(constant(x, (Expression) a.get(0)) + "=" + constant(x, (Expression) a.get(1)));
            } else if (name.equals("setExpandEntityReferences") && a.size() == 1) {
                settings.add("expandEntities=" + constant(x, (Expression) a.get(0)));
            }
        }
        // The fact is added even with no settings, so a parser with nothing configured reports an
        // empty detail list.
        add(x, SecurityKind.XML_PARSER, api, x.operand(made), settings, made, made);
    }

    /** A digest or encoder: its algorithm and the names of what it is applied to, and the method's name. */
    private static void weakHash(JavaExtraction x, Expression made, String algorithm, String api, boolean applied) {
        // A LinkedHashSet keeps the first-seen order and drops repeated names.
        Set<String> names = new LinkedHashSet<>();
        List<MethodInvocation> uses = new ArrayList<>(callsOn(target(made), made));
        // A chained use such as MessageDigest.getInstance("MD5").digest(data) has no variable, so
        // the call on it supplies the arguments.
        if (made.getParent() instanceof MethodInvocation m && m.getExpression() == made) {
            uses.add(m);
        }
        // Only the DigestUtils branch passes true, and there made is the MethodInvocation itself,
        // so the cast holds.
        if (applied) {
            uses.add((MethodInvocation) made);
        }
        for (MethodInvocation use : uses) {
            for (Object a : use.arguments()) {
                names.addAll(names((Expression) a));
            }
        }
        // Trace: in hashPassword with md = MessageDigest.getInstance("MD5") and
        // md.digest(pw.getBytes()), the details are algorithm=MD5, name=pw, name=getBytes,
        // name=md, name=hashPassword.
        IBinding target = target(made);
        if (target != null) {
            names.add(target.getName());
        }
        MethodDeclaration method = JavaExtraction.enclosingMethod(made);
        if (method != null) {
            names.add(method.getName().getIdentifier());
        }
        List<String> details = new ArrayList<>();
        details.add("algorithm=" + algorithm);
        names.forEach(n -> details.add("name=" + n));
        add(x, SecurityKind.WEAK_HASH, api, x.operand(made), details, made, made);
    }

    /** The variables and getter names an expression reads. */
    private static Set<String> names(Expression e) {
        // Any variable binding counts, fields and parameters included; a method name counts only
        // in getX or isX form, so user.getPassword() gives user and getPassword while
        // user.password() gives only user.
        Set<String> names = new LinkedHashSet<>();
        e.accept(new ASTVisitor() {
            @Override
            public boolean visit(SimpleName n) {
                IBinding b = n.resolveBinding();
                if (b instanceof IVariableBinding || n.getParent() instanceof MethodInvocation m && m.getName() == n
                        && n.getIdentifier().matches("(get|is)[A-Z].*")) {
                    names.add(n.getIdentifier());
                }
                return false;
            }
        });
        return names;
    }

    /** A random source and the names its values flow to: the variable or field set, or the method returning it. */
    private static void weakRandom(JavaExtraction x, Expression made, String api, List<? extends ASTNode> uses) {
        Set<String> names = new LinkedHashSet<>();
        for (ASTNode use : uses) {
            // The walk stops at a Block, at the first enclosing statement, or where the value
            // lands: int pin = r.nextInt(9000) names pin, token = r.nextInt() names the left
            // side's variables, return r.nextLong() names the enclosing method.
            for (ASTNode n = use.getParent(); n != null && !(n instanceof Block); n = n.getParent()) {
                if (n instanceof VariableDeclarationFragment f) {
                    names.add(f.getName().getIdentifier());
                    break;
                }
                if (n instanceof Assignment a) {
                    names.addAll(names(a.getLeftHandSide()));
                    break;
                }
                if (n instanceof ReturnStatement && JavaExtraction.enclosingMethod(n) != null) {
                    names.add(JavaExtraction.enclosingMethod(n).getName().getIdentifier());
                    break;
                }
                if (n instanceof Statement) {
                    break;
                }
            }
        }
        // The fact is added even when no use or destination was found, with an empty list.
        add(x, SecurityKind.WEAK_RANDOM, api, x.operand(made), names.stream().map(n -> "name=" + n).toList(), made,
                made);
    }

    private static void credential(JavaExtraction x, String api, String name, StringLiteral literal, ASTNode at) {
        // The fact spans the whole declaration, assignment or call, while its primary location is
        // the literal.
        add(x, SecurityKind.CREDENTIAL, api, x.operand(literal), List.of("name=" + name), at, literal);
    }

    /** Empty checkServerTrusted, and verify(host, session) that returns true. */
    private static void trustAll(JavaExtraction x, MethodDeclaration d) {
        String name = d.getName().getIdentifier();
        // Both checks need a body and exactly two parameters, as in checkServerTrusted(chain,
        // authType) and verify(host, session); a method without a body is skipped.
        if (d.getBody() == null || d.parameters().size() != 2) {
            return;
        }
        // Only a body with no statements at all counts; one that logs and returns is not reported.
        if (name.equals("checkServerTrusted") && d.getBody().statements().isEmpty()) {
            add(x, SecurityKind.TRUST_ALL, "X509TrustManager", null, List.of("checkServerTrusted is empty"), d,
                    d.getName());
        } else if (name.equals("verify") && returnsTrue(d.getBody())) {
            add(x, SecurityKind.TRUST_ALL, "HostnameVerifier", null, List.of("verify returns true"), d, d.getName());
        }
    }

    private static boolean returnsTrue(ASTNode body) {
        // Exactly one statement that returns the literal true; a returned variable or expression
        // does not count.
        return body instanceof Block b && b.statements().size() == 1 && b.statements().get(0) instanceof ReturnStatement r
                && r.getExpression() instanceof BooleanLiteral l && l.booleanValue();
    }

    /** A cookie added to the response, with the flags it is never given. */
    private static void cookie(JavaExtraction x, MethodInvocation addCookie, Expression cookie) {
        // When the argument is a variable, its creation is looked up in the nearest enclosing
        // method or lambda and the calls on it are gathered with callsOn; an inline new
        // Cookie(...) argument is used as it stands and has no setter calls, so both flags stay
        // missing.
        Expression made = cookie;
        List<MethodInvocation> calls = List.of();
        if (cookie instanceof Name n && n.resolveBinding() instanceof IVariableBinding v) {
            made = null;
            for (ASTNode scope = addCookie; scope != null && made == null; scope = scope.getParent()) {
                if (scope instanceof MethodDeclaration || scope instanceof LambdaExpression) {
                    made = creationOf(scope, v);
                    calls = callsOn(v, addCookie);
                    break;
                }
            }
        }
        // Only a constructor of a type named ...Cookie with at least one argument is reported; a
        // cookie from a factory call, or whose creation was not found, gives no fact.
        if (!(made instanceof ClassInstanceCreation c) || !x.typeName(c.getType()).endsWith("Cookie")
                || c.arguments().isEmpty()) {
            return;
        }
        // setSecure(true) and setHttpOnly(true) remove their flag because substring(3) drops set;
        // another one-argument true call removes nothing, and a call with false or a variable
        // leaves the flag missing.
        List<String> missing = new ArrayList<>(List.of("Secure", "HttpOnly"));
        for (MethodInvocation call : calls) {
            if (call.arguments().size() == 1 && call.arguments().get(0) instanceof BooleanLiteral b && b.booleanValue()) {
                missing.remove(call.getName().getIdentifier().substring(3));
            }
        }
        // The first constructor argument is the operand, and the fact is added even when both
        // flags were set, with an empty list.
        add(x, SecurityKind.COOKIE, "addCookie", x.operand((Expression) c.arguments().get(0)), missing, addCookie,
                addCookie);
    }

    /** The expression a variable is made from in a scope: its initializer or an assignment. */
    private static Expression creationOf(ASTNode scope, IVariableBinding v) {
        // The one-element array lets the visitor hand back a result; the last matching declaration
        // or plain-name assignment in source order wins, so c = new Cookie(..) followed by c =
        // other yields other.
        Expression[] made = {null};
        scope.accept(new ASTVisitor() {
            @Override
            public boolean visit(VariableDeclarationFragment f) {
                if (v.isEqualTo(f.resolveBinding())) {
                    made[0] = f.getInitializer();
                }
                return true;
            }

            @Override
            public boolean visit(Assignment a) {
                if (a.getLeftHandSide() instanceof Name n && v.isEqualTo(n.resolveBinding())) {
                    made[0] = a.getRightHandSide();
                }
                return true;
            }
        });
        return made[0];
    }

    /** A logger call: the variables and getter calls its arguments hold. */
    private static void log(JavaExtraction x, MethodInvocation m, String api) {
        // A getter call with no arguments is kept whole as written, e.g. user.getPassword(), and
        // its inside is not visited; a variable reached as this.x is kept as this.x.
        Set<String> parts = new LinkedHashSet<>();
        for (Object a : m.arguments()) {
            ((Expression) a).accept(new ASTVisitor() {
                @Override
                public boolean visit(MethodInvocation call) {
                    if (call.arguments().isEmpty() && call.getName().getIdentifier().matches("(get|is)[A-Z].*")) {
                        parts.add(x.text(call));
                        return false;
                    }
                    return true;
                }

                @Override
                public boolean visit(SimpleName n) {
                    if (n.resolveBinding() instanceof IVariableBinding) {
                        parts.add(x.text(n.getParent() instanceof FieldAccess f ? f : n));
                    }
                    return false;
                }
            });
        }
        // A call whose arguments hold only literals and non-getter calls reports nothing.
        if (!parts.isEmpty()) {
            add(x, SecurityKind.SENSITIVE_LOG, api, x.operand((Expression) m.arguments().get(0)), List.copyOf(parts),
                    m, m);
        }
    }

    /** A MyBatis SQL annotation whose SQL holds ${...}: the expressions substituted. */
    private static void mybatis(JavaExtraction x, Annotation a, Expression value) {
        String type = x.typeName(a.resolveTypeBinding());
        // Only the four MyBatis SQL annotations pass; any other annotation with a value is
        // ignored.
        if (type == null || !MYBATIS_SQL.contains(x.known(type, MYBATIS_SQL::contains))) {
            return;
        }
        StringBuilder sql = new StringBuilder();
        // An array value such as {"select *", "from t where id = ${id}"} is joined part by part
        // with spaces; constant parts give their value, others their source text.
        List<?> parts = value instanceof ArrayInitializer i ? i.expressions() : List.of(value);
        for (Object p : parts) {
            Object v = ((Expression) p).resolveConstantExpressionValue();
            sql.append(v instanceof String s ? s : x.text((Expression) p)).append(' ');
        }
        List<String> details = new ArrayList<>();
        Matcher m = SUBSTITUTION.matcher(sql);
        while (m.find()) {
            // Each substitution is trimmed, so ${ order } reports order.
            details.add(m.group(1).trim());
        }
        if (!details.isEmpty()) {
            add(x, SecurityKind.MYBATIS_SUBSTITUTION, "@" + JavaExtraction.simpleName(type), x.operand(value), details,
                    a, a);
        }
    }
}
