/*
 * Picks cover art for the currently shown external media session and hands it back through
 * select() and current(). select() returns art embedded in the metadata at once. Otherwise it
 * records a Request in the static selected field and starts two background searches on a shared
 * loader thread: one decodes content or resource URIs, the other scans media notifications from
 * the same package. Results are posted back to the main looper and kept only if that Request is
 * still selected and, for notifications, its generation is unchanged; then
 * ExternalAudio.invalidate() is called so a later current() sees the bitmap.
 */
package com.brarifen.pro;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/** Finds artwork for one external media session. */
final class SessionArtwork {
    /**
     * Target edge in pixels: results are scaled so their longest side is at most this; non-bitmap
     * icons are drawn at exactly this square size.
     */
    private static final int SIZE = 384;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Created lazily on the first select() that needs async work and reused for every later load;
     * its thread is never stopped.
     */
    private static Handler loader;
    /**
     * The Request the background results must still match; it is replaced or cleared by select()
     * and clear(), and results for any other Request are dropped.
     */
    private static Request selected;
    /**
     * Bitmap decoded from one of the selected request's URIs; it takes priority over notification
     * art in current().
     */
    private static Bitmap ready;
    /**
     * Elapsed-realtime time before which findListener() will not post another enabled-listener
     * check, limiting it to once every five seconds.
     */
    private static long nextListenerCheck;

    /**
     * Returns embedded art directly, the already loaded art when the same item is asked for again,
     * or null while a new search runs in the background.
     */
    static Bitmap select(Context context, MediaController controller, MediaMetadata metadata) {
        if (controller == null || metadata == null) { clear(); return null; }
        MediaDescription description = metadata.getDescription();
        Bitmap cached = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
        if (cached == null) cached = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        if (cached == null) cached = description.getIconBitmap();
        // Embedded art ends any pending search, so a slower URI or notification result cannot
        // later replace it.
        if (cached != null) { clear(); return cached; }

        // Insertion order sets the try order in load(): icon URI, then art URI, then album art
        // URI; a URI listed twice is tried once.
        Set<Uri> uris = new LinkedHashSet<>();
        add(uris, description.getIconUri());
        add(uris, metadata.getString(MediaMetadata.METADATA_KEY_ART_URI));
        add(uris, metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI));
        String title = Objects.toString(description.getTitle(), "").trim();
        // With no usable URI and no title, neither search has anything to go on.
        if (uris.isEmpty() && title.isEmpty()) { clear(); return null; }

        Request next = new Request(controller.getSessionToken(), controller.getPackageName(),
            description.getMediaId(), title, Objects.toString(description.getSubtitle(), ""), uris);
        // An identical item keeps its state and any loaded bitmap; findListener() is still called
        // so a listener that connected since the last call gets its chance to scan.
        if (next.matches(selected)) { findListener(context); return ready; }

        // Same title under a new media id: only accept notifications newer than the previous item's.
        if (selected != null && selected.session.equals(next.session) && selected.title.equals(next.title)
                && !Objects.equals(selected.id, next.id)) next.newerThan = selected.notificationTime;
        // Runs before selected is replaced, because it removes every task still queued for the
        // previous request.
        clear();
        selected = next;
        if (loader == null) {
            HandlerThread thread = new HandlerThread("MyCar session artwork", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            loader = new Handler(thread.getLooper());
        }
        Context app = context.getApplicationContext();
        // URI decoding is queued only when there is a URI; the notification path below depends on
        // the title instead.
        if (!uris.isEmpty()) loader.post(() -> load(app, next));
        findListener(app);
        return null;
    }

    static Bitmap current() {
        // URI art wins; notification art is used only while no URI art has arrived.
        return ready != null || selected == null ? ready : selected.notificationBitmap;
    }

    static void clear() {
        // Removes all queued loader tasks, including pending listener checks, not only those of
        // one request.
        if (loader != null && selected != null) loader.removeCallbacksAndMessages(null);
        selected = null;
        ready = null;
    }

