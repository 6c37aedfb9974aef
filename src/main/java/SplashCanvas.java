/*
 * Runs a startup sequence on a full-screen canvas: a title screen with the game logo and a star
 * row, an optional sound prompt, a logo animation, and then a switch of the display to nextScreen.
 * The constructor reads app properties, loads images, prepares a music player, makes the canvas
 * current and starts a thread running run(). That thread steps through phases held in the static
 * flags firstShow, askingSound and animating. keyPressed ends the prompt, paint chooses what to
 * draw from the same flags and the static frame index, and hideNotify sets paused, which freezes
 * frame counting until a listed key clears it. Most of these flags are static, and the constructor
 * resets only a few of them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * 开场动画 canvas
 */
public final class SplashCanvas extends Canvas implements Runnable {

  /** 屏幕宽、高 */
  private static int screenWidth, screenHeight;

  /** midlet对象 */
  private MIDlet midlet;

  /** 动画结束后显示的界面 */
  private Displayable nextScreen;

  /** 是否允许播放语音 */
  private static boolean soundEnabled = false;

  /** 开场动画播放标志 */
  private static boolean animating = false;

  /** 是否处于首屏显示阶段 */
  private static boolean firstShow = true;

  /** 按语音播放选择界面 */
  private static boolean askingSound;

  /** 大屏标志 */
  private static boolean largeScreen;

  /** 星级数量,以及音乐选择 */
  private int starCount, soundType = 0;

  /** 音乐播放器 */
  private static Player player;

  /** 背景图片 */
  private Image bgImage;
  /** 小屏logo图片 */
  private Image smallLogoImage;
  /** logo图片 */
  private Image[] logoImages;
  /** 游戏logo图片 */
  private Image gameLogoImage;
  /** 声音选择图片 */
  private Image soundAskImage;
  /** 星级图片 */
  private Image starImage;
  /** 51logo */
  private Image logo51Image;
  /** 52logo */
  private Image logo52Image;

  /** 各控件坐标 */
  private int starsX, starsY, starGap, logoOffsetY, sparkOffsetY;

  /** 3个logo的横坐标 */
  private int[] logoX = { 35, 88, 140 };

  /** logo上下漂浮数组 */
  private int[] logoFloat = { 16, 14, 5, 1, -3, -2, 2 };

  /** 闪光帧标记数组 */
  private int[] sparkFloat;
  /** 是否显示星级 */
  private static boolean showStars = true;
  /** 动画是否已开始 */
  private static boolean animationStarted = false;
  /** 是否处于暂停状态 */
  private static boolean paused = false;
  /** 渲染线程 */
  private volatile Thread renderThread;
  /** 上次绘制毫秒 */
  private long lastFrameTime = 0L;
  /** 错误信息 */
  private static String errorMessage;
  /** 绘图帧帧延迟 */
  private static int frameDelay = 40;
  /** 音乐播放当前位置 */
  private static long mediaTime = 0L;
  /** 开场动画当前帧 */
  private static int frame = 0;

