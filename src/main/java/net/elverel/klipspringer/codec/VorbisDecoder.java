/*
 * Vorbis variant of ExternalDecoder. It supplies the native handle operations (create, rewind,
 * seek, metadata and audio decoding, free) and refuses to run when the loaded library lacks Vorbis
 * support.
 */
package net.elverel.klipspringer.codec;

import java.io.IOException;

public class VorbisDecoder extends ExternalDecoder {
  @Override
  void checkSupported() {
    if (!Library.vorbisSupported()) {
      throw new UnsupportedOperationException("Klipspringer library lacks Vorbis support");
    }
  }

  public VorbisDecoder(String fileName, AudioDecoder.Target target) throws IOException {
    super(fileName, target);
  }

  @Override
  public String quality() {
    return "Vorbis compressed";
  }

  @Override
  long create(String fileName, byte[] fileNameZ) throws IOException {
    // Only the byte-array form of the name reaches native code.
    return create(fileNameZ);
  }

  private native long create(byte[] fileNameZ) throws IOException;

  @Override
  native void rewind(long handle) throws IOException;

  @Override
  native void free(long handle);

  @Override
  native void nativeSeek(long handle, long frame) throws IOException;

  @Override
  native void nativeDecodeMetadata(long handle) throws IOException;

  @Override
  native boolean nativeDecodeAll(long handle) throws IOException;
}
