package analytics;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import app.util.AppPreferences;
import app.util.Utility;

/**
 * The app's UI sound cues ("button_click", "dialog_open", "puzzle_game_completed", ...): each cue
 * is played by name after a short delay in ms, while the sound-effects setting is on. A cue plays
 * the raw resource of its name, or "button_click" when it has none.
 */
public class Analytics {

    private static final String DEFAULT_SOUND = "button_click";
    private static Analytics instance;

    private final Context context;
    private final SoundPool soundPool;
    private final Map<String, Integer> soundIds = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Analytics(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.soundPool = new SoundPool.Builder().setMaxStreams(4)
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            .build();
    }

    /** Makes the player and loads the default cue. */
    public static synchronized void init(Context context) {
        getInstance(context).soundIdFor(DEFAULT_SOUND);
    }

    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) instance = new Analytics(context);
        return instance;
    }

    private synchronized int soundIdFor(String name) {
        Integer id = soundIds.get(name);
        if (id == null) {
            int resId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
            if (resId == 0 && !DEFAULT_SOUND.equals(name)) return soundIdFor(DEFAULT_SOUND);
            id = resId != 0 ? soundPool.load(context, resId, 1) : 0;
            soundIds.put(name, id);
        }
        return id;
    }

    /** Plays the named cue after delayMs, if sound effects are on. */
    public void logEvent(final String name, long delayMs) {
        try {
            if (!AppPreferences.getInstance(context).getBoolean("isInGameSoundEffectsOn", true)) return;
            final int soundId = soundIdFor(name);
            if (soundId == 0) return;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
                }
            }, Math.max(0L, delayMs));
        } catch (Exception e) {
            Utility.reportException(e);
        }
    }
}
