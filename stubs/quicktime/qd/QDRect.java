/*
 * Stand-in for QuickTime for Java's quicktime.qd.QDRect: a width and a height.
 */
package quicktime.qd;

public class QDRect {

	final int width, height;

	public QDRect(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
