/*
 * Plugs FLAC decoding into the shared Klipspringer file reader through a factory that the base
 * reader and its input stream call whenever they need a decoder or a type label for the reported
 * file format.
 */
package net.elverel.klipspringer.codec.spi;

import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;

import net.elverel.klipspringer.codec.AudioDecoder;
import net.elverel.klipspringer.codec.FlacDecoder;

/**
 * Provides FLAC audio file reading service.
 *
 */
public class FlacAudioFileReader extends KlipspringerAudioFileReader {
    private static final AudioFileFormat.Type FLAC = new AudioFileFormat.Type("FLAC", "flac");
    private static final AudioFileFormat.Type OGA = new AudioFileFormat.Type("Ogg FLAC", "oga");

    public FlacAudioFileReader() {
        super(new DecoderAudioInputStream.DecoderFactory() {
                @Override
                public AudioDecoder createAudioDecoder(String fileName, AudioDecoder.Target target) throws IOException {
                    return new FlacDecoder(fileName, target);
                }

                @Override
                public AudioFileFormat.Type type(String fileName) {
                    // Only a lowercase ".oga" suffix selects the Ogg FLAC type; the name alone
                    // decides, and the file contents are not checked.
                    return fileName.endsWith(".oga") ? OGA : FLAC;
                }
            });
    }
}
