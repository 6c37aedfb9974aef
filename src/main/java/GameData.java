/*
 * Runs the game on its own thread: it waits out the splash, loads shared resources from data.bin,
 * then each frame reads keys, advances the current phase and repaints, sleeping the rest of
 * frameInterval. The phase byte picks what runs: 2 main menu, 3 loading until loaded is set, 4
 * play, 5 pause menu, 6 the end-of-stage screen; setPhase prepares menu states, music and flags on
 * each entry. Keys arrive on the event thread and are latched so a tap shorter than a frame is
 * still seen once. enterStage resets the stage counters before loadStep builds the map and actors,
 * and progress is saved to one record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas: its loop, key input, phases, resources, the stage being played and the saved
 * progress. All state is static, one canvas is made by CMIDlet.
 */
public final class GameData extends Canvas implements Runnable {

	// ///////////////////////////////////////////////
	// 循环与阶段
	// ///////////////////////////////////////////////
	public static boolean running = true;
	// MIDlet 已销毁：notifyDestroyed 只调用一次
	static boolean destroyed;
	public static boolean splashRunning;
	public static boolean screenSwitching;
	public static boolean moreGameOpen;
	/**
	 * Milliseconds per frame; run sleeps to fill it, and enterStage turns the stage time into
	 * frames with it.
	 */
	public static int frameInterval = 50;
	/**
	 * Current phase, set through setPhase; updatePhase decides what each value runs.
	 */
	static byte phase;
	/**
	 * Keys released before any KeyState.update saw them; they are cleared from rawKeys after the
	 * next update.
	 */
	private static int releasedKeys;
	/**
	 * Keys that were down at the last updateKeys; releasing one of these clears it at once.
	 */
	private static int seenKeys;

