package com.tortaFen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric: launches each launcher activity of the manifest as Android
 * would, with AppHost playing the host's part, prints what each screen shows and saves a
 * screenshot of it as target/screenshots/<screen>.png. It plays nothing by itself; with
 * -Dapp.tap=N it then taps track N on each screen and shows the screen again half a second later.
 * Its name does not end in Test, so `mvn test` leaves it out; README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	/**
	 * Every screen is measured, laid out and drawn at 480×800, so printouts and screenshots match
	 * from run to run.
	 */
	private static final int WIDTH = 480;
	private static final int HEIGHT = 800;

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppHost host = new AppHost(app);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Screens run one after another in the order the package manager lists them, all sharing
		// one AppHost.
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
			String name = info.activityInfo.name;
			Class<? extends Activity> screenClass;
			try {
				// A manifest entry whose class is not compiled is reported and skipped, so the
				// other screens still run.
				screenClass = Class.forName(name).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				System.out.println(name + ": not built");
				continue;
			}
			// Runs before the activity is built, because the screen may ask for its remote tracks
			// as soon as it starts.
			prepare(name, host);
			// A copy of the launcher intent aimed at this activity, as a tap on its icon would
			// send.
			Activity screen = Robolectric.buildActivity(screenClass, new Intent(launcher).setClassName(app, name)).setup().get();
			// Lets the services bound or started during setup answer before the screen is shown.
			host.run();
			show(screen, "");
			String tap = System.getProperty("app.tap");
			RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.recycler);
			// A tap index at or past the track count is ignored. A value that is not a number
			// throws NumberFormatException.
			if (tap != null && Integer.parseInt(tap) < tracks.getAdapter().getItemCount()) {
				// Only rows laid out in the 800-pixel window have a view holder, so the tapped row
				// must be on screen.
				tracks.findViewHolderForAdapterPosition(Integer.parseInt(tap)).itemView.performClick();
				host.run();
				// The half second covers the player's 10 ms preparation and lets playback advance.
				// Running the host on both sides handles the starts before and after.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				host.run();
				show(screen, "-tap" + tap);
			}
		}
	}

	/** What a screen needs of this machine before it starts. */
	private void prepare(String screen, AppHost host) throws IOException {
		if (screen.equals(Audio598305.class.getName())) {
			// Its playlist's podcast feed and live stream are served on this machine.
			LoopbackServer.start();
			for (String path : new String[] {"/episode1.wav", "/episode2.wav", "/stream"})
				host.describeRemote(LoopbackServer.BASE + path);
		}
	}

	/** Prints the screen's title, menu, tracks and controls, and saves its screenshot. */
	private void show(Activity screen, String suffix) throws Exception {
		View window = screen.getWindow().getDecorView();
		// Measured and laid out by hand, so the views have sizes before they are read or drawn.
		window.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, WIDTH, HEIGHT);

		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		String name = screen.getClass().getSimpleName();
		System.out.println("== " + name + ": \"" + toolbar.getTitle() + "\"");
		StringBuilder menu = new StringBuilder();
		Menu items = toolbar.getMenu();
		for (int i = 0; i < items.size(); i++) {
			if (items.getItem(i).isVisible())
				menu.append(i == 0 ? "" : ", ").append(items.getItem(i).getTitle());
		}
		System.out.println("   menu: " + menu);

		RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.recycler);
		System.out.println("   tracks (" + tracks.getAdapter().getItemCount() + "):");
		// Only rows laid out in the window are printed, while the count above is the adapter's.
		for (int i = 0; i < tracks.getChildCount(); i++) {
			View row = tracks.getChildAt(i);
			// "> " marks the activated row, which is the current track.
			System.out.println("   " + (row.isActivated() ? "> " : "  ") + ((TextView) row.findViewById(R.id.title)).getText() + " - "
					+ ((TextView) row.findViewById(R.id.description)).getText());
		}

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		System.out.println("   now playing: \"" + text(screen, R.id.track_title) + "\"  " + text(screen, R.id.time_current)
				+ " " + (seekBar.isEnabled() ? "[" + seekBar.getProgress() + "/" + seekBar.getMax() + " ms]" : "[seek bar off]")
				+ " " + text(screen, R.id.time_total));
		// The same preferences file the app keeps its modes in. The defaults are shown when no
		// mode was ever set.
		SharedPreferences modes = screen.getSharedPreferences("com.tortaFen.AudioActivity", Activity.MODE_PRIVATE);
		System.out.println("   controls: shuffle (" + modes.getString("PLAYLIST_MODE", "SEQUENTIAL") + "), previous, "
				+ (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause") + ", next, repeat ("
				+ modes.getString("REPEAT_MODE", "OFF") + ")");

		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// Relative to the working directory, which is the project root under Maven.
		File file = new File("target/screenshots/" + name + suffix + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   screenshot: " + file);
	}

	private static CharSequence text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText();
	}
}
