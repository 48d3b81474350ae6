/*
 * Base class for every combatant: it keeps the attribute and stat arrays, runs one timed action at
 * a time, moves on the tile map, resolves attacks and draws floating numbers, status labels and an
 * HP bar. startAction saves the stats it changes into actionParams and sets the action's length in
 * ticks. update advances the action each tick, and finishAction puts the saved stats back.
 * Movement keeps the grid cell (attrs[1..2]) and pixel position (attrs[3..4]) in step and writes
 * stats[0] into the map overlay. attack fills floatingTexts through showDamage, and
 * drawFloatingTexts lets those entries rise until they are dropped.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public abstract class Fighter implements Renderable {
  /**
   * Indexed by actionType minus one in drawActionLabel: types 1 and 15 use entry 0, and types 2 to
   * 4 use entries 1 to 3.
   */
  private static final String[] statusNames = { "毒", "冰", "降", "晕" };
  
  /**
   * Indexed by stats[13]; setElement keeps that index within 0 to 5.
   */
  private static final int[] elementColors = { 16765780, 565248, 165886,
                                             16713474, 6696214, 0x000000 };
  
  /**
   * Index 0 is the id passed to GameData lookups, 1 and 2 the grid position, 3 and 4 the pixel
   * position, 5 the state, 6 the facing direction; setState also zeroes index 7.
   */
  public int[] attrs;
  
  /**
   * Index 5 is current HP and 7 its maximum (drawHpBar divides by it, so it must be nonzero), 6 is
   * MP, 3 the step size in pixels, 9 and 10 the attack and defence used by attack, 13 and 14
   * element and element power.
   */
  public int[] stats;
  
  public boolean hidden;
  
  public boolean visible = true;
  
  // entries are { label, rise offset }
  public Vector floatingTexts;
  
  /**
   * Shared by all fighters; attack uses it for the damage spread.
   */
  public static Random random = new Random();
  
  public int animFrame;
  
  public int skillType;
  
  public boolean active;
  
  public int targetX;
  
  public int targetY;
  
  public int targetDir;
  
  /**
   * -1 means no action is running; only 0 to 4 and 15 are ever stored.
   */
  public int actionType;
  
  public int[] actionArgs;
  
  public Vector actionParams;
  
  /**
   * Both counted in ticks; update ends the action once elapsed passes duration.
   */
  public int elapsed;
  
  public int duration;
  
  public int effectIndex;
  
  public int effectTimer;
  
  public int restTicks;
  
  public Fighter() {
    this.restTicks = 0;
    this.floatingTexts = new Vector();
    this.skillType = 0;
    this.active = false;
    this.actionType = -1;
  }
  
  public abstract int tick(int key);
  
  public void update() {
    // Types 1 and 15 take actionArgs[0] damage on every tick that is a multiple of 13. The dying
    // flag makes sure a kill from this damage is reported to the player only once per enemy.
    if (this.actionType > -1) {
      this.elapsed++;
      if (this.elapsed > this.duration) {
        finishAction();
      } else if ((this.actionType == 1 || this.actionType == 15) && this.elapsed % 13 == 0) {
        showDamage(this.actionArgs[0], null);
        if (isDead() && this instanceof EnemyBrain &&
          !((EnemyBrain)this).dying) {
          ((EnemyBrain)this).dying = true;
          GameScreen.player.updateProgress(this, (GameScreen.player.skillType == 6));
        } 
      } 
    } 
  }
  
  public abstract void render(Graphics paramGraphics, int paramInt1, int paramInt2);
  
  public void renderIfActive(Graphics g, int x, int y) {
    // The label is drawn only while an action runs and the state is 5 to 8, the same states in
    // which drawFloatingTexts draws.
    if (this.actionType > -1 && (
      this.attrs[5] == 5 || this.attrs[5] == 6 || this
      .attrs[5] == 7 || this.attrs[5] == 8))
      drawActionLabel(g, x, y, this.actionType); 
  }
  
  public void finishAction() {
    // restore the stats saved when the action started
    switch (this.actionType) {
      case 0:
        GameScene.paused = false;
        GameScene.tickCount = 0;
        break;
      case 2:
        // actionParams holds the values as strings, pushed by startAction in the order they are
        // read here.
        this.stats[4] = Integer
          .parseInt((String)this.actionParams.elementAt(0));
        break;
      case 3:
        this.stats[9] = Integer.parseInt((String)this.actionParams.elementAt(0));
        this.stats[10] = Integer.parseInt((String)this.actionParams
            .elementAt(1));
        break;
      case 4:
        this.stats[4] = Integer.parseInt((String)this.actionParams.elementAt(0));
        break;
    } 
    this.actionType = -1;
    this.actionParams = null;
    this.effectTimer = 0;
    this.effectIndex = 0;
    this.elapsed = 0;
    this.duration = 0;
    this.actionArgs = null;
  }
  
  /**
   * Unlike finishAction, this drops the action without restoring any saved stats, and it always
   * unpauses GameScene whatever the action type was.
   */
  public void resetAction() {
    GameScene.paused = false;
    GameScene.tickCount = 0;
    this.actionType = -1;
    this.elapsed = 0;
    this.duration = 0;
    this.actionArgs = null;
    this.actionParams = null;
    this.effectIndex = 0;
    this.effectTimer = 0;
  }
  
  public void startAction(Fighter target, int actionType) {
    // A second type-0 action on a GameScene that is already paused is ignored, so the pause that
    // is running keeps its tick count.
    if (actionType == 0 && target instanceof GameScene && 
      GameScene.paused)
      return; 
    // The running action is ended first so its stats are restored. Otherwise the value saved next
    // would already be reduced and would later be "restored" to the wrong number.
    if (this.actionType != -1)
      finishAction(); 
    this.actionParams = new Vector();
    this.actionType = actionType;
    if (this.actionType < 0 || (
      this.actionType > 4 && this.actionType != 15))
      this.actionType = -1; 
    // For an unknown type, now -1, the duration is 0 and actionArgs is {0, 0}, so update never
    // treats it as running.
    this.duration = calcDuration(target, this.actionType);
    this.actionArgs = calcActionValues(target, this.actionType);
    switch (this.actionType) {
      case 0:
        GameScene.paused = true;
        GameScene.tickCount = this.actionArgs[0];
        return;
      case 2:
        this.actionParams.addElement(String.valueOf(this.stats[4]));
        this.stats[4] -= this.actionArgs[0];
        // A negative result becomes 1, while an exact 0 stays 0.
        this.stats[4] = (this.stats[4] < 0) ? 1 : this.stats[4];
        break;
      case 3:
        this.actionParams.addElement(String.valueOf(this.stats[9]));
        this.actionParams.addElement(String.valueOf(this.stats[10]));
        this.stats[9] -= this.actionArgs[0];
        this.stats[10] -= this.actionArgs[1];
        this.stats[9] = (this.stats[9] < 0) ? 1 : this.stats[9];
        this.stats[10] = (this.stats[10] < 0) ? 1 : this.stats[10];
        break;
      case 4:
        this.actionParams.addElement(String.valueOf(this.stats[4]));
        // calcActionValues already read stats[4] before this line, so actionArgs[0] holds the
        // value that was zeroed.
        this.stats[4] = 0;
        break;
    } 
  }
  
  public int getElement() {
    return this.stats[13];
  }
  
  public int getElementPower() {
    return this.stats[14];
  }
  
  /**
   * Resets animFrame and attrs[7] so the new state's animation starts from its first frame.
   */
  public void setState(int state) {
    this.animFrame = 0;
    this.attrs[5] = state;
    this.attrs[7] = 0;
  }
  
  public void setGridPos(int gridX, int gridY) {
    this.attrs[1] = gridX;
    this.attrs[2] = gridY;
  }
  
  public void setPosition(int pixX, int pixY) {
    this.attrs[3] = pixX;
    this.attrs[4] = pixY;
  }
  
  public void setDirection(int dir) {
    this.animFrame = 0;
    this.attrs[6] = dir;
  }
  
  public void setTarget(int gridX, int gridY, int dir) {
    this.targetX = gridX;
    this.targetY = gridY;
    this.targetDir = dir;
    setState(11);
  }
  
  public void setAttrs(int[] attrs) {
    // The arrays are copied, so later changes to the caller's array do not reach this fighter.
    this.attrs = new int[attrs.length];
    System.arraycopy(attrs, 0, this.attrs, 0, this.attrs.length);
  }
  
  public void setStats(int[] stats) {
    this.stats = new int[stats.length];
    System.arraycopy(stats, 0, this.stats, 0, this.stats.length);
  }
  
  public void setElement(int type) {
    // Out of range values become 5, the last elementColors index, so drawHpBar stays in bounds.
    if (type < 0 || type > 5)
      type = 5; 
    this.stats[13] = type;
  }
  
  public void setElementPower(int power) {
    if (power < 0)
      power = 0; 
    this.stats[14] = power;
  }
  
  public boolean isDead() {
    return (this.stats[5] <= 0 || this.attrs[5] == 8);
  }
  
  public boolean canUseSkill(int skillType) {
    // Needs both the skill and at least its MP cost in stats[6]; equal MP is enough.
    return (GameData.hasSkill(this.attrs[0], skillType) && this.stats[6] >= GameData.skillMpCost(this.attrs[0], skillType));
  }
  
  public void useSkill() {
    consumeMp(GameData.skillMpCost(this.attrs[0], this.skillType));
    GameData.addSkillUse(0, this.skillType, 1);
    (GameData.skillLists[0][this.skillType << 1])[7] = (short)((GameData.skillLists[0][this.skillType << 1])[7] - 1);
    if ((GameData.skillLists[0][this.skillType << 1])[7] <= 0) {
      (GameData.skillLists[0][this.skillType << 1])[1] = 0;
      (GameData.skillLists[0][this.skillType << 1])[6] = (short)((GameData.skillLists[0][this.skillType << 1])[6] + 1);
      (GameData.skillLists[0][this.skillType << 1])[7] = (short)((GameData.skillLists[0][this.skillType << 1])[6] * 10);
      (GameData.skillLists[0][this.skillType << 1])[8] = (GameData.skillLists[0][this.skillType << 1])[7];
    } 
  }
  
  /**
   * All amounts are scaled from the given fighter's stats[14], except type 4. Type 1 with
   * stats[14] = 90 gives 90 / 30 * 4 = 12 damage per 13-tick pulse, and a result of 0 is raised to
   * 1.
   */
  private int[] calcActionValues(Fighter target, int actionType) {
    int[] values = { 0, 0 };
    switch (actionType) {
      case 0:
        // For example, 25 gives 20 ticks for GameScene.tickCount, and anything under 10 gives 10.
        values[0] = (target.stats[14] / 10) * 10;
        values[0] = (values[0] > 0) ? values[0] : 10;
        break;
      case 1:
      case 15:
        values[0] = (target.stats[14] / 30) * 4;
        values[0] = (values[0] > 0) ? values[0] : 1;
        break;
      case 2:
        values[0] = (target.stats[14] / 30) * 4;
        values[0] = (values[0] > 0) ? values[0] : 1;
        break;
      case 3:
        values[0] = (target.stats[14] / 100) * 3;
        values[1] = (target.stats[14] / 100) * 3;
        values[0] = (values[0] > 0) ? values[0] : 1;
        values[1] = (values[1] > 0) ? values[1] : 1;
        break;
      case 4:
        values[0] = this.stats[4];
        break;
    } 
    return values;
  }
  
  /**
   * Works in seconds first, with a minimum of one unit before multiplying. Type 1 with stats[14] =
   * 90 gives 3 * 4 = 12 seconds, which is 12 * 1000 / 66 = 181 ticks.
   */
  private int calcDuration(Fighter target, int actionType) {
    int duration = 0;
    switch (actionType) {
      case 0:
        duration = target.stats[14] / 10;
        duration = (duration > 0) ? duration : 1;
        duration *= 5;
        break;
      case 1:
      case 15:
        duration = target.stats[14] / 30;
        duration = (duration > 0) ? duration : 1;
        duration *= 4;
        break;
      case 2:
        duration = target.stats[14] / 30;
        duration = (duration > 0) ? duration : 1;
        duration *= 8;
        break;
      case 3:
        duration = target.stats[14] / 20;
        duration = (duration > 0) ? duration : 1;
        duration *= 2;
        break;
      case 4:
        duration = target.stats[14] / 50;
        duration = (duration > 0) ? duration : 1;
        break;
    } 
    // seconds converted to ticks
    return duration * 1000 / 66;
  }
  
  public void moveStep(int dir) {
    // The old cell is cleared before moving. Otherwise it would stay marked after the fighter has
    // left it.
    GameScreen.gameMap.setOverlayAtPixel(this.attrs[1], this.attrs[2], (byte)0);
    moveDirection(dir);
    // When blocked, the pixel position snaps back to the grid cell and the fighter goes to state
    // 0, which stops any walk.
    if (GameData.isBlocked(this.attrs[3], this.attrs[4])) {
      setPosition(this.attrs[1], this.attrs[2]);
      setState(0);
    } else {
      setGridPos(this.attrs[3], this.attrs[4]);
    } 
    GameScreen.gameMap.setOverlayAtPixel(this.attrs[1], this.attrs[2], (byte)this.stats[0]);
  }
  
  /**
   * Closes the x distance first and then y, one step per call. It returns Integer.MAX_VALUE on
   * arrival, after restoring state 0 and targetDir, and 0 while still moving.
   */
  public int moveTowardTarget() {
    if (this.attrs[1] < this.targetX) {
      this.attrs[6] = 1;
      stepDirection(this.attrs[6]);
    } else if (this.attrs[1] > this.targetX) {
      this.attrs[6] = 0;
      stepDirection(this.attrs[6]);
    } else if (this.attrs[2] < this.targetY) {
      this.attrs[6] = 3;
      stepDirection(this.attrs[6]);
    } else if (this.attrs[2] > this.targetY) {
      this.attrs[6] = 2;
      stepDirection(this.attrs[6]);
    } 
    if (this.attrs[1] == this.targetX && this.attrs[2] == this.targetY) {
      setState(0);
      setDirection(this.targetDir);
      return Integer.MAX_VALUE;
    } 
    return 0;
  }
  
  public void stepDirection(int dir) {
    GameScreen.gameMap.setOverlayAtPixel(this.attrs[1], this.attrs[2], (byte)0);
    moveDirection(dir);
    // do not overshoot the target
    switch (dir) {
      case 0:
        if (this.attrs[3] < this.targetX)
          this.attrs[3] = this.targetX; 
        break;
      case 1:
        if (this.attrs[3] > this.targetX)
          this.attrs[3] = this.targetX; 
        break;
      case 2:
        if (this.attrs[4] < this.targetY)
          this.attrs[4] = this.targetY; 
        break;
      case 3:
        if (this.attrs[4] > this.targetY)
          this.attrs[4] = this.targetY; 
        break;
    } 
    if (GameData.isBlocked(this.attrs[3], this.attrs[4])) {
      setPosition(this.attrs[1], this.attrs[2]);
    } else {
      setGridPos(this.attrs[3], this.attrs[4]);
    } 
    GameScreen.gameMap.setOverlayAtPixel(this.attrs[1], this.attrs[2], (byte)this.stats[0]);
  }
  
  /**
   * Direction 0 is -x, 1 is +x, 2 is -y and 3 is +y. A step that would leave the map is skipped
   * entirely, not shortened. With x = 6 and step 6, moving left does nothing because 6 > 6 fails.
   */
  public void moveDirection(int dir) {
    switch (dir) {
      case 0:
        if (this.attrs[3] > this.stats[3])
          this.attrs[3] -= this.stats[3]; 
        break;
      case 1:
        if (this.attrs[3] < TileMap.mapPixelWidth - this.stats[3])
          this.attrs[3] += this.stats[3]; 
        break;
      case 2:
        if (this.attrs[4] > this.stats[3])
          this.attrs[4] -= this.stats[3]; 
        break;
      case 3:
        if (this.attrs[4] < TileMap.mapPixelHeight - this.stats[3])
          this.attrs[4] += this.stats[3]; 
        break;
    } 
  }
  
  public void attack(Fighter target, boolean effectFromRoll, boolean couldDamage) {
    if (target.isDead())
      return; 
    // Against a GameScene in state 7 the roll chance depends on stats[2] versus this.stats[3]. A
    // gap of -2 gives factor -20 and chance 20, any positive gap gives 10, and equal values give
    // 20.
    if (effectFromRoll && target instanceof GameScene && target.attrs[5] == 7) {
      int factor = (target.stats[2] - this.stats[3]) * 10;
      int chance = (factor < 0) ? -factor : ((factor > 0) ? 10 : 20);
      if (GameData.rollChance(chance)) {
        GameScene.mode = -1;
        target.setState(5);
      } else {
        target.showDamage(this.stats[9] / 10, null);
      } 
    } 
    if (couldDamage && target.attrs[5] != 7 && target.attrs[5] != 14) {
      int relation = 0;
      int elementBonus = 0;
      int skillPower = 0;
      int extraDamage = 0;
      int attackValue = this.stats[9];
      relation = GameData.elementRelation(getElement(), target.getElement());
      // Only relation 0 adds this fighter's element power; every other relation adds nothing.
      switch (relation) {
        case 0:
          elementBonus = getElementPower();
          break;
      } 
      skillPower = GameData.skillPower(this.attrs[0], this.skillType);
      if (target instanceof EnemyBrain)
        switch (this.skillType) {
          case 2:
          case 3:
          case 4:
          case 5:
            skillPower += GameData.skillLevel(this.attrs[0], this.skillType) * 10;
            break;
        }  
      // While GameScene is paused or its timer runs, hits on enemies add the current tick count or
      // timer limit as flat damage.
      if (GameScene.paused && target instanceof EnemyBrain)
        extraDamage += GameScene.tickCount; 
      if (GameScene.timerRunning && target instanceof EnemyBrain)
        extraDamage += GameScene.timerLimit; 
      int damage = extraDamage + attackValue + elementBonus + skillPower;
      if (target instanceof EnemyBrain) {
        int critChance = this.stats[23];
        // Critical chance is capped at 20 before the skill adjusts it. Skills 2, 4, 5 and 6 set it
        // to -1 for the roll at 455, and skill 6 instead always doubles damage.
        critChance = (critChance > 20) ? 20 : critChance;
        switch (this.skillType) {
          case 2:
          case 4:
          case 5:
            critChance = -1;
            break;
          case 3: {
            int rateBonus = GameData.skillRate(this.attrs[0], this.skillType);
            rateBonus = (rateBonus > 50) ? 50 : rateBonus;
            critChance += rateBonus;
            break;
          }
          case 6:
            critChance = -1;
            damage *= 2;
            break;
        } 
        if (GameData.rollChance(critChance)) {
          damage *= 2;
          target.showDamage(0, "会心一击");
        } 
      } 
      // random spread of 90% to 109%
      int fluctuatedDamage = damage * (90 + Math.abs(random.nextInt()) % 20) / 100;
      // Defence only subtracts from the 75% share, so 25% always gets through. For damage 100 with
      // the lowest roll: 90, then 67 - 30 defence = 37, plus 22 piercing, for 59.
      int defendedDamage = fluctuatedDamage * 75 / 100 - target.stats[10];
      int piercingDamage = fluctuatedDamage * 25 / 100;
      defendedDamage = (defendedDamage < 0) ? 0 : defendedDamage;
      piercingDamage = (piercingDamage < 0) ? 0 : piercingDamage;
      target.showDamage(defendedDamage + piercingDamage, null);
      // On map 3, fighter id 39 dies outright once HP falls below three fifths of its maximum;
      // with 100 max HP that is below 60.
      if (TileMap.mapId == 3 && target.attrs[0] == 39 && target.stats[5] < 3 * target.stats[7] / 5) {
        target.stats[5] = 0;
        target.setState(8);
      } 
      if (target.isDead() && target instanceof EnemyBrain &&
        !((EnemyBrain)target).dying) {
        ((EnemyBrain)target).dying = true;
        ((GameScene)this).updateProgress(target, (this.skillType == 6));
      } 
      if (target instanceof EnemyBrain)
        switch (this.skillType) {
          case 2: {
            int value = GameData.skillLevel(this.attrs[0], this.skillType) * 2;
            value = (value > 50) ? 50 : value;
            ((GameScene)this).healHp((defendedDamage + piercingDamage) * value / 100);
            break;
          }
          case 5: {
            int value = GameData.skillRate(this.attrs[0], this.skillType);
            value = (value > 50) ? 50 : value;
            break;
          }
        }  
      if (target instanceof GameScene) {
        // A GameScene target's stats[16] goes up by two on each damaging hit.
        target.stats[16]++;
        target.stats[16]++;
      } 
    } 
    // This runs even when couldDamage is false. Targets outside states 7 and 14 go to state 6
    // unless already dead (8), and a GameScene target can also trigger a 500 ms vibration. A
    // GameScene target in state 7 or 14 goes to state 14.
    if (target.attrs[5] != 7 && target.attrs[5] != 14) {
      if (target.attrs[5] != 8) {
        target.setState(6);
        if (ItemMenuScreen.vibrationEnabled &&
          target instanceof GameScene)
          Display.getDisplay(Midlet.instance).vibrate(500); 
      } 
    } else if (target instanceof GameScene) {
      target.setState(14);
    } 
  }
  
  public void showDamage(int damage, String label) {
    // The floating entry is queued before damage is clamped, so the label shows the full amount.
    // Damage 0 gives "0" and negative damage gives a label without "-", so drawFloatingTexts draws
    // these like text labels.
    String flag = "0";
    if (label == null) {
      label = String.valueOf(-damage);
      flag = "0";
    } 
    String[] entry = { label, flag };
    this.floatingTexts.addElement(entry);
    // HP never goes below 0, and reaching 0 switches the state to 8.
    if (damage > this.stats[5])
      damage = this.stats[5]; 
    this.stats[5] -= damage;
    if (this.stats[5] < 0)
      this.stats[5] = 0; 
    if (isDead())
      setState(8); 
  }
  
  public void consumeMp(int amount) {
    this.stats[6] -= amount;
    if (this.stats[6] < 0)
      this.stats[6] = 0; 
  }
  
  /**
   * Draws nothing for type 0. Type 15 shows type 1's name without the animation. Other types play
   * the animation until drawAnimated returns index 0 after at least five calls, and then stop.
   */
  public void drawActionLabel(Graphics g, int x, int y, int actionType) {
    if (actionType == 0)
      return; 
    this.effectTimer++;
    int idx = actionType;
    if (actionType == 15)
      idx = 1; 
    idx--;
    g.setColor(65535);
    g.drawString(statusNames[idx], x, y - 50, 0);
    if (actionType == 15 || (this.effectTimer > 5 && 
      this.effectIndex == 0))
      return; 
    this.effectIndex = GameData.drawAnimated(g, 0, 
        GameData.animationIndex(0, 15, idx, GameData.frameCount(0) - 1), x, y, this.effectIndex);
  }
  
  /**
   * Entries starting with "-" rise 2 pixels per call and are dropped after 15 calls. Other entries
   * rise 1 pixel and last 30 calls, and a leading "s" is stripped and picks a different colour.
   */
  public void drawFloatingTexts(Graphics g, int x, int y) {
    if (this.attrs[5] != 5 && this.attrs[5] != 6 && this.attrs[5] != 7 && 
      this.attrs[5] != 8)
      return; 
    int yOffset = 0;
    for (int i = 0; i < this.floatingTexts.size(); i++) {
      int color = 4456448;
      int shadow = 16711680;
      String[] entry = (String[])this.floatingTexts.elementAt(i);
      String text = entry[0];
      int ticks = Integer.parseInt(entry[1]);
      if (!entry[0].startsWith("-")) {
        if (entry[0].startsWith("s")) {
          color = 13421772;
          text = text.substring(1);
        } else {
          color = 16776960;
        } 
        shadow = 8947848;
        ticks++;
      } else {
        ticks += 2;
      } 
      GameData.drawOutlinedText(g, text, x, y - 20 - ticks, Graphics.BOTTOM | Graphics.HCENTER, color, shadow);
      // entries that have risen far enough are dropped, and the next one is visited at i
      this.floatingTexts.removeElementAt(i);
      if (ticks < 30) {
        entry[1] = String.valueOf(ticks);
        this.floatingTexts.insertElementAt(entry, i);
      } else {
        i--;
      } 
    } 
  }
  
  public void drawIcon(Graphics g, int anchorX, int anchorY) {
    int frame = 3;
    // Only id 0 picks a direction-based icon frame; every other id uses frame 3.
    if (this.attrs[0] == 0) {
      int iconBaseIdx = 10;
      frame = GameData.animationIndex(0, iconBaseIdx, this.attrs[6], 
          GameData.frameCount(this.attrs[0]) - 1);
    } 
    GameData.drawAnimated(g, this.attrs[0], frame, anchorX, anchorY, 0);
  }
  
  public void drawHpBar(Graphics g, int x, int y, int barColor) {
    int barWidth = 20;
    int barHeight = 2;
    int baseX = x - 10;
    int baseY = y - 40;
    // The fill width is rounded up, so any HP above zero shows at least one pixel. With 7 of 30 HP
    // the width is 140 / 30 = 4, remainder 20, giving 5 pixels.
    int fillWidth = this.stats[5] * barWidth / this.stats[7] + ((this.stats[5] * barWidth % this.stats[7] > 0) ? 1 : 0);
    int borderSize = 1;
    int borderWidth = barWidth + borderSize;
    int borderHeight = barHeight + borderSize;
    int borderX = baseX - borderSize;
    int borderY = baseY - borderSize;
    g.setColor(barColor);
    g.fillRect(baseX, baseY, fillWidth, barHeight);
    // A six-pixel circle in the element's colour sits just left of the bar, centred on the
    // border's height.
    int elementColor = elementColors[this.stats[13]];
    g.setColor(elementColor);
    int elementSize = 3;
    int elementCenterY = borderY + borderHeight / 2;
    g.fillArc(borderX - elementSize * 2, elementCenterY - elementSize, 
        elementSize * 2, elementSize * 2, 0, 360);
    // The outlines are drawn after the fills so they stay visible on top of the colour.
    g.setColor(0);
    g.drawRect(borderX, borderY, borderWidth, borderHeight);
    g.drawArc(borderX - elementSize * 2, elementCenterY - elementSize, 
        elementSize * 2, elementSize * 2, 0, 360);
  }
}
