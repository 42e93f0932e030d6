/*
 * Adapts a TargetDataLine to the tuner interface, capturing the line's format and an array reader
 * over the line when constructed. The line is neither opened nor started here.
 */
package net.elverel.klipspringer.codec;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.TargetDataLine;

/** {@link Device.Tuner} adapter for {@link TargetDataLine} objects.
 *
 */
public class LineTuner implements Device.Tuner {
    private final TargetDataLine line;
    private final PcmFormat format;
    private final ByteTransfer.ArrayReader lineReader;

    public LineTuner(TargetDataLine line) throws UnsupportedFormatException {
        this.line = line;
        this.format = PcmFormat.of(line.getFormat());
        this.lineReader = ByteTransfer.ArrayReader.of(line);
    }

    /** {@inheritDoc} */
    public PcmFormat format() { return format; }

    /** {@inheritDoc}
     */
    public boolean read(ByteBuffer buf) throws IOException {
        // The line's frame size is passed so that ByteTransfer moves whole frames only.
        return ByteTransfer.read(buf, lineReader, format.fs());
    }

    @Override
    public void close() {
        line.close();
    }

}
