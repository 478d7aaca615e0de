/*
 * Checks that a saved game comes back after a restart. It plays into pack 1, area 1, moves the
 * hero, saves and quits, then wipes the static state. Finally it restarts, picks the second title
 * entry, and compares location, position and clues.
 */
package unnamed;

import static org.junit.Assert.*;

import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ContinueTest
{
	@Test
	public void continueAfterARestartBringsBackTheSavedGame() throws Exception
	{
		System.setProperty("user.home", Files.createTempDirectory("rms").toString());
		GameDriver.start("--rms", "file");
		GameDriver.newGame();
		GameDriver.talkToNpc();
		GameDriver.playScript(Canvas.KEY_NUM1);
		GameDriver.waitFor(() -> GameDriver.type() == -1 && GameCanvas.location == 0x11, 5000);
		GameDriver.hold(GameDriver.RIGHT, 6);
		Sprite hero = GameCanvas.instance.sprites[0];
		short x = hero.posX, y = hero.posY;
		short[] clues = GameCanvas.clues.clone();
		GameDriver.saveAndQuit();
		// The statics are cleared so the assertions pass only if the values come back from the
		// save.
		GameCanvas.location = 0;
		GameCanvas.clues = new short[40];
		GameDriver.start("--rms", "file");
		// DOWN then CONFIRM selects the second title entry, which continues the save.
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.CONFIRM);
		GameDriver.waitFor(() -> GameDriver.type() == -1, 5000);
		hero = GameCanvas.instance.sprites[0];
		assertEquals(0x11, GameCanvas.location);
		assertEquals(x, hero.posX);
		assertEquals(y, hero.posY);
		assertArrayEquals(clues, GameCanvas.clues);
	}
}
