// Base of the stand-in servers: an HTTP server on 127.0.0.1 at a free port, which can be switched
// off as the device's network can.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

abstract class StandInServer {

    private HttpServer server;
    private volatile boolean online = true;

    void listen() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Without a network no answer comes: the connection closes unanswered.
            if (online) handle(exchange);
            else exchange.close();
        });
        server.start();
    }

    abstract void handle(HttpExchange exchange) throws IOException;

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Off, as with no network on the device: every request fails. */
    public void setOnline(boolean online) {
        this.online = online;
    }
}
