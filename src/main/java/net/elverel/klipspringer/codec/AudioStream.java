package net.elverel.klipspringer.codec;

import java.io.IOException;

/**
 * Streaming sound device created by a Factory.
 */
public interface AudioStream extends Device.Player {
	public boolean streaming ();

	public void playedMillis (long offset);

	/**
	 * Provides the identity of this stream quality to display to operator.
	 *
	 * @see AudioDecoder#quality()
	 */
	public default String quality () {
		// Returns null where AudioDecoder.quality defaults to an empty string.
		return null;
	}

	public interface Factory extends Device.Player.Factory {
		public AudioStream open (PcmFormat format) throws IOException;
	}
}
