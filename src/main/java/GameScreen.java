import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameScreen implements Runnable {
    public Actor[] actors;
    /**
     * Static fields like this one are shared by all GameScreen instances and survive a new
     * instance being created.
     */
    public static int frameCount = 0;
    public static String labelText = "装备升级";
    /**
     * The cost in this text is fixed in the string. Changing a cost elsewhere does not update the
     * message.
     */
    public static String upgradeHint = "升级需花费1000金钱";
    public static int cursorStep = 0;
    public static GameCanvas display;
    public static int mode = 0;
    public int lastCost = 0;
    public static Graphics graphics;
    public MIDlet midlet;
    private Background background2;
    public static boolean[] flags;
    private Dialog dialog;
    /**
     * A single static reference is shared by every caller. Assigning a new GameScreen replaces it
     * for all of them.
     */
    public static GameScreen instance;
    public int count;
    public boolean dirty = false;
    public boolean[] enabled;
    private PartyMember[] effects;
    private CharacterData[] cells;
    public static Player player;
    private BattleScreen battle;
    public ItemDef2[] adSprites;
    public ItemCatalog[] sprites;
    public Skill[] skills;
    public boolean showHint = false;
    public static int[] levels;
    public static int[] counts;
    public static int[] timers;
    public int level = 0;
    public static CharacterStats gameData;
    /**
     * This is a short starting at 3, shared across instances.
     */
    public static short stageNo = 3;
    /**
     * coins, agilityStat, hp and maxLimit are shorts, so they hold at most 32767. Any arithmetic
     * result cast back to short above that wraps to a negative number. Unlike these, gold and
     * coins2 are ints.
     */
    public static short coins;
    public static short agilityStat;
    public static short hp;
    public static short maxLimit;
    public static int coins2 = 0;
    public static byte saveSlot = 0;
    public byte saveFlag = 0;
    CardPickScreen shopDialog;
    /**
     * This is a short set to 256.
     */
    public short pageSize = 256;
    public static boolean isLoading = false;
    /**
     * The caps rise strictly: 30, 50, 60, 99. cap starts at the first entry.
     */
    public static final short[] levelCaps = {30, 50, 60, 99};
    public static boolean cleared = false;
    public static boolean flyUnlocked = false;
    public static boolean hardMode = false;
    /**
     * This must stay below levelCaps. Static initializers run in textual order, so cap is read
     * from the table only after the table exists. Changing levelCaps[0] also changes the starting
     * cap.
     */
    public static short cap = levelCaps[0];
    public static boolean unlockedAll = false;
    public static short armorLevel = 0;
    public static boolean pendingReturn = false;
    
    /**
     * These are blank finals. Every constructor must assign each of them exactly once, or the
     * class will not compile. After construction they cannot change.
     */
    private final int anchorX;
    private final int anchorY;
    
    boolean ready;
    boolean animate;
    
    private static boolean paused2 = false;
    public static boolean enabled2 = true;
    
    private static long lastTime = 0;
    private static int animFrame2 = 0;
    public static int state = 0;
    public static int dialogType = 1;
    public static boolean confirmed = false;
    public static String currentText = "";
    
    int levelIndex;
    int stageLoaded;
    public static boolean loaded = false;
    StageTable levelData;
    
    public boolean hasMessage;
    public int listOffset;
    public String statusLine;
    
    String[] resourceNames;
    
    public static int selectedSlot = 0;
    /**
     * This starts at -1 rather than 0, so it differs from any zero-based index before the first
     * assignment.
     */
    private static int lastKeyState = -1;
    
    boolean saveEnabled;
    private int fadeStep;
    public static boolean paused = false;
    private int bottomOffset;
    
    
    /**
     * These are blank finals too. Each constructor must give every one of them a value exactly
     * once.
     */
    private final int baseWidth;
    private final int panelTop;
    private final int panelWidth;
    private final int panelHeight;
    private final int maxItems;
    
    private final int itemSpacing;
    private int menuCursor;
    private int list2ys;
    
    private final int itemCount;
    
    private int menuRow;
    private String[] menuLabels;
    
    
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
    /**
     * rowOffsets and choiceTable hold the same five values, 0, 1, 2, 3, 5, one as short and one as
     * byte. Editing one does not change the other, and 3 is followed directly by 5.
     */
    public static final short[] rowOffsets = new short[]{0, 1, 2, 3, 5};
    public static final byte[] choiceTable = { 0, 1, 2, 3, 5};
    
    
    String[] aboutLines;
    
	private int listY;
	private int scrollLimit;
	
	
	private final int slotCount;
	
	
	
	
	String[] helpLines;
	
	private Image bgImage;
	private Image backImage;
	
	private int pendingAction;
	
	
	
	private final int cardWidth;
    private final int cardHeight;
    private final int gapX;
    private final int gapY;
	
	private final int  frameLimit;
	
	public int minCost;
	public int purchaseResult;
	
	public int offsetX2;
	public static int frame = 0;
	public final int capacity;
	
	public int activeRole;
	public static String confirmText = "确认冲穴？";
	
	public int cursorX3;
	public static int bannerY = 130;
	
	private String[] menuTitles;
	private static int flashCounter = 0;
	private String message2;
	private CharacterData[] characters;
	
	short[] pageOffsets;
	short[] itemLevels;
	 int cursorX4;
	CharacterData dialogA;
     ItemDef2 dialogB;
     Skill dialogC;
	 int cursorX5;
	private boolean[] stageCleared;
	
	/**
	 * The leading '/' makes each path an absolute resource name from the root of the application
	 * archive.
	 */
	public static String[] backgroundPaths = new String[] {"/zddt1.png", "/zddt2.png", "/zddt3.png"};
	public String currentBackground;
	
	/**
	 * These arrays stay null until assigned, so any read before loading throws
	 * NullPointerException.
	 */
	public static int[] idData = null;
	public static int[] adData = null;
	public static int[] sdData = null;
	public static int[] mdData = null;
	
	/**
	 * There are 89 entries, all even, rising strictly from 2 to 830. The step between neighbours
	 * varies: 2 to 8 is 6, 122 to 134 is 12, and 802 to 816 is 14. Inserting or removing a value
	 * shifts the index of every later entry.
	 */
	public static int[] positions = { 2, 8, 16, 24, 34, 44, 54, 62, 72,
		82, 92, 102, 112, 122, 134, 146, 160, 174, 188, 200, 214,
		228, 242, 254, 266, 278, 290, 302, 316, 330, 344, 358,
		372, 386, 400, 414, 428, 434, 440, 446, 452, 458, 464,
		470, 476, 482, 488, 496, 502, 508, 514, 520, 526, 532,
		542, 552, 562, 572, 582, 592, 602, 612, 618, 628, 638,
		652, 658, 664, 670, 676, 682, 688, 694, 700, 706, 712,
		718, 724, 730, 736, 742, 748, 758, 768, 778, 790, 802,
		816, 830 };
	
	private byte[] rawBytes;
	
	/**
	 * These arrays stay null until assigned; indexing them before then throws.
	 */
	public static String[] nameList = null;
	public static String[] descList = null;
	public static String[] hintList = null;
	
	private boolean busy;
	
	private int charCount;
	
	
	
	private static int gridRows = 11;
	private static int modeDetail = 2;
	
	private static int animSpeed2 = 3;

	public static int frameCounter = 0;
	public static boolean muted = false;
	public static boolean autoMode = true;
    public static int lastSlot = 0;

	
	public static int tickCount = 0;
	
	public int offsetX;
	public boolean autoPlay;
	
	public static int gold;
	
	public boolean flipped;
	public boolean wrapping;
	public int costSum;
	public int cursorX;
	public String[] lines;
	public int cursorY;
	public int gridY;
	public static int colorValue;
	
	public static boolean locked = false;
	public int highlight;
	
	public static int counter;
	public int tileCount;
	public int rowCount;
	public String[] body;
	
	
	public String pageTitle;
	
	public int maxWaves;
	public int choiceIndex;
	public int columnIndex;
	private int color;
	
	private String[] dialogLines;
	private boolean gameOver;
	
	/**
	 * All six entries are the same colour, so any index from 0 to 5 draws identically.
	 */
	private static final int[] highlightColors = {0xffff66, 0xffff66, 0xffff66, 0xffff66, 0xffff66, 0xffff66};
	private int cursorX2;
	private String message3;
	
	private int cursorY2;
	
	private final int buttonLeft;
	private final int buttonTop;
	private final int buttonWidth;
	private final int buttonHeight;
	private final int buttonGap;
	
	
	
	private final int hintY;
	
	private final int hintX;
	
	private int columnOffset;
	
	private int loadTimer;
	
	private final int gridCols;
	private final int gridRows2;
	private final int cellSize;
	
	public static int score;
	private boolean retryFlag;
	private final int columnCount;
	private int scrollIndex;
	
	private final int rowHeight;
	
	private final int frameX;
	private final int frameY;
	private final int frameW;
	
	private final int bgX;
	
	private final int bgY;
	private int selectedRow;
	
	private final int cornerX;
	private final int cornerY;
	private final int cornerW;
	
	public static boolean soundReady = false;
	private String currentName;
	private int pendingLevel;
	private boolean[] learned;
	
	private String[] choiceLabels;
	
	private String titleText;
	private String hintText;
	
	private String subTitle;
	private byte[] learnedIds;
	/**
	 * This is a short starting at 5.
	 */
	public static short budget = 5;
	
	
	
	private int screenId;
	private int prevScreen;
	private int learnProgress;
	
	public final int listCapacity;
    
	
	
	private final int fixedWidth;
	
	
	private int learnResult;
	private final int lineHeight;
	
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
	
    
	private ItemStats[] entries;
	
	
	private int[] counts2;
	
	private int subState;
	
	
	private final int gridLeft;
	
	private final int gridTop;
	
	private final int gridStep;
	
	private String[] menuItems;
	
	
	private final int gridRight;
	
	private int helpIndex;
	
	private String[] infoLines;
	private String infoName;
	
	private boolean dirtyFlag;
	
	
	private final int cellLeft;
	private final int cellTop;
	private final int cellRight;
	private final int cellBottom;
	
	
	private int mainIndex;
	private static int tempIndex;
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
	
	private String hintPrefix;
	private int selIndex;
	
	private int flashTick;
	
	
	private static Image tileImage;
	
	
	private static int tileWidth = 202;
	
	private String[] descLines;
	
	
	private final int boxX;
	private final int boxY;
	private final int boxW;
	private final int boxH;
	
	/**
	 * final fixes only this reference. The inner arrays and their strings can still be replaced.
	 */
	private final String[][] labelTable;
	
	private final String okText;
	private final String cancelText;
	private final String yesText;
	private final String soldText2;
	
	private final String noText;
	private final String unusableText;
	
	
	
	
	
	
	private int pendingCount;
	private int charIndex;
	private boolean inputLocked;
	
	/**
	 * There are three messages: character level too low, wrong character gender, and exclusive
	 * item.
	 */
	private static final String[] errorMessages = { "角色级别不够！", "角色性别不对！", "专属物品！" };
	private String[] optionsText;
	private String[] effectLines;
	
	
	
	private final int tabCount;
	
	private int animCounter;
	
	
	private String statusMessage;
	
	private int moveCount;
	private final int rowBase;
	private final int colBase;
	
	private final int rowSpan;
	private final int colSpan;
	private final int rowEnd;
	
	
	private int tabIndex;
	private String titleText2;
	private int scrollDir;
	
	
	
	private String hintLabel;
	private int listCount;
	private int cursorIndex;
	private Vector pendingList;
	
	
	boolean hasHover;
	
	
	private final String[] tierNames;
	
	private final int levelStep;
	private final int levelBase;
	private final int levelCap;
	
	private final String[] rankNames;
	
	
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
	 * This array has seven labels, and rewardMessages has seven entries, one per label. Index 6
	 * pairs the main-menu label with its "return to main menu?" prompt.
	 */
	private static final String[] menuLabels2 = new String[] { "逆天而行", "一按暴富", "财源广进", "事半功倍", "继续游戏", "游戏设置", "回主菜单" };
	
	
	private static String promptPrefix = "";
	
	/**
	 * Entries 2, 4 and 5 are empty strings. The filled entries contain '|' separators inside the
	 * text, so splitting on '|' gives several pieces per message.
	 */
	private static final String[] rewardMessages = { 
		"获得逆天丹20颗！赠神秘礼物！发送1条短信秘籍，只需2元，2元/条，不含通讯费。|客服电话：|010-12345678", 
		"获得金钱9999！赠神秘礼物！发送1条短信秘籍，只需2元，2元/条，不含通讯费。|客服电话：|010-12345678", 
		"", 
		"经验翻倍，事半功倍！赠神秘礼物！发送1条短信秘籍，只需2元，2元/条，不含通讯费。|客服电话：|010-12345678", "", "", "是否回到主菜单？" };
	
	/**
	 * There are five confirmation texts. This array is shorter than menuLabels2, so the same index
	 * cannot be used for both arrays past 4.
	 */
	private static final String[] purchaseMessages = new String[] { "购买逆天丹成功", "购买金钱成功", "多倍金钱即可生效", "双倍经验已开启", "四倍经验已开启" };
	
	
	
	private String rawMessage;
	
	
	private String messageSuffix;
	
	
	
	
	private int dialogY;
	
	
	private int pressCount2;
	
	
	private Image bannerImage;
	private Image iconImage;
	
	
	/**
	 * The gaps between entries shrink: 10, 7, 4, 3, 2. The last entry is 26, reached at index 5.
	 */
	public static final int[] offsetTable = new int[] { 0, 10, 17, 21, 24, 26 };
	private final int barX;
	
	
	
	
	
	public int[] menuOrder;
	private final String menuTitle;
	private final String subTitle2;
	private String valueText;
	private int screenMode;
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
	private final String errorText;
	private final String warningText;
	
	private final String[] shopNames;
	
	
	private final String[] cityNames;
	
	private int firstVisible;
	private int lastVisible;
	public static int indexR = 0;
	public static int indexS = 0;
	public static int indexT = 0;
	private int mainMenuCursor;
	private int itemCursor;
	private int visibleCount;
	private int actionCursor;
	private final int boxLeft;
	private final int boxTop;
	int buyCount;
	private String statusText;
	
	
	
	private final int[][] palette;
	
	/**
	 * This is a 0xRRGGBB colour, with no alpha byte.
	 */
	public static int backgroundColor = 0x663300;
	public static Image barImage;
	public static Image attributeIcons;
	public static Image digitFont;
	public static Image bigNumberImage;
	
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	
	
	public static final String[] tabNames = { "人物状态", "我的背包", "剧情简介", "天机灵石", "剧情提示", "全屏清怪" };
	/**
	 * The gaps between entries shrink: 10, 5, 3, 2. The largest value is 20, at index 4.
	 */
	public static final int[] thresholds = {0,10, 15, 18, 20};
	public int[] selections;
	public static Image mmsBackground;
	public static Image mmsMessage;
	public static Image expBar;
	public static Image equipIconSheet;
	
	private static int selectedMenuIndex = 0;
	
	
	private int timer;
	private boolean resultShown;
	public boolean isPaused;
	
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
	
	/**
	 * The values are written as 0xRRGGBB. The first two are reds and the last two are blues.
	 */
	public static final int[] colorTable = {0xff0909,0xe60000, 0x00d2ff, 0x00a8ff} ;
	private static Image sideImage;
	private boolean needsReload;
	private final int cursorLimit;
	
	int tempX;
	
	private int pageIndex;
	
	
	private int selectedGroup;
	private final int groupCount;
	private int popupState;
	
	private int selectedLevel;
	
	private int popupChoice;
	
	
	private static String achievementHeader = "成就介绍";
	private static String equipModel = "装备称号";
	private static String incompleteLabel = "未完成";
	private static String doneText = "已完成";
	private static String equippingText = "装备中";
	
	/**
	 * skillNames, slotValues and skillDescriptions each have 15 slots. Until they are filled, the
	 * string arrays hold null and slotValues holds 0, so a read before loading gives null text.
	 */
	public static String[] skillNames = new String[15];
	public static int[] slotValues = new int[15];
	/**
	 * There are five slots, all starting at 0.
	 */
	public static int[] playerStats = new int[5];
	public static String[] skillDescriptions = new String[15];
	
	private StringBuffer descriptionBuffer;
	private int menuState;
	
	private String learnedMessage;
	private String learnMessage;
	
	private String failMessage;
	private String titleMessage;
	
	private String resultMessage;
	
	private int soundRow;
	
	private int selectedOption;
	
	
	private int currentLevel;
	
	
    /**
     * This copies GameUtil.soundManager once, when GameScreen is first initialized, and that first
     * initializes GameUtil. Later changes to GameUtil.soundManager are not seen here unless this
     * field is assigned again.
     */
    private static boolean soundAvailable = GameUtil.soundManager;
	
	
	private int screenState;
	
	private final int entryLimit;
	
	private String state2Text;
	private String state5Text;
	
	private String state0Text;
	private String state3Text;
	private String state4Text;
	
	private int[] itemIndices;
	
	private int scrollOffset;
	
	private String scrollText;
	private int scrollTop;
	
	private int selectedIndexInPage;
	private int tabIndex2;
	private int matchedIndex;
	
	
	
	private boolean justEntered;
	
	private static Image rangeImage;
	private static Image rangeImage2;
	private static Image cornerImage2;
	private static Image cornerImageAlt;
	private int randomIndex;
 
}