    /**
     * Called when a notification listener becomes available; it queues at most one scan of active
     * notifications per request, guarded by notificationLookup.
     */
    static void listenerConnected(NotificationListenerService service) {
        Request current = selected;
        if (service == null || current == null || current.title.isEmpty() || current.notificationLookup) return;
        current.notificationLookup = true;
        // Raising the generation makes any earlier notification result for this request stale when
        // it reaches the main thread.
        int generation = ++current.generation;
        loader.post(() -> loadFromNotifications(service, current, generation));
    }

    /**
     * Uses the connected listener if ExternalAudio provides one; otherwise, throttled to every
     * five seconds, it checks on the loader thread whether this app's listener is enabled in
     * secure settings and, if so, asks the system to rebind it.
     */
    private static void findListener(Context context) {
        NotificationListenerService existing = ExternalAudio.mediaListener();
        if (existing != null) { listenerConnected(existing); return; }
        long now = SystemClock.elapsedRealtime();
        if (now < nextListenerCheck) return;
        nextListenerCheck = now + 5_000L;
        Context app = context.getApplicationContext();
        loader.post(() -> {
            try {
                ComponentName component = new ComponentName(app, ExternalAudio.class);
                String enabled = Settings.Secure.getString(app.getContentResolver(), "enabled_notification_listeners");
                if (enabled == null) return;
                // The setting holds flattened component names separated by colons.
                for (String name : enabled.split(":")) {
                    if (component.equals(ComponentName.unflattenFromString(name))) {
                        NotificationListenerService.requestRebind(component);
                        return;
                    }
                }
            } catch (RuntimeException ignored) { }
        });
    }

    /**
     * Reacts to a posted or removed notification from the selected request's package, so
     * notification art follows the player while the same request stays selected.
     */
    static void notificationChanged(Context context, StatusBarNotification posted, boolean removed) {
        Request current = selected;
        if (current == null || posted == null || !current.packageName.equals(posted.getPackageName())) return;
        if (removed) {
            // A matching removal cancels in-flight notification loads; art is dropped only if it
            // came from this exact notification key.
            if (posted.getPostTime() > current.newerThan && candidate(current, posted) != null) {
                current.generation++;
                if (posted.getKey().equals(current.notificationKey)) {
                    current.notificationBitmap = null;
                    current.notificationKey = null;
                    ExternalAudio.invalidate();
                }
            }
            return;
        }
        Notification notification = candidate(current, posted);
        // Posts older than the notification already used are ignored so a stale update cannot
        // replace newer art.
        if (notification == null || posted.getPostTime() < current.notificationTime) return;
        int generation = ++current.generation;
        loader.post(() -> loadNotification(context, current, generation, posted, notification));
    }

