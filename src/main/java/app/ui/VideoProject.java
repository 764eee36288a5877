/*
 * Models one processed video and its generated clips, and stores each project as UTF-8 JSON at
 * projects/<id>/project.json under the app's files directory. toJson and fromJson define the file
 * format, save writes it, and loadProject reads it back, taking the id from the folder name and
 * dropping clips whose media file is gone. listProjects first moves a project left in the older
 * files/project folder into this layout, then loads every subfolder and keeps only projects that
 * still have clips. deleteSourceFiles uses that sorted list to remove source media from every
 * project after the first two.
 */
package app.ui;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VideoProject {
    public String sourceType = "yt";
    public String url = "";
    public String localPath = "";
    public String title = "";
    public double duration;
    public String thumbUrl = "";
    public String category = "OTHER";
    public String frame = "BLUR";
    public boolean faceTrack = false;
    public boolean captionsPaid = false;
    public String aspect = "PORTRAIT";
    public boolean podcast = false;
    public String podcastWhy = "";
    public final ArrayList<ShortItem> clips = new ArrayList<>();
    /**
     * createdAt is initialised before id, so a new project's id, and therefore its folder name, is
     * its creation time in milliseconds as a string.
     */
    public long createdAt = System.currentTimeMillis();
    public String id = String.valueOf(this.createdAt);
    public String language = "";
    public String audioLang = "";
    public String audioLangName = "";

    public final boolean isLocal() {
        return "local".equals(this.sourceType);
    }

    /**
     * Creates the project's folder on demand so callers can write into it straight away;
     * projectsDir does the same for the parent folder.
     */
    public final File projectDir(Context ctx) {
        File d = new File(projectsDir(ctx), this.id);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    public static File projectsDir(Context ctx) {
        File d = new File(ctx.getFilesDir(), "projects");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    public final void setAsCurrent(Context ctx) {
        CaptionSupport.getAppPrefs(ctx).edit().putString("current_project", this.id).apply();
    }

    /**
     * Synchronised per instance so two saves of one project do not interleave their writes; the
     * file is overwritten whole, and any failure is logged through AppLog rather than thrown.
     */
    public final synchronized void save(Context ctx) {
        try (FileOutputStream fileOutputStream = new FileOutputStream(new File(projectDir(ctx), "project.json"))) {
            fileOutputStream.write(toJson().toString().getBytes("UTF-8"));
        } catch (Exception e) {
            AppLog.addEntry("Could not save project: " + e.getMessage(), true);
        }
    }

    /**
     * Null clip text fields are written as "", so those keys are always present; a missing clip
     * start or end (NaN) is left out, so fromJson reads it back as NaN. A JSON error returns
     * whatever was added before it.
     */
    public final JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("sourceType", this.sourceType).put("url", this.url).put("localPath", this.localPath)
             .put("title", this.title).put("duration", this.duration).put("thumbUrl", this.thumbUrl)
             .put("category", this.category).put("frame", this.frame).put("faceTrack", this.faceTrack)
             .put("captionsPaid", this.captionsPaid).put("aspect", this.aspect)
             .put("podcast", this.podcast).put("podcastWhy", this.podcastWhy)
             .put("createdAt", this.createdAt).put("id", this.id).put("language", this.language)
             .put("audioLang", this.audioLang).put("audioLangName", this.audioLangName);
            JSONArray arr = new JSONArray();
            Iterator it = this.clips.iterator();
            while (it.hasNext()) {
                ShortItem c = (ShortItem) it.next();
                // Some clip keys differ from their field names (captionLang is stored as
                // captionStyle, title as ctitle, alignedWords as spoken, language as spokenLang
                // and alignedWordsHash as spokenKey), and fromJson reads these same keys back.
                arr.put(new JSONObject()
                        .put("index", c.index).putOpt("start", Double.isNaN(c.start) ? null : c.start)
                        .putOpt("end", Double.isNaN(c.end) ? null : c.end)
                        .put("score", c.score).put("reason", c.reason)
                        .put("outPath", c.outPath != null ? c.outPath : "")
                        .put("captionStyle", c.captionLang).put("saved", c.saved)
                        .put("note", c.note != null ? c.note : "")
                        .put("hook", c.hook != null ? c.hook : "")
                        .put("ctitle", c.title != null ? c.title : "")
                        .put("sHook", c.sHook).put("sAlone", c.sAlone)
                        .put("sValue", c.sValue).put("sPayoff", c.sPayoff)
                        .put("rawPath", c.rawPath != null ? c.rawPath : "")
                        .put("rawKey", c.rawKey != null ? c.rawKey : "")
                        .put("spoken", c.alignedWords != null ? c.alignedWords : "")
                        .put("spokenLang", c.language != null ? c.language : "")
                        .put("spokenKey", c.alignedWordsHash != null ? c.alignedWordsHash : ""));
            }
            o.put("clips", arr);
        } catch (Exception ignored) {}
        return o;
    }

    /**
     * Each missing key falls back to the matching field default, so a file lacking some keys still
     * loads.
     */
    public static VideoProject fromJson(JSONObject o) {
        VideoProject obj = new VideoProject();
        obj.sourceType = o.optString("sourceType", "yt");
        obj.url = o.optString("url", "");
        obj.localPath = o.optString("localPath", "");
        obj.title = o.optString("title", "");
        obj.duration = o.optDouble("duration", 0.0d);
        obj.thumbUrl = o.optString("thumbUrl", "");
        obj.category = o.optString("category", "OTHER");
        obj.frame = o.optString("frame", "BLUR");
        obj.faceTrack = o.optBoolean("faceTrack", false);
        obj.captionsPaid = o.optBoolean("captionsPaid", false);
        obj.aspect = o.optString("aspect", "PORTRAIT");
        // Without a podcast key the flag comes from the category: PODCAST gives true, and anything
        // else gives false.
        obj.podcast = o.optBoolean("podcast", "PODCAST".equals(obj.category));
        obj.podcastWhy = o.optString("podcastWhy", "");
        obj.createdAt = o.optLong("createdAt", 0L);
        // When neither id nor createdAt is stored, createdAt becomes 0 and id becomes "0".
        obj.id = o.optString("id", String.valueOf(obj.createdAt));
        obj.language = o.optString("language", "");
        obj.audioLang = o.optString("audioLang", "");
        obj.audioLangName = o.optString("audioLangName", "");
        JSONArray arr = o.optJSONArray("clips");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject co = arr.optJSONObject(i);
                if (co != null) {
                    ShortItem c = new ShortItem();
                    // A clip without an index takes its position in the array.
                    c.index = co.optInt("index", i);
                    c.start = co.optDouble("start");
                    c.end = co.optDouble("end");
                    // A missing score reads as 90, and missing sHook, sAlone, sValue and sPayoff
                    // values read as -1.
                    c.score = co.optInt("score", 90);
                    c.reason = co.optString("reason", "");
                    c.outPath = co.optString("outPath", "");
                    c.captionLang = co.optString("captionStyle", "");
                    c.note = co.optString("note", "");
                    c.saved = co.optBoolean("saved", false);
                    c.hook = co.optString("hook", "");
                    c.title = co.optString("ctitle", "");
                    c.sHook = co.optInt("sHook", -1);
                    c.sAlone = co.optInt("sAlone", -1);
                    c.sValue = co.optInt("sValue", -1);
                    c.sPayoff = co.optInt("sPayoff", -1);
                    c.rawPath = co.optString("rawPath", "");
                    c.rawKey = co.optString("rawKey", "");
                    c.alignedWords = co.optString("spoken", "");
                    c.language = co.optString("spokenLang", "");
                    c.alignedWordsHash = co.optString("spokenKey", "");
                    obj.clips.add(c);
                }
            }
        }
        return obj;
    }

    public static ArrayList listProjects(Context ctx) {
        // Migration runs on every listing, so a project still in the old layout is moved before
        // the folders are scanned.
        migrateLegacyProject(ctx);
        ArrayList list = new ArrayList();
        File[] dirs;
        if ((dirs = projectsDir(ctx).listFiles()) != null) {
            for (File d : dirs) {
                if (d.isDirectory()) {
                    VideoProject p = loadProject(d);
                    // Folders without a readable project.json are skipped, as are projects left
                    // with no clips after the missing-file filter.
                    if (p != null && !p.clips.isEmpty()) list.add(p);
                }
            }
        }
        // The order comes from IndexComparator(16), and deleteSourceFiles relies on this order to
        // decide which projects keep their sources.
        Collections.sort(list, new IndexComparator(16));
        return list;
    }

    /**
     * Returns null when project.json is missing, unreadable or not valid JSON, because every
     * exception is swallowed.
     */
    public static VideoProject loadProject(File dir) {
        File json = new File(dir, "project.json");
        if (json.exists()) {
            try {
                String s = readFile(json);
                if (s != null) {
                    VideoProject p = fromJson(new JSONObject(s));
                    ArrayList clips = p.clips;
                    // The folder name overrides the stored id, so the id always matches the folder
                    // the project was read from.
                    p.id = dir.getName();
                    // keep only clips whose file is still on disk
                    ArrayList kept = new ArrayList();
                    Iterator it = clips.iterator();
                    while (it.hasNext()) {
                        ShortItem c = (ShortItem) it.next();
                        if (c.file() != null && c.file().exists()) kept.add(c);
                    }
                    // The filtered clips replace the contents of the same list, so p.clips keeps
                    // its identity.
                    clips.clear();
                    clips.addAll(kept);
                    return p;
                }
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * The class-level lock stops concurrent listings from migrating the same folder twice.
     */
    public static synchronized void migrateLegacyProject(Context ctx) {
        File old = new File(ctx.getFilesDir(), "project");
        File json = new File(old, "project.json");
        if (!json.exists()) return;
        try {
            String s = readFile(json);
            VideoProject p = s == null ? null : fromJson(new JSONObject(s));
            if (p == null) return;
            // A stored createdAt of 0 or less is replaced by the old file's modification time, and
            // that value becomes the id and the folder name.
            if (p.createdAt <= 0) p.createdAt = json.lastModified();
            p.id = String.valueOf(p.createdAt);
            File dest = new File(projectsDir(ctx), p.id);
            dest.mkdirs();
            File[] files;
            if ((files = old.listFiles()) != null)
                for (File f : files) f.renameTo(new File(dest, f.getName()));
            String oldPath = old.getAbsolutePath(), newPath = dest.getAbsolutePath();
            Iterator it = p.clips.iterator();
            while (it.hasNext()) {
                ShortItem c = (ShortItem) it.next();
                // Absolute paths under the old folder are re-rooted: with an old path of
                // /x/files/project, /x/files/project/clip.mp4 becomes <new folder>/clip.mp4.
                if (c.outPath != null && c.outPath.startsWith(oldPath))
                    c.outPath = newPath + c.outPath.substring(oldPath.length());
            }
            if (p.localPath != null && p.localPath.startsWith(oldPath))
                p.localPath = newPath + p.localPath.substring(oldPath.length());
            // Saving writes a fresh project.json with the rewritten paths into the new folder,
            // replacing the copy that was moved there.
            p.save(ctx);
            new File(dest, "project.json.old").delete();
            // File.delete removes a directory only when it is empty, so the old folder remains if
            // anything is still in it.
            old.delete();
            // The migrated project becomes current only when the AppConfig preferences hold no
            // current_project yet.
            if (ctx.getApplicationContext().getSharedPreferences("AppConfig", Context.MODE_PRIVATE).getString("current_project", null)
                    == null) p.setAsCurrent(ctx);
        } catch (Exception ex) {
            AppLog.addEntry("History migration: " + ex.getMessage(), true);
        }
    }

    public static void deleteSourceFiles(Context ctx) {
        ArrayList all = listProjects(ctx);
        String[] srcNames = {"source_local.mp4", "source_video.mp4", "source_audio.m4a"};
        // Starting at index 2 leaves the first two listed projects untouched; with five projects,
        // those at indexes 2, 3 and 4 lose source_local.mp4, source_video.mp4 and source_audio.m4a
        // where present.
        for (int i = 2; i < all.size(); i++) {
            VideoProject p = (VideoProject) all.get(i);
            File pd = new File(projectsDir(ctx), p.id);
            for (int j = 0; j < 3; j++) {
                File f = new File(pd, srcNames[j]);
                if (f.exists()) f.delete();
            }
        }
    }

    /**
     * Overwrites the file with the content as UTF-8; errors are ignored.
     */
    public static void writeFile(File file, String content) {
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write(content.getBytes("UTF-8"));
        } catch (Exception ignored) {}
    }

    public static String readFile(File f) {
        try (FileInputStream fis = new FileInputStream(f)) {
            // The buffer is sized from the file length and filled until it is full or the stream
            // ends early.
            int len = (int) f.length(), read = 0;
            byte[] bytes = new byte[len];
            while (read < len) {
                int n = fis.read(bytes, read, len - read);
                if (n <= 0) break;
                read += n;
            }
            return new String(bytes, "UTF-8");
        } catch (Exception ex) {
            // Any failure, including a missing file, yields null, which the callers here treat as
            // no project.
            return null;
        }
    }
}
