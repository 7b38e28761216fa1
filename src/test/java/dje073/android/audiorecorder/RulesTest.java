/*
 * Calls the helpers under recording and playback directly. These cover AudioConstant arithmetic
 * and formatting, the parent-entry rule, CheapSoundFile gain frames for WAV and for audio appended
 * to an encoded file, WAV header repair in Arbo, the native codec and SkinManager's fallback.
 * Files are made with Host.wav or Host.encoded in the RecForge folder. CheapSoundFile work is
 * awaited until its state reaches STATE_DONE.
 */
package dje073.android.audiorecorder;

import static org.junit.Assert.*;

import android.graphics.drawable.LayerDrawable;
import android.media.AudioFormat;
import android.widget.SeekBar;
import dje073.android.audiorecorderlib.NativeLibRecForge;
import dje073.android.audioservice.AudioConstant;
import dje073.android.audioservice.CheapSoundFile;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the jobs: sizes and times, folders, waveform gains, codecs and skins. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void sizesTimesAndBytes() {
		// 600 gives 1024, not the closer 512, so the result rounds up to a power of two. A power
		// of two stays as it is, and a negative value comes back unchanged.
		assertEquals(1024, AudioConstant.nearestPowerOfTwo(600));
		assertEquals(1024, AudioConstant.nearestPowerOfTwo(1024));
		assertEquals(-2, AudioConstant.nearestPowerOfTwo(-2));
		// 44100 bytes of 16-bit mono at 22050 Hz last 1000 ms. CONF_STEREO_FAKE counts as two
		// channels, which halves that to 500.
		assertEquals(1000, AudioConstant.getTimeFromBytes(22050, AudioFormat.ENCODING_PCM_16BIT, AudioConstant.CONF_MONO, 44100));
		assertEquals(500, AudioConstant.getTimeFromBytes(22050, AudioFormat.ENCODING_PCM_16BIT, AudioConstant.CONF_STEREO_FAKE, 44100));
		// 44100 Hz × 2 channels × 2 bytes × 1 s = 176400.
		assertEquals(176400, AudioConstant.getBytesFromTime(44100, AudioFormat.ENCODING_PCM_16BIT, AudioConstant.CONF_STEREO, 1000));
		// Ints and shorts are written little-endian, so 0x1234 becomes 0x34, 0x12, and a negative
		// int survives the round trip.
		assertEquals(-123456789, AudioConstant.getByteToInt(AudioConstant.intToByte4(-123456789)));
		assertArrayEquals(new byte[] {0x34, 0x12}, AudioConstant.shortToByte2((short) 0x1234));
		// 3723456 ms is 1 h 2 min 3.456 s and the milliseconds are dropped; likewise 1536 bytes
		// round down to 1 KB.
		assertEquals("01:02:03", AudioConstant.formatMsToTextSec(3723456));
		assertEquals("1 KB", AudioConstant.formatByteToTextSize(1536));
		assertEquals("unknown", AudioConstant.getLibErrorFromId(-1));
	}

	@Test
	public void parentEntryFollowsTheFolderLimit() {
		String sd = "/sd";
		assertFalse(AudioConstant.doCreateParent(AudioConstant.RECFORGE_FOLDER, "/sd/RecForge", sd, false));
		assertTrue(AudioConstant.doCreateParent(AudioConstant.RECFORGE_FOLDER, "/sd/RecForge/a", sd, false));
		assertFalse(AudioConstant.doCreateParent(AudioConstant.SDCARD_FOLDER, "/sd", sd, false));
		assertTrue(AudioConstant.doCreateParent(AudioConstant.ALL_FOLDER, "/sd", sd, false));
		assertTrue(AudioConstant.doCreateParent(AudioConstant.RECFORGE_FOLDER, "/sd/RecForge", sd, true));
	}

	@Test
	public void wavGainsAreComputedOnePer20msFrame() throws Exception {
		// A length of 1.01 s leaves the last gain frame only partly filled.
		File wav = Host.wav(new File(Host.recForge(), "gains.wav"), 1.01, 22050, 1);
		CheapSoundFile csf = CheapSoundFile.create(wav.getPath(), wav.getPath() + ".recforge", null);
		assertTrue(Host.waitFor(() -> csf.getState() == CheapSoundFile.STATE_DONE, 5000));
		// 22270 samples in frames of 441 round up to 51
		assertEquals(51, csf.getNumFrames());
		for (int g : csf.getFrameGains(0, 50))
			assertTrue(g == 31 || g == 32);
		// 22050 samples/s × 16 bits = 352800 bit/s, reported as 352 kbps.
		assertEquals(352, csf.getAvgBitrateKbps());

		// a LIST chunk before the data and another after it
		byte[] plain = Files.readAllBytes(wav.toPath());
		// Copies the 36 bytes before the data chunk, inserts a 12-byte LIST chunk, then the data
		// chunk, then another LIST chunk at the end. Frame count and gains must not change, so
		// chunks other than data are skipped on both sides.
		ByteBuffer x = ByteBuffer.allocate(plain.length + 24).order(ByteOrder.LITTLE_ENDIAN);
		x.put(plain, 0, 36).put("LIST".getBytes()).putInt(4).put("abcd".getBytes()).put(plain, 36, plain.length - 36).put("LIST".getBytes()).putInt(4).put("efgh".getBytes());
		File tagged = new File(Host.recForge(), "tagged.wav");
		Files.write(tagged.toPath(), x.array());
		CheapSoundFile t = CheapSoundFile.create(tagged.getPath(), tagged.getPath() + ".recforge", null);
		assertTrue(Host.waitFor(() -> t.getState() == CheapSoundFile.STATE_DONE, 5000));
		assertEquals(51, t.getNumFrames());
		for (int g : t.getFrameGains(0, 51))
			assertTrue("gain " + g, g == 31 || g == 32);

		// A header cut short after the fmt tag must make create throw IllegalStateException;
		// returning normally fails the test.
		File bad = new File(Host.recForge(), "bad.wav");
		Files.write(bad.toPath(), "RIFF0000WAVEfmt 0000".getBytes());
		try {
			CheapSoundFile.create(bad.getPath(), bad.getPath() + ".recforge", null);
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void recordingAtTheEndOfAnOggAddsItsGainsAfterTheFilesOwn() throws Exception {
		Host.mediaPlayer();
		File ogg = Host.encoded(new File(Host.recForge(), "end.ogg"), 1);
		String rf = ogg.getPath() + ".recforge";
		// Opens the encoded file so new PCM can be added after its own frames, which are counted
		// first.
		CheapSoundFile csf = CheapSoundFile.createVirtual(ogg.getPath(), rf, 22050, 1, 2, null, true);
		int own = csf.getNumFrames();
		byte[] loud = new byte[300];
		java.util.Arrays.fill(loud, (byte) 100);
		// ten buffers shorter than a frame of 882 bytes make three frames
		for (int i = 0; i < 10; i++)
			csf.AddAudioVirtual(loud);
		assertTrue(Host.waitFor(() -> csf.getState() == CheapSoundFile.STATE_DONE, 5000));
		csf.Destroy();
		assertEquals(own + 3, csf.getNumFrames());
		int[] gains = csf.getFrameGains(0, own + 3);
		// A frame from the file's own audio keeps a middling gain, the three new frames read 100
		// each, and the rf file holds 4 bytes per frame.
		assertTrue(gains[own / 2] > 20 && gains[own / 2] < 40);
		assertArrayEquals(new int[] {100, 100, 100}, java.util.Arrays.copyOfRange(gains, own, own + 3));
		assertEquals((own + 3) * 4, new File(rf).length());

		// opened again with its rf file, the listener hears at once that every frame is indexed
		int[] last = {0};
		// last[0] starts at 0, so it can only read -1 if the listener was called during create
		// with that index.
		CheapSoundFile.create(ogg.getPath(), rf, new dje073.android.audioservice.ICheapSoundFileProgressListener() {
			public boolean reportProgressIndex(int maxIndex, boolean bCreateRfFile) { last[0] = maxIndex; return true; }
			public boolean reportProgressRecord(int frameIndex, int[] data) { return true; }
			public boolean reportProgressRecordNumFrames(int numFramesTot) { return true; }
		});
		assertEquals(-1, last[0]);
	}

	@Test
	public void listRepairsAWavWhoseSizesWereNeverWritten() throws Exception {
		File wav = Host.wav(new File(Host.recForge(), "cut.wav"), 1, 22050, 1);
		// Zeroes the RIFF size at 4 and the data size at 40, leaving a header whose sizes were
		// never written.
		try (RandomAccessFile raf = new RandomAccessFile(wav, "rw")) {
			raf.seek(4);
			raf.write(new byte[4]);
			raf.seek(40);
			raf.write(new byte[4]);
		}
		// Building an Arbo for the file must both compute 1000 ms and write the sizes back into
		// the header.
		Arbo a = new Arbo(wav);
		assertEquals(1000, a.getMsSize());
		ByteBuffer h = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(wav.length() - 8, h.getInt(4));
		assertEquals(wav.length() - 44, h.getInt(40));
		// A fmt chunk of 18 bytes moves the data size field to 42.
		byte[] plain = Files.readAllBytes(wav.toPath());
		ByteBuffer x = ByteBuffer.allocate(plain.length + 2).order(ByteOrder.LITTLE_ENDIAN);
		// Two zero bytes extend the fmt body to 18 and move the data tag from 36 to 38, with a
		// zeroed size at 42; the fmt size field at 16 is then set to 18.
		x.put(plain, 0, 36).putShort((short) 0).put(plain, 36, 4).putInt(0).put(plain, 44, plain.length - 44).putInt(16, 18);
		File ext = new File(Host.recForge(), "ext.wav");
		Files.write(ext.toPath(), x.array());
		assertEquals(1000, new Arbo(ext).getMsSize());
		h = ByteBuffer.wrap(Files.readAllBytes(ext.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(ext.length() - 46, h.getInt(42));
		// 0x61746164 is the ASCII tag "data" read little-endian, still in place at 38.
		assertEquals(0x61746164, h.getInt(38));
	}

	@Test
	public void codecDecodesPaddedAppendsAndReadsInfo() throws Exception {
		File mp3 = Host.encoded(new File(Host.recForge(), "t.mp3"), 1);
		NativeLibRecForge lib = new NativeLibRecForge();
		// A WAV file is refused with -1, while the mp3 is accepted with 576-sample frames.
		assertEquals(-1, lib.LameGetFileInfoDecoder(Host.wav(new File(Host.recForge(), "w.wav"), 1, 22050, 1).getPath()));
		assertEquals(1, lib.LameGetFileInfoDecoder(mp3.getPath()));
		assertEquals(576, lib.LameGetFileFrameSize());
		lib.LameInitLameDecoder(mp3.getPath());
		long total = 0;
		byte[] last = null;
		// Every decode call returns a full 8192-byte buffer until end of file. The last buffer is
		// therefore padded with zeros, and the total covers at least one second of 16-bit mono at
		// 22050 Hz.
		while (lib.LameDecodeEof() == 0) {
			last = lib.LameDecode(8192);
			assertEquals(8192, last.length);
			total += 8192;
		}
		lib.LameUnInitLameDecoder();
		assertTrue(total >= 44100);
		assertEquals(0, last[last.length - 1]);

		// a second encoding to the same file adds to it, as recording at the end does
		long before = Host.durationMs(mp3.getPath());
		// Encoding to an existing mp3 appends to it, so its duration grows by about 1000 ms.
		Host.encoded(mp3, 1);
		assertEquals(before + 1000, Host.durationMs(mp3.getPath()), 150);
		lib.Detach();
	}

	@Test
	public void skinFallsBackToTheAppsOwnResources() {
		// A skin package that is not installed leaves the manager on the app's own color, bitmap
		// and notification icon.
		SkinManager skin = new SkinManager(RuntimeEnvironment.getApplication(), "dje073.android.audiorecorder.skin.absent", false);
		assertFalse(skin.isExternResource_);
		assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.DbRed), skin.GetSkinColor(R.color.DbRed));
		assertNotNull(skin.GetSkinBitmap(R.drawable.record2));
		assertEquals(R.drawable.notifrecord, skin.GetNotifIcon(R.drawable.notifrecord));
		SeekBar bar = new SeekBar(RuntimeEnvironment.getApplication());
		// With -1 as background the progress drawable has one layer; with a background resource it
		// gains the android background layer.
		skin.LoadSkinSeekbar(bar, -1, R.drawable.seekbar_progress_classic, R.drawable.thumb);
		assertEquals(1, ((LayerDrawable) bar.getProgressDrawable()).getNumberOfLayers());
		skin.LoadSkinSeekbar(bar, R.drawable.faderdb, R.drawable.seekbar_progress_classic, R.drawable.thumb);
		assertNotNull(((LayerDrawable) bar.getProgressDrawable()).findDrawableByLayerId(android.R.id.background));
	}
}
