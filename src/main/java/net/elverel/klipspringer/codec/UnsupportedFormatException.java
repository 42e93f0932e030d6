package net.elverel.klipspringer.codec;

import java.io.IOException;

/**
 * Exception thrown when audio format is not recognized or supported by the library.
 *
 */
public class UnsupportedFormatException extends IOException {
  /** Construct a UnsupportedFormatException with a detail message.
   * @param message Description of what happened.
   */
  public UnsupportedFormatException(String message) {
    // As an IOException, it passes through methods that declare only IOException.
    super(message);
  }

  public UnsupportedFormatException(Throwable cause) {
    super(cause);
  }
}
