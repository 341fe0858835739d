package net.valviria.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app as the launcher does, finds the Bridge that MainActivity registers on its
 * WebView, records the events the native side sends, and runs started services as the host does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
  protected Application app;
  protected ActivityController<MainActivity> controller;
  protected MainActivity act;
  protected WebView web;
  protected Bridge bridge;
  protected final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
  private final List<ServiceController<?>> services = new ArrayList<>();

  @Before
  public void launch() {
    app = RuntimeEnvironment.getApplication();
    launch(null);
    record();
  }

  /** Starts MainActivity from the launcher's intent, with a route extra when given. */
  protected void launch(String route) {
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    if (route != null) intent.putExtra("route", route);
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    bind();
  }

  /** Finds the activity's WebView and the Bridge registered on it. */
  protected void bind() {
    act = controller.get();
    web = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    bridge = (Bridge) shadowOf(web).getJavascriptInterface("DQ");
  }

  /** Events go to the test's list instead of the page. */
  protected void record() {
    NativeEvents.setSink(json -> {
      try {
        events.add(new JSONObject(json));
      } catch (Exception e) {
        throw new AssertionError(json, e);
      }
    });
  }

  @After
  public void finish() {
    for (ServiceController<?> s : services) s.destroy();
    idle();
    controller.pause().stop().destroy();
  }

  /** The last event of a type, or null. */
  protected JSONObject event(String type) {
    synchronized (events) {
      for (int i = events.size() - 1; i >= 0; i--) {
        if (type.equals(events.get(i).optString("type"))) return events.get(i);
      }
    }
    return null;
  }

  protected static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds; fails after ten seconds. */
  protected static void await(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 10_000;
    while (true) {
      idle();
      if (done.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      Thread.sleep(20);
    }
  }

  /** Creates and starts the next service the app asked for, as the host does. */
  @SuppressWarnings("unchecked")
  protected <T extends Service> T startNextService(Class<T> cls) {
    Intent i = shadowOf(app).getNextStartedService();
    if (i == null) return null;
    if (!cls.getName().equals(i.getComponent().getClassName())) {
      throw new AssertionError("started " + i.getComponent());
    }
    ServiceController<T> s = Robolectric.buildService(cls, i).create().startCommand(0, 1);
    services.add(s);
    return s.get();
  }
}
