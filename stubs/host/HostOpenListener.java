/*
 * Stand-in for the listener on the emulator's host machine: the x86_64 emulator asks it to open
 * the portal's pages. Run it as a single-file program: java stubs/host/HostOpenListener.java
 * It listens on 127.0.0.1:45829 and, for GET /open-<path>, prints https://portal.example/<path>,
 * hands it to the desktop's browser where there is one, and answers 200.
 */

import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.net.InetSocketAddress;
import java.net.URI;

public class HostOpenListener {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 45829), 0);
        server.createContext("/open-", exchange -> {
            String page = "https://portal.example/" + exchange.getRequestURI().getPath().substring("/open-".length());
            System.out.println("open " + page);
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(page));
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("listening on 127.0.0.1:45829");
    }
}
