/*
 * Stand-in for QuickTime for Java's quicktime.util.RawEncodedImage: pixels as
 * RGB ints.
 */
package quicktime.util;

public class RawEncodedImage {

	final int[] pixels;

	public RawEncodedImage(int size) {
		pixels = new int[size];
	}

	public void copyToArray(int offset, int[] dst, int dstOffset, int length) {
		System.arraycopy(pixels, offset, dst, dstOffset, length);
	}

	public void copyFromArray(int offset, int[] src, int srcOffset, int length) {
		System.arraycopy(src, srcOffset, pixels, offset, length);
	}
}
