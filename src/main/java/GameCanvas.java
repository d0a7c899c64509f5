/*
 * Runs a full-screen pair-matching tile game on an 8 by 7 board with its menus, character and
 * stage selection, a computer opponent and saved statistics. A game thread requests a repaint
 * about every 100 ms. paint switches on the static state field, and each screen's draw method also
 * advances that screen's animations, counters and rules, so one paint is one frame. keyPressed
 * reduces device keys to a few codes and updates fields or state. changeState swaps per-screen
 * images and can pass through the loading screen, saveData and loadData keep stats in a
 * RecordStore, and a Timer counts timeBudget down each second.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Fields, many of them static, are read and written by keyPressed, by the draw methods that paint
 * calls each frame and, for timeBudget, by the Timer task; a flag set by a key is usually acted on
 * by the next frame's draw method.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Byte kept in the cgrms store: 0 until startCg first runs, then 1. When confirm is pressed on
     * the startup sound screen, this decides between playing the intro CG at once and asking first
     * through state 34. A missing store reads as 0.
     */
    private byte cgFlag;

    /**
     * Byte kept in the saverms store, set to 1 and written out by the first saveData. While it is
     * 0 the title menu steps over item 1 in both directions; the constructor reads 0 when the
     * store is missing.
     */
    private byte saveFlag;

    /**
     * Shown on the second page of the exit prompt, when exitChoice is 1.
     */
    private Image logoImage;

    /**
     * Vertical offset of the help or about text. Opening either screen sets it to 5, and holding
     * up or down moves it 10 px per frame, wrapping from one end to the other.
     */
    private int scrollY;

    /**
     * Lines of the current helpTexts entry as split by wrapText at 220 px; rebuilt each time help
     * or about is opened, from the title or from the in-game menu.
     */
    private String[] helpLines;

    /**
     * Entry 0 is wrapped for the help screen (state 3) and entry 1 for the about screen (state 4);
     * each newline inside them starts a new line in wrapText.
     */
    private String[] helpTexts = {"\u6e38\u620f\u5e2e\u52a9\n\u6e38\u620f\u4e2d\uff0c\u5355\u4eba\u6a21\u5f0f\u4e0e\u81ea\u7531\u6a21\u5f0f\u53ea\u80fd\u8fdb\u5165\u5728\u5267\u60c5\u6a21\u5f0f\u4e0b\u5df2\u5b8c\u6210\u7684\u5173\u5361\u3002\n\u5de6\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355/\u786e\u8ba4\n\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de\n\u6e38\u620f\u4e2d\uff1a\n\u53f3\u8f6f\u952e\uff1a\u6e38\u620f\u6682\u505c\n\u786e\u5b9a\u952e/5\u952e\uff1a\u786e\u5b9a\u5149\u6807\u9009\u62e9\n1\u952e:\u91ca\u653e\u7279\u6709\u6280\u80fd\n\u5f53\u80fd\u91cf\u6ee1\u65f6\uff0c\u53ef\u4ee5\u91ca\u653e\u4eba\u7269\u7684\u7279\u6709\u6280\u80fd\u3002\n*\u952e\uff1a\u5de1\u822a\u5bfc\u5f39\uff0c\u81ea\u52a8\u5e2e\u4f60\u6d88\u9664\u4e24\u5757\u540c\u56fe\u6848\u7684\u65b9\u5757\u3002\n0\u952e\uff1a\u5343\u65a4\u5760\uff0c\u53ef\u4ee5\u964d\u4f4e\u5bf9\u624b\u5149\u6807\u7684\u79fb\u52a8\u901f\u5ea6\uff08\u53ea\u80fd\u5728\u5bf9\u6218\u6a21\u5f0f\u4e0b\u4f7f\u7528\uff09\u3002\n#\u952e\uff1a\u65f6\u95f4\u6682\u505c\uff0c\u53ef\u4f7f\u6e38\u620f\u65f6\u95f4\u77ed\u6682\u6682\u505c\u3002\n",
            "星海软件\u4e3a2011\u8d85\u7ea7\u7f8e\u7709\u8fde\u8fde\u770b\u7684\u8f6f\u4ef6\u8457\u4f5c\u6743\u4eba\uff0c星海软件\u6388\u6743示例网络\u5728\u4e2d\u56fd\u5927\u9646\u4ece\u4e8b\u6e38\u620f\u7684\u5546\u4e1a\u8fd0\u8425\u3002示例网络\u540c\u65f6\u8d1f\u8d23\u5904\u7406\u672c\u6e38\u620f\u8fd0\u8425\u7684\u76f8\u5173\u5ba2\u6237\u670d\u52a1\u53ca\u6280\u672f\u652f\u6301\u3002\n\u6e38\u620f\u540d\u79f0\uff1a2011\u8d85\u7ea7\u7f8e\u7709\u8fde\u8fde\u770b\n示例网络工作室\n\u5ba2\u670d\u7535\u8bdd\uff1a4000000000\n\u5ba2\u670d\u90ae\u7bb1\uff1asupport@mail.example\n"};

    /**
     * Source for randomInt, which times the info-screen blinks, the hearts, the sprite flashes and
     * the opponent's skill.
     */
    private Random random = new Random();

    /**
     * Index 0 is the empty volume bar and index 1 the filled one; soundSetting draws index 1
     * through a clip 11 px wide per soundLevel step, over index 0.
     */
    private Image[] soundImages;

    private Image yesImage;

    private Image noImage;

    /**
     * Loaded only for the logo screen and dropped by logoLoop after its second frame.
     */
    private Image[] logoImages;

    /**
     * Background (0) and the two title parts (1 and 2) that drop in from above in titleLoop.
     */
    private Image[] titleImages;

    /**
     * Eight menu labels. The title screen shows the one at menuIndex (0 to 6); the in-game menu
     * shows entries 1, 3, 4 and 7 as its four rows.
     */
    private Image[] cdWordImages;

    /**
     * Arrow drawn on both sides of the current menu label, mirrored on the left side.
     */
    private Image cdArrowImage;

    /**
     * Round background, loaded from bj plus bgIndex; bgIndex is set to mapIndex / 4 when a round
     * starts, so stage 17 uses bj4.
     */
    private Image bgImage;

    private int bgIndex;

    /**
     * Loaded on first entry to the all-stages-cleared screen (state 31).
     */
    private Image allClearImage;

    /**
     * Sixteen slots. startCg fills 0 to 12; when the intro phase ends drawIntroCg loads 13 to 15
     * and clears 1 to 12, while entry 0 stays as the scrolling background tile for both phases.
     */
    private Image[] cgImages;

    private Image msBreakImage;

    /**
     * Two labels, each holding two 33-px rows. drawModeMenu shows an image's top row in the upper
     * slot and its lower row in the lower slot, and swaps which image goes in which slot by
     * modeId.
     */
    private Image[] duizhanImages;

    private Image modeDexImage;

    /**
     * Frame sheet drawn by modeAnim on the story selection screen.
     */
    private Image[] modeImages;

    /**
     * Index 0 is the falling ice block and index 1 the ice drawn over a frozen cursor.
     */
    private Image[] bingImages;

    /**
     * Result screen pieces: 3 or 1 at the top for a win or a loss, 0 a caption, 4 and 2 two-frame
     * strips drawn by drawHeroFrame, 5 a digit strip for the time and score, and 6 the piece
     * between the time's two parts.
     */
    private Image[] tjImages;

    private Image roleBreakImage;

    /**
     * In character select it holds three images: 0 and 1 drawn whole, 2 a strip of 14-px rows
     * clipped to row roleIndex. For the info screen it is rebuilt holding only rolemain2, drawn as
     * index 0 and clipped the same way.
     */
    private Image[] roleMainImages;

    /**
     * Strip of 14-px rows, one per character, clipped to the row at roleIndex.
     */
    private Image guojiaImage;

    private Image banBreakImage;

    private Image nameBreakImage;

    /**
     * Strip of 18-px rows clipped to one row: character select draws row 0, the info screen row 1
     * and the map row 2, by shifting the image up 0, 18 or 36 px under the same clip.
     */
    private Image banWenziImage;

    /**
     * Info panel (0) with the description and a second panel (1) below it on the character info
     * screen.
     */
    private Image[] homeImages;

    /**
     * Row 0 is the player's character and, in a round, row 1 the opponent's. In each row entry 0
     * is the body and entries 1 and 2 are overlays drawn at roleOffsets on top of it.
     */
    private Image[][] roleImages;

    /**
     * Player cursor image for roleIndex; the map and info screens load it too, and the round
     * reloads it if it was released.
     */
    private Image pointerImage;

    /**
     * Opponent cursor image chosen by sprIndex.
     */
    private Image sprPointerImage;

    /**
     * Arrow drawn four times around the selected portrait, rotated for each side.
     */
    private Image jtImage;

    /**
     * Ten-digit strip for drawNumber, used on the loading screen, the select and info screens, the
     * map, and the item counts in a round.
     */
    private Image shuziImage;

    /**
     * Digit strip used for the two scores at the top of a round.
     */
    private Image hongNumImage;

    /**
     * Drawn right after the loading percentage and the win rate.
     */
    private Image baifenbiImage;

    /**
     * Selected character, 0 to 9. It indexes winCounts, playCounts, roleCosts, roleDescriptions,
     * roleOffsets and skillTypes, and picks the role image files.
     */
    private int roleIndex;

    /**
     * Opponent character, set to mapIndex / 4 when a round starts, so 0 to 10 over the 41 stages;
     * the eleventh entries of roleOffsets and skillTypes serve sprIndex 10.
     */
    private int sprIndex;

    private Image[] yunImages;

    private Image[] goImages;

    private Image[] boboImages;

    /**
     * Frame sheets for the three loading animations; drawTimeBar reuses them during a round, so
     * changeState with withLoading true must have run before any round.
     */
    private Image[] loading1Images;

    private Image[] loading2Images;

    private Image[] loading3Images;

    /**
     * Two pieces of the loading bar: 0 an end cap and 1 a middle piece repeated three times; their
     * combined width is the bar length used by both the loading screen and the time bar.
     */
    private Image[] load0Images;

    /**
     * Whole map image; drawMapScene shows a 240 by 320 window of it, with the window chosen by
     * mapIndex.
     */
    private Image mapBreakImage;

    /**
     * Eleven city images, one for every fourth stage, drawn at mapPoints[i] as mapImages[i / 4].
     */
    private Image[] mapImages;

    /**
     * Stage label background (0) and its text (1); the stage number is drawn beside them with
     * drawNumber.
     */
    private Image[] mapIndexImages;

    /**
     * Marker drawn on stages that are not cities, blinking on the current one.
     */
    private Image mapGuanImage;

    /**
     * Energy gauge frame (0) and fill (1); the fill is clipped to the gauge value.
     */
    private Image[] nengliangImages;

    /**
     * Strip drawn along the bottom edge during a round.
     */
    private Image gametiaoImage;

    /**
     * Heart strip of three equal frames, shown between the two characters.
     */
    private Image roleDianImage;

    /**
     * Item slot frame: three slots when the opponent is present, otherwise two.
     */
    private Image djkImage;

    /**
     * Slot icons, left to right, drawn next to the counts of bombCount, slowDownCount and
     * timeStopCount.
     */
    private Image[] djImages;

    /**
     * Key glyph sheet; each item slot shows a different 7 by 7 window of it by shifting the image
     * under a fixed clip.
     */
    private Image djkeyImage;

    /**
     * Weight drawn above the opponent's cursor while slowDownActive is set.
     */
    private Image qianjinImage;

    /**
     * Shield strip of 16-px frames drawn over a cursor while a shield skill is on.
     */
    private Image dunImage;

    /**
     * 0 is the falling missile, 1 an explosion strip of 26-px frames stepped by flashStep.
     */
    private Image[] daodanImages;

    /**
     * Quarter of the frame around the player's picked cell; drawCursor draws it four times,
     * mirrored and rotated, 13 px apart, to close the square.
     */
    private Image rolekuangImage;

    /**
     * Same quarter-frame scheme for the opponent's picked cell.
     */
    private Image sprkuangImage;

    /**
     * Same quarter-frame scheme for the two cells a missile is about to hit.
     */
    private Image leikuangImage;

    /**
     * Per-round item counts, reset to 10 when a stage starts: '*' uses bombCount, '0'
     * slowDownCount, '#' timeStopCount.
     */
    private int bombCount = 10;

    private int slowDownCount = 10;

    private int timeStopCount = 10;

    /**
     * True when the sound or help screen was opened from the in-game menu, so that leaving it
     * returns to state 25 and volume changes replay music track 2.
     */
    private boolean fromGameMenu;

    /**
     * Two points per cleared pair. When the board empties with the opponent present, the player
     * wins only with a strictly higher score, so a tie counts as a loss.
     */
    private int playerScore;

    private int enemyScore;

    /**
     * Wins and rounds played per character, indexed by roleIndex; 11 entries each, written and
     * read as 22 ints by saveData and loadData.
     */
    private int[] winCounts = new int[11];

    private int[] playCounts = new int[11];

    /**
     * Set when a round ends. The first confirm on the result screen updates the counts and clears
     * it, so a round is counted once however often the result is confirmed.
     */
    private boolean recordPending;

    /**
     * Board size in cells. Cursors and Board.cellAt use 1-based columns 1 to 8 and rows 1 to 7,
     * while findPair results decode to 0-based ones that get 1 added.
     */
    private static int boardCols = 8;
    private static int boardRows = 7;
    /**
     * Cell size in pixels. Both are 25, so a cell's pixel position is the same whichever of the
     * two a calculation uses.
     */
    private static int cellH = 25;
    private static int cellW = 25;

    /**
     * Number of distinct tiles; the tile strip is cut into this many 25-px images and Board
     * receives the same count, so cell values 0 to 19 map to cellImages.
     */
    private static int imageCount = 20;
    /**
     * Pixel position of the board's top-left cell, set to 20 and 112 at round start; cell (x, y),
     * 1-based, starts at ((x - 1) * 25 + 20, (y - 1) * 25 + 112).
     */
    private static int offsetX = 0;
    private static int offsetY = 0;

    // cells of the player's last matched pair
    private static int playerMatchX = 1;
    private static int playerMatchY = 1;
    private static int playerPrevMatchX = -1;
    private static int playerPrevMatchY = -1;

    /**
     * Player cursor in 1-based cells, wrapping at the board edges.
     */
    private static int selectorX = 1;
    private static int selectorY = 1;
    /**
     * First cell picked by the player, or -1 in both while nothing is picked.
     */
    private static int selectedX = -1;
    private static int selectedY = -1;

    /**
     * Missile targets in 0-based cells decoded from findPair. The saved copies are taken before
     * the cells are cleared, because bombX2 and bombY2 are reset to -1 at that point while the
     * explosion is still being drawn.
     */
    private static int bombX1 = -1;
    private static int bombY1 = -1;
    private static int bombX2 = -1;
    private static int bombY2 = -1;
    private static int savedBombX1 = -1;
    private static int savedBombY1 = -1;
    private static int savedBombX2 = -1;
    private static int savedBombY2 = -1;

    /**
     * Current y of the two falling missiles; reset to -40 after each missile finishes.
     */
    private static int animY1;
    private static int animY2;
    /**
     * Explosion frame, 0 to 5, advanced once per frame after the missile has landed.
     */
    private static int flashStep = 0;
    /**
     * Set when the missile aimed at the second cell reaches its target; switches drawing from
     * missiles to the explosion.
     */
    private static boolean explodeDone;
    private static int unusedCellX1 = -1;
    private static int unusedCellY1 = -1;
    private static int unusedCellX2 = -1;
    private static int unusedCellY2 = -1;

    // cells of the opponent's last matched pair
    private static int enemyMatchX = boardCols;
    private static int enemyMatchY = 1;
    private static int enemyPrevMatchX = -1;
    private static int enemyPrevMatchY = -1;

    /**
     * Opponent cursor in 1-based cells, starting at the top-right cell.
     */
    private static int enemyX = boardCols;
    private static int enemyY = 1;

    /**
     * First cell picked by the opponent, or -1 in both.
     */
    private static int enemySelX = -1;
    private static int enemySelY = -1;

    // pair the opponent is heading for
    private static int enemyTargetX1 = -1;
    private static int enemyTargetX2 = -1;
    private static int enemyTargetY1 = -1;
    private static int enemyTargetY2 = -1;

    /**
     * White, set as the drawing colour before each tile is drawn.
     */
    private static int highlightColor = 16777215;

    /**
     * run keeps looping only while this is the thread executing it.
     */
    private Thread gameThread;

    private static int unusedSetting = 1;

    private LLKMIDlet midlet;

    /**
     * Seconds left, counted down by TickTask and raised by 2 per cleared pair, never above
     * maxTime.
     */
    private static int timeBudget;

    private static int maxTime = 60;

    /**
     * Fires TickTask every 1000 ms, starting at construction.
     */
    private static Timer timer;

    /**
     * Current screen; paint and keyPressed both switch on it. State 23 is the loading screen,
     * which moves to nextState when its animation ends.
     */
    private static int state = 0;

    /**
     * Tile images indexed by the value Board stores in a cell; values outside 0 to 19 draw
     * nothing, which is how cleared cells set to -1 disappear.
     */
    private static Image[] cellImages;

    /**
     * Tile strip chosen by kuaiIndex, which is mapIndex / 12, so stages 0 to 11 use kuai0, 12 to
     * 23 kuai1, and so on.
     */
    private static Image kuaiImage = null;

    private static Image congImage = null;

    private static Image gameOverImage = null;

    /**
     * Logo frames drawn so far.
     */
    private static int logoTicks = 0;

    private static Font bigFont;

    private static Font smallFont;

    /**
     * Title menu item, 0 to 6 with wraparound; selects the label drawn in titleLoop and the action
     * taken on confirm.
     */
    private static int menuIndex = 0;

    /**
     * Counts from 0 up to the screen width, once per pass of run, then restarts.
     */
    private static int frameCounter;

    private static TickTask tickTask;

    /**
     * Board for the current round, created anew each time a stage is started from the map.
     */
    private Board board;

    private RecordStore saveStore;

    /**
     * Record id of the stats record in the llk store, used by setRecord and getRecord.
     */
    private static int saveRecordId = 0;

    private Animation goAnim;

    private Animation yunAnim;

    private Animation boboAnim;

    private Animation modeAnim;

    private Animation loading1Anim;

    private Animation loading2Anim;

    private Animation loading3Anim;

    /**
     * Screen shown after the loading animation ends.
     */
    private int nextState;

    /**
     * Revealed width of the loading bar, grown by slideStep px per frame.
     */
    private int slideX;

    /**
     * Frames since the bar was fully revealed; the closing animation is reset only on the first of
     * them.
     */
    private int slideTicks;

    /**
     * Percentage drawn on the loading screen.
     */
    private int progress;

    /**
     * Pixels the loading bar grows per frame; also divides the bar length to get the percentage
     * step.
     */
    private int slideStep = 7;

    /**
     * Scroll offsets of the tiled CG background: two copies sit 360 px apart and each wraps on a
     * 714-px cycle.
     */
    private int bgScrollX1;

    private int bgScrollX2;

    private int bgScrollY1;

    private int bgScrollY2;

    /**
     * Where the intro CG frames are drawn.
     */
    private int cgX = 125;

    private int cgY = 161;

    /**
     * Step within one seven-step intro cycle; cgIndex counts finished cycles and picks frames 6 to
     * 12.
     */
    private int cgTick;

    private int cgIndex;

    /**
     * 0 while drawIntroCg runs, 1 for the closing sequence drawn in cgLoop.
     */
    private int cgPhase;

    /**
     * x of the slide-in image in the closing sequence, grown 10 px per frame.
     */
    private int cgAnimX;

    /**
     * Small vertical jiggle of the closing image, later reused as the height of the closing black
     * bars.
     */
    private int cgShakeY;

    /**
     * Frames the closing image has jiggled; after 20 it starts moving up.
     */
    private int cgWait;

    /**
     * How far the closing image has moved up, 10 px per frame.
     */
    private int cgDrop;

    /**
     * Height by which cgImages[13] has risen from the bottom edge, 2 px per frame while the
     * closing image moves up.
     */
    private int cgDropLen;

    /**
     * Frames after the bars fully closed; on the third the title screen is loaded.
     */
    private int cgCount;

    /**
     * Page of the exit prompt: 0 asks, 1 shows the second page.
     */
    private int exitChoice;

    /**
     * 0 to 100 frame counter; menu arrows bob by cdTick % 5 px.
     */
    private int cdTick;

    /**
     * Baseline of the first title part; the image is drawn with its bottom edge here.
     */
    private int logoY1;

    /**
     * Fall speed of the first title part; it drops logoVel1 squared px per frame.
     */
    private int logoVel1;

    /**
     * Bounce step once the first part has landed.
     */
    private int logoStep1;

    private int logoY2;

    private int logoVel2;

    private int logoStep2;

    /**
     * True once both title parts have settled; title keys are ignored before that.
     */
    private boolean logoDone;

    /**
     * Set by a toggle key on the story screen and cleared by modeSelection when modeAnim reaches
     * frame 4, so a second toggle waits until the first animation has run.
     */
    private boolean modeUpHeld;

    private boolean modeDownHeld;

    /**
     * 0 plays without a computer opponent and goes straight to character select; 1 adds the
     * opponent, its gauge and cursor, the slow-down item, the skill key and the story screen.
     */
    private int modeId;

    /**
     * Toggled between 0 and 1 on the story screen; only 0 together with modeId 1 lets a win unlock
     * the next stage.
     */
    private int storyIndex;

    private int[][] portraitPositions = new int[][]{
            {47, 38}, {97, 38}, {147, 38},
            {22, 72}, {72, 72}, {122, 72}, {172, 72},
            {47, 106}, {97, 106}, {147, 106}
    };

    /**
     * 0 to 100 counter; the portrait arrows move by scrollTick % 3 px.
     */
    private int scrollTick;

    /**
     * Number drawn for each character on the select screen, indexed by roleIndex.
     */
    private int[] roleCosts = new int[]{19, 21, 20, 19, 18, 20, 17, 18, 22, 19};

    /**
     * Character description split at 180 px; rebuilt on every key in character select and on first
     * draw when null.
     */
    private String[] roleLines;

    /**
     * Description split to the info panel's width less 16 px, built when the info screen opens.
     */
    private String[] descLines;

    /**
     * One description per selectable character, indexed by roleIndex 0 to 9.
     */
    private String[] roleDescriptions = new String[]{"\u6765\u81ea\u4e0d\u5217\u98a0\u5e1d\u56fd\u7684\u8d35\u65cf\u5973\u5b50\uff0c\u4e00\u5fc3\u4ee5\u6210\u4e3a\u738b\u5983\u4e3a\u76ee\u6807\uff0c\u4ece\u5c0f\u5c31\u63a5\u53d7\u8d35\u65cf\u793c\u4eea\u7684\u5b66\u4e60\uff0c\u7cbe\u901a\u591a\u56fd\u8bed\u8a00\uff0c\u5bf9\u4e8e\u8fd9\u6b21\u6bd4\u8d5b\u5fd7\u5728\u5fc5\u5f97\u3002",
            "\u7231\u597d\u65c5\u6e38\uff0c\u4e00\u5fc3\u60f3\u8d70\u904d\u4e16\u754c\u6240\u6709\u7684\u540d\u80dc\u53e4\u8ff9\uff0c\u4f46\u82e6\u4e8e\u7ecf\u6d4e\u56f0\u6270\uff0c\u4e00\u76f4\u8fdb\u5c55\u7f13\u6162\uff0c\u4e3a\u4e86\u8fbe\u6210\u81ea\u5df1\u7684\u613f\u671b\u800c\u7ade\u9009\u738b\u5b50\u5983\uff0c\u5e0c\u671b\u738b\u5b50\u80fd\u5e2e\u81ea\u5df1\u8fbe\u6210\u613f\u671b\u3002",
            "\u6700\u5927\u7684\u5fc3\u613f\u662f\u6210\u4e3a\u4e00\u4e2a\u4e16\u754c\u77e5\u540d\u7684\u821e\u8e48\u5bb6\uff0c\u4e3a\u4e86\u5b66\u4e60\u5404\u79cd\u821e\u8e48\u8db3\u8ff9\u904d\u5e03\u4e16\u754c\u5404\u5730\u3002\u7ade\u9009\u738b\u5b50\u5983\u53ea\u662f\u4e3a\u4e86\u5b66\u4e60\u5361\u62c9\u52a0\u5bab\u5ef7\u72ec\u6709\u7684\u821e\u8e48\u6280\u5de7\u3002",
            "\u4e2a\u6027\u5f00\u6717\u5927\u65b9\uff0c\u70ed\u8877\u4e8e\u5404\u79cd\u6148\u5584\u4e8b\u4e1a\uff0c\u542c\u8bf4\u7ade\u9009\u4e0a\u738b\u5b50\u5983\u540e\u80fd\u591f\u83b7\u5f97\u5927\u91cf\u7684\u8d22\u5bcc\uff0c\u6b23\u7136\u800c\u5f80\uff0c\u5e0c\u671b\u81ea\u5df1\u80fd\u83b7\u5f97\u66f4\u591a\u7684\u8d22\u5bcc\u5e2e\u52a9\u66f4\u591a\u6709\u56f0\u96be\u7684\u4eba\u3002",
            "\u7cca\u6d82\u7684\u5c0f\u62a4\u58eb\uff0c\u672c\u6765\u662f\u60f3\u62a5\u540d\u53c2\u52a0\u4e00\u4e2a\u533b\u7597\u673a\u6784\u7684\u57f9\u8bad\uff0c\u7ed3\u679c\u62ff\u9519\u62a5\u540d\u8868\u53c2\u52a0\u4e86\u738b\u5b50\u5983\u7684\u9009\u4e3e\uff0c\u5374\u610f\u5916\u8fdb\u5165\u4e86\u51b3\u8d5b\u5019\u9009\u4eba\u540d\u5355\u3002\u636e\u8bf4\u738b\u5b50\u5f88\u559c\u6b22\u5979\uff0c\u73b0\u5728\u53ef\u662f\u9009\u62d4\u7684\u70ed\u95e8\u4eba\u9009\u5462\u3002",
            "\u5916\u8868\u67d4\u8f6f\uff0c\u4f46\u6709\u4e00\u4e2a\u5916\u4eba\u4e0d\u77e5\u9053\u7684\u7656\u597d\uff0c\u559c\u6b22\u66b4\u529b\u62c6\u9664\u5404\u79cd\u963b\u6321\u81ea\u5df1\u89c6\u7ebf\u7684\u5efa\u7b51\u7269\uff0c\u53ea\u8981\u89c1\u5230\u6709\u4e1c\u897f\u6321\u5728\u81ea\u5df1\u8eab\u524d\uff0c\u5c31\u4f1a\u9a6c\u4e0a\u8f6c\u53d8\u6027\u683c\u3002\u7236\u4eb2\u7ed9\u4ed6\u62a5\u540d\u53c2\u52a0\u9009\u62d4\uff0c\u5e0c\u671b\u7ed3\u5a5a\u80fd\u591f\u6539\u53d8\u5979\u7684\u8fd9\u79cd\u6027\u683c\u3002",
            "\u4ece\u5c0f\u5c31\u5f88\u5d07\u62dc\u5f53\u53a8\u5e08\u7684\u7236\u4eb2\uff0c\u4f46\u7238\u7238\u4e0d\u5e78\u5728\u4e00\u6b21\u8f66\u7978\u4e2d\u4e27\u751f\uff0c\u4e3a\u4e86\u7ee7\u627f\u7236\u4eb2\u7684\u4e8b\u4e1a\uff0c\u5979\u51b3\u5fc3\u6210\u4e3a\u4e16\u754c\u4e0a\u6700\u597d\u7684\u53a8\u5e08\uff0c\u5e0c\u671b\u901a\u8fc7\u738b\u5b50\u5983\u7684\u9009\u62d4\u53d6\u5f97\u5728\u5361\u62c9\u52a0\u5b66\u4e60\u5bab\u5ef7\u6599\u7406\u7684\u673a\u4f1a\u3002",
            "\u51fa\u8eab\u4e8e\u6b66\u672f\u4e16\u5bb6\uff0c\u4ece\u5c0f\u7ec3\u4e60\u6b66\u672f\uff0c\u5d07\u62dc\u7684\u5076\u50cf\u662f\u674e\u5c0f\u9f99\uff0c\u6700\u7231\u505a\u7684\u4e8b\u60c5\u5c31\u662f\u6253\u62b1\u4e0d\u5e73\uff0c\u559c\u6b22\u7ed3\u4ea4\u4e16\u754c\u5404\u5730\u7684\u670b\u53cb\uff0c\u601d\u60f3\u5355\u7eaf\uff0c\u53c2\u52a0\u9009\u62d4\u53ea\u662f\u56e0\u4e3a\u542c\u8bf4\u80fd\u6709\u514d\u8d39\u7684\u7f8e\u98df\u4f9b\u5e94\u4fbf\u6beb\u4e0d\u72b9\u8c6b\u7684\u62a5\u4e86\u540d\u3002",
            "\u5728\u56fd\u5185\u5177\u6709\u5f88\u9ad8\u4eba\u6c14\u7684\u6b4c\u821e\u4f0e\uff0c\u4f46\u81ea\u5df1\u76f8\u5f53\u538c\u5026\u8fd9\u6837\u7684\u751f\u6d3b\uff0c\u66f4\u52a0\u5e0c\u671b\u80fd\u591f\u6709\u4e00\u4e2a\u7a33\u5b9a\u7684\u5bb6\u5ead\uff0c\u5728\u5bb6\u76f8\u592b\u6559\u5b50\uff0c\u53c2\u52a0\u9009\u62d4\u4e5f\u662f\u4e3a\u4e86\u5b8c\u6210\u81ea\u5df1\u7684\u8fd9\u4e2a\u5fc3\u613f\u3002",
            "\u7231\u597d\u8fd0\u52a8\uff0c\u7279\u522b\u662f\u5bf9\u68d2\u7403\u8fd0\u52a8\u76f8\u5f53\u7740\u8ff7\uff0c\u65e0\u8bba\u4ec0\u4e48\u90fd\u60f3\u4e0e\u4eba\u4e00\u7edd\u9ad8\u4e0b\uff0c\u6700\u53d7\u4e0d\u4e86\u7684\u5c31\u662f\u5728\u6bd4\u8d5b\u4e2d\u8f93\u7ed9\u5bf9\u624b\uff0c\u672c\u8eab\u5bf9\u738b\u5b50\u5983\u9009\u62d4\u4e0d\u662f\u5f88\u611f\u5174\u8da3\uff0c\u53ea\u662f\u4e0d\u60f3\u8f93\u7ed9\u5176\u4ed6\u7684\u7ade\u4e89\u5bf9\u624b\u624d\u7ee7\u7eed\u53c2\u52a0\u6bd4\u8d5b\u3002"};

    /**
     * Scroll of the description text: falls 3 px per frame and restarts at 0 once all lines and
     * the clip height have passed.
     */
    private int textScroll;

    /**
     * Offset of the overlay frames from a character's body, one pair for each character 0 to 10.
     * The player's sprite is mirrored, so its x is counted from the right edge instead of the
     * left.
     */
    private int[][] roleOffsets = new int[][]{
            {20, 57}, {33, 40}, {6, 44}, {17, 39}, {38, 41}, {51, 82}, {0, 34}, {12, 36}, {13, 37}, {17, 50}, {27, 70}
    };

    /**
     * Frames the current blink or flash has lasted.
     */
    private int blinkTick;

    /**
     * True while the info screen shows the blink overlay.
     */
    private boolean blinking;

    /**
     * Which overlay each character shows: A draws frame 1, B frame 2. Items and skills set them,
     * and drawGameScene clears all four together after a random time.
     */
    private boolean playerFlashA;

    private boolean playerFlashB;

    private boolean enemyFlashA;

    private boolean enemyFlashB;

    /**
     * Top of the player's sprite, by character, so taller images are raised further above the
     * screen top.
     */
    private int playerSpriteY;

    private int enemySpriteY;

    /**
     * Energy from 0 upwards, +12 per pair, drawn from the bottom of a 68-px column; at 64 or more
     * the gauge blinks and the skill is ready. After six pairs it is 72.
     */
    private int playerGauge;

    private int enemyGauge;

    /**
     * Gauge gain per pair, set to 12 for both sides at round start.
     */
    private int playerGaugeStep;

    private int enemyGaugeStep;

    /**
     * Counters that make a full gauge blink every other frame.
     */
    private int playerBlinkTick;

    private int enemyBlinkTick;

    /**
     * Frames the heart has been shown; it disappears after 31.
     */
    private int heartTick;

    private boolean showHeart;

    /**
     * Elapsed part of the round, 0 to progressMax, one per frame while the time bar runs. The bar
     * shrinks and the marker moves left by progressAmount * 134 / progressMax px.
     */
    private int progressAmount;

    /**
     * Request for drawTimeBar to enter step 2; set when the go intro ends and when a time stop
     * expires.
     */
    private boolean goNext;

    /**
     * Request for drawTimeBar to enter the time-stop step 3.
     */
    private boolean timeStopPending;

    /**
     * Request for drawTimeBar to re-enter the running step 0.
     */
    private boolean goToState;

    /**
     * Request to start loading1Anim's closing sequence once time is used up.
     */
    private boolean startLoadPending;

    /**
     * Time bar step: -1 idle, 0 running, 1 and 2 restarting, 3 stopped. Only step 0 adds to
     * progressAmount.
     */
    private int loadStep = -1;

    /**
     * Frames in a round: 1500 minus 20 per stage, e.g. 1300 on stage 10 and 700 on stage 40.
     */
    private int progressMax = 1500;

    /**
     * True from a time-stop key until its 151 frames have elapsed.
     */
    private boolean timeStopActive;

    /**
     * Frames of the current time stop.
     */
    private int timeStopTimer;

    /**
     * Selected stage, 0 to 40, saved with the stats and restored by loadData.
     */
    private int mapIndex = 0;

    /**
     * Number of stages reachable on the map; right moves mapIndex no further than mapUnlocked - 1.
     */
    private int mapUnlocked = 1;

    /**
     * Where the map image is drawn so that the region around the current stage is on screen.
     */
    private int mapOffsetX;

    private int mapOffsetY;

    /**
     * Stage positions on the map image, one per stage 0 to 40; every fourth one is a city.
     */
    private int[][] mapPoints = new int[][]{
            {4, 263}, {69, 303}, {87, 293}, {91, 274}, {13, 193},
            {101, 264}, {114, 264}, {127, 262}, {126, 235}, {138, 235},
            {146, 224}, {158, 217}, {167, 206}, {214, 253}, {228, 267},
            {243, 280}, {250, 243}, {262, 265}, {251, 252}, {245, 236},
            {239, 177}, {314, 213}, {334, 212}, {346, 203}, {299, 142},
            {257, 180}, {187, 187}, {130, 167}, {68, 82}, {143, 124},
            {155, 112}, {163, 101}, {140, 52}, {186, 108}, {185, 129},
            {216, 146}, {221, 94}, {262, 97}, {269, 92}, {276, 87},
            {257, 0}
    };

    /**
     * 0 to 100 counter; the current stage is drawn on two of every four frames.
     */
    private int mapTick;

    /**
     * In-game menu item, 0 to 3, wrapping.
     */
    private int subMenuIndex;

    /**
     * Wall-clock time of the first game frame and of the latest one.
     */
    private long startTime;

    private long endTime;

    /**
     * True from a successful player match until its bubbles finish and the score is added three
     * frames later; moves are blocked meanwhile.
     */
    private boolean playerMatchPending;

    /**
     * False during the go intro; the time bar, the opponent and the player's keys wait until it
     * ends.
     */
    private boolean boardReady;

    /**
     * Paint count of the go intro; its frame advances on every second paint.
     */
    private int goTick;

    /**
     * The opponent has picked a target pair.
     */
    private boolean enemyPlanned;

    /**
     * The opponent has reached and handled its first target cell and now heads for the second.
     */
    private boolean enemyMoved;

    /**
     * Frames each pending match has been shown; scoring happens when it passes 2.
     */
    private int playerMatchTicks;

    private int enemyMatchTicks;

    /**
     * True while the opponent's matched pair is being removed and scored; the player cannot pick
     * meanwhile.
     */
    private boolean enemyMatchPending;

    /**
     * 0 to 100 counter pacing opponent moves.
     */
    private int enemyTick;

    /**
     * Frames per opponent step: 8 minus mapIndex / 10, e.g. 6 on stage 25; a slow-down adds 2 for
     * a while.
     */
    private int enemySpeed;

    /**
     * Set by the 0 key and consumed by updateEnemy, which adds 2 to enemySpeed once.
     */
    private boolean slowDownPending;

    /**
     * True until updateEnemy restores enemySpeed after 151 frames; also shows the weight on the
     * opponent's cursor.
     */
    private boolean slowDownActive;

    private int slowDownTimer;

    /**
     * Guard shared by the player, opponent and missile paths so that a matched pair's positions
     * are captured and its cells cleared only once; cleared again after scoring.
     */
    private boolean cellsUpdated;

    /**
     * Translucent black for the result screen: alpha 117 in the top byte of an ARGB value, with
     * zero red, green and blue.
     */
    private static int overlayAlpha = 117;

    private static int overlayRed = 0;

    private static int overlayGreen = 0;

    private static int overlayBlue = 0;

    private static int overlayColor = overlayAlpha << 24;

    public static int unusedPublic = 0;

    /**
     * Counters for the two-frame strip animated on the result screen.
     */
    private int heroTick;

    private int heroFrame;

    /**
     * Round results; once either is set, timing, opponent moves and play keys stop, and the result
     * screen is drawn.
     */
    private boolean playerLost;

    private boolean playerWon;

    /**
     * Skill type of each side, looked up in skillTypes by the side's character when a round
     * starts.
     */
    private int playerSkill;

    private int enemySkill;

    /**
     * Active skills indexed by skill type, so only entries 0 to 2 are set; all eleven are cleared
     * at round start.
     */
    private boolean[] enemySkillOn = new boolean[11];

    private boolean[] playerSkillOn = new boolean[11];

    // skill per character: 0 freeze, 1 confuse, 2 shield
    private int[] skillTypes = new int[]{0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1};

    /**
     * Frames the ice has sat on the frozen cursor.
     */
    private int enemyFreezeTicks;

    /**
     * y of the falling ice, growing 20 px per frame until it passes the target cursor's cell.
     */
    private int enemyFreezeDropY;

    private int playerFreezeTicks;

    private int playerFreezeDropY;

    /**
     * Frames a confuse skill has lasted; it ends after 151.
     */
    private int enemyConfuseTicks;

    private int playerConfuseTicks;

    /**
     * Tile set index, mapIndex / 12.
     */
    private int kuaiIndex;

    /**
     * Six tile strips, loaded only for state 17.
     */
    private Image[] kuaiImages = new Image[6];

    /**
     * Ensures the explosion sound starts once per missile.
     */
    private boolean effectPlayed;

    /**
     * Explosion sound from 0.mp3, prefetched in the constructor and started by playEffect.
     */
    private Player bgPlayer;

    /**
     * Looping music player, replaced on every playMusic call.
     */
    private Player midiPlayer;

    private Control[] controls;

    /**
     * Volume control found on the last player scanned, shared by the music and the explosion
     * sound.
     */
    private VolumeControl volumeControl;

    /**
     * Music volume, 0 to 90 in steps of 15; soundLevel is the matching step 0 to 6. Both start at
     * 0, and run stops the music while volume is 0.
     */
    public static int volume;

    public static int soundLevel;

    /**
     * True while a missile animation runs. bombTriggered is set at launch so that the opponent
     * re-plans when it reaches its second cell, and cleared when the missile ends.
     */
    private boolean bombArmed;

    private boolean bombTriggered;

    /**
     * Last key after mapping; 9999 once released, which matches no case.
     */
    private int pressedKey = 0;

    /**
     * Held up or down keys, which scroll the help and about text.
     */
    private boolean scrollUp;

    private boolean scrollDown;

    /**
     * Shield frame 0 to 3, shared by both cursor drawers.
     */
    private int shieldFrame;

    /**
     * 0 to 100 counter; the slow-down weight bobs by weightTick % 3 px.
     */
    private int weightTick;

    /**
     * State and volume saved by hideNotify and restored when leaving the hidden-pause screen.
     */
    private int savedState;

    private int savedVolume;

    /**
     * For positive k the unsigned shift clears the sign bit before the modulo, so the result is 0
     * to k - 1; randomInt(30) yields 0 on about one call in 30. For negative k the result keeps
     * the sign of nextInt. Callers pass 20, 30, 50 and 50 - mapIndex, which stays at least 10.
     */
    private int randomInt(int k) {
        int result;
        if (k > 0) {
            result = (random.nextInt() >>> 1) % k;
        } else {
            result = random.nextInt() % -k;
        }
        return result;
    }

    /**
     * Used for left-facing copies of sprites and arrows and for the mirrored corner of each frame.
     */
    private static void drawMirrored(Graphics g, Image img, int x, int y, int anchor) {
        // The anchor argument is ignored; the region is always placed with its top-left at (x, y).
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, 0);
    }

    private static void drawRotated180(Graphics g, Image img, int x, int y, int anchor) {
        // The anchor is ignored as above.
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_ROT180, x, y, 0);
    }

    private static void drawRotated90(Graphics g, Image img, int x, int y, int anchor) {
        // The anchor is ignored as above.
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_ROT90, x, y, 0);
    }

    /**
     * Stores the stats. The first call also writes the saverms flag so the title menu offers item
     * 1. The llk record holds 11 win counts, 11 play counts, mapIndex and mapUnlocked, 24 ints or
     * 96 bytes, in the order loadData reads them.
     */
    private void saveData() {
        if (saveFlag == 0) {
            saveFlag = 1;
            try {
                RecordStore.deleteRecordStore("saverms");
            } catch (RecordStoreException ignored) {
            }
            try {
                RecordStore rs = RecordStore.openRecordStore("saverms", true);
                byte[] flag = new byte[1];
                flag[0] = saveFlag;
                rs.addRecord(flag, 0, flag.length);
                rs.closeRecordStore();
            } catch (RecordStoreException ignored) {
            }
        }
        // Deleting llk first leaves no store, so openRecordStore creates it and addRecord sets
        // saveRecordId; setRecord is used only when the delete failed and the old record is still
        // there.
        String name = "llk";
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
            System.out.println("delete RMS rms1 failure");
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            for (int i = 0; i < winCounts.length; i++) {
                out.writeInt(winCounts[i]);
            }
            for (int i = 0; i < playCounts.length; i++) {
                out.writeInt(playCounts[i]);
            }
            out.writeInt(mapIndex);
            out.writeInt(mapUnlocked);
            saveStore = RecordStore.openRecordStore(name, true);
            byte[] buffer = baos.toByteArray();
            if (saveStore.getNumRecords() == 0) {
                saveRecordId = saveStore.addRecord(buffer, 0, buffer.length);
            } else {
                saveStore.setRecord(saveRecordId, buffer, 0, buffer.length);
            }
            saveStore.closeRecordStore();
            out.close();
            baos.close();
        } catch (Exception e) {
            // On any failure the store is closed if possible and the message printed; the stats in
            // memory stay as they were.
            try {
                saveStore.closeRecordStore();
            } catch (Exception ignored) {
            }
            System.out.println("DataSave() exception");
        }
    }

    /**
     * Reads the stats written by saveData into winCounts, playCounts, mapIndex and mapUnlocked,
     * creating the store if it is missing.
     */
    private void loadData() {
        String name = "llk";
        byte[] buffer = new byte[4];
        for (int i = 0; i < 4; i++) {
            buffer[i] = 0;
        }
        try {
            saveStore = RecordStore.openRecordStore(name, true);
            // The newest record id is taken as getNextRecordID() - 1; with one record ever added,
            // next is 2 and this gives 1.
            if ((saveRecordId = saveStore.getNextRecordID()) > 0) {
                saveRecordId--;
            }
            if (saveStore.getNumRecords() == 0) {
                // A new store gets a 4-byte zero record. Reading that record on a later call reads
                // winCounts[0] as 0, then throws on the second int; the catch handles it and
                // leaves the other values unchanged.
                saveRecordId = saveStore.addRecord(buffer, 0, buffer.length);
            } else {
                byte[] data = saveStore.getRecord(saveRecordId);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bais);
                for (int i = 0; i < winCounts.length; i++) {
                    winCounts[i] = in.readInt();
                }
                for (int i = 0; i < playCounts.length; i++) {
                    playCounts[i] = in.readInt();
                }
                mapIndex = in.readInt();
                mapUnlocked = in.readInt();
                in.close();
                bais.close();
            }
            saveStore.closeRecordStore();
        } catch (Exception e) {
            try {
                saveStore.closeRecordStore();
            } catch (Exception ignored) {
            }
            System.out.println("DataLoad() exception");
        }
    }

    /**
     * Loads the startup assets and stored flags, starts the startup music and prepares the
     * explosion player, then starts the frame thread and the one-second timer.
     */
    public GameCanvas(LLKMIDlet midlet) {
        String[] skillNames = {"\u51b0\u51bb", "\u795e\u9b42\u98a0\u5012", "\u6597\u8f6c\u661f\u79fb"};
        loadImages(0);
        loadData();
        // Track 0 is the music of the startup sound screen, which the constructor's state 0 leads
        // into.
        playMusic(0);
        try {
            bgPlayer = Manager.createPlayer(getClass().getResourceAsStream("0.mp3"), "audio/mpeg");
            bgPlayer.realize();
            bgPlayer.prefetch();
        } catch (Exception ignored) {
        }
        try {
            logoImage = Image.createImage("/logo/exit.png");
            yesImage = Image.createImage("/yes.png");
            noImage = Image.createImage("/no.png");
            soundImages = new Image[2];
            soundImages[0] = Image.createImage("/sound0.png");
            soundImages[1] = Image.createImage("/sound1.png");
            roleBreakImage = Image.createImage("/rolebreak.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing cgrms store leaves cgFlag at 0, so the intro CG plays after the sound screen
        // on this launch.
        try {
            RecordStore store = RecordStore.openRecordStore("cgrms", false);
            cgFlag = store.getRecord(1)[0];
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            cgFlag = 0;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("saverms", false);
            saveFlag = store.getRecord(1)[0];
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            saveFlag = 0;
        }
        this.midlet = midlet;
        // All layout in this class assumes a 240 by 320 screen.
        setFullScreenMode(true);
        gameThread = new Thread(this);
        gameThread.start();
        tickTask = new TickTask();
        timer = new Timer();
        timeBudget = maxTime;
        // TickTask runs at once and then every 1000 ms for the life of the canvas.
        timer.schedule(tickTask, 0L, 1000L);
        bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        frameCounter = getWidth();
    }

    /**
     * Each call draws one frame. The draw methods reached from here also advance animations,
     * counters and game rules, so the game runs at the rate run requests repaints.
     */
    public final void paint(Graphics g) {
        g.setColor(0);
        g.setFont(smallFont);
        // Clears to black; every screen below draws into a fixed 240 by 320 area.
        g.fillRect(0, 0, 240, 320);

        switch (state) {
            case 0: // logo
                logoLoop(g);
                return;
            case 1: // sound settings
            case 26: // sound settings from the game menu
                soundSetting(g);
                return;
            case 2: // main menu
                titleLoop(g);
                return;
            case 3: // help
                drawHelpScroll(g);
                return;
            case 4: // about
                drawCreditsScroll(g);
                return;
            case 5: // game
                drawGameScene(g);
                return;
            case 7: // game over
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
                // Anchor 20 is TOP | LEFT; elsewhere 17 is TOP | HCENTER, 36 BOTTOM | LEFT, 40
                // BOTTOM | RIGHT and 24 TOP | RIGHT.
                g.drawImage(gameOverImage, 120 - gameOverImage.getWidth() / 2, 160 - gameOverImage.getHeight() / 2, 20);
                g.setFont(bigFont);
                g.setClip(210, 290, 30, 30);
                g.setColor(255, 255, 255);
                g.drawString("\u8fd4\u56de", 210, 295, 20);
                if (state != 7) {
                    unloadImages(7);
                    state = 2;
                }
                return;
            case 8: // victory
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(congImage, 120 - congImage.getWidth() / 2, 160 - congImage.getHeight() / 2, 20);
                g.setFont(bigFont);
                g.setClip(210, 290, 30, 30);
                g.setColor(255, 255, 255);
                g.drawString("\u8fd4\u56de", 210, 295, 20);
                if (state != 8) {
                    unloadImages(8);
                }
                return;
            case 9: // exit
                midlet.exit();
                break;
            case 17:
                return;
            case 20: // story selection
                modeSelection(g);
                return;
            case 21: // character select
                drawCharacterSelect(g);
                return;
            case 22: // character info
                drawCharacterInfo(g);
                return;
            case 23: // loading
                loadLoop(g);
                return;
            case 24: // map
                drawMapScene(g);
                return;
            case 25: // in-game menu
                drawPauseMenu(g);
                return;
            case 27: // return to main menu prompt
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.setColor(-1);
                // Answered in keyPressed: confirm goes back to the title through the loading
                // screen, back returns to the in-game menu.
                g.drawString("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 120, 160, 17);
                g.drawString("\u662f", 5, 315, 36);
                g.drawString("\u5426", 235, 315, 40);
                return;
            case 28: // mode menu
                drawModeMenu(g);
                return;
            case 29: // intro CG
                cgLoop(g);
                return;
            case 30: // pause
            case 35: // pause
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
                g.setColor(-1);
                g.drawString("\u6e38\u620f\u6682\u505c", 120, 160, 17);
                g.drawString("\u8fd4\u56de", 235, 315, 40);
                return;
            case 31: // all stages cleared
                drawAllClear(g);
                return;
            case 32: // exit prompt
                confirmExit(g);
                return;
            case 34: // ask to watch the CG
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(-1);
                // Answered in keyPressed: -6 plays the CG, -7 skips it and loads the title.
                g.drawString("\u662f\u5426\u89c2\u770bCG\uff1f", 120, 160, 17);
                g.drawString("\u662f", 5, 315, 36);
                g.drawString("\u5426", 235, 315, 40);
                return;
            default:
                break;
        }
    }

    /**
     * Shows the logo for two frames, then drops its image and goes to the startup sound screen.
     */
    private void logoLoop(Graphics g) {
        logoTicks++;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(logoImages[0], 120, 110, 17);
        if (logoTicks == 2) {
            System.gc();
            unloadImages(0);
            state = 1;
        }
    }

    /**
     * Images are reloaded if null because other screens release them. The filled bar shows 11 *
     * soundLevel px, e.g. 33 px at level 3 and 66 px at level 6.
     */
    private void soundSetting(Graphics g) {
        try {
            if (soundImages == null) {
                soundImages = new Image[2];
                soundImages[0] = Image.createImage("/sound0.png");
                soundImages[1] = Image.createImage("/sound1.png");
            }
            if (roleBreakImage == null) {
                roleBreakImage = Image.createImage("/rolebreak.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(roleBreakImage, 0, 0, 0);
        g.drawImage(soundImages[0], 120 - soundImages[0].getWidth() / 2, 160 - soundImages[0].getHeight() / 2, 0);
        g.setClip(120 - soundImages[0].getWidth() / 2, 160 - soundImages[1].getHeight() / 2, 11 * soundLevel, 51);
        g.drawImage(soundImages[1], 120 - soundImages[0].getWidth() / 2, 160 - soundImages[1].getHeight() / 2, 0);
        drawSoftKeys(g, true, false);
    }

    /**
     * Drops the two title parts in and bounces them, then shows the selected menu label with
     * bobbing arrows; keys are taken only after logoDone is set at the end.
     */
    private void titleLoop(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(titleImages[0], 0, 0, 0);
        g.drawImage(titleImages[1], 120, logoY1 - titleImages[1].getHeight(), 17);
        g.drawImage(titleImages[2], 120, logoY2 - titleImages[2].getHeight(), 17);
        // first title part drops in and bounces
        if (logoY1 < titleImages[1].getHeight() + 95 - logoVel1 * logoVel1) {
            // Each frame the velocity grows by one and the drop is its square: from logoVel1 4 the
            // steps are 25, 36, 49 px and so on. The test stops the fall before a step would pass
            // the landing baseline of height + 95.
            logoVel1++;
            logoY1 += logoVel1 * logoVel1;
            return;
        }
        // After landing, the baseline goes to height + 95, then height + 85, then stays at height
        // + 90, so the image's top settles at y 90 after a small bounce; logoStep1 keeps growing,
        // which keeps the last branch.
        logoStep1++;
        if (logoStep1 < 2) {
            logoY1 = titleImages[1].getHeight() + 95;
            return;
        }
        if (logoStep1 < 3) {
            logoY1 = titleImages[1].getHeight() + 85;
            return;
        }
        logoY1 = titleImages[1].getHeight() + 90;
        // then the second part
        if (logoY2 < titleImages[2].getHeight() + 10 - logoVel2 * logoVel2) {
            logoVel2++;
            logoY2 += logoVel2 * logoVel2;
            return;
        }
        // logoStep2 is incremented before its first test, so the first value checked is 1; the
        // second part goes to height + 5, then stays at height + 10.
        logoStep2++;
        if (logoStep2 < 1) {
            logoY2 = titleImages[2].getHeight() + 15;
            return;
        }
        if (logoStep2 < 2) {
            logoY2 = titleImages[2].getHeight() + 5;
            return;
        }
        logoY2 = titleImages[2].getHeight() + 10;
        logoDone = true;
        // From here logoDone is true and every frame draws the menu label and arrows.
        cdTick++;
        if (cdTick > 100) {
            cdTick = 0;
        }
        g.drawImage(cdWordImages[menuIndex], 120, 290, 17);
        // The left arrow moves left and the right arrow right by cdTick % 5 px, 0 to 4.
        drawMirrored(g, cdArrowImage, 40 - cdTick % 5, 295, 0);
        g.drawImage(cdArrowImage, 200 - cdArrowImage.getWidth() + cdTick % 5, 295, 0);
    }

    /**
     * Draws the story screen. After a toggle key it advances modeAnim one frame per paint until
     * frame 4, then clears the held flag so another toggle is accepted.
     */
    private void modeSelection(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(msBreakImage, 0, 0, 0);
        // frames[playType][frameIndex << 1] is the frame id of the current step; here frameIndex
        // is stepped directly instead of through advanceAnimation.
        modeAnim.draw(g, modeImages, 120, 160, modeAnim.frames[modeAnim.playType][modeAnim.frameIndex << 1], false, false);
        if (modeUpHeld) {
            modeAnim.frameIndex++;
            if (modeAnim.frameIndex > 4) {
                modeAnim.frameIndex = 4;
                modeUpHeld = false;
            }
        } else if (modeDownHeld) {
            modeAnim.frameIndex++;
            if (modeAnim.frameIndex > 4) {
                modeAnim.frameIndex = 4;
                modeDownHeld = false;
            }
        }
        drawSoftKeys(g, true, true);
    }

    /**
     * Plays the loading screen: loading2 runs its intro once, then the bar is revealed slideStep
     * px per frame while the percentage rises, then loading1 plays its closing sequence, and when
     * that ends state becomes nextState.
     */
    private void loadLoop(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(-1);
        loading1Anim.draw(g, loading1Images, 210, 275, loading1Anim.frames[loading1Anim.playType][loading1Anim.frameIndex << 1], true, false);
        advanceAnimation(loading1Anim);
        if (loading1Anim.playType != 1) {
            // The clip widens with slideX, so the bar appears from left to right.
            g.setClip(56 + slideX, 265, 3 * load0Images[1].getWidth() + load0Images[0].getWidth(), 10);
            drawMirrored(g, load0Images[0], 56, 265, 0);
            for (int i = 0; i < 3; i++) {
                g.drawImage(load0Images[1], 56 + load0Images[0].getWidth() + i * load0Images[1].getWidth(), 265, 0);
            }
        }
        if (!loading2Anim.finished) {
            loading2Anim.playType = 2;
            loading2Anim.draw(g, loading2Images, 30, 275, loading2Anim.frames[loading2Anim.playType][loading2Anim.frameIndex << 1], true, false);
            advanceAnimation(loading2Anim);
        }
        if (loading2Anim.finished) {
            if (slideX < 3 * load0Images[1].getWidth() + load0Images[0].getWidth()) {
                slideX += slideStep;
            } else {
                slideTicks++;
                if (slideTicks < 2) {
                    resetAnimation(loading1Anim, 1);
                }
                if (loading1Anim.finished) {
                    // All three playTypes go back to 0 so the next loading starts from its first
                    // sequence.
                    state = nextState;
                    loading1Anim.playType = 0;
                    loading2Anim.playType = 0;
                    loading3Anim.playType = 0;
                }
            }
            loading2Anim.playType = 0;
            loading2Anim.draw(g, loading2Images, 30, 275, loading2Anim.frames[loading2Anim.playType][loading2Anim.frameIndex << 1], true, false);
            advanceAnimation(loading2Anim);
            if (loading1Anim.playType != 1) {
                loading3Anim.draw(g, loading3Images, 56 + slideX, 274, loading3Anim.frames[loading3Anim.playType][loading3Anim.frameIndex << 1], true, false);
                advanceAnimation(loading3Anim);
                // Frames needed to reveal the bar, e.g. 20 if it spans 140 px; the percentage then
                // rises 5 per frame and is set to 100 once it is 95 or more.
                int steps = (3 * load0Images[1].getWidth() + load0Images[0].getWidth()) / slideStep;
                if (progress < 100 - 100 / steps) {
                    progress += 100 / steps;
                } else {
                    progress = 100;
                }
            }
        }
        g.setClip(0, 0, 240, 320);
        drawNumber(g, "" + progress, shuziImage, 110, 290);
        g.setClip(0, 0, 240, 320);
        g.drawImage(baifenbiImage, 135, 290, 0);
    }

    /**
     * Shows the two mode labels; which image sits in which slot and where the marker goes depend
     * on modeId.
     */
    private void drawModeMenu(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(msBreakImage, 0, 0, 0);
        if (modeId == 0) {
            // The upper clip shows rows 0 to 32 of an image drawn at 111; the lower clip at 179
            // shows rows 33 to 65 of one drawn at 146.
            g.setClip(64, 111, 110, 33);
            g.drawImage(duizhanImages[1], 64, 111, 0);
            g.setClip(64, 179, 110, 33);
            g.drawImage(duizhanImages[0], 64, 146, 0);
            g.setClip(0, 0, 240, 320);
            g.drawImage(modeDexImage, 180, 125, 0);
        } else if (modeId == 1) {
            g.setClip(64, 111, 110, 33);
            g.drawImage(duizhanImages[0], 64, 111, 0);
            g.setClip(64, 179, 110, 33);
            g.drawImage(duizhanImages[1], 64, 146, 0);
            g.setClip(0, 0, 240, 320);
            g.drawImage(modeDexImage, 180, 190, 0);
        }
        drawSoftKeys(g, true, true);
    }

    /**
     * Draws the intro CG over the scrolling background: phase 0 is drawIntroCg, phase 1 the
     * closing sequence that ends in returnToTitle.
     */
    private void cgLoop(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawCgBackground(g);
        switch (cgPhase) {
            case 0:
                drawIntroCg(g);
                return;
            case 1:
                // cgImages[13] is bottom-anchored and rises with cgDropLen, with a filled strip of
                // the same rise below it.
                g.drawImage(cgImages[13], 0, cgImages[13].getHeight() - cgDropLen, 36);
                g.setColor(15722404);
                g.fillRect(0, 320 - cgDropLen, 240, 50);
                // The slide-in image moves right 10 px per frame until cgAnimX reaches 240 minus
                // half its width.
                if (cgAnimX < 240 - cgImages[14].getWidth() / 2) {
                    cgAnimX += 10;
                    g.drawImage(cgImages[14], -cgImages[14].getWidth() + cgAnimX, 160 - cgImages[14].getHeight() / 2 + cgShakeY, 0);
                    return;
                }
                // Image 15 replaces 14 at the same x and jiggles by cgShakeY % 2 for 20 frames
                // before moving up 10 px per frame while image 13 rises 2.
                g.drawImage(cgImages[15], -cgImages[15].getWidth() + cgAnimX, 160 - cgImages[15].getHeight() / 2 + cgShakeY % 2 - cgDrop, 0);
                cgWait++;
                if (cgWait < 20) {
                    cgShakeY++;
                    return;
                }
                // The image has left the top once cgDrop passes 160 plus half its height; cgShakeY
                // stays 0 on these frames, ready for the bars.
                if (cgDrop < 160 + cgImages[15].getHeight() / 2) {
                    cgDrop += 10;
                    cgDropLen += 2;
                    cgShakeY = 0;
                    return;
                }
                // closing black bars
                g.setColor(0);
                // Bars grow 15 px per frame from top and bottom; once past 145 each is set to 160,
                // which covers the screen.
                g.fillRect(0, 0, 240, cgShakeY);
                g.fillRect(0, 320 - cgShakeY, 240, 320);
                if (cgShakeY < 145) {
                    cgShakeY += 15;
                    return;
                }
                cgShakeY = 160;
                cgCount++;
                // After three fully black frames the title is loaded through the loading screen.
                if (cgCount > 2) {
                    returnToTitle(29, 2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tiles cgImages[0] in four 4 by 4 blocks, two per offset pair placed 360 px apart, and
     * scrolls them 3 px per frame towards the upper left. The first pair wraps from 360 to -354,
     * the second from 720 to 6, so both repeat every 714 px, 238 frames.
     */
    private void drawCgBackground(Graphics g) {
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                g.drawImage(cgImages[0], i * cgImages[0].getWidth() - bgScrollX1, j * cgImages[0].getHeight() - bgScrollY1, 0);
            }
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                g.drawImage(cgImages[0], 360 + i * cgImages[0].getWidth() - bgScrollX1, j * cgImages[0].getHeight() - bgScrollY1, 0);
            }
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                g.drawImage(cgImages[0], i * cgImages[0].getWidth() - bgScrollX2, 360 + j * cgImages[0].getHeight() - bgScrollY2, 0);
            }
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                g.drawImage(cgImages[0], 360 + i * cgImages[0].getWidth() - bgScrollX2, 360 + j * cgImages[0].getHeight() - bgScrollY2, 0);
            }
        }
        bgScrollX1 += 3;
        bgScrollX2 += 3;
        bgScrollY1 += 3;
        bgScrollY2 += 3;
        if (bgScrollX1 > 360) {
            bgScrollX1 = -354;
        }
        if (bgScrollX2 > 720) {
            bgScrollX2 = 6;
        }
        if (bgScrollY1 > 360) {
            bgScrollY1 = -354;
        }
        if (bgScrollY2 > 720) {
            bgScrollY2 = 6;
        }
    }

    /**
     * Reloads images if null because they may have been released on the way from a round.
     */
    private void drawAllClear(Graphics g) {
        try {
            if (roleBreakImage == null) {
                roleBreakImage = Image.createImage("/rolebreak.png");
            }
            if (allClearImage == null) {
                allClearImage = loadImage("/gxtg.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        g.drawImage(roleBreakImage, 0, 0, 0);
        g.drawImage(allClearImage, 120, 160 - allClearImage.getHeight() / 2, 17);
        drawSoftKeys(g, true, false);
    }

    /**
     * Two-page exit prompt selected by exitChoice; keyPressed in state 32 moves between the pages
     * and exits.
     */
    private void confirmExit(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
        if (exitChoice == 0) {
            g.setColor(-1);
            g.drawString("\u662f\u5426\u9000\u51fa\uff1f", 120, 160, 17);
            g.setColor(16711680);
            g.drawString("\u662f", 5, 315, 36);
            g.setColor(-1);
            g.drawString("\u5426", 235, 315, 40);
            return;
        }
        if (exitChoice == 1) {
            g.setColor(-1);
            g.drawImage(logoImage, 120, 160 - logoImage.getHeight() / 2, 17);
            g.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 120, 130, 17);
            g.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", 120, 160, 17);
            g.drawString("games.example", 120, 190, 17);
            g.setColor(16711680);
            g.drawString("\u8bbf\u95ee", 5, 315, 36);
            g.setColor(-1);
            g.drawString("\u9000\u51fa", 235, 315, 40);
        }
    }

    /**
     * Draws the confirm image at the bottom-left and the back image at the bottom-right; anchors
     * 36 and 40 place them by their bottom corners at y 318.
     */
    private void drawSoftKeys(Graphics g, boolean left, boolean right) {
        g.setClip(0, 0, 240, 320);
        if (left) {
            g.drawImage(yesImage, 2, 318, 36);
        }
        if (right) {
            g.drawImage(noImage, 238, 318, 40);
        }
    }

    /**
     * Loads the images a screen needs, keyed by state. Most entries load only if null, so images
     * still held from another screen are reused. One try covers each case, so an exception from
     * Image.createImage skips the rest of that case, while loadImage returns null and lets the
     * case go on.
     */
    private void loadImages(int stateId) {
        switch (stateId) {
            case 0: // logo
                try {
                    if (logoImages == null) {
                        logoImages = new Image[1];
                    }
                    logoImages[0] = Image.createImage("/logo0.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case 2: // title
                try {
                    if (titleImages == null) {
                        titleImages = new Image[3];
                        for (int i = 0; i < titleImages.length; i++) {
                            titleImages[i] = loadImage("/title" + i + ".png");
                        }
                    }
                    if (cdWordImages == null) {
                        cdWordImages = new Image[8];
                        for (int i = 0; i < cdWordImages.length; i++) {
                            cdWordImages[i] = loadImage("/cdwz" + i + ".png");
                        }
                    }
                    cdArrowImage = loadImage("/cdjt.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case 5: // game
                // The tile array is rebuilt each time a round is loaded.
                cellImages = new Image[imageCount];
                try {
                    if (goImages == null) {
                        goImages = new Image[1];
                        goImages[0] = Image.createImage("/go.png");
                    }
                    goAnim = new Animation();
                    goAnim.load(new DataInputStream(getClass().getResourceAsStream("/go.bin2")));
                    if (yunImages == null) {
                        yunImages = new Image[1];
                        yunImages[0] = Image.createImage("/yun.png");
                    }
                    yunAnim = new Animation();
                    yunAnim.load(new DataInputStream(getClass().getResourceAsStream("/yun.bin2")));
                    if (boboImages == null) {
                        boboImages = new Image[1];
                        boboImages[0] = Image.createImage("/Load/bobo.png");
                    }
                    boboAnim = new Animation();
                    boboAnim.loadAlt(new DataInputStream(getClass().getResourceAsStream("/Load/bobo.a")));
                    if (bingImages == null) {
                        bingImages = new Image[2];
                        for (int i = 0; i < bingImages.length; i++) {
                            bingImages[i] = Image.createImage("/bing" + i + ".png");
                        }
                    }
                    if (tjImages == null) {
                        tjImages = new Image[7];
                        for (int i = 0; i < tjImages.length; i++) {
                            tjImages[i] = Image.createImage("/tj" + i + ".png");
                        }
                    }
                    if (hongNumImage == null) {
                        hongNumImage = Image.createImage("/hongnum.png");
                    }
                    if (rolekuangImage == null) {
                        rolekuangImage = Image.createImage("/rolekuang.png");
                    }
                    if (sprkuangImage == null) {
                        sprkuangImage = Image.createImage("/sprkuang.png");
                    }
                    if (leikuangImage == null) {
                        leikuangImage = Image.createImage("/leikuang.png");
                    }
                    if (pointerImage == null) {
                        // Character-specific images use roleIndex and sprIndex, so both must be
                        // set before this case runs.
                        pointerImage = loadImage("/role/pointer" + roleIndex + ".png");
                    }
                    if (sprPointerImage == null) {
                        sprPointerImage = loadImage("/role/sprpointer" + sprIndex + ".png");
                    }
                    if (bgImage == null) {
                        bgImage = Image.createImage("/bj" + bgIndex + ".png");
                    }
                    if (kuaiImage == null) {
                        kuaiImage = Image.createImage("/kuai" + kuaiIndex + ".png");
                    }
                    if (roleDianImage == null) {
                        roleDianImage = Image.createImage("/roledian.png");
                    }
                    if (gametiaoImage == null) {
                        gametiaoImage = Image.createImage("/gametiao.png");
                    }
                    if (djkImage == null) {
                        djkImage = Image.createImage("/djk.png");
                    }
                    if (qianjinImage == null) {
                        qianjinImage = Image.createImage("/qianjinding.png");
                    }
                    if (dunImage == null) {
                        dunImage = Image.createImage("/dun.png");
                    }
                    if (daodanImages == null) {
                        daodanImages = new Image[2];
                        for (int i = 0; i < daodanImages.length; i++) {
                            daodanImages[i] = Image.createImage("/daodan" + i + ".png");
                        }
                    }
                    if (djkeyImage == null) {
                        djkeyImage = Image.createImage("/djkey.png");
                    }
                    if (shuziImage == null) {
                        shuziImage = Image.createImage("/shuzi.png");
                    }
                    if (djImages == null) {
                        djImages = new Image[3];
                        for (int i = 0; i < djImages.length; i++) {
                            djImages[i] = Image.createImage("/dj" + i + ".png");
                        }
                    }
                    if (nengliangImages == null) {
                        nengliangImages = new Image[2];
                        for (int i = 0; i < nengliangImages.length; i++) {
                            nengliangImages[i] = Image.createImage("/nengliang" + i + ".png");
                        }
                    }
                    if (roleImages == null) {
                        roleImages = new Image[2][3];
                        for (int i = 0; i < roleImages[0].length; i++) {
                            roleImages[0][i] = loadImage("/role/role" + roleIndex + "_" + i + ".png");
                        }
                        for (int i = 0; i < roleImages[1].length; i++) {
                            roleImages[1][i] = loadImage("/role/role" + sprIndex + "_" + i + ".png");
                        }
                    }
                    // cut the tile strip into single tiles
                    for (int i = 1; i <= imageCount; i++) {
                        // Tile i - 1 is a 25 by 25 image with the strip drawn i - 1 tiles to the
                        // left, e.g. tile 3 holds strip pixels 75 to 99.
                        cellImages[i - 1] = Image.createImage(cellW, cellH);
                        Graphics g = cellImages[i - 1].getGraphics();
                        g.drawImage(kuaiImage, (1 - i) * cellW, 0, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case 7: // game over
                try {
                    if (gameOverImage == null) {
                        gameOverImage = Image.createImage("/gameover.png");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case 8: // victory
                try {
                    if (congImage == null) {
                        congImage = Image.createImage("/cong.png");
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 17:
                try {
                    Image.createImage("/heitiao.png");
                    for (int i = 0; i < 6; i++) {
                        kuaiImages[i] = Image.createImage("/kuai" + i + ".png");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case 20: // story selection
                // Entering the story screen always starts with storyIndex 0.
                storyIndex = 0;
                try {
                    if (duizhanImages == null) {
                        duizhanImages = new Image[2];
                        for (int i = 0; i < duizhanImages.length; i++) {
                            duizhanImages[i] = loadImage("/duizhan" + i + ".png");
                        }
                    }
                    if (modeDexImage == null) {
                        modeDexImage = loadImage("/moshidex.png");
                    }
                    if (msBreakImage == null) {
                        msBreakImage = loadImage("/msbreak.png");
                    }
                    if (modeImages == null) {
                        modeImages = new Image[1];
                        modeImages[0] = loadImage("/moshi.png");
                    }
                    modeAnim = new Animation();
                    modeAnim.load(new DataInputStream(getClass().getResourceAsStream("/moshi.bin2")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case 21: // character select
                try {
                    if (roleBreakImage == null) {
                        roleBreakImage = loadImage("/rolebreak.png");
                    }
                    if (roleMainImages == null) {
                        roleMainImages = new Image[3];
                        for (int i = 0; i < roleMainImages.length; i++) {
                            roleMainImages[i] = loadImage("/rolemain" + i + ".png");
                        }
                    }
                    if (banBreakImage == null) {
                        banBreakImage = loadImage("/banbreak.png");
                    }
                    if (guojiaImage == null) {
                        guojiaImage = loadImage("/guojia.png");
                    }
                    if (banWenziImage == null) {
                        banWenziImage = loadImage("/banwenzi.png");
                    }
                    if (shuziImage == null) {
                        shuziImage = loadImage("/shuzi.png");
                    }
                    if (jtImage == null) {
                        jtImage = loadImage("/jt.png");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            // Runs after unloadImages(21) in changeState, so the null checks rebuild roleImages
            // with only the player row and roleMainImages with only rolemain2.
            case 22: // character info
                try {
                    if (pointerImage == null) {
                        pointerImage = loadImage("/role/pointer" + roleIndex + ".png");
                    }
                    if (roleImages == null) {
                        roleImages = new Image[1][3];
                        for (int i = 0; i < roleImages[0].length; i++) {
                            roleImages[0][i] = loadImage("/role/role" + roleIndex + "_" + i + ".png");
                        }
                    }
                    if (roleBreakImage == null) {
                        roleBreakImage = loadImage("/rolebreak.png");
                    }
                    if (roleMainImages == null) {
                        roleMainImages = new Image[1];
                        roleMainImages[0] = loadImage("/rolemain2.png");
                    }
                    if (homeImages == null) {
                        homeImages = new Image[2];
                        for (int i = 0; i < homeImages.length; i++) {
                            homeImages[i] = loadImage("/home" + i + ".png");
                        }
                    }
                    if (banBreakImage == null) {
                        banBreakImage = loadImage("/banbreak.png");
                    }
                    if (nameBreakImage == null) {
                        nameBreakImage = loadImage("/namebreak.png");
                    }
                    if (banWenziImage == null) {
                        banWenziImage = loadImage("/banwenzi.png");
                    }
                    if (shuziImage == null) {
                        shuziImage = loadImage("/shuzi.png");
                    }
                    if (baifenbiImage == null) {
                        baifenbiImage = loadImage("/baifenbi.png");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case 24: // map
                try {
                    if (shuziImage == null) {
                        shuziImage = loadImage("/shuzi.png");
                    }
                    if (pointerImage == null) {
                        pointerImage = loadImage("/role/pointer" + roleIndex + ".png");
                    }
                    if (mapBreakImage == null) {
                        mapBreakImage = loadImage("/map/mapbreak.png");
                    }
                    if (mapImages == null) {
                        mapImages = new Image[11];
                        for (int i = 0; i < mapImages.length; i++) {
                            mapImages[i] = loadImage("/map/map" + i + ".png");
                        }
                    }
                    if (mapIndexImages == null) {
                        mapIndexImages = new Image[2];
                        for (int i = 0; i < mapIndexImages.length; i++) {
                            mapIndexImages[i] = loadImage("/map/mapindex" + i + ".png");
                        }
                    }
                    if (mapGuanImage == null) {
                        mapGuanImage = loadImage("/map/mapguan.png");
                    }
                    if (banBreakImage == null) {
                        banBreakImage = loadImage("/banbreak.png");
                    }
                    if (banWenziImage == null) {
                        banWenziImage = loadImage("/banwenzi.png");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case 28: // mode menu
                try {
                    if (duizhanImages == null) {
                        duizhanImages = new Image[2];
                        for (int i = 0; i < duizhanImages.length; i++) {
                            duizhanImages[i] = loadImage("/duizhan" + i + ".png");
                        }
                    }
                    if (modeDexImage == null) {
                        modeDexImage = loadImage("/moshidex.png");
                    }
                    if (msBreakImage == null) {
                        msBreakImage = loadImage("/msbreak.png");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            default:
                break;
        }
    }

    /**
     * Drops a screen's image references, then asks for garbage collection.
     */
    private void unloadImages(int stateId) {
        switch (stateId) {
            case 0: // logo
                logoImages = null;
                break;
            case 2: // title
                titleImages = null;
                cdWordImages = null;
                break;
            case 5: // game
                goImages = null;
                goAnim = null;
                yunImages = null;
                yunAnim = null;
                boboImages = null;
                boboAnim = null;
                bingImages = null;
                tjImages = null;
                rolekuangImage = null;
                sprkuangImage = null;
                leikuangImage = null;
                sprPointerImage = null;
                gametiaoImage = null;
                djkImage = null;
                dunImage = null;
                daodanImages = null;
                djkeyImage = null;
                shuziImage = null;
                djImages = null;
                hongNumImage = null;
                pointerImage = null;
                bgImage = null;
                roleDianImage = null;
                roleImages = null;
                nengliangImages = null;
                qianjinImage = null;
                kuaiImage = null;
                for (int i = 1; i <= imageCount; i++) {
                    cellImages[i - 1] = null;
                }
                break;
            case 7: // game over
                gameOverImage = null;
                break;
            case 8: // victory
                congImage = null;
                break;
            case 17:
                for (int i = 0; i < 6; i++) {
                    kuaiImages[i] = null;
                }
                break;
            case 20: // story selection
                duizhanImages = null;
                msBreakImage = null;
                modeImages = null;
                break;
            case 21: // character select
                roleBreakImage = null;
                roleMainImages = null;
                banBreakImage = null;
                guojiaImage = null;
                banWenziImage = null;
                shuziImage = null;
                jtImage = null;
                roleImages = null;
                homeImages = null;
                nameBreakImage = null;
                baifenbiImage = null;
                pointerImage = null;
                break;
            case 22: // character info
                roleImages = null;
                roleBreakImage = null;
                roleMainImages = null;
                homeImages = null;
                banBreakImage = null;
                nameBreakImage = null;
                banWenziImage = null;
                shuziImage = null;
                baifenbiImage = null;
                pointerImage = null;
                break;
            case 24: // map
                pointerImage = null;
                mapBreakImage = null;
                mapImages = null;
                mapIndexImages = null;
                banBreakImage = null;
                banWenziImage = null;
                break;
            case 28: // mode menu
                duizhanImages = null;
                msBreakImage = null;
                modeImages = null;
                break;
            case 29: // intro CG
                cgImages = null;
                break;
            default:
                break;
        }
        System.gc();
    }

    /**
     * frames[playType] holds pairs of frame id and hold count. A frame lasts hold + 1 calls: with
     * hold 2, tick goes 0, 1, 2 and the third call moves on. Past the last of
     * frameCountsPer[playType] frames it wraps to 0 and sets finished, which stays set until
     * resetAnimation.
     */
    private static void advanceAnimation(Animation anim) {
        if (anim.tick < anim.frames[anim.playType][(anim.frameIndex << 1) + 1]) {
            anim.tick++;
            return;
        }
        anim.tick = 0;
        anim.frameIndex++;
        if (anim.frameIndex >= anim.frameCountsPer[anim.playType]) {
            anim.frameIndex = 0;
            anim.finished = true;
        }
    }

    /**
     * Unloads fromState's images and loads toState's at once. With withLoading, fresh loading
     * animations are created and state 23 plays them before nextState is shown, so the target
     * images are already in memory during the loading screen.
     */
    private void changeState(int fromState, int toState, boolean withLoading) {
        unloadImages(fromState);
        if (withLoading) {
            try {
                if (shuziImage == null) {
                    shuziImage = loadImage("/shuzi.png");
                }
                if (baifenbiImage == null) {
                    baifenbiImage = loadImage("/baifenbi.png");
                }
                if (load0Images == null) {
                    load0Images = new Image[2];
                }
                load0Images[0] = Image.createImage("/Load/load0.png");
                load0Images[1] = Image.createImage("/Load/load1.png");
                if (loading1Images == null) {
                    loading1Images = new Image[1];
                }
                loading1Images[0] = Image.createImage("/Load/loading1.png");
                if (loading2Images == null) {
                    loading2Images = new Image[1];
                }
                loading2Images[0] = Image.createImage("/Load/loading2.png");
                if (loading3Images == null) {
                    loading3Images = new Image[1];
                }
                loading3Images[0] = Image.createImage("/Load/loading3.png");
            } catch (Exception ignored) {
            }
            loading1Anim = new Animation();
            loading1Anim.loadAlt(new DataInputStream(getClass().getResourceAsStream("/Load/loading1.a")));
            loading2Anim = new Animation();
            loading2Anim.loadAlt(new DataInputStream(getClass().getResourceAsStream("/Load/loading2.a")));
            loading3Anim = new Animation();
            loading3Anim.loadAlt(new DataInputStream(getClass().getResourceAsStream("/Load/loading3.a")));
        }
        // With withLoading false, the three loading animations from an earlier call are reused.
        // This relies on at least one earlier call with withLoading true; the first such call is
        // returnToTitle after the intro CG or its prompt.
        loading1Anim.playType = 0;
        loading2Anim.playType = 0;
        loading3Anim.playType = 0;
        slideX = 0;
        slideTicks = 0;
        progress = 0;
        if (withLoading) {
            state = 23; // loading
            loadImages(toState);
            nextState = toState;
            return;
        }
        loadImages(toState);
        state = toState;
    }

    /**
     * Starts a sequence from its first frame with finished cleared; loadLoop and drawTimeBar use
     * it to switch sequences.
     */
    private static void resetAnimation(Animation anim, int playType) {
        anim.playType = playType;
        anim.tick = 0;
        anim.frameIndex = 0;
        anim.finished = false;
    }

    /**
     * Splits text into lines no wider than maxWidth in font, also breaking at each newline. The
     * first character of a line is always taken even if wider than maxWidth. a, newline, newline,
     * b gives a, an empty line and b; a final newline adds no empty line.
     */
    private static String[] wrapText(String text, int maxWidth, Font font, char lineBreak) {
        Vector lines = new Vector();
        int start = 0;
        int length = text.length();
        while (start < length) {
            if (text.charAt(start) == '\n') {
                lines.addElement("");
                start++;
                continue;
            }
            boolean found = false;
            for (int i = 1; start + i < length; i++) {
                if (text.charAt(start + i) == '\n') {
                    lines.addElement(text.substring(start, start + i));
                    start += i + 1;
                    found = true;
                    break;
                }
                // Width of the i + 1 characters from start; if too wide, the first i form the line
                // and the next line starts at the character that did not fit.
                if (font.charsWidth(text.toCharArray(), start, i + 1) > maxWidth) {
                    lines.addElement(text.substring(start, start + i));
                    start += i;
                    found = true;
                    break;
                }
            }
            if (!found) {
                lines.addElement(text.substring(start));
                break;
            }
        }
        int size = lines.size();
        String[] arr = new String[size];
        for (int i = 0; i < size; i++) {
            arr[i] = (String) lines.elementAt(i);
        }
        return arr;
    }

    // draws decimal digits from a strip of ten glyphs
    private static void drawNumber(Graphics g, String text, Image numbers, int x, int y) {
        g.setClip(0, 0, 240, 320);
        int h = numbers.getHeight();
        int dw = numbers.getWidth() / 10;
        for (int i = 0; i < text.length(); i++) {
            // d is the digit value. The glyph window sits at slot i and the strip is shifted left
            // by d glyphs, so with 8-px glyphs 47 shows strip x 32 in slot 0 and x 56 in slot 1.
            int d = text.charAt(i) - 48;
            g.setClip(x + i * dw, y, dw, h);
            g.drawImage(numbers, x + (i - d) * dw, y, 0);
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Loads the first 13 CG images, records in cgrms that the CG has been seen, and enters state
     * 29; later launches ask first through state 34.
     */
    private void startCg() {
        try {
            cgImages = new Image[16];
            for (int i = 0; i < 13; i++) {
                cgImages[i] = Image.createImage("/cg/cg" + i + ".png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cgFlag == 0) {
            cgFlag++;
        }
        try {
            RecordStore.deleteRecordStore("cgrms");
        } catch (RecordStoreException ignored) {
        }
        try {
            RecordStore store = RecordStore.openRecordStore("cgrms", true);
            byte[] flag = new byte[1];
            flag[0] = cgFlag;
            store.addRecord(flag, 0, flag.length);
            store.closeRecordStore();
        } catch (RecordStoreException ignored) {
        }
        state = 29;
    }

    /**
     * Runs seven-step cycles: frame cgIndex + 6, the same with overlay 4, image 5 for two steps,
     * image 5 with image 2, frame cgIndex + 7 with overlays 4 and 3, then that frame alone while
     * cgIndex grows. Cycles 0 to 5 use frames 6 to 12.
     */
    private void drawIntroCg(Graphics g) {
        cgTick++;
        g.drawImage(cgImages[1], 120 - cgImages[1].getWidth() / 2, 135, 0);
        if (cgTick < 2) {
            g.drawImage(cgImages[cgIndex + 6], cgX, cgY, 0);
            return;
        }
        if (cgTick < 3) {
            g.drawImage(cgImages[cgIndex + 6], cgX, cgY, 0);
            g.drawImage(cgImages[4], cgX, cgY, 0);
            return;
        }
        // At the third step of cycle 6 the intro ends: the closing images are loaded, images 1 to
        // 12 released and cgPhase set to 1.
        if (cgTick < 5) {
            if (cgIndex < 6) {
                g.drawImage(cgImages[5], cgX, cgY, 0);
                return;
            }
            g.drawImage(cgImages[5], cgX, cgY, 0);
            int i = 13;
            try {
                for (; i < 16; i++) {
                    cgImages[i] = Image.createImage("/cg/cg" + i + ".png");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (int j = 1; j < 13; j++) {
                cgImages[j] = null;
            }
            cgPhase = 1;
            return;
        }
        if (cgTick < 6) {
            g.drawImage(cgImages[5], cgX, cgY, 0);
            g.drawImage(cgImages[2], 55, 115, 0);
            return;
        }
        if (cgTick < 7) {
            g.drawImage(cgImages[cgIndex + 7], cgX, cgY, 0);
            g.drawImage(cgImages[4], cgX, cgY, 0);
            g.drawImage(cgImages[3], 0, 60, 0);
            return;
        }
        cgTick = 0;
        g.drawImage(cgImages[cgIndex + 7], cgX, cgY, 0);
        cgIndex++;
    }

    /**
     * Draws the help text over the background, clipped above the soft-key row. Holding up moves it
     * down 10 px per frame and once past 290 it restarts above the top; holding down does the
     * reverse.
     */
    private void drawHelpScroll(Graphics g) {
        try {
            if (roleBreakImage == null) {
                roleBreakImage = Image.createImage("/rolebreak.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(roleBreakImage, 0, 0, 0);
        g.setColor(-1);
        g.setClip(0, 0, 240, 290);
        for (int i = 0; i < helpLines.length; i++) {
            g.drawString(helpLines[i], 120, 10 + scrollY + i * smallFont.getHeight(), 17);
        }
        drawSoftKeys(g, false, true);
        if (scrollUp) {
            scrollY += 10;
            if (scrollY > 290) {
                scrollY = -(helpLines.length * smallFont.getHeight());
                return;
            }
        } else if (scrollDown) {
            scrollY -= 10;
            if (scrollY < -(helpLines.length * smallFont.getHeight())) {
                scrollY = 290;
            }
        }
    }

    /**
     * Same drawing and scrolling as drawHelpScroll, used for the about text.
     */
    private void drawCreditsScroll(Graphics g) {
        try {
            if (roleBreakImage == null) {
                roleBreakImage = Image.createImage("/rolebreak.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(-1);
        g.drawImage(roleBreakImage, 0, 0, 0);
        g.setClip(0, 0, 240, 290);
        for (int i = 0; i < helpLines.length; i++) {
            g.drawString(helpLines[i], 120, 10 + scrollY + i * smallFont.getHeight(), 17);
        }
        drawSoftKeys(g, false, true);
        if (scrollUp) {
            scrollY += 10;
            if (scrollY > 290) {
                scrollY = -(helpLines.length * smallFont.getHeight());
                return;
            }
        } else if (scrollDown) {
            scrollY -= 10;
            if (scrollY < -(helpLines.length * smallFont.getHeight())) {
                scrollY = 290;
            }
        }
    }

    /**
     * Resets the title drop so it plays again, switches to music track 1 and loads the title
     * through the loading screen.
     */
    private void returnToTitle(int fromState, int unused) {
        logoStep2 = 0;
        logoY2 = 0;
        logoStep1 = 0;
        logoY1 = 0;
        logoVel1 = 4;
        logoVel2 = 2;
        logoDone = false;
        playMusic(1);
        changeState(fromState, 2, true);
    }

    /**
     * Draws the character select screen for roleIndex with bobbing arrows, the name and country
     * rows, the cost and a scrolling description.
     */
    private void drawCharacterSelect(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(roleBreakImage, 0, 0, 0);
        g.drawImage(banBreakImage, 120, 2, 17);
        g.setClip(120 - banWenziImage.getWidth() / 2, 7, 60, 18);
        g.drawImage(banWenziImage, 120, 7, 17);
        g.setClip(0, 0, 240, 320);
        g.drawImage(roleMainImages[1], 120, banBreakImage.getHeight() + 8, 17);
        // portraitPositions holds the positions for roleIndex 0..9 in rows of 3, 4 and 3.
        // The arrows are laid out from 10 px up and left of it.
        int x = portraitPositions[roleIndex][0] - 10;
        int y = portraitPositions[roleIndex][1] - 10;
        scrollTick++;
        if (scrollTick > 100) {
            scrollTick = 0;
        }
        // four arrows around the selected portrait
        g.setClip(0, 0, 240, 320);
        g.drawRegion(jtImage, 0, 0, jtImage.getWidth(), jtImage.getHeight(), Sprite.TRANS_ROT270, x - scrollTick % 3, y + 26, 0);
        g.drawImage(jtImage, x + 26, y - scrollTick % 3, 0);
        drawRotated90(g, jtImage, x + 55 + scrollTick % 3, y + 26, 0);
        drawRotated180(g, jtImage, x + 26, y + 55 + scrollTick % 3, 0);
        g.drawImage(roleMainImages[0], 120, 320 - roleMainImages[0].getHeight() - yesImage.getHeight() - 3, 17);
        g.setClip(120 - roleMainImages[2].getWidth() / 2, 320 - roleMainImages[0].getHeight() - yesImage.getHeight() - 3 + 5, roleMainImages[2].getWidth(), 14);
        // Name and country strips are shifted up 14 px per character so the 14-px clip shows row
        // roleIndex; roleIndex 3 shifts them 42 px.
        g.drawImage(roleMainImages[2], 120, 320 - roleMainImages[0].getHeight() - yesImage.getHeight() - 3 + 5 - roleIndex * 14, 17);
        g.setClip(75, 186, guojiaImage.getWidth(), 14);
        g.drawImage(guojiaImage, 75, 186 - roleIndex * 14, 0);
        g.setClip(0, 0, 240, 320);
        drawNumber(g, "" + roleCosts[roleIndex], shuziImage, 174, 189);
        g.setColor(-1);
        g.setClip(25, 210, 190, 75);
        if (roleLines == null) {
            roleLines = wrapText(roleDescriptions[roleIndex], 180, smallFont, '\n');
        }
        for (int i = 0; i < roleLines.length; i++) {
            // Text starts at y 285, just below the 210 to 285 clip, and rises 3 px per frame.
            g.drawString(roleLines[i], 30, 285 + i * smallFont.getHeight() + textScroll, 0);
        }
        textScroll -= 3;
        if (textScroll < -(roleLines.length * smallFont.getHeight() + 75)) {
            textScroll = 0;
        }
        drawSoftKeys(g, true, true);
    }

    /**
     * Draws the info screen: portrait with random blinks, name, wins and win rate, and a scrolling
     * description.
     */
    private void drawCharacterInfo(Graphics g) {
        if (randomInt(30) == 0 && !blinking) {
            blinking = true;
        }
        // A new limit is drawn each frame, so a blink ends on the first frame blinkTick exceeds
        // that frame's 0 to 29 draw; blinks start with a 1 in 30 chance per frame.
        int blinkLimit = randomInt(30);
        if (blinking) {
            blinkTick++;
        }
        if (blinkTick > blinkLimit) {
            blinkTick = 0;
            blinking = false;
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(roleBreakImage, 0, 0, 0);
        g.drawImage(banBreakImage, 120, 2, 17);
        g.setClip(120 - banWenziImage.getWidth() / 2, 7, 60, 18);
        g.drawImage(banWenziImage, 120, -11, 17);
        g.setClip(0, 0, 240, 320);
        g.drawImage(roleImages[0][0], 0, 160 - roleImages[0][0].getHeight() / 2, 0);
        if (blinking) {
            g.drawImage(roleImages[0][1], roleOffsets[roleIndex][0], 160 - roleImages[0][0].getHeight() / 2 + roleOffsets[roleIndex][1], 0);
        }
        g.drawImage(nameBreakImage, roleImages[0][0].getWidth() / 2, 160 + roleImages[0][0].getHeight() / 2, 17);
        g.setClip(roleImages[0][0].getWidth() / 2 - roleMainImages[0].getWidth() / 2, 160 + roleImages[0][0].getHeight() / 2 + 5, nameBreakImage.getWidth(), 14);
        g.drawImage(roleMainImages[0], roleImages[0][0].getWidth() / 2 - roleMainImages[0].getWidth() / 2, 160 + roleImages[0][0].getHeight() / 2 + 5 - roleIndex * 14, 0);
        g.setClip(0, 0, 240, 320);
        g.drawImage(homeImages[0], 240 - homeImages[0].getWidth() - 5, 160 - homeImages[0].getHeight() / 2, 0);
        g.drawImage(homeImages[1], 240 - homeImages[0].getWidth(), 160 + homeImages[0].getHeight() / 2 - 5, 36);
        drawNumber(g, "" + winCounts[roleIndex], shuziImage, 183, 227);
        // Win rate is wins * 100 / plays, rounded down, e.g. 3 wins in 7 plays shows 42; with no
        // plays it shows 0 without dividing.
        if (playCounts[roleIndex] == 0) {
            drawNumber(g, "0", shuziImage, 183, 243);
        } else {
            drawNumber(g, "" + (winCounts[roleIndex] * 100 / playCounts[roleIndex]), shuziImage, 183, 243);
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(baifenbiImage, 203, 243, 0);
        g.setColor(-1);
        g.setClip(240 - homeImages[0].getWidth() - 5 + 8, 160 - homeImages[0].getHeight() / 2 + 33, homeImages[0].getWidth() - 16, 125);
        for (int i = 0; i < descLines.length; i++) {
            g.drawString(descLines[i], 240 - homeImages[0].getWidth() - 5 + 8, 160 - homeImages[0].getHeight() / 2 + 33 + i * smallFont.getHeight() + 125 + textScroll, 0);
        }
        textScroll -= 3;
        if (textScroll < -(descLines.length * smallFont.getHeight() + 125)) {
            textScroll = 0;
        }
        drawSoftKeys(g, true, true);
    }

    /**
     * Runs the round timer with the loading assets: the bar shrinks and the loading2 marker moves
     * left as progressAmount grows. goNext leads to step 2, whose end returns to running step 0;
     * timeStopPending gives step 3 with progress frozen; at progressMax the loading1 closing
     * sequence plays and its end sets playerLost.
     */
    private void drawTimeBar(Graphics g) {
        g.setClip(0, 0, 240, 320);
        loading1Anim.draw(g, loading1Images, 35, 105, loading1Anim.frames[loading1Anim.playType][loading1Anim.frameIndex << 1], false, false);
        advanceAnimation(loading1Anim);
        if (!playerLost) {
            g.setClip(55, 97, 3 * load0Images[1].getWidth() + load0Images[0].getWidth() - progressAmount * 134 / progressMax, 10);
            g.drawImage(load0Images[0], 55 + 3 * load0Images[1].getWidth(), 97, 0);
            for (int i = 0; i < 3; i++) {
                g.drawImage(load0Images[1], 55 + i * load0Images[1].getWidth(), 97, 0);
            }
        }
        // The marker travels 134 px over the round: at 750 of 1500 it is 67 px left of 205, at
        // 138. With run waiting about 100 ms per frame, 1500 frames take about 150 seconds.
        loading2Anim.draw(g, loading2Images, 205 - progressAmount * 134 / progressMax, 108, loading2Anim.frames[loading2Anim.playType][loading2Anim.frameIndex << 1], false, false);
        advanceAnimation(loading2Anim);
        if (loadStep == 0 || loadStep == 3) {
            if (!playerWon && !playerLost && progressAmount < progressMax && boardReady && loadStep != 3) {
                progressAmount++;
            }
            loading3Anim.draw(g, loading3Images, 188 - progressAmount * 134 / progressMax, 108, loading3Anim.frames[loading3Anim.playType][loading3Anim.frameIndex << 1], false, false);
            advanceAnimation(loading3Anim);
        }
        if (timeStopActive) {
            timeStopTimer++;
            // A time stop lasts 151 frames of this counter before goNext restarts the bar through
            // step 2. timeStopActive also blocks a second time stop until then.
            if (timeStopTimer > 150) {
                goNext = true;
                timeStopActive = false;
                timeStopTimer = 0;
            }
        }
        // When time is used up and the closing sequence is not already playing, request it.
        if (progressAmount == progressMax && loading1Anim.playType != 1 && !playerLost) {
            startLoadPending = true;
        }
        // time is up
        if (loading1Anim.finished && progressAmount == progressMax && loading1Anim.playType == 1) {
            loading1Anim.frameIndex = 4;
            playerLost = true;
            if (!recordPending) {
                recordPending = true;
            }
        }
        if (loading2Anim.finished) {
            switch (loadStep) {
                case 0:
                    goToState = true;
                    break;
                case 1:
                    goNext = true;
                    break;
                case 2:
                    goToState = true;
                    resetAnimation(loading3Anim, 0);
                    break;
                case 3:
                    loadStep = -1;
                    resetAnimation(loading2Anim, 1);
                    break;
                default:
                    break;
            }
        }
        // Only one pending transition is taken per frame, in the order goToState, timeStopPending,
        // goNext, startLoadPending. The others wait for a later frame.
        if (goToState) {
            goToState = false;
            loadStep = 0;
            resetAnimation(loading2Anim, 0);
            return;
        }
        if (timeStopPending) {
            timeStopPending = false;
            loadStep = 3;
            resetAnimation(loading3Anim, 1);
            return;
        }
        if (goNext) {
            goNext = false;
            loadStep = 2;
            resetAnimation(loading2Anim, 2);
            return;
        }
        if (startLoadPending) {
            resetAnimation(loading1Anim, 1);
            startLoadPending = false;
        }
    }

    /**
     * Draws the stage map: one of four views chosen by mapIndex, markers on reached stages, and
     * the current stage or city blinking with its number label.
     */
    private void drawMapScene(Graphics g) {
        mapTick++;
        if (mapTick > 100) {
            mapTick = 0;
        }
        int maxX = mapBreakImage.getWidth() - 240;
        int maxY = mapBreakImage.getHeight() - 320;
        // Views: stages 0 to 11 bottom-left, 12 to 26 bottom-right, 27 to 35 top at x -60, the
        // rest top-right.
        if (mapIndex < 12) {
            mapOffsetX = 0;
            mapOffsetY = -maxY;
        } else if (mapIndex < 27) {
            mapOffsetX = -maxX;
            mapOffsetY = -maxY;
        } else if (mapIndex < 36) {
            mapOffsetX = -60;
            mapOffsetY = 0;
        } else {
            mapOffsetX = -maxX;
            mapOffsetY = 0;
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(mapBreakImage, mapOffsetX, mapOffsetY, 0);
        for (int i = 0; i < 41; i++) {
            // every fourth point is a city, the rest are stages
            if (i != 0 && i != 4 && i != 8 && i != 12 && i != 16 && i != 20 && i != 24 && i != 28 && i != 32 && i != 36 && i != 40) {
                // Non-city stages below mapUnlocked - 1 that are not current get a marker.
                if (i < mapUnlocked - 1 && i != mapIndex) {
                    g.setClip(0, 0, 240, 320);
                    g.drawImage(mapGuanImage, mapPoints[i][0] + mapOffsetX, mapPoints[i][1] + mapOffsetY, 0);
                }
                if (mapIndex == i) {
                    // The current stage is shown on frames where mapTick % 4 is 0 or 1.
                    if (mapTick % 4 < 2) {
                        g.drawImage(mapGuanImage, mapPoints[i][0] + mapOffsetX, mapPoints[i][1] + mapOffsetY, 0);
                    }
                    // Stages 22 and 23 get a mirrored label right-aligned under the marker, others
                    // a label from its left edge. One-digit numbers are drawn 3 px further right
                    // than two-digit ones.
                    if (mapIndex != 22 && mapIndex != 23) {
                        g.drawImage(mapIndexImages[0], mapPoints[i][0] + mapOffsetX, mapPoints[i][1] + mapOffsetY + mapGuanImage.getHeight(), 0);
                        g.drawImage(mapIndexImages[1], mapPoints[i][0] + mapOffsetX + 3, mapPoints[i][1] + mapOffsetY + mapGuanImage.getHeight() + 11, 0);
                        if (mapIndex < 9) {
                            drawNumber(g, "" + (mapIndex + 1), shuziImage, mapPoints[i][0] + mapOffsetX + 20, mapPoints[i][1] + mapOffsetY + mapGuanImage.getHeight() + 14);
                        } else {
                            drawNumber(g, "" + (mapIndex + 1), shuziImage, mapPoints[i][0] + mapOffsetX + 17, mapPoints[i][1] + mapOffsetY + mapGuanImage.getHeight() + 14);
                        }
                    } else {
                        drawMirrored(g, mapIndexImages[0], mapPoints[i][0] + mapOffsetX + mapGuanImage.getWidth() - mapIndexImages[0].getWidth(), mapPoints[i][1] + mapOffsetY + mapGuanImage.getHeight(), 0);
                        g.drawImage(mapIndexImages[1], mapPoints[i][0] + mapOffsetX + mapGuanImage.getWidth() - mapIndexImages[0].getWidth() + 3, mapPoints[i][1] + mapOffsetY + mapGuanImage.getHeight() + 11, 0);
                        if (mapIndex < 9) {
                            drawNumber(g, "" + (mapIndex + 1), shuziImage, mapPoints[i][0] + mapOffsetX + 20 + mapGuanImage.getWidth() - mapIndexImages[0].getWidth(), mapPoints[i][1] + mapOffsetY + mapGuanImage.getHeight() + 14);
                        } else {
                            drawNumber(g, "" + (mapIndex + 1), shuziImage, mapPoints[i][0] + mapOffsetX + 17 + mapGuanImage.getWidth() - mapIndexImages[0].getWidth(), mapPoints[i][1] + mapOffsetY + mapGuanImage.getHeight() + 14);
                        }
                    }
                    g.setClip(0, 0, 240, 320);
                }
            } else if (mapIndex == i) {
                if (mapTick % 4 < 2) {
                    // City images are mapImages[i / 4], e.g. stage 28 uses image 7.
                    g.drawImage(mapImages[i / 4], mapPoints[i][0] + mapOffsetX, mapPoints[i][1] + mapOffsetY, 0);
                }
                // Label placement under a city: 0, 4 and 8 at two thirds of the width and four
                // fifths of the height, 12, 24, 36 and 40 at one third, the others at half.
                if (mapIndex != 0 && mapIndex != 4 && mapIndex != 8) {
                    if (mapIndex != 12 && mapIndex != 24 && mapIndex != 36 && mapIndex != 40) {
                        g.drawImage(mapIndexImages[0], mapPoints[i][0] + mapOffsetX + mapImages[i / 4].getWidth() / 2, mapPoints[i][1] + mapOffsetY + mapImages[i / 4].getHeight(), 0);
                        g.drawImage(mapIndexImages[1], mapPoints[i][0] + mapOffsetX + mapImages[i / 4].getWidth() / 2 + 3, mapPoints[i][1] + mapOffsetY + mapImages[i / 4].getHeight() + 11, 0);
                        drawNumber(g, "" + (mapIndex + 1), shuziImage, mapPoints[i][0] + mapImages[i / 4].getWidth() / 2 + mapOffsetX + 17, mapPoints[i][1] + mapOffsetY + mapImages[i / 4].getHeight() + 14);
                    } else {
                        g.drawImage(mapIndexImages[0], mapPoints[i][0] + mapOffsetX + mapImages[i / 4].getWidth() / 3, mapPoints[i][1] + mapOffsetY + mapImages[i / 4].getHeight(), 0);
                        g.drawImage(mapIndexImages[1], mapPoints[i][0] + mapOffsetX + mapImages[i / 4].getWidth() / 3 + 3, mapPoints[i][1] + mapOffsetY + mapImages[i / 4].getHeight() + 11, 0);
                        drawNumber(g, "" + (mapIndex + 1), shuziImage, mapPoints[i][0] + mapImages[i / 4].getWidth() / 3 + mapOffsetX + 17, mapPoints[i][1] + mapOffsetY + mapImages[i / 4].getHeight() + 14);
                    }
                } else {
                    g.drawImage(mapIndexImages[0], mapPoints[i][0] + mapOffsetX + (mapImages[i / 4].getWidth() / 3 << 1), mapPoints[i][1] + mapOffsetY + (mapImages[i / 4].getHeight() / 5 << 2), 0);
                    g.drawImage(mapIndexImages[1], mapPoints[i][0] + mapOffsetX + (mapImages[i / 4].getWidth() / 3 << 1) + 3, mapPoints[i][1] + mapOffsetY + (mapImages[i / 4].getHeight() / 5 << 2) + 11, 0);
                    drawNumber(g, "" + (mapIndex + 1), shuziImage, mapPoints[i][0] + (mapImages[i / 4].getWidth() / 3 << 1) + mapOffsetX + 20, mapPoints[i][1] + mapOffsetY + (mapImages[i / 4].getHeight() / 5 << 2) + 14);
                }
                g.setClip(0, 0, 240, 320);
            }
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(banBreakImage, 120, 2, 17);
        g.setClip(120 - banWenziImage.getWidth() / 2, 7, 60, 18);
        // Row 2 of the banner text strip.
        g.drawImage(banWenziImage, 120, -29, 17);
        drawSoftKeys(g, true, true);
    }

    /**
     * Draws the in-game menu: labels 1, 3, 4 and 7 in rows 1 to 4, one label height plus 10 px
     * apart, with arrows at row subMenuIndex + 1.
     */
    private void drawPauseMenu(Graphics g) {
        cdTick++;
        if (cdTick > 100) {
            cdTick = 0;
        }
        try {
            if (roleBreakImage == null) {
                roleBreakImage = Image.createImage("/rolebreak.png");
            }
            if (cdWordImages == null) {
                cdWordImages = new Image[8];
                for (int i = 0; i < cdWordImages.length; i++) {
                    cdWordImages[i] = loadImage("/cdwz" + i + ".png");
                }
            }
            if (cdArrowImage == null) {
                cdArrowImage = loadImage("/cdjt.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        g.drawImage(roleBreakImage, 0, 0, 0);
        for (int i = 1; i < 5; i++) {
            if (i == 1) {
                g.drawImage(cdWordImages[1], 120, 50 + 1 * (cdWordImages[1].getHeight() + 10), 17);
            }
            if (i > 2) {
                g.drawImage(cdWordImages[i], 120, 50 + (i - 1) * (cdWordImages[1].getHeight() + 10), 17);
            }
        }
        g.drawImage(cdWordImages[7], 120, 50 + 4 * (cdWordImages[1].getHeight() + 10), 17);
        drawMirrored(g, cdArrowImage, 40 - cdTick % 5, 52 + (subMenuIndex + 1) * (cdWordImages[1].getHeight() + 10), 0);
        g.drawImage(cdArrowImage, 200 - cdArrowImage.getWidth() + cdTick % 5, 52 + (subMenuIndex + 1) * (cdWordImages[1].getHeight() + 10), 0);
        drawSoftKeys(g, true, false);
    }

    /**
     * Draws one round frame and runs its rules. Board, sprites, gauges, items, scores, time bar
     * and cursors come first; until the go intro ends nothing else runs. After it come the
     * opponent, skill effects, the result overlay, the missile and the player's pending match.
     */
    private void drawGameScene(Graphics g) {
        g.drawImage(bgImage, 0, 0, 0);
        g.setClip(0, 0, 240, 320);
        for (int x = 0; x < boardCols; x++) {
            for (int y = 0; y < boardRows; y++) {
                // Board cells are 1-based; the tile at column x + 1, row y + 1 is drawn at (x * 25
                // + offsetX, y * 25 + offsetY), e.g. (70, 137) for column 3, row 2.
                int tile = board.cellAt(x + 1, y + 1);
                if (tile >= 0 && tile < imageCount) {
                    g.setColor(highlightColor);
                    g.drawImage(cellImages[tile], x * cellW + offsetX, y * cellH + offsetY, 0);
                }
            }
        }
        switch (roleIndex) {
            case 0:
                playerSpriteY = -35;
                break;
            case 5:
                playerSpriteY = -55;
                break;
            default:
                playerSpriteY = -25;
                break;
        }
        switch (sprIndex) {
            case 0:
                enemySpriteY = -35;
                break;
            case 5:
                enemySpriteY = -55;
                break;
            case 10:
                enemySpriteY = -40;
                break;
            default:
                enemySpriteY = -25;
                break;
        }
        // Flashes last a random time: a new 0 to 49 limit is drawn each frame and all four flags
        // clear once blinkTick exceeds it.
        int flashLimit = randomInt(50);
        if (playerFlashA || playerFlashB || enemyFlashA || enemyFlashB) {
            blinkTick++;
        }
        if (blinkTick > flashLimit) {
            blinkTick = 0;
            playerFlashA = false;
            playerFlashB = false;
            enemyFlashA = false;
            enemyFlashB = false;
        }
        g.setClip(0, 0, 240, 320);
        drawMirrored(g, roleImages[0][0], 0, playerSpriteY, 0);
        if (playerFlashA) {
            drawMirrored(g, roleImages[0][1], roleImages[0][0].getWidth() - roleImages[0][1].getWidth() - roleOffsets[roleIndex][0], playerSpriteY + roleOffsets[roleIndex][1], 0);
        } else if (playerFlashB) {
            drawMirrored(g, roleImages[0][2], roleImages[0][0].getWidth() - roleImages[0][1].getWidth() - roleOffsets[roleIndex][0], playerSpriteY + roleOffsets[roleIndex][1], 0);
        }
        if (modeId > 0) {
            g.drawImage(roleImages[1][0], 140, enemySpriteY, 0);
            if (enemyFlashA) {
                g.drawImage(roleImages[1][1], 140 + roleOffsets[sprIndex][0], enemySpriteY + roleOffsets[sprIndex][1], 0);
            } else if (enemyFlashB) {
                g.drawImage(roleImages[1][2], 140 + roleOffsets[sprIndex][0], enemySpriteY + roleOffsets[sprIndex][1], 0);
            }
        }
        // energy gauges
        if (modeId > 0) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(nengliangImages[0], 0, 0, 0);
            // The fill is clipped from 68 - gauge down to 68, so a gauge of 36 shows y 32 to 68.
            g.setClip(2, 68 - playerGauge, 8, playerGauge);
            g.drawImage(nengliangImages[1], 0, 0, 0);
            g.setClip(0, 0, 240, 320);
            g.drawImage(nengliangImages[0], 240, 0, 24);
            g.setClip(230, 68 - enemyGauge, 8, enemyGauge);
            g.drawImage(nengliangImages[1], 228, 0, 0);
            if (playerGauge >= 64) {
                playerBlinkTick++;
                if (playerBlinkTick > 100) {
                    playerBlinkTick = 0;
                }
                g.setClip(0, 0, 12, 81);
                if (playerBlinkTick % 2 == 0) {
                    g.drawImage(nengliangImages[1], 0, 0, 0);
                }
            }
            if (enemyGauge >= 64) {
                enemyBlinkTick++;
                if (enemyBlinkTick > 100) {
                    enemyBlinkTick = 0;
                }
                g.setClip(228, 0, 12, 81);
                if (enemyBlinkTick % 2 == 0) {
                    g.drawImage(nengliangImages[1], 228, 0, 0);
                }
            }
        }
        if (modeId > 0) {
            int heartRoll = randomInt(20);
            // One in 20 chance per frame to start the heart, which then cycles the strip's three
            // frames for 31 frames.
            if (heartRoll == 0 && !showHeart) {
                showHeart = true;
            }
            if (showHeart) {
                heartTick++;
                if (heartTick > 30) {
                    showHeart = false;
                    heartTick = 0;
                }
                g.setClip(0, 0, 240, 320);
                g.setClip(120 - roleDianImage.getWidth() / 3 / 2, 30, roleDianImage.getWidth() / 3, roleDianImage.getHeight());
                g.drawImage(roleDianImage, 120 - roleDianImage.getWidth() / 3 / 2 - heartTick % 3 * roleDianImage.getWidth() / 3, 30, 0);
            }
        }
        // item slots
        g.setClip(0, 0, 240, 320);
        g.drawImage(djkImage, 120 - djkImage.getWidth() / 2 * 3, 76 - djkImage.getHeight(), 0);
        if (modeId > 0) {
            g.drawImage(djkImage, 120 - djkImage.getWidth() / 2, 76 - djkImage.getHeight(), 0);
        }
        g.drawImage(djkImage, 120 + djkImage.getWidth() / 2, 76 - djkImage.getHeight(), 0);
        g.drawImage(djImages[0], 120 - djkImage.getWidth() / 2 * 3 + 2, 76 - djImages[0].getHeight() - 1, 0);
        if (modeId > 0) {
            g.drawImage(djImages[1], 120 - djkImage.getWidth() / 2 + 2, 76 - djImages[1].getHeight() - 1, 0);
        }
        g.drawImage(djImages[2], 120 + djkImage.getWidth() / 2 + 2, 76 - djImages[2].getHeight() - 1, 0);
        g.setClip(75, 60, 7, 7);
        g.drawImage(djkeyImage, 47, 60, 0);
        // One-digit counts are drawn 4 px right of two-digit ones.
        if (bombCount < 10) {
            drawNumber(g, "" + bombCount, shuziImage, 89, 63);
        } else {
            drawNumber(g, "" + bombCount, shuziImage, 85, 63);
        }
        if (modeId > 0) {
            g.setClip(112, 60, 7, 7);
            g.drawImage(djkeyImage, 70, 60, 0);
            if (slowDownCount < 10) {
                drawNumber(g, "" + slowDownCount, shuziImage, 125, 63);
            } else {
                drawNumber(g, "" + slowDownCount, shuziImage, 121, 63);
            }
        }
        g.setClip(147, 60, 7, 7);
        g.drawImage(djkeyImage, 112, 60, 0);
        if (timeStopCount < 10) {
            drawNumber(g, "" + timeStopCount, shuziImage, 161, 63);
        } else {
            drawNumber(g, "" + timeStopCount, shuziImage, 157, 63);
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(gametiaoImage, 0, 320, 36);
        g.setColor(-1);
        drawNumber(g, "" + playerScore, hongNumImage, 20, 2);
        if (modeId > 0) {
            // The opponent's score moves 8 px left per extra digit so it stays right-aligned.
            if (enemyScore < 10) {
                drawNumber(g, "" + enemyScore, hongNumImage, 212, 2);
            } else if (enemyScore < 100) {
                drawNumber(g, "" + enemyScore, hongNumImage, 204, 2);
            } else {
                drawNumber(g, "" + enemyScore, hongNumImage, 196, 2);
            }
        }
        drawTimeBar(g);
        g.setClip(0, 0, 240, 320);
        // With nothing picked, selectedX is -1 and the frame lands at x -29, off screen; the same
        // holds for the opponent's pick.
        drawCursor(g, (selectedX - 1) * cellW + 1 + offsetX, (selectedY - 1) * cellH + offsetY + 1, true);
        drawCursor(g, (selectorX - 1) * cellW + 1 + offsetX - 3, (selectorY - 1) * cellH + offsetY - 1, false);
        if (modeId > 0) {
            g.setClip(0, 0, 240, 320);
            drawEnemyCursor(g, (enemySelX - 1) * cellW + 1 + offsetX, (enemySelY - 1) * cellH + offsetY + 1, true);
            drawEnemyCursor(g, (enemyX - 1) * cellW + 1 + offsetX - 3, (enemyY - 1) * cellH + offsetY - 1, false);
        }
        // "go" intro before the round starts
        if (!boardReady) {
            g.setClip(0, 0, 240, 320);
            goAnim.draw(g, goImages, 120, 160, goAnim.frames[goAnim.playType][goAnim.frameIndex << 1], false, false);
            // The frame advances on every second paint; after frame 20 the intro ends, goNext
            // starts the time bar through step 2 and boardReady lets play begin.
            if (++goTick % 2 == 0) {
                goAnim.frameIndex++;
            }
            if (goAnim.frameIndex > 20) {
                goAnim.frameIndex = 0;
                goTick = 0;
                goNext = true;
                boardReady = true;
            }
            return;
        }
        // The opponent does not act while the player's freeze is on.
        if (!playerSkillOn[0] && modeId > 0) {
            updateEnemy(g);
        }
        g.setClip(0, 0, 240, 320);
        if (playerSkillOn[playerSkill]) {
            switch (playerSkill) {
                case 0:
                    // Ice falls 20 px per frame from 0 and, once below the top of the opponent's
                    // cursor cell, sits on it for 71 frames; with the cursor on row 1 the
                    // threshold is 112, passed on the sixth frame.
                    playerFreezeDropY += 20;
                    if (playerFreezeDropY > (enemyY - 1) * cellW + offsetY) {
                        g.drawImage(bingImages[1], (enemyX - 1) * cellH + offsetX - 2, (enemyY - 1) * cellW + offsetY - 2, 0);
                        playerFreezeTicks++;
                        if (playerFreezeTicks > 70) {
                            playerFreezeTicks = 0;
                            playerSkillOn[playerSkill] = false;
                            playerFreezeDropY = 0;
                        }
                    }
                    g.drawImage(bingImages[0], (enemyX - 1) * cellH + offsetX - (bingImages[0].getWidth() - cellH) / 2, playerFreezeDropY, 36);
                    break;
                case 1:
                    // Confusion on the opponent lasts 151 frames; drawEnemyCursor draws its cloud.
                    playerConfuseTicks++;
                    if (playerConfuseTicks > 150) {
                        playerConfuseTicks = 0;
                        playerSkillOn[playerSkill] = false;
                    }
                    break;
                default:
                    break;
            }
        }
        if (enemySkillOn[enemySkill]) {
            switch (enemySkill) {
                case 0:
                    enemyFreezeDropY += 20;
                    // The opponent's freeze on the player works the same way but holds 51 frames;
                    // while it lasts keyPressed ignores the player's moves and picks.
                    if (enemyFreezeDropY > (selectorY - 1) * cellW + offsetY) {
                        g.drawImage(bingImages[1], (selectorX - 1) * cellH + offsetX - 2, (selectorY - 1) * cellW + offsetY - 2, 0);
                        enemyFreezeTicks++;
                        if (enemyFreezeTicks > 50) {
                            enemyFreezeTicks = 0;
                            enemySkillOn[enemySkill] = false;
                            enemyFreezeDropY = 0;
                        }
                    }
                    g.drawImage(bingImages[0], (selectorX - 1) * cellH + offsetX - (bingImages[0].getWidth() - cellH) / 2, enemyFreezeDropY, 36);
                    break;
                case 1:
                    // While this runs keyPressed reverses the player's moves.
                    enemyConfuseTicks++;
                    if (enemyConfuseTicks > 150) {
                        enemyConfuseTicks = 0;
                        enemySkillOn[enemySkill] = false;
                    }
                    break;
                default:
                    break;
            }
        }
        // result screen
        if (playerWon || playerLost) {
            g.setClip(0, 0, 240, 320);
            ScreenFader.draw(g, overlayColor, 0, 0, 240, 320);
            if (playerWon) {
                g.drawImage(tjImages[3], 28, 64, 0);
                g.drawImage(tjImages[0], 111, 96, 0);
                drawHeroFrame(g, 0, 55, 176);
                // Time is shown as progressAmount / 100 and the remainder: 1234 shows 12 and 34,
                // 1205 shows 12 and 5.
                if (progressAmount / 100 < 10) {
                    drawNumber(g, "" + progressAmount / 100, tjImages[5], 134, 134);
                } else {
                    drawNumber(g, "" + progressAmount / 100, tjImages[5], 121, 134);
                }
                g.drawImage(tjImages[6], 148, 134, 0);
                drawNumber(g, "" + (progressAmount - progressAmount / 100 * 100), tjImages[5], 162, 134);
                // The score moves 7 px left per digit; 10000 or more is not drawn.
                if (playerScore < 10) {
                    drawNumber(g, "" + playerScore, tjImages[5], 147, 228);
                } else if (playerScore < 100) {
                    drawNumber(g, "" + playerScore, tjImages[5], 140, 228);
                } else if (playerScore < 1000) {
                    drawNumber(g, "" + playerScore, tjImages[5], 133, 228);
                } else if (playerScore < 10000) {
                    drawNumber(g, "" + playerScore, tjImages[5], 126, 228);
                }
            } else {
                g.drawImage(tjImages[1], 28, 64, 0);
                g.drawImage(tjImages[0], 111, 96, 0);
                drawHeroFrame(g, 1, 55, 176);
                if (progressAmount / 100 < 10) {
                    drawNumber(g, "" + progressAmount / 100, tjImages[5], 134, 134);
                } else {
                    drawNumber(g, "" + progressAmount / 100, tjImages[5], 121, 134);
                }
                g.drawImage(tjImages[6], 148, 134, 0);
                drawNumber(g, "" + (progressAmount - progressAmount / 100 * 100), tjImages[5], 162, 134);
                if (playerScore < 10) {
                    drawNumber(g, "" + playerScore, tjImages[5], 147, 228);
                } else if (playerScore < 100) {
                    drawNumber(g, "" + playerScore, tjImages[5], 140, 228);
                } else if (playerScore < 1000) {
                    drawNumber(g, "" + playerScore, tjImages[5], 133, 228);
                } else if (playerScore < 10000) {
                    drawNumber(g, "" + playerScore, tjImages[5], 126, 228);
                }
            }
            drawSoftKeys(g, true, false);
        }
        // cruise missile clearing a pair
        if (bombArmed) {
            if (!cellsUpdated) {
                // Target cells are copied while cellsUpdated is false, before clearing resets
                // bombX2 and bombY2.
                savedBombX1 = bombX1;
                savedBombY1 = bombY1;
                savedBombX2 = bombX2;
                savedBombY2 = bombY2;
            }
            // Each missile stops 20 px above its target cell, at Y * 25 + offsetY - 20 for 0-based
            // Y, e.g. 142 for row 2, and falls a quarter of that per frame.
            int targetY2 = (savedBombY2 + 1) * cellW + offsetY - cellW - 20;
            int targetY1 = (savedBombY1 + 1) * cellW + offsetY - cellW - 20;
            int step2 = targetY2 / 4;
            int step1 = targetY1 / 4;
            g.setClip(0, 0, 240, 320);
            if (!explodeDone) {
                g.drawImage(daodanImages[0], (bombX2 + 1) * cellH + offsetX - cellH + 3, animY1, 0);
                g.drawImage(daodanImages[0], (bombX1 + 1) * cellH + offsetX - cellH + 3, animY2, 0);
            } else {
                g.setClip((savedBombX2 + 1) * cellH + offsetX - cellH, targetY2, 26, 43);
                g.drawImage(daodanImages[1], (savedBombX2 + 1) * cellH + offsetX - cellH - flashStep * 26, targetY2, 0);
                g.setClip((savedBombX1 + 1) * cellH + offsetX - cellH, targetY1, 26, 43);
                g.drawImage(daodanImages[1], (savedBombX1 + 1) * cellH + offsetX - cellH - flashStep * 26, targetY1, 0);
                g.setClip(0, 0, 240, 320);
            }
            // The missile aimed at the second cell decides when the explosion starts; the sound
            // plays once per missile.
            if (animY1 < targetY2 - step2) {
                animY1 += step2;
            } else {
                animY1 = targetY2;
                explodeDone = true;
                if (!effectPlayed) {
                    playEffect();
                }
                effectPlayed = true;
            }
            if (animY2 < targetY1 - step1) {
                animY2 += step1;
            } else {
                animY2 = targetY1;
            }
            if (flashStep < 5) {
                if (explodeDone) {
                    flashStep++;
                } else {
                    g.setClip(0, 0, 240, 320);
                    drawMirrored(g, leikuangImage, bombX1 * cellW + 1 + offsetX, bombY1 * cellH + offsetY + 1, 0);
                    g.drawImage(leikuangImage, bombX1 * cellW + 1 + offsetX + 13, bombY1 * cellH + offsetY + 1, 0);
                    drawRotated180(g, leikuangImage, bombX1 * cellW + 1 + offsetX, bombY1 * cellH + offsetY + 1 + 13, 0);
                    drawRotated90(g, leikuangImage, bombX1 * cellW + 1 + offsetX + 13, bombY1 * cellH + offsetY + 1 + 13, 0);
                    drawMirrored(g, leikuangImage, bombX2 * cellW + 1 + offsetX, bombY2 * cellH + offsetY + 1, 0);
                    g.drawImage(leikuangImage, bombX2 * cellW + 1 + offsetX + 13, bombY2 * cellH + offsetY + 1, 0);
                    drawRotated180(g, leikuangImage, bombX2 * cellW + 1 + offsetX, bombY2 * cellH + offsetY + 1 + 13, 0);
                    drawRotated90(g, leikuangImage, bombX2 * cellW + 1 + offsetX + 13, bombY2 * cellH + offsetY + 1 + 13, 0);
                }
                // The pair's cells are cleared on explosion frame 3, once.
                if (flashStep == 3 && !cellsUpdated) {
                    board.setCell(bombX1 + 1, bombY1 + 1, -1);
                    board.setCell(bombX2 + 1, bombY2 + 1, -1);
                    bombX2 = -1;
                    bombY2 = -1;
                    cellsUpdated = true;
                }
            } else {
                // After five explosion frames the pair is scored like a player match, with the
                // same shield, time bonus and empty-board checks.
                effectPlayed = false;
                animY1 = -40;
                animY2 = -40;
                flashStep = 0;
                // An active opponent shield takes the points and gauge gain for the opponent.
                if (enemySkillOn[2]) {
                    enemyScore += 2;
                    enemyGauge += enemyGaugeStep;
                    enemySkillOn[2] = false;
                } else {
                    playerScore += 2;
                    playerGauge += playerGaugeStep;
                }
                boboAnim.frameIndex = 0;
                boboAnim.tick = 0;
                boboAnim.playType = 0;
                // Each cleared pair adds 2 seconds, capped at maxTime.
                if ((timeBudget += 2) > maxTime) {
                    timeBudget = maxTime;
                }
                // An empty board ends the round: without the opponent it is a win, with it a win
                // only on a higher score.
                if (board.remaining() == 0) {
                    System.out.println("\u96f7\u89e6\u53d1");
                    if (modeId == 0) {
                        playerWon = true;
                    } else if (playerScore > enemyScore) {
                        playerWon = true;
                    } else {
                        playerLost = true;
                    }
                    if (!recordPending) {
                        recordPending = true;
                    }
                }
                if (!playerWon && !playerLost) {
                    board.reshuffle();
                    // Play goes on only once findPair() is non-zero; 0 is treated as no pair left,
                    // and the board is shuffled again until a pair is found.
                    if (board.findPair() == 0) {
                        do {
                            board.shuffle();
                            cellsUpdated = false;
                        } while (board.findPair() == 0);
                        board.reshuffle();
                    } else {
                        cellsUpdated = false;
                    }
                }
                explodeDone = false;
                bombArmed = false;
                bombTriggered = false;
            }
        }
        // the player's matched pair disappearing
        if (playerMatchPending && !bombArmed) {
            g.setClip(0, 0, 240, 320);
            // Bubbles are centred on the two cells at x * 25 + offsetX - 12 for 1-based x.
            // boboAnim is advanced once per bubble, so it runs two steps per frame.
            boboAnim.draw(g, boboImages, playerPrevMatchX * cellH + offsetX - cellH / 2, playerPrevMatchY * cellW + offsetY - cellW / 2, boboAnim.frames[boboAnim.playType][boboAnim.frameIndex << 1], true, false);
            advanceAnimation(boboAnim);
            boboAnim.draw(g, boboImages, playerMatchX * cellH + offsetX - cellH / 2, playerMatchY * cellW + offsetY - cellW / 2, boboAnim.frames[boboAnim.playType][boboAnim.frameIndex << 1], true, false);
            advanceAnimation(boboAnim);
            // Scoring happens on the third frame after the match.
            if (++playerMatchTicks > 2) {
                if (selectorX == enemyX && selectorY == enemyY || selectedX == enemySelX && selectedY == enemySelY) {
                    System.out.println("------\u91cd\u65b0\u641c\u7d22------");
                }
                if (enemySkillOn[2]) {
                    enemyScore += 2;
                    enemyGauge += enemyGaugeStep;
                    enemySkillOn[2] = false;
                } else {
                    playerScore += 2;
                    playerGauge += playerGaugeStep;
                }
                boboAnim.frameIndex = 0;
                boboAnim.tick = 0;
                boboAnim.playType = 0;
                if ((timeBudget += 2) > maxTime) {
                    timeBudget = maxTime;
                }
                if (board.remaining() == 0) {
                    System.out.println("\u6309\u952e\u89e6\u53d1");
                    if (modeId == 0) {
                        playerWon = true;
                    } else if (playerScore > enemyScore) {
                        playerWon = true;
                    } else {
                        playerLost = true;
                    }
                    if (!recordPending) {
                        recordPending = true;
                    }
                }
                if (!playerWon && !playerLost) {
                    board.reshuffle();
                    if (board.findPair() == 0) {
                        do {
                            board.shuffle();
                            cellsUpdated = false;
                        } while (board.findPair() == 0);
                        board.reshuffle();
                    } else {
                        cellsUpdated = false;
                    }
                }
                playerMatchTicks = 0;
                playerMatchPending = false;
                cellsUpdated = false;
            }
        }
        if (startTime == 0L) {
            startTime = System.currentTimeMillis();
        }
        endTime = System.currentTimeMillis();
        if (state != 5) {
            unloadImages(5);
        }
    }

    // computer opponent: walks its cursor to a matching pair and clears it
    private void updateEnemy(Graphics g) {
        // Acts only while the round runs and the go intro has ended.
        if (!playerWon && !playerLost && boardReady) {
            // A slow-down adds 2 frames per step once; after 151 frames of slowDownActive the
            // stage speed returns, e.g. 8 to 10 and back to 8 on stage 0.
            if (slowDownPending) {
                enemySpeed += 2;
                slowDownPending = false;
            } else if (slowDownActive && ++slowDownTimer > 150) {
                enemySpeed = 8 - mapIndex / 10;
                slowDownActive = false;
                slowDownTimer = 0;
            }
            // With a full gauge the opponent fires its skill with chance 1 in (50 - mapIndex) per
            // frame: 1 in 50 on stage 0, 1 in 10 on stage 40.
            if (enemyGauge >= 64 && 0 == randomInt(50 - mapIndex)) {
                enemySkillOn[enemySkill] = true;
                enemyGauge = 0;
                enemyFlashA = true;
                playerFlashB = true;
            }
            // A pending match captures both cells, clears them on its first frame, shows bubbles
            // and is scored on the third frame, with the player's shield taking the points.
            if (enemyMatchPending) {
                if (!cellsUpdated) {
                    enemyMatchX = enemyX;
                    enemyMatchY = enemyY;
                    enemyPrevMatchX = enemySelX;
                    enemyPrevMatchY = enemySelY;
                }
                g.setClip(0, 0, 240, 320);
                boboAnim.draw(g, boboImages, enemyPrevMatchX * cellH + offsetX - cellH / 2, enemyPrevMatchY * cellW + offsetY - cellW / 2, boboAnim.frames[boboAnim.playType][boboAnim.frameIndex << 1], true, false);
                advanceAnimation(boboAnim);
                boboAnim.draw(g, boboImages, enemyMatchX * cellH + offsetX - cellH / 2, enemyMatchY * cellW + offsetY - cellW / 2, boboAnim.frames[boboAnim.playType][boboAnim.frameIndex << 1], true, false);
                advanceAnimation(boboAnim);
                if (!cellsUpdated) {
                    board.setCell(enemySelX, enemySelY, -1);
                    board.setCell(enemyX, enemyY, -1);
                    enemySelX = -1;
                    enemySelY = -1;
                    cellsUpdated = true;
                }
                if (++enemyMatchTicks > 2) {
                    if (playerSkillOn[2]) {
                        playerScore += 2;
                        playerGauge += enemyGaugeStep;
                        playerSkillOn[2] = false;
                    } else {
                        enemyScore += 2;
                        enemyGauge += enemyGaugeStep;
                    }
                    boboAnim.frameIndex = 0;
                    boboAnim.tick = 0;
                    boboAnim.playType = 0;
                    if (board.remaining() == 0) {
                        System.out.println("\u654c\u4eba\u89e6\u53d1");
                        if (playerScore > enemyScore) {
                            playerWon = true;
                        } else {
                            playerLost = true;
                        }
                        if (!recordPending) {
                            recordPending = true;
                        }
                    }
                    if (!playerWon && !playerLost) {
                        board.reshuffle();
                        if (board.findPair() == 0) {
                            do {
                                board.shuffle();
                                cellsUpdated = false;
                            } while (board.findPair() == 0);
                            board.reshuffle();
                        } else {
                            cellsUpdated = false;
                        }
                    }
                    enemyMatchTicks = 0;
                    enemyMatchPending = false;
                    enemyPlanned = false;
                    enemyMoved = false;
                    return;
                }
            } else {
                if (!enemyPlanned) {
                    int pair = board.findPair();
                    // pair is encoded as first * 1000 + second, each as row * cols + col
                    if (pair > 0) {
                        // E.g. pair 9014 gives the 0-based cells (1, 1) and (6, 1). When findPair
                        // returns 0 the previous targets are kept.
                        enemyTargetX1 = pair / 1000 % boardCols;
                        enemyTargetY1 = pair / 1000 / boardCols;
                        enemyTargetX2 = pair % 1000 % boardCols;
                        enemyTargetY2 = pair % 1000 / boardCols;
                    }
                    System.out.println("--------------------------------------------");
                    System.out.println("sprX1 ===" + enemyTargetX1 + " | sprY1 ===" + enemyTargetY1);
                    System.out.println("sprX2 ===" + enemyTargetX2 + " | sprY2 ===" + enemyTargetY2);
                    enemyPlanned = true;
                }
                enemyTick++;
                if (enemyTick > 100) {
                    enemyTick = 0;
                }
                if (!enemyMoved) {
                    // The cursor steps towards the first target's column, then up, one cell each
                    // time enemyTick % enemySpeed equals enemySpeed - 1. Because enemyTick wraps
                    // after 100, the gap across the wrap can be longer: with speed 8, steps at 95
                    // and then 7 are 13 frames apart.
                    if (enemyX > enemyTargetX1 + 1) {
                        if (enemyTick % enemySpeed == enemySpeed - 1) {
                            enemyX--;
                            return;
                        }
                    } else if (enemyX < enemyTargetX1 + 1) {
                        if (enemyTick % enemySpeed == enemySpeed - 1) {
                            enemyX++;
                            return;
                        }
                    } else if (enemyY > enemyTargetY1 + 1) {
                        if (enemyTick % enemySpeed == enemySpeed - 1) {
                            enemyY--;
                            return;
                        }
                    } else {
                        // At the target row the opponent picks the cell if it holds a tile and
                        // nothing is picked; if something is already picked the pick is cleared
                        // instead. It then heads for the second target either way.
                        if (enemyY >= enemyTargetY1 + 1) {
                            // first cell reached: select it
                            if (!enemyMoved) {
                                if (board.cellAt(enemyX, enemyY) >= 0) {
                                    if (enemySelX == enemyX && enemySelY == enemyY || enemySelX >= 0 && enemySelY >= 0) {
                                        enemySelX = -1;
                                        enemySelY = -1;
                                    } else {
                                        enemySelX = enemyX;
                                        enemySelY = enemyY;
                                    }
                                }
                                enemyMoved = true;
                            }
                            return;
                        }
                        if (enemyTick % enemySpeed == enemySpeed - 1) {
                            enemyY++;
                            return;
                        }
                    }
                } else if (enemyX > enemyTargetX2 + 1) {
                    // After the first cell, the cursor steps towards the second target in the same
                    // way, column first, then up or down.
                    if (enemyTick % enemySpeed == enemySpeed - 1) {
                        enemyX--;
                        return;
                    }
                } else if (enemyX < enemyTargetX2 + 1) {
                    if (enemyTick % enemySpeed == enemySpeed - 1) {
                        enemyX++;
                        return;
                    }
                } else if (enemyY > enemyTargetY2 + 1) {
                    if (enemyTick % enemySpeed == enemySpeed - 1) {
                        enemyY--;
                        return;
                    }
                } else if (enemyY < enemyTargetY2 + 1) {
                    if (enemyTick % enemySpeed == enemySpeed - 1) {
                        enemyY++;
                        return;
                    }
                } else if (!playerMatchPending) {
                    // second cell reached: try to clear the pair
                    if (board.cellAt(enemyX, enemyY) >= 0) {
                        if (bombTriggered) {
                            enemySelX = -1;
                            enemySelY = -1;
                            enemyPlanned = false;
                            enemyMoved = false;
                            System.out.println("\u88ab\u70b8\u5f39\u6d88\u9664\u4e86\uff0c\u91cd\u65b0\u5206\u914d");
                        } else {
                            // Choosing the same cell twice, or a match tryMatch rejects (<= 0),
                            // sends the enemy back to planning from where it stands. A successful
                            // match only sets enemyMatchPending; the cells are cleared in the
                            // branch above on the next frame.
                            if (enemySelX == enemyX && enemySelY == enemyY || board.tryMatch(enemyX, enemyY, enemySelX, enemySelY, true) <= 0) {
                                enemySelX = -1;
                                enemySelY = -1;
                                enemyPlanned = false;
                                enemyMoved = false;
                                System.out.println("\u5df2\u7ecf\u88ab\u6d88\u9664\u4e86\uff0c\u91cd\u65b0\u5206\u914d");
                                return;
                            }
                            enemyMatchPending = true;
                            System.out.println("=====\u7206\u70b8=====");
                        }
                    } else {
                        enemySelX = -1;
                        enemySelY = -1;
                        enemyPlanned = false;
                        enemyMoved = false;
                        System.out.println("\u5df2\u7ecf\u88ab\u6d88\u9664\u4e86\uff0c\u91cd\u65b0\u5206\u914d");
                    }
                }
            }
        }
    }

    /**
     * Alternates two frames on every second call at 55, 176: type 0 a 43 by 46 strip from
     * tjImages[4], otherwise a 51 by 70 strip from tjImages[2].
     */
    private void drawHeroFrame(Graphics g, int type, int x, int y) {
        if (++heroTick > 100) {
            heroTick = 0;
        }
        if (heroTick % 2 == 0) {
            heroFrame++;
        }
        if (heroFrame > 1) {
            heroFrame = 0;
        }
        if (type == 0) {
            g.setClip(55, 176, 43, 46);
            g.drawImage(tjImages[4], 55 - heroFrame * 43, 176, 0);
            return;
        }
        g.setClip(55, 176, 51, 70);
        g.drawImage(tjImages[2], 55 - heroFrame * 51, 176, 0);
    }

    /**
     * Prints the trace and returns null when the image cannot be read, so a caller's later loads
     * in the same try still run.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Plays the explosion sound at the current music volume. Errors, including a player without a
     * volume control, are ignored.
     */
    private void playEffect() {
        try {
            controls = bgPlayer.getControls();
            for (int i = 0; i < controls.length; i++) {
                if (controls[i] instanceof VolumeControl) {
                    volumeControl = (VolumeControl) controls[i];
                }
            }
            volumeControl.setLevel(volume);
            bgPlayer.start();
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces the music with track.mid from the class's resources, looped indefinitely at the
     * current volume. Track 0 is the startup sound screen, 1 the menus and hidden pause, 2 a round
     * and its menu.
     */
    private void playMusic(int track) {
        if (midiPlayer != null) {
            try {
                midiPlayer.close();
            } catch (Exception ignored) {
            }
        }
        try {
            // The relative name resolves against the class's package, which is the default one
            // here, so it reads a root resource.
            midiPlayer = Manager.createPlayer(getClass().getResourceAsStream(track + ".mid"), "audio/midi");
            midiPlayer.realize();
        } catch (Exception ignored) {
        }
        try {
            midiPlayer.setLoopCount(-1);
        } catch (Exception ignored) {
        }
        controls = midiPlayer.getControls();
        for (int i = 0; i < controls.length; i++) {
            if (controls[i] instanceof VolumeControl) {
                volumeControl = (VolumeControl) controls[i];
            }
        }
        volumeControl.setLevel(volume);
        try {
            midiPlayer.start();
        } catch (Exception ignored) {
        }
    }

    /**
     * Any release ends scrolling; 9999 matches no key case.
     */
    public final void keyReleased(int keyCode) {
        scrollDown = false;
        scrollUp = false;
        pressedKey = 9999;
    }

    // maps device key codes to -1..-7 for directions/soft keys and to digit codes
    private int mapKey(int keyCode) {
        int absCode = Math.abs(keyCode);
        int mapped = absCode;
        try {
            // Game actions are checked first, then the value so far, then the raw code; a later
            // switch overrides an earlier one, which is why keyPressed accepts both -1 and
            // KEY_NUM2 for up.
            switch (getGameAction(keyCode)) {
                // The game actions UP, LEFT, RIGHT and DOWN become -1, -3, -4 and -2.
                case UP:
                    mapped = -1;
                    break;
                case LEFT:
                    mapped = -3;
                    break;
                case RIGHT:
                    mapped = -4;
                    break;
                case DOWN:
                    mapped = -2;
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {
        }
        // Raw codes 5, 6 and 7, and 20, 21 and 22, become select (-5) and the two soft keys (-6,
        // -7). Native negative codes arrive here as their absolute values and are restored.
        switch (mapped) {
            case 5:
            case 20:
                mapped = -5;
                break;
            case 6:
            case 21:
                mapped = -6;
                break;
            case 7:
            case 22:
                mapped = -7;
                break;
            default:
                break;
        }
        // The raw code overrides everything above for digits, '#' and '*'. ASCII letters
        // also count: r t y / f g h / v b n act as 1–9, m as 0, u as '*' and j as '#'.
        switch (absCode) {
            case KEY_POUND:
            case 106:
                mapped = KEY_POUND;
                break;
            case KEY_STAR:
            case 117:
                mapped = KEY_STAR;
                break;
            case KEY_NUM0:
            case 109:
                mapped = KEY_NUM0;
                break;
            case KEY_NUM1:
            case 114:
                mapped = KEY_NUM1;
                break;
            case KEY_NUM2:
            case 116:
                mapped = KEY_NUM2;
                break;
            case KEY_NUM3:
            case 121:
                mapped = KEY_NUM3;
                break;
            case KEY_NUM4:
            case 102:
                mapped = KEY_NUM4;
                break;
            case KEY_NUM5:
            case 103:
                mapped = KEY_NUM5;
                break;
            case KEY_NUM6:
            case 104:
                mapped = KEY_NUM6;
                break;
            case KEY_NUM7:
            case 118:
                mapped = KEY_NUM7;
                break;
            case KEY_NUM8:
            case 98:
                mapped = KEY_NUM8;
                break;
            case KEY_NUM9:
            case 110:
                mapped = KEY_NUM9;
                break;
            default:
                break;
        }
        return mapped;
    }

    /**
     * Collapses the mapped key: digits 2, 4, 5, 6 and 8 act as up, left, select, right and down,
     * and up and down also start scrolling. The current state then handles the result.
     */
    public final void keyPressed(int keyCode) {
        switch (mapKey(keyCode)) {
            case -7:
                pressedKey = -7;
                break;
            case -6:
                pressedKey = -6;
                break;
            case -5:
            case KEY_NUM5:
                pressedKey = -5;
                break;
            case -4:
            case KEY_NUM6:
                pressedKey = -4;
                break;
            case -3:
            case KEY_NUM4:
                pressedKey = -3;
                break;
            case -2:
            case KEY_NUM8:
                pressedKey = -2;
                scrollDown = true;
                break;
            case -1:
            case KEY_NUM2:
                pressedKey = -1;
                scrollUp = true;
                break;
            case KEY_POUND:
                pressedKey = KEY_POUND;
                break;
            case KEY_STAR:
                pressedKey = KEY_STAR;
                break;
            case KEY_NUM0:
                pressedKey = KEY_NUM0;
                break;
            case KEY_NUM1:
                pressedKey = KEY_NUM1;
                break;
            case KEY_NUM3:
                pressedKey = KEY_NUM3;
                break;
            case KEY_NUM7:
                pressedKey = KEY_NUM7;
                break;
            case KEY_NUM9:
                pressedKey = KEY_NUM9;
                break;
            default:
                break;
        }
        // From here the state's rules act on key.
        int key = pressedKey;
        switch (state) {
            case 0:
                return;
            case 1:
            case 26:
                switch (key) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        // From the startup screen, confirm starts the CG on its first run or asks
                        // first; from the menu it returns to the in-game menu or to the title.
                        if (state == 1) {
                            roleBreakImage = null;
                            soundImages = null;
                            if (cgFlag == 0) {
                                startCg();
                                return;
                            }
                            state = 34;
                            return;
                        }
                        if (fromGameMenu) {
                            state = 25;
                            return;
                        }
                        roleBreakImage = null;
                        soundImages = null;
                        loadImages(2);
                        state = 2;
                        return;
                    case -4:
                        // Right raises volume by 15 and the level by 1, capped at 90 and 6; the
                        // track is restarted so the new level applies.
                        if ((volume += 15) > 90) {
                            volume = 90;
                        }
                        if (++soundLevel > 6) {
                            soundLevel = 6;
                        }
                        if (state == 1) {
                            playMusic(0);
                            return;
                        }
                        if (state == 26) {
                            if (fromGameMenu) {
                                playMusic(2);
                                return;
                            }
                            playMusic(1);
                        }
                        break;
                    case -3:
                        if ((volume -= 15) < 0) {
                            volume = 0;
                        }
                        if (--soundLevel < 0) {
                            soundLevel = 0;
                        }
                        if (state == 1) {
                            playMusic(0);
                            return;
                        }
                        if (state == 26) {
                            if (fromGameMenu) {
                                playMusic(2);
                                return;
                            }
                            playMusic(1);
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                if (logoDone) {
                    switch (key) {
                        case -6:
                        case -5:
                        case KEY_NUM5:
                            // Items 0 and 1 both open the mode menu with modeId 0, item 1 first
                            // reloading saved stats; 2 makes a platform request and exits; 3 to 6
                            // open sound, help, about and exit.
                            switch (menuIndex) {
                                case 0:
                                    changeState(2, 28, true);
                                    modeId = 0;
                                    break;
                                case 1:
                                    loadData();
                                    changeState(2, 28, true);
                                    modeId = 0;
                                    break;
                                case 2:
                                    try {
                                        LLKMIDlet.instance.platformRequest("\nhttp://games.example/?from=game");
                                    } catch (Exception ignored) {
                                    }
                                    midlet.exit();
                                    break;
                                case 3:
                                    state = 26;
                                    break;
                                case 4:
                                    scrollY = 5;
                                    helpLines = wrapText(helpTexts[0], 220, smallFont, '\n');
                                    state = 3;
                                    break;
                                case 5:
                                    scrollY = 5;
                                    helpLines = wrapText(helpTexts[1], 220, smallFont, '\n');
                                    state = 4;
                                    break;
                                case 6:
                                    exitChoice = 0;
                                    state = 32;
                                    return;
                                default:
                                    return;
                            }
                            return;
                        case -4:
                            // "continue" is skipped when there is no save
                            if (++menuIndex == 1 && saveFlag == 0) {
                                menuIndex++;
                            }
                            if (menuIndex > 6) {
                                menuIndex = 0;
                                return;
                            }
                            break;
                        case -3:
                            // Without a save, right from 0 goes to 2 and left from 2 goes to 0.
                            if (--menuIndex == 1 && saveFlag == 0) {
                                menuIndex--;
                            }
                            if (menuIndex < 0) {
                                menuIndex = 6;
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 3:
                switch (key) {
                    case -7:
                        if (fromGameMenu) {
                            state = 25;
                            return;
                        }
                        state = 2;
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                switch (key) {
                    case -7:
                        state = 2;
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                // On the result screen, -6 records the round, saves and goes to the map through
                // the loading screen.
                if (playerWon || playerLost) {
                    switch (key) {
                        case -6:
                            if (playerWon) {
                                if (recordPending) {
                                    winCounts[roleIndex]++;
                                    playCounts[roleIndex]++;
                                    recordPending = false;
                                }
                                // Only the newest unlocked stage can unlock the next, and only
                                // with modeId 1 and storyIndex 0. Older stages and other modes
                                // save stats without advancing. Stage 40 under those conditions
                                // saves and goes to state 31.
                                if (mapIndex == mapUnlocked - 1) {
                                    if (mapIndex >= 40) {
                                        if (modeId == 1 && storyIndex == 0) {
                                            saveData();
                                            state = 31;
                                        } else {
                                            saveData();
                                            changeState(5, 24, true);
                                        }
                                    } else if (modeId != 1 || storyIndex != 0) {
                                        saveData();
                                        changeState(5, 24, true);
                                    } else {
                                        mapIndex++;
                                        mapUnlocked++;
                                        saveData();
                                        changeState(5, 24, true);
                                    }
                                } else {
                                    saveData();
                                    changeState(5, 24, true);
                                }
                                break;
                            }
                            // A loss counts a play only.
                            if (recordPending) {
                                playCounts[roleIndex]++;
                                recordPending = false;
                            }
                            saveData();
                            changeState(5, 24, true);
                            break;
                        default:
                            break;
                    }
                }
                // Play keys work only while the round runs.
                if (!playerWon && !playerLost && boardReady) {
                    switch (key) {
                        case -7:
                            state = 35;
                            return;
                        case -6:
                            subMenuIndex = 0;
                            state = 25;
                            return;
                        case -5:
                        case KEY_NUM5:
                            // A pick is ignored during the opponent's match, while frozen, or on
                            // an empty cell. The first pick stores the cell; a second on another
                            // cell tries the match, clearing both cells at once and starting
                            // playerMatchPending on success. Picking the same cell again, or a
                            // failed match, clears the pick.
                            if (!enemyMatchPending) {
                                if (enemySkillOn[0] || board.cellAt(selectorX, selectorY) < 0) {
                                    return;
                                }
                                if (selectedX != selectorX || selectedY != selectorY) {
                                    if (selectedX < 0 || selectedY < 0) {
                                        selectedX = selectorX;
                                        selectedY = selectorY;
                                        return;
                                    }
                                    if (board.tryMatch(selectorX, selectorY, selectedX, selectedY, true) > 0) {
                                        if (!cellsUpdated) {
                                            playerMatchX = selectorX;
                                            playerMatchY = selectorY;
                                            playerPrevMatchX = selectedX;
                                            playerPrevMatchY = selectedY;
                                            board.setCell(selectorX, selectorY, -1);
                                            board.setCell(selectedX, selectedY, -1);
                                            selectedX = -1;
                                            selectedY = -1;
                                            cellsUpdated = true;
                                        }
                                        playerMatchPending = true;
                                        return;
                                    }
                                }
                                selectedX = -1;
                                selectedY = -1;
                            }
                            return;
                        case -4:
                        case KEY_NUM6:
                            // movement is reversed while confused
                            if (!playerMatchPending && !enemySkillOn[0]) {
                                if (enemySkillOn[1]) {
                                    if (--selectorX < 1) {
                                        selectorX = boardCols;
                                        return;
                                    }
                                    break;
                                }
                                // Moves wrap around the board: right past column 8 returns to 1.
                                if (++selectorX > boardCols) {
                                    selectorX = 1;
                                    return;
                                }
                            }
                            break;
                        case -3:
                        case KEY_NUM4:
                            if (!playerMatchPending && !enemySkillOn[0]) {
                                if (enemySkillOn[1]) {
                                    if (++selectorX > boardCols) {
                                        selectorX = 1;
                                        return;
                                    }
                                    break;
                                }
                                if (--selectorX < 1) {
                                    selectorX = boardCols;
                                    return;
                                }
                            }
                            break;
                        case -2:
                        case KEY_NUM8:
                            if (!playerMatchPending && !enemySkillOn[0]) {
                                if (enemySkillOn[1]) {
                                    if (--selectorY < 1) {
                                        selectorY = boardRows;
                                        return;
                                    }
                                    break;
                                }
                                if (++selectorY > boardRows) {
                                    selectorY = 1;
                                    return;
                                }
                            }
                            break;
                        case -1:
                        case KEY_NUM2:
                            if (!playerMatchPending && !enemySkillOn[0]) {
                                if (enemySkillOn[1]) {
                                    if (++selectorY > boardRows) {
                                        selectorY = 1;
                                        return;
                                    }
                                    break;
                                }
                                if (--selectorY < 1) {
                                    selectorY = boardRows;
                                    return;
                                }
                            }
                            break;
                        case KEY_POUND: // time stop
                            // Needs the bar to have started (progressAmount > 0).
                            // timeStopPending moves drawTimeBar into step 3 on the next frame.
                            if (timeStopCount > 0 && !timeStopActive && progressAmount > 0) {
                                timeStopCount--;
                                timeStopPending = true;
                                timeStopActive = true;
                                playerFlashA = true;
                            }
                            break;
                        case KEY_STAR: // cruise missile
                            // A missile needs an item left, none already flying and a pair on the
                            // board; it targets the pair findPair returns and drawGameScene plays
                            // it out.
                            if (bombCount > 0 && !bombArmed && board.findPair() != 0) {
                                bombTriggered = true;
                                bombCount--;
                                playerFlashA = true;
                                int pair = board.findPair();
                                if (pair > 0) {
                                    bombX1 = pair / 1000 % boardCols;
                                    bombY1 = pair / 1000 / boardCols;
                                    bombX2 = pair % 1000 % boardCols;
                                    bombY2 = pair % 1000 / boardCols;
                                    bombArmed = true;
                                    System.out.println("-----------------\u5373\u5c06\u7206\u70b8\u56fe\u6807---------------------------");
                                    System.out.println("LeiX ===" + bombX1 + " | LeiY ===" + bombY1);
                                    System.out.println("LeiXX ===" + bombX2 + " | LeiYY ===" + bombY2);
                                }
                                return;
                            }
                            break;
                        case KEY_NUM0: // slow down the opponent
                            if (modeId != 0) {
                                // Only one slow-down at a time. slowDownActive stays set until
                                // updateEnemy restores the speed.
                                if (slowDownCount <= 0 || slowDownPending || slowDownActive) {
                                    break;
                                }
                                slowDownCount--;
                                slowDownPending = true;
                                slowDownActive = true;
                                playerFlashA = true;
                                enemyFlashB = true;
                            }
                            return;
                        case KEY_NUM1: // character skill
                            if (modeId != 0) {
                                // The skill needs a full gauge, 64 or more, and empties it.
                                if (playerGauge < 64) {
                                    break;
                                }
                                playerSkillOn[playerSkill] = true;
                                playerGauge = 0;
                                playerFlashA = true;
                                enemyFlashB = true;
                            }
                            return;
                        case KEY_NUM3:
                        case KEY_NUM7:
                            return;
                        default:
                            break;
                    }
                    return;
                }
                return;
            case 7:
                // These screens load their image on the first key press.
                loadImages(7);
                switch (key) {
                    case -7:
                        state = 2;
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                loadImages(8);
                switch (key) {
                    case -7:
                        state = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                return;
            case 20:
                switch (key) {
                    case -7:
                        storyIndex = 0;
                        changeState(20, 28, false);
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        changeState(20, 21, false);
                        return;
                    case -4:
                    // Each toggle flips storyIndex and picks one of four modeAnim sequences: down
                    // or right gives 1 from rest (0 or 3) and 0 from 1 or 2; up or left gives 2
                    // and 3 the same way.
                    case -2:
                        if (!modeUpHeld) {
                            modeUpHeld = true;
                            storyIndex = 1 - storyIndex;
                            if (modeAnim.playType != 0 && modeAnim.playType != 3) {
                                if (modeAnim.playType == 1 || modeAnim.playType == 2) {
                                    modeAnim.playType = 0;
                                }
                            } else {
                                modeAnim.playType = 1;
                            }
                            modeAnim.frameIndex = 0;
                            return;
                        }
                        break;
                    case -3:
                    case -1:
                        if (!modeDownHeld) {
                            modeDownHeld = true;
                            storyIndex = 1 - storyIndex;
                            if (modeAnim.playType != 0 && modeAnim.playType != 3) {
                                if (modeAnim.playType == 1 || modeAnim.playType == 2) {
                                    modeAnim.playType = 3;
                                }
                            } else {
                                modeAnim.playType = 2;
                            }
                            modeAnim.frameIndex = 0;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 21:
                switch (key) {
                    case -7:
                        if (modeId == 0) {
                            changeState(21, 28, false);
                            break;
                        }
                        if (modeId == 1) {
                            // Back from character select returns to the story screen showing
                            // sequence 1 at its last frame.
                            changeState(21, 20, false);
                            modeAnim.playType = 1;
                            modeAnim.frameIndex = 4;
                        }
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        // descLines is built after changeState because homeImages, whose width
                        // sets the wrap, is loaded by loadImages(22) inside it.
                        changeState(21, 22, false);
                        descLines = wrapText(roleDescriptions[roleIndex], homeImages[0].getWidth() - 16, smallFont, '\n');
                        break;
                    case -4:
                        // Left and right step through 0 to 9 and stop at the ends.
                        roleIndex++;
                        if (roleIndex > 9) {
                            roleIndex = 9;
                        }
                        break;
                    case -3:
                        roleIndex--;
                        if (roleIndex < 0) {
                            roleIndex = 0;
                        }
                        break;
                    case -2:
                        // portraits are laid out in rows of 3, 4 and 3
                        if (roleIndex != 0 && roleIndex != 1 && roleIndex != 2) {
                            if (roleIndex != 3 && roleIndex != 4 && roleIndex != 5) {
                                if (roleIndex == 6) {
                                    roleIndex = 9;
                                }
                                break;
                            }
                            roleIndex += 4;
                            break;
                        }
                        roleIndex += 3;
                        break;
                    case -1:
                        if (roleIndex != 7 && roleIndex != 8 && roleIndex != 9) {
                            if (roleIndex != 3 && roleIndex != 4 && roleIndex != 5) {
                                break;
                            }
                            roleIndex -= 3;
                            break;
                        }
                        roleIndex -= 4;
                        break;
                    default:
                        break;
                }
                // Any key restarts the description scroll and rewraps it for the new roleIndex.
                textScroll = 0;
                roleLines = wrapText(roleDescriptions[roleIndex], 180, smallFont, '\n');
                return;
            case 22:
                switch (key) {
                    case -7:
                        changeState(22, 21, false);
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        changeState(22, 24, true);
                        return;
                    default:
                        break;
                }
                return;
            case 24:
                switch (key) {
                    case -7:
                        textScroll = 0;
                        changeState(24, 21, true);
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        // start a round on the selected stage
                        timeBudget = maxTime;
                        offsetX = 20;
                        offsetY = 112;
                        board = new Board(boardCols, boardRows, imageCount);
                        progressMax = 1500 - mapIndex * 20;
                        playMusic(2);
                        boardReady = false;
                        progressAmount = 0;
                        timeStopPending = false;
                        goNext = false;
                        goToState = false;
                        timeStopActive = false;
                        timeStopTimer = 0;
                        slowDownActive = false;
                        slowDownTimer = 0;
                        startLoadPending = false;
                        loadStep = -1;
                        playerWon = false;
                        playerLost = false;
                        loading1Anim.playType = 0;
                        loading2Anim.playType = 0;
                        loading3Anim.playType = 0;
                        enemyX = boardCols;
                        enemyY = 1;
                        enemySelX = -1;
                        enemySelY = -1;
                        selectorX = 1;
                        selectorY = 1;
                        selectedX = -1;
                        selectedY = -1;
                        bombCount = 10;
                        slowDownCount = 10;
                        timeStopCount = 10;
                        playerScore = 0;
                        enemyScore = 0;
                        enemyMatchPending = false;
                        enemyPlanned = false;
                        enemyMoved = false;
                        explodeDone = false;
                        flashStep = 0;
                        cellsUpdated = false;
                        playerGauge = 0;
                        enemyGauge = 0;
                        enemyFreezeTicks = 0;
                        playerFreezeTicks = 0;
                        enemyConfuseTicks = 0;
                        playerConfuseTicks = 0;
                        for (int i = 0; i < skillTypes.length; i++) {
                            enemySkillOn[i] = false;
                            playerSkillOn[i] = false;
                        }
                        enemyGaugeStep = 12;
                        playerGaugeStep = 12;
                        // Stage settings: mapIndex 17 gives speed 7, opponent 4 with skill type 1,
                        // background 4, tile set 1 and progressMax 1160.
                        enemySpeed = 8 - mapIndex / 10;
                        sprIndex = mapIndex / 4;
                        bgIndex = mapIndex / 4;
                        kuaiIndex = mapIndex / 12;
                        playerSkill = skillTypes[roleIndex];
                        enemySkill = skillTypes[sprIndex];
                        // changeState runs last because loadImages(5) picks files by roleIndex,
                        // sprIndex, bgIndex and kuaiIndex.
                        changeState(24, 5, true);
                        System.out.println("Moshi_id =====" + modeId);
                        System.out.println("JuQing_id =====" + storyIndex);
                        System.out.println("mapid =====" + mapIndex);
                        return;
                    case -4:
                        // Right stops at the newest unlocked stage.
                        if (mapIndex < mapUnlocked - 1) {
                            mapIndex++;
                            return;
                        }
                        break;
                    case -3:
                        if (mapIndex > 0) {
                            mapIndex--;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 25:
                switch (key) {
                    case -7:
                        return;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        // Items: 0 resumes, 1 sound, 2 help, 3 the return-to-title prompt.
                        switch (subMenuIndex) {
                            case 0:
                                fromGameMenu = false;
                                state = 5;
                                return;
                            case 1:
                                fromGameMenu = true;
                                state = 26;
                                return;
                            case 2:
                                scrollY = 5;
                                fromGameMenu = true;
                                helpLines = wrapText(helpTexts[0], 220, smallFont, '\n');
                                state = 3;
                                return;
                            case 3:
                                fromGameMenu = false;
                                state = 27;
                                break;
                            default:
                                break;
                        }
                        return;
                    case -2:
                    case KEY_NUM8:
                        subMenuIndex++;
                        if (subMenuIndex > 3) {
                            subMenuIndex = 0;
                        }
                        break;
                    case -1:
                    case KEY_NUM2:
                        subMenuIndex--;
                        if (subMenuIndex < 0) {
                            subMenuIndex = 3;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 27:
                switch (key) {
                    case -7:
                        state = 25;
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        roleBreakImage = null;
                        cdWordImages = null;
                        cdArrowImage = null;
                        // Menu images are dropped here; unloadImages(5) inside returnToTitle
                        // releases the round's images.
                        returnToTitle(5, 2);
                        return;
                    default:
                        break;
                }
                return;
            case 28:
                switch (key) {
                    case -7:
                        returnToTitle(28, 2);
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        switch (modeId) {
                            case 0:
                                changeState(28, 21, false);
                                return;
                            case 1:
                                changeState(28, 20, false);
                                storyIndex = 0;
                                // The story screen opens on sequence 1 at its last frame, matching
                                // storyIndex 0.
                                modeAnim.playType = 1;
                                modeAnim.frameIndex = 4;
                                break;
                            default:
                                break;
                        }
                        return;
                    case -2:
                        if (modeId < 1) {
                            modeId++;
                            return;
                        }
                        break;
                    case -1:
                        if (modeId > 0) {
                            modeId--;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 30:
                switch (key) {
                    case -7:
                        // Restores the screen and volume saved by hideNotify, with track 2 in a
                        // round or its menu (25, 27, or 26 and 3 opened from it).
                        state = savedState;
                        volume = savedVolume;
                        playMusic(savedState == 5 || savedState == 25 || savedState == 27 || fromGameMenu ? 2 : 1);
                        break;
                    default:
                        break;
                }
                return;
            case 31:
                switch (key) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        roleBreakImage = null;
                        cdWordImages = null;
                        cdArrowImage = null;
                        returnToTitle(5, 2);
                        break;
                    default:
                        break;
                }
                return;
            case 32:
                switch (key) {
                    case -7:
                        // First page: back returns to the title and confirm shows the second page.
                        // There, back exits and confirm makes a platform request and exits.
                        if (exitChoice == 0) {
                            state = 2;
                            return;
                        }
                        midlet.exit();
                        break;
                    case -6:
                        if (exitChoice == 0) {
                            exitChoice = 1;
                            return;
                        }
                        try {
                            LLKMIDlet.instance.platformRequest("\nhttp://games.example/?from=game");
                        } catch (Exception ignored) {
                        }
                        midlet.exit();
                        return;
                    default:
                        break;
                }
                return;
            case 34:
                switch (key) {
                    case -7:
                        returnToTitle(29, 2);
                        break;
                    case -6:
                        startCg();
                        return;
                    default:
                        break;
                }
                return;
            case 35:
                switch (key) {
                    case -7:
                        state = 5;
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Draws the player's pointer with its effects when frame is false, or the four-piece frame
     * around the picked cell when true.
     */
    private void drawCursor(Graphics g, int x, int y, boolean frame) {
        if (!frame) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(pointerImage, x + cellH / 2, y + cellW / 2, 0);
            // The opponent's confusion shows a cloud over the pointer.
            if (enemySkillOn[1]) {
                yunAnim.draw(g, yunImages, x + cellH / 2 + 5, y + cellW / 2 - 5, yunAnim.frames[yunAnim.playType][yunAnim.frameIndex << 1], true, false);
                advanceAnimation(yunAnim);
            }
            if (playerSkillOn[2]) {
                if (shieldFrame < 3) {
                    shieldFrame++;
                } else {
                    shieldFrame = 0;
                }
                g.setClip(x + cellH / 2, y + cellW / 2 - 15, 16, 17);
                // Shield frames are 16 px apart in the strip, shieldFrame << 4.
                g.drawImage(dunImage, x + cellH / 2 - (shieldFrame << 4), y + cellW / 2 - 15, 0);
                return;
            }
        } else {
            g.setClip(0, 0, 240, 320);
            drawMirrored(g, rolekuangImage, x, y, 0);
            g.drawImage(rolekuangImage, x + 13, y, 0);
            drawRotated180(g, rolekuangImage, x, y + 13, 0);
            drawRotated90(g, rolekuangImage, x + 13, y + 13, 0);
        }
    }

    /**
     * Opponent counterpart of drawCursor, also showing the slow-down weight and the player's
     * confusion.
     */
    private void drawEnemyCursor(Graphics g, int x, int y, boolean frame) {
        weightTick++;
        if (weightTick > 100) {
            weightTick = 0;
        }
        if (!frame) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(sprPointerImage, x + cellH / 2, y + cellW / 2, 0);
            if (slowDownActive) {
                g.drawImage(qianjinImage, x + cellH / 2, y + cellW / 2 - qianjinImage.getHeight() - weightTick % 3, 0);
            }
            if (playerSkillOn[1]) {
                yunAnim.draw(g, yunImages, x + cellH / 2 + 5, y + cellW / 2 - 5, yunAnim.frames[yunAnim.playType][yunAnim.frameIndex << 1], true, false);
                advanceAnimation(yunAnim);
            }
            if (enemySkillOn[2]) {
                if (shieldFrame < 3) {
                    shieldFrame++;
                } else {
                    shieldFrame = 0;
                }
                g.setClip(x + cellH / 2, y + cellW / 2 - 15, 16, 17);
                g.drawImage(dunImage, x + cellH / 2 - (shieldFrame << 4), y + cellW / 2 - 15, 0);
                return;
            }
        } else {
            g.setClip(0, 0, 240, 320);
            drawMirrored(g, sprkuangImage, x, y, 0);
            g.drawImage(sprkuangImage, x + 13, y, 0);
            drawRotated180(g, sprkuangImage, x, y + 13, 0);
            drawRotated90(g, sprkuangImage, x + 13, y + 13, 0);
        }
    }

    /**
     * Frame loop: waits about 100 ms under the canvas lock, stops the music when volume is 0, ends
     * the round if the board has emptied, then calls repaint and serviceRepaints, which returns
     * after paint has run, so one frame runs per pass.
     */
    public final void run() {
        Thread current = Thread.currentThread();
        try {
            while (current == gameThread) {
                long start = System.currentTimeMillis();
                // start and elapsed are read back to back, so elapsed is near 0 and each pass
                // waits close to 100 ms.
                long elapsed = System.currentTimeMillis() - start;
                if (elapsed < 100L) {
                    synchronized (this) {
                        wait(100L - elapsed);
                        if (++frameCounter > getWidth()) {
                            frameCounter = 0;
                        }
                    }
                    if (volume == 0) {
                        if (midiPlayer != null) {
                            try {
                                midiPlayer.stop();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    if (state == 5 && board.remaining() == 0) {
                        if (modeId == 0) {
                            playerWon = true;
                        } else if (playerScore > enemyScore) {
                            playerWon = true;
                        } else {
                            playerLost = true;
                        }
                        if (!recordPending) {
                            recordPending = true;
                        }
                    }
                    repaint();
                    serviceRepaints();
                    continue;
                }
                Thread.yield();
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * When the canvas is hidden, saves state and volume and shows the hidden-pause screen with
     * volume 0; run then stops the music. The key pause screen (35) is left as it is.
     */
    public final void hideNotify() {
        if (state != 30 && state != 35) {
            savedState = state;
            savedVolume = volume;
            state = 30;
            volume = 0;
            playMusic(1);
        }
    }

    /**
     * Counts timeBudget down by one each second, not below 0.
     */
    private static final class TickTask extends TimerTask {
        public void run() {
            if (timeBudget > 0) {
                timeBudget--;
            }
        }
    }
}
