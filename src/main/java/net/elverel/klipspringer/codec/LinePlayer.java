/*
 * Adapts a SourceDataLine to the player interface. The constructor captures the line's format and
 * an array writer over it, opens the line if it is not open yet and starts it unless asked to stay
 * paused. write hands buffers to ByteTransfer in whole frames, pause and unpause stop and restart
 * the line, and drain blocks until queued audio has played, then closes it.
 */
package net.elverel.klipspringer.codec;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/** {@link Device.Player} adapter for {@link SourceDataLine} objects.
 *
 */
public class LinePlayer implements Device.Player {
    private final SourceDataLine line;
    private final PcmFormat format;
    private final ByteTransfer.ArrayWriter lineWriter;

    @SuppressWarnings("this-escape")
    public LinePlayer(SourceDataLine line, boolean paused) throws IOException {
        this.line = line;
        this.format = PcmFormat.of(line.getFormat());
        this.lineWriter = ByteTransfer.ArrayWriter.of(line);
        if (!line.isOpen())
            try { line.open(); } catch (LineUnavailableException ex) {
                throw new IOException(ex);
            }
        if (!paused)
            line.start();
    }

    /** {@inheritDoc} */
    public PcmFormat format() { return format; }

    /** {@inheritDoc} */
    public Device.BitLayout layout() { return Device.BitLayout.LSB; }

    /** {@inheritDoc} */
    public boolean write(ByteBuffer buf) throws IOException {
        return ByteTransfer.write(buf, lineWriter, format.fs());
    }

    /**
     * Queued bytes are the buffer size minus free space, clamped at zero, then divided by frame
     * size; a 4096-byte buffer with 1024 free and 4-byte frames gives 768 frames.
     */
    public int bufferedFrames() {
        return Math.max(0, line.getBufferSize() - line.available())
                                                        / format.fs();
    }

    public boolean canPause() { return true; }

    public void pause() { line.stop(); }

    public void unpause() { line.start(); }

    public void drain() { line.drain(); close(); }

    public void close() { line.close(); }
}
