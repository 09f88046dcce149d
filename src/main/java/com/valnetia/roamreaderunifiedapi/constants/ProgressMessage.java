package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Progress reported by the reader while a command runs (its codes c000 to c010, in order), and by
 * the library itself.
 */
public enum ProgressMessage {
    CardInserted,
    ApplicationSelectionStarted,
    ApplicationSelectionCompleted,
    FirstPinEntryPrompt,
    RetrytPinEntryPrompt,
    LasttPinEntryPrompt,
    PinEntryInProgress,
    PinEntrySuccessful,
    PinEntryFailed,
    PleaseRemoveCard,
    ICCErrorSwipeCard,
    SwipeErrorReswipeMagStripe,
    PleaseInsertCard,
    ContactlessTransactionRevertedToContact,
    MultipleContactlessCardsDetected,
    CardHolderPressedCancelKey,
    ErrorReadingContactlessCard,
    /**
     * The communication library could not take the command now.
     */
    DeviceBusy,
    /**
     * Firmware download progress; the additional message is "sent/total".
     */
    UpdatingFirmware,
    Unknown
}
