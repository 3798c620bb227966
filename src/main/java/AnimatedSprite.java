import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A pooled sprite built from several image parts. The animation and part data
 * for each sprite type is loaded once from a resource and shared in static
 * arrays; the part images are cached per sprite type and per clipping slot.
 */
public class AnimatedSprite extends PoolNode {

	/**
	 * Space for pooled sprite objects.
	 */
	private static ObjectPool pool = new ObjectPool(new AnimatedSprite(), 10, 10);

	/**
	 * Animation and frame data for all sprite types. The first level in the
	 * table denotes the sprite type. The second is the index of the animation
	 * within that sprite. The third is the index of the data type for that
	 * animation. Index 0 is the base X, base Y, width, and height for the
	 * animation. Index 1 is the array of sprite parts that are present at any
	 * point during that animation. Indices 2 to n are the frame data
	 * structures. Each structure has an index 0 entry containing the duration
	 * of the frame.
	 */
	private static byte[][][][] animData;

	/**
	 * Part group data for all sprite types. The first level is the sprite
	 * type, the second the part group. Index 0 of a group holds the number of
	 * its parts that belong to the base set; the rest are pairs of part data
	 * and transform flag.
	 */
	private static byte[][][] frameTable;

	/**
	 * A numeric value representing which type of sprite this is. This is the
	 * index of the data in the arrays in this class that pertain to what this
	 * sprite's animations look like.
	 */
	public int spriteType;

	/**
	 * Current bounds for this sprite (x, y, width, height), in screen space.
	 */
	public short[] bounds = new short[4];

	/**
	 * Screen X coordinate for this sprite.
	 */
	public int screenX;

	/**
	 * Screen Y coordinate for this sprite.
	 */
	public int screenY;

	/**
	 * The index of the currently running animation.
	 */
	private int animIndex;

	/**
	 * The index of the currently running frame.
	 */

	private int frameIndex;

	/**
	 * The total duration that has passed since the last frame.
	 */
	private int frameTime;

	/**
	 * The offset of the animation within its group.
	 */
	private int animOffset;

	/**
	 * A bitmask representing the current state of the sprite.
	 * <ul>
	 * <li>Bit 0 - Set if the sprite was inside the clipping area when last
	 * drawn.
	 * <li>Bit 1 - Cleared on each draw.
	 * <li>Bit 2 - Set if the sprite should be updated each frame
	 * <li>Bit 3 - Set if the animation stops when it reaches its last frame
	 * <li>Bit 5 - Set if the animation advances even when not drawn
	 * </ul>
	 */
	public int stateFlags;

	/**
	 * The number of animations contained in each group.
	 */
	private byte animCount;

	/**
	 * Frame data for the current frame of animation.
	 */
	private byte[] frameData;

	/**
	 * The index of the image slot this sprite is using, 0 for the base set, or
	 * -1 if no slot could be found.
	 */
	private int slotIndex;

	/**
	 * The default clipping bounds, used to skip allocating a new array to pass
	 * into the main clipping routine.
	 */
	private static short[] defaultClip = { 0, 0, 240, 320 };

	/**
	 * An array showing which of the parts for this sprite are currently
	 * visible.
	 */
	private byte[] visibleParts;

	/**
	 * The number of used elements in the active flags array.
	 */
	private byte activeCount;

	/**
	 * The IDs of the part groups that are enabled for this sprite.
	 */
	private byte[] activeFlags;

	/**
	 * Cache of loaded part images, per sprite type and slot. Slot 0 holds the
	 * base set; the other slots hold images loaded for a specific clipping
	 * region.
	 */
	private static Image[][][] imageCache;

	/**
	 * The clipping region each image slot was created for, per sprite type and
	 * slot.
	 */
	private static short[][][] clipCache;

	/**
	 * The number of sprites that are using a given slot. One dimension for the
	 * sprite type, one dimension for the actual slots for the images.
	 */
	private static byte[][] cacheCount;

	/**
	 * Total number of parts for each sprite type.
	 */
	private static byte[] partCount;

