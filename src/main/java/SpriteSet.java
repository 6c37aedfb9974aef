/*
 * Holds one animated sprite read from a binary stream: slot part ids with alternatives, packed
 * piece records, per-animation step tables and pose rectangles. drawFrame maps an animation step
 * to a frame, then draws that frame's pieces through the shared static TileSet array parts,
 * choosing each part through activeIds. applyAndDraw rewrites activeIds before drawing, and
 * advanceStep moves a caller-owned [step, tick] pair. release drops the frame and animation
 * arrays, after which drawing and stepping can no longer run.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpriteSet {

	public static TileSet[] parts;
	private short count;

	private short[] ids;

	// 动态加载图片会改动当前值
	private short[] activeIds;

	// 帧ID列表
	private short[][] slotIds;
	// 可替换的部件ID列表
	private short[][] slotAltIds;

	// 帧值
	private short valueCount;
	/**
	 * Each value packs a tile id in the high 16 bits and a tile frame in the low 16 bits.
	 */
	private int[] values;

	// 帧数据
	private short frameCount;
	private byte[] frameData;
	private byte[] frameSizes;
	private short[] frameStart;

	// 绘制顺序
	private short pieceCount;
	/**
	 * Each piece packs its orientation in bits 28–30, a values index in bits 18–27, and 9-bit
	 * signed dx and dy in bits 9–17 and 0–8.
	 */
	private int[] pieces;

	// 逐帧动画
	private short stepCount;
	private byte[] stepData;
	public byte[] stepLengths;
	public short[] stepStart;

	// 逐帧动画资源表
	private short tableCount;
	/**
	 * Holds two shorts per step; the first has the frame id in its low 10 bits and the tick
	 * duration in bits 10–14.
	 */
	public short[] stepTable;

	// 姿态数据
	private short poseCount;
	private short altPoseCount;
	private short[] poseData;
	private short[] altPoseData;
	private short keyCount;
	private byte[] keyData;

	// 状态
	private short[] state;

	public final void drawPose(Graphics graphics, int anim, short[] offsets, int x, int y, boolean flip) {

		// 在屏幕中心绘制第0个动画
		drawFrame(graphics, 0, offsets[0], 120, 160, false);

		// 逐帧
		advanceStep((short) 0, offsets);

	}

	public final void applyAndDraw(Graphics graphics, int anim, int step, int x, int y, boolean flip, short[] slotCodes) {

		// 动态贴图
		if (slotCodes != null)
			for (int slot = 0; slot < count; ++slot)
				if (slotCodes[slot] >= 0) {
					// 高8位为替换序号，低8位为帧
					int altIndex = (slotCodes[slot] >> 8) & 0xff;
					// Example: 0x0203 selects slotAltIds[slot][1] with frame 3, and that choice
					// stays in activeIds for later draws.
					int frame = slotCodes[slot] & 0xff;

					// 序号为0时恢复原始部件
					if (altIndex == 0)
						activeIds[slot] = ids[slot];
					else
						activeIds[slot] = slotAltIds[slot][altIndex - 1];

					// 动态贴图
					int partId = activeIds[slot];
					parts[partId].shareFrom(parts[ids[slot]], frame);
				}

		drawFrame(graphics, anim, step, x, y, flip);
	}

	public final void drawFrame(Graphics graphics, int anim, int step, int x, int y, boolean flip) {
		// 当前帧
		int poseId = stepTable[stepStart[anim] + (step << 1)] & 0x3ff;

		// 切片数据
		for (int i = 0; i < frameSizes[poseId]; ++i) {
			int pieceIdx = frameStart[poseId] + i;

			int partIdx = (pieces[pieceIdx] >> 18) & 0x3ff;
			int dx = (pieces[pieceIdx] >> 9) & 0x1ff;
			int dy = pieces[pieceIdx] & 0x1ff;
			int orient = (pieces[pieceIdx] >> 28) & 7;

			// Sign-extends the 9-bit offset, so a raw 0x1FE becomes -2.
			if ((dx & 0x100) != 0)
				dx |= 0xfffffe00;
			if ((dy & 0x100) != 0)
				dy |= 0xfffffe00;

			int tileId = (values[partIdx] >> 16) & 0xffff;
			int tileFrame = values[partIdx] & 0xffff;

			int slot;
			// Stops at the first slot whose original id equals tileId; that slot's activeIds entry
			// picks the TileSet, so swaps made by applyAndDraw take effect here.
			for (slot = 0; slot < count && ids[slot] != tileId; slot++)
				;

			TileSet tile = parts[activeIds[slot]];

			if (tile == null)
				continue;

			// 翻转
			if (flip) {
				// Mirrors orientation codes: 0 and 4 swap, 2 and 5 swap, 1 becomes 6 and 3 becomes
				// 7, and 6 and 7 are left as they are.
				if (orient == 0)
					orient = 4;
				else if (orient == 4)
					orient = 0;
				else if (orient == 2)
					orient = 5;
				else if (orient == 5)
					orient = 2;
				else if (orient == 1)
					orient = 6;
				else if (orient == 3)
					orient = 7;

				// For orientations 6 and 7 the frame height is used as the mirrored width,
				// otherwise the frame width, so the piece is reflected about x.
				if (orient == 6 || orient == 7)
					dx = -dx - tile.getFrameHeight(tileFrame);
				else
					dx = -dx - tile.getFrameWidth(tileFrame);
			}

			// After a flip, a piece at dx 3 with width 10 lands at dx -13, so it spans -13 to -3
			// around x.
			tile.draw(graphics, tileFrame, x + dx, y + dy, Graphics.TOP | Graphics.LEFT, orient);
		}
	}

	// 复制当前状态
	public final short[] copyState() {
		// 首次使用时创建状态数据
		if (state == null)
			state = new short[count];

		// state is created on first use as count zeros; the caller gets a copy, so changing it
		// leaves state untouched.
		short[] result = new short[count];
		System.arraycopy(state, 0, result, 0, count);

		return result;
	}

	// 读取当前帧的姿态数据
	public final short[] readPose(byte partId, int anim, int step, short[] dstPose) {
		int poseId = stepTable[stepStart[anim] + (step << 1)] & 0x3ff;

		// The frame's first byte, read unsigned, selects four shorts of poseData: a byte of 0x83
		// gives offset 131*4 = 524, and dstPose needs at least four slots.
		int offset = (frameData[poseId << 1] & 0xff) << 2;
		System.arraycopy(poseData, offset, dstPose, 0, 4);

		return dstPose;
	}

	public final void advanceStep(short anim, short[] frame) {
		// frame[0] is the step and frame[1] the tick. With a duration of 3, the step advances on
		// every third call and wraps to 0 at stepLengths[anim]; durations of 0 or 1 advance on
		// every call.
		++frame[1];
		if (frame[1] < ((stepTable[stepStart[anim] + (frame[0] << 1)] >> 10) & 0x1f))
			;
		else {
			frame[1] = 0x0;
			++frame[0];
			if (frame[0] < stepLengths[anim])
				;
			else
				frame[0] = 0x0;
		}
	}

	/**
	 * Reads in a fixed order that must match the stream: slots, values, frames, pieces,
	 * animations, step table, poses, then five-byte key records.
	 */
	public static SpriteSet load(DataInputStream dis) throws IOException {
		// 组帧 ///
		SpriteSet sprite = new SpriteSet();

		// 帧元素
		sprite.count = dis.readShort();

		// 帧ID列表
		sprite.ids = new short[sprite.count];
		sprite.activeIds = new short[sprite.count];
		sprite.slotIds = new short[sprite.count][];
		sprite.slotAltIds = new short[sprite.count][];

		// 帧元素
		for (int i = 0; i < sprite.count; ++i) {
			sprite.ids[i] = dis.readShort();
			sprite.activeIds[i] = sprite.ids[i];
		}

		for (int i = 0; i < sprite.count; ++i) {
			short n1 = dis.readShort();
			sprite.slotIds[i] = new short[n1];
			for (int j = 0; j < n1; ++j)
				sprite.slotIds[i][j] = dis.readShort();
		}

		for (int i = 0; i < sprite.count; ++i) {
			byte n2 = dis.readByte();
			sprite.slotAltIds[i] = new short[n2];
			for (int j = 0; j < n2; ++j)
				sprite.slotAltIds[i][j] = dis.readShort();
		}

		// 帧值 ///
		sprite.valueCount = dis.readShort();
		sprite.values = new int[sprite.valueCount];
		for (int i = 0; i < sprite.valueCount; ++i)
			sprite.values[i] = dis.readInt();

		// 帧数据
		sprite.frameCount = dis.readShort();
		sprite.frameData = new byte[sprite.frameCount << 1];
		dis.read(sprite.frameData);
		sprite.frameSizes = new byte[sprite.frameCount];
		dis.read(sprite.frameSizes);
		sprite.frameStart = new short[sprite.frameCount + 1];
		for (int i = 0; i < sprite.frameStart.length; ++i)
			sprite.frameStart[i] = dis.readShort();

		// 绘制顺序
		sprite.pieceCount = dis.readShort();
		sprite.pieces = new int[sprite.pieceCount];
		for (int i = 0; i < sprite.pieceCount; ++i)
			sprite.pieces[i] = dis.readInt();

		// 逐帧动画 ///
		sprite.stepCount = dis.readShort();
		sprite.stepData = new byte[sprite.stepCount];
		dis.read(sprite.stepData);
		sprite.stepLengths = new byte[sprite.stepCount];
		dis.read(sprite.stepLengths);
		sprite.stepStart = new short[sprite.stepCount + 1];
		for (int i = 0; i < sprite.stepStart.length; ++i)
			sprite.stepStart[i] = dis.readShort();

		// 逐帧动画资源表 ///
		sprite.tableCount = dis.readShort();
		sprite.stepTable = new short[sprite.tableCount << 1];
		for (int i = 0; i < sprite.stepTable.length; ++i)
			sprite.stepTable[i] = dis.readShort();

		// 姿态数据 ///
		sprite.poseCount = dis.readShort();
		sprite.altPoseCount = dis.readShort();

		// 姿态数据
		sprite.poseData = new short[sprite.poseCount << 2];
		sprite.altPoseData = new short[sprite.altPoseCount << 2];

		for (int i = 0; i < sprite.poseData.length; ++i)
			sprite.poseData[i] = dis.readShort();

		for (int i = 0; i < sprite.altPoseData.length; ++i)
			sprite.altPoseData[i] = dis.readShort();

		// 动作
		sprite.keyCount = dis.readShort();
		sprite.keyData = new byte[sprite.keyCount * 5];
		dis.read(sprite.keyData);

		// 初始化状态
		sprite.copyState();

		return sprite;
	}

	public final void markUsed(long[] used) {
		for (int i = 0; i < ids.length; i++) {
			// Sets bit id%64 of used[id/64] for every original and alternative part id, so id 70
			// sets bit 6 of used[1]; used must be long enough for the largest id.
			used[ids[i] / 64] |= (1l << (ids[i] % 64));
			for (int j = 0; j < slotAltIds[i].length; j++)
				used[slotAltIds[i][j] / 64] |= (1l << (slotAltIds[i][j] % 64));
		}
	}

	public final void release() {
		// Only the frame, piece, step and pose arrays are dropped; slot ids, frameStart and
		// stepStart stay, so markUsed still works but drawFrame, readPose and advanceStep cannot.
		values = null;
		frameData = null;
		frameSizes = null;
		pieces = null;
		stepData = null;
		stepLengths = null;
		stepTable = null;
		poseData = null;
		altPoseData = null;
		keyData = null;
	}

}
