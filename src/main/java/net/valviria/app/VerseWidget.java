/*
 * Shows one verse from JSON saved in shared preferences on every placed home-screen widget, drawn
 * into a bitmap instead of laid out with views. save stores the JSON and calls updateAll, which
 * loads it, picks the day entry to show, builds RemoteViews for each widget sized from that
 * widget's options, and sets an alarm just after the next local midnight. The alarm broadcasts
 * ACTION_REFRESH back to onReceive, which calls updateAll again; time and timezone changes do the
 * same. Fonts are loaded once from bundled assets into static fields that every later draw reuses.
 */
package net.valviria.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Verse-of-the-day home-screen widget. Picks today's verse from the saved days
 * and schedules a redraw shortly after midnight.
 */
public final class VerseWidget extends AppWidgetProvider {
    private static final String TAG = "DQWidget";
    private static final String PREFS = "dq_verse_widget";
    private static final String KEY = "data";
    static final String ACTION_REFRESH = "net.valviria.app.VERSE_WIDGET_REFRESH";

    private static final int CREAM = 0xFFF5F1E6;
    private static final int DIM = 0xC8FFFFFF;
    private static final int GOLD = 0xFFEBC77A;
    /**
     * These stay null until fonts runs; quranFont being non-null is the sign that loading already
     * happened.
     */
    private static Typeface quranFont;
    private static Typeface urduFont;
    private static Typeface uiFont;

    @Override
    public void onUpdate(Context c, AppWidgetManager m, int[] ids) { updateAll(c); }

    @Override
    public void onAppWidgetOptionsChanged(Context c, AppWidgetManager m, int id, Bundle o) { updateAll(c); }

    @Override
    public void onReceive(Context c, Intent i) {
        // The base class turns the standard widget broadcasts into onUpdate and the other
        // callbacks; the custom refresh action is not one of them, so it is handled below.
        super.onReceive(c, i);
        String a = i != null ? i.getAction() : null;
        if (ACTION_REFRESH.equals(a) || Intent.ACTION_TIME_CHANGED.equals(a) || Intent.ACTION_TIMEZONE_CHANGED.equals(a)) {
            updateAll(c);
        }
    }