	/**
	 * Transform, width, and height for each part for each sprite type.
	 */
	private static short[][][] partMetrics;

	/**
	 * The part images this sprite draws with.
	 */
	private Image[] images;

	/**
	 * Global flag shared by all sprites.
	 */
	public static boolean enabled = false;

	/**
	 * Basic constructor. The first call also allocates the shared static data.
	 */
	public AnimatedSprite() {
		// The first construction is the pool's prototype in the static initializer, which runs
		// before later static initializers in this class. None of the arrays set here may be given
		// an initializer of their own, or it would overwrite them afterwards. Sizes are fixed at 3
		// sprite types and 5 image slots, slot 0 being the base set.
		if (frameTable == null) {

			// Initialize all data sets to contain sprites.
			frameTable = new byte[3][][];
			animData = new byte[3][][][];

			initArrays();
		}
	}

	/**
	 * Creates a new sprite for the pool.
	 */
	public PoolNode newInstance() {

		return new AnimatedSprite();
	}

	/**
	 * Updates the width and height of this object based on the current
	 * animation.
	 */
	private void updateBounds() {

		// Find the sprite component of the current animation.
		int spriteAnimIndex = this.animIndex * animCount + this.animOffset;
		// With one animation per group the index equals animIndex. With animCount 4, animIndex 1
		// and animOffset 2 it is 6.
		byte[] bd = animData[spriteType][spriteAnimIndex][0];

		// Width and height are stored as unsigned bytes, so masking keeps values from 128 to 255
		// from going negative.
		bounds[2] = (short) (bd[2] & 0xFF);
		bounds[3] = (short) (bd[3] & 0xFF);

	}

	/**
	 * Initializes the shared image cache and part arrays for the sprites.
	 */
	private final static void initArrays() {
		imageCache = new Image[3][5][];
		clipCache = new short[3][5][];
		cacheCount = new byte[3][5];
		partCount = new byte[3];
		partMetrics = new short[3][][];
	}

