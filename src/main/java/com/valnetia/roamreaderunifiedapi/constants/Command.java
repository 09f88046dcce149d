package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Enum class which represents the supported commands.
 */
public enum Command {
    /**
     * Command used to read the KSN from the device.
     */
    RetrieveKSN,
    /**
     * Command used to reset the device.
     */
    ResetDevice,
    /**
     * Command used to read the version riding the device.
     */
    ReadVersion,
    /**
     * Command used to read the capabilities and API which define what the device is capable of.
     */
    ReadCapabilities,
    /**
     * Command used to read a magnetic card.
     */
    WaitForMagneticCardSwipe,
    /**
     * Command to stop the device from waiting for a card swipe.
     */
    StopWaitingForMagneticCardSwipe,
    /**
     * Commands the device to generate a beep.
     */
    GenerateBeep,
    /**
     * This command can be issued to cancel any pending EMV transaction/ command that was issued.
     */
    CancelWait,
    /**
     * Command used to check the status of the encrypted data.
     */
    EncryptedDataStatus,
    /**
     * Command used to load the supported AIDs (Application IDentifiers) to the device.
     */
    SubmitAIDsList,
    /**
     * Command used to load the supported contactless AIDs (Application IDentifiers) to the device.
     */
    SubmitContactlessAIDsList,
    /**
     * Command used to clear the saved AIDs from the device.
     */
    ClearAIDsList,
    /**
     * Command used to load the RSA public key to the device.
     */
    SubmitPublicKey,
    /**
     * Command used to revoke a RSA public key from the device.
     */
    RevokePulicKey,
    /**
     * Command used to clear all of the public keys that have been loaded into the device.
     */
    ClearPublicKeys,
    /**
     * Command used to define the settings such as the language displayed on the device.
     */
    ConfigureUserInterfaceOptions,
    /**
     * Sets the amount DOL data.
     */
    ConfigureAmountDOLData,
    /**
     * Sets the online response DOL data.
     */
    ConfigureOnlineDOLData,
    /**
     * Sets the response DOL data.
     */
    ConfigureResponseDOLData,
    /**
     * Used to signal the device to start an EMV transaction.
     */
    EMVStartTransaction,
    /**
     * Sets the final selected application data when the EMVStartTransaction command returns the results of PSE.
     */
    EMVFinalApplicationSelection,
    /**
     * Sets the EMV transaction data to the reader.
     */
    EMVTransactionData,
    /**
     * Command used to allow the device to continue the EMV transaction.
     */
    EMVCompleteTransaction,
    /**
     * Stops or completes an EMV transaction.
     */
    EMVTransactionStop,
    /**
     * Allows the API to send a raw command to the device.
     */
    RawCommand,
    /**
     * Turns on or off the display.
     */
    DisplayControl,
    /**
     * Commands the display to show text.
     */
    DisplayText,
    /**
     * Turns the keypad on or off.
     */
    KeyPadControl,
    /**
     * Requests the keypad data entry.
     */
    ReadKeypad,
    /**
     * Sets the session key to the device.
     */
    LoadSessionKey,
    /**
     * Sets the online response DOL data for contactless.
     */
    ConfigureContactlessOnlineDOLData,
    /**
     * Sets the response DOL data for contactless.
     */
    ConfigureContactlessResponseDOLData,

    /**
     * Starts to update firmware
     */
    UpdateFirmware,
    /**
     * Set the device into firmware update
     */
    EnableFirmwareUpdateMode,

    /**
     * Sets configuration to contactless device.
     */
    ConfigureContactlessTransaction,

    /**
     * Get battery information from the device
     */
    BatteryInfo,

    /**
     * Get device statistics information from  the device
     */
    DeviceStatistics,

    /**
     * Enable  contactless
     */
    EnableContactless,

    /**
     * Disable  contactless
     */
    DisableContactless
}
