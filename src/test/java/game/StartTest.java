/*
 * Checks start-up: mode 3 with splashImage loaded, then after mode changes, more than 30
 * splashTicks counted and currentScreen set to 6.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

	@Test
	public void j1_startShowsTheSplashThenTheSoundPrompt() throws Exception {
		Phone.boot(null);
		GameScreen s=(GameScreen) Phone.shown();
		assertEquals(3, Phone.get(s, "mode"));
		assertNotNull(Phone.get(GameScreen.class, "splashImage"));
		Phone.waitUntil(() -> ((Integer) Phone.get(s, "mode")).intValue()!=3);
		assertTrue((Integer) Phone.get(s, "splashTicks")>30);
		assertEquals(6, Phone.get(s, "currentScreen"));
	}
}
