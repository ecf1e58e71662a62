/*
 * Applies IME flags to EditText fields so the soft keyboard stays out of fullscreen and extract
 * mode.
 */
package com.brarifen.pro;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

final class InputBehavior {
    static final int IME_FLAGS = EditorInfo.IME_FLAG_NO_FULLSCREEN
            | EditorInfo.IME_FLAG_NO_EXTRACT_UI;

    private InputBehavior() {
    }

    public static void configure(EditText field) {
        // OR-ing keeps any options already set on the field, such as its action, and adds the two
        // flags.
        field.setImeOptions(field.getImeOptions() | IME_FLAGS);
    }

    static EditText editor(Context context) {
        EditText field = new EditText(context);
        configure(field);
        return field;
    }
}
