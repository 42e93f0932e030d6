package net.elverel.klipspringer.codec;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * PCM audio sample writer interface.
 *
 */
public interface PcmWriter extends Closeable {

  /**
   * Writes some frames, i.e. between position and limit of the buffer.
   *
   * @return false if more data are not accepted by the writer.
   */
  public boolean write(ByteBuffer source) throws IOException;

  /**
   * Marks the end of stream, finalizes the output as needed, and closes down the writer.
   */
  public void close() throws IOException;
}
