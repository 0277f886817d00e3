package olympics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's layer over MIDP: an off-screen frame, numbered image and sound slots, text files,
 * key state and integer maths.
 */
class GameCanvas extends Canvas {
    int width = 0;
    int height = 0;
    int centerX = 0;
    int centerY = 0;
    Image screen;
    Graphics graphics;
    int darkColor = 0;
    int lightColor = 0;
    /**
     * Slot 4 holds the level background; an unloaded slot stays null.
     */
    Image[] images = new Image[75];
    Player[] sounds = new Player[1];
    Font[] fonts = {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM)};
    int textFont = 1;
    String code = "";
    String[] texts = new String[0];
    int wrappedLineCount = 0;
    InputStream file;
    boolean endOfFile = true;
    // Keys and game actions: held while down, tapped once per press. The loop sees, for a whole
    // frame, what was held or tapped when the frame began.
    boolean[] keysHeld = new boolean[256];
    boolean[] keysTapped = new boolean[256];
    /**
     * Indexed by key code + 128, for codes -128 to 127.
     */
    boolean[] keysPressed = new boolean[256];
    /**
     * Indexed by MIDP game action; 0 is no action, and actions from 9 up are dropped.
     */
    boolean[] actionHeld = new boolean[9];
    boolean[] actionTapped = new boolean[9];
    boolean[] actionPressed = new boolean[9];
    boolean menuRequested = false;
    boolean inGame = false;
    int settingValue = 0;
    int counter = 0;
    long frameStart = System.currentTimeMillis();
    Random rand = new Random();

    /** configure(String): keep the code that names the texts file */
    void configure(String code) {
        this.code = code;
    }

    /** setScreenSize(int, int): set the frame size and its centre */
    void setScreenSize(int w, int h) {
        width = w;
        height = h;
        centerX = w / 2;
        centerY = h / 2;
    }

    /** initGraphics(): make the off-screen frame and show the canvas full screen */
    void initGraphics() {
        screen = Image.createImage(width, height);
        graphics = screen.getGraphics();
        setFullScreenMode(true);
    }

    /** paint(Graphics): show the last finished frame */
    protected void paint(Graphics g) {
        // Black covers any canvas beyond the frame, and all of it before initGraphics.
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (screen != null)
            g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /** clearScreen(): fill the frame black */
    void clearScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
    }

    /** fillArea(int, int, int, int, int): fill a rectangle in the current colour */
    void fillArea(int kind, int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    /** resetClip(): clip to the whole frame */
    void resetClip() {
        graphics.setClip(0, 0, width, height);
    }

    /** rgb(int, int, int): pack a colour */
    int rgb(int r, int g, int b) {
        // Each part must be 0 to 255 or it spills into the next; rgb(255, 128, 0) is 0xFF8000.
        return (r << 16) | (g << 8) | b;
    }

    /** drawRoundBox(int, int, int, int, int, int): dark filled box with a light outline */
    void drawRoundBox(int x, int y, int w, int h, int arcW, int arcH) {
        graphics.setColor(darkColor);
        graphics.fillRoundRect(x, y, w, h, arcW, arcH);
        graphics.setColor(lightColor);
        graphics.drawRoundRect(x, y, w, h, arcW, arcH);
    }

    /** drawPanel(): up and down marks under the text box, in the current colour */
    void drawPanel() {
        // Up and down marks, each 12 wide and 6 tall, 4 pixels above the bottom.
        graphics.fillTriangle(centerX - 12, height - 4, centerX - 6, height - 10, centerX, height - 4);
        graphics.fillTriangle(centerX + 1, height - 10, centerX + 7, height - 4, centerX + 13, height - 10);
    }

    /** setMessage(int, int, int, int, String): the game only clears it, and shows none */
    void setMessage(int kind, int x, int y, int time, String text) {
    }

    /** onScrollUp(): click as the text scrolls up */
    void onScrollUp() {
        click();
    }

    /** onScrollDown(): click as the text scrolls down */
    void onScrollDown() {
        click();
    }

    /** flushScreen(): show the finished frame */
    void flushScreen() {
        repaint();
        // Blocks until paint has run, so the next frame is not drawn into screen while it is
        // shown.
        serviceRepaints();
    }

    /** sleepFrame(int): wait out the frame, then take the keys for the next one */
    void sleepFrame(int ms) {
        // Time already spent in the frame counts; an overrun frame does not sleep.
        long left = frameStart + ms - System.currentTimeMillis();
        try {
            if (left > 0)
                Thread.sleep(left);
        } catch (InterruptedException e) {}
        frameStart = System.currentTimeMillis();
        // Same lock as setKey, so a key event cannot fall between the copy and the clear.
        synchronized (this) {
            for (int i = 0; i < keysPressed.length; i++) {
                // A key pressed and released within one frame still reads as pressed for exactly
                // one frame.
                keysPressed[i] = keysHeld[i] | keysTapped[i];
                keysTapped[i] = false;
            }
            for (int i = 0; i < actionPressed.length; i++) {
                actionPressed[i] = actionHeld[i] | actionTapped[i];
                actionTapped[i] = false;
            }
        }
    }

    /** loadImage(int, String): load path + ".png" into a slot */
    void loadImage(int slot, String path) {
        try {
            images[slot] = Image.createImage(path + ".png");
        } catch (IOException e) {
            System.out.println("missing image " + path + ".png");
        }
    }

    /** releaseImages(): drop the background, which each level loads anew */
    void releaseImages() {
        images[4] = null;
    }

    /** imageWidth(int): width of a slot's image, 0 when empty */
    int imageWidth(int slot) {
        return images[slot] == null ? 0 : images[slot].getWidth();
    }

    /** imageHeight(int): height of a slot's image, 0 when empty */
    int imageHeight(int slot) {
        return images[slot] == null ? 0 : images[slot].getHeight();
    }

    /** drawImage(int, int, int, int): anchor 1 centred on (x, y), 0 centred with its top at y */
    void drawImage(int slot, int x, int y, int anchor) {
        if (images[slot] != null)
            graphics.drawImage(images[slot], x, y,
                    Graphics.HCENTER | (anchor == 1 ? Graphics.VCENTER : Graphics.TOP));
    }

    /** drawString(int, int, int, String, int): align 0 centred, 1 from x, -1 up to x */
    void drawString(int font, int x, int y, String text, int align) {
        graphics.setFont(fonts[font]);
        graphics.drawString(text, x, y, Graphics.TOP
                | (align == 0 ? Graphics.HCENTER : align == 1 ? Graphics.LEFT : Graphics.RIGHT));
    }

    /** loadTexts(): one text a line from /texts_ + code + .txt */
    void loadTexts() {
        Vector lines = new Vector();
        openFile("/texts_" + code + ".txt");
        // Only lines that end in a line end are kept; with no file, texts is empty.
        while (!endOfFile) {
            String line = readLine();
            if (!endOfFile)
                lines.addElement(line);
        }
        closeFile();
        texts = new String[lines.size()];
        lines.copyInto(texts);
    }

    /** wrapText(String, int, int, String[], int, int): break a text file into lines */
    void wrapText(String path, int from, int to, String[] lines, int first, int maxWidth) {
        Font font = fonts[textFont];
        wrappedLineCount = 0;
        openFile(path);
        // Stops when lines is full; the rest of the file is dropped.
        while (!endOfFile && first + wrappedLineCount < lines.length) {
            String rest = readLine().trim();
            // An empty read at the end adds nothing; an empty line elsewhere becomes an empty
            // entry.
            if (endOfFile && rest.length() == 0)
                break;
            do {
                // Take words while they fit; a word wider than the line stands alone.
                int end = rest.length();
                // With no space left to break at, end stays put and the line is wider than
                // maxWidth.
                while (font.stringWidth(rest.substring(0, end)) > maxWidth
                        && rest.lastIndexOf(' ', end - 1) > 0)
                    end = rest.lastIndexOf(' ', end - 1);
                lines[first + wrappedLineCount++] = rest.substring(0, end);
                rest = rest.substring(end).trim();
            } while (rest.length() > 0 && first + wrappedLineCount < lines.length);
        }
        closeFile();
    }

    /** openFile(String): open a resource for readLine */
    void openFile(String path) {
        file = getClass().getResourceAsStream(path);
        // A missing resource reads as already ended, so loops testing endOfFile first never touch
        // null.
        endOfFile = file == null;
        if (file == null)
            System.out.println("missing file " + path);
    }

    /** readLine(): next line without its line end; endOfFile once the read reaches the end */
    String readLine() {
        // Decoded as a whole line so multi-byte UTF-8 survives; '\r' is dropped for CRLF files.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int b = file.read();
            while (b != -1 && b != '\n') {
                if (b != '\r')
                    line.write(b);
                b = file.read();
            }
            // The returned text may still be non-empty when the line ended at the end of the
            // stream.
            endOfFile = b == -1;
            return new String(line.toByteArray(), "UTF-8");
        } catch (IOException e) {
            endOfFile = true;
            return "";
        }
    }

    /** closeFile(): close the open resource */
    void closeFile() {
        try {
            if (file != null)
                file.close();
        } catch (IOException e) {}
        file = null;
    }

    /** getField(String, int): field n, from 1, of a comma-separated line */
    String getField(String line, int n) {
        int start = 0;
        // Each pass steps past one comma; getField("4,0,88,-16", 3) starts at index 4 and ends at
        // the comma at 6, giving "88".
        for (int i = 1; i < n && start > -1; i++) {
            start = line.indexOf(',', start);
            if (start > -1)
                start++;
        }
        // Fewer than n fields give an empty string; n of 1 or less gives the first field.
        if (start < 0)
            return "";
        int end = line.indexOf(',', start);
        return line.substring(start, end < 0 ? line.length() : end).trim();
    }

    /** keyPressed(int): hold the key and its game action */
    protected void keyPressed(int keyCode) {
        setKey(keyCode, true);
    }

    /** keyReleased(int): let go of the key and its game action */
    protected void keyReleased(int keyCode) {
        setKey(keyCode, false);
    }

    /** setKey(int, boolean): record a key going down or up */
    synchronized void setKey(int keyCode, boolean down) {
        // Numeric keys come as character codes ('5' is 53); others outside the range count only by
        // game action.
        if (keyCode >= -128 && keyCode < 128) {
            keysHeld[keyCode + 128] = down;
            keysTapped[keyCode + 128] |= down;
        }
        int action = 0;
        try {
            // An unknown key code throws and then counts as no action.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {}
        if (action > 0 && action < actionHeld.length) {
            actionHeld[action] = down;
            actionTapped[action] |= down;
        }
    }

    /** isKeyPressed(int): the key is held or was tapped for this frame */
    boolean isKeyPressed(int keyCode) {
        return keyCode >= -128 && keyCode < 128 && keysPressed[keyCode + 128];
    }

    /** resetInput(): forget every key and action */
    synchronized void resetInput() {
        for (int i = 0; i < keysPressed.length; i++)
            keysHeld[i] = keysTapped[i] = keysPressed[i] = false;
        for (int i = 0; i < actionPressed.length; i++)
            actionHeld[i] = actionTapped[i] = actionPressed[i] = false;
    }

    /** loadSound(String, int): make a MIDI player for a resource */
    void loadSound(String path, int slot) {
        try {
            sounds[slot] = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
        } catch (Exception e) {
            System.out.println("no sound " + path + ": " + e);
        }
    }

    /** playSound(int): start a slot's player */
    void playSound(int slot) {
        try {
            if (sounds[slot] != null)
                sounds[slot].start();
        } catch (Exception e) {}
    }

    /** stopSound(int): stop a slot's player */
    void stopSound(int slot) {
        try {
            if (sounds[slot] != null)
                sounds[slot].stop();
        } catch (Exception e) {}
    }

    /** isSoundPlaying(int): the slot's player is started */
    boolean isSoundPlaying(int slot) {
        return sounds[slot] != null && sounds[slot].getState() == Player.STARTED;
    }

    /** click(): a short tone */
    void click() {
        try {
            Manager.playTone(84, 30, 60);
        } catch (Exception e) {}
    }

    /** sign(int): -1, 0 or 1 */
    int sign(int a) {
        return a > 0 ? 1 : a < 0 ? -1 : 0;
    }

    /** abs(int): the distance from 0 */
    int abs(int a) {
        // Integer.MIN_VALUE has no positive int, so it comes back unchanged.
        return a < 0 ? -a : a;
    }

    /** random(int): 0 to n - 1 */
    int random(int n) {
        return rand.nextInt(n);
    }

    /** mod(int, int): 0 to b - 1, also for a negative a */
    int mod(int a, int b) {
        // For positive b: mod(-25, 360) is (-25 + 360) % 360 = 335.
        return (a % b + b) % b;
    }

    /** sin(int): sine of degrees times 100 */
    int sin(int degrees) {
        // Truncates toward zero: sin(90) is 100, sin(30) is 49 because the sine falls just below
        // 0.5.
        return (int) (Math.sin(Math.toRadians(degrees)) * 100);
    }
}
