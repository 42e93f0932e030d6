/*
 * Tests the javax.sound.sampled providers through AudioSystem. A fixed 20000-frame stereo 16-bit
 * signal is encoded to FLAC, Ogg FLAC and Ogg Vorbis files in a temp directory, and these are
 * checked alongside a bundled Opus resource. The checks cover the reported type, sample rate,
 * frame length and decoded byte count, and lossless kinds must return the exact input bytes. A
 * second test drives skip, mark and reset on a FLAC stream and copies the rest to WAV. A third
 * confirms WAV stays with the JDK and that non-audio data is rejected.
 */
package net.elverel.klipspringer.codec.spi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.AudioFileReader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.elverel.klipspringer.codec.FlacStream;
import net.elverel.klipspringer.codec.PcmFormat;
import net.elverel.klipspringer.codec.PcmWriter;
import net.elverel.klipspringer.codec.VorbisStream;

class AudioSystemTest {
    static final int FRAMES = 20000;
    static final PcmFormat FORMAT = new PcmFormat(44100, 16, 2);

    @TempDir
    Path dir;

    static byte[] tone() {
        ByteBuffer b = ByteBuffer.allocate(FRAMES * 4).order(ByteOrder.nativeOrder());
        for (int i = 0; i < FRAMES; i++)
            b.putShort((short) (8000 * Math.sin(i * 0.0627))).putShort((short) (i * 3));
        return b.array();
    }

    File encode(String name, byte[] pcm) throws IOException {
        String file = dir.resolve(name).toString();
        // Only a .ogg name selects Vorbis at quality 0.5; every other name goes to FLAC at level
        // 5, and the cases expect .oga to come back as Ogg FLAC.
        PcmWriter w = name.endsWith(".ogg") ? VorbisStream.fileEncoder(file, FORMAT, 0.5f)
                : FlacStream.fileEncoder(file, FORMAT, 5);
        w.write(ByteBuffer.wrap(pcm).order(ByteOrder.nativeOrder()));
        w.close();
        return new File(file);
    }

    static byte[] readAll(AudioInputStream in) throws IOException {
        // The try block closes the stream even when reading throws.
        try (in) {
            return in.readAllBytes();
        }
    }

    @Test
    void readsEachKindInFull() throws Exception {
        byte[] pcm = tone();
        File opus = new File(getClass().getResource("/net/elverel/klipspringer/codec/tone.opus").toURI());
        Object[][] cases = {
            { encode("a.flac", pcm), "FLAC", 44100f, FRAMES },
            { encode("a.oga", pcm), "Ogg FLAC", 44100f, FRAMES },
            { encode("a.ogg", pcm), "Ogg Vorbis", 44100f, FRAMES },
            { opus, "Ogg Opus", 48000f, -1 },
        };
        for (Object[] c : cases) {
            File f = (File) c[0];
            AudioFileFormat aff = AudioSystem.getAudioFileFormat(f.toURI().toURL());
            assertEquals(c[1], aff.getType().toString());
            assertEquals(c[2], aff.getFormat().getSampleRate());
            byte[] got = readAll(AudioSystem.getAudioInputStream(f));
            // A negative expected count marks the Opus case, whose length is not known up front,
            // so the reported length is used and only the byte count is really checked.
            int frames = (Integer) c[3] < 0 ? aff.getFrameLength() : (Integer) c[3];
            assertEquals(frames, aff.getFrameLength(), f.getName());
            assertEquals(frames * aff.getFormat().getFrameSize(), got.length, f.getName());
            // Only a.flac and a.oga are lossless and must match byte for byte; Vorbis is checked
            // by length alone.
            if (f.getName().startsWith("a.f") || f.getName().endsWith(".oga"))
                assertArrayEquals(pcm, got);
        }
        // a path with a space and a non-ASCII letter, and a URL naming the local host
        File odd = encode("\u00e4 b.flac", pcm);
        assertEquals(FRAMES, AudioSystem.getAudioFileFormat(odd.toURI().toURL()).getFrameLength());
        // The multi-argument URI constructor quotes the space and the non-ASCII letter while
        // adding a localhost authority.
        URL local = new URI("file", "localhost", odd.getPath(), null).toURL();
        assertArrayEquals(pcm, readAll(AudioSystem.getAudioInputStream(local)));
    }

    @Test
    void skipsMarksResetsAndWritesWav() throws Exception {
        byte[] pcm = tone();
        File flac = encode("b.flac", pcm);
        byte[] b = new byte[400];
        // a mark after a skip before the first read is at the skipped-to frame
        try (AudioInputStream in = AudioSystem.getAudioInputStream(flac)) {
            // 4000 bytes is 1000 frames, so the mark and the read that follows start at byte 4000.
            in.skip(4000);
            in.mark(0);
            in.readNBytes(b, 0, 400);
            in.reset();
            assertEquals(400, in.readNBytes(b, 0, 400));
            assertArrayEquals(Arrays.copyOfRange(pcm, 4000, 4400), b);
        }
        AudioInputStream in = AudioSystem.getAudioInputStream(flac);
        // AudioInputStream skips whole frames only, so 4002 is cut to 4000.
        assertEquals(4000, in.skip(4002));
        assertEquals(400, in.readNBytes(b, 0, 400));
        assertArrayEquals(Arrays.copyOfRange(pcm, 4000, 4400), b);
        // The mark is at byte 4400; the read and a skip past the end must not lose it.
        in.mark(0);
        in.readNBytes(b, 0, 400);
        in.skip(20000);
        in.reset();
        assertEquals(400, in.readNBytes(b, 0, 400));
        assertArrayEquals(Arrays.copyOfRange(pcm, 4400, 4800), b);
        File wav = dir.resolve("b.wav").toFile();
        // Writing consumes from byte 4800 to the end; the comparison below drops the 44-byte WAV
        // header.
        AudioSystem.write(in, AudioFileFormat.Type.WAVE, wav);
        byte[] out = Files.readAllBytes(wav.toPath());
        assertArrayEquals(Arrays.copyOfRange(pcm, 4800, pcm.length), Arrays.copyOfRange(out, 44, out.length));
        // at the end of data the mark still holds
        in.reset();
        // The mark set at byte 4400 still rewinds after the stream was read to its end.
        assertEquals(400, in.readNBytes(b, 0, 400));
        assertArrayEquals(Arrays.copyOfRange(pcm, 4400, 4800), b);
        in.close();
    }

    @Test
    void leavesOtherKindsToTheJdk() throws Exception {
        File wav = dir.resolve("c.wav").toFile();
        AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(tone()), FORMAT, FRAMES),
                AudioFileFormat.Type.WAVE, wav);
        assertEquals(AudioFileFormat.Type.WAVE, AudioSystem.getAudioFileFormat(wav).getType());
        assertEquals(FRAMES, readAll(AudioSystem.getAudioInputStream(wav)).length / 4);
        // A .flac name with text content shows the extension alone does not make a file readable.
        File text = Files.writeString(dir.resolve("d.flac"), "no audio here\n").toFile();
        assertThrows(UnsupportedAudioFileException.class, () -> AudioSystem.getAudioInputStream(text));
        // Each provider is asked directly, so none may claim the JDK's WAV or the text file.
        for (AudioFileReader r : new AudioFileReader[] {
                new FlacAudioFileReader(), new VorbisAudioFileReader(), new OpusAudioFileReader() }) {
            assertThrows(UnsupportedAudioFileException.class, () -> r.getAudioInputStream(wav));
            assertThrows(UnsupportedAudioFileException.class, () -> r.getAudioFileFormat(text));
        }
    }
}
