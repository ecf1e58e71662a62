/*
 * Shows a full-screen dialog where the user enters a VIN and a registration serial for the current
 * maintenance vehicle, saves them in private preferences under keys prefixed with that vehicle,
 * and can decode the VIN through the NHTSA vPIC web service. The constructor loads the stored
 * values, and show() builds the views. render(), save() and lookup() all share the cachedVin and
 * data fields, and specs appear only while the typed VIN equals cachedVin. A generation counter,
 * bumped on edits, on dismissal and on each lookup, lets a background lookup drop results that
 * arrive stale. show() must run before save, lookup or render, since they use the views it
 * creates.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vehicle registration details for the active vehicle. All identifiers are
 * stored on the device under a key namespaced by the maintenance vehicle.
 * Only the VIN is sent, and only when a lookup is requested.
 */
final class VehicleProfile {
    final Activity activity;
    final Dialog dialog;
    final SharedPreferences store;
    /**
     * Key prefix taken from MaintenanceStore.vehicle; every stored entry is model + "." + name, so
     * each vehicle keeps its own VIN, serial and specs.
     */
    final String model;
    LinearLayout root;
    EditText vin;
    EditText serial;
    TextView title;
    TextView status;
    TextView fetch;
    LinearLayout specs;
    /**
     * The VIN the specs in data belong to; data is an empty object when nothing has been decoded.
     */
    String cachedVin;
    JSONObject data;
    /**
     * Counts events that invalidate an in-flight lookup; a lookup callback applies its result only
     * if the counter still equals the value it captured.
     */
    int generation;

    VehicleProfile(Activity activity) {
        this.activity = activity;
        this.model = MaintenanceStore.vehicle(this.activity);
        store = this.activity.getSharedPreferences("vehicle_details_v1", Context.MODE_PRIVATE);
        dialog = new Dialog(this.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A missing spec entry reads as the empty string, which the JSONObject constructor
        // rejects, so a first run or an unreadable value falls back to an empty object.
        cachedVin = stored("vin");
        try {
            data = new JSONObject(stored("spec"));
        } catch (JSONException e) {
            data = new JSONObject();
        }
    }

    /**
     * Rebuilds the whole layout on each call and reassigns the view fields that render, save,
     * lookup and note rely on.
     */
    void show() {
        root = column();
        root.setPadding(dp(18), dp(10), dp(18), dp(10));
        root.setBackgroundColor(0xff041d20);
        LinearLayout header = row();
        title = text(tr("بيانات سيارتي", "My vehicle details"), 32, true);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(ServiceSettingsUi.button(activity, "←", "vehicle_profile_close", false, dialog::dismiss));
        root.addView(header);
        root.addView(text(MaintenanceUi.vehicleName(activity, model), 20, false));
        ScrollView scroll = new ScrollView(activity);
        AppsUi.hideIndicator(scroll);
        LinearLayout body = column();
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Panels sit side by side only when the screen is at least 700dp wide and in landscape;
        // e.g. 1920x1080 at 960dp gives a row where each panel has width 0 and weight 1, splitting
        // the space evenly.
        boolean wide = activity.getResources().getConfiguration().screenWidthDp >= 700 && metrics.widthPixels > metrics.heightPixels;
        LinearLayout panels = wide ? row() : column();
        panels.setGravity(Gravity.TOP);
        body.addView(panels);
        LinearLayout ids = panel(tr("أرقام المركبة", "Vehicle identifiers"));
        vin = field(ids, true);
        serial = field(ids, false);
        // The saved VIN is filled in before the text watcher below is attached, so loading it does
        // not bump generation or re-render.
        vin.setText(cachedVin);
        serial.setText(stored("serial"));
        fetch = action(ids, tr("جلب المواصفات من VIN", "Look up VIN"), "profile_fetch", this::lookup, true);
        action(ids, tr("حفظ البيانات", "Save details"), "profile_save", () -> save(), false);
        status = text("", 15, false);
        status.setVisibility(View.GONE);
        ids.addView(status);
        LinearLayout spec = panel(tr("مواصفات السيارة", "Vehicle specifications"));
        specs = column();
        spec.addView(specs);
        for (LinearLayout value : new LinearLayout[]{ids, spec}) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(wide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, wide ? 1f : 0f);
            params.setMargins(dp(4), dp(8), dp(4), dp(4));
            panels.addView(value, params);
        }
        // The first render happens here; later renders come from edits, save and a successful
        // lookup.
        render();
        vin.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            // Any edit invalidates a running lookup, re-enables the button that lookup disabled,
            // hides the old status, and redraws so specs vanish once the text no longer matches
            // cachedVin.
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                generation++;
                fetch.setEnabled(true);
                status.setVisibility(View.GONE);
                render();
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        disclosure(body, true);
        disclosure(body, false);
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        dialog.setContentView(root);
        // Dismissal also bumps generation, so a lookup that finishes after the dialog closes is
        // ignored.
        dialog.setOnDismissListener(value -> generation++);
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // Copies the activity's system UI flags so the dialog keeps the same bar visibility as the
        // screen behind it.
        window.getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
        // The keyboard stays hidden until a field is tapped, and the window resizes rather than
        // being covered when it opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setLayout(-1, -1);
    }

