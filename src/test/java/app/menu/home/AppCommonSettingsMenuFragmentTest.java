package app.menu.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.CustomTabMainActivity;
import com.facebook.FacebookActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.Locale;

import app.api.CdnConfig;
import app.game.GameActivity;
import app.puzzles.PlayerProfile;
import app.util.AppPreferences;
import app.util.Utility;
import dialogs.NotificationConfirmDialog;
import gameserver.GameServer;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleHistoryActivity_ND;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import tek.games.net.jigsawpuzzle.ui.activities.SampleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
        AppPreferences.getInstance(context).setLoggingEnabled(false);
        context.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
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
    public void eachChosenLanguageShowsTheMenuInItAndIsKept() {
        String[] codes = {"fr", "de", "es", "it", "ja", "tr", "pt", "en"};
        String[] more = {"Plus", "Mehr", "Más", "Altro", "その他", "Daha fazla", "Mais", "More"};
        for (int i = 0; i < codes.length; i++) {
            pick(openHome(), R.string.more_options);
            RecyclerView list = clickInDialog(R.id.btnAppLanguage).findViewById(R.id.languageSelectionList);
            int position = (i + 1) % codes.length;   // the dialog lists English first
            list.scrollToPosition(position);
            idle(100);
            list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.labelViewBorder).performClick();
            idle(300);
            assertEquals(codes[i], AppPreferences.getInstance(context).getString("userSelectedAppLanguage", ""));

            AppPreferences.getInstance(context).release();
            GameActivity again = openHome();
            assertEquals(codes[i], again.getResources().getConfiguration().getLocales().get(0).getLanguage());
            assertEquals(more[i], again.getString(R.string.more_options));
            pick(again, R.string.more_options);   // the menu shows it
        }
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
    public void facebookLogInOpensFacebooksScreenAndBackingOutKeepsTheGuest() {
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        GameActivity home = openHome();
        pick(home, R.string.log_in);
        clickInDialog(R.id.btnNegativeResponse);   // Facebook

        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        ActivityController<FacebookActivity> facebook = Robolectric.buildActivity(FacebookActivity.class, login);
        shadowOf(facebook.get()).setCallingActivity(home.getComponentName());
        facebook.setup();
        idle(300);
        Intent tab = shadowOf(facebook.get()).getNextStartedActivity();
        ActivityController<CustomTabMainActivity> browser = Robolectric.buildActivity(CustomTabMainActivity.class, tab);
        shadowOf(browser.get()).setCallingActivity(facebook.get().getComponentName());
        browser.setup();
        assertEquals(Intent.ACTION_VIEW, shadowOf(browser.get()).getNextStartedActivity().getAction());   // Facebook's log-in page
        browser.pause().resume();   // the player comes back without logging in
        shadowOf(facebook.get()).receiveResult(tab, shadowOf(browser.get()).getResultCode(), shadowOf(browser.get()).getResultIntent());
        idle(300);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(facebook.get()).getResultCode());
        shadowOf(home).receiveResult(login, Activity.RESULT_CANCELED, shadowOf(facebook.get()).getResultIntent());
        idle(300);
        assertFalse(PlayerProfile.getInstance().isSignedIn());
        pick(home, R.string.log_in);   // still offered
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

    @Test
    public void rateOpensTheMarketAndShareSendsTheLink() {
        GameActivity home = openHome();
        pick(home, R.string.rate_us);
        clickInDialog(R.id.btnNeutralResponse);
        Intent market = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=tek.games.net.jigsawpuzzle", market.getDataString());

        pick(home, R.string.share_us);
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(home.getString(R.string.app_share_link), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void supportMailCarriesTheEncryptedLog() throws Exception {
        AppPreferences.getInstance(context).setLoggingEnabled(true);   // as the loading screen does
        ComponentName gmail = new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(gmail);
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addCategory(Intent.CATEGORY_DEFAULT);
        sendTo.addDataScheme("mailto");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(gmail, sendTo);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "message/rfc822");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(gmail, send);

        GameActivity home = openHome();
        pick(home, R.string.more_options);
        clickInDialog(R.id.btnSupport);

        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(gmail, mail.getComponent());
        assertArrayEquals(new String[]{home.getString(R.string.support_email_to)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(home.getString(R.string.support_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", log.getScheme());
        assertEquals("tek.games.net.jigsawpuzzle.provider", log.getAuthority());
        String text;
        try (InputStream in = context.getContentResolver().openInputStream(log)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertFalse(text.contains("Do not edit"));
        assertTrue(Utility.decryptAes("EXTRA_TEXT", text).contains("Do not edit"));
    }

    @Test
    public void faqPrivacyAndTermsOpenTheirLinks() {
        GameActivity home = openHome();
        pick(home, R.string.more_options);
        int[] buttons = {R.id.btnFaq, R.id.btnPrivacyPolicy, R.id.btnTermsConditions};
        int[] links = {R.string.app_faq_link, R.string.app_privacy_link, R.string.app_terms_link};
        for (int i = 0; i < buttons.length; i++) {
            clickInDialog(buttons[i]);
            Intent view = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(home.getString(links[i]), view.getDataString());
        }
    }

    @Test
    public void adminScreenClosesAtOnceForANonAdmin() {
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;   // its entry shows on debug devices only
        GameActivity home = openHome();
        pick(home, R.string.more_options);
        clickInDialog(R.id.txtDialogTitle);
        Intent admin = shadowOf(home).getNextStartedActivity();
        assertEquals(SampleActivity.class.getName(), admin.getComponent().getClassName());

        Activity sample = Robolectric.buildActivity(SampleActivity.class, admin).setup().get();
        assertFalse(sample.isFinishing());
        idle(100);
        assertTrue(sample.isFinishing());
    }

    @Test
    public void consentDialogStoresTheNonPersonalizedChoice() {
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("fr");
        GameActivity home = openHome();
        pick(home, R.string.more_options);
        Dialog question = clickInDialog(R.id.txtPersonalizedAds);   // the ads link: ConsentManager shows UserConsentDialog
        Spanned text = (Spanned) ((TextView) question.findViewById(R.id.txtDialogQuestion)).getText();
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals("privacy policy terms", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0]))
                + " " + text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])));
        assertFalse(text.toString().contains("}"));
        View no = question.findViewById(R.id.btnPersonalizedAdsNotAgree);
        int shown = no.getHeight();
        no.measure(View.MeasureSpec.makeMeasureSpec(no.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(no.getMeasuredHeight(), shown);   // the button shows whole
        clickInDialog(R.id.btnPersonalizedAdsNotAgree);
        Dialog consent = clickInDialog(R.id.btnNonPersonalizedAdsAgree);

        assertFalse(consent.isShowing());
        assertEquals("non_personalized", AppPreferences.getInstance(context).getString("adConsentStatus", ""));
    }

    @Test
    public void notificationConfirmReportsTheAnswerAndTheRewardOption() throws Exception {
        GameActivity home = openHome();
        String[] answer = new String[1];
        NotificationConfirmDialog.show(home, false, dialog -> {
            dialog.setTitleText("Reminders");
            dialog.showPositiveButton();
            dialog.showNegativeButton();
            dialog.showRewardOption();
            dialog.setListener(new NotificationConfirmDialog.ConfirmListener() {
                @Override
                public void onResponse(String response, boolean optSetting) {
                    answer[0] = response + " " + optSetting;
                    dialog.dismiss();
                }

                @Override
                public void onDismissed() {
                }
            });
            dialog.show();
        });
        for (int i = 0; i < 300 && !(ShadowDialog.getLatestDialog() instanceof NotificationConfirmDialog); i++) {
            Thread.sleep(10);
            idle(50);
        }
        Dialog shown = ShadowDialog.getLatestDialog();
        assertNotNull(shown.findViewById(R.id.chkAllowRewardNotifications));
        clickInDialog(R.id.txtAllowRewardNotifications);
        clickInDialog(R.id.btnPositiveResponse);

        assertEquals("Positive true", answer[0]);
        assertFalse(shown.isShowing());
    }
}
