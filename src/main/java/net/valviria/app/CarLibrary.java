package net.valviria.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaDescription;
import android.media.browse.MediaBrowser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The library that cars and the Assistant browse and play through {@link AudioService}. The page
 * syncs names and reciters ({@link #setSync}); what the car last played is kept here and handed
 * to the page once ({@link #takeLast}).
 */
final class CarLibrary {
    private static final String PREFS = "dq_car";
    private static final String KEY_SYNC = "sync";
    private static final String KEY_LAST = "last";
    private static final String KEY_PENDING = "pending";

    /** Ayahs in each surah, surah 1 first. */
    private static final int[] AYAHS = {
        7, 286, 200, 176, 120, 165, 206, 75, 129, 109, 123, 111, 43, 52, 99, 128, 111, 110, 98, 135,
        112, 78, 118, 64, 77, 227, 93, 88, 69, 60, 34, 30, 73, 54, 45, 83, 182, 88, 75, 85,
        54, 53, 89, 59, 37, 35, 38, 29, 18, 45, 60, 49, 62, 55, 78, 96, 29, 22, 24, 13,
        14, 11, 11, 18, 12, 12, 30, 52, 52, 44, 28, 28, 20, 56, 40, 31, 50, 40, 46, 42,
        29, 19, 36, 25, 22, 17, 19, 26, 30, 20, 15, 21, 11, 8, 8, 19, 5, 8, 8, 11,
        11, 8, 3, 9, 5, 4, 7, 3, 6, 3, 5, 4, 5, 6};

    /** Where each juz starts, as surah and ayah, juz 1 first. */
    private static final int[] JUZ = {
        1, 1, 2, 142, 2, 253, 3, 93, 4, 24, 4, 148, 5, 82, 6, 111, 7, 88, 8, 41,
        9, 93, 11, 6, 12, 53, 15, 1, 17, 1, 18, 75, 21, 1, 23, 1, 25, 21, 27, 56,
        29, 46, 33, 31, 36, 28, 39, 32, 41, 47, 46, 1, 51, 31, 58, 1, 67, 1, 78, 1};

    private static final Pattern JUZ_QUERY = Pattern.compile("\\bjuz\\D*(\\d+)");
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    private CarLibrary() {}

    /** Ayahs {@code from} to {@code to} of surah {@code s}. */
    static final class Range {
        final int s;
        final int from;
        final int to;
        /** Playing runs on into the following surahs. */
        final boolean open;

        Range(int s, int from, int to, boolean open) {
            this.s = s;
            this.from = from;
            this.to = to;
            this.open = open;
        }
    }

    /** What a media id plays: a reciter and its ranges. */
    static final class Plan {
        final String folder;
        private final List<Range> ranges;

        Plan(String folder, List<Range> ranges) {
            this.folder = folder;
            this.ranges = ranges;
        }

        /** The first range for null, else the range after {@code r}; null at the end. */
        Range after(Range r) {
            if (r == null) return ranges.get(0);
            int i = ranges.indexOf(r);
            if (i >= 0 && i + 1 < ranges.size()) return ranges.get(i + 1);
            return r.open && r.s < AYAHS.length ? new Range(r.s + 1, 1, AYAHS[r.s], true) : null;
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Stores the page's library; true only when it differs from the stored one. */
    static synchronized boolean setSync(Context ctx, String json) throws Exception {
        String lib = new JSONObject(json).toString();
        if (lib.equals(prefs(ctx).getString(KEY_SYNC, null))) return false;
        prefs(ctx).edit().putString(KEY_SYNC, lib).apply();
        return true;
    }

    private static JSONObject sync(Context ctx) {
        try {
            return new JSONObject(prefs(ctx).getString(KEY_SYNC, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** Keeps the point the car reached and marks it for the page. */
    static synchronized void saveLast(Context ctx, int s, int a, String folder) {
        prefs(ctx).edit()
                .putString(KEY_LAST, Util.obj("s", s, "a", a, "folder", folder).toString())
                .putBoolean(KEY_PENDING, true).apply();
    }

    /** The resume point, or null. */
    static JSONObject last(Context ctx) {
        try {
            String s = prefs(ctx).getString(KEY_LAST, null);
            return s == null ? null : new JSONObject(s);
        } catch (Exception e) {
            return null;
        }
    }

    /** The resume point's JSON once after the car moved it, then null. */
    static synchronized String takeLast(Context ctx) {
        if (!prefs(ctx).getBoolean(KEY_PENDING, false)) return null;
        prefs(ctx).edit().putBoolean(KEY_PENDING, false).apply();
        return prefs(ctx).getString(KEY_LAST, null);
    }

    // ------------------------------------------------------------------ browsing

    static List<MediaBrowser.MediaItem> children(Context ctx, String parentId) {
        List<MediaBrowser.MediaItem> out = new ArrayList<>();
        JSONObject sync = sync(ctx);
        int play = MediaBrowser.MediaItem.FLAG_PLAYABLE;
        switch (parentId) {
            case "root":
                int browse = MediaBrowser.MediaItem.FLAG_BROWSABLE;
                out.add(item("listen", "Listen", null, browse));
                out.add(item("surahs", "Surahs", null, browse));
                out.add(item("juz", "Juz", null, browse));
                out.add(item("reciters", "Reciters", null, browse));
                break;
            case "recent":
            case "listen":
                JSONObject last = last(ctx);
                if (last != null) {
                    out.add(item("c", "Continue " + surahName(sync, last.optInt("s")),
                            "Ayah " + last.optInt("a") + " · "
                                    + reciterName(sync, Util.str(last, "folder")), play));
                }
                break;
            case "surahs":
                for (int n = 1; n <= AYAHS.length; n++) {
                    out.add(item("s:" + n, n + ". " + surahName(sync, n), AYAHS[n - 1] + " ayahs", play));
                }
                break;
            case "juz":
                for (int n = 1; n <= JUZ.length / 2; n++) {
                    int s = JUZ[2 * n - 2];
                    out.add(item("j:" + n, "Juz " + n,
                            surahName(sync, s) + " " + s + ":" + JUZ[2 * n - 1], play));
                }
                break;
            case "reciters":
                JSONArray reciters = sync.optJSONArray("reciters");
                for (int i = 0; reciters != null && i < reciters.length(); i++) {
                    String folder = Util.str(reciters.optJSONObject(i), "folder");
                    if (folder != null) out.add(item("r:" + folder, reciterName(sync, folder), null, play));
                }
                break;
            default:
                break;
        }
        return out;
    }

    private static MediaBrowser.MediaItem item(String id, String title, String subtitle, int flags) {
        return new MediaBrowser.MediaItem(new MediaDescription.Builder()
                .setMediaId(id).setTitle(title).setSubtitle(subtitle).build(), flags);
    }

    private static String surahName(JSONObject sync, int s) {
        JSONArray names = sync.optJSONArray("surahs");
        String name = names != null ? names.optString(s - 1, "") : "";
        return name.isEmpty() ? "Surah " + s : name;
    }

    private static String reciterName(JSONObject sync, String folder) {
        JSONArray reciters = sync.optJSONArray("reciters");
        for (int i = 0; reciters != null && i < reciters.length(); i++) {
            JSONObject r = reciters.optJSONObject(i);
            String name = Util.str(r, "name");
            if (r != null && folder != null && folder.equals(Util.str(r, "folder"))
                    && name != null && !name.isEmpty()) return name;
        }
        return folder;
    }

    // ------------------------------------------------------------------ playing

    /** The plan for a media id: "c", "s:N", "j:N" or "r:FOLDER"; null when there is none. */
    static Plan plan(Context ctx, String mediaId) {
        if (mediaId == null) return null;
        String reciter = Util.str(sync(ctx), "reciter");
        JSONObject last = last(ctx);
        if (mediaId.equals("c")) {
            return last == null ? null
                    : open(Util.str(last, "folder"), last.optInt("s"), last.optInt("a"));
        }
        if (mediaId.startsWith("r:")) {
            String folder = mediaId.substring(2);
            return last == null ? open(folder, 1, 1) : open(folder, last.optInt("s"), last.optInt("a"));
        }
        int n = number(mediaId.substring(Math.min(2, mediaId.length())));
        if (mediaId.startsWith("s:")) return open(reciter, n, 1);
        if (mediaId.startsWith("j:") && n >= 1 && n <= JUZ.length / 2) return juz(reciter, n);
        return null;
    }

    private static Plan open(String folder, int s, int a) {
        if (folder == null || folder.isEmpty() || s < 1 || s > AYAHS.length) return null;
        List<Range> ranges = new ArrayList<>();
        ranges.add(new Range(s, Math.max(1, Math.min(a, AYAHS[s - 1])), AYAHS[s - 1], true));
        return new Plan(folder, ranges);
    }

    /** A juz as the closed list of its ranges, up to the ayah before the next juz starts. */
    private static Plan juz(String folder, int n) {
        if (folder == null || folder.isEmpty()) return null;
        int s = JUZ[2 * n - 2], a = JUZ[2 * n - 1];
        int endS = n < JUZ.length / 2 ? JUZ[2 * n] : AYAHS.length + 1;
        int endA = n < JUZ.length / 2 ? JUZ[2 * n + 1] : 1;
        List<Range> ranges = new ArrayList<>();
        for (; s < endS || (s == endS && a < endA); s++, a = 1) {
            ranges.add(new Range(s, a, s == endS ? endA - 1 : AYAHS[s - 1], false));
        }
        return new Plan(folder, ranges);
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The queue that AudioService loads for one range. */
    static String queue(Context ctx, String folder, Range r) {
        if (folder == null || r == null) return null;
        JSONObject sync = sync(ctx);
        JSONArray items = new JSONArray();
        for (int a = r.from; a <= r.to; a++) {
            String name = String.format(Locale.ROOT, "%03d%03d.mp3", r.s, a);
            items.put(Util.obj("key", r.s + ":" + a, "url", ShareAudio.AUDIO_BASE + folder + "/" + name,
                    "file", "audio/" + folder + "/" + name));
        }
        return Util.obj("items", items, "title", surahName(sync, r.s),
                "subtitle", reciterName(sync, folder), "id", "car").toString();
    }

    /**
     * A spoken request as a media id: "" for an empty query, "j:N" for "juz N", "s:N" for a surah
     * by number or by a synced name; null when nothing matches.
     */
    static String find(Context ctx, String query) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return "";
        Matcher m = JUZ_QUERY.matcher(q);
        if (m.find()) {
            int n = number(m.group(1));
            return n >= 1 && n <= JUZ.length / 2 ? "j:" + n : null;
        }
        m = NUMBER.matcher(q);
        if (m.find()) {
            int n = number(m.group());
            return n >= 1 && n <= AYAHS.length ? "s:" + n : null;
        }
        // the exact name first, else the longest name the query holds, else a name that holds it
        String key = letters(q);
        JSONArray names = sync(ctx).optJSONArray("surahs");
        int best = 0, bestLength = 0, partial = 0;
        for (int i = 0; names != null && i < Math.min(names.length(), AYAHS.length); i++) {
            String name = letters(names.optString(i, ""));
            if (name.isEmpty()) continue;
            if (name.equals(key)) return "s:" + (i + 1);
            if (key.contains(name) && name.length() > bestLength) {
                best = i + 1;
                bestLength = name.length();
            }
            if (partial == 0 && key.length() >= 3 && name.contains(key)) partial = i + 1;
        }
        if (best == 0) best = partial;
        return best > 0 ? "s:" + best : null;
    }

    /** Letters and digits only, lower case, so "Al-Kahf" and "al kahf" compare equal. */
    private static String letters(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toLowerCase(Locale.ROOT).toCharArray()) {
            if (Character.isLetterOrDigit(c)) b.append(c);
        }
        return b.toString();
    }
}