    /**
     * Adds a label row with a help entry, then a single-line, left-to-right monospace input. The
     * VIN variant forces capitals through both the keyboard flag and an AllCaps filter, and the
     * filter also uppercases pasted text.
     */
    EditText field(LinearLayout parent, boolean vinField) {
        String label = tr(vinField ? "رقم الهيكل VIN" : "الرقم التسلسلي", vinField ? "Vehicle identification number (VIN)" : "Registration serial number");
        LinearLayout labelRow = row();
        labelRow.addView(text(label, 19, true));
        AlertGuide.help(activity, labelRow, vinField ? "vin_help" : "serial_help", label, tr(vinField
                ? "تجد رقم الهيكل أسفل الزجاج الأمامي جهة السائق أو على ملصق إطار باب السائق. يتكون من ١٧ حرفًا ورقمًا. عند الجلب يُرسل رقم الهيكل فقط إلى NHTSA."
                : "انقل الرقم التسلسلي من رخصة السير السعودية (الاستمارة). يُحفظ على المسجل مع بيانات السيارة.",
                vinField ? "Find the 17-character VIN at the driver-side windshield or door jamb. Lookup sends only the VIN to NHTSA."
                : "Enter the serial number printed on the Saudi vehicle registration. It is saved locally with this vehicle."));
        parent.addView(labelRow);
        EditText edit = new EditText(activity);
        edit.setSingleLine();
        edit.setContentDescription(vinField ? "profile_vin" : "profile_serial");
        edit.setTextDirection(View.TEXT_DIRECTION_LTR);
        edit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        edit.setInputType(vinField ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS : InputType.TYPE_CLASS_TEXT);
        edit.setFilters(vinField ? new InputFilter[]{new InputFilter.AllCaps()} : new InputFilter[0]);
        edit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        edit.setTextColor(Color.WHITE);
        edit.setTextSize(20);
        edit.setMinHeight(dp(48));
        edit.setTypeface(Typeface.MONOSPACE);
        edit.setPadding(dp(12), 0, dp(12), 0);
        edit.setBackground(MaintenancePanel.shape(activity, 0xff08272b, 0xff54888a));
        parent.addView(edit);
        return edit;
    }

