/*
 * Runs a modal picker dialog for radio stations or local audio tracks and starts playback of the
 * chosen entry. A static weak reference keeps at most one picker alive. open() dismisses any
 * earlier picker and, for radio, builds an instance and calls show(); show() builds the views,
 * runs refresh() once and then shows the dialog. refresh() rebuilds the filtered list in visible,
 * which the adapter reads, and updates the heading, the empty text and the play button. The
 * selection is held as a key string rather than a row position, so it survives refiltering, and
 * playChosen() turns it back into a source index through a fresh items() call.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The instance is passed as this to RadioRegionPicker.mount and ContentUi.sections; run() and
 * group() both end in refresh(), so either caller can trigger a rebuild.
 */
final class MediaChoices implements Runnable, ContentUi.Listener {
    /**
     * key is what selection and favorites compare against. index is the entry's position in the
     * source station list or localTracks list, and playback uses it, so it stays valid after
     * filtering and sorting.
     */
    private static final class Item {
        final String key, label; final int index;
        Item(String k, String l, int i) { key = k; label = l; index = i; }
    }

    /**
     * Points at the most recent picker only. The dismiss listener clears it only while it still
     * points at that same instance, so a newer picker is never unlinked by an older one closing.
     */
    private static WeakReference<MediaChoices> current = new WeakReference<>(null);
    private final Activity activity; private final boolean radio; private final SharedPreferences prefs;
    private final List<Item> visible = new ArrayList<>(); private BaseAdapter adapter;
    private TextView play, empty, radioRegion, heading; private boolean favoritesOnly;
    private Dialog dialog; private String selected; private final String favoriteKey;
    private Set<String> favorites; private boolean usbShowing; private int radioCategory = 0;
    private int contentGroup; private LinearLayout radioFilters;
    /**
     * Registered only while a radio dialog is showing, and it reacts only to the two region keys.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener regionChanged =
        (p, key) -> { if (radioPickerShowing() && ("city".equals(key) || "city_custom_country".equals(key))) refresh(); };

    /**
     * The stored favorites set is copied into a new HashSet because the set returned by
     * getStringSet must not be modified. For radio, selected is the URL at the saved station index
     * when it is in range and null otherwise: station 5 with 3 stations gives null. For the
     * library it is the last path, or "".
     */
    private MediaChoices(Activity a, boolean r) {
        activity = a; radio = r; prefs = AudioCenter.prefs(a);
        favoriteKey = r ? "favorite_radio_stations" : "favorite_audio_files";
        favorites = new HashSet<>(prefs.getStringSet(favoriteKey, Collections.emptySet()));
        List<RadioSupport.Station> st = r ? RadioProgramming.stations() : Collections.emptyList();
        int i = prefs.getInt("station", 0);
        selected = r && i >= 0 && i < st.size() ? st.get(i).url : r ? null : prefs.getString("audio_last_path", "");
    }

    /**
     * Radio entries pass RadioProgramming.eligible for the current category and region. The
     * favorites view blanks the region so favorites from every country stay listed. Library
     * entries come from the player's localTracks.
     */
    private List<Item> items() {
        List<Item> out = new ArrayList<>();
        if (radio) {
            List<RadioSupport.Station> st = RadioProgramming.stations();
            String country = RegionalRadio.selected(prefs);
            if (favoritesOnly) country = "";
            for (int i=0;i<st.size();i++) { RadioSupport.Station s = st.get(i);
                if (RadioProgramming.eligible(i, radioCategory, country)) {
                    out.add(new Item(s.url, RadioProgramming.label(activity, s), i));
                }
            }
            return out;
        }
        Object t = AudioCenter.get(AudioCenter.radio(activity), "localTracks");
        // When localTracks is absent or not a List, the library shows as empty.
        if (!(t instanceof List)) return out;
        List<?> tracks=(List<?>)t; Set<String> seen = new HashSet<>();
        for(int i=0;i<tracks.size();i++){Object tr=tracks.get(i);
            String u=AudioCenter.str(AudioCenter.get(tr,"uriOrPath")), label=AudioCenter.str(AudioCenter.get(tr,"title"));
            // A track is skipped when its path is empty, it lies outside the current content
            // group, it is not playable, or its path was already seen. The seen.add check means
            // only the first of two identical paths is kept. i is still the track's original list
            // position.
            if (u.isEmpty() || !ContentUi.matches(activity, u, contentGroup)
                    || !LibraryPlayback.playable(activity, u, label) || !seen.add(u)) continue;
            out.add(new Item(u, label.isEmpty() ? tr("ملف صوتي","Audio file") : label, i));}
        // Tracks on a USB volume come first
        out.sort((a, b) -> Boolean.compare(!UsbAutoLibrary.volumeId(activity, b.key).isEmpty(),
                !UsbAutoLibrary.volumeId(activity, a.key).isEmpty()));
        // List.sort is stable, so tracks keep their original order within the USB group and within
        // the non-USB group.
        return out;
    }

