/*
 * Picks a playable media format for a video, preferring audio-only streams, and fetches the format
 * lists it chooses from. Lists come either from the downloader's JSON dump (fetchVideoInfo) or
 * from a direct player request: fetchVisitorData runs first, then fetchInnertubePlayer, whose
 * answer parsePlayerResponse reshapes into the field layout that selectBestFormat reads
 * (format_id, url, protocol, ext, vcodec, acodec, tbr, abr, language, format_note).
 * selectBestFormat ranks formats into four tiers, and selectFormatExcluding re-runs that ranking
 * without a rejected format. isFormatAccessible checks a chosen URL with one-byte range requests.
 * The only shared mutable state is the lazily built ClientFactory.ipv6Client.
 */
package app.ui;

import com.yausername.youtubedl_android.YoutubeDLRequest;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FormatUtil {
    /**
     * Matches a double-quoted token that starts with Cg and has at least 20 more letters, digits,
     * underscores, percent signs or hyphens; fetchVisitorData falls back to it when the page has
     * no VISITOR_DATA field.
     */
    public static final Pattern CG_TOKEN_PATTERN = Pattern.compile("\"(Cg[A-Za-z0-9_%\\-]{20,})\"");

    /**
     * Returns null when info has no formats array or nothing qualifies. Otherwise it returns a
     * FormatSelection whose first argument is the tier: 1 for direct HTTP audio-only, 2 for HLS
     * audio-only, 3 for an HTTP format with video and 4 for HLS video. A lower tier is tried only
     * when every higher one is empty.
     */
    public static FormatSelection selectBestFormat(JSONObject info) {
        FormatSelection selection;
        JSONArray formats = info.optJSONArray("formats");
        if (formats == null) {
            return null;
        }
        JSONArray directFormats = info.optJSONArray("formats");
        JSONObject bestAudio = null;
        if (directFormats != null) {
            String language = FormatFilter.pickLanguage(info, YoutubeDownloader.preferredLanguage);
            boolean hasLanguage = FormatFilter.hasLanguage(info, language);
            // The lowest score wins, so the smallest acceptable audio stream is chosen, not the
            // richest one.
            double bestScore = Double.MAX_VALUE;
            for (int i = 0; i < directFormats.length(); i++) {
                JSONObject format = directFormats.optJSONObject(i);
                if (format != null) {
                    String url = format.optString("url", "");
                    String protocol = format.optString("protocol", "https");
                    String vcodec = format.optString("vcodec", "none");
                    String acodec = format.optString("acodec", "none");
                    // Accepts only plain http(s) URLs with no video codec and a real audio codec.
                    // Any format whose note mentions drc is dropped; parsePlayerResponse writes
                    // that marker.
                    if (url.startsWith("http") && (protocol.equals("https") || protocol.equals("http")) && (("none".equals(vcodec) || vcodec.isEmpty()) && !"none".equals(acodec) && !acodec.isEmpty() && !format.optString("format_note", "").toLowerCase(Locale.US).contains("drc"))) {
                        if (FormatFilter.matchesLanguage(language, format, hasLanguage)) {
                            double bitrate = format.optDouble("abr", format.optDouble("tbr", 0.0d));
                            // Skips bitrates strictly between 0 and 32. A missing or zero bitrate
                            // passes this check and is then scored as 1000, so a known ordinary
                            // bitrate beats an unknown one.
                            if (!(bitrate > 0.0d) || !(bitrate < 32.0d)) {
                                String ext = format.optString("ext", "");
                                if (ext.equals("m4a") || ext.equals("webm") || ext.equals("mp4") || ext.equals("opus")) {
                                    if (!(bitrate > 0.0d)) {
                                        bitrate = 1000.0d;
                                    }
                                    // URLs tagged with one of the listed clients get a 100000
                                    // penalty, and sample rates below 32000 get another 10000, so
                                    // they win only when nothing else is left. Example: abr 128 at
                                    // 48000 Hz scores 128, while abr 48 from an IOS-tagged URL
                                    // scores 100048, so the 128 stream is picked.
                                    double score = bitrate + (isSpecialClientFormat(format) ? 100000 : 0);
                                    int sampleRate = format.optInt("asr", 0);
                                    if (sampleRate > 0 && sampleRate < 32000) {
                                        score += 10000.0d;
                                    }
                                    // The comparison is strict, so on a tie the earlier format in
                                    // the list is kept.
                                    if (score < bestScore) {
                                        bestScore = score;
                                        bestAudio = format;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (bestAudio != null) {
            selection = new FormatSelection(1, bestAudio);
        } else {
            String language = FormatFilter.pickLanguage(info, YoutubeDownloader.preferredLanguage);
            boolean hasLanguage = FormatFilter.hasLanguage(info, language);
            JSONObject hlsAudio = null;
            JSONObject httpVideo = null;
            JSONObject hlsVideo = null;
            for (int i = 0; i < formats.length(); i++) {
                JSONObject format = formats.optJSONObject(i);
                if (format != null) {
                    String acodec = format.optString("acodec", "none");
                    // Formats that carry video skip the language filter. Only audio-only
                    // candidates have to match the picked language.
                    if (!acodec.isEmpty() && !"none".equals(acodec) && !format.optString("format_note", "").toLowerCase(Locale.US).contains("drc") && (hasVideoCodec(format) || FormatFilter.matchesLanguage(language, format, hasLanguage))) {
                        if (!hasVideoCodec(format)) {
                            if (isHlsFormat(format)) {
                                double bitrate = format.optDouble("abr", format.optDouble("tbr", 0.0d));
                                if (!(bitrate > 0.0d) || !(bitrate < 32.0d)) {
                                    // Among HLS audio-only formats, the one with the lowest
                                    // estimateBitrate is kept. Bitrates between 0 and 32 are
                                    // skipped here as well.
                                    if (hlsAudio == null || estimateBitrate(format) < estimateBitrate(hlsAudio)) {
                                        hlsAudio = format;
                                    }
                                }
                            }
                        } else if (isHttpFormat(format)) {
                            if (httpVideo == null) {
                                httpVideo = format;
                            } else {
                                boolean special = isSpecialClientFormat(format);
                                boolean currentSpecial = isSpecialClientFormat(httpVideo);
                                // When exactly one of the two is a special-client format, the
                                // other one wins. Otherwise the lower estimated bitrate wins.
                                if (special != currentSpecial ? !special : estimateBitrate(format) < estimateBitrate(httpVideo)) {
                                    httpVideo = format;
                                }
                            }
                        } else if (isHlsFormat(format) && (format.optInt("height", 0) <= 0 || format.optInt("height", 0) >= 144)) {
                            if (hlsVideo == null || estimateBitrate(format) < estimateBitrate(hlsVideo)) {
                                hlsVideo = format;
                            }
                        }
                    }
                }
            }
            // Tier order: HLS audio, then HTTP video, then HLS video. The language info below is
            // attached to whichever is returned.
            if (hlsAudio != null) {
                selection = new FormatSelection(2, hlsAudio);
            } else if (httpVideo != null) {
                selection = new FormatSelection(3, httpVideo);
            } else if (hlsVideo != null) {
                selection = new FormatSelection(4, hlsVideo);
            } else {
                selection = null;
            }
        }
        if (selection != null) {
            selection.languageInfo = FormatFilter.pickLanguage(info, YoutubeDownloader.preferredLanguage);
        }
        return selection;
    }

    /**
     * Works on a deep copy made by reparsing info's text, so the caller's object keeps all its
     * formats. A format is dropped only when both its format_id and its url equal the excluded
     * one's. Any failure, including a null info or excluded, yields null. A missing formats array
     * becomes an empty one, which also gives null.
     */
    public static FormatSelection selectFormatExcluding(JSONObject info, JSONObject excluded) {
        try {
            JSONObject copy = new JSONObject(info.toString());
            JSONArray formats = copy.optJSONArray("formats");
            JSONArray remaining = new JSONArray();
            String excludedId = excluded.optString("format_id");
            String excludedUrl = excluded.optString("url");
            for (int i = 0; formats != null && i < formats.length(); i++) {
                JSONObject format = formats.optJSONObject(i);
                if (format != null && (!excludedId.equals(format.optString("format_id")) || !excludedUrl.equals(format.optString("url")))) {
                    remaining.put(format);
                }
            }
            copy.put("formats", remaining);
            return selectBestFormat(copy);
        } catch (Exception unused) {
            return null;
        }
    }

    public static boolean hasVideoCodec(JSONObject format) {
        String vcodec = format.optString("vcodec", "none");
        // An absent, empty or "none" vcodec counts as no video, which marks an audio-only format.
        return (vcodec.isEmpty() || "none".equals(vcodec)) ? false : true;
    }

    /**
     * Throws, unchecked through sneakyThrow, when playabilityStatus.status is not OK. The message
     * is "STATUS: reason", or "no playability" when the status is missing, or "no streams" when
     * streamingData is absent. On success it returns an object with formats and, when videoDetails
     * exists, title, duration and id.
     */
    public static JSONObject parsePlayerResponse(JSONObject response) {
        try {
            JSONObject playability = response.optJSONObject("playabilityStatus");
            String status = playability == null ? "" : playability.optString("status", "");
            if (!"OK".equals(status)) {
                throw new Exception(status.isEmpty() ? "no playability" : StringBuild.startWith(status, ": ").append(playability.optString("reason", "")).toString());
            }
            JSONObject streamingData = response.optJSONObject("streamingData");
            if (streamingData == null) {
                throw new Exception("no streams");
            }
            JSONObject videoDetails = response.optJSONObject("videoDetails");
            JSONObject result = new JSONObject();
            JSONArray formatList = new JSONArray();
            // One headers object is put into every produced format, so all formats share the same
            // instance.
            JSONObject headers = new JSONObject().put("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 15_7_3) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/26.0 Safari/605.1.15");
            // Muxed entries are read first, then adaptive ones. Entries without a url are skipped.
            for (String key : new String[]{"formats", "adaptiveFormats"}) {
                JSONArray streams = streamingData.optJSONArray(key);
                if (streams != null) {
                    for (int i = 0; i < streams.length(); i++) {
                        JSONObject stream = streams.optJSONObject(i);
                        if (stream != null && stream.has("url")) {
                            String mimeType = stream.optString("mimeType", "");
                            int codecsIndex = mimeType.indexOf("codecs=\"");
                            // Takes the text between codecs=" and the next quote. Example:
                            // video/mp4; codecs="avc1.4d401e, mp4a.40.2" gives "avc1.4d401e,
                            // mp4a.40.2". Math.max keeps the end index from going below the start
                            // when no closing quote exists; the substring is then empty.
                            String codecs = codecsIndex >= 0 ? mimeType.substring(codecsIndex + 8, Math.max(codecsIndex + 8, mimeType.indexOf('"', codecsIndex + 8))) : "";
                            boolean isAudio = mimeType.startsWith("audio/");
                            // Entries from the formats list carry both tracks, so only they take a
                            // second codec as acodec.
                            boolean isMuxed = "formats".equals(key);
                            String[] codecParts = codecs.split(",\\s*");
                            JSONObject format = new JSONObject();
                            format.put("format_id", String.valueOf(stream.optInt("itag")));
                            format.put("url", stream.optString("url"));
                            format.put("protocol", "https");
                            // audio/mp4 maps to m4a, any webm type maps to webm, and everything
                            // else maps to mp4.
                            format.put("ext", mimeType.startsWith("audio/mp4") ? "m4a" : (mimeType.startsWith("audio/webm") || mimeType.startsWith("video/webm")) ? "webm" : "mp4");
                            format.put("vcodec", isAudio ? "none" : codecParts[0]);
                            // Adaptive video entries always get acodec "none", so selectBestFormat
                            // never considers them. It only picks video that comes with audio.
                            format.put("acodec", isAudio ? codecParts[0] : (isMuxed && codecParts.length > 1) ? codecParts[1] : "none");
                            // Prefers averageBitrate over bitrate and divides by 1000; for
                            // example, 129500 becomes 129.5. Both fields absent gives 0. Audio
                            // entries also store this value as abr.
                            double bitrate = stream.optDouble("averageBitrate", stream.optDouble("bitrate", 0.0d)) / 1000.0d;
                            format.put("tbr", bitrate);
                            if (isAudio) {
                                format.put("abr", bitrate);
                            }
                            if (stream.has("width")) {
                                format.put("width", stream.optInt("width"));
                            }
                            if (stream.has("height")) {
                                format.put("height", stream.optInt("height"));
                            }
                            if (stream.has("fps")) {
                                format.put("fps", stream.optInt("fps"));
                            }
                            long contentLength = 0;
                            // contentLength is read as a string. A value that cannot be parsed
                            // leaves 0, and filesize is then omitted.
                            try {
                                contentLength = Long.parseLong(stream.optString("contentLength", "0"));
                            } catch (Exception unused) {
                            }
                            if (contentLength > 0) {
                                format.put("filesize", contentLength);
                            }
                            if (isAudio && stream.has("audioSampleRate")) {
                                try {
                                    format.put("asr", Integer.parseInt(stream.optString("audioSampleRate")));
                                } catch (Exception unused2) {
                                }
                            }
                            JSONObject audioTrack = stream.optJSONObject("audioTrack");
                            boolean isDrc = stream.has("isDrc") && stream.optBoolean("isDrc");
                            if (audioTrack != null) {
                                String displayName = audioTrack.optString("displayName", "");
                                String trackId = audioTrack.optString("id", "");
                                // Keeps only the part of the track id before its first dot, so
                                // "en.4" becomes "en".
                                if (trackId.contains(".")) {
                                    trackId = trackId.substring(0, trackId.indexOf('.'));
                                }
                                boolean isDefault = audioTrack.optBoolean("audioIsDefault", false);
                                Locale locale = Locale.US;
                                boolean isOriginal = displayName.toLowerCase(locale).contains("original");
                                boolean isDescriptive = displayName.toLowerCase(locale).contains("descriptive");
                                if (!trackId.isEmpty()) {
                                    // Descriptive tracks get a -desc suffix so they stay distinct
                                    // from the plain track in the same language.
                                    format.put("language", isDescriptive ? trackId.concat("-desc") : trackId);
                                }
                                // Ranks tracks as original 10, default 5, other -1, descriptive
                                // -10. original is checked first, so an original track that is
                                // also the default gets 10.
                                format.put("language_preference", isOriginal ? 10 : isDefault ? 5 : isDescriptive ? -10 : -1);
                                // Example: display name "English" on the default track with isDrc
                                // set gives "English (default), drc", which selectBestFormat then
                                // discards.
                                format.put("format_note", displayName + (isDefault ? " (default)" : "") + (isDrc ? ", drc" : ""));
                                // Non-default tracks get the track id appended, so several audio
                                // tracks sharing one itag keep distinct format ids. Example: itag
                                // 251 with track "de" becomes "251-de"; with an empty track id it
                                // becomes "251-x".
                                if (!isDefault) {
                                    StringBuilder idBuilder = new StringBuilder().append(format.optString("format_id")).append("-");
                                    if (trackId.isEmpty()) {
                                        trackId = "x";
                                    }
                                    idBuilder.append(trackId);
                                    format.put("format_id", idBuilder.toString());
                                }
                            } else if (isDrc) {
                                // A drc stream without audioTrack data is still marked, so the drc
                                // filter in selectBestFormat catches it too.
                                format.put("format_note", "drc");
                            }
                            format.put("http_headers", headers);
                            formatList.put(format);
                        }
                    }
                }
            }
            result.put("formats", formatList);
            if (videoDetails != null) {
                result.put("title", videoDetails.optString("title", ""));
                try {
                    // An unparsable lengthSeconds leaves duration out instead of failing the whole
                    // parse.
                    result.put("duration", Double.parseDouble(videoDetails.optString("lengthSeconds", "0")));
                } catch (Exception unused3) {
                }
                result.put("id", videoDetails.optString("videoId", ""));
            }
            return result;
        } catch (Throwable thrown) {
            // Rethrows checked exceptions unwrapped, so callers get the original exception even
            // though this method declares none.
            throw sneakyThrow(thrown);
        }
    }

    public static boolean isHlsFormat(JSONObject format) {
        // Treats a format as HLS when its protocol starts with m3u8 or its URL contains .m3u8
        // anywhere.
        return format.optString("protocol", "").startsWith("m3u8") || format.optString("url", "").contains(".m3u8");
    }

    public static boolean isHttpFormat(JSONObject format) {
        String protocol = format.optString("protocol", "https");
        // A missing protocol defaults to https, so only the URL scheme decides for formats without
        // that field.
        return format.optString("url", "").startsWith("http") && (protocol.equals("https") || protocol.equals("http"));
    }

    /**
     * Reads the c= query parameter of the URL. For example, "...&c=IOS&..." yields IOS and returns
     * true. A URL with no such parameter yields "" and returns false.
     */
    public static boolean isSpecialClientFormat(JSONObject format) {
        String url = format.optString("url");
        String client = "";
        if (url != null) {
            Matcher matcher = Pattern.compile("[?&]c=([A-Z_0-9]+)").matcher(url);
            if (matcher.find()) {
                client = matcher.group(1);
            }
        }
        return client.equals("ANDROID_VR") || client.equals("IOS") || client.equals("MWEB") || client.equals("TVHTML5_SIMPLY") || client.equals("ANDROID");
    }

    /**
     * Probes the first byte of the stream, and also the middle byte for large files. Returns false
     * as soon as a probe fails.
     */
    public static boolean isFormatAccessible(JSONObject format) {
        HttpClient httpClient;
        String url = format.optString("url");
        // Client choice and the lazy creation of ClientFactory.ipv6Client both happen under the
        // ClientFactory class lock, so concurrent calls here build at most one IPv6 client.
        synchronized (ClientFactory.class) {
            String family = ClientFactory.addressFamilyOf(url);
            if ("4".equals(family)) {
                httpClient = ClientFactory.ipv4Client();
            } else if ("6".equals(family)) {
                if (ClientFactory.ipv6Client == null) {
                    HttpClientBuilder builder = ClientFactory.defaultClient().newBuilder();
                    builder.connectionPool = new IdleConnectionPool(2, 1L);
                    builder.apply(new NetworkOption(false));
                    ClientFactory.ipv6Client = new HttpClient(builder);
                }
                httpClient = ClientFactory.ipv6Client;
            } else {
                httpClient = ClientFactory.defaultClient();
            }
        }
        if (!isRangeRequestOk(httpClient, format, 0L)) {
            return false;
        }
        // Uses filesize, falling back to filesize_approx, and then to 0. Example: a filesize of
        // 10000000 passes the 4000000 threshold, so a second probe reads byte 5000000. Sizes below
        // the threshold, including the unknown 0, skip the second probe.
        long size = format.optLong("filesize", (long) format.optDouble("filesize_approx", 0.0d));
        return size < 4000000 || isRangeRequestOk(httpClient, format, size / 2);
    }

    /**
     * Requests one byte at offset with the format's own headers. Status 206, or 200 from a server
     * that ignores Range, counts as reachable. Any exception, including a connection error, gives
     * false.
     */
    public static boolean isRangeRequestOk(HttpClient httpClient, JSONObject format, long offset) {
        try {
            RequestBuilder requestBuilder = new RequestBuilder();
            requestBuilder.url(format.optString("url"));
            requestBuilder.header("Range", "bytes=" + offset + "-" + offset);
            HeaderUtils.applyHeaders(requestBuilder, format.optJSONObject("http_headers"));
            HttpResponse response = httpClient.newCall(requestBuilder.build()).execute();
            boolean reachable;
            try {
                int code = response.code;
                reachable = code == 206 || code == 200;
            } catch (Throwable th) {
                try {
                    response.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
            response.close();
            return reachable;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Uses tbr, then abr plus vbr, and then a guess from height. Example: no bitrates and height
     * 720 gives 2160, height 300 gives 650, and no height gives 128.
     */
    public static double estimateBitrate(JSONObject format) {
        double bitrate = format.optDouble("tbr", 0.0d);
        if (bitrate <= 0.0d) {
            bitrate = format.optDouble("abr", 0.0d) + format.optDouble("vbr", 0.0d);
        }
        if (bitrate <= 0.0d) {
            int height = format.optInt("height", 0);
            if (height <= 0) {
                return 128.0d;
            }
            if (height <= 144) {
                return 250.0d;
            }
            if (height <= 240) {
                return 400.0d;
            }
            return height <= 360 ? 650.0d : height * 3.0d;
        }
        return bitrate;
    }

    /**
     * Fetches the page and returns the first VISITOR_DATA value. If there is none, it returns the
     * first Cg-style quoted token. Throws on a non-success status, a missing body or when neither
     * pattern matches, and the response is always closed.
     */
    public static String fetchVisitorData(HttpClient httpClient) throws Exception {
        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.url("https://www.youtube.com/sw.js_data");
        requestBuilder.header("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 15_7_3) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/26.0 Safari/605.1.15");
        requestBuilder.header("Cookie", "SOCS=CAI");
        HttpResponse response = httpClient.newCall(requestBuilder.build()).execute();
        String visitorData;
        try {
            ResponseBody responseBody;
            if (!response.isSuccessful() || (responseBody = response.body) == null) {
                throw new Exception("visitor id: HTTP " + response.code);
            }
            String text = responseBody.string();
            Matcher matcher = Pattern.compile("\"VISITOR_DATA\":\"([^\"]+)\"").matcher(text);
            if (matcher.find()) {
                visitorData = matcher.group(1);
            } else {
                Matcher tokenMatcher = CG_TOKEN_PATTERN.matcher(text);
                if (tokenMatcher.find()) {
                    visitorData = tokenMatcher.group(1);
                } else {
                    visitorData = null;
                }
            }
            if (visitorData == null) {
                throw new Exception("visitor id: none in answer");
            }
        } catch (Throwable th) {
            try {
                response.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        response.close();
        return visitorData;
    }

    /**
     * Posts a player request and returns the parsed format list from parsePlayerResponse. Its
     * playability and stream errors, and HTTP failures, propagate as exceptions after the response
     * is closed.
     */
    public static JSONObject fetchInnertubePlayer(String videoId, HttpClient httpClient, String visitorData) throws Exception {
        // The JSON body is assembled as text, with videoId inserted between fixed fragments.
        StringBuilder builder = AspectUtils.newBuilder("{\"videoId\":\"", videoId, "\",\"contentCheckOk\":true,\"racyCheckOk\":true,\"context\":{\"client\":{\"clientName\":\"VISIONOS\",\"clientVersion\":\"1.02\",\"deviceMake\":\"Apple\",\"deviceModel\":\"RealityDevice17,1\",\"osName\":\"visionOS\",\"osVersion\":\"26.5.23O471\",\"hl\":\"en\",\"gl\":\"IN\",");
        // visitorData goes into the body and into the X-Goog-Visitor-Id header only when it is
        // non-null and non-empty. Otherwise the request is sent without it.
        String body = AspectUtils.appendAndBuild(visitorData != null && !visitorData.isEmpty() ? AspectUtils.concat("\"visitorData\":\"", visitorData, "\",") : "", "\"userAgent\":\"Mozilla/5.0 (Macintosh; Intel Mac OS X 15_7_3) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/26.0 Safari/605.1.15\"}}}", builder);
        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.url("https://www.youtube.com/youtubei/v1/player?prettyPrint=false");
        requestBuilder.header("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 15_7_3) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/26.0 Safari/605.1.15");
        requestBuilder.header("X-YouTube-Client-Name", "101");
        requestBuilder.header("X-YouTube-Client-Version", "1.02");
        requestBuilder.header("Origin", "https://www.youtube.com");
        if (visitorData != null && !visitorData.isEmpty()) {
            requestBuilder.header("X-Goog-Visitor-Id", visitorData);
        }
        requestBuilder.method("POST", HeaderUtils.createBody(body, ContentTypes.parse("application/json")));
        HttpResponse response = httpClient.newCall(requestBuilder.build()).execute();
        ResponseBody responseBody = response.body;
        JSONObject result;
        try {
            if (!response.isSuccessful() || responseBody == null) {
                throw new Exception("HTTP " + response.code);
            }
            result = parsePlayerResponse(new JSONObject(responseBody.string()));
        } catch (Throwable th) {
            try {
                response.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        response.close();
        return result;
    }

    /**
     * Runs the downloader in metadata-only mode and parses its stdout as JSON. -4 forces IPv4 when
     * requested, -J dumps a single JSON document, and socket operations time out after 12 seconds.
     * Output that is not JSON throws JSONException.
     */
    public static JSONObject fetchVideoInfo(String url, String option, boolean forceIpv4, Canceller canceller, String processId) throws Exception {
        YoutubeDLRequest request = YoutubeDownloader.newDownloadRequest(url, option);
        if (forceIpv4) {
            request.addOption("-4");
        }
        request.addOption("--skip-download");
        request.addOption("-J");
        request.addOption("--socket-timeout", "12");
        return new JSONObject(YoutubeDownloader.executeDownload(request, processId, canceller, new DownloadCallback(0)).getOut());
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
