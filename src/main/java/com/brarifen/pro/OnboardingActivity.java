/*
 * Runs the launcher's setup flow as one activity that rebuilds its whole screen for the current
 * step. That step comes from saved instance state, the launching intent or the "setup_progress"
 * preferences, and it is written back there after each move. There are two modes. The first run
 * has pages 0 to 4, ends in complete(), and marks "setup_done". The editor has pages 0 to 5 and
 * only returns to settings. onCreate only prepares state, and onResume does the first render(). A
 * listener on the "mycar_pro" preferences queues a re-render after outside changes, and permission
 * results and picker returns also end in render().
 */
package com.brarifen.pro;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Every visible view is created anew by render(). The fields below carry state between renders:
 * current step, the scroll container of the last build, whether a debounced refresh is pending,
 * and the layout mode (compact, editor) the page builders read.
 */
public final class OnboardingActivity extends Activity {
    /**
     * The "mycar_pro" preferences. They are null until onCreate sets them, which is why the
     * listener and onResume check for null.
     */
    private SharedPreferences p;
    /**
     * Current page index, clamped to 0..5 wherever it is set. Outside the editor, every move is
     * also written to "setup_progress" under "step".
     */
    private int step;
    /**
     * Column inside the scroll view that the page builders fill through add(). It is replaced on
     * every render, so builders must only run from render().
     */
    private LinearLayout body;
    /**
     * Kept so the next render can read its scroll offset before replacing it.
     */
    private ScrollView activeScroll;
    /**
     * Step that was on screen at the last render. It starts at -1 so the first render never
     * restores a scroll position.
     */
    private int renderedStep = -1;
    /**
     * compact is recomputed each render from the screen height in dp. editor comes from the
     * "setup_editor" intent extra and switches the flow from first run to editor.
     */
    private boolean compact, editor;
    /**
     * True while a refresh is posted. This makes a burst of preference writes produce a single
     * delayed render instead of one per key.
     */
    private boolean renderQueued;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Clears the flag before rendering, so changes made during or after this render can queue
     * another one.
     */
    private final Runnable refreshTask = () -> {
        renderQueued = false;
        render();
    };
    /**
     * Schedules one render 100 ms after a preference change. It skips the change when
     * SettingsChanges.local or SettingsChanges.background rule it out, before onCreate has set p,
     * or when a refresh is already queued. render() itself cancels the pending task and resets the
     * flag, so a direct render supersedes a queued one.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changed = (sp, key) -> {
        if (!SettingsChanges.local(this) && !SettingsChanges.background(key) && p != null
                && !renderQueued) {
            renderQueued = true;
            ui.postDelayed(refreshTask, 100);
        }
    };

    /**
     * Opens setup only while "setup_done" is false, so calling it on every launch is harmless once
     * setup has been completed.
     */
    public static void ensure(Activity a) {
        if (!a.getSharedPreferences("mycar_pro", MODE_PRIVATE).getBoolean("setup_done", false)) open(a);
    }

