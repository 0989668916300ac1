/*
 * Starts the game, presses UP then SELECT on the main menu, and waits until the emulator stops
 * reporting this MIDlet as current before checking that the canvas loop stopped.
 */
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameDriver
{
	@Test
	public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception
	{
		start();
		final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		press(UP);
		press(SELECT);
		waitFor(new Condition()
		{
			public boolean holds()
			{
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		}, 2000);
		assertFalse(canvas.running);
	}
}
