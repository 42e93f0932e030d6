package net.elverel.klipspringer.codec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.Executor;

/**
 * A common base class for encoders implemented in native code.
 */
public abstract class ExternalEncodedStream implements AudioStream {
	/**
	 * Encoder output side: counts frames encoded and played so writing can be throttled to
	 * playback.
	 */
	static class Receiver {
		private class KeepAlive implements Runnable {
			private final long writtenFrames;
			private final int allowUnplayedFrames;
			KeepAlive(long writtenFrames, int allowUnplayedFrames) {
				this.writtenFrames = writtenFrames;
				this.allowUnplayedFrames = allowUnplayedFrames;
			}
			@Override
			public void run() {
				synchronized (Receiver.this) {
					// Waits until playback is within allowUnplayedFrames of what was written, or
					// until one wait lasts the whole timeout; either way it then marks the stream
					// finished.
					while (writtenFrames - playedFrames > allowUnplayedFrames) {
						long start = System.currentTimeMillis();
						try {
							Receiver.this.wait(keepAliveTimeoutMillis);
						}
						catch (InterruptedException e) {
						}
						long stop = System.currentTimeMillis();
						// A notify ends a wait early and the loop checks again; only an
						// uninterrupted full timeout gives up.
						if (stop - start >= keepAliveTimeoutMillis)
							break;
					}
					streamFinished = true;
				}
			}
		}
		private final WritableByteChannel channel;
		private final long writeaheadFrames, playTimeoutMillis, keepAliveTimeoutMillis;
		private final int holdingBytes;
		private long playedFrames = 0, processedFrames = 0;
		private int heldFrames = 0, heldBytes = 0;
		private long receivedFrames = 0;
		/** False only while a keep-alive waits, so a stream closed without drain is not streaming. */
		private boolean streamFinished = true;
		private Receiver(
			WritableByteChannel channel,
			long writeaheadFrames,
			long playTimeoutMillis,
			long keepAliveTimeoutMillis,
			int holdingBytes
		) throws IOException {
			this.channel = channel;
			this.writeaheadFrames = writeaheadFrames;
			this.playTimeoutMillis = playTimeoutMillis;
			this.keepAliveTimeoutMillis = keepAliveTimeoutMillis;
			this.holdingBytes = holdingBytes;
		}
		public synchronized void receive(ByteBuffer buf, int frames) throws IOException {
			// Wait while the encoded output is too far ahead of playback
			while (processedFrames - playedFrames > writeaheadFrames) {
				long start = System.currentTimeMillis();
				// With a timeout of zero or less there is no wait, and the elapsed check below
				// always throws.
				if (playTimeoutMillis > 0L) {
					try {
						wait(playTimeoutMillis);
					}
					catch (InterruptedException e) {
					}
				}
				long stop = System.currentTimeMillis();
				if (stop - start >= playTimeoutMillis)
					throw new IOException("Stream timeout");
				if (! channel.isOpen()) {
					throw new ClosedChannelException();
				}
			}
			// Bytes are held until holdingBytes is crossed; only then do the earlier held frames
			// count as processed, and this chunk's frames become held.
			int nexttot = heldBytes + buf.remaining();
			channel.write(buf);
			if (nexttot >= holdingBytes) {
				processedFrames += heldFrames;
				heldFrames = frames;
				// e.g. holdingBytes 100 and nexttot 150 leave heldBytes 49.
				heldBytes = nexttot % (holdingBytes + 1);
			}
			else {
				heldFrames += frames;
				heldBytes = nexttot;
			}
			receivedFrames += frames;
			// Wakes writers blocked in ExLock and the keep-alive task, which share this monitor.
			notifyAll();
		}
		private synchronized void playedFrames(long played) {
			// Replaces the count, not adds to it; offsets are absolute.
			playedFrames = played;
			notifyAll();
		}
		private KeepAlive keepAlive(long writtenFrames, int unplayedFrames) {
			streamFinished = false;
			return new KeepAlive(writtenFrames, unplayedFrames);
		}
	}
	/**
	 * Gives exclusive use of the native encoder; must be used while
	 * holding the lock on the receiver.
	 */
	private class ExLock implements AutoCloseable {
		/**
		 * Waits on the receiver's monitor, so it must be built inside synchronized (receiver) or
		 * wait throws IllegalMonitorStateException; waiting releases that lock.
		 */
		ExLock() {
			while (writing) {
				try {
					receiver.wait();
				}
				catch (InterruptedException e) {}
			}
			writing = true;
		}
		@Override
		public void close() {
			writing = false;
			// All waiters share the monitor, so notify would risk waking the wrong one.
			receiver.notifyAll();
		}
	}
	private final Receiver receiver;
	private final PcmFormat format;
	private final int bufferFrames;
	private final Executor keepAliveExec;
	private final long handle;
	private long writtenFrames = 0;
	private boolean closed = false;
	private boolean writing = false;
	@Override
	public final PcmFormat format() {
		return format;
	}
	@Override
	public boolean streaming () {
		synchronized (receiver) {
			return ! closed || ((keepAliveExec != null) && ! receiver.streamFinished);
		}
	}
	@Override
	public final boolean write(ByteBuffer buf) throws IOException {
		synchronized (receiver) {
			if (closed)
				return false;
			else if (! buf.isDirect())
				return ByteTransfer.writeDirect(buf, this, format.fs());
			else {
				try (ExLock x = new ExLock()) {
					while (buf.hasRemaining()) {
						int pos = buf.position();
						// At most bufferFrames frames per native call; e.g. 1024 frames of 4 bytes
						// is 4096 bytes.
						int writeLen = Math.min(bufferFrames * format.fs(), buf.remaining());
						int writeFrames = writeLen / format.fs();
						write(handle, buf, pos, writeFrames);
						writtenFrames += writeFrames;
						buf.position(pos + writeLen);
					}
					return true;
				}
				catch (IOException e) {
					// Any failure closes the stream, so later writes return false.
					close();
					throw e;
				} catch (RuntimeException e) {
					close();
					throw e;
				}
			}
		}
	}
	@Override
	public void close() throws IOException {
		synchronized (receiver) {
			if (! closed) {
				// Set first, so a writer that re-enters or waits sees the stream as closed.
				closed = true;
				try {
					if (receiver.channel != null)
						receiver.channel.close();
				}
				catch (Exception e) {
					if (System.getProperty("klipspringer.debug") != null)
						e.printStackTrace();
				}
				receiver.notifyAll(); // wake threads waiting on the receiver
				// free waits until no native write holds ExLock.
				try (ExLock x = new ExLock()) {
					free(handle);
				}
			}
		}
	}
	/**
	 * Finishes encoding and closes the stream; if a keep-alive executor
	 * was given, schedules a task that waits for playback to catch up.
	 *
	 * @throws IOException
	 */
	@Override
	public void drain () throws IOException {
		synchronized (receiver) {
			if (! closed) {
				try (ExLock x = new ExLock()) {
					finish(handle);
				}
				close();
				// Allows ceil(1000 / fs) unplayed frames; e.g. 4-byte frames allow 250.
				if (keepAliveExec != null)
					keepAliveExec.execute(
						receiver.keepAlive(writtenFrames, (int) Math.ceil(1000.0 / format.fs()))
					);
			}
		}
	}
	@Override
	public void playedMillis(long offset) {
		// Milliseconds to frames, multiplying first to keep precision; e.g. 1500 ms at 44100 Hz is
		// 66150 frames.
		receiver.playedFrames(offset * format.rate() / 1000L);
	}
	ExternalEncodedStream(
		WritableByteChannel channel,
		PcmFormat format,
		int bufferFrames,
		double writeaheadSeconds,
		double playTimeoutSeconds,
		int holdingBytes,
		EncoderRecordFactory enc,
		Executor keepAliveExec,
		double keepAliveTimeoutSeconds
	) throws IOException {
		// Writeahead becomes frames and the timeouts milliseconds; e.g. 0.5 s at 48000 Hz is 24000
		// frames, 2.5 s is 2500 ms.
		this.receiver = new Receiver(
			channel,
			(long) (writeaheadSeconds * format.rate()),
			(long) (playTimeoutSeconds * 1000),
			(long) (keepAliveTimeoutSeconds * 1000),
			holdingBytes
		);
		this.format = format;
		this.bufferFrames = bufferFrames;
		this.keepAliveExec = keepAliveExec;
		// Created last because the factory is given the receiver.
		this.handle = enc.create(receiver, format, bufferFrames);
	}
	/**
	 * Creates a writer that converts PCM data to this stream's format
	 * and feeds it to the encoder.
	 *
	 * @param format  Format of the data that will be written
	 * @param layout  Bit layout for the converted data
	 * @return PcmWriter
	 * @throws IOException
	 */
	PcmWriter fileEncoder(PcmFormat format, Device.BitLayout layout) throws IOException {
		return new PcmWriter() {
			final int bfs = ExternalEncodedStream.this.format.fs();
			final int dfs = format.fs();
			// Holds bufferFrames frames in this stream's format.
			final ByteBuffer buf = ByteBuffer.allocateDirect(bufferFrames * bfs);
			final PcmBuffer fbuf = PcmBuffer.of(buf, ExternalEncodedStream.this.format, layout);
			boolean closed = false;
			@Override
			public boolean write(ByteBuffer src) throws IOException {
				int pos = src.position();
				int limit = src.limit();
				int nframes;
				// A trailing partial frame is left in src.
				while (limit - pos >= dfs) {
					// Whole input frames, capped by the staging buffer; e.g. 6144 bytes of 6-byte
					// frames cap a batch at 1024.
					nframes = Math.min((limit - pos) / dfs, buf.capacity() / bfs);
					pos += nframes * dfs;
					// The limit is narrowed so put converts only this batch.
					src.limit(pos);
					buf.clear();
					fbuf.put(src, format);
					// Each native write holds the encoder, so a close elsewhere waits for it.
					synchronized (receiver) {
						if (ExternalEncodedStream.this.closed)
							return false;
						try (ExLock x = new ExLock()) {
							ExternalEncodedStream.this.write(handle, buf, 0, nframes);
						}
					}
				}
				src.limit(limit);
				return true;
			}
			@Override
			public void close() throws IOException {
				if (! closed) {
					try {
						// drain finishes and closes under the same lock as write.
						ExternalEncodedStream.this.drain();
					}
					finally {
						// Set in finally, so a failing finish is not retried on the next close.
						closed = true;
					}
				}
			}
		};
	}
	interface EncoderRecordFactory {
		long create(Receiver receiver, PcmFormat format, int bufferFrames) throws IOException;
	}
	abstract void write(long handle, ByteBuffer buf, int pos, int frames) throws IOException;
	abstract void finish(long handle) throws IOException;
	abstract void free(long handle);
}
