// Stand-in for the emulator host's page-open listener: java stubs/host/HostOpenListener.java
import com.sun.net.httpserver.HttpServer;
import java.awt.Desktop;
import java.net.*;

public class HostOpenListener {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 45829), 0);
        server.createContext("/open-", exchange -> {
            URI page = URI.create("https://portal.example/" + exchange.getRequestURI().getPath().substring(6));
            System.out.println("open " + page);
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) Desktop.getDesktop().browse(page);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }
}