	// 数据转换码 0-7 对应的 MIDP 变换
	private static final int[] transforms = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
			Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270,
			Sprite.TRANS_MIRROR_ROT90 };

	// ///////////////////////////////////////////////
	// 资源
	// ///////////////////////////////////////////////
	public static SpriteSet[] spriteSets;
	public static int tileSetCount;
	public static TileMap currentMap;
	public static byte[] flagTable;
	public static short effectKind;
	/**
	 * Indexed through stageLists[stageIndex]; each entry is a class code followed by the actor's
	 * stats.
	 */
	private static short[][][] actorLists;
	private static byte[] stageLists;

	// ///////////////////////////////////////////////
	// 本关状态
	// ///////////////////////////////////////////////
	public static int mode;
	public static int stageIndex;
	public static int stageMode;
	public static int score;
	public static int lives;
	public static int collected;
	public static int blocksLost;
	public static int stageGoal;
	/**
	 * timer[1] is the stage time in milliseconds, timer[0] the frames left to count down.
	 */
	public static long[] timer = new long[2];
	public static boolean timerDone;
	public static boolean paused;
	public static Actor[] actorTable = new Actor[0];
	/**
	 * Per-stage slots cleared by enterStage; slot 14 holds the timed effect kind and slot 16 the
	 * stage's fifth property.
	 */
	private static int[] values = new int[32];

	// 载入
	public static int loadPercent;
	public static boolean loaded;
	public static boolean loading;
	public static int loadPhase;

	// 特效
	private static int shakeSize;
	private static int flashColor;
	private static long shakeEnd;
	private static long timedEnd;

	// 脚本
	public static int pathFrame;
	public static int pathGroup;
	public static boolean pathStarted;
	private static byte[] pathSteps;
	private static boolean pathDone;

	// ///////////////////////////////////////////////
	// 存档
	// ///////////////////////////////////////////////
	public static byte[][] unlocked = new byte[3][12];
	public static int[][] bestScores = new int[2][12];
	public static int challengeBest;
	public static boolean allCleared;
	/**
	 * Ids of earned awards, -1 marking a free slot.
	 */
	public static int[] recordIds = new int[20];

	static {
		// Progress starts blank, so a failed or missing load leaves defined values.
		resetProgress();
	}

	public GameData() {
		setFullScreenMode(true);
	}

	public void run() {
		try {
			// Polls at the frame rate until splashRunning goes false.
			while (splashRunning)
				Thread.sleep(frameInterval);
			boot();
			while (running) {
				long start = System.currentTimeMillis();
				updateKeys();
				updatePhase();
				repaint();
				serviceRepaints();
				// Example: a 30 ms frame leaves rest 20 at the 50 ms interval; a frame over 50 ms
				// is not slept at all, so slow frames run back to back.
				long rest = frameInterval - (System.currentTimeMillis() - start);
				if (rest > 0)
					Thread.sleep(rest);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An exception also ends the loop, and finish still tells the MIDlet it is done.
		finish();
	}

	static void boot() throws Exception {
		BitmapFont.load();
		GameMenu.loadData();
		GameMenu.preloadRegion(-1, -1, -1);
		LevelData.load();
		SoundPlayer.init();
		// data.bin is read strictly in this order: tile set count, effect kind, intro sprite
		// index, flag table, sprite sets, actor lists, stage lists; each table starts with its
		// length as a short.
		DataInputStream in = openStream("data.bin");
		tileSetCount = in.readShort();
		effectKind = in.readByte();
		int intro = in.readByte();
		flagTable = new byte[in.readShort()];
		in.readFully(flagTable);
		spriteSets = new SpriteSet[in.readShort()];
		for (int i = 0; i < spriteSets.length; i++)
			spriteSets[i] = SpriteSet.load(in);
		// 每个角色：类别，然后它的属性
		actorLists = new short[in.readShort()][][];
		// Each actor list is a short count of entries, each entry in readShorts form.
		for (int i = 0; i < actorLists.length; i++) {
			actorLists[i] = new short[in.readShort()][];
			for (int j = 0; j < actorLists[i].length; j++)
				actorLists[i][j] = TextDrawer.readShorts(in);
		}
		stageLists = new byte[in.readShort()];
		in.readFully(stageLists);
		in.close();
		// The intro index can only be resolved once every sprite set exists.
		GameMenu.introSprite = spriteSets[intro];
		setPhase((byte) 2);
	}

	static void updatePhase() {
		switch (phase) {
		case 3:
			if (loaded)
				setPhase((byte) 4);
			break;
		case 4:
			GameMenu.update();
			PlayField.update();
			break;
		default:
			GameMenu.update();
		}
	}

	public static void setPhase(byte p) {
		phase = p;
		switch (p) {
		// Stops the stage, starts the menu with music 0 and its slide-in.
		case 2:
			PlayField.running = false;
			GameMenu.clearStates();
			GameMenu.setState(1);
			SoundPlayer.play(0, true);
			GameMenu.transitioning = true;
			break;
		// Progress restarts at 0%, and paused is cleared so the later phase 4 makes a full entry.
		case 3:
			PlayField.running = false;
			GameMenu.clearStates();
			GameMenu.setState(3);
			loadPercent = 0;
			loadPhase = 0;
			loaded = false;
			paused = false;
			new LoaderThread().start();
			break;
		case 4:
			// Coming from loading, the state stack is cleared and play music starts; resuming from
			// pause skips both.
			if (!paused) {
				GameMenu.clearStates();
				SoundPlayer.play(1, true);
			}
			// 暂停后 state 6 还在栈上：setState 退回到它，并取回它的布局
			paused = false;
			GameMenu.setState(6);
			PlayField.running = true;
			break;
		// PlayField.running stays true, so the stage is still drawn behind the pause menu, while
		// updatePhase no longer updates it.
		case 5:
			GameMenu.setState(4);
			paused = true;
			break;
		// Stage over: the menu stack is replaced by state 11.
		case 6:
			GameMenu.clearStates();
			GameMenu.setState(11);
			break;
		}
	}

	/**
	 * Only play pauses, so calls from menus, loading or an existing pause do nothing.
	 */
	static void pausePlay() {
		if (phase == 4)
			setPhase((byte) 5);
	}

	// ///////////////////////////////////////////////
	// 按键
	// ///////////////////////////////////////////////
	protected void keyPressed(int keyCode) {
		// A press marks the key down and cancels any pending release, so a re-press within one
		// frame keeps it held.
		int mask = KeyState.keyToMask(toGameKey(keyCode));
		KeyState.rawKeys |= mask;
		releasedKeys &= ~mask;
		seenKeys &= ~mask;
	}

	// 松开前还没被 KeyState.update 看到的键，等下一次 update 之后才清除，快速按放也能被看到一次
	protected void keyReleased(int keyCode) {
		// Example: a press and release between two frames: keyPressed cleared the seen bit, so the
		// release is deferred, the next update sees the key once, then updateKeys clears it.
		int mask = KeyState.keyToMask(toGameKey(keyCode));
		if ((seenKeys & mask) != 0)
			KeyState.rawKeys &= ~mask;
		else
			releasedKeys |= mask;
	}

	static void updateKeys() {
		KeyState.update();
		// Taken after update, so releases of these keys from now on clear at once.
		seenKeys = KeyState.rawKeys;
		// Deferred releases apply only after update has seen their keys.
		KeyState.rawKeys &= ~releasedKeys;
		releasedKeys = 0;
	}

	private int toGameKey(int keyCode) {
		// Digits and the star and pound keys keep their own codes.
		if ((keyCode >= 48 && keyCode <= 57) || keyCode == 42 || keyCode == 35)
			return keyCode;
		// These device codes go straight to 6, 7 and 5; -6 and -7 are the soft keys the tests
		// press.
		switch (keyCode) {
		case -6:
		case -21:
		case 21:
			return 6;
		case -7:
		case -22:
		case 22:
			return 7;
		case -5:
		case -20:
		case 20:
			return 5;
		case -8:
			return -1;
		}
		// Everything else goes by its game action; a code with none gives 0.
		switch (getGameAction(keyCode)) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 3;
		case RIGHT:
			return 4;
		case FIRE:
			return 5;
		}
		return 0;
	}

	protected void hideNotify() {
		// Losing the display pauses play unless screenSwitching is set.
		if (!screenSwitching)
			pausePlay();
	}

	// ///////////////////////////////////////////////
	// 绘制
	// ///////////////////////////////////////////////
	protected void paint(Graphics g) {
		if (PlayField.running)
			PlayField.draw(g);
		GameMenu.render(g);
	}

	public static void drawBackground(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, 240, 320);
	}

	public static void drawSprite(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor,
			int transform) {
		// transform is a data code 0-7 turned into the MIDP constant; any other code throws
		// ArrayIndexOutOfBoundsException.
		g.drawRegion(img, sx, sy, w, h, transforms[transform], x, y, anchor);
	}

	public static void drawLoading(Graphics g) {
		// Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the label is centred on x 120.
		TextDrawer.drawLabel(g, "载入中" + loadPercent + "%", 120, 290, 17, 16302676, 7281152);
	}

	// 震屏及闪光
	public static void setEffect(int size, int time, int color) {
		shakeSize = size;
		flashColor = color;
		// Shake and flash last time milliseconds from now; drawEffect checks the clock on each
		// drawn frame.
		shakeEnd = System.currentTimeMillis() + time;
	}

	// 限时效果：GameMenu 按 value 14 闪烁对应的边框，(0, 0) 结束
	public static void setTimedEffect(int kind, int ms) {
		setValue(14, kind);
		timedEnd = System.currentTimeMillis() + ms;
	}

	static void drawEffect(Graphics g) {
		long now = System.currentTimeMillis();
		// Expired timed effects are cleared here, so they end only on a drawn frame.
		if (getValue(14) != 0 && now >= timedEnd)
			setValue(14, 0);
		if (now < shakeEnd) {
			// Offset in -size..size: size 3 gives randomInt(7), 0..6, minus 3; this runs last in
			// PlayField.draw, so the next frame's map uses it.
			Camera.x = TextDrawer.randomInt(shakeSize * 2 + 1) - shakeSize;
			Camera.y = TextDrawer.randomInt(shakeSize * 2 + 1) - shakeSize;
			g.setColor(flashColor);
			// Two nested one-pixel rectangles make a two-pixel flash border.
			g.drawRect(0, 0, 239, 319);
			g.drawRect(1, 1, 237, 317);
		} else {
			Camera.x = 0;
			Camera.y = 0;
		}
	}

	// ///////////////////////////////////////////////
	// 资源
	// ///////////////////////////////////////////////
	public static DataInputStream openStream(String name) throws Exception {
		// 整个资源读入内存，read 与 skip 都能一次完成
		InputStream in = "".getClass().getResourceAsStream("/" + name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// Copies 4096 bytes at a time until read returns 0 or -1.
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		in.close();
		return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
	}

	// ///////////////////////////////////////////////
	// 关卡
	// ///////////////////////////////////////////////
	public static void enterStage(int index, boolean flag) {
		// The stage's row for this mode: goal, time in seconds, lives, stage mode, then the slot
		// 16 value; 0 or less sets timerDone at once, so no intro is waited for.
		short[] property = LevelData.levelProperties[index][mode];
		stageIndex = index;
		score = 0;
		collected = 0;
		blocksLost = 0;
		stageGoal = property[0];
		timer[1] = property[1] * 1000L;
		// Example: 60 s gives timer[1] 60000 and, at 50 ms a frame, timer[0] 1200.
		timer[0] = timer[1] / frameInterval;
		lives = property[2];
		stageMode = property[3];
		for (int i = 0; i < values.length; i++)
			values[i] = 0;
		setValue(16, property[4]);
		timerDone = property[4] <= 0;
		for (int i = 0; i < GameMenu.levelStats.length; i++)
			GameMenu.levelStats[i] = 0;
		// Entering a stage also marks it unlocked in this mode.
		unlocked[mode][index] = 1;
	}

	public static void startNewGame(int level) {
		enterStage(level, true);
	}

	public static void startFromLevel(int level) {
		enterStage(level, false);
	}

	public static int getValue(int i) {
		return values[i];
	}

	public static void setValue(int i, int v) {
		values[i] = v;
	}

	// 每步载入一部分，进度到 100 为止
	public static void loadStep() throws Exception {
		// One step per call, in order; step 0 shares the new tile set array with SpriteSet.parts
		// before the map loads.
		switch (loadPhase) {
		case 0:
			TileMap.tileSets = new TileSet[tileSetCount];
			SpriteSet.parts = TileMap.tileSets;
			currentMap = TileMap.load(stageIndex);
			break;
		case 1:
			ScrollLayer.clearLayers();
			SpriteEffect.clearAll();
			short[][] list = actorLists[stageLists[stageIndex]];
			actorTable = new Actor[list.length];
			for (int i = 0; i < list.length; i++) {
				short[] stats = new short[list[i].length - 1];
				System.arraycopy(list[i], 1, stats, 0, stats.length);
				// First short is the class code: 1 MenuActor, 2 SpriteActor, anything else
				// EmptyActor; the rest become its stats.
				Actor actor = list[i][0] == 1 ? new MenuActor() : list[i][0] == 2 ? new SpriteActor() : new EmptyActor(0);
				actorTable[i] = actor;
				actor.setStats(stats);
				// stats[1] also picks the subsystem that reads the same stats; register copies it
				// into typeId.
				switch (stats[1]) {
				case 1:
					StageState.loadFrom(stats);
					break;
				case 2:
					ObjectManager.loadParams(stats);
					break;
				case 3:
					ScrollLayer.addLayer(stats);
					break;
				case 4:
					SpriteEffect.add(stats);
					break;
				}
			}
			break;
		case 2:
			loading = true;
			StageState.bindSprites();
			ActorManager.loadStage();
			break;
		case 3:
			EffectSprite.initPool();
			ObjectManager.clearUnits();
			RenderQueue.reset();
			loading = false;
			loaded = true;
			break;
		}
		// Steps 0-3 give 25, 50, 75 and 100 percent.
		loadPercent = (loadPhase + 1) * 25;
		// The pause lets the loading screen show each step; the last step skips it.
		if (!loaded)
			Thread.sleep(100);
		loadPhase++;
	}

	// ///////////////////////////////////////////////
	// 角色
	// ///////////////////////////////////////////////
	public static Actor getActor(int id) {
		return actorTable[id];
	}

	public static void register(Actor actor) {
		actor.typeId = actor.stats[1];
	}

	// ///////////////////////////////////////////////
	// 脚本：每步两字节，状态和等待帧数
	// ///////////////////////////////////////////////
	public static int nextPath(Actor actor) {
		pathGroup = actor.stats[5];
		return pathGroup;
	}

	/**
	 * Path state is static, so one path runs at a time.
	 */
	public static void startPath(Actor actor, byte[] path) {
		pathStarted = true;
		pathSteps = path;
		pathFrame = 0;
	}

	public static void beginStep(Actor actor) {
		// Steps are byte pairs of state and wait ticks. Example: 4 bytes give two steps; on the
		// third call pathFrame*2 is 4 and the path is done.
		pathDone = pathFrame * 2 >= pathSteps.length;
		if (pathDone)
			return;
		actor.setState(pathSteps[pathFrame * 2]);
		actor.waitTicks = pathSteps[pathFrame * 2 + 1];
		pathFrame++;
	}

	/**
	 * Resumes a path at a saved step and group and runs that step at once.
	 */
	public static void stepPath(Actor actor, byte[] path, int frame, int group) {
		pathSteps = path;
		pathFrame = frame;
		pathGroup = group;
		beginStep(actor);
	}

	public static boolean pathEnded() {
		return pathDone;
	}

	public static void endPath(Actor actor) {
		// -1 in stats[5] clears the group that nextPath reads from the same field.
		actor.stats[5] = -1;
	}

	public static boolean isBlocked() {
		return paused;
	}

	// ///////////////////////////////////////////////
	// 成就
	// ///////////////////////////////////////////////
	public static boolean canAward(int id) {
		// An id already in a slot cannot be awarded again.
		for (int i = 0; i < recordIds.length; i++)
			if (recordIds[i] == id)
				return false;
		return true;
	}

	public static void award(int id) {
		// Fills the first free slot; with all 20 taken the id is dropped, and duplicates are not
		// checked here.
		for (int i = 0; i < recordIds.length; i++)
			if (recordIds[i] == -1) {
				recordIds[i] = id;
				return;
			}
	}

	// ///////////////////////////////////////////////
	// 存档
	// ///////////////////////////////////////////////
	public static boolean hasSave(int id) {
		try {
			// Opened without creating, so a missing store lands in the catch and counts as no
			// save.
			RecordStore rs = RecordStore.openRecordStore("DB_YIXING", false);
			// Record ids start at 1, so id n exists once there are at least n records.
			boolean has = rs.getNumRecords() >= id;
			rs.closeRecordStore();
			return has;
		} catch (Exception e) {
			return false;
		}
	}

	public static void loadRecord(String name, int id) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			// Read in save layout order; a short record stops partway, leaving the later fields
			// unchanged.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
			rs.closeRecordStore();
			for (int m = 0; m < unlocked.length; m++)
				in.readFully(unlocked[m]);
			for (int m = 0; m < bestScores.length; m++)
				for (int s = 0; s < bestScores[m].length; s++)
					bestScores[m][s] = in.readInt();
			challengeBest = in.readInt();
			allCleared = in.readBoolean();
			for (int i = 0; i < recordIds.length; i++)
				recordIds[i] = in.readInt();
		} catch (Exception e) {
			// 没有存档
		}
	}

	public static void saveRecord(String name, int id) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Layout: 36 unlock bytes, 24 best-score ints, the challenge best, the all-cleared
			// flag and 20 award ints, 217 bytes in all.
			for (int m = 0; m < unlocked.length; m++)
				out.write(unlocked[m]);
			for (int m = 0; m < bestScores.length; m++)
				for (int s = 0; s < bestScores[m].length; s++)
					out.writeInt(bestScores[m][s]);
			out.writeInt(challengeBest);
			out.writeBoolean(allCleared);
			for (int i = 0; i < recordIds.length; i++)
				out.writeInt(recordIds[i]);
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(name, true);
			// Overwrites record id when it exists, otherwise appends, which takes the next free
			// id.
			if (rs.getNumRecords() >= id)
				rs.setRecord(id, data, 0, data.length);
			else
				rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			// Failures are only printed; progress stays in memory unsaved.
			e.printStackTrace();
		}
	}

	public static void resetProgress() {
		for (int m = 0; m < unlocked.length; m++)
			for (int s = 0; s < unlocked[m].length; s++)
				unlocked[m][s] = 0;
		for (int m = 0; m < bestScores.length; m++)
			for (int s = 0; s < bestScores[m].length; s++)
				bestScores[m][s] = 0;
		challengeBest = 0;
		allCleared = false;
		// -1 is the free-slot mark award looks for.
		for (int i = 0; i < recordIds.length; i++)
			recordIds[i] = -1;
	}

	public static void commitProgress() {
		saveRecord("DB_YIXING", 1);
	}

	// ///////////////////////////////////////////////
	// 退出
	// ///////////////////////////////////////////////
	public static synchronized void finish() {
		running = false;
		// destroyed lets notifyDestroyed run at most once, and is already set when the host ended
		// the MIDlet through destroyApp.
		if (CMIDlet.instance != null && !destroyed) {
			destroyed = true;
			CMIDlet.instance.notifyDestroyed();
		}
	}
}
