/*
 * Quarkus test resource that starts the stub server on port 0, so a free port is chosen, and keeps
 * it in a static field for tests to inspect. It points clinic.usage-url at the stub's base URL,
 * and stop() shuts the stub down after the run.
 */
package app.clinic;

import java.util.HashMap;
import java.util.Map;

import io.quarkus.test.common.QuarkusTestResourceLifecycleManager;
import stub.StubServer;

/**
 * Starts the stand-in for the outside servers (stubs/server) on a free port for
 * the whole test run and points the clinic's settings at it.
 */
public class TestStubs implements QuarkusTestResourceLifecycleManager {

    private static StubServer server;

    /** The running stand-in, for tests that read what it received. */
    public static StubServer server() {
        return server;
    }

    @Override
    public Map<String, String> start() {
        try {
            server = StubServer.start(0);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        var config = new HashMap<String, String>();
        config.put("clinic.usage-url", server.baseUrl() + "/usage/");
        return config;
    }

    @Override
    public void stop() {
        server.stop();
    }
}