    /**
     * Rebuilds the spec list from data, or shows a prompt when the typed VIN differs from
     * cachedVin or nothing has been decoded yet.
     */
    void render() {
        specs.removeAllViews();
        if (!current().equals(cachedVin) || data.length() == 0) {
            specs.addView(text(tr("أدخل رقم الهيكل ثم اضغط جلب المواصفات", "Enter a VIN and tap Look up VIN"), 18, false));
            return;
        }
        // Missing trailing parts leave spaces that trim removes; a value that ends up empty is
        // skipped by value().
        value(tr("السيارة", "Vehicle"), (data.optString("Make") + " " + data.optString("Model") + " " + data.optString("ModelYear") + " " + data.optString("Trim")).trim());
        String engine = data.optString("DisplacementL");
        String cylinders = data.optString("EngineCylinders");
        // Joins the known parts: engine "2.0" and cylinders "4" give "2.0 L · 4 cylinders", and
        // cylinders alone give "4 cylinders" with no separator.
        value(tr("المحرك", "Engine"), (engine.isEmpty() ? "" : engine + tr(" لتر", " L")) + ((!engine.isEmpty() && !cylinders.isEmpty()) ? " · " : "") + (cylinders.isEmpty() ? "" : cylinders + tr(" سلندر", " cylinders")));
        String drive = data.optString("DriveType");
        // Only FWD and AWD prefixes, Gasoline, Sedan/Saloon and CHICAGO get translated labels;
        // every other value is shown exactly as returned.
        value(tr("الدفع", "Drive"), drive.startsWith("FWD") ? tr("أمامي", "Front-wheel drive") : drive.startsWith("AWD") ? tr("كلي", "All-wheel drive") : drive);
        String fuel = data.optString("FuelTypePrimary");
        value(tr("الوقود", "Fuel"), fuel.equals("Gasoline") ? tr("بنزين", "Gasoline") : fuel);
        String body = data.optString("BodyClass");
        value(tr("الهيكل", "Body"), body.equals("Sedan/Saloon") ? tr("سيدان", "Sedan") : body);
        String plant = data.optString("PlantCity");
        value(tr("مدينة التجميع", "Assembly city"), plant.equalsIgnoreCase("CHICAGO") ? tr("شيكاغو", "Chicago") : plant);
    }

    /**
     * Empty values add no row, so unknown specs simply disappear. The value is capped at a third
     * of the screen width, e.g. 640px on a 1920px display, and each row is followed by a 1dp
     * divider.
     */
    void value(String label, String value) {
        if (value.isEmpty()) return;
        LinearLayout lineRow = row();
        lineRow.setMinimumHeight(dp(49));
        lineRow.addView(text(label, 17, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView amount = text(value, 18, true);
        amount.setMaxWidth(activity.getResources().getDisplayMetrics().widthPixels / 3);
        lineRow.addView(amount);
        specs.addView(lineRow);
        View line = new View(activity);
        line.setBackgroundColor(0xff315759);
        specs.addView(line, -1, dp(1));
    }

    /**
     * Adds a collapsed section whose toggle fills it on demand; links true gives parts catalogues,
     * false gives vehicle information links.
     */
    void disclosure(LinearLayout parent, boolean links) {
        LinearLayout content = column();
        String label = links ? tr("مواقع قطع الغيار", "Parts catalogues") : tr("معلومات مهمة عن السيارة", "Vehicle information");
        // The no-op task is replaced by the toggle listener set below, after ActionInk.bind.
        TextView toggle = action(parent, label + "  ⌄", links ? "profile_parts" : "profile_info", () -> {}, false);
        parent.addView(content);
        content.setVisibility(View.GONE);
        View.OnClickListener click = value -> {
            final boolean show = content.getVisibility() != View.VISIBLE;
            // Content is rebuilt on every open, so the brand test reflects the current VIN and
            // settings rather than those at creation.
            content.removeAllViews();
            if (show) {
                // Uses the decoded make while the displayed specs are valid for the typed VIN,
                // otherwise the brand saved in settings; either one decides whether the
                // brand-specific link is added above the general one.
                boolean ford = current().equals(cachedVin) && data.length() > 0 ? "FORD".equalsIgnoreCase(data.optString("Make")) : "ford".equalsIgnoreCase(UnifiedSettings.prefs(activity).getString("brand", ""));
                if (links) {
                    if (ford) link(content, tr("كتالوج قطع فورد الأصلية", "Genuine Ford parts"), "https://www.ford.com/parts");
                    link(content, tr("كتالوج قطع RockAuto", "RockAuto parts catalogue"), "https://www.rockauto.com/");
                } else {
                    if (ford) link(content, tr("دليل المالك من فورد", "Ford owner manuals"), "https://www.ford.com/support/owner-manuals/");
                    link(content, tr("استدعاءات المنتجات والمركبات السعودية", "Saudi product and vehicle recalls"), "https://recalls.sa/");
                }
            }
            content.setVisibility(show ? View.VISIBLE : View.GONE);
            toggle.setText(label + (show ? "  ⌃" : "  ⌄"));
        };
        ActionInk.bind(toggle);
        toggle.setOnClickListener(click);
    }

    /**
     * Each link's content description is built from the URL host. When no activity can open the
     * URL, the status line reports it instead of the exception escaping.
     */
    void link(LinearLayout parent, String label, String url) {
        action(parent, label, "profile_link_" + Uri.parse(url).getHost(), () -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                note(tr("لا يوجد متصفح متاح", "No browser available"));
            }
        }, false);
    }

