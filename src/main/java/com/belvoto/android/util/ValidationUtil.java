package com.belvoto.android.util;

/**
 * Checks the values of the settings fields.
 */
public class ValidationUtil {
    private static final ValidationUtil instance = new ValidationUtil();

    public static ValidationUtil getInstance() {
        return instance;
    }

    /**
     * True when the value of the named field is not blank.
     */
    public boolean isFieldValueCorrect(String fieldName, String value) {
        return value != null && !value.trim().isEmpty();
    }
}
