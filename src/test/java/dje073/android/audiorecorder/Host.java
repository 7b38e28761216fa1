package dje073.android.audiorecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import dje073.android.audiorecorderlib.NativeLibRecForge;
import dje073.android.audioservice.AudioService;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What the platform does on a phone and Robolectric leaves to its user: a microphone that
 * delivers a tone in real time, MediaPlayer measuring the real files, and the service created
 * and handed to bindService.
 */
public class Host {

	/**
	 * Shared by the microphone and wav, so recorded and written files carry the same 440 Hz tone.
	 */
	public static final int TONE_HZ = 440;

	/** A microphone that gives a sine tone of the given amplitude, at the pace of real time. */
	public static void microphone(final double amplitude) {
		// A frame counter per AudioRecord, kept across reads so the sine goes on without a phase
		// jump. The weak keys let dropped records go.
		final java.util.Map<AudioRecord, long[]> position = new java.util.WeakHashMap<>();
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				// A stopped microphone has nothing more to give
				if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
					return 0;
				int channels = record.getChannelCount();
				int rate = record.getSampleRate();
				// Trims the request to whole frames: in stereo a frame is 4 bytes, so a 1026-byte
				// request becomes 1024.
				size -= size % (2 * channels);
				long[] frames = position.computeIfAbsent(record, r -> new long[1]);
				for (int i = 0; i < size; i += 2 * channels, frames[0]++) {
					// Amplitude scales a unit sine. 8000 from setUp stays well inside the 16-bit
					// range.
					short s = (short) (amplitude * Math.sin(2 * Math.PI * TONE_HZ * frames[0] / rate));
					for (int c = 0; c < channels; c++) {
						// Writes each 16-bit sample low byte first and puts the same value in
						// every channel.
						data[offset + i + 2 * c] = (byte) s;
						data[offset + i + 2 * c + 1] = (byte) (s >> 8);
					}
				}
				try {
					// Sleeps as long as the audio lasts. 4410 bytes mono at 22050 Hz is 2205
					// frames, or 100 ms, truncated to whole milliseconds.
					Thread.sleep(1000L * size / (2 * channels) / rate);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}

			@Override
			public int readInDirectBuffer(ByteBuffer buffer, int size, boolean isBlocking) {
				// Direct-buffer reads go through the byte-array path, and only the n bytes
				// produced are put.
				byte[] b = new byte[size];
				int n = readInByteArray(b, 0, size, isBlocking);
				buffer.put(b, 0, n);
				return n;
			}
		});
	}

	/** A microphone that fails on each read while it records. */
	public static void brokenMicrophone() {
		// While recording, every read throws; after the record stops, it gives 0 like the working
		// microphone.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
					return 0;
				throw new IllegalStateException("microphone failure");
			}
		});
	}

	/** Bytes that AudioTrack has played, at the pace of real time as a device's speaker takes them. */
	public static final java.util.concurrent.atomic.AtomicLong played = new java.util.concurrent.atomic.AtomicLong();

	/**
	 * Resets the counter, then registers a listener that counts each written chunk and sleeps for
	 * its playing time.
	 */
	public static void speaker() {
		played.set(0);
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			played.addAndGet(data.length);
			try {
				// The length in bytes is divided by 2 × channels for frames, then by rate: 44100
				// bytes mono at 22050 Hz is 1000 ms.
				Thread.sleep(1000L * data.length / (2 * track.getChannelCount()) / track.getSampleRate());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
	}

	/** Writes a WAV file of the tone, 16 bits. */
	public static File wav(File file, double seconds, int rate, int channels) throws java.io.IOException {
		// Frames are truncated: 0.5 s at 22050 Hz gives 11025.
		int frames = (int) (seconds * rate);
		ByteBuffer b = ByteBuffer.allocate(44 + frames * 2 * channels).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// A 44-byte PCM header with the RIFF size (total minus 8), format 1, channels, rate, byte
		// rate, block align, 16 bits and data size. For 1 s mono at 22050 Hz that is 44100 data
		// bytes and a RIFF size of 44136.
		b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
			.putInt(rate).putInt(rate * 2 * channels).putShort((short) (2 * channels)).putShort((short) 16).put("data".getBytes()).putInt(frames * 2 * channels);
		for (int i = 0; i < frames; i++)
			for (int c = 0; c < channels; c++)
				b.putShort((short) (8000 * Math.sin(2 * Math.PI * TONE_HZ * i / rate)));
		file.getParentFile().mkdirs();
		java.nio.file.Files.write(file.toPath(), b.array());
		return file;
	}

	/** Writes an MP3 or OGG file of the tone, 22050 Hz mono, through the app's codec library. */
	public static File encoded(File file, double seconds) throws java.io.IOException {
		// Builds the tone as a temporary WAV, then drops its 44-byte header to get raw PCM for the
		// encoder.
		File wav = wav(new File(file.getPath() + ".tmp"), seconds, 22050, 1);
		byte[] pcm = java.util.Arrays.copyOfRange(java.nio.file.Files.readAllBytes(wav.toPath()), 44, (int) wav.length());
		wav.delete();
		NativeLibRecForge lib = new NativeLibRecForge();
		// Only a .mp3 name goes through the Lame encoder; every other name is encoded as Ogg
		// Vorbis.
		if (file.getName().endsWith(".mp3")) {
			lib.LameInitLameEncoderWithConfig(file.getPath(), dje073.android.audioservice.AudioConstant.i22050Mono);
			lib.LameStoreDataEncoder(pcm);
			lib.LameUnInitLameEncoder();
		} else {
			lib.OggVorbisInitOggVorbisEncoderWithConfig(file.getPath(), new int[] {22050, 1, 10});
			lib.OggVorbisStoreDataEncoder(pcm);
			lib.OggVorbisUnInitOggVorbisEncoder();
		}
		lib.Detach();
		return file;
	}

	/** MediaPlayer answers with each file's real duration. */
	public static void mediaPlayer() {
		// Each data source is answered with the duration durationMs finds for its file.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo((int) durationMs(path(dataSource)), 0));
	}

	private static String path(DataSource dataSource) {
		try {
			java.lang.reflect.Field f = DataSource.class.getDeclaredField("dataSource");
			f.setAccessible(true);
			String s = (String) f.get(dataSource);
			return s.startsWith("file://") ? s.substring(7) : s;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Duration of a WAV from its header and data size, of an MP3 or OGG from its decoder. */
	public static long durationMs(String path) {
		try {
			if (path.toLowerCase().endsWith(".wav")) {
				try (RandomAccessFile raf = new RandomAccessFile(path, "r")) {
					byte[] h = new byte[44];
					raf.readFully(h);
					ByteBuffer b = ByteBuffer.wrap(h).order(java.nio.ByteOrder.LITTLE_ENDIAN);
					// Byte rate sits at header offset 28. 132300 data bytes at 44100 bytes/s gives
					// 3000 ms.
					return (raf.length() - 44) * 1000 / b.getInt(28);
				}
			}
			NativeLibRecForge lib = new NativeLibRecForge();
			boolean mp3 = path.toLowerCase().endsWith(".mp3");
			// Anything not ending in .mp3 is opened as Ogg. A result of zero or less means the
			// file could not be read, so the duration is 0.
			if ((mp3 ? lib.LameGetFileInfoDecoder(path) : lib.OggVorbisOpenFileInfoDecoder(path)) <= 0)
				return 0;
			long ms = lib.OggVorbisGetFileSizeMs();
			lib.Detach();
			return ms;
		} catch (Exception e) {
			return 0;
		}
	}

	/** The platform's media store, which the scanner and GET_CONTENT write to. */
	public static MediaStoreHost media;
	private static Application mediaApp;

	public static void mediaStore() {
		// Robolectric gives each test a new Application, so the provider is set up again when that
		// changes. Rows from one test never show in the next, and calls within one test share one
		// store.
		if (media == null || mediaApp != RuntimeEnvironment.getApplication()) {
			mediaApp = RuntimeEnvironment.getApplication();
			media = Robolectric.setupContentProvider(MediaStoreHost.class, "media");
		}
	}

	/**
	 * The settings the app itself keeps, so tests can read and preset the same values the screen
	 * uses.
	 */
	public static android.content.SharedPreferences settings() {
		return ((ApplicationAudioRecorder) RuntimeEnvironment.getApplication()).settings;
	}

	public static AudioService audioService;

	/** Creates and starts AudioService as the platform would, and hands its binder to bindService. */
	public static AudioService service() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent().setClassName(app, AudioService.class.getName());
		// Runs onCreate and then onStartCommand with flags 0 and start id 1. The service's binder
		// is then registered, so bindService connects to this same instance.
		AudioService service = Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(intent));
		// Kept so stopped can look inside the service the screen is bound to.
		audioService = service;
		return service;
	}

	/** The main screen as the app opens it, bound to its service. */
	public static ActivityAudioList list(Intent intent) {
		mediaStore();
		service();
		// setup takes the activity through create, start and resume; the following idle lets the
		// binding and the first list build finish.
		ActivityAudioList list = Robolectric.buildActivity(ActivityAudioList.class, intent).setup().get();
		idle(100);
		return list;
	}

	/**
	 * Moves the main looper's clock forward by ms and runs the tasks due by then; no real time
	 * passes.
	 */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper until the condition holds, for at most timeoutMs of real time. */
	public static boolean waitFor(java.util.function.BooleanSupplier condition, long timeoutMs) {
		// The limit is in wall-clock time. Each round advances the looper 50 ms and sleeps 20 ms
		// of real time, so background threads such as the recorder make progress.
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		// One last check after the deadline, so a condition that turned true during the final
		// sleep still counts.
		return condition.getAsBoolean();
	}

	/** The main screen showing the waveform panel of file, the last file. */
	public static ActivityAudioList wave(File file) {
		// lastfile is set before the screen opens, so the waveform tab (tab 1) loads this file.
		settings().edit().putString("lastfile", file.getPath()).commit();
		ActivityAudioList list = list(new Intent());
		list.tabHost.setCurrentTab(1);
		if (!waitFor(() -> list.bWavVisible && list.mSaveEdition.getVisibility() == android.view.View.VISIBLE, 5000))
			throw new AssertionError("no waveform panel");
		return list;
	}

	/** Long press on the row of a file or folder, as the list does. */
	public static void longPress(ActivityAudioList list, File file) {
		// Matches rows by full path and calls the long-click listener directly, with no row view.
		for (int i = 0; i < list.arbo.size(); i++)
			if (list.arbo.get(i).getPath().equals(file.getPath()))
				list.listViewFiles.getOnItemLongClickListener().onItemLongClick(list.listViewFiles, null, i, i);
		idle(50);
	}

	/** Picks the entry whose title starts with label in the menu dialog on screen. */
	public static void choose(String label) {
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		android.widget.ListView menu = (android.widget.ListView) dialog.findViewById(R.id.listviewparams);
		// The idle lets the dialog's list lay out before its rows are counted.
		idle(50);
		for (int i = 0; i < menu.getCount(); i++)
			if (((Param) menu.getItemAtPosition(i)).Titre_.startsWith(label)) {
				menu.setSelection(i);
				idle(50);
				// The row view is looked up relative to the first visible position, which
				// setSelection may have scrolled.
				menu.performItemClick(menu.getChildAt(i - menu.getFirstVisiblePosition()), i, i);
				idle(50);
				return;
			}
		throw new AssertionError("no menu entry " + label);
	}

	/** The service has nothing running any more, has finished writing and has sent its last notice. */
	public static boolean stopped(ActivityAudioList list) {
		// Reads the service's private finalizing thread by reflection; while it is alive the file
		// is still being written.
		Thread finalize = org.robolectric.util.ReflectionHelpers.getField(audioService, "thFinalizeRecord");
		if (finalize != null && finalize.isAlive())
			return false;
		// Drains the looper so the service's last messages reach the screen before its state is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return "null".equals(list.getFileName()) && list.getFinalizeProgress() == 100;
	}

	/** Lets the app run for ms of real time, its main looper turning as on a device. */
	public static void run(long ms) {
		// The condition is never true, so this always runs for the full ms.
		waitFor(() -> false, ms);
	}

	public static File recForge() {
		return new File(android.os.Environment.getExternalStorageDirectory(), "RecForge");
	}
}
