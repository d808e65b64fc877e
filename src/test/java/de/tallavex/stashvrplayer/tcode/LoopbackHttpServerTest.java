/*
 * Exercises the loopback HTTP bridge of a started service over real sockets: pairing, CORS
 * preflights, the two read-only routes, and the status code that each malformed or unauthorised
 * request earns. Each test runs against its own service, whose bearer token is read once after
 * start. The Bridge helpers take that token and return the whole response text, status line first.
 */
package de.tallavex.stashvrplayer.tcode;

import static de.tallavex.stashvrplayer.tcode.Bridge.ORIGIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LoopbackHttpServerTest {
    /**
     * JUnit 4 builds a new instance for each test method, so every test gets a fresh service,
     * started in start() and closed in close().
     */
    private final NativeTCodeService service = new NativeTCodeService(ORIGIN);
    private String token;

    @Before
    public void start() throws Exception {
        Bridge.refuses(LoopbackHttpServer.DEFAULT_PORT);
        service.start();
        token = service.bearerToken();
    }

    @After
    public void close() throws Exception {
        service.close();
    }

    private static void assertStatus(int status, String response) {
        // Only the status code is checked; the reason phrase after the space may be anything.
        assertTrue(response, response.startsWith("HTTP/1.1 " + status + " "));
    }

    @Test
    public void aPairingNonceBuysTheTokenOnce() throws Exception {
        String nonce = service.issuePairingNonce();
        assertEquals(token, Bridge.pair(nonce));
        // A second use of the same nonce gets 401.
        assertStatus(401, Bridge.get("/v1/pair?nonce=" + nonce, null));
    }

    @Test
    public void preflightsOfTheFourRoutes() throws Exception {
        String[][] routes = {{"/v1/invoke", "POST", "authorization, content-type"},
            {"/v1/capabilities?origin=" + ORIGIN, "GET", "authorization"},
            {"/v1/device-status?origin=" + ORIGIN, "GET", "authorization"},
            {"/v1/pair?nonce=" + token, "GET", ""}};
        for (String[] route : routes) {
            String response = Bridge.request("OPTIONS", route[0], "Origin: " + ORIGIN
                    + "\r\nAccess-Control-Request-Method: " + route[1]
                    + "\r\nAccess-Control-Request-Headers: " + route[2] + "\r\n", "");
            assertStatus(204, response);
            // Each accepted preflight echoes the exact trusted origin followed directly by the
            // line end, so a wildcard would fail here.
            assertTrue(response, response.contains("Access-Control-Allow-Origin: " + ORIGIN + "\r\n"));
        }
        // A preflight that names no method and asks for the extra header x-extra is refused with
        // 403.
        assertStatus(403, Bridge.request("OPTIONS", "/v1/invoke", "Origin: " + ORIGIN
                + "\r\nAccess-Control-Request-Headers: authorization, content-type, x-extra\r\n", ""));
    }

    @Test
    public void capabilitiesAndDeviceStatusAnswerOnlyTheirOrigin() throws Exception {
        String capabilities = Bridge.get("/v1/capabilities?origin=" + ORIGIN, token);
        assertStatus(200, capabilities);
        assertTrue(capabilities, capabilities.endsWith("{\"protocol\":\"stash-vr-tcode/1\",\"trustedOrigin\":\""
                + ORIGIN + "\",\"transport\":\"udp\",\"commands\":[\"configure\",\"load\",\"state\",\"unload\","
                + "\"axes\",\"status\",\"discover\"],\"appVersion\":\"1.5.20\"}"));
        String status = Bridge.get("/v1/device-status?origin=" + ORIGIN, token);
        assertTrue(status, status.endsWith("{\"protocol\":\"stash-vr-tcode/1\",\"appVersion\":\"1.5.20\","
                + "\"headsetBatteryLevel\":null,\"leftControllerBatteryLevel\":null,"
                + "\"rightControllerBatteryLevel\":null,\"updatedAtMs\":null}"));
        // The origin query parameter must equal the trusted origin exactly; an added query
        // parameter also earns 403.
        assertStatus(403, Bridge.get("/v1/capabilities?origin=https://evil.example", token));
        assertStatus(403, Bridge.get("/v1/device-status?origin=" + ORIGIN + "&x=1", token));
    }

    @Test
    public void refusals() throws Exception {
        String json = "Content-Type: application/json\r\n";
        String auth = "Origin: " + ORIGIN + "\r\nAuthorization: Bearer " + token + "\r\n";
        String foreign = Bridge.request("GET", "/v1/capabilities?origin=" + ORIGIN,
                "Origin: https://evil.example\r\nAuthorization: Bearer " + token + "\r\n", "");
        assertStatus(403, foreign);
        assertFalse(foreign, foreign.contains("Access-Control-Allow-Origin"));
        // This request carries the valid Origin and token from auth, but its Host header is
        // localhost:28765, and it is still refused with 403.
        assertStatus(403, Bridge.send("GET /v1/capabilities?origin=" + ORIGIN + " HTTP/1.1\r\nHost: localhost:28765\r\n"
                + auth + "\r\n"));
        assertStatus(401, Bridge.get("/v1/capabilities?origin=" + ORIGIN, null));
        // A pairing nonce is not accepted in place of the bearer token.
        assertStatus(401, Bridge.get("/v1/capabilities?origin=" + ORIGIN, service.issuePairingNonce()));
        assertStatus(415, Bridge.request("POST", "/v1/invoke", auth + "Content-Type: text/plain\r\nContent-Length: 2\r\n", "{}"));
        assertStatus(411, Bridge.request("POST", "/v1/invoke", auth + json, ""));
        // 104857601 is 100 MiB plus one byte; the 413 comes from the declared length alone, since
        // no body is sent.
        assertStatus(413, Bridge.request("POST", "/v1/invoke", auth + json + "Content-Length: 104857601\r\n", ""));
        // The two spaces between method and path make the request line malformed.
        assertStatus(400, Bridge.send("GET  /v1/capabilities HTTP/1.1\r\n\r\n"));
        // auth already carries an Origin header, so this request repeats it and also lacks the
        // origin query parameter.
        assertStatus(400, Bridge.request("GET", "/v1/capabilities", auth + "Origin: " + ORIGIN + "\r\n", ""));
        // One header of more than 8200 bytes gets 431, even though the request carries no Origin
        // or token.
        assertStatus(431, Bridge.request("GET", "/", "X-Long: " + "a".repeat(8200) + "\r\n", ""));
        assertStatus(404, Bridge.get("/v1/unknown", token));
    }
}
