/*
 * The outcome stored under Parameter.ResponseCode; only an Error map also carries an ErrorCode.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum ResponseCode {
    Success,
    Error
}
