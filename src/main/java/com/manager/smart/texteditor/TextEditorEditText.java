/*
 * An EditText that opts out of autofill and wraps the input connection handed to keyboards. A
 * single-character delete that would fall before the start or past the end of the text is turned
 * into a DEL or FORWARD_DEL key press instead of a plain text edit, so key handling on the view
 * still sees it.
 */
package com.manager.smart.texteditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class TextEditorEditText extends EditText {
    public TextEditorEditText(Context context) {
        super(context);
    }

    public TextEditorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextEditorEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
    @Override
    public int getAutofillType() {
        // AUTOFILL_TYPE_NONE keeps the autofill framework from offering to fill the editor's
        // contents; the lint suppression covers builds whose minimum API predates this method.
        return AUTOFILL_TYPE_NONE;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        // The wrapper is created mutable, and every call it does not override goes straight to the
        // stock connection returned above.
        return new KeyInterceptingInputConnection(conn, true);
    }

    // Deletions at the start or end of the text are sent as DEL / FORWARD_DEL key events.
    class KeyInterceptingInputConnection extends InputConnectionWrapper {
        public KeyInterceptingInputConnection(InputConnection target,
                boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // getSelectionStart and length come from the enclosing EditText. Example: with the
            // caret at 0, a backspace asks to remove 1 character before and 0 after, so a DEL
            // down/up pair is sent.
            if (beforeLength == 1 && afterLength == 0 && getSelectionStart() == 0) {
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            } else if (beforeLength == 0 && afterLength == 1 && getSelectionStart() == length()) {
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_FORWARD_DEL));
            }

            // Every other deletion, including any with a selection away from the edges, goes to
            // the wrapped connection unchanged.
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }
}
