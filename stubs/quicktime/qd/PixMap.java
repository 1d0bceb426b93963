/*
 * Stand-in for QuickTime for Java's quicktime.qd.PixMap: the pixels of a
 * QDGraphics.
 */
package quicktime.qd;

import quicktime.util.RawEncodedImage;

public class PixMap {

	final RawEncodedImage pixelData;

	PixMap(int size) {
		pixelData = new RawEncodedImage(size);
	}

	public RawEncodedImage getPixelData() {
		return pixelData;
	}
}
