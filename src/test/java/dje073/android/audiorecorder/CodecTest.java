/*
 * Robolectric tests that drive ActivityAudioList through its buttons, seek bar and menus with the
 * Host helpers, then read the written files back through NativeLibRecForge. Before each test,
 * setUp gives the app a microphone, a speaker and a media player. Recording, playback with
 * seeking, conversion and saving a selection are each checked on MP3 and Ogg, and on WAV where it
 * applies. The static helpers hold shared steps and are also used from other tests, while
 * RecordingTest supplies click and drag.
 */
package dje073.android.audiorecorder;

import static org.junit.Assert.*;

import android.content.Intent;
import dje073.android.audiorecorderlib.NativeLibRecForge;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MP3 and Ogg Vorbis recording, playback, conversion and cutting, through NativeLibRecForge. */
@RunWith(RobolectricTestRunner.class)
public class CodecTest {

	@Before
	public void setUp() {
		Host.microphone(8000);
		Host.speaker();
		Host.mediaPlayer();
	}

	/** Decodes the file again: {rate, channels, duration in ms}. */
	static long[] decoded(File f) {
		NativeLibRecForge lib = new NativeLibRecForge();
		if (f.getName().endsWith(".ogg"))
			assertEquals(1, lib.OggVorbisOpenFileInfoDecoder(f.getPath()));
		else
			assertEquals(f.getName(), 1, lib.LameGetFileInfoDecoder(f.getPath()));
		// All three values come from the same info_, so the Lame getters also serve for Ogg files,
		// and OggVorbisGetFileSizeMs gives the duration for MP3 too.
		long[] r = {lib.LameGefFileSampleRate(), lib.LameGefFileConfig(), lib.OggVorbisGetFileSizeMs()};
		lib.Detach();
		return r;
	}

	static File only(String ext) {
		// Fails unless exactly one file in the folder ends with ext.
		File[] f = Host.recForge().listFiles((d, n) -> n.endsWith(ext));
		assertEquals(ext, 1, f.length);
		return f[0];
	}

	@Test
	public void recordsMp3AndOgg() throws Exception {
		// Encoding settings 2 and 3 lead to an MP3 file and an Ogg file, as the extension looked
		// for below shows.
		for (int encoding : new int[] {2, 3}) {
			Host.settings().edit().putInt("encoding", encoding).commit();
			ActivityAudioList list = Host.list(new Intent());
			list.btnRecord.performClick();
			assertTrue(Host.waitFor(list::isRecording, 3000));
			// About 1500 ms of recording passes here; the check below accepts any duration from
			// 700 to 3100 ms.
			Host.run(1500);
			list.btnStop.performClick();
			assertTrue(Host.waitFor(() -> Host.stopped(list), 10000));
			Host.idle(200);
			File f = only(encoding == 2 ? ".mp3" : ".ogg");
			long[] info = decoded(f);
			assertEquals(22050, info[0]);
			assertEquals(1, info[1]);
			assertTrue(f + " lasts " + info[2], info[2] > 700 && info[2] < 3100);
			// the row made while recording holds the time last shown; the folder read again holds the file's
			list.createList(null);
			Arbo row = list.arbo.stream().filter(a -> a.getPath().equals(f.getPath())).findFirst().get();
			assertTrue(row.getDescription(), row.getDescription().startsWith("22050Hz - "));
			assertTrue(row.getDescription().contains("Mono"));
			// The row's length must agree with the decoded duration within 100 ms.
			assertEquals(info[2], row.getMsSize(), 100);
		}
	}

