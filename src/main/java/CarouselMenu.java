/*
 * Shows a vertical menu of items that wraps around, and reports the chosen item's attribute to a
 * host ActionHandler. Each item's background frame, label and paused icon are drawn into an image
 * from a shared static cache and shown through an item Screen inside a clipped content container.
 * A separate row Screen shows the live icon, and only for the selection while idle. The mode field
 * sets what is allowed: 0 idle and taking keys, 1 after FIRE, 2 while the new selection tweens
 * into place, 3 while slideTo moves the menu in, 4 while a dismiss slide moves it out. Screens
 * call back into onUpdate, onControlEvent and onAction, and finishMove returns to mode 0, redraws
 * the selection and reattaches item listeners.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CarouselMenu
  extends Container
  implements ActionHandler
{
  /**
   * Read once when the class loads, so GameCanvas.instance must already be set by then; it
   * supplies the arrow sprites, line height and key-state clearing.
   */
  private static Assets config = (Assets)GameCanvas.instance;
  private int scrollFlags;
  private int selected;
  private int count;
  private Vector itemNames;
  private Vector itemRows;
  private Vector itemLabels;
  private Vector itemSprites;
  /**
   * Static, so every menu shares it: image i is the canvas item i draws into, and it grows only
   * when an item index reaches its size.
   */
  private static Vector imageCache;
  /**
   * Attribute of the item confirmed while a dismiss is armed, kept until the exit slide ends and
   * then passed to the host.
   */
  private int pendingAttr;
  private ActionHandler host;
  private Container content;
  private Container selectorGroup;
  private Container arrowGroup;
  private Animation frames;
  private BitmapFont font;
  private Cursor style;
  private int alignMode;
  private int offsetY;
  private int lineHeight;
  private int itemWidth;
  private int itemHeight;
  /**
   * Sum of itemHeight + gap over all items, e.g. 4 items of 20 with gap 4 give 96; layoutItems and
   * paint use it as the wrap distance.
   */
  private int height;
  private int padding;
  private int margin;
  private int gap;
  private int mode;
  /**
   * Set to 1 by prepareDismiss; a confirmed item with the exit flag then slides the menu away
   * instead of notifying the host at once.
   */
  private int pendingAction;
  private int[] fillColor;
  private int[] borderColor;
  private Screen fillSprite;
  private Screen borderSprite;
  private RectWidget fill;
  private RectWidget border;
  /**
   * Copy of GameCanvas.clipRect taken in paint so the clip can be restored after the wrapped item
   * is drawn.
   */
  private int[] savedClip;
  private Screen selectLeft;
  private Screen selectRight;
  private Screen upArrow;
  private Screen downArrow;
  private int targetPos;
  /**
   * Menu coordinate on the slide axis when slideTo began, used by onUpdate to find the halfway
   * point.
   */
  private int slideStart;
  private int speed;
  /**
   * Speed cap for slides, e.g. tileSize 16 gives 32 per step.
   */
  private static final int maxSpeed = Assets.tileSize << 1;
  
  public CarouselMenu(ActionHandler host, Animation frames, BitmapFont font)
  {
    this.scrollFlags = 1;
    this.pendingAction = 0;
    this.savedClip = new int[4];
    // Static flag, so isReady reports whether any menu has been constructed so far.
    initialized = true;
    
    this.host = host;
    this.frames = frames;
    this.font = font;
    // Item size comes from the frame animation's bounds, so each cached image and label width
    // matches the background frames.
    this.itemWidth = frames.getBounds()[2];
    this.itemHeight = frames.getBounds()[3];
    this.margin = 2;
    this.content = new Container();
    add(this.content);
    
    this.itemNames = new Vector();
    this.itemRows = new Vector();
    this.itemLabels = new Vector();
    this.itemSprites = new Vector();
    if (imageCache == null) {
      imageCache = new Vector();
    }
    this.alignMode = 1;
    this.lineHeight = ((Assets)GameCanvas.instance).getLineHeight();
    this.offsetY = -1;
    this.padding = 0;
    this.mode = 0;
    
    this.selectLeft = new Screen(config.arrowSprites[1]);
    this.selectRight = new Screen(config.arrowSprites[3]);
    this.upArrow = new Screen(config.arrowSprites[0]);
    this.downArrow = new Screen(config.arrowSprites[2]);
    

    this.arrowGroup = new Container();
    this.arrowGroup.add(this.upArrow);
    this.arrowGroup.add(this.downArrow);
    add(this.arrowGroup);
    this.arrowGroup.setState(Picker.blinkState);
    
    this.selectorGroup = new Container();
    this.selectorGroup.add(this.selectLeft);
    this.selectorGroup.add(this.selectRight);
    add(this.selectorGroup);
    this.selectorGroup.hide();
    
    // Must run before any addItem, since each label is built with the style current at that
    // moment.
    refreshStyle();
    
    // Built while height is still 0; updateClipBounds resizes it to the viewport once items exist.
    this.fill = new RectWidget(0 - this.itemWidth / 2 - this.padding, 0 - this.padding, this.itemWidth + (this.padding << 1), this.height + (this.padding << 1));
    this.fillSprite = new Screen(new Animation(this.fill));
    this.fillSprite.anchor = 0;
    add(this.fillSprite);
    // Stays hidden until setFillColor is given a non-null colour.
    this.fillSprite.hide();
    
    this.border = new RectWidget(0 - this.itemWidth / 2 - this.padding, 0 - this.padding, this.itemWidth + (this.padding << 1), this.height + (this.padding << 1));
    this.border.filled = false;
    this.borderSprite = new Screen(new Animation(this.border));
    this.borderSprite.anchor = 0;
    add(this.borderSprite);
    this.borderSprite.hide();
  }
  
  private static boolean initialized = false;
  
  public static boolean isReady()
  {
    return initialized;
  }
  
  /**
   * Arms the exit slide in direction kind (0 up, 1 left, 2 down, 3 right), used by onAction for
   * the next confirmed item with the exit flag.
   */
  public final void prepareDismiss(int kind)
  {
    this.direction = kind;
    this.pendingAction = 1;
  }
  
  public final void slideTo(int kind, int target)
  {
    this.animKind = kind;
    this.slideTarget = target;
    
    this.arrowGroup.hide();
    this.selectorGroup.hide();
    int axis = 0;
    int step = 0;
    switch (this.animKind)
    {
    case 0: 
      // Each kind first places the menu at a screen edge (top 0, right 0, top at screen height,
      // left at screen width) and records the start coordinate on the slide axis.
      setTop(0);
      axis = 16;
      step = 4;
      this.slideStart = this.position[1];
      break;
    case 1: 
      setRight(0);
      axis = 15;
      step = 4;
      this.slideStart = this.position[0];
      break;
    case 2: 
      setTop(GameCanvas.height);
      axis = 16;
      step = -4;
      // Sliding up from the bottom stops early by the down arrow's bottom plus gap, so that arrow
      // ends on screen.
      this.slideTarget -= this.downArrow.getBottom() + this.gap;
      this.slideStart = this.position[1];
      break;
    case 3: 
      setLeft(GameCanvas.width);
      axis = 15;
      step = -4;
      this.slideStart = this.position[0];
    }
    this.speed = 4;
    // Axis 16 drives the vertical value control and 15 the horizontal one, the same mapping
    // onControlEvent and applyDrift rely on.
    BouncingValue tween = new BouncingValue(this, axis);
    tween.setParam(10220222, 0);
    tween.setParam(4, 9);
    tween.setParam(3, step);
    // A positive step stops at param 0 and a negative one at param 1, matching the snap in
    // onControlEvent.
    if (step > 0) {
      tween.setParam(0, this.slideTarget);
    } else {
      tween.setParam(1, this.slideTarget);
    }
    addControl(tween);
    this.listener = this;
    // Mode 3 makes onUpdate speed the slide up over its first half and slow it over the second.
    this.mode = 3;
  }
  
  // Stacks the items downwards from the selected one, wrapping past the total height.
  private final void layoutItems(int y)
  {
    int i = this.selected;
    int itemY = y;
    for (int k = 0; k < this.count; k++)
    {
      Screen sprite = (Screen)this.itemSprites.elementAt(i);
      sprite.position[1] = itemY;
      if (sprite.getBottom() > this.height)
      {
        sprite.position[1] -= this.height;
        // itemY moves back as well, so the items after a wrapped one keep stacking from its new
        // place rather than below the limit.
        itemY -= this.height;
      }
      itemY += this.itemHeight + this.gap;
      if (++i >= this.count) {
        i = 0;
      }
    }
    // Each live icon copies its item's y so it moves with that item during scrolling.
    for (int k = 0; k < this.count; k++)
    {
      Screen sprite = (Screen)this.itemSprites.elementAt(k);
      ((Screen)this.itemRows.elementAt(k)).position[1] = sprite.position[1];
    }
  }
  
  /**
   * With bit 1 clear, UP/DOWN change the selection at once with no tween or re-layout.
   */
  public final void setScrollFlags(int flags)
  {
    this.scrollFlags = flags;
  }
  
  /**
   * Mode 0 draws labels from the left padding, 1 from the right and 2 at the centre; the new
   * Cursor reaches only labels added afterwards.
   */
  public final void setAlignment(int align)
  {
    this.alignMode = align;
    refreshStyle();
  }
  
  public final void setOffsetY(int offset)
  {
    this.offsetY = offset;
    refreshStyle();
  }
  
  public final void setPadding(int padding)
  {
    this.padding = padding;
    refreshStyle();
  }
  
  /**
   * No redraw here; the margin applies at the next updateSelector.
   */
  public final void setMargin(int margin)
  {
    this.margin = margin;
  }
  
  public final void setGap(int gap)
  {
    this.gap = gap;
    refreshStyle();
  }
  
  /**
   * Null hides the fill; otherwise the colour is applied and the fill shown.
   */
  public final void setFillColor(int[] color)
  {
    this.fillColor = color;
    if (this.fillColor != null)
    {
      this.fill.setColor(this.fillColor);
      this.fillSprite.show();
    }
    else
    {
      this.fillSprite.hide();
    }
  }
  
  public final void setBorderColor(int[] color)
  {
    this.borderColor = color;
    if (this.borderColor != null)
    {
      this.border.setColor(this.borderColor);
      this.borderSprite.show();
    }
    else
    {
      this.borderSprite.hide();
    }
  }
  
  private final void refreshStyle()
  {
    this.style = new Cursor(this.lineHeight, 0, this.alignMode | 0x4 | 0x20, this.itemWidth);
  }
  
  private final void updateClipBounds()
  {
    // The fill extends the viewport by a quarter tile per side, e.g. 4 px for tileSize 16.
    int inset = Assets.tileSize / 4;
    int[] viewport; if ((this.fill != null) && ((viewport = this.content.getViewport()) != null))
    {
      this.fill.setBounds(viewport[0] - inset, viewport[1] - inset, viewport[2] + (inset << 1), viewport[3] + (inset << 1));
      // The border is one pixel narrower and shorter than the fill.
      this.border.setBounds(viewport[0] - inset, viewport[1] - inset, viewport[2] + (inset << 1) - 1, viewport[3] + (inset << 1) - 1);
    }
  }
  
  private void updateSelector()
  {
    // Side markers sit margin pixels outside the selected item at its height; the up and down
    // arrows sit margin pixels beyond the viewport's top and bottom.
    Screen sprite = (Screen)this.itemSprites.elementAt(this.selected);
    this.selectLeft.setRight(sprite.getBounds()[0] - this.margin);
    this.selectRight.setLeft(sprite.getRight() + this.margin);
    this.selectorGroup.position[1] = sprite.position[1];
    this.upArrow.setBottom(this.content.getViewport()[1] - this.margin);
    this.downArrow.setTop(this.content.getViewport()[1] + this.content.getViewport()[3] + this.margin);
  }
  
  public final void addItem(String name, Animation icon, int attr)
  {
    addItemWithFlags(name, icon, attr, false, true);
  }
  
  public final void addItemWithFlags(String name, Animation icon, int attr, boolean showSelector, boolean animateExit)
  {
    // A missing icon becomes an empty animation, so each row Screen has one to pause, play and
    // draw.
    if (icon == null) {
      icon = new Animation();
    }
    icon.pause();
    
    if (this.count >= imageCache.size()) {
      imageCache.addElement(GameCanvas.createBlankImage(this.itemWidth, this.itemHeight, 0));
    }
    this.itemLabels.addElement(new TextLabel(this.font, this.style, name, null));
    
    Screen itemSprite = new Screen(new Animation((Image)imageCache.elementAt(this.count)));
    itemSprite.setFlag(512, showSelector);
    itemSprite.setFlag(32768, animateExit);
    
    // Provisional stacking by index; layoutItems may move items again below.
    itemSprite.setTop(this.count * (this.itemHeight + this.gap));
    // Stored as a short, so attributes outside that range wrap, and setItemText and onUpdate
    // compare against the stored value.
    itemSprite.attrs[2] = ((short)attr);
    
    this.content.add(itemSprite);
    
    Screen rowSprite = new Screen(icon);
    rowSprite.setLeft(itemSprite.getBounds()[0] + this.padding);
    // The live icon is vertically centred on the item image.
    rowSprite.position[1] = (itemSprite.getBounds()[3] / 2);
    rowSprite.hide();
    this.content.add(rowSprite);
    
    this.itemNames.addElement(name);
    this.itemRows.addElement(rowSprite);
    this.itemSprites.addElement(itemSprite);
    
    refreshItem(this.count);
    
    this.count += 1;
    this.height += this.itemHeight + this.gap;
    
    // The selection always resets to the first item when an item is added.
    int i = 0;
    if (i >= this.count) {
      i = this.count - 1;
    }
    this.selected = i;
    
    // All items are redrawn because the selection may have moved away from them.
    for (i = 0; i < this.count; i++) {
      refreshItem(i);
    }
    // With scrolling on, the selected item is placed at height / 2 and the rest wrap around it.
    if ((this.scrollFlags & 1) > 0) {
      layoutItems(this.height / 2);
    }
    // The viewport spans every item until setVisibleCount narrows it.
    this.content.setViewport(0 - this.itemWidth / 2, 0, this.itemWidth, this.height);
    
    updateSelector();
    updateClipBounds();
    
    finishMove();
  }
  
  /**
   * Empties the shared cache, runs the collector, then preallocates amount blank images so later
   * addItem calls need not allocate.
   */
  public final void reserveImages(int amount)
  {
    if (imageCache != null) {
      imageCache.removeAllElements();
    } else {
      imageCache = new Vector();
    }
    System.gc();
    while (imageCache.size() < amount) {
      imageCache.addElement(GameCanvas.createBlankImage(this.itemWidth, this.itemHeight, 0));
    }
  }
  
  public final void setVisibleCount(int visible)
  {
    // E.g. 3 visible items of 20 with gap 4 give 68; with height 120 the window starts at 60 - 34
    // = 26, centred on the list.
    int viewHeight = visible * this.itemHeight + (visible - 1) * this.gap;
    int viewTop = this.height / 2 - viewHeight / 2;
    this.content.setViewport(0 - this.itemWidth / 2, viewTop, this.itemWidth, viewHeight);
    
    updateSelector();
    updateClipBounds();
  }
  
  private void refreshItem(int index)
  {
    // Item index always draws into cache image index.
    Graphics graphics = ((Image)imageCache.elementAt(index)).getGraphics();
    
    TextLabel label = (TextLabel)this.itemLabels.elementAt(index);
    Screen rowSprite = (Screen)this.itemRows.elementAt(index);
    
    Animation icon = rowSprite.animation;
    // Frame 1 marks the selection when the frame animation has one.
    if ((index == this.selected) && (this.frames.getFrames().length > 1)) {
      this.frames.setFrame(1);
    } else {
      this.frames.setFrame(0);
    }
    this.frames.draw(graphics, this.itemWidth / 2, this.itemHeight / 2);
    // Only the idle selection plays its live icon; every other item gets the icon's frame 0 drawn
    // into its image.
    if ((index == this.selected) && (this.mode == 0))
    {
      rowSprite.show();
      icon.play();
    }
    else
    {
      rowSprite.hide();
      icon.pause();
      icon.setFrame(0);
      icon.draw(graphics, rowSprite.position[0] + this.itemWidth / 2, this.frames.getBounds()[3] / 2);
    }
    int labelX = this.itemWidth / 2;
    switch (this.alignMode)
    {
    case 0: 
      labelX = this.padding;
      break;
    case 1: 
      labelX = this.itemWidth - this.padding;
      break;
    case 2: 
      labelX = this.itemWidth / 2;
    }
    // Text sits offsetY above the image bottom; the default -1 puts it one pixel below.
    label.draw(graphics, labelX, this.itemHeight - this.offsetY);
  }
  
  public final void onKeyPressed(int keyCode)
  {
    // Keys are ignored while an item is chosen or any tween runs.
    if (this.mode != 0) {
      return;
    }
    int step = 0;
    switch (GameCanvas.instance.getGameAction(keyCode))
    {
    case Canvas.DOWN: 
      step = 1;
      
      break;
    
    case Canvas.UP: 
      
      step = -1;
      
      break;
    
    case Canvas.FIRE: 
      
      int chosen = this.selected;
      
      // Listeners are detached from all items so that only the chosen one, reattached below,
      // reports its event.
      attachItems(false);
      
      this.arrowGroup.hide();
      
      this.selectorGroup.hide();
      
      ((Screen)this.itemRows.elementAt(chosen)).hide();
      
      ((Screen)this.itemSprites.elementAt(chosen)).setState(1);
      
      ((Screen)this.itemSprites.elementAt(chosen)).scheduleEvent(24, (byte)0);
      
      ((Screen)this.itemSprites.elementAt(chosen)).listener = this;
      
      // Mode 1 blocks further keys until finishMove or a dismiss path runs.
      this.mode = 1;
      
      refreshItem(chosen);
      
      return;
    
    case Canvas.LEFT: 
      
      return;
    
    case Canvas.RIGHT: 
      
      return;
    
    default: 
      
      return;
    }
    if (step == 0) {
      step = 1;
    }
    // Without scrolling the index wraps, e.g. UP on item 0 of 5 gives 4, and only the images are
    // redrawn.
    if ((this.scrollFlags & 1) == 0)
    {
      this.selectorGroup.hide();
      
      int previous = this.selected;
      
      this.selected += step;
      if (this.selected < 0) {
        this.selected = (this.itemNames.size() - 1);
      } else if (this.selected >= this.itemNames.size()) {
        this.selected = 0;
      }
      refreshItem(previous);
      finishMove();
      return;
    }
    this.selectorGroup.hide();
    
    this.arrowGroup.hide();
    config.clearKeyState();
    int previous = this.selected;
    
    // Set to -1 for a moment so refreshItem draws the old selection as unselected.
    this.selected = -1;
    refreshItem(previous);
    
    this.selected = (previous + step);
    if (this.selected < 0) {
      this.selected = (this.itemNames.size() - 1);
    } else if (this.selected >= this.itemNames.size()) {
      this.selected = 0;
    }
    // Detaches every item; only the tweening sprite is reattached below, so it alone drives
    // onUpdate.
    attachItems(false);
    
    Screen sprite = (Screen)this.itemSprites.elementAt(this.selected);
    
    BouncingValue tween = new BouncingValue(sprite, 16);
    
    // Drag speed restarts at 1 on each move; onUpdate raises it while far from the target.
    this.dragStep = 1;
    tween.setParam(3, (0 - step) * this.dragStep);
    tween.setParam(10220222, 0);
    tween.setParam(4, 9);
    // The target is the slot the old selection held: stacked downwards, the next item sits one row
    // below it and the previous one one row above, e.g. a row of 24 from y 50 targets 74 on UP.
    if (step < 0)
    {
      this.dragAnchorY = (sprite.position[1] + this.gap + this.itemHeight);
      tween.setParam(0, this.dragAnchorY);
    }
    else
    {
      this.dragAnchorY = (sprite.position[1] - this.gap - this.itemHeight);
      tween.setParam(1, this.dragAnchorY);
    }
    sprite.addControl(tween);
    sprite.listener = this;
    
    this.mode = 2;
  }
  
  /**
   * Changes only the first item whose stored attribute equals attr, and does nothing if none
   * matches; a null icon keeps the current one.
   */
  public final void setItemText(int attr, Animation icon, String text)
  {
    Enumeration items = this.itemSprites.elements();
    int i = 0;
    while (items.hasMoreElements())
    {
      Screen sprite = (Screen)items.nextElement();
      if (sprite.attrs[2] == attr)
      {
        ((TextLabel)this.itemLabels.elementAt(i)).setText(text);
        if (icon != null) {
          ((Screen)this.itemRows.elementAt(i)).setAnimation(icon);
        }
        refreshItem(i);
        return;
      }
      i++;
    }
  }
  
  /**
   * The shared image cache is kept, so later adds reuse its images.
   */
  private void clearAll()
  {
    Enumeration items = this.itemSprites.elements();
    while (items.hasMoreElements()) {
      ((Screen)items.nextElement()).dispose();
    }
    this.itemNames.removeAllElements();
    this.itemRows.removeAllElements();
    this.itemLabels.removeAllElements();
    this.itemSprites.removeAllElements();
    
    this.selectorGroup.hide();
    this.arrowGroup.hide();
    this.count = 0;
    this.height = 0;
  }
  
  public final void dispose()
  {
    clearAll();
    super.dispose();
  }
  
  /**
   * Unlike dispose, this also drops the shared cache, so later items allocate new images.
   */
  public final void clear()
  {
    clearAll();
    imageCache = new Vector();
  }
  
  public final boolean paint(int x, int y, Graphics graphics)
  {
    boolean drawn = super.paint(x, y, graphics);
    
    Enumeration items = this.itemSprites.elements();
    while (items.hasMoreElements())
    {
      Screen sprite = (Screen)items.nextElement();
      // The first item whose top is above 0 is painted again height pixels lower, clipped to the
      // content viewport in screen coordinates.
      if (sprite.getBounds()[1] < 0)
      {
        System.arraycopy(GameCanvas.clipRect, 0, this.savedClip, 0, 4);
        
        int[] viewport = this.content.getViewport();
        graphics.setClip(x + viewport[0] + this.content.position[0], y + viewport[1] + this.content.position[1], viewport[2], viewport[3]);
        
        // Draws the item again below the list so it wraps around seamlessly.
        sprite.paint(x, y + this.height, graphics);
        graphics.setClip(this.savedClip[0], this.savedClip[1], this.savedClip[2], this.savedClip[3]);
        break;
      }
    }
    return drawn;
  }
  
  public final int getSelectedAttr()
  {
    // Returns the attribute as stored by addItemWithFlags, so values outside the short range come
    // back wrapped.
    return ((Screen)this.itemSprites.elementAt(this.selected)).attrs[2];
  }
  
  private final void notifyHost(int attr)
  {
    this.host.onAction(this, attr);
  }
  
  /**
   * Puts all items back to state 0, shows the blinking arrows, shows the side markers only if the
   * selected item has flag 512, then redraws the selection with its live icon.
   */
  private void finishMove()
  {
    Enumeration items = this.itemSprites.elements();
    while (items.hasMoreElements())
    {
      Screen sprite = (Screen)items.nextElement();
      
      sprite.setState(0);
    }
    Screen selectedSprite = (Screen)this.itemSprites.elementAt(this.selected);
    this.arrowGroup.show();
    this.arrowGroup.setState(Picker.blinkState);
    if (selectedSprite.hasFlag(512))
    {
      updateSelector();
      this.selectorGroup.show();
      this.selectorGroup.setState(Picker.blinkState);
    }
    this.mode = 0;
    refreshItem(this.selected);
    attachItems(true);
  }
  
  private final void attachItems(boolean attach)
  {
    Enumeration items = this.itemSprites.elements();
    while (items.hasMoreElements())
    {
      Screen sprite = (Screen)items.nextElement();
      if (attach) {
        sprite.listener = this;
      } else {
        sprite.listener = null;
      }
    }
  }
  
  /**
   * Adds 1 to speed up to maxSpeed, then applies it on the active axis.
   */
  private final void accelerate()
  {
    this.speed += 1;
    if (this.speed > maxSpeed) {
      this.speed = maxSpeed;
    }
    applyDrift();
  }
  
  private final void applyDrift()
  {
    // Kinds 1 and 3 slide sideways, with the horizontal control.
    ValueControl tween = (((this.mode == 3 ? this.animKind : this.direction) & 1) == 0) ? this.value : this.horizontal;
    // Only the magnitude changes; the sign keeps the slide's direction.
    if (tween.getParam(3) > 0) {
      tween.setParam(3, this.speed);
    } else {
      tween.setParam(3, 0 - this.speed);
    }
  }
  
  private int dragAnchorY;
  private int dragStep;
  private int slideTarget;
  private int direction;
  private int animKind;
  
  /**
   * Turns the drag velocity toward dragAnchorY: positive while the sprite is above it, negative
   * otherwise.
   */
  private final void adjustDragSpeed(Screen screen)
  {
    if (screen.position[1] < this.dragAnchorY) {
      screen.value.setParam(3, this.dragStep);
    } else {
      screen.value.setParam(3, 0 - this.dragStep);
    }
  }
  
  public final void onRemoved(Screen screen) {}
  
  public final void onAnimationEnd(Screen screen, Animation animation) {}
  
  public final boolean isScrollable()
  {
    return true;
  }
  
  public final boolean onUpdate(Screen screen)
  {
    // Screens with these attributes skip the mode handling below.
    switch (screen.attrs[2])
    {
    case 12032: 
    case 12033: 
    case 12034: 
    case 12035: 
      return true;
    }
    int pos;
    switch (this.mode)
    {
    case 2: 
      layoutItems(screen.position[1]);
      // With a row of 24 the threshold is 12: more than 12 px from the target the step rises by 1
      // per update, nearer it falls back toward 1.
      if (Math.abs(screen.position[1] - this.dragAnchorY) > (this.itemHeight + this.gap) / 2) {
        this.dragStep += 1;
      } else {
        this.dragStep -= 1;
      }
      if (this.dragStep < 1) {
        this.dragStep = 1;
      }
      adjustDragSpeed(screen);
      break;
    case 3: 
      switch (this.animKind)
      {
      case 1: 
      case 3: 
        pos = this.position[0];
        break;
      default: 
        pos = this.position[1];
      }
      // E.g. from 0 to 100 the menu speeds up until it passes 50, then slows, never below 4.
      if (Math.abs(pos - this.slideTarget) > Math.abs(this.slideStart - this.slideTarget) / 2)
      {
        accelerate();
        break;
      }
      this.speed -= 1;
      if (this.speed < 4) {
        this.speed = 4;
      }
      applyDrift();
      break;
    case 4: 
      // A dismiss keeps speeding up until maxSpeed, with no slowing near the end.
      accelerate();
    }
    
    return true;
  }
  
  public final boolean onCollision(Screen screen)
  {
    return true;
  }
  
  public final boolean onControlEvent(Screen screen, int axis, int event)
  {
    switch (this.mode)
    {
    case 2: 
      // Snaps exactly to the bound in the direction of travel before the final layout.
      if (screen.value.getParam(3) > 0) {
        screen.position[1] = screen.value.getParam(0);
      } else {
        screen.position[1] = screen.value.getParam(1);
      }
      layoutItems(screen.position[1]);
      screen.listener = null;
      finishMove();
      
      break;
    
    case 3: 
      finishMove();
      this.listener = null;
      
      break;
    
    // The dismiss is over: the control is held at its bound, pending key state is cleared, then
    // the host gets the saved attribute.
    case 4: 
      ((BouncingValue)(axis == 15 ? screen.horizontal : screen.value)).resetToBound();
      config.clearKeyState();
      notifyHost(this.pendingAttr);
      this.listener = null;
      
      return false;
    }
    return true;
  }
  
  public final void onAction(Screen screen, int event)
  {
    switch (event)
    {
    case 0: 
      // Items added without the exit flag notify the host and return to idle at once.
      if (!screen.hasFlag(32768))
      {
        screen.listener = null;
        notifyHost(screen.attrs[2]);
        finishMove();
        return;
      }
      switch (this.pendingAction)
      {
      case 0: 
        // Mode stays 1 here, so keys remain ignored until finishMove runs again.
        notifyHost(screen.attrs[2]);
        break;
      case 1: 
        screen.setState(0);
        this.pendingAttr = screen.attrs[2];
        
        this.arrowGroup.hide();
        this.selectorGroup.hide();
        int axis = 0;
        int step = 0;
        switch (this.direction)
        {
        case 0: 
          // Each target moves the whole menu past that screen edge by at least a tile.
          this.targetPos = (0 - this.height - Assets.tileSize);
          axis = 16;
          step = -4;
          break;
        case 1: 
          this.targetPos = (0 - this.itemWidth / 2 - Assets.tileSize);
          axis = 15;
          step = -4;
          break;
        case 2: 
          this.targetPos = GameCanvas.height;
          axis = 16;
          step = 4;
          break;
        case 3: 
          this.targetPos = (GameCanvas.width + this.itemWidth / 2 + Assets.tileSize);
          axis = 15;
          step = 4;
        }
        this.speed = 4;
        BouncingValue tween = new BouncingValue(this, axis);
        tween.setParam(10220222, 0);
        tween.setParam(4, 9);
        tween.setParam(3, step);
        if (step > 0) {
          tween.setParam(0, this.targetPos);
        } else {
          tween.setParam(1, this.targetPos);
        }
        addControl(tween);
        this.listener = this;
        this.mode = 4;
      }
      // Detaches the item so it sends no further callbacks.
      screen.listener = null;
      
      break;
    case 12051: 
      finishMove();
    }
  }
}
