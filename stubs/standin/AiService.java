/*
 * Answers Groq and Gemini requests on one HttpServer with local rules in place of the services'
 * models. Keys pass on their format alone, and usage limits are kept per key in memory, so they
 * reset when the process restarts. Only Groq's transcriptions endpoint is served, and of Gemini's
 * API only the v1beta model list, single model lookups and generateContent; other paths and model
 * methods get 404 errors. Gemini answers come only for prompt shapes that Answers recognises, and
 * any other prompt gets a 400 error, where the real model would answer it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the two AI services the app calls: Groq's Whisper transcription endpoint and the
 * Gemini API (model list and generateContent). Speech is handed to ffmpeg + pocketsphinx
 * (Speech), prompts are answered by Answers. Limits are read from system properties on every
 * request, so tests can change them while the server runs:
 * standin.groq.maxBytes (25 MB), standin.groq.audioSecondsPerHour (7200),
 * standin.groq.audioWindowSec (3600), standin.groq.requestsPerDay (2000), standin.groq.models,
 * standin.gemini.models, standin.gemini.requestsPerDay and standin.gemini.requestsPerMinute
 * (0 = unlimited).
 */
public final class AiService {
	static final String GROQ_MODELS = "whisper-large-v3,whisper-large-v3-turbo";
	static final String GEMINI_MODELS = "gemini-2.5-flash,gemini-2.5-flash-lite,gemini-2.5-pro,gemini-2.0-flash,"
			+ "gemini-2.0-flash-001,gemini-2.0-flash-lite,gemini-2.0-flash-lite-001,gemini-flash-latest,"
			+ "gemini-flash-lite-latest,gemini-2.5-flash-preview-tts,gemini-2.5-flash-image,gemini-2.0-flash-exp,"
			+ "gemini-embedding-001,text-embedding-004";

	/** Usage in a sliding time window, per key and model. */
	static final class Budget {
		final ArrayDeque<double[]> used = new ArrayDeque<>();

		/** Milliseconds until `amount` more fits under `limit`, or 0 when it fits now. */
		synchronized long waitMs(double amount, double limit, long windowMs, long now) {
			while (!used.isEmpty() && used.peekFirst()[0] + windowMs <= now) used.pollFirst();
			double total = amount + sum();
			if (total <= limit) return 0;
			if (amount > limit) return windowMs;
			for (double[] u : used) {
				total -= u[1];
				if (total <= limit) return (long) (u[0] + windowMs - now);
			}
			return windowMs;
		}

		synchronized double sum() {
			double s = 0;
			for (double[] u : used) s += u[1];
			return s;
		}

		synchronized long resetMs(long windowMs, long now) {
			return used.isEmpty() ? 0 : (long) (used.peekFirst()[0] + windowMs - now);
		}

		synchronized void add(double amount, long now) {
			used.add(new double[]{now, amount});
		}
	}

	static final Map<String, Budget> BUDGETS = new ConcurrentHashMap<>();

	static Budget budget(String name) {
		return BUDGETS.computeIfAbsent(name, k -> new Budget());
	}

	static double prop(String name, double fallback) {
		return Double.parseDouble(System.getProperty(name, String.valueOf(fallback)));
	}

	public static void register(HttpServer server) {
		server.createContext("/api.groq.com/", ex -> handle(ex, true));
		server.createContext("/generativelanguage.googleapis.com/", ex -> handle(ex, false));
	}

