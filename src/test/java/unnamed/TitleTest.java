/*
 * Tests the start and title on one MIDlet started in @BeforeClass with the default store. Helpers
 * read the title screen's private cursor and flags through GameDriver.get. moveTo presses DOWN
 * until the cursor reaches an item, relying on the wrap from 5 to 0. Since all tests share one
 * title, each returns it to item and setting values the next one can start from.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import app.GameMidlet;

/**
 * The start and title jobs, on one MIDlet started once; each test leaves the title as it found it.
 */
public class TitleTest
{
	private static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception
	{
		TitleTest.canvas = GameDriver.start();
	}

	private static int cursor()
	{
		return ((Integer)GameDriver.get(GameDriver.screen(), "cursor")).intValue();
	}

	private static boolean flag(String name)
	{
		return ((Boolean)GameDriver.get(GameDriver.screen(), name)).booleanValue();
	}

	private static void moveTo(int item)
	{
		// Any item from 0 to 5 is reached because DOWN wraps, as titleItemsCycleAndWrap checks. An
		// item outside that range would loop forever.
		while(TitleTest.cursor() != item)
		{
			GameDriver.press(GameDriver.DOWN);
		}
	}

	private static int trialCount() throws Exception
	{
		// Opened with create false, so a missing store throws. The count is byte 0 of record 1, as
		// the trial stub writes it.
		RecordStore store = RecordStore.openRecordStore("trial", false);
		int count = store.getRecord(1)[0];
		store.closeRecordStore();
		return count;
	}

	@Test
	public void launchCountsTheTrialAndShowsTheTitle() throws Exception
	{
		// One launch counted, the @BeforeClass start.
		assertEquals(1, TitleTest.trialCount());
		assertEquals(1, GameDriver.type());
		assertNotNull(GameCanvas.clueTitles[0]);
		// Sampling between frames 5 and 10 of a 20-frame block stays clear of the block edge.
		// Twenty frames later lands in the next block, where the flag must have flipped.
		GameDriver.waitFor(() -> TitleTest.canvas.frameCount % 20 >= 5 && TitleTest.canvas.frameCount % 20 <= 10, 2000);
		boolean splash = TitleTest.flag("showFirstSplash");
		GameDriver.frames(20);
		assertNotEquals(splash, TitleTest.flag("showFirstSplash"));
	}

	@Test
	public void titleItemsCycleAndWrap() throws Exception
	{
		// LEFT and UP from 0 wrap to 5, and RIGHT and DOWN from 5 wrap to 0, so there are six
		// items.
		TitleTest.moveTo(0);
		GameDriver.press(GameDriver.LEFT);
		assertEquals(5, TitleTest.cursor());
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(0, TitleTest.cursor());
		GameDriver.press(GameDriver.UP);
		assertEquals(5, TitleTest.cursor());
		GameDriver.press(GameDriver.DOWN);
		assertEquals(0, TitleTest.cursor());
	}

	@Test
	public void musicSettingIsKeptOnConfirmOnly() throws Exception
	{
		// In settings, RIGHT then MENU leaves without keeping the change, so savedMusic stays
		// true. LEFT then CONFIRM stores off: music stops and record 3 starts with 0. RIGHT then
		// CONFIRM turns it back on, leaving the title as found.
		TitleTest.moveTo(2);
		GameDriver.press(GameDriver.CONFIRM);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.MENU);
		assertFalse(TitleTest.flag("inSettings"));
		assertTrue(GameScreen.savedMusic);
		GameDriver.press(GameDriver.CONFIRM);
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.CONFIRM);
		assertFalse(GameScreen.savedMusic);
		assertNull(TitleTest.canvas.music);
		assertEquals(0, GameCanvas.readRecord((byte)3)[0]);
		GameDriver.press(GameDriver.CONFIRM);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.CONFIRM);
		assertTrue(GameScreen.savedMusic);
		assertNotNull(TitleTest.canvas.music);
	}

	@Test
	public void helpAndAboutShowTheirTextAndPage() throws Exception
	{
		TitleTest.moveTo(3);
		GameDriver.press(GameDriver.CONFIRM);
		// DOWN scrolls one page (scrollTop becomes visibleCount) and UP goes back to 0. After
		// MENU, DOWN moves to item 4, whose panel text is checked next.
		String[] lines = (String[])GameDriver.get(GameDriver.screen(), "aboutLines");
		assertTrue(lines[0].startsWith("游戏简介"));
		GameDriver.press(GameDriver.DOWN);
		assertEquals(GameDriver.get(GameDriver.screen(), "visibleCount"), GameDriver.get(GameDriver.screen(), "scrollTop"));
		GameDriver.press(GameDriver.UP);
		assertEquals(0, GameDriver.get(GameDriver.screen(), "scrollTop"));
		GameDriver.press(GameDriver.MENU);
		assertFalse(TitleTest.flag("inAboutPanel"));
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.CONFIRM);
		lines = (String[])GameDriver.get(GameDriver.screen(), "aboutLines");
		assertTrue(lines[0].startsWith("星河无线"));
		GameDriver.press(GameDriver.MENU);
		assertEquals(4, TitleTest.cursor());
	}

	@Test
	public void holdingStarClearsDownloadsOnConfirmOnly() throws Exception
	{
		// A one-file install gives something to clear. A 60-frame star hold sets confirmClear, and
		// MENU cancels and keeps the directory. A second hold plus CONFIRM removes record 2, the
		// directory and the "file" store.
		assertTrue(GameCanvas.installData(new byte[]{ 1 }, new String[]{ "a.png" }, new Object[]{ new byte[]{ 2 } }, new byte[]{ 3 }));
		GameDriver.hold(Canvas.KEY_STAR, 60);
		assertTrue(TitleTest.flag("confirmClear"));
		GameDriver.press(GameDriver.MENU);
		assertFalse(TitleTest.flag("confirmClear"));
		assertNotNull(GameCanvas.readDirectory());
		GameDriver.hold(Canvas.KEY_STAR, 60);
		GameDriver.press(GameDriver.CONFIRM);
		assertNull(GameCanvas.readRecord((byte)2));
		assertNull(GameCanvas.readDirectory());
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("file"));
	}

	@Test
	public void pauseThenResumeGoesOnWithoutCountingALaunch() throws Exception
	{
		// After pauseApp the frame count must freeze. startApp is protected in MIDlet, hence the
		// reflection. Resuming must not count another launch.
		GameMidlet.instance.pauseApp();
		GameDriver.sleep(200);
		int frame = TitleTest.canvas.frameCount;
		GameDriver.sleep(300);
		assertEquals(frame, TitleTest.canvas.frameCount);
		java.lang.reflect.Method startApp = GameMidlet.class.getDeclaredMethod("startApp");
		startApp.setAccessible(true);
		startApp.invoke(GameMidlet.instance);
		GameDriver.frames(3);
		assertEquals(1, TitleTest.trialCount());
	}
}
