/*
 * Translates a hex progress code from the reader into a ProgressMessage. LandiCommand inherits
 * this class and passes it the hex it receives in onProgress. Each code from c000 to c010 maps to
 * one message, and any other string gives Unknown.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

class ProgressMessageMapper {

    /**
     * The whole string must match, ignoring case. For example, "C00A" gives ICCErrorSwipeCard,
     * while "c00" or "C0000" gives Unknown. The message must be non-null, because equalsIgnoreCase
     * is called on it.
     */
    protected ProgressMessage getProgressMessage(String message) {
        ProgressMessage returnMessage = ProgressMessage.Unknown;

        if (message.equalsIgnoreCase("c000")) {
            returnMessage = ProgressMessage.CardInserted;
        } else if (message.equalsIgnoreCase("c001")) {
            returnMessage = ProgressMessage.ApplicationSelectionStarted;
        } else if (message.equalsIgnoreCase("c002")) {
            returnMessage = ProgressMessage.ApplicationSelectionCompleted;
        } else if (message.equalsIgnoreCase("c003")) {
            returnMessage = ProgressMessage.FirstPinEntryPrompt;
        } else if (message.equalsIgnoreCase("c004")) {
            returnMessage = ProgressMessage.RetrytPinEntryPrompt;
        } else if (message.equalsIgnoreCase("c005")) {
            returnMessage = ProgressMessage.LasttPinEntryPrompt;
        } else if (message.equalsIgnoreCase("c006")) {
            returnMessage = ProgressMessage.PinEntryInProgress;
        } else if (message.equalsIgnoreCase("c007")) {
            returnMessage = ProgressMessage.PinEntrySuccessful;
        } else if (message.equalsIgnoreCase("c008")) {
            returnMessage = ProgressMessage.PinEntryFailed;
        } else if (message.equalsIgnoreCase("c009")) {
            returnMessage = ProgressMessage.PleaseRemoveCard;
        } else if (message.equalsIgnoreCase("c00a")) {
            returnMessage = ProgressMessage.ICCErrorSwipeCard;
        } else if (message.equalsIgnoreCase("c00b")) {
            returnMessage = ProgressMessage.SwipeErrorReswipeMagStripe;
        } else if (message.equalsIgnoreCase("c00c")) {
            returnMessage = ProgressMessage.PleaseInsertCard;
        } else if (message.equalsIgnoreCase("c00d")) {
            returnMessage = ProgressMessage.ContactlessTransactionRevertedToContact;
        } else if (message.equalsIgnoreCase("c00e")) {
            returnMessage = ProgressMessage.MultipleContactlessCardsDetected;
        } else if (message.equalsIgnoreCase("c00f")) {
            returnMessage = ProgressMessage.CardHolderPressedCancelKey;
        } else if (message.equalsIgnoreCase("c010")) {
            returnMessage = ProgressMessage.ErrorReadingContactlessCard;
        }

        // Every lookup is logged, including codes that match nothing.
        LogUtils.write("ProgressMessageMapper", "getProgressMessage::message::" + message + "::returnMessage::" + returnMessage.toString());
        return returnMessage;
    }
}
