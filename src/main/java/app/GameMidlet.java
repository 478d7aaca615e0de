/*
 * MIDlet entry point that builds the game canvas, shows it and runs it on its own thread in the
 * constructor, before the platform calls startApp. The first startApp runs a launch-count trial
 * check and stops there if the trial has expired. The static paused flag links pauseApp and
 * resumeApp, so the canvas is only resumed after a real pause.
 */
package app;

import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;

public class GameMidlet extends MIDlet { //游戏启动类
 public static GameMidlet instance;
 public GameCanvas canvas;
 /**
 * 标记应用是否处于暂停状态
 */
 public static boolean paused = false;
 
 // <editor-fold defaultstate="collapsed" desc="masMIDlet@对mlet的入口方法startApp进行设置">
 private static boolean isMasTrialStarted = false; 
 protected void startApp() throws MIDletStateChangeException {
     if (!isMasTrialStarted) {
         // When the trial has expired, returning here skips resumeApp, so the canvas is never
         // resumed.
         if (TrialOnLaunches.expirationOnLaunches(this)) {
             return ;
         }
         // Setting the flag means the check runs once per process, and later startApp calls after
         // a pause go straight to resumeApp.
         isMasTrialStarted = true;
         TrialOnLaunches.setIsCheckedExpiration();
     }
  // <editor-fold defaultstate="collapsed" desc="end">
resumeApp();
 // </editor-fold>
 }
public void resumeApp() throws MIDletStateChangeException 
// </editor-fold>
 {
		// On the first launch paused is still false, so the canvas is resumed only after pauseApp
		// has run.
		if(canvas != null && GameMidlet.paused) {
			canvas.resume(0, 0);
		}
		GameMidlet.paused = false;
	}
 public void pauseApp() {
		if (canvas != null) {
			canvas.pause(0);
		}
		GameMidlet.paused = true;
	}
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		canvas = null;
	}
 /**
  * The canvas thread starts here, so it is already running before startApp or the trial check
  * happens.
  */
 public GameMidlet() {
  instance = this;
  canvas = new GameCanvas(this);
  Display.getDisplay(this).setCurrent(canvas);
  // GameCanvas is passed to Thread, so it must implement Runnable.
  new Thread(canvas).start();
 }
}
