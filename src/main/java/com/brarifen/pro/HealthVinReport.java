/*
 * Builds the vehicle report dialogs around the VIN that a connected OBD session reports. retrieve
 * asks for confirmation, and fetch then decodes the VIN on a background thread and trims the
 * decoded JSON through specifications. The result is saved in private SharedPreferences under
 * VIN-prefixed keys, together with "last_vin". show reads those keys back for the live VIN or,
 * when disconnected, for the last saved one, and adds tire pressures from a matched pressure guide
 * or from values typed in editPressure. chooseFitment and editPressure write more VIN-prefixed
 * keys and call reopen to rebuild the report, while pending and closed gate the single in-flight
 * fetch.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class HealthVinReport {
    /**
     * Matches exactly 17 uppercase letters or digits, with I, O and Q left out of the character
     * class.
     */
    private static final Pattern VIN = Pattern.compile("[A-HJ-NPR-Z0-9]{17}");
    /**
     * These keys are copied from the decoded response and shown in this order beside the label
     * arrays in show, so both label arrays must keep the same length and order.
     */
    private static final String[] FIELDS = {"Make", "Model", "ModelYear", "Trim", "DisplacementL", "EngineCylinders", "DriveType", "FuelTypePrimary", "BodyClass"};
    /**
     * These are copied into the saved report but never shown, so HealthPressureGuide.match can
     * read them from the same JSON.
     */
    private static final String[] PRESSURE_MATCH_FIELDS = {"FuelTypeSecondary", "ElectrificationLevel"};
    private final Activity activity;
    private final SharedPreferences saved;
    private final Runnable changed;
    /**
     * Set by close; a fetch that finishes afterwards drops its result without saving or showing
     * anything.
     */
    private boolean closed;
    /**
     * True from the start of fetch until its result reaches the UI thread, so only one request
     * runs at a time.
     */
    private boolean pending;
    /**
     * Holds the failure message from the last fetch and the VIN it was for; show displays it only
     * while reporting that same VIN.
     */
    private String statusVin = "";
    private String statusMessage = "";

    HealthVinReport(Activity activity, Runnable changed) {
        this.activity = activity;
        this.changed = changed;
        saved = activity.getSharedPreferences("mycar_health_report", Context.MODE_PRIVATE);
    }

    void close() { closed = true; }

    /**
     * Opens the confirmation dialog only when the session has a valid VIN and no fetch is running.
     * Otherwise it shows a toast explaining why, or returns silently while a fetch is pending.
     */
    void retrieve(ObdSession session) {
        String vin = vin(session);
        if (vin.isEmpty()) {
            toast(tr(session == null ? "اتصل بقطعة الفحص لاسترداد البيانات" : "رقم الهيكل لم يصل من السيارة بعد", session == null ? "Connect the OBD adapter to retrieve vehicle data" : "The vehicle has not reported a VIN yet"));
            return;
        }
        if (pending) return;
        LinearLayout root = CarUi.column(activity);
        root.addView(text(tr("يُرسل رقم الهيكل إلى خدمة NHTSA لجلب المواصفات، وتُحفظ النتيجة على هذا المسجل.", "Send the VIN to NHTSA to retrieve specifications and save them on this receiver."), 17, false));
        Dialog dialog = UnifiedSettings.dialog(activity, tr("استرداد معلومات السيارة", "Retrieve vehicle information"), root);
        root.addView(ServiceSettingsUi.button(activity, tr("جلب المواصفات", "Retrieve specifications"), "health_vin_confirm", true, () -> {
            dialog.dismiss();
            // The session may change while the dialog is open, so the VIN is read again and the
            // fetch runs only if it still equals the one captured when the dialog opened.
            if (!vin.equals(vin(ObdMonitorService.session()))) { toast(tr("تغيّر اتصال السيارة. أعد المحاولة.", "The vehicle connection changed. Try again.")); return; }
            fetch(vin);
        }));
    }

    /**
     * Builds the whole report in one dialog; add drops rows with blank values, so fields missing
     * from the saved report do not appear.
     */
    void show(ObdSession session) {
        LinearLayout root = CarUi.column(activity);
        root.setContentDescription("health_vin_report");
        String vin = vin(session);
        // A connected session with an invalid VIN gives an empty reportVin and the connect hint
        // below; it does not fall back to the saved VIN.
        String reportVin = session != null && session.connected ? vin : saved.getString("last_vin", "");
        if (reportVin.isEmpty()) {
            root.addView(text(tr("اتصل بقطعة الفحص وانتظر قراءة رقم الهيكل.", "Connect the OBD adapter and wait for the vehicle to report its VIN."), 17, false));
            UnifiedSettings.dialog(activity, tr("تقرير السيارة", "Vehicle report"), root);
            return;
        }
        // An empty live VIN here means the report comes from the "last_vin" fallback.
        if (vin.isEmpty()) root.addView(text(tr("آخر تقرير محفوظ على المسجل", "Last report saved on this receiver"), 17, true));
        add(root, tr("رقم الهيكل", "VIN"), reportVin, true);
        JSONObject report = read(reportVin);
        // specifications sets this flag when the response ErrorCode was "1".
        if (report.optBoolean("check_digit"))
            root.addView(text(tr("مواصفات محتملة · خانة التحقق غير مطابقة. قارن البيانات بملصق السيارة.", "Possible specifications · The check digit did not match. Compare with the vehicle label."), 16, false));
        String[] arabicLabels = {"الشركة", "الموديل", "سنة الموديل", "الفئة", "سعة المحرك باللتر", "عدد الأسطوانات", "نظام الدفع", "نوع الوقود", "نوع الهيكل"};
        String[] englishLabels = {"Make", "Model", "Model year", "Trim", "Engine size in liters", "Cylinders", "Drive type", "Fuel type", "Body type"};
        for (int i = 0; i < FIELDS.length; i++) add(root, tr(arabicLabels[i], englishLabels[i]), report.optString(FIELDS[i]), false);
        long retrievedAt = saved.getLong(reportVin + ".retrieved", 0L);
        // statusMessage belongs to statusVin, so a failure for another vehicle is not shown on
        // this report.
        String status = reportVin.equals(statusVin) ? statusMessage : "";
        if (!status.isEmpty()) root.addView(text(status, 17, true));
        if (retrievedAt > 0L) {
            add(root, tr("مصدر المواصفات", "Specifications source"), "NHTSA", true);
            // tr returns its first argument when Arabic is active, which selects the Arabic locale
            // for formatting the date.
            Locale locale = "ar".equals(tr("ar", "en")) ? new Locale("ar", "SA") : Locale.getDefault();
            add(root, tr("آخر استرداد", "Last retrieval"), DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format(new Date(retrievedAt)), false);
        } else if (status.isEmpty()) {
            root.addView(text(tr("اضغط «استرداد معلومات السيارة» لجلب المواصفات المتوفرة.", "Use Retrieve vehicle information to look up the available specifications."), 16, false));
        }
        // A non-empty vin means session is non-null and connected, so reading its codes is
        // guarded.
        if (!vin.isEmpty() && session.codesValid)
            add(root, tr("أكواد الأعطال في آخر قراءة", "Fault codes in last reading"), Integer.toString(session.codes.size()), true);
        root.addView(text(tr("ضغط الكفرات الموصى به وهي باردة", "Recommended cold tire pressure"), 19, true));
        HealthPressureGuide.Guide guide = HealthPressureGuide.match(report);
        // A stored fitment counts only while the stored guide id equals the guide matched now. If
        // the report changes so that a different guide matches, the old size is ignored and
        // fitment is null.
        HealthPressureGuide.Fitment fitment = guide == null || !guide.id.equals(saved.getString(reportVin + ".pressure_guide", "")) ? null : guide.find(saved.getString(reportVin + ".tire_fitment", ""));
        String front = saved.getString(reportVin + ".front", "");
        String rear = saved.getString(reportVin + ".rear", "");
        // Manually entered values win. For example, a front of "" with a fitment front of 35 shows
        // "35 PSI", and "" with no fitment shows the not-recorded text.
        add(root, tr("أمامي", "Front"), pressure(front, fitment == null ? 0 : fitment.front), true);
        add(root, tr("خلفي", "Rear"), pressure(rear, fitment == null ? 0 : fitment.rear), true);
        if (!front.isEmpty() || !rear.isEmpty()) add(root, tr("القيم المدخلة يدويًا", "Manually entered values"), tr("ملصق السيارة", "Vehicle placard"), false);
        // The size row from the owner manual appears only when at least one side falls back to the
        // guide.
        if (fitment != null && (front.isEmpty() || rear.isEmpty())) add(root, tr("دليل الشركة · الحمولة العادية", "Owner manual · Normal load"), fitment.size, true);
        String tip = guide == null && (front.isEmpty() || rear.isEmpty())
                ? tr("لم نجد ضغطًا منشورًا يطابق سيارتك. راجع ملصق باب السائق.", "No published tire pressure matched your vehicle. Check the driver-door placard.")
                : tr("قارِن القيم بملصق باب السائق، وافحص ضغط الكفرات وهي باردة.", "Compare the values with the driver-door placard and check the tires cold.");
        TextView help = text(tip, 15, false);
        help.setTextColor(ThemeProfiles.sub(activity));
        root.addView(help);
        Dialog dialog = UnifiedSettings.dialog(activity, tr("تقرير السيارة", "Vehicle report"), root);
        // Guide buttons appear only when a guide matched. Each lambda captures the report VIN and
        // the current dialog, so the child dialog can close and rebuild this report.
        if (guide != null) {
            root.addView(ServiceSettingsUi.button(activity, tr("مطابقة مقاس الكفر مع دليل الشركة", "Match tire size with the owner manual"), "health_pressure_match", true, () -> chooseFitment(reportVin, guide, dialog)));
            root.addView(ServiceSettingsUi.button(activity, tr("فتح دليل الشركة الرسمي", "Open the official owner manual"), "health_pressure_source", false, () -> openSource(guide.url)));
        }
        root.addView(ServiceSettingsUi.button(activity, tr("إدخال الضغط من ملصق السيارة", "Enter pressure from the placard"), "health_placard", false, () -> editPressure(reportVin, dialog)));
    }

    /**
     * Returns an empty string when there is no connected session or when its VIN fails the
     * pattern.
     */
    static String vin(ObdSession session) { return session != null && session.connected ? normalizeVin(session.vin) : ""; }

    /**
     * Trims and uppercases before matching, so a lowercase 17-character value with spaces around
     * it comes back uppercased and trimmed. A 16-character value, or one containing I, O or Q,
     * returns an empty string.
     */
    static String normalizeVin(String value) {
        if (value == null) return "";
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        return VIN.matcher(normalized).matches() ? normalized : "";
    }

    /**
     * Returns null, meaning nothing is saved, unless ErrorCode is "0" or "1", Model is non-blank
     * and the echoed VIN equals the requested one ignoring case. Otherwise it returns a new object
     * holding only the non-blank known fields, plus "check_digit" when the code is "1".
     */
    static JSONObject specifications(JSONObject decoded, String vin) throws JSONException {
        String errorCode = decoded.optString("ErrorCode").trim();
        if (!"0".equals(errorCode) && !"1".equals(errorCode)) return null;
        if (decoded.optString("Model").trim().isEmpty() || !vin.equalsIgnoreCase(decoded.optString("VIN").trim())) return null;
        JSONObject specs = new JSONObject();
        for (String field : FIELDS) {
            copyField(decoded, specs, field);
        }
        for (String field : PRESSURE_MATCH_FIELDS) {
            copyField(decoded, specs, field);
        }
        if ("1".equals(errorCode)) specs.put("check_digit", true);
        return specs;
    }

    /**
     * Skips blank values and "Not Applicable", so those keys later read back as empty strings and
     * their rows stay hidden.
     */
    private static void copyField(JSONObject source, JSONObject target, String key) throws JSONException {
        String value = source.optString(key, "").trim();
        if (!value.isEmpty() && !"Not Applicable".equalsIgnoreCase(value)) target.put(key, value);
    }

    /**
     * Clears the old status before starting, so an earlier failure message disappears from a
     * report opened while this request runs.
     */
    private void fetch(String vin) {
        if (pending || closed) return;
        pending = true;
        statusVin = vin;
        statusMessage = "";
        toast(tr("جارٍ جلب المواصفات…", "Retrieving specifications…"));
        new Thread(() -> {
            JSONObject specifications = null;
            String message;
            try {
                // An IOException is reported as a connection problem; every other exception,
                // including JSON errors, gets the response-read message.
                specifications = HealthVinReport.specifications(VehicleProfile.decode(vin), vin);
                message = specifications == null ? tr("لم نجد بيانات منشورة تطابق سيارتك.", "No published specifications matching your vehicle were found.") : "";
            } catch (IOException e) {
                message = tr("تعذّر الاتصال بمصدر البيانات. حاول مرة أخرى.", "Could not reach the vehicle data service. Try again.");
            } catch (Exception e) {
                message = tr("تعذّر قراءة رد مصدر البيانات. حاول مرة أخرى.", "Could not read the vehicle data response. Try again.");
            }
            JSONObject finalSpecs = specifications;
            String finalMessage = message;
            activity.runOnUiThread(() -> {
                // pending is cleared before the closed check so that a later fetch is not blocked
                // after close or after the activity is torn down.
                pending = false;
                if (closed || activity.isFinishing() || activity.isDestroyed()) return;
                if (finalSpecs == null) {
                    statusMessage = finalMessage;
                    ObdSession session = ObdMonitorService.session();
                    // The failure is shown in the report only if the same vehicle is still
                    // connected; otherwise it appears as a toast.
                    if (vin.equals(vin(session))) show(session); else toast(finalMessage);
                    return;
                }
                // Saving "last_vin" lets show display this report after the adapter disconnects.
                // changed lets the caller refresh anything that uses the saved data, such as
                // vehicleName.
                saved.edit().putString(vin + ".spec", finalSpecs.toString()).putLong(vin + ".retrieved", System.currentTimeMillis()).putString("last_vin", vin).apply();
                changed.run();
                ObdSession session = ObdMonitorService.session();
                if (vin.equals(vin(session))) show(session);
            });
        }, "MyCar-Health-VIN").start();
    }

    /**
     * A missing or unparsable entry gives an empty object, so callers never have to handle null.
     */
    private JSONObject read(String vin) {
        try { return new JSONObject(saved.getString(vin + ".spec", "{}")); }
        catch (JSONException e) { return new JSONObject(); }
    }

    /**
     * Adds a labelled numeric field, prefills it from the saved VIN-prefixed key and tags it with
     * that key.
     */
    private EditText input(LinearLayout root, String label, String vin, String key) {
        root.addView(text(label, 16, true));
        EditText input = new EditText(activity);
        input.setTextDirection(View.TEXT_DIRECTION_LTR);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setSingleLine(true); input.setTextColor(ThemeProfiles.ink(activity));
        input.setText(saved.getString(vin + "." + key, "")); input.setTag("health_pressure_" + key); root.addView(input); return input;
    }

    /**
     * The value column is weighted 1.4 against 1 for the label. ltr forces left-to-right reading
     * for values such as VINs and numbers inside right-to-left text.
     */
    private void add(LinearLayout root, String label, String value, boolean ltr) {
        if (value.trim().isEmpty()) return;
        LinearLayout row = CompactDialogLayout.horizontal(activity);
        TextView labelView = text(label, 16, false);
        TextView valueView = text(value, 17, true);
        valueView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
        if (ltr) valueView.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_LTR);
        row.setPaddingRelative(0, CarUi.dp(activity, 5f), 0, CarUi.dp(activity, 5f));
        row.addView(labelView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(valueView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f));
        root.addView(row);
    }

    /**
     * This parameter shadows the preferences field and holds the stored manual value; a
     * recommended of 0 means there is no guide value.
     */
    private String pressure(String saved, int recommended) {
        String value = saved.isEmpty() && recommended > 0 ? Integer.toString(recommended) : saved;
        return value.isEmpty() ? tr("غير مسجّل", "Not recorded") : value + " PSI";
    }

    /**
     * Prefers make, model and year from the saved report unless the check digit failed. It then
     * falls back to the session's own vehicle text, and finally to a generic label.
     */
    String vehicleName(ObdSession session) {
        JSONObject report = read(vin(session));
        String name = (report.optString("Make") + " " + report.optString("Model") + " " + report.optString("ModelYear")).trim();
        if (!report.optBoolean("check_digit") && !name.isEmpty()) return name;
        if (session != null && !session.vehicle.trim().isEmpty()) return session.vehicle.trim();
        return tr("بيانات السيارة", "Vehicle details");
    }

    /**
     * Both fields must pass normalizedPressure before anything is written. An empty field is saved
     * as an empty string, which clears that side and lets show fall back to the guide.
     */
    private void editPressure(String vin, Dialog parent) {
        LinearLayout root = CarUi.column(activity);
        root.setContentDescription("health_placard_editor");
        EditText front = input(root, tr("الأمامي (PSI)", "Front (PSI)"), vin, "front");
        EditText rear = input(root, tr("الخلفي (PSI)", "Rear (PSI)"), vin, "rear");
        Dialog dialog = UnifiedSettings.dialog(activity, tr("ضغط ملصق السيارة", "Placard pressure"), root);
        root.addView(ServiceSettingsUi.button(activity, tr("حفظ", "Save"), "health_placard_save", true, () -> {
            String nextFront = normalizedPressure(front);
            String nextRear = normalizedPressure(rear);
            // null means the input was invalid and the error is already set on the field, so the
            // dialog stays open.
            if (nextFront == null || nextRear == null) return;
            saved.edit().putString(vin + ".front", nextFront).putString(vin + ".rear", nextRear).putString("last_vin", vin).apply();
            dialog.dismiss(); reopen(vin, parent);
        }));
    }

    /**
     * Returns "" for empty input and the normalized number for values above 0 and up to 250. For
     * anything else it flags the field and returns null.
     */
    private String normalizedPressure(EditText input) {
        String raw = input.getText().toString().trim();
        if (raw.isEmpty()) return "";
        // Map any Unicode digits to ASCII and Arabic/comma decimal separators to '.'
        StringBuilder normalized = new StringBuilder();
        for (int index = 0; index < raw.length(); index++) {
            char character = raw.charAt(index);
            int digit = Character.digit(character, 10);
            // Character.digit accepts any Unicode decimal digit, so non-ASCII digits become their
            // ASCII form.
            if (digit >= 0) normalized.append((char) ('0' + digit));
            else normalized.append(character == '٫' || character == ',' ? '.' : character);
        }
        try {
            double value = Double.parseDouble(normalized.toString());
            // For example, "32,5" becomes 32.5 and prints "32.5", while "30.0" strips to 3E+1 and
            // toPlainString turns that into "30".
            if (Double.isFinite(value) && value > 0d && value <= 250d) return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException ignored) {
        }
        input.setError(tr("أدخل الضغط كما هو على الملصق", "Enter the pressure shown on the placard"));
        return null;
    }

    private void openSource(String url) {
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (ActivityNotFoundException e) { toast(tr("لا يوجد متصفح لفتح دليل المالك", "No browser available to open the owner manual")); }
    }

    /**
     * Fitment buttons start disabled and only the confirm checkbox enables them. Choosing one
     * stores the guide id together with the size, and show checks that id before using the size.
     */
    private void chooseFitment(String vin, HealthPressureGuide.Guide guide, Dialog parent) {
        LinearLayout root = CarUi.column(activity);
        root.setContentDescription("health_pressure_fitments");
        String edition = "Hybrid".equals(guide.edition) ? tr("هايبرد", "Hybrid") : tr("بنزين", "Gasoline");
        String market = "US".equals(guide.market) ? tr("دليل سوق الولايات المتحدة", "U.S. market manual") : "AR".equals(guide.market) ? tr("النسخة العربية من دليل الشركة", "Arabic edition of the owner manual") : tr("النسخة العالمية من دليل الشركة", "Global edition of the owner manual");
        root.addView(text(market, 18, true));
        add(root, tr("إصدار دليل السيارة", "Owner manual edition"), guide.make + " " + guide.model + " " + guide.year + " · " + edition, true);
        CheckBox confirm = new CheckBox(activity); confirm.setTag("health_pressure_confirm");
        confirm.setText(tr("دليل سيارتي يطابق السوق والإصدار أعلاه", "My owner manual matches the market and edition above"));
        confirm.setTextColor(ThemeProfiles.ink(activity)); root.addView(confirm);
        Dialog dialog = UnifiedSettings.dialog(activity, tr("مطابقة ضغط الكفرات", "Match cold tire pressure"), root);
        for (HealthPressureGuide.Fitment fitment : guide.fitments) {
            TextView option = ServiceSettingsUi.button(activity, fitment.size, "health_fitment_" + fitment.size, false, () -> {
                saved.edit().putString(vin + ".pressure_guide", guide.id).putString(vin + ".tire_fitment", fitment.size).putString("last_vin", vin).apply();
                dialog.dismiss(); reopen(vin, parent);
            });
            // The checkbox listener below finds the options by this tag prefix, so the tag must
            // keep it.
            option.setTag("health_fitment_" + fitment.size); option.setTextDirection(View.TEXT_DIRECTION_LTR); option.setEnabled(false); root.addView(option);
        }
        confirm.setOnCheckedChangeListener((ignored, checked) -> {
            for (int i = 0; i < root.getChildCount(); i++) {
                Object tag = root.getChildAt(i).getTag();
                if (tag instanceof String && ((String) tag).startsWith("health_fitment_")) root.getChildAt(i).setEnabled(checked);
            }
        });
    }

    /**
     * Rebuilds the parent report when the saved VIN is still the live one or nothing is connected;
     * in that case show falls back to "last_vin", which the caller has just set. When another
     * vehicle is connected, the parent dialog is left as it is.
     */
    private void reopen(String vin, Dialog parent) {
        ObdSession session = ObdMonitorService.session();
        if (vin.equals(vin(session)) || session == null || !session.connected) { parent.dismiss(); show(session); }
    }

    private String tr(String ar, String en) { return CarUi.tr(activity, ar, en); }
    private TextView text(String value, int sp, boolean bold) { return UnifiedSettings.text(activity, value, sp, bold); }
    private void toast(String message) { Toast.makeText(activity, message, Toast.LENGTH_SHORT).show(); }
}
