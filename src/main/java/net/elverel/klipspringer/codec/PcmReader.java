package net.elverel.klipspringer.codec;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Audio sample reader interface.
 *
 */
public interface PcmReader {
  /**
   * Read some frames, starting from the current position of the buffer, and return false
   * on end of stream.
   */
  public boolean read(ByteBuffer dest) throws IOException;
}