	/**
	 * Loads the images needed by this sprite for the given part groups, using
	 * cached images where available, and stores the results in the cache.
	 * 
	 * @param orders
	 *            The enabled part groups, or null for all of them.
	 * @param palette
	 *            Index of the palette this image set should use.
	 * @param clip
	 *            The clipping region to use when loading the image set.
	 */
	private void loadImages(byte[] orders, byte palette, short[] clip) {

		// Used for convenience.
		byte type = (byte) this.spriteType;
		int imageIndex = 0;

		// The part total is kept in a byte and read unsigned, so a sprite type may have at most
		// 255 parts.
		int count = partCount[type] & 0xFF;

		// To run through the garbage collector.
		images = null;

		// Allocate all needed space.
		images = new Image[count];

		// Find the correct slot in the cache to put this image grid. If no
		// clipping is specified, the base image grid is used.
		int slot = findSlot(type, clip);
		// -1 means all clip slots hold other regions; the non-base parts are then skipped and
		// their entries in images stay null.
		slotIndex = slot;

		// If the slot index is valid, increment the usage.
		if (slot != -1) {
			cacheCount[type][slot]++;

			// Allocate the necessary space if this is the first usage of the
			// slot.
			if (imageCache[type][slot] == null) {
				imageCache[type][slot] = new Image[count];
			}
		}

		// Allocate the space for the base parts, if needed.
		if (imageCache[type][0] == null) {
			imageCache[type][0] = new Image[count];
		}

		// If part metrics are needed, allocate the space.
		if (partMetrics[spriteType] == null) {
			partMetrics[type] = new short[count][3];
		}

		// Initialize the needed arrays for building the part grid.
		short[] layerIds = new short[count];
		short[] imagePtrs = new short[count];
		short[][] flags = new short[count][4];

		// -1 marks parts that belong to no enabled group.
		for (int i = 0; i < count; i++) {
			layerIds[i] = -1;
			imagePtrs[i] = -1;
		}

		int part = 0;

		// If no orders have been specified, go with a default 1 to N where N
		// is the total number of part groups.
		if (orders == null) {
			// Group 0 is excluded because the extra pass below always adds it. With 4 groups the
			// default orders are {1, 2, 3}.
			orders = new byte[frameTable[type].length - 1];
			for (byte i = 0; i < orders.length; i++) {
				orders[i] = i;
				orders[i]++;
			}
		}

		// Build the layer data for every enabled part group, plus group 0,
		// and pick up the images already present in the cache.
		for (int i = 0; i <= orders.length; i++) {
			int order = 0;

			// The extra pass past the end of the orders handles group 0.
			if (i != orders.length) {
				order = orders[i];
			}

			// Find the first part index of this group by summing the part
			// counts of the groups before it.
			part = 0;
			// Each stored group is 2 * parts + 1 bytes long, so (length - 1) / 2 is its part
			// count. With groups of 5 and 7 bytes, group 2 starts at part 5.
			for (int j = 0; j < order; j++) {
				part += (frameTable[type][j].length - 1) / 2;
			}

			// Pairs start at odd indices: j holds the part data, j + 1 the transform flag, and (j
			// - 1) / 2 is the part's index within the group.
			for (int j = 1; j < frameTable[type][order].length - 1; j += 2) {
				// Add the layer data to the layer array, with the layer ID
				// in layerIds.
				layerIds[part] = (short) part;
				imagePtrs[part] = (short) part;
				flags[part][0] = (short) (frameTable[type][order][j] & 0xFF);
				flags[part][1] = (short) (frameTable[type][order][j + 1] & 0xFF);

				// Set the transform of the part in the part metrics.
				partMetrics[type][part][0] = (short) GameCanvas
						.flagToIndex(flags[part][1]);

				// No palette and no clipping for this part.
				flags[part][2] = 255;
				flags[part][3] = 255;

				// If the part resides in the base set, use the reserved base
				// pointer, otherwise use the allocated slot.
				if ((frameTable[type][order][0] & 0xFF) > (j - 1) / 2) {
					imageIndex = 0;
				} else {

					// Skip this part if no slot is present, otherwise copy it
					// to the correct image pointer.
					if (slot == -1) {
						// The part counter still advances, so later parts keep their global index.
						part++;
						continue;
					} else {
						imageIndex = slot;
					}
				}

				// Copy the correct pointer (either the base set or the
				// allocated slot) into the active images array for this part.
				images[part] = imageCache[type][imageIndex][part];
				part++;
			}

		}

		// Load the images using the current layer data set.
		GameCanvas.loadImages(type, images, layerIds, flags,
				palette, clip);

		// Now, move all the images from the buffer slots to their image
		// caches.
		for (int i = 0; i <= orders.length; i++) {
			int order = 0;

			// The extra pass past the end of the orders handles group 0.
			if (i != orders.length) {
				order = orders[i];
			}

			// Find the first part index of this group by summing the part
			// counts of the groups before it.
			part = 0;
			for (int j = 0; j < order; j++) {
				part += (frameTable[type][j].length - 1) / 2;
			}

			// Transfer all of the base images into the base set.
			for (int j = 0; j < (frameTable[type][order][0] & 0xFF); j++) {
				imageCache[type][0][part] = images[part];

				// Record the width and height of each loaded image.
				if (images[part] != null) {
					// Widths and heights must fit in 0 to 255. The byte cast keeps the low 8 bits,
					// and drawing reads them back with & 0xFF.
					partMetrics[type][part][1] = (short) ((byte) images[part]
							.getWidth());
					partMetrics[type][part][2] = (short) ((byte) images[part]
							.getHeight());
				}
				part++;
			}

			// If a slot is present, transfer the remaining parts to the
			// correct slot.
			if (slot != -1) {

				// Transfer all of the remaining images into the correct slot.
				for (int j = frameTable[type][order][0] & 0xFF; j < (frameTable[type][order].length - 1) / 2; j++) {
					imageCache[type][slot][part] = images[part];

					// Record the width and height of each loaded image.
					if (images[part] != null) {
						partMetrics[type][part][1] = (short) ((byte) images[part]
								.getWidth());
						partMetrics[type][part][2] = (short) ((byte) images[part]
								.getHeight());
					}
					part++;
				}
			}
		}
	}

