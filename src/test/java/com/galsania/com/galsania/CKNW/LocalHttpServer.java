/*
 * Runs an HTTP server for tests on a background thread, serving one connection at a time. Each
 * request is read up to its Content-Length body, stored in requests, and answered with the current
 * canned response, after which the connection closes. respond may be called at any time to change
 * what later requests receive.
 */
package com.galsania.com.galsania.CKNW;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's HTTP server on 127.0.0.1: records each request (request line, headers, body) and
 * answers with the status, headers and body last given, headers as written.
 */
public final class LocalHttpServer implements AutoCloseable {

    public final List<String> requests = new CopyOnWriteArrayList<String>();
    private final ServerSocket socket;
    private volatile byte[] response;

    public LocalHttpServer(String statusLine, String headers, String body) throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        respond(statusLine, headers, body);
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                    StringBuilder request = new StringBuilder();
                    int length = 0;
                    for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                        request.append(line).append('\n');
                        if (line.toLowerCase().startsWith("content-length:")) {
                            // 15 is the length of "content-length:", so the rest of the line is
                            // the number. A request without this header gets an empty body.
                            length = Integer.parseInt(line.substring(15).trim());
                        }
                    }
                    char[] content = new char[length];
                    for (int read = 0; read < length; ) {
                        read += in.read(content, read, length - read);
                    }
                    // Stored as the header lines, a blank line, then the body.
                    requests.add(request.append('\n').append(content).toString());
                    OutputStream out = client.getOutputStream();
                    out.write(response);
                    out.flush();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        // A daemon thread does not keep the JVM alive after the tests finish.
        thread.setDaemon(true);
        thread.start();
    }

    public void respond(String statusLine, String headers, String body) {
        // Each header must end with CRLF, since headers are joined as written. Content-Length
        // counts UTF-8 bytes, so a body of "é" gives 2.
        response = (statusLine + "\r\n" + headers + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length
                + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + socket.getLocalPort() + path;
    }

    @Override
    public void close() throws IOException {
        // Closing makes accept throw, which is caught, and the loop then ends on isClosed.
        socket.close();
    }
}
