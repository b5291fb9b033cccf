package pay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import school.SchoolServer;

/**
 * STAND-IN for the payment service that AlipayActivity asks (the app's pay_url setting); billing
 * is not rebuilt here. It records each trade it is asked about and answers unpaid; only a test's
 * own call to setPaid may make it answer paid.
 */
public class PaymentService implements HttpHandler {
	private boolean paid = false;
	/** The trade numbers asked about, in order. */
	public final List<String> trades = new ArrayList<>();

	public synchronized void setPaid(boolean answerPaid) {
		paid = answerPaid;
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, Object> form = SchoolServer.readForm(exchange);
		String reply;
		synchronized (this) {
			trades.add((String) form.get("tradeno"));
			reply = "{\"errcode\":\"0\",\"paid\":\"" + (paid ? "Y" : "N") + "\"}";
		}
		SchoolServer.send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
	}
}
