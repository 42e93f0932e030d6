/*
 * Round-trips a synthetic 440 Hz tone through the Vorbis encoder and back through VorbisDecoder
 * via OggTarget. One path uses the file encoder; the other uses a VorbisStream writing into an
 * in-memory channel. Each path checks the decoded rate, channel count, frame count and tone shape.
 * A stream with a short writeahead must fail with IOException. The contract test reuses the file
 * encoder's output.
 */
package net.elverel.klipspringer.codec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VorbisTest {
	@TempDir
	Path dir;

	/** A 440 Hz sine at half scale, native order, left-aligned in ss-byte containers. */
	static ByteBuffer tone(int frames, int channels, int ss) {
		ByteBuffer b = ByteBuffer.allocateDirect(frames * channels * ss).order(ByteOrder.nativeOrder());
		for (int i = 0; i < frames * channels; i++) {
			// i / channels is the frame index, so every channel of a frame gets the same sample;
			// with 2 channels, i = 0 and 1 both use frame 0.
			double x = 0.5 * Math.sin(2 * Math.PI * 440 * (i / channels) / 44100);
			if (ss == 2)
				b.putShort((short) (x * 32767));
			else
				b.putInt((int) (x * 0x7fffff) << 8);
		}
		return b.flip();
	}

	String encodeFile() throws IOException {
		String file = dir.resolve("tone.ogg").toString();
		PcmWriter w = VorbisStream.fileEncoder(file, new PcmFormat(44100, 16, 2), 0.4f);
		assertTrue(w.write(tone(44100, 2, 2)));
		w.close();
		return file;
	}

	@Test
	void fileEncoderToDecoder() throws IOException {
		OggTarget t = OggTarget.decode(VorbisDecoder::new, encodeFile());
		assertEquals(44100, t.format.rate());
		assertEquals(2, t.format.getChannels());
		assertEquals(44100, t.frames);
		// 16384 is about half of 16-bit full scale, matching the 0.5 factor in tone.
		OggTarget.assertTone(t.take(), 2, 440, 16384, 44100);
	}

	@Test
	void streamToChannel() throws IOException {
		PcmFormat f = new PcmFormat(44100, 24, 1, true, 4, ByteOrder.nativeOrder(), 24);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		VorbisStream s = new VorbisStream(f, 0.3f, 100, 1, 0, Channels.newChannel(out), null, 0);
		// tone with ss 4 supplies one int per sample, matching the 4-byte containers described in
		// f.
		assertTrue(s.write(tone(44100, 1, 4)));
		// Drains pending audio into the channel before out's bytes are written to disk.
		s.drain();
		Path file = Files.write(dir.resolve("stream.ogg"), out.toByteArray());
		OggTarget t = OggTarget.decode(VorbisDecoder::new, file.toString());
		assertEquals(44100, t.frames);
		OggTarget.assertTone(t.take(), 1, 440, 16384, 44100);
		// pages count the frames they complete, so unplayed audio past the writeahead times out
		VorbisStream ahead = new VorbisStream(f, 0.3f, 0.1, 0.01, 0,
			Channels.newChannel(new ByteArrayOutputStream()), null, 0);
		assertThrows(IOException.class, () -> {
			ahead.write(tone(10 * 44100, 1, 4));
			ahead.drain();
		});
	}

	@Test
	void decoderContract() throws Exception {
		OggTarget.checkContract(VorbisDecoder::new, encodeFile(), OpusTest.tone(), -132);
	}
}
