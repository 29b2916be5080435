/*
 * Sets up the shared Assets menu for three games, with tile-size dependent margins, arrow cells,
 * fonts, a background image and a theme sound. Game ids 0, 1 and 2 map to BlastScreen, GameScreen2
 * and MazeGame in createScreen, and to hoodie, jewel and ghost sprites in createTaggedLine. The
 * tagged-line builders load their frames lazily, taking them from suspendedScreen when one exists
 * or else cutting them from a sprite sheet; closePages drops them so they reload. beginItemList
 * and addItem share itemOffset and itemList to lay sprites out in a centred row. Game size, HUD
 * height, names and default score values are also picked per game id.
 */
import javax.microedition.lcdui.Image;

public class a extends Assets {
  private static int arrowWidth;
  private static int arrowHeight;
  private BitmapFont font;
  private Animation menuBackground;
  private Screen menuBackgroundSprite;
  private Animation[] hoodieFrames;
  private Animation bombsterFrame;
  private Animation jewelFrames;
  private Animation bombFrame;
  private Animation missileFrame;
  private Animation plusFrameA;
  private Animation plusFrameB;
  private Animation[] fluffleFrames;
  private Animation ghostFrame;
  private Animation blockerFrame;
  private Animation scaredGhostFrame;
  private Animation scaredBlockerFrame;
  private Animation powerUpFrame;
  private Animation dotFrame;
  private int itemOffset;
  private Container itemList;

  public a() {
    super(GameCanvas.getMIDlet(), -1, -1);
    visibleOptions = 3;
    hasAbout = true;
    soundVolume = 100;
    optionGap = 2;
    imageDigits = false;
    optionTints = new int[] {59, 67, 32};
    moreGamesEnabled = true;
    keyHints = false;
    ImageBackground.enabled = true;
    // tileSize is read right after the Assets constructor; any value outside the six cases leaves
    // the margins, arrow size and button offsets at their current values.
    switch(tileSize) {
    case 8:
      optionMargin = 1;
      arrowWidth = 9;
      arrowHeight = 9;
      buttonOffsetY = 6;
      buttonOffsetX = -1;
      break;
    case 12:
      optionMargin = 3;
      arrowWidth = 13;
      arrowHeight = 13;
      buttonOffsetY = 9;
      buttonOffsetX = -3;
      break;
    case 18:
      optionMargin = 5;
      arrowWidth = 17;
      arrowHeight = 17;
      buttonOffsetY = 15;
      buttonOffsetX = -5;
      break;
    case 24:
      optionMargin = 6;
      arrowWidth = 21;
      arrowHeight = 21;
      buttonOffsetY = 20;
      buttonOffsetX = -6;
      break;
    case 36:
      optionMargin = 10;
      arrowWidth = 34;
      arrowHeight = 34;
      buttonOffsetY = 30;
      buttonOffsetX = 0;
      break;
    case 48:
      optionMargin = 12;
      arrowWidth = 42;
      arrowHeight = 42;
      buttonOffsetY = 50;
      buttonOffsetX = 0;
    }

    manager.setVolume(soundVolume);
    splashFile2 = "splash_2.jpg";
    // The font is loaded here so getRenderer normally returns it without loading.
    loadFont();
    System.out.println(new StringBuffer().append("ONCE is ").append(Container.once).toString());
  }

  private final void loadFont() {
    if(font == null) {
      try {
        String path = "";
        if(path.equals("")) {
          // Tile sizes 8 through 36 each pick their own font file; any other size, 48 included,
          // uses the default file.
          switch(tileSize) {
          case 8:
            path = "/ErnestReg10pxCaps.gfnt";
            break;
          case 12:
            path = "/04b038px.gfnt";
            break;
          case 18:
            path = "/TeachersPetBold8px.gfnt";
            break;
          case 24:
            path = "/MaxxiBold20px.gfnt";
            break;
          case 36:
            path = "/Gothic821_22px.gfnt";
            break;
          default:
            path = "/Gothic821_32px.gfnt";
          }

          font = new BitmapFont(path);
        } else {
          font = new BitmapFont("");
        }
      } catch(Exception exception) {
        exception.printStackTrace();
      }

    }
  }

  public final void initGame() {
    super.initGame();
  }

