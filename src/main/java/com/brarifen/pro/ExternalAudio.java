/*
 * Tracks other apps' media sessions and a phone's Bluetooth stream, picks one to show and control
 * on the dashboard, and pauses or restores the launcher's own radio around phone playback. As a
 * notification listener it can read active sessions: replaceSessions and the ObservedSession
 * callbacks feed select. select chooses a candidate controller and passes it to update, which
 * fills the static fields read by draw, playerTitle and the other accessors. The state is static
 * so views and receivers can query it whether or not the listener is connected. When no listener
 * is connected, callers fall back to update with no controller. Session callbacks and the delayed
 * runnables are all posted to the main-looper Handler.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ExternalAudio extends NotificationListenerService {
  /**
   * Union of the 1L << 4 and 1L << 5 bits that skipAction uses for PREV and NEXT (16 + 32 = 48).
   * These are the PlaybackState skip-to-previous and skip-to-next actions, and this mask keeps
   * only the skip bits while a skip is pending.
   */
  private static final long SKIP_ACTIONS = 48;
  /**
   * Consecutive control ids that draw registers as hit targets and that handle receives back.
   * handle's range check from OPEN to NEXT depends on them staying contiguous.
   */
  private static final int OPEN = 61, PREV = 62, TOGGLE = 63, NEXT = 64;

  /**
   * Every session callback and delayed runnable here goes through this Handler, so removeCallbacks
   * on it can cancel them.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * Shared paints and rectangle reused by every drawing helper. square writes BOX and panel and
   * control read it, so another helper call in between would move the shape.
   */
  private static final Paint INK = new Paint(Paint.ANTI_ALIAS_FLAG);
  private static final TextPaint LABEL = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  private static final RectF BOX = new RectF();
  private static final Path CONTROL_SHAPE = new Path();
  /**
   * Held weakly so a discarded dashboard view can be collected; draw and bindDashboard rebind it,
   * and invalidate redraws whichever view is still held.
   */
  private static WeakReference<View> dashboard = new WeakReference<>(null);
  /**
   * Set while this listener is connected. Static entry points use it to reach instance state, and
   * fall back to update with no controller when it is null.
   */
  private static ExternalAudio listenerService;
  /**
   * Controller currently shown and driven. Null means no app is selected, although
   * bluetoothPlaying can still make active() true.
   */
  private static MediaController controller;
  /**
   * Radio player that audio focus paused while a phone was connected. suspendPrevious treats it as
   * interrupted only within 1.5 s of focusPausedAt.
   */
  private static WeakReference<MediaPlayer> focusPausedPlayer = new WeakReference<>(null);
  /**
   * Radio saved when phone audio took over. resumePrevious consumes it once and clearSuspended
   * drops it; suspendedRadio, suspendedPlayer and suspendedContext are always set and cleared
   * together.
   */
  private static Object suspendedRadio;
  private static MediaPlayer suspendedPlayer;

  /**
   * phoneOwner is the application context of the last update that accepted phone audio.
   * resetSource reads it once to decide whether to start radio after the phone.
   */
  private static Context suspendedContext, phoneOwner;
  /**
   * uptimeMillis values. resumePhoneUntil ends the 6.5 s auto-play window after a phone connects
   * and is zero when no resume is pending; userClaimAt stamps the user's claim.
   */
  private static long resumePhoneUntil, focusPausedAt, userClaimAt;
  /**
   * userClaim is set when the user takes audio back. userClaimStopped records that the phone was
   * seen idle after the claim, so afterUserClaim releases the claim only once the phone plays
   * again.
   */
  private static boolean userClaim, userClaimStopped;
  /**
   * Display strings that start empty and are reset to empty strings by resetSource and
   * releaseForUser; draw and playerTitle test them with isEmpty.
   */
  private static String title = "", source = "", credit = "";
  private static String sourceLine = "";
  private static Bitmap artwork;
  private static Drawable sourceIcon;
  private static Intent launchSource;
  private static PendingIntent sessionActivity;
  /**
   * incoming mirrors the stream state passed to bluetooth(), and phoneConnected mirrors the link
   * passed to phoneConnection. knownPhoneDisconnect stays true after a reported disconnect until
   * either reports a connection. returning marks a scheduled RETURN that has not run yet.
   */
  private static boolean playingNow, incoming, bluetoothPlaying, phoneConnected, knownPhoneDisconnect,
    returning, phoneSelected;
  private static String sourcePackage;

  /**
   * Action mask of the shown session. While a skip is in flight it is widened with skipActions so
   * the skip buttons stay enabled during the track change.
   */
  private static long actions, skipActions;
  private static String skipPackage;
  /**
   * A skip settles no sooner than 500 ms after it is sent. Its pending state is dropped after 5 s
   * even if the session never settles.
   */
  private static final long SKIP_SETTLE_MS = 500, SKIP_TIMEOUT_MS = 5000;
  private static long settleAt;
  private static int queuedSkip;
  /**
   * Reruns select at settleAt so update can see that the session finished changing track and fire
   * a queued skip.
   */
  private static final Runnable SETTLE_SKIP = () -> {
    if (listenerService != null) listenerService.select();
  };
  /**
   * Gives up on a pending skip after SKIP_TIMEOUT_MS and reselects without the skip fallback.
   */
  private static final Runnable EXPIRE_SKIP = () -> {
    clearSkip();
    if (listenerService != null) listenerService.select();
  };
  /**
   * Delayed reset of the shown source. update posts it when nothing is left to show and cancels it
   * whenever a source comes back first.
   */
  private static final Runnable RETURN = ExternalAudio::resetSource;

  /**
   * Sessions of other packages, keyed by token. LinkedHashMap keeps the manager's order, so select
   * and findPhoneController take the first match in that order.
   */
  private final Map<MediaSession.Token, ObservedSession> sessions = new LinkedHashMap<>();
  /**
   * Session from the configured Bluetooth media browser. It is kept apart from sessions and tried
   * first as the phone source.
   */
  private ObservedSession browserSession;
  private BluetoothMediaBrowser bluetoothBrowser;
  /**
   * Package of the configured browser component, which isBluetoothSession also counts as phone
   * audio.
   */
  private String bluetoothPackage;
  private MediaSessionManager manager;
  private final MediaSessionManager.OnActiveSessionsChangedListener sessionsChanged = this::replaceSessions;

  static boolean listenerActive() { return listenerService != null; }
  static NotificationListenerService mediaListener() { return listenerService; }

  /**
   * Opens the settings page for granting notification access. On API 30+ it first tries the detail
   * page for this component, then falls back to the general listener list; a missing or refused
   * activity is ignored.
   */
  static void openAccess(Activity a) {
    if (Build.VERSION.SDK_INT >= 30) {
      ComponentName cn = new ComponentName(a, ExternalAudio.class);
      Intent i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS)
          .putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME, cn.flattenToString());
      try { a.startActivity(i); return; } catch (ActivityNotFoundException ignored) {
      } catch (SecurityException ignored) {}
    }
    try { a.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)); }
    catch (ActivityNotFoundException ignored) {}
    catch (SecurityException ignored) {}
  }

  static void bindDashboard(View v) { if (dashboard.get() != v) dashboard = new WeakReference<>(v); }
  /**
   * Something is shown when either phone Bluetooth audio is held or an app controller is selected.
   */
  static boolean active() { return bluetoothPlaying || controller != null; }
  static boolean fromPhone() { return bluetoothPlaying; }
  /**
   * Shows a connected-phone hint while phone audio is held but not playing. Otherwise it shows the
   * source line that update built, or a generic label when that line is empty.
   */
  static String playerSource(Context c) { return bluetoothPlaying && !playingNow
      ? CarUi.tr(c, "الهاتف متصل", "Phone connected")
      : !sourceLine.isEmpty() ? sourceLine
          : CarUi.tr(c, "التطبيق الخارجي", "External app"); }
  /**
   * Falls back in order: the cleaned title, a Bluetooth label, the app label held in source, then
   * a generic label.
   */
  static String playerTitle(Context c) { return FactoryTrack.display(title).isEmpty()
      ? bluetoothPlaying
          ? CarUi.tr(c, "صوت البلوتوث", "Bluetooth audio")
        : !source.isEmpty() ? source
          : CarUi.tr(c, "وسائط خارجية", "External media")
      : FactoryTrack.display(title); }
  static Bitmap playerArtwork() { return artwork != null ? artwork : SessionArtwork.current(); }
  static Drawable playerIcon() { return sourceIcon; }
  static boolean playerPlaying() { return playingNow; }
  /**
   * OPEN is available whenever handle has something to launch. PREV and NEXT use the same bits as
   * skipAction, and TOGGLE needs the bits that toggleActions reports.
   */
  static boolean playerAction(int control) {
    if (control == OPEN) {
      return bluetoothPlaying || sessionActivity != null || launchSource != null;
    }
    long required = control == PREV ? 1L << 4 : control == NEXT ? 1L << 5 : toggleActions();
    return (actions & required) != 0;
  }
  static MediaController currentController() { return controller; }
  /**
   * Looks for a phone session in this order: the shown controller if it is a Bluetooth session,
   * the Ts7PhoneSource session, the browser session even if it is not playing, the first Bluetooth
   * entry in sessions, and finally ReceiverSessions.
   */
  static MediaController phoneController() {
    MediaController current = controller;
    if (isBluetoothSession(current)) return current;
    current = Ts7PhoneSource.media();
    if (current != null) return current;
    ExternalAudio listener = listenerService;
    if (listener != null) {
      if (listener.browserSession != null) return listener.browserSession.media;
      current = listener.findPhoneController();
      if (current != null) return current;
    }
    return ReceiverSessions.connectedPhone();
  }

  /**
   * A Ts7PhoneSource connection always counts. Otherwise the link or the stream counts unless a
   * disconnect was reported; e.g. phoneConnected false, incoming true and knownPhoneDisconnect
   * false gives true.
   */
  static boolean audioPhoneConnected() {
    return Ts7PhoneSource.connected() || !knownPhoneDisconnect
        && (phoneConnected || incoming);
  }

  /**
   * Lets the radio hand over a player while phone audio is held. The player is remembered as the
   * return target and the radio state is set to 4, and true reports that the hold took effect;
   * without phone audio nothing changes and false is returned.
   */
  static boolean holdPrepared(Object radioCenter, MediaPlayer player, Context c) {
    if (!bluetoothPlaying) return false;
    suspendedRadio = radioCenter;
    suspendedPlayer = player;
    suspendedContext = c.getApplicationContext();
    AudioSourcePolicy.remember(player);
    AudioCenter.state(radioCenter, 4);
    return true;
  }

  /**
   * Records a radio pause caused by focus loss. If phone audio starts within 1.5 s,
   * suspendPrevious still saves that player for return instead of skipping it.
   */
  static void pausedByFocus(Object radioCenter) {
    if (phoneConnected && AudioCenter.number(radioCenter, "state") == 4) {
      focusPausedPlayer = new WeakReference<>(AudioCenter.player(radioCenter));
      focusPausedAt = SystemClock.uptimeMillis();
    }
  }

  /**
   * Pauses an app session before phone audio takes over. Bluetooth sessions and sessions that are
   * not playing are left alone, and controller errors are ignored.
   */
  static void pauseForBluetooth() {
    if (controller != null && !isBluetoothSession(controller) && playingNow) {
      try { changePlayback(controller, true); } catch (RuntimeException ignored) {}
    }
  }

  /**
   * Returns whether the key is consumed. Keys with no matching action fall through. Matching key
   * downs and cancelled ups are swallowed so the system does not also handle them, and only a
   * clean ACTION_UP acts.
   */
  static boolean steering(KeyEvent e) {
    if (!active()) return false;
    int key = e.getKeyCode();
    // Session actions that let the key be handled through the transport controls
    long action = key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ? toggleActions()
        : key == KeyEvent.KEYCODE_MEDIA_STOP
            ? (playingNow ? PlaybackState.ACTION_PLAY_PAUSE : 0L)
                | PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE
        : key == KeyEvent.KEYCODE_MEDIA_NEXT ? PlaybackState.ACTION_SKIP_TO_NEXT
        : key == KeyEvent.KEYCODE_MEDIA_PREVIOUS ? PlaybackState.ACTION_SKIP_TO_PREVIOUS
        : key == KeyEvent.KEYCODE_MEDIA_PLAY
            ? (playingNow ? 0L : PlaybackState.ACTION_PLAY_PAUSE) | PlaybackState.ACTION_PLAY
        : key == KeyEvent.KEYCODE_MEDIA_PAUSE
            ? (playingNow ? PlaybackState.ACTION_PLAY_PAUSE : 0L) | PlaybackState.ACTION_PAUSE
        : 0L;
    if (action == 0L) return false;
    if (e.getAction() != KeyEvent.ACTION_UP || e.isCanceled()) return true;
    // Stop also forgets the suspended radio and cancels any pending automatic return or USB
    // switch.
    if (key == KeyEvent.KEYCODE_MEDIA_STOP) {
      AudioSourcePolicy.cancelReturn();
      clearSuspended();
      UsbAudioSwitch.cancelAutomaticSwitch();
    }
    // While RETURN is pending the key is consumed but ignored, because the shown session is about
    // to be reset.
    if (controller == null || returning) return true;
    // When the session advertises none of the matching actions, next and previous are still tried
    // as raw media-button events; other keys do nothing.
    if ((action & actions) == 0L) {
      dispatchUnadvertisedSkip(controller, key);
      return true;
    }
    MediaController.TransportControls c = controller.getTransportControls();
    try {
      // changePlayback's second argument means pause, so the toggle branch passes playingNow: a
      // playing session is paused and a paused one is played. Next and previous go through skip,
      // which may queue them.
      if (key == KeyEvent.KEYCODE_MEDIA_PLAY) changePlayback(controller, false);
      else if (key == KeyEvent.KEYCODE_MEDIA_STOP) {
        if ((actions & PlaybackState.ACTION_STOP) != 0) c.stop();
        else changePlayback(controller, true);
      }
      else if (key == KeyEvent.KEYCODE_MEDIA_PAUSE) changePlayback(controller, true);
      else if (key == KeyEvent.KEYCODE_MEDIA_NEXT) skip(NEXT);
      else if (key == KeyEvent.KEYCODE_MEDIA_PREVIOUS) skip(PREV);
      else changePlayback(controller, playingNow);
    } catch (RuntimeException ignored) {}
    return true;
  }

  static void invalidate() { View v = dashboard.get(); if (v != null) v.invalidate(); }

  /**
   * Paints the player strip inside r and registers hit areas; it returns false when nothing is
   * active. The layout runs right to left: the source icon at the right edge, then title and state
   * text ending at the icon, then buttons at 38, 50 and 62 % of the width, and the open button at
   * the left.
   */
  static boolean draw(View v, Canvas c, RectF r) {
    if (dashboard.get() != v) dashboard = new WeakReference<>(v);
    if (!active() || r.isEmpty()) return false;
    Context ctx = v.getContext();
    float width = r.width(), height = r.height(), cy = r.centerY();
    int accent = ControlColors.buttons(ctx), text = ThemeProfiles.ink(ctx),
      muted = ThemeProfiles.sub(ctx), line = tint(muted, 86);
    DashboardGlass.draw(ctx, c, r);
    // Each size takes the smaller of a width-based and a height-based value. For a 1000 × 100
    // strip, titleSize is min(29, 24) = 24 and controlSize is min(63, 87) = 63.
    float titleSize = Math.min(width * .029f, height * .24f);
    float controlSize = Math.min(height * .63f, width * .087f);
    float sideControlSize = controlSize * .81f;
    float iconSize = Math.min(height * .68f, width * .100f);
    float pad = Math.min(height * .160f, width * .022f);
    float iconX = r.right - pad - iconSize / 2f;
    // square sets BOX to the icon square, and BOX.left is read below as the text's right edge, so
    // nothing may reuse BOX before that.
    square(iconX, cy, iconSize);
    panel(c, BOX, iconSize * .17f, tint(accent, 30), tint(accent, 72));
    if (sourceIcon != null) {
      float h = iconSize * .34f;
      sourceIcon.setBounds(Math.round(iconX - h), Math.round(cy - h),
          Math.round(iconX + h), Math.round(cy + h));
      sourceIcon.draw(c);
    } else {
      UiSymbols.draw(ctx, c, bluetoothPlaying ? "bluetooth" : "music",
          iconX, cy, iconSize * .50f, accent);
    }
    float left = r.left + width * .675f;
    float right = BOX.left - pad * .65f;
    float maxWidth = Math.max(1f, right - left);
    // The title line is used only if it differs from the app label. Otherwise the label alone is
    // shown, and the second line carries the play state.
    boolean hasTitle = !FactoryTrack.display(title).isEmpty()
        && !FactoryTrack.display(title).equals(source);
    text(ctx, c, hasTitle ? FactoryTrack.display(title) : source, right, cy - titleSize * .100f,
        titleSize, maxWidth, text, true);
    String state = playingNow ? CarUi.tr(ctx, "قيد التشغيل", "Playing")
        : CarUi.tr(ctx, "متوقف مؤقتًا", "Paused");
    // With a title, the second line is the source line. When there is no artist it becomes "label
    // · Playing" or "label · Paused" instead.
    if (hasTitle) state = credit.isEmpty() ? source + " · " + state : sourceLine;
    text(ctx, c, state, right, cy + titleSize * .880f,
        titleSize * .69f, maxWidth, muted, false);
    // The open button appears under the same condition as playerAction(OPEN).
    if (bluetoothPlaying || sessionActivity != null || launchSource != null) {
      BOX.set(r.left + pad, cy - sideControlSize / 2f,
          r.left + width * .197f, cy + sideControlSize / 2f);
      panel(c, BOX, sideControlSize * .20f, tint(text, 10), line);
      ReadyLayout.text(ctx, c, CarUi.tr(ctx, "فتح التطبيق ↗", "Open app ↗"),
          BOX.centerX(), cy + titleSize * .24f, titleSize * .72f, BOX.width() * .87f, text, true);
      AudioArt.hit(v, BOX, OPEN);
    }
    // A control whose action bits are missing from actions is drawn dimmed and gets no hit area.
    control(v, c, r.left + width * .380f, cy, sideControlSize, PREV, 1L << 4, accent, text);
    control(v, c, r.left + width * .500f, cy, controlSize, TOGGLE, toggleActions(), accent, text);
    control(v, c, r.left + width * .620f, cy, sideControlSize, NEXT, 1L << 5, accent, text);
    return true;
  }

  /**
   * Handles a tap on a hit area. For any in-range id while active it returns true, even when the
   * launch or transport call fails, so the tap is not passed on.
   */
  static boolean handle(View v, int action) {
    if (PlayerSourceChoice.handle(v, action)) return true;
    if (action < OPEN || action > NEXT || !active() || !(v.getContext() instanceof Activity)) return false;
    Activity a = (Activity) v.getContext();
    try {
      if (action == OPEN) {
        if (bluetoothPlaying) BluetoothAudio.launch(a);
        else {
          if (sessionActivity != null) {
            // A live session activity wins; if it was cancelled, the app's launch intent is tried
            // instead.
            try { sessionActivity.send(); return true; } catch (PendingIntent.CanceledException ignored) {}
          }
          if (launchSource != null) a.startActivity(new Intent(launchSource));
        }
      } else if (controller != null) {
        if (action == PREV || action == NEXT) skip(action);
        if (action == TOGGLE) changePlayback(controller, playingNow);
      }
    } catch (RuntimeException ignored) {}
    return true;
  }

  /**
   * listenerService is set before the browser or session callbacks can call select.
   * ReceiverSessions is stopped while connected and restarted on disconnect. If reading active
   * sessions is refused, the list is emptied rather than left stale.
   */
  @Override public void onListenerConnected() {
    super.onListenerConnected();
    listenerService = this;
    SessionArtwork.listenerConnected(this);
    ReceiverSessions.stop();
    refreshNavigation(null);
    if (bluetoothBrowser == null) bluetoothBrowser = new BluetoothMediaBrowser(this, this::observeBluetoothBrowser);
    refreshBluetoothSource();
    manager = getSystemService(MediaSessionManager.class);
    if (manager == null) return;
    ComponentName listener = new ComponentName(this, ExternalAudio.class);
    try {
      manager.addOnActiveSessionsChangedListener(sessionsChanged, listener, MAIN);
      replaceSessions(manager.getActiveSessions(listener));
    } catch (SecurityException ignored) { clearSessions(); }
  }

  /**
   * Clears the static reference first so static callers stop reaching this instance, then hands
   * session tracking back to ReceiverSessions.
   */
  @Override public void onListenerDisconnected() {
    listenerService = null;
    DriveAlerts.navigation(this, null, null);
    clearSessions();
    super.onListenerDisconnected();
    ReceiverSessions.start(this);
  }

  /**
   * Same teardown as a disconnect, but without restarting ReceiverSessions.
   */
  @Override public void onDestroy() {
    listenerService = null;
    DriveAlerts.navigation(this, null, null);
    clearSessions();
    super.onDestroy();
  }

  /**
   * Artwork is updated from every notification; navigation is refreshed only for posts that look
   * like navigation.
   */
  @Override public void onNotificationPosted(StatusBarNotification n) {
    SessionArtwork.notificationChanged(this, n, false);
    if (SplitNavigation.candidate(this, n) || DriveAlerts.wasNavigation(n)) refreshNavigation(null);
  }

  @Override public void onNotificationRemoved(StatusBarNotification n) {
    SessionArtwork.notificationChanged(this, n, true);
    if (DriveAlerts.wasNavigation(n)) refreshNavigation(n.getKey());
  }

  /**
   * Passes the current notifications and any key just removed. If they cannot be read, the
   * navigation state is cleared.
   */
  private void refreshNavigation(String removedKey) {
    try {
      DriveAlerts.navigation(this, getActiveNotifications(), removedKey);
    } catch (SecurityException ignored) {
      DriveAlerts.navigation(this, null, null);
    }
  }

  /**
   * Ends a pending skip, detaches the browser and the manager listener, then empties sessions.
   * replaceSessions(null) still runs select, so the dashboard reflects the empty list.
   */
  private void clearSessions() {
    clearSkip();
    if (bluetoothBrowser != null) bluetoothBrowser.disconnect();
    if (manager != null) manager.removeOnActiveSessionsChangedListener(sessionsChanged);
    manager = null;
    replaceSessions(null);
  }

  /**
   * Callback from BluetoothMediaBrowser. The old browser session is unregistered before the new
   * one is wrapped, so only one callback stays attached.
   */
  private void observeBluetoothBrowser(MediaController media) {
    if (browserSession != null) browserSession.media.unregisterCallback(browserSession);
    browserSession = media == null ? null : new ObservedSession(media);
    if (browserSession != null) media.registerCallback(browserSession, MAIN);
    select();
  }

  /**
   * Reconnects the browser to the configured component. bluetoothBrowser must already exist;
   * onListenerConnected creates it before its first call, and other callers check it.
   */
  private void refreshBluetoothSource() {
    ComponentName source = BluetoothAudio.configured(this);
    bluetoothPackage = source == null ? null : source.getPackageName();
    bluetoothBrowser.connect(source);
  }

  /**
   * Unregisters every old callback before rebuilding the map. It skips this app's own sessions so
   * the launcher never selects itself, registers callbacks on the main looper, then reselects.
   */
  private void replaceSessions(List<MediaController> found) {
    for (ObservedSession s : sessions.values()) s.media.unregisterCallback(s);
    sessions.clear();
    if (found != null) {
      for (MediaController media : found) {
        if (getPackageName().equals(media.getPackageName())) continue;
        ObservedSession observed = new ObservedSession(media);
        sessions.put(observed.token, observed);
        media.registerCallback(observed, MAIN);
      }
    }
    select();
  }

  /**
   * Per-session callback; any metadata or state change triggers a full reselect.
   */
  private final class ObservedSession extends MediaController.Callback {
    final MediaController media;
    final MediaSession.Token token;
    ObservedSession(MediaController c) { media = c; token = c.getSessionToken(); }

    @Override public void onMetadataChanged(MediaMetadata metadata) { select(); }
    @Override public void onPlaybackStateChanged(PlaybackState state) { select(); }
    /**
     * A destroyed session is removed only if this callback is still the stored one, so a stale
     * callback from a replaced map does nothing.
     */
    @Override public void onSessionDestroyed() {
      if (browserSession == this) browserSession = null;
      else if (sessions.get(token) != this) return;
      else sessions.remove(token);
      media.unregisterCallback(this);
      select();
    }
  }

  /**
   * Runs as RETURN after update found nothing to show, and clears all display state. With an
   * owner, no receiver choice and radio-after-phone set, it tries the after-phone stream;
   * otherwise it resumes the suspended player. The result tells UsbAudioSwitch whether anything
   * was restored, unless fallback mode 2 cancels automatic switching instead.
   */
  static void resetSource() {
    returning = false;
    bluetoothPlaying = false;
    controller = null;
    sourceLine = "";
    credit = "";
    source = "";
    title = "";
    actions = 0L;
    playingNow = false;
    sourcePackage = null;
    sourceIcon = null;
    artwork = null;
    SessionArtwork.clear();
    launchSource = null;
    sessionActivity = null;
    // phoneOwner is read and cleared together, so the after-phone choice runs at most once per
    // phone session.
    Context owner = phoneOwner;
    phoneOwner = null;
    boolean restored;
    if (owner != null && !PlayerSourceChoice.useReceiver()
        && BluetoothAudio.radioAfterPhone(owner)) {
      // The suspended player is dropped because the stream replaces it, and canReturn is read
      // before cancelReturn is called.
      clearSuspended();
      boolean eligible = AudioSourcePolicy.canReturn();
      AudioSourcePolicy.cancelReturn();
      restored = eligible && startRegionalRadio(owner);
    } else {
      restored = resumePrevious();
    }
    if (owner != null && BluetoothAudio.fallback(owner) == 2) {
      UsbAudioSwitch.cancelAutomaticSwitch();
    } else {
      UsbAudioSwitch.reconsiderAfterPhone(restored);
    }
    invalidate();
  }

  /**
   * Ends a user claim once the phone resumes. An idle phone marks the claim as stopped; a busy
   * phone after that, at least 1.5 s after the claim, releases it. Claims are dropped at once when
   * the receiver is no longer chosen.
   */
  private static void afterUserClaim(Context context, MediaController media) {
    if (!userClaim) return;
    if (!PlayerSourceChoice.useReceiver()) {
      userClaim = false;
      userClaimStopped = false;
      return;
    }
    boolean busy = incoming || isBluetoothSession(media) && isPlaying(media);
    if (!busy) {
      userClaimStopped = true;
      return;
    }
    if (!userClaimStopped
        || SystemClock.uptimeMillis() - userClaimAt < 1_500) return;
    userClaim = false;
    userClaimStopped = false;
    PlayerSourceChoice.releaseClaim(context);
  }

  /**
   * Lets the user take audio back from an external source. It refuses in source mode 1 or outside
   * MODE_NORMAL. Otherwise it records the claim and clears every display and return field in
   * place; unlike resetSource, it restores no suspended player.
   */
  static boolean releaseForUser(Context context) {
    if (!active()) return true;
    if (PlaybackSourceMode.mode(context) == 1) return false;
    AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    if (audio != null && audio.getMode() != AudioManager.MODE_NORMAL) return false;
    PlayerSourceChoice.claimForUser(context);
    userClaim = true;
    userClaimStopped = false;
    phoneSelected = false;
    userClaimAt = SystemClock.uptimeMillis();
    clearSuspended();
    AudioSourcePolicy.cancelReturn();
    UsbAudioSwitch.cancelAutomaticSwitch();
    MAIN.removeCallbacks(RETURN);
    returning = false;
    bluetoothPlaying = false;
    playingNow = false;
    controller = null;
    sourcePackage = null;
    sourceIcon = null;
    artwork = null;
    SessionArtwork.clear();
    launchSource = null;
    sessionActivity = null;
    phoneOwner = null;
    sourceLine = "";
    credit = "";
    source = "";
    title = "";
    actions = 0L;
    invalidate();
    return true;
  }

  /**
   * Chooses the controller to show. The phone candidate is the browser session if it is playing,
   * else the first playing Bluetooth entry; other is the first playing app session. An app wins
   * unless none is playing or the phone is chosen. In that case, phone preference, disconnect
   * state and an arriving stream decide between the phone, a paused browser session, a discovered
   * Bluetooth session, nothing, or the app.
   */
  private void select() {
    boolean preferPhone = phoneSelected
        || MediaPreference.enabled(this) && BluetoothAudio.smart(this);
    // Each reselect inside the auto-play window tries to start the phone again.
    if (resumePhoneUntil != 0) tryResumePhone();
    // waitPhone keeps the slot empty for the phone while its stream is arriving, instead of
    // falling back to an app.
    boolean waitPhone = preferPhone && incoming;
    MediaController phone = browserSession != null && isPlaying(browserSession.media)
        ? browserSession.media : null;
    MediaController other = null;
    for (ObservedSession session : sessions.values()) {
      MediaController media = session.media;
      if (!isPlaying(media)) continue;
      if (isBluetoothSession(media)) {
        if (phone == null) phone = media;
      } else {
        if (other == null) other = media;
      }
    }
    MediaController next = other;
    if (other == null || PlayerSourceChoice.usePhone()) {
      if (!preferPhone || knownPhoneDisconnect) {
        next = waitPhone ? null : other;
      } else if (phone != null) {
        next = phone;
      } else if (phoneConnected && browserSession != null) {
        next = browserSession.media;
      } else {
        MediaController discovered = phoneConnected ? findPhoneController() : null;
        next = discovered != null ? discovered : waitPhone ? null : other;
      }
    }
    // Nothing is playing, so keep the current session if it is still known. An app session stays
    // in any state unless the phone is awaited. A Bluetooth session stays only while the phone is
    // preferred and linked and its state is not error, none or stopped, e.g. paused.
    if (next == null && controller != null) {
      ObservedSession session = sessions.get(controller.getSessionToken());
      if (session == null && browserSession != null
          && browserSession.token.equals(controller.getSessionToken())) {
        session = browserSession;
      }
      if (session != null) {
        boolean bt = isBluetoothSession(session.media);
        PlaybackState state = session.media.getPlaybackState();
        if ((!waitPhone || bt) && (!bt
            || preferPhone && !knownPhoneDisconnect
                && (incoming || phoneConnected)
                && state != null && state.getState() != PlaybackState.STATE_ERROR
                && state.getState() != PlaybackState.STATE_NONE
                && state.getState() != PlaybackState.STATE_STOPPED)) {
          next = session.media;
        }
      }
      // During a skip the session may briefly stop playing; the first session from the skipping
      // package keeps the slot so the skip can settle.
      if (next == null && !waitPhone && skipPackage != null) {
        for (ObservedSession candidate : sessions.values()) {
          if (skipPackage.equals(candidate.media.getPackageName())
              && (preferPhone || !isBluetoothSession(candidate.media))) {
            next = candidate.media;
            break;
          }
        }
      }
    }
    update(this, next);
  }

  private MediaController findPhoneController() {
    for (ObservedSession session : sessions.values()) {
      MediaController media = session.media;
      if (isBluetoothSession(media)) return media;
    }
    return null;
  }

  /**
   * Counts the platform Bluetooth packages, the factory package and the configured browser package
   * as phone audio.
   */
  static boolean isBluetoothSession(MediaController media) {
    if (media == null) return false;
    String p = media.getPackageName();
    return "com.android.bluetooth".equals(p) || "com.google.android.bluetooth".equals(p)
        || ReceiverSessions.isFactoryPackage(p)
        || listenerService != null && p.equals(listenerService.bluetoothPackage);
  }

  /**
   * Playing means STATE_PLAYING, with one exception on the Ts7 panel. There, a Bluetooth session
   * in STATE_NONE also counts if it has metadata and a positive finite speed, and a phone link, a
   * stream or a connected profile confirms it.
   */
  static boolean isPlaying(MediaController media) {
    if (media == null) return false;
    PlaybackState state = media.getPlaybackState();
    if (state == null) return false;
    if (state.getState() == PlaybackState.STATE_PLAYING) return true;
    // Some head units report a playing phone stream with no state but a running speed
    if (state.getState() != PlaybackState.STATE_NONE || !SideSwipeControls.usesTs7Panel()
        || !isBluetoothSession(media) || knownPhoneDisconnect) return false;
    MediaMetadata metadata = media.getMetadata();
    if (metadata == null || metadata.size() <= 0) return false;
    float speed = state.getPlaybackSpeed();
    // NaN, infinite, zero and negative speeds all fail here.
    if (!Float.isFinite(speed) || !(speed > 0f)) return false;
    if (!incoming && !phoneConnected) {
      try {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // profile 11 is the A2DP sink, state 2 is connected
        if (adapter == null || adapter.getProfileConnectionState(11) != 2) return false;
      } catch (SecurityException ignored) {
        return false;
      }
    }
    return true;
  }

  /**
   * Receives stream changes and ignores repeated values. A new stream clears knownPhoneDisconnect;
   * without a listener, update runs with no controller. The browser refresh is posted so it runs
   * after this select, and only if the stream and listener are unchanged by then.
   */
  static void bluetooth(Context context, boolean connected) {
    if (incoming == connected) return;
    incoming = connected;
    if (connected) knownPhoneDisconnect = false;
    ExternalAudio service = listenerService;
    if (service == null) {
      update(context, null);
      return;
    }
    // A new stream goes through update with no controller before select looks at sessions.
    if (connected && !bluetoothPlaying) update(context, null);
    service.select();
    if (connected && service.bluetoothBrowser != null) {
      MAIN.post(() -> {
        if (incoming && listenerService == service) service.refreshBluetoothSource();
      });
    }
  }

  /**
   * Full reset for a source-mode change. RETURN is removed first so it cannot run a second reset
   * later.
   */
  static void clearForSourceMode() {
    MAIN.removeCallbacks(RETURN);
    phoneSelected = false;
    clearSuspended();
    clearSkip();
    resetSource();
  }

  /**
   * Receives the phone link state. Helpers are told on every call, but the rest runs only on a
   * change. On connect with auto-play, the phone gets a 6.5 s window in which select or
   * resumeNativePhone may send play. Otherwise the window closes, and a disconnect drops the
   * manual phone choice.
   */
  static void phoneConnection(Context c, boolean connected) {
    BluetoothHandoff.phoneConnection(connected);
    PlaybackSourceMode.init(c);
    Ts7PhoneSource.connection(c, connected);
    FactoryTrack.connection(connected);
    if (!connected) PlayerSourceChoice.clear();
    if (phoneConnected == connected) return;
    phoneConnected = connected;
    knownPhoneDisconnect = !connected;
    PrayerSound.phoneConnection(c, connected);
    if (connected && MediaPreference.enabled(c) && BluetoothAudio.autoPlay(c)) {
      if (!incoming) FactoryBluetooth.routeTs7(c, true);
      resumePhoneUntil = SystemClock.uptimeMillis() + 6_500;
    } else {
      resumePhoneUntil = 0;
      if (!connected) phoneSelected = false;
    }
    ExternalAudio service = listenerService;
    if (service != null) {
      if (connected && service.bluetoothBrowser != null) service.refreshBluetoothSource();
      service.select();
    } else {
      refreshPhoneSource(c);
    }
  }

  /**
   * Without a listener there are no sessions, so only the phone controller can be resumed before
   * update runs with none.
   */
  static void refreshPhoneSource(Context c) {
    ExternalAudio service = listenerService;
    if (service != null) service.select();
    else {
      resumeNativePhone(c);
      update(c, null);
    }
  }

  /**
   * The configured Bluetooth component changed, so the factory package is reloaded and the browser
   * reconnected; without a listener nothing else happens.
   */
  static void bluetoothSourceChanged() {
    ReceiverSessions.reloadFactoryPackage();
    ExternalAudio s = listenerService;
    if (s != null && s.bluetoothBrowser != null) {
      s.refreshBluetoothSource();
      s.select();
    }
  }

  /**
   * Turning auto-play off ends any pending resume window.
   */
  static void bluetoothOptionsChanged(Context c) {
    Ts7PhoneSource.refresh(c);
    if (!BluetoothAudio.autoPlay(c)) resumePhoneUntil = 0;
    ExternalAudio s = listenerService;
    if (s != null) s.select();
    else update(c, null);
  }

  /**
   * Marks the phone as chosen. If it is not linked, the choice lapses after 6.5 s unless by then
   * the phone is linked, streaming or shown.
   */
  static void selectPhoneManually(Context c) {
    phoneSelected = true;
    if (!phoneConnected) {
      MAIN.postDelayed(() -> {
        if (!phoneConnected && !incoming && !bluetoothPlaying) phoneSelected = false;
      }, 6_500);
    }
    ExternalAudio s = listenerService;
    if (s != null) s.select();
    else update(c, null);
  }

  /**
   * Static counterpart of tryResumePhone for when no listener is connected. It never clears the
   * window on its own, so a later call inside the window can try again.
   */
  private static void resumeNativePhone(Context c) {
    if (!PlaybackSourceMode.canResumePhone(c)) return;
    if (SystemClock.uptimeMillis() >= resumePhoneUntil || incoming
        || PlayerSourceChoice.useReceiver()
        || !MediaPreference.enabled(c) || !BluetoothAudio.autoPlay(c)) return;
    MediaController media = phoneController();
    if (media != null) requestPhonePlay(media);
  }

  /**
   * Tries the browser session first, then each Bluetooth session until one accepts. Leaving the
   * window or losing a condition clears resumePhoneUntil, so later selects stop trying.
   */
  private void tryResumePhone() {
    if (!PlaybackSourceMode.canResumePhone(this)) return;
    if (SystemClock.uptimeMillis() >= resumePhoneUntil || !BluetoothAudio.autoPlay(this)
        || !MediaPreference.enabled(this) || incoming) {
      resumePhoneUntil = 0;
      return;
    }
    if (browserSession != null && requestPhonePlay(browserSession.media)) return;
    for (ObservedSession session : sessions.values()) {
      if (isBluetoothSession(session.media) && requestPhonePlay(session.media)) break;
    }
  }

  /**
   * Returns true when the phone is already playing or buffering, or when play was sent; both end
   * the resume window. A missing state, an error state or no ACTION_PLAY returns false and keeps
   * the window open.
   */
  private static boolean requestPhonePlay(MediaController media) {
    PlaybackState state = media.getPlaybackState();
    if (state == null || state.getState() == PlaybackState.STATE_ERROR) return false;
    if (isPlaying(media) || state.getState() == PlaybackState.STATE_BUFFERING) {
      resumePhoneUntil = 0;
      return true;
    }
    if ((state.getActions() & PlaybackState.ACTION_PLAY) == 0) return false;
    try {
      media.getTransportControls().play();
    } catch (RuntimeException ignored) {
      return false;
    }
    resumePhoneUntil = 0;
    return true;
  }

  private static boolean isPlayingPhone(MediaController media) {
    return media != null && isBluetoothSession(media) && isPlaying(media);
  }

  /**
   * Applies a chosen controller. Helpers may replace the candidate first, and phone audio is
   * accepted only when the phone pool is preferred and the receiver is not chosen. With nothing to
   * show, it keeps a pending skip's actions or schedules RETURN. Otherwise it suspends or restores
   * the radio on phone transitions and refreshes every display field.
   */
  private static void update(Context c, MediaController next) {
    next = ReceiverSessions.prefer(next);
    afterUserClaim(c, next);
    next = PlaybackSourceMode.constrain(c, next);
    boolean preferPhonePool = MediaPreference.enabled(c)
        && (PlayerSourceChoice.usePhone() || phoneSelected || BluetoothAudio.smart(c));
    // In source mode 0 a linked phone alone makes phone audio eligible.
    if (!preferPhonePool && PlaybackSourceMode.mode(c) == 0)
      preferPhonePool = audioPhoneConnected();
    // Once phone audio is no longer playing and no stream is arriving, an earlier manual phone
    // choice is dropped.
    if (!incoming && phoneOwner != null && !isPlayingPhone(next)) phoneSelected = false;
    boolean bluetoothNow = false;
    if (!PlayerSourceChoice.useReceiver() && preferPhonePool) {
      boolean usePhone = PlayerSourceChoice.usePhone();
      if (usePhone && audioPhoneConnected() && !isBluetoothSession(next)) next = phoneController();
      if (usePhone || !ReceiverSessions.nativePlaying(next)) {
        if (Ts7PhoneSource.connected()) {
          next = ReceiverSessions.preferPhone(next, Ts7PhoneSource.media());
          bluetoothNow = PlaybackSourceMode.acceptPhone(next);
        } else if (phoneConnected) {
          if (!isBluetoothSession(next)) next = null;
          bluetoothNow = PlaybackSourceMode.acceptPhone(next);
        } else if (incoming || isBluetoothSession(next) && isPlaying(next)
            || phoneSelected && phoneConnected) {
          bluetoothNow = PlaybackSourceMode.acceptPhone(next);
        }
      }
    }
    // Bluetooth sessions are never shown as app audio; they are either accepted as phone audio
    // above or dropped here.
    if (!bluetoothNow && isBluetoothSession(next)) next = null;
    // When the receiver is chosen and phone audio just ended, the reset runs at once instead of
    // after the usual delay.
    if (!bluetoothNow && next == null && PlayerSourceChoice.useReceiver()
        && bluetoothPlaying) {
      MAIN.removeCallbacks(RETURN);
      RETURN.run();
      return;
    }
    // A skip ends when phone audio takes over or another package's session is chosen.
    if (skipPackage != null && (bluetoothNow || next != null
        && !skipPackage.equals(next.getPackageName()))) {
      clearSkip();
    }
    // While the skipping session is briefly missing, the skip buttons stay enabled. Otherwise
    // RETURN is scheduled once: 540 ms for phone audio with a link, 260 ms for a stream alone, and
    // 1.5 s for an app.
    if (!bluetoothNow && next == null) {
      if (skipPackage != null) {
        actions = skipActions;
        invalidate();
        return;
      } else if (active() && !returning) {
        returning = true;
        actions = 0L;
        MAIN.postDelayed(RETURN, bluetoothPlaying ? (phoneConnected ? 540 : 260) : 1500);
        invalidate();
      }
      return;
    }
    MAIN.removeCallbacks(RETURN);
    returning = false;

    // Captured before the fields change so the transitions below compare old and new states.
    boolean wasActive = active();
    boolean wasBluetooth = bluetoothPlaying;
    if (bluetoothNow) phoneOwner = c.getApplicationContext();
    // Entering phone audio suspends the radio once. Leaving it resumes the radio when nothing
    // replaces it, or drops the saved radio when an app follows.
    if (bluetoothNow && !wasBluetooth) {
      AudioSourcePolicy.phoneStarted();
      suspendPrevious(c);
    }
    if (!bluetoothNow && wasBluetooth) {
      phoneOwner = null;
      if (next == null) resumePrevious();
      else {
        clearSuspended();
        AudioSourcePolicy.cancelReturn();
      }
    }
    bluetoothPlaying = bluetoothNow;
    controller = next;
    source = bluetoothPlaying
        ? CarUi.tr(c, "صوت الهاتف", "Bluetooth audio") : label(c, next);
    String sourcePackageName = next == null || bluetoothPlaying ? null : next.getPackageName();
    // Icon and launch intent are looked up only when the package changes. A package that cannot be
    // found leaves both null.
    if (!TextUtils.equals(sourcePackage, sourcePackageName)) {
      sourcePackage = sourcePackageName;
      sourceIcon = null;
      launchSource = null;
      if (sourcePackageName != null) {
        try {
          sourceIcon = c.getPackageManager().getApplicationIcon(sourcePackageName);
          launchSource = c.getPackageManager().getLaunchIntentForPackage(sourcePackageName);
        } catch (PackageManager.NameNotFoundException ignored) {}
      }
    }
    sessionActivity = next == null ? null : next.getSessionActivity();
    MediaMetadata data = next == null ? null : next.getMetadata();
    artwork = SessionArtwork.select(c, next, data);
    // The title comes from the description first and METADATA_KEY_TITLE second. During a skip, an
    // empty title keeps the old one so the display does not blank between tracks.
    String nextTitle = data == null ? "" : DriveAlerts.clean(data.getDescription().getTitle());
    if (nextTitle.isEmpty() && data != null) {
      nextTitle = DriveAlerts.clean(data.getText(MediaMetadata.METADATA_KEY_TITLE));
    }
    if (!nextTitle.isEmpty() || skipPackage == null) title = nextTitle;
    credit = data == null ? "" : DriveAlerts.clean(data.getText(MediaMetadata.METADATA_KEY_ARTIST));
    if (credit.isEmpty() && data != null) {
      credit = DriveAlerts.clean(data.getDescription().getSubtitle());
    }
    // Artist text that repeats the title or app label is dropped, so the source line does not say
    // it twice.
    if (credit.equals(title) || credit.equals(source)) credit = "";
    sourceLine = credit.isEmpty() ? source : source + " · " + credit;
    PlaybackState state = next == null ? null : next.getPlaybackState();
    actions = state == null ? 0L : state.getActions();
    // && binds before ||, so this reads: playing, or phone audio with a stream and no state, or a
    // state of PLAYING or BUFFERING.
    playingNow = isPlaying(next) || bluetoothPlaying && incoming
        && state == null || state != null && (state.getState() == PlaybackState.STATE_PLAYING
        || state.getState() == PlaybackState.STATE_BUFFERING);
    int queued = 0;
    // A pending skip settles once the session is playing or paused and settleAt has passed. If the
    // session then advertises the queued direction, or either skip when none is queued, the skip
    // ends and the queued one fires after the display update. Until then the saved skip bits stay
    // in actions.
    if (skipPackage != null) {
      boolean settled = (state != null && (state.getState() == PlaybackState.STATE_PLAYING
          || state.getState() == PlaybackState.STATE_PAUSED))
          && SystemClock.uptimeMillis() >= settleAt;
      long required = queuedSkip == 0 ? SKIP_ACTIONS : 1L << (queuedSkip == NEXT ? 5 : 4);
      if (settled && (actions & required) != 0) {
        queued = queuedSkip;
        clearSkip();
      } else {
        actions |= skipActions;
      }
    }
    // On the first source after none, the launcher's radio is told to stop unless the source is
    // phone audio, and MediaControls is updated with 0.
    if (!wasActive) {
      AudioCenter.pendingLocal = false;
      if (!bluetoothNow) AudioCenter.command(AudioCenter.radio(c), "stop");
      MediaControls.update(0);
    }
    invalidate();
    if (queued != 0) skip(queued);
  }

  /**
   * Falls back to a head-unit label when the package has no application info.
   */
  private static String label(Context c, MediaController media) {
    try {
      String pkg = media.getPackageName();
      return c.getPackageManager().getApplicationLabel(c.getPackageManager()
          .getApplicationInfo(pkg, 0)).toString();
    } catch (Exception ignored) {
      return CarUi.tr(c, "صوت المسجل", "Head-unit audio");
    }
  }

  /**
   * Toggle needs PLAY_PAUSE or the single action for the current state: PAUSE while playing, PLAY
   * otherwise.
   */
  private static long toggleActions() {
    return (playingNow ? PlaybackState.ACTION_PAUSE : PlaybackState.ACTION_PLAY)
        | PlaybackState.ACTION_PLAY_PAUSE;
  }

  /**
   * Prefers the explicit pause or play action. If only PLAY_PAUSE is advertised, it sends a press
   * and release of that key, but only when toggling moves toward the requested state, e.g. pause
   * requested while playing.
   */
  private static void changePlayback(MediaController media, boolean pause) {
    long required = pause ? PlaybackState.ACTION_PAUSE : PlaybackState.ACTION_PLAY;
    if ((actions & required) != 0) {
      MediaController.TransportControls c = media.getTransportControls();
      if (pause) c.pause(); else c.play();
    } else if ((actions & PlaybackState.ACTION_PLAY_PAUSE) != 0 && pause == playingNow) {
      media.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
          KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
      media.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP,
          KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
    }
  }

  private static long skipAction(int control) { return control == PREV ? 1L << 4 : 1L << 5; }

  /**
   * Sends a press and release of the key for sessions that handle skips without advertising them;
   * other keys are ignored.
   */
  private static void dispatchUnadvertisedSkip(MediaController media, int k) {
    if ((k != KeyEvent.KEYCODE_MEDIA_NEXT && k != KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        || media == null) return;
    try {
      media.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
      media.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
    } catch (RuntimeException ignored) {}
  }

  /**
   * Drops the pending skip and cancels both of its timers.
   */
  private static void clearSkip() {
    skipPackage = null;
    skipActions = 0L;
    queuedSkip = 0;
    MAIN.removeCallbacks(SETTLE_SKIP);
    MAIN.removeCallbacks(EXPIRE_SKIP);
  }

  private static void clearSuspended() {
    suspendedRadio = null;
    suspendedPlayer = null;
    suspendedContext = null;
  }

  /**
   * Sends a skip and, unless a stream is arriving, marks it pending: settleAt is set 500 ms ahead
   * and the skip expires after 5 s. A further skip while one is pending is queued instead, and the
   * last one queued wins. If the transport call throws, the pending state is dropped.
   */
  private static void skip(int control) {
    if (controller == null || (actions & skipAction(control)) == 0) return;
    if (skipPackage != null) {
      queuedSkip = control;
      return;
    }
    if (!incoming) {
      skipPackage = controller.getPackageName();
      skipActions = actions & SKIP_ACTIONS;
      settleAt = SystemClock.uptimeMillis() + SKIP_SETTLE_MS;
      MAIN.postAtTime(SETTLE_SKIP, settleAt);
      MAIN.postDelayed(EXPIRE_SKIP, SKIP_TIMEOUT_MS);
    }
    try {
      if (control == PREV) controller.getTransportControls().skipToPrevious();
      else controller.getTransportControls().skipToNext();
    } catch (RuntimeException ignored) {
      clearSkip();
    }
  }

  /**
   * Starts the after-phone stream only if smart mode is on, no stream is arriving, the audio mode
   * is normal and the programme index is non-negative. sampledAt is reset to 0 once play is
   * requested.
   */
  private static boolean startRegionalRadio(Context c) {
    if (incoming || !MediaPreference.enabled(c) || !BluetoothAudio.smart(c)) return false;
    AudioManager audio = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
    if (audio == null || audio.getMode() != AudioManager.MODE_NORMAL) return false;
    int index = RadioProgramming.liveAfterPhone(AudioCenter.prefs(c));
    if (index < 0 || !MediaControls.activate(c)) return false;
    Object radio = AudioCenter.radio(c);
    if (radio == null) return false;
    AudioCenter.source(c, "internet");
    AudioCenter.index(radio, "play", index);
    AudioCenter.sampledAt = 0;
    return true;
  }

  /**
   * Resumes the player saved when phone audio began. The saved fields are cleared first, so they
   * are used once even if the return is refused. AudioSourcePolicy makes the final decision, and
   * true means a player ended in state 1 or 2.
   */
  private static boolean resumePrevious() {
    Object radio = suspendedRadio;
    MediaPlayer player = suspendedPlayer;
    Context c = suspendedContext;
    clearSuspended();
    boolean eligible = c != null;
    if (eligible && PlayerSourceChoice.useReceiver()) {
      eligible = true;
    } else if (eligible) eligible = !incoming && BluetoothAudio.returnToSource(c);
    eligible = eligible && MediaPreference.enabled(c)
        && UsbAutoLibrary.available(c, LibraryPlayback.activePath());
    if (!AudioSourcePolicy.takeReturn(radio == null ? null : AudioCenter.player(radio),
        radio == null ? 0 : AudioCenter.number(radio, "state"), eligible)) return false;
    PlaybackStart.fadeIn(player);
    AudioCenter.toggle(radio);
    int state = AudioCenter.number(radio, "state");
    MediaControls.update(state);
    return player != null && (state == 1 || state == 2);
  }

  /**
   * Saves the radio's player before phone audio starts. In state 2 it is paused and saved, and in
   * state 1 it is saved as is. In state 4 it is saved only if a focus pause was recorded for the
   * same player within 1.5 s. If pausing throws, the radio is stopped instead.
   */
  private static void suspendPrevious(Context c) {
    AudioCenter.pendingLocal = false;
    Object radio = AudioCenter.radio(c);
    MediaPlayer player = AudioCenter.player(radio);
    int state = AudioCenter.number(radio, "state");
    if (player == null) return;
    boolean focusInterrupted = state == 4 && player == focusPausedPlayer.get()
        && SystemClock.uptimeMillis() - focusPausedAt <= 1_500;
    if (state != 2 && !focusInterrupted) {
      if (state == 1) {
        suspendedRadio = radio;
        suspendedPlayer = player;
        suspendedContext = c.getApplicationContext();
        AudioSourcePolicy.remember(player);
      }
      return;
    }
    focusPausedPlayer.clear();
    try {
      if (!focusInterrupted) {
        player.pause();
        AudioCenter.state(radio, 4);
      }
      suspendedRadio = radio;
      suspendedPlayer = player;
      suspendedContext = c.getApplicationContext();
      AudioSourcePolicy.remember(player);
    } catch (IllegalStateException ignored) {
      AudioCenter.command(radio, "stop");
    }
  }

  /**
   * Draws one transport button and registers its hit area only if its action bits are in actions.
   * The toggle gets the accent fill and shows two bars while playing; the other buttons show a
   * triangle pointing their way plus a bar at the tip.
   */
  private static void control(View v, Canvas c, float X, float cy, float size,
      int control, long needed, int accentColor, int textColor) {
    boolean available = (actions & needed) != 0, active = control == TOGGLE;
    square(X, cy, size);
    int line = tint(textColor, available ? 76 : 36);
    int face = available && active ? accentColor : tint(textColor, 12);
    panel(c, BOX, size * .23f, face, available && active ? 0 : line);
    // The glyph on the accent fill is dark for light accents and white otherwise, judged from the
    // accent made opaque.
    int ink = Color.luminance(accentColor | 0xff000000) > .42f
        ? 0xff12252a : 0xffffffff;
    INK.setColor(available ? active ? ink : textColor : tint(textColor, 85));
    float glyph = size * .43f;
    if (active && playingNow) {
      float barW = glyph * .33f, gap = glyph * .10f, h = glyph * .50f;
      c.drawRoundRect(X - barW, cy - h, X - gap, cy + h, 1, 1, INK);
      c.drawRoundRect(X + gap, cy - h, X + barW, cy + h, 1, 1, INK);
    } else {
      int direction = control == PREV ? -1 : 1;
      CONTROL_SHAPE.rewind();
      CONTROL_SHAPE.moveTo(X - direction * glyph * .43f, cy - glyph * .44f);
      CONTROL_SHAPE.lineTo(X + direction * glyph * (active ? .43f : .24f), cy);
      CONTROL_SHAPE.lineTo(X - direction * glyph * .43f, cy + glyph * .44f);
      CONTROL_SHAPE.close();
      c.drawPath(CONTROL_SHAPE, INK);
      if (!active) {
        float start = X + direction * glyph * .42f;
        c.drawRect(start - glyph * .07f, cy - glyph * .45f,
            start + glyph * .07f, cy + glyph * .45f, INK);
      }
    }
    if (available) AudioArt.hit(v, BOX, control);
  }

  /**
   * Fills the rect, then strokes it unless border is 0, and restores FILL afterwards because every
   * caller draws with INK expecting fill.
   */
  private static void panel(Canvas c, RectF rect, float radius, int fill, int border) {
    INK.setStyle(Paint.Style.FILL);
    INK.setColor(fill);
    c.drawRoundRect(rect, radius, radius, INK);
    if (border == 0) return;
    INK.setStyle(Paint.Style.STROKE);
    INK.setStrokeWidth(1);
    INK.setColor(border);
    c.drawRoundRect(rect, radius, radius, INK);
    INK.setStyle(Paint.Style.FILL);
  }

  private static void square(float center, float cy, float size) {
    float half = size / 2;
    BOX.set(center - half, cy - half, center + half, cy + half);
  }

  /**
   * Draws right-aligned, ellipsized text. A text_size of 1 enlarges it by 12 % and 2 shrinks it by
   * 10 %; any other value leaves the size unchanged.
   */
  private static void text(Context c, Canvas ctx, String value, float right, float baseline,
      float size, float width, int color, boolean bold) {
    LABEL.setTypeface(ReadyThemes.font(c, bold));
    int level = UnifiedSettings.prefs(c).getInt("text_size", 0);
    LABEL.setTextSize(size * (level == 1 ? 1.12f : level == 2 ? .90f : 1f));
    LABEL.setTextAlign(Paint.Align.RIGHT);
    LABEL.setColor(color);
    CharSequence shown = TextUtils.ellipsize(value, LABEL, width, TextUtils.TruncateAt.END);
    CardStyle.text(ctx, shown.toString(), right, baseline, LABEL);
  }

  /**
   * Replaces the alpha byte, e.g. alpha 86 on 0xff808080 gives 0x56808080; alpha must lie in
   * 0–255.
   */
  private static int tint(int color, int alpha) {
    return color & 0x00ffffff | alpha << 24;
  }
}
