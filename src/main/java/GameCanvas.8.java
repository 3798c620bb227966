import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, PlayerListener {
   private static int tickCount = 0;
   public static int[][] grid;
   /**
    * Handlers read keys from index 0 up to keysCount.
    */
   private static int[] keys = new int[1];
   public static int keysCount;
   private static byte[][][] levelData;
   private static int frameDelay;
   // PNG IEND chunk: zero length, "IEND" tag and its CRC
   public static byte[] pngEndChunk = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
   private static int frameTime;
   private static int loadStep = 0;
   private static byte loadState = 0;
   private static short soundId;
   private static int viewX;
   private static int viewY;
   private static int viewOffset;
   private static Image[] spriteImages;
   private static byte playerDirection;
   private static byte playerFrame;
   private static int viewWidth = 240;
   private static int viewHeight = 320;
   private static int clipX = 0;
   private static int clipY = 0;
   private static int clipWidth = 240;
   private static int gameState;
   private static boolean initialized = false;
   private static Random random;
   private static Image arrowUpImage;
   private static Image arrowDownImage;
   private static Image arrowRight;
   private static Image arrowLeft;
   private static boolean soundEnabled;
   private static boolean vibrationEnabled;
   private static boolean paused;
   private static boolean running;
   private static boolean gameOver;
   private static boolean needsRepaint;
   private static boolean campaignMode;
   private static boolean freePlay;
   private static boolean keyLocked;
   private static boolean overlayActive;
   private static int unlockedLevel = 1;
   private static Image cornerImage;
   private static int startX;
   private static int lineTextY;
   private static int width;
   private static int height;
   private static int textBoxId;
   private static int autoScrollLine;
   private static int visibleLines;
   private static int totalLines;
   private static long scrollTimer;
   private static Image costImage;
   private static int bestCombo;
   private static Image titleImage;
   private static Image imageA2;
   private static Image left;
   private static AnimatedSprite gameLevel;
   private static int tempInt1;
   private static int tempInt2;
   private static int tempInt3;
   private static int helpOptionText;
   private static int bonusText;
   private static int leftSoftText;
   private static int rightSoftText;
   private static boolean loadPending;
   private static boolean reset;
   private static Image previousImage;
   private static Image currentImage;
   private static int lowerMenuText;
   private static int selectionIndex;
   private static int animIndex;
   public static int levelIndex4;
   public static int enemyCount;
   public static byte bonusUnlocked;
   public static byte mapFlagB;
   public static byte mapFlagC;
   public static byte magnetUnlocked;
   public static short currentScore;
   private static Image imageA;
   private static Image imageB;
   private static Image imageC;
   private static int locHeading1;
   private static int locHeading2;
   private static int scoreLabelText;
   private static int locHeading1A;
   private static int locHeading2A;
   private static int locHeading1B;
   private static int locHeading2B;
   private static int locHeading1C;
   private static int locHeading2C;
   private static int mainMenuHead1;
   private static int mainMenuHead2;
   private static int nextSoftText;
   private static int mainMenuTab1;
   private static int loggedOut;
   private static int ID;
   private static int xOfCaret;
   private static int scrollOffset;
   private static int xOfActItem;
   private static boolean optionsVisible;
   private static int optionsTextId;
   private static int optionsScroll;
   private static Image logo1;
   private static int splashTextId;
   public static final int lineHeight = GameCanvas.font.getHeight();
   public static final int barHeight = GameCanvas.lineHeight;

   // Draws a rounded frame: corner sprites plus white and grey border lines
   private static final void drawFramedBox(Graphics g, int x, int y, int boxWidth, int boxHeight) {
      // cornerImage holds four 4x4 corners in an 8x8 sheet, and each 4x4 clip shows one quadrant.
      // With x 12 and boxWidth 216, right is 220, so the clip at 224 shows the sheet's right half
      // in the box's last four columns.
      g.setClip(x, y, 4, 4);
      g.drawImage(cornerImage, x, y, 20);
      int right = x - 8 + boxWidth;
      g.setClip(right + 4, y, 4, 4);
      g.drawImage(cornerImage, right, y, 20);
      int bottom = y - 8 + boxHeight;
      g.setClip(right + 4, bottom + 4, 4, 4);
      g.drawImage(cornerImage, right, bottom, 20);
      g.setClip(x, bottom + 4, 4, 4);
      g.drawImage(cornerImage, x, bottom, 20);
      // The clip must be widened again before the border fills, or they would be cut to the last
      // corner. This sets the full 240x320 screen, not any earlier clip.
      g.setClip(0, 0, 240, 320);
      g.setColor(16777215);
      // Each edge is three rings deep (white, two grey, white) and spans boxWidth - 8 between the
      // corners. Boxes smaller than 8x8 give negative lengths.
      g.fillRect(x + 4, y, boxWidth - 8, 1);
      g.fillRect(x + 4, y + boxHeight - 1, boxWidth - 8, 1);
      g.fillRect(x, y + 4, 1, boxHeight - 8);
      g.fillRect(x + boxWidth - 1, y + 4, 1, boxHeight - 8);
      g.setColor(6186617);
      g.fillRect(x + 4, y + 1, boxWidth - 8, 2);
      g.fillRect(x + 4, y + boxHeight - 1 - 2, boxWidth - 8, 2);
      g.fillRect(x + 1, y + 4, 2, boxHeight - 8);
      g.fillRect(x + boxWidth - 1 - 2, y + 4, 2, boxHeight - 8);
      g.setColor(16777215);
      g.fillRect(x + 4, y + 1 + 2, boxWidth - 8, 1);
      g.fillRect(x + 4, y + boxHeight - 1 - 2 - 1, boxWidth - 8, 1);
      g.fillRect(x + 1 + 2, y + 4, 1, boxHeight - 8);
      g.fillRect(x + boxWidth - 1 - 2 - 1, y + 4, 1, boxHeight - 8);
   }

   private static final void drawImageOutline(Graphics g, Image img, int x, int y, int topColor,
         int bottomColor) {

      // The image is drawn inset by one pixel inside a one-pixel box. bottomColor adds lines just
      // above and below that box.
      int i = x + img.getWidth() + 1;
      int j = y + img.getHeight() + 1;
      g.setColor(topColor);
      g.drawLine(x, y, i, y);
      g.drawLine(x, j, i, j);
      g.drawLine(x, y, x, j);
      g.drawLine(i, y, i, j);

      g.setColor(bottomColor);
      g.drawLine(x, y - 1, i, y - 1);
      g.drawLine(x, j + 1, i, j + 1);

      g.drawImage(img, x + 1, y + 1, 20);
   }

   // Advances the text by one page every three seconds, wrapping at the end
   private static final void updateScrollTimer(long delta) {
      scrollTimer += delta;
      if (scrollTimer > 3000L) {
         autoScrollLine += visibleLines;
         if (autoScrollLine >= totalLines) {
            autoScrollLine = 0;
         }
         // Keeping the remainder stops the page period drifting: 2900 plus 250 advances one page
         // and leaves 150. A delta over 6000 still advances only one page.
         scrollTimer %= 3000L;
      }
   }

   private static final void loadMenuImages() {
      initTextIds();
      try {
         // Only one of imageA and imageB is loaded, chosen by campaignMode. drawMainMenu picks by
         // the same flag, so the flag must not change in between.
         if (campaignMode) {
            imageA = Image.createImage("/VI");
         } else {
            imageB = Image.createImage("/DF");
         }
         imageC = Image.createImage("/L09");
         // loggedOut returns to page 0 only when every image loads; exceptions are swallowed.
         loggedOut = 0;
      } catch (Exception e) {
      }
   }

   private static final void unloadMenuImages() {
      // imageC is kept.
      imageA = null;
      imageB = null;
   }

   private static final void initTextIds() {
      locHeading1 = 201;
      locHeading2 = 202;
      scoreLabelText = 204;
      locHeading1A = 205;
      locHeading2A = 207;
      locHeading1B = 206;
      locHeading2B = 208;
      locHeading1C = 209;
      locHeading2C = 210;
      mainMenuHead1 = 113;
      mainMenuHead2 = 114;
      nextSoftText = 211;
      mainMenuTab1 = 291;
   }

   private static final void drawMainMenu(Graphics g2) {
      g2.setColor(16746030);
      g2.fillRect(0, 0, 240, 320);

      g2.setColor(16768360);
      // Top and bottom bars are barHeight + 2 high: one text line plus two pixels.
      g2.fillRect(0, 0, 240, barHeight + 2);
      g2.drawLine(0, barHeight + 2 + 2, 240, barHeight + 2 + 2);
      g2.fillRect(0, 320 - (barHeight + 2), 240, barHeight + 2);

      g2.setColor(16767544);
      g2.fillRect(0, barHeight + 2, 240, 2);
      g2.setColor(9119499);
      g2.fillRect(0, 320 - (barHeight + 2) - 2, 240, 3);

      g2.setColor(16762168);
      g2.fillRect(0, barHeight + 2 + 3, 240, 6);
      g2.drawLine(0, barHeight + 2 + 6 + 4, 240, barHeight + 2 + 6 + 4);

      g2.setColor(16752440);
      g2.fillRect(0, barHeight + 2 + 6 + 5, 240, 5);
      g2.drawLine(0, barHeight + 2 + 6 + 3, 240, barHeight + 2 + 6 + 3);
      g2.drawLine(0, barHeight + 2 + 6 + 5 + 6, 240, barHeight + 2 + 6 + 5 + 6);
      g2.fillRect(0, 320 - (barHeight + 2) - 6 - 5 - 4, 240, 13);
      g2.drawLine(0, 320 - (barHeight + 2) - 6 - 5 - 6, 240, 320 - (barHeight + 2) - 6 - 5 - 6);

      // loggedOut 0 shows the mode picture and heading; any other value shows the stats page.
      if (loggedOut == 0) {
         if (campaignMode) {
            g2.drawImage(imageA, (240 - imageA.getWidth()) / 2,
                  (320 - imageA.getHeight()) / 2, 20);
         } else {
            g2.drawImage(imageB, (240 - imageB.getWidth()) / 2,
                  (320 - imageB.getHeight()) / 2, 20);
         }

         if (campaignMode) {
            drawFrame(g2, (240 - imageA.getWidth()) / 2 - 3 + 1,
                  (320 - imageA.getHeight()) / 2 - 3 + 1, imageA.getWidth() + 6,
                  imageA.getHeight() + 6);
         } else {
            drawFrame(g2, (240 - imageB.getWidth()) / 2 - 3 + 1,
                  (320 - imageB.getHeight()) / 2 - 3 + 1, imageB.getWidth() + 6,
                  imageB.getHeight() + 6);
         }

         if (campaignMode) {
            drawText(g2, locHeading1, 120, 2, 17);
         } else {
            drawText(g2, locHeading2, 120, 2, 17);
         }

         if (levelIndex4 != -1) {
            drawText(g2, nextSoftText, 240, 320, 40);
         } else {
            drawText(g2, 291, 240, 320, 40);
         }
      } else {
         g2.setColor(16752440);
         g2.fillRect(0, 101, 240, 9);
         g2.drawLine(0, 99, 240, 99);
         g2.drawLine(0, 111, 240, 111);
         g2.fillRect(0, 225, 240, 20);
         g2.drawLine(0, 223, 240, 223);
         g2.drawLine(0, 246, 240, 246);

         if (levelIndex4 != -1) {
            drawText(g2, tempInt1, 115, 2, 17);
            drawIntText(g2, levelIndex4 + 1, 140, 2, 17);
            drawText(g2, tempInt2, 120, 2 + lineHeight, 17);
         }

         drawText(g2, scoreLabelText, 15, 103, 6); // Score
         drawIntText(g2, currentScore, 225, 103, 10);

         if (bonusUnlocked >= 2) {
            drawText(g2, 203, 120, 143 + lineHeight, 3);
         }

         drawIntText(g2, bestCombo, 225, 143 + lineHeight, 10);
         // At levelIndex4 9 the stats page shows only text 291 instead of the two mainMenuHead
         // texts.
         if (levelIndex4 != 9) {
            if (campaignMode) {
               drawWrappedText(g2, locHeading1C, 0, 228, 240, 27, 0, 3);
            } else {
               drawWrappedText(g2, locHeading2C, 0, 228, 240, 27, 0, 3);
            }
            drawText(g2, mainMenuHead2, 2, 320, 36);
            drawText(g2, mainMenuHead1, 240, 320, 40);
         } else {
            drawText(g2, 291, 240, 320, 40);
         }
      }
   }

   private static final void handleMenuEvents(long tick) {
      for (int i = 0; i < keysCount; i++) {
         switch (keys[i]) {
            // Key 4 moves from page 0 to page 1, and a second press plays the next level. With
            // levelIndex4 at -1 it goes straight to state 13 with reset set. The inner break only
            // leaves the switch, not the loop.
            case 4:
               if (levelIndex4 == -1) {
                  gameState = 13;
                  reset = true;
                  unloadMenuImages();
                  break;
               }
               loggedOut++;
               if (loggedOut == 2) {
                  openLevel(true);
               }
               clearKeys();
               break;

            case 5:
               // Key 5 leaves the stats page without advancing.
               if (loggedOut == 1) {
                  openLevel(false);
               }
               clearKeys();
               break;

            default:
               break;
         }
      }
   }

   private static final void openLevel(boolean canPlay) {
      if (campaignMode) {
         // Remember the highest level reached
         if (unlockedLevel != 10 && unlockedLevel < levelIndex4 + 2) {
            unlockedLevel = levelIndex4 + 2;
         }
         // Progress is saved before levelIndex4 moves on.
         saveGame(true, true);

         if (canPlay) {
            levelIndex4++;
            // Past enemyCount the game goes to state 16 instead of building a level. The byte cast
            // needs levelIndex4 below 128.
            if (levelIndex4 >= enemyCount) {
               gameState = 16;
               loadPending = false;
            } else {
               initLevel2((byte) levelIndex4);
               gameState = 13;
            }
         } else {
            gameState = 13;
            reset = true;
         }
      } else if (canPlay) {
         // Outside campaign mode the same level is rebuilt without advancing.
         initLevel2((byte) levelIndex4);
         gameState = 13;
         reset = false;
      } else {
         gameState = 13;
         reset = true;
      }

      unloadMenuImages();
   }

   private static final void initLevelSelect() {
      if (gameState == 9) {
         xOfActItem = 0;
         ID = 232;
         xOfCaret = 234 + levelIndex4;
      } else {
         xOfActItem = 2;
         ID = 58;
         xOfCaret = 65;
      }
      updateCursorRect();
   }

   private static final void drawLevelSelect(Graphics g) {
      int bounce = nextBounceOffset();

      g.setColor(9743012);
      g.fillRect(3, 27, 234, 296 - (barHeight + 2) - 6);

      drawFramedBox(g, 12, 33, 216, 32);
      g.setColor(16578236);
      g.fillRect(14, 35, 212, 28);

      g.setColor(16573060);
      g.fillRect(3, 108, 234, 106);

      g.setColor(13935188);
      g.fillRect(3, 106, 234, 2);
      g.fillRect(3, 214, 234, 2);

      g.setColor(0);
      g.drawLine(3, 216, 237, 216);

      // Outer Frame around Body
      drawFrame(g, 0, 24, 240, 296 - (barHeight + 2) - 2);

      if (gameState == 9) {
         // The cost image sits above the bottom bar, with a 3-pixel grey strip along its top and
         // right side.
         g.drawImage(costImage, 3, 320 - (barHeight + 2) - costImage.getHeight() - 7, 20);

         g.setColor(6186617);
         g.fillRect(3, 320 - (barHeight + 2) - costImage.getHeight() - 10, costImage.getWidth(), 3);
         g.fillRect(3 + costImage.getWidth(), 320 - (barHeight + 2) - costImage.getHeight() - 10, 3,
               costImage.getHeight() + 3);
      }

      // Anchor 10 is VCENTER|RIGHT, so the left arrow ends at 13 and moves outward as bounce
      // grows. The right arrow mirrors it.
      g.drawImage(arrowLeft, 13 - bounce, 44, 10);
      g.drawImage(arrowRight, 236 + bounce, 44, 10);
      if (xOfCaret != -1) {
         if (scrollOffset != 0) {
            // Anchor 36 is BOTTOM|LEFT, so the up arrow sits just above the text band at 108.
            g.drawImage(arrowUpImage, 120 - arrowUpImage.getWidth() / 2, 108 - bounce, 36);
         }

         if (scrollOffset < totalLines - visibleLines) {
            g.drawImage(arrowDownImage, 120 - arrowUpImage.getWidth() / 2, 214 + bounce, 20);
         }
      }

      if (ID != -1) {
         drawText(g, ID, 120, 37, 17);
      }

      if (textBoxId != 0) {
         if (xOfCaret != -1) {
            drawWrappedText(g, textBoxId, startX, lineTextY + 2, width, height, scrollOffset, 20);
         } else {
            if (helpOptionText != -1) {
               drawWrappedText(g, textBoxId, startX, lineTextY + 2, width, height, 0, 3);
            }

            if (bonusText != -1) {
               // Bonus text starts 15 pixels per help line below 112.
               drawWrappedText(g, bonusText, 0, 112 + 15 * totalLines, 240, 50, 0, 3);
            }
         }
      }
   }

   private static final void updateMenuInput(long tick) {
      animIndex = (int) (animIndex + tick);

      for (int i = 0; i < keysCount; i++) {
         switch (keys[i]) {
            case 0:
               if (xOfCaret != -1 && scrollOffset > 0) {
                  scrollOffset--;
               }
               break;

            case 1:
               // scrollOffset stays within 0..totalLines - visibleLines.
               if (xOfCaret != -1 && scrollOffset < totalLines - visibleLines) {
                  scrollOffset++;
               }
               break;

            case 2:
               // Outside state 9 only items 2 to 8 are reachable, and they wrap within that range.
               // In state 9, items 0 to 8 wrap.
               if (gameState != 9) {
                  if (xOfActItem == 2) {
                     xOfActItem = 8;
                  } else {
                     xOfActItem--;
                  }
               } else if (xOfActItem > 0) {
                  xOfActItem--;
               } else {
                  xOfActItem = 8;
               }
               // A newly chosen item always starts scrolled to the top.
               scrollOffset = 0;
               updateCursorRect();
               break;

            case 3:
               if (xOfActItem < 8) {
                  xOfActItem++;
               } else if (gameState != 9) {
                  if (xOfActItem == 8) {
                     xOfActItem = 2;
                  }
               } else {
                  xOfActItem = 0;
               }
               scrollOffset = 0;
               updateCursorRect();
               break;

            case 5:
               scrollOffset = 0;
               closeMenu();
               overlayActive = false;
               currentImage = previousImage;
               break;

            default:
               break;
         }
      }

      switch (xOfActItem) {
         case 0:
            if (gameState == 9) {
               ID = 232;
               if (levelIndex4 != -1) {
                  xOfCaret = 234 + levelIndex4;
               } else {
                  // With levelIndex4 at -1, the body falls back to text 234.
                  xOfCaret = 234;
               }
            }
            break;

         case 1:
            if (gameState == 9) {
               ID = 233;
               // xOfCaret -1 marks the non-scrolling page. The scroll keys and arrows are
               // disabled, and help and bonus text are drawn instead.
               xOfCaret = -1;

               if (!freePlay) {
                  helpOptionText = 312;
                  bonusText = -1;

                  // Only the first flag at 2 or more, in this order, chooses the bonus text.
                  if (bonusUnlocked >= 2) {
                     bonusText = 316;
                  } else if (mapFlagB >= 2) {
                     bonusText = 314;
                  } else if (magnetUnlocked >= 2) {
                     bonusText = 315;
                  } else if (mapFlagC >= 2) {
                     bonusText = 313;
                  }
               } else {
                  helpOptionText = 311;
                  bonusText = -1;
               }
            }
            break;

         case 2:
            // Items 2 to 8 take title ID 56 plus the item and body text 63 plus the item, so item
            // 4 gives 60 and 67.
            ID = 58;
            xOfCaret = 65;
            break;

         case 3:
            ID = 59;
            xOfCaret = 66;
            break;

         case 4:
            ID = 60;
            xOfCaret = 67;
            break;

         case 5:
            ID = 61;
            xOfCaret = 68;
            break;

         case 6:
            ID = 62;
            xOfCaret = 69;
            break;

         case 7:
            ID = 63;
            xOfCaret = 70;
            break;

         case 8:
            ID = 64;
            xOfCaret = 71;
            break;

         default:
            break;
      }

      if (xOfCaret == -1) {
         textBoxId = helpOptionText;
      } else {
         textBoxId = xOfCaret;
      }

      setState(textBoxId);
   }

   // Offset for the bouncing arrows, cycling every 400 ms
   private static final int nextBounceOffset() {
      // Math.abs keeps the index in 0..399 even after the int sum wraps negative. For example, 450
      // becomes 50 and returns 2, while 250 returns 0.
      animIndex = Math.abs(animIndex % 400);
      if (animIndex > 200) {
         return 0;
      }
      if (animIndex > 100) {
         return 1;
      }
      return 2;
   }

   /**
    * Item 1 uses a full-width 236x50 box starting at 112. The other items use a 176x106 box at x
    * 34, filling the band from 108 to 214 between the side arrows.
    */
   private static final void updateCursorRect() {
      if (xOfActItem == 1) {
         width = 236;
         height = 50;
         startX = 0;
         lineTextY = 112;
      } else {
         width = 176;
         height = 106;
         startX = 34;
         lineTextY = 108;
      }
   }

   private static final void loadSplashImage() {
      try {
         logo1 = Image.createImage("/Splash.png");
         splashTextId = 287;
      } catch (Exception e) {
      }
   }

   private static final void drawSplash(Graphics g2) {
      g2.setClip(0, 0, 240, 320);
      g2.setClip(0, 0, 240, 320);
      g2.setColor(9480353);
      g2.fillRect(0, 0, 240, 320);

      // The logo is centred in the area above the bottom bar, which is barHeight + 2 high.
      g2.drawImage(logo1, (240 - logo1.getWidth()) / 2, (320 - (barHeight + 2) - logo1.getHeight()) / 2, 20);
      drawFrame(g2, (240 - logo1.getWidth()) / 2 - 2, (320 - (barHeight + 2) - logo1.getHeight()) / 2 - 2,
            logo1.getWidth() + 5, logo1.getHeight() + 5);

      drawText(g2, splashTextId, 120, (320 - (barHeight + 2) - logo1.getHeight()) / 2 - 6, 33);

      currentImage = null;
      selectionIndex = -1;
      drawSelection(g2);
      lowerMenuText = 291;
      drawTitleAnchor(g2);
   }

   private static final void updateSplashInput(long tick) {
      animIndex = (int) (animIndex + tick);

      for (int i = 0; i < keysCount; i++) {
         switch (keys[i]) {
            case 4:
               // Key 4 leaves the splash for state 12.
               gameState = 12;
               break;
            default:
               break;
         }
      }
   }

   private static final void initOptionsScreen() {
      optionsScroll = 0;
      textBoxId = optionsTextId;
      width = 234;
      height = 236 - (barHeight + 2);
      startX = 6;
      lineTextY = 84;
      setState(textBoxId);
      lowerMenuText = -1;
   }

   private static final void drawOptionsScreen(Graphics g) {
      g.setColor(16774591);
      g.fillRect(3, 27, 234, 296 - (barHeight + 2) - 6);

      drawFrame(g, 0, 24, 240, 296 - (barHeight + 2) - 2);

      drawWrappedText(g, optionsTextId, 6, 33, 234, 320, 0, 20);
   }

   public static final void updateOptionsInput(long tick) {
      for (int i = 0; i < keysCount; i++) {
         switch (keys[i]) {
            case 0:
               if (optionsScroll > 0) {
                  optionsScroll--;
               }
               break;

            case 1:
               if (optionsScroll < totalLines - visibleLines) {
                  optionsScroll++;
               }
               break;

            case 5:
               optionsVisible = false;
               overlayActive = false;
               addClip(0, 0, 240, 320);
               break;

            default:
               break;
         }
      }
   }

   private static final void loadTitleAssets() {
      try {
         titleImage = Image.createImage("/L09");
         imageA2 = Image.createImage("/L01");
         left = Image.createImage("/L02");

         gameLevel = AnimatedSprite.createDefault(1, null, null);
         gameLevel.setDirection(0);
         gameLevel.resume();

         // Reset or free play uses the set2 texts with no level number; only the remaining case
         // uses set4.
         if (reset) {
            set2();
         } else if (freePlay) {
            set2();
         } else {
            set4();
         }
         // loadPending is cleared only when all loads succeed.
         loadPending = false;
      } catch (Exception e) {
      }
   }

   private static final void unloadTitleAssets() {
      titleImage = null;
   }

   private static final void set2() {
      tempInt1 = 290;
      tempInt2 = -1;
      tempInt3 = -1;
      helpOptionText = 289;
      bonusText = -1;
      leftSoftText = 288;
      rightSoftText = 291;
   }

   private static final void set4() {
      tempInt1 = 297;
      // This picks one text per level; levelIndex4 2 gives 300.
      tempInt2 = 298 + levelIndex4;
      tempInt3 = 296;
      helpOptionText = 312;
      bonusText = -1;

      // Show the first active power-up
      if (bonusUnlocked >= 2) {
         bonusText = 316;
      } else if (mapFlagB >= 2) {
         bonusText = 314;
      } else if (magnetUnlocked >= 2) {
         bonusText = 315;
      } else if (mapFlagC >= 2) {
         bonusText = 313;
      }

      leftSoftText = 288;
      rightSoftText = 291;
   }

   private static final void drawTitleScreen(Graphics g2) {
      g2.setClip(0, 0, 240, 320);
      g2.setColor(16757293);
      g2.fillRect(0, 0, 240, 160);
      g2.setColor(16748077);
      g2.fillRect(0, 160, 240, 160);

      g2.setColor(16642941);
      g2.fillRect(0, 0, 240, barHeight + 2);
      g2.drawLine(0, barHeight + 2 + 2, 240, barHeight + 2 + 2);

      g2.setColor(16768360);
      g2.fillRect(0, barHeight + 2, 240, 2);
      g2.fillRect(0, 320 - (barHeight + 2) - 2, 240, 2);

      g2.setColor(16768360);
      g2.fillRect(0, barHeight + 2 + 3, 240, 6);
      g2.drawLine(0, barHeight + 2 + 6 + 4, 240, barHeight + 2 + 6 + 4);

      g2.setColor(16762413);
      g2.fillRect(0, barHeight + 2 + 6 + 5, 240, 5);
      g2.drawLine(0, barHeight + 2 + 6 + 3, 240, barHeight + 2 + 6 + 3);
      g2.drawLine(0, barHeight + 2 + 6 + 5 + 6, 240, barHeight + 2 + 6 + 5 + 6);

      g2.setColor(16752429);
      g2.fillRect(0, 126, 240, 116);
      g2.drawLine(0, 124, 240, 124);
      g2.drawLine(0, 243, 240, 243);

      g2.setColor(16768360);
      g2.fillRect(0, 320 - (barHeight + 2), 240, barHeight + 2);

      g2.setColor(9120812);
      g2.fillRect(0, 320 - (barHeight + 2) - 2, 240, 3);

      // The reset layout is drawn while levelIndex4 is at most 10, the other layout only while it
      // is below 10.
      if (levelIndex4 <= 10 && reset) {
         g2.drawImage(left, 238, barHeight + 2 + 6 + 5 + 8, 24);
         drawWrappedText(g2, helpOptionText, 0, 154, 240, 50, 0, 17);
      }
      if (levelIndex4 < 10 && !reset) {
         g2.drawImage(left, 238, 182, 10);

         if (titleImage != null) {
            g2.drawImage(titleImage, 120, 35, 17);
         }

         if (!freePlay) {
            // Outside free play, the label at 115 and the level number at 140 share a line four
            // fifths of the way down the title image.
            drawText(g2, tempInt1, 115, 35 + titleImage.getHeight() * 4 / 5, 3);
         } else {
            drawText(g2, tempInt1, 120, 35 + titleImage.getHeight() + 2, 3);
         }

         if (!freePlay) {
            drawIntText(g2, levelIndex4 + 1, 140, 35 + titleImage.getHeight() * 4 / 5, 3);
         }

         if (tempInt2 != -1) {
            drawText(g2, tempInt2, 120, 35 + titleImage.getHeight(), 17);
         }
         if (freePlay) {
            if (helpOptionText != -1) {
               drawWrappedText(g2, helpOptionText, 0, 162, 240, 50, 0, 3);
            }
         } else {
            if (tempInt3 != -1) {
               drawText(g2, tempInt3, 120, 126, 17); // Unlocked new goodies
            }

            if (helpOptionText != -1) {
               drawWrappedText(g2, helpOptionText, 0, 153, 240, 50, 0, 3);
            }
            if (bonusText != -1) {
               // Bonus text starts below 153, one barHeight for each wrapped line of help text at
               // width 240.
               drawWrappedText(g2, bonusText, 0, 153 + barHeight * getTextLineCount(helpOptionText, 240), 240, 50,
                     0, 3);
            }
         }
      }
   }
}
