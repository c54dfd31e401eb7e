/*
 * Runs one screen of a tile-based MIDP game: a thread started from showNotify runs one logic step
 * through updateOrRender(null) and then waits until paint has drawn the frame, so updates and
 * drawing alternate under the same lock. updateState dispatches on stage. During play it moves the
 * player and a companion as five-point boxes in world units of 1024 per pixel, drives enemies
 * through per-enemy mode and state arrays, and advances a table of countdown timers whose expiry
 * handlers change the companion's push budget, aiState and stage. initGame reads the area files
 * into byte arrays, loadLevel parses one of them, loadTiles loads its tile images on demand, and
 * saveState and restoreState write and read the same long sequence of fields. Reaching stage 6 or
 * 11, or setting levelFinished, stops the loop and hands control back through the command
 * listener.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * run, showNotify and paint hand over to the Game versions whenever state is not 2, and keyPressed
 * returns early in that case after passing the key on to Game.
 */
public final class GameScreen extends Game implements Runnable {
    /**
     * Thread running this object's run loop; showNotify starts a new one when none exists or the
     * previous one has finished.
     */
    private Thread gameThread;
    /**
     * Loop condition of run; cleared by hideNotify, and by the loop itself when a level ends or
     * stage reaches 6 or 11.
     */
    private boolean running;
    /**
     * Set by run just before repaint and cleared at the end of renderFrame; run polls it every 33
     * ms, so the next logic step waits until the previous frame has been painted, unless running
     * is cleared.
     */
    private boolean repaintPending;
    private long lastFrameTime;
    /**
     * Milliseconds covered by the current step, clamped by run to 1..100. Most speeds below are
     * per-millisecond rates multiplied by it, while the shield's vertical speed and the particle
     * gravity change once per step.
     */
    private int frameDelta;
    /**
     * Canvas size in pixels, read once in initScreen and used by every layout calculation.
     */
    private static int screenWidth;
    private static int screenHeight;
    private int halfWidth;
    private int halfHeight;
    /**
     * Twelve glyphs, each digitWidth (8) by digitYOffset (11) pixels, cut side by side from one
     * resource in initGame; indices 0-9 are drawn as decimal digits, 10 is drawn above the player
     * in a drop zone and 11 sits between minutes and seconds of the cutscene clock.
     */
    private Image[] digitImages;
    private int digitWidth;
    private int digitYOffset;
    /**
     * Held-key flags: keyPressed sets them and keyReleased clears them, except that actionHeld is
     * not cleared on release during stage 0, so an action press stays latched until updatePlayer
     * consumes it.
     */
    private boolean moveUpHeld;
    private boolean moveDownHeld;
    private boolean moveLeftHeld;
    private boolean moveRightHeld;
    private boolean actionHeld;
    private boolean downLeftHeld;
    private boolean downRightHeld;
    private boolean upRightHeld;
    private boolean upLeftHeld;
    /**
     * Pound key (35): starts the overview sweep during play and closes a message in stage 9.
     */
    private boolean quitHeld;
    /**
     * Star key (42): launches a shield while held, and again each time the previous shield ends
     * while bombs remain.
     */
    private boolean throwHeld;
    /**
     * Set by handleExitKey; while it is set keyPressed ignores movement keys, and updateState
     * clears it when it switches stage 0 to 1 or stage 1 to 6.
     */
    private boolean exitRequested;
    /**
     * Only its length (3) and which slot is true matter: loadLevel steps every tile id down until
     * (id + 2) % 3 selects the true slot, and tileName splits ids by the same length.
     */
    private boolean[] tileValidMask = {true, false, false};
    /**
     * Frame images per sheet slot; loadSheet fills slot id with frames cut left to right, and the
     * other slots hold single images or scaled copies.
     */
    private Image[][] sprites;
    private Image[] hudImages;
    /**
     * Twelve-int animation records from makeAnimDef; rows 0, 2-6, 13 and 14 are used directly as
     * the player, companion and effect animations, while rows 7-12 are copied per enemy in
     * buildStates.
     */
    private int[][] frameDefs;
    /**
     * Cumulative frame end times in milliseconds per animation; advanceFrames moves to the next
     * frame once the elapsed time has reached the current entry, and the last entry is the total
     * length.
     */
    private int[][] frameDurations;
    /**
     * Maps an animation's frame number to the index of the image in its sprites slot.
     */
    private int[][] frameIndexes;
    /**
     * Per-owner animation records: [0] the player, [1] the companion's five animations, [2] the
     * overview marker, [3] the shield and particle image, [4 + i] enemy i.
     */
    private int[][][] animStates;
    private Image[] tileImages;
    /**
     * Block definitions for tile ids 31-45 (index id - 31), each a run of (tile id, x, y) byte
     * triples read by loadOverlay; overlayOffsets holds how far drawBlock shifts each block up.
     */
    private byte[][] overlayBlocks;
    private int[] overlayOffsets;
    /**
     * World units per pixel. loadLevel sets it to 16384 / (tileWidth / 2), which is 1024 with
     * 32-pixel tiles, so one 16384-unit collision cell covers 16 pixels.
     */
    private int worldScale;
    /**
     * Rows of {y, type, enemy index, map row} rebuilt by collectDrawables; type 0 is the player, 1
     * the companion and 2 an enemy. drawCursor is the first row drawEntity still has to look at.
     */
    private int[][] drawList;
    private int drawCursor;
    /**
     * Extra tile margin that updateViewBounds adds when not in full mode; loadTiles widens it from
     * image sizes and block extents.
     */
    private int maxTileWidth;
    private int maxTileHeight;
    private byte tileWidth;
    private byte tileHeight;
    /**
     * Whole tiles that fit the screen plus one, set by loadLevel.
     */
    private byte viewTilesX;
    private byte viewTilesY;
    /**
     * Tile range being drawn. updateViewBounds and drawGrid both overwrite it, so each draw pass
     * recomputes it before its loops.
     */
    private int firstColumn;
    private int firstRow;
    private int lastColumn;
    private int lastRow;
    /**
     * Top-left of the view in pixels, set by updateCamera and clamped against
     * maxCameraX/maxCameraY.
     */
    private int cameraX;
    private int cameraY;
    private int maxCameraX;
    private int maxCameraY;
    private int hudX;
    private int hudY;
    /**
     * True when drawHud found the companion outside the view and pinned its marker to a screen
     * edge.
     */
    private boolean hudOffscreen;
    private boolean cloaked;
    /**
     * run flips blinkOn whenever more than 166 ms have gathered, giving the shared blink used by
     * icons, flashes and stunned enemies.
     */
    private int blinkTimer;
    private boolean blinkOn;
    private Image topBarImage;
    private Image pauseIcon;
    private Image overviewUsedIcon;
    private Image overviewReadyIcon;
    private Image bottomBarImage;
    private Image hintImage;
    /**
     * Milliseconds since the level started or the screen was shown again, counted up to 5000;
     * drawHud slides the bottom bar away between 3000 and 5000.
     */
    private int introTimer;
    /**
     * Stride of the level grid: triggerTile moves startLevel by 1 for a left or right exit and by
     * cameraStep for an up or down exit.
     */
    private int cameraStep;
    private int mapVersion;
    /**
     * Index of the area now loaded into tileData; startLevel is the one the next loadLevel call
     * will read.
     */
    private int currentLevel;
    private int startLevel;
    /**
     * Ends the run loop after the current step and makes run fire continueCommand; while it is
     * set, edge tiles stop triggering.
     */
    private boolean levelFinished;
    private int startColumn;
    private int startRow;
    /**
     * Player box in world units: index 4 is the centre and 0-3 the corners set by setBoxBounds.
     */
    private int[] playerPathX;
    private int[] playerPathY;
    private int playerTileX;
    private int playerTileY;
    /**
     * Nominal player box width and height in world units; loadLevel trims 2048 from the width.
     */
    private int worldUnit;
    private int hitHeight;
    /**
     * Player speed: dashStep scales the player's animation rate in advanceFrames, and
     * dashCellX/dashCellY are the world units moved per millisecond, 57344 and 57 normally and
     * 81920 and 81 during a dash.
     */
    private int dashStep;
    private int dashStepY;
    private int dashCellX;
    private int dashCellY;
    /**
     * Direction masks from directionOf: 1 up, 2 right, 4 down, 8 left, combined for diagonals.
     */
    private byte lastFacing;
    private byte currentDirection;
    /**
     * Player sprite drawn unflipped when true; only a non-zero horizontal step changes it.
     */
    private boolean faceRight;
    /**
     * True while the player's own move runs and false while the companion's does, so
     * checkTileEvent applies pickups, drop zones and the blocked-exit notice only to the player,
     * and makes exit tiles solid only to the companion.
     */
    private boolean drawEnabled;
    /**
     * Set by checkTileEvent or triggerTile during a move and cleared whenever the player moves, so
     * they describe tiles touched by the latest move; drawHud prints a hint while any of them is
     * set.
     */
    private boolean dropZoneActive;
    private boolean exitZoneActive;
    private boolean alertBlocked;
    /**
     * Direction mask chosen by startDash; dashVelX/dashVelY are the matching per-millisecond
     * velocities, reversed by updatePlayer when the dash stops short on an axis.
     */
    private byte dashDirection;
    private int dashVelX;
    private int dashVelY;
    /**
     * Where loadLevel places the player and companion centres; set from the header cells, by
     * triggerTile when leaving through an edge, and by stage 5.
     */
    private int playerEntryX;
    private int playerEntryY;
    /**
     * 1 while the player is being knocked back by startDash, 0 otherwise; the expiry of timer 8
     * ends the dash.
     */
    private byte dashMode;
    /**
     * fuel pays for activateCloak and is refilled by pickup tiles up to 9, bombs pay for shields,
     * and lives fall in stage 10; drawHud shows each as a single digit.
     */
    private byte fuel;
    private byte bombs;
    private byte lives;
    /**
     * Divisor in the push need (amount << 10) / speed; steerToward doubles it, which halves the
     * need.
     */
    private byte moveSpeed = 3;
    /**
     * Thrown shield: position in world units, height above the ground with vertical speed
     * shieldSpeed, and per-millisecond velocity from shieldDirection; timer 9 ends it after 1500
     * ms.
     */
    private int shieldX;
    private int shieldY;
    private int shieldHeight;
    private int shieldVelX;
    private int shieldVelY;
    private int shieldSpeed;
    private boolean shieldActive;
    private byte shieldDirection;
    /**
     * Current position of the overview marker in world units.
     */
    private int pathX;
    private int pathY;
    /**
     * Waypoints built by startPatrol; pathIndex is the one being approached.
     */
    private int[] pathXs;
    private int[] pathYs;
    /**
     * Share of the current leg's Manhattan length that lies along x or y, in percent;
     * pathStepX/pathStepY give the sign.
     */
    private int boxWidthUnit;
    private int boxHeightUnit;
    private byte pathStepX;
    private byte pathStepY;
    /**
     * Whether the quit key may start the sweep; initLevel sets it only outside cutscenes.
     */
    private boolean overviewReady;
    private byte pathIndex = 0;
    /**
     * pathProgress counts milliseconds along the current leg and pathLength is the leg's duration.
     */
    private int pathProgress;
    private int pathLength;
    /**
     * Pause of 500 ms that stepPatrol holds before each leg.
     */
    private boolean pauseActive;
    private int pauseTimer;
    /**
     * Rows of {x offset, height, x velocity, vertical velocity, age in ms} placed around (flyX,
     * flyY); the offset and height are in 1/1024 pixel.
     */
    private int[][] particles;
    private int flyX;
    private int flyY;
    /**
     * Per-point scratch for moveEntityBy; allocateArrays sizes them to the five box points.
     */
    private int[] tileX;
    private int[] tileY;
    private int[] newTileX;
    private int[] newTileY;
    private int[] stepsX;
    private int[] stepsY;
    private boolean movingRight;
    private boolean movingDown;
    private boolean allMovedX;
    private boolean allMovedY;
    private int[] offsetX;
    private int[] targetX;
    private int[] offsetY;
    private int[] targetY;
    private int[] stepAxisX;
    private int[] stepAxisY;
    private boolean[] tileClearX;
    private boolean[] tileClearY;
    private boolean[] boxHitX;
    private boolean[] boxHitY;
    private int[] moveX;
    private int[] moveY;
    /**
     * Results of the latest moveEntityBy call: bumped means some point stopped at the other box,
     * and allMoved false means some point stopped at a tile or at the box. Any later call
     * overwrites them.
     */
    private boolean bumpedX;
    private boolean bumpedY;
    /**
     * Reference distances that turn centre offsets into percentages in updatePlayer; with the
     * values set in initScreen they are 20480 wide and 13652 tall.
     */
    private int playerHitWidth;
    private int playerHitHeight;
    private int companionColumn;
    private int companionRow;
    /**
     * Companion box, with the same five-point layout as the player's.
     */
    private int[] companionX;
    private int[] companionY;
    /**
     * Companion box size in world units, also used as the arrival tolerance in steerToward.
     */
    private int hitBoxX;
    private int hitBoxY;
    /**
     * Companion speed: sweepSpeed grows by sweepAccel per second up to sweepLimit. sweepMaxA,
     * sweepMaxB, sweepLimitB and sweepTarget are presets that the timers copy into those two.
     */
    private int sweepSpeed;
    private int sweepAccel;
    private int sweepMaxA;
    private int sweepMaxB;
    private int sweepLimit;
    private int sweepLimitB;
    private int sweepTarget;
    /**
     * Push budget steering the companion. Only one half of each pair drives sweepX/sweepY (the
     * positive half if there is one), and applyHorizontalPush/applyVerticalPush move budget
     * between halves and pairs. initLevel and triggerAlert start it at 102400 on one side.
     */
    private int pushRight;
    private int pushLeft;
    private int pushDown;
    private int pushUp;
    /**
     * Companion displacement for this step in world units.
     */
    private int sweepX;
    private int sweepY;
    /**
     * Bump flags carried between updatePlayer's two moves and into the next step: panLeftAlt,
     * cameraLocked, panLeft and panRight come from the player hitting the companion, and panUp,
     * panDown, panRightAlt and panDownAlt from the companion hitting the player. Timers 3 and 4
     * also set two of them.
     */
    private boolean panLeftAlt;
    private boolean cameraLocked;
    private boolean panLeft;
    private boolean panRight;
    private boolean panUp;
    private boolean panDown;
    private boolean panRightAlt;
    private boolean panDownAlt;
    private int companionEntryX;
    private int companionEntryY;
    /**
     * Companion mode: 0 and 1 stand still with their own animations, 2 walks and can be steered, 3
     * walks after a knock from triggerAlert, and 4 is held still by timer 2 until timer 6 returns
     * it to 2.
     */
    private byte aiState;
    private byte lastAiState;
    /**
     * Counted down by triggerAlert unless autoSkip is set; when timer 6 ends with it below 1 the
     * level ends.
     */
    private byte remainingEnemies;
    private boolean facingLeft;
    /**
     * dashing is set every 750 ms by timer 7 and alarmed while a hunter is in range; either one
     * makes updatePlayer call chaseHunters, which clears both before recomputing them.
     */
    private boolean dashing;
    private boolean alarmed;
    /**
     * Set by timers 0, 3 and 4 and cleared by timers 1 and 5; while it is set the companion moves
     * every step and timer 7 is held back.
     */
    private boolean pursuitDone;
    /**
     * One-shot requests from timers 3 and 4 to turn the companion's vertical or horizontal push
     * around on the next step.
     */
    private boolean pursuitUp;
    private boolean pursuitLeft;
    /**
     * Box around the player used by activateCloak as its area of effect.
     */
    private int[] lastSafeX;
    private int[] lastSafeY;
    /**
     * mapWidthTiles/mapHeightTiles count 32-pixel map tiles, while levelWidth/levelHeight count
     * 16-pixel collision cells.
     */
    private int mapWidthTiles;
    private int mapHeightTiles;
    private int levelWidth;
    private int levelHeight;
    /**
     * Collision code per cell, row-major with levelWidth cells per row; checkTileEvent interprets
     * the codes.
     */
    private byte[] tileData;
    /**
     * Floor image id per map tile.
     */
    private byte[] tileIds;
    /**
     * Per map tile, (id, x, y) byte triples: list A is drawn row by row with the entities and
     * anchored at its bottom edge, and list B is drawn on top of everything.
     */
    private byte[][] tileHitsA;
    private byte[][] tileHitsB;
    /**
     * {level, cell index, map tile index} for each pickup taken; loadLevel and restoreState clear
     * those cells again so pickups stay gone.
     */
    private Vector savedEvents;
    /**
     * Parallel per-enemy arrays, all sized to enemyCount by loadLevel; index i also selects
     * animStates[i + 4].
     */
    private byte enemyCount;
    private byte[] enemyLengths;
    /**
     * Sub-state set by the behaviour code: 1 and 5 chase the companion and the shield, 2 marks a
     * turned-back leg, 4 hides kind 1, and 7 and 8 are the kind 3 countdown and its end.
     */
    private byte[] enemyStates;
    private byte[] enemyKinds;
    /**
     * 0 plans a target, 1 moves toward it, 2 reacts to the companion, 4 moves with collision; any
     * other value leaves the enemy still.
     */
    private byte[] enemyModes;
    private byte[] enemyDirections;
    /**
     * enemyProgress counts milliseconds spent on the current leg and enemySpans is the leg's
     * total.
     */
    private int[] enemyProgress;
    private int[] enemyStunTimers;
    /**
     * Stun duration in ms checked against enemyStunTimers; loadLevel first fills it with a
     * per-kind preset.
     */
    private int[] enemyTimers;
    private int[] enemySpans;
    private int[] enemyFrames;
    private int[] enemyX;
    private int[] enemyY;
    private int[] enemyDirX;
    private int[] enemyDirY;
    private int[] enemyVelX;
    private int[] enemyVelY;
    private int[] enemySpeeds;
    private int[] enemyAlertTimers;
    /**
     * Waypoints in world units, each cell * 16384 + 512.
     */
    private int[][] enemyPathX;
    private int[][] enemyPathY;
    private boolean[] enemyVisible;
    private boolean[] enemyStunned;
    private boolean[] enemyLooping;
    private boolean[] enemyDead;
    /**
     * Size of the enemy box being processed, passed to setBoxBounds, which halves both values.
     */
    private int boxHalfWidth;
    private int boxHalfHeight;
    /**
     * Scratch box for the enemy being updated; updateEnemies fills it before calling the mode
     * handler.
     */
    private int[] boxX;
    private int[] boxY;
    /**
     * Target chosen by updateWalker for the enemy being planned.
     */
    private int targetLocalX;
    private int targetLocalY;
    /**
     * Header records of four bytes each: level, target id, cell x, cell y.
     */
    private byte[] eventRecords;
    /**
     * Target id of the record under the player, used to pick texts[currentTarget + 11] and
     * areaImages; a drop zone belonging to another area sets it to -1.
     */
    private byte currentTarget;
    /**
     * The area whose exit tile currently counts as an exit; updatePlayer increments it each time
     * an exit is used.
     */
    private byte currentArea;
    /**
     * True during the timed run started in stage 2; it turns on the clock in drawHud and routes
     * timers 6 and 11 to stage 4.
     */
    private boolean inCutscene;
    private boolean cutsceneSkip;
    /**
     * Screen state read by updateState and renderFrame; nextStage is where a message goes when
     * dismissed.
     */
    private byte stage;
    private byte nextStage;
    /**
     * Twelve {stopped, duration, elapsed, unused} records advanced by updateTimers, whose cases
     * say what each expiry does.
     */
    private int[][] timers;
    private Image backgroundImage;
    /**
     * Key code of the exit key, chosen in initGame as the opposite of lastKey.
     */
    private int exitKeyCode;
    /**
     * Message content kept in static fields; showMessage sets them and stage 9 clears them on
     * dismissal.
     */
    private static String messageText;
    private static Image messageImage;
    private static Image messageBanner;
    /**
     * messageScroll is the pixel offset, messageLimit its maximum, messageStart the offset when
     * the current hold began, messageTimer the hold time (or the opening time in stage 8),
     * messageHold the idle time and messageTop the panel's top edge.
     */
    private int messageScroll;
    private int messageLimit;
    private int messageTimer;
    private int messageStart;
    private int messageHold;
    private int messageTop;
    private SoundPlayer soundManager;
    /**
     * When false, loadLevel skips its sound; startGame clears it around the first load.
     */
    private boolean soundReady = true;
    /**
     * Code from mapKey, written in keyPressed and consumed in stage 0 of updateState; -1 means
     * nothing is pending.
     */
    private int pendingKey = -1;
    /**
     * Once set by code 0, cloaks, the overview and enemy alerts stop consuming their counters.
     */
    private boolean autoSkip = false;
    public Image[] areaImages;
    /**
     * Raw area files indexed by area id (the values in areaIds), parsed by loadLevel.
     */
    public byte[][] areaData = new byte[45][];
    public byte[] areaIds = {0, 10, 11, 12, 13, 20, 21, 22, 23, 30, 31, 32, 33, 40, 41, 42, 43};
    public byte[] headerData;
    /**
     * Scratch output of loadSheet: frame size, frame order and durations of the sheet just read.
     */
    private int sheetWidth;
    private int sheetHeight;
    private int[] sheetColumns;
    private int[] sheetRows;

