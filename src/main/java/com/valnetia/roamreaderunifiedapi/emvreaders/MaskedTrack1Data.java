package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The masked track 1 that a swipe returns (hex of its ASCII text), read into its fields.
 */
public final class MaskedTrack1Data extends Track1Data {
    /**
     * %B, the account number (digits, masked with *), ^, the name, ^, expiry YYMM, the three-digit
     * service code, the discretionary data, ?.
     */
    private static final Pattern TRACK1 = Pattern.compile("%?B([0-9*]{1,19})\\^([^^]*)\\^(\\d{4})(\\d{3})([^?]*)");

    MaskedTrack1Data(String rawData) {
        super(rawData);
        // Zero bytes pad the track; they are read as spaces.
        String text = hexToText(substituteZeroBytes(rawData, "20"));
        Matcher matcher = TRACK1.matcher(text == null ? "" : text);
        if (matcher.find()) {
            accountNumber = groupAt(matcher, 1);
            holderName = groupAt(matcher, 2).trim();
            expiration = groupAt(matcher, 3);
            serviceCode = groupAt(matcher, 4);
            discretionary = groupAt(matcher, 5);
        }
    }

    /**
     * Puts the raw track, and the fields when it could be read, into the response.
     */
    void putInto(Map<Parameter, Object> response) {
        response.put(Parameter.Track1Data, getRawData());
        if (accountNumber != null) {
            response.put(Parameter.PAN, accountNumber);
            response.put(Parameter.CardHolderName, holderName);
            response.put(Parameter.ExpirationDate, expiration);
            response.put(Parameter.ServiceCode, serviceCode);
        }
    }

    /**
     * Puts the card data of a magnetic-stripe reader's answer, which is the masked track 1 as it
     * was read, into the response.
     */
    public static void putCardData(Map<Parameter, Object> response, byte[] track1) {
        new MaskedTrack1Data(ByteUtil.bytesToHex(track1)).putInto(response);
    }
}
