package cn.braverex.stubs;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stands in, as the JVM's HTTP proxy (http.proxyHost/http.proxyPort), for the hosts the code
 * names itself: the dynamic-IP register page (/register.html answers the address it was given)
 * and the local search service (/ajax/services/search/local answers two places named after the
 * query q and the page start, at the sll point or 0,0).
 */
public class WebStub extends StubServer {
	private final String address;

	public WebStub(String address) throws java.io.IOException {
		super();
		this.address = address;
	}

	@Override
	protected Object[] answer(String path, Map<String, String> q, String body) {
		if (path.endsWith("/register.html"))
			return new Object[] { address.getBytes(StandardCharsets.UTF_8), "text/plain" };
		String[] ll = q.getOrDefault("sll", "0,0").split(",");
		int start = Integer.parseInt(q.getOrDefault("start", "0"));
		StringBuilder sb = new StringBuilder("{\"responseData\":{\"results\":[");
		for (int i = 0; i < 2; i++)
			sb.append(i > 0 ? "," : "").append(String.format(
					"{\"lat\":\"%s\",\"lng\":\"%s\",\"titleNoFormatting\":\"%s %d\",\"streetAddress\":\"\",\"city\":\"\",\"region\":\"\",\"country\":\"\",\"phoneNumbers\":[{\"number\":\"%d\"}]}",
					ll[0], ll[1], q.get("q").replace("\"", "'"), start + i, start + i));
		return new Object[] { sb.append("]}}").toString().getBytes(StandardCharsets.UTF_8), "application/json" };
	}
}
