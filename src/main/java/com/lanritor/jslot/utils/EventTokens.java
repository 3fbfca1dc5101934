/*
 * Maps the app's event names to short token strings, which are exposed both as public constants
 * and through a lookup method.
 */
package com.lanritor.jslot.utils;

public final class EventTokens {

    public static final String REGISTER_SUBMIT = "f7ywd8";

    public static final String REGISTER = "mxsu0u";

    public static final String LOGIN = "fe6lhf";

    public static final String FIRST_DEPOSIT_ARRIVAL = "ro6h67";

    public static final String DEPOSIT = "bdn94n";

    public static final String REDEPOSIT = "rndwqf";

    public static final String WITHDRAW = "f0xnxk";

    /**
     * Blocks instantiation, since the class only holds constants and a static lookup.
     */
    private EventTokens() {}

    /**
     * Matching uses an exact, case-sensitive string switch, so "Login" finds nothing. Null and any
     * unlisted name both return null, and callers must handle a missing token.
     */
    public static String tokenFor(String eventName) {
        if (eventName == null) return null;
        switch (eventName) {
            case "registerSubmit":        return REGISTER_SUBMIT;
            case "register":              return REGISTER;
            case "login":                 return LOGIN;
            case "firstDepositArrival":   return FIRST_DEPOSIT_ARRIVAL;
            case "deposit":               return DEPOSIT;
            case "redeposit":             return REDEPOSIT;
            case "withdraw":              return WITHDRAW;
            default:
                return null;
        }
    }
}
