import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet headless in this JVM and presses the handset's keys on its canvas, the way the
 * descriptor in stubs/ sends them. The game ticks every 200 ms on its own thread, so every wait
 * here polls for a state with a time-out.
 */
public abstract class GameDriver
{
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT1 = -21, SOFT2 = -22;

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static GameCanvas canvas;
	// What the game prints to System.err, where paint reports the frames it could not draw
	static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

	static void start() throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		final PrintStream err = System.err;
		System.setErr(new PrintStream(new OutputStream()
		{
			public void write(int b)
			{
				errors.write(b);
				err.write(b);
			}
		}, true));
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
		waitFor(new Condition()
		{
			public boolean holds()
			{
				return MIDletBridge.getCurrentMIDlet() != null && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas;
			}
		}, 10000);
		canvas = (GameCanvas)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		waitFor(new Condition()
		{
			public boolean holds()
			{
				return GameCanvas.screen == 2;
			}
		}, 10000);
	}

	static void waitFor(Condition condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}

	/** One press and release, once the game has read it. */
	static void press(int key) throws Exception
	{
		canvas.keyPressed(key);
		waitFor(new Condition()
		{
			public boolean holds()
			{
				return canvas.lastKey == -1;
			}
		}, 2000);
		canvas.keyReleased(key);
	}

	/** Holds a key for the given number of game turns. */
	static void hold(int key, int turns) throws Exception
	{
		final int end = GameCanvas.turnCounter + turns;
		canvas.keyPressed(key);
		waitFor(new Condition()
		{
			public boolean holds()
			{
				return GameCanvas.turnCounter >= end;
			}
		}, 1000 + turns * 400);
		canvas.keyReleased(key);
	}

	/** Fails if any frame so far could not be painted. */
	static void assertPainted()
	{
		if (errors.toString().indexOf("GameCanvas.paint") >= 0)
			throw new AssertionError("paint failed: " + errors);
	}

	static String formatText(String text) throws Exception
	{
		Method format = GameCanvas.class.getDeclaredMethod("formatText", String.class);
		format.setAccessible(true);
		return (String)format.invoke(null, text);
	}

	static int num(int n)
	{
		return Canvas.KEY_NUM0 + n;
	}
}
