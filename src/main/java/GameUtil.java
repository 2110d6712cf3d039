import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Static helpers (random numbers, images, text wrapping, save checksums), the game's fixed tables
 * and texts, the paid SMS send and the background music.
 * Music: /music<track>.mid is a standard MIDI file (audio/midi), played looping.
 */
public class GameUtil {

    //--------------------------------------------------------------------------
    // 地图表 (map tables). Index = map id (GameScreen.levelIndex / Dialog.mapId). Helper C may
    // edit this block.
    //--------------------------------------------------------------------------
    /** New-game hero position in pixels: edition 0 (GameScreen.saveSlot 0), on map 2. */
    public static int startX = 168;
    public static int startY = 200;
    /** New-game hero position in pixels: edition 1, on map 4. */
    public static int altStartX = 168;
    public static int altStartY = 200;
    /** Top-level GameScreen state entered once a map has loaded. */
    public static int[] screenIds = {3, 3, 3, 3, 3};
    /** Battle background per map, 1-based: 1..3 pick /zddt1.png../zddt3.png. */
    public static int[] mapBackgrounds = {1, 1, 1, 2, 1};
    /** The map id on which the party's follow chain is not rebuilt; -1: none. */
    public static int defaultSceneId = -1;
    /** Story progress (Dialog.progress) from which 驾雾腾云 may be used without the unlock. */
    public static int minCost = 2;
    //--------------------------------------------------------------------------

    //--------------------------------------------------------------------------
    // 战斗表 (battle tables). Helper E may edit this block.
    //--------------------------------------------------------------------------
    /** Troop indices (into /et) of battles that cannot be escaped. */
    public static short[] specialBattles = {3};
    /** Experience needed to leave level l (experience counts within the level). */
    public static int[] expTable = new int[100];
    static {
        for (int l = 0; l < expTable.length; l++) {
            // Level l needs 10*l*l + 40*l: level 0 needs 0, level 1 needs 50, level 2 needs 120,
            // level 10 needs 1400.
            expTable[l] = 10 * l * l + 40 * l;
        }
    }
    /** 逆天丹 used by one 逆天 skill. */
    public static int pillCount = 1;
    //--------------------------------------------------------------------------

    /** Hero position in pixels for the next map load (new game, saved game, teleport). */
    public static int mapX;
    public static int mapY;

    /**
     * One generator shared by every caller of randomInt.
     */
    public static Random random = new Random();

    //--------------------------------------------------------------------------
    // Paid features. priceLevel, supportStep and expRate are saved in record 4.
    //--------------------------------------------------------------------------
    /** Price tier: shop prices are pricePercents[priceLevel] percent of the base price. */
    public static int priceLevel;
    /**
     * Example: a base price of 50 costs 40 at tier 0, 50 at tier 1 and 60 at tier 2.
     */
    public static int[] pricePercents = {80, 100, 120};
    /** Money multiplier bought with 财源广进: 1, 2 or 3. */
    public static int supportStep;
    /** Experience multiplier bought with 事半功倍: 1, 2 or 4. */
    public static int expRate;
    /** Offers of 财源广进 at supportStep 1 and 2, then the text shown once it is at 3. */
    public static String[] supportTexts = {
        "金钱翻倍，财源广进！赠神秘礼物！发送1条短信秘籍，只需2元，2元/条，不含通讯费。",
        "金钱三倍，财源广进！赠神秘礼物！发送1条短信秘籍，只需2元，2元/条，不含通讯费。",
        "已经开启最高倍金钱"
    };
    /** The number paid SMS go to. */
    private static final String smsNumber = "10661234";
    /** Money given with every 逆天丹 SMS purchase (the mystery gift). */
    public static int smsMoney = 1000;
    /** 逆天丹 given by an SMS purchase; [0] is the 20 the offers name. */
    public static int[] smsRewards = {20};
    /** 逆天丹 given with the other SMS purchases, and the most a player may hold. */
    public static int budgetStep = 5;
    public static int budgetLimit = 99;
    public static String[] offerTexts = {
        "获得逆天丹20颗！赠神秘礼物！发送1条短信秘籍，只需2元，2元/条，不含通讯费。"
    };