    /**
     * Advances one step of the current stage. Play (0) and the sweep (7) run the simulations; 2,
     * 4, 10 and 12 set up a message through showMessage, which switches to 8; 8 and 9 open and
     * scroll that message and then go to nextStage; 3 and 5 only set levelFinished so that run
     * hands over.
     */
    private void updateState() {
        int key;

        switch (stage) {
            case 0:
                updatePlayer();
                updateEnemies();
                updateParticles();
                advanceFrames();
                updateTimers();
                updateCamera();
                // The count stops at the first value at or above 5000.
                if (introTimer < 5000) {
                    introTimer += frameDelta;
                }
                // The exit key switches to the area map (stage 1).
                if (exitRequested) {
                    exitRequested = false;
                    stage = 1;
                }

                // Codes from mapKey: 0 turns on autoSkip and 1 sets currentArea to 4; the slot is
                // emptied whatever the code was.
                key = pendingKey;
                if(key != -1) {

                    if (key == 0) {
                        autoSkip = true;
                    }

                    if(key == 1) {
                        currentArea = 4;
                    }

                    pendingKey = -1;
                }
                break;
            case 1:
                // The map screen always closes the overlay; a second exit press leaves through
                // stage 6, which ends the run loop.
                overlayOpen = false;
                if (exitRequested) {
                    exitRequested = false;
                    actionHeld = false;
                    backgroundImage = null;
                    stage = 6;
                }
                break;
            case 2: {
                // Starts the timed run: timer 11 restarts at zero elapsed and initLevel applies
                // the cutscene counters (one enemy, no overview).
                inCutscene = true;
                timers[11][2] = 0;
                timers[11][0] = 0;
                initLevel(inCutscene);
                // cutsceneSkip is set by stage 4 when the last enemy was cleared before the clock
                // ran out; the level then finishes without the intro message.
                if (cutsceneSkip) {
                    stage = 3;
                    return;
                }
                Image cutImg = null;
                // If areaImages is missing or too short the exception is dropped and the message
                // shows without a banner image.
                try {
                    cutImg = areaImages[6];
                } catch (Exception cutErr) {
                }
                showMessage(texts[2], cutImg, null, true, (byte) 3);
                return;
            }
            case 3:
                cutsceneSkip = false;
                levelFinished = true;
                return;
            case 4: {
                // Reached when the timed run ends. inCutscene is already false, so initLevel
                // applies the normal counters. Timer 11 tells the two routes apart: its own expiry
                // leaves elapsed at Integer.MAX_VALUE, while clearing the last enemy first leaves
                // elapsed below the 60000 duration and sends the player through stage 2 to stage
                // 3.
                soundManager.play(1);
                initLevel(inCutscene);
                Image cutImg = null;
                try {
                    cutImg = areaImages[6];
                } catch (Exception cutErr) {
                }
                if (timers[11][2] < timers[11][1]) {
                    cutsceneSkip = true;
                    showMessage(texts[3], cutImg, null, true, (byte) 2);
                    return;
                }
                showMessage(texts[4], cutImg, null, true, (byte) 5);
                return;
            }
            // Fixed re-entry point used after the cutscene ends. The player enters two cells
            // (32768) left of the companion.
            case 5:
                levelFinished = true;
                // Area 30 is loaded next; the companion's centre goes to cells (9, 27), which are
                // 147456 and 442368 units.
                startLevel = 30;
                companionEntryX = 147456;
                companionEntryY = 442368;
                playerEntryX = companionEntryX - 32768;
                playerEntryY = companionEntryY;
                return;
            // Nothing happens here; run sees stage 6, stops the loop and fires continueCommand.
            case 6:
                return;
            case 7:
                // During the sweep only the marker, animations, timers and camera advance; the
                // player and enemies stay where they are.
                stepPatrol();
                advanceFrames();
                updateTimers();
                updateCamera();
                return;
            case 8:
                // The panel opens over 2000 ms; drawMenuPanel grows it in proportion to
                // messageTimer.
                messageTimer += frameDelta;
                if (messageTimer > 2000) {
                    stage = 9;
                    return;
                }
                break;
            case 9:
                messageTimer += frameDelta;
                messageHold += frameDelta;
                // Holding down or action scrolls forward at five lines per second measured from
                // messageStart; letting go re-anchors messageStart so the next hold continues from
                // there. Example: lineHeight 12 held for 400 ms moves 5 * 12 * 400 / 1000 = 24
                // pixels.
                if (moveDownHeld || actionHeld) {
                    messageHold = 0;
                    messageScroll = messageStart + (5 * midlet.lineHeight * messageTimer) / 1000;
                } else if(moveUpHeld) {
                    messageHold = 0;
                    messageScroll = messageStart - (5 * midlet.lineHeight * messageTimer) / 1000;
                } else {
                    messageTimer = 0;
                    messageStart = messageScroll;
                }
                // Clamped first to messageLimit and then to 0, so when the content fits the panel
                // (limit zero or negative) the scroll stays at 0 and already counts as being at
                // the end.
                if (messageScroll > messageLimit) {
                    messageScroll = messageLimit;
                    messageTimer = 0;
                    messageStart = messageScroll;
                }
                if (messageScroll < 0) {
                    messageScroll = 0;
                    messageTimer = 0;
                    messageStart = messageScroll;
                }
                // Action at the end of the content, or quit at any point, clears the shared
                // message and moves on; both flags are cleared so the press does not act again in
                // the next stage.
                if ((actionHeld && messageScroll >= messageLimit) || quitHeld) {
                    messageHold = 0;
                    messageBanner = null;
                    messageImage = null;
                    messageText = "";
                    actionHeld = false;
                    quitHeld = false;
                    stage = nextStage;
                    return;
                }
                break;
            case 10: {
                // Losing a life resets the level counters and finishes the level so that run hands
                // over; the last life shows the ending text instead, after which stage 11 ends the
                // game.
                lives--;
                if (lives > 0) {
                    initLevel(inCutscene);
                    levelFinished = true;
                    return;
                }
                Image cutImg = null;
                try {
                    cutImg = areaImages[6];
                } catch (Exception cutErr) {
                }
                showMessage(texts[6], cutImg, null, true, (byte) 11);
                return;
            }
            case 12:
                // Reached from an exit tile once currentArea is past 3; the message leads to stage
                // 11, which ends the run loop with endCommand.
                showMessage(texts[5], null, null, false, (byte) 11);
                return;
            default:
                break;
        }
    }

    /**
     * Prepares a message and switches to stage 8. The text is wrapped to the panel's inner width,
     * and messageLimit becomes the content height (image plus text) minus the visible panel
     * height. Example with screenHeight 208 and lineHeight 12: without a banner messageTop is 0
     * and 208 - 0 - 10 - 24 = 174 pixels show, so 300 pixels of text scroll by 126; with a banner
     * messageTop is 150 and only 24 pixels show.
     */
    private final void showMessage(String text, Image bannerImage, Image panelImage, boolean showBanner, byte nextStageCode) {
        nextStage = nextStageCode;
        messageBanner = bannerImage;
        messageImage = panelImage;
        // Ten pixels of margin and twice the width of the first scroll-marker image are taken off
        // the wrap width.
        messageText = wrapText(text, screenWidth - 10 - midlet.borderImages[0].getWidth() * 2);
        messageScroll = 0;
        messageLimit = 0;
        messageStart = 0;
        messageTimer = 0;
        messageHold = 0;
        messageTop = 0;
        // Space for a banner is only reserved when there is an image to show in it.
        if (messageImage == null && messageBanner == null) {
            showBanner = false;
        }
        if (showBanner) {
            messageTop = screenHeight - 6 - 4 - midlet.lineHeight * 4;
        }
        if (messageImage != null) {
            messageLimit = messageImage.getHeight();
        }
        if (messageText != null) {
            messageLimit += stringHeight(messageText);
        }
        messageLimit -= screenHeight - messageTop - 6 - 4 - midlet.lineHeight * 2;
        stage = 8;
    }

    // Moves the overview marker along the prepared path, pausing at every waypoint.
    private final void stepPatrol() {
        // The 500 ms pause comes before each leg, since preparing a leg sets pauseActive straight
        // away.
        if (pauseActive) {
            pauseTimer += frameDelta;
            if (pauseTimer > 500) {
                pauseActive = false;
                pauseTimer = 0;
            }
            return;
        }
        // Arrival, and also the first call, when both counters are 0: snap to the waypoint, flag
        // any enemy whose position equals it exactly as dead, then prepare the next leg.
        if (pathProgress >= pathLength) {
            pathX = pathXs[pathIndex];
            pathY = pathYs[pathIndex];

            for(int p = 0; p < enemyCount;p++) {
                if(pathX == enemyX[p] && pathY == enemyY[p]) {
                    enemyDead[p] = true;
                }
            }

            // Passing the last waypoint ends the sweep: play resumes and every enemy except kind 1
            // is flagged dead, including those never visited.
            pathIndex++;
            if ((pathIndex + 1) > pathXs.length) {
                stage = 0;
                for(int p = 0; p < enemyCount;p++) {
                    if(enemyKinds[p] != 1) enemyDead[p] = true;
                }
                return;
            }
            // Leg setup: the percentages split the Manhattan length between the axes, and
            // pathLength is the Euclidean length divided by 819, in milliseconds. Example: deltaX
            // 163800 and deltaY 0 give 100 percent on x and 200 ms, and 200 ms at 819 units per
            // millisecond covers exactly 163800.
            int deltaX = pathXs[pathIndex] - pathX;
            int deltaY = pathYs[pathIndex] - pathY;
            // A zero delta gets step -1, which does not move the marker because that axis's
            // percentage is then 0.
            if(deltaX > 0) pathStepX = 1;
            else pathStepX = -1;
            if(deltaY > 0) pathStepY = 1;
            else pathStepY = -1;
            int dist = Math.abs(deltaX) + Math.abs(deltaY);
            if(dist != 0) {
                boxWidthUnit = Math.abs(deltaX * 100) / dist;
                boxHeightUnit = Math.abs(deltaY * 100) / dist;
            } else {
                boxWidthUnit = 0;
                boxHeightUnit = 0;
            }
            pathLength = Math.abs(distance(deltaX, deltaY) / 819);
            pathProgress = 0;
            pauseActive = true;
            return;
        }
        // The last step of a leg is shortened so progress lands exactly on pathLength.
        int step = frameDelta;
        if ((pathProgress + frameDelta) < pathLength) {
            pathProgress += frameDelta;
        } else {
            step = pathLength - pathProgress;
            pathProgress = pathLength;
        }
        // Each millisecond the marker moves 819 units split by the percentages; integer division
        // by 100 drops the remainder in every step.
        int deltaX = (boxWidthUnit * 819 * pathStepX * step) / 100;
        int deltaY = (boxHeightUnit * 819 * pathStepY * step) / 100;
        pathX += deltaX;
        pathY += deltaY;
    }

    /**
     * One play step for the player and the companion, in a fixed order: turn keys into a step,
     * launch a shield, handle the overview, zone and cloak actions, fly the shield, move the
     * player, pick the companion's animation, push the companion away from a collision, move it,
     * then react to walls. Each moveEntityBy call's result flags are read right after it, before
     * the next call replaces them.
     */
    private void updatePlayer() {
        int stepX = 0;
        int stepY = 0;
        int dx = 0;
        int dy = 0;
        // Speed in units per millisecond times the step length; 57 units per millisecond is about
        // 56 pixels per second.
        if(frameDelta != 0) {
            stepX = dashCellX * frameDelta;
            stepY = dashCellY * frameDelta;
        }
        boolean moving = false;
        // Up and left assign while down and right add, so opposite keys cancel out; diagonal keys
        // feed both axes.
        if (moveUpHeld || upLeftHeld || upRightHeld) {
            dy = -stepY;
            moving = true;
        }
        if (moveDownHeld || downRightHeld || downLeftHeld) {
            dy += stepY;
            moving = true;
        }
        if (moveLeftHeld || downLeftHeld || upLeftHeld) {
            dx = -stepX;
            moving = true;
        }
        if (moveRightHeld || downRightHeld || upRightHeld) {
            dx += stepX;
            moving = true;
        }
        // A shield can be thrown only outside a dash, with none in flight and a bomb left; it
        // starts at the player's centre, flies in the current facing and lives until timer 9 (1500
        // ms) ends or a runner catches it.
        if (dashMode != 1 && throwHeld && !shieldActive && bombs > 0) {
            bombs--;
            shieldActive = true;
            shieldDirection = currentDirection;
            shieldX = playerPathX[4];
            shieldY = playerPathY[4];
            timers[9][2] = 0;
            timers[9][0] = 0;
            shieldSpeed = 8192;
            shieldHeight = hitHeight;
        }
        // The quit key starts the overview sweep. It is single-use (overviewReady cleared) unless
        // autoSkip is set.
        if (overviewReady && quitHeld) {
            if (!autoSkip) {
                overviewReady = false;
            }
            startPatrol();
        }

        // Checked in order: drop zone, exit zone, then the cloak. Each branch consumes actionHeld,
        // which keyReleased leaves set during play, so one press acts once.
        if (dropZoneActive) {
            if (actionHeld) {
                actionHeld = false;
                // A drop zone belonging to another area leaves currentTarget at -1, so this shows
                // texts[10].
                showMessage(texts[currentTarget+11], null, null, false, (byte) 0);
            }
        } else if (exitZoneActive) {
            if (actionHeld) {
                actionHeld = false;
                exitZoneActive = false;
                Image areaImg = null;
                try {
                    areaImg = areaImages[currentTarget];
                } catch (Exception imgErr) {
                }
                // Past area 3 the exit leads to the closing message (stage 12); otherwise
                // currentArea advances and stage 6 ends the run loop.
                if(currentArea > 3) {
                    soundManager.play(2);
                    showMessage(texts[currentTarget+11], areaImg, null, true, (byte) 12);
                } else {
                    currentArea++;
                    showMessage(texts[currentTarget+11], areaImg, null, true, (byte) 6);
                }
            }
        } else if(!cloaked && !moving && actionHeld) {
            actionHeld = false;
            if (fuel > 0) {
                cloaked = true;
                timers[10][0] = 0;
                activateCloak();
            }
        }
        // shieldSpeed falls by 3072 every step, not per millisecond, and a negative height is
        // clamped to 0 with the speed reversed, so the shield bounces. Example from a throw: speed
        // 8192 and height 10922 become 5120 and 16042, then 2048 and 18090, then -1024 and 17066.
        // Horizontally it moves 81 units per millisecond for each direction bit.
        if (shieldActive) {
            shieldSpeed -= 3072;
            shieldHeight += shieldSpeed;
            if (shieldHeight < 0) {
                shieldHeight = 0;
                shieldSpeed = -shieldSpeed;
            }
            shieldVelX = 0;
            shieldVelY = 0;
            if ((shieldDirection & 2) == 2) shieldVelX += 81;
            if ((shieldDirection & 8) == 8) shieldVelX -= 81;
            if ((shieldDirection & 1) == 1) shieldVelY -= 81;
            if ((shieldDirection & 4) == 4) shieldVelY += 81;
            shieldX += shieldVelX * frameDelta;
            shieldY += shieldVelY * frameDelta;
        }
        boolean canMove = false;
        // Only modes 0 and 1 allow movement; during a dash the velocities chosen by startDash
        // replace the keys.
        switch (dashMode) {
            case 0:
                canMove = true;
                break;
            case 1:
                dx = dashVelX * frameDelta;
                dy = dashVelY * frameDelta;
                canMove = true;
                break;
        }
        // The first 500 ms of a cloak freeze the player while the flash shows.
        if (cloaked && timers[10][2] < 500) {
            canMove = false;
        }

        // Moving clears the zone flags, so only tiles touched during this move can set them again.
        if (moving || dashMode == 1) {
            dropZoneActive = false;
            exitZoneActive = false;
            alertBlocked = false;

            currentDirection = directionOf(dx, dy);
        }
        // Marks the coming move as the player's, so checkTileEvent applies pickups and zones.
        drawEnabled = true;

        if (canMove) {
            // The companion's box is the obstacle. A dash that stopped short on an axis bounces on
            // that axis.
            moveEntityBy(dx, dy, playerPathX, playerPathY, companionX, companionY, false);
            if (dx > 0) {
                faceRight = true;
            } else if (dx < 0) {
                faceRight = false;
            }
            if (!allMovedX) dashVelX = -dashVelX;
            if (!allMovedY) dashVelY = -dashVelY;
            int[] anim = animStates[0][0];
            // Standing still stops the run animation on its first frame.
            if(dx == 0 && dy == 0) {
                anim[1] = 2;
                anim[9] = 0;
            }
            else {
                anim[1] = 0;
                if(lastFacing != currentDirection) {
                    lastFacing = currentDirection;
                }
            }
        }

        // Every companion animation is stopped first, then the one matching aiState runs.
        boolean companionWalks = false;
        for (int i = 0; i < animStates[1].length; i++) {
            animStates[1][i][1] = 2;
        }
        switch (aiState) {
            case 0:
                animStates[1][3][1] = 0;
                companionWalks = false;
                break;
            case 1:
                animStates[1][4][1] = 0;
                companionWalks = false;
                break;
            case 2:
                animStates[1][0][1] = 0;
                companionWalks = true;
                break;
            case 3:
                animStates[1][1][1] = 0;
                companionWalks = true;
                break;
            case 4:
                animStates[1][2][1] = 0;
                companionWalks = false;
                break;
        }
        // Flags from the player's own move: hitting the companion's box on an axis records which
        // side the player came from.
        panLeftAlt = false;
        cameraLocked = false;
        panLeft = false;
        panRight = false;
        if (bumpedX) {
            if (dx > 0) {
                cameraLocked = true;
            } else if (dx <= 0) {
                panLeftAlt = true;
            }
        }
        if (bumpedY) {
            if (dy > 0) {
                panRight = true;
            } else if (dy <= 0) {
                panLeft = true;
            }
        }
        // The companion is pushed sideways in proportion to how far apart the centres are
        // vertically, as a percentage of playerHitHeight. Example: centres 6826 apart give 100 *
        // 6826 / 13652 = 50, a need of (50 << 10) / 3 = 17066. panUp and panDown are still set
        // from the companion's move in the previous step.
        if (panLeftAlt || cameraLocked || panUp || panDown) {
            int amount = 100 *
                    Math.abs(playerPathY[4] - companionY[4]) /
                    playerHitHeight;
            if (!panDown && !cameraLocked) {
                applyHorizontalPush(amount, false, moveSpeed);
            } else {
                applyHorizontalPush(amount, true, moveSpeed);
            }
        }
        // The vertical push works the same way, with the horizontal distance between centres taken
        // as a percentage of playerHitWidth (20480).
        if (panLeft || panRight || panRightAlt || panDownAlt) {
            int amount = 100 *
                    Math.abs(playerPathX[4] - companionX[4]) /
                    playerHitWidth;
            if (!panRight && !panDownAlt) {
                applyVerticalPush(amount, false, moveSpeed);
            } else {
                applyVerticalPush(amount, true, moveSpeed);
            }
        }
        // Speed grows by sweepAccel per second; taking the minimum also lowers it at once when a
        // timer drops sweepLimit.
        sweepSpeed = Math.min(sweepSpeed + sweepAccel * frameDelta / 1000, sweepLimit);
        // Picks the positive half of each axis pair. fixedDivide(v,1024) >> 10 gives v / 1024, and
        // the result is a distance for this frame. Example: frameDelta 33, sweepSpeed 24576 and
        // pushRight 102400 give (33*24576/1000)*100/100 = 811.
        if (pushRight > 0) {
            sweepX = ((frameDelta * sweepSpeed / 1000) * (fixedDivide(pushRight, 1024) >> 10)) / 100;
        } else {
            sweepX = ((frameDelta * sweepSpeed / 1000) * (fixedDivide(-pushLeft, 1024) >> 10)) / 100;
        }
        if (pushDown > 0) {
            sweepY = ((frameDelta * sweepSpeed / 1000) * (fixedDivide(pushDown, 1024) >> 10)) / 100;
        } else {
            sweepY = ((frameDelta * sweepSpeed / 1000) * (fixedDivide(-pushUp, 1024) >> 10)) / 100;
        }
        // Timer 0 runs only while the player presses against the companion; its elapsed time is
        // kept while it is stopped, so contact adds up until it reaches 1000 ms.
        if (!bumpedX && !bumpedY) {
            timers[0][0] = 1;
        } else {
            timers[0][0] = 0;
        }
        // Hunters may steer the companion when one was in range last step, or when timer 7 has set
        // dashing while the companion walks.
        if (alarmed || (dashing && aiState == 2)) {
            chaseHunters();
        }
        // The companion moves while walking or while a timer drives it; drawEnabled false keeps
        // pickups and zones from firing for it and makes exit tiles solid to it.
        if (pursuitDone || companionWalks) {
            drawEnabled = false;
            // While driven, any chase is dropped and timer 7 is set back to -2000 every step, so
            // dashing cannot return until the drive ends.
            if (pursuitDone) {
                alarmed = false;
                timers[7][2] = -2000;
            }
            if (aiState != 3) {
                aiState = 2;
            }
            moveEntityBy(sweepX, sweepY, companionX, companionY, playerPathX, playerPathY, false);
        }
        // A dead band of 256 units per step keeps the sprite from flipping on tiny moves.
        if(sweepX > 256) {
            facingLeft = false;
        } else if(sweepX < -256) {
            facingLeft = true;
        }
        if (companionWalks) {
            int[] anim = animStates[1][0];
            if(sweepX == 0 && sweepY == 0) anim[1] = 2;
            else anim[1] = 0;
        }
        // Flags from the companion's own move, read by the push code in the next step.
        panDown = false;
        panUp = false;
        panRightAlt = false;
        panDownAlt = false;
        if (bumpedX) {
            if (sweepX >= 0) {
                panUp = true;
            } else {
                panDown = true;
            }
        } else if(bumpedY) {
            if (sweepY >= 0) {
                panRightAlt = true;
            } else {
                panDownAlt = true;
            }
        }
        // While walking, a companion stuck against a tile (not against the player) turns that axis
        // around with amount 30 every step while that axis's timer runs; after 750 ms stuck, timer
        // 3 or 4 slows it and requests that the other axis turn too.
        if (aiState == 2) {
            if ((!allMovedX && !bumpedX) || pursuitLeft) {
                pursuitLeft = false;
                timers[3][0] = 0;
                if (sweepX >= 0) {
                    applyHorizontalPush(30, false, moveSpeed);
                } else {
                    applyHorizontalPush(30, true, moveSpeed);
                }
            } else {
                timers[3][0] = 1;
            }
            if ((!allMovedY && !bumpedY) || pursuitUp) {
                pursuitUp = false;
                timers[4][0] = 0;
                if (sweepY >= 0) {
                    applyVerticalPush(30, false, moveSpeed);
                } else {
                    applyVerticalPush(30, true, moveSpeed);
                }
            } else {
                timers[4][0] = 1;
            }
        }
    }

