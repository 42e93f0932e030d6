/*
 * Plugs Ogg Opus decoding into the shared Klipspringer file reader through a factory that the base
 * reader and its input stream call whenever they need a new decoder.
 */
package net.elverel.klipspringer.codec.spi;

import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;

import net.elverel.klipspringer.codec.AudioDecoder;
import net.elverel.klipspringer.codec.OpusDecoder;

/**
 * Provides Opus audio file reading service.
 *
 */
public class OpusAudioFileReader extends KlipspringerAudioFileReader {
    private static final AudioFileFormat.Type OPUS = new AudioFileFormat.Type("Ogg Opus", "opus");

    public OpusAudioFileReader() {
        super(new DecoderAudioInputStream.DecoderFactory() {
                @Override
                public AudioDecoder createAudioDecoder(String fileName, AudioDecoder.Target target) throws IOException {
                    // A new decoder is built on each call, including each restart after a seek or
                    // a reset.
                    return new OpusDecoder(fileName, target);
                }

                @Override
                public AudioFileFormat.Type type(String fileName) {
                    // Every file gets the same Opus type, whatever its name.
                    return OPUS;
                }
            });
    }
}
