/*
 * Runs a vertical scrolling shooter as a MIDlet: startApp starts one game thread, which loads
 * shared assets and then stays in the menu loop, and the menu runs a whole game through newGame.
 * Each game frame reads input, scrolls the background, moves the player, its shots, the enemies
 * and the enemy shots, spawns enemies from a wave table, checks collisions, draws the HUD, and
 * then flushes the canvas and calls sleepFrame(100). All objects live in fixed Tally arrays used
 * as pools, and a state code plus an explosion countdown on each entry decide what its update
 * does. Shared fields such as stageIndex, scrollSpeed, weaponLevel and bossActive link these
 * routines. loadLevel must run before each wave so the spawn table, background groups and enemy
 * slots are ready.
 */
package olympics;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainPRG extends MIDlet implements Runnable {
    /**
     * Next slot in the player shot ring. fireShots writes there and advances, wrapping to 0, so a
     * full ring overwrites its oldest entries whatever their state.
     */
    int shotIndex = 0;
    /**
     * Next slot in the 10-entry enemy shot ring. fireEnemyShots writes and advances it the same
     * way as shotIndex.
     */
    int enemyShotIndex = 0;
    /**
     * Frames since the game-over text first appeared. checkGameOver ends the game once it passes
     * 30, and each wave start resets it to 0.
     */
    int gameOverTimer = 0;
    /**
     * Field initialisers run from top to bottom, so each count must stay declared above the array
     * it sizes. Changing a count later does not resize the array.
     */
    int shotCount = 18;
    Tally[] shots = new Tally[shotCount];
    /**
     * Two background groups: newGame tiles groups[1] as the scrolling backdrop, and updateGroup(0)
     * moves groups[0] as one drifting image.
     */
    int groupCount = 2;
    Tally[] groups = new Tally[groupCount];
    /**
     * Fifteen enemy slots shared by every wave. findFreeEnemy hands them out, and a slot is reused
     * once its state returns to 0.
     */
    int enemyCount = 15;
    Tally[] enemies = new Tally[enemyCount];
    /**
     * Only players[0] is used by the game loop and the collision code.
     */
    int playerCount = 1;
    Tally[] players = new Tally[playerCount];
    int enemyShotCount = 10;
    Tally[] enemyShots = new Tally[enemyShotCount];
    /**
     * Set by showScrollText to whether more than two text rows fit. It picks the taller or shorter
     * frame and clip.
     */
    boolean canScroll = true;
    /**
     * Ends both game loops in newGame and also the menu loop in runMenu. newGame clears it on
     * return so the menu keeps running after a game.
     */
    boolean finished = false;
    /**
     * Ends the current wave's inner loop so the outer loop moves to the next level.
     */
    boolean waveOver = false;
    /**
     * Set once alive is 0. While it holds, updatePlayer takes the ship-drawing branch even if an
     * explosion count remains.
     */
    boolean gameOver = false;
    /**
     * Raised when any boss dies. It starts the end-of-wave countdown in newGame and is cleared
     * when each wave starts.
     */
    boolean bossDefeated = false;
    /**
     * Set by every boss pattern update and cleared by loadLevel. It holds scrollSpeed at 9 or more
     * and sets the single-shot enemy cooldown to 10.
     */
    boolean bossActive = false;
    /**
     * Maximum number of data lines a wave file may hold, because loadWave stores one SpawnEntry
     * per accepted line.
     */
    int spawnCapacity = 250;
    /**
     * Set by loadWave to one less than the number of entries read. spawnWave scans only indexes
     * below it.
     */
    int spawnTotal = 0;
    /**
     * Boss warning text. initEnemy sets it, and drawHud shows it while messageTimer counts down.
     */
    String message;
    int messageTimer = 0;
    /**
     * Spawn schedule filled by loadWave. Each entry gives an enemy type, the schedule step at
     * which it appears, and its start position.
     */
    SpawnEntry[] spawns = new SpawnEntry[spawnCapacity];
    /**
     * Also taken modulo the background image height in newGame to give the vertical offset of the
     * tiled backdrop.
     */
    int scheduleStep = 0;              // current step of the spawn schedule
    int spawnTimer = 0;                // ticks between spawn slots
    int scrollSpeed = 0;               // background scroll speed
    /**
     * UNIT_ONE is the font argument for centred messages and the single-shot type in
     * fireEnemyShots. UNIT_FOUR divides the sine sway of type 1 enemies.
     */
    static final int UNIT_ONE = 1;
    static final int UNIT_TWO = 2;
    static final int UNIT_FOUR = 4;
    static final int UNIT_FIFTEEN = 15;
    static final int UNIT_SIXTEEN = 16;
    static final int UNIT_THIRTY = 30;
    static final int UNIT_NINE = 9;
    static final int UNIT_SIX = 6;
    int shipImage = 1;                 // sprite slot of the player ship
    /**
     * Raised by every hit on an enemy, by its points value, plus 5000 per boss. It also drives
     * extra lives through nextBonusScore.
     */
    int score = 0;
    /**
     * 1 while the game is still running. checkCollisions sets 0 after the last life is lost, which
     * stops updatePlayer, makes checkGameOver act, and ends newGame's outer loop.
     */
    int alive = 0;
    int spawnDelay = 0;                // invincibility ticks after (re)spawn
    /**
     * Picks the pattern in fireShots. Pickups raise it in stages 0 and 1, every death resets it to
     * 1, and fireShots caps it at 10.
     */
    int weaponLevel = 1;
    /**
     * Lowered by killPlayer and raised by the score bonus. checkCollisions ends the game when it
     * reaches exactly 0 with no explosion running.
     */
    int lives = 0;
    /**
     * Score that must be exceeded for an extra life: first 5000, then 50000 more each time.
     */
    int nextBonusScore = 5000;
    int menuIndex = 2;                 // menu item index (2-6)
    int waveIndex = 1;                 // level/wave to load (1-5)
    /**
     * Frames since a boss died in the current wave. Other stages end the wave when it passes 100.
     */
    int frameCount = 1;
    /**
     * Counts alongside frameCount after a boss dies. In the final stage it times the ending text
     * and the ship's climb.
     */
    int ticks = 0;
    int stageIndex = 0;                // current boss stage
                                       // 0=stage1, 1=stage2, 2=stage3,
                                       // 3=stage4, 4=final wave
    int blinkTimer = 0;                // menu cursor blink timer
    int soundOff = 0;                  // 0=sound on, 1=sound off
    int autoFire = 0;                  // 0=manual fire, 1=auto-fire
    String statusText = "0";
    /**
     * Built with this MIDlet as its Runnable, so starting it runs run() and with it the whole game
     * on this one thread.
     */
    Thread gameThread = new Thread(this);
    private Display display;
    GameCanvas canvas;

    /**
     * Body of the game thread, so startApp can return while loading, the menu and play continue
     * here.
     */
    public void run() {
        loadAndRun();
    }

    public void startApp() {
        display = Display.getDisplay(this);
        // A resume shows the same canvas again; the game thread is already running.
        if (canvas == null)
            canvas = new GameCanvas();
        // Exceptions from setCurrent are dropped so that the thread start below still happens.
        try { display.setCurrent(canvas); }
        catch (Exception e) {}
        // Java refuses to start the same Thread twice, so a resume must not call start again once
        // the thread has run.
        if (!gameThread.isAlive())
            gameThread.start();
    }

    /**
     * Removes the canvas from the display. The game thread is not stopped, and startApp shows the
     * same canvas again.
     */
    public void pauseApp() {
        display.setCurrent(null);
    }

    /**
     * Tells the platform the MIDlet is done. The unconditional flag is not read.
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    static void doNothing() {}

    /** Exit the MIDlet */
    void quitGame() {
        notifyDestroyed();
    }

    /** Entry point: initialise canvas, load background music, run menu */
    void loadAndRun() {
        // These canvas calls come before any loading or drawing. loadTexts fills canvas.texts,
        // which the menu, HUD and messages index by number.
        canvas.configure("017");
        canvas.setScreenSize(176, 204);
        canvas.initGraphics();
        canvas.releaseImages();
        canvas.clearScreen();
        canvas.loadTexts();

        // Slot 6 holds the menu cursor image that runMenu blinks.
        canvas.loadImage(6, "/pics/acc/arrows");

        /* load background music; stop it if it is already playing */
        canvas.loadSound("/sound/hotrod.mid", 0);
        // The music is only loaded here. runMenu and newGame start it each frame when sound is on
        // and it is not playing.
        if (canvas.isSoundPlaying(0)) {
            canvas.stopSound(0);
        }

        // Blocks until the menu's exit item sets finished, after which the MIDlet ends.
        runMenu();

        notifyDestroyed();
    }

    /** Start and run a full new game (called from menu) */
    void newGame() {
        // Garbage is collected before a new set of sprites is loaded. resetInput drops keys still
        // held from the menu.
        System.gc();
        canvas.resetInput();

        finished = false;
        waveOver = false;
        gameOver = false;
        score = 0;

        // Every enemy shot is parked off-screen at the start of each game, so shots left from a
        // previous game do not carry over.
        for (int ei = 0; ei < enemyShotCount; ei++)
            initEnemyShot(ei);

        // stageIndex otherwise carries over between games. Only after the final stage, index 4,
        // does a new game go back to stage 0.
        if (stageIndex == 4) {
            stageIndex = 0;
            score = 0;
        }

        // Fresh run values: alive, three lives, first bonus at 5000, single shot, and level 1.
        alive = 1;
        lives = 3;
        nextBonusScore = 5000;
        weaponLevel = 1;
        waveIndex = 1;

        canvas.inGame = true;

        canvas.settingValue = 21;
        canvas.counter = 0;

        /* load sprites */
        canvas.loadImage(1, "/pics/acc/navetta");   /* player ship */
        // Slot 2 gives both the image and the size of every player shot.
        canvas.loadImage(2, "/pics/acc/colpo");     /* shot */
        // Slot 15 is the enemy shot image that initEnemyShot measures and updateEnemyShot draws.
        canvas.loadImage(15, "/pics/acc/cmostro");
        // Slots 9 to 12 are the explosion frames, picked as 9 plus half the explosion count.
        canvas.loadImage(9, "/pics/acc/esplo01");
        canvas.loadImage(10, "/pics/acc/esplo02");
        canvas.loadImage(11, "/pics/acc/esplo03");
        canvas.loadImage(12, "/pics/acc/esplo04");

        /* enemy and boss sprites */
        loadEnemyImage( 1, "/pics/acc/mostro");
        loadEnemyImage( 2, "/pics/acc/tipo2");
        // Types 2 and 3 load the same image. They differ only in sideways drift and in when they
        // fire.
        loadEnemyImage( 3, "/pics/acc/tipo2");
        loadEnemyImage( 4, "/pics/acc/tipo1");
        loadEnemyImage( 5, "/pics/acc/tipo4");
        loadEnemyImage( 6, "/pics/acc/boss1");
        // Type 7 is the pickup. A type 1 enemy killed by a shot becomes type 7, and updateEnemy
        // then draws it from this slot because it works the slot out from type each frame.
        loadEnemyImage( 7, "/pics/acc/upgrade");
        loadEnemyImage( 8, "/pics/acc/boss2");
        loadEnemyImage( 9, "/pics/acc/boss3");
        loadEnemyImage(10, "/pics/acc/boss4");
        loadEnemyImage(11, "/pics/acc/boss5");

        // Shot sizes come from image slot 2, so this runs after that image is loaded.
        for (int i = 0; i < shotCount; i++)
            initShot(i);

        // gameOver was cleared just above, so the player is always spawned here.
        if (!gameOver)
            spawnPlayer(0);

        // Five level files are cycled. A wave ends 100 frames after its boss dies.
        final int LEVEL_COUNT    = 5;
        final int FRAMES_PER_WAVE = 100;

        // Each pass loads one level and plays it until the wave ends or the game ends. The
        // non-short-circuit & evaluates both sides every time.
        while (!finished & alive == 1) {
            // loadLevel resets the spawn schedule and all enemy slots, so every level starts with
            // no active enemies.
            loadLevel(waveIndex);

            frameCount  = 0;
            ticks       = 0;
            bossDefeated = false;
            gameOverTimer = 0;
            waveOver    = false;

            while (!waveOver & !finished) {

                // In the final stage input is ignored, so the ship moves only by the scripted
                // climb below.
                if (stageIndex != 4)
                    handleInput(0);

                /* scrolling background (drawGroup 1) */
                int offset = scheduleStep % canvas.imageHeight(groups[1].image);

                /* draw two copies for seamless scroll */
                canvas.drawImage(groups[1].image,
                              canvas.centerX,
                              canvas.centerY + offset,
                              1);
                // Two copies one image height apart cover the screen while the offset grows from 0
                // to height minus 1. Example: with height 200 and scheduleStep 250 the offset is
                // 50, so the copies sit at centerY+50 and centerY-150.
                canvas.drawImage(groups[1].image,
                              canvas.centerX,
                              canvas.centerY + offset - canvas.imageHeight(groups[1].image),
                              1);

                // The drifting layer is drawn after the backdrop and before any sprites, so
                // sprites appear over it.
                updateGroup(0);

                // bossDefeated stays set once a boss dies. From then on frameCount counts up, and
                // after 100 frames the wave ends and the next level loads.
                if (bossDefeated) {
                    frameCount++;
                    ticks++;

                    /* messages shown after a boss is destroyed */
                    if (stageIndex == 4 & ticks <= 220) {
                        // Final stage: the three-line ending text, texts 16 to 18, stays up for
                        // ticks 1 to 220 after the last boss dies.
                        canvas.drawString(UNIT_ONE,
                                    canvas.centerX,
                                    canvas.centerY - 6,
                                    canvas.texts[16],
                                    0);
                        canvas.drawString(UNIT_ONE,
                                    canvas.centerX,
                                    canvas.centerY + 11,
                                    canvas.texts[17],
                                    0);
                        canvas.drawString(UNIT_ONE,
                                    canvas.centerX,
                                    canvas.centerY + 28,
                                    canvas.texts[18],
                                    0);
                    } else if (waveIndex == LEVEL_COUNT & stageIndex <= 3) {
                        // After a boss in level 5 of stages 0 to 3, texts 13 to 15 are shown. Any
                        // other boss kill outside the final stage shows texts 8 and 9.
                        canvas.drawString(UNIT_ONE,
                                    canvas.centerX,
                                    canvas.centerY - 6,
                                    canvas.texts[13],
                                    0);
                        canvas.drawString(UNIT_ONE,
                                    canvas.centerX,
                                    canvas.centerY + 11,
                                    canvas.texts[14],
                                    0);
                        canvas.drawString(UNIT_ONE,
                                    canvas.centerX,
                                    canvas.centerY + 28,
                                    canvas.texts[15],
                                    0);
                    } else if (stageIndex != 4) {
                        canvas.drawString(UNIT_ONE,
                                    canvas.centerX,
                                    canvas.centerY - 6,
                                    canvas.texts[8],
                                    0);
                        canvas.drawString(UNIT_ONE,
                                    canvas.centerX,
                                    canvas.centerY + 11,
                                    canvas.texts[9],
                                    0);
                    }

                    // The final stage never ends by frame count. From tick 101 to 220 the ship
                    // climbs 2 pixels per tick, 240 pixels in all, and tick 221 sets finished.
                    if (stageIndex == 4) {
                        /* move player up the screen, then end game */
                        if (ticks > 100 & ticks <= 220)
                            players[0].y =
                                players[0].y - 2;
                        if (ticks > 220)
                            finished = true;
                    } else if (frameCount > FRAMES_PER_WAVE) {
                        // Outside the final stage the wave ends on the 101st frame after the boss
                        // kill, because the test is frameCount > 100.
                        waveOver = true;
                    }
                }

                // Each frame with spawnDelay at 0 sets state 1. While it is positive it only
                // counts down, so the blinking state 3 from spawnPlayer lasts 30 frames.
                if (spawnDelay == 0)
                    players[0].state = 1;
                else
                    spawnDelay--;

                // Player shots are updated inside updatePlayer, so they also freeze and stop
                // drawing once alive drops to 0.
                if (alive != 0)
                    updatePlayer(0);

                /* update all enemies */
                for (int i = 0; i < enemyCount; i++)
                    updateEnemy(i);

                // Enemy shots are updated after enemies, so a shot fired this frame moves and
                // draws at once.
                for (int i = 0; i < enemyShotCount; i++)
                    updateEnemyShot(i);

                // spawnTimer gains 1 + scrollSpeed/4 per frame, so pushing the ship up runs the
                // schedule faster. Example: scrollSpeed 0 reaches 6 and spawns every 6 frames,
                // while scrollSpeed 9 adds 3 and spawns every 2 frames.
                spawnTimer = spawnTimer +
                        1 +
                        (scrollSpeed >> 2);
                // Each spawn slot activates the table entries for the current step, then moves the
                // schedule on and restarts the timer.
                if (spawnTimer > 5) {
                    spawnWave(scheduleStep);
                    scheduleStep++;
                    spawnTimer = 0;
                }

                /* collision checks: player vs enemies */
                checkCollisions(0);

                /* HUD: status bar at top */
                drawHud();
                // The test is strict, so exactly 5000 does not yet grant the life. Later bonuses
                // come above 55000, 105000 and so on.
                if (score > nextBonusScore) {
                    lives++;
                    nextBonusScore += 50000;
                }

                // Runs every frame but acts only after alive has dropped to 0.
                checkGameOver();

                // Key code 35 ends the current game and returns to the menu.
                if (canvas.isKeyPressed(35))
                    finished = true;

                /* play background music if not muted */
                if (soundOff == 0 && !canvas.isSoundPlaying(0))
                    canvas.playSound(0);

                /* show the frame and wait */
                canvas.flushScreen();
                // Each frame is shown and then paced by sleepFrame(100), the same pacing the menu
                // and the text viewer use.
                canvas.sleepFrame(100);
            }

            // The level advances only if the player is still alive. After level 5 it wraps to 1,
            // so levels cycle while stageIndex changes the difficulty.
            if (alive == 1)
                waveIndex++;
            if (waveIndex > LEVEL_COUNT)
                waveIndex = 1;
        }

        // Clearing finished here lets runMenu's own loop, which tests the same flag, keep running
        // after the game.
        finished = false;
        waveOver = false;

        canvas.resetInput();
        canvas.setMessage(1, 0, 0, 0, "");
    }

    /** Update all shots and the player */
    void updatePlayer(int player) {
        // All player shots move and collide here, before the ship itself is updated.
        for (int i = 0; i < shotCount; i++)
            updateShot(i);

        /* momentum damping */
        players[player].dx =
                players[player].dx -
                (players[player].dx >> 1) -
                canvas.sign(players[player].dx);
        // Each frame velocity is halved by an arithmetic shift and then reduced by its own sign,
        // so movement dies out in a few frames. Example, if sign(15) is 1: dx 15 becomes 15-7-1 =
        // 7, then 3, 1 and 0. A negative dx of -15 becomes -15+8+1 = -6, then -2 and 0, if sign
        // returns -1 for it.
        players[player].dy =
                players[player].dy -
                (players[player].dy >> 1) -
                canvas.sign(players[player].dy);

        // Damping runs before the move, so the 15 added by handleInput moves the ship about 7 on
        // that frame.
        players[player].x =
                players[player].x +
                players[player].dx;
        players[player].y =
                players[player].y +
                players[player].dy;

        /* screen clamp */
        if (stageIndex != 4) {
            // The clamp is skipped in the final stage so the scripted climb can leave the top.
            // Horizontally the ship's centre stays half a sprite width from each edge. Vertically
            // it stays between centerY+20 and half a sprite height above the bottom.
            if (players[player].x <=
                    (canvas.imageWidth(1) >> 1)) {
                players[player].x =
                        (canvas.imageWidth(1) >> 1);
                players[player].dx = 0;
            }
            if (players[player].x >
                    canvas.width - (canvas.imageWidth(1) >> 1)) {
                players[player].x =
                        canvas.width - (canvas.imageWidth(1) >> 1);
                players[player].dx = 0;
            }
            if (players[player].y <
                    canvas.centerY + 20) {
                players[player].y =
                        canvas.centerY + 20;
                players[player].dy = 0;
            }
            // spawnPlayer sets y to canvas.height, so this clamp pulls a fresh ship up on its
            // first update. Velocity is zeroed on any clamped axis.
            if (players[player].y >=
                    canvas.height - (canvas.imageHeight(1) >> 1)) {
                players[player].y = canvas.height - (canvas.imageHeight(1) >> 1);
                players[player].dy = 0;
            }
        }
        // The ship is drawn when it is not exploding or once gameOver is set. Otherwise the
        // explosion branch runs.
        if (players[player].explosion == 0 | gameOver) {
            /* draw player sprite, blinking during invincibility */
            int blinkTick = canvas.mod(spawnDelay, 5);
            // While state is 3 (just respawned), the sprite is drawn only on ticks where
            // spawnDelay mod 5 is below 2. That shows it on 2 of every 5 frames.
            if ((players[player].state != 3) |
                    (players[player].state == 3) &
                    (blinkTick < 2)) {
                // Stages 1 to 3 draw an extra image under the ship from slots 54, 62 and 66, the
                // slots loadEnemyImage fills for types 6, 8 and 9. Stage 0 draws none.
                if (stageIndex == 1)
                    canvas.drawImage(54,
                            players[player].x,
                            players[player].y - 3,
                            1);
                if (stageIndex == 2)
                    canvas.drawImage(62,
                            players[player].x - 1,
                            players[player].y - 3,
                            1);
                if (stageIndex == 3)
                    canvas.drawImage(66,
                            players[player].x - 1,
                            players[player].y - 2,
                            1);
                // shipImage is set to 1 each frame by handleInput, so outside the final stage the
                // ship always uses slot 1.
                canvas.drawImage(shipImage,
                        players[player].x,
                        players[player].y,
                        1);
            }
        } else {
            /* explosion animation on death */
            if (players[player].explosion == 3)
                canvas.drawImage(9 + (players[player].explosion >> 1),
                        players[player].x,
                        players[player].y,
                        1);
            // When the explosion ends the player respawns at once. checkCollisions ends the game
            // once no life is left.
            players[player].explosion--;
            // spawnPlayer resets position, size, state 3 and spawnDelay, but not explosion or
            // velocity. The explosion count ends here at 0, which sends the next frame back to the
            // drawing branch.
            if (players[player].explosion <= 0)
                spawnPlayer(0);
        }

        /* scroll speed derived from player Y position */
        scrollSpeed =
                -(players[0].y -
                  (canvas.height - (canvas.centerY >> 1))) >> 2;
        // scrollSpeed is a quarter of how far the ship is above the line height - centerY/2, and
        // never negative. Example: with height 204 and centerY 102 the line is at 153, so a ship
        // at y 113 gives 40>>2 = 10.
        if (scrollSpeed < 0) scrollSpeed = 0;
        // While a boss is active the scroll never drops below 9. That also speeds the spawn timer
        // and every enemy whose fall adds scrollSpeed.
        if (bossActive & scrollSpeed < 9) scrollSpeed = 9;
    }

    /** Handle keyboard input: movement (2/4/6/8), fire (5) and auto-fire toggle (7) */
    void handleInput(int player) {
        // Reset each frame, so the ship image is slot 1 whatever changed it.
        shipImage = 1;
        // Each direction adds 15 to velocity per frame, read from a digit key or a canvas action
        // flag. Opposite directions cancel, and updatePlayer damps the total.
        boolean down  = canvas.isKeyPressed(56) | canvas.actionPressed[6];
        if (down)  players[player].dy =
                        players[player].dy + 15;
        boolean up    = canvas.isKeyPressed(50) | canvas.actionPressed[1];
        if (up)    players[player].dy =
                        players[player].dy - 15;
        boolean right = canvas.isKeyPressed(54) | canvas.actionPressed[5];
        if (right) players[player].dx =
                        players[player].dx + 15;
        boolean left  = canvas.isKeyPressed(52) | canvas.actionPressed[2];
        if (left)  players[player].dx =
                        players[player].dx - 15;

        /* fire: '7' toggles auto-fire, manual fire with 5 or the fire key */
        if (autoFire == 0) {
            /* manual: fire on press when the cooldown is over */
            if ((canvas.isKeyPressed(53) | canvas.actionPressed[8])
                    & players[player].cooldown <= 0)
                fireShots(player, weaponLevel);

            // Key 55 flips the mode on here and off in the other branch. loadLevel also sets
            // autoFire back to 0 at every level.
            if (canvas.isKeyPressed(55))
                autoFire = 1;
        } else {
            /* auto-fire: fire on cooldown */
            if (players[player].cooldown <= 0)
                fireShots(player, weaponLevel);

            // In auto-fire mode fireShots runs whenever the cooldown has run out, with no fire key
            // needed.
            if (canvas.isKeyPressed(55))
                autoFire = 0;
        }

        /* '0' or key code 21 raises the canvas menu flag */
        if (canvas.isKeyPressed(48) || canvas.isKeyPressed(21))
            canvas.menuRequested = true;

        // The cooldown is lowered after firing is tested. A cooldown of 5 set by fireShots on
        // frame F allows the next shot on frame F+5.
        if (players[player].cooldown > 0)
            players[player].cooldown--;
    }

    /** Update one shot: move, check enemy collision, deactivate */
    void updateShot(int shot) {
        // Only state 1 shots move, hit and draw. Any other slot stays idle until fireShots reuses
        // it.
        if (shots[shot].state == 1) {
                // Bounds are tested before the move, so a shot that left the screen still moves,
                // can still hit and is drawn once more on that frame.
                if (shots[shot].x < 0 |
                    shots[shot].x > canvas.width |
                    shots[shot].y < 0 |
                    shots[shot].y > canvas.height)
                    shots[shot].state = 2;

                shots[shot].x =
                    shots[shot].x +
                    shots[shot].dx;
                shots[shot].y =
                    shots[shot].y +
                    shots[shot].dy;

                // Type 7 pickups are skipped, so shots pass through them. Each hit adds the
                // enemy's points, not only the killing hit.
                for (int target = 0; target < enemyCount; target++) {
                    if (enemies[target].type != 7
                        && enemies[target].state == 1
                        && enemies[target].explosion == 0
                        && collides(shots[shot], enemies[target])) {
                    // hitPoints counts down the hits left. Shots only land on enemies with
                    // explosion 0 and state 1, so each hit lowers it by exactly one until it
                    // reaches 0.
                    enemies[target].hitPoints--;
                    // The shot is moved to y -10 so the off-screen check retires it, and state
                    // 2 stops further hits this frame.
                    shots[shot].y = -10;
                    shots[shot].state = 2;
                    score =
                            score +
                            enemies[target].points;
                    // On the last hit the enemy starts a 6-frame explosion. A type 1 enemy instead
                    // becomes a type 7 pickup in place, with state 1 kept and no explosion.
                    if (enemies[target].hitPoints == 0) {
                        enemies[target].explosion = 6;
                        enemies[target].state = 2;
                        if (enemies[target].type == 1) {
                        enemies[target].explosion = 0;
                        enemies[target].state = 1;
                        enemies[target].type = 7;
                        }
                        // Types 6 and 8 to 11 are the boss sprites loaded into slots 54 and 62 to
                        // 74. Killing one adds 5000 on top of points and starts the
                        // bossDefeated end-of-wave sequence.
                        if (enemies[target].type == 6 |
                        enemies[target].type == 8 |
                        enemies[target].type == 9 |
                        enemies[target].type == 10 |
                        enemies[target].type == 11) {
                        score = score + 5000;
                        bossDefeated = true;
                        /* advance the stage when the last boss is destroyed */
                        if (enemies[target].type == 11)
                            stageIndex =
                            stageIndex + 1;
                        /* reposition player for the final wave */
                        if (stageIndex == 4) {
                            // The ship is centred 45 below centerY so that the final climb in
                            // newGame starts from a fixed point.
                            players[0].x = canvas.centerX;
                            players[0].y = canvas.centerY + 45;
                        }
                        }
                    }
                    }
                }

                // The shot is drawn on every state 1 frame at its new position, including the
                // frame on which it hits.
                canvas.drawImage(2,
                        shots[shot].x,
                        shots[shot].y,
                        1);
        }
    }

    /** drawGroup(int): scroll and tile a draw group */
    void drawGroup(int group) {
        // y wraps from half an image height back to minus half a height, then a 5 by 5 grid of the
        // image is tiled from (x, y). Example: with height 40, y cycles from -20 up to 20.
        if (groups[group].y >= canvas.imageHeight(groups[group].image) >> 1)
            groups[group].y = -(canvas.imageHeight(groups[group].image) >> 1);
        groups[group].y =
                groups[group].y +
                groups[group].dy;
        for (int gi = 0; gi < 5; gi++) {
            for (int gj = 0; gj < 5; gj++) {
                canvas.drawImage(groups[group].image,
                        groups[group].x +
                        gi * canvas.imageWidth(groups[group].image),
                        groups[group].y +
                        gj * canvas.imageHeight(groups[group].image),
                        1);
            }
        }
    }

    /** resetGroup(int): reset a draw group to initial state */
    void resetGroup(int group) {
        // The group is created on first use. y starts one image height above 0 with dy 1, using
        // whatever image the group holds, because loadLevel sets groups[1].image only after this
        // call.
        if (groups[group] == null)
            groups[group] = new Tally();
        groups[group].x = 0;
        groups[group].y =
                -canvas.imageHeight(groups[group].image);
        groups[group].dy = 1;
    }

    /** spawnPlayer(int): (re)spawn the player at bottom-center */
    void spawnPlayer(int player) {
        // The player is created on first use and placed at bottom centre. Its collision size comes
        // from the ship image. state 3 keeps it out of collisions until spawnDelay runs out.
        if (players[player] == null)
            players[player] = new Tally();
        players[player].x = canvas.centerX;
        players[player].y = canvas.height;
        players[player].width =
                canvas.imageWidth(1);
        players[player].height =
                canvas.imageHeight(1);
        players[player].state = 3;
        spawnDelay = 30;
    }

    /** initShot(int): allocate and set up shot tally with sprite size */
    void initShot(int shot) {
        // Only the size is set here. Position, velocity, type and state are set by fireShots when
        // the slot is used.
        if (shots[shot] == null)
            shots[shot] = new Tally();
        shots[shot].width =
                canvas.imageWidth(2);
        shots[shot].height =
                canvas.imageHeight(2);
    }

    /** initEnemyShot(int): allocate and set up an enemy shot tally */
    void initEnemyShot(int shot) {
        // The collision size comes from image slot 15, the same image updateEnemyShot draws.
        if (enemyShots[shot] == null)
            enemyShots[shot] = new Tally();
        enemyShots[shot].width =
                canvas.imageWidth(15);
        enemyShots[shot].height =
                canvas.imageHeight(15);
        // Enemy shot slots start off-screen with state 2, so their first update marks them out of
        // bounds.
        enemyShots[shot].x = -100;
        enemyShots[shot].y = -100;
        enemyShots[shot].state = 2;
    }

    /** initEnemy(int): allocate and configure enemy tally by type */
    void initEnemy(int enemy) {
        if (enemies[enemy] == null)
            enemies[enemy] = new Tally();

        // The sprite slot is 30 + 4 * type, which matches the slots loaded by loadEnemyImage.
        // Example: type 6 gives slot 54, and type 11 gives slot 74.
        int slot = 30 + (enemies[enemy].type << 2);
        // Reads type as already left in the slot by spawnWave or an earlier level. Clearing
        // explosion means a reused slot starts undamaged.
        enemies[enemy].explosion = 0;
        enemies[enemy].y = -canvas.imageHeight(slot);
        /* random horizontal position within screen bounds */
        enemies[enemy].x =
                canvas.random(canvas.width);
        enemies[enemy].image = slot;
        enemies[enemy].width =
                canvas.imageWidth(slot);
        enemies[enemy].height =
                canvas.imageHeight(slot);
        enemies[enemy].state = 0;
        // phase 1 is the descent step of the boss patterns in moveEnemyPattern.
        enemies[enemy].phase = 1;

        // Types 1 to 5 die in one hit. Bosses 6, 8, 9, 10 and 11 take 25, 30, 35, 40 and 50 hits
        // and put up the warning text for 15 frames. Every type here scores 100 per hit.
        if (enemies[enemy].type == 1) {
            enemies[enemy].hitPoints = 1;
            enemies[enemy].points = 100;
        }
        if (enemies[enemy].type == 2) {
            enemies[enemy].hitPoints = 1;
            enemies[enemy].points = 100;
        }
        if (enemies[enemy].type == 3) {
            enemies[enemy].hitPoints = 1;
            enemies[enemy].points = 100;
        }
        if (enemies[enemy].type == 4) {
            enemies[enemy].hitPoints = 1;
            enemies[enemy].points = 100;
        }
        if (enemies[enemy].type == 5) {
            enemies[enemy].hitPoints = 1;
            enemies[enemy].points = 100;
        }
        if (enemies[enemy].type == 6) {
            enemies[enemy].hitPoints = 25;
            message = canvas.texts[10];   /* boss warning */
            messageTimer = 15;
            enemies[enemy].points = 100;
        }
        if (enemies[enemy].type == 8) {
            enemies[enemy].hitPoints = 30;
            message = canvas.texts[10];   /* boss warning */
            messageTimer = 15;
            enemies[enemy].points = 100;
        }
        if (enemies[enemy].type == 9) {
            enemies[enemy].hitPoints = 35;
            message = canvas.texts[10];   /* boss warning */
            messageTimer = 15;
            enemies[enemy].points = 100;
        }
        if (enemies[enemy].type == 10) {
            enemies[enemy].hitPoints = 40;
            message = canvas.texts[10];   /* boss warning */
            messageTimer = 15;
            enemies[enemy].points = 100;
        }
        if (enemies[enemy].type == 11) {
            enemies[enemy].hitPoints = 50;
            message = canvas.texts[10];   /* boss warning */
            messageTimer = 15;
            enemies[enemy].points = 100;
        }
        // Stages 2 and 3 double the hit points after the type is chosen. Example: type 11 then
        // needs 100 hits.
        if (stageIndex == 2 | stageIndex == 3)
            enemies[enemy].hitPoints =
                    enemies[enemy].hitPoints << 1;
    }

    /** updateEnemy(int): move and draw one enemy slot */
    void updateEnemy(int enemy) {
        // Empty and state 0 slots are skipped entirely, drawing included.
        if (enemies[enemy] == null) return;
        if (enemies[enemy].state == 0) return;

        // The slot is worked out from type each frame, so a type 1 turned into type 7 draws as the
        // pickup without its image field changing.
        int slot = 30 + (enemies[enemy].type << 2);

        /* move enemy according to type */
        if (enemies[enemy].type == 1) {
                // Type 1 falls 3 plus scrollSpeed per frame. Its x is startX plus a quarter of
                // canvas.sin of (y*10 mod 360), so the sway follows its height.
                enemies[enemy].y =
                enemies[enemy].y +
                3 +
                scrollSpeed;
                enemies[enemy].x =
                enemies[enemy].startX +
                canvas.sin(canvas.mod(enemies[enemy].y * 10, 360)) /
                UNIT_FOUR;
                // Types 1, 2 and 5 fire only in stages 2 and 3, while type 3 fires in every stage.
                // A shot comes once cooldown goes below 0, and fireEnemyShots sets it again.
                if (stageIndex == 2 | stageIndex == 3) {
                if (enemies[enemy].cooldown < 0)
                    fireEnemyShots(enemy, 1);
                else
                    enemies[enemy].cooldown--;
                }
        }
        // Type 2 falls like type 1 and drifts right 3 per frame.
        if (enemies[enemy].type == 2) {
                enemies[enemy].y =
                enemies[enemy].y +
                3 +
                scrollSpeed;
                enemies[enemy].x =
                enemies[enemy].x + 3;
                if (stageIndex == 2 | stageIndex == 3) {
                if (enemies[enemy].cooldown < 0)
                    fireEnemyShots(enemy, 1);
                else
                    enemies[enemy].cooldown--;
                }
        }
        // Type 3 falls like type 1 and drifts left 3 per frame.
        if (enemies[enemy].type == 3) {
                enemies[enemy].y =
                enemies[enemy].y +
                3 +
                scrollSpeed;
                enemies[enemy].x =
                enemies[enemy].x - 3;
                if (enemies[enemy].cooldown < 0)
                fireEnemyShots(enemy, 1);
                else
                enemies[enemy].cooldown--;
        }
        // Types 4 and 7 fall straight at 5 plus scrollSpeed, so a dropped pickup slides down the
        // screen and frees its slot at the bottom.
        if (enemies[enemy].type == 4 |
                enemies[enemy].type == 7) {
                enemies[enemy].y =
                enemies[enemy].y +
                5 +
                scrollSpeed;
        }
        // Type 5 moves down only with the scroll and drifts right 4 per frame. When scrollSpeed is
        // 0 it stays at the same height.
        if (enemies[enemy].type == 5) {
                enemies[enemy].y =
                enemies[enemy].y +
                scrollSpeed;
                enemies[enemy].x =
                enemies[enemy].x + 4;
                if (stageIndex == 2 | stageIndex == 3) {
                if (enemies[enemy].cooldown < 0)
                    fireEnemyShots(enemy, 1);
                else
                    enemies[enemy].cooldown--;
                }
        }
        /* boss pattern movement */
        if (enemies[enemy].type == 6)
                moveEnemyPattern(1, enemy);
        // Boss types 6, 8, 9, 10 and 11 map to patterns 1 to 5.
        if (enemies[enemy].type == 8)
                moveEnemyPattern(2, enemy);
        if (enemies[enemy].type == 9)
                moveEnemyPattern(3, enemy);
        if (enemies[enemy].type == 10)
                moveEnemyPattern(4, enemy);
        if (enemies[enemy].type == 11)
                moveEnemyPattern(5, enemy);

        /* off-screen check */
        if (enemies[enemy].y > canvas.height) {
                // An enemy below the bottom is parked at -1000 and freed, so findFreeEnemy can
                // reuse it. The draw below still runs this frame at the parked point.
                enemies[enemy].y = -1000;
                enemies[enemy].x = -1000;
                enemies[enemy].explosion = 0;
                enemies[enemy].state = 0;
        }

        /* draw or explosion animation */
        if (enemies[enemy].explosion == 0) {
                canvas.drawImage(slot,
                        enemies[enemy].x,
                        enemies[enemy].y,
                        1);
        } else {
                // The explosion counts down from 6 and shows sprite slots 12, 11, 11, 10,
                // 10, 9. At 0 the slot is freed.
                canvas.drawImage(9 + (enemies[enemy].explosion >> 1),
                        enemies[enemy].x,
                        enemies[enemy].y,
                        1);
                enemies[enemy].explosion--;
                if (enemies[enemy].explosion <= 0)
                enemies[enemy].state = 0;
        }
    }

    /** moveEnemyPattern(int, int): move an enemy through a boss attack pattern */
    void moveEnemyPattern(int pattern, int enemy) {
        // Any boss update sets bossActive for the rest of the level.
        bossActive = true;
        if (pattern == 1) {
            /* boss1: sweeps left and right, firing downward */
            if (enemies[enemy].phase == 1) {
                // Phase 1 descends 5 per frame until 40 above the centre, then the sweep begins.
                if (enemies[enemy].y < canvas.centerY - 40) {
                        enemies[enemy].y =
                        enemies[enemy].y + 5;
                } else {
                        enemies[enemy].phase = 2;
                }
            }
            // phase counts the sweep's volleys. Each time cooldown runs out it rises by one, so
            // phases 2 to 6 give five volleys before the boss climbs back up.
            if (enemies[enemy].phase >= 2 &
                    enemies[enemy].phase < 7) {
                        // x moves by an eighth of dx per frame. Example: a boss 20 right of centre
                        // with dx 0 gets dx -20, then moves -3 the next frame, because -20>>3 is
                        // -3.
                        enemies[enemy].x =
                        enemies[enemy].x +
                        (enemies[enemy].dx >> 3);
                        // dx acts as a spring toward centerX, pulling harder the further
                        // the boss is from the centre. This makes the boss swing back and forth
                        // around the middle.
                        enemies[enemy].dx =
                        enemies[enemy].dx -
                        (enemies[enemy].x - canvas.centerX);
                if (enemies[enemy].cooldown < 0) {
                enemies[enemy].phase++;
                fireEnemyShots(enemy, UNIT_ONE);
                } else {
                enemies[enemy].cooldown--;
                }
            }
            // From phase 7 the boss climbs 5 per frame while y is 4 or more. Then it fires a
            // five-shot fan and starts over at phase 1.
            if (enemies[enemy].phase >= 7) {
                if (enemies[enemy].y >= 4) {
                enemies[enemy].y =
                    enemies[enemy].y - 5;
                } else {
                enemies[enemy].phase = 1;
                fireEnemyShots(enemy, 2);
                }
            }
        }

        /* similar patterns for bosses 2-5 */
        if (pattern == 2) {
            // Pattern 2 moves and fires exactly like pattern 1. Only the sprite and the hit points
            // of type 8 differ.
            if (enemies[enemy].phase == 1) {
                if (enemies[enemy].y < canvas.centerY - 40) {
                        enemies[enemy].y =
                        enemies[enemy].y + 5;
                } else { enemies[enemy].phase = 2; }
            }
            if (enemies[enemy].phase >= 2 &
                    enemies[enemy].phase < 7) {
                        enemies[enemy].x =
                        enemies[enemy].x +
                        (enemies[enemy].dx >> 3);
                        enemies[enemy].dx =
                        enemies[enemy].dx -
                        (enemies[enemy].x - canvas.centerX);
                if (enemies[enemy].cooldown < 0) {
                    enemies[enemy].phase++;
                    fireEnemyShots(enemy, 1);
                } else { enemies[enemy].cooldown--; }
            }
            if (enemies[enemy].phase >= 7) {
                if (enemies[enemy].y >= 4) {
                    enemies[enemy].y =
                        enemies[enemy].y - 5;
                } else {
                    enemies[enemy].phase = 1;
                    fireEnemyShots(enemy, 2);
                }
            }
        }
        if (pattern == 3) {
            // Patterns 3 to 5 swing harder: x moves by dx/4, and dx is pulled by half the offset,
            // since - binds tighter than >>. Example: 30 right of centre with dx 0 gives dx -15,
            // then x moves -4 the next frame.
            if (enemies[enemy].phase == 1) {
                if (enemies[enemy].y < canvas.centerY - 40) {
                        enemies[enemy].y =
                        enemies[enemy].y + 5;
                } else { enemies[enemy].phase = 2; }
            }
            if (enemies[enemy].phase >= 2 &
                    enemies[enemy].phase < 7) {
                        enemies[enemy].x =
                        enemies[enemy].x +
                        (enemies[enemy].dx >> 2);
                        enemies[enemy].dx =
                        enemies[enemy].dx -
                        (enemies[enemy].x - canvas.centerX >> 1);
                if (enemies[enemy].cooldown < 0) {
                    enemies[enemy].phase++;
                    fireEnemyShots(enemy, 1);
                } else { enemies[enemy].cooldown--; }
            }
            if (enemies[enemy].phase >= 7) {
                if (enemies[enemy].y >= 4) {
                    enemies[enemy].y =
                        enemies[enemy].y - 5;
                } else {
                    enemies[enemy].phase = 1;
                    fireEnemyShots(enemy, 2);
                }
            }
        }
        if (pattern == 4) {
            if (enemies[enemy].phase == 1) {
                if (enemies[enemy].y < canvas.centerY - 40) {
                    enemies[enemy].y =
                    enemies[enemy].y + 5;
                } else { enemies[enemy].phase = 2; }
            }
            if (enemies[enemy].phase >= 2 &
                    enemies[enemy].phase < 7) {
                enemies[enemy].x =
                    enemies[enemy].x +
                    (enemies[enemy].dx >> 2);
                enemies[enemy].dx =
                    enemies[enemy].dx -
                    (enemies[enemy].x - canvas.centerX >> 1);
                // Patterns 4 and 5 fire the five-shot fan at every volley instead of a single
                // shot.
                if (enemies[enemy].cooldown < 0) {
                    enemies[enemy].phase++;
                    fireEnemyShots(enemy, 2);
                } else { enemies[enemy].cooldown--; }
            }
            if (enemies[enemy].phase >= 7) {
                if (enemies[enemy].y >= 4) {
                    enemies[enemy].y =
                        enemies[enemy].y - 5;
                } else {
                    enemies[enemy].phase = 1;
                    fireEnemyShots(enemy, 2);
                }
            }
        }
        if (pattern == 5) {
            if (enemies[enemy].phase == 1) {
                if (enemies[enemy].y < canvas.centerY - 40) {
                    enemies[enemy].y =
                    enemies[enemy].y + 5;
                } else { enemies[enemy].phase = 2; }
            }
            if (enemies[enemy].phase >= 2 &
                    enemies[enemy].phase < 7) {
                enemies[enemy].x =
                    enemies[enemy].x +
                    (enemies[enemy].dx >> 2);
                enemies[enemy].dx =
                    enemies[enemy].dx -
                    (enemies[enemy].x - canvas.centerX >> 1);
                if (enemies[enemy].cooldown < 0) {
                    enemies[enemy].phase++;
                    fireEnemyShots(enemy, 2);
                } else { enemies[enemy].cooldown--; }
            }
            if (enemies[enemy].phase >= 7) {
                if (enemies[enemy].y >= 4) {
                    enemies[enemy].y =
                        enemies[enemy].y - 5;
                } else {
                    enemies[enemy].phase = 1;
                    fireEnemyShots(enemy, 2);
                }
            }
        }
    }

    /** killPlayer(int): kill player, start death animation */
    void killPlayer(int player) {
        // A hit takes a life. explosion 6 drives a six-tick explosion in updatePlayer, and
        // spawnPlayer is then called.
        lives--;
        players[player].explosion = 6;
    }

    /** checkCollisions(int): test player vs all enemies and handle pickups */
    void checkCollisions(int player) {
        // All enemy slots are scanned. After the loop the game ends when lives is exactly 0 and
        // the last explosion has counted down, so the death animation finishes first.
        for (int ci = 0; ci < enemyCount; ci++) {
            // The player is only hit when state is 1, and that is set only once spawnDelay
            // reaches 0, so the 30 spawn ticks are invincible.
            if (players[player].explosion == 0 &
                enemies[ci].explosion   == 0 &&
                enemies[ci].state == 1 &&
                players[player].state == 1 &&
                collides(enemies[ci],
                            players[player])) {
                // Touching type 7 collects it. In stages 0 and 1 this raises weaponLevel, which
                // picks fireShots' pattern. Any other contact kills the player and resets
                // weaponLevel to 1.
                if (enemies[ci].type == 7) {
                    if (stageIndex == 0 | stageIndex == 1)
                        weaponLevel++;
                    // A collected pickup frees its slot at once, with no explosion.
                    enemies[ci].state = 0;
                } else {
                    killPlayer(player);
                    // Contact also explodes the enemy whatever its hit points, with no points and
                    // no bossDefeated.
                    enemies[ci].explosion = 6;
                    enemies[ci].state = 2;
                    weaponLevel = 1;
                }
            }
        }

        /* game over when dead with no lives remaining */
        if (lives == 0 & players[player].explosion == 0)
            alive = 0;
    }

    /** collides(Tally, Tally): AABB overlap test using half-size collision box */
    boolean collides(Tally a, Tally b) {
        // The boxes overlap when the centre distance on each axis is less than half the summed
        // sizes. The test is strict and uses integer division. Example: widths 10 and 16 at x 100
        // and 112 give 12 < 13, so x overlaps.
        if (canvas.abs(a.x -
                         b.x) <
                (a.width + b.width) / 2 &&
            canvas.abs(a.y -
                         b.y) <
                (a.height + b.height) / 2)
            return true;
        return false;
    }

    /** loadWave(String): parse a wave file and fill spawn table */
    void loadWave(String file) {
        // lineIdx counts only stored lines, so entry i is the i-th data line of the file.
        int lineIdx = 0;
        String line = "";
        canvas.openFile(file);
        while (!canvas.endOfFile) {
            line = canvas.readLine();
            // The line read when endOfFile turns true is dropped, and so is a line equal to "#".
            // Fields 1 to 4 give enemy type, schedule step, x and y.
            if (!canvas.endOfFile &
                    line.compareTo("#") != 0) {
                // A bad number stops parsing that line but keeps it counted. Fields not yet parsed
                // keep whatever that entry held before.
                try {
                    if (spawns[lineIdx] == null)
                        spawns[lineIdx] = new SpawnEntry();
                    spawns[lineIdx].enemyType =
                            Integer.parseInt(canvas.getField(line, 1));
                    spawns[lineIdx].wave =
                            Integer.parseInt(canvas.getField(line, 2));
                    spawns[lineIdx].spawnX =
                            Integer.parseInt(canvas.getField(line, 3));
                    spawns[lineIdx].spawnY =
                            Integer.parseInt(canvas.getField(line, 4));
                } catch (NumberFormatException e) {}
                lineIdx++;
            }
        }
        canvas.closeFile();
        // spawnTotal is one less than the entries stored, and spawnWave scans only indexes below
        // it.
        spawnTotal = lineIdx - 1;
    }

    /** findFreeEnemy(): returns index of first unused enemy slot */
    int findFreeEnemy() {
        // Returns the first state 0 slot. Exploding slots in state 2 count as busy, and when every
        // slot is busy slot 0 is returned and reused.
        for (int ji = 0; ji < enemyCount; ji++) {
            if (enemies[ji].state == 0)
                return ji;
        }
        return 0;
    }

    /** spawnWave(int): activate enemies scheduled for the given wave number */
    void spawnWave(int wave) {
        int lastSpawnedWave = 0;
        // The scan starts at 0 and stops at the first entry with a later step, so a wave file must
        // list steps in non-decreasing order. Example: steps 0, 0, 3, 5 with step 3 spawn entry 2
        // and stop at entry 3.
        for (int si = 0; spawns[si].wave <= wave &
                si < spawnTotal; si++) {
            if (spawns[si].wave == wave) {
                // initEnemy reads type to choose the sprite and hit points, so type must be
                // set before initEnemy is called.
                int nextSlot = findFreeEnemy();
                enemies[nextSlot].type = spawns[si].enemyType;
                initEnemy(nextSlot);
                // state, x and y are set after initEnemy, because initEnemy puts
                // the enemy above the screen at a random x with state 0.
                enemies[nextSlot].state     = 1;
                enemies[nextSlot].x     = spawns[si].spawnX;
                enemies[nextSlot].y     = spawns[si].spawnY;
                // startX keeps the spawn x. Type 1 uses it as the centre of its sine-wave sway.
                enemies[nextSlot].startX      = spawns[si].spawnX;
                enemies[nextSlot].startY      = spawns[si].spawnY;
            }
        }
    }

    /** checkGameOver(): detect no-lives and end game after 30 frames */
    void checkGameOver() {
        // Runs every frame once alive is 0. The text is drawn each time, and finished is set on
        // the 31st frame.
        if (alive != 0)
            return;
        gameOver = true;
        canvas.drawString(UNIT_ONE,
                canvas.centerX,
                canvas.centerY,
                "GAME OVER",
                0);
        gameOverTimer++;
        if (gameOverTimer > 30)
            finished = true;
    }

    /** loadEnemyImage(int, String): load an enemy sprite into its image slot */
    void loadEnemyImage(int idx, String path) {
        // The slot is idx * 4 + 30. Example: idx 1 goes to slot 34, and idx 11 goes to slot 74.
        // newGame calls this before initShot, so the slots are filled by the time any enemy is set
        // up.
        canvas.loadImage((idx << 2) + 30, path);
    }

    /** updateGroup(int): move scrolling background layer downward */
    void updateGroup(int group) {
        // While above the bottom edge plus one image height, the layer is pinned to centerX and
        // falls by dy + scrollSpeed. Past that point it restarts one height above the top with dy
        // 2 at x = random(2*width) - centerX, an x kept only for that frame because the next frame
        // pins it to centerX again.
        if (groups[group].y < canvas.height + canvas.imageHeight(groups[group].image)) {
            groups[group].x = canvas.centerX;
            groups[group].y = groups[group].y + groups[group].dy + scrollSpeed;
        } else {
            groups[group].y = -canvas.imageHeight(groups[group].image);
            groups[group].x = canvas.random(canvas.width << 1) -
                    canvas.centerX;
            groups[group].dy = 2;
        }
        canvas.drawImage(groups[group].image,
            groups[group].x,
            groups[group].y,
            1);
    }

    /** fireEnemyShots(int, int): fire enemy shots from the given enemy's position */
    void fireEnemyShots(int enemy, int type) {
        // Type 1 fires one shot drifting right 1 and falling 6. The cooldown checks run in order
        // and later ones win, so stage 3 or an active boss gives 10, stage 2 gives 14, and stages
        // 0 and 1 give 16.
        if (type == 1) {
            enemyShots[enemyShotIndex].type = type;
            enemyShots[enemyShotIndex].x = enemies[enemy].x;
            enemyShots[enemyShotIndex].y = enemies[enemy].y;
            enemyShots[enemyShotIndex].dx = 1;
            enemyShots[enemyShotIndex].dy = 6;
            enemyShots[enemyShotIndex].state = 1;
            if (stageIndex == 0 | stageIndex == 1)
                enemies[enemy].cooldown = 16;
            if (stageIndex == 2)
                enemies[enemy].cooldown = 14;
            if (stageIndex == 3 | bossActive)
                enemies[enemy].cooldown = 10;
        }
        // Five shots fan out with sideways speed 2, 1, 0, -1 and -2. enemyShotIndex is advanced
        // between them so each uses its own slot in the 10-slot ring.
        if (type == 2) {
            enemyShots[enemyShotIndex].type = type;
            enemyShots[enemyShotIndex].x = enemies[enemy].x + 5;
            enemyShots[enemyShotIndex].y = enemies[enemy].y;
            enemyShots[enemyShotIndex].dx = 2;
            enemyShots[enemyShotIndex].dy = 6;
            enemyShots[enemyShotIndex].state = 1;
            enemies[enemy].cooldown = 10;
            enemyShotIndex++;
            if (enemyShotIndex >= enemyShotCount)
                enemyShotIndex = 0;
            enemyShots[enemyShotIndex].type = type;
            enemyShots[enemyShotIndex].x = enemies[enemy].x + 3;
            enemyShots[enemyShotIndex].y = enemies[enemy].y;
            enemyShots[enemyShotIndex].dx = 1;
            enemyShots[enemyShotIndex].dy = 6;
            enemyShots[enemyShotIndex].state = 1;
            enemies[enemy].cooldown = 10;
            enemyShotIndex++;
            if (enemyShotIndex >= enemyShotCount)
                enemyShotIndex = 0;
            enemyShots[enemyShotIndex].type = type;
            enemyShots[enemyShotIndex].x = enemies[enemy].x;
            enemyShots[enemyShotIndex].y = enemies[enemy].y;
            enemyShots[enemyShotIndex].dx = 0;
            enemyShots[enemyShotIndex].dy = 6;
            enemyShots[enemyShotIndex].state = 1;
            enemies[enemy].cooldown = 10;
            enemyShotIndex++;
            if (enemyShotIndex >= enemyShotCount)
                enemyShotIndex = 0;
            enemyShots[enemyShotIndex].type = type;
            enemyShots[enemyShotIndex].x = enemies[enemy].x - 3;
            enemyShots[enemyShotIndex].y = enemies[enemy].y;
            enemyShots[enemyShotIndex].dx = -1;
            enemyShots[enemyShotIndex].dy = 6;
            enemyShots[enemyShotIndex].state = 1;
            enemies[enemy].cooldown = 10;
            enemyShotIndex++;
            if (enemyShotIndex >= enemyShotCount)
                enemyShotIndex = 0;
            enemyShots[enemyShotIndex].type = type;
            enemyShots[enemyShotIndex].x = enemies[enemy].x - 5;
            enemyShots[enemyShotIndex].y = enemies[enemy].y;
            enemyShots[enemyShotIndex].dx = -2;
            enemyShots[enemyShotIndex].dy = 6;
            enemyShots[enemyShotIndex].state = 1;
            enemies[enemy].cooldown = 10;
        }
        // This final step moves past the last slot written, for both shot types.
        enemyShotIndex++;
        if (enemyShotIndex >= enemyShotCount)
            enemyShotIndex = 0;
    }

    /** fireShots(int, int): spawn appropriate shot pattern for given weapon level */
    void fireShots(int player, int level) {
        // Levels above 10 fire as level 10.
        if (level > 10)
            level = 10;
        /* single shot: level 1 in stages 0+1 */
        if ((stageIndex == 0 | stageIndex == 1) & level == 1) {
            // Level 1 fires one straight shot only in stages 0 and 1. The level blocks and the
            // stage 2 and 3 block below are separate ifs, so in those stages a higher level fires
            // both patterns in one call.
            shots[shotIndex].type = level;
            shots[shotIndex].x = players[player].x;
            shots[shotIndex].y = players[player].y;
            shots[shotIndex].dx = 0;
            shots[shotIndex].dy = -10;
            shots[shotIndex].state = 1;
            // cooldown is the fire cooldown in frames. handleInput counts it down and allows a
            // shot only at 0 or below.
            players[player].cooldown = 5;
        }
        /* twin shot */
        if (level == 2) {
            // Multi-shot patterns fill consecutive ring slots, moving shotIndex between shots. The
            // step after the last shot is taken once at the end of the method.
            shots[shotIndex].type = level;
            shots[shotIndex].x = players[player].x + 5;
            shots[shotIndex].y = players[player].y;
            shots[shotIndex].state = 1;
            shots[shotIndex].dx = 1;
            shots[shotIndex].dy = -10;
            shotIndex++;
            if (shotIndex >= shotCount)
                shotIndex = 0;
            shots[shotIndex].type = level;
            shots[shotIndex].x = players[player].x - 5;
            shots[shotIndex].y = players[player].y;
            shots[shotIndex].state = 1;
            shots[shotIndex].dx = -1;
            shots[shotIndex].dy = -10;
            players[player].cooldown = 6;
        }
        /* triple shot */
        if (level == 3 | level == 4) {
            shots[shotIndex].type = level;
            shots[shotIndex].x = players[player].x + 5;
            shots[shotIndex].y = players[player].y;
            shots[shotIndex].state = 1;
            shots[shotIndex].dx = 1;
            shots[shotIndex].dy = -10;
            shotIndex++;
            if (shotIndex >= shotCount)
                shotIndex = 0;
            shots[shotIndex].type = level;
            shots[shotIndex].x = players[player].x;
            shots[shotIndex].y = players[player].y;
            shots[shotIndex].state = 1;
            shots[shotIndex].dx = 0;
            shots[shotIndex].dy = -10;
            shotIndex++;
            if (shotIndex >= shotCount)
                shotIndex = 0;
            shots[shotIndex].type = level;
            shots[shotIndex].x = players[player].x - 5;
            shots[shotIndex].y = players[player].y;
            shots[shotIndex].state = 1;
            shots[shotIndex].dx = -1;
            shots[shotIndex].dy = -10;
            players[player].cooldown = 6;
        }
        /* spread shot */
        if (level == 5 | level == 6 | level == 7) {
            // The outer shots start 9 either side and move inward 2 per frame, so they cross the
            // centre line after about five frames.
            shots[shotIndex].type = level;
            shots[shotIndex].x = players[player].x - 9;
            shots[shotIndex].y = players[player].y;
            shots[shotIndex].state = 1;
            shots[shotIndex].dx = 2;
            shots[shotIndex].dy = -10;
            shotIndex++;
            if (shotIndex >= shotCount)
                shotIndex = 0;
            shots[shotIndex].type = level;
            shots[shotIndex].x = players[player].x;
            shots[shotIndex].y = players[player].y;
            shots[shotIndex].state = 1;
            shots[shotIndex].dx = 0;
            shots[shotIndex].dy = -10;
            shotIndex++;
            if (shotIndex >= shotCount)
                shotIndex = 0;
            shots[shotIndex].type = level;
            shots[shotIndex].x = players[player].x + 9;
            shots[shotIndex].y = players[player].y;
            shots[shotIndex].state = 1;
            shots[shotIndex].dx = -2;
            shots[shotIndex].dy = -10;
            players[player].cooldown = 5;
        }
        /* 5-way spread */
        if (level == 10) {
            // Five shots fan out with sideways speed 2, 1, 0, -1 and -2 from starts 7 apart on
            // each side.
            shots[shotIndex].type = level;
            shots[shotIndex].x = players[player].x + 7;
            shots[shotIndex].y = players[player].y;
            shots[shotIndex].state = 1;
            shots[shotIndex].dx = 2;
            shots[shotIndex].dy = -10;
            shotIndex++;
            if (shotIndex >= shotCount)
                shotIndex = 0;
            shots[shotIndex].type = level;
            shots[shotIndex].x = players[player].x + 3;
            shots[shotIndex].y = players[player].y;
            shots[shotIndex].state = 1;
            shots[shotIndex].dx = 1;
            shots[shotIndex].dy = -10;
            shotIndex++;
            if (shotIndex >= shotCount)
                shotIndex = 0;
            shots[shotIndex].type = level;
            shots[shotIndex].x = players[player].x;
            shots[shotIndex].y = players[player].y;
            shots[shotIndex].state = 1;
            shots[shotIndex].dx = 0;
            shots[shotIndex].dy = -10;
            shotIndex++;
            if (shotIndex >= shotCount)
                shotIndex = 0;
            shots[shotIndex].type = level;
            shots[shotIndex].x = players[player].x - 3;
            shots[shotIndex].y = players[player].y;
            shots[shotIndex].state = 1;
            shots[shotIndex].dx = -1;
            shots[shotIndex].dy = -10;
            shotIndex++;
            if (shotIndex >= shotCount)
                shotIndex = 0;
            shots[shotIndex].type = level;
            shots[shotIndex].x = players[player].x - 7;
            shots[shotIndex].y = players[player].y;
            shots[shotIndex].state = 1;
            shots[shotIndex].dx = -2;
            shots[shotIndex].dy = -10;
            players[player].cooldown = 7;
        }
        /* wide spread */
        if (level == 8 | level == 9) {
            // The outer two of the five shots fly flat sideways at 10 per frame with no vertical
            // speed, while the middle three climb.
            shots[shotIndex].type = level;
            shots[shotIndex].x = players[player].x + 7;
            shots[shotIndex].y = players[player].y;
            shots[shotIndex].state = 1;
            shots[shotIndex].dx = 10;
            shots[shotIndex].dy = 0;
            shotIndex++;
            if (shotIndex >= shotCount)
                shotIndex = 0;
            shots[shotIndex].type = level;
            shots[shotIndex].x = players[player].x + 3;
            shots[shotIndex].y = players[player].y;
            shots[shotIndex].state = 1;
            shots[shotIndex].dx = 2;
            shots[shotIndex].dy = -10;
            shotIndex++;
            if (shotIndex >= shotCount)
                shotIndex = 0;
            shots[shotIndex].type = level;
            shots[shotIndex].x = players[player].x;
            shots[shotIndex].y = players[player].y;
            shots[shotIndex].state = 1;
            shots[shotIndex].dx = 0;
            shots[shotIndex].dy = -10;
            shotIndex++;
            if (shotIndex >= shotCount)
                shotIndex = 0;
            shots[shotIndex].type = level;
            shots[shotIndex].x = players[player].x - 3;
            shots[shotIndex].y = players[player].y;
            shots[shotIndex].state = 1;
            shots[shotIndex].dx = -2;
            shots[shotIndex].dy = -10;
            shotIndex++;
            if (shotIndex >= shotCount)
                shotIndex = 0;
            shots[shotIndex].type = level;
            shots[shotIndex].x = players[player].x - 7;
            shots[shotIndex].y = players[player].y;
            shots[shotIndex].state = 1;
            shots[shotIndex].dx = -10;
            shots[shotIndex].dy = 0;
            players[player].cooldown = 7;
        }
        /* three parallel shots in stages 2+3 */
        if (stageIndex == 2 | stageIndex == 3) {
            // Stages 2 and 3 add three straight shots 24 pixels apart at any level, with a
            // cooldown of 6 that replaces any set above.
            shots[shotIndex].type = level;
            shots[shotIndex].x = players[player].x;
            shots[shotIndex].y = players[player].y;
            shots[shotIndex].dx = 0;
            shots[shotIndex].dy = -10;
            shots[shotIndex].state = 1;
            shotIndex++;
            if (shotIndex >= shotCount)
                shotIndex = 0;
            shots[shotIndex].type = level;
            shots[shotIndex].x = players[player].x - 24;
            shots[shotIndex].y = players[player].y;
            shots[shotIndex].state = 1;
            shots[shotIndex].dx = 0;
            shots[shotIndex].dy = -10;
            shotIndex++;
            if (shotIndex >= shotCount)
                shotIndex = 0;
            shots[shotIndex].type = level;
            shots[shotIndex].x = players[player].x + 24;
            shots[shotIndex].y = players[player].y;
            shots[shotIndex].state = 1;
            shots[shotIndex].dx = 0;
            shots[shotIndex].dy = -10;
            players[player].cooldown = 6;
        }
        shotIndex++;
        if (shotIndex >= shotCount)
            shotIndex = 0;
    }

    /** drawHud(): render score and lives in the top corners */
    void drawHud() {
        // Score and lives are prefixed with texts 11 and 12 and drawn in the top corners on every
        // frame.
        canvas.graphics.setColor(255, 255, 255);

        canvas.drawString(0, 2, 2,
                  canvas.texts[11] + score,
                  1);

        canvas.drawString(0, canvas.width - 2, 2,
                canvas.texts[12] + lives,
                -1);

        // The boss warning stays for messageTimer frames, 15 as set by initEnemy. loadLevel clears
        // the timer at each level.
        if (messageTimer > 0) {
            messageTimer--;
            canvas.drawString(0,
                        canvas.centerX,
                        canvas.centerY,
                        message,
                        0);
        }
    }

    /** updateEnemyShot(int): move an enemy shot and check player hit */
    void updateEnemyShot(int shot) {
        // Shots that leave the screen get state 2, but they are still moved, tested against
        // the player and drawn every frame whatever state holds.
        if (enemyShots[shot].x < 0 |
                enemyShots[shot].x > canvas.width |
                enemyShots[shot].y < 0 |
                enemyShots[shot].y > canvas.height)
                enemyShots[shot].state = 2;

        enemyShots[shot].x =
                enemyShots[shot].x +
                enemyShots[shot].dx;
        enemyShots[shot].y =
                enemyShots[shot].y +
                enemyShots[shot].dy;

        /* check if this shot hits the player */
        if (players[0].state == 1 &&
            players[0].explosion   == 0 &&
            stageIndex != 4 &&
            collides(enemyShots[shot],
                        players[0])) {
            // A hit counts only while the player is in state 1 and not exploding, and never in the
            // final stage. The weapon falls back to level 1, as with enemy contact.
            killPlayer(0);
            enemyShots[shot].state = 2;
            weaponLevel = 1;
        }
        // Drawn from slot 15 every frame whatever the shot's state.
        canvas.drawImage(15, enemyShots[shot].x, enemyShots[shot].y, 1);
    }

    /** showScrollText(String, int): display a scrollable text file in a dialog */
    void showScrollText(String file, int textType) {
        int closed = 0;
        // wrapText fills this buffer and sets canvas.wrappedLineCount, which the loop uses as the
        // line total. The buffer holds at most 100 lines.
        String[] lineBuf = new String[100];
        canvas.setMessage(1, 0, 0, 0, "");
        canvas.resetInput();
        canvas.releaseImages();
        canvas.wrapText(file, -1, -1, lineBuf, 0, canvas.width - 12);
        // Starting at -5 leaves the first five rows blank, so the text scrolls in from below.
        int scrollY = -5;
        int scrollOffset = 0;
        while (closed == 0) {
            canvas.graphics.setColor(0, 0, 0);
            canvas.fillArea(2, 0, 0,
                        canvas.width,
                        canvas.height);
            // The visible row count is the height minus 40, divided by 13, and never less than 3.
            // Example: height 204 gives 164/13 = 12 rows, while rows are drawn 20 pixels apart.
            int visible = (canvas.height - 40) / 13;
            canScroll = visible > 2;
            if (visible < 3)
                visible = 3;
            canvas.darkColor = canvas.rgb(50, 50, 50);
            canvas.lightColor = canvas.rgb(250, 250, 250);
            if (canScroll)
                canvas.drawRoundBox(5, 20,
                canvas.width - 10,
                canvas.height - 35, 8, 8);
            else
                canvas.drawRoundBox(5, 20,
                canvas.width - 10,
                canvas.height - 25, 8, 8);
            canvas.graphics.setColor(255, 255, 255);
            canvas.drawPanel();
            if (canScroll)
                canvas.graphics.setClip(5, 22, canvas.width - 10,
                canvas.height - 38);
            else
                canvas.graphics.setClip(5, 22, canvas.width - 10,
                canvas.height - 28);
            int lineCount = 0;
            // Draws visible+2 rows starting at scrollY. Row n sits at y 10 + 20n - scrollOffset,
            // so as scrollOffset runs from 0 to 20 the text slides up one row. Type 1 text is
            // left-aligned at x 8, and other types are centred.
            for (int li = scrollY; li < scrollY + visible + 2; li++) {
                lineCount++;
                if (li >= 0 & li < canvas.wrappedLineCount) {
                    if (textType == 1)
                        canvas.drawString(canvas.textFont, 8,
                    10 + lineCount * 20 - scrollOffset,
                    lineBuf[li],
                    1);
                    else
                        canvas.drawString(canvas.textFont,
                    canvas.centerX,
                    10 + lineCount * 20 - scrollOffset,
                    lineBuf[li],
                    0);
                }
            }
            // The text advances one line every 21 frames. The view closes by itself once scrollY
            // reaches wrappedLineCount - visible + 2.
            scrollOffset++;
            if (scrollOffset > 20) {
                scrollOffset = 0;
                scrollY++;
                if (scrollY >= canvas.wrappedLineCount - visible + 2)
                    closed = 1;
            }
            canvas.resetClip();
            // Down jumps the sliding offset to the row boundary and moves one line while more text
            // remains.
            if (canvas.actionPressed[6]) {
                scrollOffset = 20;
                canvas.onScrollDown();
                if (scrollY < canvas.wrappedLineCount - visible) scrollY++;
            }
            if (canvas.actionPressed[1]) {
                scrollOffset = 0;
                canvas.onScrollUp();
                if (scrollY > 0) scrollY--;
            }
            // Any of these key codes closes the view at once.
            if (canvas.isKeyPressed(35) | canvas.isKeyPressed(53) | canvas.isKeyPressed(20) |
                canvas.isKeyPressed(32) | canvas.isKeyPressed(-32) | canvas.isKeyPressed(13)) {
                closed = 1;
                canvas.resetInput();
            }
            canvas.flushScreen();
            canvas.sleepFrame(100);
        }
        canvas.resetInput();
        canvas.setMessage(1, 0, 0, 0, "");
    }

    /** loadLevel(int): set up background, wave data, and enemies for given level */
    void loadLevel(int level) {
        // Each level clears bossActive, the warning timer and auto-fire before it loads its
        // background.
        canvas.resetInput();
        canvas.releaseImages();
        bossActive  = false;
        messageTimer = 0;
        autoFire = 0;
        // Levels 1, 5 and 6 share the first background image, and levels 2 and 4 share the second.
        if (level == 1 | level == 5 | level == 6)
            canvas.loadImage(4, "/pics/acc/fondo_01a");
        if (level == 2)
            canvas.loadImage(4, "/pics/acc/fondo_02a");
        if (level == 3)
            canvas.loadImage(4, "/pics/acc/fondo_03a");
        if (level == 4)
            canvas.loadImage(4, "/pics/acc/fondo_02a");
        if (level != 6) {
            // The file name is built from the level number, so level 3 reads /wave_03.txt. Level 6
            // skips the wave, group and enemy setup.
            loadWave("/wave_0" + level + ".txt");
            for (int i = 0; i < groupCount; i++)
                resetGroup(i);
        }
        // groups[1] always shows image slot 4, the background loaded just above.
        groups[1].image = 4;
        if (level != 6) {
            spawnTimer = 0;
            scheduleStep = 0;
            // The weapon is reset only at level 1 of stage 0. Other levels keep the current
            // weaponLevel.
            if (level == 1 & stageIndex == 0)
                weaponLevel = 1;
            // Every enemy slot is set up again from its leftover type, which leaves all of them in
            // state 0 until spawnWave activates them.
            for (int i = 0; i < enemyCount; i++)
                initEnemy(i);
        }
    }

    /** runMenu(): main menu event loop */
    void runMenu() {
        // One pass per menu frame until the exit item sets finished. A game started here runs
        // entirely inside this loop.
        while (!finished) {
            canvas.clearScreen();

            canvas.graphics.setColor(250, 250, 250);

            if (soundOff == 0) {
                if (!canvas.isSoundPlaying(0))
                    canvas.playSound(0);
            }

            // Items run from 2 to 6 and wrap at both ends: new game, help, about, sound, exit.
            if (menuIndex < 2)
                menuIndex = 6;
            if (menuIndex > 6)
                menuIndex = 2;

            canvas.darkColor = canvas.rgb(50, 50, 50);
            canvas.lightColor = canvas.rgb(250, 250, 250);

            // blinkTimer cycles 0 to 20, and the cursor is drawn while it is under 10, so it shows
            // on 10 of every 21 frames.
            if (blinkTimer < 10)
                canvas.drawImage(6,
                            canvas.centerX,
                            canvas.centerY - 9, 0);
            blinkTimer++;
            if (blinkTimer > 20)
                blinkTimer = 0;

            canvas.drawRoundBox(canvas.centerX - 40,
                            canvas.centerY - 4, 75, 18, 8, 8);

            // Item 5 is the literal "Sound", item 6 shows texts[5], and items 2 to 4 show texts 2
            // to 4.
            if (menuIndex == 5)
                canvas.drawString(1, canvas.centerX, canvas.centerY,
                            "Sound", 0);
            else if (menuIndex == 6)
                canvas.drawString(1, canvas.centerX, canvas.centerY,
                            canvas.texts[menuIndex - 1], 0);
            else
                canvas.drawString(1, canvas.centerX, canvas.centerY,
                            canvas.texts[menuIndex], 0);

            // Either action lowers the index by one, and the other pair raises it. The wrap above
            // keeps it in range next frame.
            if (canvas.actionPressed[1] | canvas.actionPressed[5]) {
                menuIndex--;
                canvas.click();
            }
            if (canvas.actionPressed[6] | canvas.actionPressed[2]) {
                menuIndex++;
                canvas.click();
            }

            if (canvas.actionPressed[8] | canvas.isKeyPressed(53)) {
                // Music stops before play, and newGame's frame loop starts it again when sound is
                // on.
                if (menuIndex == 2) {
                    canvas.resetInput();
                    canvas.setMessage(1, 0, 0, 0, "");
                    canvas.stopSound(0);
                    newGame();
                }
                if (menuIndex == 3) {
                    // Help and about files are chosen by the first three letters of texts[0] in
                    // lower case. Example: texts[0] starting "Eng" opens /help_eng.txt.
                    String lang = canvas.texts[0].substring(0, 3).toLowerCase();
                    showScrollText("/help_" + lang + ".txt", 1);
                }
                if (menuIndex == 4) {
                    String lang = canvas.texts[0].substring(0, 3).toLowerCase();
                    showScrollText("/about_" + lang + ".txt", 0);
                }
                // Toggles soundOff and stops or starts the menu music to match. The same flag also
                // gates the music during play.
                if (menuIndex == 5) {
                    if (soundOff == 0) {
                        soundOff = 1;
                        canvas.stopSound(0);
                        canvas.click();
                    } else {
                        soundOff = 0;
                        if (!canvas.isSoundPlaying(0))
                            canvas.playSound(0);
                        canvas.click();
                    }
                }
                // Sets the flag that ends this loop, after which loadAndRun ends the MIDlet.
                if (menuIndex == 6) {
                    finished = true;
                    canvas.resetInput();
                }
            }

            /* show the frame and wait */
            canvas.flushScreen();
            canvas.sleepFrame(100);
        }

        canvas.setMessage(1, 0, 0, 0, "");
    }
}
