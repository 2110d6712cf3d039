import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main game loop object. Each tick dispatches on the static state, reads input and draws to a
 * fixed 176x208 screen, so 88 and 104 are the centre coordinates used below.
 */
public class GameScreen implements Runnable {

    public MenuItem[] panels;
    public static int counter = 0;
    public static String lvQualifierName = "装备升级";
    public static int chapter = 0;
    public static GameCanvas screen;
    public static Graphics graphics;
    public MIDlet midlet;
    private Background soundManager;
    public static boolean[] slotFlags;
    private Dialog dialog;
    public int capacity;
    private PartyMember[] effects;
    private CharacterData[] cells;
    public static Player player;
    private BattleScreen battle;
    public ItemDef2[] adSprites;
    public ItemCatalog[] sprites;
    public Skill[] skills;
    public int level = 0;
    public static CharacterStats gameData;
    public static short stageNo = 3;
    public static short costSum;
    public static int coins2 = 0;
    public static byte saveSlot = 0;
    public byte saveFlag = 0;
    public static boolean combatEntered = false;
    public static boolean pendingReturn = false;
    boolean ready;
    boolean animate;
    private static boolean initialized = false;
    public static boolean enabled2 = true;
    private static int animFrame2 = 0;
    public static int state = 0;                   // 状态
    public static int dialogType = 1;
    public static String loadingTip = "";
    int levelIndex;
    int listCapacity;
    StageTable levelData;
    public boolean hasMessage;
    public int listOffset;
    String[] resourceNames;
    private static int lastKeyState = -1;
    private int loadMode;
    public static boolean paused = false;
    private int bottomOffset;
    private final int baseWidth;
    private final int gridRows;
    private final int maxItems;
    private int menuCursor;
    private int blinkTick;
    private final int itemHeight;
    private int menuRow;
    private int menuCol;
    /**
     * Menu choices are picked as choiceTable[4 - menuCol]. With menuCol at 4, as the main-menu
     * page sets it, index 0 gives 0, which starts a new game; a value of 1 loads a record.
     */
    public static final byte[] choiceTable = new byte[] { 0, 1, 2, 3, 5 };
    String[] aboutLines;
    private int listY;
    private int scrollLimit;
    String[] helpLines;
    private Image bgImage;
    private Image backImage;
    public int frameTick;
    public final int lineWidth;
    public int offsetX;
    public static int bannerY = 130;
    private String message2;
    int savedX;
    int savedY;
    /**
     * Indexed by GameUtil.levelIds[...] - 1, so a level id of 1, 2 or 3 picks one of these three
     * paths; any other id is out of range.
     */
    public static String[] backgroundPaths = new String[] { "/zddt1.png", "/zddt2.png", "/zddt3.png" };
    public String currentBackground;
    public static int[] idData = null;
    public static int[] adData = null;
    public static int[] sdData = null;
    public static int[] mdData = null;
    private boolean busy;
    public static int frameCounter = 0;
    public int highlight2;
    public static int drawX2 = 0;
    public int offsetX2;
    public int cost;
    public int columnIndex;
    public int gridY;
    public static int drawY;
    public int choiceIndex;
    public static int category2;
    public int formationIndex;
    public int offsetY;
    public int selection;
    private int cursorX2;
    private String message3;
    private int cursorY2;
    private final int gridCols;
    private final int cellSize;
    private final int maxWaves;
    public static int animFrame;
    public static boolean inSaveMenu = false;
    private int pendingLevel;
    public static short budget = 5;
    public final int maxLevel;
    private Image bannerImage;
    private Image iconImage;
    public static int scrollX = 0;
    public static int scrollY = 0;
    private boolean exitRequested;
    public boolean isPaused;
    public static Image panelImage;
    public static Image background;
    public static Image loadingBar;
    public static Image loadingBarCap;

