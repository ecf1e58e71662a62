/*
 * Supplies the phone Bluetooth audio settings rows, a dialog for picking the head-unit app,
 * readers for the fallback and resume preferences, and a launcher for the chosen app. The choice
 * is stored as a flattened ComponentName; removing it means auto detect. launch tries the
 * configured app, then FactoryBluetooth settings, and finally shows a toast.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Map;

public final class BluetoothAudio {
    /**
     * Holds a flattened ComponentName string; an absent key means auto detect.
     */
    private static final String KEY = "vehicle_bluetooth_component";
    static final String SMART = "bluetooth_smart_switch";
    /**
     * RETURN is read only to derive the fallback default while phone_fallback_mode is unset.
     */
    static final String RETURN = "bluetooth_return_to_source";
    static final String RESUME = "bluetooth_resume_on_connection";

    public static void addRows(final Activity activity, final LinearLayout body) {
        // The stored app's label appears only when FactoryBluetooth accepts the stored component;
        // otherwise the auto-detect label is shown.
        final String phoneValue = FactoryBluetooth.validSelection(
            activity, SetupLinks.component(activity, KEY))
            ? SetupLinks.label(activity, KEY)
            : CarUi.tr(activity, "\u0627\u0643\u062a\u0634\u0627\u0641 \u062a\u0644\u0642\u0627\u0626\u064a", "Auto detect");
        // The subtitle reflects the connection state when the rows are built and does not update
        // live.
        UnifiedSettings.action(activity, body, "bluetooth_audio_play", CarUi.tr(activity,
            "\u0635\u0648\u062a \u0627\u0644\u0647\u0627\u062a\u0641 \u0639\u0628\u0631 \u0627\u0644\u0628\u0644\u0648\u062a\u0648\u062b",
            "Phone Bluetooth audio"), "bluetooth",
            PhoneAudioConnection.connected()
            ? CarUi.tr(activity, "\u0627\u0644\u0647\u0627\u062a\u0641 \u0645\u062a\u0635\u0644", "Phone connected")
            : CarUi.tr(activity, "\u0641\u062a\u062d \u062a\u0637\u0628\u064a\u0642 \u0627\u0644\u0645\u0633\u062c\u0644", "Open head-unit app"),
            () -> launch(activity));
        UnifiedSettings.action(activity, body, "bluetooth_audio_app", CarUi.tr(activity,
            "\u062a\u0637\u0628\u064a\u0642 \u0628\u0644\u0648\u062a\u0648\u062b \u0627\u0644\u0645\u0633\u062c\u0644",
            "Head-unit Bluetooth app"), "bluetooth",
            phoneValue, () -> choose(activity));
        final SharedPreferences preferences = UnifiedSettings.prefs(activity);
        UnifiedSettings.toggle(activity, body, RESUME,
            CarUi.tr(activity,
                "\u0627\u0633\u062a\u0626\u0646\u0627\u0641 \u0645\u0642\u0637\u0639 \u0627\u0644\u0647\u0627\u062a\u0641 \u0639\u0646\u062f \u0627\u0644\u0627\u062a\u0635\u0627\u0644",
                "Resume phone audio on connection"),
            "music", preferences, RESUME, false, () -> ExternalAudio.bluetoothOptionsChanged(activity));
        final String[] choices = {
            CarUi.tr(activity, "\u0627\u0644\u0631\u0627\u062f\u064a\u0648", "Radio"),
            CarUi.tr(activity, "\u0627\u0644\u0645\u0635\u062f\u0631 \u0627\u0644\u0633\u0627\u0628\u0642", "Previous source"),
            CarUi.tr(activity, "\u0635\u0645\u062a", "Silence")
        };
        // The chosen index is saved as-is, so the choice order must stay 0 radio, 1 previous
        // source, 2 silence, as radioAfterPhone and returnToSource read it.
        final LinearLayout fallback = ServiceSettingsUi.choices(activity, "phone_fallback", choices,
            fallback(activity), mode -> preferences.edit()
                .putInt("phone_fallback_mode", mode).apply());
        ServiceSettingsUi.row(activity, body, "phone_fallback_mode",
            CarUi.tr(activity,
                "\u0628\u0639\u062f \u062a\u0648\u0642\u0641 \u0635\u0648\u062a \u0627\u0644\u0628\u0644\u0648\u062a\u0648\u062b",
                "When Bluetooth audio stops"),
            null, fallback, null);
    }

    private static void choose(final Activity activity) {
        final LinearLayout content = CarUi.column(activity);
        // The holder lets the button lambdas dismiss a dialog that is created after them;
        // holder[0] is set before any button can be tapped.
        final Dialog[] holder = new Dialog[1];
        final SharedPreferences preferences = activity.getSharedPreferences("mycar_pro",
            Activity.MODE_PRIVATE);
        CarUi.add(content, CarUi.text(activity, CarUi.tr(activity,
            "\u0627\u062e\u062a\u0631 \u062a\u0637\u0628\u064a\u0642 \u0627\u0644\u0645\u0633\u062c\u0644 \u0627\u0644\u0630\u064a \u064a\u0633\u062a\u0642\u0628\u0644 \u0635\u0648\u062a \u0647\u0627\u062a\u0641\u0643.",
            "Choose the head-unit app that receives your phone audio."), 14, false));
        CarUi.add(content, CarUi.button(activity, CarUi.tr(activity,
            "\u0627\u0643\u062a\u0634\u0627\u0641 \u062a\u0644\u0642\u0627\u0626\u064a", "Auto detect"), () -> {
            // Auto detect reopens settings page 2 through show, while picking an app only
            // refreshes the current view.
            preferences.edit().remove(KEY).apply();
            ExternalAudio.bluetoothSourceChanged();
            holder[0].dismiss();
            UnifiedSettings.show(activity, 2);
        }));
        for (Map.Entry<ComponentName, String> entry
            : candidates(activity, false).entrySet()) {
            CarUi.add(content, CarUi.button(activity, entry.getValue(), () -> {
                preferences.edit().putString(KEY, entry.getKey().flattenToString()).apply();
                ExternalAudio.bluetoothSourceChanged();
                holder[0].dismiss();
                UnifiedSettings.refresh(activity);
            }));
        }
        holder[0] = CarUi.dialog(activity,
            CarUi.tr(activity,
                "\u062a\u0637\u0628\u064a\u0642 \u0628\u0644\u0648\u062a\u0648\u062b \u0627\u0644\u0645\u0633\u062c\u0644",
                "Head-unit Bluetooth app"), content);
    }

    static int fallback(final Context context) {
        final SharedPreferences preferences = UnifiedSettings.prefs(context);
        // With phone_fallback_mode unset, a stored RETURN of true gives 1 and false gives 2, and a
        // missing RETURN gives 1. For example, RETURN=false yields 2 (silence) until a mode is
        // saved, after which RETURN is ignored.
        final int defaultMode = preferences.contains(RETURN)
            ? preferences.getBoolean(RETURN, true) ? 1 : 2 : 1;
        return preferences.getInt("phone_fallback_mode", defaultMode);
    }

    static boolean smart(final Context context) {
        return PlaybackSourceMode.phoneAllowed(context);
    }

    static boolean radioAfterPhone(final Context context) {
        return fallback(context) == 0;
    }

    static boolean returnToSource(final Context context) {
        return fallback(context) == 1;
    }

    static boolean autoPlay(final Context context) {
        // Resume needs both phone playback allowed by PlaybackSourceMode and the RESUME switch on,
        // which defaults to off.
        return smart(context) && UnifiedSettings.prefs(context).getBoolean(RESUME, false);
    }

    static ComponentName configured(final Context context) {
        return FactoryBluetooth.configured(context, SetupLinks.component(context, KEY));
    }

    static boolean launch(final Activity activity) {
        // Null when no valid app is configured, which goes straight to the settings fallback.
        final ComponentName target = configured(activity);
        if (target != null) {
            try {
                BluetoothHandoff.launch(activity, new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).setComponent(target));
                // These source-switch steps run only after a successful launch; a thrown launch
                // falls through to the settings fallback.
                ExternalAudio.selectPhoneManually(activity);
                ExternalAudio.pauseForBluetooth();
                AudioCenter.sampledAt = 0L;
                AudioCenter.sample(activity);
                MediaControls.update(0);
                return true;
            } catch (ActivityNotFoundException | SecurityException ignored) {
            }
        }
        // Returns true if Bluetooth settings open; false comes only after the toast explains that
        // no app is selected.
        if (FactoryBluetooth.openSettings(activity)) return true;
        Toast.makeText(activity, CarUi.tr(activity,
            "\u0644\u0627 \u064a\u0648\u062c\u062f \u062a\u0637\u0628\u064a\u0642 \u0628\u0644\u0648\u062a\u0648\u062b \u0645\u062d\u062f\u062f. \u0627\u062e\u062a\u0631\u0647 \u0645\u0646 \u0636\u0628\u0637 \u0627\u0644\u0635\u0648\u062a.",
            "No Bluetooth audio app selected. Choose it in Audio settings."),
            Toast.LENGTH_LONG).show();
        return false;
    }

    static Map<ComponentName, String> candidates(final Context context,
                                                 final boolean includeRemote) {
        return FactoryBluetooth.candidates(context, includeRemote);
    }
}
