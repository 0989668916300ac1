/*
 * Drives the chapter list from the main menu on one game started for the whole class. The first
 * test checks that the list opens on the highest unlocked chapter, that DOWN cannot pass it, and
 * that SOFT1 returns to the menu. The second wins chapter 0, lets chapter 1 load, and then checks
 * that the list reaches chapter 1 and can step back to 0.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ChapterListTest extends GameDriver
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		start();
	}

	@Test
	public void listOffersOnlyUnlockedChaptersAndGoesBack() throws Exception
	{
		press(SELECT);
		assertEquals(9, GameCanvas.screen);
		assertEquals(GameCanvas.maxLevel, canvas.levelCursor);
		press(DOWN);
		assertEquals(GameCanvas.maxLevel, canvas.levelCursor);
		press(SOFT1);
		assertEquals(2, GameCanvas.screen);
		assertPainted();
	}

	@Test
	public void winningLoadsTheNextChapterAndTheListReadsItBack() throws Exception
	{
		enterChapter(0);
		finishScript();
		// Zeroing the life of units 3 to 5 lets trigger 2 start, which the next line waits for
		// before answering it.
		for (int i = 3; i <= 5; i++)
			GameCanvas.units[i].life = 0;
		waitFor(() -> GameCanvas.activeTrigger == 2, 2000);
		press(SELECT);
		assertTrue(GameCanvas.levelWon);
		// Keys pressed while the chapter closes leave it no sooner than the next chapter loads
		while (GameCanvas.currentLevel == 0 && GameCanvas.screen == 1)
			press(num(7));
		assertEquals(1, GameCanvas.screen);
		waitFor(() -> GameCanvas.currentLevel == 1 && GameCanvas.mode == 0 && GameCanvas.activeTrigger == 0, 8000);
		finishScript();
		toMainMenu();
		press(SELECT);
		// Winning raised maxLevel to 1, so the cursor opens on 1 and DOWN stays there.
		assertEquals(1, GameCanvas.maxLevel);
		assertEquals(1, canvas.levelCursor);
		press(DOWN);
		assertEquals(1, canvas.levelCursor);
		press(UP);
		assertEquals(0, canvas.levelCursor);
		press(SOFT1);
		assertPainted();
	}
}
