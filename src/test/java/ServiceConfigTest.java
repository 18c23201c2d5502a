/*
 * Tests ServiceConfig with a MIDlet whose getAppProperty reads the properties map, so a test sets
 * application properties by putting entries there. The config is built with the test instance,
 * before any entries are put. The results still change with the map, so the getters read the
 * properties on each call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceConfigTest {

    private final Map<String, String> properties = new HashMap<String, String>();

    /**
     * i, j and k have empty bodies. getAppProperty returns null for any key not in the map.
     */
    private final ServiceConfig config = new ServiceConfig(new MIDlet() {
        public void i() {
        }

        public void j() {
        }

        public void k() {
        }

        public String getAppProperty(String key) {
            return properties.get(key);
        }
    });

    @Test
    public void defaultConfigurationGivesContentThenNumber() {
        assertArrayEquals(new String[] {"MFABCA", "1000000002"}, config.getServiceMessage(1));
        properties.put("SINA_COMMAND", "");
        // An empty SINA_COMMAND still gives message 2's default content and number, and message 3
        // yields null.
        assertArrayEquals(new String[] {"ADE", "100000001"}, config.getServiceMessage(2));
        assertNull(config.getServiceMessage(3));
    }

    @Test
    public void channelGettersFallBackToTheirDefaults() {
        // An empty SINA_CHANNEL_2ND falls back to "0" like the unset keys; once the keys are set,
        // each getter returns its property's text unchanged.
        properties.put("SINA_CHANNEL_2ND", "");
        assertEquals(Arrays.asList("60300", "0", "0", "0"), Arrays.asList(config.getChannel1st(),
                config.getChannel2nd(), config.getChannelInt(), config.getReserve()));
        properties.put("SINA_CHANNEL_1ST", "70100");
        properties.put("SINA_CHANNEL_2ND", "7");
        properties.put("SINA_CHANNEL_INT", "8");
        properties.put("SINA_RESERVE", "9");
        assertEquals(Arrays.asList("70100", "7", "8", "9"), Arrays.asList(config.getChannel1st(),
                config.getChannel2nd(), config.getChannelInt(), config.getReserve()));
    }
}