    @Override
    public void onDisabled(Context c) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        // refreshIntent builds an equal PendingIntent (same request code, target and action), so
        // this cancels the alarm that updateAll set.
        if (am != null) am.cancel(refreshIntent(c));
    }

    static void save(Context c, String json) {
        // apply writes to disk later but updates the in-memory copy at once, so the load inside
        // updateAll already sees the new JSON.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, json).apply();
        updateAll(c);
    }

    /**
     * Synchronized on the class so that an alarm, a time change and a save arriving together do
     * not interleave updates.
     */
    static synchronized void updateAll(Context c) {
        try {
            AppWidgetManager m = AppWidgetManager.getInstance(c);
            int[] ids = m != null ? m.getAppWidgetIds(new ComponentName(c, VerseWidget.class)) : null;
            // Returning here also skips rescheduling, so the midnight alarm chain ends once no
            // widget is placed.
            if (ids == null || ids.length == 0) return;
            JSONObject data = load(c);
            JSONObject verse = today(data);
            for (int id : ids) m.updateAppWidget(id, build(c, data, verse, m.getAppWidgetOptions(id)));
            AlarmManager am = c.getSystemService(AlarmManager.class);
            // A non-wakeup alarm that may fire anywhere from one second to five minutes after
            // midnight; the equal PendingIntent replaces any alarm already set.
            if (am != null) am.setWindow(AlarmManager.RTC, nextMidnight() + 1000L, 5 * 60L * 1000L,
                refreshIntent(c));
        } catch (Throwable t) {
            Log.e(TAG, "verse widget update failed", t);
        }
    }

    private static JSONObject load(Context c) {
        String s = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
        // A missing or unparsable payload yields null, which today turns into a null verse and
        // draw into the placeholder prompt.
        if (s == null) return null;
        try { return new JSONObject(s); } catch (Exception e) { return null; }
    }

    /**
     * Each entry's "d" is compared with todayKey; the loop keeps the last entry in array order
     * whose key is not after today. With keys 5, 9, 12 and today 10 it picks 9. If every entry is
     * in the future, the first entry is used.
     */
    private static JSONObject today(JSONObject data) {
        JSONArray days = data != null ? data.optJSONArray("days") : null;
        if (days == null || days.length() == 0) return null;
        long today = todayKey();
        JSONObject selected = null;
        for (int i = 0; i < days.length(); i++) {
            JSONObject d = days.optJSONObject(i);
            if (d != null && d.optLong("d") <= today) selected = d; // latest available on or before today
        }
        return selected != null ? selected : days.optJSONObject(0);
    }

    private static RemoteViews build(Context c, JSONObject data, JSONObject verse, Bundle o) {
        RemoteViews rv = new RemoteViews(c.getPackageName(), R.layout.widget_verse);
        int w = o != null ? o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250) : 250;
        int h = o != null ? o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 180) : 180;
        // Sizes are in dp: min width and max height, less padding, with floors. The defaults give
        // 250-28 = 222 by 180-24 = 156.
        Bitmap bmp = draw(c, data, verse, Math.max(120, w) - 28, Math.max(60, h) - 24);
        rv.setImageViewBitmap(R.id.verse_img, bmp);
        String[] parts;
        String route;
        // A key such as "2:255" becomes the route "/read/2?a=255"; a missing or differently shaped
        // key opens the root route.
        if (verse != null && (parts = verse.optString("k").split(":")).length == 2) {
            route = "/read/" + parts[0] + "?a=" + parts[1];
        } else {
            route = "/";
        }
        // All widgets share request code 3 and an equal intent, so one PendingIntent serves them
        // all and FLAG_UPDATE_CURRENT replaces its route extra on each build.
        PendingIntent pi = PendingIntent.getActivity(c, 3, new Intent(c, MainActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse("dq-open://widget/verse"))
                .putExtra("route", route)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.verse_root, pi);
        return rv;
    }

    private static Bitmap draw(Context c, JSONObject data, JSONObject v, int wDp, int hDp) {
        float density = c.getResources().getDisplayMetrics().density;
        // Cap the bitmap by area so an odd size report cannot allocate a huge image.
        float scale = Math.min(density, (float) Math.sqrt(600000d / Math.max(1, wDp * hDp)));
        // For 222 by 156 dp the area is 34632, and sqrt(600000/34632) is about 4.16, so a density
        // of 2.75 is kept; at 1000 by 1000 dp the scale drops to about 0.77.
        int w = Math.max(1, Math.round(wDp * scale)), h = Math.max(1, Math.round(hDp * scale));
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        fonts(c);
        // With no verse, a centred prompt of up to four lines is drawn in place of the content.
        if (v == null) {
            TextPaint p = paint(uiFont, Typeface.NORMAL, 13 * scale, DIM);
            StaticLayout l = layout(c.getString(R.string.widget_verse_open), p, w, 4, false);
            canvas.translate(0, (h - l.getHeight()) / 2f);
            l.draw(canvas);
            return b;
        }
        String date = data.optString("title", "Verse of the day").toUpperCase();
        String ar = v.optString("ar"), tr = v.optString("tr"), ref = v.optString("ref");
        boolean rtlTr = data.optBoolean("rtl");
        Typeface trFont = rtlTr ? urduFont : uiFont;
        TextPaint datePaint = paint(uiFont, Typeface.BOLD, 10.5f * scale, GOLD);
        datePaint.setLetterSpacing(0.10f);
        // Title text containing Arabic-script characters switches to the Urdu font, dropping the
        // bold weight and letter spacing.
        if (date.matches(".*[\\u0600-\\u06FF].*")) datePaint = paint(urduFont, Typeface.NORMAL, 12 * scale, GOLD);
        StaticLayout dateLayout = layout(date, datePaint, w, 1, false);
        StaticLayout refLayout = layout(ref, paint(uiFont, Typeface.BOLD, 12 * scale, GOLD), w, 1, false);
        float gap = 8 * scale;
        String greeting = data.optString("greet", "");
        StaticLayout greetLayout = null;
        if (!greeting.isEmpty()) {
            boolean ur = greeting.matches(".*[\\u0600-\\u06FF].*");
            greetLayout = layout(greeting, paint(ur ? urduFont : uiFont, ur ? Typeface.NORMAL : Typeface.BOLD, (ur ? 14f : 13f) * scale, CREAM), w, 2, false);
        }
        // The greeting, when present, takes the place of the date line.
        if (greetLayout != null) {
            dateLayout = greetLayout;
            greetLayout = null;
        }
        float titleBlockH = dateLayout.getHeight() + (greetLayout != null ? greetLayout.getHeight() + gap / 2 : 0);
        // The reference sits at the bottom, with one gap above it and one more below the title.
        float referenceH = refLayout.getHeight() + 2 * gap;
        float available = h - titleBlockH - referenceH;
        StaticLayout arLayout = null, trLayout = null;
        boolean fits = false;
        // Each pass shrinks the Arabic by 1 and the translation by 0.5 with a floor of 10.5, so
        // the third pass uses 20 and 13. There are at most eleven passes, ending at 12 for the
        // Arabic; layouts here have no line limit.
        for (float arSp = 22, trSp = 14; arSp >= 12; arSp -= 1, trSp = Math.max(10.5f, trSp - .5f)) {
            arLayout = layout(ar, paint(quranFont, Typeface.NORMAL, arSp * scale, CREAM), w, 0, true);
            trLayout = tr.isEmpty() ? null : layout(tr, paint(trFont, Typeface.NORMAL, trSp * scale, DIM), w, 0, rtlTr);
            float used = arLayout.getHeight() + (trLayout != null ? gap + trLayout.getHeight() : 0);
            if (used <= available) {
                fits = true;
                break;
            }
        }
        // After a failed loop, both layouts hold the smallest sizes tried.
        if (!fits) {
            // Nothing fits at the smallest size: clip the verse, or the translation if the verse alone fits.
            if (arLayout.getHeight() > available) {
                int lines = linesIn(arLayout, available);
                arLayout = layout(ar, arLayout.getPaint(), w, lines, true);
                trLayout = null;
            } else if (trLayout != null) {
                int lines = linesIn(trLayout, available - arLayout.getHeight() - gap);
                // A translation that fits in fewer than two lines is dropped rather than shown as
                // a single truncated line.
                trLayout = lines >= 2 ? layout(tr, trLayout.getPaint(), w, lines, rtlTr) : null;
            }
        }
        // Half of the leftover space goes above the verse block, centring it between the title and
        // the reference.
        float distributed = Math.max(0, (available - (arLayout.getHeight() + (trLayout != null ? gap + trLayout.getHeight() : 0))) / 2f);
        canvas.save();
        if (greetLayout != null) {
            greetLayout.draw(canvas);
            canvas.translate(0, greetLayout.getHeight() + gap / 2);
        }
        dateLayout.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.translate(0, titleBlockH + gap + distributed);
        arLayout.draw(canvas);
        if (trLayout != null) {
            canvas.translate(0, arLayout.getHeight() + gap);
            trLayout.draw(canvas);
        }
        canvas.restore();
        canvas.save();
        // Pins the reference line to the bottom edge of the bitmap.
        canvas.translate(0, h - refLayout.getHeight());
        refLayout.draw(canvas);
        canvas.restore();
        return b;
    }

    /**
     * Counts the leading lines whose bottoms fit within the height. Bottoms of 30, 60 and 90 with
     * a height of 70 give 2. The result is at least 1, so the verse still gets one ellipsized line
     * when nothing fits.
     */
    private static int linesIn(StaticLayout l, float height) {
        int n = 0;
        while (n < l.getLineCount() && l.getLineBottom(n) <= height) n++;
        return Math.max(1, n);
    }

    private static TextPaint paint(Typeface f, int style, float size, int color) {
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Bold is derived from the given family; NORMAL keeps the same Typeface object, which lets
        // layout compare it with quranFont by identity.
        p.setTypeface(style != Typeface.NORMAL && f != null ? Typeface.create(f, style) : f);
        p.setTextSize(size);
        p.setColor(color);
        return p;
    }

    private static StaticLayout layout(String s, TextPaint p, int w, int max, boolean rtl) {
        StaticLayout.Builder b = StaticLayout.Builder.obtain(s, 0, s.length(), p, w)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setTextDirection(rtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.FIRSTSTRONG_LTR)
            .setIncludePad(true);
        // Tighter 0.75 line spacing applies only to the loaded Quran font, not to the serif
        // fallback.
        if (p.getTypeface() == quranFont && quranFont != Typeface.SERIF) b.setLineSpacing(0, 0.75f);
        // A max of 0 means no limit; any positive max cuts the text there with an ending ellipsis.
        if (max > 0) b.setMaxLines(max).setEllipsize(TextUtils.TruncateAt.END);
        return b.build();
    }

    private static void fonts(Context c) {
        if (quranFont != null) return;
        // Setting the serif and sans defaults before the asset scan means a failed scan is not
        // retried on later draws.
        quranFont = urduFont = Typeface.SERIF;
        uiFont = Typeface.SANS_SERIF;
        try {
            String[] names = c.getAssets().list("www/assets");
            // Files are matched by name prefix; if several share a prefix, the last one listed
            // wins.
            if (names != null) for (String n : names) if (n.endsWith(".ttf")) {
                if (n.startsWith("AmiriQuran-")) quranFont = Typeface.createFromAsset(c.getAssets(), "www/assets/" + n);
                else if (n.startsWith("NotoNastaliqUrdu-")) urduFont = Typeface.createFromAsset(c.getAssets(), "www/assets/" + n);
                else if (n.startsWith("Inter-")) uiFont = Typeface.createFromAsset(c.getAssets(), "www/assets/" + n);
            }
        } catch (Throwable t) { Log.w(TAG, "widget fonts", t); }
    }

    private static long todayKey() {
        Calendar c = Calendar.getInstance();
        // Builds a yyyymmdd number in local time, where March 5 of year Y gives Y*10000+305, so
        // plain numeric comparison orders days.
        return c.get(Calendar.YEAR) * 10000L + (c.get(Calendar.MONTH) + 1) * 100L + c.get(Calendar.DAY_OF_MONTH);
    }

    private static long nextMidnight() {
        Calendar c = Calendar.getInstance();
        // Adding a day and then zeroing the time fields gives the start of tomorrow in the local
        // timezone.
        c.add(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static PendingIntent refreshIntent(Context c) {
        // The fixed request code and action make every call equal, which lets updateAll replace
        // and onDisabled cancel the same alarm.
        return PendingIntent.getBroadcast(c, 0, new Intent(c, VerseWidget.class).setAction(ACTION_REFRESH),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
