package app.menu.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.internal.FacebookInitProvider;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashSet;
import java.util.Locale;

import app.api.CdnConfig;
import app.game.GameActivity;
import app.puzzles.PlayerProfile;
import app.util.AppPreferences;
import gameserver.GameServer;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleHistoryActivity_ND;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings menu behind the app button of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class AppCommonSettingsMenuFragmentTest {
    private Context context;
    private GameServer server;
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        if (AppPreferences.isInitialized()) AppPreferences.getInstance(null).release();
        context = RuntimeEnvironment.getApplication();
        PlayerProfile.create(context, null);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        System.clearProperty(CdnConfig.BASE_URL_SETTING);
        AppPreferences.getInstance(context).release();
        Locale.setDefault(locale);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static GameActivity openHome() {
        GameActivity home = Robolectric.buildActivity(PuzzleListActivity.class).setup().get();
        idle(500);
        return home;
    }

    /** Opens the menu and picks the item with the given text; returns the list. */
    private static RecyclerView pick(GameActivity home, int textRes) {
        home.findViewById(R.id.btnAppMenu).performClick();
        idle(300);
        RecyclerView list = home.findViewById(R.id.menuItemsList);
        String text = home.getString(textRes);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.contentEquals(((TextView) row.findViewById(R.id.menuItemText)).getText())) {
                row.performClick();
                idle(300);
                return list;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    private static Dialog clickInDialog(int viewId) {
        ShadowDialog.getLatestDialog().findViewById(viewId).performClick();
        idle(300);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void menuOpensOnHomeAndItsHistoryItemOpensTheHistory() {
        GameActivity home = openHome();
        home.findViewById(R.id.btnAppMenu).performClick();
        idle(300);

        assertEquals(View.VISIBLE, home.findViewById(R.id.menuLayout).getVisibility());
        RecyclerView list = home.findViewById(R.id.menuItemsList);
        assertEquals(6, list.getAdapter().getItemCount());
        View history = list.getChildAt(4);
        assertEquals(home.getString(R.string.puzzle_history), ((TextView) history.findViewById(R.id.menuItemText)).getText().toString());
        history.performClick();
        idle(300);
        assertEquals(PuzzleHistoryActivity_ND.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chosenLanguageIsAppliedAndKept() {
        GameActivity home = openHome();
        pick(home, R.string.more_options);
        Dialog languages = clickInDialog(R.id.btnAppLanguage);
        RecyclerView list = languages.findViewById(R.id.languageSelectionList);
        list.getChildAt(1).findViewById(R.id.labelViewBorder).performClick();   // Français
        idle(300);

        assertEquals("fr", AppPreferences.getInstance(context).getString("userSelectedAppLanguage", ""));
        AppPreferences.getInstance(context).release();
        Activity again = openHome();
        assertEquals("fr", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void musicAndSoundSettingsAreKept() {
        GameActivity home = openHome();
        pick(home, R.string.more_options);
        clickInDialog(R.id.btnMusicAndSounds);
        clickInDialog(R.id.btnMusicOff);
        clickInDialog(R.id.btnSoundEffectsOff);
        clickInDialog(R.id.btnVibrationOff);
        AppPreferences.getInstance(context).release();

        AppPreferences prefs = AppPreferences.getInstance(context);
        assertFalse(prefs.getBoolean("isInGameBackgroundMusicOn", true));
        assertFalse(prefs.getBoolean("isInGameSoundEffectsOn", true));
        assertFalse(prefs.getBoolean("isInGameVibrationEffectsOn", true));
    }

    @Test
    public void googleAccountSignsInAndLogoutClearsIt() throws Exception {
        server = GameServer.start(0);
        System.setProperty(CdnConfig.BASE_URL_SETTING, server.getBaseUrl());
        CdnConfig.reset();
        // as Android does at start: the SDK's own provider initialises Facebook
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        GameActivity home = openHome();
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1234567", "token", "ann@example.com", "Ann Lee",
                "Ann", "Lee", null, 0L, "ann", new HashSet<>());
        Intent result = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);

        home.settingsMenuFragment.onActivityResult(63421, Activity.RESULT_OK, result);
        idle(300);
        assertTrue(PlayerProfile.getInstance().isSignedIn());
        assertEquals("google_1234567", PlayerProfile.getInstance().getUserId());

        pick(home, R.string.log_out);
        clickInDialog(R.id.btnPositiveResponse);
        for (int i = 0; i < 300 && PlayerProfile.getInstance().isSignedIn(); i++) {
            Thread.sleep(10);
            idle(50);
        }
        assertFalse(PlayerProfile.getInstance().isSignedIn());
    }

    @Test
    public void exitKeepsTheSettings() {
        GameActivity home = openHome();
        AppPreferences.getInstance(context).putString("isInGameSoundEffectsOn", "false");
        pick(home, R.string.exit);
        clickInDialog(R.id.btnPositiveResponse);

        assertTrue(home.isFinishing());
        AppPreferences.getInstance(context).release();
        assertFalse(AppPreferences.getInstance(context).getBoolean("isInGameSoundEffectsOn", true));
    }
}
