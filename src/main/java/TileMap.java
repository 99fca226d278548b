/*
 * Loads one level's tile map from the resource "/b" into a TileMap and its SceneLayers, then draws
 * it either layer by layer or through a cache image. In cached mode the layers of type 2 are
 * rendered into a wrap-around image a little larger than the view. setScroll flags a full redraw
 * on large jumps, and drawCached fills only the newly exposed tile strips before copying the
 * visible window out in up to four pieces. load and then buildCache must run before drawing, and
 * dispose drops the layers.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

    public byte mapType;
    public int backgroundColor;
    public int tileWidth;
    public int tileHeight;
    public int mapCols;
    public int mapRows;
    public int layerCount;
    public int viewWidth;
    public int viewHeight;
    public int scrollX;
    public int scrollY;
    public int frameCounter = 0;

    public SceneLayer[] layers;
    public SceneLayer collisionLayer;
    public boolean needsRedraw = true;
    public boolean cached = false;
    private Image cacheImage;
    private Graphics cacheGraphics;
    private int cacheWidth;
    private int cacheHeight;
    private int cacheLeft;
    private int cacheTop;
    private int cacheRight;
    private int cacheBottom;

    private TileMap(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    public static TileMap load(int levelIndex, int viewW, int viewH) {
        TileMap m = new TileMap(viewW, viewH);
        try {
            // The path is absolute, so any class can resolve it; a String's class is used here.
            DataInputStream in = new DataInputStream(
                    "/b".getClass().getResourceAsStream("/b"));
            // An unsigned-short count and one int offset per level come first. Level 0 starts
            // right after that table, and level n starts offsets[n-1] bytes later, so {120, 300}
            // puts level 2 at byte 300. Any exception is printed and the partly filled map is
            // still returned.
            int entryCount = in.readUnsignedShort();
            int[] offsets = new int[entryCount];
            int j = 0;
            while (j < entryCount) {
                offsets[j] = in.readInt();
                j++;
            }
            if (levelIndex > 0) {
                in.skipBytes(offsets[levelIndex - 1]);
            }
            m.mapType = in.readByte();
            m.backgroundColor = in.readInt();
            m.tileWidth = in.readUnsignedByte();
            m.tileHeight = in.readUnsignedByte();
            m.mapCols = in.readUnsignedByte();
            m.mapRows = in.readUnsignedByte();
            m.layerCount = in.readShort();
            m.layers = new SceneLayer[m.layerCount];
            for (int i = 0; i < m.layerCount; i++) {
                m.layers[i] = new SceneLayer(m);
                m.layers[i].readFrom(in);
                // If several layers have type 3, the last one read becomes collisionLayer.
                if (m.layers[i].layerType == 3) {
                    m.collisionLayer = m.layers[i];
                }
            }
            in.close();
            in = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return m;
    }

    public void buildCache() {
        // needsRedraw makes the first drawCached fill the whole new cache. With a view 180 pixels
        // wide and 16-pixel tiles, (180 + 31) / 16 * 16 = 208. Layer images are loaded in either
        // mode.
        if (cached) {
            needsRedraw = true;
            // Cache is the view rounded up to whole tiles plus one tile of margin
            cacheWidth = (viewWidth + (tileWidth << 1) - 1)
                    / tileWidth * tileWidth;
            cacheHeight = (viewHeight + (tileHeight << 1) - 1)
                    / tileHeight * tileHeight;
            cacheImage = Image.createImage(cacheWidth, cacheHeight);
            cacheGraphics = cacheImage.getGraphics();
        }
        for (int i = 0; i < layerCount; i++) {
            layers[i].loadImage();
        }
    }

    public void dispose() {
        // layerCount keeps its value while layers becomes null, so this map must not be drawn
        // afterwards.
        for (int i = 0; i < layerCount; i++) {
            layers[i].releaseImage();
            layers[i] = null;
        }
        layers = null;
        collisionLayer = null;
        cacheImage = null;
        cacheGraphics = null;
    }

    public void advance() {
        for (int i = 0; i < layerCount; i++) {
            layers[i].animate();
        }
        frameCounter++;
    }

    public void setScroll(int x, int y) {
        // A move of more than one tile on either axis forces a full redraw. With 16-pixel tiles,
        // scrolling from 0 to 17 does, while 0 to 16 is patched strip by strip.
        if (Math.abs(x - scrollX) > tileWidth) {
            needsRedraw = true;
        }
        if (Math.abs(y - scrollY) > tileHeight) {
            needsRedraw = true;
        }
        scrollX = x;
        scrollY = y;
    }

    public void draw(Graphics g, int firstLayer, int lastLayer) {
        int tmp;
        // Reversed ranges are swapped and the end is capped; layers paint in index order, so
        // higher ones cover lower ones.
        if (lastLayer < firstLayer) {
            tmp = firstLayer;
            firstLayer = lastLayer;
            lastLayer = tmp;
        }
        if (firstLayer >= layerCount) {
            return;
        }
        if (lastLayer >= layerCount) {
            lastLayer = layerCount - 1;
        }
        for (int i = firstLayer; i <= lastLayer; i++) {
            layers[i].paint(g, scrollX, scrollY);
        }
    }

    public void drawCached(Graphics g, int firstLayer, int lastLayer) {
        if (lastLayer < firstLayer) {
            int tmp = firstLayer;
            firstLayer = lastLayer;
            lastLayer = tmp;
        }
        // Without a cache from buildCache, nothing is drawn.
        if (firstLayer >= layerCount || !cached) {
            return;
        }
        if (lastLayer >= layerCount) {
            lastLayer = layerCount - 1;
        }
        drawWindow(g, firstLayer, lastLayer, scrollX, scrollY);
    }

    private void drawWindow(Graphics g, int firstLayer, int lastLayer,
                            int scrollX, int scrollY) {
        // Tile bounds are inclusive and may lie past the map edge; drawLayerTiles skips such
        // tiles.
        int leftTile = scrollX / tileWidth;
        int topTile = scrollY / tileHeight;
        int rightTile = (scrollX + viewWidth) / tileWidth;
        int bottomTile = (scrollY + viewHeight) / tileHeight;
        if (needsRedraw) {
            needsRedraw = false;
            drawLayerTiles(firstLayer, lastLayer, leftTile, topTile,
                    rightTile, bottomTile);
            cacheLeft = leftTile;
            cacheTop = topTile;
            cacheRight = rightTile;
            cacheBottom = bottomTile;
        } else {
            // Only redraw the tile columns and rows that scrolled into view
            if (cacheLeft != leftTile || cacheRight != rightTile) {
                int gapLeft;
                int gapRight;
                // If both cached edges are at or right of the new ones, the view moved left and
                // the missing columns run from leftTile to cacheLeft - 1; otherwise they run from
                // cacheRight + 1 to rightTile. With cached columns 3 to 14 and a new view of 2 to
                // 13, only column 2 is drawn.
                if (cacheLeft >= leftTile && cacheRight >= rightTile) {
                    gapLeft = leftTile;
                    gapRight = cacheLeft - 1;
                } else {
                    gapLeft = cacheRight + 1;
                    gapRight = rightTile;
                }
                drawLayerTiles(firstLayer, lastLayer, gapLeft, topTile,
                        gapRight, bottomTile);
                cacheLeft = leftTile;
                cacheRight = rightTile;
            }
            if (cacheTop != topTile || cacheBottom != bottomTile) {
                int gapTop;
                int gapBottom;
                // Rows use the same rule across the full new column range, so the corner a
                // diagonal move exposes is also drawn.
                if (cacheTop >= topTile && cacheBottom >= bottomTile) {
                    gapTop = topTile;
                    gapBottom = cacheTop - 1;
                } else {
                    gapTop = cacheBottom + 1;
                    gapBottom = bottomTile;
                }
                drawLayerTiles(firstLayer, lastLayer, leftTile, gapTop,
                        rightTile, gapBottom);
                cacheTop = topTile;
                cacheBottom = bottomTile;
            }
        }
        // The cache wraps around, so the view is drawn in up to four pieces
        int winLeft = scrollX % cacheWidth;
        int winTop = scrollY % cacheHeight;
        int winRight = (scrollX + viewWidth) % cacheWidth;
        int winBottom = (scrollY + viewHeight) % cacheHeight;
        g.setClip(0, 0, viewWidth, viewHeight);
        g.clipRect(0, 0, viewWidth, viewHeight);
        // A right edge greater than the left edge means no horizontal wrap, and likewise for
        // vertical. The cache is always wider than the view, so the two edges never coincide. With
        // cacheWidth 192, viewWidth 176 and scrollX 100, winLeft is 100 and winRight 84: cache x
        // 100 to 191 fills view x 0 to 91, and cache x 0 to 83 fills x 92 onward.
        if (winRight > winLeft) {
            if (winBottom > winTop) {
                drawCacheRegion(g, winLeft, winTop, viewWidth, viewHeight, 0, 0);
            } else {
                drawCacheRegion(g, winLeft, winTop, viewWidth,
                        viewHeight - winBottom, 0, 0);
                drawCacheRegion(g, winLeft, 0, viewWidth, winBottom,
                        0, viewHeight - winBottom);
            }
        } else if (winBottom > winTop) {
            drawCacheRegion(g, winLeft, winTop, viewWidth - winRight,
                    viewHeight, 0, 0);
            drawCacheRegion(g, 0, winTop, winRight, viewHeight,
                    viewWidth - winRight, 0);
        } else {
            drawCacheRegion(g, winLeft, winTop, viewWidth - winRight,
                    viewHeight - winBottom, 0, 0);
            drawCacheRegion(g, winLeft, 0, viewWidth - winRight,
                    winBottom, 0, viewHeight - winBottom);
            drawCacheRegion(g, 0, winTop, winRight,
                    viewHeight - winBottom, viewWidth - winRight, 0);
            drawCacheRegion(g, 0, 0, winRight, winBottom,
                    viewWidth - winRight, viewHeight - winBottom);
        }
        // Leaves the clip at the whole view.
        g.setClip(0, 0, viewWidth, viewHeight);
    }

    private void drawCacheRegion(Graphics g, int srcX, int srcY,
                                 int w, int h, int dstX, int dstY) {
        // Clipping to the destination and offsetting the whole cache copies just the w by h area
        // starting at (srcX, srcY).
        g.setClip(dstX, dstY, w, h);
        g.clipRect(dstX, dstY, w, h);
        g.drawImage(cacheImage, dstX - srcX, dstY - srcY, 0);
    }

    private void drawLayerTiles(int firstLayer, int lastLayer,
                                int leftTile, int topTile,
                                int rightTile, int bottomTile) {
        // Only layers of type 2 are cached, and destinations wrap modulo the cache size.
        int startX = leftTile * tileWidth % cacheWidth;
        for (int l = firstLayer; l <= lastLayer; l++) {
            if (layers[l].layerType != 2) {
                continue;
            }
            for (int tileY = topTile; tileY <= bottomTile; tileY++) {
                if (tileY >= mapRows) {
                    continue;
                }
                int dstX = startX;
                int dstY = tileY * tileHeight % cacheHeight;
                if (dstY >= cacheHeight) {
                    dstY -= cacheHeight;
                }
                for (int tileX = leftTile; tileX <= rightTile; tileX++) {
                    if (tileX >= mapCols) {
                        continue;
                    }
                    int cellIdx = tileY * mapCols + tileX;
                    // Cells are stored row-major in params, and -1 draws nothing.
                    short cell = layers[l].params[cellIdx];
                    if (cell != -1) {
                        // High bits hold the flip flags, low 12 bits the tile id
                        boolean flipH = (cell & 0x4000) != 0;
                        boolean flipV = (cell & 0x2000) != 0;
                        int transform = GameCanvas.flipTransform(flipH, flipV);
                        short tileId = (short) (cell & 0xfff);
                        // Tile ids run left to right, then top to bottom, through the tileset:
                        // with 8 tiles per row, id 19 comes from column 3, row 2.
                        int cols = layers[l].image.getWidth() / tileWidth;
                        int srcX = tileId % cols * tileWidth;
                        int srcY = tileId / cols * tileHeight;
                        cacheGraphics.setClip(dstX, dstY,
                                tileWidth, tileHeight);
                        cacheGraphics.clipRect(dstX, dstY,
                                tileWidth, tileHeight);
                        // Unflipped tiles use a clipped drawImage anchored TOP|LEFT (0x14);
                        // flipped tiles use drawRegion with the transform.
                        if (transform == 0) {
                            cacheGraphics.drawImage(layers[l].image,
                                    dstX - srcX, dstY - srcY, 0x14);
                        } else {
                            cacheGraphics.drawRegion(layers[l].image,
                                    srcX, srcY, tileWidth, tileHeight,
                                    transform, dstX, dstY, 0);
                        }
                    }
                    // The destination advances past empty cells too, so later tiles keep their
                    // columns.
                    dstX += tileWidth;
                    if (dstX >= cacheWidth) {
                        dstX -= cacheWidth;
                    }
                }
            }
        }
    }
}
