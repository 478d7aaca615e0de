/*
 * Runs a pack download from start to end against the local DownloadServer over stubs/packs. The
 * MIDlet is launched with a JAD whose gateway points at that server. The hero walks into a way
 * that needs a download: first with the gateway on a dead port to see the error screen and turn
 * back, then on the live port. The test then walks between the new and built-in areas, saves,
 * quits, and restarts with the server stopped to prove the area loads from storage. Last, it
 * clears the downloads and loads again.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import server.DownloadServer;

public class DownloadTest
{
	/** Starts the MIDlet with a JAD whose Gateway-Address is the given loopback port. */
	static void start(int port) throws Exception
	{
		// MIDlet-1 names app.GameMidlet and Gateway-Address sends the game's gateway requests to
		// the test server. --propertiesjad hands these lines to MicroEmulator, and --rms file
		// keeps record stores on disk so they outlive the restart below.
		File jad = File.createTempFile("game", ".jad");
		Files.write(jad.toPath(), ("MIDlet-1: game,,app.GameMidlet\nGateway-Address: 127.0.0.1:" + port + "\n").getBytes());
		GameDriver.start("--rms", "file", "--propertiesjad", jad.getPath());
	}

	@Test
	public void wayToPack2DownloadsItAndAfterARestartLoadsItFromStorage() throws Exception
	{
		// A fresh temp folder as user.home makes the file-backed stores start empty for this run.
		System.setProperty("user.home", Files.createTempDirectory("rms").toString());
		// Port 0 lets the system pick a free port. It is read back because the JAD and the later
		// gatewayAddress both need it.
		HttpServer server = DownloadServer.start(0, new File("stubs/packs"));
		int port = server.getAddress().getPort();
		DownloadTest.start(port);
		GameDriver.newGame();
		GameDriver.talkToNpc();
		GameDriver.playScript(Canvas.KEY_NUM1);
		// Answering the talk script with KEY_NUM1 ends in location 0x11. The wait needs both the
		// world (type -1) and that location.
		GameDriver.waitFor(() -> GameDriver.type() == -1 && GameCanvas.location == 0x11, 5000);
		// DownloadServer answers every POST with the sent key plus one, so the key's growth counts
		// the downloads that reached the server.
		int key = GameScreen.sessionKey;
		// Nothing is expected to listen on port 1, so the wait at 42 looks for screen type 3 with
		// hasError set.
		GameScreen.gatewayAddress = "127.0.0.1:1";
		// 8 * 16 puts the hero at x 128, y 56. Holding RIGHT for 4 frames then carries it into the
		// way.
		GameCanvas.instance.sprites[0].setPosition(8 * 16, 56);
		GameDriver.hold(GameDriver.RIGHT, 4);
		GameDriver.waitFor(() -> GameDriver.type() == 3 && ((Boolean)GameDriver.get(GameDriver.screen(), "hasError")).booleanValue(), 5000);
		// Confirming the error, then DOWN and CONFIRM, backs out to the world without a pack,
		// still at 0x11.
		GameDriver.press(GameDriver.CONFIRM);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.CONFIRM);
		GameDriver.waitFor(() -> GameDriver.type() == -1, 5000);
		assertEquals(0x11, GameCanvas.location);
		GameScreen.gatewayAddress = "127.0.0.1:" + port;
		GameCanvas.instance.sprites[0].setPosition(8 * 16, 56);
		GameDriver.hold(GameDriver.RIGHT, 4);
		GameDriver.waitFor(() -> GameDriver.type() == -1 && GameCanvas.location == 0x20, 5000);
		// After a good download the directory's first short is 2 and record 2 starts with 1. That
		// 1 is what the server writes for a phone that sent -1 instead of a pack count.
		assertEquals(2, GameCanvas.readShort(GameCanvas.readDirectory(), 0));
		assertEquals(1, GameCanvas.readShort(GameCanvas.readRecord((byte)2), 0));
		assertEquals(key + 1, GameScreen.sessionKey);
		assertEquals(0x11, GameCanvas.readShort(GameCanvas.readRecord((byte)1), 0));
		// Each takeWay walks to a way and through it. This goes 0x20 to 0x11 to 0x10 and back to
		// 0x20, so the downloaded area's ways join the built-in ones both ways.
		DownloadTest.takeWay(40, GameDriver.DOWN, GameDriver.LEFT);
		assertEquals(0x11, GameCanvas.location);
		DownloadTest.takeWay(56, GameDriver.DOWN, GameDriver.LEFT);
		assertEquals(0x10, GameCanvas.location);
		DownloadTest.takeWay(120, GameDriver.RIGHT, GameDriver.UP);
		DownloadTest.takeWay(56, GameDriver.RIGHT, GameDriver.UP);
		assertEquals(0x20, GameCanvas.location);
		GameDriver.talkToNpc();
		GameDriver.playScript(Canvas.KEY_NUM1);
		assertTrue(java.util.Arrays.toString(GameCanvas.clues).startsWith("[1, 7, 8, 0"));
		// The server is stopped so the restart cannot download. Location is reset to 0 so the
		// check at 73 can only pass if the save set it.
		GameDriver.saveAndQuit();
		server.stop(0);
		GameCanvas.location = 0;
		DownloadTest.start(port);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.CONFIRM);
		GameDriver.waitFor(() -> GameDriver.type() == -1, 5000);
		assertEquals(0x20, GameCanvas.location);
		// The key is unchanged because loading from storage sent nothing to the server.
		assertEquals(key + 1, GameScreen.sessionKey);
		GameDriver.toTitle();
		// Holding star for 60 frames asks to clear downloads, and CONFIRM clears them. The server
		// comes back on the same port the JAD names, so loading the save downloads again and the
		// key reaches key + 2.
		GameDriver.hold(Canvas.KEY_STAR, 60);
		GameDriver.press(GameDriver.CONFIRM);
		server = DownloadServer.start(port, new File("stubs/packs"));
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.CONFIRM);
		GameDriver.waitFor(() -> GameDriver.type() == -1, 5000);
		assertEquals(key + 2, GameScreen.sessionKey);
		assertNotNull(GameCanvas.readDirectory());
		server.stop(0);
	}

	/**
	 * Walks with the key going down until the player's top is at y, then with the key going up,
	 * until a way is taken; both keys go towards the way's side.
	 */
	private static void takeWay(int y, int down, int up) throws Exception
	{
		// Presses at most 60 keys, each chosen by the hero's top edge. For example, with y = 40
		// and posY = 56 it presses up. The loop stops once the location changes, and the wait then
		// lets the area change finish back to the world.
		short from = GameCanvas.location;
		for(int i = 0; i < 60 && GameCanvas.location == from; i++)
		{
			GameDriver.press(GameCanvas.instance.sprites[0].posY < y ? down : up);
		}
		GameDriver.waitFor(() -> GameDriver.type() == -1 && GameCanvas.location != from, 5000);
	}
}
