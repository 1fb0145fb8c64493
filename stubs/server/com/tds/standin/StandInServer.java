// Stand-in server: one MockWebServer on loopback for the whole SDK; routes each request to a module handler.
package com.tds.standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class StandInServer extends Dispatcher {
    public final LeanCloudUsers users = new LeanCloudUsers();
    public final Friends friends = new Friends(users);

    private volatile MockWebServer server;

    public StandInServer start() {
        return start(0);
    }

    public StandInServer start(int port) {
        try {
            server = new MockWebServer();
            server.setDispatcher(this);
            server.start(InetAddress.getByName("127.0.0.1"), port);
            return this;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** Stops the server. Also overrides Dispatcher.shutdown(), which MockWebServer calls back while stopping. */
    @Override
    public void shutdown() {
        MockWebServer running = server;
        server = null;
        if (running == null) {
            return;
        }
        try {
            running.shutdown();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        if (path.equals("/1.1/users") || path.startsWith("/1.1/users/")) {
            return users.handle(request);
        }
        if (Friends.serves(path)) {
            return friends.handle(request);
        }
        return error(404, 404, "not found");
    }

    /** A reply with this HTTP status and JSON body (a JSONObject, JSONArray or JSON text). */
    public static MockResponse json(int status, Object body) {
        return new MockResponse()
                .setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(String.valueOf(body));
    }

    /** A reply {"code":code,"error":message} with this HTTP status. */
    public static MockResponse error(int status, int code, String message) {
        return json(status, "{\"code\":" + code + ",\"error\":" + org.json.JSONObject.quote(message) + "}");
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StandInServer server = new StandInServer().start(port);
        System.out.println(server.url());
        Thread.currentThread().join();
    }
}
