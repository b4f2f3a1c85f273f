/*
 * Routes error reports to standard output and to one shared modal alert. init stores the display,
 * the screen to return to and the alert; each show or log-error call then fills that alert from
 * the exception and shows it.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class ErrorReporter {
	private static Display display;
	private static Displayable displayable;
	private static Alert alert;

	/**
	 * Must run before any error method, since showAlert uses the alert and display set here with
	 * no null checks.
	 */
	public static void init(Display disp, Displayable currentDisplayable) {
		display = disp;
		displayable = currentDisplayable;
		alert = new Alert("Error");
		alert.setTimeout(Alert.FOREVER);
	}

	public static void showError(Exception e) {
		e.printStackTrace();
		showAlert("Error", e, AlertType.ERROR);
	}

	public static void showErrorMessage(String msg, Exception e) {
		System.out.println(msg);
		e.printStackTrace();
		showAlert(msg, e, AlertType.ERROR);
	}

	public static void log(String msg) {
		System.out.println(msg);
	}

	public static void logError(String msg, Exception e) {
		System.out.println(msg);
		e.printStackTrace();
		showAlert(msg, e, AlertType.ERROR);
	}

	private static void showAlert(String msg, Exception e, AlertType type) {
		String error = e.getMessage();
		// For an exception with no message, such as a bare NullPointerException, the text becomes
		// Exception: java.lang.NullPointerException.
		if (error == null || error.length() == 0) {
			error = "Exception: " + e.getClass().getName();
		}
		alert.setTitle(msg);
		alert.setString(error);
		alert.setType(type);
		// The FOREVER timeout keeps the alert up until dismissed, after which the display returns
		// to the saved screen.
		display.setCurrent(alert, displayable);
	}
}
