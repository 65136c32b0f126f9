/*
 * Runs a pair-matching tile puzzle on a board of 12 rows by 9 columns packed into longs. Two tiles
 * of the same type are removed when an empty path with at most two bends links them, and that path
 * may run through the empty ring around the board. startGame lays out and shuffles the tiles.
 * handleKey moves a cursor and sets an anchor, and connect finds a path and records its two corner
 * cells, which rebuildPaths turns into the link overlay. tick drives the clock and the 16-tick
 * removal animation; when the animation ends it slides tiles per slideMode, refreshes the hint
 * pair with findPair and switches GameScreen state on an empty board, no remaining pair or time
 * out. paintBoard redraws a cached board image only when boardDirty is set, and it also empties
 * the matched cells and adds the score.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PipePuzzle {

    /**
     * The constructor does not assign this, so it must be set before renderBoard, drawBackground
     * or drawStatusBar run, since each of them reads images from it.
     */
    Assets assets;

    /**
     * Supplies the background image copied into the buffer, loadImage for startGame, and the
     * navigator that shows prompts from handleKey.
     */
    private GameScreen screen;

    /**
     * Off-screen tile layer of 216 by 288 pixels, which is 9 columns and 12 rows of 24-pixel
     * cells. It is blitted at x = 12 on screen.
     */
    private Image buffer;

    /**
     * Graphics of buffer. renderBoard swaps it into Game.graphics for the length of a redraw.
     */
    private Graphics bufferGraphics;

    /**
     * Set by startGame, scramble and emptyCell. paintBoard re-renders buffer only while it is set,
     * then clears it.
     */
    private boolean boardDirty;

    /**
     * Each long packs one board row as 4-bit cells, with column c in bits 4c..4c+3. 0 is empty and
     * 1..15 is a tile type. startGame fills only rows 1-12 and columns 1-9, so rows 0 and 13 and
     * columns 0 and 10 stay empty and paths can run around the outside.
     */
    private long[] rows;

    /**
     * Same packing as rows, but holding overlay codes: 1 is a vertical segment, 2 a horizontal
     * one, 3 joins top and left, 4 top and right, 5 bottom and right, 6 bottom and left.
     * rebuildPaths refills it, and paintBoard draws it only while animTicks is positive.
     */
    private long[] links;

    /**
     * Kept in 1..9 by handleKey, and cursorRow in 1..12. During the removal animation the cursor
     * cell is the second tile of the matched pair.
     */
    private int cursorCol;

    private int cursorRow;

    /**
     * First selected tile, or -1 in both fields for none. paintBoard empties this cell and the
     * cursor cell and scores their distance.
     */
    private int anchorCol;

    private int anchorRow;

    /**
     * Two bytes, each with a direction in bits 0-1 and a region in bits 4-5, read by tick and
     * slideHalf. A negative value turns sliding off.
     */
    private int slideMode;

    /**
     * Set to 16 on a match and counted down by tick. handleKey ignores input while it is positive.
     * Values 16..13 show only the path, and 12..1 also show sparkles.
     */
    private int animTicks;

    /**
     * Picks a 4-bit field of startGame's packed constant as the type count, and the tile image at
     * index 4 + board.
     */
    int board;

    /**
     * Game clock in ticks. tick ends the game at 6264, and drawStatusBar scales it into the bar
     * width.
     */
    int tickCount;

    int score;

    /**
     * Written by connect on every success. findPair also calls connect, so after a search these
     * hold the corners of the last pair tested, and rebuildPaths has to run straight after the
     * connect for the pair being shown.
     */
    private int cornerCol2;

    private int cornerRow2;

    private int cornerCol1;

    private int cornerRow1;

    /**
     * Tile type returned by the last connect made for a move, or -1 on failure. It indexes
     * colorsFront and colorsBack and drives the combo.
     */
    private int colorIndex;

    /**
     * Starts at -1 so the first match always resets comboCount to 1. A match of the same type as
     * the previous one raises the multiplier.
     */
    private int lastColorIndex;

    private int comboCount;

    /**
     * Starting angle for each sparkle step dist 0..11. The eight sparkles add i * 45 to it.
     */
    private static final byte[] angleOffsets = {15, 30, 1, 35, 89, 95, 80, 85, 91, 105, 115, 85};

    /**
     * Distance of the sparkles from the cell centre at each step dist 0..11, growing from 9 to 41
     * pixels.
     */
    private static final byte[] radii = {9, 11, 16, 22, 23, 25, 32, 33, 34, 37, 38, 41};

    /**
     * Core colour of the link overlay, indexed by tile type (colorIndex). Index 0 is not reached,
     * because the overlay is drawn only after a successful connect.
     */
    private int[] colorsFront = {
            0, 16776960, 16776960, 65535, 65535, 16711935, 16711680, 65280,
            16777215, 16777215, 16777215, 16777215, 16777215, 16776960, 65535,
            16711935, 255, 16777215, 16711935
    };

    /**
     * Masked with 0x808080 or 0x404040 and subtracted from the front colour to darken the outer
     * bands of the overlay.
     */
    private int[] colorsBack = {
            0, 16711680, 16776960, 65535, 65535, 16711680, 16711680, 65280,
            16711680, 65280, 16776960, 16711935, 65535, 65280, 65280,
            16711935, 255, 255, 255
    };

    /**
     * Phase 0..7 of the marching dashes in drawCellFrame, advanced once per paintBoard.
     */
    private int stripeOffset;

    /**
     * Phase 0..31 of the corner rings in drawStatusBar. Only phases 0..6 draw anything.
     */
    private int spinnerPhase;

    /**
     * Hint pair stored by findPair, with pickCol -1 when no pair can be linked. confirmPick plays
     * it, and tick ends play when it is -1.
     */
    private int pickCol;

    private int pickRow;

    private int targetCol;

    private int targetRow;

    /**
     * Allocates the buffer and the 14-entry arrays. Rows 0 and 13 are the empty border rows.
     */
    public PipePuzzle(GameScreen gameScreen) {
        this.screen = gameScreen;
        this.buffer = Image.createImage(216, 288);
        this.bufferGraphics = this.buffer.getGraphics();
        this.rows = new long[14];
        this.links = new long[14];
    }

    /**
     * Resets all per-game state, builds the tile layout for this board, shuffles it and stores a
     * first hint. cursor starts at the top-left playable cell.
     */
    public final void startGame(int board, int slideMode) {
        Game.writeByte((byte)1, 1313);
        Game.saveRecord();
        Game.playSound(GameScreen.loopSound);
        this.animTicks = 0;
        this.lastColorIndex = -1;
        this.comboCount = 0;
        this.board = board;
        this.score = 0;
        this.tickCount = 0;
        this.slideMode = slideMode;
        this.screen.loadImage(Game.random(0, 7));
        // Takes the board-th 4-bit field of the packed constant as the number of tile types. A
        // zero field would make the modulo below throw ArithmeticException.
        int cycle = 39374 >> (board << 2) & 15;
        // counter runs from 0 to 2*cycle-1, and (counter >> 1) + 1 gives each type twice in a row.
        // With cycle 3 the cells read 1,1,2,2,3,3,1,1,... Because the 108 cells are filled in
        // these pairs, every type ends up with an even count.
        long counter = 0L;
        for (int row = 1; row < 13; ++row) {
            this.rows[row] = 0L;
            for (int col = 1; col < 10; ++col) {
                // + binds tighter than <<, so the whole type value is shifted into the nibble of
                // column col.
                this.rows[row] |= (counter >> 1) + 1L << (col << 2);
                counter = (counter + 1L) % (cycle << 1);
            }
        }
        this.scramble();
        this.cursorCol = 1;
        this.cursorRow = 1;
        this.anchorCol = -1;
        this.anchorRow = -1;
        this.boardDirty = true;
        this.findPair();
    }

    /**
     * Each non-empty cell is swapped with one random cell, and only if that cell is also
     * non-empty. Empty cells therefore never move: the border ring stays empty and the count of
     * each type is unchanged.
     */
    private void scramble() {
        for (int row1 = 0; row1 < 14; ++row1) {
            for (int col1 = 0; col1 < 11; ++col1) {
                if ((rows[row1] & 15L << (col1 << 2)) != 0L) {
                    int row2 = Game.random(0, 13);
                    int col2 = Game.random(0, 10);
                    if ((rows[row2] & 15L << (col2 << 2)) != 0L) {
                        long a = rows[row1] >> (col1 << 2) & 15L;
                        long b = rows[row2] >> (col2 << 2) & 15L;
                        // Setting all four bits and then subtracting 15 clears the nibble without
                        // a complement mask, for example 6 becomes 15 and then 0. The following OR
                        // stores the other tile's type.
                        rows[row1] |= 15L << (col1 << 2);
                        rows[row1] -= 15L << (col1 << 2);
                        rows[row1] |= b << (col1 << 2);
                        rows[row2] |= 15L << (col2 << 2);
                        rows[row2] -= 15L << (col2 << 2);
                        rows[row2] |= a << (col2 << 2);
                    }
                }
            }
        }
        boardDirty = true;
    }

    /**
     * Returns the shared tile type when an empty path of up to three straight legs links the two
     * cells, and -1 otherwise. It first tries a vertical bridge column reachable from both rows,
     * then a horizontal bridge row reachable from both columns. The same cell never matches, since
     * the first try needs different rows and findFreeTrack rejects equal columns.
     */
    private int connect(final int row1, final int col1, final int row2, final int col2) {
        int colorA = (int) (rows[row1] >> (col1 << 2) & 15L);
        int colorB = (int) (rows[row2] >> (col2 << 2) & 15L);
        if (colorA != colorB) {
            return -1;
        }

        // Free runs along each tile's row and column
        int hMask1 = freeRowMask(row1, col1);
        int vMask1 = freeColMask(row1, col1);
        int hMask2 = freeRowMask(row2, col2);
        int vMask2 = freeColMask(row2, col2);

        int bridgeCol = -1;
        // Columns that both tiles can reach along their own rows. Each mask includes its tile's
        // own column, so a straight vertical link uses that column.
        int mask = hMask1 & hMask2;
        if (mask != 0 && row1 != row2) {
            // With adjacent rows there are no rows in between, so the lowest shared column is
            // enough.
            if (Math.abs(row1 - row2) == 1) {
                int col = 0;
                while (mask > 0) {
                    if ((mask & 1) > 0) {
                        bridgeCol = col;
                        break;
                    }
                    mask >>= 1;
                    col++;
                }
            } else {
                int start;
                int end;
                if (row1 < row2) {
                    start = row1 + 1;
                    end = row2 - 1;
                } else {
                    start = row2 + 1;
                    end = row1 - 1;
                }
                // Scans columns from 0 upward and takes the first whose cells are all empty in the
                // rows strictly between the two tiles. Lower columns, including the border column
                // 0, win first.
                int col = 0;
                while (mask > 0) {
                    if ((mask & 1) > 0) {
                        long colMask = 15L << (col << 2);
                        boolean free = true;
                        for (int i = start; i <= end; i++) {
                            if ((rows[i] & colMask) != 0) {
                                free = false;
                                break;
                            }
                        }
                        if (free) {
                            bridgeCol = col;
                            break;
                        }
                    }
                    mask >>= 1;
                    col++;
                }
            }
        }

        // Corners are (cornerRow1, cornerCol1) beside the first tile and (cornerRow2,
        // cornerCol2) beside the second. rebuildPaths depends on this pairing.
        if (bridgeCol >= 0) {
            cornerCol1 = bridgeCol;
            cornerCol2 = bridgeCol;
            cornerRow1 = row1;
            cornerRow2 = row2;
            return colorA;
        }

        // Same idea turned sideways: rows reachable in both columns, checked for empty cells
        // between the columns.
        int bridgeRow = findFreeTrack(col1, col2, vMask1 & vMask2);
        if (bridgeRow >= 0) {
            cornerCol1 = col1;
            cornerCol2 = col2;
            cornerRow1 = bridgeRow;
            cornerRow2 = bridgeRow;
            return colorA;
        }

        return -1;
    }

    /* Helper to find free corridor */
    private int findFreeTrack(int colA, int colB, int mask) {
        // Returns the lowest row set in mask whose cells strictly between colA and colB are all
        // empty, or -1. Rows come out lowest first, so border row 0 is tried before any board row.
        if (mask == 0 || colA == colB) {
            return -1;
        }
        if (Math.abs(colA - colB) == 1) {
            int row = 0;
            while (mask > 0) {
                if ((mask & 1) > 0) {
                    return row;
                }
                mask >>= 1;
                row++;
            }
        }
        int start;
        int end;
        if (colA < colB) {
            start = colA + 1;
            end = colB - 1;
        } else {
            start = colB + 1;
            end = colA - 1;
        }
        // Builds one nibble mask for the columns in between, so a single AND tests the whole span
        // in a row.
        long colMask = 0;
        for (int i = start; i <= end; i++) {
            colMask |= 15L << (i << 2);
        }
        int row = 0;
        while (mask > 0) {
            if ((mask & 1) > 0 && (rows[row] & colMask) == 0) {
                return row;
            }
            mask >>= 1;
            row++;
        }
        return -1;
    }

    /* Compute free run mask for a row around col */
    private int freeRowMask(int row, int col) {
        // Returns a bit per column for the empty run that contains col, with col itself counted.
        // For example, if col is 3, columns 0, 2 and 4 are empty and 1 and 5 hold tiles, then
        // column 1 resets the result, bits 2, 3 and 4 are set, and column 5 stops the scan.
        int result = 0;
        long bits = rows[row];
        for (int i = 0; i < 11; i++) {
            int cell = (int) (bits >> (i << 2) & 15L);
            if (cell == 0) {
                result |= 1 << i;
            } else if (i < col) {
                result = 0;
            } else if (i == col) {
                result |= 1 << i;
            } else {
                break;
            }
        }
        return result;
    }

    /* Compute free run mask for a column around row */
    private int freeColMask(int row, int col) {
        // Same as freeRowMask but down column col over all 14 rows, giving a bit per row of the
        // empty run that contains row.
        int result = 0;
        long colMask = 15L << (col << 2);
        for (int i = 0; i < 14; i++) {
            if ((rows[i] & colMask) == 0) {
                result |= 1 << i;
            } else if (i < row) {
                result = 0;
            } else if (i == row) {
                result |= 1 << i;
            } else {
                break;
            }
        }
        return result;
    }

    /* Render the board into the internal image buffer */
    private void renderBoard() {
        // drawRegion paints through Game.graphics, so that is pointed at the buffer here and
        // restored afterwards. Column c is drawn at x = 24c - 24, which puts columns 0 and 10
        // outside the buffer. Tile type k is the sprite at y = 24(k-1).
        bufferGraphics.drawImage(screen.background, 0, 0, 20);
        // Only rows 1..12 are drawn, since border rows never hold tiles.
        Graphics previous = Game.graphics;
        Game.graphics = bufferGraphics;
        for (int row = 1; row < 13; row++) {
            long rowBits = rows[row];
            int x = -24;
            int y = row * 24 - 24;
            // The loop stops after the highest non-empty nibble. Rows never set the sign bit,
            // because cells use at most bits 0..43.
            while (rowBits > 0) {
                int cell = (int) (rowBits & 15L);
                if (cell > 0) {
                    Game.drawRegion(assets.getImage(4 + board), x, y, 0, cell * 24 - 24, 24, 24);
                }
                x += 24;
                rowBits >>= 4;
            }
        }
        Game.graphics = previous;
    }

    /* Draw selection frame around a cell */
    private void drawCellFrame(Graphics g, int row, int col, int outerColor, int innerColor) {
        // x = 24col - 12 matches the buffer drawn at screen x 12. Black outlines sit just outside
        // and inside a coloured 24-pixel frame, and 4-pixel dashes every 8 pixels are shifted by
        // stripeOffset so they march. The clip keeps the dashes inside the cell and is then reset
        // to the full 240 by 320 screen.
        int x = 12 + col * 24 - 24;
        int y = row * 24 - 24;
        g.setColor(0);
        g.drawRect(x - 1, y - 1, 25, 25);
        g.drawRect(x + 1, y + 1, 21, 21);
        g.setColor(outerColor);
        g.drawRect(x, y, 23, 23);
        g.setColor(innerColor);
        g.setClip(x, y, 24, 24);
        for (int i = -stripeOffset; i < 24; i += 8) {
            g.drawLine(x + i, y, x + i + 3, y);
            g.drawLine(x + i, y + 24 - 1, x + i + 3, y + 24 - 1);
            g.drawLine(x, y + i, x, y + i + 3);
            g.drawLine(x + 24 - 1, y + i, x + 24 - 1, y + i + 3);
        }
        g.setClip(0, 0, 240, 320);
    }

    /* Clear a single cell */
    private void emptyCell(int row, int col) {
        // Clears the nibble with the same OR-then-subtract step as scramble. It can be repeated
        // with no further change, which paintBoard relies on when it calls it on every animation
        // frame.
        rows[row] |= 15L << (col << 2);
        rows[row] -= 15L << (col << 2);
        boardDirty = true;
    }

    /* Draw the status strip and counters */
    final int drawStatusBar(Graphics g) {
        // Width grows with the clock. At tickCount 3132 it is 3132 * 150 / 6264 = 75 pixels,
        // filled leftward from x 164.
        int width = tickCount * 150 / 6264;
        g.setColor(0);
        g.fillRect(164 - width, 301, width, 6);
        // The value this method returns is the result of drawNumber for the score.
        int scoreX = GameScreen.drawNumber(g, assets, 39, 230, 297, score, 0, false, 24);
        spinnerPhase++;
        spinnerPhase &= 31;
        // Rings appear for 7 of every 32 frames, with radius growing from 6 to 18 pixels.
        if (spinnerPhase < 7) {
            g.drawImage(assets.getImage(32), 8, 312, 3);
            g.drawImage(assets.getImage(32), 232, 312, 3);
            // Each phase adds 0x1100, raising only the green component of the ring colour.
            g.setColor(16746496 + 4352 * spinnerPhase);
            int radius = (spinnerPhase << 1) + 6;
            g.drawArc(8 - radius, 312 - radius, (radius << 1) - 1, (radius << 1) - 1, 0, 360);
            g.drawArc(232 - radius, 312 - radius, (radius << 1) - 1, (radius << 1) - 1, 0, 360);
        }
        return scoreX;
    }

    /* Draw the frame images around the board */
    public final void drawBackground(Graphics g) {
        // Draws three fixed frame images around the board area.
        g.drawImage(assets.getImage(15), 0, 0, 20);
        g.drawImage(assets.getImage(16), 240, 0, 24);
        g.drawImage(assets.getImage(14), 0, 288, 20);
    }

    /* Paint the board, selection frames and link animation */
    public final void paintBoard(Graphics g) {
        // Order matters: frame, cached tiles, selection frames, overlay and sparkles, then status
        // bar on top.
        drawBackground(g);
        if (boardDirty) {
            renderBoard();
            boardDirty = false;
        }
        g.drawImage(buffer, 12, 0, 20);
        stripeOffset++;
        stripeOffset &= 7;
        // The cursor frame is drawn every frame. The anchor frame is drawn only while an anchor
        // exists.
        drawCellFrame(g, cursorRow, cursorCol, 16746496, 16776960);
        if (anchorCol >= 0) {
            drawCellFrame(g, anchorRow, anchorCol, 65280, 34816);
        }
        if (animTicks > 0) {
            int front = colorsFront[colorIndex];
            int back = colorsBack[colorIndex];
            // Walks link rows 1..12. x starts at -12 so column c lands at 24c - 12, the same as
            // drawCellFrame.
            for (int i = 1; i < 13; i++) {
                long bits = links[i];
                int col = 0;
                int x = -12;
                int y = i * 24 - 24;
                while (bits > 0L) {
                    int cell = (int) (bits & 15L);
                    if (cell > 0) {
                        switch (cell) {
                            case 1:
                                for (int j = 3; j >= 1; j--) {
                                    // For j = 3, 2, 1 the attenuation is 128, 64 and 0. The widest
                                    // band is drawn first and darkest, and the 2-pixel core ends
                                    // in the plain front colour.
                                    int attenuation = 128 * (j - 1) / 2;
                                    g.setColor(front - (back & (attenuation | attenuation << 8 | attenuation << 16)));
                                    g.fillRect(x - j + 12, y, j << 1, 24);
                                }
                                break;
                            case 2:
                                for (int j = 3; j >= 1; j--) {
                                    int attenuation = 128 * (j - 1) / 2;
                                    g.setColor(front - (back & (attenuation | attenuation << 8 | attenuation << 16)));
                                    g.fillRect(x, y - j + 12, 24, j << 1);
                                }
                                break;
                            case 3:
                                for (int j = 3; j >= 1; j--) {
                                    int attenuation = 128 * (j - 1) / 2;
                                    g.setColor(front - (back & (attenuation | attenuation << 8 | attenuation << 16)));
                                    // Case 3 pairs the top half of the vertical bar with the left
                                    // half of the horizontal bar, joining the top and left edges.
                                    // Cases 4 to 6 swap halves the same way.
                                    g.fillRect(x - j + 12, y, j << 1, j + 12);
                                    g.fillRect(x, y - j + 12, j + 12, j << 1);
                                }
                                break;
                            case 4:
                                for (int j = 3; j >= 1; j--) {
                                    int attenuation = 128 * (j - 1) / 2;
                                    g.setColor(front - (back & (attenuation | attenuation << 8 | attenuation << 16)));
                                    g.fillRect(x - j + 12, y, j << 1, j + 12);
                                    g.fillRect(x + 12 - j, y - j + 12, j + 12, j << 1);
                                }
                                break;
                            case 5:
                                for (int j = 3; j >= 1; j--) {
                                    int attenuation = 128 * (j - 1) / 2;
                                    g.setColor(front - (back & (attenuation | attenuation << 8 | attenuation << 16)));
                                    g.fillRect(x - j + 12, y + 12 - j, j << 1, j + 12);
                                    g.fillRect(x + 12 - j, y - j + 12, j + 12, j << 1);
                                }
                                break;
                            case 6:
                                for (int j = 3; j >= 1; j--) {
                                    int attenuation = 128 * (j - 1) / 2;
                                    g.setColor(front - (back & (attenuation | attenuation << 8 | attenuation << 16)));
                                    g.fillRect(x - j + 12, y + 12 - j, j << 1, j + 12);
                                    g.fillRect(x, y - j + 12, j + 12, j << 1);
                                }
                                break;
                        }
                    }
                    bits >>= 4;
                    x += 24;
                }
            }

            // dist counts sparkle steps 0..11 while animTicks runs from 12 down to 1. Ticks 16..13
            // give negative dist and show only the path.
            int dist = 12 - animTicks;
            if (dist >= 0) {
                // Scoring runs only on a paint at the tick when animTicks is exactly 12. Example:
                // a same-type repeat with comboCount going from 2 to 3 and tiles 2 rows and 3
                // columns apart adds 3 * 5 = 15.
                if (dist == 0) {
                    if (lastColorIndex == colorIndex) {
                        comboCount++;
                        score += comboCount * (Math.abs(anchorRow - cursorRow) + Math.abs(anchorCol - cursorCol));
                    } else {
                        comboCount = 1;
                        lastColorIndex = colorIndex;
                        score += Math.abs(anchorRow - cursorRow) + Math.abs(anchorCol - cursorCol);
                    }
                    Game.playSound(GameScreen.clickSound);
                }
                // Both cells are emptied on every step. Repeating the call changes nothing after
                // the first frame.
                emptyCell(anchorRow, anchorCol);
                emptyCell(cursorRow, cursorCol);
                // Gives 24c - 4 and 24r - 16: the cell centre on screen, less 4 to centre a
                // 9-pixel sprite.
                int baseX1 = anchorCol * 24 + 12 - 4 + 12 - 24;
                int baseY1 = anchorRow * 24 + 12 - 4 - 24;
                int baseX2 = cursorCol * 24 + 12 - 4 + 12 - 24;
                int baseY2 = cursorRow * 24 + 12 - 4 - 24;
                for (int i = 0; i < 8; i++) {
                    // Eight sparkles 45 apart, each using frame dist of the 9-pixel strip in image
                    // 54.
                    int angle = Game.normalizeAngle(angleOffsets[dist] + i * 45);
                    byte radius = radii[dist];
                    // The product of the trig value and the radius is shifted right by 10 bits to
                    // get a pixel offset. y is subtracted, so positive sine moves up.
                    Game.drawRegion(assets.getImage(54), baseX1 + (Game.cos(angle) * radius >> 10), baseY1 - (Game.sin(angle) * radius >> 10), dist * 9, 0, 9, 9);
                    Game.drawRegion(assets.getImage(54), baseX2 + (Game.cos(angle) * radius >> 10), baseY2 - (Game.sin(angle) * radius >> 10), dist * 9, 0, 9, 9);
                }
            }
        }
        drawStatusBar(g);
    }

    /* Shuffle and redraw the board repeatedly before play starts */
    public final void paintStart(Graphics g) {
        // Reshuffles every frame for 16 frames, then computes the first hint before switching
        // state. Scrambling keeps the type counts set up by startGame.
        scramble();
        // The buffer is rendered directly here, so boardDirty is cleared to avoid a second render
        // on the first play frame.
        drawBackground(g);
        renderBoard();
        boardDirty = false;
        g.drawImage(buffer, 12, 0, 20);
        // animFrame is a GameScreen static counted up here.
        if (++GameScreen.animFrame >= 16) {
            findPair();
            GameScreen.setNextState(16);
        }
    }

    /* Rebuild the link overlay from the current path */
    private void rebuildPaths() {
        // Draws three legs: anchor to corner1 with a bend toward corner2, cursor to corner2 with a
        // bend toward corner1, and the straight run between the corners. Tile cells themselves get
        // no overlay code.
        for (int i = 0; i < 14; i++) {
            links[i] = 0L;
        }
        markPath(anchorRow, anchorCol, cornerRow1, cornerCol1, cornerRow2, cornerCol2);
        markPath(cursorRow, cursorCol, cornerRow2, cornerCol2, cornerRow1, cornerCol1);
        markPath(cornerRow1, cornerCol1, cornerRow2, cornerCol2, -1, -1);
    }

    /* Mark a single link path on the grid */
    private void markPath(int row, int col, int targetRow, int targetCol, int nextRow, int nextCol) {
        // Marks cells strictly between (row, col) and the target, horizontally when rows match and
        // vertically otherwise. It then places a bend code at the target that points toward
        // (nextRow, nextCol). A nextRow or nextCol of -1 means no bend, and a zero-length leg
        // marks nothing.
        boolean sameRow = row == targetRow;
        if (sameRow) {
            if (col == targetCol) {
                return;
            }
            // dir 1 means the leg enters the target from the left. If the next corner is above,
            // the bend joins left and top, which is code 3; if it is below, left and bottom, which
            // is code 6.
            int dir = col < targetCol ? 1 : -1;
            for (int c = col + dir; c != targetCol; c += dir) {
                links[row] |= 2L << (c << 2);
            }
            if (nextRow >= 0) {
                if (nextRow < targetRow) {
                    links[targetRow] |= (dir == 1 ? 3L : 4L) << (targetCol << 2);
                }
                if (nextRow > targetRow) {
                    links[targetRow] |= (dir == 1 ? 6L : 5L) << (targetCol << 2);
                }
            }
        } else {
            if (row == targetRow) {
                return;
            }
            // dir 1 means the leg enters from the top. A next corner to the left gives code 3, top
            // and left; to the right gives code 4, top and right.
            int dir = row < targetRow ? 1 : -1;
            for (int r = row + dir; r != targetRow; r += dir) {
                links[r] |= 1L << (col << 2);
            }
            if (nextCol >= 0) {
                if (nextCol < targetCol) {
                    links[targetRow] |= (dir == 1 ? 3L : 6L) << (targetCol << 2);
                }
                if (nextCol > targetCol) {
                    links[targetRow] |= (dir == 1 ? 4L : 5L) << (targetCol << 2);
                }
            }
        }
    }

    /* Commit a suggested pair of cells */
    public final void confirmPick() {
        // Plays the stored hint pair as if the player had selected it.
        if (pickCol >= 0) {
            anchorRow = pickRow;
            anchorCol = pickCol;
            cursorRow = targetRow;
            cursorCol = targetCol;
            colorIndex = connect(anchorRow, anchorCol, cursorRow, cursorCol);
            if (colorIndex > 0) {
                animTicks = 16;
                rebuildPaths();
            }
            // The stored counter at offset 1281 is lowered whenever a hint exists. handleKey only
            // calls this method while that counter is positive.
            Game.writeByte((byte)(Game.readByte(1281) - 1), 1281);
            Game.saveRecord();
        }
    }

    /* Input handling for the game screen */
    public final void handleKey() {
        // All input is ignored during the removal animation, so the anchor and cursor stay fixed
        // until tick clears them.
        if (animTicks > 0) {
            return;
        }
        switch (Game.keyCode) {
            case -7:
            case Canvas.KEY_STAR:
                if (Game.readByte(1281) > 0) {
                    confirmPick();
                } else {
                    screen.navigator.showPrompt(1, false, false);
                }
                break;
            case -6:
                GameScreen.setNextState(20);
                break;
            case -5:
            case Canvas.KEY_NUM5:
                // Selecting an empty cell drops the anchor.
                if ((rows[cursorRow] >> (cursorCol << 2) & 15L) == 0L) {
                    anchorCol = -1;
                    anchorRow = -1;
                } else if (anchorCol < 0) {
                    anchorCol = cursorCol;
                    anchorRow = cursorRow;
                } else if (anchorRow == cursorRow && anchorCol == cursorCol) {
                    anchorCol = cursorCol;
                    anchorRow = cursorRow;
                } else {
                    // On a failed link the second tile becomes the new anchor rather than clearing
                    // the selection.
                    colorIndex = connect(anchorRow, anchorCol, cursorRow, cursorCol);
                    if (colorIndex > 0) {
                        animTicks = 16;
                        rebuildPaths();
                    } else {
                        anchorCol = cursorCol;
                        anchorRow = cursorRow;
                    }
                }
                break;
            case -4:
            case Canvas.KEY_NUM6:
                // Subtracting 1 and adding 1 back lets the helpers work on 9 columns while the
                // cursor stays on board columns 1..9. Rows use a count of 12.
                cursorCol = Game.nextIndex(cursorCol - 1, 9, true) + 1;
                break;
            case -3:
            case Canvas.KEY_NUM4:
                cursorCol = Game.prevIndex(cursorCol - 1, 9, true) + 1;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                cursorRow = Game.nextIndex(cursorRow - 1, 12, true) + 1;
                break;
            case -1:
            case Canvas.KEY_NUM2:
                cursorRow = Game.prevIndex(cursorRow - 1, 12, true) + 1;
                break;
            case Canvas.KEY_POUND:
            case Canvas.KEY_NUM0:
                // The counter at offset 1297 is spent and saved before the state change. When it
                // is zero a prompt is shown instead.
                if (Game.readByte(1297) > 0) {
                    Game.writeByte((byte)(Game.readByte(1297) - 1), 1297);
                    Game.saveRecord();
                    GameScreen.setNextState(22);
                } else {
                    screen.navigator.showPrompt(2, false, false);
                }
                break;
            default:
                break;
        }
    }

    /* Find any pair of matching tiles that can be connected */
    private boolean findPair() {
        // Takes the first tile, in row-major order, that has a linkable partner, and stores both
        // cells in the pick and target fields. Each test calls connect, so this search also
        // overwrites the corner fields.
        for (int row1 = 1; row1 < 13; row1++) {
            long bits = rows[row1];
            int col1 = 0;
            while (bits > 0L) {
                int cell = (int) (bits & 15L);
                if (cell > 0) {
                    pickCol = col1;
                    pickRow = row1;
                    boolean found = false;
                    // Candidates include the first tile itself, but connect returns -1 for the
                    // same cell.
                    for (int row2 = 0; row2 < 14; row2++) {
                        long other = rows[row2];
                        int col2 = 0;
                        while (other > 0L) {
                            int cell2 = (int) (other & 15L);
                            if (cell2 == cell && connect(pickRow, pickCol, row2, col2) > 0) {
                                found = true;
                                targetRow = row2;
                                targetCol = col2;
                                break;
                            }
                            other >>= 4;
                            col2++;
                        }
                        if (found) {
                            break;
                        }
                    }
                    if (found) {
                        return true;
                    }
                }
                bits >>= 4;
                col1++;
            }
        }
        pickCol = -1;
        pickRow = -1;
        return false;
    }

    /* Apply a board shift to one half of the board */
    private void slideHalf(int shift) {
        // Region bits 4-5 choose rows 1-6, rows 7-12, columns 1-4 or columns 6-9. Column 5 and the
        // rows are never split in the middle.
        int dir = shift & 3;
        switch (shift & 48) {
            case 0:
                slideRows(1, 7, dir);
                break;
            case 16:
                slideRows(7, 13, dir);
                break;
            case 32:
                slideCols(1, 5, dir);
                break;
            case 48:
                slideCols(6, 10, dir);
                break;
        }
    }

    /* Slide groups of tiles horizontally */
    private void slideRows(int startRow, int endRow, int dir) {
        // Packs each row's tiles in order into result, then places the packed run. Example for
        // left: tiles at columns 2, 5 and 8 end at columns 1, 2 and 3.
        switch (dir) {
            case 0: // left
                for (int row = startRow; row < endRow; row++) {
                    long bits = rows[row];
                    long result = 0L;
                    int count = 0;
                    for (; bits > 0L; bits >>= 4) {
                        if ((bits & 15L) != 0L) {
                            result |= (bits & 15L) << (count << 2);
                            count++;
                        }
                    }
                    // Shifting by 4 starts the run at column 1, keeping column 0 empty.
                    rows[row] = result << 4;
                }
                break;
            case 1: // right
                for (int row = startRow; row < endRow; row++) {
                    long bits = rows[row];
                    long result = 0L;
                    int count = 0;
                    for (; bits > 0L; bits >>= 4) {
                        if ((bits & 15L) != 0L) {
                            result |= (bits & 15L) << (count << 2);
                            count++;
                        }
                    }
                    // (10 - count) << 2 ends the run at column 9. With count 3 the tiles go to
                    // columns 7, 8 and 9.
                    rows[row] = result << (10 - count << 2);
                }
                break;
            case 2: // toward center
                for (int row = startRow; row < endRow; row++) {
                    long bits = rows[row];
                    long left = 0L;
                    long right = 0L;
                    int lc = 0;
                    int rc = 0;
                    int col = 0;
                    while (bits > 0L) {
                        if ((bits & 15L) != 0L) {
                            if (col < 5) {
                                left |= (bits & 15L) << (lc << 2);
                                lc++;
                            } else if (col >= 6) {
                                right |= (bits & 15L) << (rc << 2);
                                rc++;
                            }
                        }
                        bits >>= 4;
                        col++;
                    }
                    // Keeps only the column-5 nibble (15 << 20). Column 5 is skipped by both
                    // halves and stays where it is.
                    rows[row] &= 15728640L;
                    // The left half ends at column 4. With lc 2 the tiles move to columns 3 and 4.
                    rows[row] |= left << (5 - lc << 2);
                    // Shifting by 24 starts the right half at column 6.
                    rows[row] |= right << 24;
                }
                break;
            case 3: // toward sides
                for (int row = startRow; row < endRow; row++) {
                    long bits = rows[row];
                    long left = 0L;
                    long right = 0L;
                    int lc = 0;
                    int rc = 0;
                    int col = 0;
                    while (bits > 0L) {
                        if ((bits & 15L) != 0L) {
                            if (col < 5) {
                                left |= (bits & 15L) << (lc << 2);
                                lc++;
                            } else if (col >= 6) {
                                right |= (bits & 15L) << (rc << 2);
                                rc++;
                            }
                        }
                        bits >>= 4;
                        col++;
                    }
                    rows[row] &= 15728640L;
                    // The left half starts at column 1.
                    rows[row] |= left << 4;
                    // The right half ends at column 9.
                    rows[row] |= right << (10 - rc << 2);
                }
                break;
        }
    }

    /* Slide groups of tiles vertically */
    private void slideCols(int startCol, int endCol, int dir) {
        // Moves each tile in a column to the next free slot pos. Subtracting before OR-ing keeps a
        // tile in place when pos equals its row.
        switch (dir) {
            case 0: // up
                for (int col = startCol; col < endCol; col++) {
                    long mask = 15L << (col << 2);
                    int pos = 1;
                    for (int row = 1; row < 14; row++) {
                        long bits = rows[row] & mask;
                        if (bits != 0L) {
                            rows[row] -= bits;
                            rows[pos] |= bits;
                            pos++;
                        }
                    }
                }
                break;
            case 1: // down
                for (int col = startCol; col < endCol; col++) {
                    long mask = 15L << (col << 2);
                    int pos = 12;
                    for (int row = 12; row >= 0; row--) {
                        long bits = rows[row] & mask;
                        if (bits != 0L) {
                            rows[row] -= bits;
                            rows[pos] |= bits;
                            pos--;
                        }
                    }
                }
                break;
            case 2: // toward center
                for (int col = startCol; col < endCol; col++) {
                    long mask = 15L << (col << 2);
                    // Rows 7 and below move up to start at row 7, and rows 6 and above move down
                    // to end at row 6.
                    int pos = 7;
                    for (int row = 7; row < 14; row++) {
                        long bits = rows[row] & mask;
                        if (bits != 0L) {
                            rows[row] -= bits;
                            rows[pos] |= bits;
                            pos++;
                        }
                    }
                    pos = 6;
                    for (int row = 6; row >= 0; row--) {
                        long bits = rows[row] & mask;
                        if (bits != 0L) {
                            rows[row] -= bits;
                            rows[pos] |= bits;
                            pos--;
                        }
                    }
                }
                break;
            case 3: // toward edges
                for (int col = startCol; col < endCol; col++) {
                    long mask = 15L << (col << 2);
                    // Rows 1..6 pack upward from row 1, and rows 7..12 pack downward to row 12.
                    int pos = 1;
                    for (int row = 1; row < 7; row++) {
                        long bits = rows[row] & mask;
                        if (bits != 0L) {
                            rows[row] -= bits;
                            rows[pos] |= bits;
                            pos++;
                        }
                    }
                    pos = 12;
                    for (int row = 12; row >= 7; row--) {
                        long bits = rows[row] & mask;
                        if (bits != 0L) {
                            rows[row] -= bits;
                            rows[pos] |= bits;
                            pos--;
                        }
                    }
                }
                break;
        }
    }

    /* Called for every tick while the puzzle is active */
    public final void tick() {
        // Called once per tick. Time runs out at 6264 ticks, which switches to state 19.
        tickCount++;
        if (tickCount >= 6264) {
            GameScreen.setNextState(19);
            return;
        }
        if (animTicks > 0) {
            animTicks--;
            if (animTicks == 0) {
                // A negative slideMode disables shifting. When both bytes share a direction, the
                // whole board slides along the low byte's axis. Otherwise each byte shifts its own
                // region, low byte first.
                if (slideMode >= 0) {
                    if ((slideMode & 3) == (slideMode >> 8 & 3)) {
                        switch (slideMode & 48) {
                            case 0:
                            case 16:
                                slideRows(1, 13, slideMode & 3);
                                break;
                            case 32:
                            case 48:
                                slideCols(1, 10, slideMode & 3);
                                break;
                        }
                    } else {
                        slideHalf(slideMode & 255);
                        slideHalf(slideMode >> 8);
                    }
                }
                // The hint is refreshed for the board after sliding, and the anchor is cleared so
                // the next selection starts fresh.
                findPair();
                anchorCol = -1;
                anchorRow = -1;
            }
        } else {
            // Checked only when no animation is running. An all-zero board switches to state 21,
            // and a board with no linkable pair switches to state 22.
            boolean empty = true;
            for (int i = 0; i < 14; i++) {
                if (rows[i] != 0L) {
                    empty = false;
                    break;
                }
            }
            if (empty) {
                GameScreen.setNextState(21);
            } else if (pickCol < 0) {
                GameScreen.setNextState(22);
            }
        }
    }
}
