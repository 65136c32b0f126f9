/*
 * Runs the game's screens as a state machine: setNextState queues a state id, update() applies it
 * once (saving the old state, resetting frame counters and doing entry work), and paint() reads
 * Game.keyCode and draws the current state every frame. While Navigator.state is positive, paint
 * hands the whole frame to the Navigator overlay instead. loadResources and loadSounds must run
 * before painting, because paint and loadImage use navigator, view, spriteAtlas and backgrounds
 * without null checks. Progress is read and written through
 * Game.readByte/readInt/writeByte/writeInt at fixed offsets and stored by Game.saveRecord.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen 
{
	/**
	 * State drawn by paint. Only update assigns it, from nextState; the constructor sets -1, which
	 * matches no case, so nothing is drawn until a state has been queued and applied.
	 */
	private static int currentState;
	/**
	 * -1 means no change is pending. If setNextState runs several times before update, only the
	 * last value is applied.
	 */
	private static int nextState = -1;
	/**
	 * State before the last change; the pause (6) and text (4) screens return to it.
	 */
	private static int previousState = -1;
	/**
	 * Per-screen frame counter, reset to 0 on every change. Screens wrap it with & 3 or & 7 to
	 * drive blinking and swaying sprites.
	 */
	static int animFrame = 0;
	static int countUpTimer = 0;
	private int menuIndex;
	private PipePuzzle view;
	private TextBook textBook;
	private int pageIndex;
	private int pageCount;
	private int lineCount;
	/**
	 * While true, the main menu opens on entry 0; it becomes false when the trial screen (10) is
	 * left with -7, so the menu then opens on entry 1.
	 */
	private boolean showIntro = true;
	private static SoundClip menuSound;
	static SoundClip clickSound;
	private static SoundClip rollSound;
	private static SoundClip winSound;
	static SoundClip loopSound;
	private Assets spriteAtlas;
	private Assets backgrounds;
	/**
	 * Mode picked on the main menu (1 or 10). It decides which unlock byte and which score table
	 * the board select (3) and the win screen (21) use.
	 */
	private int choice;
	public Image background;
	private int loadedId=-1;
	/**
	 * Scroll direction for drawScrollBackground, picked again on each state change; offsetY is 4 -
	 * |offsetX|, so offsetX -3 gives offsetY 1.
	 */
	private int offsetX;
	private int offsetY;
	/**
	 * Advances once per drawScrollBackground call; multiplied by the offsets, it gives the scroll
	 * position.
	 */
	private int scrollTick;
	/**
	 * Snapshot of view.score and view.tickCount taken on entry to state 21, so the count-up always
	 * starts from the values at the win.
	 */
	private int startScore;
	private int startTicks;
	/**
	 * Selected board 0..3 in a 2x2 grid: bit 0 picks the column and bit 1 picks the row.
	 */
	private int cursor;
	/**
	 * Level index 0..31 on the level select screen (11); it also selects a slot in the 1620 score
	 * table.
	 */
	private int level;
	public Navigator navigator;

	public GameScreen(Game game)
	{
		// Makes paint draw nothing until a state is queued and update applies it.
		currentState = -1;
	}

	public final void loadResources() throws IOException
	{
		// Assets are read in this order while the 'r' stream is open. Navigator and PipePuzzle are
		// built first, because navigator.loadAssets runs on the new navigator.
		Game.loadRecord();
		navigator = new Navigator(this);
		view = new PipePuzzle(this);
		Assets assets = new Assets('r', 0, 0);
		navigator.loadAssets(assets);
		Game.loadData(assets.getData());
		textBook = new TextBook(assets.getData());
        lineCount = textBook.lineCount;
        // pageCount is lineCount / 16 rounded up: 40 lines give 2 and then 3 pages, and 32 lines
        // give exactly 2. With 0 lines there are 0 pages.
        pageCount = textBook.lineCount/16;
        if(lineCount%16!=0)pageCount++;
        assets.close();
        // The atlas is closed right after loading, and its images are fetched later with getImage.
        // The puzzle view is given the same atlas.
        spriteAtlas = new Assets('p', 55, 18);
        spriteAtlas.close();
        view.assets = spriteAtlas;
    }

	public final void loadSounds() throws IOException
	{
		menuSound = new SoundClip(0);
		clickSound = new SoundClip(1);
		rollSound = new SoundClip(2);
		winSound = new SoundClip(4);
	    new SoundClip(5);
	    loopSound = new SoundClip(6);
	    // backgrounds must exist before loadImage runs, which happens when state 0 is entered.
	    backgrounds = new Assets('b', 0, 0);
	    backgrounds.close();
	}

	public final void update()
	{
		// Returns at once when nothing is queued, so the entry work below runs only once per
		// transition, not every frame.
		if(nextState < 0)return;
	    // Picks a new random scroll direction for the tiled background on each screen change.
	    offsetX = Game.random(-4, 4);
	    offsetY = 4-Math.abs(offsetX);
	    previousState = currentState;
		currentState = nextState;
		nextState = -1;
		animFrame = 0; countUpTimer = 0;
		switch(currentState)
		{
		case 0:
			// The title screen loads background image 8 and starts the menu music.
			loadImage(8);
			Game.playMusic(menuSound);
			break;

		case 19:
			break;

		case 11:
			break;

		case 2:
			background = null;
			// Reopens the main menu with the highlight set from showIntro.
			menuIndex = showIntro ? 0 : 1;
			break;

		case 3:
			// The board select always starts on board 0, with no full-screen background.
			cursor = 0;
			background = null;
			break;

		case 4:
			// The text reader always opens on the first page.
			pageIndex = 0;
			break;

		case 6:
			break;

		case 5:
			break;

		case 7:
			break;

		case 10:
			break;

		case 20:
			menuIndex = 0;
			break;

		case 21:
			Game.playSound(winSound);
			// The count-up in paint waits until countUpTimer climbs past 0, so it starts ten
			// frames after entry.
			countUpTimer = -10;
			startScore = view.score;
			startTicks = view.tickCount;
			break;

		case 22:
			break;

		default:
			break;
		}

	}

	/**
	 * Only records the request; it takes effect at the next update call. Code in paint that queues
	 * a state still finishes drawing the current frame.
	 */
	public static void setNextState(int state)
	{
		nextState = state;
	}

	/**
	 * Draws a soft-key label in the bottom-left corner; anchor 20 is TOP|LEFT.
	 */
	public static void drawLeftText(String text, int color)
	{
		Game.graphics.setColor(color);
		Game.graphics.drawString(text, 6, 301, 20);
	}

	/**
	 * Draws a soft-key label in the bottom-right corner; anchor 24 is TOP|RIGHT, so the text ends
	 * at x 234.
	 */
	public static void drawRightText(String text, int color)
	{
		Game.graphics.setColor(color);
		Game.graphics.drawString(text, 234, 301, 24);
	}

	/**
	 * Each screen reads Game.keyCode here and queues any transition, and it draws in the same
	 * pass. The Navigator overlay takes priority over every state while its state is positive.
	 */
	public final void paint(Graphics g)
	{
        if(Navigator.state > 0)
        {
        	navigator.paint(g);
        	return;
        }
		switch(currentState)
		{
		default:
			break;

		case 0:
			if(Game.keyCode != 0xfffffff)
			{
				Game.clearKey();
				GameScreen.setNextState(2);
			}
			Game.graphics.drawImage(background, 0, 0, 20);
			// animFrame cycles 0..7 and the prompt is drawn for 0..3 only, so it blinks on for
			// four frames and off for four.
			if(animFrame < 4)
				drawOutlinedText(Game.graphics, "按任意键开始", 120, 284, 17, 0, 0xffffff);
			animFrame = ++animFrame & 7;
			break;

		case 6:
	            switch(Game.keyCode)
	            {
	            case -7:
	                GameScreen.setNextState(2);
	                break;

	            case -6:
	            case -5:
	            case Canvas.KEY_NUM5:
	                // Going back to previousState resumes the screen that was paused. update runs
	                // no entry work for state 16.
	                GameScreen.setNextState(previousState);
	                break;

	            case -4:
	            case -3:
	            case -2:
	            case -1:
	            default:
	                break;
	            }
	        g.setColor(0xffffe1);
	        g.fillRect(0, 142, 240, 20);
	        g.fillRect(0, 299, 240, 20);
	        g.setColor(0);
	        g.drawString("暂        停", 120, 143, 17);
	        GameScreen.drawLeftText("继续", 0);
	        GameScreen.drawRightText("退出", 0);
			break;

		case 3:
	            switch(Game.keyCode)
	            {
	            case -7:
	                GameScreen.setNextState(2);
	                break;

	            case -6:
	            case -5:
	            case Canvas.KEY_NUM5:
	                // A board is unlocked when its bit is set in the mode's byte: cursor 2 tests
	                // bit value 4. Mode 1 uses byte 1329 and prompt 5, and both start the board.
	                // Other modes use byte 1601 and prompt 6, and both lead to the level select
	                // (11).
	                if(choice == 1)
	                    if((Game.readByte(1329) & 1 << cursor) != 0)
	                    {
	                        view.startGame(cursor, -1);
	                        GameScreen.setNextState(16);
	                    } else
	                    {
	                        navigator.showPrompt(5, false, false);
	                    }
	                else
	                if((Game.readByte(1601) & 1 << cursor) != 0)
	                    GameScreen.setNextState(11);
	                else
	                    navigator.showPrompt(6, false, false);
	                break;

	            case -4:
	            case -3:
	            case Canvas.KEY_NUM4:
	            case Canvas.KEY_NUM6:
	                // XOR with 1 swaps the column and XOR with 2 swaps the row, so from board 1,
	                // right gives 0 and down gives 3.
	                cursor ^= 1;
	                break;

	            case -2:
	            case -1:
	            case Canvas.KEY_NUM2:
	            case Canvas.KEY_NUM8:
	                cursor ^= 2;
	                break;

	            default:
	                break;
	            }
	        drawScrollBackground(g);
	        g.drawImage(spriteAtlas.getImage(50), 0, 6, 20);
	        g.drawImage(spriteAtlas.getImage(8), 37, 64, 20);
	        g.drawImage(spriteAtlas.getImage(9), 139, 64, 20);
	        g.drawImage(spriteAtlas.getImage(10), 37, 192, 20);
	        g.drawImage(spriteAtlas.getImage(11), 139, 192, 20);
	        // Image 52 frames the board at cursor and image 53 frames the other three.
	        g.drawImage(spriteAtlas.getImage(cursor != 0 ? 53 : 52), 33, 60, 20);
	        g.drawImage(spriteAtlas.getImage(cursor != 1 ? 53 : 52), 135, 60, 20);
	        g.drawImage(spriteAtlas.getImage(cursor != 2 ? 53 : 52), 33, 188, 20);
	        g.drawImage(spriteAtlas.getImage(cursor != 3 ? 53 : 52), 135, 188, 20);
	        // Only mode 1 shows the best score under the selected board.
	        if(choice == 1)
	        {
	            drawSelectionBox(g, 37, 64, 0);
	            drawSelectionBox(g, 139, 64, 1);
	            drawSelectionBox(g, 37, 192, 2);
	            drawSelectionBox(g, 139, 192, 3);
	        }
	        GameScreen.drawLeftText(choice != 1 ? "选择" : "开始", 0);
	        GameScreen.drawRightText("返回", 0);
			break;

		case 10:
	            drawScrollBackground(g);
	            switch(Game.keyCode)
	            {
	            case -7:
	                showIntro = false;
	                GameScreen.setNextState(2);
	                break;

	            case -6:
	            case -5:
	            case Canvas.KEY_NUM5:
	                // Confirming the trial sets choice 10, board 0 and level 0, so the win screen
	                // files the result in the level score table like any other level.
	                choice = 10;
	                cursor = 0;
	                level = 0;
	                view.startGame(cursor, 0x1000);
	                GameScreen.setNextState(16);
	                break;

	            case -4:
	            case -3:
	            case Canvas.KEY_NUM4:
	            case -2:
                case -1:
	            case Canvas.KEY_NUM6:
	            case Canvas.KEY_NUM8:
	            case Canvas.KEY_NUM2:
	            default:
	                break;
	            }
	        g.setColor(0);
	        g.drawString("本游戏提供一局简单试", 120, 106, 17);
	        g.drawString("玩,开启\"创意模式\"和", 120, 124, 17);
	        g.drawString("\"经典模式\"会有更多", 120, 142, 17);
	        g.drawString("真人美女和更丰富的", 120, 160, 17);
	        g.drawString("精彩内容等你来挑战哦", 120, 178, 17);
	        GameScreen.drawLeftText("确认", 0);
	        GameScreen.drawRightText("返回", 0);
			break;

		case 7:
	            drawScrollBackground(g);
	            switch(Game.keyCode)
	            {
	            case -7:
	                Game.volume = 0;
	                GameScreen.setNextState(0);
	                break;

	            case -6:
	            case -5:
	            case Canvas.KEY_NUM5:
	                // The sound prompt sets the volume to 80 or 0 and then moves to the title
	                // screen.
	                Game.volume = 80;
	                GameScreen.setNextState(0);
	                break;

	            case -4:
	            case -3:
	            case Canvas.KEY_NUM4:
	            case -2:
	            case -1:
	            case Canvas.KEY_NUM6:
	            case Canvas.KEY_NUM8:
	            case Canvas.KEY_NUM2:
	            default:
	                break;
	            }
	        drawOutlinedText(g, "要打开音效吗?", 120, 143, 17, 0, 0xffffff);
	        GameScreen.drawLeftText("打开", 0);
	        GameScreen.drawRightText("关闭", 0);
			break;

		case 5:
			break;

		case 8:
			break;

		case 9:
			break;

		case 4:
	            switch(Game.keyCode)
	            {
	            case -7:
	                GameScreen.setNextState(previousState);
	                break;

	            case -6:
	            case -5:
	            case Canvas.KEY_NUM5:
	            default:
	                break;

	            case -4:
	            case Canvas.KEY_NUM6:
	                pageIndex = Game.nextIndex(pageIndex, pageCount, false);
	                break;

	            case -3:
	            case Canvas.KEY_NUM4:
	                pageIndex = Game.prevIndex(pageIndex, pageCount, false);
	                break;

	            case -2:
	            case -1:
	            case Canvas.KEY_NUM2:
	            case Canvas.KEY_NUM8:
	                break;
	            }
	        drawScrollBackground(g);
	        g.setColor(0x7297fc);
	        g.drawRect(1, 1, 237, 298);
	        g.setColor(0);
	        // The left and right arrows are drawn only when an earlier or a later page exists.
	        if(pageIndex > 0)
	        {
	            g.drawLine(6, 160, 6, 154);
	            g.drawLine(5, 160, 2, 157);
	            g.drawLine(2, 157, 5, 154);
	        }
	        if(pageIndex < pageCount-1)
	        {
	            g.drawLine(233, 160, 233, 154);
	            g.drawLine(234, 160, 237, 157);
	            g.drawLine(237, 157, 234, 154);
	        }
	        int y = 7;
	        int line = pageIndex << 4;
	        for(int n = 0; n < 16 && line < lineCount; n++)
	        {
	            g.drawString(textBook.getLine(line), 10, y, 20);
	            y += 18;
	            line++;
	        }

	        // Draws the page footer, for example "- 2/3 -" on the second of three pages.
	        g.drawString((new StringBuffer()).append("- ").append(pageIndex + 1).append("/").append(pageCount).append(" -").toString(), 120, 302, 17);
	        GameScreen.drawRightText("返回", 0);
			break;

		case 2:
	        int ids;
	        // Each nibble of ids, from the lowest, is one entry's id. The two constants differ
	        // only in entry 4 (3 or 4), which changes its image; ids 3 and 4 both exit.
	        if(Game.volume == 0)
	            ids = 0x567421ab;
	        else
	            ids = 0x567321ab;
	        int entries = 8;
	        // When byte 1313 is positive, the shift drops the lowest entry (id 11, the trial) and
	        // shows 7 entries: 0x567321ab >> 4 gives 0x0567321a, so entry 0 becomes id 10.
	        if(Game.readByte(1313) > 0)
	        {
	            entries = 7;
	            ids >>= 4;
	        }
	        drawScrollBackground(g);
	        int menuId = drawOptionList(g, 30, entries, ids);
	        switch(menuId)
	        {
	        default:
	            break;

	        case 2:
	            GameScreen.setNextState(4);
	            break;

	        case 1:
	            choice = menuId;
	            // Mode 1 shows prompt 3 until the counter at 132 index 3 is non-zero; onMenuSelect
	            // bumps that counter when the prompt is accepted.
	            if(Game.readInt(0x84, 3) == 0)
	                navigator.showPrompt(3, false, false);
	            else
	                GameScreen.setNextState(3);
	            break;

	        case 3:
	        case 4:
	            Game.exit(null);
	            break;

	        case 5:
	            // Entries 5, 6 and 7 rewind Sequence.index and open Navigator pages 262, 255 and
	            // 6.
	            Sequence.index = 0;
	            navigator.pageId = 262;
	            Navigator.setState(Navigator.PAGE);
	            break;

	        case 6:
	            Sequence.index = 0;
	            navigator.pageId = 255;
	            Navigator.setState(Navigator.PAGE);
	            break;

	        case 7:
	            Sequence.index = 0;
	            navigator.pageId = 6;
	            Navigator.setState(Navigator.PAGE);
	            break;

	        case 10:
	            choice = menuId;
	            if(Game.readInt(0x84, 4) == 0)
	                navigator.showPrompt(4, false, false);
	            else
	                GameScreen.setNextState(3);
	            break;

	        case 11:
	            GameScreen.setNextState(10);
	            break;
	        }
			break;

		case 11:
	            drawScrollBackground(g);
	            // Levels up to one past the highest stored in byte 9809 can be chosen, capped at
	            // 32: a stored 5 lets levels 0..5 be picked.
	            int maxLevel = Math.min(32, 1 + Game.readByte(9809));
	            g.drawImage(spriteAtlas.getImage(51), 0, 6, 20);
	            animFrame = ++animFrame & 3;
	            g.drawImage(spriteAtlas.getImage(52), 84, 124, 20);
	            // Bit 0 of level chooses upright or rotated tiles, and level >> 1 (0..15) picks
	            // the pair. Rows 0..3 pair a tile with itself, rows 4..7 pair it with tile ^ 3,
	            // rows 8..11 with tile ^ 1, and rows 12..15 with tile ^ 2. For example, level 21
	            // gives row 10, firstTile 2 and secondTile 3.
	            boolean flag = (level & 1) == 0;
	            int row = level >> 1;
	            int firstTile = row & 3;
	            int secondTile = row < 4 ? firstTile : row < 8 ? firstTile ^ 3 : (row & 4) == 0 ? firstTile ^ 1 : firstTile ^ 2;
	            if(flag)
	            {
	                g.drawImage(spriteAtlas.getImage(firstTile + 0), 120, 144, 3);
	                g.drawImage(spriteAtlas.getImage(secondTile + 0), 120, 176, 3);
	            } else
	            {
	                Game.drawRotated(spriteAtlas.getImage(firstTile + 0), 104, 160, 3, 5);
	                Game.drawRotated(spriteAtlas.getImage(secondTile + 0), 136, 160, 3, 5);
	            }
	            g.setColor(0x5bc512);
	            g.fillRect(0, 200, 240, 30);
	            g.drawImage(spriteAtlas.getImage(37), 120, 215, 33);
	            g.drawImage(spriteAtlas.getImage(38), 111, 230, 40);
	            // Shows the level number with two digits, then the best score for this board and
	            // level from the 1620 table at index level + cursor * 32: board 1 at level 3 reads
	            // index 35.
	            drawNumber(g, spriteAtlas, 39, 120, 200, level + 1, 2, true, 33);
	            drawNumber(g, spriteAtlas, 39, 120, 215, Game.readInt(0x654, level + (cursor << 5)), 4, true, 20);
	            // The arrows on both sides sway by animFrame, 0..3 pixels.
	            g.drawImage(spriteAtlas.getImage(31), 4 - animFrame, 149, 20);
	            Game.drawMirrored(spriteAtlas.getImage(31), 236 + animFrame, 149, 24);
	            GameScreen.drawLeftText("开始", 0);
	            GameScreen.drawRightText("返回", 0);
	            switch(Game.keyCode)
	            {
	            case -7:
	                GameScreen.setNextState(3);
	                break;

	            case -6:
	            case -5:
	            case Canvas.KEY_NUM5:
	                // The start flags pack firstTile in the low byte and secondTile in the second
	                // byte over 0x1000 or 12320. Level 21 gives 12320 | 2 | 0x300 = 13090.
	                view.startGame(cursor, (flag ? 0x1000 : 12320) | firstTile | secondTile << 8);
	                GameScreen.setNextState(16);
	                break;

	            case -4:
	            case Canvas.KEY_NUM6:
	                // Keys are read after drawing, so a level change shows on the next frame.
	                level = Game.nextIndex(level, maxLevel, true);
	                break;

	            case -3:
	            case Canvas.KEY_NUM4:
	                level = Game.prevIndex(level, maxLevel, true);
	                break;

	            case -2:
	            case -1:
	            case Canvas.KEY_NUM2:
	            case Canvas.KEY_NUM8:
	                break;
	            }
			break;

		case 14:
			break;

		case 13:
			break;

		case 18:
			break;

		case 1:
			break;

		case 21:
	            // countUpTimer starts at -10 on entry, so the score count-up waits ten frames. After
	            // that tickCount climbs 62 per frame and stops at 6264, about 101 frames later.
	            if(++countUpTimer > 0)
	            {
	                view.tickCount += 62;
	                // While counting, score is startScore plus startScore*countUpTimer*62/6264.
	                // With startScore 100 and countUpTimer 50 that is 100 + 310000/6264 = 149.
	                if(view.tickCount < 6264)
	                    view.score = startScore + (startScore * countUpTimer * 62) / 6264;
	                else
	                {
	                    // At the cap, the final score is fixed from startTicks, the tickCount
	                    // saved on entry. With startTicks 0 the score ends at twice
	                    // startScore.
	                    view.tickCount = 6264;
	                    view.score = startScore + (startScore * (6264 - startTicks)) / 6264;
	                }
	            }
	            // Draws the board, the win image and the status bar; drawStatusBar returns the x
	            // used to place the continue marker.
	            view.drawBackground(g);
	            g.drawImage(background, 12, 0, 20);
	            int scoreX = view.drawStatusBar(g);
	            animFrame = ++animFrame & 3;
	            g.drawImage(spriteAtlas.getImage(33 + animFrame), 120, 35, 17);
	            g.drawImage(spriteAtlas.getImage(31), 39 - animFrame, 22, 20);
	            Game.drawMirrored(spriteAtlas.getImage(31), 166 + animFrame, 22, 20);
	            g.drawImage(spriteAtlas.getImage(17), 120, 24, 17);
	            // The continue marker and the confirm keys work only once the count-up has reached
	            // its cap, so an early press is ignored.
	            if(view.tickCount >= 6264)
	            {
	                g.drawImage(spriteAtlas.getImage(49), (scoreX - animFrame) - 9, 298, 24);
	                switch(Game.keyCode)
	                {
	                case -7:
	                case -4:
	                case -3:
	                case -2:
	                case -1:
	                case Canvas.KEY_NUM2:
	                case Canvas.KEY_NUM4:
	                case Canvas.KEY_NUM6:
	                case Canvas.KEY_NUM8:
	                default:
	                    break;

	                case -6:
	                case -5:
	                case Canvas.KEY_NUM5:
	                    if(choice == 1)
	                    {
	                        // Mode 1 keeps one best score per board at 1348. Other modes raise
	                        // byte 9809 and keep best scores at 1620 + view.board*32 + level.
	                        if(Game.readInt(1348, view.board) < view.score)
	                            Game.writeInt(view.score, 1348, view.board);
	                        GameScreen.setNextState(3);
	                    } else
	                    {
	                        // Raises byte 9809 to level + 1, so finishing level 4 stores 5 and the
	                        // level select then allows 6 levels.
	                        if(Game.readByte(9809) < level + 1)
	                            Game.writeByte((byte)(level + 1), 9809);
	                        if(Game.readInt(1620, (view.board << 5) + level) < view.score)
	                            Game.writeInt(view.score, 1620, (view.board << 5) + level);
	                        // Advances to the next level, wrapping 31 back to 0.
	                        level++;
	                        level %= 32;
	                        GameScreen.setNextState(11);
	                        // After returning to the level select, prompt 4 is shown if its
	                        // counter at 132 index 4 is still 0.
	                        if(Game.readInt(0x84, 4) == 0)
	                            navigator.showPrompt(4, false, false);
	                    }
	                    Game.saveRecord();
	                    break;
	                }
	            }
			break;

		case 19:
	            drawScrollBackground(g);
	            view.drawBackground(g);
	            animFrame = ++animFrame & 3;
	            g.drawImage(spriteAtlas.getImage(33 + animFrame), 120, 35, 17);
	            g.drawImage(spriteAtlas.getImage(31), 39 - animFrame, 22, 20);
	            Game.drawMirrored(spriteAtlas.getImage(31), 166 + animFrame, 22, 20);
	            g.drawImage(spriteAtlas.getImage(18), 120, 24, 17);
	            switch(Game.keyCode)
	            {
	            default:
	                break;

	            case -6:
	            case -5:
	            case Canvas.KEY_NUM5:
	                // Confirm returns to the level select in the other modes, or to the board
	                // select in mode 1.
	                GameScreen.setNextState(choice != 1 ? 11 : 3);
	                break;

	            case -4:
	            case -3:
	            case -2:
	            case -1:
	            case Canvas.KEY_NUM2:
	            case Canvas.KEY_NUM4:
	            case Canvas.KEY_NUM6:
	            case Canvas.KEY_NUM8:
	                break;
	            }
			break;

		case 20:
	            drawScrollBackground(g);
	            view.drawBackground(g);
	            // Five entries with ids 0, 9, 8, 3 or 4 (by volume), and 5. The two counts at
	            // bytes 1281 and 1297 are drawn as single digit sprites 39 + n.
	            int optionId = drawOptionList(g, 30, 5, Game.volume == 0 ? 0x54890 : 0x53890);
	            g.drawImage(spriteAtlas.getImage(39 + Game.readByte(1281)), 150, 28, 24);
	            g.drawImage(spriteAtlas.getImage(39 + Game.readByte(1297)), 156, 58, 24);
	            switch(optionId)
	            {
	            default:
	                break;

	            case 5:
	                GameScreen.setNextState(2);
	                break;

	            case 9:
	                // Entry 9 spends one from byte 1297, saves and opens state 22. At 0, prompt 2
	                // appears, and its handler sets the byte to 9.
	                if(Game.readByte(1297) > 0)
	                {
	                    Game.writeByte((byte)(Game.readByte(1297) - 1), 1297);
	                    Game.saveRecord();
	                    GameScreen.setNextState(22);
	                } else
	                {
	                    navigator.showPrompt(2, false, false);
	                }
	                break;

	            case 0:
	                // Entry 0 needs byte 1281 to be positive before calling confirmPick. At 0,
	                // prompt 1 appears, and its handler sets the byte to 10 and does the pick.
	                if(Game.readByte(1281) > 0)
	                {
	                    view.confirmPick();
	                    GameScreen.setNextState(16);
	                } else
	                {
	                    navigator.showPrompt(1, false, false);
	                }
	                break;

	            case 8:
	                // Entry 8 goes back to the running game.
	                GameScreen.setNextState(16);
	                break;

	            case 3:
	            case 4:
	                Game.exit(null);
	                break;
	            }
			break;

		case 22:
			view.paintStart(g);
			break;

		case 16:
			// Each game frame reads input, advances the puzzle and then paints, so the drawn board
			// reflects this frame's key.
			view.handleKey();
			view.tick();
			view.paintBoard(g);
			break;

		case 17:
			break;
		}
	}

	// Each 4-bit nibble of ids is the id of one menu entry; returns the chosen id or -1.
	private int drawOptionList(Graphics g, int top, int count, int ids)
	{
		int chosen = -1;
		// Down (-2 or KEY_NUM8) and up (-1 or KEY_NUM2) move menuIndex through count entries with
		// the wrap flag set.
		switch(Game.keyCode)
		{
		case -6:
		case -5:
		case Canvas.KEY_NUM5:
			Game.playSound(rollSound);
			// The chosen id is the nibble at menuIndex. For ids 0x567321ab, index 0 yields 0xb (11)
			// and index 2 yields 1.
			chosen = ids >> (menuIndex << 2);
			chosen &= 15;
			break;

		case -2:
		case Canvas.KEY_NUM8:
			menuIndex = Game.nextIndex(menuIndex, count, true);
			break;

		case -1:
		case Canvas.KEY_NUM2:
			menuIndex = Game.prevIndex(menuIndex, count, true);
			break;
		}
		animFrame = ++animFrame & 3;
		// The highlight sprites are drawn at 35 + menuIndex * 30, level with entry n drawn at 30 +
		// n * 30, whose image is 19 + its id.
		g.drawImage(spriteAtlas.getImage(33 + animFrame), 120, 35 + menuIndex * 30, 17);
		g.drawImage(spriteAtlas.getImage(31), 39 - animFrame, 22 + menuIndex * 30, 20);
		Game.drawMirrored(spriteAtlas.getImage(31), 166 + animFrame, 22 + menuIndex * 30, 20);
		for(int n = 0; n < count; n++)
		{
			g.drawImage(spriteAtlas.getImage(19 + (ids >> (n << 2) & 15)), 120, 30 + n * 30, 17);
		}
		// Returns -1 on every frame without a confirm key.
		return chosen;
	}

	/**
	 * Four black copies offset one pixel each way, then the colour on top, draw an outline. The
	 * text is always centred at x 120 with anchor 17.
	 */
	private static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int outline, int color)
	{
		g.setColor(0);
		g.drawString(text, 119, y, 17);
		g.drawString(text, 121, y, 17);
		g.drawString(text, 120, y-1, 17);
		g.drawString(text, 120, y+1, 17);
		g.setColor(color);
		g.drawString(text, 120, y, 17);
	}

	public static int drawNumber(Graphics g, Assets assets, int firstDigit, int x, int y, int value, int digits, boolean zeroPad, int anchor)
	{
		String text = Long.toString(value);
		int length = text.length();
		if(digits > length)
		{
			// The number is padded to that many digits. The pad strings are 16 characters long, so
			// padding more than 16 would throw. '@' maps to image ('@' - 48) + 39 = 55.
			text = ((zeroPad ? "0000000000000000" : "@@@@@@@@@@@@@@@@")).substring(0, digits - length) + text;
			length = digits;
		}
		// Every digit is assumed to be as wide as image 39.
		int digitWidth = assets.getWidth(39);
		// anchor & 13 keeps only HCENTER (1), LEFT (4) and RIGHT (8); each digit is then drawn
		// top-left at y, so vertical anchor bits have no effect. When centred, 3 digits of width 8
		// at x 120 start at 108.
		switch(anchor & 13)
		{
		case 1:
			x -= (digitWidth * length) >> 1;
			break;

		case 8:
			x -= digitWidth * length;
			break;
		}
		int left = x;
		for(int n = 0; n < length; n++)
		{
			g.drawImage(assets.getImage((text.charAt(n) - 48) + 39), x, y, 20);
			x += digitWidth;
		}

		// Returns the left edge of the drawn number.
		return left;
	}

	final void loadImage(int id)
	{
		if(loadedId == id)return;
		// background is cleared first, so a failed read leaves it null. Exceptions are dropped
		// here.
		background = null;
		try
		{
			backgrounds.open(id);
			background = backgrounds.readImage();
			backgrounds.close();
		}
		catch(Exception e) { }
	}

	private void drawScrollBackground(Graphics g)
	{
		scrollTick++;
		// The start offset ((offset * tick) & 127) - 128 is always -128..-1, so the top-left edge
		// is covered. With offsetX 3 and tick 50, 150 & 127 = 22, giving columns at -106, 22 and
		// 150.
		int x = ((offsetX * scrollTick) & 127) - 128;
		do
		{
			if(x >= 240)break;
			int y = ((offsetY * scrollTick) & 127) - 128;
			do
			{
				if(y >= 320)break;
				// Each 128-pixel block is a 2x2 checkerboard of 64-pixel cells: image 12 on the
				// diagonal and image 13 off it.
				g.drawImage(spriteAtlas.getImage(12), x, y, 20);
				g.drawImage(spriteAtlas.getImage(12), x + 64, y + 64, 20);
				g.drawImage(spriteAtlas.getImage(13), x + 64, y, 20);
				g.drawImage(spriteAtlas.getImage(13), x, y + 64, 20);
				y += 128;
			} while(true);
			x += 128;
		} while(true);
	}

	private void drawSelectionBox(Graphics g, int x, int y, int board)
	{
		// Only the selected board gets the green strip, with its mode 1 best score from the 1348
		// table centred under the tile, unpadded.
		if(cursor == board)
		{
			g.setColor(0x5bc512);
			g.fillRect(x, y + 49, 64, 15);
			drawNumber(g, spriteAtlas, 39, x + 32, y + 49, Game.readInt(1348, board), 0, false, 17);
		}
	}

	public final void onMenuSelect(int promptId)
	{
		
		// The counter at 4 counts every selection. The counter at 132 + promptId counts this
		// prompt and is what the menu checks before prompts 3 and 4.
		Game.writeInt(Game.readInt(4, 0) + 1, 4, 0);
		Game.writeInt(Game.readInt(132, promptId) + 1, 132, promptId);
		switch(promptId)
		{
		case 1:
			// Prompt 1 refills byte 1281 to 10 and performs the pick that was refused in state 20.
			Game.writeByte((byte)10, 1281);
			view.confirmPick();
			GameScreen.setNextState(16);
			break;

		case 2:
			Game.writeByte((byte)9, 1297);
			GameScreen.setNextState(22);
			break;

		case 3:
			// Prompts 3 and 4 store 1 in the mode's unlock byte, which is the bit the board select
			// tests for board 0.
			Game.writeByte((byte)1, 1329);
			GameScreen.setNextState(3);
			break;

		case 4:
			Game.writeByte((byte)1, 1601);
			GameScreen.setNextState(3);
			break;

		case 5:
			// ORs in the bit for the board under cursor: cursor 3 with byte 1 gives 9.
			Game.writeByte((byte)(Game.readByte(1329) | 1 << cursor), 1329);
			view.startGame(cursor, -1);
			GameScreen.setNextState(16);
			break;

		case 6:
			Game.writeByte((byte)(Game.readByte(1601) | 1 << cursor), 1601);
			view.startGame(cursor, -1);
			GameScreen.setNextState(11);
			break;
		}
		// The save runs for every promptId, including ids not handled above.
		Game.saveRecord();
	}

	public static void resetGame(int promptId)
	{
		// Counter 68 is bumped on every call. Only promptId 4 also returns to the main menu.
		Game.writeInt(Game.readInt(68, 0) + 1, 68, 0);
		// The Navigator state is reset before any state change is queued.
		Navigator.setState(0);
		switch(promptId)
		{
		case 4:
			GameScreen.setNextState(2);
			break;
		}
		Game.saveRecord();
	}

}
