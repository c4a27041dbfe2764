/*
 * Connects an input method to a shared Editable and reports each change to a TextStorage. Most
 * editing calls run the BaseInputConnection version, then call notifyEditingStateChanged. That
 * method sends the selection and composing span to the InputMethodManager, sends extracted text
 * when monitoring was requested, and passes the full state to the TextStorage. beginBatchEdit and
 * endBatchEdit count nesting, so edits inside a batch are reported once, when the batch closes.
 * Delete keys and printable keys are applied directly to the editable, and any editor action ends
 * editing.
 */
package com.bosch.app_toolkit.textstorage;

import android.content.Context;
import android.text.DynamicLayout;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

public class InputConnectionAdaptor extends BaseInputConnection {
    public interface TextStorage {
        void updateEditingState(String text, int selectionStart, int selectionEnd,
                                int composingStart, int composingEnd);

        void editingDone();
    }

    private final View view_;
    private final Editable editable_;
    /**
     * Depth of open batch edits; while it is above zero, notifyEditingStateChanged returns without
     * reporting anything.
     */
    private int batch_;
    /**
     * Request saved from a monitoring getExtractedText call; its token tags each extracted-text
     * update pushed to the input method.
     */
    private ExtractedTextRequest request_;
    private InputMethodManager inputMethod_;

    // Layout over the editable, used to extend the selection left on delete
    private final Layout dummyLayout_;
    private final TextStorage textStorage_;

