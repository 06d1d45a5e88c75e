/*
 * Settings dialog with four option groups: a background track chosen from four, plus on/off
 * switches for music, sound effects and vibration. Each group is a list of OptionItem, pairing a
 * view with a string value. setupOptionGroup marks the item that matches the stored preference in
 * gold and the others in white, then wires clicks through bindOptionClick. A click highlights that
 * item and calls the group's listener with forceLoad true. Group listeners write to AppPreferences
 * and, for music, notify the MusicSelectionListener. Turning music off dims the track choices and
 * disables them. Every way of closing the dialog sends onBackgroundTrackSelected(null).
 */
package dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.util.AppPreferences;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class MusicSoundDialog extends SlideDownDialog {
    private LabelView musicTrack1, musicTrack2, musicTrack3, musicTrack4, musicOnLabel, musicOffLabel, soundEffectsOnLabel, soundEffectsOffLabel, vibrationOnLabel, vibrationOffLabel;
    private List<OptionItem> trackItems, musicOnOffItems, soundEffectsItems, vibrationItems;
    private CompositeButton closeButton;
    private LinearLayout musicSelectionHolder, musicOnOffHolder;
    /**
     * Track value used when no background music path has been stored.
     */
    private String defaultMusicPath = "music_game_background_1";
    private String currentMusicPath;
    private MusicSelectionListener musicListener;

    public MusicSoundDialog(Context context, MusicSelectionListener musicListener){
        super(context, R.layout.dialog_music_and_sound_selection, 250L, false, true, false, false);
        this.currentMusicPath = AppPreferences.getInstance(context).getString("board_background_music_path", defaultMusicPath);
        this.musicListener = musicListener;
        initViews();
    }
    /**
     * When showMusicSelection is false, the track row is hidden and true is passed as the last
     * base-class argument.
     */
    public MusicSoundDialog(Context context, boolean isCancelable, boolean showMusicSelection, MusicSelectionListener musicListener){
        super(context, R.layout.dialog_music_and_sound_selection, 250L, isCancelable, true, false, !showMusicSelection);
        this.currentMusicPath = AppPreferences.getInstance(context).getString("board_background_music_path", defaultMusicPath);
        this.musicListener = musicListener;
        initViews();
        // The row is hidden after initViews, so its option group is still built and wired, just
        // not visible.
        if(!showMusicSelection)  this.musicSelectionHolder.setVisibility(View.GONE);
    }

    public void disposeDialog(){

    }

    private void initViews(){
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;

        int dialogWidth = (int) getContext().getResources().getDimension(R.dimen.music_sound_dialog_width_dp);
        params.width = dialogWidth;
        getWindow().setAttributes(params);

        this.closeButton = findViewById(R.id.btnClose);
        this.musicSelectionHolder = findViewById(R.id.backgroundMusicSelectionHolder);
        this.musicOnOffHolder = findViewById(R.id.backgroundMusicOnOffHolder);

        this.musicTrack1 = findViewById(R.id.btnMusicItem1);
        this.musicTrack2 = findViewById(R.id.btnMusicItem2);
        this.musicTrack3 = findViewById(R.id.btnMusicItem3);
        this.musicTrack4 = findViewById(R.id.btnMusicItem4);
        this.musicOnLabel = findViewById(R.id.btnMusicOn);
        this.musicOffLabel = findViewById(R.id.btnMusicOff);
        this.soundEffectsOnLabel = findViewById(R.id.btnSoundEffectsOn);
        this.soundEffectsOffLabel = findViewById(R.id.btnSoundEffectsOff);
        this.vibrationOnLabel = findViewById(R.id.btnVibrationOn);
        this.vibrationOffLabel = findViewById(R.id.btnVibrationOff);

        this.trackItems = new ArrayList<>();
        this.musicOnOffItems = new ArrayList<>();
        this.soundEffectsItems = new ArrayList<>();
        this.vibrationItems = new ArrayList<>();

        // These values are written under board_background_music_path and passed to
        // onBackgroundTrackSelected when a track is clicked.
        this.trackItems.add(new OptionItem(musicTrack1, "music_game_background_1"));
        this.trackItems.add(new OptionItem(musicTrack2, "music_game_background_2"));
        this.trackItems.add(new OptionItem(musicTrack3, "music_game_background_3"));
        this.trackItems.add(new OptionItem(musicTrack4, "music_game_background_4"));

        // The values are "true" and "false", so they can be matched case-insensitively against
        // String.valueOf of the stored booleans.
        this.musicOnOffItems.add(new OptionItem(musicOnLabel, String.valueOf(true)));
        this.musicOnOffItems.add(new OptionItem(musicOffLabel, String.valueOf(false)));

        this.soundEffectsItems.add(new OptionItem(soundEffectsOnLabel, String.valueOf(true)));
        this.soundEffectsItems.add(new OptionItem(soundEffectsOffLabel, String.valueOf(false)));

        this.vibrationItems.add(new OptionItem(vibrationOnLabel, String.valueOf(true)));
        this.vibrationItems.add(new OptionItem(vibrationOffLabel, String.valueOf(false)));

        // setupMusicToggle ends by setting the enabled state of the track views from the stored
        // music flag, which decides their final state after setupBackgroundTrackChoices.
        setupBackgroundTrackChoices();
        setupMusicToggle();
        setupSoundEffectsToggle();
        setupVibrationToggle();

        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Closes through cancel, so the listener receives the null track notification.
                cancel();
            }
        });
    }

    private void setupBackgroundTrackChoices() {
        OptionSelectListener listener = new OptionSelectListener() {
            @Override
            public void onOptionSelected(OptionItem item, boolean forceLoad) {
                // forceLoad is false for the first call made by setupOptionGroup, so opening the
                // dialog stores nothing and only a click saves the track and notifies. Nothing is
                // saved at all while musicListener is null.
                if(forceLoad && musicListener != null){
                    AppPreferences.getInstance(getContext()).putString("board_background_music_path", item.value);
                    logEvent(25L, "button_click");
                    musicListener.onBackgroundTrackSelected(item.value);
                }
            }
        };
        // The stored path decides which track is highlighted; if it matches none of the four, the
        // first track is.
        setupOptionGroup(trackItems, listener, currentMusicPath);
    }

    /**
     * A null or empty list returns at once. Otherwise all items are first set unselected and
     * white, then the matching item is set selected and gold, and the listener gets it with
     * forceLoad false.
     */
    private void setupOptionGroup(final List<OptionItem> itemList, OptionSelectListener selectListener, String currentValue){
        if(itemList == null || itemList.size() <= 0) return;

        int activeIndex = 0;
        for(int x =0; x < itemList.size(); x++){
            itemList.get(x).getView().setSelected(false);
            // If several values match, the last one wins; if none match, activeIndex stays at 0.
            if(itemList.get(x).getValue().equalsIgnoreCase(currentValue)) activeIndex = x;
            if(itemList.get(x).getView() instanceof  LabelView){
                ((LabelView)itemList.get(x).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            }
            if(itemList.get(x).getView() instanceof  CompositeButton){
                ((CompositeButton)itemList.get(x).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            }
            bindOptionClick(itemList.get(x), itemList, selectListener);
        }

        itemList.get(activeIndex).getView().setSelected(true);
        if(itemList.get(activeIndex).getView() instanceof  LabelView){
            ((LabelView)itemList.get(activeIndex).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
        }
        if(itemList.get(activeIndex).getView() instanceof  CompositeButton){
            ((CompositeButton)itemList.get(activeIndex).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
        }

        // Runs the listener once for the current value, with forceLoad false, so it can tell setup
        // apart from a click.
        if(selectListener != null) selectListener.onOptionSelected(itemList.get(activeIndex), false);
    }

    /**
     * On click, items are compared by reference: the clicked one becomes selected and gold, every
     * other one unselected and white, and then the listener is called with forceLoad true.
     */
    private void bindOptionClick(final OptionItem item, final List<OptionItem> itemList, final OptionSelectListener selectListener){
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for(int x=0; x < itemList.size(); x++){
                    if(itemList.get(x) == item){
                        itemList.get(x).getView().setSelected(true);
                        if(itemList.get(x).getView() instanceof  LabelView){
                            ((LabelView)itemList.get(x).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
                        }
                        if(itemList.get(x).getView() instanceof  CompositeButton){
                            ((CompositeButton)itemList.get(x).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
                        }
                    } else{
                        itemList.get(x).getView().setSelected(false);
                        if(itemList.get(x).getView() instanceof  LabelView){
                            ((LabelView)itemList.get(x).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                        }
                        if(itemList.get(x).getView() instanceof  CompositeButton){
                            ((CompositeButton)itemList.get(x).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                        }
                    }
                }

                if(selectListener != null){
                    selectListener.onOptionSelected(item, true);
                }
            }
        };

        if(item.getView() instanceof  CompositeButton && item.getView().getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT && item.getView().getParent() != null && item.getView().getParent() instanceof LinearLayout){
            ((LinearLayout)item.getView().getParent()).setOnClickListener(listener);  // Hack to increase clickable are of button - target parent layout view
        }
        // The item's own view receives the listener in every case, whether or not its parent also
        // got it.
        item.getView().setOnClickListener(listener);
    }

    private void setupMusicToggle() {
        OptionSelectListener listener = new OptionSelectListener() {
            @Override
            public void onOptionSelected(OptionItem item, boolean forceLoad) {

                // Writes only when the clicked value differs from the stored one: with music
                // stored as true, tapping "true" does nothing, while tapping "false" stores
                // "false", notifies the listener and disables the track choices.
                if(forceLoad && musicListener != null){
                    boolean currentVal = AppPreferences.getInstance(getContext()).getBoolean("isInGameBackgroundMusicOn", true);
                    if(!item.value.equalsIgnoreCase(String.valueOf(currentVal))){
                        AppPreferences.getInstance(getContext()).putString("isInGameBackgroundMusicOn", String.valueOf(!currentVal));
                        logEvent(25L, "button_click");
                        musicListener.onBackgroundMusicToggled();
                        // Receives the new music state, which is the opposite of the value just
                        // read.
                        setTrackItemsEnabled(!currentVal);
                    }
                }
            }
        };
        boolean isOn = AppPreferences.getInstance(getContext()).getBoolean("isInGameBackgroundMusicOn", true);
        setupOptionGroup(musicOnOffItems, listener, String.valueOf(isOn));

        // Sets the starting enabled state of the track choices from the stored music flag.
        setTrackItemsEnabled(isOn);
    }

    private void setupSoundEffectsToggle() {
        OptionSelectListener listener = new OptionSelectListener() {
            @Override
            public void onOptionSelected(OptionItem item, boolean forceLoad) {

                // Sound effects are only stored and logged, with no MusicSelectionListener
                // callback, yet a non-null musicListener is still required before anything is
                // written.
                if(forceLoad && musicListener != null){
                    boolean currentVal = AppPreferences.getInstance(getContext()).getBoolean("isInGameSoundEffectsOn", true);
                    if(!item.value.equalsIgnoreCase(String.valueOf(currentVal))){
                        AppPreferences.getInstance(getContext()).putString("isInGameSoundEffectsOn", String.valueOf(!currentVal));
                        logEvent(25L, "button_click");
                    }
                }
            }
        };
        boolean isOn = AppPreferences.getInstance(getContext()).getBoolean("isInGameSoundEffectsOn", true);
        setupOptionGroup(soundEffectsItems, listener, String.valueOf(isOn));
    }

    private void setupVibrationToggle() {
        OptionSelectListener listener = new OptionSelectListener() {
            @Override
            public void onOptionSelected(OptionItem item, boolean forceLoad) {

                if(forceLoad && musicListener != null){
                    // Same pattern as sound effects: the flag is stored only on a click that
                    // changes it, and it still needs a non-null musicListener.
                    boolean currentVal = AppPreferences.getInstance(getContext()).getBoolean("isInGameVibrationEffectsOn", true);
                    if(!item.value.equalsIgnoreCase(String.valueOf(currentVal))){
                        AppPreferences.getInstance(getContext()).putString("isInGameVibrationEffectsOn", String.valueOf(!currentVal));
                        logEvent(25L, "button_click");
                    }
                }
            }
        };
        boolean isOn = AppPreferences.getInstance(getContext()).getBoolean("isInGameVibrationEffectsOn", true);
        setupOptionGroup(vibrationItems, listener, String.valueOf(isOn));
    }

    /**
     * Disabled track views are dimmed through their holder's alpha, and as disabled views they no
     * longer deliver clicks.
     */
    private void setTrackItemsEnabled(boolean enabled){

        if(enabled){
            musicSelectionHolder.setAlpha(1.0f);
        } else{
            musicSelectionHolder.setAlpha(0.7f);
        }

        for(OptionItem item : this.trackItems) item.view.setEnabled(enabled);
    }

    /**
     * Pairs an option view with the string value it stands for; values are compared with
     * equalsIgnoreCase.
     */
    public class OptionItem {

        private View view;
        private String value;

        OptionItem(View view, String track){
            this.view = view;
            this.value = track;
        }

        String getValue(){
            return value;
        }

        View getView() {
            return view;
        }
    }

    public interface OptionSelectListener {

        /**
         * forceLoad is false for the call made during setup and true for a user click.
         */
        void onOptionSelected(OptionItem item, boolean forceLoad);
    }

    public interface MusicSelectionListener {

        /**
         * trackPath is null when the dialog is closing, not a track choice.
         */
        void onBackgroundTrackSelected(String trackPath);
        void onBackgroundMusicToggled();
    }

    @Override
    public void cancel() {
        // Calls super.dismiss directly instead of this.dismiss, so the null notification is sent
        // once per close.
        super.dismiss();

        if(musicListener != null){
            musicListener.onBackgroundTrackSelected(null);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();

        if(musicListener != null){
            musicListener.onBackgroundTrackSelected(null);
        }
    }
}
