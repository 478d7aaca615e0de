/*
 * Runs the game on a full-screen canvas at a fixed frame rate, painting into an off-screen buffer
 * that paint copies to the display. Each frame does one of three things: it drains queued
 * GameScreen events, updates the current screen, or advances the tile world. Key presses from the
 * event thread are latched under the canvas lock, so a quick tap is still seen by a later frame. A
 * pack is line-based UTF-8 text read through readPos: readHeader, then enterArea, then scripts
 * found with findLine. Saves, settings and downloaded packs live in record stores.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import app.GameMidlet;

/**
 * 游戏画布：主循环、按键、屏幕切换、地图、精灵、脚本与存档。
 */
public class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Set by the constructor; the static helpers (initTitle, resetGame, inquire, analyzeClues)
	 * reach the canvas through it, so they need the canvas built first.
	 */
	public static GameCanvas instance;
	public static int screenWidth;
	public static int screenHeight;

	/**
	 * @brief 每帧的毫秒数。
	 */
	public static int frameMillis = 50;

	/**
	 * @brief 当前位置：4..15 位为游戏包编号，0..3 位为区域编号。
	 */
	public static short location;
	/**
	 * Slots of clue ids, where 0 marks an empty slot; clueHidden runs in parallel and is set when
	 * analysis uses a clue up.
	 */
	public static short[] clues = new short[40];
	public static boolean[] clueHidden = new boolean[40];
	/**
	 * Indexed by clue id minus 1, so the "clue" header lines can define ids 1 to 255.
	 */
	public static String[] clueTitles = new String[255];
	public static String[] clueTexts = new String[255];
	public static int cameraX;
	public static int cameraY;
	/**
	 * Filled from the "frames" header lines: direction 0 to 2 picks a table, and any other number
	 * goes to framesUpLeft.
	 */
	public static byte[] framesUpRight;
	public static byte[] framesDownRight;
	public static byte[] framesDownLeft;
	public static byte[] framesUpLeft;

	/**
	 * @brief 载入了地图的画布。
	 */
	public static GameCanvas map;

	/**
	 * @brief 走向右上、右下、左下、左上的键：上、右、下、左。
	 */
	private static final byte[] walkKeys = { 0, 3, 1, 2 };

	/**
	 * Start time of the current frame in milliseconds; run uses it to work out how long to sleep.
	 */
	public long clock;
	public int frameCount;
	public boolean needsRepaint;
	/**
	 * 0 normally; prepareMapChange sets 1 so that closeWorld skips restoring the save and resets
	 * it back to 0.
	 */
	public int mapState;
	/**
	 * Pack number from the "pack" header line; when it is 1, loadImage reads images from jar
	 * resources instead of the record stores.
	 */
	public int currentMap;
	/**
	 * Index 0 is the hero; indices 1 and up are NPCs whose rows in npcData share the same index.
	 */
	public Sprite[] sprites;
	public int tileWidth;
	public int tileHeight;
	public int mapWidth;
	public int mapHeight;

	Player music;

	private GameMidlet midlet;
	private GameScreen screen;
	private Image buffer;
	private boolean paused;
	/**
	 * Bits latched on press, kept until consumed or aged out at the end of the frame after the one
	 * that saw them.
	 */
	private int keyLatch;
	/**
	 * The latch as it stood at the end of the previous frame; bits still latched one frame later
	 * are dropped.
	 */
	private int keyOld;
	/**
	 * Bits of keys that are physically down right now.
	 */
	private int keyHeld;
	private String packageText;
	/**
	 * Character offset in packageText of the next line. It is shared by readHeader, enterArea,
	 * findLine and stepScript, so any findLine or startScript call moves it.
	 */
	private int readPos;
	private int columns;
	private int rows;
	private byte[] tiles;
	private Image tileImage;
	private Sprite[] sheets;
	/**
	 * Each row holds the result clue id at [0], followed by the ingredient clue ids.
	 */
	private int[][] rules;
	/**
	 * Row 0 is null for the hero. NPC rows hold sheet, tile x, tile y, direction, talk script at
	 * [4], and inquiry scripts from [5] on.
	 */
	private int[][] npcData;
	/**
	 * Each row holds tile x, tile y, width and height, with the script id at [4].
	 */
	private int[][] triggers;
	/**
	 * Index of the trigger the hero stood in last frame, or -1; a script starts only on entering a
	 * different one.
	 */
	private int trigger;
	/**
	 * Index of the NPC last talked to; inquire picks that NPC's scripts.
	 */
	private int target;
	/**
	 * Hero x, y and direction, carried across areas and restored from the save; when null,
	 * enterArea uses the area's spawn point.
	 */
	private short[] hero;
	/**
	 * Offset of the next script line, or -1 when no script is running.
	 */
	private int scriptPos = -1;
	/**
	 * Script id for each option while a choice is pending; stepScript turns the picked one into a
	 * running script.
	 */
	private int[] choiceScripts;

	public GameCanvas(GameMidlet midlet)
	{
		GameCanvas.instance = this;
		this.midlet = midlet;
		// Full-screen mode is set before the size is read, so the buffer covers the whole display.
		this.setFullScreenMode(true);
		GameCanvas.screenWidth = this.getWidth();
		GameCanvas.screenHeight = this.getHeight();
		this.buffer = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		// Record 3 layout: three flag bytes, a difficulty byte, then the session key as two
		// big-endian shorts.
		byte[] settings = GameCanvas.readRecord((byte)3);
		if(settings != null)
		{
			GameScreen.savedMusic = settings[0] != 0;
			GameScreen.savedSound = settings[1] != 0;
			GameScreen.savedVibrate = settings[2] != 0;
			GameScreen.savedDifficulty = settings[3];
			// The low half is masked because readShort is signed. For bytes 00 01 FF FE, the
			// result is (1 << 16) | 0xFFFE = 0x1FFFE; without the mask, -2 would fill the upper
			// bits with ones.
			GameScreen.sessionKey = GameCanvas.readShort(settings, 4) << 16 | GameCanvas.readShort(settings, 6) & 0xFFFF;
		}
		if(midlet.getAppProperty("Gateway-Address") != null)
		{
			GameScreen.gatewayAddress = midlet.getAppProperty("Gateway-Address");
		}
		this.setScreen(new GameScreen((byte)0), true);
	}

	public void run()
	{
		// The loop ends once the midlet's canvas field becomes null; the music is then stopped and
		// the midlet destroyed.
		while(GameMidlet.instance.canvas != null)
		{
			this.clock = System.currentTimeMillis();
			if(!this.paused && this.isShown())
			{
				this.step();
			}
			// The sleep is the frame budget minus the time spent. With 50 ms per frame and a 20 ms
			// step, it sleeps 30 ms; an overrun still sleeps 1 ms.
			long rest = GameCanvas.frameMillis - (System.currentTimeMillis() - this.clock);
			try
			{
				Thread.sleep(rest > 0 ? rest : 1);
			}
			catch(InterruptedException ignored) { }
		}
		this.stopMusic(0);
		this.midlet.notifyDestroyed();
	}

	private void step()
	{
		this.frameCount++;
		this.needsRepaint = true;
		GameScreen current = this.screen;
		// Queued events take priority, so screens and the world stand still while events play out.
		if(GameScreen.eventQueue.size() > 0)
		{
			GameScreen.processEvents();
		}
		else if(current != null)
		{
			current.update();
		}
		else if(this.tiles != null)
		{
			this.updateWorld();
		}
		if(this.needsRepaint)
		{
			Graphics g = this.buffer.getGraphics();
			// Read again because update or processEvents may have swapped the screen through
			// setScreen.
			current = this.screen;
			// The world is painted beneath the screen unless the screen reports its own
			// background.
			if(current == null || !current.hasBackground())
			{
				this.paintWorld(g);
			}
			if(current != null)
			{
				current.paintScreen(g);
			}
			GameScreen.drawEvents(g);
			this.repaint();
		}
		synchronized(this)
		{
			// Ages the latch: bits already present at the last frame end are cleared, and the rest
			// are carried to the next frame.
			this.keyLatch &= ~this.keyOld;
			this.keyOld = this.keyLatch;
		}
	}

	protected void paint(Graphics g)
	{
		g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public void pause(int reason)
	{
		this.paused = true;
		this.stopMusic(0);
	}

	public void resume(int reason, int keys)
	{
		synchronized(this)
		{
			this.keyLatch = 0;
			this.keyHeld = 0;
		}
		this.paused = false;
		this.playMusic(0, 0);
		this.requestRepaint();
	}

	protected void keyPressed(int keyCode)
	{
		this.setKeys(this.keyBits(keyCode), true);
	}

	protected void keyReleased(int keyCode)
	{
		this.setKeys(this.keyBits(keyCode), false);
	}

	/**
	 * 按键编号：0 上，1 下，2 左，3 右，4 开火，9 右软键（确定），10 左软键（菜单/返回），12..15 数字键
	 * 1..4，21 星号键，22 井号键。
	 */
	private int keyBits(int keyCode)
	{
		int bits = 0;
		switch(keyCode)
		{
		case -6:
			return 1 << 10;
		case -7:
			return 1 << 9;
		case Canvas.KEY_NUM1:
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM3:
		case Canvas.KEY_NUM4:
			// Keys 1 to 4 set bits 12 to 15 and then fall through, so 2 and 4 also get their
			// direction bit from the string below.
			bits = 1 << (12 + keyCode - Canvas.KEY_NUM1);
			break;
		case Canvas.KEY_STAR:
			return 1 << 21;
		case Canvas.KEY_POUND:
			return 1 << 22;
		}
		// 2、8、4、6 与方向键相同，5 与开火键相同
		int walk = "28465".indexOf((char)keyCode);
		if(walk >= 0)
		{
			return bits | 1 << walk;
		}
		try
		{
			switch(this.getGameAction(keyCode))
			{
			case Canvas.UP:
				return bits | 1 << 0;
			case Canvas.DOWN:
				return bits | 1 << 1;
			case Canvas.LEFT:
				return bits | 1 << 2;
			case Canvas.RIGHT:
				return bits | 1 << 3;
			case Canvas.FIRE:
				return bits | 1 << 4;
			}
		}
		catch(IllegalArgumentException ignored) { }
		return bits;
	}

	private synchronized void setKeys(int bits, boolean down)
	{
		if(down)
		{
			this.keyLatch |= bits;
			this.keyHeld |= bits;
			// Removing the bit from keyOld keeps a fresh press from being aged out at the end of
			// the frame it arrived in.
			this.keyOld &= ~bits;
		}
		else
		{
			// A release clears only the held bit, so a tap released before the next frame stays
			// latched.
			this.keyHeld &= ~bits;
		}
	}

	/**
	 * @param consume
	 *            为 true 时只看按下过的键并清除它；为 false 时按住的键也算。
	 */
	public synchronized boolean isKeyPressed(int key, boolean consume)
	{
		int bit = 1 << key;
		boolean pressed = (this.keyLatch & bit) != 0;
		if(consume)
		{
			this.keyLatch &= ~bit;
			return pressed;
		}
		// Without consuming, a latched tap also counts, even though the key is no longer held.
		return pressed || (this.keyHeld & bit) != 0;
	}

	public void requestRepaint()
	{
		this.needsRepaint = true;
	}

	public void setScreen(GameScreen screen, boolean release)
	{
		// With release false, the old screen is left unreleased so the caller can keep using it.
		if(release && this.screen != null)
		{
			this.screen.release();
		}
		this.screen = screen;
		this.requestRepaint();
	}

	public void clearScreens()
	{
		this.setScreen(null, true);
	}

	public static void initTitle()
	{
		GameCanvas.instance.resetWorld();
	}

	public void resetWorld()
	{
		// Drops pending events together with any running script or pending choice.
		GameScreen.eventQueue.removeAllElements();
		this.scriptPos = -1;
		this.choiceScripts = null;
	}

	public void playMusic(int id, int loops)
	{
		if(!GameScreen.savedMusic)
		{
			return;
		}
		this.stopMusic(id);
		try
		{
			this.music = Manager.createPlayer(this.getClass().getResourceAsStream("/music" + id + ".mid"), "audio/midi");
			// loops 0 means endless play (-1); any failure to create or start the player leaves
			// music null.
			this.music.setLoopCount(loops == 0 ? -1 : loops);
			this.music.start();
		}
		catch(Exception e)
		{
			this.music = null;
		}
	}

	public void stopMusic(int id)
	{
		if(this.music != null)
		{
			this.music.close();
			this.music = null;
		}
	}

	public static void saveSettings()
	{
		// Written in the same layout the constructor reads; the session key is stored big-endian
		// across bytes 4 to 7.
		GameCanvas.writeRecord((byte)3, new byte[]{
			(byte)(GameScreen.savedMusic ? 1 : 0),
			(byte)(GameScreen.savedSound ? 1 : 0),
			(byte)(GameScreen.savedVibrate ? 1 : 0),
			GameScreen.savedDifficulty,
			(byte)(GameScreen.sessionKey >> 24),
			(byte)(GameScreen.sessionKey >> 16),
			(byte)(GameScreen.sessionKey >> 8),
			(byte)GameScreen.sessionKey,
		});
	}

	public static short readShort(byte[] data, int offset)
	{
		// Big-endian; the low byte is masked so its sign does not spill into the high byte.
		return (short)(data[offset] << 8 | data[offset + 1] & 0xFF);
	}

	private static byte[] readStore(String name, int id)
	{
		try
		{
			// The store is opened without being created, so a missing store or record makes this
			// return null; the store is closed in every case.
			RecordStore store = RecordStore.openRecordStore(name, false);
			try
			{
				return store.getRecord(id);
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * 记录 1 为存档，记录 2 为服务器的 save 数据，记录 3 为游戏设置。
	 */
	public static byte[] readRecord(byte id)
	{
		// Each id has its own store, "record" + id, which holds one record at index 1.
		return GameCanvas.readStore("record" + id, 1);
	}

	private static boolean writeRecord(byte id, byte[] data)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("record" + id, true);
			// The first write adds record 1, and later writes overwrite it; any failure returns
			// false.
			if(store.getNumRecords() == 0)
			{
				store.addRecord(data, 0, data.length);
			}
			else
			{
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public static void deleteRecord(byte id)
	{
		try
		{
			RecordStore.deleteRecordStore("record" + id);
		}
		catch(Exception ignored) { }
	}

	public void loadPackage(String name) throws IOException
	{
		InputStream in = this.getClass().getResourceAsStream(name);
		if(in == null)
		{
			throw new IOException(name);
		}
		DataInputStream input = new DataInputStream(in);
		// The whole resource is decoded into packageText; readPos is not reset here, and
		// readHeader does that.
		this.packageText = new String(GameScreen.readAll(input), "UTF-8");
		input.close();
	}

	/**
	 * 读入游戏包的头部（第一个区域之前的各行）：包编号、线索、分析规则、图块与精灵图。
	 */
	public void readHeader() throws IOException
	{
		Vector rules = new Vector();
		Vector sheets = new Vector();
		this.readPos = 0;
		// Header lines run until the first "area " line or the end of the text.
		for(String line = this.nextLine(); line != null && !line.startsWith("area "); line = this.nextLine())
		{
			String[] f = GameCanvas.split(line, 0);
			if(f[0].equals("pack"))
			{
				this.currentMap = Integer.parseInt(f[1]);
			}
			else if(f[0].equals("clue"))
			{
				// The line is split into 4 fields so the clue text in f[3] keeps its spaces.
				f = GameCanvas.split(line, 4);
				GameCanvas.clueTitles[Integer.parseInt(f[1]) - 1] = f[2];
				GameCanvas.clueTexts[Integer.parseInt(f[1]) - 1] = f[3];
			}
			else if(f[0].equals("rule"))
			{
				rules.addElement(GameCanvas.toInts(f, 1));
			}
			else if(f[0].equals("frames"))
			{
				byte[] frames = new byte[f.length - 2];
				for(int i = 0; i < frames.length; i++)
				{
					frames[i] = Byte.parseByte(f[i + 2]);
				}
				switch(Integer.parseInt(f[1]))
				{
				case 0:
					GameCanvas.framesUpRight = frames;
					break;
				case 1:
					GameCanvas.framesDownRight = frames;
					break;
				case 2:
					GameCanvas.framesDownLeft = frames;
					break;
				default:
					GameCanvas.framesUpLeft = frames;
					break;
				}
			}
			else if(f[0].equals("tileset"))
			{
				this.tileImage = this.loadImage(f[1]);
				this.tileWidth = Integer.parseInt(f[2]);
				this.tileHeight = Integer.parseInt(f[3]);
			}
			else if(f[0].equals("sheet"))
			{
				// The integers after the image name are two shorts for Sprite, the kind, and then
				// the frame numbers.
				int[] values = GameCanvas.toInts(f, 2);
				short[] frames = new short[values.length - 3];
				for(int i = 0; i < frames.length; i++)
				{
					frames[i] = (short)values[i + 3];
				}
				Sprite sheet = new Sprite(this.loadImage(f[1]), (short)values[0], (short)values[1], frames, null);
				sheet.kind = (byte)values[2];
				sheets.addElement(sheet);
			}
		}
		this.rules = new int[rules.size()][];
		rules.copyInto(this.rules);
		this.sheets = new Sprite[sheets.size()];
		sheets.copyInto(this.sheets);
	}

	/**
	 * 载入 location 所在的游戏包：1 号包内置，其他包从记录仓库 file 中读取。
	 */
	public void loadMap() throws IOException
	{
		// The pack number sits in location bits 4 to 15; for example, 0x21 is pack 2, area 1.
		// Other packs are read back from record 1 of "file" on each call.
		if((GameCanvas.location >> 4 & 0xFFF) != 1)
		{
			this.packageText = new String(GameCanvas.readStore("file", 1), "UTF-8");
		}
		else if(this.packageText == null)
		{
			this.loadPackage("/1.pkg");
		}
		this.readHeader();
		GameCanvas.map = this;
	}

	private Image loadImage(String name) throws IOException
	{
		if(this.currentMap == 1)
		{
			return Image.createImage("/" + name);
		}
		// The dir record holds the pack number (skipped), a count, and the file names. The i-th
		// name's data is "file" record i + 2, because record 1 holds the pack text; the second
		// name is therefore record 3.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameCanvas.readDirectory()));
		in.readShort();
		for(int i = 0, count = in.readShort(); i < count; i++)
		{
			if(in.readUTF().equals(name))
			{
				byte[] data = GameCanvas.readStore("file", i + 2);
				return Image.createImage(data, 0, data.length);
			}
		}
		throw new IOException(name);
	}

	/**
	 * 读入区域 area 的地图、人物与触发区；主角保留原来的位置，新游戏时站在区域的出生点。
	 */
	public void enterArea(int area)
	{
		// The hero's current position is kept so that changing area preserves it.
		if(this.sprites != null)
		{
			this.hero = new short[]{ this.sprites[0].posX, this.sprites[0].posY, this.sprites[0].direction };
		}
		// findLine leaves readPos just after the area line, so the tile rows are read straight
		// after it.
		String[] f = GameCanvas.split(this.findLine("area " + area), 0);
		this.columns = Integer.parseInt(f[2]);
		this.rows = Integer.parseInt(f[3]);
		this.mapWidth = this.columns * this.tileWidth;
		this.mapHeight = this.rows * this.tileHeight;
		this.tiles = new byte[this.columns * this.rows];
		for(int y = 0; y < this.rows; y++)
		{
			String row = this.nextLine();
			for(int x = 0; x < this.columns; x++)
			{
				// '.' becomes 0, 'X' becomes 1 (blocked), '+' becomes 2, and anything else becomes
				// -1; the value picks a column in the tile strip.
				this.tiles[y * this.columns + x] = (byte)".X+".indexOf(row.charAt(x));
			}
		}
		if(this.hero == null)
		{
			// Spawn point: x is tile column f[4]; y is the bottom of row f[5] minus sheet 0's
			// posY. With 16-pixel tiles, row 3 and posY 24, y is 4 * 16 - 24 = 40.
			this.hero = new short[]{ (short)(Integer.parseInt(f[4]) * this.tileWidth),
				(short)((Integer.parseInt(f[5]) + 1) * this.tileHeight - this.sheets[0].posY), 1 };
		}
		Vector sprites = new Vector();
		Vector npcData = new Vector();
		Vector triggers = new Vector();
		sprites.addElement(this.newSprite(0, this.hero[0], this.hero[1], this.hero[2]));
		npcData.addElement(null);
		// Reading stops at the next area or script header; any line that is not an NPC counts as a
		// trigger.
		for(String line = this.nextLine(); line != null && !line.startsWith("area ") && !line.startsWith("script "); line = this.nextLine())
		{
			int[] v = GameCanvas.toInts(GameCanvas.split(line, 0), 1);
			if(line.startsWith("npc "))
			{
				sprites.addElement(this.newSprite(v[0], v[1] * this.tileWidth, (v[2] + 1) * this.tileHeight - this.sheets[v[0]].posY, v[3]));
				npcData.addElement(v);
			}
			else
			{
				triggers.addElement(v);
			}
		}
		this.sprites = new Sprite[sprites.size()];
		sprites.copyInto(this.sprites);
		this.npcData = new int[npcData.size()][];
		npcData.copyInto(this.npcData);
		this.triggers = new int[triggers.size()][];
		triggers.copyInto(this.triggers);
		// Starts from the trigger the hero already stands in, so arriving on one does not fire it
		// at once.
		this.trigger = this.findTrigger();
	}

	private Sprite newSprite(int sheet, int x, int y, int direction)
	{
		Sprite sprite = new Sprite((byte)0, this.sheets[sheet]);
		sprite.setPosition(x, y);
		sprite.speed = 4;
		sprite.setDirection((byte)direction, true);
		return sprite;
	}

	/**
	 * 离开当前世界；不是换图途中时，从存档恢复游戏。
	 */
	public void closeWorld() throws IOException
	{
		this.releaseMap();
		this.unloadResources();
		// The save is read only outside a map change. During a change, sprites are kept, so
		// enterArea copies the hero's position from them.
		byte[] data = this.mapState == 0 ? GameCanvas.readRecord((byte)1) : null;
		this.mapState = 0;
		if(data != null)
		{
			GameScreen.favorites = new short[GameScreen.favorites.length];
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			GameCanvas.location = in.readShort();
			// The fields are read in the order saveGame writes them.
			this.hero = new short[]{ in.readShort(), in.readShort(), in.readByte() };
			for(int i = 0; i < GameCanvas.clues.length; i++)
			{
				GameCanvas.clues[i] = in.readShort();
				GameCanvas.clueHidden[i] = in.readBoolean();
			}
			// Clearing sprites makes enterArea use the restored hero instead of the old sprites.
			this.sprites = null;
		}
	}

	public void loadWorld() throws IOException
	{
		// The order matters: enterArea needs the tile sizes and sheets from the header, and
		// focusOn needs the hero sprite.
		this.loadMap();
		this.enterArea(GameCanvas.location & 0xF);
		this.resetWorld();
		this.focusOn(this.sprites[0], true);
	}

	public void releaseMap()
	{
		this.tiles = null;
	}

	public void unloadResources()
	{
		this.tileImage = null;
		this.sheets = null;
		this.packageText = null;
	}

	public void prepareMapChange()
	{
		this.mapState = 1;
	}

	public static void resetGame()
	{
		GameCanvas.deleteRecord((byte)1);
		// 0x10 is pack 1, area 0; clearing hero and sprites makes enterArea use the spawn point.
		GameCanvas.location = 0x10;
		for(int i = 0; i < GameCanvas.clues.length; i++)
		{
			GameCanvas.clues[i] = 0;
			GameCanvas.clueHidden[i] = false;
		}
		GameScreen.favorites = new short[GameScreen.favorites.length];
		GameCanvas.instance.hero = null;
		GameCanvas.instance.sprites = null;
		GameCanvas.instance.mapState = 0;
	}

	public boolean saveGame()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Layout: location, x and y as shorts, a direction byte, then a short and a boolean
			// per clue slot, which is 7 + 40 * 3 = 127 bytes.
			out.writeShort(GameCanvas.location);
			out.writeShort(this.sprites[0].posX);
			out.writeShort(this.sprites[0].posY);
			out.writeByte(this.sprites[0].direction);
			for(int i = 0; i < GameCanvas.clues.length; i++)
			{
				out.writeShort(GameCanvas.clues[i]);
				out.writeBoolean(GameCanvas.clueHidden[i]);
			}
			return GameCanvas.writeRecord((byte)1, bytes.toByteArray());
		}
		catch(IOException e)
		{
			return false;
		}
	}

	/**
	 * 图块 X 不可通行；超出地图也算。
	 */
	public boolean isBlocked(int x1, int y1, int x2, int y2, int direction)
	{
		// The right and bottom edges are exclusive, via the -1. With 16-pixel tiles, x1 = 0 and x2
		// = 16 test column 0 only.
		for(int y = y1 / this.tileHeight; y <= (y2 - 1) / this.tileHeight; y++)
		{
			for(int x = x1 / this.tileWidth; x <= (x2 - 1) / this.tileWidth; x++)
			{
				if(x < 0 || y < 0 || x >= this.columns || y >= this.rows || this.tiles[y * this.columns + x] == 1)
				{
					return true;
				}
			}
		}
		return false;
	}

	public boolean isOccupied(Sprite sprite)
	{
		for(int i = 0; i < this.sprites.length; i++)
		{
			if(this.sprites[i] != sprite && sprite.collidesWith(this.sprites[i], false))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * 把镜头移向以 (x, y) 为中心的位置；immediate 为 false 时每次最多移动 8 像素。
	 * 
	 * @return 镜头仍在移动时返回 true。
	 */
	public boolean scrollTo(int x, int y, boolean immediate)
	{
		// Top-left corner that centres (x, y), kept within the map.
		int tx = GameCanvas.clamp(x - GameCanvas.screenWidth / 2, this.mapWidth - GameCanvas.screenWidth);
		int ty = GameCanvas.clamp(y - GameCanvas.screenHeight / 2, this.mapHeight - GameCanvas.screenHeight);
		if(!immediate)
		{
			// The step is limited to -8..8. For a camera at 0 and a target of 30, clamp(38, 16) -
			// 8 gives 8; for a target of -3, clamp(5, 16) - 8 gives -3.
			tx = GameCanvas.cameraX + GameCanvas.clamp(tx - GameCanvas.cameraX + 8, 16) - 8;
			ty = GameCanvas.cameraY + GameCanvas.clamp(ty - GameCanvas.cameraY + 8, 16) - 8;
		}
		boolean moving = tx != GameCanvas.cameraX || ty != GameCanvas.cameraY;
		GameCanvas.cameraX = tx;
		GameCanvas.cameraY = ty;
		return moving;
	}

	private static int clamp(int value, int max)
	{
		// A negative max means the map is smaller than the screen, so half of it centres the map.
		// A 100-pixel map on a 176-pixel screen gives -76 / 2 = -38.
		if(max < 0)
		{
			return max / 2;
		}
		return value < 0 ? 0 : value > max ? max : value;
	}

	public boolean focusOn(Sprite sprite, boolean immediate)
	{
		return this.scrollTo(sprite.posX + sprite.getWidth() / 2, sprite.posY + sprite.getHeight() / 2, immediate);
	}

	private void paintWorld(Graphics g)
	{
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0x00_0000);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if(this.tiles == null)
		{
			return;
		}
		for(int y = 0; y < this.rows; y++)
		{
			for(int x = 0; x < this.columns; x++)
			{
				g.drawRegion(this.tileImage, this.tiles[y * this.columns + x] * this.tileWidth, 0, this.tileWidth, this.tileHeight, 0,
						x * this.tileWidth - GameCanvas.cameraX, y * this.tileHeight - GameCanvas.cameraY, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Sprites are painted in array order, so NPCs are drawn over the hero.
		for(int i = 0; i < this.sprites.length; i++)
		{
			this.sprites[i].paint(g);
		}
	}

	/**
	 * 没有事件和屏幕时的一帧：脚本、菜单键、对话、行走与触发区。
	 */
	private void updateWorld()
	{
		// While a script runs or a choice is pending, world input and movement wait.
		if(this.scriptPos >= 0 || this.choiceScripts != null)
		{
			this.stepScript();
			return;
		}
		if(this.isKeyPressed(10, true))
		{
			this.setScreen(new GameScreen((byte)4), true);
			return;
		}
		Sprite hero = this.sprites[0];
		if(this.isKeyPressed(4, true) || this.isKeyPressed(9, true))
		{
			// Talks to the first NPC found within one tile's margin around the hero, starting that
			// NPC's script at npcData[i][4].
			for(int i = 1; i < this.sprites.length; i++)
			{
				if(this.sprites[i].inRange(hero.posX - this.tileWidth, hero.posY - this.tileHeight, hero.getWidth() + 2 * this.tileWidth,
						hero.getHeight() + 2 * this.tileHeight))
				{
					this.target = i;
					this.startScript(this.npcData[i][4]);
					return;
				}
			}
		}
		// Walk keys count while held. If several are down, the last direction checked wins.
		for(byte direction = 0; direction < 4; direction++)
		{
			if(this.isKeyPressed(GameCanvas.walkKeys[direction], false))
			{
				hero.setDirection(direction, false);
				hero.moveQueued = true;
			}
		}
		for(int i = 0; i < this.sprites.length; i++)
		{
			this.sprites[i].update();
		}
		int found = this.findTrigger();
		// A trigger's script fires only on the frame the hero enters it; staying inside does not
		// repeat it.
		if(found >= 0 && found != this.trigger)
		{
			this.startScript(this.triggers[found][4]);
		}
		this.trigger = found;
		this.focusOn(hero, true);
	}

	private int findTrigger()
	{
		Sprite hero = this.sprites[0];
		// Uses the tile under the hero's horizontal centre and bottom pixel row; the first trigger
		// that matches wins.
		int x = (hero.posX + hero.getWidth() / 2) / this.tileWidth;
		int y = (hero.posY + hero.getHeight() - 1) / this.tileHeight;
		for(int i = 0; i < this.triggers.length; i++)
		{
			int[] t = this.triggers[i];
			if(x >= t[0] && y >= t[1] && x < t[0] + t[2] && y < t[1] + t[3])
			{
				return i;
			}
		}
		return -1;
	}

	private void startScript(int id)
	{
		// findLine leaves readPos on the line after the header, which becomes the first command;
		// an unknown id leaves no script running.
		this.scriptPos = this.findLine("script " + id) == null ? -1 : this.readPos;
	}

	/**
	 * 执行脚本，直到排入一个事件或脚本结束；选择之后按 GameScreen.pickedIndex 转入对应的脚本。
	 */
	private void stepScript()
	{
		while(GameScreen.eventQueue.size() == 0)
		{
			if(this.choiceScripts != null)
			{
				// The choice is resolved only after the queue empties, that is, once the choice
				// event has set pickedIndex.
				int next = this.choiceScripts[GameScreen.pickedIndex];
				this.choiceScripts = null;
				this.startScript(next);
			}
			if(this.scriptPos < 0)
			{
				return;
			}
			// readPos is restored because other code, such as startScript, may have moved it since
			// the last command.
			this.readPos = this.scriptPos;
			String line = this.nextLine();
			this.scriptPos = this.readPos;
			// A script ends at the next script or area header, or at the end of the text.
			if(line == null || line.startsWith("script ") || line.startsWith("area "))
			{
				this.scriptPos = -1;
				return;
			}
			// Commands that queue nothing, such as clue and run, let the loop go on to the next
			// line in the same frame.
			this.runCommand(line);
		}
	}

	private void runCommand(String line)
	{
		String[] f = GameCanvas.split(line, 0);
		String op = f[0];
		Object[] event = null;
		if(op.equals("say"))
		{
			f = GameCanvas.split(line, 4);
			// Events are arrays whose first element is the type byte. Splitting into 4 fields
			// keeps the spoken text whole in f[3].
			event = new Object[]{ new Byte((byte)1), GameCanvas.toByte(f[1]), f[3], GameCanvas.toByte(f[2]) };
		}
		else if(op.equals("msg"))
		{
			f = GameCanvas.split(line, 3);
			event = new Object[]{ new Byte((byte)2), f[2], GameCanvas.toByte(f[1]) };
		}
		else if(op.equals("scroll"))
		{
			event = new Object[]{ new Byte((byte)3), GameCanvas.toByte(f[1]), GameCanvas.toByte(f[2]) };
		}
		else if(op.equals("walk"))
		{
			event = new Object[]{ new Byte((byte)4), GameCanvas.toByte(f[1]), GameCanvas.toByte(f[2]), GameCanvas.toByte(f[3]),
				new Boolean(f[4].equals("1")) };
		}
		else if(op.equals("turn"))
		{
			event = new Object[]{ new Byte((byte)5), GameCanvas.toByte(f[1]) };
		}
		else if(op.equals("goto"))
		{
			event = new Object[]{ new Byte((byte)6), new Short(Short.parseShort(f[1])), GameCanvas.toByte(f[2]), GameCanvas.toByte(f[3]) };
			// goto, choice and inquire end the script; choice resumes through choiceScripts and
			// inquire through inquire(option).
			this.scriptPos = -1;
		}
		else if(op.equals("focus"))
		{
			event = new Object[]{ new Byte((byte)7), GameCanvas.toByte(f[1]) };
		}
		else if(op.equals("choice"))
		{
			int count = Integer.parseInt(f[1]);
			f = GameCanvas.split(line, count + 3);
			this.choiceScripts = new int[count];
			for(int i = 0; i < count; i++)
			{
				this.choiceScripts[i] = Integer.parseInt(f[2 + i]);
			}
			event = new Object[]{ new Byte((byte)8), f[count + 2], new Byte((byte)count) };
			this.scriptPos = -1;
		}
		else if(op.equals("flash"))
		{
			event = new Object[]{ new Byte((byte)9) };
		}
		else if(op.equals("fade"))
		{
			event = new Object[]{ new Byte((byte)11), new Boolean(f[1].equals("1")) };
		}
		else if(op.equals("inquire"))
		{
			event = new Object[]{ new Byte((byte)12) };
			this.scriptPos = -1;
		}
		else if(op.equals("clue"))
		{
			GameCanvas.giveClue(Short.parseShort(f[1]));
		}
		else if(op.equals("run"))
		{
			// Replaces scriptPos, so the rest of the current script is abandoned. Unknown commands
			// are ignored.
			this.startScript(Integer.parseInt(f[1]));
		}
		if(event != null)
		{
			GameScreen.queueEvent(event);
		}
	}

	public static void inquire(int option)
	{
		// Options map to npcData[target][5 + option] of the NPC last talked to.
		GameCanvas.instance.startScript(GameCanvas.instance.npcData[GameCanvas.instance.target][5 + option]);
	}

	private static void giveClue(short id)
	{
		int free = -1;
		// Scanning downward leaves free at the lowest empty slot; an id already present is
		// ignored, and with all 40 slots full the clue is dropped.
		for(int i = GameCanvas.clues.length - 1; i >= 0; i--)
		{
			if(GameCanvas.clues[i] == id)
			{
				return;
			}
			if(GameCanvas.clues[i] == 0)
			{
				free = i;
			}
		}
		if(free >= 0)
		{
			GameCanvas.clues[free] = id;
			GameCanvas.clueHidden[free] = false;
		}
	}

	/**
	 * 按游戏包的规则把选中的 1 到 3 个线索合成一个新线索，合成用掉的线索不再列出。
	 */
	public static void analyzeClues(short[] favorites)
	{
		int marked = 0;
		for(int i = 0; i < favorites.length; i++)
		{
			marked += favorites[i] != 0 ? 1 : 0;
		}
		String text = "这些线索之间没有联系。";
		for(int r = 0; r < GameCanvas.instance.rules.length; r++)
		{
			int[] rule = GameCanvas.instance.rules[r];
			int found = 0;
			for(int i = 1; i < rule.length; i++)
			{
				for(int j = 0; j < favorites.length; j++)
				{
					found += favorites[j] == rule[i] ? 1 : 0;
				}
			}
			// A rule matches when its ingredient count equals the number of marked favorites and
			// every marked one is found. For favorites {3, 5, 0} and rule {9, 3, 5}, marked = 2
			// and found = 2, so clues 3 and 5 are hidden and 9 is given.
			if(marked > 0 && found == marked && rule.length - 1 == marked)
			{
				for(int i = 0; i < GameCanvas.clues.length; i++)
				{
					for(int j = 0; j < favorites.length; j++)
					{
						if(GameCanvas.clues[i] != 0 && GameCanvas.clues[i] == favorites[j])
						{
							GameCanvas.clueHidden[i] = true;
						}
					}
				}
				for(int j = 0; j < favorites.length; j++)
				{
					favorites[j] = 0;
				}
				GameCanvas.giveClue((short)rule[0]);
				text = "分析得出新线索：" + GameCanvas.clueTitles[rule[0] - 1];
				GameCanvas.instance.setScreen(new GameScreen((byte)10), true);
				// Only the first matching rule is used; the result message is queued whether or
				// not a rule matched.
				break;
			}
		}
		GameScreen.queueEvent(new Object[]{ new Byte((byte)2), text, new Byte((byte)-1) });
	}

	/**
	 * 保存下载的游戏包：dir 记录为包编号与文件名，file 的第 1 条记录为包数据，其后为各文件。
	 */
	public static boolean installData(byte[] pkg, String[] names, Object[] data, byte[] save)
	{
		try
		{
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
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The dir record's layout (pack number, count, names) is what loadImage reads, and the
			// order of the file records matches the order of the names.
			out.writeShort(GameCanvas.location >> 4 & 0xFFF);
			out.writeShort(names.length);
			RecordStore file = RecordStore.openRecordStore("file", true);
			file.addRecord(pkg, 0, pkg.length);
			for(int i = 0; i < names.length; i++)
			{
				out.writeUTF(names[i]);
				byte[] content = (byte[])data[i];
				file.addRecord(content, 0, content.length);
			}
			file.closeRecordStore();
			RecordStore dir = RecordStore.openRecordStore("dir", true);
			dir.addRecord(bytes.toByteArray(), 0, bytes.size());
			dir.closeRecordStore();
			// When no save data is given, success depends only on the stores written above.
			return save == null || GameCanvas.writeRecord((byte)2, save);
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public static byte[] readDirectory()
	{
		return GameCanvas.readStore("dir", 1);
	}

	private String nextLine()
	{
		while(this.readPos < this.packageText.length())
		{
			int end = this.packageText.indexOf('\n', this.readPos);
			if(end < 0)
			{
				end = this.packageText.length();
			}
			// Lines are trimmed and blank ones skipped; a last line without a newline runs to the
			// end of the text.
			String line = this.packageText.substring(this.readPos, end).trim();
			this.readPos = end + 1;
			if(line.length() > 0)
			{
				return line;
			}
		}
		return null;
	}

	/**
	 * 从头找到第一个以 key 这几个词开头的行，readPos 停在它的下一行。
	 */
	private String findLine(String key)
	{
		this.readPos = 0;
		for(String line = this.nextLine(); line != null; line = this.nextLine())
		{
			// The appended spaces make "script 1" fail to match "script 12".
			if((line + " ").startsWith(key + " "))
			{
				return line;
			}
		}
		return null;
	}

	/**
	 * 按空格拆分，最多 count 段（0 为不限），最后一段是余下的全部文字。
	 */
	private static String[] split(String line, int count)
	{
		Vector fields = new Vector();
		int start = 0;
		for(;;)
		{
			int space = line.indexOf(' ', start);
			// count 0 never equals size - 1, so there is no limit. For example, split("say 1 2 hi
			// there", 4) gives say, 1, 2 and "hi there"; double spaces yield empty fields.
			if(space < 0 || fields.size() == count - 1)
			{
				fields.addElement(line.substring(start));
				break;
			}
			fields.addElement(line.substring(start, space));
			start = space + 1;
		}
		String[] result = new String[fields.size()];
		fields.copyInto(result);
		return result;
	}

	private static int[] toInts(String[] fields, int from)
	{
		int[] values = new int[fields.length - from];
		for(int i = 0; i < values.length; i++)
		{
			// Any non-numeric field throws NumberFormatException to the caller.
			values[i] = Integer.parseInt(fields[from + i]);
		}
		return values;
	}

	private static Byte toByte(String field)
	{
		return new Byte(Byte.parseByte(field));
	}
}
