/*
 * Drives the game under Robolectric from a text script, playing both the device's system and the
 * player. run starts the local server, launches the main activity, then splits each script line
 * with tokens, executes it with step and calls settle, which idles the main looper and calls
 * report until nothing new happens. report does the system's part: it builds the activities and
 * services the app asked for, finishes activities, fires due alarms and sends page-finished
 * events, and it prints new dialogs, toasts, notifications, logs, texts and page loads. The seen
 * counters and maps make each of these print once. The call, new and app verbs share the vars map
 * and use convert to turn text arguments into parameter values.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.selterix.allstars.UnityPlayerNativeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.GameServer;

/**
 * Plays the engine and the player: starts the server stand-in on 127.0.0.1, launches the game's
 * activity, then follows the script named by -Dscript (server data: -Ddata), one step a line, and
 * prints what the game and the player see after each step. Steps:
 * call [var =] Class.method args | call [var =] var.method args | new var Class args |
 * press text | back | tap idName | app [@urlPart] method args | push [title] message |
 * network on|off | answer | wait [seconds]. A "{...}", "[...]" or "quoted" argument may hold spaces.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptExample.PageLog.class)
public class ScriptExample {
	/** Keeps each URL loaded into any web view, in order, with its web view (Robolectric's own keeps the last). */
	@Implements(WebView.class)
	public static class PageLog extends ShadowWebView {
		/**
		 * Static, so it is shared by every web view and never cleared; each entry is {WebView,
		 * url}, and report prints the entries from index loadsSeen onward.
		 */
		static final List<Object[]> LOADS = new ArrayList<>();

		@Implementation
		@Override
		protected void loadUrl(String url, Map<String, String> headers) {
			// realView is the WebView this shadow belongs to; super still runs, so Robolectric's
			// last-loaded URL, which report reads, stays current.
			LOADS.add(new Object[] { realView, url });
			super.loadUrl(url, headers);
		}
	}

	/**
	 * Lets a script name these classes by their simple name: "com.selterix.sdk.Selterix" is stored
	 * under the key "Selterix".
	 */
	private static final Map<String, String> ALIASES = new HashMap<>();
	static {
		for (String c : new String[] { "com.selterix.sdk.Selterix", "com.selterix.allstars.GCMIntentService",
				"io.ralnetro.android.jni.RalneTroJniSupport", "io.ralnetro.android.internal.JsonReader",
				"com.telvero.plugin.storekit.Storekit", "java.lang.System" }) {
			ALIASES.put(c.substring(c.lastIndexOf('.') + 1), c);
		}
	}

	/**
	 * All state below lives for one run of the script.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The back stack of activities; the last controller is the one in front.
	 */
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	/**
	 * One controller per service class, so a later start reaches the same service instance until
	 * it is stopped.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Script variables set by "call x = ..." and "new x ...", looked up by name as call owners or
	 * as arguments.
	 */
	private final Map<String, Object> vars = new HashMap<>();
	/**
	 * Keyed by identity; holds the last URL for which onPageFinished was sent, so that each load
	 * is finished only once.
	 */
	private final Map<WebView, String> finishedUrl = new IdentityHashMap<>();
	/**
	 * The last text printed for each view id name, so that only changes print.
	 */
	private final Map<String, String> shownText = new HashMap<>();
	/**
	 * The request the front activity started for a result, and that activity; answer consumes
	 * both.
	 */
	private ShadowActivity.IntentForResult pendingResult;
	private Activity pendingResultActivity;
	/**
	 * Holds notification id plus printed line, so an unchanged repost is not printed again.
	 */
	private final Set<String> notificationsSeen = new HashSet<>();
	/**
	 * How far into Robolectric's growing dialog, log and load lists, and the toast count, has
	 * already been printed.
	 */
	private int dialogsSeen, toastsSeen, logsSeen, loadsSeen;

	@Test
	public void run() throws Exception {
		GameServer server = GameServer.start(System.getProperty("data", GameServer.DEFAULT_DATA));
		// Set before the activity is launched, so it is already in place when the game and SDK
		// start.
		System.setProperty("selterix.server", server.baseUrl());
		System.out.println("server on " + server.baseUrl());
		try {
			launch(UnityPlayerNativeActivity.class, null);
			settle(300);
			// The whole script file is read before the first step runs.
			for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				System.out.println("> " + line);
				try {
					// A failing step is only printed; the script goes on with the next line.
					step(tokens(line));
				} catch (Exception e) {
					// Method.invoke wraps what the called method threw, so it is unwrapped to
					// print the real exception.
					Throwable t = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
					System.out.println("  ! " + t);
				}
				// Settles after every line, failed or not, so later steps see a quiet screen.
				settle(300);
			}
		} finally {
			// The server is stopped even when launching or reading the script fails.
			server.stop();
		}
	}

	private void step(List<String> t) throws Exception {
		// Steps take their tokens from the front of the list, so the list is consumed as each case
		// reads it.
		String verb = t.remove(0);
		switch (verb) {
		case "call": {
			String var = null;
			// A second token "=" selects the assignment form: [x, =, Selterix.foo, 1] gives var x,
			// target Selterix.foo and arguments [1].
			if (t.size() > 1 && t.get(1).equals("=")) {
				var = t.remove(0);
				t.remove(0);
			}
			String target = t.remove(0);
			// The last dot splits owner from method, so the owner may be a full class name; a
			// target with no dot makes substring fail.
			int dot = target.lastIndexOf('.');
			String owner = target.substring(0, dot), name = target.substring(dot + 1);
			Object obj = vars.get(owner);
			// A variable name wins over a class name; a variable selects its instance methods, a
			// class its static ones.
			Class<?> cls = obj != null ? obj.getClass() : Class.forName(ALIASES.getOrDefault(owner, owner));
			List<Method> ms = publicMethods(cls, name, obj == null);
			// The first candidate whose parameters accept the arguments is the one called; with no
			// candidates invoke throws before the result is printed.
			Object result = invoke(obj, ms, t, false);
			if (var != null) vars.put(var, result);
			if (ms.get(0).getReturnType() != void.class) System.out.println("  = " + (result instanceof Object[] ? Arrays.toString((Object[]) result) : result));
			break;
		}
		case "new": {
			String var = t.remove(0);
			// get runs before remove, so both arguments read the same first token and only the
			// constructor arguments remain in t.
			Class<?> cls = Class.forName(ALIASES.getOrDefault(t.get(0), t.remove(0)));
			for (Constructor<?> c : cls.getConstructors()) {
				// Every public constructor with as many parameters as arguments is invoked, and
				// the last one invoked leaves its instance in vars.
				if (c.getParameterCount() == t.size()) vars.put(var, c.newInstance(convert(c.getParameterTypes(), t)));
			}
			break;
		}
		case "press":
			press(t.get(0));
			break;
		case "back": {
			// An open dialog takes the back key before the activity does.
			Dialog d = frontDialog();
			if (d != null) {
				d.onBackPressed();
			} else {
				// Down and then up, as a real key press sends.
				front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			}
			break;
		}
		case "tap": {
			// "tap loginButton" looks up the id named loginButton in the app's package.
			int id = app.getResources().getIdentifier(t.get(0), "id", app.getPackageName());
			// The front dialog is searched first, the front activity only when no dialog is open.
			View v = frontDialog() != null ? frontDialog().findViewById(id) : front().findViewById(id);
			v.performClick();
			break;
		}
		case "app": {
			// An optional first token "@part" picks the page whose URL contains part.
			String part = t.get(0).startsWith("@") ? t.remove(0).substring(1) : null;
			WebView wv = frontPage(part);
			// "App" is the name under which the fragments expose themselves to their pages.
			Object bridge = shadowOf(wv).getJavascriptInterface("App");
			String name = t.remove(0);
			List<Method> ms = new ArrayList<>();
			// All public methods with that name, inherited ones included, are tried in the order
			// getMethods returns them.
			for (Method m : bridge.getClass().getMethods()) {
				if (m.getName().equals(name)) ms.add(m);
			}
			invoke(bridge, ms, t, true);
			break;
		}
		case "push": {
			// Stands in for a push message by starting the service directly with the receive
			// action.
			Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
			i.setClassName(app, app.getPackageName() + ".GCMIntentService");
			// Two tokens are title then message; a single token is the message alone.
			if (t.size() > 1) i.putExtra("title", t.remove(0));
			i.putExtra("message", t.get(0));
			app.startService(i);
			break;
		}
		case "network": {
			boolean on = t.get(0).equals("on");
			ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			// "on" installs a connected Wi-Fi network, "off" clears the active network; the
			// broadcast then tells registered receivers.
			shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			break;
		}
		case "answer":
			answer();
			break;
		case "wait":
			// Seconds may be fractional: "wait 2.5" asks settle for 2500 ms of quiet, and plain
			// "wait" for 1000 ms.
			settle(t.isEmpty() ? 1000 : (long) (Double.parseDouble(t.get(0)) * 1000));
			break;
		default:
			throw new IllegalArgumentException("unknown step " + verb);
		}
	}

	// ------------------------------------------------------------------ calls

	private static List<Method> publicMethods(Class<?> cls, String name, boolean statics) {
		// Public methods with the given name, static or instance as asked, from the class, its
		// superclasses and the interfaces each of them lists.
		List<Method> ms = new ArrayList<>();
		List<Class<?>> types = new ArrayList<>();
		// Superinterfaces of those interfaces are not walked.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			types.add(c);
			types.addAll(Arrays.asList(c.getInterfaces()));
		}
		for (Class<?> c : types) {
			// Types that are not public are skipped, since their methods cannot be invoked
			// reflectively from here without setAccessible.
			if (!Modifier.isPublic(c.getModifiers())) continue;
			for (Method m : c.getDeclaredMethods()) {
				// Subclass declarations come first, so an override is tried before the method it
				// overrides.
				if (m.getName().equals(name) && Modifier.isPublic(m.getModifiers()) && Modifier.isStatic(m.getModifiers()) == statics) ms.add(m);
			}
		}
		return ms;
	}

	private Object invoke(Object obj, List<Method> candidates, List<String> args, boolean bridge) throws Exception {
		// convert returns null when the argument count or types do not fit, and the next candidate
		// is tried.
		for (Method m : candidates) {
			Object[] values = convert(m.getParameterTypes(), args);
			if (values == null) continue;
			// Bridge methods are made accessible, as they are found through getMethods with no
			// check of the declaring class.
			if (bridge) m.setAccessible(true);
			return m.invoke(obj, values);
		}
		// Reached when no candidate fits, including when the list is empty.
		throw new NoSuchMethodException("no method for " + args);
	}

	/** Text arguments to the parameter types; an Activity or Context parameter takes the front activity. */
	private Object[] convert(Class<?>[] types, List<String> args) {
		// Context parameters are filled in here, so the script leaves them out: (Activity, String,
		// int) with ["abc", "3"] counts 2 given and yields [front(), "abc", 3].
		int given = 0;
		for (Class<?> type : types) {
			if (!Context.class.isAssignableFrom(type)) given++;
		}
		// A wrong count returns null, which means "try the next candidate".
		if (given != args.size()) return null;
		Object[] values = new Object[types.length];
		int k = 0;
		try {
			for (int i = 0; i < types.length; i++) {
				Class<?> type = types[i];
				if (Context.class.isAssignableFrom(type)) {
					values[i] = front();
					continue;
				}
				String a = args.get(k++);
				// "null" stands for null only for reference types; String, Object and CharSequence
				// take the raw text before any variable lookup, so a variable cannot be passed to
				// them.
				if (a.equals("null") && !type.isPrimitive()) values[i] = null;
				else if (type == String.class || type == Object.class || type == CharSequence.class) values[i] = a;
				else if (type == int.class || type == Integer.class) values[i] = Integer.parseInt(a);
				else if (type == long.class) values[i] = Long.parseLong(a);
				else if (type == boolean.class) values[i] = Boolean.parseBoolean(a);
				else if (type == double.class) values[i] = Double.parseDouble(a);
				else if (type.isEnum()) values[i] = enumValue(type, a);
				else if (vars.containsKey(a) && type.isInstance(vars.get(a))) values[i] = vars.get(a);
				else return null;
			}
		} catch (IllegalArgumentException e) {
			// NumberFormatException and Enum.valueOf's unknown-name failure are both
			// IllegalArgumentExceptions, so a bad value rejects this candidate instead of failing
			// the step.
			return null;
		}
		return values;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object enumValue(Class<?> type, String name) {
		// The raw Class lets Enum.valueOf accept a Class<?>; an unknown name throws
		// IllegalArgumentException, which convert catches.
		return Enum.valueOf((Class) type, name);
	}

	/** Splits a step into words; "quoted" text and balanced {...} or [...] stay one word. */
	static List<String> tokens(String line) {
		List<String> out = new ArrayList<>();
		int i = 0;
		while (i < line.length()) {
			char c = line.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '"') {
				StringBuilder sb = new StringBuilder();
				// A backslash copies the next character as is; a quote with no closing quote runs
				// past the end, and the step fails with an index error.
				for (i++; line.charAt(i) != '"'; i++) {
					if (line.charAt(i) == '\\') i++;
					sb.append(line.charAt(i));
				}
				out.add(sb.toString());
				i++;
			} else {
				// A bare word ends at whitespace outside brackets; quotes are tracked only inside
				// brackets, so call x.f {"k": "a b"} 2 gives [call, x.f, {"k": "a b"}, 2].
				int depth = 0, j = i;
				boolean quoted = false;
				for (; j < line.length(); j++) {
					char d = line.charAt(j);
					if (quoted) {
						if (d == '\\') j++;
						else if (d == '"') quoted = false;
					} else if (d == '"' && depth > 0) quoted = true;
					else if (d == '{' || d == '[') depth++;
					else if (d == '}' || d == ']') depth--;
					else if (Character.isWhitespace(d) && depth == 0) break;
				}
				// Bracketed words keep their text verbatim, quotes included; an unclosed bracket
				// runs to the end of the line.
				out.add(line.substring(i, j));
				i = j;
			}
		}
		return out;
	}

	// ------------------------------------------------------------------ the screen

	private Activity front() {
		// Fails when the stack is empty.
		return activities.get(activities.size() - 1).get();
	}

	private Dialog frontDialog() {
		// The list keeps dialogs that were dismissed, so the newest one still showing is taken.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) return shown.get(i);
		}
		return null;
	}

	private void press(String text) {
		// Alert dialog buttons come first, then list items, then any shown text in the front
		// window.
		Dialog d = frontDialog();
		if (d instanceof AlertDialog) {
			AlertDialog ad = (AlertDialog) d;
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
				// The button text must match exactly.
				if (ad.getButton(which) != null && text.contentEquals(ad.getButton(which).getText())) {
					ad.getButton(which).performClick();
					return;
				}
			}
			// Items are read only when the dialog has a list.
			CharSequence[] items = ad.getListView() == null ? null : ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(ad)).getItems();
			for (int i = 0; items != null && i < items.length; i++) {
				if (text.contentEquals(items[i])) {
					shadowOf(ad).clickOnItem(i);
					return;
				}
			}
		}
		// Depth-first search in child order; the first match is clicked.
		View v = findText(d != null ? d.getWindow().getDecorView() : front().getWindow().getDecorView(), text);
		if (v == null) throw new IllegalStateException("no \"" + text + "\" in front");
		v.performClick();
	}

	private static View findText(View v, String text) {
		// isShown requires this view and all its ancestors to be visible; Buttons are TextViews,
		// so they match too.
		if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void webViews(View v, List<WebView> out) {
		// Does not descend into a WebView's own children.
		if (v instanceof WebView) out.add((WebView) v);
		else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) webViews(((ViewGroup) v).getChildAt(i), out);
		}
	}

	private List<WebView> allWebViews() {
		List<WebView> out = new ArrayList<>();
		// Covers activities in the background too, unlike frontPage.
		for (ActivityController<? extends Activity> c : activities) webViews(c.get().getWindow().getDecorView(), out);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) webViews(d.getWindow().getDecorView(), out);
		}
		return out;
	}

	/** The page in front: the front dialog's, else the front activity's page on screen, or the one whose URL holds part. */
	private WebView frontPage(String part) {
		List<WebView> all = new ArrayList<>();
		Dialog d = frontDialog();
		webViews(d != null ? d.getWindow().getDecorView() : front().getWindow().getDecorView(), all);
		List<WebView> found = new ArrayList<>();
		for (WebView wv : all) {
			String url = finishedUrl.get(wv);
			// Only pages that expose the "App" bridge can answer an app step.
			if (shadowOf(wv).getJavascriptInterface("App") == null) continue;
			// With a part, the last finished URL must contain it; without one, the page must be
			// shown.
			if (part != null ? url != null && url.contains(part) : wv.isShown()) found.add(wv);
		}
		// When several pages are shown, only those with an area on screen are kept.
		if (found.size() > 1) found.removeIf(wv -> !wv.getGlobalVisibleRect(new Rect()));
		// None or several left means the script must name the page with @part.
		if (found.size() != 1) throw new IllegalStateException(found.size() + " pages match; name one by @part of its URL");
		return found.get(0);
	}

	// ------------------------------------------------------------------ activities, services, results

	private void launch(Class<? extends Activity> cls, Intent intent) {
		// The previous front is paused and stopped before the new activity is set up, as the
		// system would do.
		if (!activities.isEmpty()) {
			activities.get(activities.size() - 1).pause().stop();
		}
		activities.add(Robolectric.buildActivity(cls, intent).setup());
	}

	private void answer() throws Exception {
		// Needs a request held by report; with none the step fails.
		Intent request = pendingResult.intent;
		Intent data = new Intent();
		// A solid blue 200×200 image answers every kind of request.
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		// Camera: the image is written to the file named by EXTRA_OUTPUT, and the returned intent
		// stays empty.
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
			Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			try (FileOutputStream os = new FileOutputStream(out.getPath())) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			}
		} else if (Intent.ACTION_PICK.equals(request.getAction())) {
			// Gallery pick: the image goes to a temporary file whose URI is returned.
			File f = File.createTempFile("album", ".png");
			try (FileOutputStream os = new FileOutputStream(f)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			}
			data.setData(Uri.fromFile(f));
		} else {
			// Any other request gets the bitmap itself as the "data" extra.
			data.putExtra("data", bitmap);
		}
		System.out.println("  answered " + request.getAction() + " with an image");
		// Delivers RESULT_OK to the activity that started the request, which reaches its
		// onActivityResult.
		shadowOf(pendingResultActivity).receiveResult(request, Activity.RESULT_OK, data);
		// Cleared, so a second answer fails until a new request arrives.
		pendingResult = null;
	}

	@SuppressWarnings("unchecked")
	private boolean report() throws Exception {
		// True when anything new happened, so that settle keeps waiting.
		boolean changed = false;
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			changed = true;
			System.out.println("  activity started: " + describe(i));
			// the started-for-result queue is the whole app's; the activity in front started it (once
			// the game has quit, none is left to start one for a result)
			ShadowActivity.IntentForResult r = activities.isEmpty() ? null : shadowOf(front()).getNextStartedActivityForResult();
			if (r != null) {
				pendingResult = r;
				pendingResultActivity = front();
			}
			// Only the app's own com.selterix activities are built; others, such as a camera, are
			// only printed.
			if (i.getComponent() != null && i.getComponent().getClassName().startsWith("com.selterix")) {
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
				// CLEAR_TOP: with [Main, A, B] and a start of A, A and B finish, Main comes back
				// to the front, then a new A is launched on top.
				if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
					boolean above = false;
					for (ActivityController<? extends Activity> c : activities) {
						above |= c.get().getClass() == cls;
						if (above) c.get().finish();
					}
					finishActivities();
				}
				launch(cls, i);
			}
		}
		changed |= finishActivities();
		// an alarm that is due goes off: its intent is sent, as the system does at that time
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			// Due means the trigger time is at or before the current wall-clock time.
			if (a.getTriggerAtMs() <= System.currentTimeMillis()) alarms.fireAlarm(a);
		}
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			changed = true;
			System.out.println("  service started: " + describe(i));
			Class<? extends Service> cls = serviceClass(i);
			if (cls != null) {
				ServiceController<? extends Service> sc = services.get(cls);
				// The service is created once; each start then delivers onStartCommand with flags
				// 0 and start id 1.
				if (sc == null) services.put(cls, sc = Robolectric.buildService(cls, i).create());
				sc.withIntent(i).startCommand(0, 1);
			}
		}
		while ((i = shadowOf(app).getNextStoppedService()) != null) {
			changed = true;
			System.out.println("  service stopped: " + describe(i));
			// A stopped service is destroyed and forgotten, so a later start creates a new one.
			ServiceController<? extends Service> sc = services.remove(serviceClass(i));
			if (sc != null) sc.destroy();
		}
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The shown-dialog list only grows, so the counter marks what has been printed.
		for (; dialogsSeen < shown.size(); dialogsSeen++) {
			changed = true;
			System.out.println("  dialog: " + describe(shown.get(dialogsSeen)));
		}
		if (ShadowToast.shownToastCount() > toastsSeen) {
			// Only the latest toast's text prints, even if several appeared since the last report.
			toastsSeen = ShadowToast.shownToastCount();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		// the list is in no set order: each notification is printed the first time it is seen, and a
		// notification posted again under its id with the same content is not a new one
		for (StatusBarNotification sbn : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
			Notification n = sbn.getNotification();
			String line = "  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + " (" + (n.getSmallIcon() != null ? "icon " + n.getSmallIcon().getResId() : "no icon")
					+ ") -> " + (n.contentIntent != null ? "opens the game" : "-");
			if (notificationsSeen.add(sbn.getId() + line)) System.out.println(line);
		}
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (; logsSeen < logs.size(); logsSeen++) {
			ShadowLog.LogItem item = logs.get(logsSeen);
			// Only these two tags print, but every log entry is counted as seen.
			if (item.tag.equals("RalneTro") || item.tag.equals("GCMIntentService")) System.out.println("  log " + item.tag + ": " + item.msg);
		}
		// Only the front activity's texts are checked.
		if (!activities.isEmpty()) changed |= reportTexts(front().getWindow().getDecorView());
		for (; loadsSeen < PageLog.LOADS.size(); loadsSeen++) {
			changed = true;
			WebView wv = (WebView) PageLog.LOADS.get(loadsSeen)[0];
			// The id's entry name, or "page" when the view has no id.
			String name = wv.getId() != View.NO_ID ? app.getResources().getResourceEntryName(wv.getId()) : "page";
			System.out.println("  " + name + ": " + PageLog.LOADS.get(loadsSeen)[1]);
		}
		// Robolectric does not run page loads, so onPageFinished is sent here once per new URL;
		// javascript: loads are calls into the current page and are skipped.
		for (WebView wv : allWebViews()) {
			String url = shadowOf(wv).getLastLoadedUrl();
			if (url != null && !url.startsWith("javascript:") && !url.equals(finishedUrl.get(wv))) {
				finishedUrl.put(wv, url);
				shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
			}
		}
		return changed;
	}

	/** Prints each titled text (a TextView with an id, not a button) whose text changed. */
	private boolean reportTexts(View v) {
		boolean changed = false;
		// Buttons are left out; only TextViews with an id, and the children of groups, are
		// checked.
		if (v instanceof TextView && !(v instanceof android.widget.Button) && v.getId() != View.NO_ID && v.isShown()) {
			String name = app.getResources().getResourceEntryName(v.getId()), text = ((TextView) v).getText().toString();
			// put returns the previous text, so the first sight of a text also prints, because
			// null differs from any text.
			if (!text.equals(shownText.put(name, text))) {
				System.out.println("  text " + name + ": " + text);
				changed = true;
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) changed |= reportTexts(((ViewGroup) v).getChildAt(i));
		}
		return changed;
	}

	private boolean finishActivities() {
		boolean changed = false;
		// Goes from the top down, so removing an entry never shifts one not yet visited.
		for (int k = activities.size() - 1; k >= 0; k--) {
			ActivityController<? extends Activity> c = activities.get(k);
			if (!c.get().isFinishing()) continue;
			changed = true;
			boolean wasFront = k == activities.size() - 1;
			activities.remove(k);
			System.out.println("  activity finished: " + c.get().getClass().getSimpleName());
			// Only the front activity is still resumed; the others were stopped by launch.
			if (wasFront) c.pause().stop();
			c.destroy();
			// The activity now in front is restarted and resumed, as when the user returns to it.
			if (wasFront && !activities.isEmpty()) activities.get(activities.size() - 1).restart().resume();
		}
		return changed;
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Service> serviceClass(Intent i) throws ClassNotFoundException {
		// The class comes from an explicit component or from resolving the intent; null when
		// nothing resolves, and the service is then printed but not run.
		String name = null;
		if (i.getComponent() != null) {
			name = i.getComponent().getClassName();
		} else {
			ResolveInfo ri = app.getPackageManager().resolveService(i, 0);
			if (ri != null) name = ri.serviceInfo.name;
		}
		return name == null ? null : (Class<? extends Service>) Class.forName(name);
	}

	private static String describe(Intent i) {
		StringBuilder sb = new StringBuilder();
		// Short class name when there is a component, else the action, then data and each extra as
		// key=value.
		sb.append(i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction());
		if (i.getData() != null) sb.append(' ').append(i.getData());
		if (i.getExtras() != null) {
			for (String k : i.getExtras().keySet()) sb.append(' ').append(k).append('=').append(i.getExtras().get(k));
		}
		return sb.toString();
	}

	private static String describe(Dialog d) {
		if (!(d instanceof AlertDialog)) return d.getClass().getSimpleName();
		ShadowAlertDialog s = (ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(d);
		StringBuilder sb = new StringBuilder("\"" + s.getTitle() + "\" \"" + s.getMessage() + "\" buttons:");
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
			View b = ((AlertDialog) d).getButton(which);
			// Only visible buttons are listed.
			if (b != null && b.getVisibility() == View.VISIBLE) sb.append(" [").append(((TextView) b).getText()).append(']');
		}
		if (((AlertDialog) d).getListView() != null) sb.append(" items: ").append(Arrays.toString(s.getItems()));
		return sb.toString();
	}

	/** Requests the SDK's queue has not finished yet (its answers are still to come). */
	private static int requestsInFlight() throws Exception {
		// Reads the SDK's singleton manager and the set of current requests in its queue through
		// reflection.
		Class<?> managerClass = Class.forName("com.selterix.sdk.SelterixManager");
		Method getInstance = managerClass.getDeclaredMethod("getInstance");
		getInstance.setAccessible(true);
		Object manager = getInstance.invoke(null);
		// Before the SDK has made its manager, nothing is in flight.
		if (manager == null) return 0;
		java.lang.reflect.Field queueField = managerClass.getDeclaredField("mQueue");
		queueField.setAccessible(true);
		Object queue = queueField.get(manager);
		java.lang.reflect.Field current = queue.getClass().getDeclaredField("mCurrentRequests");
		current.setAccessible(true);
		java.util.Set<?> requests = (java.util.Set<?>) current.get(queue);
		// The set is read under its own lock.
		synchronized (requests) {
			return requests.size();
		}
	}

	/** Runs the main thread until it has stayed idle for quietMs and nothing new showed (bounded). */
	private void settle(long quietMs) throws Exception {
		// The deadline is the larger of 10 s and twice quietMs: settle(300) gives up after 10 s,
		// "wait 30" after 60 s.
		long end = System.currentTimeMillis() + Math.max(10000, quietMs * 2), quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// New output, work still queued on the main looper or a request in flight each restart
			// the quiet clock.
			if (report() || !shadowOf(Looper.getMainLooper()).isIdle() || requestsInFlight() > 0) quietSince = System.currentTimeMillis();
			else if (System.currentTimeMillis() - quietSince >= quietMs) return;
			// A real sleep lets the server and background threads make progress.
			Thread.sleep(10);
		}
	}
}
