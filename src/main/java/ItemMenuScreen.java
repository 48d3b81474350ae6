/*
 * Drives three screens on a 176 x 208 canvas: the in-game menu (screenMode 100), the shop (101)
 * and the battle command row (102). Both dispatchKey and paint switch on the static screenMode,
 * and setScreenMode picks the mode and fills its lists through refreshPage. Key handlers move
 * byte-array cursors with navigateCursor (short fixed rows) and moveCursor (paged lists), and set
 * pending flags that the painters turn into dialogs on the next frame. List rows are String arrays
 * rebuilt from GameData and hero.stats after purchases, sales, item uses and equipment changes;
 * each row starts with three hex digits that parseHexPrefix reads back, and updateCursorRange then
 * fits each cursor to its list's new length. Screen geometry comes from sceneLayouts: image
 * entries are drawn by drawSprites, and area entries become rectangles that buildLayoutTable
 * caches once, during the init call made by the constructor.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Cursor arrays come in two shapes:
 *  byte[3]: [0] selected index, [1] entry count, [2] orientation (0 = left/right keys, 1 = up/down keys)
 *  byte[5]: [0] row on page, [1] page, [2] page count, [3] page size, [4] size of the last page
 * Key codes: 1 up, 2 down, 3 left, 4 right, 5/6/53 confirm, 7 back.
 */
public class ItemMenuScreen implements Renderable {

    // ---- 主界面 ----
    public byte[] statChangeFlags = new byte[]{0, 0, 0};
    /**
     * Animation tick handed to GameData.drawAnimated by drawPortrait; the value it returns is
     * stored here and passed back on the next frame.
     */
    public int portraitTick = 0;
    /**
     * Screen points on the map tab, indexed by map id. The pulsing mark uses the row of
     * TileMap.mapId and the cursor marker uses the row of mapTabIds[mapCursor[0]], so any id
     * either can hold needs a row; the 21 rows cover ids 0 to 20.
     */
    private static final short[][] mapPoints = {
            {64, 64}, {40, 64}, {40, 44}, {40, 44}, {40, 64}, {40, 44},
            {25, 64}, {25, 64}, {91, 43}, {124, 53}, {107, 61}, {135, 59},
            {144, 43}, {132, 98}, {145, 117}, {103, 96}, {101, 110},
            {97, 124}, {71, 99}, {44, 118}, {44, 118}
    };
    /**
     * Maps listed on the map tab, in cursor order. These values also index mapPoints and
     * GameData.placeNames.
     */
    private static final byte[] mapTabIds = {3, 6, 0, 10, 12, 15, 14, 17, 18, 19};
    /**
     * Tab labels for the bag page; bagTabCursor has two entries, and tab 0 shows medicineItems
     * while tab 1 shows propItems.
     */
    public static final String[] bagTabNames = {"\u7269\u54c1", "\u9053\u5177"};
    /**
     * Slot labels in the order of equipTabCursor and of the worn ids in hero.stats[18] to
     * hero.stats[22]; refreshListData puts one of these in front of each slot text.
     */
    public static final String[] equipSlotNames = {"\u67aa", "\u7532", "\u978b", "\u73af", "\u4f69"};
    private String quitPrompt = "退出游戏？";

    // ---- 存档 ----
    public final String[] memorySlotLabels = {"天忆", "地忆"};

    // ---- 回忆录 ----
    public final String[] taskLabels = {"\u4efb\u52a1", "\u540d\u79f0:", "\u8bf4\u660e:", "\u5b8c\u6210"};
    public final String noRecordText = "无记录！";
    /**
     * Selector entries. The index chosen with selectorCursor (seven entries) becomes subTab, and
     * handleMenuKey and paintMenu treat 0 to 6 as equipment, bag, skills, map, tasks, save/load
     * and settings.
     */
    public static final String[] menuTabNames = {
            "\u88c5\u5907",
            "\u7269\u54c1",
            "\u6b66\u529f",
            "\u5730\u56fe",
            "\u4efb\u52a1",
            "\u8bb0\u5fc6",
            "\u7cfb\u7edf"
    };
    /**
     * Take-off prompts, indexed by equipTabCursor[0] while unequipConfirmPending is set.
     */
    public static final String[] unequipPrompts = {"卸载武器吗？", "脱掉战甲吗？", "脱掉靴子吗？", "取下指环吗？", "取下玉佩吗？"};
    public final String loadPrompt = "读取记录吗？";
    /**
     * Index 0 is drawn alone as the header. Index 1 is joined with hero.stats[2], index 2 with
     * stats[11] and stats[17], and indexes 3 to 8 with the values refreshListData pairs them with.
     * compareWithWorn and buildStatText reuse indexes 5, 6 and 7 for the comparison lines.
     */
    private static final String[] statLabels = {
            "\u8d75\u4e91",   // player name
            "\u7b49\u7ea7:",
            "\u7ecf\u9a8c:",
            "\u751f\u547d:",
            "\u5185\u529b:",
            "\u653b:",
            "\u9632:",
            "\u654f:",
            "\u671b:"
    };
    /**
     * Index 0 is shown when saving over a slot that holds a record, and index 1 when saving to an
     * empty slot.
     */
    public final String[] saveConfirmTexts = {"要覆盖记录吗？", "保存吗？"};
    /**
     * Index 0 is drawn while savingFlag is set, and index 1 while loadingFlag is set.
     */
    public final String[] saveLoadStatusTexts = {"保存中……", "读取中……"};
    /**
     * Shop tabs in shopModeCursor order: 0 buy list, 1 sell list, 2 smelt. setScreenMode sets the
     * cursor's count to 2 for shop kinds other than 0, 3 and 4, which makes the third tab
     * unreachable and not drawn.
     */
    public static final String[] shopModeNames = {"\u4e70", "\u5356", "\u70bc"};
    public static final String[] skillTabNames = {"\u6b66\u529f"};

