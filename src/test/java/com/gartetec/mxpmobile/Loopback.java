package com.gartetec.mxpmobile;

import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

/** The remote side on 127.0.0.1: a server that records "PATH BODY" and answers from replies, a client, bounded waits. */
public final class Loopback implements AutoCloseable {
    public final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    public final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public Loopback(int port) throws Exception {
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            // The request is recorded before the reply, so next() sees requests in arrival order.
            requests.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // With no reply queued, String.valueOf(null) makes the body the text "null".
            byte[] reply = String.valueOf(replies.poll()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String next() {
        return until(requests::poll);
    }

    @Override
    public void close() {
        // Stopping with no delay frees the port at once for the next server on it.
        server.stop(0);
    }

    /** A browser's request to 127.0.0.1:port, sent from another thread; the answer is the raw response. */
    public static CompletableFuture<String> send(String method, int port, String type, String body) {
        return CompletableFuture.supplyAsync(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                // A server that never answers ends after 30 s as "failed ..." instead of blocking
                // the test.
                socket.setSoTimeout(30000);
                // "Connection: close" makes the server close after its reply, which is what lets
                // readAllBytes return.
                String head = method + " / HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\nAccess-Control-Request-Headers: X-Test\r\n";
                if (type != null) {
                    // Content-Length counts UTF-8 bytes, not characters.
                    head += "Content-Type: " + type + "\r\nContent-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n";
                }
                socket.getOutputStream().write((head + "\r\n" + (body == null ? "" : body)).getBytes(StandardCharsets.UTF_8));
                return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                // Errors come back as text, so callers can put them in their assertion messages.
                return "failed " + e;
            }
        });
    }

    public static <T> T until(Supplier<T> value) {
        return until(10000, value);
    }

    /** Idles the main looper until the value is there (not null, not false), for at most the given time. */
    public static <T> T until(long millis, Supplier<T> value) {
        T result = AppRun.until(millis, value);
        if (result == null) {
            // A null result means the time ran out.
            fail("nothing came within " + millis + " ms");
        }
        return result;
    }

    /** The first evaluated script that contains the text. */
    public static String script(String text) {
        return until(() -> AppRun.scripts().stream().filter(s -> s.contains(text)).findFirst().orElse(null));
    }

    /** The argument of the first evaluated NativeEvent('name', argument) that contains the text. */
    public static String event(String text) {
        String s = script(text);
        // This cuts from after the event name's "', " to the last "}catch", then drops the closing
        // ')'. For example, "try{NativeEvent('X', {a:1})}catch(e){...}" gives "{a:1}".
        s = s.substring(s.indexOf("', ") + 3, s.lastIndexOf("}catch"));
        return s.substring(0, s.lastIndexOf(')'));
    }
}
