import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Runnable {
    public Sprite[] sprites;
    public static GameCanvas screen;
    private Session session;
    public static Scene scene;
    public int mode = 0;
    public static short battleCount;
    public static short victoryCount;
    public static short escapeCount;
    public static short chestCount;
    /**
     * 256 is outside the achievement indexes 0–14, so by default no row in the list gets the green
     * highlight colour.
     */
    public short highlightedAchievement = 256;
    boolean running;
    private static boolean initialized = false;
    public static boolean paused = false;
    private int posX;
    private int posY;
    private int targetX;
    private int targetY;
    private final int screenWidth;
    private final int screenHeight;
    private final int centerX;
    private final int centerY;
    private final int panelWidth;
    private final int panelHeight;
    public int selection;
    private Hero[] heroes;
    int x;
    public static int y = 0;
    public static int tick;
    private final int maxLines;
    private int lineIndex;
    private final int lineHeight;
    private final int lineSpacing;
    public static boolean saveDirty = false;
    private int savedSlot;
    private boolean[] slotUsed;
    /**
     * Index 0 is the empty-slot label and indexes 1 to 3 belong to save slots 1 to 3, so this
     * array needs at least four entries; slotUsed and slotLevels are indexed from 0 instead.
     */
    private String[] slotLabels;
    private byte[] slotLevels;
    private int menuRow;
    private int menuColumn;
    private String messageText;
    /**
     * Both the skill and the achievement descriptions use this shared static offset, so one list's
     * marquee starts from wherever the other left it. The starting value of 202 is right of the
     * 156 restart point, so text takes six 8-pixel steps before it first appears.
     */
    private static int marqueeX = 202;
    private int subState;
    private int firstVisible;
    private int lastVisible;
    public static int timer = 0;
    public static int panelColor = 6697728;
    public static Image softKeyImage;
    public static Image mmsBackground;
    public static Image mmsMessage;
    public static Image arrowImage;
    public static Image cursorImage;
    private int skillIndex;
    private int skillPage;
    private int achievementState;
    private int achievementIndex;
    private int dialogChoice;
    private static String achievementTitle = "\u6210\u5c31\u4ecb\u7ecd";
    private static String notCompletedText = "\u672a\u5b8c\u6210";
    public static String[] achievementNames = new String[15];
    public static int[] achievementTargets = new int[15];
    public static int[] achievementProgress = new int[5];
    public static String[] achievementStatus = new String[15];
    private StringBuffer infoBuffer;
    private int settingsState;
    private String overwritePrompt;
    private String loadPrompt;
    private String saveDoneText;
    private String saveTitle;
    private String loadTitle;
    private int settingsIndex;
    private int saveSlot;
    private int loadSlot;
    /**
     * This is read once when the class is initialised, then used to stage sound edits until they
     * are confirmed.
     */
    private static boolean soundSetting = GameUtil.soundOn;
    private int tipIndex;

    public void drawMessage(Graphics graphics) {
        graphics.setColor(0);
        String text = this.messageText;
        int charCount = 6;
        int padding = 0;
        int panelX = 0;
        int panelY = 0;
        int boxX = panelX + 38;
        int boxY = panelY + 70;
        int boxWidth = 100;
        // The text is centred vertically in a 90-pixel band that starts at boxY.
        int textY = boxY + (90 / 2 - graphics.getFont().getHeight() / 2);
        int charWidth = 11;
        drawMessagePanel(graphics);
        graphics.setColor(16777215);
        // The horizontal position assumes six characters of 11 pixels each: 38 + (50 - 33) = 55,
        // whatever the actual length of the text.
        graphics.drawString(text, boxX + (boxWidth / 2 - charWidth * charCount / 2), textY, 0);
    }

    private void drawSkills(Graphics graphics) {
        drawSkillBackground(graphics);
        short[] skillIds = heroes[0].skillIds;
        StringBuffer[] buffers = new StringBuffer[skillIds.length];
        int row = 0;
        // Only the rows in the visible window firstVisible..lastVisible get a buffer. The other
        // entries stay null, and the index < buffers.length check stops the window from running
        // past the last skill.
        for (int index = this.firstVisible; index <= lastVisible && index < buffers.length; index++) {
            Ability ability = Ability.all[skillIds[index]];
            buffers[index] = new StringBuffer(((Skill) ability).name);
            if (index == skillIndex) {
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
            // Rows start at y 66 and are 23 pixels apart, so the four visible rows sit at 66, 89,
            // 112 and 135.
            int rowY = 66 + row++ * 23;
            drawText(graphics, buffers[index].toString(), (176 - graphics.getFont().stringWidth(buffers[index].toString())) / 2, rowY,
                    0);
        }
        graphics.setClip(0, 0, 176, 208);
        // The first setClip resets to the full 176x208 screen. This one then limits drawing to the
        // marquee strip, x 20–156 and y 164–204.
        graphics.setClip(20, 164, 136, 40);
        graphics.setColor(16750899);
        // scrolling description of the selected skill
        marqueeX -= 8;
        String description = ((Skill) Ability.all[skillIds[skillIndex]]).description;
        graphics.drawString(description, marqueeX, 164, 0);
        int stringWidth = graphics.getFont().stringWidth(description);
        // The text restarts at the strip's right edge (156) only once its whole width has moved
        // past the left edge at x 20.
        if (marqueeX < 20 - stringWidth) {
            marqueeX = 156;
        }
        // The full-screen clip has to be restored before drawing the tabs and the arrow, or they
        // would be cut to the marquee strip.
        graphics.setClip(0, 0, 176, 208);
        if (heroes.length > 1) {
            drawHeroTabs(graphics);
        }
        if (skillIndex == buffers.length - 1) {
            // The arrow bobs between y 152 and 154 using tick % 3, and the last skill uses a
            // different transform argument from the other entries.
            screen.drawRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 0, 127, 152 + tick % 3, 0);
        } else {
            screen.drawRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 180, 127, 152 + tick % 3, 0);
        }
    }

    private void updateSkills() {
        short[] skillIds = heroes[0].skillIds;
        if (GameCanvas.isKeyPressed(1)) {
            skillIndex--;
            // Moving up stops at the first skill without wrapping. The window scrolls by one only
            // when the cursor leaves it.
            skillIndex = skillIndex < 0 ? 0 : skillIndex;
            if (skillIndex < firstVisible) {
                firstVisible--;
                lastVisible--;
            }
        }
        if (GameCanvas.isKeyPressed(16)) {
            skillIndex++;
            // Moving down stops at the last skill. The window keeps four rows because first and
            // last always move together.
            skillIndex = skillIndex > skillIds.length - 1 ? skillIds.length - 1 : skillIndex;
            if (skillIndex > lastVisible) {
                firstVisible++;
                lastVisible++;
            }
        }
        // Four skills make a page; for example, skill 5 is on page 1.
        skillPage = skillIndex / 4;
        if (GameCanvas.isConfirmPressed() || GameCanvas.isBackPressed()) {
            closeSubMenu();
            // The two images are loaded only if they are missing, before returning to screen 0.
            if (mmsBackground == null) {
                mmsBackground = GameUtil.loadImage("/MMSbg.png");
            }
            if (mmsMessage == null) {
                mmsMessage = GameUtil.loadImage("/MMSmsg.png");
            }
            setScreen(0, false);
            skillIndex = 0;
        }
        if (GameCanvas.isKeyPressed(64)) {
            // Switching tabs resets the window to rows 0–3 and the cursor to the first skill, so
            // it never points past the new hero's list.
            firstVisible = 0;
            lastVisible = 3;
            skillIndex = 0;
            changeTab(0);
        }
        if (GameCanvas.isKeyPressed(4)) {
            firstVisible = 0;
            lastVisible = 3;
            skillIndex = 0;
            changeTab(1);
        }
    }

    private void drawAchievements(Graphics graphics) {
        switch (achievementState) {
            case 0:
                drawAchievementList(graphics);
                break;
            case 1:
                drawAchievementList(graphics);
                graphics.setColor(panelColor);
                // The clip is reset to the full screen before each overlay, so an earlier clip
                // cannot cut the box.
                graphics.setClip(0, 0, 176, 208);
                graphics.fillRect(50, 100, 140, 50);
                drawOptionFrame(graphics, 50, 100, 140, 50);
                graphics.setColor(16711680);
                graphics.drawString(achievementTitle, (176 - graphics.getFont().stringWidth(achievementTitle)) / 2,
                        100 + (50 - graphics.getFont().getHeight()) / 2, 0);
                break;
            case 2:
                drawAchievementList(graphics);
                graphics.setColor(panelColor);
                graphics.setClip(0, 0, 176, 208);
                graphics.fillRect(20, 40, 200, 100);
                drawDialogFrame(graphics, 20, 40, 200, 100);
                drawWrappedText(graphics, infoBuffer.toString(), 20, 40, 200, 100, 11);
                drawDialogCorners(graphics, 20, 40, 200, 100, 11);
                break;
            case 3:
                drawAchievementList(graphics);
                graphics.setColor(panelColor);
                graphics.setClip(0, 0, 176, 208);
                graphics.fillRect(60, 80, 120, 80);
                drawDialogFrame(graphics, 60, 80, 120, 80);
                graphics.setColor(16777215);
                graphics.drawString("\u88c5\u5907\u6210\u529f\uff01",
                        (176 - graphics.getFont().stringWidth("\u88c5\u5907\u6210\u529f\uff01")) / 2,
                        80 + (80 - graphics.getFont().getHeight()) / 2, 0);
                drawDialogCorners(graphics, 60, 80, 120, 80, 11);
                break;
            case 4:
                drawAchievementList(graphics);
                graphics.setColor(panelColor);
                graphics.setClip(0, 0, 176, 208);
                graphics.fillRect(60, 80, 120, 80);
                drawDialogFrame(graphics, 60, 80, 120, 80);
                graphics.setColor(16777215);
                graphics.drawString("\u88c5\u5907\u5931\u8d25\uff01",
                        (176 - graphics.getFont().stringWidth("\u88c5\u5907\u5931\u8d25\uff01")) / 2,
                        80 + (80 - graphics.getFont().getHeight()) / 2, 0);
                drawDialogCorners(graphics, 60, 80, 120, 80, 11);
                break;
            default:
                break;
        }
    }

    private void drawAchievementList(Graphics graphics) {
        drawMenuBackground(graphics);
        if (!GameCanvas.softKeysSwapped) {
            // The two 11-pixel-high soft-key labels, taken from rows 99 and 88 of the image,
            // change sides when the soft keys are swapped.
            screen.drawRegion(graphics, softKeyImage, 0, 99, 23, 11, 0, 14, 189, 0);
            screen.drawRegion(graphics, softKeyImage, 0, 88, 23, 11, 0, 138, 189, 0);
        } else {
            screen.drawRegion(graphics, softKeyImage, 0, 88, 23, 11, 0, 14, 189, 0);
            screen.drawRegion(graphics, softKeyImage, 0, 99, 23, 11, 0, 138, 189, 0);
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
            // 10–14 and the cursor row is achievementIndex - 10; for example, index 13 highlights
            // row 3.
            if (achievementIndex <= 10) {
                if (achievementIndex + i == highlightedAchievement) {
                    graphics.setColor(65280);
                } else if (i == 0) {
                    graphics.setColor(16777062);
                } else {
                    graphics.setColor(16750899);
                }
                // When the highlighted achievement is also the cursor row, the cursor colour is
                // set again here so that it takes precedence over the green.
                if (achievementIndex + i == highlightedAchievement && i == 0) {
                    graphics.setColor(16777062);
                }
                // Each of the five rows is centred in a 30-pixel band, with rows 27 pixels apart
                // starting at y 8.
                graphics.drawString(achievementNames[achievementIndex + i], 20, 8 + (30 - graphics.getFont().getHeight()) / 2 + 27 * i, 0);
                status = achievementStatus[achievementIndex + i];
            } else {
                if (achievementIndex + i == highlightedAchievement) {
                    graphics.setColor(65280);
                } else if (i == achievementIndex - 10) {
                    graphics.setColor(16777062);
                } else {
                    graphics.setColor(16750899);
                }
                if (achievementIndex + i == highlightedAchievement && i == achievementIndex - 10) {
                    graphics.setColor(16777062);
                }
                graphics.drawString(achievementNames[10 + i], 20, 8 + (30 - graphics.getFont().getHeight()) / 2 + 27 * i, 0);
                status = achievementStatus[10 + i];
            }
            // The status is right-aligned so that it ends at x 155.
            graphics.drawString(status, 155 - graphics.getFont().stringWidth(status),
                    8 + (30 - graphics.getFont().getHeight()) / 2 + 27 * i, 0);
        }
        graphics.setClip(30, 164, 116, 40);
        graphics.setColor(16750899);
        marqueeX -= 8;
        String info = infoBuffer.toString();
        graphics.drawString(info, marqueeX, 164, 0);
        int stringWidth = graphics.getFont().stringWidth(info);
        if (marqueeX < 20 - stringWidth) {
            marqueeX = 156;
        }
        graphics.setClip(0, 0, 176, 208);
        // The last entry (14) uses a different arrow transform from the other entries.
        if (achievementIndex != achievementNames.length - 1) {
            screen.drawRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 180, 127, 152 + tick % 3, 0);
        } else {
            screen.drawRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 0, 127, 152 + tick % 3, 0);
        }
    }

    private void updateAchievements() {
        switch (achievementState) {
            case 0:
                // The counters are copied in every frame while the list is showing, so the
                // remaining counts built below always use current values. Index 3 holds the first
                // party member's level and needs the scene to be a FieldScene, otherwise the cast
                // throws.
                achievementProgress[0] = battleCount;
                achievementProgress[1] = victoryCount;
                achievementProgress[2] = escapeCount;
                achievementProgress[3] = ((FieldScene) scene).members[0].level;
                achievementProgress[4] = chestCount;
                if (GameCanvas.isBackPressed() || GameCanvas.isConfirmPressed()) {
                    if (mmsBackground == null) {
                        mmsBackground = GameUtil.loadImage("/MMSbg.png");
                    }
                    if (mmsMessage == null) {
                        mmsMessage = GameUtil.loadImage("/MMSmsg.png");
                    }
                    setScreen(0, false);
                }
                if (GameCanvas.isKeyPressed(1)) {
                    // Moving up from the first entry wraps to entry 14, and moving down from 14
                    // wraps to 0.
                    achievementIndex = achievementIndex == 0 ? 14 : achievementIndex - 1;
                    infoBuffer.delete(0, infoBuffer.length());
                    // Each category covers three consecutive entries, so achievementIndex / 3 maps
                    // entries 0–14 onto the five progress slots; for example, entry 10 maps to
                    // category 3, which counts levels.
                    infoBuffer.append(GameUtil.achievementCategories[achievementIndex / 3]);
                    infoBuffer.append(achievementTargets[achievementIndex]);
                    // category 3 counts levels, the others count times
                    if (achievementIndex / 3 == 3) {
                        infoBuffer.append("\u7ea7\uff0c");
                    } else {
                        infoBuffer.append("\u6b21\uff0c");
                    }
                    // The remaining amount is target minus progress; for example, a target of 20
                    // with progress 12 reports 8 still needed. Zero or less shows the completed
                    // text.
                    if (achievementTargets[achievementIndex] - achievementProgress[achievementIndex / 3] > 0) {
                        infoBuffer.append(new StringBuffer().append(achievementStatus[achievementIndex]).append("\uff0c").toString());
                        infoBuffer.append(new StringBuffer().append("\u8ddd\u5b8c\u6210\u8fd8\u5dee")
                                .append(achievementTargets[achievementIndex] - achievementProgress[achievementIndex / 3]).toString());
                        if (achievementIndex / 3 == 3) {
                            infoBuffer.append("\u7ea7\u3002");
                        } else {
                            infoBuffer.append("\u6b21\u3002");
                        }
                    } else {
                        infoBuffer.append("\u5df2\u5b8c\u6210\u3002");
                    }
                }
                if (GameCanvas.isKeyPressed(16)) {
                    achievementIndex = achievementIndex == 14 ? 0 : achievementIndex + 1;
                    infoBuffer.delete(0, infoBuffer.length());
                    infoBuffer.append(GameUtil.achievementCategories[achievementIndex / 3]);
                    infoBuffer.append(achievementTargets[achievementIndex]);
                    if (achievementIndex / 3 == 3) {
                        infoBuffer.append("\u7ea7\uff0c");
                    } else {
                        infoBuffer.append("\u6b21\uff0c");
                    }
                    if (achievementTargets[achievementIndex] - achievementProgress[achievementIndex / 3] > 0) {
                        infoBuffer.append(new StringBuffer().append(achievementStatus[achievementIndex]).append("\uff0c").toString());
                        infoBuffer.append(new StringBuffer().append("\u8ddd\u5b8c\u6210\u8fd8\u5dee")
                                .append(achievementTargets[achievementIndex] - achievementProgress[achievementIndex / 3]).toString());
                        if (achievementIndex / 3 == 3) {
                            infoBuffer.append("\u7ea7\u3002");
                            // Here break leaves the whole switch, which ends the same way as the
                            // if/else form in the previous branch.
                            break;
                        }
                        infoBuffer.append("\u6b21\u3002");
                        break;
                    }
                    infoBuffer.append("\u5df2\u5b8c\u6210\u3002");
                }
                break;
            case 1:
                if (GameCanvas.isBackPressed()) {
                    achievementState = 0;
                }
                if (GameCanvas.isKeyPressed(1)) {
                    dialogChoice = 0;
                }
                if (GameCanvas.isKeyPressed(16)) {
                    dialogChoice = 1;
                }
                if (GameCanvas.isConfirmPressed()) {
                    infoBuffer.delete(0, infoBuffer.length());
                    infoBuffer.append(GameUtil.achievementCategories[achievementIndex / 3]);
                    infoBuffer.append(achievementTargets[achievementIndex]);
                    if (achievementIndex / 3 == 3) {
                        infoBuffer.append("\u7ea7\uff0c");
                    } else {
                        infoBuffer.append("\u6b21\uff0c");
                    }
                    // In this branch completion is decided by comparing the status string with
                    // notCompletedText, not by comparing progress with the target.
                    if (achievementStatus[achievementIndex].equals(notCompletedText)) {
                        infoBuffer.append(new StringBuffer().append(achievementStatus[achievementIndex]).append("\uff0c").toString());
                        infoBuffer.append(new StringBuffer().append("\u8ddd\u5b8c\u6210\u8fd8\u5dee")
                                .append(achievementTargets[achievementIndex] - achievementProgress[achievementIndex / 3]).toString());
                        if (achievementIndex / 3 == 3) {
                            infoBuffer.append("\u7ea7\u3002");
                        } else {
                            infoBuffer.append("\u6b21\u3002");
                        }
                    } else {
                        infoBuffer.append(new StringBuffer().append(achievementStatus[achievementIndex]).append("\u3002").toString());
                    }
                    achievementState = 2;
                }
                break;
            case 2:
                {
                    if (!GameCanvas.isBackPressed() && !GameCanvas.isConfirmPressed()) {
                        break;
                    }
                    // The text is cleared when going back to state 1, so the marquee stays empty
                    // until the cursor moves again and the text is rebuilt.
                    infoBuffer.delete(0, infoBuffer.length());
                    achievementState = 1;
                    break;
                }
            case 3:
                // The result messages in states 3 and 4 return straight to the list, not to the
                // title box.
                if (!GameCanvas.isBackPressed() && !GameCanvas.isConfirmPressed()) {
                    break;
                }
                achievementState = 0;
                break;
            case 4:
                if (!GameCanvas.isBackPressed() && !GameCanvas.isConfirmPressed()) {
                    break;
                }
                achievementState = 0;
                break;
            default:
                break;
        }
    }

    private void drawSettings(Graphics graphics) {
        switch (settingsState) {
            case 0:
                drawTip(graphics);
                drawSettingsOptions(graphics);
                break;
            case 1:
                drawSettingsBackground(graphics);
                drawSaveSlots(graphics, saveSlot);
                graphics.setColor(16750899);
                graphics.drawString(saveTitle, (176 - graphics.getFont().stringWidth(saveTitle)) / 2, 20, 0);
                break;
            case 2:
                drawSettingsBackground(graphics);
                drawSaveSlots(graphics, saveSlot);
                drawPromptBox(graphics);
                graphics.setColor(16777062);
                graphics.drawString(overwritePrompt, (176 - graphics.getFont().stringWidth(overwritePrompt)) / 2, 98, 0);
                break;
            case 3:
                drawSettingsBackground(graphics);
                drawPromptBox(graphics);
                graphics.setColor(16777062);
                graphics.drawString(saveDoneText, (176 - graphics.getFont().stringWidth(saveDoneText)) / 2, 98, 0);
                break;
            case 4:
                drawSettingsBackground(graphics);
                drawSaveSlots(graphics, loadSlot);
                graphics.setColor(16750899);
                graphics.drawString(loadTitle, (176 - graphics.getFont().stringWidth(loadTitle)) / 2, 20, 0);
                break;
            case 5:
                drawSettingsBackground(graphics);
                drawSaveSlots(graphics, loadSlot);
                drawPromptBox(graphics);
                graphics.setColor(16777062);
                graphics.drawString(loadPrompt, (176 - graphics.getFont().stringWidth(loadPrompt)) / 2, 98, 0);
                break;
            default:
                break;
        }
    }

    private void drawSettingsOptions(Graphics graphics) {
        drawOptionFrame(graphics, 20, 10, 136, 40);
        drawOptionFrame(graphics, 20, 60, 136, 40);
        graphics.setColor(16750899);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawString(saveTitle, (176 - graphics.getFont().stringWidth(saveTitle)) / 2,
                10 + (40 - graphics.getFont().getHeight()) / 2, 0);
        graphics.setColor(16777062);
        if (settingsIndex == 0) {
            // The save label has already been drawn in the normal colour. When it is selected, it
            // is drawn again on top in the highlight colour.
            graphics.drawString(saveTitle, (176 - graphics.getFont().stringWidth(saveTitle)) / 2,
                    10 + (40 - graphics.getFont().getHeight()) / 2, 0);
        }
        if (settingsIndex == 0) {
            graphics.setColor(16750899);
        } else if (settingsIndex == 1) {
            graphics.setColor(16777062);
        }
        if (soundSetting) {
            graphics.drawString("\u58f0\u97f3\u5f00\u5173 \u5f00\u542f",
                    (176 - graphics.getFont().stringWidth("\u58f0\u97f3\u5f00\u5173 \u5f00\u542f")) / 2,
                    60 + (40 - graphics.getFont().getHeight()) / 2, 0);
        } else {
            graphics.drawString("\u58f0\u97f3\u5f00\u5173 \u5173\u95ed",
                    (176 - graphics.getFont().stringWidth("\u58f0\u97f3\u5f00\u5173 \u5173\u95ed")) / 2,
                    60 + (40 - graphics.getFont().getHeight()) / 2, 0);
        }
        // blinking cursors on both sides of the sound option
        if (tick % 2 == 0 && settingsIndex == 1) {
            drawRegion(graphics, cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 0,
                    (176 - graphics.getFont().stringWidth("\u58f0\u97f3\u5f00\u5173 \u5f00\u542f")) / 2 - 10,
                    60 + (40 - cursorImage.getHeight()) / 2, 0);
            drawRegion(graphics, cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 8192,
                    (176 - graphics.getFont().stringWidth("\u58f0\u97f3\u5f00\u5173 \u5f00\u542f")) / 2
                    + graphics.getFont().stringWidth("\u58f0\u97f3\u5f00\u5173 \u5f00\u542f") + 10 - cursorImage.getWidth(),
                    60 + (40 - cursorImage.getHeight()) / 2, 0);
        }
    }

    private void drawSaveSlots(Graphics graphics, int selected) {
        // Slots 1 to 3 are drawn 25 pixels apart from y 50, each centred in a 33-pixel band.
        for (int slot = 1; slot <= 3; slot++) {
            if (slot == selected) {
                graphics.setColor(16777062);
            } else {
                graphics.setColor(16750899);
            }
            // unused slots show the empty-slot label
            if (slotUsed[slot - 1]) {
                drawText(graphics, slotLabels[slot], (176 - graphics.getFont().stringWidth(slotLabels[slot])) / 2,
                        50 + (slot - 1) * 25 + (33 - graphics.getFont().getHeight()) / 2, 0);
            } else {
                drawText(graphics, slotLabels[0], (176 - graphics.getFont().stringWidth(slotLabels[0])) / 2,
                        50 + (slot - 1) * 25 + (33 - graphics.getFont().getHeight()) / 2, 0);
            }
        }
    }

    private void drawTip(Graphics graphics) {
        drawMenuBackground(graphics);
        graphics.setColor(16777062);
        graphics.drawString(GameUtil.tips[tipIndex], (176 - graphics.getFont().stringWidth(GameUtil.tips[tipIndex])) / 2,
                110 + (88 - graphics.getFont().getHeight()) / 2, 0);
    }

    private void drawSettingsBackground(Graphics graphics) {
        drawTip(graphics);
    }

    private void updateSettings() {
        switch (settingsState) {
            case 0:
                // Left and right only change the staged copy. The sound state in GameUtil changes
                // only when confirm is pressed on the sound row.
                if ((GameCanvas.isKeyPressed(64) || GameCanvas.isKeyPressed(4)) && settingsIndex == 1) {
                    soundSetting = !soundSetting;
                }
                if (GameCanvas.isBackPressed()) {
                    // Going back resets subState and picks a new random tip for the next time this
                    // screen is shown.
                    subState = 0;
                    tipIndex = GameUtil.random(0, GameUtil.tips.length - 1);
                }
                if (GameCanvas.isConfirmPressed()) {
                    if (settingsIndex == 1) {
                        GameUtil.soundOn = soundSetting;
                        // Music is started or stopped only when a player exists; otherwise only
                        // the flag changes.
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
                    // Confirm on the save row opens slot selection. Any changed settings are saved
                    // first, whichever row is selected.
                    if (settingsIndex == 0) {
                        settingsState = 1;
                    }
                }
                // The two rows do not wrap: up only works from the sound row and down only from
                // the save row.
                if (settingsIndex == 1 && GameCanvas.isKeyPressed(1)) {
                    settingsIndex = 0;
                }
                if (settingsIndex == 0 && GameCanvas.isKeyPressed(16)) {
                    settingsIndex = 1;
                }
                break;
            case 1:
                if (GameCanvas.isBackPressed()) {
                    settingsState = 0;
                }
                if (GameCanvas.isConfirmPressed()) {
                    // an occupied slot asks before being overwritten
                    if (slotUsed[saveSlot - 1]) {
                        settingsState = 2;
                    } else {
                        savedSlot = loadSlot + 1;
                        saveDirty = true;
                        // The cast to byte keeps only the low 8 bits, so a level above 127 is
                        // stored as a negative value.
                        slotLevels[saveSlot - 1] = (byte) ((FieldScene) scene).members[0].level;
                        saveGame(saveSlot);
                        slotUsed[saveSlot - 1] = true;
                        settingsState = 3;
                    }
                }
                if (GameCanvas.isKeyPressed(1) && saveSlot > 1) {
                    saveSlot--;
                }
                if (GameCanvas.isKeyPressed(16) && saveSlot < 3) {
                    saveSlot++;
                }
                break;
            case 2:
                if (GameCanvas.isBackPressed()) {
                    settingsState = 1;
                }
                if (GameCanvas.isConfirmPressed()) {
                    savedSlot = loadSlot + 1;
                    saveDirty = true;
                    slotLevels[saveSlot - 1] = (byte) ((FieldScene) scene).members[0].level;
                    saveGame(saveSlot);
                    slotUsed[saveSlot - 1] = true;
                    settingsState = 3;
                }
                break;
            case 3:
                if (GameCanvas.isConfirmPressed()) {
                    settingsState = 0;
                    // Confirm returns to the options and resets the menu cursor, while back
                    // returns to the slot list.
                    menuColumn = 0;
                    menuRow = 0;
                }
                if (GameCanvas.isBackPressed()) {
                    settingsState = 1;
                }
                break;
            default:
                break;
        }
    }

    private void drawHelp(Graphics graphics) {
        drawMenuBackground(graphics);
        graphics.setColor(16750899);
        graphics.drawLine(5, 100, 170, 100);
        graphics.drawLine(5, 101, 170, 101);
        // The help page is chosen by GameData.values[7]. The text is wrapped inside a box starting
        // at 10,10, above the divider at y 100.
        drawWrappedText(graphics, GameUtil.helpTexts[GameData.values[7]], 10, 10, 156, 110, 10);
        graphics.setColor(16777062);
        graphics.drawString(GameUtil.tips[tipIndex], (176 - graphics.getFont().stringWidth(GameUtil.tips[tipIndex])) / 2,
                110 + (78 - graphics.getFont().getHeight()) / 2, 0);
    }

    private void updateHelp() {
        if (GameCanvas.isConfirmPressed() || GameCanvas.isBackPressed()) {
            if (mmsBackground == null) {
                mmsBackground = GameUtil.loadImage("/MMSbg.png");
            }
            if (mmsMessage == null) {
                mmsMessage = GameUtil.loadImage("/MMSmsg.png");
            }
            setScreen(0, false);
            // A new tip is picked on leaving, so the next visit to this screen shows a different
            // random tip.
            tipIndex = GameUtil.random(0, GameUtil.tips.length - 1);
        }
    }
}