	/**
	 * Finds the image slot for this type of sprite that was created for the
	 * specified clipping region. If there is none, the first free slot is
	 * taken for it and its image space is allocated. Slot 0 is the base set
	 * and is never searched.
	 * 
	 * @param type
	 *            The type of sprite that is currently being used.
	 * @param clip
	 *            The clipping region, or null or empty for the base set.
	 * @return the index of the slot, 0 for no clipping, or -1 if no slot could
	 *         be found
	 */
	private final static int findSlot(int type, short[] clip) {

		// Images without clipping always use slot 0.
		if (clip == null || clip.length == 0) {
			// Slot 0 holds images without clipping and is shared by every sprite of the type.
			return 0;
		} else {

			int slot = 0;
			boolean find = true;
			// Scan the slots until a match or a free slot is found, or the
			// end of the slots is reached.
			while (find) {
				// Counting starts at 1, so slot 0 is never matched against a region.
				slot++;

				// The end of the slot data was reached, so no slot is
				// available.
				if (slot == clipCache[type].length) {
					// Every clip slot holds a different region.
					slot = -1;
					find = false;
					continue;
				}

				// Verify the current slot index.
				short[] slotInfo = clipCache[type][slot];

				// If the current slot is empty, initialize it to the clip
				// region, and allocate its image space.
				if (slotInfo == null) {

					// The region is copied, so later changes to the caller's array do not alter
					// the key. The loop body runs at least once, because an empty clip returned
					// earlier.
					clipCache[type][slot] = new short[clip.length];
					imageCache[type][slot] = new Image[partCount[type] & 0xFF];
					for (int j = 0; j < clip.length; j++) {
						clipCache[type][slot][j] = clip[j];
						find = false;
					}
					continue;
				}

				// A match needs the same length and equal entries. One differing entry sets find
				// back to true and the scan moves on.
				if (clip.length == slotInfo.length) {
					find = false;

					// Verify that the current region is in this slot.
					for (int j = 0; j < clip.length; j++) {
						if (clip[j] != slotInfo[j]) {
							find = true;
						}
					}
				}
			}

			// Return the index of the slot.
			return slot;
		}
	}

	/**
	 * Loads the part group and animation data for the specified sprite type
	 * from its resource file.
	 */
	private final static void loadResource(int type) {
		try {
			// The resource name is "/s" followed by the type number, for example "/s2". The layout
			// is: group count; per group a part count, then 2 * count + 1 bytes whose first byte
			// is the base count; then the animations.
			DataInputStream str = new DataInputStream(M.class.getResourceAsStream("/s" + type + ""));

			int total = str.readUnsignedByte();
			int index = 0;
			frameTable[type] = new byte[total][];
			int count = 0;
			byte totalParts = 0;

			// Read each part group.
			for (int i = 0; i < total; i++) {

				// The first number tells how many parts are in the group, then
				// a pair of bytes for each of the parts is read.
				count = str.readUnsignedByte();
				// The sum is kept in a byte, so the totals of all groups must not exceed 255.
				totalParts += count;
				int len = 2 * count + 1;
				frameTable[type][i] = new byte[len];

				for (int j = 0; j < len; j++) {
					frameTable[type][i][j] = str.readByte();
				}
			}
			partCount[type] = totalParts;

			// Load all of the animation data for this sprite.
			total = str.readUnsignedByte();
			animData[type] = new byte[total][][];
			for (int i = 0; i < total; i++) {
				// Base X and base Y are signed offsets; width and height are read unsigned when
				// used.
				byte[] bd = new byte[4];
				for (int j = 0; j < 4; j++) {
					bd[j] = str.readByte();
				}

				// Read the part groups used by this animation.
				count = str.readUnsignedByte();
				byte[] ep = new byte[count];
				for (int j = 0; j < count; j++) {
					ep[j] = str.readByte();
				}

				// Read each frame for this animation. Two additional entries
				// are added for the bounds data and the enabled parts.
				count = str.readUnsignedByte() + 2;
				animData[type][i] = new byte[count][];
				animData[type][i][0] = bd;
				animData[type][i][1] = ep;
				// Each frame holds one duration byte plus an image index, X and Y for every entry
				// of the animation's part list. Four entries give 13 bytes.
				index = 3 * ep.length + 1;

				for (int j = 2; j < count; j++) {
					animData[type][i][j] = new byte[index];

					// Frame duration, stored in units of 10 milliseconds.
					animData[type][i][j][0] = (byte) (str.readShort() / 10);

					// Remaining data.
					for (int k = 1; k < index; k++) {
						animData[type][i][j][k] = str.readByte();
					}
				}
			}

			// Clear the file data.
			str.close();
			str = null;

			// Run the Garbage collector.
			System.gc();

		} catch (Exception ex) {
			// A read failure is only printed; the tables for this type stay as far as they were
			// filled.
			ex.printStackTrace();
		}
	}

