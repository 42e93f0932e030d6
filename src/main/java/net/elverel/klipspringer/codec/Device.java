package net.elverel.klipspringer.codec;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;

/**
 * A set of common functions for sound devices.
 * <p>
 * This interface owns the Tuner and Player interfaces and their
 * factories.
 */
public interface Device extends PcmFormat.Selector {
	/**
	 * Placement of the sample bits within each sample.
	 */
	public enum BitLayout { LSB, MSB, LSBX; }

	/**
	 * Input device (recorder).
	 * <p>
	 * Tuners are Closeable to release occupied resources when they finish
	 * their session.
	 */
	public interface Tuner extends PcmReader, Closeable {
		public PcmFormat format ();

		@Override
		public void close () throws IOException;

		public interface Factory extends PcmFormat.Selector {
			public Tuner open (PcmFormat format) throws IOException;
		}
	}

	/**
	 * Output device (player).
	 */
	public interface Player extends PcmWriter {
		public PcmFormat format ();

		public default BitLayout layout () {
			// LSB unless a player overrides it.
			return BitLayout.LSB;
		}

		@Override
		public boolean write (ByteBuffer buffer) throws IOException;

		/**
		 * Reports how many frames of audio have been sent to the device
		 * which have not yet been played.
		 *
		 * @return  The number of buffered frames
		 * @throws IOException  serious problem reading state
		 */
		public default int bufferedFrames () throws IOException {
			// Zero unless a player tracks its buffer.
			return 0;
		}

		public default boolean canPause () {
			// False by default, matching pause, which throws UnsupportedOperationException unless
			// overridden.
			return false;
		}
		/**
		 * Pauses the playback, if supported.
		 *
		 * @throws IOException  If the device can't stop
		 */
		public default void pause () throws IOException {
			throw new UnsupportedOperationException();
		}

		/**
		 * Does nothing by default, so it is harmless on players that cannot pause.
		 */
		public default void unpause () throws IOException {
		}

		/**
		 * Finish all buffered audio and close stream.
		 *
		 * @throws IOException  If the device cannot be drained or can't close
		 */
		public default void drain () throws IOException {
			// The default does nothing but close.
			close();
		}

		public interface Factory extends PcmFormat.Selector {
			public Player open(PcmFormat format) throws IOException;
			public default BitLayout layout(PcmFormat format) {
				return BitLayout.LSB;
			}
		}
	}

	public default BitLayout layout(PcmFormat format) {
		return BitLayout.LSB;
	}

	/**
	 * @return Display only name
	 */
	public String name ();

	/**
	 * @return Display only description
	 */
	@Override
	public String toString ();

	/**
	 * Prints the formats available from this device, for a human to read.
	 */
	public void printAvailableFormats (PrintStream out);
}
