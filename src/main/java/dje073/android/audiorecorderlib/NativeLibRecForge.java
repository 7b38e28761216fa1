/*
 * Puts an ffmpeg executable, found through the jave locator, behind the codec methods the
 * application calls. File info comes from jave's MultimediaObject and is kept in info_, which
 * every Get method reads, so an open must succeed first. Decoding runs one ffmpeg process that
 * writes raw PCM to its stdout, which decode reads in fixed-size chunks, and seeking restarts that
 * process at a new start time. Encoding runs a second process that is fed PCM on stdin and appends
 * its output to a file; closing it waits for ffmpeg to finish. Detach ends both processes.
 */
package dje073.android.audiorecorderlib;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ws.schild.jave.MultimediaObject;
import ws.schild.jave.info.MultimediaInfo;
import ws.schild.jave.process.ffmpeg.DefaultFFMPEGLocator;

/**
 * The application's codec library: MP3 (LAME), Ogg Vorbis and FFmpeg. Each instance holds one
 * context: a file's info, a decoder and an encoder. The work is handed to the ffmpeg program that
 * ws.schild jave ships for the machine, built with libmp3lame and libvorbis; PCM goes through
 * pipes as 16-bit little-endian interleaved samples.
 */
public class NativeLibRecForge
{
	/**
	 * One locator is shared by all instances and is created lazily under the class lock.
	 */
	private static DefaultFFMPEGLocator locator_ = null;

	private MultimediaInfo info_ = null;

	private String decoderPath_ = null;
	private long decoderDurationMs_ = 0;
	private Process decoder_ = null;
	private InputStream decoderOut_ = null;
	/**
	 * True whenever no decoder process can be read, so decode returns silence and the Eof methods
	 * report 1 until a decoder starts.
	 */
	private boolean decoderEof_ = true;

	private Process encoder_ = null;
	private OutputStream encoderIn_ = null;

	public NativeLibRecForge()
	{
	}

	private static synchronized DefaultFFMPEGLocator getLocator()
	{
		if (locator_ == null)
			locator_ = new DefaultFFMPEGLocator();
		return locator_;
	}

