package io.lorlato.rules.spi;

import io.lorlato.rules.catalog.SemVer;

import java.util.List;

/**
 * What a detector is: id, version, description, the capabilities it needs, its parameters, the evidence keys
 * it produces, the fact model it reads ("java-facts-1", "mapper-xml-facts-1"), its input kind and origin.
 */
public record DetectorDescriptor(
        String id,
        SemVer version,
        String description,
        List<String> capabilities,
        List<ParameterSpec> parameters,
        List<String> produces,
        String factModel,
        InputKind inputKind,
        String origin) {

    /** One file, or a file with its old version. */
    public enum InputKind {
        SINGLE_SNAPSHOT,
        SNAPSHOT_PAIR
    }
}
