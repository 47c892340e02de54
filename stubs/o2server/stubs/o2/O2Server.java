// Stand-in for the O2 TV recording service: an in-memory HTTP server on the loopback address that
// answers O2WebService's form posts with the XML that O2ResponseParser reads.
package stubs.o2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class O2Server {
	public static final String ACTIVATION_CODE = "123456";
	public static final int QUOTA_MINUTES = 600, RECORDING_MINUTES = 60;

	private record Recording(String channel, long start) {}
	private record Account(String password, Set<Recording> recordings) {}

	private final SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	private final Map<String, Account> accounts = new HashMap<>();
	private final HttpServer server;

	private O2Server(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static O2Server start(int port) throws IOException {
		return new O2Server(port);
	}

	public String baseUrl() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		String xml = null;
		try {
			xml = answer(exchange.getRequestURI().getPath().substring(1), params);
		} catch (ParseException | RuntimeException e) {
		}
		byte[] body = xml == null ? new byte[0] : ("<response>" + xml + "</response>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(xml == null ? 400 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String answer(String operation, Map<String, String> p) throws ParseException {
		Account account = accounts.get(p.get("login"));
		if (operation.equals("register")) {
			if (account != null)
				return "<part1>-1</part1>";
			if (!ACTIVATION_CODE.equals(p.get("code")))
				return "<part1>-2</part1>";
			accounts.put(p.get("login"), new Account(p.get("password"), new LinkedHashSet<>()));
			return "<part1>0</part1>";
		}
		boolean valid = account != null && account.password().equals(p.get("password"));
		if (operation.equals("validate"))
			return "<valid>" + valid + "</valid>";
		if (operation.equals("record"))
			return "<part1>" + record(valid ? account : null, new Recording(p.get("channel"), time.parse(p.get("start")).getTime())) + "</part1>";
		if (!valid)
			return "<returnCode>-2</returnCode>";
		int free = QUOTA_MINUTES - RECORDING_MINUTES * account.recordings().size();
		if (operation.equals("quota"))
			return "<returnCode>0</returnCode><part1><availableSpaceMinutes>" + free
					+ "</availableSpaceMinutes><quotaMinutes>" + QUOTA_MINUTES + "</quotaMinutes></part1>";
		if (operation.equals("erase"))
			account.recordings().remove(new Recording(p.get("channel"), time.parse(p.get("start")).getTime()));
		else if (!operation.equals("list"))
			return null;
		StringBuilder list = new StringBuilder("<returnCode>0</returnCode><part1>");
		long now = System.currentTimeMillis();
		for (Recording r : account.recordings()) {
			String channel = r.channel().replace("&", "&amp;").replace("<", "&lt;");
			list.append("<programme><expireDate>").append(time.format(new Date(r.start() + 30 * 86400000L)))
					.append("</expireDate><goNetChannel>").append(channel).append("</goNetChannel><programmeName>")
					.append(channel).append("</programmeName><startTime>").append(time.format(new Date(r.start())))
					.append("</startTime><status>").append(r.start() > now ? "planned"
							: r.start() + RECORDING_MINUTES * 60000L > now ? "recording" : "finished")
					.append("</status><watched>false</watched></programme>");
		}
		return list.append("</part1>").toString();
	}

	/** Result codes of O2RecordResultEnum: 0 OK, -2 bad credentials, -8 quota, -9 too late, -11 already planned. */
	private int record(Account account, Recording recording) {
		if (account == null)
			return -2;
		if (account.recordings().contains(recording))
			return -11;
		if (recording.start() + RECORDING_MINUTES * 60000L < System.currentTimeMillis())
			return -9;
		if (account.recordings().size() * RECORDING_MINUTES + RECORDING_MINUTES > QUOTA_MINUTES)
			return -8;
		account.recordings().add(recording);
		return 0;
	}
}
