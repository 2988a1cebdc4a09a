package net.java.dalvinix.communicator.impl.protocol.sip;

import javax.sip.Dialog;
import javax.sip.DialogState;

/**
 * Helpers for the dialogs that event subscriptions share with calls.
 */
public class EventPackageUtils
{
    /**
     * Tells, once the BYE of a dialog is answered, whether the dialog lives on
     * because a subscription still uses it (RFC 3515 REFER).
     */
    public static boolean processByeThenIsDialogAlive(Dialog dialog)
    {
        DialogState state = (dialog == null) ? null : dialog.getState();
        return state != null && state != DialogState.TERMINATED;
    }
}
