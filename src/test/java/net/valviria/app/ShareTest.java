/*
 * Drives audio and video sharing through the bridge and checks the MP3 that sharing writes, using
 * synthetic MP3 data built from one fixed frame header. frame, join, tagged and withXing assemble
 * the byte streams, and cached puts them where the share reads installed audio. shared waits for
 * the background share work and the main looper, and id3 reads back the ID3v2.3 text frames of the
 * result. Other tests check frame stripping and file naming directly, and check that ShareProvider
 * serves files only from its share folder and only for reading.
 */
package net.valviria.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** Sharing audio and video, and the provider that serves what is shared. */
public class ShareTest extends AppCase {
  /** MPEG-1 Layer III, 128 kbps, 44.1 kHz, stereo: 417 bytes a frame. */
  private static final byte[] HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0};
  private static final int FRAME = 417;

  private static byte[] frame(byte[] header, int length, String tag, int at) {
    // Only the four header bytes and, when a tag is given, its four ASCII bytes at offset at are
    // set; every other byte stays zero.
    byte[] f = new byte[length];
    System.arraycopy(header, 0, f, 0, 4);
    if (tag != null) System.arraycopy(tag.getBytes(StandardCharsets.US_ASCII), 0, f, at, 4);
    return f;
  }

  private static byte[] join(byte[]... parts) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] p : parts) out.write(p);
    return out.toByteArray();
  }

  /** Three frames behind an ID3v2 tag and before an ID3v1 tag. */
  private static byte[] tagged() throws Exception {
    // The last four bytes are a synchsafe size of 20, so the tag spans these 10 header bytes plus
    // the 20 zero bytes joined after it.
    byte[] id3v2 = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 20};
    byte[] id3v1 = new byte[128];
    // A 128-byte ID3v1 trailer starting with "TAG", which the share has to drop.
    System.arraycopy("TAG".getBytes(StandardCharsets.US_ASCII), 0, id3v1, 0, 3);
    return join(id3v2, new byte[20], frame(HEADER, FRAME, null, 0), frame(HEADER, FRAME, null, 0),
        frame(HEADER, FRAME, null, 0), id3v1);
  }

  /** A Xing frame, then two audio frames. */
  private static byte[] withXing() throws Exception {
    // Offset 36 follows the 4-byte header and the 32-byte side information of an MPEG-1 stereo
    // frame, which is where a Xing info frame carries its tag.
    return join(frame(HEADER, FRAME, "Xing", 36), frame(HEADER, FRAME, null, 0),
        frame(HEADER, FRAME, null, 0));
  }

  private File cached(String name, byte[] data) throws Exception {
    // The relative path matches the "file" values given in the shareAudio items.
    File f = new File(app.getFilesDir(), "audio/Reciter/" + name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), data);
    return f;
  }

  private static void shared() throws Exception {
    // Waits on an empty task submitted to ShareAudio.EXEC, then runs idle() so that work the share
    // posts back to the main thread is done before the asserts.
    ShareAudio.EXEC.submit(() -> { }).get();
    idle();
  }

  /** Text frames of an ID3v2.3 tag by id. */
  private static Map<String, String> id3(byte[] b) {
    // The synchsafe size takes seven bits from each of four bytes; for example, bytes 0, 0, 1, 4
    // give 128 + 4 = 132.
    int size = (b[6] << 21) | (b[7] << 14) | (b[8] << 7) | b[9];
    Map<String, String> frames = new HashMap<>();
    for (int p = 10; p < 10 + size; ) {
      String id = new String(b, p, 4, StandardCharsets.US_ASCII);
      // An ID3v2.3 frame size is a plain big-endian int, unlike the tag's synchsafe size. Each
      // frame header is 10 bytes: id, size and two flag bytes.
      int n = ByteBuffer.wrap(b, p + 4, 4).getInt();
      // Encoding byte 1 is UTF-16 with a byte order mark, so the remaining n - 1 bytes decode as
      // UTF_16.
      assertEquals(1, b[p + 10]);
      frames.put(id, new String(b, p + 11, n - 1, StandardCharsets.UTF_16));
      p += 10 + n;
    }
    return frames;
  }

  @Test
  public void shareAudioStitchesCachedItemsIntoOneTaggedMp3() throws Exception {
    cached("001001.mp3", tagged());
    cached("001002.mp3", withXing());
    bridge.shareAudio("{\"name\":\"Al-Fatiha: 1/2\",\"title\":\"Al-Fatiha\","
        + "\"artist\":\"The Reciter\",\"text\":\"Listen\",\"items\":[{\"file\":\"audio/Reciter/001001.mp3\"},"
        + "{\"file\":\"audio/Reciter/001002.mp3\",\"url\":\"https://elsewhere.example/1.mp3\"}]}");
    shared();

    Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("audio/mpeg", send.getType());
    assertEquals("Listen", send.getStringExtra(Intent.EXTRA_TEXT));
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    // The colon and slash do not survive into the name: "Al-Fatiha: 1/2" becomes "Al-Fatiha 1
    // 2.mp3".
    assertEquals("Al-Fatiha 1 2.mp3", uri.getLastPathSegment());
    byte[] out = Files.readAllBytes(
        new File(ShareProvider.shareDir(app), "Al-Fatiha 1 2.mp3").toPath());

    Map<String, String> tags = id3(out);
    assertEquals("Al-Fatiha", tags.get("TIT2"));
    assertEquals("The Reciter", tags.get("TPE1"));
    assertEquals("Daybreak Quran", tags.get("TALB"));
    // The tag length is read from its two lowest synchsafe bytes only, which is enough while the
    // written tag stays under 16384 bytes.
    int xing = 10 + ((out[8] << 7) | out[9]);
    assertEquals("Xing", new String(out, xing + 36, 4, StandardCharsets.US_ASCII));
    // Four flag bytes follow "Xing", then the frame count at +44 and the byte count at +48. Three
    // frames from the first file and two from the second, whose own Xing frame is dropped, give 5.
    // The bytes are those five frames plus the new Xing frame: 6 * 417 = 2502.
    assertEquals(5, ByteBuffer.wrap(out, xing + 44, 4).getInt());
    assertEquals(6 * FRAME, ByteBuffer.wrap(out, xing + 48, 4).getInt());
    // Nothing follows the last audio frame, so the first file's ID3v1 trailer is not carried over.
    assertEquals(xing + 6 * FRAME, out.length);
    assertTrue(event("shareAudio").getBoolean("ok"));
    assertEquals(0, new File(ShareProvider.shareDir(app), "parts").list().length);
  }

  @Test
  public void shareAudioFetchesOnlyFromTheAudioHost() throws Exception {
    // Nothing is cached here, so the audio would have to come from a URL on another host; the
    // share reports "failed" and no chooser starts.
    bridge.shareAudio("{\"items\":[{\"file\":\"audio/Reciter/001001.mp3\","
        + "\"url\":\"https://elsewhere.example/001001.mp3\"}]}");
    shared();
    assertFalse(event("shareAudio").getBoolean("ok"));
    assertEquals("failed", event("shareAudio").getString("error"));
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void framesStripTagsAndInfoFrames() throws Exception {
    // The tagged stream loses both ID3 tags and keeps 3 frames; withXing and the VBRI stream each
    // lose their leading info frame.
    assertEquals(3 * FRAME, ShareAudio.frames(tagged()).length);
    assertEquals(2 * FRAME, ShareAudio.frames(withXing()).length);
    byte[] vbri = join(frame(HEADER, FRAME, "VBRI", 36), frame(HEADER, FRAME, null, 0));
    assertEquals(FRAME, ShareAudio.frames(vbri).length);
    // MPEG-2 Layer III, 64 kbps, 22.05 kHz: 208 bytes a frame
    byte[] v2 = {(byte) 0xFF, (byte) 0xF3, (byte) 0x80, 0};
    // Here each frame's length follows the MPEG-2 header, so countFrames steps over two 208-byte
    // frames.
    assertEquals(2, ShareAudio.countFrames(join(frame(v2, 208, null, 0), frame(v2, 208, null, 0))));
    // A bare ID3v2 header with size 0 leaves no frames.
    assertEquals(0, ShareAudio.frames(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0}).length);
  }

  @Test
  public void safeNameDropsWhatAFileNameCannotHold() {
    assertEquals("Al-Baqarah 255 a b.mp3", ShareAudio.safeName("Al-Baqarah\t255 a/b?", ".mp3"));
    // When nothing usable remains, the base name falls back to "Quran".
    assertEquals("Quran.mp4", ShareAudio.safeName(" <>|* ", ".mp4"));
    // The base is cut to 80 characters before the 4-character extension is added.
    assertEquals(80 + 4, ShareAudio.safeName("x".repeat(100), ".mp3").length());
  }

  @Test
  public void shareVideoEncodesAsFarAsTheCodecsGoThenReportsTheError() throws Exception {
    File mp3 = cached("001001.mp3", tagged());
    MediaFormat mpeg = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 1);
    // The extractor offers one MPEG audio track of 4096 zero bytes at the cached file's path, and
    // each fake codec copies its input buffer to its output.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(mp3.getPath()), mpeg, new byte[4096]);
    ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG,
        new ShadowMediaCodec.CodecConfig(4096, 4096, copy));
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
        new ShadowMediaCodec.CodecConfig(16384, 16384, copy));
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
        new ShadowMediaCodec.CodecConfig(1382400, 1382400, copy));
    bridge.shareVideo("{\"name\":\"Ayat al-Kursi\",\"clips\":[{\"image\":\"data:image/png;base64,"
        + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==\","
        + "\"items\":[{\"file\":\"audio/Reciter/001001.mp3\"}]}]}");
    shared();
    // the shadow encoder hands out no input image for the still frames, so the share stops there
    assertFalse(event("shareVideo").getBoolean("ok"));
    assertEquals("failed", event("shareVideo").getString("error"));
    // Even after a failed share the parts folder is left empty.
    assertEquals(0, new File(ShareProvider.shareDir(app), "parts").list().length);
  }

  @Test
  public void providerServesSharedFilesReadOnly() throws Exception {
    File dir = ShareProvider.shareDir(app);
    dir.mkdirs();
    Files.write(new File(dir, "Ayah 1.txt").toPath(), "text".getBytes(StandardCharsets.UTF_8));
    ContentResolver cr = app.getContentResolver();
    Uri uri = ShareProvider.uriFor("Ayah 1.txt");
    assertEquals("text/plain", cr.getType(uri));
    try (Cursor c = cr.query(uri, null, null, null, null)) {
      assertTrue(c.moveToFirst());
      assertEquals("Ayah 1.txt", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      // The provider reports the 4 bytes written as the SIZE column.
      assertEquals(4, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
    }
    try (ParcelFileDescriptor fd = cr.openFileDescriptor(uri, "r");
        FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
      assertArrayEquals("text".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
    }
    // Every mode that could write is refused with FileNotFoundException.
    for (String mode : new String[] {"w", "rw", "wt"}) {
      try {
        cr.openFileDescriptor(uri, mode);
        fail(mode);
      } catch (FileNotFoundException expected) {
        // read-only
      }
    }
    // Three ways of pointing outside the share folder: a name climbing out, the parent itself, and
    // a raw URI path of "..". Each fails to open, and each query gives a cursor with no rows.
    for (Uri bad : new Uri[] {ShareProvider.uriFor("../shared_prefs"), ShareProvider.uriFor(".."),
        Uri.parse("content://" + ShareProvider.AUTHORITY + "/..")}) {
      try {
        cr.openFileDescriptor(bad, "r");
        fail(bad.toString());
      } catch (FileNotFoundException expected) {
        // outside the share folder
      }
      try (Cursor c = cr.query(bad, null, null, null, null)) {
        assertFalse(c.moveToFirst());
      }
    }
  }
}
