/*
 * TextWatcher that runs the given Runnable on every text change and ignores the before and after
 * callbacks.
 */
package com.brarifen.pro;

import android.text.Editable;
import android.text.TextWatcher;

/** Runs the refresh callback whenever the text changes. */
class RefreshingTextWatcher implements TextWatcher {
    final HereBridge kit;
    final Runnable refresh;

    RefreshingTextWatcher(HereBridge kit, Runnable refresh) {
        this.kit = kit;
        this.refresh = refresh;
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    /**
     * Fires for each edit, including programmatic setText, so refresh runs once per change.
     */
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        refresh.run();
    }

    @Override public void afterTextChanged(Editable editable) {}
}
