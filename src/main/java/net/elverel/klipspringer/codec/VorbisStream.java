/*
 * Encodes PCM to Ogg Vorbis through native code, either into a channel as a stream or, through
 * fileEncoder, into a named file. The constructors give ExternalEncodedStream a factory that
 * creates the native encoder from the encoder format and quality. The native write, finish and
 * free methods then act on the handle it returns. selectFormat picks the signed, native-order
 * layout the encoder receives.
 */
package net.elverel.klipspringer.codec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executor;

import javax.sound.sampled.AudioFormat;

/**
 * Encoder for the ogg/vorbis format.
 *
 */
public class VorbisStream extends ExternalEncodedStream {

  private final float quality;

  public static final Device.BitLayout BIT_LAYOUT;

  static {
    // The native library is initialized before BIT_LAYOUT is set, so it is ready before any native
    // method of this class runs.
    Library.init();
    BIT_LAYOUT = Device.BitLayout.MSB;
  }

  /**
   * Selects a PCM format for encoding samples of given format. The input format is used
   * if it is signed, in native byte order and has sample containers of 1, 2 or 4 bytes;
   * otherwise a signed native-order format with such containers is returned.
   */
  public static PcmFormat selectFormat(AudioFormat format) throws UnsupportedFormatException {
    int channels = format.getChannels();

    AudioFormat.Encoding encoding = format.getEncoding();
    boolean signed = encoding == AudioFormat.Encoding.PCM_SIGNED;
    int frameBytes = format.getFrameSize();
    int bits = format.getSampleSizeInBits();
    int sigBits = format instanceof PcmFormat ? ((PcmFormat) format).significantBips() : format.getSampleSizeInBits();
    // Sample containers of 1, 2 or 4 bytes.
    int outFrameBytes = channels * (1 << ((bits - 1) / 8 - bits / 25));
    ByteOrder order = format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
    ByteOrder nativeOrder = ByteOrder.nativeOrder();
    if (signed && order == nativeOrder && frameBytes == outFrameBytes) {
      return PcmFormat.of(format);
    }
    // Unsigned PCM falls through to a signed format; any other encoding is rejected.
    if (!signed && encoding != AudioFormat.Encoding.PCM_UNSIGNED) {
      throw new UnsupportedFormatException("Non-PCM format not supported:" + format);
    }
    return new PcmFormat((int) format.getSampleRate(), bits, channels, true, outFrameBytes,
        nativeOrder, sigBits);
  }

  public VorbisStream(PcmFormat format, float quality, double writeaheadSeconds,
      double playTimeoutSeconds, int holdingBytes, WritableByteChannel out, Executor keepAliveExec,
      double keepAliveTimeoutSeconds) throws IOException {
    this(null, format, quality, writeaheadSeconds, playTimeoutSeconds, holdingBytes, out,
        keepAliveExec, keepAliveTimeoutSeconds);
  }

  private VorbisStream(final String fileName, PcmFormat format, final float quality,
      double writeaheadSeconds, double playTimeoutSeconds, final int holdingBytes,
      WritableByteChannel out, Executor keepAliveExec, double keepAliveTimeoutSeconds) throws IOException {
    super(out, format, 1024, writeaheadSeconds, playTimeoutSeconds, holdingBytes, new ExternalEncodedStream.EncoderRecordFactory() {
      @Override
      public long create(ExternalEncodedStream.Receiver receiver, PcmFormat encoderFormat, int bufferFrames) throws IOException {
        // Support is checked when the native encoder is created, not when the stream is
        // constructed.
        if (!Library.vorbisSupported()) {
          throw new UnsupportedOperationException("Klipspringer library lacks Vorbis support");
        }

        byte[] nameBuf = null;
        if (fileName != null) {
          byte[] nameBytes = fileName.getBytes(StandardCharsets.UTF_8);
          // copyOf pads with one zero byte, giving a zero-terminated UTF-8 name; with no file
          // name, null is passed to native create.
          nameBuf = Arrays.copyOf(nameBytes, nameBytes.length + 1);
        }
        return VorbisStream.create(nameBuf, encoderFormat.rate(), encoderFormat.bips(),
            encoderFormat.channels(), encoderFormat.ss(), quality, receiver);
      }
    }, keepAliveExec, keepAliveTimeoutSeconds);

    this.quality = quality;
  }

  @Override
  public Device.BitLayout layout() {
    return BIT_LAYOUT;
  }

  @Override
  public String quality() {
    String q = quality + "\u00a0quality";
    // Drops a leading zero, so 0.5 gives ".5 quality" with a non-breaking space, while 3.0 stays
    // "3.0 quality".
    return q.startsWith("0.") ? q.substring(1) : q;
  }

  /**
   * Creates a writer that encodes audio of the given format to a Vorbis file.
   */
  public static PcmWriter fileEncoder(
      String fileName, PcmFormat format, float quality) throws IOException {
    PcmFormat encoderFormat = selectFormat(format);

    // A file encoder uses no output channel, writeahead or keep-alive, so those are null or zero.
    // The caller's format goes to the inherited fileEncoder, while the native encoder gets the
    // selected format.
    return new VorbisStream(fileName, encoderFormat, quality, 0, 0, 0, null, null, 0).fileEncoder(
        format, BIT_LAYOUT);
  }

  private static native long create(byte[] fileNameBuf, int rate, int bips, int channels, int ss,
      float quality, ExternalEncodedStream.Receiver receiver) throws IOException;

  @Override
  native void write(long handle, ByteBuffer buf, int pos, int frames);

  @Override
  native void finish(long handle) throws IOException;

  @Override
  native void free(long handle);
}
