package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;

/**
 * Splits a reader's answer into its data and its two-byte status: 9000 is success, any other
 * status is the error of that value.
 */
class ResponseParser {
    private static final String SUCCESS_STATUS = "9000";

    private final String data;
    private final String status;

    /**
     * Throws IllegalArgumentException for an answer shorter than its status.
     */
    ResponseParser(byte[] response) {
        String hex = ByteUtil.bytesToHex(response);
        if (hex.length() < 4) {
            throw new IllegalArgumentException("response too short: " + hex);
        }
        data = hex.substring(0, hex.length() - 4);
        status = hex.substring(hex.length() - 4);
    }

    boolean isSuccess() {
        return SUCCESS_STATUS.equals(status);
    }

    /**
     * The data ahead of the status, as hex; empty when there are none.
     */
    String getData() {
        return data;
    }

    /**
     * Null for a status that names no ErrorCode.
     */
    ErrorCode getErrorCode() {
        return ErrorCode.getEnum(status);
    }

    String getErrorMessage() {
        return status + " " + getErrorCode();
    }
}
