/*
 * Stand-in for QuickTime for Java's quicktime.std.sg.SequenceGrabber, a device
 * stand-in: each idle() while previewing lets its video channel grab a frame
 * into the offscreen QDGraphics.
 */
package quicktime.std.sg;

import quicktime.qd.QDGraphics;

public class SequenceGrabber {

	QDGraphics gWorld;
	SGVideoChannel channel;
	boolean previewing;

	public void setGWorld(QDGraphics gWorld) {
		this.gWorld = gWorld;
	}

	public void startPreview() {
		previewing = true;
	}

	public void idle() {
		if (previewing)
			channel.grab(gWorld);
	}
}
