import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Runnable {

    public Entity[] entities;
    public static int mode = 0;
    public static GameCanvas screen;
    public static int cursorStep = 0;
    public int lastCost = 0;
    public static GameScreen instance;
    public boolean dirty = false;
    public static Player player;
    public ItemDef2[] adSprites;
    boolean active;
    private static boolean paused = false;
    public static boolean paused2 = false;
    private final int menuLeft;
    private final int menuTop;
    private final int capacity;
    private final int listY;
    private final int listCapacity;
    private int highlight;
    private int choiceIndex;
    private final int columnWidth;
    private Image panelImage;
    private Image frameImage;
    private int pendingAction;
    private final int panelX;
    private final int panelY;
    private final int panelWidth;
    private final int panelHeight;
    public final int listItemHeight;
    private CharacterData[] characters;
    int currentIndex;
    public static int frameCounter = 0;
    public int columnIndex;
    public static int totalPages;
    public int maxWaves;
    public int highlightRow;
    public int rowOffset;
    public static int animFrame;
    public static short budget = 5;
    public final int pageSize;

    private ItemStats[] entries;
    private int[] counts;

    private int subState;
    private String[] helpLines2;
    private int helpIndex;
    private String[] infoLines;
    private String infoText;

    private int scrollPos;
    private static int menuType;
    private int prevState;
    private int selIndex;
    private int maxVisible;

    private static Image maskImage;
    private static int marqueeX = 202;

    private String[] descLines;
    private final String[][] messages;

    private final String soldText;
    private final String notEnoughText;
    private final String unusableText;

    private int subCursor;
    private int charIndex;
    private boolean busy2;

    private static final String[] EQUIP_ERRORS = { "角色级别不够！", "角色性别不对！",
            "专属物品！" };

    private String[] effectLines;
    private int detailMode;
    private String statusMessage;
    private int uiState2;
    private int cursorIndex;
    private Vector pendingList;

    private int firstVisible;
    private int lastVisible;

    public static Image barImage;
    public static Image attributeIcons;
    public static Image digitFont;

    public static Image mmsBackground;
    public static Image mmsMessage;

    private static int selectedMenuIndex = 0;
    private int timer;
    public static Image arrowImage;

    private static final int MODE_BROWSE = 0; // 浏览界面
    private static final int MODE_SUBMENU = 1; // 二级菜单
    private static final int MODE_CONFIRM = 2;
    private static final int MODE_TARGET_SELECT = 3; // 目标选择
    private static final int MODE_SELL = 4; // 出售界面
    private static final int MODE_DETAIL = 5;
    private static final int MODE_USE_SCROLL = 6;

    private static final int STATE_HELP = 0;
    private static final int STATE_CONTACT = 1;

    private void initSubMode(int mode) {
        this.subState = mode;
        switch (subState) {
        case STATE_HELP:
            helpIndex = 0;
            helpLines2 = GameUtil
                    .wrapText("充满了天地灵气的石头,集日月之精华，非常罕见。还可与9键搭配使用，暂时清除迷宫内全部敌人。也可在当前界面按确定键短信购买。",
                            108);

            // The help view clears any contact text so the two views never show together.
            infoLines = null;
            infoText = null;
            break;
        case STATE_CONTACT:
            infoLines = GameUtil.wrapText(new StringBuffer()
                    .append(GameUtil.helpTexts[0]).append("|客服电话：|010-00000000")
                    .toString(), 146);
            break;

        }
    }

    private void updateTab() {
        switch (scrollPos) {
        case 0:
        case 1:
        case 2:
        case 3:
            updateState3();
            break;
        }

    }

    private void renderTab(Graphics g) {
        switch (scrollPos) {
        case 0:
        case 1:
        case 2:
        case 3:
            renderState(g);
            break;
        }
    }

    /**
     * Tab 0 copies every equipment entry. Tabs 1, 2 and 3 keep only items of type 1, 0 and 2.
     * entries and counts stay aligned index for index. With initial false the current lists are
     * kept and only browse mode is re-entered.
     */
    private void loadTab(boolean initial) {
        switch (scrollPos) {
        case 0:
            if (initial) {
                int num = player.equipIds.length;
                entries = new ItemDef2[num];
                counts = new int[num];
                if (num > 0) {
                    int i2 = 0;
                    for (int i = 0; i < player.equipIds.length; i++) {
                        entries[i2] = ItemDef2.all[player.equipIds[i]];
                        counts[i2] = player.equipCounts[i];
                        i2++;
                    }
                }
            }
            setState(0, initial);
            break;
        case 1:
            if (initial) {
                // Counting first sizes the arrays exactly, so the fill loop needs no bounds check.
                // The count and fill loops must use the same type test.
                int num = countItemsOfType(1);
                entries = new ItemCatalog[num];
                counts = new int[num];
                if (num > 0) {
                    int i2 = 0;
                    for (int i = 0; i < player.itemIds.length; i++) {
                        if (ItemCatalog.all[player.itemIds[i]].type == 1) {
                            entries[i2] = ItemCatalog.all[player.itemIds[i]];
                            counts[i2] = player.itemCounts[i];
                            i2++;
                        }
                    }
                }
            }
            setState(0, initial);
            break;
        case 2:
            if (initial) {
                int num = countItemsOfType(0);
                entries = new ItemCatalog[num];
                counts = new int[num];
                if (num > 0) {
                    int i2 = 0;
                    for (int i = 0; i < player.itemIds.length; i++) {
                        if (ItemCatalog.all[player.itemIds[i]].type == 0) {
                            entries[i2] = ItemCatalog.all[player.itemIds[i]];
                            counts[i2] = player.itemCounts[i];
                            i2++;
                        }
                    }
                }
            }
            setState(0, initial);
            break;
        case 3:
            if (initial) {

                int num = countItemsOfType(2);
                entries = new ItemCatalog[num];
                counts = new int[num];
                if (num > 0) {
                    int i2 = 0;
                    for (int i = 0; i < player.itemIds.length; i++) {
                        if (ItemCatalog.all[player.itemIds[i]].type == 2) {
                            entries[i2] = ItemCatalog.all[player.itemIds[i]];
                            counts[i2] = player.itemCounts[i];
                            i2++;
                        }
                    }
                }
            }
            setState(0, initial);
            break;
        }
    }

    /**
     * 统计指定类型的物品数量
     */
    private int countItemsOfType(int type) {
        // An empty inventory gives 0, which yields empty arrays and a browse screen with no rows.
        if (player.itemIds.length <= 0) {
            return 0;
        }

        int count = 0;
        for (int i = 0; i < player.itemIds.length; i++) {
            if (ItemCatalog.all[player.itemIds[i]].type == type) {
                count++;
            }
        }
        return count;
    }

    private void updateState3() {
        switch (menuType) {
        case 0:
            updateBrowse();
            break;
        case 1:
            updateSubMenu();
            break;
        case 2:
            handleConfirmInput();
            break;
        case 3:
            updateTargetSelect();
            break;
        case 4:
            handleSell();
            break;
        case 5:
            handleDetailInput();
            break;
        case 7:
            handleListInput();
            break;
        // Both result screens wait for confirm or soft-left. They then return to tab 0 and rebuild
        // its list, so the previous selection is lost.
        case 8:
        case 9:
            if (GameCanvas.isConfirm() || GameCanvas.isSoftLeft()) {
                menuType = MODE_BROWSE;
                scrollPos = 0;
                loadTab(true);
            }
            break;

        }
    }

    private void renderState(Graphics g) {
        switch (menuType) {
        case 0:
            renderBrowse(g);
            break;
        case 1:
            renderSubMenu(g);
            break;
        case 2:
            drawSellPanel(g);
            break;
        case 3:
            renderTargetSelect(g);
            break;
        case 4:
            drawStatusPanel(g);
            break;
        case 5:
            drawDetailPanel(g);
            break;
        case 7:
            drawTitlePanel(g);
            break;
        case 8:
        case 9:
            renderBrowse(g);
            drawSmsPanel(g);

            g.setColor(0xffff66);
            g.setClip(0, 0, 176, 208);
            // The message is centred in the 176-pixel-wide screen at y 98, over the browse view
            // and the panel.
            if (statusMessage != null) {
                g.drawString(statusMessage,
                        (176 - g.getFont().stringWidth(
                                statusMessage)) / 2, 98, 0);
            }
            break;

        }
    }

    /**
     * Records the mode being left before switching. With reset false only the mode changes, so
     * cursors and list windows keep their values.
     */
    private void setState(int state, boolean reset) {
        prevState = menuType;
        menuType = state;
        if (!reset)
            return;
        switch (menuType) {
        case MODE_BROWSE:
            selIndex = 0;
            firstVisible = 0;
            if (entries.length > 0) {
                // The visible window holds at most maxVisible + 1 rows. With maxVisible 4, three
                // entries give lastVisible 2 and ten entries give lastVisible 4.
                lastVisible = entries.length < maxVisible + 1 ? entries.length
                        - 1 : maxVisible;
            } else {
                lastVisible = 0;
            }

            break;
        case MODE_SUBMENU:
            subCursor = 0;
            break;

        case MODE_TARGET_SELECT:
            charIndex = 0;
            break;
        case MODE_SELL:
            detailMode = 1;
            break;
        // Reads selIndex and charIndex, so both must already point at the chosen entry and party
        // member. An old slot id of -1 means nothing is equipped, and diffStats then gets a null
        // old item.
        case MODE_USE_SCROLL:

            CharacterData ch = (CharacterData) ((PartyState) player).members[charIndex];
            ItemDef2 newItem = ItemDef2.all[entries[selIndex].id]; // 新物品
            short oldId = ch.equipped[entries[selIndex].type]; // 旧物品

            ItemDef2 oldItem = null;
            if (oldId != -1)
                oldItem = ItemDef2.all[oldId];
            evaluateStage((CharacterData) ((PartyState) player).members[charIndex]);
            effectLines = diffStats(oldItem, newItem);
            break;
        }
    }

    private boolean isSubTab() {
        return scrollPos != 0;
    }

    private void handleTabInput() {
        // scrollPos is clamped to 0..3 and stops at the ends, while cursorStep wraps from 0 to 3
        // and from 3 to 0. The two can disagree after pressing past either end.
        if (GameCanvas.isPressed(64)) {
            scrollPos--;
            scrollPos = clampBetween(scrollPos, 0, 3);
            if (cursorStep > 0) {
                cursorStep--;
            } else {
                cursorStep = 3;
            }
            enterState(true);
        }
        if (GameCanvas.isPressed(4)) {
            scrollPos++;
            scrollPos = clampBetween(scrollPos, 0, 3);
            if (cursorStep < 3) {
                cursorStep++;
            } else {
                cursorStep = 0;
            }
            enterState(true);
        }

    }

    private void updateBrowse() {
        // While busy2 is set, all input is ignored. Confirm or soft-left clears it only once timer
        // has run down to 0.
        if (busy2) {
            if (timer <= 0) {
                if (GameCanvas.isConfirm() || GameCanvas.isSoftLeft()) {
                    busy2 = false;
                }
            }
            return;
        }
        // Pack images are released before the MMS images are loaded. Each MMS image is loaded only
        // if it is not already held.
        if (GameCanvas.isSoftLeft()) {
            releasePackImages();
            if (mmsBackground == null) {
                mmsBackground = GameUtil.loadImage("/MMSbg.png");
            }
            if (mmsMessage == null) {
                mmsMessage = GameUtil.loadImage("/MMSmsg.png");
            }
            setSubMode(0, false);
            scrollPos = 0;
        }
        handleTabInput();
        // The tab keys still work on an empty list, but the selection keys and confirm are
        // skipped.
        if (entries.length <= 0) {
            return;
        }
        if (GameCanvas.isPressed(1)) {
            selIndex--;
            selIndex = GameUtil.clamp(selIndex, 0, entries.length - 1);
            // The window moves by one row only when the clamped selection leaves it, so it always
            // keeps its size.
            if (selIndex < firstVisible) {
                firstVisible--;
                lastVisible--;
            }
        }
        if (GameCanvas.isPressed(16)) {
            selIndex++;
            selIndex = GameUtil.clamp(selIndex, 0, entries.length - 1);
            if (selIndex > lastVisible) {
                firstVisible++;
                lastVisible++;
            }
        }
        if (GameCanvas.isConfirm()) {
            if (isSubTab()) {
                // On item tabs the submenu text depends on the item type. Type 2 items can only
                // show a message. The equipment tab always uses message set 2.
                switch (entries[selIndex].type) {
                case 0:
                    descLines[0] = messages[1][0];
                    descLines[1] = messages[1][1];
                    setState(MODE_SUBMENU, true);
                    break;
                case 1:
                    descLines[0] = messages[0][0];
                    descLines[1] = messages[0][1];
                    setState(MODE_SUBMENU, true);

                    break;
                case 2:
                    statusMessage = "无法使用和出售任务物品";
                    setState(MODE_CONFIRM, true);

                    break;
                }
            } else {
                descLines[0] = messages[2][0];
                descLines[1] = messages[2][1];
                setState(MODE_SUBMENU, true);
            }
        }
    }

    private void renderBrowse(Graphics g) {
        drawBackground2(g);
        g.setClip(0, 0, 176, 208);
        g.setColor(0xff9933);
        g.drawLine(5, 32, 170, 32);
        g.drawLine(5, 33, 170, 33);
        g.drawLine(5, 159, 170, 159);
        g.drawLine(5, 160, 170, 160);

        // The two soft-key labels trade places when the soft keys are swapped.
        if (!GameCanvas.swappedSoftKeys) {
            screen.drawRegion(g, attributeIcons, 0, 99, 23, 11, 0, 14, 189, 0);
            screen.drawRegion(g, attributeIcons, 0, 88, 23, 11, 0, 138, 189, 0);
        } else {
            screen.drawRegion(g, attributeIcons, 0, 88, 23, 11, 0, 14, 189, 0);
            screen.drawRegion(g, attributeIcons, 0, 99, 23, 11, 0, 138, 189, 0);

        }

        // The four tab icons sit 39 pixels apart from x 21. The current tab gets two nested
        // outlines, so tab 2 is framed at x 98 and 97.
        for (int i = 0; i < 4; i++) {
            screen.drawRegion(g, maskImage, 16 * i, 0, 16, 16, 0, 21 + i * 39,
                    12, 0);
            if (i == scrollPos) {
                g.setColor(0xff9933);
                g.drawRect(21 + i * 39 - 1, 11, 18, 18);
                g.drawRect(21 + i * 39 - 2, 10, 20, 20);
            }
        }
        screen.drawRegion(g, barImage, 1, 46, 10, 8, 0, 43, 150, 0);
        screen.drawRegion(g, barImage, 11, 46, 10, 4, 0, 43, 146, 0);
        screen.drawRegion(g, barImage, 21, 46, 14, 8, 0, 80, 150, 0);
        screen.drawRegion(g, barImage, 35, 47, 15, 7, 0, 80, 143, 0);

        g.setClip(0, 0, 176, 208);
        drawNumberString(String.valueOf(budget), 56, 150, digitFont, g);
        g.setClip(0, 0, 176, 208);
        drawNumberString(String.valueOf(player.money), 99, 150, digitFont, g);

        if (entries.length <= 0) {
            return;
        }
        // Name and count arrays hold only the visible window. i2 becomes the selected entry's row
        // within that window, for highlighting.
        String[] name = new String[lastVisible - firstVisible + 1];
        String[] count2 = new String[lastVisible - firstVisible + 1];
        int i = 0;
        int i2 = 0;
        for (int i3 = firstVisible; i3 <= lastVisible; i3++) {
            name[i] = ((ItemDef) entries[i3]).name;
            count2[i] = new StringBuffer().append("× ").append(counts[i3])
            .toString();
            if (selIndex == i3) {
                i2 = i;
            }
            i++;
        }

        // 未到列表末尾时箭头朝下，否则朝上
        boolean hasNext = false;
        boolean atEnd = true;
        if (selIndex != entries.length - 1) {
            hasNext = true;
        }
        if (hasNext) {
            atEnd = false;
        }
        if (hasNext) {
            screen.drawRegion(g, arrowImage, 0, 0,
                    arrowImage.getWidth(), arrowImage.getHeight(), 180, 127,
                    152 + (animFrame % 3), 0);
        }
        if (atEnd) {
            screen.drawRegion(g, arrowImage, 0, 0,
                    arrowImage.getWidth(), arrowImage.getHeight(), 0, 127,
                    152 + (animFrame % 3), 0);
        }

        g.setClip(0, 0, 176, 208);
        for (int i3 = 0; i3 < i; i3++) {
            if (i3 == i2) {
                g.setColor(0xffff66);
            } else {
                g.setColor(0xff9933);
            }
            g.drawString(name[i3], 20, 45 + 24 * i3, 0);
            g.drawString(count2[i3], 132, 45 + 24 * i3, 0);
        }
        g.setClip(20, 165, 136, 40);
        g.setColor(0xff9933);

        // Scrolls the description 8 pixels left per frame inside the clip from x 20 to 156. Once
        // the whole string has passed x 20 it restarts at 156. A 100-pixel text restarts when
        // marqueeX drops below -80.
        marqueeX -= 8;
        g.drawString(((ItemDef) entries[selIndex]).description, marqueeX, 165,
                0);
        int w = g.getFont().stringWidth(((ItemDef) entries[selIndex]).description);
        if (marqueeX < 20 - w) {
            marqueeX = 156;
        }

        g.setClip(0, 0, 176, 208);
    }

    private void updateSubMenu() {
        // The keys only move the cursor between 0 and 1.
        if (GameCanvas.isPressed(1) && subCursor > 0) {
            subCursor--;
        }
        if (GameCanvas.isPressed(16) && subCursor == 0) {
            subCursor++;
        }
        if (GameCanvas.isConfirm()) {
            switch (subCursor) {
            case 0: {
                switch (entries[selIndex].useMode) {
                case 0: {
                    setState(MODE_TARGET_SELECT, true);

                }

                    break;
                case 2: {
                    // Whole-party use applies only to type 0 items. Every member is first set to
                    // full hp and mp, then the item is applied, and one unit is removed once for
                    // the whole party.
                    if (entries[selIndex].type == 0) {
                        int idx = entries[selIndex].id;
                        ItemCatalog now_item = ItemCatalog.all[idx];
                        for (int i = 0; i <= player.memberCount - 1; i++) {
                            CharacterData character = (CharacterData) ((PartyState) player).members[i];
                            character.hp = character.baseStats[5];
                            character.mp = character.maxMp;
                            ((PartyState) player).members[i].applyItem(now_item);
                        }
                        player.removeItem(idx);
                        enterState(true);
                        menuType = 9;
                        statusMessage = "物品全体使用成功";
                    }
                }
                    break;
                }
            }
                break;
            case 1:
                if (entries[selIndex].price != 0) {
                    setState(MODE_SELL, true);
                } else {
                    statusMessage = "不允许出售,价格为0";
                    setState(MODE_CONFIRM, true);
                }
                break;
            case 2:
                setState(MODE_DETAIL, true);

                break;
            case 3:

                int num = 0;
                // num is the last decimal digit of the id, for any id. Only ids ending in an even
                // digit can be merged, and merging turns id into id + 1. Id 24 becomes 25, and id
                // 23 is rejected.
                if (entries[selIndex].id > 99) {
                    num = entries[selIndex].id % 10;
                } else if (entries[selIndex].id > 9) {
                    num = entries[selIndex].id % 10;
                } else {
                    num = entries[selIndex].id;
                }
                if (num != 0 && num != 2 && num != 4 && num != 6 && num != 8) {
                    statusMessage = unusableText;
                    setState(MODE_CONFIRM, true);
                } else {
                    lastCost = GameUtil.mergeCost;
                    // The cost is taken only when the player can pay it in full. The material is
                    // removed before the merged item is added.
                    if (lastCost <= player.money) {
                        player.money -= lastCost;
                        player.removeMaterial(entries[selIndex].id);
                        player.addItem(entries[selIndex].id + 1);
                        enterState(true);
                        statusMessage = soldText;
                        setState(MODE_CONFIRM, true);
                    } else {
                        statusMessage = notEnoughText;
                        setState(MODE_CONFIRM, true);
                    }
                }
                break;


            }
        }
        if (GameCanvas.isSoftLeft()) {
            menuType = MODE_BROWSE;
        }

    }

    private void renderSubMenu(Graphics g) {
        renderBrowse(g);
        // When drawn beneath the target list, menuType is 3, so only the browse view shows under
        // the member names.
        if (menuType != MODE_TARGET_SELECT) {
            drawSubMenu(g, descLines, subCursor);
        }

    }

    private void updateTargetSelect() {
        if (GameCanvas.isPressed(1)) {
            charIndex--;
        }
        if (GameCanvas.isPressed(16)) {
            charIndex++;
        }
        // Clamped after every key, so the index stays within the party even when several keys are
        // pressed in one frame.
        charIndex = clampBetween(charIndex, 0, player.memberCount - 1);
        if (GameCanvas.isSoftLeft()) {
            menuType = MODE_SUBMENU;
        }
        if (GameCanvas.isConfirm()) {
            // Item tabs use the item. The equipment tab, scrollPos 0, equips it. Either way the
            // result screen follows.
            if (isSubTab()) {
                useItemOnCharacter();
            } else {
                equipItem();
            }
            menuType = 9;
            busy2 = false;
        }
    }

    private void renderTargetSelect(Graphics g) {
        renderSubMenu(g);
        String[] name = new String[player.memberCount];
        for (int i = 0; i < name.length; i++) {
            name[i] = ((ItemDef) ((PartyState) player).members[i]).name;
        }
        drawOptionMenu(g, name, charIndex);
    }

    private void useItemOnCharacter() {
        int idx = entries[selIndex].id;
        ItemCatalog now_item = ItemCatalog.all[idx];
        // Every party member is restored to full hp and mp before the item is applied to the
        // chosen member.
        for (int i = 0; i < ((PartyState) player).members.length; i++) {
            CharacterData now_character = (CharacterData) ((PartyState) player).members[i];
            now_character.hp = now_character.baseStats[5];
            now_character.mp = now_character.maxMp;
        }
        CharacterData character = (CharacterData) ((PartyState) player).members[charIndex];
        int re = ((PartyState) player).members[charIndex].applyItem(now_item);
        if (entries[selIndex].type == 0) {

            // For type 0 items, the item is consumed only when applyItem returns 0. Other codes
            // only set a message or leave the previous one.
            switch (re) {
            case 0:
                player.removeItem(idx);
                enterState(true);
                statusMessage = "物品使用成功";
                break;
            case 4:
                statusMessage = "角色死亡无法使用";
                break;
            default:
                break;

            }
        } else if (entries[selIndex].type == 1) {
            switch (re) {
            case 0: {
                StringBuffer sb = new StringBuffer();
                short[] arr = new short[2];
                // The event payload is a member index and a skill id. The skill id equals the item
                // id, indexing Skill.all.
                arr[0] = (short) selectedMenuIndex;
                arr[1] = (short) (now_item.id + 0);
                // The known-skill check uses the member at selectedMenuIndex, while applyItem
                // above used charIndex.
                if (GameUtil.contains(
                        (short) now_item.id,
                        ((PartyState) player).members[selectedMenuIndex].skills)) {
                    sb.append("已经学会此技能");
                    statusMessage = sb.toString();
                } else {
                    handleEvent(16, arr);
                    sb.append("学会");
                    sb.append(((ItemDef) Skill.all[now_item.id + 0]).name);
                    statusMessage = sb.toString();
                    player.removeItem(idx);
                }
                enterState(true);

            }
                break;
            case 1:
                statusMessage = "技能等级过低";
                break;
            case 2:
                statusMessage = "已领悟该技能";
                break;
            case 3:
                statusMessage = "生涩无法领悟";
                break;
            case 4:
                statusMessage = "死亡无法使用";
                break;
            // Code 5 also consumes the item and names the member at charIndex as the learner.
            case 5: {
                StringBuffer sb2 = new StringBuffer();
                sb2.append(((ItemDef) ((PartyState) player).members[charIndex]).name);
                sb2.append("领悟");
                sb2.append(((ItemDef) Skill.all[now_item.id + 0]).name);
                statusMessage = sb2.toString();
                player.removeItem(idx);
                enterState(true);
            }
                break;
            }
        }
        // Always ends on result screen 9, whose confirm or soft-left reloads tab 0 from the start.
        menuType = 9;
    }

    private void equipItem() {
        int idx = entries[selIndex].id;
        ItemDef2 item = ItemDef2.all[idx];
        CharacterData ch = (CharacterData) ((PartyState) player).members[charIndex];

        // An ownerId of 4 allows any character and a requiredGender of 2 allows either gender. All
        // three conditions must hold to equip.
        if (item.requiredLevel > ch.level
                || !(item.requiredGender == 2 || item.requiredGender == ch.gender)
                || !(item.ownerId == 4 || item.ownerId == ch.id)) {

            // Only one reason is shown when several fail. Ownership is checked first, then gender,
            // then level.
            if (item.ownerId != 4 && item.ownerId != ch.id) {
                statusMessage = EQUIP_ERRORS[2]; // "专属物品！";
            } else if (item.requiredGender != 2 && item.requiredGender != ch.gender) {
                statusMessage = EQUIP_ERRORS[1]; // "角色性别不对！";
            } else if (item.requiredLevel > ch.level) {
                statusMessage = EQUIP_ERRORS[0]; // "角色级别不够！";
            }
            menuType = 9;

        } else {
            ch.equip(entries[selIndex].type, entries[selIndex].id);
            statusMessage = "装备成功！";

            menuType = 9;
        }
    }

    /**
     * 装备所选的物品
     */
    private void equipFromList() {
        // pendingList holds Integer positions into entries, not item ids. The item is always
        // equipped on characters[0].
        int pos = ((Integer) pendingList.elementAt(cursorIndex)).intValue();

        int idx = entries[pos].id;
        ItemDef2 item = ItemDef2.all[idx];
        CharacterData ch = characters[0];

        if (item.requiredLevel > ch.level
                || !(item.requiredGender == 2 || item.requiredGender == ch.gender)
                || !(item.ownerId == 4 || item.ownerId == ch.id)) {

            if (item.ownerId != 4 && item.ownerId != ch.id) {
                statusMessage = EQUIP_ERRORS[2]; // "专属物品！";
            } else if (item.requiredGender != 2 && item.requiredGender != ch.gender) {
                statusMessage = EQUIP_ERRORS[1]; // "角色性别不对！";
            } else if (item.requiredLevel > ch.level) {
                statusMessage = EQUIP_ERRORS[0]; // "角色级别不够！";
            }
            uiState2 = 4;

        } else {
            extractIds(adSprites);
            statusMessage = "装备成功！";

            characters[0].equip(item.type, idx);
            uiState2 = 4;
        }

    }

    /**
     * Slots whose entry is null are left as 0 in the returned array. Its length always equals the
     * input length.
     */
    public short[] extractIds(ItemStats[] list) {
        short[] ids = new short[list.length];
        for (int i = 0; i < ids.length; i++) {
            if (list[i] != null) {
                ids[i] = (short) list[i].id;
            }
        }
        return ids;
    }

}
