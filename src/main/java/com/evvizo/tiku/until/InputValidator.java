package com.evvizo.tiku.until;

public class InputValidator {

    /**
     * Mainland mobile number: 11 digits starting with 1[3-9].
     */
    public static boolean isPhoneNumber(String text) {
        // matches() needs the whole string: 13812345678 passes, 12812345678 fails.
        return text.matches("1[3-9]\\d{9}");
    }

    /**
     * 6 to 16 letters or digits.
     */
    public static boolean isValidPassword(String text) {
        // abc123 passes; abc12 and abc_123 fail.
        return text.matches("[A-Za-z0-9]{6,16}");
    }
}
