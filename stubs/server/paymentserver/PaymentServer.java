/*
 * Stand-in for the payment service whose execute link WebViewActivity POSTs to; that service is
 * not rebuilt. It serves on 127.0.0.1 at a port it picks, takes the order from the link's path
 * (/orders/<id>/capture), refuses a missing or wrong bearer token, and answers every order unpaid
 * until a test's own call to markPaid pays it. Built with the tests, not with the app.
 */
package paymentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentServer
{
    private final HttpServer server;
    private final String accessToken;
    private final Map<String, String> payerEmails = new ConcurrentHashMap<>();

    public PaymentServer(String accessToken) throws IOException
    {
        this.accessToken = accessToken;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/orders/", this::capture);
        server.start();
    }

    public String executeLink(String orderId)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/orders/" + orderId + "/capture";
    }

    public void markPaid(String orderId, String payerEmail)
    {
        payerEmails.put(orderId, payerEmail);
    }

    public void stop()
    {
        server.stop(0);
    }

    private void capture(HttpExchange exchange) throws IOException
    {
        String[] path = exchange.getRequestURI().getPath().split("/");
        try
        {
            if (path.length != 4 || !"capture".equals(path[3]))
            {
                answer(exchange, 404, new JSONObject().put("message", "No such order"));
            }
            else if (!("Bearer " + accessToken).equals(exchange.getRequestHeaders().getFirst("Authorization")))
            {
                answer(exchange, 401, new JSONObject().put("message", "Access token is missing or invalid"));
            }
            else if (!payerEmails.containsKey(path[2]))
            {
                answer(exchange, 200, new JSONObject().put("id", path[2]).put("status", "PAYER_ACTION_REQUIRED")
                        .put("message", "Order " + path[2] + " has not been approved by the payer"));
            }
            else
            {
                JSONObject capture = new JSONObject().put("id", "CAPTURE-" + path[2]).put("status", "COMPLETED");
                JSONObject unit = new JSONObject().put("payments",
                        new JSONObject().put("captures", new JSONArray().put(capture)));
                answer(exchange, 200, new JSONObject().put("id", path[2]).put("status", "COMPLETED")
                        .put("payer", new JSONObject().put("email_address", payerEmails.get(path[2])))
                        .put("purchase_units", new JSONArray().put(unit)));
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException
    {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
