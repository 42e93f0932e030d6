package net.elverel.klipspringer.codec;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A decoder which obtains audio in some compressed format and pushes it
 * out uncompressed.
 * <p>
 * Decoder life cycle: decodeMetadata -> decodeAll -> close
 * <p>
 * If decodeMetadata or decodeAll is called on an already-closed decoder,
 * an exception is thrown.
 */
public interface AudioDecoder extends Closeable {
	/**
	 * A receiver for the decoded audio data from an AudioDecoder.
	 */
	public interface Target extends PcmWriter {
		/**
		 * Called before any audio data is output.
		 *
		 * @param format  Format of the data that will be written
		 * @param frames  Number of frames to be written, if known
		 */
		public void metadata (PcmFormat format, long frames) throws IOException;
	}

	/**
	 * A receiver for embedded picture data from an AudioDecoder.
	 */
	public interface PictureTarget {
		/**
		 * Called for each embedded picture in the stream.
		 *
		 * @param type  MIME type
		 * @param name  File name for the image
		 * @param desc  Picture description
		 * @param data  Image data
		 */
		public void picture (String type, String name, String desc, ByteBuffer data) throws IOException;
	}

	/**
	 * Checks if this decoder is reusable, that is, whether decodeAll may
	 * be called again after the audio has been decoded.
	 *
	 * @return  Whether this decoder may be reused
	 */
	public boolean reusable ();

	/**
	 * Decodes the metadata of the audio stream and reports the format
	 * to the target.
	 *
	 * @throws IOException  On a stream I/O error
	 */
	public void decodeMetadata () throws IOException;

	/**
	 * Decodes the audio stream, calling the supplied Target object
	 * with uncompressed data.
	 *
	 * @param rewindFrames  Number of frames to skip from the start
	 * @return  True if fully processed, false if the target stopped
	 *          accepting data
	 * @throws IOException  On a stream I/O problem.
	 */
	public boolean decodeAll (long rewindFrames) throws IOException;

	/**
	 * Provides some identification of the audio quality of this decoder
	 * for display to the operator.
	 *
	 * @return  A string describing the stream quality
	 */
	public default String quality () {
		// An empty string means no description; AudioStream's default returns null instead, so
		// callers showing either must handle both.
		return "";
	}

	/**
	 * Closes the decoder.
	 */
	public void close () throws IOException;
}
