/*
 * Finds the head unit's own Bluetooth app among launcher activities. Each activity is scored by
 * package name and by words in its label and class name. The best activity of each package is
 * kept, and the survivors are ranked in confidence buckets. discover and configured use the strict
 * system-only pass, which must leave exactly one top candidate. manual lists every eligible
 * launcher entry so the user can pick one. Other helpers open a pairing screen through a chain of
 * fallbacks and send an audio-routing broadcast on one specific device.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class FactoryBluetooth {
  static final String COMPONENT = "vehicle_bluetooth_component";
  static final String FACTORY = "vehicle_bluetooth_factory";

  /**
   * Accepted only when installed as a system app; see eligible.
   */
  private static final String OLD_HELPER = "com.nwd.bt.music";

  private FactoryBluetooth() {
  }

  static Map<ComponentName, String> candidates(
      Context context, boolean systemOnly) {
    return candidates(context, systemOnly, false);
  }

  /**
   * Minimum scores: system-only lookups need 2, plain lookups need 1, and manual lookups take any
   * score, including 0.
   */
  private static Map<ComponentName, String> candidates(
      Context context, boolean systemOnly, boolean manual) {
    PackageManager packageManager = context.getPackageManager();
    Intent query = new Intent(Intent.ACTION_MAIN);
    query.addCategory(Intent.CATEGORY_LAUNCHER);
    Map<String, Choice> keptByPackage = new LinkedHashMap<>();
    for (ResolveInfo item : packageManager.queryIntentActivities(query, 0)) {
      ActivityInfo activity = item.activityInfo;
      if (!eligible(context, activity)) {
        continue;
      }
      if (systemOnly && !system(activity.applicationInfo)) {
        continue;
      }
      String label = item.loadLabel(packageManager).toString();
      int activityScore = score(activity, label);
      // Example: an unknown third-party "BT Music" entry scores 2 (contains "bt music" plus
      // "music"), so it passes both thresholds, while a bare "Bluetooth" entry scores 1 and fails
      // the system-only threshold.
      if (!manual && activityScore < (systemOnly ? 2 : 1)) {
        continue;
      }
      // The +100 lifts this package into confidence bucket 3 on the topway device, ahead of any
      // other known package.
      if (systemOnly && topway() && "com.tw.bt".equals(activity.packageName)) {
        activityScore += 100;
      }
      Choice existing = keptByPackage.get(activity.packageName);
      // Only a strictly higher score replaces the kept activity, so on a tie the first activity
      // the query returned for that package wins.
      if (existing == null || activityScore > existing.score) {
        keptByPackage.put(activity.packageName, new Choice(
            activity, label, activityScore));
      }
    }
    Map<ComponentName, String> result = new LinkedHashMap<>();
    List<Choice> ordered = new ArrayList<>(keptByPackage.values());
    // Sorts by bucket, highest first, then by label ignoring case. Raw scores within a bucket do
    // not matter, so 10 and 11 rank as equals.
    ordered.sort(
        (first, second) -> {
          int byScore = Integer.compare(confidence(second), confidence(first));
          return byScore == 0
              ? first.label.compareToIgnoreCase(second.label)
              : byScore;
        });
    // In system-only mode only the top bucket survives. For example, a known system package (10,
    // bucket 2) and a generic system "Bluetooth Music" app (2, bucket 1) give a single result.
    int topConfidence = ordered.isEmpty() ? 0 : confidence(ordered.get(0));
    for (Choice choice : ordered) {
      if (systemOnly && confidence(choice) != topConfidence) {
        break;
      }
      result.put(choice.component, choice.label);
    }
    return result;
  }

  /**
   * Buckets: 100 or more gives 3, 10 to 99 gives 2, 2 to 9 gives 1, below 2 gives 0, so a score of
   * 1 counts with unmatched entries.
   */
  private static int confidence(Choice choice) {
    return choice.score >= 100
        ? 3
        : choice.score >= 10 ? 2 : choice.score >= 2 ? 1 : 0;
  }

  /**
   * Keeps a stored choice while it still validates. Otherwise it falls back to discovery, which
   * can return null.
   */
  static ComponentName configured(Context context, ComponentName current) {
    if (current != null && validSelection(context, current)) {
      return current;
    }
    return discover(context);
  }

  static ComponentName discover(Context context) {
    Map<ComponentName, String> found =
        candidates(context, true);
    // Zero or several equally confident candidates give null, so an ambiguous setup is never
    // picked automatically.
    return found.size() == 1 ? found.keySet().iterator().next() : null;
  }

  /**
   * Rejects missing, disabled or unexported activities, this app's own package, the core settings
   * and Bluetooth packages, and activities guarded by a permission this app does not hold.
   */
  private static boolean eligible(Context context, ActivityInfo info) {
    if (info == null || info.applicationInfo == null || !info.enabled
        || !info.exported || !info.applicationInfo.enabled
        || context.getPackageName().equals(info.packageName)) {
      return false;
    }
    if (OLD_HELPER.equals(info.packageName)
        && !system(info.applicationInfo)) {
      return false;
    }
    if ("com.android.settings".equals(info.packageName)
        || "com.android.bluetooth".equals(info.packageName)
        || "com.google.android.bluetooth".equals(info.packageName)) {
      return false;
    }
    return info.permission == null
        || context.checkSelfPermission(info.permission) == PackageManager.PERMISSION_GRANTED;
  }

  static boolean knownPackage(String packageName) {
    if (packageName == null) {
      return false;
    }
    switch (packageName) {
      case "com.tw.bt":
      case "com.syu.bt":
      case "com.qf.bluetooth":
      case "com.hzbhd.bluetooth":
      case "android.car.app.bt":
      case "com.hcn.bluetoothservice":
      case "com.autochips.bluetooth":
      case "com.hct.bluetooth":
      case "com.microntek.bluetooth":
      case OLD_HELPER:
        return true;
      default:
        return false;
    }
  }

  static Map<ComponentName, String> manual(Context context) {
    return candidates(context, false, true);
  }

  /**
   * Tries BluetoothHandoff, then the component from BluetoothAudio.configured, then system
   * Bluetooth settings, stopping at the first launch that succeeds. A failing step falls through
   * silently. NEW_TASK is needed because context may not be an Activity.
   */
  static void openForPairing(Context context) {
    if (BluetoothHandoff.open(context)) {
      return;
    }
    ComponentName component = BluetoothAudio.configured(context);
    if (component != null) {
      try {
        context.startActivity(Intent.makeMainActivity(component)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return;
      } catch (ActivityNotFoundException | SecurityException ignored) {
      }
    }
    try {
      context.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (ActivityNotFoundException | SecurityException ignored) {
    }
  }

  /**
   * Started from an Activity, so no NEW_TASK flag is needed. The return value says whether the
   * settings screen launched.
   */
  static boolean openSettings(Activity activity) {
    try {
      activity.startActivity(new Intent(
          Settings.ACTION_BLUETOOTH_SETTINGS));
      return true;
    } catch (ActivityNotFoundException | SecurityException ignored) {
      return false;
    }
  }

  /**
   * Acts only on the device matched by topway and only when both packages exist and are system
   * apps; a missing package ends quietly. playCmd is 1 for carplay, otherwise 0.
   */
  static void routeTs7(Context context, boolean carplay) {
    if (!topway()) {
      return;
    }
    PackageManager packageManager = context.getPackageManager();
    try {
      ApplicationInfo source = packageManager.getApplicationInfo(
          "com.tw.bt", 0);
      ApplicationInfo stack = packageManager.getApplicationInfo(
          "com.android.bluetooth", 0);
      if (!system(source) || !system(stack)) {
        return;
      }
      context.sendBroadcast(new Intent("com.tw.bt.playa2dpsinkcmd")
          .setPackage("com.android.bluetooth")
          .putExtra("playCmd", carplay ? 1 : 0));
    } catch (PackageManager.NameNotFoundException | SecurityException ignored) {
    }
  }

  /**
   * The label and class name are joined and lowercased. A known package always scores 10, or 11
   * with a media word, even if excluded words appear. Otherwise "carplay", "obd" or "scanner"
   * force 0, and a Bluetooth hint gives 1, or 2 with a media word.
   */
  private static int score(ActivityInfo info, String label) {
    String text = (label + " " + info.name.toLowerCase(Locale.ROOT))
        .toLowerCase(Locale.ROOT);
    boolean mediaAction = text.contains("music") || text.contains("audio")
        || text.contains("موسيقى");
    if (knownPackage(info.packageName)) {
      return mediaAction ? 11 : 10;
    }
    if (text.contains("carplay") || text.contains("obd")
        || text.contains("scanner")) {
      return 0;
    }
    return text.contains("bluetooth") || text.contains("بلوتوث")
        || text.contains("蓝牙")
        || text.contains("btmusic")
        || text.contains("bt music")
        || text.contains("btaudio")
        || text.contains("bt audio")
        || text.contains("btplayer")
        || info.packageName.endsWith(".bt")
        ? (mediaAction ? 2 : 1)
        : 0;
  }

  /**
   * True only for an enabled app flagged as system or as an updated system app.
   */
  static boolean system(ApplicationInfo info) {
    return info.enabled
        && (info.flags
        & (ApplicationInfo.FLAG_SYSTEM
        | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
  }

  /**
   * True only when both Build.DEVICE and Build.MODEL equal these exact strings. It gates the score
   * boost in candidates and routeTs7.
   */
  private static boolean topway() {
    return "sp7731e_1h10".equals(Build.DEVICE)
        && "sp7731e_1h10_native".equals(Build.MODEL);
  }

  /**
   * Does not apply the system-only filter or the thresholds of candidates, so a third-party app
   * the user chose from manual stays valid.
   */
  static boolean validSelection(Context context, ComponentName component) {
    if (component == null) {
      return false;
    }
    PackageManager packageManager = context.getPackageManager();
    try {
      ActivityInfo activity = packageManager.getActivityInfo(
          component, 0);
      if (!eligible(context, activity)) {
        return false;
      }
      int activityScore = score(activity,
          activity.loadLabel(packageManager).toString());
      if (activityScore > 0) {
        return true;
      }
      // Otherwise the component must be a launcher entry of its own package.
      Intent query = new Intent(Intent.ACTION_MAIN)
          .addCategory(Intent.CATEGORY_LAUNCHER)
          .setPackage(component.getPackageName());
      for (ResolveInfo item : packageManager.queryIntentActivities(query, 0)) {
        if (item.activityInfo != null
            && component.getClassName().equals(item.activityInfo.name)) {
          return true;
        }
      }
      return false;
    } catch (PackageManager.NameNotFoundException | SecurityException ignored) {
      return false;
    }
  }

  /**
   * The best-scoring activity seen for one package, with its label for sorting and display.
   */
  private static final class Choice {
    final ComponentName component;
    final String label;
    final int score;

    Choice(ActivityInfo info, String label, int score) {
      this.component = new ComponentName(
          info.packageName, info.name);
      this.label = label;
      this.score = score;
    }
  }
}