  public final void closePages() {
    super.closePages();
    // Clearing these caches makes the next tagged line reload its frames, from the suspended
    // screen if one exists or else from the sheet.
    jewelFrames = null;
    bombFrame = null;
    missileFrame = null;
    plusFrameA = null;
    plusFrameB = null;
    hoodieFrames = null;
    bombsterFrame = null;
    fluffleFrames = null;
    ghostFrame = null;
    blockerFrame = null;
    scaredGhostFrame = null;
    scaredBlockerFrame = null;
    powerUpFrame = null;
    dotFrame = null;
  }

  public final Screen createTaggedLine(String text) {
    // Any game id other than 0, 1 or 2 yields null.
    switch(currentGame) {
    case 0:
      return createHoodieSprites(text);
    case 1:
      return createJewelSprites(text);
    case 2:
      return createGhostSprites(text);
    }
    return null;
  }

  private final Screen createJewelSprites(String text) {
    if(jewelFrames == null) {
      if(suspendedScreen != null) {
        // With a suspended game, the current game is 1 here, and that screen is cast to
        // GameScreen2 so its frames are reused instead of being cut from the sheet again.
        GameScreen2 screen = (GameScreen2)suspendedScreen;
        jewelFrames = screen.tileSprites;
        bombFrame = screen.bombOverlaySprite;
        missileFrame = screen.missileOverlaySprite;
        plusFrameA = screen.plus5OverlaySprite;
        plusFrameB = screen.plus10OverlaySprite;
      } else
        try {
          Image image = GameCanvas.createImage("blast.png");
          jewelFrames = new Animation(image, 0, 0, GameScreen2.cellWidth, GameScreen2.cellHeight, 11, 15, 8);
          Animation laserFrame = new Animation(image, GameScreen2.cellWidth, GameScreen2.cellHeightDouble, GameScreen2.cellWidth, GameScreen2.cellHeight, 1);
          Animation depthChargeFrame = new Animation(image, GameScreen2.cellWidth << 1, GameScreen2.cellHeightDouble, GameScreen2.cellWidth, GameScreen2.cellHeight, 1);
          // Frames 6 and 9 are replaced by single cells from the row at cellHeightDouble, in
          // columns 1 and 2; with cellWidth 20 that is x 20 and x 40.
          jewelFrames.setFrameAt(laserFrame.getFrameAt(0), 6);
          jewelFrames.setFrameAt(depthChargeFrame.getFrameAt(0), 9);
          bombFrame = new Animation(image, 0, GameScreen2.cellHeightDouble + GameScreen2.cellHeight, GameScreen2.cellWidth, GameScreen2.cellHeight, 1);
          missileFrame = new Animation(image, 0 + GameScreen2.cellWidth, GameScreen2.cellHeightDouble + GameScreen2.cellHeight, GameScreen2.cellWidth, GameScreen2.cellHeight, 1);
          // The plus overlays come from the row four cell heights down; cellHeight 20 gives y 80,
          // in columns 0 and 1.
          plusFrameA = new Animation(image, 0, GameScreen2.cellHeight << 2, GameScreen2.cellWidth, GameScreen2.cellHeight, 1);
          plusFrameB = new Animation(image, 0 + GameScreen2.cellWidth, GameScreen2.cellHeight << 2, GameScreen2.cellWidth, GameScreen2.cellHeight, 1);
        } catch(Exception exception) {
          exception.printStackTrace();
        }
    }

    Container list;
    if(text.equals("<jewels>")) {
      list = beginItemList();
      addItem(new Screen(new Animation(jewelFrames.getFrameAt(0))));
      addItem(new Screen(new Animation(jewelFrames.getFrameAt(1))));
      addItem(new Screen(new Animation(jewelFrames.getFrameAt(2))));
      addItem(new Screen(new Animation(jewelFrames.getFrameAt(3))));
      addItem(new Screen(new Animation(jewelFrames.getFrameAt(4))));
      addItem(new Screen(new Animation(jewelFrames.getFrameAt(5))));
      return list;
    }
    if(text.equals("<bomb>")) {
      list = beginItemList();
      addItem(createOverlaySprite(jewelFrames.getFrameAt(0), bombFrame));
      addItem(createOverlaySprite(jewelFrames.getFrameAt(1), bombFrame));
      addItem(createOverlaySprite(jewelFrames.getFrameAt(2), bombFrame));
      addItem(createOverlaySprite(jewelFrames.getFrameAt(3), bombFrame));
      addItem(createOverlaySprite(jewelFrames.getFrameAt(4), bombFrame));
      addItem(createOverlaySprite(jewelFrames.getFrameAt(5), bombFrame));
      return list;
    }
    if(text.equals("<missile>")) {
      list = beginItemList();
      addItem(createOverlaySprite(jewelFrames.getFrameAt(0), missileFrame));
      addItem(createOverlaySprite(jewelFrames.getFrameAt(1), missileFrame));
      addItem(createOverlaySprite(jewelFrames.getFrameAt(2), missileFrame));
      addItem(createOverlaySprite(jewelFrames.getFrameAt(3), missileFrame));
      addItem(createOverlaySprite(jewelFrames.getFrameAt(4), missileFrame));
      addItem(createOverlaySprite(jewelFrames.getFrameAt(5), missileFrame));
      return list;
    }
    // The six jewels alternate between the two plus overlays, starting with plusFrameA.
    if(text.equals("<plus>")) {
      list = beginItemList();
      addItem(createOverlaySprite(jewelFrames.getFrameAt(0), plusFrameA));
      addItem(createOverlaySprite(jewelFrames.getFrameAt(1), plusFrameB));
      addItem(createOverlaySprite(jewelFrames.getFrameAt(2), plusFrameA));
      addItem(createOverlaySprite(jewelFrames.getFrameAt(3), plusFrameB));
      addItem(createOverlaySprite(jewelFrames.getFrameAt(4), plusFrameA));
      addItem(createOverlaySprite(jewelFrames.getFrameAt(5), plusFrameB));
      return list;
    }
    // Frames 6 and 9 are the cells swapped in after loading, so these tags show those replacement
    // images.
    if(text.equals("<zapper>"))
      return new Screen(new Animation(jewelFrames.getFrameAt(6)));
    if(text.equals("<depthcharge>"))
      return new Screen(new Animation(jewelFrames.getFrameAt(9)));
    return super.createTaggedLine(text);
  }