    /**
     * Only a library picker that is currently showing is refreshed; a radio picker ignores library
     * changes.
     */
    static void libraryChanged() {
        UsbLibraryUi.changed();
        MediaChoices m=current.get(); if(m!=null&&!m.radio&&m.dialog!=null&&m.dialog.isShowing()) m.refresh();
    }

    /**
     * Returns silently for a non-Activity context, disabled media, or a finishing or destroyed
     * activity. Library requests are handed to UsbLibraryUi and build no MediaChoices, while a
     * radio request closes the USB library UI first.
     */
    static void open(Context c, boolean r) {
        if (!(c instanceof Activity) || !MediaPreference.enabled(c)) return;
        Activity a=(Activity)c; if(a.isFinishing()||a.isDestroyed())return;
        MediaChoices old=current.get(); if(old!=null&&old.dialog!=null) old.dialog.dismiss();
        if (!r) { UsbLibraryUi.open(a); return; }
        UsbLibraryUi.close();
        MediaChoices m=new MediaChoices(a,r); current=new WeakReference<>(m); m.show();
    }

    /**
     * Must run after show() has created heading, empty, play, radioFilters and adapter, because it
     * writes to all of them.
     */
    private void refresh() {
        RadioRegionPicker.update(radioRegion, prefs, radioCategory);
        RadioRegionPicker.labelFilter(radioFilters, radio, radioCategory);
        visible.clear();
        if (radio) heading.setText(tr(radioCategory == 0 ? "محطات الراديو" : "التسجيلات المحفوظة",
                radioCategory == 0 ? "Radio stations" : "Saved recordings"));
        if (!radio) {
            boolean usb = UsbAutoLibrary.connected();
            // The preferred track is chosen again when USB has just appeared, when nothing is
            // selected, or when the selected path is no longer available. usbShowing remembers the
            // USB state, so a connection forces this reset only once.
            if ((usb && !usbShowing) || selected == null || selected.isEmpty()
                    || !UsbAutoLibrary.available(activity, selected))
                selected = LibraryPlayback.preferred(activity, LibraryPlayback.tracks(AudioCenter.radio(activity)));
            usbShowing = usb;
            heading.setText(tr(usb ? "المكتبة · USB" : "المكتبة",
                    usb ? "Library · USB" : "Library"));
        }
        // The favorites filter is applied on top of items(), so favorites hidden by the content
        // group or region filters stay hidden.
        for (Item item : items()) if ((!favoritesOnly || favorites.contains(item.key))) visible.add(item);
        adapter.notifyDataSetChanged();
        empty.setText(tr(favoritesOnly ? "لا توجد مفضلات" :
                (radio ? (radioCategory == 0 ? (RegionalRadio.selected(prefs).isEmpty()
                        ? "لا توجد محطات بث مباشر" : "لا توجد محطات مباشرة للدولة المختارة")
                        : "لا توجد تسجيلات محفوظة") : "لا توجد ملفات صوتية"),
                favoritesOnly ? "No favorites" : (radio ? (radioCategory == 0 ? (RegionalRadio.selected(prefs).isEmpty()
                        ? "No live stations" : "No live stations for the selected country")
                        : "No recorded programs") : "No audio files")));
        empty.setVisibility(visible.isEmpty() ? View.VISIBLE : View.GONE);
        // When the selection has been filtered out, radio falls back to the first visible station.
        // The library keeps no fallback, so Play stays dimmed and disabled until a row is tapped.
        boolean present = visible.stream().anyMatch(item -> item.key.equals(selected));
        if(!present&&radio&&!visible.isEmpty()){selected=visible.get(0).key;adapter.notifyDataSetChanged();present=true;}
        play.setEnabled(present); play.setAlpha(present ? 1f : .55f);
    }

