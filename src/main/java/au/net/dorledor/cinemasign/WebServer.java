/*
 * Serves admin requests over a plain socket. A background thread accepts connections and hands
 * each one to a worker from a cached pool. The worker reads one request with readRequest, passes
 * it to the handler, writes the JSON reply with writeResponse, then closes the socket. start and
 * stop share the socket and pool fields under the instance lock, and start calls stop first, so a
 * restart replaces both. Malformed or oversized requests raise RequestException, whose status and
 * message become an error response and never reach the handler.
 */
package au.net.dorledor.cinemasign;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The admin HTTP server on the local network. Each accepted socket is answered on a worker thread:
 * one HTTP/1.1 request in, one JSON response out, then the connection closes.
 */
public final class WebServer implements Runnable {
    public static final int PORT = 8088;
    // Uploads (APKs, media, module packages) are read whole; larger bodies are refused.
    static final long MAX_BODY_BYTES = 512L * 1024 * 1024;
    public final ClientConnectionHandler handler;
    public final int port;
    /**
     * start replaces this and stop sets it to null; run reads it only once, into a local.
     */
    public ServerSocket serverSocket;
    public ExecutorService workers;

    public WebServer(ClientConnectionHandler handler, int port) {
        this.handler = handler;
        this.port = port;
    }

    public synchronized void start() throws IOException {
        stop();
        serverSocket = new ServerSocket();
        // SO_REUSEADDR only takes effect if set before bind, and it lets a restart bind the port
        // while the old socket lingers in TIME_WAIT.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
        workers = Executors.newCachedThreadPool();
        new Thread(this, "CinemaSignAdmin").start();
    }

    /**
     * Closing the socket makes the pending accept in run throw, which ends the accept thread;
     * shutdownNow interrupts workers that are still answering.
     */
    public synchronized void stop() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        if (workers != null) workers.shutdownNow();
        serverSocket = null;
        workers = null;
    }

    @Override
    public void run() {
        // The fields are copied into locals so a later stop (which nulls them) or start (which
        // replaces them) cannot swap the socket or pool under this loop. A closed socket makes
        // accept throw and a shut-down pool makes execute throw; either way the loop returns.
        ServerSocket listening = serverSocket;
        ExecutorService pool = workers;
        while (listening != null && !listening.isClosed()) {
            try {
                pool.execute(new DispatchRunnable(this, listening.accept(), 3));
            } catch (Exception closed) {
                return;
            }
        }
    }

    public void handleConnection(Socket socket) {
        try (Socket client = socket) {
            // If a client stops sending for 30 s, a read throws SocketTimeoutException, an
            // IOException that is logged below and gets no response.
            client.setSoTimeout(30000);
            InputStream input = client.getInputStream();
            ClientConnectionHandler.Response response;
            // Only a RequestException raised while parsing becomes an error reply; the
            // try-with-resources above closes the socket after the reply in every case.
            try {
                response = handler.handle(readRequest(input));
            } catch (RequestException error) {
                response = ClientConnectionHandler.error(error.status, error.getMessage());
            }
            writeResponse(client.getOutputStream(), response);
        } catch (IOException error) {
            Log.w("CinemaSignAdmin", "Admin request failed", error);
        }
    }

    public static ClientConnectionHandler.Request readRequest(InputStream input) throws IOException, RequestException {
        String requestLine = readLine(input);
        // A stream that ends before any line gives null, which is refused like a bad line.
        // Splitting on single spaces means a doubled space adds an empty part and fails the count
        // of three.
        String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
        if (parts.length != 3 || !parts[2].startsWith("HTTP/1.")) throw new RequestException(400, "Malformed request line.");
        ClientConnectionHandler.Request request = new ClientConnectionHandler.Request();
        request.method = parts[0].toUpperCase(Locale.US);
        int queryStart = parts[1].indexOf('?');
        request.path = queryStart < 0 ? parts[1] : parts[1].substring(0, queryStart);
        if (queryStart >= 0) {
            // Pairs are split on & and URL-decoded as UTF-8, so + becomes a space. Empty pairs
            // from && are skipped, and a key without = maps to an empty string: ?a&b=2 gives a to
            // "" and b to "2".
            for (String pair : parts[1].substring(queryStart + 1).split("&")) {
                if (pair.isEmpty()) continue;
                int equals = pair.indexOf('=');
                request.query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        // Headers are read until a blank line or the end of the stream. Names are trimmed and
        // lowercased so the content-length lookup ignores case, and lines with no colon or a
        // leading colon are skipped.
        for (String line = readLine(input); line != null && !line.isEmpty(); line = readLine(input)) {
            int colon = line.indexOf(':');
            if (colon > 0) request.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
        }
        String lengthHeader = request.headers.get("content-length");
        long length;
        try {
            // With no Content-Length the body is empty; only values from 0 to MAX_BODY_BYTES pass
            // the checks below.
            length = lengthHeader == null ? 0L : Long.parseLong(lengthHeader);
        } catch (NumberFormatException error) {
            throw new RequestException(400, "Invalid Content-Length.");
        }
        if (length < 0) throw new RequestException(400, "Invalid Content-Length.");
        if (length > MAX_BODY_BYTES) throw new RequestException(413, "The request body is too large.");
        byte[] body = new byte[(int) length];
        int offset = 0;
        // read may return fewer bytes than asked for, so this loops until the array is full. With
        // Content-Length 20 and a 12-byte body, the stream ends, read returns -1 and the request
        // gets a 400.
        while (offset < body.length) {
            int read = input.read(body, offset, body.length - offset);
            if (read < 0) throw new RequestException(400, "The request body is shorter than its Content-Length.");
            offset += read;
        }
        request.body = body;
        return request;
    }

    // Header lines are ISO-8859-1 and end in CRLF or LF. Null at the end of the stream.
    public static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int value;
        // Reads one byte at a time so nothing past the newline is consumed, which leaves the body
        // in the stream for readRequest; carriage returns are dropped wherever they appear.
        while ((value = input.read()) >= 0 && value != '\n') {
            // The size is checked before each write, so a line can hold 16385 bytes before the
            // next byte throws.
            if (line.size() > 16384) throw new IOException("Header line too long");
            if (value != '\r') line.write(value);
        }
        // A last line without a newline is still returned, and a blank line gives an empty string,
        // which ends the header loop.
        if (value < 0 && line.size() == 0) return null;
        return line.toString("ISO-8859-1");
    }

    public static void writeResponse(OutputStream output, ClientConnectionHandler.Response response) throws IOException {
        // Content-Length counts UTF-8 bytes, not characters: the body {"a":"é"} is 9 characters
        // but 10 bytes.
        byte[] body = response.body.getBytes(StandardCharsets.UTF_8);
        // Connection: close tells the client the socket closes after this one reply, matching
        // handleConnection.
        String head = "HTTP/1.1 " + response.status + " " + reason(response.status) + "\r\n"
                + "Content-Type: application/json; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        output.write(head.getBytes(StandardCharsets.ISO_8859_1));
        output.write(body);
        output.flush();
    }

    static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 413: return "Payload Too Large";
            // Any other code gets a generic phrase by range, so 401 gives Error and 503 gives
            // Internal Server Error.
            default: return status >= 500 ? "Internal Server Error" : "Error";
        }
    }

    public static final class RequestException extends Exception {
        /**
         * The HTTP status given to the error response built in handleConnection, such as 400 or
         * 413.
         */
        public final int status;

        public RequestException(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
