/*
 * Builds four sprite actors from one stage actor's stats, ticks them each frame and hands their
 * positions to the render queue. loadStage must run first, since it fills actors and savedValues,
 * the per-actor starting states read from stats 15 to 18. pause forces every actor into state 4,
 * and updateAll counts pauseTicks down and puts the saved states back when it reaches zero.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 所有角色管理类
 * 
 */
public final class ActorManager {

    /** 角色数组 */
    public static SpriteActor[] actors = new SpriteActor[4];
    /**
     * Must be set before loadStage, which reads the stage actor by this id.
     */
    public static short stageId;

    private static Actor stage;

    /** 从关卡数据读取的角色初始状态 */
    private static short[] savedValues = new short[4];

    /** 暂停剩余帧数 */
    private static int pauseTicks;

    /**
     * 加载角色
     */
    public static void loadStage() {
        stage = GameData.getActor(stageId);
        // stage.stats needs at least 19 entries, because savedValues[i] comes from stats[15 + i].
        for (int i = 0; i < savedValues.length; i++) {
            savedValues[i] = stage.stats[i + 15];
        }
        for (int i = 0; i < savedValues.length; i++) {
            actors[i] = new SpriteActor();
            actors[i].kind = i;
            // Each actor gets its own copy of the stage stats, so changing one actor's stats
            // leaves the stage and the other actors untouched.
            short[] stats = new short[stage.stats.length];
            System.arraycopy(stage.stats, 0, stats, 0,
                    stage.stats.length);
            actors[i].setStats(stats);
            // 设置角色的初始状态
            actors[i].setState((int) savedValues[i]);
            actors[i].configure(
                    StageState.columnX[i],
                    GameData.stageMode);
        }
    }

    /**
     * 全部角色逻辑行为
     */
    public static void updateAll() {
        // Example: after pause(3), three calls take pauseTicks from 3 to 2, 1 and 0, and the third
        // call restores the states; actors keep ticking while paused.
        if (pauseTicks > 0) {
            pauseTicks--;
            if (pauseTicks <= 0) {
                pauseTicks = 0;
                // 恢复角色的状态
                for (int i = 0; i < savedValues.length; i++) {
                    actors[i].setState((int) savedValues[i]);
                }
            }
        }
        int size = actors.length;
        for (int i = 0; i < size; i++) {

            actors[i].tick();
        }
    }

    /**
     * 将所有角色放到队列中去
     */
    public static void sendAll() {
        for (int i = 0; i < actors.length; i++) {
            // A target entry; stats[8], stats[9] and stats[4] are passed as the position
            // values.
            RenderQueue.insertEntry((short) i, RenderQueue.TYPE_TARGET,
                    actors[i].stats[8], actors[i].stats[9],
                    actors[i].stats[4]);
        }
    }

    /**
     * 所有角色进入暂停状态
     * 
     * @param ticks
     *            暂停帧数
     */
    public static void pause(final int ticks) {
        for (int i = 0; i < savedValues.length; i++) {
            actors[i].setState(4);
        }
        // With ticks of zero or less, updateAll never restores the states, so the actors stay in
        // state 4 until something else sets them.
        pauseTicks = ticks;
    }

    /**
     * index is the actor slot that sendAll put into the queue entry.
     */
    public static void drawActor(final Graphics g, final int index) {
        actors[index].paintSprite(g, actors[index].stats[8],
                actors[index].stats[9]);
    }
}
