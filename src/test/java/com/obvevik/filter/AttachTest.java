package com.obvevik.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvevik.filter.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttachTest {

    /** Each entry binds its channels and view factories, answers an unknown method, and unbinds. */
    @Test
    public void bothEntriesAttachAnswerAndDetach() throws Exception {
        for (String entry : new String[]{"FilterTexturePlugin", "PluginController"}) {
            Host host = new Host(entry);
            String[] channels = entry.equals("PluginController")
                ? new String[]{"filterImage"} : new String[]{"filterImage", "filterVideo"};
            for (String channel : channels)
                assertEquals(entry + " " + channel, Host.NOT_IMPLEMENTED, host.call(channel, "noSuchMethod", Host.args()));
            host.view("lutImageView", 1, Host.args("scaleType", "FIT_CENTER"));
            host.view("lutVideoView", 2, null);
            assertEquals(Host.NOT_IMPLEMENTED, host.call("lutImageView_1", "noSuchMethod", null));
            assertEquals(Host.NOT_IMPLEMENTED, host.call("lutVideoView_2", "noSuchMethod", null));

            host.detach();
            for (String channel : channels)
                assertTrue(host.call(channel, "noSuchMethod", Host.args()) instanceof Host.Error);
        }
    }
}
