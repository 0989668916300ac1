/*
 * Exercises the scripts of later chapters on one game started for the whole class. Setting
 * maxLevel to 7 right after start lets the chapter list reach every chapter. Each test enters a
 * chapter, answers its opening script, and checks one scripted effect. Afterwards the game fails
 * if a frame could not be painted and returns to the menu if it is still in a chapter.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The later chapters, with every chapter unlocked as a finished game's save would have it. */
public class ScriptTest extends GameDriver
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		start();
		GameCanvas.maxLevel = 7;
	}

	@After
	public void backToMenu() throws Exception
	{
		assertPainted();
		if (GameCanvas.screen == 1)
			toMainMenu();
	}

	@Test
	public void struckBreakableBecomesAHealthItemThatHeals() throws Exception
	{
		enterChapter(1);
		finishScript();
		Actor player = GameCanvas.units[0], crate = GameCanvas.units[1];
		assertEquals(-3, crate.kind);
		// The breakable starts as kind -3, and striking it turns it into kind -2. Walking onto x 6
		// with life set to 50 then heals 40 and removes it.
		holdUntil(num(1), () -> crate.kind == -2);
		waitFor(() -> player.state == 1, 2000);
		player.life = 50;
		holdUntil(RIGHT, () -> player.x == 6);
		assertEquals(90, player.life);
		assertFalse(crate.alive);
	}

	@Test
	public void areaSetsAFlagAndTheFlagShowsTheHiddenMedicine() throws Exception
	{
		enterChapter(2);
		finishScript();
		Actor player = GameCanvas.units[0], medicine = GameCanvas.units[1];
		assertFalse(medicine.alive);
		// Walking right stops at x 8, where trigger 1 runs and sets flag 0. After its caption,
		// trigger 2 shows the medicine and writes its number 1 into the grid cell for (10,5).
		holdUntil(RIGHT, () -> GameCanvas.activeTrigger >= 0);
		assertEquals(8, player.x);
		assertEquals(1, GameCanvas.activeTrigger);
		assertTrue(GameCanvas.flags[0]);
		press(SELECT);
		waitFor(() -> GameCanvas.activeTrigger == 2, 1000);
		assertTrue(medicine.alive);
		assertEquals(1, gridColumn(10, 5)[gridRow(10, 5)]);
		finishScript();
	}

	@Test
	public void scriptedWalkTakesThePlayerToItsCell() throws Exception
	{
		enterChapter(4);
		finishScript();
		Actor player = GameCanvas.units[0];
		assertEquals(8, player.x);
		assertEquals(4, player.y);
		assertEquals(0, gridColumn(8, 4)[gridRow(8, 4)]);
		int turn = GameCanvas.turnCounter;
		sync();
		assertTrue(GameCanvas.turnCounter > turn);
	}

	@Test
	public void luBuShootsAlongTheLineHeFaces() throws Exception
	{
		enterChapter(7);
		finishScript();
		Actor player = GameCanvas.units[0], luBu = GameCanvas.units[1];
		sync();
		// Set at (8,2) facing 1 between turns, the player loses Lu Bu's damage value and stays at
		// x 8.
		put(player, 8, 2, 1);
		waitFor(() -> player.life < 100, 4000);
		assertEquals(100 - luBu.damage, player.life);
		assertEquals(8, player.x);
	}

	@Test
	public void winningTheLastChapterShowsTheEnding() throws Exception
	{
		enterChapter(7);
		finishScript();
		// Zeroing every unit with a positive kind lets trigger 1 start. Once transitionTimer is
		// below -22, units is cleared and the ending screen waits for a key to return to the menu.
		for (int i = 1; i < GameCanvas.units.length; i++)
			if (GameCanvas.units[i].kind > 0)
				GameCanvas.units[i].life = 0;
		waitFor(() -> GameCanvas.activeTrigger == 1, 2000);
		press(SELECT);
		waitFor(() -> GameCanvas.transitionTimer < -22, 8000);
		assertTrue(GameCanvas.levelWon);
		assertNull(GameCanvas.units);
		assertEquals(1, GameCanvas.screen);
		press(SELECT);
		assertEquals(2, GameCanvas.screen);
	}
}
