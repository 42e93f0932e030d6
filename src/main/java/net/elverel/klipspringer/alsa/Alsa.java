/*
 * Wraps a native ALSA PCM handle: the constructor opens the device, frames then move through
 * native read and write calls, and the stream ends with drain or close. The static initializer
 * loads the native library and initializes ALSA only when it is supported; without support every
 * constructor throws UnsatisfiedLinkError. A status field moves between ACTIVE, PAUSED and CLOSED
 * under the object's monitor, so pause, unpause, drain, close and the subclass transfers take the
 * same lock. Player writes to playback devices, and Tuner reads from capture devices by polling
 * the available frame count with timed waits.
 */
package net.elverel.klipspringer.alsa;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import net.elverel.klipspringer.codec.ByteTransfer;
import net.elverel.klipspringer.codec.Device;
import net.elverel.klipspringer.codec.Library;
import net.elverel.klipspringer.codec.PcmFormat;

public abstract class Alsa implements Closeable {
  static {
    Library.init();
    if (Library.alsaSupported()) {
      alsaInit();
    }
  }

  private static native void alsaInit();

  private native long open(
      byte[] name, boolean input, int bufferTime, boolean signed, int rate, int bips, int channels, int fs, boolean bigend)
      throws IOException;

  private native void close(long pcm);

  native int write(long pcm, ByteBuffer buffer, int offset, int frames, int recoveryAttempts) throws IOException;

  native int read(long pcm, ByteBuffer buffer, int offset, int frames, int recoveryAttempts) throws IOException;

  private native void pause(long pcm, int flag) throws IOException;

  private native void drain(long pcm) throws IOException;

  native int availableFrames(long pcm, int recoveryAttempts) throws IOException;

  private native int bufferFrames(long pcm) throws IOException;

  private enum Status {
    ACTIVE, PAUSED, CLOSED
  }

  final long pcm;
  final int hwBufferFrames;
  final int recoveryAttempts;
  private final PcmFormat format;
  private final Device.BitLayout bitLayout;
  private Status status = Status.ACTIVE;
  private boolean pausable;

  Alsa(Device device, boolean input, PcmFormat format, double bufferTime, int recoveryAttempts) throws IOException {
    if (!Library.alsaSupported()) {
      throw new UnsatisfiedLinkError("ALSA native library not available");
    }
    AlsaDevice dev = (AlsaDevice) device;
    byte[] name = dev.name.getBytes(StandardCharsets.UTF_8);
    // The name gets one extra zero byte so native code receives a NUL-terminated string, and
    // bufferTime in seconds becomes microseconds, e.g. 0.5 gives 500000. The width passed is the
    // device's scaled depth, so a 20-bit format may open as 24 or 32 bits.
    this.pcm = open(Arrays.copyOf(name, name.length + 1), input, (int) (bufferTime * 1e6), format.signed(), format.rate(),
        dev.scaledBips(format.bips()), format.channels(), format.fs(), format.bigend());
    // Read once after open; bufferedFrames and the Tuner's minimum wait size are both derived from
    // it.
    this.hwBufferFrames = bufferFrames(pcm);
    this.recoveryAttempts = recoveryAttempts;
    this.format = format;
    this.bitLayout = device.layout(format);
    this.pausable = dev.pausable();
  }

  public final PcmFormat format() {
    return format;
  }

  public final Device.BitLayout layout() {
    return bitLayout;
  }

  boolean isOpen() {
    return status != Status.CLOSED;
  }

  /**
   * Blocks until queued output has played, then closes, so the object cannot stream afterwards.
   */
  public synchronized void drain() throws IOException {
    drain(pcm);
    close();
  }

  public boolean canPause() {
    return pausable;
  }

  /**
   * Only an ACTIVE stream is paused; repeated calls or calls after close do nothing. Flag 1 pauses
   * and flag 0 resumes.
   */
  public synchronized void pause() throws IOException {
    if (status == Status.ACTIVE) {
      pause(pcm, 1);
      status = Status.PAUSED;
    }
  }

  public synchronized void unpause() throws IOException {
    if (status == Status.PAUSED) {
      pause(pcm, 0);
      status = Status.ACTIVE;
    }
  }

