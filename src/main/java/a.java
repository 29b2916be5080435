import javax.microedition.lcdui.Image;

public class a extends Assets {
  private static int tileWidth;
  private static int tileHeight;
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
  private Animation[] ghostFrames;
  private Animation ghostFrameA;
  private Animation ghostFrameB;
  private Animation potionFrameB;
  private Animation potionFrameC;
  private Animation potionFrameA;
  private Animation ghostFrameC;
  private int itemOffset;
  private Container itemList;

  public a() {
    super(GameCanvas.getMIDlet(), -1, -1);
    selectedItem = 3;
    hasAbout = true;
    soundVolume = 100;
    optionGap = 2;
    musicEnabled = false;
    optionTints = new int[] {59, 67, 32};
    moreGamesEnabled = true;
    soundEnabled = false;
    ImageBackground.enabled = true;
    switch(tileSize) {
    case 8:
      optionMargin = 1;
      tileWidth = 9;
      tileHeight = 9;
      buttonOffsetX = 6;
      buttonOffsetY = -1;
      break;
    case 12:
      optionMargin = 3;
      tileWidth = 13;
      tileHeight = 13;
      buttonOffsetX = 9;
      buttonOffsetY = -3;
      break;
    case 18:
      optionMargin = 5;
      tileWidth = 17;
      tileHeight = 17;
      buttonOffsetX = 15;
      buttonOffsetY = -5;
      break;
    case 24:
      optionMargin = 6;
      tileWidth = 21;
      tileHeight = 21;
      buttonOffsetX = 20;
      buttonOffsetY = -6;
      break;
    case 36:
      optionMargin = 10;
      tileWidth = 34;
      tileHeight = 34;
      buttonOffsetX = 30;
      buttonOffsetY = 0;
      break;
    case 48:
      optionMargin = 12;
      tileWidth = 42;
      tileHeight = 42;
      buttonOffsetX = 50;
      buttonOffsetY = 0;
    }

    manager.setVolume(soundVolume);
    splashFile2 = "splash_2.jpg";
    loadFont();
    System.out.println(new StringBuffer().append("ONCE is ").append(Container.once).toString());
  }

