/*
 * Starts an HttpServer on a free loopback port with the AiService handlers, points the app at it
 * through the shortsmaker.hosts system property, and saves a fresh Gemini and Groq key through the
 * app's encrypted prefs. Static helpers build test input: spoken WAV files from espeak-ng and
 * ffmpeg, a duration read from samples, temp folders and synthetic talks. Callers must call stop
 * after each test to close the server and clear the property.
 */
package com.draronia.shortsmaker.core;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.Executors;

import app.ui.CaptionStyles;
import app.ui.CaptionSupport;
import app.ui.Transcript;
import app.ui.TranscriptLine;
import standin.AiService;

/** The AI stand-in on a free local port, reached through shortsmaker.hosts, and fresh keys. */
final class AiTestSupport {
    final Context context = RuntimeEnvironment.getApplication();
    final HttpServer server;

    AiTestSupport() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool serves concurrent requests at once rather than one at a time.
        server.setExecutor(Executors.newCachedThreadPool());
        AiService.register(server);
        server.start();
        System.setProperty("shortsmaker.hosts", "http://127.0.0.1:" + server.getAddress().getPort());
        // The stand-in counts limits per key, so every test gets keys of its own.
        String id = UUID.randomUUID().toString().replace("-", "");
        // The UUID gives 32 hex characters: 35 of the doubled string follow AIza, and the id plus
        // 20 more makes 52 after gsk_, the lengths the format checks accept.
        saveKeys("AIza" + (id + id).substring(0, 35), "gsk_" + id + id.substring(0, 20));
    }

    void saveKeys(String gemini, String groq) {
        // Keys go through the same encrypted prefs the app reads them from.
        CaptionStyles.Companion.saveEncryptedPref(context, CaptionSupport.GEMINI_KEY, gemini);
        CaptionStyles.Companion.saveEncryptedPref(context, CaptionSupport.GROQ_KEY, groq);
    }

    void stop() {
        server.stop(0);
        System.clearProperty("shortsmaker.hosts");
    }

    /** Speech made by espeak-ng, as 16 kHz mono WAV. */
    static File speech(File dir, String text) throws Exception {
        File raw = new File(dir, "espeak.wav");
        File out = new File(dir, "speech.wav");
        // espeak-ng speaks at 150 words per minute into a temporary WAV; ffmpeg turns that into
        // mono 16 kHz, the rate seconds relies on.
        run("espeak-ng", "-s", "150", "-w", raw.getPath(), text);
        run("ffmpeg", "-nostdin", "-v", "error", "-y", "-i", raw.getPath(), "-ac", "1", "-ar", "16000", out.getPath());
        raw.delete();
        return out;
    }

    static double seconds(File wav) throws Exception {
        // The sample count is divided by 16000, so this holds only for 16 kHz audio such as speech
        // writes.
        return TranscriptionPipeline.readWavSamples(wav).length / 16000.0;
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so a full pipe cannot stall the process.
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + " failed");
    }

    /** A talk of `count` numbered sentences, 4 s apart, each 3.8 s long. */
    static Transcript talk(int count, String... texts) {
        Transcript t = new Transcript();
        t.language = "en";
        for (int i = 0; i < count; i++) {
            // Given texts are cycled by index; with none, each line is numbered.
            String text = texts.length > 0 ? texts[i % texts.length] : "This is sentence number " + i + ".";
            t.segments.add(new TranscriptLine(text, i * 4.0, i * 4.0 + 3.8));
        }
        return t;
    }

    static File tempDir() throws Exception {
        return Files.createTempDirectory("ai-test").toFile();
    }
}
