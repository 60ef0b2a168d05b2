/*
 * Stand-in for the crash collectors that EvoCrash posts to (its main server and backup relay),
 * which can't be had here. It listens on a port of 127.0.0.1, takes a POST of a JSON report and
 * stores each one as a file in the folder that it is given, answering 200; a body that is not a
 * JSON object gets 400, any other method 405.
 *
 * Start: java -cp <classes and gson> com.mivobex.stubs.CrashCollector <port> <folder>
 */
package com.mivobex.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public final class CrashCollector {
    private final HttpServer server;
    private final File folder;
    private final AtomicInteger serial = new AtomicInteger();

    public CrashCollector(int port, File folder) throws IOException {
        this.folder = folder;
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("no " + folder);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 405;
        if ("POST".equals(exchange.getRequestMethod())) {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            code = 400;
            if (isObject(body)) {
                File report = new File(folder, System.currentTimeMillis() + "-" + serial.getAndIncrement() + ".json");
                Files.write(report.toPath(), body.getBytes(StandardCharsets.UTF_8));
                code = 200;
            }
        }
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    private static boolean isObject(String body) {
        try {
            JsonElement parsed = JsonParser.parseString(body);
            return parsed.isJsonObject();
        } catch (RuntimeException notJson) {
            return false;
        }
    }

    /** The reports stored so far, oldest first. */
    public File[] reports() {
        File[] files = folder.listFiles();
        java.util.Arrays.sort(files);
        return files;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new CrashCollector(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("crash collector on 127.0.0.1:" + args[0] + ", reports in " + args[1]);
    }
}
