/*
 * Serves every path on a loopback address and a free port, and logs each request as method and
 * URI. It passes path, decoded query and body to answer(); in the query, keys are lower-cased, the
 * last repeat wins and pairs without "=" are dropped. Any exception becomes a 500 carrying its
 * text.
 */
package cn.braverex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base of the stand-in servers: an HttpServer on 127.0.0.1 and a free port, answering every path
 * with answer(); each answer is sent with status 200 (or the given status) and Content-Length.
 */
public abstract class StubServer {
	protected final HttpServer server;
	/** Each request as "METHOD uri", in order. */
	public final List<String> requests = new ArrayList<>();

	protected StubServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + port() + "/" + path;
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange ex) throws IOException {
		byte[] body;
		String type = "text/xml";
		int status = 200;
		try (InputStream in = ex.getRequestBody()) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			in.transferTo(buf);
			synchronized (requests) {
				requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
			}
			Object[] r = answer(ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()), buf.toString(StandardCharsets.UTF_8));
			body = (byte[])r[0];
			type = (String)r[1];
		} catch (Exception e) {
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Query parameters, keys in lower case. */
	static Map<String, String> query(String raw) {
		Map<String, String> m = new TreeMap<>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					m.put(kv.substring(0, i).toLowerCase(), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	/** Returns {body bytes, content type}. */
	protected abstract Object[] answer(String path, Map<String, String> query, String body) throws Exception;

	static Object[] xml(String s) {
		return new Object[] { s.getBytes(StandardCharsets.UTF_8), "text/xml" };
	}
}
