/*
 * Stand-in for Sun's com.sun.image.codec.jpeg.JPEGCodec (gone from the JDK,
 * served by no registry).
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

	public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
		return new JPEGImageEncoder(out);
	}
}
