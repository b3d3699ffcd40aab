/*
 * Runs the game's screen state machine: a numeric screen id picks what each key press, per-frame
 * update and paint does, and most battle screens hand off to BattleScreen. Transitions are
 * deferred, since requestState only records the target and applyPendingState later swaps it in,
 * saves the old id as previousScreen and resets the shared counters. initGame must run before any
 * screen is shown, because it reads the images, sounds, text tables and hero data in a fixed order
 * from one resource stream. The menus share one cursor and draw their labels as fixed
 * four-character slices of packed strings.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen
{
	/**
	 * Starts at -1 so no screen case matches until the first requested transition is applied.
	 */
	public int screenId;
	public int previousScreen;
	/**
	 * -1 means no transition is waiting; any value of 0 or more is applied by the next
	 * applyPendingState call.
	 */
	public int pendingScreen = -1;
	/**
	 * Reset to 0 on every transition and then reused per screen as a blink counter, a message-log
	 * scroll position or a banner timer.
	 */
	public int frameCounter;
	/**
	 * Also reset on each transition; the overlay menus use it as a "backdrop already drawn" flag,
	 * and the stage intro uses it as the target map scroll.
	 */
	public int animOffset;

	private GameCanvas game;
	public BattleScreen battle;
	public ResourceImages sprite;
	/**
	 * Shared by every menu and the team grid, so each screen sets its own starting value in
	 * applyPendingState.
	 */
	private int cursor;
	/**
	 * Static and shared by the static random helpers, so a screen must be constructed before they
	 * are called.
	 */
	private static Random random;
	/**
	 * Each label is exactly four characters, so label n starts at index n*4.
	 */
	private String stageMenuLabels = "继续准备准备完毕游戏说明退出游戏";
	private String battleMenuLabels = "继续游戏回合结束游戏说明音效 开退出游戏音效 关";
	private String mainMenuLabels = "继续游戏重新开始游戏说明关  于退出游戏";
	private String logText;
	/**
	 * Element 0 holds the line count and element i+1 holds the character length of line i, as
	 * paintMessageLog reads it.
	 */
	private byte[] logLineLengths;
	public SaveData saveStore;
	public SoundPlayer titleSound;
	public SoundPlayer skillSound;
	public SoundPlayer downSound;
	private boolean inUnitDetail;
	private boolean changingClass;
	private int savedClass;
	private String stageLabels = "继续游戏自由练习存储进度退出游戏";
	private int stageCount = 4;
	private boolean recordSaved = false;

	public GameScreen(GameCanvas game)
	{
		this.game = game;
		GameCanvas.reserved();
		this.screenId = -1;
		// Every construction replaces the shared generator and seeds it from the clock.
		random = new Random(System.currentTimeMillis());
		random.setSeed(System.currentTimeMillis());
	}

	public static int randomInRange(int min, int max)
	{
		// Takes the modulus over the span max-min+1 and then shifts it by min; for min=3 and max=5
		// a draw of 10 gives 10%3+3 = 4.
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	public static int nextRandom()
	{
		return Math.abs(random.nextInt());
	}

	public void initGame()
	{
		// Each readImage and nextFrame call below takes the next entry of the same stream, so
		// reordering these lines would give assets to the wrong fields.
		this.saveStore = new SaveData();
		this.game.aboutText = "幻影英雄之皇家骑士团" + this.game.aboutText;
		// The 10-character title prefix added above is shown as a line of 4 characters followed by
		// a line of 6.
		this.game.aboutLineLengths[0] = 4;
		this.game.aboutLineLengths[1] = 6;
		this.battle = new BattleScreen(this);
		this.sprite = new ResourceImages('r', 1, 1);
		this.battle.slotImage = this.sprite.readImage();
		this.battle.selectImage = this.sprite.readImage();
		this.battle.statusIcons = new TileSheet(this.sprite.readImage(), 23, 11);
		this.battle.panelImage = this.sprite.readImage();
		this.battle.frameImage = this.sprite.readImage();
		this.battle.tileImage = this.sprite.readImage();
		this.battle.borderImage = this.sprite.readImage();
		this.battle.map.loadTileKinds(this.sprite.nextFrame());
		this.titleSound = new SoundPlayer(this.sprite);
		this.downSound = new SoundPlayer(this.sprite);
		this.skillSound = new SoundPlayer(this.sprite);
		this.battle.skillTable = new TextTable(this.sprite.nextFrame());
		this.game.pages = new TextTable(this.sprite.nextFrame());
		this.game.lineCount = this.game.pages.entryCount;
		// This is the help page count, rounded up to whole pages of 13 lines; for example 27 lines
		// give 27/13 = 2, and the remainder raises it to 3.
		this.game.pageCount = this.game.pages.entryCount / 13;
		if(this.game.lineCount % 13 != 0)
		{
			++this.game.pageCount;
		}

		Hero.load(this.sprite.nextFrame());
		this.sprite.close();
		this.battle.spriteSheet = new ResourceImages('u', 85, 40);
		this.battle.spriteSheet.close();
	}

	public void loadOverlays()
	{
		this.battle.map.archive = new ResourceImages('m', 0, 0);
		this.battle.map.archive.close();
		this.battle.map.imageArchive = new ResourceImages('p', 138, 60);
		this.battle.map.imageArchive.close();
	}

	public static void drawImageClipped(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height)
	{
		graphics.setClip(x, y, width, height);
		// Shifts the whole image so that its pixel (srcX, srcY) lands on (x, y), and the clip set
		// above shows only the width-by-height region. Anchor 20 is TOP|LEFT.
		graphics.drawImage(image, x - srcX, y - srcY, 20);
		// Resets the clip to the full 176x208 screen, not to whatever clip was set before the
		// call.
		graphics.setClip(0, 0, 176, 208);
	}

	public static void drawArrow(Graphics graphics, int x, int y, int direction)
	{
		// A direction of 1 or -1 mirrors the shape: a vertical bar 4 pixels to one side and a
		// chevron whose tip is at (x, y-3), pointing away from the bar.
		graphics.drawLine(x + 4 * direction, y, x + 4 * direction, y - 6);
		graphics.drawLine(x + 3 * direction, y, x, y - 3);
		graphics.drawLine(x, y - 3, x + 3 * direction, y - 6);
	}

	/**
	 * Steps one forward; past the end it goes back to 0 when wrap is set or stays on the last
	 * index otherwise. For example (4, 5, true) gives 0 and (7, 8, false) gives 7.
	 */
	public static int wrapIncrement(int value, int count, boolean wrap)
	{
		++value;
		if(value >= count)
		{
			value = wrap?0:count - 1;
		}

		return value;
	}

	/**
	 * Mirror of wrapIncrement: below 0 it goes to count-1 when wrap is set or stays at 0
	 * otherwise.
	 */
	public static int wrapDecrement(int value, int count, boolean wrap)
	{
		--value;
		if(value < 0)
		{
			value = wrap?count - 1:0;
		}

		return value;
	}

	/**
	 * Handles the five-item in-turn menu (screen 20); its labels are battleMenuLabels, where item
	 * 3 is the sound toggle.
	 */
	private void handleBattleMenuKey(int keyCode)
	{
		switch(keyCode)
		{
		case -7:
			this.requestState(37);
			return;
		case -6:
		case -5:
		case 53:
			switch(this.cursor)
			{
			case 0:
				this.requestState(37);
				return;
			case 1:
				this.battle.switchTurn();
				return;
            case 2:
                requestState(4);
                return;
			case 3:
				// Toggles the shared volume between muted (0) and 255; paintBattleMenu shows the
				// label that matches the volume.
				SoundPlayer.volume = SoundPlayer.volume != 0?0:255;
				return;
			case 4:
				this.requestState(1);
				return;
			default:
				return;
			}
		case -2:
		case 56:
			this.cursor = wrapIncrement(this.cursor, 5, true);
			return;
		case -1:
		case 50:
			this.cursor = wrapDecrement(this.cursor, 5, true);
			return;
		default:
		}
	}

	private void handleStageMenuKey(int keyCode)
	{
		switch(keyCode)
		{
			case -7:
				requestState(32);
				break;
			case -6:
			case -5:
            case 53:
				switch(cursor)
				{
					case 0:
						requestState(32);
						break;
					case 1:
						// Ends the turn only when at least one hero has mode 1, and calls
						// switchTurn at most once because the break leaves the loop.
						for(int i = 0; i < 8; ++i)
						{
							if(battle.heroes[i].mode == 1)
							{
								battle.switchTurn();
								break;
							}
						}
						break;
					case 2:
						requestState(4);
						break;
					case 3:
						requestState(1);
						break;
				}
				break;
			case -2:
            case 56:
				cursor = wrapIncrement(cursor, 4, true);
				break;
			case -1:
            case 50:
				cursor = wrapDecrement(cursor, 4, true);
				break;
		}
	}

	private void handleMainMenuKey(int keyCode)
	{
		switch(keyCode)
		{
			case -6:
			case -5:
            case 53:
				switch(cursor)
				{
					case 0:
						// Continue works only when this save-store byte is positive; otherwise the
						// key does nothing. applyPendingState uses the same test to pick the
						// default cursor.
						if(saveStore.getByte(268500992) > 0)
						{
							battle.loadState(saveStore);
							requestState(23);
						}
						break;
					case 1:
						requestState(17);
						break;
					case 2:
						requestState(4);
						break;
					case 3:
						requestState(3);
						break;
					case 4:
						game.requestStop();
						break;
				}
				break;
			case -2:
            case 56:
				// mainMenuLabels holds 4-character entries, giving 5 of them.
				cursor = wrapIncrement(cursor, mainMenuLabels.length() / 4, true);
				break;
			case -1:
            case 50:
				cursor = wrapDecrement(cursor, mainMenuLabels.length() / 4, true);
				break;
		}
	}

	/**
	 * Every screen falls into the default branch, so held keys have no effect.
	 */
	public void onKeyHeld(int keyCode, int heldTicks)
	{
		switch(this.screenId)
		{
			default:
				return;
		}
	}

	/**
	 * As with onKeyHeld, no screen reacts to key release.
	 */
	public void onKeyRelease(int keyCode)
	{
		switch(this.screenId)
		{
		default:
			return;
		}
	}

	public void handleKeyPressed(int keyCode)
	{
		switch(screenId)
		{
			default:
				break;
			case 0:
				// On the title screen any key code other than this one opens the main menu.
				if(keyCode != 268435455)
				{
					requestState(1);
					return;
				}
				break;
			case 1:
				handleMainMenuKey(keyCode);
				break;
			case 4:
				handleHelpKey(keyCode);
				break;
			case 17:
			case 24:
				switch(keyCode)
				{
					case -7:
						// scroll the text out of view so the log ends
						frameCounter = -16777215;
						return;
					default:
						return;
				}
			case 18:
				switch(keyCode)
				{
					case -7:
					case -6:
					case -5:
					case 53:
						requestState(23);
						return;
					default:
						return;
				}
			case 19:
				switch(keyCode)
				{
					case -7:
					case -6:
					case -5:
					case 53:
						requestState(1);
						return;
					default:
						return;
				}
			case 22:
				handleTeamKey(keyCode);
				break;
			case 20:
				handleBattleMenuKey(keyCode);
				break;
			case 21:
				handleStageMenuKey(keyCode);
				break;
			case 23:
				handleStageSelectKey(keyCode);
				break;
			case 3:
				switch(keyCode)
				{
					case -7:
						requestState(1);
						return;
					default:
						return;
				}
			case 32:
				battle.handleDeployKey(keyCode);
				return;
			case 33:
				battle.handleTargetKey(keyCode);
				return;
			case 36:
				battle.handleFacingKey(keyCode);
				return;
			case 37:
				battle.handleTurnKey(keyCode);
				return;
			case 41:
				battle.handleSkillKey(keyCode);
				return;
		}
	}

	/**
	 * Runs the per-frame logic that is not painting; screens not listed here advance only inside
	 * their paint methods.
	 */
	public void updateState()
	{
		switch(this.screenId)
		{
		case 0:
			++this.frameCounter;
			// Cycles 0..7; the title paint shows its prompt while the value is below 4, which
			// blinks it at half duty.
			this.frameCounter &= 7;
			return;
		case 32:
			this.battle.tickCursor();
			return;
		case 33:
			this.battle.tickDelay();
			return;
		case 36:
			this.battle.askFacing();
			return;
		case 37:
			this.battle.checkTurnEnd();
			return;
		case 38:
			this.battle.onShow();
			return;
		case 40:
			this.battle.moveSelected();
			return;
		case 41:
			this.battle.tickIdle();
			return;
		case 48:
			this.battle.runAiStep();
			return;
		default:
		}
	}

	/**
	 * Must run between frames; because a requested change takes effect only here, a handler or
	 * paint method can request a screen without cutting off the current frame.
	 */
	public void applyPendingState()
	{
		if(this.pendingScreen < 0)
		{
			return;
		}
		this.game.onEnter();
		// Keeps the screen being left so the help and team screens can return to it with
		// requestState(previousScreen).
		this.previousScreen = this.screenId;
		this.screenId = this.pendingScreen;
		this.pendingScreen = -1;
		this.frameCounter = 0;
		this.animOffset = 0;
		switch(this.screenId)
		{
		case 0:
			this.sprite.selectImage(0);
			this.titleSound.playOnce();
			GameCanvas.pause(50L);
			return;
		case 1:
			this.battle.refreshView();
			this.sprite.selectImage(0);
			// Puts the cursor on "continue" when the save byte shows a save, otherwise on
			// "restart".
			this.cursor = this.saveStore.getByte(268500992) > 0?0:1;
			SoundPlayer.stopCurrent();
			GameCanvas.reserved();
            break;
		case 4:
			this.game.pageIndex = 0;
            return;
		case 17:
			this.battle.refreshView();
			// Loads a single text entry from archive frame 17 (16 for screen 24 below) and splits
			// it into line lengths for paintMessageLog.
			TextTable table = new TextTable(this.battle.map.archive.seekFrame(17));
			this.battle.map.archive.close();
			this.logLineLengths = null;
			this.logText = table.getEntry(0);
			table = null;
			this.logLineLengths = TextTable.splitLines(this.logText, 174, 10);
			// 207 is the bottom pixel row of the 208-pixel screen, so the first line starts at the
			// bottom and scrolls up one pixel per paint.
			this.frameCounter = 207;
			return;
		case 20:
		case 21:
			this.cursor = 0;
			this.frameCounter = 208;
			return;
		case 22:
			this.cursor = 0;
			this.inUnitDetail = false;

			// Puts the cursor on the first hero with mode 0, and leaves it at 0 if there is none.
			for(int i = 0; i < 8; ++i)
			{
				if(this.battle.heroes[i].mode == 0)
				{
					this.cursor = i;
					break;
				}
			}

			return;
		case 23:
			this.battle.refreshView();
			this.recordSaved = false;
			this.cursor = 0;
			this.frameCounter = 208;
			return;
		case 24:
			this.battle.refreshView();
			table = new TextTable(this.battle.map.archive.seekFrame(16));
			this.battle.map.archive.close();
			this.logLineLengths = null;
			this.logText = table.getEntry(0);
			table = null;
			this.logLineLengths = TextTable.splitLines(this.logText, 174, 10);
			this.frameCounter = 207;
			return;
		case 32:
			this.battle.clearToast();
			this.battle.showTileInfo(this.battle.selRow, this.battle.selCol);
			return;
		case 33:
			this.battle.clearToast();
			this.battle.showTileInfo(this.battle.selRow, this.battle.selCol);
			return;
		case 37:
			this.battle.clearToast();
			this.battle.showTileInfo(this.battle.selRow, this.battle.selCol);
			return;
		case 48:
			this.battle.clearToast();
			return;
		default:
			return;
		case 65:
			// Records the map offset that centerOn produces as the target that paintStageIntro
			// scrolls to.
			this.battle.map.centerOn(0, 0);
			this.animOffset = this.battle.map.offsetY;
			return;
		}
	}

	public void requestState(int screen)
	{
		this.pendingScreen = screen;
	}

	public void fillBackground(Graphics graphics, int color)
	{
		graphics.setColor(color);
		graphics.fillRect(0, 0, 176, 208);
	}

	public void paintState(Graphics graphics)
	{
		graphics.setFont(GameCanvas.smallFont);
		switch(this.screenId)
		{
		case 0:
			this.fillBackground(graphics, 0);
			graphics.drawImage(this.sprite.currentImage, 0, 0, 20);
			if(this.frameCounter < 4)
			{
				// Anchor 17 is TOP|HCENTER, so the text is centred on x = 88.
				this.battle.drawOutlinedText(graphics, "按任意键开始", 176 >> 1, 125, 17, 16777215, 0);
			}

			graphics.setColor(0);
			// Each credit line is drawn first in black one pixel down and to the right, then in
			// white, which gives it a drop shadow.
			graphics.drawString("示例工作室", (176 >> 1) + 1, 208 - 14 + 1, 33);
			graphics.drawString("www.studio.example", (176 >> 1) + 1, 208, 33);
			graphics.setColor(16777215);
			graphics.drawString("示例工作室", 176 >> 1, 208 - 14, 33);
			graphics.drawString("www.studio.example", 176 >> 1, 208 - 1, 33);
			return;
		case 1:
			this.fillBackground(graphics, 0);
			graphics.drawImage(this.sprite.currentImage, 0, 0, 20);
			this.paintMainMenu(graphics);
			return;
		case 3:
			this.game.drawAbout(graphics);
			return;
		case 4:
			this.game.drawPage(graphics);
			return;
		case 17:
			// The log returns true once every line has scrolled off; then the heroes are set up
			// and a round starts.
			if(this.paintMessageLog(graphics))
			{
				this.battle.initHeroes();
				this.battle.beginRound(false);
			}

			return;
		case 18:
			this.paintVictory(graphics);
			return;
		case 22:
			this.paintTeamScreen(graphics);
			return;
		case 19:
			this.paintDefeat(graphics);
			return;
		case 23:
			this.paintStageSelect(graphics);
			return;
		case 20:
			this.paintBattleMenu(graphics);
			return;
		case 21:
			this.paintStageMenu(graphics);
			return;
		case 24:
			if(this.paintMessageLog(graphics))
			{
				this.requestState(1);
				return;
			}
			return;
		case 32:
			this.battle.paintDeployment(graphics);
			return;
		case 33:
			this.battle.paintTargeting(graphics);
			return;
		case 36:
			this.battle.paintFacing(graphics);
			return;
		case 37:
			this.battle.paintTurn(graphics);
			return;
		case 38:
			this.battle.paintAction(graphics);
			return;
		case 39:
			this.battle.paintDamageText(graphics);
			return;
		case 40:
			this.battle.paintWalk(graphics);
			return;
		case 41:
			this.battle.paintSkills(graphics);
			return;
		case 48:
			this.battle.paintComputerTurn(graphics);
			return;
		default:
			return;
		case 64:
			this.paintTurnBanner(graphics);
			return;
		case 65:
			this.paintStageIntro(graphics);
			return;
		}
	}

	public void drawLeftSoftKey(Graphics graphics, String text, int color)
	{
		this.game.drawLeftButton(graphics, text, color);
	}

	public void drawRightSoftKey(Graphics graphics, String text, int color)
	{
		this.game.drawRightButton(graphics, text, color);
	}

	private void paintStageMenu(Graphics graphics)
	{
		// animOffset is 0 only on the first frame after entering, so the deployment view is
		// painted once as a backdrop and later frames draw just the dialog over it.
		if(this.animOffset == 0)
		{
			this.battle.paintDeployment(graphics);
		}

		this.animOffset = 1;
		this.drawDialogFrame(graphics, 11574669, 3287072);
		int y = 60;
		// Shows three rows (the previous, current and next item, with wrapping); for cursor 0 the
		// rows are items 3, 0 and 1, and the middle one is highlighted.
		int item = wrapDecrement(this.cursor, 4, true);

		for(int row = 0; row < 3; ++row)
		{
			int offset = item << 2;
			graphics.setColor(8947848);
			if(this.cursor == item)
			{
				graphics.setColor(3287072);
			}

			graphics.drawSubstring(this.stageMenuLabels, offset, 4, 176 >> 1, y, 17);
			y += 14;
			item = wrapIncrement(item, 4, true);
		}

	}

	private void paintBattleMenu(Graphics graphics)
	{
		if(this.animOffset == 0)
		{
			this.battle.paintTurn(graphics);
		}

		this.animOffset = 1;
		this.drawDialogFrame(graphics, 11574669, 3287072);
		int y = 60;
		// With five items, cursor 0 shows rows for items 4, 0 and 1.
		int item = wrapDecrement(this.cursor, 5, true);

		for(int row = 0; row < 3; ++row)
		{
			int offset = item << 2;
			switch(item)
			{
			// Case 3 falls through to default on purpose. Offset 20 selects the sixth 4-character
			// entry of battleMenuLabels, the "关" variant of the sound label.
			case 3:
				// sound item shows its "off" label while muted
				if(SoundPlayer.volume == 0)
				{
					offset = 20;
				}
			default:
				graphics.setColor(8947848);
				if(this.cursor == item)
				{
					graphics.setColor(3287072);
				}

				graphics.drawSubstring(this.battleMenuLabels, offset, 4, 176 >> 1, y, 17);
				y += 14;
				item = wrapIncrement(item, 5, true);
			}
		}

	}

	private void paintMainMenu(Graphics graphics)
	{
		int y = 125;
		graphics.setColor(16777215);

		// Draws every label in white first; the selected one is then drawn again over it.
		for(int i = 0; i < this.mainMenuLabels.length() / 4; ++i)
		{
			graphics.drawSubstring(this.mainMenuLabels, i * 4, 4, 176 >> 1, y, 17);
			y += 14;
		}

		++this.frameCounter;
		this.frameCounter &= 7;
		// pulse the selected entry
		graphics.setColor(2236962 * this.frameCounter);
		// The y position 125 + cursor*14 matches the row that the loop above used for that label.
		graphics.drawSubstring(this.mainMenuLabels, this.cursor * 4, 4, 176 >> 1, 125 + this.cursor * 14, 17);
	}

	private void handleHelpKey(int keyCode)
	{
		switch(keyCode)
		{
			default:
				break;
            case -7:
                requestState(previousScreen);
                break;
			case -4:
            case 54:
				// Pages do not wrap: paging stops at the first and last page.
				game.pageIndex = wrapIncrement(game.pageIndex, game.pageCount, false);
				break;
			case -3:
            case 52:
				game.pageIndex = wrapDecrement(game.pageIndex, game.pageCount, false);
		}

	}

	private void drawDialogFrame(Graphics g, int fillColor, int borderColor)
	{
		g.setColor(fillColor);
		// Fills a 72-pixel-high band across the middle of the screen and draws an inset border
		// inside it.
		g.fillRect(0, 52, 176, 72);
		g.setColor(borderColor);
		g.drawRect(1, 53, 173, 69);
	}

	/**
	 * Shows the eight heroes in a 2x4 grid of 44x94 cells; index runs row by row, so heroes 0-3
	 * are on top and 4-7 below.
	 */
	private void paintTeamScreen(Graphics g)
	{
		int x;
		int y;
		int i;
		int index;
		if(inUnitDetail)
		{
			paintUnitDetail(g, battle.heroes[cursor], true, changingClass);
			return;
		}

		fillBackground(g, 11574669);
		x = 0;
		index = 0;
		y = 0;
		for(i = 0; i < 2; ++i)
		{
			for(int col = 0; col < 4; ++col)
			{
				// Modes 1 and 4 get a blue border and modes 0 and 15 a dark one; other modes keep
				// whatever colour was last set.
				switch(battle.heroes[index].mode)
				{
					case 1:
					case 4:
						g.setColor(255);
						break;

					case 0:
					case 15:
						g.setColor(3287072);
						break;
				}
				if(cursor == index)
					g.setColor(65280);
				g.drawRect(x + 1, y + 1, 41, 91);
				// Mode-15 cells keep only a border, with no figure and no level.
				if(battle.heroes[index].mode != 15)
				{
					// Each paint advances the animation frame of mode-0 units through 0..7 and
					// resets their facing to 9.
					if(battle.heroes[index].mode == 0)
					{
						battle.heroes[index].frame++;
						battle.heroes[index].frame &= 7;
						battle.heroes[index].facing = 9;
					}
					battle.drawUnit(g, battle.heroes[index], x + 6, y + 94 - 55);
					g.setColor(3287072);
					g.drawString((new StringBuffer()).append(battle.heroes[index].getSlotValue()).append(" \u7EA7").toString(), x + 22, y + 94 - 4, 33);
				}
				x += 44;
				index++;
			}

			y += 94;
			x = 0;
		}

		frameCounter++;
		frameCounter &= 0xf;
		if(frameCounter < 4)
		{
			// The hint banner covers the row the cursor is not in: y 47 lies over the top row when
			// the cursor is in the bottom row.
			y = cursor >= 4 ? 47 : 141;
			g.setColor(11574669);
			g.fillRect(0, y, 176, 22);
			g.setColor(3287072);
			g.drawRect(0, y, 175, 21);
			g.drawRect(2, y + 2, 171, 17);
			g.setColor(3287072);
			g.drawString("查看详细状态按#", 88, y + 4, 17);
		}
		drawLeftSoftKey(g, "选择", 3287072);
		drawRightSoftKey(g, "返回", 3287072);
	}

	public void paintUnitDetail(Graphics g, Hero unit, boolean canChangeClass, boolean showClassChoice)
	{
		fillBackground(g, 11574669);
		battle.drawUnit(g, unit, 20, 39);
		g.setColor(3287072);
		int y = 90;
		// Labels are indexed by slot: class names are four characters each, at slot*4.
		g.drawSubstring(Hero.classNames, unit.slot * 4, 4, 4, y, 36);
		y += 14;
		g.drawString((new StringBuffer()).append("\u7B49\u7EA7:").append(unit.getSlotValue()).toString(), 4, y, 36);
		y += 14;
		g.drawString((new StringBuffer()).append("\u7ECF\u9A8C:").append(unit.progress).toString(), 4, y, 36);
		y += 17;
		g.drawString("\u6307\u4EE4:", 4, y, 36);
		y += 15;
		int skillX = 4;
		for(int i = 0; i < 4; i++)
		{
			// Bit slot*4+i of equipCodes enables command i, and its two-character name sits at
			// (slot*4+i)*2; for slot 2 and i = 1 that is bit 9 and name offset 18.
			if((unit.equipCodes & 1 << i + unit.slot * 4) != 0)
				g.drawSubstring(Hero.skillNames, (unit.slot * 4 + i) << 1, 2, skillX, y, 36);
			skillX += 44;
		}

		int statY = 0;
		g.drawString((new StringBuffer()).append("\u4F53\u529B\u503C ").append(unit.hp).append("/").append(unit.maxHp).toString(), 70, statY, 20);
		statY += 14;
		g.drawString((new StringBuffer()).append("\u6280\u80FD\u503C ").append(unit.mp).append("/").append(unit.maxMp).toString(), 70, statY, 20);
		statY += 18;
		g.drawString((new StringBuffer()).append("\u79FB\u52A8 ").append(Hero.indexA[unit.slot]).append(" \u8DF3\u8DC3 ").append(Hero.indexB[unit.slot]).toString(), 70, statY, 20);
		statY += 18;
		g.drawString((new StringBuffer()).append("\u7D20\u8D28 ").append(unit.aptitude).toString(), 70, statY, 20);
		statY += 14;
		g.drawString((new StringBuffer()).append("\u4F53\u683C ").append(unit.attack).toString(), 70, statY, 20);
		statY += 14;
		g.drawString((new StringBuffer()).append("\u6280\u672F ").append(unit.defense).toString(), 70, statY, 20);
		statY += 14;
		if(showClassChoice)
		{
			frameCounter++;
			frameCounter &= 7;
			// The two arrows beside the figure blink while a class is being chosen, showing that
			// left and right change it.
			if(frameCounter < 4)
			{
				drawArrow(g, 2, 29, 1);
				drawArrow(g, 66, 29, -1);
			}
			drawLeftSoftKey(g, "\u786E\u5B9A", 3287072);
			drawRightSoftKey(g, "\u53D6\u6D88", 3287072);
		} else
		{
			if(canChangeClass)
				drawLeftSoftKey(g, "\u8F6C\u804C", 3287072);
			drawRightSoftKey(g, "\u8FD4\u56DE", 3287072);
		}
	}

	/**
	 * Keys are handled in three layers: the class chooser first, then the detail view, then the
	 * grid. Only the innermost layer that is active reacts.
	 */
	private void handleTeamKey(int keyCode)
	{
		if(changingClass)
		{
			switch(keyCode)
			{
				case -7:
					// cancel: restore the class the unit had before editing
					changingClass = false;
					// savedClass is captured when editing starts, in the detail view's -6 branch.
					// The -6 key here keeps the new class.
					battle.heroes[cursor].slot = (byte)savedClass;
					break;
				case -6:
					changingClass = false;
					break;
				case -4:
				case 54:
					// Cycles the hero's slot through 7 values with wrapping; the detail view shows
					// the new class at once.
					battle.heroes[cursor].slot = (byte)wrapIncrement(battle.heroes[cursor].slot, 7, true);
					break;
				case -3:
				case 52:
					battle.heroes[cursor].slot = (byte)wrapDecrement(battle.heroes[cursor].slot, 7, true);
					break;
				default:
					break;
			}
			return;
		}
		if(inUnitDetail)
		{
			switch(keyCode)
			{
				case -7:
					inUnitDetail = false;
					break;
				case -6:
					changingClass = true;
					savedClass = battle.heroes[cursor].slot;
					break;
				default:
					break;
			}
			return;
		}
		switch(keyCode)
		{
			default:
				break;
			case -7:
                requestState(previousScreen);
                break;
			case -6:
			case -5:
            case 53:
				// Only heroes in mode 0 can be picked. When the team screen was opened from
				// deployment (screen 32), the chosen hero is placed on the selected cell and set
				// to mode 1 before returning.
				if(battle.heroes[cursor].mode == 0)
				{
					switch(previousScreen)
					{
						case 32:
							// The cell index is selCol + selRow * map.height, the same layout as
							// the map arrays written below.
							int cell = battle.selCol + battle.selRow * battle.map.height;
							battle.map.cellFlags[cell] = 16;
							battle.map.objectArg[cell] = (byte)cursor;
							battle.heroes[cursor].row = (byte)battle.selRow;
							battle.heroes[cursor].col = (byte)battle.selCol;
							battle.heroes[cursor].mode = 1;
							battle.heroes[cursor].facing = (byte)battle.map.extra;
							break;
						default:
							break;
					}
					requestState(previousScreen);
				}
				break;
			case -4:
            case 54:
				// Left and right stop at heroes 0 and 7 without wrapping.
				cursor = wrapIncrement(cursor, 8, false);
				break;
			case -3:
            case 52:
				cursor = wrapDecrement(cursor, 8, false);
				break;
			case -2:
            case 56:
            case -1:
            case 50:
				// Adding 4 and masking with 7 switches rows in the same column; for example 2
				// becomes 6, and 6 becomes 10&7 = 2.
				cursor += 4;
				cursor &= 7;
				break;
			case 35:
				if(battle.heroes[cursor].mode != 15)
				{
					inUnitDetail = true;
					changingClass = false;
				}
				break;
		}
	}

	private void paintStageIntro(Graphics graphics)
	{
		this.fillBackground(graphics, 0);
		++this.frameCounter;
		this.battle.map.offsetX = 72;
		// frameCounter is already 1 on the first paint, so the map starts 240 pixels up and moves
		// down 16 pixels per frame.
		this.battle.map.offsetY = (this.frameCounter - 16) * 16;
		// Once the scroll passes the target stored in animOffset, it is clamped to that target and
		// deployment (screen 32) is requested.
		if(this.animOffset < this.battle.map.offsetY)
		{
			this.battle.map.offsetY = this.animOffset;
			this.requestState(32);
		}

		this.battle.map.draw(graphics);
		this.drawDialogFrame(graphics, 11574669, 3287072);
		graphics.setColor(3287072);
		if(this.battle.autoMode)
		{
			graphics.drawString("自由练习", 88, 60, 17);
		}
		else
		{
			graphics.drawString((new StringBuffer()).append("第").append(this.battle.roundNo).append("关").toString(), 88, 60, 17);
		}
		graphics.drawString("战前准备", 88, 80, 17);
	}

	private void paintTurnBanner(Graphics graphics)
	{
		int fill = 16711680;
		if(battle.playerTurn)
			fill = 65280;
		drawDialogFrame(graphics, fill, 3287072);
		graphics.setColor(3287072);
		graphics.drawString((new StringBuffer()).append("\u7B2C   ").append(battle.turnCount).append("   \u56DE\u5408").toString(), 88, 60, 17);
		graphics.drawString(battle.playerTurn ? "我方行动" : "对方行动", 88, 80, 17);
		frameCounter++;
		// After more than 10 paints the banner hands over to the player's turn (37) or the
		// computer's turn (48).
		if(frameCounter > 10)
			requestState(battle.playerTurn ? 37 : 48);
	}

	private boolean paintMessageLog(Graphics g)
	{
		boolean allShown = true;
		int yOffset = 0;
		int charIndex = 0;
		int currentY = frameCounter;
		fillBackground(g, 0);
		g.setColor(16777215);
		// Stops at the last line or at the screen bottom. Lines above y=0 are skipped but still
		// advance charIndex, so later lines take the right slice of logText.
		for(int line = 0; line < logLineLengths[0] && currentY < 208; line++)
		{
			byte lineLength = logLineLengths[line + 1];
			if(currentY >= 0)
			{
				g.drawSubstring(logText, charIndex, lineLength, 4, currentY, 20);
				// The result stays true only when no line was drawn, that is, once the whole text
				// has scrolled above the top.
				allShown = false;
			}
			charIndex += lineLength;
			currentY += 18;
		}

		g.setColor(0);
		// The black bars over the top and bottom 14 pixels hide lines as they enter and leave.
		g.fillRect(0, 0, 176, 14);
		g.fillRect(0, 194, 176, 14);
		// Moving the start up one pixel each paint scrolls the text upward.
		frameCounter--;
		return allShown;
	}

	private void paintStageSelect(Graphics graphics)
	{
		this.fillBackground(graphics, 11574669);
		graphics.setColor(3287072);
		graphics.drawRect(1, 1, 173, 205);
		graphics.setColor(3287072);
		graphics.drawString((new StringBuffer()).append("=== 第  ").append(this.battle.roundNo).append("  关 ===").toString(), 176 >> 1, 20, 17);
		int y = 55;

		for(int i = 0; i < this.stageCount; ++i)
		{
			graphics.setColor(8947848);
			if(i == this.cursor)
			{
				graphics.setColor(3287072);
			}

			graphics.drawSubstring(this.stageLabels, i << 2, 4, 176 >> 1, y, 17);
			y += 14;
		}

		// The "saved" notice appears under the list until the cursor moves, because
		// handleStageSelectKey clears recordSaved on each move.
		if(this.recordSaved)
		{
			graphics.setColor(0);
			y += 6;
			graphics.drawString("** 记录完毕 **", 176 >> 1, y, 17);
		}

	}

	private void handleStageSelectKey(int keyCode)
	{
		switch(keyCode)
		{
		default:
			return;
		case -6:
		case -5:
        case 53:
			switch(this.cursor)
			{
			case 0:
				this.battle.beginRound(false);
				return;
			case 1:
				// The same round start with true is the free-practice option; saving below stays
				// on this screen and only sets the notice.
				this.battle.beginRound(true);
            return;
			case 2:
				this.battle.saveState(this.saveStore);
				this.recordSaved = true;
				return;
			case 3:
				this.requestState(1);
			default:
				return;
			}
		case -2:
        case 56:
			this.cursor = wrapIncrement(this.cursor, 4, true);
			this.recordSaved = false;
			return;
		case -1:
        case 50:
			this.cursor = wrapDecrement(this.cursor, 4, true);
			this.recordSaved = false;
        }
	}

	/**
	 * Draws only the dialog band over the last frame; leaving this screen is done by
	 * handleKeyPressed, which goes to stage select.
	 */
	private void paintVictory(Graphics graphics)
	{
		this.drawDialogFrame(graphics, 65280, 3287072);
		graphics.setColor(3287072);
		if(this.battle.autoMode)
		{
			graphics.drawString("自由练习", 88, 60, 17);
		}
		else
		{
			graphics.drawString((new StringBuffer()).append("=== 第  ").append(this.battle.roundNo).append("  关 ===").toString(), 88, 60, 17);
		}

		graphics.drawString("通过挑战", 88, 80, 17);
	}

	/**
	 * Same layout as paintVictory on a red band; the key handler for this screen returns to the
	 * main menu.
	 */
	private void paintDefeat(Graphics graphics)
	{
		this.drawDialogFrame(graphics, 16711680, 3287072);
		graphics.setColor(3287072);
		if(this.battle.autoMode)
		{
			graphics.drawString("自由练习", 88, 60, 17);
		}
		else
		{
			graphics.drawString((new StringBuffer()).append("=== 第  ").append(this.battle.roundNo).append("  关 ===").toString(), 88, 60, 17);
		}

		graphics.drawString("挑战失败", 88, 80, 17);
	}
}