    // ---- 设置 ----
    public String[] optionNames = {"\u58f0\u97f3", "\u632f\u52a8", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Labels of the two boxes for each toggle. Index 0 is the left box, which matches option value
     * 0, the value that enables the setting; index 1 is the right box, 42 px further right.
     */
    public String[] toggleNames = {"开启", "关闭"};
    /**
     * Indexes 0 to 2 label the three statusLines built by buildStatText; index 3 labels the
     * element-power line of statSummary.
     */
    private static final String[] statusLabels = {
            "\u751f\u547d:",
            "\u5185\u529b:",
            "\u6012:",
            "\u4e94\u884c:"
    };
    /**
     * Per-line marks for statusLines on bag tab 0: 1 draws sprite frame 7, and any other non-zero
     * value draws frame 8.
     */
    public byte[] statusChangeFlags = new byte[]{0, 0, 0};
    /**
     * Last animation index from GameData.animationIndex, recomputed on every drawPortrait call.
     */
    public int portraitAction;
    public boolean notEnoughMpPending;
    /**
     * Static, so the setting is shared by every instance. The settings tab writes it from
     * vibrationOption on confirm and then calls Midlet.instance.saveSettings.
     */
    public static boolean vibrationEnabled;
    /**
     * Whether each of the two save slots holds a record. Every mode-100 refresh replaces the array
     * with GameScreen.loadRecords, so these initial values matter only before the first refresh.
     */
    public boolean[] slotHasSave = {true, false};
    /**
     * Static sound switch. The settings tab restarts the music when the switch turns on and stops
     * it when the switch turns off.
     */
    public static boolean soundEnabled;
    /**
     * Set whenever a shop opens. The next mode-100 refresh with saveMode set restarts the
     * equipment and bag cursors at page 0 row 0, then clears this flag.
     */
    public boolean cursorResetPending;
    public boolean noRecordPending;
    public boolean loadConfirmPending;
    /**
     * Together with overwriteConfirmPending, this sends the save tab's next confirm to
     * Midlet.instance.saveGame; back clears both flags.
     */
    public boolean saveNewConfirmPending;
    public boolean overwriteConfirmPending;
    /**
     * Set by an up or down event on the settings tab. paintMenu draws the marker beside the option
     * names while it is set, and beside the toggle boxes while it is clear.
     */
    public boolean upDownPressed = false;
    /**
     * Frames left in the smelt animation. Input sets it to 20 and paintShop counts it down,
     * calling finishSmelt when it reaches 1; handleShopKey ignores smelt input while it is above
     * 0.
     */
    public int smeltTimer = 0;
    public boolean buyConfirmPending;
    public boolean cannotSellPending;
    public boolean levelInsufficient;
    /**
     * Scene whose values drawStatBars reads. It equals hero except after openBattleCommands points
     * it at another scene; setHero and the constructor point it back at hero.
     */
    public GameScene statBarsHero;
    public GameScene hero;
    /**
     * Counter advanced by every drawCursorMarker call; its value mod 4 is the marker's horizontal
     * jitter.
     */
    public int animFrame = 0;
    /**
     * drawDialogPanel searches these rows from the last one backwards, so with a repeated id the
     * later row wins.
     */
    public static final short[][] portraitRegions = {
            {1, 0, 0, 46, 40},
            {3, 50, 0, 32, 40},
            {5, 88, 0, 27, 40},
            {6, 125, 0, 31, 40},
            {7, 159, 0, 39, 40},
            {8, 5, 40, 31, 40},
            {9, 39, 41, 31, 39},
            {10, 72, 41, 26, 39},
            {11, 102, 41, 23, 39},
            {12, 128, 40, 35, 40},
            {14, 162, 41, 24, 35},
            {13, 0, 83, 39, 41},
            {15, 42, 81, 33, 43},
            {16, 78, 81, 38, 43},
            {20, 123, 81, 37, 43},
            {22, 166, 83, 34, 41},
            {25, 2, 127, 31, 42},
            {26, 33, 125, 49, 36},
            {28, 82, 124, 29, 43},
            {29, 111, 125, 39, 42},
            {54, 151, 126, 40, 42}
    };
    /**
     * Static image slots. loadImages fills slots 4 to 12 and slots 0 to 3 stay null. The first
     * value of an image row in spriteTable names one of these slots.
     */
    public static Image[] images;
    /**
     * Set by confirming the quit entry in settings. The next confirm makes handleMenuKey return 2,
     * and back clears the flag.
     */
    private boolean confirmingQuit;

    // ---- 内部状态 ----
    public byte battleListMode;
    public byte[] battleItemCursor;
    public byte[] battleSkillCursor;
    /**
     * 10 while the battle command row has input; -1 while a list picked by battleListMode has
     * input, or while nothing is open.
     */
    public byte battleMenuState;
    public byte[] battleCommandCursor;
    /**
     * Set when the settings tab is opened alone through setScreenMode(100, 2). In that case back
     * returns 2 instead of going to the selector, and the quit entry is not drawn.
     */
    public boolean openedFromTitle;
    /**
     * Set when a stone is confirmed in the smelt list. The next confirm on a slot places that
     * stone and clears the flag.
     */
    public boolean awaitingSmeltSlot = false;
    /**
     * Area rectangles for each layout frame, keyed by the decimal string of scene << 16 | layer <<
     * 8 | frame. buildLayoutTable builds it and getLayoutRects reads it.
     */
    public Hashtable layoutCache;
    /**
     * Static mode shared by dispatchKey, paint, setState and refreshPage: 100 menu, 101 shop, 102
     * battle. At any other value all four do nothing.
     */
    public static byte screenMode = 0;
    /**
     * When set, the next refreshListData rebuilds statSummary and statusLines through
     * buildStatText and then clears it. It starts set so the first refresh builds them.
     */
    public boolean refreshPending = true;
    public boolean loadingFlag;
    /**
     * True when the menu was opened for saving (arg 0). refreshPage also uses it to decide whether
     * to call refreshListData, so while it is clear the bag, skill and task lists are not rebuilt.
     */
    public boolean saveMode;
    public boolean savingFlag;
    /**
     * True while the smelt list has input and false while the slot row has it. drawItemList draws
     * its row marker only while this is true, so the marker stays on in every other list.
     */
    public boolean smeltSelecting = true;
    public boolean taskDetailOpen;
    public boolean smeltFailed;
    public boolean smeltSucceeded;
    /**
     * Stone ids placed in the five smelt slots, -1 when empty. A placed stone is taken out of
     * GameData.itemCounts and put back when it is replaced, when left/right leaves the smelt tab,
     * or when back leaves the shop. finishSmelt clears the slots without putting the stones back.
     */
    public int[] smeltSlots = new int[]{-1, -1, -1, -1, -1};

    // ---- 皮肤/布局 ----
    public static final short[][] spriteTable = {
            {6, 0, 18, 155, 29},
            {6, 0, 0, 152, 17},
            {6, 154, 0, 11, 47, 2},
            {6, 154, 0, 11, 47, 4},
            {6, 154, 0, 11, 47},
            {6, 154, 0, 11, 47, 5},
            {6, 154, 24, 11, 23, 4},
            {6, 154, 24, 11, 23},
            {6, 144, 0, 8, 17},
            {6, 23, 69, 10, 13},
            {6, 45, 69, 10, 13},
            {6, 56, 70, 10, 13},
            {6, 66, 70, 10, 13},
            {6, 34, 69, 10, 13},
            {6, 157, 48, 7, 30},
            {6, 150, 47, 7, 11},
            {6, 143, 47, 7, 11},
            {6, 118, 47, 4, 9},
            {6, 125, 47, 7, 9},
            {-1, 3, 0, 1, 151, 157},
            {-1, 2, 0, 1, 113, 129},
            {-1, 0, 59, 22, 26, 40},
            {-1, 1, 0, 1, 53, 54},
            {-1, 1, 34, 1, 111, 65},
            {-1, 1, 0, 1, 111, 23},
            {-1, 1, 0, 1, 34, 150},
            {6, 0, 18, 155, 28},
            {-1, 3, 0, 0, 151, 81},
            {-1, 1, 34, 1, 84, 78},
            {-1, 2, 45, 8, 129, 19},
            {-1, 1, 15, 1, 149, 45},
            {-1, 2, 0, 0, 149, 18},
            {-1, 3, 0, 0, 151, 51},
            {-1, 1, 34, 1, 95, 47},
            {-1, 1, 15, 1, 149, 72},
            {-1, 1, 34, 1, 98, 47},
            {-1, 3, 0, 0, 151, 134},
            {-1, 3, 0, 71, 151, 22},
            {6, 76, 48, 16, 15},
            {6, 49, 47, 23, 16},
            {6, 18, 47, 27, 16},
            {6, 95, 47, 23, 16},
            {6, 21, 65, 62, 3},
            {6, 21, 65, 15, 3},
            {6, 21, 65, 32, 3},
            {6, 21, 65, 26, 3},
            {6, 21, 65, 24, 3},
            {6, 21, 65, 18, 3},
            {6, 21, 65, 15, 3, 3},
            {6, 21, 65, 37, 3, 3},
            {6, 21, 65, 10, 3, 3},
            {6, 21, 65, 16, 3, 3},
            {6, 21, 65, 12, 3, 3},
            {6, 21, 65, 11, 3, 3},
            {6, 21, 65, 14, 3, 3},
            {-1, 3, 8, 1, 167, 192},
            {-1, 1, 25, 1, 147, 137},
            {-1, 0, 8, 1, 130, 70},
            {-1, 0, 8, 1, 116, 20},
            {-1, 1, 8, 1, 136, 75},
            {-1, 2, 62, 28, 24, 15},
            {-1, 0, 59, 22, 38, 20},
            {-1, 2, 62, 28, 80, 60},
            {-1, 1, 0, 6, 30, 15},
            {-1, 1, 0, 6, 64, 18},
            {-1, 1, 0, 6, 63, 18},
            {-1, 3, 0, 0, 164, 29},
            {-1, 3, 0, 0, 164, 32},
            {-1, 2, 0, 1, 70, 19},
            {-1, 1, 0, 1, 67, 15},
            {-1, 1, 15, 1, 151, 111},
            {-1, 1, 0, 1, 150, 20},
            {-1, 1, 15, 1, 151, 44},
            {-1, 1, 15, 1, 151, 90},
            {-1, 2, 0, 1, 16, 16},
            {-1, 0, 0, 1, 28, 36},
            {5, 0, 0, 37, 50},
            {7, 0, 75, 69, 14},
            {7, 0, 47, 69, 14},
            {7, 0, 61, 69, 14},
            {-1, 2, 0, 0, 50, 5, 4},
            {7, 70, 57, 20, 33},
            {7, 0, 89, 65, 9},
            {7, 65, 91, 27, 8},
            {-1, 0, 0, 0, 105, 19},
            {7, 0, 0, 45, 47, 4},
            {7, 88, 22, 19, 19, 4},
            {7, 69, 21, 19, 19, 4},
            {7, 104, 58, 13, 13},
            {7, 83, 44, 9, 13},
            {7, 72, 42, 11, 13},
            {7, 92, 42, 13, 15},
            {7, 90, 60, 13, 13},
            {7, 46, 0, 22, 19},
            {7, 46, 20, 22, 19},
            {7, 86, 0, 19, 19},
            {7, 68, 0, 18, 20},
            {7, 93, 75, 20, 19},
            {7, 72, 99, 45, 17},
            {7, 16, 99, 42, 14},
            {7, 0, 114, 34, 6},
            {7, 16, 114, 42, 4},
            {7, 35, 99, 34, 14},
            {7, 0, 99, 34, 14},
            {7, 35, 114, 31, 6},
            {7, 69, 99, 3, 17, 4},
            {7, 69, 99, 3, 17},
            {-1, 2, 0, 0, 120, 56},
            {7, 69, 21, 19, 19},
            {7, 88, 22, 19, 19},
            {7, 1, 120, 14, 11},
            {7, 17, 120, 14, 11},
            {7, 31, 120, 14, 11},
            {7, 45, 120, 14, 11},
            {7, 60, 120, 14, 11},
            {7, 74, 120, 14, 11},
            {7, 89, 120, 14, 11},
            {7, 103, 120, 14, 11},
            {6, 144, 0, 8, 17, 5},
            {6, 0, 0, 152, 17, 5},
            {6, 0, 64, 18, 19},
            {6, 112, 65, 33, 18},
            {6, 21, 65, 100, 3},
            {6, 21, 65, 44, 3, 3},
            {6, 11, 65, 54, 3, 3},
            {6, 0, 64, 18, 19, 4},
            {6, 112, 65, 33, 18, 4},
            {6, 21, 65, 100, 3, 4},
            {6, 21, 65, 21, 3, 3},
            {6, 11, 65, 54, 3},
            {6, 11, 65, 23, 3, 3},
            {6, 0, 64, 18, 19, 2},
            {-1, 1, 0, 0, 173, 60},
            {6, 76, 65, 69, 18},
            {6, 21, 65, 52, 3, 3},
            {-1, 2, 0, 0, 116, 158},
            {6, 21, 65, 103, 3, 3},
            {6, 21, 65, 44, 3},
            {6, 11, 65, 70, 3, 3},
            {-1, 3, 0, 0, 30, 31},
            {10, 0, 0, 176, 83},
            {10, 0, 0, 176, 83, 5},
            {12, 0, 1, 132, 37},
            {12, 0, 1, 132, 16, 5},
            {8, 0, 0, 173, 159},
            {9, 0, 0, 41, 54},
            {9, 108, 54, 55, 54},
            {9, 51, 53, 26, 40},
            {9, 25, 54, 24, 39},
            {9, 46, -1, 52, 50},
            {9, 3, 95, 59, 52},
            {9, 104, -1, 59, 45},
            {9, 0, 55, 21, 39},
            {9, 62, 102, 64, 42},
            {11, 0, -1, 116, 47},
            {11, 121, 2, 21, 93},
            {11, 91, 50, 21, 45},
            {11, 65, 47, 18, 47},
            {11, -1, 46, 18, 40},
            {11, 18, 53, 8, 11, 5},
            {11, 18, 53, 8, 11, 4}
    };

    // ---- 商店界面 ----
    public boolean notEnoughMoney;
    public boolean notEnoughStone;
    public boolean noGunEquipped;
    /**
     * Layout data indexed [scene][layer][frame]. Each frame is a flat list of triples {spriteTable
     * index, x offset, y offset}, with offsets measured from the screen centre (88, 104). In this
     * class, scene 0 holds the frame and small icons, scene 1 the menu pages (layer 0 the
     * selector, then subTab + 1), scene 2 the shop, scene 3 battle, scene 4 the menu frame and
     * scene 5 the dialog panels. Area rows of spriteTable (first value -1) hold the width at index
     * 4 and the height at index 5.
     */
    public static final short[][][][] sceneLayouts = {
            {
                    {
                            {0, -1, 88, 1, 0, -95, 2, -82, 79, 3, -82, -80, 4, 82, -80, 5, 82, 79, 6, -82, 47, 6, -82, -45, 6, -82, -22, 6, -82, 1, 6, -82, 24, 7, 82, 24, 7, 82, 1, 7, 82, -22, 7, 82, -45, 7, 82, 47, 8, 73, -95
                            },
                            {
                                    9, 0, -1
                            },
                            {
                                    10, 0, -1
                            },
                            {
                                    11, 0, -1
                            },
                            {
                                    12, 0, -1
                            },
                            {
                                    13, 0, -1
                            },
                            {
                                    14, 0, -1
                            },
                            {
                                    15, 0, -1
                            },
                            {
                                    16, 0, -1
                            },
                            {
                                    17, 0, -1
                            },
                            {
                                    18, 0, -1
                            }
                    }
            },
            {
                    {
                            {
                                    19, 0, -7, 20, -18, -19, 21, -59, -58, 22, -14, -54, 23, -18, 9, 24, -18, 59, 25, 58, -7, 7, 82, 47, 7, 82, -45, 7, 82, -22, 7, 82, 1, 7, 82, 24, 6, -82, 25, 6, -82, 2, 6, -82, -21, 6, -82, -44, 6, -82, 48, 5, 82, 78, 4, 82, -80, 26, -1, 88, 3, -82, -79, 2, -82, 78, 1, 0, -95
                            }
                    },
                    {
                            {
                                    27, 0, -46, 21, -57, -52, 28, 4, -46, 29, -9, 4, 30, 0, 37, 7, 82, 53, 7, 82, -43, 7, 82, -19, 7, 82, 5, 7, 82, 29, 6, -82, 27, 6, -82, 3, 6, -82, -21, 6, -82, -45, 6, -82, 51, 5, 82, 79, 4, 82, -79, 26, -1, 88, 3, -82, -79, 2, -82, 79, 1, 0, -95, 31, 0, 70
                            }
                    },
                    {
                            {
                                    32, 0, -60, 21, -57, -62, 33, 13, -60, 29, -10, -24, 34, 0, 23, 7, 82, 53, 7, 82, -43, 7, 82, -19, 7, 82, 5, 7, 82, 29, 6, -82, 27, 6, -82, 3, 6, -82, -21, 6, -82, -45, 6, -82, 51, 5, 82, 80, 4, 82, -79, 26, -1, 88, 3, -82, -79, 2, -82, 79, 1, 0, -95, 31, 0, 70
                            }
                    },
                    {
                            {
                                    32, 0, -60, 21, -57, -62, 35, 16, -60, 29, -10, -23, 34, 0, 24, 7, 82, 53, 7, 82, -43, 7, 82, -19, 7, 82, 5, 7, 82, 29, 6, -82, 27, 6, -82, 3, 6, -82, -21, 6, -82, -45, 6, -82, 51, 5, 82, 80, 4, 82, -79, 26, -1, 88, 3, -82, -79, 2, -82, 79, 1, 0, -95, 31, 0, 70
                            }
                    },
                    {
                            {
                                    36, 0, -18, 37, 0, 62, 7, 82, 53, 7, 82, -43, 7, 82, -19, 7, 82, 5, 7, 82, 29, 6, -82, 27, 6, -82, 3, 6, -82, -21, 6, -82, -45, 6, -82, 51, 5, 82, 80, 4, 82, -79, 26, -1, 88, 3, -82, -79, 2, -82, 79, 1, 0, -95, 38, -44, 13, 39, -47, -63, 39, 55, 10, 39, -16, -8, 38, -63, -42, 40, -24, -41, 40, 16, -8, 41, 55, -62, 41, 19, -44, 41, 10, 19, 42, 7, -60, 43, 0, -7, 44, 40, -7, 45, 43, -45, 46, -44, -40, 47, -28, 15, 48, 42, -59, 49, 60, -43, 50, 58, -6, 50, 59, -53, 51, -13, 1, 52, 18, 1, 53, -19, -59, 54, -41, -54
                            }
                    },
                    {
                            {
                                    55, 0, -3, 56, 0, 4, 57, 0, 0, 8, 73, -95, 7, 82, 47, 7, 82, -45, 7, 82, -22, 7, 82, 1, 7, 82, 24, 6, -82, 24, 6, -82, 1, 6, -82, -22, 6, -82, -45, 6, -82, 47, 5, 82, 79, 4, 82, -80, 3, -82, -80, 2, -82, 79, 1, 0, -95, 0, -1, 88, 58, -15, -76
                            }
                    },
                    {
                            {
                                    55, 0, -3, 59, -8, -46, 60, -55, -70, 61, -47, -40, 62, 11, -46, 59, -8, 32, 60, -54, 5, 61, -47, 35, 62, 12, 34
                            }
                    },
                    {
                            {
                                    55, 0, -3, 63, -39, -44, 63, -39, -12, 64, 0, 28, 65, 21, -44, 65, 21, -12
                            }
                    }
            },
            {
                    {
                            {
                                    66, 0, 66, 67, 0, -79, 68, -39, -75, 69, 41, -74, 70, 0, -7, 71, 0, 60
                            },
                            {
                                    72, 0, -40, 73, 0, 28, 74, -47, -51, 74, -21, -51, 74, 5, -51, 74, -47, -30, 74, 5, -30, 75, 44, -39, 8, 73, -95, 7, 82, 48, 7, 82, -44, 7, 82, -21, 7, 82, 2, 7, 82, 25, 6, -82, 25, 6, -82, 2, 6, -82, -21, 6, -82, -44, 6, -82, 48, 5, 82, 80, 4, 82, -79, 0, -1, 88, 3, -82, -79, 2, -82, 79, 1, 0, -95
                            }
                    }
            },
            {
                    {
                            {
                                    76, -70, 79, 77, -21, 96, 78, -21, 68, 79, -14, 82, 80, -15, 68, 80, -8, 82, 80, -15, 96, 81, 78, -85, 82, 8, -91, 83, 54, -89, 84, -26, -69
                            }
                    },
                    {
                            {
                                    85, 54, 50, 86, 55, 27, 87, 35, 45, 88, 55, 27, 87, 76, 44, 87, 42, 69, 87, 68, 70, 89, 35, 45, 90, 43, 69, 91, 68, 71, 92, 76, 44, 93, 57, 48
                            },
                            {
                                    85, 54, 50, 86, 55, 27, 87, 76, 44, 88, 76, 44, 87, 68, 70, 87, 35, 45, 87, 42, 69, 89, 55, 27, 90, 36, 45, 91, 42, 70, 92, 68, 70, 94, 57, 48
                            },
                            {
                                    85, 54, 50, 86, 55, 27, 87, 68, 69, 87, 76, 44, 88, 68, 69, 87, 42, 69, 87, 35, 45, 89, 76, 44, 90, 56, 27, 91, 35, 46, 92, 42, 69, 95, 55, 48
                            },
                            {
                                    85, 54, 50, 87, 42, 69, 86, 55, 27, 87, 68, 70, 88, 42, 69, 87, 35, 45, 87, 76, 44, 89, 68, 70, 90, 77, 44, 91, 55, 29, 92, 35, 45, 96, 57, 50
                            },
                            {
                                    85, 54, 50, 87, 35, 45, 86, 55, 27, 87, 42, 69, 88, 35, 45, 87, 68, 69, 87, 76, 44, 89, 42, 69, 90, 69, 69, 91, 76, 45, 92, 55, 27, 97, 57, 50
                            }
                    },
                    {
                            {
                                    98, 22, -47, 99, 29, -72, 98, 53, -48, 100, -36, -10, 101, -8, -11, 101, 31, -11, 102, 65, -72, 103, -38, -72, 99, 0, -72, 98, 53, -22, 98, -23, -22, 98, -23, -64, 98, -23, -47, 98, -23, -30, 104, 66, -10, 105, 77, -22, 98, 53, -31, 105, 77, -62, 105, 77, -45, 105, 77, -28, 106, -47, -23, 106, -47, -40, 106, -47, -57, 106, -47, -22, 98, 53, -64, 98, 22, -63, 98, 22, -30, 98, 22, -22, 107, 16, -42
                            }
                    },
                    {
                            {
                                    108, 0, -1
                            },
                            {
                                    109, 0, -1
                            },
                            {
                                    110, 0, -1
                            },
                            {
                                    111, 0, -1
                            },
                            {
                                    112, 0, -1
                            },
                            {
                                    113, 0, -1
                            },
                            {
                                    114, 0, -1
                            },
                            {
                                    115, 0, -1
                            },
                            {
                                    116, 0, -1
                            },
                            {
                                    117, 0, -1
                            }
                    }
            },
            {
                    {
                            {
                                    1, 0, -95, 2, -82, 79, 3, -82, -79, 4, 82, -79, 6, -82, 48, 6, -82, -44, 6, -82, -21, 6, -82, 2, 6, -82, 25, 7, 82, 25, 7, 82, 2, 7, 82, -21, 7, 82, -44, 7, 82, 48, 118, 74, 94, 119, 0, 94, 8, 73, -95, 5, 82, 79
                            }
                    }
            },
            {
                    {
                            {
                                    120, -84, 65, 76, -70, 32, 121, 30, 66, 122, -25, 58, 123, 66, 72, 124, -61, 72, 122, -3, 102, 122, -37, 102
                            },
                            {
                                    125, 84, 66, 126, -31, 67, 127, 25, 59, 123, 107, 74, 124, -20, 73, 127, 3, 103, 127, 37, 103
                            },
                            {
                                    120, -69, -13, 127, 23, -17, 128, 80, -17, 127, 10, 13, 129, -46, 13, 130, -62, -7, 131, 69, 10, 129, -40, -17
                            },
                            {
                                    132, -1, 71, 120, -83, 46, 76, -70, 13, 133, 55, 47, 122, -25, 39, 134, 111, 53, 124, -61, 53, 122, 38, 102, 122, -37, 102
                            },
                            {
                                    135, 0, 6, 120, -57, -71, 127, 10, -75, 136, -10, -16, 127, 1, 86, 137, -39, 86, 138, -26, -64, 131, 57, 83, 129, -30, -75, 136, 109, -27, 136, 109, -75, 139, -73, -89
                            }
                    }
            },
            {
                    {
                            {
                                    140, 0, -54, 141, 0, 27, 142, -22, 85, 142, 22, 85, 143, -22, -96, 143, 22, -96
                            }
                    }
            },
            {
                    {
                            {
                                    144, 1, -10, 145, -59, -25, 146, 60, -50, 147, 21, -45
                            },
                            {
                                    144, 1, -10, 148, 22, -46, 149, -53, -28, 150, 62, -51
                            },
                            {
                                    144, 1, -10, 151, -51, -31, 152, 22, -45, 153, 65, -57
                            },
                            {
                                    144, 1, -10, 149, -53, -28, 148, 22, -46, 150, 62, -51
                            }
                    }
            },
            {
                    {
                            {
                                    154, -31, 38, 155, 72, -53, 156, 73, 20, 157, 74, 69, 158, 49, -85, 159, -38, 84, 160, 37, 84
                            },
                            {
                                    154, -31, 38, 155, 72, -53, 156, 73, 20, 157, 74, 69, 158, 49, -85, 159, -39, 84, 160, 38, 84
                            }
                    }
            }
    };

    // ---- 通用 ----
    public byte subTab;
    /**
     * Paged five-byte cursors for the bag, equipment, skill and task lists. initMenuCursors
     * creates them with zero entries and refreshPage fits them to the lists. Page sizes are two
     * rows for equipment, four for medicine and props, three for skills and eight for tasks.
     */
    public byte[] medicineCursor;
    public byte[] amuletCursor;
    public byte[] armorCursor;
    public byte[] ringCursor;
    public byte[] shoeCursor;
    public byte[] weaponCursor;
    public byte[] propCursor;
    public byte[] taskListCursor;
    public byte[] skillCursor;
    public byte[] bagTabCursor;
    public byte[] equipTabCursor;
    /**
     * Fixed-count cursor over mapTabIds, moved with left/right.
     */
    public byte[] mapCursor;
    public byte[] saveSlotCursor;
    public byte[] skillTabCursor;
    public byte[] optionCursor;
    /**
     * Two-entry left/right cursors for the toggles; on confirm, value 0 turns the setting on.
     */
    public byte[] vibrationOption;
    public byte[] soundOption;

    // ---- 滚动 ----
    public static String lastDescText = "";
    /**
     * 10 while the tab selector has input; -1 once a tab is open.
     */
    public byte menuState;
    public byte[] selectorCursor;
    public boolean unequipConfirmPending;
    /**
     * Radius of the pulsing rings on the map tab. It grows by 2 modulo 15 on each frame, giving 0,
     * 2, up to 14, then 1, 3, up to 13, then 0 again.
     */
    public int pulseRadius;
    public byte shopStepState;
    public byte[] shopItemCursor;
    public byte[] sellCursor;
    public byte[] smeltCursor;
    public byte[] smeltSlotCursor;
    /**
     * Marquee offset shared by every drawDescription call; it restarts at minus the box width
     * whenever the text changes.
     */
    public static int descScrollOffset = 0;
    public boolean sellConfirmPending;
    /**
     * Which GameData.shopLists entry the shop shows. Kind 2 lists items without an element label,
     * and buying there adds no offset.
     */
    public static byte shopKind;
    /**
     * setScreenMode(101) sets this to 10; handleShopKey ignores input at any other value.
     */
    public byte shopState;
    public byte[] shopModeCursor;
    public boolean helpOpen;

    /**
     * Rows rebuilt by refreshListData as {hex id + name + suffix, description, " count", "
     * price"}. The first column starts with the three hex digits that parseHexPrefix reads.
     */
    public String[][] medicineItems;
    public String[][] propItems;
    public String[] statusLines;
    public String[] statSummary;
    public String[][] amuletItems;
    public String amuletSlotText;
    public String[][] armorItems;
    public String armorSlotText;
    public String[][] ringItems;
    public String ringSlotText;
    public String[][] shoeItems;
    public String shoeSlotText;
    public String[][] weaponItems;
    public String weaponSlotText;
    public String[][] battleItems;
    public String[][] battleSkillItems;
    /**
     * Header strings for the selector page: [0] is statLabels[0] alone, [1] is statLabels[1] with
     * stats[2], and [2] is statLabels[2] with stats[11]/stats[17].
     */
    public String[] statHeaderTexts;
    public String[] statListTexts;
    /**
     * For each slot, {place name, level line, play-time line}. refreshPage fills this only for
     * slots that hold a record.
     */
    public String[][] saveSlotInfo;
    public String[][] taskItems;
    public String moneyText;
    public String itemDescText;
    /**
     * Placeholder rows until setScreenMode(101) rebuilds the buy list and refreshShopLists
     * rebuilds the others.
     */
    public String[][] buyItems = {{"\u5546\u5e97\u7684 \u88c5\u5907\u7684\u8be6\u7ec6\u4fe1\u606f"}};
    public String[][] sellItems = {{"\u4eba\u7269\u53e3\u888b\u4e2d\u88c5\u5907\u7684\u8be6\u7ec6\u4fe1\u606f"}};
    public String[][] smeltItems = {{"\u77f3\u5934"}};
    public String[][] skillItems;
    public boolean useConfirmPending;

    /**
     * hero is stored before init runs, but init only loads images, reads static tables and creates
     * cursors; the lists stay null until the first setScreenMode.
     */
    public ItemMenuScreen(GameScene hero) {
        this.hero = hero;
        statBarsHero = this.hero;
        init();
    }

    /**
     * Passes an event to the handler for screenMode and returns that handler's code. 0 asks
     * nothing of the caller, the other codes are listed at each handler, and other modes return 0.
     */
    public int dispatchKey(int event) {
        int result = 0;
        switch (screenMode) {
            case 100:
                result = handleMenuKey(event);
                break;
            case 101:
                result = handleShopKey(event);
                break;
            case 102:
                result = handleBattleKey(event);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Menu input. Returns 1 for back on the selector; 2 for back from the load-only save tab, a
     * confirmed quit, or back from standalone settings; 3 after a load; otherwise 0. Each tab
     * serves its open prompt first, so a prompt holds the input until it is confirmed (events 5, 6
     * and 53) or dismissed.
     */
    public int handleMenuKey(int event) {
        if (menuState == 10) {
            int result = navigateCursor(selectorCursor, event);
            if (result == -1) {
                // Leaving the selector sets menuState to -1, and setState turns the chosen index
                // into subTab.
                menuState = -1;
                setState(selectorCursor[0]);
                int itemId = -1;
                // Entering the equipment or bag tab previews the row under that tab's cursor, so
                // the comparison lines and change marks match that row and not the last item
                // looked at.
                if (subTab == 0) {
                    switch (equipTabCursor[0]) {
                        case 0:
                            if (weaponItems.length != 0) {
                                itemId = parseHexPrefix(weaponItems[currentIndex(weaponCursor)][0]);
                            }
                            break;
                        case 1:
                            if (armorItems.length != 0) {
                                itemId = parseHexPrefix(armorItems[currentIndex(armorCursor)][0]);
                            }
                            break;
                        case 2:
                            if (shoeItems.length != 0) {
                                itemId = parseHexPrefix(shoeItems[currentIndex(shoeCursor)][0]);
                            }
                            break;
                        case 3:
                            if (ringItems.length != 0) {
                                itemId = parseHexPrefix(ringItems[currentIndex(ringCursor)][0]);
                            }
                            break;
                        case 4:
                            if (amuletItems.length != 0) {
                                itemId = parseHexPrefix(amuletItems[currentIndex(amuletCursor)][0]);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (subTab == 1 && bagTabCursor[0] == 0 && medicineItems.length != 0) {
                    itemId = parseHexPrefix(medicineItems[currentIndex(medicineCursor)][0]);
                }
                // itemId stays -1 for other tabs and for empty lists, and then no preview runs.
                if (itemId != -1) {
                    compareWithWorn(itemId);
                }
            } else if (result == -2) {
                // Back on the selector closes the menu for the caller.
                return 1;
            }
        } else {
            switch (subTab) {
                case 0: {
                    // Take-off prompt: only a confirm acts, back cancels it, and any other event
                    // is ignored while the prompt stays open.
                    if (unequipConfirmPending) {
                        if (event != 6 && event != Canvas.KEY_NUM5 && event != 5) {
                            if (event == 7) {
                                unequipConfirmPending = false;
                            }
                            break;
                        }
                        int itemId = 0;
                        switch (equipTabCursor[0]) {
                            case 0:
                                // equipItem gets the slot's worn id and false. refreshPage runs
                                // before the row is read, so the list already reflects the change
                                // when the row now under the cursor is previewed.
                                hero.equipItem(hero.stats[18], false, 0);
                                refreshPage();
                                itemId = parseHexPrefix(weaponItems[currentIndex(weaponCursor)][0]);
                                break;
                            case 1:
                                hero.equipItem(hero.stats[19], false, 0);
                                refreshPage();
                                itemId = parseHexPrefix(armorItems[currentIndex(armorCursor)][0]);
                                break;
                            case 2:
                                hero.equipItem(hero.stats[20], false, 0);
                                refreshPage();
                                itemId = parseHexPrefix(shoeItems[currentIndex(shoeCursor)][0]);
                                break;
                            case 3:
                                hero.equipItem(hero.stats[21], false, 0);
                                refreshPage();
                                itemId = parseHexPrefix(ringItems[currentIndex(ringCursor)][0]);
                                break;
                            case 4:
                                hero.equipItem(hero.stats[22], false, 0);
                                refreshPage();
                                itemId = parseHexPrefix(amuletItems[currentIndex(amuletCursor)][0]);
                                break;
                            default:
                                break;
                        }
                        compareWithWorn(itemId);
                        unequipConfirmPending = false;
                        break;
                    }
                    if (levelInsufficient) {
                        // any key except -128 dismisses the message
                        if (event != -128) {
                            levelInsufficient = false;
                        }
                        break;
                    }
                    // The wear prompt opens only when the slot list has at least one page, so the
                    // row read below exists.
                    if (useConfirmPending) {
                        if (event != 6 && event != Canvas.KEY_NUM5 && event != 5) {
                            if (event == 7) {
                                useConfirmPending = false;
                            }
                            break;
                        }
                        int itemId = 0;
                        switch (equipTabCursor[0]) {
                            case 0:
                                itemId = parseHexPrefix(weaponItems[currentIndex(weaponCursor)][0]);
                                break;
                            case 1:
                                itemId = parseHexPrefix(armorItems[currentIndex(armorCursor)][0]);
                                break;
                            case 2:
                                itemId = parseHexPrefix(shoeItems[currentIndex(shoeCursor)][0]);
                                break;
                            case 3:
                                itemId = parseHexPrefix(ringItems[currentIndex(ringCursor)][0]);
                                break;
                            case 4:
                                itemId = parseHexPrefix(amuletItems[currentIndex(amuletCursor)][0]);
                                break;
                            default:
                                break;
                        }
                        // hero.stats[2] is compared with the item's required level; if it is
                        // lower, the level message replaces the prompt and nothing is worn.
                        if (hero.stats[2] < GameData.requiredLevel(itemId)) {
                            levelInsufficient = true;
                            useConfirmPending = false;
                            break;
                        }
                        // Wears the item, which also rebuilds the summary lines because equipItem
                        // sets refreshPending, then previews the same item against the slot it now
                        // fills.
                        equipItem(hero, itemId);
                        compareWithWorn(itemId);
                        useConfirmPending = false;
                        break;
                    }
                    // The slot row reacts only to left/right. The same event then goes to the list
                    // of the slot now selected, which reacts to up/down, confirm and back.
                    navigateCursor(equipTabCursor, event);
                    // Event 35 opens the take-off prompt for the current slot, whatever row is
                    // selected, when a piece is worn there.
                    if (event == Canvas.KEY_POUND && hero.stats[18 + equipTabCursor[0]] != -1) {
                        unequipConfirmPending = true;
                        break;
                    }
                    int itemId = -1;
                    switch (equipTabCursor[0]) {
                        case 0: {
                            int result = moveCursor(weaponCursor, event);
                            // Confirm opens the wear prompt only when the list has a page, back
                            // returns to the selector, and any other event previews the row under
                            // the cursor.
                            if (result == -1 && weaponCursor[2] > 0) {
                                useConfirmPending = true;
                                break;
                            }
                            if (result == -2) {
                                menuState = 10;
                                break;
                            }
                            // On an empty list, itemId stays -1 and the comparison runs against -1.
                            if (weaponItems.length != 0) {
                                itemId = parseHexPrefix(weaponItems[currentIndex(weaponCursor)][0]);
                            }
                            compareWithWorn(itemId);
                            break;
                        }
                        case 1: {
                            int result = moveCursor(armorCursor, event);
                            if (result == -1 && armorCursor[2] > 0) {
                                useConfirmPending = true;
                                break;
                            }
                            if (result == -2) {
                                menuState = 10;
                                break;
                            }
                            if (armorItems.length != 0) {
                                itemId = parseHexPrefix(armorItems[currentIndex(armorCursor)][0]);
                            }
                            compareWithWorn(itemId);
                            break;
                        }
                        case 2: {
                            int result = moveCursor(shoeCursor, event);
                            if (result == -1 && shoeCursor[2] > 0) {
                                useConfirmPending = true;
                                break;
                            }
                            if (result == -2) {
                                menuState = 10;
                                break;
                            }
                            if (shoeItems.length != 0) {
                                itemId = parseHexPrefix(shoeItems[currentIndex(shoeCursor)][0]);
                            }
                            compareWithWorn(itemId);
                            break;
                        }
                        case 3:
                        // Rings and amulets share one block; equipTabCursor[0] picks both the
                        // cursor and the list.
                        case 4: {
                            int result;
                            if (equipTabCursor[0] == 3) {
                                result = moveCursor(ringCursor, event);
                            } else {
                                result = moveCursor(amuletCursor, event);
                            }
                            if (result == -1 && (ringCursor[2] > 0 && equipTabCursor[0] == 3
                                    || amuletCursor[2] > 0 && equipTabCursor[0] == 4)) {
                                useConfirmPending = true;
                                break;
                            }
                            if (result == -2) {
                                menuState = 10;
                                break;
                            }
                            if (ringItems.length != 0 && equipTabCursor[0] == 3) {
                                itemId = parseHexPrefix(ringItems[currentIndex(ringCursor)][0]);
                            } else if (amuletItems.length != 0 && equipTabCursor[0] == 4) {
                                itemId = parseHexPrefix(amuletItems[currentIndex(amuletCursor)][0]);
                            }
                            compareWithWorn(itemId);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 1: {
                    // Bag prompt: confirm uses the medicine row under the cursor and closes the
                    // prompt. With an empty list, a confirm leaves the prompt open until back.
                    if (useConfirmPending) {
                        if (event != 6 && event != Canvas.KEY_NUM5 && event != 5) {
                            if (event == 7) {
                                useConfirmPending = false;
                            }
                            break;
                        }
                        if (medicineItems.length != 0) {
                            useItem(hero, parseHexPrefix(medicineItems[currentIndex(medicineCursor)][0]));
                            useConfirmPending = false;
                        }
                        break;
                    }
                    // Left/right switches between the medicine and prop tabs, then the event goes
                    // to the list of the tab now selected.
                    navigateCursor(bagTabCursor, event);
                    switch (bagTabCursor[0]) {
                        case 0: {
                            int result = moveCursor(medicineCursor, event);
                            if (result == -1 && medicineCursor[2] > 0) {
                                // The prompt opens only for items in category 5; confirming any
                                // other row does nothing.
                                if (GameData.isInCategory((byte) 5, parseHexPrefix(medicineItems[currentIndex(medicineCursor)][0]))) {
                                    useConfirmPending = true;
                                }
                                break;
                            }
                            if (result == -2) {
                                menuState = 10;
                                break;
                            }
                            if (medicineItems.length != 0) {
                                parseHexPrefix(medicineItems[currentIndex(medicineCursor)][0]);
                            }
                            break;
                        }
                        case 1: {
                            int result = moveCursor(propCursor, event);
                            // On the prop list only back acts, returning to the selector; confirm
                            // does nothing.
                            if (result == -1 && propCursor[2] > 0 || result != -2) {
                                break;
                            }
                            menuState = 10;
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 2: {
                    // The skill page has a single tab entry, so left/right leaves it in place. In
                    // the list, only back acts, returning to the selector.
                    navigateCursor(skillTabCursor, event);
                    int result = moveCursor(skillCursor, event);
                    if (result == -1 || result != -2) {
                        break;
                    }
                    menuState = 10;
                    break;
                }
                case 3:
                    // Left/right moves through mapTabIds; confirm does nothing and back returns to
                    // the selector.
                    if (navigateCursor(mapCursor, event) == -2) {
                        menuState = 10;
                    }
                    break;
                case 4: {
                    // Task detail: any event except -128 closes it.
                    if (taskDetailOpen) {
                        if (event != -128) {
                            taskDetailOpen = false;
                        }
                        break;
                    }
                    // Confirm opens the detail box for the selected task when the list has
                    // entries.
                    int result = moveCursor(taskListCursor, event);
                    if (result == -1 && taskListCursor[2] > 0) {
                        taskDetailOpen = true;
                        break;
                    }
                    if (result == -2) {
                        menuState = 10;
                    }
                    break;
                }
                case 5: {
                    // The save tab checks its states in this order: a save prompt (overwrite or
                    // new), then the load prompt, then the no-record message, then the slot row.
                    if (!overwriteConfirmPending && !saveNewConfirmPending) {
                        if (loadConfirmPending) {
                            if (event != 6 && event != Canvas.KEY_NUM5 && event != 5) {
                                if (event == 7) {
                                    loadConfirmPending = false;
                                }
                                break;
                            }
                            // loadingFlag is set and cleared around the load call, and the method
                            // returns 3 straight after. The slot numbers passed to loadGame and
                            // saveGame are 1 and 2.
                            loadConfirmPending = false;
                            loadingFlag = true;
                            Midlet.instance.loadGame(saveSlotCursor[0] + 1);
                            loadingFlag = false;
                            return 3;
                        }
                        // Any event closes the no-record message.
                        if (noRecordPending) {
                            noRecordPending = false;
                            break;
                        }
                        int result = navigateCursor(saveSlotCursor, event);
                        if (result == -1) {
                            if (saveMode) {
                                // In save mode, a confirm asks to overwrite or to save new,
                                // depending on slotHasSave. In load mode, an empty slot shows the
                                // no-record message and a filled slot asks to load.
                                if (slotHasSave[saveSlotCursor[0]]) {
                                    overwriteConfirmPending = true;
                                    break;
                                }
                                saveNewConfirmPending = true;
                                break;
                            }
                            if (!slotHasSave[saveSlotCursor[0]]) {
                                noRecordPending = true;
                                break;
                            }
                            loadConfirmPending = true;
                            break;
                        }
                        // In save mode back returns to the selector. In load-only mode the tab was
                        // opened alone, so back returns 2.
                        if (result == -2) {
                            if (saveMode) {
                                menuState = 10;
                                break;
                            }
                            return 2;
                        }
                        break;
                    }
                    // Save prompt: confirm saves to slot cursor + 1, back cancels, and other
                    // events are ignored.
                    if (event != 6 && event != Canvas.KEY_NUM5 && event != 5) {
                        if (event == 7) {
                            overwriteConfirmPending = false;
                            saveNewConfirmPending = false;
                        }
                        break;
                    }
                    overwriteConfirmPending = false;
                    saveNewConfirmPending = false;
                    savingFlag = true;
                    Midlet.instance.saveGame(saveSlotCursor[0] + 1);
                    // refreshPage after saving re-reads the records, so slotHasSave and
                    // saveSlotInfo show the new save.
                    refreshPage();
                    savingFlag = false;
                    break;
                }
                case 6: {
                    // Quit prompt: confirm returns 2 and back cancels it.
                    if (confirmingQuit) {
                        if (event != 6 && event != Canvas.KEY_NUM5 && event != 5) {
                            if (event == 7) {
                                confirmingQuit = false;
                            }
                            break;
                        }
                        confirmingQuit = false;
                        return 2;
                    }
                    // upDownPressed records an up/down event so the toggle block below skips it;
                    // only left/right and confirm reach the toggles.
                    if (event != 1 && event != 2) {
                        upDownPressed = false;
                    } else {
                        upDownPressed = true;
                    }
                    if (event != 3 || event != 4) {
                        int result = navigateCursor(optionCursor, event);
                        if (result == -1) {
                            if (optionCursor[0] == 2) {
                                confirmingQuit = true;
                            }
                        } else if (result == -2) {
                            if (openedFromTitle) {
                                openedFromTitle = false;
                                return 2;
                            }
                            menuState = 10;
                        }
                    }
                    // The toggle part runs only while the cursor is on sound or vibration, not on
                    // the quit entry.
                    if (optionCursor[0] != 2 && (event != 1 || event != 2)) {
                        int result = 0;
                        // After an up/down event, upDownPressed is cleared here again and the
                        // toggles are skipped. The flag therefore stays set after this handler
                        // only when the cursor was left on the quit entry.
                        if (upDownPressed) {
                            upDownPressed = false;
                            break;
                        }
                        switch (optionCursor[0]) {
                            case 0:
                                result = navigateCursor(soundOption, event);
                                if (result == -1) {
                                    // Turning sound on from off restarts music: the named track
                                    // when the settings are standalone, otherwise the paused music
                                    // after clearing GameScreen.musicHeld.
                                    if (!soundEnabled && soundOption[0] == 0) {
                                        soundEnabled = true;
                                        if (openedFromTitle) {
                                            GameScreen.playMusic("6.mid", -1);
                                        } else {
                                            GameScreen.musicHeld = false;
                                            GameScreen.resumeMusic();
                                        }
                                    }
                                    // On every confirm the setting takes the toggle's value.
                                    // Turning sound off stops the music, and in both cases the
                                    // settings are saved.
                                    soundEnabled = soundOption[0] == 0;
                                    if (!soundEnabled) {
                                        GameScreen.stopMusic();
                                    }
                                    Midlet.instance.saveSettings();
                                }
                                break;
                            case 1:
                                result = navigateCursor(vibrationOption, event);
                                if (result == -1) {
                                    vibrationEnabled = vibrationOption[0] == 0;
                                    Midlet.instance.saveSettings();
                                }
                                break;
                            default:
                                break;
                        }
                        if (result == -2) {
                            if (openedFromTitle) {
                                openedFromTitle = false;
                                return 2;
                            }
                            menuState = 10;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * Input for mode 102. When battleMenuState is 10, the five-entry command row takes input; otherwise
     * battleListMode picks the list (0 for battleSkillItems, 1 for battleItems).
     */
    public int handleBattleKey(int event) {
        // Command row: confirm acts on the selected entry, and other events only move the
        // selection.
        if (battleMenuState == 10) {
            if (navigateCursor(battleCommandCursor, event) == -1) {
                switch (battleCommandCursor[0]) {
                    case 0:
                    case 1:
                    case 3:
                        battleListMode = -1;
                        battleMenuState = -1;
                        // Commands 0, 1 and 3 close the row and return 1000, 2000 or 4000 to the
                        // caller.
                        return 1000 + 1000 * battleCommandCursor[0];
                    case 2:
                        // In mode 102, setState sets battleListMode: command 2 opens the skill
                        // list and command 4 opens the item list.
                        setState((byte) 0);
                        battleMenuState = -1;
                        break;
                    case 4:
                        setState((byte) 1);
                        battleMenuState = -1;
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Any event except -128 closes the message set by notEnoughMpPending; in both cases
            // the event is used up.
            if (notEnoughMpPending) {
                if (event != -128) {
                    notEnoughMpPending = false;
                    return 0;
                }
                return 0;
            }
            switch (battleListMode) {
                case 0: {
                    int result = moveCursor(battleSkillCursor, event);
                    if (result == -1 && battleSkillItems.length != 0) {
                        int skillId = parseHexPrefix(battleSkillItems[currentIndex(battleSkillCursor)][0]);
                        // hero.canUseSkill decides. A refused skill keeps the list open and shows
                        // the message.
                        if (!hero.canUseSkill(skillId)) {
                            notEnoughMpPending = true;
                            break;
                        }
                        battleListMode = -1;
                        // A usable skill closes the list and returns 3000 plus the skill id.
                        return 3000 + skillId;
                    }
                    if (result == -2) {
                        battleMenuState = 10;
                    }
                    break;
                }
                case 1: {
                    int result = moveCursor(battleItemCursor, event);
                    if (result == -1 && battleItems.length != 0) {
                        battleListMode = -1;
                        int itemId = parseHexPrefix(battleItems[currentIndex(battleItemCursor)][0]);
                        // The count is lowered only while refreshPage rebuilds the lists and is
                        // then restored. The list and its cursor therefore show the stock after
                        // use (an item held once disappears), while GameData.itemCounts keeps its
                        // value. The caller gets 5000 plus the item id.
                        GameData.itemCounts[itemId]--;
                        refreshPage();
                        GameData.itemCounts[itemId]++;
                        return 5000 + itemId;
                    }
                    if (result == -2) {
                        battleMenuState = 10;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * Moves a paged cursor with up/down, wrapping across pages and from the first entry to the
     * last and back. Returns -1 for confirm (5, 6, 53), -2 for back (7) and 0 otherwise.
     */
    public int moveCursor(byte[] cursor, int event) {
        switch (event) {
            case 1:
                // Up or down on a cursor with no pages changes nothing and returns 0.
                if (cursor[2] <= 0) {
                    return 0;
                }
                cursor[0]--;
                if (cursor[0] < 0) {
                    cursor[1]--;
                    // Up from the first row of the first page wraps to the last row of the last
                    // page; with 7 entries in pages of 2, that is page 3 row 0.
                    if (cursor[1] < 0) {
                        cursor[1] = (byte) (cursor[2] - 1);
                        cursor[0] = (byte) (cursor[4] - 1);
                        break;
                    }
                    cursor[0] = (byte) (cursor[3] - 1);
                }
                break;
            case 2:
                if (cursor[2] <= 0) {
                    return 0;
                }
                cursor[0]++;
                // rowsOnPage gives the row count of the current page, so a short last page wraps
                // early. With 7 entries in pages of 2, down from page 2 row 1 goes to page 3 row
                // 0, and down again goes back to page 0 row 0.
                if (cursor[0] > rowsOnPage(cursor) - 1) {
                    cursor[0] = 0;
                    cursor[1]++;
                    if (cursor[1] > cursor[2] - 1) {
                        cursor[1] = 0;
                    }
                }
                break;
            case 5:
            case 6:
            case Canvas.KEY_NUM5:
                return -1;
            case 7:
                return -2;
            default:
                break;
        }
        return 0;
    }

    /**
     * Moves a fixed-count cursor with left/right when byte 2 is 0, or with up/down when it is 1,
     * wrapping at both ends: left from 0 in a 3-entry row goes to 2. Returns -1 for confirm, -2
     * for back and 0 otherwise, so no single event both moves the cursor and returns a code.
     */
    public int navigateCursor(byte[] cursor, int event) {
        int result = 0;
        if (cursor[2] == 0 && event == 3 || cursor[2] == 1 && event == 1) {
            --cursor[0];
            cursor[0] = cursor[0] < 0 ? (byte) (cursor[1] - 1) : cursor[0];
        }
        if (cursor[2] == 0 && event == 4 || cursor[2] == 1 && event == 2) {
            ++cursor[0];
            cursor[0] = cursor[0] > cursor[1] - 1 ? 0 : cursor[0];
        }
        if (event != 6 && event != 5 && event != Canvas.KEY_NUM5) {
            if (event == 7) {
                result = -2;
            }
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Shop input. Returns 1 when back leaves the shop from the buy, sell or smelt list, otherwise
     * 0. Messages and prompts are served before the lists.
     */
    public int handleShopKey(int event) {
        if (shopState == 10) {
            // A smelt result message takes every event, and any event except -128 closes it.
            if (smeltSucceeded || smeltFailed) {
                if (event != -128) {
                    smeltSucceeded = false;
                    smeltFailed = false;
                }
                return 0;
            }
            // Left/right go to the tab row unless the money message, a buy or sell prompt, or the
            // smelt slot row is open. Every other event goes to the current tab.
            if (event != 3 && event != 4 || notEnoughMoney || buyConfirmPending || sellConfirmPending || !smeltSelecting) {
                switch (shopModeCursor[0]) {
                    case 0: {
                        if (notEnoughMoney) {
                            // Events 6 and 7 close the money message and open the help overlay
                            // with GameScreen.menuIndex set to 2; other events leave the message
                            // open.
                            if (event != 6 && event != 7) {
                                break;
                            }
                            notEnoughMoney = false;
                            helpOpen = true;
                            GameScreen.menuIndex = 2;
                            GameScreen.openOverlay();
                            break;
                        }
                        if (helpOpen) {
                            if (event == 2) {
                                // Help scrolls 5 px per key while the offset is below
                                // helpLines.size() * 16 - 134. With 20 lines the limit is 186, and
                                // because the check comes before each step the offset stops at
                                // 190. scrollOffset is that offset counted in 16 px lines.
                                if (GameScreen.overlayScrollY < GameScreen.helpLines.size() * 16 - 134) {
                                    GameScreen.overlayScrollY += 5;
                                }
                            } else if (event == 1) {
                                if (GameScreen.overlayScrollY > 0) {
                                    GameScreen.overlayScrollY -= 5;
                                }
                            } else if (event == 7) {
                                helpOpen = false;
                                GameScreen.overlayOpen = false;
                            }
                            GameScreen.scrollOffset = GameScreen.overlayScrollY / 16;
                            break;
                        }
                        if (buyConfirmPending) {
                            if (event != 6 && event != 5 && event != Canvas.KEY_NUM5) {
                                if (event == 7) {
                                    buyConfirmPending = false;
                                }
                                break;
                            }
                            // The price of the base id was checked when the prompt opened. The
                            // item bought is the base id plus the offset from parseElementOffset.
                            if (buyItems.length > 0) {
                                buyItem(parseHexPrefix(buyItems[currentIndex(shopItemCursor)][0])
                                        + parseElementOffset(buyItems[currentIndex(shopItemCursor)][0], shopKind == 2));
                            }
                            buyConfirmPending = false;
                            break;
                        }
                        int result = moveCursor(shopItemCursor, event);
                        if (result == -1 && buyItems.length > 0) {
                            int itemId = parseHexPrefix(buyItems[currentIndex(shopItemCursor)][0]);
                            // hero.stats[12] is the amount shown as money, which sales raise. It
                            // is checked against the base price, and if it is too low the money
                            // message shows instead of the prompt.
                            if (hero.stats[12] >= GameData.price(itemId)) {
                                buyConfirmPending = true;
                                break;
                            }
                            notEnoughMoney = true;
                            break;
                        }
                        if (result == -2) {
                            return 1;
                        }
                        break;
                    }
                    case 1: {
                        // The cannot-sell message closes on any event except -128.
                        if (cannotSellPending) {
                            if (event != -128) {
                                cannotSellPending = false;
                            }
                            break;
                        }
                        if (sellConfirmPending) {
                            // Confirm sells the row under the cursor. With an empty list the
                            // prompt stays open until back.
                            if (event != 6 && event != 5 && event != Canvas.KEY_NUM5 || sellItems.length == 0) {
                                if (event == 7) {
                                    sellConfirmPending = false;
                                }
                                break;
                            }
                            sellItem(parseHexPrefix(sellItems[currentIndex(sellCursor)][0]));
                            sellConfirmPending = false;
                            break;
                        }
                        int result = moveCursor(sellCursor, event);
                        if (result == -1 && sellItems.length > 0) {
                            int itemId = parseHexPrefix(sellItems[currentIndex(sellCursor)][0]);
                            // Ids 0 to 4 cannot be sold. They are the same ids that finishSmelt
                            // rewrites and that the smelt tab requires in hero.stats[18].
                            if (0 <= itemId && itemId <= 4) {
                                cannotSellPending = true;
                                break;
                            }
                            sellConfirmPending = true;
                            break;
                        }
                        if (result == -2) {
                            return 1;
                        }
                        break;
                    }
                    case 2:
                        // While the smelt animation runs, every event is ignored.
                        if (smeltTimer > 0) {
                            break;
                        }
                        // When a smelt message is open, the branch at the end closes it instead.
                        if (!smeltSucceeded && !smeltFailed && !notEnoughStone && !noGunEquipped) {
                            if (!smeltSelecting) {
                                // Slot row: six entries from left to right, the five stone slots 0
                                // to 4 and the start entry 5.
                                int result = navigateCursor(smeltSlotCursor, event);
                                // up/down moves between the two rows of slots
                                if (event == 2 || event == 1) {
                                    // Up/down pairs slot 0 with 3 and slot 2 with 4; slots 1 and 5
                                    // have no partner and stay where they are.
                                    if (smeltSlotCursor[0] == 0) {
                                        smeltSlotCursor[0] = 3;
                                    } else if (smeltSlotCursor[0] == 2) {
                                        smeltSlotCursor[0] = 4;
                                    } else if (smeltSlotCursor[0] == 3) {
                                        smeltSlotCursor[0] = 0;
                                    } else if (smeltSlotCursor[0] == 4) {
                                        smeltSlotCursor[0] = 2;
                                    }
                                }
                                if (result == -1) {
                                    // Confirm on the start entry needs all five slots filled. Any
                                    // empty slot shows the not-enough-stone message and returns
                                    // input to the list.
                                    if (smeltSlotCursor[0] == smeltSlotCursor[1] - 1) {
                                        for (int i = 0; i < smeltSlots.length; i++) {
                                            if (smeltSlots[i] < 0) {
                                                notEnoughStone = true;
                                                smeltSelecting = true;
                                                return 0;
                                            }
                                        }
                                        // Starts the 20-frame animation that paintShop ends with
                                        // finishSmelt.
                                        smeltTimer = 20;
                                        smeltSlotCursor[0] = 0;
                                        break;
                                    }
                                    // Placing a stone: a stone already in the slot goes back to
                                    // stock, the chosen one is taken out, and the cursor moves to
                                    // the next slot, so slot 4 moves on to the start entry.
                                    // refreshPage updates the counts shown.
                                    if (awaitingSmeltSlot) {
                                        awaitingSmeltSlot = false;
                                        if (smeltSlots[smeltSlotCursor[0]] != -1) {
                                            GameData.itemCounts[smeltSlots[smeltSlotCursor[0]]]++;
                                        }
                                        smeltSlots[smeltSlotCursor[0]] = parseHexPrefix(smeltItems[currentIndex(smeltCursor)][0]);
                                        GameData.itemCounts[smeltSlots[smeltSlotCursor[0]]]--;
                                        if (smeltSlotCursor[0] < smeltSlotCursor[1] - 1) {
                                            smeltSlotCursor[0]++;
                                        }
                                        refreshPage();
                                        break;
                                    }
                                    // Confirm on a slot while no stone is waiting just returns
                                    // input to the list.
                                    smeltSelecting = true;
                                    break;
                                }
                                if (result == -2) {
                                    smeltSelecting = true;
                                }
                                break;
                            }
                            // Stone list: confirm needs a weapon id from 0 to 4 in hero.stats[18];
                            // otherwise the noGunEquipped message shows.
                            int result = moveCursor(smeltCursor, event);
                            if (result == -1 && smeltItems.length > 0) {
                                if (-1 < hero.stats[18] && hero.stats[18] < 5) {
                                    awaitingSmeltSlot = true;
                                    smeltSelecting = false;
                                    break;
                                }
                                noGunEquipped = true;
                                break;
                            }
                            if (result == -2) {
                                // Back puts every placed stone back in stock and leaves the shop.
                                for (int i = 0; i < smeltSlots.length; i++) {
                                    if (smeltSlots[i] != -1) {
                                        GameData.itemCounts[smeltSlots[i]]++;
                                        smeltSlots[i] = -1;
                                    }
                                }
                                return 1;
                            }
                            break;
                        }
                        // Any event except -128 closes whichever smelt message is open.
                        if (event != -128) {
                            smeltSucceeded = false;
                            smeltFailed = false;
                            notEnoughStone = false;
                            noGunEquipped = false;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // Leaving the smelt tab gives back the stones still in its slots, and the lists show
                // them again.
                for (int i = 0; i < smeltSlots.length; i++) {
                    // The check runs before the tab moves, so the stones are returned when
                    // left/right is pressed while on the smelt tab.
                    if (shopModeCursor[0] == 2 && smeltSlots[i] != -1) {
                        GameData.itemCounts[smeltSlots[i]]++;
                        smeltSlots[i] = -1;
                        refreshPage();
                    }
                }
                navigateCursor(shopModeCursor, event);
            }
        }
        return 0;
    }

    /**
     * Adds one of itemId to stock and charges GameData.price of that same id through
     * hero.spendGold. The buy prompt passes the base id plus the element offset.
     */
    public void buyItem(int itemId) {
        GameData.itemCounts[itemId]++;
        hero.spendGold(GameData.price(itemId));
        refreshPage();
    }

    /**
     * Stores a selection in the field of the current mode: subTab for the menu, shopStepState for
     * the shop, battleListMode for battle.
     */
    public void setState(byte state) {
        switch (screenMode) {
            case 100:
                subTab = state;
                break;
            case 101:
                shopStepState = state;
                break;
            case 102:
                battleListMode = state;
                break;
            default:
                break;
        }
    }

    /**
     * Covers the part of each bar beyond the current value. The filled width is value * width /
     * max, multiplied first so integer division keeps precision: a value of 30 out of 120 on a 60
     * px bar covers 45 px starting at x + 15. The third bar scales stats[16] against a fixed 30.
     * Values come from statBarsHero, which openBattleCommands can point at a different scene than hero.
     */
    public void drawStatBars(Graphics graphics, int[][] rects) {
        graphics.setColor(14753053);
        int hpFill = statBarsHero.stats[5] * rects[0][3] / statBarsHero.stats[7];
        graphics.fillRect(rects[0][1] + hpFill, rects[0][2], rects[0][3] - hpFill, rects[0][4]);
        graphics.setColor(23295);
        int mpFill = statBarsHero.stats[6] * rects[1][3] / statBarsHero.stats[8];
        graphics.fillRect(rects[1][1] + mpFill, rects[1][2], rects[0][3] - mpFill, rects[1][4]);
        graphics.setColor(0);
        int rageFill = statBarsHero.stats[16] * rects[2][3] / 30;
        graphics.fillRect(rects[2][1] + rageFill, rects[2][2], rects[0][3] - rageFill, rects[2][4]);
    }

    /**
     * The marker ends at x and is centred on y. Every call
     * advances animFrame, shifting the marker 0 to 3 px right on successive draws.
     */
    public void drawCursorMarker(Graphics graphics, int x, int y) {
        graphics.drawImage(images[4], x + animFrame++ % 4, y, Graphics.VCENTER | Graphics.RIGHT);
    }

    public void drawTextList(Graphics graphics, int[] rect, String[] lines) {
        int color = graphics.getColor();
        int x = rect[1];
        int y = rect[2];
        graphics.setColor(404268);
        for (int i = 0; i < lines.length; ++i) {
            drawLabelAndNumbers(graphics, lines[i], x, y, x + rect[3]);
            y += 16;
        }
        graphics.setColor(color);
    }

    /**
     * Draws one page of a paged list in rect, with an 8 px scrollbar on the right. Mode 0 draws
     * plain rows and mode 1 colours task rows by state; modes 2 and 3 add a header line and shrink
     * the area below it. Row text is column 0 without its three hex digits, followed by number
     * columns chosen by mode.
     */
    public void drawItemList(Graphics graphics, byte[] cursor, int[] rect, String[][] rows, int mode) {
        int color = graphics.getColor();
        int barWidth = 8;
        int[] area = rect;
        drawPanelBackground(graphics, area);
        if (mode >= 2) {
            graphics.setColor(404268);
            String header = "";
            if (mode == 2) {
                header = "  \u540d\u79f0        \u719f\u7ec3\u5ea6  \u7b49\u7ea7";
            } else if (mode == 3) {
                header = "  \u540d\u79f0                 \u6570\u91cf";
            }
            graphics.drawString(header, area[1], area[2] + 2, Graphics.TOP | Graphics.LEFT);
            graphics.drawLine(area[1] + 10, area[2] + 16 + 2, area[1] + area[3] - 20, area[2] + 16 + 2);
            // A new array is made so rect itself is not changed: 17 px go to the header, and the
            // width loses 2 px.
            area = new int[rect.length];
            area[0] = rect[0];
            area[1] = rect[1];
            area[2] = rect[2] + 16 + 1;
            area[3] = rect[3] - 2;
            area[4] = rect[4] - 16 - 1;
        }
        if (cursor[2] > 0) {
            int x = area[1];
            int y = area[2];
            // The shown entries run from page * pageSize through that plus the rows on this page
            // minus 1; with pages of 2 and the cursor on page 1, that is indexes 2 and 3.
            int first = cursor[1] * cursor[3];
            int last = first + rowsOnPage(cursor) - 1;
            int row = 0;
            int index = first;
            while (index <= last) {
                // Indexes outside the list are skipped without moving y down.
                if (index <= rows.length - 1 && index >= 0) {
                    graphics.setColor(0);
                    // Task rows: done tasks get one colour, main-line tasks (non-empty
                    // getMainLineTag) another, and the rest stay at 0.
                    if (mode == 1) {
                        int id = parseHexPrefix(rows[index][0]);
                        if (GameData.isDone(id)) {
                            graphics.setColor(8947848);
                        } else if (!getMainLineTag(id).equals("")) {
                            graphics.setColor(65280);
                        }
                    } else if (cursor == weaponCursor || cursor == armorCursor || cursor == shoeCursor
                            || cursor == ringCursor || cursor == amuletCursor) {
                        int id = parseHexPrefix(rows[index][0]);
                        int level = GameData.requiredLevel(id);
                        // Equipment rows are coloured by required-level band: below 3, 5 to 14, or
                        // 18 to 20. Levels outside those bands keep colour 0 unless the item's
                        // group is 12, 22, 30 or 40.
                        if (level < 3) {
                            graphics.setColor(0);
                        } else if (5 <= level && level <= 14) {
                            graphics.setColor(2642440);
                        } else if (18 <= level && level <= 20) {
                            graphics.setColor(5245546);
                        } else {
                            int subtype = GameData.groupOf(id);
                            if (subtype == 12 || subtype == 22 || subtype == 30 || subtype == 40) {
                                graphics.setColor(15249932);
                            }
                        }
                    }
                    String text;
                    // Mode 2 gives name + column 3 + column 2, which for skill rows is current/max
                    // then level. Mode 1 shows the name alone, and the other modes append column 2
                    // only.
                    if (mode == 2) {
                        text = new StringBuffer().append(rows[index][0].substring(3)).append(rows[index][3]).append(rows[index][2]).toString();
                    } else if (mode == 3) {
                        text = new StringBuffer().append(rows[index][0].substring(3)).append(rows[index][2]).toString();
                    } else if (mode == 1) {
                        text = rows[index][0].substring(3);
                    } else {
                        text = new StringBuffer().append(rows[index][0].substring(3)).append(rows[index][2]).toString();
                    }
                    drawLabelAndNumbers(graphics, text, x + 2, y + 2, x + area[3] - barWidth - 4);
                    // The marker sits on the cursor's row and is drawn only while smeltSelecting
                    // is set; this hides it in the smelt list while the slot row has input.
                    if (cursor[0] == row && smeltSelecting) {
                        drawCursorMarker(graphics, x, y + 8);
                    }
                    y += 16;
                }
                ++index;
                ++row;
            }
        } else {
            // A cursor with no pages shows the placeholder text centred in the area; away from the
            // screen centre, drawDialog draws no panel behind it.
            drawDialog(graphics, "\u7a7a", area[1] + (area[3] >> 1), area[2] + (area[4] >> 1));
        }
        drawScrollbar(graphics, area, cursor, barWidth);
        graphics.setColor(color);
    }

    /**
     * Background frame from scene 0 layer 0 frame 0, drawn under every mode except battle.
     */
    public void drawScreenFrame(Graphics graphics) {
        drawSprites(graphics, 0, 0, 0);
    }

    /**
     * Draws a fixed-count option list. Mode 0 is a vertical list with rows 20 px apart and the
     * selected row in the highlight colour with the marker. Mode 1 is a horizontal tab strip: each
     * tab sits on its own panel as wide as its text plus 2, tabs are 7 px apart, and the selected
     * tab is drawn 2 px lower.
     */
    public void drawOptionList(Graphics graphics, byte[] cursor, int[] rect, String[] names, int mode) {
        int color = graphics.getColor();
        int x = rect[1];
        int y = rect[2];
        switch (mode) {
            case 0:
                x += 2;
                y += 10;
                for (int i = 0; i < cursor[1]; ++i) {
                    graphics.setColor(404268);
                    if (i == cursor[0]) {
                        graphics.setColor(16697626);
                    }
                    graphics.drawString(names[i], x, y, Graphics.TOP | Graphics.LEFT);
                    if (i == cursor[0]) {
                        drawCursorMarker(graphics, x, y + 8);
                    }
                    y += 20;
                }
                break;
            case 1: {
                int lift = 0;
                int i = 0;
                while (i < cursor[1]) {
                    graphics.setColor(404268);
                    if (i == cursor[0]) {
                        graphics.setColor(16697626);
                        lift = 2;
                    }
                    drawPanelBackground(graphics, new int[]{0, x, y + lift, Renderable.font.stringWidth(names[i]) + 2, 18});
                    graphics.drawString(names[i], x + 2, y + lift + 2, Graphics.TOP | Graphics.LEFT);
                    x += Renderable.font.stringWidth(names[i]) + 7;
                    i++;
                    lift = 0;
                }
                break;
            }
            default:
                break;
        }
        graphics.setColor(color);
    }

    /**
     * Two nested outlines in different colours, the inner one 1 px inside the outer.
     */
    private static void drawBorder(Graphics graphics, int[] rect) {
        int color = graphics.getColor();
        graphics.setColor(4089447);
        graphics.drawRect(rect[1], rect[2], rect[3], rect[4]);
        graphics.setColor(5341827);
        graphics.drawRect(rect[1] + 1, rect[2] + 1, rect[3] - 2, rect[4] - 2);
        graphics.setColor(color);
    }

    /**
     * Scrollbar on the right edge of rect. The thumb is the inner height divided by the entry
     * count, and it moves one step per entry: height 60 with 7 entries gives a thumb of 58 / 7 = 8
     * and steps of (58 - 8) / 6 = 8, so entry 6 puts it 48 px down.
     */
    public void drawScrollbar(Graphics graphics, int[] rect, byte[] cursor, int width) {
        int x = rect[1] + rect[3] - width;
        int y = rect[2];
        int height = rect[4];
        int total;
        // An empty list counts as one entry, so the thumb fills the bar.
        if (cursor[2] <= 0) {
            total = 1;
        } else {
            total = (cursor[2] - 1) * cursor[3] + cursor[4];
        }
        graphics.setColor(606788);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(5341827);
        graphics.drawRect(x, y, width, height);
        int thumb = (rect[4] - 2) / total;
        int step;
        if (total > 1) {
            step = (rect[4] - 2 - thumb) / (total - 1);
        } else {
            step = thumb;
        }
        x += 2;
        ++y;
        int offset = currentIndex(cursor) * step;
        int inner = width - 2;
        graphics.setColor(8829621);
        graphics.fillRect(x, y + offset, inner - 2, thumb);
        graphics.setColor(606788);
        graphics.drawRect(x, y + offset, inner - 2, thumb);
    }

    // Draws the label part at the left and the trailing numbers right-aligned at rightX.
    public void drawLabelAndNumbers(Graphics graphics, String text, int x, int y, int rightX) {
        Vector pieces = new Vector();
        // Scans from the end for the last character that is not a digit, space or slash;
        // everything up to and including it is the label. A text made only of digits, spaces and
        // slashes has no label end, so nothing is drawn.
        for (int labelEnd = text.length() - 1; labelEnd >= 0; labelEnd--) {
            char c = text.charAt(labelEnd);
            if (!Character.isDigit(c) && c != ' ' && c != '/') {
                String label = text.substring(0, labelEnd + 1);
                if (label.length() != 0) {
                    graphics.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
                }
                String numbers = text.substring(labelEnd + 1);
                if (numbers.length() == 0) {
                    return;
                }
                int end = numbers.length();
                // Splits the numbers at spaces, working from the right. Digits before the first
                // space are dropped, so each number needs a space in front of it: "Pill 3 120"
                // gives the pieces 120 and 3.
                for (int i = numbers.length() - 1; i >= 0; --i) {
                    if (numbers.charAt(i) == ' ') {
                        pieces.addElement(numbers.substring(i + 1, end));
                        end = i;
                    }
                }
                String joined = "";
                String[] parts = vectorToArray(pieces);
                // Walks the pieces back into left-to-right order, right-aligning plain numbers to
                // 4 characters and keeping slash pairs unchanged, so the example becomes "   3
                // 120".
                for (int i = parts.length - 1; i >= 0; --i) {
                    int slash = parts[i].indexOf('/');
                    if (slash == -1) {
                        parts[i] = padText(parts[i], 4);
                    } else {
                        String left = parts[i].substring(0, slash);
                        String right = parts[i].substring(slash + 1);
                        parts[i] = new StringBuffer().append(left).append("/").append(right).toString();
                    }
                    joined = new StringBuffer().append(joined).append(parts[i]).toString();
                }
                // The numbers end at rightX whatever their length.
                graphics.drawString(joined, rightX, y, Graphics.TOP | Graphics.RIGHT);
                return;
            }
        }
    }

    /**
     * Draws the first sprite of a layout frame centred in rect. The image is offset by the source
     * position and clipped to the sprite size; only rect[1] to rect[4] are read, and the clip is
     * reset to the full screen afterwards.
     */
    public static void drawSpriteFrame(Graphics graphics, int[] rect, int scene, int layer, int frame) {
        short spriteIndex = sceneLayouts[scene][layer][frame][0];
        short imageIndex = spriteTable[spriteIndex][0];
        short srcX = spriteTable[spriteIndex][1];
        short srcY = spriteTable[spriteIndex][2];
        short width = spriteTable[spriteIndex][3];
        short height = spriteTable[spriteIndex][4];
        int centerX = rect[1] + rect[3] / 2;
        int centerY = rect[2] + rect[4] / 2;
        graphics.setClip(centerX - width / 2, centerY - height / 2, width, height);
        graphics.drawImage(images[imageIndex], centerX - width / 2 - srcX, centerY - height / 2 - srcY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * hero.useItemSlot applies the item, and refreshPending makes the refresh that follows rebuild
     * the summary lines.
     */
    public void useItem(GameScene hero, int itemId) {
        hero.useItemSlot(itemId);
        refreshPending = true;
        refreshPage();
    }

    /**
     * Fills rect with 16 x 16 tiles cut from images[6] at source row 47, then draws the border.
     * Tiles that cross the right or bottom edge are clipped: a 40 px wide rect gets tiles at +0,
     * +16 and +32, the last one 8 px wide, and the one at +48 is skipped.
     */
    public static void drawPanelBackground(Graphics graphics, int[] rect) {
        int color = graphics.getColor();
        int tileWidth = 16;
        int tileHeight = 16;
        int rows = rect[4] / tileHeight + 1;
        int cols = rect[3] / tileWidth + 1;
        graphics.setClip(rect[1], rect[2], rect[3], rect[4]);
        // Without images[6] the method returns with the clip still set to rect and no border
        // drawn.
        if (images[6] == null) {
            return;
        }
        int bottom = rect[2] + rows * tileHeight;
        int right = rect[1] + cols * tileWidth;
        for (int y = rect[2]; y <= bottom; y += tileHeight) {
            for (int x = rect[1]; x <= right; x += tileWidth) {
                int clipWidth = tileWidth;
                int clipHeight = tileHeight;
                if (x + tileWidth > rect[1] + rect[3]) {
                    clipWidth -= x + tileWidth - rect[1] - rect[3];
                }
                if (y + tileHeight > rect[2] + rect[4]) {
                    clipHeight -= y + tileHeight - rect[2] - rect[4];
                }
                if (x <= rect[1] + rect[3] && y <= rect[2] + rect[4]) {
                    graphics.setClip(x, y, clipWidth, clipHeight);
                    graphics.drawImage(images[6], x, y - 47, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        graphics.setColor(5341827);
        graphics.setClip(0, 0, 176, 208);
        drawBorder(graphics, rect);
        graphics.setColor(color);
    }

    /**
     * Pads text on the left with spaces up to width, so "3" at width 4 becomes "   3". Null or
     * empty text becomes width spaces, and longer text is returned unchanged.
     */
    private String padText(String text, int width) {
        if (text == null || text.length() == 0) {
            text = "";
            for (int i = 0; i < width; ++i) {
                text = new StringBuffer().append(text).append(" ").toString();
            }
        }
        int length = text.length();
        if (length < width) {
            for (int i = 0; i < width - length; ++i) {
                text = new StringBuffer().append(" ").append(text).toString();
            }
            return text;
        }
        return text;
    }

    /**
     * Turns every area entry of every layout frame into a screen rect {-1, left, top, width,
     * height} and caches each frame's rects in layoutCache; frames without area entries get no
     * key. The rects keep the order of the area entries within the frame, skipping image entries,
     * and that order gives the indexes the painters use.
     */
    public void buildLayoutTable() {
        layoutCache = new Hashtable();
        Hashtable areaSprites = new Hashtable();
        for (int i = 0; i < spriteTable.length; ++i) {
            // Area rows are those whose first value is below 0; they are keyed by their
            // spriteTable index as a string.
            if (spriteTable[i][0] < 0) {
                areaSprites.put(String.valueOf(i), spriteTable[i]);
            }
        }
        if (areaSprites.size() == 0) {
            return;
        }
        for (int i = 0; i < sceneLayouts.length; ++i) {
            for (int j = 0; j < sceneLayouts[i].length; ++j) {
                for (int k = 0; k < sceneLayouts[i][j].length; ++k) {
                    Vector entries = new Vector();
                    int count = sceneLayouts[i][j][k].length / 3;
                    int entryCount = count == 0 ? 1 : count;
                    for (int entry = 0; entry < entryCount; ++entry) {
                        String key = String.valueOf(sceneLayouts[i][j][k][entry * 3]);
                        if (areaSprites.containsKey(key)) {
                            short[] sprite = (short[]) areaSprites.get(key);
                            short kind = sprite[0];
                            short width = sprite[4];
                            short height = sprite[5];
                            short offsetX = sceneLayouts[i][j][k][entry * 3 + 1];
                            short offsetY = sceneLayouts[i][j][k][entry * 3 + 2];
                            // Offsets are measured from the screen centre: sprite 19 (151 x 157)
                            // at (0, -7) gives left 88 - 75 = 13 and top 104 - 7 - 78 = 19.
                            entries.addElement(new int[]{kind, offsetX - (width >> 1) + 88, offsetY - (height >> 1) + 104, width, height});
                        }
                    }
                    if (entries.size() != 0) {
                        int[][] rects = new int[entries.size()][5];
                        int entryIndex = 0;
                        int index = 0;
                        while (index < rects.length) {
                            rects[index] = (int[]) entries.elementAt(entryIndex);
                            ++index;
                            ++entryIndex;
                        }
                        // Key example: scene 1, layer 2, frame 0 gives 65536 | 512 = 66048, stored
                        // as the string "66048".
                        layoutCache.put(String.valueOf(i << 16 | j << 8 | k), rects);
                    }
                }
            }
        }
    }

    /**
     * Returns the cached rects, or null for a frame with no area entries.
     */
    public int[][] getLayoutRects(int scene, int layer, int frame) {
        return (int[][]) layoutCache.get(String.valueOf(scene << 16 | layer << 8 | frame));
    }

    /**
     * Offset added to a base id when buying. When fixed is true (shop kind 2), it returns 0.
     * Otherwise the last three characters are looked up in GameData.elementLabels and their index is
     * returned; the result is 5 when the text does not end in ')' or nothing matches.
     */
    private int parseElementOffset(String text, boolean fixed) {
        if (fixed) {
            return 0;
        }
        if (!text.endsWith(")")) {
            return 5;
        }
        for (int i = 0; i < GameData.elementLabels.length; ++i) {
            if (GameData.elementLabels[i].equals(text.substring(text.length() - 3))) {
                return i;
            }
        }
        return 5;
    }

    /**
     * battleSkillItems come from table 0 entries 2 to count - 2. battleItems are the ids in stock from
     * GameData.categoryStarts[5] * 5 up to GameData.categoryStarts[6] * 5, in steps of 5.
     */
    private void refreshBattleLists() {
        // The same Vector serves both lists, because vectorToRows empties it after copying.
        Vector rows = new Vector();
        int skillCount = GameData.entryCount(0);
        // Skill rows are {hex id + name, description, " " + GameData.entryMpCost}; the mode-0 list
        // shows the cost after the name.
        for (int i = 2; i < skillCount - 1; ++i) {
            if (GameData.hasEntry(0, i)) {
                Vector row = new Vector();
                row.addElement(new StringBuffer().append(GameData.padNumber(i, 16, 3, '0')).append(GameData.entryName(0, i)).toString());
                row.addElement(GameData.entryDesc(0, i));
                row.addElement(new StringBuffer().append(" ").append(GameData.entryMpCost(0, i)).toString());
                rows.addElement(row);
            }
        }
        battleSkillItems = vectorToRows(rows);
        for (int i = GameData.categoryStarts[5]; i < GameData.categoryStarts[6]; ++i) {
            int itemId = i * 5;
            if (GameData.stockOf(itemId) > 0) {
                Vector row = new Vector();
                row.addElement(new StringBuffer().append(GameData.padNumber(itemId, 16, 3, '0')).append(GameData.itemName(itemId)).toString());
                row.addElement(GameData.itemDesc(itemId));
                row.addElement(new StringBuffer().append(" ").append(GameData.stockOf(itemId)).toString());
                row.addElement(new StringBuffer().append(" ").append(GameData.price(itemId)).toString());
                rows.addElement(row);
            }
        }
        battleItems = vectorToRows(rows);
    }

    /**
     * Fills slots 4 to 12 from the UI resources. An exception stops at the image that failed and
     * leaves that slot and the later ones null.
     */
    public static void loadImages(Image[] array) throws Exception {
        array[4] = Image.createImage("/UIres/cursor.png");
        array[5] = Image.createImage("/UIres/touxiang.png");
        array[6] = Image.createImage("/UIres/ui.png");
        array[7] = Image.createImage("/UIres/zhandouiui.png");
        array[8] = Image.createImage("/UIres/BK1.png");
        array[9] = Image.createImage("/UIres/BK2.png");
        array[10] = Image.createImage("/UIres/BK3.png");
        array[11] = Image.createImage("/UIres/BK4.png");
        array[12] = Image.createImage("/UIres/BK5.png");
    }

    /**
     * Row count of the cursor's current page: the last page has cursor[4] rows, and every other
     * page has cursor[3].
     */
    public byte rowsOnPage(byte[] cursor) {
        return cursor[1] == cursor[2] - 1 ? cursor[4] : cursor[3];
    }

    /**
     * Flat list index, page * pageSize + row, cast to byte so that values above 127 wrap to
     * negative. Page 2 row 1 with pages of 2 is index 5.
     */
    public byte currentIndex(byte[] cursor) {
        return (byte) (cursor[1] * cursor[3] + cursor[0]);
    }

    /**
     * Rebuilds the header, the stat lines and every bag list from GameData. Rows are {hex id +
     * name, description, " count", " price"}; the leading spaces let drawLabelAndNumbers separate
     * the numbers.
     */
    private void refreshListData() {
        Vector vector = new Vector();
        Vector armorRows = new Vector();
        Vector shoeRows = new Vector();
        Vector medicineRows = new Vector();
        Vector propRows = new Vector();
        Vector ringRows = new Vector();
        Vector amuletRows = new Vector();
        statHeaderTexts = new String[3];
        statHeaderTexts[0] = statLabels[0];
        // Header and stat lines: stats[2] after statLabels[1], then stats[11]/stats[17],
        // stats[5]/stats[7], stats[6]/stats[8], stats[9], stats[10], stats[4] and stats[25].
        statHeaderTexts[1] = new StringBuffer().append(statLabels[1]).append(hero.stats[2]).toString();
        statHeaderTexts[2] = new StringBuffer().append(statLabels[2]).append(hero.stats[11]).append("/").append(hero.stats[17]).toString();
        vector.addElement(new StringBuffer().append(statLabels[3]).append(hero.stats[5]).append("/").append(hero.stats[7]).toString());
        vector.addElement(new StringBuffer().append(statLabels[4]).append(hero.stats[6]).append("/").append(hero.stats[8]).toString());
        vector.addElement(new StringBuffer().append(statLabels[5]).append(hero.stats[9]).toString());
        vector.addElement(new StringBuffer().append(statLabels[6]).append(hero.stats[10]).toString());
        vector.addElement(new StringBuffer().append(statLabels[7]).append(hero.stats[4]).toString());
        vector.addElement(new StringBuffer().append(statLabels[8]).append(hero.stats[25]).toString());
        statListTexts = vectorToArray(vector);
        vector.removeAllElements();
        // The money label is split after its third character, so the amount sits between the two
        // halves with a space in front of it.
        moneyText = new StringBuffer().append("金钱:(文)".substring(0, 3)).append(" ").append(hero.stats[12]).append("金钱:(文)".substring(3)).toString();
        weaponSlotText = new StringBuffer().append(equipSlotNames[0]).append(":").append(GameData.itemName(hero.stats[18])).append(GameData.itemSuffix(hero.stats[18])).toString();
        armorSlotText = new StringBuffer().append(equipSlotNames[1]).append(":").append(GameData.itemName(hero.stats[19])).append(GameData.itemSuffix(hero.stats[19])).toString();
        shoeSlotText = new StringBuffer().append(equipSlotNames[2]).append(":").append(GameData.itemName(hero.stats[20])).append(GameData.itemSuffix(hero.stats[20])).toString();
        ringSlotText = new StringBuffer().append(equipSlotNames[3]).append(":").append(GameData.itemName(hero.stats[21])).append(GameData.itemSuffix(hero.stats[21])).toString();
        amuletSlotText = new StringBuffer().append(equipSlotNames[4]).append(":").append(GameData.itemName(hero.stats[22])).append(GameData.itemSuffix(hero.stats[22])).toString();
        for (int i = 0; i < GameData.itemCounts.length; ++i) {
            if (GameData.stockOf(i) > 0) {
                Vector row = new Vector();
                row.addElement(new StringBuffer().append(GameData.padNumber(i, 16, 3, '0')).append(GameData.itemName(i)).append(GameData.itemSuffix(i)).toString());
                row.addElement(GameData.itemDesc(i));
                // The copy being worn is left out: an item with a stock of 1 that is worn is not
                // listed at all, and otherwise the count shown is one less.
                if (i != hero.stats[18] && i != hero.stats[19] && i != hero.stats[20] && i != hero.stats[21] && i != hero.stats[22]) {
                    row.addElement(new StringBuffer().append(" ").append(GameData.stockOf(i)).toString());
                } else {
                    // the worn piece itself is not listed
                    if (GameData.stockOf(i) == 1) {
                        continue;
                    }
                    row.addElement(new StringBuffer().append(" ").append(GameData.stockOf(i) - 1).toString());
                }
                row.addElement(new StringBuffer().append(" ").append(GameData.price(i)).toString());
                // Categories 0 to 4 fill the five slot lists. Category 5 goes to the medicine
                // list; category 6 goes to props when its required level is -1 and to the medicine
                // list otherwise. Items in none of these categories are left out.
                if (GameData.isInCategory((byte) 0, i)) {
                    vector.addElement(row);
                } else if (GameData.isInCategory((byte) 1, i)) {
                    armorRows.addElement(row);
                } else if (GameData.isInCategory((byte) 2, i)) {
                    shoeRows.addElement(row);
                } else if (GameData.isInCategory((byte) 3, i)) {
                    ringRows.addElement(row);
                } else if (GameData.isInCategory((byte) 4, i)) {
                    amuletRows.addElement(row);
                } else if (!GameData.isInCategory((byte) 5, i) && (!GameData.isInCategory((byte) 6, i) || GameData.requiredLevel(i) == -1)) {
                    if (GameData.isInCategory((byte) 6, i)) {
                        propRows.addElement(row);
                    }
                } else {
                    medicineRows.addElement(row);
                }
            }
        }
        weaponItems = vectorToRows(vector);
        armorItems = vectorToRows(armorRows);
        shoeItems = vectorToRows(shoeRows);
        medicineItems = vectorToRows(medicineRows);
        propItems = vectorToRows(propRows);
        ringItems = vectorToRows(ringRows);
        amuletItems = vectorToRows(amuletRows);
        int skillCount = GameData.entryCount(0);
        for (int j = 2; j < skillCount - 1; ++j) {
            if (GameData.hasEntry(0, j)) {
                Vector row = new Vector();
                row.addElement(new StringBuffer().append(GameData.padNumber(j, 16, 3, '0')).append(GameData.entryName(0, j)).toString());
                row.addElement(GameData.entryDesc(0, j));
                row.addElement(new StringBuffer().append(" ").append(GameData.entryLevel(0, j)).toString());
                // Skill rows are {hex id + name, description, " " + level, " current/max"}, as
                // drawItemList mode 2 reads them.
                row.addElement(new StringBuffer().append(" ").append(GameData.entryCurrent(0, j)).append("/").append(GameData.entryMax(0, j)).toString());
                vector.addElement(row);
            }
        }
        skillItems = vectorToRows(vector);
        Vector tasks = new Vector();
        for (int i = 0; i < hero.questIds.size(); ++i) {
            // hero.questIds holds decimal strings.
            int questId = Integer.parseInt((String) hero.questIds.elementAt(i));
            Vector row = new Vector();
            row.addElement(new StringBuffer().append(GameData.padNumber(questId, 16, 3, '0')).append(GameData.questName(questId)).append(getMainLineTag(questId)).toString());
            row.addElement(GameData.questDesc(questId));
            tasks.addElement(row);
        }
        taskItems = vectorToRows(tasks);
        // The summary lines are rebuilt only after equipping, using an item or opening the menu,
        // so the comparison values written by compareWithWorn survive ordinary refreshes.
        if (refreshPending) {
            buildStatText();
            refreshPending = false;
        }
    }

    /**
     * Shop entries are base ids: the list value times 5. Outside shop kind 2, a random offset from
     * 0 to 4 picks the label appended to the name, and buying adds the offset read back by
     * parseElementOffset. The list is rebuilt with new offsets every time a shop opens.
     */
    private void buildBuyList() {
        Vector rows = new Vector();
        for (int i = 0; i < GameData.shopLists[shopKind].length; ++i) {
            int baseId = GameData.shopLists[shopKind][i] * 5;
            int element = shopKind == 2 ? 0 : Math.abs(Fighter.random.nextInt()) % 5;
            Vector row = new Vector();
            row.addElement(new StringBuffer().append(GameData.padNumber(baseId, 16, 3, '0')).append(GameData.itemName(baseId)).append((shopKind == 2) ? "" : GameData.elementLabel(element)).toString());
            row.addElement(GameData.itemDesc(baseId));
            row.addElement(new StringBuffer().append(" ").append(GameData.price(baseId)).toString());
            rows.addElement(row);
        }
        buyItems = vectorToRows(rows);
    }

    /**
     * Builds the sell and smelt lists and the shop money text. Items with a required level of -1
     * are not offered for sale, and the worn copy is left out as in refreshListData. Smelt rows
     * are category 6 items with a required level other than -1, with an empty description and the
     * whole stock count.
     */
    public void refreshShopLists() {
        Vector sellRows = new Vector();
        Vector smeltRows = new Vector();
        for (int i = 0; i < GameData.itemCounts.length; ++i) {
            if (GameData.stockOf(i) > 0) {
                if (GameData.requiredLevel(i) != -1) {
                    Vector sellRow = new Vector();
                    sellRow.addElement(new StringBuffer().append(GameData.padNumber(i, 16, 3, '0')).append(GameData.itemName(i)).append(GameData.itemSuffix(i)).toString());
                    sellRow.addElement(GameData.itemDesc(i));
                    if (i != hero.stats[18] && i != hero.stats[19] && i != hero.stats[20] && i != hero.stats[21] && i != hero.stats[22]) {
                        sellRow.addElement(new StringBuffer().append(" ").append(GameData.stockOf(i)).toString());
                    } else {
                        if (GameData.stockOf(i) == 1) {
                            continue;
                        }
                        sellRow.addElement(new StringBuffer().append(" ").append(GameData.stockOf(i) - 1).toString());
                    }
                    sellRows.addElement(sellRow);
                }
                if (GameData.isInCategory((byte) 6, i) && GameData.requiredLevel(i) != -1) {
                    Vector smeltRow = new Vector();
                    smeltRow.addElement(new StringBuffer().append(GameData.padNumber(i, 16, 3, '0')).append(GameData.itemName(i)).append(GameData.itemSuffix(i)).toString());
                    smeltRow.addElement("");
                    smeltRow.addElement(new StringBuffer().append(" ").append(GameData.stockOf(i)).toString());
                    smeltRows.addElement(smeltRow);
                }
            }
        }
        sellItems = vectorToRows(sellRows);
        smeltItems = vectorToRows(smeltRows);
        // In the shop the money text is the bare amount, which paintShop draws with drawString
        // rather than drawLabelAndNumbers.
        moneyText = new StringBuffer().append("").append(hero.stats[12]).toString();
    }

    public String[] vectorToArray(Vector vector) {
        String[] a = new String[vector.size()];
        for (int i = 0; i < a.length; ++i) {
            a[i] = (String) vector.elementAt(i);
        }
        return a;
    }

    /**
     * Turns a Vector of row Vectors into String rows, then empties the outer Vector so callers can
     * reuse it.
     */
    public String[][] vectorToRows(Vector vector) {
        String[][] a = new String[vector.size()][];
        for (int i = 0; i < a.length; ++i) {
            a[i] = vectorToArray((Vector) vector.elementAt(i));
        }
        vector.removeAllElements();
        return a;
    }

    /**
     * Shop cursors: three tabs, six buy rows per page, five sell and smelt rows per page, and six
     * smelt slot entries. setScreenMode and refreshPage fit the lists later.
     */
    private void initShopCursors() {
        shopModeCursor = new byte[3];
        setCursorRange(shopModeCursor, 3, 0);
        shopItemCursor = new byte[5];
        initCursor(shopItemCursor, 0, 6);
        sellCursor = new byte[5];
        initCursor(sellCursor, 0, 5);
        smeltCursor = new byte[5];
        initCursor(smeltCursor, 0, 5);
        smeltSlotCursor = new byte[3];
        setCursorRange(smeltSlotCursor, 6, 0);
    }

    /**
     * Recreates every cursor with zero entries; the list sizes come from the next refreshPage.
     */
    public void reset() {
        initMenuCursors();
        initShopCursors();
        initBattleCursors();
    }

    /**
     * Five commands in the battle row; the skill and item lists show three rows per page.
     */
    private void initBattleCursors() {
        battleCommandCursor = new byte[3];
        setCursorRange(battleCommandCursor, 5, 0);
        battleSkillCursor = new byte[5];
        initCursor(battleSkillCursor, 0, 3);
        battleItemCursor = new byte[5];
        initCursor(battleItemCursor, 0, 3);
    }

    /**
     * Puts a paged cursor on page 0 row 0 for count entries. 7 entries in pages of 2 give 4 pages,
     * the last with 1 row; 6 entries give 3 pages, the last with 2 rows; 0 entries give 0 pages.
     */
    public void initCursor(byte[] cursor, int count, int pageSize) {
        cursor[0] = 0;
        cursor[1] = 0;
        byte pages = (byte) (count / pageSize);
        if (count % pageSize != 0) {
            ++pages;
        }
        cursor[2] = pages;
        cursor[3] = (byte) pageSize;
        byte lastPage = (byte) (count % pageSize);
        if (count != 0 && count % pageSize == 0) {
            lastPage = cursor[3];
        }
        cursor[4] = lastPage;
    }

    /**
     * Fixed-count cursor: index 0, count entries, and orientation 0 for left/right or 1 for
     * up/down.
     */
    public void setCursorRange(byte[] cursor, int count, int orientation) {
        cursor[0] = 0;
        cursor[1] = (byte) count;
        cursor[2] = (byte) orientation;
    }

    private void initMenuCursors() {
        selectorCursor = new byte[3];
        setCursorRange(selectorCursor, 7, 1);
        equipTabCursor = new byte[3];
        setCursorRange(equipTabCursor, 5, 0);
        weaponCursor = new byte[5];
        initCursor(weaponCursor, 0, 2);
        armorCursor = new byte[5];
        initCursor(armorCursor, 0, 2);
        shoeCursor = new byte[5];
        initCursor(shoeCursor, 0, 2);
        ringCursor = new byte[5];
        initCursor(ringCursor, 0, 2);
        amuletCursor = new byte[5];
        initCursor(amuletCursor, 0, 2);

        bagTabCursor = new byte[3];
        setCursorRange(bagTabCursor, 2, 0);
        medicineCursor = new byte[5];
        initCursor(medicineCursor, 0, 4);
        propCursor = new byte[5];
        initCursor(propCursor, 0, 4);
        skillTabCursor = new byte[3];
        setCursorRange(skillTabCursor, 1, 0);
        skillCursor = new byte[5];
        initCursor(skillCursor, 0, 3);

        mapCursor = new byte[3];
        setCursorRange(mapCursor, mapTabIds.length, 0);

        taskListCursor = new byte[5];
        initCursor(taskListCursor, 0, 8);

        saveSlotCursor = new byte[3];
        // Save slots and options move with up/down; the sound and vibration toggles move with
        // left/right.
        setCursorRange(saveSlotCursor, 2, 1);

        optionCursor = new byte[3];
        setCursorRange(optionCursor, 3, 1);

        soundOption = new byte[3];
        setCursorRange(soundOption, 2, 0);

        vibrationOption = new byte[3];
        setCursorRange(vibrationOption, 2, 0);
    }

    /**
     * Task ids 8, 9, 10, 11, 12, 13, 16 and 18 get this suffix after their list name, and
     * drawItemList colours those rows.
     */
    private String getMainLineTag(int taskId) {
        if (taskId != 8 && taskId != 9 && taskId != 10 && taskId != 11
                && taskId != 12 && taskId != 13 && taskId != 16 && taskId != 18) {
            return "";
        }
        return "-主线";
    }

    /**
     * A failure inside loadImages is swallowed, and slots not loaded stay null.
     */
    public void loadAllImages() {
        images = new Image[13];
        try {
            loadImages(images);
        } catch (Exception ex) {
        }
    }

    /**
     * Painting needs both images and layoutCache, and the key handlers need the cursors that reset
     * creates.
     */
    public void init() {
        loadAllImages();
        buildLayoutTable();
        reset();
    }

    /**
     * Ends a smelt. When GameData flag 70 is set, the power of the five stones is summed per
     * element (GameData.elementOf), and the element with the highest total wins. Item ids 0 to 4
     * are then set to 0 and the winner's id to 1, and bestPower / 20 * 5 is added to
     * GameData.bonusStats[1] and passed to hero.equipItem. Otherwise the smelt fails. In both
     * cases the slots are cleared without returning their stones.
     */
    private void finishSmelt() {
        if (GameData.isFlagSet(70)) {
            int[] defense = new int[5];
            int[] power = new int[5];
            for (int i = 0; i < power.length; ++i) {
                power[i] = 0;
                defense[i] = 0;
            }
            for (int j = 0; j < smeltSlots.length; ++j) {
                power[GameData.elementOf(smeltSlots[j])] += GameData.powerOf(smeltSlots[j]);
                defense[GameData.elementOf(smeltSlots[j])] += GameData.defenseOf(smeltSlots[j]);
            }
            int bestElement = 0;
            int bestPower = power[0];
            // Strict > keeps the first of equal totals: {30, 45, 0, 45, 10} picks element 1, and
            // the bonus is 45 / 20 * 5 = 10.
            for (int k = 1; k < power.length; ++k) {
                if (power[k] > bestPower) {
                    bestPower = power[k];
                    bestElement = k;
                }
            }
            for (int l = 0; l < 5; ++l) {
                GameData.itemCounts[l] = 0;
            }
            GameData.itemCounts[bestElement] = 1;
            GameData.bonusStats[1] += bestPower / 20 * 5;
            smeltSucceeded = true;
            hero.equipItem(bestElement, true, bestPower / 20 * 5);
        } else {
            smeltFailed = true;
        }
        smeltSelecting = true;
        for (int i = 0; i < smeltSlots.length; ++i) {
            smeltSlots[i] = -1;
        }
    }

    /**
     * Sets the shared font, then, except in battle mode, clears the screen and draws the frame,
     * and finally hands over to the mode's painter.
     */
    public void paint(Graphics g) {
        g.setFont(Renderable.font);
        if (screenMode != 102) {
            g.setColor(606788);
            g.fillRect(0, 0, 176, 208);
            drawScreenFrame(g);
        }
        switch (screenMode) {
            case 100:
                paintMenu(g);
                break;
            case 101:
                paintShop(g);
                break;
            case 102:
                paintBattle(g);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the selector while menuState is 10, otherwise the page of subTab with any open prompt
     * on top. The equipment, bag and skill pages read the lists and lines that refreshListData
     * built.
     */
    private void paintMenu(Graphics graphics) throws NullPointerException {
        int color = graphics.getColor();
        // Selector page, scene 1 layer 0: rect 1 is a panel, 2 the portrait, 3 the header texts, 4
        // the stat lines (in two columns 63 px apart from the third line on), 5 the money and 6
        // the tab list.
        if (menuState == 10) {
            drawSprites(graphics, 1, 0, 0);
            int[][] layoutRects = getLayoutRects(1, 0, 0);
            drawPanelBackground(graphics, layoutRects[1]);
            graphics.setColor(404268);
            graphics.drawString(statHeaderTexts[0], layoutRects[3][1] + (layoutRects[3][1] >> 1), layoutRects[3][2], Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(statHeaderTexts[1], layoutRects[3][1], layoutRects[3][2] + 16, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(statHeaderTexts[2], layoutRects[3][1] - 42 + 9, layoutRects[3][2] + 32 + 16 - 5, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(statListTexts[0], layoutRects[4][1] + 1, layoutRects[4][2], Graphics.TOP | Graphics.LEFT);
            graphics.drawString(statListTexts[1], layoutRects[4][1] + 1, layoutRects[4][2] + 16, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(statListTexts[2], layoutRects[4][1] + 1, layoutRects[4][2] + 32, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(statListTexts[3], layoutRects[4][1] + 1 + 63, layoutRects[4][2] + 32, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(statListTexts[4], layoutRects[4][1] + 1, layoutRects[4][2] + 48, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(statListTexts[5], layoutRects[4][1] + 1 + 63, layoutRects[4][2] + 48, Graphics.TOP | Graphics.LEFT);
            drawPanelBackground(graphics, layoutRects[5]);
            drawLabelAndNumbers(graphics, moneyText, layoutRects[5][1] + 2, layoutRects[5][2] + 4, layoutRects[5][1] + layoutRects[5][3] - 4);
            drawPanelBackground(graphics, layoutRects[6]);
            drawOptionList(graphics, selectorCursor, layoutRects[6], menuTabNames, 0);
            drawPortrait(graphics, layoutRects[2]);
            return;
        }
        graphics.setColor(404268);
        switch (subTab) {
            case 0: {
                // Equipment page, scene 1 layer 1: rect 0 is the panel, 1 the portrait, 2 the slot
                // text and summary lines, 3 the slot tabs, 4 the list and 5 the description.
                int[][] layoutRects = getLayoutRects(1, 1, 0);
                drawSprites(graphics, 1, 1, 0);
                drawPanelBackground(graphics, layoutRects[0]);
                // itemDescText is reset on each frame, so an empty list shows the placeholder
                // description.
                itemDescText = "";
                switch (equipTabCursor[0]) {
                    case 0:
                        graphics.drawString(weaponSlotText, layoutRects[2][1], layoutRects[2][2], Graphics.TOP | Graphics.LEFT);
                        drawItemList(graphics, weaponCursor, layoutRects[4], weaponItems, 0);
                        if (weaponItems.length != 0) {
                            itemDescText = GameData.itemDesc(parseHexPrefix(weaponItems[currentIndex(weaponCursor)][0]));
                        }
                        break;
                    case 1:
                        graphics.drawString(armorSlotText, layoutRects[2][1] - 8, layoutRects[2][2], Graphics.TOP | Graphics.LEFT);
                        drawItemList(graphics, armorCursor, layoutRects[4], armorItems, 0);
                        if (armorItems.length != 0) {
                            itemDescText = GameData.itemDesc(parseHexPrefix(armorItems[currentIndex(armorCursor)][0]));
                        }
                        break;
                    case 2:
                        graphics.drawString(shoeSlotText, layoutRects[2][1], layoutRects[2][2], Graphics.TOP | Graphics.LEFT);
                        drawItemList(graphics, shoeCursor, layoutRects[4], shoeItems, 0);
                        if (shoeItems.length != 0) {
                            itemDescText = GameData.itemDesc(parseHexPrefix(shoeItems[currentIndex(shoeCursor)][0]));
                        }
                        break;
                    case 3:
                        graphics.drawString(ringSlotText, layoutRects[2][1], layoutRects[2][2], Graphics.TOP | Graphics.LEFT);
                        drawItemList(graphics, ringCursor, layoutRects[4], ringItems, 0);
                        if (ringItems.length != 0) {
                            itemDescText = GameData.itemDesc(parseHexPrefix(ringItems[currentIndex(ringCursor)][0]));
                        }
                        break;
                    case 4:
                        graphics.drawString(amuletSlotText, layoutRects[2][1], layoutRects[2][2], Graphics.TOP | Graphics.LEFT);
                        drawItemList(graphics, amuletCursor, layoutRects[4], amuletItems, 0);
                        if (amuletItems.length != 0) {
                            itemDescText = GameData.itemDesc(parseHexPrefix(amuletItems[currentIndex(amuletCursor)][0]));
                        }
                        break;
                    default:
                        break;
                }
                for (int i = 0; i < statSummary.length - 2; ++i) {
                    drawLabelAndNumbers(graphics, statSummary[i], layoutRects[2][1], layoutRects[2][2] + 16 * (i + 1), layoutRects[2][1] + layoutRects[2][3]);
                    if (statChangeFlags[i] != 0) {
                        drawSpriteFrame(graphics, new int[]{0, layoutRects[2][1] + layoutRects[2][3], layoutRects[2][2] + 16 * (i + 1), 7, 11}, 0, 0,
                                statChangeFlags[i] == 1 ? 7 : 8);
                    }
                }
                graphics.drawString(statSummary[3], layoutRects[2][1] - 14 - 10, layoutRects[2][2] + 64, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(statSummary[4], layoutRects[0][1] + layoutRects[0][3], layoutRects[2][2] + 64, Graphics.TOP | Graphics.RIGHT);
                drawOptionList(graphics, equipTabCursor, layoutRects[3], equipSlotNames, 1);
                drawPortrait(graphics, layoutRects[1]);
                drawDescription(graphics, layoutRects[5], itemDescText);
                if (useConfirmPending) {
                    drawDialog(graphics, "穿此装备吗？", 88, 104);
                }
                if (levelInsufficient) {
                    drawDialog(graphics, "等级不够！", 88, 104);
                }
                if (unequipConfirmPending) {
                    drawDialog(graphics, unequipPrompts[equipTabCursor[0]], 88, 104);
                }
                break;
            }
            case 1: {
                int[][] layoutRects = getLayoutRects(1, 2, 0);
                drawSprites(graphics, 1, 2, 0);
                drawPanelBackground(graphics, layoutRects[0]);
                drawTextList(graphics, layoutRects[2], statusLines);
                if (bagTabCursor[0] == 0) {
                    // statusLines has three entries, so only the first two can carry a mark.
                    for (int i = 0; i < statusLines.length - 1; ++i) {
                        if (statusChangeFlags[i] != 0) {
                            drawSpriteFrame(graphics, new int[]{0, layoutRects[2][1] + layoutRects[2][3], layoutRects[2][2] + 16 * i, 7, 11}, 0, 0,
                                    statusChangeFlags[i] == 1 ? 7 : 8);
                        }
                    }
                }
                drawOptionList(graphics, bagTabCursor, layoutRects[3], bagTabNames, 1);
                itemDescText = "";
                switch (bagTabCursor[0]) {
                    case 0:
                        drawItemList(graphics, medicineCursor, layoutRects[4], medicineItems, 0);
                        if (medicineItems.length != 0) {
                            itemDescText = GameData.itemDesc(parseHexPrefix(medicineItems[currentIndex(medicineCursor)][0]));
                        }
                        break;
                    case 1:
                        drawItemList(graphics, propCursor, layoutRects[4], propItems, 0);
                        if (propItems.length != 0) {
                            itemDescText = GameData.itemDesc(parseHexPrefix(propItems[currentIndex(propCursor)][0]));
                        }
                        break;
                    default:
                        break;
                }
                drawPortrait(graphics, layoutRects[1]);
                drawDescription(graphics, layoutRects[5], itemDescText);
                if (useConfirmPending) {
                    drawDialog(graphics, "吃药吗？", 88, 104);
                }
                break;
            }
            case 2: {
                int[][] layoutRects = getLayoutRects(1, 3, 0);
                drawSprites(graphics, 1, 3, 0);
                drawPanelBackground(graphics, layoutRects[0]);
                drawTextList(graphics, layoutRects[2], statusLines);
                drawOptionList(graphics, skillTabCursor, layoutRects[3], skillTabNames, 1);
                drawItemList(graphics, skillCursor, layoutRects[4], skillItems, 2);
                itemDescText = "";
                if (skillItems.length != 0) {
                    itemDescText = GameData.entryDesc(0, parseHexPrefix(skillItems[currentIndex(skillCursor)][0]));
                }
                drawDescription(graphics, layoutRects[5], itemDescText);
                drawPortrait(graphics, layoutRects[1]);
                break;
            }
            case 3: {
                int[][] layoutRects = getLayoutRects(1, 4, 0);
                drawSprites(graphics, 1, 4, 0);
                drawPanelBackground(graphics, layoutRects[1]);
                // pulsing marker on the current map position
                graphics.setColor(65280);
                // mapPoints is indexed by the current map for the pulse, and through
                // mapTabIds for the map under the cursor.
                graphics.drawRect(mapPoints[TileMap.mapId][0] - 1, mapPoints[TileMap.mapId][1] - 1, 2, 2);
                // Two rings, of radius pulseRadius and half that, around the current map's point;
                // pulseRadius advances after drawing.
                graphics.drawArc(mapPoints[TileMap.mapId][0] - pulseRadius,
                        mapPoints[TileMap.mapId][1] - pulseRadius,
                        2 * pulseRadius, 2 * pulseRadius, 0, 360);
                graphics.drawArc(mapPoints[TileMap.mapId][0] - pulseRadius / 2,
                        mapPoints[TileMap.mapId][1] - pulseRadius / 2,
                        pulseRadius, pulseRadius,
                        0, 360);
                pulseRadius = (pulseRadius + 2) % 15;

                // The cursor marker ends 5 px left of the point of the map under mapCursor, and
                // that map's name is drawn in the panel.
                drawCursorMarker(graphics, mapPoints[mapTabIds[mapCursor[0]]][0] - 5, mapPoints[mapTabIds[mapCursor[0]]][1]);
                graphics.setColor(404268);
                graphics.drawString(GameData.placeNames[mapTabIds[mapCursor[0]]], layoutRects[1][1], layoutRects[1][2] + 4, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 4: {
                int[][] layoutRects = getLayoutRects(1, 5, 0);
                drawSprites(graphics, 1, 5, 0);
                GameData.drawOutlinedText(graphics, "任务列表:", layoutRects[3][1], layoutRects[3][2] + 3, Graphics.TOP | Graphics.LEFT, 0, 16777215);
                // Task page: a mode-1 list. The detail box shows column 1 of the selected task in
                // white, with the first 8 characters on one line and all the rest on the next,
                // without further wrapping.
                drawItemList(graphics, taskListCursor, layoutRects[1], taskItems, 1);
                if (taskDetailOpen) {
                    GameData.fillColorRect(graphics, layoutRects[2][1], layoutRects[2][2], layoutRects[2][3], layoutRects[2][4], -1610005948);
                    GameData.drawOutlinedText(graphics, "任务说明", 88, 73, Graphics.TOP | Graphics.HCENTER, 8947848, 16777215);
                    graphics.setColor(16777215);
                    String data = taskItems[currentIndex(taskListCursor)][1];
                    if (data.length() > 8) {
                        graphics.drawString(data.substring(0, 8), 25, 93, 0);
                        graphics.drawString(data.substring(8), 25, 113, 0);
                    } else {
                        graphics.drawString(data, 25, 93, 0);
                    }
                    graphics.setColor(16776960);
                    graphics.drawRect(layoutRects[2][1], layoutRects[2][2], layoutRects[2][3], layoutRects[2][4]);
                    graphics.setColor(0);
                    graphics.drawRect(layoutRects[2][1] + 1, layoutRects[2][2] + 1, layoutRects[2][3] - 2, layoutRects[2][4] - 2);
                }
                break;
            }
            case 5: {
                int[][] layoutRects = getLayoutRects(1, 6, 0);
                drawSprites(graphics, 1, 6, 0);
                for (int i = 0; i < 2; ++i) {
                    // Slot i uses rects i * 4 + 1 (panel), + 1 (label) and + 3 (info): 1, 2 and 4
                    // for slot 0, and 5, 6 and 8 for slot 1. The unselected slot is shifted 15 px
                    // right, and the selected one gets a double highlight outline.
                    int panel = i * 4 + 1;
                    int shiftX;
                    if (i != saveSlotCursor[0]) {
                        shiftX = 15;
                    } else {
                        shiftX = 0;
                    }
                    drawPanelBackground(graphics, new int[]{0, layoutRects[panel][1] + shiftX, layoutRects[panel][2], layoutRects[panel][3], layoutRects[panel][4]});
                    if (i == saveSlotCursor[0]) {
                        graphics.setColor(16697626);
                        graphics.drawRect(layoutRects[panel][1] + shiftX + 1, layoutRects[panel][2] + 1, layoutRects[panel][3] - 2, layoutRects[panel][4] - 2);
                        graphics.drawRect(layoutRects[panel][1] + shiftX + 2, layoutRects[panel][2] + 2, layoutRects[panel][3] - 4, layoutRects[panel][4] - 4);
                    }
                    // The two-character slot label is drawn with one character above the other, 16
                    // px apart.
                    GameData.drawOutlinedText(graphics, memorySlotLabels[i].substring(0, 1), layoutRects[panel + 1][1] + shiftX, layoutRects[panel + 1][2], Graphics.TOP | Graphics.LEFT, 0, 16777215);
                    GameData.drawOutlinedText(graphics, memorySlotLabels[i].substring(1, 2), layoutRects[panel + 1][1] + shiftX, layoutRects[panel + 1][2] + 16, Graphics.TOP | Graphics.LEFT, 0, 16777215);
                    if (slotHasSave[i]) {
                        graphics.setColor(404268);
                        graphics.drawString(saveSlotInfo[i][0], layoutRects[panel + 3][1] + shiftX + (layoutRects[panel + 3][3] >> 2) + 14, layoutRects[panel + 3][2], Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString(saveSlotInfo[i][1], layoutRects[panel + 3][1] + shiftX - 14, layoutRects[panel + 3][2] + 16, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(saveSlotInfo[i][2], layoutRects[panel + 3][1] + shiftX - 14, layoutRects[panel + 3][2] + 32, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (overwriteConfirmPending) {
                    drawDialog(graphics, saveConfirmTexts[0], 88, 104);
                }
                if (saveNewConfirmPending) {
                    drawDialog(graphics, saveConfirmTexts[1], 88, 104);
                }
                if (loadConfirmPending) {
                    drawDialog(graphics, "读取记录吗？", 88, 104);
                }
                if (loadingFlag) {
                    drawDialog(graphics, saveLoadStatusTexts[1], 88, 104);
                }
                if (savingFlag) {
                    drawDialog(graphics, saveLoadStatusTexts[0], 88, 104);
                }
                if (noRecordPending) {
                    drawDialog(graphics, "无记录！", 88, 104);
                }
                break;
            }
            case 6: {
                int[][] layoutRects = getLayoutRects(1, 7, 0);
                drawSprites(graphics, 1, 7, 0);
                graphics.setColor(16777215);
                graphics.drawString(optionNames[0], layoutRects[1][1], layoutRects[1][2], Graphics.TOP | Graphics.LEFT);
                if (optionCursor[0] == 0 && upDownPressed) {
                    drawCursorMarker(graphics, layoutRects[1][1], layoutRects[1][2] + 8);
                }
                graphics.drawString(optionNames[1], layoutRects[2][1], layoutRects[2][2], Graphics.TOP | Graphics.LEFT);
                if (optionCursor[0] == 1 && upDownPressed) {
                    drawCursorMarker(graphics, layoutRects[2][1], layoutRects[2][2] + 8);
                }
                // The quit entry is drawn only when the tab was not opened alone.
                if (!openedFromTitle) {
                    graphics.setColor(5341827);
                    graphics.drawRect(layoutRects[3][1] - 3, layoutRects[3][2], layoutRects[3][3] + 6, layoutRects[3][4]);
                    graphics.setColor(16777215);
                    graphics.drawString(optionNames[2], layoutRects[3][1] + 2, layoutRects[3][2] + 2, Graphics.TOP | Graphics.LEFT);
                    if (optionCursor[0] == 2) {
                        drawCursorMarker(graphics, layoutRects[3][1] + 2, layoutRects[3][2] + 2 + 8);
                    }
                }
                int toggleWidth = 30;
                for (int i = 0; i < 2; ++i) {
                    // The panel behind a toggle sits under the left box when the setting is on,
                    // and under the right box, 42 px further right, when it is off. The marker
                    // shows the cursor's choice, which can differ until it is confirmed.
                    if (i == 0 && soundEnabled || i == 1 && vibrationEnabled) {
                        drawPanelBackground(graphics, new int[]{0, layoutRects[4 + i][1], layoutRects[4 + i][2], toggleWidth + 1, layoutRects[4 + i][4] + 1});
                    } else {
                        drawPanelBackground(graphics, new int[]{0, layoutRects[4 + i][1] + 42, layoutRects[4 + i][2], toggleWidth + 1, layoutRects[4 + i][4] + 1});
                    }
                    graphics.setColor(5341827);
                    graphics.drawRect(layoutRects[4 + i][1], layoutRects[4 + i][2], toggleWidth, layoutRects[4 + i][4]);
                    graphics.drawRect(layoutRects[4 + i][1] + 42, layoutRects[4 + i][2], toggleWidth, layoutRects[4 + i][4]);
                    graphics.setColor(404268);
                    graphics.drawString(toggleNames[0], layoutRects[4 + i][1] + 1, layoutRects[4 + i][2] + 1, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(toggleNames[1], layoutRects[4 + i][1] + 42 + 1, layoutRects[4 + i][2] + 1, Graphics.TOP | Graphics.LEFT);
                    if (optionCursor[0] == 0 && i == 0 && !upDownPressed) {
                        if (soundOption[0] == 0) {
                            drawCursorMarker(graphics, layoutRects[4 + i][1] + 1, layoutRects[4 + i][2] + 1 + 8);
                        } else {
                            drawCursorMarker(graphics, layoutRects[4 + i][1] + 42 + 1, layoutRects[4 + i][2] + 1 + 8);
                        }
                    }
                    if (optionCursor[0] == 1 && i == 1 && !upDownPressed) {
                        if (vibrationOption[0] == 0) {
                            drawCursorMarker(graphics, layoutRects[4 + i][1] + 1, layoutRects[4 + i][2] + 1 + 8);
                        } else {
                            drawCursorMarker(graphics, layoutRects[4 + i][1] + 42 + 1, layoutRects[4 + i][2] + 1 + 8);
                        }
                    }
                }
                if (confirmingQuit) {
                    drawDialog(graphics, quitPrompt, 88, 104);
                }
                break;
            }
            default:
                break;
        }
        graphics.setColor(color);
    }

    /**
     * Battle mode: status bars from scene 3 layer 0, the code row while a code is active, then
     * either the command row (frame = selected command) or the open list.
     */
    private void paintBattle(Graphics graphics) {
        int[][] layoutRects = getLayoutRects(3, 0, 0);
        drawSprites(graphics, 3, 0, 0);
        drawStatBars(graphics, layoutRects);
        if (!GameScene.codeSolved && GameScene.code != null && GameScene.codeFound != null) {
            for (int i = 0; i < GameScene.codeFound.length; ++i) {
                int[] cell = {-1, layoutRects[3][1] + i * 21, layoutRects[3][2], 21, 19};
                drawSpriteFrame(graphics, cell, 3, 3, GameScene.codeFound[i] ? 1 : 0);
                // Each code cell draws frame 1 (found) or frame 0 of scene 3 layer 3 as its
                // background, then the digit frame: a code value of 49 picks frame 2, and 50 picks
                // frame 3.
                drawSpriteFrame(graphics, cell, 3, 3, 2 + GameScene.code[i] - 49);
            }
        }
        if (battleMenuState == 10) {
            getLayoutRects(3, 1, 0);
            drawSprites(graphics, 3, 1, battleCommandCursor[0]);
        } else {
            // Without an open list, layoutRects stays the layer-0 set and nothing more is drawn.
            if (battleListMode == 0 || battleListMode == 1) {
                drawSprites(graphics, 3, 2, 0);
                layoutRects = getLayoutRects(3, 2, 0);
            }
            switch (battleListMode) {
                case 0:
                    drawItemList(graphics, battleSkillCursor, layoutRects[0], battleSkillItems, 0);
                    break;
                case 1:
                    drawItemList(graphics, battleItemCursor, layoutRects[0], battleItems, 0);
                    break;
                default:
                    break;
            }
        }
        if (notEnoughMpPending) {
            drawDialog(graphics, "没有足够的内力！", 88, 104);
        }
    }

    /**
     * Shop page, scene 2 layer 0: rect 2 is the tab strip, 3 the money, 4 the list and 5 the
     * description. The smelt tab switches to frame 1, whose rect 0 is a panel, 1 the stone list, 2
     * to 6 the five slots and 7 the start entry.
     */
    private void paintShop(Graphics graphics) {
        int[][] layoutRects = getLayoutRects(2, 0, 0);
        drawSprites(graphics, 2, 0, 0);
        drawOptionList(graphics, shopModeCursor, layoutRects[2], shopModeNames, 1);
        graphics.setColor(404268);
        graphics.setColor(16776960);
        // The amount ends at the area's bottom-right corner.
        graphics.drawString(moneyText, layoutRects[3][1] + layoutRects[3][3], layoutRects[3][2] + layoutRects[3][4], Graphics.BOTTOM | Graphics.RIGHT);
        itemDescText = "";
        switch (shopModeCursor[0]) {
            case 0: // 购买
                drawItemList(graphics, shopItemCursor, layoutRects[4], buyItems, 0);
                if (buyItems.length != 0) {
                    itemDescText = buyItems[currentIndex(shopItemCursor)][1];
                }
                break;
            case 1: // 出售
                drawItemList(graphics, sellCursor, layoutRects[4], sellItems, 3);
                if (sellItems.length != 0) {
                    itemDescText = sellItems[currentIndex(sellCursor)][1];
                }
                break;
            case 2: // 熔炼
                layoutRects = getLayoutRects(2, 0, 1);
                drawPanelBackground(graphics, layoutRects[0]);
                drawItemList(graphics, smeltCursor, layoutRects[1], smeltItems, 0);
                // The loop runs up to and including smeltSlots.length, so index 5 draws rect 7,
                // the start entry. That entry shows the weapon icon (frame 6) while a weapon id
                // from 0 to 4 is worn.
                for (int i = 0; i <= smeltSlots.length; ++i) {
                    graphics.setColor(606788);
                    graphics.fillRect(layoutRects[i + 2][1], layoutRects[i + 2][2], layoutRects[i + 2][3], layoutRects[i + 2][4]);
                    if (i != smeltSlots.length && smeltSlots[i] != -1) {
                        // A placed stone shows the icon of its element, frame 1 + element.
                        drawSpriteFrame(graphics, layoutRects[i + 2], 0, 0, 1 + GameData.elementOf(smeltSlots[i]));
                    } else if (i == smeltSlots.length && (-1 < hero.stats[18] && hero.stats[18] < 5)) {
                        drawSpriteFrame(graphics, layoutRects[7], 0, 0, 6);
                    }
                    if (i == smeltSlotCursor[0] && !smeltSelecting) {
                        graphics.setColor(16697626);
                        graphics.drawRect(layoutRects[i + 2][1], layoutRects[i + 2][2], layoutRects[i + 2][3], layoutRects[i + 2][4]);
                    }
                }
                // During the animation, an outline in a random colour is drawn inside rect 7,
                // inset by the timer mod 5, so it shrinks and grows.
                if (smeltTimer > 0) {
                    graphics.setColor(Math.abs(Fighter.random.nextInt()));
                    int inset = smeltTimer % 5;
                    graphics.drawRect(layoutRects[7][1] + inset, layoutRects[7][2] + inset, layoutRects[7][3] - 2 * inset, layoutRects[7][4] - 2 * inset);
                }
                break;
            default:
                break;
        }
        // On the smelt tab layoutRects holds frame 1, so no description is drawn there.
        if (shopModeCursor[0] != 2) {
            drawDescription(graphics, layoutRects[5], itemDescText);
        }
        if (notEnoughMoney) {
            drawDialog(graphics, "没有足够的钱！", 88, 104);
        }
        // While helpOpen is set, the overlay is painted on top of the shop every frame; openOverlay
        // runs once for each pending request.
        if (helpOpen) {
            GameScreen.menuIndex = 2;
            if (GameScreen.overlayPending) {
                GameScreen.openOverlay();
                GameScreen.overlayPending = false;
            }
            GameScreen.paintOverlay(graphics);
        }
        if (buyConfirmPending) {
            drawDialog(graphics, "确定要购买吗？", 88, 104);
        }
        if (sellConfirmPending) {
            drawDialog(graphics, "确定要销售吗？", 88, 104);
        }
        if (cannotSellPending) {
            drawDialog(graphics, "不能销售！", 88, 104);
        }
        if (smeltSucceeded) {
            drawDialog(graphics, "熔炼成功！", 88, 104);
        }
        if (smeltFailed) {
            drawDialog(graphics, "熔炼失败！", 88, 104);
        }
        if (notEnoughStone) {
            drawDialog(graphics, "没有足够的石头！", 88, 104);
        }
        if (noGunEquipped) {
            drawDialog(graphics, "没装备涯云枪！", 88, 104);
        }
        // The timer counts down here once per paint. Starting from 20, finishSmelt runs on the
        // 19th frame, when the timer reaches 1; the dialog shows once more at 0, and after that
        // the timer keeps going down below 0.
        if (smeltTimer-- > 0) {
            drawDialog(graphics, "熔炼中...", 88, 104);
            if (smeltTimer == 1) {
                finishSmelt();
            }
        }
    }

    /**
     * Only dialogs at the screen center (88, 104) get a panel behind them, 24 px wider than the
     * text and 25 px high.
     */
    private void drawDialog(Graphics graphics, String text, int x, int y) {
        int color = graphics.getColor();
        int width = Renderable.font.stringWidth(text);
        // The box reaches 12 px beyond the text on each side, and its top is 13 px above y; the
        // text baseline is at y + 5.
        int boxX = x - (width >> 1) - 12;
        int boxY = y - 8 - 5;
        if (x == 88 && y == 104) {
            drawPanelBackground(graphics, new int[]{0, boxX, boxY, width + 24, 25});
            graphics.setColor(606788);
        } else {
            graphics.setColor(404268);
        }
        graphics.drawString(text, x, y + 5, Graphics.BASELINE | Graphics.HCENTER);
        graphics.setColor(color);
    }

    /**
     * Wears itemId through hero.equipItem with true and no bonus, then rebuilds the lists and,
     * through refreshPending, the summary lines.
     */
    public void equipItem(GameScene hero, int itemId) {
        hero.equipItem(itemId, true, 0);
        refreshPending = true;
        refreshPage();
    }

    /**
     * Reads the first three characters of a row's name column as hex, so a prefix of 0A3 gives
     * 163. A non-hex prefix prints the stack trace and gives 0; a string shorter than three
     * characters throws.
     */
    private static int parseHexPrefix(String s) {
        try {
            return Integer.parseInt(s.substring(0, 3), 16);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * statSummary holds five lines: stats[9], stats[10], stats[4] and the element value, each as
     * "now/now", then the side mark "(x/x)" built from the second character of elementLabel, or "(/)"
     * when there is none. compareWithWorn and updateStatLines later rewrite them as "now/after".
     * statusLines holds stats[5], stats[6] and a fixed 0/30 line.
     */
    public void buildStatText() {
        Vector vector = new Vector();
        vector.addElement(new StringBuffer().append(statLabels[5]).append(" ").append(hero.stats[9]).append("/").append(hero.stats[9]).toString());
        vector.addElement(new StringBuffer().append(statLabels[6]).append(" ").append(hero.stats[10]).append("/").append(hero.stats[10]).toString());
        vector.addElement(new StringBuffer().append(statLabels[7]).append(" ").append(hero.stats[4]).append("/").append(hero.stats[4]).toString());
        vector.addElement(new StringBuffer().append(statusLabels[3]).append(" ").append(hero.getElementPower()).append("/").append(hero.getElementPower()).toString());
        String elementLabel = GameData.elementLabel(hero.getElement());
        if (elementLabel != "") {
            String elementMark = elementLabel.substring(1, 2);
            vector.addElement(new StringBuffer().append("(").append(elementMark).append("/").append(elementMark).append(")").toString());
        } else {
            vector.addElement("(/)");
        }
        statSummary = vectorToArray(vector);
        vector.removeAllElements();
        vector.addElement(new StringBuffer().append(statusLabels[0]).append(" ").append(hero.stats[5]).append("/").append(hero.stats[7]).toString());
        vector.addElement(new StringBuffer().append(statusLabels[1]).append(" ").append(hero.stats[6]).append("/").append(hero.stats[8]).toString());
        vector.addElement(new StringBuffer().append(statusLabels[2]).append(" ").append(0).append("/").append(30).toString());
        statusLines = vectorToArray(vector);
        vector.removeAllElements();
    }

    /**
     * Scrolling description box. When the text differs from the last call, the offset restarts at
     * minus the width so the text enters at the right edge; it then moves 6 px left per frame and
     * restarts once the offset passes the text width. A 200 px text in a 120 px box restarts after
     * 54 frames. An empty text shows the placeholder instead.
     */
    public void drawDescription(Graphics graphics, int[] rect, String text) {
        int color = graphics.getColor();
        int x = rect[1];
        int y = rect[2];
        int width = rect[3];
        int height = rect[4];
        if (!lastDescText.equals(text)) {
            descScrollOffset = -width;
        }
        lastDescText = text;
        drawPanelBackground(graphics, rect);
        graphics.setColor(404268);
        if (text != "" && text != null) {
            graphics.setClip(x, y, width, height);
            graphics.drawString(text, x - descScrollOffset, y + 1, Graphics.TOP | Graphics.LEFT);
            descScrollOffset += 6;
            if (descScrollOffset > Renderable.font.stringWidth(text)) {
                descScrollOffset = -width;
            }
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(color);
            return;
        }
        graphics.drawString("\u7a7a", x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Removes one from stock and pays half the price, rounded down by the shift: a price of 75
     * pays 37.
     */
    public void sellItem(int itemId) {
        GameData.itemCounts[itemId]--;
        hero.stats[12] += GameData.price(itemId) >> 1;
        refreshPage();
    }

    /**
     * Opens the in-scene command row and points statBarsHero, which drawStatBars reads, at scene. hero
     * and the lists keep using the old reference.
     */
    public void openBattleCommands(GameScene scene) {
        battleMenuState = 10;
        battleCommandCursor[0] = 0;
        battleListMode = -1;
        statBarsHero = scene;
    }

    /**
     * Points both references at hero.
     */
    public void setHero(GameScene hero) {
        this.hero = hero;
        statBarsHero = this.hero;
    }

    /**
     * Switches the mode and refreshes its data. For mode 100, arg 0 opens the tab selector in save
     * mode, arg 1 opens the save tab for loading only, and arg 2 opens the settings tab alone with
     * openedFromTitle set. Mode 101 opens shop kind arg, and only kinds 0, 3 and 4 get the third
     * (smelt) tab. Mode 102 leaves both inner states at -1 until openBattleCommands opens the command row.
     */
    public void setScreenMode(int mode, int arg) {
        screenMode = (byte) mode;
        switch (mode) {
            case 100:
                openedFromTitle = false;
                // The option count goes back to 3 for every menu entry; arg 2 then drops it to 2,
                // so the quit entry cannot be selected.
                optionCursor[0] = 0;
                optionCursor[1] = 3;
                if (arg == 0) {
                    refreshPending = true;
                    menuState = 10;
                    saveMode = true;
                    break;
                }
                if (arg == 1) {
                    screenMode = 100;
                    menuState = -1;
                    subTab = 5;
                    saveMode = false;
                    break;
                }
                if (arg == 2) {
                    screenMode = 100;
                    menuState = -1;
                    subTab = 6;
                    openedFromTitle = true;
                    optionCursor[0] = 0;
                    optionCursor[1] = 2;
                }
                break;
            case 101:
                shopState = 10;
                shopKind = (byte) arg;
                cursorResetPending = true;
                shopModeCursor[0] = 0;
                // Kinds other than 0, 3 and 4 get two tabs; for the others the smelt slot cursor
                // also starts at slot 0.
                if (shopKind != 0 && shopKind != 3 && shopKind != 4) {
                    shopModeCursor[1] = 2;
                } else {
                    shopModeCursor[1] = 3;
                    smeltSlotCursor[0] = 0;
                }
                buildBuyList();
                // The buy cursor is sized from the new list: 8 items in pages of 6 give two pages,
                // the second with 2 rows.
                initCursor(shopItemCursor, buyItems.length, 6);
                break;
            case 102:
                battleMenuState = -1;
                battleListMode = -1;
                break;
            default:
                break;
        }
        // refreshPage fills the mode's lists, so every mode switch leaves them up to date.
        refreshPage();
    }

    /**
     * Panel 1 also draws the portrait from GameScreen.headImage, right-aligned to the screen with
     * its bottom at y 162. portraitRegions rows are {id, source x, source y, width, height}.
     */
    public static void drawDialogPanel(Graphics graphics, int panel, int portraitId) {
        if (panel == 0) {
            GameData.fillColorRect(graphics, 3, 163, 128, 43, -1610005948);
        } else if (panel == 1) {
            GameData.fillColorRect(graphics, 42, 165, 133, 41, -1610005948);
        } else if (panel == 2) {
            GameData.fillColorRect(graphics, 18, 88, 140, 30, -1610005948);
        } else if (panel == 3) {
            GameData.fillColorRect(graphics, 0, 145, 173, 60, -1610005948);
        } else if (panel == 4) {
            GameData.fillColorRect(graphics, 30, 31, 116, 158, -1610005948);
        }
        // Draws scene 5 frame panel over the filled area.
        drawSprites(graphics, 5, 0, panel);
        if (panel == 1) {
            if (portraitId == 2) {
                // Id 2 has no row in portraitRegions and uses the row for 1. Other missing ids draw
                // no portrait.
                portraitId = 1;
            }
            int row = -1;
            for (int i = portraitRegions.length - 1; i >= 0; --i) {
                if (portraitId == portraitRegions[i][0]) {
                    row = i;
                    break;
                }
            }
            if (row != -1) {
                int x = 176 - portraitRegions[row][3];
                int y = 162 - portraitRegions[row][4];
                graphics.setClip(x, y, portraitRegions[row][3], portraitRegions[row][4]);
                graphics.drawImage(GameScreen.headImage, x - portraitRegions[row][1], y - portraitRegions[row][2], Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 176, 208);
            }
        }
    }

    /**
     * Full menu background: a screen fill, one 146 x 165 panel at (15, 22), and the scene 4 frame.
     */
    public static void drawMenuFrame(Graphics graphics) {
        graphics.setColor(606788);
        graphics.fillRect(0, 0, 176, 208);
        drawPanelBackground(graphics, new int[]{0, 15, 22, 146, 165});
        drawSprites(graphics, 4, 0, 0);
    }

    /**
     * Draws every image sprite of a layout frame, centring each one on its offset from (88, 104).
     * Area rows (first value below 0) are skipped. Image rows in spriteTable are {image index,
     * source x, source y, width, height, optional orientation}; a missing orientation is passed as 0.
     */
    public static void drawSprites(Graphics graphics, int scene, int layer, int frame) {
        int count = sceneLayouts[scene][layer][frame].length / 3;
        if (count == 0) {
            count = 1;
        }
        for (int i = 0; i < count; ++i) {
            short spriteIndex = sceneLayouts[scene][layer][frame][i * 3];
            if (spriteTable[spriteIndex][0] >= 0) {
                short orientation;
                if (spriteTable[spriteIndex].length > 5) {
                    orientation = spriteTable[spriteIndex][5];
                } else {
                    orientation = 0;
                }
                short dx = sceneLayouts[scene][layer][frame][i * 3 + 1];
                short dy = sceneLayouts[scene][layer][frame][i * 3 + 2];
                if (images[spriteTable[spriteIndex][0]] == null) {
                }
                GameData.drawImageRegion(graphics, images[spriteTable[spriteIndex][0]],
                        spriteTable[spriteIndex][1], spriteTable[spriteIndex][2], spriteTable[spriteIndex][3], spriteTable[spriteIndex][4],
                        88 + dx - (spriteTable[spriteIndex][3] >> 1), 104 + dy - (spriteTable[spriteIndex][4] >> 1), Graphics.TOP | Graphics.LEFT, orientation);
            }
        }
    }

    /**
     * Portrait animation centred across rect, anchored 8 px above the rect's bottom.
     */
    private void drawPortrait(Graphics graphics, int[] rect) {
        portraitAction = GameData.animationIndex(0, 1, 3, 0);
        portraitTick = GameData.drawAnimated(graphics, 0, portraitAction, rect[1] + (rect[3] >> 1), rect[2] + rect[4] - 8, portraitTick);
    }

    /**
     * Rebuilds the current mode's data and refits its cursors. In the menu the lists are rebuilt
     * only in save mode, while the save-slot info is re-read every time. In the shop only the sell
     * and smelt lists are rebuilt, and the buy list stays as setScreenMode built it.
     */
    public void refreshPage() {
        switch (screenMode) {
            case 100: {
                if (saveMode) {
                    refreshListData();
                    updateCursorRange(weaponCursor, weaponItems.length);
                    updateCursorRange(armorCursor, armorItems.length);
                    updateCursorRange(shoeCursor, shoeItems.length);
                    updateCursorRange(ringCursor, ringItems.length);
                    updateCursorRange(amuletCursor, amuletItems.length);
                    updateCursorRange(medicineCursor, medicineItems.length);
                    updateCursorRange(propCursor, propItems.length);
                    updateCursorRange(skillCursor, skillItems.length);
                    updateCursorRange(taskListCursor, taskItems.length);
                    // After a shop visit the equipment and bag cursors restart at the top instead
                    // of only being refitted.
                    if (cursorResetPending) {
                        initCursor(weaponCursor, weaponItems.length, 2);
                        initCursor(armorCursor, armorItems.length, 2);
                        initCursor(shoeCursor, shoeItems.length, 2);
                        initCursor(ringCursor, ringItems.length, 2);
                        initCursor(amuletCursor, amuletItems.length, 2);
                        initCursor(medicineCursor, medicineItems.length, 4);
                        initCursor(propCursor, propItems.length, 4);
                        cursorResetPending = false;
                    }
                }
                slotHasSave = GameScreen.loadRecords();
                saveSlotInfo = new String[2][];
                int playTime = 0;
                byte mapIndex = 0;
                int level = 0;
                for (int i = 0; i < 2; ++i) {
                    if (slotHasSave[i]) {
                        // Each record starts with an int play time, a byte map index, 10 skipped
                        // bytes and an int level.
                        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(GameScreen.saveRecords[i]));
                        try {
                            playTime = dataInputStream.readInt();
                            mapIndex = dataInputStream.readByte();
                            dataInputStream.skip(10L);
                            level = dataInputStream.readInt();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Play time is scaled by 66 / 1000 into seconds and shown as hh:mm:ss:
                        // 60000 gives 3960 s, shown as 01:06:00.
                        int seconds = playTime * 66 / 1000;
                        int hours = seconds / 3600;
                        int minutes = seconds % 3600 / 60;
                        int secs = seconds % 60;
                        saveSlotInfo[i] = new String[]{GameData.placeNames[mapIndex],
                                new StringBuffer().append("等级：").append(String.valueOf(level)).toString(),
                                new StringBuffer().append("时间：").append(GameData.padNumber(hours, 10, 2, '0'))
                                        .append(":").append(GameData.padNumber(minutes, 10, 2, '0')).append(":")
                                        .append(GameData.padNumber(secs, 10, 2, '0')).toString()};
                    }
                }
                break;
            }
            case 101:
                refreshShopLists();
                // All three shop cursors are refitted, the buy cursor to the unchanged buy list.
                updateCursorRange(shopItemCursor, buyItems.length);
                updateCursorRange(sellCursor, sellItems.length);
                updateCursorRange(smeltCursor, smeltItems.length);
                break;
            case 102:
                refreshBattleLists();
                updateCursorRange(battleSkillCursor, battleSkillItems.length);
                updateCursorRange(battleItemCursor, battleItems.length);
                break;
            default:
                break;
        }
    }

    private void updateStatLines(int itemId) {
        int[] preview = hero.computeElement(itemId);
        statSummary[3] = new StringBuffer().append(statusLabels[3]).append(" ").append(hero.getElementPower()).append("/").append(preview[1]).toString();
        String elementMark = GameData.elementLabel(hero.getElement());
        String previewMark = GameData.elementLabel(preview[0]);
        if (elementMark != "") {
            elementMark = elementMark.substring(1, 2);
        }
        if (previewMark != "") {
            previewMark = previewMark.substring(1, 2);
        }
        statSummary[4] = new StringBuffer().append("(").append(elementMark).append("/").append(previewMark).append(")").toString();
    }

    // Resizes a paged cursor to a new entry count, keeping the selection in range.
    public void updateCursorRange(byte[] cursor, int count) {
        // Refits a paged cursor to count entries, keeping its page size; 0 entries clears it. If
        // the cursor sits on the last row of the last page and the list shrank, it steps back one
        // row, and if the page count dropped it steps back a page. With 5 entries in pages of 2,
        // the cursor on the fifth (page 2 row 0) and count 4, the row wraps to 1 and the page
        // drops to 1, so the cursor lands on the fourth entry.
        byte oldPages = cursor[2];
        if (count == 0) {
            cursor[0] = 0;
            cursor[1] = 0;
            cursor[2] = 0;
            cursor[4] = 0;
            return;
        }
        if (cursor[1] == cursor[2] - 1 && count < (cursor[2] - 1) * cursor[3] + cursor[4] && cursor[0] == cursor[4] - 1) {
            --cursor[0];
            cursor[0] = cursor[0] < 0 ? (byte) (cursor[3] - 1) : cursor[0];
        }
        byte pages = (byte) (count / cursor[3]);
        if (count % cursor[3] != 0) {
            pages++;
        }
        cursor[2] = pages;
        if (pages < oldPages && count < (oldPages - 1) * cursor[3] + cursor[4]) {
            --cursor[1];
            cursor[1] = cursor[1] < 0 ? 0 : cursor[1];
        }
        // The last page holds count mod pageSize rows, or a full page when that is 0.
        byte lastPage = (byte) (count % cursor[3]);
        if (count % cursor[3] == 0) {
            lastPage = cursor[3];
        }
        cursor[4] = lastPage;
    }

    // Compares the item's stats with the currently worn piece of the same slot.
    private void compareWithWorn(int itemId) {
        // Both arrays are indexed like hero.stats. A worn id of -1, for an item in no equipment
        // category, is looked up too.
        int[] itemStats = GameData.itemStatBonus(hero.stats.length, itemId);
        int worn = -1;
        if (GameData.isInCategory((byte) 0, itemId)) {
            worn = hero.stats[18];
        } else if (GameData.isInCategory((byte) 1, itemId)) {
            worn = hero.stats[19];
        } else if (GameData.isInCategory((byte) 2, itemId)) {
            worn = hero.stats[20];
        } else if (GameData.isInCategory((byte) 3, itemId)) {
            worn = hero.stats[21];
        } else if (GameData.isInCategory((byte) 4, itemId)) {
            worn = hero.stats[22];
        }
        int[] wornStats = GameData.itemStatBonus(hero.stats.length, worn);
        // For each stat index, the change mark is 1 when the item's bonus is higher than the worn
        // one's and -1 when it is lower; the difference is added to the current stat to give the
        // after value.
        for (int i = 0; i < itemStats.length; ++i) {
            int change = 0;
            if (itemStats[i] > wornStats[i]) {
                change = 1;
            } else if (itemStats[i] < wornStats[i]) {
                change = -1;
            }
            itemStats[i] -= wornStats[i];
            int line = -1;
            switch (i) {
                case 4:
                    line = 2;
                    statSummary[2] = new StringBuffer().append(statLabels[7]).append(" ").append(hero.stats[4]).append("/").append(hero.stats[4] + itemStats[i]).toString();
                    break;
                case 9:
                    line = 0;
                    statSummary[0] = new StringBuffer().append(statLabels[5]).append(" ").append(hero.stats[9]).append("/").append(hero.stats[9] + itemStats[i]).toString();
                    break;
                case 10:
                    line = 1;
                    statSummary[1] = new StringBuffer().append(statLabels[6]).append(" ").append(hero.stats[10]).append("/").append(hero.stats[10] + itemStats[i]).toString();
                    break;
                default:
                    break;
            }
            if (line != -1) {
                statChangeFlags[line] = (byte) change;
            }
        }
        // The element lines are refreshed for the same item, so all five summary lines describe
        // it.
        updateStatLines(itemId);
    }
}
