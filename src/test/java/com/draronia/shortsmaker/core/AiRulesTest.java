/*
 * Checks the rules under the AI jobs directly, mostly through static parsers and helpers, with the
 * AiTestSupport server behind the calls that go over the network. It covers model filtering,
 * ranking and parking, key checks, retry delays and error text, clip and end-phrase parsing, how
 * part transcripts merge onto one clock, script counting, silence splitting, and two fallbacks:
 * re-sending audio after compression when it is too large, and switching parts to Gemini once
 * Groq's audio allowance is used up. Some tests tune the local Groq handler through system
 * properties, which tearDown clears.
 */
package com.draronia.shortsmaker.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.ui.CaptionSegment;
import app.ui.CaptionSplitter;
import app.ui.CaptionSupport;
import app.ui.Canceller;
import app.ui.ClipSuggestion;
import app.ui.EndVerdict;
import app.ui.ShortItem;
import app.ui.Transcript;
import app.ui.TranscriptLine;

/** The rules the AI jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AiRulesTest {
    AiTestSupport ai;

    @Before
    public void setUp() throws Exception {
        ai = new AiTestSupport();
    }

    @After
    public void tearDown() {
        ai.stop();
        // Two tests set these limits on the local Groq handler; clearing them keeps one test's
        // limit from reaching the next.
        System.clearProperty("standin.groq.maxBytes");
        System.clearProperty("standin.groq.audioSecondsPerHour");
    }

    @Test
    public void flashModelsAreFilteredRankedAndParked() {
        // Nine entries: seven that offer generateContent and countTokens, a tts model, and a 1.5
        // model that offers only countTokens.
        String body = "{\"models\":[" + model("gemini-2.0-flash") + "," + model("gemini-2.5-flash-lite") + ","
                + model("gemini-2.5-pro") + "," + model("gemini-2.0-flash-001") + "," + model("gemini-2.0-flash-exp") + ","
                + model("gemini-flash-latest") + "," + model("gemini-2.5-flash") + ","
                + "{\"name\":\"models/gemini-2.5-flash-tts\",\"supportedGenerationMethods\":[\"generateContent\"]},"
                + "{\"name\":\"models/gemini-1.5-flash\",\"supportedGenerationMethods\":[\"countTokens\"]}]}";
        // Pro, -001, -exp, tts and the countTokens-only entry are dropped; the four left come back
        // as latest, then 2.5 flash, 2.5 lite, 2.0 flash.
        assertEquals(Arrays.asList("gemini-flash-latest", "gemini-2.5-flash", "gemini-2.5-flash-lite", "gemini-2.0-flash"),
                ClipAiService.filterFlashModels(body));

        SharedPreferences prefs = CaptionSupport.getAppPrefs(ai.context);
        long now = System.currentTimeMillis();
        // A fresh cache is used as it is; a parked model is left out while its time lies ahead.
        prefs.edit().putString("gemini_models_v4", "gemini-2.5-flash,gemini-2.5-flash-lite,gemini-2.0-flash,"
                        + "gemini-2.0-flash-lite,gemini-flash-latest,gemini-flash-lite-latest,gemini-2.5-flash")
                .putLong("gemini_models_v4_at", now).putLong("gemini_bench_gemini-2.5-flash-lite", now + 3600000)
                .putLong("gemini_bench_gemini-2.0-flash", now - 1000).commit();
        // A new service reads the cache written above, with a timestamp of now so it counts as
        // fresh.
        ClipAiService svc = new ClipAiService(ai.context, new Canceller());
        // Tracing the cache: 2.5-flash-lite is parked an hour ahead and dropped; 2.0-flash's park
        // time has passed, so it stays; the second 2.5-flash is a repeat and goes. The lite models
        // then come first and the full ones after, each group in cache order.
        assertEquals(Arrays.asList("gemini-2.0-flash-lite", "gemini-flash-lite-latest", "gemini-2.5-flash",
                "gemini-2.0-flash", "gemini-flash-latest"), svc.pickModels());
        // With every model parked, the first two are tried anyway.
        svc.parkModel("gemini-2.5-flash", 60000);
        // After 2.5-flash is parked for 60 s, both cached models are parked, yet both are returned
        // in cache order instead of an empty list.
        prefs.edit().putString("gemini_models_v4", "gemini-2.5-flash,gemini-2.5-flash-lite").commit();
        assertEquals(Arrays.asList("gemini-2.5-flash", "gemini-2.5-flash-lite"), svc.pickModels());
    }

    /**
     * Builds one entry of a model list that offers both generateContent and countTokens.
     */
    static String model(String name) {
        return "{\"name\":\"models/" + name + "\",\"supportedGenerationMethods\":[\"generateContent\",\"countTokens\"]}";
    }

    @Test
    public void rejectedKeyStopsTheModelList() {
        // These keys have the right form (35 characters after AIza, 52 after gsk_), but the local
        // service turns them down.
        ai.saveKeys("AIza" + "k".repeat(31), "gsk_" + "k".repeat(52));
        assertTrue(CaptionSupport.isValidGeminiKey(CaptionSupport.getGeminiKey(ai.context)));
        // A Gemini key that is too short and a Groq key without the gsk_ prefix both fail the
        // format checks.
        assertFalse(CaptionSupport.isValidGeminiKey("AIza123"));
        assertFalse(CaptionSupport.isValidGroqKey("sk_" + "k".repeat(52)));
        try {
            // A refused key ends pickModels with a RuntimeException instead of an empty list; its
            // message puts the server's own error text after a fixed lead-in.
            new ClipAiService(ai.context, new Canceller()).pickModels();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Gemini rejected your API key: API key not valid."));
        }
    }

    @Test
    public void retryDelaysAndErrorsAreRead() {
        // A minute is added to the delay that is read: 1h2m3.5s is 3600 + 120 + 3.5 = 3723.5 s, so
        // 3723500 ms plus 60000.
        assertEquals(60000 + 3723500, ClipAiService.parseRetryDelay("Please retry in 1h2m3.5s."));
        assertEquals(60000 + 150000, ClipAiService.parseRetryDelay("retry in 2m30s"));
        assertEquals(60000 + 37200, ClipAiService.parseRetryDelay("Please retry in 37.2s"));
        // Milliseconds alone, or no delay at all, fall back to 21600000 ms, six hours.
        assertEquals(21600000, ClipAiService.parseRetryDelay("retry in 450ms"));
        assertEquals(21600000, ClipAiService.parseRetryDelay("quota used up"));

        // A message is returned as is; when messages are null, class names are nested down the
        // cause chain until one has a message, and null gives "unknown error".
        assertEquals("timeout", ClipAiService.describeError(new IOException("timeout")));
        assertEquals("RuntimeException (IOException (read timed out))", ClipAiService.describeError(
                new RuntimeException((String) null, new IOException((String) null, new SocketTimeoutException("read timed out")))));
        assertEquals("unknown error", ClipAiService.describeError(null));
        // error.message is read from a JSON body, and a body that is not JSON gives an empty
        // string.
        assertEquals("Bad key", ClipAiService.extractApiErrorMessage("{\"error\":{\"code\":400,\"message\":\"Bad key\"}}"));
        assertEquals("", ClipAiService.extractApiErrorMessage("<html>502</html>"));
    }

    @Test
    public void clipsAreParsedBoundedAndScored() throws Exception {
        // 30 lines, line i from 4i s to 4i + 3.8 s.
        Transcript talk = AiTestSupport.talk(30);
        ArrayList<ClipSuggestion> clips = ClipAiService.parseClips("Here you go: [" +
                "{\"start\":5,\"end\":40,\"title\":\" First \",\"type\":\"QA\"}," +
                "{\"start\":50,\"end\":200,\"viral_score\":99,\"topic_complete\":false}," +
                "{\"start_line\":1,\"end_line\":3,\"hook_score\":80,\"standalone_score\":70,\"value_score\":60,\"payoff_score\":90}," +
                "{\"start\":118,\"end\":119.5},{\"start\":30,\"end\":20},{\"start_line\":99,\"end_line\":100},\"x\"] thanks", 120, talk);
        assertEquals(3, clips.size());
        // Best first: viral 99, then the default 95 of the first answer, then 28 + 14 + 15 + 18.
        assertEquals(99, clips.get(0).score);
        // The end of 200 s is cut to the 120 s length passed in.
        assertEquals(120.0, clips.get(0).end, 0.0);
        assertFalse(clips.get(0).topicComplete);
        assertEquals(95, clips.get(1).score);
        // The title is trimmed and the type lower-cased.
        assertEquals("First", clips.get(1).title);
        assertEquals("qa", clips.get(1).type);
        // The four part scores are weighted 0.35, 0.2, 0.25 and 0.2: 80 × 0.35 = 28, 70 × 0.2 =
        // 14, 60 × 0.25 = 15, 90 × 0.2 = 18, which makes 75.
        assertEquals(75, clips.get(2).score);
        // start_line 1 starts at 4.0 s and end_line 3 ends at 12 + 3.8 = 15.8 s.
        assertEquals(4.0, clips.get(2).start, 0.0);
        assertEquals(15.8, clips.get(2).end, 0.0);
        try {
            // An answer with no array throws instead of giving an empty list.
            ClipAiService.parseClips("no clips today", 120, talk);
            fail();
        } catch (AiClient.ApiException expected) {
        }
    }

    @Test
    public void endPhrasesAreParsedAndAppliedWithoutOverlap() {
        // The code fence is stripped. An entry needs a clip and either end_phrase or phrase, so
        // {"clip":2} and the bare 7 are dropped; complete defaults to true and the reason is
        // trimmed.
        ArrayList<EndVerdict> v = ClipAiService.parseEndPhrases("```json\n[{\"clip\":0,\"end_phrase\":5,\"complete\":false,"
                + "\"reason\":\" cut \"},{\"clip\":1,\"phrase\":2},{\"clip\":2},7]\n```");
        assertEquals(2, v.size());
        assertEquals(5, v.get(0).phrase);
        assertFalse(v.get(0).complete);
        assertEquals("cut", v.get(0).reason);
        assertEquals(2, v.get(1).phrase);
        assertTrue(v.get(1).complete);
        // A single object outside an array still counts as one verdict.
        assertEquals(1, ClipAiService.parseEndPhrases("{\"clip\":0,\"end_phrase\":1}").size());
        // No JSON, or null, gives an empty list rather than an exception.
        assertTrue(ClipAiService.parseEndPhrases("sorry").isEmpty());
        assertTrue(ClipAiService.parseEndPhrases(null).isEmpty());

        Transcript talk = AiTestSupport.talk(30);
        // Two clips on the 30-line talk: 8–40 s and 60–90 s.
        ArrayList<ShortItem> clips = new ArrayList<>(Arrays.asList(item(8, 40), item(60, 90)));
        // Clip 5 does not exist, so that verdict cannot apply.
        ArrayList<EndVerdict> verdicts = ClipAiService.parseEndPhrases("[{\"clip\":0,\"end_phrase\":8,\"reason\":\"done\"},"
                + "{\"clip\":0,\"end_phrase\":14},{\"clip\":1,\"end_phrase\":0},{\"clip\":5,\"end_phrase\":1}]");
        // Phrase 8 of clip 0 is the line ending at 43.8 s: the end snaps to 0.06 s before the next
        // line. Phrase 14 would run 8 s into clip 1, and clip 1's phrase 0 ends under 5 s in.
        assertEquals(1, ClipAiService.applyEndPhrases(clips, talk, 120, verdicts));
        assertEquals(43.94, clips.get(0).end, 1e-9);
        assertEquals("done", clips.get(0).endReason);
        // Clip 1 keeps its own end, since its only verdict was turned down.
        assertEquals(90.0, clips.get(1).end, 0.0);
        // A phrase still open at the window's end ends with its last word inside the window.
        ArrayList<CaptionSegment> said = new ArrayList<>();
        // Words half a second apart, each 0.45 s long: "kept" runs 1.0–1.45 s and "going" starts
        // at 1.5 s.
        for (String w : new String[]{"so", "we", "kept", "going"}) said.add(new CaptionSegment(w, said.size() * 0.5, said.size() * 0.5 + 0.45));
        // The window ends at 1.2 s, inside "kept", so the phrase takes "kept" whole and stops
        // there; index 2 holds the text and index 1 the end.
        List<Object[]> phrases = CaptionSplitter.buildSegments(new ArrayList<>(), said, 0, 1.2);
        assertEquals("so we kept", phrases.get(0)[2]);
        assertEquals(1.45, (Double) phrases.get(0)[1], 1e-9);
    }

    /**
     * Builds a clip with only its start and end set.
     */
    static ShortItem item(double start, double end) {
        ShortItem item = new ShortItem();
        item.start = start;
        item.end = end;
        return item;
    }

    @Test
    public void partsAreMergedOnOneClockWithoutRepeats() throws Exception {
        // Part a starts at 0 s, so its local times equal the absolute ones.
        Transcript a = part(new String[]{"one", "two", "three", "four", "five"}, new double[]{1.0, 4.0, 9.0, 10.6, 12.5}, 0);
        a.segments.add(new TranscriptLine("one two three four five", 1.0, 12.9));
        // The second part starts 3 s before its range (10 s) and hears nothing in its first 3.8 s.
        Transcript b = part(new String[]{"four", "five", "six"}, new double[]{10.8, 12.5, 15.0}, 7);
        b.segments.add(new TranscriptLine("four five.", 3.8, 5.9));
        b.segments.add(new TranscriptLine("six.", 8.0, 8.4));
        // Part offsets 0 and 7 s; part ranges 0–10 s and 10–100 s.
        Transcript merged = Transcript.mergeTranscripts(new ArrayList<>(Arrays.asList(a, b)),
                new double[]{0, 7}, new double[]{0, 10}, new double[]{10, 100});
        List<String> words = new ArrayList<>();
        // Each word is written as text@start so both order and timing are compared at once.
        for (CaptionSegment w : merged.words) words.add(w.text + "@" + w.start);
        // The cut moves to the second part's first word (10.8 s): "four" stays with the first
        // part, its repeat at the start of the second is dropped.
        assertEquals(Arrays.asList("one@1.0", "two@4.0", "three@9.0", "four@10.6", "five@12.5", "six@15.0"), words);
        // Lines go to the part whose range holds their start, on the same clock.
        assertEquals(3, merged.segments.size());
        // Part b's lines start at 3.8 + 7 = 10.8 s and 8.0 + 7 = 15.0 s; part a's line keeps its
        // 1.0 s start.
        assertEquals(10.8, merged.segments.get(1).start, 1e-9);
        assertEquals(15.0, merged.segments.get(2).start, 1e-9);
        assertEquals("en", merged.language);
        // A word without times is kept when the transcript is written and read again.
        Transcript loose = Transcript.fromJson("{\"segments\":[{\"text\":\"so then\",\"start\":0,\"end\":1}],"
                + "\"words\":[{\"word\":\"so\"},{\"word\":\"then\",\"start\":0.5,\"end\":1}]}");
        // The first word has no start or end, yet it survives toJson and fromJson.
        assertEquals(2, Transcript.fromJson(loose.toJson().toString()).words.size());
    }

    /**
     * Builds a part transcript from absolute start times by subtracting the part's offset, each
     * word 0.4 s long.
     */
    static Transcript part(String[] texts, double[] absStarts, double offset) {
        Transcript t = new Transcript();
        t.language = "en";
        for (int i = 0; i < texts.length; i++) {
            t.words.add(new CaptionSegment(texts[i], absStarts[i] - offset, absStarts[i] - offset + 0.4));
        }
        return t;
    }

    @Test
    public void scriptsAreCountedAndModesDecided() {
        List<CaptionSegment> mixed = words("\u0915\u094d\u092f\u093e", "hello", "\u06a9\u06cc\u0627", "123!");
        // Three counts: the letters of the first word's script, Latin letters (5 from "hello") and
        // the letters of the third word's script; "123!" adds to none.
        assertArrayEquals(new int[]{4, 5, 3}, CaptionSupport.countScriptChars(mixed));
        List<CaptionSegment> hinglish = words("kya", "haal", "hai");
        List<CaptionSegment> deva = words("\u0915\u094d\u092f\u093e", "\u0939\u0948");
        // Latin words with target "roman" stay as they are, while target "deva" converts them.
        assertEquals("keep", CaptionSupport.decideTransliterationMode(hinglish, "hi", "roman"));
        assertEquals("deva", CaptionSupport.decideTransliterationMode(hinglish, "hi", "deva"));
        // Non-Latin words with target "roman" convert, and with target "deva" they stay.
        assertEquals("roman", CaptionSupport.decideTransliterationMode(deva, "hi", "roman"));
        assertEquals("keep", CaptionSupport.decideTransliterationMode(deva, "hi", "deva"));
        // A target of "en" for a "hi" talk means translation; for an "en" talk nothing changes.
        assertEquals("translate", CaptionSupport.decideTransliterationMode(hinglish, "hi", "en"));
        assertEquals("keep", CaptionSupport.decideTransliterationMode(hinglish, "en", "en"));
        // Words with no letters are left as they are, whatever the target.
        assertEquals("keep", CaptionSupport.decideTransliterationMode(words("42"), "hi", "deva"));

        Transcript t = new Transcript();
        t.words.addAll(hinglish);
        // With words present the check reads them.
        assertTrue(TranscriptionPipeline.isLatinScript(t));
        t.words.clear();
        t.segments.add(new TranscriptLine("\u0915\u094d\u092f\u093e \u0939\u0948 ok", 0, 2));
        // With no words it reads the line text, and a line of non-Latin words plus "ok" is not
        // counted as Latin.
        assertFalse(TranscriptionPipeline.isLatinScript(t));
    }

    static List<CaptionSegment> words(String... texts) {
        List<CaptionSegment> out = new ArrayList<>();
        for (String s : texts) out.add(new CaptionSegment(s, 0, 1));
        return out;
    }

    @Test
    public void speechIsSplitAtSilences() {
        // Six seconds of silence at 16 kHz, then four bursts: 0.5–1.5 s, a 0.2 s blip at 2.2 s,
        // and 3.0–4.0 s with 4.3–5.0 s after a 0.3 s pause.
        short[] pcm = new short[16000 * 6];
        tone(pcm, 0.5, 1.5);
        tone(pcm, 2.2, 2.4);
        tone(pcm, 3.0, 4.0);
        tone(pcm, 4.3, 5.0);
        ArrayList<double[]> pieces = TranscriptionPipeline.speechPieces(pcm, 16000);
        // The 0.2 s blip is dropped; the 0.3 s pause is bridged; each piece gets 0.15 s around it.
        assertEquals(2, pieces.size());
        // 0.5 − 0.15 = 0.35 and 1.5 + 0.15 = 1.65; the bridged piece runs from 3.0 − 0.15 = 2.85
        // to 5.0 + 0.15 = 5.15, each within 0.04 s.
        assertArrayEquals(new double[]{0.35, 1.65}, pieces.get(0), 0.04);
        assertArrayEquals(new double[]{2.85, 5.15}, pieces.get(1), 0.04);
    }

    static void tone(short[] pcm, double from, double to) {
        // Fills the range with a sine wave of amplitude 8000.
        for (int i = (int) (from * 16000); i < (int) (to * 16000); i++) pcm[i] = (short) (8000 * Math.sin(i * 0.2));
    }

    @Test
    public void tooLargeAudioIsCompressedAndSentAgain() throws Exception {
        File dir = AiTestSupport.tempDir();
        File audio = AiTestSupport.speech(dir, "Start with one simple budget today and keep it every week.");
        // The upload limit is half the file, so the first upload is too large and the pipeline
        // must compress and send it again.
        System.setProperty("standin.groq.maxBytes", String.valueOf(audio.length() / 2));
        // A null progress listener is accepted.
        Transcript t = new TranscriptionPipeline(ai.context, new Canceller(), null)
                .transcribe(audio, AiTestSupport.seconds(audio), "en", dir);
        assertTrue(t.words.size() >= 5);
        assertTrue(new File(dir, "transcript.json").isFile());
    }

    @Test
    public void usedUpGroqAudioSwitchesPartsToGemini() throws Exception {
        File dir = AiTestSupport.tempDir();
        File audio = AiTestSupport.speech(dir, "Write down every purchase for one month. You will find small "
                + "leaks everywhere, and then you can fix them one by one.");
        double duration = AiTestSupport.seconds(audio);
        // Two audio seconds per hour are used up after the first part, so later parts must fall
        // back to Gemini.
        System.setProperty("standin.groq.audioSecondsPerHour", "2");
        TranscriptionPipeline pipeline = new TranscriptionPipeline(ai.context, new Canceller(), null);
        // The audio spans 2.2 part lengths, so at least one part comes after the limit is hit.
        pipeline.partSeconds = duration / 2.2;
        Transcript t = pipeline.transcribe(audio, duration, "en", dir);
        assertTrue(pipeline.geminiMode);
        // Gemini mode is held for more than 3000000 ms, 50 minutes, from now.
        assertTrue(pipeline.geminiModeUntil > System.currentTimeMillis() + 3000000);
        assertTrue(t.words.size() >= 8);
        // A last word past 60 % of the audio shows that the parts sent to Gemini were transcribed.
        assertTrue(t.words.get(t.words.size() - 1).end > duration * 0.6);
    }
}
