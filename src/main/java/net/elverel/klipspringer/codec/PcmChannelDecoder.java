/*
 * Decodes linear PCM audio from a byte channel and pushes it to a Target. Raw streams take their
 * format and length from the caller; WAV streams get them, and the data offset, by parsing the
 * RIFF header. The static factories build the fixed Metadata first. decodeMetadata hands it to the
 * target, and decodeAll then streams the data in buffers of 1024 frames until the counted bytes
 * are used up, the stream ends, or the target refuses more. A State field enforces that order, and
 * any IO or runtime failure inside these methods closes the channel before it is rethrown.
 */
package net.elverel.klipspringer.codec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;

/**
 * PCM audio decoders.
 *
 */
public class PcmChannelDecoder implements AudioDecoder {

  private final ReadableByteChannel channel;
  private final Target target;

  /**
   * Holds the format, the frame count (-1 when unknown) and the byte offset of the first audio
   * frame; it is fixed at construction.
   */
  private final Metadata metadata;

  /** Lifecycle state of the decoder. */
  private enum State {
    /**
     * Construction gives INITIALIZED, decodeMetadata gives METADATA_DECODED, decodeAll gives
     * AUDIO_DECODED, and close gives DESTROYED from any state.
     */
    NEW, INITIALIZED, METADATA_DECODED, AUDIO_DECODED, DESTROYED
  };

  private State state = State.NEW;

  static class Metadata {
    final PcmFormat format;
    final long totalFrames;
    final long dataPosition;
    Metadata(PcmFormat format, long totalFrames, long dataPosition) {
      this.format = format;
      this.totalFrames = totalFrames;
      this.dataPosition = dataPosition;
    }
  }

  /** Constructor used by {@link #ofRaw} and {@link #ofWav}. */
  PcmChannelDecoder(ReadableByteChannel channel, Metadata metadata, Target target) {
    this.channel = channel;
    this.metadata = metadata;
    this.target = target;

    // This overwrites the field's NEW initializer, so NEW is never seen once the constructor
    // returns.
    this.state = State.INITIALIZED;
  }

  @Override
  public boolean reusable() {
    // Reuse means another decodeAll after a finished one, which seeks back to dataPosition, so it
    // needs a seekable channel that is not yet closed.
    return channel instanceof SeekableByteChannel && state != State.DESTROYED;
  }

  @Override
  public synchronized void close() throws IOException {
    // Closing twice should not do harm.
    state = State.DESTROYED;
    // State is set before the channel is closed, so the decoder counts as destroyed even when
    // closing the channel throws.
    channel.close();
  }

  // Fail in a way that keeps the right exception on top, even if close fails.
  private void fail(RuntimeException failure) throws IOException {
    // Any Throwable from close is swallowed and printed only when the klipspringer.debug system
    // property is set, so the caller sees the original failure.
    try {
      close();
    } catch (Throwable ignored) {
      if (System.getProperty("klipspringer.debug") != null) {
        ignored.printStackTrace();
      }
    }
    throw failure;
  }

  private void fail(IOException failure) throws IOException {
    try {
      close();
    } catch (Throwable ignored) {
      if (System.getProperty("klipspringer.debug") != null) {
        ignored.printStackTrace();
      }
    }
    throw failure;
  }

  /** Decodes only metadata. */
  public synchronized void decodeMetadata() throws IOException {
    // Catch runtime and IO exceptions, and make sure to close the channel in that case.
    try {
      // Valid only once, straight after construction; calling it later throws, and the catch below
      // then closes the channel.
      if (state != State.INITIALIZED) {
        throw new IllegalStateException("Attempted decodeMetadata in state " + state);
      }
      target.metadata(metadata.format, metadata.totalFrames);
      state = State.METADATA_DECODED;
    } catch (IOException failure) {
      fail(failure);
    } catch (RuntimeException failure) {
      fail(failure);
    }
  }

