/*
 * Builds a search field that filters theme backgrounds by place name, in Arabic or English. Typing
 * normalizes the text into words and schedules the caller's refresh runnable after a short pause;
 * the keyboard search key runs it at once and hides the keyboard. matches then requires every word
 * to appear in the normalized theme title, in the theme name without its "scene_" prefix, or in
 * extra names loaded once from the theme_places.tsv asset. wrap places the field above the theme
 * grid, and empty adds the no-match message.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** Compact, localized search field for theme backgrounds. */
final class CityThemeSearch {
    private final Context context;
    private final Runnable refresh;
    private final EditText field;
    /**
     * Normalized search words of the current text. It is empty when the field holds no letters or
     * digits, which makes active() false and lets every theme match.
     */
    private String[] words = new String[0];

    /**
     * Matches the combining marks left after NFKD decomposition, plus the Arabic tatweel, so that
     * diacritics and elongation don't affect matching.
     */
    private static final Pattern MARKS = Pattern.compile("[\\p{M}\u0640]+");
    private static final Pattern SEPARATORS =
            Pattern.compile("[^\\p{L}\\p{N}]+");
    /**
     * Lazily loaded map from theme name to normalized alternative names, shared by all instances.
     */
    private static Map<String, String> aliases;

    CityThemeSearch(Context context, Runnable refresh) {
        this.context = context;
        this.refresh = refresh;
        field = new EditText(context);
        TextView prototype = CarUi.text(context, "", 17, false);
        // English is detected by which of the two strings CarUi.tr returns; the result sets the
        // field's layout and text direction.
        boolean english = CarUi.tr(context, "ع", "en").equals("en");
        field.setBackground(CarUi.selectable(context, false));
        field.setHint(CarUi.tr(context,
                "ابحث عن مدينة أو منطقة",
                "Search by city or region")
        );
        field.setTextColor(prototype.getCurrentTextColor());
        // Keeps the RGB of the text colour and sets its alpha to 0xbb, so 0xff112233 becomes
        // 0xbb112233. The search icon is drawn in the same colour.
        int hintColor = prototype.getCurrentTextColor() & 0x00ffffff | 0xbb000000;
        field.setHintTextColor(hintColor);
        field.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        field.setSingleLine(true);
        field.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        field.setLayoutDirection(english
                ? View.LAYOUT_DIRECTION_LTR
                : View.LAYOUT_DIRECTION_RTL);
        field.setTextDirection(english
                ? View.TEXT_DIRECTION_FIRST_STRONG_LTR
                : View.TEXT_DIRECTION_FIRST_STRONG_RTL);
        field.setTypeface(prototype.getTypeface());
        field.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                prototype.getTextSize());
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        int side = CarUi.dp(context, 12);
        field.setPadding(side, 0, side, 0);
        field.setCompoundDrawablePadding(CarUi.dp(context, 9));
        Drawable icon = new SearchIcon(hintColor);
        int iconSize = CarUi.dp(context, 22);
        icon.setBounds(0, 0, iconSize, iconSize);
        field.setCompoundDrawablesRelative(icon, null, null, null);
        field.setTag("theme_city_search");
        // The Search or Done action, or a hardware Enter key, skips the delay, filters at once and
        // closes the keyboard.
        field.setOnEditorActionListener((v, action, event) -> {
            boolean enter = event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (action == EditorInfo.IME_ACTION_SEARCH
                    || action == EditorInfo.IME_ACTION_DONE || enter) {
                updateImmediately();
                dismissKeyboard();
                return true;
            }
            return false;
        });
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(
                    CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(
                    CharSequence s, int start, int before, int count) {
                // words is updated on every keystroke, but cancelling the previous scheduled
                // refresh means a run of keystrokes triggers only one refresh, 120 ms after the
                // last one.
                field.removeCallbacks(refresh);
                String normalized = normalize(s.toString());
                words = normalized.isEmpty()
                        ? new String[0] : normalized.split(" ");
                field.postDelayed(refresh, 120);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        field.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}
            @Override public void onViewDetachedFromWindow(View view) {
                // Drop a pending refresh once the field leaves the window.
                field.removeCallbacks(refresh);
            }
        });
    }

    /**
     * Reads the asset once under the class lock and caches the result, even when reading failed,
     * so a missing or broken asset gives no aliases instead of repeated attempts. Each line is a
     * name, a tab, then the aliases. Lines without a tab or with an empty name are skipped, and a
     * repeated name keeps its last line.
     */
    private static synchronized Map<String, String> aliases(Context context) {
        if (aliases != null) return aliases;
        Map<String, String> map = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("theme_places.tsv"),
                StandardCharsets.UTF_8))) {
            String row;
            while ((row = reader.readLine()) != null) {
                int tab = row.indexOf('\t');
                if (tab > 0) map.put(row.substring(0, tab),
                        normalize(row.substring(tab + 1)));
            }
        } catch (IOException e) {
            Log.w("MyCar", "Theme place names unavailable", e);
        }
        aliases = map;
        return map;
    }

    /**
     * Lowercases the text, splits accented letters into base letter and mark, strips the marks,
     * and folds ى into ي and ة into ه. Each run of characters that are not letters or digits then
     * becomes one space. Example: "Al-Khobår  City" becomes "al khobar city".
     */
    private static String normalize(String value) {
        String decomposed = Normalizer.normalize(
                value.toLowerCase(Locale.ROOT),
                Normalizer.Form.NFKD);
        decomposed = MARKS.matcher(decomposed).replaceAll("")
                .replace('ى', 'ي').replace('ة', 'ه');
        return SEPARATORS.matcher(decomposed).replaceAll(" ").trim();
    }

    private void updateImmediately() {
        field.removeCallbacks(refresh);
        refresh.run();
    }

    /**
     * True when the field holds at least one searchable word.
     */
    boolean active() { return words.length != 0; }

    void dismissKeyboard() {
        // Does nothing unless the field has focus; otherwise it hides the keyboard for the field's
        // window and then clears the field's focus.
        if (!field.hasFocus()) return;
        InputMethodManager input = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null) {
            input.hideSoftInputFromWindow(field.getWindowToken(), 0);
        }
        field.clearFocus();
    }

    void empty(LinearLayout layout) {
        TextView empty = CarUi.text(context,
                CarUi.tr(context,
                        "ما لقينا ثيمات تطابق البحث",
                        "No themes match your search"),
                16, false);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(0, CarUi.dp(context, 18), 0, CarUi.dp(context, 18));
        layout.addView(empty, new LinearLayout.LayoutParams(
                -1, -2));
    }

    /**
     * Each word must occur as a substring, so an empty query matches everything and "riy" matches
     * "riyadh". Example: the theme name "scene_riyadh" is looked up as "riyadh" in the alias map.
     * Its stored aliases were already normalized when loaded and are appended to the searchable
     * text as they are.
     */
    boolean matches(String themeName, String localizedTitle) {
        if (themeName.startsWith("scene_")) {
            themeName = themeName.substring("scene_".length());
        }
        String built = aliases(context).get(themeName);
        String searchable = normalize(localizedTitle + " " + themeName)
                + (built == null ? "" : " " + built);
        for (String word : words) {
            if (!searchable.contains(word)) return false;
        }
        return true;
    }

    /**
     * Returns the view to show in place of the grid: the field at a fixed dp(46) height with a
     * dp(6) gap below it, and the grid taking all the remaining height.
     */
    LinearLayout wrap(ScrollView grid) {
        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setFocusableInTouchMode(true);
        LinearLayout.LayoutParams fieldParams =
                new LinearLayout.LayoutParams(-1, CarUi.dp(context, 46));
        fieldParams.bottomMargin = CarUi.dp(context, 6);
        wrapper.addView(field, fieldParams);
        wrapper.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        return wrapper;
    }

    /**
     * Draws a magnifier as a stroked circle with a diagonal handle, all scaled to the smaller side
     * of its bounds.
     */
    private static final class SearchIcon extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SearchIcon(int color) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override public void draw(Canvas canvas) {
            float side = Math.min(getBounds().width(), getBounds().height());
            float x = getBounds().left, y = getBounds().top;
            paint.setStrokeWidth(side * 0.085f);
            // With a 44 px side, the stroke is about 3.7 px and the ring radius about 11.9 px. The
            // handle starts at 0.63 of the side, just past the ring's edge at about 0.62 along the
            // diagonal, and runs to 0.88.
            float radius = side * 0.27f;
            canvas.drawCircle(x + side * 0.43f,
                    y + side * 0.43f, radius, paint);
            canvas.drawLine(x + side * 0.63f, y + side * 0.63f,
                    x + side * 0.88f, y + side * 0.88f, paint);
        }

        @Override public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override public void setColorFilter(ColorFilter value) {
            paint.setColorFilter(value);
            invalidateSelf();
        }

        /**
         * Translucent, because only the strokes are painted and the rest of the bounds stays
         * transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
