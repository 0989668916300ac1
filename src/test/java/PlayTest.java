/*
 * Plays chapter 0 on one game started for the whole class. Each test enters the chapter fresh, and
 * afterwards the game fails if a frame could not be painted and goes back to the menu if it is
 * still in play. Fight tests call placeBandit, which finishes the opening script, fixes the
 * enemy's random choices, and sets the bandit on a chosen cell between turns.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Chapter 0: the player at (5,3) facing 1, Zhang Fei at (5,2), and a chasing bandit (unit 5). */
public class PlayTest extends GameDriver
{
	static Actor player, bandit;

	@BeforeClass
	public static void startGame() throws Exception
	{
		start();
	}

	@Before
	public void enterFirstChapter() throws Exception
	{
		enterChapter(0);
		player = GameCanvas.units[0];
		bandit = GameCanvas.units[5];
	}

	@After
	public void backToMenu() throws Exception
	{
		assertPainted();
		if (GameCanvas.screen == 1)
		{
			finishScript();
			toMainMenu();
		}
	}

	/** Past the opening, with the bandit's choices fixed, moves it next to the player. */
	static void placeBandit(int x, int y, int facing) throws Exception
	{
		finishScript();
		fixChance();
		// sync returns just after a turn, so the move is on the grid before the next turn reads
		// it.
		sync();
		put(bandit, x, y, facing);
	}

	@Test
	public void captionAndPagedDialogWaitForTheirKeys() throws Exception
	{
		assertEquals(0, GameCanvas.scriptStep);
		press(LEFT);
		press(num(1));
		assertEquals(0, GameCanvas.scriptStep);
		press(SELECT);
		assertEquals(1, GameCanvas.scriptStep);
		assertEquals(0, GameCanvas.textPage);
		press(LEFT);
		assertEquals(0, GameCanvas.textPage);
		press(SELECT);
		assertEquals(1, GameCanvas.textPage);
		press(DOWN);
		assertEquals(-1, GameCanvas.activeTrigger);
		assertEquals(5, player.x);
	}

	@Test
	public void firstPressTurnsSecondStepsAndWallsStop() throws Exception
	{
		finishScript();
		// One turn of LEFT only turns the player from facing 1 to facing 2. A second hold steps to
		// x 4, and four more turns against the wall leave the player at (4,3).
		hold(LEFT, 1);
		assertEquals(2, player.facing);
		assertEquals(5, player.x);
		holdUntil(LEFT, () -> player.x == 4);
		hold(LEFT, 4);
		assertEquals(4, player.x);
		assertEquals(3, player.y);
		assertEquals(0, gridColumn(4, 3)[gridRow(4, 3)]);
	}

	@Test
	public void sweepHitsAndPushesAheadAndBeside() throws Exception
	{
		placeBandit(6, 3, 1);
		holdUntil(num(1), () -> bandit.life < bandit.maxLife);
		// Straight ahead at (6,3), the bandit takes 15 and is pushed from x 6 to 7 and turned to
		// facing 2. Once the player's state is back to 1, the bandit at (6,4) takes only 5 and is
		// pushed to x 7 with y kept at 4.
		assertEquals(bandit.maxLife - 15, bandit.life);
		assertEquals(7, bandit.x);
		assertEquals(2, bandit.facing);
		waitFor(() -> player.state == 1, 2000);
		sync();
		put(bandit, 6, 4, 1);
		int life = bandit.life;
		holdUntil(num(1), () -> bandit.life < life);
		assertEquals(life - 5, bandit.life);
		assertEquals(7, bandit.x);
		assertEquals(4, bandit.y);
	}

	@Test
	public void thrustReachesTwoCellsWithoutPushing() throws Exception
	{
		placeBandit(7, 3, 1);
		holdUntil(num(3), () -> bandit.life < bandit.maxLife);
		// From (7,3), two cells off, the thrust takes 8 and leaves the bandit at x 7 while the
		// player keeps 100 life.
		assertEquals(bandit.maxLife - 8, bandit.life);
		assertEquals(7, bandit.x);
		assertEquals(100, player.life);
	}

	@Test
	public void enemyBlowHurtsAndPushesThePlayer() throws Exception
	{
		placeBandit(6, 3, 2);
		waitFor(() -> player.life < 100, 2000);
		// Facing 2 toward the player, the bandit takes its damage value off 100 and pushes the
		// player from x 5 to 4, still facing 1.
		assertEquals(100 - bandit.damage, player.life);
		assertEquals(4, player.x);
		assertEquals(1, player.facing);
	}

	@Test
	public void dyingShowsTheDeathScreenThenAnyKeyReturns() throws Exception
	{
		player.life = 1;
		placeBandit(6, 3, 2);
		waitFor(() -> GameCanvas.mode == 3, 2000);
		assertFalse(GameCanvas.levelWon);
		// The death screen only takes a key once units is cleared and transitionTimer has passed
		// below -6.
		waitFor(() -> GameCanvas.units == null && GameCanvas.transitionTimer < -6, 5000);
		press(num(7));
		assertEquals(2, GameCanvas.screen);
	}

	@Test
	public void talkingToZhangFeiWorksEveryTimeAndHeCannotBeHit() throws Exception
	{
		finishScript();
		press(SELECT);
		assertEquals(-1, GameCanvas.activeTrigger);
		hold(UP, 1);
		assertEquals(3, player.facing);
		Actor zhangFei = GameCanvas.units[1];
		// After UP the player faces Zhang Fei at (5,2), yet four turns of key 1 leave his life at
		// maximum.
		hold(num(1), 4);
		assertEquals(zhangFei.maxLife, zhangFei.life);
		// Two rounds show that trigger 1 starts again each time after the last one ended.
		for (int i = 0; i < 2; i++)
		{
			press(SELECT);
			waitFor(() -> GameCanvas.activeTrigger == 1, 1000);
			press(SELECT);
			assertEquals(-1, GameCanvas.activeTrigger);
		}
	}

	@Test
	public void pauseMenuResumesTogglesBarsAndLeaves() throws Exception
	{
		finishScript();
		press(num(0));
		assertFalse(GameCanvas.healthBarsOn);
		press(SOFT1);
		assertEquals(1, GameCanvas.mode);
		press(UP);
		// From the cursor's start, UP lands on item 2, the health bar toggle, which reads off
		// because key 0 just turned the bars off.
		assertEquals(2, GameCanvas.pauseCursor);
		assertEquals("生命显示：关", formatText(GameCanvas.pauseMenuItems[2]));
		press(SELECT);
		assertTrue(GameCanvas.healthBarsOn);
		press(DOWN);
		press(SELECT);
		assertEquals(0, GameCanvas.mode);
		int turn = GameCanvas.turnCounter;
		sync();
		// A turn passing after resume shows that the game loop is running again.
		assertTrue(GameCanvas.turnCounter > turn);
		toMainMenu();
		assertNull(GameCanvas.units);
	}

	@Test
	public void difficultyScalesEnemyLife() throws Exception
	{
		int[] lives = new int[3];
		for (int i = 0; i < 3; i++)
		{
			// Each pass records unit 3's max life under the current difficulty. It then leaves to
			// the menu, where enterChapter left the cursor on item 0, so DOWN and SELECT cycle the
			// difficulty. The three passes fill all three slots.
			lives[GameCanvas.difficulty] = GameCanvas.units[3].maxLife;
			finishScript();
			toMainMenu();
			press(DOWN);
			press(SELECT);
			enterChapter(0);
		}
		assertArrayEquals(new int[] { 12, 20, 33 }, lives);
	}
}
