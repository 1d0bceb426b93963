/*
 * Stand-in for Sun's com.sun.image.codec.jpeg.ImageFormatException (gone from
 * the JDK, served by no registry): an image the encoder can't encode.
 */
package com.sun.image.codec.jpeg;

public class ImageFormatException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ImageFormatException(String message) {
		super(message);
	}
}