    /**
     * Moves push budget between pushRight and pushLeft. The "from" half is emptied into the
     * "to" half. If that is less than need = (amount << 10) / speed, the rest is taken from the
     * vertical pair. Example: amount 30 and speed 3 give need 10240.
     */
    private final void applyHorizontalPush(int amount, boolean positive, int speed) {
        int to;
        int from;
        if (positive) {
            to = pushRight;
            from = pushLeft;
        } else {
            to = pushLeft;
            from = pushRight;
        }
        int need = (amount << 10) / speed;
        int taken = 0;
        // All of the opposite half moves over. Example: pushRight 102400 with positive false moves
        // the whole 102400 to pushLeft, well above the need of 10240, so the heading flips.
        if (from > 0) {
            taken = from;
            to += taken;
            from -= taken;
        }
        // Only when that was not enough is the rest borrowed from whichever vertical half is
        // positive, capped at what it holds. Example: pushDown 102400 alone, amount 30, positive
        // true: pushRight gets 10240 and pushDown keeps 92160. The sum of the four values stays
        // the same.
        if (taken < need) {
            int remain = need - taken;
            int move;
            if (pushDown > 0) {
                move = Math.min(remain, pushDown);
                pushDown -= move;
            } else {
                move = Math.min(remain, pushUp);
                pushUp -= move;
            }
            to += move;
        }
        if (positive) {
            pushRight = to;
            pushLeft = from;
        } else {
            pushLeft = to;
            pushRight = from;
        }
    }

    /**
     * Counterpart of applyHorizontalPush for the vertical pair: positive selects pushDown,
     * otherwise pushUp; the opposite vertical half is emptied into it, and any shortfall below
     * (amount << 10) / speed is borrowed from the positive horizontal half. The sum of the four
     * values stays the same.
     */
    private final void applyVerticalPush(int amount, boolean positive, int speed) {
        int to;
        int from;
        if (positive) {
            to = pushDown;
            from = pushUp;
        } else {
            to = pushUp;
            from = pushDown;
        }
        int need = (amount << 10) / speed;
        int taken = 0;
        if (from > 0) {
            taken = from;
            to += taken;
            from -= taken;
        }
        if (taken < need) {
            int remain = need - taken;
            int move;
            if (pushRight > 0) {
                move = Math.min(remain, pushRight);
                pushRight -= move;
            } else {
                move = Math.min(remain, pushLeft);
                pushLeft -= move;
            }
            to += move;
        }
        if (positive) {
            pushDown = to;
            pushUp = from;
        } else {
            pushUp = to;
            pushDown = from;
        }
    }

    /**
     * Turns the companion's push toward (fromX, fromY), with toX/toY the companion's centre. Once
     * the centre lies within half a box width and half a box height of that point, the chase ends:
     * push and acceleration are zeroed, so the companion stops, and timer 7 is set to -10000,
     * which puts the next dashing flag 10750 ms away.
     */
    private final void steerToward(int fromX, int fromY, int amount, int toX, int toY) {
        if ((fromX + hitBoxX / 2 >= toX) && (fromX - hitBoxX / 2 <= toX) &&
                (fromY + hitBoxY / 2 >= toY) && (fromY - hitBoxY / 2 <= toY)) {
            alarmed = false;
            dashing = false;
            timers[7][2] = -10000;
            sweepAccel = 0;
            pushLeft = 0;
            pushUp = 0;
            pushRight = 0;
            pushDown = 0;
            return;
        }
        // moveSpeed << 1 halves the need, so amount 20 with moveSpeed 3 moves (20 << 10) / 6 =
        // 3413 units per call. A point at a smaller x puts budget into pushLeft, moving the
        // companion toward it.
        if (fromX < toX) {
            applyHorizontalPush(amount, false, moveSpeed << 1);
        } else if (fromX > toX) {
            applyHorizontalPush(amount, true, moveSpeed << 1);
        }
        if (fromY < toY) {
            applyVerticalPush(amount, false, moveSpeed << 1);
        } else if (fromY > toY) {
            applyVerticalPush(amount, true, moveSpeed << 1);
        }
    }

    /**
     * Only kinds 2 and 3 chase. Kind 2 reacts inside 49152 plus twice the hit height and ignores
     * the companion while stunned. Kind 3 reacts inside 65536 plus the same margin.
     */
    private final void chaseHunters() {
        // Both flags are rebuilt here, so they stay true only while some hunter is in range this
        // step.
        dashing = false;
        alarmed = false;
        int centreX = companionX[4];
        int centreY = companionY[4];
        for (int i = 0; i < enemyCount; i++) {
            if (enemyDead[i]) {
                continue;
            }
            // Each hunter steers toward a point offset from its position: kind 2 uses half a box
            // to the right and one box height down and runs its animation while in range (stopping
            // on its first frame otherwise), and kind 3 uses half a box to the left and half a
            // height up.
            switch (enemyKinds[i]) {
                case 2:
                    if ((distance(enemyX[i] - centreX, enemyY[i] - centreY) < 49152 + (hitBoxY << 1) && !enemyStunned[i])) {
                        alarmed = true;
                        steerToward(enemyX[i] + hitBoxX / 2, enemyY[i] + hitBoxY, 20, centreX, centreY);
                        animStates[i + 4][0][1] = 0;
                    } else {
                        animStates[i + 4][0][1] = 2;
                        animStates[i + 4][0][9] = 0;
                    }
                    break;
                case 3:
                    if (distance(enemyX[i] - centreX, enemyY[i] - centreY) < 65536 + (hitBoxY << 1)) {
                        steerToward(enemyX[i] - hitBoxX / 2, enemyY[i] - hitBoxY / 2, 20, centreX, centreY);
                        alarmed = true;
                    }
                    break;
            }
        }
    }

    // Index 4 holds the centre; 0..3 receive the corners.
    private static void setBoxBounds(int[] xs, int[] ys, int width, int height) {
        // Corner order is 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, with y growing
        // downward; pointInBox and boxesOverlap read corners 0-2 as the box's edges. An odd size
        // loses one unit to the shift.
        xs[0] = xs[4] - (width >> 1);
        xs[1] = xs[4] + (width >> 1);
        xs[2] = xs[4] - (width >> 1);
        xs[3] = xs[4] + (width >> 1);
        ys[0] = ys[4] - (height >> 1);
        ys[1] = ys[4] - (height >> 1);
        ys[2] = ys[4] + (height >> 1);
        ys[3] = ys[4] + (height >> 1);
    }

