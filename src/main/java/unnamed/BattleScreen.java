/*
 * Runs one tactical battle on a grid between 8 player heroes and a level's foes. It loads a level
 * and resets units, then handles key presses for the cursor, deployment, the skill menu, targeting
 * and facing. Computer units are driven through runAiStep, one step per call. Every screen change
 * goes through sceneHost.requestState with a numeric state, and the host calls the matching paint
 * and key methods. Cursor position, selectedUnit, hoveredUnit and the tile cache from
 * refreshTileInfo are shared by all of them, so refreshTileInfo must run after the cursor moves
 * and before hoveredUnit is read.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All battle state lives in these fields. Grid cells are addressed as col + row * map.height
 * everywhere, so rows stay below map.width and columns below map.height.
 */
public class BattleScreen
{

	/**
	 * Grid of the current level; its cellFlags, objectArg, distance, rangeMask and elevation
	 * arrays are read and written here by cell index.
	 */
	public Level map;
	public Image frameImage;
	public Image panelImage;
	public Image borderImage;
	public Image tileImage;
	public Image slotImage;
	public Image selectImage;
	public TileSheet statusIcons;
	/**
	 * Cursor row and column; each move wraps within map.width and map.height through
	 * GameScreen.wrapIncrement and wrapDecrement.
	 */
	public int		selRow;
	public int		selCol;
	/**
	 * Shared animation counter that advanceAnim cycles from 0 to 3.
	 */
	public int		animFrame;
	public ResourceImages spriteSheet;
	public TextTable skillTable;
	/**
	 * Computer-side units; beginRound sets up only the first map.foeCount entries, though
	 * switchTurn and advanceAnim walk the whole array.
	 */
	public Hero 	foes[];
	/**
	 * Unit being moved or acting; null when nothing is selected.
	 */
	public Hero selectedUnit;
	/**
	 * Unit on the cursor tile as set by refreshTileInfo, or the target of the current action after
	 * startAction.
	 */
	public Hero hoveredUnit;
	public int		turnCount;
	/**
	 * True while the player's heroes may act; switchTurn flips it, and state requests after moves
	 * and damage text branch on it.
	 */
	public boolean playerTurn;
	public GameScreen sceneHost;
	/**
	 * Practice flag set by beginRound: it loads level 0 and keeps roundNo from advancing in
	 * nextRound.
	 */
	public boolean autoMode;
	/**
	 * Skill index, slot * 4 + ring column, chosen in the skill menu; isTargetable reads it to
	 * decide which side may be targeted.
	 */
	private int		menuSlot;
	/**
	 * Floating text counter for paintDamageText: the high nibble is the phase and the low nibble
	 * the rise step.
	 */
	private int		animStep;
	/**
	 * While true, the unit detail panel is painted, only key -7 is handled and checkTurnEnd
	 * pauses.
	 */
	private boolean	infoOpen = false;
	/**
	 * Last unit or deploy point visited by star-key cycling; it is shared by the heroes, foes and
	 * deploy lists, so each use reduces it modulo the list size.
	 */
	private int		cycleIndex = 0;
	/**
	 * Cache of the cursor tile filled by refreshTileInfo and chooseRandomTile: cell index,
	 * cellFlags byte and objectArg byte.
	 */
	private int		tileIndex;
	private int		tileFlags;
	private int		tileUnitIndex;
	/**
	 * Remembered occupant of a tile a walking unit stepped onto: its flag bits, objectArg value
	 * and cell index, or -1 for none. They are reset before each walk so that moveUnit can put the
	 * occupant back once the walker leaves.
	 */
	public int		undoFlag;
	public int		undoValue;
	public int		undoTile;
	private boolean	infoShown = false;
	/**
	 * Highlighted skill in the ring, 0 to 3, or -1 for none.
	 */
	private int		menuCursor;
	/**
	 * Toast state: scroll offset, background and text colors, and messageMode. In messageMode, 0
	 * hides the toast, 1 is skill info, 2 tile info, 3 the facing prompt and 99 the value
	 * showToast sets itself.
	 */
	private int textScroll;
	private int textColor;
	private int textShadow;
	private int messageMode;
	private String toastText;
	/**
	 * Skill index of the action in progress, read by stepAction and applyEffect.
	 */
	private int		actionType;
	/**
	 * Amount shown over the actor; the sign of damageShown picks its color, and 0 hides it.
	 */
	private int		pendingAmount;
	/**
	 * Amount shown over the target; the sign of damageFlag picks red for negative and green for
	 * positive, and 0 hides it.
	 */
	private int		damageValue;
	private int		damageShown;
	private int		damageFlag;
	/**
	 * Results of the last action, which paintDamageText shows in turn; skillGained is -1 when no
	 * skill was learned.
	 */
	private int		expGained;
	private int		levelsGained;
	private int		skillGained;
	/**
	 * Computer unit state: attackerIndex indexes foes and turnStep is the runAiStep state.
	 * targetSlot is 0 to 7 for a hero or 8 plus a foe index, and moveDir holds the chosen skill
	 * index.
	 */
	private int		attackerIndex;
	private int		turnStep;
	private int		targetSlot;
	private int		moveDir;
	/**
	 * Per-skill target bits and standing tiles, built by computeTargets and read by pickTarget and
	 * runAiStep.
	 */
	private int[]	attackMask;
	private byte[]	moveRows;
	private byte[]	moveCols;
	/**
	 * Current campaign round, 1 after initHeroes, stored by saveState.
	 */
	public int		roundNo;
	/**
	 * The 8 player heroes; every loop over them assumes exactly 8 entries.
	 */
	public Hero 	heroes[];

	/**
	 * Creates the level bound to this screen; heroes stay empty until initHeroes or loadState
	 * runs.
	 */
	public BattleScreen( GameScreen host )
	{
		sceneHost = host;
		map = new Level( this );
		selRow = 0;
		selCol = 0;
		selectedUnit = null;
		hoveredUnit = null;
	}

	/**
	 * Empties the image caches of the sprite sheet and of the level archive.
	 */
	public void refreshView()
	{
		spriteSheet.clearCache();
		map.imageArchive.clearCache();
	}

	/**
	 * Starts a round. It loads level 0 for practice or level roundNo, restores every hero to full
	 * HP and MP with mode 0 and no status, builds each foe at a base level, and then requests
	 * state 65.
	 */
	public void beginRound( boolean practice )
	{
		autoMode = practice;
		if ( autoMode ) {
			map.loadLevel( 0 );
		}
		else {
			map.loadLevel( roundNo );
		}
		// playerTurn starts false, so a following switchTurn makes it the player's turn with
		// turnCount 1.
		playerTurn = false;
		turnCount = 0;
		selRow = 0;
		selCol = 0;
		int levelSum = 0;
		for ( int i = 0; i < 8; i++ ) {
			levelSum += heroes[ i ].getSlotValue();
			heroes[ i ].hp = heroes[ i ].maxHp;
			heroes[ i ].mp = heroes[ i ].maxMp;
			heroes[ i ].mode = 0;
			heroes[ i ].status = 0;
		}
		int baseLevel;
		if ( practice ) {
			// Practice uses the average of the 8 heroes' levels, e.g. sum 40 gives 5.
			// Otherwise roundNo * 2, e.g. round 3 gives 6.
			baseLevel = levelSum >> 3;
		}
		else {
			baseLevel = roundNo << 1;
		}

		for ( int i = 0; i < map.foeCount; i++ ) {
			foes[ i ].initSlots( baseLevel );
			foes[ i ].hp = foes[ i ].maxHp;
			foes[ i ].mp = foes[ i ].maxMp;
			foes[ i ].mode = 1;
			// The OR with 0x11111111 sets bit 0 of every nibble, which is bit slot * 4, so each
			// foe in slots 0 to 7 always knows the first skill of its slot; the random bits add
			// others.
			foes[ i ].equipCodes = GameScreen.nextRandom() | 0x11111111;
		}

		sceneHost.requestState( 65 );
	}

