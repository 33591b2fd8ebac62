/*
 * Stand-in for the JPEG codec API of old Sun JDKs (com.sun.image.codec.jpeg), which later
 * JDKs removed. Only the members that the project calls; the encoding is done by javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

/**
 * Creates JPEG encoders.
 */
public class JPEGCodec {

	/**
	 * Creates an encoder that writes to the given stream.
	 *
	 * @param dest the stream the encoded image is written to
	 * @return the encoder
	 */
	public static JPEGImageEncoder createJPEGEncoder(OutputStream dest) {
		return new JPEGImageEncoder(dest);
	}
}
