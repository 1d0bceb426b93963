/*
 * Drives WebCamConfExpo through its own event handlers on generated 64×48 PNG pictures, checking
 * the images and fields it exposes. Setup writes a camera picture, points the quicktime.camera
 * property at it, builds one shared instance and turns its animation off; the tests then share
 * that instance and run in name order. Helpers fire item, action and mouse events directly, answer
 * modal file dialogs from a background thread, and poll with until, because the deformed image
 * appears some time after the change that causes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** What WebCamConfExpo offers its user, started as main does, on 64×48 images. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebCamConfExpoTest {

	static final int W = 64, H = 48;
	/**
	 * Relative to the working folder, which answer sets as the dialog directory, so these paths
	 * resolve there.
	 */
	static final File dir = new File("target/pictures");
	static File camera;
	static WebCamConfExpo app;

	@BeforeClass
	public static void startWithCamera() throws Exception {
		dir.mkdirs();
		camera = picture("camera.png", 0);
		// Set before start(), since the video channel reads this property when it is made.
		System.setProperty("quicktime.camera", camera.getPath());
		app = start();
		item(app, "Animation"); // on at start: off for the tests
	}

	static WebCamConfExpo start() {
		Frame f = new Frame();
		f.setVisible(true);
		WebCamConfExpo cm = new WebCamConfExpo();
		f.add(cm);
		cm.init(W, H);
		f.pack();
		return cm;
	}

	/**
	 * Red is 3x, green 5y and blue k, so pictures differ by k; with k = 0, pixel (10, 4) is
	 * 0x1E1400, and the largest values, 189 and 235, still fit a byte.
	 */
	static File picture(String name, int k) throws IOException {
		BufferedImage b = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < W; x++)
			for (int y = 0; y < H; y++)
				b.setRGB(x, y, x * 3 << 16 | y * 5 << 8 | k);
		File f = new File(dir, name);
		ImageIO.write(b, "png", f);
		return f;
	}

	/**
	 * The tests count on a repeated call with the same label switching the option back, as
	 * decorationsSwitchTheFrame checks.
	 */
	static void item(WebCamConfExpo cm, String label) {
		cm.itemStateChanged(new ItemEvent(new Checkbox(label), ItemEvent.ITEM_STATE_CHANGED, label,
				ItemEvent.SELECTED));
	}

	/** Presses the control panel's button of that label. */
	static void button(String label) {
		// Looks at the top-level components and one level into each Panel only; a label that is
		// not found does nothing and raises no error.
		for (Component p : app.getComponents())
			for (Component b : p instanceof Panel ? ((Panel) p).getComponents() : new Component[] { p })
				if (b instanceof Button && ((Button) b).getLabel().equals(label))
					b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
	}

	static void type(String function) {
		app.expression.setText(function);
		// The event's source is the expression field, as when Enter is pressed there.
		app.actionPerformed(new ActionEvent(app.expression, ActionEvent.ACTION_PERFORMED, function));
	}

	/** Answers the next file dialogs with files, paths below the working folder. */
	static void answer(File... files) {
		// Started before the call that opens the dialog, which blocks until it is hidden; every
		// 100 ms the next visible FileDialog gets the next file, and the thread ends once each
		// file is used.
		new Thread(() -> {
			for (int k = 0; k < files.length;)
				try {
					Thread.sleep(100);
					for (Window w : Window.getWindows())
						if (w instanceof FileDialog && w.isVisible()) {
							FileDialog d = (FileDialog) w;
							// AWT's own dialog sets the working folder again when hidden
							d.setDirectory(System.getProperty("user.dir") + File.separator);
							// A path relative to the directory set above.
							d.setFile(files[k].getPath());
							d.setVisible(false);
							k++;
							break;
						}
				} catch (Exception e) {
					// not ready yet
				}
		}).start();
	}

	/**
	 * At most 400 polls 50 ms apart, about 20 s, before the test fails.
	 */
	static void until(BooleanSupplier ok) throws InterruptedException {
		for (int i = 0; !ok.getAsBoolean(); i++) {
			assertTrue("délai dépassé", i < 400);
			Thread.sleep(50);
		}
	}

	static boolean same(BufferedImage a, BufferedImage b) {
		if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight())
			return false;
		for (int x = 0; x < a.getWidth(); x++)
			for (int y = 0; y < a.getHeight(); y++)
				if (a.getRGB(x, y) != b.getRGB(x, y))
					return false;
		return true;
	}

	/** Whether the deformed pixel (x, y) is close to the original pixel (u, v). */
	static boolean near(int x, int y, int u, int v) {
		// Compares blue, green and red at shifts 0, 8 and 16, each within 8; alpha is ignored.
		int a = app.finalBuff.getRGB(x, y), b = app.originalBuff.getRGB(u, v);
		for (int s = 0; s < 24; s += 8)
			if (Math.abs((a >> s & 255) - (b >> s & 255)) > 8)
				return false;
		return true;
	}

	static boolean identity() {
		return same(app.finalBuff, app.originalBuff);
	}

	@Test
	public void animationChangesTheFunctionOnlyWhenOn() throws Exception {
		item(app, "Animation");
		String first = app.expression.getText();
		until(() -> !app.expression.getText().equals(first));
		item(app, "Animation");
		// Lets a pending animation step land before the 500 ms in which the text must stay the
		// same.
		Thread.sleep(300);
		String last = app.expression.getText();
		Thread.sleep(500);
		assertEquals(last, app.expression.getText());
	}

	@Test
	public void cameraPictureIsShownAndDeformed() throws Exception {
		assertTrue(same(app.originalBuff, ImageIO.read(camera)));
		assertTrue(app.originalL.isShowing());
		assertEquals(W, app.originalL.getWidth());
		type("z");
		until(WebCamConfExpoTest::identity);
		File next = picture("next.png", 100);
		// An atomic move, so a camera read sees the old picture or the new one, never a partial
		// file.
		Files.move(next.toPath(), camera.toPath(), StandardCopyOption.ATOMIC_MOVE);
		BufferedImage seen = ImageIO.read(camera);
		until(() -> same(app.originalBuff, seen) && identity());
	}

	@Test
	public void withoutCameraAnImageIsAsked() throws Exception {
		// With no camera start() asks for an image, so the answer is queued first; the property is
		// restored straight after so later tests keep the camera.
		System.clearProperty("quicktime.camera");
		File f = picture("loaded.png", 50);
		answer(f);
		WebCamConfExpo cm = start();
		System.setProperty("quicktime.camera", camera.getPath());
		// No polling: the loaded image is in place when start() returns.
		assertTrue(same(cm.originalBuff, ImageIO.read(f)));
		until(() -> cm.finalBuff != null && cm.finalBuff.getWidth() == W);
	}

	@Test
	public void loadedImageIsShownAndDeformed() throws Exception {
		File f = picture("other.png", 200);
		File big = new File(dir, "big.png");
		// 4000 × 2600 = 10,400,000 pixels.
		ImageIO.write(new BufferedImage(4000, 2600, BufferedImage.TYPE_BYTE_BINARY), "png", big);
		answer(big, f); // more than 10,000,000 pixels: another image is asked
		button("Charger une image à déformer");
		assertTrue(same(app.originalBuff, ImageIO.read(f)));
		assertTrue(app.originalL.isShowing());
		assertEquals(W, app.originalL.getWidth());
		app.expression.setText("2 z"); // run() goes on deforming
		until(() -> near(40, 28, 48, 32));
	}

	@Test
	public void typedFunctionDeformsOrGivesIdentity() throws Exception {
		// -z/2, with jtem's Pi, log (natural) and implicit product
		type("exp(log(z/2)+i Pi)");
		// The points agree with -z/2 about the centre (32, 24): offset (16, 8) goes to (-8, -4),
		// and (-16, -16) goes to (8, 8).
		until(() -> near(48, 32, 24, 20) && near(16, 8, 40, 32));
		// Text that does not parse.
		type("sin(");
		until(WebCamConfExpoTest::identity);
	}

	@Test
	public void presetButtonsSetTheFunction() throws Exception {
		button("2 z");
		assertEquals("2 z", app.expression.getText());
		until(() -> near(40, 28, 48, 32));
		button("Fraction");
		assertEquals("((z-0.5)/(z+0.5))^2", app.expression.getText());
	}

	@Test
	public void sizeFieldsGiveTheOutputSize() throws Exception {
		// Each row is the typed width and height, then the expected size; zero, negative or
		// non-numeric input gives 800×600, and the last row restores 64×48 for later tests.
		for (String[] s : new String[][] { { "32", "24", "32", "24" }, { "0", "24", "800", "600" },
				{ "-32", "24", "800", "600" }, { "32", "abc", "800", "600" }, { "" + W, "" + H, "" + W, "" + H } }) {
			app.width.setText(s[0]);
			app.height.setText(s[1]);
			app.actionPerformed(new ActionEvent(app.width, ActionEvent.ACTION_PERFORMED, ""));
			until(() -> app.finalBuff.getWidth() == Integer.parseInt(s[2])
					&& app.finalBuff.getHeight() == Integer.parseInt(s[3]));
		}
	}

	@Test
	public void saveWritesTheDeformedImageAsJpeg() throws Exception {
		type("z");
		until(WebCamConfExpoTest::identity);
		File f = new File(dir, "saved.jpg");
		answer(f);
		button("Sauvegarder l'image déformée");
		BufferedImage saved = ImageIO.read(f);
		assertEquals(W, saved.getWidth());
		assertEquals(H, saved.getHeight());
		long diff = 0;
		for (int x = 0; x < W; x++)
			for (int y = 0; y < H; y++)
				for (int s = 0; s < 24; s += 8)
					diff += Math.abs((saved.getRGB(x, y) >> s & 255) - (app.finalBuff.getRGB(x, y) >> s & 255));
		// Keeps the mean difference below 4 per channel, a bound of 36,864 for JPEG loss.
		assertTrue(diff < W * H * 3 * 4);
	}

	@Test
	public void decorationsSwitchTheFrame() {
		boolean was = app.finalF.isUndecorated();
		item(app, "Décorations");
		assertNotEquals(was, app.finalF.isUndecorated());
		item(app, "Décorations");
		assertEquals(was, app.finalF.isUndecorated());
	}

	@Test
	public void draggedPointAndItsImageMove() throws Exception {
		type("z");
		// Presses at the centre (32, 24), then drags to (40, 28).
		mouse(MouseEvent.MOUSE_PRESSED, W / 2, H / 2);
		mouse(MouseEvent.MOUSE_DRAGGED, 40, 28);
		mouse(MouseEvent.MOUSE_RELEASED, 40, 28);
		assertEquals(40, app.z_start.getX(), 0);
		assertEquals(28, app.z_start.getY(), 0);
		// With the function z the point's image is the point itself, up to rounding.
		assertEquals(40, app.fz_start.getX(), 1e-9);
		assertEquals(28, app.fz_start.getY(), 1e-9);
		mouse(MouseEvent.MOUSE_MOVED, 40, 28);
		assertTrue(app.finalT.getToolTipText().startsWith("z0 = +0"));
		// one handler, however many images were computed
		assertEquals(1, Arrays.stream(app.finalT.getMouseListeners())
				.filter(l -> l instanceof WebCamConfExpo.MouseHandlers).count());
	}

	static void mouse(int id, int x, int y) {
		// Button 1 held, one click, no popup trigger.
		app.finalT.dispatchEvent(new MouseEvent(app.finalT, id, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false));
	}
}
