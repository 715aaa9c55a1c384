/*
 * Builds a PTT_Service with Robolectric and loads a dispatcher list holding id 3, "Night Desk",
 * into its runtime state. It then sends the same videoSessionRequest to a VideoSessionController
 * twice. Under SessionRulesTest.SETTINGS unchanged, no session starts. With videoEnabled added,
 * the session starts under the listed name, and teardown() ends it.
 */
package com.lormelin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lormelin.client.model.dispatchersList;
import com.lormelin.client.model.serviceSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A video request opens a session only where the server enables video; its name falls back to the dispatcher id. */
@RunWith(RobolectricTestRunner.class)
public class VideoSessionRulesTest {
    @Test
    public void requestNeedsVideoEnabledAndNamesTheDispatcherById() throws Exception {
        PTT_Service service = Robolectric.buildService(PTT_Service.class).get();
        PTTServiceRuntimeState state = service.runtimeState();
        state.setDispatcherList(new dispatchersList("[{\"id\":3,\"name\":\"Night Desk\"}]"));
        VideoSessionController video = new VideoSessionController(service, state);
        // The request carries only dispatcherId, so the asserted name can come only from the
        // dispatcher list set above.
        JSONObject request = new JSONObject().put("dispatcherId", 3);

        state.setServiceSettings(new serviceSettings(SessionRulesTest.SETTINGS));
        video.handleSignal("videoSessionRequest", request);
        assertFalse(state.isVideoSessionActive());

        // String.replace changes every "{", so videoEnabled is also added to any nested object in
        // SETTINGS, not only the top level.
        state.setServiceSettings(new serviceSettings(SessionRulesTest.SETTINGS.replace("{", "{\"videoEnabled\":true,")));
        video.handleSignal("videoSessionRequest", request);
        assertTrue(state.isVideoSessionActive());
        assertEquals("Night Desk", state.getVideoSessionDispatcherName());
        video.teardown();
        assertFalse(state.isVideoSessionActive());
    }
}
