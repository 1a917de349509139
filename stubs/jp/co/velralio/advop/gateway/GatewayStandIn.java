/*
 * Stand-in for the device's REST gateway. The gateway is part of the device and is not rebuilt
 * here: this plain HTTP server on this machine's loopback answers GET /rws/servlet/encoding with
 * {"chunked": <value>} and the status code that its caller sets; an error status comes with an
 * error body of "errors" entries with "messageId" and "message". The manager's code keeps its host
 * name gw.machine.address, which the hosts file of the test run points at this machine.
 */
package jp.co.velralio.advop.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class GatewayStandIn implements HttpHandler {

    public static final int PORT = 54080;

    private final HttpServer server;
    private final AtomicInteger requestCount = new AtomicInteger();
    private volatile int status = 200;
    private volatile String chunked = "enable";

    private GatewayStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/rws/servlet/encoding", this);
        server.start();
    }

    public static GatewayStandIn start() throws IOException {
        return new GatewayStandIn();
    }

    /** Sets the status code and the chunk setting of the answers that follow. */
    public void answer(int status, String chunked) {
        this.status = status;
        this.chunked = chunked;
    }

    public int requestCount() {
        return requestCount.get();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        requestCount.incrementAndGet();
        int code = "GET".equals(exchange.getRequestMethod()) ? status : 405;
        String body = (code / 100 == 2) ? "{\"chunked\":" + JSONObject.quote(chunked) + "}"
                : "{\"errors\":[{\"messageId\":\"E" + code + "\",\"message\":\"status " + code + "\"}]}";
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
