package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Enum class which contains the error codes.
 */
public enum ErrorCode {
    /**
     * Error indicating the audio waveform data could not be decoded.
     */
    FailedToDecodeAudioWaveform(0x03),
    /**
     * Error indication that there was not enough memory.
     */
    NotEnoughMemory(0x04),
    /**
     * Error indicating that a timeout has occurred.
     */
    ReaderTimeout(0x05),
    /**
     * Error indicating that the byte format is not correct.
     */
    ByteFormatError(0x06),
    /**
     * Error indicating that the data format is not correct.
     */
    FrameFormatError(0x07),
    /**
     * Unknown error.
     */
    UnknownError(0x08),
    /**
     * Error indicating that there was an issue transmitting the data.
     */
    AudioTrackWriteDataError(0x09),
    /**
     * Error indicating that there was an issue receiving the data.
     */
    AudioRecordReadDataError(0x010),
    /**
     * Error indicating the exchanged state is in an error state.
     */
    ExchageStateError(0x011),
    /**
     * Error indicating that there was some invalid data in the reponse.
     */
    InvalidCommandResponse(0x012),

    /**
     * Error indicating the command it not supported by the reader.
     */
    NOT_SUPPORTED_BY_READER(0x9901),
    /**
     * Error indicating mandatory parameters are missing.
     */
    MISSING_MANDATORY_PARAMETERS(0x9902),
    /**
     * Error indicating the KSN could not be read from the device.
     */
    ERROR_READING_KSN(0x9903),
    /**
     * Error indicating that the version could not be read from the device.
     */
    ERROR_READING_VERSION(0x9904),
    /**
     * Error indicating that the device could not get the KSN.
     */
    G4X_FAILED_TO_GET_KSN(0x9910),
    /**
     * Error indicating that the device could not decode the swipe data.
     */
    G4X_DECODE_SWIPE_FAIL(0x9911),
    /**
     * Error indicating that the device could not decode the tap data.
     */
    G4X_DECODE_TAP_FAIL(0x9912),
    /**
     * Error indicating that there was a CRC error on the returned data.
     */
    G4X_DECODE_CRC_ERROR(0x9913),
    /**
     * Error indicating that there was a comm error on the returned data.
     */
    G4X_DECODE_COMM_ERROR(0x9914),
    /**
     * Error indicating that the card is not supported.
     */
    G4X_DECODE_CARD_NOT_SUPPORTED(0x9915),
    /**
     * Error indicating that the failure cause is unknown.
     */
    G4x_DECODE_UNKNOWN_ERROR(0x9916),
    /**
     * Error indicating that the reader was interrupted.
     */
    ReaderInterrupted(0x9917),
    /**
     * Error indicating a general reader error.
     */
    ReaderGeneralError(0x9918),
    /**
     * Error indicating the card reader is not connected.
     */
    CardReaderNotConnected(0x9919),

