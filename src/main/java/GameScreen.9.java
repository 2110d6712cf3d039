import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Runnable {

    public Element[] elements;

    public static int currentCharId = 0;

    public static Image attributeIcons;
    public ItemDef2[] adSprites;
    public static Image mmsMessage;

    public static PlayerData player;

    public int displayedLevel;

    private final int panelWidth;
    private final int panelHeight;

    boolean enabled;

    boolean hasItems;

    private ItemStats[] entries;

    public int choiceIndex;
    public int columnIndex;

    private static int menuType;
    private int uiState2;

    private int animStep;

    private static boolean paused = false;
    
    public static int cursorStep = 0;
    public static String labelText = "装备升级";

    public static boolean paused2 = false;

    private static int gridRows = 11;
    
    public static Image mmsBackground;
 

    public static Image[] frames;

    public static Image buttonImage;
    
    public static GameCanvas display;
    
    public static Image bigNumberImage;
    public static Image digitFont;
    public static Image barSheet;
    public static short budget = 5;
    private Image bgImage;

    private Image frameImage;

    private Image bannerImage;

    private Image iconImage;

    private int animTick;

    private final int cardHeight;

    private final int cardWidth;

    private final int gapX;

    private final int gapY;

    private final int frameLimit;

    public final int buttonLeft;

    private final int anchorX;

    public final int rowHeight;
    
    private int dialogY;
    private int pressCount2;
    private static int frameCount = 0;
    public static Image equipIconSheet;
    public static Image barImage;
    private CharacterData[] characters;

    int cursorX;

    private int cursorY;
    
    private int prevState;
    private static int flashCounter = 0;
    public static int themeColor = 0x663300;

    /**
     * Quantity per entry, parallel to entries.
     */
    private int[] counts;

    private int listCount;
    private String noneText;

    private int selIndex;

    private int scrollPos;

    /**
     * Indexed by menuOrder values, so every menuOrder entry must lie in 0..5.
     */
    public static final int[] columnOffsets = { 0, 10, 17, 21, 24, 26 };

    private int cursorIndex;

    private Vector pendingList;
    
    private int tabIndex;
    
    private String titleText2;

    private int lastVisible;

    public int[] menuOrder;

    private int firstVisible;

    private static int modeDetail = 2;
    public static int type = 0;
    public static int type2 = 0;
    
    public static int actionCounter = 0;
    
    public static int frameCounter = 0;

    public static int gameMode;

    public static int pageSize = 4;

    int tick;

    private int tipIndex;

    /**
     * Returns one signed display string per stat, from now minus old. A null old compares against
     * all zeros. Both items are read through DescribedItem.values, because the index is always
     * below 6 and the value field is never reached.
     */
    private String[] diffStats(ItemDef2 old, ItemDef2 now) {
        int[] oldStats = new int[6];

        if (old == null) {
            for (int i4 = 0; i4 < 6; i4++) {
                oldStats[i4] = 0;
            }
        } else {
            for (int i4 = 0; i4 < 6; i4++) {
                if (i4 < 6) {
                    oldStats[i4] = ((DescribedItem) old).values[i4];
                } else {
                    oldStats[i4] = old.value;
                }

            }
        }

        int[] nowStats = new int[6];

        for (int i4 = 0; i4 < 6; i4++) {
            if (i4 < 6) {
                nowStats[i4] = ((DescribedItem) now).values[i4];
            } else {
                nowStats[i4] = now.value;
            }

        }

        String vaSta[] = new String[6];
        int dis = 0;
        StringBuffer sb = new StringBuffer();
        for (int i5 = 0; i5 < 6; i5++) {
            
            // entries 3 and 4 are stored scaled by 100
            if (i5 == 4 || i5 == 3) {
                // Integer division truncates toward zero after the difference is taken, so a
                // change of -150 shows as "-1" and a change of -50 shows as "+0".
                dis = (nowStats[i5]-oldStats[i5])/100;
                
            } else {
                dis = (nowStats[i5]-oldStats[i5]);
            }
            
            // The one buffer is reused for all six strings, so it must be emptied first.
            sb.delete(0, sb.length());
            // Zero counts as non-negative, so an unchanged stat reads "+0".
            if (dis >= 0) {
                sb.append("+");
            } else {
                sb.append("-");
            }
            sb.append(Math.abs(dis));
            vaSta[i5] = sb.toString();
        }

        return vaSta;

    }
    private void handleSell() {
        if (GameCanvas.isUp()) {
            detailMode--;
        }
        if (GameCanvas.isDown()) {
            detailMode++;
        }
        // The quantity is clamped after the key moves and before confirm, so a sale always uses
        // 1..counts[selIndex]. It is credited as quantity times extraValue, for example 3 × 50 =
        // 150 gold.
        detailMode = GameUtil.clamp(detailMode, 1, counts[selIndex]);
        if (GameCanvas.isSoftLeft()) {
            setState(prevState, false);
        }
        if (GameCanvas.isConfirm()) {
            player.gold = player.gold
                    + (detailMode * entries[selIndex].extraValue);
            // Each pass removes a single unit by the same index, so the loop runs once per unit
            // sold.
            for (int i = 0; i < detailMode; i++) {
                if (isSubTab()) {
                    player.removeEquip(entries[selIndex].index);
                    statusMessage = "出售成功";
                } else {
                    player.removeItem((entries[selIndex].index));
                    statusMessage = "出售成功";
                }
            }
            enterState(true);
            menuType = 8;
        }
    }


    private void drawSellPanel(Graphics g) {
        renderSubMenu(g);
        // The arrows show only when the quantity can still move in that direction.
        boolean left = detailMode != 1;
        boolean right = detailMode != counts[selIndex];
        drawBuyPanel(g,buttonImage,entries[selIndex].name,String.valueOf(detailMode),String.valueOf(detailMode*entries[selIndex].extraValue),left,right);
    }

    private void handleConfirmInput() {
        if (GameCanvas.isConfirm() || GameCanvas.isSoftLeft()) {
            setState(prevState, false);
        }
    }

    private void drawStatusPanel(Graphics g) {
        renderBrowse(g);
        drawMessageBox(g, statusMessage, 0xff9933);
    }

    private void handleDetailInput() {
        if (GameCanvas.isSoftLeft() || GameCanvas.isConfirm()) { 
        {
            setState(prevState, false);
        }
    }
    }

    private void handleListInput() {
        if (GameCanvas.isSoftLeft() || GameCanvas.isConfirm()) {
            setState(prevState, false);
        }
        
        
    }

    private void drawDetailPanel(Graphics g) {
        renderSubMenu(g);
        drawInfoDialog(g,entries[selIndex].name,entries[selIndex].desc);
    }


    private void drawTitlePanel(Graphics g) {
        renderSubMenu(g);
        drawInfoDialog(g,labelText,upgradeHint);
    }

    
    public static String upgradeHint = "升级需花费1000金钱";

    /**
     * uiState2 selects the step: 0 character info, 1 slot choice, 2 item list, 3 confirm, 4
     * message. drawByState uses the same numbering.
     */
    private void updateCurrentTab() {
        switch (uiState2) {
        case 0:
            updateTabMain();
            break;
        case 1:
            updateTabEquip();
            break;
        case 2:
            updateTabList();
            break;
        case 3:
            updateTabConfirm();
            break;
        case 4:
            closeScreen();
            break;
            default:
        }
    }

    private void updateTabMain() {
        if ( GameCanvas.isPressed(64)) {
            moveEquipOrder(0);
        }
        if (GameCanvas.isPressed(4)) {
            moveEquipOrder(1);
        }
        if (GameCanvas.isConfirm()) {
            uiState2 = 1;

        }
        if (GameCanvas.isSoftLeft()) {
            this.releaseImages();
            // Each MMS image is loaded only if it is not already held.
            if (mmsBackground == null) {
                mmsBackground = GameUtil.loadImage("/MMSbg.png");
            }
            if (mmsMessage == null) {
                mmsMessage = GameUtil.loadImage("/MMSmsg.png");
            }
            setSubMode(0, false);
        }
    }

    private void updateTabEquip() {
        if (GameCanvas.isSoftLeft()) {
            uiState2 = 0;
        }
        if (GameCanvas.isConfirm()) {
            uiState2 = 2;
            firstVisible = 0;
            if (entries.length > 0) {
                // The window holds at most maxVisible + 1 rows. With 3 entries and maxVisible 3,
                // lastVisible is 2; with 10 entries it is 3.
                lastVisible = (entries.length < maxVisible + 1 ? entries.length - 1
                        : maxVisible);
            } else {
                lastVisible = 0;
            }
            // Rebuilt from scratch on each confirm. It holds entry indices whose item type matches
            // the chosen slot, and only indices that player.itemIds covers.
            pendingList.removeAllElements();
            for (int i = 0; i < entries.length; i++) {
                if (player.itemIds.length > i) {
                    if (adSprites[player.itemIds[i]].type == tabIndex) {
                        pendingList.addElement(new Integer(i));
                    }
                }
            }
        }
        // tabIndex is kept in 0..3, one per equipment slot drawn by drawEquipList.
        if (GameCanvas.isPressed(1)) {
            if (tabIndex > 0) {
                tabIndex--;
            }
        }
        if (GameCanvas.isPressed(16)) {
            if (tabIndex < 3) {
                tabIndex++;
            }
        }

    }

    private void updateTabList() {
        if (GameCanvas.isSoftLeft()) {
            uiState2 = 1;
        }
        if (GameCanvas.isConfirm()) {
            if (hasItems) {
                uiState2 = 3;
            }

        }

        // With no entries, listCount - 1 would be -1 and the clamp range would be empty. Returning
        // keeps the cursor from moving.
        if(entries.length<=0){
            return;
        }
        // listCount is set by drawSellList, so the cursor bounds come from the most recent draw of
        // the list.
        if (GameCanvas.isPressed(1)) {
            cursorIndex--;
            cursorIndex = GameUtil.clamp(cursorIndex, 0, listCount - 1);
            if (cursorIndex < firstVisible) {
                firstVisible--;
                lastVisible--;
            }
        }
        if (GameCanvas.isPressed(16)) {
            cursorIndex++;
            cursorIndex = GameUtil.clamp(cursorIndex, 0, listCount - 1);
            // The visible window slides one row at a time, so it keeps its size while the cursor
            // stays between firstVisible and lastVisible.
            if (cursorIndex > lastVisible) {
                firstVisible++;
                lastVisible++;
            }
        }
    }

    private void updateTabConfirm() {
        if (GameCanvas.isSoftLeft()) {
            uiState2 = 2;
        }
        if (GameCanvas.isConfirm()) { 
          
            pendingAction();
            // The list may have changed after pendingAction, so the scroll and cursor are reset
            // before the tab is reloaded.
            scrollPos = 0;
            cursorIndex = 0;
            loadTab(true);
        }
    }

    /**
     * Either key returns to state 0.
     */
    public void closeScreen() {
        if (GameCanvas.isConfirm()) {
            uiState2 = 0;
        }
        if (GameCanvas.isSoftLeft()) {
            uiState2 = 0;
        }
    }

    /**
     * Static, so the scroll position carries across screens. The text moves 8 px per frame and
     * wraps to x 156 once it has fully passed the clip edge at x 20. For example, a 100 px string
     * wraps when marqueeX drops below -80.
     */
    private static int marqueeX = 176 + 26;
    private String statusMessage;

    

    private void drawByState(Graphics g) {
        switch (uiState2) {
        case 0:
            drawItemInfo(g);
            break;
        case 1:
            drawBackdrop(g);
            drawEquipList(g);
            break;

        case 2:
            drawBackdrop(g);
            drawSellList(g);
            
            break;

        case 3:
            drawBackdrop(g);
            drawSellList(g);
            drawSmsPanel(g);
            g.setColor(0xffff66);
            g.setClip(0, 0, 176, 208);
            g.drawString(titleText2, (176 - g.getFont().stringWidth(titleText2))
                    / 2, 98, 0);
            break;

        case 4:
            drawBackdrop(g);
            drawSmsPanel(g);
            g.setColor(0xffff66);
            g.setClip(0, 0, 176, 208);
            g.drawString(statusMessage, (176 - g.getFont().stringWidth(
                    statusMessage)) / 2, 98, 0);
            break;
        }
    }

    /**
     * Records the previous step. The flush flag has no effect here.
     */
    private void setState2(int state, boolean flush) {
        prevState2 = uiState2;
        uiState2 = state;
        if (flush)
            return;
    }

    private int prevState2;

    private int detailMode;
    public void saveSelection() {
        // The cast to byte wraps levels above 127 to negative values.
        Constants.savedValues[choiceIndex] = (byte) ((PartyData) player).members[0].level;
    }
    private void drawBackdrop(Graphics g) {
        drawEquipDetail(g);
    }


    private void drawEquipDetail(Graphics g) {
            drawBackground2(g);
            g.setColor(0xff9933);
            g.drawLine(5, 61, 170, 61);
            g.drawLine(5, 62, 170, 62);
            g.drawLine(5, 160, 170, 160);
            g.drawLine(5, 161, 170, 161);
            g.setClip(0, 0, 176, 208);
            g.setClip(0, 0, 176, 208);
            // barSheet cells are 35 px wide and are picked by character id.
            display.drawRegion(g, barSheet,35*characters[0].id, 0, 35,
                    barSheet.getHeight(), 0,17, 15, 0);
            
            display.drawRegion(g, barSheet,140, 0, 11,
                    barSheet.getHeight(), 0,84,15,0);
         
                    
            String pre = String.valueOf(characters[0].level);
            
            // digitFont holds 13 glyphs across its width, so one glyph is width/13. The level
            // number ends 3 px left of x 84; with 9 px glyphs, "12" starts at 84 - 18 - 3 = 63.
            drawNumberString(pre,84-pre.length()*digitFont.getWidth()/13 - 3, 18, digitFont,
                    g);
            
            
            
            g.setClip(0, 0, 176, 208);
            display.drawRegion(g, attributeIcons, 0, 33, 23,
                    11, 0,17, 32, 0);
            
            pre = String.valueOf(((HeroData) characters[0]).stats[0]);
            
            drawNumberString(pre,50, 33, bigNumberImage,
                    g);
            
            g.setClip(0, 0, 176, 208);
            display.drawRegion(g, attributeIcons, 0, 44, 23,
                    11, 0,101, 31, 0);
            
            pre = String.valueOf(((HeroData) characters[0]).stats[2]);
            
            drawNumberString(pre,133, 32, bigNumberImage,
                    g);
            
            g.setClip(0, 0, 176, 208);
            display.drawRegion(g, attributeIcons, 0, 55, 23,
                    11, 0,17, 45, 0);
            
            // maxValues[0] is shown divided by 10, and stats[4] and stats[3] divided by 100,
            // matching drawItemInfo.
            pre = String.valueOf((characters[0]).maxValues[0]/10);
            
            drawNumberString(pre,50, 46, bigNumberImage,
                    g);
         
            g.setClip(0, 0, 176, 208);
            display.drawRegion(g, attributeIcons, 0, 66, 23,
                    11, 0,101, 45, 0);
            
            pre = String.valueOf(((HeroData) characters[0]).stats[4]/100);
            
            drawNumberString(pre,133, 46, bigNumberImage,
                    g);
            
           

           
            // Swapped soft keys swap the two key icons between the left and right corners.
            if(!GameCanvas.swappedSoftKeys)
            {
                display.drawRegion(g, attributeIcons, 0, 99, 23,
                    11, 0,15, 190, 0);

                display.drawRegion(g, attributeIcons, 0, 88, 23,
                    11, 0,140, 190, 0);
            }
            else{
                display.drawRegion(g, attributeIcons, 0, 88, 23,
                    11, 0,15, 190, 0);

                display.drawRegion(g, attributeIcons, 0, 99, 23,
                    11, 0,140, 190, 0);  
            }
           
            g.setClip(0, 0, 176, 208);
        
        
    }

    private void drawItemInfo(Graphics g) {
        CharacterData member = characters[0];
        StringBuffer buffer = new StringBuffer();
        // Past the last expTable level, "-/-" is shown instead of indexing beyond the table.
        if (characters[0].level < GameUtil.expTable.length) {
            buffer.append(member.exp);
            buffer.append("/");
            buffer.append(GameUtil.expTable[member.level]);
        } else {
            buffer.append("-");
            buffer.append("/");
            buffer.append("-");
        }
        String expText = buffer.toString();
        buffer.delete(0, buffer.length());
        buffer.append(((HeroData) member).stats[0]);
        String statText = buffer.toString();
        String[] values = new String[7];
        values[0] = expText;
        values[1] = statText;
        values[2] = String.valueOf(((HeroData) member).stats[2]);
        values[3] = String.valueOf(member.maxValues[0] / 10);
        values[4] = String.valueOf(((HeroData) member).stats[4] / 100);
        values[5] = String.valueOf(((HeroData) member).stats[3] / 100);
        int portrait = member.id;
        int level = member.level;
        int[] numbers = {member.baseStats[5], ((HeroData) member).stats[5], member.rank, member.score};
        displayedLevel = member.level;
        g.setClip(0, 0, 176, 208);
        drawBackground2(g);
        g.setColor(0xff9933);
        g.drawLine(5, 61, 170, 61);
        g.drawLine(5, 62, 170, 62);
        display.drawRegion(g, barImage, 1, 46, 10, 8, 0, 45, 191, 0);
        display.drawRegion(g, barImage, 11, 46, 10, 4, 0, 45, 187, 0);
        display.drawRegion(g, barImage, 21, 46, 14, 8, 0, 75, 191, 0);
        display.drawRegion(g, barImage, 35, 47, 15, 7, 0, 75, 184, 0);
        g.setClip(0, 0, 176, 208);
        drawNumberString(String.valueOf(player.gold), 94, 191, digitFont, g);
        g.setClip(0, 0, 176, 208);
        drawNumberString(String.valueOf(budget), 58, 191, digitFont, g);
        Object holder = null;
        drawPlayerCard(g, portrait, frames[portrait], level, numbers);
        drawEquipSlots(g, values, level);
        // The second-member animation runs only when the party has more than one member.
        if (characters.length > 1) {
            drawCharacterAnim(g);
        }
    }

    private void drawEquipList(Graphics g) {
        g.setClip(0, 0, 176, 208);
        String[] names = new String[4];
        for (int i = 0; i < 4; i++) {
            // An equipped value of -1 marks an empty slot.
            if (characters[0].equipped[i] != -1) {
                names[i] = ((DescribedItem) ItemDef2.items[characters[0].equipped[i]]).name;
            } else {
                names[i] = "\u6ca1\u6709\u88c5\u5907";
            }
        }
        for (int i = 0; i < 4; i++) {
            g.getFont().stringWidth(names[i]);
            g.getFont().getHeight();
            if (i == tabIndex) {
                g.setColor(0xffff66);
            } else {
                g.setColor(0xff9933);
            }
            g.drawString(names[i], (176 - g.getFont().stringWidth(names[i])) / 2, 63 + i * 25, 0);
            display.drawRegion(g, equipIconSheet, 16 * i, 0, 16, 16, 0, 20, 63 + i * 26, 0);
        }
        // scrolling description line under the slot list
        if (characters[0].equipped[tabIndex] != -1) {
            g.setClip(20, 164, 136, 40);
            g.setColor(0xff9933);
            marqueeX -= 8;
            String desc = ((DescribedItem) ItemDef2.items[characters[0].equipped[tabIndex]]).desc;
            g.drawString(desc, marqueeX, 164, 0);
            int stringWidth = g.getFont().stringWidth(desc);
            if (marqueeX < 20 - stringWidth) {
                marqueeX = 156;
            }
            g.setClip(0, 0, 176, 208);
        } else {
            g.setClip(20, 164, 136, 40);
            g.setColor(0xff9933);
            marqueeX -= 8;
            String text = "\u5f53\u524d\u65e0\u88c5\u5907\uff01";
            g.drawString(text, marqueeX, 164, 0);
            int stringWidth = g.getFont().stringWidth(text);
            if (marqueeX < 20 - stringWidth) {
                marqueeX = 156;
            }
            g.setClip(0, 0, 176, 208);
        }
    }

    private void drawSellList(Graphics g) {
        g.setClip(0, 0, 176, 208);
        hasItems = false;
        // Recomputed every frame. updateTabList only allows entry to the confirm state while this
        // is true.
        for (int i = 0; i < player.itemIds.length; i++) {
            if (adSprites[player.itemIds[i]].type == tabIndex) {
                hasItems = true;
                break;
            }
        }
        if (!hasItems) {
            g.setClip(0, 0, 176, 208);
            drawSmsPanel(g);
            g.setColor(0xffff66);
            g.drawString(noneText, (176 - g.getFont().stringWidth(noneText)) / 2, 98, 0);
        } else {
            String[] names = new String[lastVisible - firstVisible + 1];
            String[] amounts = new String[lastVisible - firstVisible + 1];
            String[] descs = new String[lastVisible - firstVisible + 1];
            int row = 0;
            int column = 0;
            for (int i = 0; i < entries.length; i++) {
                if (player.itemIds.length > i && adSprites[player.itemIds[i]].type == tabIndex) {
                    names[row] = entries[i].name;
                    amounts[row] = new StringBuffer().append(counts[i]).append("\u4e2a").toString();
                    descs[row] = entries[i].desc;
                    if (cursorIndex == i) {
                        int selectedRow = row;
                    }
                    row++;
                }
            }
            listCount = row;
            boolean canUp = cursorIndex != 0;
            boolean canDown = cursorIndex != listCount - 1;
            int start = cursorIndex < 3 ? 0 : cursorIndex - 3;
            for (int i = start; i < row && i < start + 4; i++) {
                if (cursorIndex != i) {
                    g.setColor(0xff9933);
                } else {
                    g.setColor(0xffff66);
                }
                drawAlignedText(g, names[i], 30, 65 + i * 26, 0);
                drawAlignedText(g, amounts[i], 146 - g.getFont().stringWidth(amounts[i]), 65 + i * 26, 0);
            }
            drawToggleIcon(g, canDown, canUp, true);
            g.setClip(20, 164, 136, 40);
            g.setColor(0xff9933);
            marqueeX -= 8;
            g.drawString(descs[cursorIndex], marqueeX, 164, 0);
            int stringWidth = g.getFont().stringWidth(descs[cursorIndex]);
            if (marqueeX < 20 - stringWidth) {
                marqueeX = 156;
            }
            g.setClip(0, 0, 176, 208);
        }
    }

    int uiState;

    /**
     * Stats 0, 1 and 2 get the ten-percent step twice, stats 4 and 5 once, and stat 3 is left
     * alone. Each step adds a truncated tenth: 100 becomes 110, then 121. A value below 10 does
     * not change.
     */
    private void boostStats(CharacterData curChar) {
        ((HeroData) curChar).stats[0] = ((HeroData) curChar).stats[0] / 10 + ((HeroData) curChar).stats[0];
        ((HeroData) curChar).stats[1] = ((HeroData) curChar).stats[1] / 10 + ((HeroData) curChar).stats[1];
        ((HeroData) curChar).stats[2] = ((HeroData) curChar).stats[2] / 10 + ((HeroData) curChar).stats[2];

        ((HeroData) curChar).stats[4] = ((HeroData) curChar).stats[4] / 10 + ((HeroData) curChar).stats[4];
        ((HeroData) curChar).stats[5] = ((HeroData) curChar).stats[5] / 10 + ((HeroData) curChar).stats[5];

        ((HeroData) curChar).stats[0] = ((HeroData) curChar).stats[0] / 10 + ((HeroData) curChar).stats[0];
        ((HeroData) curChar).stats[1] = ((HeroData) curChar).stats[1] / 10 + ((HeroData) curChar).stats[1];
        ((HeroData) curChar).stats[2] = ((HeroData) curChar).stats[2] / 10 + ((HeroData) curChar).stats[2];
    }
    
    private int menuParam;
    private int loopCount;
    private static int animSpeed2 = 3;
    
    private int maxVisible;
    
    /**
     * Rotates the party by one place. Direction 0 moves the last member to the front, and
     * direction 1 moves the front member to the back. currentCharId follows the new front member.
     * A party of one is unchanged.
     */
    private void moveEquipOrder(int direction) {
        switch (direction) {
        case 0:
            CharacterData last = characters[characters.length - 1];
            for (int i = characters.length - 1; i > 0; i--) {
                characters[i] = characters[i - 1];
            }
            characters[0] = last;
            currentCharId = characters[0].id;

            break;
        case 1:
            CharacterData first = characters[0];

            for (int i = 0; i < characters.length - 1; i++) {
                characters[i] = characters[i + 1];
            }
            characters[characters.length - 1] = first;
            currentCharId = characters[0].id;
            break;
            default:
        }
    }
    
    private void updateSubScreen() {
        switch (pressCount2) {
        case 0:
            handleStageInput();
            break;
        case 1:
            handleStagePurchase();
            break;
        case 2:
            clearMessageOnInput();
            break;
        default:
        }
    }
    private void drawSubScreen(Graphics g) {
        paintFrame(false);
        switch (pressCount2) {
        case 0:
            drawFrame(g);
            break;
        case 1:
            g.translate(0, 0);
            drawStageMessage(g);
            g.translate(0, 0);
            break;
        case 2:
            drawDialogText(g);
            break;
        default:
        }
    }
    public void drawMenuGrid(Graphics g) {
        // Nothing is drawn until both images are loaded.
        if(bannerImage==null||iconImage==null){
            return;
        }
        for (int i6 = 0; i6 < 7; i6++) {

            g.setClip(0, 0, 176, 208);
            g.setClip(2 + columnOffsets[menuOrder[i6]], 2 + 20 * i6, 74,
                    20);
            if (i6 == dialogY) {
                // Inside the 20 px row clip, drawing 20 px higher shows rows 20 to 39 of
                // bannerImage for the selected row.
                g.drawImage(bannerImage, 2 + columnOffsets[menuOrder[i6]], 2
                    + 20 * i6 - 20, 0);
            } else {
                g.drawImage(bannerImage, 2 + columnOffsets[menuOrder[i6]], 2
                        + 20 * i6, 0);
            }

            g.setClip(
                    2 + columnOffsets[menuOrder[i6]] + 7,
                    2 + 20 * i6 + 4,
                    60, 11);

            // With the clip top at 6 + 20·i and the image at 6 + 9·i, the visible 11 px band is
            // image rows 11·i to 11·i + 10. Row i therefore shows the i-th icon strip.
            g.drawImage(iconImage,
                    2 + columnOffsets[menuOrder[i6]] + 7,
                    6 + 9 * i6, 0);
        }
    }
    
    private void updateMenuSelection(){
        if (GameCanvas.isSoftLeft()) {
            setPanel(3);
        }
        // The reset runs before the confirm check, so confirm only ever stores 0..3.
        if (dialogY > 3) {
            dialogY = 0;
        }
        if (GameCanvas.isConfirm()) {
            switch (dialogY) {
            case 0:
                Constants.savedValues[choiceIndex] = 0;
                frameCounter = 0;
                

                break;
            case 1:
                Constants.savedValues[choiceIndex] = 1;
                frameCounter = 0;
                

                break;
            case 2:
                Constants.savedValues[choiceIndex] = 2;

                frameCounter = 0;
                

                break;
            case 3:
                Constants.savedValues[choiceIndex] = 3;
                frameCounter = 0;

                break;
            default:

            }

        }
    
        if ((GameCanvas.isPressed(16)) || (GameCanvas.isPressed(4))) {

            // The selection is bounded above by cursorStep - 1.
            if (dialogY < cursorStep-1) {
                dialogY++;
            }
            
        }
        if (GameCanvas.isPressed(1) || (GameCanvas.isPressed(64))) {

            if (dialogY > 0) {
                dialogY--;
            }
        }
    }
    

}
