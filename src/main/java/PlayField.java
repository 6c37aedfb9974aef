/*
 * Advances and draws the stage once per frame for GameData's loop: update pauses on the left soft
 * key, waits for the intro, then moves the stage's parts and ticks actors, ending the stage once
 * lives run out.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The stage in play: runs its parts each frame and draws the stage picture through the render
 * queue.
 */
public final class PlayField {

	public static boolean running;

	public static void update() {
		// 左软键打开系统菜单
		if (KeyState.isPressed(4096)) {
			// Keys are cleared so the pause menu does not see the same press.
			KeyState.reset();
			GameData.setPhase((byte) 5);
			return;
		}
		// 开场动画结束前不开始
		if (!GameData.timerDone)
			return;
		StageState.updateSprites();
		ObjectManager.updateUnits();
		ObjectManager.spawnUnit();
		ActorManager.updateAll();
		for (int i = 0; i < GameData.actorTable.length; i++) {
			Actor actor = GameData.actorTable[i];
			if (actor.testFlag(8))
				actor.tick();
		}
		if (GameData.lives <= 0)
			GameData.setPhase((byte) 6);
	}

	public static void draw(Graphics g) {
		GameData.drawBackground(g, 0);
		RenderQueue.resetIndices();
		GameData.currentMap.draw(g, Camera.getX(), Camera.getY());
		ScrollLayer.drawLayers(g, 0);
		StageState.queueCurrent();
		ObjectManager.refreshQueue();
		ActorManager.sendAll();
		EffectSprite.submitAll();
		SpriteEffect.updateAll();
		for (short i = 0; i < GameData.actorTable.length; i++) {
			Actor actor = GameData.actorTable[i];
			RenderQueue.insertEntry(i, RenderQueue.TYPE_ACTOR, actor.stats[8], actor.stats[9], actor.stats[4]);
		}
		// Drawn after the queue is filled; drawEffect then moves the camera for the next frame.
		RenderQueue.drawEntries(g);
		GameData.drawEffect(g);
	}
}
