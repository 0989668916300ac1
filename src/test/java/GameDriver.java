import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Random;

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
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT1 = -21;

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
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas, 10000);
		canvas = (GameCanvas)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		// Past the update that loaded the sheets, with the menu up
		waitFor(() -> GameCanvas.screen == 2 && canvas.animTick > 1, 10000);
	}

	static void waitFor(Condition condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(5);
		}
	}

	/**
	 * One press and release, once the game has read it. In a chapter it presses just after a turn,
	 * so that the next turn reads it.
	 */
	static void press(int key) throws Exception
	{
		if (GameCanvas.screen == 1)
			sync();
		canvas.keyPressed(key);
		waitFor(() -> canvas.lastKey == -1, 2000);
		canvas.keyReleased(key);
	}

	/** Holds a key, from the start of a turn, until the condition holds. */
	static void holdUntil(int key, Condition condition) throws Exception
	{
		sync();
		canvas.keyPressed(key);
		try
		{
			waitFor(condition, 5000);
		}
		finally
		{
			canvas.keyReleased(key);
		}
	}

	/** Holds a key for the given number of turns. */
	static void hold(int key, int turns) throws Exception
	{
		final int end = GameCanvas.turnCounter + turns + 1;
		holdUntil(key, () -> GameCanvas.turnCounter >= end);
	}

	/** Returns just after a turn has been played, with most of the next 200 ms to spare. */
	static void sync() throws Exception
	{
		final int turn = GameCanvas.turnCounter;
		waitFor(() -> GameCanvas.turnCounter != turn, 2000);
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

	static void moveCursorTo(int item) throws Exception
	{
		while (canvas.menuCursor != item)
			press(DOWN);
	}

	/** From the main menu into chapter n, once its opening trigger has started. */
	static void enterChapter(int n) throws Exception
	{
		moveCursorTo(0);
		press(SELECT);
		assertEquals(9, GameCanvas.screen);
		while (canvas.levelCursor > n)
			press(UP);
		press(SELECT);
		waitFor(() -> GameCanvas.screen == 1 && GameCanvas.mode == 0 && GameCanvas.currentLevel == n && GameCanvas.activeTrigger == 0, 5000);
	}

	/** Pauses and chooses the main menu. */
	static void toMainMenu() throws Exception
	{
		press(SOFT1);
		while (GameCanvas.pauseCursor != 1)
			press(DOWN);
		press(SELECT);
		assertEquals(2, GameCanvas.screen);
	}

	/** Answers the running script's captions and dialogs until it ends. */
	static void finishScript() throws Exception
	{
		while (GameCanvas.activeTrigger >= 0)
			press(SELECT);
	}

	/** Makes every random choice of the enemies the same (randomInt gives 9 % range). */
	static void fixChance()
	{
		GameCanvas.rnd = new Random()
		{
			public int nextInt()
			{
				return 9;
			}
		};
	}

	/**
	 * The grid column that holds cell (x, y), worked out here rather than by toTileCoords, whose
	 * shared result the game thread uses.
	 */
	static short[] gridColumn(int x, int y)
	{
		return GameCanvas.unitGrid[(x - y) * 15 / 12];
	}

	static int gridRow(int x, int y)
	{
		return (x + y) * 15 / 2 / 12;
	}

	/** Moves a unit to a cell between two turns, as Actor.update records it on the grid. */
	static void put(Actor unit, int x, int y, int facing)
	{
		gridColumn(unit.x, unit.y)[gridRow(unit.x, unit.y)] = -1;
		unit.x = unit.lastX = x;
		unit.y = unit.lastY = y;
		unit.facing = (byte)facing;
		gridColumn(x, y)[gridRow(x, y)] = (short)unit.variant;
	}
}
