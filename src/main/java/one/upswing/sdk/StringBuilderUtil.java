/*
 * Returns a new StringBuilder already holding str, with null appended as "null".
 */
package one.upswing.sdk;

public final class StringBuilderUtil {

    public static StringBuilder create(String str) {
        return new StringBuilder().append(str);
    }
}
