import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameScreen implements Runnable
{
    public MenuItem[] panels;
	private static String upgradeLabel = "装备升级";
	public static GameCanvas screen;
	public MIDlet midlet;//主MIDlet对象
    public static boolean[] slotFlags;
    public static GameScreen instance;
    public boolean[] slotOpen;
    public static int[] levels;
    public static int[] counts;
    public static int[] timers;
    public static CharacterStats gameData;//游戏数据
    public static short lowLimit, midLimit, highLimit, maxLimit;
    public static byte saveSlot = 0;
	public short pageSize = 256;
	public static boolean isPaused = false;
	private final int originX = 0;
	private final int originY = 0;
	boolean ready = true;
	boolean animate = true;
	int levelIndex = 3;
	int randomIndex = 0;
	StageTable levelData = null;
    public boolean hasMessage = false;
	public int stageLoaded = 0;
	public String currentLabel = "";
	public static int frameCount = 0;
	boolean saveEnabled = true;
	private int fadeStep = -1;
	private final int baseWidth = 1;
	private final int panelTop = 2;
	private final int panelWidth = 8;
	private final int panelHeight = 3;
	private final int maxItems = 4;
	private final int panelMargin = 5;
	/**
	 * Read once from the static saveSlot when the instance is created; later changes to saveSlot
	 * do not move the cursor.
	 */
	private int menuCursor = saveSlot;//菜单项光标位置
	private int blinkTick = 1;
	private final int itemCount = 5;
	private int menuRow2 = 1;
	private String[] menuLabels = {"潇洒男生版", "柔情女生版"};
	private final int itemCount2 = 0;
	private final int mapWidth = 1;
	private final int mapHeight = 2;
	private final int menuLeft = 3;
	private final int menuTop = 4;
	private final int contentY=5;
	private final int frameWidth=6;
	private final int frameHeight=7;
	final int stepCount = 5;
	String[] aboutLines = null;
	private final int slotCount = 15;
	String[] helpLines = null;
	private Image bgImage = null;
	private Image backImage = null;
	private final int cardWidth = 0;
	private final int cardHeight = 1;
	private final int gapX = 2;
	private final int gapY = 3;
	private final int frameLimit = 4;
	public int purchaseResult = 0;
	public int offsetX2 = 0;
	public final int capacity=6;
	public int activeRole = 0;
	public static String confirmText = "确认冲穴？";
	public int cursorX3 = 0;
	private String[] pointNames = 
	{
		"天池穴", "命门穴", "膝关穴", "内关穴", "芳宫穴", "涌泉穴"
	};
	private String message2;
	short[] pendingIds = new short[0];
	short[] pendingCounts = new short[0];
	int focusIndex = -1;
	CharacterData dialogA = null;
	ItemDef2 dialogB = null;
	Skill uiState = null;
	int partyIndex = 0;
	private boolean[] stageFlags={false,false,false,false,false,false};
	public String currentBackground = "/zddt1.png";
	private byte[] saveBuffer = null;
	private boolean busy = false;
	private int charCount = 1;
	public static int frameCounter = 0;
	public int offsetX = 0;
	public boolean wipeDone = false;
	public boolean showScroll = false;
	public boolean scrolling = true;
	public int costSum = 0;
	public int cursorX = 0;
	public String[] lines = null;
	public int cursorY = 0;
	public int gridY=0;
	public int highlight = 0;
	public int itemIndex = -1;
	public int lineOffset=0;
	public String[] body=null;
	public String pageTitle = null;
	public int maxWaves =0;
	public int choiceIndex = 0;  
	public int columnIndex = 0;
	private int color = 0xFFFF66;//颜色
	private int cursorX2 = 0;
	private String message3;
	private final int buttonLeft = 0;
	private final int buttonTop = 1;
	private final int buttonWidth = -1;
	private final int buttonHeight = 1;
	private final int buttonGap = 2;
	private final int hintY = 3;
	private final int hintX = 4;
	private int columnOffset=1;
	private int loadTimer = 0;
	private final int gridCols=5;
	private final int gridRows=70;
	private final int cellSize=25;
	private boolean slideIn=true;
	private final int leftBound=0xFFFFFF;
	private final int bottomY=208;
	private final int bottomBound=44;
	private final int baseX=149;
	private final int baseY=16;
	private final int rowCount=5;
	private final int maxAlpha=240;
	private final int modeZero=0;
	private final int modeOne=1;
	private final int modeTwo=2;
	private String saveName = "edition";
	private int pendingLevel = 1;
	private boolean[] learned = new boolean[3];
	private String[] choiceLabels = 
	{
		"无回忆", "第壹回忆", "第贰回忆", "第叁回忆"
	};
	private String titleText = "储存";
	private String hintText="读取";
	private String emptySaveText = "游戏暂时没有回忆";
	private byte[] learnedIds = new byte[]{0,0,0,0};
	private int pendingMode=0;
	public final int listCapacity = 0;
	private final int markLow = 1;
	private final int lineHeight=9;
	private boolean soundOn=true;
	private final int typeZero=0;
	private final int typeOne=1;
	private final int typeTwo=2;
	private final int typeThree=3;
	private final int typeFour=4;
	private final int typeFive=5;
	private final int typeSix=6;
	private final int typeSeven=7;
	private final int typeEight=8;
	private final int typeCount=4;
	private final int levelNone=0;
	private final int levelLow=1;
	private final int levelMid=2;
	private final int levelHigh=4;
	private String infoText=new String("");
	private boolean needsReload=false;
	private final int opA=0;
	private final int opB=1;
	private final int opC=2;
	private final int opD=3;
	private int scrollPos=0;
	private final int pageZero=0;
	private final int pageOne=1;
	private final int pageTwo=2;
	private final int pageFour=4;
	private final int pageFive=5;
	private final int pageSix=6;
	private final int pageSeven=7;
	private final int pageEight=8;
	private final int pageNine=9;
	private String sellSuccessText="出售成功";
	private int maxVisible=3;
	private String[] descLines=new String[]{"使用**","出售**"};
	private final int kindTwo=2;
	private final int kindZero=0;
	private final int kindOne=1;
	private final int kindThree=3;
	private final String[][] actionLabels =
	{
		{"使用秘籍", "出售秘籍"}, 
		{"使用药品", "出售药品"}, 
		{"立即装备", "出售装备"}
	};
	private final String taskItemMessage="无法使用和出售任务物品";
	private final String fullUseMessage="物品全体使用成功";
	private final String noSellMessage="不允许出售,价格为0";
	private final String soldText=GameUtil.confirmText;
	private final String notEnoughText=GameUtil.notEnoughText;
	private final String unusableText=GameUtil.unusableText;
	private boolean busy2=false;
	private String[] statNames=new String[]{"最小攻击","最大攻击","防御","闪避","爆击","生命"};
	private final int statCount=6;
	private String statusMessage=new String("");
	private final int sectionZero=0;
	private final int sectionOne=1;
	private final int sectionTwo=2;
	private final int sectionThree=3;
	private final int sectionFour=4;
	private String titleText2 = "确认装备？";
	private String noneText = "无此类型装备";
	private Vector filteredIndices = new Vector();
	boolean hasItems = false;
	private final String[] tabNames = new String[]{"装备列表", "技能列表"};
	private final int tabA=0;
	private final int tabB=1;
	private final int tabC=4;
	private final String[] equipOptions=new String[]{"查看装备", "切换装备"};
	private final int choiceZero=0;
	private final int choiceOne=1;
	private final int choiceThree=3;
	private boolean selectedFlag=false;
	private final int sideThree=3;
	private final int sideZero=0;
	private final int sideOne=1;
	private final int sideTwo=2;
	private final String[] detailTabs=new String[]{"详细信息","晋级条件","下级介绍"};
	private String musicOnText="开启音乐", musicOffText="关闭音乐";
	private final int slotTotal=7;
	public int[] menuOrder = new int[7];
	private final String smsFailText="短信发送失败", maxExpText="已经开启最高经验";
	private String pendingText=null;//设置对话框提示
	private final int rowZero=0;
	private final int rowOne=1;
	private final int rowTwo=2;
	private final int rowThree=3;
	private final int rowFour=4;
	private final int rowFive=5;
	private final int rowSix=6;
	private final int rowSeven=7;
	private final String[] buyCancelLabels = new String[]{"购买", "取消"};
	private final String welcomeText = "欢迎光临";
	private final String moneyText="金钱";
	private final String[] buyDetailLabels = new String[]{"购买物品", "详细信息"};
	private final String[] messageTexts = new String[]{"购买成功", "您的金钱不足", "该物品数量已满"};
	private int visibleCount=3;
	private final int slotOne=1;
	private final int slotZero=0;
	int pendingValue = 0;

    public GameScreen(MIDlet midlet2)
    {
    	palette = new int[][]{{610917, 3211233, 628153, 680055}, {1583968, 262921}, {16713993, 15073280, 54015, 43263}};
    	selections = new int[9];
    	timer = 10;
    	inputLocked = false;
    	popupShown = false;
    	popupDone = false;
    	rowSpan = 53;
    	columnCount = 4;
    	//按技能分段填充名称、所需值及状态文字
        for(int i = 0; i < slotCount; i++)
        {
            if(i < 3)
            {
                skillNames[i] = GameUtil.prefixNames[i % GameUtil.prefixNames.length];
                requiredValues[i] = GameUtil.prefixValues[i % GameUtil.prefixValues.length];
                // The group limit is copied from the static limits as they stand when this runs,
                // so those limits must already be set for the status check below to use them.
                playerStats[i / 3] = lowLimit;
            }
            else
            if(i < 6)
            {
                skillNames[i] = GameUtil.midNames[i % GameUtil.midNames.length];
                requiredValues[i] = GameUtil.midValues[i % GameUtil.midValues.length];
                playerStats[i / 3] = midLimit;
            }
            else
            if(i < 9)
            {
                skillNames[i] = GameUtil.lastNames[i % GameUtil.lastNames.length];
                requiredValues[i] = GameUtil.lastValues[i % GameUtil.lastValues.length];
                playerStats[i / 3] = highLimit;
            }
            else if(i < 12)
            {
                skillNames[i] = GameUtil.extraNames[i % GameUtil.extraNames.length];
                requiredValues[i] = GameUtil.extraValues[i % GameUtil.extraValues.length];
            } else
            {
                skillNames[i] = GameUtil.tailNames[i % GameUtil.tailNames.length];
                requiredValues[i] = GameUtil.tailValues[i % GameUtil.tailValues.length];
                playerStats[i / 3] = maxLimit;
            }
            if(pageSize == i)
            {
            	skillDescriptions[i] = equippingText;
            }
            else if(requiredValues[i] > playerStats[i / 3])
            {
            	skillDescriptions[i] = incompleteLabel;
            }
            else
            {
            	skillDescriptions[i] = doneText;	
            }
        }
        
        descriptionBuffer = new StringBuffer(); 
        learnedMessage = "覆盖当前进度？";
    	learnMessage = "读取当前进度？";
    	failMessage = "储存进度成功";
    	titleMessage = "储存进度";
    	resultMessage = "读取进度";
    	menuRow = 1;
    	currentLevel = 1;
    	maxSlots = 3;
    	state2Text = "锻造需要消耗3颗逆天丹是否继续锻造?";
    	state5Text = "锻造失败逆天丹数量不足是否立刻购买?";
    	state0Text = "你身上没有指定的装备，无法进行锻造！";
    	buySuccessText = "购买逆天丹成功！";
    	state4Text = "锻造成功，你已获得该装备！";
        itemIndices = new int[6];
        randomSeed = 99614720;
    	scrollText = new String("");
    	scrollTop = 0;
    	tipIndex = GameUtil.randomInt(0, GameUtil.stageNames.length - 1);
    	
    	this.midlet = midlet2;
    	// The canvas must exist before initGraphics, which reads its back buffer.
    	screen = new GameCanvas(midlet2);
    	// The static fields below are replaced on every construction, so the last GameScreen built
    	// owns them.
    	instance=this;
    	
    	levels=new int[8];
    	counts=new int[8];
    	timers=new int[8];
    	slotFlags=new boolean[3];
    	slotOpen=new boolean[4];
		gameData=new CharacterStats();
        for (int i=0;i<4;i++)
        {
        	slotOpen[i]=false;
        }
        panels = new MenuItem[3];
	    for (int j = 0; j < panels.length; j++) {
	        panels[j] = new MenuItem();
	        panels[j].init();
	    }
	    initGraphics();
    	// The reset comes before loadAll, and the resource file is loaded only after GameUtil is
    	// filled.
    	GameUtil.reset();
    	GameUtil.loadAll();
    	Constants.loadData("/r.bin");
    }
    
    private void initGraphics()
    {
    	// All drawing in run() goes to this back buffer; flushFrame shows it.
    	graphics = screen.backGraphics;
    }
    
    /**
     * Main loop: each pass is one frame, padded to 80 ms, so the loop runs at most about 12.5
     * frames a second. When running turns false, the MIDlet is destroyed here.
     */
    public void run()
    {     		
        while (running)
        {
            // While paused2 is set, no update, no draw and no idleTicks count happen; the thread
            // only yields.
            if (paused2)   // 暂停时
            {   
            	Thread.yield();
                continue;
            } 
        	long endTime = System.currentTimeMillis() + 80L;
        	graphics.setFont(GameCanvas.font);
    		this.updateState4();
        	// State 12 updates but never flushes the back buffer to the screen.
        	if(currentState != 12)
        	{
        		screen.flushFrame();
        	}
            // Busy-waits with yields until the 80 ms budget ends. If updateState4 took longer,
            // this loop is skipped and the next frame starts at once.
            while((endTime > System.currentTimeMillis()))
        	{
        			Thread.yield();
        	}
            idleTicks++;
        }
        
        // 退出游戏
        Main.app.destroyApp(true);
        Main.app = null;
    }
    
    public void changeState(int state)
    {
		// Entering 17 while already in 17 first restores the state before it. Example: previous X,
		// current 17; after this call previous is X again and current is 17, so leaving 17 never
		// returns to 17 itself.
		if(state == 17 && currentState == 17)
		{
			currentState = previousState;
		}
		previousState = currentState;
    	currentState = state;
    	// Every state change restarts the idle frame count that run() increments.
    	idleTicks = 0;
    	switch (state)
    	{
            case 1:
            case 2:
            case 20:
            {
         	   int nRandomNum = GameUtil.randomInt(0, GameUtil.stageNames.length-1);
         	   currentText = GameUtil.stageNames[nRandomNum];
         	   break;
            }
            case 3:
                // Leaving to state 3 resets every dialog item, clears slot 0 and drops the current
                // menu items.
                for(int i = 0; i < dialog.items.length; i++)
                {
                	dialog.items[i].reset();
                }
                GameUtil.clearSlot(0);
                menuItems = null;
                break;
    		case 9:
    		{
                Config soundManager = Config.soundManager;
                soundManager.menuX = 0;
                soundManager.menuY = 0;
                // The modulo keeps the level at 0..3 for a non-negative levelCount; for example,
                // levelCount 5 gives level 1.
                soundManager.setLevel(soundManager.levelCount % 4, false);
                break;
    		}
    		case 18:
    			cursorX2 = 10;
    			break;
            case 21:
    			this.refreshSlotLabels();
    			break;
    		default:
    			break;
    	}
    }
}
