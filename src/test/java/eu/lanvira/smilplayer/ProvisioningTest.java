/*
 * Tests NativeBridge as the page calls it: storing, rejecting and clearing an identity, and
 * choosing the sync master from a roster.
 */
package eu.lanvira.smilplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {

    private final NativeBridge page = new NativeBridge();

    @Test public void theBridgeStoresAnIdentityWithATokenAndClearsIt() {
        String id = "{\"deviceToken\":\"tok\",\"duid\":\"d1\"}";
        page.setIdentity(id);
        assertEquals(id, page.getIdentity());
        assertEquals("tok", Identity.getDeviceToken());
        assertNull(Identity.getTenantBaseUrl());

        // An identity with an empty deviceToken and a malformed string are both ignored, so the
        // first identity is kept.
        page.setIdentity("{\"duid\":\"d2\",\"deviceToken\":\"\"}");
        page.setIdentity("{not json");
        assertEquals(id, page.getIdentity());

        page.clearIdentity();
        assertNull(page.getIdentity());
        assertNull(Identity.getDeviceToken());
    }

    /**
     * The master is the roster entry with the lowest deviceId. With b, a and c it is a's URL, and
     * the entry without a deviceId is skipped. With no configuration or an empty roster, the
     * result is the empty string.
     */
    @Test public void theSyncMasterIsTheLowestDeviceId() {
        assertEquals("", page.getSyncMaster());
        page.configureSync("{\"group\":\"g\",\"deviceId\":\"b\",\"roster\":[{\"deviceId\":\"b\",\"url\":\"http://b\"},"
                + "{\"deviceId\":\"a\",\"url\":\"http://a\"},{\"url\":\"http://none\"},{\"deviceId\":\"c\",\"url\":\"http://c\"}]}");
        assertEquals("http://a", page.getSyncMaster());
        page.configureSync("{\"group\":\"g\",\"roster\":[]}");
        assertEquals("", page.getSyncMaster());
    }
}