	/**
	 * Creates a sprite of the given type from the pool, starting at animation
	 * 0, frame 0.
	 * 
	 * @param type
	 *            The type of sprite to create.
	 * @param orders
	 *            The part groups that are enabled for this sprite, or null for
	 *            all of them.
	 * @param palette
	 *            The pointer to the palette this sprite should use.
	 * @param clip
	 *            The preliminary clipping for this sprite.
	 * @return the newly created object, or null if the type is -1
	 */
	public final static AnimatedSprite create(int type, byte[] orders, byte palette,
			short[] clip) {

		// Verify that this type exists.
		if (type == -1) {
			// -1 is the value that means no sprite.
			return null;
		}

		// Get a member of the pool.
		AnimatedSprite sprite = (AnimatedSprite) pool.acquire();

		// General data.
		sprite.spriteType = (short) type;
		// Pooled sprites are reused, so every state field is reset here; the bounds array is kept
		// and overwritten.
		sprite.animIndex = 0;
		sprite.frameIndex = 0;
		sprite.frameTime = 0;
		sprite.animOffset = 0;
		sprite.stateFlags = 0;
		sprite.screenX = 0;
		sprite.screenY = 0;

		// One animation per group.
		sprite.animCount = 1;

		// Load the resource if it has not been loaded yet.
		if (animData[type] == null) {
			// Must precede loadImages, which reads frameTable and partCount for this type.
			loadResource(type);
		}

		// Load the images for this part set.
		sprite.loadImages(orders, palette, clip);

		// Initialize the flags array to be the number of part groups for this
		// sprite.
		if (frameTable[type].length == 0) {
			// One flag entry per group except group 0, which is always visible. The orders passed
			// in must not be longer than this.
			sprite.activeFlags = new byte[0];
		} else {
			sprite.activeFlags = new byte[frameTable[type].length - 1];
		}

		// Set the parts passed into this object.
		sprite.setActiveFlags(orders);

		// Initialize the bounds data.
		sprite.updateBounds();

		return sprite;
	}

	/**
	 * Creates a sprite of the given type with the default palette.
	 * 
	 * @param type
	 *            The type of sprite to create.
	 * @param orders
	 *            The part groups that are enabled for this sprite.
	 * @param clip
	 *            The preliminary clipping for this sprite.
	 * @return the newly created object
	 */
	public final static AnimatedSprite createDefault(int type, byte[] orders, short[] clip) {

		// Return this sprite using the default palette.
		return create(type, orders, (byte) -1, clip);
	}