  /**
   * The background frame gets a new Animation wrapper, but the overlay Animation is passed
   * straight through, so every sprite built from the same overlay shares that object.
   */
  private static Screen createOverlaySprite(Layer background, Animation anim) {
    Container group = new Container();
    group.add(new Screen(new Animation(background)));
    group.add(new Screen(anim));
    return group;
  }

  private final Screen createHoodieSprites(String text) {
    if(hoodieFrames == null) {
      Image image;
      if(suspendedScreen != null) {
        // In the hoodie case the frames come from static BlastScreen fields rather than from the
        // suspended screen object.
        hoodieFrames = BlastScreen.bubbleSprites;
        bombsterFrame = BlastScreen.bombSprite;
      } else
        try {
          image = GameCanvas.createImage("blast.png");
          int x = 0;
          int y = 0;
          hoodieFrames = new Animation[11];
          // Fills entries 0 to 9, moving right across the sheet and wrapping to the next row when
          // x reaches the image width; with width 100 and bubbleW 30, x goes 0, 30, 60, 90, then
          // 120 wraps, giving four cells per row.
          for(int i = 0; i < 10; i++) {
            hoodieFrames[i] = new Animation(image, x, y, BlastScreen.bubbleW, BlastScreen.bubbleH, 1);
            if((x += BlastScreen.bubbleW) >= image.getWidth()) {
              x = 0;
              y += BlastScreen.bubbleH;
            }
          }

          bombsterFrame = new Animation(image, BlastScreen.bombsterX, BlastScreen.bombsterY, BlastScreen.bombsterW, BlastScreen.bombsterH, 2);
          bombsterFrame.setFrameDuration(2);
        } catch(Exception exception) {
          exception.printStackTrace();
        }
    }
    Container list;
    if(text.equals("<hoodies>")) {
      list = beginItemList();
      // These Screens wrap the cached Animation objects themselves, not copies.
      addItem(new Screen(hoodieFrames[0]));
      addItem(new Screen(hoodieFrames[1]));
      addItem(new Screen(hoodieFrames[2]));
      addItem(new Screen(hoodieFrames[3]));
      addItem(new Screen(hoodieFrames[4]));
      addItem(new Screen(hoodieFrames[5]));
      return list;
    }
    if(text.equals("<specials>")) {
      list = beginItemList();
      addItem(new Screen(hoodieFrames[9]));
      addItem(new Screen(hoodieFrames[1]));
      addItem(new Screen(hoodieFrames[8]));
      addItem(new Screen(hoodieFrames[6]));
      addItem(new Screen(bombsterFrame));
      return list;
    }
    // Each single tag maps to one cell: granny 9, copper 8, joker 6 and doom 7.
    if(text.equals("<granny>"))
      return new Screen(hoodieFrames[9]);
    if(text.equals("<copper>"))
      return new Screen(hoodieFrames[8]);
    if(text.equals("<joker>"))
      return new Screen(hoodieFrames[6]);
    if(text.equals("<bombster>"))
      return new Screen(bombsterFrame);
    if(text.equals("<doom>"))
      return new Screen(hoodieFrames[7]);
    return super.createTaggedLine(text);
  }

