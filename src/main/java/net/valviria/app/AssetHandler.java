package net.valviria.app;

import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Locale;

/**
 * Serves the page from {@code assets/www/} under the app origin, so the page runs on https with
 * no file access. Requests for other hosts are left to the WebView.
 */
final class AssetHandler {
  static final String HOST = "appassets.androidplatform.net";
  static final String ORIGIN = "https://" + HOST + "/";

  private final AssetManager assets;

  AssetHandler(AssetManager assets) {
    this.assets = assets;
  }

  /** The response for an app-origin request (404 when no such file), null for anything else. */
  WebResourceResponse handle(Uri uri) {
    if (uri == null || !"https".equals(uri.getScheme()) || !HOST.equals(uri.getHost())) return null;
    String path = uri.getPath() == null ? "" : uri.getPath();
    if (path.isEmpty() || path.equals("/")) path = "/index.html";
    if (!uri.getPathSegments().contains("..")) {
      try {
        return new WebResourceResponse(mimeOf(path), "utf-8", assets.open("www" + path));
      } catch (IOException missing) {
        // answered as not found below
      }
    }
    return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
  }

  /** The MIME type for a file name, by its extension. */
  static String mimeOf(String name) {
    String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    switch (ext) {
      case "html": return "text/html";
      case "js": case "mjs": return "text/javascript";
      case "css": return "text/css";
      case "json": case "webmanifest": return "application/json";
      case "txt": return "text/plain";
      case "svg": return "image/svg+xml";
      case "png": return "image/png";
      case "jpg": case "jpeg": return "image/jpeg";
      case "webp": return "image/webp";
      case "ttf": return "font/ttf";
      case "woff2": return "font/woff2";
      case "mp3": return "audio/mpeg";
      case "wav": return "audio/wav";
      case "mp4": return "video/mp4";
      default: return "application/octet-stream";
    }
  }
}