  private final void loadFont() {
    if(font == null) {
      try {
        String s = "";
        if(s.equals("")) {
          switch(tileSize) {
          case 8:
            s = "/ErnestReg10pxCaps.gfnt";
            break;
          case 12:
            s = "/04b038px.gfnt";
            break;
          case 18:
            s = "/TeachersPetBold8px.gfnt";
            break;
          case 24:
            s = "/MaxxiBold20px.gfnt";
            break;
          case 36:
            s = "/Gothic821_22px.gfnt";
            break;
          default:
            s = "/Gothic821_32px.gfnt";
          }

          font = new BitmapFont(s);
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
    jewelFrames = null;
    bombFrame = null;
    missileFrame = null;
    plusFrameA = null;
    plusFrameB = null;
    hoodieFrames = null;
    bombsterFrame = null;
    ghostFrames = null;
    ghostFrameA = null;
    ghostFrameB = null;
    potionFrameB = null;
    potionFrameC = null;
    potionFrameA = null;
    ghostFrameC = null;
  }

  public final Screen createTaggedLine(String text) {
    switch(currentLevel) {
    case 0:
      return createHoodieSprites(text);
    case 1:
      return createBlastSprites(text);
    case 2:
      return createGhostSprites(text);
    }
    return null;
  }

  private final Screen createBlastSprites(String text) {
    if(jewelFrames == null) {
      if(suspendedScreen != null) {
        GameScreen2 screen = (GameScreen2)suspendedScreen;
        jewelFrames = screen.tileSprites;
        bombFrame = screen.cellGreenSprite;
        missileFrame = screen.cellBlueSprite;
        plusFrameA = screen.cellRedSprite;
        plusFrameB = screen.cellYellowSprite;
      } else
        try {
          Image image = GameCanvas.createImage("blast.png");
          jewelFrames = new Animation(image, 0, 0, GameScreen2.cellWidth, GameScreen2.cellHeight, 11, 15, 8);
          Animation frameA = new Animation(image, GameScreen2.cellWidth, GameScreen2.cellHeightDouble, GameScreen2.cellWidth, GameScreen2.cellHeight, 1);
          Animation frameB = new Animation(image, GameScreen2.cellWidth << 1, GameScreen2.cellHeightDouble, GameScreen2.cellWidth, GameScreen2.cellHeight, 1);
          jewelFrames.setFrameAt(frameA.getFrameAt(0), 6);
          jewelFrames.setFrameAt(frameB.getFrameAt(0), 9);
          bombFrame = new Animation(image, 0, GameScreen2.cellHeightDouble + GameScreen2.cellHeight, GameScreen2.cellWidth, GameScreen2.cellHeight, 1);
          missileFrame = new Animation(image, 0 + GameScreen2.cellWidth, GameScreen2.cellHeightDouble + GameScreen2.cellHeight, GameScreen2.cellWidth, GameScreen2.cellHeight, 1);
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
      addItem(createBombSprite(jewelFrames.getFrameAt(0), bombFrame));
      addItem(createBombSprite(jewelFrames.getFrameAt(1), bombFrame));
      addItem(createBombSprite(jewelFrames.getFrameAt(2), bombFrame));
      addItem(createBombSprite(jewelFrames.getFrameAt(3), bombFrame));
      addItem(createBombSprite(jewelFrames.getFrameAt(4), bombFrame));
      addItem(createBombSprite(jewelFrames.getFrameAt(5), bombFrame));
      return list;
    }
    if(text.equals("<missile>")) {
      list = beginItemList();
      addItem(createBombSprite(jewelFrames.getFrameAt(0), missileFrame));
      addItem(createBombSprite(jewelFrames.getFrameAt(1), missileFrame));
      addItem(createBombSprite(jewelFrames.getFrameAt(2), missileFrame));
      addItem(createBombSprite(jewelFrames.getFrameAt(3), missileFrame));
      addItem(createBombSprite(jewelFrames.getFrameAt(4), missileFrame));
      addItem(createBombSprite(jewelFrames.getFrameAt(5), missileFrame));
      return list;
    }
    if(text.equals("<plus>")) {
      list = beginItemList();
      addItem(createBombSprite(jewelFrames.getFrameAt(0), plusFrameA));
      addItem(createBombSprite(jewelFrames.getFrameAt(1), plusFrameB));
      addItem(createBombSprite(jewelFrames.getFrameAt(2), plusFrameA));
      addItem(createBombSprite(jewelFrames.getFrameAt(3), plusFrameB));
      addItem(createBombSprite(jewelFrames.getFrameAt(4), plusFrameA));
      addItem(createBombSprite(jewelFrames.getFrameAt(5), plusFrameB));
      return list;
    }
    if(text.equals("<zapper>"))
      return new Screen(new Animation(jewelFrames.getFrameAt(6)));
    if(text.equals("<depthcharge>"))
      return new Screen(new Animation(jewelFrames.getFrameAt(9)));
    return super.createTaggedLine(text);
  }

  private static Screen createBombSprite(Layer background, Animation anim) {
    Container group = new Container();
    group.add(new Screen(new Animation(background)));
    group.add(new Screen(anim));
    return group;
  }

  private final Screen createHoodieSprites(String text) {
    if(hoodieFrames == null) {
      Image image;
      if(suspendedScreen != null) {
        hoodieFrames = BlastScreen.bubbleSprites;
        bombsterFrame = BlastScreen.bombSprite;
      } else
        try {
          image = GameCanvas.createImage("blast.png");
          int x = 0;
          int y = 0;
          hoodieFrames = new Animation[11];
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
    if(ghostFrames == null) {
      if(suspendedScreen != null) {
        MazeGame screen = (MazeGame)suspendedScreen;
        ghostFrames = screen.fluffleAnims;
        ghostFrameA = screen.ghostAnim;
        ghostFrameB = screen.blockerAnim;
        potionFrameB = screen.scaredGhostAnim;
        potionFrameC = screen.scaredBlockerAnim;
        potionFrameA = screen.powerUpAnim;
        ghostFrameC = screen.dotAnim;
      } else
        try {
          Image image = GameCanvas.createImage("mazerunner0.png");
          ghostFrames = new Animation[4];
          ghostFrames[0] = new Animation(image, 0, 0, MazeGame.fluffleW, MazeGame.fluffleH, 3);
          ghostFrames[1] = new Animation(image, 0 + MazeGame.fluffleW * 3, 0, MazeGame.fluffleW, MazeGame.fluffleH, 3);
          ghostFrames[2] = new Animation(image, 0, 0 + MazeGame.fluffleH, MazeGame.fluffleW, MazeGame.fluffleH, 3);
          ghostFrames[3] = new Animation(image, 0 + MazeGame.fluffleW * 3, 0 + MazeGame.fluffleH, MazeGame.fluffleW, MazeGame.fluffleH, 3);
          ghostFrames[0].setFrameDuration(2);
          ghostFrames[1].setFrameDuration(2);
          ghostFrames[2].setFrameDuration(2);
          ghostFrames[3].setFrameDuration(2);
          ghostFrameA = new Animation(image, 0, MazeGame.ghostSrcY, MazeGame.ghostW, MazeGame.ghostH, 4);
          ghostFrameB = new Animation(image, MazeGame.blockerSrcX, MazeGame.blockerSrcY, MazeGame.blockerW, MazeGame.blockerH, 4);
          potionFrameB = new Animation(image, MazeGame.scaredGhostSrcX, MazeGame.scaredGhostSrcY, MazeGame.scaredGhostW, MazeGame.scaredGhostH, 4);
          potionFrameC = new Animation(image, MazeGame.scaredBlockerSrcX, MazeGame.scaredBlockerSrcY, MazeGame.scaredBlockerW, MazeGame.scaredBlockerH, 4);
          ghostFrameA.setFrameDuration(2);
          ghostFrameB.setFrameDuration(2);
          potionFrameB.setFrameDuration(2);
          potionFrameC.setFrameDuration(2);
          potionFrameA = new Animation(image, 0, MazeGame.powerUpSrcY, MazeGame.powerUpW, MazeGame.powerUpH, 3);
          potionFrameA.setFrameDuration(2);
          ghostFrameC = new Animation(image, MazeGame.dotSrcX, MazeGame.dotSrcY, MazeGame.dotW, MazeGame.dotH, 1);
        } catch(Exception exception) {
          exception.printStackTrace();
        }
    }
    Container list;
    if(text.equals("<ghosts>")) {
      list = beginItemList();
      addItem(new Screen(ghostFrameC));
      addItem(new Screen(ghostFrames[1]));
      addItem(new Screen(ghostFrameC));
      addItem(new Screen(ghostFrameC));
      addItem(new Screen(ghostFrameA));
      addItem(new Screen(ghostFrameB));
      addItem(new Screen(ghostFrameC));
      addItem(new Screen(ghostFrameC));
      addItem(new Screen(ghostFrames[2]));
      addItem(new Screen(ghostFrameC));
      return list;
    }
    if(text.equals("<gems>")) {
      list = beginItemList();
      addItem(new Screen(ghostFrames[0]));
      addItem(new Screen(ghostFrames[0]));
      addItem(new Screen(ghostFrames[0]));
      addItem(new Screen(ghostFrames[1]));
      addItem(new Screen(ghostFrames[1]));
      addItem(new Screen(ghostFrames[2]));
      addItem(new Screen(ghostFrames[2]));
      addItem(new Screen(ghostFrames[2]));
      return list;
    }
    if(text.equals("<potion>")) {
      list = beginItemList();
      addItem(new Screen(potionFrameA));
      addItem(new Screen(potionFrameB));
      addItem(new Screen(potionFrameC));
      return list;
    }
    return super.createTaggedLine(text);
  }

  private final Container beginItemList() {
    itemOffset = 0;
    itemList = new Container();
    return itemList;
  }

  private final void addItem(Screen sprite) {
    itemList.add(sprite);
    sprite.setLeft(itemOffset + tileSize / 4);
    itemOffset = sprite.getRight();
    ((Screen)itemList).position[0] = 0 - itemOffset / 2;
  }

  public final GameMode createScreen(int id) {
    CardPickScreen.scaledLayout = true;
    logDisplaySizes();
    switch(id) {
    case 1:
      return new GameScreen2(this);
    case 2:
      return new MazeGame(this);
      default:
        BlastScreen.paletteA = new int[] {254, 205, 113};
        BlastScreen.paletteB = new int[] {172, 40, 4};
        BlastScreen.soundFlag = 0;
        BlastScreen.ready = true;
        return new BlastScreen(this);
    }
  }

  public final void customizeScreen(Container menu) {
    try {
      Image image = GameCanvas.createImage("menubg.jpg");
      Animation background = new Animation(image);
      Screen bg = new Screen(background);
      bg.position[0] = GameCanvas.width / 2;
      bg.position[1] = GameCanvas.height / 2;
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
    arrowSprites[1] = new Animation(image, 0, 0, tileWidth, tileHeight, 1);
    arrowSprites[3] = new Animation(image, tileWidth, 0, tileWidth, tileHeight, 1);
    arrowSprites[0] = new Animation(image, 0, tileHeight, tileWidth, tileHeight, 1);
    arrowSprites[2] = new Animation(image, tileWidth, tileHeight, tileWidth, tileHeight, 1);
  }

  protected final void setHudHeight() {
    NumberField.setFont(getRenderer());
    switch(currentLevel) {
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
        NumberField.fontHeight = 5;
        break;
      case 12:
        hudHeight = 13;
        NumberField.fontHeight = 5;
        break;
      case 18:
        hudHeight = 20;
        NumberField.fontHeight = 6;
        break;
      case 24:
        hudHeight = 24;
        NumberField.fontHeight = 8;
        break;
      case 36:
        hudHeight = 36;
        NumberField.fontHeight = 14;
        break;
      case 48:
        hudHeight = 56;
        NumberField.fontHeight = 23;
      }
    }
  }

  public final void setGameWidth() {
    switch(currentLevel) {
    case 2:
      gameWidth = 21 * MazeGame.tileW;
      break;
    default:
      super.setGameWidth();
    }
  }

  protected final void setGameHeight() {
    switch(currentLevel) {
    case 2:
      gameHeight = 21 * MazeGame.tileH + hudHeight;
      break;
    default:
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
    if(font == null)
      loadFont();
    return font;
  }

  
  public final int getTimeLimit(int id) {
    switch(id) {
    case 0:
      return 5000;
    case 1:
      return 20000;
      default:
        return 1000;
    }
  }

  
  public final int getPenalty(int id) {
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