    /**
     * Error indicating that invalid transmitted data length was received.
     */
    InvalidTransmittedDataLength(0x8E02),
    /**
     * Error indicating that instruction specified was not supported by this reader.
     */
    InstructionNotSupportedByThisReader(0x8E04),
    /**
     * Error indicating an invalid parameter was specified for the operation.
     */
    InvalidParameters(0x8E05),
    /**
     * Error indicating the command was not a valid one at this point.
     */
    CommandNotValidAtThisPoint(0x8E09),
    /**
     * Error indicating a timeout has expired.
     */
    TimeoutExpired(0x8E0A),
    /**
     * Error indicating that the Command Was Cancelled Upon Receipt Of A Cancel Wait Command.
     */
    CommandCancelledUponReceiptOfACancelWaitCommand(0x8E0B),
    /**
     * Error indicating that there was a general card reader error.
     */
    CardReaderGeneralError(0x8E81),
    /**
     * Error indicating that background magnetic card reading is in the wrong state for the command that was issued.
     */
    BackgroundMagneticCardReadingIsInTheWrongStateForTheCommandThatWasIssued(0x8E0C),
    /**
     * Error indicating that there is no background magnetic card data available.
     */
    NoBackgroundMagneticCardDataAvailable(0x8E0D),
    /**
     * EMV related error. This error indicates that mandatory EMV TLV data is missing.
     */
    MandatoryEMVTLVDataMissing(0xC100),
    /**
     * EMV related error. This error indicates free storage is full.
     */
    StorageFull(0xC101),
    /**
     * EMV related error. This error indicates an unknown card or card error.
     */
    NonEMVCardOrCardError(0xC102),
    /**
     * EMV related error. This error indicates that no mutually supported AIDs were found.
     */
    NoMutuallySupportedAIDs(0xC103),
    /**
     * EMV related error. This error indicates that the AID is not in the list of mutually supported AIDs.
     */
    AIDNotInListOfMutuallySupportedAIDs(0xC104),
    /**
     * EMV related error. This error indicates that the DOL is not configured.
     */
    DOLNotConfigured(0xC105),
    /**
     * EMV related error. This error indicates that the RSA key could not be found.
     */
    RSAKeyNotFound(0xC106),
    /**
     * EMV related error. This error indicates no RSA keys are available.
     */
    NoRSAKeysAvailable(0xC107),
    /**
     * EMV related error. This error indicates that the RSA key supplied is a duplicate key.
     */
    DuplicateRSAKey(0xC108),
    /**
     * EMV related error. This error indicates that the AID supplied is a duplicate AID.
     */
    DuplicateAID(0xC109),
    /**
     * EMV related error. This error indicates that the Application is Blocked.
     */
    ApplicationBlocked(0xC10A),
    /**
     * EMV related error. This error indicates that the Card is Blocked.
     */
    CardBlocked(0xC10B),
    /**
     * EMV related error. This error indicates a contactless transaction failure which may be attempted over a contact interface.
     */
    RevertedContactlessTransactionHasFailedButMayBeAttemptedOverAContactInterface(0xC184),
    /**
     * EMV related error. This error indicates an ICC has been inserted but contact interface was disabled.
     */
    ICCHasBeenInsertedButInsertionWasDisabled(0xC185),
    /**
     * EMV related error. This error indicates that contactless is not permitted for this transaction.
     */
    ContactlessNotPermitted(0xC186),
    /**
     * EMV related error. This error indicates Contactless Application Error.
     */
    ContactlessApplicationError(0xC187),
    /**
     * EMV related error. This error indicates that the external device should update the display and restart contactless processing.
     */
    ExternalDeviceShouldUpdateTheDisplayAndRestartContactlessProcessing(0xC188),
    /**
     * EMV related error. This error indicates that errors exist in the risk parameter records submitted using tag DF6B.
     */
    ErrorsExistInTheRiskParameterRecordsSubmittedUsingTagDF6B(0xC189),
    /**
     * EMV related error. This error indicates that the reverted contactless transaction has failed and may be attempted using the contact ICC only, but PIN pad ICC processing is not enabled.
     */
    RevertedContactlessTransactionHasFailedAndMayBeAttemptedUsingContactICCOnlyButPINPadICCProcessingIsNotEnabled(0xC18A),

    /**
     * Error code 0x8E90 (36496 dec) Card expired.
     */
    CardExpired(0x8E90),
    /**
     * Error code 0x8E91 (36497 dec) Card not yet valid.
     */
    CardNotYetValid(0x8E91),
    /**
     * Error code 0x8E92 (36498 dec) Invalid track data.
     */
    InvalidTrackData(0x8E92),
    /**
     * Error code 0x8E93 (36499 dec) Command specified is not valid at this point.
     */
    CommandNotValidAtThisPointE2E(0x8E93),

    /**
     * Error code 0x8F01 Fleet Card PIN verification failed.
     */
    FleetCardPINVerificationFailed(0x8F01),
    /**
     * Error code 0x8F02 Fleet Card encryption key is not available.
     */
    FleetCardEncryptionKeyNotAvailable(0x8F02),

    /**
     * Error code 0x8F03 TDES DUKPT Key Not Found.
     */
    TDESDUKPTKeyNotFound(0x8F03),

    /**
     * Error code 0x8F04 TDES DUKPT PIN encryption or MAC calculation failed.
     */
    TDESDUKPTPINEncryptionORMACCalculationFailed(0x8F04),

    /**
     * Error code 0x8F05 TDES DUKPT key injection failed.
     */
    TDESDUKPTKeyInjectionFailed(0x8F05),

    /**
     * Error code 0x8F06 TDES DUKPT PIN change failed to complete successfully.
     */
    TDESDUKPTPINChangeFailedToCompleteSuccessfully(0x8F06),

    /**
     * Error code 0x8F07 Secure Area already exists.
     */
    SecureAreaAlreadyExists(0x8F07),

    /**
     * Error code 0x8F0A Master or Session key not found.
     */
    MasterOrSessionKeyNotFound(0x8F0A),

    /**
     * Error code 0x8F0B Master or Session PIN encryption failed.
     */
    MasterOrSessionPINEncryptionFailed(0x8F0B),

    /**
     * Error code 0x8F0C Master or Session KCV does not match.
     */
    MasterOrSessionKCVDoesnotMatch(0x8F0C),

    /**
     * Error code 0x8F0D SHA1 checksum does not match.
     */
    SHA1ChecksumDoesnotMatch(0x8F0D),

    /**
     * Error code 0x8F0E SHA1 Calculation failed.
     */
    SHA1CalculationFailed(0x8F0E),

