/*
 * Keeps a 280x480 offscreen window as a wrapping buffer of 7 by 12 tiles of 40 pixels, and blits
 * it to a 240x416 view whose vertical position is originY. loadTileMap and loadTileSet supply the
 * map cells and tile images. scrollView compares originY and a fixed left edge of 0 with the
 * buffered tile origin, then redraws only the columns and rows that scrolled in, or the whole
 * buffer when the jump is too large. tileX/tileY name the map tile in the buffer's logical first
 * cell, and shiftX/shiftY say where that cell sits in the buffer, so drawBackground draws the
 * window up to four times to unwrap it. createWindow must run before any drawing, because every
 * tile draw goes through its canvas.
 */
package unnamed;

import java.io.IOException;

public final class TileMapRenderer {
    private static GameWindow window;
    private static GameCanvas canvas;

    public static void createWindow() {
        // 280x480 is 7 columns and 12 rows of 40-pixel tiles, leaving 40 and 64 pixels of slack
        // around the 240x416 view that drawBackground draws.
        window = Renderer.createWindow(280, 480);
        canvas = new GameCanvas();
        canvas.setGraphics(window.image.getGraphics());
    }
    /**
     * Vertical scroll of the view in map pixels; scrollView reads it to decide which rows to
     * redraw.
     */
    static int originY;
    /**
     * When set, the next scrollView call rebuilds the whole buffer, and scrollView clears the flag
     * itself.
     */
    static boolean viewReset;
    /**
     * Map column and row held by the buffer's logical first column and row.
     */
    private static int tileX;
    private static int tileY;
    /**
     * Buffer column (0 to 6) and row (0 to 11) where tileX and tileY sit; the cells before them
     * hold the tiles that come after the wrap.
     */
    private static int shiftX;
    private static int shiftY;