	@Test
	public void playsAndSeeksMp3AndOggWithTheirWaveform() throws Exception {
		for (String name : new String[] {"tone.mp3", "tone.ogg"}) {
			File f = Host.encoded(new File(Host.recForge(), name), 4);
			ActivityAudioList list = Host.list(new Intent());
			RecordingTest.click(list, f);
			// Waits until playback has started and samples have gone out, then until a level above
			// -120 is reported.
			assertTrue(Host.waitFor(() -> list.isPlaying() && Host.played.get() > 0, 5000));
			assertTrue(Host.waitFor(() -> list.getDb() > -120, 3000));
			// Dragging to the middle of a 4-second file seeks to about 2000 ms; the 1100 ms slack
			// allows for the time played since.
			RecordingTest.drag(list.sbFile, 50);
			assertEquals(name, 2000, list.getEllapsedTime(), 1100);
			long at = Host.played.get();
			// After the seek playback must go on, with Host.played growing by more than 22050.
			assertTrue(Host.waitFor(() -> Host.played.get() > at + 22050, 3000));
			list.btnStop.performClick();
			assertTrue(Host.waitFor(() -> !list.isPlaying(), 3000));
			// 4 s of 20 ms frames, one int of gain each
			File rf = new File(f.getPath() + ".recforge");
			// 200 frames of one 4-byte int each would make 800 bytes. The check asks for at least
			// 760, which leaves room for 10 fewer frames.
			assertTrue(Host.waitFor(() -> rf.length() >= 4 * 190, 5000));
		}
	}

	static File convert(ActivityAudioList list, File src, String entry, String ext) {
		Host.longPress(list, src);
		Host.choose(list.getString(R.string.convert));
		Host.choose(entry);
		// Conversion is finished when the list is back in the stopped state; 20 s allows time for
		// the encoder.
		assertTrue(Host.waitFor(() -> Host.stopped(list), 20000));
		Host.idle(200);
		// The converted file keeps the source's name with its 4-character extension swapped, so
		// a.wav becomes a.mp3.
		File dst = new File(src.getPath().substring(0, src.getPath().length() - 4) + ext);
		assertTrue(dst.exists());
		assertTrue(list.arbo.stream().anyMatch(a -> a.getPath().equals(dst.getPath())));
		return dst;
	}

	@Test
	public void convertsFromTheFileMenu() throws Exception {
		// The arguments after the file match the checks below: 2000 ms, 22050 Hz and one channel.
		File wav = Host.wav(new File(Host.recForge(), "a.wav"), 2, 22050, 1);
		ActivityAudioList list = Host.list(new Intent());
		for (String ext : new String[] {".mp3", ".ogg"}) {
			long[] info = decoded(convert(list, wav, list.getString(ext.equals(".mp3") ? R.string.mp3_conversion : R.string.ogg_conversion), ext));
			assertEquals(22050, info[0]);
			assertEquals(1, info[1]);
			// the chunk read at the end of the source is written out whole
			assertEquals(2000, info[2], 400);
		}
		// The WAV is deleted first, so converting a.mp3 back can write a.wav.
		assertTrue(wav.delete());
		File back = convert(list, new File(Host.recForge(), "a.mp3"), list.getString(R.string.wav_conversion), ".wav");
		assertEquals(2000, Host.durationMs(back.getPath()), 600);
		// Reads the WAV header in little-endian order: offset 22 holds the channel count, 24 the
		// sample rate and 40 the data size, which must equal the file length minus the 44-byte
		// header.
		java.nio.ByteBuffer h = java.nio.ByteBuffer.wrap(java.nio.file.Files.readAllBytes(back.toPath())).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		assertEquals(22050, h.getInt(24));
		assertEquals(1, h.getShort(22));
		assertEquals(back.length() - 44, h.getInt(40));
	}

	@Test
	public void convertsAutomaticallyAfterAWavRecording() throws Exception {
		// With automatic conversion on, conversion 3 and deletion on, a finished WAV recording
		// must become an Ogg file and the WAV must be removed, as the checks below expect.
		Host.settings().edit().putInt("convertauto", 1).putInt("convert", 3).putInt("convertdelete", 1).commit();
		ActivityAudioList list = Host.list(new Intent());
		list.btnRecord.performClick();
		assertTrue(Host.waitFor(list::isRecording, 3000));
		Host.run(1200);
		list.btnStop.performClick();
		// Waits for both the Ogg file and the stopped state, because conversion follows the end of
		// the recording.
		assertTrue(Host.waitFor(() -> Host.recForge().listFiles((d, n) -> n.endsWith(".ogg")).length == 1 && Host.stopped(list), 20000));
		Host.idle(200);
		assertEquals(0, Host.recForge().listFiles((d, n) -> n.endsWith(".wav")).length);
		assertTrue(list.arbo.stream().noneMatch(a -> a.getName().endsWith(".wav")));
		long[] info = decoded(only(".ogg"));
		assertEquals(22050, info[0]);
		assertTrue(info[2] > 700);
	}

