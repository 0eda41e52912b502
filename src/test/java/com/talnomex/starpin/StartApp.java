/*
 * Launches the app the way a device does: from the launcher intent through SplashActivity and a
 * location fix, into whatever screen the splash opens. It then waits until no progress spinner is
 * visible, prints every visible text and saves a PNG of the screen. The config swaps Robolectric's
 * tab shadows for empty ones, so the real TabHost and TabActivity code runs. With
 * -Dstart.user=member, a user is registered first, and the run must then reach MainActivity
 * instead of the sign-in choice.
 */
package com.talnomex.starpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalvito.parser.JSonParser;
import com.jalvito.util.WebServiceClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Starts the app in its host (README "Start the app"): SplashActivity as the launcher, a location fix, then the
 * screen it reaches is built, printed and saved as target/start.png. -Dstart.user=member first registers a user
 * and stores its token as the app does after a login. Not named *Test, so a plain `mvn test` skips it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { StartApp.RealTabHost.class, StartApp.RealTabSpec.class, StartApp.RealTabActivity.class })
public class StartApp extends AppTest {

	/**
	 * Let the real TabHost, TabSpec and TabActivity run. Robolectric's own only record the tabs (nothing shows, no
	 * tab's group starts) and call the listener even for the tab already selected, so MainActivity.onTabChanged,
	 * which re-selects the tab, would call itself without end.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// Declares no methods, so every TabSpec call runs the framework's real code.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	// Extends the activity-group shadow, which keeps its group handling while TabActivity's own
	// code runs.
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Test
	public void start() throws Exception {
		// Any value other than "member", including no value at all, starts as a signed-out
		// visitor.
		boolean member = "member".equals(System.getProperty("start.user"));
		if (member)
			registerAndLogin();

		// The device's network location is on (the splash asks for it otherwise).
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		// The package's launcher must resolve to the splash screen.
		assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		giveFix(52.2297, 21.0122);
		idle();
		// The screen the splash opened after the fix. If it opened none, the test stops with that
		// message.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertNotNull("the splash opened no screen", next);

		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(c, next).setup().get();
		// The device keeps giving fixes (the timeline waits for one); the screen's first loads from the backend
		// stand-in are over when no progress spinner shows.
		giveFix(52.2297, 21.0122);
		waitFor(() -> !spinning(screen.getWindow().getDecorView()));
		// A registered user lands on MainActivity; anyone else lands on SignChooseActivity.
		assertEquals(member ? MainActivity.class : SignChooseActivity.class, c);

		System.out.println("== Screen: " + c.getName());
		StringBuilder texts = new StringBuilder();
		visibleTexts(screen.getWindow().getDecorView(), texts);
		System.out.print(texts);
		File png = new File("target/start.png");
		screenshot(screen, png);
		System.out.println("== Screenshot: " + png.getAbsolutePath());
	}

	private static void registerAndLogin() throws Exception {
		// A unique name each run keeps the registration from clashing with earlier runs.
		String name = "member" + UUID.randomUUID().toString().substring(0, 8);
		Map<String, String> p = new HashMap<String, String>();
		p.put("email", name + "@mail.example");
		p.put("nickname", name);
		p.put("password", "secret1");
		byte[] answer = WebServiceClient.doPost("http://api.service.example/api/users/register", p);
		// On success the parser stores the token as a login does; a refusal reports the server's
		// answer.
		if (!new JSonParser().getLoginResponse(new ByteArrayInputStream(answer)))
			throw new AssertionError("registration refused: " + new String(answer, "UTF-8"));
	}

	private static boolean spinning(View v) {
		// A hidden view hides its whole subtree, so spinners inside it do not count.
		if (v.getVisibility() != View.VISIBLE)
			return false;
		// Only indeterminate bars count as spinners; determinate progress bars are ignored.
		if (v instanceof ProgressBar && ((ProgressBar) v).isIndeterminate())
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (spinning(((ViewGroup) v).getChildAt(i)))
					return true;
		return false;
	}

	private static void visibleTexts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Texts are printed in depth-first order, one per line, skipping empty ones.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append("  ").append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				visibleTexts(((ViewGroup) v).getChildAt(i), out);
	}

	private static void screenshot(Activity a, File file) throws Exception {
		View root = a.getWindow().getDecorView();
		// Uses the decor view's laid-out size; a size of zero would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Creates the target directory if it is missing, so the file can be opened.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
