/*
 * Stand-in for QuickTime for Java's quicktime.QTSession: there is no QuickTime
 * to open or close.
 */
package quicktime;

public class QTSession {

	public static void open() throws QTException {
	}

	public static void close() {
	}
}
