/*
 * Stand-in for QuickTime for Java's quicktime.qd.QDGraphics: an offscreen
 * drawing port with its pixel map.
 */
package quicktime.qd;

public class QDGraphics {

	final PixMap pixMap;

	public QDGraphics(QDRect bounds) {
		pixMap = new PixMap(bounds.getWidth() * bounds.getHeight());
	}

	public PixMap getPixMap() {
		return pixMap;
	}
}
