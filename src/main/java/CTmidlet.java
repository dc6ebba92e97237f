/*
 * Keeps one shared GameCanvas across MIDlet lifecycle calls: the first start creates it, later
 * starts show it again, pause forwards to hideNotify, and destroy sets the canvas's finished flag.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CTmidlet extends MIDlet {
	static CTmidlet inst = null;
	static GameCanvas gc = null;
	
	public CTmidlet() {}

	public final void startApp() {
		// A second MIDlet instance returns here, so the static fields keep pointing at the first
		// one.
		if (CTmidlet.inst != null && CTmidlet.inst != this) return;
		CTmidlet.inst = this;

		if (CTmidlet.gc == null) CTmidlet.gc = new GameCanvas(this, Display.getDisplay(this));
		else { // canvas already exists: show it again
			Display.getDisplay(CTmidlet.inst).setCurrent(CTmidlet.gc);
			DeviceControl.setLights(0, 100); // backlight to full level
			if (CTmidlet.gc != null) CTmidlet.gc.showNotify();
		}
	}

	public final void pauseApp() {
		if (CTmidlet.gc != null) CTmidlet.gc.hideNotify();
	}

	final void quit() {
		// Clearing gc first makes a later destroyApp skip setting finished.
		CTmidlet.gc = null;
		CTmidlet.this.notifyDestroyed();
	}

	public final void destroyApp(boolean unconditional) {
		if (CTmidlet.gc != null) GameCanvas.instance.finished = true;
	}

}
