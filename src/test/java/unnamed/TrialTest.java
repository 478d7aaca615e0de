/*
 * Counts launches through the TrialOnLaunches stub until it reports the trial used up. Then it
 * checks that the expiry Form is shown and the game's canvas stops running frames.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import com.fourthpass.billing.midp.TrialOnLaunches;

import app.GameMidlet;

public class TrialTest
{
	@Test
	public void usedUpTrialShowsTheExpiryScreenInsteadOfTheGame() throws Exception
	{
		GameDriver.start();
		// Starts at 1 because GameDriver.start already counted a launch. Each
		// setIsCheckedExpiration adds one until the stub's limit is met.
		int launches = 1;
		while(!TrialOnLaunches.expirationOnLaunches(GameMidlet.instance))
		{
			TrialOnLaunches.setIsCheckedExpiration();
			launches++;
		}
		assertEquals(10, launches);
		GameDriver.waitFor(() -> Display.getDisplay(GameMidlet.instance).getCurrent() instanceof Form, 2000);
		int frame = GameCanvas.instance.frameCount;
		GameDriver.sleep(300);
		assertEquals(frame, GameCanvas.instance.frameCount);
	}
}
