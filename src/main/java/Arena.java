/*
 * Runs a tile-based action game on a 176 by 208 Canvas as a state machine: a thread asks for a
 * paint at most every 70 ms, paint calls the current state's update and then its draw, and
 * setState runs leave and enter hooks around each change. Levels load in steps spread over several
 * frames from resource files, and animations shared by consecutive levels stay loaded. During
 * play, actors occupy 120 slots linked into a live list and a free list; they are spawned from
 * scene entries, updated, followed by the camera and grouped per tile for drawing. Actors start
 * byte-coded scripts whose commands move actors, open dialogs, pan the camera, change levels or
 * end the script, running across frames through state 7. Record stores keep two save slots, a
 * ranking table and chapter completion flags.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every field and method except the two hide flags is static, so game data lives at class level.
 * The instance serves only as the Canvas that receives paint and key callbacks and as the Runnable
 * for the frame thread.
 */
public final class Arena extends Canvas implements Runnable {
    /**
     * Actors indexed by list slot. A slot is null while it sits on the free list. Slots are linked
     * through nextSlot and prevSlot rather than compacted, so an actor keeps its slot until
     * freeActor releases it.
     */
    public static Actor[] actors;
    /**
     * Player-controlled actors, kept apart from the slot list. The array has one entry, and
     * rebuildGrid gives entry i the draw id 120 + i so that it never clashes with a slot number.
     */
    public static Hero[] heroes;
    /**
     * The hero in play, which is also heroes[0]. switchLevel does not clear it, so scripted level
     * changes keep the same hero; releaseLevel and updateDefeat drop it.
     */
    public static Hero hero;
    public static byte levelCount;
    /**
     * Byte offsets into scenes.bin read from config.bin, one per level plus an end entry.
     * loadScenes skips to levelOffsets[level] to reach that level's scene block.
     */
    public static int[] levelOffsets;
    public static byte animCount;
    public static byte typeCount;
    /**
     * Per-level bit sets of the animations a level uses, where bit i stands for
     * Actor.animations[i]. switchLevel and loadAnimations compare the previous and next level's
     * masks, so animations used by both levels stay loaded.
     */
    public static long[] levelMasks;
    /**
     * Tables indexed by actor type (attrs[0]), read from config.bin. typeAnims gives an animation
     * index, typeGroups the rank rebuildGrid sorts by, and typeFlags the behaviour bits tested
     * throughout this class.
     */
    public static byte[] typeAnims;
    public static byte[] typeGroups;
    /**
     * Bits read here: 0x2 lets spawnFromScene respawn the type. 0x10 makes isNear test the actor's
     * bounds and keeps the actor out of rebuildGrid. 0x20 makes script commands 1 and 5 act on the
     * hero for that scene entry.
     */
    public static byte[] typeFlags;
    private static short sceneCount;
    private static short actorCount;
    /**
     * Maps a scene entry index to the slot of its live actor, or -1 when no actor exists for it.
     * spawnActor sets an entry, freeActor clears it, and spawnFromScene spawns only where the
     * entry is -1.
     */
    public static short[] actorByScene;
    /**
     * Head of the live actor list, -1 when the list is empty. New actors are pushed at the head,
     * so walks from headSlot visit the newest actor first.
     */
    public static short headSlot;
    /**
     * Head of the free slot list. It is -1 when all 120 slots are in use, and spawnActor then
     * returns null.
     */
    private static short freeSlot;
    /**
     * nextSlot and prevSlot serve two doubly linked lists: the live list starting at headSlot and
     * the free list starting at freeSlot. Each slot sits in exactly one of them, and -1 ends
     * either list.
     */
    public static short[] nextSlot = new short[120];
    private static short[] prevSlot = new short[120];
    /**
     * Next slot of the walk in progress, read before each actor updates. If that update frees the
     * current actor, freeActor relinks the actor's nextSlot into the free list, so the walk goes
     * on from this saved value instead.
     */
    public static short nextInWalk;
    /**
     * Bit set of the 256-pixel map blocks that each scene entry's bounds touch, computed by
     * computeVisibleMask.
     */
    public static long[] sceneMask;
    public static boolean running;
    public static byte prevState;
    /**
     * The state that drives paint. While setState runs the enter hook, nextState holds the target;
     * state changes only after that hook returns.
     */
    public static byte state;
    public static byte nextState;
    /**
     * Frames spent in the current state; setState resets it to 0. During play the count also paces
     * respawns in spawnFromScene.
     */
    public static int stateTicks;
    /**
     * The level loaded before currentLevel, or -1 after enterMenu. The load steps use it to decide
     * which animations to release and which to load.
     */
    public static int prevLevel;
    public static int currentLevel;
    /**
     * Transition bit set. 0x2 grows the black bars and 0x4 shrinks them; 0x8 raises fadeAlpha and
     * 0x10 lowers it, and drawWorld clears each of these bits when its effect ends. 0x40 makes
     * updateLoading apply savedProps, 0x1 is cleared when loading ends, and 0x20 is set when the
     * hero gains flag 32.
     */
    public static int transitionFlags;
    public static Image logoImage;
    public static Image numberImage;
    public static int totalKills;
    /**
     * Frames of play in the current level, counted by updatePlay and reset by switchLevel. Level
     * 11 ends once this passes 8571.
     */
    public static int elapsedTicks;
    /**
     * Kills in the current level, reset by switchLevel. Shown in the HUD and on the level 11
     * ending screen.
     */
    public static int killCount;
    /**
     * Chooses how updateResultMenu continues after a level; the values 0, 1 and 2 each take a
     * different path.
     */
    public static byte gameMode;
    public static byte difficulty;
    public static boolean soundOn = true;
    public static boolean loaded;
    public static SoundPlayer sound;
    public boolean pausedByHide = false;
    public boolean stoppedByHide = false;
    /**
     * Loading bar rectangle set by enterLoading: full screen width, 22 pixels high, placed at the
     * bottom edge.
     */
    private static int barX;
    private static int barY;
    private static int barW;
    private static int barH;
    public static final String[] hudLabels;
    /**
     * HUD kill-label timer, counted down once per drawHud call.
     */
    public static int killLabelTicks;
    private static final String[] dialogTags;
    private static short dialogType;
    private static short dialogLine;
    private static String dialogText;
    private static int dialogSignCount;
    /**
     * Parsed dialog markers stored as triples: position in dialogText, tag index into dialogTags,
     * and the tag's value. enterDialog enlarges the array when a line holds more markers than it
     * can fit.
     */
    private static int[] dialogSigns;
    public static boolean dialogLeft;
    public static Actor dialogSpeaker;
    /**
     * Portrait frame passed to drawPublicFrame; -1 draws no portrait.
     */
    public static int dialogFrame;
    private static int dialogTextColor;
    /**
     * Colour in effect after the last drawn character, so a colour marker carries over onto the
     * next page.
     */
    private static int dialogLastColor;
    /**
     * dialogStart and dialogEnd bound the page being shown. Drawing cuts dialogEnd back to where
     * the text overflows the box, and updateDialog moves dialogStart there on confirm.
     */
    private static int dialogStart;
    private static int dialogEnd;
    private static int[] dialogBox;
    private static final int twoLines;
    private static final int[] dialogBoxWide;
    private static final int[] dialogBoxNarrow;
    private static final int[] promptBox;
    private static int autoPageTicks;
    /**
     * True when a type-1 dialog uses promptBox. Such a dialog waits for a confirm key instead of
     * paging itself.
     */
    private static boolean promptMode;
    private static final int[] optionBox;
    private static int optionCount;
    /**
     * The highlighted option. Keys keep it within 1 to optionCount - 1, and a type-8 condition
     * test consumes it by resetting it to -1.
     */
    private static int selectedOption;
    /**
     * Start index in dialogText of each option line, with the text length as the final entry, so
     * line n spans optionStarts[n] to optionStarts[n + 1].
     */
    private static int[] optionStarts;
    private static boolean optionsStartAtZero;
    private static int[][] dialogRects;
    /**
     * targetX and targetY give the world point updatePan walks toward; cursorX and cursorY give
     * the current view centre, which moves one pixel per step.
     */
    private static int targetX;
    private static int targetY;
    private static int cursorX;
    private static int cursorY;
    /**
     * Hero placement for a script level change (command 2), in pixels, applied by updateSceneEnter
     * once loading ends.
     */
    private static short pendX;
    private static short pendY;
    private static short pendDir;
    /**
     * Vertical offset of the credits text; it drops by 2 on each frame drawEnding runs for level
     * 10.
     */
    private static short scrollPos;
    private static int[] scrollBounds;
    private static String creditsText;
    /**
     * Height of each black bar drawn at the top and bottom, from 0 to 26 in steps of 2.
     */
    private static int curtainH;
    /**
     * fadeAlpha is the current darkening, 0 to 255, used as the alpha byte of a black fill.
     * fadeStep is added or removed each frame.
     */
    private static int fadeAlpha;
    private static int fadeStep;
    /**
     * Frames left before runCommands resumes, set when command 16 writes the counter at waitSlot.
     */
    private static int waitTicks;
    /**
     * Byte width of each argument, indexed by condition test type and by command type. readArg and
     * readCmdArg advance through script bytes by these widths, so the tables must match the data
     * files.
     */
    public static final byte[][] condArgSizes;
    public static final byte[][] cmdArgSizes;
    /**
     * Counter index whose assignment by command 16 also pauses the script for that many frames.
     */
    public static byte waitSlot;
    /**
     * Script variables: condition 7 reads counters and condition 4 reads flags, while commands 16
     * and 15 write them. enterLevel zeros both arrays; scripted level changes keep them.
     */
    public static short[] counters;
    public static short[] flags;
    /**
     * Number of shared script sets. An actor's attrs[5] below this value picks a shared set and
     * shared texts; larger values are offset by it into the level tables.
     */
    public static short sharedCount;
    public static byte[][][] sharedConditions;
    public static byte[][][] sharedScripts;
    public static String[] sharedTexts;
    public static byte[][][] levelConditions;
    public static byte[][][] levelScripts;
    public static String[] levelTexts;
    /**
     * State to restore when the running script ends. startScript records the state it was called
     * from, and command 14 can replace it.
     */
    public static byte returnState;
    public static Actor scriptActor;
    /**
     * The script in progress. scriptBytes[0] is the command count scriptLen, scriptPos is the read
     * cursor and scriptCmd counts commands started. All three persist across frames, so
     * runCommands resumes where it yielded.
     */
    public static byte[] scriptBytes;
    private static int scriptCmd;
    private static int scriptPos;
    private static int scriptLen;
    /**
     * Result slots filled by readScriptSet, then taken and cleared by readScriptSets.
     */
    public static byte[][] tmpConditions;
    public static byte[][] tmpScripts;
    /**
     * Slot where updateSprites stopped because an actor started a script, or -1 to walk from
     * headSlot.
     */
    private static int resumeSlot;
    /**
     * Game action from the last key press, -1 when none. Releasing a key sets it back to -1, and
     * handlers that act on it also set -1 so that one press acts once.
     */
    public static int keyAction;
    /**
     * Raw key code after negative codes are folded to positive, kept alongside the mapped action.
     */
    public static int lastKey;
    /**
     * Top-left of the 176 by 208 view in world pixels. viewRect repeats it as left, top, right and
     * bottom.
     */
    public static int camX;
    public static int camY;
    public static short[] viewRect;
    /**
     * Actor the camera centres on each frame, or null to leave the camera where it is.
     */
    private static Actor followActor;
    /**
     * Global switch that spawnFromScene checks before any respawn.
     */
    public static boolean spawnEnabled;
    /**
     * First 20 bytes of each save record, copied by saveSlot and loadSaveFlags so refreshSaveFlags
     * can summarise them.
     */
    private static byte[][] saveBuffers;
    /**
     * Hero stats read by loadSlot and installed by updateLoading when transition bit 0x40 is set.
     */
    private static short[] savedProps;
    /**
     * One completion flag for each even level from 2 to 10, stored by saveChapterProgress.
     */
    public static boolean[] clearedFlags;
    /**
     * For each save slot: totalKills, level and the first stat, or null for an empty slot.
     */
    public static short[][] saveSummary;
    /**
     * Loading progress from 0 to 100. stepLoad chooses its step from this value, so it must be
     * reset to 0 before each load; enterLevel and resetLoadProgress do that.
     */
    private static int loadProgress;

    /**
     * All three state fields start at -1 so the first setState runs no leave hook. setState(0)
     * runs before the thread starts, so the logo is loaded by the first paint. loadRanking runs
     * last, while the frame thread is already running.
     */
    public Arena() {
        running = true;
        nextState = -1;
        state = -1;
        prevState = -1;
        setState((byte)0);
        setFullScreenMode(true);
        new Thread(this).start();
        loadRanking();
    }

