package ms.loop.loopsdk.signal;

import org.junit.Test;

import ms.loop.loopsdk.SdkTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SignalTest extends SdkTestCase {

    @Test
    public void filtersMatchByPartWithWildcards() {
        String motion = "/loop/runtime|/location/motion/start|device.provider";
        assertTrue(Signal.isPathMatch(motion, "*"));
        assertTrue(Signal.isPathMatch(motion, "/loop/runtime|/location/*|*"));
        assertTrue(Signal.isPathMatch(motion, "/loop/runtime|/location/motion/start"));
        assertFalse(Signal.isPathMatch(motion, "/loop/runtime|/location/fix|*"));
        assertFalse(Signal.isPathMatch(motion, "/loop/inference|*|*"));
        assertFalse(Signal.isPathMatch(motion, "/loop/runtime|/location/*|device.processor"));
        assertFalse(Signal.isPathMatch("/loop/runtime|/location", "/loop/runtime|/location|*|*"));
        assertFalse("a dot is no wildcard", Signal.isPathMatch("/aXb|n|m", "/a.b|n|m"));
    }

    @Test
    public void mostSignificantSendModeWins() {
        assertEquals(-1, SignalConfig.getMostSignificantSendMode("/loop/runtime|/location/fix|m"));
        SignalConfig.add("a", "/loop/runtime", "/location/*", "*", 20);
        SignalConfig.add("b", "/loop/runtime", "/location/fix", "*", 10);
        SignalConfig.add("c", "/loop/runtime", "/device/*", "*", 30);

        // Entries "a" (20) and "b" (10) both match "/location/fix". The larger value 20 is
        // expected, not the value of the narrower pattern.
        assertEquals(20, SignalConfig.getMostSignificantSendMode("/loop/runtime|/location/fix|m"));
        assertEquals(30, SignalConfig.getMostSignificantSendMode("/loop/runtime|/device/info|m"));
        assertEquals(-1, SignalConfig.getMostSignificantSendMode("/loop/inference|/location/fix|m"));
    }

    @Test
    public void initializeWithEventKeepsPayload() {
        Signal signal = new Signal();
        // The entry is set before initialize, so the test checks that initialize keeps existing
        // fields.
        signal.put("entityId", "e1");
        signal.initialize("/location", "enter", "device.processor");

        assertEquals("/loop/runtime|/location/enter|device.processor", signal.getSignature());
        assertEquals("/loop/runtime|/location/enter", signal.getSignatureWithoutMethod());
        assertEquals("e1", signal.safeGetString("entityId"));
        // The stored value "e1" is no number, so the default -1.0 is expected back.
        assertEquals(Double.valueOf(-1.0), signal.safeGetDouble("entityId", -1.0));
    }
}
