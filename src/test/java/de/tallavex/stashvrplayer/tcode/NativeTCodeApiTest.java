/*
 * Checks the JSON envelope of NativeTCodeApi.invoke in two ways: once through the HTTP bridge of a
 * started service, and once by calling the API directly on an engine with a fixed clock and no
 * resolver. Every faulty envelope must still come back as a failure envelope, with ok false and an
 * error message.
 */
package de.tallavex.stashvrplayer.tcode;

import static de.tallavex.stashvrplayer.tcode.Bridge.ORIGIN;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NativeTCodeApiTest {
    @Test
    public void invokeOverTheBridgeAnswersWithTheEnvelope() throws Exception {
        try (NativeTCodeService service = new NativeTCodeService(ORIGIN)) {
            Bridge.refuses(LoopbackHttpServer.DEFAULT_PORT);
            service.start();
            String response = Bridge.invoke(service.bearerToken(), "status", "{}");
            // The response is read raw, so the envelope is the body after the blank line that ends
            // the headers.
            assertTrue(response, response.startsWith("HTTP/1.1 200 ")
                    && response.contains("\r\n\r\n{\"protocol\":\"stash-vr-tcode/1\",\"requestId\":\"r1\",\"ok\":true,"
                    + "\"result\":{\"ok\":true,\"sessionId\":null,"));
        }
    }

    @Test
    public void everyEnvelopeFaultIsAFailure() throws Exception {
        try (TCodeEngine engine = new TCodeEngine(null, new TestSink(), () -> 0L, false)) {
            NativeTCodeApi api = new NativeTCodeApi(engine, ORIGIN);
            String status = Bridge.envelope("status", "{}");
            // Faults found before the request id is read leave requestId empty, while later ones
            // keep r1. Adding the port :443 to the origin is refused, so the origin has to match
            // exactly.
            String[][] cases = {
                {status.replace("}", ",\"extra\":1}"), "\"requestId\":\"\",\"ok\":false"},
                {status.replace(",\"payload\":{}", ""), "\"requestId\":\"\",\"ok\":false"},
                {status.replace("stash-vr-tcode/1", "stash-vr-tcode/2"), "\"requestId\":\"r1\",\"ok\":false"},
                {status.replace(ORIGIN, ORIGIN + ":443"), "\"requestId\":\"r1\",\"ok\":false,\"error\":{\"message\":\"Origin ist nicht freigegeben.\"}"},
                {Bridge.envelope("reboot", "{}"), "\"ok\":false,\"error\":{\"message\":\"Unbekannter TCode-Befehl.\"}"},
                {Bridge.envelope("status", "[]"), "\"ok\":false,\"error\":{\"message\":\"payload ist ungültig.\"}"}};
            for (String[] item : cases) {
                String response = api.invoke(item[0]);
                assertTrue(response, response.contains(item[1]));
            }
        }
    }
}
