package app.ui;

import android.os.Handler;
import android.os.Looper;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

/**
 * The app's HTTP clients, built once and shared. All of them share sharedPool except where a
 * caller gives a client its own pool.
 */
public final class ClientFactory {
	public static final IdleConnectionPool sharedPool = new IdleConnectionPool(8, 5L);
	public static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** IPv6-only client for links bound to an IPv6 address; built on first use, under the class lock. */
	public static HttpClient ipv6Client;
	private static final Pattern IP_PARAM = Pattern.compile("[?&]ip=([^&#]*)");
	private static HttpClient defaultClient, ipv4Client, aiClient, listingClient, plainClient;

	private ClientFactory() {
	}

	/** YouTube pages, player API, thumbnails and media. */
	public static synchronized HttpClient defaultClient() {
		if (defaultClient == null) {
			HttpClientBuilder b = new HttpClientBuilder(new OkHttpClient.Builder()
					.connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS));
			b.connectionPool = sharedPool;
			defaultClient = new HttpClient(b);
		}
		return defaultClient;
	}

	/** The default client restricted to IPv4 addresses. */
	public static synchronized HttpClient ipv4Client() {
		if (ipv4Client == null)
			ipv4Client = new HttpClient(defaultClient().newBuilder().apply(new NetworkOption(true)));
		return ipv4Client;
	}

	/** The AI services: uploads of whole audio files and long answers; calls set their own total timeout. */
	public static synchronized HttpClient client() {
		if (aiClient == null) {
			HttpClientBuilder b = defaultClient().newBuilder();
			b.builder.connectTimeout(20, TimeUnit.SECONDS).readTimeout(150, TimeUnit.SECONDS)
					.writeTimeout(150, TimeUnit.SECONDS);
			aiClient = new HttpClient(b);
		}
		return aiClient;
	}

	/** Short lookups such as the model list. */
	public static synchronized HttpClient listingClient() {
		if (listingClient == null) {
			HttpClientBuilder b = defaultClient().newBuilder();
			b.builder.connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS);
			listingClient = new HttpClient(b);
		}
		return listingClient;
	}

	/** File downloads behind redirects (the engine binary on GitHub). */
	public static synchronized HttpClient plainClient() {
		if (plainClient == null) {
			HttpClientBuilder b = defaultClient().newBuilder();
			b.builder.followRedirects(true).followSslRedirects(true).readTimeout(60, TimeUnit.SECONDS);
			plainClient = new HttpClient(b);
		}
		return plainClient;
	}

	/** The client of the address family a media link was issued for, as FormatUtil.isFormatAccessible picks it. */
	public static synchronized HttpClient forUrl(String url) {
		String family = addressFamilyOf(url);
		if ("4".equals(family))
			return ipv4Client();
		if ("6".equals(family)) {
			if (ipv6Client == null) {
				HttpClientBuilder builder = defaultClient().newBuilder();
				builder.connectionPool = new IdleConnectionPool(2, 1L);
				builder.apply(new NetworkOption(false));
				ipv6Client = new HttpClient(builder);
			}
			return ipv6Client;
		}
		return defaultClient();
	}

	/**
	 * The family of the address a googlevideo link is bound to, from its ip= parameter: "6" for an
	 * IPv6 address (a colon, also as %3A), "4" for a dotted IPv4 address, "" otherwise.
	 */
	public static String addressFamilyOf(String url) {
		Matcher m = IP_PARAM.matcher(url == null ? "" : url);
		if (!m.find())
			return "";
		String ip = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
		if (ip.contains(":"))
			return "6";
		return ip.matches("\\d{1,3}(\\.\\d{1,3}){3}") ? "4" : "";
	}
}
