/*
 * Drives the game through the MIDlet lifecycle: the first start builds and shows the game screen,
 * later starts reset input and view, pausing clears input, stops audio and asks for a reload, and
 * quit ends the app.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PMMIDlet extends MIDlet
{
	private GameScreen    screen;

	public void startApp ()
	{
		if (screen == null)
		{
			// If the GameScreen constructor throws, screen stays null, so the next startApp tries
			// again.
			try {
				screen = new GameScreen ();
				Display display = Display.getDisplay (this);
				display.setCurrent (screen);
				GameScreen.setDisplay (display);
				screen.startGame (this);
			} catch (IOException e) {
			}
		}
		else
		{
			GameScreen.resetKeys ();
			GameScreen.resetView ();
		}
	}

	public void pauseApp ()
	{
		GameScreen.keysHeld   = 0;
		GameScreen.loading    = true;
		GameScreen.resetKeys ();
		GameScreen.resetView ();
		// The sounds stop at once, as when the screen is hidden.
		GameScreen.stopAudio ();
		GameScreen.updateSounds ();
		notifyPaused ();
		
		GameScreen.markLoadRequested();
	}

	public void destroyApp (boolean unconditional)
	{
	}

	public void quit ()
	{
		destroyApp (true);
		notifyDestroyed ();
	}
}
