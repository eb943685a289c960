/*
 * Runs a small blocking HTTP/1.0 server with one accept thread and one thread per client. Each
 * client thread reads the request line and answers with the index page, a 404 or an endless MJPEG
 * stream. Frames come from the shared image queue through nextFrame, which keeps the newest one in
 * mLatestFrame for every streaming client. Clients are tracked in mClients so stop can close them.
 * Closing the server socket is what ends both the accept loop and every stream loop.
 */
package com.qualerix.uxr.screenprojection.data;

import com.qualerix.unitycallbridge.log.LogX;
import com.qualerix.uxr.screenprojection.ScreenProjection;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves the index page at "/" and the image queue's JPEG frames at "/stream" as
 * multipart/x-mixed-replace, on PORT of every interface.
 */
public class HttpServer {
    public static final int PORT = 8086;
    private static final String BOUNDARY = "frame";

    private ServerSocket mServerSocket;
    private Thread mAcceptThread;
    /**
     * Copy-on-write because client threads add and remove entries while stop iterates.
     */
    private final List<Socket> mClients = new CopyOnWriteArrayList<>();
    private final Object mFrameLock = new Object();
    /**
     * Newest frame seen, kept after the queue is drained so a client joining later still gets an
     * image; guarded by mFrameLock.
     */
    private byte[] mLatestFrame;

    public void start() {
        final ServerSocket server;
        try {
            server = new ServerSocket();
            // Reuse lets a restart bind the port while old connections on it are still closing.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(PORT));
        } catch (IOException e) {
            LogX.e("HttpServer start", e);
            return;
        }
        mServerSocket = server;
        LogX.i("HttpServer listening on port " + PORT);
        mAcceptThread = new Thread("Http-Server") {
            @Override
            public void run() {
                // accept blocks; once stop closes the server, accept throws and the loop breaks.
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        // Added before the client thread starts, so stop can close it even if
                        // serve has not begun.
                        mClients.add(socket);
                        new Thread(() -> serve(socket), "Http-Client").start();
                    } catch (IOException e) {
                        break;
                    }
                }
            }
        };
        mAcceptThread.start();
    }

    /** Closes the server and its clients, then runs onStopped when given. */
    public void stop(Runnable onStopped) {
        LogX.i("HttpServer stop");
        try {
            if (mServerSocket != null) {
                mServerSocket.close();
                // the port is freed only once the accepting thread has left accept()
                mAcceptThread.join(1000);
            }
        } catch (IOException | InterruptedException e) {
            LogX.e("HttpServer stop", e);
        }
        // Closing each client makes its blocked read or write throw, which ends that serve thread.
        for (Socket socket : mClients) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        mClients.clear();
        if (onStopped != null) {
            // Runs on the caller's thread, after the accept thread has been waited on for up to a
            // second.
            onStopped.run();
        }
    }

    private void serve(Socket socket) {
        // try-with-resources closes the socket on every path, an ended stream included.
        try (Socket s = socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String request = reader.readLine();
            String line;
            // Headers are read up to the blank line and dropped before answering.
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                // headers are not needed
            }
            String[] parts = request == null ? new String[0] : request.split(" ");
            // The path is the request line's second token; for example, "GET /stream HTTP/1.1"
            // gives "/stream". An empty or one-word request falls to the 404 branch.
            String path = parts.length > 1 ? parts[1] : "";
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            if (path.equals("/") || path.equals("/index.html")) {
                byte[] page = ScreenProjection.getAppData().getIndexHtmlPage().getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                        + page.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(page);
            } else if (path.equals("/stream")) {
                stream(out);
            } else {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
            }
            out.flush();
        } catch (IOException e) {
            // A client leaving mid-stream surfaces here as a write error, so it is logged at info
            // level.
            LogX.i("HttpServer client closed: " + e.getMessage());
        } finally {
            mClients.remove(socket);
        }
    }

    private void stream(OutputStream out) throws IOException {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY
                + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        byte[] sent = null;
        // Loops until stop closes the server socket or a write fails because the client left.
        while (!mServerSocket.isClosed()) {
            byte[] frame = nextFrame();
            // Frames are compared by reference, so the same array again, such as the cached
            // default screen re-queued, is not sent twice in a row.
            if (frame != null && frame != sent) {
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length
                        + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(frame);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                sent = frame;
            } else {
                try {
                    // A 20 ms pause caps idle checks at about 50 per second.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Drains the queue and returns its newest frame, so every client sees the latest one. */
    private byte[] nextFrame() {
        // The lock stops two clients from each draining part of the queue; one drains it and both
        // read the same newest frame.
        synchronized (mFrameLock) {
            byte[] frame;
            while ((frame = ScreenProjection.getAppData().getImageQueue().poll()) != null) {
                mLatestFrame = frame;
            }
            return mLatestFrame;
        }
    }
}
