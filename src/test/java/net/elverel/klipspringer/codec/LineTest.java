/*
 * Plays and records through Java Sound lines on the file-backed card, with KLIP_ALSA_IN filled
 * with a byte pattern and playback expected in KLIP_ALSA_OUT. LinePlayer is checked with a heap
 * buffer and then a direct buffer, and LineTuner with one direct buffer that must fill completely.
 */
package net.elverel.klipspringer.codec;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Java Sound lines on the sound card stand-in (KLIP_ALSA_OUT, KLIP_ALSA_IN). */
class LineTest {
    /**
     * 16-bit stereo little-endian, so 4-byte frames; the 16000-byte signal is 4000 frames.
     */
    static final AudioFormat FORMAT = new AudioFormat(44100, 16, 2, true, false);
    static final byte[] SIGNAL = new byte[16000];

    @BeforeAll
    static void input() throws Exception {
        for (int i = 0; i < SIGNAL.length; i++)
            SIGNAL[i] = (byte) (i * 5 % 251);
        Files.write(Path.of(System.getenv("KLIP_ALSA_IN")), SIGNAL);
    }

    @Test
    void plays() throws Exception {
        LinePlayer player = new LinePlayer(AudioSystem.getSourceDataLine(FORMAT), false);
        assertTrue(player.write(ByteBuffer.wrap(SIGNAL, 0, 8000)));
        // a direct buffer is staged in whole frames; its trailing partial frame is not played
        ByteBuffer direct = ByteBuffer.allocateDirect(8001).put(SIGNAL, 8000, 8000).put((byte) 1).flip();
        assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> player.write(direct)));
        player.drain();
        // The file must hold exactly the 16000 signal bytes, without the extra byte 1.
        assertArrayEquals(SIGNAL, Files.readAllBytes(Path.of(System.getenv("KLIP_ALSA_OUT"))));
    }

    @Test
    void records() throws Exception {
        TargetDataLine line = AudioSystem.getTargetDataLine(FORMAT);
        line.open(FORMAT);
        // The line is opened and started before LineTuner wraps it.
        line.start();
        LineTuner tuner = new LineTuner(line);
        ByteBuffer direct = ByteBuffer.allocateDirect(SIGNAL.length);
        assertTrue(tuner.read(direct));
        tuner.close();
        assertEquals(ByteBuffer.wrap(SIGNAL), direct.flip());
    }
}
