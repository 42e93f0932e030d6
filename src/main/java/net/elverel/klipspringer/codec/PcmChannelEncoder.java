package net.elverel.klipspringer.codec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * PCM audio stream encoder; converts an arbitrary PCM stream into one of given format.
 *
 */
public class PcmChannelEncoder implements PcmWriter {

  private final WritableByteChannel channel;
  private final ByteBuffer buf;
  private final PcmBuffer fbuf;

  private final PcmFormat inFormat;
  private final PcmFormat outFormat;

  public PcmChannelEncoder(PcmFormat format, WritableByteChannel channel, PcmFormat outFormat,
      Device.BitLayout outLayout) {
    // Only rate, bits and channels must agree. Byte order, frame size and signedness may differ
    // and get converted.
    if (!format.matchesQuality(outFormat)) {
      throw new IllegalArgumentException("Format " + format + " not compaticle with " + outFormat);
    }

    this.channel = channel;
    this.inFormat = format;
    this.outFormat = outFormat;

    buf = ByteBuffer.allocateDirect(2048 * outFormat.fs());
    fbuf = PcmBuffer.of(buf, outFormat, outLayout);
  }

  @Override
  public boolean write(ByteBuffer frames) throws IOException {
    int inFs = inFormat.fs();
    int outFs = outFormat.fs();

    int position = frames.position(), limit = frames.limit();
    // A trailing partial frame is left in the buffer.
    while (limit - position >= inFs) {
      // Each round takes whole input frames, capped at the 2048 frames the output buffer holds.
      int frameCount = (limit - position) / inFs;
      frameCount = Math.min(frameCount, buf.capacity() / outFs);
      // Narrowing the limit makes put consume only this batch.
      frames.limit(position + frameCount * inFs);

      buf.clear();
      fbuf.put(frames, inFormat);
      buf.flip();
      int written = channel.write(buf);
      // A frame begun is finished, so a retry never writes its first bytes again.
      while (written % outFs != 0) {
        written += channel.write(buf);
      }
      int writeCount = written / outFs;

      // Frames written are counted in whole output frames and mapped back to input bytes.
      position += writeCount * inFs;
      // On a short write, position is left at the first unwritten frame and the limit is restored,
      // so the caller can retry with the rest.
      if (writeCount < frameCount) {
        frames.position(position);
        frames.limit(limit);
        return false;
      }
    }
    frames.limit(limit);
    return true;
  }

  @Override
  public void close() throws IOException {
    channel.close();
  }

  /**
   * Encoder that outputs PCM samples with LSB bit layout, without any header; raw PCM
   * stream.
   * @param inFormat the format that will be accepted to the encoded stream
   * @param channel the target channel
   * @param outFormat target format for the encoded stream
   * @return the new encoder
   */
  public static PcmChannelEncoder ofRaw(PcmFormat inFormat, WritableByteChannel channel, PcmFormat outFormat) {
    return new PcmChannelEncoder(inFormat, channel, outFormat, Device.BitLayout.LSB);
  }

  /**
   * Encoder that outputs samples with MSB bit layout and a WAV header.
   * @param format the format that will be accepted to the encoded stream
   * @param channel the target channel
   * @param frames the number of frames in the output track, or -1 to get size from seeking
   *    the target channel (which must be seekable in this case) at close time
   * @return the new encoder
   * @throws IOException if the size is too large for WAV or the header cannot be written
   */
  public static PcmChannelEncoder ofWav(PcmFormat format, WritableByteChannel channel, long frames) throws IOException {
    // The WAV output is little endian with whole-byte containers, e.g. 20 bits and 2 channels give
    // 6-byte frames.
    PcmFormat outFormat = new PcmFormat(format.rate(), format.bips(), format.channels(),
        format.bips() > 8, (format.bips() + 7) / 8 * format.channels(),  // std fs/ss
        ByteOrder.LITTLE_ENDIAN, format.significantBips());

    ByteBuffer header = ByteBuffer.allocate(44);
    header.order(ByteOrder.LITTLE_ENDIAN);

    PcmChannelEncoder encoder;
    if (frames == -1) {
      if (!(channel instanceof SeekableByteChannel)) {
        throw new IllegalArgumentException(
            "Size not predetermined and output channel not seekable");
      }

      // Sizes are written as zero now and patched on close from the file size.
      frames = 0;
      encoder = new PcmChannelEncoder(format, channel, outFormat, Device.BitLayout.MSB) {
          @Override
          public void close() throws IOException {
            if (channel.isOpen()) {
              SeekableByteChannel sch = (SeekableByteChannel) channel;
              // The data size is the file size minus the 44-byte header.
              long dataBytes = sch.size() - 44;
              // The RIFF size, data plus 36, must fit an unsigned 32-bit field. Otherwise both
              // fields get the maximum.
              if (dataBytes + 36 > 0xffffffffL) {
                System.err.println(
                    "Output exceedes maximum WAV size, header will indicate shorter than actual");
                // Byte offset 4 holds the RIFF size, and offset 40 holds the data size.
                header.putInt(4, -1);
                header.putInt(40, -1);
              } else {
                header.putInt(4, (int) (dataBytes + 36));
                header.putInt(40, (int) dataBytes);
              }

              // The close path reuses the header buffer, so it must stay unchanged after creation.
              sch.position(0);
              header.position(0);
              header.limit(44);
              while (header.hasRemaining()) {
                channel.write(header);
              }
              channel.close();
          }
        }
      };
    } else {
      encoder = new PcmChannelEncoder(format, channel, outFormat, Device.BitLayout.MSB);
    }

    long dataBytes = frames * outFormat.fs();
    if (dataBytes + 36 > 0xffffffffL) {
      throw new IOException("Size too large for WAV: " + dataBytes);
    }
    int significantBips = outFormat.significantBips();
    // Significant bits are kept only within 7 bits of the container. Example: 20 of 24 is kept, 16
    // of 24 becomes 24.
    if (significantBips + 7 < outFormat.bips() || significantBips <= 8 && outFormat.bips() > 8) {
      significantBips = outFormat.bips();
    }

    header.putInt(0x46464952);  // "RIFF"
    // The range is checked above, so the int wrap still gives the right unsigned bits.
    header.putInt((int) dataBytes + 36);
    header.putLong(0x20746d6645564157L);  // "WAVEfmt "
    header.putInt(16);
    header.putShort((short) 1);
    header.putShort((short) outFormat.channels());
    header.putInt(outFormat.rate());
    header.putInt(outFormat.rate() * outFormat.fs());
    header.putShort((short) outFormat.fs());
    header.putShort((short) significantBips);
    header.putInt(0x61746164);  // "data"
    header.putInt((int) dataBytes);
    header.flip();
    // write may take only part of the header, so the loop runs until all 44 bytes are out.
    while (header.hasRemaining()) {
      encoder.channel.write(header);
    }

    return encoder;
  }
}
