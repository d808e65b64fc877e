package de.tallavex.stashvrplayer.tcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class MiniJsonTest {
    @Test
    public void invokeAnswersMalformedJsonWithAFailureEnvelope() throws Exception {
        try (TCodeEngine engine = new TCodeEngine(null, new TestSink(), () -> 0L, false)) {
            NativeTCodeApi api = new NativeTCodeApi(engine, Bridge.ORIGIN);
            assertTrue(api.invoke("{\"protocol\":").startsWith(
                    "{\"protocol\":\"stash-vr-tcode/1\",\"requestId\":\"\",\"ok\":false,\"error\":{\"message\":"));
            assertTrue(api.invoke(Bridge.envelope("status", "{}")).startsWith(
                    "{\"protocol\":\"stash-vr-tcode/1\",\"requestId\":\"r1\",\"ok\":true,\"result\":{\"ok\":true,"));
        }
    }

    @Test
    public void parseRules() {
        Map<?, ?> value = (Map<?, ?>) MiniJson.parse(" {\"b\":[1,-2.5e1,true,false,null],\"a\":\"x\\\"\\u00e9\\ud83d\\ude00\\n\"} ");
        assertEquals(Arrays.asList("b", "a"), Arrays.asList(value.keySet().toArray()));
        assertEquals(Arrays.asList(1L, -25.0, true, false, null), value.get("b"));
        assertEquals("x\"\u00e9\ud83d\ude00\n", value.get("a"));
        assertEquals(12345678901234567890.0, MiniJson.parse("12345678901234567890"));
        assertNull(MiniJson.parse("null"));
        for (String bad : new String[] {null, "", " ", "{} x", "{\"a\":1,\"a\":2}", "\"a\u0001\"", "\"\\x\"",
                "\"\\u12g4\"", "01", "1.", ".5", "+1", "-", "1e", "NaN", "[1,]", "{\"a\" 1}", "tru"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> MiniJson.parse(bad));
        }
    }
}