  /**
   * 初始化
   * 
   * @param midlet midlet对象
   * @param nextScreen 动画结束后显示的界面
   * @param askSound 是否询问声音
   */
  public SplashCanvas(final MIDlet midlet, final Displayable nextScreen,
      final int xmax, final int ymax, boolean askSound) {
    /** 上下漂浮数组 */
    int[] floatOffsets = { 16, 12, 2, -8, -12 };
    // These values act as tags as well as offsets. Where a frame entry's image index is 5, paint
    // compares its offset with sparkFloat[0], [1] and [2] to choose logo51Image, logoImages[5] or
    // logo52Image. sparkFloat[3], which is 0, matches none of them, so that slot draws nothing in
    // that frame.
    this.sparkFloat = new int[] { 18, 15, -2, 0 };
    // Each row holds an image index at [2i] and an offset at [2i+1] for logo slots 0 to 2, then a
    // delay in milliseconds at [6]. Index -1 leaves the slot empty, 3 and 4 move the image to
    // another column, and 5 selects spark drawing. Row 0, for example, draws logoImages[2] in all
    // three columns with offset 2 and holds it for 500 ms.
    this.frames = new int[][] {
        { 2, this.logoFloat[6], 0, this.logoFloat[6], 1, this.logoFloat[6], 500 },
        { 2, this.logoFloat[2], 0, this.logoFloat[2], 1, this.logoFloat[2], frameDelay },
        { 2, this.logoFloat[1], 0, this.logoFloat[1], 1, this.logoFloat[1], frameDelay },
        { 2, this.logoFloat[0], 0, this.logoFloat[0], 1, this.logoFloat[0], frameDelay, 2 },
        { -1, this.sparkFloat[0], -1, this.sparkFloat[0], -1, this.sparkFloat[0], frameDelay },
        { -1, this.sparkFloat[0], 5, this.sparkFloat[0], -1, this.sparkFloat[0], frameDelay },
        { -1, this.sparkFloat[0], 5, this.sparkFloat[1], -1, this.sparkFloat[0], frameDelay },
        { -1, this.sparkFloat[0], 5, this.sparkFloat[2], -1, this.sparkFloat[0], frameDelay },
        { -1, this.sparkFloat[0], 5, this.sparkFloat[3], -1, this.sparkFloat[0], frameDelay },
        { -1, this.sparkFloat[0], 5, this.sparkFloat[0], -1, this.sparkFloat[0], frameDelay },
        { -1, this.sparkFloat[0], 5, this.sparkFloat[1], 5, this.sparkFloat[0], frameDelay, 1 },
        { -1, this.sparkFloat[0], 5, this.sparkFloat[2], 5, this.sparkFloat[1], frameDelay },
        { 5, this.sparkFloat[0], 5, this.sparkFloat[3], 5, this.sparkFloat[2], frameDelay },
        { 5, this.sparkFloat[1], 5, this.sparkFloat[0], 5, this.sparkFloat[3], frameDelay },
        { 5, this.sparkFloat[2], 5, this.sparkFloat[1], 5, this.sparkFloat[0], frameDelay },
        { 5, this.sparkFloat[3], 5, this.sparkFloat[2], 5, this.sparkFloat[1], frameDelay },
        { 5, this.sparkFloat[0], 5, this.sparkFloat[3], 5, this.sparkFloat[2], frameDelay },
        { 5, this.sparkFloat[1], 5, this.sparkFloat[0], 5, this.sparkFloat[3], frameDelay },
        { 5, this.sparkFloat[2], 2, this.logoFloat[0], 5, this.sparkFloat[0], frameDelay },
        { 5, this.sparkFloat[3], 2, this.logoFloat[1], 5, this.sparkFloat[1], frameDelay },
        { 5, this.sparkFloat[0], 2, this.logoFloat[2], 5, this.sparkFloat[2], frameDelay },
        { 5, this.sparkFloat[1], 2, this.logoFloat[3], 5, this.sparkFloat[3], frameDelay },
        { 5, this.sparkFloat[2], 2, this.logoFloat[4], 5, this.sparkFloat[0], frameDelay },
        { 5, this.sparkFloat[3], 2, this.logoFloat[5], 5, this.sparkFloat[1], frameDelay },
        { 3, this.logoFloat[0], 2, this.logoFloat[6], 5, this.sparkFloat[2], frameDelay },
        { 3, this.logoFloat[1], 2, this.logoFloat[6], 5, this.sparkFloat[3], frameDelay },
        { 3, this.logoFloat[2], 2, this.logoFloat[6], 5, this.sparkFloat[0], frameDelay },
        { 3, this.logoFloat[3], 2, this.logoFloat[6], 5, this.sparkFloat[1], frameDelay },
        { 3, this.logoFloat[4], 2, this.logoFloat[6], 5, this.sparkFloat[2], frameDelay },
        { 3, this.logoFloat[5], 2, this.logoFloat[6], 5, this.sparkFloat[3], frameDelay },
        { 4, this.logoFloat[0], 2, this.logoFloat[6], 3, this.logoFloat[6], frameDelay },
        { 4, this.logoFloat[1], 2, this.logoFloat[6], 3, this.logoFloat[6], frameDelay },
        { 4, this.logoFloat[2], 2, this.logoFloat[6], 3, this.logoFloat[6], frameDelay },
        { 4, this.logoFloat[6], 2, this.logoFloat[6], 3, this.logoFloat[6], 1000 } };
    // Raised while the splash is shown. run's finally lowers it after switching the display, which
    // happens only when nextScreen isn't null.
    GameData.screenSwitching = true;
    this.setFullScreenMode(true);
    this.midlet = midlet;
    this.nextScreen = nextScreen;
    SplashCanvas.askingSound = askSound;
    final String str = midlet.getAppProperty("gplus-star");
    // A missing property leaves starCount at 0, which hides the stars. Text that isn't a number
    // makes parseInt throw out of the constructor.
    this.starCount = (str == null) ? this.starCount : Integer.parseInt(str.trim());
    if (this.starCount == 0) {
      SplashCanvas.showStars = false;
    }
    final String str2 = midlet.getAppProperty("gplus-sound");
    // The values 0, 1 and 2 pick the MIDI, WAV or MP3 resource below; any other value creates no
    // player.
    this.soundType = (str2 == null) ? this.soundType : Integer.parseInt(str2.trim());
    // 加载图片,根据flag分别使用大小不同的图片
    SplashCanvas.screenWidth = 240;
    SplashCanvas.screenHeight = 320;
    // Width is fixed at 240, so the 203 threshold always sets largeScreen. That selects the
    // six-image animation and the 320-high layout in loadImages.
    if (SplashCanvas.screenWidth > 203) {
      SplashCanvas.largeScreen = true;
    }

    // Must come after the size and largeScreen settings, because loadImages sizes logoImages and
    // picks the layout from them.
    this.loadImages();

    // Music is prepared only for a prompt on a large screen. Realizing and prefetching here means
    // resumeSound finds the player prefetched and can start it directly.
    if (SplashCanvas.askingSound && SplashCanvas.largeScreen) {
      try {
        switch (this.soundType) {
          case 0:
            // 播放midi文件
            player = Manager
                .createPlayer(this.midlet.getClass()
                    .getResourceAsStream("/gplus/sound1.mid"),
                    "audio/midi");
            break;
          case 1:
            // 播放WAV文件
            player = Manager
                .createPlayer(this.midlet.getClass()
                    .getResourceAsStream("/gplus/sound1.wav"),
                    "audio/x-wav");
            break;
          case 2:
            // 播放MP3文件
            player = Manager
                .createPlayer(this.midlet.getClass()
                    .getResourceAsStream("/gplus/sound1.mp3"),
                    "audio/mpeg");
            break;
        }
        player.realize();
        player.prefetch();
      } catch (Exception e) {
        // 不播放音乐
      }
    }
    Display.getDisplay(this.midlet).setCurrent(this);

    // 启动渲染线程
    this.renderThread = new Thread(this);

    /** 刷新线程 */
    this.renderThread.start();
  }

