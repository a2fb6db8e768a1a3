/*
 * Reports classes that declare equals(Object) but not hashCode(), placing the finding on the
 * equals method with the class name as a related location. A class is skipped unless its
 * superclass is recorded as Object, or the includeSubclasses parameter is set.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.TypeFact;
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

/**
 * Classes overriding equals(Object) without hashCode(). Only classes whose superclass is
 * {@code Object} are reported, unless the optional parameter asks for subclasses too; an unknown
 * superclass does not count as {@code Object}.
 */
public final class EqualsHashCodeDetector implements Detector {

	public static final String ID = "java.type.equals-without-hashcode";

	private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(ID,
			"Classes overriding equals(Object) without hashCode().",
			List.of("java.ast.declarations.v1"),
			List.of(ParameterSpec.bool("includeSubclasses", false,
					"Also report classes that extend a class other than Object.")),
			List.of("type", "superclass"));

	@Override
	public DetectorDescriptor descriptor() {
		return DESCRIPTOR;
	}

	@Override
	public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink, CancelToken cancel) {
		final JavaFileFacts facts = input.facts();
		final boolean subclasses = params.getBoolean("includeSubclasses");

		for (TypeFact t : facts.patterns().types()) {
			if (cancel.shouldStop()) {
				return;
			}
			// A null equalsRange means the type declares no equals(Object); a declared hashCode
			// also clears the type.
			if (t.equalsRange() == null || t.declaresHashCode()) {
				continue;
			}
			// a superclass that is not resolved counts as one other than Object
			final boolean direct = "java.lang.Object".equals(t.superclass()) || "Object".equals(t.superclass());
			// Only "java.lang.Object" and "Object" count as direct, so without includeSubclasses
			// only those two cases are reported.
			if (!direct && !subclasses) {
				continue;
			}

			final Map<String, Object> ev = new LinkedHashMap<>();
			ev.put("type", t.name());
			// A null superclass is shown as "?" in the evidence.
			ev.put("superclass", t.superclass() == null ? "?" : t.superclass());
			// The member signature is built from the type name rather than taken from a fact, and
			// the key and anchor are fixed per type name.
			final String member = t.name() + "#equals(Object)";
			sink.finding(PatternSupport.finding(
					member, t.name() + "/equals-hashcode",
					t.equalsRange(), t.equalsRange(), List.of(PatternSupport.related(facts, t.nameRange(), "class")),
					ev, PatternSupport.quality(facts), "EQUALS_WITHOUT_HASHCODE",
					t.name() + "|equals-without-hashCode"));
		}
	}
}
