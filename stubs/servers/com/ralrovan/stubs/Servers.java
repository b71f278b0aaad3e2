/*
 * Stand-in for the two servers that the app calls, run as its own process on this machine:
 * - codes-server.example, HTTPS on 127.0.0.1:443: GET /api/codes.obd serves the codes file given
 *   on the command line (a JSON array of {"c","n","d"}), read anew for each request;
 * - reports.example, HTTP on 127.0.0.1:80: POST /exceptions/ decodes the form body and prints it.
 * Every request is printed as one line. The host names reach 127.0.0.1 through the JVM's hosts
 * file, and the key pair (target/stubs/server.p12) is made by keytool at build time.
 *
 * Run (as root, for the ports): java -cp target/test-classes com.ralrovan.stubs.Servers
 *     stubs/servers/codes.json target/stubs/server.p12
 */
package com.ralrovan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Servers {

    public static void main(String[] args) throws Exception {
        final String codes = args[0];
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpsServer codesServer = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        codesServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        codesServer.createContext("/api/codes.obd", exchange -> {
            log(exchange, "");
            answer(exchange, 200, Files.readAllBytes(Paths.get(codes)));
        });
        HttpServer reportsServer = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        reportsServer.createContext("/exceptions/", exchange -> {
            Map<String, String> form = new TreeMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : body.split("&")) {
                String[] pair = field.split("=", 2);
                if (pair.length == 2) form.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
            }
            log(exchange, " " + form.toString().replace("\n", "\\n"));
            answer(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
        });
        codesServer.start();
        reportsServer.start();
        System.out.println("servers stand-in: https://codes-server.example and http://reports.example on 127.0.0.1");
    }

    private static synchronized void log(HttpExchange exchange, String text) {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + text);
        System.out.flush();
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Starts this stand-in as its own process, its lines going to the log file, and waits until
     * both ports answer.
     */
    public static Process start(String codes, File log) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/test-classes", Servers.class.getName(), codes, "target/stubs/server.p12")
                .redirectErrorStream(true).redirectOutput(log);
        Process process = builder.start();
        for (int port : new int[]{80, 443}) {
            for (int tries = 0; ; tries++) {
                try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
                    break;
                } catch (IOException notYet) {
                    if (tries > 100 || !process.isAlive()) throw new IOException("the servers stand-in did not start");
                    Thread.sleep(50);
                }
            }
        }
        return process;
    }
}
