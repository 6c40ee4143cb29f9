/*
 * Wraps a value in SQL LIKE % wildcards; any % or _ already in the value keeps its wildcard
 * meaning.
 */
package be.tallenex.vaadincommon.core.util;

public class SqlUtil {
    public static String contains(String value) {
        return "%" + value + "%";
    }
    
    public static String startsWith(String value) {
        return value + "%";
    }
    
    public static String endsWith(String value) {
        return "%" + value;
    }
}