  private final Screen createGhostSprites(String text) {
    if(fluffleFrames == null) {
      if(suspendedScreen != null) {
        MazeGame screen = (MazeGame)suspendedScreen;
        fluffleFrames = screen.fluffleAnims;
        ghostFrame = screen.ghostAnim;
        blockerFrame = screen.blockerAnim;
        scaredGhostFrame = screen.scaredGhostAnim;
        scaredBlockerFrame = screen.scaredBlockerAnim;
        powerUpFrame = screen.powerUpAnim;
        dotFrame = screen.dotAnim;
      } else
        try {
          Image image = GameCanvas.createImage("mazerunner0.png");
          fluffleFrames = new Animation[4];
          // The four fluffle strips, three frames each, sit in a 2x2 layout at columns 0 and 3 *
          // fluffleW and rows 0 and fluffleH.
          fluffleFrames[0] = new Animation(image, 0, 0, MazeGame.fluffleW, MazeGame.fluffleH, 3);
          fluffleFrames[1] = new Animation(image, 0 + MazeGame.fluffleW * 3, 0, MazeGame.fluffleW, MazeGame.fluffleH, 3);
          fluffleFrames[2] = new Animation(image, 0, 0 + MazeGame.fluffleH, MazeGame.fluffleW, MazeGame.fluffleH, 3);
          fluffleFrames[3] = new Animation(image, 0 + MazeGame.fluffleW * 3, 0 + MazeGame.fluffleH, MazeGame.fluffleW, MazeGame.fluffleH, 3);
          fluffleFrames[0].setFrameDuration(2);
          fluffleFrames[1].setFrameDuration(2);
          fluffleFrames[2].setFrameDuration(2);
          fluffleFrames[3].setFrameDuration(2);
          ghostFrame = new Animation(image, 0, MazeGame.ghostSrcY, MazeGame.ghostW, MazeGame.ghostH, 4);
          blockerFrame = new Animation(image, MazeGame.blockerSrcX, MazeGame.blockerSrcY, MazeGame.blockerW, MazeGame.blockerH, 4);
          scaredGhostFrame = new Animation(image, MazeGame.scaredGhostSrcX, MazeGame.scaredGhostSrcY, MazeGame.scaredGhostW, MazeGame.scaredGhostH, 4);
          scaredBlockerFrame = new Animation(image, MazeGame.scaredBlockerSrcX, MazeGame.scaredBlockerSrcY, MazeGame.scaredBlockerW, MazeGame.scaredBlockerH, 4);
          ghostFrame.setFrameDuration(2);
          blockerFrame.setFrameDuration(2);
          scaredGhostFrame.setFrameDuration(2);
          scaredBlockerFrame.setFrameDuration(2);
          powerUpFrame = new Animation(image, 0, MazeGame.powerUpSrcY, MazeGame.powerUpW, MazeGame.powerUpH, 3);
          powerUpFrame.setFrameDuration(2);
          dotFrame = new Animation(image, MazeGame.dotSrcX, MazeGame.dotSrcY, MazeGame.dotW, MazeGame.dotH, 1);
        } catch(Exception exception) {
          exception.printStackTrace();
        }
    }
    Container list;
    // A row of ten sprites in which dots surround two fluffles, a ghost and a blocker.
    if(text.equals("<ghosts>")) {
      list = beginItemList();
      addItem(new Screen(dotFrame));
      addItem(new Screen(fluffleFrames[1]));
      addItem(new Screen(dotFrame));
      addItem(new Screen(dotFrame));
      addItem(new Screen(ghostFrame));
      addItem(new Screen(blockerFrame));
      addItem(new Screen(dotFrame));
      addItem(new Screen(dotFrame));
      addItem(new Screen(fluffleFrames[2]));
      addItem(new Screen(dotFrame));
      return list;
    }
    if(text.equals("<gems>")) {
      list = beginItemList();
      addItem(new Screen(fluffleFrames[0]));
      addItem(new Screen(fluffleFrames[0]));
      addItem(new Screen(fluffleFrames[0]));
      addItem(new Screen(fluffleFrames[1]));
      addItem(new Screen(fluffleFrames[1]));
      addItem(new Screen(fluffleFrames[2]));
      addItem(new Screen(fluffleFrames[2]));
      addItem(new Screen(fluffleFrames[2]));
      return list;
    }
    if(text.equals("<potion>")) {
      list = beginItemList();
      addItem(new Screen(powerUpFrame));
      addItem(new Screen(scaredGhostFrame));
      addItem(new Screen(scaredBlockerFrame));
      return list;
    }
    return super.createTaggedLine(text);
  }

