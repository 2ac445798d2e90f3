package app.util2;

import com.ralrofen.mobile.nc.app.R;

/**
 * View ids inside the dialog layout of DialogResIds. The callers pass the message as the header and the title as
 * the content, so the header goes to the message view and the content to the title view.
 */
public final class DialogViewIds {
    public static final int titleId = R.id.txt_message;
    public static final int messageId = R.id.txt_title;
    public static final int positiveId = R.id.btn_ok;
    public static final int negativeId = R.id.btn_cancel;
}
