/*
 * Shows a new GameCanvas built with this MIDlet on construction; the lifecycle callbacks are
 * empty.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
	public GameMidlet()
	{
		Display.getDisplay(this).setCurrent(new GameCanvas(this));
	}

	public final void startApp()
	{
	}

	public final void pauseApp()
	{
	}

	public final void destroyApp(boolean flag)
	{
	}
}
