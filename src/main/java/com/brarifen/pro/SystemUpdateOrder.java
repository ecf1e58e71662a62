/*
 * Rearranges the update controls. combine merges the release panel, the update-state row and rows
 * taken from an older updater into one panel, adding a published-version line and check and
 * download buttons. finish turns the page links into buttons and places the panel right after the
 * vip_edition entry. find is the shared lookup by content description or tag. Layouts switch
 * between side by side and stacked according to screen width and font scale.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reorders and compacts the release update controls in the settings page. */
final class SystemUpdateOrder {
  /**
   * Prefix added to download URLs that start with a slash, making them absolute.
   */
  private static final String ORIGIN = "https://launcher-updates.example";

  private SystemUpdateOrder() {}

  static void combine(Activity activity, LinearLayout container, LinearLayout oldUpdater) {
    LinearLayout updates = (LinearLayout) find(container, "system_updates_panel");
    View sizing = find(container, "system_sizing_panel");
    View systemUpdates = find(container, "updates_state");
    LinearLayout release = (LinearLayout) find(updates, "updates_installed");
    TextView check = (TextView) find(updates, "updates_check_now");
    // All five views are required; if any is missing, the page is left untouched.
    if (updates == null || sizing == null || systemUpdates == null || release == null || check == null) return;

    ViewGroup duplicateWrapper = (ViewGroup) updates.getParent();
    // When updates and sizing are the only two children of some wrapper other than the container,
    // the wrapper is dissolved and both panels are re-added directly at the end of the container.
    if (duplicateWrapper != container && sizing.getParent() == duplicateWrapper
        && duplicateWrapper.getChildCount() == 2) {
      detach(sizing);
      detach(updates);
      container.removeView(duplicateWrapper);
      CarUi.add(container, sizing);
      CarUi.add(container, updates);
    }

    boolean stacked = stack(activity);
    // The original check button is removed, but the new lookup button calls its performClick, so
    // the original click handler still runs.
    detach(check);
    release.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    // The release row's first child gets the same cell params as the published line, so the two
    // share the row equally or stack.
    release.getChildAt(0).setLayoutParams(cell(stacked));
    SharedPreferences state = ReleaseUpdates.state(activity);
    TextView latest = UnifiedSettings.text(activity, "", 15, false);
    latest.setContentDescription("updates_published");
    Runnable refreshLatest = () -> {
      String version = state.getString("latest", "");
      latest.setText(CarUi.tr(activity, "الإصدار المنشور", "Published version")
          + "  " + (version.isEmpty() ? "—" : version));
    };
    SharedPreferences.OnSharedPreferenceChangeListener refreshOnCheck = (prefs, key) -> {
      if ("latest".equals(key)) refreshLatest.run();
    };
    // The preference listener is registered only while the line is attached and removed on detach.
    // Re-running the refresh on attach picks up changes made while it was detached.
    latest.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override public void onViewAttachedToWindow(View view) {
        state.registerOnSharedPreferenceChangeListener(refreshOnCheck);
        refreshLatest.run();
      }
      @Override public void onViewDetachedFromWindow(View view) {
        state.unregisterOnSharedPreferenceChangeListener(refreshOnCheck);
      }
    });
    // Fills the text right away, before the view is ever attached.
    refreshLatest.run();
    release.addView(latest, cell(stacked));

    LinearLayout actions = CarUi.column(activity);
    actions.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    TextView lookup = ServiceSettingsUi.button(activity, check.getText().toString(), "updates_check_now",
        true, check::performClick);
    // Built with a no-op action because the real listener set just below needs the clicked view to
    // disable and re-enable it.
    TextView download = ServiceSettingsUi.button(activity,
        CarUi.tr(activity, "تحميل MyCar Pro", "Download MyCar Pro"), "updates_download_direct", false,
        () -> { });
    download.setOnClickListener(view -> directDownload(activity, view));
    lookup.setMinHeight(CarUi.dp(activity, 48));
    download.setMinHeight(CarUi.dp(activity, 48));
    for (View button : new View[] {lookup, download}) {
      // Only the download button in a horizontal row gets a start gutter.
      int margin = button == download && !stacked ? CarUi.dp(activity, 8) : 0;
      LinearLayout.LayoutParams params = cell(stacked);
      params.topMargin = CarUi.dp(activity, 8);
      if (margin > 0) params.setMarginStart(margin);
      actions.addView(button, params);
    }
    CarUi.add(updates, actions);

    detach(systemUpdates);
    CarUi.add(updates, systemUpdates);
    move(find(oldUpdater, "update_notification_row"), updates);
    move(find(oldUpdater, "updates_page"), updates);
    actions.setGravity(Gravity.BOTTOM);
    // The old updater is removed only after its rows have been moved out.
    container.removeView(oldUpdater);
  }

  private static void directDownload(Activity activity, View button) {
    // Disabled while the check runs, and re-enabled in the callback before any other step so it
    // recovers even when the result is ignored.
    button.setEnabled(false);
    ReleaseUpdates.check(activity, true, () -> {
      button.setEnabled(true);
      // Skips the result if the button is no longer shown or the activity is going away.
      if (!button.isAttachedToWindow() || activity.isFinishing() || activity.isDestroyed()) return;
      SharedPreferences state = ReleaseUpdates.state(activity);
      try {
        // Wraps the stored latest version and release into a one-release document so validate can
        // pick its url. Any failure, such as an empty stored release that cannot parse as JSON,
        // ends in the toast.
        String url = ReleaseUpdates.validate(new JSONObject()
            .put("latest", state.getString("latest", ""))
            .put("releases", new JSONArray().put(new JSONObject(state.getString("release", "")))))
            .getString("url");
        // A url starting with a slash is joined to ORIGIN; any other url is opened as is.
        UpdateSupport.open(activity, url.startsWith("/") ? ORIGIN + url : url);
      } catch (Exception error) {
        Toast.makeText(activity, CarUi.tr(activity,
            "تعذر جلب رابط التحميل. حاول مرة أخرى.", "Could not get the download link. Try again."),
            Toast.LENGTH_LONG).show();
      }
    });
  }

  private static void addLink(Activity activity, LinearLayout row, boolean stacked, String arabic,
      String english, String id, Runnable action) {
    TextView button = ServiceSettingsUi.button(activity, CarUi.tr(activity, arabic, english), id,
        false, action);
    LinearLayout.LayoutParams params = cell(stacked);
    // Adds a gutter only between buttons in a horizontal row, never before the first one.
    if (!stacked && row.getChildCount() > 0) params.setMarginStart(CarUi.dp(activity, 8));
    button.setMinHeight(CarUi.dp(activity, 44));
    row.addView(button, params);
  }

  private static LinearLayout.LayoutParams cell(boolean stacked) {
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The horizontal form gives zero width and weight
    // 1, so the cells share the row equally.
    return stacked ? new LinearLayout.LayoutParams(-1, -2)
        : new LinearLayout.LayoutParams(0, -2, 1f);
  }

  private static void detach(View view) {
    ((ViewGroup) view.getParent()).removeView(view);
  }

  static void finish(Activity activity, LinearLayout container) {
    View panel = find(container, "system_updates_panel");
    // Acts only when the panel is a direct child of the container.
    if (panel == null || panel.getParent() != container) return;

    View updates = find(panel, "updates_page");
    View alternative = find(container, "updates_fallback");
    // Both links must exist; they are replaced by two buttons in one row, each keeping its
    // original id.
    if (updates != null && alternative != null) {
      boolean stacked = stack(activity);
      LinearLayout row = CarUi.column(activity);
      row.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
      detach(updates);
      detach(alternative);
      addLink(activity, row, stacked, "صفحة التحديثات", "Updates page", "updates_page",
          () -> UpdateSupport.openUpdates(activity));
      addLink(activity, row, stacked, "الرابط البديل", "Alternative link", "updates_fallback",
          () -> UpdateSupport.open(activity, "https://linktr.ee/example"));
      CarUi.add((LinearLayout) panel, row);
    }

    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) panel.getLayoutParams();
    // Raises the bottom margin to at least 6dp and keeps any larger value.
    params.bottomMargin = Math.max(params.bottomMargin, CarUi.dp(activity, 6));
    container.removeView(panel);
    View vipEdition = find(container, "vip_edition");
    // The index is read after the panel is removed, so it is not shifted. A missing vip_edition
    // gives -1, so the panel goes to the top at index 0.
    int index = vipEdition == null ? -1 : container.indexOfChild(vipEdition);
    container.addView(panel, index + 1, params);
  }

  private static boolean stack(Activity activity) {
    // Stacks on screens narrower than 520dp or with a font scale of 1.3 or more.
    return activity.getResources().getConfiguration().screenWidthDp < 520
        || activity.getResources().getConfiguration().fontScale >= 1.3f;
  }

  private static void move(View row, LinearLayout target) {
    if (row == null) return;
    // Captured before detaching so the row keeps its old sizing in the new parent.
    ViewGroup.LayoutParams params = row.getLayoutParams();
    detach(row);
    target.addView(row, params);
  }

  /**
   * Depth-first search that checks the root itself first and returns the first view whose content
   * description or tag equals description; a null root returns null.
   */
  static View find(View root, String description) {
    if (root == null) return null;
    if (TextUtils.equals(description, root.getContentDescription())
        || description.equals(root.getTag())) return root;
    if (!(root instanceof ViewGroup)) return null;
    ViewGroup group = (ViewGroup) root;
    for (int i = 0; i < group.getChildCount(); i++) {
      View found = find(group.getChildAt(i), description);
      if (found != null) return found;
    }
    return null;
  }

  static String currentMessage(Activity activity) {
    String latest = ReleaseUpdates.state(activity).getString("latest", "");
    // Returns the installed-is-newer message only when a published version is stored and compares
    // lower than the installed one; otherwise it returns the up-to-date message.
    if (!latest.isEmpty() && ReleaseVersion.compare(latest, ReleaseUpdates.installed(activity)) < 0) {
      return CarUi.tr(activity, "النسخة المثبّتة أحدث من المنشورة",
          "Installed version is newer than the published release");
    }
    return CarUi.tr(activity, "أنت على أحدث إصدار متاح", "You have the latest available release");
  }
}
