/*
 * Checks Utility's key-based text encryption: each call gives a different URL-safe token, the
 * right key opens it, and a wrong key or a malformed token yields null rather than an exception.
 */
package app.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The encrypted text format the share tokens and the catalog list rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void encryptedTextOpensOnlyWithItsKey() {
        String token = Utility.encryptData("share", "inviteShare|u-7");
        // Equal text and key still give unequal tokens, so equal tokens cannot reveal equal texts.
        assertNotEquals(token, Utility.encryptData("share", "inviteShare|u-7"));
        assertTrue(token.matches("[A-Za-z0-9_-]+"));
        assertEquals("inviteShare|u-7", Utility.decryptAes("share", token));
        // Null, not an exception, is the failure result for both a wrong key and malformed input.
        assertNull(Utility.decryptAes("EXTRA_TEXT", token));
        assertNull(Utility.decryptAes("share", "not a token"));
    }
}
