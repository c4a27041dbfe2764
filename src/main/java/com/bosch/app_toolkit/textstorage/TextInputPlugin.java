/*
 * Owns one Editable that holds the text being edited and configures the keyboard for it.
 * createInputConnection fills EditorInfo for plain or password text and returns an
 * InputConnectionAdaptor over that same Editable, so keyboard edits land in it and reach the
 * storage. Outside changes arrive through setTextInputEditingState, which either replaces the text
 * and restarts input or only moves the selection. beginTextInputEditing sets the password mode,
 * clears the text for passwords, and forces the next state update to restart input.
 */
package com.bosch.app_toolkit.textstorage;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

public class TextInputPlugin
{
    /**
     * Snapshot of the text and selection pushed from outside; it carries no composing region.
     */
    public static class TextEditState {
        public final String text;
        public final int selectionStart;
        public final int selectionEnd;

        public TextEditState(String text, int selectionStart, int selectionEnd) {
            this.text = text;
            this.selectionStart = selectionStart;
            this.selectionEnd = selectionEnd;
        }
    }

    private final InputMethodManager inputMethod_;
    private boolean isPassword_;
    private boolean needsRestart_;
    private Editable editable_;
    private final InputConnectionAdaptor.TextStorage storage_;

    public TextInputPlugin(View view, final InputConnectionAdaptor.TextStorage storage)
    {
        inputMethod_ = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        storage_ = storage;
        // Password mode is the default until beginTextInputEditing sets it, and the text starts
        // empty.
        isPassword_ = true;
        editable_ = Editable.Factory.getInstance().newEditable("");
    }

    public InputMethodManager getInputMethodManager()
    {
        return inputMethod_;
    }

    public boolean isPassword()
    {
        return isPassword_;
    }

    public InputConnection createInputConnection(View view, EditorInfo outAttrs)
    {
        // Used to configure the keyboard
        // Passwords get neither suggestions nor visible text
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT;

        if (isPassword_) {
            outAttrs.inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            outAttrs.inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }

        outAttrs.hintText = "";
        outAttrs.initialCapsMode = 0;
        // These are placeholders, replaced below with the editable's selection, which is -1 on
        // both ends when it has none, as for the initial empty text.
        outAttrs.initialSelStart = -1;
        outAttrs.initialSelEnd = -1;
        outAttrs.label = "";

        // Done action, without extract UI and without fullscreen mode
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN;

        // IME_FLAG_NO_PERSONALIZED_LEARNING exists from API 26 (O) on, so it is added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
        }

        InputConnectionAdaptor connection =
                new InputConnectionAdaptor(view, editable_, storage_);

        // Report the current selection of the editable
        outAttrs.initialSelStart = Selection.getSelectionStart(editable_);
        outAttrs.initialSelEnd = Selection.getSelectionEnd(editable_);

        return connection;
    }

    public void destroy()
    {

    }

    public void beginTextInputEditing(boolean isPassword)
    {
        this.isPassword_ = isPassword;
        // Only password fields are cleared; plain text stays as it was.
        if (isPassword_)
            this.editable_.clear();
        // Force a restartInput on the next editing state update
        needsRestart_ = true;
    }

    /**
     * Applies the state's selection only if both ends lie within 0..length of the current text.
     * With length 3, a selection of 1..2 is set, but 1..4 removes the selection entirely.
     */
    private void setSelectionFromState(TextEditState textEditState) {
        final int selectionStart = textEditState.selectionStart;
        final int selectionEnd = textEditState.selectionEnd;

        if (selectionStart >= 0 && selectionStart <= editable_.length()
                && selectionEnd >= 0 && selectionEnd <= editable_.length()) {
            Selection.setSelection(editable_, selectionStart, selectionEnd);
        } else {
            Selection.removeSelection(editable_);
        }
    }

    public void setTextInputEditingState(View view, TextEditState textEditState) {
        // The text is replaced when it differs or when a restart is pending, for example right
        // after beginTextInputEditing even if the text is the same.
        if (needsRestart_ ||
                !textEditState.text.equals(editable_.toString())) {
            // Change the text of editable_
            editable_.replace(0, editable_.length(), textEditState.text);
            // The selection is set after the replace, so its bounds are checked against the new
            // length.
            setSelectionFromState(textEditState);

            // restartInput makes the input method drop its state and start again on the view; the
            // pending flag is then cleared.
            inputMethod_.restartInput(view);
            needsRestart_ = false;
        } else {
            final int currentSelectionStart = Selection.getSelectionStart(editable_);
            final int currentSelectionEnd = Selection.getSelectionEnd(editable_);

            if (textEditState.selectionStart != currentSelectionStart ||
                    textEditState.selectionEnd != currentSelectionEnd) {
                setSelectionFromState(textEditState);

                // A missing selection (-1) is reported as 0; the composing span ends pass through
                // as they are.
                inputMethod_.updateSelection(view,
                        Math.max(Selection.getSelectionStart(editable_), 0),
                        Math.max(Selection.getSelectionEnd(editable_), 0),
                        BaseInputConnection.getComposingSpanStart(editable_),
                        BaseInputConnection.getComposingSpanEnd(editable_));
            }
        }
    }
}
