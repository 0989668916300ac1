/*
 * Runs the whole game on one canvas: a thread started by the constructor loops at a fixed rate,
 * calling updateGame for the current screen (loading, main menu, level list, help or in-game) and
 * then repainting synchronously, so paint always sees the state that update just left. Entering a
 * level, loadLevel reads packed binary resources into static arrays (map tiles, a grid of unit
 * indices, units, trigger conditions, script commands and texts). Each in-game turn then moves the
 * player from held keys, moves AI units through decideMove, advances projectiles, applies damage
 * in resolveCombat and evaluates triggers whose scripts can show text, walk the player, toggle
 * units and flags, or end the level. Most state is static and shared between update and paint, and
 * tileX/tileY are scratch results of toTileCoords that callers read immediately afterwards. The
 * highest unlocked chapter is kept in a record store.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	GameMidlet midlet; // Reference to the parent MIDlet for exit handling

	// Font and chapter label parts
	static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * drawChapterIntro takes charAt(currentLevel) from the third string, so it needs one character
	 * for every index of levelTitles.
	 */
	static final String[] chapterNames = { "第", "章", "一二三四五六七八" };

	// UI and menu text
	static final String[] toggleNames = { "关", "开" };
	/**
	 * Indexed by difficulty, which the main menu cycles through 0, 1, 2.
	 */
	static final String[] difficultyNames = { "简单", "正常", "困难" };
	/**
	 * Entry 0 is shown on defeat, entry 1 is the blinking prompt, and entries 2 to 5 are revealed
	 * one by one after a win; see drawEnding.
	 */
	static final String[] endingLines = { "关羽阵亡", "按任意键继续", "董卓的暴政虽然过去", "然而天下并未太平",
			"相  反", "乱世才刚刚开始" };
	/**
	 * The order must match the menuCursor cases 0 to 3 in updateGame; %l% is filled in by
	 * formatText.
	 */
	static final String[] mainMenuItems = { "开始游戏", "游戏难度：%l%", "帮助说明", "退出游戏" };
	/**
	 * The order must match the pauseCursor cases 0 to 2 in handleGameInput; %h% is filled in by
	 * formatText.
	 */
	static final String[] pauseMenuItems = { "继续游戏", "回主菜单", "生命显示：%h%" };

	// Level and help text

	static final String[] levelTitles = { "桃园三结义", "初露锋芒", "破连营", "黄巾贼的末日", "诸侯会盟", "汜水关", "兵临城下",
			"战吕布" };

	/**
	 * drawHelp shows six entries at a time and colours an entry as a header unless its first
	 * character is a space, so each entry needs at least one character and the array needs at
	 * least six.
	 */
	static final String[] helpLines = {
			"【游戏规则】",
			" 玩家控制关羽在游",
			" 戏中与敌军进行战",
			" 斗，消灭敌人完成",
			" 任务并保证自己的",
			" 生存。",
			" ",
			"【操作说明】",
			" 方向键控制移动",
			" 数字1,3进行攻击",
			" 数字5与别人对话",
			" ",
			"【客服信息】",
			" 示例公司代理发行",
			" www.publisher.example",
			" 客服电话",
			" 00000000",
			" 客服邮件",
			" support@",
			" publisher.example",
			" ",
			"【版权所有】",
			" 示例工作室(Example)",
			" www.studio.example"
	};

	// Hero names for dialog text
	static final String[] heroNames = { "关羽", "刘备", "董卓", "张角", "华雄", "", "吕布",
			"张飞" };

	// Navigation/game flow state
	boolean running; // Game loop control flag
	/**
	 * Values used: 8 loading, 2 main menu, 9 level list over the menu, 6 help, 1 in-game.
	 */
	static int screen = 0; // Current top-level screen mode (loading/menu/help/level list/game)
	/**
	 * run starts it at -16; drawLoading switches images at -15 and -4 and shows the loading text
	 * above -3, and updateGame calls loadResources when it reaches 1.
	 */
	int frameCounter = 0; // Splash/loading frame counter
	int menuCursor = 0; // Selected menu index
	/**
	 * Loaded lazily by drawMenu and dropped when a level starts, so it is read again on return to
	 * the menu.
	 */
	Image backgroundImage;
	/**
	 * Splash image for the loading screen; drawMenu releases it.
	 */
	Image overlayImage;
	/**
	 * Wraps to 0 after 10000; drawMenu uses animTick / 3 % 2 to nudge the arrows by one pixel
	 * every three updates.
	 */
	int animTick = 0;
	boolean loaded = false; // Set once the shared sprite sheets are loaded

	// Input state
	int keyMask = 0;
	/**
	 * An action code from keyToAction, or -1 once updateGame has consumed the press.
	 */
	int lastKey = -1;
	int keyPresses = 0; // Counts presses, so that an update clears only the ones it has seen

	int helpScroll = 0; // Scroll position for help text

	// dx/dy for facings 0-3; 3 - d is the reverse direction
	static final byte[][] DIRECTIONS = { { 0, 1 }, { 1, 0 }, { -1, 0 }, { 0, -1 } };

	// Randomness and global turn/transition timers
	static Random rnd;
	/**
	 * Incremented at the end of each in-game update; rank 4 units attack when it matches their
	 * timer in decideMove.
	 */
	static int turnCounter;
	/**
	 * Set to 108 by loadLevel. Positive values size the black bars in paintGame, and negative
	 * values run the ending screen in drawEnding.
	 */
	static int transitionTimer;

	// Grid cell computed by toTileCoords
	public static int tileX;
	public static int tileY;
	// Rendering buffers
	static Image bufferImage = Image.createImage(176, 182);
	/**
	 * 168 by 96 pixels (14 by 8 tiles) of map interior copied from the previous frame; null forces
	 * drawMap to draw every tile.
	 */
	static Image cacheImage = null;
	/**
	 * Map column of the cache's left edge, i.e. firstCol + 1 of the frame that filled it.
	 */
	static byte cacheX;
	static byte cacheY;
	/**
	 * View offsets of the last drawn map, used to turn unit positions into screen positions in
	 * drawUnits and drawHealthBars.
	 */
	static int cacheOffsetX;
	static int cacheOffsetY;

	/**
	 * The update thread starts at the end of the constructor, so rnd and the full-screen mode are
	 * set before run() can use them.
	 */
	public GameCanvas(GameMidlet midlet) {
		this.midlet = midlet;

		setFullScreenMode(true);
		rnd = new Random();
		rnd.setSeed(System.currentTimeMillis());
		new Thread(this).start();
	}

	/**
	 * Repeatedly replaces %h% and %l% tokens in the given string with the current
	 * state from global variables.
	 */
	private static final String formatText(String text) {
		// Each pass looks up the first remaining token again; the replacement strings contain no
		// token, so the loop ends. With difficulty 1, for example, %l% becomes difficultyNames[1].
		while (text.indexOf("%h%") > -1) {
			text = text.substring(0, text.indexOf("%h%")) + toggleNames[healthBarsOn ? 1 : 0] + text.substring(text.indexOf("%h%") + 3);
		}
		while (text.indexOf("%l%") > -1) {
			text = text.substring(0, text.indexOf("%l%")) + difficultyNames[difficulty] + text.substring(text.indexOf("%l%") + 3);
		}
		return text;
	}

	/**
	 * keyMask holds one bit per held action for movement, while lastKey and keyPresses record
	 * single presses for menus and commands.
	 */
	public final void keyPressed(int key) {
		keyMask |= 1 << keyToAction(key);
		lastKey = keyToAction(key);
		keyPresses++;
	}

	/**
	 * Maps a key code to an action code: digit keys to 0 to 9, star to 13, and some small codes
	 * (compared without sign) onto the digit actions the screens treat as directions and select:
	 * 1, 2, 5, 6 become 2, 4, 6, 8, both 10 and 20 become 5, 21 becomes 11 and 22 becomes 10. Any
	 * other key gives 14.
	 */
	private int keyToAction(int key) {
		int numKey = 0;
		// Key codes are matched without their sign
		switch (Math.abs(key)) {
		case Canvas.KEY_NUM0:
			numKey = 0;
			break;
		case Canvas.KEY_NUM1:
			numKey = 1;
			break;
		case Canvas.KEY_NUM2:
			numKey = 2;
			break;
		case Canvas.KEY_NUM3:
			numKey = 3;
			break;
		case Canvas.KEY_NUM4:
			numKey = 4;
			break;
		case Canvas.KEY_NUM5:
			numKey = 5;
			break;
		case Canvas.KEY_NUM6:
			numKey = 6;
			break;
		case Canvas.KEY_NUM7:
			numKey = 7;
			break;
		case Canvas.KEY_NUM8:
			numKey = 8;
			break;
		case Canvas.KEY_NUM9:
			numKey = 9;
			break;
		case Canvas.KEY_STAR:
			numKey = 13;
			break;
		case 1:
			numKey = 2;
			break;
		case 2:
			numKey = 4;
			break;
		case 5:
			numKey = 6;
			break;
		case 6:
			numKey = 8;
			break;
		case 10:
			numKey = 5;
			break;
		case 20:
			numKey = 5;
			break;
		case 21:
			numKey = 11;
			break;
		case 22:
			numKey = 10;
			break;
		default:
			numKey = 14;
			break;
		}
		return numKey;
	}

	/**
	 * Keys that share an action share one bit, so releasing either clears it.
	 */
	public final void keyReleased(int key) {
		keyMask &= ~(1 << keyToAction(key));
	}

	/**
	 * Reads the first two sprite sheets one after the other from the same stream; loadLevel later
	 * skips both by their leading length shorts to reach the sheets that follow.
	 */
	private void loadResources() throws Exception {
		screen = 2;
		animTick = 0;
		DataInputStream is = new DataInputStream(getClass().getResourceAsStream("u.png"));
		playerSheet = new SpriteSheet(is);
		decorSheet = new SpriteSheet(is);
		is.close();
		// updateGame tests this flag in the same update, so the menu appears as soon as loading
		// returns.
		loaded = true;
	}

	private void updateGame() throws Exception {
		// Snapshot of the press count; a press that the key thread adds during this update changes
		// the count and keeps lastKey for the next update.
		int presses = keyPresses;
		switch (screen) {
		case 8: // Loading screen
			// From the start value -16 this is the 18th update, about 3.4 seconds at 200 ms per
			// update, which leaves time for both splash images.
			if (frameCounter == 1) {
				loadResources();
			}
			frameCounter++;
			if (loaded) {
				screen = 2;
				menuCursor = 0;
				overlayImage = null;
				animTick = 0;
			}
			if (++animTick > 10000) {
				animTick = 0;
			}
			break;
		case 2: // Main menu
			// Actions 5, 10 and 12 select; 8 and 6 move down; 2 and 4 move up.
			switch (lastKey) {
			case 5:
			case 10:
			case 12:
				switch (menuCursor) {
				case 0:
					// The level list opens on the highest chapter unlocked, after loadProgress has
					// raised maxLevel from the record store.
					screen = 9;
					loadProgress();
					levelCursor = maxLevel;
					break;
				case 1:
					if (++difficulty > 2) {
						difficulty = 0;
					}
					break;
				case 2:
					screen = 6;
					helpScroll = 0;
					break;
				case 3:
					// Ends the loop in run, which then destroys the MIDlet.
					running = false;
					break;
				}
				break;
			case 8:
			case 6:
				if (++menuCursor > mainMenuItems.length - 1) {
					menuCursor = 0;
				}
				break;
			case 2:
			case 4:
				if (--menuCursor < 0) {
					menuCursor = mainMenuItems.length - 1;
				}
				break;
			}
			if (++animTick > 10000) {
				animTick = 0;
			}
			break;
		case 9: // Level list
			switch (lastKey) {
			case 5:
			case 10:
			case 12:
				// Menu images are released before loading; drawMenu reloads the background when
				// the menu comes back.
				backgroundImage = null;
				overlayImage = null;
				// screen is set to 1 before loadLevel so that the repaints inside loadLevel reach
				// paintGame, which draws the chapter intro and progress bar while mode is 2.
				screen = 1;
				loadLevel(levelCursor);
				break;
			case 8:
			case 6:
				// Clamped rather than wrapped, so locked chapters can't be selected.
				if (++levelCursor > maxLevel) {
					levelCursor = maxLevel;
				}
				break;
			case 2:
			case 4:
				if (--levelCursor < 0) {
					levelCursor = 0;
				}
				break;
			case 11:
				screen = 2;
				break;
			}
			break;
		case 6: // Help screen
			switch (lastKey) {
			case 8:
			case 6:
				// Keeps six lines visible: with 24 help lines the scroll stops at 18.
				if (++helpScroll > helpLines.length - 6) {
					helpScroll = helpLines.length - 6;
				}
				break;
			case 2:
			case 4:
				if (--helpScroll < 0) {
					helpScroll = 0;
				}
				break;
			case 11:
				screen = 2;
				break;
			}
			break;
		case 1: // In-game logic
			// The game gets both the single press and the mask of held keys; movement reads the
			// mask, commands read the press.
			handleGameInput(lastKey, keyMask);
			break;
		}
		// Each press is handled in exactly one update. One that came during this update is kept for
		// the next.
		if (keyPresses == presses) {
			lastKey = -1;
		}
	}

	public final void run() {
		long prevMs, frameDuration;

		// Target time per update and repaint, about five updates per second.
		long updateDuration = 200;

		screen = 8;
		frameCounter = -16;

		running = true;
		while (running) {
			prevMs = System.currentTimeMillis();

			try {
				// Exceptions from an update are dropped and the frame is still repainted.
				updateGame();
			} catch (Exception e) {
			}
			repaintNow();

			// Sleeps only for what is left of the period: a frame that took 70 ms sleeps 130 ms,
			// and one over 200 ms does not sleep.
			frameDuration = System.currentTimeMillis() - prevMs;

			try {
				if (frameDuration < updateDuration) {
					Thread.sleep(updateDuration - frameDuration);
				}
			} catch (Exception e) {
			}

		}

		midlet.notifyDestroyed();
	}

	/**
	 * Draws the current screen; rendering errors are printed and the frame is
	 * skipped.
	 */
	public final void paint(Graphics g) {
		try {
			g.setFont(font);
			switch (screen) {
			case 1:
				paintGame(g);
				break;
			case 2:
				drawMenu(g);
				break;
			case 6:
				drawHelp(g);
				break;
			case 8:
				drawLoading(g);
				break;
			case 9:
				// The level list is drawn over the main menu background.
				drawMenu(g);
				drawLevelList(g);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws a vertical scroll bar: track, thumb and the thumb's edge lines.
	 */
	private static final void drawGauge(Graphics g, int x, int y, int width, int height, int offset, int part1, int part2) throws Exception {
		// offset, part1 and part2 are the lines above the view, below it and inside it. For the 24
		// help lines scrolled to 9: total 24, thumb length 154 * 6 / 24 = 38, start (154 - 38) * 9
		// / 18 = 58, end 96.
		int totalSegments = offset + part1 + part2;
		int length = height * part2 / totalSegments;
		g.setColor(0xCC9966);
		g.fillRect(x, y, width, height);
		int start = (height - length) * offset / (offset + part1);
		int end = start + length;
		g.setColor(0x996633);
		g.fillRect(x, y + start, width, length);
		g.setColor(0x774411);
		g.drawLine(x, y + start, x + width - 1, y + start);
		g.drawLine(x, y + end - 1, x + width - 1, y + end - 1);
	}

	/**
	 * Index into levelTitles, kept between 0 and maxLevel by updateGame.
	 */
	int levelCursor = 0;

	/**
	 * Draws the text four times in the shadow colour, one pixel left, right, up and down, then
	 * once in the main colour on top; the text's top is ten pixels above baseline.
	 */
	private void drawOutlinedText(Graphics g, String text, int centerX, int baseline, int color, int shadowColor) {
		g.setColor(shadowColor);
		int stroke = 1;
		g.drawString(text, centerX - stroke, baseline - 10, Graphics.HCENTER | Graphics.TOP);
		g.drawString(text, centerX + stroke, baseline - 10, Graphics.HCENTER | Graphics.TOP);
		g.drawString(text, centerX, baseline - 10 - stroke, Graphics.HCENTER | Graphics.TOP);
		g.drawString(text, centerX, baseline - 10 + stroke, Graphics.HCENTER | Graphics.TOP);
		g.setColor(color);
		g.drawString(text, centerX, baseline - 10, Graphics.HCENTER | Graphics.TOP);
	}

	private void drawMenu(Graphics g) throws Exception {
		overlayImage = null;
		if (backgroundImage == null) {
			this.backgroundImage = Image.createImage("/c.png");
		}
		g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setFont(font);
		g.setColor(0x0000FF);
		int baseline = 151;
		int centerX = 88;
		// Alternates between 13 and 14 every three updates, so both arrows pulse inward and
		// outward; right mirrors left about the 176-pixel width.
		int left = 13 + animTick / 3 % 2;
		int right = 176 - left;
		int option = 0xFFFC05;
		int outline = 0x990000;
		// Only the selected item is drawn; the cursor steps through the items one at a time
		// between the arrows.
		drawOutlinedText(g, formatText(mainMenuItems[menuCursor]), centerX, baseline, option, outline);
		// Arrow markers on both sides of the selected item
		g.setColor(outline);
		// Each arrow is a small triangle drawn first in the outline colour, then again one pixel
		// inward in the fill colour, so the outline shows on one side.
		g.drawLine(left + 1, baseline, left + 1, baseline);
		g.drawLine(left + 2, baseline - 1, left + 2, baseline + 1);
		g.drawLine(left + 3, baseline - 2, left + 3, baseline + 2);
		g.drawLine(left + 4, baseline - 3, left + 4, baseline + 3);
		g.drawLine(right - 2, baseline, right - 2, baseline);
		g.drawLine(right - 3, baseline - 1, right - 3, baseline + 1);
		g.drawLine(right - 4, baseline - 2, right - 4, baseline + 2);
		g.drawLine(right - 5, baseline - 3, right - 5, baseline + 3);
		g.setColor(option);
		g.drawLine(left, baseline - 1, left, baseline - 1);
		g.drawLine(left + 1, baseline - 2, left + 1, baseline);
		g.drawLine(left + 2, baseline - 3, left + 2, baseline + 1);
		g.drawLine(left + 3, baseline - 4, left + 3, baseline + 2);
		g.drawLine(right - 1, baseline - 1, right - 1, baseline - 1);
		g.drawLine(right - 2, baseline - 2, right - 2, baseline);
		g.drawLine(right - 3, baseline - 3, right - 3, baseline + 1);
		g.drawLine(right - 4, baseline - 4, right - 4, baseline + 2);
		return;
	}

	private void drawLevelList(Graphics g) throws Exception {
		// Shows four rows with the cursor on the second row where possible. For levelCursor 7: top
		// 6, then 6 + 4 >= 8 clamps it to 4, so rows 4 to 7 show with the cursor on the last.
		int top = levelCursor - 1;
		if (top < 0)
			top = 0;
		if (top + 4 >= levelTitles.length)
			top = levelTitles.length - 4;
		int startX = 28, width = 120, height = 24;
		int centerX = 88;
		int listTop = 42;
		int rowHeight = 25;
		drawFrame(g, startX, listTop, 147, 140, false);
		for (int i = 0; i < 4; i++) {
			g.setColor(0x774411);
			g.drawLine(startX, listTop + i * rowHeight - 1, 147, listTop + i * rowHeight - 1);
			// Locked chapters show dashes in grey; unlocked titles use the line colour set above.
			if (top + i > maxLevel) {
				g.setColor(0xBBAA99);
				g.drawString(formatText("－－－－"), centerX, listTop + i * rowHeight + 2, Graphics.HCENTER | Graphics.TOP);
			} else {
				g.drawString(formatText(levelTitles[top + i]), centerX, listTop + i * rowHeight + 2, Graphics.HCENTER | Graphics.TOP);
			}
			// The selected row is filled and its title drawn again in red over the fill.
			if (top + i == levelCursor) {
				g.setColor(0xBBAA99);
				g.fillRect(startX, listTop + i * rowHeight, width, height);
				g.setColor(0x990000);
				g.drawString(formatText(levelTitles[top + i]), centerX, listTop + i * rowHeight + 2, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	private void drawHelp(Graphics g) throws Exception {
		drawBackground(g);

		g.setFont(font);
		for (int i = helpScroll; i < helpScroll + 6; i++) {
			// Section headers in red, body lines in brown
			g.setColor(0x663300);
			if (helpLines[i].charAt(0) != ' ') {
				g.setColor(0x990000);
			}
			g.drawString(helpLines[i], 2, (i - helpScroll) * 24 + 16, Graphics.TOP | Graphics.LEFT);
		}
		drawGauge(g, 173, 14, 3, 154, helpScroll, helpLines.length - helpScroll - 6, 6);
	}

	private void drawLoading(Graphics g) throws Exception {
		// The first image also loads if none is held, for instance after drawMenu has cleared it.
		if (frameCounter == -15 || overlayImage == null) {
			overlayImage = Image.createImage("/s.png");
		}
		if (frameCounter == -4) {
			overlayImage = Image.createImage("/l.png");
		}

		g.setColor(0xffffff);
		g.fillRect(0, 0, 176, 182);
		// The image is centred on the 176 by 182 screen.
		g.drawImage(overlayImage, 176 / 2, 182 / 2 - overlayImage.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);

		if (frameCounter > -3) {
			g.setColor(0x000000);
			g.setFont(font);
			g.drawString("游戏载入中...", 176 / 2, 182 - 3, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	/**
	 * Repaints immediately and waits until LCDUI has serviced the request.
	 */
	private void repaintNow() {
		// serviceRepaints blocks until paint has run, so loadLevel can show progress and runScript
		// can show the walk step by step within one update.
		repaint();
		serviceRepaints();
	}

	/**
	 * Deletes the whole store and writes one record, so the value is always record 1, which
	 * loadProgress reads. The value written is the larger of lv and maxLevel, so replaying an
	 * earlier chapter keeps later ones unlocked. Any failure is ignored.
	 */
	private static final void saveProgress(byte lv) {
		RecordStore mRs = null;
		try {
			RecordStore.deleteRecordStore("GS");
		} catch (Exception e) {
		}
		try {
			mRs = RecordStore.openRecordStore("GS", true);
			byte[] data = new byte[1];
			data[0] = (byte) (Math.max(lv, maxLevel));
			mRs.addRecord(data, 0, data.length);
		} catch (Exception e1) {
		} finally {
			try {
				mRs.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * maxLevel only rises here; if the store is missing or unreadable the exception is dropped and
	 * maxLevel stays as it was.
	 */
	private static final void loadProgress() throws Exception {
		RecordStore mRs = null;
		try {
			mRs = RecordStore.openRecordStore("GS", false);
			byte[] data = mRs.getRecord(1);
			maxLevel = (byte) Math.max(data[0], maxLevel);
		} catch (Exception e1) {
		} finally {
			try {
				mRs.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Gives a value from 0 to range - 1 from the absolute value of nextInt.
	 */
	private static final int randomInt(int range) {
		return Math.abs(rnd.nextInt()) % range;
	}

	private boolean isBitSet(int keyMask, int token) {
		if ((keyMask & 1 << token) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Takes the first dead slot of the 20-entry pool and returns false if all are alive. The
	 * effect starts with lastX/lastY equal to x/y, so it is drawn on its cell until it moves, and
	 * lives for 6 through its life counter.
	 */
	private static final boolean spawnEffect(int x, int y, byte direction, int damage) {
		int next = 0;
		boolean found = false;
		while (next < 20) {
			if (!effects[next].alive) {
				found = true;
				break;
			} else {
				next++;
			}
		}
		if (!found)
			return false;
		effects[next].alive = true;
		effects[next].life = 6;
		effects[next].damage = damage;
		effects[next].facing = direction;
		effects[next].x = x;
		effects[next].y = y;
		effects[next].lastX = x;
		effects[next].lastY = y;
		effects[next].variant = -direction - 1;
		effects[next].kind = -100 - direction;
		return true;
	}

	/**
	 * Raised by loadProgress and written by saveProgress; it bounds the level list cursor.
	 */
	static byte maxLevel = 0; // Highest unlocked chapter index

	static byte difficulty = 1;

	/**
	 * Drops every per-level array and sheet so the next loadLevel starts clean; playerSheet and
	 * the decor sheet object stay loaded, only the decor frames are cleared.
	 */
	private static final void unloadLevel() throws Exception {
		// A null cache makes the next drawMap draw every visible tile.
		cacheImage = null;
		units = null;
		effects = null;
		mapTiles = null;
		unitGrid = null;
		tileImages = null;
		actionConds = null;
		triggerScripts = null;
		triggerState = null;
		actionType = null;
		scriptOp = null;
		actionArg1 = null;
		actionArg2 = null;
		actionArg3 = null;
		actionArg4 = null;
		scriptArg1 = null;
		scriptArg2 = null;
		scriptArg3 = null;
		scriptArg4 = null;
		textStart = null;
		textEnd = null;
		textData = null;
		decorSheet.clearAllFrames();
		soldierSheet = null;
		itemSheet = null;
		System.gc();
	}

	/**
	 * Loads map data, units, sprite sheets, and script definitions for the requested
	 * chapter index before resetting runtime state.
	 */
	public final void loadLevel(int level) throws Exception {
		// 108 leaves the black bars in paintGame at their open size (bar 0) until the level ends.
		transitionTimer = 108;
		currentLevel = level;
		System.out.println(currentLevel);
		loadPercent = 0;
		// Mode 2 makes paintGame draw the chapter intro, so each repaintNow below updates the
		// progress bar.
		mode = 2;
		repaintNow();
		// Saved before the data is read, so a chapter counts as reached as soon as it starts
		// loading.
		saveProgress((byte) level);
		// The level file is a chain of records, each led by a length short; the loop skips earlier
		// levels by those lengths.
		DataInputStream f = new DataInputStream(getClass().getResourceAsStream("z.png"));
		for (int z = 0; z < level; z++) {
			f.skipBytes(f.readShort());
		}
		// This level's own length and two bytes are read and not used.
		f.readShort();
		f.readByte();
		f.readByte();
		// Unit count is read unsigned. Each unit record holds the constructor byte, x, y, then a
		// facing byte for unit 0 or a type byte for the rest, then a level byte.
		units = new Actor[f.readByte() & 0xFF];
		for (int i = 0; i < units.length; i++) {
			units[i] = new Actor(f.readByte(), i);
			units[i].setPosition(f.readByte(), f.readByte());
			if (i == 0) {
				units[i].facing = f.readByte();
			} else {
				units[i].typeIndex = f.readByte() & 0xFF;
			}
			units[i].level = f.readByte() & 0xFF;
			// Units with a negative kind and type 99 start not alive, so they get no grid cell
			// below.
			if (units[i].kind < 0 && units[i].typeIndex == 99) {
				units[i].alive = false;
			}
		}

		loadPercent = 5;
		repaintNow();
		// Map
		mapCols = f.readByte();
		mapRows = f.readByte();
		mapTiles = new byte[mapCols][mapRows];
		unitGrid = new short[mapCols][mapRows];
		for (int i = 0; i < mapRows; i++) {
			for (int j = 0; j < mapCols; j++) {
				mapTiles[j][i] = f.readByte();
				unitGrid[j][i] = -1;
			}
		}

		// Registers each live unit in the grid at its cell, using tileX/tileY left by
		// toTileCoords.
		for (int ii = 0; ii < units.length; ii++) {
			toTileCoords(units[ii]);
			if (units[ii].alive) {
				unitGrid[tileX][tileY] = (short) ii;
			}
		}
		loadPercent = 10;
		repaintNow();

		// Trigger conditions
		actionCount = f.readByte();
		int t2size = f.readByte();
		int t3size = f.readByte();
		int t4size = f.readByte();
		actionType = new byte[actionCount];
		actionArg1 = new byte[actionCount];
		if (t2size > 0)
			actionArg2 = new byte[t2size];
		if (t3size > 0)
			actionArg3 = new byte[t3size];
		if (t4size > 0)
			actionArg4 = new byte[t4size];

		for (byte i = 0; i < actionCount; i++) {
			actionType[i] = f.readByte();
			// Type 1 actions carry no first argument byte.
			if (actionType[i] != 1) {
				actionArg1[i] = f.readByte();
			}
			if (i < t2size)
				actionArg2[i] = f.readByte();
			if (i < t3size)
				actionArg3[i] = f.readByte();
			if (i < t4size)
				actionArg4[i] = f.readByte();
		}
		// Script commands
		scriptCount = f.readByte();
		int s2size = f.readByte();
		int s3size = f.readByte();
		int s4size = f.readByte();
		scriptOp = new byte[scriptCount];
		scriptArg1 = new byte[scriptCount];
		if (s2size > 0)
			scriptArg2 = new byte[s2size];
		if (s3size > 0)
			scriptArg3 = new byte[s3size];
		if (s4size > 0)
			scriptArg4 = new byte[s4size];

		for (byte i = 0; i < scriptCount; i++) {
			scriptOp[i] = f.readByte();
			if (scriptOp[i] != 1 && scriptOp[i] != 16) { // these ops carry no first argument
				scriptArg1[i] = f.readByte();
			}
			if (i < s2size)
				scriptArg2[i] = f.readByte();
			if (i < s3size)
				scriptArg3[i] = f.readByte();
			if (i < s4size)
				scriptArg4[i] = f.readByte();
		}
		// Triggers
		triggerCount = f.readByte();
		actionConds = new byte[triggerCount][];
		triggerScripts = new byte[triggerCount][];
		triggerState = new byte[triggerCount];
		for (byte i = 0; i < triggerCount; i++) {
			triggerState[i] = f.readByte();
			int tempSize = f.readByte();
			actionConds[i] = new byte[tempSize];
			for (byte j = 0; j < tempSize; j++) {
				actionConds[i][j] = f.readByte();
			}
			tempSize = f.readByte();
			triggerScripts[i] = new byte[tempSize];
			for (byte j = 0; j < tempSize; j++) {
				triggerScripts[i][j] = f.readByte();
			}
		}

		loadPercent = 15;
		repaintNow();

		// Texts
		textCount = f.readByte();
		// Text length in bytes, big-endian, followed by two-byte big-endian characters.
		int TextSize = f.readUnsignedByte() * 256 + f.readUnsignedByte();
		textStart = new short[textCount + 1];
		textEnd = new short[textCount + 1];
		StringBuffer tempStr = new StringBuffer();
		byte[] tempBuf = new byte[TextSize];
		f.readFully(tempBuf);
		for (int i = 0; i < TextSize; i += 2) {
			// The signed high byte times 256, cast to char, wraps to the same value as the
			// unsigned byte times 256: byte 0x8E gives -29184, which becomes 0x8E00.
			tempStr.append((char) ((char) (tempBuf[i] * 256) + (char) (tempBuf[i + 1] & 0xFF)));
		}

		// Texts are separated by '|'
		byte count = 0;
		short last = -1;
		// Each text spans textStart to textEnd inclusive, with the bar between texts skipped. For
		// the characters A B | C, text 0 is 0 to 1 and text 1 is 3 to 3; the last text runs to the
		// end of the data.
		for (short i = 0; i < TextSize / 2; i++) {
			if (tempStr.charAt(i) == '|') {
				textStart[count] = (short) (last + 1);
				textEnd[count] = (short) (i - 1);
				count++;
				last = i;
			}
		}
		textStart[count] = (short) (last + 1);
		textEnd[count] = (short) (TextSize / 2 - 1);
		textData = new String(tempStr);
		System.gc();
		loadPercent = 25;
		repaintNow();
		// Loads the decor frame that paintGame draws at the ends of the black bars.
		decorSheet.loadFrame(decorSheet.frameCount - 4, 0);
		f.close();

		// Read tiles
		int th = 0;
		int w = 0;
		Image m = Image.createImage("/m.png");
		w = m.getWidth();
		th = m.getHeight();
		// The tile sheet is cut into 12-pixel squares counted left to right, top to bottom.
		int tcount = (w / 12) * (th / 12);
		tileImages = new Image[tcount];
		loadPercent = 35;
		repaintNow();
		boolean[] tileUsed = new boolean[tcount];
		for (int i = 0; i < mapRows; i++) {
			for (int j = 0; j < mapCols; j++) {
				// The absolute value is taken because negative tiles mark impassable cells.
				tileUsed[Math.abs(mapTiles[j][i])] = true;
			}
		}
		// Cut only the tiles used by this map out of the tile sheet
		for (int i = 0; i < tileUsed.length; i++) {
			if (tileUsed[i]) {
				tileImages[i] = Image.createImage(12, 12);
				// Draws the sheet at a negative offset into a 12 by 12 image. With 10 tiles per
				// row, tile 23 is column 3, row 2, drawn at (-36, -24).
				tileImages[i].getGraphics().drawImage(m, -i % (w / 12) * 12, -i / (w / 12) * 12, Graphics.TOP | Graphics.LEFT);
			}
		}
		System.gc();

		loadPercent = 45;
		repaintNow();
		// Reopens the sheet file and skips the two sheets already loaded by loadResources. The
		// item sheet and then the soldier sheet follow in that order.
		f = new DataInputStream(getClass().getResourceAsStream("u.png"));
		f.skipBytes(f.readShort());
		f.skipBytes(f.readShort());
		itemSheet = new SpriteSheet(f);
		loadPercent = 50;
		repaintNow();
		// Frame 2 and the last four item frames are always loaded, plus frame -kind for each unit
		// with a negative kind; other frames stay unloaded.
		boolean[] unitLoaded = new boolean[itemSheet.frameCount];
		unitLoaded[2] = true;
		unitLoaded[itemSheet.frameCount - 4] = true;
		unitLoaded[itemSheet.frameCount - 3] = true;
		unitLoaded[itemSheet.frameCount - 2] = true;
		unitLoaded[itemSheet.frameCount - 1] = true;
		for (int i = 0; i < units.length; i++) {
			if (units[i].kind < 0) {
				unitLoaded[-units[i].kind] = true;
			}
		}

		for (int i = 0; i < unitLoaded.length; i++) {
			if (unitLoaded[i])
				itemSheet.loadFrame(i, 0);
		}
		itemSheet.buildOffsets();

		loadPercent = 65;
		repaintNow();
		// Continues on the same stream, straight after the item sheet.
		soldierSheet = new SpriteSheet(f);
		f.close();
		loadPercent = 70;
		repaintNow();
		// The soldier sheet is four equal blocks of frameCount / 4 rows. Every selected entry is
		// loaded from all four blocks at once.
		boolean[][] tileLoaded = new boolean[soldierSheet.frameCount / 4][soldierSheet.columns];
		// These fixed entries are loaded for every level whatever units it has.
		tileLoaded[soldierSheet.frameCount / 4 - 5][0] = true;
		tileLoaded[soldierSheet.frameCount / 4 - 4][0] = true;
		tileLoaded[soldierSheet.frameCount / 4 - 3][0] = true;
		tileLoaded[soldierSheet.frameCount / 4 - 5][soldierSheet.columns - 1] = true;
		for (int i = 0; i < units.length; i++) {
			if (units[i].kind > 0) {
				// initStats runs before rank is read on the next line.
				units[i].initStats();
				// False only for type class 4 units whose rank is not 4, the same test that makes
				// them immune in resolveCombat and hides their health bars; other units get the
				// extra rows and the last column.
				boolean special = !((units[i].typeIndex / 20 == 4) && (units[i].rank != 4));
				int index = units[i].kind;
				int type = index / 20;
				if (special)
					tileLoaded[index % 4][soldierSheet.columns - 1] = true;
				tileLoaded[index % 4][type] = true;
				// The kind picks a row group: kind % 4 is one row, and kind % 20 / 4 + 1 chooses
				// the group starting at row 4, 7, 10, 13 or 16, in column kind / 20. For kind 45:
				// row 1, case 2 (rows 7 to 9 if special), column 2.
				switch (index % 20 / 4 + 1) {
				case 1:
					tileLoaded[4][type] = true;
					if (special) {
						tileLoaded[5][type] = true;
						tileLoaded[6][type] = true;
						tileLoaded[4][soldierSheet.columns - 1] = true;
					}
					break;
				case 2:
					tileLoaded[7][type] = true;
					if (special) {
						tileLoaded[8][type] = true;
						tileLoaded[9][type] = true;
						tileLoaded[7][soldierSheet.columns - 1] = true;
						tileLoaded[soldierSheet.frameCount / 4 - 2][0] = true;
						tileLoaded[soldierSheet.frameCount / 4 - 1][0] = true;
					}
					break;
				case 3:
					tileLoaded[10][type] = true;
					if (special) {
						tileLoaded[11][type] = true;
						tileLoaded[12][type] = true;
						tileLoaded[10][soldierSheet.columns - 1] = true;

					}
					break;
				case 4:
					tileLoaded[13][type] = true;
					if (special) {
						tileLoaded[14][type] = true;
						tileLoaded[15][type] = true;
						tileLoaded[13][soldierSheet.columns - 1] = true;
					}
					break;
				case 5:
					tileLoaded[16][type] = true;
					if (special) {
						tileLoaded[17][type] = true;
						tileLoaded[18][type] = true;
						tileLoaded[16][soldierSheet.columns - 1] = true;
					}
					break;
				}
			}
		}
		loadPercent = 80;
		repaintNow();
		// Each selected entry is loaded from all four blocks.
		for (int i = 0; i < soldierSheet.frameCount / 4; i++) {
			for (int ii = 0; ii < soldierSheet.columns; ii++) {
				if (tileLoaded[i][ii]) {
					soldierSheet.loadFrame(i, ii);
					soldierSheet.loadFrame(i + soldierSheet.frameCount / 4, ii);
					soldierSheet.loadFrame(i + soldierSheet.frameCount / 4 * 2, ii);
					soldierSheet.loadFrame(i + soldierSheet.frameCount / 4 * 3, ii);
				}
			}
		}
		soldierSheet.buildOffsets();
		loadPercent = 100;
		repaintNow();
		// Runtime state is reset only after all data is read; mode 0 ends the intro screen.
		turnCounter = 0;
		mode = 0;
		activeTrigger = -1;
		// Lets type 1 trigger conditions fire during the first turn only; handleGameInput clears
		// it after that turn's checks.
		firstTurn = true;
		// drawBackground reloads this frame when the chapter intro or ending needs it.
		decorSheet.clearFrame(decorSheet.frameCount - 5, 0);
		// The projectile pool is rebuilt each level, all 20 slots dead.
		effects = new Actor[20];
		for (int i = 0; i < 20; i++) {
			effects[i] = new Actor(-101, -i - 1);
			effects[i].alive = false;
		}
		for (byte i = 0; i <= 63; i++) {
			flags[i] = false;
		}
		System.gc();
	}

	/**
	 * Indexed [column][row]; negative values are impassable and the absolute value indexes
	 * tileImages.
	 */
	static byte[][] mapTiles;

	// Per-tile unit index lookup (-1 when empty)
	static short[][] unitGrid;

	// Dimensions of the current map in tiles
	static byte mapRows;
	static byte mapCols;

	/**
	 * Index into levelTitles of the level being played.
	 */
	static int currentLevel;
	/**
	 * Only tiles used by the current map are cut; the others stay null.
	 */
	static Image[] tileImages;

	/**
	 * talkPressed holds whether this turn's press was 5 or 12, read by condition type 3. levelWon
	 * is set true by script op 1 and false when the player dies.
	 */
	static boolean talkPressed = false, levelWon;

	// Health bar display toggle
	static boolean healthBarsOn = true;
	// True until the first turn of a level has been processed
	static boolean firstTurn;

	/**
	 * 0 to 100, also the width in pixels of the intro progress bar, which exactly fills its
	 * 100-pixel frame.
	 */
	static int loadPercent;
	// In-game mode: 0 playing, 1 paused, 2 loading, 3 level ended
	static byte mode;
	static byte pauseCursor = 0;
	/**
	 * Index 0 is the player; the other indices match the numbers stored in unitGrid.
	 */
	static Actor[] units;
	/**
	 * Fixed pool of 20 projectiles; dead slots are reused by spawnEffect.
	 */
	static Actor[] effects;
	static SpriteSheet playerSheet, soldierSheet, decorSheet, itemSheet;

	static byte activeTrigger; // -1 while no event is live
	/**
	 * Position within triggerScripts[activeTrigger] of the command running or waiting.
	 */
	static byte scriptStep;
	/**
	 * Which 16-character page of the current dialog is shown.
	 */
	static byte textPage;
	static byte triggerCount;
	static byte actionCount;
	static byte scriptCount;
	static byte textCount;
	/**
	 * Per trigger, indices into the action arrays; per trigger in the next array, indices into the
	 * script arrays.
	 */
	static byte[][] actionConds;
	static byte[][] triggerScripts;
	static byte[] triggerState;
	static byte[] actionType;
	static byte[] scriptOp;

	static byte[] actionArg1, actionArg2, actionArg3, actionArg4;
	static byte[] scriptArg1, scriptArg2, scriptArg3, scriptArg4;
	/**
	 * Set by script op 2 and tested by condition type 4; cleared by loadLevel.
	 */
	static boolean[] flags = new boolean[64];

	static short[] textStart;
	static short[] textEnd;
	static String textData;

	/**
	 * Runs one in-game update for the current mode; keyLast is this update's press (or -1) and
	 * keysHeld the held-action mask.
	 */
	private final void handleGameInput(int keyLast, int keysHeld) throws Exception {
		switch (mode) {
		case 1:
			switch (keyLast) {
			case 11:
				mode = 0;
				break;
			case 5:
			case 10:
			case 12:
				switch (pauseCursor) {
				case 0:
					mode = 0;
					break;
				case 1:
					// The level arrays are gone after this, and screen 2 keeps this method from
					// running again until a new level is loaded.
					unloadLevel();
					screen = 2;
					break;
				case 2:
					healthBarsOn = !healthBarsOn;
					break;
				}
				break;
			case 2:
			case 4:
				if (--pauseCursor < 0) {
					pauseCursor = (byte) (pauseMenuItems.length - 1);
				}
				break;
			case 8:
			case 6:
				if (++pauseCursor > pauseMenuItems.length - 1) {
					pauseCursor = 0;
				}
				break;
			}
			break;
		case 3:
			// Counts down by 8 while positive and by 2 after that. From 108: 100, 92, ... 4, then
			// -4, then -6, where the outcome is decided once; then -8, -10 and so on.
			transitionTimer -= 2;
			if (transitionTimer > 0) {
				transitionTimer -= 6;
			}
			if (transitionTimer < 0) {
				if (transitionTimer == -6) {
					if (levelWon) {
						unloadLevel();
						// After the last chapter the timer keeps running so drawEnding can show
						// the closing lines.
						if (currentLevel == levelTitles.length - 1) {
							break;
						} else {
							// loadLevel sets the timer back to 108 and mode to 2, so the next
							// chapter starts at once.
							loadLevel(currentLevel + 1);
							break;
						}
					} else {
						// mode stays 3, so later updates only run this timer branch, which touches
						// none of the unloaded arrays.
						unloadLevel();
						break;
					}
				} else {
					// Keeps the count bounded; jumping to -8 keeps it past the -6 step and past
					// every line reveal in drawEnding.
					if (transitionTimer < -10000)
						transitionTimer = -8;
				}
				// After the outcome, any press returns to the main menu.
				if (keyLast >= 0 && transitionTimer < -6) {
					screen = 2;
					break;
				}
			}
			break;
		case 0:
			if (keyLast == 11) {
				mode = 1;
				pauseCursor = 0;
				// Returning here skips the turn counter for the update that opens the pause menu.
				return;
			}
			if (keyLast == 0) {
				healthBarsOn = !healthBarsOn;
			}
			// Player input
			if (activeTrigger < 0) {
				// Later checks override earlier ones, so with several keys held key 3 wins, then
				// 1, 8, 6, 4, 2. Keys 1 and 3 give values 4 and 5; no key gives -1.
				int direction = -1;
				if (isBitSet(keysHeld, 2)) {
					direction = 3;
				}
				if (isBitSet(keysHeld, 4)) {
					direction = 2;
				}
				if (isBitSet(keysHeld, 6)) {
					direction = 1;
				}
				if (isBitSet(keysHeld, 8)) {
					direction = 0;
				}
				if (isBitSet(keysHeld, 1)) {
					direction = 4;
				}
				if (isBitSet(keysHeld, 3)) {
					direction = 5;
				}
				// Movement and scripts are exclusive: while a trigger's script waits for a key,
				// nothing on the map moves.
				units[0].update((byte) direction);
				// Update AI units
				for (int i = 1; i < units.length; i++) {
					if (units[i].kind > 0 && units[i].alive) {
						units[i].update((byte) decideMove(units[i]));
						// A rank 4 unit in state 5 fires a projectile from its cell with its
						// facing and damage; if all 20 slots are busy, nothing is fired.
						if (units[i].rank == 4 && units[i].state == 5) {
							spawnEffect(units[i].x, units[i].y, units[i].facing, units[i].damage);
						}
					}
				}
				for (int i = 0; i < 20; i++) {
					if (effects[i].alive) {
						effects[i].update((byte) -1);
					}
				}
				talkPressed = keyLast == 5 || keyLast == 12;
				// Combat runs before triggers, so their conditions see this turn's hits and
				// pickups.
				resolveCombat();
				checkTriggers();
				firstTurn = false;
				// Checked after triggers, so a death in the same turn as a script's level-complete
				// sets the result to a loss.
				if (units[0].life <= 0) {
					mode = 3;
					levelWon = false;
				}
			} else {
				// While a script waits, only its current command's keys matter: dialog (op 6)
				// pages forward, caption (op 7) continues.
				switch (scriptOp[triggerScripts[activeTrigger][scriptStep]]) {
				case 6:
					if (keyLast != 5 && keyLast != 8 && keyLast != 12) {
						break;
					}
					byte temp = scriptArg2[triggerScripts[activeTrigger][scriptStep]];
					String tempstr = textData.substring(textStart[temp], textEnd[temp] + 1);
					if (scriptArg1[triggerScripts[activeTrigger][scriptStep]] >= 0) {
						tempstr = new StringBuffer(tempstr).insert(0, "：").insert(0, heroNames[scriptArg1[triggerScripts[activeTrigger][scriptStep]]]).toString();
					}
					// Rebuilds the same text as drawScriptText to count pages. A 20-character line
					// with its speaker prefix gives maxPage 1, so the first key shows page 1 and
					// the second resumes the script.
					byte maxPage = (byte) ((tempstr.length() - 1) / 16);
					if (textPage < maxPage) {
						textPage++;
					} else {
						runScript(true);
					}
					break;
				case 7:
					if (keyLast != 5 && keyLast != 8 && keyLast != 10) {
						break;
					}
					runScript(true);
					break;
				}
			}
			break;
		}
		// Counts updates in modes 0, 1 and 3, including paused ones, except the one that opens the
		// pause menu.
		turnCounter++;
	}

	// Sets tileX/tileY to the grid cell of the given actor
	public static final void toTileCoords(Actor a) {
		toTileCoords(a.x, a.y);
	}

	/**
	 * Converts a unit position to the 12-pixel cell that holds its screen point ((x - y) * 15, (x
	 * + y) * 15 / 2). For (4, 2): tileX = 2 * 15 / 12 = 2, tileY = 6 * 15 / 2 / 12 = 3.
	 */
	public static final void toTileCoords(int px, int py) {
		tileX = (px - py) * 15 / 12;
		tileY = (px + py) * 15 / 2 / 12;
	}

	/**
	 * Checks whether all conditions of the given trigger hold; triggers only fire
	 * while the player is not moving between cells.
	 */
	private static final boolean checkTriggerConditions(byte trigger) throws Exception {
		// Conditions are combined with AND, and an empty list holds whenever the player is
		// standing still. Unknown condition types are ignored.
		int playerX = units[0].x;
		int playerY = units[0].y;
		if (units[0].lastX != playerX || units[0].lastY != playerY) {
			return false;
		}
		for (byte j = 0; j < actionConds[trigger].length; j++) {
			byte condition = actionConds[trigger][j];
			switch (actionType[condition]) {
			case 1:
				// Decides the whole trigger, ignoring any conditions after it in the list.
				return firstTurn;
			case 2:
				// An inclusive box: argument 1 to 3 on x, argument 2 to 4 on y.
				if (playerX > actionArg3[condition] || playerX < actionArg1[condition] || playerY > actionArg4[condition] || playerY < actionArg2[condition]) {
					return false;
				}
				break;
			case 3:
				if (!talkPressed) {
					return false;
				}
				// The player must press talk while facing the cell given by arguments 1 and 2.
				if (playerX + DIRECTIONS[units[0].facing][0] != actionArg1[condition]) {
					return false;
				}
				if (playerY + DIRECTIONS[units[0].facing][1] != actionArg2[condition]) {
					return false;
				}
				break;
			case 4:
				// Holds when flag argument 1 is set and argument 2 is positive, or clear and
				// argument 2 is not.
				if (flags[actionArg1[condition]] != actionArg2[condition] > 0) {
					return false;
				}
				break;
			case 5:
				// Holds once the unit with index argument 1 is no longer alive.
				if (units[actionArg1[condition]].alive) {
					return false;
				}
				break;
			}
		}
		return true;
	}

	/**
	 * Runs commands from scriptStep until the list ends or a command must wait; resume first steps
	 * past the command that was waiting. Returns true only when the script has finished; unknown
	 * ops are skipped.
	 */
	private final boolean runScript(boolean resume) throws Exception {
		if (resume) {
			scriptStep++;
		}
		while (scriptStep < triggerScripts[activeTrigger].length) {
			byte command = triggerScripts[activeTrigger][scriptStep];
			textPage = 0;
			switch (scriptOp[command]) {
			case 1: // Level complete
				mode = 3;
				levelWon = true;
				return false;
			case 11: // Show or hide a unit
				// Sets the unit's liveness and writes or clears its grid cell, found through
				// tileX/tileY from the previous line.
				units[scriptArg1[command]].alive = scriptArg2[command] == 1;
				toTileCoords(units[scriptArg1[command]].x, units[scriptArg1[command]].y);
				unitGrid[tileX][tileY] = units[scriptArg1[command]].alive ? scriptArg1[command] : -1;
				break;
			case 4: // Walk the player to a position
				byte destX = scriptArg1[command];
				byte destY = scriptArg2[command];
				repaintNow();
				// Walks along x first, then along y, one update of the player per step with a
				// repaint after each, all inside this update.
				while (units[0].x != destX) {
					units[0].update((byte) (units[0].x > destX ? 2 : 1));
					repaintNow();
				}
				while (units[0].y != destY) {
					units[0].update((byte) (units[0].y > destY ? 3 : 0));
					repaintNow();
				}
				break;
			case 2: // Set flag
				flags[scriptArg1[command]] = scriptArg2[command] != 0;
				break;

			case 6: // Dialog text; waits for a key
				textPage = 0;
				repaintNow();
				// Returns with scriptStep still on this command; handleGameInput resumes once the
				// key for the page comes.
				return false;
			case 7: // Caption text; waits for a key
				textPage = 0;
				repaintNow();
				return false;

			}
			scriptStep++;
		}
		// A one-shot trigger is disabled here; a trigger with a positive state stays armed and can
		// fire again.
		if (triggerState[activeTrigger] == 0) {
			triggerState[activeTrigger] = -1; // One-shot trigger: disable it
		}
		activeTrigger = -1; // Finished running all commands

		return true;
	}

	/**
	 * Evaluates all trigger conditions and runs scripts if triggers fire.
	 */
	public final void checkTriggers() throws Exception {
		// While a script waits, no other trigger is checked.
		if (activeTrigger >= 0) {
			return;
		}
		for (byte i = 0; i < triggerCount; i++) {
			if (triggerState[i] < 0) {
				continue;
			}
			if (checkTriggerConditions(i)) {
				activeTrigger = i;
				scriptStep = 0;
				// Triggers are tried in index order, so several can run in one turn if each
				// finishes without waiting.
				if (!runScript(false)) {
					return;
				} // Stop while the script waits for input or the level ended
			}
		}
	}

	/**
	 * Returns the unit registered in the grid cell for this position, or null off the map or for
	 * an empty cell.
	 */
	private static final Actor unitAt(int px, int py) throws Exception {
		toTileCoords(px, py);
		if (tileX < 0 || tileY < 0) {
			return null;
		} else if (tileX >= mapCols || tileY >= mapRows) {
			return null;
		} else if (unitGrid[tileX][tileY] < 0) {
			return null;
		} else {
			return units[unitGrid[tileX][tileY]];
		}
	}

	/**
	 * Free means on the map, passable and unoccupied; with pickup set, a cell holding a kind -2
	 * unit also counts as free. tileX/tileY are left on the tested cell, and resolveCombat relies
	 * on that.
	 */
	public static final boolean isTileFree(int px, int py, boolean pickup) throws Exception {

		toTileCoords(px, py);

		if (tileX < 0 || tileY < 0) {
			return false;
		} else if (tileX >= mapCols || tileY >= mapRows) {
			return false;
		} else if (mapTiles[tileX][tileY] < 0) {
			return false;
		} else if (unitGrid[tileX][tileY] >= 0) {
			if (pickup) {
				if (units[unitGrid[tileX][tileY]].kind == -2) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Draws a box from (left, top) to (right, bottom); the plain style has cut
	 * corners, the other a double border with corner ornaments.
	 */
	private static final void drawFrame(Graphics g, int left, int top, int right, int bottom, boolean plain) throws Exception {
		// The plain style fills inside the border and leaves the four corner pixels blank.
		if (plain) {
			g.setColor(0xEEDDCC);
			g.fillRect(left + 1, top + 1, right - left - 1, bottom - top - 1);
			g.setColor(0x774411);
			g.drawLine(left + 1, top, right - 1, top);
			g.drawLine(left + 1, bottom, right - 1, bottom);
			g.drawLine(left, top + 1, left, bottom - 1);
			g.drawLine(right, top + 1, right, bottom - 1);
			return;
		}
		// The ornate style fills the whole box and draws three nested outlines reaching three
		// pixels outside it, with decor frames on the top-left and bottom-right corners.
		g.setColor(0xEEDDCC);
		g.fillRect(left, top, right - left + 1, bottom - top + 1);
		g.setColor(0xCC9966);
		g.drawLine(left - 3, top - 2, left - 3, bottom + 2);
		g.drawLine(right + 3, top - 2, right + 3, bottom + 2);
		g.drawLine(left - 2, top - 3, right + 2, top - 3);
		g.drawLine(left - 2, bottom + 3, right + 2, bottom + 3);
		g.setColor(0x996633);
		g.drawRect(left - 2, top - 2, right - left + 4, bottom - top + 4);
		g.setColor(0x774411);
		g.drawRect(left - 1, top - 1, right - left + 2, bottom - top + 2);
		g.drawLine(left - 2, bottom + 2, left - 2, bottom + 2);
		g.drawLine(right + 2, top - 2, right + 2, top - 2);
		decorSheet.drawFrame(g, decorSheet.frameCount - 2, 0, left, top);
		decorSheet.drawFrame(g, decorSheet.frameCount - 1, 0, right, bottom);
	}

	/**
	 * Draws the text of the running script command: a dialog box with the
	 * speaker's portrait, or a centered caption.
	 */
	private static final void drawScriptText(Graphics g) throws Exception {
		byte command = triggerScripts[activeTrigger][scriptStep];
		switch (scriptOp[command]) {
		case 6: {
			byte text = scriptArg2[command];
			String line = textData.substring(textStart[text], textEnd[text] + 1);
			// A speaker index of 0 or more prefixes the hero's name and a full-width colon.
			if (scriptArg1[command] >= 0) {
				line = new StringBuffer(line).insert(0, "：").insert(0, heroNames[scriptArg1[command]]).toString();
			}
			// 16 characters per page, shown as two lines of 8
			String page = line.substring(textPage * 16, textPage * 16 + 16 < line.length() ? textPage * 16 + 16 : line.length());
			drawFrame(g, 7, 132, 168, 177, true);
			drawFrame(g, 12, 137, 26, 156, false);
			if (scriptArg1[command] >= 0) {
				// Portrait frames in the decor sheet are indexed by speaker number.
				decorSheet.drawFrame(g, scriptArg1[command], 0, 12, 137);
			}
			g.setColor(0x663300);
			if (page.length() <= 8) {
				g.drawString(page, 32, 134, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString(page.substring(0, 8), 32, 134, Graphics.TOP | Graphics.LEFT);
				g.drawString(page.substring(8, page.length()), 32, 156, Graphics.TOP | Graphics.LEFT);
			}
			if (textPage == 0) {
				// Speaker name in red
				g.setColor(0x990000);
				// Without a speaker indexOf gives -1, so the substring is empty and nothing is
				// drawn over the text.
				g.drawString(page.substring(0, page.indexOf("：") + 1), 32, 134, Graphics.TOP | Graphics.LEFT);
				return;
			}
			break;
		}
		case 7: {
			byte text = scriptArg1[command];
			String line = textData.substring(textStart[text], textEnd[text] + 1);
			// The box is sized to the text: 6 pixels of margin on the left and 5 on the right.
			drawFrame(g, 88 - font.stringWidth(line) / 2 - 6, 78, 88 + font.stringWidth(line) / 2 + 5, 104, true);
			g.setColor(0x663300);
			g.drawString(line, 88, 81, Graphics.HCENTER | Graphics.TOP);
			break;
		}
		}
	}

	private static final void drawChapterIntro(Graphics g) throws Exception {
		drawBackground(g);
		drawFrame(g, 38, 147, 137, 154, false);
		g.setColor(0x663300);
		// Builds the chapter label from its parts, with the level's character from the third part
		// between them.
		g.drawString(new StringBuffer().append(chapterNames[0]).append(" ").append(chapterNames[2].charAt(currentLevel)).append(" ").append(chapterNames[1])
				.toString(), 88, 45, Graphics.HCENTER | Graphics.TOP);
		g.drawString(levelTitles[currentLevel], 88, 70, Graphics.HCENTER | Graphics.TOP);
		// Loading progress bar
		g.setColor(0xCC0000);
		// Fills as much of the 100-pixel frame as loadPercent says.
		g.fillRect(38, 147, loadPercent, 8);
	}

	private static final void drawEnding(Graphics g) throws Exception {
		drawBackground(g);
		g.setColor(0x990000);
		g.setFont(font);
		if (levelWon) {
			// Lines appear one by one as the timer counts down
			for (int i = 2; i <= 5; i++) {
				if (transitionTimer < i * -4) {
					g.drawString(endingLines[i], 88, 23 * i, Graphics.HCENTER | Graphics.TOP);
				}
			}
			// abs(timer) % 8 < 4 is true for two updates and false for the next two, so the prompt
			// blinks.
			if (transitionTimer < -22 && Math.abs(transitionTimer) % 8 < 4) {
				g.drawString(endingLines[1], 166, 162, Graphics.RIGHT | Graphics.BOTTOM);
				return;
			}
		} else {
			g.drawString(endingLines[0], 88, 91, Graphics.HCENTER | Graphics.BOTTOM);
			if (Math.abs(transitionTimer) % 8 < 4) {
				g.drawString(endingLines[1], 88, 162, Graphics.HCENTER | Graphics.BOTTOM);
			}
		}
	}

	/**
	 * Covers the screen and tiles one decor frame 64 pixels apart along the top and bottom,
	 * loading it first because loadLevel clears it.
	 */
	private static final void drawBackground(Graphics g) throws Exception {
		g.setColor(0xEEDDCC);
		g.fillRect(0, 0, 176, 182);
		int frame = decorSheet.frameCount - 5;
		decorSheet.loadFrame(frame, 0);
		decorSheet.drawFrame(g, frame, 0, 56, 0);
		decorSheet.drawFrame(g, frame, 0, -8, 0);
		decorSheet.drawFrame(g, frame, 0, 120, 0);
		decorSheet.drawFrame(g, frame, 0, 56, 168);
		decorSheet.drawFrame(g, frame, 0, -8, 168);
		decorSheet.drawFrame(g, frame, 0, 120, 168);
	}

	private static final void paintGame(Graphics g) throws Exception {
		// The ending screen wins over everything else once the timer is negative.
		if (transitionTimer < 0) {
			drawEnding(g);
			return;
		}
		if (mode == 2) {
			drawChapterIntro(g);
			return;
		}
		drawMap(g);
		drawUnits(g);
		// Health bars are hidden while a script runs, so they don't cover its text.
		if (activeTrigger == -1 && healthBarsOn) {
			drawHealthBars(g);
		}
		// Black bars that open while the transition timer runs down
		g.setColor(0x000000);
		// The bars grow as the timer falls: at 60 the bar is 24, so the top bar is 72 pixels tall.
		// At 108 the bars cover only y 0 to 48 and 156 down, framing the map strip.
		int bar = (108 - transitionTimer) / 2;
		g.fillRect(0, 0, 176, 48 + bar);
		g.fillRect(0, 156 - bar, 176, 182);
		decorSheet.drawFrame(g, decorSheet.frameCount - 4, 0, 0, 40 + bar);
		decorSheet.drawFrame(g, decorSheet.frameCount - 4, 0, 128, 40 + bar);
		decorSheet.drawFrame(g, decorSheet.frameCount - 4, 0, 0, 156 - bar);
		decorSheet.drawFrame(g, decorSheet.frameCount - 4, 0, 128, 156 - bar);
		if (activeTrigger != -1) {
			drawScriptText(g);
		}
		if (mode == 1) {
			drawPauseMenu(g);
		}
	}

	private static final void drawPauseMenu(Graphics g) throws Exception {
		// Three items: height 74, top 54, bottom 127, centred near y 91.
		int height = pauseMenuItems.length * 25 - 1;
		int top = 91 - height / 2;
		int bottom = top + height - 1;
		drawFrame(g, 28, top, 147, bottom, false);
		for (int i = 0; i < pauseMenuItems.length; i++) {
			g.setColor(0x774411);
			g.drawLine(28, top + i * 25 - 1, 147, top + i * 25 - 1);
			g.drawString(formatText(pauseMenuItems[i]), 88, top + i * 25 + 2, Graphics.HCENTER | Graphics.TOP);
			if (i == pauseCursor) {
				g.setColor(0xBBAA99);
				g.fillRect(28, top + i * 25, 120, 24);
				g.setColor(0x990000);
				g.drawString(formatText(pauseMenuItems[i]), 88, top + i * 25 + 2, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	/**
	 * Draws the map around the player into the back buffer, reusing the cached
	 * interior from the previous frame and redrawing only the edge tiles.
	 */
	private static final void drawMap(Graphics g) throws Exception {
		Actor player = units[0];
		// Averaging the current and last position places the player midway while moving. For x 4,
		// y 2, last 3, 2: px = 45 / 2 = 22, py = 165 / 4 = 41.
		int px = (player.x - player.y + player.lastX - player.lastY) * 15 / 2;
		int py = (player.x + player.y + player.lastX + player.lastY) * 15 / 4;
		toTileCoords(units[0]);
		Graphics buffer = bufferImage.getGraphics();
		// The view keeps the player near x 89 and y 110 on screen, then is clamped to the map
		// edges; near the right or bottom edge it snaps to the last 15 columns or 9 rows.
		int viewX = px - 87 - 2;
		int viewY = py - 110 + 48;
		if (viewX < 0) {
			viewX = 0;
		}
		if (viewY < 0) {
			viewY = 0;
		}
		if (viewX + 180 > mapCols * 12) {
			viewX = (mapCols - 15) * 12;
		}
		if (viewY + 108 > mapRows * 12) {
			viewY = (mapRows - 9) * 12;
		}
		int firstCol = viewX / 12;
		int firstRow = viewY / 12;
		if (cacheImage == null) {
			cacheImage = Image.createImage(168, 96);
			for (int col = firstCol; col <= firstCol + 15; col++) {
				for (int row = firstRow; row <= firstRow + 9; row++) {
					if (col < mapCols && row < mapRows) {
						buffer.drawImage(tileImages[Math.abs(mapTiles[col][row])], col * 12 - viewX - 2, row * 12 - viewY + 48, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		} else {
			// The cache is placed by its map column and row, so its tiles stay correct wherever
			// the view has moved; only tiles on or outside its edges are drawn again.
			buffer.drawImage(cacheImage, cacheX * 12 - viewX - 2, cacheY * 12 - viewY + 48, Graphics.TOP | Graphics.LEFT);
			for (int col = firstCol; col <= firstCol + 15 + 1; col++) {
				for (int row = firstRow; row <= firstRow + 9 + 1; row++) {
					if ((col <= cacheX || row <= cacheY || col >= cacheX + 15 - 2 || row >= cacheY + 9 - 2) && col < mapCols && row < mapRows) {
						buffer.drawImage(tileImages[Math.abs(mapTiles[col][row])], col * 12 - viewX - 2, row * 12 - viewY + 48, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
		// Copies the interior, from tile (firstCol + 1, firstRow + 1), back into the cache for the
		// next frame. The buffer holds only tiles at this point.
		cacheImage.getGraphics().drawImage(bufferImage, -((firstCol + 1) * 12 - viewX - 2), -((firstRow + 1) * 12 - viewY + 48), Graphics.TOP | Graphics.LEFT);
		g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		cacheX = (byte) (firstCol + 1);
		cacheY = (byte) (firstRow + 1);
		cacheOffsetX = viewX;
		cacheOffsetY = viewY;
	}

	private static int chebyshevDistance(int x1, int y1, int x2, int y2) {
		return Math.max(Math.abs(x1 - x2), Math.abs(y1 - y2));
	}

	/**
	 * Points along the axis with the larger distance to (x2, y2). For (0, 0) to (3, 1) it gives 1
	 * (+x). On a tie it keeps alt if alt is one of the two candidates, otherwise it picks one at
	 * random.
	 */
	private static int chooseDirection(int x1, int y1, int x2, int y2, int alt) {
		int dir = -1;
		if (Math.abs(x1 - x2) == Math.abs(y1 - y2)) {
			int dir1 = x1 > x2 ? 2 : 1;
			int dir2 = y1 > y2 ? 3 : 0;
			if (dir1 == alt) {
				dir = dir1;
			} else if (dir2 == alt) {
				dir = dir2;
			} else {
				if (randomInt(2) == 0)
					dir = dir1;
				else
					dir = dir2;
			}
		} else if (Math.abs(x1 - x2) > Math.abs(y1 - y2)) {
			dir = x1 > x2 ? 2 : 1;
		} else {
			dir = y1 > y2 ? 3 : 0;
		}
		return dir;
	}

	/**
	 * A quarter turn around the cycle 0 -> 1 -> 3 -> 2 -> 0. For example, facing 0 (0,+1) becomes
	 * facing 1 (+1,0). The reverse of d is 3 - d.
	 */
	private static int quarterTurn(int d) {
		switch (d) {
		case 0:
			return 1;
		case 1:
			return 3;
		case 2:
			return 0;
		case 3:
			return 2;
		default:
			return -1;
		}
	}

	/**
	 * Chooses the next AI action (move, attack, or skip) based on personality flags
	 * and nearby player units.
	 */
	private static final int decideMove(Actor user) throws Exception {
		// Returns -1 to idle, 0 to 3 for a direction to face or move, and 4 for an attack.
		if (user.kind < 0) {
			return -1;
		}
		if (!user.alive || user.state != 1) {
			return -1;
		}

		// Rank 4 units wake at once. Others wake when the player is within tier + 1 on both axes,
		// and the listed kinds then get tier 120, which widens every leash check that uses tier.
		if (!user.awake) {
			if (user.rank == 4) {
				user.awake = true;
			}
			if (Math.abs(user.x - units[0].x) <= user.tier + 1 && Math.abs(user.y - units[0].y) <= user.tier + 1) {
				user.awake = true;
				if (user.kind == 20 || user.kind == 28 || user.kind == 99 || user.kind == 84) {
					user.tier = 120;
				}
			}
		}
		if (!user.awake) {
			return -1;
		}

		// Units more than 15 steps (Manhattan distance) from the player stay idle.
		if (Math.abs(user.x - units[0].x) + Math.abs(user.y - units[0].y) > 15) {
			return -1;
		}

		int tx = user.x + DIRECTIONS[user.facing][0];
		int ty = user.y + DIRECTIONS[user.facing][1];
		// First, rank 4 units attack on a timer

		if (user.rank == 4) {
			// Attacks on a fixed period. Type 80 with tier 3 gives period 10, so it attacks on
			// turns 3, 13, 23 and so on.
			if (turnCounter % (user.typeIndex / 40 + 8) == user.tier) {
				return 4;
			} else {
				return -1;
			}

		} else if (user.typeIndex / 20 == 4) {
			return -1;
		} else if ((tx == units[0].x) && ty == units[0].y) {
			if (randomInt(10) < 7) {
				return 4;
			}
		} else if ((user.x + DIRECTIONS[user.facing][0] * 2 == units[0].x) && (user.y + DIRECTIONS[user.facing][1] * 2 == units[0].y) && isTileFree(tx, ty, true)) {
			if (randomInt(10) < 2) {
				return 4;
			}
		}
		// Second, turn towards a nearby player
		else {
			// Turns toward the player when it is one cell (60%) or two cells (20%) away in another
			// direction.
			for (byte i = 0; i < 4; i++) {
				if (i == user.facing) {
					continue;
				}
				if ((user.x + DIRECTIONS[i][0] == units[0].x) && user.y + DIRECTIONS[i][1] == units[0].y) {
					if (randomInt(10) < 6) {
						return i;
					}
				} else if (user.x + DIRECTIONS[i][0] * 2 == units[0].x && (user.y + DIRECTIONS[i][1] * 2 == units[0].y)) {
					if (randomInt(10) < 2) {
						return i;
					}
				}
			}
		}
		// Third, behaviour by unit type
		switch (user.typeIndex / 20) {
		// Patrol near the anchor
		case 0:
			if (randomInt(10) < 2) {
				return 4;
			}
			// Steps ahead only onto a free cell that stays within tier of the anchor; if the unit
			// is already outside that range it may step anywhere free, so it can't get stuck out
			// there.
			if (isTileFree(tx, ty, false) && (chebyshevDistance(tx, ty, user.anchorX, user.anchorY) <= user.tier || chebyshevDistance(user.x, user.y, user.anchorX, user.anchorY) > user.tier)) {
				if (randomInt(10) < 2) {
					return randomInt(4);
				}

				return user.facing;
			} else {
				return 3 - user.facing;
			}

		// Patrol along the preferred axis
		case 1:
			if (randomInt(10) < 2) {
				return 4;
			}

			// When facing across the axis of its last move, it turns back to that axis, keeping it
			// patrolling along one line.
			if (user.facing != user.lastFacing && user.facing != 3 - user.lastFacing) {
				return user.lastFacing;
			} else {
				if (isTileFree(tx, ty, false) && (chebyshevDistance(tx, ty, user.anchorX, user.anchorY) <= user.tier || chebyshevDistance(user.x, user.y, user.anchorX, user.anchorY) > user.tier)) {

					return user.facing;

				} else {
					return 3 - user.facing;
				}
			}

		// Chase the player while staying near the anchor
		case 2:
			if (tx == units[0].x && (ty == units[0].y)) {
				if (randomInt(10) < 8) {
					return 4;
				}
			} else if ((user.x + DIRECTIONS[user.facing][0] * 2 == units[0].x) && (user.y + DIRECTIONS[user.facing][1] * 2 == units[0].y && isTileFree(tx, ty, true)) && randomInt(10) < 2) {
				return 4;
			}

			int dirChosen = chooseDirection(user.x, user.y, units[0].x, units[0].y, user.facing);
			if (dirChosen == user.facing) {
				// Moves toward the player only inside the leash; at its edge it attacks in place
				// instead.
				if (isTileFree(tx, ty, false) && chebyshevDistance(tx, ty, user.anchorX, user.anchorY) <= user.tier) {
					return dirChosen;
				} else {
					return 4;
				}
			} else {
				return dirChosen;
			}
		// Chase the player, steering around obstacles
		case 3:
			if (tx == units[0].x && (ty == units[0].y)) {
				return 4;
			}

			if ((user.x + DIRECTIONS[user.facing][0] * 2 == units[0].x) && (user.y + DIRECTIONS[user.facing][1] * 2 == units[0].y) && isTileFree(tx, ty, true)) {
				if (randomInt(10) < 2) {
					return 4;
				}
			}
			int dirChosen1 = chooseDirection(user.x, user.y, units[0].x, units[0].y, user.facing);
			if (dirChosen1 == user.facing) {
				if (isTileFree(tx, ty, false)) {
					return dirChosen1;
				}

				// Blocked ahead: tries the quarter-turned direction, then its reverse, and attacks
				// in place when none is free.
				int op = quarterTurn(dirChosen1);
				if (isTileFree(user.x + DIRECTIONS[op][0], user.y + DIRECTIONS[op][1], false)) {
					return op;
				}

				int op2 = 3 - op;
				if (isTileFree(user.x + DIRECTIONS[op2][0], user.y + DIRECTIONS[op2][1], false)) {
					return op2;
				}

				int op3 = quarterTurn(op2);
				if (isTileFree(user.x + DIRECTIONS[op3][0], user.y + DIRECTIONS[op3][1], false)) {
					return op3;
				}

				return 4;
			} else if (dirChosen1 == 3 - user.facing) {
				// The player is behind: turns around if that cell is free, else tries sideways
				// cells. The last return is taken without checking that its cell is free.
				if (isTileFree(user.x + DIRECTIONS[dirChosen1][0], user.y + DIRECTIONS[dirChosen1][1], false)) {
					return dirChosen1;
				}

				int op = quarterTurn(dirChosen1);
				if (isTileFree(user.x + DIRECTIONS[op][0], user.y + DIRECTIONS[op][1], false)) {
					return op;
				}

				int op2 = 3 - op;
				if (isTileFree(user.x + DIRECTIONS[op2][0], user.y + DIRECTIONS[op2][1], false)) {
					return op2;
				}

				return quarterTurn(op2);
			} else {
				// The player is to the side: turns that way if free, else keeps going ahead, else
				// turns around.
				if (isTileFree(user.x + DIRECTIONS[dirChosen1][0], user.y + DIRECTIONS[dirChosen1][1], false)) {
					return dirChosen1;
				} else if (isTileFree(tx, ty, false)) {
					return user.facing;
				} else {
					return 3 - user.facing;
				}
			}
		// Stationary
		case 4:
			return -1;

		}
		return -1;

	}

	/**
	 * Runs once per turn after all units have moved. Each step marks a struck unit with state -2,
	 * and the other steps skip state -2 units, so no unit is damaged twice in a turn.
	 */
	private static final void resolveCombat() throws Exception {
		// 1. Pick up health items the player stands on

		for (int i = 0; i < units.length; i++) {
			if (units[i].kind == -2 && units[i].alive && units[i].x == units[0].x && units[i].y == units[0].y) {

				units[i].alive = false;
				// Each health item gives 40 life, capped at maxLife.
				units[0].life += 40;
				if (units[0].life > units[0].maxLife) {
					units[0].life = units[0].maxLife;
				}
			}
		}

		Actor opponent;

		// 2. Player's attack
		if (units[0].state == 5 || units[0].state == 8) {

			opponent = unitAt(units[0].x + DIRECTIONS[units[0].facing][0], units[0].y + DIRECTIONS[units[0].facing][1]);
			if (opponent != null) {
				if (opponent.kind > 0 && opponent.alive && opponent.state != -2) {
					// Stationary type class 4 units, other than rank 4, take no damage.
					if (opponent.typeIndex / 20 == 4 && opponent.rank != 4) {
					} else {
						opponent.state = -2;
						opponent.life -= 15;
						// Order matters here. isTileFree leaves tileX/tileY on the landing cell,
						// so the next line writes opponent.variant there. toTileCoords then moves
						// tileX/tileY back to the opponent's old cell so that cell can be cleared.
						// Any call that touches tileX/tileY between these lines corrupts unitGrid.
						if (opponent.rank != 4 && isTileFree(units[0].x + DIRECTIONS[units[0].facing][0] * 2, units[0].y + DIRECTIONS[units[0].facing][1] * 2, false)) {
							unitGrid[tileX][tileY] = (short) opponent.variant;
							toTileCoords(opponent);
							unitGrid[tileX][tileY] = -1;
							opponent.lastX = opponent.x;
							opponent.lastY = opponent.y;
							opponent.x = units[0].x + DIRECTIONS[units[0].facing][0] * 2;
							opponent.y = units[0].y + DIRECTIONS[units[0].facing][1] * 2;
							opponent.facing = (byte) (3 - units[0].facing);
						}
					}
				}
				// A kind -3 unit struck here becomes kind -2, the kind that can be picked up and
				// that isTileFree treats as free with pickup set.
				if (opponent.kind == -3 && opponent.alive) {
					opponent.kind = -2;
					toTileCoords(opponent);
				}
			}

		}

		if (units[0].state == 5) {
			for (int i = 0; i <= 1; i++) {
				// The facing axis keeps its component and the other becomes -1, then +1. Facing 0
				// (0, 1) hits (x - 1, y + 1) and (x + 1, y + 1).
				byte deltaX = DIRECTIONS[units[0].facing][0] != 0 ? DIRECTIONS[units[0].facing][0] : i == 0 ? -1 : (byte) 1;
				byte deltaY = DIRECTIONS[units[0].facing][1] != 0 ? DIRECTIONS[units[0].facing][1] : i == 0 ? -1 : (byte) 1;
				if ((opponent = unitAt(units[0].x + deltaX, units[0].y + deltaY)) != null) {
					if (opponent.kind > 0 && opponent.alive && opponent.state != -2) {
						if (opponent.typeIndex / 20 == 4 && opponent.rank != 4) {
						} else {
							opponent.state = -2;
							opponent.life -= 5;
							if (opponent.rank != 4 && isTileFree(opponent.x + DIRECTIONS[units[0].facing][0], opponent.y + DIRECTIONS[units[0].facing][1], false)) {
								unitGrid[tileX][tileY] = (short) opponent.variant;
								toTileCoords(opponent);
								unitGrid[tileX][tileY] = -1;
								opponent.lastX = opponent.x;
								opponent.lastY = opponent.y;
								opponent.x += DIRECTIONS[units[0].facing][0];
								opponent.y += DIRECTIONS[units[0].facing][1];
								opponent.facing = (byte) (3 - units[0].facing);
							}
						}
					}

				}

			}
		}

		if (units[0].state == 8) {
			// The two-cell reach works only when the front cell is empty or holds a unit with a
			// positive kind; it does 8 damage and pushes no one back.
			boolean canReach = (opponent = unitAt(units[0].x + DIRECTIONS[units[0].facing][0], units[0].y + DIRECTIONS[units[0].facing][1])) == null;
			if (!canReach) {
				canReach = opponent.kind > 0;
			}
			if (canReach) {
				if ((opponent = unitAt(units[0].x + DIRECTIONS[units[0].facing][0] * 2, units[0].y + DIRECTIONS[units[0].facing][1] * 2)) != null) {
					if (opponent.kind > 0 && opponent.alive && opponent.state != -2) {
						if (opponent.typeIndex / 20 == 4 && opponent.rank != 4) {
						} else {
							opponent.state = -2;
							opponent.life -= 8;
						}
					}
				}
			}
		}

		// 3. Counterattack
		Actor actor;
		for (int i = 1; i < units.length; i++) {
			if (units[i].kind > 0 && units[i].alive && units[i].rank != 4) {
				// Only a non-rank-4 unit facing the player and in state 5 strikes, and the state
				// -2 check limits the player to one hit a turn.
				if (units[i].x + DIRECTIONS[units[i].facing][0] == units[0].x && units[i].y + DIRECTIONS[units[i].facing][1] == units[0].y) {
					if (units[i].state == 5 && units[0].state != -2) {
						actor = units[0];
						actor.state = -2;
						actor.life -= units[i].damage;

						// The push lands the player one cell along the attacker's facing if that
						// cell is free, where a pickup counts as free.
						if (isTileFree(actor.x + DIRECTIONS[units[i].facing][0], actor.y + DIRECTIONS[units[i].facing][1], true)) {
							unitGrid[tileX][tileY] = (short) actor.variant;
							toTileCoords(actor);
							unitGrid[tileX][tileY] = -1;
							actor.x += DIRECTIONS[units[i].facing][0];
							actor.y += DIRECTIONS[units[i].facing][1];
							actor.facing = (byte) (3 - units[i].facing);
						}
					}
				}
			}
		}
		// 4. Projectiles
		for (int i = 0; i < 20; i++) {
			if (effects[i].alive) {
				Actor source = effects[i];
				if (source.x == units[0].x && source.y == units[0].y) {
					// A projectile on the player's cell hits if the player has not moved this
					// turn. If the player is moving along the projectile's axis, it hits unless
					// the projectile's next cell is the one the player just left.
					if (source.x == units[0].lastX && source.y == units[0].lastY) {
						units[0].state = -2;
						units[0].life -= effects[i].damage;
						effects[i].alive = false;
					} else if (source.facing == units[0].facing || source.facing == 3 - units[0].facing) {
						if (source.x + DIRECTIONS[source.facing][0] != units[0].lastX || source.y + DIRECTIONS[source.facing][1] != units[0].lastY) {
							units[0].state = -2;
							units[0].life -= effects[i].damage;
							effects[i].alive = false;
						}
					}
				}
			}
		}

	}

	private static final void drawHealthBars(Graphics g) throws Exception {
		Actor unit;
		int x, y;
		for (int i = 0; i < units.length; i++) {
			unit = units[i];
			if (unit.alive && unit.kind >= 0) {
				if (unit.typeIndex / 20 == 4 && unit.rank != 4) {

				} else {
					// Kind 99 units and stationary type class 4 units get no bar.
					if (unit.kind == 99) {
						continue; // Skip
					}

					// Same midpoint formula as drawMap, then shifted by the view offsets; the bar
					// sits 39 pixels above the unit, 3 more for kind 0.
					x = (unit.x - unit.y + unit.lastX - unit.lastY) * 15 / 2;
					y = (unit.x + unit.y + unit.lastX + unit.lastY) * 15 / 4;
					y -= 39;
					if (unit.kind == 0) {
						y -= 3;
					}

					x -= 2;
					x -= cacheOffsetX;
					y += 48;
					y -= cacheOffsetY;
					g.setColor(0xffffff);
					g.drawLine(x - 5, y, x - 5, y - 1);
					g.drawLine(x - 4, y - 2, x + 5, y - 2);
					g.setColor(0xDDDDDD);
					g.drawLine(x + 6, y, x + 6, y - 1);
					g.drawLine(x - 4, y + 1, x + 5, y + 1);
					g.setColor(0x999999); // Grey
					g.drawLine(x - 4, y, x + 5, y);
					g.drawLine(x - 4, y - 1, x + 5, y - 1);
					// Ten-pixel bar rounded to the nearest tenth: life 37 of 100 gives (37 + 5) /
					// 10 = 4 pixels.
					int line = (unit.life * 100 / unit.maxLife + 5) / 10;

					if (line > 0) {
						g.setColor(0xCC0000); // Red
						g.drawLine(x - 4, y, x - 4 + line - 1, y);
						g.drawLine(x - 4, y - 1, x - 4 + line - 1, y - 1);
					}

				}

			}
		}
	}

	private static final void drawUnits(Graphics g) throws Exception {
		int offsetX;
		int offsetY;
		offsetX = Math.max(cacheX - 3, 0);
		offsetY = Math.max(cacheY - 3, 0);
		// Scans from 3 cells before the cache origin to 23 columns and 16 rows past it, clamped to
		// the map.
		int endX = Math.min(cacheX + 15 + 6 + 2, mapCols - 1);
		int endY = Math.min(cacheY + 9 + 5 + 2, mapRows - 1);
		for (int i = offsetY; i <= endY; i++) {
			for (int j = offsetX; j <= endX; j++) {
				Actor current = null;
				if (unitGrid[j][i] >= 0) {
					current = units[unitGrid[j][i]];
				}
				if (current != null) {
					// A unit in the cell behind on the same row is drawn first
					toTileCoords(current.x, current.y - 1);
					if (tileY == i && tileX <= endX && unitGrid[tileX][tileY] >= 0 && units[unitGrid[tileX][tileY]] != null) {
						Actor upper = units[unitGrid[tileX][tileY]];
						upper.draw(g, (upper.x - upper.y + upper.lastX - upper.lastY) * 15 / 2 - cacheOffsetX - 2, (upper.x + upper.y + upper.lastX + upper.lastY) * 15 / 4 - cacheOffsetY + 48);
						current = units[unitGrid[j][i]];
					} else {
						// No neighbour to draw first: setting tileX to j leaves the scan where it
						// was.
						tileX = j;
					}
					current.draw(g, (current.x - current.y + current.lastX - current.lastY) * 15 / 2 - cacheOffsetX - 2, (current.x + current.y + current.lastX + current.lastY) * 15 / 4 - cacheOffsetY + 48);
					j = tileX;
				}

			}
		}

		// Projectiles are drawn after all units, so they appear on top.
		for (int i = 0; i < 20; i++) {
			if (effects[i].alive) {
				Actor actor = effects[i];
				actor.draw(g, (actor.x - actor.y + actor.lastX - actor.lastY) * 15 / 2 - cacheOffsetX - 2, (actor.x + actor.y + actor.lastX + actor.lastY) * 15 / 4 - cacheOffsetY + 48);
			}
		}

	}

}