  private final Container beginItemList() {
    // Must run before addItem, which appends to itemList and measures from itemOffset.
    itemOffset = 0;
    itemList = new Container();
    return itemList;
  }

  private final void addItem(Screen sprite) {
    itemList.add(sprite);
    // Each sprite starts tileSize / 4 to the right of the previous right edge; then the row moves
    // left by half its running width to stay centred. With tileSize 24 and a first sprite whose
    // getRight returns 26, the row sits at -13.
    sprite.setLeft(itemOffset + tileSize / 4);
    itemOffset = sprite.getRight();
    itemList.position[0] = 0 - itemOffset / 2;
  }

  public final GameMode createScreen(int id) {
    CardPickScreen.scaledLayout = true;
    logDisplaySizes();
    // Id 1 builds GameScreen2 and id 2 MazeGame; any other id sets the BlastScreen static colours
    // and flags before building BlastScreen.
    switch(id) {
    case 1:
      return new GameScreen2(this);
    case 2:
      return new MazeGame(this);
      default:
        BlastScreen.backgroundColor = new int[] {254, 205, 113};
        BlastScreen.cursorColor = new int[] {172, 40, 4};
        BlastScreen.themeLoops = 0;
        BlastScreen.ready = true;
        return new BlastScreen(this);
    }
  }

  public final void customizeScreen(Container menu) {
    try {
      // If the image fails to load, the error is printed, the menu gets no background and the
      // sound still plays.
      Image image = GameCanvas.createImage("menubg.jpg");
      Animation background = new Animation(image);
      Screen bg = new Screen(background);
      bg.position[0] = GameCanvas.width / 2;
      bg.position[1] = GameCanvas.height / 2;
      // The background is placed at the screen centre with anchor 0.
      bg.anchor = 0;
      menu.add(bg);
    } catch(Exception exception) {
      exception.printStackTrace();
    }
    playClick();
  }

  public final void prepareMenu() {
    try {
      Image image = GameCanvas.createImage("menubg.jpg");
      ImageBackground background = new ImageBackground(image);
      // menuBackground is kept so releaseResources can clear it later; only x is centred here.
      menuBackground = new Animation(background);
      menuBackgroundSprite = new Screen(menuBackground);
      menuBackgroundSprite.position[0] = GameCanvas.width / 2;
      menuBackgroundSprite.refresh(0);
      menuBackgroundSprite.anchor = 0;
      currentScreen.add(menuBackgroundSprite);
    } catch(Exception exception) {
      exception.printStackTrace();
    }
    playClick();
  }

  public final void releaseResources() {
    if(menuBackground != null) {
      menuBackground.clear();
      menuBackground = null;
    }
  }

  
  public final String getGameName(int id) {
    switch(id) {
    case 1:
      return "Swapper";
    case 2:
      return "MazeRunner";
      default:
        return "Blast";
    }
  }

  public final void playClick() {
    // Every playing sound is stopped before the theme starts, so repeated calls do not stack
    // sounds.
    manager.stopAll();
    playSound(loadSound("theme"), 0);
  }

