/*
 * Decodes a bundled 1 s Opus tone through the shared OggTarget helpers, checking its rate, channel
 * count, length and pitch, then runs the common decoder contract, giving a text file as the wrong
 * kind.
 */
package net.elverel.klipspringer.codec;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpusTest {
	/** 1 s of a 440 Hz sine at half scale, 48000 Hz mono, made with opusenc. */
	static String tone() throws Exception {
		return Paths.get(OpusTest.class.getResource("tone.opus").toURI()).toString();
	}

	@Test
	void decodesFile() throws Exception {
		OggTarget t = OggTarget.decode(OpusDecoder::new, tone());
		assertEquals(48000, t.format.rate());
		assertEquals(1, t.format.getChannels());
		// 48000 frames are 1 s at 48000 Hz.
		assertEquals(48000, t.frames);
		// 16384 is half of the 16-bit full scale of 32768.
		OggTarget.assertTone(t.take(), 1, 440, 16384, 48000);
	}

	@Test
	void decoderContract(@TempDir Path dir) throws Exception {
		Path text = Files.writeString(dir.resolve("text.opus"), "no audio here");
		// -132 is the error code this decoder is expected to report for the text file.
		OggTarget.checkContract(OpusDecoder::new, tone(), text.toString(), -132);
	}
}