  /**
   * 触屏按下事件
   * 
   * @param x
   *            横坐标
   * @param y
   *            纵坐标
   */
  public final void pointerPressed(final int x, final int y) {
  }

  /**
   * 触屏抬起事件
   * 
   * @param x
   *            横坐标
   * @param y
   *            纵坐标
   */
  protected final void pointerReleased(final int x, final int y) {
    KeyState.reset();
  }

  /**
   * 点下按键事件
   * 
   * @param keyCode
   *            按键码
   */
  public final void keyPressed(final int keyCode) {
    // 暂停时按键继续
    if (SplashCanvas.paused) {
      // Only these codes resume, and resumeSound continues from the mediaTime saved by hideNotify.
      // Every other key is swallowed while paused.
      if (keyCode == -5 || keyCode == -20 || keyCode == 20 || keyCode == 53) {
        resumeSound();
        SplashCanvas.paused = false;
      }
      return;
    }

    // Either choice clears askingSound, which releases run from its 200 ms wait, and sets
    // animating so the animation plays next. Other keys keep the prompt up.
    if (SplashCanvas.askingSound) {
      // 进入声音按钮
      if (keyCode == -6 || keyCode == -5 || keyCode == -21 || keyCode == 53
          || keyCode == 21) { // 声音开启
        // soundEnabled follows largeScreen, so on a small screen no music plays even when sound is
        // chosen.
        SplashCanvas.soundEnabled = SplashCanvas.largeScreen;
        SplashCanvas.animating = true;
        SplashCanvas.askingSound = false;
        SoundPlayer.enable();
        KeyState.reset();
      } else if (keyCode == -7 || keyCode == -22 || keyCode == 22) { // 声音关闭
        SplashCanvas.soundEnabled = !SplashCanvas.largeScreen;
        SplashCanvas.animating = true;
        SplashCanvas.askingSound = false;
        SoundPlayer.disable();
        KeyState.reset();
      }
    }
  }

