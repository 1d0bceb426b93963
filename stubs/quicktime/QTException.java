/*
 * Stand-in for QuickTime for Java's quicktime.QTException (QuickTime can't be
 * had on Java 17).
 */
package quicktime;

public class QTException extends Exception {

	private static final long serialVersionUID = 1L;

	public QTException(String message) {
		super(message);
	}
}
