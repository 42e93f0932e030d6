/*
 * Describes one ALSA hw or plughw device together with the sample depths, encodings, rates and
 * channel counts recorded for it, and turns a requested AudioFormat into a PcmFormat the device
 * can open. collectDevices has native code enumerate cards through a DeviceCollector, which
 * registers two entries per device, then probes each entry's formats with the device object passed
 * along. Depths go into a sorted map of encodings, while rates and channels are kept only as
 * display strings. scaledBips maps a requested depth onto a supported one, and layout reports
 * whether samples then sit in the high bits.
 */
package net.elverel.klipspringer.alsa;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioFormat;

import net.elverel.klipspringer.codec.Device;
import net.elverel.klipspringer.codec.Library;
import net.elverel.klipspringer.codec.PcmFormat;
import net.elverel.klipspringer.codec.UnsupportedFormatException;

class AlsaDevice implements Device {
  /**
   * One encoding available at a given depth: signedness, byte order and container size in bytes.
   */
  private static class FormatDetails {
    final boolean signed;
    final boolean bigend;
    final int bytesPerSample;

    FormatDetails(boolean signed, int bytesPerSample, boolean bigend) {
      this.signed = signed;
      this.bytesPerSample = bytesPerSample;
      this.bigend = bigend;
    }

    @Override
    public String toString() {
      return (signed ? "signed, " : "unsigned, ")
          + (bigend ? "big endian, " : "little endian, ")
          + bytesPerSample + " bytes/sample";
    }
  }

  private static class FormatList extends LinkedList<FormatDetails> {
  }

  /**
   * Keyed by bit depth and sorted, so depths print in ascending order; each key holds its
   * encodings in the order added.
   */
  private static class DepthMap extends TreeMap<Integer, FormatList> {
  }

  /**
   * ALSA device string such as "hw:1,0", passed NUL-terminated to native calls.
   */
  final String name;
  private final String description;
  private final boolean input;
  private final DepthMap depths = new DepthMap();
  private final List<String> rates = new ArrayList<>();
  private final List<String> channels = new ArrayList<>();
  private boolean pausable;

  private AlsaDevice(String name, String description, boolean input) {
    this.name = name;
    this.description = description;
    this.input = input;
  }

  boolean pausable() {
    return pausable;
  }

  @Override
  public String name() {
    return "\"klipalsa:" + name + "\"";
  }

  @Override
  public String toString() {
    return name() + " (" + description + ")";
  }

  private void addFormat(boolean signed, int bits, int bytesPerSample, boolean bigend) {
    FormatList depth = depths.get(bits);
    if (depth == null) {
      depths.put(bits, depth = new FormatList());
    }
    depth.add(new FormatDetails(signed, bytesPerSample, bigend));
  }

  private void addRates(int min, int max) {
    // The maximum is widened as unsigned, so a value of -1 prints as 4294967295 rather than a
    // negative number.
    String rate = min == max ? "" + min : min + "-" + (max & 0xffffffffL);
    rates.add(rate);
  }

  private void addChannels(int min, int max) {
    if (min == max) {
      // Equal bounds print as mono, stereo or the count; a range ending at 2 prints as
      // mono/stereo.
      channels.add(min == 1 ? "mono" : min == 2 ? "stereo" : "" + min);
    } else if (max == 2) {
      channels.add("mono/stereo");
    } else {
      channels.add(min + "-" + (max & 0xffffffffL));
    }
  }

  private void setPausable(boolean pausable) {
    this.pausable = pausable;
  }

  int scaledBips(int bips) {
    // Capture devices and depths already supported keep the request. For output, 20 becomes 24 if
    // 24 exists, otherwise 32; 12 becomes 16; anything else unmatched is returned unchanged and
    // selectFormat then rejects it.
    if (input || depths.get(bips) != null) {
      return bips;
    }
    // For output, widen an unsupported depth to a supported larger one.
    if (bips > 16 && bips < 24 && depths.get(24) != null) {
      return 24;
    }

    if (bips > 16 && depths.get(32) != null) {
      return 32;
    }

    if (bips < 8 && depths.get(8) != null) {
      return 8;
    }

    if (bips < 16 && depths.get(16) != null) {
      return 16;
    }

    return bips;
  }

  @Override
  public BitLayout layout(PcmFormat format) {
    // Widened output is MSB aligned, e.g. 20 bits in a 24-bit depth; otherwise LSB.
    return scaledBips(format.bips()) > format.bips() ? BitLayout.MSB : BitLayout.LSB;
  }

