/*
 * Tests LoopSDK.initialize against the stub server. A first start registers a user and stores its
 * ids and token in State, and a restart with known ids and no stored token only logs in and gets a
 * new token. Unknown ids are refused with HTTP 401 and reported through onInitializeFailed. An
 * empty app token starts nothing at all.
 */
package ms.loop.loopsdk.core;

import org.junit.Test;

import ms.loop.loopsdk.SdkTestCase;
import ms.loop.loopsdk.util.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoopSDKTest extends SdkTestCase {

    @Test
    public void newUserIsRegisteredAndLoggedIn() {
        initializeSdk();

        assertTrue(LoopSDK.isInitialized());
        // The ids and token must be both in LoopSDK's fields and in State, so they survive a
        // restart.
        assertNotNull(State.getString(LoopSDK.USER_ID));
        assertEquals(LoopSDK.userId, State.getString(LoopSDK.USER_ID));
        assertEquals(LoopSDK.deviceId, State.getString(LoopSDK.DEVICE_ID));
        assertEquals(LoopSDK.userToken, State.getString(LoopSDK.USER_TOKEN));
        assertNotNull(LoopSDK.userToken);
        assertNotNull(State.getString(LoopSDK.CLIENT_ID));
    }

    @Test
    public void knownUserWithoutTokenIsOnlyLoggedIn() throws Exception {
        initializeSdk();
        String userId = LoopSDK.userId;
        String deviceId = LoopSDK.deviceId;
        String firstToken = LoopSDK.userToken;

        // a new process with the ids given by the app and no token stored
        State.set(LoopSDK.USER_TOKEN, null);
        // Marks the SDK uninitialized, as in a new process.
        setStatic(LoopSDK.class, "isInitialized", false);
        // Emptied so await waits for the new "initialized" callback rather than the first one.
        app.callbacks.clear();
        // Unlike initializeSdk, no service is started by hand here; the await alone reaches
        // "initialized".
        LoopSDK.initialize(app, "test-app", "test-app-token", userId, deviceId);
        await(() -> app.callbacks.contains("initialized"));

        assertEquals(userId, State.getString(LoopSDK.USER_ID));
        assertEquals(deviceId, State.getString(LoopSDK.DEVICE_ID));
        // The fresh login issues a token different from the first one.
        assertNotEquals(firstToken, LoopSDK.userToken);
        assertEquals(LoopSDK.userToken, State.getString(LoopSDK.USER_TOKEN));
    }

    @Test
    public void refusedLoginReportsFailure() {
        LoopSDK.initialize(app, "test-app", "test-app-token", "unknown-user", "unknown-device");
        await(() -> app.callbacks.contains("failed"));

        // The refusal's HTTP status reaches the app through LoopError.
        assertEquals(401, app.initializeError.status);
        assertFalse(LoopSDK.isInitialized());
    }

    @Test
    public void missingAppTokenDoesNothing() {
        LoopSDK.initialize(app, "test-app", "");

        // No service start was requested, and the app id was not kept.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(LoopSDK.appId);
        assertFalse(LoopSDK.isInitialized());
    }
}