	/** Starts the stand-in alone: java standin.AiService [port]. */
	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		register(server);
		server.start();
		System.out.println("AI stand-in on http://127.0.0.1:" + server.getAddress().getPort());
	}

	static void handle(HttpExchange ex, boolean groq) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceFirst("^/[^/]+", "");
			// The whole body is read first, so an early error answer never cuts an upload short.
			byte[] body = ex.getRequestBody().readAllBytes();
			if (groq) groq(ex, path, body);
			else gemini(ex, path, body);
		} catch (Exception e) {
			try {
				if (groq) groqError(ex, 500, e.toString(), "server_error");
				else geminiError(ex, 500, "INTERNAL", "Internal error encountered. (" + e + ")");
			} catch (IOException ignored) {
			}
		} finally {
			ex.close();
		}
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) ex.getResponseBody().write(bytes);
	}

	// ---- Groq ----

	static void groqError(HttpExchange ex, int code, String message, String errorCode) throws IOException {
		JSONObject error = new JSONObject();
		try {
			error.put("message", message).put("type", code >= 500 ? "internal_server_error" : "invalid_request_error").put("code", errorCode);
			send(ex, code, "application/json", new JSONObject().put("error", error).toString());
		} catch (org.json.JSONException e) {
			throw new IOException(e);
		}
	}

	/** Groq's "1h2m3.5s" form of a duration. */
	static String span(long ms) {
		long s = ms / 1000;
		return (s >= 3600 ? s / 3600 + "h" : "") + (s >= 60 ? s / 60 % 60 + "m" : "") + String.format(Locale.US, "%.2fs", ms % 60000 / 1000.0);
	}

	static void groq(HttpExchange ex, String path, byte[] body) throws Exception {
		if (!path.equals("/openai/v1/audio/transcriptions")) {
			groqError(ex, 404, "Unknown request URL: " + ex.getRequestMethod() + " " + path, "unknown_url");
			return;
		}
		if (!ex.getRequestMethod().equals("POST")) {
			groqError(ex, 405, "Method not allowed", "method_not_allowed");
			return;
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String key = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
		// Any key of this shape passes here, whereas Groq accepts only keys issued to an account.
		if (auth == null || !auth.startsWith("Bearer ") || !key.matches("gsk_[A-Za-z0-9]{20,}")) {
			groqError(ex, 401, "Invalid API Key", "invalid_api_key");
			return;
		}
		long now = System.currentTimeMillis();
		// Request-count headers are sent with every answer; the code stores all x-ratelimit-*.
		double perDay = prop("standin.groq.requestsPerDay", 2000);
		Budget requests = budget("groq-requests:" + key);
		long requestWait = requests.waitMs(1, perDay, 86400000L, now);
		ex.getResponseHeaders().set("x-ratelimit-limit-requests", String.valueOf((long) perDay));
		ex.getResponseHeaders().set("x-ratelimit-remaining-requests", String.valueOf((long) Math.max(0, perDay - requests.sum() - 1)));
		ex.getResponseHeaders().set("x-ratelimit-reset-requests", span(Math.max(requestWait, requests.resetMs(86400000L, now))));
		if (requestWait > 0) {
			ex.getResponseHeaders().set("retry-after", String.valueOf(requestWait / 1000 + 1));
			groqError(ex, 429, "Rate limit reached for model in organization on requests per day (RPD): Limit "
					+ (long) perDay + ", Used " + (long) requests.sum() + ", Requested 1. Please try again in " + span(requestWait) + ".", "rate_limit_exceeded");
			return;
		}
		requests.add(1, now);
		Map<String, List<Part>> form = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
		if (form == null) {
			groqError(ex, 400, "request Content-Type isn't multipart/form-data", "invalid_request");
			return;
		}
		// Only an uploaded file is read; a url field, which Groq accepts in place of a file as the
		// error text says, is never looked at, so such a request fails here.
		Part file = one(form, "file");
		String model = text(form, "model", "");
		if (file == null || model.isEmpty()) {
			groqError(ex, 400, file == null ? "file or url must be provided" : "model is required", "invalid_request");
			return;
		}
		long maxBytes = (long) prop("standin.groq.maxBytes", 25 * 1024 * 1024);
		if (file.data.length > maxBytes) {
			groqError(ex, 413, "Request Entity Too Large", "request_too_large");
			return;
		}
		if (!("," + System.getProperty("standin.groq.models", GROQ_MODELS) + ",").contains("," + model + ",")) {
			groqError(ex, 404, "The model `" + model + "` does not exist or you do not have access to it.", "model_not_found");
			return;
		}
		String format = text(form, "response_format", "json");
		if (!format.matches("json|text|verbose_json")) {
			groqError(ex, 400, "response_format must be one of json, text, verbose_json", "invalid_request");
			return;
		}
		Speech speech;
		try {
			speech = Speech.decode(file.data);
		} catch (Speech.BadAudio e) {
			groqError(ex, 400, e.getMessage(), "invalid_request");
			return;
		}
		try {
			// Seconds of audio per hour, counted per key and model.
			double audioLimit = prop("standin.groq.audioSecondsPerHour", 7200);
			long windowMs = (long) (prop("standin.groq.audioWindowSec", 3600) * 1000);
			Budget audio = budget("groq-audio:" + key + ":" + model);
			long audioWait = audio.waitMs(speech.duration, audioLimit, windowMs, now);
			ex.getResponseHeaders().set("x-ratelimit-limit-audio-seconds", String.valueOf((long) audioLimit));
			if (audioWait > 0) {
				ex.getResponseHeaders().set("x-ratelimit-remaining-audio-seconds", String.valueOf((long) Math.max(0, audioLimit - audio.sum())));
				ex.getResponseHeaders().set("retry-after", String.valueOf(audioWait / 1000 + 1));
				groqError(ex, 429, String.format(Locale.US, "Rate limit reached for model `%s` in organization on seconds of audio per hour (ASPH): Limit %d, Used %d, Requested %d. Please try again in %s.",
						model, (long) audioLimit, Math.round(audio.sum()), Math.round(speech.duration), span(audioWait)), "rate_limit_exceeded");
				return;
			}
			audio.add(speech.duration, now);
			ex.getResponseHeaders().set("x-ratelimit-remaining-audio-seconds", String.valueOf((long) Math.max(0, audioLimit - audio.sum())));
			List<Speech.Line> lines = speech.recognize(15);
			send(ex, 200, format.equals("text") ? "text/plain" : "application/json", groqReply(form, model, speech.duration, lines, format));
		} finally {
			speech.delete();
		}
	}

	static String groqReply(Map<String, List<Part>> form, String model, double duration, List<Speech.Line> lines, String format) throws Exception {
		StringBuilder text = new StringBuilder();
		for (Speech.Line line : lines) text.append(' ').append(line.text());
		if (format.equals("text")) return text.toString().trim();
		JSONObject out = new JSONObject().put("text", text.toString().trim());
		if (format.equals("json")) return out.toString();
		// Whisper names the language in full; without a language field this recogniser hears English.
		String lang = text(form, "language", "en");
		out.put("task", "transcribe").put("language", Locale.forLanguageTag(lang).getDisplayLanguage(Locale.ENGLISH)).put("duration", duration);
		List<String> granularities = new ArrayList<>();
		for (Part p : form.getOrDefault("timestamp_granularities[]", new ArrayList<>())) granularities.add(new String(p.data, StandardCharsets.UTF_8));
		// Temperature is only echoed back in each segment and does not change the recognition as
		// it changes Whisper's sampling; a prompt field is never read at all.
		double temperature = Double.parseDouble(text(form, "temperature", "0"));
		JSONArray segments = new JSONArray(), words = new JSONArray();
		for (int i = 0; i < lines.size(); i++) {
			Speech.Line line = lines.get(i);
			double logprob = 0;
			for (Speech.Word w : line.words) {
				logprob += Math.log(Math.max(1e-6, Math.min(1, w.prob)));
				words.put(new JSONObject().put("word", w.text).put("start", round(w.start)).put("end", round(w.end)));
			}
			byte[] utf8 = line.text().getBytes(StandardCharsets.UTF_8);
			// Seek and no_speech_prob are fixed at 0, which Whisper computes per segment, and
			// avg_logprob comes from the recogniser's word probabilities rather than from model
			// token log-probabilities.
			segments.put(new JSONObject().put("id", i).put("seek", 0).put("start", round(line.start())).put("end", round(line.end()))
					.put("text", " " + line.text()).put("temperature", temperature)
					.put("avg_logprob", round(logprob / line.words.size()))
					.put("compression_ratio", round(utf8.length / (double) deflatedSize(utf8))).put("no_speech_prob", 0.0));
		}
		if (granularities.isEmpty() || granularities.contains("segment")) out.put("segments", segments);
		if (granularities.contains("word")) out.put("words", words);
		out.put("x_groq", new JSONObject().put("id", "req_" + UUID.randomUUID().toString().replace("-", "")));
		return out.toString();
	}

	static int deflatedSize(byte[] data) {
		Deflater d = new Deflater();
		d.setInput(data);
		d.finish();
		byte[] buf = new byte[data.length + 64];
		int n = d.deflate(buf);
		d.end();
		return Math.max(1, n);
	}

	static double round(double v) {
		return Math.round(v * 100) / 100.0;
	}

	// ---- multipart ----

	static final class Part {
		final String filename;
		final byte[] data;

		Part(String filename, byte[] data) {
			this.filename = filename;
			this.data = data;
		}
	}

	static Part one(Map<String, List<Part>> form, String name) {
		List<Part> parts = form.get(name);
		return parts == null || parts.isEmpty() ? null : parts.get(0);
	}

	static String text(Map<String, List<Part>> form, String name, String fallback) {
		Part p = one(form, name);
		return p == null ? fallback : new String(p.data, StandardCharsets.UTF_8).trim();
	}

	/** Parses a multipart/form-data body; null when the request is not one. */
	static Map<String, List<Part>> multipart(String type, byte[] body) {
		if (type == null || !type.toLowerCase(Locale.US).startsWith("multipart/form-data")) return null;
		String boundary = type.replaceFirst("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, List<Part>> form = new HashMap<>();
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int headStart = pos + delimiter.length;
			if (headStart + 2 <= body.length && body[headStart] == '-' && body[headStart + 1] == '-') break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd < 0 ? headStart : headEnd);
			if (headEnd < 0 || next < 0) break;
			String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
			String name = head.replaceFirst("(?is).*content-disposition:[^\r\n]*?\\bname=\"([^\"]*)\".*", "$1");
			String filename = head.matches("(?is).*filename=\".*") ? head.replaceFirst("(?is).*filename=\"([^\"]*)\".*", "$1") : null;
			byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next);
			form.computeIfAbsent(name, k -> new ArrayList<>()).add(new Part(filename, data));
			pos = next + 2;
		}
		return form;
	}

	static int indexOf(byte[] data, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i + needle.length <= data.length; i++) {
			for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}

	// ---- Gemini ----

	static void geminiError(HttpExchange ex, int code, String status, String message) throws IOException {
		try {
			send(ex, code, "application/json; charset=UTF-8", new JSONObject().put("error",
					new JSONObject().put("code", code).put("message", message).put("status", status)).toString());
		} catch (org.json.JSONException e) {
			throw new IOException(e);
		}
	}

	static List<String> geminiModels() {
		List<String> models = new ArrayList<>();
		for (String m : System.getProperty("standin.gemini.models", GEMINI_MODELS).split(",")) if (!m.trim().isEmpty()) models.add(m.trim());
		return models;
	}

	/** What a model name supports: embedding models embed, the rest generate. */
	static JSONObject modelInfo(String name) throws Exception {
		boolean embed = name.contains("embedding");
		JSONArray methods = embed ? new JSONArray().put("embedContent").put("countTextTokens")
				: new JSONArray().put("generateContent").put("countTokens").put("createCachedContent").put("batchGenerateContent");
		String version = name.replaceFirst("^gemini-(\\d+(\\.\\d+)?).*", "$1");
		return new JSONObject().put("name", "models/" + name).put("version", version.equals(name) ? "001" : version)
				.put("displayName", name.replace('-', ' ')).put("inputTokenLimit", embed ? 2048 : 1048576)
				.put("outputTokenLimit", embed ? 1 : maxOutput(name)).put("supportedGenerationMethods", methods);
	}

	static int maxOutput(String model) {
		return model.startsWith("gemini-2.0") ? 8192 : 65536;
	}

	static void gemini(HttpExchange ex, String path, byte[] body) throws Exception {
		Map<String, String> query = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) for (String kv : raw.split("&")) {
			String[] p = kv.split("=", 2);
			query.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
		}
		String key = ex.getRequestHeaders().getFirst("x-goog-api-key");
		if (key == null) key = query.get("key");
		if (key == null || key.isEmpty()) {
			geminiError(ex, 401, "UNAUTHENTICATED", "Method doesn't allow unregistered callers (callers without established identity). Please use API Key or other form of API consumer identity to call this API.");
			return;
		}
		// Any key of either shape passes here, whereas Gemini accepts only keys issued to a
		// project.
		if (!key.matches("AIza[0-9A-Za-z_-]{35}|AQ\\.[0-9A-Za-z_.-]{20,}")) {
			geminiError(ex, 400, "INVALID_ARGUMENT", "API key not valid. Please pass a valid API key.");
			return;
		}
		List<String> models = geminiModels();
		if (path.equals("/v1beta/models") && ex.getRequestMethod().equals("GET")) {
			int size = Integer.parseInt(query.getOrDefault("pageSize", "50"));
			int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
			JSONArray list = new JSONArray();
			for (int i = from; i < Math.min(models.size(), from + size); i++) list.put(modelInfo(models.get(i)));
			JSONObject out = new JSONObject().put("models", list);
			if (from + size < models.size()) out.put("nextPageToken", String.valueOf(from + size));
			send(ex, 200, "application/json; charset=UTF-8", out.toString());
			return;
		}
		if (!path.startsWith("/v1beta/models/")) {
			geminiError(ex, 404, "NOT_FOUND", "Requested entity was not found.");
			return;
		}
		String[] target = path.substring("/v1beta/models/".length()).split(":", 2);
		String model = target[0];
		// Every method other than generateContent, such as countTokens or streamGenerateContent,
		// gets 404 here, even though modelInfo lists some of them as supported and the real API
		// serves them.
		if (!models.contains(model) || target.length > 1 && (!target[1].equals("generateContent") || model.contains("embedding"))) {
			geminiError(ex, 404, "NOT_FOUND", "models/" + model + " is not found for API version v1beta, or is not supported for "
					+ (target.length > 1 ? target[1] : "get") + ". Call ListModels to see the list of available models and their supported methods.");
			return;
		}
		if (target.length == 1) {
			send(ex, 200, "application/json; charset=UTF-8", modelInfo(model).toString());
			return;
		}
		if (!ex.getRequestMethod().equals("POST")) {
			geminiError(ex, 405, "INVALID_ARGUMENT", "generateContent takes POST");
			return;
		}
		long now = System.currentTimeMillis();
		double perDay = prop("standin.gemini.requestsPerDay", 0), perMinute = prop("standin.gemini.requestsPerMinute", 0);
		Budget day = budget("gemini-day:" + key + ":" + model), minute = budget("gemini-minute:" + key + ":" + model);
		long dayWait = perDay > 0 ? day.waitMs(1, perDay, 86400000L, now) : 0;
		long minuteWait = perMinute > 0 ? minute.waitMs(1, perMinute, 60000L, now) : 0;
		if (dayWait > 0 || minuteWait > 0) {
			boolean daily = dayWait > 0;
			if (!daily) ex.getResponseHeaders().set("retry-after", String.valueOf(minuteWait / 1000 + 1));
			geminiError(ex, 429, "RESOURCE_EXHAUSTED", String.format(Locale.US, "You exceeded your current quota, please check your plan and billing details.\n"
							+ "* Quota exceeded for metric: generativelanguage.googleapis.com/generate_content_free_tier_requests, limit: %d, model: %s (%s)\nPlease retry in %.1fs.",
					(long) (daily ? perDay : perMinute), model, daily ? "GenerateRequestsPerDayPerProjectPerModel-FreeTier" : "GenerateRequestsPerMinutePerProjectPerModel-FreeTier",
					(daily ? dayWait : minuteWait) / 1000.0));
			return;
		}
		day.add(1, now);
		minute.add(1, now);
		JSONObject request;
		try {
			request = new JSONObject(new String(body, StandardCharsets.UTF_8));
		} catch (org.json.JSONException e) {
			geminiError(ex, 400, "INVALID_ARGUMENT", "Invalid JSON payload received. " + e.getMessage());
			return;
		}
		JSONObject config = request.optJSONObject("generationConfig");
		if (config == null) config = new JSONObject();
		String invalid = checkConfig(model, config);
		if (invalid != null) {
			geminiError(ex, 400, "INVALID_ARGUMENT", invalid);
			return;
		}
		StringBuilder prompt = new StringBuilder();
		byte[] audio = null;
		JSONArray contents = request.optJSONArray("contents");
		for (int c = 0; contents != null && c < contents.length(); c++) {
			JSONArray parts = contents.getJSONObject(c).optJSONArray("parts");
			for (int p = 0; parts != null && p < parts.length(); p++) {
				JSONObject part = parts.getJSONObject(p);
				prompt.append(part.optString("text", ""));
				JSONObject inline = part.optJSONObject("inlineData");
				if (inline != null && inline.optString("mimeType").matches("(audio|video)/.*")) {
					// Only the last audio or video part is kept, and images and other inline or
					// file data are dropped, where Gemini reads every part of the request.
					audio = Base64.getDecoder().decode(inline.optString("data"));
				}
			}
		}
		if (prompt.length() == 0 && audio == null) {
			geminiError(ex, 400, "INVALID_ARGUMENT", "* GenerateContentRequest.contents: contents is not specified");
			return;
		}
		String answer;
		try {
			// The response schema shapes only clip answers; every other answer ignores it, unlike
			// Gemini, which makes any JSON answer fit the schema.
			answer = answer(prompt.toString(), audio, config.optJSONObject("responseSchema"));
		} catch (Speech.BadAudio e) {
			geminiError(ex, 400, "INVALID_ARGUMENT", "Request contains an invalid argument. (" + e.getMessage() + ")");
			return;
		}
		if (answer == null) {
			geminiError(ex, 400, "INVALID_ARGUMENT", "The stand-in cannot answer this kind of prompt.");
			return;
		}
		// About 4 characters a token; an answer over maxOutputTokens is cut off as the real one is.
		int maxTokens = config.optInt("maxOutputTokens", maxOutput(model));
		String finish = "STOP";
		if (answer.length() / 4 > maxTokens) {
			answer = answer.substring(0, maxTokens * 4);
			finish = "MAX_TOKENS";
		}
		JSONObject candidate = new JSONObject().put("content", new JSONObject().put("parts", new JSONArray()
				.put(new JSONObject().put("text", answer))).put("role", "model")).put("finishReason", finish).put("index", 0);
		// Audio is counted as one token per 1000 bytes of file, where Gemini counts audio tokens
		// by its playing time, so the same sound in a different encoding gives a different count
		// here.
		int promptTokens = prompt.length() / 4 + (audio == null ? 0 : audio.length / 1000);
		JSONObject usage = new JSONObject().put("promptTokenCount", promptTokens).put("candidatesTokenCount", answer.length() / 4)
				.put("totalTokenCount", promptTokens + answer.length() / 4);
		send(ex, 200, "application/json; charset=UTF-8", new JSONObject().put("candidates", new JSONArray().put(candidate))
				.put("usageMetadata", usage).put("modelVersion", model).put("responseId", UUID.randomUUID().toString()).toString());
	}

	/** The generationConfig checks the code retries around: thinking settings and schema types. */
	static String checkConfig(String model, JSONObject config) {
		JSONObject thinking = config.optJSONObject("thinkingConfig");
		if (thinking != null) {
			if (thinking.has("thinkingLevel") && !model.startsWith("gemini-3")) {
				return "Thinking level is not supported for this model.";
			}
			if (thinking.has("thinkingBudget") && (model.startsWith("gemini-2.0") || model.contains("pro") && thinking.optInt("thinkingBudget") == 0)) {
				return model.contains("pro") ? "Budget 0 is invalid. This model only works in thinking mode." : "Thinking is not supported by this model.";
			}
		}
		JSONObject schema = config.optJSONObject("responseSchema");
		if (schema != null && !config.optString("responseMimeType").equals("application/json")) {
			return "responseSchema is only supported with responseMimeType application/json";
		}
		String bad = schema == null ? null : badSchemaType(schema);
		return bad == null ? null : "Invalid value at 'generation_config.response_schema' (type.googleapis.com/google.ai.generativelanguage.v1beta.Schema), \"" + bad + "\"";
	}

	static String badSchemaType(JSONObject schema) {
		String type = schema.optString("type", "");
		if (!type.matches("STRING|NUMBER|INTEGER|BOOLEAN|ARRAY|OBJECT")) return type;
		JSONObject items = schema.optJSONObject("items");
		if (items != null && badSchemaType(items) != null) return badSchemaType(items);
		JSONObject props = schema.optJSONObject("properties");
		JSONArray names = props == null ? null : props.names();
		for (int i = 0; names != null && i < names.length(); i++) {
			JSONObject p = props.optJSONObject(names.optString(i));
			String bad = p == null ? names.optString(i) : badSchemaType(p);
			if (bad != null) return bad;
		}
		return null;
	}

	/** The answer text for one request, by what its prompt asks; null when it asks for nothing known. */
	static String answer(String prompt, byte[] audio, JSONObject schema) throws Exception {
		// With audio present the answer is always the transcript rows, whatever the prompt text
		// asks for.
		if (audio != null) {
			Speech speech = Speech.decode(audio);
			try {
				// Segments of about 10 s at most, as the transcript prompt asks.
				JSONArray out = new JSONArray();
				for (Speech.Line line : speech.recognize(10)) {
					out.put(new JSONObject().put("s", round(line.start())).put("e", round(line.end())).put("t", line.text()));
				}
				return out.toString();
			} finally {
				speech.delete();
			}
		}
		if (prompt.contains("\"end_phrase\"")) return Answers.endings(prompt).toString();
		if (prompt.contains("TRANSCRIPT (line number")) return Answers.clips(prompt, schema).toString();
		int list = prompt.lastIndexOf("\n[");
		JSONArray items = list < 0 ? null : new JSONArray(prompt.substring(list + 1));
		if (items == null) return null;
		if (prompt.startsWith("Translate each item")) return items.toString();
		if (prompt.contains("in Hindi Devanagari script")) return Answers.convert(items, true).toString();
		if (prompt.startsWith("Transliterate each item")) return Answers.convert(items, false).toString();
		return null;
	}
}
