/*
 * Reads the system's active media sessions through the notification listener component and picks
 * one controller. It caches that controller's package, title, artist and playing flag for display,
 * and the transport methods act on the cached controller. refresh must run before the other
 * methods reflect anything. A SecurityException, raised when listener access is missing, clears
 * accessGranted.
 */
package com.brarifen.pro;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;

import java.util.List;

final class MediaHelper {
    MediaController ctl;
    String title="",artist="",pkg=""; boolean playing; boolean accessGranted;

    /** Pick the most relevant active session (the one playing, else the first). */
    void refresh(Context ctx){
        try{
            MediaSessionManager m=(MediaSessionManager)ctx.getSystemService(Context.MEDIA_SESSION_SERVICE);
            List<MediaController> list=m.getActiveSessions(new ComponentName(ctx, MediaListenerService.class));
            accessGranted=true;
            MediaController best=null;
            for(MediaController c:list){
                PlaybackState ps=c.getPlaybackState();
                if(ps!=null && ps.getState()==PlaybackState.STATE_PLAYING){best=c;break;}
            }
            // When no session is playing, the first one is used; an empty list leaves ctl null and
            // clears every field.
            if(best==null && !list.isEmpty()) best=list.get(0);
            ctl=best;
            if(ctl==null){title="";artist="";pkg="";playing=false;return;}
            pkg=ctl.getPackageName();
            MediaMetadata md=ctl.getMetadata();
            title=(md!=null&&md.getString(MediaMetadata.METADATA_KEY_TITLE)!=null)?md.getString(MediaMetadata.METADATA_KEY_TITLE):"";
            artist=(md!=null&&md.getString(MediaMetadata.METADATA_KEY_ARTIST)!=null)?md.getString(MediaMetadata.METADATA_KEY_ARTIST):"";
            PlaybackState ps=ctl.getPlaybackState();
            playing=ps!=null&&ps.getState()==PlaybackState.STATE_PLAYING;
        }catch(SecurityException e){accessGranted=false;ctl=null;}
        catch(Throwable t){ctl=null;}
    }
    boolean active(){return ctl!=null;}
    String appLabel(Context ctx){
        try{ PackageManager pm=ctx.getPackageManager();
            // Any failure, including an empty or unknown pkg, yields an empty label.
            ApplicationInfo ai=pm.getApplicationInfo(pkg,0);
            return pm.getApplicationLabel(ai).toString();
        }catch(Throwable t){return "";}
    }
    /**
     * Chooses pause or play from the flag cached at the last refresh, not from the live state.
     */
    void playPause(){ if(ctl==null)return; if(playing) ctl.getTransportControls().pause(); else ctl.getTransportControls().play(); }
    void next(){ if(ctl!=null) ctl.getTransportControls().skipToNext(); }
    void prev(){ if(ctl!=null) ctl.getTransportControls().skipToPrevious(); }
}