  /** Decodes all audio in the stream, starting from the given frame. */
  public synchronized boolean decodeAll(long frameStart) throws IOException {
    // Catch runtime and IO exceptions, and make sure to close the channel in that case.
    try {
      // A caller may skip decodeMetadata; the target still gets the metadata before any audio.
      if (state == State.INITIALIZED) {
        decodeMetadata();
      }
      if (state == State.NEW || state == State.DESTROYED) {
        throw new IllegalStateException("Attempted decodeAll in state " + state);
      }

      ByteBuffer buf = ByteBuffer.allocateDirect(1024 * metadata.format.fs());
      buf.order(metadata.format.order());

      // Only a first decode from frame 0 right after the metadata reads from the current channel
      // position. For WAV that is the data start set by readWavMetadata. A repeat decode or a
      // nonzero start seeks, and a channel that is not seekable fails the cast, which closes the
      // decoder.
      if (state != State.METADATA_DECODED || frameStart > 0) {
        ((SeekableByteChannel) channel).position(metadata.dataPosition + frameStart * metadata.format.fs());
      }

      // Example: 1000 frames read from frame 200 with fs 4 gives 3200 bytes. An unknown length
      // stays -1, since it is only decremented when positive, so the loop runs until end of
      // stream.
      long bytesLeft = metadata.totalFrames == -1 ? -1 : (metadata.totalFrames - frameStart) * metadata.format.fs();
      while (bytesLeft != 0) {
        buf.clear();
        // On the last buffer the limit is capped so reads stop at the end of the data, for example
        // at 3200 of 4096 bytes.
        if (bytesLeft > 0 && bytesLeft < buf.capacity()) {
          buf.limit((int) bytesLeft);
        }
        int read = channel.read(buf);
        if (read < 0) {
          // End of stream before the counted bytes are read is an error; with an unknown length it
          // simply ends decoding.
          if (bytesLeft >= 0) {
            throw new IOException("Input truncated, missing bytes: " + bytesLeft);
          }
          break;
        }
        if (bytesLeft > 0) {
          bytesLeft -= read;
        }

        buf.flip();
        // A refusing target stops decoding early; this still counts as AUDIO_DECODED but returns
        // false, while a complete read returns true.
        if (!target.write(buf)) {
          // The target accepts no more data.
          state = State.AUDIO_DECODED;
          return false;
        }
        buf.clear();
      }

      state = State.AUDIO_DECODED;
      return true;
    } catch (IOException failure) {
      fail(failure);
    } catch (RuntimeException failure) {
      fail(failure);
    }
    // Never reached in practice, because both fail overloads always rethrow.
    return false;
  }

  /** Creates a decoder for a raw PCM stream. */
  public static PcmChannelDecoder ofRaw(ReadableByteChannel channel, PcmFormat format, long totalFrames, Target target) {
    return new PcmChannelDecoder(channel, new Metadata(format, totalFrames, 0), target);
  }

  private static void readHeaderSection(
      ReadableByteChannel in, ByteBuffer buf, int bytes, String sectionDescription) throws IOException {
    // Fills exactly `bytes` from the start of buf and then flips it for parsing; if a single read
    // leaves bytes unfilled, the header is reported as an unsupported format.
    buf.position(0);
    buf.limit(bytes);
    in.read(buf);
    if (buf.hasRemaining()) {
      throw new UnsupportedFormatException("Failed to read " + sectionDescription);
    }
    buf.flip();
  }

