import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	public static int[][] tileGrid;
	public static int[][] entries;
	
	/**
	 * Holds the key events produced by the last advanceAnimation call; its size of one matches
	 * MAX_KEY_QUEUE, so at most one event is reported per call.
	 */
	private static int[] eventQueue = new int[1];
	public static int eventCount;

	private static int[] keyBufferB = new int[1];
		
	private static int bufferLength = 0;
	private static int frameCounter3 = 0;
	
	private static byte[][] tileData;
	
	private static byte[][][] levelData2;
	
	private static byte[] flagData;
	private static byte[] mapDataB;
	private static int frameIndex;
	private static int animFrame;
	private static int[] sequence;
	
	public static byte[] pngHeader = {
		-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 
		0
	};
	public static byte[] endMarker = { 
		0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
	};
	
	private static int frameCounter4 = 0;
	private static boolean soundOn = false;
	
	private static Image backBuffer2;
	private static Graphics backBuffer;
	
	/**
	 * Dirty rectangles as {x, y, w, h} in view coordinates, filled by addClip and drained by
	 * flushClips; currentState counts the used slots.
	 */
	private static short[][] clipRects = new short[][] { 
		{ 0, 0, 0, 0 },
		{ 0, 0, 0, 0 },
		{ 0, 0, 0, 0 },
		{ 0, 0, 0, 0 }, 
		{ 0, 0, 0, 0 }, 
		{ 0, 0, 0, 0 },
		{ 0, 0, 0, 0 }, 
		{ 0, 0, 0, 0 }, 
		{ 0, 0, 0, 0 }, 
		{ 0, 0, 0, 0 }, 
		{ 0, 0, 0, 0 },
		{ 0, 0, 0, 0 }, 
		{ 0, 0, 0, 0 }, 
		{ 0, 0, 0, 0 }, 
		{ 0, 0, 0, 0 }, 
		{ 0, 0, 0, 0 }, 
		{ 0, 0, 0, 0 }, 
		{ 0, 0, 0, 0 }, 
		{ 0, 0, 0, 0 }, 
		{ 0, 0, 0, 0 }, 
		{ 0, 0, 0, 0 },
		{ 0, 0, 0, 0 }, 
		{ 0, 0, 0, 0 }, 
		{ 0, 0, 0, 0 }, 
		{ 0, 0, 0, 0 }, 
		{ 0, 0, 0, 0 }, 
		{ 0, 0, 0, 0 }, 
		{ 0, 0, 0, 0 },
		{ 0, 0, 0, 0 }, 
		{ 0, 0, 0, 0 }
	};
	private static byte currentState = 0;
	private static short bufferWidth;
	private static short bufferHeight;
	private static short cursorX3;
	private static short cursorY3;
	private static boolean canScroll;
	private static int dragX;
	private static int dragY;
	
	private static long lastTick;
	private static int comboCount;
	private static short[][] cellData;
	private static Image[] digitImages;
	private static short[][] bulletPositions;
	private static short bossHealth;
	public static int boardOriginX;
	public static int boardOriginY;

	public static int hintCount2 = 0;	

	private static byte animPhase2 = -1;
	private static short[] extraSlots = null;
	private static int boxWidth = 0;
	private static int boxHeight = 0;

	private static boolean active = true;
	private static boolean paused;
	private static boolean busy;
	private static boolean dirty;
	private static boolean locked;
	private static boolean pending;
	private static boolean blocked;
	private static boolean waiting;
	private static boolean holding;
	private static boolean shown;
	private static boolean done;
	private static boolean started;
	private static boolean stopped;
	private static boolean enabled = true;
	
	/**
	 * Turns held keys into events. A key counts as still held when its press time plus its held
	 * time equals the counter value before this call. It fires on the first call and again once
	 * the held time reaches HOLDING. With HOLDING 300 and 100 ms calls it fires on call 1 and then
	 * from call 5 on. A negative HOLDING never repeats.
	 */
	public static final void advanceAnimation(long elapsed) {
		int INPUT_INTERVAL = frameCounter3;
		frameCounter3 += elapsed;
		eventCount = 0;
		// Without an entry table the raw buffer is passed through, so bufferLength must not exceed
		// the one-slot queue.
		if ( entries == null ) {
			eventCount = bufferLength;
			System.arraycopy(keyBufferB, 0, eventQueue, 0, bufferLength);
			return;
		}
		for ( int idx = 0; idx < entries.length; idx++ ) {
			int WAITING = entries[idx][0];
			int HOLDING = entries[idx][1];
			int LAST_PRESS = entries[idx][2];
			int HELD_TIME = entries[idx][3];
			if ( isKeyHeld(WAITING) ) {
				boolean DELEGATE;
				// Any call where the key was not held breaks this chain, and the next press is
				// treated as fresh.
				if ( LAST_PRESS + HELD_TIME == INPUT_INTERVAL ) {
					entries[idx][3] += elapsed;
					DELEGATE = (HELD_TIME >= HOLDING && HOLDING >= 0);
				} else {
					entries[idx][2] = frameCounter3;
					entries[idx][3] = 0;
					DELEGATE = true;
				}
				if ( DELEGATE ) {
					final int MAX_KEY_QUEUE = 1;
					if (eventCount < MAX_KEY_QUEUE) {
						eventQueue[eventCount++] = WAITING;
					}
				}
				if ( keyBufferB[0] == 4 || keyBufferB[0] == 5 ) {
					releaseKeyEntry(keyBufferB[0]);
				}
			}
		}
	}
	
	private static final void idle() {
	}
	
	/**
	 * Builds the reflected CRC-32 lookup table that PNG chunk checksums use; it is built only once
	 * until releaseBuffers2 clears it.
	 */
	private static final void buildCrcTable() {
		if ( sequence != null ) {
			return;
		}
		sequence = new int[256];
		for ( int n = 0; n < 256; n++ ) {
			int value = n;
			for ( int k = 8; --k >= 0;) {
				if ((value & 1) != 0) {
					value = 0xedb88320 ^ (value >>> 1);
				} else
					value = value >>> 1;
			}
			sequence[n] = value;
		}
	}

	/**
	 * Pal.bin is a count byte followed by that many entries of a short length and raw bytes. Any
	 * exception is swallowed, which can leave tileData partly filled, and it is never reloaded
	 * once allocated.
	 */
	private static final void loadPalettes() {
		if ( tileData != null )	return;

		try {
			DataInputStream dis = new DataInputStream(Class.forName("M").getResourceAsStream("/Pal.bin") );
			int dataSize = dis.read();
			tileData = new byte[dataSize][];
			for ( int k = 0; k < dataSize; k++ ) {
				short readSize = dis.readShort();				
				tileData[k] = new byte[readSize];
				int offset = 0, remainSize = readSize;
				while ((offset = dis.read(tileData[k], offset, remainSize)) < remainSize ) {
					remainSize -= offset;
				}
			}
			
			dis.close();
			dis = null;
		}
		catch ( Exception err ) {
		}
	}

	/**
	 * Sty.bin is a count byte, then per style a group count and a group size. Group 0 has one
	 * extra leading byte, which remapPalette compares with the palette index.
	 */
	private static final void loadStyles() {
		if ( levelData2 != null )	return;
		
		try {
			DataInputStream dis = new DataInputStream(Class.forName("M").getResourceAsStream("/Sty.bin") );
			int dataSize = dis.read();
			levelData2 = new byte[dataSize][][];
			for ( int k = 0; k < dataSize; k++ ) {
				int gcnt = dis.read();
				levelData2[k] = new byte[gcnt][];
				int divSize = dis.read();
				for ( int l = 0; l < gcnt; l++ ) {
					int offset = 0, remainSize = divSize + (l == 0 ? 1 : 0);
					levelData2[k][l] = new byte[remainSize];
					while ((offset = dis.read(levelData2[k][l], offset, remainSize)) < remainSize ) {
						remainSize -= offset;
					}
				}
			}
			
			dis.close();
			dis = null;
		}
		catch ( Exception err ) {
		}
	}
		
	/**
	 * Each non -1 value packs a style in its high byte and a variant in its low byte; 0x0203 takes
	 * colours from levelData2[2][4]. Every palette triple equal to a colour of group 0 is
	 * replaced, and later values see earlier replacements.
	 */
	private static byte[] remapPalette(byte idxClut, short[] valueChanger) {

		// The last four bytes of a palette entry are not colours; buildPngImage emits them as the
		// stored PLTE checksum.
		byte[] pal = new byte[tileData[idxClut].length - 4];
		System.arraycopy(tileData[idxClut], 0, pal, 0, pal.length);

		for (int k = 0; k < valueChanger.length; k++) {
			if (valueChanger[k] == -1)continue;
			
			int gkind = (valueChanger[k] >>> 8) & 0xFF;
			int gcode = valueChanger[k] & 0xFF;

			byte[] oriClut = levelData2[gkind][0];
			
			if (oriClut[0] != idxClut) continue;
			
			byte[] newClut = levelData2[gkind][gcode + 1];
			for (int m = 1; m < oriClut.length - 1; m += 3) {
				for (int n = 0; n < pal.length; n += 3) {
					if (pal[n] != oriClut[m]
							|| pal[n + 1] != oriClut[m + 1]
							|| pal[n + 2] != oriClut[m + 2])
						continue;
					System.arraycopy(newClut, m - 1, pal, n, 3);
				}
			}
		}
		return pal;
	}

	/**
	 * Writes big-endian, as PNG requires, and advances frameIndex by 4.
	 */
	private static final void writeInt(long value) {
		flagData[frameIndex++] = (byte)((value >>> 24) & 0xff);
		flagData[frameIndex++] = (byte)((value >>> 16) & 0xff);
		flagData[frameIndex++] = (byte)((value >>> 8) & 0xff);
		flagData[frameIndex++] = (byte)(value & 0xff);
	}
	
	private static long crc32(byte[] data, int offset, int length) {
		int crc = -1;
		while (--length >= 0) {
			crc = sequence[(crc ^ data[offset++]) & 0xff] ^ (crc >>> 8);
		}
		// The mask keeps the result unsigned in the long.
		return (~crc) & 0xffffffffL;
	}

	// assembly PNG Data to lcdui Image
	private static final Image buildPngImage(byte idxClut, short[] valueChanger) {
		
		// Layout of mapDataB: width, height and palette index in bytes 0 to 2; pixel rows start at
		// byte 4.
		int W = mapDataB[0] & 0xff;
		int H = mapDataB[1] & 0xff;
		
		if (idxClut == -1)
			idxClut = mapDataB[2];
			
		if (idxClut == -1)	idxClut = 0;
		
		int R = 0;
		int countClut = (idxClut == -1) ? 0 : 4;
		int zLen = tileData[idxClut].length - 4 + (W + 1) * H;
		int filerDemand = zLen + 80 + (13 + R);
		
		// W and H are patched after the copy, so the header checksum below must be computed
		// afterwards.
		System.arraycopy(pngHeader, 0, flagData, 0, pngHeader.length);
		flagData[19] = (byte) W;
		flagData[23] = (byte) H;

		frameIndex = 29;
		// Covers the chunk type plus 13 data bytes from offset 12, ending at 29 where writing
		// resumes.
		writeInt(crc32(flagData, 12, 17));

		// PLTE
		writeInt((long)(tileData[idxClut].length - 4));
		animFrame = frameIndex;
		writeInt(0x504c5445); // "PLTE"

		// Unchanged palettes reuse the checksum stored in the entry; a remapped palette needs a
		// fresh one.
		if (valueChanger == null) {
			System.arraycopy(tileData[idxClut], 0, flagData, frameIndex,
					tileData[idxClut].length - 4 + 4);
			frameIndex += tileData[idxClut].length - 4 + 4;
		} else {
			System.arraycopy(remapPalette(idxClut, valueChanger), 0, flagData,
					frameIndex, tileData[idxClut].length - 4);
			frameIndex += tileData[idxClut].length - 4;

			writeInt(crc32(flagData, animFrame, frameIndex - animFrame));
		}

		// tRNS
		if ( R != -1 ) {
			writeInt(R + 1);
			animFrame = frameIndex;
			writeInt(0x74524e53); // tRNS
			for ( int k = 0; k < R; k++ )
				flagData[frameIndex++] = (byte)0xFF;
			flagData[frameIndex++] = (byte)(0);
			
			writeInt(crc32(flagData, animFrame, frameIndex - animFrame));
		}

		// IDAT
		int lenBit = (W + 1) * H;

		// 2 bytes of zlib header, 5 of stored block header, the rows and 4 checksum bytes. W 16
		// and H 8 give lenBit 136 and length 147. W and H are at most 255, so lenBit stays under
		// the 65535 a stored block allows.
		writeInt(lenBit + 11);
		animFrame = frameIndex;
		writeInt(0x49444154); // IDAT
		flagData[frameIndex++] = (byte)(0x78);
		flagData[frameIndex++] = (byte)(0xDA);
		// One final, uncompressed deflate block; its length follows little-endian, then its one's
		// complement.
		flagData[frameIndex++] = (byte)(0x01);
		flagData[frameIndex++] = (byte)(lenBit & 0xFF);
		flagData[frameIndex++] = (byte)((lenBit >>> 8) & 0xFF);
		flagData[frameIndex] = (byte)(~(flagData[frameIndex - 2]));++frameIndex;
		flagData[frameIndex] = (byte)(~(flagData[frameIndex - 2]));++frameIndex;
		
		int temp = frameIndex;
		int k = countClut;
		for (int y = 0; y < H; y++) {
			// Filter type 0 per row, so the bytes are copied unchanged.
			flagData[frameIndex++] = 0x00;
			System.arraycopy(mapDataB, k, flagData, frameIndex, W);
			frameIndex += W; k += W;
		}
		// The 8 bytes after the rows come from the resource as they are and fill the zlib checksum
		// and IDAT chunk checksum; nothing computes them here.
		System.arraycopy(mapDataB, k, flagData, frameIndex, 8);
		frameIndex += 8;

		System.arraycopy(endMarker, 0, flagData, frameIndex, endMarker.length);
		frameIndex += endMarker.length;
		
		return Image.createImage(flagData, 0, frameIndex);
	}
	
	private static final boolean sameSlots(short[] slots1, short[] slots2) {
		if ( slots1 == null && slots2 == null ) 
			return true;
		else if ( slots1 == null || slots2 == null ) 
			return false;
		else {
			if ( slots1.length != slots1.length ) return false;
			for ( int k = 0; k < slots1.length; k++ )	if ( slots1[k] != slots2[k] )	return false;
			return true;
		}
	}
	private static short[] copySlots(short[] slots) {
		if ( slots == null ) return null;
		short[] result = new short[slots.length];
		System.arraycopy(slots, 0, result, 0, slots.length);
		return result;
	}
	
	public static final void initDefault() {
		initBuffers(7000);
	}
	public static final void initBuffers(int mapLength) {
		loadPalettes();
		loadStyles();
		// Default 7000 gives a PNG buffer of 7861 bytes; a record larger than mapLength overflows
		// both buffers.
		if ( flagData == null )		flagData = new byte[mapLength + 861];
		if ( mapDataB == null ) 	mapDataB = new byte[mapLength];
		
		buildCrcTable();
	}

	/**
	 * Palettes and styles stay loaded; initBuffers must run again before any image is built.
	 */
	public static final void releaseBuffers2() {
		flagData = null;
		mapDataB = null;
		sequence = null;
	}
	
	public static final Image loadImage(short filename, byte idxClut, short[] valueChanger) {
		return readImage(filename, idxClut, valueChanger);
	}

	public static final Image readImage(short filename, byte idxClut, short[] valueChanger) {
		// High byte selects the resource file, "/0N" for 1 to 9 and "/N" otherwise; the low byte
		// selects the record.
		short MB_IMAGE = (short)((filename >>> 8) & 0xFF);
		short INDEX = (short)(filename & 0xFF);
		
		try {
			String path = ( MB_IMAGE > 0 && MB_IMAGE < 10 ) ? ("/0" + MB_IMAGE + "") : ("/" + MB_IMAGE + "");
			DataInputStream dis = new DataInputStream(Class.forName("M").getResourceAsStream(path));
			
			// After one leading byte comes a table of 2-byte offsets from the file start; INDEX 3
			// skips 7 bytes and reads the offset at bytes 7 and 8.
			int pos = (int)dis.skip(1 + 1 * 2 * INDEX);
			int beginPos = dis.readUnsignedShort();
			pos += 2;
			dis.skip(beginPos - pos);
			
			short readSize = dis.readShort();
			int offset = 0, remainSize = readSize;
			while ((offset = dis.read(mapDataB, offset, remainSize)) < remainSize ) {
				remainSize -= offset;
			}			
			dis.close();
			dis = null;
		}
		catch ( Exception err ) {
		}
		
		// Runs even after a read failure, building from whatever mapDataB still holds.
		return buildPngImage(idxClut, valueChanger);
	}
	
	public static Image[] loadImages(byte MB_IMAGE, Image imagesList[], short[] imagesID, short[][] mcsArray, byte idxClut, short[] valueChanger) {
		return readImages( MB_IMAGE, imagesList, imagesID, mcsArray, idxClut, valueChanger );
	}
	
	/**
	 * The stream only moves forward, so imagesID must list images in non-decreasing mcsID order.
	 * Entries that are -1 or already loaded are skipped. Consecutive images with the same record
	 * and remap share one Image.
	 */
	public static Image[] readImages(byte MB_IMAGE, Image imagesList[], short[] imagesID, short[][] mcsArray, byte idxClut, short[] valueChanger) {
		try {
			String path = (MB_IMAGE > 0 && MB_IMAGE < 10) ? ("/0" + MB_IMAGE + "") : ("/" + MB_IMAGE + "");
			DataInputStream dis = new DataInputStream(Class.forName("M").getResourceAsStream(path) );

			dis.skip(1);
			int beginPos1 = dis.readUnsignedShort();
			dis.skip(beginPos1 - 3);
			
			int prevAcumulated = 0;
			short prevID = -1;
			Image prevImage = null;
			short[] prevRemapSlots = null;

			for (short imageID : imagesID ) {
				if (imageID == -1) continue;
				if (imagesList[imageID] != null) continue;

				short mcsID = mcsArray[imageID][0];
				// The per-image remap applies only when no caller remap is given and both columns
				// are set.
				short[] remap = ( valueChanger == null && mcsArray[imageID][2] != -1 && mcsArray[imageID][3] != -1)
					? new short[]{ (short)((mcsArray[imageID][2] << 8) + mcsArray[imageID][3]) }
					: valueChanger;

				if (mcsID == prevID && sameSlots(remap, prevRemapSlots) ) {
					imagesList[imageID] = prevImage;
				} else if ( mcsID == prevID && !sameSlots(remap, prevRemapSlots) ) {
					// mapDataB still holds the previous record, so only the palette differs.
					imagesList[imageID] = buildPngImage(idxClut, remap);
					prevImage = imagesList[imageID];
					prevRemapSlots = copySlots(remap);
				} else if (mcsID != prevID) {
					prevID = mcsID;
					// Records after the first offset are sequential, each a short length and data,
					// skipped until mcsID is reached.
					for (; prevAcumulated != mcsID; prevAcumulated++) {
						int beginPos = dis.readShort();
						dis.skip(beginPos);
					}
					++prevAcumulated;
					short readSize = dis.readShort();
					int offset = 0, remainSize = readSize;
					while ((offset = dis.read(mapDataB, offset, remainSize)) < remainSize ) {
						remainSize -= offset;
					}
					
					imagesList[imageID] = buildPngImage(idxClut, remap);
					
					prevImage = imagesList[imageID];
					prevRemapSlots = copySlots(remap);
				}
			}
			
			dis.close();
			dis = null;
		} catch (Exception err) {
		}
		
		return imagesList;
	}
	
	/**
	 * The result is passed as drawRegion's transform; unknown flags give 0, no transform.
	 */
	public static final int flagToIndex(int flag) {
		switch( flag ) {
			case 8:	return 3;	case 5:	return 4;
			case 4:	return 5;	case 16:return 6;
			case 6:	return 7;	case 1:	return 1;
			case 2:	return 2;
		}
		return 0;
	}
	
	
	private static final void clipDraw(int x, int y, int w, int h, int centerX, int centerY) {
		stubDraw(x, y, w, h, centerX, centerY);
	}
	
	private static final void resetTimer() {
		lastTick = -2;
	}

	private static final void setViewport(int posX, int posY, int clipW, int clipH, int boxW, int boxH) {
		hintCount2 = posX;
		scrollY = posY;
		viewWidth = clipW;
		viewHeight = clipH;
		boxWidth = boxW;
		boxHeight = boxH;
		createBackBuffer(viewWidth, viewHeight);
	}
	
	private static final void tick(long elapsed) {
		stubTick(elapsed);
	}

	private static final void renderFrame(Graphics gc) {
		flushClips(gc);
	}
	
	/**
	 * Does not return until an image is allocated; width and height set the wrap limits scrollBy
	 * uses.
	 */
	private static final void createBackBuffer(int width, int height) {
		backBuffer2 = null;
		while(backBuffer2 == null)  {
			try {
				backBuffer2 = Image.createImage(width, height);
			} catch(Exception e) {
			}
		}
		backBuffer = backBuffer2.getGraphics();
		bufferWidth = (short)width;
		bufferHeight = (short)height;
	}

	private static final void releaseBackBuffer() {
		backBuffer = null;
		backBuffer2 = null;
		bufferWidth = 0;
		bufferHeight = 0;
	}
	
	/**
	 * The back buffer wraps at (cursorX3, cursorY3), so each dirty rectangle is redrawn there and
	 * then blitted up to four times to cover the wrapped parts. Anchor 20 is TOP | LEFT.
	 */
	private static final void flushClips(Graphics gc) {
		for ( int k = 0; k < currentState; k++ ) {
			short[] clipRect = clipRects[k];
			int blitCornerX = clipRect[0] + cursorX3;
			int blitCornerY = clipRect[1] + cursorY3;
			
			short blitWidth = clipRect[2];
			short blitHeight = clipRect[3];
			
			clipDraw(clipRect[0], clipRect[1], blitWidth, blitHeight, -1, -1);
			
			gc.setClip(hintCount2 + clipRect[0], scrollY + clipRect[1], blitWidth, blitHeight);
			
			int blitEndX = blitCornerX + blitWidth;
									
			gc.drawImage(backBuffer2, drawX, drawY, 20);

			if ( cursorX3 != 0 || cursorY3 != 0 ) {
				if ( blitEndX > bufferWidth ) {
					gc.drawImage(backBuffer2, clipWidth, drawY, 20);
				}
				if ( blitCornerY + blitHeight > bufferHeight ) {
					gc.drawImage(backBuffer2, drawX, screenHeight, 20);
					if ( blitEndX > bufferWidth )
						gc.drawImage(backBuffer2, clipWidth, screenHeight, 20);
				}				
			}
		}
		
		// Clearing the full-view flag lets addClip accept rectangles again.
		currentState = 0;
		soundOn = false;
	}
		
	private static final void requestRecenter() {
		canScroll = true;
	}
	private static final void recenterView() {
		cursorX3 = 0;
		cursorY3 = 0;
		drawX = hintCount2;
		drawY = scrollY;
		clipWidth = drawX + viewWidth;
		screenHeight = drawY + viewHeight;
		drawBackBuffer(backBuffer, 0, 0, bufferWidth, bufferHeight, 0, 0);
	}
	/**
	 * Scrolls the wrapping back buffer and repaints only the exposed strip. A step past an edge is
	 * split in two. With width 240, cursor 200 and deltaX 60, it scrolls 40, wraps the cursor to
	 * 0, then scrolls 20.
	 */
	private static final void scrollBy(int deltaX, int deltaY) {
		frameCounter4 = 0;
		if ( deltaX != 0 ) {
			if (cursorX3 + deltaX > bufferWidth) {
				deltaX = cursorX3 + deltaX - bufferWidth;
				scrollBy(bufferWidth - cursorX3, 0);
				cursorX3 = 0;
			} else if (cursorX3 + deltaX < 0) {
				deltaX += cursorX3;
				scrollBy(-cursorX3, 0);
				cursorX3 = bufferWidth;
			}
			
			short sourceX2;
			int sourceWidth, destX;

			short prevX = cursorX3;
			cursorX3 += deltaX;
			if(deltaX < 0) {
				sourceX2 = cursorX3;
				sourceWidth = -deltaX;
				destX = cursorX3;
			} else {
				sourceX2 = prevX;
				sourceWidth = deltaX;
				destX = -((bufferWidth - cursorX3) % bufferWidth);
			}

			boardOriginX -= deltaX;
			drawBackBuffer(backBuffer, sourceX2, cursorY3, sourceWidth, bufferHeight - cursorY3, destX, cursorY3);
			// When the buffer is also wrapped vertically, the strip is drawn in two parts.
			if(cursorY3 != 0) {
				drawBackBuffer(backBuffer, sourceX2, 0, sourceWidth, cursorY3, destX, cursorY3 - bufferHeight);
			}
		}

		if ( deltaY != 0 ) {
			if (cursorY3 + deltaY > bufferHeight) {
				deltaY = cursorY3 + deltaY - bufferHeight;
				scrollBy(0, bufferHeight - cursorY3);
				cursorY3 = 0;
			} else if (cursorY3 + deltaY < 0) {
				deltaY += cursorY3;
				scrollBy(0, -cursorY3);
				cursorY3 = bufferHeight;
			}

			short sourceY2;
			int sourceHeight, destY;

			short prevY = cursorY3;
			cursorY3 += deltaY;
			if(deltaY < 0) {
				sourceY2 = cursorY3;
				sourceHeight = -deltaY;
				destY = cursorY3;
			} else {
				sourceY2 = prevY;
				sourceHeight = deltaY;
				destY = -((bufferHeight - cursorY3) % bufferHeight);
			}

			boardOriginY -= deltaY;
			drawBackBuffer(backBuffer, cursorX3, sourceY2, bufferWidth - cursorX3, sourceHeight, cursorX3, destY);
			if(cursorX3 != 0)
				drawBackBuffer(backBuffer, 0, sourceY2, cursorX3, sourceHeight, cursorX3 - bufferWidth, destY);
		}
	}
	
	private static int viewWidth 	= 240;
	private static int viewHeight 	= 320;
	public static int scrollY = 0;
	private static int drawX = 0;
	private static int drawY = 0;
	private static int clipWidth = 240;
	private static int screenHeight	= 320;
	/**
	 * Drags smaller than the buffer scroll incrementally. Larger ones only move the board origin
	 * and force a full redraw, since no buffered pixels can be reused.
	 */
	private static final void applyDrag() {
		if ( dragX != 0 || dragY != 0) {
			if ( canScroll == false ) {
				int MAGNIFICATION = 1;
				if ( (Math.abs(MAGNIFICATION * dragX) < bufferWidth 
					&& Math.abs(MAGNIFICATION * dragY) < bufferHeight) ) {
					scrollBy(MAGNIFICATION * dragX, MAGNIFICATION * dragY);
				} else {
					boardOriginX -= (MAGNIFICATION * dragX);
					boardOriginY -= (MAGNIFICATION * dragY);
					requestRecenter();
				}
				drawX = hintCount2 - cursorX3;
				drawY = scrollY - cursorY3;
				clipWidth = drawX + viewWidth;
				screenHeight = drawY + viewHeight;
			} else {
				boardOriginX -= dragX;
				boardOriginY -= dragY;
			}
			dragX = 0;
			dragY = 0;
		}
		
		if (canScroll) {
			canScroll = false;
			recenterAndRefresh();
		}
	}
	private static final void recenterAndRefresh() {
		recenterView();
		refreshView();
	}
	/**
	 * Clamps to the view and drops rectangles fully outside it. Once the view is fully dirty,
	 * further calls return at once until flushClips. With view width 240, (230, 0, 20, 10) is
	 * stored with width 10.
	 */
	public static final void addClip(int x, int y, int w, int h) {
		if(soundOn) return;
		boolean push = true;
		if(x < 0) {
			if(-x >= w) push = false;
			x = 0;
		}
		if(y < 0) {
			if(-y >= h) push = false;
			y = 0;
		}
		if(x + w > viewWidth) {
			if(x >= viewWidth) push = false;
			w = viewWidth - x;
		}
		if(y + h > viewHeight) {
			if(y >= viewHeight) push = false;
			h = viewHeight - y;
		}

		if (push) {
			// Past 30 rectangles, everything collapses into one full-view rectangle.
			if (++currentState > clipRects.length) {
				x = y = 0;
				w = viewWidth;
				h = viewHeight;
			}
			if (x == 0 && y == 0 && w == viewWidth && h == viewHeight) {
				currentState = 1;
				soundOn = true;
			}
			clipRects[currentState - 1][0] = (short) x;
			clipRects[currentState - 1][1] = (short) y;
			clipRects[currentState - 1][2] = (short) w;
			clipRects[currentState - 1][3] = (short) h;
		}
	}
	
	private static final void refreshView() {
		if(!soundOn) {
			addClip(0, 0, viewWidth, viewHeight);		
			stubUpdate();
		}
	}
	
	private static final void dragBy(int x, int y) {
		dragX += x;
		dragY += y;
		refreshView();
	}

	/**
	 * Each stream starts with its own entry count; dis1 entries come first and dis2 entries follow
	 * from index bossHealth. loadTileInfo must already have run, and tile bases other than 255
	 * must be below comboCount.
	 */
	private static final void readTileTable(DataInputStream dis1, DataInputStream dis2) {
		
		try {
			int C1 = dis1.readUnsignedByte();
			bossHealth = (short) C1;

			int odd = 0;
			odd += C1;
			odd += dis2.readUnsignedByte();

			bulletPositions = new short[odd][];
			
			boolean[] flg = new boolean[comboCount];
			readTileEntries(dis1, 0, bossHealth, flg);
			readTileEntries(dis2, bossHealth, odd - bossHealth, flg);

			updateTileUsage(flg);
			
			// Images no longer used are released; used ones are loaded only if missing.
			if ( digitImages == null )	digitImages = new Image[comboCount];
			int count = 0;
			for ( int k = 0; k < comboCount; k++ )	if ( flg[k] ) ++count;			
			else digitImages[k] = null;

			short[] tempArr = new short[count];
			short cursor = 0;
			for ( short k = 0; k < comboCount; k++ )	if ( flg[k] ) tempArr[cursor++] = k;
			
			loadImages((byte)0x00, digitImages, tempArr, cellData, animPhase2, extraSlots);
		} catch (IOException err) {
		}
	}

	private static final void readTileEntries(DataInputStream dis, int beginIdx, int Csize, boolean[] flg) {
		try {
			for (int j = 0; j < Csize; j++) {
				short tileBase = (short) dis.readUnsignedByte();
				if (tileBase != 255)
					flg[tileBase] = true;
				short tileLeft = (short) dis.readUnsignedByte();
				short tileRight = (short) dis.readUnsignedByte();

				// Only the first three slots are filled here; each entry also has one trailing
				// byte that is skipped.
				bulletPositions[j + beginIdx] = new short[3 + tileLeft + tileRight];
				bulletPositions[j + beginIdx][0] = tileBase;
				bulletPositions[j + beginIdx][1] = tileLeft;
				bulletPositions[j + beginIdx][2] = tileRight;

				dis.readByte();
			}
		} catch (IOException err) {
		}
	}
	private static final void clearImages() {		
		digitImages = null;
	}

	private static final void drawTile(int originX, int originY, int idx, int centerX, int centerY, int boxW, int boxH, Graphics gc) {
		short[] slot = bulletPositions[idx];
			
		// Draws into a 24 by 24 cell, narrowed to the given box; base 0xFF draws nothing.
		gc.setClip(originX, originY, 24, 24);
			
		gc.clipRect(centerX, centerY, boxW, boxH);
		
		if (slot[0] != 0xFF) {
			Image backgroundImage = digitImages[slot[0]];
			gc.drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), flagToIndex(cellData[slot[0]][1]), originX, originY, 20);
		}
	}
	
	private static final void loadTileInfo() {
		byte[] mbData;
		try {
			DataInputStream dis = new DataInputStream(Class.forName("M").getResourceAsStream("/t") );

			dis.readByte();
			comboCount = dis.readUnsignedByte();
			
			cellData = new short[comboCount][4];
			
			mbData = new byte[comboCount];
			
			for (int i = 0; i < comboCount; i++) {
				cellData[i][0] = (short) dis.readUnsignedByte();
				cellData[i][1] = (short) dis.readUnsignedByte();
				byte tempSize = dis.readByte();
				cellData[i][2] = -1;
				cellData[i][3] = -1;
				// Only the last pair read is kept; both stay -1 when there is none.
				for ( int k = 0; k < tempSize; k += 2 ) {
					cellData[i][2] = (short)dis.readUnsignedByte();
					cellData[i][3] = (short)dis.readUnsignedByte();
				}
				dis.readShort();
				// Only the low byte of this short is kept.
				mbData[i] = (byte) dis.readShort();
			}
			
			dis.close();
			dis = null;
			
			setLevelData(mbData);
		} catch (ClassNotFoundException | IOException err) {
		}
	}
}