  /**
   * 当程序进入后台的时候，停止声音
   */
  public final void hideNotify() {
    // A second call while already paused returns here, so the saved position isn't overwritten.
    if (SplashCanvas.paused) {
      return;
    }

    if (SplashCanvas.soundEnabled && largeScreen) {
      try {
        if (player != null) {
          if (mediaTime > 0) {
            mediaTime = 0;
          }
          // The position is saved for resumeSound, which seeks back to it. showNotify does
          // nothing, so playback resumes only through the resume keys.
          mediaTime = player.getMediaTime();
          player.stop();
        }
      } catch (Exception e) {
        // pass
      }
    }

    // Set even when there is no music, so run stops advancing frames and paint shows the resume
    // message.
    SplashCanvas.paused = true;
  }

  /**
   * 程序从后台恢复时调用,此处不做处理
   */
  public final void showNotify() {
  }

  /**
   * 绘图函数
   * 
   * @param g
   *            画笔
   */
  public final void paint(final Graphics g) {
    // 暂停
    if (SplashCanvas.paused) {
      g.setColor(0x000000);
      g.fillRect(0, 0, SplashCanvas.screenWidth, SplashCanvas.screenHeight);
      g.setColor(0xffffff);
      g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
          Font.SIZE_MEDIUM));
      g
          .drawString("按5键或中间键继续", SplashCanvas.screenWidth / 2,
              SplashCanvas.screenHeight / 2, Graphics.TOP
                  | Graphics.HCENTER);
      return;
    }

    g.setColor(0xff0000);
    int[] iw = { -1, 10, 20, 220, 250 };
    if (errorMessage != null) {
      // 出错
      GameMenu.drawWrappedText(g, errorMessage, 20, iw, 20);
    }
    // The animation, or the final black screen, comes only after both the title phase and the
    // prompt are over; otherwise the title screen below is drawn.
    if (!firstShow && !askingSound) {
      if (animating) {
        g.setColor(0);
        g.fillRect(0, 0, SplashCanvas.screenWidth, SplashCanvas.screenHeight);
        if (largeScreen) {
          // 绘制flash logo
          g.drawImage(this.bgImage, SplashCanvas.screenWidth / 2, SplashCanvas.screenHeight / 2, Graphics.VCENTER
              | Graphics.HCENTER);
          for (int i = 0; i < 3; i++) {
            // i << 1 selects slot i's pair: [0] and [1] for slot 0, [2] and [3] for slot 1, [4]
            // and [5] for slot 2.
            if (this.frames[SplashCanvas.frame][i << 1] == -1) {
              continue;
            }
            // Images 3 and 4 are moved to the outer columns. In a row {4, ..., 2, ..., 3, ...},
            // slot 0 draws logoImages[4] at logoX[2] and slot 2 draws logoImages[3] at logoX[0].
            int frameX = this.logoX[i];
            // 文字效果
            if (this.frames[SplashCanvas.frame][i << 1] == 3) {
              frameX = this.logoX[0];
            } else if (this.frames[SplashCanvas.frame][i << 1] == 4) {
              frameX = this.logoX[2];
            }

            // 星闪光
            if (this.frames[SplashCanvas.frame][i << 1] == 5) {
              // Shifts the spark images one pixel left in slots 1 and 2.
              int[] sparkDx = { 0, -1, -1 };
              if (this.frames[SplashCanvas.frame][(i << 1) + 1] == this.sparkFloat[0]) {
                g.drawImage(this.logo51Image,
                    frameX + sparkDx[i], 73 + this.sparkOffsetY, Graphics.TOP
                        | Graphics.HCENTER);
              } else if (this.frames[SplashCanvas.frame][(i << 1) + 1] == this.sparkFloat[1]) {
                g.drawImage(logoImages[this.frames[SplashCanvas.frame][i << 1]],
                    frameX, 100 + this.logoOffsetY, Graphics.VCENTER
                        | Graphics.HCENTER);
              } else if (this.frames[SplashCanvas.frame][(i << 1) + 1] == this.sparkFloat[2]) {
                g.drawImage(this.logo52Image,
                    frameX + sparkDx[i], 72 + this.sparkOffsetY, Graphics.TOP
                        | Graphics.HCENTER);

              }

            } else {
              // Regular logos are centred at their offset plus 100 plus logoOffsetY. On the
              // 320-high layout, with logoOffsetY 58, an offset of 16 puts the centre at y 174.
              g.drawImage(logoImages[this.frames[SplashCanvas.frame][i << 1]],
                  frameX, this.frames[SplashCanvas.frame][(i << 1) + 1] + 100 + this.logoOffsetY, Graphics.VCENTER
                      | Graphics.HCENTER);
            }

          }
          return;
        }

        // Shift binds looser than minus, so each coordinate is (screen size minus image size) / 2,
        // which centres logoImages[frame].
        g.drawImage(logoImages[SplashCanvas.frame], SplashCanvas.screenWidth - logoImages[SplashCanvas.frame].getWidth() >> 1, SplashCanvas.screenHeight
            - logoImages[SplashCanvas.frame].getHeight() >> 1, Graphics.TOP
            | Graphics.LEFT);
        return;
      }
      // After the animation ends, the screen stays black until run switches the display.
      g.setColor(0);
      g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
      return;
    }

    // 游戏logo、星级及声音选择
    g.setColor(0);
    g.fillRect(0, 0, SplashCanvas.screenWidth, SplashCanvas.screenHeight);
    // (screenHeight / 2 - height) >> 1 centres the logo in the top half; at 320 high it sits at
    // (160 - h) / 2.
    g.drawImage(this.gameLogoImage, SplashCanvas.screenWidth - this.gameLogoImage.getWidth() >> 1,
        SplashCanvas.screenHeight / 2 - this.gameLogoImage.getHeight() >> 1, Graphics.TOP
            | Graphics.LEFT);
    if (showStars) {
      g.drawImage(largeScreen ? logoImages[2] : smallLogoImage, this.starsX, this.starsY, Graphics.TOP
          | Graphics.LEFT);
      int starY = this.starsY + ((largeScreen ? logoImages[2].getHeight() : smallLogoImage.getHeight())
          - this.starImage.getHeight() >> 1);
      for (int i = 0; i < 5; i++) {
        // Each star step is starGap plus half of starImage's width, because only half of the image
        // is shown for each star.
        int starX = (largeScreen ? logoImages[2].getWidth() : smallLogoImage.getWidth()) + this.starsX
            + this.starGap + i * (this.starGap + (this.starImage.getWidth() >> 1));
        // 超出星级数量的星显示图片右半部分
        int srcOffset = i >= this.starCount ? this.starImage.getWidth() >> 1 : 0;
        // starImage holds two star pictures side by side. Stars below starCount show the left
        // half; the others shift the image left by half its width under the clip, so the right
        // half shows. With starCount 3, stars 0 to 2 show the left half and stars 3 and 4 the
        // right half.
        g.setClip(starX, starY, this.starImage.getWidth() >> 1, this.starImage.getHeight());
        g.drawImage(this.starImage, starX - srcOffset, starY, Graphics.TOP
            | Graphics.LEFT);
        g.setClip(0, 0, SplashCanvas.screenWidth, SplashCanvas.screenHeight);
      }
    } else {
      g.drawImage(largeScreen ? logoImages[2] : smallLogoImage, SplashCanvas.screenWidth / 2, this.starsY,
          Graphics.TOP | Graphics.HCENTER);
    }
    if (askingSound) {
      g.drawImage(this.soundAskImage, 0, SplashCanvas.screenHeight - this.soundAskImage.getHeight(),
          Graphics.TOP | Graphics.LEFT);
      // Returning here keeps animating false while the prompt is up.
      return;
    }
    // Reached only during the title phase when there is no prompt, so the animation is already
    // armed when run leaves its title loop.
    animating = true;
  }

  /**
   * stop停止所有线程
   */
  private synchronized void stopThread() {
    // Only drops the reference. Nothing in run checks renderThread, so the loop ends through its
    // own flags.
    if (this.renderThread != null) {
      this.renderThread = null;
    }
  }

  /**
   * 渲染线程,大屏与小屏使用不同的帧速度
   */
  public final void run() {
    try {
      /**
       * 首屏显示次数
       */
      int shownCount = 0;
      // The title screen stays up for three 500 ms rounds that weren't paused, about 1.5 seconds.
      while (SplashCanvas.firstShow) {
        this.repaintScreen(-1);
        Thread.sleep(500L);
        if (!SplashCanvas.paused) {
          shownCount++;
        }
        if (shownCount >= 3) {
          SplashCanvas.firstShow = false;
        }
      }

      // Holds here, repainting every 200 ms, until keyPressed clears askingSound.
      while (SplashCanvas.askingSound) {
        this.repaintScreen(-1);
        Thread.sleep(200L);
      }

      // If animating is still false here, the break below ends the loop at once and the display
      // switches without an animation.
      while (true) {
        if (SplashCanvas.animating) {
          // 播放动画
          if (!SplashCanvas.animationStarted) {
            SplashCanvas.animationStarted = true;
          }
          if (SplashCanvas.largeScreen) {
            if (SplashCanvas.frame == 0 && !SplashCanvas.paused) {
              // Music starts with the first animation frame; after a pause the resume key
              // continues it from the saved mediaTime.
              resumeSound();
            }
            repaintScreen(-1);
            // Each row stays up for its own delay. frame advances only when not paused, so a
            // paused row is painted again.
            final int delay = this.frames[SplashCanvas.frame][6];

            Thread.sleep(delay);

            if (!SplashCanvas.paused) {
              SplashCanvas.frame++;
            }

            // Tops up the time since the previous frame to frameDelay. Every row delay is at least
            // frameDelay, so this adds time only when the clock reports a shorter span than the
            // sleep.
            if (this.lastFrameTime != 0) {
              long now = System.currentTimeMillis();
              long duration = now - this.lastFrameTime;
              if (duration < frameDelay) {
                Thread.sleep(frameDelay - duration);
              }
            }

            this.lastFrameTime = System.currentTimeMillis();
            // After the last of the 34 rows, clearing animating makes the loop below break.
            if (SplashCanvas.frame >= this.frames.length) {
              SplashCanvas.animating = false;
            }
          } else {
            // Small screens show each of the three logo images for one second.
            repaintScreen(-1);
            Thread.sleep(1000L);
            if (!SplashCanvas.paused) {
              SplashCanvas.frame++;
            }
            if (SplashCanvas.frame >= this.logoImages.length) {
              SplashCanvas.animating = false;
            }
          }
        }

        // 动画结束
        if (!animating) {
          break;
        }
      }
    } catch (Exception e) {
      // The message is left for paint, and finally still moves on to nextScreen.
      errorMessage = e.getMessage();
    } finally {
      this.stopThread();
      GameData.splashRunning = false;
      if (this.nextScreen != null) {
        // 切换到下一界面
        GameData.screenSwitching = true;
        Display.getDisplay(midlet).setCurrent(nextScreen);
        GameData.screenSwitching = false;
        // Images are freed only after the display has moved on, because paint reads them.
        this.releaseResources();
      }
    }
  }

  /**
   * 加载图片
   */
  private void loadImages() {
    try {
      this.starImage = Image.createImage("/gplus/star.png");
      this.gameLogoImage = Image.createImage("/gplus/gameLogo.png");
      this.soundAskImage = Image.createImage("/gplus/soundAsk.png");

      // Large screens load logo0 to logo5 and small ones logo0 to logo2; these indexes match the
      // frames table and frame.
      this.logoImages = new Image[SplashCanvas.largeScreen ? 6 : 3];
      for (int i = 0; i < this.logoImages.length; i++) {
        this.logoImages[i] = Image.createImage("/gplus/logo" + i + ".png");
      }

      if (SplashCanvas.largeScreen) {
        this.bgImage = Image.createImage("/gplus/bg.png");
        this.logo51Image = Image.createImage("/gplus/logo51.png");
        this.logo52Image = Image.createImage("/gplus/logo52.png");

        // Column positions and vertical offsets depend on the height. The 208 case changes the
        // columns only when the width is also 208, and with the height fixed at 320 the 320 case
        // applies.
        switch (SplashCanvas.screenHeight) {
          case 208:
            if (SplashCanvas.screenWidth == 208) {
              this.logoX = new int[] { 51, 102, 154 };
            }
            break;
          case 320:
            this.logoX = new int[] { 49, 120, 192 };
            this.logoOffsetY = 58;
            this.sparkOffsetY = 38;
            break;
        }
      } else {
        // Small screens use this image as the star label in place of logoImages[2].
        this.smallLogoImage = Image.createImage("/gplus/logoo.png");
      }

      // The row is centred with the gap paint() draws it with. logoImages[2] must exist on both
      // screen sizes.
      this.starGap = 2;
      // Example: with a 20-pixel-wide starImage and a 60-pixel-wide logoImages[2], (240 - 5 * 12 -
      // 60 - 2) >> 1 gives a starsX of 59.
      this.starsX = (SplashCanvas.screenWidth - 5 *
          (this.starGap + this.starImage.getWidth() / 2) -
          this.logoImages[2].getWidth() - this.starGap) >> 1;
      this.starsY = SplashCanvas.screenHeight >> 1;

    } catch (Exception e) {
      // 忽略异常
    }

  }

  /**
   * 播放声音
   */
  private static void resumeSound() {
    // Music plays only when sound was chosen on a large screen.
    if (!SplashCanvas.soundEnabled || !SplashCanvas.largeScreen) {
      return;
    }

    try {
      if (player != null) {
        VolumeControl vc;
        if ((vc = (VolumeControl) player
            .getControl("VolumeControl")) != null) {
          vc.setLevel(100);
        }

        // 让声音继续从停止的地方播放
        if (mediaTime > 0) {
          // Restores the position saved by hideNotify. With mediaTime 0, playback continues from
          // the player's current position.
          player.setMediaTime(mediaTime);
        }

        // Brings the player to the prefetched state before start. A started player returns at once
        // so it isn't restarted, and the other states go straight to start.
        final int playerState = player.getState();
        switch (playerState) {
          case Player.UNREALIZED:
            player.realize();
            player.prefetch();
            break;
          case Player.REALIZED:
            player.prefetch();
            break;
          case Player.STARTED:
            return;
        }
        player.start();
        Thread.yield();
      }
    } catch (Exception e) {
      // 忽略一切异常
    }
  }

  /**
   * 释放资源
   */
  private void releaseResources() {
    this.gameLogoImage = null;

    this.soundAskImage = null;

    this.starImage = null;

    this.bgImage = null;

    for (int i = 0; i < this.logoImages.length; i++) {
      this.logoImages[i] = null;
    }
    this.logoImages = null;
    this.logo51Image = null;
    this.logo52Image = null;
    this.smallLogoImage = null;

    // Stop and close release the player; if either one throws, player stays set.
    if (player != null) {
      try {
        player.stop();
        player.close();
        player = null;
      } catch (Exception e) {
        // 不释放了
      }
    }
  }

  /** 动画帧表:每帧三组(图片索引,偏移)及帧延迟 */
  private int[][] frames;

  /**
   * 重绘
   * 
   * @param mycolor
   *            未使用
   */
  private void repaintScreen(final int mycolor) {
    // serviceRepaints makes paint finish before run goes on to sleep, so each frame stays on
    // screen for its full delay.
    this.repaint(0, 0, SplashCanvas.screenWidth, SplashCanvas.screenHeight);
    this.serviceRepaints();
  }

  /** 更多游戏图片 */
  private static Image moreGameImage;

  /**
   * Fills a 240 by 320 area with black and centres moreGame.png at 120, 160, loading the image on
   * the first call. A failed load leaves moreGameImage null, so the next call tries again.
   */
  public static void drawMoreGame(Graphics g, int w, int h) {
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    if (moreGameImage == null) {
      try {
        moreGameImage = Image.createImage("/gplus/moreGame.png");
      } catch (Exception e) {
      }
    }
    g.drawImage(moreGameImage, 240 >> 1, 320 >> 1, Graphics.HCENTER | Graphics.VCENTER);
  }

  public static void openMoreGames(boolean flag) {
    // exit true makes the thread call GameData.finish and KeyState.reset even when the request
    // fails.
    UrlOpenerThread opener = new UrlOpenerThread(true);
    opener.start();
  }
}
