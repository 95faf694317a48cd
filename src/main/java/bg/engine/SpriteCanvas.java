/*
 * Provides a full-screen canvas with static helpers that draw one rectangular frame out of a
 * larger image through a clip, and a shared six-slot table of sound players loaded from JAR
 * resources. RenderLoop drives it by calling repaintCanvas each tick, which leads to paint and
 * then drawContent, the method subclasses override to draw. Each draw helper leaves the Graphics
 * clip set to the last frame drawn, so callers that need the whole area must reset the clip.
 */
package bg.engine;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SpriteCanvas extends Canvas {
    /**
     * Static, so every SpriteCanvas instance shares these slots; an index outside 0 to 5 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Player[] players = new Player[6];

    // Device key codes (generic game keys)
    public static final int KEY_UP         = -1;
    public static final int KEY_DOWN       = -2;
    public static final int KEY_LEFT       = -3;
    public static final int KEY_RIGHT      = -4;
    public static final int KEY_FIRE       = -5;
    public static final int KEY_SOFT_LEFT  = -6;
    public static final int KEY_SOFT_RIGHT = -7;

    public SpriteCanvas() {
        setFullScreenMode(true);
    }

    public void paint(Graphics g) {
        drawContent(g);
    }

    public void drawContent(Graphics g) {
    }

    // Draw an image with horizontal clipping against a boundary
    public static void drawImageClipped(Graphics g, short[] clipBounds, Image img, int x, int y, short[] frameRect) {
        if (x + frameRect[2] < clipBounds[0]) return;
        if (x > clipBounds[0] + clipBounds[2]) return;

        if (x < clipBounds[0]) {
            g.setClip(clipBounds[0], y, frameRect[2] - (clipBounds[0] - x), frameRect[3]);
        } else if (x + frameRect[2] > clipBounds[0] + clipBounds[2]) {
            g.setClip(x, y, clipBounds[0] + clipBounds[2] - x, frameRect[3]);
        } else {
            g.setClip(x, y, frameRect[2], frameRect[3]);
        }
        // Shifting by the frame's source offset places just that region of the image inside the
        // clip.
        g.drawImage(img, x - frameRect[0], y - frameRect[1], Graphics.LEFT | Graphics.TOP);
    }

    public static void drawImage(Graphics g, Image img, int x, int y, short[] frameRect) {
        g.setClip(x, y, frameRect[2], frameRect[3]);
        g.drawImage(img, x - frameRect[0], y - frameRect[1], Graphics.LEFT | Graphics.TOP);
    }

    public static void drawImageWithBackground(Graphics g, Image img, int x, int y, short[] frameRect, int bgColor) {
        g.setClip(x, y, frameRect[2], frameRect[3]);
        // A color of -1 skips the fill, leaving the background transparent.
        if (bgColor != -1) {
            g.setColor(bgColor);
            g.fillRect(x, y, frameRect[2], frameRect[3]);
        }
        g.drawImage(img, x - frameRect[0], y - frameRect[1], Graphics.LEFT | Graphics.TOP);
    }

    public static void drawImageFrame(Graphics g, Image img, int frameIndex, int x, int y, short[] frameRect) {
        // Frame index 100 draws nothing.
        if (frameIndex == 100) return;
        g.setClip(x, y, frameRect[2], frameRect[3]);
        // Frames sit side by side horizontally, so frame 2 of a 16-wide frame shifts the image 32
        // pixels left.
        int offset = frameIndex * frameRect[2];
        g.drawImage(img, (x - frameRect[0]) - offset, y - frameRect[1], Graphics.LEFT | Graphics.TOP);
    }

    // Fill the entire screen with a solid color
    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 176, 220);
    }

    // Repaint the given canvas and flush pending repaints
    public static void repaintCanvas(Canvas c) {
        // Requests a repaint of a fixed 176 by 220 region, and serviceRepaints blocks until paint
        // has run.
        c.repaint(0, 0, 176, 220);
        c.serviceRepaints();
    }

    // Load a sound player into the player array by slot index
    public void loadPlayer(int index, String resourcePath, String mimeType) {
        players[index] = createPlayer(resourcePath, mimeType);
    }

    // Control playback on a loaded player: if active, start fresh; if inactive, stop
    public void controlPlayer(int index, boolean shouldPlay) {
        applyPlayback(players[index], shouldPlay);
    }

    private void applyPlayback(Player p, boolean active) {
        if (p != null) {
            try {
                // Stopping first means an inactive request just halts playback, and any media
                // error is silently ignored.
                p.stop();
                if (active) {
                    p.realize();
                    p.stop();
                    // A stopped player resumes where it stopped, so rewind to start fresh.
                    p.setMediaTime(0);
                    p.start();
                }
            } catch (MediaException e) {
            }
        }
    }

    // Create a Player from a sound resource within the MIDlet JAR
    private Player createPlayer(String resourcePath, String mimeType) {
        // Returns null when the resource is missing or player creation fails, and applyPlayback
        // then skips that slot.
        Player p = null;
        try {
            InputStream in = getClass().getResourceAsStream(resourcePath);
            if (in != null) {
                p = Manager.createPlayer(in, mimeType);
            }
        } catch (IOException e) {
        } catch (MediaException e) {
        }
        return p;
    }
}
