/*
 * Drives ActivityAudioList through its buttons, seek bars and list rows against the microphone,
 * speaker and media player that Host sets up, then checks the files, settings, notifications and
 * state that result. Each test builds the screen with Host.list or Host.wave and acts through the
 * helpers drag, click and record. Because recording and playback finish asynchronously, tests wait
 * with Host.waitFor or advance time with Host.run. Results are read from the written WAV bytes,
 * from the preferences in Host.settings and from Robolectric shadows.
 */
package dje073.android.audiorecorder;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.SeekBar;
import dje073.android.audioservice.AudioService;
import dje073.android.audioservice.AudioServiceRemoteCallBack;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** Recording, playback, preview, gain and errors, driven from the main screen's controls. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

	/**
	 * Peak of the tone the recordings are compared against. With +6 dB gain it reaches about 8000
	 * × 1.995 ≈ 15962, still inside the 16-bit range of ±32767, so the gain test sees no clipping.
	 */
	static final double AMPLITUDE = 8000;

	/**
	 * Every test reinstalls the microphone, speaker and media player through Host before building
	 * any screen, so each test starts from the same audio setup.
	 */
	@Before
	public void setUp() {
		Host.microphone(AMPLITUDE);
		Host.speaker();
		Host.mediaPlayer();
	}

	/**
	 * Replays a user drag in the listener's order: start tracking, progress changed with fromUser
	 * true, then stop tracking, so handlers that act only on user changes or on release still
	 * fire. The idle afterwards lets work the listener posted run before the caller asserts.
	 */
	static void drag(SeekBar bar, int progress) {
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		l.onProgressChanged(bar, progress, true);
		l.onStopTrackingTouch(bar);
		Host.idle(50);
	}

	static void click(ActivityAudioList list, File file) {
		// Clicks every row whose path equals the file's, passing the position as both position and
		// id with no view. If no row matches, nothing is clicked and the caller's later wait is
		// what fails.
		for (int i = 0; i < list.arbo.size(); i++)
			if (list.arbo.get(i).getPath().equals(file.getPath()))
				list.listViewFiles.performItemClick(null, i, i);
		Host.idle(50);
	}

	/**
	 * Records for ms of run time and returns the single audio file in the RecForge folder, so a
	 * caller must start with no other .wav, .mp3 or .ogg there. The .recforge side file is not
	 * matched by the filter.
	 */
	static File record(ActivityAudioList list, long ms) throws Exception {
		list.btnRecord.performClick();
		assertTrue(Host.waitFor(list::isRecording, 3000));
		Host.run(ms);
		list.btnStop.performClick();
		// Stopping includes finalizing the file, hence the 10 s wait; the 200 ms idle then lets
		// the list refresh before the folder is read.
		assertTrue(Host.waitFor(() -> Host.stopped(list), 10000));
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
		// The RIFF size counts everything after its own 8 bytes, so it must equal the file length
		// minus 8, which shows the size was patched after recording ended.
		assertEquals(b.length - 8, h.getInt(4));
		assertEquals("WAVEfmt ", new String(b, 8, 8));
		assertEquals(16, h.getInt(16));
		assertEquals(1, h.getShort(20));
		assertEquals(1, h.getShort(22));
		assertEquals(22050, h.getInt(24));
		// Byte rate 44100 = 22050 Hz × 1 channel × 2 bytes, and block align 2 = 1 channel × 2
		// bytes.
		assertEquals(44100, h.getInt(28));
		assertEquals(2, h.getShort(32));
		assertEquals(16, h.getShort(34));
		assertEquals("data", new String(b, 36, 4));
		// Data size is the file length minus the 44-byte header, so no bytes trail the samples.
		assertEquals(b.length - 44, h.getInt(40));
		// 1.5 s of 22050 Hz mono 16 bits, the microphone's tone sample by sample
		long ms = (b.length - 44) * 1000L / 44100;
		// Sample i must equal the tone at index i, so the recording starts at phase zero and no
		// sample is dropped or repeated. For example, 66150 data bytes give 33075 samples and 1500
		// ms.
		for (int i = 0; i < (b.length - 44) / 2; i++)
			assertEquals((short) (AMPLITUDE * Math.sin(2 * Math.PI * Host.TONE_HZ * i / 22050)), h.getShort(44 + 2 * i));

		// The wide bounds accept a recording that starts and stops between timed steps rather than
		// at exactly 1500 ms.
		assertTrue("recorded " + ms + " ms", ms > 700 && ms < 3000);
		// The .recforge side file next to the recording must hold data, and the list must show the
		// new file once the finalize dialog has closed.
		assertTrue(new File(wav.getPath() + ".recforge").length() > 0);
		assertTrue(list.arbo.stream().anyMatch(a -> a.getPath().equals(wav.getPath())));
		assertFalse(list.progressFinalizeDialog.isShowing());
	}

	@Test
	public void playsPausesSeeksAndStops() throws Exception {
		// Four seconds of 22050 Hz mono tone, so 75 on the seek bar below stands for 3000 ms.
		File wav = Host.wav(new File(Host.recForge(), "tone.wav"), 4, 22050, 1);
		ActivityAudioList list = Host.list(new Intent());
		click(list, wav);
		// Playback must both report playing and have pushed audio out, and the level and heap
		// readings must then come alive.
		assertTrue(Host.waitFor(() -> list.isPlaying() && Host.played.get() > 0, 3000));
		assertTrue(Host.waitFor(() -> list.getDb() > -120, 2000));
		assertTrue(Host.waitFor(() -> list.getHeap() > 0, 3000));

		list.btnAction.performClick();
		assertTrue(list.isPaused());
		Host.run(200);
		// While paused, elapsed time must not move across a further 400 ms.
		long at = list.getEllapsedTime();
		Host.run(400);
		assertEquals(at, list.getEllapsedTime());
		list.btnAction.performClick();
		assertFalse(list.isPaused());

		// Position 75 lands at 3000 ms, allowed 250 ms either way, and playing must carry on past
		// it.
		drag(list.sbFile, 75);
		assertEquals(3000, list.getEllapsedTime(), 250);
		assertTrue(Host.waitFor(() -> list.getEllapsedTime() > 3300, 2000));
		// seeking back starts again after the header, which is never played as sound
		java.util.concurrent.atomic.AtomicBoolean header = new java.util.concurrent.atomic.AtomicBoolean();
		// compareAndSet from false keeps the flag true once any buffer handed to an AudioTrack
		// starts with RIFF, so a single header chunk anywhere fails the check.
		org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener((track, data, format) -> header.compareAndSet(false, new String(data, 0, 4).equals("RIFF")));
		drag(list.sbFile, 0);
		assertTrue(Host.waitFor(() -> list.getEllapsedTime() > 300, 2000));
		assertFalse(header.get());

		list.btnStop.performClick();
		assertTrue(Host.waitFor(() -> !list.isPlaying(), 3000));
	}

	@Test
	public void pitchAndLoopReachThePlayer() throws Exception {
		File wav = Host.wav(new File(Host.recForge(), "short.wav"), 1, 22050, 1);
		ActivityAudioList list = Host.list(new Intent());
		// Loop and pitch are set before the file is chosen, so the player must pick them up from
		// the saved settings; progress 19 is expected to save pitch 2.0.
		list.chkLoop.performClick();
		drag(list.sbPitch, 19);
		assertEquals(2.0f, Host.settings().getFloat("pitchvalue", 0), 0.001);
		assertTrue(Host.settings().getBoolean("loopvalue", false));
		click(list, wav);
		assertTrue(Host.waitFor(list::isPlaying, 3000));
		// past the end of the second it starts again
		Host.run(1800);
		assertTrue(list.isPlaying());
		// 44100 is the data size in bytes of this one-second file at 22050 Hz mono 16 bits, so a
		// larger count shows it was played past its end.
		assertTrue(Host.played.get() > 44100);
		list.btnStop.performClick();
		assertTrue(Host.waitFor(() -> !list.isPlaying(), 3000));
	}

	@Test
	public void recordGainIsShownSavedAndApplied() throws Exception {
		ActivityAudioList list = Host.list(new Intent());
		// Moving the first gain bar must move the second one, label it and save the raw progress
		// under gainvalue; progress 52 stands for +6 dB.
		drag(list.sbGain1, 52);
		assertEquals(52, list.sbGain2.getProgress());
		assertEquals("+6.0 dB", ((android.widget.TextView) list.findViewById(R.id.txtGainValue2)).getText().toString());
		assertEquals(52, Host.settings().getInt("gainvalue", 0));

		File wav = record(list, 800);
		ByteBuffer h = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// +6 dB as an amplitude factor: 10^(6/20) ≈ 1.9953.
		double coef = Math.pow(10, 6 / 20.0);
		// The tone sample is truncated to a short before the factor is applied and again after, so
		// a peak of 8000 becomes 15962. Only the first 2000 samples are checked.
		for (int i = 0; i < 2000; i++)
			assertEquals((short) ((short) (AMPLITUDE * Math.sin(2 * Math.PI * Host.TONE_HZ * i / 22050)) * coef), h.getShort(44 + 2 * i));
	}

	@Test
	public void previewShowsItsDialogThenOkRecords() throws Exception {
		ActivityAudioList list = Host.list(new Intent());
		// With preview on, the record button first opens the preview dialog instead of recording.
		// OK must then start recording and clear the dialog reference.
		list.chkPreview.performClick();
		list.btnRecord.performClick();
		assertTrue(Host.waitFor(() -> list.isPreviewing() && list.previewDialog != null && list.previewDialog.isShowing(), 3000));
		list.previewDialog.findViewById(R.id.ok_button).performClick();
		assertTrue(Host.waitFor(list::isRecording, 5000));
		assertNull(list.previewDialog);
		list.btnStop.performClick();
		assertTrue(Host.waitFor(() -> Host.stopped(list), 10000));

		// The second run cancels: preview must end, the dialog reference must be cleared and no
		// recording may start.
		list.btnRecord.performClick();
		assertTrue(Host.waitFor(() -> list.isPreviewing() && list.previewDialog != null && list.previewDialog.isShowing(), 3000));
		list.previewDialog.findViewById(R.id.cancel_button).performClick();
		assertTrue(Host.waitFor(() -> !list.isPreviewing() && list.previewDialog == null, 3000));
		assertFalse(list.isRecording());
	}

	@Test
	public void serviceErrorShowsTheDiagnosticDialog() throws Exception {
		// With the microphone broken, the service's error must reach the screen as the dialog
		// titled with the diagnostic string, and the service must still return to stopped.
		Host.brokenMicrophone();
		ActivityAudioList list = Host.list(new Intent());
		list.btnRecord.performClick();
		assertTrue(Host.waitFor(() -> {
			AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			return d != null && d.isShowing() && list.getString(R.string.diagnostic).equals(shadowOf(d).getTitle().toString());
		}, 5000));
		assertTrue(Host.waitFor(() -> Host.stopped(list), 10000));
		// a report that arrives once the screen has been collected is dropped
		java.lang.reflect.Field callback = ActivityAudioList.class.getDeclaredField("callback");
		callback.setAccessible(true);
		java.lang.reflect.Field screen = AudioServiceRemoteCallBack.class.getDeclaredField("activityReference");
		screen.setAccessible(true);
		AudioServiceRemoteCallBack cb = (AudioServiceRemoteCallBack) callback.get(list);
		((java.lang.ref.WeakReference<?>) screen.get(cb)).clear();
		cb.isInError();
		cb.finalizeProgress(50);
		cb.stopChanged("null", "null", 0);
		cb.csfReportProgressIndex(1, false);
	}

	/**
	 * Icon of the last foreground notification AudioService posted, which tracks the service
	 * state.
	 */
	static int notifIcon() {
		return shadowOf(Host.audioService).getLastForegroundNotification().icon;
	}

	@Test
	public void notificationAndWakeLockFollowTheState() throws Exception {
		File wav = Host.wav(new File(Host.recForge(), "tone.wav"), 3, 22050, 1);
		ActivityAudioList list = Host.list(new Intent());
		// When idle, the service shows the big record icon.
		assertEquals(R.drawable.notifbigrecord, notifIcon());

		list.btnRecord.performClick();
		assertTrue(Host.waitFor(list::isRecording, 3000));
		assertEquals(R.drawable.notifrecord, notifIcon());
		// Recording must hold a wake lock and pausing must release it, while the icon follows each
		// state.
		assertTrue(Host.waitFor(() -> ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld(), 3000));
		list.btnAction.performClick();
		assertEquals(R.drawable.notifpause, notifIcon());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		list.btnStop.performClick();
		assertTrue(Host.waitFor(() -> notifIcon() == R.drawable.notifstop, 10000));

		click(list, wav);
		assertTrue(Host.waitFor(list::isPlaying, 3000));
		assertEquals(R.drawable.notifplay, notifIcon());
		list.btnStop.performClick();
		assertTrue(Host.waitFor(() -> notifIcon() == R.drawable.notifstop, 3000));
		// About two seconds after stopping, the stop icon must go back to the idle icon.
		Host.idle(2100);
		assertEquals(R.drawable.notifbigrecord, notifIcon());
	}

	@Test
	public void serviceExtrasRecordPauseOnCallAndStop() throws Exception {
		// Talks to AudioService only through onStartCommand extras with rising start ids, with no
		// screen involved.
		AudioService service = Host.service();
		File file = new File(Host.recForge(), "call.wav");
		Host.recForge().mkdirs();
		// Encoding 2 is 16-bit PCM and frequency is 8000 Hz. Channel configuration 2 is expected
		// to give a 2-channel header, and audio source 1 is the microphone constant of
		// MediaRecorder.AudioSource.
		Intent record = new Intent().putExtra("requestRecord", true).putExtra("requestRecordFilename", file.getPath())
			.putExtra("requestRecordFrequency", 8000).putExtra("requestRecordEncoding", 2).putExtra("requestRecordChannelConfiguration", 2)
			.putExtra("requestRecordAudioSource", 1).putExtra("requestGainValue", 40);
		service.onStartCommand(record, 0, 2);
		assertTrue(Host.waitFor(service::isRecording, 3000));
		// An incoming or outgoing call pauses the recording, and the end of the call resumes it.
		service.onStartCommand(new Intent().putExtra("requestIncomingCall", true), 0, 3);
		assertTrue(service.isPaused());
		service.onStartCommand(new Intent().putExtra("requestEndCall", true), 0, 4);
		assertFalse(service.isPaused());
		service.onStartCommand(new Intent().putExtra("requestOutGoingCall", true), 0, 5);
		assertTrue(service.isPaused());
		// A repeated record request while paused must leave the recording running again.
		service.onStartCommand(new Intent(record), 0, 6);
		assertFalse(service.isPaused());
		Host.run(800);
		service.onStartCommand(new Intent().putExtra("requestStop", true), 0, 7);
		// Stopping is complete once the file name reads the string "null" and finalize progress
		// reaches 100. The header must then carry the requested rate, two channels and the patched
		// data size.
		assertTrue(Host.waitFor(() -> "null".equals(service.getFileName()) && service.getFinalizeProgress() == 100, 10000));
		ByteBuffer h = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(8000, h.getInt(24));
		assertEquals(2, h.getShort(22));
		assertEquals(file.length() - 44, h.getInt(40));
	}

	@Test
	public void loopKeepsPlaybackInsideTheSelectionOrOutsideItInverted() throws Exception {
		File wav = Host.wav(new File(Host.recForge(), "ab.wav"), 3, 22050, 1);
		// Loop is saved before the waveform screen opens, so that screen reads it at start.
		Host.settings().edit().putBoolean("loopvalue", true).commit();
		ActivityAudioList list = Host.wave(wav);
		// On this 3000 ms file, positions 33 and 66 mark a selection of about 990 to 1980 ms.
		drag(list.sbFile, 33);
		list.mSelectionBegin.performClick();
		drag(list.sbFile, 66);
		list.mSelectionEnd.performClick();
		list.btnAction.performClick();
		assertTrue(Host.waitFor(list::isPlaying, 3000));
		// With loop on, playback must stay inside the selection, allowing 90 ms before its start
		// and about 320 ms after its end for step timing.
		for (int i = 0; i < 12; i++) {
			Host.run(200);
			assertTrue("at " + list.getEllapsedTime(), list.getEllapsedTime() >= 900 && list.getEllapsedTime() < 2300);
		}
		// Inverted, playback must skip the middle of the selection, 1300 to 1900 ms, and at least
		// once wrap past the file's end back below 900 ms.
		list.mInvertSelection.performClick();
		assertTrue(list.getInvertSelection());
		boolean wrapped = false;
		for (int i = 0; i < 20; i++) {
			Host.run(200);
			long at = list.getEllapsedTime();
			assertFalse("at " + at, at >= 1300 && at < 1900);
			wrapped |= at < 900;
		}
		assertTrue(wrapped);
		list.btnStop.performClick();
		assertTrue(Host.waitFor(() -> Host.stopped(list), 3000));
	}
}
