/*
 * Runs the whole game from one thread: run calls updateFrame about every 80 ms, updateFrame
 * dispatches on the static state, and the result is drawn into display.backGraphics and flushed.
 * changeState is the single way states change. It records returnState, resets stateTicks and does
 * per-state setup, so loading states advance one step per frame by reading stateTicks. Map play
 * (state 3) opens side screens through setScreen (state 8, picked by screenId) and the script
 * runner (state 9). The scripted story drives handleEvent, which sets frameCounter for
 * updateScript to act on each frame. Progress is stored in one of two record stores chosen by
 * saveSlot, with slot records 1 to 3 or 5, shared state in record 4 and slot levels in record 6.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameScreen implements Runnable {
    /**
     * Three scene actors, each created and initialised in the constructor before the first frame
     * runs.
     */
    public Actor[] actors;
    /**
     * Id of the character now at the front of characters, updated by rotateCharacters.
     * checkEquipSet chooses its rule set by this value (0, 1 or 2) and writes
     * enabled[frontMemberId], so it must stay below 4.
     */
    public static int frontMemberId = 0;
    /**
     * Title and body that drawTitlePanel shows over the browse list when the inventory is in mode
     * 7.
     */
    public static String labelText = "装备升级";
    public static String upgradeHint = "升级需花费1000金钱";
    /**
     * Set by drawOptionList to the number of rows it drew. updateMenuSelection uses it as the
     * upper bound for dialogY, so the bound is whatever was drawn last.
     */
    public static int drawnOptions = 0;
    /**
     * Shared canvas created by the constructor. Every frame is drawn into its backGraphics and
     * shown by flushFrame, and the static drawing helpers also go through its drawRegion.
     */
    public static GameCanvas display;
    /**
     * Tab number kept in step with mainIndex by handleTabInput and set back to 0 when leaving the
     * pack or its result screens. drawOptionMenu reads it to choose where its list starts and how
     * many names it draws.
     */
    public static int mode = 0;
    /**
     * Gold charged by the most recent merge in updateSubMenu, copied from GameUtil.mergeCost
     * before the money check.
     */
    public int lastCost = 0;
    /**
     * Alias of display.backGraphics, filled in by initGraphics. Most instance drawing uses it
     * directly instead of a parameter, so initGraphics must run before the first frame.
     */
    public static Graphics graphics;
    public MIDlet midlet;
    /**
     * Map renderer, built once in startup step 4 from resourceNames, then reset, loaded and built
     * again on every level load and by event 37.
     */
    private Background tileMap;
    /**
     * Three flags; checkEquipSetByName clears flags[frontMemberId] when a full set matches.
     */
    public static boolean[] flags;
    /**
     * Scene manager created together with tileMap. Script events index its actors array, and its
     * mapId names the map that is loaded now.
     */
    private Dialog dialog;
    /**
     * Set to this in the constructor so other code can reach the running screen, for example when
     * updateMenuItem starts a script.
     */
    public static GameScreen instance;
    /**
     * Level of the last character painted by drawCharacterInfo or paintCharacterStatus.
     */
    public int count;
    /**
     * Set when the last equipment-set check found a full set and cleared when it did not.
     */
    public boolean dirty = false;
    /**
     * Four per-character flags recording a matched equipment set. checkEquipSet indexes them by
     * frontMemberId and checkEquipSetByName by member.id.
     */
    public boolean[] enabled;
    /**
     * Passed unchanged to every BattleScreen built in the battle loading steps.
     */
    private PartyMember[] effects;
    /**
     * Character list from gameData.createRoster, built when a game is started or continued.
     * resetGame indexes it by party position and the acupoint code by character id.
     */
    private CharacterData[] roster;
    /**
     * Current party. The title menu builds it through loadPlayer, and changeState, battles, saves
     * and nearly every menu read it.
     */
    public static Player player;
    private BattleScreen battle;
    /**
     * Equipment definitions from loadAdItems. updateTabEquip and drawEquipCandidates index it with
     * player.equipIds to read each owned item's slot type.
     */
    public ItemDef2[] equipDefs;
    /**
     * Item catalogue from loadItems in startup step 5, handed to each BattleScreen.
     */
    public ItemCatalog[] itemDefs;
    /**
     * Skill table from loadSkills in startup step 6, handed to each BattleScreen.
     */
    public Skill[] skills;
    public boolean showHint = false;
    /**
     * levels, counts and timers are scratch counters for the three equipment-set rules. Each is
     * allocated with eight entries, and both set checks clear and use the first seven.
     */
    public static int[] levels;
    public static int[] counts;
    public static int[] timers;
    /**
     * Battle id for the next StageTable. Event 31 sets it, and both battle loaders read it at
     * their second step.
     */
    public int level = 0;
    /**
     * Factory for the player, roster, items, equipment, skills and stage members; the load helpers
     * below only forward to it.
     */
    public static CharacterStats gameData;
    /**
     * Counter raised by one after a battle whenever coins2 can pay 30, and stored in the shared
     * save record. It starts at 3.
     */
    public static short stageNo = 3;
    /**
     * coins, agilityStat, hp and maxLimit are shorts, so they hold at most 32767. Any arithmetic
     * result cast back to short above that wraps to a negative number. Unlike these, coins2 is an
     * int.
     */
    public static short coins;
    public static short agilityStat;
    public static short hp;
    public static short maxLimit;
    /**
     * Int balance checked after every battle, which spends at most 30 of it. The save writes it as
     * a short, so only its low 16 bits survive a save and load.
     */
    public static int coins2 = 0;
    /**
     * Chooses the record store (game61_0 or game61_1) and, in resetGame, the starting map. Script
     * events 2 and 3 play only when their filter argument equals this value or is 2.
     */
    public static byte saveSlot = 0;
    /**
     * One byte persisted in the store named by currentName. The title menu lets menu item 1
     * through only when it is 1, and events 77 and the SMS offer set it.
     */
    public byte saveFlag = 0;
    /**
     * Card-pick page for menu entry 6, created on first use and released when the character menu
     * closes.
     */
    CardPickScreen shopDialog;
    /**
     * Index of the achievement worn as a title. The value 256 means none, because no index from 0
     * to 14 can match it and refreshAchievements tests for it.
     */
    public short equippedAchievement = 256;
    public static boolean isLoading = false;
    /**
     * readGameState raises cap to at least the first entry, 30, when a save holds a lower value.
     */
    public static final short[] levelCaps = {30, 50, 60, 99};
    public static boolean cleared = false;
    /**
     * Bought through event 40 and stored in the shared record. It gates the fly toggle on key 8
     * and the fly page of the character menu.
     */
    public static boolean flyUnlocked = false;
    public static boolean hardMode = false;
    public static short cap = levelCaps[0];
    /**
     * Loaded from the shared record. When true, each roster entry gets power and maxPower 300 as
     * the record is read.
     */
    public static boolean unlockedAll = false;
    /**
     * Level bought through event 72 (1 or 2) and read back into a script variable by event 71.
     */
    public static short armorLevel = 0;
    /**
     * Stored in the shared record. When the title menu continues with it set, record 5 is loaded
     * instead of showing the save list.
     */
    public static boolean pendingReturn = false;
    
    private final int anchorX;
    private final int anchorY;
    
    /**
     * True until startup step 11. The one-time asset steps of runLoadStep check it, so a later
     * pass through state 1 reloads only images and text.
     */
    boolean firstLoad;
    /**
     * Passed to dialog.loadData; the first level load sees true and clears it, so later loads pass
     * false.
     */
    boolean reloadSprites;
    
    private static boolean loopPaused = false;
    /**
     * Loop condition of run. Clearing it, by exitGame or by a save record that fails its checksum,
     * lets the current frame finish and then destroys the MIDlet.
     */
    public static boolean enabled2 = true;
    
    private static long lastTime = 0;
    /**
     * Frames since the last changeState. run adds one after each frame, so the first update in a
     * new state sees 1, which is why every loading switch starts at case 1.
     */
    private static int stateTicks = 0;
    /**
     * Current top-level state, dispatched by updateFrame and written only through changeState
     * apart from the frame-27 override in state 9.
     */
    public static int state = 0;
    /**
     * State that was current before the last changeState. State 17 goes back to it once its
     * message box ends.
     */
    public static int returnState = 1;
    public static boolean confirmed = false;
    /**
     * Tip text drawn by drawLoadingScreen. A new random tip is chosen on entering states 1, 2 and
     * 20 and at the first step of each battle load.
     */
    public static String loadingTip = "";
    
    /**
     * Map number that level loading uses. It starts at 3 and is replaced by event 8, event 37,
     * resetGame and readSystemData; GameUtil.screenIds and mapBackgrounds are indexed with it.
     */
    int levelIndex;
    /**
     * Map number read from the last slot record; readSystemData also copies it into levelIndex.
     */
    int stageLoaded;
    public static boolean loaded = false;
    /**
     * Stage description built at the second step of a battle load and dropped once the battle
     * result has been read.
     */
    StageTable levelData;
    
    /**
     * hasMessage, bannerTicks and bannerText hold the top banner that setMessage starts and
     * drawMessage() counts down.
     */
    public boolean hasMessage;
    public int bannerTicks;
    public String statusLine;
    
    /**
     * Resource names read from the /z resource. Background and Dialog both receive this array when
     * they are built.
     */
    String[] resourceNames;
    
    public static int selectedSlot = 0;
    private static int lastKeyState = -1;
    
    /**
     * Cleared when a save record fails its checksum.
     */
    boolean saveEnabled;
    /**
     * Pending start kind for level load step 2: 0 begins a new game, 1 loads the record named by
     * pendingLevel, and -1 does nothing. Step 2 always sets it back to -1.
     */
    private int startMode;
    /**
     * While true, drawScene and the map state paint the whole screen black. startNewGame sets it
     * and script event 51 clears it.
     */
    public static boolean paused = false;
    /**
     * Title-screen page number from 1 to 8, read by both updateTitlePage and drawTitlePage.
     */
    private int bottomOffset;
    
    
    private final int baseWidth;
    private final int panelTop;
    private final int panelWidth;
    private final int panelHeight;
    private final int maxItems;
    
    private final int itemSpacing;
    /**
     * Edition choice 0 or 1 on title page 6, starting at saveSlot. Confirming copies it into
     * saveSlot.
     */
    private int menuCursor;
    /**
     * Blink counter for the splash prompt, cycling from 1 to 11 in drawSplashPanel.
     */
    private int blinkTick;
    
    private final int itemCount;
    
    private int menuRow;
    /**
     * The two edition names drawn on title page 6 and chosen with menuCursor.
     */
    private String[] menuLabels;
    
    
    /**
     * Cover menu cursor from 0 to 4. The cover image row drawn is 4 - menuCol, and choiceTable[4 -
     * menuCol] picks the action.
     */
    private int menuCol;
    
    
    private final int itemCount2;
    
    private final int mapWidth;
    private final int mapHeight;
    private final int mapLeft;
    private final int mapTop;
    private final int mapRight;
    private final int mapBottom;
    private final int mapStep;
    
    
    final int baseIndex;
    public static final short[] rowOffsets = new short[]{0, 1, 2, 3, 5};
    /**
     * Action code for each cover row, read as choiceTable[4 - menuCol]: codes 0 and 1 open the
     * edition page, 2 help, 3 about and 5 the more-games page.
     */
    public static final byte[] choiceTable = { 0, 1, 2, 3, 5};
    
    
    String[] aboutLines;
    
	/**
	 * Top y of the help and about scroll lists and of the scrolling text of script mode 26. It
	 * moves by 12 per key on the title pages.
	 */
	private int listY;
	/**
	 * Lowest listY the help page can scroll to: 15 when there are eight lines or fewer, so nothing
	 * moves, otherwise -(lines - 2) * 30.
	 */
	private int scrollLimit;
	
	
	private final int slotCount;
	
	
	
	
	String[] helpLines;
	
	/**
	 * Soft-key images for the sound prompt, loaded on its first frame and dropped again in startup
	 * step 3.
	 */
	private Image bgImage;
	private Image backImage;
	
	/**
	 * Step of the acupoint page from 0 to 4; updateAcupoint and paintAcupoint switch on the same
	 * numbers.
	 */
	private int pendingAction;
	
	
	
	private final int cardWidth;
    private final int cardHeight;
    private final int gapX;
    private final int gapY;
	
	private final int  frameLimit;
	
	/**
	 * Lowest budget with which tryBreakthrough will try to open a point.
	 */
	public int minCost;
	/**
	 * Outcome of tryBreakthrough: 1 opened, 2 budget too low and 3 tried but no point could be
	 * opened. paintAcupoint and updateAcupoint pick their result views by it.
	 */
	public int purchaseResult;
	
	/**
	 * SMS outcome shown on the acupoint page: 0 none, 1 success and 2 failure. Any key clears it
	 * back to 0.
	 */
	public int offsetX2;
	/**
	 * Selected acupoint from 0 to 5, static and shared by the grid, the marquee and
	 * tryBreakthrough as the row of GameUtil.skillTable.
	 */
	public static int frame = 0;
	public final int capacity;
	
	/**
	 * Id of the character last painted by paintCharacterStatus. tryBreakthrough uses it as the
	 * roster index.
	 */
	public int activeRole;
	public static String confirmText = "确认冲穴？";
	
	public int cursorX3;
	public static int bannerY = 130;
	
	private String[] menuTitles;
	/**
	 * Intro progress shared by every GameScreen, since it is static.
	 */
	private static int splashStep = 0;
	/**
	 * Text of the top banner started by setMessage.
	 */
	private String bannerText;
	/**
	 * Party as shown by the character pages, rebuilt from player.members when a page is entered
	 * fresh. rotateCharacters reorders it, and characters[0] is always the member on show.
	 */
	private CharacterData[] characters;
	
	short[] pageOffsets;
	short[] itemLevels;
	 int cursorX4;
	CharacterData dialogA;
     ItemDef2 dialogB;
     Skill dialogC;
	 int cursorX5;
	/**
	 * Six flags written and read as part of each slot record and cleared by resetGame.
	 */
	private boolean[] stageCleared;
	
	/**
	 * Battle backgrounds, indexed by GameUtil.mapBackgrounds[levelIndex] - 1, so those values must
	 * be 1 to 3.
	 */
	public static String[] backgroundPaths = new String[] {"/zddt1.png", "/zddt2.png", "/zddt3.png"};
	public String currentBackground;
	
	/**
	 * idData, adData, sdData and mdData are int tables read by loadIntArray during startup steps 5
	 * to 7.
	 */
	public static int[] idData = null;
	public static int[] adData = null;
	public static int[] sdData = null;
	public static int[] mdData = null;
	
	public static int[] stageOffsets = { 2, 8, 16, 24, 34, 44, 54, 62, 72,
		82, 92, 102, 112, 122, 134, 146, 160, 174, 188, 200, 214,
		228, 242, 254, 266, 278, 290, 302, 316, 330, 344, 358,
		372, 386, 400, 414, 428, 434, 440, 446, 452, 458, 464,
		470, 476, 482, 488, 496, 502, 508, 514, 520, 526, 532,
		542, 552, 562, 572, 582, 592, 602, 612, 618, 628, 638,
		652, 658, 664, 670, 676, 682, 688, 694, 700, 706, 712,
		718, 724, 730, 736, 742, 748, 758, 768, 778, 790, 802,
		816, 830 };
	
	private byte[] rawBytes;
	
	public static String[] nameList = null;
	public static String[] descList = null;
	public static String[] hintList = null;
	
	/**
	 * Set when the closing wipe of script mode 11 ends. While set, drawScene and the map state
	 * cover the frame in black; events 7 and 65 clear it.
	 */
	private boolean screenClosed;
	
	/**
	 * Characters of the current caption shown by drawLetterbox. It starts at 1 and grows by one
	 * every five caption ticks.
	 */
	private int charCount;
	
	
	
	/**
	 * The screen height is split into 11 units: with integer division 208 / 11 = 18, so the top
	 * bar is 36 px and the bottom bar 54 px.
	 */
	private static int letterboxUnits = 11;
	private static int topBarUnits = 2;
	
	private static int bottomBarUnits = 3;

	/**
	 * Script wait mode. handleEvent sets it and updateScript acts on it each frame; 0 means the
	 * script is free to advance.
	 */
	public static int frameCounter = 0;
	public static boolean muted = false;
	/**
	 * Set by event 4 from its args[5] and cleared by event 60.
	 */
	public static boolean autoMode = true;
    /**
     * walkTargetX and walkTargetY hold the end point of the last scripted walk set by events 4 and
     * 60.
     */
    public static int walkTargetX = 0;

	
	public static int walkTargetY = 0;
	
	/**
	 * Width of each side bar of the wipe. Mode 11 grows it by 6 per frame and mode 12 shrinks it,
	 * while wipeHeight moves by 7 in step.
	 */
	public int wipeWidth;
	public boolean wipeClosed;
	
	/**
	 * Frames left in the wait, balloon and hold modes of updateScript; each of those modes ends
	 * when it reaches 0.
	 */
	public static int waitTicks;
	
	/**
	 * When true, drawScene adds the black letterbox bars and the typed caption.
	 */
	public boolean letterboxShown;
	/**
	 * Cleared by drawLetterbox once the last caption line has had its scrollSpeed ticks.
	 */
	public boolean captionRunning;
	/**
	 * Frames left in the colour flash of script mode 19. Event 61 sets it to twice its argument.
	 */
	public int flashCount;
	public int captionTicks;
	/**
	 * Text lines for the letterbox caption and for the scrolling text of mode 26.
	 */
	public String[] lines;
	public int captionLine;
	public int scrollSpeed;
	/**
	 * Fill colour for the flash, picked by event 61 from red or white.
	 */
	public static int flashColor;
	
	/**
	 * When true, drawScene fills the screen with black instead of drawing the map. Event 51 sets
	 * it.
	 */
	public static boolean mapHidden = false;
	public int wipeHeight;
	
	/**
	 * Reset to 0 by event 37.
	 */
	public static int counter;
	/**
	 * Slot in Config.icons whose sprite is drawn beside a paged dialog; it is checked against the
	 * array length before use.
	 */
	public int portraitIndex;
	/**
	 * First body line on the current dialog page. Each confirm adds 2, and passing the end closes
	 * the dialog.
	 */
	public int pageStart;
	public String[] body;
	
	
	public String pageTitle;
	
	/**
	 * Number of frames the text page of script mode 13 stays up before the game returns to startup
	 * loading.
	 */
	public int maxWaves;
	/**
	 * Index into Constants.vars where a yes/no page stores its answer: 0 for confirm and 1 for the
	 * left soft key.
	 */
	public int resultVar;
	/**
	 * Index into Constants.vars that receives the battle result in script mode 18.
	 */
	public int battleResultVar;
	/**
	 * Text colour for paged dialogs; event 2 sets it to yellow.
	 */
	private int color;
	
	/**
	 * Wrapped lines for the prompt pages of script modes 7, 14, 25 and 27.
	 */
	private String[] dialogLines;
	/**
	 * When true, confirm can end a script message box before its countdown runs out.
	 */
	private boolean messageSkippable;
	
	/**
	 * Six message colours indexed by showMessage's colorIndex; every entry is the same yellow.
	 */
	private static final int[] highlightColors = {0xffff66, 0xffff66, 0xffff66, 0xffff66, 0xffff66, 0xffff66};
	/**
	 * Shared countdown and counter. It holds the frames left for the state-17 and mode-3 message
	 * boxes, and counts the battle loading steps in script mode 18.
	 */
	private int cursorX2;
	/**
	 * Text of the centred message box, set by showMessage. State 17 returns to the map at once
	 * when it is empty.
	 */
	private String message3;
	
	/**
	 * Colour of the message box text, taken from highlightColors by showMessage.
	 */
	private int messageColor;
	
	private final int buttonLeft;
	private final int buttonTop;
	private final int buttonWidth;
	private final int buttonHeight;
	private final int buttonGap;
	
	
	
	private final int hintY;
	
	private final int hintX;
	
	/**
	 * Phase of runPictureScene: 1 black pause, 2 reveal, 3 credits, 4 slow scroll; any other value
	 * ends the loop.
	 */
	private int introPhase;
	
	/**
	 * Tick counter for the current picture-scene phase. The reveal also uses it as half the height
	 * of its opening clip.
	 */
	private int phaseTicks;
	
	private final int gridCols;
	private final int gridRows2;
	private final int cellSize;
	
	public static int ticks;
	/**
	 * True while the credits text is still moving up; once it stops, the left soft key can close
	 * the scene.
	 */
	private boolean creditsScrolling;
	private final int columnCount;
	/**
	 * y of the first credits line. It starts at 208 and falls by one per frame.
	 */
	private int creditsY;
	
	private final int rowHeight;
	
	private final int frameX;
	private final int frameY;
	private final int frameW;
	
	private final int bgX;
	
	private final int bgY;
	/**
	 * y of the first line in the slow scroll. It starts at 198 and falls by one every second
	 * frame.
	 */
	private int scrollY;
	
	private final int cornerX;
	private final int cornerY;
	private final int cornerW;
	
	/**
	 * true when the three-slot menu of state 21 saves and false when it loads.
	 */
	public static boolean saveMode = false;
	/**
	 * Name of the record store that holds saveFlag.
	 */
	private String currentName;
	/**
	 * Save slot under the cursor, from 1 to 3. The value 5 asks level loading to read record 5,
	 * after which it returns to 1.
	 */
	private int pendingLevel;
	/**
	 * Whether slots 1 to 3 hold a save. checkSaves and successful saves only ever set these flags.
	 */
	private boolean[] learned;
	
	private String[] choiceLabels;
	
	private String saveTitle;
	private String loadTitle;
	
	private String noSavesText;
	/**
	 * Four bytes stored as record 6; the first three hold the leader's level at the time each slot
	 * was saved.
	 */
	private byte[] learnedIds;
	/**
	 * Count of stones, shown beside the money. Purchases, script events and forging change it, and
	 * it is written to every slot record.
	 */
	public static short budget = 5;
	
	
	
	/**
	 * Side screen shown by state 8: 1 system menu, 2 character menu, 3 shop.
	 */
	private int screenId;
	/**
	 * Screen that was shown before the last setScreen call.
	 */
	private int prevScreen;
	/**
	 * Step of the character menu: 0 page list, 1 the chosen page, 2 an SMS result over the page.
	 */
	private int learnProgress;
	
	public final int listCapacity;
    
	
	
	private final int fixedWidth;
	
	
	/**
	 * Character menu page from 0 to 8, wrapped by the list keys and read by updateMenuItem and
	 * paintPage.
	 */
	private int learnResult;
	private final int lineHeight;
	
	/**
	 * Starts true, so the page list takes input from its first frame. While false, the list only
	 * waits for a key and shows the soft-key labels.
	 */
	private boolean skipFlag;
	
	private final int slotLeft;
	private final int slotTop;
	private final int slotRight;
	private final int slotBottom;
	
	private final int hintLeft;
	private final int hintTop;
	private final int hintRight;
	private final int hintBottom;
	
	private final int panelLeft;
	private final int panelTopLimit;
	
    
	/**
	 * Rows of the current inventory tab with entryCounts beside them, rebuilt by loadTab so both
	 * arrays stay the same length.
	 */
	private ItemStats[] entries;
	
	
	private int[] entryCounts;
	
	/**
	 * Text mode chosen by initSubMode: 0 the stone help text, 1 the contact offer.
	 */
	private int subState;
	
	
	private final int gridLeft;
	
	private final int gridTop;
	
	private final int gridStep;
	
	private String[] stoneHelpLines;
	
	
	private final int gridRight;
	
	private int helpIndex;
	
	/**
	 * Wrapped lines of the SMS offer drawn by the full-screen panel on the acupoint and forge
	 * pages.
	 */
	private String[] infoLines;
	/**
	 * Result text after an SMS purchase, drawn by drawMessage(Graphics).
	 */
	private String infoName;
	
	/**
	 * Set after a successful SMS purchase of stones. When it is set, confirming in the settings
	 * screen writes the shared record and clears it.
	 */
	private boolean dirtyFlag;
	
	
	private final int cellLeft;
	private final int cellTop;
	private final int cellRight;
	private final int cellBottom;
	
	
	/**
	 * Inventory tab: 0 equipment, then 1, 2 and 3 for items of types 1, 0 and 2.
	 */
	private int mainIndex;
	/**
	 * Inventory mode, one of the MODE_ constants or 7 (upgrade hint), 8 (sale result) or 9 (use
	 * result). It is static, so drawOptionMenu can read it.
	 */
	private static int tempIndex;
	/**
	 * Mode before the last setState, so the sub screens can return with setState(prevState,
	 * false).
	 */
	private int prevState;
	
	private final int menuX;
	private final int menuY;
	private final int menuWidth;
	private final int menuHeight;
	private final int menuGap;
	private final int menuRowH;
	private final int menuColW;
	private final int menuColH;
	private final int menuPad;
	
	private String soldText;
	/**
	 * Selected row in entries; firstVisible and lastVisible frame the rows drawn around it.
	 */
	private int selIndex;
	
	/**
	 * Index of the last row in a fresh window, so a window shows at most four rows.
	 */
	private int maxLastVisible;
	
	
	/**
	 * Four 16-px tab icons of the pack page, loaded by loadPackImages.
	 */
	private static Image packTabIcons;
	
	
	/**
	 * Current x of the scrolling description line shared by every page. Each draw moves it left by
	 * 8 and puts it back at 156 once the text has passed x 20.
	 */
	private static int marqueeX = 202;
	
	/**
	 * Two labels of the item action menu, filled from labelTable according to the item's type.
	 */
	private String[] itemActionLabels;
	
	
	private final int boxX;
	private final int boxY;
	private final int boxW;
	private final int boxH;
	
	/**
	 * Action label pairs: row 0 for item type 1, row 1 for type 0 and row 2 for equipment.
	 */
	private final String[][] labelTable;
	
	private final String questItemText;
	private final String allUsedText;
	private final String zeroPriceText;
	private final String upgradeDoneText;
	
	private final String upgradeNoMoneyText;
	private final String unusableText;
	
	
	
	
	
	
	/**
	 * Row of the item action menu, 0 or 1.
	 */
	private int itemActionCursor;
	/**
	 * Party member chosen as target, wrapped within the party.
	 */
	private int charIndex;
	/**
	 * While true, the browse list ignores every key until timer has reached 0 and a key clears it.
	 */
	private boolean inputLocked;
	
	/**
	 * Equip refusal texts, picked by equipItem and equipFromList in the order owner, gender,
	 * level.
	 */
	private static final String[] errorMessages = { "角色级别不够！", "角色性别不对！", "专属物品！" };
	private String[] statNames;
	private String[] effectLines;
	
	
	
	private final int tabCount;
	
	/**
	 * Units to sell, kept between 1 and the stack size.
	 */
	private int sellQuantity;
	
	
	/**
	 * Text shown on the inventory result and message screens.
	 */
	private String statusMessage;
	
	/**
	 * Step of the equipment page from 0 to 4; drawByState switches on the same values.
	 */
	private int moveCount;
	private final int rowBase;
	private final int colBase;
	
	private final int rowSpan;
	private final int colSpan;
	private final int rowEnd;
	
	
	/**
	 * Equipment slot from 0 to 3 under the cursor on the equipment page.
	 */
	private int tabIndex;
	private String confirmEquipText;
	/**
	 * Previous equipment step, saved by setTabStep.
	 */
	private int scrollDir;
	
	
	
	private String noEquipOfTypeText;
	/**
	 * Rows drawn by the last drawEquipCandidates, which updateTabList uses as its cursor bound.
	 */
	private int listCount;
	/**
	 * Cursor in the equipment candidate list.
	 */
	private int cursorIndex;
	/**
	 * Entry indices whose equipment type matches tabIndex, rebuilt when the slot is confirmed.
	 * equipFromList reads the entry at cursorIndex.
	 */
	private Vector pendingList;
	
	
	/**
	 * Whether any owned equipment fits the chosen slot, worked out during drawEquipCandidates.
	 * Confirm in the list is ignored while it is false.
	 */
	boolean hasEquipOfTab;
	
	
	private final String[] listTitles;
	
	private final int levelStep;
	private final int levelBase;
	private final int levelCap;
	
	private final String[] equipActionNames;
	
	
	private final int leftLimit;
	private final int rightLimit;
	private final int topLimit;
	
	private boolean animating;
	
	
	
	private final int pageLeft;
	private final int pageTop;
	private final int pageRight;
	private final int pageBottom;
	
	private final String[] footerText;
	
	
	
	
	
	
	/**
	 * Seven rows of the system menu; dialogY wraps over them.
	 */
	private static final String[] sysMenuLabels = new String[] { "逆天而行", "一按暴富", "财源广进", "事半功倍", "继续游戏", "游戏设置", "回主菜单" };
	
	
	/**
	 * Text placed before the support offer in drawStageMessage; it is empty here.
	 */
	private static String promptPrefix = "";
	
	/**
	 * Offer text for each system menu row, indexed by dialogY. The rows with empty text are not
	 * drawn through this array.
	 */
	private static final String[] rewardMessages = { 
		"获得逆天丹20颗！赠神秘礼物！发送1条短信秘籍，只需2元，2元/条，不含通讯费。|客服电话：|010-12345678", 
		"获得金钱9999！赠神秘礼物！发送1条短信秘籍，只需2元，2元/条，不含通讯费。|客服电话：|010-12345678", 
		"", 
		"经验翻倍，事半功倍！赠神秘礼物！发送1条短信秘籍，只需2元，2元/条，不含通讯费。|客服电话：|010-12345678", "", "", "是否回到主菜单？" };
	
	/**
	 * There are five confirmation texts. This array is shorter than sysMenuLabels, so the same index
	 * cannot be used for both arrays past 4.
	 */
	private static final String[] purchaseMessages = new String[] { "购买逆天丹成功", "购买金钱成功", "多倍金钱即可生效", "双倍经验已开启", "四倍经验已开启" };
	
	
	
	private String musicOnText;
	
	
	private String musicOffText;
	
	
	
	
	/**
	 * Selected row of the system menu from 0 to 6. Number keys set it directly.
	 */
	private int dialogY;
	
	
	/**
	 * Step of the system menu: 0 the row list, 1 the offer or settings for the row, 2 a result
	 * text.
	 */
	private int pressCount2;
	
	
	/**
	 * Strip images for the system menu, loaded when key 4096 opens it and dropped when it closes.
	 */
	private Image bannerImage;
	private Image iconImage;
	
	
	/**
	 * Pixel offset for each slide step of a system menu row; steps run from 0 to 5, so a fully
	 * slid row sits 26 px right.
	 */
	public static final int[] offsetTable = new int[] { 0, 10, 17, 21, 24, 26 };
	private final int barX;
	
	
	
	
	
	/**
	 * Slide step of each system menu row, moved one step per frame by handleStageInput.
	 */
	public int[] sysMenuSlideSteps;
	private final String menuTitle;
	private final String subTitle2;
	/**
	 * Result text shown in the system menu's message box.
	 */
	private String valueText;
	/**
	 * Shop step: 0 welcome, 1 and 4 list, 2 action menu, 3 details, 5 quantity, 6 result, 7 SMS
	 * offer.
	 */
	private int screenMode;
	/**
	 * Step before the last setScreenMode; the result box goes back to it.
	 */
	private int previousScreenMode;
	private final int slotSpanX;
	private final int slotSpanY;
	
	private final int itemX;
	private final int itemY;
	private final int itemW;
	private final int itemH;
	private final int iconX;
	private final int iconY;
	private final String[] actionNames;
	private final String welcomeText;
	private final String moneyText;
	
	private final String[] itemMenuNames;
	
	
	private final String[] shopResultTexts;
	
	/**
	 * Index of the first and last rows drawn. The inventory, equipment, skill and shop lists share
	 * these two fields.
	 */
	private int firstVisible;
	private int lastVisible;
	/**
	 * Shop number; the stock list is GameUtil.shopLists[shopIndex * 2].
	 */
	public static int shopIndex = 0;
	/**
	 * Shop type: 1 sells catalogue items and 0 sells equipment.
	 */
	public static int shopKind = 0;
	public static int indexT = 0;
	/**
	 * Cursor of the shop welcome menu, wrapping over actionNames.
	 */
	private int mainMenuCursor;
	/**
	 * Selected row in the shop list.
	 */
	private int itemCursor;
	/**
	 * Index of the last row in a fresh shop window, so four rows show.
	 */
	private int visibleCount;
	/**
	 * Cursor of the shop item menu, wrapping over itemMenuNames.
	 */
	private int actionCursor;
	private final int boxLeft;
	private final int boxTop;
	/**
	 * Quantity to buy, kept between 1 and the item's buy limit.
	 */
	int buyCount;
	/**
	 * Text for the shop result box.
	 */
	private String statusText;
	
	
	
	private final int[][] palette;
	
	/**
	 * Fill colour of panels drawn by drawPanelFrame and the achievement popups.
	 */
	public static int backgroundColor = 0x663300;
	public static Image barImage;
	public static Image attributeIcons;
	public static Image digitFont;
	public static Image bigNumberImage;
	
	/**
	 * Single saved clip rectangle. A second setClipSaving before restoreClip overwrites the first
	 * one.
	 */
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	
	
	public static final String[] tabNames = { "人物状态", "我的背包", "剧情简介", "天机灵石", "剧情提示", "全屏清怪" };
	/**
	 * Pixel offset for each slide step of the character menu rows, steps 0 to 4.
	 */
	public static final int[] thresholds = {0,10, 15, 18, 20};
	/**
	 * Slide step of each of the nine character menu rows.
	 */
	public int[] mmsMenuSlideSteps;
	/**
	 * Strip images for the character menu list. Every page restores them on leaving and drops them
	 * on entering.
	 */
	public static Image mmsBackground;
	public static Image mmsMessage;
	public static Image expBar;
	public static Image equipIconSheet;
	
	/**
	 * Last selection drawn by drawOptionMenu while the inventory is in target selection.
	 */
	private static int selectedMenuIndex = 0;
	
	
	/**
	 * Countdown that must reach 0 before inputLocked can be cleared.
	 */
	private int timer;
	/**
	 * Request to toggle flight, set by triggerPending or the fly page and handled by the notice
	 * methods on the next map frame.
	 */
	private boolean resultShown;
	/**
	 * True while the hint dialog opened by initText is showing; the map pauses its scene actors
	 * until it closes.
	 */
	public boolean isPaused;
	
	/**
	 * Frame and panel images loaded by loadCoreImages at startup step 9 and shared by the drawing
	 * helpers.
	 */
	public static Image cornerImage;
	public static Image panelImage;
	public static Image arrowImage;
	public static Image skillIcon;
	public static Image barSheet;
	public static Image activeBackground;
	public static Image shopIcon;
	public static Image equipIcon;
	public static Image[] frames;
	public static Image baseBackground;
	public static Image frameBorder;
	public static Image cardImage;
	public static Image tabImage;
	public static Image itemImage;
	public static Image itemFrame;
	public static Image backIcon;
	public static Image buttonHighlight;
	public static Image buttonImage;
	public static Image coverImage;
	public static Image hintImage;
	public static Image background;
	public static Image thumbnailImage;
	public static Image extraImage;
	public static Image bottomBar;
	public static Image loadingBar;
	public static Image loadingBarCap;
	public static Image selectedEquipIcon;
	public static Image barSegment;
	public static Image barEnd;
	
	public static int animSpeed = 4;
	
	public static final int[] colorTable = {0xff0909,0xe60000, 0x00d2ff, 0x00a8ff} ;
	private static Image sideImage;
	private boolean needsReload;
	private final int cursorLimit;
	
	/**
	 * Fill of the acupoint progress bar in pixels, from 0 to 60 in steps of 4.
	 */
	int breakthroughProgress;
	
	/**
	 * Cursor in the skill list of characters[0].
	 */
	private int pageIndex;
	
	
	/**
	 * Group of four skills holding the cursor.
	 */
	private int selectedGroup;
	private final int groupCount;
	/**
	 * Popup over the achievement list: 0 none, 1 header, 2 description, 3 success, 4 failure.
	 */
	private int popupState;
	
	/**
	 * Selected achievement from 0 to 14, wrapping at both ends.
	 */
	private int selectedLevel;
	
	/**
	 * Choice in the achievement header popup, 0 or 1.
	 */
	private int popupChoice;
	
	
	private static String achievementHeader = "成就介绍";
	private static String equipModel = "装备称号";
	private static String incompleteLabel = "未完成";
	private static String doneText = "已完成";
	private static String equippingText = "装备中";
	
	/**
	 * achievementNames, achievementTargets and skillDescriptions each have 15 slots. Until they are filled, the
	 * string arrays hold null and achievementTargets holds 0, so a read before loading gives null text.
	 */
	public static String[] achievementNames = new String[15];
	public static int[] achievementTargets = new int[15];
	/**
	 * Five progress counters, one per group of three achievements.
	 */
	public static int[] achievementProgress = new int[5];
	public static String[] skillDescriptions = new String[15];
	
	/**
	 * Reused buffer for the selected achievement's description, shown by the marquee and the
	 * description popup.
	 */
	private StringBuffer descriptionBuffer;
	/**
	 * Step of the settings page: 0 options, 1 slot choice, 2 overwrite prompt, 3 saved; 4 and 5
	 * are drawn as the load views.
	 */
	private int menuState;
	
	private String overwritePrompt;
	private String loadPrompt;
	
	private String saveDoneText;
	private String saveLabel;
	
	private String loadLabel;
	
	/**
	 * Settings row: 0 save, 1 sound.
	 */
	private int soundRow;
	
	/**
	 * Save slot from 1 to 3 chosen on the settings page.
	 */
	private int selectedOption;
	
	
	/**
	 * Stays 1 here. Saving from settings sets pendingLevel to currentLevel + 1, and the load views
	 * highlight it.
	 */
	private int currentLevel;
	
	
    /**
     * This copies GameUtil.soundOn once, when GameScreen is first initialized, and that first
     * initializes GameUtil. Later changes to GameUtil.soundOn are not seen here unless this
     * field is assigned again.
     */
    private static boolean soundAvailable = GameUtil.soundOn;
	
	
	/**
	 * Forge step: 0 list, 1 no source item, 2 confirm, 3 SMS offer, 4 done, 5 too few stones.
	 */
	private int screenState;
	
	private final int entryLimit;
	
	private String forgeConfirmText;
	private String state5Text;
	
	private String forgeNoEquipText;
	private String state3Text;
	private String forgeDoneText;
	
	/**
	 * For each list row, the index into GameUtil.forgeResultIds. It has six slots, so a tab can
	 * show at most six results.
	 */
	private int[] itemIndices;
	
	private int scrollOffset;
	
	/**
	 * Description drawn by the forge marquee, updated every list frame from the selected result.
	 */
	private String scrollText;
	/**
	 * First forge row drawn; it changes only while the list is longer than four rows.
	 */
	private int scrollTop;
	
	/**
	 * Selected row within the current forge tab.
	 */
	private int selectedIndexInPage;
	/**
	 * Forge tab from 0 to 3.
	 */
	private int tabIndex2;
	/**
	 * Position in player.equipIds of the last owned source item found by updateForge.
	 */
	private int matchedIndex;
	
	
	
	/**
	 * Set after a forge SMS purchase so the next confirm only closes the success text instead of
	 * starting a forge.
	 */
	private boolean justEntered;
	
	/**
	 * Border tiles and corners read by drawFrame and drawSmallFrame, loaded in loadCoreImages.
	 */
	private static Image rangeImage;
	private static Image rangeImage2;
	private static Image cornerImage2;
	private static Image cornerImageAlt;
	/**
	 * Random tip index shown on the settings and hint pages; leaving those pages picks a new one.
	 */
	private int tipIndex;

    /**
     * Builds the single screen. Fixed layout values and texts are set first, then the achievement
     * tables are filled from GameUtil, then the canvas, static arrays, actors and data files are
     * set up. Only after this does run have a display and graphics to draw with.
     */
    public GameScreen(MIDlet midlet2)
    {
    	anchorX = 0;
    	anchorY = 0;
    	firstLoad = true;
    	reloadSprites = true;
    	levelIndex = 3;
    	stageLoaded = 0;
    	levelData = null;
    	hasMessage = false;
    	bannerTicks = 0;
    	statusLine = "";
    	saveEnabled = true;
    	startMode = -1;
    	baseWidth = 1;
    	panelTop = 2;
    	panelWidth = 8;
    	panelHeight = 3;
    	maxItems = 4;
    	itemSpacing = 5;
    	menuCursor = saveSlot;//菜单项光标位置
    	blinkTick = 1;
    	itemCount = 5;
    	menuRow = 1;
    	menuLabels = new String[] {"潇洒男生版", "柔情女生版"};
    	itemCount2 = 0;
    	mapWidth = 1;
    	mapHeight = 2;
    	mapLeft = 3;
    	mapTop = 4;
    	mapRight=5;
    	mapBottom=6;
    	mapStep=7;
    	baseIndex = 5;
    	aboutLines = null;
    	slotCount = 15;
    	helpLines = null;
    	bgImage = null;
    	backImage = null;
    	cardWidth = 0;
    	cardHeight = 1;
    	gapX = 2;
    	gapY = 3;
    	frameLimit = 4;
    	purchaseResult = 0;
    	offsetX2 = 0;
    	capacity=6;
    	activeRole = 0;
    	cursorX3 = 0;
    	menuTitles = new String[]
    	{
    		"天池穴", "命门穴", "膝关穴", "内关穴", "芳宫穴", "涌泉穴"
    	};
    	pageOffsets = new short[0];
    	itemLevels = new short[0];
    	cursorX4 = -1;
    	dialogA = null;
    	dialogB = null;
    	dialogC = null;
    	cursorX5 = 0;
    	stageCleared= new boolean[]{false,false,false,false,false,false};
    	currentBackground = "/zddt1.png";
    	rawBytes = null;
    	screenClosed = false;
    	charCount = 1;
    	wipeWidth = 0;
    	wipeClosed = false;
    	letterboxShown = false;
    	captionRunning = true;
    	flashCount = 0;
    	captionTicks = 0;
    	lines = null;
    	captionLine = 0;
    	scrollSpeed=0;
    	wipeHeight = 0;
    	portraitIndex = -1;
    	pageStart=0;
    	body=null;
    	pageTitle = null;
    	maxWaves =0;
    	resultVar = 0;  
    	battleResultVar = 0;
    	color = 0xFFFF66;//颜色
    	cursorX2 = 0;
    	buttonLeft = 0;
    	buttonTop = 1;
    	buttonWidth = -1;
    	buttonHeight = 1;
    	buttonGap = 2;
    	hintY = 3;
    	hintX = 4;
    	introPhase=1;
    	phaseTicks = 0;
    	gridCols=5;
    	gridRows2=70;
    	cellSize=25;
    	creditsScrolling=true;
    	columnCount=0xFFFFFF;
    	rowHeight=208;
    	frameX=44;
    	frameY=149;
    	frameW=16;
    	bgX=5;
    	bgY=240;
    	cornerX=0;
    	cornerY=1;
    	cornerW=2;
    	currentName = "edition";
    	pendingLevel = 1;
    	learned = new boolean[3];
    	choiceLabels = new String[]
    	{
    		"无回忆", "第壹回忆", "第贰回忆", "第叁回忆"
    	};
    	saveTitle = "储存";
    	loadTitle="读取";
    	noSavesText = "游戏暂时没有回忆";
    	learnedIds = new byte[]{0,0,0,0};
    	screenId=0;
    	listCapacity = 0;
    	fixedWidth = 1;
    	lineHeight=9;
    	skipFlag=true;
    	slotLeft=0;
    	slotTop=1;
    	slotRight=2;
    	slotBottom=3;
    	hintLeft=4;
    	hintTop=5;
    	hintRight=6;
    	hintBottom=7;
    	panelLeft=8;
    	panelTopLimit=4;
    	gridLeft=0;
    	gridTop=1;
    	gridStep=2;
    	gridRight=4;
    	infoName=new String("");
    	dirtyFlag=false;
    	cellLeft=0;
    	cellTop=1;
    	cellRight=2;
    	cellBottom=3;
    	mainIndex=0;
    	menuX=0;
    	menuY=1;
    	menuWidth=2;
    	menuHeight=4;
    	menuGap=5;
    	menuRowH=6;
    	menuColW=7;
    	menuColH=8;
    	menuPad=9;
    	soldText="出售成功";
    	maxLastVisible=3;
    	itemActionLabels=new String[]{"使用**","出售**"};
    	boxX=2;
    	boxY=0;
    	boxW=1;
    	boxH=3;
    	labelTable = new String[][]
    	{
    		{"使用秘籍", "出售秘籍"}, 
    		{"使用药品", "出售药品"}, 
    		{"立即装备", "出售装备"}
    	};
    	questItemText="无法使用和出售任务物品";
    	allUsedText="物品全体使用成功";
    	zeroPriceText="不允许出售,价格为0";
    	upgradeDoneText=GameUtil.upgradeDoneText;
    	upgradeNoMoneyText=GameUtil.notEnoughText;
    	unusableText=GameUtil.unusableText;
    	inputLocked=false;
    	statNames=new String[]{"最小攻击","最大攻击","防御","闪避","爆击","生命"};
    	tabCount=6;
    	statusMessage=new String("");
    	rowBase=0;
    	colBase=1;
    	rowSpan=2;
    	colSpan=3;
    	rowEnd=4;
    	confirmEquipText = "确认装备？";
    	noEquipOfTypeText = "无此类型装备";
    	pendingList = new Vector();
    	hasEquipOfTab = false;
    	listTitles = new String[]{"装备列表", "技能列表"};
    	levelStep=0;
    	levelBase=1;
    	levelCap=4;
    	equipActionNames=new String[]{"查看装备", "切换装备"};
    	leftLimit=0;
    	rightLimit=1;
    	topLimit=3;
    	animating=false;
    	pageLeft=3;
    	pageTop=0;
    	pageRight=1;
    	pageBottom=2;
    	footerText=new String[]{"详细信息","晋级条件","下级介绍"};
    	musicOnText="开启音乐"; musicOffText="关闭音乐";
    	barX=7;
    	sysMenuSlideSteps = new int[7];
    	menuTitle="短信发送失败"; subTitle2="已经开启最高经验";
    	valueText=null;//设置对话框提示
    	slotSpanX=0;
    	slotSpanY=1;
    	itemX=2;
    	itemY=3;
    	itemW=4;
    	itemH=5;
    	iconX=6;
    	iconY=7;
    	actionNames = new String[]{"购买", "取消"};
    	welcomeText = "欢迎光临";
    	moneyText="金钱";
    	itemMenuNames = new String[]{"购买物品", "详细信息"};
    	shopResultTexts = new String[]{"购买成功", "您的金钱不足", "该物品数量已满"};
    	visibleCount=3;
    	boxLeft=1;
    	boxTop=0;
    	buyCount = 0;
    	palette = new int[][]{{610917, 3211233, 628153, 680055}, {1583968, 262921}, {16713993, 15073280, 54015, 43263}};
    	mmsMenuSlideSteps = new int[9];
    	timer = 10;
    	resultShown = false;
    	isPaused = false;
    	needsReload = false;
    	cursorLimit = 53;
    	groupCount = 4;
    	//按技能分段填充名称、所需值及状态文字
        for(int i = 0; i < slotCount; i++)
        {
            // Entries 0 to 14 fall into five groups of three, and i / 3 is the progress slot for
            // every group. The group from 9 to 11 does not write achievementProgress[3] here, so
            // it keeps the value it had before.
            if(i < 3)
            {
                // i % length keeps the read inside each GameUtil table whatever its length; a
                // three-entry table read at i = 4 gives index 1.
                achievementNames[i] = GameUtil.battleNames[i % GameUtil.battleNames.length];
                achievementTargets[i] = GameUtil.battleValues[i % GameUtil.battleValues.length];
                achievementProgress[i / 3] = coins;
            }
            else
            if(i < 6)
            {
                achievementNames[i] = GameUtil.winNames[i % GameUtil.winNames.length];
                achievementTargets[i] = GameUtil.winValues[i % GameUtil.winValues.length];
                achievementProgress[i / 3] = agilityStat;
            }
            else
            if(i < 9)
            {
                achievementNames[i] = GameUtil.escapeNames[i % GameUtil.escapeNames.length];
                achievementTargets[i] = GameUtil.escapeValues[i % GameUtil.escapeValues.length];
                achievementProgress[i / 3] = hp;
            }
            else if(i < 12)
            {
                achievementNames[i] = GameUtil.levelNames[i % GameUtil.levelNames.length];
                achievementTargets[i] = GameUtil.levelValues[i % GameUtil.levelValues.length];
            } else
            {
                achievementNames[i] = GameUtil.forgeNames[i % GameUtil.forgeNames.length];
                achievementTargets[i] = GameUtil.forgeValues[i % GameUtil.forgeValues.length];
                achievementProgress[i / 3] = maxLimit;
            }
            // Status text: the worn title wins, then a target above its group's progress shows
            // incomplete, and anything else shows done. With equippedAchievement at 256, no entry
            // is marked as worn.
            if(equippedAchievement == i)
            {
            	skillDescriptions[i] = equippingText;
            }
            else if(achievementTargets[i] > achievementProgress[i / 3])
            {
            	skillDescriptions[i] = incompleteLabel;
            }
            else
            {
            	skillDescriptions[i] = doneText;	
            }
        }
        
        descriptionBuffer = new StringBuffer(); 
        overwritePrompt = "覆盖当前进度？";
    	loadPrompt = "读取当前进度？";
    	saveDoneText = "储存进度成功";
    	saveLabel = "储存进度";
    	loadLabel = "读取进度";
    	selectedOption = 1;
    	currentLevel = 1;
    	entryLimit = 3;
    	forgeConfirmText = "锻造需要消耗3颗逆天丹是否继续锻造?";
    	state5Text = "锻造失败逆天丹数量不足是否立刻购买?";
    	forgeNoEquipText = "你身上没有指定的装备，无法进行锻造！";
    	state3Text = "购买逆天丹成功！";
    	forgeDoneText = "锻造成功，你已获得该装备！";
        itemIndices = new int[6];
        scrollOffset = 99614720;
    	scrollText = new String("");
    	scrollTop = 0;
    	tipIndex = GameUtil.randomInt(0, GameUtil.tips.length - 1);
    	
    	// display must exist before initGraphics reads its backGraphics, and instance is set
    	// before the data loaders below run.
    	this.midlet = midlet2;
    	display = new GameCanvas(midlet2);
    	instance=this;
    	
    	// The set-check arrays get eight entries, though the checks use only seven; enabled gets
    	// one flag for each possible front member.
    	levels=new int[8];
    	counts=new int[8];
    	timers=new int[8];
    	flags=new boolean[3];
    	enabled=new boolean[4];
		gameData=new CharacterStats();
        // enabled starts all false, so no set bonus is active until a check finds one.
        for (int i=0;i<4;i++)
        {
        	enabled[i]=false;
        }
        actors = new Actor[3];
	    for (int j = 0; j < actors.length; j++) {
	        actors[j] = new Actor();
	        actors[j].init();
	    }
	    // Graphics is bound once here; anything drawn later uses the same back buffer.
	    initGraphics();
    	GameUtil.reset();
    	GameUtil.loadAll();
    	// The shared GameUtil tables and the script data in /r.bin are loaded last, after the
    	// screen objects they may refer to exist.
    	Constants.loadData("/r.bin");
    }
    
    private void initGraphics()
    {
    	graphics = display.backGraphics;
    }
    
    /**
     * Game loop, run on its own thread. Each pass spends one frame on updateFrame, flushes the
     * back buffer except in state 12, then waits until 80 ms have gone by. When enabled2 turns
     * false the MIDlet is destroyed from this thread.
     */
    public void run()
    {     		
        while (enabled2)
        {
            // While loopPaused is set, no update, no draw and no idleTicks count happen; the thread
            // only yields.
            if (loopPaused)   // 暂停时
            {   
            	// Yielding keeps a paused loop from starving other threads while it polls.
            	Thread.yield();
                continue;
            } 
        	// Each frame gets an 80 ms budget measured from before the update, so the game aims at
        	// 12.5 frames per second.
        	long endTime = System.currentTimeMillis() + 80L;
        	graphics.setFont(GameCanvas.font);
    		this.updateFrame();
        	// In state 12 the frame is neither flushed nor latched here.
        	if(state != 12)
        	{
        		display.flushFrame();
        	}
            // Busy-waits with yields until the 80 ms budget ends. If updateFrame took longer,
            // this loop is skipped and the next frame starts at once.
            while((endTime > System.currentTimeMillis()))
        	{
        			Thread.yield();
        	}
            // stateTicks is counted after the frame, which is why the first update in a new state
            // sees 1.
            stateTicks++;
        }
        
        // 退出游戏
        Main.app.destroyApp(true);
        // Main.app is cleared after the MIDlet has been destroyed.
        Main.app = null;
    }
    
    /**
     * Switches the top-level state. It records the old state as returnState, resets stateTicks and
     * runs the entry work the new state needs, so callers only set the fields the new state reads.
     */
    public void changeState(int newState)
    {
		// Opening a message (17) while one is already open first restores the state under it.
		// returnState then points at the real screen and not at 17: from 17 with returnState 3,
		// returnState stays 3.
		if(newState == 17 && state == 17)
		{
			state = returnState;
		}
		// returnState is written before the switch, so entry code that calls changeState again, as
		// case 21 can, replaces it.
		returnState = state;
    	state = newState;
    	stateTicks = 0;
    	switch (newState)
    	{
            // The two loading states and state 20 each show a new random tip.
            case 1:
            case 2:
            case 20:
            {
         	   int index = GameUtil.randomInt(0, GameUtil.tips.length-1);
         	   loadingTip = GameUtil.tips[index];
         	   break;
            }
            // Going back to the map resets every scene actor, returns the load mode to 0 and drops
            // the stone help text.
            case 3:
                for(int i = 0; i < dialog.actors.length; i++)
                {
                	dialog.actors[i].reset();
                }
                GameUtil.setLoadMode(0);
                stoneHelpLines = null;
                break;
    		// Entering the script state stops the hero before the script takes control.
    		case 9:
    		{
                Config hero = Config.hero;
                hero.speedX = 0;
                hero.speedY = 0;
                // The modulo keeps the action at 0..3 for a non-negative facing; for example,
                // facing 5 gives action 1.
                hero.setAction(hero.facing % 4, false);
                break;
    		}
    		// State 18 starts with ten frames on the shared countdown.
    		case 18:
    			cursorX2 = 10;
    			break;
            // The save/load menu refreshes its slot labels on entry. With nothing to load this
            // switches straight to a message (17).
            case 21:
    			this.refreshSaveLabels();
    			break;
    		default:
    			break;
    	}
    }

    /**
     * One frame of the state machine: input is latched, the current state's update and draw run,
     * and the latch is released. Any state not listed here draws nothing.
     */
    private void updateFrame() {
        if(state != 12) {
            // Key presses are latched at the start of the frame and released at the end, so every
            // check in between sees the same keys.
            GameCanvas.latchPressed();
        }
        // ticks counts all frames and drives blinking and bobbing effects regardless of state.
        ticks++;
        switch(state) {
        case 0:
            updateIntro();
            break;

        case 1:
            runLoadStep(stateTicks);
            break;

        case 2:
            runLevelLoadStep(levelIndex, stateTicks);
            break;

        case 3:                            // 进入游戏
            Config.party = player;
            // After this loop Config.currentMember is the last party member.
            for (int i = 0; i < player.memberCount; i++) {
                Config.currentMember = (CharacterData) player.members[i];
            }
            tileMap.update(true);
            tileMap.draw();
            // While paused, the whole frame is covered in black after the map is drawn.
            if (paused) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
            }
            // A hint page or a flight request suspends the scene: actors stop, and the matching
            // notice decides the next state.
            if (isPaused || resultShown) {
                dialog.setActive(false);
                drawText(graphics);
                // Flying with landing allowed ends flight, flying where landing is not possible
                // reports that, and on foot the flight starts.
                if (Config.flyMode) {
                    if (!Config.canLand) {
                        drawLandingNotice(graphics);
                    }else {
                        drawStopNotice(graphics);
                    }
                } else {
                    drawPendingNotice(graphics);
                }
                drawMessage();
            } else {
                // The dialog update comes before the pending check so a trigger raised this frame
                // is seen at once.
                dialog.update();
                dialog.setActive(true);
                drawMessage();
                // A pending encounter starts the state-15 flash sequence; the flag is cleared so
                // it fires once.
                if (Config.pending) {             // 状态转换
                    changeState(15);
                    Config.pending = false;
                    break;
                }
                if (screenClosed) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                }
                // Key 128 adds 14000 experience to every party member.
                if(GameCanvas.isPressed(128)) {
                    for(int i = 0; i < player.memberCount; i++) {
                        player.members[i].exp += 14000;
                    }

                }
                // Key 8192 opens the character menu (screen 2) after loading its strip images, and
                // switches the canvas to the new key handling.
                if(GameCanvas.isPressed(8192)) {

                    loadMenuImages();

                    GameCanvas.useLegacyKeys = false;
                    setScreen(2, true);
                }
                // Key 4096 opens the system menu (screen 1), loading its two strip images the
                // first time.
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
                // Key 32 opens the hint page for the current chapter.
                if(GameCanvas.isPressed(32)) {
                    initText();

                }
                // Key 8 asks for flight; it takes effect only when flight has been bought.
                if(GameCanvas.isPressed(8)) {

                    triggerPending();
                }
            }
            break;

        case 5:
            // Ticks 1 to 7 draw the loading frame at tick/7; ticks 8 and 9 draw nothing new over
            // it.
            if(stateTicks < 8) {
                if(stateTicks == 1) {

                    loadingTip = GameUtil.tips[GameUtil.randomInt(0, GameUtil.tips.length - 1)];
                }
                drawLoadingScreen(stateTicks, 7);
            }


            // One loading step per frame, keyed by stateTicks; tick 4 does nothing.
            switch(stateTicks) {
            case 1:
                GameUtil.setLoadMode(1);
                break;

            case 2:                         // 加载角色信息
                // The stage table is built for the battle in level, and its member templates are
                // loaded once through the resolved ids.
                levelData = new StageTable(level);
                PartyMember.templates = loadMembers(GameUtil.resolveIds(levelData.memberIds, true));
                break;

            case 3:                         // 关卡队伍复制
                // Each stage member is a copy of the cached template, so battle changes never
                // touch PartyMember.templates.
                for(int i = 0; i < levelData.memberIds.length; i++) {
                    levelData.members[i] = PartyMember.templates[levelData.memberIds[i]].copy();
                }
                break;

            case 5:                         // 战斗框
                // Battle mode 0. The background comes from the current map's entry in
                // mapBackgrounds.
                battle = new BattleScreen(this, player, levelData, 0, 0, 0, false, effects, skills, itemDefs);
                currentBackground = backgroundPaths[GameUtil.mapBackgrounds[levelIndex] - 1];     // 战斗背景
                battle.background = GameUtil.loadImage(0, currentBackground);
                
                break;

            case 6:
                // Ticks 6 to 8 load the battle, lay it out, initialise it and start it, after the
                // loading images are released.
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
                // Tick 9 runs after start has returned, reads the result and tears the battle
                // down.
                int battleResult = battle.battleResult;
                if (coins2 >=30) {
                    coins2 -= 30;
                    stageNo++;
                }
                // Only the shared record 4 is written, so the stageNo and coins2 change survives
                // without touching any slot.
                saveGame(4);
                battle = null;
                levelData = null;
                // A lost battle goes back to startup loading, which ends on the title screen; a
                // won one returns to the map.
                if(battleResult == BattleScreen.LOST) {
                    changeState(1);
                } else {
                    changeState(3);
                }
                break;
            }
            break;

        case 8:
            // Side screens update first and then draw on a cleared frame, both dispatched by
            // screenId.
            updateMode();
            renderMode();
            break;

        case 9:
            updateScript();
            // If updateScript switched to state 3 on frame 27, the state is forced back to 9.
            if (frameCounter == 27 && state == 3) {
                state = 9;
            }
            break;
        case 13:
            runTitleScreen();
            break;

        case 14:
            updateSoundPrompt();
            break;

        // Encounter transition: ticks 1 and 3 flash white, ticks 2 and 4 show the scene. Tick 4
        // hides the actor that caused the encounter and starts battle loading.
        case 15:
            switch(stateTicks) {
            case 1:
            case 3:
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 176, 208);
                break;

            case 2:
                drawScene(false);
                break;

            case 4:
                drawScene(false);
                if (Config.eventIndex != -1) {
                    dialog.actors[Config.eventIndex].visible = false;
                }
                changeState(5);
                break;
            }
            break;

        // The message box is drawn over the remembered screen: the map for returnState 3, the
        // title page for 13, and no background for other states.
        case 17:
            if (returnState == 3) {
                tileMap.update(true);
                drawScene(true);
            } else if (returnState == 13) {
                drawTitlePage(graphics);
            }
            if (message3.equals("")) {
                changeState(3);
                return;
            }
            // The box stays up while cursorX2 counts down. Confirm or the left soft key cuts the
            // count short and enters returnState at once.
            if (cursorX2 > 0 && !GameCanvas.isConfirm() && !GameCanvas.isSoftLeft()) {
                drawMessageBox(graphics, message3, messageColor);
                cursorX2--;
                break;
            }
            changeState(returnState);
            break;
            
        case 21:
            updateSaveMenu();
            drawSaveMenu(graphics);
            break;
            
        case 22:
            loadSettings();
            break;
        }
        // The latch is released only when it was taken at the start of the frame.
        if(state != 12) {
            GameCanvas.latchReleased();
        }
        graphics.setColor(0xffff00);
    }
    
    
    
    /**
     * Shows bannerText in a top banner for bannerTicks ticks. The offset drops by one per tick and
     * the banner hides at 0 or below.
     */
    private void drawMessage() {
        // drawMessage is called every map frame, so bannerTicks counts down in frames; a message
        // from setMessage lasts 15 frames.
        if(hasMessage) {
            bannerTicks--;
            drawPanel(graphics, panelImage, 0, 0, 176, 28);
            graphics.setColor(0xFF9933);
            drawAnchoredString(graphics, bannerText, 88, 14, 3);
            if(bannerTicks <= 0)
                hasMessage = false;
        }
    }
    
    
    /**
     * Startup loading, one step per call, drawn as step/11 on the bar. Steps guarded by firstLoad run
     * only while it is true; step 11 clears it, so a second pass skips them.
     */
    private void runLoadStep(int step) {
        
        // The bar is drawn before the step runs, so the frame shows progress up to the previous
        // step.
        drawLoadingScreen(step, 11);
        // Any exception in a step is swallowed; stateTicks still advances, so the next step runs
        // on the next frame.
        try {
            switch(step) {
            case 1:
                if (firstLoad) {
                    loadResourceNames();
                }
                break;

            case 2:
                // Step 2 resets the dialog and background if they exist; on the first pass both
                // are null and nothing happens.
                resetDialog();
                resetBackground();
                break;

            case 3:
                // Step 3 frees the dialog's resources and drops the sound prompt images before a
                // 200 ms pause.
                releaseDialog();

                bgImage = null;
                backImage = null;
                GameUtil.pause(200);
                break;

            case 4:
                if (firstLoad) {
                    // The map renderer and dialog are built once, both from resourceNames read in
                    // step 1.
                    tileMap = new Background(display, resourceNames);
                    dialog = new Dialog(tileMap, resourceNames);
                }
                break;

            case 5:
                if (firstLoad) {
                    roster = null;
                    itemDefs = null;

                    // Items are built after idData is read, because the item factory is called
                    // right after it.
                    idData = loadIntArray("/id");
                    itemDefs = loadItems();
                    GameUtil.pause(50);
                }
                break;

            case 6:
                if (firstLoad) {
                    equipDefs = null;

                    // loadAdItems and loadSkills each read their own int table before calling the
                    // factory.
                    equipDefs = loadAdItems();
                    skills = null;

                    skills = loadSkills();
                    GameUtil.pause(50);
                }
                break;

            case 7:
                if (firstLoad) {
                    mdData = (loadIntArray("/md2"));
                }
                break;
            case 8:
                if (firstLoad) {
                    GameUtil.pause(100);
                }
                break;

            case 9:
                // Step 9 loads the shared frame images and the cover images on every pass, so
                // returning to the title has its pictures again.
                loadCoreImages();
                loadCoverImages();
                break;

            case 10:
                loadStageImages(-1, -1);
                break;

            case 11:
                // firstLoad is cleared before the switch to the title, so any later pass through
                // state 1 skips the one-time data steps.
                firstLoad = false;

                changeState(13);
                // The title starts on the splash page (1).
                bottomOffset = 1;

                releaseLoadingImages();
                break;

            }
        } catch(Exception exception) {
        }
    }

    /**
     * Marks the map for a full redraw and resets it; does nothing before the map exists.
     */
    private void resetBackground() {
        if(tileMap != null) {
            tileMap.needsRefresh = true;
            tileMap.reset(true);
        }
    }

    /**
     * Ends run's loop after the current frame; the MIDlet is destroyed there.
     */
    private static void exitGame() {
        enabled2 = false;
    }

    private Player loadPlayer() {
        return gameData.createPlayer();
    }

    private CharacterData[] loadRoster() {
        return gameData.createRoster();
    }

    private ItemCatalog[] loadItems() {
        return gameData.createItems();
    }

    /**
     * The int table /ad1 must be in adData before createAdItems runs.
     */
    private ItemDef2[] loadAdItems() {
        adData = loadIntArray("/ad1");
        return gameData.createAdItems();
    }

    /**
     * The int table /sd1 must be in sdData before createSkills runs.
     */
    private Skill[] loadSkills() {
        sdData = loadIntArray("/sd1");
        return gameData.createSkills();
    }


    private void releaseDialog() {
        if(dialog != null) {
            dialog.release();
        }
    }

    private void resetDialog() {
        if(dialog != null) {
            dialog.reset();
        }
    }

    // 加载中界面开始
    private void loadLoadingImages() {
        // loadingBarCap is never loaded here, so this test is true on every call and the bar image
        // is reloaded each time.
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
     * Config.flyMode.
     */
    private void drawLoadingScreen(int step, int total) {
        // Draws a loading frame: a black screen, the tip text, and the bar image drawn twice at
        // the progress width.
        graphics.setColor(0);


        graphics.fillRect(0, 0, 176, 208);

        graphics.setClip(-240, -320, 480, 640);
        Config.flyMode=false;
        loadLoadingImages();

        // The "loading" line sits 45 px below the vertical middle of the bar image; for a 10 px
        // bar that is y 154.
        int textY = ((208 + loadingBar.getHeight()) >> 1) + 45;

        if (loadingTip != null) {
            graphics.setColor(0xFFFF66);

            drawAnchoredString(graphics, "正在加载资源...", 88, textY, 18);

            String[] wrapped = GameUtil.wrapText(loadingTip, 166);
            graphics.drawString("小提示", 5, 10, 0);
            for(int i = 0; i < wrapped.length; i++) {
                drawAnchoredString(graphics, wrapped[i], 5, 30 + i * 20, 20);
            }
        }

        int boxX = 88 - (loadingBar.getWidth() >> 1);
        int boxY = 104 - (loadingBar.getHeight() >> 1);

        
        int fullWidth = 176;
        int barHeight = loadingBar.getHeight();

        // Bar width in pixels: step 5 of 11 gives 176 * 5 / 11 = 80, and the final step fills all
        // 176.
        int progressWidth = (176 * step) / total;
        int barWidth = (176 * step) / total;
        if (step >= total) {
            barWidth = 176;
        }


        // The bar image is drawn once ending at barWidth and once, with transform 0xB4, starting
        // there; both sit on the bottom edge.
        drawAnchoredRegion(graphics, loadingBar, 0, 0, loadingBar.getWidth(), loadingBar.getHeight(), 0,
                barWidth - loadingBar.getWidth(), 208 - loadingBar.getHeight(), 0);
        drawAnchoredRegion(graphics, loadingBar, 0, 0, loadingBar.getWidth(), loadingBar.getHeight(), 0x0B4, barWidth,
                208 - loadingBar.getHeight(), 0);




        // Saving the clip and restoring it at once leaves the wide clip set above in place.
        setClipSaving(graphics, boxX, boxY, barWidth, barHeight);
        restoreClip(graphics);
    }

    // 加载中界面结束
    private void loadResourceNames() {
        // The /z resource is a short count followed by that many UTF strings. Any failure is
        // printed and resourceNames keeps its earlier value.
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
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Level loading, one step per frame for map stage, shown as step/11 on the bar. Steps 2 to 9
     * rebuild the map, scene and party, and step 11 enters the map's own state. Exceptions are
     * printed and the sequence carries on.
     */
    private void runLevelLoadStep(int stage, int step) {
        drawLoadingScreen(step, 11);
        try {
            switch(step) {
            case 1:
                // The cover images are not needed once play starts.
                unloadCoverImages();
                break;

            case 2:
                // A new game is reset here and a continued one is read from record pendingLevel;
                // this happens after changeState(2), so the loading screen is already showing.
                if(startMode == 0) {
                    resetGame();
                } else if(startMode == 1) {
                    loadRecord(pendingLevel);
                    // Record 5 is a one-time return point: after loading it, the cursor goes back
                    // to slot 1 and the flag is cleared.
                    if (pendingLevel == 5) {
                        pendingLevel = 1;

                        pendingReturn = false;
                    }
                }
                startMode = -1;
                break;

            case 3:
                dialog.release();
                dialog.reset();

                gcAndPause();
                break;

            case 4:
                graphics.setColor(0xFF0000);
                tileMap.reset(true);
                gcAndPause();
                break;

            case 5:
                // The map for stage is read from the /m resource and then built in step 6.
                tileMap.load("/m", stage);
                gcAndPause();
                break;

            case 6:
                tileMap.build(true);
                gcAndPause();
                break;
            case 7:
                // The reloadSprites flag applies to this one load only and is cleared straight after.
                dialog.loadData("/a", reloadSprites);
                reloadSprites = false;
                dialog.loadScene("/s", stage);
                // The hero starts at GameUtil.mapX and mapY, which resetGame, readSystemData or
                // event 8 set.
                Config.hero.posX = GameUtil.mapX;
                Config.hero.posY = GameUtil.mapY;
                gcAndPause();
                break;

            case 8:
                // facing % 8 keeps the standing action in 0 to 7; facing 9 gives action 1.
                Config.hero.setAction(Config.hero.facing % 8, false);
                Config.hero.frame = 0;
                Config.tick = 0;
                break;

            case 9:
                dialog.prepare();
                dialog.begin();
                Config.hero.refresh();
                // The follow chain is rebuilt after the hero refresh so every member trails the
                // right leader.
                rebuildFollowChain();
                break;

            case 11:
                // Entering 3 first runs the map's actor reset and makes returnState 3; the second
                // call then enters the state GameUtil.screenIds names for this stage.
                changeState(3);
                releaseLoadingImages();
                changeState(GameUtil.screenIds[stage]);
                break;
            default:
                break;
            }
        } catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Makes the party walk in a chain: the first member becomes the hero and each other member
     * follows the one before. Nothing changes on the default scene.
     */
    private void rebuildFollowChain() {
        if(GameUtil.isSame(dialog.mapId, GameUtil.defaultSceneId)) {
            return;
        }
        Config prev = null;
        // The order is sorted on a copy, so player.memberIds keeps its own order.
        short[] order = new short[player.memberCount];
        GameUtil.arrayCopy(player.memberIds, 0, order, 0, order.length);
        // 第一个成员位置不变，其余按编号升序排列
        for(int i = 1; i < player.memberCount - 1; i++) {
            for(int j = i + 1; j < player.memberCount; j++) {
                if(order[i] > order[j]) {
                    short tmp = order[i];
                    order[i] = order[j];
                    order[j] = tmp;
                }
            }

        }
        // Each member is marked in the party, and each follows the previous one in the sorted
        // order.
        for(int i = 0; i < order.length; i++) {
            if(i == 0) {
                Config.hero = Config.actors[order[i]];
                prev = Config.hero;
            } else {
                Config.actors[order[i]].follow(prev);
                prev = Config.actors[order[i]];
            }
            prev.inParty = true;
        }

        // The hero leads, so it follows no one.
        Config.hero.leader = null;
    }

    /**
     * Runs after heavy load steps, adding 200 ms each. An InterruptedException is caught by
     * runLevelLoadStep's handler.
     */
    private void gcAndPause() throws InterruptedException {
        System.gc();
        Thread.sleep(200L);
    }

    private void onIdle() {}

        /**
         * Title state frame: a black screen, then the current page's update and draw.
         */
        private void runTitleScreen() {
            Graphics g = display.backGraphics;
            g.setColor(0x000000);
            g.fillRect(0, 0, 176, 208);
            updateTitlePage();
            drawTitlePage(g);
        }


    /**
     * Chosen from the edition page. Level loading will call resetGame in step 2. The scene stays
     * black until a script clears paused, and the stone count starts at 0.
     */
    private void startNewGame() {
        startMode = 0;
        changeState(2);
        helpLines = null;
        aboutLines = null;
        paused = true;
        budget=0;
    }

    /**
     * Chosen from the save list. Level loading reads the record in pendingLevel during step 2.
     */
    private void startContinue() {
        startMode = 1;
        changeState(2);
        helpLines = null;
        aboutLines = null;
    }


    private void updateTitlePage() {
        // bottomOffset picks the menu page. drawTitlePage switches on the same numbers, so a page must
        // be added to both.
        switch(bottomOffset) {
                    case 1:
                        updateSplashMenu();
                        break;
                    case 2:
                        updateCoverMenu();
                        break;

                    case 3:
                        updateHelp();
                        break;
                    case 4:
                        updateAbout();
                        break;
                    case 5:
                        updateMoreGames();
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


    private void drawTitlePage(Graphics g) {
        switch(bottomOffset) {
            case 1:
                drawSplashPanel(g);
                break;
            case 2:
                paintCoverMenu(g);
                break;
    	    case 3:
    	        paintHelp(g);
    	        break;
            case 4:
                paintAbout(g);
                break;
            case 5:
                paintMoreGames(g);
                break;
            case 6:
                paintTextMenu(g);
                break;
            case 7:
                drawPanel(g,panelImage,0,0,176,208);
                drawConfirmButtons(g,0,0,176,208,11);
                drawWrappedTextColored(g, "立刻开启女生版！赠神秘礼物！发送2条短信秘籍，只需4元，2元/条，不含通讯费。|客服电话：|000-00000000",0,0,176,
                        208,11,0xFFFF66);
                break;
            case 8:
                paintMessage();
                break;

        }
    }

    /**
     * Switches the title page and prepares the text and cursor that page needs.
     */
    private void setMenuState(int page) {
        bottomOffset = page;
        prepareMenuText(page);
    }

    /**
     * Wraps the help or about text on first use and works out how far it can scroll; the cover
     * page puts its cursor on the first row.
     */
    private void prepareMenuText(int page) {
        switch(page) {
        case 3:
            if(helpLines == null) {
                helpLines = GameUtil.wrapText("【操作说明】|方向键上（或2键）：菜单指令向上/角色向上移动|方向键下（或8键）：菜单指令向下/角色向下移动|方向键左（或4键）：菜单指令向左/角色向左移动|方向键右（或6键）：菜单指令向右/角色向右移动|方向键中（或5键）：确定/对话/开启宝箱|7键：剧情提示|9键：开启腾云术|左软键：确定/游戏中调出系统菜单|右软键：返回/游戏中调出角色属性菜单",

                        146);

            }
            // With twelve help lines the lowest scroll position is -(12 - 2) * 30 = -300.
            if(helpLines.length - 8 <= 0)
                scrollLimit = 15;
            else
                scrollLimit = -(helpLines.length - 2) * 30;
            listY = 15;
            break;

        case 4:
            String aboutText = "《苍生诀》|　|示例工作室出品|　|客服电话|　|000-00000000";
            if(aboutLines == null) {
                aboutLines = GameUtil.wrapText(aboutText, 146);
            }
            if(aboutLines.length - 8 <= 0)
                scrollLimit = 15;
            else
                scrollLimit = -(aboutLines.length - 2) * 30;
            listY = 15;
            break;

        case 2:
                menuCol = 4;
                break;
        }
    }

    /**
     * Edition page: keys 16 and 1 flip the cursor between the two editions. Confirm starts or
     * continues the game in that edition; the left soft key goes back to the cover.
     */
    public void updateMainMenu2(){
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
            // Edition 1 is open only when saveFlag is 1; otherwise the purchase offer page (7)
            // opens instead.
            if (saveFlag==1 || menuCursor!=1) {
                saveSlot = (byte) menuCursor;
                    // The cover row that led here decides the action: code 0 starts a new game and
                    // code 1 continues one.
                    if (choiceTable[4 - menuCol] == 0) {
                        roster = loadRoster();
                        player = loadPlayer();
                        startNewGame();

                        // The slot levels in record 6 are read after the new game has been set up.
                        loadRecord(6);
                    }
                    if (choiceTable[4 - menuCol] == 1) {

                        roster = loadRoster();
                        player = loadPlayer();
                        saveMode = false;



                        // Continuing reads the slot levels and the shared state before deciding
                        // where to go.
                        loadRecord(6);
                        loadRecord(4);

                        // Without a pending return the player picks a slot in the save menu (21);
                        // with one, record 5 is loaded directly.
                        if (!pendingReturn) {
                            changeState(21);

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



    /**
     * Purchase offer page: confirm sends two SMS messages and opens edition 1 only if both
     * succeed. Either outcome shows a message on page 8, and the left soft key goes back.
     */
    public void updateConfirm2() {
        if(GameCanvas.isConfirm()){
            boolean sms = GameUtil.sendSms(30);
            boolean sms2 = GameUtil.sendSms(30);
            if (sms&&sms2) {
                // The flag is stored right away in its own record so it survives a restart.
                saveFlag=1;
                saveRecord();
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


    /**
     * Any key on the message page returns to the cover menu.
     */
    public void updateInfo() {
        if (GameCanvas.anyPressed()){
            setMenuState(2);

        }
    }


    private void updateSplashMenu() {
            if(GameCanvas.anyPressed()) {
                setMenuState(2);
            }

    }

        /**
         * Splash page: the background is centred and the prompt blinks.
         */
        private void drawSplashPanel(Graphics g) {

            g.setClip(0, 0, 176, 208);
            drawAnchoredRegion(g, background, 0, 0, background.getWidth(),
                    background.getHeight(), 0,
                    (176 - background.getWidth()) / 2,
                    (208 - background.getHeight()) / 2, 0);
            // blinkTick runs from 1 to 10: values 1 to 5 draw the prompt and 6 to 10 skip it, so
            // it is on for five frames and off for five.
            if(this.blinkTick++ > 5) {
                if(this.blinkTick > 10) {
                    this.blinkTick = 1;
                }
                return;
            }
            g.setColor(0xFFFF66);
            drawAnchoredString(g,"任意键继续", 88, 138, 18);
        }

   /**
    * Edition page: the two edition names sit over the confirm panel, with the selected one in
    * light yellow.
    */
   public void paintTextMenu(Graphics g) {
      int boxHeight = 62;
      // top = (208 - 62) >> 1 = 73, so with the 20 px step from 62 / 3 the names sit at y 93 and
      // 113.
      int top = 208 - boxHeight >> 1;
      int left = 176 - 160 >> 1;
      g.setClip(0, 0, 176, 208);
      drawAnchoredRegion(g, background, 0, 0, background.getWidth(), background.getHeight(), 0, (176 - background.getWidth()) / 2, (208 - background.getHeight()) / 2, 0);
      g.translate(0, 0);
      drawConfirmPanel(g);
      g.translate(0, 0);

      for(int index = 0; index < menuLabels.length; ++index) {
         if (menuCursor != index) {
            g.setColor(16750899);
         } else {
            g.setColor(16777062);
         }

         drawAnchoredString(g, menuLabels[index], 88, top + boxHeight / 3 * (index + 1), 3);
      }

   }

   /**
    * Page 8: background plus the last message set by showMessage.
    */
   public void paintMessage() {
      graphics.setClip(0, 0, 176, 208);
      drawAnchoredRegion(graphics, background, 0, 0, background.getWidth(), background.getHeight(), 0, (176 - background.getWidth()) / 2, (208 - background.getHeight()) / 2, 0);
      drawMessageBox(graphics, message3, 16777062);
   }

   /**
    * Cover menu: keys 16 and 1 move the cursor with wrapping between 0 and 4. Confirm acts on
    * choiceTable[4 - menuCol].
    */
   private void updateCoverMenu() {
      if (GameCanvas.isPressed(16)) {
         menuCol--;
         menuCol = wrapInRange(menuCol, 0, 4);
      } else if (GameCanvas.isPressed(1)) {
         menuCol++;
         menuCol = wrapInRange(menuCol, 0, 4);
      } else if (GameCanvas.isConfirm()) {
         // Cover rows map to codes 5, 3, 2, 1 and 0 from menuCol 0 to 4: edition page, help, about
         // or more games.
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
                  exitGame();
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

   /**
    * Cover menu: the background is drawn and then only the selected row of the cover image,
    * bobbing.
    */
   private void paintCoverMenu(Graphics g) {
      g.setClip(0, 0, 176, 208);
      drawAnchoredRegion(g, background, 0, 0, background.getWidth(), background.getHeight(), 0, (176 - background.getWidth()) / 2, (208 - background.getHeight()) / 2, 0);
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
            int phase = stateTicks % 6;
            // bounce starts at -3 each frame and is changed only for the selected entry. Phases 1,
            // 2 and 5 give -2, phases 3 and 4 give -1, and phase 0 leaves -3. For example,
            // stateTicks = 9 gives phase 3, so the entry is drawn 1 pixel above top.
            if (phase >= 1 && phase <= 2 || phase > 4 && phase <= 6) {
               ++bounce;
            } else if (phase > 2 && phase <= 4) {
               bounce += 2;
            }
         }
      }

      int row = 4 - menuCol;
      // Each cover row is a 13 px band of coverImage, so row 2 is read from y 26, and it is drawn
      // centred at x 88.
      drawAnchoredRegion(g, coverImage, 0, 0 + row * 13, coverImage.getWidth(), 13, 0, 88, top + bounce, 3);
   }

   /**
    * More-games page: confirm asks the platform to open the publisher's page, and either soft key
    * choice ends the game loop.
    */
   private void updateMoreGames() {
      if (GameCanvas.isConfirm()) {
         try {
            midlet.platformRequest("http://wap.publisher.example");
         } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
         }

         // exitGame runs whether or not the request succeeded, because the
         // ConnectionNotFoundException is caught above.
         exitGame();
      }

      if (GameCanvas.isSoftLeft()) {
         exitGame();
      }

   }

   /**
    * More-games prompt with the two soft-key labels at the screen corners.
    */
   private void paintMoreGames(Graphics g) {
      g.setColor(0);
      g.setClip(0, 0, 176, 208);
      g.fillRect(0, 0, 176, 208);
      g.setColor(16777062);
      String s = "\u662f\u5426\u8bbf\u95ee\u6349\u9c7c\u624b\u6e38\uff1f";
      int x = (176 - g.getFont().stringWidth(s)) / 2;
      g.drawString(s, x, 98, 0);
      drawConfirmButtons(g, 0, 0, 176, 208, 2);
   }

   /**
    * About page: confirm or the left soft key returns to the cover menu.
    */
   private void updateAbout() {
      if (GameCanvas.isConfirm() || GameCanvas.isSoftLeft()) {
         setMenuState(2);
      }

   }

   /**
    * About text lines are centred 22 px apart from y 25; the back icon sits at the corner of the
    * back soft key.
    */
   private void paintAbout(Graphics g) {
      g.setColor(16777215);

      for(int line = 0; line < aboutLines.length; ++line) {
         drawAnchoredString(g, aboutLines[line], 88, 25 + line * 22, 18);
      }

      // The back icon follows the soft keys: bottom right normally, bottom left when they are
      // swapped.
      if (!GameCanvas.swappedSoftKeys) {
         drawAnchoredRegion(g, backIcon, 0, 0, backIcon.getWidth(), backIcon.getHeight(), 0, 171, 203, 40);
      } else {
         drawAnchoredRegion(g, backIcon, 0, 0, backIcon.getWidth(), backIcon.getHeight(), 0, 5, 203, 36);
      }

   }

   /**
    * Help page: either key returns to the cover; right or down scroll up 12 px, left or up scroll
    * down. The position is kept between scrollLimit and 15.
    */
   private void updateHelp() {
      if (GameCanvas.isConfirm() || GameCanvas.isSoftLeft()) {
         setMenuState(2);
      }

      if (GameCanvas.isRight() || GameCanvas.isDown()) {
         listY -= 12;
      }

      if (GameCanvas.isLeft() || GameCanvas.isUp()) {
         listY += 12;
      }

      listY = GameUtil.clamp(listY, scrollLimit, 15);
   }

   private void paintHelp(Graphics g) {
      if (helpLines == null) {
         helpLines = GameUtil.wrapText("\u3010\u64cd\u4f5c\u8bf4\u660e\u3011|\u65b9\u5411\u952e\u4e0a\uff08\u62162\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0a/\u89d2\u8272\u5411\u4e0a\u79fb\u52a8|\u65b9\u5411\u952e\u4e0b\uff08\u62168\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0b/\u89d2\u8272\u5411\u4e0b\u79fb\u52a8|\u65b9\u5411\u952e\u5de6\uff08\u62164\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u5de6/\u89d2\u8272\u5411\u5de6\u79fb\u52a8|\u65b9\u5411\u952e\u53f3\uff08\u62166\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u53f3/\u89d2\u8272\u5411\u53f3\u79fb\u52a8|\u65b9\u5411\u952e\u4e2d\uff08\u62165\u952e\uff09\uff1a\u786e\u5b9a/\u5bf9\u8bdd/\u5f00\u542f\u5b9d\u7bb1|7\u952e\uff1a\u5267\u60c5\u63d0\u793a|9\u952e\uff1a\u5f00\u542f\u817e\u4e91\u672f|\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u6e38\u620f\u4e2d\u8c03\u51fa\u7cfb\u7edf\u83dc\u5355|\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de/\u6e38\u620f\u4e2d\u8c03\u51fa\u89d2\u8272\u5c5e\u6027\u83dc\u5355", 146);
      }

      g.setColor(16777215);
      setClipSaving(g, 0, 0, 176, 183);

      for(int line = 0; line < helpLines.length; ++line) {
         // only lines that are at least partly on screen are drawn
         if (listY + line * 30 + 30 + 30 >= 0 && listY + line * 30 <= 208) {
            drawAnchoredString(g, helpLines[line], 15, listY + line * 30, 20);
         }
      }

      restoreClip(g);
      if (!GameCanvas.swappedSoftKeys) {
         drawAnchoredRegion(g, backIcon, 0, 0, backIcon.getWidth(), backIcon.getHeight(), 0, 171, 203, 40);
      } else {
         drawAnchoredRegion(g, backIcon, 0, 0, backIcon.getWidth(), backIcon.getHeight(), 0, 5, 203, 36);
      }

   }

   /**
    * Sound prompt shown once after the intro. The left soft key turns sound off and confirm turns
    * it on; either answer starts music track 0 and loads the settings (state 22).
    */
   private void updateSoundPrompt() {
      if (bgImage == null) {
         bgImage = GameUtil.loadImage("/jm21.png");
         backImage = GameUtil.loadImage("/jm22.png");
      }

      Graphics g = display.backGraphics;
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      g.setColor(16777062);
      drawAnchoredString(g, "\u662f\u5426\u5f00\u542f\u97f3\u4e50?", 88, 104, 3);
      // The two soft-key images swap sides when the soft keys are swapped, so each stays over its
      // key.
      if (!GameCanvas.swappedSoftKeys) {
         drawAnchoredRegion(g, bgImage, 0, 0, bgImage.getWidth(), bgImage.getHeight(), 0, 3, 205, 36);
         drawAnchoredRegion(g, backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 0, 173, 205, 40);
      } else {
         drawAnchoredRegion(g, backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 0, 3, 205, 36);
         drawAnchoredRegion(g, bgImage, 0, 0, bgImage.getWidth(), bgImage.getHeight(), 0, 173, 205, 40);
      }

      if (GameCanvas.isConfirm() || GameCanvas.isSoftLeft()) {
         if (GameCanvas.isSoftLeft()) {
            GameUtil.soundOn = false;
         } else {
            GameUtil.soundOn = true;
         }
         // The settings page's staged sound value was copied before this answer; it follows it.
         soundAvailable = GameUtil.soundOn;
         GameUtil.playMusic(0);

         changeState(22);
      }

   }

   /**
    * pendingAction is the flow of the breakthrough screen. 0 is select, or the SMS result when
    * offsetX2 is 1 or 2. 1 is confirm, 2 is the progress animation, 3 is the result and 4 is the
    * SMS purchase dialog.
    */
   private void updateAcupoint() {
      switch(pendingAction) {
      case 0:
         if (offsetX2 == 0) {
            updateAcupointSelect();
         } else if (offsetX2 == 1 || offsetX2 == 2) {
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

   /**
    * Draws the acupoint page for the same steps as updateAcupoint.
    */
   private void paintAcupoint(Graphics g) {
      switch(pendingAction) {
      case 0:
         paintCharacterStatus(g);
         if (offsetX2 == 1) {
            drawBuySuccess(g);
         } else if (offsetX2 == 2) {
            drawBuyFailure(g);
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
         drawSmsPanel(g);
         if (purchaseResult == 1) {
            paintBreakthroughSuccess(g);
         } else if (purchaseResult == 2) {
            paintBreakthroughFailure(g);
         } else {
            paintDefaultResult(g);
         }
         break;
      case 4:
         drawFullPanel(infoLines);
         break;
      default:
         break;
      }

   }

   /**
    * Acupoint selection: keys 64 and 4 change the shown character and go back to the first point.
    * Keys 1 and 16 step through points 0 to 5 with wrapping, confirm asks to open the point, and
    * the left soft key returns to the menu list.
    */
   private void updateAcupointSelect() {
      if (GameCanvas.isPressed(64)) {
         rotateCharacters(0);
         frame = 0;
      }

      if (GameCanvas.isPressed(4)) {
         rotateCharacters(1);
         frame = 0;
      }

      if (GameCanvas.isPressed(1)) {
         if (frame > 0) {
            --frame;
         } else {
            frame = 5;
         }
      }

      if (GameCanvas.isPressed(16)) {
         if (frame < 5) {
            ++frame;
         } else {
            frame = 0;
         }
      }

      if (GameCanvas.isConfirm()) {
         pendingAction = 1;
      }

      if (GameCanvas.isSoftLeft()) {
         // Leaving drops the grid images and reloads the menu strips the page list needs.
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

   /**
    * Either key clears the SMS result and returns to selection.
    */
   private void updateSmsResult() {
      if (GameCanvas.isConfirm()) {
         pendingAction = 0;
         offsetX2 = 0;
      }

      if (GameCanvas.isSoftLeft()) {
         pendingAction = 0;
         offsetX2 = 0;
      }

   }

   /**
    * Confirm starts the progress animation; the left soft key goes back to selection.
    */
   private void updateAcupointConfirm() {
      if (GameCanvas.isConfirm()) {
         pendingAction = 2;
      }

      if (GameCanvas.isSoftLeft()) {
         pendingAction = 0;
      }

   }

   /**
    * The progress step is the confirm view with the progress panel on top.
    */
   private void paintAcupointProgress(Graphics g) {
      paintAcupointConfirm(g);
      drawIntroPanel(g);
      drawBreakthroughProgress(g);
   }

   private void paintAcupointConfirm(Graphics g) {
      paintCharacterStatus(g);
      drawSmsPanel(g);
      g.setColor(16777062);
      g.drawString(confirmText, (176 - g.getFont().stringWidth(confirmText)) / 2, 98, 0);
   }

   /**
    * Marquee under the acupoint grid. It names the first skill in this point's row of
    * GameUtil.skillTable whose state is 0 or 5, read from the item catalogue or the skill table
    * depending on fromCatalog.
    */
   private void paintSkillMarquee(Graphics g, int x, int y, int innerX, int innerWidth, int height, int left, boolean fromCatalog, int role) {
      String text = null;
      if (fromCatalog) {
         for(int slot = 0; slot < 6; ++slot) {
            // The search stops at the first entry in state 0 or 5. A last slot in state 1 gives
            // the empty text when no earlier slot matched.
            if (roster[role].skillState(GameUtil.skillTable[frame][slot]) == 0 || roster[role].skillState(GameUtil.skillTable[frame][slot]) == 5) {
               text = ItemCatalog.all[GameUtil.skillTable[frame][slot]].name;
               break;
            }

            if (roster[role].skillState(GameUtil.skillTable[frame][slot]) == 1 && slot == 5) {
               text = GameUtil.emptyText;
            }
         }
      } else {
         for(int slot = 0; slot < 6; ++slot) {
            if (roster[role].skillState(GameUtil.skillTable[frame][slot]) == 0 || roster[role].skillState(GameUtil.skillTable[frame][slot]) == 5) {
               text = Skill.all[GameUtil.skillTable[frame][slot]].name;
               break;
            }

            if (roster[role].skillState(GameUtil.skillTable[frame][slot]) == 1 && slot == 5) {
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

   /**
    * Status page for characters[0]: experience or dashes, the stat lines and the bars. The
    * acupoint grid is drawn on top, and the arrows appear when there is more than one member.
    */
   private void paintCharacterStatus(Graphics g) {
      CharacterData character = characters[0];
      StringBuffer buffer = new StringBuffer();
      // A level outside expTable is shown as "-/-" rather than indexing past the array.
      if (characters[0].level < GameUtil.expTable.length) {
         buffer.append(character.exp);
         buffer.append("/");
         buffer.append(GameUtil.expTable[character.level]);
      } else {
         buffer.append("-");
         buffer.append("/");
         buffer.append("-");
      }

      String rankText = buffer.toString();
      buffer.delete(0, buffer.length());
      buffer.append(character.stats[0]);
      buffer.append("/");
      buffer.append(character.stats[1]);
      String healthText = buffer.toString();
      String[] lines = new String[7];
      lines[0] = rankText;
      lines[1] = healthText;
      lines[2] = String.valueOf(character.stats[2]);
      // Stats 3 and 4 are stored times 100 and the two max values times 10, so they are divided
      // for display.
      lines[3] = String.valueOf(character.stats[3] / 100);
      lines[4] = String.valueOf(character.stats[4] / 100);
      lines[5] = String.valueOf(character.maxValues[0] / 10);
      lines[6] = String.valueOf(character.maxValues[1] / 10);
      int role = character.id;
      int charLevel = character.level;
      int[] values = new int[]{character.hp, character.stats[5], character.mp, character.maxMp};
      // These two fields are set as a side effect of painting, and tryBreakthrough indexes
      // roster[activeRole]. The status must therefore be painted before a breakthrough is
      // attempted.
      this.activeRole = character.id;
      this.count = character.level;
      this.paintStatusBackground(g, role, null, charLevel, values);
      this.paintAcupointGrid(g, role);
      if (this.characters.length > 1) {
         this.drawCharacterAnim(g);
      }

   }

   /**
    * Only the page background is drawn; the other arguments are not read.
    */
   public void paintStatusBackground(Graphics g, int role, Image icon, int level, int[] values) {
      this.drawPageBackground(g);
   }

   /**
    * The six points form two columns of three: indices 0 to 2 at x 45 and indices 3 to 5 at x 115,
    * with y 74, 102 and 130. In barSegment the selected look is the second 35-pixel column, while
    * in barEnd it is the left half.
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
      int markerWidth = barEnd.getWidth() / 2;
      g.setClip(0, 0, 176, 208);

      // Left column: indices 0 to 2 from y 74 in 28 px steps.
      for(int index = 0; index < 3; ++index) {
         if (frame == index) {
            drawAnchoredRegion(g, barSegment, labelWidth, index * rowHeight, labelWidth, rowHeight, 0, labelX, gridY + index * rowGap, 20);
            drawAnchoredRegion(g, barEnd, 0, 0, markerWidth, barEnd.getHeight(), 0, markerX, gridY + index * rowGap, 20);
         } else {
            drawAnchoredRegion(g, barSegment, 0, index * rowHeight, labelWidth, rowHeight, 0, labelX, gridY + index * rowGap, 20);
            drawAnchoredRegion(g, barEnd, markerWidth, 0, markerWidth, barEnd.getHeight(), 0, markerX, gridY + index * rowGap, 20);
         }
      }

      // Right column: indices 3 to 5, shifted 70 px right and using the same rows.
      for(int index = 3; index < 6; ++index) {
         if (frame == index) {
            drawAnchoredRegion(g, barSegment, labelWidth, index * rowHeight, labelWidth, rowHeight, 0, labelX + columnGap, gridY + (index - 3) * rowGap, 20);
            drawAnchoredRegion(g, barEnd, 0, 0, markerWidth, barEnd.getHeight(), 0, markerX + columnGap, gridY + (index - 3) * rowGap, 20);
         } else {
            drawAnchoredRegion(g, barSegment, 0, index * rowHeight, labelWidth, rowHeight, 0, labelX + columnGap, gridY + (index - 3) * rowGap, 20);
            drawAnchoredRegion(g, barEnd, markerWidth, 0, markerWidth, barEnd.getHeight(), 0, markerX + columnGap, gridY + (index - 3) * rowGap, 20);
         }
      }

      paintSkillMarquee(g, left + width, top + height / 2 - g.getFont().getHeight() / 2, left + 8, width - 16, height, left, true, role);
   }

   private void updateAcupointProgress() {
      int step = 4;
      // breakthroughProgress grows by 4 per update, so it reaches 60 after 15 calls and the 16th call
      // resolves the attempt. breakthroughProgress is reset so the next attempt animates from 0.
      if (breakthroughProgress < 60) {
         breakthroughProgress += step;
      } else {
         pendingAction = 3;
         breakthroughProgress = 0;
         tryBreakthrough();
      }

   }

   /**
    * Tries to open the point selected by frame for roster[activeRole]. The six entries of its
    * skillTable row are tried in order, and the first affordable one that openSkill accepts with 0
    * costs its extraValue and ends with result 1.
    */
   public void tryBreakthrough() {
      if (budget >= minCost && budget >= 0) {
         for(int slot = 0; slot < 6; ++slot) {
            ItemStats stats = ItemCatalog.all[GameUtil.skillTable[frame][slot]];
            // When nothing opens, the last entry tried decides the result: 3 if it was affordable
            // but refused, 2 if it cost more than the budget.
            if (budget - stats.extraValue >= 0) {
               if (roster[activeRole].openSkill(GameUtil.skillTable[frame][slot]) == 0) {
                  int bonus = 0;
                  purchaseResult = 1;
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

   /**
    * Either key returns to selection after a result.
    */
   private void updateAcupointResult() {
      if (GameCanvas.isConfirm()) {
         pendingAction = 0;
      }

      if (GameCanvas.isSoftLeft()) {
         pendingAction = 0;
      }

   }

   /**
    * After a failure, confirm opens the SMS offer (step 4) with its text wrapped to 146 px; the
    * left soft key returns to selection.
    */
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
    * SMS offer for stones: confirm sends message 21. Success adds GameUtil.smsMoney and the first
    * reward to budget, marks the settings dirty and returns to selection. Either way the result
    * text is shown over the page.
    */
   private void updateSmsPurchase() {
      if (GameCanvas.isConfirm()) {
         if (GameUtil.sendSms(21)) {
            int index = 0;
            player.money += GameUtil.smsMoney;
            budget += GameUtil.smsRewards[index];
            dirtyFlag = true;
            infoName = "短信发送成功";
            offsetX2 = 1;
            pendingAction = 0;
         } else {
            infoName = "短信发送失败";
            offsetX2 = 2;
         }

         setSubState(2);
      }

      if (GameCanvas.isSoftLeft()) {
         pendingAction = 0;
      }

   }

   /**
    * Shows only the success text at y 98; the other locals are not used.
    */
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

   /**
    * Failure panel: three centred lines at y 84, 98 and 112 inside the confirm panel.
    */
   private void paintBreakthroughFailure(Graphics g) {
      String title = "冲穴失败";
      String reason = "逆天丹不足";
      String hint = "请购买逆天丹";
      drawConfirmPanel(g);
      g.setColor(16777062);
      g.drawString(title, (176 - g.getFont().stringWidth(title)) / 2, 84, 0);
      g.drawString(reason, (176 - g.getFont().stringWidth(reason)) / 2, 98, 0);
      g.drawString(hint, (176 - g.getFont().stringWidth(hint)) / 2, 112, 0);
   }

   /**
    * Default result: the empty text centred at y 98.
    */
   public void paintDefaultResult(Graphics g) {
      g.setColor(16777062);
      String text = GameUtil.emptyText;
      int cost = GameUtil.pillCount;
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

	// shows the two splash images one after the other, then opens screen 14
	private void updateIntro() {
		String[] splashPaths = { "/tb1.png", "/tb.png" };
		int[] backColors = { 0, 0 };
		Image img = null;
		Graphics backG = display.backGraphics;
		backG.setColor(0);

		// splashStep is static, so the intro runs once per class load: 0 and 1 each show a
		// splash, 2 spends one extra frame, and 3 opens screen 14.
		switch (splashStep) {
		case 0: {
			try {
				img = Image.createImage(splashPaths[splashStep]);
			} catch (IOException e) {
			}
			backG.setColor(backColors[0]);
			backG.fillRect(0, 0, 176, 208);
			drawAnchoredRegion(backG, img, 0, 0, img.getWidth(), img.getHeight(), 0, 88, 104, 3);
			display.flushFrame();
			try {
				Thread.sleep(1600L);
			} catch (InterruptedException e) {
			}
			backG.fillRect(0, 0, 176, 208);
			splashStep++;
			break;
		}

		case 1: {
			try {
				img = Image.createImage(splashPaths[splashStep]);
			} catch (IOException e) {
			}
			backG.setColor(backColors[0]);
			backG.fillRect(0, 0, 176, 208);
			drawAnchoredRegion(backG, img, 0, 0, img.getWidth(), img.getHeight(), 0, 88, 104, 3);
			display.flushFrame();
			try {
				Thread.sleep(1600L);
			} catch (InterruptedException e) {
			}
			backG.fillRect(0, 0, 176, 208);
			splashStep++;
			break;
		}

		case 2:
			splashStep++;
			break;

		case 3:
			changeState(14);
			break;

		default:
			break;
		}
		display.flushFrame();
	}

	/**
	 * Starts a top banner for 15 map frames.
	 */
	public void setMessage(String message) {
		this.bannerText = message;
		bannerTicks = 15;
		hasMessage = true;
	}

	/**
	 * Reads a table from a resource: an int count, then that many unsigned shorts, so every value
	 * is from 0 to 65535. If reading fails part way, the partly filled array is returned; if the
	 * count cannot be read, null is returned.
	 */
	public static int[] loadIntArray(String path) {
		int[] result = null;
		try {
			DataInputStream is = new DataInputStream(path.getClass().getResourceAsStream(path));

			result = new int[is.readInt()];

			for (int i = 0; i < result.length; i++) {
				if (i % 10 == 0) {}

				result[i] = is.readUnsignedShort();
			}

			is.close();
		} catch (Exception e) {

		}
		return result;
	}

	public PartyMember[] loadMembers(short[] templateIds) {
		return gameData.createMembers(templateIds);
	}

	/**
	 * Draws the scene: map or black, the paused cover, actors (prepared first when withMap), the
	 * letterbox, then the closing cover. The later layers hide the earlier ones.
	 */
	private void drawScene(boolean withMap) {
		if (!mapHidden) {
			tileMap.draw();
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
		}
		if (paused) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
		}
		if (withMap) {
			dialog.prepare();
		}
		dialog.draw(withMap);
		if (letterboxShown) {
			drawLetterbox();
		}
		if (screenClosed) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
		}
	}

	// black bars at top and bottom; captions are typed out in the top bar
	private void drawLetterbox() {
		// With 11 units, the top bar is 36 px and the bottom bar 54 px.
		int top = 208 / letterboxUnits * topBarUnits;
		int bottom = 208 / letterboxUnits * bottomBarUnits;
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, top);
		graphics.fillRect(0, 208 - bottom, 176, bottom);
		if (captionRunning) {
			captionTicks++;
			// Each caption line is centred horizontally in the top bar.
			int textX = 176 - graphics.getFont().stringWidth(lines[captionLine]) >> 1;
			// A line stays for scrollSpeed ticks. It is typed one more character every fifth tick
			// and shown whole once charCount reaches its length.
			if (captionTicks < scrollSpeed) {
				graphics.setColor(16777215);
				if (charCount >= lines[captionLine].length()) {
					drawAnchoredString(graphics, lines[captionLine], textX, top / 2 - GameCanvas.font.getHeight() / 2, 20);
				} else {
					drawAnchoredString(graphics, lines[captionLine].substring(0, charCount), textX, top / 2 - GameCanvas.font.getHeight() / 2, 20);
				}
				if (captionTicks % 5 == 0) {
					charCount++;
				}
			} else {
				// After its time the next line starts, and the caption ends after the last line.
				captionLine++;
				if (captionLine >= lines.length) {
					captionRunning = false;
				} else {
					captionTicks = 0;
				}
			}
		}
	}

	// shows two lines of the page at a time and pages on with the confirm key
	private void drawPage() {
		// Missing lines past the end of the body are drawn blank, so an odd last page shows one
		// line.
		String[] page = new String[2];
		for (int i = 0; i < 2; i++) {
			if (i + pageStart >= body.length) {
				page[i] = "";
			} else {
				page[i] = body[i + pageStart];
			}
		}
		drawDialog(graphics, pageTitle, page, color);
		if (GameCanvas.isConfirm()) {
			pageStart += 2;
			// Passing the last page closes the dialog and releases the script.
			if (pageStart >= body.length) {
				pageStart = 0;
				frameCounter = 0;
			}
		}
	}

	/**
	 * One frame of scripted play. Mode 0 lets the script run; every other mode shows something and
	 * holds the script until the mode sets frameCounter back to 0.
	 */
	private void updateScript() {
		// A script frame never lets the map trigger a transition.
		Config.pending = false;
		// Idle mode: the map moves and Constants.tick advances the script, which can call
		// handleEvent and set a new mode.
		if (frameCounter == 0) {
			tileMap.update(true);
			if (!wipeClosed) {
				drawScene(false);
			}
			Constants.tick();
		}
		if (frameCounter == 27) {
			drawPrompt(graphics, dialogLines, creditsY);
			updatePrompt();
		}
		switch (frameCounter) {
		// Mode 1 only redraws the scene with actors.
		case 1:
			tileMap.update(true);
			drawScene(true);
			break;
		// Mode 2 runs the speech bubble started by event 5 until it goes inactive.
		case 2:
			dialog.speech.update(false);
			drawScene(true);
			if (!dialog.speech.active) {
				frameCounter = 0;
			}
			break;
		// Mode 3 is a timed message box from showMessage, drawn over the scene or over black after
		// a closing wipe.
		case 3:
			if (!wipeClosed) {
				tileMap.update(true);
				drawScene(true);
			} else {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 208);
			}
			if (messageSkippable && GameCanvas.isConfirm()) {
				frameCounter = 0;
			}
			// The countdown ends the box, so a box set with duration 15 stays 15 frames.
			if (cursorX2 <= 0) {
				frameCounter = 0;
				break;
			}
			drawMessageBox(graphics, message3, messageColor);
			cursorX2--;
			break;
		// Mode 4 is the paged dialog from event 2, with the speaker portrait when one is set.
		case 4: {
			if (!wipeClosed) {
				tileMap.update(true);
				drawScene(true);
			} else {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 208);
			}
			// The portrait is drawn only when the index is inside Config.icons and that slot is
			// not null.
			boolean inRange = portraitIndex < Config.icons.length;
			drawPage();
			if (inRange && portraitIndex < Config.icons.length && Config.icons[portraitIndex] != null) {
				graphics.setClip(0, 0, 176, 208);
				Config.icons[portraitIndex].sprite.draw(display, 34, 155, false, false, 0);
			}
			break;
		}
		// Mode 6 waits waitTicks frames with the scene running.
		case 6:
			tileMap.update(true);
			drawScene(false);
			waitTicks--;
			if (waitTicks <= 0) {
				frameCounter = 0;
			}
			break;
		// Mode 7 is a yes/no page from event 13 that stores 0 for confirm and 1 for the left soft
		// key.
		case 7:
			tileMap.update(true);
			drawScene(false);
			graphics.translate(0, 0);
			drawFullPanel(dialogLines);
			graphics.translate(0, 0);
			if (GameCanvas.isConfirm()) {
				Constants.vars[resultVar] = 0;
				frameCounter = 0;
			}
			if (GameCanvas.isSoftLeft()) {
				Constants.vars[resultVar] = 1;
				frameCounter = 0;
			}
			break;
		case 11:
			// closing wipe
			tileMap.update(true);
			drawScene(false);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, wipeHeight);
			graphics.fillRect(0, 208 - wipeHeight, 176, 208);
			graphics.fillRect(0, 0, wipeWidth, 208);
			graphics.fillRect(176 - wipeWidth, 0, 176, 208);
			// From 0 at 6 px a frame, this is reached after 15 steps at 90. It is clamped to 88,
			// half the width, and wipeHeight is then 105.
			if (wipeWidth >= 88) {
				frameCounter = 0;
				wipeClosed = true;
				screenClosed = true;
				wipeWidth = 88;
				break;
			}
			wipeWidth += 6;
			wipeHeight += 7;
			break;
		case 12:
			// opening wipe
			if (Config.pending) {
				Config.pending = false;
			}
			tileMap.update(true);
			// The first frame after a closing wipe only clears wipeClosed. From 88 and 105, both
			// edges reach 0 after 15 frames.
			if (wipeClosed) {
				wipeClosed = false;
				break;
			}
			drawScene(false);
			wipeWidth -= 6;
			wipeHeight -= 7;
			if (wipeWidth <= 0) {
				frameCounter = 0;
				wipeWidth = 0;
				break;
			}
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, wipeHeight);
			graphics.fillRect(0, 208 - wipeHeight, 176, 208);
			graphics.fillRect(0, 0, wipeWidth, 208);
			graphics.fillRect(176 - wipeWidth, 0, 176, 208);
			break;
		// Mode 13 shows body text over the last frame until maxWaves frames have passed, then
		// restarts through startup loading, which ends on the title.
		case 13:
			// stateTicks is static and is not advanced here.
			if (stateTicks >= maxWaves) {
				tileMap.needsRefresh = true;
				changeState(1);
				frameCounter = 0;
				break;
			}
			for (int i = 0; i < body.length; i++) {
				graphics.setColor(16777215);
				drawAnchoredString(graphics, body[i], 10, 10 + i * 13, 20);
			}
			break;
		// Mode 14 is a yes/no page drawn over the full screen.
		case 14:
			tileMap.update(true);
			drawScene(false);
			drawFullPanel(dialogLines);
			if (GameCanvas.isConfirm()) {
				Constants.vars[resultVar] = 0;
				frameCounter = 0;
			}
			if (GameCanvas.isSoftLeft()) {
				Constants.vars[resultVar] = 1;
				frameCounter = 0;
			}
			break;
		// Mode 15 holds the first balloon for waitTicks frames and then hides it.
		case 15:
			tileMap.update(true);
			drawScene(true);
			waitTicks--;
			if (waitTicks <= 0) {
				frameCounter = 0;
				Config.firstBalloon.active = false;
			}
			break;
		case 18:
			// battle loading, one step per frame
			cursorX2++;
			if (cursorX2 < 8) {
				if (cursorX2 == 1) {
					loadingTip = GameUtil.tips[GameUtil.randomInt(0, GameUtil.tips.length - 1)];
				}
				drawLoadingScreen(cursorX2, 7);
			}
			switch (cursorX2) {
			case 1:
				GameUtil.setLoadMode(1);
				break;
			case 2:
				levelData = new StageTable(level);
				PartyMember.templates = loadMembers(GameUtil.resolveIds(levelData.memberIds, true));
				break;
			case 3:
				for (int i = 0; i < levelData.memberIds.length; i++) {
					levelData.members[i] = PartyMember.templates[levelData.memberIds[i]].copy();
				}
				break;
			case 5: {
				// Script battles use mode 4, unlike the mode 0 used for map encounters.
				this.battle = new BattleScreen(this, player, levelData, 4, 0, 0, false, effects, skills, itemDefs);
				currentBackground = backgroundPaths[GameUtil.mapBackgrounds[levelIndex] - 1];
				this.battle.background = GameUtil.loadImage(0, currentBackground);
				// Battles listed in GameUtil.specialBattles cannot be escaped. The flag is set
				// back to true after the battle finishes.
				if (GameUtil.contains(level, GameUtil.specialBattles)) {
					BattleScreen.escapable = false;
					break;
				}
				BattleScreen.escapable = true;
				break;
			}
			case 6:
				this.battle.load();
				this.battle.init();
				break;
			case 7:
				this.battle.start();
				break;
			case 8: {
				releaseLoadingImages();
				this.battle.finish();
				BattleScreen.escapable = true;
				break;
			}
			case 9:
				// The result is stored as a byte in the script variable chosen by event 31.
				Constants.vars[battleResultVar] = (byte) this.battle.battleResult;
				this.battle = null;
				levelData = null;
				GameUtil.setLoadMode(0);
				// At most one life per battle, even if coins2 is 60 or more.
				if (coins2 >= 30) {
					coins2 -= 30;
					stageNo++;
				}
				saveGame(4);
				frameCounter = 0;
				break;
			default:
				break;
			}
			break;
		// Mode 19 flashes: even counts fill with flashColor and odd counts show the scene. Event
		// 61 with 2 counts 4, 3, 2, 1, giving fill, scene, fill, scene.
		case 19:
			graphics.setColor(flashColor);
			if (flashCount > 0) {
				if (flashCount % 2 == 0) {
					graphics.fillRect(0, 0, 176, 208);
				} else {
					drawScene(false);
				}
			} else {
				frameCounter = 0;
			}
			flashCount--;
			break;
		// Mode 23 holds the second balloon for waitTicks frames.
		case 23:
			tileMap.update(true);
			drawScene(true);
			waitTicks--;
			if (waitTicks <= 0) {
				frameCounter = 0;
				Config.secondBalloon.active = false;
			}
			break;
		// Mode 25 is a yes/no page in the centred panel, from event 20.
		case 25:
			tileMap.update(true);
			drawScene(false);
			drawCenteredPanel(dialogLines);
			if (GameCanvas.isConfirm()) {
				Constants.vars[resultVar] = 0;
				frameCounter = 0;
			}
			if (GameCanvas.isSoftLeft()) {
				Constants.vars[resultVar] = 1;
				frameCounter = 0;
			}
			break;
		// Mode 26 scrolls lines up from y 213, as set by event 65, and then restarts through
		// startup loading.
		case 26: {
			// scrolling text, upwards by scrollSpeed pixels per frame
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
			graphics.setColor(16777215);
			setClipSaving(graphics, 0, 0, 176, 208);
			int line;
			for (line = 0; line < lines.length; line++) {
				if (listY + line * 21 + 21 + 21 >= 0 && listY + line * 21 <= 208) {
					drawAnchoredString(graphics, lines[line], 15, listY + line * 21, 20);
				}
			}
			restoreClip(graphics);
			// line now equals lines.length, so this ends once the last row has scrolled above the
			// top. With 10 lines that is at listY <= -210.
			if (listY + line * 21 <= 0) {
				tileMap.needsRefresh = true;
				changeState(1);
				frameCounter = 0;
			}
			listY -= scrollSpeed;
			break;
		}
		case 28:
			updateMenuSelection();
			break;
		default:
			break;
		}
	}

	public void drawCenteredPanel(String[] text) {
		int top = 44 + 10;
		drawPanel(graphics, panelImage, 0, 44, 176, 100);
		graphics.setColor(16777062);
		for (int i = 0; i < text.length; i++) {
			drawAnchoredString(graphics, text[i], 88, top + i * 23, 18);
		}
		drawConfirmButtons(graphics, 0, 44, 176, 100, 7);
	}

	public void drawFullPanel(String[] text) {
		int height = 208;
		int top = 0 + panelImage.getHeight();
		drawPanel(graphics, panelImage, 0, 0, 176, height);
		graphics.setColor(16777062);
		for (int i = 0; i < text.length; i++) {
			drawAnchoredString(graphics, text[i], 15, top + i * 23 + 5, 20);
		}
		drawConfirmButtons(graphics, 0, 0, 176, height, 4);
	}

	/**
	 * THREAD_FRAME_MS is the frame time of runPictureScene's own loop; BACKGROUND_LOAD_TIME is the
	 * pause before event 37 reloads a map.
	 */
	private static final long THREAD_FRAME_MS = 80L;
	private static final int BACKGROUND_LOAD_TIME = 200;

	/**
	 * Runs one script command. op picks the action and args holds its operands, mostly string
	 * indices, actor indices and script variable indices. Commands that must be seen set
	 * frameCounter, so updateScript holds the script until they finish.
	 */
	public void handleEvent(int op, short[] args) {
		switch (op) {
		case 1: {
			// Wait: hold the script for args[0] frames.
			frameCounter = 6;
			waitTicks = args[0];
			break;
		}
		case 2: {
			color = 0x00FFFF66;
			// Dialog page: args[3] restricts it to one edition, with 2 for both. args[0] is the
			// title string, args[1] the body and args[2] the portrait.
			if (saveSlot == args[3] || args[3] == 2) {
				frameCounter = 4;
				portraitIndex = args[2];
				this.pageStart = 0;
				this.body = GameUtil.wrapText(
						(String) Constants.strings.elementAt(args[1]), 165);
				pageTitle = (String) Constants.strings.elementAt(args[0]);
			}
			break;
		}
		case 3: {
			// show msg
			if (saveSlot == args[2] || args[2] == 2) {
				frameCounter = 3;
				messageSkippable = true;
				showMessage((String) Constants.strings.elementAt(args[0]),
						args[1], 15);
			}
			break;
		}
		case 4: {
			// Walk: actor args[0] moves toward (args[1], args[2]). A speed is set only on an axis
			// where the target differs from the actor's position.
			Config cfg = dialog.actors[args[0]];
			cfg.visible = true;
			cfg.moving = true;
			walkTargetX = args[1];
			walkTargetY = args[2];
			cfg.scripted = true;
			if (walkTargetX != cfg.posX) {
				cfg.speedX = args[3];
			}
			if (args[5] == 1) {
				cfg.speedX = -cfg.speedX;
			}
			if (walkTargetY != cfg.posY) {
				cfg.speedY = args[4];
				if (args[6] == 1) {
					cfg.speedY = -cfg.speedY;
				}
			}
			// The y action is set after the x action, so a diagonal walk shows the vertical walk
			// action, 5 or 4.
			if (cfg.speedX > 0) {
				cfg.setAction(7, false);
				cfg.flipped = false;
			} else if (cfg.speedX < 0) {
				cfg.setAction(6,
						false);
				cfg.flipped = true;
			}

			if (cfg.speedY > 0) {
				cfg.setAction(5, false);
			} else if (cfg.speedY < 0) {
				cfg.setAction(4, false);
			}

			autoMode = args[5] == 1;
			break;
		}
		case 5: {
			// Speech bubble: args[0] is the text, args[1] the speaker name and args[2] 1 for the
			// left side.
			frameCounter = 2;
			dialog.speech.active = true;
			dialog.speech.textIndex = args[0];
			dialog.speech.nameIndex = args[1];
			dialog.speech.onLeft = args[2] == 1;
			break;
		}
		case 6: {
			// Starts the closing wipe from 0 width.
			frameCounter = 11;
			wipeWidth = 0;
			break;
		}
		case 7: {
			// Uncovers the screen and starts the opening wipe.
			screenClosed = false;
			frameCounter = 12;
			break;
		}
		case 8: {
			// Map change: the new map is args[0], and the hero starts at (args[1], args[2]) once
			// level loading finishes.
			levelIndex = args[0];
			GameUtil.mapX = args[1];
			GameUtil.mapY = args[2];
			changeState(2);
			break;
		}
		case 12:
			// Opens shop args[0] of kind args[1], with the shop reset to its welcome menu.
			shopIndex = args[0];
			shopKind = args[1];
			setScreen(3, true);
			break;
		case 13:
		{
			// SMS prompt: only the text up to and including the first full stop is kept, followed
			// by the contact line. With no full stop the kept part is empty.
			frameCounter = 7;
			resultVar = args[0];
			this.pageStart = 0;
			String text = (String) Constants.strings.elementAt(args[1]);
			StringBuffer buffer = new StringBuffer();
			buffer.append(text.substring(0, text.indexOf("。") + 1));
			buffer.append("|客服电话：|010-00000000");
			this.dialogLines = GameUtil.wrapText(buffer.toString(),
					146);
			break;
		}
		case 14: {
			// Adds one item through player.addOne with args[0] and args[1].
			player.addOne(args[0], args[1]);
			break;
		}
		case 15: {
			// 获取经验
			frameCounter = 3;
			StringBuffer buffer = new StringBuffer();
			switch (args[0]) {
			case 4: {
				for (int index = 0; index < player.memberCount; ++index) {
					player.members[index]
							.exp += args[1];
				}
				buffer.append("全体");
				break;
			}
			default: {
				CharacterData.roster[args[0]].exp += args[1];
				buffer.append(CharacterData.roster[args[0]].name
						.substring(1));
				break;
			}
			}
			buffer.append("获取");
			buffer.append(args[1]);
			buffer.append("经验");
			showMessage(buffer.toString(), 5, 10);
			break;
		}
		case 16: {
			// Teaches skill args[1] to party member args[0] by replacing its skill id array with
			// one that is a single entry longer.
			CharacterData member = (CharacterData) player.members[args[0]];
			int skill = args[1];
			short[] skills = new short[member.skillIds.length + 1];
			GameUtil.arrayCopy(member.skillIds, 0, skills, 0,
					member.skillIds.length);
			skills[member.skillIds.length] = (short) skill;
			member.skillIds = skills;
			break;
		}
		case 18: {
			// 显示角色
			Config actor = dialog.actors[Constants.vars[args[0]]];
			actor.visible = true;
			actor.setAction(args[1], false);
			actor.posX = actor.startX = args[2];
			actor.posY = actor.startY = args[3];
			frameCounter = 0;
			break;
		}
		case 19: {
			// Text page for script mode 13: stateTicks is reset so its timer counts from 0.
			body = GameUtil.wrapText(
					(String) Constants.strings.elementAt(args[0]),
					156);
			stateTicks = 0;
			frameCounter = 13;
			break;
		}
		case 20: {
			// The yes/no page is drawn in the centred panel, so the mode ends as 25.
			frameCounter = 7;
			resultVar = args[0];
			pageStart = 0;
			dialogLines = GameUtil.wrapText(
					(String) Constants.strings.elementAt(args[1]), 146);
			frameCounter = 25;

			break;
		}
		case 23: {
			// Copies the stone count into a script variable; the cast keeps its low byte, and 0 to
			// 99 fit.
			Constants.vars[args[0]] = (byte) budget;
			break;
		}
		case 24: {
			// 灵石
			if (args[0] == 0) {
				budget += args[1];
				if (budget > 99) {
					budget = 99;
					showMessage("灵石数量已满", 2, 10);
					frameCounter = 3;
				}
			} else {
				if (budget > 0) {
					budget -= args[1];
					if (budget < 0) {
						budget = 0;
					}
				}
			}
			break;
		}
		case 28: {
			Constants.status = 3;
			break;
		}
		case 29: {
			// Mode 9 is held; updateScript has no case for it, so only another command can clear
			// it.
			frameCounter = 9;
			break;
		}
		case 30: {
			frameCounter = 1;
			break;
		}
		case 31: {
			// Script battle: args[0] is the battle and args[1] the variable that receives its
			// result.
			frameCounter = 18;
			cursorX2 = 0;
			level = args[0];
			battleResultVar = args[1];
			break;
		}
		case 32: {
			Config actor = dialog.actors[Constants.vars[args[0]]];
			actor.visible = false;
			frameCounter = 0;
			break;
		}
		case 33: {
			// 展示画面
			int imageId = args[0];
			int style = args[1];
			String[] text = GameUtil.wrapText(
					(String) Constants.strings.elementAt(args[2]),
					141);
			runPictureScene(imageId, style, text);
			frameCounter = 0;
			break;
		}
		case 34:
		{
			// Join and leave change the party and rebuild the follow chain; event 36 joins without
			// rebuilding.
			int id = args[0];
			player.addMember(id);
			rebuildFollowChain();
			break;
		}
		case 35:
		{
			int id = args[0];
			player.removeMember(id);
			rebuildFollowChain();
			break;
		}
		case 36:
		{
			int memberId = args[0];
			player.addMember(memberId);
			break;
		}
		case 37: {
			// Reloads the current map from scratch and respawns the hero at the dialog's entrance,
			// facing dialog.facing % 8. Load errors are ignored, so the map continues with
			// whatever was built.
			counter = 0;
			onIdle();
			tileMap.reset(true);
			dialog.release();
			dialog.reset();
			levelIndex = dialog.mapId;
			try {
				GameUtil.pause(BACKGROUND_LOAD_TIME);
				tileMap.load("/m", dialog.mapId);
				tileMap.build(true);
				dialog.loadData("/a", reloadSprites);
				dialog.loadScene("/s", dialog.mapId);
			} catch (Exception e) {
			}

			dialog.prepare();
			dialog.begin();
			int[] spawn = dialog.spawnPoint(dialog.entrance);
			Config.hero.posX = spawn[0];
			Config.hero.posY = spawn[1];
			Config.hero.setAction(dialog.facing % 8, false);
			Config.hero.frame = 0;
			Config.tick = 0;
			for (int index = 0; index < dialog.actors.length; ++index) {
				Config actor = dialog.actors[index];
				if (actor != null) {
					actor.reset();
				}
			}

			Config.hero.refresh();
			rebuildFollowChain();
			// The map's own state is entered last, as in the last step of level loading.
			changeState(GameUtil.screenIds[levelIndex]);
			break;
		}
		case 38: {
			// Stores the selected index from Config into a script variable.
			Constants.vars[args[0]] = (byte) Config.selectedIndex;
			break;
		}
		case 39: {
			// A purchase runs only when the prompt's variable holds 0, meaning confirm. Success
			// unlocks, shows a message and writes the shared record.
			if (Constants.vars[args[0]] == 0) {
				if (GameUtil.sendSms(18)) {
					cleared = true;
					frameCounter = 3;
					showMessage("恭喜习得开锁术", 5, 20);
					saveGame(4);
				} else {
					frameCounter = 3;
					showMessage("机会失去了就", 5, 20);
				}
			}
			break;
		}
		case 40: {
			// 解锁飞行
			if (Constants.vars[args[0]] == 0) {
				if (GameUtil.sendSms(17)) {
					flyUnlocked = true;
					frameCounter = 3;
					showMessage("驾雾腾云开启", 5, 20);
					saveGame(4);
				} else {
					frameCounter = 3;
					showMessage("驾雾腾云开启失败", 5, 20);
				}
			}
			break;
		}
		case 41:
		{
			// A first-kind balloon on the actor named by a script variable, held args[2] frames.
			int actorIndex = Constants.vars[args[1]];
			dialog.actors[actorIndex].showBalloon(args[0]);
			frameCounter = 15;
			waitTicks = args[2];
			break;
		}
		case 45: {
			// 表现动作
			byte actorIndex = Constants.vars[args[0]];
			dialog.actors[actorIndex].setAction(args[1], false);
			dialog.actors[actorIndex].speedX = 0;
			dialog.actors[actorIndex].speedY = 0;
			break;
		}
		case 48: {
			// Marks every party member defeated and updates their states.
			for (int index = 0; index < player.memberCount; ++index) {
				((CharacterData) player.members[index]).defeated = true;
				((CharacterData) player.members[index]).updateState();
			}
			break;
		}
		case 49: {
			// Direct-index forms of events 18 and 32: args[0] is the actor itself, not a variable.
			Config actor = dialog.actors[args[0]];
			actor.visible = true;
			actor.setAction(args[1], false);
			actor.posX = actor.startX = args[2];
			actor.posY = actor.startY = args[3];
			frameCounter = 0;
			break;
		}
		case 50: {
			Config actor = dialog.actors[args[0]];
			actor.visible = false;
			frameCounter = 0;
			break;
		}
		case 51: {
			// args[0] 1 hides the map; both branches clear paused.
			if (args[0] == 1) {
				mapHidden = true;
				paused = false;
			} else {
				mapHidden = false;
				paused = false;
			}
			break;
		}
		case 53: {
			// Background.target is set to actor args[0].
			Background.target = dialog.actors[args[0]];
			break;
		}
		case 54: {
			// 金钱
			if (args[0] == 0) {
				player.money += args[1];
				Constants.vars[args[2]] = 0;
				frameCounter = 3;
				StringBuffer buffer = new StringBuffer();
				buffer.append("恭喜获取");
				buffer.append(args[1]);
				buffer.append("金钱");
				showMessage(buffer.toString(), 5, 10);
			} else {
				if (args[1] <= player.money) {
					Constants.vars[args[2]] = 0;
					player.money -= args[1];
				} else {
					Constants.vars[args[2]] = 1;
				}
			}
			break;
		}
		case 55: {
			// A random number from 0 to 99 in a script variable.
			Constants.vars[args[0]] = (byte) GameUtil.randomInt(0,
					99);
			break;
		}
		case 57:
		{
			// Ownership test: args[2] gets 0 when id args[1] is in the item list (kind 0) or the
			// equipment list (kind 1), and 1 when it is not.
			short id = args[1];
			short kind = args[0];
			short[] list = null;
			switch (kind) {
			case 0:
				list = player.itemIds;
				break;
			case 1: {
				list = player.equipIds;
				break;
			}
			}

			Constants.vars[args[2]] = 1;
			for (int index = 0; index < list.length; ++index) {
				if (list[index] == id) {
					Constants.vars[args[2]] = 0;
					break;
				}
			}
			break;
		}
		case 58: {
			// Removes one unit of id args[1] from items (kind 0) or equipment (kind 1) if it is
			// held.
			short kind = args[0];
			short id = args[1];
			short[] list = null;
			switch (kind) {
			case 0:
				list = player.itemIds;
				break;
			case 1:
				list = player.equipIds;
				break;
			}
			for (int index = 0; index < list.length; ++index) {
				if (list[index] == id) {
					if (kind == 0) {
						player.removeItem(id);
					} else {
						player.removeEquip(id);
					}
					break;
				}
			}
			break;
		}
		case 59: {
			// 表现动作
			short index = args[0];
			dialog.actors[index].setAction(args[1], false);
			dialog.actors[index].speedX = 0;
			dialog.actors[index].speedY = 0;
			break;
		}
		case 60: {
			// Relative walk: args[1] is the distance, args[2] the speed and args[3] the direction
			// 0 to 3.
			int index = 60 == op ? args[0]
					: Constants.vars[args[0]];
			Config actor = dialog.actors[index];
			actor.visible = true;
			actor.moving = true;
			actor.scripted = true;
			autoMode = false;
			actor.speed = args[2];
			switch (args[3]) {
			case 0:
				walkTargetX = actor.posX + args[1];
				walkTargetY = actor.posY;
				actor.speedX = args[2];
				actor.speedY = 0;
				break;
			case 1:
				walkTargetX = actor.posX - args[1];
				walkTargetY = actor.posY;
				actor.speedX = -args[2];
				actor.speedY = 0;
				break;
			case 2:
				walkTargetY = actor.posY + args[1];
				walkTargetX = actor.posX;
				actor.speedY = args[2];
				actor.speedX = 0;
				break;
			case 3:
				walkTargetY = actor.posY - args[1];
				walkTargetX = actor.posX;
				actor.speedY = -args[2];
				actor.speedX = 0;
				break;
			}
			// Directions 0 to 3 (right, left, down, up) pick the walk actions 7 to 4, as case 4
			// picks them from its speeds.
			actor.setAction(7 - args[3], false);
			break;
		}
		case 61: {
			// args[0] flashes become twice as many flash frames; args[1] picks red (0) or white
			// (1).
			flashCount = args[0];
			flashCount <<= 1;
			int[] colors = new int[] { 16711680,
					16777215 };
			flashColor = colors[args[1]];
			frameCounter = 19;
			break;
		}
		case 65: {
			// Scrolling text: args[0] is the string and args[1] the speed in pixels per frame,
			// starting just below the screen at y 213.
			screenClosed = false;
			lines = GameUtil.wrapText(
					(String) Constants.strings.elementAt(args[0]),
					146);
			scrollSpeed = args[1];
			listY = 213;
			frameCounter = 26;
			break;
		}
		case 66: {
			// Events 66 and 67 show a balloon on actor args[1] for args[2] frames; they differ
			// only in which balloon mode later hides it.
			dialog.actors[args[1]].showBalloon(args[0]);
			frameCounter = 15;
			waitTicks = args[2];
			break;
		}
		case 67: {
			dialog.actors[args[1]].showBalloon(args[0]);
			frameCounter = 23;
			waitTicks = args[2];
			break;
		}
		case 71: {
			// Copies the armour level into a script variable.
			Constants.vars[args[0]] = (byte) armorLevel;
			break;
		}
		case 72: {
			// args[1] 1 or 2 buys that armour level through its own SMS. On success the level is
			// stored in the variable and the shared record is written.
			boolean unlocked = false;
			if (args[1] == 1) {
				if (GameUtil.sendSms(28)) {
					unlocked = true;
				}
			} else if (args[1] == 2) {
				if (GameUtil.sendSms(29)) {
					unlocked = true;
				}
			}
			if (unlocked) {
				armorLevel = (short) args[1];
				Constants.vars[args[0]] = (byte) args[1];
				saveGame(4);
			}
			break;
		}
		case 73:
		{
			storeLeaderLevel();
			break;
		}
		case 74: {
			// Yes/no prompt shown over the scene; updateScript draws it whenever the mode is 27.
			frameCounter = 27;
			resultVar = args[0];
			pageStart = 0;
			dialogLines = GameUtil.wrapText(
					(String) Constants.strings.elementAt(args[1]), 146);
			break;
		}
		case 77: {
			// Sets and persists the edition flag from args[0] and confirms it with a message.
			saveFlag = (byte) args[0];
			saveRecord();
			frameCounter = 3;
			showMessage("女生版已开启", 5, 20);
			break;
		}
		default:
			break;
		}
	}

	public void showMessage(String message, int colorIndex, int duration) {
		this.message3 = message;
		// colorIndex must be 0 to 5. messageColor stores the message colour and cursorX2 its duration.
		messageColor = highlightColors[colorIndex];
		cursorX2 = duration;
	}

	/**
	 * Plays a picture scene in its own blocking loop of 80 ms frames. run is not looping
	 * meanwhile, so this loop latches keys itself in the phases that read input. It returns when
	 * introPhase leaves 1 to 4.
	 */
	private void runPictureScene(int imageId, int style, String[] text) {
		Image image = GameUtil.loadImage(new StringBuffer().append("/dh").append(imageId).append(".png").toString());
		introPhase = 1;
		phaseTicks = 0;
		for (;;) {
			long frameEnd = System.currentTimeMillis() + THREAD_FRAME_MS;
			switch (introPhase) {
			// Phase 1 is a black pause; phase 2 reveals the image; phases 3 and 4 show the text as
			// credits or as a slow scroll.
			case 1:
				advanceIntro();
				clearScreen();
				break;
			case 2:
				advanceReveal(style);
				drawIntro(image);
				break;
			case 3:
				GameCanvas.latchPressed();
				updateCredits(text);
				GameCanvas.latchReleased();
				drawCredits(image, text);
				break;
			case 4:
				GameCanvas.latchPressed();
				updateScroll();
				GameCanvas.latchReleased();
				drawScroll(image, text);
				break;
			default:
				// any other phase ends the sequence
				return;
			}
			display.flushFrame();
			// wait out the rest of the frame
			for (long currentTime = System.currentTimeMillis(); frameEnd > currentTime; currentTime = System.currentTimeMillis()) {
				Thread.yield();
			}
		}
	}

	/**
	 * Seven frames of black: phaseTicks runs from 0 to 6 before the reveal starts.
	 */
	private void advanceIntro() {
		if (phaseTicks++ > 5) {
			phaseTicks = 0;
			introPhase = 2;
		}
	}

	private void clearScreen() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
	}

	/**
	 * The reveal grows 2 px per frame and ends after 36 frames, when phaseTicks passes 70. Style 0
	 * then starts the credits and style 1 the scroll.
	 */
	private void advanceReveal(int style) {
		phaseTicks += 2;
		if (phaseTicks > 70) {
			phaseTicks = 0;
			switch (style) {
			case 0:
				introPhase = 3;
				creditsScrolling = true;
				creditsY = 208;
				break;
			case 1:
				introPhase = 4;
				scrollY = 198;
				break;
			default:
				break;
			}
		}
	}

	private void drawIntro(Image image) {
		int height = image.getHeight();
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		if (introPhase != 3 && introPhase != 4) {
			// The clip is centred on the image's vertical middle and grows by 2 px per frame each
			// way. For a 100 px image with phaseTicks 20, it spans y 55 to 95.
			setClipSaving(graphics, 0, 25 + (height >> 1) - phaseTicks, 176, phaseTicks << 1);
		}
		drawAnchoredRegion(graphics, image, 0, 0, image.getWidth(), height, 0, 0, 25, 20);
		if (introPhase != 3 && introPhase != 4) {
			restoreClip(graphics);
		}
	}

	/**
	 * Credits stop once the first line has moved above 164 - 16 * (lines + 1). With 3 lines that
	 * is y 100, about 108 frames after starting at 208.
	 */
	private void updateCredits(String[] text) {
		if (creditsY-- < 164 - 16 * (text.length + 1)) {
			creditsScrolling = false;
		}
		if (GameCanvas.isSoftLeft() && !creditsScrolling) {
			introPhase = -1;
		}
	}

	/**
	 * While scrolling, the text is clipped to the band from y 149 to 193 under the image;
	 * afterwards the exit label shows at the bottom right.
	 */
	private void drawCredits(Image image, String[] text) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		drawAnchoredRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), 0, 0, 25, 20);
		if (creditsScrolling) {
			graphics.setColor(16777215);
			setClipSaving(graphics, 0, 149, 176, 44);
			for (int i = 0; i < text.length; i++) {
				drawAnchoredString(graphics, text[i], 17, creditsY + i * 16, 20);
			}
			restoreClip(graphics);
		} else {
			graphics.setColor(16777215);
			drawAnchoredString(graphics, "退出", 171, 203, 40);
		}
	}

	/**
	 * The scroll moves one pixel every second frame. After 240 frames the left soft key can end
	 * the scene.
	 */
	private void updateScroll() {
		phaseTicks++;
		if (phaseTicks % 2 == 0) {
			scrollY--;
		}
		if (phaseTicks > 240 && GameCanvas.isSoftLeft()) {
			introPhase = -1;
		}
	}

	/**
	 * Each line is centred at x 88 and clipped to the same text band as the credits.
	 */
	private void drawScroll(Image image, String[] text) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		drawAnchoredRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), 0, 0, 25, 20);
		if (phaseTicks <= 240) {
			graphics.setColor(16777215);
			for (int i = 0; i < text.length; i++) {
				setClipSaving(graphics, 0, 149, 176, 44);
				drawAnchoredString(graphics, text[i], 88, scrollY + i * 16, 18);
				restoreClip(graphics);
			}
		} else {
			graphics.setColor(16777215);
			drawAnchoredString(graphics, "退出", 171, 203, 40);
		}
	}

	/**
	 * Writes record stage of the current store: 1 to 3 for a save slot, 4 for the shared state
	 * only, 5 for the return point.
	 */
	public boolean saveGame(int stage) {
		return saveRecords(stage, true);
	}

	/**
	 * Builds one record: mode 1 holds slot data, mode 2 the shared state, mode 0 a one-byte
	 * placeholder. Modes 1 and 2 end in a 4-byte checksum of everything before it, which
	 * readRecord checks. Any exception returns whatever was built, possibly null.
	 */
	private byte[] buildSaveData(int mode) {
		byte[] bytes = null;
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteStream);
			switch (mode) {
			case 0:
				out.close();
				byteStream.close();
				return new byte[1];
			case 1:
				// The order here, system data, player, script variables then dialog, is the order
				// readRecord reads back.
				writeSystemData(out);
				Player.instance.save(out);
				Constants.save(out);
				Dialog.save(out);
				break;
			case 2:
				writeGameState(out);
				break;
			}
			bytes = byteStream.toByteArray();
			// the payload is followed by its checksum
			long checksum = GameUtil.checksum(bytes, 0, bytes.length);
			bytes = null;
			out.writeInt((int) checksum);
			out.flush();
			bytes = byteStream.toByteArray();
			out.close();
			byteStream.close();
		} catch (Exception e) {
		}
		return bytes;
	}

	/**
	 * Appends a one-byte record holding saveFlag to the edition store; loadSettings reads record
	 * 1. Errors are printed and otherwise ignored.
	 */
	private void saveRecord() {
		try {
			RecordStore store = RecordStore.openRecordStore(currentName, true);
			byte[] data = new byte[] { saveFlag };
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

  /**
   * Reads saveFlag from record 1 of the edition store if it has any records, then starts the
   * startup load (state 1) whatever happened.
   */
  private void loadSettings()
  {
    try
    {
      RecordStore localRecordStore = RecordStore.openRecordStore(this.currentName, true);
      if (localRecordStore.getNumRecords() > 0) {
        this.saveFlag = localRecordStore.getRecord(1)[0];
      }
      localRecordStore.closeRecordStore();
    } catch (RecordStoreFullException e) {
      e.printStackTrace();
    } catch (RecordStoreNotFoundException e) {
      e.printStackTrace();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
    changeState(1);
  }

  /**
   * Writes the save for the current edition. Slot 4 writes only the shared state, any other slot
   * writes that slot plus the shared state and the slot levels. A new store is laid out in full
   * first. Returns false if anything failed, so callers can skip their success messages.
   */
  private boolean saveRecords(int slot, boolean fromMenu)
  {
    RecordStore recordStore = null;
    try
    {
      if (saveSlot == 0) {
        recordStore = RecordStore.openRecordStore("game61_0", true);
      } else {
        recordStore = RecordStore.openRecordStore("game61_1", true);
      }

      // Records 1-3 hold the save slots, 4 the shared game state, 6 the slot levels
      if (slot != 4) {
        if (recordStore.getNumRecords() > 0) {
          // An existing store is expected to hold all six records; setRecord on a missing id
          // throws, and the catch below returns false so no menu marks the slot as saved.
          byte[] defaultBytes = buildSaveData(1);
          recordStore.setRecord(slot, defaultBytes, 0, defaultBytes.length);
          defaultBytes = buildSaveData(2);
          recordStore.setRecord(4, defaultBytes, 0, defaultBytes.length);
          recordStore.setRecord(6, this.learnedIds, 0, this.learnedIds.length);
        } else {
          // A new store gets placeholder records in 1 to 3, except the slot being saved, then the
          // shared state as 4, a placeholder as 5 and the slot levels as 6.
          byte[] defaultBytes = buildSaveData(0);
          byte[] saveBytes = buildSaveData(1);
          for (int i = 1; i <= 3; i++) {
            if (i == slot)
              recordStore.addRecord(saveBytes, 0, saveBytes.length);
            else {
              recordStore.addRecord(defaultBytes, 0, defaultBytes.length);
            }
          }

          byte[] metaBytes = buildSaveData(2);
          recordStore.addRecord(metaBytes, 0, metaBytes.length);

          recordStore.addRecord(defaultBytes, 0, defaultBytes.length);

          // For slot 5 the placeholder just added as record 5 is replaced with the slot data.
          if (slot == 5) {
            recordStore.setRecord(5, saveBytes, 0, saveBytes.length);
          }
          recordStore.addRecord(this.learnedIds, 0, this.learnedIds.length);
        }

      }
      else if (recordStore.getNumRecords() > 0) {
        byte[] metaBytes = buildSaveData(2);
        recordStore.setRecord(4, metaBytes, 0, metaBytes.length);
      } else {
        // A new store written only for the shared state gets placeholders everywhere except record
        // 4.
        byte[] defaultBytes = buildSaveData(0);
        recordStore.addRecord(defaultBytes, 0, defaultBytes.length);
        recordStore.addRecord(defaultBytes, 0, defaultBytes.length);
        recordStore.addRecord(defaultBytes, 0, defaultBytes.length);
        byte[] saveBytes = buildSaveData(2);
        recordStore.addRecord(saveBytes, 0, saveBytes.length);
        recordStore.addRecord(defaultBytes, 0, defaultBytes.length);
        recordStore.addRecord(this.learnedIds, 0, this.learnedIds.length);
      }

      recordStore.closeRecordStore();
    } catch (Exception e) {
      // a failed write still closes the store it opened
      try {
        recordStore.closeRecordStore();
      } catch (Exception closeException) {
      }
      return false;
    }
    return true;
  }

  /**
   * Loads record slot from the current edition's store, and also the shared record 4 unless slot
   * is 4 or 6. An empty store starts a new game instead. Errors, including ones raised by
   * readRecord, are ignored.
   */
  private void loadRecord(int slot) {
    try {
      RecordStore recordStore;
      if (saveSlot == 0) {
        recordStore = RecordStore.openRecordStore("game61_0", true);
      } else {
        recordStore = RecordStore.openRecordStore("game61_1", true);
      }

      if (recordStore.getNumRecords() > 0) {
        readRecord(slot, recordStore);
        if ((slot != 4) && (slot != 6))
          readRecord(4, recordStore);
      }
      else {
        resetGame();
      }

      recordStore.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /**
   * Save/load slot menu (state 21). Keys 16 and 1 move between slots 1 and 3. Confirm saves into
   * the slot or loads it, and the left soft key goes back to the map when saving or the title when
   * loading.
   */
  private void updateSaveMenu()
  {
    if (display.isPressed(16)) {
      this.pendingLevel += 1;
      // The cursor wraps between slots 1 and 3.
      this.pendingLevel = wrapInRange(this.pendingLevel, 1, 3);
    }
    if (display.isPressed(1)) {
      this.pendingLevel -= 1;
      this.pendingLevel = wrapInRange(this.pendingLevel, 1, 3);
    }
    if (display.isConfirm()) {
      if (saveMode) {
        // The leader's level is stored beside the slot before saving, so the list can label the
        // slot later.
        this.learnedIds[this.pendingLevel - 1] = (byte)player.members[0].level;
        if (saveGame(this.pendingLevel)) {
          this.learned[this.pendingLevel - 1] = true;
          // Entering the map first makes it the state that the following message (17) returns to.
          changeState(3);
          changeState(17);
          showMessage("\u5f53\u524d\u6e38\u620f\u5b58\u50a8\u5b8c\u6bd5", 4, 20);
        }
      } else if (this.learned[this.pendingLevel - 1]) {
        // Only occupied slots can be loaded; confirming an empty one does nothing.
        startContinue();
      }
    }
    if (display.isSoftLeft()) {
      if (saveMode) {
        changeState(3);
      } else {
        changeState(13);
      }
    }
  }

  /**
   * When saving, the scene shows behind the panel; when loading, the plain background does. Slot
   * rows sit at y 91, 115 and 139.
   */
  private void drawSaveMenu(Graphics g)
  {
    if (saveMode) {
      drawScene(false);
      drawPanelTitle(g, this.saveTitle);
    } else {
      drawBackground(g);
      drawPanelTitle(g, this.loadTitle);
    }
    for (int i = 1; i <= 3; i++) {
      if (i == this.pendingLevel) {
        g.setColor(16777062);
      } else {
        g.setColor(16750899);
      }
      // Occupied slots show their level label, empty ones the first label
      if (this.learned[i - 1]) {
        drawAnchoredString(g, this.choiceLabels[i], 88, 80 + (i - 1) * 24 + 11, 3);
      } else {
        drawAnchoredString(g, this.choiceLabels[0], 88, 80 + (i - 1) * 24 + 11, 3);
      }
    }
  }

  /**
   * Marks occupied slots from the store and gives each a label built from learnedIds[i] in
   * choiceLabels[i + 1]. Slots that are not occupied keep their old label text but are drawn with
   * label 0.
   */
  private void refreshSaveLabels()
  {
    boolean hasSaves = checkSaves();
    if (hasSaves) {
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < this.learned.length; i++) {
        if (this.learned[i]) {
          buffer.append("\u7b49\u7ea7 ");
          buffer.append(this.learnedIds[i]);
          buffer.append(" \u7ea7");
          this.choiceLabels[i + 1] = buffer.toString();
          buffer.delete(0, buffer.length());
        }
      }
    }
    // With nothing to load, the load screen gives way to a message, and returnState 13 is where
    // it returns afterwards.
    if (!saveMode && !hasSaves) {
      changeState(17);
      returnState = 13;
      showMessage(this.noSavesText, 4, 20);
    }
  }

  /**
   * Looks at records 1 to 3 of the current store and reports whether any holds a real save.
   */
  private boolean checkSaves()
  {
    boolean found = false;
    try {
      RecordStore recordStore;
      if (saveSlot == 0) {
        recordStore = RecordStore.openRecordStore("game61_0", true);
      } else {
        recordStore = RecordStore.openRecordStore("game61_1", true);
      }

      if (recordStore.getNumRecords() > 0) {
        // A slot record of a single byte is an empty placeholder
        for (int i = 1; i <= this.learned.length; i++) {
          if (recordStore.getRecord(i).length != 1) {
            this.learned[i - 1] = true;
            found = true;
          }
        }
      }
      recordStore.closeRecordStore();
    } catch (RecordStoreException e) {
    }
    return found;
  }

  /**
   * Panel from (29, 46) sized 117 by 115, titled in white at y 63.
   */
  private void drawPanelTitle(Graphics g, String title)
  {
    drawPanel(g, panelImage, 29, 46, 117, 115);
    g.setColor(16777215);
    drawAnchoredString(g, title, 88, 63, 3);
  }

  /**
   * Slot system data in the order readSystemData expects: map and a second byte, six stage flags,
   * hero x and y, then the stone count. The map is written as a byte, so values above 127 come
   * back negative.
   */
  private void writeSystemData(DataOutputStream dataOutputStream)
    throws IOException
  {
    dataOutputStream.writeByte(this.levelIndex);
    dataOutputStream.writeByte(this.cursorX4);
    
    for (int i = 0; i < this.stageCleared.length; i++) {
      dataOutputStream.writeBoolean(this.stageCleared[i]);
    }
    dataOutputStream.writeInt(Config.hero.posX);
    dataOutputStream.writeInt(Config.hero.posY);
    dataOutputStream.writeShort(budget);
  }
  
  /**
   * Shared state in the order readGameState expects. Each value is written at a fixed width, so
   * coins2 keeps only 16 bits. One true flag is written per roster entry.
   */
  private void writeGameState(DataOutputStream dataOutputStream)
    throws IOException
  {
    dataOutputStream.writeBoolean(flyUnlocked);
    dataOutputStream.writeBoolean(cleared);
    dataOutputStream.writeBoolean(hardMode);
    dataOutputStream.writeBoolean(unlockedAll);
    dataOutputStream.writeShort(cap);
    dataOutputStream.writeByte(GameUtil.priceLevel);
    dataOutputStream.writeByte(GameUtil.supportStep);
    dataOutputStream.writeByte(GameUtil.expRate);
    dataOutputStream.writeShort(stageNo);
    dataOutputStream.writeShort(coins2);
    
    dataOutputStream.writeShort(coins);
    dataOutputStream.writeShort(agilityStat);
    dataOutputStream.writeShort(hp);
    dataOutputStream.writeShort(maxLimit);
    dataOutputStream.writeShort(this.equippedAchievement);
    
    for (int i = 0; i < CharacterData.roster.length; i++) {
      dataOutputStream.writeBoolean(true);
    }
    dataOutputStream.writeShort(armorLevel);
    dataOutputStream.writeBoolean(pendingReturn);
  }

  /**
   * Reads one record. Record 6 is copied into learnedIds, a one-byte record starts a new game, and
   * any other record must pass its checksum before it is parsed. A failed checksum shows a message
   * and ends the game loop.
   */
  private void readRecord(int slot, RecordStore recordStore)
  {
    try
    {
      byte[] recordData = recordStore.getRecord(slot);

      // learnedIds has four bytes, so record 6 must not be longer.
      if (slot == 6) {
        GameUtil.arrayCopy(recordData, 0, this.learnedIds, 0, recordData.length);
        return;
      }

      if (recordData.length == 1) {
        resetGame();
        return;
      }

      // The last four bytes hold a checksum of the rest of the record
      long checksum = GameUtil.checksum(recordData, 0, recordData.length - 4);
      
      long largeByte = GameUtil.bytesToLong(recordData[(recordData.length - 4)], recordData[(recordData.length - 3)], recordData[(recordData.length - 2)], recordData[(recordData.length - 1)]);
      
      if (checksum == (largeByte & 0xffffffffL)) {
        ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
        DataInputStream dis = new DataInputStream(bais);

        // Slot records also refresh every roster character after the player is read, so derived
        // stats match the loaded equipment.
        if (slot != 4) {
          readSystemData(dis);

          Player.instance.read(dis);

          for (int i = 0; i < CharacterData.roster.length; i++) {
            refreshCharacter(CharacterData.roster[i]);
          }

          Constants.read(dis);
          Dialog.read(dis);
        } else {
          readGameState(dis);
        }

        dis.close();
        bais.close();
      } else {
        changeState(17);
        showMessage("存档数据异常", 2, 10);
        this.saveEnabled = false;
        enabled2 = false;
      }
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  /**
   * Reads the fields writeSystemData wrote, in the same order. The hero position goes into
   * GameUtil.mapX and mapY, where level loading picks it up.
   */
  private void readSystemData(DataInputStream dataInputStream) throws IOException {
    System.out.println("loadSystemData");
    this.stageLoaded = dataInputStream.readByte();
    this.levelIndex = this.stageLoaded;
    this.cursorX4 = dataInputStream.readByte();
    for (int i = 0; i < this.stageCleared.length; i++) {
      this.stageCleared[i] = dataInputStream.readBoolean();
    }
    GameUtil.mapX = dataInputStream.readInt();
    GameUtil.mapY = dataInputStream.readInt();
    budget = dataInputStream.readShort();
  }

  /**
   * Reads the fields writeGameState wrote, in the same order; the per-roster flags are read and
   * ignored, and every roster entry is marked unlocked.
   */
  private void readGameState(DataInputStream din) throws IOException
  {
    flyUnlocked = din.readBoolean();
    cleared = din.readBoolean();
    hardMode = din.readBoolean();
    unlockedAll = din.readBoolean();
    if (unlockedAll) {
      for (int i = 0; i < CharacterData.roster.length; i++) {
        (CharacterData.roster[i]).power = 300;
        (CharacterData.roster[i]).maxPower = 300;
      }
    }
    cap = din.readShort();
    if (cap < levelCaps[0]) {
      cap = levelCaps[0];
    }
    GameUtil.priceLevel = din.readByte();
    GameUtil.supportStep = din.readByte();
    GameUtil.expRate = din.readByte();
    stageNo = din.readShort();
    coins2 = din.readShort();
    
    coins = din.readShort();
    agilityStat = din.readShort();
    hp = din.readShort();
    maxLimit = din.readShort();
    
    this.equippedAchievement = din.readShort();
    
    for (int i = 0; i < CharacterData.roster.length; i++) {
      din.readBoolean();
      
      CharacterData.roster[i].unlocked = true;
    }
    armorLevel = din.readShort();
    pendingReturn = din.readBoolean();
  }

  /**
   * Starts a fresh game for the current edition. It sets the starting map and position, resets the
   * player, script and dialog, restores each character's default equipment, skills and starting
   * level, and keeps the shared paid state.
   */
  private void resetGame() {
    // Edition 1 starts on map 4 and edition 0 on map 2, each at its own start position.
    if (saveSlot == 1) {
      this.levelIndex = 4;
      GameUtil.mapX = GameUtil.altStartX;
      GameUtil.mapY = GameUtil.altStartY;
    }
    else if (saveSlot == 0) {
      this.levelIndex = 2;
      GameUtil.mapX = GameUtil.startX;
      GameUtil.mapY = GameUtil.startY;
    }
    this.cursorX4 = 0;
    player.reset();

    Constants.reset();
    Dialog.reset();

    // roster must hold at least as many entries as the party has members.
    for (int i = 0; i < player.members.length; i++) {
      this.roster[i].active = true;
      this.roster[i].clear();
      this.roster[i].selectIndex = 0;
    }

    // Clears every stage flag so the new game begins with none.
    for (int i = 0; i < this.stageCleared.length; i++) {
      this.stageCleared[i] = false;
    }

    for (int i = 0; i < CharacterData.roster.length; i++) {
      CharacterData character = CharacterData.roster[i];

      // Each character gets fresh copies of its defaults, so later changes never touch the default
      // arrays.
      character.equipped = null;
      character.equipped = new short[character.defaultEquipIds.length];
      GameUtil.arrayCopy(character.defaultEquipIds, 0, character.equipped, 0, character.defaultEquipIds.length);

      character.skillLevels = null;
      character.skillLevels = new short[character.defaultSkillLevels.length];
      GameUtil.arrayCopy(character.defaultSkillLevels, 0, character.skillLevels, 0, character.defaultSkillLevels.length);

      // setExpTo receives the distance from the current level to the start level.
      character.setExpTo(character.startLevel - character.level);
      
      character.refresh();
      character.active = true;
    }

    try
    {
      RecordStore recordStore;
      if (saveSlot == 0) {
        recordStore = RecordStore.openRecordStore("game61_0", true);
      }
      else {
        recordStore = RecordStore.openRecordStore("game61_1", true);
      }

      // Record 4 is reread only when the store already exists, so paid unlocks survive starting
      // again.
      if (recordStore.getNumRecords() > 0) {
        readRecord(4, recordStore);
      }

      recordStore.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /**
   * Update for state 8, dispatched on screenId: 1 system menu, 2 character menu, 3 shop.
   */
  private void updateMode() {
    switch (this.screenId) {
    case 1:
      updateSubScreen();
      break;
    case 2:
      updateSubMode();
      break;
    case 3:
      updateShop();
      break;
    default:
      break;
    }
  }

  /**
   * Draw for state 8 on a cleared black frame.
   */
  private void renderMode() {
    Graphics g = GameScreen.display.backGraphics;
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);

    switch (this.screenId) {
    case 1:
      drawSubScreen(g);
      break;
    case 2:
      paintSubMode(g);
      break;
    case 3:
      drawShop(g);
    }
  }

  /**
   * Opens side screen nextScreen through state 8, loads the bar, icon and number images it needs,
   * and resets the screen when initial is true.
   */
  public void setScreen(int nextScreen, boolean initial)
  {
    // Entering state 8 first makes the map the returnState.
    changeState(8);

    this.prevScreen = this.screenId;
    this.screenId = nextScreen;
    if (barImage == null) {
      barImage = GameUtil.loadImage("/battlekuang.png");
    }

    if (attributeIcons == null) {
      attributeIcons = GameUtil.loadImage("/shuxing.png");
    }

    if (digitFont == null) {
      digitFont = GameUtil.loadImage("/artnum.png");
    }

    if (bigNumberImage == null) {
      bigNumberImage = GameUtil.loadImage("/artnumbig.png");
    }

    if (barSheet == null) {
      barSheet = GameUtil.loadImage("/jm006.png");
    }

    // With initial false the screen keeps its previous state instead of being initialised again.
    if (initial)
      initScreen(nextScreen);
  }

  /**
   * Resets the first step of the chosen screen: the system menu starts at row 0 on its list, the
   * character menu on its page list, and the shop on its welcome menu.
   */
  private void initScreen(int screenId)
  {
    switch (screenId) {
    case 1:
      this.dialogY = 0;
      this.pressCount2 = 0;
      break;
    case 2:
      this.learnResult = 0;
      setSubMode(0, true);
      break;
    case 3:
      setScreenMode(0, true);
      break;
    default:
      break;
    }
  }

  private void updateSubMode() {
    switch (this.learnProgress) {
    case 0:
      // The first soft-left or confirm only opens the menu; input reaches handleCharacterMenuInput from the
      // next update on.
      if (this.skipFlag) {
        handleCharacterMenuInput();
      } else {
        if (display.isSoftLeft()) {
          this.skipFlag = true;
        }
        if (display.isConfirm()) {
          this.skipFlag = true;
        }
      }
      break;
    case 1:
      updateMenuItem();
      break;
    case 2:
      // The SMS result (setSubState(2)) stays over the page until confirm or back.
      if (display.isConfirm() || display.isSoftLeft()) {
        this.learnProgress = 1;
      }
    }
  }

  /**
   * Draws the character menu: the page list over the scene, a chosen page, or a page with the SMS
   * result.
   */
  private void paintSubMode(Graphics g) {
    switch (this.learnProgress) {
    case 0:
      paintMainMenu(g);

      if (!this.skipFlag)
      {
        drawSoftKeyLabels(g);
      }
      break;
    case 1:
      paintPage(g);
      break;
    case 2:
      paintPage(g);
      drawMessage(g);
    }
  }

  /**
   * Sets the character menu step. Step 0 resets the page choice only when initial; step 1 enters
   * the chosen page through enterState.
   */
  public void setSubMode(int subMode, boolean initial) {
    this.learnProgress = subMode;
    switch (this.learnProgress) {
    case 0:
      if (!initial) break;
      this.learnResult = 0; break;
    case 1:
      enterState(initial);
    }
    return;
  }

  /**
   * Page list input. Number keys open a page at once; keys 16 and 1 move the choice; the left soft
   * key closes the menu and frees its images; confirm opens the chosen page. Each page loads only
   * its own images first.
   */
  private void handleCharacterMenuInput()
  {
    // Number keys 1-9 jump straight to the matching page
    if (display.isLastKey(49)) {
      loadImages();

      mmsBackground = null;
      mmsMessage = null;
      this.learnResult = 0;
      setSubMode(1, true);
    }

    if (display.isLastKey(50)) {
      loadPackImages();

      mmsBackground = null;
      mmsMessage = null;
      this.learnResult = 1;
      setSubMode(1, true);
    }

    if (display.isLastKey(51)) {
      initScreen();

      mmsBackground = null;
      mmsMessage = null;
      this.learnResult = 2;
      setSubMode(1, true);
    }

    if (display.isLastKey(52)) {
      loadSkillImages();

      mmsBackground = null;
      mmsMessage = null;
      this.learnResult = 3;
      setSubMode(1, true);
    }

    if (display.isLastKey(53)) {
      refreshAchievements();

      mmsBackground = null;
      mmsMessage = null;
      this.learnResult = 4;
      setSubMode(1, true);
    }

    if (display.isLastKey(54)) {
      resetSelection();

      mmsBackground = null;
      mmsMessage = null;
      this.learnResult = 5;
      setSubMode(1, true);
    }

    if (display.isLastKey(55)) {
      if (this.shopDialog == null)
        this.shopDialog = new CardPickScreen(this);
      else {
        this.shopDialog.loadIcon();
      }

      mmsBackground = null;
      mmsMessage = null;
      this.learnResult = 6;
      setSubMode(1, true);
    }

    if (display.isLastKey(56)) {
      mmsBackground = null;
      mmsMessage = null;
      this.learnResult = 7;
      setSubMode(1, true);
    }
    if (display.isLastKey(57)) {
      mmsBackground = null;
      mmsMessage = null;
      this.learnResult = 8;
      setSubMode(1, true);
    }

    // Keys 16 and 1 step the selection, which wraps around the nine pages 0 to 8.
    if (display.isPressed(16)) {
      this.learnResult += 1;
    }
    if (display.isPressed(1)) {
      this.learnResult -= 1;
    }
    this.learnResult = wrapInRange(this.learnResult, 0, 8);

    // Closing the menu returns to the map, restores the old key handling and drops every image the
    // menu pages used.
    if (display.isSoftLeft()) {
      changeState(3);

      GameCanvas.useLegacyKeys = true;
      this.learnResult = 0;

      this.mmsMenuSlideSteps[0] = 0;

      if (this.shopDialog != null) {
        this.shopDialog.releaseIcon();
        this.shopDialog = null;
      }

      packTabIcons = null;

      if (frames != null) {
        for (int i = 0; i < frames.length; i++) {
          frames[i] = null;
        }

      }

      barSegment = null;
      barEnd = null;
      expBar = null;
      equipIconSheet = null;
      mmsBackground = null;
      mmsMessage = null;
      barImage = null;
      attributeIcons = null;
      digitFont = null;
      bigNumberImage = null;
      barSheet = null;
    }
    // The row slide steps toward the current choice once per frame.
    updateSlides(this.learnResult);

    // Confirm opens the chosen page. Pages 7 and 8 load nothing, and page 6 creates its card
    // screen on first use.
    if (display.isConfirm()) {
      mmsBackground = null;
      mmsMessage = null;
      switch (this.learnResult) {
      case 0:
        loadImages();
        break;
      case 1:
        loadPackImages();
        break;
      case 2:
        initScreen();
        break;
      case 3:
        loadSkillImages();
        break;
      case 4:
        refreshAchievements();
        break;
      case 5:
        resetSelection();
        break;
      case 6:
        if (this.shopDialog == null) {
          this.shopDialog = new CardPickScreen(this);
          initScreen();
        } else {
          this.shopDialog.loadIcon();
          initScreen();
        }
        break;
      default:
        break;
      }
      setSubMode(1, true);
    }
  }

  /**
   * The page list is drawn over the scene.
   */
  private void paintMainMenu(Graphics g) {
    drawScene(false);
    drawMenu(g);
  }

  /**
   * Runs the chosen page's update. Page 8 toggles flight directly when allowed, or plays the
   * unlock hint script otherwise.
   */
  private void updateMenuItem() {
    switch (this.learnResult) {
    case 0:
      updateCurrentTab();
      break;
    case 1:
      updateTab();
      break;
    case 2:
      updateSkills();
      break;
    case 3:
      updateAcupoint();
      break;
    case 4:
      updateAchievements();
      break;
    case 5:
      updateForge();
      break;
    case 6:
      // shopDialog is created in handleCharacterMenuInput before page 6 is entered, so it is set here.
      this.shopDialog.update();
      break;
    case 7:
      updateHintPage();
      break;
    case 8:
      if ((flyUnlocked) || (GameUtil.isUnlocked(this.dialog.progress, GameUtil.minCost))) {
        this.resultShown = true;
        changeState(3);
      } else {
        Constants.start(Config.unlockHint);
        instance.changeState(9);
      }
    }
  }

  /**
   * Draws the chosen page; page 8 has no view of its own.
   */
  private void paintPage(Graphics g)
  {
    g.translate(0, 0);

    switch (this.learnResult) {
    case 0:
      drawByState(g);
      break;
    case 1:
      renderTab(g);
      break;
    case 2:
      drawSkills(g);
      break;
    case 3:
      paintAcupoint(g);
      break;
    case 4:
      drawAchievements(g);
      break;
    case 5:
      paintForge(g);
      break;
    case 6:
      this.shopDialog.paint(g);
      break;
    case 7:
      drawHelp(g);
    }

    g.translate(0, 0);
  }

  /**
   * Prepares a page on entry. Every page except 4 refreshes derived stats first, and pages 0 and 1
   * also build the inventory lists for the current tab.
   */
  private void enterState(boolean initial) {
    switch (this.learnResult) {
    case 0:
      loadTab(initial);
      // A fresh entry rebuilds the list from the first player.memberCount party members. Entering again
      // without it keeps the previous list, so the page resumes where it was.
      if (initial) {
        this.characters = new CharacterData[player.memberCount];
        for (int i = 0; i < player.memberCount; i++)
          this.characters[i] = ((CharacterData)player.members[i]);
      }
      setTabStep(0, initial);
      break;
    case 1:
      loadTab(initial);

      refreshPartyMembers();
      if (initial) {
        this.characters = new CharacterData[player.memberCount];
        for (int i = 0; i < player.memberCount; i++)
          this.characters[i] = ((CharacterData)player.members[i]);
      }
      break;
    case 2:
      refreshPartyMembers();
      if (initial) {
        this.characters = new CharacterData[player.memberCount];
        for (int i = 0; i < player.memberCount; i++)
          this.characters[i] = ((CharacterData)player.members[i]);
      }
      break;
    case 3:
      refreshPartyMembers();
      if (initial) {
        this.characters = new CharacterData[player.memberCount];
        for (int i = 0; i < player.memberCount; i++)
          this.characters[i] = ((CharacterData)player.members[i]);
      }
      break;
    case 5:
      refreshPartyMembers();
      if (initial) {
        this.characters = new CharacterData[player.memberCount];
        for (int i = 0; i < player.memberCount; i++)
          this.characters[i] = ((CharacterData)player.members[i]);
      }
      break;
    case 6:
      refreshPartyMembers();
      if (initial) {
        this.characters = new CharacterData[player.memberCount];
        for (int i = 0; i < player.memberCount; i++)
          this.characters[i] = ((CharacterData)player.members[i]);
      }
      break;
    default:
      break;
    }
  }

    /**
     * Inventory modes stored in tempIndex; modes 7, 8 and 9 are numbered directly.
     */
    private static final int MODE_BROWSE = 0; // 浏览界面
    private static final int MODE_SUBMENU = 1; // 二级菜单
    private static final int MODE_CONFIRM = 2;
    private static final int MODE_TARGET_SELECT = 3; // 目标选择
    private static final int MODE_SELL = 4; // 出售界面
    private static final int MODE_DETAIL = 5;
    private static final int MODE_USE_SCROLL = 6;

    /**
     * Text modes for initSubMode.
     */
    private static final int STATE_HELP = 0;
    private static final int STATE_CONTACT = 1;

    /**
     * Prepares text for one of two info modes: the stone help text wrapped to 108 px, or the
     * contact offer wrapped to 146 px.
     */
    private void initSubMode(int mode) {
        this.subState = mode;
        switch (subState) {
        case STATE_HELP:
            helpIndex = 0;
            stoneHelpLines = GameUtil
                    .wrapText("充满了天地灵气的石头,集日月之精华，非常罕见。还可与9键搭配使用，暂时清除迷宫内全部敌人。也可在当前界面按确定键短信购买。",
                            108);

            infoLines = null;
            infoName = null;
            break;
        case STATE_CONTACT:
            infoLines = GameUtil.wrapText(new StringBuffer()
                    .append(GameUtil.offerTexts[0]).append("|客服电话：|010-00000000")
                    .toString(), 146);
            break;

        }
    }

    /**
     * Every pack tab uses the same inventory logic, which tells tabs apart through mainIndex.
     */
    private void updateTab() {
        switch (mainIndex) {
        case 0:
        case 1:
        case 2:
        case 3:
            updateInventoryState();
            break;
        }

    }

    /**
     * Every pack tab draws through the same inventory view.
     */
    private void renderTab(Graphics g) {
        switch (mainIndex) {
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
     * entries and entryCounts stay aligned index for index. With initial false the current lists are
     * kept and only browse mode is re-entered.
     */
    private void loadTab(boolean initial) {
        switch (mainIndex) {
        case 0:
            if (initial) {
                int num = player.equipIds.length;
                entries = new ItemDef2[num];
                entryCounts = new int[num];
                if (num > 0) {
                    int entryIndex = 0;
                    for (int i = 0; i < player.equipIds.length; i++) {
                        entries[entryIndex] = ItemDef2.all[player.equipIds[i]];
                        entryCounts[entryIndex] = player.equipCounts[i];
                        entryIndex++;
                    }
                }
            }
            setState(0, initial);
            break;
        case 1:
            if (initial) {
                int num = countItemsOfType(1);
                entries = new ItemCatalog[num];
                entryCounts = new int[num];
                if (num > 0) {
                    int entryIndex = 0;
                    for (int i = 0; i < player.itemIds.length; i++) {
                        if (ItemCatalog.all[player.itemIds[i]].type == 1) {
                            entries[entryIndex] = ItemCatalog.all[player.itemIds[i]];
                            entryCounts[entryIndex] = player.itemCounts[i];
                            entryIndex++;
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
                entryCounts = new int[num];
                if (num > 0) {
                    int entryIndex = 0;
                    for (int i = 0; i < player.itemIds.length; i++) {
                        if (ItemCatalog.all[player.itemIds[i]].type == 0) {
                            entries[entryIndex] = ItemCatalog.all[player.itemIds[i]];
                            entryCounts[entryIndex] = player.itemCounts[i];
                            entryIndex++;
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
                entryCounts = new int[num];
                if (num > 0) {
                    int entryIndex = 0;
                    for (int i = 0; i < player.itemIds.length; i++) {
                        if (ItemCatalog.all[player.itemIds[i]].type == 2) {
                            entries[entryIndex] = ItemCatalog.all[player.itemIds[i]];
                            entryCounts[entryIndex] = player.itemCounts[i];
                            entryIndex++;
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

    /**
     * Inventory update dispatched on tempIndex. Modes 8 and 9 are result screens; either key
     * returns to the equipment tab and rebuilds its list.
     */
    private void updateInventoryState() {
        switch (tempIndex) {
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
        case 8:
        case 9:
            if (GameCanvas.isConfirm() || GameCanvas.isSoftLeft()) {
                tempIndex = MODE_BROWSE;
                mainIndex = 0;
                mode = 0;
                loadTab(true);
            }
            break;

        }
    }

    /**
     * Inventory draw for the same modes; the result screens show their text over the browse list.
     */
    private void renderState(Graphics g) {
        switch (tempIndex) {
        case 0:
            renderBrowse(g);
            break;
        case 1:
            renderSubMenu(g);
            break;
        case 2:
            drawStatusPanel(g);
            break;
        case 3:
            renderTargetSelect(g);
            break;
        case 4:
            drawSellPanel(g);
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
            if (statusMessage != null) {
                g.drawString(statusMessage,
                        (176 - g.getFont().stringWidth(
                                statusMessage)) / 2, 98, 0);
            }
            break;

        }
    }

    /**
     * Switches inventory mode and remembers the previous one. With reset the new mode starts
     * clean: the list goes to the top, the action cursor to 0, the target to the first member, or
     * the quantity to 1.
     */
    private void setState(int state, boolean reset) {
        prevState = tempIndex;
        tempIndex = state;
        if (!reset)
            return;
        switch (tempIndex) {
        case MODE_BROWSE:
            selIndex = 0;
            firstVisible = 0;
            if (entries.length > 0) {
                // The visible window holds at most maxLastVisible + 1 rows. With maxLastVisible 4, three
                // entries give lastVisible 2 and ten entries give lastVisible 4.
                lastVisible = entries.length < maxLastVisible + 1 ? entries.length
                        - 1 : maxLastVisible;
            } else {
                lastVisible = 0;
            }

            break;
        case MODE_SUBMENU:
            itemActionCursor = 0;
            break;

        case MODE_TARGET_SELECT:
            charIndex = 0;
            break;
        case MODE_SELL:
            sellQuantity = 1;
            break;
        case MODE_USE_SCROLL:

            CharacterData ch = (CharacterData) player.members[charIndex];
            // For the use-scroll mode, the old and new item in the chosen slot are compared for
            // the stat change lines, after the set check has run on that member.
            ItemDef2 newItem = ItemDef2.all[entries[selIndex].id]; // 新物品
            short oldId = ch.equipped[entries[selIndex].type]; // 旧物品

            ItemDef2 oldItem = null;
            if (oldId != -1)
                oldItem = ItemDef2.all[oldId];
            checkEquipSet((CharacterData) player.members[charIndex]);
            effectLines = diffStats(oldItem, newItem);
            break;
        }
    }

    /**
     * Tab 0 is equipment; tabs 1 to 3 are items.
     */
    private boolean isSubTab() {
        return mainIndex != 0;
    }

    private void handleTabInput() {
        // mainIndex and mode both wrap from 0 to 3 and from 3 to 0, so they stay in step.
        if (GameCanvas.isPressed(64)) {
            mainIndex--;
            mainIndex = wrapInRange(mainIndex, 0, 3);
            if (mode > 0) {
                mode--;
            } else {
                mode = 3;
            }
            enterState(true);
        }
        if (GameCanvas.isPressed(4)) {
            mainIndex++;
            mainIndex = wrapInRange(mainIndex, 0, 3);
            if (mode < 3) {
                mode++;
            } else {
                mode = 0;
            }
            enterState(true);
        }

    }

    /**
     * Browse input: the left soft key leaves the pack, the tab keys switch tabs, keys 1 and 16
     * move the selection with the window following, and confirm opens the actions for the selected
     * entry.
     */
    private void updateBrowse() {
        // While inputLocked is set, all input is ignored. Confirm or soft-left clears it only once timer
        // has run down to 0.
        if (inputLocked) {
            if (timer <= 0) {
                if (GameCanvas.isConfirm() || GameCanvas.isSoftLeft()) {
                    inputLocked = false;
                }
            }
            return;
        }
        // Leaving frees the pack images, reloads the menu strips and resets the tab to 0.
        if (GameCanvas.isSoftLeft()) {
            releasePackImages();
            if (mmsBackground == null) {
                mmsBackground = GameUtil.loadImage("/MMSbg.png");
            }
            if (mmsMessage == null) {
                mmsMessage = GameUtil.loadImage("/MMSmsg.png");
            }
            setSubMode(0, false);
            mainIndex = 0;
            mode = 0;
        }
        handleTabInput();
        // An empty tab ignores everything except leaving and switching tabs.
        if (entries.length <= 0) {
            return;
        }
        if (GameCanvas.isPressed(1)) {
            selIndex--;
            selIndex = GameUtil.clamp(selIndex, 0, entries.length - 1);
            // The window slides one row when the selection leaves it, so it keeps its height.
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
                // Item type 0 gets the medicine labels, type 1 the other item labels, and type 2
                // only a message, because it can be neither used nor sold.
                switch (entries[selIndex].type) {
                case 0:
                    itemActionLabels[0] = labelTable[1][0];
                    itemActionLabels[1] = labelTable[1][1];
                    setState(MODE_SUBMENU, true);
                    break;
                case 1:
                    itemActionLabels[0] = labelTable[0][0];
                    itemActionLabels[1] = labelTable[0][1];
                    setState(MODE_SUBMENU, true);

                    break;
                case 2:
                    statusMessage = "无法使用和出售任务物品";
                    setState(MODE_CONFIRM, true);

                    break;
                }
            } else {
                itemActionLabels[0] = labelTable[2][0];
                itemActionLabels[1] = labelTable[2][1];
                setState(MODE_SUBMENU, true);
            }
        }
    }

    /**
     * Draws the pack: frame lines, soft-key icons, tab icons with the current one boxed, stones
     * and money, the visible rows, a direction arrow and the selected entry's description marquee.
     */
    private void renderBrowse(Graphics g) {
        drawPageBackground(g);
        g.setClip(0, 0, 176, 208);
        g.setColor(0xff9933);
        g.drawLine(5, 32, 170, 32);
        g.drawLine(5, 33, 170, 33);
        g.drawLine(5, 159, 170, 159);
        g.drawLine(5, 160, 170, 160);

        // The two soft-key icons swap sides when the soft keys are swapped.
        if (!GameCanvas.swappedSoftKeys) {
            display.drawRegion(g, attributeIcons, 0, 99, 23, 11, 0, 14, 189, 0);
            display.drawRegion(g, attributeIcons, 0, 88, 23, 11, 0, 138, 189, 0);
        } else {
            display.drawRegion(g, attributeIcons, 0, 88, 23, 11, 0, 14, 189, 0);
            display.drawRegion(g, attributeIcons, 0, 99, 23, 11, 0, 138, 189, 0);

        }

        // Tab icons are 16 px cells of packTabIcons spaced 39 px apart from x 21.
        for (int i = 0; i < 4; i++) {
            display.drawRegion(g, packTabIcons, 16 * i, 0, 16, 16, 0, 21 + i * 39,
                    12, 0);
            if (i == mainIndex) {
                g.setColor(0xff9933);
                g.drawRect(21 + i * 39 - 1, 11, 18, 18);
                g.drawRect(21 + i * 39 - 2, 10, 20, 20);
            }
        }
        display.drawRegion(g, barImage, 1, 46, 10, 8, 0, 43, 150, 0);
        display.drawRegion(g, barImage, 11, 46, 10, 4, 0, 43, 146, 0);
        display.drawRegion(g, barImage, 21, 46, 14, 8, 0, 80, 150, 0);
        display.drawRegion(g, barImage, 35, 47, 15, 7, 0, 80, 143, 0);

        g.setClip(0, 0, 176, 208);
        // Stones and money are drawn with the small digit font.
        drawNumberString(String.valueOf(budget), 56, 150, digitFont, g);
        g.setClip(0, 0, 176, 208);
        drawNumberString(String.valueOf(player.money), 99, 150, digitFont, g);

        if (entries.length <= 0) {
            return;
        }
        // Name and count arrays hold only the visible window. cursorRow becomes the selected entry's row
        // within that window, for highlighting.
        String[] name = new String[lastVisible - firstVisible + 1];
        String[] count2 = new String[lastVisible - firstVisible + 1];
        int i = 0;
        int cursorRow = 0;
        for (int j = firstVisible; j <= lastVisible; j++) {
            name[i] = entries[j].name;
            count2[i] = new StringBuffer().append("× ").append(entryCounts[j])
            .toString();
            if (selIndex == j) {
                cursorRow = i;
            }
            i++;
        }

        // 未到列表末尾时箭头朝下，否则朝上
        boolean hasNext = false;
        boolean atEnd = true;
        // The arrow is drawn with transform 180 while more entries follow and without it on the
        // last entry.
        if (selIndex != entries.length - 1) {
            hasNext = true;
        }
        if (hasNext) {
            atEnd = false;
        }
        if (hasNext) {
            display.drawRegion(g, arrowImage, 0, 0,
                    arrowImage.getWidth(), arrowImage.getHeight(), 180, 127,
                    152 + (ticks % 3), 0);
        }
        if (atEnd) {
            display.drawRegion(g, arrowImage, 0, 0,
                    arrowImage.getWidth(), arrowImage.getHeight(), 0, 127,
                    152 + (ticks % 3), 0);
        }

        g.setClip(0, 0, 176, 208);
        for (int j = 0; j < i; j++) {
            if (j == cursorRow) {
                g.setColor(0xffff66);
            } else {
                g.setColor(0xff9933);
            }
            // Rows are 24 px apart from y 45, with names at x 20 and counts at x 132.
            g.drawString(name[j], 20, 45 + 24 * j, 0);
            g.drawString(count2[j], 132, 45 + 24 * j, 0);
        }
        g.setClip(20, 165, 136, 40);
        g.setColor(0xff9933);

        marqueeX -= 8;
        g.drawString(entries[selIndex].description, marqueeX, 165,
                0);
        int w = g.getFont().stringWidth(entries[selIndex].description);
        if (marqueeX < 20 - w) {
            marqueeX = 156;
        }

        g.setClip(0, 0, 176, 208);
    }

    /**
     * Action menu input. The cursor moves between rows 0 and 1, confirm runs the action, and the
     * left soft key returns to browsing.
     */
    private void updateSubMenu() {
        if (GameCanvas.isPressed(1) && itemActionCursor > 0) {
            itemActionCursor--;
        }
        if (GameCanvas.isPressed(16) && itemActionCursor == 0) {
            itemActionCursor++;
        }
        if (GameCanvas.isConfirm()) {
            switch (itemActionCursor) {
            case 0: {
                // Use mode 0 asks for a target; use mode 2 with type 0 refills and applies the
                // item to the whole party and uses up one unit.
                switch (entries[selIndex].useMode) {
                case 0: {
                    setState(MODE_TARGET_SELECT, true);

                }

                    break;
                case 2: {
                    if (entries[selIndex].type == 0) {
                        int idx = entries[selIndex].id;
                        ItemCatalog item = ItemCatalog.all[idx];
                        for (int i = 0; i <= player.memberCount - 1; i++) {
                            CharacterData character = (CharacterData) player.members[i];
                            character.hp = character.stats[5];
                            character.mp = character.maxMp;
                            player.members[i].applyItem(item);
                        }
                        player.removeItem(idx);
                        enterState(true);
                        tempIndex = 9;
                        statusMessage = "物品全体使用成功";
                    }
                }
                    break;
                }
            }
                break;
            case 1:
                // Items whose extraValue is 0 cannot be sold.
                if (entries[selIndex].extraValue != 0) {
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

                int lastDigit = 0;
                // lastDigit is the last decimal digit of the id, for any id. Only ids ending in an even
                // digit can be merged, and merging turns id into id + 1. Id 24 becomes 25, and id
                // 23 is rejected.
                if (entries[selIndex].id > 99) {
                    lastDigit = entries[selIndex].id % 10;
                } else if (entries[selIndex].id > 9) {
                    lastDigit = entries[selIndex].id % 10;
                } else {
                    lastDigit = entries[selIndex].id;
                }
                if (lastDigit != 0 && lastDigit != 2 && lastDigit != 4 && lastDigit != 6 && lastDigit != 8) {
                    statusMessage = unusableText;
                    setState(MODE_CONFIRM, true);
                } else {
                    lastCost = GameUtil.mergeCost;
                    if (lastCost <= player.money) {
                        player.money -= lastCost;
                        player.removeItem(entries[selIndex].id);
                        player.addItem(entries[selIndex].id + 1, 1);
                        enterState(true);
                        statusMessage = upgradeDoneText;
                        setState(MODE_CONFIRM, true);
                    } else {
                        statusMessage = upgradeNoMoneyText;
                        setState(MODE_CONFIRM, true);
                    }
                }
                break;


            }
        }
        if (GameCanvas.isSoftLeft()) {
            tempIndex = MODE_BROWSE;
        }

    }

    private void renderSubMenu(Graphics g) {
        renderBrowse(g);
        // When drawn beneath the target list, tempIndex is 3, so only the browse view shows under
        // the member names.
        if (tempIndex != MODE_TARGET_SELECT) {
            drawSubMenu(g, itemActionLabels, itemActionCursor);
        }

    }

    private void updateTargetSelect() {
        if (GameCanvas.isPressed(1)) {
            charIndex--;
        }
        if (GameCanvas.isPressed(16)) {
            charIndex++;
        }
        // Wrapped after every key, so the index stays within the party even when several keys are
        // pressed in one frame.
        charIndex = wrapInRange(charIndex, 0, player.memberCount - 1);
        if (GameCanvas.isSoftLeft()) {
            tempIndex = MODE_SUBMENU;
        }
        if (GameCanvas.isConfirm()) {
            // Item tabs use the item. The equipment tab, mainIndex 0, equips it. Either way the
            // result screen follows.
            if (isSubTab()) {
                useItemOnCharacter();
            } else {
                equipItem();
            }
            tempIndex = 9;
            inputLocked = false;
        }
    }

    /**
     * Target list: the names of the party members over the action menu.
     */
    private void renderTargetSelect(Graphics g) {
        renderSubMenu(g);
        String[] name = new String[player.memberCount];
        for (int i = 0; i < name.length; i++) {
            name[i] = player.members[i].name;
        }
        drawOptionMenu(g, name, charIndex);
    }

    /**
     * Uses the selected item on the chosen member; the result text is shown in mode 9. Every party
     * member is first refilled to full hp (stats[5]) and mp before the item is applied.
     */
    private void useItemOnCharacter() {
        int idx = entries[selIndex].id;
        ItemCatalog item = ItemCatalog.all[idx];
        for (int i = 0; i < player.members.length; i++) {
            CharacterData member = (CharacterData) player.members[i];
            member.hp = member.stats[5];
            member.mp = member.maxMp;
        }
        CharacterData character = (CharacterData) player.members[charIndex];
        int code = player.members[charIndex].applyItem(item);
        // Type 0 is consumed only when applyItem returns 0; code 4 reports a dead target.
        if (entries[selIndex].type == 0) {

            switch (code) {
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
            // Type 1 teaches a skill. Code 0 teaches it unless it is already known, code 5 teaches
            // it with the member's name in the message, and codes 1 to 4 report why it failed.
            switch (code) {
            case 0: {
                StringBuffer sb = new StringBuffer();
                short[] payload = new short[2];
                payload[0] = (short) charIndex;
                payload[1] = (short) (item.id + 0);
                // The known-skill check uses the member at charIndex, as applyItem above does.
                if (GameUtil.contains(
                        (short) item.id,
                        player.members[charIndex].skillIds)) {
                    sb.append("已经学会此技能");
                    statusMessage = sb.toString();
                } else {
                    handleEvent(16, payload);
                    sb.append("学会");
                    sb.append(Skill.all[item.id + 0].name);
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
            case 5: {
                StringBuffer sb2 = new StringBuffer();
                sb2.append(player.members[charIndex].name);
                sb2.append("领悟");
                sb2.append(Skill.all[item.id + 0].name);
                statusMessage = sb2.toString();
                player.removeItem(idx);
                enterState(true);
            }
                break;
            }
        }
        tempIndex = 9;
    }

    /**
     * Equips the selected entry on the chosen member when the requirements allow it. ownerId 4 and
     * requiredGender 2 mean any. On failure one reason is shown, checked in the order owner,
     * gender, level.
     */
    private void equipItem() {
        int idx = entries[selIndex].id;
        ItemDef2 item = ItemDef2.all[idx];
        CharacterData ch = (CharacterData) player.members[charIndex];

        if (item.requiredLevel > ch.level
                || !(item.requiredGender == 2 || item.requiredGender == ch.gender)
                || !(item.ownerId == 4 || item.ownerId == ch.id)) {

            if (item.ownerId != 4 && item.ownerId != ch.id) {
                statusMessage = errorMessages[2]; // "专属物品！";
            } else if (item.requiredGender != 2 && item.requiredGender != ch.gender) {
                statusMessage = errorMessages[1]; // "角色性别不对！";
            } else if (item.requiredLevel > ch.level) {
                statusMessage = errorMessages[0]; // "角色级别不够！";
            }
            tempIndex = 9;

        } else {
            // The slot comes from the entry's type.
            ch.equip(entries[selIndex].type, entries[selIndex].id);
            statusMessage = "装备成功！";

            tempIndex = 9;
        }
    }

    /**
     * 装备所选的物品
     */
    private void equipFromList() {
        // pendingList maps the list cursor to an entry index, so the cursor must be inside the
        // list built by updateTabEquip.
        int pos = ((Integer) pendingList.elementAt(cursorIndex)).intValue();

        int idx = entries[pos].id;
        ItemDef2 item = ItemDef2.all[idx];
        CharacterData ch = characters[0];

        if (item.requiredLevel > ch.level
                || !(item.requiredGender == 2 || item.requiredGender == ch.gender)
                || !(item.ownerId == 4 || item.ownerId == ch.id)) {

            if (item.ownerId != 4 && item.ownerId != ch.id) {
                statusMessage = errorMessages[2]; // "专属物品！";
            } else if (item.requiredGender != 2 && item.requiredGender != ch.gender) {
                statusMessage = errorMessages[1]; // "角色性别不对！";
            } else if (item.requiredLevel > ch.level) {
                statusMessage = errorMessages[0]; // "角色级别不够！";
            }
            moveCount = 4;

        } else {
            // On success the item equips characters[0] in its own type's slot, and the message
            // step follows.
            extractIds(equipDefs);
            statusMessage = "装备成功！";

            characters[0].equip(item.type, idx);
            moveCount = 4;
        }

    }

    /**
     * Collects the ids of a list into shorts, leaving 0 where an entry is null.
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


    /**
     * Indexed by sysMenuSlideSteps values, so every sysMenuSlideSteps entry must lie in 0..5.
     */

    /**
     * Returns one signed display string per stat, from now minus old. A null old compares against
     * all zeros. Both items are read through ItemDef.values, because the index is always
     * below 6 and the value field is never reached.
     */
    private String[] diffStats(ItemDef2 old, ItemDef2 now) {
        int[] oldStats = new int[6];

        if (old == null) {
            for (int i = 0; i < 6; i++) {
                oldStats[i] = 0;
            }
        } else {
            for (int i = 0; i < 6; i++) {
                if (i < 6) {
                    oldStats[i] = old.values[i];
                } else {
                    oldStats[i] = old.value;
                }

            }
        }

        int[] nowStats = new int[6];

        for (int i = 0; i < 6; i++) {
            if (i < 6) {
                nowStats[i] = now.values[i];
            } else {
                nowStats[i] = now.value;
            }

        }

        String diffs[] = new String[6];
        int diff = 0;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 6; i++) {
            
            // entries 3 and 4 are stored scaled by 100
            if (i == 4 || i == 3) {
                // Example: stat 3 going from 500 to 1200 shows "+7"; a change of -50 divides to 0
                // and shows "+0".
                diff = (nowStats[i]-oldStats[i])/100;
                
            } else {
                diff = (nowStats[i]-oldStats[i]);
            }
            
            sb.delete(0, sb.length());
            if (diff >= 0) {
                sb.append("+");
            } else {
                sb.append("-");
            }
            sb.append(Math.abs(diff));
            diffs[i] = sb.toString();
        }

        return diffs;

    }
    /**
     * Sale quantity input: up lowers the quantity and down raises it. The left soft key goes back,
     * and confirm sells and shows the result in mode 8.
     */
    private void handleSell() {
        if (GameCanvas.isUp()) {
            sellQuantity--;
        }
        if (GameCanvas.isDown()) {
            sellQuantity++;
        }
        // The quantity is clamped after the key moves and before confirm, so a sale always uses
        // 1..entryCounts[selIndex]. It is credited as quantity times extraValue, for example 3 × 50 =
        // 150 gold.
        sellQuantity = GameUtil.clamp(sellQuantity, 1, entryCounts[selIndex]);
        if (GameCanvas.isSoftLeft()) {
            setState(prevState, false);
        }
        // Money is credited before any unit is removed, and the list is rebuilt afterwards because
        // the stack has shrunk or gone.
        if (GameCanvas.isConfirm()) {
            player.money = player.money
                    + (sellQuantity * entries[selIndex].extraValue);
            // Each pass removes a single unit of the same id, so the loop runs once per unit
            // sold.
            for (int i = 0; i < sellQuantity; i++) {
                if (isSubTab()) {
                    player.removeItem(entries[selIndex].id);
                    statusMessage = "出售成功";
                } else {
                    player.removeEquip((entries[selIndex].id));
                    statusMessage = "出售成功";
                }
            }
            enterState(true);
            tempIndex = 8;
        }
    }

    /**
     * Sale panel over the action menu. The minus and plus marks disappear at 1 and at the stack
     * size.
     */
    private void drawSellPanel(Graphics g) {
        renderSubMenu(g);
        boolean left = sellQuantity != 1;
        boolean right = sellQuantity != entryCounts[selIndex];
        drawBuyPanel(g,buttonImage,entries[selIndex].name,String.valueOf(sellQuantity),String.valueOf(sellQuantity*entries[selIndex].extraValue),left,right);
    }

    /**
     * Any key closes the message and returns to the previous mode.
     */
    private void handleConfirmInput() {
        if (GameCanvas.isConfirm() || GameCanvas.isSoftLeft()) {
            setState(prevState, false);
        }
    }

    /**
     * Message box over the browse list in orange.
     */
    private void drawStatusPanel(Graphics g) {
        renderBrowse(g);
        drawMessageBox(g, statusMessage, 0xff9933);
    }

    /**
     * Any key closes the details.
     */
    private void handleDetailInput() {
        if (GameCanvas.isSoftLeft() || GameCanvas.isConfirm()) { 
        {
            setState(prevState, false);
        }
    }
    }

    /**
     * Any key closes the upgrade hint.
     */
    private void handleListInput() {
        if (GameCanvas.isSoftLeft() || GameCanvas.isConfirm()) {
            setState(prevState, false);
        }
        
        
    }

    /**
     * Details dialog for the selected entry.
     */
    private void drawDetailPanel(Graphics g) {
        renderSubMenu(g);
        drawInfoDialog(g,entries[selIndex].name,entries[selIndex].description);
    }

    /**
     * Upgrade hint dialog using labelText and upgradeHint.
     */
    private void drawTitlePanel(Graphics g) {
        renderSubMenu(g);
        drawInfoDialog(g,labelText,upgradeHint);
    }

    /**
     * moveCount selects the step: 0 character info, 1 slot choice, 2 item list, 3 confirm, 4
     * message. drawByState uses the same numbering.
     */
    private void updateCurrentTab() {
        switch (moveCount) {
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
            updateTabMessage();
            break;
            default:
        }
    }

    /**
     * Character step of the equipment page: keys 64 and 4 change the member, confirm moves on to
     * slot choice, and the left soft key frees the page images and returns to the list.
     */
    private void updateTabMain() {
        if ( GameCanvas.isPressed(64)) {
            rotateCharacters(0);
        }
        if (GameCanvas.isPressed(4)) {
            rotateCharacters(1);
        }
        if (GameCanvas.isConfirm()) {
            moveCount = 1;

        }
        if (GameCanvas.isSoftLeft()) {
            this.releaseImages();
            if (mmsBackground == null) {
                mmsBackground = GameUtil.loadImage("/MMSbg.png");
            }
            if (mmsMessage == null) {
                mmsMessage = GameUtil.loadImage("/MMSmsg.png");
            }
            setSubMode(0, false);
        }
    }

    /**
     * Slot choice: keys 1 and 16 move between slots 0 and 3 without wrapping. Confirm builds the
     * candidate list for that slot and opens it; the left soft key goes back.
     */
    private void updateTabEquip() {
        if (GameCanvas.isSoftLeft()) {
            moveCount = 0;
        }
        if (GameCanvas.isConfirm()) {
            moveCount = 2;
            firstVisible = 0;
            cursorIndex = 0;
            if (entries.length > 0) {
                // The window holds at most maxLastVisible + 1 rows. With 3 entries and maxLastVisible 3,
                // lastVisible is 2; with 10 entries it is 3.
                lastVisible = (entries.length < maxLastVisible + 1 ? entries.length - 1
                        : maxLastVisible);
            } else {
                lastVisible = 0;
            }
            // Rebuilt from scratch on each confirm. It holds entry indices whose item type matches
            // the chosen slot, and only indices that player.equipIds covers.
            pendingList.removeAllElements();
            for (int i = 0; i < entries.length; i++) {
                if (player.equipIds.length > i) {
                    if (equipDefs[player.equipIds[i]].type == tabIndex) {
                        pendingList.addElement(new Integer(i));
                    }
                }
            }
        }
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

    /**
     * Candidate list: confirm asks to equip only when some item fits the slot; the left soft key
     * goes back to slot choice.
     */
    private void updateTabList() {
        if (GameCanvas.isSoftLeft()) {
            moveCount = 1;
        }
        if (GameCanvas.isConfirm()) {
            if (hasEquipOfTab) {
                moveCount = 3;
            }

        }

        if(entries.length<=0){
            return;
        }
        // listCount is set by drawEquipCandidates, so the cursor bounds come from the most recent draw of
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
            if (cursorIndex > lastVisible) {
                firstVisible++;
                lastVisible++;
            }
        }
    }

    /**
     * Equip confirmation: the left soft key goes back to the list and confirm equips.
     */
    private void updateTabConfirm() {
        if (GameCanvas.isSoftLeft()) {
            moveCount = 2;
        }
        if (GameCanvas.isConfirm()) { 
          
            equipFromList();
            // The list may have changed after equipFromList, so the scroll and cursor are reset
            // before the tab is reloaded.
            mainIndex = 0;
            cursorIndex = 0;
            loadTab(true);
        }
    }

    /**
     * Any key closes the equip message and returns to the character step.
     */
    public void updateTabMessage() {
        if (GameCanvas.isConfirm()) {
            moveCount = 0;
        }
        if (GameCanvas.isSoftLeft()) {
            moveCount = 0;
        }
    }


    /**
     * Draws the equipment step; steps 1 to 4 draw the stat header first.
     */
    private void drawByState(Graphics g) {
        switch (moveCount) {
        case 0:
            drawCharacterInfo(g);
            break;
        case 1:
            drawBackdrop(g);
            drawEquipList(g);
            break;

        case 2:
            drawBackdrop(g);
            drawEquipCandidates(g);
            
            break;

        case 3:
            drawBackdrop(g);
            drawEquipCandidates(g);
            drawSmsPanel(g);
            g.setColor(0xffff66);
            g.setClip(0, 0, 176, 208);
            g.drawString(confirmEquipText, (176 - g.getFont().stringWidth(confirmEquipText))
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
     * Sets the equipment step and keeps the previous one in scrollDir.
     */
    private void setTabStep(int step, boolean flush) {
        scrollDir = moveCount;
        moveCount = step;
        if (flush)
            return;
    }

    /**
     * Stores the leader's level, cast to a byte, in the script variable resultVar.
     */
    public void storeLeaderLevel() {
        Constants.vars[resultVar] = (byte) player.members[0].level;
    }
    private void drawBackdrop(Graphics g) {
        drawEquipDetail(g);
    }

    /**
     * Stat header: portrait cell from barSheet (35 px per character id), the level, four stats
     * with their icons, and the soft-key icons.
     */
    private void drawEquipDetail(Graphics g) {
            drawPageBackground(g);
            g.setColor(0xff9933);
            g.drawLine(5, 61, 170, 61);
            g.drawLine(5, 62, 170, 62);
            g.drawLine(5, 160, 170, 160);
            g.drawLine(5, 161, 170, 161);
            g.setClip(0, 0, 176, 208);
            g.setClip(0, 0, 176, 208);
            display.drawRegion(g, barSheet,35*characters[0].id, 0, 35,
                    barSheet.getHeight(), 0,17, 15, 0);
            
            display.drawRegion(g, barSheet,140, 0, 11,
                    barSheet.getHeight(), 0,84,15,0);
         
                    
            String numberText = String.valueOf(characters[0].level);
            
            // The level is drawn to end near x 81, one digit cell per character; a 13-cell font
            // 104 px wide makes 2 digits start at 84 - 16 - 3 = 65.
            drawNumberString(numberText,84-numberText.length()*digitFont.getWidth()/13 - 3, 18, digitFont,
                    g);
            
            
            
            g.setClip(0, 0, 176, 208);
            display.drawRegion(g, attributeIcons, 0, 33, 23,
                    11, 0,17, 32, 0);
            
            numberText = String.valueOf(characters[0].stats[0]);
            
            drawNumberString(numberText,50, 33, bigNumberImage,
                    g);
            
            g.setClip(0, 0, 176, 208);
            display.drawRegion(g, attributeIcons, 0, 44, 23,
                    11, 0,101, 31, 0);
            
            numberText = String.valueOf(characters[0].stats[2]);
            
            drawNumberString(numberText,133, 32, bigNumberImage,
                    g);
            
            g.setClip(0, 0, 176, 208);
            display.drawRegion(g, attributeIcons, 0, 55, 23,
                    11, 0,17, 45, 0);
            
            // maxValues[0] is shown divided by 10, and stats[4] and stats[3] divided by 100,
            // matching drawCharacterInfo.
            numberText = String.valueOf((characters[0]).maxValues[0]/10);
            
            drawNumberString(numberText,50, 46, bigNumberImage,
                    g);
         
            g.setClip(0, 0, 176, 208);
            display.drawRegion(g, attributeIcons, 0, 66, 23,
                    11, 0,101, 45, 0);
            
            numberText = String.valueOf(characters[0].stats[4]/100);
            
            drawNumberString(numberText,133, 46, bigNumberImage,
                    g);
            
           

           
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

    /**
     * Character step: experience text, stats, money and stones, the player card with its bars, the
     * equipment names, and the arrows when there is more than one member.
     */
    private void drawCharacterInfo(Graphics g) {
        CharacterData member = characters[0];
        StringBuffer buffer = new StringBuffer();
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
        buffer.append(member.stats[0]);
        String statText = buffer.toString();
        String[] values = new String[7];
        values[0] = expText;
        values[1] = statText;
        values[2] = String.valueOf(member.stats[2]);
        values[3] = String.valueOf(member.maxValues[0] / 10);
        values[4] = String.valueOf(member.stats[4] / 100);
        values[5] = String.valueOf(member.stats[3] / 100);
        int portrait = member.id;
        int level = member.level;
        // Bar values are hp, max hp (stats[5]), mp and max mp, as drawStatBars expects.
        int[] numbers = {member.hp, member.stats[5], member.mp, member.maxMp};
        count = member.level;
        g.setClip(0, 0, 176, 208);
        drawPageBackground(g);
        g.setColor(0xff9933);
        g.drawLine(5, 61, 170, 61);
        g.drawLine(5, 62, 170, 62);
        display.drawRegion(g, barImage, 1, 46, 10, 8, 0, 45, 191, 0);
        display.drawRegion(g, barImage, 11, 46, 10, 4, 0, 45, 187, 0);
        display.drawRegion(g, barImage, 21, 46, 14, 8, 0, 75, 191, 0);
        display.drawRegion(g, barImage, 35, 47, 15, 7, 0, 75, 184, 0);
        g.setClip(0, 0, 176, 208);
        drawNumberString(String.valueOf(player.money), 94, 191, digitFont, g);
        g.setClip(0, 0, 176, 208);
        drawNumberString(String.valueOf(budget), 58, 191, digitFont, g);
        Object holder = null;
        drawPlayerCard(g, portrait, frames[portrait], level, numbers);
        drawEquipSlots(g, values, level);
        if (characters.length > 1) {
            drawCharacterAnim(g);
        }
    }

    /**
     * Slot choice: four slot names centred 26 px apart from y 63 with icons at x 20, the chosen
     * slot in light yellow, and the marquee below.
     */
    private void drawEquipList(Graphics g) {
        g.setClip(0, 0, 176, 208);
        String[] names = new String[4];
        for (int i = 0; i < 4; i++) {
            if (characters[0].equipped[i] != -1) {
                names[i] = ItemDef2.all[characters[0].equipped[i]].name;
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
            g.drawString(names[i], (176 - g.getFont().stringWidth(names[i])) / 2, 63 + i * 26, 0);
            display.drawRegion(g, equipIconSheet, 16 * i, 0, 16, 16, 0, 20, 63 + i * 26, 0);
        }
        // scrolling description line under the slot list
        if (characters[0].equipped[tabIndex] != -1) {
            g.setClip(20, 164, 136, 40);
            g.setColor(0xff9933);
            marqueeX -= 8;
            String desc = ItemDef2.all[characters[0].equipped[tabIndex]].description;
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

    /**
     * Candidate list: it finds whether anything fits the slot; if so it draws up to four rows
     * around the cursor, arrows and the description marquee. listCount is recorded here for the
     * list input.
     */
    private void drawEquipCandidates(Graphics g) {
        g.setClip(0, 0, 176, 208);
        hasEquipOfTab = false;
        for (int i = 0; i < player.equipIds.length; i++) {
            if (equipDefs[player.equipIds[i]].type == tabIndex) {
                hasEquipOfTab = true;
                break;
            }
        }
        if (!hasEquipOfTab) {
            g.setClip(0, 0, 176, 208);
            drawSmsPanel(g);
            g.setColor(0xffff66);
            g.drawString(noEquipOfTypeText, (176 - g.getFont().stringWidth(noEquipOfTypeText)) / 2, 98, 0);
        } else {
            String[] names = new String[entries.length];
            String[] amounts = new String[entries.length];
            String[] descs = new String[entries.length];
            int row = 0;
            int column = 0;
            // Only entries covered by player.equipIds whose type matches the slot are kept, packed
            // into rows from 0.
            for (int i = 0; i < entries.length; i++) {
                if (player.equipIds.length > i && equipDefs[player.equipIds[i]].type == tabIndex) {
                    names[row] = entries[i].name;
                    amounts[row] = new StringBuffer().append(entryCounts[i]).append("\u4e2a").toString();
                    descs[row] = entries[i].description;
                    if (cursorIndex == i) {
                        int selectedRow = row;
                    }
                    row++;
                }
            }
            listCount = row;
            boolean canUp = cursorIndex != 0;
            boolean canDown = cursorIndex != listCount - 1;
            // The window starts three rows above the cursor once the cursor passes row 2; cursor 5
            // shows rows 2 to 5.
            int start = cursorIndex < 3 ? 0 : cursorIndex - 3;
            for (int i = start; i < row && i < start + 4; i++) {
                if (cursorIndex != i) {
                    g.setColor(0xff9933);
                } else {
                    g.setColor(0xffff66);
                }
                drawAnchoredString(g, names[i], 30, 65 + (i - start) * 26, 0);
                drawAnchoredString(g, amounts[i], 146 - g.getFont().stringWidth(amounts[i]), 65 + (i - start) * 26, 0);
            }
            drawScrollArrow(g, canDown, canUp, true);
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

    /**
     * Set bonus. Stats 0, 1 and 2 each grow by a tenth twice, and 4 and 5 once: 100 becomes 110
     * then 121. Values below 10 do not change because of integer division.
     */
    private void boostStats(CharacterData curChar) {
        curChar.stats[0] = curChar.stats[0] / 10 + curChar.stats[0];
        curChar.stats[1] = curChar.stats[1] / 10 + curChar.stats[1];
        curChar.stats[2] = curChar.stats[2] / 10 + curChar.stats[2];

        curChar.stats[4] = curChar.stats[4] / 10 + curChar.stats[4];
        curChar.stats[5] = curChar.stats[5] / 10 + curChar.stats[5];

        curChar.stats[0] = curChar.stats[0] / 10 + curChar.stats[0];
        curChar.stats[1] = curChar.stats[1] / 10 + curChar.stats[1];
        curChar.stats[2] = curChar.stats[2] / 10 + curChar.stats[2];
    }

    /**
     * Rotates the party by one place. Direction 0 moves the last member to the front, and
     * direction 1 moves the front member to the back. frontMemberId follows the new front member.
     * A party of one is unchanged.
     */
    private void rotateCharacters(int direction) {
        switch (direction) {
        case 0:
            CharacterData last = characters[characters.length - 1];
            for (int i = characters.length - 1; i > 0; i--) {
                characters[i] = characters[i - 1];
            }
            characters[0] = last;
            frontMemberId = characters[0].id;

            break;
        case 1:
            CharacterData first = characters[0];

            for (int i = 0; i < characters.length - 1; i++) {
                characters[i] = characters[i + 1];
            }
            characters[characters.length - 1] = first;
            frontMemberId = characters[0].id;
            break;
            default:
        }
    }
    
    /**
     * System menu update dispatched on pressCount2.
     */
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
    /**
     * System menu draw over the scene, dispatched on pressCount2.
     */
    private void drawSubScreen(Graphics g) {
        drawScene(false);
        switch (pressCount2) {
        case 0:
            drawSystemMenu(g);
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
    /**
     * Draws seven sliding rows. Each row clips a 74 by 20 band of bannerImage at its slide offset,
     * and a 60 by 11 label cut from iconImage. Nothing is drawn until both images are loaded.
     */
    public void drawMenuGrid(Graphics g) {
        if(bannerImage==null||iconImage==null){
            return;
        }
        for (int i = 0; i < 7; i++) {

            g.setClip(0, 0, 176, 208);
            g.setClip(2 + offsetTable[sysMenuSlideSteps[i]], 2 + 20 * i, 74,
                    20);
            // The selected row draws the strip 20 px higher, so the second band of the image shows
            // through its clip.
            if (i == dialogY) {
                g.drawImage(bannerImage, 2 + offsetTable[sysMenuSlideSteps[i]], 2
                    + 20 * i - 20, 0);
            } else {
                g.drawImage(bannerImage, 2 + offsetTable[sysMenuSlideSteps[i]], 2
                        + 20 * i, 0);
            }

            g.setClip(
                    2 + offsetTable[sysMenuSlideSteps[i]] + 7,
                    2 + 20 * i + 4,
                    60, 11);

            g.drawImage(iconImage,
                    2 + offsetTable[sysMenuSlideSteps[i]] + 7,
                    6 + 9 * i, 0);
        }
    }
    
    /**
     * Four-way script choice (mode 28): confirm stores the row from 0 to 3 in
     * Constants.vars[resultVar] and releases the script.
     */
    private void updateMenuSelection(){
        if (GameCanvas.isSoftLeft()) {
            changeState(3);
        }
        // A row past 3 goes back to 0 before input is read.
        if (dialogY > 3) {
            dialogY = 0;
        }
        if (GameCanvas.isConfirm()) {
            switch (dialogY) {
            case 0:
                Constants.vars[resultVar] = 0;
                frameCounter = 0;
                

                break;
            case 1:
                Constants.vars[resultVar] = 1;
                frameCounter = 0;
                

                break;
            case 2:
                Constants.vars[resultVar] = 2;

                frameCounter = 0;
                

                break;
            case 3:
                Constants.vars[resultVar] = 3;
                frameCounter = 0;

                break;
            default:

            }

        }
    
        if ((GameCanvas.isPressed(16)) || (GameCanvas.isPressed(4))) {

            // The selection is bounded above by drawnOptions - 1.
            if (dialogY < drawnOptions-1) {
                dialogY++;
            }
            
        }
        if (GameCanvas.isPressed(1) || (GameCanvas.isPressed(64))) {

            if (dialogY > 0) {
                dialogY--;
            }
        }
    }

	// 计数器

	private void handleStageInput() {
		// Closing the system menu returns to the map and drops every image it and the side screens
		// loaded.
		if (GameCanvas.isSoftLeft()) {
			changeState(3);
			GameCanvas.useLegacyKeys = true;
			bottomBar = null;
			bannerImage = null;
			iconImage = null;
			barImage = null;
			attributeIcons = null;
			digitFont = null;
			bigNumberImage = null;
			barSheet = null;
		}

		// Keys '1' to '7' pick rows 0 to 6 directly. Rows 0, 1, 5 and 6 open their offer or
		// settings, and rows 2 and 3 open their offer unless it is already at its maximum, in
		// which case they show that text.
		if (GameCanvas.isLastKey('1')) {
			dialogY = 0;
			pressCount2 = 1;
		}
		if (GameCanvas.isLastKey('2')) {
			dialogY = 1;
			pressCount2 = 1;
		}
		if (GameCanvas.isLastKey('3')) {
			dialogY = 2;
			if (GameUtil.priceLevel != 0 && (GameUtil.priceLevel != 1 || GameUtil.supportStep >= 3)) {
				valueText = GameUtil.supportTexts[2];
				pressCount2 = 2;
			} else {
				pressCount2 = 1;
			}
		}
		if (GameCanvas.isLastKey('4')) {
			dialogY = 3;
			if (GameUtil.expRate < 4) {
				pressCount2 = 1;
			} else {
				valueText = purchaseMessages[dialogY + 1];
				pressCount2 = 2;
			}
		}
		// Key '5' closes the menu like the left soft key.
		if (GameCanvas.isLastKey('5')) {
			changeState(3);
			GameCanvas.useLegacyKeys = true;
			bottomBar = null;
			bannerImage = null;
			iconImage = null;
			barImage = null;
			attributeIcons = null;
			digitFont = null;
			bigNumberImage = null;
			barSheet = null;
		}
		if (GameCanvas.isLastKey('6')) {
			if (bottomBar == null) {
				bottomBar = GameUtil.loadImage("/jm19.png");
			}
			dialogY = 5;
			menuState = 0;
			pressCount2 = 1;
		}
		if (GameCanvas.isLastKey('7')) {
			dialogY = 6;
			pressCount2 = 1;
		}

		// 循环
		for (int i = 0; i < 7; i++) {
			// Each tick the selected row's entry steps up toward offsetTable.length - 1 (5) and
			// every other entry steps back to 0, so the values stay within 0..5. sysMenuSlideSteps needs
			// at least 7 entries.
			if (i == dialogY && sysMenuSlideSteps[i] < offsetTable.length - 1) {
				sysMenuSlideSteps[i]++;
			}
			if (i != dialogY && sysMenuSlideSteps[i] != 0) {
				sysMenuSlideSteps[i]--;
			}
		}
		// Confirm on a row does what its number key does, except that row 4 closes the menu.
		if (GameCanvas.isConfirm()) {
			switch (dialogY) {
				case 0:
				pressCount2 = 1;
				break;
				case 1:
				case 6:
				pressCount2 = 1;
				menuState = 0;
				break;
				case 2:
				if (GameUtil.priceLevel != 0 && (GameUtil.priceLevel != 1 || GameUtil.supportStep >= 3)) {
					valueText = GameUtil.supportTexts[2];
					pressCount2 = 2;
					break;
				}
				pressCount2 = 1;
				break;
				case 3:
				if (GameUtil.expRate >= 4) {
					valueText = purchaseMessages[dialogY + 1];
					pressCount2 = 2;
				} else
					pressCount2 = 1;
				break;
				case 4:
				changeState(3);
				GameCanvas.useLegacyKeys = true;
				bottomBar = null;
				bannerImage = null;
				iconImage = null;
				barImage = null;
				attributeIcons = null;
				digitFont = null;
				bigNumberImage = null;
				barSheet = null;
				break;
				case 5:
				if (bottomBar == null) {
					bottomBar = GameUtil.loadImage("/jm19.png");
				}
				pressCount2 = 1;
				break;
				default:
				break;
			}
		}

		if (GameCanvas.isPressed(16)
			|| GameCanvas.isPressed(4)) {
			dialogY++;
		}
		if (GameCanvas.isPressed(1)
			|| GameCanvas.isPressed(64)) {
			dialogY--;
		}
		// Up and down keys move the row with wrapping over the seven labels.
		dialogY = wrapInRange(dialogY, 0, sysMenuLabels.length - 1); // 限制
	}

	/**
	 * The system menu row list.
	 */
	private void drawSystemMenu(Graphics graphics) {
		drawMenuGrid(graphics);
	}

	/**
	 * Offer step of the system menu. Confirm buys the row's offer by SMS and shows the result
	 * (pressCount2 2); the left soft key goes back unless the row is the settings page, which
	 * handles its own keys.
	 */
	private void handleStagePurchase() {
		if (GameCanvas.isConfirm()) {
			switch (dialogY) {
				case 0:
				{
					int tily = 0;
					// A full budget refuses before any SMS is sent. tily is always 0, so a
					// successful purchase adds smsRewards[0].
					if (budget == GameUtil.budgetLimit) {
						valueText = "\u9006\u5929\u4e39\u8d85\u8fc7\u4e0a\u9650";
					} else if (GameUtil.sendSms(21)) {
						player.money += GameUtil.smsMoney;
						if (budget + GameUtil.budgetStep >= GameUtil.budgetLimit) {
							budget = (short) GameUtil.budgetLimit;
						} else {
							budget += GameUtil.smsRewards[tily];
						}
						valueText = purchaseMessages[dialogY];
					} else {
						valueText = "\u9006\u5929\u4e39\u8d2d\u4e70\u5931\u8d25";
					}
					pressCount2 = 2;
					break;
				}
				// Row 1 adds 9999 money and a budget step capped at budgetLimit.
				case 1:
				if (GameUtil.sendSms(11)) {
					if (budget + GameUtil.budgetStep >= GameUtil.budgetLimit) {
						budget = (short) GameUtil.budgetLimit;
					} else {
						budget += GameUtil.budgetStep;
					}
					player.money += 9999;
					valueText = purchaseMessages[dialogY];
				} else {
					valueText = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
				}
				pressCount2 = 2;
				break;
				case 2:
				// Row 2 raises supportStep by one per purchase up to 3, adds stones and writes the
				// shared record.
				if (GameUtil.supportStep < 3) {
					if (GameUtil.sendSms(11)) {
						GameUtil.supportStep++;
						if (budget + GameUtil.budgetStep >= GameUtil.budgetLimit) {
							budget = (short) GameUtil.budgetLimit;
						} else {
							budget += GameUtil.budgetStep;
						}
						saveGame(4);
						valueText = purchaseMessages[dialogY];
					} else {
						valueText = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
					}
				} else {
					valueText = GameUtil.supportTexts[2];
				}
				pressCount2 = 2;
				break;
				case 3:
				// Row 3 doubles expRate while it is below 4, adds money and stones capped at 99,
				// and writes the shared record. The message depends on the new rate, 2 or 4.
				if (GameUtil.expRate < 4) {
					if (GameUtil.sendSms(11)) {
						player.money += GameUtil.smsMoney;
						if (budget + GameUtil.budgetStep >= 99) {
							budget = 99;
						} else {
							budget += GameUtil.budgetStep;
						}
						valueText = purchaseMessages[dialogY];
						GameUtil.expRate *= 2;
						saveGame(4);
						if (GameUtil.expRate == 2) {
							valueText = purchaseMessages[dialogY];
						} else if (GameUtil.expRate == 4) {
							valueText = purchaseMessages[dialogY + 1];
						}
					} else {
						valueText = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
					}
				} else {
					valueText = "\u5df2\u7ecf\u5f00\u542f\u6700\u9ad8\u7ecf\u9a8c";
				}
				pressCount2 = 2;
				break;
				// Row 6 goes back to the title through startup loading, freeing the menu images
				// first.
				case 6:
				changeState(1);
				GameCanvas.useLegacyKeys = true;
				bottomBar = null;
				bannerImage = null;
				iconImage = null;
				barImage = null;
				attributeIcons = null;
				digitFont = null;
				bigNumberImage = null;
				barSheet = null;
				break;
				default:
				break;
			}
		}
		if (dialogY == 5) {
			updateSettings();
		}
		// 关闭
		if (GameCanvas.isSoftLeft() && dialogY != 5) {
			pressCount2 = 0;
		}
	}

	/**
	 * Offer text for the selected row. Row 2 shows supportTexts[supportStep - 1], so it expects
	 * supportStep to be at least 1. Row 5 shows the settings instead.
	 */
	private void drawStageMessage(Graphics graphics) {
		String lines[] = null;
		if (dialogY != 5) {
			if (dialogY == 2) {
				if (GameUtil.supportStep < 3) {
					StringBuffer buffer = new StringBuffer();
					buffer.append(promptPrefix);
					buffer.append(GameUtil.supportTexts[GameUtil.supportStep - 1]);
					buffer.append("|\u5ba2\u670d\u7535\u8bdd\uff1a|010-00000000");
					lines = GameUtil.wrapText(buffer.toString(), 156);
					drawFullPanel(lines);
				} else {
					valueText = GameUtil.supportTexts[2];
					pressCount2 = 2;
				}
			} else {
				lines = GameUtil.wrapText(rewardMessages[dialogY], 156);
				drawFullPanel(lines);
			}
		} else {
			drawSettings(graphics);
		}
	}

	/**
	 * Any key closes the result text.
	 */
	private void clearMessageOnInput() {
		if (GameCanvas.isSoftLeft() || GameCanvas.isConfirm()) {
			pressCount2 = 0;
		}
	}

	/**
	 * Result text in the message box.
	 */
	private void drawDialogText(Graphics graphics) {
		drawMessageBox(graphics, valueText, 0xff9933);
	}

	/**
	 * Shop update dispatched on screenMode.
	 */
	private void updateShop() {
		// 更新input
		switch (screenMode) {
			default:
			break;
			case 0:
			updateMainMenu();
			break;
			case 1:
			updateItemList();
			break; // 展示物品
			case 2:
			updateItemAction();
			break;
			case 3:
			updateReturnToList();
			break;
			case 4:
			updateItemList();
			break;
			case 5:
			updateBuyCount();
			break;
			case 6:
			updateBuyResult();
			break;
			case 7:
			updateShopSmsResult();
			break;
		}
		return;
	}

	/**
	 * Shop draw dispatched on screenMode.
	 */
	private void drawShop(Graphics graphics) {
		// 更新show
		switch (screenMode) {
			default:
			break;
			case 0:
			drawMainMenu(graphics);
			break;
			case 1:
			drawItemList(graphics);
			break;
			case 2:
			drawItemAction(graphics);
			break;
			case 3:
			drawItemDetail(graphics);
			break;
			case 4:
			drawItemList(graphics);
			break;
			case 5:
			drawBuyCount(graphics);
			break;
			case 6:
			drawStatusText(graphics);
			break;
			case 7:
			drawHelpText(graphics);
			break;
		}
	}

	/**
	 * Sets the shop step and remembers the previous one, which the result box returns to. The
	 * common pattern of setting one step without reset and then 6 makes the result box go back to
	 * that first step.
	 */
	private void setScreenMode(int mode, boolean resetCursor) {
		previousScreenMode = screenMode;
		screenMode = mode;
		if (!resetCursor) {
			return;
		}
		switch (screenMode) {
			default:
			break;
			case 0:
			mainMenuCursor = 0;
			break; // main cursor0
			case 1:
			itemCursor = 0;
			firstVisible = 0;
			// A fresh list window: 2 items give lastVisible 1, and 10 items give lastVisible 3.
			lastVisible = GameUtil.shopLists[shopIndex * 2].length < visibleCount + 1 ? (GameUtil.shopLists[shopIndex * 2].length - 1) : visibleCount;
			break;
			case 2:
			actionCursor = 0;
			break;
			case 5:
			buyCount = 1;
			break; // count1
		}
	}

	/**
	 * Welcome menu: the left soft key leaves the shop and frees its images. Row 0 loads the list
	 * images and opens the list; row 1 just leaves.
	 */
	private void updateMainMenu() {
		if (GameCanvas.isSoftLeft()) {
			changeState(3);
			barImage = null;
			attributeIcons = null;
			digitFont = null;
			bigNumberImage = null;
			barSheet = null;
			equipIcon = null;
		}
		if (GameCanvas.isConfirm()) {
			switch (mainMenuCursor) {
				default:
				break;
				case 0:
				if (cardImage == null) {
					cardImage = GameUtil.loadImage("/jm24.png");
				}
				if (equipIcon == null) {
					equipIcon = GameUtil.loadImage("/jm15.png");
				}
				if (buttonImage == null) {
					buttonImage = GameUtil.loadImage("/jm23.png");
				}
				setScreenMode(1, true);
				break;
				case 1:
				changeState(3);
				break;
			}
		}
		if (GameCanvas.isPressed(1)) {
			mainMenuCursor--;
		}
		if (GameCanvas.isPressed(16)) {
			mainMenuCursor++;
		}
		mainMenuCursor = wrapInRange(mainMenuCursor, 0, actionNames.length - 1);
	}

	/**
	 * Welcome panel over the scene with the two choices 16 px apart.
	 */
	private void drawMainMenu(Graphics graphics) {
		drawScene(false);
		drawPanel(graphics, panelImage, 10 + 31, 16 + 48, 150 - 56, 15 + 64);
		graphics.setColor(0xffffff);
		drawAnchoredString(graphics, "\u6b22\u8fce\u5149\u4e34", 63 + 25, 74 - 1, 18);
		for (int i = 0; i < actionNames.length; i++) {
			if (i != mainMenuCursor) {
				graphics.setColor(0xff9933);
			} else {
				graphics.setColor(0xffff66);
			}
			drawAnchoredString(graphics, actionNames[i], 160 - 72, 91 + 8 + 16 * i, 18);
		}
	}

	/**
	 * List input: keys 1 and 16 move with the window following, confirm opens the item menu, and
	 * the left soft key goes back to the welcome menu.
	 */
	private void updateItemList() {
		if (GameCanvas.isPressed(1)) {
			itemCursor--;
			itemCursor = GameUtil.clamp(itemCursor, 0, GameUtil.shopLists[shopIndex * 2].length - 1);
			if (itemCursor < firstVisible) {
				firstVisible--;
				lastVisible--;
			}
		}
		if (GameCanvas.isPressed(16)) {
			itemCursor++;
			itemCursor = GameUtil.clamp(itemCursor, 0, GameUtil.shopLists[shopIndex * 2].length - 1);
			if (itemCursor > lastVisible) {
				firstVisible++;
				lastVisible++;
			}
		}
		if (GameCanvas.isConfirm()) {
			setScreenMode(2, true);
		}
		if (GameCanvas.isSoftLeft()) {
			setScreenMode(0, false);
		}
		return;
	}

	private void drawItemList(Graphics graphics) {
		drawItemGrid(graphics);
	}

	/**
	 * Background plus the money label; showBar is not read.
	 */
	private void drawMoneyBar(Graphics graphics, boolean showBar) {
		drawBackground(graphics);
		drawCardLabel(graphics, String.valueOf(player.money));
	}

	/**
	 * Shop list: name and scaled price for each visible row, drawn with the list menu and its
	 * arrows.
	 */
	private void drawItemGrid(Graphics graphics) { // 物品列表
		if (GameUtil.shopLists[shopIndex * 2].length <= 0) {
			return;
		}

		ItemStats defs[] = null;
		short list[] = GameUtil.shopLists[shopIndex * 2];
		boolean showBar = shopIndex != 18;
		if (shopIndex == 18) {
			showBar = false;
		}
		// Kind 1 reads the item catalogue and kind 0 equipment definitions; both are indexed by
		// the shop list ids.
		if (shopKind == 1) {
			defs = ItemCatalog.all;
		} else if (shopKind == 0) {
			defs = ItemDef2.all;
		}
		drawMoneyBar(graphics, showBar);
		String names[] = new String[lastVisible - firstVisible + 1];
		String prices[] = new String[lastVisible - firstVisible + 1];
		int j = 0;
		int cursorRow = 0;
		for (int i = firstVisible; i <= lastVisible; i++) {
			names[j] = defs[list[i]].name;
			// Price is baseValue scaled by the price level's percentage: a base of 200 at 80 gives
			// 160.
			int price = (defs[list[i]].baseValue * GameUtil.pricePercents[GameUtil.priceLevel]) / 100;
			prices[j] = new StringBuffer().append(price).append("\u91d1\u94b1").toString();
			if (itemCursor == i) {
				cursorRow = j;
			}
			j++;
		}
		boolean canUp = itemCursor != 0;
		boolean canDown = itemCursor != list.length - 1;
		drawListMenu(graphics, names, prices, cursorRow, canDown, canUp, 20, 20);
	}

	/**
	 * Item menu: buy or details. A buy limit of 0 shows the full message and returns to the list.
	 */
	private void updateItemAction() {
		if (GameCanvas.isPressed(1)) {
			actionCursor--;
		}
		if (GameCanvas.isPressed(16)) {
			actionCursor++;
		}
		actionCursor = wrapInRange(actionCursor, 0, itemMenuNames.length - 1);
		if (GameCanvas.isConfirm()) {
			int stock = player.getBuyLimit(GameUtil.shopLists[shopIndex * 2][itemCursor], shopKind);
			switch (actionCursor) {
				default:
				break;
				case 0:
				if (stock <= 0) {
					setScreenMode(1, false);
					statusText = shopResultTexts[2];
					setScreenMode(6, true);
					return;
				}
				setScreenMode(5, true);
				break;
				case 1:
				setScreenMode(3, true);
				break;
			}
		}
		if (GameCanvas.isSoftLeft()) {
			setScreenMode(1, false);
		}
	}

	/**
	 * Item menu over the list.
	 */
	private void drawItemAction(Graphics graphics) {
		drawItemList(graphics);
		graphics.translate(0, 0);
		drawSubMenu(graphics, itemMenuNames, actionCursor);
		graphics.translate(0, 0);
	}

	/**
	 * Any key closes the details and returns to the item menu.
	 */
	private void updateReturnToList() {
		if (GameCanvas.isConfirm() || GameCanvas.isSoftLeft()) {
			setScreenMode(2, false);
		}
	}

	/**
	 * Details dialog for the item under the cursor.
	 */
	private void drawItemDetail(Graphics graphics) {
		drawItemList(graphics);

		ItemStats defs[] = null;
		short list[] = GameUtil.shopLists[shopIndex * 2];
		if (shopKind == 1) {
			defs = ItemCatalog.all;
		} else if (shopKind == 0) {
			defs = ItemDef2.all;
		}
		graphics.translate(0, 0);
		drawInfoDialog(graphics, defs[list[itemCursor]].name,
			defs[list[itemCursor]].description);
		graphics.translate(0, 0);
	}

	/**
	 * Quantity input: down lowers it to no less than 1, up raises it to no more than the buy
	 * limit. Confirm buys when the money covers the total, and the left soft key returns to the
	 * item menu.
	 */
	private void updateBuyCount() {
		if (GameCanvas.isDown()) {
			buyCount--;
			buyCount = (buyCount < 1) ? 1 : buyCount;
		}
		if (GameCanvas.isUp()) {
			buyCount++;
			int limit = player.getBuyLimit(GameUtil.shopLists[shopIndex * 2][itemCursor], shopKind);
			buyCount = (buyCount > limit) ? limit : buyCount;
		}
		if (GameCanvas.isSoftLeft()) {
			setScreenMode(2, false);
		}
		if (GameCanvas.isConfirm()) {
			ItemStats defs[] = null;
			short list[] = GameUtil.shopLists[shopIndex * 2];
			if (shopKind == 1) {
				defs = ItemCatalog.all;
			} else if (shopKind == 0) {
				defs = ItemDef2.all;
			}
			int price = (defs[list[itemCursor]].baseValue * GameUtil.pricePercents[GameUtil.priceLevel]) / 100;
			int total = price * buyCount;
			short id = list[itemCursor];
			// Items and equipment go to separate lists.
			if (player.money >= total) {
				if (shopKind == 1) {
					player.addItem(id, (short) buyCount);
				} else if (shopKind == 0) {
					player.addEquip(id, (short) buyCount);
				}
				player.money -= total;
				setScreenMode(1, false);
				statusText = shopResultTexts[0];
				setScreenMode(6, true);
			} else {
				// Setting step 7 first makes the money offer the place the result box returns to.
				setScreenMode(7, true);
				statusText = shopResultTexts[1];
				setScreenMode(6, true);
			}
		}
	}

	/**
	 * Quantity panel with the total; the minus and plus marks hide at 1 and at the limit.
	 */
	private void drawBuyCount(Graphics graphics) {
		drawItemList(graphics);
		ItemStats defs[] = null;
		short list[] = GameUtil.shopLists[shopIndex * 2];
		if (shopKind == 1) {
			defs = ItemCatalog.all;
		} else if (shopKind == 0) {
			defs = ItemDef2.all;
		}
		int limit = player.getBuyLimit(GameUtil.shopLists[shopIndex * 2][itemCursor], shopKind);
		boolean canMinus = buyCount != 1;
		boolean canPlus = buyCount != limit;
		int price = (defs[list[itemCursor]].baseValue * GameUtil.pricePercents[GameUtil.priceLevel]) / 100;
		graphics.translate(0, 0);
		drawBuyPanel(graphics, buttonImage, defs[list[itemCursor]].name, String.valueOf(buyCount), String.valueOf(buyCount * price), canMinus, canPlus);
		graphics.translate(0, 0);
	}

	/**
	 * Any key closes the result and returns to the remembered step.
	 */
	private void updateBuyResult() {
		if (GameCanvas.isSoftLeft() || GameCanvas.isConfirm()) {
			setScreenMode(previousScreenMode, false);
		}
	}

	/**
	 * Result text over the list.
	 */
	private void drawStatusText(Graphics graphics) {
		drawItemList(graphics);
		drawMessageBox(graphics, statusText, 0xffff66);
	}

	/**
	 * Money offer: confirm sends SMS 11 and adds 9999 money on success. Either way the result box
	 * returns to the quantity step, as does the left soft key.
	 */
	private void updateShopSmsResult() {
		if (GameCanvas.isConfirm()) {
			boolean smsSent = GameUtil.sendSms(11);
			if (smsSent) {
				player.money += 9999;
				setScreenMode(5, false);
				statusText = shopResultTexts[0];
				setScreenMode(6, true);
			} else {
				setScreenMode(5, false);
				statusText = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
				setScreenMode(6, true);
			}
		}
		if (GameCanvas.isSoftLeft()) {
			setScreenMode(5, false);
		}
	}

	/**
	 * Money offer text over the list.
	 */
	private void drawHelpText(Graphics graphics) {
		drawItemList(graphics);
		String lines[] = GameUtil.wrapText(rewardMessages[1], 156);
		graphics.translate(0, 0);
		drawFullPanel(lines);
		graphics.translate(0, 0);
	}

	/**
	 * Left and right arrows beside the portrait, mirrored with transform 8192.
	 */
	private void drawCharacterAnim(Graphics graphics) {
		int leftX = 2;
		int rightX = 176;
		int y = 78 + 24;
		// A 6-tick sway: phase 0 draws at 2/176, phases 1, 2 and 5 at 1/177, and phases 3 and 4 at
		// 0/178, so the two images move apart and back.
		int phase = stateTicks % 6;
		if ((phase >= 1 && phase <= 2) || (phase > 4 && phase <= 6)) {
			leftX--;
			rightX++;
		} else if (phase > 2 && phase <= 4) {
			leftX -= 2;
			rightX += 2;
		}
		drawAnchoredRegion(graphics, bottomBar, 0, 0, bottomBar.getWidth(), bottomBar.getHeight(), 0, leftX, y, 3 + 2);
		drawAnchoredRegion(graphics, bottomBar, 0, 0, bottomBar.getWidth(), bottomBar.getHeight(), 8192, rightX, y, 8 + 1);
	}

	/**
	 * Buy or sell panel: name, the quantity in light yellow, a unit mark, the total line and
	 * minus/plus marks when each applies.
	 */
	private void drawBuyPanel(Graphics graphics, Image iconImage, String name, String count, String price, boolean canMinus, boolean canPlus) {
		StringBuffer sb = new StringBuffer();
		sb.append("\u603b\u4ef7");
		sb.append(":  ");
		sb.append(price);
		sb.append(" \u91d1\u94b1");
		drawPanel(graphics, panelImage, 10 + 8, 48 + 9, 150 - 10, 15 + 78);
		graphics.setColor(0xff9933);
		drawAnchoredString(graphics, name, 63 + 25, 74 - 9 + 0, 18);
		graphics.setColor(0xffff66);
		drawAnchoredString(graphics, count, 83 - 15, 65 + 21, 18);
		graphics.setColor(0xff9933);
		drawAnchoredString(graphics, "\u4e2a", 99 - 1, 64 + 22, 20);
		drawAnchoredString(graphics, sb.toString(), 63 + 25, 90 + 18, 18);
		if (iconImage != null) {
			if (canMinus) {
				drawAnchoredRegion(graphics, iconImage, 0, 0, iconImage.getWidth(), iconImage.getHeight(), 0, 48, 91 + 1, 0x14);
			}
			if (canPlus) {
				drawAnchoredRegion(graphics, iconImage, 0, 0, iconImage.getWidth(), iconImage.getHeight(), 8372, 78, 91 + 1, 0x14);
			}
		}
	}

	/**
	 * Static, and it shares the static drawnOptions. Top is (208 - 145) >> 1 = 31, because
	 * subtraction binds tighter than the shift, so rows start at 41. The panel is sized for the
	 * items drawn: 4 rows make it 41 + 3*21 + 10 = 114 tall.
	 */
	public static void drawOptionList(Graphics graphics, String items[],
		int selected) {
		int width = 44;
		int top = 208 - 145 >> 1;
		int innerWidth = 176 - (width << 1);
		int start = top + 10;
		drawPanel(graphics, cornerImage, 13, top, 150, start + (items.length - 1) * 21 + 10);
		// When the loop ends drawnOptions equals items.length.
		drawnOptions = 0;
		do {
			if (drawnOptions >= items.length) {
				break;
			}
			if (selected != drawnOptions) {
				graphics.setColor(0xff9933);
			} else {
				graphics.setColor(0xffff66);
			}
			drawAnchoredString(graphics, items[drawnOptions], 63 + 25, start + drawnOptions * 21 + 10, 3);
			drawnOptions++;
		} while (true);
	}

	/**
	 * Bottom status band from y 144: panel fill, small frame, then one row per entry of itemsRow.
	 */
	public void drawPanelFrame(Graphics graphics, int itemsRow[][],
		Image icons[], Image iconOverlay) {
		graphics.setColor(backgroundColor);
		graphics.setClip(0, 144, 176, 64);
		graphics.fillRect(0, 144, 176, 64);
		drawSmallFrame(graphics, 0, 144, 176, 64);
		graphics.setClip(0, 0, 176, 208);

		drawStageRows(graphics, icons, iconOverlay, itemsRow, 0, 144 + 11);
	}

    /**
     * Three value/max pairs per party row, each drawn as clamped text and a 44 px bar, with three
     * bar frames 51 px apart. Each max must be non-zero; 30 of 120 gives an 11 px bar.
     */
    private void drawStageRows(final Graphics g, final Image[] images, final Image image, final int[][] rows, final int left, final int top) {
        final int iconX = 6;
        final int iconY = 152;
        final int firstBarX = 21;
        final int firstRowY = 159;
        final int firstTextX = 20;
        final int firstTextY = 149;
        final int rowHeight = 17;
        final int rowSpacing = 17;
        final int secondBarX = 72;
        final int secondRowY = 159;
        final int secondTextX = 69;
        final int secondTextY = 149;
        final int thirdBarX = 123;
        final int thirdRowY = 159;
        final int thirdTextX = 120;
        final int thirdTextY = 149;
        final int frameX = 19;
        final int frameY = 155;
        final int firstBarY = 157;
        final int secondBarY = 157;
        final int thirdBarY = 157;
        for (int i = 0; i < rows.length; ++i) {
            final int current1 = rows[i][0];
            final int max1 = rows[i][1];
            final int current2 = rows[i][2];
            final int max2 = rows[i][3];
            final int current3 = rows[i][4];
            final int max3 = rows[i][5];
            g.setClip(0, 0, 176, 208);
            display.drawRegion(g, barSheet, player.members[i].id * 35, 0, 11, 11, 0, iconX, iconY + i * rowHeight, 0);
            g.setClip(0, 0, 176, 208);
            final StringBuffer sb = new StringBuffer();
            final int value1 = GameUtil.clamp(current1, 0, max1);
            String.valueOf(value1).length();
            sb.append(value1);
            sb.append('/');
            sb.append(max1);
            GameUtil.toDigits(sb.toString());
            drawNumberString(sb.toString(), firstTextX, firstTextY + i * rowSpacing, digitFont, g);
            g.setClip(0, 0, 176, 208);
            sb.delete(0, sb.length());
            final int value2 = GameUtil.clamp(current2, 0, max2);
            String.valueOf(value2).length();
            sb.append(value2);
            sb.append('/');
            sb.append(max2);
            drawNumberString(sb.toString(), secondTextX, secondTextY + i * rowSpacing, digitFont, g);
            g.setClip(0, 0, 176, 208);
            sb.delete(0, sb.length());
            final int value3 = GameUtil.clamp(current3, 0, max3);
            String.valueOf(value3).length();
            sb.append(value3);
            sb.append('/');
            sb.append(max3);
            drawNumberString(sb.toString(), thirdTextX, thirdTextY + i * rowHeight, digitFont, g);
            g.setClip(0, 0, 176, 208);
            final int barWidth1 = (value1 * 44) / max1;
            display.drawRegion(g, barImage, 16, 33, barWidth1, 4, 0, firstBarX, firstBarY + i * rowHeight, 0);
            g.setClip(0, 0, 176, 208);
            final int barWidth2 = (value2 * 44) / max2;
            display.drawRegion(g, barImage, 16, 29, barWidth2, 4, 0, secondBarX, secondBarY + i * rowSpacing, 0);
            g.setClip(0, 0, 176, 208);
            final int barWidth3 = (value3 * 44) / max3;
            display.drawRegion(g, barImage, 16, 25, barWidth3, 4, 0, thirdBarX, thirdBarY + i * rowHeight, 0);
            g.setClip(0, 0, 176, 208);
            for (int j = 0; j < 3; ++j) {
                display.drawRegion(g, barImage, 1, 38, 48, 8, 0, frameX + j * 51, frameY + i * rowHeight, 0);
            }
        }
    }

    /**
     * Draws digits from 6 px cells of image, each digit's cell at left + i * spacing.
     */
    public void drawDigits(final Graphics g, final Image image, final int[] digits, final int left, final int top, final int spacing) {
        for (int i = 0; i < digits.length; ++i) {
            drawAnchoredRegion(g, image, digits[i] * 6, 0, 6, image.getHeight(), 0, left + i * spacing, top, 20);
        }
    }

    /**
     * Saves the current clip in the static fields and sets a new one; restoreClip puts the saved
     * one back.
     */
    public static void setClipSaving(final Graphics graphics, final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
        GameScreen.clipX = graphics.getClipX();
        GameScreen.clipY = graphics.getClipY();
        GameScreen.clipWidth = graphics.getClipWidth();
        GameScreen.clipHeight = graphics.getClipHeight();
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static void restoreClip(final Graphics graphics) {
        graphics.setClip(GameScreen.clipX, GameScreen.clipY, GameScreen.clipWidth, GameScreen.clipHeight);
    }

    /**
     * Anchor bits: 4 left, 8 right, 2 horizontal centre; 16 top, 32 bottom (12 px), 1 vertical
     * centre (6 px). Anchor 3 centres both ways and anchor 20 is top-left. The text is then drawn
     * top-left.
     */
    public static void drawAnchoredString(final Graphics graphics, final String s, int x, final int top, final int anchor) {
        if ((anchor & 0x4) != 0x4) {
            if ((anchor & 0x8) == 0x8) {
                x -= graphics.getFont().stringWidth(s);
            }
            else if ((anchor & 0x2) == 0x2) {
                x -= graphics.getFont().stringWidth(s) >> 1;
            }
        }
        int textY = top - 0;
        if ((anchor & 0x10) != 0x10) {
            if ((anchor & 0x20) == 0x20) {
                textY -= 12;
            }
            else if ((anchor & 0x1) == 0x1) {
                textY -= 6;
            }
        }
        graphics.drawString(s, x, textY, 20);
    }

    /**
     * Same anchor bits as drawAnchoredString, but offsets use the region's own width and height
     * before it is drawn top-left.
     */
    public static void drawAnchoredRegion(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int transform, final int destX, final int destY, final int anchor) {
        int drawX = destX;
        if ((anchor & 0x4) != 0x4) {
            if ((anchor & 0x8) == 0x8) {
                drawX -= width;
            }
            else if ((anchor & 0x2) == 0x2) {
                drawX -= width >> 1;
            }
        }
        int drawY = destY;
        if ((anchor & 0x10) != 0x10) {
            if ((anchor & 0x20) == 0x20) {
                drawY -= height;
            }
            else if ((anchor & 0x1) == 0x1) {
                drawY -= height >> 1;
            }
        }
        display.drawRegion(graphics, image, srcX, srcY, width, height, transform, drawX, drawY, 20);
    }

    // Values past one bound wrap around to the other bound.
    public static int wrapInRange(final int value, final int bound1, final int bound2) {
        // The bounds may come in either order. wrapInRange(5, 0, 4) is 0 and wrapInRange(-1, 0, 4)
        // is 4.
        int low = bound1;
        int high = bound2;
        if (low > high) {
            final int swap = low;
            low = high;
            high = swap;
        }
        if (value > high) {
            return low;
        }
        if (value < low) {
            return high;
        }
        return value;
    }

    /**
     * Dialog box: body panel across the bottom and a name plate at the right edge, 81 px wide or
     * 91 for titles longer than four characters. Lines are 21 px apart and left aligned at x 11.
     */
    public static void drawDialog(final Graphics graphics, final String title, final String[] lines, final int rgb) {
        int width = 81;
        if (title.length() > 4) {
            width += 10;
        }
        drawPanel(graphics, cornerImage, 0, 155, 176, 53);
        drawPanel(graphics, panelImage, -(0 + width) + 176, 126, width, 28);
        graphics.setColor(rgb);
        for (int i = 0; i < lines.length; ++i) {
            drawAnchoredString(graphics, lines[i], 11, 161 + i * 21 + 10, 5);
        }
        drawAnchoredString(graphics, title, -(0 + (width >> 1)) + 176, 140, 3);
    }

    // Slides the selected entry out and the others back in, one step per call.
    public void updateSlides(final int unused) {
        for (int i = 0; i < 9; ++i) {
            // mmsMenuSlideSteps index thresholds, so they stay between 0 and 4; the selected entry moves
            // toward the 20-pixel offset and all others return to 0. The argument is not used.
            if (i == this.learnResult && this.mmsMenuSlideSteps[i] < thresholds.length - 1) {
                ++this.mmsMenuSlideSteps[i];
            }
            if (i != this.learnResult && this.mmsMenuSlideSteps[i] != 0) {
                --this.mmsMenuSlideSteps[i];
            }
        }
    }

    public void drawMenu(final Graphics graphics) {
        if (mmsBackground == null || mmsMessage == null) {
            return;
        }
        for (int i = 0; i < 9; ++i) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setClip(2 + thresholds[this.mmsMenuSlideSteps[i]], 2 + 20 * i, 50, 20);
            // The selected entry shows the second frame of the background strip.
            if (i == this.learnResult) {
                graphics.drawImage(mmsBackground, 2 + thresholds[this.mmsMenuSlideSteps[i]], 2 + 20 * i - 20, 0);
            }
            else {
                graphics.drawImage(mmsBackground, 2 + thresholds[this.mmsMenuSlideSteps[i]], 2 + 20 * i, 0);
            }
            graphics.setClip(2 + thresholds[this.mmsMenuSlideSteps[i]] + 7, 2 + 20 * i + 4, 36, 11);
            graphics.drawImage(mmsMessage, 2 + thresholds[this.mmsMenuSlideSteps[i]] + 7, 6 + 9 * i, 0);
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Money label centred at x 88: the card image, then one 5 px digit cell per character from
     * equipIcon.
     */
    public static void drawCardLabel(final Graphics graphics, final String s) {
        final int[] digits = GameUtil.toDigits(s);
        final int labelX = 88 - ((3 + digits.length * 5 + cardImage.getWidth()) / 2);
        final int digitsX = labelX + cardImage.getWidth() + 3;
        for (int i = 0; i < digits.length; ++i) {
            drawAnchoredRegion(graphics, equipIcon, digits[i] * 6, 0, 6, equipIcon.getHeight(), 0, digitsX + i * 5, 188, 20);
        }
        drawAnchoredRegion(graphics, cardImage, 0, 0, cardImage.getWidth(), cardImage.getHeight(), 0, labelX, 188, 20);
    }

    // Returns 4 when the items of the current mode form a full matching set.
    public int checkEquipSet(CharacterData member) {
        for (int i = 0; i < 7; i++) {
            levels[i] = 0;
            counts[i] = 0;
            timers[i] = 0;
        }
        int evaluationResult = 0;

        if (frontMemberId == 0) {
            for (int i=0; i<4; i++) {
                if (member.equipped[i] < 10 && member.equipped[i] >= 0) {
                    levels[0]++;
                } else {
                    --levels[0];
                }
                if (member.equipped[i] >= 10 && member.equipped[i] < 20) {
                    levels[1]++;
                } else {
                    --levels[1];
                }
                if (member.equipped[i] >= 20 && member.equipped[i] < 30) {
                    levels[2]++;
                } else {
                    --levels[2];
                }
                if (member.equipped[i] >= 30 && member.equipped[i] < 40) {
                    levels[3]++;
                } else {
                    --levels[3];
                }
                if (member.equipped[i] >= 40 && member.equipped[i] < 50) {
                    levels[4]++;
                } else {
                    --levels[4];
                }
                if (member.equipped[i] >= 50 && member.equipped[i] < 60) {
                    levels[5]++;
                } else {
                    --levels[5];
                }
                if (member.equipped[i] >= 100 && member.equipped[i] < 110) {
                    levels[6]++;
                } else {
                    --levels[6];
                }
            }

        } else if (frontMemberId == 1) {
            // Members 1 and 2 need slot 0 in a small id range paired with the band of slots 1 to
            // 3. {61, 5, 7, 3} with member 1 gives counts[0] = 3 and a result of 4.
            for (int i=1; i<4; i++) {
                if (member.equipped[i] < 10 && member.equipped[i] >= 0 && member.equipped[0] >= 60 && member.equipped[0] < 62) {
                    counts[0]++;
                } else {
                    --counts[0];
                }
                if (member.equipped[i] >= 10 && member.equipped[i] < 20 && member.equipped[0] >= 62 && member.equipped[0] < 64) {
                    counts[1]++;
                } else {
                    --counts[1];
                }
                if (member.equipped[i] >= 20 && member.equipped[i] < 30 && member.equipped[0] >= 64 && member.equipped[0] < 66) {
                    counts[2]++;
                } else {
                    --counts[2];
                }
                if (member.equipped[i] >= 30 && member.equipped[i] < 40 && member.equipped[0] >= 66 && member.equipped[0] < 68) {
                    counts[3]++;
                } else {
                    --counts[3];
                }
                if (member.equipped[i] >= 40 && member.equipped[i] < 50 && member.equipped[0] >= 68 && member.equipped[0] < 70) {
                    counts[4]++;
                } else {
                    --counts[4];
                }
                if (member.equipped[i] >= 50 && member.equipped[i] < 60 && member.equipped[0] >= 70 && member.equipped[0] < 72) {
                    counts[5]++;
                } else {
                    --counts[5];
                }
                if (member.equipped[i] >= 100 && member.equipped[i] < 110 && member.equipped[0] == 111) {
                    counts[6]++;
                } else {
                    --counts[6];
                }
            }

        } else if (frontMemberId == 2) {
            for (int i=1; i<4; i++) {
                if (member.equipped[i] < 10 && member.equipped[i] >= 0 && member.equipped[0] >= 80 && member.equipped[0] < 82) {
                    timers[0]++;
                } else {
                    --timers[0];
                }
                if (member.equipped[i] >= 10 && member.equipped[i] < 20 && member.equipped[0] >= 82 && member.equipped[0] < 84) {
                    timers[1]++;
                } else {
                    --timers[1];
                }
                if (member.equipped[i] >= 20 && member.equipped[i] < 30 && member.equipped[0] >= 84 && member.equipped[0] < 86) {
                    timers[2]++;
                } else {
                    --timers[2];
                }
                if (member.equipped[i] >= 30 && member.equipped[i] < 40 && member.equipped[0] >= 86 && member.equipped[0] < 88) {
                    timers[3]++;
                } else {
                    --timers[3];
                }
                if (member.equipped[i] >= 40 && member.equipped[i] < 50 && member.equipped[0] >= 88 && member.equipped[0] < 90) {
                    timers[4]++;
                } else {
                    --timers[4];
                }
                if (member.equipped[i] >= 50 && member.equipped[i] < 60 && member.equipped[0] >= 90 && member.equipped[0] < 92) {
                    timers[5]++;
                } else {
                    --timers[5];
                }
                if (member.equipped[i] >= 100 && member.equipped[i] < 110 && member.equipped[0] == 113) {
                    timers[6]++;
                } else {
                    --timers[6];
                }
            }

        }
        // levels, counts and timers are shared statics and need at least seven
        // entries; a match in any one of them is enough for a result of 4.
        for (int i = 0; i < 7; i++) {
            if (levels[i] == 4) {
                evaluationResult = 4;
            }
            if (counts[i] == 3) {
                evaluationResult = 4;
            }
            if (timers[i] == 3) {
                evaluationResult = 4;
            }
        }
        // A match applies the bonus straight to the member's stats and sets its flag; no match
        // clears the flag.
        if ( evaluationResult == 4 ) {
            dirty = true;
            boostStats(member);
            enabled[frontMemberId] = true;
        }
        else {
            this.dirty = false;
            this.enabled[frontMemberId] = false;
        }

        return evaluationResult;
    }

    // Like checkEquipSet, but picks the rule set from the member's name.
    public int checkEquipSetByName(CharacterData member) {
        // The rule set comes from the member's string form compared against the names in GameUtil.
        // The three checks are separate ifs rather than a chain.
        for (int i = 0; i < 7; i++) {
            levels[i] = 0;
            counts[i] = 0;
            timers[i] = 0;
        }
        // The rule set is chosen by comparing the member's string form with the names kept in
        // GameUtil.
        String memberName = String.valueOf(member);
        int evaluationResult = 0;

        if (memberName.equals(GameUtil.primaryName)) {
            for (int i=0; i<4; i++) {
                if (member.equipped[i] < 10 && member.equipped[i] >= 0) {
                    levels[0]++;
                } else {
                    levels[0]--;
                }
                if (member.equipped[i] >= 10 && member.equipped[i] < 20) {
                    levels[1]++;
                } else {
                    levels[1]--;
                }
                if (member.equipped[i] >= 20 && member.equipped[i] < 30) {
                    levels[2]++;
                } else {
                    levels[2]--;
                }
                if (member.equipped[i] >= 30 && member.equipped[i] < 40) {
                    levels[3]++;
                } else {
                    levels[3]--;
                }
                if (member.equipped[i] >= 40 && member.equipped[i] < 50) {
                    levels[4]++;
                } else {
                    levels[4]--;
                }
                if (member.equipped[i] >= 50 && member.equipped[i] < 60) {
                    levels[5]++;
                } else {
                    levels[5]--;
                }
                if (member.equipped[i] >= 100 && member.equipped[i] < 110) {
                    levels[6]++;
                } else {
                    levels[6]--;
                }
            }

        }
        if (memberName.equals(GameUtil.secondaryName)) {
            for (int i=1; i<4; i++) {
                if (member.equipped[i] < 10 && member.equipped[i] >= 0 && member.equipped[0] >= 60 && member.equipped[0] < 62) {
                    counts[0]++;
                } else {
                    --counts[0];
                }
                if (member.equipped[i] >= 10 && member.equipped[i] < 20 && member.equipped[0] >= 62 && member.equipped[0] < 64) {
                    counts[1]++;
                } else {
                    --counts[1];
                }
                if (member.equipped[i] >= 20 && member.equipped[i] < 30 && member.equipped[0] >= 64 && member.equipped[0] < 66) {
                    counts[2]++;
                } else {
                    --counts[2];
                }
                if (member.equipped[i] >= 30 && member.equipped[i] < 40 && member.equipped[0] >= 66 && member.equipped[0] < 68) {
                    counts[3]++;
                } else {
                    --counts[3];
                }
                if (member.equipped[i] >= 40 && member.equipped[i] < 50 && member.equipped[0] >= 68 && member.equipped[0] < 70) {
                    counts[4]++;
                } else {
                    --counts[4];
                }
                if (member.equipped[i] >= 50 && member.equipped[i] < 60 && member.equipped[0] >= 70 && member.equipped[0] < 72) {
                    counts[5]++;
                } else {
                    --counts[5];
                }
                if (member.equipped[i] >= 100 && member.equipped[i] < 110 && member.equipped[0] == 111) {
                    counts[6]++;
                } else {
                    --counts[6];
                }
            }

        }
        if (memberName.equals(GameUtil.tertiaryName)) {
            for (int i=1; i<4; i++) {
                if (member.equipped[i] < 10 && member.equipped[i] >= 0 && member.equipped[0] >= 80 && member.equipped[0] < 82) {
                    timers[0]++;
                } else {
                    --timers[0];
                }
                if (member.equipped[i] >= 10 && member.equipped[i] < 20 && member.equipped[0] >= 82 && member.equipped[0] < 84) {
                    timers[1]++;
                } else {
                    --timers[1];
                }
                if (member.equipped[i] >= 20 && member.equipped[i] < 30 && member.equipped[0] >= 84 && member.equipped[0] < 86) {
                    timers[2]++;
                } else {
                    --timers[2];
                }
                if (member.equipped[i] >= 30 && member.equipped[i] < 40 && member.equipped[0] >= 86 && member.equipped[0] < 88) {
                    timers[3]++;
                } else {
                    --timers[3];
                }
                if (member.equipped[i] >= 40 && member.equipped[i] < 50 && member.equipped[0] >= 88 && member.equipped[0] < 90) {
                    timers[4]++;
                } else {
                    --timers[4];
                }
                if (member.equipped[i] >= 50 && member.equipped[i] < 60 && member.equipped[0] >= 90 && member.equipped[0] < 92) {
                    timers[5]++;
                } else {
                    --timers[5];
                }
                if (member.equipped[i] >= 100 && member.equipped[i] < 110 && member.equipped[0] == 113) {
                    timers[6]++;
                } else {
                    --timers[6];
                }
            }

        }
        // The caller always gets 0; the outcome shows only through dirty, enabled and the boosted
        // stats.
        for (int i = 0; i < 7; i++) {
            if (levels[i] == 4) {
                evaluationResult = levels[i];
            } else if (counts[i] == 3) {
                evaluationResult = 4;
            } else if (timers[i] == 3) {
                evaluationResult = 4;
            }
        }
        if ( evaluationResult == 4 ) {
            dirty = true;
            boostStats(member);
            // This flag is indexed by the member's own index, not by frontMemberId, and a match
            // also clears flags for the current frontMemberId.
            enabled[member.id] = true;
            flags[frontMemberId] = false;
        }
        else {
            this.dirty = false;
            this.enabled[member.id] = false;
        }

        return 0;
    }

	/**
	 * Equipment step: four stat rows with icons, the experience bar from values[0], the four
	 * equipment names, the level, and soft-key icons.
	 */
	public void drawEquipSlots(Graphics graphics, String[] values,
			int memberLevel) {
		for (int row = 0; row < 4; ++row) {
			graphics.setClip(0, 0, 176, 208);
			display.drawRegion(graphics, attributeIcons, 0, row * 11 + 33,
					23, 11, 0, 16, 92 + row * 26, 0);
			graphics.setClip(0, 0, 176, 208);
			// Stat rows use values 1 to 4, one row each, 26 px apart.
			drawNumberString(values[row + 1], 42, 92 + row * 25 + 3,
					bigNumberImage, graphics);
		}
		display.drawRegion(graphics, attributeIcons, 0, 22, 23, 11, 0,
				16, 73, 0);
		graphics.setClip(0, 0, 176, 208);
		// The experience bar background is 112 by 6; the fill is drawn 2 px tall from the image's
		// lower band.
		display.drawRegion(graphics, expBar, 0, 0, 112, 6, 0, 46, 77, 0);
		// values[0] must read "current/total" with a non-zero total. A missing slash or a
		// non-number throws NumberFormatException, and a zero total divides by zero. For "31/120"
		// the bar is 30*112/120 = 28 px of 112.
		int current = Integer.parseInt(values[0].substring(0, values[0].indexOf("/")));
		int total = Integer.parseInt(values[0].substring(values[0].indexOf("/") + 1));
		int barWidth = Math.abs(current - 1) * 112 / total;
		graphics.setClip(0, 0, 176, 208);
		display.drawRegion(graphics, expBar, 0, 6, barWidth, 2, 0, 46, 79, 0);
		int charWidth = digitFont.getWidth() / 13;
		int textLength = values[0].length();
		graphics.setClip(0, 0, 176, 208);
		drawNumberString(values[0], 102 - charWidth * textLength / 2, 70, digitFont, graphics);
		String[] names = new String[4];
		for (int col = 0; col < 4; ++col) {
			// An equipment value of -1 marks an empty slot and gets the fixed label. Any other
			// value indexes ItemDef2.all.
			if (characters[0].equipped[col] != -1) {
				names[col] = ItemDef2.all[characters[0].equipped[col]].name;
			} else {
				names[col] = "\u6ca1\u6709\u88c5\u5907";
			}
		}
		for (int col = 0; col < 4; ++col) {
			graphics.setClip(0, 0, 176, 208);
			graphics.getFont().stringWidth(names[col]);
			int lineHeight = graphics.getFont().getHeight();
			graphics.setColor(16777062);
			// Equipment names are drawn at x 92, 24 px apart from about y 90.
			graphics.drawString(names[col], 92, 90 + (22 - lineHeight) / 2 + col * 24, 0);
		}
		graphics.setClip(0, 0, 176, 208);
		display.drawRegion(graphics, barSheet, 140, 0, 11, 11, 0, 83, 16, 0);
		graphics.setClip(0, 0, 176, 208);
		String text = Integer.toString(memberLevel);
		drawNumberString(text, -text.length() * digitFont.getWidth() / 13 + 80, 18, digitFont, graphics);
		if (!GameCanvas.swappedSoftKeys) {
			display.drawRegion(graphics, attributeIcons, 0, 77, 23, 11, 0, 14, 189, 0);
			display.drawRegion(graphics, attributeIcons, 0, 88, 23, 11, 0, 139, 189, 0);
		} else {
			display.drawRegion(graphics, attributeIcons, 0, 88, 23, 11, 0, 14, 189, 0);
			display.drawRegion(graphics, attributeIcons, 0, 77, 23, 11, 0, 139, 189, 0);
		}
	}

	/**
	 * Player card: the animated portrait, the character's bar cell, two stat icons and the hp and
	 * mp bars.
	 */
	public static void drawPlayerCard(Graphics graphics, int slot, Image portrait,
			int extra, int[] stats) {
		if (portrait != null) {
			graphics.setClip(111, 8, 48, 50);
			// The portrait alternates between x 109 and 59 every frame inside a 48 px clip, so the
			// two halves of a two-frame strip take turns.
			display.drawRegion(graphics, portrait, 0, 0,
					portrait.getWidth(), portrait.getHeight(), 0,
					109 - 50 * (ticks % 2), 8, 0);
			graphics.setClip(0, 0, 176, 208);
		}
		graphics.setClip(0, 0, 176, 208);
		display.drawRegion(graphics, barSheet, slot * 35, 0, 35,
				barSheet.getHeight(), 0, 17, 16, 0);
		for (int row = 0; row < 2; ++row) {
			graphics.setClip(0, 0, 176, 208);
			display.drawRegion(graphics, attributeIcons, 0, row * 11, 23,
					11, 0, 17, 31 + row * 13, 0);
		}
		drawStatBars(graphics, stats, 46, 33);
	}

	/**
	 * hp and mp bars 44 px wide; a zero or negative value draws nothing. Otherwise stats[1] and
	 * stats[3] must be non-zero.
	 */
	public static void drawStatBars(Graphics graphics, int[] stats, int x,
			int y) {
		graphics.setClip(0, 0, 176, 208);
		graphics.setClip(0, 0, 176, 208);
		display.drawRegion(graphics, barImage, 1, 38, 48, 8, 0, 45, 33, 0);
		display.drawRegion(graphics, barImage, 1, 38, 48, 8, 0, 45, 49, 0);
		int hpWidth = stats[0] <= 0 ? 0 : stats[0] * 44 / stats[1];
		int mpWidth = stats[2] <= 0 ? 0 : stats[2] * 44 / stats[3];
		display.drawRegion(graphics, barImage, 16, 33, hpWidth, 4, 0, 47, 35, 0);
		display.drawRegion(graphics, barImage, 16, 29, mpWidth, 4, 0, 47, 51, 0);
	}

	/**
	 * Row list: one 26 px panel per label, 25 px apart, with labels left and values right, then
	 * the scroll arrow. The panel image is loaded if it is missing.
	 */
	public static void drawListMenu(Graphics graphics, String[] labels, String[] values,
			int selected, boolean showDown, boolean showUp, int x, int y) {
		if (panelImage == null) {
			panelImage = GameUtil.loadImage("/jm02.png");
		}
		int top = y;
		int left = x;
		int width = 176 - (left << 1);
		int textX = left + 6;
		int valueX = 176 - textX;
		int textY = top + (26 - graphics.getFont().getHeight()) / 2;
		for (int row = 0; row < labels.length; ++row) {
			drawPanel(graphics, panelImage, left, top + row * 25, width,
					26);
		}
		for (int row = 0; row < labels.length; ++row) {
			if (selected != row) {
				graphics.setColor(16750899);
			} else {
				graphics.setColor(16777062);
			}
			drawAnchoredString(graphics, labels[row], textX + 11, textY
					+ row * 25, 0);
			drawAnchoredString(graphics, values[row], valueX - 11 - graphics.getFont().stringWidth(values[row]),
					textY + row * 25, 0);
		}
		drawScrollArrow(graphics, showDown, showUp, true);
	}

	/**
	 * Scroll arrow centred at x 88 that bobs like the cover menu; it is flipped with transform
	 * 8372 when pointing down.
	 */
	public static void drawScrollArrow(Graphics graphics, boolean showDown, boolean showUp,
			boolean compact) {
		if (arrowImage == null) {
			arrowImage = GameUtil.loadImage("/jm18.png");
		}
		int startY = 169;
		int y;
		if (compact) {
			y = 169;
		} else {
			y = 189;
		}
		// bob the arrow up and down over a six-tick cycle
		int phase = stateTicks % 6;
		if (phase >= 1 && phase <= 2 || phase > 4 && phase <= 6) {
			++y;
		} else if (phase > 2 && phase <= 4) {
			y += 2;
		}
		// showDown wins when both flags are set. With neither set, nothing is drawn.
		if (showDown) {
			drawAnchoredRegion(graphics, arrowImage, 0, 0, arrowImage
					.getWidth(), arrowImage.getHeight(), 8372, 88, y, 18);
		} else if (showUp) {
			drawAnchoredRegion(graphics, arrowImage, 0, 0, arrowImage
					.getWidth(), arrowImage.getHeight(), 0, 88, y, 18);
		}
	}

	/**
	 * Full-screen panel.
	 */
	public static void drawBackground(Graphics graphics) {
		drawPanel(graphics, cornerImage, 0, 0, 176, 208);
	}

	/**
	 * Fixed message panel at (17, 74) sized 142 by 36 with the text centred at (88, 92).
	 */
	public static void drawMessageBox(Graphics graphics, String text, int color) {
		drawPanel(graphics, panelImage, 17, 74, 142, 36);
		graphics.setColor(color);
		drawAnchoredString(graphics, text, 88, 92, 3);
	}

	/**
	 * Fills the rectangle with the panel colour and frames it, leaving the current colour as it
	 * was; the image argument is not read.
	 */
	public static void drawPanel(Graphics graphics, Image image, int x, int y,
			int width, int height) {
		graphics.setClip(0, 0, 176, 208);
		int color = graphics.getColor();
		graphics.setColor(6697728);
		graphics.fillRect(x, y, width, height);
		drawSmallFrame(graphics, x, y, width, height);
		graphics.setColor(color);
	}

	/**
	 * Soft-key labels in the two bottom corners of a rectangle, margin px in, swapping sides when
	 * the soft keys are swapped.
	 */
	public static void drawConfirmButtons(Graphics graphics, int x, int y,
			int width, int height, int margin) {
		graphics.setColor(16777062);
		if (!GameCanvas.swappedSoftKeys) {
			drawAnchoredString(graphics, "\u786e\u5b9a", x + margin, y + height
					- margin, 36);
			drawAnchoredString(graphics, "\u53d6\u6d88", x + width - margin, y
					+ height - margin, 40);
		} else {
			drawAnchoredString(graphics, "\u53d6\u6d88", x + margin, y + height
					- margin, 36);
			drawAnchoredString(graphics, "\u786e\u5b9a", x + width - margin, y
					+ height - margin, 40);
		}
	}

	/**
	 * Target list. In mode 0 it starts at y 66, otherwise at (142 >> 1) + 10 = 81, with rows 24 px
	 * apart.
	 */
	public static void drawOptionMenu(Graphics graphics, String[] items,
			int selected) {
		int top = 66;
		if (mode == 0) {
			top = 96;
		}
		int startY = (208 - top >> 1) + 10;
		drawInfoPanel(graphics);
		if (mode == 0) {
			for (int index = 0; index < items.length; ++index) {
				if (selected != index) {
					graphics.setColor(16750899);
				} else {
					graphics.setColor(16777062);
				}
				drawAnchoredString(graphics, items[index], 88, startY + index
						* 24 + 11, 3);
			}
		} else if (tempIndex != 3) {
			// Outside mode 0, unless tempIndex is 3, the last item is never drawn.
			for (int index = 0; index < items.length - 1; ++index) {
				if (selected != index) {
					graphics.setColor(16750899);
				} else {
					graphics.setColor(16777062);
				}
				drawAnchoredString(graphics, items[index], 88, startY + index
						* 24 + 11, 3);
			}
		} else {
			// Only the tempIndex 3 path records the selection in the static selectedMenuIndex.
			selectedMenuIndex = selected;
			for (int index = 0; index < items.length; ++index) {
				if (selected != index) {
					graphics.setColor(16750899);
				} else {
					graphics.setColor(16777062);
				}
				drawAnchoredString(graphics, items[index], 88, startY + index
						* 24 + 11, 3);
			}
		}
	}

	/**
	 * Action menu rows 24 px apart from y 85.
	 */
	public static void drawSubMenu(Graphics graphics, String[] labels,
			int selected) {
		drawInfoPanel(graphics);
		for (int index = 0; index < labels.length; ++index) {
			if (selected != index) {
				graphics.setColor(16750899);
			} else {
				graphics.setColor(16777062);
			}
			drawAnchoredString(graphics, labels[index], 88, 74 + index * 24
					+ 11, 3);
		}
	}

	/**
	 * Info dialog: the title in white, the body wrapped to 122 px in orange, and the back icon at
	 * the lower right.
	 */
	public static void drawInfoDialog(Graphics graphics, String title, String body) {
		drawPanel(graphics, panelImage, 18, 29, 140, 150);
		graphics.setColor(16777215);
		drawAnchoredString(graphics, title, 88, 45, 3);
		graphics.setColor(16750899);
		String[] lines = GameUtil.wrapText(body, 122);
		for (int index = 0; index < lines.length; ++index) {
			drawAnchoredString(graphics, lines[index], 27, 72 + index * 24, 5);
		}
		drawAnchoredRegion(graphics, backIcon, 0, 0, backIcon.getWidth(),
				backIcon.getHeight(), 0, 151, 172, 40);
	}

	/**
	 * Asks the map for a flight toggle; without the purchase nothing happens.
	 */
	public void triggerPending() {
		if (flyUnlocked) {
			resultShown = true;
		}
	}

	public void drawPendingNotice(Graphics graphics) {
		graphics.setColor(0);
		// Each request is handled once: resultShown is cleared after the message and result are
		// set. changeState(17) runs whether or not budget is negative.
		if (resultShown && flyUnlocked) {
			if (budget < 0) {
				showMessage("\u60a8\u5f53\u524d\u6ca1\u6709\u7075\u77f3", 2, 10);
			} else {
				toggleFlyMode();
				showMessage("\u5df2\u4f7f\u7528\u9a7e\u96fe\u817e\u4e91\u672f", 2, 10);
			}
			changeState(17);
			resultShown = false;
			if (GameCanvas.isSoftLeft()) {
				resultShown = false;
			}
		}
	}

	/**
	 * Toggles flight. Every monster's counter is reset first, so encounters start counting again
	 * from 0.
	 */
	public void toggleFlyMode() {
		Config[] configs = dialog.actors;
		for (int index = 0; index < configs.length; ++index) {
			if (configs[index].type == Config.MONSTER) {
				configs[index].counter = 0;
			}
		}
		if (Config.flyMode) {
			Config.flyMode = false;
		} else {
			Config.flyMode = true;
		}
	}

	/**
	 * Opens the chapter hint chosen by Constants.vars[7], with the first help text as the title;
	 * it does nothing while a hint is already open.
	 */
	public void initText() {
		if (!isPaused) {
			portraitIndex = 3;
			pageStart = 0;
			color = highlightColors[0];
			body = GameUtil.wrapText(GameUtil.helpTexts[Constants.vars[7]], 136);
			pageTitle = GameUtil.helpTexts[0];
			isPaused = true;
		}
	}

	/**
	 * Shows the hint two lines at a time; confirm pages on, and passing the end closes it.
	 */
	public void drawText(Graphics graphics) {
		if (isPaused) {
			boolean hasIcon = portraitIndex < Config.icons.length;
			if (hasIcon && portraitIndex < Config.icons.length
					&& Config.icons[portraitIndex] != null) {
			}
			String[] lines = new String[2];
			for (int i = 0; i < 2; ++i) {
				if (i + pageStart >= body.length) {
					lines[i] = "";
				} else {
					lines[i] = body[i + pageStart];
				}
			}
			drawDialog(graphics, pageTitle, lines, color);
			if (GameCanvas.isConfirm()) {
				pageStart += 2;
				if (pageStart >= body.length) {
					pageStart = 0;
					isPaused = false;
				}
			}
		}
	}

	/**
	 * Frame, panel and icon images used by every menu, loaded at startup step 9. The number fonts
	 * and bar sheet load here only while screen 2 is the last side screen.
	 */
	private void loadCoreImages() {
		backIcon = GameUtil.loadImage("/jm22.png");
		sideImage = GameUtil.loadImage("/jm21.png");
		cornerImage = GameUtil.loadImage("/jm001.png");
		panelImage = GameUtil.loadImage("/jm02.png");
		rangeImage = GameUtil.loadImage("/range1.png");
		rangeImage2 = GameUtil.loadImage("/range2.png");
		cornerImage2 = GameUtil.loadImage("/corner2.png");
		cornerImageAlt = GameUtil.loadImage("/corner22.png");
		attributeIcons = GameUtil.loadImage("/shuxing.png");
		if (screenId == 2) {
			bigNumberImage = GameUtil.loadImage("/artnumbig.png");
			barSheet = GameUtil.loadImage("/jm006.png");
			digitFont = GameUtil.loadImage("/artnum.png");
		}
	}

	/**
	 * Images the character menu needs when opened from the map.
	 */
	public void loadMenuImages() {
		if (mmsBackground == null) {
			mmsBackground = GameUtil.loadImage("/MMSbg.png");
		}
		if (mmsMessage == null) {
			mmsMessage = GameUtil.loadImage("/MMSmsg.png");
		}
		arrowImage = GameUtil.loadImage("/jm18.png");
		activeBackground = baseBackground;
		bottomBar = GameUtil.loadImage("/jm19.png");
		cardImage = GameUtil.loadImage("/jm24.png");
		buttonImage = GameUtil.loadImage("/jm23.png");
	}

	/**
	 * Loads list and panel images. Stage -1 with variant -1 loads the full startup set; other
	 * values load a smaller set and mark needsReload.
	 */
	private void loadStageImages(int stage, int variant) {
		if (stage == -1 && variant == -1) {
			arrowImage = GameUtil.loadImage("/jm18.png");
			cardImage = GameUtil.loadImage("/jm24.png");
			barSheet = GameUtil.loadImage("/jm006.png");
			baseBackground = GameUtil.loadImage("/jm05.png");
			activeBackground = baseBackground;
			frameBorder = GameUtil.loadImage("/jm16.png");
			bottomBar = GameUtil.loadImage("/jm19.png");
			shopIcon = GameUtil.loadImage("/jm14.png");
			equipIcon = GameUtil.loadImage("/jm15.png");
			selectedEquipIcon = equipIcon;
			skillIcon = GameUtil.loadImage("/jm04.png");
			buttonImage = GameUtil.loadImage("/jm23.png");
			tabImage = GameUtil.loadImage("/jm20.png");
			itemImage = GameUtil.loadImage("/jm07.png");
			itemFrame = GameUtil.loadImage("/jm08.png");
		} else {
			if (stage != 1) {
				if (stage == 2) {
					arrowImage = GameUtil.loadImage("/jm18.png");
					shopIcon = GameUtil.loadImage("/jm14.png");
					equipIcon = GameUtil.loadImage("/jm15.png");
					if (variant == 0) {
						barSheet = GameUtil.loadImage("/jm06.png");
						baseBackground = GameUtil.loadImage("/jm05.png");
						activeBackground = baseBackground;
						frameBorder = GameUtil.loadImage("/jm16.png");
						buttonHighlight = GameUtil.loadImage("/jm17.png");
						bottomBar = GameUtil.loadImage("/jm19.png");
					} else if (variant == 1) {
						cardImage = GameUtil.loadImage("/jm24.png");
						skillIcon = GameUtil.loadImage("/jm04.png");
						buttonImage = GameUtil.loadImage("/jm23.png");
					}
				} else if (stage == 3) {
					equipIcon = GameUtil.loadImage("/jm15.png");
					arrowImage = GameUtil.loadImage("/jm18.png");
					cardImage = GameUtil.loadImage("/jm24.png");
					buttonImage = GameUtil.loadImage("/jm23.png");
				}
			}
			needsReload = true;
		}
	}

	/**
	 * Images for the title pages, dropped again when play starts.
	 */
	private void loadCoverImages() {
		coverImage = GameUtil.loadImage("/jm28.png");
		background = GameUtil.loadImage("/coversmall_176.png");
	}

	private void unloadCoverImages() {
		coverImage = null;
		hintImage = null;
		thumbnailImage = null;
		background = null;
		extraImage = null;
	}

	/**
	 * Flying where landing is not possible: shows why, ends the request and opens the message
	 * (17).
	 */
	public void drawLandingNotice(Graphics graphics) {
		graphics.setColor(0);
		if (resultShown && flyUnlocked) {
			if (budget < 0) {
				showMessage("\u60a8\u5f53\u524d\u6ca1\u6709\u7075\u77f3", 2, 10);
			} else {
				showMessage("\u65e0\u6cd5\u964d\u843d\u6b64\u5904", 2, 10);
			}
			changeState(17);
			resultShown = false;
			if (GameCanvas.isSoftLeft()) {
				resultShown = false;
			}
		}
	}

	/**
	 * Flying with landing allowed: flight ends, the message says so and the message state opens.
	 */
	public void drawStopNotice(Graphics graphics) {
		graphics.setColor(0);
		if (resultShown && flyUnlocked) {
			if (budget < 0) {
				showMessage("\u60a8\u5f53\u524d\u6ca1\u6709\u7075\u77f3", 2, 10);
			} else {
				toggleFlyMode();
				showMessage("\u5df2\u505c\u6b62\u9a7e\u96fe\u817e\u4e91\u672f", 2, 10);
			}
			changeState(17);
			resultShown = false;
			if (GameCanvas.isSoftLeft()) {
				resultShown = false;
			}
		}
	}

	/**
	 * Runs the stone purchase prompt for one frame. It returns 0 with no key, 1 when the SMS
	 * succeeds and 2 when it fails or the left soft key is pressed.
	 */
	public int sendSms() {
		int result = 0;
		if (GameCanvas.isConfirm()) {
			if (GameUtil.sendSms(21)) {
				int index = 0;
				player.money += GameUtil.smsMoney;
				budget += GameUtil.smsRewards[index];
				dirtyFlag = true;
				infoName = "\u77ed\u4fe1\u53d1\u9001\u6210\u529f";
				result = 1;
			} else {
				result = 2;
				infoName = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
			}
		}
		if (GameCanvas.isSoftLeft()) {
			result = 2;
		}
		return result;
	}

	/**
	 * Skill cost notice: two centred lines in the info panel, the second naming
	 * GameUtil.pillCount.
	 */
	public void drawSkillUseText(Graphics graphics) {
		graphics.setColor(0);
		String line1 = "\u9006\u5929\u6280\u80fd\u4f7f\u7528\u65f6";
		int lineGap = 7;
		String line2 = new StringBuffer().append("\u9700\u8981").append(GameUtil.pillCount).append("\u9897\u9006\u5929\u4e39").toString();
		int rowGap = 7;
		int baseX = 0;
		int originY = 0;
		int padding = 0;
		int textX = baseX + 38;
		int textY = originY + 70;
		int boxWidth = 100;
		int centerY = textY + (90 / 2 - graphics.getFont().getHeight() / 2);
		int iconX = textX + 20;
		int buttonY = centerY + 45;
		int buttonWidth = boxWidth - 40;
		int buttonMargin = 5;
		int buttonGap = 11;
		graphics.translate(0, 0);
		drawInfoPanel(graphics);
		graphics.translate(0, 0);
		graphics.setColor(16777062);
		graphics.drawString(line1, textX + (boxWidth / 2 - graphics
				.getFont().stringWidth(line1) / 2), centerY - buttonGap, 0);
		graphics.drawString(line2, textX + (boxWidth / 2 - graphics
				.getFont().stringWidth(line2) / 2), centerY + buttonGap, 0);
	}

	/**
	 * Progress panel from (18, 70), 140 by 90.
	 */
	private void drawIntroPanel(Graphics graphics) {
		drawPanel(graphics, cornerImage, 0 + 18, 0 + 70, 140, 90);
	}

	/**
	 * Progress view: the label, a percentage, and a red bar filled breakthroughProgress px inside
	 * a 60 px outline.
	 */
	private void drawBreakthroughProgress(Graphics graphics) {
		graphics.setColor(16777062);
		String label = "\u51b2\u7a74\u4e2d";
		int labelGap = 3;
		int baseX = 0;
		int originY = 0;
		int textX = baseX + 38;
		int textY = originY + 70;
		int boxWidth = 100;
		int labelY = textY + (90 / 2 - graphics
				.getFont().getHeight() / 2) - 25;
		int barX = textX + 20;
		int barY = labelY + 45;
		int barMaxWidth = boxWidth - 40;
		int barHeight = 5;
		graphics.setColor(16777062);
		graphics.drawString(label, (176 - graphics.getFont()
				.stringWidth(label)) / 2, labelY, 0);
		// The 100s cancel, leaving breakthroughProgress*100/60 with integer division, so 30 gives 50. The
		// filled bar is breakthroughProgress px wide against a 60-px outline.
		int percent = 100 * breakthroughProgress * 100 / 60 / 100;
		graphics.drawString(new StringBuffer().append(percent)
				.append("%").toString(), (176 - graphics
				.getFont().stringWidth(new StringBuffer().append(percent)
				.append("%").toString())) / 2, labelY + 20, 0);
		graphics.setColor(16711680);
		graphics.fillRect(barX, barY, breakthroughProgress, barHeight);
		graphics.setColor(0);
		graphics.drawRect(barX, barY, barMaxWidth, barHeight);
	}

	/**
	 * Purchase success text over the SMS panel at y 98.
	 */
	public void drawBuySuccess(Graphics graphics) {
		graphics.setColor(0);
		String text = "\u8d2d\u4e70\u6210\u529f";
		int textGap = 4;
		int baseX = 0;
		int originY = 0;
		int originX = 0;
		int textX = originY + 38;
		int textY = originX + 70;
		int boxWidth = 100;
		int centerY = textY + (90 / 2 - graphics.getFont().getHeight() / 2);
		int iconX = textX + 20;
		int buttonY = centerY + 45;
		int buttonWidth = boxWidth - 40;
		int buttonMargin = 5;
		int buttonGap = 11;
		drawSmsPanel(graphics);
		graphics.setColor(16777062);
		graphics.drawString(text, (176 - graphics.getFont().stringWidth(text)) / 2, 98, 0);
	}

	/**
	 * Purchase failure text over the SMS panel at y 98.
	 */
	public void drawBuyFailure(Graphics graphics) {
		graphics.setColor(0);
		String text = "\u8d2d\u4e70\u5931\u8d25";
		int textGap = 4;
		int baseX = 0;
		int originY = 0;
		int textX = baseX + 38;
		int textY = originY + 70;
		int boxWidth = 100;
		int centerY = textY + (90 / 2 - graphics.getFont().getHeight() / 2);
		drawSmsPanel(graphics);
		graphics.setColor(16777062);
		graphics.drawString(text, (176 - graphics.getFont().stringWidth(text)) / 2, 98, 0);
	}


    /**
     * Index 0 is the empty-slot label and indexes 1 to 3 belong to save slots 1 to 3, so this
     * array needs at least four entries; learned and learnedIds are indexed from 0 instead.
     */



    public void drawMessage(Graphics graphics) {
        // Result text over the progress panel. Its x assumes six 11 px characters: 38 + 50 - 33 =
        // 55.
        graphics.setColor(0);
        String text = this.infoName;
        int charCount = 6;
        int padding = 0;
        int panelX = 0;
        int panelY = 0;
        int boxX = panelX + 38;
        int boxY = panelY + 70;
        int boxWidth = 100;
        int textY = boxY + (90 / 2 - graphics.getFont().getHeight() / 2);
        int charWidth = 11;
        drawIntroPanel(graphics);
        graphics.setColor(16777215);
        graphics.drawString(text, boxX + (boxWidth / 2 - charWidth * charCount / 2), textY, 0);
    }

    /**
     * Skill list of characters[0] for rows firstVisible to lastVisible, 23 px apart from y 66.
     * Each shows its name and cost, followed by the selected skill's description marquee and the
     * arrows.
     */
    private void drawSkills(Graphics graphics) {
        drawBackdrop(graphics);
        short[] skillIds = characters[0].skillIds;
        StringBuffer[] buffers = new StringBuffer[skillIds.length];
        int row = 0;
        for (int index = this.firstVisible; index <= lastVisible && index < buffers.length; index++) {
            Skill ability = Skill.all[skillIds[index]];
            buffers[index] = new StringBuffer(ability.name);
            if (index == pageIndex) {
                graphics.setColor(16777062);
            } else {
                graphics.setColor(16750899);
            }
            // cost type 0 uses inner power, anything else uses rage
            if (ability.costType == 0) {
                buffers[index].append(new StringBuffer().append("   \u5185\u529b").append(ability.attributes[2]).toString());
            } else {
                buffers[index].append(new StringBuffer().append("   \u6012\u6c14").append(ability.attributes[4]).toString());
            }
            int rowY = 66 + row++ * 23;
            drawAnchoredString(graphics, buffers[index].toString(), (176 - graphics.getFont().stringWidth(buffers[index].toString())) / 2, rowY,
                    0);
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.setClip(20, 164, 136, 40);
        graphics.setColor(16750899);
        // scrolling description of the selected skill
        marqueeX -= 8;
        String description = Skill.all[skillIds[pageIndex]].description;
        graphics.drawString(description, marqueeX, 164, 0);
        int stringWidth = graphics.getFont().stringWidth(description);
        if (marqueeX < 20 - stringWidth) {
            marqueeX = 156;
        }
        graphics.setClip(0, 0, 176, 208);
        if (characters.length > 1) {
            drawCharacterAnim(graphics);
        }
        if (pageIndex == buffers.length - 1) {
            // The arrow bobs between y 152 and 154 using ticks % 3, and the last skill uses a
            // different transform argument from the other entries.
            display.drawRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 0, 127, 152 + ticks % 3, 0);
        } else {
            display.drawRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 180, 127, 152 + ticks % 3, 0);
        }
    }

    /**
     * Skill list input: keys 1 and 16 move the cursor with the window following. Either confirm or
     * the left soft key returns to the list; keys 64 and 4 change character and reset the window
     * to the first four.
     */
    private void updateSkills() {
        short[] skillIds = characters[0].skillIds;
        if (GameCanvas.isPressed(1)) {
            pageIndex--;
            pageIndex = pageIndex < 0 ? 0 : pageIndex;
            if (pageIndex < firstVisible) {
                firstVisible--;
                lastVisible--;
            }
        }
        if (GameCanvas.isPressed(16)) {
            pageIndex++;
            pageIndex = pageIndex > skillIds.length - 1 ? skillIds.length - 1 : pageIndex;
            if (pageIndex > lastVisible) {
                firstVisible++;
                lastVisible++;
            }
        }
        selectedGroup = pageIndex / 4;
        if (GameCanvas.isConfirm() || GameCanvas.isSoftLeft()) {
            releaseMainImage();
            if (mmsBackground == null) {
                mmsBackground = GameUtil.loadImage("/MMSbg.png");
            }
            if (mmsMessage == null) {
                mmsMessage = GameUtil.loadImage("/MMSmsg.png");
            }
            setSubMode(0, false);
            pageIndex = 0;
        }
        if (GameCanvas.isPressed(64)) {
            firstVisible = 0;
            lastVisible = 3;
            pageIndex = 0;
            rotateCharacters(0);
        }
        if (GameCanvas.isPressed(4)) {
            firstVisible = 0;
            lastVisible = 3;
            pageIndex = 0;
            rotateCharacters(1);
        }
    }

    /**
     * Achievement list with its current popup.
     */
    private void drawAchievements(Graphics graphics) {
        switch (popupState) {
            case 0:
                drawAchievementList(graphics);
                break;
            case 1:
                drawAchievementList(graphics);
                graphics.setColor(backgroundColor);
                graphics.setClip(0, 0, 176, 208);
                graphics.fillRect(50, 100, 140, 50);
                drawFrame(graphics, 50, 100, 140, 50);
                graphics.setColor(16711680);
                graphics.drawString(achievementHeader, (176 - graphics.getFont().stringWidth(achievementHeader)) / 2,
                        100 + (50 - graphics.getFont().getHeight()) / 2, 0);
                break;
            case 2:
                drawAchievementList(graphics);
                graphics.setColor(backgroundColor);
                graphics.setClip(0, 0, 176, 208);
                graphics.fillRect(20, 40, 200, 100);
                drawSmallFrame(graphics, 20, 40, 200, 100);
                drawWrappedText(graphics, descriptionBuffer.toString(), 20, 40, 200, 100, 11);
                drawConfirmButtons(graphics, 20, 40, 200, 100, 11);
                break;
            case 3:
                drawAchievementList(graphics);
                graphics.setColor(backgroundColor);
                graphics.setClip(0, 0, 176, 208);
                graphics.fillRect(60, 80, 120, 80);
                drawSmallFrame(graphics, 60, 80, 120, 80);
                graphics.setColor(16777215);
                graphics.drawString("\u88c5\u5907\u6210\u529f\uff01",
                        (176 - graphics.getFont().stringWidth("\u88c5\u5907\u6210\u529f\uff01")) / 2,
                        80 + (80 - graphics.getFont().getHeight()) / 2, 0);
                drawConfirmButtons(graphics, 60, 80, 120, 80, 11);
                break;
            case 4:
                drawAchievementList(graphics);
                graphics.setColor(backgroundColor);
                graphics.setClip(0, 0, 176, 208);
                graphics.fillRect(60, 80, 120, 80);
                drawSmallFrame(graphics, 60, 80, 120, 80);
                graphics.setColor(16777215);
                graphics.drawString("\u88c5\u5907\u5931\u8d25\uff01",
                        (176 - graphics.getFont().stringWidth("\u88c5\u5907\u5931\u8d25\uff01")) / 2,
                        80 + (80 - graphics.getFont().getHeight()) / 2, 0);
                drawConfirmButtons(graphics, 60, 80, 120, 80, 11);
                break;
            default:
                break;
        }
    }

    /**
     * Achievement page: five rows 27 px apart with name and status, the worn title in green, the
     * marquee of the selected description and an arrow.
     */
    private void drawAchievementList(Graphics graphics) {
        drawPageBackground(graphics);
        if (!GameCanvas.swappedSoftKeys) {
            display.drawRegion(graphics, attributeIcons, 0, 99, 23, 11, 0, 14, 189, 0);
            display.drawRegion(graphics, attributeIcons, 0, 88, 23, 11, 0, 138, 189, 0);
        } else {
            display.drawRegion(graphics, attributeIcons, 0, 88, 23, 11, 0, 14, 189, 0);
            display.drawRegion(graphics, attributeIcons, 0, 99, 23, 11, 0, 138, 189, 0);
        }
        graphics.setColor(16750899);
        graphics.drawLine(5, 159, 170, 159);
        graphics.drawLine(5, 160, 170, 160);
        // five rows are visible; past index 10 the list stops scrolling and the cursor moves instead
        for (int i = 0; i < 5; i++) {
            Object entry = null;
            String status;
            // Up to entry 10 the five-row window starts at the cursor, so the cursor is always row
            // 0, and entry 10 + 4 = 14 is the last entry. Past 10 the window stays on entries
            // 10–14 and the cursor row is selectedLevel - 10; for example, index 13 highlights
            // row 3.
            if (selectedLevel <= 10) {
                if (selectedLevel + i == equippedAchievement) {
                    graphics.setColor(65280);
                } else if (i == 0) {
                    graphics.setColor(16777062);
                } else {
                    graphics.setColor(16750899);
                }
                if (selectedLevel + i == equippedAchievement && i == 0) {
                    graphics.setColor(16777062);
                }
                graphics.drawString(achievementNames[selectedLevel + i], 20, 8 + (30 - graphics.getFont().getHeight()) / 2 + 27 * i, 0);
                status = skillDescriptions[selectedLevel + i];
            } else {
                if (selectedLevel + i == equippedAchievement) {
                    graphics.setColor(65280);
                } else if (i == selectedLevel - 10) {
                    graphics.setColor(16777062);
                } else {
                    graphics.setColor(16750899);
                }
                if (selectedLevel + i == equippedAchievement && i == selectedLevel - 10) {
                    graphics.setColor(16777062);
                }
                graphics.drawString(achievementNames[10 + i], 20, 8 + (30 - graphics.getFont().getHeight()) / 2 + 27 * i, 0);
                status = skillDescriptions[10 + i];
            }
            graphics.drawString(status, 155 - graphics.getFont().stringWidth(status),
                    8 + (30 - graphics.getFont().getHeight()) / 2 + 27 * i, 0);
        }
        graphics.setClip(30, 164, 116, 40);
        graphics.setColor(16750899);
        marqueeX -= 8;
        String info = descriptionBuffer.toString();
        graphics.drawString(info, marqueeX, 164, 0);
        int stringWidth = graphics.getFont().stringWidth(info);
        if (marqueeX < 20 - stringWidth) {
            marqueeX = 156;
        }
        graphics.setClip(0, 0, 176, 208);
        if (selectedLevel != achievementNames.length - 1) {
            display.drawRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 180, 127, 152 + ticks % 3, 0);
        } else {
            display.drawRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 0, 127, 152 + ticks % 3, 0);
        }
    }

    /**
     * Achievement input. Keys 1 and 16 move through 0 to 14 with wrapping and rebuild the
     * description; popups close on either key.
     */
    private void updateAchievements() {
        switch (popupState) {
            case 0:
                // The counters are copied in every frame while the list is showing, so the
                // remaining counts built below always use current values. Index 3 holds the first
                // party member's level.
                achievementProgress[0] = coins;
                achievementProgress[1] = agilityStat;
                achievementProgress[2] = hp;
                achievementProgress[3] = player.members[0].level;
                achievementProgress[4] = maxLimit;
                if (GameCanvas.isSoftLeft() || GameCanvas.isConfirm()) {
                    if (mmsBackground == null) {
                        mmsBackground = GameUtil.loadImage("/MMSbg.png");
                    }
                    if (mmsMessage == null) {
                        mmsMessage = GameUtil.loadImage("/MMSmsg.png");
                    }
                    setSubMode(0, false);
                }
                if (GameCanvas.isPressed(1)) {
                    selectedLevel = selectedLevel == 0 ? 14 : selectedLevel - 1;
                    descriptionBuffer.delete(0, descriptionBuffer.length());
                    // Each category covers three consecutive entries, so selectedLevel / 3 maps
                    // entries 0–14 onto the five progress slots; for example, entry 10 maps to
                    // category 3, which counts levels.
                    descriptionBuffer.append(GameUtil.achievementCategories[selectedLevel / 3]);
                    descriptionBuffer.append(achievementTargets[selectedLevel]);
                    // category 3 counts levels, the others count times
                    if (selectedLevel / 3 == 3) {
                        descriptionBuffer.append("\u7ea7\uff0c");
                    } else {
                        descriptionBuffer.append("\u6b21\uff0c");
                    }
                    if (achievementTargets[selectedLevel] - achievementProgress[selectedLevel / 3] > 0) {
                        descriptionBuffer.append(new StringBuffer().append(skillDescriptions[selectedLevel]).append("\uff0c").toString());
                        descriptionBuffer.append(new StringBuffer().append("\u8ddd\u5b8c\u6210\u8fd8\u5dee")
                                .append(achievementTargets[selectedLevel] - achievementProgress[selectedLevel / 3]).toString());
                        if (selectedLevel / 3 == 3) {
                            descriptionBuffer.append("\u7ea7\u3002");
                        } else {
                            descriptionBuffer.append("\u6b21\u3002");
                        }
                    } else {
                        descriptionBuffer.append("\u5df2\u5b8c\u6210\u3002");
                    }
                }
                if (GameCanvas.isPressed(16)) {
                    selectedLevel = selectedLevel == 14 ? 0 : selectedLevel + 1;
                    descriptionBuffer.delete(0, descriptionBuffer.length());
                    descriptionBuffer.append(GameUtil.achievementCategories[selectedLevel / 3]);
                    descriptionBuffer.append(achievementTargets[selectedLevel]);
                    if (selectedLevel / 3 == 3) {
                        descriptionBuffer.append("\u7ea7\uff0c");
                    } else {
                        descriptionBuffer.append("\u6b21\uff0c");
                    }
                    if (achievementTargets[selectedLevel] - achievementProgress[selectedLevel / 3] > 0) {
                        descriptionBuffer.append(new StringBuffer().append(skillDescriptions[selectedLevel]).append("\uff0c").toString());
                        descriptionBuffer.append(new StringBuffer().append("\u8ddd\u5b8c\u6210\u8fd8\u5dee")
                                .append(achievementTargets[selectedLevel] - achievementProgress[selectedLevel / 3]).toString());
                        if (selectedLevel / 3 == 3) {
                            descriptionBuffer.append("\u7ea7\u3002");
                            break;
                        }
                        descriptionBuffer.append("\u6b21\u3002");
                        break;
                    }
                    descriptionBuffer.append("\u5df2\u5b8c\u6210\u3002");
                }
                break;
            case 1:
                if (GameCanvas.isSoftLeft()) {
                    popupState = 0;
                }
                if (GameCanvas.isPressed(1)) {
                    popupChoice = 0;
                }
                if (GameCanvas.isPressed(16)) {
                    popupChoice = 1;
                }
                if (GameCanvas.isConfirm()) {
                    descriptionBuffer.delete(0, descriptionBuffer.length());
                    descriptionBuffer.append(GameUtil.achievementCategories[selectedLevel / 3]);
                    descriptionBuffer.append(achievementTargets[selectedLevel]);
                    if (selectedLevel / 3 == 3) {
                        descriptionBuffer.append("\u7ea7\uff0c");
                    } else {
                        descriptionBuffer.append("\u6b21\uff0c");
                    }
                    // In this branch completion is decided by comparing the status string with
                    // incompleteLabel, not by comparing progress with the target.
                    if (skillDescriptions[selectedLevel].equals(incompleteLabel)) {
                        descriptionBuffer.append(new StringBuffer().append(skillDescriptions[selectedLevel]).append("\uff0c").toString());
                        descriptionBuffer.append(new StringBuffer().append("\u8ddd\u5b8c\u6210\u8fd8\u5dee")
                                .append(achievementTargets[selectedLevel] - achievementProgress[selectedLevel / 3]).toString());
                        if (selectedLevel / 3 == 3) {
                            descriptionBuffer.append("\u7ea7\u3002");
                        } else {
                            descriptionBuffer.append("\u6b21\u3002");
                        }
                    } else {
                        descriptionBuffer.append(new StringBuffer().append(skillDescriptions[selectedLevel]).append("\u3002").toString());
                    }
                    popupState = 2;
                }
                break;
            case 2:
                {
                    if (!GameCanvas.isSoftLeft() && !GameCanvas.isConfirm()) {
                        break;
                    }
                    descriptionBuffer.delete(0, descriptionBuffer.length());
                    popupState = 1;
                    break;
                }
            case 3:
                if (!GameCanvas.isSoftLeft() && !GameCanvas.isConfirm()) {
                    break;
                }
                popupState = 0;
                break;
            case 4:
                if (!GameCanvas.isSoftLeft() && !GameCanvas.isConfirm()) {
                    break;
                }
                popupState = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Settings view dispatched on menuState.
     */
    private void drawSettings(Graphics graphics) {
        switch (menuState) {
            case 0:
                drawTip(graphics);
                drawSettingsOptions(graphics);
                break;
            case 1:
                drawSettingsBackground(graphics);
                drawSaveSlots(graphics, selectedOption);
                graphics.setColor(16750899);
                graphics.drawString(saveLabel, (176 - graphics.getFont().stringWidth(saveLabel)) / 2, 20, 0);
                break;
            case 2:
                drawSettingsBackground(graphics);
                drawSaveSlots(graphics, selectedOption);
                drawSmsPanel(graphics);
                graphics.setColor(16777062);
                graphics.drawString(overwritePrompt, (176 - graphics.getFont().stringWidth(overwritePrompt)) / 2, 98, 0);
                break;
            case 3:
                drawSettingsBackground(graphics);
                drawSmsPanel(graphics);
                graphics.setColor(16777062);
                graphics.drawString(saveDoneText, (176 - graphics.getFont().stringWidth(saveDoneText)) / 2, 98, 0);
                break;
            case 4:
                drawSettingsBackground(graphics);
                drawSaveSlots(graphics, currentLevel);
                graphics.setColor(16750899);
                graphics.drawString(loadLabel, (176 - graphics.getFont().stringWidth(loadLabel)) / 2, 20, 0);
                break;
            case 5:
                drawSettingsBackground(graphics);
                drawSaveSlots(graphics, currentLevel);
                drawSmsPanel(graphics);
                graphics.setColor(16777062);
                graphics.drawString(loadPrompt, (176 - graphics.getFont().stringWidth(loadPrompt)) / 2, 98, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Two option boxes: save and sound. The sound line shows the staged on/off choice, not
     * GameUtil.soundOn.
     */
    private void drawSettingsOptions(Graphics graphics) {
        drawFrame(graphics, 20, 10, 136, 40);
        drawFrame(graphics, 20, 60, 136, 40);
        graphics.setColor(16750899);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawString(saveLabel, (176 - graphics.getFont().stringWidth(saveLabel)) / 2,
                10 + (40 - graphics.getFont().getHeight()) / 2, 0);
        graphics.setColor(16777062);
        // The save label is drawn again in light yellow when its row is selected.
        if (soundRow == 0) {
            graphics.drawString(saveLabel, (176 - graphics.getFont().stringWidth(saveLabel)) / 2,
                    10 + (40 - graphics.getFont().getHeight()) / 2, 0);
        }
        if (soundRow == 0) {
            graphics.setColor(16750899);
        } else if (soundRow == 1) {
            graphics.setColor(16777062);
        }
        if (soundAvailable) {
            graphics.drawString("\u58f0\u97f3\u5f00\u5173 \u5f00\u542f",
                    (176 - graphics.getFont().stringWidth("\u58f0\u97f3\u5f00\u5173 \u5f00\u542f")) / 2,
                    60 + (40 - graphics.getFont().getHeight()) / 2, 0);
        } else {
            graphics.drawString("\u58f0\u97f3\u5f00\u5173 \u5173\u95ed",
                    (176 - graphics.getFont().stringWidth("\u58f0\u97f3\u5f00\u5173 \u5173\u95ed")) / 2,
                    60 + (40 - graphics.getFont().getHeight()) / 2, 0);
        }
        // blinking cursors on both sides of the sound option
        if (ticks % 2 == 0 && soundRow == 1) {
            drawAnchoredRegion(graphics, bottomBar, 0, 0, bottomBar.getWidth(), bottomBar.getHeight(), 0,
                    (176 - graphics.getFont().stringWidth("\u58f0\u97f3\u5f00\u5173 \u5f00\u542f")) / 2 - 10,
                    60 + (40 - bottomBar.getHeight()) / 2, 0);
            drawAnchoredRegion(graphics, bottomBar, 0, 0, bottomBar.getWidth(), bottomBar.getHeight(), 8192,
                    (176 - graphics.getFont().stringWidth("\u58f0\u97f3\u5f00\u5173 \u5f00\u542f")) / 2
                    + graphics.getFont().stringWidth("\u58f0\u97f3\u5f00\u5173 \u5f00\u542f") + 10 - bottomBar.getWidth(),
                    60 + (40 - bottomBar.getHeight()) / 2, 0);
        }
    }

    private void drawSaveSlots(Graphics graphics, int selected) {
        for (int slot = 1; slot <= 3; slot++) {
            if (slot == selected) {
                graphics.setColor(16777062);
            } else {
                graphics.setColor(16750899);
            }
            // unused slots show the empty-slot label
            if (learned[slot - 1]) {
                drawAnchoredString(graphics, choiceLabels[slot], (176 - graphics.getFont().stringWidth(choiceLabels[slot])) / 2,
                        50 + (slot - 1) * 25 + (33 - graphics.getFont().getHeight()) / 2, 0);
            } else {
                drawAnchoredString(graphics, choiceLabels[0], (176 - graphics.getFont().stringWidth(choiceLabels[0])) / 2,
                        50 + (slot - 1) * 25 + (33 - graphics.getFont().getHeight()) / 2, 0);
            }
        }
    }

    /**
     * Page background with the current tip centred in the lower area.
     */
    private void drawTip(Graphics graphics) {
        drawPageBackground(graphics);
        graphics.setColor(16777062);
        graphics.drawString(GameUtil.tips[tipIndex], (176 - graphics.getFont().stringWidth(GameUtil.tips[tipIndex])) / 2,
                110 + (88 - graphics.getFont().getHeight()) / 2, 0);
    }

    private void drawSettingsBackground(Graphics graphics) {
        drawTip(graphics);
    }

    /**
     * Settings input. Row 1 stages a sound choice with the side keys and applies it on confirm.
     * Row 0 confirm opens slot choice, and confirm writes the shared record while the dirty flag
     * is set.
     */
    private void updateSettings() {
        switch (menuState) {
            case 0:
                if ((GameCanvas.isPressed(64) || GameCanvas.isPressed(4)) && soundRow == 1) {
                    soundAvailable = !soundAvailable;
                }
                if (GameCanvas.isSoftLeft()) {
                    // Going back resets pressCount2 and picks a new random tip for the next time this
                    // screen is shown.
                    pressCount2 = 0;
                    tipIndex = GameUtil.randomInt(0, GameUtil.tips.length - 1);
                }
                if (GameCanvas.isConfirm()) {
                    if (soundRow == 1) {
                        GameUtil.soundOn = soundAvailable;
                        // Music is started or stopped only when GameUtil has a player.
                        if (GameUtil.player != null) {
                            if (GameUtil.soundOn) {
                                GameUtil.playMusic(0);
                            } else {
                                GameUtil.stopMusic();
                            }
                        }
                    }
                    if (settingsChanged()) {
                        saveSettings();
                    }
                    if (soundRow == 0) {
                        menuState = 1;
                    }
                }
                if (soundRow == 1 && GameCanvas.isPressed(1)) {
                    soundRow = 0;
                }
                if (soundRow == 0 && GameCanvas.isPressed(16)) {
                    soundRow = 1;
                }
                break;
            case 1:
                if (GameCanvas.isSoftLeft()) {
                    menuState = 0;
                }
                if (GameCanvas.isConfirm()) {
                    // an occupied slot asks before being overwritten
                    if (learned[selectedOption - 1]) {
                        menuState = 2;
                    } else {
                        // Saving from settings writes the leader's level into the slot first, and
                        // marks the slot used only if the write succeeds.
                        pendingLevel = currentLevel + 1;
                        saveMode = true;
                        learnedIds[selectedOption - 1] = (byte) player.members[0].level;
                        if (saveGame(selectedOption)) {
                            learned[selectedOption - 1] = true;
                            menuState = 3;
                        }
                    }
                }
                if (GameCanvas.isPressed(1) && selectedOption > 1) {
                    selectedOption--;
                }
                if (GameCanvas.isPressed(16) && selectedOption < 3) {
                    selectedOption++;
                }
                break;
            case 2:
                if (GameCanvas.isSoftLeft()) {
                    menuState = 1;
                }
                if (GameCanvas.isConfirm()) {
                    pendingLevel = currentLevel + 1;
                    saveMode = true;
                    learnedIds[selectedOption - 1] = (byte) player.members[0].level;
                    if (saveGame(selectedOption)) {
                        learned[selectedOption - 1] = true;
                        menuState = 3;
                    }
                }
                break;
            case 3:
                // Confirm after saving closes settings back to the page list; the left soft key
                // returns to slot choice.
                if (GameCanvas.isConfirm()) {
                    menuState = 0;
                    learnResult = 0;
                    learnProgress = 0;
                }
                if (GameCanvas.isSoftLeft()) {
                    menuState = 1;
                }
                break;
            default:
                break;
        }
    }

    private void drawHelp(Graphics graphics) {
        drawPageBackground(graphics);
        graphics.setColor(16750899);
        graphics.drawLine(5, 100, 170, 100);
        graphics.drawLine(5, 101, 170, 101);
        // The help page is chosen by Constants.vars[7]. The text is wrapped inside a box starting
        // at 10,10, above the divider at y 100.
        drawWrappedText(graphics, GameUtil.helpTexts[Constants.vars[7]], 10, 10, 156, 110, 10);
        graphics.setColor(16777062);
        graphics.drawString(GameUtil.tips[tipIndex], (176 - graphics.getFont().stringWidth(GameUtil.tips[tipIndex])) / 2,
                110 + (78 - graphics.getFont().getHeight()) / 2, 0);
    }

    /**
     * Either key leaves the hint page and picks a new tip for next time.
     */
    private void updateHintPage() {
        if (GameCanvas.isConfirm() || GameCanvas.isSoftLeft()) {
            if (mmsBackground == null) {
                mmsBackground = GameUtil.loadImage("/MMSbg.png");
            }
            if (mmsMessage == null) {
                mmsMessage = GameUtil.loadImage("/MMSmsg.png");
            }
            setSubMode(0, false);
            tipIndex = GameUtil.randomInt(0, GameUtil.tips.length - 1);
        }
    }

	/**
	 * Forge view dispatched on screenState; each message is wrapped inside the info panel.
	 */
	private void paintForge(Graphics g) {
		switch (screenState) {
			case 0:
				drawMainPanel(g);
				if (justEntered) {
					drawInfoPanel(g);
					drawWrappedText(g, state3Text, 8, 64, 160, 100, 11);
				}
				break;
			case 1:
				drawMainPanel(g);
				drawInfoPanel(g);
				drawWrappedText(g, forgeNoEquipText, 8, 64, 160, 100, 11);
				break;
			case 2:
				drawMainPanel(g);
				drawInfoPanel(g);
				drawWrappedText(g, forgeConfirmText, 8, 64, 160, 100, 11);
				break;
			case 3:
				drawFullPanel(infoLines);
				break;
			case 4:
				drawMainPanel(g);
				drawInfoPanel(g);
				drawWrappedText(g, forgeDoneText, 8, 64, 160, 100, 11);
				break;
			case 5:
				drawMainPanel(g);
				drawInfoPanel(g);
				drawWrappedText(g, state5Text, 8, 64, 160, 100, 11);
				break;
		}
	}

	/**
	 * Stone purchase from the forge. Success adds money and stones, returns to the list with
	 * justEntered set and shows the result over the page; failure keeps the offer.
	 */
	private void processSmsSend() {
		if (GameCanvas.isConfirm()) {
			if (GameUtil.sendSms(21)) {
				int smsCost = 0;
				player.money += GameUtil.smsMoney;
				budget += GameUtil.smsRewards[smsCost];
				dirtyFlag = true;
				infoName = "\u77ed\u4fe1\u53d1\u9001\u6210\u529f";
				offsetX2 = 1;
				screenState = 0;
				justEntered = true;
			} else {
				infoName = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
				offsetX2 = 2;
			}
			setSubState(2);
		}
		if (GameCanvas.isSoftLeft()) {
			screenState = 0;
		}
	}

	/**
	 * Forge list: four tab icons with the current one boxed, up to four result names, the marquee
	 * and an arrow.
	 */
	private void drawMainPanel(Graphics g) {
		drawPageBackground(g);
		g.setClip(0, 0, 176, 208);
		g.setColor(16750899);
		g.drawLine(5, 50, 170, 50);
		g.drawLine(5, 51, 170, 51);
		if (!GameCanvas.swappedSoftKeys) {
			display.drawRegion(g, attributeIcons, 0, 99, 23, 11, 0, 14, 189, 0);
			display.drawRegion(g, attributeIcons, 0, 88, 23, 11, 0, 138, 189, 0);
		} else {
			display.drawRegion(g, attributeIcons, 0, 88, 23, 11, 0, 14, 189, 0);
			display.drawRegion(g, attributeIcons, 0, 99, 23, 11, 0, 138, 189, 0);
		}
		int tab = 0;
		while (tab < 4) {
			display.drawRegion(g, equipIconSheet, 16 * tab, 0, 16, 16, 0, 25 + tab * 36, 19, 0);
			if (tab == tabIndex2) {
				g.setColor(16750899);
				g.drawRect(25 + tab * 36 - 1, 18, 18, 18);
				g.drawRect(25 + tab * 36 - 2, 17, 18, 18);
			}
			g.setClip(0, 0, 176, 208);
			++tab;
		}
		g.setClip(0, 0, 176, 208);
		// Row spacing: with a 16 px font, (104 - 64 - 20) / 3 = 6, so rows are 22 px apart.
		int lineGap = (104 - g.getFont().getHeight() * 4 - 20) / 3;
		g.setClip(0, 62, 176, 84);
		int row = 0;
		// Each of the four tabs owns a quarter of forgeResultIds; itemIndices maps a row of the
		// current tab into the full array.
		while (row < GameUtil.forgeResultIds.length / 4) {
			if (row != selectedIndexInPage) {
				g.setColor(16750899);
			} else {
				g.setColor(16777062);
			}
			String label = ItemDef2.all[GameUtil.forgeResultIds[itemIndices[row]]].name;
			g.drawString(label, (176 - g.getFont().stringWidth(label)) / 2,
					62 + (row - scrollTop) * (lineGap + g.getFont().getHeight()), 0);
			++row;
		}
		g.setColor(16750899);
		g.setClip(0, 0, 176, 208);
		g.drawLine(5, 162, 170, 162);
		g.drawLine(5, 163, 170, 163);
		g.setClip(20, 165, 136, 40);
		g.setColor(16750899);
		marqueeX -= 8;
		String text = scrollText;
		g.drawString(text, marqueeX, 165, 0);
		int textWidth = g.getFont().stringWidth(text);
		if (marqueeX < 20 - textWidth) {
			marqueeX = 156;
		}
		g.setClip(0, 0, 176, 208);
		boolean onRight = selectedIndexInPage == 5;
		boolean onLeft = !onRight;
		if (onRight) {
			display.drawRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 0, 127,
					152 + ticks % 3, 0);
		}
		if (onLeft) {
			display.drawRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 180, 127,
					152 + ticks % 3, 0);
		}
	}

	/**
	 * Forge input. Confirm checks that the source item is held and that 3 stones are available;
	 * the tab and row keys move the selection; the left soft key leaves.
	 */
	private void updateForge() {
		switch (screenState) {
			case 0:
				scrollText = ItemDef2.all[GameUtil.forgeResultIds[itemIndices[selectedIndexInPage]]].description;
				if (GameCanvas.isConfirm()) {
					if (justEntered) {
						justEntered = false;
						return;
					}
					boolean hasEquip = false;
					if (player.equipIds.length == 0) {
						screenState = 1;
						return;
					}
					for (int k = 0; k < player.equipIds.length; ++k) {
						// The source id is read at selectedIndexInPage + tabIndex2 * 6, while the
						// result uses itemIndices; with six results per tab both give the same
						// index.
						if (player.equipIds[k] != GameUtil.forgeSourceIds[selectedIndexInPage + tabIndex2 * 6]) {
							continue;
						}
						hasEquip = true;
						matchedIndex = k;
					}
					if (!hasEquip) {
						screenState = 1;
						return;
					}
					if (budget >= 3) {
						screenState = 2;
					} else {
						screenState = 5;
					}
				}
				if (GameCanvas.isSoftLeft()) {
					releaseEquipIcon();
					if (mmsBackground == null) {
						mmsBackground = GameUtil.loadImage("/MMSbg.png");
					}
					if (mmsMessage == null) {
						mmsMessage = GameUtil.loadImage("/MMSmsg.png");
					}
					setSubMode(0, false);
				}
				if (GameCanvas.isPressed(1)) {
					if (scrollTop > 0) {
						--scrollTop;
					}
					if (selectedIndexInPage > 0) {
						--selectedIndexInPage;
					}
				}
				if (GameCanvas.isPressed(16)) {
					if (scrollTop < GameUtil.forgeResultIds.length / 4 - 4) {
						++scrollTop;
					}
					if (selectedIndexInPage < GameUtil.forgeResultIds.length / 4 - 1) {
						++selectedIndexInPage;
					}
				}
				// Changing tab resets the row and window and maps rows to the new quarter of
				// forgeResultIds.
				if (GameCanvas.isPressed(64) && tabIndex2 > 0) {
					--tabIndex2;
					selectedIndexInPage = 0;
					scrollTop = 0;
					int i = 0;
					int count = GameUtil.forgeResultIds.length / 4;
					while (i < count) {
						itemIndices[i] = i + tabIndex2 * (GameUtil.forgeResultIds.length / 4);
						++i;
					}
				}
				if (GameCanvas.isPressed(4) && tabIndex2 < 3) {
					++tabIndex2;
					selectedIndexInPage = 0;
					scrollTop = 0;
					int i = 0;
					int count = GameUtil.forgeResultIds.length / 4;
					while (i < count) {
						itemIndices[i] = i + tabIndex2 * (GameUtil.forgeResultIds.length / 4);
						++i;
					}
				}
				break;
			case 1:
				if (!GameCanvas.isConfirm() && !GameCanvas.isSoftLeft()) {
					break;
				}
				screenState = 0;
				break;
			case 2:
				if (GameCanvas.isConfirm()) {
					// Forging spends 3 stones, adds the result, removes the source and counts one
					// more forge.
					budget -= 3;
					player.addEquip(GameUtil.forgeResultIds[itemIndices[selectedIndexInPage]], 1);
					player.removeEquip(GameUtil.forgeSourceIds[itemIndices[selectedIndexInPage]]);
					screenState = 4;
					// maxLimit is read back as achievementProgress[4] by refreshAchievements.
					++GameScreen.maxLimit;
				}
				if (GameCanvas.isSoftLeft()) {
					screenState = 0;
				}
				break;
			case 3:
				if (GameCanvas.isConfirm()) {
					processSmsSend();
				}
				if (GameCanvas.isSoftLeft()) {
					screenState = 0;
				}
				break;
			case 4:
				if (!GameCanvas.isConfirm() && !GameCanvas.isSoftLeft()) {
					break;
				}
				screenState = 0;
				break;
			// The offer text is rewrapped every frame it shows; confirm opens it full screen.
			case 5:
				infoLines = GameUtil.wrapText(
						"\u83b7\u5f97\u9006\u5929\u4e3920\u9897\uff01\u8d60\u795e\u79d8\u793c\u7269\uff01\u53d1\u90011\u6761\u77ed\u4fe1\u79d8\u7c4d\uff0c\u53ea\u97002\u5143\uff0c2\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u8baf\u8d39\u3002|\u5ba2\u670d\u7535\u8bdd\uff1a|010-00000000",
						146);
				if (GameCanvas.isConfirm()) {
					screenState = 3;
				}
				if (!GameCanvas.isSoftLeft()) {
					break;
				}
				screenState = 0;
				break;
		}
	}

	/**
	 * Border of 5 px tiles from rangeImage: top, bottom, left and right cells at x 0, 5, 10 and
	 * 15, then 11 px corners flipped into place.
	 */
	public static void drawFrame(Graphics g, int x, int y, int w, int h) {
		int i = 0;
		int maxW = w / 5;
		while (i < maxW) {
			display.drawRegion(g, rangeImage, 0, 0, 5, 5, 0, x + i * 5, y, 0);
			display.drawRegion(g, rangeImage, 5, 0, 5, 5, 0, x + i * 5,
					y + h - 5, 0);
			++i;
		}
		i = 0;
		int maxH = h / 5;
		while (i < maxH) {
			display.drawRegion(g, rangeImage, 10, 0, 5, 5, 0, x, y + i * 5, 0);
			display.drawRegion(g, rangeImage, 15, 0, 5, 5, 0, x + w - 5,
					y + i * 5, 0);
			++i;
		}
		display.drawRegion(g, cornerImage, 0, 0, 11, 11, 0, x, y, 0);
		display.drawRegion(g, cornerImage, 0, 0, 11, 11, 8192, x + w - 11, y, 0);
		display.drawRegion(g, cornerImage, 0, 0, 11, 11, 8372, x, y + h - 11, 0);
		display.drawRegion(g, cornerImage, 0, 0, 11, 11, 180, x + w - 11, y + h - 11,
				0);
	}

	/**
	 * Border of 4 px tiles from rangeImage2, with a 10 px corner at the top left and bottom right
	 * and a 5 px corner at the other two.
	 */
	public static void drawSmallFrame(Graphics g, int x, int y, int w, int h) {
		int i = 0;
		int maxW = w / 4;
		while (i < maxW) {
			display.drawRegion(g, rangeImage2, 0, 0, 4, 4, 0, x + i * 4, y, 0);
			display.drawRegion(g, rangeImage2, 0, 0, 4, 4, 0, x + i * 4,
					y + h - 4, 0);
			++i;
		}
		i = 0;
		int maxH = h / 4;
		while (i < maxH) {
			display.drawRegion(g, rangeImage2, 4, 0, 4, 4, 0, x, y + i * 4, 0);
			display.drawRegion(g, rangeImage2, 4, 0, 4, 4, 0, x + w - 4,
					y + i * 4, 0);
			++i;
		}
		display.drawRegion(g, cornerImage2, 0, 0, 10, 10, 0, x, y, 0);
		display.drawRegion(g, cornerImageAlt, 0, 0, 5, 5, 8192, x + w - 5, y, 0);
		display.drawRegion(g, cornerImageAlt, 0, 0, 5, 5, 8372, x, y + h - 5, 0);
		display.drawRegion(g, cornerImage2, 0, 0, 10, 10, 180, x + w - 10, y + h - 10,
				0);
	}

	public static void drawEmptyPanel(Graphics g, int x, int y, int w, int h, int color) {
	}

	// The digit sheet holds 13 equal cells: 0-9, '/', '+', '-'
	public static void drawNumberString(String str, int x, int y, Image img, Graphics g) {
		int imgW = img.getWidth();
		int imgH = img.getHeight();
		int charW = imgW / 13;
		int charH = imgH;
		g.setClip(0, 0, 240, 320);
		int i = 0;
		while (i < str.length()) {
			String ch = str.substring(i, i + 1);
			g.setClip(x + i * charW, y, charW, charH);
			if (ch.equals("/")) {
				g.drawImage(img, x + (i - 10) * charW, y, 0);
			} else if (ch.equals("+")) {
				g.drawImage(img, x + (i - 11) * charW, y, 0);
			} else if (ch.equals("-")) {
				g.drawImage(img, x + (i - 12) * charW, y, 0);
			} else {
				g.drawImage(img, x + (i - Integer.parseInt(ch)) * charW, y, 0);
			}
			++i;
		}
		// The clip is left at 240 by 320.
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Same technique as drawNumberString, but the cell width comes from viewW instead of the image
	 * width.
	 */
	public static void drawNumberStringClipped(String str, int x, int y, Image img, Graphics g,
			int viewW, int viewH) {
		int charW = viewW / 13;
		int charH = viewH;
		g.setClip(0, 0, 240, 320);
		int i = 0;
		while (i < str.length()) {
			String ch = str.substring(i, i + 1);
			g.setClip(x + i * charW, y, charW, charH);
			if (ch.equals("/")) {
				g.drawImage(img, x + (i - 10) * charW, y, 0);
			} else if (ch.equals("+")) {
				g.drawImage(img, x + (i - 11) * charW, y, 0);
			} else if (ch.equals("-")) {
				g.drawImage(img, x + (i - 12) * charW, y, 0);
			} else {
				g.drawImage(img, x + (i - Integer.parseInt(ch)) * charW, y, 0);
			}
			++i;
		}
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Wraps text to w minus both margins and draws it in light yellow, one font height per line,
	 * starting margin px inside.
	 */
	public static void drawWrappedText(Graphics g, String text, int x, int y, int w, int pad, int margin) {
		String[] lines = GameUtil.wrapText(text, w - 2 * margin);
		g.setClip(0, 0, 240, 320);
		int i = 0;
		while (i < lines.length) {
			g.setColor(16777062);
			g.drawString(lines[i], x + margin, y + margin + i * g.getFont().getHeight() + 1, 0);
			++i;
		}
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Like drawWrappedText but every line starts 15 px from x.
	 */
	public static void drawWrappedTextIndented(Graphics g, String text, int x, int y, int w, int pad, int margin) {
		String[] lines = GameUtil.wrapText(text, w - 2 * margin);
		g.setClip(0, 0, 240, 320);
		int i = 0;
		while (i < lines.length) {
			g.setColor(16777062);
			g.drawString(lines[i], x + 15, y + margin + i * g.getFont().getHeight() + 1, 0);
			++i;
		}
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Like drawWrappedText with a caller-chosen colour.
	 */
	public static void drawWrappedTextColored(Graphics g, String text, int x, int y, int w, int pad, int margin,
			int color) {
		String[] lines = GameUtil.wrapText(text, w - 2 * margin);
		g.setClip(0, 0, 240, 320);
		int i = 0;
		while (i < lines.length) {
			g.setColor(color);
			g.drawString(lines[i], x + margin, y + margin + i * g.getFont().getHeight() + 1, 0);
			++i;
		}
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Full-page background: black edge, brown fill and the inset frame.
	 */
	public void drawPageBackground(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.setColor(6697728);
		g.fillRect(1, 1, 174, 206);
		drawInsetFrame(g, 0, 0, 176, 208);
		g.setClip(0, 0, 176, 208);
	}

	public void drawInsetFrame(Graphics g, int x, int y, int w, int h) {
		GameScreen.drawFrame(g, x + 1, y + 1, w - 2, h - 2);
	}

	/**
	 * SMS panel from (8, 83), 160 by 61, with the two soft-key icons at y 128 swapped to follow
	 * the keys.
	 */
	public static void drawSmsPanel(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(6697728);
		g.fillRect(8, 83, 160, 61);
		GameScreen.drawSmallFrame(g, 8, 83, 160, 61);
		if (!GameCanvas.swappedSoftKeys) {
			display.drawRegion(g, attributeIcons, 0, 99, 23, 11, 0, 19, 128, 0);
			display.drawRegion(g, attributeIcons, 0, 88, 23, 11, 0, 134, 128, 0);
		} else {
			display.drawRegion(g, attributeIcons, 0, 88, 23, 11, 0, 19, 128, 0);
			display.drawRegion(g, attributeIcons, 0, 99, 23, 11, 0, 134, 128, 0);
		}
	}

	/**
	 * Confirm panel from (8, 69), 160 by 89, with soft-key icons at y 141.
	 */
	public static void drawConfirmPanel(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(6697728);
		g.fillRect(8, 69, 160, 89);
		GameScreen.drawSmallFrame(g, 8, 69, 160, 89);
		if (!GameCanvas.swappedSoftKeys) {
			display.drawRegion(g, attributeIcons, 0, 99, 23, 11, 0, 19, 141, 0);
			display.drawRegion(g, attributeIcons, 0, 88, 23, 11, 0, 134, 141, 0);
		} else {
			display.drawRegion(g, attributeIcons, 0, 88, 23, 11, 0, 19, 141, 0);
			display.drawRegion(g, attributeIcons, 0, 99, 23, 11, 0, 134, 141, 0);
		}
	}

	/**
	 * Info panel from (8, 64), 160 by 100, with soft-key icons at y 146.
	 */
	public static void drawInfoPanel(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(6697728);
		g.fillRect(8, 64, 160, 100);
		GameScreen.drawSmallFrame(g, 8, 64, 160, 100);
		if (!GameCanvas.swappedSoftKeys) {
			display.drawRegion(g, attributeIcons, 0, 99, 23, 11, 0, 19, 146, 0);
			display.drawRegion(g, attributeIcons, 0, 88, 23, 11, 0, 134, 146, 0);
		} else {
			display.drawRegion(g, attributeIcons, 0, 88, 23, 11, 0, 19, 146, 0);
			display.drawRegion(g, attributeIcons, 0, 99, 23, 11, 0, 134, 146, 0);
		}
	}

	/**
	 * Images for the status page, including four character frames indexed by character id.
	 */
	public void loadImages() {
		barSheet = GameUtil.loadImage("/jm006.png");
		if (expBar == null) {
			expBar = GameUtil.loadImage("/jingyan.png");
		}
		if (equipIconSheet == null) {
			equipIconSheet = GameUtil.loadImage("/equipicon.png");
		}
		frames = new Image[4];
		frames[0] = GameUtil.loadImage("/jm11.png");
		frames[1] = GameUtil.loadImage("/jm12.png");
		frames[2] = GameUtil.loadImage("/jm13.png");
		frames[3] = GameUtil.loadImage("/jm014.png");
	}

	/**
	 * frames is set to null after its entries are cleared, so loadImages must run before the
	 * status page draws again.
	 */
	public void releaseImages() {
		barSheet = null;
		expBar = null;
		equipIconSheet = null;
		GameScreen.frames[0] = null;
		GameScreen.frames[1] = null;
		GameScreen.frames[2] = null;
		GameScreen.frames[3] = null;
		GameScreen.frames = null;
	}

	public void loadPackImages() {
		if (packTabIcons == null) {
			packTabIcons = GameUtil.loadImage("/packicon.png");
		}
		barSheet = GameUtil.loadImage("/jm006.png");
	}

	public void releasePackImages() {
		packTabIcons = null;
		barSheet = null;
	}

	/**
	 * Resets the skill list window to the first four rows and loads the bar sheet.
	 */
	public void initScreen() {
		firstVisible = 0;
		lastVisible = 3;
		pageIndex = 0;
		barSheet = GameUtil.loadImage("/jm006.png");
	}

	public void releaseMainImage() {
		barSheet = null;
	}

	public void loadSkillImages() {
		if (barSegment == null) {
			barSegment = GameUtil.loadImage("/jm48.png");
		}
		if (barEnd == null) {
			barEnd = GameUtil.loadImage("/jm49.png");
		}
	}

	public void releaseSkillImages() {
		barSegment = null;
		barEnd = null;
	}

	public void refreshAchievements() {
		// The 15 entries form five groups of three, and entry i compares against achievementProgress[i/3].
		// For example, entry 7 uses hp.
		GameScreen.achievementProgress[0] = GameScreen.coins;
		GameScreen.achievementProgress[1] = GameScreen.agilityStat;
		GameScreen.achievementProgress[2] = GameScreen.hp;
		GameScreen.achievementProgress[3] = player.members[0].level;
		GameScreen.achievementProgress[4] = GameScreen.maxLimit;
		if (equippedAchievement != 256) {
			skillDescriptions[equippedAchievement] = equippingText;
		}
		descriptionBuffer.delete(0, descriptionBuffer.length());
		descriptionBuffer.append(GameUtil.achievementCategories[selectedLevel / 3]);
		descriptionBuffer.append(GameScreen.achievementTargets[selectedLevel]);
		if (selectedLevel / 3 == 3) {
			descriptionBuffer.append("\u7ea7\uff0c");
		} else {
			descriptionBuffer.append("\u6b21\uff0c");
		}
		if (GameScreen.skillDescriptions[selectedLevel].equals(incompleteLabel)) {
			descriptionBuffer.append(String.valueOf(GameScreen.skillDescriptions[selectedLevel])
					+ "\uff0c");
			descriptionBuffer
					.append("\u8ddd\u5b8c\u6210\u8fd8\u5dee"
							+ (GameScreen.achievementTargets[selectedLevel] - GameScreen.achievementProgress[selectedLevel / 3]));
			if (selectedLevel / 3 == 3) {
				descriptionBuffer.append("\u7ea7\u3002");
			} else {
				descriptionBuffer.append("\u6b21\u3002");
			}
		} else {
			descriptionBuffer.append(String.valueOf(GameScreen.skillDescriptions[selectedLevel])
					+ "\u3002");
		}
		int i = 0;
		while (i < 15) {
			if (equippedAchievement == i) {
				GameScreen.skillDescriptions[i] = equippingText;
			} else if (GameScreen.achievementTargets[i] > GameScreen.achievementProgress[i / 3]) {
				GameScreen.skillDescriptions[i] = incompleteLabel;
			} else {
				GameScreen.skillDescriptions[i] = doneText;
			}
			++i;
		}
	}

	/**
	 * Starts the forge on tab 0, row 0, with rows mapped to the first quarter of forgeResultIds.
	 */
	public void resetSelection() {
		if (equipIconSheet == null) {
			equipIconSheet = GameUtil.loadImage("/equipicon.png");
		}
		tabIndex2 = 0;
		selectedIndexInPage = 0;
		scrollTop = 0;
		int i = 0;
		int count = GameUtil.forgeResultIds.length / 4;
		while (i < count) {
			itemIndices[i] = i + tabIndex2 * (GameUtil.forgeResultIds.length / 4);
			++i;
		}
	}

	public void releaseEquipIcon() {
		equipIconSheet = null;
	}

	/**
	 * Prompt of script mode 27: the scene with the full panel over it.
	 */
	private void drawPrompt(Graphics g, String[] text, int style) {
		tileMap.update(true);
		drawScene(false);
		drawFullPanel(text);
	}

	/**
	 * Stores 0 for confirm or 1 for the left soft key in the answer variable and releases the
	 * script.
	 */
	private void updatePrompt() {
		if (GameCanvas.isConfirm()) {
			Constants.vars[resultVar] = 0;
			frameCounter = 0;
		}
		if (GameCanvas.isSoftLeft()) {
			Constants.vars[resultVar] = 1;
			frameCounter = 0;
		}
	}

	private void drawSoftKeyLabels(Graphics g) {
		drawConfirmButtons(g, 0, 0, 176, 208, 4);
	}

	/**
	 * Errors are thrown as they are. Runtime exceptions are returned for the caller to throw, and
	 * anything else is wrapped with its toString text.
	 */
	private static RuntimeException rethrow(Throwable throwable) {
		if (throwable instanceof RuntimeException) {
			return (RuntimeException) throwable;
		}
		if (throwable instanceof Error) {
			throw (Error) throwable;
		}
		return new RuntimeException(throwable.toString());
	}

	private void refreshCharacter(CharacterData character) {
		character.refresh();
	}

	/**
	 * Recomputes derived stats for each current party member.
	 */
	private void refreshPartyMembers() {
		for (int i = 0; i < player.memberCount; i++) {
			((CharacterData) player.members[i]).refresh();
		}
	}

	private boolean settingsChanged() {
		return dirtyFlag;
	}

	/**
	 * Writes the shared record and clears the dirty flag.
	 */
	private void saveSettings() {
		saveGame(4);
		dirtyFlag = false;
	}

	/**
	 * After an SMS purchase on a side-menu page (acupoints, forge): 2 shows the result text
	 * (infoName, through drawMessage(Graphics)) over the page until confirm or back.
	 */
	private void setSubState(int subState) {
		learnProgress = subState;
	}
}
