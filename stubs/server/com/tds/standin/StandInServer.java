// Stand-in server: one MockWebServer on loopback for the whole SDK; routes each request to a module handler.
package com.tds.standin;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class StandInServer extends Dispatcher {
    public final LeanCloudUsers users = new LeanCloudUsers();
    public final Payment payment = new Payment();
    public final Achievements achievements = new Achievements(users);
    public final Billboard billboard = new Billboard();
    public final Moments moments = new Moments();
    public final Friends friends = new Friends(users);
    public final FriendRequests friendRequests = new FriendRequests(users, friends);

    private volatile MockWebServer server;

    public StandInServer start() {
        return start(0);
    }

    public StandInServer start(int port) {
        try {
            server = new MockWebServer();
            server.setDispatcher(this);
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            if (port == 0) {
                // MockWebServer binds a fixed port with SO_REUSEADDR, port 0 without; with the flag a later
                // server can take this port again while closed connections linger.
                try (ServerSocket free = new ServerSocket(0, 1, loopback)) {
                    port = free.getLocalPort();
                }
            }
            server.start(loopback, port);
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
        if (path.startsWith("/billing/goods/") || path.startsWith("/payment/")) {
            return payment.handle(request);
        }
        if (path.startsWith("/achievement/")) {
            return achievements.handle(request);
        }
        if (path.startsWith("/billboard/") || path.equals(Billboard.TRACK)) {
            return billboard.handle(request);
        }
        if (path.startsWith("/moment/")) {
            return moments.handle(request);
        }
        if (path.equals(FriendRequests.PATH) || path.startsWith(FriendRequests.PATH + "/")) {
            return friendRequests.handle(request);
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

    /** A solid 24 x 24 PNG of this colour. */
    public static MockResponse png(int rgb) {
        BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 24; x++) {
            for (int y = 0; y < 24; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        Buffer out = new Buffer();
        try {
            ImageIO.write(image, "png", out.outputStream());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(out);
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StandInServer server = new StandInServer().start(port);
        System.out.println(server.url());
        Thread.currentThread().join();
    }
}
