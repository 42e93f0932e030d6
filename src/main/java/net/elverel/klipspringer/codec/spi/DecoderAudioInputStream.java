package net.elverel.klipspringer.codec.spi;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ThreadFactory;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import net.elverel.klipspringer.codec.AudioDecoder;
import net.elverel.klipspringer.codec.PcmFormat;

/**
 * {@link AudioInputStream} wrapper around {@link AudioDecoder} with separate
 * decode thread. Reading and decoding happen in different threads.
 *
 */
public class DecoderAudioInputStream extends AudioInputStream {
    /**
     * Thread factory used for decoder thread. Defaults to a daemon thread
     * that exits the process on an uncaught throwable. Can be replaced
     * with {@link #setThreadFactory}.
     */
    private static ThreadFactory threadFactory = new ThreadFactory() {
        // Wraps the runnable so a throwable escaping the decode loop is printed and ends the
        // process.
        public Thread newThread(final Runnable runnable) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        runnable.run();
                    } catch (Throwable e) {
                        System.err.println("Uncaught in DecoderAudioInputStream feeder thread: " + e);
                        e.printStackTrace();
                        System.exit(1);
                    }
                }
            }, "DecoderAudioInputStream feeder");
            // Daemon, so an unfinished decode does not keep the JVM alive.
            thread.setDaemon(true);
            return thread;
        }
    };

    /**
     * Returns the previous factory so callers can restore it. Only streams opened afterwards use
     * the new one.
     */
    public static ThreadFactory setThreadFactory(ThreadFactory factory) {
        ThreadFactory old = threadFactory;
        threadFactory = factory;
        return old;
    }

    /**
     * Builds a decoder for a file name. A new decoder is built for every seek, so this must be
     * callable repeatedly for the same file.
     */
    interface DecoderFactory {
        AudioDecoder createAudioDecoder(String fileName, AudioDecoder.Target target) throws IOException;

        AudioFileFormat.Type type(String fileName);
    }

    /**
     * Receives decoder callbacks. The stream is built on the first metadata call only. Decoders
     * created later for seeks reuse that stream.
     */
    private static class ISTarget implements AudioDecoder.Target {
        final DecoderFactory fact;
        DecoderAudioInputStream stream = null;

        ISTarget(DecoderFactory fact) {
            this.fact = fact;
        }

        public void metadata(PcmFormat format, long frameLength) {
            if (stream == null) {
                stream = new DecoderAudioInputStream(format, frameLength);
            }
        }

        public boolean write(ByteBuffer buffer) {
            return stream.write(buffer);
        }

        public void close() throws IOException {}
    }

    /**
     * NEW lasts until the first read, available or close. READING means the feeder delivers data.
     * SEEKING asks the feeder to restart at fromSample. END means end of data; the feeder waits
     * there for a reset or close. CLOSED means closed. ERROR holds a feeder exception.
     */
    private enum State {
        NEW, READING, SEEKING, END, ERROR, CLOSED
    }

    private State      state      = State.NEW;
    private IOException feedIOEx  = null;
    private RuntimeException feedRTEx = null;
    private ByteBuffer buffer     = null;
    /**
     * atSample is the frame of the next byte a reader gets. fromSample is the frame where the next
     * decode starts.
     */
    private long       atSample   = 0;
    private long       fromSample = 0;
    private long       markedSample = 0;

    /**
     * Open a new {@link AudioInputStream} based on file name
     * and a decoder factory.
     *
     * @param fileName   Name of file to read
     * @param fact       Decoder factory
     * @return           New AudioInputStream
     * @throws UnsupportedAudioFileException
     *                     if the file cannot be opened or its metadata decoded
     */
    static DecoderAudioInputStream getInstance(String fileName, DecoderFactory fact) throws IOException, UnsupportedAudioFileException {
        // target.stream is created by the metadata callback during decodeMetadata.
        ISTarget target = new ISTarget(fact);

        final AudioDecoder firstDecoder;
        try {
            firstDecoder = fact.createAudioDecoder(fileName, target);
            firstDecoder.decodeMetadata();
        } catch (IOException e) {
            // Reporting this as unsupported lets AudioSystem try other readers.
            throw new UnsupportedAudioFileException();
        }

        // Feeder loop. Each pass decodes until end, close or error. A pending seek makes
        // decodeAllOf return true, and the file is reopened with a fresh decoder starting at
        // fromSample.
        threadFactory.newThread(new Runnable() {
            public void run() {
                AudioDecoder decoder = firstDecoder;

                while (decoder != null) {
                    if (!target.stream.decodeAllOf(decoder)) {
                        break;
                    }

                    decoder = target.stream.newDecoder(fact, fileName, target);
                }
            }
        }).start();

        return target.stream;
    }

    /**
     * Creates a new DecoderAudioInputStream, that will be fed
     * the PCM data via (@link #write) and wake up the feeder
     * thread (@link decodeAllOf()) to process seeks.
     *
     * @param format     Format of stream data
     * @param frameCount Number of frames in stream
     */
    DecoderAudioInputStream(AudioFormat format, long frameCount) {
        // There is no underlying stream; every read path is overridden to take data from the
        // feeder.
        super(null, format, frameCount);
    }

    /**
     * A failure to reopen the file is stored and raised on the reader's next call. Returning null
     * ends the feeder loop.
     */
    private synchronized AudioDecoder newDecoder(DecoderFactory factory, String fileName, AudioDecoder.Target target) {
        try {
            return factory.createAudioDecoder(fileName, target);
        } catch (IOException e) {
            feedIOEx = e;
            state = State.ERROR;
        } catch (RuntimeException e) {
            feedRTEx = e;
            state = State.ERROR;
        }
        return null;
    }

    private synchronized void close(AudioDecoder decoder) {
        try {
            decoder.close();
        } catch (IOException e) {
            if (state != State.ERROR) { // Don't mask previous error
                feedIOEx = e;
                state = State.ERROR;
            }
        } catch (RuntimeException e) {
            if (state != State.ERROR) { // Don't mask previous error
                feedRTEx = e;
                state = State.ERROR;
            }
        }
    }

    private synchronized boolean decodeAllOf(AudioDecoder decoder) {
        // Decoding is held off until a reader shows interest, so opening a stream decodes nothing.
        while (state == State.NEW) {
            try {
                wait();
            } catch (InterruptedException e) {}
        }

        switch (state) {
        case SEEKING:
            state = State.READING;
            // fall through
        case READING:
            try {
                // atSample restarts here, so positions after a seek count from the new start.
                decoder.decodeAll(atSample = fromSample);

                // If state is still READING when decodeAll returns, the data has ended. A seek or
                // close made meanwhile must not be overwritten.
                if (state == State.READING) {
                    state = State.END;
                }
            } catch (IOException e) {
                feedIOEx = e;
                state = State.ERROR;
            } catch (RuntimeException e) {
                feedRTEx = e;
                state = State.ERROR;
            } finally {
                notifyAll(); // for read*
                close(decoder);
            }
            break;
        case CLOSED:
            close(decoder);
            break;
        default:
            throw new IllegalStateException();
        }
        while (state == State.END) {
            try {
                wait(); // for reset or close
            } catch (InterruptedException e) {}
        }
        // Returns true only when a seek is pending, which asks for a new decoder.
        return state == State.SEEKING;
    }

    /**
     * Hands the buffer to readers and blocks until it is drained, or until a seek, close or error
     * leaves READING. Returning false tells the decoder to stop.
     */
    private synchronized boolean write(ByteBuffer buffer) {
        this.buffer = buffer;
        notifyAll(); // for read*
        while (state == State.READING && buffer.hasRemaining()) {
            try {
                wait(); // for read*
            } catch (InterruptedException e) {}
        }
        // Cleared so readers never take from a buffer the decoder has got back.
        this.buffer = null;
        return state == State.READING;
    }

    /**
     * An IOException wins when both are set.
     */
    private synchronized void rethrow() throws IOException {
        if (feedIOEx != null) {
            throw feedIOEx;
        }
        if (feedRTEx != null) {
            throw feedRTEx;
        }
    }

    @Override
    public synchronized void close() throws IOException {
        // Closing wakes a writer blocked in write, which then returns false. On an errored stream,
        // close reports the stored error instead.
        switch (state) {
        case NEW:
        case READING:
        case SEEKING:
        case END:
            // Decoder may be hung waiting for returned frames
            state = State.CLOSED;
            notifyAll(); // For write()
            break;
        case CLOSED:
            // Already closed
            break;
        case ERROR:
            rethrow();
            break;
        default:
            throw new IllegalStateException();
        }
    }

    private synchronized void readUp() throws IOException {
        if (state == State.ERROR) {
            rethrow();
        }

        // Wake decoder thread on first read
        if (state == State.NEW) {
            state = State.READING;
            notifyAll();
        }

        // Waits for data. SEEKING waits until the feeder restarts at the new position. The wait
        // ends on CLOSED or ERROR.
        while ((state == State.READING && (buffer == null || !buffer.hasRemaining()))
        || state == State.SEEKING) {
            try {
                wait();
            } catch (InterruptedException e) {}
        }

        if (state == State.ERROR) {
            rethrow();
        }
    }

    @Override
    public synchronized int read() throws IOException {
        // Single-byte reads are only allowed for 1-byte frames, so a frame is never split.
        if (getFormat().getFrameSize() != 1) {
            throw new IOException("Attempt to read partial frame");
        }
        readUp();
        if (state != State.READING) {
            throw new IOException("Attempt to read past end");
        }
        // Wakes the blocked writer once its last byte is taken. The writer runs when the lock is
        // released.
        if (buffer.remaining() == 1) {
            notifyAll();
        }
        atSample += 1;
        return buffer.get() & 0xFF;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        int count;

        readUp();

        if (state != State.READING) {
            return -1;
        }

        // A partial take is rounded down to whole frames. For example, frame size 4 and len 10
        // give 8 bytes, 2 frames. A len below one frame returns 0.
        if (len < buffer.remaining()) {
            int frames = len / getFormat().getFrameSize();
            count = frames * getFormat().getFrameSize();
            buffer.get(b, off, count);
            atSample += frames;
        } else {
            // Otherwise the whole rest of the buffer is returned, possibly fewer than len bytes,
            // and the writer is woken for the next buffer.
            count = buffer.remaining();
            buffer.get(b, off, count);
            atSample += (count / getFormat().getFrameSize());
            notifyAll();
        }

        return count;
    }

    @Override
    public synchronized int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public synchronized long skip(final long n) throws IOException {
        // A negative n counts as 0, and bytes are rounded down to frames. For example, frame size
        // 4 and n 10 skip 2 frames and return 8.
        long frameCount = Math.max(n, 0) / getFormat().getFrameSize();
        long skipped;
        // An unknown length (NOT_SPECIFIED) sets no bound.
        long frameLength = getFrameLength() == AudioSystem.NOT_SPECIFIED ? Long.MAX_VALUE : getFrameLength();

        switch (state) {
        case NEW:
        case SEEKING:
            // Before decoding starts, or while a seek is pending, only the target position moves
            // further.
            skipped = Math.min(frameCount, frameLength - fromSample);
            fromSample += skipped;
            break;
        case READING:
            // Clamped to the remaining frames. The feeder restarts at fromSample rather than
            // discarding data.
            skipped = Math.min(frameCount, frameLength - atSample);

            if (skipped > 0) {
                fromSample = atSample + skipped;
                state = State.SEEKING;
                notifyAll();
            }
            break;
        case ERROR:
            rethrow();
        case END:
        case CLOSED:
            skipped = 0;
            break;
        default:
            throw new IllegalStateException("Unhandled state: " + state);
        }

        return skipped * getFormat().getFrameSize();
    }

    @Override
    public synchronized int available() throws IOException {
        // The first call starts decoding and waits up to 1 ms so some data may be ready. Otherwise
        // it returns 0.
        if (state == State.NEW) {
            state = State.READING;
            notifyAll();
            try {
                wait(1);
            } catch (InterruptedException e) {}
        }

        if (state == State.ERROR) {
            rethrow();
        }

        return buffer == null || state != State.READING ? 0 : buffer.remaining();
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(int readLimit) {
        // readLimit is ignored, because reset re-decodes from the marked frame instead of
        // buffering. Before the first read or during a seek, the next frame is fromSample.
        markedSample = state == State.NEW || state == State.SEEKING ? fromSample : atSample;
    }

    @Override
    public synchronized void reset() throws IOException {
        switch (state) {
        case NEW:
        case SEEKING:
            fromSample = markedSample;
            break;
        case READING:
        case END:
            // Seeks only if the position moved, since every seek reopens the file.
            if (atSample != markedSample) {
                fromSample = markedSample;
                state = State.SEEKING;
                notifyAll();
            }
            break;
        case ERROR:
            rethrow();
        case CLOSED:
            throw new IOException("Stream is closed");
        default:
            throw new IllegalStateException("Unhandled state: " + state);
        }
    }
}
