/*
 * Tests the uncompressed audio paths of the codec: PcmChannelDecoder reading WAV and raw files,
 * PcmChannelEncoder writing them with conversion, PcmBuffer's sample coding and mono mixing,
 * PcmFormat checks and per-encoder format selection, AudioInputStream decoding and the native
 * library report. Collect gathers decoded metadata and bytes and can refuse after a set number of
 * writes. The wav helper lays out a WAV header by hand, so tests can check data at exact byte
 * offsets. Files are opened through FileChannel with read and write access, so one helper serves
 * both decoders and encoders.
 */
package net.elverel.klipspringer.codec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PcmTest {
    @TempDir
    Path dir;

    /** Target that keeps what it is given, and refuses after {@code limit} writes. */
    static class Collect implements AudioDecoder.Target {
        PcmFormat format;
        long frames;
        /**
         * writes is never reset, so once it reaches limit every later write answers false; the
         * default limit never refuses.
         */
        int writes, limit = Integer.MAX_VALUE;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        public void metadata(PcmFormat format, long frames) {
            this.format = format;
            this.frames = frames;
        }

        public boolean write(ByteBuffer buf) {
            byte[] b = new byte[buf.remaining()];
            buf.get(b);
            data.write(b, 0, b.length);
            return ++writes < limit;
        }

        public void close() { }

        /** Collected samples of a 16-bit format. */
        short[] shorts() {
            // Integer division drops a trailing odd byte.
            short[] s = new short[data.size() / 2];
            ByteBuffer.wrap(data.toByteArray()).order(format.order()).asShortBuffer().get(s);
            return s;
        }
    }

    static FileChannel open(Path p) throws IOException {
        // READ and WRITE together let the same helper serve decoders and encoders.
        return FileChannel.open(p, StandardOpenOption.CREATE, StandardOpenOption.READ,
                StandardOpenOption.WRITE);
    }

    static Collect decode(AudioDecoder decoder, Collect target, long start) throws IOException {
        // The result of decodeAll is ignored; tests check the target's contents.
        decoder.decodeAll(start);
        return target;
    }

    /** Little-endian WAV header with the given fmt bloc and data size. */
    static ByteBuffer wav(byte[] fmt, int dataBytes) {
        // 28 bytes of headers: 12 for the RIFF header and 8 each for the fmt and data bloc
        // headers, so the RIFF size field is the total length minus 8, i.e. 20 + fmt + data.
        ByteBuffer b = ByteBuffer.allocate(28 + fmt.length + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x46464952).putInt(20 + fmt.length + dataBytes).putInt(0x45564157);
        b.putInt(0x20746d66).putInt(fmt.length).put(fmt);
        // Returns the buffer positioned at the data bytes, leaving dataBytes for the caller to
        // fill.
        return b.putInt(0x61746164).putInt(dataBytes);
    }

    @Test
    void readsPlainAndExtensibleWav() throws IOException {
        ByteBuffer fmt = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        // Extensible fmt: 2 channels, 8000 Hz, 64000 bytes/s (8000 × 8), 8-byte frames, 32-bit
        // containers, 22 extension bytes, 24 valid bits.
        fmt.putShort((short) -2).putShort((short) 2).putInt(8000).putInt(64000).putShort((short) 8)
                .putShort((short) 32).putShort((short) 22).putShort((short) 24);
        ByteBuffer b = wav(fmt.array(), 16);
        // Four 4-byte samples make 2 stereo frames.
        b.putInt(0x123456).putInt(-2).putInt(7).putInt(-0x800000);
        Path ext = dir.resolve("ext.wav");
        Files.write(ext, b.array());
        Collect t = new Collect();
        decode(PcmChannelDecoder.ofWav(open(ext), t), t, 0);
        assertEquals("PCM_SIGNED 8000.0 Hz, 24 bit, stereo, 8 bytes/frame, little-endian", t.format.toString());
        assertEquals(2, t.frames);
        // Data starts at 28 + 40 = 68, and its 16 bytes come through unchanged.
        assertArrayEquals(Arrays.copyOfRange(b.array(), 68, 84), t.data.toByteArray());

        // Plain fmt: mono, 22050 Hz, one byte per frame, 8 bits.
        ByteBuffer plain = wav(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 1)
                .putShort((short) 1).putInt(22050).putInt(22050).putShort((short) 1).putShort((short) 8)
                .array(), 3);
        plain.put(new byte[] { 0, (byte) 128, (byte) 255 });
        Path p = dir.resolve("plain.wav");
        Files.write(p, plain.array());
        t = new Collect();
        // Start frame 1 skips the first byte, so only 128 and 255 arrive; 8-bit WAV data is
        // reported unsigned.
        decode(PcmChannelDecoder.ofWav(open(p), t), t, 1);
        assertFalse(t.format.signed());
        assertEquals(8, t.format.bips());
        assertArrayEquals(new byte[] { (byte) 128, (byte) 255 }, t.data.toByteArray());

        // odd-sized blocs before fmt and data are followed by a pad byte
        ByteBuffer odd = ByteBuffer.allocate(69).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size 61 is 69 - 8, followed by a 3-byte bloc whose 4-byte int holds the data and
        // the pad.
        odd.putInt(0x46464952).putInt(61).putInt(0x45564157).putInt(0x5453494c).putInt(3).putInt(0);
        // Copies the fmt bloc (plain bytes 12..35), then adds a 1-byte bloc whose short holds the
        // byte and its pad.
        odd.put(plain.array(), 12, 24).putInt(0x5453494c).putInt(1).putShort((short) 0);
        // Copies the data bloc header and its 3 samples (plain bytes 36..46).
        odd.put(plain.array(), 36, 11);
        Path q = Files.write(dir.resolve("odd.wav"), odd.array());
        t = new Collect();
        decode(PcmChannelDecoder.ofWav(open(q), t), t, 0);
        assertArrayEquals(new byte[] { 0, (byte) 128, (byte) 255 }, t.data.toByteArray());
    }

    @Test
    void refusesTruncatedAndNonWav() throws IOException {
        Path p = dir.resolve("short.wav");
        ByteBuffer b = wav(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .array(), 100);
        // The header claims 100 data bytes, but the file ends 60 - 44 = 16 bytes into them.
        Files.write(p, Arrays.copyOf(b.array(), 60));
        Collect t = new Collect();
        PcmChannelDecoder d = PcmChannelDecoder.ofWav(open(p), t);
        IOException e = assertThrows(IOException.class, () -> d.decodeAll(0));
        assertTrue(e.getMessage().contains("truncated"));
        // After a truncation failure the decoder is not reusable.
        assertFalse(d.reusable());

        Path text = dir.resolve("text.wav");
        Files.writeString(text, "This is not a WAV file at all, only text.\n");
        // A non-WAV file is refused when the decoder is created, not when decoding.
        assertThrows(UnsupportedFormatException.class, () -> PcmChannelDecoder.ofWav(open(text), t));
    }

    @Test
    void readsRawFromStartFrameAndAgain() throws IOException {
        byte[] raw = new byte[10000];
        for (int i = 0; i < raw.length; i++)
            raw[i] = (byte) (i * 7);
        Path p = Files.write(dir.resolve("a.raw"), raw);
        PcmFormat f = new PcmFormat(8000, 16, 2);
        Collect t = new Collect();
        PcmChannelDecoder d = PcmChannelDecoder.ofRaw(open(p), f, -1, t);
        // With 4-byte frames, start frame 10 skips 40 bytes.
        assertArrayEquals(Arrays.copyOfRange(raw, 40, 10000), decode(d, t, 10).data.toByteArray());
        // A raw file decoder can run more passes.
        assertTrue(d.reusable());
        t.data.reset();
        assertTrue(d.decodeAll(0));
        assertArrayEquals(raw, t.data.toByteArray());
        t.limit = 1;
        assertFalse(d.decodeAll(0));
        // writes already exceeds 1, so the pass stops after its first chunk; data still holds the
        // 10000 bytes of the previous pass, plus 4096.
        assertEquals(4096, t.data.size() - 10000);
    }

    @Test
    void writesWavAndRawWithConversion() throws IOException {
        // 16-bit big-endian in, little-endian WAV out, size known in advance
        ByteBuffer in = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putShort((short) 1)
                .putShort((short) -2).putShort((short) 0x1234).putShort(Short.MIN_VALUE).flip();
        PcmFormat be = new PcmFormat(44100, 16, 2, true, 4, ByteOrder.BIG_ENDIAN, 16);
        Path p = dir.resolve("be.wav");
        // The frame count, 2, is given up front, so the header is written with its final sizes.
        PcmWriter w = PcmChannelEncoder.ofWav(be, open(p), 2);
        assertTrue(w.write(in));
        w.close();
        Collect t = new Collect();
        decode(PcmChannelDecoder.ofWav(open(p), t), t, 0);
        assertEquals(2, t.frames);
        // Big-endian input comes back as the same sample values from the little-endian file.
        assertArrayEquals(new short[] { 1, -2, 0x1234, Short.MIN_VALUE }, t.shorts());

        // 24 bits in 4-byte containers to packed 3-byte samples, length patched at close
        PcmFormat wide = new PcmFormat(8000, 24, 1, true, 4, ByteOrder.LITTLE_ENDIAN, 24);
        Path q = dir.resolve("wide.wav");
        w = PcmChannelEncoder.ofWav(wide, open(q), -1);
        ByteBuffer direct = ByteBuffer.allocateDirect(12).order(ByteOrder.LITTLE_ENDIAN);
        direct.putInt(-1).putInt(0x7fffff).putInt(-0x800000).flip();
        w.write(direct);
        w.close();
        byte[] file = Files.readAllBytes(q);
        // 44 header bytes plus 3 samples of 3 bytes each.
        assertEquals(53, file.length);
        ByteBuffer h = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size 53 - 8 = 45, and the data size at offset 40 is 9, both written at close.
        assertEquals(45, h.getInt(4));
        assertEquals(9, h.getInt(40));
        // Little-endian 3-byte forms: -1 gives FF FF FF, 0x7fffff gives FF FF 7F, and -0x800000
        // gives 00 00 80.
        assertArrayEquals(new byte[] { -1, -1, -1, -1, -1, 0x7f, 0, 0, (byte) 0x80 },
                Arrays.copyOfRange(file, 44, 53));

        // signed 8-bit to unsigned WAV, unsigned 16-bit to signed raw
        Path r = dir.resolve("b.wav");
        w = PcmChannelEncoder.ofWav(new PcmFormat(8000, 8, 1), open(r), 2);
        w.write(ByteBuffer.wrap(new byte[] { -128, 5 }).order(ByteOrder.nativeOrder()));
        w.close();
        // Signed to unsigned adds 128: -128 becomes 0 and 5 becomes 133.
        assertArrayEquals(new byte[] { 0, (byte) 133 }, Arrays.copyOfRange(Files.readAllBytes(r), 44, 46));
        PcmFormat u = new PcmFormat(8000, 16, 1, false, 2, ByteOrder.LITTLE_ENDIAN, 16);
        Path s = dir.resolve("s.raw");
        w = PcmChannelEncoder.ofRaw(u, open(s), new PcmFormat(8000, 16, 1, true, 2, ByteOrder.BIG_ENDIAN, 16));
        w.write(ByteBuffer.wrap(new byte[] { 0, 0, 1, (byte) 0x80 }).order(ByteOrder.LITTLE_ENDIAN));
        w.close();
        // Unsigned 0x0000 becomes signed -32768, written big-endian as 80 00; unsigned 0x8001
        // becomes 1, written as 00 01.
        assertArrayEquals(new byte[] { (byte) 0x80, 0, 0, 1 }, Files.readAllBytes(s));

        // a channel taking 3 bytes a call gets each frame once; a trailing partial frame is left
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // Takes at most 3 bytes per call, so a 4-byte frame spans two channel writes.
        WritableByteChannel slow = new WritableByteChannel() {
            public int write(ByteBuffer b) {
                int n = Math.min(3, b.remaining());
                for (int i = 0; i < n; i++)
                    got.write(b.get());
                return n;
            }
            public boolean isOpen() { return true; }
            public void close() { }
        };
        PcmFormat f = new PcmFormat(8000, 16, 2, true, 4, ByteOrder.LITTLE_ENDIAN, 16);
        PcmWriter raw = PcmChannelEncoder.ofRaw(f, slow, f);
        ByteBuffer ten = ByteBuffer.wrap(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }).order(ByteOrder.LITTLE_ENDIAN);
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            // Repeats the write up to four times until it reports done; the 8 bytes of the two
            // whole frames must arrive once each, and the 2 bytes of the partial frame stay in the
            // buffer.
            for (int i = 0; i < 4 && !raw.write(ten); i++);
        });
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, got.toByteArray());
        assertEquals(2, ten.remaining());
    }

    @Test
    void putEncodesAsPutSampleInEveryLayout() throws IOException {
        for (int ss = 1; ss <= 4; ss++) {
            // bips = 8·ss - 4 gives 4, 12, 20 and 28 bits, which leaves 4 spare bits in every
            // container so the layouts differ; the values cover the minimum, -1, 0, 1, the maximum
            // and a mixed bit pattern.
            int bips = 8 * ss - 4, sign = 1 << bips - 1;
            int[] values = { -sign, -1, 0, 1, sign - 1, 0x5a5a5a5a & (sign - 1) };
            for (Device.BitLayout layout : Device.BitLayout.values()) {
                for (int k = 0; k < 4; k++) {
                    boolean signedIn = (k & 1) != 0, dSigned = (k & 2) != 0;
                    if (layout == Device.BitLayout.LSBX && !dSigned)
                        continue;
                    PcmFormat srcFormat = new PcmFormat(8000, bips, 1, signedIn, ss, ByteOrder.BIG_ENDIAN, bips);
                    // Signed sources use heap buffers and unsigned sources use direct ones, so
                    // both buffer kinds pass through put.
                    ByteBuffer src = (signedIn ? ByteBuffer.allocate(6 * ss) : ByteBuffer.allocateDirect(6 * ss))
                            .order(ByteOrder.BIG_ENDIAN);
                    for (int v : values)
                        for (int j = ss - 1; j >= 0; j--)
                            src.put((byte) (((v ^ (signedIn ? 0 : sign)) & (sign << 1) - 1) >>> 8 * j));
                    src.flip();
                    PcmFormat f = new PcmFormat(8000, bips, 1, dSigned, ss, ByteOrder.LITTLE_ENDIAN, bips);
                    PcmBuffer got = PcmBuffer.of(ByteBuffer.allocateDirect(6 * ss), f, layout);
                    PcmBuffer want = PcmBuffer.of(ByteBuffer.allocate(6 * ss), f, layout);
                    got.put(src, srcFormat);
                    String what = ss + " " + layout + " " + signedIn + " " + dSigned;
                    // put must consume all six source samples.
                    assertEquals(6 * ss, got.byteBuffer().position(), what);
                    for (int i = 0; i < values.length; i++) {
                        want.putSample(values[i]);
                        assertEquals(values[i], got.getSample(i * ss), what);
                        // Compares got with a buffer filled by putSample at the last and first
                        // byte of each sample, and getSample must return the original value.
                        assertEquals(want.byteBuffer().get(i * ss + ss - 1), got.byteBuffer().get(i * ss + ss - 1), what);
                        assertEquals(want.byteBuffer().get(i * ss), got.byteBuffer().get(i * ss), what);
                    }
                    got.close();
                }
            }
        }
    }

    @Test
    void monomixAveragesEachFrame() {
        // Unsigned 12-bit, 3 channels in 6-byte big-endian frames with MSB layout; 18 bytes hold 3
        // frames.
        PcmFormat f = new PcmFormat(8000, 12, 3, false, 6, ByteOrder.BIG_ENDIAN, 12);
        PcmBuffer b = PcmBuffer.of(ByteBuffer.allocateDirect(18), f, Device.BitLayout.MSB);
        int[] in = { 100, 200, 600, -5, 2, 0, 2047, 2047, -2048 };
        for (int v : in)
            b.putSample(v);
        // Only the frame at byte 6 is mixed: (-5 + 2 + 0) / 3 = -1 goes to all three channels, and
        // the frames before and after stay unchanged.
        b.monomix(6, 1);
        int[] out = new int[9];
        for (int i = 0; i < 9; i++)
            out[i] = b.getSample(2 * i);
        assertArrayEquals(new int[] { 100, 200, 600, -1, -1, -1, 2047, 2047, -2048 }, out);
        PcmBuffer mono = PcmBuffer.of(ByteBuffer.allocateDirect(4), new PcmFormat(8000, 16, 1), Device.BitLayout.LSB);
        mono.putSample(7);
        // Mixing a mono frame leaves its sample as it was.
        mono.monomix(0, 1);
        assertEquals(7, mono.getSample(0));
        PcmBuffer heap = PcmBuffer.of(ByteBuffer.allocate(8), new PcmFormat(44100, 16, 2), Device.BitLayout.LSB);
        // The heap-backed buffer refuses monomix.
        assertThrows(UnsupportedOperationException.class, () -> heap.monomix(0, 1));
    }

    @Test
    void checksAndSelectsFormats() throws IOException {
        assertThrows(IllegalArgumentException.class,
                () -> new PcmFormat(8000, 16, 2, true, 6, ByteOrder.LITTLE_ENDIAN, 16));
        assertThrows(IllegalArgumentException.class,
                () -> new PcmFormat(8000, 32, 9, true, 36, ByteOrder.LITTLE_ENDIAN, 32));
        PcmFormat f = new PcmFormat(44100, 24, 2, false, 6, ByteOrder.BIG_ENDIAN, 20);
        // These formats differ in sign, order, container and significant bits, yet match in
        // quality; only the differing rate breaks the match.
        assertTrue(f.matchesQuality(new PcmFormat(44100, 24, 2)));
        assertFalse(f.matchesQuality(new PcmFormat(48000, 24, 2)));
        assertSame(f, PcmFormat.of(f));
        // Changing the rate through of is refused.
        assertThrows(IllegalArgumentException.class, () -> PcmFormat.of(f, 48000));
        AudioFormat ulaw = new AudioFormat(AudioFormat.Encoding.ULAW, 8000, 8, 1, 1, 8000, false);
        assertThrows(UnsupportedFormatException.class, () -> PcmFormat.of(ulaw));
        assertThrows(UnsupportedFormatException.class, () -> FlacStream.selectFormat(ulaw));
        PcmFormat eight = new PcmFormat(8000, 8, 1, false, 1, ByteOrder.BIG_ENDIAN, 8);
        PcmFormat[][] selected = {
            { FlacStream.selectFormat(f), VorbisStream.selectFormat(f), LameStream.selectFormat(f) },
            { FlacStream.selectFormat(eight), VorbisStream.selectFormat(eight), LameStream.selectFormat(eight) } };
        for (int i = 0; i < 3; i++) {
            assertEquals(4, selected[0][i].ss());
            assertEquals(20, selected[0][i].significantBips());
            // For 20-bit input every encoder picks 4-byte containers that keep 20 significant
            // bits; for 8-bit input, FLAC and Vorbis keep 1 byte and LAME uses 2.
            assertEquals(i < 2 ? 1 : 2, selected[1][i].ss());
            for (PcmFormat[] s : selected)
                assertTrue(s[i].signed() && s[i].order() == ByteOrder.nativeOrder());
        }
        PcmFormat n = new PcmFormat(8000, 16, 2);
        // A format that already suits FLAC is returned as the same object.
        assertSame(n, FlacStream.selectFormat(n));
    }

    @Test
    void decodesAudioInputStream() throws IOException {
        byte[] pcm = new byte[400];
        for (int i = 0; i < pcm.length; i++)
            pcm[i] = (byte) i;
        AudioFormat f = new AudioFormat(44100, 16, 2, true, false);
        Collect t = new Collect();
        AudioInputStreamDecoder d = new AudioInputStreamDecoder(
                new AudioInputStream(new ByteArrayInputStream(pcm), f, 100), t);
        // Start frame 10 skips 10 × 4 = 40 bytes; the reported length is the 100 frames given to
        // the stream.
        assertTrue(d.decodeAll(10));
        assertEquals(f.toString(), t.format.toString());
        assertEquals(100, t.frames);
        assertArrayEquals(Arrays.copyOfRange(pcm, 40, 400), t.data.toByteArray());
        // The stream cannot be read again from the start, so a second pass throws.
        assertThrows(IllegalStateException.class, () -> d.decodeAll(0));
    }

    @Test
    void reportsVersionAndSupport() {
        // The version must begin with three dot-separated numbers; the message shows the actual
        // string.
        assertTrue(Library.version().matches("\\d+\\.\\d+\\.\\d+.*"), Library.version());
        // Every native codec and ALSA must report support.
        assertTrue(Library.flacSupported() && Library.lameSupported() && Library.alsaSupported()
                && Library.vorbisSupported() && Library.opusSupported());
    }
}
