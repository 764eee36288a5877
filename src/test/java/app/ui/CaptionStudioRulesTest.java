/*
 * Checks caption-studio behaviour under Robolectric. CaptionPreviewView must size and scale
 * captions to match the ASS script that AssGenerator writes for the same style and layout.
 * CaptionSupport must pick the right script mode for spoken words, and ClipUtils.convertWords must
 * regroup and retime words after a round trip through a local HTTP server. The words helper builds
 * the timed samples all three tests use. The last test sets a system property around the server
 * and clears it afterwards.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.draronia.shortsmaker.captions.CaptionPreviewView;
import com.draronia.shortsmaker.core.ClipAiService;
import com.draronia.shortsmaker.core.ClipUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.AiService;

/** Rules of the caption studio: the preview lays captions out as the burn-in does, and script decisions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CaptionStudioRulesTest {
	/**
	 * Robolectric's application context, used by the preview view, by saved keys and by
	 * ClipAiService.
	 */
	Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds words 0.3 s long, starting at 0.2 s and 0.35 s apart. A word ending in '|' adds
	 * gapAfter to the next start, so "a| b" with gapAfter 1.0 gives a at 0.2-0.5 and b starting at
	 * 1.55.
	 */
	static ArrayList<CaptionSegment> words(String text, double gapAfter) {
		ArrayList<CaptionSegment> out = new ArrayList<>();
		double t = 0.2;
		for (String w : text.split(" ")) {
			out.add(new CaptionSegment(w, t, t + 0.3));
			t += 0.35 + (w.endsWith("|") ? gapAfter : 0);
		}
		// The marker is stripped only after timing, so the loop above still sees it in endsWith.
		for (CaptionSegment w : out) w.text = w.text.replace("|", "");
		return out;
	}

	@Test
	public void previewLaysOutCaptionsAsTheBurnInDoes() {
		CaptionStyle style = CaptionStyles.defaultStyle();
		ArrayList<CaptionSegment> spoken = words("three little words for every frame", 0);
		// Tall, square and wide frames each give a different playResX, so three script widths are
		// covered.
		for (float aspect : new float[] {9f / 16f, 1f, 16f / 9f}) {
			CaptionLayout layout = new CaptionLayout();
			layout.aspectRatio = aspect;
			// 5.0 is the clip length the script's events must end by.
			String ass = AssGenerator.buildAss(spoken, style, layout, 5.0);
			assertTrue(ass, ass.contains("PlayResX: " + layout.playResX() + "\n"));
			CaptionPreviewView preview = new CaptionPreviewView(context);
			preview.setStyle(style);
			preview.setCaptionLayout(layout);
			preview.setSampleWords(spoken);
			// The preview's font size in script pixels is the size the burned-in style line asks for.
			assertTrue(ass, ass.contains("Style: Main," + preview.layout.font.family + "," + Math.round(preview.layout.fontSize) + ","));
			// Both sides scale against the width the script declares, so sizes in script pixels
			// match.
			assertEquals(layout.playResX(), preview.captionLayout.referenceWidth(), 0f);
		}
	}

	@Test
	public void decidesHowWordsMeetTheScript() {
		ArrayList<CaptionSegment> latin = words("ye video accha hai", 0);
		ArrayList<CaptionSegment> deva = words("\u092f\u0947 \u0935\u0940\u0921\u093f\u092f\u094b \u0905\u091a\u094d\u091b\u093e \u0939\u0948", 0);
		// For Hindi, the mode is the target script when the words are in the other script, and
		// keep when they already match.
		assertEquals("keep", CaptionSupport.decideTransliterationMode(latin, "hi", "roman"));
		assertEquals("roman", CaptionSupport.decideTransliterationMode(deva, "hi", "roman"));
		assertEquals("deva", CaptionSupport.decideTransliterationMode(latin, "hi", "deva"));
		assertEquals("keep", CaptionSupport.decideTransliterationMode(deva, "hi", "deva"));
		// English captions: English speech stays, other speech is translated; unknown Latin speech stays.
		assertEquals("keep", CaptionSupport.decideTransliterationMode(latin, "en", "en"));
		assertEquals("translate", CaptionSupport.decideTransliterationMode(latin, "hi", "en"));
		assertEquals("keep", CaptionSupport.decideTransliterationMode(latin, "", "en"));
		assertEquals("translate", CaptionSupport.decideTransliterationMode(deva, "", "en"));
		// Digits and punctuation are in neither script, so nothing is converted.
		assertEquals("keep", CaptionSupport.decideTransliterationMode(words("123 !", 0), "hi", "deva"));
	}

	@Test
	public void translatedLinesBecomeStaticBlocksOverTheirTime() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the hosts property.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		AiService.register(server);
		server.start();
		try {
			// The property names the host the service calls reach here; the finally block clears
			// it so later tests see none.
			System.setProperty("shortsmaker.hosts", "http://127.0.0.1:" + server.getAddress().getPort());
			CaptionSupport.saveKeys(context, "AIza" + "t".repeat(35), "gsk_" + "t".repeat(52));
			// A sentence end and a pause of a second end the first two lines.
			ArrayList<CaptionSegment> spoken = words("ye hai. bahut accha| din hai", 1.0);
			ArrayList<CaptionSegment> shown = ClipUtils.convertWords(new ClipAiService(context, new Canceller()), spoken, "hi", "en");
			ArrayList<String> texts = new ArrayList<>();
			ArrayList<Integer> groups = new ArrayList<>();
			for (CaptionSegment w : shown) {
				texts.add(w.text);
				groups.add(w.group);
			}
			// The stand-in gives each line back as it is.
			assertEquals(Arrays.asList("ye", "hai.", "bahut", "accha", "din", "hai"), texts);
			// Group numbers mark three lines: "hai." ends the first by its full stop, and the
			// one-second gap after "accha" ends the second.
			assertEquals(Arrays.asList(0, 0, 1, 1, 2, 2), groups);
			// Each line keeps its span; its words share it by length and the last ends the line.
			assertEquals(spoken.get(2).start, shown.get(2).start, 1e-9);
			assertEquals(spoken.get(3).end, shown.get(3).end, 1e-9);
			// Line two spans bahut's start 0.9 to accha's end 1.55, so 0.65 s. With lengths 5 and
			// 5, bahut takes half, and accha starts at 0.9 + 0.325 = 1.225.
			assertEquals(shown.get(2).start + (spoken.get(3).end - spoken.get(2).start) * 5 / 10, shown.get(3).start, 1e-9);
			// accha, the last word of its line, carries sentenceEnd though its text has no full
			// stop.
			assertTrue(shown.get(3).sentenceEnd);
		} finally {
			// A delay of 0 stops the server at once, and the property is cleared even when an
			// assertion fails.
			server.stop(0);
			System.clearProperty("shortsmaker.hosts");
		}
	}
}
