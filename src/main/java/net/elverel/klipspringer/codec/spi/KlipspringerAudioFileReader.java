/*
 * Adapts a DecoderFactory to the Java Sound AudioFileReader service, reading only local files
 * given as a File or a file: URL, and always refusing InputStream sources. Format queries build a
 * decoder, decode only its metadata, capture the result through a Target callback, then close the
 * decoder. Stream requests go to DecoderAudioInputStream.getInstance, which decodes the metadata
 * at once and leaves PCM decoding to a separate feeder thread. Subclasses only supply the factory.
 */
package net.elverel.klipspringer.codec.spi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.AudioFileReader;

import net.elverel.klipspringer.codec.AudioDecoder;
import net.elverel.klipspringer.codec.PcmFormat;

/**
 * Provides common methods for Klipspringer AudioFileReader implementations.
 *
 */
public class KlipspringerAudioFileReader extends AudioFileReader {
    private final DecoderAudioInputStream.DecoderFactory fact;

    KlipspringerAudioFileReader(DecoderAudioInputStream.DecoderFactory fact) {
        this.fact = fact;
    }

    /**
     * For example, file:/music/a%20b+c.flac has the path /music/a%20b+c.flac, which decodes to
     * /music/a b+c.flac; without the %2B step, URLDecoder would turn the plus into a space.
     */
    private static String fileName(URL url) throws UnsupportedAudioFileException {
        if (!"file".equalsIgnoreCase(url.getProtocol())) {
            throw new UnsupportedAudioFileException("Klipspringer SPI cannot read from stream, only file supported");
        }
        // The path is percent-decoded as UTF-8; '+' stays itself. A host names this machine, so it
        // is left out.
        return URLDecoder.decode(url.getPath().replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private AudioFileFormat getAudioFileFormat(final String file) throws UnsupportedAudioFileException {
        // A one-element array lets the anonymous callback store its result, because the callback
        // can only capture effectively final locals.
        final AudioFileFormat[] formats = new AudioFileFormat[1];

        try (AudioDecoder decoder = fact.createAudioDecoder(file, new AudioDecoder.Target() {
                @Override
                public void metadata(PcmFormat format, long length) {
                    // AudioFileFormat takes an int frame length, so a longer file, such as one
                    // with 3,000,000,000 frames, reports NOT_SPECIFIED instead of an overflowed
                    // value.
                    formats[0] = new AudioFileFormat(fact.type(file), format, length <= Integer.MAX_VALUE ? (int) length : AudioSystem.NOT_SPECIFIED);
                }

                @Override
                public boolean write(ByteBuffer buffer) {
                    // Refuses any PCM that is offered, because only the metadata is wanted here.
                    return false;
                }

                @Override
                public void close() {}
            })) {

            decoder.decodeMetadata();
        } catch (IOException e) {
            throw new UnsupportedAudioFileException();
        }
        return formats[0];
    }

    @Override
    public AudioFileFormat getAudioFileFormat(File file) throws UnsupportedAudioFileException, IOException {
        return getAudioFileFormat(file.toString());
    }

    @Override
    public AudioFileFormat getAudioFileFormat(InputStream stream) throws UnsupportedAudioFileException {
        throw new UnsupportedAudioFileException("Klipspringer SPI cannot read from stream, only file supported");
    }

    @Override
    public AudioFileFormat getAudioFileFormat(URL url) throws UnsupportedAudioFileException, IOException {
        return getAudioFileFormat(fileName(url));
    }

    @Override
    public AudioInputStream getAudioInputStream(File file) throws UnsupportedAudioFileException, IOException {
        // Opening and metadata decoding happen here, in the caller's thread; sample decoding waits
        // in the feeder thread until the first read.
        return DecoderAudioInputStream.getInstance(file.toString(), fact);
    }

    @Override
    public AudioInputStream getAudioInputStream(InputStream stream) throws UnsupportedAudioFileException {
        throw new UnsupportedAudioFileException("Klipspringer SPI cannot read from stream, only file supported");
    }

    @Override
    public AudioInputStream getAudioInputStream(URL url) throws UnsupportedAudioFileException, IOException {
        return DecoderAudioInputStream.getInstance(fileName(url), fact);
    }
}
