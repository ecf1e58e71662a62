/*
 * Downloads a release APK, checks it, and hands it to the system installer. start runs fetch on
 * ReleaseUpdates.IO and reports progress and the final file back on ReleaseUpdates.MAIN. BUSY is
 * shared state that allows only one download at a time. fetch streams into a ".part" file while
 * hashing it. It then checks the exact size, the SHA-256, and the package identity through verify
 * before renaming the file to its final name. install is called afterwards with that file, and it
 * may first send the user to the unknown-sources settings screen.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Downloads, verifies and installs one signed release APK from a fixed origin. */
final class UpdateDownload {
  private static final String ORIGIN = "https://release-host.example";
  /**
   * Set for the whole time a download runs, from start until its worker finishes, successfully or
   * not.
   */
  static final AtomicBoolean BUSY = new AtomicBoolean();

  private UpdateDownload() {}

  /**
   * Callbacks always arrive on ReleaseUpdates.MAIN; done receives null when the download or a
   * check fails.
   */
  interface Result {
    void progress(int percent);

    void done(File apk);
  }

  static boolean start(Context context, JSONObject release, Result result) {
    // Atomically claims the single download slot; a second caller gets false and no callback at
    // all.
    if (!BUSY.compareAndSet(false, true)) return false;
    // Uses the application context so the background task does not hold on to an activity.
    Context application = context.getApplicationContext();
    ReleaseUpdates.IO.execute(() -> {
      File apk = null;
      try {
        apk = fetch(application, release, result);
      } catch (Exception error) {
        Log.w("MyCarUpdates", "Update download failed", error);
      } finally {
        // Cleared before done is posted, so a done callback may immediately start another
        // download.
        BUSY.set(false);
        File ready = apk;
        ReleaseUpdates.MAIN.post(() -> result.done(ready));
      }
    });
    return true;
  }