	/** Marks [25 %, 50 %) of the file with sbFile and the selection buttons. */
	static void selectSecondQuarter(ActivityAudioList list) {
		// On a 4-second source the marked part is [1 s, 2 s).
		RecordingTest.drag(list.sbFile, 25);
		list.mSelectionBegin.performClick();
		RecordingTest.drag(list.sbFile, 50);
		list.mSelectionEnd.performClick();
	}

	/** Shows the waveform of the file, marks [25 %, 50 %), and saves the edition. */
	static File saveEdition(File src, boolean invert) throws Exception {
		return saveEdition(src, invert, null);
	}

	static File saveEdition(File src, boolean invert, String as) throws Exception {
		ActivityAudioList list = Host.wave(src);
		selectSecondQuarter(list);
		if (invert)
			list.mInvertSelection.performClick();
		list.mSaveEdition.performClick();
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		if (as != null)
			((android.widget.EditText) dialog.findViewById(R.id.EditText01)).setText(as);
		String name = ((android.widget.EditText) dialog.findViewById(R.id.EditText01)).getText().toString();
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// The saved file is the name typed in the dialog followed by the source's 4-character
		// extension.
		File dst = new File(src.getParent(), name + src.getName().substring(src.getName().length() - 4));
		// Waits until the file exists and the list shows it.
		assertTrue(Host.waitFor(() -> dst.exists() && list.arbo.stream().anyMatch(a -> a.getPath().equals(dst.getPath())), 10000));
		return dst;
	}

	@Test
	public void savesTheSelectionOrAllButIt() throws Exception {
		for (String name : new String[] {"cut.wav", "cut.mp3", "cut.ogg"}) {
			File src = new File(Host.recForge(), name);
			if (name.endsWith(".wav"))
				Host.wav(src, 4, 22050, 1);
			else
				Host.encoded(src, 4);
			long total = Host.durationMs(src.getPath());
			File part = saveEdition(src, false);
			// The saved selection must last a quarter of the total and the inverted save three
			// quarters, each within 150 ms: 4000 ms gives 1000 and 3000.
			assertEquals(name, total / 4, Host.durationMs(part.getPath()), 150);
			File rest = saveEdition(src, true);
			assertEquals(name, total - total / 4, Host.durationMs(rest.getPath()), 150);
			// Only the MP3 and Ogg outputs are decoded to check their sample rate.
			assertEquals(name.endsWith(".wav") ? 22050 : decoded(rest)[0], 22050);
		}
	}

	@Test
	public void savingOverAnotherFileIsRefusedAndOverItselfReplacesIt() throws Exception {
		File src = Host.wav(new File(Host.recForge(), "self.wav"), 4, 22050, 1);
		File other = Host.wav(new File(Host.recForge(), "other.wav"), 1, 22050, 1);
		ActivityAudioList list = Host.wave(src);
		selectSecondQuarter(list);
		list.mSaveEdition.performClick();
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.EditText) dialog.findViewById(R.id.EditText01)).setText("other");
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(500);
		assertEquals(1000, Host.durationMs(other.getPath()));
		assertEquals("other.wav " + list.getString(R.string.file_already_exist), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		list.mSaveEdition.performClick();
		dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.EditText) dialog.findViewById(R.id.EditText01)).setText("self");
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> Host.durationMs(src.getPath()) == 1000, 10000));
		assertFalse(new File(Host.recForge(), "self_1.wav").exists());
	}
}
