package com.quadatra.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the file and speech-recognition service (ConfigManager's upload-file and
 * speech-discern URLs, and the download URLs they hand out). Upload keeps the posted bytes and
 * answers their download URL; download serves them back; speech recognition keeps the posted AMR
 * audio, converts it to 16 kHz mono WAV with sox and answers the text Debian's pocketsphinx
 * (en-us) hears in it. The request names its language (the language parameter), but the one model
 * here, en-us, recognises every language. Needs the Debian packages sox, libsox-fmt-base,
 * pocketsphinx and pocketsphinx-en-us.
 *
 * Start: java stubs/server/com/quadatra/stubs/server/FileServer.java <port> <storageDir>
 * main starts the server on 127.0.0.1 and returns; its threads keep the process alive.
 */
public class FileServer {
    private static final String MODEL = "/usr/share/pocketsphinx/model/en-us/";
    private static final AtomicLong counter = new AtomicLong(System.currentTimeMillis());

    private final int port;
    private final File dir;

    private FileServer(int port, File dir) {
        this.port = port;
        this.dir = dir;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File dir = new File(args[1]);
        dir.mkdirs();
        FileServer fs = new FileServer(port, dir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/uploadFile", ex -> fs.handle(ex, false));
        server.createContext("/speechDiscern", ex -> fs.handle(ex, true));
        server.createContext("/download/", fs::download);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("FileServer on 127.0.0.1:" + port + ", files in " + dir.getAbsolutePath());
    }

    /** Upload or speech recognition: both keep the posted file; recognition also transcribes it. */
    private void handle(HttpExchange ex, boolean recognise) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            String name = query(ex.getRequestURI().getRawQuery(), "fileName");
            if (name == null || name.isEmpty()) {
                name = "file";
            }
            // Keep only the last path element and safe characters; the prefix keeps names unique,
            // since the SDK caches downloads by the URL's last segment.
            name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
            String stored = counter.incrementAndGet() + "_" + name;
            File file = new File(dir, stored);
            Files.write(file.toPath(), body);
            String url = "http://127.0.0.1:" + port + "/download/" + stored;
            System.out.println("FileServer stored " + stored + " (" + body.length + " bytes)");
            if (!recognise) {
                json(ex, "{\"result\":0,\"msg\":\"ok\",\"url\":" + quote(url) + "}");
                return;
            }
            String text = recognise(file);
            System.out.println("FileServer recognised " + stored + " (language "
                    + query(ex.getRequestURI().getRawQuery(), "language") + "): " + text);
            json(ex, "{\"result\":0,\"msg\":\"ok\",\"text\":" + quote(text) + ",\"url\":" + quote(url) + "}");
        } catch (Exception e) {
            System.out.println("FileServer error: " + e);
            json(ex, "{\"result\":1,\"msg\":" + quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private void download(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/download/".length());
        File file = new File(dir, name);
        if (name.isEmpty() || name.contains("/") || name.startsWith(".") || !file.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        }
    }

    /** AMR (NB or WB, told by its header) to 16 kHz mono WAV with sox, then pocketsphinx. */
    private String recognise(File amr) throws Exception {
        byte[] head = new byte[9];
        try (InputStream in = Files.newInputStream(amr.toPath())) {
            in.read(head);
        }
        String magic = new String(head, StandardCharsets.ISO_8859_1);
        String type;
        if (magic.startsWith("#!AMR-WB\n")) {
            type = "amr-wb";
        } else if (magic.startsWith("#!AMR\n")) {
            type = "amr-nb";
        } else {
            throw new IOException("not an AMR file");
        }
        File wav = new File(dir, amr.getName() + ".wav");
        run("sox", "-t", type, amr.getPath(), "-r", "16000", "-c", "1", "-b", "16", wav.getPath());
        String out = run("pocketsphinx_continuous", "-infile", wav.getPath(),
                "-hmm", MODEL + "en-us", "-lm", MODEL + "en-us.lm.bin",
                "-dict", MODEL + "cmudict-en-us.dict", "-logfn", "/dev/null");
        wav.delete();
        // One line per utterance; join them into one text.
        return out.trim().replaceAll("\\s*\\n\\s*", " ");
    }

    private static String run(String... cmd) throws Exception {
        File err = File.createTempFile("fileserver", ".err");
        try {
            Process p = new ProcessBuilder(cmd).redirectError(err).start();
            byte[] out = readAll(p.getInputStream());
            if (!p.waitFor(60, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IOException(cmd[0] + " timed out");
            }
            if (p.exitValue() != 0) {
                throw new IOException(cmd[0] + " failed: " + new String(Files.readAllBytes(err.toPath()),
                        StandardCharsets.UTF_8).trim());
            }
            return new String(out, StandardCharsets.UTF_8);
        } finally {
            err.delete();
        }
    }

    private static String query(String rawQuery, String key) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    private static void json(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
