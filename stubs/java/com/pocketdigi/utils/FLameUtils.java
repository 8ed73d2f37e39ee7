// Stand-in for com.pocketdigi.utils.FLameUtils (a wrapper around native LAME), written for this
// project. It encodes through de.sciss:jump3r, a pure Java port of LAME. The input is what the app's
// recorders write: headerless signed 16-bit PCM, each sample big-endian (DataOutputStream.writeShort),
// channels interleaved.
package com.pocketdigi.utils;

import android.util.Log;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

public class FLameUtils {

	private static final String TAG = "FLameUtils";

	private final int numChannels;
	private final int sampleRate;
	private final int bitrate;

	/** bitrate in kbps; LAME lowers it to the highest rate the sample rate allows. */
	public FLameUtils(int numChannels, int sampleRate, int bitrate) {
		this.numChannels = numChannels;
		this.sampleRate = sampleRate;
		this.bitrate = bitrate;
	}

	/**
	 * Encodes the raw PCM file at rawPath into an MP3 file at mp3Path. Returns false, and leaves no
	 * output file, when the input cannot be read, the settings are not usable or writing fails.
	 */
	public boolean raw2mp3(String rawPath, String mp3Path) {
		if (rawPath == null || mp3Path == null || !new File(rawPath).canRead()) {
			Log.e(TAG, "cannot read " + rawPath);
			return false;
		}
		File mp3File = new File(mp3Path);
		LameEncoder encoder = null;
		boolean ok = false;
		try (InputStream in = new BufferedInputStream(new FileInputStream(rawPath));
				OutputStream out = new FileOutputStream(mp3File)) {
			AudioFormat format = new AudioFormat(sampleRate, 16, numChannels, true, true);
			int mode = numChannels == 1 ? LameEncoder.CHANNEL_MODE_MONO
					: LameEncoder.CHANNEL_MODE_JOINT_STEREO;
			encoder = new LameEncoder(format, bitrate, mode, LameEncoder.QUALITY_MIDDLE, false);
			int frameBytes = 2 * numChannels;
			byte[] pcm = new byte[encoder.getPCMBufferSize() / frameBytes * frameBytes];
			byte[] mp3 = new byte[encoder.getMP3BufferSize()];
			int filled;
			while ((filled = fill(in, pcm)) > 0) {
				// A trailing partial sample frame is dropped.
				int whole = filled / frameBytes * frameBytes;
				if (whole > 0) {
					out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, whole, mp3));
				}
				if (filled < pcm.length) {
					break;
				}
			}
			out.write(mp3, 0, encoder.encodeFinish(mp3));
			ok = true;
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "raw2mp3 failed for " + rawPath, e);
		} finally {
			if (encoder != null) {
				encoder.close();
			}
			if (!ok) {
				mp3File.delete();
			}
		}
		return ok;
	}

	/** Reads until buf is full or the stream ends; returns the number of bytes read. */
	private static int fill(InputStream in, byte[] buf) throws IOException {
		int total = 0;
		int n;
		while (total < buf.length && (n = in.read(buf, total, buf.length - total)) > 0) {
			total += n;
		}
		return total;
	}
}
