/*
 * Stand-in for the JPEG codec API of old Sun JDKs (com.sun.image.codec.jpeg), which later
 * JDKs removed. Only the members that the project calls; the encoding is done by javax.imageio.
 */
package com.sun.image.codec.jpeg;

import javax.imageio.ImageWriteParam;

/**
 * The settings a JPEG encoder writes an image with.
 */
public class JPEGEncodeParam {

	/** the javax.imageio settings these stand for */
	protected ImageWriteParam m_writeParam;

	/**
	 * Wraps the given javax.imageio settings.
	 *
	 * @param writeParam the settings of the JPEG writer
	 */
	protected JPEGEncodeParam(ImageWriteParam writeParam) {
		m_writeParam = writeParam;
	}

	/**
	 * Sets the compression quality.
	 *
	 * @param quality the quality, from 0.0 (smallest file) to 1.0 (best image)
	 * @param forceBaseline not used: the writer always writes baseline JPEG
	 */
	public void setQuality(float quality, boolean forceBaseline) {
		m_writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		m_writeParam.setCompressionQuality(quality);
	}
}
