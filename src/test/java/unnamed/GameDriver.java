/*
 * Drives the game from JUnit. start runs app.GameMidlet through MicroEmulator's Headless main,
 * then swaps GameScreen.eventQueue for a Vector that logs each event's type into queued, and each
 * fade's flag into fades, before queuing it. Keys go straight to GameCanvas.instance.keyPressed
 * and keyReleased, with sleeps measured in GameCanvas.frameMillis, and private fields are read by
 * reflection. queued and fades are static and never cleared, so callers note a length first and
 * take the substring after it.
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts app.GameMidlet in MicroEmulator's Headless mode and presses keys through its canvas.
 */
public class GameDriver
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6, CONFIRM = -7;

	/** The types of all events queued since the start, each followed by a comma. */
	public static final StringBuffer queued = new StringBuffer(",");

	/** The flags of all fades queued since the start: 1 closes to black, 0 opens from black. */
	public static final StringBuffer fades = new StringBuffer();

	public static GameCanvas start(String... args) throws Exception
	{
		// Headless AWT keeps MicroEmulator from opening a window.
		System.setProperty("java.awt.headless", "true");
		// The caller's arguments come first, then --appclassloader system and the MIDlet class.
		// With the system class loader, the MIDlet's classes are the ones the tests read statics
		// from.
		String[] all = new String[args.length + 3];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = "--appclassloader";
		all[args.length + 1] = "system";
		all[args.length + 2] = "app.GameMidlet";
		// Cleared so the wait at 186 sees this start's canvas, not one left by an earlier start.
		GameCanvas.instance = null;
		Headless.main(all);
		// The queue is replaced after Headless.main returns, so only events queued from here on
		// are logged.
		GameScreen.eventQueue = new Vector()
		{
			public synchronized void addElement(Object event)
			{
				// Each event is an Object[] with a Byte type at index 0. A type-11 event with
				// Boolean.TRUE at index 1 appends "11," to queued and "1" to fades.
				GameDriver.queued.append(((Object[])event)[0]).append(',');
				if(((Object[])event)[0].equals(new Byte((byte)11)))
				{
					GameDriver.fades.append(((Object[])event)[1].equals(Boolean.TRUE) ? 1 : 0);
				}
				super.addElement(event);
			}
		};
		// Waits up to 15 s for a canvas showing the title (type 1), then two more frames.
		GameDriver.waitFor(() -> GameCanvas.instance != null && GameDriver.type() == 1, 15000);
		GameDriver.frames(2);
		return GameCanvas.instance;
	}

	public static GameScreen screen()
	{
		// The screen is read from a private field. Null means the world, which type() reports as
		// -1.
		return (GameScreen)GameDriver.get(GameCanvas.instance, "screen");
	}

	/** The type of the current screen, -1 for the world. */
	public static int type()
	{
		GameScreen screen = GameDriver.screen();
		return screen == null ? -1 : screen.screenType;
	}

	public static Object get(Object target, String name)
	{
		try
		{
			// getDeclaredField looks only at the runtime class, so inherited fields are not found.
			// Reflection failures become an AssertionError that fails the test.
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		}
		catch(ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	public static void press(int keyCode)
	{
		GameDriver.hold(keyCode, 2);
	}

	public static void hold(int keyCode, int frames)
	{
		// The key stays down for frames * frameMillis. Three more frames pass after the release so
		// the game sees it before the next key. press() is a two-frame hold.
		GameCanvas.instance.keyPressed(keyCode);
		GameDriver.sleep(frames * GameCanvas.frameMillis);
		GameCanvas.instance.keyReleased(keyCode);
		GameDriver.sleep(3 * GameCanvas.frameMillis);
	}

	/** Waits until the canvas has run the given number of frames. */
	public static void frames(int count) throws Exception
	{
		int end = GameCanvas.instance.frameCount + count;
		GameDriver.waitFor(() -> GameCanvas.instance.frameCount >= end, 5000);
	}

	public static void waitFor(Callable<Boolean> condition, long millis) throws Exception
	{
		// The timeout is checked only after a false result, so a condition that is already true
		// returns at once. Polling is every 20 ms.
		long end = System.currentTimeMillis() + millis;
		while(!condition.call())
		{
			if(System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			GameDriver.sleep(20);
		}
	}

	/** The type of the event at the head of the queue, 0 for none. */
	public static int event()
	{
		// Peeks at the head without removing it.
		Object[] event = GameScreen.eventQueue.isEmpty() ? null : (Object[])GameScreen.eventQueue.firstElement();
		return event == null ? 0 : ((Byte)event[0]).intValue();
	}

	/**
	 * Plays the running script to its end as a player would: confirms dialogs and messages that wait
	 * for a key and answers a choice with the given key. Returns the types of the events it queued.
	 */
	public static String playScript(int answerKey) throws Exception
	{
		// Starting one back takes in the comma before the first new type. For example, queued
		// ",1," plus new "2,8," gives ",2,8,", so contains(",8,") works.
		int from = GameDriver.queued.length() - 1;
		long end = System.currentTimeMillis() + 20000;
		while(System.currentTimeMillis() < end)
		{
			int type = GameDriver.event();
			// && binds tighter than ||. Type 1 is always confirmed, but type 2 only when its index
			// 2 is -1. Type 8 is answered with answerKey.
			if(type == 1 || type == 2 && ((Byte)((Object[])GameScreen.eventQueue.firstElement())[2]).byteValue() == -1)
			{
				GameDriver.press(GameDriver.CONFIRM);
			}
			else if(type == 8)
			{
				GameDriver.press(answerKey);
			}
			else if(type == 0 && GameDriver.scriptEnded())
			{
				// An empty queue with the script ended must still hold two frames later. Otherwise
				// a script that queues its next event a frame late would be taken as ended.
				GameDriver.frames(2);
				if(GameDriver.event() == 0 && GameDriver.scriptEnded())
				{
					return GameDriver.queued.substring(from);
				}
			}
			GameDriver.sleep(20);
		}
		throw new AssertionError("script did not end: " + GameDriver.queued.substring(from));
	}

	private static boolean scriptEnded()
	{
		// Ended means a negative scriptPos and no choiceScripts left.
		return ((Integer)GameDriver.get(GameCanvas.instance, "scriptPos")).intValue() < 0
				&& GameDriver.get(GameCanvas.instance, "choiceScripts") == null;
	}

	/** Leaves the world or a menu for the title, through the in-game menu's exit. */
	public static void toTitle() throws Exception
	{
		// Up to five rounds: confirm a pending event, leave a screen with MENU, or from the world
		// open the menu and take RIGHT, KEY_NUM4, CONFIRM, which WorldTest shows is the exit path
		// to the title.
		for(int i = 0; i < 5 && GameDriver.type() != 1; i++)
		{
			if(GameDriver.event() != 0)
			{
				GameDriver.press(GameDriver.CONFIRM);
			}
			else if(GameDriver.type() != -1)
			{
				GameDriver.press(GameDriver.MENU);
			}
			else
			{
				GameDriver.press(GameDriver.MENU);
				GameDriver.press(GameDriver.RIGHT);
				GameDriver.press(Canvas.KEY_NUM4);
				GameDriver.press(GameDriver.CONFIRM);
			}
		}
		GameDriver.waitFor(() -> GameDriver.type() == 1, 3000);
	}

	/** Saves through the in-game menu, then leaves for the title and ends the MIDlet there. */
	public static void saveAndQuit() throws Exception
	{
		GameDriver.press(GameDriver.MENU);
		GameDriver.press(GameDriver.RIGHT);
		// MENU, RIGHT, KEY_NUM1 is the save path that queues the saved message in WorldTest.
		GameDriver.press(Canvas.KEY_NUM1);
		GameDriver.toTitle();
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.CONFIRM);
		GameDriver.waitFor(() -> app.GameMidlet.instance.canvas == null, 2000);
	}

	/** From the title, starts a new game (dropping any save) and waits for the world. */
	public static void newGame() throws Exception
	{
		GameDriver.toTitle();
		// Loops until the title cursor is on item 0.
		while(((Integer)GameDriver.get(GameDriver.screen(), "cursor")).intValue() != 0)
		{
			GameDriver.press(GameDriver.UP);
		}
		GameDriver.press(GameDriver.CONFIRM);
		// When a save exists, confirming item 0 asks first (confirmDelete), and the second CONFIRM
		// drops the save.
		if(GameDriver.type() == 1 && ((Boolean)GameDriver.get(GameDriver.screen(), "confirmDelete")).booleanValue())
		{
			GameDriver.press(GameDriver.CONFIRM);
		}
		GameDriver.waitFor(() -> GameDriver.type() == -1, 5000);
		GameDriver.frames(2);
	}

	/** Walks the player from its start into the NPC of area 0 and talks to it. */
	public static void talkToNpc() throws Exception
	{
		GameDriver.hold(GameDriver.RIGHT, 20);
		GameDriver.press(GameDriver.FIRE);
	}

	public static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch(InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}
}
