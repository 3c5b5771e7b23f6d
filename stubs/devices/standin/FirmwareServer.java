// Stand-in for the firmware server: a small HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1,
// on a free port, serving for model 7 what AndroidFwManager asks for. Its answers are computed
// from the packages a run adds: /blepowermeter/firmware/list (a JSON array, newest first, of
// {"version", "link"}), each link a zip holding application.zip and, for a package with a
// bootloader, boot_update.zip, and /blepowermeter/firmware/64/latest ({"version"}). Beta packages
// are served only to a request with a non-empty bearer token; anything else is 404.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FirmwareServer {
    static final String BASE = "/blepowermeter/firmware/";

    static final class Package {
        final int version;
        final boolean beta;
        final boolean bootloader;

        Package(int version, boolean beta, boolean bootloader) {
            this.version = version;
            this.beta = beta;
            this.bootloader = bootloader;
        }
    }

    private final HttpServer server;
    private final List<Package> packages = new ArrayList<>();

    public FirmwareServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to point the app's FIRMWARE_SERVER_URL at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void add(int version, boolean beta, boolean bootloader) {
        packages.add(new Package(version, beta, bootloader));
    }

    public void stop() {
        server.stop(0);
    }

    /** The packages this request may see, newest first. */
    private synchronized List<Package> visible(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        boolean signedIn = auth != null && auth.startsWith("Bearer ") && auth.length() > "Bearer ".length();
        List<Package> list = new ArrayList<>();
        for (Package p : packages) {
            if (!p.beta || signedIn) list.add(p);
        }
        list.sort((a, b) -> b.version - a.version);
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        List<Package> list = visible(exchange);
        byte[] body = null;
        if (path.equals(BASE + "list")) {
            StringBuilder json = new StringBuilder("[");
            for (Package p : list) {
                if (json.length() > 1) json.append(',');
                json.append(String.format("{\"version\":%d,\"link\":\"%s%s%d.zip\"}", p.version, url(), BASE, p.version));
            }
            body = json.append(']').toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals(BASE + "64/latest") && !list.isEmpty()) {
            body = String.format("{\"version\":%d}", list.get(0).version).getBytes(StandardCharsets.UTF_8);
        } else {
            for (Package p : list) {
                if (path.equals(BASE + p.version + ".zip")) body = packageZip(p);
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    static byte[] packageZip(Package p) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            entry(out, "application.zip", zip("application.bin", "application " + p.version));
            if (p.bootloader) entry(out, "boot_update.zip", zip("bootloader.bin", "bootloader for " + p.version));
        }
        return zip.toByteArray();
    }

    static byte[] zip(String name, String content) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            entry(out, name, content.getBytes(StandardCharsets.UTF_8));
        }
        return zip.toByteArray();
    }

    static void entry(ZipOutputStream out, String name, byte[] data) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(data);
        out.closeEntry();
    }
}