    public InputConnectionAdaptor(View targetView, Editable editable, TextStorage textStorage) {
        super(targetView, true);
        view_ = targetView;
        editable_ = editable;
        batch_ = 0;
        textStorage_ = textStorage;
        request_ = null;

        // A width of Integer.MAX_VALUE means no line is wrapped by width.
        dummyLayout_ =
                new DynamicLayout(
                        editable, new TextPaint(), Integer.MAX_VALUE, Layout.Alignment.ALIGN_NORMAL,
                        1f, 0f, false);

        inputMethod_ = (InputMethodManager)view_.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Reports the current selection and composing span to the input method, pushes extracted text
     * when a monitor request is stored, then sends the whole text and spans to textStorage_. It is
     * skipped while a batch is open. The final reset lifts a negative count back to zero: an
     * unmatched endBatchEdit leaves -1, notifies, and ends at 0.
     */
    private void notifyEditingStateChanged() {
        if (batch_ > 0) {
            return;
        }

        final int selectionStart = Selection.getSelectionStart(editable_);
        final int selectionEnd = Selection.getSelectionEnd(editable_);
        final int composingStart = BaseInputConnection.getComposingSpanStart(editable_);
        final int composingEnd = BaseInputConnection.getComposingSpanEnd(editable_);
        inputMethod_.updateSelection(view_, selectionStart, selectionEnd, composingStart, composingEnd);

        if (request_ != null) {
            ExtractedText extractedText = extractText(request_);
            inputMethod_.updateExtractedText(view_, request_.token, extractedText);
        }

        textStorage_.updateEditingState(editable_.toString(), selectionStart, selectionEnd, composingStart, composingEnd);
        batch_ = 0;
    }

    @Override
    public Editable getEditable() {
        return editable_;
    }

    @Override
    public boolean beginBatchEdit() {
        ++batch_;
        return super.beginBatchEdit();
    }

    /**
     * The base edit finishes before the count drops, so the notification below fires only when the
     * outermost batch closes: begin, begin, commitText, end, end reports once, at the last end.
     */
    @Override
    public boolean endBatchEdit() {
        boolean res = super.endBatchEdit();
        --batch_;
        notifyEditingStateChanged();
        return res;
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        ExtractedText text = extractText(request);

        // With the monitor flag the request is kept, so later edits push updates; any other call
        // stops monitoring.
        if ((flags & InputConnection.GET_EXTRACTED_TEXT_MONITOR) != 0) {
            request_ = request;
        } else {
            request_ = null;
        }

        return text;
    }

    /**
     * Builds a full snapshot, not a delta: partial offsets of -1 mean the whole text is replaced.
     * It returns null for an empty editable, and notifyEditingStateChanged still passes that null
     * on to updateExtractedText.
     */
    private ExtractedText extractText(ExtractedTextRequest request) {
        final int len = editable_.length();
        if (len > 0) {
            ExtractedText extractedText = new ExtractedText();
            extractedText.partialStartOffset = -1;
            extractedText.partialEndOffset = -1;
            // subSequence keeps spans such as styles; toString yields plain characters only.
            if ((request.flags & InputConnection.GET_TEXT_WITH_STYLES) != 0) {
                extractedText.text = editable_.subSequence(0, len);
            } else {
                extractedText.text = editable_.toString();
            }
            extractedText.flags = ExtractedText.FLAG_SINGLE_LINE;
            extractedText.startOffset = 0;
            extractedText.selectionStart = Selection.getSelectionStart(editable_);
            extractedText.selectionEnd = Selection.getSelectionEnd(editable_);
            return extractedText;
        } else {
            return null;
        }
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        boolean res = super.commitText(text, newCursorPosition);
        notifyEditingStateChanged();
        return res;
    }

    @Override
    public boolean commitCorrection(CorrectionInfo correctionInfo) {
        boolean res = super.commitCorrection(correctionInfo);
        notifyEditingStateChanged();
        return res;
    }

    @Override
    public boolean commitCompletion(CompletionInfo text) {
        boolean res = super.commitCompletion(text);
        notifyEditingStateChanged();
        return res;
    }

    @Override
    public boolean finishComposingText() {
        boolean res = super.finishComposingText();
        notifyEditingStateChanged();
        return res;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // Check if we have a selection
        if (Selection.getSelectionStart(editable_) == -1) {
            // With no cursor to delete around, success is reported without editing or notifying.
            return true;
        }
        boolean res = super.deleteSurroundingText(beforeLength, afterLength);
        notifyEditingStateChanged();
        return res;
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        boolean res = super.setComposingRegion(start, end);
        notifyEditingStateChanged();
        return res;
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        // Empty composing text is committed instead, which removes the current composing region
        // rather than leaving an empty one.
        boolean res = text.length() == 0
                ? super.commitText(text, newCursorPosition)
                : super.setComposingText(text, newCursorPosition);
        notifyEditingStateChanged();
        return res;
    }

    @Override
    public boolean setSelection(int start, int end) {
        boolean res = super.setSelection(start, end);
        notifyEditingStateChanged();
        return res;
    }

    /**
     * Limits an index to 0..length; with length 5, -1 becomes 0 and 9 becomes 5.
     */
    private static int clamp(int index, Editable editable) {
        return Math.max(0, Math.min(editable.length(), index));
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        // Only key-down events are handled; releases return false.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            // Normalize the indices; a selection made leftwards (anchor after focus) is taken in order
            final int anchor = clamp(Selection.getSelectionStart(editable_), editable_);
            final int focus = clamp(Selection.getSelectionEnd(editable_), editable_);
            final int selectionStart = Math.min(anchor, focus);
            final int selectionEnd = Math.max(anchor, focus);

            // Example: text "abc" with anchor 3 and focus 1 gives 1..3, so the cursor moves to 1
            // and "bc" is removed, leaving "a".
            if (selectionEnd > selectionStart) {
                // Delete what is selected
                Selection.setSelection(editable_, selectionStart);
                editable_.delete(selectionStart, selectionEnd);
                notifyEditingStateChanged();
                return true;
            } else if (selectionStart > 0) {
                // This branch covers a cursor with nothing selected. With the cursor at 2 in
                // "abc", extendLeft makes the selection 2..1, so after ordering "b" is deleted and
                // the cursor sits at 1.
                try {
                    // Extend the selection left, then delete
                    Selection.extendLeft(editable_, dummyLayout_);
                } catch (java.lang.IndexOutOfBoundsException e) {
                    // Selection.getSelectionStart returns a non-clamped value, which extendLeft
                    // may reject; fall back to selecting the previous character by hand.
                    Selection.setSelection(editable_, selectionStart, selectionStart - 1);
                }
                // The ends are re-read and clamped, since either branch above may leave them
                // reversed.
                final int selectionStart2 = clamp(Selection.getSelectionStart(editable_), editable_);
                final int selectionEnd2 = clamp(Selection.getSelectionEnd(editable_), editable_);
                // The cursor is placed at the lower end before the delete, so it stays where the
                // removed text began.
                Selection.setSelection(editable_, Math.min(selectionStart2, selectionEnd2));
                editable_.delete(Math.min(selectionStart2, selectionEnd2), Math.max(selectionStart2, selectionEnd2));
                notifyEditingStateChanged();
                return true;
            } // else nothing is selected and selectionStart==0 so we have nothing to do
        } else {
            // Insert the character typed in event.
            final int unicodeChar = event.getUnicodeChar();
            if (unicodeChar != 0) {
                // A missing selection (-1) is raised to 0, so the character goes at the start. A
                // selection made leftwards (anchor after focus) is taken in order.
                final int anchor = Math.max(0, Selection.getSelectionStart(editable_));
                final int focus = Math.max(0, Selection.getSelectionEnd(editable_));
                final int selectionStart = Math.min(anchor, focus);
                final int selectionEnd = Math.max(anchor, focus);
                if (selectionEnd != selectionStart) {
                    editable_.delete(selectionStart, selectionEnd);
                }
                // Example: "abc" with 1..2 selected and 'x' typed becomes "axc", with the cursor
                // at 2.
                editable_.insert(selectionStart, String.valueOf((char)unicodeChar));
                Selection.setSelection(editable_, selectionStart + 1, selectionStart + 1);
                notifyEditingStateChanged();
                return true;
            } else {
                // Keys with no printable character go to the base handling.
                return super.sendKeyEvent(event);
            }
        }

        // Reached for a delete with the cursor at 0 or with no selection at all, since a missing
        // selection is clamped to 0.
        return false;
    }

    /**
     * Any editor action, whatever its code, ends editing in textStorage_ and is reported as
     * handled.
     */
    @Override
    public boolean performEditorAction(int action) {
        textStorage_.editingDone();
        return true;
    }
}
