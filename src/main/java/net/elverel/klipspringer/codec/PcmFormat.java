package net.elverel.klipspringer.codec;

import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Audio format for linear PCM samples with custom byte encoding.
 *
 */
public class PcmFormat extends AudioFormat {

  public static final int MAX_FS = 32;
  final int byps;
  final int ss;

  final int significantBips;

  /**
   * Constructs a PCM format with custom specifications. Distinguishes channel order and
   * frame size.  Parameters not mentioned here are as defined in <code>AudioFormat</code>,
   * where <code>encoding</code> can be one of signed/unsigned.
   *
   * @param sampleRate sample rate
   * @param bits sample size in bits
   * @param channels number of channels
   * @param frameSize frame size in bytes
   * @param order byte order to use
   * @param significantBits number of significant bits per sample
   * @throws IllegalArgumentException if <code>frameSize</code> exceeds {@link #MAX_FS} or
   *   the parameters are inconsistent
   */
  public PcmFormat(
      int sampleRate, int bits, int channels, boolean signed, int frameSize, ByteOrder order,
      int significantBits) {
    // The frame rate is the sample rate. Big endian is taken from order.
    super(signed ? Encoding.PCM_SIGNED : Encoding.PCM_UNSIGNED, sampleRate, bits,
        channels, frameSize, sampleRate, order == ByteOrder.BIG_ENDIAN);
    if (frameSize > MAX_FS) {
      throw new IllegalArgumentException("Frame size too large: " + frameSize);
    }

    // Bits are rounded up to whole bytes, e.g. 20 bits gives 3.
    byps = (bits + 7) / 8;
    // This is the container per sample, e.g. an 8-byte frame with 2 channels gives 4.
    ss = frameSize / channels;
    this.significantBips = significantBits;
    // Accepted: bits from 1 to 32, with containers matching the bytes, 1 byte in 2, 3 bytes in 4,
    // or fewer significant bits than bits.
    if (bits < 1 || bits > 32 || !(byps == ss || byps == 1 && ss == 2 || byps == 3 && ss == 4
        || significantBits < bits)) {
      throw new IllegalArgumentException(
          "Inconsistent PCM format (" + bits + "/" + frameSize + " " + channels + " channels)"
          + (significantBits == bits ? "" : " [" + significantBits + "]"));
    }
  }

  /**
   * Constructs a signed PCM format with default native byte order. Frame size is whole
   * bytes, and is computed from sample bits and number of channels, and number of
   * significant bits equals total sample bits.
   *
   * @param sampleRate sampling rate
   * @param bits sample size in bits
   * @param channels number of channels
   */
  public PcmFormat(int sampleRate, int bits, int channels) {
    this(sampleRate, bits, channels, true, (bits + 7) / 8 * channels,
        ByteOrder.nativeOrder(), bits);
  }

  /**
   * Sample rate.
   */
  public int rate() {
    // A fractional sample rate is truncated.
    return (int) sampleRate;
  }

  /**
   * Bits per sample.
   */
  public int bips() {
    return sampleSizeInBits;
  }

  /**
   * Number of significant bits per sample. In case of left-packing, this is less than
   * container size.
   */
  public int significantBips() {
    return significantBips;
  }

  /**
   * Bytes per sample.
   */
  public int byps() {
    return byps;
  }

  /**
   * Guaranteed byte alignment of the samples.
   */
  public int alignment() {
    // The lowest set bit: 3 bytes gives 1, 2 gives 2, 4 gives 4.
    return byps & -byps;
  }

  /**
   * Number of channels.
   */
  public int channels() {
    return channels;
  }

  /**
   * Whether samples are signed.
   */
  public boolean signed() {
    return this.encoding == Encoding.PCM_SIGNED;
  }

  /**
   * Sample container size in bytes.
   */
  public int ss() {
    return ss;
  }

  /**
   * Audio frame size in bytes.
   */
  public int fs() {
    return frameSize;
  }

  /**
   * Whether the byte order is big endian.
   */
  public boolean bigend() {
    return bigEndian;
  }

  public ByteOrder order() {
    return bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
  }

  /**
   * Whether sample rate, sample size and channels match those of the given format.
   */
  public boolean matchesQuality(PcmFormat that) {
    // Byte order, frame size, signedness and significant bits are ignored. Formats differing only
    // in those count as matching.
    return this.sampleRate == that.sampleRate &&
        this.sampleSizeInBits == that.sampleSizeInBits &&
        this.channels == that.channels;
  }

  /**
   * Returns a PCM format matching the given <code>format</code> and custom sample rate.
   * Works only for PCM format, and strictly interprets it as a PCM format, e.g. resolution
   * of bit depth determines number of bytes used for a sample. The given format is
   * returned as is if it is already <code>PcmFormat</code> of the argument
   * <code>sampleRate</code>.
   *
   * @throws UnsupportedFormatException if the format is not PCM
   * @throws IllegalArgumentException if <code>sampleRate</code> does not match non-indefinite
   *   sample rate of <code>format</code>
   */
  public static PcmFormat of(
      AudioFormat format, int sampleRate) throws UnsupportedFormatException {

    // The same instance is returned unchanged.
    if (format instanceof PcmFormat && format.getSampleRate() == sampleRate) {
      return (PcmFormat) format;  // No need to recreate if nothing changed
    }

    Encoding encoding = format.getEncoding();
    if (encoding != Encoding.PCM_SIGNED && encoding != Encoding.PCM_UNSIGNED) {
      throw new UnsupportedFormatException("Non-PCM format not supported: " + encoding);
    }
    // A rate of AudioSystem.NOT_SPECIFIED takes the given rate.
    if (format.getSampleRate() != AudioSystem.NOT_SPECIFIED && format.getSampleRate() != sampleRate) {
      throw new IllegalArgumentException("Sample rate mismatch: " + format.getSampleRate() + ", " + sampleRate);
    }

    return new PcmFormat(
        sampleRate, format.getSampleSizeInBits(), format.getChannels(), encoding == Encoding.PCM_SIGNED,
        format.getFrameSize(), format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN,
            format instanceof PcmFormat ? ((PcmFormat) format).significantBips() : format.getSampleSizeInBits());
  }

  /**
   * Returns a PCM format matching the given <code>format</code>. Works only for PCM
   * format, and strictly interprets it as a PCM format, e.g. resolution of bit depth
   * determines number of bytes used for a sample.
   *
   * @throws UnsupportedFormatException if the format is not PCM
   */
  public static PcmFormat of(AudioFormat format) throws UnsupportedFormatException {
    return of(format, (int) format.getSampleRate());
  }

  public interface Selector {
    /**
     * Selects a PCM format for audio of the given input format.
     *
     * @param inputFormat the input format
     * @throws UnsupportedFormatException if no suitable format exists
     */
    public PcmFormat selectFormat(AudioFormat inputFormat) throws UnsupportedFormatException;
  }
}