    /**
     * Horizontal scrolling is handled first, so drawRow works with the updated tileX and shiftX;
     * on each axis the code either shifts within the slack or sets viewReset.
     */
    static void scrollView() {
        if (!viewReset) {
            final int offsetX = 0 - tileX * 40;
            if (offsetX < 0) {
                int split, dist;
                // Rounds up to whole tiles: (39 - offsetX) / 40, so offsetX = -41 gives 80 / 40 =
                // 2 columns. Seven or more columns means the whole 7-wide buffer is stale, so a
                // full redraw is cheaper.
                if ((dist = (split = 39 - offsetX) / 40) >= 7) {
                    viewReset = true;
                } else {
                    // Scrolling back moves the ring origin left by dist, and the freed slots get
                    // the new leading columns. Example: shiftX = 1 and dist = 3 make shiftX -2, so
                    // split = 1 fills buffer column 0 with tileX + 2, and the wrapped part fills
                    // columns 5 and 6 with tileX and tileX + 1, leaving shiftX = 5.
                    shiftX -= dist;
                    tileX -= dist;
                    if (shiftX < 0) {
                        if ((split = dist + shiftX) != 0) {
                            drawColumn(0, split, tileX - shiftX);
                        }
                        drawColumn(shiftX += 7, dist - split, tileX);
                    } else {
                        drawColumn(shiftX, dist, tileX);
                    }
                }
            } else if (offsetX > 40) {
                int split, dist;
                // This rounds up the overshoot past the slack: offsetX = 81 gives (41 + 39) / 40 =
                // 2 columns.
                if ((dist = (split = offsetX - 40 + 39) / 40) >= 7) {
                    viewReset = true;
                } else {
                    // New trailing columns overwrite the oldest slots, starting at shiftX, and
                    // wrap to column 0 past column 6. Example: shiftX = 5 and dist = 3 draw
                    // columns 5 and 6 with tileX + 7 and tileX + 8, then column 0 with tileX + 9,
                    // and shiftX becomes 1.
                    if ((split = shiftX + dist - 7) >= 0) {
                        drawColumn(shiftX, 7 - shiftX, tileX + 7);
                        if (split != 0) {
                            drawColumn(0, split, tileX + 7 + 7 - shiftX);
                        }
                        shiftX = split;
                    } else {
                        drawColumn(shiftX, dist, tileX + 7);
                        shiftX += dist;
                    }
                    tileX += dist;
                }
            }
        }
        if (!viewReset) {
            // The same scheme runs on 12 rows; the lower threshold is 64 because the buffer is 64
            // pixels taller than the view.
            final int offsetY = originY - tileY * 40;
            if (offsetY < 0) {
                int split, dist;
                // Rounds up like the column case: offsetY = -50 gives 89 / 40 = 2 rows.
                if ((dist = (split = 39 - offsetY) / 40) >= 12) {
                    viewReset = true;
                } else {
                    shiftY -= dist;
                    tileY -= dist;
                    if (shiftY < 0) {
                        if ((split = dist + shiftY) != 0) {
                            drawRow(0, split, tileY - shiftY);
                        }
                        drawRow(shiftY += 12, dist - split, tileY);
                    } else {
                        drawRow(shiftY, dist, tileY);
                    }
                }
            } else if (offsetY > 64) {
                int split, dist;
                // offsetY = 105 gives (41 + 39) / 40 = 2 rows to append below.
                if ((dist = (split = offsetY - 64 + 39) / 40) >= 12) {
                    viewReset = true;
                } else {
                    if ((split = shiftY + dist - 12) >= 0) {
                        drawRow(shiftY, 12 - shiftY, tileY + 12);
                        if (split != 0) {
                            drawRow(0, split, tileY + 12 + 12 - shiftY);
                        }
                        shiftY = split;
                    } else {
                        drawRow(shiftY, dist, tileY + 12);
                        shiftY += dist;
                    }
                    tileY += dist;
                }
            }
        }
        if (viewReset) {
            viewReset = false;
            // A full rebuild puts column 0 at the left and the row holding originY at the top,
            // each clamped so the 7 by 12 block ends at the map's right or bottom edge, and resets
            // the ring so buffer order equals map order.
            tileX = 0;
            if (tileX > mapWidth - 7) {
                tileX = mapWidth - 7;
            }
            tileY = originY / 40;
            if (tileY > mapHeight - 12) {
                tileY = mapHeight - 12;
            }
            shiftX = 0;
            shiftY = 0;
            drawTiles(0, 0, 7, 12, tileX, tileY);
        }
    }

    /**
     * Fills buffer columns dx to dx+w-1 with map columns starting at tileX, over all 12 rows.
     * Because rows are ring-ordered, when shiftY > 0 the top shiftY buffer rows take map rows from
     * tileY + 12 - shiftY and the rest take rows from tileY.
     */
    private static void drawColumn(final int dx, final int w, final int tileX) {
        if (shiftY > 0) {
            drawTiles(dx, 0, w, shiftY, tileX, tileY + 12 - shiftY);
            drawTiles(dx, shiftY, w, 12 - shiftY, tileX, tileY);
        } else {
            drawTiles(dx, 0, w, 12, tileX, tileY);
        }
    }

    /**
     * Row counterpart of drawColumn: buffer columns before shiftX take map columns from tileX + 7
     * - shiftX, and the rest take columns from tileX.
     */
    private static void drawRow(final int dy, final int h, final int tileY) {
        if (shiftX > 0) {
            drawTiles(0, dy, shiftX, h, tileX + 7 - shiftX, tileY);
            drawTiles(shiftX, dy, 7 - shiftX, h, tileX, tileY);
        } else {
            drawTiles(0, dy, 7, h, tileX, tileY);
        }
    }

