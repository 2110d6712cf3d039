import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameScreen implements Runnable {
   public Entity[] entities;
   public static GameCanvas screen;
   public static Graphics graphics;
   public MIDlet midlet;
   public int count;
   private CharacterData[] cells;
   public static PlayerData player;
   private final int anchorX;
   private final int anchorY;
   boolean active;
   private static boolean locked = false;
   private static int idleTicks = 0;
   public static boolean paused = false;
   private int menuCursor;
   private int menuScroll;
   private final int itemCount;
   private String[] menuLabels;
   private int menuCol;
   public static final byte[] choiceTable = {0, 1, 2, 3, 5};
   String[] aboutLines;
   private int listY;
   private int scrollLimit;
   String[] helpLines;
   private Image bgImage;
   private Image backImage;
   private int pendingAction;
   public int minCost;
   public int purchaseResult;
   public int activeTab;
   public static int selectedIndex = 0;
   public final int columnCount;
   public int activeRole;
   public static String confirmText = "\u786e\u8ba4\u51b2\u7a74\uff1f";
   public int buyCount;
   public static int baseY = 130;
   private CharacterData[] characters;
   int cursorX;
   int cursorY;
   private boolean busy;
   public static int frameY = 0;
   public int offsetX;
   public static int frameCounter = 0;
   public int pulseStep;
   public int blinkTick;
   private String message;
   public static int keyTimer;
   public static short budget = 5;
   public final int baseX;
   private String[] infoLines;
   private String infoText;
   private boolean smsSent;
   /**
    * This starts past the marquee's right clip edge, so the first label slides in from outside.
    */
   private static int marqueeX = 202;
   public static int barLeftOffset = 0;
   public static int barRightOffset = 0;
   public static int slideOffset = 0;
   int panelIndex;
   public static int highlightColor = 6697728;
   public static Image mmsBackground;
   public static Image mmsMessage;
   public static Image backIcon;
   public static Image coverImage;
   public static Image background;
   public static Image pointLabels;
   public static Image pointMarkers;
   public static int animSpeed = 4;
   int lastPanel;

   public void paintTextMenu(Graphics g) {
      int boxHeight = 62;
      // The shift binds after the subtraction, so this is (208 - 62) / 2 = 73, which centres the
      // 62-pixel box on the 208-pixel screen.
      int top = 208 - boxHeight >> 1;
      int left = 176 - 160 >> 1;
      g.setClip(0, 0, 176, 208);
      // The background is centred, and an image larger than 176×208 gets a negative offset and is
      // cropped by the clip.
      drawRegion(g, background, 0, 0, background.getWidth(), background.getHeight(), 0, (176 - background.getWidth()) / 2, (208 - background.getHeight()) / 2, 0);
      g.translate(0, 0);
      paintDimOverlay(g);
      g.translate(0, 0);

      for(int index = 0; index < menuLabels.length; ++index) {
         if (menuCursor != index) {
            g.setColor(16750899);
         } else {
            g.setColor(16777062);
         }

         // Rows are spaced by boxHeight / 3 = 20 with integer division, so the first three labels
         // sit at 93, 113 and 133. The cursor row is drawn in 0xFFFF66 and the others in 0xFF9933.
         drawText(g, menuLabels[index], 88, top + boxHeight / 3 * (index + 1), 3);
      }

   }

   public void paintMessage() {
      graphics.setClip(0, 0, 176, 208);
      drawRegion(graphics, background, 0, 0, background.getWidth(), background.getHeight(), 0, (176 - background.getWidth()) / 2, (208 - background.getHeight()) / 2, 0);
      drawMessage(graphics, message, 16777062);
   }

   private void updateCoverMenu() {
      if (GameCanvas.isPressed(16)) {
         menuCol--;
         menuCol = limit(menuCol, 0, 4);
      } else if (GameCanvas.isPressed(1)) {
         menuCol++;
         menuCol = limit(menuCol, 0, 4);
      } else if (GameCanvas.isConfirm()) {
         // The table is read back to front. menuCol 0 reads choiceTable[4] = 5 and opens state 5,
         // while menuCol 4 reads choiceTable[0] = 0 and opens state 6. Reordering the table
         // changes which entry leads where.
         switch(choiceTable[4 - menuCol]) {
         case 0:
            setMenuState(6);
            break;
         case 1:
            setMenuState(6);
            break;
         case 2:
            setMenuState(3);
            break;
         case 3:
            setMenuState(4);
            break;
         case 4:
         case 6:
            try {
               if (0 != 0) {
                  disableSound();
               }
               break;
            } catch (Exception e) {
               break;
            }
         case 5:
         case 7:
            setMenuState(5);
            break;
         default:
            break;
         }
      }

   }

   private void paintCoverMenu(Graphics g) {
      g.setClip(0, 0, 176, 208);
      drawRegion(g, background, 0, 0, background.getWidth(), background.getHeight(), 0, (176 - background.getWidth()) / 2, (208 - background.getHeight()) / 2, 0);
      int halfHeight = coverImage.getHeight() >> 1;
      int left = 88 - (coverImage.getWidth() / 8 + 10 << 1);
      int top = 181 - coverImage.getHeight() / 8;
      int bounce = -3;

      for(int item = 0; item < 5; ++item) {
         int frameOffset = halfHeight;
         if (item == menuCol) {
            int frame = 0;
            int x = 88;
            int y = top;
            // the selected entry bobs up and down over a six-tick cycle
            int phase = idleTicks % 6;
            // bounce starts at -3 each frame and is changed only for the selected entry. Phases 1,
            // 2 and 5 give -2, phases 3 and 4 give -1, and phase 0 leaves -3. For example,
            // idleTicks = 9 gives phase 3, so the entry is drawn 1 pixel above top.
            if (phase >= 1 && phase <= 2 || phase > 4 && phase <= 6) {
               ++bounce;
            } else if (phase > 2 && phase <= 4) {
               bounce += 2;
            }
         }
      }

      int row = 4 - menuCol;
      // The cover image is a column of 13-pixel strips, and row 4 - menuCol mirrors the
      // choiceTable lookup. menuCol 1 draws the strip at y 39.
      drawRegion(g, coverImage, 0, 0 + row * 13, coverImage.getWidth(), 13, 0, 88, top + bounce, 3);
   }

   private void updateMoreGames() {
      if (GameCanvas.isConfirm()) {
         try {
            midlet.platformRequest("http://wap.publisher.example");
         } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
         }

         // disableSound runs whether or not the request succeeded, because the
         // ConnectionNotFoundException is caught above.
         disableSound();
      }

      if (GameCanvas.isSoftLeft()) {
         disableSound();
      }

   }

   private void paintMoreGames(Graphics g) {
      g.setColor(0);
      g.setClip(0, 0, 176, 208);
      g.fillRect(0, 0, 176, 208);
      g.setColor(16777062);
      String s = "\u662f\u5426\u8bbf\u95ee\u6349\u9c7c\u624b\u6e38\uff1f";
      // Anchor 0 is treated as TOP|LEFT, so x alone centres the line horizontally.
      int x = (176 - g.getFont().stringWidth(s)) / 2;
      g.drawString(s, x, 98, 0);
      drawSoftKeyBar(g, 0, 0, 176, 208, 2);
   }

   private void updateAbout() {
      if (GameCanvas.isConfirm() || GameCanvas.isSoftLeft()) {
         setMenuState(2);
      }

   }

   private void paintAbout(Graphics g) {
      g.setColor(16777215);

      for(int line = 0; line < aboutLines.length; ++line) {
         drawText(g, aboutLines[line], 88, 25 + line * 22, 18);
      }

      if (!GameCanvas.swappedSoftKeys) {
         drawRegion(g, backIcon, 0, 0, backIcon.getWidth(), backIcon.getHeight(), 0, 171, 203, 40);
      } else {
         drawRegion(g, backIcon, 0, 0, backIcon.getWidth(), backIcon.getHeight(), 0, 5, 203, 36);
      }

   }

   private void updateHelp() {
      if (GameCanvas.isConfirm() || GameCanvas.isSoftLeft()) {
         setMenuState(2);
      }

      if (GameCanvas.isRight() || GameCanvas.isDown()) {
         // Each press scrolls by 12 pixels, and listY is then kept between scrollLimit and 15.
         listY -= 12;
      }

      if (GameCanvas.isLeft() || GameCanvas.isUp()) {
         listY += 12;
      }

      listY = GameUtil.clamp(listY, scrollLimit, 15);
   }

   private void paintHelp(Graphics g) {
      // The help text is wrapped once and cached. A width of 146 fits between the 15-pixel left
      // margin and a matching right margin on the 176-pixel screen.
      if (helpLines == null) {
         helpLines = GameUtil.wrapText("\u3010\u64cd\u4f5c\u8bf4\u660e\u3011|\u65b9\u5411\u952e\u4e0a\uff08\u62162\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0a/\u89d2\u8272\u5411\u4e0a\u79fb\u52a8|\u65b9\u5411\u952e\u4e0b\uff08\u62168\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0b/\u89d2\u8272\u5411\u4e0b\u79fb\u52a8|\u65b9\u5411\u952e\u5de6\uff08\u62164\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u5de6/\u89d2\u8272\u5411\u5de6\u79fb\u52a8|\u65b9\u5411\u952e\u53f3\uff08\u62166\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u53f3/\u89d2\u8272\u5411\u53f3\u79fb\u52a8|\u65b9\u5411\u952e\u4e2d\uff08\u62165\u952e\uff09\uff1a\u786e\u5b9a/\u5bf9\u8bdd/\u5f00\u542f\u5b9d\u7bb1|7\u952e\uff1a\u5267\u60c5\u63d0\u793a|9\u952e\uff1a\u5f00\u542f\u817e\u4e91\u672f|\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u6e38\u620f\u4e2d\u8c03\u51fa\u7cfb\u7edf\u83dc\u5355|\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de/\u6e38\u620f\u4e2d\u8c03\u51fa\u89d2\u8272\u5c5e\u6027\u83dc\u5355", 146);
      }

      g.setColor(16777215);
      // The clip leaves out the bottom 25 rows, so scrolled lines never draw over the soft-key
      // strip.
      setClipArea(g, 0, 0, 176, 183);

      for(int line = 0; line < helpLines.length; ++line) {
         // only lines that are at least partly on screen are drawn
         if (listY + line * 30 + 30 + 30 >= 0 && listY + line * 30 <= 208) {
            drawText(g, helpLines[line], 15, listY + line * 30, 20);
         }
      }

      paintScreenFrame(g);
      // The back icon sits in the bottom-right corner, or in the bottom-left corner when the soft
      // keys are swapped.
      if (!GameCanvas.swappedSoftKeys) {
         drawRegion(g, backIcon, 0, 0, backIcon.getWidth(), backIcon.getHeight(), 0, 171, 203, 40);
      } else {
         drawRegion(g, backIcon, 0, 0, backIcon.getWidth(), backIcon.getHeight(), 0, 5, 203, 36);
      }

   }

   private void updateSoundPrompt() {
      // Both images are loaded on the first call only and reused after that.
      if (bgImage == null) {
         bgImage = GameUtil.loadImage("/jm21.png");
         backImage = GameUtil.loadImage("/jm22.png");
      }

      // This prompt draws straight into the back buffer from its update step.
      Graphics g = screen.backGraphics;
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      g.setColor(16777062);
      drawText(g, "\u662f\u5426\u5f00\u542f\u97f3\u4e50?", 88, 104, 3);
      if (!GameCanvas.swappedSoftKeys) {
         drawRegion(g, bgImage, 0, 0, bgImage.getWidth(), bgImage.getHeight(), 0, 3, 205, 36);
         drawRegion(g, backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 0, 173, 205, 40);
      } else {
         drawRegion(g, backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 0, 3, 205, 36);
         drawRegion(g, bgImage, 0, 0, bgImage.getWidth(), bgImage.getHeight(), 0, 173, 205, 40);
      }

      if (GameCanvas.isConfirm() || GameCanvas.isSoftLeft()) {
         // Soft-left is tested first, so pressing it together with confirm turns sound off.
         if (GameCanvas.isSoftLeft()) {
            GameUtil.soundOn = false;
         } else {
            GameUtil.soundOn = true;
         }

         goTo(22);
      }

   }

   /**
    * pendingAction is the flow of the breakthrough screen. 0 is select, or the SMS result when
    * activeTab is 1 or 2. 1 is confirm, 2 is the progress animation, 3 is the result and 4 is the
    * SMS purchase dialog.
    */
   private void updateAcupoint() {
      switch(pendingAction) {
      case 0:
         if (activeTab == 0) {
            updateAcupointSelect();
         } else if (activeTab == 1 || activeTab == 2) {
            updateSmsResult();
         }
         break;
      case 1:
         updateAcupointConfirm();
         break;
      case 2:
         updateAcupointProgress();
         break;
      case 3:
         // Results 1 and 3, and any other value except 2, share the same key handling. Only a
         // shortage (2) leads on to the purchase offer.
         if (purchaseResult == 1) {
            updateAcupointResult();
         } else if (purchaseResult == 2) {
            updateAcupointFailure();
         } else {
            updateAcupointResult();
         }
         break;
      case 4:
         updateSmsPurchase();
         break;
      default:
         break;
      }

   }

   private void paintAcupoint(Graphics g) {
      switch(pendingAction) {
      case 0:
         paintCharacterStatus(g);
         if (activeTab == 1) {
            paintSmsSuccess(g);
         } else if (activeTab == 2) {
            paintSmsFailure(g);
         }
         break;
      case 1:
         paintAcupointConfirm(g);
         break;
      case 2:
         paintAcupointProgress(g);
         break;
      case 3:
         paintCharacterStatus(g);
         paintPanelFrame(g);
         if (purchaseResult == 1) {
            paintBreakthroughSuccess(g);
         } else if (purchaseResult == 2) {
            paintBreakthroughFailure(g);
         } else {
            paintDefaultResult(g);
         }
         break;
      case 4:
         paintDialogBottom(infoLines);
         break;
      default:
         break;
      }

   }

   private void updateAcupointSelect() {
      if (GameCanvas.isPressed(64)) {
         moveEquipOrder(0);
         selectedIndex = 0;
      }

      if (GameCanvas.isPressed(4)) {
         moveEquipOrder(1);
         selectedIndex = 0;
      }

      // The selection wraps around the six points, 0 to 5.
      if (GameCanvas.isPressed(1)) {
         if (selectedIndex > 0) {
            --selectedIndex;
         } else {
            selectedIndex = 5;
         }
      }

      if (GameCanvas.isPressed(16)) {
         if (selectedIndex < 5) {
            ++selectedIndex;
         } else {
            selectedIndex = 0;
         }
      }

      if (GameCanvas.isConfirm()) {
         pendingAction = 1;
      }

      // The MMS images load only when they are absent, so they stay across later visits.
      if (GameCanvas.isSoftLeft()) {
         releaseSkillImages();
         if (mmsBackground == null) {
            mmsBackground = GameUtil.loadImage("/MMSbg.png");
         }

         if (mmsMessage == null) {
            mmsMessage = GameUtil.loadImage("/MMSmsg.png");
         }

         setSubMode(0, false);
      }

   }

   private void updateSmsResult() {
      if (GameCanvas.isConfirm()) {
         pendingAction = 0;
         activeTab = 0;
      }

      if (GameCanvas.isSoftLeft()) {
         pendingAction = 0;
         activeTab = 0;
      }

   }

   private void updateAcupointConfirm() {
      if (GameCanvas.isConfirm()) {
         pendingAction = 2;
      }

      if (GameCanvas.isSoftLeft()) {
         pendingAction = 0;
      }

   }

   private void paintAcupointProgress(Graphics g) {
      paintAcupointConfirm(g);
      paintProgressBar(g);
      paintProgressLabel(g);
   }

   private void paintAcupointConfirm(Graphics g) {
      paintCharacterStatus(g);
      paintPanelFrame(g);
      g.setColor(16777062);
      g.drawString(confirmText, (176 - g.getFont().stringWidth(confirmText)) / 2, 98, 0);
   }

   private void paintSkillMarquee(Graphics g, int x, int y, int innerX, int innerWidth, int height, int left, boolean fromCatalog, int role) {
      String text = null;
      if (fromCatalog) {
         for(int slot = 0; slot < 6; ++slot) {
            // The first slot in state 0 or 5 names the marquee. Only a last slot in state 1 falls
            // back to emptyText. Some slot must satisfy one of these rules, because drawString
            // needs a non-null string.
            if (cells[role].skillState(GameUtil.skillTable[selectedIndex][slot]) == 0 || cells[role].skillState(GameUtil.skillTable[selectedIndex][slot]) == 5) {
               text = ((ItemDef)ItemCatalog.stats[GameUtil.skillTable[selectedIndex][slot]]).name;
               break;
            }

            if (cells[role].skillState(GameUtil.skillTable[selectedIndex][slot]) == 1 && slot == 5) {
               text = GameUtil.emptyText;
            }
         }
      } else {
         for(int slot = 0; slot < 6; ++slot) {
            if (cells[role].skillState(GameUtil.skillTable[selectedIndex][slot]) == 0 || cells[role].skillState(GameUtil.skillTable[selectedIndex][slot]) == 5) {
               text = ((ItemDef)Skill.skills[GameUtil.skillTable[selectedIndex][slot]]).name;
               break;
            }

            if (cells[role].skillState(GameUtil.skillTable[selectedIndex][slot]) == 1 && slot == 5) {
               g.setColor(16750899);
               text = GameUtil.emptyText;
            }
         }
      }

      g.setClip(20, 165, 136, 40);
      g.setColor(16750899);
      // scroll the text leftwards and wrap it around once it has left the box
      marqueeX -= 8;
      String label = text;
      g.drawString(label, marqueeX, 165, 0);
      int stringWidth = g.getFont().stringWidth(label);
      if (marqueeX < 20 - stringWidth) {
         marqueeX = 156;
      }

      g.setClip(0, 0, 176, 208);
   }

   private void paintCharacterStatus(Graphics g) {
      CharacterData character = characters[0];
      StringBuffer buffer = new StringBuffer();
      // A kindIndex outside unitNames is shown as "-/-" rather than indexing past the array.
      if (characters[0].kindIndex < GameUtil.unitNames.length) {
         buffer.append(character.rank);
         buffer.append("/");
         buffer.append(GameUtil.unitNames[character.kindIndex]);
      } else {
         buffer.append("-");
         buffer.append("/");
         buffer.append("-");
      }

      String rankText = buffer.toString();
      buffer.delete(0, buffer.length());
      // Reading stats requires characters[0] to be an Enemy, otherwise the cast throws
      // ClassCastException.
      buffer.append(((Enemy)character).stats[0]);
      buffer.append("/");
      buffer.append(((Enemy)character).stats[1]);
      String healthText = buffer.toString();
      String[] lines = new String[7];
      lines[0] = rankText;
      lines[1] = healthText;
      lines[2] = String.valueOf(((Enemy)character).stats[2]);
      // Integer division truncates, so a stat of 1250 is shown as 12. The rates at lines 512 and
      // 513 are divided by 10 in the same way.
      lines[3] = String.valueOf(((Enemy)character).stats[3] / 100);
      lines[4] = String.valueOf(((Enemy)character).stats[4] / 100);
      lines[5] = String.valueOf(character.rates[0] / 10);
      lines[6] = String.valueOf(character.rates[1] / 10);
      int role = character.slot;
      int kind = character.kindIndex;
      int[] values = new int[]{character.basics[5], ((Enemy)character).stats[5], character.armor, character.weapon};
      // These two fields are set as a side effect of painting, and tryBreakthrough indexes
      // cells[activeRole]. The status must therefore be painted before a breakthrough is
      // attempted.
      this.activeRole = character.slot;
      this.count = character.kindIndex;
      this.paintCharacterInfo(g, role, null, kind, values);
      this.paintAcupointGrid(g, role);
      if (this.characters.length > 1) {
         this.paintRoleSwitchHint(g);
      }

   }

   public void paintCharacterInfo(Graphics g, int role, Image icon, int level, int[] values) {
      this.paintCharacterPortrait(g);
   }

   /**
    * The six points form two columns of three: indices 0 to 2 at x 45 and indices 3 to 5 at x 115,
    * with y 74, 102 and 130. In pointLabels the selected look is the second 35-pixel column, while
    * in pointMarkers it is the left half.
    */
   public void paintAcupointGrid(Graphics g, int role) {
      int left = 10;
      int top = 220;
      int width = 220;
      int height = 40;
      int rowHeight = 11;
      int labelWidth = 35;
      int labelX = 45;
      int gridY = 74;
      int columnGap = 70;
      int rowGap = 28;
      int markerX = labelX - 20;
      int markerWidth = pointMarkers.getWidth() / 2;
      g.setClip(0, 0, 176, 208);

      for(int index = 0; index < 3; ++index) {
         if (selectedIndex == index) {
            drawRegion(g, pointLabels, labelWidth, index * rowHeight, labelWidth, rowHeight, 0, labelX, gridY + index * rowGap, 20);
            drawRegion(g, pointMarkers, 0, 0, markerWidth, pointMarkers.getHeight(), 0, markerX, gridY + index * rowGap, 20);
         } else {
            drawRegion(g, pointLabels, 0, index * rowHeight, labelWidth, rowHeight, 0, labelX, gridY + index * rowGap, 20);
            drawRegion(g, pointMarkers, markerWidth, 0, markerWidth, pointMarkers.getHeight(), 0, markerX, gridY + index * rowGap, 20);
         }
      }

      for(int index = 3; index < 6; ++index) {
         if (selectedIndex == index) {
            drawRegion(g, pointLabels, labelWidth, index * rowHeight, labelWidth, rowHeight, 0, labelX + columnGap, gridY + (index - 3) * rowGap, 20);
            drawRegion(g, pointMarkers, 0, 0, markerWidth, pointMarkers.getHeight(), 0, markerX + columnGap, gridY + (index - 3) * rowGap, 20);
         } else {
            drawRegion(g, pointLabels, 0, index * rowHeight, labelWidth, rowHeight, 0, labelX + columnGap, gridY + (index - 3) * rowGap, 20);
            drawRegion(g, pointMarkers, markerWidth, 0, markerWidth, pointMarkers.getHeight(), 0, markerX + columnGap, gridY + (index - 3) * rowGap, 20);
         }
      }

      paintSkillMarquee(g, left + width, top + height / 2 - g.getFont().getHeight() / 2, left + 8, width - 16, height, left, true, role);
   }

   private void updateAcupointProgress() {
      int step = 4;
      // lastPanel grows by 4 per update, so it reaches 60 after 15 calls and the 16th call
      // resolves the attempt. lastPanel is reset so the next attempt animates from 0.
      if (lastPanel < 60) {
         lastPanel += step;
      } else {
         pendingAction = 3;
         lastPanel = 0;
         tryBreakthrough();
      }

   }

   /**
    * The cost check needs a non-negative budget of at least minCost. The six slots of the selected
    * point are then tried in order, and the first affordable slot with rank 0 succeeds, pays its
    * cost and returns. If none succeeds, purchaseResult holds the outcome of the last slot tried:
    * 3 if that slot was affordable but already ranked, 2 if it was not affordable.
    */
   public void tryBreakthrough() {
      if (budget >= minCost && budget >= 0) {
         for(int slot = 0; slot < 6; ++slot) {
            ItemStats stats = ItemCatalog.stats[GameUtil.skillTable[selectedIndex][slot]];
            if (budget - stats.extraValue >= 0) {
               if (cells[activeRole].skillRank(GameUtil.skillTable[selectedIndex][slot]) == 0) {
                  int bonus = 0;
                  purchaseResult = 1;
                  // budget is a short, and the compound assignment narrows the result without a
                  // cast. With budget 5 and a cost of 3, budget becomes 2 and purchaseResult
                  // becomes 1.
                  budget -= stats.extraValue;
                  return;
               }

               purchaseResult = 3;
            } else {
               purchaseResult = 2;
            }
         }
      } else {
         purchaseResult = 2;
      }

   }

   private void updateAcupointResult() {
      if (GameCanvas.isConfirm()) {
         pendingAction = 0;
      }

      if (GameCanvas.isSoftLeft()) {
         pendingAction = 0;
      }

   }

   private void updateAcupointFailure() {
      if (GameCanvas.isConfirm()) {
         pendingAction = 4;
         infoLines = GameUtil.wrapText("获得逆天丹20颗！赠神秘礼物！发送1条短信秘籍，只需2元，2元/条，不含通讯费。|客服电话：|000-0000000", 146);
      }

      if (GameCanvas.isSoftLeft()) {
         pendingAction = 0;
      }

   }

   /**
    * Only the success branch returns to state 0. Either branch then calls setSubState(2).
    */
   private void updateSmsPurchase() {
      if (GameCanvas.isConfirm()) {
         if (GameUtil.hasItem(21)) {
            int index = 0;
            player.cleared += GameUtil.bonusCost;
            // budget is a short, so the compound addition narrows without a cast.
            budget += GameUtil.bonusBudget[index];
            smsSent = true;
            infoText = "短信发送成功";
            activeTab = 1;
            pendingAction = 0;
         } else {
            infoText = "短信发送失败";
            activeTab = 2;
         }

         setSubState(2);
      }

      if (GameCanvas.isSoftLeft()) {
         pendingAction = 0;
      }

   }

   private void paintBreakthroughSuccess(Graphics g) {
      String text = "冲穴成功";
      int margin = 4;
      int x0 = 0;
      int y0 = 0;
      int z0 = 0;
      int top = y0 + 38;
      int left = z0 + 70;
      int width = 100;
      int midY = left + (80 / 2 - g.getFont().getHeight() / 2);
      int bodyY = top + 20;
      int lowY = midY + 45;
      int rightX = width - 40;
      int padX = 5;
      int padY = 11;
      g.setColor(16777062);
      g.drawString(text, (176 - g.getFont().stringWidth(text)) / 2, 98, 0);
   }

   private void paintBreakthroughFailure(Graphics g) {
      String title = "冲穴失败";
      String reason = "逆天丹不足";
      String hint = "请购买逆天丹";
      paintCharacterStatus(g);
      paintDimOverlay(g);
      g.setColor(16777062);
      // The three lines are 14 pixels apart and centred on y 98, the same line the single-line
      // results use.
      g.drawString(title, (176 - g.getFont().stringWidth(title)) / 2, 84, 0);
      g.drawString(reason, (176 - g.getFont().stringWidth(reason)) / 2, 98, 0);
      g.drawString(hint, (176 - g.getFont().stringWidth(hint)) / 2, 112, 0);
   }

   public void paintDefaultResult(Graphics g) {
      g.setColor(16777062);
      String text = GameUtil.emptyText;
      int cost = GameUtil.extraCost;
      int x0 = 0;
      int y0 = 0;
      int z0 = 0;
      int top = y0 + 38;
      int left = z0 + 70;
      int width = 100;
      int midY = left + (90 / 2 - g.getFont().getHeight() / 2);
      int bodyY = top + 20;
      int lowY = midY + 45;
      int rightX = width - 40;
      int padX = 5;
      int padY = 11;
      g.setColor(16777062);
      g.drawString(text, (176 - g.getFont().stringWidth(text)) / 2, 98, 0);
   }
}
