/*
 * Wraps a native decoder handle in a state machine that runs metadata, then audio, then close.
 * Subclasses create, seek, rewind, decode and free the handle, while metadata and write pass data
 * to the Target and advance the state. Any exception closes the decoder, which frees the handle
 * and closes the target once.
 */
package net.elverel.klipspringer.codec;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A common base class for decoders implemented in native code.
 */
public abstract class ExternalDecoder implements AudioDecoder {
	static {
		Library.init();
	}
	abstract void checkSupported ();
	private final Target target;
	private final long handle;
	private enum State {
		NEW, INITIALIZED, METADATA_DECODED, SEEK, SEEK_ABORT, SEEK_OK, AUDIO_DECODED, CLOSED;
	}
	private State state = State.NEW;
	ExternalDecoder(String fileName, Target target) throws IOException {
		checkSupported();
		this.target = target;
		byte[] fileNameBytes = fileName.getBytes(StandardCharsets.UTF_8);
		// Arrays.copyOf pads with a zero byte, giving a NUL-terminated UTF-8 copy of the name.
		byte[] fileNameZ = Arrays.copyOf(fileNameBytes, fileNameBytes.length + 1);
		try {
			handle = create(fileName, fileNameZ);
		} catch (FileNotFoundException e) {
			throw new FileNotFoundException(fileName + ": " + e.getMessage());
		}
		if (handle == 0L) {
			throw new IOException("Invalid FLAC decoder handle");
		}
		this.state = State.INITIALIZED;
	}
	@Override
	public boolean reusable () {
		return true;
	}
	@Override
	public synchronized void close () throws IOException {
		// The CLOSED check makes close idempotent, so the handle is freed only once even when fail
		// closes after an earlier close.
		if (state != State.CLOSED) {
			free(handle);
			state = State.CLOSED;
			target.close();
		}
	}
	private void fail(RuntimeException e) throws IOException {
		try {
			close();
		}
		catch (Throwable x) {
			if (System.getProperty("klipspringer.debug") != null)
				x.printStackTrace();
		}
		throw e;
	}
	private void fail(IOException e) throws IOException {
		try {
			close();
		}
		catch (Throwable x) {
			if (System.getProperty("klipspringer.debug") != null)
				x.printStackTrace();
		}
		throw e;
	}
	@Override
	public synchronized void decodeMetadata () throws IOException {
		try {
			// This method never sets the state itself. The state reaches METADATA_DECODED only
			// when metadata is called with the stream's format.
			if (state != State.INITIALIZED)
				throw new IllegalStateException("Attempted decodeMetadata in state " + state);
			nativeDecodeMetadata(handle);
		} catch (IOException e) {
			fail(e);
		} catch (RuntimeException e) {
			fail(e);
		}
	}
	@Override
	public synchronized boolean decodeAll (long frames) throws IOException {
		try {
			if (state == State.INITIALIZED)
				decodeMetadata();
			else if (state == State.AUDIO_DECODED) {
				// Decoding again after a complete pass starts over from the beginning.
				rewind(handle);
				state = State.METADATA_DECODED;
			}
			else if (state != State.METADATA_DECODED)
				throw new IllegalStateException("Attempted decodeAll in state " + state);
			// A nonzero skip puts the state in SEEK before nativeSeek. This lets write capture the
			// target's answer to the first buffer delivered while seeking.
			if (frames != 0) {
				state = State.SEEK;
				nativeSeek(handle, frames);
			}
			// SEEK_ABORT means the target refused that first buffer, so decoding is skipped and
			// false is returned. SEEK or SEEK_OK lets nativeDecodeAll run.
			boolean r = state != State.SEEK_ABORT && nativeDecodeAll(handle);
			state = State.AUDIO_DECODED;
			return r;
		} catch (IOException e) {
			fail(e);
		} catch (RuntimeException e) {
			fail(e);
		}
		// fail always throws, so this line is never reached; it only gives the method a
		// terminating statement.
		throw new IllegalStateException();
	}

	private void metadata(int rate, int bits, int channels, int ss, ByteOrder order, long frames)
		throws IOException
	{
		target.metadata(new PcmFormat(rate, bits, channels, true, ss * channels, order, bits), frames);
		// Reporting the format is what advances the state, so audio may follow.
		state = State.METADATA_DECODED;
	}
	private boolean write(ByteBuffer buf) throws IOException {
		boolean r = target.write(buf);
		if (state == State.SEEK) {
			// While seeking, true is always returned, and the target's answer is held in the state
			// for decodeAll to act on.
			state = r ? State.SEEK_OK : State.SEEK_ABORT;
			return true;
		}
		return r;
	}

	abstract long create(String fileName, byte[] fileNameZ) throws IOException;
	abstract void rewind(long decoder) throws IOException;
	abstract void free(long decoder);
	abstract void nativeSeek(long decoder, long frames) throws IOException;
	abstract void nativeDecodeMetadata(long decoder) throws IOException;
	abstract boolean nativeDecodeAll(long decoder) throws IOException;
}
