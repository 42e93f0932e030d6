/*
 * Decodes audio through a javax.sound.sampled AudioInputStream and pushes the PCM bytes to a
 * Target. decodeMetadata reports the format and frame length, and decodeAll calls it first if
 * needed. decodeAll then skips the requested frames and feeds chunks until the stream ends or the
 * target refuses. Every exit from decodeAll closes the decoder, so each instance decodes once.
 */
package net.elverel.klipspringer.codec;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioInputStream;

/**
 * An AudioDecoder implementation that uses Java built-in
 * decoders and similar Java-based content filters.
 */
public class AudioInputStreamDecoder implements AudioDecoder {
	private final Target target;
	private final AudioInputStream stream;
	@Override
	public boolean reusable () {
		return false;
	}
	private enum State {
		NEW, INITIALIZED, METADATA_DECODED, AUDIO_DECODED, DESTROYED;
	}
	private State state = State.NEW;
	private PcmFormat format;
	public AudioInputStreamDecoder(AudioInputStream stream, Target target) {
		this.target = target;
		this.stream = stream;
		this.state = State.INITIALIZED;
	}
	@Override
	public synchronized void close () throws IOException {
		state = State.DESTROYED;
		stream.close();
	}
	/**
	 * The stream is closed before the original exception is rethrown. An error from close is
	 * printed only when the klipspringer.debug property is set, so it never replaces the first
	 * error.
	 */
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
			if (state != State.INITIALIZED)
				throw new IllegalStateException("Attempted decodeMetadata in state " + state);
			format = PcmFormat.of(stream.getFormat());
			target.metadata(format, stream.getFrameLength());
			state = State.METADATA_DECODED;
		} catch (IOException e) {
			fail(e);
		} catch (RuntimeException e) {
			fail(e);
		}
	}
	@Override
	public synchronized boolean decodeAll (long frames) throws IOException {
		// The try-with-resources closes this decoder on every exit, which overwrites AUDIO_DECODED
		// with DESTROYED, so a second call throws IllegalStateException.
		try (AudioInputStreamDecoder currentThis = this) {
			if (state == State.INITIALIZED)
				decodeMetadata();
			if (state != State.METADATA_DECODED)
				throw new IllegalStateException("Attempted decodeAll in state " + state);
			// skip may take fewer bytes than asked, so it is called until all are gone or none is.
			long skip = frames * format.getFrameSize(), skipped;
			while (skip > 0 && (skipped = stream.skip(skip)) > 0)
				skip -= skipped;
			// The buffer holds 1024 frames of format.fs() bytes each, for example 4096 bytes when
			// a frame is 4 bytes.
			byte[] bytes = new byte[1024 * format.fs()];
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			buffer.order(format.order());
			while (true) {
				int count = stream.read(bytes);
				if (count < 0)
					break;
				// The one buffer is reused, so position and limit are reset to expose exactly the
				// count bytes just read.
				buffer.position(0);
				buffer.limit(count);
				if (!target.write(buffer)) {
					state = State.AUDIO_DECODED;
					return false;
				}
			}
			state = State.AUDIO_DECODED;
		} catch (IOException e) {
			fail(e);
		} catch (RuntimeException e) {
			fail(e);
		}
		return true;
	}
}