    /**
     * Error code 0x8F10 PAN decryption failed.
     */
    PANDecryptionFailed(0x8F10),

    /**
     * Card Swipe issue.
     */
    TRACK_READ_ERROR(0x9920),
    
    // PCI Errors
    
    /**
     * Pin pad failure.
     */
    PIN_PAD_FAILURE(0x8E00),

    /**
     * PIN entry aborted.
     */
    PIN_ENTRY_ABORTED(0xFFFF),

    /**
     * No PIN SSA handle.
     */
    NO_SSAHANDLE(0xC181),
    /**
     * Timeout SSA handle.
     */
    TIMEOUT_SSAHANDLE(0xC180),
    /**
     * PIN verification failed.
     */
    PIN_VERIFICATION_FAILED(0x63CF),
    /**
     * PIN try limit exceeded.
     */
    PIN_TRY_LIMIT_EXCEEDED1(0x6983),
    /**
     * PIN try limit exceeded.
     */
    PIN_TRY_LIMIT_EXCEEDED2(0x6984),
    /**
     * PIN entry cancelled.
     */
    PIN_ENTRY_CANCELLED(0x8E0B),

    /* firmware update error code define */
    DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE(-1),
    /**
     * Firmware download codes are negative, so they never collide with the positive reader codes
     * declared above.
     */
    DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS(-2),
    DOWNLOAD_ERROR_HANDSHAKE_FAILED(-3),
    DOWNLOAD_ERROR_FILEPATH_WRONG(-4),
    DOWNLOAD_ERROR_FILE_OPERATE_FAILED(-5),
    DOWNLOAD_ERROR_DEVICE_NOT_OPEN(-6),
    DOWNLOAD_ERROR_IS_DOWNLOADING_STATE(-7),
    DOWNLOAD_ERROR_NO_RESPOND_ACK(-8),
    DOWNLOAD_ERROR_WRONG_FRAM(-9),
    DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE(-10),
    DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED(-11),
    DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT(-12),
    DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR(-13),
    DOWNLOAD_ERROR_SUSPEND_OK(-14),
    DOWNLOAD_ERROR_SUSPEND_FAILED(-15),

    /**
     * Error code unknown.
     */
    DOWNLOAD_ERROR_UNKNOWN_ERROR(-100);

	/**
	 * Held as a long although the constructor takes an int. The int widens with its sign kept, so
	 * -1 stays -1 and 0x8E0B stays 36363.
	 */
	private long errorCodeValue;

	/**
	 * Values need not be unique: 0x8E0B is declared both for
	 * CommandCancelledUponReceiptOfACancelWaitCommand and for PIN_ENTRY_CANCELLED.
	 */
	ErrorCode(int errorCodeValue) {
		this.errorCodeValue = errorCodeValue;
	}

	/**
	 * Raw numeric code as declared, negative for the firmware download errors.
	 */
	public long getErrorCodeValue() {
		return errorCodeValue;
	}

	/**
	 * Linear scan in declaration order, so the first match wins. 0x8E0B therefore always resolves
	 * to CommandCancelledUponReceiptOfACancelWaitCommand, never PIN_ENTRY_CANCELLED. An unlisted
	 * value returns null rather than throwing.
	 */
	public static ErrorCode getEnum(long val) {
		for (ErrorCode type : ErrorCode.values()) {
			if (type.getErrorCodeValue() == val){
				return type;
			}
		}
		return null;
	}

	/**
	 * Same lookup as getEnum(long), with the text read as hexadecimal. "8E0B" gives 0x8E0B and
	 * "10" gives 16. A null string returns null, and an unmatched number also returns null.
	 */
	public static ErrorCode getEnum(String val){
		if (val != null) {
		    // Base 16 with no prefix. An empty string, a "0x" prefix or any non-hex character
		    // makes Long.parseLong throw NumberFormatException, which is not caught here. A
		    // leading minus is accepted, so "-1" yields DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE.
		    long longVal = Long.parseLong(val, 16);
		    for (ErrorCode type : ErrorCode.values()) {
			    if (type.getErrorCodeValue() == longVal){
				    return type;
			    }
		    }
        }
		return null;
	}

	/**
	 * Upper-case hex text of the code without a prefix. For positive codes, getEnum(String) maps
	 * this text back to the same value.
	 */
	public String getValue() {
	    String value;
	    // Codes above 0xFF need more than two hex digits. The width is a zero-padded minimum, so
	    // 0x09 gives "09", 0x100 gives "0100" and 0x63CF gives "63CF".
	    if (errorCodeValue > 255) {
            value = String.format("%04X", errorCodeValue);
        } else {
            value = String.format("%02X", errorCodeValue);
        }
	    return value;
    }

}
