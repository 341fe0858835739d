package net.valviria.app;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Build a shareable audio file from a list of recitation items, and hand it to
 * Android's native share sheet.
 * <p>
 * Stitching is plain, dependency-free MPEG frame surgery: each part's tags are
 * stripped, the audio frames are concatenated, and a Xing header plus an ID3 tag
 * are put in front of the joined stream.
 */
final class ShareAudio {
  static final String AUDIO_BASE =
      "https://everyayah.com/data/";
  private static final String TAG = "DQShare";
  /** Stitching runs off the main thread, one share at a time. */
  static final ExecutorService EXEC = Executors.newSingleThreadExecutor();

  private static final int[] RATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
  private static final int[] RATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
  private static final int[] HZ = {44100, 48000, 32000};

  private ShareAudio() {}

  /** Delete files in |dir| that are older than an hour. */
  static void tidy(File dir) {
    File[] files = dir.listFiles();
    long stale = System.currentTimeMillis() - 3600000L;
    if (files != null) {
      for (File f : files) {
        if (f.isFile() && !f.getName().equals("") && f.lastModified() < stale) f.delete();
      }
    }
  }

  /** Stitch in the background, then share on the main thread. */
  static void start(final MainActivity activity, final String json) {
    final Context ctx = activity.getApplicationContext();
    EXEC.execute(
        () -> {
          File parts = new File(ShareProvider.shareDir(ctx), "parts");
          String error = null;
          try {
            JSONObject meta = new JSONObject(json);
            File dir = ShareProvider.shareDir(ctx);
            if (!parts.isDirectory() && !parts.mkdirs()) throw new IOException("no share dir");
            tidy(dir);
            JSONArray items = meta.getJSONArray("items");
            File body = new File(parts, "body");
            byte[] firstFrame = null;
            long frameCount = 0;
            try (OutputStream bw = new FileOutputStream(body)) {
              for (int i = 0; i < items.length(); i++) {
                File src = source(ctx, items.getJSONObject(i), new File(parts, i + ""));
                byte[] frame = frames(read(src));
                if (firstFrame == null && frame.length > 0) firstFrame = frame;
                frameCount += countFrames(frame);
                bw.write(frame);
              }
            }
            String out = safeName(Util.str(meta, "name"), ".mp3");
            File target = new File(dir, out);
            File targetParent = target.getCanonicalFile().getParentFile();
            if (targetParent == null || !targetParent.equals(dir.getCanonicalFile()))
              throw new IllegalArgumentException("not a share file name: " + out);
            try (OutputStream os = new FileOutputStream(target);
                InputStream is = new FileInputStream(body)) {
              os.write(id3(Util.str(meta, "title"), Util.str(meta, "artist"), "Daybreak Quran"));
              if (firstFrame != null) os.write(xing(firstFrame, frameCount, body.length()));
              byte[] b = new byte[65536];
              int n;
              while ((n = is.read(b)) > 0) os.write(b, 0, n);
            }
            share(activity, out, "audio/mpeg", Util.str(meta, "text"));
          } catch (Throwable t) {
            Log.w(TAG, "share audio failed", t);
            error = t instanceof IOException ? "offline" : "failed";
          } finally {
            // Parts are temporary; clear them whether or not the share succeeded.
            File[] left = parts.listFiles();
            if (left != null) for (File f : left) f.delete();
          }
          NativeEvents.emit(Util.obj("type", "shareAudio", "ok", error == null, "error", error));
        });
  }

  /** A cached item is read straight from disk; only a cache miss is downloaded,
   *  and then only from the audio host. */
  static File source(Context ctx, JSONObject o, File dest) throws IOException {
    File local = Util.resolve(ctx.getFilesDir(), Util.str(o, "file"));
    if (local != null && local.isFile()) return local;
    String url = Util.str(o, "url");
    if (url == null || !url.startsWith(AUDIO_BASE))
      throw new IllegalArgumentException("not an audio address: " + url);
    Downloader.fetch("share", url, dest, null);
    return dest;
  }

  /** Raise the system share sheet on the main thread, granting the receiving app
   *  read access to the file. */
  static void share(MainActivity activity, String name, String mime, String text) {
    Uri uri = ShareProvider.uriFor(name);
    Intent send = new Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    if (text != null && !text.isEmpty()) send.putExtra(Intent.EXTRA_TEXT, text);
    // Also attach the Uri as clip data so the read grant covers it.
    send.setClipData(ClipData.newRawUri(name, uri));
    Intent chooser =
        Intent.createChooser(send, null).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    activity.runOnUiThread(() -> activity.startActivity(chooser));
  }

  /** A filename from the given name, falling back to "Quran" and capped at 80
   *  characters, with |ext| appended. */
  static String safeName(String name, String ext) {
    String n = name == null ? ""
        : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", " ").replaceAll("\\s+", " ").trim();
    if (n.isEmpty()) n = "Quran";
    if (n.length() > 80) n = n.substring(0, 80).trim();
    return n + ext;
  }

  private static byte[] read(File f) throws IOException {
    try (InputStream is = new FileInputStream(f)) {
      ByteArrayOutputStream bo =
          new ByteArrayOutputStream((int) Math.max(1024, f.length()));
      byte[] b = new byte[65536];
      int n;
      while ((n = is.read(b)) > 0) bo.write(b, 0, n);
      return bo.toByteArray();
    }
  }

