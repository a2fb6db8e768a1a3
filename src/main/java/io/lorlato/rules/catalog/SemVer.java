/*
 * Holds a three-part version that is parsed from dotted text and printed back in the same form by
 * toString, as in --list output.
 */
package io.lorlato.rules.catalog;

/** A detector's version: major.minor.patch. */
public record SemVer(int major, int minor, int patch) {

    public static SemVer parse(String text) {
        // Example: " 1.2.3 " trims to 1.2.3; "1.2" fails the length check, and "a.b.c" makes
        // parseInt throw NumberFormatException.
        String[] parts = text.trim().split("\\.");
        if (parts.length != 3) {
            throw new IllegalArgumentException("not a version: " + text);
        }
        return new SemVer(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
