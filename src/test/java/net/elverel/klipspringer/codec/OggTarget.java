package net.elverel.klipspringer.codec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/** Collects what an Ogg decoder hands its target; checks the contract both Ogg decoders share. */
class OggTarget implements AudioDecoder.Target {
	interface Open {
		AudioDecoder open(String file, AudioDecoder.Target target) throws IOException;
	}
	PcmFormat format;
	long frames;
	int metadataCalls, writes;
	boolean refuse;
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	@Override
	public void metadata(PcmFormat format, long frames) {
		this.format = format;
		this.frames = frames;
		metadataCalls++;
	}
	@Override
	public boolean write(ByteBuffer buf) {
		writes++;
		byte[] b = new byte[buf.remaining()];
		buf.get(b);
		data.write(b, 0, b.length);
		return !refuse;
	}
	@Override
	public void close() {
	}
	/** The samples written since the last call. */
	short[] take() {
		ShortBuffer s = ByteBuffer.wrap(data.toByteArray())
			.order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN).asShortBuffer();
		short[] r = new short[s.remaining()];
		s.get(r);
		data.reset();
		return r;
	}

	/** Decodes a whole file, checking the reported length against the audio written. */
	static OggTarget decode(Open open, String file) throws IOException {
		OggTarget t = new OggTarget();
		try (AudioDecoder d = open.open(file, t)) {
			assertTrue(d.decodeAll(0));
		}
		assertEquals(16, t.format.getSampleSizeInBits());
		assertEquals(t.frames * t.format.getChannels() * 2, t.data.size());
		return t;
	}

	/** Asserts a sine of the given frequency and peak on channel 0 (upward zero crossings, RMS). */
	static void assertTone(short[] s, int channels, double freq, double peak, int rate) {
		int n = s.length / channels, ups = 0;
		double sum = 0;
		for (int i = 0; i < n; i++) {
			int v = s[i * channels];
			sum += (double) v * v;
			if (i > 0 && s[(i - 1) * channels] < 0 && v >= 0)
				ups++;
		}
		assertEquals(freq * n / rate, ups, 3);
		assertEquals(peak / Math.sqrt(2), Math.sqrt(sum / n), peak / 10);
	}

	/** Asserts b is a from index off on; Opus settles within 100 ms of a seek, and it dithers. */
	static void assertNear(short[] a, int off, short[] b) {
		assertEquals(a.length - off, b.length);
		for (int i = 4800; i < b.length; i++)
			assertEquals(a[off + i], b[i], 300, "sample " + i);
	}

	/** From a start frame, a second pass, the last frame, a refusing target, a missing file, a file of the wrong kind. */
	static void checkContract(Open open, String file, String wrongKind, int code) throws IOException {
		OggTarget t = new OggTarget();
		int start = 12345;
		try (AudioDecoder d = open.open(file, t)) {
			assertTrue(d.decodeAll(0));
			short[] all = t.take();
			int ch = t.format.getChannels();
			assertTrue(d.decodeAll(start));
			assertNear(all, start * ch, t.take());
			assertTrue(d.decodeAll(0));
			assertNear(all, 0, t.take());
			// from the last frame nothing is decoded; one past it fails
			assertTrue(d.decodeAll(t.frames));
			assertEquals(0, t.take().length);
			assertEquals(1, t.metadataCalls);
			assertThrows(IOException.class, () -> d.decodeAll(t.frames + 1));
		}
		// the target's first answer stops decoding, from the start and from a start frame
		for (long from : new long[] {0, start}) {
			OggTarget r = new OggTarget();
			r.refuse = true;
			try (AudioDecoder d = open.open(file, r)) {
				assertFalse(d.decodeAll(from));
				assertEquals(1, r.writes);
			}
		}
		assertThrows(FileNotFoundException.class, () -> open.open(file + ".none", new OggTarget()));
		assertEquals(code, assertThrows(CodeIOException.class,
			() -> open.open(wrongKind, new OggTarget())).errorCode());
	}
}
