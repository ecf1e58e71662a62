/*
 * Stands in for the app's own release servers: the release list (launcher-updates.example
 * /releases.json, from releases.json beside this class), the release download (release-host.example
 * /downloads/MyCar-<version>.apk) and the updates page the app probes before opening it
 * (updates.example /mycar-pro/). The download is a small zip made from the version; the list gives
 * each release the size and SHA-256 of that very file, worked out when the list is asked for. Nothing
 * here is signed, so the app's own package and signer check refuses the download.
 */
package com.brarifen.web;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class Releases {
    private Releases() { }

    static WebStandIn.Reply answer(WebStandIn.Request request) throws Exception {
        if (request.host.equals("updates.example"))
            return request.path.equals("/mycar-pro/") ? WebStandIn.Reply.status(200) : null;
        JSONObject list = WebStandIn.data("releases.json");
        JSONArray releases = list.getJSONArray("releases");
        for (int i = 0; i < releases.length(); i++) {
            JSONObject release = releases.getJSONObject(i);
            String version = release.getString("version");
            byte[] apk = apk(version);
            if (request.host.equals("release-host.example") && request.path.equals("/downloads/MyCar-" + version + ".apk"))
                return new WebStandIn.Reply(200, "application/vnd.android.package-archive", apk);
            StringBuilder sha256 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha256.append(String.format("%02x", b));
            release.put("bytes", apk.length).put("sha256", sha256.toString());
        }
        return request.host.equals("launcher-updates.example") && request.path.equals("/releases.json")
                ? WebStandIn.Reply.json(list) : null;
    }

    /** The release's file: one text entry naming the version, at a fixed time so every request gets the same bytes. */
    private static byte[] apk(String version) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry("release.txt");
            entry.setTime(0);
            zip.putNextEntry(entry);
            zip.write(("MyCar Pro " + version + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
