/*
 * Supplies the shared Klipspringer file reader with a factory that builds Vorbis decoders, so that
 * Ogg Vorbis files can be read through Java Sound.
 */
package net.elverel.klipspringer.codec.spi;

import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;

import net.elverel.klipspringer.codec.AudioDecoder;
import net.elverel.klipspringer.codec.VorbisDecoder;

/**
 * Provides Vorbis audio file reading service.
 *
 */
public class VorbisAudioFileReader extends KlipspringerAudioFileReader {
    private static final AudioFileFormat.Type VORBIS = new AudioFileFormat.Type("Ogg Vorbis", "ogg");

    public VorbisAudioFileReader() {
        super(new DecoderAudioInputStream.DecoderFactory() {
            @Override
            public AudioDecoder createAudioDecoder(String fileName, AudioDecoder.Target target) throws IOException {
                // A new decoder is built on each call, including each restart after a seek or a
                // reset.
                return new VorbisDecoder(fileName, target);
            }

            @Override
            public AudioFileFormat.Type type(String fileName) {
                // The type is fixed to Ogg Vorbis with the extension ogg; the file name is
                // ignored.
                return VORBIS;
            }
        });
    }
}
