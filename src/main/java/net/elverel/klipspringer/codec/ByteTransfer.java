/*
 * When the two sides can't exchange data directly, bytes are copied through staging buffers. These
 * come from a direct pool for PcmReader and PcmWriter or a heap pool for array endpoints. Each
 * method returns its buffer to the pool in a finally block, even when an exception is thrown. Each
 * method returns false as soon as the other side delivers or accepts less than asked. The caller's
 * buffer is then left positioned after the bytes actually moved.
 */
package net.elverel.klipspringer.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Static helpers that move PCM bytes between buffers and array-based or PcmReader/PcmWriter
 * endpoints, staging through pooled 8 KiB buffers. Staged transfers move whole frames only.
 */
public class ByteTransfer {
	public interface ArrayReader {
		public int read (byte[] b, int offset, int length) throws IOException;
		public static ArrayReader of(TargetDataLine in) {
			return new ArrayReader() {
				@Override
				public int read (byte[] b, int offset, int length) {
					return in.read(b, offset, length);
				}
			};
		}
		public static ArrayReader of(InputStream in) {
			return new ArrayReader() {
				@Override
				public int read (byte[] b, int offset, int length) throws IOException {
					return in.read(b, offset, length);
				}
			};
		}
	}
	public interface ArrayWriter {
		public int write (byte[] b, int offset, int length) throws IOException;
		public static ArrayWriter of(SourceDataLine out) {
			return new ArrayWriter() {
				@Override
				public int write (byte[] b, int offset, int length) {
					return out.write(b, offset, length);
				}
			};
		}
		public static ArrayWriter of(OutputStream out) {
			return new ArrayWriter() {
				@Override
				public int write (byte[] b, int offset, int length) throws IOException {
					// OutputStream.write either writes every byte or throws, so the full length is
					// reported.
					out.write(b, offset, length);
					return length;
				}
			};
		}
	}

	private static final int INTERMEDIARY_BUFFER_SIZE = 8 * 1024;

	/**
	 * A pool grows by one buffer whenever a caller finds it empty, and nothing here ever removes
	 * buffers from it.
	 */
	private static ConcurrentLinkedQueue<ByteBuffer> directBuffers =
		new ConcurrentLinkedQueue<ByteBuffer>();
	private static ConcurrentLinkedQueue<ByteBuffer> nondirectBuffers =
		new ConcurrentLinkedQueue<ByteBuffer>();

	private static ByteBuffer getDirect(ByteOrder order) {
		ByteBuffer buf = directBuffers.poll();
		if (buf == null)
			buf = ByteBuffer.allocateDirect(INTERMEDIARY_BUFFER_SIZE);
		// A pooled buffer keeps the position, limit and order of its last user, so it is cleared
		// and given the caller's byte order.
		buf.clear();
		buf.order(order);
		return buf;
	}

	private static ByteBuffer getNondirect(ByteOrder order) {
		ByteBuffer buf = nondirectBuffers.poll();
		if (buf == null)
			buf = ByteBuffer.allocate(INTERMEDIARY_BUFFER_SIZE);
		buf.clear();
		buf.order(order);
		return buf;
	}

	public static boolean readDirect(ByteBuffer dest, PcmReader src, int fs) throws IOException {
		ByteBuffer buf = getDirect(dest.order());
		try {
		int pos = dest.position(), bufLen, xferLen;
		int limit = dest.limit();
			while (limit - pos >= fs) {
				// The chunk size is the smaller of 8192 and the space left, rounded down to whole
				// frames. With fs 6 and 10000 bytes left, 8192 rounds down to 8190.
				int bufLimit = Math.min(buf.capacity(), limit - pos);
				bufLen = bufLimit - (bufLimit % fs); // adjust for fs
				buf.position(0);
				buf.limit(bufLen);
				boolean ok = src.read(buf);
				// flip turns the bytes the reader put in into the readable region, so only those
				// are copied into dest.
				buf.flip();
				xferLen = buf.limit();
				dest.put(buf);
				if (!ok)
					return false;
				pos += xferLen;
			}
		} finally {
			directBuffers.add(buf);
		}
		return true;
	}

	public static boolean writeDirect(ByteBuffer src, PcmWriter dest, int fs) throws IOException {
		ByteBuffer buf = getDirect(src.order());
		try {
		int pos = src.position(), bufLen;
		int limit = src.limit();
			while (limit - pos >= fs) {
				int bufLimit = Math.min(buf.capacity(), limit - pos);
				bufLen = bufLimit - (bufLimit % fs); // adjust for fs
				buf.clear();
				// Narrowing src's limit makes put copy just this chunk, and put advances src past
				// it.
				src.limit(pos + bufLen);
				buf.put(src);
				buf.flip();
				boolean ok = dest.write(buf);
				if (!ok) {
					// On refusal, src is moved to just after the bytes dest actually took, and its
					// limit is restored.
					src.position(pos + buf.position());
					src.limit(limit);
					return false;
				}
				pos += buf.position();
			}
			src.limit(limit);
		} finally {
			directBuffers.add(buf);
		}
		return true;
	}

	/**
	 * Reads from an array-based source into a buffer, staging the data
	 * through a heap buffer when the destination has no backing array.
	 *
	 * @return true if the buffer was filled completely
	 */
	public static boolean read(ByteBuffer dest, ArrayReader src, int fs) throws IOException {
		if (dest.hasArray()) {
			int pos = dest.position();
			int len = dest.remaining();
			// Only one read is tried. A negative result such as end of stream moves the position
			// by zero, and only a full read returns true.
			int n = src.read(dest.array(), dest.arrayOffset() + pos, len);
			dest.position(pos + Math.max(n, 0));
			return (n == len);
		}
		ByteBuffer buf = getNondirect(dest.order());
		try {
			int pos = dest.position(), n, bufLen;
			int limit = dest.limit();
			while (limit - pos >= fs) {
				int bufLimit = Math.min(buf.capacity(), limit - pos);
				bufLen = bufLimit - (bufLimit % fs); // adjust for fs
				n = src.read(buf.array(), 0, bufLen);
				buf.position(0);
				buf.limit(Math.max(n, 0));
				dest.put(buf);
				// A short or negative read ends the transfer, and any bytes it did deliver are
				// already in dest.
				if (n < bufLen) {
					dest.limit(limit);
					return false;
				}
				pos += n;
			}
			return true;
		} finally {
			nondirectBuffers.add(buf);
		}
	}
	public static boolean write(ByteBuffer src, ArrayWriter dest, int fs) throws IOException {
		if (src.hasArray()) {
			int pos = src.position();
			int len = src.remaining();
			int n = dest.write(src.array(), src.arrayOffset() + pos, len);
			src.position(pos + n);
			return (n == len);
		}
		ByteBuffer buf = getNondirect(src.order());
		try {
			int pos = src.position(), bufLen, xferLen;
			int limit = src.limit();
			while (limit - pos >= fs) {
				int bufLimit = Math.min(buf.capacity(), limit - pos);
				bufLen = bufLimit - (bufLimit % fs); // adjust for fs
				buf.clear();
				src.limit(pos + bufLen);
				buf.put(src);
				xferLen = dest.write(buf.array(), 0, bufLen);
				if (xferLen < bufLen) {
					src.position(pos + xferLen);
					src.limit(limit);
					return false;
				}
				pos += xferLen;
			}
			// Position goes to the original limit, so any tail shorter than one frame, which the
			// loop never copies, is reported as consumed.
			src.limit(limit).position(limit);
		} finally {
			nondirectBuffers.add(buf);
		}
		return true;
	}

	private ByteTransfer() {}
}
