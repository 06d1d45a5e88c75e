package app.util;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The encrypted text format and the string-typed settings the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void encryptedTextOpensOnlyWithItsKey() {
        String token = Utility.encryptData("share", "inviteShare|u-7");
        assertNotEquals(token, Utility.encryptData("share", "inviteShare|u-7"));
        assertTrue(token.matches("[A-Za-z0-9_-]+"));
        assertEquals("inviteShare|u-7", Utility.decryptAes("share", token));
        assertNull(Utility.decryptAes("EXTRA_TEXT", token));
        assertNull(Utility.decryptAes("share", "not a token"));
    }

    @Test
    public void settingsStoredAsStringsReadBackTypedAndSurviveRelease() {
        Context context = RuntimeEnvironment.getApplication();
        if (AppPreferences.isInitialized()) AppPreferences.getInstance(null).release();
        AppPreferences prefs = AppPreferences.getInstance(context);
        prefs.putString("flag", "true");
        prefs.putString("count", "12");
        prefs.putString("bad", "x1");
        assertTrue(AppPreferences.hasPendingChanges());

        prefs.release();
        prefs = AppPreferences.getInstance(context);
        assertFalse(AppPreferences.hasPendingChanges());
        assertTrue(prefs.getBoolean("flag", false));
        assertEquals(12, prefs.getInt("count", 0));
        assertEquals(12L, prefs.getLong("count", 0L));
        assertEquals(3, prefs.getInt("bad", 3));
        assertFalse(prefs.getBoolean("bad", false));
        prefs.release();
    }
}
