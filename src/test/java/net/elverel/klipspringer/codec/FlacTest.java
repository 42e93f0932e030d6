/*
 * Round-trips sine signals through FLAC and Ogg FLAC files, and checks decoding of a file made by
 * the flac tool and of a paced FlacStream. Sink collects everything the decoder reports: the
 * format, the length, pictures and sample bytes. Its check method compares the collected samples
 * with a SampleFunction and then clears the collected output. encode writes a sine of a given
 * format through fileEncoder, so the decoded output can be compared with the same sine. The stream
 * tests block a writer or a keep-alive until playedMillis reports the audio as played.
 */
package net.elverel.klipspringer.codec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class FlacTest {
	@TempDir
	Path dir;

	/**
	 * Serves as both the sample target and the picture target; setting accept to false makes every
	 * write answer false, so the decoder should stop.
	 */
	static class Sink implements AudioDecoder.Target, AudioDecoder.PictureTarget {
		PcmFormat format;
		long frames;
		int metadataCalls;
		boolean accept = true;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final List<String> pictures = new ArrayList<>();
		public void metadata(PcmFormat format, long frames) {
			this.format = format;
			this.frames = frames;
			// Counted so a test can assert that several decoding passes report metadata only once.
			metadataCalls++;
		}
		public boolean write(ByteBuffer buf) {
			// Copies and consumes the remaining bytes even when it refuses them.
			byte[] a = new byte[buf.remaining()];
			buf.get(a);
			out.write(a, 0, a.length);
			return accept;
		}
		public void picture(String type, String name, String desc, ByteBuffer data) {
			// Keeps the data length and its second byte as a small fingerprint, for example
			// "image/png 3.png red dot 69 80".
			pictures.add(type + " " + name + " " + desc + " " + data.remaining() + " " + data.get(1));
		}
		public void close() {}
		/** checks the output, then empties it */
		void check(int from, int to, SampleFunction f) {
			ByteBuffer b = ByteBuffer.wrap(out.toByteArray()).order(format.order());
			int nc = format.channels();
			// Needs exactly (to - from) frames; check(5000, 20000) on 16-bit stereo expects 15000
			// × 4 = 60000 bytes.
			assertEquals((to - from) * format.fs(), b.remaining());
			for (int i = from; i < to; i++)
				for (int c = 0; c < nc; c++)
					assertEquals(f.at(i, c), format.ss() == 2 ? b.getShort() : b.getInt(), i + "/" + c);
			// Clearing here lets the next pass be checked on its own output.
			out.reset();
		}
	}
	interface SampleFunction { int at(int i, int c); }

	static SampleFunction sine(int bits) {
		// Peak is 2^(bits-1) - 1, e.g. 32767 at 16 bits, and channel c runs c+1 times faster, so
		// swapped channels fail the check.
		return (i, c) -> (int) Math.round(Math.sin(i * 0.01 * (c + 1)) * ((1 << bits - 1) - 1));
	}

	/** n frames of a sine in a native-order buffer, bits in 2- or 4-byte containers */
	static ByteBuffer signal(PcmFormat f, int n) {
		ByteBuffer b = ByteBuffer.allocateDirect(n * f.fs()).order(ByteOrder.nativeOrder());
		SampleFunction s = sine(f.bips());
		for (int i = 0; i < n; i++)
			for (int c = 0; c < f.channels(); c++)
				if (f.ss() == 2) b.putShort((short) s.at(i, c)); else b.putInt(s.at(i, c));
		return b.flip();
	}

	static PcmFormat format(int bits, int channels) {
		// Depths above 16 bits go into 4-byte containers, so 24-bit stereo has 8-byte frames.
		int ss = bits > 16 ? 4 : 2;
		return new PcmFormat(44100, bits, channels, true, ss * channels, ByteOrder.nativeOrder(), bits);
	}

	String encode(String name, PcmFormat f, int n) throws IOException {
		String file = dir.resolve(name).toString();
		// The last argument is the compression level; the block size of 4096 frames assumed later
		// follows from level 5.
		try (PcmWriter w = FlacStream.fileEncoder(file, f, 5)) {
			// a trailing partial frame is left in the buffer
			ByteBuffer b = signal(f, n + 1);
			// Dropping one byte of n+1 frames leaves n whole frames and a partial frame of fs-1
			// bytes; for 16-bit stereo 3 bytes must remain unwritten.
			b.limit(b.limit() - 1);
			assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> w.write(b)));
			assertEquals(f.fs() - 1, b.remaining());
			// The explicit close runs before the one made by try-with-resources, so closing twice
			// must work.
			w.close();
			// a closed encoder takes nothing more
			assertFalse(w.write(signal(f, 1)));
		}
		return file;
	}

	@ParameterizedTest
	@CsvSource({ "16, 1, a.flac", "24, 2, a.flac", "16, 2, a.oga", "24, 1, a.oga" })
	void fileRoundTrip(int bits, int channels, String name) throws IOException {
		String file = encode(name, format(bits, channels), 10000);
		Sink s = new Sink();
		try (FlacDecoder d = new FlacDecoder(file, s)) {
			assertTrue(d.decodeAll(0));
		}
		// Comparing the string forms checks rate, depth, channels, container, sign and native
		// order together.
		assertEquals(format(bits, channels).toString(), s.format.toString());
		assertEquals(10000, s.frames);
		s.check(0, 10000, sine(bits));
	}

	@Test
	void startFrameAndRepeatedPasses() throws IOException {
		String file = encode("b.flac", format(16, 2), 20000);
		Sink s = new Sink();
		try (FlacDecoder d = new FlacDecoder(file, s)) {
			assertTrue(d.decodeAll(5000));
			s.check(5000, 20000, sine(16));
			assertTrue(d.decodeAll(20000));
			// Starting at the last frame yields nothing, so check(20000, 20000) expects zero
			// bytes.
			s.check(20000, 20000, sine(16));
			assertTrue(d.decodeAll(0));
			s.check(0, 20000, sine(16));
			assertTrue(d.decodeAll(12345));
			s.check(12345, 20000, sine(16));
		}
		assertEquals(1, s.metadataCalls);
	}

	@Test
	void refusingTargetStopsDecoding() throws IOException {
		String file = encode("c.flac", format(16, 1), 20000);
		Sink s = new Sink();
		s.accept = false;
		try (FlacDecoder d = new FlacDecoder(file, s)) {
			assertFalse(d.decodeAll(0));
			// one block of 4096 frames at level 5, then nothing more
			assertEquals(4096 * 2, s.out.size());
			// The target still refuses, so a later pass from another frame also returns false.
			assertFalse(d.decodeAll(100));
		}
	}

	@Test
	void pictureAndSamplesOfFlacToolFile() throws IOException {
		Sink s = new Sink();
		try (FlacDecoder d = new FlacDecoder(getClass().getResource("/picture.flac").getPath(), s)) {
			// decodeMetadata delivers the picture; the two later full passes must not deliver it
			// again, so only one picture is counted.
			d.decodeMetadata();
			assertEquals(List.of("image/png 3.png red dot 69 80"), s.pictures);
			assertTrue(d.decodeAll(0));
			assertTrue(d.decodeAll(0));
		}
		assertEquals(1, s.pictures.size());
		assertEquals(new PcmFormat(8000, 16, 1).toString(), s.format.toString());
		// the file holds a sawtooth, encoded by the flac tool; decoded twice
		s.check(0, 4000, (i, c) -> (i % 2000) * 31 % 1024 - 512);
	}

	@Test
	void missingAndNonFlacFiles() throws IOException {
		Path missing = dir.resolve("missing.flac");
		// A missing file fails in the constructor, while a file of the wrong kind opens and fails
		// only when metadata is decoded.
		assertThrows(FileNotFoundException.class, () -> new FlacDecoder(missing.toString(), new Sink()));
		byte[] junk = new byte[5000];
		for (int i = 0; i < junk.length; i++)
			junk[i] = (byte) (i * 7 ^ 0xf8);
		for (String name : new String[] { "junk.flac", "junk.oga" }) {
			Path p = Files.write(dir.resolve(name), junk);
			Sink s = new Sink();
			FlacDecoder d = new FlacDecoder(p.toString(), s);
			assertThrows(IOException.class, d::decodeMetadata);
			// On failure no metadata reaches the target.
			assertNull(s.format);
		}
	}

	@Test
	void pacedStreamToChannel() throws Exception {
		PcmFormat f = new PcmFormat(8000, 16, 1);
		Path p = dir.resolve("stream.flac");
		FileChannel ch = FileChannel.open(p, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
		// level 0 (blocks of 1152 frames), writeahead 0.1 s, play timeout 5 s
		FlacStream stream = new FlacStream(f, false, 0, 512, 0.1, 5, 0, ch, null, 0);
		ByteBuffer b = signal(f, 8000);
		// The write runs on its own thread because it blocks until the played time catches up with
		// the writeahead.
		Thread writer = new Thread(() -> {
			try {
				stream.write(b);
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		writer.start();
		// The 8000 frames are 1 s of audio, far past the 0.1 s writeahead, so after 500 ms the
		// writer is still waiting.
		writer.join(500);
		// nothing played yet: the writer waits
		assertTrue(writer.isAlive());
		// Reporting the whole second as played releases the writer.
		stream.playedMillis(1000);
		writer.join(5000);
		assertFalse(b.hasRemaining());
		stream.drain();
		// drain closes the channel it was given.
		assertFalse(ch.isOpen());
		Sink s = new Sink();
		try (FlacDecoder d = new FlacDecoder(p.toString(), s)) {
			assertTrue(d.decodeAll(0));
		}
		// a stream has no way back to STREAMINFO, so the length is unknown
		assertEquals(-1, s.frames);
		s.check(0, 8000, sine(16));
		// Java Sound skips in it all the same
		try (AudioInputStream in = AudioSystem.getAudioInputStream(p.toFile())) {
			// 400 bytes are 200 mono 16-bit frames, so the next sample read is frame 200 of the
			// sine.
			assertEquals(400, in.skip(400));
			ByteBuffer at = ByteBuffer.wrap(in.readNBytes(2)).order(ByteOrder.nativeOrder());
			assertEquals(sine(16).at(200, 0), at.getShort());
		}
	}

	@Test
	void keepsStreamingUntilPlayed() throws Exception {
		PcmFormat f = new PcmFormat(8000, 16, 1);
		ExecutorService keepAlive = Executors.newSingleThreadExecutor();
		// The 10 s writeahead lets the 1 s write go through at once; the executor and the 5 are
		// handed to the stream for its keep-alive.
		FlacStream stream = new FlacStream(f, false, 0, 512, 10, 5, 0,
			Channels.newChannel(new ByteArrayOutputStream()), keepAlive, 5);
		assertTrue(stream.write(signal(f, 8000)));
		stream.drain();
		// nothing played yet: the keep-alive waits
		assertTrue(stream.streaming());
		stream.playedMillis(1000);
		keepAlive.shutdown();
		// shutdown lets the queued keep-alive finish, and it ends only once playedMillis has
		// covered the audio, after which streaming() is false.
		assertTrue(keepAlive.awaitTermination(5, TimeUnit.SECONDS));
		assertFalse(stream.streaming());
	}
}