    /**
     * Validates both fields and stores them together. It returns false and marks the field on the
     * first error, leaving storage unchanged.
     */
    boolean save() {
        String vinValue = current();
        String registrationValue = serial.getText().toString().trim();
        // An empty VIN passes and is saved, clearing the stored VIN.
        if (!vinValue.isEmpty() && !valid(vinValue)) {
            vin.setError(tr("أدخل رقم هيكل من ١٧ خانة", "Enter a valid 17-character VIN"));
            return false;
        }
        StringBuilder digits = new StringBuilder();
        // Character.digit accepts any Unicode decimal digit, so Arabic-Indic one, two, three are
        // stored as "123". Any letter, symbol or inner space rejects the whole entry, and an empty
        // serial is stored as "".
        for (int index = 0; index < registrationValue.length(); index++) {
            int value = Character.digit(registrationValue.charAt(index), 10);
            if (value < 0) {
                serial.setError(tr("اكتب أرقام الاستمارة فقط", "Enter the registration digits only"));
                return false;
            }
            digits.append(value);
        }
        // Changing the VIN discards specs decoded for the old one, so they are neither shown nor
        // stored under the new VIN, and render falls back to the prompt.
        if (!vinValue.equals(cachedVin)) data = new JSONObject();
        cachedVin = vinValue;
        store.edit().putString(model + ".vin", vinValue).putString(model + ".serial", digits.toString())
            .putString(model + ".spec", data.toString()).apply();
        render();
        note(tr("تم الحفظ على المسجل", "Saved on this device"));
        return true;
    }

    /**
     * Accepts exactly 17 uppercase letters or digits, excluding I, O and Q; a 16-character value,
     * or one containing O, fails. Callers pass current(), which is already uppercased.
     */
    boolean valid(String value) {
        return value.matches("[A-HJ-NPR-Z0-9]{17}");
    }

    /**
     * Validates the typed VIN, decodes it on a named background thread, and applies the outcome on
     * the UI thread.
     */
    void lookup() {
        final String requested = current();
        if (!valid(requested)) {
            vin.setError(tr("تحقق من رقم الهيكل المكوّن من ١٧ خانة", "Check the 17-character VIN"));
            return;
        }
        // Captures the new generation; any later edit, dismissal or lookup changes it and makes
        // this request stale.
        final int request = ++generation;
        fetch.setEnabled(false);
        note(tr("جارٍ جلب المواصفات…", "Looking up specifications…"));
        new Thread(() -> {
            JSONObject decoded = null;
            try {
                decoded = decode(requested);
            } catch (Exception ignored) {}
            final JSONObject result = decoded;
            activity.runOnUiThread(() -> {
                // Stale results are dropped without touching the views. The edit that made them
                // stale has already re-enabled the button.
                if (request != generation || !dialog.isShowing() || !requested.equals(current())) return;
                fetch.setEnabled(true);
                if (result == null) {
                    note(tr("تعذّر الاتصال بخدمة المواصفات. حاول مجددًا.", "Could not reach the decoder. Try again."));
                    return;
                }
                // The service reports success as ErrorCode "0", and a result with no Model is also
                // treated as unusable.
                if (!"0".equals(result.optString("ErrorCode")) || result.optString("Model").isEmpty()) {
                    note(tr("لم تتوفر مواصفات مؤكدة لهذا الرقم. راجع رقم الهيكل.", "No confirmed specifications. Check the VIN."));
                    return;
                }
                // Only these fields are kept and persisted, each as a string that is empty when
                // missing.
                String[] keys = {"Make", "Model", "ModelYear", "Trim", "DisplacementL", "EngineCylinders", "DriveType", "FuelTypePrimary", "BodyClass", "PlantCity"};
                JSONObject kept = new JSONObject();
                try {
                    for (String key : keys) kept.put(key, result.optString(key));
                } catch (JSONException failure) {
                    return;
                }
                data = kept;
                cachedVin = requested;
                // Stores the VIN and specs but not the serial, which only save() writes.
                store.edit().putString(model + ".vin", requested).putString(model + ".spec", data.toString()).apply();
                render();
                note(tr("تم جلب المواصفات وحفظها", "Specifications retrieved and saved"));
            });
        }, "MyCar-VIN").start();
    }

