/*
 * Runs downloads through the bridge against a local HTTP server and checks the events and files
 * they leave. The server looks each path up in a shared map, answers 404 for unknown paths, and
 * honours a single "bytes=N-" Range with a 206. Every request is logged with its range, so tests
 * can assert exactly which fetches happened and in what order. The path "/slow" sends its first 64
 * KiB and then waits on a latch, which keeps a download running while a test cancels it.
 */
package net.valviria.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Downloads from an HTTP server on 127.0.0.1 that stands for the audio host. */
public class DownloadTest extends AppCase {
  private HttpServer server;
  private String base;
  private final Map<String, byte[]> files = new ConcurrentHashMap<>();
  private final List<String> requests = new CopyOnWriteArrayList<>();
  private final CountDownLatch release = new CountDownLatch(1);

  @Before
  public void serve() throws Exception {
    // Port 0 lets the system choose a free port, which is read back for base.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath();
      String range = ex.getRequestHeaders().getFirst("Range");
      requests.add(path + (range != null ? " " + range : ""));
      byte[] body = files.get(path);
      if (body == null) {
        ex.sendResponseHeaders(404, -1);
        ex.close();
        return;
      }
      // Removing every non-digit from "bytes=1500000-" leaves 1500000, so only open-ended ranges
      // parse.
      int from = range != null ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
      if (range != null) {
        ex.getResponseHeaders().add("Content-Range",
            "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
      }
      ex.sendResponseHeaders(range != null ? 206 : 200, body.length - from);
      try (OutputStream out = ex.getResponseBody()) {
        // Sends at most the first 65,536 bytes before the pause point, then the remainder.
        out.write(body, from, Math.min(65536, body.length - from));
        out.flush();
        // "/slow" holds the rest back until the test lets it go
        if (path.equals("/slow")) release.await(10, TimeUnit.SECONDS);
        if (body.length - from > 65536) out.write(body, from + 65536, body.length - from - 65536);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    // A cached pool lets other requests be served while "/slow" is blocked.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stop() {
    // Releasing the latch first frees a handler still holding "/slow", so it is not left waiting
    // when the server stops.
    release.countDown();
    server.stop(0);
  }

  private static byte[] bytes(int n) {
    byte[] b = new byte[n];
    // Seeding with the length makes the content repeatable for each size.
    new Random(n).nextBytes(b);
    return b;
  }

  /**
   * Arguments alternate between a server path and a file path relative to the files directory.
   */
  private String spec(String id, String... pathsAndFiles) {
    StringBuilder items = new StringBuilder();
    for (int i = 0; i < pathsAndFiles.length; i += 2) {
      if (i > 0) items.append(',');
      items.append("{\"url\":\"").append(base).append(pathsAndFiles[i])
          .append("\",\"file\":\"").append(pathsAndFiles[i + 1]).append("\"}");
    }
    return "{\"id\":\"" + id + "\",\"items\":[" + items + "]}";
  }

  /** The first event of a download in one of the given states, waiting for it. */
  private JSONObject reached(String id, String state) throws Exception {
    // A one-element array lets the lambda hand the matching event back.
    JSONObject[] found = new JSONObject[1];
    await(() -> {
      // Iterating a synchronized list needs its lock held while the download thread appends.
      synchronized (events) {
        for (JSONObject e : events) {
          if (id.equals(e.optString("id")) && state.equals(e.optString("state"))) {
            found[0] = e;
            return true;
          }
        }
      }
      return false;
    });
    return found[0];
  }

  private File file(String rel) {
    return new File(app.getFilesDir(), rel);
  }

  @Test
  public void downloadWritesEachItemUnderTheFilesDir() throws Exception {
    files.put("/a", bytes(100));
    files.put("/b", bytes(200));
    bridge.downloadStart(spec("d1", "/a", "audio/R/001001.mp3", "/b", "audio/R/001002.mp3"));
    JSONObject done = reached("d1", "done");
    assertEquals(2, done.getInt("done"));
    assertEquals(2, done.getInt("total"));
    assertEquals("download", done.getString("type"));
    // A running event with done 0 is sent before the first item.
    assertEquals(0, reached("d1", "running").getInt("done"));
    assertArrayEquals(files.get("/a"), Files.readAllBytes(file("audio/R/001001.mp3").toPath()));
    assertArrayEquals(files.get("/b"), Files.readAllBytes(file("audio/R/001002.mp3").toPath()));
    assertFalse(file("audio/R/001002.mp3.part").exists());
  }

  @Test
  public void largePartialIsResumedWithRange() throws Exception {
    // 2 MiB is 2,097,152 bytes. With 1,500,000 already in the .part file, one ranged request
    // fetches the last 597,152 bytes.
    files.put("/big", bytes(2 * 1024 * 1024));
    File part = file("audio/R/002255.mp3.part");
    part.getParentFile().mkdirs();
    Files.write(part.toPath(), java.util.Arrays.copyOf(files.get("/big"), 1_500_000));
    bridge.downloadStart(spec("d2", "/big", "audio/R/002255.mp3"));
    reached("d2", "done");
    assertEquals("[/big bytes=1500000-]", requests.toString());
    assertArrayEquals(files.get("/big"), Files.readAllBytes(file("audio/R/002255.mp3").toPath()));
  }

  @Test
  public void itemThatAnswers4xxIsSkippedWhileTheRestDownload() throws Exception {
    files.put("/a", bytes(100));
    bridge.downloadStart(spec("d3", "/missing", "audio/R/001001.mp3", "/a", "audio/R/001002.mp3"));
    // A 404 fails only its own item. The download still fetches /a, ends in error with done 1, and
    // names the first failing file.
    JSONObject end = reached("d3", "error");
    assertEquals("HTTP 404 for audio/R/001001.mp3", end.getString("error"));
    assertEquals(1, end.getInt("done"));
    assertTrue(file("audio/R/001002.mp3").isFile());
    assertEquals("[/missing, /a]", requests.toString());
  }

  @Test
  public void badSpecIsReportedAsAnError() throws Exception {
    // An empty item list is reported at once, without waiting, and the event carries a null id.
    bridge.downloadStart("{\"items\":[]}");
    JSONObject e = event("download");
    assertEquals("error", e.getString("state"));
    assertTrue(e.isNull("id"));
  }

  @Test
  public void cancelStopsTheRunningDownloadAndDropsAQueuedOne() throws Exception {
    // 200,000 bytes exceeds the 64 KiB first write, so "run" stays in progress until the latch is
    // released.
    files.put("/slow", bytes(200_000));
    files.put("/a", bytes(100));
    files.put("/b", bytes(100));
    bridge.downloadStart(spec("run", "/slow", "audio/R/slow.mp3"));
    bridge.downloadStart(spec("queued", "/a", "audio/R/a.mp3"));
    await(() -> requests.contains("/slow"));
    bridge.downloadCancel("queued");
    // Cancelling a queued download reports it immediately.
    assertEquals("queued", event("download").getString("id"));
    assertEquals("cancelled", event("download").getString("state"));
    bridge.downloadCancel("run");
    release.countDown();
    reached("run", "cancelled");
    // A cancelled download leaves neither the final file nor its .part.
    assertFalse(file("audio/R/slow.mp3").exists());
    assertFalse(file("audio/R/slow.mp3.part").exists());

    bridge.downloadStart(spec("after", "/b", "audio/R/b.mp3"));
    reached("after", "done");
    assertFalse(file("audio/R/a.mp3").exists());
    // The queued "/a" was never requested.
    assertEquals("[/slow, /b]", requests.toString());
  }
}
