import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class M extends MIDlet {

	/****************************** Fields ********************************/

	public static M instance;

	public static GameCanvas canvas;

	public static Thread gameThread;

	/************************* Public Access **************************/

	public M() {
		instance = this;
	}

	/*****************************************************************************
	 * Starts the application. This method is called when the application is
	 * started and when it is resumed after being paused.
	 ****************************************************************************/
	public void startApp() {

		// startApp also runs on every resume after pauseApp, so only the first call creates the
		// canvas and starts its thread; later calls show the existing canvas and resume it.
		if (canvas == null) {
			// The display is looked up through the instance the constructor stored, so the
			// constructor must have run before startApp.
			canvas = new GameCanvas(Display.getDisplay(instance));
			Display.getDisplay(instance).setCurrent(canvas);
			gameThread = new Thread(canvas);
			gameThread.start();
		} else {
			// MicroEmulator hides the old displayable after showing the new one, even when both are
			// the canvas, and that late hide would pause the game again.
			if (Display.getDisplay(instance).getCurrent() != canvas)
				Display.getDisplay(instance).setCurrent(canvas);
			canvas.resumeGame();

			canvas.markFrameTime();

		}
	}

	/*****************************************************************************
	 * Pauses the application.
	 *****************************************************************************/
	public void pauseApp() {

		if (canvas != null)
			canvas.pauseGame();
	}

	/*****************************************************************************
	 * Destroys the application.
	 *****************************************************************************/
	public void destroyApp(boolean unconditional) {

		if (canvas != null)
			canvas.stopGame();
	}

	/*****************************************************************************
	 * Destroys the application and notifies the system that it has exited.
	 ****************************************************************************/
	public static final void exitGame() {
		// notifyDestroyed does not call destroyApp, so the game is stopped here first. Any
		// exception from either call is swallowed, and the exit then happens silently.
		try {
			instance.destroyApp(true);
			instance.notifyDestroyed();
		} catch (Exception ex) {
		}
	}
}
