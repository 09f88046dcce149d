package com.valnetia.roamreaderunifiedapi.constants;

import java.util.Locale;

/**
 * Languages the reader can show, each by its two-letter ISO 639 code.
 */
public enum LanguageCode {
    ENGLISH("en"),
    FRENCH("fr"),
    GERMAN("de"),
    SPANISH("es"),
    ITALIAN("it"),
    PORTUGUESE("pt"),
    DUTCH("nl"),
    CHINESE("zh");

    private final String isoCode;

    LanguageCode(String isoCode) {
        this.isoCode = isoCode;
    }

    /**
     * The code's ASCII characters as upper-case hex: "en" gives "656E".
     */
    public String getISO689CodeInHex() {
        return String.format(Locale.US, "%02X%02X", (int) isoCode.charAt(0), (int) isoCode.charAt(1));
    }
}
