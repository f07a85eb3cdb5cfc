/*
 * Stands in for the two servers the app names, on 127.0.0.1:
 * - the product server, https://downloads.example/data/painttester/walmart.db (port 443), serving a
 *   database file over HTTPS with the self-signed certificate in stubs/server/replacement.p12
 *   (made by: keytool -genkeypair -keystore replacement.p12 -storetype PKCS12 -storepass changeit
 *   -alias replacement -keyalg EC -dname CN=downloads.example
 *   -ext SAN=dns:downloads.example,dns:reports.example -validity 36500);
 * - the error-report server, http://reports.example/cgi-bin/android_error_reporter.php (port 80),
 *   taking the POSTed form; each report is printed and appended to a file.
 * Run from the repository root: java stubs/server/replacement/ReplacementServer.java [db [reports]]
 * (defaults src/main/assets/walmart.db and target/reports.txt). The app's JVM then needs
 * -Djdk.net.hosts.file=stubs/server/hosts -Djavax.net.ssl.trustStore=stubs/server/replacement.p12
 * -Djavax.net.ssl.trustStorePassword=changeit
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReplacementServer {
    /** The file served as the product database; a missing file answers 404. */
    public volatile File db;
    public final BlockingQueue<Map<String, String>> reports = new LinkedBlockingQueue<>();
    private final File reportFile;
    private final HttpsServer https;
    private final HttpServer http;

    public ReplacementServer(File db, File reportFile) throws Exception {
        this.db = db;
        this.reportFile = reportFile;
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/replacement.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/data/painttester/walmart.db", this::serveDb);
        http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        http.createContext("/cgi-bin/android_error_reporter.php", this::takeReport);
        https.start();
        http.start();
    }

    private void serveDb(HttpExchange exchange) throws IOException {
        File file = db;
        System.out.println("GET walmart.db: " + (file.isFile() ? "serving " + file : "404"));
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        }
        exchange.close();
    }

    private void takeReport(HttpExchange exchange) throws IOException {
        Map<String, String> report = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            report.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                    field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
        }
        StringBuilder text = new StringBuilder("== report\n");
        report.forEach((name, value) -> text.append(name).append(": ").append(value).append('\n'));
        System.out.print(text);
        if (reportFile != null) {
            reportFile.getAbsoluteFile().getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(reportFile, true)) {
                writer.write(text.toString());
            }
        }
        reports.add(report);
        exchange.sendResponseHeaders(200, 2);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write("OK".getBytes(StandardCharsets.US_ASCII));
        }
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        File db = new File(args.length > 0 ? args[0] : "src/main/assets/walmart.db");
        File reportFile = new File(args.length > 1 ? args[1] : "target/reports.txt");
        new ReplacementServer(db, reportFile);
        System.out.println("serving " + db + " at https://downloads.example/data/painttester/walmart.db;"
                + " reports go to " + reportFile);
    }
}
