package dje073.android.audiorecorder;

import static org.junit.Assert.*;

import android.content.Intent;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Recording, playback, preview, gain and errors, driven from the main screen's controls. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

	static final double AMPLITUDE = 8000;

	@Before
	public void setUp() {
		Host.microphone(AMPLITUDE);
		Host.mediaPlayer();
	}

	static File record(ActivityAudioList list, long ms) throws Exception {
		list.btnRecord.performClick();
		assertTrue(Host.waitFor(list::isRecording, 3000));
		Thread.sleep(ms);
		list.btnStop.performClick();
		assertTrue(Host.waitFor(() -> !list.isRecording() && list.getFinalizeProgress() == 100, 10000));
		Host.idle(200);
		File[] wavs = Host.recForge().listFiles((d, n) -> n.endsWith(".wav") || n.endsWith(".mp3") || n.endsWith(".ogg"));
		assertEquals(1, wavs.length);
		return wavs[0];
	}

	@Test
	public void recordsWavFinalizedWithPatchedSizes() throws Exception {
		ActivityAudioList list = Host.list(new Intent());
		File wav = record(list, 1500);

		assertTrue(wav.getName().matches("\\d{8}_\\d{6}\\.wav"));
		byte[] b = Files.readAllBytes(wav.toPath());
		ByteBuffer h = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(b, 0, 4));
		assertEquals(b.length - 8, h.getInt(4));
		assertEquals("WAVEfmt ", new String(b, 8, 8));
		assertEquals(16, h.getInt(16));
		assertEquals(1, h.getShort(20));
		assertEquals(1, h.getShort(22));
		assertEquals(22050, h.getInt(24));
		assertEquals(44100, h.getInt(28));
		assertEquals(2, h.getShort(32));
		assertEquals(16, h.getShort(34));
		assertEquals("data", new String(b, 36, 4));
		assertEquals(b.length - 44, h.getInt(40));
		// 1.5 s of 22050 Hz mono 16 bits, the microphone's tone sample by sample
		long ms = (b.length - 44) * 1000L / 44100;
		for (int i = 0; i < (b.length - 44) / 2; i++)
			assertEquals((short) (AMPLITUDE * Math.sin(2 * Math.PI * Host.TONE_HZ * i / 22050)), h.getShort(44 + 2 * i));

		assertTrue("recorded " + ms + " ms", ms > 700 && ms < 3000);
		assertTrue(new File(wav.getPath() + ".recforge").length() > 0);
		assertTrue(list.arbo.stream().anyMatch(a -> a.getPath().equals(wav.getPath())));
		assertFalse(list.progressFinalizeDialog.isShowing());
	}
}
