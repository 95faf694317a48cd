package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class gameMIDlet extends MIDlet {

	private GameScreen screen=null;

	// shows the menu shell, once: a resume after pauseApp keeps the screen on show
	protected void startApp() {
		if (screen==null) {
			screen=new GameScreen(this);
			showScreen(screen);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	// makes a screen the current one
	public void showScreen(Displayable d) {
		Display.getDisplay(this).setCurrent(d);
	}
}
