/*
 * Stand-in for Sun's com.sun.image.codec.jpeg.JPEGEncodeParam (gone from the
 * JDK, served by no registry): the quality of the encoding.
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {

	float quality = 0.75f;

	public void setQuality(float quality, boolean forceBaseline) {
		this.quality = quality;
	}
}