    /**
     * Converts buffer cells to pixels, clips the canvas to that rectangle and walks map cell
     * indices row-major from tileX + tileY * mapWidth; drawTile wraps any index that falls outside
     * the map.
     */
    private static void drawTiles(final int dx, final int dy, final int w,
                                  final int h, final int tileX, final int tileY) {
        final int sx = dx * 40;
        final int sy = dy * 40;
        final int ex = sx + w * 40;
        final int ey = sy + h * 40;
        canvas.setClip(sx, sy, w * 40, h * 40);
        if (w == 1) {
            // A single column steps down one map row per tile.
            int i = tileX + tileY * mapWidth;
            for (int j = sy; j < ey; j += 40, i += mapWidth) {
                drawTile(i, sx, j);
            }
        } else if (h == 1) {
            int i;
            // Wraps a negative start once, so the run of increasing indices begins inside the map.
            if ((i = tileX + tileY * mapWidth) < 0) {
                i += mapWidth * mapHeight;
            }
            for (int j = sx; j < ex; j += 40, i++) {
                drawTile(i, j, sy);
            }
        } else {
            int row = tileX + tileY * mapWidth;
            for (int y = sy; y < ey; y += 40, row += mapWidth) {
                int idx = row;
                for (int x = sx; x < ex; x += 40, idx++) {
                    drawTile(idx, x, y);
                }
            }
        }
    }

    /**
     * ox and oy are the screen position of the buffer image with its ring origin at the top-left.
     * Cells before shiftX or shiftY belong past the buffer's far edge, so a second copy is drawn
     * at ox + 280 or oy + 480 whenever the first copy ends before the view does.
     */
    static void drawBackground(final GameCanvas g) {
        final int offsetX = 0 - ((tileX - shiftX) * 40);
        final int offsetY = originY - ((tileY - shiftY) * 40);
        final int ox = 0 - offsetX;
        final int oy = 0 - offsetY;
        int remW;
        if ((remW = -40 - ox) > 0) {
            final int splitX = ox + 280;

            int remH;
            // remH is the uncovered height, 416 - (oy + 480). Example: tileY = 5, shiftY = 2 and
            // originY = 200 give oy = -80, splitY = 400 and remH = 16, so screen rows 400 to 415
            // come from the copy whose top, buffer row 0, is at 400.
            if ((remH = -64 - oy) > 0) {
                final int splitY = oy + 480;
                g.setClip(0, 0, splitX, splitY);
                g.drawWindow(window, ox, oy, 0);
                g.setClip(0, splitY, splitX, remH);
                g.drawWindow(window, ox, splitY, 0);
                g.setClip(splitX, 0, remW, 416);
                g.drawWindow(window, splitX, oy, 0);
                g.setClip(splitX, splitY, remW, remH);
                g.drawWindow(window, splitX, splitY, 0);
            } else {
                g.setClip(0, 0, splitX, 416);
                g.drawWindow(window, ox, oy, 0);
                g.setClip(splitX, 0, remW, 416);
                g.drawWindow(window, splitX, oy, 0);
            }
        } else {
            int remH;
            if ((remH = -64 - oy) > 0) {
                final int splitY = oy + 480;
                g.setClip(0, 0, 240, splitY);
                g.drawWindow(window, ox, oy, 0);
                g.setClip(0, splitY, 240, remH);
                g.drawWindow(window, ox, splitY, 0);
            } else {
                g.setClip(0, 0, 240, 416);
                g.drawWindow(window, ox, oy, 0);
            }
        }
    }

    /**
     * Releases the tile images; clearing the field makes a second call do nothing.
     */
    static void unloadTileSet() {
        if (tileSet != null) {
            tileSet.release();
            tileSet = null;
        }
    }

    /**
     * Reads the layer data from the first tileSetResource entry and its images from the first
     * tileImageResource entry, then points Layer at the buffer canvas; errors are logged, not
     * thrown.
     */
    static void loadTileSet(int num, int pal) {
        try {
            tileSet = new Layer();
            final DataReader reader = new DataReader(tileSetResource[0]);
            tileSet.load(reader);
            reader.close();
            GameMain.loadSpriteImages(tileSet, tileImageResource[0], 0);
            Layer.setGraphics(canvas);
        } catch (Exception ex) {
            ErrorLogger.log(ex, "LoadTileSet");
        }
    }
    /**
     * Number of entries read into tileTypes.
     */
    private static int tileTypeCount;
    private static short[] tileTypes;

