package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LaunchTest
{
	@Test
	public void logoSequenceLeadsToTitle() throws Exception
	{
		GameCanvas canvas = GameDriver.start();
		assertEquals(1, GameDriver.type());
		System.out.println("size " + GameCanvas.screenWidth + "x" + GameCanvas.screenHeight + " music " + canvas.music);
		RecordStore trial = RecordStore.openRecordStore("trial", false);
		assertEquals(1, trial.getRecord(1)[0]);
	}
}
