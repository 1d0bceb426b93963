/*
 * Stand-in for QuickTime for Java's quicktime.std.sg.SGVideoChannel, a device
 * stand-in: the camera's frames come from the image file named by the system
 * property quicktime.camera, read anew at each grab and scaled to the bounds.
 * Without that property there is no camera.
 */
package quicktime.std.sg;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import quicktime.QTException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;

public class SGVideoChannel {

	final String file = System.getProperty("quicktime.camera");
	int width, height;

	public SGVideoChannel(SequenceGrabber grabber) throws QTException {
		if (file == null)
			throw new QTException("pas de caméra (propriété quicktime.camera)");
		grabber.channel = this;
	}

	public void setBounds(QDRect bounds) {
		width = bounds.getWidth();
		height = bounds.getHeight();
	}

	void grab(QDGraphics gWorld) {
		BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		try {
			frame.createGraphics().drawImage(ImageIO.read(new File(file)), 0, 0, width, height, null);
		} catch (IOException e) {
			return; // the file is being written: the last frame stays
		}
		int[] rgb = frame.getRGB(0, 0, width, height, null, 0, width);
		gWorld.getPixMap().getPixelData().copyFromArray(0, rgb, 0, rgb.length);
	}
}
