package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import bg.engine.RenderLoop;
import bg.puzzle.TextIds;

/** Test helper: runs the MIDlet in MicroEmulator's headless mode and presses its keys. */
public final class Phone {
	public static final int UP=-1, DOWN=-2, LEFT=-3, RIGHT=-4, FIRE=-5, SOFT_LEFT=-6, SOFT_RIGHT=-7;

	private static Common emulator;
	public static gameMIDlet midlet;

	/** A new phone: an empty record store, or one holding record, then the MIDlet started. */
	public static void boot(byte[] record) throws Exception {
		if (emulator==null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "game.gameMIDlet"});
			emulator=(Common) MIDletBridge.getMicroEmulator();
			if (record==null) {
				midlet=(gameMIDlet) MIDletBridge.getCurrentMIDlet();
				sync();
				return;
			}
		}
		MIDletBridge.getRecordStoreManager().deleteStores();
		if (record!=null) {
			RecordStore rs=MIDletBridge.getRecordStoreManager().openRecordStore("gamesg2005", true);
			rs.addRecord(record, 0, record.length);
			rs.closeRecordStore();
		}
		restart();
	}

	/** Starts the MIDlet again on the same phone, with the static fields of a new VM. */
	public static void restart() throws Exception {
		set(GameScreen.class, "savedData", null);
		set(GameScreen.class, "hasSavedData", Boolean.FALSE);
		GameScreen.soundFlags[0]=1;
		GameScreen.soundFlags[1]=0;
		set(SaveStore.class, "instance", null);
		set(SaveStore.class, "store", null);
		set(Class.forName("bg.puzzle.PuzzleScreen"), "queueSize", Short.valueOf((short) 0));
		TextIds.currentLevel=0;
		emulator.initMIDlet(true);
		midlet=(gameMIDlet) MIDletBridge.getCurrentMIDlet();
		sync();
	}

	/** Boots a new phone and answers the sound prompt with sound off: the menu's screen 0. */
	public static GameScreen bootToMenu(byte[] record) throws Exception {
		boot(record);
		GameScreen s=(GameScreen) shown();
		waitFor(s, "currentScreen", 6);
		waitUntil(() -> ((Integer) get(s, "mode")).intValue()!=3);
		press(SOFT_LEFT);
		return s;
	}

	public static Displayable shown() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** A key pressed and released on the phone, handled before this returns. */
	public static void press(int code) throws Exception {
		hold(code);
		release(code);
	}

	public static void hold(int code) throws Exception {
		display().keyPressed(code);
		sync();
	}

	public static void release(int code) throws Exception {
		display().keyReleased(code);
		sync();
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	public interface Step { void run() throws Throwable; }

	/** Runs r on the phone's event thread, between two frames; its failure comes back here. */
	public static void onUi(Step r) throws Exception {
		CountDownLatch done=new CountDownLatch(1);
		Throwable[] error={null};
		Display.getDisplay(midlet).callSerially(() -> {
			try {
				r.run();
			} catch (Throwable e) {
				error[0]=e;
			} finally {
				done.countDown();
			}
		});
		if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("event thread stuck");
		if (error[0]!=null) throw new AssertionError(error[0]);
	}

	public static void sync() throws Exception {
		onUi(() -> { });
	}

	public interface Check { boolean ok() throws Exception; }

	/** Waits up to 60 s for a condition, with short frames to save time. */
	public static void waitUntil(Check c) throws Exception {
		long end=System.currentTimeMillis()+60000;
		while (!c.ok()) {
			if (System.currentTimeMillis()>end) throw new AssertionError("timed out");
			RenderLoop.frameDelay=20;
			Thread.sleep(10);
		}
	}

	public static void waitFor(Object o, String field, int value) throws Exception {
		waitUntil(() -> ((Number) get(o, field)).intValue()==value);
	}

	public static Object get(Object o, String name) throws Exception {
		return field(o, name).get(o instanceof Class ? null : o);
	}

	public static void set(Object o, String name, Object v) throws Exception {
		field(o, name).set(o instanceof Class ? null : o, v);
	}

	private static Field field(Object o, String name) throws Exception {
		for (Class<?> c=o instanceof Class ? (Class<?>) o : o.getClass(); ; c=c.getSuperclass()) {
			try {
				Field f=c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass()==null) throw e;
			}
		}
	}

	/** Calls a private method; its exceptions come out as they are. */
	public static Object call(Object o, String name, Object... args) throws Throwable {
		for (Method m : o.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount()==args.length) {
				m.setAccessible(true);
				try {
					return m.invoke(o, args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					throw e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The record the game keeps, read through SaveStore. */
	public static byte[] record() throws Exception {
		SaveStore.openStore();
		String r=SaveStore.getInstance().readRecord(1);
		SaveStore.closeStore();
		return r.getBytes();
	}
}