  @Override
  public PcmFormat selectFormat(AudioFormat format) throws UnsupportedFormatException {
    boolean signed = format.getEncoding() == AudioFormat.Encoding.PCM_SIGNED;
    if (!signed && format.getEncoding() != AudioFormat.Encoding.PCM_UNSIGNED) {
      throw new UnsupportedFormatException("Non-PCM format not supported: " + format);
    }

    int bits = format.getSampleSizeInBits();
    int sigbits = format instanceof PcmFormat ? ((PcmFormat) format).significantBips() : format.getSampleSizeInBits();
    int channels = format.getChannels();
    // Bytes per sample from the frame size, e.g. a 6-byte stereo frame gives 3; zero channels
    // would divide by zero.
    int bytesPerSample = format.getFrameSize() / channels;

    FormatList depth = depths.get(scaledBips(bits));
    if (depth == null) {
      throw new UnsupportedFormatException("Format not supported: " + format);
    }

    // pick a format, preferring ones that match the requested sample size,
    // signedness and byte order.
    FormatDetails alsaFormat = null;
    // The first entry seeds the choice; a later one replaces it whenever it fixes a size, sign or
    // byte-order mismatch the current choice has, even if it loses a match on another attribute.
    for (FormatDetails f : depth) {
      if (alsaFormat == null
          || (alsaFormat.bytesPerSample != bytesPerSample && f.bytesPerSample == bytesPerSample)
          || (alsaFormat.signed != signed && f.signed == signed)
          || (alsaFormat.bigend != format.isBigEndian() && f.bigend == format.isBigEndian())) {
        alsaFormat = f;
      }
    }

    if (alsaFormat == null) {
      throw new UnsupportedFormatException("Format not supported: " + format);
    }

    // Rate and bit count come from the request, but frame size and byte order come from the chosen
    // encoding, e.g. 24-bit stereo in 4-byte containers gives an 8-byte frame.
    return new PcmFormat((int) format.getSampleRate(), bits, channels, alsaFormat.signed, channels
        * alsaFormat.bytesPerSample, alsaFormat.bigend ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN, sigbits);
  }

  @Override
  public void printAvailableFormats(PrintStream out) {
    if (depths.size() > 0) {
      out.print(depths.size() == 1 ? "    Bit depth: " : "    Bit depths: ");
      out.println(depths.keySet().stream().map(d -> d + "").collect(Collectors.joining(", ")));
    }
    if (rates.size() > 0) {
      out.print(rates.size() == 1 ? "    Sample rate: " : "    Sample rates: ");
      out.print(rates.stream().collect(Collectors.joining(", ")));
      out.println(" Hz");
    }
    if (channels.size() > 0) {
      out.print("    Channels: ");
      out.println(channels.stream().collect(Collectors.joining(", ")));
    }
  }

  private static class DeviceCollector {
    final Map<String, Device> devices = new LinkedHashMap<>();
    final boolean input;

    DeviceCollector(boolean input) {
      this.input = input;
    }

    void addDevices(String card_name, String device_name, int card_id, int device_id, int subdevice_id) {
      // A device id of -1 means the card alone and a subdevice id of -1 means card and device,
      // e.g. card 1, device 0 gives "1,0" and the keys "klipalsa:hw:1,0" and
      // "klipalsa:plughw:1,0". The LinkedHashMap keeps enumeration order and a repeated key
      // replaces the earlier entry.
      String baseId = device_id == -1 ? (card_id + "")
          : (subdevice_id == -1 ? card_id + "," + device_id
              : (card_id + "," + device_id + "," + subdevice_id));
      String description = card_name + ", " + device_name;

      devices.put("klipalsa:hw:" + baseId,
          new AlsaDevice("hw:" + baseId, description, input));
      devices.put("klipalsa:plughw:" + baseId,
          new AlsaDevice("plughw:" + baseId, description, input));
    }
  }

  static Map<String, Device> collectDevices(boolean input) {
    // Without ALSA support an empty map is returned, so the Player and Tuner device lists are
    // empty.
    if (!Library.alsaSupported()) {
      return Collections.emptyMap();
    }
    DeviceCollector dc = new DeviceCollector(input);
    collectDevices(dc, input);

    // Each entry is probed separately; a failing probe leaves that device listed without formats,
    // and the stack trace prints only when the klipspringer.debug property is set.
    for (Device d : dc.devices.values()) {
      AlsaDevice ad = (AlsaDevice) d;
      byte[] name = ad.name.getBytes(StandardCharsets.UTF_8);
      try {
        collectFormats(Arrays.copyOf(name, name.length + 1), ad, input);
      } catch (IOException ex) {
        if (System.getProperty("klipspringer.debug") != null) {
          ex.printStackTrace();
        }
      }
    }
    return dc.devices;
  }

  private static native void collectDevices(DeviceCollector dc, boolean input);

  private static native void collectFormats(byte[] name, AlsaDevice device, boolean input) throws IOException;
}
