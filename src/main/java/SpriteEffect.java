/*
 * Keeps a static list of animated sprite effects ordered by depth. updateAll registers each effect
 * with RenderQueue. drawLayer draws the effects of one layer, and each drawn effect moves its
 * animation on by one tick per draw.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SpriteEffect {
	private static Vector effects = new Vector();

	// 屏幕位置
	private short screenX, screenY;

	private int spriteIndex;
	private int frameIndex;

	private short depth;
	private short layer;

	// 动画进度
	private short[] poseBuffer = new short[2];
	private short sortKey;

	// 按深度插入新特效
	public static void add(short[] stats) {
		SpriteEffect effect = new SpriteEffect();

		effect.depth = stats[15];
		effect.layer = stats[16];

		effect.spriteIndex = stats[6];
		effect.frameIndex = stats[7];

		effect.screenX = (short) (120 + Camera.getX());
		effect.screenY = (short) (160 + Camera.getY());

		effect.sortKey = stats[4];

		// A new effect goes before the first effect of greater depth, so effects of equal depth
		// keep their arrival order; only clearAll removes entries.
		int index = 0;
		boolean inserted = false;

		Enumeration e = effects.elements();
		while (e.hasMoreElements()) {
			SpriteEffect eachEffect = (SpriteEffect) e.nextElement();

			if (effect.depth < eachEffect.depth) {
				effects.insertElementAt(effect, index);
				inserted = true;
				break;
			}

			++index;
		}

		if (!inserted)
			effects.addElement(effect);
	}

	public static void updateAll() {
		Enumeration e = effects.elements();
		// Every effect is queued again on each update with its layer, position and sortKey, and
		// drawLayer later selects effects by that same layer.
		while (e.hasMoreElements()) {
			SpriteEffect effect = (SpriteEffect) e.nextElement();

			// 加入渲染队列
			RenderQueue.insertEntry(effect.layer, RenderQueue.TYPE_LAYER, effect.screenX, effect.screenY, effect.sortKey);
		}
	}

	public static void clearAll() {
		effects.removeAllElements();
	}

	public static void drawLayer(Graphics graphics, int layer) {
		Enumeration e = effects.elements();
		while (e.hasMoreElements()) {
			SpriteEffect effect = (SpriteEffect) e.nextElement();

			if (effect.layer == layer) // 绘制组件到指定层
				draw(graphics, effect);
		}
	}

	// 绘制单帧
	private static void draw(Graphics graphics, SpriteEffect effect) {
		// 绘制相应帧
		if (effect.spriteIndex >= 0) {
			// 动态帧
			SpriteSet sprite = GameData.spriteSets[effect.spriteIndex];

			// frameIndex serves as the animation index and poseBuffer[0] as its step, while
			// poseBuffer[1] counts ticks for advanceStep.
			sprite.drawFrame(graphics, effect.frameIndex, effect.poseBuffer[0], effect.screenX, effect.screenY, false);

			// 动态帧
			sprite.advanceStep((short) effect.frameIndex, effect.poseBuffer);
		}
	}
}