  /** Strip the leading id3v2 tags, the id3v1 tag on the end, and a leading
   *  Xing/Info frame, leaving only the audio frames. */
  static byte[] frames(byte[] b) {
    int start = 0, end = b.length;
    while (end - start >= 10 && b[start] == 'I' && b[start + 1] == 'D' && b[start + 2] == '3') {
      int size =
          ((b[start + 6] & 127) << 21)
              | ((b[start + 7] & 127) << 14)
              | ((b[start + 8] & 127) << 7)
              | (b[start + 9] & 127);
      start += 10 + size + ((b[start + 5] & 16) != 0 ? 10 : 0);
    }
    if (end - start >= 128
        && b[end - 128] == 'T'
        && b[end - 127] == 'A'
        && b[end - 126] == 'G') end -= 128;
    if (start < end && infoTag(b, start, end)) start += frameLength(b, start, end);
    return start >= end ? new byte[0] : java.util.Arrays.copyOfRange(b, start, end);
  }

  /** The byte length of the mpeg frame at |p|, or 0 if that is not a real one. */
  private static int frameLength(byte[] b, int p, int end) {
    if (end - p < 4 || (b[p] & 0xFF) != 0xFF || (b[p + 1] & 0xE0) != 0xE0) return 0;
    int version = (b[p + 1] >> 3) & 3, layer = (b[p + 1] >> 1) & 3;
    int bitrate = (b[p + 2] >> 4) & 15, rate = (b[p + 2] >> 2) & 3;
    if (version == 1 || layer != 1 || bitrate == 0 || bitrate == 15 || rate == 3) return 0;
    boolean v1 = version == 3;
    int hz = HZ[rate] >> (v1 ? 0 : (version == 2 ? 1 : 2));
    int kbps = v1 ? RATES_V1[bitrate] : RATES_V2[bitrate];
    return (v1 ? 144000 : 72000) * kbps / hz + ((b[p + 2] >> 1) & 1);
  }

  /** Where the side information ends, which is where a Xing tag waits. */
  private static int sideInfo(byte[] b, int p) {
    boolean v1 = ((b[p + 1] >> 3) & 3) == 3, mono = ((b[p + 3] >> 6) & 3) == 3;
    return v1 ? (mono ? 17 : 32) : (mono ? 9 : 17);
  }

  /** Whether the frame at |p| carries a "Xing" or "Info" tag rather than audio. */
  private static boolean infoTag(byte[] b, int p, int end) {
    int length = frameLength(b, p, end);
    if (length == 0) return false;
    int side = sideInfo(b, p);
    for (int h = p + 4 + side; h <= p + 6 + side; h += 2)
      if (tagAt(b, h, end, "Xing") || tagAt(b, h, end, "Info")) return true;
    return tagAt(b, p + 36, end, "VBRI");
  }

  private static boolean tagAt(byte[] b, int p, int end, String tag) {
    if (p + 4 > end) return false;
    for (int i = 0; i < 4; i++) if (b[p + i] != tag.charAt(i)) return false;
    return true;
  }

  static long countFrames(byte[] b) {
    long count = 0;
    int p = 0;
    while (p < b.length) {
      int n = frameLength(b, p, b.length);
      if (n > 0) {
        count++;
        p += n;
      } else p++;
    }
    return count;
  }

  /** A Xing header frame recording the frame count and byte length of the
   *  joined stream. */
  static byte[] xing(byte[] first, long frames, long bytes) {
    if (frameLength(first, 0, first.length) == 0) return new byte[0];
    byte[] h = {first[0], (byte) (first[1] | 1), (byte) (first[2] & ~2), first[3]};
    int length = frameLength(h, 0, 4), side = sideInfo(h, 0), room = 4 + side + 16;
    if (length < room) return new byte[0];
    byte[] out = new byte[length];
    System.arraycopy(h, 0, out, 0, 4);
    System.arraycopy("Xing".getBytes(StandardCharsets.US_ASCII), 0, out,
        4 + side, 4);
    out[4 + side + 7] = 3;
    putInt(out, 4 + side + 8, frames);
    putInt(out, 4 + side + 12, bytes + length);
    return out;
  }

  private static void putInt(byte[] out, int p, long v) {
    for (int i = 0; i < 4; i++) out[p + i] = (byte) (v >> (24 - 8 * i));
  }

  /** An id3 tag with title, artist and album frames. */
  static byte[] id3(String title, String artist, String album) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    textFrame(body, "TIT2", title);
    textFrame(body, "TPE1", artist);
    textFrame(body, "TALB", album);
    int n = body.size();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(new byte[] {'I', 'D', '3', 3, 0, 0,
        (byte) (n >> 21 & 127), (byte) (n >> 14 & 127), (byte) (n >> 7 & 127), (byte) (n & 127)});
    body.writeTo(out);
    return out.toByteArray();
  }

  private static void textFrame(ByteArrayOutputStream out, String id, String text)
      throws IOException {
    if (text == null || text.isEmpty()) return;
    byte[] data = text.getBytes(StandardCharsets.UTF_16);
    int n = data.length + 1;
    out.write(id.getBytes(StandardCharsets.US_ASCII));
    out.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n, 0, 0, 1});
    out.write(data);
  }
}