  static boolean install(Activity activity, File apk) {
    if (!apk.isFile()) return false;
    // From API 26 the app needs the user's per-app permission to install packages; without it this
    // opens that settings page and returns false, so the caller must call install again
    // afterwards.
    if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
      activity.startActivity(
          new Intent(
              Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:" + activity.getPackageName())));
      return false;
    }
    // The file is exposed as a content URI under the authority "<package>.updates" with the file
    // name as its path; the read grant on the intent lets the installer open it.
    Uri content =
        new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(activity.getPackageName() + ".updates")
            .appendPath(apk.getName())
            .build();
    activity.startActivity(
        new Intent(Intent.ACTION_VIEW)
            .setDataAndType(content, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    return true;
  }

  static JSONObject release(Context context) throws Exception {
    // Rebuilds the release JSON from stored state and throws unless the stored latest version
    // compares strictly newer than the installed one.
    String latest = ReleaseUpdates.state(context).getString("latest", "");
    if (ReleaseVersion.compare(latest, ReleaseUpdates.installed(context)) <= 0)
      throw new IOException("No newer release");
    return ReleaseUpdates.validate(
        new JSONObject()
            .put("latest", latest)
            .put("releases", new JSONArray().put(new JSONObject(ReleaseUpdates.state(context).getString("release", "")))));
  }

  private static File fetch(Context context, JSONObject release, Result result) throws Exception {
    String version = release.getString("version");
    // The file name depends only on the version, so a completed earlier download of the same
    // release is found and reused here.
    File target = new File(context.getCacheDir(), "MyCar-" + version + ".apk");
    // A cached file is reused only if it passes every check again; otherwise it is downloaded
    // again.
    if (matchesVerifiedRelease(context, target, release)) return target;
    File partial = new File(target.getPath() + ".part");
    long expected = release.getLong("bytes");
    HttpURLConnection connection =
        (HttpURLConnection)
            new URL(ORIGIN + "/downloads/MyCar-" + version + ".apk").openConnection();
    try {
      // Redirects are refused, so any response from the origin other than a direct 200 fails.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(15_000);
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        throw new IOException("APK unavailable");
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (InputStream input = connection.getInputStream();
          FileOutputStream output = new FileOutputStream(partial)) {
        byte[] buffer = new byte[32768];
        long total = 0;
        int last = -1;
        int read;
        while ((read = input.read(buffer)) != -1) {
          total += read;
          // Stops as soon as the body exceeds the declared size. Because of this, expected == 0
          // with any data throws here before the percent division below could divide by zero.
          if (total > expected) throw new IOException("Unexpected APK size");
          digest.update(buffer, 0, read);
          output.write(buffer, 0, read);
          // For example, with expected = 2,000,000, the first 32,768-byte chunk gives 3,276,800 /
          // 2,000,000 = 1 percent. A callback is posted only when this whole-number percent
          // changes.
          int percent = (int) (total * 100 / expected);
          if (percent != last) {
            last = percent;
            ReleaseUpdates.MAIN.post(() -> result.progress(percent));
          }
        }
        if (total != expected) throw new IOException("Incomplete APK");
      }
      if (!MessageDigest.isEqual(
          digest.digest(), hash(release.getString("sha256")))) throw new IOException("APK hash mismatch");
      // The package name, version and signers are checked before the file takes the final name
      // that install and the cache lookup use.
      verify(context, partial, version);
      if (!partial.renameTo(target)) throw new IOException("Could not save APK");
      return target;
    } finally {
      connection.disconnect();
      // After a successful rename the partial file no longer exists; on any failure this removes
      // the incomplete download.
      partial.delete();
    }
  }

  private static boolean matchesVerifiedRelease(Context context, File file, JSONObject release) {
    try {
      // The cheap length check runs before hashing. Any exception, including bad JSON or a parse
      // failure, counts as "not verified".
      if (!file.isFile() || file.length() != release.getLong("bytes")) return false;
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (InputStream input = new FileInputStream(file)) {
        byte[] buffer = new byte[32768];
        int read;
        while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
      }
      if (!MessageDigest.isEqual(digest.digest(), hash(release.getString("sha256")))) return false;
      verify(context, file, release.getString("version"));
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  private static void verify(Context context, File file, String version) throws Exception {
    PackageManager manager = context.getPackageManager();
    int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    PackageInfo installed = manager.getPackageInfo(context.getPackageName(), flags);
    PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
    Signature[] installedSigners = signers(installed), archiveSigners = archive == null ? null : signers(archive);
    // Fall back to the legacy signature fields when signing info is unavailable.
    if (Build.VERSION.SDK_INT >= 28 && archive != null && (installedSigners == null || archiveSigners == null)) {
      PackageInfo installedLegacy = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
      PackageInfo archiveLegacy = manager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
      installedSigners = installedLegacy.signatures;
      archiveSigners = archiveLegacy == null ? null : archiveLegacy.signatures;
    }
    // The archive must have the same package name, exactly the release's version name, a strictly
    // higher version code, and the same signer set as the installed app.
    if (archive == null
        || !installed.packageName.equals(archive.packageName)
        || !version.equals(archive.versionName)
        || code(archive) <= code(installed)
        || !sameSigners(installedSigners, archiveSigners))
      throw new IOException("APK identity or version mismatch");
  }

  private static Signature[] signers(PackageInfo package_) {
    if (Build.VERSION.SDK_INT < 28) return package_.signatures;
    return package_.signingInfo == null ? null : package_.signingInfo.getApkContentsSigners();
  }

  private static boolean sameSigners(Signature[] left, Signature[] right) {
    // Compares the signers as sets, so order does not matter; a null or empty installed list never
    // matches.
    return left != null && right != null && left.length > 0
        && new HashSet<>(Arrays.asList(left)).equals(new HashSet<>(Arrays.asList(right)));
  }

  private static long code(PackageInfo package_) {
    return Build.VERSION.SDK_INT >= 28 ? package_.getLongVersionCode() : package_.versionCode;
  }

  /**
   * Turns the first 64 hex characters into 32 bytes; for example "ff" becomes 255, which casts to
   * -1. A shorter string throws, and extra characters are ignored.
   */
  private static byte[] hash(String hexadecimal) {
    byte[] output = new byte[32];
    for (int index = 0; index < output.length; index++)
      output[index] = (byte) Integer.parseInt(hexadecimal.substring(index * 2, index * 2 + 2), 16);
    return output;
  }
}