    /**
     * Runs on the loader thread and loads art from the most recently posted notification that
     * matches both title and track.
     */
    private static void loadFromNotifications(NotificationListenerService service, Request request, int generation) {
        try {
            StatusBarNotification[] active = service.getActiveNotifications();
            if (active == null) return;
            StatusBarNotification bestPost = null;
            Notification bestNotification = null;
            for (StatusBarNotification post : active) {
                // Posts not newer than the current best are skipped before the costlier candidate
                // and sameTrack checks.
                if (bestPost != null && post.getPostTime() <= bestPost.getPostTime()) continue;
                Notification notification = candidate(request, post);
                if (notification != null && sameTrack(service, request, notification)) {
                    bestPost = post;
                    bestNotification = notification;
                }
            }
            if (bestPost != null) loadNotification(service, request, generation, bestPost, bestNotification);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Accepts only notifications newer than newerThan, from the client package, that carry a media
     * session token and whose trimmed title equals the request title.
     */
    private static Notification candidate(Request request, StatusBarNotification post) {
        if (post.getPostTime() <= request.newerThan || request.title.isEmpty()
                || !request.packageName.equals(post.getPackageName())) return null;
        try {
            Notification notification = post.getNotification();
            Bundle extras = notification == null ? null : notification.extras;
            if (extras == null || !(extras.getParcelable(Notification.EXTRA_MEDIA_SESSION) instanceof MediaSession.Token)) return null;
            String title = Objects.toString(extras.getCharSequence(Notification.EXTRA_TITLE), "").trim();
            return request.title.equals(title) ? notification : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * True when the notification belongs to the selected session, or when a controller opened on
     * its token reports the same package, media id and title; without a media id only the token
     * comparison can succeed.
     */
    private static boolean sameTrack(Context context, Request request, Notification notification) {
        MediaSession.Token token = notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION);
        if (request.session.equals(token)) return true;
        if (token == null || request.id == null || request.id.isEmpty()) return false;
        try {
            MediaController notifier = new MediaController(context, token);
            if (!request.packageName.equals(notifier.getPackageName())) return false;
            MediaMetadata metadata = notifier.getMetadata();
            if (metadata == null) return false;
            MediaDescription description = metadata.getDescription();
            return request.id.equals(description.getMediaId())
                && request.title.equals(Objects.toString(description.getTitle(), "").trim());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Checks the track again, extracts the large icon on the loader thread and delivers it on the
     * main thread; a null bitmap is delivered too, which still records the key and post time.
     */
    private static void loadNotification(Context context, Request request, int generation,
            StatusBarNotification post, Notification notification) {
        if (!sameTrack(context, request, notification)) return;
        Bitmap output = null;
        try {
            Object large = notification.extras.getParcelable(Notification.EXTRA_LARGE_ICON);
            if (large instanceof Bitmap) output = resized((Bitmap) large);
            else {
                Icon icon = notification.getLargeIcon();
                // Below API 28 the icon type cannot be queried, so any icon is tried; from 28 on
                // only bitmap-backed icons are loaded.
                if (icon != null && (Build.VERSION.SDK_INT < 28 || icon.getType() == Icon.TYPE_BITMAP
                        || icon.getType() == Icon.TYPE_ADAPTIVE_BITMAP)) {
                    Drawable drawable = icon.loadDrawable(context);
                    if (drawable instanceof BitmapDrawable) output = resized(((BitmapDrawable) drawable).getBitmap());
                    else if (drawable != null) {
                        // Drawables without their own bitmap are rendered into a fresh SIZE by
                        // SIZE canvas.
                        output = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
                        drawable.setBounds(0, 0, SIZE, SIZE);
                        drawable.draw(new Canvas(output));
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
        Bitmap result = output;
        MAIN.post(() -> {
            // Drops the result if another item was selected or a newer notification event bumped
            // the generation meanwhile.
            if (selected != request || request.generation != generation) return;
            request.notificationBitmap = result;
            request.notificationKey = post.getKey();
            request.notificationTime = post.getPostTime();
            ExternalAudio.invalidate();
        });
    }

    /**
     * Keeps the aspect ratio; for example 1024x512 becomes 384x192, while an image already within
     * SIZE is returned as is.
     */
    private static Bitmap resized(Bitmap image) {
        if (image == null || image.isRecycled()) return null;
        int longest = Math.max(image.getWidth(), image.getHeight());
        if (longest <= SIZE) return image;
        return Bitmap.createScaledBitmap(image, Math.max(1, image.getWidth() * SIZE / longest),
            Math.max(1, image.getHeight() * SIZE / longest), true);
    }

    private static void add(Set<Uri> uris, String raw) {
        if (raw != null && !raw.isEmpty()) add(uris, Uri.parse(raw));
    }

    private static void add(Set<Uri> uris, Uri uri) {
        // Only content and android.resource URIs with an authority are kept, since canRead()
        // checks ownership by authority.
        if (uri == null || uri.getAuthority() == null) return;
        String scheme = uri.getScheme();
        if ("content".equals(scheme) || "android.resource".equals(scheme)) uris.add(uri);
    }

    /**
     * Tries each URI in order until one passes canRead() and decodes; read or decode failures move
     * on to the next URI.
     */
    private static void load(Context context, Request request) {
        Bitmap output = null;
        for (Uri uri : request.uris) {
            try {
                if (canRead(context, request.packageName, uri)) output = decode(context, uri);
            } catch (IOException | RuntimeException ignored) {
            }
            if (output != null) break;
        }
        if (output == null) return;
        Bitmap result = output;
        MAIN.post(() -> {
            if (selected == request) {
                ready = result;
                ExternalAudio.invalidate();
            }
        });
    }

    private static boolean canRead(Context context, String packageName, Uri uri) {
        // Resources must belong to the client package; content needs a read grant
        // or a provider owned by the client package.
        if ("android.resource".equals(uri.getScheme())) return packageName.equals(uri.getAuthority());
        if (context.checkUriPermission(uri, Process.myPid(), Process.myUid(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED) return true;
        // Resolves which package owns the provider behind the authority.
        ProviderInfo provider = context.getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
        return provider != null && packageName.equals(provider.packageName);
    }

    /**
     * Reads the stream twice: once for dimensions only, then to decode with a power-of-two sample
     * size, and finally scales to SIZE.
     */
    private static Bitmap decode(Context context, Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) return null;
            BitmapFactory.decodeStream(input, null, bounds);
        }
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        // Covers streams that are not decodable images, which leave the bounds at zero or below.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        // Halves until the longest side fits within twice SIZE; for a 2000x1000 image the sample
        // goes 1, 2, 4, decoding about 500x250, which is then scaled to 384x192.
        bounds.inSampleSize = 1;
        while (longest / bounds.inSampleSize > SIZE * 2) bounds.inSampleSize *= 2;
        bounds.inJustDecodeBounds = false;
        Bitmap image;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            image = input == null ? null : BitmapFactory.decodeStream(input, null, bounds);
        }
        if (image == null) return null;
        int decodedLongest = Math.max(image.getWidth(), image.getHeight());
        if (decodedLongest <= SIZE) return image;
        Bitmap scaled = Bitmap.createScaledBitmap(image, Math.max(1, image.getWidth() * SIZE / decodedLongest),
            Math.max(1, image.getHeight() * SIZE / decodedLongest), true);
        // The intermediate decode is recycled only when scaling produced a separate bitmap.
        if (scaled != image) image.recycle();
        return scaled;
    }

    /**
     * One selected item: the final fields identify it for matches(), the mutable ones hold
     * notification search state shared between the main and loader threads.
     */
    private static final class Request {
        final MediaSession.Token session;
        final String packageName;
        final String id;
        final String title;
        final String subtitle;
        final Set<Uri> uris;
        /**
         * Raised by each notification event or scan; a queued result is applied only if it still
         * carries the latest value.
         */
        int generation;
        /**
         * Notifications posted at or before this time are never candidates; it is set to the
         * previous item's notification time when only the media id changed.
         */
        long newerThan;
        boolean notificationLookup;
        Bitmap notificationBitmap;
        String notificationKey;
        /**
         * Post time of the notification whose art is held; older posts are ignored in
         * notificationChanged().
         */
        long notificationTime;

        Request(MediaSession.Token session, String packageName, String id, String title, String subtitle, Set<Uri> uris) {
            this.session = session;
            this.packageName = packageName;
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
            this.uris = uris;
        }

        /**
         * Compares only identity fields, so a match keeps loaded art and generation state.
         */
        boolean matches(Request other) {
            return other != null && session.equals(other.session) && Objects.equals(id, other.id)
                && title.equals(other.title) && subtitle.equals(other.subtitle) && uris.equals(other.uris);
        }
    }
}
