/*
 * Two constants, EMVL1 and EMVL2, that name a character set for text shown on a display.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum DisplayTextCharset {
    EMVL1,
    EMVL2
}
