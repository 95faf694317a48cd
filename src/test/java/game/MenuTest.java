/*
 * JUnit tests that drive the game's menu through the Phone helper, which runs the MIDlet in a
 * headless emulator, presses keys and waits for each to be handled, then read or set private
 * GameScreen fields by reflection. Most tests start from bootToMenu, which wipes the record store,
 * resets static fields and answers the first prompt with SOFT_LEFT.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

import bg.puzzle.PuzzleScreen;

public class MenuTest {

	private static int screen(GameScreen s) throws Exception {
		return (Integer) Phone.get(s, "currentScreen");
	}

	/**
	 * Blocks, for up to 60 s, until the slide started by LEFT or RIGHT ends, so the next key is
	 * not pressed mid-animation.
	 */
	private static void settle(GameScreen s) throws Exception {
		Phone.waitUntil(() -> !(Boolean) Phone.get(s, "animating"));
	}

	@Test
	public void j2_soundPromptSetsTheFlagAndOpensTheMenu() throws Exception {
		Phone.boot(null);
		GameScreen s=(GameScreen) Phone.shown();
		// mode holds 3 at start; the prompt takes keys only after it changes.
		Phone.waitUntil(() -> ((Integer) Phone.get(s, "mode")).intValue()!=3);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, GameScreen.soundFlags[0]);
		assertNotNull(((Object[]) Phone.get(bg.engine.SpriteCanvas.class, "players"))[0]);
		assertEquals(0, screen(s));

		// A second boot reuses the emulator and restarts with the static flags reset, so
		// soundFlags[0] shows only the SOFT_LEFT answer.
		GameScreen off=Phone.bootToMenu(null);
		assertEquals(1, GameScreen.soundFlags[0]);
		assertEquals(0, screen(off));
	}

	@Test
	public void j3_keysFollowEachScreensActionsAndLeftRightSlide() throws Exception {
		GameScreen s=Phone.bootToMenu(null);
		// One row per screen and one column per key, in the order of keys below.
		int[][] actions=(int[][]) Phone.get(s, "screenActions");
		int[] keys={Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.FIRE, Phone.SOFT_RIGHT};
		int moves=0;
		for (int from=0; from<actions.length; from++) {
			if (from==6) continue;
			for (int k=0; k<keys.length; k++) {
				int dest=actions[from][k];
				// Row 6 and destinations 40, 66 and 180 or more are left out; only screen numbers
				// and 100 are walked.
				if (dest==40 || dest==66 || dest>=180) continue;
				Phone.set(s, "currentScreen", from);
				Phone.press(keys[k]);
				// 100 means the key leaves the screen unchanged.
				assertEquals("screen "+from+" key "+keys[k], dest==100 ? from : dest, screen(s));
				boolean slides=dest!=100 && (k==2 || k==3);
				assertEquals(slides, Phone.get(s, "animating"));
				if (slides) {
					// LEFT gives shakeDirection 1 and RIGHT gives 0.
					assertEquals(k==2 ? 1 : 0, Phone.get(s, "shakeDirection"));
					assertEquals(from, Phone.get(s, "prevScreen"));
					assertEquals(dest, Phone.get(s, "nextScreen"));
					settle(s);
				}
				moves+=dest!=100 ? 1 : 0;
			}
		}
		// More than 20 real moves, so a table filled with 100 cannot pass.
		assertTrue(moves>20);
	}

	@Test
	public void j4_soundToggleFlipsTheFlagAndKeepsIt() throws Exception {
		GameScreen s=Phone.bootToMenu(null);
		Phone.press(Phone.RIGHT);
		settle(s);
		assertEquals(1, screen(s));
		Phone.press(Phone.FIRE);
		assertEquals(0, GameScreen.soundFlags[0]);
		// The stored record is the two sound flags as bytes.
		assertArrayEquals(new byte[] {0, 0}, Phone.record());
		Phone.press(Phone.FIRE);
		assertEquals(1, GameScreen.soundFlags[0]);
		assertArrayEquals(new byte[] {1, 0}, Phone.record());
		// A third press stores 0 again, which restart must read back over its reset value of 1.
		Phone.press(Phone.FIRE);

		Phone.restart();
		assertEquals(0, GameScreen.soundFlags[0]);
	}

	@Test
	public void j5_dailyScreenDrawsTodaysTextsAndPicture() throws Exception {
		GameScreen s=Phone.bootToMenu(null);
		Phone.press(Phone.RIGHT);
		settle(s);
		Phone.press(Phone.RIGHT);
		settle(s);
		Phone.press(Phone.FIRE);
		assertEquals(12, screen(s));

		Image img=Image.createImage(176, 220);
		Phone.onUi(() -> Phone.call(s, "drawScreen", img.getGraphics(), 12));
		int[] column=new int[220];
		img.getRGB(column, 0, 1, 80, 0, 1, 220);
		int picture=0;
		// Counts pixels in column 80 matching 0x4060c0 once alpha is masked off.
		for (int y=0; y<220; y++) if ((column[y]&0xffffff)==0x4060c0) picture++;
		assertEquals(30, picture);
	}

	@Test
	public void j6_exitEndsTheMidlet() throws Exception {
		GameScreen s=Phone.bootToMenu(null);
		Phone.press(Phone.LEFT);
		settle(s);
		assertEquals(5, screen(s));
		// Sent without waiting for the event thread, which may stop along with the MIDlet.
		Phone.display().keyPressed(Phone.FIRE);
		Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet()!=Phone.midlet);
	}

	@Test
	public void j7_playOpensThePuzzleAndComesBackToTheMenu() throws Exception {
		GameScreen s=Phone.bootToMenu(null);
		Phone.press(Phone.FIRE);
		Phone.waitUntil(() -> Phone.shown() instanceof PuzzleScreen);
		PuzzleScreen p=(PuzzleScreen) Phone.shown();
		Phone.hold(Phone.FIRE);
		Phone.waitFor(p, "overlayMode", -1);
		Phone.release(Phone.FIRE);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitUntil(() -> Phone.shown()==s);
		assertEquals(((int[]) Phone.get(s, "startScreens"))[0], screen(s));
		assertArrayEquals(new byte[] {1, 0, 0}, Phone.record());
	}
}
