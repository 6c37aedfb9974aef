/*
 * Keeps a fixed pool of 127 effect sprites, each playing one action of a sprite set, and frees a
 * slot when its animation ends. initPool must run before allocate. allocate takes the first free
 * slot, resets its animation and records three position values for it. Each frame, submitAll
 * queues every in-use slot by index, and drawPooled draws that slot, advances its state in dirs
 * and releases it once draw reports it done. currentFrameSet is a shared scratch reference that
 * draw sets and clears.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 特效精灵
 * 
 */
public final class EffectSprite {

    /** 动画播放状态 */
    private short[] dirs = new short[2];
    /** 图片列表索引、动作索引 */
    private short picId = 0;
    private short actionId = 0;

    /** 是否要删除 */
    private boolean delete;

    /** 坐标是否要转化 */
    private boolean relative;

    private static SpriteSet currentFrameSet = null;

    private EffectSprite(final short picId, final short actionId, final int saved,
            final boolean relative) {

        // Every instance starts empty, and picId -1 makes draw report it done at once.
        this.loadSprite(((short) (-1)), ((short) (-1)), -1, false);
    }

    /**
     * 初始化特效
     * 
     * @param picId
     *            图片列表索引
     * @param actionId
     *            动作索引
     * @param saved
     *            未使用
     * @param relative
     *            坐标是否要转化
     */
    private void loadSprite(final short picId, final short actionId,
            final int saved, final boolean relative) {
        this.picId = picId;
        this.actionId = actionId;
        // Two zeros also read as finished, which is why draw checks isFinished only after
        // advanceStep has run.
        this.dirs[1] = this.dirs[0] = 0;
        this.delete = false;
        this.relative = relative;
    }

    /**
     * 画一帧
     * 
     * @param g
     *            画笔
     * @param x
     *            横坐标
     * @param y
     *            纵坐标
     * @param h
     *            高度偏移
     * @return 是否要删除
     */
    private boolean draw(final Graphics g, final int x,
            final int y, final int h, final short[] dir2,
            final boolean flag) {
        // 无图片时直接结束
        if (this.picId < 0) {
            // Returning true asks the caller to release the slot.
            return true;
        }
        // 画对象,需要时坐标转换为屏幕坐标
        try {
            EffectSprite.currentFrameSet = GameData.spriteSets[this.picId];
            int drawX = x;
            int drawY = y;
            // Relative positions are world coordinates, and subtracting the camera turns them into
            // screen coordinates. Pooled effects are loaded with false, so their values are drawn
            // as given.
            if (this.relative) {
                drawX -= Camera.getX();
                drawY -= Camera.getY();
            }
            // dirs[0] picks the frame, and the image is lifted by h.
            currentFrameSet.drawFrame(g, actionId, dir2[0], drawX, drawY
                    - h, flag);

        } catch (Exception e) {
            // The animation advances outside the try, so it still moves on after a failed draw. A
            // null sprite set leaves dirs unchanged, and zeros then read as finished, so the slot
            // is released.
            e.printStackTrace();
        }

        // 推进动画
        if ((EffectSprite.currentFrameSet = GameData.spriteSets[this.picId]) != null) {
            EffectSprite.currentFrameSet.advanceStep(
                    actionId, dirs);
            EffectSprite.currentFrameSet = null;
        }
        EffectSprite.currentFrameSet = null;
        // 删除特效
        if (isFinished()) {
            this.delete = true;
        }

        return this.delete;
    }

    public final boolean draw(final Graphics g, final int x,
            final int y, final int h, final boolean flag) {
        // Always draws with this effect's own dirs and a false flag.
        return draw(g, x, y, h, this.dirs, false);
    }

    /**
     * 动画播放完毕
     * 
     * @return 是否播放完毕
     */
    public final boolean isFinished() {
        return this.dirs[0] == 0 && this.dirs[1] == 0;
    }

    /** 特效池 */
    private static EffectSprite[] pool = new EffectSprite[127];

    /** 从池中取出特效的参数 */
    private static short[][] pooledParams = new short[127][3];

    /** 特效池是否占用 */
    private static byte[] inUse = new byte[127];

    /**
     * 初始化特效池
     */
    public static void initPool() {
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new EffectSprite(((short) (-1)), ((short) (-1)),
                    -1, false);
            inUse[i] = 0;
        }
    }

    /**
     * 从池中申请一个特效
     * 
     * @param picId
     *            图片列表索引
     * @param actionId
     *            未使用
     * @param dir1
     *            横坐标
     * @param x
     *            纵坐标
     * @param y
     *            高度偏移
     * @return 特效,池满时为null
     */
    public static EffectSprite allocate(final short picId,
            final short actionId, final short dir1, final short x,
            final short y, final int h, final boolean canAtk) {
        // First-fit scan that returns null when all 127 slots are taken. Only picId and the three
        // position values are kept, while action 1 and non-relative drawing are fixed.
        for (int i = 0; i < pool.length; i++) {
            if (inUse[i] == 0) {
                inUse[i] = 1;
                pool[i].loadSprite(picId, ((short) (1)), 0, false);
                // drawPooled passes these three values as x, y and height offset, in this order.
                pooledParams[i][0] = dir1;
                pooledParams[i][1] = x;
                pooledParams[i][2] = y;
                return pool[i];
            }
        }
        return null;
    }

    /**
     * 将所有特效 放到队列里去
     */
    public static void submitAll() {
        for (short i = 0; i < pool.length; i++) {
            // The null check covers calls made before initPool.
            if (inUse[i] == 1 && pool[i] != null) {
                // The slot index lets drawPooled find it again.
                RenderQueue.insertEntry(i,
                        RenderQueue.TYPE_EFFECT,
                        pooledParams[i][0], pooledParams[i][1],
                        pooledParams[i][2]);
            }
        }
    }

    /**
     * 画一个特效
     * 
     * @param g
     *            绘图
     * @param index
     *            特效索引
     */
    public static void drawPooled(final Graphics g, final int index) {
        // The index comes from the queue entry that submitAll made.
        if (index < 0 || index >= pool.length) {
            return;
        }
        // 合法性检查
        if (pool[index] == null) {
            return;
        }
        // 该特效已被释放
        if (inUse[index] == 0) {
            return;
        }

        // 特效播放结束
        if (pool[index].draw(g, pooledParams[index][0],
                pooledParams[index][1], pooledParams[index][2], false)) {
            // 释放当前特效
            releaseSelfInPool(index);
        }
    }

    /**
     * 释放自已在pool中
     * 
     * @param index
     *            id
     */
    private static void releaseSelfInPool(int index) {
        if (index < 0 || index >= pool.length) {
            return;
        }
        // 合法性检查
        if (pool[index] == null) {
            return;
        }
        if (inUse[index] == 0) {
            return;
        }
        // The sprite keeps its loaded state, and the next allocate of this slot reloads it.
        inUse[index] = 0;
    }
}
