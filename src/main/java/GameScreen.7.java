import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameScreen
  implements Runnable
{
  public MenuItem[] vopt;
  public static GameCanvas screen;
  public static boolean[] dataExist;
  private Dialog dialog;
  public static GameScreen instance;
  public int count;
  private CharacterData[] cells;
  public static Player player;
  public static short stageNo = 3;
  
  public static short lowLimit;
  
  public static short midLimit;
  
  public static short highLimit;
  
  public static short maxLimit;
  
  public static int coins2 = 0;
  public static byte saveSlot = 0;
  public byte saveFlag = 0;
  CardPickScreen shopDialog;
  public short pageSize = 256;
  public static final short levelCaps[] = {30, 50, 60, 99};
  public static boolean cleared = false; public static boolean flyUnlocked = false; public static boolean hardMode = false;
  public static short cap = levelCaps[0]; public static boolean unlockedAll = false; public static short armorLevel = 0; public static boolean pendingReturn = false;
  boolean ready;
  public static boolean running = true;
  public static int previousState = 1;
  int levelIndex;
  int stageLoaded;
  private static int lastKeyState = -1;
  boolean dataValid;
  public static boolean paused = false;
  private final int marginTop;

  private int menuCursor;

  private int blinkTick;

  private final int itemCount;

  private int menuRow;

  private int menuCol;

  private final int itemCount2;

  private final int mapWidth;
  private final int mapHeight;
  private final int menuLeft;

  private final int contentY;

  private final int frameWidth;

  private Image backImage;

  private final int frameLimit;
  public static int frame = 0;
  public int cursor;
  private CharacterData[] characters;
  int areaIndex;
  private boolean[] stageCleared;
  private static int animSpeed2 = 3;
  public static int frameCounter = 0;

  public int cursorX;

  public int cursorY;

  public int gridY;

  public static int colorValue;

  public int highlight;

  private final int buttonTop;

  private final int gridCols;

  private final int leftBound;
  private int panelH;
  private final int bottomBound;
  private final int baseY;
  public static boolean inSaveMenu = false;
  private String saveName;
  private int pendingLevel;
  private boolean[] learned;
  private String[] choiceLabels;
  private String titleText;
  private String hintText;
  private String savedText;
  private byte[] learnedIds;
  public static short budget = 5;
  private int screenId;
  private int prevScreen;
  private int learnProgress;
  private int learnResult;
  private final int lineHeight;
  private boolean subMenuOpen;

  private static Image maskImage;

  private int dialogY;
  private int pressCount2;
  public static int pressCount = 0;

  public static int scrollOffset = 0;

  public static Image barImage;

  public static Image attributeIcons;

  public static Image digitFont;

  public static Image bigNumberImage;

  public int[] selections;

  public static Image mmsBackground;

  public static Image mmsMessage;

  public static Image expBar;

  public static Image equipIconSheet;

  private boolean exitRequested;

  public static Image panelImage;

  public static Image barSheet;

  public static Image frames[];
  public static Image barSegment;
  public static Image barEnd;
  int lastPanel;

  private void loadSettings()
  {
    try
    {
      RecordStore localRecordStore = RecordStore.openRecordStore(this.saveName, true);
      if (localRecordStore.getNumRecords() > 0) {
        // Only the first byte of record 1 is used.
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
    // Runs whether or not the read succeeded.
    changeScreen(1);
  }

  private void saveRecords(int slot, boolean fromMenu)
  {
    try
    {
      Object localObject1 = null;
      RecordStore localRecordStore;
      // The store is chosen by the static saveSlot, not by the slot argument, which only picks the
      // record inside it; any nonzero saveSlot means the second store.
      if (saveSlot == 0) {
        localRecordStore = RecordStore.openRecordStore("game61_0", true);
      } else {
        localRecordStore = RecordStore.openRecordStore("game61_1", true);
      }

      // Records 1-3 hold the save slots, 4 the shared game state, 6 the slot levels
      if (slot != 4) {
        if (localRecordStore.getNumRecords() > 0) {
          // An existing store is expected to hold all six records; setRecord on a missing id
          // throws and the save is dropped by the empty catch below.
          byte[] defaultBytes = writeSaveBytes(1);
          localRecordStore.setRecord(slot, defaultBytes, 0, defaultBytes.length);
          defaultBytes = writeSaveBytes(2);
          // Every slot save also rewrites the shared state (4) and the slot levels (6), so neither
          // lags behind the slot just written.
          localRecordStore.setRecord(4, defaultBytes, 0, defaultBytes.length);
          localRecordStore.setRecord(6, this.learnedIds, 0, this.learnedIds.length);
        } else {
          // In a new store addRecord hands out ids 1, 2, 3 and so on in call order, so the
          // sequence of adds below is what lays out records 1-6. defaultBytes fills each unused
          // slot as a placeholder.
          byte[] defaultBytes = writeSaveBytes(0);
          byte[] saveBytes = writeSaveBytes(1);
          for (int i = 1; i <= 3; i++) {
            if (i == slot)
              localRecordStore.addRecord(saveBytes, 0, saveBytes.length);
            else {
              localRecordStore.addRecord(defaultBytes, 0, defaultBytes.length);
            }
          }

          byte[] metaBytes = writeSaveBytes(2);
          localRecordStore.addRecord(metaBytes, 0, metaBytes.length);

          // Record 5 starts as a placeholder; a save to slot 5 overwrites it just below, before
          // record 6 is added.
          localRecordStore.addRecord(defaultBytes, 0, defaultBytes.length);

          if (slot == 5) {
            localRecordStore.setRecord(5, saveBytes, 0, saveBytes.length);
          }
          localRecordStore.addRecord(this.learnedIds, 0, this.learnedIds.length);
        }

      }
      else if (localRecordStore.getNumRecords() > 0) {
        byte[] metaBytes = writeSaveBytes(2);
        localRecordStore.setRecord(4, metaBytes, 0, metaBytes.length);
      } else {
        byte[] defaultBytes = writeSaveBytes(0);
        localRecordStore.addRecord(defaultBytes, 0, defaultBytes.length);
        localRecordStore.addRecord(defaultBytes, 0, defaultBytes.length);
        localRecordStore.addRecord(defaultBytes, 0, defaultBytes.length);
        byte[] saveBytes = writeSaveBytes(2);
        localRecordStore.addRecord(saveBytes, 0, saveBytes.length);
        localRecordStore.addRecord(defaultBytes, 0, defaultBytes.length);
        localRecordStore.addRecord(this.learnedIds, 0, this.learnedIds.length);
      }

      localRecordStore.closeRecordStore();
    } catch (Exception localException) {
    }
  }

  private void loadRecord(int slot) {
    try {
      Object localObject1 = null;
      RecordStore localRecordStore;
      if (saveSlot == 0) {
        localRecordStore = RecordStore.openRecordStore("game61_0", true);
      } else {
        localRecordStore = RecordStore.openRecordStore("game61_1", true);
      }

      if (localRecordStore.getNumRecords() > 0) {
        readRecord(slot, localRecordStore);
        // A slot load also pulls record 4, so the shared unlocks and settings come with whichever
        // slot is opened; records 4 and 6 are read on their own.
        if ((slot != 4) && (slot != 6))
          readRecord(4, localRecordStore);
      }
      else {
        // A store with no records means no save exists yet, so defaults are set up.
        resetGame();
      }

      localRecordStore.closeRecordStore();
    } catch (Exception localException) {
    }
  }

  private void updateSaveMenu()
  {
    if (screen.isPressed(16)) {
      this.pendingLevel += 1;
      // The cursor stops at slots 1 and 3 with no wraparound.
      this.pendingLevel = clampBetween(this.pendingLevel, 1, 3);
    }
    if (screen.isPressed(1)) {
      this.pendingLevel -= 1;
      this.pendingLevel = clampBetween(this.pendingLevel, 1, 3);
    }
    if (screen.isConfirm()) {
      if (inSaveMenu) {
        // The lead member's level goes into learnedIds, the array saveRecords writes as record 6;
        // the byte cast wraps levels above 127.
        this.learnedIds[this.pendingLevel - 1] = (byte)((PartyState)player).members[0].level;
        saveToSlot(this.pendingLevel);
        this.learned[this.pendingLevel - 1] = true;
        changeScreen(3);
        changeScreen(17);
        showMessage("\u5f53\u524d\u6e38\u620f\u5b58\u50a8\u5b8c\u6bd5", 4, 20);
      } else if (this.learned[this.pendingLevel - 1]) {
        loadSelectedSlot();
      }
    }
    if (screen.isSoftLeft()) {
      if (inSaveMenu) {
        changeScreen(3);
      } else {
        changeScreen(13);
      }
    }
  }

  private void drawSaveMenu(Graphics paramGraphics)
  {
    if (inSaveMenu) {
      paintFrame(false);
      drawPanelTitle(paramGraphics, this.titleText);
    } else {
      drawBackground(paramGraphics);
      drawPanelTitle(paramGraphics, this.hintText);
    }
    // Rows sit 24 px apart, centred at y 91, 115 and 139.
    for (int i = 1; i <= 3; i++) {
      if (i == this.pendingLevel) {
        paramGraphics.setColor(16777062);
      } else {
        paramGraphics.setColor(16750899);
      }
      // Occupied slots show their level label, empty ones the first label
      if (this.learned[i - 1]) {
        drawString(paramGraphics, this.choiceLabels[i], 88, 80 + (i - 1) * 24 + 11, 3);
      } else {
        drawString(paramGraphics, this.choiceLabels[0], 88, 80 + (i - 1) * 24 + 11, 3);
      }
    }
  }

  private void refreshSaveLabels()
  {
    boolean hasSaves = checkSaves();
    if (hasSaves) {
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < this.learned.length; i++) {
        if (this.learned[i]) {
          // Labels are built only for occupied slots and stored at i + 1, since index 0 is the
          // empty-slot label; labels of empty slots keep their previous text.
          buffer.append("\u7b49\u7ea7 ");
          buffer.append(this.learnedIds[i]);
          buffer.append(" \u7ea7");
          this.choiceLabels[i + 1] = buffer.toString();
          buffer.delete(0, buffer.length());
        }
      }
    }
    // With nothing to load, the load screen gives way to a message, and previousState 13 is where
    // it returns afterwards.
    if (!inSaveMenu && !hasSaves) {
      changeScreen(17);
      previousState = 13;
      showMessage(this.savedText, 4, 20);
    }
  }

  private boolean checkSaves()
  {
    boolean found = false;
    try {
      Object localObject1 = null;
      RecordStore localRecordStore;
      if (saveSlot == 0) {
        // Opening with create set makes an empty store when none exists, which then reports no
        // saves.
        localRecordStore = RecordStore.openRecordStore("game61_0", true);
      } else {
        localRecordStore = RecordStore.openRecordStore("game61_1", true);
      }

      if (localRecordStore.getNumRecords() > 0) {
        // A slot record of a single byte is an empty placeholder
        for (int i = 1; i <= this.learned.length; i++) {
          // Flags are only ever set here, never cleared. Each record from 1 to learned.length must
          // exist; a missing one throws InvalidRecordIDException, which is caught below and ends
          // the scan early.
          if (localRecordStore.getRecord(i).length != 1) {
            this.learned[i - 1] = true;
            found = true;
          }
        }
      }
      localRecordStore.closeRecordStore();
    } catch (RecordStoreException localException) {
    }
    return found;
  }

  private void drawPanelTitle(Graphics paramGraphics, String title)
  {
    drawPanel(paramGraphics, panelImage, 29, 46, 117, 115);
    paramGraphics.setColor(16777215);
    drawString(paramGraphics, title, 88, 63, 3);
  }

  private void writeSystemData(DataOutputStream dataOutputStream)
    throws IOException
  {
    // Field order must match readSystemData exactly. No lengths are stored, so stageCleared must
    // have the same length when read back. Bytes round-trip only for values -128 to 127.
    dataOutputStream.writeByte(this.levelIndex);
    dataOutputStream.writeByte(this.areaIndex);
    
    for (int i = 0; i < this.stageCleared.length; i++) {
      dataOutputStream.writeBoolean(this.stageCleared[i]);
    }
    dataOutputStream.writeInt(StageTable.current.mapX);
    dataOutputStream.writeInt(StageTable.current.mapY);
    dataOutputStream.writeShort(budget);
  }
  
  private void writeGameState(DataOutputStream dataOutputStream)
    throws IOException
  {
    // Field order must match readGameState exactly.
    dataOutputStream.writeBoolean(flyUnlocked);
    dataOutputStream.writeBoolean(cleared);
    dataOutputStream.writeBoolean(hardMode);
    dataOutputStream.writeBoolean(unlockedAll);
    dataOutputStream.writeShort(cap);
    dataOutputStream.writeByte(GameUtil.difficulty);
    dataOutputStream.writeByte(GameUtil.sound);
    dataOutputStream.writeByte(GameUtil.lives);
    dataOutputStream.writeShort(stageNo);
    // coins2 is an int but is stored in 16 bits, so it round-trips only within -32768 to 32767.
    dataOutputStream.writeShort(coins2);
    
    dataOutputStream.writeShort(lowLimit);
    dataOutputStream.writeShort(midLimit);
    dataOutputStream.writeShort(highLimit);
    dataOutputStream.writeShort(maxLimit);
    dataOutputStream.writeShort(this.pageSize);
    
    // One flag per roster entry. The count is not stored, so the roster must have the same length
    // when the record is read.
    for (int i = 0; i < CharacterData.roster.length; i++) {
      dataOutputStream.writeBoolean(true);
    }
    dataOutputStream.writeShort(armorLevel);
    dataOutputStream.writeBoolean(pendingReturn);
  }

  private void readRecord(int slot, RecordStore localRecordStore)
  {
    try
    {
      byte[] recordData = localRecordStore.getRecord(slot);

      // Record 6 holds the raw slot levels with no checksum; the copy uses the stored length, so
      // learnedIds must be at least that long.
      if (slot == 6) {
        GameUtil.copyBytes(recordData, 0, this.learnedIds, 0, recordData.length);
        return;
      }

      // A placeholder slot starts a new game instead of being parsed.
      if (recordData.length == 1) {
        resetGame();
        return;
      }

      // The last four bytes hold a checksum of the rest of the record
      long checksum = GameUtil.checksum(recordData, 0, recordData.length - 4);
      
      long largeByte = GameUtil.bytesToLong(recordData[(recordData.length - 4)], recordData[(recordData.length - 3)], recordData[(recordData.length - 2)], recordData[(recordData.length - 1)]);
      
      // The mask keeps the low 32 bits, so the stored value is compared as an unsigned number
      // against the checksum.
      if (checksum == (largeByte & 0xffffffffL)) {
        ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
        DataInputStream dis = new DataInputStream(bais);

        // Slot records carry system data, party, characters, constants and dialog in this order;
        // record 4 carries only the shared game state. Reading never reaches the four checksum
        // bytes.
        if (slot != 4) {
          readSystemData(dis);

          Player.partyState.read(dis);

          for (int i = 0; i < CharacterData.roster.length; i++) {
            readCharacter(CharacterData.roster[i]);
          }

          Constants.read(dis);
          Dialog.read(dis);
        } else {
          readGameState(dis);
        }

        dis.close();
        bais.close();
      } else {
        // A checksum mismatch loads nothing, stops the game loop and marks the data invalid.
        changeScreen(17);
        showMessage("存档数据异常", 2, 10);
        this.dataValid = false;
        running = false;
      }
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  private void readSystemData(DataInputStream dataInputStream) throws IOException {
    System.out.println("loadSystemData");
    this.stageLoaded = dataInputStream.readByte();
    this.levelIndex = this.stageLoaded;
    this.areaIndex = dataInputStream.readByte();
    for (int i = 0; i < this.stageCleared.length; i++) {
      this.stageCleared[i] = dataInputStream.readBoolean();
    }
    GameUtil.mapX = dataInputStream.readInt();
    GameUtil.mapY = dataInputStream.readInt();
    budget = dataInputStream.readShort();
  }

  private void readGameState(DataInputStream din) throws IOException
  {
    flyUnlocked = din.readBoolean();
    cleared = din.readBoolean();
    hardMode = din.readBoolean();
    unlockedAll = din.readBoolean();
    // Applied as soon as the flag is read, before the rest of the record.
    if (unlockedAll) {
      for (int i = 0; i < CharacterData.roster.length; i++) {
        (CharacterData.roster[i]).power = 300;
        (CharacterData.roster[i]).maxPower = 300;
      }
    }
    cap = din.readShort();
    // Any stored cap below the first entry, 30, is raised to 30.
    if (cap < levelCaps[0]) {
      cap = levelCaps[0];
    }
    GameUtil.difficulty = din.readByte();
    GameUtil.sound = din.readByte();
    GameUtil.lives = din.readByte();
    stageNo = din.readShort();
    coins2 = din.readShort();
    
    lowLimit = din.readShort();
    midLimit = din.readShort();
    highLimit = din.readShort();
    maxLimit = din.readShort();
    
    this.pageSize = din.readShort();
    
    // The stored flags are read only to move the stream forward; every character ends up unlocked
    // regardless.
    for (int i = 0; i < CharacterData.roster.length; i++) {
      din.readBoolean();
      
      CharacterData.roster[i].unlocked = true;
    }
    armorLevel = din.readShort();
    pendingReturn = din.readBoolean();
  }

  private void resetGame() {
    // Each store has its own start: saveSlot 1 begins at level 4 on the alternate position,
    // saveSlot 0 at level 2. Other values keep the current levelIndex and map position.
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
    this.areaIndex = 0;
    player.reset();

    Constants.reset();
    Dialog.reset();

    // cells must hold at least as many entries as the party has members.
    for (int i = 0; i < ((PartyState)player).members.length; i++) {
      ((Actor)this.cells[i]).active = true;
      this.cells[i].clear();
      this.cells[i].selectIndex = 0;
    }

    for (int i = 0; i < this.stageCleared.length; i++) {
      this.stageCleared[i] = false;
    }

    for (int i = 0; i < CharacterData.roster.length; i++) {
      CharacterData localLd = CharacterData.roster[i];

      localLd.equipIds = null;
      // Fresh arrays copied from the defaults, so later equipment and skill changes never write
      // into defaultEquipIds or defaultSkillLevels.
      localLd.equipIds = new short[localLd.defaultEquipIds.length];
      GameUtil.copyShorts(localLd.defaultEquipIds, 0, localLd.equipIds, 0, localLd.defaultEquipIds.length);

      localLd.skillLevels = null;
      localLd.skillLevels = new short[localLd.defaultSkillLevels.length];
      GameUtil.copyShorts(localLd.defaultSkillLevels, 0, localLd.skillLevels, 0, localLd.defaultSkillLevels.length);

      localLd.setExpTo(localLd.levelCap - localLd.level);
      
      localLd.refresh();
      ((Actor)localLd).active = true;
    }

    // Shared state from record 4 is applied again after the reset, so unlocks and settings survive
    // starting a slot over. Record 4 must never be a one-byte placeholder, since readRecord would
    // then call resetGame again.
    try
    {
      Object localObject = null;
      RecordStore localRecordStore;
      if (saveSlot == 0) {
        localRecordStore = RecordStore.openRecordStore("game61_0", true);
      }
      else {
        localRecordStore = RecordStore.openRecordStore("game61_1", true);
      }

      if (localRecordStore.getNumRecords() > 0) {
        readRecord(4, localRecordStore);
      }

      localRecordStore.closeRecordStore();
    } catch (Exception localException) {
    }
  }

  private void updateMode() {
    switch (this.screenId) {
    case 1:
      updateSubScreen();
      break;
    case 2:
      updateSubMode();
      break;
    case 3:
      updateCurrentScreen();
      break;
    default:
      break;
    }
  }

  private void renderMode() {
    Graphics localGraphics = GameScreen.screen.backGraphics;
    localGraphics.setColor(0);
    // The whole 176x208 back buffer is cleared first, so screen ids without a case show black.
    localGraphics.fillRect(0, 0, 176, 208);

    switch (this.screenId) {
    case 1:
      drawSubScreen(localGraphics);
      break;
    case 2:
      paintSubMode(localGraphics);
      break;
    case 3:
      drawCurrentScreen(localGraphics);
    }
  }

  public void setScreen(int nextScreen, boolean flag)
  {
    changeScreen(8);

    this.prevScreen = this.screenId;
    this.screenId = nextScreen;
    // The shared images load only when null, so entering again keeps them. Leaving the menu with
    // soft-left nulls them, and the next call reloads them.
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

    // With flag false the screen keeps its previous state instead of being initialised again.
    if (flag)
      initScreen(nextScreen);
  }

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
      setSubState(0, true);
      break;
    default:
      break;
    }
  }

  private void updateSubMode() {
    switch (this.learnProgress) {
    case 0:
      // The first soft-left or confirm only opens the menu; input reaches handleMapInput from the
      // next update on.
      if (this.subMenuOpen) {
        handleMapInput();
      } else {
        if (screen.isSoftLeft()) {
          this.subMenuOpen = true;
        }
        if (screen.isConfirm()) {
          this.subMenuOpen = true;
        }
      }
      break;
    case 1:
      updateMenuItem();
    }
  }

  private void paintSubMode(Graphics paramGraphics) {
    switch (this.learnProgress) {
    case 0:
      paintMainMenu(paramGraphics);

      if (!this.subMenuOpen)
      {
        drawTitle(paramGraphics);
      }
      break;
    case 1:
      paintPage(paramGraphics);
    }
  }

  public void setSubMode(int paramByte, boolean paramBoolean) {
    this.learnProgress = paramByte;
    switch (this.learnProgress) {
    case 0:
      // Only a fresh entry resets the selection to the first page.
      if (!paramBoolean) break;
      this.learnResult = 0; break;
    case 1:
      enterState(paramBoolean);
    }
    return;
  }

  private void handleMapInput()
  {
    // Number keys 1-9 jump straight to the matching page
    if (screen.isLastKey(49)) {
      releaseLoadingImages();

      mmsBackground = null;
      mmsMessage = null;
      this.learnResult = 0;
      setSubMode(1, true);
    }

    if (screen.isLastKey(50)) {
      loadResourceNames();

      mmsBackground = null;
      mmsMessage = null;
      this.learnResult = 1;
      setSubMode(1, true);
    }

    if (screen.isLastKey(51)) {
      releasePackImages();

      mmsBackground = null;
      mmsMessage = null;
      this.learnResult = 2;
      setSubMode(1, true);
    }

    if (screen.isLastKey(52)) {
      releaseSkillImages();

      mmsBackground = null;
      mmsMessage = null;
      this.learnResult = 3;
      setSubMode(1, true);
    }

    if (screen.isLastKey(53)) {
      releaseEquipIcon();

      mmsBackground = null;
      mmsMessage = null;
      this.learnResult = 4;
      setSubMode(1, true);
    }

    if (screen.isLastKey(54)) {
      releaseMainImage();

      mmsBackground = null;
      mmsMessage = null;
      this.learnResult = 5;
      setSubMode(1, true);
    }

    if (screen.isLastKey(55)) {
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

    if (screen.isLastKey(56)) {
      mmsBackground = null;
      mmsMessage = null;
      this.learnResult = 7;
      setSubMode(1, true);
    }
    if (screen.isLastKey(57)) {
      mmsBackground = null;
      mmsMessage = null;
      this.learnResult = 8;
      setSubMode(1, true);
    }

    // Keys 16 and 1 step the selection, which is clamped to the nine pages 0 to 8 without
    // wraparound.
    if (screen.isPressed(16)) {
      this.learnResult += 1;
    }
    if (screen.isPressed(1)) {
      this.learnResult -= 1;
    }
    this.learnResult = clampBetween(this.learnResult, 0, 8);

    // Leaving frees the shop dialog and every cached image; setScreen reloads the five it needs.
    if (screen.isSoftLeft()) {
      changeScreen(3);

      GameCanvas.useLegacyKeys = true;
      this.learnResult = 0;

      this.selections[0] = 0;

      if (this.shopDialog != null) {
        this.shopDialog.releaseIcon();
        this.shopDialog = null;
      }

      maskImage = null;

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
    drawPanelFrame(this.learnResult);

    if (screen.isConfirm()) {
      // Both backgrounds are dropped before any page is entered, as with the number keys.
      mmsBackground = null;
      mmsMessage = null;
      switch (this.learnResult) {
      case 0:
        releaseLoadingImages();
        break;
      case 1:
        loadResourceNames();
        break;
      case 2:
        releasePackImages();
        break;
      case 3:
        releaseSkillImages();
        break;
      case 4:
        releaseEquipIcon();
        break;
      case 5:
        releaseMainImage();
        break;
      case 6:
        if (this.shopDialog == null) {
          this.shopDialog = new CardPickScreen(this);
          releasePackImages();
        } else {
          this.shopDialog.loadIcon();
          releasePackImages();
        }
        break;
      default:
        break;
      }
      // Pages 7 and 8 prepare nothing before entry.
      setSubMode(1, true);
    }
  }

  private void paintMainMenu(Graphics paramGraphics) {
    paintFrame(false);
    drawSlots(paramGraphics);
  }

  private void updateMenuItem() {
    switch (this.learnResult) {
    case 0:
      updateCurrentTab();
      break;
    case 1:
      updateSkillState();
      break;
    case 2:
      updateRandomPick();
      break;
    case 3:
      updateTimer();
      break;
    case 4:
      updateBrowse();
      break;
    case 5:
      updateConfirm2();
      break;
    case 6:
      // shopDialog is created in handleMapInput before page 6 is entered, so it is set here.
      this.shopDialog.update();
      break;
    case 7:
      updateSubState();
      break;
    case 8:
      // Page 8 shows nothing itself. It leaves at once when flyUnlocked is set or the progress
      // check passes; otherwise it shows the unlock tip on screen 9.
      if ((flyUnlocked) || (GameUtil.isUnlocked(this.dialog.progress, GameUtil.minCost))) {
        this.exitRequested = true;
        changeScreen(3);
      } else {
        Constants.setTip(StageTable.unlockHint);
        instance.changeScreen(9);
      }
    }
  }

  private void paintPage(Graphics paramGraphics)
  {
    paramGraphics.translate(0, 0);

    switch (this.learnResult) {
    case 0:
      drawStageMenu(paramGraphics);
      break;
    case 1:
      renderTab(paramGraphics);
      break;
    case 2:
      drawSkillList(paramGraphics);
      break;
    case 3:
      drawState(paramGraphics);
      break;
    case 4:
      drawPopup(paramGraphics);
      break;
    case 5:
      paintState(paramGraphics);
      break;
    case 6:
      this.shopDialog.paint(paramGraphics);
      break;
    case 7:
      drawDetail(paramGraphics);
    }

    paramGraphics.translate(0, 0);
  }

  private void enterState(boolean paramBoolean) {
    switch (this.learnResult) {
    case 0:
      prepareView(paramBoolean);
      // A fresh entry rebuilds the list from the first player.count party members. Entering again
      // without it keeps the previous list, so the page resumes where it was.
      if (paramBoolean) {
        this.characters = new CharacterData[player.count];
        for (int i = 0; i < player.count; i++)
          this.characters[i] = ((CharacterData)((PartyState)player).members[i]);
      }
      setSubMenuState(0, paramBoolean);
      break;
    case 1:
      prepareView(paramBoolean);

      updateSkillState2();
      if (paramBoolean) {
        this.characters = new CharacterData[player.count];
        for (int i = 0; i < player.count; i++)
          this.characters[i] = ((CharacterData)((PartyState)player).members[i]);
      }
      break;
    case 2:
      updateSkillState2();
      if (paramBoolean) {
        this.characters = new CharacterData[player.count];
        for (int i = 0; i < player.count; i++)
          this.characters[i] = ((CharacterData)((PartyState)player).members[i]);
      }
      break;
    case 3:
      updateSkillState2();
      if (paramBoolean) {
        this.characters = new CharacterData[player.count];
        for (int i = 0; i < player.count; i++)
          this.characters[i] = ((CharacterData)((PartyState)player).members[i]);
      }
      break;
    case 5:
      updateSkillState2();
      if (paramBoolean) {
        this.characters = new CharacterData[player.count];
        for (int i = 0; i < player.count; i++)
          this.characters[i] = ((CharacterData)((PartyState)player).members[i]);
      }
      break;
    case 6:
      updateSkillState2();
      if (paramBoolean) {
        this.characters = new CharacterData[player.count];
        for (int i = 0; i < player.count; i++)
          this.characters[i] = ((CharacterData)((PartyState)player).members[i]);
      }
      break;
    default:
      break;
    }
  }
}
