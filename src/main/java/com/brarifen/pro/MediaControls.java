/*
 * Holds the process-wide media session and audio-focus state in static fields. activate() requests
 * music focus and creates one MediaSession on first use, whose transport callbacks forward to
 * AudioCenter. update(state) mirrors the player's numeric state into the session and abandons
 * focus when the state leaves the active set. key() handles hardware media keys directly and
 * returns whether the event was consumed.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

public final class MediaControls {
    /**
     * reported caches the last state passed to update. Starting at -1 means the first call always
     * applies.
     */
    static MediaSession session; static AudioManager manager; static int reported=-1;
    static ContextHolder holder;
    /**
     * Reads holder when called, so focus changes go to the application context from the latest
     * activate().
     */
    static final AudioManager.OnAudioFocusChangeListener focus=
            change -> { ContextHolder h = holder; if (h != null) PlaybackStart.focusChanged(change, h.app); };

    /**
     * Returns false when media is disabled, external audio is active, or focus is denied. A null
     * AudioManager skips the focus request. The session is created once, its callbacks run on the
     * main looper, and update(4) then marks it active.
     */
    public static boolean activate(Context context) {
        boolean enabled=MediaPreference.enabled(context); if(!enabled) return enabled;
        if(ExternalAudio.active()) return false;
        holder=new ContextHolder(context);
        manager=(AudioManager)holder.app.getSystemService(Context.AUDIO_SERVICE);
        if(manager!=null&&manager.requestAudioFocus(focus,AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN)!=AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return false;
        MediaDucking.focus(holder.app, false);
        if(session==null){session=new MediaSession(holder.app,"MyCar audio");
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS|MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setCallback(new MediaSession.Callback(){
            @Override public void onPlay(){Object r=AudioCenter.radio(holder.app);if(AudioCenter.number(r,"state")!=2)AudioCenter.action(holder.app,5);}
            @Override public void onPause(){Object r=AudioCenter.radio(holder.app);int state=AudioCenter.number(r,"state");if(state==2)AudioCenter.toggle(r);}
            @Override public void onStop(){AudioCenter.command(AudioCenter.radio(holder.app),"stop");}
            @Override public void onSkipToPrevious(){AudioCenter.action(holder.app,4);}
            @Override public void onSkipToNext(){AudioCenter.action(holder.app,6);}
        },new Handler(Looper.getMainLooper()));}
        session.setActive(true); update(4); return true;
    }
    public static void update(int state){
        // A repeated state is ignored. Player state 2 maps to session state 3 at speed 1, 1 maps
        // to 6, 4 maps to 2, and anything else maps to 1 at speed 0.
        if(session==null||state==reported)return;reported=state; int s=state==2?3:state==1?6:state==4?2:1;
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(567L)
                .setState(s,PlaybackState.PLAYBACK_POSITION_UNKNOWN,state==2?1f:0f).build());
        boolean active=state==1||state==2||state==4; boolean wasActive=session.isActive();
        if(active!=wasActive) session.setActive(active);
        // Focus is abandoned only on a change from active to inactive, meaning a state outside 1,
        // 2 and 4.
        if(wasActive&&!active){ if(manager!=null) manager.abandonAudioFocus(focus); }
    }
    /**
     * Returns true to consume a key. HEADSETHOOK is passed through unless the session is active,
     * and non-media keys always return false. Media key-down and canceled events are consumed with
     * no action, so each key acts once, on release.
     */
    public static boolean key(Activity activity, KeyEvent event) {
        boolean enabled=MediaPreference.enabled(activity); if(!enabled) return enabled;
        if(ExternalAudio.active()) return ExternalAudio.steering(event);
        int code=event.getKeyCode();
        if(code==KeyEvent.KEYCODE_HEADSETHOOK&&(session==null||!session.isActive()))return false;
        if(code!=KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE&&code!=KeyEvent.KEYCODE_HEADSETHOOK
                && code!=KeyEvent.KEYCODE_MEDIA_NEXT&&code!=KeyEvent.KEYCODE_MEDIA_PREVIOUS
                && code!=KeyEvent.KEYCODE_MEDIA_STOP
                && code!=KeyEvent.KEYCODE_MEDIA_PLAY&&code!=KeyEvent.KEYCODE_MEDIA_PAUSE) return false;
        if(event.getAction()!=KeyEvent.ACTION_UP||event.isCanceled()) return true;
        Object r=AudioCenter.radio(activity); if(r==null) return true;
        int state=AudioCenter.number(r,"state");
        if(code==KeyEvent.KEYCODE_MEDIA_NEXT)
            AudioCenter.action(activity,6);
        else if(code==KeyEvent.KEYCODE_MEDIA_PREVIOUS)
            AudioCenter.action(activity,4);
        else if(code==KeyEvent.KEYCODE_MEDIA_STOP) AudioCenter.command(r,"stop");
        else if(code==KeyEvent.KEYCODE_MEDIA_PLAY) { if(state!=1&&state!=2) AudioCenter.toggle(r); }
        else if(code==KeyEvent.KEYCODE_MEDIA_PAUSE) { if(state==2) AudioCenter.toggle(r); }
        else AudioCenter.action(activity,5);
        return true;
    }

    /**
     * Stores the application context, so the static fields never hold on to an Activity.
     */
    static final class ContextHolder {
        final Context app;
        ContextHolder(Context context) { app = context.getApplicationContext(); }
    }
}
