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
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() < 2) {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }
            return sb.toString().toUpperCase();
        } catch (Exception e) {
            LogUtils.write("ByteUtil", e);
            return "";
        }

    }

    /**
     * Splits BER-TLV hex into {tag, value} pairs in their order, without descending into
     * constructed values. An element that runs past the end, or any other malformed element, ends
     * the list. Example: "5A0241119F020100" gives {"5A", "4111"}, {"9F02", "00"}.
     */
    static List<String[]> parseTLV(String hex) {
        List<String[]> elements = new ArrayList<String[]>();
        try {
            int i = 0;
            while (i < hex.length()) {
                int tagEnd = i + 2;
                // A first byte with all five low bits set is followed by more tag bytes, up to one
                // whose top bit is clear.
                if ((Integer.parseInt(hex.substring(i, i + 2), 16) & 0x1F) == 0x1F) {
                    while ((Integer.parseInt(hex.substring(tagEnd, tagEnd + 2), 16) & 0x80) != 0) {
                        tagEnd += 2;
                    }
                    tagEnd += 2;
                }
                int length = Integer.parseInt(hex.substring(tagEnd, tagEnd + 2), 16);
                int valueStart = tagEnd + 2;
                // 81 and 82 say that the length follows in one or two bytes.
                if (length > 0x80) {
                    int lengthBytes = length - 0x80;
                    length = Integer.parseInt(hex.substring(valueStart, valueStart + 2 * lengthBytes), 16);
                    valueStart += 2 * lengthBytes;
                }
                int valueEnd = valueStart + 2 * length;
                if (valueEnd > hex.length()) {
                    break;
                }
                elements.add(new String[]{hex.substring(i, tagEnd).toUpperCase(), hex.substring(valueStart, valueEnd)});
                i = valueEnd;
            }
        } catch (RuntimeException e) {
            LogUtils.write("ByteUtil", e);
        }
        return elements;
    }

    /**
     * One TLV element: the tag, the value's length in bytes (in the 81 or 82 form from 128 bytes
     * on), then the value, all hex.
     */
    static String toTLV(String tag, String value) {
        int length = value.length() / 2;
        String lengthHex;
        if (length < 0x80) {
            lengthHex = String.format("%02X", length);
        } else if (length <= 0xFF) {
            lengthHex = String.format("81%02X", length);
        } else {
            lengthHex = String.format("82%04X", length);
        }
        return tag + lengthHex + value;
    }
}
