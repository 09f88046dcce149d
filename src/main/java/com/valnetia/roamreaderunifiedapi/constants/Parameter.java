package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Keys of request and response maps. The EMV data elements carry their tag, which DOLs and the
 * TLV of transaction commands use; the other keys have none.
 */
public enum Parameter {
    Command,
    ResponseCode,
    ErrorCode,
    ReaderVersionInfo,
    /**
     * The answer's data as hex, as the reader sent it.
     */
    RawResponse,
    KSN("DF10"),

    // Card data
    Track1Data("56"),
    PAN("5A"),
    CardHolderName("5F20"),
    ExpirationDate("5F24"),
    ServiceCode("5F30"),

    // Transaction data
    AmountAuthorizedNumeric("9F02"),
    AmountOtherNumeric("9F03"),
    TransactionCurrencyCode("5F2A"),
    TransactionDate("9A"),
    TransactionTime("9F21"),
    TransactionType("9C"),
    TerminalCountryCode("9F1A"),
    ApplicationIdentifier("4F"),
    ApplicationLabel("50"),
    ApplicationCryptogram("9F26"),
    CryptogramInformationData("9F27"),
    ApplicationTransactionCounter("9F36"),
    UnpredictableNumber("9F37"),
    TerminalVerificationResults("95"),
    AuthorizationResponseCode("8A"),
    IssuerAuthenticationData("91");

    private final String tag;

    Parameter() {
        this(null);
    }

    Parameter(String tag) {
        this.tag = tag;
    }

    /**
     * The EMV tag as upper-case hex, or null for a key that is no data element.
     */
    public String getTag() {
        return tag;
    }

    /**
     * The data element with this tag, or null when none has it.
     */
    public static Parameter forTag(String tag) {
        for (Parameter parameter : values()) {
            if (parameter.tag != null && parameter.tag.equalsIgnoreCase(tag)) {
                return parameter;
            }
        }
        return null;
    }
}