  @Override
  public synchronized void close() {
    // Closing twice is harmless, and the status check keeps the native handle from being released
    // more than once.
    if (status != Status.CLOSED) {
      status = Status.CLOSED;
      close(pcm);
    }
  }

  public static class Player extends Alsa implements Device.Player {
    public static final Map<String, Device> devices = AlsaDevice.collectDevices(false);

    public Player(Device device, PcmFormat format, double bufferTime, int recoveryAttempts) throws IOException {
      super(device, false, format, bufferTime, recoveryAttempts);
    }

    @Override
    public synchronized boolean write(ByteBuffer buffer) throws IOException {
      if (!isOpen()) {
        return false;
      }
      // Only direct buffers reach the native call; heap buffers go through ByteTransfer with the
      // frame size.
      if (!buffer.isDirect()) {
        return ByteTransfer.writeDirect(buffer, this, format().fs());
      }
      int origPos = buffer.position();
      // Only whole frames are counted, e.g. 10 bytes at frame size 4 give 2 frames; after a
      // complete write the position jumps to the limit, past the 2 leftover bytes.
      int frames = buffer.remaining() / format().fs();
      int written = write(pcm, buffer, origPos, frames, recoveryAttempts);
      if (written == frames) {
        buffer.position(buffer.limit());
        return true;
      }
      // After a short write the position covers just the written frames, and false tells the
      // caller data remains.
      buffer.position(origPos + written * format().fs());
      return false;
    }

    @Override
    public int bufferedFrames() throws IOException {
      // Hardware buffer size minus free space gives the frames still queued, e.g. 4096 - 1000 =
      // 3096.
      return hwBufferFrames - availableFrames(pcm, recoveryAttempts);
    }
  }

  public static class Tuner extends Alsa implements Device.Tuner {
    public static final Map<String, Device> devices = AlsaDevice.collectDevices(true);

    public Tuner(Device device, PcmFormat format, double bufferTime, int recoveryAttempts) throws IOException {
      super(device, true, format, bufferTime, recoveryAttempts);
    }

    /*
     * blocks until data available, and returns amount available or zero if closed.
     */
    private int awaitAvailable(int frames) throws IOException {
      if (!isOpen()) {
        return 0;
      }
      // Waits for a tenth of the hardware buffer, or for all requested frames if fewer, e.g. 4800
      // frames and a 1000-frame request give 480.
      int minFrames = Math.min(frames, hwBufferFrames / 10);
      int available;
      // wait releases the monitor held by the synchronized read, so close can run meanwhile; the
      // isOpen check after each wait ends the loop then. At 48000 Hz, 480 missing frames wait 10 +
      // 10 = 20 ms.
      while ((available = availableFrames(pcm, recoveryAttempts)) < minFrames) {
        try {
          // wait roughly as long as the missing frames take to arrive at the
          // sample rate, plus a small margin.
          wait(10L + 1000L * (minFrames - available) / format().rate());
        } catch (InterruptedException ex) {
          // ignore, and just try again
        }
        // still alive?
        if (!isOpen()) {
          return 0;
        }
      }
      // More frames may be available than requested; the count is capped at the request.
      return Math.min(available, frames);
    }

    @Override
    public synchronized boolean read(ByteBuffer buffer) throws IOException {
      if (!isOpen()) {
        return false;
      }
      if (!buffer.isDirect()) {
        return ByteTransfer.readDirect(buffer, this, format().fs());
      }
      // If fewer bytes than one frame remain, frames is 0, awaitAvailable returns 0 and the call
      // ends with false.
      while (buffer.hasRemaining()) {
        int frames = buffer.remaining() / format().fs();
        int available = awaitAvailable(frames);
        if (available == 0) {
          return false; // no error, we're done.
        }
        int origPos = buffer.position();
        int read = read(pcm, buffer, origPos, available, recoveryAttempts);
        buffer.position(origPos + read * format().fs());
        // A short read stops the call with false; the position already counts the frames that
        // arrived.
        if (read < available) {
          return false;
        }
      }
      return true;
    }
  }
}
