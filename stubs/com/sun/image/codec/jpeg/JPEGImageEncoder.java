/*
 * Stand-in for the JPEG codec API of old Sun JDKs (com.sun.image.codec.jpeg), which later
 * JDKs removed. Only the members that the project calls; the encoding is done by javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Encodes images as JPEG into a stream, through the JPEG writer of javax.imageio.
 */
public class JPEGImageEncoder {

	/** the stream the images are written to */
	protected OutputStream m_dest;

	/** the JPEG writer of javax.imageio */
	protected ImageWriter m_writer = ImageIO.getImageWritersByFormatName("jpeg").next();

	/** the settings images are written with */
	protected JPEGEncodeParam m_param = new JPEGEncodeParam(m_writer.getDefaultWriteParam());

	/**
	 * Creates an encoder that writes to the given stream.
	 *
	 * @param dest the stream the encoded image is written to
	 */
	protected JPEGImageEncoder(OutputStream dest) {
		m_dest = dest;
	}

	/**
	 * Returns fresh default settings for an image.
	 *
	 * @param bi the image to be encoded
	 * @return the default settings
	 */
	public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage bi) {
		return new JPEGEncodeParam(m_writer.getDefaultWriteParam());
	}

	/**
	 * Sets the settings the next images are written with.
	 *
	 * @param param the settings
	 */
	public void setJPEGEncodeParam(JPEGEncodeParam param) {
		m_param = param;
	}

	/**
	 * Writes the image as JPEG to the stream; the stream stays open.
	 *
	 * @param bi the image to write
	 * @throws IOException if the image can't be written
	 */
	public void encode(BufferedImage bi) throws IOException {
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(m_dest)) {
			m_writer.setOutput(ios);
			m_writer.write(null, new IIOImage(bi, null, null), m_param.m_writeParam);
		}
	}
}