    /**
     * Each pass requests a paint, waits for it to finish, then yields until 70 ms after the pass
     * began, so there are at most about 14 frames per second. Clearing running ends the loop after
     * the current frame.
     */
    public final void run() {
        long last = 0L;
        while (running) {
            long frameEnd = System.currentTimeMillis() + 70L;
            super.repaint();
            super.serviceRepaints();
            while (frameEnd > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
    }

    /**
     * Each state has an update and a draw, and the draw runs only if the update left the state
     * unchanged. A frame that switches state therefore draws nothing, and the new state's update
     * runs first on the next frame. States 1, 9 and 12 to 15 do nothing here. Any exception is
     * printed and that frame is dropped.
     */
    public final void paint(Graphics g) {
        try {
            // The font is reset every frame because dialog font markers change it on this
            // Graphics.
            g.setFont(UiFonts.smallFont);
            switch (state) {
            case 0:
                updateSplash();
                if (0 == state) {
                    drawSplash(g);
                    break;
                }
                break;
            case 1:
                break;
            case 2:
                updateMenu();
                if (2 == state) {
                    drawMenu(g);
                    break;
                }
                break;
            case 3:
                updateLoading();
                if (3 == state) {
                    drawLoading(g);
                    break;
                }
                break;
            case 4:
                updatePlay();
                if (4 == state) {
                    drawPlay(g);
                    break;
                }
                break;
            case 5:
                updateDefeat();
                if (5 == state) {
                    drawDefeat(g);
                    break;
                }
                break;
            case 6:
                updateGameMenu();
                if (6 == state) {
                    drawGameMenu(g);
                    break;
                }
                break;
            case 7:
                updateScript();
                if (7 == state) {
                    drawScript(g);
                    break;
                }
                break;
            case 8:
                updateDialog();
                if (8 == state) {
                    drawDialog(g);
                    break;
                }
                break;
            case 9:
                break;
            case 10:
                updateSceneEnter();
                if (10 == state) {
                    drawLoadScreen(g);
                    break;
                }
                break;
            case 11:
                updatePan();
                if (11 == state) {
                    drawPan(g);
                    break;
                }
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            default:
                break;
            case 16:
                updateEnding();
                if (16 == state) {
                    drawEnding(g);
                    break;
                }
                break;
            case 17:
                updateResultMenu();
                if (17 == state) {
                    drawResult(g);
                    break;
                }
                break;
            case 18:
                updateSaveMenu();
                if (18 == state) {
                    drawSaveMenu(g);
                    break;
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sound stops whenever the canvas is hidden. In the menu the pause is only recorded; during
     * play the game switches to the in-game menu (state 6), so it is paused on return. Other
     * states carry on unchanged.
     */
    public final void hideNotify() {
        SoundPlayer.stopAll();
        if(state==2)
        {
        	pausedByHide=true;
        }
        else if (state == 4) {
			stoppedByHide = true;
			setState((byte) 6);
		}
    }

    /**
     * Only clears the hide flags. The state chosen in hideNotify stays, and sound is not restarted
     * here.
     */
    public final void showNotify() {
        if (this.pausedByHide) {
            this.pausedByHide = false;
        } else if (this.stoppedByHide) {
            this.stoppedByHide = false;
        }
    }

    /**
     * Negative device key codes are folded to positive first. Codes 1 to 7 and 11 map to actions
     * used elsewhere: 8 and 2 step down and up through dialog options, 5 confirms, and 12 opens
     * the in-game menu or leaves the ending and result screens. Star and pound map to 10 and 11.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        lastKey = keyCode;
        switch (keyCode) {
        case 1:
            keyAction = 2;
            break;
        case 2:
            keyAction = 8;
            break;
        case 3:
            keyAction = 4;
            break;
        case 4:
            keyAction = 6;
            break;
        case 5:
            keyAction = 5;
            break;
        case 6:
            keyAction = 12;
            break;
        case 7:
            keyAction = 13;
            break;
        default:
            // Digit keys '0' to '9' (codes 48 to 57) become 0 to 9. Every other unlisted code also
            // has KEY_NUM0 (48) subtracted, so code 8 gives -40.
            keyAction = keyCode - Canvas.KEY_NUM0;
            break;
        case 11:
            keyAction = 14;
            break;
        case Canvas.KEY_POUND:
            keyAction = 11;
            break;
        case Canvas.KEY_STAR:
            keyAction = 10;
            break;
        }
    }

    /**
     * Releasing any key clears the action, so keyAction reflects only a key still held or a press
     * not yet consumed.
     */
    public final void keyReleased(int i) {
        keyAction = -1;
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
        keyAction = -1;
    }

    /**
     * Starts a fresh level load. Progress 0 restarts stepLoad, and the old level moves to
     * prevLevel so switchLevel and loadAnimations can compare animation masks. All script counters
     * and flags are zeroed. The transition bits are ORed in, so bits already set stay, and state 3
     * then drives the load.
     */
    public static final void enterLevel(int level, int transition) {
        loadProgress = 0;
        prevLevel = currentLevel;
        currentLevel = level;
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }
        for (int i = 0; i < flags.length; i++) {
            flags[i] = 0;
        }
        transitionFlags |= transition;
        setState((byte)3);
    }

    /**
     * Maps a rectangle in world pixels (left, top, right, bottom) to a bit set of 256-pixel map
     * blocks, clipped to the map, with one bit per block at row * blocksPerRow + column. Example:
     * a 1024 by 512 map has 4 by 2 blocks, and the rectangle from 300,100 to 600,300 covers
     * columns 1 to 2 in rows 0 to 1, giving bits 1, 2, 5 and 6, mask 0x66. A rectangle wholly off
     * the map sets no bits.
     */
    public static final long computeVisibleMask(short coords[]) {
        long mask = 0L;
        int maxTileX = (TileMap.mapWidth - 1 ) >> 8;
        int maxTileY = (TileMap.mapHeight - 1 ) >> 8;
        int tileRight = coords[2] >> 8;
        if (tileRight > maxTileX) {
            tileRight = maxTileX;
        }
        int tileBottom = coords[3] >> 8;
        if (tileBottom > maxTileY) {
            tileBottom = maxTileY;
        }
        int tileTop = coords[1] >> 8;
        if (tileTop < 0) {
            tileTop = 0;
        }
        int tileLeft = coords[0] >> 8;
        if (tileLeft < 0) {
            tileLeft = 0;
        }
        int maskWidth = maxTileX + 1;
        // rowBits holds the bit for column 0 of the current row; each new row shifts it left by
        // maskWidth.
        long rowBits = 1L << (tileTop * maskWidth);
        for (int row = tileTop; row <= tileBottom; row++) {
            for (int column = tileLeft; column <= tileRight; column++) {
                mask |= rowBits << column;
            }
            rowBits <<= maskWidth;
        }
        return mask;
    }


    /**
     * Resets the clip to the whole 176 by 208 screen before filling it black, undoing any clip
     * left by earlier drawing.
     */
    private static void fillBlack(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);
    }

    /**
     * When the hero has attrs[2] bit 0x2000, only the hero is drawn on black, and the HUD and
     * transitions are skipped for that frame. Otherwise the map is drawn, then the HUD in play and
     * dialog states, then the curtain and fade overlays. Each overlay advances one step per call,
     * so transitions move only while the current state draws through here.
     */
    public static final void drawWorld(Graphics g) {
        fillBlack(g);
        if (hero != null && (hero.attrs[2] & 0x2000) == 0x2000) {
            hero.paint(g, hero.attrs[8] - camX, hero.attrs[9] - camY);
            return;
        }
        TileMap.draw(g, camX, camY);
        if (state == 4 || state == 8) {
        	drawHud(g);
        }
        // Curtain: 0x2 grows the bars by 2 per frame up to 26 pixels, 13 frames from 0, and 0x4
        // shrinks them back to 0. If both bits are set, 0x2 wins.
        if ((transitionFlags & 0x2) != 0 || (transitionFlags & 0x4) != 0) {
            if ((transitionFlags & 0x2) != 0) {
                curtainH += 2;
                if (curtainH >= 26) {
                    transitionFlags &= ~0x2;
                }
            } else {
                curtainH -= 2;
                if (curtainH <= 0) {
                    transitionFlags &= ~0x4;
                }
            }
        }
        if (curtainH > 0) {
            g.setColor(0);
            g.fillRect(0, 0, 176, curtainH);
            g.fillRect(0, 208 - curtainH, 176, curtainH);
        }
        // Fade: with 0x8, alpha rises by fadeStep until it reaches 255; that frame is drawn fully
        // black, then alpha goes back to 0 and the bit clears. With setFade(8, 15) this takes 17
        // frames, since 17 * 15 = 255. With 0x10, alpha falls from 255 to 0. Once either fade
        // ends, frames are drawn without darkening.
        if ((transitionFlags & 0x8) != 0 || (transitionFlags & 0x10) != 0) {
            if ((transitionFlags & 0x8) != 0) {
                if (fadeAlpha < 255) {
                    fadeAlpha += fadeStep;
                    if (fadeAlpha >= 255) {
                        MathUtil.fillAlphaRect(g, 0, 0, 176, 208, fadeAlpha << 24);
                        fadeAlpha = 0;
                        transitionFlags &= ~0x8;
                    }
                }
            } else if (fadeAlpha > 0) {
                fadeAlpha -= fadeStep;
                if (fadeAlpha <= 0) {
                    transitionFlags &= ~0x10;
                }
            }
        }
        if (fadeAlpha > 0) {
            MathUtil.fillAlphaRect(g, 0, 0, 176, 208, fadeAlpha << 24);
        }
    }

    /**
     * Drops everything tied to a level: heroes, the camera target, the tile map, every animation
     * (released, then nulled so loadAnimations reloads it), scene and script data, and the actor
     * lists. actorByScene and sceneMask are nulled too, so spawnFromScene and rebuildGrid must not
     * run until loadScenes rebuilds them.
     */
    private static void releaseLevel() {
        if (heroes != null) {
            for (int i = 0; i < heroes.length; i++) {
                heroes[i] = null;
            }
        }
        hero = null;
        followActor = null;
        TileMap.reset();
        if (Actor.animations != null) {
            for (int j = 0; j < Actor.animations.length; j++) {
                if (Actor.animations[j] != null) {
                    Actor.animations[j].release();
                    Actor.animations[j] = null;
                }
            }
        }
        Actor.sceneData = null;
        Actor.sceneCache = null;
        sharedConditions = null;
        sharedScripts = null;
        levelConditions = null;
        levelScripts = null;
        sharedTexts = null;
        levelTexts = null;
        resetActors();
        actorByScene = null;
        sceneMask = null;
        System.gc();
    }


    /**
     * Disposes the tile map, ends the frame loop by clearing running, then asks the platform to
     * destroy the MIDlet.
     */
    public static final void quit() {
        TileMap.dispose();
        running = false;
        CMIDlet.instance.notifyDestroyed();
    }


    /**
     * Runs the leave hook for the outgoing state, collects garbage, runs the enter hook for the
     * incoming state, and only then sets state and zeroes stateTicks. Enter hooks therefore still
     * see the outgoing value in state, and both hooks run even when newState equals state.
     */
    public static final void setState(byte newState) {
        prevState = state;
        switch (prevState) {
        case 0:
            leaveLogo();
            break;
        case 8:
            leaveDialog();
            break;
        case 16:
            leaveEnding();
            break;
        case 17:
            leaveResult();
            break;
        case 18:
            leaveSaveMenu();
            break;
        }
        System.gc();
        nextState = newState;
        switch (nextState) {
        case 0:
            enterLogo();
            break;
        case 2:
            enterMenu();
            break;
        case 3:
            enterLoading();
            break;
        case 5:
            enterDefeat();
            break;
        case 6:
            enterGameMenu();
            break;
        case 8:
            enterDialog();
            break;
        case 10:
            resetLoadProgress();
            break;
        case 11:
            enterPan();
            break;
        case 16:
            enterEnding();
            break;
        case 17:
            enterResult();
            break;
        case 18:
            enterSaveMenu();
            break;
        }
        state = nextState;
        stateTicks = 0;
    }



    private static void enterLogo() {
        logoImage = MathUtil.loadImage("logo", false);
    }

    private static void leaveLogo() {
        logoImage = null;
    }

    /**
     * stateTicks++ > 10 first holds on the twelfth frame (old value 11), so the logo shows for
     * about 12 frames. config.bin must be read here, before any level loads, because the level and
     * type tables come from it.
     */
    private static void updateSplash() {
        if (stateTicks++ > 10) {
            loadConfig();
            numberImage = MathUtil.loadImage("number", false);
            setState((byte)2);
        }
    }

    private static void drawSplash(Graphics g) {
        fillBlack(g);
        g.drawImage(logoImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
    }



    /**
     * Returning to the menu releases the level and sets both level indexes to -1. The next load
     * then treats the previous level as none and loads every animation the new level needs, which
     * matches releaseLevel having nulled them all. The sound player is created once and reused.
     */
    private static void enterMenu() {
        releaseLevel();
        currentLevel = -1;
        prevLevel = -1;
        MenuScreens.pushMenu(0);
        try {
            MenuScreens.loadImages();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (sound == null) {
            sound = new SoundPlayer();
        }
    }


    private static void updateMenu() {
        MenuScreens.applyPendingMenu();
    }

    private static void drawMenu(Graphics g) {
        fillBlack(g);
        MenuScreens.drawMenuStack(g);
    }



    private static void enterLoading() {
        barX = 0;
        barY = 186;
        barW = 176 - (barX << 1);
        barH = 22;
    }

    /**
     * Runs one load step per frame until stepLoad reports 100. A new game has no hero yet, so one
     * is created and its timers cleared. Otherwise the existing hero moves to scene entry 0's
     * position (fields 8 and 9) and direction (field 14). In both cases the hero's action and
     * queue are reset and the camera follows the hero before play starts.
     */
    private static void updateLoading() {
        int i = stepLoad();
        if (i >= 100) {
            if (hero == null) {
                heroes[0] = new Hero();
                heroes[0].init((short)0, (short)0);
                hero = heroes[0];
                for (int j = 0; j < Hero.timers.length; j++) {
                    Hero.timers[j] = 0;
                }
            } else {
                hero.setPosition(Actor.sceneData[0][8], Actor.sceneData[0][9]);
                hero.setDirection(Actor.sceneData[0][14]);
            }
            // restore the properties read from a save slot
            if ((transitionFlags & 0x40) == 0x40) {
                // Assigns the array loaded by loadSlot, not a copy, so later changes to the hero's
                // stats also change savedProps.
                hero.stats = savedProps;
            }
            hero.setAction((short)0);
            hero.actionQueue.removeAllElements();
            keyAction = -1;
            // With the marked-cell count at 0, rebuildGrid will not try to clear old marks on the
            // newly loaded map.
            TileMap.markedCount = 0;
            setFollow(hero);
            followCamera();
            setState((byte)4);
            // Bits 0x1 and 0x40 are cleared only after the hero is set up, so the 0x40 check above
            // still sees the bit.
            transitionFlags &= ~0x1;
            transitionFlags &= ~0x40;
        }
    }


    private static void drawLoading(Graphics g) {
        fillBlack(g);
        drawLoadBar(g);
    }

    /**
     * The fill width scales with progress: at 40 the 176-pixel bar is 70 pixels wide. The label
     * appends the progress number to the literal text.
     */
    private static void drawLoadBar(Graphics g) {
        MathUtil.fillAlphaRect(g, barX, barY, (loadProgress * barW) / 100, barH, -2130712990);
        g.setColor(0xffffff);
        g.drawString((new StringBuffer()).append("载入中...").append(loadProgress).toString(), 88, 206, Graphics.BOTTOM | Graphics.HCENTER);
    }




    /**
     * The order of steps matters: scene entries spawn before actors update, the camera follows the
     * updated positions, the tile map scrolls to the new camera, and rebuildGrid groups the final
     * positions for drawing. 8571 frames at 70 ms is about 600 seconds, the level 11 time limit.
     */
    private static void updatePlay() {
        stateTicks++;
        elapsedTicks++;
        spawnFromScene();
        updateSprites();
        followCamera();
        TileMap.scrollTo(camX, camY, false);
        rebuildGrid();
        if (keyAction == 12) {
            keyAction = -1;
            setState((byte)6);
        }
        // level 11 is a timed level
        if (currentLevel == 11 && elapsedTicks > 8571) {
            keyAction = -1;
            setState((byte)16);
        }
    }

    private static void drawPlay(Graphics g) {
        drawWorld(g);
    }



    private static void drawHud(Graphics g) {
        MenuScreens.drawHpBar(g);
        // killLabelTicks falls by one per HUD frame. The kill count shows only on every third
        // frame while the timer is above 42, so it blinks.
        if (killLabelTicks-- > 0 && killLabelTicks > 42 && killLabelTicks % 3 == 0) {
            g.setColor(0xff0000);
            g.drawString(new StringBuffer().append(hudLabels[0]).append(killCount).toString(), 172, 4, Graphics.TOP | Graphics.RIGHT);
        }
        if (currentLevel == 11) {
            // Remaining frames become seconds at 70 ms each. At elapsedTicks 0, (8571 * 70) / 1000
            // = 599, shown as 09, the separator label, then 59.
            int k = (8571 - elapsedTicks) * 70 / 1000;
            int totalSeconds = k % 3600;
            int minutes = totalSeconds / 60;
            int seconds = k % 60;
            g.setColor(0xff00);
            g.drawString((new StringBuffer()).append(MathUtil.padNumber(minutes, 10, 2, '0')).append(hudLabels[1]).append(MathUtil.padNumber(seconds, 10, 2, '0')).toString(), 176, 30, Graphics.TOP | Graphics.RIGHT);
        }
    }



    /**
     * Starts a fade to black at 15 alpha per frame; updateDefeat waits for it to end.
     */
    private static void enterDefeat() {
        setFade(8, 15);
    }

    private static void updateDefeat() {
        // Waits for the 0x8 fade started by enterDefeat to finish. Animations are released here
        // but their array entries are kept; enterMenu's releaseLevel clears the rest.
        if ((transitionFlags & 0x8) != 0x8) {
            if (heroes != null) {
                for (int i = 0; i < heroes.length; i++) {
                    heroes[i] = null;
                }
            }
            hero = null;
            TileMap.reset();
            if (Actor.animations != null) {
                for (int j = 0; j < Actor.animations.length; j++) {
                    if (Actor.animations[j] != null) {
                        Actor.animations[j].release();
                    }
                }
            }
            Actor.sceneData = null;
            Actor.sceneCache = null;
            levelTexts = null;
            levelConditions = null;
            levelScripts = null;
            System.gc();
            setState((byte)2);
        }
    }



    private static void drawDefeat(Graphics g) {
        drawWorld(g);
        g.setColor(0xffffff);
        g.drawString("您战死沙场!", 88, 104, Graphics.BASELINE | Graphics.HCENTER);
    }

    private static void enterGameMenu() {
        MenuScreens.pushMenu(15);
    }

    private static void updateGameMenu() {
        MenuScreens.applyPendingMenu();
    }

    private static void drawGameMenu(Graphics g) {
        fillBlack(g);
        MenuScreens.drawMenuStack(g);
    }



    /**
     * Builds a dialog from the script's text line. It stops the speaker's and hero's actions,
     * removes the bracketed markers from the text while recording each one as a sign triple, then
     * picks the box for the dialog type. updateDialog and the draw methods then work from
     * dialogText, dialogSigns and the box chosen here.
     */
    private static void enterDialog() {
    	// Layout rects for the portrait and text areas; the draw code reads each rect from index 1
    	// as x, y, width and height.
    	dialogRects =  MenuScreens.getLayout(MenuScreens.dialogLayout);
        scriptActor.setAction((short)0);
        hero.setAction((short)0);
        String s;
        // Script sets below sharedCount take their lines from the shared text table, others from
        // the level table; dialogLine indexes whichever is chosen.
        if (scriptActor.attrs[5] < sharedCount) {
            s = sharedTexts[dialogLine];
        } else {
            s = levelTexts[dialogLine];
        }
        // Markers are removed from the end of the string first, so each delete leaves the
        // positions of earlier markers in the buffer unchanged. markers holds '[' and ']'
        // positions in pairs, last marker first.
        StringBuffer stripped = new StringBuffer(s);
        Vector markers = new Vector();
        // strip the [sign] markers, collecting their positions from the end
        int open = s.lastIndexOf('[');
        int close = s.lastIndexOf(']');
        // Both brackets are searched backwards in step, so the nth '[' from the end pairs with the
        // nth ']' from the end. The loop ends when either bracket runs out.
        for (; open != -1 && close != -1; open = s.lastIndexOf('[', open - 1), close = s.lastIndexOf(']', close - 1)) {
            markers.addElement(String.valueOf(open));
            markers.addElement(String.valueOf(close));
            stripped.delete(open, close + 1);
        }
        dialogSignCount = markers.size() >> 1;
        int removed = 0;
        int tagIndex = 0;
        int value = 0;
        dialogText = new String(stripped);
        if (dialogSignCount * 3 > dialogSigns.length) {
            dialogSigns = new int[dialogSignCount * 3];
        }
        // Walks the markers first to last. removed sums the lengths of markers already removed, so
        // start - removed is the marker's position in the stripped text. Example: in "ab[x]cd[y]e"
        // the markers span 2..4 and 7..9, the stripped text is "abcde", and the signs land at 2
        // and 7 - 3 = 4.
        for (int n = dialogSignCount - 1; n >= 0; n--) {
            int start = Integer.parseInt((String)markers.elementAt(n << 1));
            int end = Integer.parseInt((String)markers.elementAt((n << 1) + 1));
            int base = (dialogSignCount - n - 1) * 3;
            dialogSigns[base + 0] = start - removed;
            String sign = s.substring(start + 1, end);
            // Tags match by case-insensitive prefix, and the first match wins. When no tag
            // matches, tagIndex keeps the previous marker's value, which is 0 for the first
            // marker.
            for (int tag = 0; tag < dialogTags.length; tag++) {
                if (sign.toUpperCase().startsWith(dialogTags[tag].toUpperCase())) {
                    tagIndex = tag;
                    break;
                }
            }
            switch (tagIndex) {
            case 0:
            // left and right markers have the form tag=who=frame. who is -1 for the script's
            // actor, 0 for the hero, and any other value is a scene entry index looked up in
            // actorByScene. Example: left=0=3 shows the hero's frame 3 on the left.
            case 1: {
                dialogLeft = tagIndex == 0;
                int firstEq = sign.indexOf('=');
                int lastEq = sign.lastIndexOf('=');
                dialogFrame = Integer.parseInt(sign.substring(lastEq + 1));
                switch (value = Integer.parseInt(sign.substring(firstEq + 1, lastEq))) {
                case -1:
                    dialogSpeaker = scriptActor;
                    break;

                case 0:
                    dialogSpeaker = hero;
                    break;

                default:
                    short slot = actorByScene[value];
                    dialogSpeaker = actors[slot];
                    break;
                }
                break;
            }

            case 2:
                value = 0;
                break;

            // smile=n stores n for setEmotion, and font=n likewise stores the size index n (0, 1
            // or 2).
            case 3:
                value = Integer.parseInt(sign.substring(sign.indexOf("=") + 1));
                break;

            // color accepts hex with or without 0x, so color=0xff0000 and color=ff0000 both give
            // 0xff0000.
            case 4:
                if ((sign = sign.substring(sign.indexOf("=") + 1)).startsWith("0x") || sign.startsWith("0X")) {
                    sign = sign.substring(2);
                }
                value = Integer.parseInt(sign, 16);
                break;

            case 5:
                value = Integer.parseInt(sign.substring(sign.indexOf("=") + 1));
                break;

            case 6:
                value = 0;
                break;

            case 7:
                value = 0;
                break;

            default:
                System.out.println((new StringBuffer()).append("initScriptDialog():no match the dialog text sign = ").append(sign).toString());
                break;
            }
            dialogSigns[base + 1] = tagIndex;
            dialogSigns[base + 2] = value;
            // removed grows by each marker's full length, brackets included.
            removed += end - start + 1;
        }
        dialogStart = 0;
        dialogEnd = dialogText.length();
        dialogTextColor = 0;
        // Type 0 keeps the dialogRects layout chosen by dialogLeft; drawDialogBox sets dialogBox
        // when it draws.
        switch (dialogType) {
        case 0:
            return;

        case 1:
            // Type 1 uses the centred prompt box with white text when the first sign is a prompt
            // tag (6).
            promptMode = dialogSigns[1] == 6;
            if (promptMode) {
                dialogBox = promptBox;
                dialogTextColor = 0xffffff;
                return;
            }
            // A plain type-1 dialog uses the wide box when the speaker is on the left and the
            // narrow box otherwise.
            dialogBox = (dialogLeft ? dialogBoxWide : dialogBoxNarrow);
            return;

        case 2: {
            selectedOption = 1;
            optionCount = 1;
            for (int n = 0; n < dialogSignCount; n++) {
                if (dialogSigns[n * 3 + 1] == 2) {
                    optionCount++;
                }
            }

            optionStarts = new int[optionCount + 1];
            optionStarts[optionCount] = dialogText.length();
            int next = 1;
            for (int n = 0; n < dialogSignCount; n++) {
                if (dialogSigns[n * 3 + 1] == 2) {
                    optionStarts[next++] = dialogSigns[n * 3 + 0];
                }
            }

            optionsStartAtZero = optionStarts[1] != 0;
            // The box is copied so that raising its top does not change optionBox. Each line
            // beyond two moves the box up one font height; in the example above it rises by one
            // line.
            dialogBox = new int[optionBox.length];
            for (int n = 0; n < optionBox.length; n++) {
                dialogBox[n] = optionBox[n];
            }

            if (optionCount > 2) {
                dialogBox[1] = optionBox[1] - UiFonts.fontHeight * ((optionCount - (optionsStartAtZero ? 0 : 1)) - 2);
            }
            break;
        }

        default:
            break;
        }
    }

    /**
     * Drops the text and resets the speaker's emotion to -1, so a face set by a smile marker does
     * not outlive the dialog.
     */
    private static void leaveDialog() {
    	dialogText = null;
        if (dialogSpeaker != null) {
            dialogSpeaker.setEmotion(-1);
            dialogSpeaker = null;
        }
    }

    /**
     * Confirm (action 5) ends the dialog and returns to the script state if the current page
     * reached the end of the text; otherwise it starts the next page at dialogEnd in the colour
     * that was in effect. dialogEnd is set while the previous frame draws, so paging depends on
     * drawDialog having run.
     */
    private static void updateDialog() {
        switch (dialogType) {
        // In a plain type-1 dialog, 19 frames without a confirm act as one, about 1.3 s at 70 ms
        // per frame, so the text pages itself.
        case 1:
            if (!promptMode) {
                if (keyAction == 5) {
                    autoPageTicks = 0;
                } else {
                    autoPageTicks += 1;
                    if (autoPageTicks > 18) {
                        autoPageTicks = 0;
                        keyAction = 5;
                    }
                }
            }
            break;

        // Down (8) and up (2) cycle through options 1 to optionCount - 1. With three lines, down
        // from 2 wraps to 1 and up from 1 wraps to 2.
        case 2:
            if (keyAction == 8) {
                selectedOption++;
                if (selectedOption >= optionCount) {
                    selectedOption = 1;
                }
                keyAction = -1;
            }
            if (keyAction == 2) {
                selectedOption--;
                if (selectedOption <= 0) {
                    selectedOption = optionCount - 1;
                }
                keyAction = -1;
            }
            break;
        }
        if (keyAction == 5) {
            if (dialogEnd == dialogText.length()) {
                setState((byte)7);
            } else {
                dialogStart = dialogEnd;
                dialogEnd = dialogText.length();
                dialogTextColor = dialogLastColor;
            }
            keyAction = -1;
        }
    }


    /**
     * Draws the world, then the dialog. A prompt is a translucent bordered box two text lines
     * high. Other type 0 and 1 dialogs draw the frame, a portrait in rect 0 or rect 2, and the
     * text in rect 1 or rect 3, depending on side. Type 2 draws each option line, filling the
     * selected one and scrolling its text when it is wider than the box.
     */
    private static void drawDialog(Graphics g) {
        drawWorld(g);
        switch (dialogType) {
        case 0:
        case 1:
            if (dialogType == 1 && promptMode) {
                MathUtil.fillAlphaRect(g, dialogBox[0] - 1, dialogBox[1] - 1, promptBox[2] + 2, 2 * UiFonts.fontHeight + 2, -536264124);
                g.setColor(-536264124);
                g.drawRect(dialogBox[0] - 1, dialogBox[1] - 1, promptBox[2] + 2, 2 * UiFonts.fontHeight + 2);
                drawDialogLines(g, 2, -1);
            } else {
                MenuScreens.drawDialogFrame(g, 0);
                if (dialogLeft) {
                    drawPublicFrame(g, dialogFrame, dialogRects[0][1] + dialogRects[0][3] / 2, dialogRects[0][2] + dialogRects[0][4] / 2);
                    drawDialogBox(g, 2, -1, dialogRects[1]);
                } else {
                    drawPublicFrame(g, dialogFrame, dialogRects[2][1] + dialogRects[2][3] / 2, dialogRects[2][2] + dialogRects[2][4] / 2);
                    drawDialogBox(g, 2, -1, dialogRects[3]);
                }
            }
            break;

        case 2: {
            int x = dialogBox[0];
            int y = dialogBox[1];
            int width = dialogBox[2];
            for (int line = optionsStartAtZero ? 0 : 1; line < optionCount; line++) {
                if (selectedOption == line) {
                    g.setColor(0xff0000);
                    g.fillRect(x, y, width, UiFonts.fontHeight);
                    g.setColor(-16711681);
                } else {
                    g.setColor(dialogTextColor);
                }
                String s = dialogText.substring(optionStarts[line], optionStarts[line + 1]);
                if (selectedOption != line || UiFonts.smallFont.stringWidth(s) < width) {
                    g.setClip(x, y, width, UiFonts.fontHeight);
                    g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, 176, 208);
                } else {
                    MathUtil.drawScrollingText(g, s, x, y, width, UiFonts.fontHeight);
                }
                y += UiFonts.fontHeight;
            }

            break;
        }

        default:
            break;
        }
    }

    /**
     * Draws dialogText from dialogStart one character at a time into dialogBox, laid out as x, y,
     * width, height. A line wraps when the next character would pass the right edge or a
     * line-break sign is met. A positive offsetY fills that row as a highlight; the callers here
     * pass -1.
     */
    private static void drawDialogLines(Graphics g, int maxLines, int offsetY) {
        int x = dialogBox[0];
        int y = dialogBox[1];
        int lineCount = 0;
        if (offsetY > 0) {
            g.setColor(0xff0000);
            g.fillRect(x, y + offsetY * UiFonts.fontHeight, dialogBox[2], UiFonts.fontHeight);
        }
        g.setColor(dialogTextColor);
        for (int idx = dialogStart; idx < dialogEnd; idx++) {
            boolean forceNewLine = false;
            int sign = applyDialogSign(g, idx);
            switch (sign) {
            case -1:
                break;
            case 0xffffff:
                forceNewLine = true;
                break;
            default:
                y -= sign;
                break;
            }
            char ch = dialogText.charAt(idx);
            if (forceNewLine || x + g.getFont().charWidth(ch) > dialogBox[0] + dialogBox[2]) {
                lineCount++;
                x = dialogBox[0];
                y += UiFonts.fontHeight;
                // On the wrap that reaches maxLines, dialogEnd becomes this character's index. The
                // loop bound reads dialogEnd, so the loop then stops, and this character starts
                // the next page. With maxLines 2, a page holds two lines.
                if (lineCount >= maxLines) {
                    dialogEnd = idx;
                    continue;
                }
            }
            g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
            x += g.getFont().charWidth(ch);
            // Drawing the final character marks the text as fully shown, which updateDialog reads
            // as the end.
            if (idx == dialogText.length() - 1) {
                dialogEnd = dialogText.length();
            }
        }
        // Kept so the next page starts in the colour this page ended with.
        dialogLastColor = g.getColor();
    }

    /**
     * Same as drawDialogLines, but takes its box from a layout rect read from index 1 as x, y,
     * width, height, and stores that rect in dialogBox.
     */
    private static void drawDialogBox(Graphics g, int maxLines, int offsetY, int[] box) {
        dialogBox = box;
        int x = dialogBox[1];
        int y = dialogBox[2];
        int lineCount = 0;
        if (offsetY > 0) {
            g.setColor(0xff0000);
            g.fillRect(x, y + offsetY * UiFonts.fontHeight, dialogBox[3], UiFonts.fontHeight);
        }
        g.setColor(dialogTextColor);
        for (int idx = dialogStart; idx < dialogEnd; idx++) {
            boolean forceNewLine = false;
            int sign = applyDialogSign(g, idx);
            switch (sign) {
            case -1:
                break;
            case 0xffffff:
                forceNewLine = true;
                break;
            default:
                y -= sign;
                break;
            }
            char ch = dialogText.charAt(idx);
            if (forceNewLine || x + g.getFont().charWidth(ch) > dialogBox[1] + dialogBox[3]) {
                lineCount++;
                x = dialogBox[1];
                y += UiFonts.fontHeight;
                if (lineCount >= maxLines) {
                    dialogEnd = idx;
                    continue;
                }
            }
            g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
            x += g.getFont().charWidth(ch);
            if (idx == dialogText.length() - 1) {
                dialogEnd = dialogText.length();
            }
        }
        dialogLastColor = g.getColor();
    }

    // Returns -1 for no effect, 0xffffff for a line break, otherwise a vertical shift.
    private static int applyDialogSign(Graphics g, int effectiveX) {
        int idx = 0;
        // Only the first sign at this character index takes effect. Tags 0 and 1 have no drawing
        // effect, 3 changes the speaker's emotion, 4 sets the colour for all following characters,
        // 5 switches font, and 6 and 7 do nothing.
        for (int count = 0; count < dialogSignCount; count++, idx += 3) {
            if (effectiveX != dialogSigns[idx + 0]) {
                continue;
            }
            switch (dialogSigns[idx + 1]) {
            case 0:
            case 1:
                return -1;
            case 2:
                return 0xffffff;
            case 3:
                dialogSpeaker.setEmotion(dialogSigns[idx + 2]);
                break;
            case 4:
                g.setColor(dialogSigns[idx + 2]);
                break;
            case 5: {
                int preHeight = g.getFont().getHeight();
                switch (dialogSigns[idx + 2]) {
                case 0:
                    g.setFont(UiFonts.smallFont);
                    break;
                case 1:
                    g.setFont(UiFonts.mediumFont);
                    break;
                case 2:
                    g.setFont(UiFonts.largeFont);
                    break;
                default:
                    break;
                }
                // Returns half the change in font height so the line shifts to fit the new font. A
                // change from a 12-pixel to a 16-pixel font returns 2, and the callers move y up
                // by 2.
                return g.getFont().getHeight() - preHeight >> 1;
            }
            case 6:
            case 7:
                break;
            default:
                System.out.println((new StringBuffer()).append("matchDialogSign():no match the dialog text sign = ").append(dialogSigns[count + 1]).toString());
                break;
            }
            break;
        }
        return -1;
    }


    /**
     * Draws a frame of the animation assigned to type 1 (typeAnims[1]) at x, y. Frame -1 or an
     * animation that is not loaded draws nothing.
     */
    public static final void drawPublicFrame(Graphics g, int frame, int x, int y) {
        if (frame == -1) {
            return;
        }
        byte animIndex;
        if ((animIndex = typeAnims[1]) >= 0 && animIndex <= Actor.animations.length) {
            Animation animation;
            if ((animation = Actor.animations[animIndex]) == null) {
                System.out.println(">>drawPublicFrame(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation");
                return;
            }
            animation.drawFrame(g, frame, 0, x, y, false);
            return;
        }
    }


    /**
     * The cursor starts at the world point in the centre of the current view, so the pan begins
     * from what is on screen.
     */
    private static void enterPan() {
        cursorX = camX + 88;
        cursorY = camY + 104;
    }

    // Moves the cursor toward the target, up to five steps per frame.
    private static void updatePan() {
        int[] dist = new int[8];
        // Each of the five steps moves to whichever of the eight neighbouring pixels has the
        // smallest Manhattan distance to the target, so the cursor moves diagonally until one axis
        // matches, then straight. From (0,0) toward (5,2), two diagonal steps reach (2,2) and
        // three steps along x reach (5,2).
        for (int i = 4; i > -1; i--) {
            dist[0] = Math.abs(targetX - (cursorX - 1)) + Math.abs(targetY - cursorY);
            dist[1] = Math.abs(targetX - (cursorX + 1)) + Math.abs(targetY - cursorY);
            dist[2] = Math.abs(targetX - cursorX) + Math.abs(targetY - (cursorY - 1));
            dist[3] = Math.abs(targetX - cursorX) + Math.abs(targetY - (cursorY + 1));
            dist[4] = Math.abs(targetX - (cursorX - 1)) + Math.abs(targetY - (cursorY - 1));
            dist[5] = Math.abs(targetX - (cursorX - 1)) + Math.abs(targetY - (cursorY + 1));
            dist[6] = Math.abs(targetX - (cursorX + 1)) + Math.abs(targetY - (cursorY + 1));
            dist[7] = Math.abs(targetX - (cursorX + 1)) + Math.abs(targetY - (cursorY - 1));
            int best = 0;
            for (int j = dist.length - 1; j >= 0; j--) {
                if (dist[j] < dist[best]) {
                    best = j;
                }
            }
            switch (best) {
            case 0:
                cursorX -= 1;
                break;

            case 1:
                cursorX += 1;
                break;

            case 2:
                cursorY -= 1;
                break;

            case 3:
                cursorY += 1;
                break;

            case 4:
                cursorX -= 1;
                cursorY -= 1;
                break;

            case 5:
                cursorX -= 1;
                cursorY += 1;
                break;

            case 6:
                cursorX += 1;
                cursorY += 1;
                break;

            case 7:
                cursorX += 1;
                cursorY -= 1;
                break;
            default:
            	break;
            }
        }

        // The camera follows the cursor but stays clamped to the map, so near an edge the view
        // stops while the cursor still reaches the target. Arriving returns to the script state.
        clampCamera(cursorX, cursorY);
        if (Math.abs(cursorX - targetX) + Math.abs(cursorY - targetY) < 1) {
            setState((byte)7);
        }
    }

    private static void drawPan(Graphics g) {
        drawWorld(g);
    }



    private static void resetLoadProgress() {
        loadProgress = 0;
    }

    /**
     * Loads the level set by script command 2, one step per frame, then places the kept hero at
     * the pending tile centre and resumes the script. Unlike enterLevel, this path leaves
     * counters, flags and transition bits unchanged.
     */
    private static void updateSceneEnter() {
        int i = stepLoad();
        if (i >= 100) {
            keyAction = -1;
            hero.setPosition(pendX, pendY);
            hero.setDirection(pendDir);
            followCamera();
            setState((byte)7);
        }
    }

    private static void drawLoadScreen(Graphics g) {
        fillBlack(g);
        drawLoadBar(g);
    }


    /**
     * Level 11 shows the kill total. Level 10 scrolls creditsText up 2 pixels a frame and restarts
     * it from scrollBounds[4], the bottom edge at 208, once the text is 10 pixels past leaving the
     * top. Other levels show a fixed message.
     */
    public static final void drawEnding(Graphics g) {
        fillBlack(g);
        if (currentLevel == 11) {
            MenuScreens.drawMenuStack(g);
            MenuScreens.drawColoredText(g, new StringBuffer().append("共斩杀").append(killCount).append("!").toString(), 88, 104, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
        } else if (currentLevel == 10) {
            MenuScreens.drawMenuStack(g);
            g.setColor(0xffffff);
            int height = MenuScreens.drawWrappedText(g, creditsText, scrollPos, scrollBounds, Graphics.TOP | Graphics.LEFT);
            scrollPos -= 2;
            if (scrollPos < -(height + 10)) {
                scrollPos = (short)scrollBounds[4];
            }
        } else {
            MenuScreens.drawMenuStack(g);
            MenuScreens.drawColoredText(g, "关羽军胜利!", 88, 104, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public static final void updateEnding() {
        if (keyAction == 12 || keyAction == 5) {
            keyAction = -1;
            setState((byte)17);
        }
    }

    public static final void enterEnding() {
    	MenuScreens.pushMenu(23);
        int[][] layout = MenuScreens.getLayout(MenuScreens.fallbackLayout);
        scrollBounds = layout[0];
        // Credits start at the bottom edge, so they scroll in from below.
        scrollPos = (short)scrollBounds[4];
        keyAction = -1;
        // Running hero timers are cut to 1 before hero.update(). Life and power are refilled from
        // stats[4] and stats[6].
        for (int i = 0; i < Hero.timers.length; i++) {
            if (Hero.timers[i] > 0) {
                Hero.timers[i] = 1;
            }
        }

        hero.update();
        hero.setLife(hero.stats[4]);
        hero.setPower(hero.stats[6]);
    }

    public static final void leaveEnding() {
        MenuScreens.popMenu();
    }



    public static final void drawResult(Graphics g) {
        fillBlack(g);
        MenuScreens.drawMenuStack(g);
    }

    /**
     * In mode 0, an even level from 2 to 10 sets clearedFlags[level / 2 - 1], and progress is
     * written every time. Level 10 then returns to the menu, and any other level opens the save
     * menu for the next stage. Mode 1 returns to the menu after those even levels and otherwise
     * opens menu 11 for the next stage. Mode 2 always returns to the menu with menu 22.
     */
    public static final void updateResultMenu() {
        if (keyAction == 12 || keyAction == 5) {
            if (gameMode == 0) {
                switch (currentLevel) {
                case 2:
                    clearedFlags[0] = true;
                    break;

                case 4:
                    clearedFlags[1] = true;
                    break;

                case 6:
                    clearedFlags[2] = true;
                    break;

                case 8:
                    clearedFlags[3] = true;
                    break;

                case 10:
                    clearedFlags[4] = true;
                    break;
                }
                saveChapterProgress();
                if (currentLevel == 10) {
                    setState((byte)2);
                } else {
                    MenuScreens.stageIndex = currentLevel + 1;
                    setState((byte)18);
                }
            } else if (gameMode == 1) {
                if (currentLevel == 2 || currentLevel == 4 || currentLevel == 6 || currentLevel == 8 || currentLevel == 10) {
                    // setState(2) first pops the result menu and runs enterMenu, which pushes menu
                    // 0; popping that before pushing 3 leaves menu 3 on top.
                    setState((byte)2);
                    MenuScreens.popMenu();
                    MenuScreens.pushMenu(3);
                } else {
                    MenuScreens.stageIndex = currentLevel + 1;
                    // The state stays 17 here: the result menu 21 is replaced by menu 11, which is
                    // applied at once.
                    MenuScreens.popMenu();
                    MenuScreens.pushMenu(11);
                    MenuScreens.applyPendingMenu();
                }
            } else if (gameMode == 2) {
                setState((byte)2);
                MenuScreens.popMenu();
                MenuScreens.pushMenu(22);
            }
            keyAction = -1;
        }
    }



    public static final void enterResult() {
        MenuScreens.pushMenu(21);
    }

    public static final void leaveResult() {
        MenuScreens.popMenu();
    }

    public static final void drawSaveMenu(Graphics g) {
        fillBlack(g);
        MenuScreens.drawMenuStack(g);
    }

    public static final void updateSaveMenu() {
        MenuScreens.applyPendingMenu();
    }



    /**
     * Summaries are refreshed before menu 7 is pushed, so the menu shows the current save slots.
     */
    public static final void enterSaveMenu() {
        refreshSaveFlags();
        MenuScreens.pushMenu(7);
        MenuScreens.savingMode = true;
    }

    public static final void leaveSaveMenu() {
        MenuScreens.popMenu();
    }


    /**
     * Mode 8 fades to black starting from alpha 0; mode 16 fades in starting from 255. The mode
     * value is also the transition bit drawWorld acts on.
     */
    private static void setFade(int mode, int step) {
        fadeStep = step;
        fadeAlpha = mode == 8 ? 0 : 0xff;
        transitionFlags |= mode;
    }

    /**
     * While any actor is still moving (from command 1), the script waits, and the world advances
     * with only flag-128 actors updating. After that, a pending wait counts down one frame per
     * call. Otherwise runCommands runs, and when it finishes the script's actor is released and
     * the state in returnState resumes.
     */
    private static void updateScript() {
        if (Actor.movingCount > 0) {
            spawnFromScene();
            updateActors();
            followCamera();
            TileMap.scrollTo(camX, camY, false);
            rebuildGrid();
            return;
        }
        if (waitTicks <= 0) {
            if (runCommands()) {
                scriptActor.inScript = false;
                scriptActor = null;
                scriptBytes = null;
                setState(returnState);
            }
        } else if (waitTicks > 0) {
            waitTicks--;
        }
    }


    /**
     * Updates only actors and heroes with flag 128, which lets scripted moves play out while the
     * rest of the world stays still.
     */
    private static void updateActors() {
        for (short slot = headSlot; slot >= 0; slot = nextInWalk) {
            nextInWalk = nextSlot[slot];
            Actor actor = actors[slot];
            if (actor.hasFlag(128)) {
                actor.handleState();
                actor.update();
            }
        }

        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i] != null && heroes[i].hasFlag(128)) {
                heroes[i].handleState();
                heroes[i].update();
            }
        }

    }

    private static void drawScript(Graphics g) {
        drawWorld(g);
    }

    public static final void bindScripts(Actor actor) {
        short scriptSet;
        // attrs[5] selects a script set: -1 means none, values below sharedCount use the shared
        // sets, and larger values use level set attrs[5] - sharedCount. The conditions tables hold
        // condition bytes and the scripts tables hold the matching script bytes.
        if ((scriptSet = actor.attrs[5]) > -1) {
            if (scriptSet < sharedCount) {
                actor.conditions = sharedConditions[scriptSet];
                actor.scripts = sharedScripts[scriptSet];
            } else {
                actor.conditions = levelConditions[scriptSet - sharedCount];
                actor.scripts = levelScripts[scriptSet - sharedCount];
            }
        }
    }

    /**
     * Scans condition entries from scriptIndex, so after a match the next call starts at the
     * following entry. Byte 0 of each entry is a trigger: 0 needs the hero near, 1 needs the hero
     * near plus confirm, 2 needs the actor's animation at its last tick, and any other value needs
     * nothing. The tests from byte 1 onward must then all pass before the matching script starts.
     */
    public static final void runScript(Actor actor) {
        for (int i = actor.scriptIndex; i < actor.conditions.length; i++) {
            actor.condition = actor.conditions[i];
            switch (actor.condition[0]) {
            case 0:
                if (!isNear(actor)) {
                    continue;
                }
                break;

            case 1:
                if (!isNear(actor) || !checkKey(5)) {
                    continue;
                }
                break;

            case 2: {
                if (!actor.hasFlag(16)) {
                    continue;
                }
                Animation animation = Actor.animations[actor.attrs[6]];
                short anim = actor.attrs[7];
                // counters[0] is the current frame and counters[1] the tick within it; bits 10 to
                // 14 of a frame word give that frame's length in ticks. The trigger holds on the
                // last frame once the next tick would reach that length.
                if (actor.counters[0] + 1 < animation.frameCounts[anim] || actor.counters[1] + 1 < (animation.frameData[animation.actionStarts[anim] + (actor.counters[0] << 1)] >> 10 & 0x1f)) {
                    continue;
                }
                break;
            }

            default:
                break;
            }
            actor.condPos = 1;
            if (evalCondition(actor)) {
                // The next scan resumes after this entry and wraps: with three entries and a match
                // at index 2, scriptIndex becomes 0. A scan with no match also resets it to 0.
                actor.scriptIndex = (short)((i + 1) % actor.conditions.length);
                actor.inScript = true;
                startScript(actor, actor.scripts[i]);
                return;
            }
        }

        actor.scriptIndex = 0;
    }


    /**
     * condition[1] is the test count. The tests are ANDed, and evaluation stops at the first
     * failure. Types 4, 5 and 7 compare a flag, the actor's own stat or a counter using
     * compareValue, and an actor without stats fails type 5. Type 8 matches the chosen dialog
     * option.
     */
    private static boolean evalCondition(Actor actor) {
        boolean passed = true;
        int count = 0;
        int testCount = actor.condition[actor.condPos++];
        while (passed && count < testCount) {
            count++;
            byte testType;
            switch (testType = actor.condition[actor.condPos++]) {
            case 4: {
                int index = readArg(actor, testType, 0);
                int op = readArg(actor, testType, 1);
                int val = readArg(actor, testType, 2);
                passed = compareValue(flags[index], op, val);
                continue;
            }

            case 5: {
                if (actor.stats == null) {
                    passed = false;
                    continue;
                }
                int index = readArg(actor, testType, 0);
                int op = readArg(actor, testType, 1);
                int val = readArg(actor, testType, 2);
                passed = compareValue(actor.stats[index], op, val);
                continue;
            }

            case 7: {
                int index = readArg(actor, testType, 0);
                int op = readArg(actor, testType, 1);
                int val = readArg(actor, testType, 2);
                passed = compareValue(counters[index], op, val);
                continue;
            }

            case 8: {
                int option = readArg(actor, testType, 0);
                passed = selectedOption == option;
                // Reading the answer resets selectedOption to -1, so only the first type-8 test
                // that runs sees the choice.
                selectedOption = -1;
                continue;
            }

            case 9: {
                readArg(actor, testType, 0);
                passed = compareValue(0, readArg(actor, testType, 1), readArg(actor, testType, 2));
                continue;
            }

            default:
                continue;
            }
        }
        return passed;
    }

    /**
     * Reads the argument at condPos with the width listed for this test type and moves past it. A
     * type-4 test thus takes 2 + 1 + 2 = 5 bytes for index, operator and value.
     */
    private static int readArg(Actor actor, int testType, int argIndex) {
        byte size = condArgSizes[testType][argIndex];
        int value = MathUtil.readValue(actor.condition, actor.condPos, size);
        actor.condPos += size;
        return value;
    }

    /**
     * Types with typeFlags 0x10 count as near when the hero's position lies inside the actor's
     * bounds. Other types count as near when the Manhattan distance between positions is under two
     * tile widths, for example under 32 with 16-pixel tiles.
     */
    public static final boolean isNear(Actor actor) {
        if ((typeFlags[actor.attrs[0]] & 0x10) == 0x10) {
            short bounds[] = actor.getBounds();
            return MathUtil.pointInRect(hero.attrs[8], hero.attrs[9], bounds[0], bounds[1], bounds[2], bounds[3]);
        }
        return Math.abs(actor.attrs[8] - hero.attrs[8]) + Math.abs(actor.attrs[9] - hero.attrs[9]) < TileMap.tileWidth << 1;
    }

    private static boolean checkKey(int i) {
        return keyAction == i;
    }

    /**
     * Operator codes: 0 is >, 1 is >=, 2 is ==, 3 is <=, 4 is <, and 5 is !=; any other code gives
     * false. Example: value 3 with code 1 and threshold 3 passes.
     */
    private static boolean compareValue(int value, int condType, int threshold) {
        switch (condType) {
        case 0:
            if (value > threshold) {
                return true;
            }
            break;

        case 1:
            if (value >= threshold) {
                return true;
            }
            break;

        case 2:
            if (value == threshold) {
                return true;
            }
            break;

        case 3:
            if (value <= threshold) {
                return true;
            }
            break;

        case 4:
            if (value < threshold) {
                return true;
            }
            break;

        case 5:
            if (value != threshold) {
                return true;
            }
            break;
        }
        return false;
    }

    /**
     * Records the calling state for the return, reads the command count from byte 0, and switches
     * to state 7; the commands begin on the next updateScript call. returnState is taken before
     * setState, so it holds the caller's state.
     */
    public static final void startScript(Actor actor, byte script[]) {
        returnState = state;
        scriptActor = actor;
        scriptBytes = script;
        scriptCmd = 0;
        scriptPos = 0;
        scriptLen = scriptBytes[scriptPos++];
        setState((byte)7);
    }

    // Runs script commands; returns true when the script has finished.
    private static boolean runCommands() {
        while (scriptCmd < scriptLen) {
            scriptCmd++;
            byte cmdType;
            switch (cmdType = scriptBytes[scriptPos++]) {
            // Command 0 sets an action on the hero (target 0) or on the script's actor. The third
            // argument is read only to step past it.
            case 0: {
                int target = readCmdArg(cmdType, 0);
                int actionId = readCmdArg(cmdType, 1);
                readCmdArg(cmdType, 2);
                switch (target) {
                case 0:
                    hero.setAction((short)actionId);
                    break;

                default:
                    scriptActor.setAction((short)actionId);
                    break;
                }
                break;
            }

            // Command 1 moves a scene entry's actor to the centre of a tile; for example, tile (3,
            // 2) with 16-pixel tiles gives (56, 40). A scene entry whose type has flag 0x20 moves
            // the hero instead, and an entry with no live actor is skipped.
            case 1: {
                int sceneIndex = readCmdArg(cmdType, 0);
                int tileX = readCmdArg(cmdType, 1);
                int tileY = readCmdArg(cmdType, 2);
                int speed = readCmdArg(cmdType, 3);
                int x = tileX * TileMap.tileWidth + (TileMap.tileWidth >> 1);
                int y = tileY * TileMap.tileHeight + (TileMap.tileHeight >> 1);
                if ((typeFlags[Actor.sceneData[sceneIndex][0]] & 0x20) == 0x20) {
                    hero.moveTo((short)x, (short)y, (short)speed, true);
                } else {
                    short slot;
                    if ((slot = actorByScene[sceneIndex]) < 0) {
                        break;
                    }
                    actors[slot].moveTo((short)x, (short)y, (short)speed, true);
                }
                // consecutive move commands run together
                if (scriptCmd < scriptLen && scriptBytes[scriptPos] == 1) {
                    break;
                }
                // After the last move in a run the script yields. updateScript holds it until no
                // actor is moving, so all the moves finish before the next command.
                return false;
            }

            // Command 2 changes level without enterLevel. State 10 loads currentLevel and places
            // the hero at the pending tile centre, then the script resumes after this command.
            case 2: {
                prevLevel = currentLevel;
                currentLevel = readCmdArg(cmdType, 0);
                int tileX = readCmdArg(cmdType, 1);
                int tileY = readCmdArg(cmdType, 2);
                pendDir = (short)readCmdArg(cmdType, 3);
                pendX = (short)(tileX * TileMap.tileWidth + (TileMap.tileWidth >> 1));
                pendY = (short)(tileY * TileMap.tileHeight + (TileMap.tileHeight >> 1));
                setState((byte)10);
                return false;
            }

            // Command 3 reads its two coordinates as a mode. Both positive places an actor at that
            // tile and clears its flag 4. Both negative pans to tile (-x, -y). (0, -1) pans to an
            // actor, (0, 0) stops camera following, and (-1, 0) follows an actor. In the two actor
            // modes, scene index 0 means the hero. Any other pair does nothing.
            case 3: {
                int sceneIndex = readCmdArg(cmdType, 0);
                int tileX = readCmdArg(cmdType, 1);
                int tileY = readCmdArg(cmdType, 2);
                int dir = readCmdArg(cmdType, 3);
                if (tileX > 0 && tileY > 0) {
                    int x = tileX * TileMap.tileWidth + (TileMap.tileWidth >> 1);
                    int y = tileY * TileMap.tileHeight + (TileMap.tileHeight >> 1);
                    short slot;
                    if ((slot = actorByScene[sceneIndex]) < 0) {
                        break;
                    }
                    actors[slot].clearFlag(4);
                    actors[slot].setPosition((short)x, (short)y);
                    actors[slot].setDirection((short)dir);
                    break;
                }
                if (tileX < 0 && tileY < 0) {
                    targetX = (-tileX) * TileMap.tileWidth + (TileMap.tileWidth >> 1);
                    targetY = (-tileY) * TileMap.tileHeight + (TileMap.tileHeight >> 1);
                    setState((byte)11);
                    return false;
                }
                if (tileX == 0 && tileY == -1) {
                    Actor actor;
                    if (sceneIndex == 0) {
                        actor = hero;
                    } else
                    {
                    	short slot;
                        if ((slot = actorByScene[sceneIndex]) < 0) {
                            break;
                        }
                        actor = actors[slot];
                    }
                    targetX = actor.attrs[8];
                    targetY = actor.attrs[9];
                    setState((byte)11);
                    return false;
                }
                if (tileX == 0 && tileY == 0) {
                    setFollow(null);
                    break;
                }
                if (tileX == -1 && tileY == 0) {
                    Actor actor;
                    if (sceneIndex == 0) {
                        actor = hero;
                    } else
                    {
                    	short slot;
                        if ((slot = actorByScene[sceneIndex]) < 0) {
                            break;
                        }
                        actor = actors[slot];
                    }
                    setFollow(actor);
                }
                break;
            }

            // Command 4 sets flag 4 on an actor, which makes updateSprites and rebuildGrid skip
            // it; command 3's placement clears the flag again.
            case 4: {
                int sceneIndex = readCmdArg(cmdType, 0);
                short slot;
                if ((slot = actorByScene[sceneIndex]) < 0) {
                    break;
                }
                actors[slot].setFlag(4);
                break;
            }

            case 5: {
                int sceneIndex = readCmdArg(cmdType, 0);
                int variant = readCmdArg(cmdType, 1);
                int slot = actorByScene[sceneIndex];
                if ((typeFlags[Actor.sceneData[sceneIndex][0]] & 0x20) != 0x20) {
                    if (slot < 0) {
                        break;
                    } else {
                        actors[slot].setVariant((short)variant);
                        break;
                    }
                } else {
                    hero.setVariant((short)variant);
                    break;
                }
            }

            // Command 6 writes a stat on the hero for target 0, otherwise on the script's actor.
            case 6: {
                int index = readCmdArg(cmdType, 0);
                int value = readCmdArg(cmdType, 1);
                int target = readCmdArg(cmdType, 2);
                switch (target) {
                case 0:
                    hero.stats[index] = (short)value;
                    break;

                default:
                    scriptActor.stats[index] = (short)value;
                    break;
                }
                break;
            }

            // Command 10 opens a dialog of the given type showing text line dialogLine. The dialog
            // returns to state 7, and the script continues with the next command.
            case 10:
                dialogType = (short)readCmdArg(cmdType, 0);
                dialogLine = (short)readCmdArg(cmdType, 1);
                setState((byte)8);
                return false;

            // Commands 11 and 12 set one tile on a map layer, or clear it to -1.
            case 11: {
                int tileX = readCmdArg(cmdType, 0);
                int tileY = readCmdArg(cmdType, 1);
                int layer = readCmdArg(cmdType, 2);
                int value = readCmdArg(cmdType, 3);
                TileMap.setTile((byte)layer, tileX, tileY, (byte)value);
                break;
            }

            case 12: {
                int tileX = readCmdArg(cmdType, 0);
                int tileY = readCmdArg(cmdType, 1);
                int layer = readCmdArg(cmdType, 2);
                TileMap.setTile((byte)layer, tileX, tileY, (byte)-1);
                break;
            }

            case 13:
                System.out.println("\tNo implement!");
                break;

            // Command 14: values 12 to 15 start curtain or fade effects and the script continues,
            // while 16 switches to the ending state and yields. Any other value ends the script
            // and becomes the state updateScript returns to; for example, 4 returns to play.
            case 14: {
                byte effect = (byte)readCmdArg(cmdType, 0);
                switch (effect) {
                case 12:
                    transitionFlags |= 0x2;
                    break;

                case 13:
                    transitionFlags |= 0x4;
                    break;

                case 14:
                    setFade(8, 15);
                    break;

                case 15:
                    setFade(16, 15);
                    break;

                case 16:
                    setState(effect);
                    return false;

                default:
                    returnState = effect;
                    return true;
                }
                break;
            }

            case 15: {
                int index = readCmdArg(cmdType, 0);
                int value = readCmdArg(cmdType, 1);
                flags[index] = (short)value;
                break;
            }

            // Command 16 sets a counter. Writing the waitSlot counter also pauses the script for
            // that many frames.
            case 16: {
                int index = readCmdArg(cmdType, 0);
                int value = readCmdArg(cmdType, 1);
                counters[index] = (short)value;
                if (index == waitSlot) {
                    waitTicks = value;
                    return false;
                }
                break;
            }

            default:
                break;
            }
        }
        return true;
    }

    /**
     * Like readArg, but reads from the script cursor using cmdArgSizes; command 1 thus reads 2 + 2
     * + 2 + 1 = 7 bytes.
     */
    private static int readCmdArg(int cmdType, int argIndex) {
        byte size = cmdArgSizes[cmdType][argIndex];
        int i = MathUtil.readValue(scriptBytes, scriptPos, size);
        scriptPos += size;
        return i;
    }


    /**
     * config.bin holds, in order: a level count, level offsets (one more than the count), an
     * animation count, one long animation mask per level, a type count, then three bytes per type
     * for typeAnims, typeGroups and typeFlags. Actor.animations is sized here, so every later load
     * depends on this method having run. A read failure is printed and leaves the tables partly
     * filled.
     */
    private static void loadConfig() {
        try {
            DataInputStream datainputstream = new DataInputStream("".getClass().getResourceAsStream("/res/config.bin"));
            levelCount = datainputstream.readByte();
            levelOffsets = new int[levelCount + 1];
            for (int i = 0; i < levelOffsets.length; i++) {
                levelOffsets[i] = datainputstream.readInt();
            }

            animCount = datainputstream.readByte();
            Actor.animations = new Animation[animCount];
            levelMasks = new long[levelCount];
            for (int j = 0; j < levelCount; j++) {
                levelMasks[j] = datainputstream.readLong();
            }

            typeCount = datainputstream.readByte();
            typeAnims = new byte[typeCount];
            typeGroups = new byte[typeCount];
            typeFlags = new byte[typeCount];
            for (int k = 0; k < typeCount; k++) {
                typeAnims[k] = datainputstream.readByte();
                typeGroups[k] = datainputstream.readByte();
                typeFlags[k] = datainputstream.readByte();
            }

            datainputstream.close();
        } catch(Exception exception) {
            exception.printStackTrace();
        }
    }


    /**
     * Does one step per call, so a load spans six frames: switchLevel (10), tile map (20),
     * animations (40), scripts (60), scenes (70), then 100. The order matters: old data is
     * released before new data is read, and loadScenes needs the map size for its visibility
     * masks. Calls after that keep returning 100.
     */
    private static int stepLoad() {
        if (loadProgress < 10) {
            switchLevel(currentLevel, prevLevel);
            loadProgress = 10;
        } else if (loadProgress < 20) {
            TileMap.loadLevel(currentLevel);
            loadProgress = 20;
        } else if (loadProgress < 40) {
            loadAnimations(currentLevel, prevLevel);
            loadProgress = 40;
        } else if (loadProgress < 60) {
            loadScript(currentLevel);
            loadProgress = 60;
        } else if (loadProgress < 70) {
            loadScenes(currentLevel);
            loadProgress = 70;
        } else if (loadProgress < 80) {
            loadProgress = 100;
        } else if (loadProgress < 100) {
            loadProgress++;
        } else {
            loadProgress = 100;
        }
        return loadProgress;
    }


    /**
     * scenes.bin is entered at levelOffsets[level]. A short and an int are read and discarded,
     * then a scene count and count + 1 offsets give each entry's size in bytes, read as size / 2
     * shorts; offsets 0 and 48 give an entry of 24 shorts. Fields used elsewhere include 0 type, 2
     * flags, 8 and 9 position, 14 direction, and 23, an index spawnFromScene checks.
     */
    private static void loadScenes(int level) {
        try {

            DataInputStream datainputstream = new DataInputStream("".getClass().getResourceAsStream("/res/scenes.bin"));
            datainputstream.skip(levelOffsets[level]);
            datainputstream.readShort();
            datainputstream.readInt();
            sceneCount = datainputstream.readShort();
            int[] offsets = new int[sceneCount + 1];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = datainputstream.readInt();
            }

            Actor.sceneData = new short[sceneCount][];
            for (int j = 0; j < Actor.sceneData.length; j++) {
                Actor.sceneData[j] = new short[(offsets[j + 1] - offsets[j]) >> 1];
                for (int k = 0; k < Actor.sceneData[j].length; k++) {
                    Actor.sceneData[j][k] = datainputstream.readShort();
                }

            }

            datainputstream.close();
        } catch(Exception exception) {
            exception.printStackTrace();
        }
        // The per-entry tables are built even when reading failed, sized by sceneCount.
        actorByScene = new short[sceneCount];
        for (int i = sceneCount - 1; i >= 0; i--) {
            actorByScene[i] = -1;
        }

        Actor.sceneCache = new short[sceneCount][];
        sceneMask = new long[sceneCount];
        for (int i = sceneCount - 1; i >= 0; i--) {
            sceneMask[i] = computeVisibleMask(Actor.sceneBounds(i));
        }

    }


    // Releases the animations used by the previous level that the new level does not use.
    private static void switchLevel(int level, int previousLevel) {
        TileMap.reset();
        // Example: a previous mask 0110 and a new mask 0011 differ in 0101. Of those bits, 0100
        // was in use before, so only animation 2 is released, and animation 1, used by both
        // levels, stays loaded. With no previous level, nothing is released.
        long changedMask = (previousLevel == -1 ? 0L : levelMasks[previousLevel]) ^ levelMasks[level];
        long releaseMask = changedMask & (previousLevel == -1 ? 0L : levelMasks[previousLevel]);
        for (int i = 0; i < animCount && releaseMask != 0L; i++) {
            if ((releaseMask & (1L << i)) != 0L) {
                Actor.animations[i].release();
                releaseMask &= ~(1L << i);
            }
        }
        sharedConditions = null;
        sharedScripts = null;
        levelConditions = null;
        levelScripts = null;
        sharedTexts = null;
        levelTexts = null;
        Actor.sceneData = null;
        Actor.sceneCache = null;
        resetActors();
        resumeSlot = -1;
        elapsedTicks = 0;
        killCount = 0;
        System.gc();
    }


    private static void loadAnimations(int level, int previousLevel) {
        // With the same masks, 0101 & 0011 = 0001 loads only animation 0. animation.bin starts
        // with an entry count and offsets, then entries are read in order and unneeded ones are
        // skipped by their size, so each Animation.load must leave the stream at the start of the
        // next entry.
        long changedMask = (previousLevel == -1 ? 0L : levelMasks[previousLevel]) ^ levelMasks[level];
        long loadMask = changedMask & levelMasks[level];
        if (loadMask != 0L) {
            try {
                DataInputStream datainputstream = new DataInputStream("".getClass().getResourceAsStream("/res/animation.bin"));
                int[] offsets = new int[datainputstream.readShort() + 1];
                for (int i = 0; i < offsets.length; i++) {
                    offsets[i] = datainputstream.readInt();
                }

                for (int j = 0; j < animCount; j++) {
                    if ((loadMask & (1L << j)) != 0L) {
                        Actor.animations[j] = Animation.load(datainputstream);
                    } else
                    {
                        datainputstream.skip(offsets[j + 1] - offsets[j]);
                    }
                }

                datainputstream.close();
            } catch(Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    public static final void loadScript(int level) {
        try {
            DataInputStream datainputstream = new DataInputStream("".getClass().getResourceAsStream("/res/script.bin"));
            // Entry 0 of each table in script.bin holds the shared sets, so level n is entry n +
            // 1. The script table is read before the text table, matching their order in the
            // file.
            level++;
            readScriptTable(datainputstream, level);
            readTextTable(datainputstream, level);
            datainputstream.close();
        } catch(Exception exception) {
            exception.printStackTrace();
        }
    }


    private static void readTextTable(DataInputStream datainputstream, int level) throws Exception {
        // Same layout and skipping as readScriptTable, with UTF strings instead of byte chunks.
        boolean sharedLoaded = sharedTexts != null;
        short count = datainputstream.readShort();
        int offsets[] = new int[count + 1];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = datainputstream.readInt();
        }

        if (sharedLoaded) {
            datainputstream.skip(offsets[level]);
            short n = datainputstream.readShort();
            levelTexts = new String[n];
            for (int i = 0; i < n; i++) {
                levelTexts[i] = datainputstream.readUTF();
            }

        } else
        {
            short n = datainputstream.readShort();
            sharedTexts = new String[n];
            for (int i = 0; i < n; i++) {
                sharedTexts[i] = datainputstream.readUTF();
            }

            datainputstream.skip(offsets[level] - offsets[1]);
            short n2 = datainputstream.readShort();
            levelTexts = new String[n2];
            for (int i = 0; i < n2; i++) {
                levelTexts[i] = datainputstream.readUTF();
            }

        }
        datainputstream.skip(offsets[count] - offsets[level + 1]);
    }


    private static void readScriptTable(DataInputStream datainputstream, int level) throws Exception {
        // The shared entry 0 is read only when no shared sets are loaded; releaseLevel clears
        // them. Offsets are relative to the table's data, so after reading entry 0 the stream sits
        // at offsets[1].
        boolean sharedLoaded = sharedConditions != null;
        short count = datainputstream.readShort();
        int offsets[] = new int[count + 1];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = datainputstream.readInt();
        }

        if (sharedLoaded) {
            datainputstream.skip(offsets[level]);
            readScriptSets(datainputstream, level, false);
        } else
        {
            readScriptSets(datainputstream, 0, true);
            datainputstream.skip(offsets[level] - offsets[1]);
            readScriptSets(datainputstream, level, false);
        }
        // Skips the rest of this table so readTextTable, called next, starts at its header.
        // Example: with count 5 and level entry 3, reading ends at offsets[4], and the skip covers
        // offsets[5] - offsets[4].
        datainputstream.skip(offsets[count] - offsets[level + 1]);
    }



    /**
     * Reads a count of sets, then that many sets. Only the shared call (entry 0) sets sharedCount,
     * which bindScripts and enterDialog use to split indexes.
     */
    private static void readScriptSets(DataInputStream datainputstream, int level, boolean shared) throws Exception {
        int count = datainputstream.readShort();
        byte[][][] conditions = new byte[count][][];
        byte[][][] scripts = new byte[count][][];
        for (int i = 0; i < count; i++) {
            readScriptSet(datainputstream);
            conditions[i] = tmpConditions;
            scripts[i] = tmpScripts;
            tmpConditions = null;
            tmpScripts = null;
        }

        if (shared) {
            sharedConditions = conditions;
            sharedScripts = scripts;
            sharedCount = (short)sharedConditions.length;

        } else
        {
            levelConditions = conditions;
            levelScripts = scripts;
        }
    }


    private static void readScriptSet(DataInputStream datainputstream) throws Exception {
        // A script set holds its condition chunks followed by the same number of script chunks.
        int count = datainputstream.readShort();
        tmpConditions = new byte[count][];
        tmpScripts = new byte[count][];
        for (int i = 0; i < count; i++) {
            tmpConditions[i] = readChunkPad(datainputstream);
        }

        for (int i = 0; i < count; i++) {
            tmpScripts[i] = readChunk(datainputstream);
        }

    }


    /**
     * Allocates and reads one byte more than the stored length.
     */
    private static byte[] readChunk(DataInputStream datainputstream) throws Exception {
        int length = datainputstream.readInt();

        byte chunk[] = new byte[length + 1];
        datainputstream.read(chunk);
        return chunk;
    }


    /**
     * Allocates and reads two bytes more than the stored length.
     */
    private static byte[] readChunkPad(DataInputStream datainputstream) throws Exception {
        int length = datainputstream.readInt();

        byte chunk[] = new byte[length + 2];
        datainputstream.read(chunk);
        return chunk;
    }

    /**
     * The actor walk is skipped while the hero has attrs[2] bit 0x2000, the same bit that makes
     * drawWorld show only the hero; heroes still update. Actors with flag 4 are skipped. When an
     * update starts a script, the walk stops, heroes are not updated that frame, and the next play
     * frame restarts the walk at that same slot. After the heroes run, flag 32 on the hero sets
     * bit 0x20 and switches to defeat.
     */
    private static void updateSprites() {
        if (hero == null || (hero.attrs[2] & 0x2000) != 0x2000) {
            EffectFactory.update();
            int i;
            if (resumeSlot >= 0) {
                i = resumeSlot;
            } else {
                i = headSlot;
            }
            for (; i >= 0; i = nextInWalk) {
                nextInWalk = nextSlot[i];
                Actor actor = actors[i];
                if (!actor.hasFlag(4)) {
                    actor.handleState();
                    actor.update();
                    // an actor started a script; resume from here afterwards
                    if (7 == state) {
                        resumeSlot = i;
                        return;
                    }
                }
            }

            resumeSlot = -1;
        }
        for (int j = 0; j < heroes.length; j++) {
            if (!heroes[j].hasFlag(4)) {
                heroes[j].handleState();
                heroes[j].update();
            }
        }

        if (hero.hasFlag(32)) {
            transitionFlags |= 0x20;
            setState((byte)5);
        }
    }


    private static void followCamera() {
        if (followActor != null) {
            clampCamera(followActor.attrs[8], followActor.attrs[9]);
        }
    }

    private static void setFollow(Actor actor) {
        followActor = actor;
    }

    /**
     * Clamps the view centre so the 176 by 208 view stays on the map, then derives the top-left.
     * Example: on a 400-pixel-wide map, x is held to 88 to 312, so camX stays within 0 to 224. A
     * map no larger than 88 pixels on an axis is centred on its midpoint.
     */
    private static void clampCamera(int x, int y) {
        if (y < 104) {
            y = 104;
        } else
        if (y > TileMap.mapHeight - 104) {
            y = TileMap.mapHeight - 104;
        }
        if (x < 88) {
            x = 88;
        } else
        if (x > TileMap.mapWidth - 88) {
            x = TileMap.mapWidth - 88;
        }
        if (TileMap.mapWidth <= 88) {
            x = TileMap.mapWidth >> 1;
        }
        if (TileMap.mapHeight <= 88) {
            y = TileMap.mapHeight >> 1;
        }
        camX = x - 88;
        camY = y - 104;
        viewRect[0] = (short)camX;
        viewRect[1] = (short)camY;
        viewRect[2] = (short)(camX + 176);
        viewRect[3] = (short)(camY + 208);
    }


    /**
     * Builds the free list 0, 1, ..., 119 and empties the live list. Actors are nulled without
     * calling dispose.
     */
    private static void resetActors() {
        actorCount = 0;
        for (int i = 0; i < 120; i++) {
            nextSlot[i] = (short)(i + 1);
            prevSlot[i] = (short)(i - 1);
            actors[i] = null;
        }

        nextSlot[119] = -1;
        prevSlot[0] = -1;
        headSlot = -1;
        freeSlot = 0;
    }

    /**
     * Takes the head of the free list and pushes it onto the head of the live list. Example after
     * resetActors: the first spawn takes slot 0 (freeSlot becomes 1, headSlot 0), and the second
     * takes slot 1, which then heads the live list. Returns null when no slot is free or
     * Actor.create returns null, leaving both lists unchanged.
     */
    private static Actor spawnActor(short sceneIndex, boolean flag) {
        short slot;
        if ((slot = freeSlot) < 0) {
            return null;
        }

        Actor actor;
        if ((actor = Actor.create(sceneIndex)) != null) {
            actorCount++;
            actors[slot] = actor;
            actor.init(slot, sceneIndex);
            if (sceneIndex >= 0) {
                actorByScene[sceneIndex] = slot;
            }
            freeSlot = nextSlot[slot];
            if (freeSlot >= 0) {
                prevSlot[freeSlot] = -1;
            }
            nextSlot[slot] = headSlot;
            if (headSlot >= 0) {
                prevSlot[headSlot] = slot;
            }
            headSlot = slot;
            return actors[slot];
        }
        return null;
    }

    /**
     * Unlinks the actor only when dispose returns true; otherwise it stays live. The freed slot
     * goes to the head of the free list, so the next spawn reuses it, and its scene entry becomes
     * available to spawnFromScene again.
     */
    public static final void freeActor(int slot) {
        short sceneIndex = actors[slot].attrs[1];
        if (actors[slot].dispose()) {
            if (sceneIndex >= 0) {
                actorByScene[sceneIndex] = -1;
            }
            if (prevSlot[slot] >= 0) {
                nextSlot[prevSlot[slot]] = nextSlot[slot];
            } else {
                headSlot = nextSlot[slot];
            }
            if (nextSlot[slot] >= 0) {
                prevSlot[nextSlot[slot]] = prevSlot[slot];
            }
            prevSlot[slot] = -1;
            nextSlot[slot] = freeSlot;
            if (freeSlot >= 0) {
                prevSlot[freeSlot] = (short)slot;
            }
            freeSlot = (short) slot;
            actorCount--;
            actors[slot] = null;
        }
    }

    /**
     * Entries with flag bit 1 never spawn. Entries without 0x20 spawn whenever they have no live
     * actor. An entry with 0x20 respawns only when spawning is enabled, its type allows it (0x2),
     * the entry at field 23 exists and lacks 0x20 itself, and stateTicks is a multiple of 285,
     * about 20 seconds at 70 ms; it then loses 0x20 and 0x40 and spawns.
     */
    private static void spawnFromScene() {
        for (int i = sceneCount - 1; i >= 0; i--) {
            if ((Actor.sceneData[i][2] & 1) == 1) {
                continue;
            }
            // respawn a removed actor every 285 ticks when its spawner still exists
            if ((Actor.sceneData[i][2] & 0x20) == 0x20) {
                if (!spawnEnabled || (typeFlags[Actor.sceneData[i][0]] & 0x2) != 0x2 || Actor.sceneData[i][23] < 0 || (Actor.sceneData[ Actor.sceneData[i][23]][2] & 0x20) == 0x20 || stateTicks % 285 != 0) {
                    continue;
                }
                Actor.sceneData[i][2] &= ~0x40;
                Actor.sceneData[i][2] &= ~0x20;
            }
            if (actorByScene[i] < 0) {
                spawnActor((short)i, false);
            }
        }

    }


    // Rebuilds the per-cell actor lists used for drawing and orders each cell by type group.
    private static void rebuildGrid() {
        // There are 121 groups, slots 0 to 119 plus hero id 120, and each has room for five
        // members in cellSlots.
        for (int i = 120; i >= 0; i--) {
            TileMap.cellCounts[i] = 0;
        }
        // Marks left by the previous rebuild are erased from layer 1 before new ones are placed.
        for (int i = TileMap.markedCount - 1; i >= 0; i--) {
            TileMap.setCell((byte)1, TileMap.markedCells[i], (byte)-1);
        }
        TileMap.markedCount = 0;
        for (short slot = headSlot; slot >= 0; slot = nextSlot[slot]) {
            Actor actor = actors[slot];
            if (!actor.hasFlag(4) && (typeFlags[ actor.attrs[0]] & 0x10) != 0x10) {
                int cell;
                short x = actor.attrs[8];
                short y = actor.attrs[9];
                byte mark;
                // The first actor on a tile marks it with -(id) - 2 and becomes the group; later
                // actors on that tile read the mark and join the group. Example: slot 3 marks the
                // tile with -5, and a later actor there reads -5 and joins group 3. Only marks
                // from -2 to -122 count, which is the range ids 0 to 120 produce.
                if ((mark = TileMap.getCell((byte)1, x, y)) > -123 && mark <= -2) {
                    cell = -mark - 2;
                } else
                {
                	TileMap.markedCells[TileMap.markedCount++] = TileMap.markCell((byte)1, x, y, (byte)(-slot - 2));
                    cell = slot;
                }
                // A group holds at most five members; further actors on that tile are not added.
                if (TileMap.cellCounts[cell] < 5) {
                    TileMap.cellSlots[(cell * 5 + TileMap.cellCounts[cell])] = slot;
                    TileMap.cellCounts[cell]++;
                }
            }
        }

        if (heroes != null) {
            for (int i = 0; i < heroes.length; i++) {
                if (heroes[i] == null || heroes[i].hasFlag(4)) {
                    continue;
                }
                Hero current = heroes[i];
                short id = (short)(120 + i);
                int cell;
                short x = current.attrs[8];
                short y = current.attrs[9];
                byte mark;
                if ((mark = TileMap.getCell((byte)1, x, y)) > -123 && mark <= -2) {
                    cell = -mark - 2;
                } else
                {
                	TileMap.markedCells[TileMap.markedCount++] = TileMap.markCell((byte)1, x, y, (byte)(-id - 2));
                    cell = id;
                }
                if (TileMap.cellCounts[cell] < 5) {
                    TileMap.cellSlots[cell * 5 + TileMap.cellCounts[cell]] = id;
                    TileMap.cellCounts[cell]++;
                }
            }

        }
        // Each group is insertion-sorted by the typeGroups rank of its actors' types, lowest
        // first, so the order within a tile follows type rank.
        for (int group = TileMap.cellCounts.length - 1; group >= 0; group--) {
            int start = group * 5;
            int end = start + TileMap.cellCounts[group];
            for (int next = start; next < end; next++) {
                int pos = next;
                if (next > start) {
                    short prevId;
                    Actor prevActor;
                    if ((prevId = TileMap.cellSlots[pos - 1]) < 120) {
                        prevActor = actors[prevId];
                    } else {
                        prevActor = heroes[prevId - 120];
                    }
                    short curId;
                    Actor curActor;
                    if ((curId = TileMap.cellSlots[pos]) < 120) {
                        curActor = actors[curId];
                    } else
                    {
                        curActor = heroes[curId - 120];
                    }
                    for (; pos > start && typeGroups[ prevActor.attrs[0]] > typeGroups[ curActor.attrs[0]]; pos--) {
                        MathUtil.swap(TileMap.cellSlots, pos, pos - 1);
                        if (pos - 1 > start) {
                            prevId = TileMap.cellSlots[pos - 2];
                            prevActor = prevId < 120 ? actors[prevId] : heroes[prevId - 120];
                        }
                    }
                }
            }

        }

    }

    /**
     * slot is 1 or 2, the record id. A new store first gets two one-byte placeholder records so
     * both ids exist. The record's first 20 bytes are also copied to saveBuffers, and the
     * summaries are refreshed after writing.
     */
    public static final boolean saveSlot(int slot) {
        boolean result = false;
        try {
            RecordStore recordstore;
            if ((recordstore = RecordStore.openRecordStore("RMS_GY", true)) == null) {
                return false;
            }
            if (recordstore.getNumRecords() == 0) {
                recordstore.addRecord(new byte[] {
                    0
                }, 0, 1);
                recordstore.addRecord(new byte[] {
                    0
                }, 0, 1);
            }
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // Layout: totalKills, level, property count, the properties, then
            // ItemManager.itemCounts and levels, each in reverse index order. loadSlot reads in the
            // same order.
            dataoutputstream.writeShort(totalKills);
            dataoutputstream.writeShort(currentLevel);
            dataoutputstream.writeShort(hero.stats.length);
            System.out.println((new StringBuffer()).append("curHero.stats.length=").append(hero.stats.length).toString());
            for (int i = 0; i < hero.stats.length; i++) {
                dataoutputstream.writeShort(hero.stats[i]);
                System.out.print((new StringBuffer()).append("curHero.stats[i]=").append(hero.stats[i]).append(" ").toString());
            }

            System.out.println("");
            for (int j = ItemManager.itemCounts.length - 1; j >= 0; j--) {
                dataoutputstream.writeShort(ItemManager.itemCounts[j]);
            }

            for (int k = ItemManager.levels.length - 1; k >= 0; k--) {
                dataoutputstream.writeShort(ItemManager.levels[k]);
            }

            byte data[];
            System.arraycopy(data = bytearrayoutputstream.toByteArray(), 0, saveBuffers[slot - 1], 0, saveBuffers[slot - 1].length);
            recordstore.setRecord(slot, data, 0, data.length);
            recordstore.closeRecordStore();
            refreshSaveFlags();
            result = true;
        } catch(Exception exception) {
            exception.printStackTrace();
        }
        System.gc();
        return result;
    }

    /**
     * Writes every ranking entry into record 1 as a UTF name followed by an int score, adding a
     * placeholder record first when the store is empty.
     */
    public static final boolean saveRanking() {
        boolean result = false;
        try {
            RecordStore recordstore;
            if ((recordstore = RecordStore.openRecordStore("RMS_GY_ML4", true)) == null) {
                return false;
            }
            if (recordstore.getNumRecords() == 0) {
                recordstore.addRecord(new byte[] {
                    0
                }, 0, 1);
            }
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            for (int i = 0; i < MenuScreens.rankingNames.length; i++) {
                dataoutputstream.writeUTF(MenuScreens.rankingNames[i]);
                dataoutputstream.writeInt(MenuScreens.rankingScores[i]);
            }

            byte data[];
            recordstore.setRecord(1, data = bytearrayoutputstream.toByteArray(), 0, data.length);
            recordstore.closeRecordStore();
            result = true;
        } catch(Exception exception) {
            exception.printStackTrace();
        }
        System.gc();
        return result;
    }

    /**
     * Writes one boolean per chapter into record 1, adding a placeholder record first when the
     * store is empty.
     */
    public static final boolean saveChapterProgress() {
        boolean result = false;
        try {
            RecordStore recordstore;
            if ((recordstore = RecordStore.openRecordStore("RMS_GY_LI", true)) == null) {
                return false;
            }
            if (recordstore.getNumRecords() == 0) {
                recordstore.addRecord(new byte[] {
                    0
                }, 0, 1);
            }
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            for (int i = 0; i < clearedFlags.length; i++) {
                dataoutputstream.writeBoolean(clearedFlags[i]);
            }

            byte data[];
            recordstore.setRecord(1, data = bytearrayoutputstream.toByteArray(), 0, data.length);
            recordstore.closeRecordStore();
            result = true;
        } catch(Exception exception) {
            exception.printStackTrace();
        }
        System.gc();
        return result;
    }

    /**
     * If the store does not hold exactly two records, two placeholder records are added and false
     * is returned. The level field is read and discarded; the stats go to savedProps for
     * updateLoading, while item counts and levels are written straight into ItemManager. A
     * placeholder record is too short, so reading it throws and the method returns false.
     */
    public static final boolean loadSlot(int slot) {
        boolean result = false;
        try {
            RecordStore recordstore;
            if ((recordstore = RecordStore.openRecordStore("RMS_GY", true)) == null) {
                return false;
            }
            if (recordstore.getNumRecords() != 2) {
                recordstore.addRecord(new byte[] {
                    0
                }, 0, 1);
                recordstore.addRecord(new byte[] {
                    0
                }, 0, 1);
                recordstore.closeRecordStore();
                return false;
            }
            byte record[] = recordstore.getRecord(slot);
            recordstore.closeRecordStore();
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            totalKills = datainputstream.readShort();
            datainputstream.readShort();
            savedProps = new short[datainputstream.readShort()];
            System.out.println((new StringBuffer()).append("RMSProperty.length=").append(savedProps.length).toString());
            for (int i = 0; i < savedProps.length; i++) {
                savedProps[i] = datainputstream.readShort();
                System.out.print((new StringBuffer()).append("RMSProperty[i]=").append(savedProps[i]).append(" ").toString());
            }

            System.out.println("");
            for (int j = ItemManager.itemCounts.length - 1; j >= 0; j--) {
                ItemManager.itemCounts[j] = datainputstream.readShort();
            }

            for (int k = ItemManager.levels.length - 1; k >= 0; k--) {
                ItemManager.levels[k] = datainputstream.readShort();
            }

            result = true;
        } catch(Exception exception) {
            exception.printStackTrace();
        }
        return result;
    }

    /**
     * Any store not holding exactly one record is reset to six default entries, written back, and
     * false is returned.
     */
    public static final boolean loadRanking() {
        boolean result = false;
        try {
            RecordStore recordstore;
            if ((recordstore = RecordStore.openRecordStore("RMS_GY_ML4", true)) == null) {
                return false;
            }
            if (recordstore.getNumRecords() != 1) {
                for (int i = 0; i < 6; i++) {
                    MenuScreens.rankingNames[i] = "mig";
                    MenuScreens.rankingScores[i] = 0;
                }

                saveRanking();
                return false;
            }
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(recordstore.getRecord(1));
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            for (int j = 0; j < 6; j++) {
                MenuScreens.rankingNames[j] = datainputstream.readUTF();
                MenuScreens.rankingScores[j] = datainputstream.readInt();
            }

            result = true;
        } catch(Exception exception) {
            exception.printStackTrace();
        }
        return result;
    }

    /**
     * Any store not holding exactly one record is reset to all chapters uncleared, written back,
     * and false is returned.
     */
    public static final boolean loadChapterProgress() {
        boolean result = false;
        try {
            RecordStore recordstore;
            if ((recordstore = RecordStore.openRecordStore("RMS_GY_LI", true)) == null) {
                return false;
            }
            if (recordstore.getNumRecords() != 1) {
                for (int i = 0; i < clearedFlags.length; i++) {
                    clearedFlags[i] = false;
                }

                saveChapterProgress();
                return false;
            }
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(recordstore.getRecord(1));
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            for (int j = 0; j < clearedFlags.length; j++) {
                clearedFlags[j] = datainputstream.readBoolean();
            }

            result = true;
        } catch(Exception exception) {
            exception.printStackTrace();
        }
        return result;
    }

    /**
     * A record longer than one byte counts as a save, since placeholders are one byte, and its
     * first 20 bytes are copied for the summary. Errors are ignored and report no saves.
     */
    public static final boolean[] loadSaveFlags() {
        boolean found[] = {
            false, false
        };
        try {
            RecordStore recordstore;
            if ((recordstore = RecordStore.openRecordStore("RMS_GY", true)) == null) {
                return found;
            }
            if (recordstore.getNumRecords() == 2) {
                byte first[];
                if ((first = recordstore.getRecord(1)).length > 1) {
                    System.arraycopy(first, 0, saveBuffers[0], 0, saveBuffers[0].length);
                    found[0] = true;
                }
                byte second[];
                if ((second = recordstore.getRecord(2)).length > 1) {
                    System.arraycopy(second, 0, saveBuffers[1], 0, saveBuffers[1].length);
                    found[1] = true;
                }
            }
            recordstore.closeRecordStore();
        } catch(Exception exception) {
        }
        return found;
    }

    /**
     * Fills saveSummary from saveBuffers for each slot that loadSaveFlags found and sets null for
     * the others. An IOException stops the update part way.
     */
    public static final void refreshSaveFlags() {
        try {
            boolean found[] = loadSaveFlags();
            for (int i = 0; i < 2; i++) {
                if (found[i]) {
                    saveSummary[i] = new short[3];
                    ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(saveBuffers[i]);
                    DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                    // The summary is totalKills, level and stats[0]; skip(2) passes the
                    // property count.
                    saveSummary[i][0] = datainputstream.readShort();
                    saveSummary[i][1] = datainputstream.readShort();
                    datainputstream.skip(2L);
                    saveSummary[i][2] = datainputstream.readShort();
                } else
                {
                    saveSummary[i] = null;
                }
            }
        } catch(IOException ioexception) {
            return;
        }
    }

    // Draws a region of an image with one of eight Nokia transforms.
    public static final void drawTile(Graphics g, Image image, int srcX, int srcY, int width, int height, int destX, int destY, int anchor, int transform) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        // Cases 1, 3, 6 and 7 rotate by 90 or 270 degrees, so the clip swaps width and height.
        // Each offset shifts the whole transformed image so the source region lands at destX,
        // destY. 8192 and 16384 are DirectGraphics FLIP_HORIZONTAL and FLIP_VERTICAL, and 8282 and
        // 8462 add rotations of 90 and 270 to the horizontal flip.
        switch (transform) {
        case 0:
            g.setClip(destX, destY, width, height);
            g.drawImage(image, destX - srcX, destY - srcY, anchor);
            break;
        case 1:
            g.setClip(destX, destY, height, width);
            directGraphics.drawImage(image, destX - srcY, destY - (image.getWidth() - srcX - width), anchor, 90);
            break;
        case 2:
            g.setClip(destX, destY, width, height);
            directGraphics.drawImage(image, destX - (image.getWidth() - srcX - width), destY - (image.getHeight() - srcY - height), anchor, 180);
            break;
        case 3:
            g.setClip(destX, destY, height, width);
            directGraphics.drawImage(image, destX - (image.getHeight() - srcY - height), destY - srcX, anchor, 270);
            break;
        case 4:
            g.setClip(destX, destY, width, height);
            directGraphics.drawImage(image, destX - (image.getWidth() - srcX - width), destY - srcY, anchor, 8192);
            break;
        case 5:
            g.setClip(destX, destY, width, height);
            directGraphics.drawImage(image, destX - srcX, destY - (image.getHeight() - srcY - height), anchor, 16384);
            break;
        case 6:
            g.setClip(destX, destY, height, width);
            directGraphics.drawImage(image, destX - (image.getHeight() - srcY - height), destY - (image.getWidth() - srcX - width), anchor, 8282);
            break;
        case 7:
            g.setClip(destX, destY, height, width);
            directGraphics.drawImage(image, destX - srcY, destY - srcX, anchor, 8462);
            break;
        default:
            break;
        }
        // The clip goes back to the full screen for the drawing that follows.
        g.setClip(0, 0, 176, 208);
    }

    static 
    {
        actors = new Actor[120];
        heroes = new Hero[1];
        hudLabels = (new String[] {
            "斩", ":"
        });
        dialogTags = (new String[] {
            "left", "right", "/n", "smile", "color", "font", "prompt", "r1"
        });
        // Room for 15 signs at three ints each.
        dialogSigns = new int[45];
        dialogBox = new int[4];
        twoLines = 2 * UiFonts.fontHeight;
        // Text boxes are two lines high and sit 4 pixels above the bottom edge. The two variants
        // are both 136 wide and differ only in x, 37 or 4.
        dialogBoxWide = (new int[] {
            37, 208 - twoLines - 4, 136, twoLines
        });
        dialogBoxNarrow = (new int[] {
            4, dialogBoxWide[1], dialogBoxWide[2], dialogBoxWide[3]
        });
        promptBox = (new int[] {
            3, 104, 170, twoLines
        });
        optionBox = (new int[] {
            4, 208 - 2 * UiFonts.fontHeight - 4, 136, twoLines
        });
        // Entry 4 (208) is where the credits start and restart.
        scrollBounds = (new int[] {
            0, 0, 0, 176, 208
        });
        creditsText = "\u6b66\u5723\u5173\u7fbd\u5728\u864e\u7262\u5173\u4e0a\u5927\u5c55\u795e\u52c7\uff0c\u4e0e\u5415\u5e03\u9163\u6218\u6570\u767e\u56de\u5408\uff0c\u7ec8\u4e8e\u51fb\u9000\u5415\u5e03\uff0c\u5360\u9886\u4e86\u864e\u7262\u5173\u3002\u8fdc\u5728\u6d1b\u9633\u7684\u8463\u5353\u88ab\u8feb\u8fc1\u90fd\u957f\u5b89\u3001\u706b\u70e7\u6d1b\u9633\uff0c\u8054\u5408\u519b\u65e0\u5948\u89e3\u6563\u3002\u540e\u8463\u5353\u4e2d\u7f8e\u4eba\u8ba1\u88ab\u4e49\u5b50\u5415\u5e03\u6240\u6740\u3002\u867d\u7136\u6700\u7ec8\u8bdb\u622e\u4e86\u8463\u5353\uff0c\u7136\u800c\u4e71\u4e16\u4ecd\u7136\u7ee7\u7eed\uff0c\u767e\u59d3\u4f9d\u65e7\u82e6\u4e0d\u582a\u8a00\u3002\u6b66\u5723\u5173\u7fbd\u548c\u5176\u4e49\u5144\u5218\u5907\u3001\u4e49\u5f1f\u5f20\u98de\u4ecd\u8981\u7ee7\u7eed\u594b\u6597\uff0c\u4e3a\u5e73\u5b9a\u4e71\u4e16\u800c\u6218\u3002";
        // Rows are condition test types 0 to 9, listing each argument's width in bytes; types 0 to
        // 3 list a single zero.
        condArgSizes = (new byte[][] {
            {
                0
            }, {
                0
            }, {
                0
            }, {
                0
            }, {
                2, 1, 2
            }, {
                2, 1, 2
            }, {
                2, 1, 2
            }, {
                2, 1, 2
            }, {
                2
            }, {
                2, 1, 2
            }
        });
        // Rows are command types 0 to 19, listing each argument's width in bytes.
        cmdArgSizes = (new byte[][] {
            {
                1, 1, 1
            }, {
                2, 2, 2, 1
            }, {
                1, 2, 2, 1
            }, {
                2, 2, 2, 1
            }, {
                2
            }, {
                2, 1
            }, {
                2, 2, 1
            }, {
                1, 2, 2
            }, {
                1, 2, 2
            }, {
                1, 2, 2
            }, {
                1, 2
            }, {
                2, 2, 1, 2
            }, {
                2, 2, 1
            }, {
                2, 1
            }, {
                1
            }, {
                2, 2
            }, {
                2, 2
            }, {
                1
            }, {
                1
            }, {
                1
            }
        });
        // Counter 0 doubles as the script wait timer.
        waitSlot = 0;
        counters = new short[10];
        flags = new short[20];
        resumeSlot = -1;
        viewRect = new short[4];
        spawnEnabled = true;
        // 20 bytes per slot is enough for the summary fields refreshSaveFlags reads.
        saveBuffers = new byte[2][20];
        clearedFlags = new boolean[5];
        saveSummary = new short[2][3];
    }
}
