/*
 * Creates, shows and threads the game canvas once, then passes later pause and resume events to
 * it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class IMARPG3 extends MIDlet {

	static IMARPG3 instance;

	private GameCanvas canvas;

	protected void startApp() {
		instance = this;
		// A resume reuses the existing canvas instead of starting a second thread.
		if (canvas == null) {
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		} else {
			canvas.showNotify();
		}
	}

	protected void pauseApp() {
		canvas.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