  public final void loadArrows() {
    arrowSprites = new Animation[4];
    Image image = null;
    try {
      image = GameCanvas.createImage("arrows.png");
      Image icon = GameCanvas.createImage("menu_icon.png");
      arrowSprite = new Animation(icon);
    } catch(Exception exception) {
      arrowSprites[3] = new Animation();
      arrowSprites[1] = new Animation();
      arrowSprites[0] = new Animation();
      arrowSprites[2] = new Animation();
      return;
    }
    // The sheet is a 2x2 grid of arrow-sized cells: slot 1 top-left, 3 top-right, 0 bottom-left
    // and 2 bottom-right; at tileSize 24, slot 2 starts at (21, 21).
    arrowSprites[1] = new Animation(image, 0, 0, arrowWidth, arrowHeight, 1);
    arrowSprites[3] = new Animation(image, arrowWidth, 0, arrowWidth, arrowHeight, 1);
    arrowSprites[0] = new Animation(image, 0, arrowHeight, arrowWidth, arrowHeight, 1);
    arrowSprites[2] = new Animation(image, arrowWidth, arrowHeight, arrowWidth, arrowHeight, 1);
  }

  protected final void setHudHeight() {
    NumberField.setFont(getRenderer());
    // Only game 2 reserves HUD height, scaled by tileSize; a tile size outside the listed ones
    // leaves hudHeight and textOffset unchanged for that game.
    switch(currentGame) {
    case 0:
    default:
      hudHeight = 0;
      break;
    case 1:
      hudHeight = 0;
      break;
    case 2:
      switch(tileSize) {
      case 8:
        hudHeight = 7;
        NumberField.textOffset = 5;
        break;
      case 12:
        hudHeight = 13;
        NumberField.textOffset = 5;
        break;
      case 18:
        hudHeight = 20;
        NumberField.textOffset = 6;
        break;
      case 24:
        hudHeight = 24;
        NumberField.textOffset = 8;
        break;
      case 36:
        hudHeight = 36;
        NumberField.textOffset = 14;
        break;
      case 48:
        hudHeight = 56;
        NumberField.textOffset = 23;
      }
    }
  }

  public final void setGameWidth() {
    switch(currentGame) {
    case 2:
      // The maze takes 21 tiles across.
      gameWidth = 21 * MazeGame.tileW;
      break;
    default:
      super.setGameWidth();
    }
  }

  protected final void setGameHeight() {
    switch(currentGame) {
    case 2:
      // This reads hudHeight, so it uses whatever setHudHeight stored last; e.g. tileH 10 with
      // hudHeight 24 gives 234.
      gameHeight = 21 * MazeGame.tileH + hudHeight;
      break;
    default:
      // The other games take a fixed height per tileSize minus the HUD; tileSize 24 with hudHeight
      // 0 gives 480, and any other tileSize keeps the previous gameHeight before the subtraction.
      switch(tileSize) {
      case 8:
        gameHeight = 160;
        break;
      case 12:
        gameHeight = 220;
        break;
      case 18:
        gameHeight = 320;
        break;
      case 24:
        gameHeight = 480;
        break;
      case 36:
        gameHeight = 640;
        break;
      case 48:
        gameHeight = 960;
      }
      gameHeight -= hudHeight;
    }
  }

  public final void loadTitleFont() {
    try {
      // Loads the title font from a fixed file into textRenderer; on a load error the error is
      // printed and textRenderer keeps its old value.
      String path = "/TeachersPetBold8px.gfnt";
      if(path.equals("")) {
        switch(tileSize) {
        case 8:
          path = "/04b038px.gfnt";
          break;
        case 12:
          path = "/TeachersPetBold8px.gfnt";
          break;
        case 18:
          path = "/MaxxiBold20px.gfnt";
          break;
        case 36:
          path = "/Gothic821_32px.gfnt";
          break;
        case 48:
          path = "/Gothic821_52px.gfnt";
          break;
        default:
          path = "/Gothic821_22px.gfnt";
        }
      }
      textRenderer = new BitmapFont(path);
    } catch(Exception exception) {
      exception.printStackTrace();
    }
  }

  public final Layer createFrame(int x, int y, int w, int h) {
    return new RectWidget(x, y, w, h);
  }

  public final BitmapFont getRenderer() {
    // A failed earlier load is retried here, and null is returned if it fails again.
    if(font == null)
      loadFont();
    return font;
  }

  
  public final int getLowestDefaultScore(int id) {
    // Game 0 uses 5000, game 1 uses 20000, and any other id uses 1000.
    switch(id) {
    case 0:
      return 5000;
    case 1:
      return 20000;
      default:
        return 1000;
    }
  }

  
  public final int getDefaultScoreStep(int id) {
    // Game 0 uses 2500, game 1 uses 3000, and any other id uses 1000.
    switch(id) {
    case 0:
      return 2500;
    case 1:
      return 3000;
      default:
        return 1000;
    }
  }
}
