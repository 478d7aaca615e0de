/*
 * Stand-in for the vendor's trial-on-launches library, which cannot be had here. It keeps the
 * number of counted launches in the record store "trial"; once TrialOnLaunches.LAUNCHES launches
 * are used up it shows its own expiry screen. Nothing in it can be set paid or lengthened.
 */
package com.fourthpass.billing.midp;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TrialOnLaunches
{
	private static final int LAUNCHES = 10;

	/**
	 * Returns true, after showing the expiry screen, once the trial's launches are used up.
	 */
	public static boolean expirationOnLaunches(final MIDlet midlet)
	{
		if(TrialOnLaunches.readCount() < TrialOnLaunches.LAUNCHES)
		{
			return false;
		}
		Form form = new Form("试用结束");
		form.append("本游戏的试用次数已用完。");
		form.addCommand(new Command("退出", Command.EXIT, 1));
		form.setCommandListener(new CommandListener()
		{
			public void commandAction(Command c, Displayable d)
			{
				midlet.notifyDestroyed();
			}
		});
		Display.getDisplay(midlet).setCurrent(form);
		return true;
	}

	/**
	 * Counts the launch whose check has just passed.
	 */
	public static void setIsCheckedExpiration()
	{
		try
		{
			byte[] data = new byte[] { (byte)(TrialOnLaunches.readCount() + 1) };
			RecordStore store = RecordStore.openRecordStore("trial", true);
			if(store.getNumRecords() == 0)
			{
				store.addRecord(data, 0, 1);
			}
			else
			{
				store.setRecord(1, data, 0, 1);
			}
			store.closeRecordStore();
		}
		catch(Exception ignored) { }
	}

	private static int readCount()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("trial", true);
			int count = store.getNumRecords() == 0 ? 0 : store.getRecord(1)[0];
			store.closeRecordStore();
			return count;
		}
		catch(Exception e)
		{
			return TrialOnLaunches.LAUNCHES;
		}
	}
}
