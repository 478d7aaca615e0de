/*
 * Runs the pack 2 download against a local HTTP server that spoils its answer according to mode,
 * and checks the message each failure ends with. Setup saves a game located in pack 2, so
 * continuing from the title starts the download. Each test goes through the title again and
 * expects to land back on screen type 1.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import server.DownloadServer;

/**
 * The download's error paths, against a server of the test's own that answers as the stand-in
 * does, then spoils the answer as the current mode says.
 */
public class DownloadErrorTest
{
	/**
	 * Read by the server thread on every request, so setting it before pressing CONFIRM chooses
	 * the spoiling for that download.
	 */
	private static String mode;
	private static final String BAD = "地图格式不正确，可能是传输过程中发生了网络错误，请稍后重试！";

	@BeforeClass
	public static void start() throws Exception
	{
		System.setProperty("user.home", Files.createTempDirectory("rms").toString());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			byte[] body = new byte[0];
			// The resolve request gets only the address header and an empty body.
			if(exchange.getRequestURI().getPath().equals("/wans/resolve2"))
			{
				exchange.getResponseHeaders().set("wansaddr", "http://game.example/rpg?id=");
			}
			else
			{
				// In "hang" mode the answer is held for 3 seconds, so the back key test runs while
				// loading is still at stage 0.
				GameDriver.sleep(DownloadErrorTest.mode.equals("hang") ? 3000 : 0);
				// "empty" points at a directory name that does not exist.
				body = DownloadServer.answer(exchange.getRequestBody(), new File(DownloadErrorTest.mode.equals("empty") ? "none" : "stubs/packs/2"));
				// the magic and the length are spoiled with the checksum kept right, so each check is met alone
				int magic = DownloadErrorTest.mode.equals("magic") ? 'R' ^ 'X' : 0;
				int length = DownloadErrorTest.mode.equals("length") ? 1 : 0;
				body[4] ^= magic;
				body[12] ^= magic;
				body[11] ^= length;
				body[13] ^= length;
				// Flipping the last byte spoils only the checksum.
				body[body.length - 1] ^= DownloadErrorTest.mode.equals("checksum") ? 1 : 0;
			}
			// -1 tells the server to send no body.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		DownloadTest.start(server.getAddress().getPort());
		GameDriver.newGame();
		// 0x20 is pack 2, area 0; saving it makes Continue need pack 2.
		GameCanvas.location = 0x20;
		assertTrue(GameCanvas.instance.saveGame());
		GameDriver.toTitle();
	}

	/** Continues the saved game in pack 2 and returns the message that the download ends with. */
	private static String download(String mode) throws Exception
	{
		DownloadErrorTest.mode = mode;
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.CONFIRM);
		GameScreen loading = GameDriver.screen();
		// The loading screen is captured first, since pressing CONFIRM afterwards leaves it.
		GameDriver.waitFor(() -> ((Boolean)GameDriver.get(loading, "hasError")).booleanValue(), 5000);
		String message = (String)GameDriver.get(loading, "errorMessage");
		GameDriver.press(GameDriver.CONFIRM);
		assertEquals(1, GameDriver.type());
		return message;
	}

	@Test
	public void spoiledPackagesAreRefused() throws Exception
	{
		assertEquals(DownloadErrorTest.BAD, DownloadErrorTest.download("magic"));
		assertEquals(DownloadErrorTest.BAD, DownloadErrorTest.download("length"));
		assertEquals(DownloadErrorTest.BAD, DownloadErrorTest.download("checksum"));
		// No dir record may be written after a refused package.
		assertNull(GameCanvas.readDirectory());
	}

	@Test
	public void missingPackShowsTheServersMessage() throws Exception
	{
		assertEquals("没有找到这个案件，请稍后再试。", DownloadErrorTest.download("empty"));
	}

	@Test
	public void stoppedServerIsBusy() throws Exception
	{
		String gateway = GameScreen.gatewayAddress;
		// Port 1 on the local host has nothing listening, so the connection fails.
		GameScreen.gatewayAddress = "127.0.0.1:1";
		assertEquals("服务器忙，请稍后重试。", DownloadErrorTest.download("stub"));
		GameScreen.gatewayAddress = gateway;
	}

	@Test
	public void backKeyDuringTheDownloadReturnsToTheTitle() throws Exception
	{
		DownloadErrorTest.mode = "hang";
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.CONFIRM);
		assertEquals(0, GameDriver.get(GameDriver.screen(), "loadStage"));
		GameDriver.press(GameDriver.MENU);
		assertEquals(1, GameDriver.type());
	}
}