    /**
     * One tick of the state machine. Pressed keys are latched before the switch and released after
     * it, except in state 12, so every isPressed check in between sees the same snapshot.
     */
    private void updateState4() {
        if(state != 12) {
            GameCanvas canvas = screen;
            GameCanvas.latchPressed();
        }
        // Advances every tick, whatever the state.
        animFrame++;
        switch(state) {
        case 0:
            updateIntro();
            break;

        case 1:
            runLoadStep(animFrame2);
            break;

        case 2:
            runAction(levelIndex, animFrame2);
            break;

        case 3:                            // 进入游戏
            Config.party = player;
            for (int i = 0; i < player.count; i++) {
                Config.currentMember = (CharacterData) ((PartyState) player).members[i];
            }
            soundManager.refresh(true);
            soundManager.update();
            // Blanks the whole screen behind the scene while paused is set; startNewGame sets it.
            if (paused) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
            }
            // While paused or exiting, the dialog is made inactive and only drawn. No keys are
            // handled on this branch.
            if (isPaused || exitRequested) {
                dialog.setActive(false);
                drawMenu(graphics);
                if (Config.flagA) {
                    if (!Config.flagB) {
                        drawEventScene(graphics);
                    }else {
                        drawEventPanel(graphics);
                    }
                } else {
                    drawScene(graphics);
                }
                drawMessage();
            } else {
                dialog.update();
                dialog.setActive(true);
                drawMessage();
                // A pending event leaves through screen 15 and breaks at once, so no key is
                // handled on this frame. The flag is cleared after the switch.
                if (Config.pending) {             // 状态转换
                    enterScreen(15);
                    Config.pending = false;
                    break;
                }
                if (busy) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                }
                // Key mask 128 adds 14000 points to every party member on each press.
                if(GameCanvas.isPressed(128)) {
                    for(int i = 0; i < player.count; i++) {
                        ((PartyState) player).members[i].points += 14000;
                    }

                }
                if(GameCanvas.isPressed(8192)) {

                    prepareSubMenu();

                    GameCanvas.useLegacyKeys = false;
                    setScreen(2, true);
                }
                // The system menu images load on first use and are kept for later openings.
                if(GameCanvas.isPressed(4096)) {
                    if(bannerImage == null) {
                        bannerImage = GameUtil.loadImage("/sysMenuBg.png");
                    }
                    if(iconImage == null) {
                        iconImage = GameUtil.loadImage("/sysMenuMsg.png");
                    }
                    GameCanvas.useLegacyKeys = false;
                    setScreen(1, true);
                }
                if(GameCanvas.isPressed(32)) {
                    initText();

                }
                if(GameCanvas.isPressed(8)) {

                    triggerPending();
                }
            }
            break;

        case 5:
            // Steps 1 to 7 draw a 7-step bar; from step 8 on only the work below runs. A new
            // random hint is chosen once, at step 1.
            if(animFrame2 < 8) {
                if(animFrame2 == 1) {

                    loadingTip = GameUtil.hints[GameUtil.randomInt(0, GameUtil.hints.length - 1)];
                }
                drawLoadingScreen(animFrame2, 7);
            }


            switch(animFrame2) {
            case 1:
                GameUtil.preload(1);
                break;

            case 2:                         // 加载角色信息
                levelData = new StageTable(level);
                PartyMember.cache = loadMembers(GameUtil.loadMemberData(((PartyState) levelData).count, true));
                break;

            case 3:                         // 关卡队伍复制
                // Each stage member is a copy of the cached template, so battle changes never
                // touch PartyMember.cache.
                for(int i = 0; i < ((PartyState) levelData).count.length; i++) {
                    ((PartyState) levelData).members[i] = (PartyMember)PartyMember.cache[((PartyState) levelData).count[i]].copy();
                }
                break;

            case 5:                         // 战斗框
                battle = new BattleScreen(this, player, levelData, 0, 0, 0, false, effects, skills, sprites);
                // A level id of 2 picks backgroundPaths[1], "/zddt2.png".
                currentBackground = backgroundPaths[GameUtil.levelIds[levelIndex] - 1];     // 战斗背景
                battle.background = GameUtil.loadBackground(0, currentBackground);
                
                break;

            case 6:
                battle.load();
                break;

            case 7:
                battle.layout();
                battle.init();
                break;

            case 8:
                releaseLoadingImages();         // 释放加载图片
                battle.start();
                break;

            case 9:
                int battleResult = battle.battleResult;
                // Each 30 coins are spent to move stageNo up by one, for example 45 becomes 15 and
                // the stage number rises by one. Below 30 nothing changes.
                if (coins2 >=30) {
                    coins2 -= 30;
                    stageNo++;
                }
                enterStage(4);
                battle = null;
                levelData = null;
                // A battleResult of 1 goes to screen 1; any other result returns to screen 3.
                if(battleResult == 1) {
                    enterScreen(1);
                } else {
                    enterScreen(3);
                }
                break;
            }
            break;

