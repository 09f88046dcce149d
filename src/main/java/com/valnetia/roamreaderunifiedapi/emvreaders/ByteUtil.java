package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

class ByteUtil {
    /**
     * Returns null for null input, odd length or any non-hex character, and an empty list for an
     * empty string. Example: "0aFF" gives [10, -1].
     */
    static List<Byte> hexToBytes(String str) {
        if (str == null) {
            return null;
        } else if (str.length() % 2 != 0) {
            return null;
        } else {
            List<Byte> bytes = new ArrayList<Byte>();

            for (int i=0; i < str.length()/2; i++) {
                char highNibbleChar = str.charAt(2*i);
                char lowNibbleChar = str.charAt(2*i+1);

                byte highNibble = hexDigitValue(highNibbleChar);
                byte lowNibble = hexDigitValue(lowNibbleChar);
                if (highNibble < 0 || lowNibble < 0) {
                    return null;
                }
                // Nibbles are 0 to 15, so the sum fits eight bits. Values above 0x7F wrap to
                // negative Java bytes.
                byte singleByteValue = (byte) ((highNibble << 4) + lowNibble);
                bytes.add(singleByteValue);
            }

            return bytes;
        }

    }

    private static byte hexDigitValue(char ch) {
        if (ch >= '0' && ch <= '9') {
            return (byte)(ch - '0');
        } else if (ch >= 'a' && ch <= 'f') {
            return (byte)(ch - 'a' + 10);
        } else if (ch >= 'A' && ch <= 'F') {
            return (byte)(ch - 'A' + 10);
        } else {
            return -1;
        }
    }

    /**
     * Masking with 0xFF stops sign extension. For example, {10, -1} gives "0AFF". A null array
     * ends in the catch and returns "".
     */
    static String bytesToHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        try {
            for (byte b : data) {
                String hex = Integer.toHexString((b) & 0xFF);
                if (hex.length() < 2) {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }
            return sb.toString().toUpperCase();
        } catch (Exception e1) {
            LogUtils.write("ByteUtil", e1);
            return "";
        }

    }
}