	/**
	 * Advances the animation by the given time.
	 * 
	 * @return whether the frame changed
	 */
	public boolean advanceTime(long time) {

		// If the sprite is not animating, skip the frame data.
		if ((stateFlags & 4) == 0) {
			// Bit 2 clear means the sprite is not animating at all.
			return false;
		}

		// Add the current frame time to the total.
		frameTime += time;

		boolean anim = false;

		// Only advance the animation if the sprite was drawn or is set to
		// advance when not drawn.
		if (!((stateFlags & 1) == 0 && (stateFlags & 32) == 0)) {

			// Make correction for the fact that the duration is in
			// 1/100ths of a second.
			int frameDuration = (frameData[0] & 0xFF) * 10;

			// The comparison is strict, so a frame time equal to the duration stays on the current
			// frame.
			while (frameTime > frameDuration) {
				anim = true;

				// Increase the frame index.
				frameIndex++;

				// Reduce the frame time by the amount used up by the current
				// frame.
				frameTime -= frameDuration;

				// Find the data of the current animation.
				int spriteAnimIndex = this.animIndex * animCount + this.animOffset;
				byte[][] anims = animData[spriteType][spriteAnimIndex];

				// Check whether the animation has finished.
				if (frameIndex == anims.length - 2) {

					// If this animation is non-looping, deactivate it as soon
					// as it finishes.
					if ((stateFlags & 8) != 0) {
						// Clears bits 2 and 3. With frameTime at 0 the loop ends after fetching
						// frame 0, so a finished one-shot animation rests on its first frame.
						stateFlags &= ~12;
						frameTime = 0;

						if ((stateFlags & 32) != 0) {
						}
					}
					frameIndex = 0;

				}

				// Fetch the frame data for the next frame of animation.
				frameData = anims[2 + frameIndex];

				// Update the frame duration for the next frame.
				frameDuration = (frameData[0] & 0xFF) * 10;
			}
		}
		return anim;
	}

	/**
	 * Draws the sprite using the default clipping region.
	 */
	public void draw(Graphics g, int xBase, int yBase) {
		// The default region is the full 240 x 320 screen.
		drawClipped(g, xBase, yBase, defaultClip);
	}