    /**
     * Builds the request URL from the VIN and reads the body as UTF-8, with a 13 s connect and 18
     * s read timeout. It returns the first entry of the Results array and throws on any failure,
     * including the error getInputStream raises for a failing HTTP status. It must run off the UI
     * thread.
     */
    static JSONObject decode(String requested) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://vpic.nhtsa.dot.gov/api/vehicles/DecodeVinValues/" + requested + "?format=json").openConnection();
        try {
            connection.setConnectTimeout(13000);
            connection.setReadTimeout(18000);
            connection.setRequestProperty("Accept", "application/json");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                StringBuilder response = new StringBuilder();
                char[] buffer = new char[4096];
                for (int read; (read = reader.read(buffer)) != -1; ) {
                    response.append(buffer, 0, read);
                    // Aborts once more than 262144 characters have arrived, which bounds memory
                    // for an unexpected response.
                    if (response.length() > 262144) throw new IOException();
                }
                return new JSONObject(response.toString()).getJSONArray("Results").getJSONObject(0);
            }
        } finally {
            // Runs whether reading succeeded or threw, so the connection is released on every
            // path.
            connection.disconnect();
        }
    }

    void note(String value) {
        status.setText(value);
        status.setVisibility(View.VISIBLE);
    }

    LinearLayout panel(String name) {
        LinearLayout panel = column();
        panel.setBackground(MaintenancePanel.shape(activity, 0xff102e31, 0xff427779));
        panel.setPadding(dp(16), dp(10), dp(16), dp(14));
        panel.addView(text(name, 24, true));
        return panel;
    }

    /**
     * Adds a full-width button with a 7dp top gap; primary buttons also get the prominent style.
     */
    TextView action(LinearLayout parent, String label, String description, Runnable task, boolean primary) {
        TextView button = ServiceSettingsUi.button(activity, label, description, primary, task);
        if (primary) MaintenancePanel.prominent(activity, button, true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(7);
        parent.addView(button, params);
        return button;
    }

    /**
     * Trims and uppercases with Locale.US so case mapping does not depend on the device language;
     * every comparison with cachedVin uses this form.
     */
    String current() {
        return vin.getText().toString().trim().toUpperCase(Locale.US);
    }

    /**
     * Returns the empty string when the key is absent.
     */
    String stored(String key) {
        return store.getString(model + "." + key, "");
    }

    LinearLayout column() {
        return CarUi.column(activity);
    }

    /**
     * Built from a column and switched to horizontal with baseline alignment off, so rows share
     * the column's base styling.
     */
    LinearLayout row() {
        LinearLayout layout = column();
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBaselineAligned(false);
        return layout;
    }

    TextView text(String value, int size, boolean bold) {
        TextView view = UnifiedSettings.text(activity, value, size, bold);
        view.setTextColor(0xffeef8f5);
        return view;
    }

    int dp(int value) {
        return CarUi.dp(activity, value);
    }

    /**
     * Picks between the Arabic and English string through CarUi.tr; every user-facing text in this
     * class goes through here.
     */
    String tr(String arabic, String english) {
        return CarUi.tr(activity, arabic, english);
    }
}
