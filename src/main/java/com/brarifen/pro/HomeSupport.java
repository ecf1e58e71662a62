/*
 * Helps make this app the Android Home launcher or hand Home back, and builds the settings card
 * for that. request tries the Android 10 role request, then the system Home chooser, then Settings
 * screens, while restore goes straight to Settings. selected resolves the current default Home
 * activity and drives isHome and remember, which stores the previous Home in preferences. Text is
 * chosen in Arabic or English from a stored language, and colors come from Ui's static fields by
 * reflection, with built-in fallbacks.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

public final class HomeSupport {

    /**
     * Preferences file that holds the previous Home component under previous_home.
     */
    private static final String PREFS = "mycar_home";

    private static final class Api29 {
        /*
         * Kept separate so RoleManager is only referenced on Android 10 and newer.
         */
        static boolean request(Activity activity) {
            RoleManager roles = activity.getSystemService(RoleManager.class);
            if (roles == null || !roles.isRoleAvailable(RoleManager.ROLE_HOME)) return false;
            // Request code 2141 is passed, but nothing in this class reads the result; the status
            // line refreshes when the window regains focus instead.
            activity.startActivityForResult(
                    roles.createRequestRoleIntent(RoleManager.ROLE_HOME), 2141);
            return true;
        }
    }

    private static String tx(Context context, String arabic, String english) {
        // Any value except "en", including a missing key that defaults to "ar", gives the Arabic
        // text.
        String lang = context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE).getString("lang", "ar");
        return "en".equals(lang) ? english : arabic;
    }

    private static int color(String name, int fallback) {
        try {
            // Reads a static int field by name through reflection. Any failure, such as a missing
            // class, a missing field or a field that is not an int, returns the fallback.
            Field f = Class.forName("com.brarifen.pro.Ui").getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(null);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static int dp(Context context, int value) {
        // Converts dp to pixels with rounding; for example, 14 dp at density 2.0 is 28 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static Intent home() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    }

    private static ComponentName selected(Context context) {
        ResolveInfo info = context.getPackageManager().resolveActivity(home(), PackageManager.MATCH_DEFAULT_ONLY);
        // Returns null when nothing resolves or when the match belongs to the system package
        // "android", which is the chooser Android returns when no default Home is set.
        if (info == null || info.activityInfo == null || "android".equals(info.activityInfo.packageName)) return null;
        return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }

    public static boolean isHome(Context context) {
        ComponentName current = selected(context);
        // Compares package names only, so any activity of this app that is set as Home counts.
        return current != null && context.getPackageName().equals(current.getPackageName());
    }

    /*
     * HomeSupport.remember()
     * Stores the current Home app when it is not MyCar.
     */
    private static void remember(Context context) {
        ComponentName current = selected(context);
        // Skips storing when this app is Home or no default exists, so a saved value is never
        // overwritten with this app or with nothing.
        if (current != null && !context.getPackageName().equals(current.getPackageName())) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("previous_home", current.flattenToString()).apply();
        }
    }

    /*
     * Asks Android to make MyCar the Home app, falling back to the Home
     * chooser or to Settings.
     */
    public static void request(Activity activity) {
        // Records the current Home before any change, so it is still known after this app takes
        // over.
        remember(activity);
        if (isHome(activity)) {
            Toast.makeText(activity,
                    tx(activity, "MyCar هو الواجهة الرئيسية الآن", "MyCar is already your Home app"),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // A RuntimeException from the role request is swallowed so that the chooser and Settings
        // paths still run.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                if (Api29.request(activity)) return;
            } catch (RuntimeException ignored) {
                // Falls back to explicit Settings navigation below.
            }
        }
        // With no default Home set, launching the Home intent makes the system show its chooser.
        // If a default already exists, that intent would just open that app, so Settings is used
        // instead.
        if (selected(activity) == null) {
            try {
                activity.startActivity(home());
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {
                // Falls back to Settings navigation below.
            }
        }
        openHomeSettings(activity, false);
    }

    /*
     * Opens Settings so the user can pick the original Home app.
     */
    public static void restore(Activity activity) { openHomeSettings(activity, true); }

    /*
     * Tries the Home, default apps and general Settings screens in order.
     */
    private static void openHomeSettings(Activity activity, boolean chooser) {
        // Only restore shows this hint; request reaches this method with false after its other
        // routes have failed.
        if (chooser) {
            Toast.makeText(activity,
                    tx(activity, "اختر واجهة الجهاز الأصلية", "Choose your device's original Home app"),
                    Toast.LENGTH_SHORT).show();
        }
        String[] systemSettings = {
                "android.settings.HOME_SETTINGS",
                "android.settings.MANAGE_DEFAULT_APPS_SETTINGS",
                "android.settings.SETTINGS"
        };
        // Tries each action in order and stops at the first one that starts. A missing screen or a
        // SecurityException moves on to the next action, and the toast below appears only when all
        // three fail.
        for (String action : systemSettings) {
            try {
                activity.startActivity(new Intent(action));
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {
            }
        }
        Toast.makeText(activity,
                tx(activity, "هذا الجهاز لا يوفر اختيار الواجهة من التطبيق", "This device does not expose Home selection"),
                Toast.LENGTH_LONG).show();
    }

    private static GradientDrawable background(Context context) {
        // Builds a new drawable on every call, so the card and each button get their own instance.
        GradientDrawable card = new GradientDrawable();
        card.setColor(color("CARD_TOP", 0xFF142430));
        card.setCornerRadius(dp(context, 14));
        card.setStroke(dp(context, 1), color("CARD_BORDER", 0xFF294757));
        return card;
    }

    /*
     * HomeSupport.addSection()
     * Adds the Home screen card, followed by the update section.
     */
    public static void addSection(Activity activity, LinearLayout parent) {
        // Stores the current Home whenever the section is built, so the previous Home is saved
        // even before the user taps a button.
        remember(activity);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        int p = dp(activity, 14);
        card.setPadding(p, dp(activity, 12), p, dp(activity, 12));
        card.setBackground(background(activity));
        TextView title = new TextView(activity);
        title.setText(tx(activity, "الواجهة الرئيسية", "Home screen"));
        title.setTextSize(18f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(color("TEXT", 0xFFE8F3FF));
        card.addView(title);

        /*
         * The status refreshes when attached and whenever the window regains
         * focus, e.g. after returning from the system Home selection.
         */
        TextView status = new TextView(activity) {
            // Queries the resolved Home again on each call, so the text reflects the current
            // default rather than a cached state.
            private void refresh() {
                setText(isHome(activity)
                        ? tx(activity, "MyCar هو الواجهة الحالية",
                        "MyCar is your current Home app")
                        : tx(activity, "لم يُعيّن MyCar واجهة رئيسية",
                        "MyCar is not your default Home app"));
            }

            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                refresh();
            }

            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                super.onWindowFocusChanged(hasFocus);
                if (hasFocus) refresh();
            }
        };
        status.setTextSize(13f);
        status.setTextColor(color("TEXT", 0xFFE8F3FF));
        status.setPadding(0, dp(activity, 6), 0, dp(activity, 6));
        status.setContentDescription(tx(activity, "حالة الواجهة الرئيسية", "Default Home status"));
        card.addView(status);

        // Buttons are added in this order below the status line, and each runs its action on
        // click.
        addButton(activity, card,
                tx(activity, "اجعلني الواجهة الرئيسية", "Set as default Home"),
                () -> request(activity));
        addButton(activity, card,
                tx(activity, "استعادة واجهة الجهاز الأصلية", "Restore device Home"),
                () -> restore(activity));
        addButton(activity, card,
                tx(activity, "إعداد التطبيق والصلاحيات", "App setup and permissions"),
                () -> OnboardingActivity.open(activity));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // A 14 dp gap separates the card from the update section that is added right after it to
        // the same parent.
        lp.bottomMargin = dp(activity, 14);
        parent.addView(card, lp);

        // The update section is always appended after the Home card, so callers get both from this
        // one call.
        UpdateSupport.addSection(activity, parent);

    }

    /*
     * Shared style for the buttons.
     */
    private static void addButton(Activity activity, LinearLayout card, String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(14f);
        button.setTextColor(color("TEXT", 0xFFE8F3FF));
        button.setBackground(background(activity));
        // The 48 dp layout height set below is larger than this 46 dp minimum, so the minimum only
        // matters if that height changes.
        button.setMinHeight(dp(activity, 46));
        ActionInk.bind(button);
        button.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 48));
        lp.topMargin = dp(activity, 8);
        card.addView(button, lp);
    }
}
