import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    public static int[][] tileGrid;

    private static int[] eventQueue = new int[1];

    public static int eventCount; // 当前队列中的事件数量
    
    private static int[] eventArgs = new int[1];

    /**
     * Width and height of one map tile in pixels.
     */
    private static final int BOARD_PIXEL_STEP = 24;
    
    private static boolean loaded;

    private static boolean started;

    private static byte[][][] byteTables;

    private static int[] intTable;

    // Trailing IEND chunk of a PNG file
    public static byte[] pngEndChunk;

    private static int backgroundColor;

    private static boolean finished;

    private static Graphics backBuffer;

    private static short[][] shortTable;

    private static short cursorX3;

    private static short cursorY3;

    private static boolean toggled;

    private static short tileOffset;

    // Tile patterns: each entry packs column (bits 0-7), row (bits 8-15) and tile value (bits 16+)
    private static int[][] bonusTable;

    private static short[] cellTypes;

    private static byte mapRows;

    private static byte mapCols;

    public static int boardOriginX;

    public static int boardOriginY;

    private static boolean drawing;

    private static int currentTrack;

    private static int currentSoundId;

    private static Player[] players;

    private static boolean[] playerLoaded;

    // Usage count of each player; the player is closed when it drops to zero
    private static byte[] flagBytes;

    private static int lastMusicId;

    private static boolean active2;

    private static final int MESSAGE_TOTAL = 317;

    private static String[] messages;

    private static int lineHeightMarker;

    private static short[][][] levelData;

    private static short cursorX4;

    private static short[] cursorRowA;

    private static short[] backTargets;

    private static short[][] currentScript;

    private static int currentScriptId;

    private static int focusCount;

    private static boolean actionAReady;

    private static boolean actionBReady;

    private static int lastKey;

    public static GameCanvas instance;

    private static int gameState;

    private static boolean enabled;

    private static boolean paused2;

    private static Random random;

    private static boolean active3;

    private static byte[] levelLocks;

    private static int levelIndex;

    private static int frameCounter;

    private static int amount;

    private static int quota;

    private static int extent;

    private static int margin;

    private static int spacing;

    private static int limit;

    private static int total;

    private static boolean animLooping;

    private static boolean busy2;

    private static boolean hasSaved;

    private static byte cursorDelta;

    private static boolean dialogOpen;

    private static boolean overlayShown;

    private static boolean popupShown;

    private static boolean refreshPending;

    private static boolean skipPending;

    private static boolean firstFrame;

    public static final Font font;

    public static final int charWidthPlaceholder;

    static 
    {
        loaded = false;
        started = false;
        pngEndChunk = new byte[] {
            0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
        };
        finished = false;
        shortTable = new short[30][4];
        currentTrack = -1;
        currentSoundId = -1;
        // The player id indexes all three arrays and must be between 0 and 20.
        players = new Player[21];
        playerLoaded = new boolean[21];
        flagBytes = new byte[21];
        // -1 means that no track, sound or music is current.
        lastMusicId = -1;
        active2 = false;
        lastKey = -1;
        enabled = true;
        paused2 = false;
        active3 = false;
        levelLocks = new byte[] {
            0, 1, 1, 1, 1, 1, 1, 1, 1, 1
        };
        skipPending = false;
        firstFrame = true;
        // Proportional face, plain style, small size.
        font = Font.getFont(64, 0, 8);
        // This is the right-hand margin used when wrapping: the width of one character plus 2
        // pixels.
        charWidthPlaceholder = font.stringWidth(new String(new char[] {
            '\u8861'
        })) + 2;
    }

    private static final void drawTileLayer(Graphics g, int clipX, int clipY, int clipW, int clipH, int worldStartX, int worldStartY)
    {
        // Tiles are 24 pixels and drawn from their top-left corner. A tile that starts up to 24
        // pixels left of or above the clip still reaches into it.
        int minX = clipX - BOARD_PIXEL_STEP;
        int minY = clipY - BOARD_PIXEL_STEP;
        int maxX = clipX + clipW;
        int maxY = clipY + clipH;

        drawing = true;
        g.setColor(backgroundColor);
        g.setClip(clipX, clipY, clipW, clipH);
        g.fillRect(clipX, clipY, clipW, clipH);
        // The origin is set one step back because px and py advance before each tile is drawn. As
        // a result, the first column lands at worldStartX + boardOriginX.
        int originX = worldStartX + boardOriginX - BOARD_PIXEL_STEP;
        int originY = worldStartY + boardOriginY - BOARD_PIXEL_STEP;
        
        int startCol = 0;
        int startRow = 0;
        if (startCol < 0) {
            startCol = 0;
        }

        if (startRow < 0) {
            startRow = 0;
        }
        
        int px = originX + BOARD_PIXEL_STEP * startCol;
        for(int tx = startCol; tx < mapCols; tx++) {
            px += BOARD_PIXEL_STEP;
            int py = originY;
            
            for(int ty = startRow; ty < mapRows; ty++) {
                py += BOARD_PIXEL_STEP;
                // Past the right edge no further column can be visible, so both loops end. Past
                // the bottom edge, only this column ends.
                if(px > maxX) {

                    ty = mapRows;
                    tx = mapCols;
                }
                else if(py > maxY)
                {
                    ty = mapRows;
                } else if(px >= minX && py >= minY) {

                    // Only the low byte of a cell is the tile that gets drawn.
                    drawTile(px, py, cellTypes[(tx * mapRows) + ty] & 0xff, clipX, clipY, clipW, clipH, g);
                }
            }
        }

        drawing = false;
    }
    
    private static final void loadLevel(int mapID, int levelID)
    {
        String levelData = (new StringBuffer()).append("/m").append(mapID).append("").toString(), 
            tilemapData = (new StringBuffer()).append("/ts").append(mapID).append("").toString();
        try
        {
            Class levelResource = Class.forName("M"), tilemapResource = Class.forName("M");

            // The level file holds a leading byte, the map tiles, the objects, and then an
            // unsigned count of 16-bit entries, in that order.
            DataInputStream levelStream = new DataInputStream(levelResource.getResourceAsStream(levelData));
            byte mapKey = levelStream.readByte();
            readMapTiles(levelStream);
            short collisionData[] = null;
            readObjects(levelStream, levelID, true);
            collisionData = new short[levelStream.readUnsignedByte()];
            for(int i = 0; i < collisionData.length; i++)
            {
                collisionData[i] = levelStream.readShort();
            }

            applyLevelEntries(collisionData);
            levelStream.close();
            levelStream = null;
            loadTileInfo();
            // Both the level's tile overlay and the shared /bt table start with one byte that is
            // read and not used.
            DataInputStream tileOverlayStream = new DataInputStream(tilemapResource.getResourceAsStream(tilemapData));
            mapKey = tileOverlayStream.readByte();
            DataInputStream tilemapStream = new DataInputStream(tilemapResource.getResourceAsStream("/bt"));
            mapKey = tilemapStream.readByte();
            readTileTable(tileOverlayStream, tilemapStream);
            tilemapStream.close();
            tilemapStream = null;
            tileOverlayStream.close();
            tileOverlayStream = null;
            requestRecenter();
            return;
        }
        catch(ClassNotFoundException classnotfoundexception)
        {

            // On a failure the level is left partly loaded.
            return;
        }
        catch(IOException ioexception)
        {

            return;
        }
    }
    
    private static final void resetMapState()
    {
        mapRows = 0;
        mapCols = 0;
        backgroundColor = 0;
        clearImages();
        cellTypes = null;
        unloadMenuImages();
    }
    
    private static final void readObjects(DataInputStream reader, int levelKey, boolean collectBonus)
    {
        int objectCount;
        short objectInfo;

        try
        {
            objectCount = reader.readUnsignedByte();
            for(int listIndex = 0; listIndex < objectCount; listIndex++)
            {
                objectInfo = reader.readShort();
                // Each object is a short with its type in the high byte and its stage in the low
                // byte, followed by signed x and y bytes. loadStream must read exactly the rest of
                // the object, or every later object is misread.
                int objectType = objectInfo >> 8 & 255;
                int stage = objectInfo & 255;
                short xPos = (short)reader.readByte();
                short yPos = (short)reader.readByte();
                loadStream(objectType, stage, xPos, yPos, reader, levelKey, collectBonus);
            }
        }
        catch(IOException ioexception) { }
    }
    
    private static final void readMapTiles(DataInputStream reader)
    {

        int col;
        int row;

        try
        {
            // The file gives columns before rows, each as a signed byte.
            mapCols = reader.readByte();
            mapRows = reader.readByte();
            backgroundColor = 0;
            for(int colorIndex = 0; colorIndex < 3; colorIndex++)
            {
                // Three bytes build 0xRRGGBB; for example, bytes 0x10, 0x20 and 0x30 give
                // 0x102030.
                backgroundColor <<= 8;
                backgroundColor += reader.readByte() & 255;
            }

            // A cell sits at col*mapRows + row, the same layout that setTile and drawTileLayer
            // use.
            cellTypes = new short[mapRows * mapCols];
            for(col = 0; col < mapCols; col++)
            {
                for(row = 0; row < mapRows; row++)
                {
                    // Tiles are stored column by column with rows flipped, so the file's first row
                    // lands at index mapRows-1. Each tile takes two bytes in the file; only the
                    // first, read unsigned, is kept.
                    cellTypes[(col * mapRows) + (mapRows - row - 1)] = (short)((cellTypes[(col * mapRows) + (mapRows - row - 1)] & 0xff00) + (short)reader.readUnsignedByte());
                    reader.readByte();
                }

            }

        }
        catch(IOException ioexception) { }
    }
    
    private static final void setTile(int tx, int ty, int mc, boolean windex)
    {

        if(windex)
        {
            // The high byte of the cell is kept. windex adds tileOffset to the new value before it
            // is stored.
            cellTypes[(tx * mapRows) + ty] = (short)((cellTypes[(tx * mapRows) + ty] & 0xff00) + (short)(mc + tileOffset));

        }
        else
        {
            cellTypes[(tx * mapRows) + ty] = (short)((cellTypes[(tx * mapRows) + ty] & 0xff00) + (short)mc);
        }
    }
    
    private static final void loadCollisionData(String collisionFile)
    {

        try
        {
            Class collisionResource = Class.forName("M");
            DataInputStream collisionStream = new DataInputStream(collisionResource.getResourceAsStream(collisionFile));
            byte collisionGroups = collisionStream.readByte();
            bonusTable = new int[collisionGroups][];
            for(int groupIndex = 0; groupIndex < collisionGroups; groupIndex++)
            {
                byte entryCount = collisionStream.readByte();
                bonusTable[groupIndex] = new int[entryCount];
                for(int entryIndex = 0; entryIndex < entryCount; entryIndex++)
                {
                    // Each entry reads three signed bytes in order: column, row and tile value.
                    bonusTable[groupIndex][entryIndex] = (bonusTable[groupIndex][entryIndex] & ~0xff) + collisionStream.readByte();
                    // The row byte is negated before it is packed.
                    bonusTable[groupIndex][entryIndex] = (bonusTable[groupIndex][entryIndex] & ~0xff00) + ((byte)-collisionStream.readByte() << 8);
                    bonusTable[groupIndex][entryIndex] = (bonusTable[groupIndex][entryIndex] & 0xffff) + (collisionStream.readByte() << 16);
                }

            }

            collisionStream.close();
            collisionStream = null;
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            return;
        }
        catch(IOException ioexception)
        {
            return;
        }
    }
    
    private static final void applyCollision(int dataIndex, int offsetX, int offsetY)
    {

        for(int entryIndex = 0; entryIndex < bonusTable[dataIndex].length; entryIndex++)
        {

            // Stamps pattern dataIndex onto the map, shifted by offsetX and offsetY, with
            // tileOffset added to each value. Every shifted cell must lie inside the map.
            setTile((bonusTable[dataIndex][entryIndex] & 255) + offsetX, (
                bonusTable[dataIndex][entryIndex] >>> 8 & 255) + offsetY, 
                bonusTable[dataIndex][entryIndex] >>> 16 & 0xffff, true);
        }

    }
    
    private static final void playMidi(int playerId, String midiFile, boolean priority)
    {
        loadPlayer(playerId, midiFile, "audio/midi", false, priority);
    }
    
    private static final void releasePlayer(int playerId)
    {
        if(flagBytes[playerId] > 0)
        {

            // Players are reference counted: each loadPlayer adds one use, and the player is
            // closed only when the last use is released.
            flagBytes[playerId]--;
            if(flagBytes[playerId] == 0)
            {
                try
                {
                    players[playerId].close();
                    players[playerId] = null;
                }
                catch(Exception exception) { }
                playerLoaded[playerId] = false;
            } if(playerId == currentTrack)
            {

                // The track and sound markers are cleared on every release, even when other uses
                // keep the player open.
                currentTrack = -1;
            } else if(currentSoundId == playerId)
            {

                currentSoundId = -1;
            }
        }
    }
    
    private static final void releaseAllPlayers()
    {
        for(int playerId = 0; playerId < players.length; playerId++)
        {
            if(players[playerId] != null)
            {
                // The count is forced to 1 so that a single release closes the player, however
                // many uses were outstanding.
                flagBytes[playerId] = 1;
                stopPlayerKeepLoaded(playerId);
                releasePlayer(playerId);
                players[playerId] = null;
            }
        }

        currentTrack = -1;
        currentSoundId = -1;
    }
    
    private static final void startPlayer(int playerId)
    {
        // -1 means no sound, and the id recorded as the current music is not restarted.
        if(playerId == -1 || playerId == lastMusicId || players[playerId] == null)
        {
            return;
        }

        // 400 is Player.STARTED, so start is only called on a player that is not already running.
        if(players[playerId].getState() != 400)
        {
            try
            {
                players[playerId].start();
            }
            catch(Exception exception) { }
        }

        // The flag is set even if start threw, so moveActor, confirmAction and backAction play no
        // further key sound until stopPlayer clears it.
        active2 = true;
    }
    
    private static final void pausePlayer(int playerId)
    {
        try
        {
            players[playerId].stop();
        }
        catch(Exception exception) { }
    }
    
    private static final void restartPlayer(int playerId)
    {
        try
        {
            players[playerId].start();
        }
        catch(Exception exception) { }
    }
    
    private static final void stopPlayerKeepLoaded(int playerId)
    {
        stopPlayer(playerId, false);
    }

    private static final void stopPlayer(int playerId, boolean releaseNative)
    {
        try
        {
            if(players[playerId] != null)
            {
                players[playerId].stop();
            }

            if(releaseNative)
            {
                players[playerId].deallocate();
            }
        }
        catch(Exception exception) { }

        lastMusicId = -1;
        active2 = false;
    }

    private static final void loadPlayer(int playerId, String resourcePath, String contentType, boolean releaseNative, boolean keepLoaded)
    {
        try
        {
            // A player already in use is not created again; only its use count grows. Any
            // exception leaves the count unchanged.
            if(flagBytes[playerId] == 0)
            {
                playerLoaded[playerId] = keepLoaded;
                Class playerClass = Class.forName("M").getClass();
                InputStream stream = playerClass.getResourceAsStream(resourcePath);
                players[playerId] = Manager.createPlayer(stream, contentType);
                players[playerId].realize();
                // 200 is Player.REALIZED; the loop yields until realize has taken effect, and only
                // then is the volume control queried.
                while(players[playerId].getState() != 200)
                {
                    Thread.currentThread();
                    Thread.yield();
                }
                ((VolumeControl)players[playerId].getControl("VolumeControl")).setLevel(100);

                // Events go to the shared instance, so instance must be set before any player is
                // loaded.
                players[playerId].addPlayerListener(instance);
            }

            flagBytes[playerId]++;
            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }
    
    private static final void initTexts()
    {

        // Slots stay null until loadTexts fills them, and every index in /P0 must be below
        // MESSAGE_TOTAL.
        messages = new String[MESSAGE_TOTAL];
    }

    private static final String readUtfString(DataInputStream reader)
    {
        String text = null;
        try
        {
            text = reader.readUTF();
        }
        catch(IOException ioexception) { }

        return text;
    }
    
    private static final void loadTexts(int stringId)
    {
        try
        {
            // /P0 starts with a table of shorts, one per group. The entry for stringId is an
            // offset counted from just after that entry: stringId 3 reads bytes 6 and 7, then
            // skips that many bytes from byte 8. At that point a start index and a count come
            // before the UTF strings.
            DataInputStream reader = new DataInputStream(Class.forName("M").getResourceAsStream("/P0"));
            reader.skip(stringId * 2);
            reader.skip(reader.readShort());
            short stringCount = 0;
            int stringIndex = 0;
            try
            {
                stringIndex = reader.readShort();
                stringCount = reader.readShort();
            }
            catch(IOException e) { }

            for(int i = 0; i < stringCount; i++)
            {
                // A '^' in the stored text marks a line break.
                messages[stringIndex] = readUtfString(reader).replace('^', '\n');
                stringIndex++;
            }

            reader.close();
            reader = null;
        }
        catch(Exception exception) { }
    }
    
    private static final int getTextLineCount(int stringId, int maxWidth)
    {
        String text = messages[stringId];
        int startCharIndex = 0;
        int textLength = text.length();
        int lines = 1;

        // A line ends when its width reaches maxWidth minus the margin, or at a newline. The count
        // is the number of breaks plus one, so empty text counts as one line.
        for (int i = 1; i <= textLength; i++)
        {
            String substring = text.substring(startCharIndex, i);
            int substringWidth = font.stringWidth(substring);
            if ((substringWidth >= maxWidth - charWidthPlaceholder) || text.charAt(i - 1) == '\n')
            {
                lines++;
                startCharIndex = i;
            }
        }

        return lines;
    }

    private static final void drawText(Graphics g, int stringId, int x, int y, int anchor)
    {
        String text = fillPlaceholders(messages[stringId], stringId);
        drawTextRange(g, text, 0, text.length(), x, y, anchor);
    }
    
    private static final void drawTextRange(Graphics g, String text, int beginIndex, int endIndex, int x, int y, int anchor)
    {
        String substring = text.substring(beginIndex, endIndex);
        drawOutlinedText(g, substring, x, y, anchor);
    }
    
    private static final boolean drawWrappedText(Graphics g, int id, int x, int y, int viewW, int topLines, int heightLimit, int anchor) {
        lineHeightMarker = 0;
        String text = fillPlaceholders(messages[id], id);
        int horiAllign = x;
        // The first topLines lines are laid out above y and skipped, which scrolls the text;
        // drawing starts once lineY reaches y.
        int lineY = y - topLines * (getLineHeight() + 3);
        int lineHeight = getLineHeight() + 3;
        int lineCount = 0;
        // Bit 1 is Graphics.HCENTER and bit 8 is Graphics.RIGHT. x moves to the centre or right
        // edge of the view so that drawTextRange can anchor there.
        if ((anchor & 0x1) != 0) {
            horiAllign += viewW >> 1;
        } else if ((anchor & 0x8) != 0) {
            horiAllign += viewW;
        }
        
        int currentIndex = 0;
        int prevIndex = 0;
        int segmentWidth = 0;
        while (currentIndex < text.length()) {
            if (prevIndex < currentIndex)
            {
                int segmentStart = prevIndex;
                int segmentEnd = currentIndex - prevIndex;
                segmentWidth = font.substringWidth(text, segmentStart, segmentEnd);
            } else
            {
                segmentWidth = 0;
            }
            
            // The character at currentIndex starts the next line; a newline is consumed and not
            // drawn.
            if (segmentWidth >= viewW - charWidthPlaceholder || text.charAt(currentIndex) == '\n') {
                
                if (lineY >= y)
                {
                    lineCount++;
                    drawTextRange(g, text, prevIndex, currentIndex, horiAllign, lineY, anchor);
                }
                int tempIndex = currentIndex;
                if (text.charAt(currentIndex) == '\n')
                {
                    tempIndex++;
                }
                prevIndex = tempIndex;
                currentIndex = tempIndex;
                segmentWidth = 0;
                lineY += lineHeight;
                // false means the text did not fit and more remains below.
                if (lineY + lineHeight > y + heightLimit)
                {
                    return false;
                }
            }
            else
            {
                currentIndex++;
            }
        }
        
        // The last line has no break after it, so it is drawn here.
        if (currentIndex != prevIndex && lineY >= y) {
            drawTextRange(g, text, prevIndex, currentIndex, horiAllign, lineY, anchor);
        }
        return true;
    }

    // Moves the focus to the next enabled command; lastKey remembers the start to stop after a full cycle
    private static final void advanceScriptCursor(int direction)
    {
        // lastKey holds the index the search started from; -1 means no search is in progress.
        if(lastKey == -1)
        {
            lastKey = focusCount;
        }

        focusCount += direction;
        // Focus wraps both ways. With 5 commands, focus 4 plus 1 gives 0, and focus 0 minus 1
        // gives -1, which is lifted to 4.
        focusCount %= currentScript.length;
        if(focusCount < 0)
        {
            focusCount += currentScript.length;
        }
        // levelLocks holds one byte per command id. Commands whose byte is 0 cannot take focus and
        // are skipped.
        if(levelLocks[currentScript[focusCount][0]] == 0)
        {
            if(lastKey == focusCount)
            {
                // After a full cycle with no focusable command, the search runs once more with
                // direction 0 and then stops where it began.
                if(direction == 0)
                {
                    lastKey = -1;
                    return;
                }
                direction = 0;
            }
            advanceScriptCursor(direction);
        }

        lastKey = -1;
    }
    
    private static final void loadScript(int scriptId)
    {
        readScript((new StringBuffer()).append("mn").append(scriptId).toString());
    }
    
    /**
     * A script file holds a count of scripts. Each script has a back target and a command count,
     * and each command has an id, an argument count and the arguments. Commands are stored as [id,
     * 0, args...].
     */
    private static final void readScript(String scriptFile)
    {
        try
        {
            Class scriptResource = Class.forName("M");
            // The name has no leading slash, so it resolves relative to M's package.
            DataInputStream reader = new DataInputStream(scriptResource.getResourceAsStream(scriptFile));
            short totalScripts = reader.readShort();
            levelData = new short[totalScripts][][];
            backTargets = new short[totalScripts];
            // The history starts empty: -1 marks an unused slot, and a cursorX4 of -1 means there
            // is no current entry.
            cursorX4 = -1;
            cursorRowA = new short[8];
            for(int slotIndex = 0; slotIndex < 8; slotIndex++)
            {
                cursorRowA[slotIndex] = -1;

            }

            int blockCount = 0;
            int commandCount = 0;
            for(int scriptIndex = 0; scriptIndex < totalScripts; scriptIndex++)
            {
                backTargets[scriptIndex] = reader.readShort();
                short totalCommands = reader.readShort();
                blockCount += totalCommands;
                levelData[scriptIndex] = new short[totalCommands][];
                for(int commandIndex = 0; commandIndex < totalCommands; commandIndex++)
                {
                    short commandId = reader.readShort();
                    short argCount = reader.readShort();
                    commandCount += 2 + argCount;
                    levelData[scriptIndex][commandIndex] = new short[2 + argCount];
                    levelData[scriptIndex][commandIndex][0] = commandId;
                    levelData[scriptIndex][commandIndex][1] = 0;
                    for(int argIndex = 2; argIndex < 2 + argCount; argIndex++)
                    {
                        levelData[scriptIndex][commandIndex][argIndex] = reader.readShort();
                    }

                }

            }

            reader.close();
            reader = null;
        }
        catch(Exception exception) { }
    }
    
    private static final void tickGame(long elapsedMs)
    {
        processActions();
    }
    
    private static final void drawScene2(Graphics g)
    {

        // Commands are drawn over the panel in script order, so later commands cover earlier ones.
        paintPanel(g);
        for(int commandIndex = 0; commandIndex < currentScript.length; commandIndex++)
        {
            drawCommand(g, currentScript[commandIndex]);
        }
        paintEmpty(g);
    }
    
    // cursorRowA is a ring buffer of visited scripts; -1 goes back one entry
    private static final void runScriptStep(int scriptId)
    {
        if(scriptId < 0)
        {
            // Ids below -1 leave the menu by setting gameState to 666.
            if(scriptId != -1)
            {
                gameState = 666;
                return;
            }
            if(cursorX4 < 0)
            {
                return;
            }
            // The current entry is dropped and the previous slot becomes current. If that slot is
            // empty (-1), no history is left and the shown script stays as it is.
            cursorRowA[cursorX4] = -1;
            if(cursorX4 == 0)
            {
                cursorX4 = (short)(cursorRowA.length - 1);
            } else
            {
                cursorX4--;
            }

            if(cursorRowA[cursorX4] == -1)
            {
                cursorX4 = -1;
                return;
            }
            scriptId = cursorRowA[cursorX4];
        } else
        {
            // Script 0 restarts the history at slot 0. Any other id is pushed into the next slot,
            // which wraps after 8 entries and overwrites the oldest.
            if(scriptId == 0)
            {
                cursorX4 = 0;
            } else
            if(++cursorX4 == cursorRowA.length)
            {
                cursorX4 = 0;
            }

            cursorRowA[cursorX4] = (short)scriptId;
        }
        currentScript = levelData[scriptId];
        currentScriptId = scriptId;
        for(int commandIndex = 0; commandIndex < currentScript.length; commandIndex++)
        {
            // focusCount is set to each command's index while that command is initialised, so its
            // init code sees its own position.
            focusCount = commandIndex;
            initCommand(currentScript[commandIndex]);
        }

        // Starting from -1 and stepping by 1 puts the focus on the first focusable command.
        focusCount = -1;
        advanceScriptCursor(1);
    }
    
    private static final void processActions()
    {
        for(int actionIndex = 0; actionIndex < eventCount; actionIndex++)
        {
            // Event types 0 to 3 move up, down, left and right; 4 confirms and 5 goes back.
            int eventType = eventQueue[actionIndex];
            if(eventType == 0)
            {
                moveActor(0, -1);
            }
            if(eventType == 1)
            {
                moveActor(0, 1);
            }
            if(eventType == 2)
            {
                moveActor(-1, 0);
            }
            if(eventType == 3)
            {
                moveActor(1, 0);

            }
            if(eventType == 4)
            {
                confirmAction();
                // Resetting the count ends the loop, so events queued after a confirm are dropped
                // rather than applied to whatever screen the confirm led to.
                eventCount = 0;
            }
            if(eventType == 5)
            {
                backAction();
                // Events queued after a back are dropped in the same way.
                eventCount = 0;
            }
        }

        eventCount = 0;
    }
    
    private static final void moveActor(int dx, int dy)
    {
        // Key sounds use players 0, 1 and 2 for move, confirm and back. They play only when
        // active3 is set and nothing else is playing.
        if(!active2 && active3)
        {
            startPlayer(0);
        }

        runCommand(currentScript[focusCount], dx, dy);
    }
    
    private static final void confirmAction()
    {
        if(actionAReady)
        {
            if(!active2 && active3)
            {
                startPlayer(1);
            }

            runCommandEarly(currentScript[focusCount]);
        }
    }
    
    private static final void backAction()
    {
        if(!actionBReady)
        {
            return;
        }
        if(!active2 && active3)
        {
            startPlayer(2);
        }

        // A back target below -1 clears the script history and leaves through goBack. A target of
        // -1 returns to the previous script in the history, and any other value opens that script.
        if(backTargets[currentScriptId] < -1)
        {
            cursorX4 = -1;
            goBack();
        } else
        {
            runScriptStep(backTargets[currentScriptId]);
        }
    }

    public static final void setActive(boolean newActive)
    {

    }
    
    private static final ByteArrayInputStream loadSaveRecord(int recordId)
    {
        // A failure, a missing store or a record without data all give null.
        ByteArrayInputStream stream = null;
        String recordStores[] = null;
        try
        {

            recordStores = RecordStore.listRecordStores();

        }
        catch(Exception e)
        {
            return stream;
        }
        if(recordStores == null)
        {
            return stream;
        }

        RecordStore store = null;
        try
        {
            for(int i = 0; i < recordStores.length; i++)
            {
                if(recordStores[i].compareTo("CAESAR") == 0)
                {
                    // The store is opened only after it is found in the list, with create set to
                    // false, so loading never creates an empty store.
                    store = RecordStore.openRecordStore("CAESAR", false);
                    byte recordData[] = store.getRecord(recordId);
                    if(recordData != null)
                    {
                        stream = new ByteArrayInputStream(recordData);
                    }

                    store.closeRecordStore();
                    store = null;
                    break;
                }
            }
            return stream;
        }
        catch(Exception e) { }
        return stream;
    }
    
    private static final boolean saveRecord(int recordId, ByteArrayOutputStream payload)
    {

        boolean recordStoresL = false;

        RecordStore store = null;
        try
        {
            byte recordData1[] = payload.toByteArray();

            store = RecordStore.openRecordStore("CAESAR", true);
            // A new store first gets four empty records, because setRecord only replaces ids that
            // exist. On a fresh store, recordId must lie between 1 and 4.
            if(store.getNextRecordID() == 1)
            {
                store.addRecord(null, 0, 0);
                store.addRecord(null, 0, 0);
                store.addRecord(null, 0, 0);
                store.addRecord(null, 0, 0);

            }

            store.setRecord(recordId, recordData1, 0, recordData1.length);
            store.closeRecordStore();
            store = null;
            recordStoresL = true;
        }
        catch(Exception exception) { }

        // false means nothing was written.
        return recordStoresL;
    }
    
    private static final void drawCommand(Graphics graphics, short[] commandData)
    {
        switch(commandData[0])
        {
        default:
            break;

        case 5: 
            break;

        case 0: // '\0'
            drawPortrait(graphics, commandData);
            break;

        case 6: // '\006'
            drawTextPanel(graphics, commandData);
            break;

        case 1: // '\001'
        case 2: // '\002'
            drawOptionRow(graphics, commandData);
            break;

        case 3: // '\003'
        case 9: // '\t'
            drawResultScreen(graphics, commandData);
            break;

        case 4: // '\004'
            drawValueOptionRow(graphics, commandData);
            break;

        case 7: // '\007'
            drawListScreen(graphics, commandData);
            break;

        case 8: // '\b'
            drawScoreScreen(graphics, commandData);
            break;
        }
    }
    
    private static final void initCommand(short[] commandData)
    {
        switch(commandData[0])
        {
        default:
            break;

        case 8: // '\b'
            return;

        case 0: // '\0'
            setPortrait(commandData);
            break;

        case 1: // '\001'
            enterMenu(commandData);
            break;

        case 2: // '\002'
            initOptionRow(commandData);
            break;

        case 4: // '\004'
            initValueOptionRow(commandData);
            break;

        case 5: // '\005'
            initEndingSequence(commandData);
            break;

        case 3: // '\003'
        case 6: // '\006'
        case 7: // '\007'
            openPanel(commandData);
            break;

        case 9: // '\t'
            openPanelQuiet(commandData);
            break;
        }
    }
    
    private static final void runCommandEarly(short[] commandData)
    {
        switch(commandData[0])
        {
        default:
            break;

        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
            return;

        case 1: // '\001'
        case 4: // '\004'
            handleSimpleEvent(commandData);
            break;

        case 0: // '\0'
            return;

        case 2: // '\002'
            handleBranchEvent(commandData);
            break;

        case 3: // '\003'
        case 9: // '\t'
            runNextEvent(commandData);
            break;

        case 5: // '\005'
            playEndingSequence(commandData);
            break;
        }
    }
    
    private static final void runCommand(short[] commandData, int dx, int dy)
    {
        switch(commandData[0])
        {
        default:
            break;

        case 1: // '\001'
            shiftOption(commandData, dx, dy);
            break;

        case 2: // '\002'
            setOrShiftOption(commandData, dx, dy);
            break;

        case 3: // '\003'
            moveSelection(commandData, dx, dy);
            break;

        case 4: // '\004'
            adjustScroll(commandData, dx, dy);
            break;

        case 5: // '\005'
            break;

        case 0: // '\0'
            break;

        case 6: // '\006'
            break;

        case 7: // '\007'
            moveSelection(commandData, dx, dy);
            break;

        case 8: // '\b'
            break;

        case 9: // '\t'
            moveSelection(commandData, dx, dy);

            break;
        }
    }

    
    private static final void dispatchAction(int action)
    {
        switch(action)
        {
        default:
            return;

        case 9: // '\t'
            idleStep();
            return;

        case 0: // '\0'
            applyOption(true);
            return;

        case 1: // '\001'
            applyOption(false);
            return;

        case 2: // '\002'
            startLevel((byte)cursorDelta);
            return;

        case 3: // '\003'
            startLevel((byte)-1);
            return;

        case 4: // '\004'
            reloadLevel();
            return;

        case 5: // '\005'
            requestPause();
            return;

        case 10: // '\n'
            loadVersion();
            return;

        case 6: // '\006'
            clearPendingCommand();
            return;

        case 7: // '\007'
            resolveCommand();
            return;

        case 11: // '\013'
            beginIntro();
            return;

        case 8: // '\b'
            resetProgress();
            return;
        }
    }
}
