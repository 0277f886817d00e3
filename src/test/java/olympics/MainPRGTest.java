/*
 * Drives MainPRG on a headless MicroEmulator device. device() sets up the emulator once, midlet()
 * builds the MIDlet in a new context, and started() runs startApp until the menu loop ticks. Menu
 * tests send keys through the canvas's keyPressed and keyReleased, then poll game fields with
 * waitFor, because the game runs on its own thread. The level tests instead use level1() and call
 * update, spawn and collision methods directly from the test thread. quit() sets finished after
 * every test and joins any game thread still alive.
 */
package olympics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** The game's jobs, played through its own thread and keys, then the rules they rest on. */
public class MainPRGTest {
    MainPRG game;

    /** The headless device that org.microemu.app.Headless sets up before it starts a MIDlet. */
    @BeforeClass
    public static void device() throws Exception {
        // Headless keeps its emulator in a private field, so reflection reads it and the device
        // parameters are set without Headless launching a MIDlet. "--rms memory" is passed just as
        // a command-line argument would be.
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        Common common = (Common) emulator.get(new Headless());
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }

    /** A MIDlet in its own context, as the emulator makes it. */
    MainPRG midlet() {
        // The context is put on this thread before the MIDlet is built, and the new MIDlet is then
        // registered as current, in the same order the emulator uses when it launches one.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        game = new MainPRG();
        MIDletBridge.setCurrentMIDlet(game);
        return game;
    }

    /** The started MIDlet, once its menu runs. */
    MainPRG started() {
        midlet().startApp();
        waitFor(() -> game.blinkTimer > 0);
        return game;
    }

    /** A game set up as loadAndRun and newGame do, at level 1, driven by the test's own calls. */
    MainPRG level1() {
        // setScreenSize must come before initGraphics, which creates a width by height image; at
        // the default 0 by 0 size, Image.createImage throws. configure must come before loadTexts,
        // which reads "/texts_017.txt" here.
        GameCanvas c = midlet().canvas = new GameCanvas();
        c.configure("017");
        c.setScreenSize(176, 204);
        c.initGraphics();
        c.loadTexts();
        c.loadImage(1, "/pics/acc/navetta");
        c.loadImage(2, "/pics/acc/colpo");
        // Types 6, 8, 9, 10 and 11 get the boss picture, and types 1 to 5 and 7 get the ordinary
        // monster.
        for (int type = 1; type <= 11; type++)
            game.loadEnemyImage(type, type == 6 || type > 7 ? "/pics/acc/boss1" : "/pics/acc/mostro");
        for (int i = 0; i < game.shotCount; i++)
            game.initShot(i);
        game.alive = 1;
        game.lives = 3;
        game.spawnPlayer(0);
        game.loadLevel(1);
        return game;
    }

    @After
    public void quit() throws InterruptedException {
        // Tries up to 20 joins of 300 ms each, so about 6 seconds at most, and sets finished again
        // on every pass. It is skipped when no MIDlet was built.
        for (int i = 0; i < 20 && game != null && game.gameThread.isAlive(); i++) {
            game.finished = true;
            game.gameThread.join(300);
        }
    }

