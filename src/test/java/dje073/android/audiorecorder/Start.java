/*
 * Builds ActivitySplash from a launcher intent and idles through its hand-over. It then builds
 * ActivityAudioList from the intent the splash started, creating the service beforehand. The
 * list's window is drawn into a bitmap saved as PNG, and the recording folder and rows are written
 * as text.
 */
package dje073.android.audiorecorder;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app as Android would (the application from the manifest, then the
 * launcher activity ActivitySplash, whose 500 ms hand-over starts ActivityAudioList bound to
 * AudioService), then writes target/start/screen.png and the list's rows to
 * target/start/list.txt. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// The media player is set up as in the other tests before any screen is built.
		Host.mediaPlayer();
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		Host.idle(500);
		Intent next = shadowOf(splash).getNextStartedActivity();
		// The service is created before the list is built from the splash's intent.
		Host.service();
		ActivityAudioList list = Robolectric.buildActivity(ActivityAudioList.class, next).setup().get();
		Host.idle(500);

		File out = new File("target/start");
		out.mkdirs();
		View root = list.getWindow().getDecorView();
		// The bitmap takes the decor view's size, which setup and the idle have laid out; native
		// graphics mode makes draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		try (PrintWriter text = new PrintWriter(new File(out, "list.txt"))) {
			text.println("recording folder: " + Host.recForge() + (Host.recForge().isDirectory() ? " (exists)" : " (missing)"));
			// One line per row, with name and path separated by a tab.
			for (Arbo a : list.arbo)
				text.println(a.getName() + "\t" + a.getPath());
		}
		System.out.println("Start: " + new File(out, "screen.png").getAbsolutePath() + ", " + new File(out, "list.txt").getAbsolutePath());
	}
}