    /**
     * Builds a new row on every call; getView ignores the recycled view. The background highlights
     * the row whose key equals selected.
     */
    private View row(Item item) {
        LinearLayout r = CarUi.column(activity); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setMinimumHeight(CarUi.dp(activity, 66));
        r.setPadding(CarUi.dp(activity, 6), CarUi.dp(activity, 5), CarUi.dp(activity, 6), CarUi.dp(activity, 5));
        r.setBackground(ServiceSettingsUi.surface(activity, item.key.equals(selected)));
        TextView name = UnifiedSettings.text(activity, item.label, 17, false); name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setGravity(Gravity.CENTER_VERTICAL); name.setPaddingRelative(CarUi.dp(activity, 12), 0, CarUi.dp(activity, 6), 0);
        if (radio) RadioRegionPicker.subtitle(name, item.key, radioCategory);
        r.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // Only library tracks with a non-empty USB volume id get the save button.
        if (!radio && !UsbAutoLibrary.volumeId(activity, item.key).isEmpty()) {
            TextView save=ServiceSettingsUi.button(activity,tr("حفظ بالمسجل","Save to device"),"save_usb_track",
                    false,()->SavedMusic.save(activity,item.key,item.label));
            save.setFocusable(false); r.addView(save,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        boolean favorite = favorites.contains(item.key);
        TextView star = ServiceSettingsUi.button(activity, favorite ? "★" : "☆",
                "media_star_" + item.index, favorite, () -> toggleFavorite(item));
        star.setContentDescription((favorite ? tr("إزالة من المفضلة", "Remove favorite") : tr("إضافة إلى المفضلة", "Add favorite")) + " · " + item.label);
        star.setFocusable(false); star.setTextSize(23f);
        r.addView(star, new LinearLayout.LayoutParams(CarUi.dp(activity, 54), CarUi.dp(activity, 52)));
        // The buttons are not focusable and descendant focus is blocked, so the row itself takes
        // focus and the list's item click still fires.
        r.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        return r;
    }

    /**
     * Views are built first, then refresh() fills them, and only then is the dialog created and
     * shown. The region listener is registered after show and removed in the dismiss listener.
     */
    private void show() {
        LinearLayout l = CarUi.column(activity); int p = CarUi.dp(activity,16); l.setPadding(p,CarUi.dp(activity,12),p,CarUi.dp(activity,12));
        l.setBackground(ServiceSettingsUi.surface(activity,false)); heading=UnifiedSettings.text(activity,tr(radio?"محطات الراديو":"المكتبة",radio?"Radio stations":"Library"),22,true); l.addView(heading);
        if (radio) {
            radioRegion = RadioRegionPicker.mount(activity, l, prefs, this);
            CarUi.add(l, ServiceSettingsUi.choices(activity, "radio_programming", new String[]{
                tr("بث مباشر","Live radio"), tr("المحفوظة","Recordings")}, radioCategory,
                c -> { radioCategory = c; refresh(); }));
        }
        if (!radio) ContentUi.sections(activity, l, this);
        radioFilters = ServiceSettingsUi.choices(activity, "media_list_filter", new String[]{
            tr(radio ? "الكل" : "كل الملفات", radio ? "All" : "All files"),
            tr("المفضلة","Favorites")}, 0, i -> { favoritesOnly = i == 1; refresh(); });
        LinearLayout.LayoutParams fg = new LinearLayout.LayoutParams(-1, -2); fg.topMargin = CarUi.dp(activity, 12); fg.bottomMargin = CarUi.dp(activity, 10); l.addView(radioFilters, fg);
        ListView list=new ListView(activity); AppsUi.hideIndicator(list); list.setContentDescription("media_choices_list"); list.setDivider(new ColorDrawable(Color.TRANSPARENT));
        list.setDividerHeight(CarUi.dp(activity,8));
        list.setClipToPadding(false); list.setPadding(0, 0, 0, CarUi.dp(activity, 8));
        adapter=new BaseAdapter(){public int getCount(){return visible.size();}public Item getItem(int i){return visible.get(i);}public long getItemId(int i){return i;}public View getView(int i,View v,ViewGroup g){return row(getItem(i));}};
        // A tap in the radio list only moves the selection and refreshes; a tap in the library
        // list plays the track at once.
        list.setAdapter(adapter); AdapterView.OnItemClickListener listener=(parent,view,position,id)->{if(position<0||position>=visible.size())return;selected=visible.get(position).key;if(radio)refresh();else playChosen();}; ActionInk.list(list); list.setOnItemClickListener(listener);
        l.addView(list,new LinearLayout.LayoutParams(-1,0,1f)); empty=UnifiedSettings.text(activity,"",15,false); empty.setGravity(Gravity.CENTER); l.addView(empty);
        if (!radio) { l.addView(ServiceSettingsUi.button(activity,tr("إضافة ملفات","Add files"),"media_add_files",false,
                () -> AudioCenter.pick(activity,false))); }
        play=ServiceSettingsUi.button(activity,tr("تشغيل","Play"),"media_list_play",true,this::playChosen); CarUi.add(l, play);
        refresh();
        dialog=new Dialog(activity); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView back=ServiceSettingsUi.button(activity,tr("رجوع","Back"),"media_list_back",false,dialog::dismiss);
        CompactDialogLayout.footer(l,play,back,dialog,activity,radioFilters); dialog.setContentView(l);
        dialog.setOnDismissListener(d -> { if(radio) prefs.unregisterOnSharedPreferenceChangeListener(regionChanged); if(current.get()==this) current.clear(); });
        dialog.show(); if(radio) prefs.registerOnSharedPreferenceChangeListener(regionChanged);
        Window w=dialog.getWindow(); if(w!=null){w.setBackgroundDrawableResource(android.R.color.transparent);CompactDialogLayout.fit(activity,w,680,580);}
        // The library rescans each time the dialog window regains focus while showing, and once
        // right away.
        if(!radio){dialog.getWindow().getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(f->{
            if(f&&dialog.isShowing())AudioCenter.refreshLibrary(activity);});
            AudioCenter.refreshLibrary(activity);
            // Posting defers the permission request until after the view has been laid out, and it
            // is skipped if the dialog was already dismissed.
            l.post(() -> { if (dialog.isShowing()) PermissionSettings.requestAudioOnFirstLibraryUse(activity); });}
    }
    /**
     * Stops early if ExternalAudio.releaseForUser refuses or, for radio, if MediaControls.activate
     * fails. It scans items() rather than visible, so a selection hidden only by the favorites
     * filter still plays. When no entry matches, it refreshes instead of dismissing.
     */
    private void playChosen() {
        if (!ExternalAudio.releaseForUser(activity)) return;
        if (radio && !MediaControls.activate(activity)) return;
        if (!radio) ContentUi.queueGroup = contentGroup;
        for (Item item : items()) {
            if (item.key.equals(selected)) {
                AudioCenter.pendingLocal = false;
                AudioCenter.index(AudioCenter.radio(activity), radio ? "play" : "playLocal", item.index);
                AudioCenter.sampledAt = 0L; dialog.dismiss(); return;
            }
        }
        refresh();
    }

    private boolean radioPickerShowing() { return radio && dialog != null && dialog.isShowing(); }
    @Override public void run() { refresh(); }

    /**
     * A group change clears the favorites filter. A non-zero group also selects and plays its
     * first track straight away.
     */
    @Override public void group(int g) { contentGroup = g; favoritesOnly = false; refresh();
        if (g != 0) { List<Item> found = items(); if (!found.isEmpty()) { selected = found.get(0).key; playChosen(); } } }

    /**
     * Every source except "local_files" opens the radio picker.
     */
    static void showCurrent(Activity a) {
        open(a, !"local_files".equals(AudioCenter.source(a)));
    }
    /**
     * add returns false when the key is already present, so the same call toggles the favorite on
     * or off. A copy of the set is written back to preferences.
     */
    private void toggleFavorite(Item item) {
        if (!favorites.add(item.key)) favorites.remove(item.key);
        prefs.edit().putStringSet(favoriteKey, new HashSet<>(favorites)).apply(); refresh();
    }
    /**
     * The Arabic text is passed first and the English text second.
     */
    private String tr(String a, String e) { return CarUi.tr(activity, a, e); }
}
