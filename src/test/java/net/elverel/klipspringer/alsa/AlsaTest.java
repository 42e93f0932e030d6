/*
 * Exercises the ALSA player and tuner on a sound card that is wired to two files named by
 * environment variables. Playback is expected to land byte for byte in KLIP_ALSA_OUT, and capture
 * reads from KLIP_ALSA_IN. A static setup builds a 20000-byte sine and writes it to the input file
 * before any test runs. The play and record tests then check that exactly this signal passes
 * through. The other tests check device listing, the printed format ranges, format selection per
 * device, and the error code for formats the card rejects.
 */
package net.elverel.klipspringer.alsa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFormat;

import net.elverel.klipspringer.codec.CodeIOException;
import net.elverel.klipspringer.codec.Device;
import net.elverel.klipspringer.codec.PcmFormat;
import net.elverel.klipspringer.codec.UnsupportedFormatException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Runs on the sound card stand-in: playback lands in KLIP_ALSA_OUT, capture reads KLIP_ALSA_IN. */
class AlsaTest {
  /**
   * Arguments are rate, bits, channels, signed, frame bytes, byte order and significant bits, so
   * this is 16-bit stereo in 4-byte big-endian frames.
   */
  static final PcmFormat FORMAT = new PcmFormat(48000, 16, 2, true, 4, ByteOrder.BIG_ENDIAN, 16);
  /**
   * 20000 bytes are 5000 frames of FORMAT; the 12000/8000 splits used below both fall on frame
   * boundaries.
   */
  static final byte[] SIGNAL = new byte[20000];

  @BeforeAll
  static void input() throws IOException {
    for (int i = 0; i < SIGNAL.length; i++) {
      // Bytes range over -100..100 and repeat roughly every 44 bytes, so a dropped, doubled or
      // shifted chunk changes the compared bytes.
      SIGNAL[i] = (byte) (100 * Math.sin(i / 7.0));
    }
    // capture PCMs open this file, so it is there before the tuners are listed
    Files.write(Path.of(System.getenv("KLIP_ALSA_IN")), SIGNAL);
  }

  /**
   * Returns null for a name the map lacks, which makes the caller fail with a NullPointerException
   * rather than an assertion.
   */
  static Device device(Map<String, Device> devices, String name) {
    return devices.get("klipalsa:" + name + ":0,0");
  }

  @Test
  void listsDevices() {
    for (Map<String, Device> devices : List.of(Alsa.Player.devices, Alsa.Tuner.devices)) {
      // List.copyOf keeps the map's iteration order, so hw must come before plughw in both the
      // player and the tuner maps.
      assertEquals(List.of("klipalsa:hw:0,0", "klipalsa:plughw:0,0"), List.copyOf(devices.keySet()));
      Device d = device(devices, "plughw");
      assertEquals("\"klipalsa:plughw:0,0\" (Klipcard, Klipcard PCM)", d.toString());
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      d.printAvailableFormats(new PrintStream(out, true));
      assertEquals("    Bit depths: 8, 16, 18, 20, 24, 32\n    Sample rate: 4000-4294967295 Hz\n"
          + "    Channels: 1-10000\n", out.toString());
    }
  }

  @Test
  void selectsFormats() throws IOException {
    Device out = device(Alsa.Player.devices, "hw");
    AudioFormat u24 = new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, 44100, 24, 2, 6, 44100, true);
    // Packed unsigned 24-bit in 3-byte samples is offered as is, so the selected format still
    // matches the request.
    assertTrue(u24.matches(out.selectFormat(u24)));
    // 20 bits are offered in 4-byte containers too
    AudioFormat s20 = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 8000, 20, 1, 4, 8000, false);
    assertTrue(s20.matches(out.selectFormat(s20)));
    // 12 bits play in 16, high bits first; capture has no 12-bit depth
    AudioFormat s12 = new AudioFormat(8000, 12, 1, true, false);
    PcmFormat f = out.selectFormat(s12);
    // The 12 bits are kept as the sample depth, one 2-byte container makes the whole mono frame,
    // and the layout puts them in the high bits.
    assertEquals(List.of(12, 2, Device.BitLayout.MSB), List.of(f.bips(), f.fs(), out.layout(f)));
    assertThrows(UnsupportedFormatException.class, () -> device(Alsa.Tuner.devices, "hw").selectFormat(s12));
  }

  @Test
  void plays() throws IOException {
    // Opens the hw device in FORMAT; later writes mix a heap buffer and a direct buffer.
    Alsa.Player player = new Alsa.Player(device(Alsa.Player.devices, "hw"), FORMAT, 0.1, 2);
    assertTrue(player.write(ByteBuffer.wrap(SIGNAL, 0, 12000)));
    assertTrue(player.canPause());
    player.pause();
    player.unpause();
    // Copying the second part into a direct buffer and flipping it covers the direct-buffer write
    // path after a pause/unpause cycle.
    ByteBuffer direct = ByteBuffer.allocateDirect(8000).put(SIGNAL, 12000, 8000).flip();
    assertTrue(player.write(direct));
    // the stand-in plays at once
    assertEquals(0, player.bufferedFrames());
    player.drain();
    // After drain the player refuses writes, and the output file must hold only the 12000 + 8000
    // bytes written before.
    assertFalse(player.write(ByteBuffer.wrap(SIGNAL)));
    assertArrayEquals(SIGNAL, Files.readAllBytes(Path.of(System.getenv("KLIP_ALSA_OUT"))));
  }

  @Test
  void refusesRateAndContainer() {
    // 1000 Hz is below the 4000 Hz lower bound that plughw prints, so opening fails with the
    // card's error code.
    PcmFormat slow = new PcmFormat(1000, 16, 2);
    CodeIOException e = assertThrows(CodeIOException.class,
        () -> new Alsa.Player(device(Alsa.Player.devices, "plughw"), slow, 0.1, 2));
    assertEquals(-22, e.errorCode());
    // ALSA has no 8 bits in 2-byte containers
    PcmFormat padded = new PcmFormat(8000, 8, 1, true, 2, ByteOrder.LITTLE_ENDIAN, 8);
    e = assertThrows(CodeIOException.class,
        () -> new Alsa.Player(device(Alsa.Player.devices, "plughw"), padded, 0.1, 2));
    assertEquals(-22, e.errorCode());
  }

  @Test
  @Timeout(10)
  void records() throws IOException {
    Alsa.Tuner tuner = new Alsa.Tuner(device(Alsa.Tuner.devices, "hw"), FORMAT, 0.1, 2);
    ByteBuffer direct = ByteBuffer.allocateDirect(12000), heap = ByteBuffer.allocate(8000);
    // Each read fills its buffer completely: 12000 bytes, then the next 8000 bytes of the input
    // file.
    assertTrue(tuner.read(direct));
    assertTrue(tuner.read(heap));
    tuner.close();
    // A closed tuner returns false from read.
    assertFalse(tuner.read(heap.clear()));
    assertEquals(ByteBuffer.wrap(SIGNAL, 0, 12000), direct.flip());
    // heap was cleared before the refused read, so rewind spans all 8000 bytes, which must still
    // hold the second part of SIGNAL.
    assertEquals(ByteBuffer.wrap(SIGNAL, 12000, 8000), heap.rewind());
  }
}