    /**
     * The start is deferred through StartupGate.after. The finishing and destroyed check runs
     * inside the callback because the caller may be gone by the time it runs. SINGLE_TOP routes a
     * repeat open to onNewIntent rather than stacking a second copy.
     */
    public static void open(Activity a) {
        StartupGate.after(a, () -> {
            if (!a.isFinishing() && !a.isDestroyed())
                a.startActivity(new Intent(a, OnboardingActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        });
    }

    /**
     * Jumps straight to a page. The editor flag equals "setup_done", so a finished setup opens the
     * editor at that step, while an unfinished one resumes the first-run flow there.
     */
    public static void openAt(Activity a, int step) {
        a.startActivity(new Intent(a, OnboardingActivity.class)
                .putExtra("setup_editor", a.getSharedPreferences("mycar_pro", MODE_PRIVATE)
                        .getBoolean("setup_done", false))
                .putExtra("setup_step", step).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /**
     * Caps the density so the shorter screen side is at least 480 dp, but never raises it above
     * the device's own value. Example: 1280x720 px at density 2 gives 720/480 = 1.5, min(2, 1.5) =
     * 1.5, densityDpi = 240, so the short side is 480 dp instead of 360 dp. A 400 px short side
     * gives max(1, 0.83) = 1, which keeps density at least 1.
     */
    @Override
    protected void attachBaseContext(Context base) {
        DisplayMetrics m = base.getResources().getDisplayMetrics();
        int short_ = m.widthPixels < m.heightPixels ? m.widthPixels : m.heightPixels;
        float density = Math.min(m.density, Math.max(1f, short_ / 480f));
        Configuration c = new Configuration();
        c.densityDpi = Math.round(density * 160f);
        super.attachBaseContext(base.createConfigurationContext(c));
    }

    /**
     * Order matters here. The editor flag must be known before resumeStep, the step must be
     * migrated before it is clamped, and the listener is registered only after p exists. Nothing
     * is drawn here because onResume does the first render.
     */
    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        editor = getIntent().getBooleanExtra("setup_editor", false);
        // Ui.init is reached by reflection and any failure is swallowed. Setup continues even if
        // that call cannot be made.
        try {
            Method initUi = Class.forName("com.brarifen.pro.Ui")
                    .getDeclaredMethod("init", Context.class);
            initUi.setAccessible(true);
            initUi.invoke(null, this);
        } catch (Exception ignored) {
        }
        p = getSharedPreferences("mycar_pro", MODE_PRIVATE);
        // Outside a completed setup the brand flag is seeded as false. Later reads then see an
        // explicit "not chosen", which hides the header logo and the vehicle labels.
        if (!p.getBoolean("setup_done", false) && !p.contains("startup_brand_selected"))
            p.edit().putBoolean("startup_brand_selected", false).apply();
        // A recreated activity trusts its saved step. A fresh start prefers the "setup_step" extra
        // and otherwise resumes the stored progress, defaulting to 0.
        step = s == null
                ? getIntent().getIntExtra("setup_step",
                getSharedPreferences("setup_progress", MODE_PRIVATE).getInt("step", 0))
                : s.getInt("step", 0);
        // Layouts older than version 2 map their old step through the table, only when no explicit
        // step was passed. Example: old step 2 becomes 3, and the version-3 rule below then moves
        // it to 4. Old step 3 becomes 1 and stays 1. An out-of-range value is clamped to 0..5
        // before indexing, so the array read cannot overflow.
        if (!getIntent().hasExtra("setup_step")
                && getSharedPreferences("setup_progress", MODE_PRIVATE)
                .getInt("layout_version", 0) < 2)
            step = new int[]{0, 3, 3, 1, 4, 5}[Math.max(0, Math.min(5, step))];
        // Steps saved by older setup layouts resume at step 4.
        if (getSharedPreferences("setup_progress", MODE_PRIVATE)
                .getInt("layout_version", 0) < 3 && step >= 3 && step < 5) step = 4;
        // Recording version 3 makes both migrations run at most once per stored progress.
        getSharedPreferences("setup_progress", MODE_PRIVATE)
                .edit().putInt("layout_version", 3).apply();
        // Clamps whatever the intent or migration produced, since setup_step extras are not
        // range-checked before this point.
        step = Math.max(0, Math.min(5, step));
        p.registerOnSharedPreferenceChangeListener(changed);
        // Only the first run lets FirstRunSetup.resumeStep adjust where it picks up. The editor
        // opens exactly on the requested page.
        if (!editor) step = FirstRunSetup.resumeStep(this, step);
    }

    /**
     * Receives repeat opens while this activity is on top. The editor flag is re-read from the new
     * intent. The page changes only when a step is supplied, and only the first run saves that
     * jump as progress, so editor visits never overwrite first-run progress.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        editor = intent.getBooleanExtra("setup_editor", false);
        if (intent.hasExtra("setup_step")) {
            step = Math.max(0, Math.min(5, intent.getIntExtra("setup_step", 0)));
            if (!editor)
                getSharedPreferences("setup_progress", MODE_PRIVATE).edit().putInt("step", step)
                        .apply();
            render();
        }
    }

    /**
     * Saves the step so a configuration change or process restore returns to the same page.
     * onCreate reads it ahead of any intent extra.
     */
    @Override protected void onSaveInstanceState(Bundle s) {
        super.onSaveInstanceState(s);
        s.putInt("step", step);
    }

    /**
     * Re-renders on every return so permission, GPS and default-home states changed in system
     * screens show up. SetupPermissionReturn is notified after the new views exist.
     */
    @Override protected void onResume() {
        super.onResume();
        if (p != null) render();
        SetupPermissionReturn.resumed(this);
    }

    /**
     * Every label passes an Arabic text first and an English text second, and CarUi.tr picks one.
     */
    private String tr(String a, String e) {
        return CarUi.tr(this, a, e);
    }

    private boolean allowed(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Android 13 (API 33) replaced broad storage reads with per-media permissions, so the audio
     * scan checks READ_MEDIA_AUDIO there and READ_EXTERNAL_STORAGE below.
     */
    private String audioPermission() {
        return Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_AUDIO
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /**
     * Any failure to reach the location service counts as GPS off, so status rows show "needs
     * activation" rather than crashing.
     */
    private boolean gpsOn() {
        try {
            return ((LocationManager) getSystemService(LOCATION_SERVICE))
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception unsupported) {
            return false;
        }
    }

    /**
     * Direct jump used by the summary rows of the last editor page. It clamps, persists and
     * re-renders without the allowNext gate that next() applies.
     */
    private void go(int n) {
        step = Math.max(0, Math.min(5, n));
        getSharedPreferences("setup_progress", MODE_PRIVATE).edit().putInt("step", step).apply();
        render();
    }

    /**
     * FirstRunSetup.allowNext can hold the user on the current page. From step 4 onward the main
     * button finishes instead of advancing, which matches the first run's last page. In the
     * editor, render replaces this button, so next() is not reached there.
     */
    private void next() {
        if (!FirstRunSetup.allowNext(this, step, editor)) return;
        if (step < 4) {
            ++step;
            getSharedPreferences("setup_progress", MODE_PRIVATE).edit().putInt("step", step)
                    .apply();
            render();
        } else complete();
    }

    /**
     * The editor always closes. The first run steps back one page and saves it. On page 0 it
     * finishes without setting "setup_done", so ensure() will bring setup back later.
     */
    @Override public void onBackPressed() {
        if (editor) finish();
        else if (step > 0) {
            --step;
            getSharedPreferences("setup_progress", MODE_PRIVATE).edit().putInt("step", step)
                    .apply();
            render();
        } else finish();
    }

    int dp(float v) {
        return CarUi.dp(this, v);
    }

    /**
     * Square-ish icon cell for row(). It draws the named UiSymbols glyph centred at 24 dp in a
     * fixed mint tint, whatever size the cell gets.
     */
    final class IconView extends View {
        final String icon;
        final Paint paint = new Paint(3);

        IconView(Context c, String i) {
            super(c);
            icon = i;
        }

        @Override protected void onDraw(Canvas c) {
            UiSymbols.draw(getContext(), c, icon, getWidth() / 2f, getHeight() / 2f, dp(24),
                    0xffbfe7df);
        }
    }

    /**
     * Selected buttons get the solid accent fill. Otherwise top picks the lighter CARD_TOP colour
     * and an accent border, and the rest use CARD_BOT with a muted border.
     */
    private GradientDrawable box(boolean top, boolean on) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(on
                ? 0xff26e3bf
                : top ? CarUi.color("CARD_TOP", 0xff0c4b43) :
                CarUi.color("CARD_BOT", 0xff052025));
        g.setCornerRadius(dp(10));
        g.setStroke(dp(1), top ? 0xff26e3bf : 0xff3d847f);
        return g;
    }

    /**
     * Wraps CarUi.button with this screen's styling. Dark text goes on the accent fill when sel is
     * true, the text shrinks in compact mode, and the minimum height is kept at 48 dp.
     */
    private Button button(String text, boolean top, boolean sel, Runnable r) {
        Button b = CarUi.button(this, text, r);
        b.setBackground(box(top, sel));
        b.setTextColor(sel ? 0xff101b21 : CarUi.color("TEXT", 0xffeaf4fa));
        b.setTextSize(compact ? 13 : 15);
        b.setTypeface(ReadyThemes.font(this, true));
        b.setMinHeight(dp(48));
        return b;
    }

    /**
     * Drops any queued refresh and the debug snapshot callbacks before detaching the preference
     * listener, so no render runs on a destroyed activity.
     */
    @Override protected void onDestroy() {
        ui.removeCallbacksAndMessages(null);
        if (p != null) p.unregisterOnSharedPreferenceChangeListener(changed);
        super.onDestroy();
    }

    /**
     * Public hook that other code can call to rebuild the screen after an appearance change.
     */
    public void appearanceChanged() {
        render();
    }

    /**
     * Rebuilds the whole tree for the current step: header, preview and page split, then the
     * action bar. It then sets it as the content view. Page builders run in the middle, after body
     * exists and before the action bar is added.
     */
    private void render() {
        // FirstRunThemes.show may take over this step. When it does, nothing here is built and the
        // current content stays.
        if (FirstRunThemes.show(this, step, editor)) return;
        AppAppearance.apply(this);
        if (isFinishing() || isDestroyed()) return;
        // A direct render makes any queued refresh redundant, so it is cancelled and the flag
        // reset.
        ui.removeCallbacks(refreshTask);
        renderQueued = false;
        // Scroll position is kept only when the same page is rebuilt, for example after a toggle.
        // Changing page starts at the top.
        int restore = renderedStep == step && activeScroll != null ? activeScroll.getScrollY()
                : 0;
        renderedStep = step;
        float d = getResources().getDisplayMetrics().density;
        float h = getResources().getDisplayMetrics().heightPixels / d;
        float w = getResources().getDisplayMetrics().widthPixels / d;
        // Heights under 440 dp switch to smaller text, padding and progress segments. Width and
        // height are derived from pixels divided by density, so they are in dp.
        compact = h < 440;
        LinearLayout root = CarUi.column(this);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{CarUi.color("BG_TOP", 0xff002629),
                        CarUi.color("BG_BOT", 0xff031719)}));
        root.setPadding(dp(compact ? 12 : 24), dp(compact ? 8 : 16), dp(compact ? 12 : 24),
                dp(compact ? 8 : 16));

        LinearLayout head = new LinearLayout(this);
        head.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        head.setGravity(Gravity.CENTER_VERTICAL);
            // Page counter over a five-page track. The progress segments below fill every index up
            // to and including step.
            TextView pn = CarUi.text(this, (step + 1) + "/5", 14, false);
        pn.setTextDirection(View.TEXT_DIRECTION_LTR);
        head.addView(pn);
        LinearLayout row = new LinearLayout(this);
        row.setPadding(dp(16), 0, 0, 0);
        // Five segments, those at index <= step in the accent colour. Example: step 2 lights the
        // first three.
        for (int i = 0; i < 5; i++) {
            View seg = new View(this);
            GradientDrawable sd = new GradientDrawable();
            sd.setColor(i <= step ? 0xff26e3bf : 0xff304554);
            sd.setCornerRadius(dp(6));
            seg.setBackground(sd);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                    dp(compact ? 20 : 30), dp(6));
            sp.rightMargin = dp(6);
            row.addView(seg, sp);
        }
        head.addView(row, new LinearLayout.LayoutParams(0, dp(28), 1));
        head.addView(CarUi.text(this, "MyCar Pro", 16, true));
        // The brand logo appears only past the first page, once a brand is chosen, and on headers
        // wider than 650 dp. Narrower screens keep just the title.
        if (step > 0 && p.getBoolean("startup_brand_selected", false) && w > 650) {
            ImageView logo = new ImageView(this);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            BrandArtwork.set(logo, this, p.getString("brand", "mycar"));
            LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(76), dp(30));
            logoParams.leftMargin = dp(14);
            head.addView(logo, logoParams);
        }
        // The editor replaces the counter, segments and logo with a single heading. Step 3 and
        // step 4 have their own titles, and every other step shares "Customize interface".
        if (editor) {
            head.removeAllViews();
            String heading = step == 3 ? tr("البطاقات وحجم العرض", "Cards & display") : step == 4
                    ? tr("الصلاحيات والتفعيل", "Permissions & activation")
                    : tr("تخصيص الواجهة", "Customize interface");
            head.addView(CarUi.text(this, heading, 22,
                    true));
        }
        root.addView(head);
        LinearLayout split = new LinearLayout(this);
        split.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        split.setGravity(Gravity.CENTER_VERTICAL);
        // Narrow portrait screens (under 540 dp wide and taller than wide) stack a 155 dp preview
        // above the page. Otherwise the preview and page sit side by side at 46% and 54% of the
        // width.
        boolean stackedSetup = w < 540 && h > w;
        split.setOrientation(stackedSetup
                ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // The preview is told which page to illustrate through FirstRunSetup.previewStep, which
        // depends on both step and the editor flag.
        OnboardingPreview preview = new OnboardingPreview(this,
                FirstRunSetup.previewStep(step, editor), null);
        preview.setContentDescription(tr("معاينة توضيحية لاختيارات الإعداد",
                "Illustrative setup preview"));
        LinearLayout.LayoutParams previewParams = stackedSetup
                ? new LinearLayout.LayoutParams(-1, dp(155))
                : new LinearLayout.LayoutParams(0, -1, .46f);
        if (!stackedSetup) previewParams.setMargins(0, dp(16), dp(22), dp(16));
        split.addView(preview, previewParams);
        // A new scroll view each render. Its offset is restored only after setContentView, once
        // the content is attached.
        activeScroll = new ScrollView(this);
        activeScroll.setFillViewport(true);
        body = CarUi.column(this);
        body.setGravity(Gravity.CENTER_VERTICAL);
        body.setPadding(dp(4), dp(10), dp(4), dp(10));
        activeScroll.addView(body);
        split.addView(activeScroll, stackedSetup
                ? new LinearLayout.LayoutParams(-1, 0, 1)
                : new LinearLayout.LayoutParams(0, -1, .54f));
        root.addView(split, new LinearLayout.LayoutParams(-1, 0, 1));

        // The first run and the editor map the same step numbers to different pages. In the first
        // run, 2 is the city and 3 is the car. In the editor, 1 is the car and 5 is the summary.
        if (!editor) firstRunPage();
        else {
            if (step == 0) welcome();
            if (step == 1) brand();
            if (step == 2) themes();
            if (step == 3) details();
            if (step == 4) activation();
            if (step == 5) ready();
        }
        // The first run ends one step earlier than the editor.
        int lastStep = editor ? 5 : 4;

        View line = new View(this);
        line.setBackgroundColor(0xff263c49);
        root.addView(line, new LinearLayout.LayoutParams(-1, dp(1)));
        LinearLayout actions = new LinearLayout(this);
        actions.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        actions.setPadding(0, dp(8), 0, 0);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        // The main button reads "Start setup" on page 0, "Start using" on the last page, and
        // "Next" elsewhere. All of them call next(), which decides whether to advance or complete.
        Button main = button(step == 0
                    ? tr("ابدأ الإعداد  ›", "Start setup  ›")
                    : step == lastStep
                    ? tr("ابدأ الاستخدام  ›", "Start using  ›")
                    : tr("التالي  ›", "Next  ›"), false, true,
                this::next);
        // Stable content descriptions let the finish and next buttons be found by tests and
        // accessibility tools whatever the language.
        main.setContentDescription(step == lastStep ? "setup_finish" : "setup_next");
        // Under 450 dp wide the main and Back buttons share the row by weight 2:1. Wider screens
        // use fixed widths with a flexible spacer between them.
        LinearLayout.LayoutParams mainParams = w < 450
                ? new LinearLayout.LayoutParams(0, dp(52), 2)
                : new LinearLayout.LayoutParams(dp(195), dp(52));
        mainParams.rightMargin = dp(8);
        actions.addView(main, mainParams);
        if (w >= 450) actions.addView(new View(this),
                new LinearLayout.LayoutParams(0, 1, 1));
        // Back is offered only after the first page and uses the same logic as the system back
        // key.
        if (step > 0) actions.addView(button(tr("‹  رجوع", "‹  Back"), false, false,
                this::onBackPressed), w < 450 ? new LinearLayout.LayoutParams(0, dp(52), 1)
                : new LinearLayout.LayoutParams(dp(110), dp(52)));
        // The editor discards the step buttons and offers one full-width button that just closes
        // the activity. Nothing is marked done.
        if (editor) {
            actions.removeAllViews();
            Button back = button(tr("رجوع إلى الضبط", "Back to settings"),
                    false, true, this::finish);
            back.setContentDescription("editor_back");
            actions.addView(back, new LinearLayout.LayoutParams(-1, dp(52)));
        }
        root.addView(actions);
        setContentView(root);
        // SetupCredit is attached after setContentView, so it works on the root that is actually
        // on screen.
        SetupCredit.attach(this, root, step, editor);
        SettingsChanges.restoreScroll(activeScroll, restore);

        // Debuggable builds only. 320 ms after each render, the root is drawn to a bitmap and
        // saved as setup-render-<step>.png in app-private storage. A JSON summary of the preview
        // and the setup choices goes to setup-state.json. Failures are only logged.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            root.postDelayed(() -> {
                // Skips the capture if layout has not yet given the root a size, because
                // createBitmap rejects zero dimensions.
                if (root.getWidth() <= 0 || root.getHeight() <= 0) return;
                try {
                    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                            Bitmap.Config.ARGB_8888);
                    root.draw(new Canvas(bitmap));
                    try (FileOutputStream out = openFileOutput(
                            "setup-render-" + step + ".png", MODE_PRIVATE)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    // Samples the preview on a 32x24 grid (768 points) in root coordinates. The
                    // mask clears the low three bits of each colour channel, so near-identical
                    // shades fall into one bin. The count of distinct bins measures how varied the
                    // preview looks.
                    java.util.Set<Integer> bins = new java.util.HashSet<>();
                    int[] previewPosition = new int[2], rootPosition = new int[2];
                    preview.getLocationInWindow(previewPosition); root.getLocationInWindow(rootPosition);
                    for (int y = 0; y < 24; y++) for (int x = 0; x < 32; x++) {
                        int sx = previewPosition[0] - rootPosition[0] + preview.getWidth() * x / 32;
                        int sy = previewPosition[1] - rootPosition[1] + preview.getHeight() * y / 24;
                        // Points outside the captured bitmap are skipped, since getPixel would
                        // throw for them.
                        if (sx >= 0 && sy >= 0 && sx < bitmap.getWidth()
                                && sy < bitmap.getHeight())
                            bins.add(bitmap.getPixel(sx, sy) & 0xfff8f8f8);
                    }
                    bitmap.recycle();
                    JSONObject state = new JSONObject()
                            .put("previewColorBins", bins.size())
                            .put("previewWidth", preview.getWidth())
                            .put("previewHeight", preview.getHeight())
                            .put("step", step).put("width", root.getWidth())
                            .put("height", root.getHeight())
                            .put("brand", p.getString("brand", "ford"))
                            .put("vehicle", VehicleSupport.asset(this))
                            .put("mode", p.getString("style", "sport"))
                            .put("readyTheme", p.getString("ready_theme", "emerald"))
                            .put("brandChosen",
                                    p.getBoolean("startup_brand_selected", false))
                            .put("city", p.getString("city", "auto"))
                            .put("sideCard", p.getString(
                                    ReadyThemes.active(this) ? "ready_side_card" : "side_card",
                                    ReadyThemes.active(this) ? "prayer" : "driving"))
                            .put("locationAllowed", allowed(
                                    "android.permission.ACCESS_FINE_LOCATION"))
                            .put("audioAllowed", allowed(audioPermission()))
                            .put("gpsOn", gpsOn())
                            .put("home", HomeSupport.isHome(this))
                            .put("setupDone", p.getBoolean("setup_done", false));
                    try (FileOutputStream out = openFileOutput("setup-state.json", MODE_PRIVATE)) {
                        out.write(state.toString().getBytes(StandardCharsets.UTF_8));
                    }
                } catch (Exception e) {
                    android.util.Log.e("MyCarSetupQa", "snapshot", e);
                }
            }, 320);
    }

    /**
     * All page content goes through here. Each view gets full width, wrapped height and a top gap
     * that shrinks in compact mode.
     */
    private void add(View v) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(compact ? 4 : 8);
        body.addView(v, lp);
    }

    /**
     * Page title. It is larger than body text and drops from 28 to 22 sp when compact.
     */
    private void heading(String a, String e) {
        TextView t = CarUi.text(this, tr(a, e), compact ? 22 : 28, true);
        t.setTextColor(0xfff1f7f6);
        t.setTypeface(ReadyThemes.font(this, true));
        add(t);
    }

    /**
     * Secondary explanatory text in a muted colour, with extra line spacing.
     */
    private void note(String a, String e) {
        TextView t = CarUi.text(this, tr(a, e), compact ? 13 : 15, false);
        t.setTextColor(0xffb8cdcb);
        t.setTypeface(ReadyThemes.font(this, false));
        t.setLineSpacing(CarUi.dp(this, 3), 1);
        add(t);
    }

    private void action(String a, String e, Runnable r) {
        add(button(tr(a, e), false, false, r));
    }

    /**
     * Two equal language buttons. The current language is both top-styled and filled. Tapping only
     * writes "lang" and does not call render here, so any refresh comes from the preference
     * listener.
     */
    private void welcome() {
        heading("لغة التطبيق", "App language");
        LinearLayout r = new LinearLayout(this);
        r.setLayoutDirection(body.getLayoutDirection());
        String sel = p.getString("lang", "ar");
        // The loop variable is captured by each lambda, so each button writes its own code.
        for (String l : new String[]{"ar", "en"})
            r.addView(button(l.equals("ar") ? "العربية" : "English", l.equals(sel),
                            l.equals(sel), () -> p.edit().putString("lang", l).apply()),
                    new LinearLayout.LayoutParams(0, dp(52), 1));
        ((LinearLayout.LayoutParams) r.getChildAt(0).getLayoutParams()).setMargins(
                dp(3), dp(8), dp(3), dp(8));
        ((LinearLayout.LayoutParams) r.getChildAt(1).getLayoutParams()).setMargins(
                dp(3), dp(8), dp(3), dp(8));
        add(r);
    }

    /**
     * Builds one tappable status row: icon, title taking the remaining width, and a value of up to
     * three lines at weight 0.85. When on, the value turns accent-coloured with a check mark
     * appended. Rows with a null click stay non-focusable and inert.
     */
    private void row(String icon, String title, String value, Runnable click, boolean on) {
        LinearLayout row = new LinearLayout(this);
        row.setLayoutDirection(body.getLayoutDirection());
        row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(6), dp(12), dp(6));
            row.setMinimumHeight(dp(54));
            row.setBackground(box(false, false));
        row.addView(new IconView(this, icon),
                new LinearLayout.LayoutParams(dp(30), dp(36)));
        TextView name = CarUi.text(this, title, compact ? 14 : 16, true);
        name.setTextColor(0xfff1f7f6);
        name.setTypeface(ReadyThemes.font(this, true));
        name.setPadding(dp(8), 0, dp(8), 0);
        row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        TextView val = CarUi.text(this, value + (on ? "  ✓" : ""), compact ? 13 : 14, true);
        val.setTextColor(on ? 0xff26e3bf : 0xffbed3d0);
        val.setTypeface(ReadyThemes.font(this, true));
        val.setMaxLines(3);
        val.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        row.addView(val, new LinearLayout.LayoutParams(0, -2, .85f));
        // The description combines the icon name and the translated title, so it differs by
        // language.
        row.setContentDescription("setup_row_" + icon + "_" + title);
        if (click != null) {
            row.setFocusable(true);
            View.OnClickListener action = v -> click.run(); ActionInk.bind(row); row.setOnClickListener(action); }
        add(row);
    }

    /**
     * Callback for toggle(). It receives the switch's new checked state.
     */
    private interface Toggle {
        void changed(boolean on);
    }

    private void cityChoices() {
        CityPicker.show(this);
    }

    /**
     * First-run page dispatch. Every step from 4 upward shows the theme page, so the clamp to 5
     * can never leave the page empty.
     */
    private void firstRunPage() {
        if (step == 0) welcome();
        else if (step == 1) FirstRunSetup.permissions(this, body);
        else if (step == 2) firstRunCity();
        else if (step == 3) brand();
        else FirstRunSetup.theme(this, body);
    }

    /**
     * Shows the current city label from FirstRunSetup and opens the city picker on tap.
     */
    private void firstRunCity() {
        row("building", tr("المدينة", "City"),
                FirstRunSetup.cityLabel(this), this::cityChoices, false);
    }

    /**
     * Settings screens may be missing or blocked on some head units. Either failure becomes a
     * toast pointing to device Settings instead of a crash.
     */
    private void openSystem(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException closed) {
            Toast.makeText(this,
                    tr("افتح الخيار من إعدادات الجهاز", "Open this option from device Settings"),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens this app's own system details page, where denied permissions can be granted by hand.
     */
    private void appSettings() {
        openSystem(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
    }

    /**
     * The first missing permission stands for the whole group when checking whether a request was
     * made before. If it was, and Android offers no rationale (the usual sign that it will not
     * show its dialog again), the user is sent to app settings. Otherwise every permission is
     * recorded as asked and then requested, behind an explanation dialog when a rationale is due.
     */
    private void requestCapability(String[] permissions, int code, String reason) {
        String first = null;
        boolean denied = false;
        for (String permission : permissions) if (!allowed(permission)) {
            first = first != null ? first : permission;
            denied |= shouldShowRequestPermissionRationale(permission);
        }
        // Everything is already granted, so there is nothing to ask.
        if (first == null) return;
        SharedPreferences requests = getSharedPreferences(
                "setup_permission_requests", MODE_PRIVATE);
        if (requests.getBoolean(first, false) && !denied) {
            CarUi.confirm(this,
                    tr("تفعيل من إعدادات الجهاز", "Enable in device Settings"), reason,
                    tr("فتح الضبط", "Open settings"), this::appSettings);
            return;
        }
        Runnable ask = () -> {
            SharedPreferences.Editor edit = requests.edit();
            for (String permission : permissions) edit.putBoolean(permission, true);
            edit.apply();
            try {
                // The request code ties this call to onRequestPermissionsResult, which handles 611
                // and 612. A SecurityException falls back to app settings.
                requestPermissions(permissions, code);
            } catch (SecurityException disabled) {
                appSettings();
            }
        };
        if (denied) CarUi.confirm(this, tr("تفعيل الميزة", "Enable feature"),
                reason, tr("متابعة", "Continue"), ask);
        else ask.run();
    }

    /**
     * Asks AudioCenter to rescan and tells the user. It runs after audio access is granted or when
     * tapping an already enabled row.
     */
    private void scanAudio() {
        AudioCenter.refreshLibrary(this);
        Toast.makeText(this,
                tr("جارٍ تحديث مكتبة الصوت", "Refreshing audio library"),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads a static field of a class in this package by reflection. Any lookup failure is thrown
     * to the caller, which cityLabel catches.
     */
    private static Object field(String cls, String name) throws Exception {
        Field f = Class.forName("com.brarifen.pro." + cls).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Vehicle page. Search and the "all" action both open the company list. The brand row shows
     * the stored brand's name from VehicleSupport.models, where index 0 is matched against the id
     * and indexes 2 and 1 are passed in tr's Arabic-then-English order.
     */
    private void brand() {
        heading("اختر سيارتك", "Choose your car");
        Button search = button(tr("ابحث عن شركة أو موديل   ⌕",
                "Search a brand or model   ⌕"), false, false,
                () -> VehicleSupport.companies(this));
        search.setContentDescription("setup_vehicle_search");
        add(search);
        boolean chosen = p.getBoolean("startup_brand_selected", false);
        String brand = p.getString("brand", "mycar");
        String brandName = tr("اختيار الشركة", "Choose brand");
        for (String[] m : VehicleSupport.models(this)) if (m[0].equals(brand)) {
            brandName = tr(m[2], m[1]); break;
        }
        row("car", tr("الشركة", "Brand"), chosen ? brandName
                        : tr("اختيار الشركة", "Choose brand"),
                () -> VehicleSupport.companies(this), false);
        // With a brand chosen, the model row opens that brand's manufacturer list. Without one it
        // falls back to the company list, so a model is never picked without a brand.
        row("frames", tr("الموديل", "Model"), chosen ? VehicleSupport.label(this)
                        : tr("اختيار الموديل", "Choose model"),
                () -> { if (chosen) VehicleSupport.chooseManufacturer(this, brand);
                else VehicleSupport.companies(this); }, false);
        // Two paint buttons. The chosen colour (default white) is marked by the top style only,
        // not the solid fill. Tapping writes "vehicle_color", and the preference listener handles
        // the refresh.
        LinearLayout paint = new LinearLayout(this);
        for (String color : new String[]{"white", "black"})
            paint.addView(button(color.equals("white")
                            ? tr("أبيض", "White") : tr("أسود", "Black"),
                    color.equals(p.getString("vehicle_color", "white")), false,
                    () -> p.edit().putString("vehicle_color", color).apply()),
                    new LinearLayout.LayoutParams(0, dp(50), 1));
        ((LinearLayout.LayoutParams) paint.getChildAt(0).getLayoutParams())
                .setMargins(dp(3), 0, dp(3), 0);
        ((LinearLayout.LayoutParams) paint.getChildAt(1).getLayoutParams())
                .setMargins(dp(3), 0, dp(3), 0);
        add(paint);
        action("كل الشركات والموديلات", "All brands and models",
                () -> VehicleSupport.companies(this));
    }

    /**
     * Editor appearance page. It is filled by InlineSettings and SetupOverview, which add their
     * own controls to body.
     */
    private void themes() {
        heading("اختر واجهتك", "Choose your interface");
        InlineSettings.appearance(this, body);
        SetupOverview.wallpaper(this, body);
    }

    /**
     * Editor page for cards and display. The city row always comes first. Focus mode then shows
     * only the player toggle and stops. A ready preset outside customization shows a note and a
     * button to enter customization instead of toggles.
     */
    private void details() {
        row("building", tr("المدينة", "City"),
                cityLabel(), this::cityChoices, false);
        if (FocusMode.active(this)) {
            heading("تفاصيل التركيز", "Focus details");
            toggle(tr("إظهار المشغّل", "Show player"),
                    p.getBoolean("focus_show_player", true),
                    on -> p.edit().putBoolean("focus_show_player", on).apply());
            return;
        }
        if (ReadyThemes.active(this) && !Customization.active(this)) {
            heading("قالب جاهز", "Ready preset");
            note("يحافظ القالب على توزيعه. افتح التخصيص الحر لتعديل التفاصيل.",
                    "The preset keeps its composition. Use custom mode to edit details.");
            // Entering customization changes which branch this page takes, so it re-renders at
            // once rather than waiting for a preference change.
            action("فتح التخصيص الحر", "Open customization", () -> {
                Customization.enter(this);
                render();
            });
            return;
        }
        heading("خصص التفاصيل", "Customize details");
        note("فعّل العناصر التي تريد ظهورها", "Choose the elements you want to see");
        if (ReadyThemes.active(this)) {
            // The first ready toggle's label follows "ready_side_card", but either way it switches
            // "ready_show_prayer".
            toggle(p.getString("ready_side_card", "prayer").equals("prayer")
                            ? tr("أوقات الصلاة", "Prayer times")
                            : tr("بيانات القيادة", "Driving statistics"),
                    p.getBoolean("ready_show_prayer", true),
                    on -> p.edit().putBoolean("ready_show_prayer", on).apply());
            toggle(tr("ملخص الرحلة", "Trip summary"), p.getBoolean("ready_show_trip", true),
                    on -> p.edit().putBoolean("ready_show_trip", on).apply());
            toggle(tr("المشغل", "Player"), p.getBoolean("ready_show_player", true),
                    on -> p.edit().putBoolean("ready_show_player", on).apply());
        } else {
            toggle(tr("بيانات القيادة", "Driving statistics"),
                    p.getBoolean("show_driving", true),
                    on -> p.edit().putBoolean("show_driving", on).apply());
        }
        toggle(tr("الطقس", "Weather"), p.getBoolean("show_weather", true),
                on -> p.edit().putBoolean("show_weather", on).apply());
        LinearLayout size = new LinearLayout(this);
        // Two size buttons store 0 (auto) or 1 (large) in "text_size". The loop index is copied
        // into value because the lambda needs an effectively final variable.
        for (int i = 0; i < 2; i++) {
            String label = i == 0 ? tr("تلقائي", "Auto") : tr("كبير", "Large");
            boolean selected = p.getInt("text_size", 0) == i;
            int value = i;
            size.addView(button(label, selected, false,
                    () -> p.edit().putInt("text_size", value).apply()),
                    new LinearLayout.LayoutParams(0, dp(50), 1));
        }
        ((LinearLayout.LayoutParams) size.getChildAt(0).getLayoutParams())
                .setMargins(dp(3), 0, dp(3), 0);
        ((LinearLayout.LayoutParams) size.getChildAt(1).getLayoutParams())
                .setMargins(dp(3), 0, dp(3), 0);
        add(size);
        row("image", tr("الخلفية", "Background"),
                UnifiedSettings.wallpaperLabel(this), this::wallpapers, false);
    }

    /**
     * Returns the localized "automatic" label for "auto". Otherwise it looks for a Data.CITIES
     * entry whose "id" matches and returns its "name". Any reflection or cast failure, or no
     * match, shows the stored id itself.
     */
    private String cityLabel() {
        String city = p.getString("city", "auto");
        if (city.equals("auto")) return tr("الموقع التلقائي", "Automatic location");
        try {
            for (Object value : (Object[]) field("Data", "CITIES"))
                if (city.equals(MapSupport.get(value, "id")))
                    return String.valueOf(MapSupport.get(value, "name"));
        } catch (Exception ignored) {
        }
        return city;
    }

    /**
     * The dialog is passed as a one-element array so a lambda can reference it before it is
     * created. These helpers save the choice and then close box[0].
     */
    private void chooseAutoCity(Dialog[] box) {
        p.edit().putString("city", "auto").apply();
        box[0].dismiss();
    }

    private void chooseCity(String city, Dialog[] box) {
        p.edit().putString("city", city).apply();
        box[0].dismiss();
    }

    private void saveWallpaper(String wallpaper, Dialog[] box) {
        p.edit().putString(ReadyThemes.wallpaperKey(this), wallpaper).apply();
        box[0].dismiss();
    }

    /**
     * Builds a labelled switch row. Tapping anywhere on the row flips the switch, and that change
     * reaches the Toggle through the switch's listener, so both paths run the same callback.
     */
    private void toggle(String title, boolean enabled, Toggle action) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), dp(compact ? 3 : 8), dp(8), dp(compact ? 3 : 8));
        row.setBackground(CarUi.selectable(this, false));
        row.addView(CarUi.text(this, title, compact ? 12 : 14, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        Switch s = new LabelInkSwitch(this);
        s.setContentDescription(title);
        s.setMinHeight(dp(36));
        s.setContentDescription(title);
        s.setChecked(enabled);
        s.setOnCheckedChangeListener((x, on) -> action.changed(on));
        row.addView(s);
            View.OnClickListener click = v -> s.setChecked(!s.isChecked()); ActionInk.bind(row); row.setOnClickListener(click);
        add(row);
    }

    /**
     * Returns the label for "style". "ready" combines a prefix with the active ready theme's name,
     * looked up by ReadyThemes.index in the AR or EN array. Any style other than classic or focus
     * reads as Sport.
     */
    private String modeLabel() {
        String style = p.getString("style", "sport");
        if (style.equals("ready")) return tr("ثيمات جاهزة · ", "Ready themes · ")
                + tr(ReadyThemes.AR[ReadyThemes.index(this)],
                        ReadyThemes.EN[ReadyThemes.index(this)]);
        if ("classic".equals(style)) return tr("الكلاسيكي", "Classic");
        if ("focus".equals(style)) return tr("التركيز", "Focus");
        return tr("الرياضي", "Sport");
    }

    /**
     * Editor summary page. Each row shows the current choice and jumps with go() to the page that
     * edits it: vehicle 1, theme and appearance 2, cards 3, and location and original screen 4.
     */
    private void ready() {
        heading("ابدأ بطريقتك", "Start your way");
        row("car", tr("السيارة", "Vehicle"), p.getBoolean("startup_brand_selected", false)
                        ? VehicleSupport.label(this) : tr("لاحقًا", "Later"),
                () -> go(1), false);
        row("map", tr("الثيم", "Theme"), ReadyThemes.active(this)
                        ? ThemeProfiles.label(this) : modeLabel(), () -> go(2), false);
        row("frames", tr("المظهر", "Appearance"), tr(p.getString("app_appearance", "night")
                            .equals("auto") ? "تلقائي" : p.getString("app_appearance", "night")
                        .equals("day") ? "نهاري" : "ليلي",
                        p.getString("app_appearance", "night").equals("auto") ? "Auto"
                                : p.getString("app_appearance", "night").equals("day")
                                ? "Day" : "Night"), () -> go(2), false);
        row("grid", tr("البطاقات وحجم العرض", "Cards & display size"),
                tr("تعديل", "Edit"), () -> go(3), false);
        // Location counts as enabled only when precise location is granted and the GPS provider is
        // on. Either one alone still reads "Needs activation".
        row("pin", tr("الموقع و" + "GPS", "Location & GPS"), allowed(
                                    Manifest.permission.ACCESS_FINE_LOCATION) && gpsOn()
                        ? tr("مفعّل", "Enabled") : tr("يحتاج تفعيل", "Needs activation"),
                () -> go(4), allowed(Manifest.permission.ACCESS_FINE_LOCATION) && gpsOn());
    row("image", tr("الشاشة الأصلية", "Original screen"),
            SetupLinks.label(this, "original_home_component"), () -> go(4),
            SetupLinks.component(this, "original_home_component") != null);
        note("يمكنك إكمال التفعيل والتخصيص من الضبط",
                "You can finish activation and customization in Settings");
    }

    /**
     * FirstRunThemes.allowFinish can block completion. Otherwise the activity marks setup done
     * with its version, wipes the whole "setup_progress" file (step and layout version) so a later
     * setup starts fresh, asks RoadMonitorService to start if needed, and closes.
     */
    private void complete() {
        if (!FirstRunThemes.allowFinish(this, editor)) {
            return;
        }
        p.edit().putBoolean("setup_done", true).putInt("setup_version", 2406).apply();
        getSharedPreferences("setup_progress", MODE_PRIVATE).edit().clear().apply();
        RoadMonitorService.ensure(this);
        finish();
    }

    /**
     * Activation page. Each row shows a live status and acts on tap. Missing permissions are
     * requested through requestCapability with codes handled in onRequestPermissionsResult, and
     * already granted ones open the related system screen or action.
     */
    private void activation() {
        heading("فعّل خصائصك", "Enable your features");
        note("فعّل الموقع وGPS، أو اختر تخطي", "Enable location and GPS, or choose Skip");
        row("pin", tr("الموقع و" + "GPS", "Location & GPS"), allowed(
                                    Manifest.permission.ACCESS_FINE_LOCATION) && gpsOn()
                        ? tr("مفعّل", "Enabled") : tr("تفعيل", "Enable"), () -> {
            // Without precise location both fine and coarse are requested (code 610). With it
            // granted, the tap opens system location settings so GPS can be switched on.
            if (!allowed(Manifest.permission.ACCESS_FINE_LOCATION))
                requestCapability(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION}, 610,
                        tr("للعداد والطقس والصلاة والبحث القريب", "For GPS speed, weather, prayer times and nearby search"));
            else openSystem(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }, allowed(Manifest.permission.ACCESS_FINE_LOCATION) && gpsOn());
        row("music", tr("الملفات الصوتية", "Audio files"),
                allowed(audioPermission()) ? tr("مفعّل", "Enabled")
                        : tr("تفعيل", "Enable"), () -> {
            if (!allowed(audioPermission()))
                requestCapability(new String[]{audioPermission()}, 611,
                        tr("للعثور على ملفات الصوت في الجهاز وUSB", "Find audio files on your device and USB"));
            else scanAudio();
        }, allowed(audioPermission()));
        // SetupLinks stores the chosen components under these keys, and passes render as a
        // callback so the row's label is refreshed after a choice.
        row("bluetooth", tr("بلوتوث المسجل", "Vehicle Bluetooth"),
            SetupLinks.label(this, "vehicle_bluetooth_component"), () -> SetupLinks.choose(
                this, "vehicle_bluetooth_component",
                tr("بلوتوث المسجل", "Vehicle Bluetooth"), false, this::render),
            SetupLinks.component(this, "vehicle_bluetooth_component") != null);
        // The maps row counts as done only when a preferred map app is set and at least one is
        // installed.
        row("map", tr("تطبيق الخرائط", "Maps app"), MapAppSupport.preferredLabel(this),
                () -> MapAppSupport.preferences(this),
            !MapAppSupport.preferred(this).isEmpty()
                && !MapAppSupport.installed(this).isEmpty());
    row("image", tr("الشاشة الأصلية", "Original screen"),
            SetupLinks.label(this, "original_home_component"), () -> SetupLinks.choose(
                this, "original_home_component",
                tr("الشاشة الأصلية", "Original screen"), true, this::render),
            SetupLinks.component(this, "original_home_component") != null);
        row("grid", tr("الواجهة الرئيسية", "Default Home"),
                HomeSupport.isHome(this) ? tr("مفعّل", "Enabled")
                        : tr("تفعيل من النظام", "Enable in system"),
                () -> HomeSupport.request(this), HomeSupport.isHome(this));
        // Turning road alerts on needs precise location first, and on Android 13 and later a
        // notification permission. In both cases the preference is left unchanged and render
        // resets the switch. The notification case then stores the result from code 612. Turning
        // the toggle off saves it and stops the running service directly.
        toggle(tr("استمرار تنبيهات الطريق مع تطبيق خرائط آخر", "Keep road alerts with another maps app"),
                p.getBoolean("road_background", false), enabled -> {
                    if (enabled && !allowed(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        Toast.makeText(this,
                                tr("فعّل إذن الموقع الدقيق أولًا", "Allow precise location first"),
                                Toast.LENGTH_SHORT).show();
                        render();
                        return;
                    }
                    if (enabled && Build.VERSION.SDK_INT >= 33
                            && !allowed(Manifest.permission.POST_NOTIFICATIONS)) {
                        requestCapability(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 612,
                                tr("الإشعار يتيح متابعة خدمة تنبيهات الطريق وإيقافها", "The notification lets you monitor and stop background road alerts"));
                        render();
                        return;
                    }
                    p.edit().putBoolean("road_background", enabled).apply();
                    if (!enabled) stopService(new Intent(this, RoadMonitorService.class));
                });
        note("تظهر تنبيهات الطريق عند توفر بيانات موثوقة فقط. تفاصيلها في الخرائط والقيادة.",
                "Road alerts appear only with reliable data. Options are in Maps & driving.");
        DashboardAlerts.locationSettings(this, body);
    }

    private void wallpapers() {
        UnifiedSettings.wallpapers(this);
    }

    private void pickWallpaperPhoto(Dialog[] box) {
        box[0].dismiss();
        ReadyThemes.pickPhoto(this);
    }

    /**
     * Exposes FirstRunThemes' calendar to code holding this activity.
     */
    public Calendar nowCal() {
        return FirstRunThemes.calendar(this);
    }

    /**
     * Forwards every activity result to ReadyThemes, which handles the wallpaper photo pick
     * started by pickWallpaperPhoto.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        ReadyThemes.photoResult(this, request, result, data);
    }

    /**
     * 611 rescans audio only if access was granted. 612 sets "road_background" to true only when
     * both notifications and precise location are granted, so a denial leaves it off. Every result
     * re-renders so the status rows update.
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions,
                                                     int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == 611 && allowed(audioPermission())) scanAudio();
        if (request == 612)
            p.edit().putBoolean("road_background",
                    allowed(Manifest.permission.POST_NOTIFICATIONS)
                            && allowed(Manifest.permission.ACCESS_FINE_LOCATION)).apply();
        render();
    }
}