    //--------------------------------------------------------------------------
    // Shop, forge, acupoints (ids as in /id and /ad1, read by CharacterStats)
    //--------------------------------------------------------------------------
    /**
     * Shop k sells the ids of row 2k: row 0 (shop 0) ItemCatalog ids, opened with tab 1; row 2
     * (shop 1) ItemDef2 ids, opened with tab 0. Odd rows are not read.
     */
    public static short[][] shopLists = {
        {109, 107, 110},
        {},
        {10, 11, 12, 13, 20, 21, 22, 23}
    };
    /**
     * Forge: tab t (equipment slot) row s turns the piece forgeSourceIds[t * 6 + s] (tier s) into
     * forgeResultIds[t * 6 + s] (tier s + 1).
     */
    public static short[] forgeResultIds = new short[24];
    public static short[] forgeSourceIds = new short[24];
    static {
        for (int t = 0; t < 4; t++) {
            for (int s = 0; s < 6; s++) {
                // The units digit is the slot and the tens digit the tier: tab 1 row 2 (index 8)
                // turns piece 21 into 31.
                forgeSourceIds[t * 6 + s] = (short) (10 * s + t);
                forgeResultIds[t * 6 + s] = (short) (10 * (s + 1) + t);
            }
        }
    }
    /** Money one equipment upgrade in the bag costs. */
    public static int mergeCost = 1000;
    /** Acupoint page: skillTable[point][level] is the skill (and ItemCatalog entry) id. */
    public static short[][] skillTable = new short[6][6];
    static {
        for (int p = 0; p < 6; p++) {
            for (int s = 0; s < 6; s++) {
                // Ids run 0..35, point first, then level: point 2 level 3 is id 15.
                skillTable[p][s] = (short) (p * 6 + s);
            }
        }
    }

    /** Names of characters 0, 1 and 2, as CharacterData.toString gives them. */
    public static String primaryName = "萧云飞";
    public static String secondaryName = "林婉儿";
    public static String tertiaryName = "唐铁牛";

    //--------------------------------------------------------------------------
    // Achievements: five groups of three. The group counts battles, wins, escapes, the leader's
    // level and forgings; an achievement is reached when its count is at its value.
    //--------------------------------------------------------------------------
    public static String[] achievementCategories = {"累计战斗", "累计胜利", "累计逃跑", "等级达到", "累计锻造"};
    public static String[] battleNames = {"初入江湖", "身经百战", "久经沙场"};
    public static int[] battleValues = {10, 50, 200};
    public static String[] winNames = {"小有所成", "所向披靡", "战无不胜"};
    public static int[] winValues = {5, 30, 100};
    public static String[] escapeNames = {"脚底抹油", "来去如风", "逃跑大师"};
    public static int[] escapeValues = {3, 10, 30};
    public static String[] levelNames = {"初窥门径", "登堂入室", "一代宗师"};
    public static int[] levelValues = {10, 20, 30};
    public static String[] forgeNames = {"小试身手", "能工巧匠", "铸剑大师"};
    public static int[] forgeValues = {1, 5, 15};

    //--------------------------------------------------------------------------
    // Texts
    //--------------------------------------------------------------------------
    /** Loading-screen and settings-page tips; each fits one 176-pixel line. */
    public static String[] tips = {
        "按7键可查看剧情提示",
        "按9键可开启腾云术",
        "冲开穴位可提升属性",
        "逆天丹可在锻造中使用",
        "装备可在背包中升级",
        "记得随时储存进度",
        "金创药可恢复生命",
        "回气丹可恢复内力"
    };
    /** [0] is the title of the story-hint page; [n] is hint n (Constants.vars[7]). */
    public static String[] helpTexts = {
        "剧情提示",
        "村长似乎有话要对你说",
        "村口守卫拦路，去与他较量",
        "去山谷见画师与老人"
    };
    public static String upgradeDoneText = "装备升级成功";
    public static String notEnoughText = "金钱不足，无法升级";
    public static String unusableText = "该装备无法升级";
    /** Acupoint page: every level of the point is open. */
    public static String emptyText = "此穴位已全部冲开";

