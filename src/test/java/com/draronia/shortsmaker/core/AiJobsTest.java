/*
 * Runs each AI job through the app's own classes (ClipAiService, TranscriptionPipeline,
 * CaptionSupport) against the AiService handlers on the local HttpServer that AiTestSupport starts
 * before every test and stops after it. Each test builds its own input, either speech audio
 * generated on the fly or a synthetic Transcript, runs one job and checks the shape of the result
 * rather than exact text. The checks cover model ranking and caching, word timing across audio
 * parts, clip bounds and score order, ending refinement and script conversion. The only state the
 * tests share is the AiTestSupport instance, which also stores a fresh key pair.
 */
package com.draronia.shortsmaker.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import app.ui.CaptionSupport;
import app.ui.Canceller;
import app.ui.ClipSuggestion;
import app.ui.ShortItem;
import app.ui.Transcript;

/** The AI layer's jobs, each through the app's own classes against the AI stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AiJobsTest {
    /**
     * Recreated in setUp for every test, so each test talks to its own port with its own pair of
     * keys.
     */
    AiTestSupport ai;

    @Before
    public void setUp() throws Exception {
        ai = new AiTestSupport();
    }

    @After
    public void tearDown() {
        // Stopping also clears the shortsmaker.hosts property, so later test classes do not reach
        // a closed port.
        ai.stop();
    }

    @Test
    public void checksKeysAndListsModels() {
        // These keys were written by AiTestSupport's constructor, so this checks both that the
        // encrypted save reads back through the getters and that the generated keys pass the
        // format checks.
        assertTrue(CaptionSupport.isValidGeminiKey(CaptionSupport.getGeminiKey(ai.context)));
        assertTrue(CaptionSupport.isValidGroqKey(CaptionSupport.getGroqKey(ai.context)));
        ArrayList<String> models = new ClipAiService(ai.context, new Canceller()).pickModels();
        // The served list without pro, preview, tts, image, exp, embedding and -001 models: two
        // lite, three full, then the rest, each group best first.
        assertEquals(Arrays.asList("gemini-flash-lite-latest", "gemini-2.5-flash-lite", "gemini-flash-latest",
                "gemini-2.5-flash", "gemini-2.0-flash", "gemini-2.0-flash-lite"), models);
        // The cached list starts with gemini-flash-latest, while the returned list above starts
        // with a lite model, so the cache keeps its own order apart from the order in which models
        // are tried.
        assertTrue(CaptionSupport.getAppPrefs(ai.context).getString("gemini_models_v4", "").startsWith("gemini-flash-latest,"));
    }

    @Test
    public void transcribesLongAudioInParts() throws Exception {
        File dir = AiTestSupport.tempDir();
        File audio = AiTestSupport.speech(dir, "Why do most people never save money? Because they do not track "
                + "what they spend. Write down every purchase for one month. You will find small leaks everywhere. "
                + "Coffee, apps and delivery add up fast. Then set one simple budget and keep it every single week.");
        // The length comes from the decoded 16 kHz sample count, not from the file size.
        double duration = AiTestSupport.seconds(audio);
        List<double[]> progress = new ArrayList<>();
        // Appends are synchronized on the list, so calls to the callback from other threads cannot
        // interleave while the list grows.
        TranscriptionPipeline pipeline = new TranscriptionPipeline(ai.context, new Canceller(),
                (stage, fraction, status, detail) -> {
                    synchronized (progress) {
                        progress.add(new double[]{stage, fraction});
                    }
                });
        // The audio then spans 3.2 part lengths, so it cannot be sent as a single part and the
        // merge of parts is exercised even on a short clip.
        pipeline.partSeconds = duration / 3.2;
        // An empty language hint is passed, so the "en" checked below must come from detection.
        Transcript t = pipeline.transcribe(audio, duration, "", dir);

        assertEquals("en", t.language);
        assertFalse(t.segments.isEmpty());
        // Words come from every part, in order, on the whole audio's clock.
        assertTrue(t.words.size() > 20);
        // Non-decreasing starts show that part-relative times were shifted onto one clock and the
        // parts joined in order.
        for (int i = 1; i < t.words.size(); i++) assertTrue(t.words.get(i).start >= t.words.get(i - 1).start);
        // First word in the first quarter and last word past three quarters, but at most 0.5 s
        // past the end: both ends of the audio were heard and nothing was shifted too far.
        assertTrue(t.words.get(0).start < duration / 4);
        assertTrue(t.words.get(t.words.size() - 1).end > duration * 0.75);
        assertTrue(t.words.get(t.words.size() - 1).end <= duration + 0.5);
        // transcript.json is written into the folder that was passed in and parses back with the
        // same word count.
        String json = new String(Files.readAllBytes(new File(dir, "transcript.json").toPath()), StandardCharsets.UTF_8);
        assertEquals(t.words.size(), Transcript.fromJson(json).words.size());
        // The per-part scratch folder is removed once the run finishes.
        assertFalse(new File(dir, "transcribe_tmp").exists());
        // The fraction must not fall back between stages and must finish at exactly 1.0.
        double last = -1;
        for (double[] p : progress) {
            assertTrue(p[1] >= last);
            last = p[1];
        }
        assertEquals(1.0, last, 0.0);
    }

    @Test
    public void picksClipsAndRefinesTheirEndings() {
        Transcript talk = AiTestSupport.talk(40, "What is the biggest mistake people make with money?",
                "They spend before they save.", "I learned that the hard way in my first job.",
                "My salary was gone by the twentieth of every month.", "So I started paying myself first.",
                "Ten percent went to savings on payday.", "After a year I had a real cushion.",
                "That changed how I think about every purchase.");
        // This local name hides the field, hence this.ai.context.
        ClipAiService ai = new ClipAiService(this.ai.context, new Canceller());
        ArrayList<ClipSuggestion> clips = ai.findClipsWhole(1, "Money talk", talk, 2, 160);
        assertFalse(clips.isEmpty());
        ArrayList<ShortItem> items = new ArrayList<>();
        for (int i = 0; i < clips.size(); i++) {
            ClipSuggestion c = clips.get(i);
            // Every clip must lie inside the 160 s talk, and the list must arrive best score
            // first.
            assertTrue(c.start >= 0 && c.end > c.start && c.end <= 160);
            if (i > 0) assertTrue(c.score <= clips.get(i - 1).score);
            // Each suggestion is copied into a ShortItem, the type refineClipEndings works on.
            ShortItem item = new ShortItem();
            item.start = c.start;
            item.end = c.end;
            item.startText = c.hookText;
            item.title = c.title;
            items.add(item);
        }
        ai.refineClipEndings(items, talk, 160);
        for (ShortItem item : items) {
            assertNotNull(item.endReason);
            // After refinement every item carries an end reason and lasts between 8 and 90.5 s.
            assertTrue(item.end - item.start >= 8 && item.end - item.start <= 90.5);
        }
    }

    @Test
    public void convertsCaptionScript() {
        ClipAiService ai = new ClipAiService(this.ai.context, new Canceller());
        ArrayList<CaptionSegment> words = new ArrayList<>();
        // The times are the same for all three words; only their text matters to the mode
        // decision.
        for (String w : new String[]{"\u0915\u094d\u092f\u093e", "\u0939\u093e\u0932", "\u0939\u0948"}) words.add(new CaptionSegment(w, 0, 1));
        // Non-Latin words in a "hi" talk with target "roman" need conversion, so the mode is
        // "roman".
        assertEquals("roman", CaptionSupport.decideTransliterationMode(words, "hi", "roman"));
        ArrayList<String> texts = new ArrayList<>();
        for (CaptionSegment w : words) texts.add(w.text);
        ArrayList<String> roman = ai.convertScript(texts, "roman");
        assertEquals(Arrays.asList("kya", "hal", "hai"), roman);
        // No served package translates: the stand-in hands the lines back, one per line.
        ArrayList<String> lines = new ArrayList<>(Arrays.asList("pehli line", "doosri line"));
        assertEquals(lines, ai.translateLines(lines, "English"));
    }
}