    void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms and fails the test once 20 seconds pass without the condition holding.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) {}
        }
    }

    /** tap(int): press and release a key, as a quick player does */
    void tap(int keyCode) {
        // Release follows press at once, so keysHeld is false again before the next frame.
        // keysTapped stays set until sleepFrame folds it into keysPressed, so the game sees the
        // key for exactly one frame.
        game.canvas.keyPressed(keyCode);
        game.canvas.keyReleased(keyCode);
    }

    /** tapAction(int): tap the key of a game action and wait until the menu shows the item */
    void tapAction(int action, int menuIndex) {
        // getKeyCode turns the game action into this device's key code, and the wait holds until
        // the menu loop has handled the tap.
        tap(game.canvas.getKeyCode(action));
        waitFor(() -> game.menuIndex == menuIndex);
    }

    /** closeWith(int): tap the key that leaves a game or a text, and wait for the menu */
    void closeWith(int keyCode) {
        // Any change of blinkTimer from this snapshot shows that the menu loop is running again.
        int blink = game.blinkTimer;
        tap(keyCode);
        waitFor(() -> game.blinkTimer != blink);
    }

    /** An enemy of the given type at (x, y), in play, as spawnWave sets it. */
    Tally enemy(int slot, int type, int x, int y) {
        Tally e = game.enemies[slot];
        e.type = type;
        // The type is set before initEnemy runs. State and position are set afterwards, so they
        // replace whatever initEnemy leaves in them.
        game.initEnemy(slot);
        e.state = 1;
        e.x = x;
        e.y = y;
        return e;
    }

    /** One player shot that reaches (x, y) on its next move. */
    void shootAt(int x, int y) {
        // The shot starts 10 below the target and moves by dy. For example, a target y of 100
        // starts the shot at 110, and one updateShot brings it to 100.
        Tally s = game.shots[0];
        s.state = 1;
        s.x = x;
        s.y = y + 10;
        s.dy = -10;
        game.updateShot(0);
    }

    @Test
    public void startLoadsTextsArrowsAndMusicThenRunsTheMenu() {
        started();
        assertEquals("English", game.canvas.texts[0]);
        assertTrue(game.canvas.imageWidth(6) > 0);
        assertTrue(game.canvas.isSoundPlaying(0));
        assertEquals(2, game.menuIndex);
        GameCanvas canvas = game.canvas;
        game.pauseApp();
        game.startApp();
        assertTrue(canvas == game.canvas);
        int blink = game.blinkTimer;
        waitFor(() -> game.blinkTimer != blink);
    }

    @Test
    public void menuKeysMoveThroughItemsAndWrap() {
        started();
        for (int item = 3; item <= 6; item++)
            tapAction(Canvas.DOWN, item);
        tapAction(Canvas.DOWN, 2);
        tapAction(Canvas.UP, 6);
        tapAction(Canvas.RIGHT, 5);
        tapAction(Canvas.LEFT, 6);
    }

    @Test
    public void newGamePlaysLevelOneShootsScoresAndHashEndsIt() {
        started();
        tap(game.canvas.getKeyCode(Canvas.FIRE));
        waitFor(() -> game.spawnTotal > 0);
        assertEquals(1, game.waveIndex);
        assertEquals(3, game.lives);
        assertTrue(game.canvas.imageWidth(1) > 0);
        // wave_01's first entry: type 4 at x 88, straight above the ship, which fires while 5 is held
        waitFor(() -> game.enemies[0].state == 1 && game.enemies[0].type == 4);
        assertEquals(88, game.enemies[0].x);
        game.canvas.keyPressed('5');
        waitFor(() -> game.score > 0);
        game.canvas.keyReleased('5');
        // The extra 5000 carries the score past the next bonus line. The game then grants a fourth
        // life and moves nextBonusScore to 55000.
        game.score += 5000;
        waitFor(() -> game.lives == 4);
        assertEquals(55000, game.nextBonusScore);
        closeWith('#');
        tapAction(Canvas.DOWN, 3);
    }

    @Test
    public void helpIsWrappedShownAndClosedByAKey() {
        started();
        tapAction(Canvas.DOWN, 3);
        tap(game.canvas.getKeyCode(Canvas.FIRE));
        // help_eng.txt has 15 lines; the long ones break
        waitFor(() -> game.canvas.wrappedLineCount > 15);
        tap(game.canvas.getKeyCode(Canvas.DOWN));
        closeWith('5');
        tapAction(Canvas.DOWN, 4);
    }

    @Test
    public void aboutIsWrappedShownAndClosedByAKey() {
        started();
        tapAction(Canvas.UP, 6);
        tapAction(Canvas.UP, 5);
        tapAction(Canvas.UP, 4);
        tap(game.canvas.getKeyCode(Canvas.FIRE));
        // about_eng.txt has 9 lines
        waitFor(() -> game.canvas.wrappedLineCount > 9);
        closeWith('#');
        tapAction(Canvas.DOWN, 5);
    }

    @Test
    public void soundItemStopsAndRestartsTheMusic() {
        started();
        tapAction(Canvas.UP, 6);
        tapAction(Canvas.UP, 5);
        tap(game.canvas.getKeyCode(Canvas.FIRE));
        waitFor(() -> game.soundOff == 1);
        assertFalse(game.canvas.isSoundPlaying(0));
        tap('5');
        waitFor(() -> game.soundOff == 0);
        assertTrue(game.canvas.isSoundPlaying(0));
    }

    @Test
    public void exitItemEndsTheMenuAndTheMidlet() throws InterruptedException {
        started();
        tapAction(Canvas.UP, 6);
        tap('5');
        game.gameThread.join(5000);
        assertFalse(game.gameThread.isAlive());
    }

    @Test
    public void waveFileSkipsHashLinesAndSpawnsInScheduleOrder() {
        level1();
        // wave_01.txt: 18 entries and one "#" line; the last entry is never checked
        assertEquals(17, game.spawnTotal);
        assertEquals(4, game.spawns[10].enemyType);
        assertEquals(20, game.spawns[10].wave);
        assertEquals(30, game.spawns[10].spawnX);
        assertEquals(999, game.spawns[17].wave);
        // Step 3 spawns two entries, into enemy slots 0 and 1, and slot 2 stays free.
        game.spawnWave(3);
        assertEquals(60, game.enemies[0].x);
        assertEquals(116, game.enemies[1].x);
        assertEquals(1, game.enemies[1].state);
        assertEquals(0, game.enemies[2].state);
        // Step 999 marks the unchecked last entry, so this call spawns nothing.
        game.spawnWave(999);
        assertEquals(0, game.enemies[2].state);
        // Step 34 brings in the type 6 boss and sets the message to texts[10].
        game.spawnWave(34);
        assertEquals(6, game.enemies[2].type);
        assertEquals(game.canvas.texts[10], game.message);
    }

    @Test
    public void typeOneKillBecomesAPickupThatRaisesTheWeapon() {
        level1();
        Tally e = enemy(0, 1, 88, 100);
        shootAt(88, 100);
        // Per these checks, killing a type 1 enemy scores 100 and leaves it in play as a type 7
        // pickup. Moving the player onto it then raises weaponLevel to 2 and removes it, and no
        // life is lost.
        assertEquals(7, e.type);
        assertEquals(1, e.state);
        assertEquals(100, game.score);
        game.players[0].state = 1;
        game.players[0].x = 88;
        game.players[0].y = 100;
        game.checkCollisions(0);
        assertEquals(2, game.weaponLevel);
        assertEquals(0, e.state);
        assertEquals(3, game.lives);
    }

    @Test
    public void bossKillEndsTheLevelAndTypeElevenRaisesTheStage() {
        level1();
        // With one hit point left, a single shot kills the boss. The score of 5100 comes from that
        // kill alone.
        enemy(0, 6, 88, 60).hitPoints = 1;
        shootAt(88, 60);
        assertTrue(game.bossDefeated);
        assertEquals(5100, game.score);
        assertEquals(0, game.stageIndex);
        enemy(1, 11, 88, 60).hitPoints = 1;
        shootAt(88, 60);
        assertEquals(1, game.stageIndex);
    }

    @Test
    public void aHitTakesALifeAndTheLastOneEndsTheGame() {
        level1();
        // Each pass puts a type 4 enemy on the player, so three passes take lives from 3 down to
        // 0. Each hit starts a 6-frame explosion, and updatePlayer counts it down until the player
        // reaches state 3.
        for (int lives = 2; lives >= 0; lives--) {
            game.players[0].state = 1;
            enemy(0, 4, game.players[0].x, game.players[0].y);
            game.checkCollisions(0);
            assertEquals(lives, game.lives);
            assertEquals(6, game.players[0].explosion);
            assertEquals(1, game.alive);
            while (game.players[0].explosion > 0)
                game.updatePlayer(0);
            assertEquals(3, game.players[0].state);
        }
        // With no lives left, one more collision check sets alive to 0. It then takes 31 calls to
        // checkGameOver before finished is set.
        game.checkCollisions(0);
        assertEquals(0, game.alive);
        for (int frame = 0; frame <= 30; frame++)
            game.checkGameOver();
        assertTrue(game.finished);
    }

    @Test
    public void canvasReadsFieldsWrapsTextAndDoesItsMaths() {
        GameCanvas c = level1().canvas;
        // For field 3, the start moves past the comma at index 1 to 2, then past the comma at
        // index 3 to 4. The next comma is at 6, which gives "88". Field 4 has no comma after it
        // and runs to the end of the line.
        assertEquals("88", c.getField("4,0,88,-16", 3));
        assertEquals("-16", c.getField("4,0,88,-16", 4));
        c.openFile("/help_eng.txt");
        StringBuffer words = new StringBuffer(c.readLine());
        assertEquals("HELP", words.toString());
        while (!c.endOfFile)
            words.append(' ').append(c.readLine());
        c.closeFile();
        String[] lines = new String[100];
        // The check starts at index 1, so the "HELP" title line is not measured. Rejoining the
        // lines with single spaces shows that wrapping loses and reorders no words.
        c.wrapText("/help_eng.txt", -1, -1, lines, 0, 100);
        StringBuffer wrapped = new StringBuffer("HELP");
        for (int i = 1; i < c.wrappedLineCount; i++) {
            assertTrue(lines[i], c.fonts[c.textFont].stringWidth(lines[i]) <= 100);
            wrapped.append(' ').append(lines[i]);
        }
        assertEquals(words.toString().replaceAll(" +", " ").trim(), wrapped.toString().replaceAll(" +", " ").trim());
        // -25 % 360 is -25; adding 360 gives 335, and 335 % 360 stays 335. Math.sin of 90 degrees
        // in radians is 1.0, and times 100 that gives 100.
        assertEquals(335, c.mod(-25, 360));
        assertEquals(100, c.sin(90));
        // Slots 30 and 0 were never loaded, so both report 0.
        assertEquals(0, c.imageWidth(30));
        assertEquals(0, c.imageHeight(0));
    }
}