        case 8:
            updateMode();
            renderMode();
            break;

        case 9:
            updateState2();
            // If updateState2 switched to state 3 on frame 27, the state is forced back to 9.
            if (frameCounter == 27 && state == 3) {
                state = 9;
            }
            break;
        case 13:
            drawSplash();
            break;

        case 14:
            drawMusicPrompt();
            break;

        case 15:
            // Steps 1 and 3 fill the screen white and steps 2 and 4 redraw the scene, giving two
            // white flashes before the battle screen 5.
            switch(animFrame2) {
            case 1:
            case 3:
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 176, 208);
                break;

            case 2:
                paintFrame(false);
                break;

            case 4:
                paintFrame(false);
                if (Config.eventIndex != -1) {
                    dialog.labelText[Config.eventIndex].cursorY2 = false;
                }
                enterScreen(5);
                break;
            }
            break;

        case 17:
            if (dialogType == 3) {
                soundManager.refresh(true);
                paintFrame(true);
            } else if (dialogType == 13) {
                drawMenu2(graphics);
            }
            // An empty message goes straight to screen 3. The return also skips the key release at
            // the end of this tick.
            if (message3.equals("")) {
                enterScreen(3);
                return;
            }
            // The box stays up while cursorX2 counts down. Confirm or the left soft key cuts the
            // count short and enters dialogType at once.
            if (cursorX2 > 0 && !GameCanvas.isConfirm() && !GameCanvas.isSoftLeft()) {
                drawMessageBox(graphics, message3, cursorY2);
                cursorX2--;
                break;
            }
            enterScreen(dialogType);
            break;
            
        case 21:
            loadMenuImages();
            drawSlots(graphics);
            break;
            
        case 22:
            readSaveFlag();
            break;
        }
        if(state != 12) {
            GameCanvas canvas = screen;
            GameCanvas.latchReleased();
        }
        graphics.setColor(0xffff00);
    }
    
    
    
    /**
     * Shows message2 in a top banner for listOffset ticks. The offset drops by one per tick and
     * the banner hides at 0 or below.
     */
    private void drawMessage() {
        if(hasMessage) {
            listOffset--;
            drawPanel(graphics, panelImage, 0, 0, 176, 28);
            graphics.setColor(0xFF9933);
            drawAlignedText(graphics, message2, 88, 14, 3);
            if(listOffset <= 0)
                hasMessage = false;
        }
    }
    
    
    /**
     * Startup loading, one step per call, drawn as step/11 on the bar. Steps guarded by ready run
     * only while it is true; step 11 clears it, so a second pass skips them.
     */
    private void runLoadStep(int step) {
        
        drawLoadingScreen(step, 11);
        try {
            switch(step) {
            case 1:
                if (ready) {
                    loadResourceNames();
                }
                break;

            case 2:
                stopMenu();
                pauseMenu();
                break;

            case 3:
                releaseMenu();

                bgImage = null;
                backImage = null;
                GameUtil.pause(200);
                break;

            case 4:
                if (ready) {
                    // Dialog takes the Background instance, so it must be built second. Both need
                    // resourceNames from step 1.
                    soundManager = new Background(screen, resourceNames);
                    dialog = new Dialog(soundManager, resourceNames);
                }
                break;

            case 5:
                if (ready) {
                    cells = null;
                    sprites = null;

                    idData = loadIntArray("/id");
                    sprites = loadSprites();
                    GameUtil.pause(50);
                }
                break;

            case 6:
                if (ready) {
                    adSprites = null;

                    adSprites = loadAdSprites();
                    skills = null;

                    skills = loadSdSprites();
                    GameUtil.pause(50);
                }
                break;

            case 7:
                if (ready) {
                    mdData = (loadIntArray("/md2"));
                }
                break;
            case 8:
                if (ready) {
                    GameUtil.pause(100);
                }
                break;

            case 9:
                loadImages2();
                loadSkillImages();
                break;

            case 10:
                loadStageImages(-1, -1);
                break;

            case 11:
                ready = false;

                enterScreen(13);
                bottomOffset = 1;

                releaseLoadingImages();
                break;

            }
        } catch(Exception exception) {
        }
    }

    private void pauseMenu() {
        if(soundManager != null) {
            soundManager.active = true;
            soundManager.reset(true);
        }
    }

    private static void disableSound() {
        enabled2 = false;
    }

    private Player loadPlayer() {
        return gameData.createPlayer();
    }

    private CharacterData[] loadCells() {
        return gameData.createCells();
    }

    private ItemCatalog[] loadSprites() {
        return gameData.createItems();
    }

    private ItemDef2[] loadAdSprites() {
        adData = loadIntArray("/ad1");
        return gameData.createAdItems();
    }

    private Skill[] loadSdSprites() {
        sdData = loadIntArray("/sd1");
        return gameData.createSkills();
    }


    private void releaseMenu() {
        if(dialog != null) {
            dialog.release();
        }
    }

    private void stopMenu() {
        if(dialog != null) {
            dialog.stop();
        }
    }

    // 加载中界面开始
    private void loadLoadingImages() {
        // Reloads when either reference is null; releaseLoadingImages clears both.
        if(loadingBar == null || loadingBarCap == null) {
            loadingBar = GameUtil.loadImage("/jm26.png");
        }
    }

    private void releaseLoadingImages() {
        loadingBar = null;
        loadingBarCap = null;
    }

    /**
     * Draws a loading frame; step over total sets the bar width. Each call also clears
     * Config.flagA.
     */
    private void drawLoadingScreen(int step, int total) {
        graphics.setColor(0);


        graphics.fillRect(0, 0, 176, 208);

        // The clip is widened well beyond the screen so the bar images drawn at negative x are not
        // cut by an older clip.
        graphics.setClip(-240, -320, 480, 640);
        Config.flagA=false;
        loadLoadingImages();

        // With a 20-pixel bar image this gives ((208 + 20) >> 1) + 45 = 159.
        int textY = ((208 + loadingBar.getHeight()) >> 1) + 45;

        if (loadingTip != null) {
            graphics.setColor(0xFFFF66);

            drawAlignedText(graphics, "正在加载资源...", 88, textY, 18);

            // Width 166 leaves a 5-pixel margin on each side. Line i is drawn at y = 30 + i * 20,
            // so the fourth line sits at 90.
            String[] wrapped = GameUtil.wrapText(loadingTip, 166);
            graphics.drawString("小提示", 5, 10, 0);
            for(int i = 0; i < wrapped.length; i++) {
                drawAlignedText(graphics, wrapped[i], 5, 30 + i * 20, 20);
            }
        }

        int boxX = 88 - (loadingBar.getWidth() >> 1);
        int boxY = 104 - (loadingBar.getHeight() >> 1);

        
        int fullWidth = 176;
        int barHeight = loadingBar.getHeight();

        int progressWidth = (176 * step) / total;
        // Step 3 of 11 gives 176 * 3 / 11 = 48 pixels. Integer division rounds down, and the check
        // below pins the last step to the full 176.
        int barWidth = (176 * step) / total;
        if (step >= total) {
            barWidth = 176;
        }


        // Both copies share one y, the bar's height above the bottom edge. The first ends at
        // barWidth and the second starts there.
        drawAlignedImage(graphics, loadingBar, 0, 0, loadingBar.getWidth(), loadingBar.getHeight(), 0,
                barWidth - loadingBar.getWidth(), 208 - loadingBar.getHeight(), 0);
        drawAlignedImage(graphics, loadingBar, 0, 0, loadingBar.getWidth(), loadingBar.getHeight(), 0x0B4, barWidth,
                208 - loadingBar.getHeight(), 0);




        pushClip(graphics, boxX, boxY, barWidth, barHeight);
        popClip(graphics);
    }

    // 加载中界面结束
    private void loadResourceNames() {
        // The resource holds a signed short count followed by that many readUTF strings. A failure
        // prints the trace and keeps the old names.
        try {
            DataInputStream dataInputStream = new DataInputStream("/z".getClass()
                    .getResourceAsStream("/z"));
            short count = dataInputStream.readShort();
            resourceNames = new String[count];
            for(int i = 0; i < count; i++) {
                resourceNames[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
            dataInputStream = null;
        } catch(Exception exception1) {
            exception1.printStackTrace();
        }
    }

    /**
     * Level loading in 11 steps, drawn as step/11. Step 10 does nothing, so the bar pauses for one
     * tick before step 11 switches screens.
     */
    private void runAction(int stage, int step) {
        drawLoadingScreen(step, 11);
        try {
            switch(step) {
            case 1:
                releaseSkillImages();
                break;

            case 2:
                // A loadMode of 0 resets, 1 loads pendingLevel. Setting -1 afterwards keeps a
                // later pass from reloading.
                if(loadMode == 0) {
                    resetGame();
                } else if(loadMode == 1) {
                    loadRecord(pendingLevel);
                    // Record 5 is used once: pendingLevel drops back to 1 and pendingReturn is
                    // cleared.
                    if (pendingLevel == 5) {
                        pendingLevel = 1;

                        pendingReturn = false;
                    }
                }
                loadMode = -1;
                break;

            case 3:
                dialog.release();
                dialog.stop();

                gcAndPause();
                break;

            case 4:
                graphics.setColor(0xFF0000);
                soundManager.reset(true);
                gcAndPause();
                break;

            case 5:
                soundManager.load("/m", stage);
                gcAndPause();
                break;

            case 6:
                soundManager.init(true);
                gcAndPause();
                break;
            case 7:
                // The animate flag applies to this one load only and is cleared straight after.
                dialog.loadData("/a", animate);
                animate = false;
                dialog.loadScene("/s", stage);
                Config.soundManager.posX = GameUtil.startX;
                Config.soundManager.posY = GameUtil.startY;
                gcAndPause();
                break;

            case 8:
                // Reduces the facing to 0..7, so a stored 10 becomes 2.
                Config.soundManager.setFacing(Config.soundManager.facing % 8, false);
                Config.soundManager.animTick = 0;
                Config.frameIndex = 0;
                break;

            case 9:
                dialog.prepare();
                dialog.begin();
                Config.soundManager.reset();
                syncLevelSelection();
                break;

            case 11:
                // Screen 3 is entered first, then the screen listed for this stage in
                // GameUtil.screenIds.
                enterScreen(3);
                releaseLoadingImages();
                enterScreen(GameUtil.screenIds[stage]);
                break;
            default:
                break;
            }
        } catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Rebuilds the follow chain after a level loads; it does nothing in the default scene. The
     * first party id stays leader and the rest are sorted ascending, so [4, 7, 2, 5] becomes [4,
     * 2, 5, 7].
     */
    private void syncLevelSelection() {
        if(GameUtil.isSame(dialog.sceneId, GameUtil.defaultSceneId)) {
            return;
        }
        Config prev = null;
        short[] order = new short[player.count];
        GameUtil.arrayCopy(((PartyState) (player)).count, 0, order, 0, order.length);
        // 第一个成员位置不变，其余按编号升序排列
        for(int i = 1; i < player.count - 1; i++) {
            for(int j = i + 1; j < player.count; j++) {
                if(order[i] > order[j]) {
                    short tmp = order[i];
                    order[i] = order[j];
                    order[j] = tmp;
                }
            }

        }
        // Each actor follows the one before it and all are marked inParty. The leader's own leader
        // is cleared at the end.
        for(int i = 0; i < order.length; i++) {
            if(i == 0) {
                Config.soundManager = Config.actors[order[i]];
                prev = Config.soundManager;
            } else {
                Config.actors[order[i]].follow(prev);
                prev = Config.actors[order[i]];
            }
            prev.inParty = true;
        }

        Config.soundManager.leader = null;
    }

    /**
     * Runs after heavy load steps, adding 200 ms each. An InterruptedException is caught by
     * runAction's handler.
     */
    private void gcAndPause() throws InterruptedException {
        System.gc();
        Thread.sleep(200L);
    }

    private void onIdle() {}

        private void drawSplash() {
            // Draws to the canvas back buffer rather than the shared graphics field.
            Graphics g = screen.backGraphics;
            g.setColor(0x000000);
            g.fillRect(0, 0, 176, 208);
            updateMenu();
            drawMenu2(g);
        }


    private void startNewGame() {
        loadMode = 0;
        enterScreen(2);
        helpLines = null;
        aboutLines = null;
        // A new game starts paused, which blanks the screen behind the scene, and with budget set
        // to 0.
        paused = true;
        budget=0;
    }

    private void startContinue() {
        loadMode = 1;
        enterScreen(2);
        helpLines = null;
        aboutLines = null;
    }


    private void updateMenu() {
        // bottomOffset picks the menu page. drawMenu2 switches on the same numbers, so a page must
        // be added to both.
        switch(bottomOffset) {
                    case 1:
                        updateSplashMenu();
                        break;
                    case 2:
                        handleMenuInput();
                        break;

                    case 3:
                        updateTargetSelect();
                        break;
                    case 4:
                        handleLinkInput();
                        break;
                    case 5:
                        handleMenuSelect();
                        break;
                    case 6:
                        updateMainMenu2();
                        break;
                    case 7:
                        updateConfirm2();
                        break;
                    case 8:
                        updateInfo();
                        break;

        }
    }


    private void drawMenu2(Graphics g) {
        switch(bottomOffset) {
            case 1:
                drawSplashPanel(g);
                break;
            case 2:
                drawDialogText(g);
                break;
    	    case 3:
    	        drawTitlePanel(g);
    	        break;
            case 4:
                drawBackdrop(g);
                break;
            case 5:
                drawPendingNotice(g);
                break;
            case 6:
                drawMainMenu(g);
                break;
            case 7:
                drawPanel(g,panelImage,0,0,176,208);
                drawFrame(g,0,0,176,208,11);
                // Page 7 is the paid unlock offer handled by updateConfirm2.
                drawWrappedTextColored(g, "立刻开启女生版！赠神秘礼物！发送2条短信秘籍，只需4元，2元/条，不含通讯费。|客服电话：|000-00000000",0,0,176,
                        208,11,0xFFFF66);
                break;
            case 8:
                drawInfo();
                break;

        }
    }

    /**
     * Always change pages through here so each page's text and scroll range are set up on entry.
     */
    private void setMenuState(int page) {
        bottomOffset = page;
        prepareMenuText(page);
    }

    private void prepareMenuText(int page) {
        switch(page) {
        case 3:
            if(helpLines == null) {
                helpLines = GameUtil.wrapText("【操作说明】|方向键上（或2键）：菜单指令向上/角色向上移动|方向键下（或8键）：菜单指令向下/角色向下移动|方向键左（或4键）：菜单指令向左/角色向左移动|方向键右（或6键）：菜单指令向右/角色向右移动|方向键中（或5键）：确定/对话/开启宝箱|7键：剧情提示|9键：开启腾云术|左软键：确定/游戏中调出系统菜单|右软键：返回/游戏中调出角色属性菜单",

                        146);

            }
            // Up to 8 lines fit on screen and the list stays at 15. Longer lists can scroll to -(n
            // - 2) * 30, for example -240 for 10 lines.
            if(helpLines.length - 8 <= 0)
                scrollLimit = 15;
            else
                scrollLimit = -(helpLines.length - 2) * 30;
            listY = 15;
            break;

        case 4:
            String menuTitle = "《苍生诀》|　|示例工作室出品|　|客服电话|　|000-00000000";
            if(aboutLines == null) {
                aboutLines = GameUtil.wrapText(menuTitle, 146);
            }
            if(aboutLines.length - 8 <= 0)
                scrollLimit = 15;
            else
                scrollLimit = -(aboutLines.length - 2) * 30;
            listY = 15;
            break;

        case 2:
                // Sets menuCol to 4, so choiceTable[4 - menuCol] reads index 0.
                menuCol = 4;
                break;
        }
    }

    public void updateMainMenu2(){
        // The two cursor keys toggle menuCursor between 0 and 1, wrapping at either end.
        if (GameCanvas.isPressed(16)) {
            if(menuCursor==1){
                menuCursor--;
            }else{
                menuCursor++;
            }
        }
        if (GameCanvas.isPressed(1)) {

            if(menuCursor==0){
                menuCursor++;
            }else{
                menuCursor--;
            }
        }
        if (GameCanvas.isSoftLeft())
            setMenuState(2);
        if (GameCanvas.isConfirm()) {
            // Slot 1 needs saveFlag set to 1; without it, confirm opens the unlock page 7.
            if (saveFlag==1 || menuCursor!=1) {
                saveSlot = (byte) menuCursor;
                    if (choiceTable[4 - menuCol] == 0) {
                        cells = loadCells();
                        player = loadPlayer();
                        startNewGame();

                        loadRecord(6);
                    }
                    // Loads records 6 and 4, then goes to screen 21 unless a return is pending. A
                    // pending return resumes through record 5.
                    if (choiceTable[4 - menuCol] == 1) {

                        cells = loadCells();
                        player = loadPlayer();
                        inSaveMenu = false;



                        loadRecord(6);
                        loadRecord(4);

                        if (!pendingReturn) {
                            enterScreen(21);

                        } else {

                            pendingLevel = 5;
                            pendingReturn = false;
                            startContinue();
                        }

                    }
            }else{
                setMenuState(7);
            }

        }
    }



    public void updateConfirm2() {
        if(GameCanvas.isConfirm()){
            // Both sends run before the result is checked, so the second is tried even when the
            // first fails. Only when both succeed is saveFlag set and saved. Either way page 8
            // follows, and any key there goes back to page 2.
            boolean sms = GameUtil.sendSms(30);
            boolean sms2 = GameUtil.sendSms(30);
            if (sms&&sms2) {
                saveFlag=1;
                updateInfoSave();
                showMessage("女生版已开启", 5,20);
                setMenuState(8);
            }else{
                showMessage("短信发送失败",5,20);
                setMenuState(8);
            }
        }
        if (GameCanvas.isSoftLeft()) {
            setMenuState(6);
        }
    }


    public void updateInfo() {
        if (GameCanvas.isAnyPressed()){
            setMenuState(2);

        }
    }


    private void updateSplashMenu() {
            if(GameCanvas.isAnyPressed()) {
                setMenuState(2);
            }

    }

        private void drawSplashPanel(Graphics g) {

            g.setClip(0, 0, 176, 208);
            drawAlignedImage(g, background, 0, 0, background.getWidth(),
                    background.getHeight(), 0,
                    (176 - background.getWidth()) / 2,
                    (208 - background.getHeight()) / 2, 0);
            // The first cycle shows the prompt for 6 ticks. After that it alternates 5 ticks
            // hidden and 5 shown, since blinkTick wraps from 11 back to 1.
            if(this.blinkTick++ > 5) {
                if(this.blinkTick > 10) {
                    this.blinkTick = 1;
                }
                return;
            }
            g.setColor(0xFFFF66);
            drawAlignedText(g,"任意键继续", 88, 138, 18);
        }




}