    /**
     * True when any of the five points of either box lies inside the other, edges included.
     */
    private static final boolean boxesOverlap(int[] xs1, int[] ys1, int[] xs2, int[] ys2) {
        for (int i = 0; i < xs1.length; i++) {
            if (xs1[i] <= xs2[1] && xs1[i] >= xs2[0] && ys1[i] >= ys2[1] && ys1[i] <= ys2[2]) {
                return true;
            }
        }
        for (int i = 0; i < xs1.length; i++) {
            if (xs2[i] <= xs1[1] && xs2[i] >= xs1[0] && ys2[i] >= ys1[1] && ys2[i] <= ys1[2]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inclusive test against the left (xs[0]), right (xs[1]), top (ys[1]) and bottom (ys[2]) edges
     * of a box laid out by setBoxBounds.
     */
    private static final boolean pointInBox(int px, int py, int[] xs, int[] ys) {
        return px <= xs[1] && px >= xs[0] && py >= ys[1] && py <= ys[2];
    }

    // Returns a direction bit mask (1 up, 2 right, 4 down, 8 left) for the dominant heading.
    private static final byte directionOf(int dx, int dy) {
        if ((dx == 0) && (dy == 0)) {
            return 2;
        }
        // cx and cy are scaled by 724/1024, about 1/√2, so each candidate is the step's projection
        // on one of eight headings; the largest wins and ties keep the earlier one. Example: (0,
        // -10) gives projections 0, -7, -10, -7, 0, 7, 10, 7, so 1 (up) wins.
        int cx = dx * 724 / 1024;
        int cy = dy * 724 / 1024;
        byte direction = 2;
        int best = dx;
        int v;
        if ((v = cx + cy) > best) { best = v; direction = 6; }
        if (dy > best) { best = dy; direction = 4; }
        if ((v = cy - cx) > best) { best = v; direction = 12; }
        if ((v = -dx) > best) { best = v; direction = 8; }
        if ((v = -cx - cy) > best) { best = v; direction = 9; }
        if ((v = -dy) > best) { best = v; direction = 1; }
        if ((v = cx - cy) > best) { direction = 3; }
        return direction;
    }

    /**
     * Scratch arrays for moveEntityBy, one slot per box point, overwritten on every call;
     * initScreen allocates them, and moveEntityBy needs them before any move.
     */
    private final void allocateArrays() {
        tileX = new int[5];
        tileY = new int[5];
        newTileX = new int[5];
        newTileY = new int[5];
        stepsX = new int[5];
        stepsY = new int[5];
        offsetX = new int[5];
        targetX = new int[5];
        offsetY = new int[5];
        targetY = new int[5];
        stepAxisX = new int[5];
        stepAxisY = new int[5];
        tileClearX = new boolean[5];
        boxHitX = new boolean[5];
        moveX = new int[5];
        tileClearY = new boolean[5];
        boxHitY = new boolean[5];
        moveY = new int[5];
    }

    // Moves a box tile by tile, stopping at blocking tiles and at the other box.
    private final void moveEntityBy(int dx, int dy, int[] xs, int[] ys, int[] otherXs, int[] otherYs, boolean flag) {
        // Moves the whole x distance first, then the y distance from the new x. Each point walks
        // cell by cell (16384 units) and stops before a cell that checkTileEvent calls blocked or
        // a spot inside the other box; the box then moves by the shortest distance any point
        // managed, so it stays rigid. flag true keeps edge tiles from firing.
        bumpedX = false;
        bumpedY = false;
        allMovedX = true;
        allMovedY = true;
        movingRight = true;
        if (dx < 0) {
            movingRight = false;
        }
        movingDown = true;
        if (dy < 0) {
            movingDown = false;
        }
        // Destination cells are clamped only to the last column and row; each point starts with
        // its full distance left in stepAxisX/stepAxisY.
        for (int i = 0; i < 5; i++) {
            tileX[i] = xs[i] / 16384;
            tileY[i] = ys[i] / 16384;
            newTileX[i] = (xs[i] + dx) / 16384;
            newTileY[i] = (ys[i] + dy) / 16384;
            if (newTileX[i] > levelWidth - 1) {
                newTileX[i] = levelWidth - 1;
            }
            if (newTileY[i] > levelHeight - 1) {
                newTileY[i] = levelHeight - 1;
            }
            stepsX[i] = Math.abs(newTileX[i] - tileX[i]);
            stepsY[i] = Math.abs(newTileY[i] - tileY[i]);
            stepAxisX[i] = dx;
            stepAxisY[i] = dy;
            moveX[i] = xs[i];
            moveY[i] = ys[i];
            tileClearX[i] = false;
            boxHitX[i] = false;
            tileClearY[i] = false;
            boxHitY[i] = false;
        }
        if (dx != 0) {
            for (int i = 0; i < 5; i++) {
                // Within the current cell a point may only reach offsets 1..16383, so it cannot
                // leave the cell before the next cell has been checked.
                offsetX[i] = moveX[i] - tileX[i] * 16384;
                if (movingRight) {
                    targetX[i] = Math.min(offsetX[i] + dx, 16383);
                } else {
                    targetX[i] = Math.max(offsetX[i] + dx, 1);
                }
                // The first check is on the cell the point already occupies, so a point standing
                // in a blocked cell cannot move on this axis.
                tileClearX[i] = checkTileEvent(tileX[i], tileY[i], flag);
                boxHitX[i] = pointInBox(moveX[i] + (targetX[i] - offsetX[i]), ys[i], otherXs, otherYs);
                if ((tileClearX[i] & !boxHitX[i])) {
                    int aj = targetX[i] - offsetX[i];
                    moveX[i] += aj;
                    stepAxisX[i] -= aj;
                } else {
                    tileClearX[i] = false;
                }
                // Each crossed boundary steps into the next cell, checks it and moves as far as
                // that cell allows; the loop ends once the counted cells are used up or a check
                // fails.
                while ((stepsX[i] > 0) && tileClearX[i]) {
                    if (movingRight) {
                        tileX[i] += 1;
                    } else {
                        tileX[i] -= 1;
                    }
                    offsetX[i] = moveX[i] - tileX[i] * 16384;
                    targetX[i] = 0;
                    if (movingRight) {
                        targetX[i] = Math.min(offsetX[i] + stepAxisX[i], 16383);
                    } else {
                        targetX[i] = Math.max(offsetX[i] + stepAxisX[i], 1);
                    }
                    tileClearX[i] = checkTileEvent(tileX[i], tileY[i], flag);
                    boxHitX[i] = pointInBox(moveX[i] + (targetX[i] - offsetX[i]), ys[i], otherXs, otherYs);
                    if ((tileClearX[i] && !boxHitX[i])) {
                        int aj = targetX[i] - offsetX[i];
                        moveX[i] += aj;
                        stepAxisX[i] -= aj;
                    } else {
                        tileClearX[i] = false;
                    }
                    stepsX[i] -= 1;
                }
            }
            // rest is the largest distance left unmoved, with its sign, so shifting every point by
            // dx - rest moves the box as far as its most blocked point. Example: dx 20000, one
            // point with 0 left and one stopped after 5000 with 15000 left: all points move 5000.
            int rest;
            if (movingRight) {
                rest = maxOf(stepAxisX);
            } else {
                rest = minOf(stepAxisX);
            }
            for (int i = 0; i < 5; i++) {
                xs[i] += dx - rest;
                // A point whose last check failed, by tile or by box, clears allMoved; a box hit
                // also sets bumped.
                if (!tileClearX[i]) {
                    allMovedX = false;
                }
                if (boxHitX[i]) {
                    bumpedX = true;
                }
            }
        }
        // Cells are recomputed from the new x before the y pass, so it checks the column the box
        // now occupies.
        for (int i = 0; i < 5; i++) {
            tileX[i] = xs[i] / 16384;
        }
        if (dy != 0) {
            for (int i = 0; i < 5; i++) {
                offsetY[i] = moveY[i] - tileY[i] * 16384;
                if (movingDown) {
                    targetY[i] = Math.min(offsetY[i] + dy, 16383);
                } else {
                    targetY[i] = Math.max(offsetY[i] + dy, 1);
                }
                tileClearY[i] = checkTileEvent(tileX[i], tileY[i], flag);
                boxHitY[i] = pointInBox(xs[i], moveY[i] + (targetY[i] - offsetY[i]), otherXs, otherYs);
                if ((tileClearY[i] & !boxHitY[i])) {
                    int aj = targetY[i] - offsetY[i];
                    moveY[i] += aj;
                    stepAxisY[i] -= aj;
                } else {
                    tileClearY[i] = false;
                }
                while ((stepsY[i] > 0) && tileClearY[i]) {
                    if (movingDown) {
                        tileY[i] += 1;
                    } else {
                        tileY[i] -= 1;
                    }
                    offsetY[i] = moveY[i] - tileY[i] * 16384;
                    targetY[i] = 0;
                    if (movingDown) {
                        targetY[i] = Math.min(offsetY[i] + stepAxisY[i], 16383);
                    } else {
                        targetY[i] = Math.max(offsetY[i] + stepAxisY[i], 1);
                    }
                    tileClearY[i] = checkTileEvent(tileX[i], tileY[i], flag);
                    boxHitY[i] = pointInBox(xs[i], moveY[i] + (targetY[i] - offsetY[i]), otherXs, otherYs);
                    if ((tileClearY[i] & !boxHitY[i])) {
                        int aj = targetY[i] - offsetY[i];
                        moveY[i] += aj;
                        stepAxisY[i] -= aj;
                    } else {
                        tileClearY[i] = false;
                    }
                    stepsY[i] -= 1;
                }
            }
            int rest;
            if (movingDown) {
                rest = maxOf(stepAxisY);
            } else {
                rest = minOf(stepAxisY);
            }
            for (int i = 0; i < 5; i++) {
                ys[i] += dy - rest;
                if (!tileClearY[i]) {
                    allMovedY = false;
                }
                if (boxHitY[i]) {
                    bumpedY = true;
                }
            }
        }
    }

    /**
     * Runs each live enemy once per step: a stunned enemy only counts down its stun, and any other
     * gets a box by kind in boxX/boxY and then the handler for its mode.
     */
    private void updateEnemies() {
        for (int i = 0; i < enemyCount; i++) {
            if (enemyDead[i]) {
                continue;
            }
            if (enemyStunned[i]) {
                // The stun ends when enemyStunTimers reaches enemyTimers, which the stunning code
                // sets to 1500, 6000, 7500 or 12500 ms depending on the cause.
                enemyStunTimers[i] += frameDelta;
                if (enemyStunTimers[i] >= enemyTimers[i]) {
                    enemyStunned[i] = false;
                    enemyStunTimers[i] = 0;
                }
                continue;
            }
            // The enemy's position goes into the shared scratch box first; the mode handlers read
            // boxX/boxY.
            boxX[4] = enemyX[i];
            boxY[4] = enemyY[i];
            boxHalfWidth = 0;
            boxHalfHeight = 0;
            // The sizes are full widths and heights for setBoxBounds. Kind 0 also keeps its
            // animation running whenever it is not stunned.
            switch (enemyKinds[i]) {
                default:
                    boxHalfWidth = 8192;
                    boxHalfHeight = 24576;
                    break;
                case 0:
                    boxHalfWidth = 98304;
                    boxHalfHeight = 32768;
                    animStates[i + 4][0][1] = 0;
                    break;
                case 1:
                    boxHalfWidth = 16384;
                    boxHalfHeight = 32768;
                    break;
                case 2:
                    boxHalfWidth = 49152;
                    boxHalfHeight = 32768;
                    break;
                case 3:
                    boxHalfWidth = 16384;
                    boxHalfHeight = 16384;
                    break;
            }
            setBoxBounds(boxX, boxY, boxHalfWidth, boxHalfHeight);
            switch (enemyModes[i]) {
                default:
                    break;
                case 0:
                    updateWalker(i);
                    break;
                case 1:
                    updateChaser(i);
                    break;
                case 2:
                    updateGuard(i);
                    break;
                case 4:
                    updateRunner(i);
                    break;
            }
        }

    }

    /**
     * Mode 0: chooses where the enemy goes next, sets its direction, velocity percentages and leg
     * duration, and hands over to mode 1 (a straight leg) or mode 4 (a leg with collision).
     * Looping enemies target their next waypoint, the companion (state 1) or the shield (state 5);
     * the others wander near their first waypoint, except kind 2, which stays put.
     */
    private void updateWalker(int i) {
        if(enemyKinds[i] == 1) {
            // Kind 1 alternates by the waypoint it heads for: odd indices give state 3 and even
            // ones state 4, which hides it and keeps it from touching the player. Example: frame 3
            // gives 1 == 1, so state 3; frame 2 gives 1 != 0, so state 4.
            if((enemyFrames[i] >> 1) == ((enemyFrames[i] - 1) >> 1)) enemyStates[i] = 3;
            else enemyStates[i] = 4;
        }
        int px = enemyX[i];
        int py = enemyY[i];
        if(enemyLooping[i]) {
            if(enemyStates[i] == 0 || enemyStates[i] == 2 || enemyStates[i] == 4 || enemyStates[i] == 3) {
                targetLocalX = enemyPathX[i][enemyFrames[i]];
                targetLocalY = enemyPathY[i][enemyFrames[i]];
            } else if(enemyStates[i] == 1) {
                // The companion target leads by one second of its current motion; dividing by
                // frameDelta comes first and truncates. Example: sweepX 811 in a 33 ms step gives
                // 811 / 33 = 24, so the target is 24000 units ahead.
                targetLocalX = companionX[0];
                targetLocalY = companionY[0];
                targetLocalX += sweepX / frameDelta * 1000;
                targetLocalY += sweepY / frameDelta * 1000;
            } else if(enemyStates[i] == 5) {
                // The shield target adds shieldVelX / frameDelta * 2000 on x and shieldVelY /
                // frameDelta * 1000 on y; with 81 and a 33 ms step that is 4000 and 2000 units.
                targetLocalX = shieldX;
                targetLocalY = shieldY;
                targetLocalX += shieldVelX / frameDelta * 1000 * 2;
                targetLocalY += shieldVelY / frameDelta * 1000;
            }
        } else if(enemyKinds[i] != 2){
            targetLocalX = enemyPathX[i][0] + randomInt(32768);
            targetLocalY = enemyPathY[i][0] + randomInt(32768);
        } else {
            targetLocalX = enemyX[i];
            targetLocalY = enemyY[i];
        }
        // Velocities are each axis's percentage of the Manhattan length, and the leg lasts the
        // Euclidean length divided by the per-millisecond speed. Example: dx 59000, dy 0, speed 59
        // give 100 percent on x and a 1000 ms leg at 59 units per millisecond.
        int dx;
        if ((dx = targetLocalX - px) > 0) {
            enemyDirX[i] = 1;
        } else {
            enemyDirX[i] = -1;
        }
        int dy;
        if ((dy = targetLocalY - py) > 0) {
            enemyDirY[i] = 1;
        } else {
            enemyDirY[i] = -1;
        }
        int dist = 0;
        if ((dist = Math.abs(dx) + Math.abs(dy)) != 0) {
            enemyVelX[i] = Math.abs(dx * 100) / dist;
            enemyVelY[i] = Math.abs(dy * 100) / dist;
        } else {
            enemyVelX[i] = 0;
            enemyVelY[i] = 0;
        }
        // Both inputs are magnitudes, so only the right, down-right and down masks can come out
        // here.
        enemyDirections[i] = directionOf(enemyVelX[i], enemyVelY[i]);
        dist = distance(dx, dy);
        // A span of 0, as when the target equals the position, lets the next mode 1 step finish
        // the leg at once.
        enemySpans[i] = Math.abs(dist / enemySpeeds[i]);
        enemyProgress[i] = 0;
        // States 0, 2, 3, 4 and 7 continue in mode 1 and states 1 and 5 in mode 4; any other state
        // stays in mode 0 and is planned again next step.
        if (enemyStates[i] == 0) {
            enemyModes[i] = 1;
        } else if(enemyStates[i] == 2) {
            enemyModes[i] = 1;
        } else if(enemyStates[i] == 4) {
            enemyModes[i] = 1;
        } else if(enemyStates[i] == 3) {
            enemyModes[i] = 1;
        } else if(enemyStates[i] == 7) {
            enemyModes[i] = 1;
        } else if(enemyStates[i] == 1) {
            enemyModes[i] = 4;
        } else if(enemyStates[i] == 5) {
            enemyModes[i] = 4;
        }
    }

    /**
     * Mode 1: moves the enemy along the planned leg, then checks contacts. The alert counter is
     * cleared in every step of this mode, so updateGuard's countdown starts over whenever the
     * enemy has passed through mode 1.
     */
    private final void updateChaser(int i) {
        enemyAlertTimers[i] = 0;
        // At the end of a leg a looping enemy snaps to its waypoint only when within 1638 units on
        // x, then advances the index and wraps to 0 (kind 0 also jumps back to the first
        // waypoint). Either way it returns to mode 0 to plan again.
        if (enemyProgress[i] >= enemySpans[i]) {
            if (enemyLooping[i]) {
                if (Math.abs(enemyX[i] - enemyPathX[i][enemyFrames[i]]) < 1638) {
                    enemyX[i] = enemyPathX[i][enemyFrames[i]];
                    enemyY[i] = enemyPathY[i][enemyFrames[i]];
                    enemyFrames[i]++;
                    if (enemyStates[i] == 2) {
                        enemyStates[i] = 0;
                    }
                    if ((enemyFrames[i] + 1) > enemyPathX[i].length) {
                        enemyFrames[i] = 0;
                        if (enemyKinds[i] == 0) {
                            enemyX[i] = enemyPathX[i][0];
                            enemyY[i] = enemyPathY[i][0];
                        }
                    }
                }
            }
            enemyModes[i] = 0;
        } else {
            // Kind 3 holds still while the companion is alarmed.
            if (enemyKinds[i] != 3 || (enemyKinds[i] == 3 && !alarmed)) {
                int step = frameDelta;
                if ((enemyProgress[i] + frameDelta) < enemySpans[i]) {
                    enemyProgress[i] += frameDelta;
                } else {
                    step = enemySpans[i] - enemyProgress[i];
                    enemyProgress[i] = enemySpans[i];
                }
                // Each millisecond the enemy covers enemySpeeds units split by the percentages, in
                // the signs of enemyDirX/enemyDirY.
                int moveByX = (enemyVelX[i] * enemySpeeds[i] * enemyDirX[i] * step) / 100;
                int moveByY = (enemyVelY[i] * enemySpeeds[i] * enemyDirY[i] * step) / 100;
                enemyX[i] += moveByX;
                enemyY[i] += moveByY;
            }
        }
        // Kinds 0, 2 and 3 touching a walking companion switch to mode 2.
        if (enemyKinds[i] != 1) {
            if (enemyKinds[i] < 4) {
                if (aiState == 2 && boxesOverlap(boxX, boxY, companionX, companionY)) {
                    enemyModes[i] = 2;
                }
            }
        }
        // Kinds 4 and above notice the companion within 32768 units plus the box height, unless
        // returning (state 2) or the companion is held (aiState 4), and re-plan toward it as state
        // 1; the shield check that follows has no such guard, uses 131072 plus the box height, and
        // wins when both apply.
        if (enemyKinds[i] >= 4) {
            if (enemyStates[i] != 2 && aiState != 4) {
                if (distance(enemyX[i] - companionX[4], enemyY[i] - companionY[4]) < 32768 + boxHalfHeight) {
                    enemyModes[i] = 0;
                    enemyStates[i] = 1;
                }
            }
        }
        if (shieldActive) {
            if (enemyKinds[i] >= 4) {
                if (distance(enemyX[i] - shieldX, enemyY[i] - shieldY) < 131072 + boxHalfHeight) {
                    enemyModes[i] = 0;
                    enemyStates[i] = 5;
                }
            }
        }
        // Touching the player outside a dash knocks the player away from the enemy, and a kind 0
        // enemy is also stunned for 1500 ms by it. A hidden kind 1 enemy (state 4) does not touch.
        if (enemyStates[i] != 4) {
            if (dashMode != 1) {
                if (boxesOverlap(boxX, boxY, playerPathX, playerPathY)) {
                    switch (enemyKinds[i]) {
                        default:
                            break;
                        case 0:
                            enemyStunned[i] = true;
                            enemyTimers[i] = 1500;
                            enemyModes[i] = 0;
                            animStates[i + 4][0][1] = 2;
                            animStates[i + 4][0][9] = 0;
                            break;
                    }
                    startDash(enemyX[i], enemyY[i], boxHalfWidth, boxHalfHeight, enemyKinds[i]);
                }
            }
        }
    }

    /**
     * Mode 2: what an enemy does while its box overlaps the companion, unless the companion is in
     * aiState 3. Without that overlap, or in aiState 3, it goes back to mode 0, and a kind 3 enemy
     * whose countdown has not finished goes back to state 0.
     */
    private final void updateGuard(int i) {
        if (aiState != 3 && boxesOverlap(boxX, boxY, companionX, companionY)) {
            switch (enemyKinds[i]) {
                // Kind 3 counts 3000 ms of overlap in state 7 and holds the companion in aiState 0
                // unless a timer drives it; then it enters state 8, starts its second animation
                // (whose end marks it dead in advanceFrames) and raises the alert.
                case 3:
                    enemyAlertTimers[i] += frameDelta;
                    enemyStates[i] = 7;
                    if (!pursuitDone) {
                        aiState = 0;
                    }
                    alarmed = false;
                    if (enemyAlertTimers[i] >= 3000 && enemyStates[i] != 8) {
                        enemyStates[i] = 8;
                        animStates[i + 4][1][1] = 0;
                        animStates[i + 4][1][9] = 0;
                        triggerAlert(i);
                    }
                    break;
                case 0:
                    // Kind 0 alerts at once when a walking companion touches it and is stunned for
                    // 1500 ms.
                    if (aiState == 2) {
                        triggerAlert(i);
                        enemyStunned[i] = true;
                        enemyTimers[i] = 1500;
                        animStates[i + 4][0][1] = 2;
                        animStates[i + 4][0][9] = 0;
                        enemyModes[i] = 0;
                        return;
                    }
                    break;
                case 2:
                    // Kind 2 counts only while no chase is on and timer 7's elapsed time is
                    // positive, which excludes the delays set by a chase or a drive; meanwhile the
                    // companion idles in aiState 1. After 3000 ms the enemy is stunned for 12500
                    // ms and the alert is raised.
                    if (!alarmed && timers[7][2] > 0) {
                        enemyAlertTimers[i] += frameDelta;
                        animStates[i + 4][0][1] = 2;
                        animStates[i + 4][0][9] = 0;
                        aiState = 1;
                        if (enemyAlertTimers[i] >= 3000) {
                            enemyAlertTimers[i] = 0;
                            enemyStunned[i] = true;
                            enemyTimers[i] = 12500;
                            enemyModes[i] = 0;
                            triggerAlert(i);
                            return;
                        }
                    }
                    break;
                default:
                    break;
                // Kinds 1 and 5 return at once and stay in mode 2 for as long as the overlap
                // lasts.
                case 1:
                    return;
                case 5:
                    return;
            }
        } else {
            enemyModes[i] = 0;
            if (enemyKinds[i] == 3) {
                if (enemyStates[i] != 8) {
                    enemyStates[i] = 0;
                }
            }
        }
    }

    /**
     * Mode 4: a leg with collision toward the companion or the shield. When the leg's time runs
     * out the enemy turns around, switches between state 2 and state 0 and plans again in mode 0.
     */
    private final void updateRunner(int i) {
        if (enemyProgress[i] >= enemySpans[i]) {
            enemyModes[i] = 0;
            enemyVelX[i] = -enemyVelX[i];
            enemyVelY[i] = -enemyVelY[i];
            // The span becomes the time already spent, so the way back would take as long as the
            // way out.
            enemySpans[i] = enemyProgress[i];
            enemyProgress[i] = 0;
            if (enemyStates[i] != 2) {
                enemyStates[i] = 2;
                return;
            } else {
                enemyStates[i] = 0;
                return;
            }
        } else {
            enemyProgress[i] += frameDelta;

            int moveByX = (enemyVelX[i] * enemySpeeds[i] * enemyDirX[i] * frameDelta) / 100;
            int moveByY = (enemyVelY[i] * enemySpeeds[i] * enemyDirY[i] * frameDelta) / 100;
            // Moves with moveEntityBy using the fixed 8192 by 24576 box and the companion as the
            // obstacle; flag true keeps edge tiles from firing. This overwrites bumpedX, allMovedX
            // and their y partners, which the checks below then read for this enemy.
            setBoxBounds(boxX, boxY, 8192, 24576);
            moveEntityBy(moveByX, moveByY, boxX, boxY, companionX, companionY, true);
            enemyX[i] = boxX[4];
            enemyY[i] = boxY[4];
            // A shield that lands inside the box is used up and stuns the enemy for 6000 ms,
            // turning it back.
            if(shieldActive) {
                if(pointInBox(shieldX, shieldY, boxX, boxY)) {
                    enemyStunned[i] = true;
                    enemyTimers[i] = 6000;
                    shieldActive = false;
                    enemyStates[i] = 2;
                    enemyVelX[i] = -enemyVelX[i];
                    enemyVelY[i] = -enemyVelY[i];
                    enemySpans[i] = enemyProgress[i];
                    enemyProgress[i] = 0;
                }
            }

            if(dashMode != 1) {
                if(boxesOverlap(boxX, boxY, playerPathX, playerPathY)) {
                   startDash(enemyX[i], enemyY[i], 8192, 24576, enemyKinds[i]);
                }
            }
            boolean justHit = boxesOverlap(boxX, boxY, companionX, companionY);
            // Any stop or contact turns the enemy back; hitting or touching the companion while it
            // is neither knocked (aiState 3) nor held (aiState 4) also stuns it for 6000 ms and
            // raises the alert.
            if (bumpedX || bumpedY || !allMovedX || !allMovedY || justHit) {
                enemyVelX[i] = -enemyVelX[i];
                enemyVelY[i] = -enemyVelY[i];
                enemySpans[i] = enemyProgress[i];
                enemyProgress[i] = 0;
                if (aiState != 3 && aiState != 4 && (bumpedX || bumpedY || justHit)) {
                    enemyStates[i] = 2;
                    enemyStunned[i] = true;
                    enemyTimers[i] = 6000;
                    triggerAlert(i);
                }
            }
        }
    }

    /**
     * Raises an alert caused by enemy i: vibrates, counts the enemy off unless autoSkip is set,
     * bursts particles at the companion's corner 3 and knocks the companion vertically away from
     * the enemy with a fresh 102400 budget. aiState 3 starts the recovery chain: timer 2 (500 ms)
     * holds the companion in aiState 4, then timer 6 (3500 ms) returns it to 2 and checks whether
     * the level is done.
     */
    private final void triggerAlert(int i) {
        vibrate(50, 300);
        timers[2][0] = 0;
        timers[2][2] = 0;
        if(!autoSkip)
            remainingEnemies--;
        alarmed = false;
        // flyX/flyY are in pixels; drawParticles adds each particle's offset to them.
        flyX = companionX[3] / worldScale;
        flyY = companionY[3] / worldScale;
        spawnParticles(10);
        pushLeft = 0;
        pushRight = 0;

        if(companionY[4] > enemyY[i]) {
            pushDown = 102400;
            pushUp = 0;
        } else {
            pushDown = 0;
            pushUp = 102400;
        }
        aiState = 3;
    }

    /**
     * Knocks the player back from the point (fromX, fromY): the dash speed is 81 units per
     * millisecond for a time chosen by enemy kind and put in timer 8, whose expiry restores 57 and
     * ends the dash.
     */
    private final void startDash(int fromX, int fromY, int width, int height, int kind) {
        vibrate(50, 300);
        dashMode = 1;
        dashStep = 81920;
        dashCellX = 81;
        dashStepY = 81920;
        dashCellY = 81;
        int duration;
        switch(kind) {
            case 0:
                duration = 500;
                break;
            case 1:
                duration = 1000;
                break;
            case 2:
                duration = 300;
                break;
            case 3:
                duration = 300;
                break;
            default:
                duration = 800;
                break;
        }
        timers[8][1] = duration;
        timers[8][0] = 0;
        timers[8][2] = 0;
        dashDirection = 0;
        // The direction points away from the enemy on each axis where the separation is more than
        // width, or more than half the height; on a closer touch neither applies and randomInt
        // picks the velocities.
        int absX = Math.abs(playerPathX[4] - fromX);
        int absY = Math.abs(playerPathY[4] - fromY);
        if(absX > width) {
            if(playerPathX[4] > fromX) {
                dashDirection = 2;
                dashVelX = dashCellX;
            } else {
                dashDirection = 8;
                dashVelX = -dashCellX;
            }
        }
        if(absY > (height >> 1)) {
            if(playerPathY[4] > fromY) {
                dashDirection |= 4;
                dashVelY = dashCellY;
            } else {
                dashDirection |= 1;
                dashVelY = -dashCellY;
            }
        }
        if(dashDirection == 0) {
            dashVelX = (randomInt(2) - 1) * dashCellX;
            dashVelY = (randomInt(2) - 1) * dashCellY;
        }
    }

    // Stuns every visible enemy (except kinds 1 and 3) inside the current view.
    private final void activateCloak() {
        // With autoSkip set the cloak costs no fuel.
        if (!autoSkip) {
            fuel--;
        }
        cloaked = true;
        lastSafeX[4] = playerPathX[4];
        lastSafeY[4] = playerPathY[4];
        // The area is about one screen wide and tall around the player: the screen size in
        // 16-pixel cells times 16384, plus one. Example: 176 pixels give 11 * 16384 + 1 = 180225
        // units.
        setBoxBounds(lastSafeX, lastSafeY, screenWidth / (tileWidth >> 1) * 16384 + 1, screenHeight / (tileHeight >> 1) * 16384 + 1);
        for (int i = 0; i < enemyCount; i++) {
            // An enemy of another kind whose box overlaps the area is stunned for 7500 ms.
            if (!enemyDead[i] && enemyKinds[i] != 3 && enemyKinds[i] != 1) {
                int width;
                int height;
                switch (enemyKinds[i]) {
                    case 0:
                        width = 98304;
                        height = 32768;
                        break;
                    case 2:
                        width = 49152;
                        height = 32768;
                        break;
                    default:
                        width = 8192;
                        height = 24576;
                        break;
                }
                boxX[4] = enemyX[i];
                boxY[4] = enemyY[i];
                setBoxBounds(boxX, boxY, width, height);
                if (boxesOverlap(boxX, boxY, lastSafeX, lastSafeY)) {
                    enemyTimers[i] = 7500;
                    enemyStunTimers[i] = 0;
                    enemyModes[i] = 0;
                    enemyStunned[i] = true;
                }
            }
        }
    }

    // Builds the overview path: screen centre, the four corners, then every drawn enemy.
    private final void startPatrol() {
        // Zero progress and length make the first stepPatrol call snap to the screen centre and
        // prepare the first leg.
        pathProgress = 0;
        pathIndex = 0;
        pathLength = 0;
        int length = drawList.length;
        pathXs = new int[length + 3];
        pathYs = new int[length + 3];
        // Waypoint 0 is the screen centre; 1-4 are the screen corners inset by one cell, visited
        // top-left, bottom-right, top-right, bottom-left.
        pathXs[0] = (cameraX + halfWidth) * worldScale;
        pathYs[0] = (cameraY + halfHeight) * worldScale;
        pathXs[1] = cameraX * worldScale + 16384;
        pathYs[1] = cameraY * worldScale + 16384;
        pathXs[2] = (cameraX + screenWidth) * worldScale - 16384;
        pathYs[2] = (cameraY + screenHeight) * worldScale - 16384;
        pathXs[3] = (cameraX + screenWidth) * worldScale - 16384;
        pathYs[3] = cameraY * worldScale + 16384;
        pathXs[4] = cameraX * worldScale + 16384;
        pathYs[4] = (cameraY + screenHeight) * worldScale - 16384;
        int count = 5;
        // Enemy waypoints come from the draw list of the last rendered frame, so only enemies near
        // the view are visited; every row after the first two is an enemy, so the array is filled
        // exactly.
        for (int i = 0; i < drawList.length; i++) {
            if (drawList[i][1] == 2) {
                int enemy = drawList[i][2];
                pathXs[count] = enemyX[enemy];
                pathYs[count] = enemyY[enemy];
                count++;
            }
        }
        stage = 7;
    }

    /**
     * Each step adds the velocities and lowers the vertical velocity by 128 (per step, not per
     * millisecond); a negative height is mirrored along with its velocity, so particles bounce.
     * Once any particle is 5000 ms old, all of them are removed.
     */
    private final void updateParticles() {
        for (int i = 0; i < particles.length; i++) {
            particles[i][4] += frameDelta;
            particles[i][3] -= 128;
            particles[i][0] += particles[i][2];
            particles[i][1] += particles[i][3];
            if (particles[i][1] < 0) {
                particles[i][1] = -particles[i][1];
                particles[i][3] = -particles[i][3];
            }
        }
        for (int i = 0; i < particles.length; i++) {
            if (particles[i][4] >= 5000) {
                clearParticles();
            }
        }
    }

    private final void spawnParticles(int count) {
        for (int n = 0; n < count; n++) {
            int size = particles.length + 1;
            int[][] grown = new int[size][5];
            if (particles.length > 0) {
                System.arraycopy(particles, 0, grown, 0, particles.length);
                for (int j = 0; j < particles.length; j++) {
                    particles[j] = null;
                }
                particles = grown;
            } else {
                particles = grown;
            }
            int last = size - 1;
            particles[last][0] = 0;
            particles[last][1] = 0;
            particles[last][2] = randomInt(2048) - 1024;
            particles[last][3] = -randomInt(3000);
        }
    }

    private final void clearParticles() {
        particles = new int[0][];
    }

    private final void drawParticles(Graphics g) {
        Image image = sprites[23][animStates[3][0][9]];
        if (shieldActive) {
            g.drawImage(image, (shieldX / worldScale) - cameraX, ((shieldY - shieldHeight) / worldScale) - cameraY, 20);
        }
        for (int i = 0; i < particles.length; i++) {
            g.drawImage(image, (particles[i][0] >> 10) - 5 + flyX - cameraX, -(particles[i][1] >> 10) - 5 + flyY - cameraY, 20);
        }
    }

    private final boolean checkTileEvent(int tileXIdx, int tileYIdx, boolean skipEvents) {
        int tileIdx = tileYIdx * levelWidth + tileXIdx;
        boolean passable = true;
        switch (tileData[tileIdx]) {
            case 1:
                passable = false;
                break;
            case 2:
                if (!levelFinished && !skipEvents) {
                    triggerTile(1, tileXIdx, tileYIdx);
                }
                break;
            case 3:
                if (!levelFinished && !skipEvents) {
                    triggerTile(4, tileXIdx, tileYIdx);
                }
                break;
            case 4:
                if (!levelFinished && !skipEvents) {
                    triggerTile(8, tileXIdx, tileYIdx);
                }
                break;
            case 5:
                if (!levelFinished && !skipEvents) {
                    triggerTile(2, tileXIdx, tileYIdx);
                }
                break;
            case 6:
                if (drawEnabled) {
                    if (fuel < 9) {
                        fuel++;
                    }
                    tileData[tileIdx] = 0;
                    int hitIndex = (tileYIdx / 2) * mapWidthTiles + (tileXIdx / 2);
                    tileHitsA[hitIndex] = new byte[0];
                    int[] rec = {currentLevel, tileIdx, hitIndex};
                    savedEvents.addElement(rec);
                }
                break;
            case 7:
                passable = false;
                if (drawEnabled) {
                    for (int i = 0; i < eventRecords.length; i += 4) {
                        if (eventRecords[i + 0] == currentLevel
                                && eventRecords[i + 3] * levelWidth + eventRecords[i + 2] == tileIdx) {
                            currentTarget = eventRecords[i + 1];
                        }
                    }
                    dropZoneActive = true;
                }
                break;
            case 8:
                for (int i = 0; i < eventRecords.length; i += 4) {
                    if (eventRecords[i + 0] == currentLevel
                            && eventRecords[i + 3] * levelWidth + eventRecords[i + 2] == tileIdx) {
                        if (!drawEnabled) {
                            passable = false;
                            sweepAccel = 0;
                            sweepLimit = 0;
                        }
                        if (Math.abs(companionX[4] - playerPathX[4]) < 65536 &&
                                Math.abs(companionY[4] - playerPathY[4]) < 65536) {
                            if (currentArea == eventRecords[i + 1]) {
                                exitZoneActive = true;
                                currentTarget = eventRecords[i + 1];
                            } else {
                                dropZoneActive = true;
                                currentTarget = -1;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        return passable;
    }

    // Leaves the area through an edge tile when both characters stand close together.
    private final void triggerTile(int direction, int tileXIdx, int tileYIdx) {
        if (Math.abs(companionX[4] - playerPathX[4]) < 32768 && Math.abs(companionY[4] - playerPathY[4]) < 32768) {
            levelFinished = true;
            int centreX;
            int centreY;
            if (drawEnabled) {
                centreX = (tileXIdx * 16384) + 8192;
                centreY = (tileYIdx * 16384) + 8192;
            } else {
                centreX = (tileXIdx * 16384) + 8192;
                centreY = (tileYIdx * 16384) + 8192;
            }
            switch (direction) {
                case 1:
                    companionEntryX = centreX;
                    companionEntryY = 622592;
                    playerEntryX = companionEntryX;
                    playerEntryY = companionEntryY + 32768;
                    startLevel -= cameraStep;
                    break;
                case 2:
                    companionEntryX = 65536;
                    companionEntryY = centreY;
                    playerEntryX = companionEntryX - 32768;
                    playerEntryY = companionEntryY;
                    startLevel++;
                    break;
                case 4:
                    companionEntryX = centreX;
                    companionEntryY = 65536;
                    playerEntryX = companionEntryX;
                    playerEntryY = companionEntryY - 32768;
                    startLevel += cameraStep;
                    break;
                case 8:
                    companionEntryX = 622592;
                    companionEntryY = centreY;
                    playerEntryX = companionEntryX + 32768;
                    playerEntryY = companionEntryY;
                    startLevel--;
                    break;
                default:
                    break;
            }
            return;
        }
        if (drawEnabled) {
            alertBlocked = true;
        }
    }

    // Each timer is {stopped flag, duration, elapsed, unused}.
    private final void initTimers() {
        timers = new int[12][];
        timers[0] = makeTimer(1000);
        timers[1] = makeTimer(250);
        timers[3] = makeTimer(750);
        timers[4] = makeTimer(750);
        timers[5] = makeTimer(650);
        timers[2] = makeTimer(500);
        timers[6] = makeTimer(3500);
        timers[7] = makeTimer(750);
        timers[7][0] = 0;
        timers[8] = makeTimer(800);
        timers[10] = makeTimer(2000);
        timers[9] = makeTimer(1500);
        timers[11] = makeTimer(60000);
        timers[11][2] = 0;
        timers[11][0] = 0;
    }

    private final void buildStates() {
        updateCamera();
        animStates = new int[4 + enemyCount][][];
        animStates[0] = new int[1][];
        animStates[0][0] = frameDefs[0];
        animStates[1] = new int[5][];
        animStates[1][0] = frameDefs[2];
        animStates[1][1] = frameDefs[3];
        animStates[1][2] = frameDefs[4];
        animStates[1][4] = frameDefs[6];
        animStates[1][3] = frameDefs[5];
        animStates[2] = new int[1][];
        animStates[2][0] = frameDefs[13];
        animStates[3] = new int[1][];
        animStates[3][0] = frameDefs[14];
        for (int i = 0; i < enemyCount; i++) {
            switch (enemyKinds[i]) {
                case 0:
                    animStates[i + 4] = new int[1][];
                    animStates[i + 4][0] = new int[frameDefs[7].length];
                    System.arraycopy(frameDefs[7], 0, animStates[i + 4][0], 0, frameDefs[7].length);
                    break;
                case 1:
                    animStates[i + 4] = new int[1][];
                    animStates[i + 4][0] = new int[frameDefs[12].length];
                    System.arraycopy(frameDefs[12], 0, animStates[i + 4][0], 0, frameDefs[12].length);
                    break;
                case 2:
                    animStates[i + 4] = new int[1][];
                    animStates[i + 4][0] = new int[frameDefs[11].length];
                    System.arraycopy(frameDefs[11], 0, animStates[i + 4][0], 0, frameDefs[11].length);
                    break;
                case 3:
                    animStates[i + 4] = new int[2][];
                    animStates[i + 4][0] = new int[frameDefs[8].length];
                    System.arraycopy(frameDefs[8], 0, animStates[i + 4][0], 0, frameDefs[8].length);
                    animStates[i + 4][1] = new int[frameDefs[9].length];
                    System.arraycopy(frameDefs[9], 0, animStates[i + 4][1], 0, frameDefs[9].length);
                    break;
                default:
                    animStates[i + 4] = new int[1][];
                    animStates[i + 4][0] = new int[frameDefs[10].length];
                    System.arraycopy(frameDefs[10], 0, animStates[i + 4][0], 0, frameDefs[10].length);
                    break;
            }
        }
    }

    private static int[] makeTimer(int duration) {
        return new int[]{1, duration, 0, 1};
    }

    private final void updateTimers() {
        for (int i = 0; i < timers.length; i++) {
            int[] timer;
            if (timers[i] != null && (timer = timers[i])[0] == 0) {
                timer[2] += frameDelta;
                if (timer[2] >= timer[1]) {
                    timer[0] = 1;
                    timer[2] = 0;
                    switch (i) {
                        case 0:
                            sweepAccel = sweepMaxB;
                            sweepLimit = sweepTarget;
                            timers[1][0] = 0;
                            pursuitDone = true;
                            pushDown = 0;
                            pushUp = 0;
                            pushRight = 0;
                            pushLeft = 0;
                            if ((currentDirection & 2) == 2) {
                                pushRight = 102400;
                            } else if ((currentDirection & 8) == 8) {
                                pushLeft = 102400;
                            } else if ((currentDirection & 1) == 1) {
                                pushDown = 102400;
                            } else if ((currentDirection & 4) == 4) {
                                pushUp = 102400;
                            }
                            break;
                        case 1:
                            sweepAccel = sweepMaxA;
                            sweepLimit = sweepLimitB;
                            pursuitDone = false;
                            break;
                        case 2:
                            sweepAccel = sweepMaxA;
                            sweepLimit = 0;
                            timers[6][0] = 0;
                            timers[6][2] = 0;
                            aiState = 4;
                            break;
                        case 3:
                            pursuitUp = true;
                            panRightAlt = true;
                            sweepAccel = sweepMaxB / 3;
                            sweepLimit = sweepTarget / 3;
                            timers[5][0] = 0;
                            pursuitDone = true;
                            break;
                        case 4:
                            pursuitLeft = true;
                            panDown = true;
                            sweepAccel = sweepMaxB / 3;
                            sweepLimit = sweepTarget / 3;
                            timers[5][0] = 0;
                            pursuitDone = true;
                            break;
                        case 5:
                            sweepAccel = sweepMaxA;
                            sweepLimit = sweepLimitB;
                            pursuitDone = false;
                            break;
                        case 6:
                            sweepLimit = sweepMaxA;
                            animStates[1][2][1] = 2;
                            aiState = 2;
                            if (remainingEnemies < 1) {
                                if(inCutscene) {
                                    inCutscene = false;
                                    stage = 4;
                                    break;
                                }
                                showMessage(texts[8], null, null, false, (byte)10);
                            }
                            break;
                        case 7:
                            timers[7][2] = 0;
                            timers[7][0] = 0;
                            dashing = true;
                            break;
                        case 8:
                            dashStep = 57344;
                            dashCellX = 57;
                            dashStepY = 57344;
                            dashCellY = 57;
                            dashMode = 0;
                            break;
                        case 9:
                            shieldActive = false;
                            break;
                        case 10:
                            cloaked = false;
                            break;
                        case 11:
                            if(inCutscene) {
                                inCutscene = false;
                                stage = 4;
                                timer[2] = Integer.MAX_VALUE;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Anim state layout: [1] running flag, [2] elapsed, [4] total, [6] loop, [8] frame count, [9] frame, [10] durations.
    private final void advanceFrames() {
        for (int i = 0; i < animStates.length; i++) {
            if (animStates[i] != null && (stage == 0 || (stage == 7 && i == 2))) {
                for (int j = 0; j < animStates[i].length; j++) {
                    boolean active = true;
                    if(i > 3 && (enemyDead[i - 4] || enemyStunned[i - 4])) {
                        active = false;
                    }
                    int[] anim;
                    if(active && animStates[i][j] != null && (anim = animStates[i][j])[1] == 0) {
                        if (i == 1 && j == 0) {
                           anim[2] += (frameDelta * sweepSpeed) / sweepLimitB;
                        } else if (i == 0 && j == 0) {
                           anim[2] += (frameDelta * dashStep) / 57344;
                        } else {
                            anim[2] += frameDelta;
                        }

                        if (anim[2] >= anim[4]) {
                            anim[1] = 1;
                            anim[9] = anim[8] - 1;
                        } else if (anim[8] > 0) {
                            int[] durs = frameDurations[anim[10]];
                            int last = durs.length - 1;
                            while (anim[9] < last && anim[2] >= durs[anim[9]]) {
                                anim[9]++;
                            }
                        }
                        if (anim[1] == 1) {
                            if (i > 3 && enemyKinds[i - 4] == 3 && j == 1) {
                                enemyDead[i - 4] = true;
                            }
                            if (anim[6] == 1) {
                                anim[1] = 0;
                                anim[2] = 0;
                                anim[9] = 0;
                            } else {
                                anim[1] = 2;
                            }
                        }
                    }
                }
            }
        }
    }

    private final void updateCamera() {
        playerTileX = playerPathX[4] / worldScale;
        playerTileY = playerPathY[4] / worldScale;
        cameraX = playerTileX - halfWidth;
        cameraY = playerTileY - halfHeight;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
        }
        if (cameraY > maxCameraY) {
            cameraY = maxCameraY;
        }
    }

    public final void renderFrame(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        switch (stage) {
            case 0:
                g.setColor(0x9c8118);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawWorld(g);
                break;
            case 1: {
                try {
                    if (backgroundImage == null) {
                        backgroundImage = areaImages[5];
                    }
                } catch (Exception imgErr) {
                }
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                byte areaNo = 0;
                for (int i = 0; i < eventRecords.length; i += 4) {
                    if (eventRecords[i + 1] == currentArea) {
                        areaNo = eventRecords[i + 0];
                    }
                }
                int bgY = (screenHeight - 176)/2;
                int bgX = (screenWidth - 176)/2;
                if(176+hintImage.getHeight() > screenHeight) bgY = 0;
                if(bgX < 0) bgX = 0;
                if (backgroundImage != null) {
                    g.drawImage(backgroundImage, bgX, bgY, 20);
                }
                int cellX = areaNo % 10;
                int cellY = areaNo / 10;
                g.setColor(0);
                if(!blinkOn) g.drawImage(midlet.borderImages[1], cellX*44 + 22 - midlet.borderImages[1].getWidth()/2 + bgX,
                        cellY*44 - 44 + 22 - midlet.borderImages[1].getHeight()/2 + bgY, 20);
                Image img = hudImages[2];
                g.drawImage(img, currentLevel%10*44 + 22 - img.getWidth()/2 + bgX,
                        currentLevel/10*44 - 44 + 22 - img.getHeight()/2 + bgY, 20);
                if (lastKey == -6) {
                    g.drawImage(hintImage, screenWidth - 1 - hintImage.getWidth(), screenHeight - bottomBarImage.getHeight(), 20);
                } else if (lastKey == -7) {
                    g.drawImage(hintImage, 1, screenHeight - bottomBarImage.getHeight(), 20);
                }
            }
            break;
            case 6:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case 7: {
                if (pathIndex < 2) {
                    g.setColor(0x9c8118);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    drawWorld(g);
                    if (!blinkOn) {
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    updateViewBounds(false);
                    collectDrawables();
                    for (int i = firstRow; i < lastRow; i++) {
                        drawEntity(g, i);
                    }
                }
                Image eye = sprites[22][animStates[2][0][9]];
                g.drawImage(eye, pathX/worldScale - cameraX - eye.getWidth()/2, pathY/worldScale - cameraY - eye.getHeight()/2, 20);
            }
            break;
            case 8:
                drawMenuPanel(g);
                break;
            case 9:
                drawMenuPanel(g);
                break;
            default:
                break;
        }
        if (overlayOpen) {
            texts[7] = wrapText(texts[7], screenWidth - 10);
            g.setClip(0, 0, screenWidth, screenHeight);
            drawText(g, texts[7], midlet.fontImages, halfWidth, halfHeight, 17, true, true, false);
        }
        repaintPending = false;
    }

    // Computes the visible tile range; without "full" it is widened by the largest overhang.
    private final void updateViewBounds(boolean full) {
        firstColumn = cameraX / tileWidth - 1;
        firstRow = cameraY / tileHeight - 1;
        if (!full) {
            firstColumn -= maxTileWidth;
            firstRow -= maxTileHeight;
        }
        if (firstColumn < 0) {
            firstColumn = 0;
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
        lastColumn = firstColumn + viewTilesX + 2;
        lastRow = firstRow + viewTilesY + 2;
        if (!full) {
            lastColumn += maxTileWidth;
            lastRow += maxTileHeight;
        }
        if (lastColumn > mapWidthTiles) {
            lastColumn = mapWidthTiles;
        }
        if (lastRow > mapHeightTiles) {
            lastRow = mapHeightTiles;
        }
    }

    private final void drawWorld(Graphics g) {
        drawFloor(g);
        if(!blinkOn) drawGrid(g);
        drawParticles(g);
        drawSprites(g);
        drawOverlays(g);
        if (cloaked && !blinkOn) {
            if (timers[10][2] < 500) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
        }
        drawHud(g);
    }

    private final void drawFloor(Graphics g) {
        updateViewBounds(true);
        int ty = firstRow * tileHeight;
        for (int i = firstRow; i < lastRow; i++) {
            int y = ty - cameraY;
            int tx = firstColumn * tileWidth;
            for (int j = firstColumn; j < lastColumn; j++) {
                int x = tx - cameraX;
                byte id;
                if ((id = tileIds[j + (i * mapWidthTiles)]) != 0) {
                    Image img;
                    if ((img = tileImages[id]) != null) {
                        g.drawImage(img, -2 + x, -3 + y, 20);
                    }
                }
                tx += tileWidth;
            }
            ty += tileHeight;
        }
    }

    private final void drawGrid(Graphics g) {
        firstColumn = (cameraX / (tileWidth >> 1)) - 1;
        firstRow = (cameraY / (tileHeight >> 1)) - 1;
        if (firstColumn < 0) {
            firstColumn = 0;
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
        lastColumn = firstColumn + (viewTilesX << 1) + 2;
        lastRow = firstRow + (viewTilesY << 1) + 2;
        if (lastColumn > mapWidthTiles << 1) {
            lastColumn = mapWidthTiles << 1;
        }
        if (lastRow > mapHeightTiles << 1) {
            lastRow = mapHeightTiles << 1;
        }
        int ty = firstRow * (tileHeight >> 1);
        for (int i = firstRow; i < lastRow; i++) {
            int tx = firstColumn * (tileWidth >> 1);
            for (int j = firstColumn; j < lastColumn; j++) {
                if (8 == tileData[j + (i * (mapWidthTiles << 1))]) {
                    int y = (ty - cameraY);
                    int x = (tx - cameraX);
                    g.setColor(0xff00ff);
                    g.fillRect(x, y, tileWidth >> 1, tileHeight >> 1);
                }
                tx += (tileWidth >> 1);
            }
            ty += (tileHeight >> 1);
        }
    }

    private final void drawSprites(Graphics g) {
        updateViewBounds(false);
        collectDrawables();
        int ty = firstRow * tileHeight;
        for (int i = firstRow; i < lastRow; i++) {
            int y = ty - cameraY;
            int tx = firstColumn * tileWidth;
            for (int j = firstColumn; j < lastColumn; j++) {
                int x = tx - cameraX;
                byte[] hits = tileHitsA[j + (i * mapWidthTiles)];
                for (int k = 0; k < hits.length; k += 3) {
                    if (hits[k] >= 31 && hits[k] <= 45) {
                        drawBlock(g, hits[k] - 31, x + hits[k + 1], y + hits[k + 2]);
                    } else {
                        Image img;
                        if ((img = tileImages[hits[k]]) != null) {
                            g.drawImage(img, x + hits[k + 1], y + hits[k + 2] - img.getHeight(), 20);
                        }
                    }
                }
                tx += tileWidth;
            }
            drawEntity(g, i);
            ty += tileHeight;
        }
    }

    private final void drawOverlays(Graphics g) {
        updateViewBounds(false);
        int ty = firstRow * tileHeight;
        for (int i = firstRow; i < lastRow; i++) {
            int y = ty - cameraY;
            int tx = firstColumn * tileWidth;
            for (int j = firstColumn; j < lastColumn; j++) {
                int x = tx - cameraX;
                byte[] hits = tileHitsB[j + (i * mapWidthTiles)];
                for (int k = 0; k < hits.length; k += 3) {
                    if (hits[k] >= 31 && hits[k] <= 45) {
                        drawBlock(g, hits[k] - 31, x + hits[k + 1], y + hits[k + 2]);
                    } else {
                        Image img;
                        if ((img = tileImages[hits[k]]) != null) {
                            g.drawImage(img, x + hits[k + 1], y + hits[k + 2], 20);
                        }
                    }
                }
                tx += tileWidth;
            }
            ty += tileHeight;
        }
    }

    // Fills the draw list (y, type, enemy index, row) and sorts it by y.
    private final void collectDrawables() {
        drawCursor = 0;
        int c = 2;
        for (int i = 0; i < enemyCount; i++) {
            if (!enemyDead[i]) {
                if (enemyX[i] > (cameraX - 49152) * worldScale &&
                        enemyX[i] < (cameraX + 49152 + screenWidth) * worldScale &&
                        enemyY[i] > cameraY * worldScale &&
                        enemyY[i] < (cameraY + screenHeight) * worldScale) {
                    c++;
                }
            }
        }
        drawList = new int[c][4];
        int n = 0;
        drawList[n][0] = playerPathY[0];
        drawList[n][1] = 0;
        drawList[n][3] = ((drawList[n][0] >> 1) / 16384);
        n++;
        drawList[n][0] = companionY[0];
        drawList[n][1] = 1;
        drawList[n][3] = ((drawList[n][0] >> 1) / 16384);
        for (int i = 0; i < enemyCount; i++) {
            if (enemyDead[i]) {
                continue;
            }
            if (enemyX[i] > (cameraX - 49152) * worldScale &&
                    enemyX[i] < (cameraX + 49152 + screenWidth) * worldScale &&
                    enemyY[i] > cameraY * worldScale &&
                    enemyY[i] < (cameraY + screenHeight) * worldScale) {
                n++;
                drawList[n][0] = enemyY[i];
                drawList[n][1] = 2;
                drawList[n][2] = i;
                drawList[n][3] = ((drawList[n][0] >> 1) / 16384);
            }
        }
        quickSort(drawList, 0, n);
    }

    private final void drawEntity(Graphics g, int row) {
        DirectGraphics dgScreen = DirectUtils.getDirectGraphics(g);
        for (int i = drawCursor; i < drawList.length; i++) {
            if (drawList[i][3] == row) {
                switch (drawList[i][1]) {
                    case 0: {
                        drawCursor++;
                        int frame = frameIndexes[0][animStates[0][0][9]];
                        Image img = sprites[3][frame];
                        int x = playerPathX[0] / worldScale - cameraX - (img.getWidth() >> 2);
                        int y = playerPathY[2] / worldScale - cameraY - img.getHeight();
                        if(cloaked && timers[10][2] < 500) {
                            img = hudImages[4];
                        }
                        if(img != null) {
                            if(faceRight) {
                                g.drawImage(img, x, y, 20);
                            } else {
                                dgScreen.drawImage(img, x, y, 20, DirectGraphics.FLIP_HORIZONTAL);
                            }
                        }
                        g.drawImage(sprites[7][0], x + (sprites[7][0].getWidth() >> 2), y - (sprites[7][0].getHeight() >> 1) + img.getHeight(), 20);
                        if (dropZoneActive) {
                            g.drawImage(digitImages[10], x + digitWidth, y - digitYOffset, 20);
                        }
                        if (exitZoneActive) {
                            Image bar = hudImages[1];
                            g.drawImage(bar, x + (bar.getWidth() >> 1), y - bar.getHeight(), 20);
                        }
                        g.setColor(0);
                        switch (dashMode) {
                            case 1: {
                                Image bar = hudImages[0];
                                if(blinkOn)
                                    g.drawImage(bar, x + (bar.getWidth() >> 1), y - bar.getHeight(), 20);
                                else
                                    g.drawImage(bar, x + (bar.getWidth() >> 1), y - bar.getHeight() + 2, 20);
                            }
                            break;
                        }
                    }
                    break;
                    case 1: {
                        drawCursor++;
                        Image img = null;
                        switch (aiState) {
                            case 0: {
                                int af = frameIndexes[5][animStates[1][3][9]];
                                img = sprites[10][af];
                            }
                            break;
                            case 1: {
                                int af = frameIndexes[6][animStates[1][4][9]];
                                img = sprites[11][af];
                            }
                            break;
                            case 2: {
                                int af = frameIndexes[2][animStates[1][0][9]];
                                img = sprites[1][af];
                            }
                            break;
                            case 3: {
                                int af = frameIndexes[3][animStates[1][1][9]];
                                img = sprites[8][af];
                            }
                            break;
                            case 4: {
                                int af = frameIndexes[4][animStates[1][2][9]];
                                img = sprites[9][af];
                            }
                            break;
                        }
                        int x = companionX[0] / worldScale - cameraX;
                        int y = companionY[2] / worldScale - cameraY - img.getHeight();
                        if(facingLeft) {
                            g.drawImage(img, x , y, 20);

                        } else {
                            dgScreen.drawImage(img, x, y, 20, DirectGraphics.FLIP_HORIZONTAL);
                        }
                        g.drawImage(sprites[7][0], x, y - (sprites[7][0].getHeight() >> 1) + img.getHeight(), 20);
                        if (alarmed || (pursuitDone && aiState == 2)) {
                            Image bar = hudImages[1];
                            if(blinkOn)
                                g.drawImage(bar, x + (bar.getWidth() >> 1), y - bar.getHeight() - 2, 20);
                            else
                                g.drawImage(bar, x + (bar.getWidth() >> 1), y - bar.getHeight(), 20);
                        }
                    }
                    break;
                    case 2: {
                        drawCursor++;
                        int enemy = drawList[i][2];
                        if (!enemyDead[enemy]) {
                            int x = enemyX[enemy] / worldScale - cameraX;
                            int y = enemyY[enemy] / worldScale - cameraY;
                            Image img = null;
                            switch (enemyKinds[enemy]) {
                                case 0: {
                                    int af = frameIndexes[7][animStates[enemy + 4][0][9]];
                                    img = sprites[4][af];
                                }
                                break;
                                case 1: {
                                    int af = frameIndexes[12][animStates[enemy + 4][0][9]];
                                    img = sprites[15][af];
                                }
                                break;
                                case 2: {
                                    int af = frameIndexes[11][animStates[enemy + 4][0][9]];
                                    img = sprites[12][af];
                                    x -= img.getWidth() >> 1;
                                    g.drawImage(sprites[13][0], x + (img.getWidth() >> 1), y - img.getHeight() / 2, 20);
                                    if (aiState == 1 && enemyModes[enemy] == 2) {
                                        int timer;
                                        if ((timer = 3 - (enemyAlertTimers[enemy] / 1000)) > 9) {
                                            g.drawImage(digitImages[timer / 10], x, y - 20 - digitYOffset - 2, 20);
                                            g.drawImage(digitImages[timer % 10], x + digitWidth + 1, y - 20 - digitYOffset - 2, 20);
                                        } else if (timer > -1) {
                                            g.drawImage(digitImages[timer], x, y - 20 - digitYOffset, 20);
                                        }
                                    }
                                }
                                break;
                                case 3: {
                                    int baseX = enemyPathX[enemy][0];
                                    int baseY = enemyPathY[enemy][0];
                                    int dx = (enemyX[enemy] - baseX) / 6;
                                    int dy = (enemyY[enemy] - baseY) / 6;
                                    int fx = 0;
                                    int fy = 0;
                                    for (int j = 0; j < 4; j++) {
                                        g.drawImage(sprites[21][j], (baseX + fx) / worldScale - cameraX, (baseY + fy) / worldScale - cameraY - (sprites[21][j].getHeight() >> 1), 20);
                                        fx += dx;
                                        fy += dy;
                                    }
                                    int af = frameIndexes[8][animStates[enemy + 4][0][9]];
                                    img = sprites[17][af];
                                    if (enemyStates[enemy] == 7) {
                                        img = sprites[19][0];
                                        if (!blinkOn && enemyAlertTimers[enemy] > 1500) {
                                            x--;
                                        }
                                        y -= img.getHeight() >> 2;
                                        int timer;
                                        if ((timer = 3 - (enemyAlertTimers[enemy] / 1000)) > 9) {
                                            g.drawImage(digitImages[timer / 10], x, y - digitYOffset - 4, 20);
                                            g.drawImage(digitImages[timer % 10], x + digitWidth + 1, y - digitYOffset - 4, 20);
                                        } else if (timer > -1) {
                                            g.drawImage(digitImages[timer], x, y - digitYOffset - 4, 20);
                                        }
                                    }
                                    if (enemyStates[enemy] == 8) {
                                        int af2 = frameIndexes[9][animStates[enemy + 4][1][9]];
                                        img = sprites[19][af2];
                                        y -= img.getHeight() >> 2;
                                    }
                                }
                                break;
                                case 4: {
                                    int af = frameIndexes[10][animStates[enemy + 4][0][9]];
                                    img = sprites[25][af];
                                    if(enemyStates[enemy] == 1 || enemyStates[enemy] == 5) {
                                        Image bar = hudImages[3];
                                        g.drawImage(bar, x - (bar.getWidth() >> 1), y - img.getHeight(), 20);
                                    }
                                }
                                break;
                                case 5: {
                                    int af = frameIndexes[10][animStates[enemy + 4][0][9]];
                                    img = sprites[6][af];
                                    if(enemyStates[enemy] == 1 || enemyStates[enemy] == 5) {
                                        Image bar = hudImages[3];
                                        g.drawImage(bar, x - (bar.getWidth() >> 1), y - img.getHeight(), 20);
                                    }
                                }
                                break;
                            }
                            if (enemyStates[enemy] != 4 && (enemyKinds[enemy] == 3 || !enemyStunned[enemy] || (enemyStunned[enemy] && !blinkOn))) {
                                if (enemyDirX[enemy] > 0) {
                                    g.drawImage(img, x - (img.getWidth() >> 1), y - (img.getHeight() >> 1), 20);
                                } else {
                                    dgScreen.drawImage(img, x - (img.getWidth() >> 1), y - (img.getHeight() >> 1), 20, DirectGraphics.FLIP_HORIZONTAL);
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    private final void drawBlock(Graphics g, int block, int x, int y) {
        for (int i = 0; i < overlayBlocks[block].length; i += 3) {
            Image img = tileImages[overlayBlocks[block][i]];
            int ox;
            int oy;
            int dy;
            ox = overlayBlocks[block][i + 1] & 0xff;
            oy = overlayBlocks[block][i + 2] & 0xff;
            dy = oy - overlayOffsets[block];
            if (img != null) {
                g.drawImage(img, x + ox, y + dy, 20);
            }
        }
    }

    private final void drawHud(Graphics g) {
        int px = companionX[0] / worldScale - cameraX;
        int py = companionY[0] / worldScale - cameraY;
        hudOffscreen = false;
        hudX = px;
        if(hudX < 0) hudX = 0;
        if(hudX > screenWidth - hudImages[2].getWidth()) hudX = screenWidth - hudImages[2].getWidth();
        hudY = py;
        if(hudY < 0) hudY = 0;
        if(hudY > screenHeight - hudImages[2].getHeight()) hudY = screenHeight - hudImages[2].getHeight();
        if(hudX < topBarImage.getWidth()) hudY += topBarImage.getHeight();
        if(cameraY > (companionY[0] / worldScale)) {
            hudY = 0;
            if(hudX < topBarImage.getWidth()) hudY += topBarImage.getHeight();
            hudOffscreen = true;
        } else if((cameraY + screenHeight) < (companionY[0] / worldScale)) {
            hudY = screenHeight - hudImages[2].getHeight();
            hudOffscreen = true;
        }
        if (cameraX > (companionX[0] / worldScale)) {
            hudX = 0;
            hudOffscreen = true;
        } else if((cameraX + screenWidth) < (companionX[0] / worldScale)) {
            hudX = screenWidth - hudImages[2].getWidth();
            hudOffscreen = true;
        }
        if(hudOffscreen) {
            if(aiState != 2 && !blinkOn) {
                g.drawImage(hudImages[2], hudX, hudY, 20);
            } else if (aiState == 2) {
                g.drawImage(hudImages[2], hudX, hudY, 20);
            }
        }
        g.drawImage(topBarImage, 0, 0, 20);
        if(!blinkOn || aiState == 2) g.drawImage(pauseIcon, 5, 6, 20);
        if(overviewReady) {
            g.drawImage(overviewReadyIcon, 115, 6, 20);
        } else {
            g.drawImage(overviewUsedIcon, 115, 6, 20);
        }
        if(remainingEnemies > -1) {
            g.drawImage(digitImages[remainingEnemies/10], 25, 6, 20);
            g.drawImage(digitImages[remainingEnemies%10], 25 + digitWidth, 6, 20);
        }
        if (bombs > -1) {
            g.drawImage(digitImages[bombs], 63, 6, 20);
        }
        if (fuel > -1) {
            if ((cloaked && !blinkOn) || !cloaked) {
                g.drawImage(digitImages[fuel], 85, 6, 20);
            }
        }
        if (lives > -1) {
            g.drawImage(digitImages[lives], 105, 6, 20);
        }
        if (introTimer < 5000) {
            int oy = 0;
            if ((oy = (introTimer - 3000) * bottomBarImage.getHeight() / 2000) < 0) {
                oy = 0;
            }
            if (lastKey == -6) {
                g.drawImage(bottomBarImage, -1, screenHeight - bottomBarImage.getHeight() + oy, 20);
                if(!inCutscene) g.drawImage(hintImage, screenWidth - 1 - hintImage.getWidth(), screenHeight - bottomBarImage.getHeight() + oy, 20);
            } else if (lastKey == -7) {
                g.drawImage(bottomBarImage, screenWidth + 1 - bottomBarImage.getWidth(), screenHeight - bottomBarImage.getHeight() + oy, 20);
                if(!inCutscene) g.drawImage(hintImage, 1, screenHeight - hintImage.getHeight() + oy, 20);
            }
        }
        if(dropZoneActive || exitZoneActive || alertBlocked) {
            String text;
            if(alertBlocked) {
                text = wrapText(texts[9], screenWidth - 5);
            } else {
                text = wrapText(texts[0], screenWidth - 5);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            drawText(g, text, midlet.fontImages, halfWidth, screenHeight - midlet.lineHeight - stringHeight(text), 17);
        }
        if(inCutscene && !dropZoneActive) {
            int secs, mins, remSecs;
            secs = timers[11][2] / 1000;
            mins = secs/60;
            remSecs = secs - mins*60;
            g.drawImage(digitImages[mins/10], halfWidth - digitWidth*2-2, screenHeight - digitYOffset, 20);
            g.drawImage(digitImages[mins%10], halfWidth - digitWidth-1, screenHeight - digitYOffset, 20);
            g.drawImage(digitImages[11], halfWidth-1, screenHeight - digitYOffset, 20);
            g.drawImage(digitImages[remSecs/10], halfWidth - 1 + digitWidth, screenHeight - digitYOffset, 20);
            g.drawImage(digitImages[remSecs%10], halfWidth - 1 + digitWidth*2, screenHeight - digitYOffset, 20);
        }
    }

    private final void drawMenuPanel(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (messageBanner != null) {
            g.drawImage(messageBanner, (screenWidth - messageBanner.getWidth())/2, 0, 20);
        }

        int panelH = screenHeight - 6;
        if (stage == 8) {
            panelH = (messageTimer * (screenHeight - 6)) / 2000;
        }

        g.setColor(0);
        g.fillRoundRect(2, messageTop + 3 - 1, screenWidth - 6 + 2, panelH - messageTop + 2, midlet.paddingX, midlet.paddingX);
        g.setColor(0xe6d02f);
        g.fillRoundRect(3, messageTop + 3, screenWidth - 6, panelH - messageTop, midlet.paddingX, midlet.paddingX);
        g.setColor(0);
        g.fillRoundRect(4, messageTop + 5 - 1, screenWidth - 10 + 2, panelH - 4 - messageTop + 2, midlet.paddingX, midlet.paddingX);
        g.setColor(0xe9ab29);
        g.fillRoundRect(5, messageTop + 5, screenWidth - 10, panelH - 4 - messageTop, midlet.paddingX, midlet.paddingX);
        if (stage == 9) {
            int top = 4;
            g.setClip(5, messageTop + 5 + 1, screenWidth - 10, panelH - 4 - messageTop - 1);
            if (messageImage != null) {
                g.drawImage(messageImage, (screenWidth - messageImage.getWidth())/2, 5 - messageScroll + messageTop, 20);
                top = messageImage.getHeight() + 4;
            }
            drawText(g, messageText, midlet.fontImages, halfWidth, messageTop + 3 + 2 - messageScroll + top, 17);
            g.setClip(0, 0, screenWidth, screenHeight);
            if(messageScroll > 0) {
                g.drawImage(midlet.borderImages[0], screenWidth - 5 - midlet.borderImages[0].getWidth(), messageTop + 8, 17);
            }
            if(messageScroll < messageLimit) {
                g.drawImage(midlet.borderImages[1], screenWidth - 5 - midlet.borderImages[0].getWidth(), screenHeight - 8, 33);
            }
            if(messageHold > 6000) {
                String hint = wrapText(texts[1], screenWidth - 12);
                drawText(g, hint, midlet.fontImages, halfWidth, screenHeight - stringHeight(hint), 17, true, true, false);
            }
        }
    }

    /**
     * Header layout: six bytes (step, version, start level, the player's start cell x/y, skipped),
     * the companion's cell x/y, a record count and 4 bytes per record, then 16 flags that are read
     * and ignored.
     */
    private final void loadHeader() {
        try {
            DataInputStream ds = new DataInputStream(new ByteArrayInputStream(headerData));
            cameraStep = ds.readByte();
            mapVersion = ds.readByte();
            startLevel = ds.readByte();
            startColumn = ds.readByte();
            startRow = ds.readByte();
            ds.readByte();
            companionColumn = ds.readByte();
            companionRow = ds.readByte();
            int count = ds.readByte() * 4;
            eventRecords = new byte[count];
            for (int i = 0; i < count; i += 4) {
                eventRecords[i + 0] = ds.readByte();
                eventRecords[i + 1] = ds.readByte();
                eventRecords[i + 2] = ds.readByte();
                eventRecords[i + 3] = ds.readByte();
            }
            for (int i = 0; i < 16; i++) {
                ds.readBoolean();
            }
            ds.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    private final void resetState() {
        lives = 3;
        currentArea = 0;
        playerEntryX = startColumn * 16384;
        playerEntryY = startRow * 16384;
        companionEntryX = companionColumn * 16384;
        companionEntryY = companionRow * 16384;
        savedEvents = new Vector();
        levelFinished = false;
    }

    private final void initLevel(boolean cutscene) {
        dashMode = 0;
        lastFacing = 127;
        lastAiState = 127;
        fuel = 5;
        cloaked = false;
        bombs = 9;
        dropZoneActive = false;
        exitZoneActive = false;
        dashStep = 57344;
        dashCellX = 57;
        dashStepY = 57344;
        dashCellY = 57;
        pursuitDone = false;
        alarmed = false;
        dashing = false;
        if (cutscene) {
            remainingEnemies = 1;
            overviewReady = false;
        } else {
            remainingEnemies = 5;
            overviewReady = true;
        }
        aiState = 2;
        sweepSpeed = 0;
        pushRight = 102400;
        pushLeft = 0;
        pushDown = 0;
        pushUp = 0;
        sweepMaxA = 16384;
        sweepMaxB = 819200;
        sweepLimitB = 24576;
        sweepTarget = 819200;
        sweepLimit = sweepLimitB;
        sweepAccel = sweepMaxA;
        messageTimer = 0;
        messageStart = 0;
        introTimer = 0;
    }

    private final void initScreen() {
        screenWidth = getWidth();
        halfWidth = screenWidth / 2;
        screenHeight = getHeight();
        halfHeight = screenHeight / 2;
        hitHeight = 10922;
        worldUnit = 16384;
        playerPathX = new int[5];
        playerPathY = new int[5];
        companionX = new int[5];
        companionY = new int[5];
        hitBoxY = hitHeight;
        hitBoxX = worldUnit;
        lastSafeX = new int[5];
        lastSafeY = new int[5];
        boxX = new int[5];
        boxY = new int[5];
        allocateArrays();
        cameraLocked = true;
        particles = new int[0][5];
    }

    private final void loadLevel(int level, Gauge progressBar) {
        if(soundManager.currentSound != 0 && soundReady) {
            soundManager.play(0);
        }
        progressBar.setValue(44);

        levelFinished = false;
        clearParticles();
        currentLevel = level;
        try {
            DataInputStream ds = new DataInputStream(new ByteArrayInputStream(areaData[level]));
            levelWidth = ds.readByte();
            levelHeight = ds.readByte();
            mapWidthTiles = ds.readByte();
            mapHeightTiles = ds.readByte();
            tileData = new byte[levelWidth * levelHeight];
            tileIds = new byte[mapWidthTiles * mapHeightTiles];
            tileHitsA = new byte[mapWidthTiles * mapHeightTiles][];
            tileHitsB = new byte[mapWidthTiles * mapHeightTiles][];
            tileWidth = 32;
            tileHeight = 32;
            worldScale = 16384 / (tileWidth / 2);
            viewTilesX = (byte) ((screenWidth / tileWidth) + 1);
            viewTilesY = (byte) ((screenHeight / tileHeight) + 1);
            maxCameraX = ((tileWidth * mapWidthTiles) - screenWidth);
            maxCameraY = ((tileHeight * mapHeightTiles) - screenHeight);
            for (int i = 0; i < tileData.length; i++) {
                tileData[i] = ds.readByte();
            }
            enemyCount = ds.readByte();
            progressBar.setValue(48);
            if (enemyCount > 0) {
                enemyLengths = new byte[enemyCount];
                enemyStates = new byte[enemyCount];
                enemyKinds = new byte[enemyCount];
                enemyModes = new byte[enemyCount];
                enemyDirections = new byte[enemyCount];
                enemyTimers = new int[enemyCount];
                enemyProgress = new int[enemyCount];
                enemyStunTimers = new int[enemyCount];
                enemySpans = new int[enemyCount];
                enemyFrames = new int[enemyCount];
                enemyX = new int[enemyCount];
                enemyY = new int[enemyCount];
                enemyDirX = new int[enemyCount];
                enemyDirY = new int[enemyCount];
                enemyVelX = new int[enemyCount];
                enemyVelY = new int[enemyCount];
                enemySpeeds = new int[enemyCount];
                enemyAlertTimers = new int[enemyCount];
                enemyPathX = new int[enemyCount][];
                enemyPathY = new int[enemyCount][];
                enemyVisible = new boolean[enemyCount];
                enemyStunned = new boolean[enemyCount];
                enemyLooping = new boolean[enemyCount];
                enemyDead = new boolean[enemyCount];
            }
            for (int i = 0; i < enemyCount; i++) {
                ds.readByte();
                enemyKinds[i] = ds.readByte();
                if (enemyKinds[i] > 4) {
                    enemyKinds[i] = 4;
                }
                enemyLengths[i] = ds.readByte();
                enemyPathX[i] = new int[enemyLengths[i]];
                for (int j = 0; j < enemyLengths[i]; j++) {
                    enemyPathX[i][j] = ds.readByte() * 16384 + 512;
                }
                ds.readByte();
                enemyPathY[i] = new int[enemyLengths[i]];
                for (int j = 0; j < enemyLengths[i]; j++) {
                    enemyPathY[i][j] = ds.readByte() * 16384 + 512;
                }
                if (enemyKinds[i] == 0) {
                    enemyX[i] = enemyPathX[i][1];
                    enemyY[i] = enemyPathY[i][1];
                    enemyFrames[i] += 1;
                } else {
                    enemyX[i] = enemyPathX[i][0];
                    enemyY[i] = enemyPathY[i][0];
                    enemyFrames[i] = 0;
                }
                enemyStunned[i] = false;
                enemyVisible[i] = true;
                enemyDead[i] = false;
                enemyDirections[i] = 2;
                int dt = 1;
                int dp = 0;
                switch(enemyKinds[i]) {
                    case 0:
                        dt = 59;
                        dp = 2000;
                        enemyLooping[i] = true;
                        enemyVisible[i] = false;
                        break;
                    case 1:
                        enemyLooping[i] = true;
                        dt = 54;
                        break;
                    case 2:
                        enemyLooping[i] = false;
                        break;
                    case 3:
                        dt = 20;
                        dp = 1000;
                        enemyLooping[i] = false;
                        break;
                    default:
                        dt = 65;
                        dp = 500;
                        enemyLooping[i] = true;
                        break;
                }
                enemyTimers[i] = dp;
                enemySpeeds[i] = dt;
            }
            int tileCount = ds.readInt();
            for (int i = 0; i < tileCount; i++) {
                byte b;
                for (b = ds.readByte(); !tileValidMask[(b + 2) % tileValidMask.length]; b--) {
                    // step down to an id the mask accepts
                }
                if (b < 0) {
                    b = 0;
                }

                tileIds[i] = b;
            }
            for (int i = 0; i < tileHitsA.length; i++) {
                byte packed = ds.readByte();
                byte c = (byte) ((packed >> 4) & 0xf);
                byte d = (byte) (packed & 0xf);
                tileHitsA[i] = new byte[c * 3];
                tileHitsB[i] = new byte[d * 3];
                for (int j = 0; j < c; j++) {
                    byte type;
                    for (type = ds.readByte(); !tileValidMask[(type + 2) % tileValidMask.length]; type--) {
                        // step down to an id the mask accepts
                    }

                    if (type < 0) {
                        type = 0;
                    }

                    byte x = ds.readByte();
                    byte y = ds.readByte();
                    tileHitsA[i][j * 3] = type;
                    tileHitsA[i][(j * 3) + 1] = x;
                    tileHitsA[i][(j * 3) + 2] = y;
                }
                for (int j = 0; j < d; j++) {
                    byte type;
                    for (type = ds.readByte(); !tileValidMask[(type + 2) % tileValidMask.length]; type--) {
                        // step down to an id the mask accepts
                    }

                    if (type < 0) {
                        type = 0;
                    }

                    byte x = ds.readByte();
                    byte y = ds.readByte();
                    tileHitsB[i][j * 3] = type;
                    tileHitsB[i][(j * 3) + 1] = x;
                    tileHitsB[i][(j * 3) + 2] = y;
                }
            }
            companionX[4] = companionEntryX;
            companionY[4] = companionEntryY;
            playerPathX[4] = playerEntryX;
            playerPathY[4] = playerEntryY;
            setBoxBounds(playerPathX, playerPathY, worldUnit - 2048, hitHeight);
            setBoxBounds(companionX, companionY, hitBoxX - 2048, hitBoxY);
            playerHitWidth = worldUnit / 4 + hitBoxX;
            playerHitHeight = hitHeight / 4 + hitBoxY;
            ds.close();
            System.gc();
            for (int i = 0; i < savedEvents.size(); i++) {
                int[] rec = (int[]) savedEvents.elementAt(i);
                if (currentLevel == rec[0]) {
                    tileData[rec[1]] = 0;
                    tileHitsA[rec[2]] = new byte[0];
                }
            }
        } catch (Exception e) {
        }
    }

    private final void loadOverlay(String path, int idx) {
        if (overlayBlocks[idx] == null) {
            Vector v1 = new Vector();
            DataInputStream ds = new DataInputStream(getClass().getResourceAsStream(path));
            try {
                overlayOffsets[idx] = ds.readByte() & 0xFF;
                byte count = ds.readByte();
                for (int i = 0; i < count; i++) {
                    v1.addElement(new int[]{ds.readByte(), ds.readByte(), ds.readByte()});
                    if (((int[]) v1.elementAt(i))[1] < 0) {
                        ((int[]) v1.elementAt(i))[1] += 256;
                    }
                    if (((int[]) v1.elementAt(i))[2] < 0) {
                        ((int[]) v1.elementAt(i))[2] += 256;
                    }
                }
                overlayBlocks[idx] = new byte[v1.size() * 3];
                for (int i = 0; i < overlayBlocks[idx].length; i += 3) {
                    overlayBlocks[idx][i] = (byte) ((int[]) v1.elementAt(i / 3))[0];
                    overlayBlocks[idx][i + 1] = (byte) ((int[]) v1.elementAt(i / 3))[1];
                    overlayBlocks[idx][i + 2] = (byte) ((int[]) v1.elementAt(i / 3))[2];
                    if (overlayBlocks[idx][i] == 0) {
                        overlayBlocks[idx][i] += 1;
                    }
                }
            } catch (Exception e) {
            } finally {
                try {
                    ds.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private final void loadImages(Gauge progressBar) {
        frameDefs = new int[15][];
        frameDurations = new int[15][];
        frameIndexes = new int[15][];
        sprites = new Image[26][];

        loadSheet("/q", (byte) 3);
        frameDurations[1] = new int[sheetColumns.length];
        System.arraycopy(sheetColumns, 0, frameDurations[1], 0, sheetColumns.length);
        frameIndexes[0] = new int[sheetRows.length];
        System.arraycopy(sheetRows, 0, frameIndexes[0], 0, sheetRows.length);
        frameDefs[0] = makeAnimDef(0, 0, 0, 0, frameDurations[1][frameDurations[1].length - 1], -1, 1, 100, frameDurations[1].length - 1, 0, 1, 0);

        loadSheet("/h", (byte) 22);
        frameDurations[13] = new int[sheetColumns.length];
        System.arraycopy(sheetColumns, 0, frameDurations[13], 0, sheetColumns.length);
        frameIndexes[13] = new int[sheetRows.length];
        System.arraycopy(sheetRows, 0, frameIndexes[13], 0, sheetRows.length);
        frameDefs[13] = makeAnimDef(13, 0, 0, 0, frameDurations[13][frameDurations[13].length - 1], -1, 1, 100, frameDurations[13].length - 1, 0, 13, 0);

        loadSheet("/a", (byte) 23);
        frameDurations[14] = new int[sheetColumns.length];
        System.arraycopy(sheetColumns, 0, frameDurations[14], 0, sheetColumns.length);
        frameIndexes[14] = new int[sheetRows.length];
        System.arraycopy(sheetRows, 0, frameIndexes[14], 0, sheetRows.length);
        frameDefs[14] = makeAnimDef(14, 0, 0, 0, frameDurations[14][frameDurations[14].length - 1], -1, 1, 100, frameDurations[14].length - 1, 0, 14, 0);

        loadSheet("/bf", (byte) 1);
        frameDurations[2] = new int[sheetColumns.length];
        System.arraycopy(sheetColumns, 0, frameDurations[2], 0, sheetColumns.length);
        frameIndexes[2] = new int[sheetRows.length];
        System.arraycopy(sheetRows, 0, frameIndexes[2], 0, sheetRows.length);
        frameDefs[2] = makeAnimDef(2, 2, 0, 0, frameDurations[2][frameDurations[2].length - 1], -1, 1, 100, frameDurations[2].length - 1, 0, 2, 0);

        loadSheet("/ba", (byte) 8);
        frameDurations[3] = new int[sheetColumns.length];
        System.arraycopy(sheetColumns, 0, frameDurations[3], 0, sheetColumns.length);
        frameIndexes[3] = new int[sheetRows.length];
        System.arraycopy(sheetRows, 0, frameIndexes[3], 0, sheetRows.length);
        frameDefs[3] = makeAnimDef(1, 2, 0, 0, frameDurations[3][frameDurations[3].length - 1], -1, 0, 100, frameDurations[3].length - 1, 0, 3, 0);

        progressBar.setValue(2);
        loadSheet("/be", (byte) 9);
        frameDurations[4] = new int[sheetColumns.length];
        System.arraycopy(sheetColumns, 0, frameDurations[4], 0, sheetColumns.length);
        frameIndexes[4] = new int[sheetRows.length];
        System.arraycopy(sheetRows, 0, frameIndexes[4], 0, sheetRows.length);
        frameDefs[4] = makeAnimDef(2, 2, 0, 0, frameDurations[4][frameDurations[4].length - 1], -1, 1, 100, frameDurations[4].length - 1, 0, 4, 0);

        progressBar.setValue(4);
        loadSheet("/bb", (byte) 11);
        frameDurations[6] = new int[sheetColumns.length];
        System.arraycopy(sheetColumns, 0, frameDurations[6], 0, sheetColumns.length);
        frameIndexes[6] = new int[sheetRows.length];
        System.arraycopy(sheetRows, 0, frameIndexes[6], 0, sheetRows.length);
        frameDefs[6] = makeAnimDef(4, 0, 0, 0, frameDurations[6][frameDurations[6].length - 1], -1, 1, 100, frameDurations[6].length - 1, 0, 6, 0);

        progressBar.setValue(6);
        loadSheet("/bc", (byte) 10);
        frameDurations[5] = new int[sheetColumns.length];
        System.arraycopy(sheetColumns, 0, frameDurations[5], 0, sheetColumns.length);
        frameIndexes[5] = new int[sheetRows.length];
        System.arraycopy(sheetRows, 0, frameIndexes[5], 0, sheetRows.length);
        frameDefs[5] = makeAnimDef(3, 2, 0, 0, frameDurations[5][frameDurations[5].length - 1], -1, 1, 100, frameDurations[5].length - 1, 0, 5, 0);

        progressBar.setValue(8);
        loadSheet("/r", (byte) 25);
        frameDurations[8] = new int[sheetColumns.length];
        System.arraycopy(sheetColumns, 0, frameDurations[8], 0, sheetColumns.length);
        frameIndexes[10] = new int[sheetRows.length];
        System.arraycopy(sheetRows, 0, frameIndexes[10], 0, sheetRows.length);
        frameDefs[10] = makeAnimDef(0, 0, 0, 0, frameDurations[8][frameDurations[8].length - 1], -1, 1, 100, frameDurations[8].length - 1, 0, 8, 0);

        progressBar.setValue(10);
        loadSheet("/b", (byte) 15);
        frameDurations[10] = new int[sheetColumns.length];
        System.arraycopy(sheetColumns, 0, frameDurations[10], 0, sheetColumns.length);
        frameIndexes[12] = new int[sheetRows.length];
        System.arraycopy(sheetRows, 0, frameIndexes[12], 0, sheetRows.length);
        frameDefs[12] = makeAnimDef(12, 0, 0, 0, frameDurations[10][frameDurations[10].length - 1], -1, 1, 100, frameDurations[10].length - 1, 0, 10, 0);

        progressBar.setValue(12);
        loadSheet("/c", (byte) 12);
        frameDurations[9] = new int[sheetColumns.length];
        System.arraycopy(sheetColumns, 0, frameDurations[9], 0, sheetColumns.length);
        frameIndexes[11] = new int[sheetRows.length];
        System.arraycopy(sheetRows, 0, frameIndexes[11], 0, sheetRows.length);
        frameDefs[11] = makeAnimDef(0, 2, 0, 0, frameDurations[9][frameDurations[9].length - 1], -1, 1, 100, frameDurations[9].length - 1, 0, 9, 0);

        progressBar.setValue(14);
        loadSheet("/v", (byte) 17);
        frameDurations[11] = new int[sheetColumns.length];
        System.arraycopy(sheetColumns, 0, frameDurations[11], 0, sheetColumns.length);
        frameIndexes[8] = new int[sheetRows.length];
        System.arraycopy(sheetRows, 0, frameIndexes[8], 0, sheetRows.length);
        frameDefs[8] = makeAnimDef(0, 0, 0, 0, frameDurations[11][frameDurations[11].length - 1], -1, 1, 100, frameDurations[11].length - 1, 0, 11, 0);

        progressBar.setValue(16);
        loadSheet("/x", (byte) 19);
        frameDurations[12] = new int[sheetColumns.length];
        System.arraycopy(sheetColumns, 0, frameDurations[12], 0, sheetColumns.length);
        frameIndexes[9] = new int[sheetRows.length];
        System.arraycopy(sheetRows, 0, frameIndexes[9], 0, sheetRows.length);
        frameDefs[9] = makeAnimDef(1, 2, 0, 0, frameDurations[12][frameDurations[12].length - 1], -1, 0, 100, frameDurations[12].length - 1, 0, 12, 0);

        progressBar.setValue(18);
        loadSheet("/g", (byte) 4);
        frameDurations[7] = new int[sheetColumns.length];
        System.arraycopy(sheetColumns, 0, frameDurations[7], 0, sheetColumns.length);
        frameIndexes[7] = new int[sheetRows.length];
        System.arraycopy(sheetRows, 0, frameIndexes[7], 0, sheetRows.length);
        frameDefs[7] = makeAnimDef(0, 0, 0, 0, frameDurations[7][frameDurations[7].length - 1], -1, 1, 100, frameDurations[7].length - 1, 0, 7, 0);

        progressBar.setValue(20);
        DataInputStream ds = new DataInputStream(getClass().getResourceAsStream("/d"));
        byte[] pixels = readAll(ds);
        sprites[13] = new Image[1];
        sprites[13][0] = toImage(pixels);
        sprites[21] = new Image[4];
        progressBar.setValue(22);
        ds = new DataInputStream(getClass().getResourceAsStream("/w"));
        pixels = readAll(ds);
        int[] sfs = new int[]{4, 6, 8, 10};
        for (int i = 0; i < sprites[21].length; i++) {
            sprites[21][i] = toImage(scaleSprite(pixels, sfs[i], sfs[i]));
        }
        progressBar.setValue(24);
        ds = new DataInputStream(getClass().getResourceAsStream("/bd"));
        pixels = readAll(ds);
        sprites[7] = new Image[1];
        sprites[7][0] = toImage(pixels);
        progressBar.setValue(26);
        hudImages = new Image[6];
        ds = new DataInputStream(getClass().getResourceAsStream("/s"));
        pixels = readAll(ds);
        hudImages[0] = toImage(pixels);
        progressBar.setValue(28);
        ds = new DataInputStream(getClass().getResourceAsStream("/t"));
        pixels = readAll(ds);
        hudImages[1] = toImage(pixels);
        progressBar.setValue(30);
        ds = new DataInputStream(getClass().getResourceAsStream("/z"));
        pixels = readAll(ds);
        hudImages[2] = toImage(pixels);
        ds = new DataInputStream(getClass().getResourceAsStream("/evil_icon.bsi"));
        pixels = readAll(ds);
        hudImages[3] = toImage(pixels);
        ds = new DataInputStream(getClass().getResourceAsStream("/p"));
        pixels = readAll(ds);
        hudImages[4] = toImage(pixels);
        hudImages[5] = toImage(mirrorSprite(pixels, new int[]{1}));
        progressBar.setValue(32);
        progressBar.setValue(40);
        System.gc();
    }

    private final void loadTiles(Gauge progressBar) {
        try {
            boolean[] tileNeeded = new boolean[128];
            for (int i = 0; i < tileIds.length; i++) {
                tileNeeded[tileIds[i]] = true;
            }
            for (int i = 0; i < tileHitsB.length; i++) {
                if (tileHitsB[i] == null) {
                    continue;
                }
                for (int j = 0; j < tileHitsB[i].length; j += 3) {
                    tileNeeded[tileHitsB[i][j]] = true;
                }
            }
            progressBar.setValue(55);
            for (int i = 0; i < tileHitsA.length; i++) {
                if (tileHitsA[i] == null) {
                    continue;
                }
                for (int j = 0; j < tileHitsA[i].length; j += 3) {
                    tileNeeded[tileHitsA[i][j]] = true;
                }
            }
            progressBar.setValue(60);
            for (int i = 1; i < tileNeeded.length; i++) {
                if (i == tileNeeded.length / 2) {
                    progressBar.setValue(75);
                }
                if (!tileNeeded[i]) {
                    continue;
                }
                String name = tileName(i);
                if (i >= 31 && i <= 45) {
                    loadOverlay(new StringBuffer().append("/").append(name).append(".pss").toString(), i - 31);
                } else {
                    try {
                        if (tileImages[i] == null) {
                            tileImages[i] = Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
                        }
                        if (tileImages[i].getWidth() > maxTileWidth) {
                            maxTileWidth = tileImages[i].getWidth();
                        }
                        if (tileImages[i].getHeight() > maxTileHeight) {
                            maxTileHeight = tileImages[i].getHeight();
                        }
                    } catch (Exception e) {
                    }
                }
            }
            progressBar.setValue(80);
            for (int i = 0; i < tileNeeded.length; i++) {
                tileNeeded[i] = false;
            }
            for (int i = 0; i < overlayBlocks.length; i++) {
                if (overlayBlocks[i] == null) {
                    continue;
                }
                for (int j = 0; j < overlayBlocks[i].length; j += 3) {
                    tileNeeded[overlayBlocks[i][j]] = true;
                }
            }
            progressBar.setValue(85);
            for (int i = 0; i < tileNeeded.length; i++) {
                if (i == tileNeeded.length / 2) {
                    progressBar.setValue(90);
                }
                if (!tileNeeded[i]) {
                    continue;
                }
                String name = tileName(i);
                try {
                    if (tileImages[i] == null) {
                        tileImages[i] = Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
                    }
                } catch (Exception e) {
                    tileImages[i] = null;
                }
            }
            progressBar.setValue(95);
            int minX = 127;
            int maxX = 0;
            int minY = 127;
            int maxY = 0;
            for (int i = 0; i < overlayBlocks.length; i++) {
                if (overlayBlocks[i] == null) {
                    continue;
                }
                for (int j = 0; j < overlayBlocks[i].length; j += 3) {
                    if (tileImages[overlayBlocks[i][j]] == null) {
                        continue;
                    }
                    if (minX > overlayBlocks[i][j + 1]) {
                        minX = overlayBlocks[i][j + 1];
                    }
                    if (maxX < overlayBlocks[i][j + 1] + tileImages[overlayBlocks[i][j]].getWidth()) {
                        maxX = overlayBlocks[i][j + 1] + tileImages[overlayBlocks[i][j]].getWidth();
                    }
                    if (minY > overlayBlocks[i][j + 2]) {
                        minY = overlayBlocks[i][j + 2];
                    }
                    if (maxY < overlayBlocks[i][j + 2] + tileImages[overlayBlocks[i][j]].getHeight()) {
                        maxY = overlayBlocks[i][j + 2] + tileImages[overlayBlocks[i][j]].getHeight();
                    }
                    if (((minX + maxX) / tileWidth) > maxTileWidth) {
                        maxTileWidth = ((minX + maxX) / tileWidth);
                    }
                    if (((minY + maxY) / tileHeight) > maxTileHeight) {
                        maxTileHeight = ((minY + maxY) / tileHeight);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    // Builds the resource name "NNN_LL_C" for a tile id.
    private final String tileName(int idx) {
        int line = (idx - 1) / tileValidMask.length;
        int col = (idx - 1) % tileValidMask.length;
        String name = null;
        String number = null;
        String column = null;
        String row = null;

        row = "0" + idx;
        if(idx < 10) row = "00" + idx;
        else if(idx > 99) row = "" + idx;
        number = "" + line;
        if(line < 10) number = "0" + line;

        column = "" + col;
        name = row + "_" + number + "_" + column;
        return name;
    }

    private final void loadSheet(String file, byte id) {
        DataInputStream ds = new DataInputStream(getClass().getResourceAsStream(file));
        try {
            int size = ds.readInt();
            byte[] pixels = new byte[size];
            for (int i = 0; i < size; i++) {
                pixels[i] = ds.readByte();
            }
            byte frames = ds.readByte();
            sheetWidth = ds.readInt();
            sheetHeight = ds.readInt();
            byte count = ds.readByte();
            sheetRows = new int[count];
            for (int i = 0; i < count; i++) {
                sheetRows[i] = ds.readByte();
            }
            count = ds.readByte();
            sheetColumns = new int[count];
            for (int i = 0; i < count; i++) {
                sheetColumns[i] = ds.readInt();
            }
            ds.close();
            sprites[id] = new Image[frames];
            for (int i = 0; i < sprites[id].length; i++) {
                sprites[id][i] = toImage(cropSprite(pixels, sheetWidth * i, 0, sheetWidth, sheetHeight));
            }
        } catch (Exception e) {
        }
    }

    private final static int[] makeAnimDef(int f1, int f2, int f3, int f4, int f5, int f6, int f7, int f8, int f9, int f10, int f11, int f12) {
        return new int[]{f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12};
    }

    public final void initGame(Gauge progressBar) {
        initScreen();

        registerWord("hmm");
        registerWord("skip");
        progressBar.setValue(61);
        try {
            soundManager = new SoundPlayer(this);
            soundManager.load();
            topBarImage = Image.createImage("/u");
            pauseIcon = Image.createImage("/y");
            overviewReadyIcon = Image.createImage("/i");
            overviewUsedIcon = Image.createImage("/j");
            bottomBarImage = Image.createImage("/m");
            hintImage = Image.createImage("/k");
            progressBar.setValue(70);
            byte[] pixels = readAll(getClass().getResourceAsStream("/e"));
            digitImages = new Image[12];
            for (int i = 0; i < digitImages.length; i++) {
                digitWidth = 8;
                digitYOffset = 11;
                digitImages[i] = toImage(cropSprite(pixels, digitWidth * i, 0, digitWidth, digitYOffset));
            }
            if (lastKey == -7) {
                exitKeyCode = -6;
            } else {
                exitKeyCode = -7;
            }
            loadImages(progressBar);
            areaImages = new Image[7];
            for (int i = 0; i < 5; i++) {
                areaImages[i] = Image.createImage(new StringBuffer().append("/d").append(i).append(".png").toString());
            }
            areaImages[5] = Image.createImage("/l");
            areaImages[6] = Image.createImage("/o");
            for (int i = 0; i < areaIds.length; i++) {
                try {
                    InputStream is = getClass().getResourceAsStream(new StringBuffer().append("/a").append(areaIds[i]).append(".area").toString());
                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    byte[] bb = new byte[256];
                    int read = 0;
                    while ((read = is.read(bb)) > 0) {
                        bs.write(bb, 0, read);
                    }
                    is.close();
                    byte[] data = bs.toByteArray();
                    areaData[areaIds[i]] = data;
                } catch (Exception error) {
                }
            }
            try {
                InputStream is = getClass().getResourceAsStream("/f");
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                byte[] bb = new byte[256];
                int read = 0;
                while ((read = is.read(bb)) > 0) {
                    bs.write(bb, 0, read);
                }
                is.close();
                headerData = bs.toByteArray();
            } catch (Exception error) {
            }
            areaImages = new Image[7];
            for (int i = 0; i < 5; i++) {
                areaImages[i] = Image.createImage(new StringBuffer().append("/d").append(i).append(".png").toString());
            }
            areaImages[5] = Image.createImage("/l");
            areaImages[6] = Image.createImage("/o");
            for (int i = 0; i < areaIds.length; i++) {
                try {
                    InputStream is = getClass().getResourceAsStream(new StringBuffer().append("/a").append(areaIds[i]).append(".area").toString());
                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    byte[] bb = new byte[256];
                    int read = 0;
                    while ((read = is.read(bb)) > 0) {
                        bs.write(bb, 0, read);
                    }
                    is.close();
                    byte[] data = bs.toByteArray();
                    areaData[areaIds[i]] = data;
                } catch (Exception error) {
                }
            }
            tileImages = new Image[128];
            overlayBlocks = new byte[15][];
            overlayOffsets = new int[15];
        } catch (Exception e) {
        }
    }

    public final void startGame(Gauge progressBar) {
        try {
            progressBar.setValue(1);
            loadHeader();
            resetState();
            soundReady = false;
            progressBar.setValue(41);
            loadLevel(startLevel, progressBar);
            soundReady = true;
            progressBar.setValue(60);
            buildStates();
            initTimers();
            soundManager.play(1);
            stage = 2;
        } catch (Exception e) {
        }
        progressBar.setValue(100);
    }

    public final void restoreState(byte[] record, Gauge progressBar)throws Exception {
        DataInputStream ds;
        ds = new DataInputStream(new ByteArrayInputStream(record));
        loadHeader();
        resetState();
        cameraStep = ds.readInt();
        mapVersion = ds.readInt();
        currentLevel = ds.readInt();
        startLevel = ds.readInt();
        loadLevel(startLevel, progressBar);
        buildStates();
        initTimers();
        for (int i = 0; i < animStates.length; i++) {
            for (int j = 0; j < animStates[i].length; j++) {
                for (int k = 0; k < animStates[i][j].length; k++) {
                    animStates[i][j][k] = ds.readInt();
                }
            }
        }
        cameraX = ds.readInt();
        cameraY = ds.readInt();
        maxCameraX = ds.readInt();
        maxCameraY = ds.readInt();
        cloaked = ds.readBoolean();
        for (int i = 0; i < playerPathX.length; i++) {
            playerPathX[i] = ds.readInt();
        }
        for (int i = 0; i < playerPathY.length; i++) {
            playerPathY[i] = ds.readInt();
        }
        dashStep = ds.readInt();
        dashStepY = ds.readInt();
        dashCellX = ds.readInt();
        dashCellY = ds.readInt();
        lastFacing = ds.readByte();
        currentDirection = ds.readByte();
        faceRight = ds.readBoolean();
        drawEnabled = ds.readBoolean();
        dropZoneActive = ds.readBoolean();
        exitZoneActive = ds.readBoolean();
        dashDirection = ds.readByte();
        dashVelX = ds.readInt();
        dashVelY = ds.readInt();
        playerEntryX = ds.readInt();
        playerEntryY = ds.readInt();
        dashMode = ds.readByte();
        fuel = ds.readByte();
        bombs = ds.readByte();
        lives = ds.readByte();
        shieldX = ds.readInt();
        shieldY = ds.readInt();
        shieldHeight = ds.readInt();
        shieldVelX = ds.readInt();
        shieldVelY = ds.readInt();
        shieldSpeed = ds.readInt();
        shieldActive = ds.readBoolean();
        shieldDirection = ds.readByte();
        for (int i = 0; i < companionX.length; i++) {
            companionX[i] = ds.readInt();
        }
        for (int i = 0; i < companionY.length; i++) {
            companionY[i] = ds.readInt();
        }
        sweepSpeed = ds.readInt();
        sweepAccel = ds.readInt();
        sweepMaxA = ds.readInt();
        sweepMaxB = ds.readInt();
        sweepLimit = ds.readInt();
        sweepLimitB = ds.readInt();
        sweepTarget = ds.readInt();
        pushRight = ds.readInt();
        pushLeft = ds.readInt();
        pushDown = ds.readInt();
        pushUp = ds.readInt();
        panLeftAlt = ds.readBoolean();
        cameraLocked = ds.readBoolean();
        panLeft = ds.readBoolean();
        panRight = ds.readBoolean();
        panUp = ds.readBoolean();
        panDown = ds.readBoolean();
        panRightAlt = ds.readBoolean();
        panDownAlt = ds.readBoolean();
        companionEntryX = ds.readInt();
        companionEntryY = ds.readInt();
        aiState = ds.readByte();
        lastAiState = ds.readByte();
        remainingEnemies = ds.readByte();
        facingLeft = ds.readBoolean();
        alarmed = ds.readBoolean();
        pursuitDone = ds.readBoolean();
        for (int i = 0; i < lastSafeX.length; i++) {
            lastSafeX[i] = ds.readInt();
        }
        for (int i = 0; i < lastSafeY.length; i++) {
            lastSafeY[i] = ds.readInt();
        }
        int eventCount = ds.readInt();
        for (int i = 0; i < eventCount; i++) {
            int[] rec = new int[]{ds.readInt(), ds.readInt(), ds.readInt()};
            savedEvents.addElement(rec);
        }
        enemyCount = ds.readByte();
        for (int i = 0; i < enemyCount; i++) {
            enemyLengths[i] = ds.readByte();
            enemyStates[i] = ds.readByte();
            enemyKinds[i] = ds.readByte();
            enemyModes[i] = ds.readByte();
            enemyDirections[i] = ds.readByte();
            enemyProgress[i] = ds.readInt();
            enemyStunTimers[i] = ds.readInt();
            enemyTimers[i] = ds.readInt();
            enemySpans[i] = ds.readInt();
            enemyFrames[i] = ds.readInt();
            enemyX[i] = ds.readInt();
            enemyY[i] = ds.readInt();
            enemyDirX[i] = ds.readInt();
            enemyDirY[i] = ds.readInt();
            enemyVelX[i] = ds.readInt();
            enemyVelY[i] = ds.readInt();
            enemySpeeds[i] = ds.readInt();
            enemyAlertTimers[i] = ds.readInt();
            enemyVisible[i] = ds.readBoolean();
            enemyStunned[i] = ds.readBoolean();
            enemyLooping[i] = ds.readBoolean();
            enemyDead[i] = ds.readBoolean();
        }
        currentTarget = ds.readByte();
        currentArea = ds.readByte();
        inCutscene = ds.readBoolean();
        for (int i = 0; i < timers.length; i++) {
            for (int j = 0; j < timers[i].length; j++) {
                timers[i][j] = ds.readInt();
            }
        }
        overviewReady = ds.readBoolean();
        byte sound = ds.readByte();
        ds.close();
        if(soundManager.currentSound != sound) {
            soundManager.play(sound);
        }
        soundManager.currentSound = sound;
        for (int i = 0; i < savedEvents.size(); i++) {
            int[] rec = (int[]) savedEvents.elementAt(i);
            if (currentLevel == rec[0]) {
                tileData[rec[1]] = 0;
                tileHitsA[rec[2]] = new byte[0];
            }
        }
        loadTiles(progressBar);
        stage = 0;
        progressBar.setValue(100);
    }

    public final void releaseAudio() {
        soundManager.release();
        System.gc();
    }

    public final boolean isPlaying() {
        if (stage == 0) {
            return true;
        }
        return false;
    }

    public final void reloadLevel(Gauge progressBar) {
        progressBar.setValue(20);
        if (stage != 6) {
            loadLevel(startLevel, progressBar);
        }
        progressBar.setValue(50);
        loadTiles(progressBar);
        buildStates();
        stage = 0;
        progressBar.setValue(100);
    }

    public final byte[] saveState() {
        DataOutputStream ds;
        byte[] record = null;
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            ds = new DataOutputStream(bs);
            ds.writeInt(cameraStep);
            ds.writeInt(mapVersion);
            ds.writeInt(currentLevel);
            ds.writeInt(startLevel);
            for (int i = 0; i < animStates.length; i++) {
                for (int j = 0; j < animStates[i].length; j++) {
                    for (int k = 0; k < animStates[i][j].length; k++) {
                        ds.writeInt(animStates[i][j][k]);
                    }
                }
            }
            ds.writeInt(cameraX);
            ds.writeInt(cameraY);
            ds.writeInt(maxCameraX);
            ds.writeInt(maxCameraY);
            ds.writeBoolean(cloaked);
            for (int i = 0; i < playerPathX.length; i++) {
                ds.writeInt(playerPathX[i]);
            }
            for (int i = 0; i < playerPathY.length; i++) {
                ds.writeInt(playerPathY[i]);
            }
            ds.writeInt(dashStep);
            ds.writeInt(dashStepY);
            ds.writeInt(dashCellX);
            ds.writeInt(dashCellY);
            ds.writeByte(lastFacing);
            ds.writeByte(currentDirection);
            ds.writeBoolean(faceRight);
            ds.writeBoolean(drawEnabled);
            ds.writeBoolean(dropZoneActive);
            ds.writeBoolean(exitZoneActive);
            ds.writeByte(dashDirection);
            ds.writeInt(dashVelX);
            ds.writeInt(dashVelY);
            ds.writeInt(playerEntryX);
            ds.writeInt(playerEntryY);
            ds.writeByte(dashMode);
            ds.writeByte(fuel);
            ds.writeByte(bombs);
            ds.writeByte(lives);
            ds.writeInt(shieldX);
            ds.writeInt(shieldY);
            ds.writeInt(shieldHeight);
            ds.writeInt(shieldVelX);
            ds.writeInt(shieldVelY);
            ds.writeInt(shieldSpeed);
            ds.writeBoolean(shieldActive);
            ds.writeByte(shieldDirection);
            for (int i = 0; i < companionX.length; i++) {
                ds.writeInt(companionX[i]);
            }
            for (int i = 0; i < companionY.length; i++) {
                ds.writeInt(companionY[i]);
            }
            ds.writeInt(sweepSpeed);
            ds.writeInt(sweepAccel);
            ds.writeInt(sweepMaxA);
            ds.writeInt(sweepMaxB);
            ds.writeInt(sweepLimit);
            ds.writeInt(sweepLimitB);
            ds.writeInt(sweepTarget);
            ds.writeInt(pushRight);
            ds.writeInt(pushLeft);
            ds.writeInt(pushDown);
            ds.writeInt(pushUp);
            ds.writeBoolean(panLeftAlt);
            ds.writeBoolean(cameraLocked);
            ds.writeBoolean(panLeft);
            ds.writeBoolean(panRight);
            ds.writeBoolean(panUp);
            ds.writeBoolean(panDown);
            ds.writeBoolean(panRightAlt);
            ds.writeBoolean(panDownAlt);
            ds.writeInt(companionEntryX);
            ds.writeInt(companionEntryY);
            ds.writeByte(aiState);
            ds.writeByte(lastAiState);
            ds.writeByte(remainingEnemies);
            ds.writeBoolean(facingLeft);
            ds.writeBoolean(alarmed);
            ds.writeBoolean(pursuitDone);
            for (int i = 0; i < lastSafeX.length; i++) {
                ds.writeInt(lastSafeX[i]);
            }
            for (int i = 0; i < lastSafeY.length; i++) {
                ds.writeInt(lastSafeY[i]);
            }
            ds.writeInt(savedEvents.size());
            for (int i = 0; i < savedEvents.size(); i++) {
                int[] rec = (int[]) savedEvents.elementAt(i);
                ds.writeInt(rec[0]);
                ds.writeInt(rec[1]);
                ds.writeInt(rec[2]);
            }
            ds.writeByte(enemyCount);
            for (int i = 0; i < enemyCount; i++) {
                ds.writeByte(enemyLengths[i]);
                ds.writeByte(enemyStates[i]);
                ds.writeByte(enemyKinds[i]);
                ds.writeByte(enemyModes[i]);
                ds.writeByte(enemyDirections[i]);
                ds.writeInt(enemyProgress[i]);
                ds.writeInt(enemyStunTimers[i]);
                ds.writeInt(enemyTimers[i]);
                ds.writeInt(enemySpans[i]);
                ds.writeInt(enemyFrames[i]);
                ds.writeInt(enemyX[i]);
                ds.writeInt(enemyY[i]);
                ds.writeInt(enemyDirX[i]);
                ds.writeInt(enemyDirY[i]);
                ds.writeInt(enemyVelX[i]);
                ds.writeInt(enemyVelY[i]);
                ds.writeInt(enemySpeeds[i]);
                ds.writeInt(enemyAlertTimers[i]);
                ds.writeBoolean(enemyVisible[i]);
                ds.writeBoolean(enemyStunned[i]);
                ds.writeBoolean(enemyLooping[i]);
                ds.writeBoolean(enemyDead[i]);
            }
            ds.writeByte(currentTarget);
            ds.writeByte(currentArea);
            ds.writeBoolean(inCutscene);
            for (int i = 0; i < timers.length; i++) {
                for (int j = 0; j < timers[i].length; j++) {
                    ds.writeInt(timers[i][j]);
                }
            }
            ds.writeBoolean(overviewReady);
            ds.writeByte(soundManager.currentSound);
            record = bs.toByteArray();
        } catch (Exception e) {
        }
        return record;
    }

    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        if(state != 2) return;
        int key = 0;
        try {
            key = getGameAction(keyCode);
        } catch(Exception ex) {
        }
        if(!inCutscene && state == 2)
            handleExitKey(keyCode);
        if (!exitRequested) {
            switch (key) {
                case 1:
                    moveUpHeld = true;
                    break;
                case 2:
                    moveLeftHeld = true;
                    break;
                case 5:
                    moveRightHeld = true;
                    break;
                case 6:
                    moveDownHeld = true;
                    break;
                case 8:
                    actionHeld = true;
                    break;
                default:
                    switch (keyCode) {
                        case 35:
                            quitHeld = true;
                            break;
                        case 42:
                            throwHeld = true;
                            break;
                        case 49:
                            upLeftHeld = true;
                            break;
                        case 50:
                            moveUpHeld = true;
                            break;
                        case 51:
                            upRightHeld = true;
                            break;
                        case 52:
                            moveLeftHeld = true;
                            break;
                        case 53:
                            actionHeld = true;
                            break;
                        case 54:
                            moveRightHeld = true;
                            break;
                        case 55:
                            downLeftHeld = true;
                            break;
                        case 56:
                            moveDownHeld = true;
                            break;
                        case 57:
                            downRightHeld = true;
                            break;
                    }
                    break;
            }
        }
        synchronized (this) {
            pendingKey = mapKey(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        int key = getGameAction(keyCode);
        switch (key) {
            case 1:
                moveUpHeld = false;
                break;
            case 2:
                moveLeftHeld = false;
                break;
            case 5:
                moveRightHeld = false;
                break;
            case 6:
                moveDownHeld = false;
                break;
            case 8:
                if(stage != 0) actionHeld = false;
                break;
            default:
                switch (keyCode) {
                    case 35:
                        quitHeld = false;
                        break;
                    case 42:
                        throwHeld = false;
                        break;
                    case 49:
                        upLeftHeld = false;
                        break;
                    case 50:
                        moveUpHeld = false;
                        break;
                    case 51:
                        upRightHeld = false;
                        break;
                    case 52:
                        moveLeftHeld = false;
                        break;
                    case 53:
                        if(stage != 0) actionHeld = false;
                        break;
                    case 54:
                        moveRightHeld = false;
                        break;
                    case 55:
                        downLeftHeld = false;
                        break;
                    case 56:
                        moveDownHeld = false;
                        break;
                    case 57:
                        downRightHeld = false;
                        break;
                }
                break;
        }
    }

    private void handleExitKey(int keyCode) {
        if (keyCode == exitKeyCode) {
            actionHeld = false;
            exitRequested = true;
        }
    }

    public final void run() {
        if(state != 2) {
            super.run();
            return;
        }
        lastFrameTime = System.currentTimeMillis();
        while (running) {
            frameDelta = (int) (System.currentTimeMillis() - lastFrameTime);
            if (frameDelta > 100) {
                frameDelta = 100;
            }
            if (frameDelta == 0) {
                frameDelta = 1;
            }
            blinkTimer += frameDelta;
            if(blinkTimer > 166) {
                blinkTimer = 0;
                blinkOn = !blinkOn;
            }
            lastFrameTime = System.currentTimeMillis();
            updateOrRender(null);
            if (running) {
                repaintPending = true;
                repaint();
                try {
                    while (repaintPending && running) {
                        Thread.sleep(33L);
                    }
                } catch (InterruptedException ex) {
                }
            }
            if (levelFinished || stage == 6 || stage == 11) {
                running = false;
            }
        }

        if (levelFinished) {
            commandListener.commandAction(continueCommand, this);
        }
        if (stage == 11) {
            commandListener.commandAction(endCommand, this);
        }
        if (stage == 6) {
            commandListener.commandAction(continueCommand, this);
        }
    }

    public final void showNotify() {
        if(state != 2) {
            super.showNotify();
            return;
        }
        if (!overlayOpen) {
            if (!running) {
                if (gameThread == null) {
                    running = true;
                    gameThread = new Thread(this);
                    gameThread.start();
                } else {
                    if(gameThread.isAlive()) {
                        running = true;
                    } else {
                        running = true;
                        gameThread = new Thread(this);
                        gameThread.start();
                    }
                    introTimer = 0;
                }
            }
        }
        soundManager.resume();
    }

    public final void hideNotify() {
        super.hideNotify();
        soundManager.stop();
        this.running = false;
    }

    public final void paint(Graphics g) {
        if(state != 2) {
            super.paint(g);
            return;
        }
        updateOrRender(g);
    }

    // A null graphics runs one logic step; otherwise the frame is drawn.
    private final synchronized void updateOrRender(Graphics g) {
        if (g == null) {
            updateState();
            return;
        }
        renderFrame(g);
    }

    private static final byte[] mirrorSprite(byte[] image, int[] flips) {
        int len = (image[0] & 0x00ff) << 8 | (image[1] & 0x00ff) + 2;
        int w = ((image[2] & 0x00ff) << 8) | (image[3] & 0x00ff);
        int h = ((image[4] & 0x00ff) << 8) | (image[5] & 0x00ff);
        if (flips != null) {
            byte[] temp = new byte[w * h];
            for (int k = 0; k < flips.length; k++) {
                int x = w - 1;
                if ((flips[k] & 1) == 1) {
                    for (int j = 0; j < h; j++) {
                        for (int i = 0; i < w; i++) {
                            temp[i + j * w] = image[len + j * w + (x - i)];
                        }
                    }
                }
                if (k < flips.length - 1) {
                    System.arraycopy(temp, 0, image, len, temp.length);
                }
            }
            System.arraycopy(temp, 0, image, len, temp.length);
        }

        image[2] = (byte) ((w >> 8) & 0xFF);
        image[3] = (byte) (w & 0xFF);
        image[4] = (byte) ((h >> 8) & 0xFF);
        image[5] = (byte) (h & 0xFF);
        return image;
    }

    private static final byte[] cropSprite(byte[] image, int x, int y, int w, int h) {
        int len = (image[0] & 0x00ff) << 8 | (image[1] & 0x00ff) + 2;
        byte[] temp = new byte[len + w * h];
        System.arraycopy(image, 0, temp, 0, len);
        temp[2] = (byte) ((w >> 8) & 0xFF);
        temp[3] = (byte) (w & 0xFF);
        temp[4] = (byte) ((h >> 8) & 0xFF);
        temp[5] = (byte) (h & 0xFF);
        int iw = ((image[2] & 0x00ff) << 8) | (image[3] & 0x00ff);
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                temp[len + (i + j * w)] = image[len + (x + i) + ((y + j) * iw)];
            }
        }
        return temp;
    }

    // Nearest-neighbour scaling with 16.16 fixed-point steps.
    private final static byte[] scaleSprite(byte[] image, int w, int h) {
        int len = (image[0] & 0x00ff) << 8 | (image[1] & 0x00ff) + 2;
        int iw = ((image[2] & 0x00ff) << 8) | (image[3] & 0x00ff);
        int ih = ((image[4] & 0x00ff) << 8) | (image[5] & 0x00ff);
        byte[] temp = new byte[len + w * h];
        System.arraycopy(image, 0, temp, 0, len);
        temp[2] = (byte) ((w >> 8) & 0xFF);
        temp[3] = (byte) (w & 0xFF);
        temp[4] = (byte) ((h >> 8) & 0xFF);
        temp[5] = (byte) (h & 0xFF);
        int bufX = 0;
        int bufY = 0;
        int dx = (iw << 16) / w;
        int dy = (ih << 16) / h;
        int index = len;
        int x = 0;
        int y = 0;
        int u = index;
        for (y = 0; y < h; y++) {
            for (x = 0; x < w; x++) {
                temp[index] = image[u + (bufX >> 16)];
                bufX += dx;
                index++;
            }
            bufX = 0;
            bufY += dy;
            u = len + (bufY >> 16) * iw;
        }
        return temp;
    }

    private static final int fixedDivide(int value, int divisor) {
        return (int) (((long) value << 10) / divisor);
    }

    private static final int minOf(int[] values) {
        int smallest = values[0];
        if (values.length != 1) {
            for (int i = 1; i < values.length; i++) {
                if (values[i] < smallest) {
                    smallest = values[i];
                }
            }
        }
        return smallest;
    }

    private static final int maxOf(int[] values) {

        int largest = values[0];
        if (values.length == 1) {
            return largest;
        }
        for (int i = 1; i < values.length; i++) {
            if (values[i] > largest) {
                largest = values[i];
            }
        }
        return largest;
    }

    // Integer square root by Newton iteration (at most 32 rounds).
    private static final int squareRoot(long value) {
        if (value < 2L) {
            return 1;
        }
        long guess = value + 1L >> 1;
        long last = 0L;
        int rounds = 0;
        while (rounds < 32) {
            if (last == guess) {
                break;
            } else {
                last = guess;
                guess = ((guess + value / guess) >> 1);
                rounds++;
            }
        }
        return (int) guess;
    }

    private static final int distance(int x, int y) {
        return squareRoot((long) x * x + (long) y * y);
    }

    private static final void quickSort(int[][] rows, int start, int end) {
        int l = start;
        int r = end;
        int[] pivot = rows[start];

        while (start < end) {
            while (rows[end][0] >= pivot[0] && start < end) {
                end--;
            }

            if (start != end) {
                rows[start] = rows[end];
                start++;
            }
            while (rows[start][0] <= pivot[0] && start < end) {
                start++;
            }
            if (start != end) {
                rows[end] = rows[start];
                end--;
            }
        }

        rows[start] = pivot;
        if (l < start) {
            quickSort(rows, l, start - 1);
        }

        if (r > start) {
            quickSort(rows, start + 1, r);
        }
    }
}
