/*
 * Checks the main menu on one game started for the whole class. The tests cover start-up reaching
 * the menu with both sheets loaded, reading a sheet from a stream that hands over at most 100
 * bytes per read, cursor wrap, the difficulty item, and help scrolling. The tests share the cursor
 * and screen, so each first moves to its own item with moveCursorTo.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest extends GameDriver
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		start();
	}

	@Test
	public void startUpPassesTheSplashAndLoadsTheSheets() throws Exception
	{
		assertTrue(canvas.loaded);
		assertEquals(44, GameCanvas.playerSheet.frameCount);
		assertEquals(13, GameCanvas.decorSheet.frameCount);
		assertEquals(2, GameCanvas.screen);
		assertPainted();
	}

	@Test
	public void sheetIsReadWholeFromAStreamThatHandsOverFewBytesAtATime() throws Exception
	{
		DataInputStream whole = new DataInputStream(GameCanvas.class.getResourceAsStream("u.png"));
		// The resource starts with a short holding the sheet's length. Reading that many bytes
		// gives the reference that SpriteSheet must rebuild from the trickling stream.
		byte[] sheet = new byte[whole.readShort()];
		whole.readFully(sheet);
		InputStream trickle = new FilterInputStream(GameCanvas.class.getResourceAsStream("u.png"))
		{
			public int read(byte[] b, int off, int len) throws IOException
			{
				return super.read(b, off, Math.min(len, 100));
			}
		};
		assertArrayEquals(sheet, new SpriteSheet(new DataInputStream(trickle)).data);
	}

	@Test
	public void cursorMovesBothWaysAndWraps() throws Exception
	{
		moveCursorTo(0);
		press(UP);
		assertEquals(3, canvas.menuCursor);
		press(DOWN);
		assertEquals(0, canvas.menuCursor);
		press(DOWN);
		assertEquals(1, canvas.menuCursor);
	}

	@Test
	public void difficultyCyclesInItsItem() throws Exception
	{
		moveCursorTo(1);
		assertEquals("游戏难度：正常", formatText(GameCanvas.mainMenuItems[1]));
		press(SELECT);
		assertEquals("游戏难度：困难", formatText(GameCanvas.mainMenuItems[1]));
		press(SELECT);
		assertEquals("游戏难度：简单", formatText(GameCanvas.mainMenuItems[1]));
		press(SELECT);
		assertEquals("游戏难度：正常", formatText(GameCanvas.mainMenuItems[1]));
		assertEquals(2, GameCanvas.screen);
	}

	@Test
	public void helpScrollsStopsAtBothEndsAndGoesBack() throws Exception
	{
		moveCursorTo(2);
		press(SELECT);
		assertEquals(6, GameCanvas.screen);
		press(UP);
		assertEquals(0, canvas.helpScroll);
		for (int i = 0; i < GameCanvas.helpLines.length; i++)
			press(DOWN);
		// One DOWN per help line is enough to reach the bottom, where the scroll stops at length
		// minus 6. For example, 20 lines stop at 14.
		assertEquals(GameCanvas.helpLines.length - 6, canvas.helpScroll);
		press(UP);
		assertEquals(GameCanvas.helpLines.length - 7, canvas.helpScroll);
		press(SOFT1);
		assertEquals(2, GameCanvas.screen);
		assertPainted();
	}
}
