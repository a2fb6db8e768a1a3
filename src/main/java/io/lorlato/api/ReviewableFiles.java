package io.lorlato.api;

/** Which files are reviewed: Java sources, and mapper XML files of a dialect. */
public final class ReviewableFiles {

    /** The dialect of a mapper XML file. */
    public enum MapperDialect {
        MYBATIS,
        IBATIS
    }

    private ReviewableFiles() {
    }

    public static boolean isJava(String path) {
        return path.endsWith(".java");
    }

    public static boolean isXml(String path) {
        return path.endsWith(".xml");
    }
}
