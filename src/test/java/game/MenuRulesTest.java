/*
 * Checks the menu shell's own rules. It reads all of /m.d with unsigned colours, slides the old
 * screen away and ends with the offset back at 0, wraps words past 165 px, and keeps a save record
 * of two sound flags and a level. Each test boots the menu through Phone and reads or sets private
 * fields by name.
 */
package game;

import static org.junit.Assert.*;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuRulesTest {

	@Test
	public void menuDataIsReadWholeWithUnsignedColours() throws Exception {
		GameScreen s=Phone.bootToMenu(null);
		InputStream in=getClass().getResourceAsStream("/m.d");
		// Counting the resource one byte at a time gives its size, which readPos must equal.
		int size=0;
		while (in.read()>=0) size++;
		assertEquals(size, Phone.get(s, "readPos"));
		// The ff byte in 0x00ff80 must keep its value, not be sign-extended.
		assertEquals(0x00ff80, ((int[]) Phone.get(GameScreen.class, "colors"))[3]);
	}

	private static int pixel(Image img, int x, int y) {
		int[] p=new int[1];
		img.getRGB(p, 0, 1, x, y, 1, 1);
		return p[0]&0xffffff;
	}

	/** Slides screen 0 out, drawing its second frame into img; returns the frames it takes. */
	private static int slide(GameScreen s, int direction, Image img) throws Exception {
		// frames is an array so the lambda can count into it. Only frame 1 goes to img, and the
		// loop ends when drawShake clears animating.
		int[] frames={0};
		Phone.onUi(() -> {
			Phone.set(s, "prevScreen", 0);
			Phone.set(s, "nextScreen", 1);
			Phone.set(s, "shakeDirection", direction);
			Phone.set(s, "shakeStep", 2);
			Phone.set(s, "shakeOffset", 0);
			Phone.set(s, "animating", true);
			Graphics g=img.getGraphics();
			do {
				Phone.call(s, "drawShake", frames[0]==1 ? g : Image.createImage(176, 220).getGraphics());
				frames[0]++;
			} while ((Boolean) Phone.get(s, "animating"));
			assertEquals(0, Phone.get(s, "shakeOffset"));
		});
		return frames[0];
	}

	@Test
	public void slideMovesTheOldScreenAwayFromTheKeyAndEnds() throws Exception {
		GameScreen s=Phone.bootToMenu(null);
		// the play sprite stands at x 68, 40 wide; the second frame is 8 px on
		Image right=Image.createImage(176, 220);
		// Both directions take 7 frames. Direction 0 puts the sprite from x 60, so x 60 is
		// coloured and x 100 white. Direction 1 puts it from x 76, so x 75 is white and x 115
		// coloured.
		assertEquals(7, slide(s, 0, right));
		assertEquals(0x4060c0, pixel(right, 60, 100));
		assertEquals(0xffffff, pixel(right, 100, 100));
		Image left=Image.createImage(176, 220);
		assertEquals(7, slide(s, 1, left));
		assertEquals(0xffffff, pixel(left, 75, 100));
		assertEquals(0x4060c0, pixel(left, 115, 100));
	}

	@Test
	public void drawTextWrapsWordsPast165Pixels() throws Exception {
		GameScreen s=Phone.bootToMenu(null);
		// words of ten 6 px glyphs, 70 px with their spacing
		byte[] one=new byte[2+10];
		// Three words give two lines whose last is 70 px. So the first two words share line one,
		// and only the third goes past 165.
		assertEquals(1, s.drawText(null, one, 0, 0, -1));
		assertEquals(70, s.lastTextWidth);
		byte[] three=new byte[2+10*3+2];
		three[12]=79;
		three[23]=79;
		assertEquals(2, s.drawText(null, three, 0, 0, -1));
		assertEquals(70, s.lastTextWidth);
	}

	@Test
	public void saveRecordHoldsTwoFlagsThenTheLevel() throws Exception {
		// A level byte of 0 leaves hasSavedData false and savedData null.
		Phone.boot(new byte[] {0, 1, 7});
		assertArrayEquals(new int[] {0, 1}, GameScreen.soundFlags);
		assertEquals(Boolean.TRUE, Phone.get(GameScreen.class, "hasSavedData"));
		assertArrayEquals(new byte[] {7}, (byte[]) Phone.get(GameScreen.class, "savedData"));

		Phone.boot(new byte[] {0, 1, 0});
		assertEquals(Boolean.FALSE, Phone.get(GameScreen.class, "hasSavedData"));
		assertNull(Phone.get(GameScreen.class, "savedData"));

		// a new phone's record is empty: the defaults stay
		Phone.boot(null);
		assertEquals(0, Phone.record().length);
		assertArrayEquals(new int[] {1, 0}, GameScreen.soundFlags);

		// every byte of a multi-byte string is written, not one a character
		SaveStore.openStore();
		// openStore must come first. The expected value decodes getBytes() with the same default
		// charset.
		SaveStore.getInstance().writeRecord(1, "\u00e9t\u00e9");
		assertEquals(new String("\u00e9t\u00e9".getBytes()), SaveStore.getInstance().readRecord(1));
		SaveStore.closeStore();
	}
}
