/*
 * Reports equals calls whose operands, by their resolved types, can never be equal, compare
 * identity or compare scale, depending on the check parameter. analyze returns early when types
 * are not available. It then walks the invocation facts, keeps EQUALS_CALL facts that have a
 * receiver and one argument, boxes primitive operand types, and asks matches whether the selected
 * check applies. Only the one check named by the parameter is evaluated per call.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.InvocationFact;
import io.lorlato.analysis.java.facts.InvocationKind;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.OperandFact;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * {@code a.equals(b)} that cannot mean what it says: different value types (constantly
 * {@code false}), arrays (identity) or BigDecimal (scale). {@code Objects.equals(a, b)} gets the same
 * analysis and is reported under the same id. Without types nothing is checked.
 */
public final class EqualsCallDetector implements Detector {

	public static final String ID = "java.call.equals";

	/**
	 * Exact fully qualified names; two different members of this set are treated as never equal,
	 * so a type outside it, a subclass or interface included, is never reported by the default
	 * check.
	 */
	static final Set<String> VALUE_TYPES = Set.of(
			"java.lang.String", "java.lang.StringBuilder", "java.lang.StringBuffer",
			"java.lang.Integer", "java.lang.Long", "java.lang.Short", "java.lang.Byte",
			"java.lang.Double", "java.lang.Float", "java.lang.Character", "java.lang.Boolean",
			"java.math.BigDecimal", "java.math.BigInteger", "java.time.LocalDate",
			"java.time.LocalDateTime", "java.time.LocalTime", "java.time.Instant",
			"java.time.ZonedDateTime", "java.time.OffsetDateTime", "java.time.YearMonth");

	/** Boxing: primitive types count like their wrapper class. */
	private static final Map<String, String> BOXES = Map.of(
			"int", "java.lang.Integer", "long", "java.lang.Long", "short", "java.lang.Short",
			"byte", "java.lang.Byte", "char", "java.lang.Character", "double", "java.lang.Double",
			"float", "java.lang.Float", "boolean", "java.lang.Boolean");

	/**
	 * Compared by exact qualified name in matches; the EQUALS_METHOD pattern below accepts an
	 * equals signature with Object written simple or qualified.
	 */
	private static final String BIG_DECIMAL = "java.math.BigDecimal";
	/** Signature of an equals(Object) method. */
	private static final Pattern EQUALS_METHOD =
			Pattern.compile("#equals\\((?:java\\.lang\\.)?Object\\)$");

	private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(ID,
			"equals() that cannot mean what it says: different value types (always false), "
					+ "arrays (identity), BigDecimal (scale).",
			List.of("java.calls.invocations.v1", "java.types.resolved.v1"),
			List.of(ParameterSpec.enumOf("check", "UNRELATED_VALUE_TYPES",
					List.of("UNRELATED_VALUE_TYPES", "ARRAYS", "BIG_DECIMAL"),
					"Which equals() to report.")),
			List.of("expression", "receiver", "receiverType", "argument", "argumentType", "check"));

	@Override
	public DetectorDescriptor descriptor() {
		return DESCRIPTOR;
	}

	@Override
	public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink, CancelToken cancel) {
		final JavaFileFacts facts = input.facts();
		// Every check depends on resolved operand types, so nothing is examined when
		// typesAvailable returns false.
		if (!PatternSupport.typesAvailable(facts, sink)) {
			return;
		}
		final String check = params.getEnum("check");

		final PatternSupport.Anchors anchors = new PatternSupport.Anchors();
		for (InvocationFact i : facts.patterns().invocations()) {
			if (cancel.shouldStop()) {
				return;
			}
			// Objects.equals(a, b) arrives as the same kind, with a as receiver and b as the
			// single argument, which is how the expression text is rebuilt below.
			if (i.kind() != InvocationKind.EQUALS_CALL || i.receiver() == null || i.arguments().size() != 1) {
				continue;
			}
			final OperandFact a = i.receiver();
			final OperandFact b = i.arguments().get(0);
			final String ta = boxed(a.typeName());
			final String tb = boxed(b.typeName());
			// A null type name means the operand was not resolved, and the call is skipped rather
			// than guessed at.
			if (ta == null || tb == null || !matches(check, ta, tb)) {
				continue;
			}
			// BigDecimal comparisons inside an equals(Object) method itself are not reported
			if (check.equals("BIG_DECIMAL") && EQUALS_METHOD.matcher(i.memberSignature()).find()) {
				continue;
			}

			final boolean objects = "java.util.Objects".equals(i.declaringType());
			final String expression = objects
					? "Objects.equals(" + a.text() + ", " + b.text() + ")"
					: a.text() + ".equals(" + b.text() + ")";
			final Map<String, Object> ev = new LinkedHashMap<>();
			ev.put("expression", expression);
			ev.put("receiver", a.text());
			ev.put("receiverType", PatternSupport.simple(ta));
			ev.put("argument", b.text());
			ev.put("argumentType", PatternSupport.simple(tb));
			ev.put("check", check);
			// The code is derived from the check, e.g. EQUALS_ARRAYS, and quality takes both
			// operands into account.
			sink.finding(PatternSupport.finding(
					i.memberSignature(), i.memberSignature() + "/equals@" + i.range().startOffset,
					i.range(), i.range(), List.of(), ev, PatternSupport.quality(facts, a, b),
					"EQUALS_" + check, anchors.of(i.memberSignature() + "|" + expression)));
		}
	}

	/**
	 * In the default check Integer against Long matches and String against String does not; ARRAYS
	 * looks only at the receiver, so an int[] receiver matches whatever the argument type;
	 * BIG_DECIMAL needs both sides to be BigDecimal. Any check value other than ARRAYS and
	 * BIG_DECIMAL takes the default branch.
	 */
	static boolean matches(String check, String receiverType, String argumentType) {
		return switch (check) {
			// equals() on an array compares identity
			case "ARRAYS" -> receiverType.endsWith("[]");
			// scale is part of equality: BigDecimal("1.0").equals(BigDecimal("1.00")) is false
			case "BIG_DECIMAL" -> BIG_DECIMAL.equals(receiverType) && BIG_DECIMAL.equals(argumentType);
			default -> VALUE_TYPES.contains(receiverType) && VALUE_TYPES.contains(argumentType)
					&& !receiverType.equals(argumentType);
		};
	}

	/** Wrapper class of a primitive type, other types unchanged; {@code null} stays {@code null}. */
	private static String boxed(String type) {
		// For example "int" becomes "java.lang.Integer", so an int compared with a Long counts as
		// Integer against Long; "int[]" is not a key and stays as it is.
		return type == null ? null : BOXES.getOrDefault(type, type);
	}
}