	/**
	 * During the player turn heroes get mode 1 (ready) and foes mode 4. On the other
	 * turn this flips, and runAiStep drives foes. Units with mode 15 stay down, and
	 * heroes with mode 0 stay out.
	 */
	public void switchTurn()
	{
		// The selection and reach map are reset first, so the new side starts without a leftover
		// flood fill.
		selectedUnit = null;
		turnStep = 0;
		map.resetDistances();
		playerTurn = !playerTurn;
		// layerFlags is 14 on the computer turn and 31 on the player turn; paintDeployment also
		// forces 31.
		map.layerFlags = 14;
		if ( playerTurn ) {
			map.layerFlags = 31;
			turnCount++;
		}
		int i;
		// Foes become 4 on the player turn and 1 on their own turn, with status cleared as their
		// turn starts; downed foes (mode 15) keep their mode.
		for ( i = 0; i < foes.length; i++ ) {
			if ( foes[ i ].mode != 15 ) {
				foes[ i ].mode = playerTurn ? ( byte ) 4 : ( byte ) 1;
				if ( !playerTurn ) {
					foes[ i ].status = 0;
				}
			}
		}
		for ( i = 0; i < 8; i++ ) {
			if ( heroes[ i ].mode != 15 && heroes[ i ].mode != 0 ) {
				heroes[ i ].mode = playerTurn ? ( byte ) 1 : ( byte ) 4;
				if ( playerTurn ) {
					heroes[ i ].status = 0;
				}
			}
		}

		sceneHost.requestState( 64 );
	}

	/**
	 * One animation tick: cycles animFrame, recenters the view on the cursor and steps every
	 * unit's frame. All tick methods and runAiStep call it.
	 */
	private void advanceAnim()
	{
		animFrame++;
		animFrame &= 3;
		map.centerOn( selRow, selCol );
		for ( int i = 0; i < foes.length; i++ ) {
			foes[ i ].stepFrame();
		}
		for ( int i = 0; i < 8; i++ ) {
			heroes[ i ].stepFrame();
		}
	}

	/**
	 * Base frame for all battle states: background, then the level, then the scrolling toast on
	 * top.
	 */
	private void drawScene( Graphics g )
	{
		sceneHost.fillBackground( g, 0 );
		map.draw( g );
		drawToast( g );
	}

	/**
	 * Skill menu view: the scene, the four-slot ring when the cursor is on the selected unit, and
	 * a black soft-key bar 17 pixels high at y 191.
	 */
	public void paintSkills( Graphics g )
	{
		drawScene( g );
		drawSelectionRing( g );
		g.setColor( 0 );
		g.fillRect( 0, 191, 176, 17 );
		sceneHost.drawRightSoftKey( g, "\u5f85\u673a", 0x00ffffff );
	}

	/**
	 * While infoOpen is set, the turn view shows the detail panel for hoveredUnit in place of the
	 * map.
	 */
	public void paintTurn( Graphics g )
	{
		if ( infoOpen ) {
			sceneHost.paintUnitDetail( g, hoveredUnit, false, false );
		}
		else {
			drawScene( g );
		}
	}

	public void paintComputerTurn( Graphics g )
	{
		drawScene( g );
	}

	public void paintTargeting( Graphics g )
	{
		drawScene( g );
	}

	/**
	 * Forces all layers on during deployment.
	 */
	public void paintDeployment( Graphics g )
	{
		map.layerFlags = 31;
		drawScene( g );
	}

	public void paintFacing( Graphics g )
	{
		drawScene( g );
	}

	public void paintWalk( Graphics g )
	{
		drawScene( g );
	}

	/**
	 * Each painted frame also advances the action by one step, so the effect timing follows the
	 * paint rate.
	 */
	public void paintAction( Graphics g )
	{
		drawScene( g );
		stepAction( g, selectedUnit );
	}

