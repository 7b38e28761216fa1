package dje073.android.audiorecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import dje073.android.audioservice.AudioService;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void splashToListAndRecord() throws Exception {
		Host.microphone(8000);
		Host.mediaPlayer();
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		Host.idle(600);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ActivityAudioList.class.getName(), next.getComponent().getClassName());
		AudioService service = Host.service();
		ActivityAudioList list = Robolectric.buildActivity(ActivityAudioList.class, next).setup().get();
		Host.idle(100);
		list.btnRecord.performClick();
		assertTrue(Host.waitFor(() -> list.isRecording(), 3000));
		Thread.sleep(1500);
		list.btnStop.performClick();
		boolean ok = Host.waitFor(() -> !list.isRecording(), 5000);
		if (!ok) for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) { System.out.println("THREAD " + e.getKey()); for (StackTraceElement el : e.getValue()) if (el.getClassName().startsWith("dje")) System.out.println("   " + el); }
		assertTrue(ok);
		Host.idle(2000);
		File[] files = Host.recForge().listFiles();
		for (File f : files) System.out.println("FILE " + f + " " + f.length());
	}
}
