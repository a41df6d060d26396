/*
 * A single-method check that reports whether a given string passes.
 */
package tv.evnono.fiesta.network.http;

// 字符串校验
public interface StringValidator {
    boolean isValid(String str);
}