    //--------------------------------------------------------------------------
    // Music
    //--------------------------------------------------------------------------
    public static boolean soundOn;
    /** The music player; null where the device cannot play the tune. */
    public static javax.microedition.media.Player player;
    /**
     * -1 while no player exists for any track, so the next playMusic builds one.
     */
    private static int playerTrack = -1;

    /** The battle background kept by loadImage(int, String), by slot. */
    private static Image[] keptImages = new Image[2];
    /**
     * keptPaths[i] is the path keptImages[i] came from; null marks an empty slot.
     */
    private static String[] keptPaths = new String[2];

    /** Sets the values a new run of the game starts from. */
    public static void reset() {
        // Always the edition-0 start position; altStartX and altStartY are not read here.
        mapX = startX;
        mapY = startY;
        // Base tier: prices at 100 percent, money and experience times 1.
        priceLevel = 1;
        supportStep = 1;
        expRate = 1;
        soundOn = false;
        setLoadMode(0);
    }

    /** Loads the music for track 0; the device may have no player for it. */
    public static void loadAll() {
        // Built whether or not sound is on; playMusic only starts it.
        player = createPlayer(0);
    }

    public static int randomInt(int lo, int hi) {
        // Both ends are included: randomInt(3, 5) gives 3, 4 or 5. hi must be at least lo, or
        // nextInt throws IllegalArgumentException.
        return lo + random.nextInt(hi - lo + 1);
    }

    public static int clamp(int value, int lo, int hi) {
        // When lo exceeds hi the result is lo.
        return Math.max(lo, Math.min(value, hi));
    }

    /** Rectangles given by their corners (x1, y1) and (x2, y2), x2 and y2 exclusive. */
    public static boolean intersects(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        // Edges that only touch do not count: 0..10 and 10..20 on x do not overlap.
        return ax1 < bx2 && bx1 < ax2 && ay1 < by2 && by1 < ay2;
    }

    public static boolean contains(int value, short[] values) {
        // An empty array contains nothing.
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSame(int a, int b) {
        return a == b;
    }

    public static boolean isUnlocked(int progress, int needed) {
        // Inclusive: reaching needed is enough.
        return progress >= needed;
    }

    public static void arrayCopy(Object src, int srcPos, Object dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    /** Returns the template ids for gameData.createMembers; with distinct set, each id once. */
    public static short[] resolveIds(short[] ids, boolean distinct) {
        short[] result = new short[ids.length];
        int n = 0;
        for (int i = 0; i < ids.length; i++) {
            boolean seen = false;
            // Without distinct the inner loop never runs and every id is kept, duplicates
            // included.
            for (int j = 0; distinct && j < n; j++) {
                seen |= result[j] == ids[i];
            }
            if (!seen) {
                result[n++] = ids[i];
            }
        }
        // Trimmed to the ids kept; the first occurrence of each keeps its place.
        short[] out = new short[n];
        System.arraycopy(result, 0, out, 0, n);
        return out;
    }

    public static void pause(int ms) {
        try {
            // An interrupt ends the pause early and is otherwise ignored.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** The digits of s in order; other characters (such as the '/' of "12/50") are skipped. */
    public static int[] toDigits(String s) {
        int n = 0;
        // The first pass counts the digits so the array has exactly that length; "12/50" gives {1,
        // 2, 5, 0}.
        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                n++;
            }
        }
        int[] digits = new int[n];
        n = 0;
        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                digits[n++] = s.charAt(i) - '0';
            }
        }
        return digits;
    }

