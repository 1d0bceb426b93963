/*
 * Warps a source picture, taken from a webcam view or a loaded file, through a complex function
 * typed as an expression, and shows the result in a second window. For each output pixel,
 * fromPoint turns the pixel into a complex z and value evaluates f(z). modBack then maps f(z) to
 * source pixel coordinates and folds it into the source rectangle, so the source tiles the plane,
 * and moyenne blends four neighbouring source pixels. A background thread calls computeImage in a
 * loop and, with animation on, steps through preset expressions. Draggable markers z0 and z1 on
 * the output have their images under f drawn on the source.
 */
import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import de.jtem.mathExpr.ExpressionConfiguration;
import de.jtem.mathExpr.evaluator.Variable;
import de.jtem.mathExpr.evaluator.complexEvaluator.ComplexType;
import de.jtem.mfc.field.Complex;

import java.applet.Applet;
import java.awt.BasicStroke;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.RenderingHints;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.event.MouseInputAdapter;

import quicktime.QTException;
import quicktime.QTSession;

/**
 * Acts both as the control-panel applet and as the Runnable of the render thread, and listens to
 * its own buttons, text fields and checkboxes.
 */
public class WebCamConfExpo extends Applet implements ActionListener,
		Runnable, ItemListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Stroke width in pixels for the marker circles.
	 */
	public static final int thickness = 2;

	/**
	 * Source pixels sampled by computeImage: either the camera's image or an RGB copy of a loaded
	 * picture.
	 */
	BufferedImage originalBuff;
	/**
	 * Source size in pixels; it stays 0 until a camera or picture is set up, and computeImage
	 * draws nothing while either side is 0.
	 */
	int x0, y0;
	/**
	 * Window showing the source picture with the images f(z0) and f(z1).
	 */
	final JFrame originalF = new JFrame("Espace d'arrivée");
	/**
	 * Window showing the warped output with the draggable markers.
	 */
	final JFrame finalF = new JFrame(
			"Espace de départ (bougez les points rouge et bleu)");

	/**
	 * Warped output, reallocated by computeImage only when the requested size changes.
	 */
	BufferedImage finalBuff;
	/**
	 * Output size in pixels, read again from the size fields on every frame.
	 */
	int x1, y1;

	/**
	 * Pixel positions of the two output markers; each Marker keeps a reference to its point and
	 * moves it in place.
	 */
	Point2D.Double z_Start = new Point2D.Double();
	Point2D.Double z_End = new Point2D.Double();

	/**
	 * Red start marker and blue end marker, dragged on the output overlay.
	 */
	Marker z_start = new Marker(z_Start);
	Marker z_end = new Marker(z_End);
	/** control point image of zStart. */
	Point2D.Double fz_Start = new Point2D.Double();
	/**
	 * Marks the folded image of the start point on the source overlay; it is moved only by
	 * moveStartPoint.
	 */
	Marker fz_start = new Marker(fz_Start);

	/** control point image of zEnd. */
	Point2D.Double fz_End = new Point2D.Double();
	/**
	 * Marks the folded image of the end point on the source overlay; it is moved only by
	 * moveEndPoint.
	 */
	Marker fz_end = new Marker(fz_End);

	/**
	 * Output stack: the overlay added at index 0 paints above the image label at index 1.
	 */
	JLayeredPane layeredPaneF;
	JLabel finalL; // Final image, update on each action
	JLabel finalT; // Decoration
	JPanel finalPanel;

	JLayeredPane layeredPaneO; // Original image
	Component originalL; // eventuelle image chargée ou préférée à la webcam
	JLabel originalT; // Decoration majeure : les deux points hors de l'image
						// !
	JPanel originalPanel;

	/**
	 * One icon reused for every frame; computeImage swaps its image and sets it again on finalL.
	 */
	final ImageIcon finalImage = new ImageIcon();
	BufferedImage originalImage;

	/**
	 * Parses and evaluates f over complex numbers; init defines the variable z on it before the
	 * first expression is set.
	 */
	public ExpressionConfiguration config = new ExpressionConfiguration(
			ComplexType.TYPE);

	public ExpressionConfiguration configPoly;

	/**
	 * expression holds f(z); width and height hold the output size and are parsed on each frame.
	 */
	TextField expression, width, height;
	/**
	 * Bound to the variable z in init, and also the value that value returns when evaluation
	 * fails.
	 */
	Complex z = new Complex();

	/** Use to inject the Point2D in the initial region. */
	Variable zVar;

	/** Evaluate the annoted expression (con) at complex point z_0. */
	public synchronized Complex value(ExpressionConfiguration con, Complex z_0) {
		// A fresh Complex is returned, so callers can keep it while later calls rebind zVar.
		Complex fz = new Complex();
		// Synchronized because the render thread and the mouse handlers both bind zVar and read
		// the result.
		zVar.setValue(z_0);
		try {
			fz.assign((Complex) con.evaluateExpression());
		} catch (Exception e) {
			// Any evaluation error yields the field z instead of an exception, so one failing
			// pixel does not stop the frame.
			fz.assign(z);
		}
		return fz;
	}

	/**
	 * Camera wrapper; its view becomes originalL and its image becomes the sampled source.
	 */
	private LiveCam lc;

	/**
	 * Replaces the source with a camera preview; any exception reaches init, which then asks for
	 * an image file.
	 */
	public void initWebcam(int x, int y) throws Exception {
		// Closing first lets a repeated call start a fresh session; a failed open is only printed,
		// and camera setup still proceeds.
		QTSession.close();
		try {
			QTSession.open();
		} catch (QTException qte) {
			qte.printStackTrace();
		}
		lc = new LiveCam(x, y);
		lc.startPreviewing();

		// The source size comes from the camera, not from the requested x and y.
		x0 = lc.getImageSize().getWidth();
		y0 = lc.getImageSize().getHeight();

		// The previous source view is removed so that only one sits under the overlay.
		if (originalL != null)
			layeredPaneO.remove(originalL);
		originalL = lc.buildSwingCameraView();
		originalL.setSize(x0, y0);
		originalL.setVisible(true);
		originalL.validate();
		layeredPaneO.add(originalL, 1);

		layeredPaneO.setBounds(100, 100, x0, y0);
		// computeImage samples from this image.
		originalBuff = lc.image;

	}

	/**
	 * Applet entry point with a 640 by 480 output.
	 */
	public void init() {
		init(640, 480);
	}

	public void init(int x, int y) {

		x1 = x;
		y1 = y;
		int hx = x >> 1;
		int hy = y >> 1; // point de référence : le centre

		// The start marker sits at the output centre, which fromPoint maps to 0. The end marker
		// sits three quarters across and a quarter down: for 640x480 that is pixel (480,120), i.e.
		// z = 0.5+0.375i.
		z_start.setLocation(hx, hy);

		z_end.setLocation(hx * 3 / 2, hy / 2);

		// z_0 and z_1 must match the markers before the first tooltip or evaluation.
		fromPoint(z_0, z_start);
		fromPoint(z_1, z_end);

		finalF.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		finalF.setBounds(0, -20, x0, y0);
		finalF.setAlwaysOnTop(true);
		finalPanel = new JPanel();

		layeredPaneF = new JLayeredPane();
		finalL = new JLabel(finalImage);
		// The overlay at index 0 paints above the image label at index 1.
		finalT = new FinalCurve();
		layeredPaneF.add(finalL, 1);
		layeredPaneF.add(finalT, 0);
		finalPanel.add(layeredPaneF);
		finalF.setContentPane(finalPanel);
		finalF.setVisible(true);

		originalF.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		originalPanel = new JPanel();

		layeredPaneO = new JLayeredPane();
		originalT = new OriginalCurve();
		// The camera is tried first; on any failure the user picks an image file, and either way
		// x0 and y0 are set before the overlay is sized below.
		try {
			initWebcam(x, y);
		} catch (Exception e) {
			System.out.println("Pas de webcam détectée");
			e.printStackTrace();
			loadImage();
		}
		originalT.setSize(x0, y0);
		layeredPaneO.add(originalT, 0);
		layeredPaneO.setSize(x0, y0);
		originalF.add(layeredPaneO);

		originalF.setAlwaysOnTop(true);
		originalF.setBounds(0, 500, x0, y0);
		originalF.setVisible(true);
		originalF.validate();

		// Twelve rows, one per control row added below.
		this.setLayout(new GridLayout(12, 1));

		Button buttonL = new Button("Charger une image à déformer");
		buttonL.addActionListener(this);
		add(buttonL);

		Panel expPanel = new Panel();
		expPanel.add(new Label("f(z)="));

		// Preset expressions for the animation, played in this order, each held for repet frames.
		int i = 0; // on se met au début
		// The animation index wraps at funcs.length.
		funcs = new String[156];
		funcs[i++] = "z";
		funcs[i++] = "1.5*z";
		funcs[i++] = "2*z";
		funcs[i++] = "1.5*z";
		funcs[i++] = "z";
		funcs[i++] = "0.75*z";

		funcs[i++] = "z/2";
		funcs[i++] = "z/4";
		funcs[i++] = "z/16";
		funcs[i++] = "-z/16";
		funcs[i++] = "-z/4";
		funcs[i++] = "-z/2";
		funcs[i++] = "-z";
		funcs[i++] = "-2*z";
		funcs[i++] = "2*exp(5*i*Pi/6)*z";
		funcs[i++] = "1.5*exp(2*i*Pi/3)*z";
		funcs[i++] = "i*z";
		funcs[i++] = "exp(i*Pi/3)*z";
		funcs[i++] = "(1+i)*z";
		funcs[i++] = "2*exp(i*Pi/6)*z";
		funcs[i++] = "2*z";

		funcs[i++] = "2*(z^1.125)";
		funcs[i++] = "2*(z^1.25)";
		funcs[i++] = "2*(z^1.325)";
		funcs[i++] = "2*(z^1.5)";
		funcs[i++] = "2*(z^1.75)";
		funcs[i++] = "2*z^2";
		funcs[i++] = "2*z^2";
		funcs[i++] = "2*(z^2.25)";
		funcs[i++] = "2*(z^2.5)";
		funcs[i++] = "2*(z^2.75)";
		funcs[i++] = "2*(z^3)";
		funcs[i++] = "2*(z^3)";
		funcs[i++] = "2*(z^3.5)";
		funcs[i++] = "2*(z^4)";
		funcs[i++] = "2*(z^4.5)";
		funcs[i++] = "2*(z^5)";
		funcs[i++] = "2*(z^7)";
		funcs[i++] = "2*(z^9)";
		funcs[i++] = "2*(z^8)";
		funcs[i++] = "2*(z^6)";
		funcs[i++] = "2*(z^3)";
		funcs[i++] = "2*(z^2.5)";
		funcs[i++] = "2*(z^2)";
		funcs[i++] = "2*(z^1.5)";
		funcs[i++] = "2*z";
		funcs[i++] = "2*(z^0.875)";
		funcs[i++] = "2*(z^0.75)";
		funcs[i++] = "2*(z^0.666)";
		funcs[i++] = "2*(z^0.5)";
		funcs[i++] = "2*(z^0.4)";
		funcs[i++] = "2*(z^0.333)";
		funcs[i++] = "2*(z^0.25)";
		funcs[i++] = "2*(z^0.125)";
		funcs[i++] = "2/(z^0.125)";
		funcs[i++] = "2/(z^0.25)";
		funcs[i++] = "2/(z^0.333)";
		funcs[i++] = "2/(z^0.5)";
		funcs[i++] = "2/(z^0.75)";
		funcs[i++] = "2/z";

		funcs[i++] = "1.5/z";
		funcs[i++] = "1/z";
		funcs[i++] = "0.7/z";
		funcs[i++] = "0.3/z";
		funcs[i++] = "0.16/z";
		funcs[i++] = "0.08/z";
		funcs[i++] = "0.16/z";
		funcs[i++] = "0.3/z";
		funcs[i++] = "0.7/z";
		funcs[i++] = "1/z";
		funcs[i++] = "2/z";
		funcs[i++] = "4/z";
		funcs[i++] = "2/z";
		funcs[i++] = "1/z";
		funcs[i++] = "0.5/z";
		funcs[i++] = "0.5/(z-0.25)";
		funcs[i++] = "0.375/(z-0.5)";
		funcs[i++] = "0.25/(z-0.75)";
		funcs[i++] = "0.125/(z-1)";

		funcs[i++] = "0.5/(4*z^2-4)";
		funcs[i++] = "0.51/(4*z^2-2)";
		funcs[i++] = "0.51/(4*z^2-1)";
		funcs[i++] = "0.51/(4*z^2-0.5)";
		funcs[i++] = "0.51/(4*z^2-0.25)";
		funcs[i++] = "0.51/(4*z^2-0.125)";
		funcs[i++] = "0.51/(4*z^2)";
		funcs[i++] = "0.251/(4*z^2)";
		funcs[i++] = "0.1251/(4*z^2)";
		funcs[i++] = "0.251/(4*z^2)";
		funcs[i++] = "0.51/(4*z^2)";
		funcs[i++] = "1/(4*z^2)";
		funcs[i++] = "2/(4*z^2)";
		funcs[i++] = "-5*(z^3/3-z/4)/2";

		funcs[i++] = "2*z^4+4*(1-i)*z^3/3-(1+i)*z^2-z";
		funcs[i++] = "exp(9*z)";
		funcs[i++] = "exp(8*z)";
		funcs[i++] = "exp(7*z)";
		funcs[i++] = "exp(Pi*z)";
		funcs[i++] = "exp(Pi*(1+i)*z/1.414)";
		funcs[i++] = "exp(Pi*i*z)";
		funcs[i++] = "exp(-Pi*i*z)";

		funcs[i++] = "cos(z*Pi)";
		funcs[i++] = "1-(z*Pi)^2/2+(z*Pi)^4/24+(z*Pi)^6/720-(z*Pi)^8/40320";
		funcs[i++] = "cos(z*Pi)";
		funcs[i++] = "exp(Pi*i*z)";
		funcs[i++] = "exp(-Pi*i*z)";

		funcs[i++] = "sin(z*Pi)";
		funcs[i++] = "(z*Pi)-(z*Pi)^3/6+(z*Pi)^5/120-(z*Pi)^7/5040";
		funcs[i++] = "sin(z*Pi)";
		funcs[i++] = "exp(Pi*i*z)";

		funcs[i++] = "(sin(z*Pi))/(cos(z*Pi))";
		funcs[i++] = "z*Pi+(z*Pi)^3/3+2*(z*Pi)^5/15+17*(z*Pi)^7/315";
		funcs[i++] = "(sin(z*Pi))/(cos(z*Pi))";
		funcs[i++] = "exp(Pi*i*z)";
		funcs[i++] = "exp(Pi*(1+i)*z)";

		funcs[i++] = "exp(7*z)";
		funcs[i++] = "1+7*z+49*z^2/2";

		funcs[i++] = "8*log(z)*(240/320)/(Pi)";
		funcs[i++] = "8*log(z)*2*(240/320)/(Pi)";
		funcs[i++] = "8*log(z)*4*(240/320)/(Pi)";
		funcs[i++] = "8*log(z)*2*(240/320)/(Pi)";
		funcs[i++] = "8*log(z)*(240/320)/(Pi)";

		funcs[i++] = "8*log(z)*(240/320+i/3)/(Pi)";
		funcs[i++] = "8*log(z)*(240/320+2*i/3)/(Pi)";
		funcs[i++] = "8*log(z)*(240/320+i)/(Pi)";
		funcs[i++] = "8*log(z)*(240/320+1.5*i)/(Pi)";
		funcs[i++] = "8*log(z)*(240/320+2*i)/(Pi)";
		funcs[i++] = "8*log(z)*(240/320+3*i)/(Pi)";
		funcs[i++] = "8*log(z)*(240/320+2*i)/(Pi)";
		funcs[i++] = "8*log(z)*(240/320+1.5*i)/(Pi)";
		funcs[i++] = "8*log(z)*(240/320+i)/(Pi)";
		funcs[i++] = "8*log(z)*(240/320+0.5*i)/(Pi)";
		funcs[i++] = "8*log(z)*(240/320)/(Pi)";
		funcs[i++] = "8*log(z)*(240/320-0.5*i)/(Pi)";
		funcs[i++] = "8*log(z)*(240/320-i)/(Pi)";
		funcs[i++] = "8*log(z)*(240/320-1.5*i)/(Pi)";
		funcs[i++] = "8*log(z)*(240/320-2*i)/(Pi)";
		funcs[i++] = "8*log(z)*(240/320-3*i)/(Pi)";

		funcs[i++] = "6*(log(z))*(240/320-3*i)/(Pi)";
		funcs[i++] = "4*(log(z))*(240/320-3*i)/(Pi)";
		funcs[i++] = "2*(log(z))*(240/320-3*i)/(Pi)";
		funcs[i++] = "(log(z))*(240/320-3*i)/(Pi)";
		funcs[i++] = "(log(z-1/2)+log(z))*(240/320-3*i)/(Pi)";
		funcs[i++] = "(log(z-1/2)+log(z+1/2)+log(z))*(240/320-3*i)/(Pi)";
		funcs[i++] = "(log(z-1/2)+log(z+1/2)+log(z-i/2)+log(z))*(240/320-3*i)/(Pi)";
		funcs[i++] = "(log(z-1/2)+log(z+1/2)+log(z-i/2)+log(z+i/2)+log(z))*(240/320-3*i)/(Pi)";
		funcs[i++] = "(log(z-1/2)+log(z+1/2)+log(z-i/2)+log(z+i/2))*(240/320-3*i)/(Pi)";
		funcs[i++] = "(log(z-1/2)+log(z+1/2)+log(z-i/2)+log(z+i/2)-log(z))*(240/320-3*i)/(Pi)";
		funcs[i++] = "8*log(z)*240/(Pi*320)";
		funcs[i++] = "8*((z-1)-(z-1)^2/2+(z-1)^3/3+(z-1)^4/4-(z-1)^5/5+(z-1)^6/6-(z-1)^7/7)*240/(Pi*320)";
		funcs[i++] = "8*log(z)*240/(Pi*320)";

		// singularités essentielles

		funcs[i++] = "exp(7/z)";
		funcs[i++] = "exp(10/z)";
		funcs[i++] = "exp(20/z)";
		funcs[i++] = "exp(40/z)";
		funcs[i++] = "exp(80/z)";

		// Initial function shown before the animation replaces it.
		expression = new TextField("sin(z*Pi)", 30);
		expression.addActionListener(this);

		expPanel.add(expression);
		add(expPanel);

		// z must be defined before setExpression so the parser knows the variable.
		zVar = config.defineVariable("z", z, ComplexType.TYPE);
		config.setExpression(expression.getText());

		Panel simple = new Panel();

		// The labels of these buttons contain z, and actionPerformed uses them as the expression
		// as they stand.
		Button id = new Button("z");
		id.addActionListener(this);
		simple.add(id);

		Button dz = new Button("2 z");
		dz.addActionListener(this);
		simple.add(dz);

		Button mz = new Button("-z");
		mz.addActionListener(this);
		simple.add(mz);

		Button iz = new Button("i z");
		iz.addActionListener(this);
		simple.add(iz);

		Button irz = new Button("(1+i) z");
		irz.addActionListener(this);
		simple.add(irz);

		add(simple);

		Panel simple2 = new Panel();
		Button z2 = new Button("z^2");
		z2.addActionListener(this);
		simple2.add(z2);

		Button z3 = new Button("z^3");
		z3.addActionListener(this);
		simple2.add(z3);

		Button inv = new Button("1/z");
		inv.addActionListener(this);
		simple2.add(inv);

		Button bip = new Button("bipole");
		bip.addActionListener(this);
		simple2.add(bip);

		add(simple2);

		Panel poly = new Panel();

		Button poly1 = new Button("Poly1");
		poly1.addActionListener(this);
		poly.add(poly1);

		Button poly2 = new Button("Poly2");
		poly2.addActionListener(this);
		poly.add(poly2);

		Button inv2 = new Button("1/z^2");
		inv2.addActionListener(this);
		poly.add(inv2);

		Button frac = new Button("Fraction");
		frac.addActionListener(this);
		poly.add(frac);

		add(poly);

		Panel transc = new Panel();

		Button exp = new Button("exp");
		exp.addActionListener(this);
		transc.add(exp);

		Button log = new Button("log");
		log.addActionListener(this);
		transc.add(log);

		Button spirale1 = new Button("spirale1");
		spirale1.addActionListener(this);
		transc.add(spirale1);

		Button spirale2 = new Button("spirale2");
		spirale2.addActionListener(this);
		transc.add(spirale2);

		Button spirale3 = new Button("spirale3");
		spirale3.addActionListener(this);
		transc.add(spirale3);

		add(transc);

		Panel taylor = new Panel();

		Button taylor_exp = new Button("Taylor exp");
		taylor_exp.addActionListener(this);
		taylor.add(taylor_exp);

		Button taylor_log = new Button("Taylor log");
		taylor_log.addActionListener(this);
		taylor.add(taylor_log);

		Button prod_exp = new Button("Prod exp");
		prod_exp.addActionListener(this);
		taylor.add(prod_exp);

		add(taylor);

		Panel circ = new Panel();

		Button cos = new Button("cos");
		cos.addActionListener(this);
		circ.add(cos);

		Button sin = new Button("sin");
		sin.addActionListener(this);
		circ.add(sin);

		Button tan = new Button("tan");
		tan.addActionListener(this);
		circ.add(tan);

		add(circ);

		Panel taylCirc = new Panel();

		Button tay_cos = new Button("Taylor cos");
		tay_cos.addActionListener(this);
		taylCirc.add(tay_cos);

		Button tay_sin = new Button("Taylor sin");
		tay_sin.addActionListener(this);
		taylCirc.add(tay_sin);

		Button tay_tan = new Button("Taylor tan");
		tay_tan.addActionListener(this);
		taylCirc.add(tay_tan);

		add(taylCirc);

		Panel taille = new Panel();
		taille.add(new Label("Taille: "));
		// The leading space is removed by trim when the field is parsed.
		width = new TextField(" " + x);
		height = new TextField(" " + y);
		taille.add(width);
		taille.add(height);
		width.addActionListener(this);
		height.addActionListener(this);
		add(taille);

		Button buttonS = new Button("Sauvegarder l'image déformée");

		buttonS.addActionListener(this);
		add(buttonS);

		Panel tog = new Panel();

		// switchDecorations at the end of init flips isDeco once, so the output window starts
		// borderless and maximised.
		Checkbox decorations = new Checkbox("Décorations");
		decorations.addItemListener(this);
		tog.add(decorations);

		Checkbox visible = new Checkbox("Points");
		visible.setState(isPointVisible);
		visible.addItemListener(this);
		tog.add(visible);

		Checkbox animation = new Checkbox("Animation");
		animation.setState(isAnimation);
		animation.addItemListener(this);
		tog.add(animation);

		add(tog);
		resize(getPreferredSize());

		// Render once so finalBuff and the parsed expression exist before the markers are
		// evaluated, then place f(z0) and f(z1) on the source.
		computeImage();

		moveStartPoint();

		moveEndPoint();

		switchDecorations();

		// The render thread starts only after every field it reads is set.
		Thread tr = new Thread(this);
		tr.start();

	}

	/**
	 * Renders forever with no pause; each pass holds the applet's lock, so handlers calling
	 * synchronized methods run between frames.
	 */
	public void run() {
		while (true)
			computeImage();
	}

	/**
	 * Writes the current output as a JPEG to a file chosen in a save dialog.
	 */
	public void saveImage() {
		FileDialog dlg = new FileDialog(finalF, "Image déformée (jpg)",
				FileDialog.SAVE);
		dlg.setVisible(true);
		// Directory and file name are joined exactly as the dialog returns them.
		String fileout = dlg.getDirectory() + dlg.getFile();

		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(fileout));
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		}
		JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);

		JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(finalBuff);

		int quality = 95;
		// quality / 100.0f gives 0.95; false means baseline quantization tables are not forced.
		param.setQuality(quality / 100.0f, false);
		encoder.setJPEGEncodeParam(param);
		try {
			encoder.encode(finalBuff);
		} catch (ImageFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Hides the source window while the dialog is open; loadImage shows it again.
	 */
	private String popLoad() {
		originalF.setVisible(false);
		FileDialog dlg = new FileDialog(originalF, "Image à déformer",
				FileDialog.LOAD);
		dlg.setVisible(true);
		return dlg.getDirectory() + dlg.getFile();
	}

	/**
	 * Loads the image chosen by the user in a file dialog and shows it in
	 * {@link #originalF}.
	 */
	public synchronized void loadImage() {
		// Loads the chosen file through the toolkit, waits for it, and asks again until its size
		// is valid.
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Image image = null;

		String imgFile = popLoad();
		try {
			image = toolkit.createImage(imgFile);
		} catch (RuntimeException e1) {
			image = null;
		}
		// A zero size forces at least one pass through the loop.
		x0 = 0;
		y0 = 0;

		// A size is valid when both sides are positive and the area is at most 10,000,000 pixels.
		while (x0 < 0 || x0 * y0 <= 0 || x0 * y0 > 10000000) {
			MediaTracker mediaTracker = new MediaTracker(this);
			mediaTracker.addImage(image, 0);
			try {
				// Blocks until the toolkit finishes loading, so the width and height read below
				// are known.
				mediaTracker.waitForID(0);
			} catch (InterruptedException ie) {
				System.err.println(ie);
			}

			if (image != null) {
				x0 = image.getWidth(null);
				y0 = image.getHeight(null);
			}

			// no image returned, or too big ?
			if (x0 <= 0 || x0 * y0 <= 0 || x0 * y0 > 10000000) {
				// An invalid picture asks the user again through a recursive call; once that call
				// has loaded a valid picture, this one shows the window and returns. If the
				// recursive call throws, a fixed remote picture is fetched and the loop waits for
				// it.
				try {
					try {
						loadImage();
						originalF.pack();
						originalF.setVisible(true);
						return;
					} catch (Exception e1) {
						image = toolkit
								.createImage(new URL(
										"http://images.example/IMG/jpg/frise320x240.jpg"));
						x0 = image.getWidth(null);
						y0 = image.getHeight(null);
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}

			}

		}

		// Copies into an RGB buffer so getRGB in computeImage reads packed 0xRRGGBB ints at fixed
		// coordinates.
		originalBuff = new BufferedImage(x0, y0, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics2D = originalBuff.createGraphics();
		graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics2D.drawImage(image, 0, 0, null);

		if (x0 > 0 && y0 > 0) {

			originalImage = originalBuff;
			layeredPaneO.setPreferredSize(new Dimension(x0, y0));
			if (originalL != null)
				layeredPaneO.remove(originalL);
			// Replaces the camera view or the previous picture.
			originalL = new JLabel(new ImageIcon(originalImage));
			originalL.setBounds(0, 0, x0, y0);
			layeredPaneO.add(originalL, 1);
			originalT.setBounds(0, 0, x0, y0);
			originalT.setBackground(Color.BLACK);

			originalT.setBorder(BorderFactory.createTitledBorder("Camille"));

			// The source overlay gets only a motion listener, for cursor and tooltips, so its
			// markers follow f and cannot be dragged.
			MouseHandlers handler = new MouseHandlers();
			originalT.addMouseMotionListener(handler);

			originalPanel.add(layeredPaneO);
			originalF.setContentPane(originalPanel);
			originalF.pack();
			originalF.repaint();
			originalF.setVisible(true);
		}
	}

	/**
	 * Renders one output frame: each pixel is mapped to z, sent through f, folded back into the
	 * source, and filled by blending four source pixels.
	 */
	public synchronized void computeImage() {
		Complex z = new Complex();
		Complex fz = new Complex();

		if (x0 > 0 && y0 > 0) {

			try {
				// A bad number sets x1 to 0, so the check below falls back to the default size.
				x1 = Integer.parseInt(width.getText().trim());

				y1 = Integer.parseInt(height.getText().trim());
			} catch (NumberFormatException e) {
				x1 = 0;
			}

			// The output falls back to 800x600 when a side is not positive or the area exceeds
			// 4,000,000; the long cast keeps the product from overflowing int.
			if (x1 <= 0 || y1 <= 0 || (long) x1 * y1 > 4000000) {
				x1 = 800;
				y1 = 600;
			}
			if (finalBuff == null || finalBuff.getHeight() != y1
					|| finalBuff.getWidth() != x1) {
				finalBuff = new BufferedImage(x1, y1, BufferedImage.TYPE_INT_RGB);
			}

			// compteur counts frames; with repet 3 the expression advances every third frame,
			// replacing whatever was typed or picked.
			if (isAnimation && (compteur++) % repet == 0) {
				expression.setText(funcs[theFunc++]);
				theFunc %= funcs.length;

			}

			String str = expression.getText();
			try {
				// An unparsable expression renders as the identity z.
				config.setExpression(str);
			} catch (Exception e) {
				config.setExpression("z");
			}
			int x, y;
			for (x = 0; x < x1; x++)
				for (y = 0; y < y1; y++) {
					int r, i, r0, i0;
					double r_l, i_l;
					// The local z is filled here, and value then binds it to the parser variable.
					fromPoint(z, x, y);
					fz.assign(value(config, z));
					// After modBack, fz is a source pixel position. With a 640x480 source, an
					// 800x600 output and f = z, pixel (400,300) gives z = 0 and source (320,240).
					modBack(fz); // ne sort pas du domaine périodique
					r = (int) fz.re;
					i = (int) fz.im;
					r_l = fz.re - r; // r=floor(x)+r_l
					i_l = fz.im - i;
					// The neighbour lies on the side of the fraction's sign: r_l > 0 takes r+1,
					// otherwise r-1, wrapped modulo the size. E.g. fz = (10.25, 20.5) gives r=10,
					// i=20, r0=11, i0=21. A slightly negative re such as -0.5 gives r=0 and
					// r0=x0-1.
					r0 = (r + (r_l > 0 ? 1 : x0 - 1)) % x0;
					i0 = (i + (i_l > 0 ? 1 : y0 - 1)) % y0;
					try { // préférer ArrayIndexOutOfBounds à test peu efficace
						// Rows are blended first with weight |i_l|, then the two columns with
						// |r_l|; a pixel whose sample falls outside the source throws and keeps
						// its previous colour.
						finalBuff.setRGB(
								x,
								y,
								moyenne(
										moyenne(originalBuff.getRGB(r, i),
												originalBuff.getRGB(r, i0),
												Math.abs(i_l)), moyenne(
												originalBuff.getRGB(r0, i),
												originalBuff.getRGB(r0, i0),
												Math.abs(i_l)), Math.abs(r_l)));
					} catch (Exception e) {
						continue; // comptrôle affiche des zones noires
					}

				}
			finalImage.setImage(finalBuff); // doit changer en fonction de la
											// fenêtre
			layeredPaneF.setPreferredSize(new Dimension(x1, y1));

			finalL.setIcon(finalImage);

			finalL.setBounds(0, 0, x1, y1);
			finalT.setBounds(0, 0, x1, y1);
			finalT.setBorder(BorderFactory.createTitledBorder("Camille"));
			// Listeners are attached once, on the first rendered frame, which is also what makes
			// the output markers draggable.
			if (finalT.getMouseListeners().length == 0) {
				MouseHandlers handler = new MouseHandlers();

				finalT.addMouseListener(handler);
				finalT.addMouseMotionListener(handler);
			}
			finalPanel.add(layeredPaneF);

			// pack resizes the window to the current output size on every frame.
			finalF.pack();
			finalF.repaint();
		}
	}

	/**
	 * Complex positions of the markers (z_0, z_1) and their images under f before folding (fz_0,
	 * fz_1), shown in tooltips.
	 */
	Complex z_0 = new Complex(), z_1 = new Complex(), fz_0 = new Complex(), fz_1 = new Complex();

	/** Default location of marker at pixel (x,y). */
	public void fromPoint(Complex z, Marker m) {
		// Converts the marker's pixel centre using the output scale.
		fromPoint(z, m.getX(), m.getY());
	}

	/** Default location of pixel (x,y); (x1/2,y1/2) is 0+0i. */
	public void fromPoint(Complex z, double x, double y) {
		// Both axes are divided by half the output width, so x and y share one scale, and y is
		// flipped so up is positive imaginary. E.g. for 640x480, pixel (480,120) gives (160/320,
		// 120/320) = 0.5+0.375i.
		int hx1 = x1 >> 1;
		int hy1 = y1 >> 1;

		z.assign((x - hx1) / hx1, (hy1 - y) / hx1);
	}

	/** Inverse of {@link #fromPoint(Complex, double, double)}. */
	public void toPixel(Complex f) {
		// Scales by half the output width, conjugates to flip y back, then shifts to the source
		// centre. With f = z, one output pixel maps to one source pixel and the output centre maps
		// to the source centre.
		int hx0 = x0 >> 1;
		int hy0 = y0 >> 1;
		int hx1 = x1 >> 1;
		f.assignTimes(hx1);
		f.assignConjugate(); // rétablit la vision
		f.assignPlus(hx0, hy0);
	}

	/**
	 * Modular: bring the point back into the image source.
	 * 
	 * @return the factor removed by modular image
	 */
	public Complex modBack(Complex f) {
		// E.g. for a 640-wide source, re 700.3 folds to 60.3 and re -100.25 folds to 539.75.
		toPixel(f);
		Complex mB = subtractFactor(f);
		f.assignMinus(mB);
		return mB;
	}

	/**
	 * Allocating form of the method below.
	 */
	public Complex subtractFactor(Complex f) {
		Complex c = new Complex();
		subtractFactor(f, c);
		return c;
	}

	/**
	 * Gives the multiple of the source size to subtract on each axis; for negative coordinates it
	 * steps one further down than Java's truncating division. E.g. with x0=640, r=700 gives q_r=1
	 * (subtract 640), and r=-100 gives q_r=0, bumped to -1 (subtract -640).
	 */
	public void subtractFactor(Complex f, Complex result) {
		// Coordinates are truncated first, so a value in (-1,0) counts as 0 and is not shifted;
		// computeImage reaches its neighbour through the wrap in r0.
		int r = (int) f.re;
		int i = (int) f.im;
		int q_r = r / x0;
		int q_i = i / y0;
		if (q_r < 0 || (q_r == 0 && r < 0))
			q_r--;
		if (q_i < 0 || (q_i == 0 && i < 0))
			q_i--;
		result.assign(q_r * x0, q_i * y0);
	}

	/**
	 * Re-evaluates f at the start marker and places its folded image on the source overlay.
	 */
	public void moveStartPoint() {

		fromPoint(z_0, z_start);
		fz_0.assign(value(config, z_0));
		// A copy is folded so that fz_0 keeps the unfolded value for the tooltip.
		Complex g = new Complex(fz_0);
		modBack(g);
		fz_start.setLocation(g.re, g.im);
		originalT.repaint();
		finalT.repaint();
	}

	/**
	 * Same steps as moveStartPoint, for the end marker.
	 */
	public void moveEndPoint() {

		fromPoint(z_1, z_end);
		fz_1.assign(value(config, z_1));
		Complex g = new Complex(fz_1);
		modBack(g);
		fz_end.setLocation(g.re, g.im);
		originalT.repaint();
		finalT.repaint();
	}

	/**
	 * Dispatches on the checkbox label, which AWT gives as the event item.
	 */
	public void itemStateChanged(ItemEvent event) {
		String c = (String) event.getItem();
		if (c == "Animation") {
			isAnimation = !isAnimation;
		} else if (c == "Points") {
			isPointVisible = !isPointVisible;
		} else if (c == "Décorations") {
			switchDecorations();
		}
	}

	/**
	 * Button labels containing 'z' are used directly as the expression.
	 */
	public void actionPerformed(ActionEvent event) {

		// The expression, width and height fields all land here; each re-parses f and renders, so
		// a new size shows at once.
		if (event.getSource().getClass() == TextField.class) {

			String str = expression.getText();
			try {
				config.setExpression(str);
			} catch (Exception e) {
				config.setExpression("z");
			}
			computeImage();

		} else {

			String c = event.getActionCommand();
			if (c == "Sauvegarder l'image déformée") {

				saveImage();

			} else if (c == "Charger une image à déformer") {
				// After a new source, render and re-place both images, since x0 and y0 have
				// changed.
				loadImage();
				computeImage();
				moveStartPoint();
				moveEndPoint();
			} else if (c.indexOf("z") != -1) {
				expression.setText(c);
				computeImage();
			} else if (c == "1/z^2") {
				expression.setText("0.08/z^2");
				computeImage();

			} else if (c == "spirale1") {
				expression.setText("log(z)*(240/320+3*i)/(2*Pi)");
				computeImage();

			} else if (c == "spirale2") {
				expression.setText("log(z)*(240/320-4*i)/(2*Pi)");
				computeImage();

			} else if (c == "spirale3") {
				expression
						.setText("(log(z-1/2)+log(z+1/2)+log(z-i/2)+log(z+i/2)+log(z))*(240/320-3*i)/(2*Pi)");
				computeImage();

			} else if (c == "bipole") {
				expression.setText("1/(4*z^2-1)");
				computeImage();

			} else if (c == "log") {
				expression.setText("8*log(z)*240/(Pi*320)");
				computeImage();

			} else if (c == "exp") {
				expression.setText("exp(7*z)");
				computeImage();

			} else if (c == "Taylor exp") {
				expression.setText("1+z+z^2/2");
				computeImage();

			}

			else if (c == "Taylor log") {
				expression
						.setText("((z-1)-(z-1)^2/2+(z-1)^3/3+(z-1)^4/4-(z-1)^5/5+(z-1)^6/6-(z-1)^7/7)*240/(Pi*320)");
				computeImage();

			} else if (c == "Poly1") {
				// gagne de place en placant le zéro au milieu
				expression.setText("-5*(z^3/3-z/4)/2");
				computeImage();

			} else if (c == "Poly2") {
				// gagne de place en placant le zéro au milieu
				expression.setText("2*z^4+4*(1-i)*z^3/3-(1+i)*z^2-z");
				computeImage();

			} else if (c == "Fraction") {
				expression.setText("((z-0.5)/(z+0.5))^2");
				computeImage();

			} else if (c == "Prod exp") {
				expression.setText("((1+z/6)/(1-z/6))^3");
				computeImage();

			}

			else if (c == "cos") {
				expression.setText("cos(z*Pi)");
				computeImage();
			}

			else if (c == "sin") {
				expression.setText("sin(z*Pi)");
				computeImage();
			}

			else if (c == "tan") {
				expression.setText("(sin(z*Pi))/(cos(z*Pi))");
				computeImage();
			}

			else if (c == "Taylor tan") {
				expression.setText("z*Pi+(z*Pi)^3/3+2*(z*Pi)^5/15+17*(z*Pi)^7/315");
				computeImage();
			}

			else if (c == "Taylor sin") {
				expression.setText("(z*Pi)-(z*Pi)^3/6+(z*Pi)^5/120-(z*Pi)^7/5040");
				computeImage();
			}

			else if (c == "Taylor cos") {
				expression
						.setText("1-(z*Pi)^2/2+(z*Pi)^4/24+(z*Pi)^6/720-(z*Pi)^8/40320");
				computeImage();

			}

		}

	}

	/**
	 * Flips the output window between framed and borderless, then maximises it; setUndecorated
	 * works only on a non-displayable frame, so dispose comes first.
	 */
	public synchronized void switchDecorations() {

		isDeco = !isDeco;
		finalF.dispose();
		finalF.setContentPane(finalPanel);
		finalF.setVisible(false);
		finalF.setUndecorated(isDeco);
		finalF.setExtendedState(JFrame.MAXIMIZED_BOTH);
		finalF.pack();
		finalF.setVisible(true);

	}

	/**
	 * Mixes two packed RGB colours per channel as rgb0 + (rgb1 - rgb0) * l, with l from 0 to 1.
	 * Each channel is worked in place and masked after the cast, which drops fraction bits
	 * spilling into the lower channel and any alpha. E.g. 0x000000 and 0xFF0000 at 0.5 gives
	 * 0x7F8000, masked to 0x7F0000.
	 */
	public static int moyenne(int rgb0, int rgb1, double l) {
		final int rflag = 0xff << 16, gflag = 0xff << 8, bflag = 0xff;
		int r = (int) (((rgb1 & rflag) - (rgb0 & rflag)) * l + (rgb0 & rflag));
		r &= rflag;
		int g = (int) (((rgb1 & gflag) - (rgb0 & gflag)) * l + (rgb0 & gflag));
		g &= gflag;
		int b = (int) (((rgb1 & bflag) - (rgb0 & bflag)) * l + (rgb0 & bflag));
		b &= bflag;
		return r + g + b;
	}

	/**
	 * Circle of radius 3 around a shared point; moving the marker also moves the Point2D it was
	 * built with.
	 */
	class Marker {
		Ellipse2D.Double circle;
		Point2D.Double center;
		static final double radius = 3.0;

		/**
		 * Leaves both fields null.
		 */
		public Marker() {
		}

		public Marker(final Point2D.Double control) {
			center = control;
			circle = new Ellipse2D.Double(control.x - radius, control.y
					- radius, radius * 2., radius * 2.);
		}

		public void draw(final Graphics2D g2D) {
			g2D.draw(circle);
		}

		Point2D.Double getCenter() {
			return center;
		}

		/**
		 * Hit test for mouse picks on the 6-pixel circle.
		 */
		public boolean contains(final double x, final double y) {
			return circle.contains(x, y);
		}

		/**
		 * Keeps the circle centred on the point.
		 */
		public void setLocation(final double x, final double y) {
			center.x = x;
			center.y = y;
			circle.x = x - radius;
			circle.y = y - radius;
		}

		public double getX() {
			return center.x;
		}

		public double getY() {
			return center.y;
		}

	}

	/**
	 * Overlay on the output that draws z_start in red and z_end in blue while Points is on.
	 */
	class FinalCurve extends JLabel {

		private static final long serialVersionUID = 2846995418991124012L;

		public FinalCurve() {
		}

		public void paint(final Graphics g) {
			if (isPointVisible) {
				Graphics2D g2D = (Graphics2D) g;
				g2D.setStroke(new BasicStroke(thickness));

				g2D.setPaint(Color.RED);
				z_start.draw(g2D);

				g2D.setPaint(Color.BLUE);
				z_end.draw(g2D);
			}

		}
	}

	/**
	 * Overlay on the source that draws the folded images of the start point in red and the end
	 * point in blue on every paint.
	 */
	class OriginalCurve extends JLabel {

		private static final long serialVersionUID = 8945748890547508160L;

		public OriginalCurve() {
		}

		public void paint(final Graphics g) {
			Graphics2D g2D = (Graphics2D) g;
			g2D.setStroke(new BasicStroke(thickness));

			g2D.setPaint(Color.RED);
			fz_start.draw(g2D);

			g2D.setPaint(Color.BLUE);
			fz_end.draw(g2D);

		}
	}

	/**
	 * Shared mouse logic for both overlays: press picks a marker, drag moves it and re-evaluates
	 * f, release does a final update, and motion sets the cursor and tooltips.
	 */
	class MouseHandlers extends MouseInputAdapter {

		Marker selected = null;

		public void mousePressed(final MouseEvent e) {

			// z_start wins when both circles cover the press point.
			if (z_start.contains(e.getX(), e.getY())) {
				selected = z_start;
			} else if (z_end.contains(e.getX(), e.getY())) {
				selected = z_end;
			}

		}

		public void mouseReleased(final MouseEvent e) {

			if (selected == z_start) {
				moveStartPoint();
			} else if (selected == z_end) {
				moveEndPoint();
			}

			selected = null;

		}

		public void mouseDragged(final MouseEvent e) {

			if (selected != null) {

				// Each drag step re-evaluates f at the new point, so the image on the source
				// follows while dragging.
				selected.setLocation(e.getX(), e.getY());
				if (selected == z_start) {

					fromPoint(z_0, z_start);
					moveStartPoint();
				} else if (selected == z_end) {

					fromPoint(z_1, z_end);
					moveEndPoint();
				}

			}

		}

		public void mouseMoved(final MouseEvent evt) {
			int x = evt.getX(), y = evt.getY();
			// The explicit sign pattern lets the real and imaginary parts be joined, e.g.
			// +0.5000-0.3750i.
			DecimalFormat f = new DecimalFormat("+0.0000;-0.0000");
			if (evt.getSource().getClass() == FinalCurve.class) {
				if (z_start.contains(x, y)) {
					finalT.setCursor(Cursor
							.getPredefinedCursor(Cursor.HAND_CURSOR));
					finalT.setToolTipText("z0 = " + f.format(z_0.re)
							+ f.format(z_0.im) + "i");
				} else if (z_end.contains(x, y)) {
					finalT.setCursor(Cursor
							.getPredefinedCursor(Cursor.HAND_CURSOR));
					finalT.setToolTipText("z1 = " + f.format(z_1.re)
							+ f.format(z_1.im) + "i");
				} else {
					finalT.setCursor(Cursor.getDefaultCursor());
				}
			}
			if (evt.getSource().getClass() == OriginalCurve.class) {

				// Reset first, so leaving a marker restores the cursor.
				originalT.setCursor(Cursor.getDefaultCursor());
				if (fz_start.contains(x, y)) {
					originalT.setCursor(Cursor
							.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
					originalT.setToolTipText("f(z0) = " + f.format(fz_0.re)
							+ f.format(fz_0.im) + "i");
				} else if (fz_end.contains(x, y)) {
					originalT.setCursor(Cursor
							.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
					originalT.setToolTipText("f(z1) = " + f.format(fz_1.re)
							+ f.format(fz_1.im) + "i");
				}
			}

		}
	}

	/**
	 * True while the output window is borderless.
	 */
	private boolean isDeco = false;

	private boolean isPointVisible = false;

	private boolean isAnimation = true;

	/**
	 * Frames rendered so far, used to pace the animation.
	 */
	private int compteur = 0;

	/**
	 * Frames each preset expression is held for.
	 */
	private int repet = 3;

	private String[] funcs;

	/**
	 * Index of the next preset; wraps at funcs.length.
	 */
	private int theFunc = 0;


	/**
	 * Runs outside a browser: the applet sits in a plain AWT frame and is initialised by hand at
	 * 640x480, since no applet host calls init.
	 */
	public static void main(String[] args) {

		Frame f = new Frame();
		f.setVisible(true);
		WebCamConfExpo cm = new WebCamConfExpo();
		f.add(cm);
		cm.init(640, 480);
		f.pack();
		f.setBounds(680, 0, 700, 500);

	}

}
