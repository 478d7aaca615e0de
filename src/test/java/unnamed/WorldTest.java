/*
 * Tests the world on one MIDlet started in @BeforeClass. Most tests begin with GameDriver.newGame,
 * which drops any save and puts the hero in the first area. The hero is sprites[0]. has() counts a
 * clue only while it sits in GameCanvas.clues and is not marked in clueHidden.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The world's jobs on one MIDlet: each test starts a new game.
 */
public class WorldTest
{
	private static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception
	{
		WorldTest.canvas = GameDriver.start();
	}

	private static Sprite hero()
	{
		return WorldTest.canvas.sprites[0];
	}

	private static boolean has(int clue)
	{
		// Scans the whole array, so a clue held in a hidden slot and a shown slot still counts.
		for(int i = 0; i < GameCanvas.clues.length; i++)
		{
			if(GameCanvas.clues[i] == clue && !GameCanvas.clueHidden[i])
			{
				return true;
			}
		}
		return false;
	}

	@Test
	public void newGameShowsTheFirstAreaAndAsksBeforeDroppingASave() throws Exception
	{
		GameDriver.toTitle();
		// With record 1 deleted, the title's second item reports noSaveData.
		GameCanvas.deleteRecord((byte)1);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.CONFIRM);
		assertTrue(((Boolean)GameDriver.get(GameDriver.screen(), "noSaveData")).booleanValue());
		GameDriver.press(GameDriver.CONFIRM);
		GameDriver.newGame();
		// A new game begins in 0x10 with the hero at x 32 (2 * 16) and a second sprite present.
		assertEquals(0x10, GameCanvas.location);
		assertEquals(2 * 16, WorldTest.hero().posX);
		assertNotNull(WorldTest.canvas.sprites[1]);
		GameDriver.press(GameDriver.MENU);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(Canvas.KEY_NUM1);
		assertEquals("游戏保存成功", ((Object[])GameScreen.eventQueue.firstElement())[1]);
		GameDriver.press(GameDriver.CONFIRM);
		// Set before loading so that the check at 625 shows loading a save resets favorites.
		GameScreen.favorites[0] = 3;
		GameDriver.toTitle();
		GameDriver.press(GameDriver.CONFIRM);
		// With a save present, item 0 asks before dropping it. MENU cancels and record 1 survives.
		assertTrue(((Boolean)GameDriver.get(GameDriver.screen(), "confirmDelete")).booleanValue());
		GameDriver.press(GameDriver.MENU);
		assertFalse(((Boolean)GameDriver.get(GameDriver.screen(), "confirmDelete")).booleanValue());
		assertNotNull(GameCanvas.readRecord((byte)1));
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.CONFIRM);
		GameDriver.waitFor(() -> GameDriver.type() == -1, 5000);
		assertEquals(0, GameScreen.favorites[0]);
	}

	@Test
	public void walkingMovesTheCameraAndStopsAtWallsAndTheNpc() throws Exception
	{
		GameDriver.newGame();
		GameDriver.hold(Canvas.KEY_NUM6, 40);
		Sprite hero = WorldTest.hero();
		assertTrue(hero.posX > 80);
		// For example, with screenWidth 176 and posX 100: min(100 + 8 - 88, 192 - 176) = min(20,
		// 16) = 16, so the camera is clamped.
		assertEquals(GameCanvas.cameraX, Math.min(hero.posX + 8 - GameCanvas.screenWidth / 2, 192 - GameCanvas.screenWidth));
		hero.setPosition(16, 8);
		hero.setDirection((byte)3, true);
		// Two moves in direction 3 from (16, 8) leave the hero in place.
		hero.move();
		hero.move();
		assertEquals(16, hero.posX);
		assertEquals(8, hero.posY);
		hero.setPosition(78, 45);
		hero.setDirection((byte)1, true);
		// Two moves in direction 1 from (78, 45) stop at y 49 and go no further down.
		hero.move();
		hero.move();
		assertEquals(78, hero.posX);
		assertEquals(49, hero.posY);
	}

	@Test
	public void talkScriptPlaysEveryEventAndTheChoiceGoesEachWay() throws Exception
	{
		GameDriver.newGame();
		// Marks on both logs so only this talk's events and fades are checked.
		int from = GameDriver.queued.length() - 1;
		int fades = GameDriver.fades.length();
		GameDriver.talkToNpc();
		GameDriver.playScript(Canvas.KEY_NUM2);
		String seen = GameDriver.queued.substring(from);
		for(int type : new int[]{ 1, 2, 3, 4, 5, 7, 8, 9, 11, 12 })
		{
			assertTrue(type + " in " + seen, seen.contains("," + type + ","));
		}
		// The KEY_NUM2 branch plays every listed event type, gives clues 1 and 3, and leaves
		// screen 11 up.
		assertTrue(WorldTest.has(1) && WorldTest.has(3));
		assertEquals(11, GameDriver.type());
		GameDriver.press(GameDriver.MENU);
		GameDriver.press(GameDriver.FIRE);
		// Talking again and taking the KEY_NUM1 branch queues type 6 and fade flags 0, 0, 1. It
		// arrives in 0x11 at x 16, and walking left returns to 0x10 at x 160.
		seen = GameDriver.playScript(Canvas.KEY_NUM1);
		assertTrue(seen.contains(",6,"));
		assertEquals("001", GameDriver.fades.substring(fades));
		GameDriver.waitFor(() -> GameDriver.type() == -1 && GameCanvas.location == 0x11, 5000);
		assertEquals(16, WorldTest.hero().posX);
		GameDriver.hold(GameDriver.LEFT, 8);
		GameDriver.waitFor(() -> GameDriver.type() == -1 && GameCanvas.location == 0x10, 5000);
		assertEquals(10 * 16, WorldTest.hero().posX);
	}

	@Test
	public void eachInquiryOptionRunsItsOwnScript() throws Exception
	{
		GameDriver.newGame();
		GameDriver.talkToNpc();
		String[] answers = { "观察", "询问", "质问", "拷问" };
		for(int option = 0; option < 4; option++)
		{
			if(option > 0)
			{
				GameDriver.press(GameDriver.FIRE);
			}
			GameDriver.playScript(Canvas.KEY_NUM2);
			for(int i = 0; i < option; i++)
			{
				GameDriver.press(GameDriver.DOWN);
			}
			GameDriver.press(GameDriver.CONFIRM);
			GameDriver.waitFor(() -> GameDriver.event() != 0, 2000);
			Object[] event = (Object[])GameScreen.eventQueue.firstElement();
			// A type-1 event keeps its text at index 2 and others at index 1.
			assertTrue(((String)event[((Byte)event[0]).intValue() == 1 ? 2 : 1]).startsWith(answers[option]));
			GameDriver.playScript(Canvas.KEY_NUM2);
		}
		assertTrue(WorldTest.has(5));
	}

	@Test
	public void menuOpensOverTheWorldAndMarksClues() throws Exception
	{
		GameDriver.newGame();
		GameDriver.talkToNpc();
		GameDriver.playScript(Canvas.KEY_NUM2);
		// The first MENU closes the screen the script left, and the second opens the menu (type 4)
		// over the world with no background.
		GameDriver.press(GameDriver.MENU);
		GameDriver.press(GameDriver.MENU);
		assertEquals(4, GameDriver.type());
		assertFalse(GameDriver.screen().hasBackground());
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(1, GameDriver.get(GameDriver.screen(), "menuIndex"));
		GameDriver.press(GameDriver.DOWN);
		assertEquals(2, GameDriver.get(GameDriver.screen(), "cursor"));
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(Canvas.KEY_NUM1);
		assertEquals(10, GameDriver.type());
		// Two CONFIRMs mark one favorite and two more unmark it, so the sum goes 1 then 0.
		GameDriver.press(GameDriver.CONFIRM);
		GameDriver.press(GameDriver.CONFIRM);
		assertEquals(1, GameScreen.favorites[0] + GameScreen.favorites[1] + GameScreen.favorites[2]);
		GameDriver.press(GameDriver.CONFIRM);
		GameDriver.press(GameDriver.CONFIRM);
		assertEquals(0, GameScreen.favorites[0] + GameScreen.favorites[1] + GameScreen.favorites[2]);
		GameDriver.press(GameDriver.MENU);
		assertEquals(-1, GameDriver.type());
		// KEY_NUM2, KEY_NUM3 and KEY_NUM4 on the menu's right side open settings, the about panel
		// and the exit question. Confirming exit reaches the title.
		GameDriver.press(GameDriver.MENU);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(Canvas.KEY_NUM2);
		assertTrue(((Boolean)GameDriver.get(GameDriver.screen(), "inSettings")).booleanValue());
		GameDriver.press(GameDriver.MENU);
		GameDriver.press(GameDriver.MENU);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(Canvas.KEY_NUM3);
		assertTrue(((Boolean)GameDriver.get(GameDriver.screen(), "inAboutPanel")).booleanValue());
		GameDriver.press(GameDriver.MENU);
		GameDriver.press(GameDriver.MENU);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(Canvas.KEY_NUM4);
		assertTrue(((Boolean)GameDriver.get(GameDriver.screen(), "confirmExit")).booleanValue());
		GameDriver.press(GameDriver.CONFIRM);
		assertEquals(1, GameDriver.type());
	}

	@Test
	public void analysisFollowsThePackageRules() throws Exception
	{
		GameDriver.newGame();
		GameCanvas.clues[0] = 1;
		GameCanvas.clues[1] = 2;
		GameCanvas.clues[2] = 3;
		GameScreen.favorites[0] = 1;
		GameScreen.favorites[1] = 3;
		// Favorites 1 and 3 have no link: a message is queued and clue 4 is not gained.
		GameCanvas.analyzeClues(GameScreen.favorites);
		assertEquals("这些线索之间没有联系。", ((Object[])GameScreen.eventQueue.firstElement())[1]);
		assertFalse(WorldTest.has(4));
		GameDriver.press(GameDriver.CONFIRM);
		GameScreen.favorites[1] = 2;
		// Favorites 1 and 2 combine into clue 4, hiding 1 and 2, keeping 3 and clearing the
		// favorites.
		GameCanvas.analyzeClues(GameScreen.favorites);
		assertTrue(WorldTest.has(4));
		assertFalse(WorldTest.has(1) || WorldTest.has(2));
		assertTrue(WorldTest.has(3));
		assertEquals(0, GameScreen.favorites[0] + GameScreen.favorites[1]);
		GameDriver.press(GameDriver.CONFIRM);
		assertEquals(10, GameDriver.type());
		GameDriver.press(GameDriver.DOWN);
		// After DOWN, KEY_POUND pages forward by pageSize.
		GameDriver.press(Canvas.KEY_POUND);
		assertEquals(GameDriver.get(GameDriver.screen(), "pageSize"), GameDriver.get(GameDriver.screen(), "pageOffset"));
		GameDriver.press(GameDriver.MENU);
	}

	@Test
	public void compactingCluesLeavesNoCopiesBehind()
	{
		Arrays.fill(GameCanvas.clues, (short)0);
		GameCanvas.clues[1] = 5;
		GameCanvas.clues[3] = 6;
		// The two clues move to the front and the rest are zero. Nothing is left at index 3.
		assertEquals(2, GameScreen.compactClues());
		assertArrayEquals(new short[]{ 5, 6, 0, 0 }, Arrays.copyOf(GameCanvas.clues, 4));
	}

	@Test
	public void floatingTextIsDrawn()
	{
		Sprite text = new Sprite((byte)6, "线索");
		text.setPosition(GameCanvas.cameraX, GameCanvas.cameraY);
		// A mutable MIDP image starts all white, so any other pixel proves the text was drawn.
		Image image = Image.createImage(text.getWidth(), text.getHeight());
		text.paint(image.getGraphics());
		int[] rgb = new int[text.getWidth() * text.getHeight()];
		image.getRGB(rgb, 0, text.getWidth(), 0, 0, text.getWidth(), text.getHeight());
		assertTrue(Arrays.stream(rgb).anyMatch(c -> c != 0xFFFFFFFF));
	}
}