    /**
     * Breaks text into lines no wider than width pixels in the game font; '|' starts a new line.
     */
    public static String[] wrapText(String text, int width) {
        // GameCanvas.font may not be set yet; the device default then does the measuring.
        Font font = GameCanvas.font != null ? GameCanvas.font : Font.getDefaultFont();
        Vector lines = new Vector();
        int start = 0;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The '|' itself goes into neither line; "a||b" gives "a", "" and "b".
            if (c == '|') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
                continue;
            }
            int w = font.charWidth(c);
            // i > start keeps at least one character per line, so a character wider than width
            // still moves the text on instead of making empty lines.
            if (lineWidth + w > width && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
                lineWidth = 0;
            }
            lineWidth += w;
        }
        // The rest is always added, so empty text gives one empty line and a trailing '|' gives an
        // empty last line.
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Save checksum: a 32-bit rolling hash of len bytes, as an unsigned value. */
    public static long checksum(byte[] data, int off, int len) {
        long sum = 0;
        for (int i = off; i < off + len; i++) {
            // The mask keeps the low 32 bits at each step; bytes {1, 2} hash to 1 * 31 + 2 = 33.
            sum = (sum * 31 + (data[i] & 0xFF)) & 0xFFFFFFFFL;
        }
        return sum;
    }

    /** The big-endian int b0 b1 b2 b3 (as DataOutputStream.writeInt writes it), unsigned. */
    public static long bytesToLong(byte b0, byte b1, byte b2, byte b3) {
        // Only b0 is widened to long before its shift, so a high bit in b0 cannot make the result
        // negative; bytes FF 00 00 01 give 4278190081.
        return ((long) (b0 & 0xFF) << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
    }

    public static Image createImage(int width, int height) {
        return Image.createImage(width, height);
    }

    /** Loads a PNG from the class path; null (and a message) when it cannot be read. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            // Callers get null and must cope with having no image.
            System.out.println("cannot load image " + path);
            return null;
        }
    }

    /**
     * Loads an image into a numbered slot, or returns the one already there for the same path.
     * The battle background uses slot 0; setLoadMode(0) frees the slots when a battle ends.
     */
    public static Image loadImage(int slot, String path) {
        // A failed load is kept as null under its path and not retried until the slot is freed.
        // slot must be 0 or 1.
        if (!path.equals(keptPaths[slot])) {
            keptImages[slot] = loadImage(path);
            keptPaths[slot] = path;
        }
        return keptImages[slot];
    }

    /** 1 while a battle loads and runs, 0 back on the map: leaving a battle frees its images. */
    public static void setLoadMode(int mode) {
        // Any other mode keeps the slots.
        if (mode == 0) {
            for (int i = 0; i < keptImages.length; i++) {
                keptImages[i] = null;
                keptPaths[i] = null;
            }
        }
    }

    /**
     * Sends one paid SMS: a text message holding the purchase code to smsNumber. True only when
     * the message was sent.
     */
    public static boolean sendSms(int code) {
        MessageConnection connection = null;
        try {
            // Once opened, the connection is closed in finally whether or not the send worked.
            connection = (MessageConnection) Connector.open("sms://" + smsNumber);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(String.valueOf(code));
            connection.send(message);
            return true;
        } catch (Throwable e) {
            // IOException (not sent), SecurityException (not allowed), or no messaging API at all
            return false;
        } finally {
            if (connection != null) {
                try {
                    // A failing close does not change the result.
                    connection.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** Starts track (looping) if sound is on. */
    public static void playMusic(int track) {
        // With sound off nothing happens, and a track already playing is not stopped.
        if (!soundOn) {
            return;
        }
        try {
            // The same track reuses its player, so start() resumes it rather than reloading.
            if (player == null || playerTrack != track) {
                // Stopped before close, and the old player is released before the new one is
                // built.
                stopMusic();
                if (player != null) {
                    player.close();
                }
                // On failure player becomes null and playerTrack -1, so a later call tries again.
                player = createPlayer(track);
            }
            if (player != null) {
                player.start();
            }
        } catch (Throwable e) {
            // the device cannot play: the game goes on without music
        }
    }

    public static void stopMusic() {
        if (player == null) {
            return;
        }
        try {
            // Failures to stop are ignored; the game goes on.
            player.stop();
        } catch (Throwable e) {
        }
    }

    /** A looping player for /music<track>.mid, or null where the device cannot play it. */
    private static javax.microedition.media.Player createPlayer(int track) {
        try {
            // A missing resource gives a null stream and createPlayer throws; the catch turns that
            // into null.
            InputStream in = GameUtil.class.getResourceAsStream("/music" + track + ".mid");
            javax.microedition.media.Player p = Manager.createPlayer(in, "audio/midi");
            // -1 loops the tune without end.
            p.setLoopCount(-1);
            // Set only once the player exists, so a failed track is never taken as loaded.
            playerTrack = track;
            return p;
        } catch (Throwable e) {
            playerTrack = -1;
            return null;
        }
    }
}