	/**
	 * Draws the floating numbers of the last action, anchored like the selection ring at the iso
	 * position plus the map offset, 16 right and 8 down. Each phase lasts six paints and rises 6
	 * pixels per paint; for example, step 3 draws 38 pixels above the anchor. Phase 64 clears the
	 * selection and requests 37 on the player turn or 48 otherwise.
	 */
	public void paintDamageText( Graphics g )
	{
		drawScene( g );
		int ex = Level.isoX( selectedUnit.row, selectedUnit.col ) + map.offsetX + 16;
		int ey = Level.isoY( selectedUnit.row, selectedUnit.col, map.elevation[ selectedUnit.row * map.height + selectedUnit.col ] ) + map.offsetY + 8;
		// high nibble: which floating text is shown, low nibble: its rise step
		switch ( animStep & 0xf0 ) {
		case 0: {
				// In phase 0 the actor's own gain or loss (pendingAmount) and the target's amount
				// (damageValue) rise together.
				if ( damageShown != 0 ) {
					drawOutlinedText( g, Integer.toString( pendingAmount ), ex, ey - ( animStep & 0x0f ) * 6 - 20, Graphics.HCENTER | Graphics.TOP, damageShown < 0 ? 0x00ff0000 : 0x0000ff00, 0 );
				}
				if ( damageFlag != 0 ) {
					int px = Level.isoX( hoveredUnit.row, hoveredUnit.col ) + map.offsetX + 16;
					int py = Level.isoY( hoveredUnit.row, hoveredUnit.col, map.elevation[ hoveredUnit.row * map.height + hoveredUnit.col ] ) + map.offsetY + 8;
					drawOutlinedText( g, Integer.toString( damageValue ), px, py - ( animStep & 0x0f ) * 6 - 20, Graphics.HCENTER | Graphics.TOP, damageFlag < 0 ? 0x00ff0000 : 0x0000ff00, 0 );
				}
				animStep++;
				// After the sixth paint the low nibble is 6 and the phase moves on; setting 16
				// also clears the low nibble.
				if ( ( animStep & 0x0f ) > 5 ) {
					animStep = 16;
				}
			}
			break;
		case 16: {
				// The chain goes 0, 16, then 32 only if levelsGained > 0, then 48 only if a skill was
				// gained; 64 ends it.
				drawOutlinedText( g, "\u7ecf\u9a8c+" + expGained, ex, ey - ( animStep & 0x0f ) * 6 - 20, Graphics.HCENTER | Graphics.TOP, 0x00ffffff, 0 );
				animStep++;
				if ( ( animStep & 0x0f ) > 5 ) {
					if ( levelsGained > 0 ) {
						animStep = 32;
					}
					else {
						animStep = 64;
					}
				}
			}
			break;
		case 32: {
				drawOutlinedText( g, "\u7b49\u7ea7+" + levelsGained, ex, ey - ( animStep & 0x0f ) * 6 - 20, Graphics.HCENTER | Graphics.TOP, 0x00ffffff, 0 );
				animStep++;
				if ( ( animStep & 0x0f ) > 5 ) {
					if ( skillGained >= 0 ) {
						animStep = 48;
					}
					else {
						animStep = 64;
					}
				}
			}
			break;
		case 48: {
				// skillNames holds two characters per skill, so skillGained 5 reads characters 10
				// and 11.
				drawOutlinedText( g, "\u9886\u609f " + Hero.skillNames.substring( skillGained << 1, ( skillGained << 1 ) + 2 ), ex, ey - ( animStep & 0x0f ) * 6 - 20, Graphics.HCENTER | Graphics.TOP, 0x00ffffff, 0 );
				animStep++;
				if ( ( animStep & 0x0f ) > 5 ) {
					animStep = 64;
				}
			}
			break;
		case 64: {
				selectedUnit = null;
				sceneHost.requestState( playerTurn ? 37 : 48 );
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the text four times in strokeColor, offset one pixel left, right, down and up, then
	 * once in textColor on top, giving a one-pixel outline.
	 */
	public void drawOutlinedText( Graphics g, String text, int x, int y, int anchor, int textColor, int strokeColor )
	{
		g.setColor( strokeColor );
		g.drawString( text, x - 1, y, anchor );
		g.drawString( text, x + 1, y, anchor );
		g.drawString( text, x, y + 1, anchor );
		g.drawString( text, x, y - 1, anchor );
		g.setColor( textColor );
		g.drawString( text, x, y, anchor );
	}

	/**
	 * Ends a won round. Winning round 7 makes roundNo 8 and requests 24, and earlier wins request
	 * 18. In practice roundNo is not raised, so 18 follows unless roundNo already exceeds 7.
	 */
	private void nextRound()
	{
		if ( !autoMode ) {
			roundNo++;
		}
		if ( roundNo > 7 ) {
			sceneHost.requestState( 24 );
		}
		else {
			sceneHost.requestState( 18 );
		}
	}

	/**
	 * Free cursor on the player turn, using the MIDP number-key codes. Keys 1, 3, 7 and 9 (49, 51,
	 * 55, 57) move the cursor with wrap, key 5 (53) selects or confirms, star (42) jumps to the
	 * next ready hero and pound (35) opens the detail panel.
	 */
	public void handleTurnKey( int key )
	{
		if ( infoOpen ) {
			switch ( key ) {
				case -7:
					infoOpen = false;
					break;
				default:
					break;
			}
			return;
		}

		// The tile cache is refreshed first because the cases below read tileIndex, tileFlags and
		// hoveredUnit.
		refreshTileInfo();
		switch ( key ) {
			// Key -7 cancels any selection and its reach overlay; clearToast sets messageMode to 0
			// so that showTileInfo is not skipped.
			case -7:
				selectedUnit = null;
				map.resetDistances();
				clearToast();
				showTileInfo( selRow, selCol );
				break;
			case -6:
				sceneHost.requestState( 20 );
				break;
			case 35:
				// Details open only for a tile holding a hero entry (flag bits 16).
				if ( hoveredUnit != null && ( tileFlags & 0x30 ) == 16 ) {
					infoOpen = true;
				}
				break;
			case 42: {
					// The search starts from the current index mod 8 and stops after one full
					// loop, so with no hero in mode 1 the cursor stays put.
					int start = cycleIndex % 8;
					do {
						cycleIndex = GameScreen.wrapIncrement( cycleIndex, 8, true );
						if ( heroes[ cycleIndex ].mode == 1 ) {
							selRow = heroes[ cycleIndex ].row;
							selCol = heroes[ cycleIndex ].col;
							selectedUnit = null;
							map.resetDistances();
							clearToast();
							showTileInfo( selRow, selCol );
							return;
						}
					}
					while ( start != cycleIndex );
				}
				return;
			case 49:
				// Key 1 lowers the column, key 3 the row, key 7 raises the row and key 9 the
				// column, the same as the facings that moveDirection returns.
				selCol = GameScreen.wrapDecrement( selCol, map.height, true );
				showTileInfo( selRow, selCol );
				break;
			case 51:
				selRow = GameScreen.wrapDecrement( selRow, map.width, true );
				showTileInfo( selRow, selCol );
				break;
			case 53:
				// The first press picks a ready hero under the cursor and floods its reach from
				// its slot.
				if ( selectedUnit == null ) {
					if ( hoveredUnit != null && hoveredUnit.mode == 1 ) {
						selectedUnit = hoveredUnit;
						map.floodFrom( selectedUnit.slot, selectedUnit.row, selectedUnit.col );
					}
				}
				else {
					// On the second press only reached tiles, with distance below 127, are
					// accepted.
					if ( map.distance[ tileIndex ] < 127 ) {
						switch ( tileFlags & 0x30 ) {
							case 0:
								// An empty tile whose objectArg is above 0 is blocked.
								if ( tileUnitIndex > 0 ) {
									return;
								}
								break;
							case 16:
							case 32:
								// A unit tile is accepted only if it is the selected unit's own
								// tile; the unit then skips walking and goes to state 41 with no
								// ring slot highlighted.
								if ( tileIndex == selectedUnit.col + selectedUnit.row * map.height ) {
									selectedUnit.mode = 1;
									map.resetDistances();
									menuCursor = -1;
									sceneHost.requestState( 41 );
								}
								return;
							default:
								break;
						}
						// With frame 2, moveSelected raises the frame to 3 on its first tick and
						// steps on the next. The undo fields are cleared so that moveUnit restores
						// nothing from an earlier walk.
						selectedUnit.frame = 2;
						undoFlag = 0;
						undoTile = -1;
						sceneHost.requestState( 40 );
					}
				}
				break;
			case 55:
				selRow = GameScreen.wrapIncrement( selRow, map.width, true );
				showTileInfo( selRow, selCol );
				break;
			case 57:
				selCol = GameScreen.wrapIncrement( selCol, map.height, true );
				showTileInfo( selRow, selCol );
				break;
			default:
				break;
		}
	}

	/**
	 * Skill ring keys 2, 4, 6 and 8 (codes 50 to 56) map to slots 0 to 3 as ((key - 48) >> 1) - 1;
	 * for example, 54 gives 2. The first press highlights the slot and shows its info, and a
	 * second press of the same key uses the skill.
	 */
	public void handleSkillKey( int key )
	{
		infoShown = true;
		switch ( key ) {
			// Key -7 leaves the menu for state 36 and clears the reach overlay.
			case -7:
				map.resetDistances();
				sceneHost.requestState( 36 );
				showTileInfo( selRow, selCol );
				break;
			case 50:
			case 52:
			case 54:
			case 56:
				int next = ( ( key - 48 ) >> 1 ) - 1;
				if ( menuCursor != next ) {
					menuCursor = next;
					showSkillInfo( selectedUnit.slot * 4 + menuCursor );
				}
				else {
					// Equal to slot * 4 + next, the index into the Hero skill tables and the
					// equipCodes bits.
					menuSlot = ( selectedUnit.slot << 2 ) + next;
					// As for the computer's units, a skill not learned or costing more MP than
					// is left is not used.
					if ( ( selectedUnit.equipCodes & ( 1 << menuSlot ) ) == 0 || selectedUnit.mp < Hero.tableC[ menuSlot ] ) {
						break;
					}
					// A tableA value of -1 marks a skill used on the actor itself, which starts at
					// once. Otherwise the high and low nibbles of tableA go to markRange around
					// the unit, and targeting state 33 follows.
					if ( Hero.tableA[ menuSlot ] == -1 ) {
						startAction( selectedUnit, selectedUnit, menuSlot );
					}
					else {
						map.markRange( Hero.tableA[ menuSlot ] >> 4, Hero.tableA[ menuSlot ] & 0xf, selectedUnit.row, selectedUnit.col );
						sceneHost.requestState( 33 );
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Facing comes straight from the key code minus 48, so keys 1, 3, 7 and 9 give facings 1, 3, 7
	 * and 9. The unit is then marked done (mode 4) and state 37 follows; other keys are ignored.
	 */
	public void handleFacingKey( int key )
	{
		switch ( key ) {
			case 49:
			case 51:
			case 55:
			case 57:
				selectedUnit.facing = ( byte ) ( key - 48 );
				selectedUnit.mode = 4;
				selectedUnit = null;
				sceneHost.requestState( 37 );
				break;
			default:
				break;
		}
	}

	/**
	 * Targeting cursor after a ranged skill was chosen. It uses the same movement keys as
	 * handleTurnKey: 53 fires on a valid hoveredUnit, 42 jumps to the next valid target, and -7
	 * returns the cursor to the actor and goes back to state 41.
	 */
	public void handleTargetKey( int key )
	{
		refreshTileInfo();
		switch ( key ) {
			case -7:
				selRow = selectedUnit.row;
				selCol = selectedUnit.col;
				sceneHost.requestState( 41 );
				break;
			case 42:
				// skills with their bit set in 0x40740a6 act on kind-16 units, the others on kind-32 units
				if ( ( 0x40740a6L & 1 << menuSlot ) == 0L ) {
					// Walks the foes from the current index mod foeCount and gives up after one
					// full loop without a valid target, leaving the cursor where it was.
					int start = cycleIndex % map.foeCount;
					while ( true ) {
						cycleIndex = GameScreen.wrapIncrement( cycleIndex, map.foeCount, true );
						if ( isTargetable( foes[ cycleIndex ] ) ) {
							selRow = foes[ cycleIndex ].row;
							selCol = foes[ cycleIndex ].col;
							refreshTileInfo();
							break;
						}
						if ( start == cycleIndex ) {
							return;
						}
					}
				}
				else {
					int start = cycleIndex % 8;
					while ( true ) {
						cycleIndex = GameScreen.wrapIncrement( cycleIndex, 8, true );
						if ( isTargetable( heroes[ cycleIndex ] ) ) {
							selRow = heroes[ cycleIndex ].row;
							selCol = heroes[ cycleIndex ].col;
							refreshTileInfo();
							break;
						}
						if ( start == cycleIndex ) {
							return;
						}
					}
				}
				showTileInfo( selRow, selCol );
				break;
			case 49:
				selCol = GameScreen.wrapDecrement( selCol, map.height, true );
				showTileInfo( selRow, selCol );
				break;
			case 51:
				selRow = GameScreen.wrapDecrement( selRow, map.width, true );
				showTileInfo( selRow, selCol );
				break;
			case 53:
				if ( isTargetable( hoveredUnit ) ) {
					startAction( selectedUnit, hoveredUnit, menuSlot );
				}
				break;
			case 55:
				selRow = GameScreen.wrapIncrement( selRow, map.width, true );
				showTileInfo( selRow, selCol );
				break;
			case 57:
				selCol = GameScreen.wrapIncrement( selCol, map.height, true );
				showTileInfo( selRow, selCol );
				break;
			default:
				break;
		}
	}

	/**
	 * A unit is a valid target only if its tile has rangeMask 64 and it is on the right side.
	 * Skills in the 0x40740a6 set take kind-16 units, and skill 17 also needs the unit to be
	 * downed (mode 15). All other skills take kind-32 units that are not downed.
	 */
	private boolean isTargetable( Hero unit )
	{
		if ( unit == null ) {
			return false;
		}
		int index = unit.col + unit.row * map.height;
		if ( map.rangeMask[ index ] != 64 ) {
			return false;
		}
		if ( ( 0x40740a6L & 1 << menuSlot ) != 0L ) {
			if ( unit.kind == 16 ) {
				if ( menuSlot != 17 ) {
					return true;
				}
				if ( unit.mode == 15 ) {
					return true;
				}
			}
		}
		else if ( unit.kind == 32 ) {
			if ( unit.mode == 15 ) {
				return false;
			}
			return true;
		}
		return false;
	}


	/**
	 * Deployment: key 42 steps through the level's deploy points and the direction keys move
	 * freely. Key 53 acts only on a tile whose distance is 1: it clears any hero there (mode 0,
	 * empty cell) and requests 22. Key -6 requests 21.
	 */
	public void handleDeployKey( int key )
	{
		refreshTileInfo();
		switch ( key ) {
			case -6:
				sceneHost.requestState( 21 );
				break;
			case 42:
				cycleIndex = GameScreen.wrapIncrement( cycleIndex, map.deployCount, true );
				selRow = map.deployRows[ cycleIndex ];
				selCol = map.deployCols[ cycleIndex ];
				showTileInfo( selRow, selCol );
				break;
			case 49:
				selCol = GameScreen.wrapDecrement( selCol, map.height, true );
				showTileInfo( selRow, selCol );
				break;
			case 51:
				selRow = GameScreen.wrapDecrement( selRow, map.width, true );
				showTileInfo( selRow, selCol );
				break;
			case 53:
				if ( map.distance[ tileIndex ] == 1 ) {
					if ( hoveredUnit != null ) {
						hoveredUnit.mode = 0;
						map.cellFlags[ tileIndex ] = 0;
						map.objectArg[ tileIndex ] = 0;
					}
					sceneHost.requestState( 22 );
				}
				break;
			case 55:
				selRow = GameScreen.wrapIncrement( selRow, map.width, true );
				showTileInfo( selRow, selCol );
				break;
			case 57:
				selCol = GameScreen.wrapIncrement( selCol, map.height, true );
				showTileInfo( selRow, selCol );
				break;
			default:
				break;
		}
	}

	/**
	 * Reads cellFlags and objectArg at the cursor into the cache and resolves hoveredUnit from
	 * them.
	 */
	private void refreshTileInfo()
	{
		tileIndex = selCol + selRow * map.height;
		tileUnitIndex = map.objectArg[ tileIndex ];
		tileFlags = map.cellFlags[ tileIndex ];
		hoveredUnit = null;
		// Bits 0x30 of cellFlags say whose unit stands here: 16 indexes heroes and 32
		// foes, both through objectArg. With 0, an objectArg above 0 blocks the tile.
		switch ( 0x30 & tileFlags ) {
			case 16:
				hoveredUnit = heroes[ tileUnitIndex ];
				break;
			case 32:
				hoveredUnit = foes[ tileUnitIndex ];
				break;
			default:
				break;
		}
	}

	/**
	 * Picks the facing toward a target along the axis with the larger gap: columns give 9 or 1,
	 * rows give 7 or 3, and ties go to rows. The same tile keeps prev. For example, from (2,2) to
	 * (3,5) dx 3 exceeds dy 1 and the column grows, so the result is 9.
	 */
	public static byte moveDirection( int fromRow, int fromCol, int toRow, int toCol, byte prev )
	{
		int dx = Math.abs( toCol - fromCol );
		int dy = Math.abs( toRow - fromRow );
		if ( dx + dy == 0 ) {
			return prev;
		}
		if ( dx > dy ) {
			if ( toCol > fromCol ) {
				return 9;
			}
			return 1;
		}
		if ( toRow > fromRow ) {
			return 7;
		}
		return 3;
	}


	/**
	 * The actor turns toward the target and enters mode 3 at frame 0, the reach overlay is
	 * cleared, and state 38 follows. skillGained is reset to -1 even when target is null, in which
	 * case nothing else happens.
	 */
	private void startAction( Hero actor, Hero target, int action )
	{
		skillGained = -1;
		actionType = action;
		if ( target == null ) {
			return;
		}
		selectedUnit = actor;
		hoveredUnit = target;
		selectedUnit.facing = moveDirection( selectedUnit.row, selectedUnit.col, hoveredUnit.row, hoveredUnit.col, selectedUnit.facing );
		selectedUnit.mode = 3;
		selectedUnit.frame = 0;
		map.resetDistances();
		sceneHost.requestState( 38 );
		clearToast();
	}



	/**
	 * Moves selectedUnit to a random cell, retrying until the cell's tile kind is not 3 (tileIndex
	 * is 1-based) and the cell holds no unit and no blocking objectArg.
	 */
	private void teleport()
	{
		while ( true ) {
			selRow = GameScreen.randomInRange( 0, map.width - 1 );
			selCol = GameScreen.randomInRange( 0, map.height - 1 );
			int index = selCol + selRow * map.height;
			int tt = map.tileIndex[ index ] - 1;
			if ( map.tileKinds[ tt ] == 3 ) {
				continue;
			}
			byte flags = map.cellFlags[ index ];
			byte value = map.objectArg[ index ];
			switch ( 0x30 & flags ) {
				case 0:
					if ( value > 0 ) {
						continue;
					}
					break;
				case 16:
				case 32:
					continue;
				default:
					break;
			}
			moveUnit( selectedUnit, selRow, selCol );
			map.centerOn( selectedUnit.row, selectedUnit.col );
			return;
		}
	}

	/**
	 * Called once per paint in the action state. On frame 2 it plays the skill sound and, for
	 * action 26, teleports the actor; on frame 5 it applies the effect, which moves to state 39.
	 */
	public void stepAction( Graphics g, Hero unit )
	{
		unit.frame++;
		if ( unit.frame == 2 ) {
			sceneHost.skillSound.playOnce();
			if ( actionType == 26 ) {
				teleport();
			}
		}
		if ( unit.frame == 5 ) {
			applyEffect();
		}
	}


	/**
	 * The sprite base is 12 images per slot, plus 3 images per facing row. Mode 0 then adds frame
	 * >> 2. Walking (2) alternates two images and slides by (frame - 3) steps of 8 x and 4 y, so
	 * the sprite is in place at frame 3. Acting (3) cycles three images, downed (15) uses image
	 * 84, and other modes alternate two images.
	 */
	public void drawUnit( Graphics g, Hero unit, int screenX, int screenY )
	{
		int sheetIndex;
		int portraitOffset = unit.slot * 3 * 4;
		// nibble tables indexed by facing: sprite row, x step and y step
		int friendly = ( int ) ( portraitOffset + ( ( 0x3020001000L >>> ( unit.facing << 2 ) ) & 0xfL ) * 3L );
		switch ( unit.mode ) {
			case 0:
				sheetIndex = friendly + ( unit.frame >> 2 );
				spriteSheet.selectImage( sheetIndex );
				g.drawImage( spriteSheet.currentImage, screenX + 16, screenY + 16 - 4, Graphics.HCENTER | Graphics.BOTTOM );
				break;
			case 2:
				sheetIndex = friendly + ( unit.frame & 0x01 );
				spriteSheet.selectImage( sheetIndex );
				g.drawImage( spriteSheet.currentImage, 
						 screenX + 16 + (int) ( ( ( 0x2000002000L >>> ( unit.facing << 2 ) ) & 0xfL ) - 1L ) * ( unit.frame - 3 ) * 8, 
						 screenY + 16 - 4 + (int) ( ( ( 0x2020000000L >>> ( unit.facing << 2 ) ) & 0xfL ) - 1L ) * ( unit.frame - 3 ) * 4,
						 Graphics.HCENTER | Graphics.BOTTOM );
				break;
			case 3:
				sheetIndex = friendly + unit.frame % 3;
				spriteSheet.selectImage( sheetIndex );
				g.drawImage( spriteSheet.currentImage, screenX + 16, screenY + 16 - 4, Graphics.HCENTER | Graphics.BOTTOM );
				break;
			case 15:
				int deadFrame = 84;
				spriteSheet.selectImage( deadFrame );
				g.drawImage( spriteSheet.currentImage, screenX + 16, screenY + 16 - 4, Graphics.HCENTER | Graphics.BOTTOM );
				break;
			default:
				sheetIndex = friendly + ( unit.frame & 0x01 );
				spriteSheet.selectImage( sheetIndex );
				g.drawImage( spriteSheet.currentImage, screenX + 16, screenY + 16 - 4, Graphics.HCENTER | Graphics.BOTTOM );
				break;
		}
	}


	/**
	 * The ring is drawn only when a unit is selected and the cursor is on it; otherwise menuCursor
	 * resets to -1. infoShown records which case ran. Each learned skill draws its icon from
	 * statusIcons at column i and row slot.
	 */
	private void drawSelectionRing( Graphics g )
	{
		infoShown = false;
		if ( selectedUnit == null ) {
			menuCursor = -1;
			return;
		}
		if ( selectedUnit.row != selRow ) {
			menuCursor = -1;
			return;
		}
		if ( selectedUnit.col != selCol ) {
			menuCursor = -1;
			return;
		}
		infoShown = true;
		int ox = Level.isoX( selectedUnit.row, selectedUnit.col ) + map.offsetX + 16;
		int oy = Level.isoY( selectedUnit.row, selectedUnit.col, map.elevation[ selectedUnit.row * map.height + selectedUnit.col ] ) + map.offsetY + 8;
		oy -= 30;
		// four skill slots arranged in a diamond around the unit
		for ( int i = 0; i < 4; i++ ) {
			// Slot positions: i = 0 top (oy - 15), 1 left (ox - 26), 2 right (ox + 26), 3 bottom
			// (oy + 15). They match keys 2, 4, 6, 8 in handleSkillKey.
			int testX = ox + ( i + 1 & 2 ) * 13 * ( ( i & 2 ) - 1 );
			int testY = oy + ( 2 - ( i + 1 & 2 ) >> 1 ) * 15 * ( ( i & 2 ) - 1 );
			if ( menuCursor == i ) {
				g.drawImage( selectImage, testX, testY, Graphics.HCENTER | Graphics.VCENTER );
			}
			else {
				g.drawImage( slotImage, testX, testY, Graphics.HCENTER | Graphics.VCENTER );
			}
			if ( ( selectedUnit.equipCodes & ( 1 << i + selectedUnit.slot * 4 ) ) != 0 ) {
				// A skill icon is grey when current MP (mp) is below the cost in tableC.
				g.setColor( selectedUnit.mp >= Hero.tableC[ selectedUnit.slot * 4 + i ] ? 0x00ffffff : 0x00777777 );
				statusIcons.drawTile( g, testX - 11, testY - 5, i, selectedUnit.slot );
			}
		}
		if ( menuCursor < 0 ) {
			return;
		}
	}

	/**
	 * Starts the toast at scroll -88, so its first draw puts the left edge at x 88, midway across
	 * the 176-pixel bar. Callers set messageMode afterward.
	 */
	private void showToast( String text, int textColor, int strokeColor )
	{
		textScroll = -88;
		toastText = null;
		toastText = text; 
		this.textColor = textColor; 
		this.textShadow = strokeColor;
		messageMode = 99; 
	}

	public void clearToast()
	{
		messageMode = 0;
	}

	/**
	 * Draws a 15-pixel bar in textColor with the text in textShadow, moving the text 8 pixels left
	 * per frame. Once the text has scrolled past its own width, it restarts at x 176, the right
	 * edge.
	 */
	private void drawToast( Graphics g )
	{
		if ( messageMode <= 0 ) {
			return;
		}
		if ( toastText == null ) {
			return;
		}
		g.setColor( textColor );
		g.fillRect( 0, 0, 176, 15 );
		g.setColor( textShadow );
		g.drawString( toastText, -textScroll, 0, Graphics.TOP | Graphics.LEFT );
		textScroll += 8;
		if ( textScroll > GameCanvas.smallFont.stringWidth( toastText ) ) {
			textScroll = -176;
		}
	}

	/**
	 * Builds the skill name from skillTable and the MP cost from tableC, plus either a self-use
	 * note when tableA is -1 or the two tableA nibbles. It is shown as mode 1, so showTileInfo
	 * leaves it up.
	 */
	private void showSkillInfo( int skillIndex )
	{
		StringBuffer sb = new StringBuffer( skillTable.getEntry( skillIndex ) );
		if ( Hero.tableA[ skillIndex ] == -1 ) {
			sb.append( " \u6d88\u8017\u6280\u80fd\u503c:" ).append( Hero.tableC[ skillIndex ] ).append( " \u5bf9\u81ea\u8eab\u4f7f\u7528" );
		}
		else {
			sb.append( " \u6d88\u8017\u6280\u80fd\u503c:" ).append( Hero.tableC[ skillIndex ] ).append( " \u8ddd\u79bb:" ).append( Hero.tableA[ skillIndex ] >> 4 ).append( " \u9ad8\u5dee:" ).append( Hero.tableA[ skillIndex ] & 0xf );
		}
		showToast( sb.toString(), 0x000000ff, 0x00ffffff );
		messageMode = 1;
		sb = null;
	}

	/**
	 * For a unit, shows its class name (4 characters per slot), level, HP and MP, in red for kind
	 * 32 and green otherwise, then the coordinates and elevation. x is the row and y the column.
	 * The method returns early while skill info (mode 1) or the facing prompt (mode 3) is up.
	 */
	public void showTileInfo( int x, int y )
	{
		if ( messageMode == 1 ) {
			return;
		}
		if ( messageMode == 3 ) {
			return;
		}
		refreshTileInfo();
		StringBuffer sb = new StringBuffer();
		textColor = 0;
		if ( hoveredUnit != null ) {
			textColor = hoveredUnit.kind == 32 ? 0x00ff0000 : 0x0000ff00;
			sb.append( Hero.classNames.substring( hoveredUnit.slot * 4, hoveredUnit.slot * 4 + 4 ) )
				.append( " \u7b49\u7ea7:" ).append( hoveredUnit.getSlotValue() )
				.append( " \u4f53\u529b\u503c:" ).append( hoveredUnit.hp )
				.append( '/' ).append( hoveredUnit.maxHp )
				.append( " \u6280\u80fd\u503c:" ).append( hoveredUnit.mp )
				.append( '/' ).append( hoveredUnit.maxMp ).append( "    " );
		}
		sb.append( "\u5750\u6807:" ).append( x ).append( ',' ).append( y )
		  .append( " \u6d77\u62d4:" ).append( map.elevation[ x * map.height + y ] );

		showToast( sb.toString(), textColor, 0x00ffffff );
		messageMode = 2;
		sb = null;
	}



	/**
	 * Resolves actionType from selectedUnit onto hoveredUnit and sets the floating numbers. It
	 * then deducts the skill's MP cost, marks the actor done, handles a downed target, grants
	 * experience and possibly a skill, and requests state 39.
	 */
	private void applyEffect()
	{
		damageShown = 0;
		damageFlag = 0;
		switch ( actionType ) {
			case 1:
			case 5:
			case 7:
				// status holds the status set by actions 1, 5 and 7. switchTurn clears it when the
				// unit's own side starts its turn.
				hoveredUnit.status = ( byte ) actionType;
				break;
			case 2:
			case 14:
			case 16:
				// Heals by the actor's defense raised by tableB percent, capped at maxHp; for
				// example, defense 20 with tableB 50 gives 30.
				damageValue = selectedUnit.defense * ( 100 + Hero.tableB[ actionType ] ) / 100;
				damageFlag = 1;
				hoveredUnit.hp += damageValue;
				// hp is the running value and maxHp the cap: healing clamps hp to maxHp, and
				// damage subtracts from hp.
				hoveredUnit.hp = (short) Math.min( hoveredUnit.hp, hoveredUnit.maxHp );
				break;
			case 8:
			case 10: {
					// A target whose status is 5 always loses exactly 1.
					if ( 5 == hoveredUnit.status ) {
						damageValue = 1;
						damageFlag = -1;
						hoveredUnit.hp -= damageValue;
						break;
					}
					// Miss roll: a random value from 0 up to the Manhattan distance that comes out
					// above 1 misses, and 0 is shown.
					if ( GameScreen.randomInRange( 0, Math.abs( selectedUnit.row - hoveredUnit.row ) + Math.abs( selectedUnit.col - hoveredUnit.col ) ) > 1 ) {
						damageValue = 0;
						damageFlag = -1;
						break;
					}
					int paraA;
					// same facing: full damage, opposite facing: none, otherwise half bonus
					if ( selectedUnit.facing == hoveredUnit.facing ) {
						paraA = 10;
					}
					else if ( selectedUnit.facing + hoveredUnit.facing == 10 ) {
						paraA = 0;
					}
					else {
						paraA = 5;
					}
					// Damage is attack plus tableB percent, plus 100 more percent if the actor has
					// status 7. The facing bonus then adds paraA tenths, and status 1 on the
					// target halves the result. For example, attack 20, tableB 50 and a side
					// facing give 30, then (300 + 150) / 10 = 45, or 22 against status 1.
					damageValue = selectedUnit.attack * ( 100 + Hero.tableB[ actionType ] + ( 7 == selectedUnit.status ? 100 : 0 ) ) / 100;
					damageValue = ( damageValue * 10 + damageValue * paraA ) / 10;
					if ( 1 == hoveredUnit.status ) {
						damageValue >>= 1;
					}
					damageFlag = -1;
					hoveredUnit.hp -= damageValue;
				}
				break;
			case 11: {
					// Instant down chance: (actor level + defense - target level) divided by the
					// Manhattan distance, compared against a roll from 0 to 100. For example, (5 +
					// 20 - 5) / 2 = 10.
					int helpRate_PA = ( selectedUnit.getSlotValue() + selectedUnit.defense - hoveredUnit.getSlotValue() ) 
							/ ( Math.abs( selectedUnit.row - hoveredUnit.row ) + Math.abs( selectedUnit.col - hoveredUnit.col ) );
					if ( GameScreen.randomInRange( 0, 100 ) < helpRate_PA ) {
						damageValue = hoveredUnit.hp;
						hoveredUnit.hp = 0;
						damageFlag = -1;
					}
				}
				break;
			case 17:
				hoveredUnit.mode = 4;
				// Restores the target to half its cap, e.g. maxHp 80 gives 40, and readies it with
				// mode 4.
				damageValue = hoveredUnit.maxHp >> 1;
				damageFlag = 1;
				hoveredUnit.hp = (short) damageValue;
				break;
			case 18:
				damageValue = selectedUnit.defense;
				hoveredUnit.mp += damageValue;
				damageFlag = 1;
				hoveredUnit.mp = (short) Math.min( hoveredUnit.mp, hoveredUnit.maxMp );
				break;
			case 19:
				// Damage equals the actor's defense raised by tableB percent.
				damageValue = selectedUnit.defense * ( 100 + Hero.tableB[ actionType ] ) / 100;
				damageFlag = -1;
				hoveredUnit.hp -= damageValue;
				break;
			case 21:
				// Drains by the actor's defense: the actor heals by that amount up to maxHp (shown
				// over the actor), and the target loses the same amount.
				pendingAmount = selectedUnit.defense;
				damageShown = 1;
				selectedUnit.hp += pendingAmount;
				selectedUnit.hp = (short) Math.min( selectedUnit.hp, selectedUnit.maxHp );
				damageValue = selectedUnit.defense;
				damageFlag = -1;
				hoveredUnit.hp -= damageValue;
				break;
			case 22:
				// The same drain as action 21, applied to MP.
				pendingAmount = selectedUnit.defense;
				damageShown = 1;
				selectedUnit.mp += pendingAmount;
				selectedUnit.mp = (short) Math.min( selectedUnit.mp, selectedUnit.maxMp );
				damageValue = selectedUnit.defense;
				damageFlag = -1;
				hoveredUnit.mp -= damageValue;
				break;
			case 23:
				// On success the actor takes all of the target's HP up to its own cap and the
				// target drops to 0; on failure both numbers show 0.
				if ( GameScreen.randomInRange( 0, 100 ) < selectedUnit.getSlotValue() + selectedUnit.defense - hoveredUnit.getSlotValue() ) {
					pendingAmount = hoveredUnit.hp;
					selectedUnit.hp += pendingAmount;
					selectedUnit.hp = (short) Math.min( selectedUnit.hp, selectedUnit.maxHp );
					damageValue = hoveredUnit.hp;
					hoveredUnit.hp = 0;
				}
				else {
					pendingAmount = 0;
					damageValue = 0;
				}
				damageShown = 1;
				damageFlag = -1;
				break;
			// The teleport already happened in stepAction, so only the common tail below runs.
			case 26:
				break;
			// Uses the same chance as action 11.
			case 27: {
					int helpRate_PA = ( selectedUnit.getSlotValue() + selectedUnit.defense - hoveredUnit.getSlotValue() ) 
					        / ( Math.abs( selectedUnit.row - hoveredUnit.row ) + Math.abs( selectedUnit.col - hoveredUnit.col ) );
					if ( GameScreen.randomInRange( 0, 100 ) < helpRate_PA ) {
						damageValue = hoveredUnit.hp;
						hoveredUnit.hp = 0;
						damageFlag = -1;
					}
				}
				break;
			// Any other skill index uses the attack formula of actions 8 and 10, without the miss
			// roll.
			default: {
					if ( 5 == hoveredUnit.status ) {
						damageValue = 1;
						damageFlag = -1;
						hoveredUnit.hp -= damageValue;
						break;
					}
					int paraA;
					if ( selectedUnit.facing == hoveredUnit.facing ) {
						paraA = 10;
					}
					else if ( selectedUnit.facing + hoveredUnit.facing == 10 ) {
						paraA = 0;
					}
					else {
						paraA = 5;
					}
					damageValue = selectedUnit.attack * ( 100 + Hero.tableB[ actionType ] + ( 7 == selectedUnit.status ? 100 : 0 ) ) / 100;
					damageValue = ( damageValue * 10 + damageValue * paraA ) / 10;
					if ( 1 == hoveredUnit.status ) {
						damageValue >>= 1;
					}
					damageFlag = -1;
					hoveredUnit.hp -= damageValue;
				}
				break;
		}
		// This tail runs for every action, misses included: the MP cost is paid and the actor is
		// done (mode 4).
		selectedUnit.mp -= Hero.tableC[ actionType ];
		selectedUnit.mode = 4;
		if ( hoveredUnit.hp <= 0 ) {
			hoveredUnit.hp = 0;
			hoveredUnit.mode = 15;
			hoveredUnit.progress = 0;
			// A downed target gives max(49 + 5 per level of difference, 10): target 6 against
			// actor 4 gives 59, and target 2 against actor 10 gives 10. Otherwise the gain is
			// max(10 + difference, 1).
			expGained = Math.max( 49 + ( hoveredUnit.getSlotValue() - selectedUnit.getSlotValue() ) * 5, 10 );
			sceneHost.downSound.playOnce();
		}
		else {
			expGained = Math.max( 10 + ( hoveredUnit.getSlotValue() - selectedUnit.getSlotValue() ) * 1, 1 );
		}
		// On any level gain, one roll from 0 to 25 that comes out below aptitude lets upgradeSlot
		// pick a skill, which paintDamageText then shows.
		levelsGained = selectedUnit.gainProgress( expGained );
		if ( levelsGained > 0 ) {
			int help = GameScreen.randomInRange( 0, 25 ) ;
			if ( help < selectedUnit.aptitude ) {
				skillGained = selectedUnit.upgradeSlot();
			}
		}
		// Resets the damage text to phase 0, step 0.
		animStep = 0;
		sceneHost.requestState( 39 );
	}

	/**
	 * Moves a unit's cell entry to a new cell and clears the old one. If the new cell holds
	 * another unit, that unit's flags and objectArg are remembered in the undo fields, and when
	 * the walker later leaves that cell the earlier occupant is written back. The old undo values
	 * are read before being overwritten, since one step can involve both cells.
	 */
	public void moveUnit( Hero unit, int targetRow, int targetCol )
	{
		int oldIndex = unit.col + unit.row * map.height;
		int newIndex = targetCol + targetRow * map.height;
		int ghostType = undoFlag;
		int ghostDist = undoValue;
		int ghostIndex = undoTile;
		// remember a unit standing on the destination so it can be put back later
		switch ( map.cellFlags[ newIndex ] & 0x30 ) {
			case 16:
			case 32:
				undoFlag = map.cellFlags[ newIndex ] & 0x30;
				undoValue = map.objectArg[ newIndex ];
				undoTile = newIndex;
				break;
			default:
				break;
		}
		// Copying before clearing keeps the unit's entry from being lost.
		map.cellFlags[ newIndex ] = map.cellFlags[ oldIndex ];
		map.objectArg[ newIndex ] = map.objectArg[ oldIndex ];
		map.objectArg[ oldIndex ] = 0;
		map.cellFlags[ oldIndex ] = 0;
		// Puts back the unit the walker had been standing over.
		if ( ghostIndex == oldIndex ) {
			map.objectArg[ oldIndex ] = (byte) ghostDist;
			map.cellFlags[ oldIndex ] = (byte) ghostType;
		}
		unit.row = (byte) targetRow;
		unit.col = (byte) targetCol;
	}

	public void tickIdle()
	{
		advanceAnim();
	}

	/**
	 * Player turn tick, paused while the detail panel is open. It ends the round when every foe up
	 * to foeCount is down, and otherwise switches turns once no hero is ready.
	 */
	public void checkTurnEnd()
	{
		if ( infoOpen ) {
			return;
		}
		advanceAnim();
		boolean foesDown = true;
		// The round ends once every foe is down. The turn passes once no hero
		// entry is left in mode 1.
		for ( int i = 0; i < map.foeCount; i++ ) {
			if ( foes[ i ].mode != 15 ) {
				foesDown = false;
				break;
			}
		}
		if ( foesDown ) {
			nextRound();
			return;
		}
		boolean heroesDone = true;
		for ( int i = 0; i < 8; i++ ) {
			if ( heroes[ i ].mode == 1 ) {
				heroesDone = false;
				break;
			}
		}
		if ( heroesDone ) {
			switchTurn();
		}
	}

	/**
	 * Advances the computer turn one step per call. 0 checks for heroes in play and picks the next
	 * ready foe, 1 moves the cursor to it, 2 floods its reach, 3 builds targets, and 4 picks a
	 * target (to 10) or gives up (to 20). 10 walks to the standing tile, 11 starts the skill, 20
	 * and 21 wander and turn at random, and 30 marks the foe done and loops to 0.
	 */
	public void runAiStep()
	{
		advanceAnim();
		switch ( turnStep ) {
			case 0: {
					boolean noAttackTarget = true;
					for ( int i = 0; i < 8; i++ ) {
						// If no hero is outside modes 0 and 15, state 19 is requested.
						if ( heroes[ i ].mode != 0 && heroes[ i ].mode != 15 ) {
							noAttackTarget = false;
						}
					}
					if ( noAttackTarget ) {
						sceneHost.requestState( 19 );
						return;
					}
					boolean hasActives = false;
					for ( byte ii = 0; ii < map.foeCount; ii++ ) {
						if ( foes[ ii ].mode == 1 ) {
							hasActives = true;
							attackerIndex = ii;
							turnStep = 1;
							break;
						}
					}
					// With no ready foe left, the computer turn ends.
					if ( !hasActives ) {
						switchTurn();
					}
				}
				break;
			case 1:
				selRow = foes[ attackerIndex ].row;
				selCol = foes[ attackerIndex ].col;
				turnStep = 2;
				break;
			case 2:
				map.floodFrom( foes[ attackerIndex ].slot, foes[ attackerIndex ].row, foes[ attackerIndex ].col );
				turnStep = 3;
				break;
			case 3:
				computeTargets(); 
				turnStep = 4;
				break;
			case 4:
				pickTarget(); 
				break;
			case 10: 
				selectedUnit = foes[ attackerIndex ];
				// moveDir & 3 drops the slot * 4 part of the skill index, leaving the ring column.
				// For example, slot 2 and column 1 give moveDir 9, and target hero 3 reads entry 1
				// + 12 = 13.
				if ( targetSlot < 8 ) {
					selRow = moveRows[ ( moveDir & 3 ) + targetSlot * 4 ];
					selCol = moveCols[ ( moveDir & 3 ) + targetSlot * 4 ];
				}
				else {
					selRow = moveRows[ ( moveDir & 3 ) + ( targetSlot - 8 ) * 4 ];
					selCol = moveCols[ ( moveDir & 3 ) + ( targetSlot - 8 ) * 4 ];
				}
				// If the foe is already on the standing tile, the walk is skipped and it acts on
				// the next step.
				if ( selRow == selectedUnit.row && selCol == selectedUnit.col ) {
					turnStep = 11;
					break;
				}
				selectedUnit.frame = 2;
				undoFlag = 0;
				undoTile = -1;
				sceneHost.requestState( 40 );
				turnStep = 11;
				break;
			case 11: 
				// A targetSlot of 8 or more maps back to a foe index.
				startAction( foes[ attackerIndex ], targetSlot < 8 ? heroes[ targetSlot ] : foes[ targetSlot - 8 ], moveDir );
				turnStep = 30;
				break;
			case 20:
				chooseRandomTile(); 
				turnStep = 21;
				break;
			case 21: 
				// pick one of the facings 9, 7, 3, 1 at random
				foes[ attackerIndex ].facing = (byte) ( 0x1379 >> ( ( GameScreen.nextRandom() & 0x03 ) << 2 ) & 0xf );
				turnStep = 30;
				break;
			case 30: 
				foes[ attackerIndex ].mode = 4;
				turnStep = 0;
				break;
			default:
				break;
		}
	}

	public void tickDelay()
	{
		advanceAnim();
	}

	public void tickCursor()
	{
		advanceAnim();
	}

	/**
	 * Shows the facing prompt only once; mode 3 keeps its scroll from restarting every tick and
	 * stops showTileInfo from replacing it.
	 */
	public void askFacing()
	{
		advanceAnim(); 
		if ( messageMode != 3 ) {
			String helpText = "\u63091,3,7,9\u952e\u51b3\u5b9a\u9762\u5bf9\u7684\u65b9\u5411";
			int helpColor = 0x000000ff;
			int strokeColor = 0x00ffffff;
			showToast( helpText, helpColor, strokeColor );
			messageMode = 3;
		}
	}

	/**
	 * Walking tick: the unit is drawn in mode 2 and steps toward the cursor when its frame is 3,
	 * one tile per 4 ticks. nextStep gives the next cell using Hero.indexB of the slot. A step of
	 * +1 means facing 9, -1 means 1, other increases 7 and other decreases 3. On arrival the unit
	 * returns to mode 1 and state 41 (player turn) or 48 follows; a negative result leaves the
	 * unit in place.
	 */
	public void moveSelected()
	{
		selectedUnit.mode = 2;
		if ( selectedUnit.frame == 3 ) {
			int oldIndex = selectedUnit.col + selectedUnit.row * map.height;
			int newIndex = map.nextStep( oldIndex, oldIndex, selCol + selRow * map.height, Hero.indexB[ selectedUnit.slot ] );
			if ( newIndex >= 0 ) {
				if ( newIndex > oldIndex ) {
					if ( newIndex - oldIndex == 1 ) {
						selectedUnit.facing = 9;
					}
					else {
						selectedUnit.facing = 7;
					}
				}
				else if ( newIndex - oldIndex == -1 ) {
					selectedUnit.facing = 1;
				}
				else {
					selectedUnit.facing = 3;
				}
				// The new cell index splits back into a row (index / height) and a column (index %
				// height).
				moveUnit( selectedUnit, newIndex / map.height, newIndex % map.height );
				if ( selectedUnit.row == selRow && selectedUnit.col == selCol ) {
					selectedUnit.mode = 1;
					map.resetDistances();
					menuCursor = -1;
					sceneHost.requestState( playerTurn ? 41 : 48 );
				}
			}
		}
		selectedUnit.frame++;
		selectedUnit.frame &= 3;
		map.centerOn( selectedUnit.row, selectedUnit.col );
	}

	public void onShow()
	{
	}

	/**
	 * For each of the attacker's 4 skills that is learned and affordable, records which units it
	 * can reach and the tile to stand on. findTarget packs that tile as col << 8 | row and returns
	 * a negative value when the unit is unreachable.
	 */
	private void computeTargets()
	{
		int skillIndex;
		// attackMask[s] gets bit i for heroes[i] and bit i + 8 for foes[i]. moveRows
		// and moveCols hold the standing tile at s + i * 4, for 4 skills by 8 units = 32 entries.
		attackMask = new int[ 4 ];
		moveRows = new byte[ 32 ];
		moveCols = new byte[ 32 ];
		byte slotIndex = foes[ attackerIndex ].slot;
		int heroIndex = foes[ attackerIndex ].row * map.height + foes[ attackerIndex ].col;
		for ( int s = 0; s < 4; s++ ) {
			skillIndex = slotIndex * 4 + s;
			if ( ( foes[ attackerIndex ].equipCodes & ( 1 << skillIndex ) ) != 0 && foes[ attackerIndex ].mp >= Hero.tableC[ skillIndex ] ) {
				if ( ( 0x40740a6L & 1 << skillIndex ) == 0L ) {
					for ( int i = 0; i < 8; i++ ) {
						// Only heroes in mode 4 count; on the computer turn that excludes heroes
						// out of play (0) and downed (15).
						if ( heroes[ i ].mode == 4 ) {
							int moveFlag = map.findTarget( skillIndex, heroIndex, heroes[ i ].row, heroes[ i ].col );
							if ( moveFlag >= 0 ) {
								attackMask[ s ] |= 1 << i;
								moveCols[ s + i * 4 ] = (byte) ( moveFlag >> 8 );
								moveRows[ s + i * 4 ] = (byte) ( moveFlag & 0xff );
							}
						}
					}
					continue;
				}
				// bits 8 and up of the mask stand for the acting side's own units
				for ( int i = 0; i < map.foeCount; i++ ) {
					// A self-use skill always reaches the attacker itself, at its own tile.
					if ( Hero.tableA[ skillIndex ] == -1 ) {
						attackMask[ s ] |= 1 << attackerIndex + 8;
						moveCols[ s + i * 4 ] = foes[ attackerIndex ].col;
						moveRows[ s + i * 4 ] = foes[ attackerIndex ].row;
					}
					else {
						int moveFlag = map.findTarget( skillIndex, heroIndex, foes[ i ].row, foes[ i ].col );
						if ( moveFlag >= 0 ) {
							attackMask[ s ] |= 1 << i + 8;
							moveCols[ s + i * 4 ] = (byte) ( moveFlag >> 8 );
							moveRows[ s + i * 4 ] = (byte) ( moveFlag & 0xff );
						}
					}
				}
			}
		}
	}

	/**
	 * Chooses the target, then the first skill column that reaches it. A hurt own-side unit
	 * qualifies at hp 30 of maxHp 60 but not at 31. With no target or no skill, the foe falls back
	 * to wandering (step 20).
	 */
	private void pickTarget()
	{
		int targets = 0;
		for ( int s = 0; s < 4; s++ ) {
			targets |= attackMask[ s ];
		}
		if ( targets == 0 ) { 
			turnStep = 20;
			return;
		}
		int lowestHp = 9999999;
		targetSlot = -1;
		for ( int i = 0; i < 8; i++ ) {
			// Prefers the reachable hero with the lowest current HP. A reachable
			// own-side unit overrides it only if it is at or below half its cap and lower still.
			if ( ( targets & 1 << i ) != 0 && heroes[ i ].hp < lowestHp ) {
				lowestHp = heroes[ i ].hp;
				targetSlot = i;
			}
		}
		for ( int i = 0; i < map.foeCount; i++ ) {
			if ( foes[ i ].mode != 15 && ( targets & 1 << i + 8 ) != 0 && foes[ i ].hp * 2 <= foes[ i ].maxHp && foes[ i ].hp < lowestHp ) {
				lowestHp = foes[ i ].hp;
				targetSlot = i + 8;
			}
		}
		if ( targetSlot < 0 ) {
			turnStep = 20;
			return;
		}
		moveDir = -1;
		for ( int s = 0; s < 4; s++ ) {
			if ( ( attackMask[ s ] & 1 << targetSlot ) != 0 ) {
				moveDir = s;
				break;
			}
		}
		if ( moveDir < 0 ) {
			turnStep = 20;
			return;
		}
		// Turns the column into the full skill index that startAction and applyEffect use.
		moveDir += foes[ attackerIndex ].slot * 4;
		turnStep = 10;
	}

	/**
	 * Wandering: draws random cells until one is reached (distance not 127) and is free of units
	 * and blockers. Drawing the foe's own cell skips the walk; otherwise the cursor moves there
	 * and a walk starts the same way handleTurnKey starts one.
	 */
	private void chooseRandomTile()
	{
		selectedUnit = foes[ attackerIndex ];
		int srcIndex = selectedUnit.col + selectedUnit.row * map.height;
		while ( true ) {
			tileIndex = GameScreen.randomInRange( 0, map.cellCount - 1 );
			if ( map.distance[ tileIndex ] == 127 ) {
				continue;
			}
			if ( srcIndex == tileIndex ) {
				turnStep = 21;
				return;
			}
			tileUnitIndex = map.objectArg[ tileIndex ];
			tileFlags = map.cellFlags[ tileIndex ];
			switch ( tileFlags & 0x30 ) {
				case 0:
					if ( tileUnitIndex > 0 ) {
						continue;
					}
					break;
				case 16:
				case 32:
					continue;
				default:
					break;
			}
			selRow = tileIndex / map.height;
			selCol = tileIndex % map.height;
			selectedUnit.frame = 2;
			undoFlag = 0;
			undoTile = -1;
			sceneHost.requestState( 40 );
			return;
		}
	}


	/**
	 * Starts a new campaign: roundNo becomes 1, and 8 heroes are created from random entries with
	 * kind 16, reset and out of play (mode 0).
	 */
	public void initHeroes()
	{
		heroes = null;
		heroes = new Hero[ 8 ];
		roundNo = 1;
		for ( int i = 0; i < 8; i++ ) {
			heroes[ i ] = new Hero( GameScreen.randomInRange( 0, Hero.entryCount - 1 ), 16 );
			heroes[ i ].reset();
			heroes[ i ].mode = 0;
		}
	}

	/**
	 * Writes roundNo under a fixed key, then each hero by index, then commits with save().
	 */
	public void saveState( SaveData rms )
	{
		// Only the round number and the 8 heroes are stored. foes are rebuilt in
		// beginRound.
		rms.setByte( (byte) roundNo, 0x10010000 );
		for ( int i = 0; i < 8; i++ ) {
			heroes[ i ].writeTo( rms, i );
		}
		rms.save();
	}

	/**
	 * Reads roundNo, then each hero by the same index writeTo used, so the order must match
	 * saveState.
	 */
	public void loadState( SaveData rms )
	{
		roundNo = rms.getByte( 0x10010000 );
		heroes = null;
		heroes = new Hero[ 8 ];
		for ( int i = 0; i < 8; i++ ) {
			heroes[ i ] = new Hero( GameScreen.randomInRange( 0, 6 ), 16 );
			heroes[ i ].readFrom( rms, i );
		}
	}

}
