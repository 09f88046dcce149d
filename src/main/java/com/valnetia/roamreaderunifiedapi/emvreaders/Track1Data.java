/*
 * Serves as a serializable base for parsed magnetic-stripe track 1 data. It keeps the raw data as
 * given, and subclasses fill the holder, account, expiration, discretionary and service-code
 * fields. It also provides helpers for regex groups and hex strings.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.regex.Matcher;

abstract class Track1Data implements Serializable {
    protected String holderName;
    protected String accountNumber;
    protected String expiration;
    protected String discretionary;
    protected String serviceCode;
    private final String rawData;

    /**
     * Returns null when index is beyond the matcher's group count. For example, with three groups,
     * index 3 gives group 3 and index 4 gives null.
     */
    protected static String groupAt(Matcher m, int index) {
        String value = null;
        if (m.groupCount() > index - 1)
            value = m.group(index);
        return value;
    }

    protected Track1Data(String rawData) {
        this.rawData = rawData;
    }

    public String getHolderName() {
        return holderName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getAccountLastFour() {
        // More than four characters are required, so a four-digit account gives "".
        if (accountNumber != null && accountNumber.length() > 4) {
            return accountNumber.substring(accountNumber.length() - 4);
        } else {
            return "";
        }
    }

    public String getExpiration() {
        return expiration;
    }

    public String getDiscretionary() {
        return discretionary;
    }

    public String getRawData() {
        return rawData;
    }

    @Override
    public String toString() {
        return "Track1Data:" + getRawData() + ":" + getHolderName() + ":" + getExpiration() + ":" + getAccountNumber() + ":" + getDiscretionary();
    }


    /**
     * Walks two characters at a time and replaces each "00" pair with substitute. For example,
     * "41004200" with "20" gives "41204220". A trailing odd character is dropped, and null or
     * empty input gives null.
     */
    protected static String substituteZeroBytes(String rawData, String substitute) {
        if (TextUtils.isEmpty(rawData))
            return null;

        StringBuilder text = new StringBuilder();

        for (int i = 0; i < rawData.length() - 1; i = i + 2) {
            String value = rawData.substring(i, i + 2);
            if (value.equals("00"))
                text.append(substitute);
            else
                text.append(value);
        }

        return text.toString();
    }

    protected static String hexToText(String hex) {
        if (TextUtils.isEmpty(hex))
            return null;

        StringBuilder text = new StringBuilder();

        // Each hex pair becomes one character code; for example, "4142" gives "AB". A trailing odd
        // character is ignored, and a non-hex pair throws NumberFormatException.
        for (int i = 0; i < hex.length() - 1; i += 2) {
            String pair = hex.substring(i, (i + 2));
            int charCode = Integer.parseInt(pair, 16);
            text.append((char) charCode);
        }

        return text.toString();
    }

}
