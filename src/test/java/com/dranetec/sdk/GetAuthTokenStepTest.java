/*
 * Runs GetAuthTokenStep against a local HTTPS server whose /authenticate answer comes from the
 * status and body fields. For each case it checks the class of the task's error and the codes of
 * the TrackingErrorEvents posted on the EventBus. The cases run in order on shared state: the
 * first has no publishable key, and the last runs after the server has stopped.
 */
package com.dranetec.sdk;

import static org.junit.Assert.assertEquals;

import com.dranetec.backend.BackendStandIn;
import com.dranetec.sdk.events.TrackingErrorEvent;
import com.dranetec.sdk.network.AuthenticatedRequestSender;
import com.dranetec.sdk.network.GetAuthTokenStep;
import com.dranetec.sdk.settings.ServerConfig;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bolts.Task;

/**
 * How a failed token call becomes the step's exception and the error codes that listeners hear.
 */
public class GetAuthTokenStepTest extends HostTestBase {
    /**
     * Collects the codes of TrackingErrorEvents. assertFailure clears it before each case.
     */
    private final List<Integer> errorCodes = new ArrayList<>();
    /**
     * Set by assertFailure before each step runs, and read by the server's handler for every
     * request.
     */
    private int status;
    private String body;

    @Subscribe
    public void onError(TrackingErrorEvent event) {
        errorCodes.add(event.error.code);
    }

    @Test
    public void failedTokenCallsMapToTrackingErrors() throws Exception {
        EventBus.getDefault().register(this);
        // Port 0 picks a free port, which is read back when the base URL is set.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(BackendStandIn.sslContext(
                System.getProperty("backend.keystore"), System.getProperty("backend.password"))));
        server.createContext("/authenticate", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        ServerConfig.getInstance(app).setBaseApiUrl("localhost:" + server.getAddress().getPort());

        // With no publishable key stored, the step fails with a PermissionException and no error
        // code is posted.
        assertFailure("no key", 401, "{}", TrackingException.PermissionException.class);
        storage().setPublishableKey("pk_test");
        assertFailure("401", 401, "{}", TrackingException.PermissionException.class, 1);
        assertFailure("403 trial", 403, "{\"error\":\"trial ended\"}", TrackingException.LocationDisabledException.class, 2);
        // A 400 answer posts two codes, 2 and then 5.
        assertFailure("400", 400, "{\"error\":\"bad scope\"}", TrackingException.class, 2, 5);
        assertFailure("500", 500, "{}", TrackingException.class, 5);
        // With the server stopped, the status and body are never sent. No answer gives a plain
        // TrackingException with code 5.
        server.stop(0);
        assertFailure("no answer", 200, "{}", TrackingException.class, 5);
    }

    private void assertFailure(String what, int status, String body, Class<?> exception, Integer... codes) {
        this.status = status;
        this.body = body;
        errorCodes.clear();
        ServerConfig config = ServerConfig.getInstance(app);
        // The step runs without a previous task result (null). Its Task completes once the answer
        // is delivered on the main looper, which await keeps idling.
        Task<String> task = new GetAuthTokenStep(storage(), config, new AuthenticatedRequestSender(app, storage(), config)).execute(null);
        await("the token step", task::isCompleted);
        assertEquals(what, exception, task.getError().getClass());
        assertEquals(what, Arrays.asList(codes), errorCodes);
    }
}
