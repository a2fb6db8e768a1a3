/*
 * Reports catch blocks that the extracted facts mark as empty, with one finding per fact. Three
 * parameter-driven filters come first: catch variables whose names signal intent, try blocks that
 * only close something, and exception types on an ignore list. The parameters are read once per
 * analyze call, and one Anchors instance is shared by every finding of that call. Each finding
 * carries the joined exception types and the variable name as evidence.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.EmptyCatchFact;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Catch block that swallows the exception: neither statements nor comments.
 */
public final class EmptyCatchDetector implements Detector {

	public static final String ID = "java.statement.empty-catch";

	/**
	 * Default of the ignoredExceptions parameter; its entries are split on commas and reduced to
	 * simple names before matching.
	 */
	static final String IGNORED_EXCEPTIONS = "NumberFormatException,NoResultException";

	private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(ID,
			"1.1.0",
			"A catch block with no statement and no comment: the exception is swallowed without a "
					+ "trace.",
			List.of("java.ast.statements.v1"),
			List.of(
					ParameterSpec.bool("ignoreNamedParameters", true,
							"Leave out catch parameters named to say so: ignore..., expected, "
									+ "unused, cannotHappen..., impossible...)."),
					ParameterSpec.bool("ignoreCloseOnly", true,
							"Leave out try blocks that only close something (close quietly)."),
					new ParameterSpec("ignoredExceptions", ParameterSpec.Type.STRING,
							List.of(), null, null, IGNORED_EXCEPTIONS, false,
							"Exception types (simple names, comma separated) whose empty catch is "
									+ "not reported, e.g. the parse-or-default idiom; a multi-catch "
									+ "is reported unless all its types are listed. Empty: report "
									+ "them all.")),
					List.of("exception", "variable"));

	@Override
	public DetectorDescriptor descriptor() {
		return DESCRIPTOR;
	}

	/** Simple name of a type reference, with dots or without. */
	static String simpleName(String type) {
		// lastIndexOf gives -1 when there is no dot, so "IOException" comes back whole, while
		// "java.io.IOException" yields "IOException".
		return type.substring(type.lastIndexOf('.') + 1);
	}

	static boolean namedToIgnore(String variable) {
		// Matching ignores case: "ignoredEx" and "IGNORE" match by prefix, while "expected",
		// "unused" and "_" must match whole, so "expectedEx" is still reported.
		final String v = variable.toLowerCase(Locale.ROOT);
		return v.startsWith("ignore") || v.equals("expected") || v.equals("unused") || v.equals("_")
				|| v.startsWith("cannothappen") || v.startsWith("impossible");
	}

	@Override
	public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink, CancelToken cancel) {
		final JavaFileFacts facts = input.facts();
		final boolean named = params.getBoolean("ignoreNamedParameters");
		final boolean closeOnly = params.getBoolean("ignoreCloseOnly");
		final Set<String> ignored = new HashSet<>();
		// Blank entries are dropped, so an empty parameter gives an empty set; entries are
		// stripped and reduced to simple names, so "java.lang.NumberFormatException" and
		// "NumberFormatException" act alike.
		for (String type : params.getString("ignoredExceptions").split(",")) {
			if (!type.isBlank()) {
				ignored.add(simpleName(type.strip()));
			}
		}

		final PatternSupport.Anchors anchors = new PatternSupport.Anchors();
		for (EmptyCatchFact c : facts.patterns().emptyCatches()) {
			if (cancel.shouldStop()) {
				return;
			}
			if (named && namedToIgnore(c.variable())) {
				continue;
			}
			if (closeOnly && c.closeOnly()) {
				continue;
			}
			// A multi-catch is skipped only when every one of its types is listed, so with the
			// default list NumberFormatException | IOException is still reported. With an empty
			// list the check is bypassed, which also keeps a fact without types from being
			// skipped, since allMatch is true on an empty stream.
			if (!ignored.isEmpty() && c.exceptionTypes().stream().allMatch(t -> ignored.contains(simpleName(t)))) {
				continue;
			}
			final String exception = String.join(" | ", c.exceptionTypes());
			final Map<String, Object> ev = new LinkedHashMap<>();
			ev.put("exception", exception);
			ev.put("variable", c.variable());
			// The finding key adds the catch's start offset to the member signature, so several
			// empty catches in one member stay distinct.
			sink.finding(PatternSupport.finding(
					c.memberSignature(), c.memberSignature() + "/empty-catch@" + c.range().startOffset,
					c.range(), c.body(), List.of(), ev, PatternSupport.quality(facts),
					"EMPTY_CATCH", anchors.of(c.memberSignature() + "|catch " + exception)));
		}
	}
}