  /**
   * Reads metadata of a PCM WAV stream and sets the stream position to the beginning of
   * the data section.
   */
  private static Metadata readWavMetadata(SeekableByteChannel ch) throws IOException {

    // 40 bytes is the largest fmt bloc accepted below, and it also holds each 12- or 8-byte
    // header.
    ByteBuffer buf = ByteBuffer.allocate(40);
    buf.order(ByteOrder.LITTLE_ENDIAN);

    // Scan chunks for the RIFF/WAVE chunk, then its "fmt " and "data" sections.
    long nextChunkPosition = 0;
    while (true) {
      readHeaderSection(ch, buf, 12, "RIFF chunk header");
      int chunkId = buf.getInt();
      // Masking reads the size as unsigned 32-bit, so 0xFFFFFFF0 becomes 4294967280 rather than
      // -16.
      long chunkSize = buf.getInt() & (-1L >>> 32);
      int chunkType = buf.getInt();
      if (chunkId == 0x46464952 && chunkType == 0x45564157) {  // "RIFF", "WAVE"
        while (true) {
          readHeaderSection(ch, buf, 8, "bloc");
          int blocId = buf.getInt();
          long blocSize = buf.getInt() & (-1L >>> 32);
          if (blocId == 0x20746d66) {  // "fmt "
            // The upper bound keeps the bloc within the 40-byte buffer; 16 bytes covers the basic
            // fields read next.
            if (blocSize < 16 || blocSize > 40) {
              throw new UnsupportedFormatException("Unsupported size of fmt bloc: " + blocSize);
            }
            readHeaderSection(ch, buf, (int) blocSize, "fmt bloc");
            short formatCode = buf.getShort();  // PCM: 0x0001, extensible: 0xfffe
            // 0xfffe read as a signed short is -2.
            if (formatCode != 1 && formatCode != -2) {
              throw new UnsupportedFormatException("Unsupported audio format value: " + formatCode);
            }
            short channels = buf.getShort();
            int frameRate = buf.getInt();
            int byteRate = buf.getInt();
            short frameBytes = buf.getShort();
            // Example: 44100 frames/s with 4-byte frames must declare 176400 bytes/s.
            if (byteRate != frameRate * frameBytes) {
              throw new UnsupportedFormatException("Inconsistent rate: "
                  + frameRate + " frames/s, " + frameBytes + " bytes/frame, " + byteRate + "bytes/s");
            }
            int bips = buf.getShort();
            if (formatCode == -2) {
              if (buf.remaining() < 2) {
                throw new UnsupportedFormatException("Extensible WAV format header too small");
              }
              int extensionSize = buf.getShort();
              // With an extension present, the container bits must fill the frame exactly. The
              // value read next then replaces bips as the valid bits, bounded by the per-channel
              // container, for example 24 for 6-byte stereo frames.
              if (extensionSize != 0) {
                if (bips * channels != frameBytes * 8) {
                  throw new UnsupportedFormatException("Number of bits (" + bips + ") does not match frame size ("
                      + frameBytes + ")");
                }
                bips = buf.getShort();
                if (bips < 1 || bips > frameBytes / channels * 8) {
                  throw new UnsupportedFormatException("Inconsistent valid bits (" + bips
                      + ") for container size " + frameBytes / channels * 8);
                }
              }
            }
            // Zero bits falls back to the full container, so 4-byte stereo frames give 16.
            if (bips == 0) {
              bips = frameBytes / channels * 8;
            }

            // Scan sub chunks for data section.
            while (true) {
              readHeaderSection(ch, buf, 8, "bloc");
              int dataBlocId = buf.getInt();
              long dataBlocSize = buf.getInt() & (-1L >>> 32);
              if (dataBlocId == 0x61746164) {  // "data"
                // Bits are rounded up to whole bytes for the container, so 20 becomes 24 with 20
                // kept as significant bits; only formats above 8 bits are signed.
                PcmFormat format = new PcmFormat(frameRate, bips + (-bips & 0x07), channels,
                    bips > 8, frameBytes, ByteOrder.LITTLE_ENDIAN, bips);
                // The frame count truncates, so a 1002-byte data bloc of 4-byte frames gives 250;
                // the position just after the bloc header is where the audio starts.
                return new Metadata(format, dataBlocSize / frameBytes, ch.position());
              }
              // An odd-sized bloc is followed by a pad byte.
              ch.position(ch.position() + dataBlocSize + (dataBlocSize & 1));
            }
          }
          // Blocs before fmt are skipped with padding, so a 5-byte bloc advances 6 bytes.
          ch.position(ch.position() + blocSize + (blocSize & 1));
        }
      }
      // The inner loop only returns or throws, so this runs only for chunks that are not
      // RIFF/WAVE. It skips the 8-byte id and size plus the declared size, which already includes
      // the type field.
      nextChunkPosition += 8 + chunkSize;
      ch.position(nextChunkPosition);
    }
  }

  /** Creates a decoder from a PCM stream in WAV format. */
  public static PcmChannelDecoder ofWav(SeekableByteChannel channel, Target target) throws IOException {
    // Header parsing happens before construction, so a bad header throws from here without closing
    // the channel.
    return new PcmChannelDecoder(channel, readWavMetadata(channel), target);
  }
}
