/*
 * Grabs camera frames into an offscreen QuickTime graphics world and shows them in a Swing
 * component. The constructor sets up the grabber, its video channel and an RGB image of the same
 * size. startPreviewing then runs a thread that idles the grabber, copies the pixels into the
 * image's backing array and repaints the view.
 */
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.swing.JComponent;

import quicktime.QTException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.sg.SGVideoChannel;
import quicktime.std.sg.SequenceGrabber;

/** Live camera picture, through QuickTime's sequence grabber. */
public class LiveCam {

	/** Last grabbed frame, refreshed in place. */
	public BufferedImage image;

	QDRect bounds;
	QDGraphics gWorld;
	SequenceGrabber grabber;

	final JComponent view = new JComponent() {
		private static final long serialVersionUID = 1L;

		public void paintComponent(Graphics g) {
			g.drawImage(image, 0, 0, null);
		}
	};

	/** @throws QTException when there is no camera */
	public LiveCam(int width, int height) throws QTException {
		bounds = new QDRect(width, height);
		gWorld = new QDGraphics(bounds);
		grabber = new SequenceGrabber();
		grabber.setGWorld(gWorld);
		SGVideoChannel channel = new SGVideoChannel(grabber);
		channel.setBounds(bounds);
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	}

	public QDRect getImageSize() {
		return bounds;
	}

	public void startPreviewing() {
		grabber.startPreview();
		// The loop writes this backing array directly, so the same image object changes in place
		// and the view draws it without any new image being made.
		final int[] rgb = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
		new Thread() {
			public void run() {
				while (true) {
					grabber.idle();
					gWorld.getPixMap().getPixelData().copyToArray(0, rgb, 0, rgb.length);
					view.repaint();
					try {
						// A 40 ms pause gives roughly 25 refreshes a second. An interrupt ends the
						// thread.
						Thread.sleep(40);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}.start();
	}

	public JComponent buildSwingCameraView() {
		return view;
	}
}
