import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Canvas whose shown logic is all static: a title sequence driven by menuState and an intro stage
 * driven by inputModeA and inputModeB. All coordinates assume a fixed 240x320 screen.
 */
public class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int[][] valueGrid;
    private static int[] eventQueue = new int[1];
    public static int eventCount;
    private static int[] sprites = new int[1];
    private static boolean paused = false;
    private static byte[][] tileData;
    private static byte[][][] levelData2;
    private static byte[] mapDataB;
    private static int[] sequence;
    private static short cursorX3;
    private static boolean optionFlag;
    private static byte mapRows;
    private static byte mapCols;
    public static int boardOriginX;
    public static int boardOriginY;
    private static byte animPhase2 = -1;
    private static short[] extraSlots = null;
    private static boolean soundOn2;
    private static byte[] flagBytes = new byte[21];
    private static boolean active2 = false;
    private static boolean actionAReady;
    private static int gameState;
    private static boolean gameStarted = false;
    private static Random random;
    private static boolean dirtyFlag;
    private static boolean redrawFlag;
    private static boolean finished;
    private static byte[] levelLocks = {0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private static int[][] enemySpawns = {{2, 200, 0, 0}, {3, 200, 0, 0}, {0, 200, 0, 0}, {1, 200, 0, 0}, {5, -1, 0, 0},
            {4, 1000, 0, 0}, {6, 1000, 0, 0}};
    private static byte[] cellFlagsA;
    private static byte[] actionIds;
    private static boolean canSelect;
    private static boolean canUp;
    private static int mapPixelW;
    private static int mapPixelH;
    private static boolean hasFocus;
    private static boolean animPlaying;
    private static boolean animLooping;
    private static boolean animReverse;
    private static boolean animLocked;
    public static byte[] audioDataC;
    public static byte[] audioDataD;
    public static byte[] audioDataE;
    public static byte[] gemTypes = {5, 2, 3, 4, 6};
    private static boolean busy2;
    private static boolean drawing;
    private static boolean hasSaved;
    private static int progressPercent;
    private static int introStep;
    private static boolean allowsLight;
    private static int ammoCount;

    private static AnimatedSprite[] actors;
    private static byte[] actorCols;
    private static byte[] actorRows;

    private static boolean effectLoop;
    private static Image currentImage;
    private static int actionId;
    private static byte effectTimer;
    private static boolean effectShown;

    private static byte dirX;
    private static byte dirY;
    private static boolean altMode;
    private static Image overlayIconL;
    private static int cursorPosX;
    private static int cursorPosY;
    private static int cursorWidth2;

    private static int cursorHeight2;

    public static int[] cloudX;
    public static int[] cloudY;

    public static int layer1X;
    public static int layer1Y;
    public static int layer2X;
    public static int layer2Y;
    public static int layer3X;
    public static int layer3Y;

    private static AnimatedSprite cameraTarget;
    private static AnimatedSprite cameraFollow;
    private static AnimatedSprite cameraBoundsA;
    private static AnimatedSprite cameraBoundsB;
    private static int cameraShake;
    private static byte cameraMode;
    private static int blinkTick;
    private static int musicVolume;
    private static Image musicImage;

    /**
     * 0 shows the logo, 1 scrolls the map upward, -1 is the settled title, and -5..-2 paint white
     * frames while counting up to -1.
     */
    private static byte menuState;
    private static int slideDelay;
    private static int slideIndex;
    private static int slideTimer;
    private static Image coverImage;
    public static int frameSkip;

    public static int frameDrops;
    /**
     * Intro phase: 0 actors walk in, 1 birds, 2 actors converge, 3 text screen, 4 effect then
     * bridge screen.
     */
    public static byte inputModeA;
    public static byte inputModeB;
    public static int bobOffset;

    public static int inputY;
    public static int inputLimit;
    public static AnimatedSprite bigSprite;
    public static AnimatedSprite inputButton;
    public static AnimatedSprite inputHint;
    public static AnimatedSprite bridgeSprite;

    public static Image inputIconA;
    public static Image bubbleImage;
    public static int[] actorX;
    public static int[] actorY;
    public static int inputOffsetX;
    public static int inputOffsetY;
    public static AnimatedSprite sheepSprite;
    public static AnimatedSprite birdSprite;

    public static AnimatedSprite bushSprite;
    public static AnimatedSprite smallCloudSprite;
    public static AnimatedSprite groundSprite;

    public static int[] bushX;

    public static int[] bushY;
    public static int[] starX;

    public static int[] starY;

    private static boolean hintVisible;

    public static final int barHeight = itemHeight;


    /**
     * actors must have at least actorCols.length entries, and actorRows must be as long. Cells are
     * 24 px.
     */
    private static final void drawActors(Graphics g) {
        for (int i = 0; i < actorCols.length; i++) {
            actors[i].draw(g, actorCols[i] * 24 + boardOriginX + 3, actorRows[i] * 24 + boardOriginY + 24);
            addClip(actorCols[i] * 24 + boardOriginX + 3, actorRows[i] * 24 + boardOriginY, actors[i].getBounds()[2], actors[i].getBounds()[3]);
        }
    }

    private static final void updateActors(long deltaTime) {
        for (int i = 0; i < actorCols.length; i++) {
            actors[i].advanceTime(deltaTime);
        }
    }

    /**
     * musicVolume (-16) is the boardOriginY at which the title scroll stops.
     */
    public static final void resetLevel() {
        resetTimer();
        setViewport(0, 0, 240, 320, 0, 24);
        resetKeyState();
        menuState = 1;
        musicVolume = -16;
        blinkTick = 0;
    }

    public static final void initBackground() {
        cameraTarget = AnimatedSprite.createDefault(2, null, null);
        cameraTarget.setDirection(13);
        cloudX = new int[5];
        cloudY = new int[5];
        for (int i = 0; i < 5; i++) {
            // Picks an x on a 4 px step inside the map width; a 480 px map gives 120 slots, so x
            // is 0..476. cursorPosX must be at least 4 (set by setupView), or the modulo divides
            // by zero.
            cloudX[i] = Math.abs(random.nextInt()) % (cursorPosX >> 2) << 2;
            // Clouds are stacked upward from the map bottom, one sprite height apart.
            cloudY[i] = cursorPosY - i * cameraTarget.getBounds()[3];
        }
        cameraFollow = AnimatedSprite.createDefault(2, null, null);
        cameraFollow.setDirection(7);
        cameraFollow.resume();
        cameraBoundsA = AnimatedSprite.createDefault(2, null, null);
        cameraBoundsA.setDirection(7);
        cameraBoundsA.resume();
        cameraBoundsB = AnimatedSprite.createDefault(2, null, null);
        cameraBoundsB.setDirection(20);
        cameraBoundsB.resume();
        cameraBoundsB.resume();
        layer1X = 240;
        layer1Y = 160;
        layer2X = -cameraFollow.getBounds()[2];
        layer2Y = 160;
        layer3X = -cameraBoundsA.getBounds()[2];
        layer3Y = 320 >> 1 - cameraBoundsA.getBounds()[3] - cameraBoundsA.getBounds()[3] >> 1;
    }

    public static final void centerCamera() {
        loadLevel(1, 0);
        mapPixelW = mapCols * 24;
        mapPixelH = mapRows * 24;
        // A map narrower or shorter than the screen is centred; e.g. 8 columns are 192 px, giving
        // origin 24. A larger map leaves the origin as it was.
        if (mapPixelW < 240) {
            boardOriginX = (240 - mapPixelW) / 2;
        }
        if (mapPixelH < 320) {
            boardOriginY = (320 - mapPixelH) / 2;
        }
    }

    public static final void loadImages5() {
        try {
            coverImage = Image.createImage("/L09");
            musicImage = Image.createImage("/L01");
            overlayIconL = Image.createImage("/C.png");
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static final void setupView() {
        cursorPosX = mapCols * 24;
        cursorPosY = mapRows * 24;
        // Half the horizontal overflow, so the map is centred in x. Vertically the origin is set
        // to show the map bottom. E.g. 20 rows are 480 px, so cursorHeight2 is 160 and
        // boardOriginY is -160.
        cursorWidth2 = cursorPosX - 240 >> 1;
        cursorHeight2 = cursorPosY - 320;
        boardOriginY = -cursorHeight2;
        boardOriginX = -cursorWidth2;
        // Frames per caption slide while scrolling. With 160 px overflow and musicVolume -16: (160
        // - 16) / 4 = 36.
        slideDelay = (cursorHeight2 + musicVolume) / 4;
        cameraShake = 240;
        slideTimer = 0;
        // Caption text ids run 277..280. Drawing stops once slideIndex reaches 281.
        slideIndex = 277;
    }

    private static final void releaseImages() {
        overlayIconL = null;
        cloudX = null;
        cloudY = null;
        cameraTarget = null;
        cameraFollow = null;
        cameraBoundsB = null;
        coverImage = null;
        musicImage = null;
        releaseBackBuffer();
        resetMapState();
        releaseAllPlayers();
    }

    public static final void paintFrame(Graphics g) {
        g.setClip(0, 0, 240, 320);
        requestRecenter();
        applyDrag();
        addClip(0, 0, 240, 320);
        if (menuState == 0) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            // Anchor 20 is TOP|LEFT. The logo is centred in the area above the bottom bar.
            g.drawImage(overlayIconL, (240 - overlayIconL.getWidth()) / 2, (320 - (barHeight + 2) - overlayIconL.getHeight()) / 2, 20);
            currentImage = null;
            drawSideButton(g);
            actionId = 292;
            paintHud(g);
            return;
        }
        renderFrame(g);
        if (menuState <= -2) {
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
        } else if (menuState == -1) {
            g.setClip(0, 0, 240, 320);
            // Anchor 24 is TOP|RIGHT, so this x is the right edge. The clip in updateFrame
            // subtracts the width to get the left edge.
            g.drawImage(musicImage, 120 + (coverImage.getWidth() >> 1) + (musicImage.getWidth() >> 2), 80 - (coverImage.getHeight() >> 1) - musicImage.getHeight() / 3, 24);
            g.drawImage(coverImage, 120, 80, 17);
            cameraBoundsB.draw(g, layer1X, layer1Y);
            cameraFollow.draw(g, layer2X, layer2Y);
            cameraBoundsA.draw(g, layer3X, layer3Y);
        } else {
            for (int i = 0; i < 5; i++) {
                int x = cloudX[i];
                int y = cloudY[i] + boardOriginY;
                cameraTarget.draw(g, x, y);
            }
            g.setColor(16774591);
            g.fillRect(0, 275, 240, 45);
            g.setColor(6055548);
            g.fillRect(0, 273, 240, 2);
            // cameraShake is the x offset the caption slides in from. It decays toward 0 each
            // frame.
            if (slideIndex < 281) {
                drawWrappedText(g, slideIndex, cameraShake, 275, 240, 45, 0, 17);
            }
            if (blinkTick < 10 && menuState != -1) {
                drawText(g, 256, 240, 318, 40);
            }
        }
    }

    public static final void updateFrame(long deltaTime) {
        // The logo stays up while paused. The first unpaused frame starts the scroll and the
        // sound.
        if (menuState == 0) {
            if (!paused) {
                menuState = 1;
                showHint("/s01");
            }
            return;
        }

        // White-flash frames: -5 gives four white frames (-5..-2) before reaching -1.
        if (menuState <= -2) {
            menuState++;
            requestRecenter();
            return;
        }

        blinkTick = (blinkTick + 1) % 20;
        // Scrolls one pixel per frame (menuState is 1) until boardOriginY reaches musicVolume.
        if (boardOriginY < musicVolume && menuState > -1) {
            for (int i = 0; i < eventCount; i++) {
                switch (eventQueue[i]) {
                    // Event 4 skips the scroll: it jumps near the stop row and enters the white
                    // flash. With musicVolume -16 the origin becomes -11, then is dragged by 5.
                    case 4:
                        menuState = -5;
                        boardOriginY = musicVolume - menuState;
                        break;
                }
            }
            dragBy(0, -menuState);
        } else {
            if (menuState < -1) {
                return;
            }
            // Only on the first arrival at -1: recentre and repaint the whole screen once.
            if (menuState != -1) {
                requestRecenter();
                applyDrag();
                addClip(0, 0, 240, 320);
            }
            menuState = -1;
        }
        for (int i = 0; i < 5; i++) {
            cloudX[i]--;
            // A cloud that has left the left edge completely reappears at the right edge.
            if (cloudX[i] <= -cameraTarget.getBounds()[2]) {
                cloudX[i] = 240;
            }
        }
        if (menuState == -1) {
            // Dirty rectangles match the drawing anchors in paintFrame: musicImage is
            // right-anchored and coverImage is HCENTER-anchored at x 120.
            addClip(120 + (coverImage.getWidth() >> 1) + (musicImage.getWidth() >> 2) - musicImage.getWidth(), 80 - (coverImage.getHeight() >> 1) - musicImage.getHeight() / 3, musicImage.getWidth(), musicImage.getHeight());
            addClip(120 - (coverImage.getWidth() >> 1), 80, coverImage.getWidth(), coverImage.getHeight());
            addClip(cameraBoundsB.getBounds()[0], cameraBoundsB.getBounds()[1], cameraBoundsB.getBounds()[2], cameraBoundsB.getBounds()[3]);
            addClip(cameraFollow.getBounds()[0], cameraFollow.getBounds()[1], cameraFollow.getBounds()[2], cameraFollow.getBounds()[3]);
            addClip(cameraBoundsA.getBounds()[0], cameraBoundsA.getBounds()[1], cameraBoundsA.getBounds()[2], cameraBoundsA.getBounds()[3]);
            cameraBoundsB.advanceTime(deltaTime);
            cameraFollow.advanceTime(deltaTime);
            cameraBoundsA.advanceTime(deltaTime);
            layer1X -= 2;
            layer1Y -= 2;
            // Both axes must be off screen before respawning. 720,640 lies far outside the screen,
            // which leaves a pause before the sprite re-enters.
            if (layer1X <= -cameraBoundsB.getBounds()[2] && layer1Y <= -cameraBoundsB.getBounds()[3]) {
                layer1X = 720;
                layer1Y = 640;
            }
            layer2X += 2;
            layer2Y -= 2;
            if (layer2X >= 240 && layer2Y <= -cameraFollow.getBounds()[3]) {
                // Restarting 480 px left of the edge delays the next pass.
                layer2X = -cameraFollow.getBounds()[2] - 480;
                layer2Y = 640;
            }
            layer3X += 2;
            layer3Y -= 2;
            if (layer3X >= 240 && layer3Y <= -cameraBoundsA.getBounds()[3]) {
                layer3X = -(cameraBoundsA.getBounds()[2] << 1) - 480;
                layer3Y = 640 + cameraBoundsA.getBounds()[3];
            }
        }
        // On the title, input goes to the menu if altMode is set, else to options if hintVisible
        // is set, else to the game tick.
        if (menuState == -1) {
            if (altMode) {
                updateMenuInput(deltaTime);
            } else if (hintVisible) {
                updateOptionsInput(deltaTime);
            } else {
                tickGame(deltaTime);
                addElapsed(deltaTime);
            }
        }
        // slideTimer only grows while menuState is 1. At -1 it counts down and no new slide
        // starts.
        slideTimer += menuState;
        // Halves each frame: 240 reaches 0 after 8 frames. Arithmetic shift takes -240 down to -1,
        // where it stays.
        cameraShake >>= 1;
        if (slideTimer >= slideDelay) {
            slideTimer = 0;
            slideIndex++;
            if (slideIndex < 281) {
                cameraShake = -240;
                // Successive slides enter from alternate sides.
                if (cameraMode == 1) {
                    cameraShake = 240;
                    cameraMode = 0;
                } else {
                    cameraShake = -240;
                    cameraMode = 1;
                }
            }
        }
        tick(deltaTime);
        applyDrag();
        // Events are consumed once per frame. The queue is cleared after every update path that
        // reaches this line.
        eventCount = 0;
    }

    public static final void startStage() {
        initDefault();
        resetTimer();
        setViewport(0, 0, 240, 320, 0, 24);
        inputModeB = 1;
        bobOffset = 8;
        dirX = 1;
        dirY = -1;
        loadTexts(4);
        frameSkip = 0;
        frameDrops = 308;
    }

    public static final void releaseStage() {
        resetEffect();
        resetMapState();
        releaseAllPlayers();
        bigSprite = null;
        inputButton = null;
        inputHint = null;
        bridgeSprite = null;
        actorX = null;
        actorY = null;
        bubbleImage = null;
        sheepSprite = null;
        birdSprite = null;
        bushSprite = null;
        smallCloudSprite = null;
        groundSprite = null;
        bushX = null;
        bushY = null;
        starX = null;
        starY = null;
        releaseBackBuffer();
    }

    public static final void initBonus() {
        extraSlots = null;
        extraSlots = new short[1];
        extraSlots[0] = 256;
        loadLevel(2, 0);
    }

    public static final void initWorld() {
        inputModeA = 0;
        frameSkip = 0;
        inputY = mapCols * 24;
        inputLimit = mapRows * 24;
        // Same centring as setupView: half the x overflow, and the map bottom aligned to the
        // screen bottom.
        boardOriginX = -(inputY - 240 >> 1);
        boardOriginY = -(inputLimit - 320);
        // The input button is centred on the screen point 120,160.
        inputOffsetX = 120 - (inputButton.getBounds()[2] >> 1);
        inputOffsetY = 160 - (inputButton.getBounds()[3] >> 1);
        actorX = new int[6];
        actorY = new int[6];
        // Actors 0-2 start just off the left edge and 3-5 at the right edge. updateIntroPhase
        // walks them inward.
        actorX[0] = -bigSprite.getBounds()[2];
        actorY[0] = 80 + bigSprite.getBounds()[3];
        actorX[1] = -bigSprite.getBounds()[2];
        actorY[1] = 40 + (bigSprite.getBounds()[3] << 1);
        actorX[2] = -bigSprite.getBounds()[2];
        actorY[2] = 120;
        actorX[3] = 240;
        actorY[3] = 80 + bigSprite.getBounds()[3];
        actorX[4] = 240;
        actorY[4] = 40 + (bigSprite.getBounds()[3] << 1);
        actorX[5] = 240;
        actorY[5] = 120;
        bushX = new int[6];
        bushY = new int[6];
        for (int i = 0; i < 6; i++) {
            // Same 4 px grid pick as the clouds. inputY must be at least 4.
            bushX[i] = Math.abs(random.nextInt()) % (inputY >> 2) << 2;
            bushY[i] = inputLimit - i * bushSprite.getBounds()[3];
        }
        starX = new int[14];
        starY = new int[14];
        for (int i = 0; i < 14; i++) {
            starX[i] = Math.abs(random.nextInt()) % (inputY >> 2) << 2;
            starY[i] = inputLimit - i * smallCloudSprite.getBounds()[3];
        }
    }

    public static final void loadStageSprites() {
        bigSprite = AnimatedSprite.createDefault(2, null, null);
        sheepSprite = AnimatedSprite.createDefault(2, null, null);
        sheepSprite.setDirection(14);
        sheepSprite.resume();
        bigSprite.setDirection(24);
        bigSprite.resume();
        inputButton = AnimatedSprite.createDefault(2, null, null);
        inputButton.setDirection(17);
        inputButton.resume();
        inputHint = AnimatedSprite.createDefault(2, null, null);
        inputHint.setDirection(8);
        inputButton.resume();
        bridgeSprite = AnimatedSprite.createDefault(2, null, null);
        bridgeSprite.setDirection(10);
        bridgeSprite.resume();
        bubbleImage = loadImage((short) 25355, (byte) -1, null);
        try {
            inputIconA = Image.createImage("/J.png");
        } catch (IOException e) {}
        initEffect();
    }

    public static final void loadHudSprites() {
        short[] slots;
        Object placeholder = null;
        slots = new short[1];
        birdSprite = AnimatedSprite.createDefault(2, null, null);
        birdSprite.setDirection(5);
        birdSprite.resume();
        bushSprite = AnimatedSprite.createDefault(2, null, null);
        bushSprite.setDirection(13);
        smallCloudSprite = AnimatedSprite.createDefault(2, null, null);
        smallCloudSprite.setDirection(7);
        smallCloudSprite.resume();
        slots[0] = 2048;
        groundSprite = AnimatedSprite.createDefault(2, null, slots);
        groundSprite.setDirection(16);
        groundSprite.resume();
    }

    public static final void paintStage(Graphics g) {
        g.setClip(0, 0, 240, 320);
        requestRecenter();
        applyDrag();
        addClip(0, 0, 240, 320);
        // End of phase 4, once the effect has run out: white screen with a column of six bridge
        // sprites and the hint below them.
        if (effectTimer == 0 && inputModeA == 4) {
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
            int offsetY = 0;
            for (int i = 0; i < 6; i++) {
                offsetY = i * bridgeSprite.getBounds()[3];
                bridgeSprite.draw(g, inputOffsetX >> 1, offsetY + inputOffsetY);
            }
            int endY = offsetY + (inputHint.getBounds()[3] << 1);
            inputHint.draw(g, inputOffsetX >> 1, endY + inputOffsetY);
            drawWrappedText(g, 309, 0, 160, 240, 160, 0, 3);
            return;
        }
        renderFrame(g);
        if (inputIconA != null) {
            g.drawImage(inputIconA, 120 - (inputIconA.getWidth() >> 1), boardOriginY - bobOffset + 25, 20);
        }
        groundSprite.draw(g, 120 - (inputIconA.getWidth() >> 1) - 4, boardOriginY - bobOffset + 25 - groundSprite.getBounds()[3] + 4);
        groundSprite.draw(g, 120 + (inputIconA.getWidth() >> 1) - 4 - (groundSprite.getBounds()[2] >> 1), boardOriginY - bobOffset + 25 - groundSprite.getBounds()[3] + 4);
        groundSprite.draw(g, 60 - (groundSprite.getBounds()[2] >> 1), boardOriginY - bobOffset + 30);
        groundSprite.draw(g, 180 - (groundSprite.getBounds()[2] >> 1), boardOriginY - bobOffset + 30);
        // -1 means the opening scroll has finished. Before that only the button, bushes and stars
        // are drawn.
        if (inputModeB == -1) {
            if (inputModeA == 0) {
                for (int i = 0; i < 6; i++) {
                    if (i < 3) {
                        bigSprite.draw(g, actorX[i], actorY[i]);
                    } else {
                        sheepSprite.draw(g, actorX[i], actorY[i]);
                    }
                }
            } else if (inputModeA == 1) {
                for (int i = 0; i < 6; i++) {
                    birdSprite.draw(g, actorX[i], actorY[i]);
                }
            } else if (inputModeA == 2) {
                for (int i = 0; i < 6; i++) {
                    bridgeSprite.draw(g, actorX[i], actorY[i]);
                }
            } else if (inputModeA == 3) {
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
                drawWrappedText(g, 308, 0, 160, 240, 160, 0, 3);
            } else {
                drawEffect(g);
            }
            if (inputModeA < 3) {
                // The bubble and hint show during the wait after the first two actors arrive (0 <
                // frameSkip < 800).
                if (inputModeA == 0 && frameSkip < 800 && frameSkip != 0) {
                    g.drawImage(bubbleImage, inputOffsetX + (inputHint.getBounds()[2] >> 1) - (bubbleImage.getWidth() >> 1), inputOffsetY, 36);
                    inputHint.draw(g, inputOffsetX, inputOffsetY);
                } else {
                    inputButton.draw(g, inputOffsetX, inputOffsetY);
                }
            }
            requestRecenter();
            return;
        } else {
            inputButton.draw(g, inputOffsetX, inputOffsetY);
            for (int i = 0; i < 6; i++) {
                bushSprite.draw(g, bushX[i], bushY[i] + boardOriginY);
            }
            for (int i = 0; i < 14; i++) {
                smallCloudSprite.draw(g, starX[i], starY[i] + boardOriginY);
            }
            return;
        }
    }

    public static final void updateStage(long deltaTime) {
        // Scrolls inputModeB (1) pixel per frame until boardOriginY reaches bobOffset (8). Setting
        // -1 then stays for good and starts the phases.
        if (boardOriginY < bobOffset && inputModeB != -1) {
            dragBy(0, -inputModeB);
        } else {
            inputModeB = -1;
        }
        updateIntroPhase(deltaTime);
        updateBirds(deltaTime);
        tick(deltaTime);
        applyDrag();
    }

    public static final void updateIntroPhase(long deltaTime) {
        if (inputModeB != -1) {
            inputButton.advanceTime(deltaTime);
        } else if (inputModeA == 0) {
            bigSprite.advanceTime(deltaTime);
            sheepSprite.advanceTime(deltaTime);
            if (actorX[0] < 60) {
                actorX[0]++;
            }
            if (actorX[1] < 80) {
                actorX[1]++;
            }
            if (actorX[2] < 30) {
                actorX[2]++;
            }
            if (actorX[3] > 180 - bigSprite.getBounds()[2]) {
                actorX[3]--;
            }
            if (actorX[4] > 160 - bigSprite.getBounds()[2]) {
                actorX[4]--;
            }
            if (actorX[5] > 210 - bigSprite.getBounds()[2]) {
                actorX[5]--;
            }
            // Only actors 0 and 1 gate the wait. Actor 2 has the shortest walk, and the right-hand
            // group is not checked.
            if (actorX[0] >= 60 && actorX[1] >= 80) {
                // frameSkip accumulates deltaTime, so each phase length is in deltaTime units.
                frameSkip = (int) (frameSkip + deltaTime);
                if (frameSkip > 800) {
                    inputModeA = 1;
                    frameSkip = 0;
                }
            }
        } else if (inputModeA == 1) {
            frameSkip = (int) (frameSkip + deltaTime);
            birdSprite.advanceTime(deltaTime);
            if (frameSkip > 600) {
                inputModeA = 2;
                frameSkip = 0;
            }
        } else if (inputModeA == 2) {
            bridgeSprite.advanceTime(deltaTime);
            frameSkip = (int) (frameSkip + deltaTime);
            if (frameSkip > 1200) {
                for (int i = 0; i < 6; i++) {
                    // Each frame covers a quarter of the remaining gap: a gap of 100 becomes 75,
                    // 57, 43, ...
                    actorX[i] += inputOffsetX - actorX[i] >> 2;
                    actorY[i] += inputOffsetY - actorY[i] >> 2;
                }
                // Ends once actor 0's x gap gives a zero quarter, i.e. a gap of 0..3.
                if (inputOffsetX - actorX[0] >> 2 == 0) {
                    inputModeA = 3;
                    frameSkip = 0;
                }
            }
        } else if (inputModeA == 3) {
            frameSkip = (int) (frameSkip + deltaTime);
            if (frameSkip > 2400) {
                inputModeA = 4;
                frameSkip = 0;
                boardOriginX = -(inputY - 240 >> 1);
                boardOriginY = -(inputLimit - 320);
                // The bridge column starts 1280 px above and rises 8 per frame. It reaches 640
                // after 240 frames, which ends the stage with gameState 13.
                inputOffsetY = -1280;
                startEffect();
                effectShown = true;
            }
        } else {
            updateEffect(deltaTime);
            if (effectTimer == 0 && inputModeA == 4) {
                inputOffsetY += 8;
                bridgeSprite.advanceTime(deltaTime);
                inputHint.advanceTime(deltaTime);
                if (inputOffsetY >= 640) {
                    effectLoop = true;
                    gameState = 13;
                    return;
                }
                return;
            }
            // Shake while the effect runs. From dirX 1, dirY -1 the steps are (1,-1), (-2,1),
            // (3,-1), (-4,1), ..., so x swings wider each frame.
            dragBy(dirX, dirY);
            dirX = (byte) (-dirX + dirY);
            dirY = (byte) -dirY;
        }
    }

    /**
     * Bushes drift left and wrap to x 240. Small clouds drift right and wrap to just off the left
     * edge.
     */
    public static final void updateBirds(long deltaTime) {
        for (int i = 0; i < 6; i++) {
            bushX[i]--;
            if (bushX[i] <= -bushSprite.getBounds()[2]) {
                bushX[i] = 240;
            }
        }
        smallCloudSprite.advanceTime(deltaTime);
        for (int i = 0; i < 14; i++) {
            starX[i]++;
            if (starX[i] >= 240) {
                starX[i] = -smallCloudSprite.getBounds()[2];
            }
        }
        groundSprite.advanceTime(deltaTime);
    }
}
