/*
 * Keeps the current payment method in one static field shared across the app, starting as "CASH";
 * setPayBy replaces it and getPayByMethod reads it.
 */
package com.elraria.panhui.ilionnocatalog;

public class VariablesHelper {
    public static String payByMethod = "CASH";
    public static void setPayBy(String _payBy) {
        payByMethod = _payBy;
    }
    public static String getPayByMethod() {
        return payByMethod;
    }
}
