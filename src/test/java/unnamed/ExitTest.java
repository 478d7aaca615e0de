/*
 * Picks the exit item on the title and checks that the MIDlet drops its canvas, frames stop and
 * music is off. It then starts the MIDlet again on the same file store to see the stored music
 * setting read back.
 */
package unnamed;

import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

import app.GameMidlet;

public class ExitTest
{
	@Test
	public void exitEndsTheMidletAndSettingsAreReadBackAtStart() throws Exception
	{
		System.setProperty("user.home", Files.createTempDirectory("rms").toString());
		GameCanvas canvas = GameDriver.start("--rms", "file");
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.CONFIRM);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.CONFIRM);
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.CONFIRM);
		assertNull(GameMidlet.instance.canvas);
		GameDriver.sleep(200);
		int frame = canvas.frameCount;
		GameDriver.sleep(300);
		assertEquals(frame, canvas.frameCount);
		assertNull(canvas.music);
		// savedMusic is forced true before the restart, so false afterwards can only come from the
		// setting stored by the first run.
		GameScreen.savedMusic = true;
		GameDriver.start("--rms", "file");
		assertNotSame(canvas, GameCanvas.instance);
		assertFalse(GameScreen.savedMusic);
	}
}
