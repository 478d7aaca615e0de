package unnamed;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Starts app.GameMidlet in MicroEmulator's Headless mode and presses keys through its canvas.
 */
public class GameDriver
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6, CONFIRM = -7;

	public static GameCanvas start(String... args) throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		String[] all = new String[args.length + 3];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = "--appclassloader";
		all[args.length + 1] = "system";
		all[args.length + 2] = "app.GameMidlet";
		GameCanvas.instance = null;
		Headless.main(all);
		GameDriver.waitFor(() -> GameCanvas.instance != null && GameDriver.type() == 1, 15000);
		GameDriver.frames(2);
		return GameCanvas.instance;
	}

	public static GameScreen screen()
	{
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
