package io.lorlato.analysis.mybatis;

/** Reads a MyBatis / iBatis mapper XML file into MapperFacts. */
public final class MapperReader {

    private MapperReader() {
    }

    /** The facts of a mapper file; null when the file is not a mapper. */
    public static MapperFacts read(String path, String text) {
        return null;
    }
}
