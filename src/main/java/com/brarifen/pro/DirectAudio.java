/*
 * Audio files the user picks directly through the system document picker, and the checks the
 * library applies to local files. choose opens the picker (several files; USB mode marks the
 * picks as USB tracks) and result hands the picked documents to AudioCenter, which keeps them
 * under audio_selected_v2. saved lists those picks together with the files added through Radio
 * (custom_audio_files, "title|uri" rows). clean drops library entries that can no longer be
 * opened: local files that are gone, and content outside MediaStore (picked documents) whose read
 * permission was not kept.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class DirectAudio {
    private DirectAudio() {
    }

    static void choose(Activity activity, boolean usbMode) {
        AudioCenter.prefs(activity).edit().putBoolean("audio_pick_usb", usbMode).apply();
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("audio/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            activity.startActivityForResult(pick, AudioCenter.PICK);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, CarUi.tr(activity, "لا يوجد منتقي ملفات على هذا الجهاز",
                    "No file picker on this device"), Toast.LENGTH_LONG).show();
        }
    }

    /** Acts only on the picker's own result; the documents are saved off the main thread. */
    static void result(Activity activity, int code, int result, Intent data) {
        if (code != AudioCenter.PICK || result != Activity.RESULT_OK || data == null) return;
        List<Uri> uris = new ArrayList<>();
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) uris.add(data.getData());
        if (uris.isEmpty()) return;
        int grant = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
        Context app = activity.getApplicationContext();
        AudioCenter.IO.execute(() -> AudioCenter.saveSelected(app, uris, grant));
    }

    /** A new list the caller may add to: the pick rows first, then the Radio rows. */
    static List<RadioSupport.AudioItem> saved(Context context) {
        List<RadioSupport.AudioItem> items = new ArrayList<>();
        for (JSONObject row : picks(context)) {
            String uri = row.optString("uri");
            if (!uri.isEmpty()) items.add(new RadioSupport.AudioItem(row.optString("title"), "", uri));
        }
        for (String row : AudioCenter.prefs(context).getString("custom_audio_files", "").split("\n")) {
            int bar = row.indexOf('|');
            if (bar > 0 && bar < row.length() - 1) items.add(new RadioSupport.AudioItem(row.substring(0, bar), "", row.substring(bar + 1)));
        }
        return items;
    }

    /** On a removable volume, or picked in USB mode. */
    static boolean removable(Context context, String path) {
        if (path == null || path.isEmpty()) return false;
        if (!UsbAutoLibrary.volumeId(context, path).isEmpty()) return true;
        for (JSONObject row : picks(context)) {
            if (path.equals(row.optString("uri"))) return row.optBoolean("usb");
        }
        return false;
    }

    static List<RadioSupport.AudioItem> clean(Context context, List<RadioSupport.AudioItem> source) {
        Set<String> permitted = new HashSet<>();
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.isReadPermission()) permitted.add(permission.getUri().toString());
        }
        List<RadioSupport.AudioItem> cleaned = new ArrayList<>();
        for (RadioSupport.AudioItem item : source) {
            if (item.path == null || item.path.isEmpty()) continue;
            Uri uri = Uri.parse(item.path);
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                if (!new File(uri.getScheme() == null ? item.path : uri.getPath()).isFile()) continue;
            } else if ("content".equals(uri.getScheme()) && !MediaStore.AUTHORITY.equals(uri.getAuthority())
                    && !permitted.contains(item.path)) continue;
            cleaned.add(item);
        }
        return cleaned;
    }

    /** An audio file the library can play (see LibraryPlayback.playable). */
    static boolean isLocalAudio(Context context, File file) {
        return AudioFiles.isAudioName(file.getName())
                && LibraryPlayback.playable(context, file.getAbsolutePath(), file.getName());
    }

    private static List<JSONObject> picks(Context context) {
        List<JSONObject> rows = new ArrayList<>();
        try {
            JSONArray selected = new JSONArray(AudioCenter.prefs(context).getString("audio_selected_v2", "[]"));
            for (int i = 0; i < selected.length(); i++) if (selected.optJSONObject(i) != null) rows.add(selected.optJSONObject(i));
        } catch (Exception ignored) {
            // An unreadable list counts as no picks.
        }
        return rows;
    }
}
