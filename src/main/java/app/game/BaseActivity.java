package app.game;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;

import app.puzzles.PlayerProfile;
import app.util.AppComponents;
import app.util.AppPreferences;
import app.util.Utility;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;

/**
 * Base of every screen: applies the chosen language, keeps the window in immersive full screen,
 * records the time of last use, and gates screens that need the loaded player profile.
 */
public class BaseActivity extends AppCompatActivity {

    private boolean fullscreen = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(AppComponents.wrapLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyFullscreen();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) applyFullscreen();
    }

    private void applyFullscreen() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        fullscreen = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppPreferences.getInstance(this).putString("appLastUsageTime", String.valueOf(new Date().getTime()));
    }

    /**
     * True when the app was started through its loading screen. A screen restored in a new
     * process (no profile loaded) restarts the app from the loading screen and returns false.
     */
    public boolean isReady() {
        if (PlayerProfile.isProfileLoaded()) return true;
        Utility.logInfo("BaseActivity", "not ready, restarting " + getClass().getSimpleName());
        Intent intent = new Intent(this, IntroLoadingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        return false;
    }

    /** True while the window runs in full screen; dialogs opened here follow it. */
    public boolean isLeftHandedLayout() {
        return fullscreen;
    }
}