	/**
	 * Draws the visible parts of the sprite if it lies within the given
	 * clipping region.
	 */
	public void drawClipped(Graphics g, int xBase, int yBase,
			short[] clip) {

		// Reset the bounds of the current sprite, as they may have changed.
		int spriteAnimIndex = this.animIndex * animCount + this.animOffset;
		byte[] bd = animData[spriteType][spriteAnimIndex][0];
		bounds[2] = (short) (bd[2] & 0xFF);
		bounds[3] = (short) (bd[3] & 0xFF);

		// Calculate the screen coordinates of the sprite.
		int xPos = xBase + bd[0];
		int yPos = yBase + bd[1];

		// Reset signal flags from previous frame.
		stateFlags &= ~1;
		stateFlags &= ~2;

		// Do not draw sprites that are clipped off of the screen.
		if (xPos + bounds[2] > clip[0]
				&& yPos + bounds[3] > clip[1]
				&& xPos < clip[0] + clip[2]
				&& yPos < clip[1] + clip[3]) {

			// Mark the sprite as drawn.
			stateFlags |= 1;

			// Update the absolute coordinate information on the bounds.
			bounds[0] = (short) xPos;
			bounds[1] = (short) yPos;

			screenX = xPos;
			screenY = yPos;

			for (int i = 0; i < visibleParts.length; i++) {
				// visibleParts holds positions in the part list; each position has 3 bytes (image
				// index, X, Y) after the duration byte. Part positions are relative to xBase, not
				// to the clipped xPos.
				int offset = 3 * visibleParts[i] + 1;

				// Retrieve the image index for the current part.
				int imageIndex = frameData[offset] & 0xFF;

				// Skip empty parts.
				if (imageIndex == 255) {
					continue;
				}

				// Retrieve the image for the current part.
				Image img = images[imageIndex];

				// Draw the image at the screen coordinates.
				int flag = partMetrics[spriteType][imageIndex][0] & 0xFF;
				g.drawRegion(
						img,
						0,
						0,
						partMetrics[spriteType][imageIndex][1] & 0xFF,
						partMetrics[spriteType][imageIndex][2] & 0xFF,
						flag, xBase + frameData[++offset],
						yBase + frameData[++offset], Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Returns the bounds of this sprite.
	 */
	public short[] getBounds() {

		// The live array is returned, so a caller that changes it changes this sprite's bounds.
		return bounds;
	}

	/**
	 * Returns whether the sprite is animating.
	 */
	public boolean isActive() {
		return (stateFlags & 4) != 0;
	}

	/**
	 * Sets the current animation and restarts it at frame 0.
	 */
	public void setAnimation(int direction) {

		// The cast keeps only the low 8 bits; animation indices outside -128 to 127 wrap.
		this.animIndex = (byte) direction;
		this.frameIndex = 0;
		this.frameTime = 0;

		// Update the parts after the direction changed.
		updateParts();
	}

	/**
	 * Selects the animation group and the offset within it.
	 */
	public void setDirection(int direction) {

		// With animCount 4, direction 6 gives offset 2 and animation 1. With the default count of
		// 1 the offset is always 0.
		this.animOffset = (byte) (direction % animCount);
		setAnimation(direction / animCount);

		// Update the bounds for the new animation.
		updateBounds();
	}

	/**
	 * Plays the current animation once from the start.
	 * 
	 * @param updateOffscreen
	 *            whether the animation also advances while not drawn
	 */
	public void play(boolean updateOffscreen) {

		// Sets bits 2 and 3: animate, and stop at the last frame.
		stateFlags |= 12;
		if (updateOffscreen) {
			stateFlags |= 32;
		}
		this.frameIndex = 0;
		this.frameTime = 0;

	}

	/**
	 * Starts looping the current animation from the start.
	 */
	public void resume() {

		stateFlags |= 4;
		// Clearing bit 3 makes the animation loop.
		stateFlags &= ~8;
		this.frameTime = 0;
		this.frameIndex = 0;
	}

	/**
	 * Stops the animation.
	 */
	public void pause() {

		stateFlags &= ~4;
	}

	/**
	 * Sets the enabled part groups.
	 */
	public void setActiveFlags(byte[] list) {

		// Copy the part flags into the buffered array.
		if (list == null) {
			// A null list enables every group, as loadImages loaded them all.
			activeCount = (byte) activeFlags.length;
			for (int i = 0; i < activeCount; i++) {
				activeFlags[i] = (byte) (i + 1);
			}
		} else {
			activeCount = (byte) list.length;
			// activeFlags was sized in create to the group count minus one, so a longer list goes
			// past its end.
			for (int i = 0; i < this.activeCount; i++) {
				this.activeFlags[i] = list[i];
			}
		}

		updateParts();
	}

	/**
	 * Updates the frame data and the list of visible parts.
	 */
	private void updateParts() {

		// Set frame data according to the animation.
		int spriteAnimIndex = this.animIndex * animCount + this.animOffset;

		// frameIndex must be valid for the new animation; setAnimation resets it to 0 before
		// calling here.
		frameData = animData[spriteType][spriteAnimIndex][2 + frameIndex];

		// Trim the number of visible parts to save on updates during render.
		byte[] anim = animData[spriteType][spriteAnimIndex][1];

		// Reset all visible and part information.
		int index = 0;
		// The part list length is an upper bound on the number of visible entries.
		byte[] buf = new byte[anim.length];

		// Scan through each active part looking for a match.
		for (byte i = 0; i < anim.length; i++) {

			// Part group 0 is always visible.
			if (anim[i] == 0) {
				// The position in the part list is stored, not the group id, because drawing uses
				// it as an offset into the frame data.
				buf[index++] = i;
				continue;
			}

			// Otherwise go through each of the parts that is active to see if
			// they qualify to be active.
			for (int j = 0; j < this.activeCount; j++) {
				if (anim[i] == this.activeFlags[j]) {
					buf[index++] = i;
					// Ends the inner scan, so a group listed twice in activeFlags still adds its
					// part only once.
					j = this.activeCount;
				}
			}
		}

		// Copy the data over, only writing the currently used visible indices
		// in.
		visibleParts = new byte[index];
		System.arraycopy(buf, 0, visibleParts, 0, index);
	}
}
