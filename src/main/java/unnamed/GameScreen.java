/*
 * GameScreen drives every screen that is not the map itself: the logo, the title menu, the loading
 * screen, the in-game menu, the clue list and the inquiry options. The constructor, update,
 * paintScreen, hasBackground and release all switch on screenType, so each screen's input handler
 * and painter come in matching pairs. A static queue of scripted events is shared across screens:
 * queueEvent appends an entry, processEvents advances the head entry once per update, and
 * drawEvents paints it, with both sides sharing counters packed into Integer fields. The loading
 * screen runs itself on a worker thread that may download a level package over HTTP, parse and
 * install it, then pop itself. Committed settings live in static fields; the settings panel edits
 * instance copies and writes them back only on confirm.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import app.GameMidlet;

public class GameScreen implements Runnable
{
	/**
	 * Number of text lines a dialog event shows per page; it also feeds rowHeight, so dialog boxes
	 * keep a fixed minimum height.
	 */
	public static byte lineScale;

	/**
	 * @brief 每行的高度。
	 */
	public static short rowHeight;

	/**
	 * @brief 调色板。
	 */
	public static final int[] palette = {
		0xFF_FFFF,
		0x00_FF00,
		0x33_CCFF,
		0xCC_99CC,
		0xFF_0066,
		0xFF_CC00,
	};

	/**
	 * Lines per page for centred message and choice events, computed once in the static block from
	 * the screen height.
	 */
	public static byte visibleRows;

	/**
	 * One entry per row of the settings panel; the value picks the option the row edits (0 music,
	 * 1 sound, 2 vibrate, 3 difficulty) in drawSettings and updateSettings. Only one row exists
	 * here.
	 */
	private final static byte[] settingTypes = { 0 };

	/**
	 * Clue ids marked by the player, in three slots where 0 means empty; toggleFavorite fills them
	 * and the clue list paints marked titles in red.
	 */
	public static short[] favorites;

	/**
	 * Ids of the clues shown in the clue list, copied in the constructor from the non-zero,
	 * non-hidden entries of GameCanvas.clues; the array holds at most 40.
	 */
	private short[] clueIds;
	private Image menuBackground;
	public static Image buttonsImage;
	public static boolean flushOnWrite;

	/**
	 * Counts title-screen updates during which key 21 is held; past 50 it opens the
	 * clear-downloads prompt.
	 */
	private int heldTicks;
	/**
	 * Set by handleMenuChoice. Once set, drawMenu paints nothing and the next updateMenu that
	 * reaches the check closes the menu, so any overlay opened by a choice runs first.
	 */
	private boolean busy;
	/**
	 * Selected row; its meaning depends on the screen: title label index, menu item index counted
	 * from 1, clue index, or inquiry option.
	 */
	private int cursor;

	/**
	 * Committed difficulty 0..3; the settings panel edits the instance field difficulty and copies
	 * it back here only on confirm.
	 */
	public static byte savedDifficulty;

	/**
	 * @brief 表示当前难度。
	 */
	public byte difficulty;

	/**
	 * @brief 附加数据。
	 */
	private Object[] fileData;

	/**
	 * @brief 附加数据的名称。
	 */
	private String[] fileNames;

	/**
	 * Contents of the package entry named save; parsePackage splits it off and it reaches
	 * installData separately from the other entries.
	 */
	private byte[] saveData;

	/**
	 * @brief 游戏包数据。
	 */
	private byte[] packageBytes;

	/**
	 * @brief 服务器地址。
	 */
	public static String serverHost;

	private String pendingText;

	private String errorMessage;

	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private final static String[][] menuItems = new String[][] {
			{
					"断案",
					"1. 线索分析",
					null
			},
			{
					"功能",
					"1. 保    存",
					"2. 选    项",
					"3. 帮    助",
					"4. 退    出",
					null
			},
	};

	/**
	 * Integer sent first in each download request. It is replaced by the first int of the server's
	 * reply only after the package parses, and is persisted through GameCanvas.saveSettings.
	 */
	public static int sessionKey;
	public static Image gridImage;
	public String[] aboutLines;

	public static byte soundLevel;
	public static byte musicLevel;

	public boolean showFirstSplash;

	private boolean ready;

	private int clueCount;
	private Image itemImage;
	/**
	 * Index of the option chosen in a type 8 choice event, written by processEvents when key 12+i
	 * is pressed.
	 */
	public static int pickedIndex;
	/**
	 * Stage shown by the loading screen: 0 downloading (cancel allowed), 1 installing, 2 loading
	 * the world.
	 */
	private int loadStage;
	/**
	 * Thread running run(). It doubles as the cancel token: run compares it with the current
	 * thread and stops, without restoring music, once updateLoading has cleared it.
	 */
	private Thread worker;
	private GameCanvas game;
	private Image logoImage;
	/**
	 * Logo sequence state: 0 first image; 1 second image after one second; 2 dropping image after
	 * three seconds; 3, set by drawLogo when the animation ends, which tells updateLogo to move on
	 * to the title.
	 */
	private byte logoPhase = 0;
	/**
	 * Tab index in the in-game menu; on the clue screen it marks the highlighted entry of the
	 * two-option popup.
	 */
	private int menuIndex;

	private static String[] menuLabels = {
		"< 开始断案 >",
		"< 继续断案 >",
		"< 游戏设置 >",
		"< 帮助 >",
		"< 关于 >",
		"< 狄公退堂 >",
	};

	/**
	 * Rows visible at once in a scrolling list: clue titles on the clue screen, or text lines in
	 * the help/about panel.
	 */
	private int visibleCount;
	/**
	 * Index of the first visible row of that list.
	 */
	private int scrollTop;

	/**
	 * FIFO of scripted events. Each entry is an Object[] whose element 0 is a Byte type code and
	 * whose last element is the Integer counter added by queueEvent; only the head entry is
	 * advanced and drawn.
	 */
	public static Vector eventQueue;

	/**
	 * Committed music switch; run clears it for the length of a load and restores it from
	 * soundEnabled afterwards.
	 */
	public static boolean savedMusic;
	/**
	 * Edited copy of the music setting in the settings panel. loadAbout also stores its help flag
	 * here, and prepareReload sets it to request an in-place reload in run.
	 */
	public boolean musicEnabled;
	public static boolean savedSound;
	/**
	 * Edited copy of the sound setting; run and updateLoading also use it to hold the saved music
	 * switch while loading.
	 */
	public boolean soundEnabled;
	public static boolean savedVibrate;
	public boolean vibrateEnabled;

	/**
	 * @brief 服务器所在的网关。
	 */
	public static String gatewayAddress;

	public static Random random;

	/**
	 * Set by the worker thread whenever the loading screen's visible state changes; updateLoading
	 * turns it into one repaint request and clears it.
	 */
	private boolean retryPending;

	private String dialogText;
	private String dialogTitle;

	/**
	 * Wrapped detail text of the selected clue, cached until moveCursor clears it.
	 */
	private String[] wrappedLines;

	/**
	 * Number of detail lines shown per page under the clue list.
	 */
	private int pageSize;
	/**
	 * First detail line shown; key 22 advances it by pageSize, and it resets when the selection
	 * moves.
	 */
	private int pageOffset;
	public int subIndex;
	public boolean confirmClear;
	private boolean hasError;
	public boolean confirmExit;
	public boolean inAboutPanel;
	public boolean noSaveData;
	/**
	 * On the clue screen this is true while the select/analyse popup is open; on the inquiry
	 * screen it is true while the four options are shown.
	 */
	private boolean inInquiry;
	public boolean confirmDelete;
	private boolean showingMessage;
	public boolean inSettings = false;

	private static Image splashImage;
	private static Image splashImage2;
	private Image starImage;

	private long startTime;

	/**
	 * @brief 屏幕类型。
	 */
	public byte screenType;

	public static String userAgent;

	static
	{
		// Pads two-character menu labels with spaces so they match the width of the four-character
		// ones; the gap is two glyph widths divided by the space width. With a 12-pixel glyph and
		// a 4-pixel space that is 6 spaces.
		int gap = 2 * GameScreen.smallFont.stringWidth("帮") / GameScreen.smallFont.stringWidth(" ");
		String leading = "";
		for(int i = 0; i < gap; ++i)
		{
			leading += ' ';
		}
		GameScreen.menuLabels[3] = "< 帮" + leading + "助 >";
		GameScreen.menuLabels[4] = "< 关" + leading + "于 >";
		GameScreen.savedMusic = true;
		GameScreen.savedSound = true;
		GameScreen.savedVibrate = true;
		GameScreen.gridImage = null;
		GameScreen.gatewayAddress = "10.0.0.172:80";
		GameScreen.userAgent = "Moto-V300/1.0";
		GameScreen.flushOnWrite = false;
		GameScreen.random = new Random(System.currentTimeMillis());
		GameScreen.favorites = new short[3];
		eventQueue = new Vector();
		GameScreen.lineScale = 2;
		// Matches the height drawTextBox computes for lineScale lines, so a dialog box keeps its
		// size on a last, shorter page. With a 12-pixel font: 2*12 + 1*2 + 8 = 34.
		GameScreen.rowHeight = (short)(GameScreen.lineScale * GameScreen.smallFont.getHeight() + (GameScreen.lineScale - 1) * 2 + 4 + 4);
		// Lines that fit between the 4-pixel margins with a 2-pixel gap; the extra 2 covers the
		// missing gap after the last line. With a 208-pixel screen and a 12-pixel font, 202 / 14 =
		// 14 rows.
		GameScreen.visibleRows = (byte)((GameCanvas.screenHeight - 4 - 4 + 2) / (GameScreen.smallFont.getHeight() + 2));
	}

	/**
	 * Creates a new instance of GameScreen, with the type index 'type'
	 */
	public GameScreen(byte type)
	{
		this.inAboutPanel = false;
		this.confirmDelete = false;
		this.noSaveData = false;
		this.confirmClear = false;
		this.heldTicks = 0;
		this.showFirstSplash = false;
		this.errorMessage = "";
		this.scrollTop = 0;
		this.visibleCount = 7;
		this.pageOffset = 0;
		this.pageSize = 7;
		this.dialogText = "";
		this.dialogTitle = "";
		this.ready = true;
		this.pendingText = "";
		this.screenType = type;
		this.game = GameCanvas.instance;
		if(type == 0)
		{
			try
			{
				// Image load failures are ignored; drawLogo then paints only the background
				// colour.
				this.logoImage = Image.createImage("/logo.png");
			}
			catch(Exception ignored) { }
			this.startTime = System.currentTimeMillis();
		}
		else if(type == 1)
		{
			GameCanvas.initTitle();
			try
			{
				// The splash pair is static and loaded only while splashImage is null; release for
				// type 1 clears it, so the next title screen reloads both.
				if(GameScreen.splashImage == null)
				{
					GameScreen.splashImage = Image.createImage("/splash.png");
					GameScreen.splashImage2 = Image.createImage("/splash2.png");
				}
			}
			catch(Exception ignored) { }
		}
		else if(type == 4)
		{
			// In-game menu items start at index 1 because index 0 of each menuItems row holds the
			// tab title.
			this.cursor = 1;
		}
		else if(type == 10)
		{
			this.clueIds = new short[40];
			this.clueCount = 0;
			// Visible clues keep their order in GameCanvas.clues; hidden or empty slots are
			// skipped.
			for(int i = 0; i < GameCanvas.clues.length; ++i)
			{
				if(GameCanvas.clues[i] != 0 && !GameCanvas.clueHidden[i])
				{
					clueIds[this.clueCount++] = GameCanvas.clues[i];
				}
			}
			try
			{
				this.starImage = Image.createImage("/star.png");
			}
			catch(Exception ignored) { }
			// Splits the screen between the title list and the detail pane by taking pageSize
			// detail lines out of the total. A 208-pixel screen with a 12-pixel font gives 197 /
			// 14 = 14 lines, hence pageSize 5 and 9 title rows.
			this.visibleCount = (GameCanvas.screenHeight - 11) / (GameScreen.smallFont.getHeight() + 2);
			if(this.visibleCount < 8)
			{
				this.pageSize = 2;
				this.visibleCount -= 2;
			}
			else if(this.visibleCount < 10)
			{
				this.pageSize = 3;
				this.visibleCount -= 3;
			}
			else
			{
				this.pageSize = 5;
				this.visibleCount -= 5;
			}
		}
		else if(type == 11)
		{
			// The inquiry screen opens with its option box already showing.
			this.inInquiry = true;
		}
	}

	/**
	 * XORs even-offset bytes into the high byte and odd-offset bytes into the low byte; a trailing
	 * odd byte goes to the high byte. For {1, 2, 3}: high = 1 ^ 3 = 2, low = 2, result 0x0202.
	 * parsePackage accepts a package only when this is 0 over all its bytes.
	 */
	public static short checksum(byte[] data)
	{
		byte a = 0;
		byte b = 0;
		for(int i = 0; i < data.length; i += 2)
		{
			if(i < data.length - 1)
			{
				a ^= data[i];
				b ^= data[i + 1];
			}
			else
			{
				a ^= data[i];
			}
		}
		return (short)(a << 8 | b & 0xFF);
	}

	/**
	 * Toggles the favorite mark of the clue under the cursor; it needs clueCount > 0.
	 */
	public void markClue()
	{
		GameScreen.toggleFavorite(this.clueIds[this.cursor]);
	}

	/**
	 * Moves the clue selection up on key 0 or down on key 1 with wrap-around, then slides
	 * scrollTop so the cursor stays within the visibleCount rows. Example: visibleCount 9,
	 * scrollTop 0, cursor 8; pressing down gives cursor 9 and scrollTop 1. Wrapping up from 0
	 * jumps to count-1 and scrolls so it shows last. Returns true when it consumed a key.
	 */
	private boolean moveCursor(int count)
	{
		if(GameCanvas.instance.isKeyPressed(0, true))
		{
			this.cursor--;
			if(this.cursor < 0)
			{
				this.cursor = count - 1;
			}
			if(this.cursor < this.scrollTop)
			{
				this.scrollTop = this.cursor;
			}
			else if(this.cursor >= this.scrollTop + this.visibleCount)
			{
				this.scrollTop = this.cursor - this.visibleCount + 1;
			}
			// A new selection shows a different clue, so the detail pager restarts and the wrapped
			// text is rebuilt on the next paint.
			this.pageOffset = 0;
			this.wrappedLines = null;
			return true;
		}
		else if(GameCanvas.instance.isKeyPressed(1, true))
		{
			this.cursor++;
			if(this.cursor >= count)
			{
				this.cursor = 0;
			}
			if(this.cursor < this.scrollTop)
			{
				this.scrollTop = this.cursor;
			}
			else if(this.cursor >= this.scrollTop + this.visibleCount)
			{
				this.scrollTop = this.cursor - this.visibleCount + 1;
			}
			this.pageOffset = 0;
			this.wrappedLines = null;
			return true;
		}
		return false;
	}

	/**
	 * @brief 将用户输入映射为光标改变。
	 * @param horizontal
	 *            是否同时响应左右键。
	 * @return 返回 true 表示用户输入被映射为光标改变。
	 */
	public boolean navigate(boolean horizontal, int count, boolean subcursor)
	{
		// Either cursor or subIndex is edited, chosen by subcursor. The value wraps within
		// 0..count-1, so with count 1 any press leaves it at 0 but still returns true.
		int index = subcursor ? this.subIndex : this.cursor;
		if(GameCanvas.instance.isKeyPressed(0, true) || (horizontal && GameCanvas.instance.isKeyPressed(2, true)))
		{
			index--;
			if(index < 0)
			{
				index = count - 1;
			}
			if(subcursor)
			{
				this.subIndex = index;
			}
			else
			{
				this.cursor = index;
			}
			return true;
		}
		else if(GameCanvas.instance.isKeyPressed(1, true) || (horizontal && GameCanvas.instance.isKeyPressed(3, true)))
		{
			index++;
			if(index >= count)
			{
				index = 0;
			}
			if(subcursor)
			{
				this.subIndex = index;
			}
			else
			{
				this.cursor = index;
			}
			return true;
		}
		return false;
	}

	/**
	 * @brief 析构当前的屏幕。
	 */
	public void release()
	{
		// Drops per-screen images so they can be collected. For the loading screen, clearing
		// worker also makes a running run() stop at its next check.
		switch(this.screenType)
		{
		case 0:
			this.logoImage = null;
			break;
		case 1:
			GameScreen.splashImage = null;
			break;
		case 3:
			this.worker = null;
			break;
		case 4:
			this.menuBackground = null;
			this.itemImage = null;
			break;
		case 10:
			this.dialogText = null;
			this.starImage = null;
			break;
		default:
			break;
		}
	}

	/**
	 * @brief 从服务器下载并安装数据。
	 * @param id
	 *            请求的编号。
	 * @param data
	 *            数据内容。
	 * @return 返回 false 表示下载或安装失败。
	 */
	private boolean syncWithServer(short id, short installedPack, byte[] data)
	{
		try
		{
			// The server address is resolved only while the static serverHost is null: a GET to
			// the resolver, taking the wansaddr header or, failing that, the trimmed response
			// body.
			if(GameScreen.serverHost == null)
			{
				HttpConnection connector = GameScreen
						.openConnection("http://resolver.example:7000/wans/resolve2?an=YOUR_APP_ID&mt=MT-V300&pt=http");
				try
				{
					connector.setRequestMethod(HttpConnection.GET);
					int status = connector.getResponseCode();
					if(status == HttpConnection.HTTP_OK || status == HttpConnection.HTTP_MOVED_TEMP)
					{
						GameScreen.serverHost = connector.getHeaderField("wansaddr");
						if(GameScreen.serverHost == null)
						{
							DataInputStream input = connector.openDataInputStream();
							byte[] bytes = GameScreen.readAll(input);
							input.close();
							GameScreen.serverHost = new String(bytes, "UTF-8").trim();
						}
					}
				}
				finally
				{
					try
					{
						connector.close();
					}
					catch(Throwable ignored) { }
				}
			}
			if(GameScreen.serverHost == null)
			{
				throw new Exception("服务器忙，请稍后重试。");
			}
			// A cleared or replaced worker means the load was cancelled, so it returns true
			// without requesting any data.
			if(this.worker != Thread.currentThread())
			{
				return true;
			}
			// The request id is appended directly to serverHost.
			HttpConnection connector = GameScreen.openConnection(GameScreen.serverHost + id + "&version=400");
			try
			{
				connector.setRequestMethod(HttpConnection.POST);
				DataOutputStream output = connector.openDataOutputStream();
				// Request body: the session key, then the installed pack id with its saved record,
				// or -1 when there is no saved record.
				output.writeInt(GameScreen.sessionKey);
				if(data != null)
				{
					output.writeShort(installedPack);
					output.write(data);
				}
				else
				{
					output.writeShort(-1);
				}
				// flushOnWrite is flipped after every failure, so successive retries alternate
				// between flushing the body before reading the status and not flushing it.
				if(GameScreen.flushOnWrite)
				{
					output.flush();
				}
				int status = connector.getResponseCode();
				output.close();
				if(status < 200 || status >= 300)
				{
					throw new Exception("服务器忙，请稍后重试。");
				}
				DataInputStream input = connector.openDataInputStream();
				// Response body: a new session key followed by the package bytes. The key is
				// stored only after parsePackage accepts the package, so a rejected reply keeps
				// the old key.
				int key = input.readInt();
				byte[] buffer = GameScreen.readAll(input);
				input.close();
				this.parsePackage(buffer);
				GameScreen.sessionKey = key;
				GameCanvas.saveSettings();
				if(this.worker != Thread.currentThread())
				{
					return true;
				}
				// Switches the loading message to the saving stage and asks updateLoading for a
				// repaint.
				this.loadStage = 1;
				this.retryPending = true;
				if(!GameCanvas.installData(this.packageBytes, this.fileNames, this.fileData, this.saveData))
				{
					throw new Exception("数据安装失败，可能是存储空间不足，请删除部分程序后再试。");
				}
				return true;
			}
			finally
			{
				// Parsed buffers are dropped whether or not the install succeeded, so a retry
				// always parses a fresh reply.
				this.packageBytes = null;
				this.fileNames = null;
				this.fileData = null;
				this.saveData = null;
				try
				{
					connector.close();
				}
				catch(Throwable ignored) { }
			}
		}
		catch(IOException e)
		{
			// Any failure sets the message drawLoading shows and returns false, which makes run
			// return before loading the world.
			this.errorMessage = "服务器忙，请稍后重试。";
			this.hasError = true;
			this.retryPending = true;
			GameScreen.flushOnWrite = !GameScreen.flushOnWrite;
			return false;
		}
		catch(Exception e)
		{
			this.errorMessage = e.getMessage();
			this.hasError = true;
			this.retryPending = true;
			GameScreen.flushOnWrite = !GameScreen.flushOnWrite;
			return false;
		}
	}

	/**
	 * @brief 将当前屏幕渲染到图形上下文。
	 * @param g
	 *            图形上下文对象。
	 */
	public void paintScreen(Graphics g)
	{
		switch(this.screenType)
		{
		case 0:
			this.drawLogo(g);
			break;
		case 1:
			this.drawSplash(g);
			break;
		case 3:
			this.drawLoading(g);
			break;
		case 4:
			this.drawMenu(g);
			break;
		case 10:
			this.drawClues(g);
			break;
		case 11:
			this.drawInquiryMenu(g);
			break;
		default:
			break;
		}
	}

	/**
	 * @brief 绘制游戏风格的面板。
	 * @param g
	 *            渲染使用的图形上下文。
	 * @param x
	 *            矩形横坐标。
	 * @param y
	 *            矩形纵坐标。
	 * @param w
	 *            矩形宽度。
	 * @param h
	 *            矩形高度。
	 */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean sunken)
	{
		if(GameScreen.gridImage == null)
		{
			try
			{
				GameScreen.gridImage = Image.createImage("/grid.png");
			}
			catch(Exception ignored) { }
		}
		// Draws two nested one-pixel borders, grey outside and black inside, then tiles the grid
		// image over the interior clipped to it; without the image only the borders appear.
		g.setColor(0x666666);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(0x000000);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
		if(GameScreen.gridImage == null)
		{
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x + 2, y + 2, w - 4, h - 4);
		for(int xx = x + 2; xx < x + w - 2; xx += GameScreen.gridImage.getWidth())
		{
			for(int yy = y + 2; yy < y + h - 2; yy += GameScreen.gridImage.getHeight())
			{
				g.drawImage(GameScreen.gridImage, xx, yy, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Restores the caller's clip so later drawing is not confined to the panel.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Draws icons only. buttons.png is used as a strip of cells: the first 9x9 cell goes in the
	 * bottom-right corner when confirmLabel is non-null, and the second in the bottom-left when
	 * backLabel is non-null. The label text is never drawn.
	 */
	public static void drawSoftKeys(Graphics g, String confirmLabel, String backLabel)
	{
		if(GameScreen.buttonsImage == null)
		{
			try
			{
				GameScreen.buttonsImage = Image.createImage("/buttons.png");
			}
			catch(Exception ignored) { }
			if(GameScreen.buttonsImage == null)
			{
				return;
			}
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		if(confirmLabel != null)
		{
			g.setClip(GameCanvas.screenWidth - 9, GameCanvas.screenHeight - 9, 9, 9);
			g.drawImage(GameScreen.buttonsImage, GameCanvas.screenWidth - 9, GameCanvas.screenHeight - 9, Graphics.TOP | Graphics.LEFT);
		}
		if(backLabel != null)
		{
			g.setClip(0, GameCanvas.screenHeight - 9, 9, 9);
			g.drawImage(GameScreen.buttonsImage, -9, GameCanvas.screenHeight - 9, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * The upper part lists clue titles, a separator line follows, and the lower part pages the
	 * wrapped text of the selected clue; the popup and soft keys go on top.
	 */
	public void drawClues(Graphics g)
	{
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameScreen.drawPanel(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, false);
		g.setFont(GameScreen.smallFont);
		if(this.clueCount == 0)
		{
			GameScreen.drawShadowText(g, "没有线索。", (GameCanvas.screenWidth - GameScreen.smallFont.stringWidth("没有线索。")) / 2,
					(GameCanvas.screenHeight - GameScreen.smallFont.getHeight()) / 2, 0xFF_FF33);
			if(!this.showingMessage)
			{
				GameScreen.drawSoftKeys(g, null, "返回");
			}
		}
		else
		{
			int lineHeight = GameScreen.smallFont.getHeight() + 2;
			g.setColor(0xCC_99CC);
			// The separator sits below visibleCount title rows, which start 4 pixels down.
			int detailTop = 3 + 1 + this.visibleCount * lineHeight;
			g.drawLine(0, detailTop, GameCanvas.screenWidth, detailTop);
			short id = this.clueIds[this.cursor];
			if(this.wrappedLines == null)
			{
				String text = GameScreen.getClueText(id);
				this.wrappedLines = GameScreen.wrapText(text, GameScreen.smallFont, GameCanvas.screenWidth - 2);
			}
			for(int i = this.pageOffset; i < this.wrappedLines.length && i < this.pageOffset + this.pageSize; ++i)
			{
				GameScreen.drawShadowText(g, this.wrappedLines[i], 2, 2 + 1 + detailTop + lineHeight * (i - this.pageOffset), 0xFF_FFFF);
			}
			// The star shows that the detail text has more lines than one page holds.
			if(this.wrappedLines.length > this.pageSize)
			{
				g.drawImage(this.starImage, GameCanvas.screenWidth - this.starImage.getWidth() - 1, GameCanvas.screenHeight - this.starImage.getHeight() - 9 - 6,
						Graphics.TOP | Graphics.LEFT);
			}
			for(int i = this.scrollTop; i < this.clueCount && i < this.scrollTop + this.visibleCount; ++i)
			{
				id = this.clueIds[i];
				String text = GameCanvas.clueTitles[id - 1];
				GameScreen.drawShadowText(g, text, 3 + 1, 4 + (i - this.scrollTop) * lineHeight, 0xFF_FFFF);
				for(int x = 0; x < GameScreen.favorites.length; ++x)
				{
					// Marked clues are drawn again in red over the white title.
					if(GameScreen.favorites[x] == id)
					{
						GameScreen.drawShadowText(g, text, 3 + 1, 4 + (i - this.scrollTop) * lineHeight, 0xFF_0000);
					}
				}
				if(i == this.cursor && !this.inInquiry)
				{
					int cursorX = 3 + 1 + GameScreen.smallFont.stringWidth(text) - 5;
					int cursorY = 4 + (i - this.scrollTop) * lineHeight + (GameScreen.smallFont.getHeight() - 10) / 2;
					// Bobbing offset: clock/100 % 10 - 5 runs from -5 to 4, and its absolute value
					// goes 5,4,...,0,...,4, moving the arrow back and forth. Example: clock 1230
					// gives 12 % 10 - 5 = -3, an offset of 3.
					long clock = (GameCanvas.instance.clock / 100 % 10L - 5);
					GameScreen.drawArrow(g, (int)(cursorX + (clock > 0 ? clock : -clock)), cursorY);
				}
			}
			boolean hasTop = this.scrollTop > 0;
			boolean hasBottom = this.scrollTop + this.visibleCount < this.clueCount;
			if(hasTop || hasBottom)
			{
				GameScreen.drawScrollArrows(g, GameCanvas.screenWidth - 10, detailTop - 16, hasTop, hasBottom);
			}
			// On this screen inInquiry means the select/analyse popup is open; menuIndex
			// highlights its entry.
			if(this.inInquiry)
			{
				GameScreen.drawOptions(g, new String[]{
					"选择",
					"分析",
				}, 5, this.menuIndex);
				if(!this.showingMessage)
				{
					GameScreen.drawSoftKeys(g, "确认", "返回");
				}
			}
			else if(!this.showingMessage)
			{
				GameScreen.drawSoftKeys(g, "操作", "返回");
			}
		}
		if(this.showingMessage)
		{
			GameScreen.drawMessage(g, this.dialogTitle, this.dialogText, false);
			GameScreen.drawSoftKeys(g, "确认", null);
		}
	}

	public void drawMenu(Graphics g)
	{
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// Overlay panels take priority. Otherwise it draws the tab titles across the top and the
		// current tab's items in a column under the selected tab.
		if(this.inSettings)
		{
			this.drawSettings(g);
			return;
		}
		else if(this.inAboutPanel)
		{
			this.drawAbout(g);
			return;
		}
		else if(this.confirmExit)
		{
			GameScreen.drawMessage(g, "退出游戏", "此操作将退出游戏操作界面，是否继续？", false);
			GameScreen.drawSoftKeys(g, "确认", "取消");
			return;
		}
		else if(this.busy)
		{
			return;
		}
		int x = 0;
		int y = 0;
		// toolX records the left edge of the selected tab so the item column lines up below it.
		int toolX = x;
		if(this.menuBackground != null)
		{
			g.drawImage(this.menuBackground, x, y, Graphics.TOP | Graphics.LEFT);
			// 变换 1 为镜像后旋转 180 度
			g.drawRegion(this.menuBackground, 0, 0, this.menuBackground.getWidth(), this.menuBackground.getHeight(), 1,
					x + this.menuBackground.getWidth(), y, Graphics.TOP | Graphics.LEFT);
		}
		else if(GameScreen.gridImage != null)
		{
			GameScreen.drawPanel(g, x, y, GameCanvas.screenWidth, GameScreen.smallFont.getHeight() + 8, false);
			y += 2;
		}
		g.setFont(GameScreen.smallFont);
		for(int i = 0; i < GameScreen.menuItems.length; ++i)
		{
			int color = i == this.menuIndex ? 0xFF_FF33 : 0xFF_FFFF;
			GameScreen.drawShadowText(g, GameScreen.menuItems[i][0], x + 2, y + 2, color);
			if(i == this.menuIndex)
			{
				toolX = x;
			}
			x += GameScreen.smallFont.stringWidth(GameScreen.menuItems[i][0]) + 5;
		}
		if(this.menuBackground != null)
		{
			y += this.menuBackground.getHeight();
		}
		else
		{
			y += GameScreen.smallFont.getHeight() + 8;
		}
		String[] items = GameScreen.menuItems[this.menuIndex];
		int toolWidth = GameScreen.smallFont.stringWidth(items[1]);
		// Items stop at the first null, so each menuItems row must be null-terminated after its
		// items.
		for(int i = 1; i < items.length && items[i] != null; ++i)
		{
			int color = i == this.cursor ? 0xFF_FF33 : 0xFF_FFFF;
			if(this.itemImage != null)
			{
				g.drawImage(this.itemImage, toolX, y, Graphics.TOP | Graphics.LEFT);
				GameScreen.drawShadowText(g, items[i], toolX + 12, y + 2, color);
			}
			else if(GameScreen.gridImage != null)
			{
				GameScreen.drawPanel(g, toolX, y, toolWidth + 16, GameScreen.smallFont.getHeight() + 6, false);
				GameScreen.drawShadowText(g, items[i], toolX + 8, y + 3, color);
			}
			else
			{
				GameScreen.drawShadowText(g, items[i], toolX + 12, y + 2, color);
			}
			if(this.itemImage != null)
			{
				y += this.itemImage.getHeight();
			}
			else
			{
				y += GameScreen.smallFont.getHeight() + 8;
			}
		}
		GameScreen.drawSoftKeys(g, "确认", "取消");
	}

	/**
	 * Draws the 12x10 cell at x offset 36 of buttons.png at x, y, using the clip to cut it out of
	 * the strip.
	 */
	public static void drawArrow(Graphics g, int x, int y)
	{
		if(GameScreen.buttonsImage == null)
		{
			try
			{
				GameScreen.buttonsImage = Image.createImage("/buttons.png");
			}
			catch(Exception ignored) { }
			if(GameScreen.buttonsImage == null)
			{
				return;
			}
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(x, y, 12, 10);
		g.drawImage(GameScreen.buttonsImage, x - 36, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public void drawAbout(Graphics g)
	{
		GameScreen.drawPanel(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true);
		int x = 3 + 1;
		int y = 4;
		g.setFont(GameScreen.smallFont);
		// The heading is chosen from musicEnabled, which loadAbout set to its help flag; both
		// headings are centred using the width of the first.
		GameScreen.drawShadowText(g, this.musicEnabled ? "帮助" : "关于", GameCanvas.screenWidth / 2 - GameScreen.smallFont.stringWidth("帮助") / 2, y, 0xFF_FF33);
		int lineHeight = GameScreen.smallFont.getHeight();
		y += 2 + lineHeight;
		g.setColor(0xCC_99CC);
		g.drawLine(x, y, GameCanvas.screenWidth - 4, y);
		y += 4;
		// Shows one page of visibleCount lines from scrollTop; the arrows at the bottom mark pages
		// before and after it.
		for(int i = this.scrollTop; i < this.scrollTop + this.visibleCount && i < this.aboutLines.length; ++i)
		{
			GameScreen.drawShadowText(g, this.aboutLines[i], x, y, 0xFF_FF33);
			y += GameScreen.smallFont.getHeight() + 2;
		}
		GameScreen.drawScrollArrows(g, GameCanvas.screenWidth / 2 - 5, GameCanvas.screenHeight - 16, this.scrollTop > 0, this.scrollTop + this.visibleCount < this.aboutLines.length);
		GameScreen.drawSoftKeys(g, null, "返回");
	}

	public void drawLoading(Graphics g)
	{
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0x00_0000);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// The cancel icon is offered only while downloading, matching updateLoading, which accepts
		// the back key only in stage 0.
		if(!this.hasError)
		{
			if(this.loadStage == 0)
			{
				GameScreen.drawMessage(g, "请稍候", "正在下载数据...", false);
				GameScreen.drawSoftKeys(g, null, "取消");
			}
			else if(this.loadStage == 1)
			{
				GameScreen.drawMessage(g, "请稍候", "正在保存数据...", false);
			}
			else
			{
				GameScreen.drawMessage(g, "请稍候", "正在载入...", false);
			}
		}
		else
		{
			GameScreen.drawMessage(g, "提示", this.errorMessage, false);
			GameScreen.drawSoftKeys(g, "确认", null);
		}
	}

	public void drawLogo(Graphics g)
	{
		// Phases 0 and 1 show the current image centred on white; phase 2 animates it on black.
		g.setColor(this.logoPhase == 2 ? 0x00_0000 : 0xFF_FFFF);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if(this.logoImage != null)
		{
			if(this.logoPhase < 2)
			{
				g.drawImage(this.logoImage, (GameCanvas.screenWidth - this.logoImage.getWidth()) / 2, (GameCanvas.screenHeight - this.logoImage.getHeight()) / 2,
						Graphics.TOP | Graphics.LEFT);
			}
			else if(this.logoPhase == 2)
			{
				int y = (GameCanvas.screenHeight - this.logoImage.getHeight()) / 2;
				int x = (GameCanvas.screenWidth - this.logoImage.getWidth()) / 2;
				int t = 0;
				long offset;
				// Milliseconds since the drop began, three seconds after the screen started.
				offset = System.currentTimeMillis() - this.startTime - 3000;
				if(offset < 600L)
				{
					// Quadratic fall from the top: t = offset² · y / 360000 reaches y exactly at
					// 600 ms. Example: y 80 and offset 300 give 90000 · 80 / 360000 = 20.
					t = (int)(offset * offset * y / 360000L);
				}
				else if(offset < 700L)
				{
					t = (int)(y + 30 - (10000L - (offset - 600L) * (offset - 600L)) * 30L / 10000L);
				}
				else if(offset < 800L)
				{
					t = (int)(y + (10000L - (offset - 700L) * (offset - 700L)) * 30L / 10000L);
				}
				else if(offset < 900L)
				{
					t = (int)(y - (10L - (2500L - (offset - 800L) * (offset - 800L)) * 10L / 10000L));
				}
				else if(offset < 1000L)
				{
					t = (int)(y - (10000L - (offset - 900L) * (offset - 900L)) * 10L / 10000L);
				}
				else
				{
					t = y;
				}
				g.drawImage(this.logoImage, x, t, Graphics.TOP | Graphics.LEFT);
				// After 1100 ms the screen turns black with a loading notice, and phase 3 is set
				// here during paint; that is what lets updateLogo continue.
				if(offset < 1100L)
				{
					return;
				}
				g.setColor(0x00_0000);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g.setColor(0xFF_0000);
				g.setFont(GameScreen.smallFont);
				g.drawString("正在载入，请稍候...", GameCanvas.screenWidth / 2, (GameCanvas.screenHeight - GameScreen.smallFont.getHeight()) / 2,
						Graphics.HCENTER | Graphics.TOP);
				this.logoPhase = 3;
			}
		}
	}

	public void drawSplash(Graphics g)
	{
		g.setColor(0x00_0000);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// The background alternates between the two splash images according to showFirstSplash.
		// The current menu label is drawn 20 pixels above the bottom, then at most one overlay in
		// fixed priority.
		if(GameScreen.splashImage != null)
		{
			int y = (GameCanvas.screenHeight - GameScreen.splashImage.getHeight()) / 2 - 10;
			if(this.showFirstSplash)
			{
				g.drawImage(GameScreen.splashImage, (GameCanvas.screenWidth - GameScreen.splashImage.getWidth()) / 2, y, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.drawImage(GameScreen.splashImage2, (GameCanvas.screenWidth - GameScreen.splashImage2.getWidth()) / 2, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		String itemText = GameScreen.menuLabels[this.cursor];
		int width = GameScreen.smallFont.stringWidth(itemText);
		g.setFont(GameScreen.smallFont);
		g.setColor(0xFF3300);
		g.drawString(itemText, (GameCanvas.screenWidth - width) / 2, GameCanvas.screenHeight - 20, Graphics.TOP | Graphics.LEFT);
		if(this.inSettings)
		{
			this.drawSettings(g);
		}
		else if(this.inAboutPanel)
		{
			this.drawAbout(g);
		}
		else if(this.confirmDelete)
		{
			GameScreen.drawMessage(g, "狄仁杰", "此操作将删除所有存盘数据，确认？", false);
			GameScreen.drawSoftKeys(g, "确认", "取消");
		}
		else if(this.noSaveData)
		{
			GameScreen.drawMessage(g, "继续断案", "没有存盘数据！", false);
			GameScreen.drawSoftKeys(g, "确认", null);
		}
		else if(this.confirmClear)
		{
			GameScreen.drawMessage(g, "清除", "此操作将删除下载数据，确认？", false);
			GameScreen.drawSoftKeys(g, "确认", "取消");
		}
		else
		{
			GameScreen.drawSoftKeys(g, "确认", null);
		}
	}

	/**
	 * 在屏幕上显示一个文本框。
	 * 
	 * @param title
	 *            对话框的标题，可以是 null。
	 * @param text
	 *            要显示的消息，不能是 null。
	 * @param top
	 *            为 true 时文本框贴在屏幕底部，否则垂直居中。
	 * 
	 * @return 返回文本框的纵坐标；若还有未显示的行，高 16 位为下一页的起始行号。
	 */
	public static int drawMessage(Graphics g, String title, String text, boolean top)
	{
		return GameScreen.drawTextBox(g, title, text, top, true, 0, 0, 0, 0, 100);
	}

	public static int drawTextBox(Graphics g, String title, String text, boolean top, boolean scaleBox, int leftOffs, int rightOffs,
			int minHeight, int firstLine, int maxLines)
	{
		// Wraps text to the width left after margins and side offsets, and shows up to maxLines
		// lines from firstLine. The box is sized to the widest line, or to full width when
		// scaleBox is false. With g null it only measures, and the return value still packs the
		// top y and the next page start.
		String[] lines = GameScreen.wrapText(text, GameScreen.smallFont, GameCanvas.screenWidth - 4 - 4 - leftOffs - rightOffs);
		int w = 0;
		int h;
		// lineCount = min(maxLines, lines left). Example: 5 lines, firstLine 4 and maxLines 2 give
		// 1.
		int lineCount = firstLine + maxLines < lines.length ? maxLines : lines.length - firstLine;
		if(scaleBox)
		{
			for(int i = firstLine; i < firstLine + lineCount; ++i)
			{
				int sw = GameScreen.smallFont.stringWidth(lines[i]);
				if(sw > w)
				{
					w = sw;
				}
			}
			if(title != null)
			{
				int sw = GameScreen.smallFont.stringWidth(title);
				if(sw > w)
				{
					w = sw;
				}
			}
			w += leftOffs + rightOffs + 4 + 4;
		}
		else
		{
			w = GameCanvas.screenWidth;
		}
		// Lines plus 2-pixel gaps plus 4-pixel margins: 3 lines at font height 12 give 36 + 4 + 8
		// = 48; a title adds 12 + 6, for 66.
		h = lineCount * GameScreen.smallFont.getHeight() + (lineCount - 1) * 2 + 4 + 4;
		if(title != null)
		{
			h += GameScreen.smallFont.getHeight() + 6;
		}
		if(h < minHeight)
		{
			h = minHeight;
		}
		int x = scaleBox ? (GameCanvas.screenWidth - w) / 2 : 0;
		// top=true puts the box flush with the bottom edge; otherwise the free space is halved to
		// centre it.
		int y = GameCanvas.screenHeight - h;
		if(!top)
		{
			y /= 2;
		}
		if(g != null)
		{
			GameScreen.drawPanel(g, x, y, w, h, true);
		}
		int x2 = x + 3 + 1 + leftOffs;
		int y2 = y + 4;
		if(g != null)
		{
			g.setFont(GameScreen.smallFont);
		}
		if(title != null)
		{
			if(g != null)
			{
				GameScreen.drawShadowText(g, title, (GameCanvas.screenWidth + leftOffs - rightOffs - GameScreen.smallFont.stringWidth(title)) / 2, y2, 0xFF_FF33);
			}
			y2 += GameScreen.smallFont.getHeight() + 2;
			if(g != null)
			{
				g.setColor(0xCC_99CC);
				g.drawLine(x2, y2, x + w - rightOffs - 4, y2);
			}
			y2 += 4;
		}
		for(int i = firstLine; i < firstLine + lineCount; ++i)
		{
			if(g != null)
			{
				GameScreen.drawShadowText(g, lines[i], x2, y2, 0xFF_FF33);
			}
			y2 += GameScreen.smallFont.getHeight() + 2;
		}
		if(firstLine + lineCount < lines.length)
		{
			// Example: firstLine 0 with 2 of 5 lines shown returns 2 << 16 | y. drawEvents copies
			// bits 16..23 into the event counter for paging.
			return firstLine + lineCount << 16 | y;
		}
		return y;
	}

	public static void drawOptions(Graphics g, String[] options, int spacing, int index)
	{
		// The box is centred with 10-pixel padding. Its width comes from options[0] only, so no
		// option may be wider than the first. The selected option gets the bobbing arrow after its
		// text.
		int h = options.length * GameScreen.smallFont.getHeight() + (options.length - 1) * spacing;
		int w = GameScreen.smallFont.stringWidth(options[0]);
		int x = (GameCanvas.screenWidth - w - 20) / 2;
		int y = (GameCanvas.screenHeight - h - 20) / 2;
		GameScreen.drawPanel(g, x, y, w + 20, h + 20, false);
		for(int i = 0; i < options.length; i++)
		{
			int y2 = y + 10 + i * (GameScreen.smallFont.getHeight() + spacing);
			GameScreen.drawShadowText(g, options[i], x + 10, y2, index == i ? 0xFF3300 : 0xFF_FF33);
			if(i == index)
			{
				int cursorX = x + 10 + GameScreen.smallFont.stringWidth(options[i]) + 2;
				int cursorY = y2 + (GameScreen.smallFont.getHeight() - 10) / 2;
				long clock = GameCanvas.instance.clock / 100 % 10L - 5;
				GameScreen.drawArrow(g, (int)(cursorX + (clock > 0 ? clock : -clock)), cursorY);
			}
		}
	}

	public static void drawScrollArrows(Graphics g, int x, int y, boolean top, boolean bottom)
	{
		if(GameScreen.buttonsImage == null)
		{
			try
			{
				GameScreen.buttonsImage = Image.createImage("/buttons.png");
			}
			catch(Exception ignored) { }
			if(GameScreen.buttonsImage == null)
			{
				return;
			}
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// Uses the cells at offsets 18 and 27 of buttons.png, stacked at y+2 and y+9, when there
		// is more content above or below.
		if(top)
		{
			g.setClip(x, y + 2, 9, 9);
			g.drawImage(GameScreen.buttonsImage, x - 18, y + 2, Graphics.TOP | Graphics.LEFT);
		}
		if(bottom)
		{
			g.setClip(x, y + 9, 9, 9);
			g.drawImage(GameScreen.buttonsImage, x - 27, y + 9, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public void drawSettings(Graphics g)
	{
		// The box height fits the title and one row. Labels show the instance copies being edited,
		// not the committed statics.
		int height = 2 * GameScreen.smallFont.getHeight() + 6 + 4 + 4;
		GameScreen.drawPanel(g, 0, (GameCanvas.screenHeight - height) / 2, GameCanvas.screenWidth, height, true);
		int x = 3 + 1;
		int y = (GameCanvas.screenHeight - height) / 2 + 4;
		g.setFont(GameScreen.smallFont);
		GameScreen.drawShadowText(g, "游戏设置", GameCanvas.screenWidth / 2 - GameScreen.smallFont.stringWidth("游戏设置") / 2, y, 0xFF_FF33);
		int lineHeight = GameScreen.smallFont.getHeight();
		y += 2 + lineHeight;
		g.setColor(0xCC_99CC);
		g.drawLine(x, y, GameCanvas.screenWidth - 4, y);
		y += 4;
		x += 15;
		for(int i = 0; i < 1; i++)
		{
			int color = this.subIndex == i ? 0xFF3300 : 0xFF_FF33;
			String label = "";
			switch(GameScreen.settingTypes[i])
			{
			case 0:
				label = "音乐：< " + (this.musicEnabled ? "开" : "关") + " >";
				break;
			case 1:
				label = "音效：< " + (this.soundEnabled ? "开" : "关") + " >";
				break;
			case 2:
				label = "振动：< " + (this.vibrateEnabled ? "开" : "关") + " >";
				break;
			case 3:
				label = "难度：< ";
				if(this.difficulty == 0)
				{
					label += "入门级";
				}
				else if(this.difficulty == 1)
				{
					label += "熟练级";
				}
				else if(this.difficulty == 2)
				{
					label += "专家级";
				}
				else if(this.difficulty == 3)
				{
					label += "骨灰级";
				}
				label += " >";
				break;
			}
			GameScreen.drawShadowText(g, label, x, y, color);
			y += lineHeight + 2;
		}
		GameScreen.drawSoftKeys(g, "确认", "取消");
	}

	/**
	 * 先用黑色绘制偏移一像素的阴影，再用指定颜色绘制文本。
	 * 
	 * @param g
	 *            渲染使用的图形上下文。
	 * @param s
	 *            文本。
	 * @param x
	 *            横坐标。
	 * @param y
	 *            纵坐标。
	 * @param color
	 *            文本颜色。
	 */
	public static void drawShadowText(Graphics g, String s, int x, int y, int color)
	{
		g.setColor(0x00_0000);
		g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(color);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * @brief 绘制审讯选项菜单。
	 * @param g
	 *            渲染使用的图形上下文。
	 */
	public void drawInquiryMenu(Graphics g)
	{
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setFont(GameScreen.smallFont);
		// Only the four-option box is drawn; hasBackground reports false for this screen.
		if(this.inInquiry)
		{
			GameScreen.drawOptions(g, new String[]{
				"观察",
				"询问",
				"质问",
				"拷问",
			}, 5, this.cursor);
			GameScreen.drawSoftKeys(g, "确认", "返回");
		}
	}

	public static boolean processEvents()
	{
		// Advances only the head event, by one step per call, and returns true whenever an event
		// was pending, even if it is still running. Finished entries are removed with a repaint
		// request; when a step changed nothing, needsRepaint is cleared.
		if(GameScreen.eventQueue.size() == 0)
		{
			return false;
		}
		Object[] event = (Object[])GameScreen.eventQueue.elementAt(0);
		switch(((Byte)event[0]).byteValue())
		{
		case 1:
			{
				// Dialog counter layout: bits 24..31 hold the first line drawTextBox shows, and
				// bits 16..23 hold the next page's first line as last written by drawEvents (0
				// when none remains).
				int b = ((Integer)event[4]).intValue();
				if(GameCanvas.instance.isKeyPressed(4, true) || GameCanvas.instance.isKeyPressed(9, true))
				{
					// On confirm, a zero next-page field ends the dialog; otherwise it becomes the
					// new first line. Trace for 5 lines at 2 per page: 0x00020000 → 0x02020000 →
					// drawn 0x02040000 → 0x04040000 → last page 0x04000000 → removed.
					int n = b >> 16 & 0xFF;
					if(n == 0)
					{
						GameScreen.eventQueue.removeElementAt(0);
						GameCanvas.instance.requestRepaint();
					}
					else
					{
						b = b & 0xFFFFFF | n << 24;
					}
				}
				else
				{
					GameCanvas.instance.needsRepaint = false;
				}
				event[4] = new Integer(b);
			}
			break;
		case 2:
			{
				// event[2] is a timeout in seconds, or -1 for none, and the low 16 bits of the
				// counter count updates. With frameMillis 100 and a timeout of 2, the message
				// closes when the count has reached 21, since 2100 > 2000.
				int time = ((Byte)event[2]).byteValue();
				int b = ((Integer)event[3]).intValue();
				if(time != -1)
				{
					int n = b & 0xFFFF;
					if(n * GameCanvas.frameMillis > time * 1000)
					{
						GameScreen.eventQueue.removeElementAt(0);
						GameCanvas.instance.requestRepaint();
						break;
					}
					b &= 0xFFFF0000;
					b |= n + 1;
				}
				if(GameCanvas.instance.isKeyPressed(4, true) || GameCanvas.instance.isKeyPressed(9, true))
				{
					int n = b >> 16 & 0xFF;
					if(n == 0)
					{
						GameScreen.eventQueue.removeElementAt(0);
						GameCanvas.instance.requestRepaint();
					}
					else
					{
						b = b & 0xFFFFFF | n << 24;
					}
				}
				else
				{
					GameCanvas.instance.needsRepaint = false;
				}
				event[3] = new Integer(b);
			}
			break;
		case 3:
			{
				// Scrolls toward the tile given in event[1], event[2] until scrollTo reports no
				// further movement.
				int x = ((Byte)event[1]).byteValue() * GameCanvas.instance.tileWidth;
				int y = ((Byte)event[2]).byteValue() * GameCanvas.instance.tileHeight;
				if(!GameCanvas.instance.scrollTo(x, y, false))
				{
					GameScreen.eventQueue.removeElementAt(0);
					GameCanvas.instance.requestRepaint();
				}
			}
			break;
		case 4:
			{
				// Walk event fields: sprite index, direction, distance in tiles, whether to keep
				// the camera on the sprite, and the step counter. Sprites in mode 2 instead jump
				// the whole distance diagonally at once.
				Sprite sprite = GameCanvas.instance.sprites[((Byte)event[1]).byteValue()];
				byte direction = ((Byte)event[2]).byteValue();
				byte distance = ((Byte)event[3]).byteValue();
				boolean wait = ((Boolean)event[4]).booleanValue();
				int time = ((Integer)event[5]).intValue();
				int x = distance * GameCanvas.instance.tileWidth;
				int y = distance * GameCanvas.instance.tileHeight;
				if(sprite.mode == 2)
				{
					switch(direction)
					{
					case 0:
						sprite.translate(x, -y);
						break;
					case 1:
						sprite.translate(x, y);
						break;
					case 2:
						sprite.translate(-x, y);
						break;
					case 3:
						sprite.translate(-x, -y);
						break;
					}
					GameScreen.eventQueue.removeElementAt(0);
					GameCanvas.instance.requestRepaint();
					break;
				}
				// The first step computes the step count from the vertical distance, 1 +
				// distance·tileHeight / speed, then counts down once per update. Distance 2, tile
				// height 16 and speed 4 give 9 moves.
				if(time == 0)
				{
					time = 1 + y / sprite.speed;
				}
				else
				{
					--time;
				}
				event[5] = new Integer(time);
				if(time > 0)
				{
					sprite.setDirection(direction, false);
					sprite.move();
					if(wait)
					{
						GameCanvas.instance.focusOn(sprite, false);
					}
				}
				else
				{
					GameScreen.eventQueue.removeElementAt(0);
					GameCanvas.instance.requestRepaint();
				}
			}
			break;
		case 5:
			{
				Sprite sprite = GameCanvas.instance.sprites[((Byte)event[1]).byteValue()];
				int time = ((Integer)event[2]).intValue();
				// Turns the sprite through four quarter turns (direction 0→1, 1→2, 3→0, any other
				// →3) and ends after the fourth.
				if(time < 4)
				{
					byte direction;
					switch(sprite.direction)
					{
					case 0:
						direction = 1;
						break;
					case 1:
						direction = 2;
						break;
					case 3:
						direction = 0;
						break;
					default:
						direction = 3;
						break;
					}
					sprite.setDirection(direction, true);
					event[2] = new Integer(time + 1);
				}
				else
				{
					GameScreen.eventQueue.removeElementAt(0);
					GameCanvas.instance.requestRepaint();
				}
			}
			break;
		case 6:
			{
				// Removed first so that a failed save can queue its own message without this entry
				// in front of it.
				GameScreen.eventQueue.removeElementAt(0);
				GameCanvas.instance.requestRepaint();
				short newMapId = ((Short)event[1]).shortValue();
				// The location packs the map id in bits 4..15 and the area in bits 0..3; only a
				// different map id forces a save and a full reload.
				boolean loadMap = (newMapId >> 4 & 0xFFF) != GameCanvas.instance.currentMap;
				byte tileX = ((Byte)event[2]).byteValue();
				byte tileY = ((Byte)event[3]).byteValue();
				GameCanvas.instance.prepareMapChange();
				if(loadMap)
				{
					if(!GameCanvas.instance.saveGame())
					{
						GameScreen.queueEvent(new Object[]{
							new Byte((byte)2),
							"存盘失败，存储空间可能不足。",
							new Byte((byte)-1),
						});
						return true;
					}
				}
				GameCanvas.location = newMapId;
				Sprite hero = GameCanvas.instance.sprites[0];
				hero.setDirection(hero.direction, true);
				// Places the hero so its bottom edge rests on the bottom of tile row tileY.
				hero.setPosition(GameCanvas.instance.tileWidth * tileX, GameCanvas.instance.tileHeight * (tileY + 1) - hero.getHeight());
				// On the same map, a loading screen flagged by prepareReload reloads the world in
				// place. For a new map, the screen stack is reset to the title plus a loading
				// screen, and run downloads the package if needed.
				if(!loadMap)
				{
					GameScreen loadingScreen = new GameScreen((byte)3);
					loadingScreen.prepareReload();
					GameCanvas.instance.setScreen(loadingScreen, true);
				}
				else
				{
					GameCanvas.instance.releaseMap();
					GameCanvas.instance.clearScreens();
					GameCanvas.instance.setScreen(new GameScreen((byte)1), true);
					GameCanvas.instance.setScreen(new GameScreen((byte)3), true);
				}
			}
			break;
		case 7:
			{
				Sprite sprite = GameCanvas.instance.sprites[((Byte)event[1]).byteValue()];
				if(!GameCanvas.instance.focusOn(sprite, false))
				{
					GameScreen.eventQueue.removeElementAt(0);
					GameCanvas.instance.requestRepaint();
				}
			}
			break;
		case 8:
			{
				// Choice event: keys 12 to 12+length-1 pick an option into pickedIndex and close
				// the event; confirm only pages through long text.
				int length = ((Byte)event[2]).byteValue();
				for(byte i = 0; i < length; i++)
				{
					if(GameCanvas.instance.isKeyPressed(12 + i, true))
					{
						GameScreen.pickedIndex = i;
						GameScreen.eventQueue.removeElementAt(0);
						GameCanvas.instance.requestRepaint();
						break;
					}
				}
				int b = ((Integer)event[3]).intValue();
				if(GameCanvas.instance.isKeyPressed(4, true) || GameCanvas.instance.isKeyPressed(9, true))
				{
					int n = b >> 16 & 0xFF;
					if(n != 0)
					{
						b = b & 0xFFFFFF | n << 24;
					}
				}
				else
				{
					GameCanvas.instance.needsRepaint = false;
				}
				event[3] = new Integer(b);
			}
			break;
		case 9:
			{
				// Flash lasts seven updates, with drawEvents alternating black and white by
				// counter parity.
				int time = ((Integer)event[1]).intValue();
				event[1] = new Integer(time + 1);
				if(time > 5)
				{
					GameScreen.eventQueue.removeElementAt(0);
					GameCanvas.instance.requestRepaint();
				}
			}
			break;
		case 11:
			{
				// Fade counts 0..5 and is removed on the sixth update.
				int time = ((Integer)event[2]).intValue();
				event[2] = new Integer(time + 1);
				if(time >= 5)
				{
					GameScreen.eventQueue.removeElementAt(0);
					GameCanvas.instance.requestRepaint();
				}
			}
			break;
		case 12:
			// Opens the inquiry screen with its options already visible.
			GameScreen.eventQueue.removeElementAt(0);
			GameCanvas.instance.setScreen(new GameScreen((byte)11), true);
			break;
		default:
			break;
		}
		return true;
	}

	public void handleExitConfirm()
	{
		// Confirm clears all screens and returns to a fresh title screen; back just closes the
		// prompt.
		if(GameCanvas.instance.isKeyPressed(4, true) || GameCanvas.instance.isKeyPressed(9, true))
		{
			this.confirmExit = false;
			GameCanvas.instance.clearScreens();
			GameCanvas.instance.setScreen(new GameScreen((byte)1), true);
		}
		else if(GameCanvas.instance.isKeyPressed(10, true))
		{
			this.confirmExit = false;
		}
		else
		{
			GameCanvas.instance.needsRepaint = false;
		}
	}

	public static String[] wrapText(String text, Font f, int wrap)
	{
		// Greedy wrap by summed charWidth: a line is emitted when the next character would pass
		// wrap and the line is not empty, so one overly wide character still gets its own line. CR
		// LF and LF both end a line. Example: characters 8 pixels wide, wrap 20, "abc" gives "ab"
		// and "c".
		int width = 0;
		Vector rawLines = new Vector();
		int lineBegin = 0;
		for(int i = 0, length = text.length(); i < length; ++i)
		{
			char ch = text.charAt(i);
			if(ch == '\n')
			{
				if(i > 0 && text.charAt(i - 1) == '\r')
				{
					rawLines.addElement(text.substring(lineBegin, i - 1));
				}
				else
				{
					rawLines.addElement(text.substring(lineBegin, i));
				}
				lineBegin = i + 1;
				width = 0;
				continue;
			}
			int newWidth = f.charWidth(ch);
			if(width != 0 && width + newWidth > wrap)
			{
				// 标点不放在行首，连同前一个字符一起移到下一行
				if(",.?:\"!;，。？：“”！；".indexOf(ch) >= 0)
				{
					// Stepping i back one makes the previous character start the new line; the
					// loop's ++i then adds the punctuation's width to that line.
					ch = text.charAt(--i);
					newWidth = f.charWidth(ch);
				}
				rawLines.addElement(text.substring(lineBegin, i));
				width = newWidth;
				lineBegin = i;
			}
			else
			{
				width += newWidth;
			}
		}
		// Text ending in a newline leaves width 0, so no empty last line is added; empty text
		// yields an empty array.
		if(width > 0)
		{
			rawLines.addElement(text.substring(lineBegin));
		}
		String[] lines = new String[rawLines.size()];
		rawLines.copyInto(lines);
		return lines;
	}

	public boolean hasBackground()
	{
		// Returns false only for the in-game menu and the inquiry screen, which paint part of the
		// screen; the others fill it.
		switch(this.screenType)
		{
		case 0:
			return true;
		case 1:
			return true;
		case 3:
			return true;
		case 4:
			return false;
		case 10:
			return true;
		case 11:
			return false;
		default:
			return true;
		}
	}

	/**
	 * 从输入流中读取所有的字节，并储存到数组中。
	 * 
	 * @param input
	 *            字节输入流。
	 * 
	 * @return 返回读取结果。如果结果字节数量达到 100,000 字节，则返回 null。
	 */
	public static byte[] readAll(DataInputStream input) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int total = 0;
		byte[] buffer = new byte[256];
		for(;;)
		{
			int len = input.read(buffer);
			if(len == -1)
			{
				break;
			}
			// The limit is checked against the total including the chunk just read, so 99,999
			// bytes is the largest result returned.
			total += len;
			if(total >= 100000)
			{
				return null;
			}
			baos.write(buffer, 0, len);
		}
		byte[] result = baos.toByteArray();
		baos.close();
		return result;
	}

	public static String getClueText(int id)
	{
		// Clue ids are 1-based; 0 marks an empty clue slot, so valid ids start at 1.
		return GameCanvas.clueTexts[id - 1];
	}

	/**
	 * 打开 HTTP 连接；设置了网关时经由网关访问，并把原主机名放入 X-Online-Host 头中。
	 */
	public static HttpConnection openConnection(String url) throws IOException
	{
		String target = url;
		String host = null;
		// With a gateway set, the host part after the 7-character scheme prefix is replaced by the
		// gateway and sent in X-Online-Host instead. A URL with no slash after the host goes out
		// unchanged. The prefix length requires the URL to start with a seven-character scheme
		// prefix.
		if(GameScreen.gatewayAddress != null)
		{
			int slash = url.indexOf('/', 7);
			if(slash >= 0)
			{
				target = url.substring(0, 7) + GameScreen.gatewayAddress + url.substring(slash);
				host = url.substring(7, slash);
			}
		}
		HttpConnection connection = (HttpConnection)Connector.open(target);
		if(host != null)
		{
			connection.setRequestProperty("X-Online-Host", host);
		}
		if(GameScreen.userAgent != null)
		{
			connection.setRequestProperty("User-Agent", GameScreen.userAgent);
		}
		connection.setRequestProperty("Content-Language", "en-US");
		// Each connection asks the server to close it after one exchange.
		connection.setRequestProperty("Connection", "close");
		return connection;
	}

	public static boolean toggleFavorite(short id)
	{
		// Unmarks the id and returns true when it is found; otherwise stores it in the last empty
		// slot seen and returns false. With {4, 0, 0} and id 9 the result is {4, 0, 9}. With all
		// three slots taken, slot 0 is overwritten because emptyIndex starts at 0.
		int emptyIndex = 0;
		for(int i = 0; i < GameScreen.favorites.length; ++i)
		{
			short fav = GameScreen.favorites[i];
			if(fav == 0)
			{
				emptyIndex = i;
			}
			else if(fav == id)
			{
				GameScreen.favorites[i] = 0;
				return true;
			}
		}
		GameScreen.favorites[emptyIndex] = id;
		return false;
	}

	public void handleAboutInput()
	{
		// Scrolls by whole pages. scrollTop starts at 0 and moves in steps of visibleCount, so the
		// step back never goes below 0. Back closes the panel and drops the wrapped text.
		if(GameCanvas.instance.isKeyPressed(0, true) || GameCanvas.instance.isKeyPressed(2, true))
		{
			if(this.scrollTop > 0)
			{
				this.scrollTop -= this.visibleCount;
			}
		}
		else if(GameCanvas.instance.isKeyPressed(1, true) || GameCanvas.instance.isKeyPressed(3, true))
		{
			if(this.scrollTop + this.visibleCount < this.aboutLines.length)
			{
				this.scrollTop += this.visibleCount;
			}
		}
		else if(GameCanvas.instance.isKeyPressed(10, true))
		{
			this.inAboutPanel = false;
			this.aboutLines = null;
		}
		else
		{
			GameCanvas.instance.needsRepaint = false;
		}
	}

	public void loadAbout(boolean help)
	{
		// musicEnabled doubles as the help flag that drawAbout reads.
		this.musicEnabled = help;
		this.scrollTop = 0;
		// Lines that fit below the title, its separator and the margins: with a 208-pixel screen
		// and a 12-pixel font, (208 - 8 - 12 - 10 + 2) / 14 = 12.
		this.visibleCount = (GameCanvas.screenHeight - 4 - 4 - GameScreen.smallFont.getHeight() - 10 + 2) / (GameScreen.smallFont.getHeight() + 2);
		this.aboutLines = GameScreen.wrapText(
				help ? "游戏简介：这是一个由玩家扮演狄仁杰，侦破数件离奇案件的推理断案游戏！游戏中您将扮演神探狄仁杰将各大悬案一一破解，案情故事采多线索剧情方式进行，选择不同的选项时，将会出现不同的结果。玩家扮演狄仁杰通过不断的访问，审案来收集线索。并将通过推理将线索合理的进行组织分析，得出更重要的信息。\n\n游戏规则：这是一款离线RPG探案游戏，但是需要玩家在线下载关卡。\n\n操作说明：\n[2/4/6/8]-控制人物走动\n[左软键]-呼出菜单或者返回\n[右软键]-确定\n[方向键]-在游戏中控制人物走动；在菜单界面中，上下键切换不同的设置项，左右键设置不同的值。\n\n技巧提示：\n1、菜单中线索分析可以将1-3个线索合成一个新的线索\n2、多与地图中的NPC对话得到新的线索\n\n客服信息：\n客服电话：010-55500000\n客服EMAIL：support@publisher.example" :
				"星河无线代理发行\n发行商网站：\nhttp://publisher.example\n客服电话：010-55500000\n版权所有：\n晨光游戏工作室\n公司网址：\nwww.studio.example\n游戏版本：V1.0.0", GameScreen.smallFont, GameCanvas.screenWidth - 4 - 4);
		this.inAboutPanel = true;
	}

	public void loadSettings()
	{
		// Copies the committed settings into instance fields so that cancelling discards the
		// edits.
		this.soundEnabled = GameScreen.savedSound;
		this.musicEnabled = GameScreen.savedMusic;
		this.vibrateEnabled = GameScreen.savedVibrate;
		this.difficulty = GameScreen.savedDifficulty;
		this.subIndex = 0;
		this.inSettings = true;
	}

	/**
	 * @brief 根据屏幕类型处理输入。
	 */
	public void update()
	{
		switch(this.screenType)
		{
		case 0:
			this.updateLogo();
			break;
		case 1:
			this.updateTitle();
			break;
		case 3:
			this.updateLoading();
			break;
		case 4:
			this.updateMenu();
			break;
		case 10:
			this.updateClues();
			break;
		case 11:
			this.updateInquiry();
			break;
		default:
			break;
		}
	}

	public void updateClues()
	{
		// Input goes first to the popup, then to an open message, then to the list.
		if(this.inInquiry)
		{
			if(GameCanvas.instance.isKeyPressed(0, true))
			{
				this.menuIndex--;
				if(this.menuIndex < 0)
				{
					this.menuIndex = 1;
				}
			}
			else if(GameCanvas.instance.isKeyPressed(1, true))
			{
				this.menuIndex++;
				if(this.menuIndex >= 2)
				{
					this.menuIndex = 0;
				}
			}
			else if(GameCanvas.instance.isKeyPressed(4, true) || GameCanvas.instance.isKeyPressed(9, true))
			{
				this.inInquiry = false;
				switch(this.menuIndex)
				{
				case 0:
					this.markClue();
					break;
				case 1:
					// Analyse passes the marked favorites to GameCanvas.analyzeClues.
					GameCanvas.analyzeClues(GameScreen.favorites);
					break;
				}
			}
			else if(GameCanvas.instance.isKeyPressed(10, true))
			{
				this.inInquiry = false;
			}
			return;
		}
		else if(this.showingMessage)
		{
			if(GameCanvas.instance.isKeyPressed(4, true) || GameCanvas.instance.isKeyPressed(9, true))
			{
				this.showingMessage = false;
			}
			else
			{
				GameCanvas.instance.needsRepaint = false;
			}
			return;
		}
		if(this.clueCount == 0)
		{
			if(GameCanvas.instance.isKeyPressed(10, true))
			{
				GameCanvas.instance.setScreen(null, true);
			}
			else
			{
				GameCanvas.instance.needsRepaint = false;
			}
		}
		else if(this.moveCursor(this.clueCount))
		{
			return;
		}
		else if(GameCanvas.instance.isKeyPressed(22, true))
		{
			// Key 22 pages the detail text and wraps back to the first page after the last.
			if(this.pageOffset + this.pageSize < this.wrappedLines.length)
			{
				this.pageOffset += this.pageSize;
			}
			else
			{
				this.pageOffset = 0;
			}
		}
		else if(GameCanvas.instance.isKeyPressed(4, true) || GameCanvas.instance.isKeyPressed(9, true))
		{
			this.inInquiry = true;
			this.menuIndex = 0;
		}
		else if(GameCanvas.instance.isKeyPressed(10, true))
		{
			GameCanvas.instance.setScreen(null, true);
		}
	}

	public void updateMenu()
	{
		if(this.inSettings)
		{
			this.updateSettings();
			return;
		}
		else if(this.inAboutPanel)
		{
			this.handleAboutInput();
			return;
		}
		else if(this.confirmExit)
		{
			this.handleExitConfirm();
			return;
		}
		// Reached only after any panel opened by a choice has closed; it closes the menu.
		if(this.busy)
		{
			this.game.setScreen(null, true);
			return;
		}
		else if(this.game.isKeyPressed(12, true))
		{
			// Keys 12..15 choose items 1..4 of the current tab directly. Choice codes are
			// menuIndex*10 + item; for example tab 1, item 2 gives 12, the settings panel.
			this.handleMenuChoice(this.menuIndex * 10 + 1);
		}
		else if(this.game.isKeyPressed(13, true))
		{
			this.handleMenuChoice(this.menuIndex * 10 + 2);
		}
		else if(this.game.isKeyPressed(14, true))
		{
			this.handleMenuChoice(this.menuIndex * 10 + 3);
		}
		else if(this.game.isKeyPressed(15, true))
		{
			this.handleMenuChoice(this.menuIndex * 10 + 4);
		}
		else if(this.game.isKeyPressed(0, true))
		{
			this.cursor--;
			if(this.cursor < 1)
			{
				// Wrapping upward picks the last non-null item of the tab.
				for(int i = GameScreen.menuItems[this.menuIndex].length - 1; i > 0; --i)
				{
					if(GameScreen.menuItems[this.menuIndex][i] != null)
					{
						this.cursor = i;
						break;
					}
				}
			}
		}
		else if(this.game.isKeyPressed(1, true))
		{
			this.cursor++;
			// Stepping onto the null terminator wraps back to item 1.
			if(GameScreen.menuItems[this.menuIndex][this.cursor] == null)
			{
				this.cursor = 1;
			}
		}
		else if(this.game.isKeyPressed(2, true))
		{
			// Changing tab resets the cursor to the first item.
			this.menuIndex--;
			this.cursor = 1;
			if(this.menuIndex < 0)
			{
				this.menuIndex = GameScreen.menuItems.length - 1;
			}
		}
		else if(this.game.isKeyPressed(3, true))
		{
			this.menuIndex++;
			this.cursor = 1;
			if(this.menuIndex >= GameScreen.menuItems.length)
			{
				this.menuIndex = 0;
			}
		}
		else if(this.game.isKeyPressed(4, true) || this.game.isKeyPressed(9, true))
		{
			this.handleMenuChoice(this.menuIndex * 10 + this.cursor);
		}
		else if(this.game.isKeyPressed(10, true))
		{
			this.game.setScreen(null, true);
		}
		else
		{
			this.game.needsRepaint = false;
		}
	}

	public void updateLoading()
	{
		// The worker is started on the first update of the loading screen.
		if(this.worker == null)
		{
			this.worker = new Thread(this);
			this.worker.start();
		}
		if(this.hasError)
		{
			if(GameCanvas.instance.isKeyPressed(4, true) || GameCanvas.instance.isKeyPressed(9, true))
			{
				GameCanvas.instance.clearScreens();
				GameCanvas.instance.setScreen(new GameScreen((byte)1), true);
			}
			else
			{
				// Changes made on the worker thread turn into one repaint request per update.
				GameCanvas.instance.needsRepaint = this.retryPending;
				this.retryPending = false;
			}
		}
		else if(this.loadStage == 0 && GameCanvas.instance.isKeyPressed(10, true))
		{
			// Cancelling clears worker, which stops run without touching music. The saved music
			// switch is therefore restored here from soundEnabled before the music restarts.
			this.worker = null;
			GameCanvas.instance.clearScreens();
			GameCanvas.instance.setScreen(new GameScreen((byte)1), true);
			GameScreen.savedMusic = this.soundEnabled;
			GameCanvas.instance.playMusic(0, 0);
		}
		else
		{
			GameCanvas.instance.needsRepaint = this.retryPending;
			this.retryPending = false;
		}
	}

	public void updateLogo()
	{
		// The timeline runs on elapsed time, but phase 3 is set only by drawLogo.
		if(System.currentTimeMillis() - this.startTime > 1000 && this.logoPhase == 0)
		{
			try
			{
				this.logoImage = Image.createImage("/logo2.png");
			}
			catch(Exception ignored) { }
			this.logoPhase = 1;
			return;
		}
		if(System.currentTimeMillis() - this.startTime > 3000 && this.logoPhase == 1)
		{
			try
			{
				this.logoImage = Image.createImage("/press5.png");
			}
			catch(Exception ignored) { }
			this.logoPhase = 2;
			return;
		}
		if(this.logoPhase != 3)
		{
			return;
		}
		if(this.logoPhase == 3)
		{
			this.game.setScreen(new GameScreen((byte)1), true);
			try
			{
				// The built-in package is loaded after the title screen has been set; IO errors
				// are ignored here.
				GameCanvas.instance.loadPackage("/1.pkg");
				GameCanvas.instance.readHeader();
				GameCanvas.instance.resetWorld();
			}
			catch(IOException e) { }
			GameCanvas.instance.playMusic(0, 0);
		}
		else
		{
			this.game.needsRepaint = false;
		}
	}

	public void updateTitle()
	{
		// Every 20 frames the splash image toggles, and input on that frame is ignored.
		if(this.game.frameCount % 20 == 0)
		{
			this.showFirstSplash = !this.showFirstSplash;
			this.game.needsRepaint = true;
			return;
		}
		else if(this.inSettings)
		{
			this.updateSettings();
			return;
		}
		else if(this.inAboutPanel)
		{
			this.handleAboutInput();
			return;
		}
		else if(this.confirmDelete)
		{
			// Starting over an existing save needs confirmation; confirm resets the game and opens
			// the loading screen.
			if(GameCanvas.instance.isKeyPressed(4, true) || GameCanvas.instance.isKeyPressed(9, true))
			{
				this.confirmDelete = false;
				GameCanvas.resetGame();
				this.game.setScreen(new GameScreen((byte)3), true);
			}
			else if(this.game.isKeyPressed(10, true))
			{
				this.confirmDelete = false;
			}
			else
			{
				GameCanvas.instance.needsRepaint = false;
			}
			return;
		}
		else if(this.noSaveData)
		{
			if(GameCanvas.instance.isKeyPressed(4, true) || GameCanvas.instance.isKeyPressed(9, true))
			{
				this.noSaveData = false;
			}
			else
			{
				GameCanvas.instance.needsRepaint = false;
			}
			return;
		}
		else if(this.confirmClear)
		{
			if(GameCanvas.instance.isKeyPressed(4, true) || GameCanvas.instance.isKeyPressed(9, true))
			{
				this.confirmClear = false;
				// Clearing downloads deletes record 2 and the dir and file record stores; failures
				// such as a missing store are ignored.
				GameCanvas.deleteRecord((byte)2);
				try
				{
					RecordStore.deleteRecordStore("dir");
				}
				catch(Exception ignored) { }
				try
				{
					RecordStore.deleteRecordStore("file");
				}
				catch(Exception ignored) { }
			}
			else if(this.game.isKeyPressed(10, true))
			{
				this.confirmClear = false;
			}
			else
			{
				GameCanvas.instance.needsRepaint = false;
			}
			return;
		}
		if(this.navigate(true, GameScreen.menuLabels.length, false))
		{
			return;
		}
		if(this.game.isKeyPressed(4, true) || this.game.isKeyPressed(9, true))
		{
			switch(this.cursor)
			{
			case 0:
				{
					// Record 1 holds the save: a new game asks first when it exists, and continue
					// requires it.
					if(GameCanvas.readRecord((byte)1) != null)
					{
						this.confirmDelete = true;
					}
					else
					{
						GameCanvas.resetGame();
						this.game.setScreen(new GameScreen((byte)3), true);
					}
				}
				break;
			case 1:
				if(GameCanvas.readRecord((byte)1) == null)
				{
					this.noSaveData = true;
				}
				else
				{
					this.game.setScreen(new GameScreen((byte)3), true);
				}
				break;
			case 2:
				this.loadSettings();
				break;
			case 3:
				this.loadAbout(true);
				break;
			case 4:
				this.loadAbout(false);
				break;
			case 5:
				// Exit stops music and drops the midlet's canvas reference.
				GameCanvas.instance.stopMusic(0);
				GameMidlet.instance.canvas = null;
				break;
			}
		}
		else if(this.game.isKeyPressed(21, false))
		{
			// 按住该键一段时间后提示清除下载数据
			this.heldTicks++;
			// The 51st counted update opens the prompt and restarts the count.
			if(this.heldTicks > 50)
			{
				this.heldTicks = 0;
				this.confirmClear = true;
			}
		}
		else
		{
			this.game.needsRepaint = false;
		}
	}

	public void updateInquiry()
	{
		if(this.inInquiry)
		{
			// Options 0..3 close this screen first and then call GameCanvas.inquire with the
			// option number; back closes it without inquiring.
			if(this.navigate(false, 4, false))
			{
				return;
			}
			else if(GameCanvas.instance.isKeyPressed(4, true) || GameCanvas.instance.isKeyPressed(9, true))
			{
				this.inInquiry = false;
				switch(this.cursor)
				{
				case 0:
					GameCanvas.instance.setScreen(null, true);
					GameCanvas.inquire(0);
					break;
				case 1:
					GameCanvas.instance.setScreen(null, true);
					GameCanvas.inquire(1);
					break;
				case 2:
					GameCanvas.instance.setScreen(null, true);
					GameCanvas.inquire(2);
					break;
				case 3:
					GameCanvas.instance.setScreen(null, true);
					GameCanvas.inquire(3);
					break;
				}
				this.cursor = 0;
			}
			else if(GameCanvas.instance.isKeyPressed(10, true))
			{
				GameCanvas.instance.setScreen(null, true);
			}
			return;
		}
	}

	private static void drawFade(Graphics g, int time)
	{
		// Reads a 0..255 amount from the top byte and fills black bars from all four edges, each
		// amount/512 of the screen dimension, so at 255 they nearly meet in the middle. Counter 5
		// gives 250, so the bars cover 250/512 of the width and height.
		int alpha = time >> 24 & 0xFF;
		int w = GameCanvas.screenWidth * alpha / 512;
		int h = GameCanvas.screenHeight * alpha / 512;
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, h);
		g.fillRect(0, GameCanvas.screenHeight - h, GameCanvas.screenWidth, h);
		g.fillRect(0, 0, w, GameCanvas.screenHeight);
		g.fillRect(GameCanvas.screenWidth - w, 0, w, GameCanvas.screenHeight);
	}

	public static void drawEvents(Graphics g)
	{
		// Paints only the head event. For text events it writes drawTextBox's next-page field back
		// into the counter for processEvents.
		if(GameScreen.eventQueue.size() == 0)
		{
			return;
		}
		Object[] event = (Object[])GameScreen.eventQueue.elementAt(0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		switch(((Byte)event[0]).byteValue())
		{
		case 1:
			{
				byte speaker = ((Byte)event[1]).byteValue();
				byte positionType = ((Byte)event[3]).byteValue();
				int b = ((Integer)event[4]).intValue();
				// Dialog: a full-width box at the bottom with 24 pixels reserved left or right for
				// the speaker's portrait according to positionType, at least rowHeight tall,
				// showing lineScale lines per page.
				int result = GameScreen.drawTextBox(g, null, (String)event[2], true, false, positionType == 0 ? 24 : 0,
						positionType == 0 ? 0 : 24, GameScreen.rowHeight, b >> 24, GameScreen.lineScale);
				event[4] = new Integer(b & 0xFF00FFFF | result & 0x00FF0000);
				int y = result & 0xFFFF;
				Sprite sprite = GameCanvas.instance.sprites[speaker];
				if(sprite != null)
				{
					// The portrait's top sits 5 pixels above the box's top.
					y -= 5;
					int x;
					if(positionType == 0)
					{
						x = 3;
					}
					else
					{
						x = GameCanvas.screenWidth - 3 - sprite.getWidth();
					}
					if(sprite.mode == 2)
					{
						sprite.parent.drawFrame(g, sprite.frameIndices[0], x, y);
					}
					else
					{
						sprite.parent.drawFrame(g, sprite.parent.kind, x, y);
					}
				}
				GameScreen.drawSoftKeys(g, "确定", null);
				break;
			}
		case 2:
			{
				int b = ((Integer)event[3]).intValue();
				int result = GameScreen.drawTextBox(g, null, (String)event[1], false, true, 0, 0, 0, b >> 24, GameScreen.visibleRows);
				event[3] = new Integer(b & 0xFF00FFFF | result & 0x00FF0000);
				GameScreen.drawSoftKeys(g, "确定", null);
				break;
			}
		case 6:
			{
				g.setColor(0);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			}
			break;
		case 8:
			{
				int b = ((Integer)event[3]).intValue();
				int result = GameScreen.drawTextBox(g, null, (String)event[1], false, true, 0, 0, 0, b >> 24, GameScreen.visibleRows);
				event[3] = new Integer(b & 0xFF00FFFF | result & 0x00FF0000);
				// The page icon appears only while more lines remain.
				if((result & 0x00FF0000) != 0)
				{
					GameScreen.drawSoftKeys(g, "翻页", null);
				}
			}
			break;
		case 9:
			{
				int time = ((Integer)event[1]).intValue();
				if(time % 2 == 0)
				{
					g.setColor(0);
				}
				else
				{
					g.setColor(0xFFFFFF);
				}
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			}
			break;
		case 11:
			{
				boolean fadeIn = ((Boolean)event[1]).booleanValue();
				int time = ((Integer)event[2]).intValue();
				if(fadeIn)
				{
					// When fadeIn is true the bars grow with the counter; otherwise they shrink
					// from 250 to 0.
					GameScreen.drawFade(g, 50 * time << 24);
				}
				else
				{
					GameScreen.drawFade(g, 50 * (5 - time) << 24);
				}
			}
			break;
		default:
			break;
		}
	}

	private void parsePackage(byte[] returned) throws Exception
	{
		try
		{
			// Layout: "RPG", a flag byte, an int total length and two skipped shorts; a non-zero
			// flag is followed by a UTF server message. Then come length and XOR checks, the
			// package bytes with a 16-bit length, a skipped short, an entry count, that many UTF
			// names, and that many 16-bit-length blobs in the same order.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(returned));
			if(returned[0] != 'R' || returned[1] != 'P' || returned[2] != 'G')
			{
				throw new IOException();
			}
			dis.skip(3);
			byte flag = dis.readByte();
			int byteCount = dis.readInt();
			dis.readShort();
			dis.readShort();
			if(flag != 0)
			{
				throw new Exception(dis.readUTF());
			}
			if(returned.length != byteCount)
			{
				throw new IOException();
			}
			if(GameScreen.checksum(returned) != 0)
			{
				throw new IOException();
			}
			// Lengths are read as unsigned 16-bit values, so each blob holds at most 65535 bytes.
			this.packageBytes = new byte[dis.readShort() & 0xFFFF];
			dis.readFully(this.packageBytes);
			int saveIndex = -1;
			Vector names = new Vector();
			dis.readShort();
			short count = dis.readShort();
			for(int i = 0; i < count; i++)
			{
				String name = dis.readUTF();
				names.addElement(name);
				if(name.equals("save"))
				{
					saveIndex = i;
				}
			}
			Vector dataList = new Vector();
			for(int i = 0; i < count; i++)
			{
				byte[] buffer = new byte[dis.readShort() & 0xFFFF];
				dis.readFully(buffer);
				dataList.addElement(buffer);
			}
			// The save entry is removed from both lists so that names and data stay aligned index
			// for index.
			if(saveIndex != -1)
			{
				this.saveData = (byte[])dataList.elementAt(saveIndex);
				names.removeElementAt(saveIndex);
				dataList.removeElementAt(saveIndex);
			}
			this.fileNames = new String[names.size()];
			this.fileData = new Object[dataList.size()];
			names.copyInto(this.fileNames);
			dataList.copyInto(this.fileData);
		}
		catch(IOException e)
		{
			// Any IOException, including one from a truncated package, becomes a user-facing
			// format error thrown as a plain Exception.
			throw new Exception("地图格式不正确，可能是传输过程中发生了网络错误，请稍后重试！");
		}
	}

	private void handleMenuChoice(final int choice)
	{
		// Every choice sets busy, so the menu closes on the next plain update after any panel it
		// opens.
		this.busy = true;
		switch(choice)
		{
		case 1:
			this.game.setScreen(new GameScreen((byte)10), true);
			break;
		case 11:
			{
				boolean saved = GameCanvas.instance.saveGame();
				// The save result is shown as a message event with no timeout (-1).
				GameScreen.queueEvent(new Object[]{
					new Byte((byte)2),
					saved ? "游戏保存成功" : "存盘失败，存储空间可能不足。",
					new Byte((byte)-1),
				});
			}
			break;
		case 12:
			GameCanvas.instance.requestRepaint();
			this.loadSettings();
			break;
		case 13:
			GameCanvas.instance.requestRepaint();
			this.loadAbout(true);
			break;
		case 14:
			this.confirmExit = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Returns a random number between [start, end]
	 */
	public static int randomRange(int start, int end)
	{
		// With n = end - start + 1, the remainder of nextInt lies strictly between -n and n, and
		// its absolute value is 0..n-1. Example for 1..6: nextInt % 6 = -4 → 4 → result 5.
		int offset = GameScreen.random.nextInt() % (end - start + 1);
		if(offset < 0)
		{
			offset = -offset;
		}
		return start + offset;
	}

	/**
	 * Moves the non-empty clues to the front and returns their number
	 */
	public static int compactClues()
	{
		// earlier counts the empty slots seen so far, and each clue moves left by that many,
		// together with its hidden flag. {0, 5, 0, 7} becomes {5, 7, 0, 0} and 2 is returned.
		int count = 0;
		int earlier = 0;
		for(int i = 0; i < GameCanvas.clues.length; ++i)
		{
			if(GameCanvas.clues[i] != 0)
			{
				++count;
				if(earlier != 0)
				{
					GameCanvas.clues[i - earlier] = GameCanvas.clues[i];
					GameCanvas.clueHidden[i - earlier] = GameCanvas.clueHidden[i];
					GameCanvas.clues[i] = 0;
				}
			}
			else
			{
				++earlier;
			}
		}
		return count;
	}

	public void run()
	{
		try
		{
			// Music is stopped and savedMusic cleared for the load; the finally block restores it
			// only if this thread is still the worker.
			GameCanvas.instance.stopMusic(0);
			// 载入期间关闭音乐，原设置暂存在 soundEnabled 中
			this.soundEnabled = GameScreen.savedMusic;
			GameScreen.savedMusic = false;
			// musicEnabled is set by prepareReload: the built-in package and map are reloaded in
			// place, entering area location & 0xF and centring on the hero.
			if(this.musicEnabled)
			{
				GameCanvas.instance.unloadResources();
				System.gc();
				GameCanvas.instance.loadPackage("/1.pkg");
				GameCanvas.instance.loadMap();
				GameCanvas.instance.mapState = 0;
				GameCanvas.instance.enterArea(GameCanvas.location & 0xF);
				GameCanvas.instance.resetWorld();
				GameCanvas.instance.focusOn(GameCanvas.instance.sprites[0], true);
			}
			else
			{
				GameCanvas.instance.closeWorld();
				// Pack 1 is built in. Other packs are downloaded when they differ from the
				// installed pack, read as the first short of the directory record, or 1 when no
				// directory exists.
				short pack = (short)(GameCanvas.location >> 4 & 0xFFF);
				if(pack != 1)
				{
					byte[] directory = GameCanvas.readDirectory();
					short installedPack = directory == null ? 1 : GameCanvas.readShort(directory, 0);
					if(pack != installedPack)
					{
						if(!this.syncWithServer(pack, installedPack, GameCanvas.readRecord((byte)2)))
						{
							// Returning inside try still runs finally but skips closing the
							// loading screen, so the error stays visible.
							return;
						}
					}
				}
				// Stops here if the load was cancelled during the download.
				if(this.worker != Thread.currentThread())
				{
					return;
				}
				this.loadStage = 2;
				this.retryPending = true;
				GameCanvas.instance.loadWorld();
			}
		}
		catch(Exception e)
		{
			// Any other exception shows a generic load error.
			this.errorMessage = "载入数据错误！";
			this.hasError = true;
			this.retryPending = true;
			return;
		}
		finally
		{
			if(this.worker == Thread.currentThread())
			{
				GameScreen.savedMusic = this.soundEnabled;
				GameCanvas.saveSettings();
				GameCanvas.instance.playMusic(0, 0);
			}
		}
		// Reached only after a successful load; it pops the loading screen.
		GameCanvas.instance.setScreen(null, true);
	}

	/**
	 * 将事件加入队列，末尾追加一个初始为 0 的计数器。
	 */
	public static void queueEvent(Object[] event)
	{
		// Every event type therefore finds its counter at index event.length; callers pass their
		// fields without it.
		Object[] entry = new Object[event.length + 1];
		System.arraycopy(event, 0, entry, 0, event.length);
		entry[event.length] = new Integer(0);
		GameScreen.eventQueue.addElement(entry);
		GameCanvas.instance.requestRepaint();
	}

	public void prepareReload()
	{
		// Marks the loading screen for an in-place reload; stage 2 shows the loading message from
		// the start.
		this.musicEnabled = true;
		this.loadStage = 2;
	}

	public void updateSettings()
	{
		// With count 1, up and down only consume the key.
		if(this.navigate(false, 1, true))
		{
			return;
		}
		else if(GameCanvas.instance.isKeyPressed(2, true))
		{
			// Left and right both toggle switches; difficulty steps down or up and wraps within
			// 0..3.
			switch(GameScreen.settingTypes[this.subIndex])
			{
			case 0:
				this.musicEnabled = !this.musicEnabled;
				break;
			case 1:
				this.soundEnabled = !this.soundEnabled;
				break;
			case 2:
				this.vibrateEnabled = !this.vibrateEnabled;
				break;
			case 3:
				this.difficulty--;
				if(this.difficulty < 0)
				{
					this.difficulty = 3;
				}
				break;
			}
		}
		else if(GameCanvas.instance.isKeyPressed(3, true))
		{
			switch(GameScreen.settingTypes[this.subIndex])
			{
			case 0:
				this.musicEnabled = !this.musicEnabled;
				break;
			case 1:
				this.soundEnabled = !this.soundEnabled;
				break;
			case 2:
				this.vibrateEnabled = !this.vibrateEnabled;
				break;
			case 3:
				this.difficulty++;
				if(this.difficulty > 3)
				{
					this.difficulty = 0;
				}
				break;
			}
		}
		else if(GameCanvas.instance.isKeyPressed(4, true) || GameCanvas.instance.isKeyPressed(9, true))
		{
			// Confirm commits all four settings, starts or stops music and persists them; back
			// leaves the statics unchanged.
			GameScreen.savedMusic = this.musicEnabled;
			if(GameScreen.savedMusic)
			{
				GameCanvas.instance.playMusic(0, 0);
			}
			else
			{
				GameCanvas.instance.stopMusic(0);
			}
			GameScreen.savedSound = this.soundEnabled;
			GameScreen.savedVibrate = this.vibrateEnabled;
			GameScreen.savedDifficulty = this.difficulty;
			GameCanvas.saveSettings();
			this.inSettings = false;
		}
		else if(GameCanvas.instance.isKeyPressed(10, true))
		{
			this.inSettings = false;
		}
		else
		{
			GameCanvas.instance.needsRepaint = false;
		}
	}
}