	private static ProcessBuilder ffmpeg(String... args)
	{
		List<String> cmd = new ArrayList<String>();
		cmd.add(getLocator().getExecutablePath());
		cmd.add("-nostdin");
		cmd.add("-v");
		cmd.add("error");
		cmd.addAll(Arrays.asList(args));
		// Every command begins with the executable path and with options that keep ffmpeg off
		// stdin and quiet except for errors. stderr is discarded, so an error stream that nobody
		// reads cannot block the process.
		return new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD);
	}

	/**
	 * Releases whatever this instance still holds.
	 */
	public synchronized void Detach()
	{
		info_ = null;
		stopDecoder();
		stopEncoder();
	}

	//**************************************************
	//		file info
	//**************************************************

	/**
	 * @return 1 when the file holds audio of the given container format, else -1
	 */
	private int openInfo(String path, String format)
	{
		try
		{
			// getInfo runs ffmpeg on the file. A failure, a file with no audio stream or a
			// different container name all end as -1 with info_ cleared.
			info_ = new MultimediaObject(new File(path), getLocator()).getInfo();
			if (info_.getAudio() != null && format.equalsIgnoreCase(info_.getFormat()))
				return 1;
		}
		catch (Exception e)
		{
			// not a file of that format
		}
		info_ = null;
		return -1;
	}

	public int LameGetFileInfoDecoder(String path)
	{
		return openInfo(path, "mp3");
	}

	public int LameGefFileSampleRate()
	{
		// Needs a prior successful open, because info_ is null otherwise.
		return info_.getAudio().getSamplingRate();
	}

	public int LameGetFileBitrate()
	{
		// jave reports bits per second, so dividing by 1000 gives kbps: 128000 becomes 128.
		return info_.getAudio().getBitRate() / 1000;
	}

	public int LameGefFileConfig()
	{
		return info_.getAudio().getChannels();
	}

	/**
	 * Samples per frame: MPEG-1 Layer III (32, 44.1 and 48 kHz) has 1152, MPEG-2 and 2.5 have 576.
	 */
	public int LameGetFileFrameSize()
	{
		// Example: a 44100 Hz file gives 1152 and a 22050 Hz file gives 576.
		return (info_.getAudio().getSamplingRate() >= 32000) ? 1152 : 576;
	}

	public int OggVorbisOpenFileInfoDecoder(String path)
	{
		return openInfo(path, "ogg");
	}

	public int OggVorbisGefFileSampleRate()
	{
		return info_.getAudio().getSamplingRate();
	}

	public int OggVorbisGetFileBitrate()
	{
		return info_.getAudio().getBitRate() / 1000;
	}

	public int OggVorbisGefFileConfig()
	{
		return info_.getAudio().getChannels();
	}

	public long OggVorbisGetFileSizeMs()
	{
		// jave's duration in milliseconds, the same value initDecoder keeps for seeking.
		return info_.getDuration();
	}

	public void OggVorbisCloseFileInfoDecoder()
	{
		info_ = null;
	}

	//**************************************************
	//		decoders
	//**************************************************

	private void initDecoder(String path, String format)
	{
		decoderPath_ = path;
		// LameSeek needs the duration to turn a byte offset into a time. When the info cannot be
		// read the duration stays 0 and every seek restarts at 0, but decoding still starts.
		decoderDurationMs_ = (openInfo(path, format) > 0) ? info_.getDuration() : 0;
		startDecoder(0);
	}

	private void startDecoder(long startMs)
	{
		stopDecoder();
		try
		{
			// -ss placed before -i makes ffmpeg seek in the input: startMs 2500 gives -ss 2.5. The
			// output is raw 16-bit little-endian PCM on stdout.
			decoder_ = ffmpeg("-ss", String.valueOf(startMs / 1000.0), "-i", decoderPath_, "-f", "s16le", "-acodec", "pcm_s16le", "pipe:1").start();
			decoderOut_ = decoder_.getInputStream();
			// stdin is closed at once because ffmpeg runs with -nostdin and is given no input on
			// it.
			decoder_.getOutputStream().close();
			decoderEof_ = false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// A failed start leaves decoderEof_ true, so decode returns silence and the Eof
			// methods report 1.
			decoderEof_ = true;
		}
	}

	private void stopDecoder()
	{
		if (decoder_ != null)
		{
			// Kills the running process and drops its stream, so a later decode cannot read from
			// it.
			decoder_.destroy();
			decoder_ = null;
			decoderOut_ = null;
		}
		decoderEof_ = true;
	}

	/**
	 * Always returns nBytes bytes; past the end of the stream the rest is silence.
	 */
	private synchronized byte[] decode(int nBytes)
	{
		byte[] buffer = new byte[nBytes];
		int done = 0;
		try
		{
			// A single read may return fewer bytes than asked, hence the loop: asking for 4096 and
			// getting 1024, then 3072, fills the buffer in two reads. At end of stream the unread
			// tail stays zero, which is silence in 16-bit PCM.
			while (done < nBytes && !decoderEof_)
			{
				int read = decoderOut_.read(buffer, done, nBytes - done);
				if (read < 0)
					decoderEof_ = true;
				else
					done += read;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			decoderEof_ = true;
		}
		return buffer;
	}

	public synchronized void LameInitLameDecoder(String path)
	{
		initDecoder(path, "mp3");
	}

	public byte[] LameDecode(int nBytes)
	{
		// Not synchronized itself, but decode is, so this still runs under the instance lock.
		return decode(nBytes);
	}

	public synchronized int LameDecodeEof()
	{
		return decoderEof_ ? 1 : 0;
	}

	public synchronized void LameUnInitLameDecoder()
	{
		stopDecoder();
	}

	/**
	 * Moves the decoder to a byte offset of the MP3 file, which at a constant bitrate stands for
	 * the same share of its duration.
	 */
	public synchronized void LameSeek(long bytePos)
	{
		long length = new File(decoderPath_).length();
		// Example: bytePos 500000 in a 1000000-byte file lasting 60000 ms restarts at 30000 ms. A
		// missing or empty file gives length 0 and restarts at 0.
		startDecoder((length > 0) ? (long)((double)bytePos / length * decoderDurationMs_) : 0);
	}

	public synchronized void OggVorbisInitOggVorbisDecoder(String path)
	{
		initDecoder(path, "ogg");
	}

	public byte[] OggVorbisDecode(int nBytes)
	{
		return decode(nBytes);
	}

	public synchronized int OggVorbisDecodeEof()
	{
		return decoderEof_ ? 1 : 0;
	}

	public synchronized void OggVorbisUnInitOggVorbisDecoder()
	{
		stopDecoder();
	}

	/**
	 * @return 0 once the decoder is at the given second
	 */
	public synchronized int OggVorbisSeek(long seconds)
	{
		startDecoder(seconds * 1000);
		// -1 when the ffmpeg process could not be started.
		return decoderEof_ ? -1 : 0;
	}

	//**************************************************
	//		encoders
	//**************************************************

	/**
	 * The encoded stream is appended to outPath, so recording at the end of an existing MP3 or
	 * Ogg file adds to it.
	 */
	private void startEncoder(String outPath, int frequency, int channels, String... codec)
	{
		stopEncoder();
		// Raw PCM carries no header, so the rate and channel count describe the input. The codec
		// arguments follow, and the encoded stream goes to stdout.
		List<String> args = new ArrayList<String>(Arrays.asList("-f", "s16le", "-ar", String.valueOf(frequency), "-ac", String.valueOf(channels), "-i", "pipe:0"));
		args.addAll(Arrays.asList(codec));
		args.add("pipe:1");
		try
		{
			// The platform appends the process's stdout to outPath, so the file grows as ffmpeg
			// writes.
			encoder_ = ffmpeg(args.toArray(new String[args.size()])).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(outPath))).start();
			// Buffering groups small PCM writes before they reach the pipe.
			encoderIn_ = new BufferedOutputStream(encoder_.getOutputStream());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void store(byte[] pcm)
	{
		try
		{
			// Writes are dropped when no encoder is running, for example after a failed start.
			if (encoderIn_ != null)
				encoderIn_.write(pcm);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Flushes the encoder and waits until the file is written.
	 */
	private void stopEncoder()
	{
		if (encoder_ != null)
		{
			try
			{
				// Closing stdin ends ffmpeg's input, and waitFor then blocks until ffmpeg has
				// written the end of the stream. If either step fails, the process is killed
				// instead.
				encoderIn_.close();
				encoder_.waitFor();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				encoder_.destroy();
			}
			encoder_ = null;
			encoderIn_ = null;
		}
	}

	/**
	 * cfg is one of the AudioConstant tables: [0] sample rate, [1] channels, [7] bitrate in kbps
	 * for each channel.
	 */
	public synchronized void LameInitLameEncoderWithConfig(String outPath, int[] cfg)
	{
		// Example: cfg[1] 2 and cfg[7] 64 give -b:a 128k. Xing and ID3v2 headers are left out, so
		// the output is a bare stream of MP3 frames.
		startEncoder(outPath, cfg[0], cfg[1], "-c:a", "libmp3lame", "-b:a", (cfg[7] * cfg[1]) + "k", "-write_xing", "0", "-id3v2_version", "0", "-f", "mp3");
	}

	public synchronized void LameStoreDataEncoder(byte[] pcm)
	{
		store(pcm);
	}

	public synchronized void LameUnInitLameEncoder()
	{
		stopEncoder();
	}

	/**
	 * cfg = {sample rate, channel configuration (1 mono, else stereo), quality 0 to 10}.
	 */
	public synchronized void OggVorbisInitOggVorbisEncoderWithConfig(String outPath, int[] cfg)
	{
		// Every channel value other than 1 gives stereo, so 2 gives -ac 2.
		startEncoder(outPath, cfg[0], (cfg[1] == 1) ? 1 : 2, "-c:a", "libvorbis", "-q:a", String.valueOf(cfg[2]), "-f", "ogg");
	}

	public synchronized void OggVorbisStoreDataEncoder(byte[] pcm)
	{
		store(pcm);
	}

	public synchronized void OggVorbisUnInitOggVorbisEncoder()
	{
		stopEncoder();
	}

	//**************************************************
	//		edition
	//**************************************************

	/**
	 * Writes [startMs, startMs + durationMs) of src to dst, or with invert = 1 all of src but that
	 * part. The format of dst follows its extension.
	 */
	public int FfmpegCut(String src, String dst, long startMs, long durationMs, int invert)
	{
		String start = String.valueOf(startMs / 1000.0);
		String end = String.valueOf((startMs + durationMs) / 1000.0);
		String filter;
		// With invert the audio is split into two copies. One is trimmed to end at start and the
		// other to begin at end; each is retimed to zero and the two are joined. Example: startMs
		// 1000 and durationMs 500 keep [0, 1 s) and [1.5 s, end).
		if (invert == 1)
			filter = "[0:a]asplit[x][y];[x]atrim=end=" + start + ",asetpts=PTS-STARTPTS[a];[y]atrim=start=" + end + ",asetpts=PTS-STARTPTS[b];[a][b]concat=n=2:v=0:a=1";
		else
			filter = "[0:a]atrim=start=" + start + ":end=" + end + ",asetpts=PTS-STARTPTS";
		try
		{
			// No metadata, so that a WAV keeps its plain 44-byte header
			return ffmpeg("-y", "-i", src, "-filter_complex", filter, "-map_metadata", "-1", "-fflags", "+bitexact", dst).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return -1;
		}
	}
}
