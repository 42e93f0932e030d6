/*
 * Decodes FLAC through native methods. The file is opened as an Ogg stream only when its name ends
 * exactly in .oga.
 */
package net.elverel.klipspringer.codec;

import java.io.IOException;

/**
 * An AudioDecoder implementation for FLAC, using the native library.
 */
public class FlacDecoder extends ExternalDecoder {
	@Override
	void checkSupported() {
		// This runs first in the base constructor, so a library without FLAC support fails before
		// any native handle is created.
		if (! Library.flacSupported())
			throw new UnsupportedOperationException("Klipspringer library lacks FLAC support");
	}
	public FlacDecoder(String filename, Target target) throws IOException {
		super(filename, target);
	}
	@Override
	long create(String fileName, byte[] fileNameZ) throws IOException {
		boolean isOggStream = fileName.endsWith(".oga");
		// The NUL-terminated bytes go to native code, and the Java name only decides the
		// container.
		return create(fileNameZ, isOggStream);
	}
	private native long create(
		byte[] fileNameZ,
		boolean isOggStream
	) throws IOException;
	@Override
	native void rewind(long decoder) throws IOException;
	@Override
	native void free(long decoder);
	@Override
	native void nativeSeek(long decoder, long frames) throws IOException;
	@Override
	native void nativeDecodeMetadata(long decoder) throws IOException;
	@Override
	native boolean nativeDecodeAll(long decoder) throws IOException;
}