    /**
     * Advances the reader past six 16-bit values without keeping them.
     */
    static void skipTileSetHeader(final DataReader reader) throws IOException {
        reader.nextShort();
        reader.nextShort();
        reader.nextShort();
        reader.nextShort();
        reader.nextShort();
        reader.nextShort();
    }

    /**
     * Draws one map cell with its top-left at buffer pixel dx, dy. Each cell is two bytes in
     * tileMapData: a tile type, where 255 means empty, and transform flags that are passed to
     * drawFrame.
     */
    private static void drawTile(int cell, int dx, int dy) {
        // wrap the cell index into the map
        while (cell < 0) {
            // Example: cell = -3 with mapSize = 100 becomes 97.
            cell += mapSize;
        }
        if (cell >= mapSize) {
            cell %= mapSize;
        }
        final int offset;
        if ((offset = cell << 1) < 0 || offset >= tileMapData.length) {
            return;
        }
        final int type;
        if ((type = (tileMapData[offset] & 0xFF)) == 255) {
            return;
        }
        final short frame;
        // tileTypes maps the type byte to a frame in tileSet, and a negative frame draws nothing.
        if ((frame = tileTypes[type]) < 0) {
            return;
        }
        // flip/rotate flags shift the anchor to the opposite tile corner
        final int transform;
        // With the 4 flag set the axes swap: transform 5 adds 40 to dy, and also to dx because
        // flag 2 is clear. Without it, transform 1 adds 40 to dx only.
        if (((transform = tileMapData[offset + 1] & 0xFF) & 4) != 0) {
            if ((transform & 0x1) != 0) {
                dy += 40;
            }
            if ((transform & 0x2) == 0) {
                dx += 40;
            }
        } else {
            if ((transform & 0x1) != 0) {
                dx += 40;
            }
            if ((transform & 0x2) != 0) {
                dy += 40;
            }
        }
        Layer.setGraphics(canvas);
        tileSet.drawFrame(frame, dx, dy, transform);
    }

    static void unloadTileMap() {
        tileTypes = null;
        tileMapData = null;
    }
    private static int mapWidth;
    private static int mapHeight;
    /**
     * mapWidth * mapHeight cells; drawTile wraps indices into this range.
     */
    private static int mapSize;
    static int mapPixelHeight;

    /**
     * Reads a map resource laid out as one header byte (returned to the caller), a type count byte
     * followed by that many shorts for tileTypes, width and height bytes, and then two bytes per
     * cell. Returns 0 if reading fails.
     */
    static int loadTileMap(final int resourceId) {
        try {
            final DataReader reader = new DataReader(resourceId);
            final int headerByte = reader.read();
            tileTypes = new short[tileTypeCount = (reader.read() & 0xFF)];
            for (int i = 0; i < tileTypeCount; ++i) {
                tileTypes[i] = reader.nextShort();
            }
            mapWidth = (reader.read() & 0xFF);
            mapHeight = (reader.read() & 0xFF);
            mapSize = mapWidth * mapHeight;
            // Map height in pixels; for example, 30 rows give 1200.
            mapPixelHeight = mapHeight * 40;
            tileMapData = GameMain.readBytes(reader, mapSize << 1, new byte[mapSize << 1]);
            reader.close();
            return headerByte;
        } catch (Exception ex) {
            ErrorLogger.log(ex, "LoadTileMap");
            return 0;
        }
    }

    /**
     * Advances past five 16-bit values and four single bytes without keeping them.
     */
    static void skipTileMapHeader(final DataReader reader) throws IOException {
        reader.nextShort();
        reader.nextShort();
        reader.nextShort();
        reader.nextShort();
        reader.nextShort();
        reader.read();
        reader.read();
        reader.read();
        reader.read();
    }
    /**
     * Resource ids for the tile layer data and its images; loadTileSet uses entry 0 of each.
     */
    private static int[] tileSetResource = {26};
    private static int[] tileImageResource = {27};
    private static Layer tileSet;
    /**
     * Two bytes per map cell, row-major, filled by loadTileMap and indexed by drawTile.
     */
    private static byte[] tileMapData;
}
