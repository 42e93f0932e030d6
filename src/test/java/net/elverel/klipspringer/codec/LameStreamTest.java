package net.elverel.klipspringer.codec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class LameStreamTest {
    /** MPEG-1 layer III bit rates by header index */
    static final int[] KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    /** A half-scale 440 Hz sine of 16-bit precision, packed samples in native order. */
    static ByteBuffer tone(PcmFormat f, int frames) {
        ByteBuffer b = ByteBuffer.allocateDirect(frames * f.fs());
        try (PcmBuffer p = PcmBuffer.of(b, f, Device.BitLayout.LSB)) {
            for (int i = 0; i < frames * f.channels(); i++)
                p.putSample((int) (Math.sin(i / f.channels() * 2 * Math.PI * 440 / f.rate())
                        * (1 << 14)) << f.bips() - 16);
        }
        return b.flip();
    }

    /** The MP3 of a 1.5 s tone, from fileEncoder with a path, else from a LameStream. */
    static byte[] encode(PcmFormat f, int kbps, Path path) throws IOException {
        int frames = f.rate() * 3 / 2 + 100;
        ByteBuffer pcm = tone(f, frames);
        if (path != null) {
            PcmWriter w = LameStream.fileEncoder(path.toString(), f, kbps, 5);
            w.write(pcm);
            w.close();
            return Files.readAllBytes(path);
        }
        PcmFormat e = LameStream.selectFormat(f);
        ByteBuffer b = ByteBuffer.allocateDirect(frames * e.fs());
        try (PcmBuffer p = PcmBuffer.of(b, e, LameStream.BIT_LAYOUT)) {
            p.put(pcm, f);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LameStream s = new LameStream(e, kbps, 5, 1024, 60, 1, Channels.newChannel(out), null, 0);
        assertEquals(kbps + "\u00a0kbit/s", s.quality());
        assertTrue(s.write(b.flip()));
        s.drain();
        return out.toByteArray();
    }

    /** Walks the frame headers and returns the offset of each frame after the first. */
    static int[] frames(byte[] mp3, PcmFormat f, int kbps) {
        int[] at = new int[mp3.length / 100];
        int n = 0, i = 0;
        while (i < mp3.length) {
            int h = ByteBuffer.wrap(mp3, i, 4).getInt();
            assertEquals(0xFFFA, h >>> 16 & 0xFFFE, "sync, MPEG-1, layer III");
            assertEquals(kbps, KBPS[h >> 12 & 15]);
            assertEquals(f.rate() == 44100 ? 0 : 1, h >> 10 & 3);
            assertEquals(f.channels() == 1 ? 3 : 1, h >> 6 & 3, "mono or joint stereo");
            i += 144000 * kbps / f.rate() + (h >> 9 & 1);
            at[n++] = i;
        }
        assertEquals(mp3.length, i);
        return Arrays.copyOf(at, n);
    }

    /**
     * 16-bit and 24-bit input of the same tone, one to a file and one to a stream, each sample
     * path once, give the same audio frames; the file leads with LAME's tag frame.
     */
    @ParameterizedTest
    @CsvSource({"1, 44100, 64, 16", "2, 48000, 128, 24"})
    void encodesTone(int chans, int rate, int kbps, int fileBits, @TempDir Path dir)
            throws IOException {
        PcmFormat ff = new PcmFormat(rate, fileBits, chans);
        PcmFormat sf = new PcmFormat(rate, 40 - fileBits, chans);
        byte[] file = encode(ff, kbps, dir.resolve("t.mp3")), stream = encode(sf, kbps, null);
        int[] at = frames(file, ff, kbps);
        // 576 samples of encoder delay and at least 529 of padding
        assertEquals((rate * 3 / 2 + 100 + 576 + 529 + 1151) / 1152, at.length - 1);
        assertEquals(at.length - 1, frames(stream, sf, kbps).length);
        assertArrayEquals(stream, Arrays.copyOfRange(file, at[0], file.length));
    }

    @Test
    void refuses(@TempDir Path dir) throws IOException {
        PcmFormat f = new PcmFormat(44100, 16, 2);
        assertThrows(UnsupportedFormatException.class,
                () -> LameStream.selectFormat(new PcmFormat(44100, 16, 3)));
        assertThrows(FileNotFoundException.class,
                () -> LameStream.fileEncoder(dir.resolve("no/a.mp3").toString(), f, 128, 5));
    }

    /** Chunks count every input frame: 4 s of writes and the flush run past 3.8 s of writeahead. */
    @Test
    void pacesStream() throws IOException {
        PcmFormat f = new PcmFormat(44100, 16, 2);
        LameStream s = new LameStream(f, 128, 5, 1024, 3.8, 0,
                Channels.newChannel(new ByteArrayOutputStream()), null, 0);
        assertThrows(IOException.class, () -> {
            s.write(tone(f, 4 * 44100));
            s.drain();
        });
    }
}
