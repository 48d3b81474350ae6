/*
 * Loads a level's tile layer, object layer and sprite tables from bundled binary resources, spawns
 * actors from marker cells, and draws a scrolling 176x208 view of the map. loadLevel sets mapId,
 * reads the per-level tables through loadLevelData, then loadMapTiles fills tileMap and objectMap
 * and turns negative marker cells into entries in GameScreen.fighters through spawnMarker,
 * spawnEnemy and spawnTownsperson. render clamps the view to the map and draws tiles either in
 * full or incrementally through scrollRedraw. It then draws sprites, the player and fighters from
 * objectMap over the visible area plus a ten-tile margin. Most map state lives in static fields
 * shared with other classes, while two offscreen images keep the previous tile frame so a scroll
 * only redraws the edge that came into view.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap implements Renderable 
{
    /**
     * Map size in tiles, taken from the (width, height) pair in mapHeader for the loaded level;
     * loadMapTiles sizes both layers from these.
     */
    public static int mapWidthTiles;
    public static int mapHeightTiles;
    /**
     * Per-level table indexed by -cellValue - 4, whose entries are one more than the actor type;
     * loadLevelData picks it for levels 0 to 20.
     */
    public static short[] spawnTypes;
    /**
     * Two bytes per map, width then height in tiles, read once by the constructor; loadMapTiles
     * uses it both for the size and to find the map's byte offset.
     */
    public byte[] mapHeader = null;
    /**
     * 11 and 13 tiles of 16 px give exactly the 176x208 buffers made in initBuffers.
     */
    public static int viewWidthTiles;//11
    public static int viewHeightTiles;//13
    /**
     * One tile more than the view in each direction, so a view that is not tile-aligned still
     * covers the partly visible tile on the far edge.
     */
    public int viewCols;
    public int viewRows;
    /**
     * Overlay per cell: a positive value is a sprite id plus one, -1 is the player, other negative
     * values except -128 are keys into GameScreen.fighters, and 0 is empty.
     */
    public static byte[][] objectMap;
    /**
     * Read by tile id as mapIndex[(tileId - 1) * 2], which gives the clip row in GameData.clips;
     * only the even entries are read here.
     */
    public static short[] mapIndex;
    /**
     * Indexed [sprite][frame][part * 3]; each part is a triple of clip id, x offset and y offset,
     * and only frame 0 is drawn by drawSprite.
     */
    public static short[][][] spriteFrames;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static byte mapId;
    /**
     * Top-left pixel of the view from the last render; scrollRedraw subtracts it from the new view
     * to get how far the view moved.
     */
    public static int scrollX = 0;
    public static int scrollY = 0;
    /**
     * While set, render draws every visible tile; a non-direct full render clears it and later
     * frames go through scrollRedraw.
     */
    public boolean needsRedraw;
    /**
     * Tile id per cell, row first; 0 means no tile, and any other id is looked up through
     * mapIndex.
     */
    public static byte[][] tileMap;
    /**
     * One frame counter and one countdown per map 12 effect band; the timers start at 300 and drop
     * each time a matching cell is drawn.
     */
    private int[] effectFrames;
    private int[] effectTimers;
    /**
     * Holds the last finished tile frame, which scrollRedraw shifts into screenBuffer; neither
     * buffer holds sprites or actors, because those are drawn straight to the target Graphics.
     */
    private Image backBuffer;
    public Graphics backGraphics;
    private Image screenBuffer;
    public Graphics screenGraphics;

    public TileMap() 
    {
        this.effectTimers = new int[] { 300, 300, 300 };
        this.effectFrames = new int[] { 0, 0, 0 };
        this.needsRedraw = true;
        // The header must be read before any loadLevel, because loadMapTiles indexes mapHeader by
        // level.
        loadMapHeader();
        TileMap.viewWidthTiles = 11;
        TileMap.viewHeightTiles = 13;
        // With 11 and 13 this gives 12 columns and 14 rows; scrollRedraw's edge strips are written
        // around these counts.
        this.viewCols = TileMap.viewWidthTiles + 1;
        this.viewRows = TileMap.viewHeightTiles + 1;
        markDirty();
        // Both buffers must exist before loadLevel, which clears screenGraphics first thing.
        initBuffers();
    }

    /**
     * Builds an EnemyBrain from the enemyStats row chosen by stats[0], plus state, facing and
     * behaviour from stats[1..3]. It registers the enemy under the cell value and marks that value in
     * objectMap at the enemy's position.
     */
    public void spawnEnemy(byte actorType, byte cellValue, int x1, int y1, byte[] stats) 
    { 
        byte contactWidth = GameData.enemyStats[stats[0]][0];
        byte contactHeight = GameData.enemyStats[stats[0]][1];
        byte spare2 = GameData.enemyStats[stats[0]][2];
        byte spare3 = GameData.enemyStats[stats[0]][3];
        byte sightWidth = GameData.enemyStats[stats[0]][4];
        byte sightHeight = GameData.enemyStats[stats[0]][5];
        byte speed = GameData.enemyStats[stats[0]][6];
        byte state = stats[1];
        byte facing = stats[2];
        byte behaviour = stats[3];
        // The pixel position is stored twice, at indexes 1-2 and 3-4, followed by state and facing
        // from the spawn row.
        int[] attrs = {actorType, x1, y1, x1, y1, state, facing, 0};
        // The cell value comes first, so the fighter can be found again under the same key used in
        // GameScreen.fighters and objectMap.
        int[] fighterStats = {cellValue, behaviour, 1, speed, contactWidth, contactHeight, spare2, spare3, sightWidth, sightHeight};
        EnemyBrain enemy = new EnemyBrain();
        enemy.setAttrs(attrs);
        enemy.setStats(fighterStats);
        GameScreen.fighters.put(String.valueOf(cellValue), enemy);
        // The position was built as col * 16 + 4, so dividing by 16 lands back on the marker cell;
        // for example col 3 gives 52, and 52 / 16 = 3.
        setOverlayAtPixel(enemy.attrs[1], enemy.attrs[2], cellValue);
    }

    /**
     * Builds a SymbolMarker and gathers its linked ids from the current map's questLinks. It reads
     * TileMap.mapId, so mapId must be set before the level loads.
     */
    public void spawnTownsperson(byte actorType, byte cellValue, int x1, int y1, byte[] stats) 
    { 
        byte speed = GameData.townsfolkStats[stats[0]][0];
        byte state = stats[1];
        byte facing = stats[2];
        // Unlike an enemy, the movement mode comes from the actor type, not from the spawn row.
        byte wanderMode = GameData.wanderModes[actorType];
        int[] attrs = {actorType, x1, y1, x1, y1, state, facing, 0};
        // The third entry is 0 here, where spawnEnemy puts 1, and only four stats are set.
        int[] fighterStats = {cellValue, wanderMode, 0, speed};
        SymbolMarker sym = new SymbolMarker();
        sym.setAttrs(attrs);
        sym.setStats(fighterStats);
        sym.questIds = null;
        Vector linkedIds = new Vector();
        // questLinks rows are flat (source, target) pairs. Every target whose source equals cellValue
        // is collected, and questIds stays null when there are none.
        for (int idx = 0; idx < GameData.questLinks[TileMap.mapId].length; idx += 2) 
        {
            if (GameData.questLinks[TileMap.mapId][idx] == cellValue) 
            {
                linkedIds.addElement(String.valueOf(GameData.questLinks[TileMap.mapId][idx + 1]));
            }
        }
        if (!linkedIds.isEmpty()) 
        {
            sym.questIds = linkedIds;
        }
        GameScreen.fighters.put(String.valueOf(cellValue), sym);
        // Overwrites the marker cell with the same cell value, which render then resolves through
        // GameScreen.fighters.
        setOverlayAtPixel(sym.attrs[1], sym.attrs[2], cellValue);
    }

    /**
     * Resolves a marker cell value into an actor type and stats, then spawns it as an object or an
     * enemy; a cell found in neither table spawns nothing and keeps its marker value.
     */
    public void spawnMarker(int level, byte cellValue, int col, int row, boolean skipSpecial) 
    {
        // Adding 4 puts the actor a little inside its cell; for example col 2, row 5 gives (36,
        // 84), and both divide back to the same cell by 16.
        int px = col * 16 + 4;
        int py = row * 16 + 4;
        boolean asTownsperson = true;
        boolean found = false;
        // Spawn markers start at -4, so -4 maps to spawnTypes[0] and -5 to spawnTypes[1]. The stored
        // entry is one higher than the actor type.
        byte actorType = (byte) (spawnTypes[-cellValue - 4] - 1);
        // This default is replaced in every path that sets found, so it is only a placeholder.
        byte[] spawnStats = new byte[3];
        // Still actor types always spawn as objects with all-zero stats. Only type 33 with cell flag 2
        // sets the third stat.
        for (int i = 0; i < GameData.stillActorTypes.length; ++i) 
        {
            if (actorType == GameData.stillActorTypes[i]) 
            {
                asTownsperson = true;
                found = true;
                spawnStats = new byte[]{0, 0, 0};
                if (actorType == 33)
                {
                    // The flag is read per level and cell value, so the same cell value can act
                    // differently on another level.
                    if (GameScreen.accessCellFlag(1, level, cellValue) == 2) spawnStats[2] = 1;
                }
                break;
            }
        }
        if (!found) 
        {
            // A spawnTable row is {count, cell ids..., stats...}. The stats are whatever follows
            // the ids. Example: {2, 5, 6, a, b, c} matches cells -5 and -6 and gives 6 - 2 - 1 = 3
            // stats.
            for (int i = 0; i < GameData.spawnTable[level].length; ++i) 
            {
                for (int j = 0; j < GameData.spawnTable[level][i][0]; ++j) 
                {
                    if (-cellValue == GameData.spawnTable[level][i][j + 1]) 
                    {
                        found = true;
                        int length = GameData.spawnTable[level][i].length - GameData.spawnTable[level][i][0] - 1;
                        // Three stats make an object (spawnTownsperson) and four make an enemy
                        // (spawnEnemy, which reads stats[3] as the behaviour). Any other length keeps
                        // the object mode set above.
                        if (length == 3) 
                        {
                            asTownsperson = true;
                        } 
                        else if (length == 4) 
                        {
                            asTownsperson = false;
                        }
                        spawnStats = new byte[length];
                        System.arraycopy(GameData.spawnTable[level][i], GameData.spawnTable[level][i].length - length, spawnStats, 0, length);
                        break;
                    }
                }
                if (found) 
                {
                    break;
                }
            }
        }
        if (found) 
        {
            if (asTownsperson) 
            {
                // On level 15 with flags 7 and 8 both set, only the listed cell values, or any
                // cell when skipSpecial is set, still spawn as objects; every other object marker
                // is erased from the map.
                if (level == 15 && GameData.flags[7] && GameData.flags[8]) 
                {
                    if (skipSpecial || cellValue == -9 || cellValue == -10 || cellValue == -13 || cellValue == -14 || cellValue == -23 || cellValue == -25 || cellValue == -30 || cellValue == -31 || cellValue == -41 || cellValue == -42) 
                    {
                        this.spawnTownsperson(actorType, cellValue, px, py, spawnStats);
                        return;
                    }
                    // py / 16 is the row and px / 16 the column, so this clears the marker cell
                    // itself.
                    TileMap.objectMap[py / 16][px / 16] = 0;
                }
                else this.spawnTownsperson(actorType, cellValue, px, py, spawnStats);
            }
            else if (level == 15 && GameData.flags[7])
            {
                // Without skipSpecial, enemies on level 15 with flag 7 get behaviour -4 instead of
                // their table value.
                if (skipSpecial) this.spawnEnemy(actorType, cellValue, px, py, spawnStats);
                else { spawnStats[3] = -4; this.spawnEnemy(actorType, cellValue, px, py, spawnStats); }
            }
            else this.spawnEnemy(actorType, cellValue, px, py, spawnStats);
        }
    }

    /**
     * Creates the two 176x208 offscreen images filled with black; calling it again replaces both
     * images and the Graphics fields that point at them.
     */
    public void initBuffers() 
    {
        this.screenBuffer = Image.createImage(176, 208);
        this.screenGraphics = this.screenBuffer.getGraphics();
        this.screenGraphics.setColor(0);
        this.screenGraphics.fillRect(0, 0, 176, 208);
        this.backBuffer = Image.createImage(176, 208);
        this.backGraphics = this.backBuffer.getGraphics();
        this.backGraphics.setColor(0);
        this.backGraphics.fillRect(0, 0, 176, 208);
    }

    /**
     * Draws one 16x16 tile from its clip row: entry 0 picks the cached image, entries 1-2 give the
     * source corner, and entry 5, when the row has six entries, is passed on as the draw flag.
     */
    private void drawTile(Graphics g, Image[] cachedImages, int tileId, int destX, int destY) 
    {
        short clip = TileMap.mapIndex[(tileId - 1) * 2];
        short flag = 0;
        if (GameData.clips[clip].length == 6) flag = GameData.clips[clip][5];
        GameData.drawImageRegion(g, GameScreen.cachedImages[GameData.clips[clip][0]], GameData.clips[clip][1], GameData.clips[clip][2], 16, 16, destX, destY, 0, flag);
    }

    /**
     * Entry point for switching maps; noSpawns loads the layers but clears every spawn marker
     * instead of creating actors.
     */
    public void loadLevel( int level, boolean noSpawns)
    {
        try 
        {
            // mapId is set before loading because spawnTownsperson reads it while the object layer is
            // parsed. Level data must load before map tiles, because spawnMarker reads spawnTypes and
            // drawing reads mapIndex. Any exception ends the load silently.
            this.needsRedraw = true;
            // Clears the tile buffer to black; level 3 is cleared to white at the end of
            // loadMapTiles instead.
            this.screenGraphics.setColor(0);
            this.screenGraphics.setClip(0, 0, 176, 208);
            this.screenGraphics.fillRect(0, 0, 176, 208);
            TileMap.mapId = (byte) level;
            this.loadLevelData( level);
            this.loadMapTiles( level, noSpawns);
        } 
        catch (Exception ex) 
        {
        }
    }

    /**
     * Reads mapIndex and spriteFrames for one level from mapdata.item.bin and picks the level's
     * spawnTypes table.
     */
    private void loadLevelData( int level) throws Exception
    {
        InputStream mapAsset = TileMap.class.getResourceAsStream("/res/mapdata.item.bin");
        DataInputStream dis = new DataInputStream(mapAsset);
        int index = 0;
        // Only the odd entries of mapDataOffsets are used, so level 2 reads entry 5; the stream is
        // skipped from its start to that byte offset.
        dis.skip(GameData.mapDataOffsets[(level << 1) + 1]);
        // All counts and values are big-endian shorts as read by DataInputStream: a count and the
        // mapIndex entries, then a sprite count and, for each sprite, a frame count and, for each
        // frame, a length and its shorts.
        short mapIndexSize = dis.readShort();
        TileMap.mapIndex = new short[mapIndexSize];
        for (int indexId = 0; indexId < mapIndexSize; ++indexId) 
        {
            TileMap.mapIndex[indexId] = dis.readShort();
        }
        short spriteFramesSize = dis.readShort();
        TileMap.spriteFrames = new short[spriteFramesSize][][];
        for (int spriteId = 0; spriteId < spriteFramesSize; ++spriteId) 
        {
            TileMap.spriteFrames[spriteId] = new short[dis.readShort()][];
            for (int frameId = 0; frameId < TileMap.spriteFrames[spriteId].length; ++frameId) 
            {
                TileMap.spriteFrames[spriteId][frameId] = new short[dis.readShort()];
                for (int tileId = 0; tileId < TileMap.spriteFrames[spriteId][frameId].length; ++tileId) 
                {
                    TileMap.spriteFrames[spriteId][frameId][tileId] = dis.readShort();
                }
            }
        }
        mapAsset.close();
        mapAsset = null;
        // Levels outside 0..20 keep the spawnTypes of the previously loaded level.
        switch (level) 
        {
            case 0:
            {
                TileMap.spawnTypes = GameData.spawnTypes0;
                break;
            }
            case 1:
            {
                TileMap.spawnTypes = GameData.spawnTypes1;
                break;
            }
            case 2:
            {
                TileMap.spawnTypes = GameData.spawnTypes2;
                break;
            }
            case 3:
            {
                TileMap.spawnTypes = GameData.spawnTypes3;
                break;
            }
            case 4:
            {
                TileMap.spawnTypes = GameData.spawnTypes4;
                break;
            }
            case 5:
            {
                TileMap.spawnTypes = GameData.spawnTypes5;
                break;
            }
            case 6:
            {
                TileMap.spawnTypes = GameData.spawnTypes6;
                break;
            }
            case 7:
            {
                TileMap.spawnTypes = GameData.spawnTypes7;
                break;
            }
            case 8:
            {
                TileMap.spawnTypes = GameData.spawnTypes8;
                break;
            }
            case 9:
            {
                TileMap.spawnTypes = GameData.spawnTypes9;
                break;
            }
            case 10:
            {
                TileMap.spawnTypes = GameData.spawnTypes10;
                break;
            }
            case 11:
            {
                TileMap.spawnTypes = GameData.spawnTypes11;
                break;
            }
            case 12:
            {
                TileMap.spawnTypes = GameData.spawnTypes12;
                break;
            }
            case 13:
            {
                TileMap.spawnTypes = GameData.spawnTypes13;
                break;
            }
            case 14:
            {
                TileMap.spawnTypes = GameData.spawnTypes14;
                break;
            }
            case 15:
            {
                TileMap.spawnTypes = GameData.spawnTypes15;
                break;
            }
            case 16:
            {
                TileMap.spawnTypes = GameData.spawnTypes16;
                break;
            }
            case 17:
            {
                TileMap.spawnTypes = GameData.spawnTypes17;
                break;
            }
            case 18:
            {
                TileMap.spawnTypes = GameData.spawnTypes18;
                break;
            }
            case 19:
            {
                TileMap.spawnTypes = GameData.spawnTypes19;
                break;
            }
            case 20:
            {
                TileMap.spawnTypes = GameData.spawnTypes20;
                break;
            }
        }
    }

    /**
     * Reads the header of mapdata.map: one count byte, then that many (width, height) byte pairs;
     * any exception leaves mapHeader null, so a later loadMapTiles throws and loadLevel ends
     * quietly.
     */
    private void loadMapHeader() 
    {
        InputStream mapAsset = TileMap.class.getResourceAsStream("/res/mapdata.map");
        try 
        {
            // The count is read as a byte, so the header can describe at most 127 maps.
            byte numberOfMaps = (byte) mapAsset.read();
            this.mapHeader = new byte[numberOfMaps * 2];
            for (int map = 0; map < numberOfMaps; ++map) 
            {
                this.mapHeader[2 * map] = (byte) mapAsset.read();
                this.mapHeader[2 * map + 1] = (byte) mapAsset.read();
            }
            mapAsset.close();
            mapAsset = null;
        } 
        catch (Exception ex) 
        {
        }
    }

    /**
     * Reads the tile and object layers of one map from mapdata.map, applies cell overrides, and
     * spawns actors from marker cells.
     */
    private void loadMapTiles( int level, boolean noSpawns) throws Exception 
    {
        InputStream mapAsset = TileMap.class.getResourceAsStream("/res/mapdata.map");
        // Width is at the even index and height at the odd one; level << 1 and 2 * level are the
        // same index step.
        TileMap.mapWidthTiles = this.mapHeader[level << 1];
        TileMap.mapHeightTiles = this.mapHeader[2 * level + 1];
        TileMap.mapPixelWidth = TileMap.mapWidthTiles * 16;
        TileMap.mapPixelHeight = TileMap.mapHeightTiles * 16;
        TileMap.tileMap = new byte[TileMap.mapHeightTiles][TileMap.mapWidthTiles];
        TileMap.objectMap = new byte[TileMap.mapHeightTiles][TileMap.mapWidthTiles];
        int offsetOfSelectedMap = 0;
        // Each earlier map holds two layers of width * height bytes, so its size counts twice;
        // with maps of 20x15 and 30x10, level 1 starts 2 * 20 * 15 = 600 bytes in.
        for (int map = 1; map <= level; ++map) 
        {
            offsetOfSelectedMap += 2 * this.mapHeader[2 * (map - 1)] * this.mapHeader[2 * (map - 1) + 1];
        }
        // The header takes one count byte plus two bytes per map, so with two maps the skip for
        // level 1 is 600 + 1 + 4 = 605.
        mapAsset.skip(offsetOfSelectedMap + (1 + this.mapHeader.length));

        // 地图数据
        for (int y2 = 0; y2 < TileMap.tileMap.length; ++y2) 
        {
            for (int x2 = 0; x2 < TileMap.tileMap[0].length; ++x2) 
            {
                // The tile layer comes first in row order, width bytes per row.
                TileMap.tileMap[y2][x2] = (byte) mapAsset.read();
            }
        }
        // The spawns below insert into GameScreen.fighters, so it is reset before the object layer is read.
        // Entries are keyed by the cell value, so two cells with the same value leave only the
        // later spawn in GameScreen.fighters.
        GameScreen.fighters = null;
        // A new table drops every actor of the previous map before the spawns below add the new
        // ones.
        GameScreen.fighters = new Hashtable();
        // 地图物品(层数据)
        {
            for (int y = 0; y < TileMap.objectMap.length; ++y)
            {
                for (int x = 0; x < TileMap.objectMap[0].length; ++x) 
                {
                    TileMap.objectMap[y][x] = (byte) mapAsset.read();
                    // 替换地形
                    byte replace = GameScreen.accessCellValue(1, TileMap.mapId, x, y, (byte) 0);
                    if (replace != -1) TileMap.objectMap[y][x] = replace;
                    // 生成或清除对象格
                    if (TileMap.objectMap[y][x] <= -4 && TileMap.objectMap[y][x] > -128)
                    {
                        // When noSpawns is set, or the cell flag is 1, the marker is cleared to 0
                        // and nothing is spawned.
                        if (!noSpawns && GameScreen.accessCellFlag(1, level, TileMap.objectMap[y][x]) != 1) spawnMarker(level, TileMap.objectMap[y][x], x, y, false);
                        else TileMap.objectMap[y][x] = 0;
                    }
                }
            }
        }
        // The file is still open here because both layers come from the same stream, one after the
        // other.
        mapAsset.close();
        mapAsset = null;
        // Level 3 gets a white background, matching the white fill scrollRedraw uses for map 3 and
        // for its empty tiles.
        if (level == 3) 
        {
            this.screenGraphics.setColor(0xFFFFFF);
            this.screenGraphics.setClip(0, 0, 176, 208);
            this.screenGraphics.fillRect(0, 0, 176, 208);
        }
    }

    /**
     * Records the view's top-left corner so the next scrollRedraw can work out how far the view
     * has moved.
     */
    public void setScroll(int left, int top) 
    {
        TileMap.scrollX = left;
        TileMap.scrollY = top;
    }

    /**
     * Converts a pixel position to its cell by dividing by 16, so any point inside a tile writes
     * that tile's overlay.
     */
    public void setOverlayAtPixel(int x, int y, byte value) 
    {
        int row = y / 16;
        int col = x / 16;
        TileMap.objectMap[row][col] = value;
    }

    /**
     * Takes tile coordinates directly, column first, while objectMap is indexed row first.
     */
    public void setOverlayAtTile(int x, int y, byte value) 
    {
        TileMap.objectMap[y][x] = value;
    }

    public void markDirty() 
    {
        this.needsRedraw = true;
    }

    /**
     * x and y are the point to centre the view on; drawDirect draws tiles straight to gfx with two
     * extra rows and columns and skips the buffers, needsRedraw and every actor cell.
     */
    public void render(Graphics gfx, int x, int y, boolean drawDirect) 
    {
        // Nothing is drawn until the shared image cache is loaded, and scrollX and scrollY stay
        // unchanged.
        if (GameScreen.cachedImages == null) return;
        // The four clamps keep the 176x208 view inside the map, since 104 and 88 are half the view
        // height and width; on a 480 px wide map, x = 20 becomes 88 (left edge 0) and x = 470
        // becomes 392 (left edge 304).
        if (y < 104) 
        {
            y = 104;
        }
        if (y > TileMap.mapPixelHeight - 104) 
        {
            y = TileMap.mapPixelHeight - 104;
        }
        if (x < 88) 
        {
            x = 88;
        }
        if (x > TileMap.mapPixelWidth - 88) 
        {
            x = TileMap.mapPixelWidth - 88;
        }
        // A map no wider than 88 px is centred on half its width instead, and the height check
        // below uses the same 88 limit.
        if (TileMap.mapPixelWidth <= 88) 
        {
            x = TileMap.mapPixelWidth >>> 1;
        }
        if (TileMap.mapPixelHeight <= 88) 
        {
            y = TileMap.mapPixelHeight >>> 1;
        }
        // Pixel offset of the view's top-left corner within the map.
        final int viewLeftPx = x - 88;
        final int viewTopPx = y - 104;
        // Whole tiles before the view plus a leftover offset; a left edge of 37 px gives startCol
        // 2 and remX 5, so column 2 is drawn at x = -5.
        final int startRow = viewTopPx / 16;
        final int startCol = viewLeftPx / 16;
        final int remX = viewLeftPx % 16;
        final int remY = viewTopPx % 16;
        // 12 columns and 14 rows cover the view even when it is not tile-aligned.
        int endCol = startCol + this.viewCols;
        int endRow = startRow + this.viewRows;
        // A full redraw paints every visible tile into screenBuffer; the cells with tile id 0 are
        // skipped and keep whatever the buffer held, which after loadLevel is the cleared
        // background.
        if (this.needsRedraw) 
        {
            if (drawDirect) 
            {
                endCol += 2;
                endRow += 2;
            }
            for (int row2 = startRow; row2 < endRow; ++row2) 
            {
                if (row2 < TileMap.mapHeightTiles) 
                {
                    for (int col2 = startCol; col2 < endCol; ++col2) 
                    {
                        if (col2 < TileMap.mapWidthTiles) 
                        {
                            final int drawX = (col2 - startCol << 4) - remX;
                            final int drawY = (row2 - startRow << 4) - remY;
                            if (TileMap.tileMap[row2][col2] != 0) 
                            {
                                final byte tileId = TileMap.tileMap[row2][col2];
                                final short clip = TileMap.mapIndex[tileId - 1 << 1];
                                short flag = 0;
                                if (GameData.clips[clip].length == 6) 
                                {
                                    flag = GameData.clips[clip][5];
                                }
                                if (drawDirect) 
                                {
                                    GameData.drawImageRegion(gfx, GameScreen.cachedImages[GameData.clips[clip][0]], GameData.clips[clip][1], GameData.clips[clip][2], 16, 16, drawX, drawY, 0, flag);
                                }
                                else 
                                {
                                    GameData.drawImageRegion(this.screenGraphics, GameScreen.cachedImages[GameData.clips[clip][0]], GameData.clips[clip][1], GameData.clips[clip][2], 16, 16, drawX, drawY, 0, flag);
                                }
                            }
                        }
                    }
                }
            }
            // Only a buffered full redraw clears needsRedraw; the frame then goes screenBuffer to
            // backBuffer to gfx, so backBuffer holds this frame for the next scrollRedraw.
            if (!drawDirect) 
            {
                this.needsRedraw = false;
                this.backGraphics.drawImage(this.screenBuffer, 0, 0, 0);
                gfx.drawImage(this.backBuffer, 0, 0, 0);
            }
        } 
        else
        {
            // When nothing is marked dirty, the tiles are rebuilt from the shifted previous frame
            // plus the new edge strip, then copied the same way as a full redraw.
            this.scrollRedraw(viewLeftPx, viewTopPx, startCol, startRow, remX, remY, GameScreen.cachedImages);
            this.backGraphics.drawImage(this.screenBuffer, 0, 0, 0);
            gfx.drawImage(this.backBuffer, 0, 0, 0);
        }
        // Must come after the tile pass, because scrollRedraw compares against the previous view
        // before it is replaced here.
        this.setScroll(viewLeftPx, viewTopPx);
        // The object pass reaches ten tiles past each edge, so a sprite or actor whose cell is off
        // screen but whose image reaches into view is still drawn.
        endCol += 10;
        endRow += 10;
        for (int row = startRow - 10; row < endRow; ++row) 
        {
            if (row >= 0) 
            {
                if (row >= TileMap.mapHeightTiles) 
                {
                    break;
                }
                for (int col = startCol - 10; col < endCol; ++col) 
                {
                    if (col >= 0) 
                    {
                        if (col >= TileMap.mapWidthTiles) 
                        {
                            break;
                        }
                        // The extra 8 px puts the anchor at the cell centre; drawSprite then
                        // centres each part on it.
                        final int drawX = (col - startCol << 4) - remX + 8;
                        final int drawY = (row - startRow << 4) - remY + 8;
                        // Positive cells are static sprites drawn through spriteFrames, using the
                        // value minus one as the sprite index.
                        if (TileMap.objectMap[row][col] > 0) 
                        {
                            this.drawSprite(gfx, GameScreen.cachedImages, drawX, drawY, TileMap.objectMap[row][col] - 1);
                            // On map 12, cells with value 10 also play an effect, split into three
                            // column bands: 28 and up, 13 to 27, and below 13, each switched on by
                            // its own flag.
                            if (TileMap.mapId == 12 && TileMap.objectMap[row][col] == 10) 
                            {
                                final int index = GameData.animationIndex(0, 15, 2, GameData.frameCount(0) - 1);
                                if (GameData.flags[3] && 28 <= col) 
                                {
                                    this.effectFrames[0] = GameData.drawAnimated(gfx, 0, index, drawX, drawY, this.effectFrames[0]);
                                    // The timer drops once for each matching cell drawn per frame,
                                    // so with three such cells in a band a timer starting at 300
                                    // runs out after about 100 frames and its flag is cleared.
                                    --this.effectTimers[0];
                                    if (this.effectTimers[0] < 0) 
                                    {
                                        GameData.flags[3] = false;
                                    }
                                }
                                if (GameData.flags[4] && 13 <= col && col < 28) 
                                {
                                    this.effectFrames[1] = GameData.drawAnimated(gfx, 0, index, drawX, drawY, this.effectFrames[1]);
                                    --this.effectTimers[1];
                                    if (this.effectTimers[1] < 0) 
                                    {
                                        GameData.flags[4] = false;
                                    }
                                }
                                if (GameData.flags[5] && col < 13) 
                                {
                                    this.effectFrames[2] = GameData.drawAnimated(gfx, 0, index, drawX, drawY, this.effectFrames[2]);
                                    --this.effectTimers[2];
                                    if (this.effectTimers[2] < 0) 
                                    {
                                        GameData.flags[5] = false;
                                    }
                                }
                            }
                        } 
                        else if (!drawDirect && TileMap.objectMap[row][col] != 0) 
                        {
                            if (TileMap.objectMap[row][col] == -1) 
                            {
                                // Actors are drawn at their own pixel positions minus the view
                                // corner, not at the cell centre, so the marker cell only decides
                                // when they are drawn.
                                final int pX = GameScreen.player.attrs[1] - viewLeftPx;
                                final int pY = GameScreen.player.attrs[2] - viewTopPx;
                                GameScreen.player.render(gfx, pX, pY);
                            } 
                            else if (TileMap.objectMap[row][col] != -128) 
                            {
                                // The key is the decimal string of the cell value, the same form
                                // spawnEnemy and spawnTownsperson use when they register the
                                // actor.
                                final String id = String.valueOf(TileMap.objectMap[row][col]);
                                final Fighter fighter = (Fighter)GameScreen.fighters.get(id);
                                if (fighter != null) 
                                {
                                    final int pX = fighter.attrs[1] - viewLeftPx;
                                    final int pY2 = fighter.attrs[2] - viewTopPx;
                                    fighter.render(gfx, pX, pY2);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws every part of frame 0 of one sprite, each centred on (x + offsetX, y + offsetY) using
     * the clip's own width and height.
     */
    private void drawSprite(final Graphics g, final Image[] cachedImages, final int x, final int y, final int tileId) 
    {
        // Parts are triples of shorts, so a frame of length 6 has two parts.
        int partCount = TileMap.spriteFrames[tileId][0].length / 3;
        if (partCount == 0) 
        {
            partCount = 1;
        }
        for (int i = 0; i < partCount; ++i) 
        {
            short clipId = TileMap.spriteFrames[tileId][0][i * 3];
            short offsetX = TileMap.spriteFrames[tileId][0][i * 3 + 1];
            short offsetY = TileMap.spriteFrames[tileId][0][i * 3 + 2];
            short flag = 0;
            if (GameData.clips[clipId].length == 6) 
            {
                flag = GameData.clips[clipId][5];
            }
            // Half the clip size is subtracted so the part is centred; a 24 px wide clip with
            // offset 0 at x = 100 is drawn from x = 88.
            GameData.drawImageRegion(g, GameScreen.cachedImages[GameData.clips[clipId][0]], GameData.clips[clipId][1], GameData.clips[clipId][2], GameData.clips[clipId][3], GameData.clips[clipId][4], x + offsetX - (GameData.clips[clipId][3] >> 1), y + offsetY - (GameData.clips[clipId][4] >> 1), 0, flag);
        }
    }

    /**
     * The view moved by (dx, dy) since the last frame. The screen is cleared to the background
     * (white on map 3, black elsewhere). Then a two-tile strip is drawn on the entering edge, and the
     * previous frame is drawn over it shifted by (-dx, -dy). Only the exposed edge of the strip
     * stays visible, so each move must stay within two tiles.
     */
    public void scrollRedraw(final int viewLeftPx, final int viewTopPx, final int startCol, final int startRow, final int remX, final int remY, final Image[] cachedImages) 
    {
        // Positive dx means the view moved right since the last frame; both deltas are in pixels.
        final int dx = viewLeftPx - TileMap.scrollX;
        final int dy = viewTopPx - TileMap.scrollY;
        int colOffset = 0;
        int rowOffset = 0;
        int clipX = 0;
        int clipY = 0;
        // The buffer is filled with the background before the strip is drawn, so any area that
        // neither the strip nor the shifted frame covers shows the background colour.
        this.screenGraphics.setColor((TileMap.mapId == 3) ? 0xFFFFFF : 0);
        this.screenGraphics.setClip(clipX, clipY, 176, 208);
        this.screenGraphics.fillRect(clipX, clipY, 176, 208);
        if (dx != 0 || dy != 0) {
            // Moving right redraws columns startCol + 10 and startCol + 11, the last two of the 12
            // view columns; with startCol 5 that is map columns 15 and 16.
            if (dx > 0) {
                for (int row = startRow + rowOffset; row < startRow + this.viewRows && row < TileMap.mapHeightTiles; ++row) 
                {
                    // Empty cells in the strip are painted with the background, so they cannot
                    // show pixels from the earlier fill.
                    for (int col = startCol + 10 + colOffset; col < startCol + this.viewCols && col < TileMap.mapWidthTiles; ++col) 
                    {
                        final int drawX = (col - startCol << 4) - remX;
                        final int drawY = (row - startRow << 4) - remY;
                        if (TileMap.tileMap[row][col] != 0) 
                        {
                            final byte tileId = TileMap.tileMap[row][col];
                            this.drawTile(this.screenGraphics, cachedImages, tileId, drawX, drawY);
                        } 
                        else 
                        {
                            this.screenGraphics.setColor((TileMap.mapId == 3) ? 0xFFFFFF : 0);
                            this.screenGraphics.fillRect(drawX, drawY, 16, 16);
                        }
                    }
                }
            } 
            else if (dx < 0) 
            {
                for (int row = startRow + rowOffset; row < startRow + this.viewRows && row < TileMap.mapHeightTiles; ++row) 
                {
                    // Moving left redraws the first two columns, since viewCols - 10 is 2.
                    for (int col = startCol + colOffset; col < startCol + this.viewCols - 10 && col < TileMap.mapWidthTiles; ++col) 
                    {
                        final int drawX = (col - startCol << 4) - remX;
                        final int drawY = (row - startRow << 4) - remY;
                        if (TileMap.tileMap[row][col] != 0) 
                        {
                            final byte tileId = TileMap.tileMap[row][col];
                            this.drawTile(this.screenGraphics, cachedImages, tileId, drawX, drawY);
                        } 
                        else 
                        {
                            this.screenGraphics.setColor((TileMap.mapId == 3) ? 0xFFFFFF : 0);
                            this.screenGraphics.fillRect(drawX, drawY, 16, 16);
                        }
                    }
                }
            }
            if (dy > 0) 
            {
                // Moving down redraws rows startRow + 12 and startRow + 13, the last two of the 14
                // view rows; both a column strip and a row strip are drawn on a diagonal move.
                for (int row = startRow + 12 + rowOffset; row < startRow + this.viewRows && row < TileMap.mapHeightTiles; ++row) 
                {
                    for (int col = startCol + colOffset; col < startCol + this.viewCols && col < TileMap.mapWidthTiles; ++col) 
                    {
                        final int drawX = (col - startCol << 4) - remX;
                        final int drawY = (row - startRow << 4) - remY;
                        if (TileMap.tileMap[row][col] != 0) 
                        {
                            final byte tileId = TileMap.tileMap[row][col];
                            this.drawTile(this.screenGraphics, cachedImages, tileId, drawX, drawY);
                        } 
                        else 
                        {
                            this.screenGraphics.setColor((TileMap.mapId == 3) ? 0xFFFFFF : 0);
                            this.screenGraphics.fillRect(drawX, drawY, 16, 16);
                        }
                    }
                }
            } 
            else if (dy < 0) 
            {
                // Moving up redraws the first two rows, since viewRows - 12 is 2.
                for (int row = startRow + rowOffset; row < startRow + this.viewRows - 12 && row < TileMap.mapHeightTiles; ++row) 
                {
                    for (int col = startCol + colOffset; col < startCol + this.viewCols && col < TileMap.mapWidthTiles; ++col) 
                    {
                        final int drawX = (col - startCol << 4) - remX;
                        final int drawY = (row - startRow << 4) - remY;
                        if (TileMap.tileMap[row][col] != 0) 
                        {
                            final byte tileId = TileMap.tileMap[row][col];
                            this.drawTile(this.screenGraphics, cachedImages, tileId, drawX, drawY);
                        } 
                        else 
                        {
                            this.screenGraphics.setColor((TileMap.mapId == 3) ? 0xFFFFFF : 0);
                            this.screenGraphics.fillRect(drawX, drawY, 16, 16);
                        }
                    }
                }
            }
        }
        // The clip is set to the whole buffer again so the copy below can cover it completely.
        this.screenGraphics.setClip(clipX, clipY, 176, 208);
        // The previous frame moves against the scroll; with dx = 3 it lands 3 px further left,
        // leaving the rightmost 3 px showing the new strip. With no movement the old frame is
        // copied back unchanged.
        this.screenGraphics.drawImage(this.backBuffer, -dx, -dy, 0);
    }
}
