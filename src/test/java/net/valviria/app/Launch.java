/*
 * Starts the app's launcher activity under Robolectric and prints three things. These are the URL
 * its WebView last loaded, the HTML title that the app's own WebViewClient serves for that URL,
 * and the getInfo string of the bridge registered as DQ. The static helpers find, get and read are
 * reused by other tests to reach the WebView, build a request and read a response body.
 */
package net.valviria.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

/** The start: `mvn -B -q test -Dtest=Launch` opens the launcher's activity and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

  @Test
  public void start() throws Exception {
    android.content.Context app = RuntimeEnvironment.getApplication();
    // The activity class comes from the launcher entry of the app's own package, so the test opens
    // whatever activity a launcher would.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> cls =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity act = Robolectric.buildActivity(cls, launch).setup().get();
    WebView web = find(act);
    ShadowWebView page = Shadows.shadowOf(web);
    String url = page.getLastLoadedUrl();
    // The body comes from the client's interception rather than a network load, so it is exactly
    // what the app serves for that URL.
    WebResourceResponse res = page.getWebViewClient().shouldInterceptRequest(web, get(url));
    // The non-greedy group captures only the first title's text; with no match an empty title is
    // printed.
    Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(read(res.getData()));
    System.out.println("url: " + url);
    System.out.println("title: " + (title.find() ? title.group(1) : ""));
    System.out.println("getInfo: " + ((Bridge) page.getJavascriptInterface("DQ")).getInfo());
  }

  static WebView find(Activity act) {
    // This expects the WebView to be the first child of the content frame; any other view there
    // fails the cast.
    android.view.ViewGroup content = act.findViewById(android.R.id.content);
    return (WebView) content.getChildAt(0);
  }

  static WebResourceRequest get(String url) {
    // A main-frame GET with no headers, which is all that shouldInterceptRequest needs here to
    // answer by URL.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
    };
  }

  static String read(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toString("UTF-8");
  }
}
