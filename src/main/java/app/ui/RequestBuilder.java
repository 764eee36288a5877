package app.ui;

import okhttp3.Request;
import okhttp3.RequestBody;

/** Builds one HttpRequest. Every request of the app passes url() below. */
public class RequestBuilder {
	/** Hosts that the system property shortsmaker.hosts can point at another machine. */
	static final String[] HOSTS = {"www.youtube.com", "i.ytimg.com", "generativelanguage.googleapis.com",
			"api.groq.com", "github.com"};

	public final Request.Builder builder = new Request.Builder();

	/**
	 * With the property shortsmaker.hosts set to a base URL such as http://127.0.0.1:8123, a URL
	 * on one of HOSTS goes to base/host/rest instead: https://api.groq.com/openai/v1/x becomes
	 * http://127.0.0.1:8123/api.groq.com/openai/v1/x. Unset, URLs stand.
	 */
	public RequestBuilder url(String url) {
		String base = System.getProperty("shortsmaker.hosts");
		if (base != null && !base.isEmpty())
			for (String host : HOSTS) {
				String prefix = "https://" + host;
				if (url.startsWith(prefix) && (url.length() == prefix.length() || "/?".indexOf(url.charAt(prefix.length())) >= 0)) {
					url = base + "/" + host + url.substring(prefix.length());
					break;
				}
			}
		builder.url(url);
		return this;
	}

	public RequestBuilder header(String name, String value) {
		builder.header(name, value);
		return this;
	}

	/** body is null for GET and HEAD. */
	public RequestBuilder method(String method, RequestBody body) {
		builder.method(method, body);
		return this;
	}

	public HttpRequest build() {
		return new HttpRequest(builder.build());
	}
}
