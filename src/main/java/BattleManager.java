/*
 * Runs a turn-based battle between a Party and an EnemyTeam, drawn with panels loaded from
 * /battle.bin. run calls fight, which loops over rounds in which each living unit, heroes first
 * and then enemies, takes a turn. A turn is either automatic through act or chosen by the player
 * through the command menus. After each turn showHits animates the damage, checks deaths and
 * prunes defeated enemies, crediting experience and gold. After a loss with canRetry set, the
 * enemies are rebuilt from the saved ids, and update must run again before fight; after a win,
 * victory applies experience, level-ups, gold and items.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 战斗: 我方按指令行动，敌方自动行动，直到一方全灭。画面用 /battle.bin 的面板
public class BattleManager
{
  public static BattleManager instance;
  // 战败后可以重新挑战
  public static boolean canRetry;
  // 战斗中可以使用物品
  public static boolean canUseItems;
  public Party playerTeam;
  public EnemyTeam enemyTeam;
  public boolean quickBattle;
  // 战斗中可用物品(GameConfig.itemRefs)各自的数量
  public int[] usableItemSlots = new int[0];
  // 1 = 战败
  public int battleResult = 0;
  // /battle.bin 的面板: 双方标记, 我方状态, 伤害数字, 气槽, 目标名, 提示, 技能物品, 物品说明
  private static final int TEAMS = 0, BARS = 1, HITS = 2, GAUGE = 3, TARGET = 4, HINT = 5, PICK = 6, DROP = 7;
  // 敌人的形象
  private static final int ENEMY_SPRITE = 6;
  private GameCanvas canvas;
  private Graphics g;
  private BattleScene ui;
  private Image background;
  private Sprite[] sprites;
  private Actor[] skills;
  private Obstacle[] items;
  /**
   * Enemy ids copied at construction: a retry rebuilds the team from them, and fight bounds its
   * turn loop by their count because pruneDefeated removes beaten enemies from enemyTeam.
   */
  private short[] enemyIds;
  /**
   * Last hero to take a turn; pruneDefeated credits enemy gold to this hero.
   */
  private Hero current;
  private String hint;
  /**
   * Frame counter handed to the HITS panel; showHits runs it from 0 to 11.
   */
  private long frame;
  // 画到哪个面板为止: 选技能时到 PICK, 选物品时到 DROP
  private int lastPanel = HINT;

  public BattleManager(GameCanvas canvas, Party party, EnemyTeam enemies, int a, int b, int c, boolean d, boolean quick, Actor[] skills, Obstacle[] items)
  {
    this.canvas = canvas;
    g = canvas.getGraphics();
    playerTeam = party;
    enemyTeam = enemies;
    quickBattle = quick;
    this.skills = skills;
    this.items = items;
    enemyIds = new short[enemies.count];
    // The ids are copied before any enemy can be removed, so a retry can restore the full lineup.
    MathUtil.copyArray(enemies.unitIds, 0, enemyIds, 0, enemyIds.length);
    instance = this;
    ui = new BattleScene(canvas);
    ui.loadResource("/battle.bin");
  }

  // 双方复位，放好形象
  public void update()
  {
    enemyTeam.resetWithMode(0);
    playerTeam.resetWithMode(0);
    try {
      // The mask is 7 | 1 << 6 = 71. If loading fails, an empty 49-slot array is used; the null
      // checks below then skip reloading, and Effect.draw skips units whose sprite is null.
      sprites = Sprite.loadSet(new long[] { 7L | 1L << ENEMY_SPRITE });
    } catch (IOException e) {
      sprites = new Sprite[49];
    }
    for (int i = 0; i < sprites.length; i++) {
      if (sprites[i] != null) {
        sprites[i].reloadImage();
      }
    }
    for (int i = 0; i < playerTeam.count; i++) {
      // Facing 1 is the left-facing standing animation and 3 is the right-facing one, so heroes
      // face left and enemies face right.
      place(playerTeam.units[i], sprites[playerTeam.units[i].kind], Hero.spawnPoints[i], 1);
    }
    for (int i = 0; i < enemyTeam.count; i++) {
      place(enemyTeam.units[i], sprites[ENEMY_SPRITE], Tower.pairs[i], 3);
    }
    ui.panels[TARGET].setTarget(null);
    ui.panels[HITS].bindTargets(ui.panels[TEAMS].widgets, this);
  }

  private void place(Combatant unit, Sprite sprite, short[] point, int facing)
  {
    // Each unit gets a fresh Effect with no stage, so Effect.tick returns at once and the Effect
    // is only used for drawing.
    unit.equipment = new Effect(null);
    unit.equipment.sprite = sprite;
    unit.equipment.posX = point[0];
    unit.equipment.posY = point[1];
    unit.equipment.setAnimation(facing, true);
  }

  // 设置战斗背景
  public void setBackground(int layer, int backgroundId)
  {
    // The layer argument is ignored; the image is cached by GameConfig.loadImage under the key
    // path#0.
    background = GameConfig.loadImage("/bg" + backgroundId + ".png");
  }

  public void run()
  {
    fight();
    // The retry loop revives every hero, restores the enemy count, copies each enemy from
    // Tower.all by its saved id, clears the result and sets up the scene again before fighting.
    while (battleResult == 1 && canRetry && GameMenuUi.showConfirmDialog(g, "战斗失败，是否重新挑战？")) {
      for (int i = 0; i < playerTeam.count; i++) {
        playerTeam.units[i].alive = true;
        ((Hero) playerTeam.units[i]).tickStatus();
      }
      enemyTeam.count = enemyIds.length;
      for (int i = 0; i < enemyIds.length; i++) {
        enemyTeam.units[i] = (Tower) Tower.all[enemyIds[i]].copy();
      }
      battleResult = 0;
      update();
      fight();
    }
    // Victory runs only when fight returned because enemyTeam.count reached zero.
    if (battleResult != 1) {
      victory();
    }
    ui.unload();
    // Input is cleared so that a key still held when the battle ends does not act on the next
    // screen.
    GameCanvas.clearInputState();
  }

  private void fight()
  {
    hint = null;
    while (true) {
      // The bound uses the original enemy count, and unitAt returns null for slots beyond the
      // current count. With 2 heroes and 3 enemies of which one was pruned, i = 4 gives null and
      // is skipped.
      for (int i = 0; i < playerTeam.count + enemyIds.length; i++) {
        Combatant unit = unitAt(i);
        if (unit == null || !unit.alive) {
          continue;
        }
        // The stunned flag is raised only for the duration of this unit's own turn; pickTarget
        // raises the same flag to highlight its choice.
        unit.stunned = true;
        takeTurn(unit);
        unit.stunned = false;
        if (enemyTeam.count == 0) {
          return;
        }
        if (!anyAlive()) {
          battleResult = 1;
          return;
        }
      }
      // At the end of a round, buffs and debuffs tick for each remaining unit; this bound uses the
      // current enemy count, so unitAt never returns null here.
      for (int i = 0; i < playerTeam.count + enemyTeam.count; i++) {
        Combatant unit = unitAt(i);
        unit.tickBuffs();
        unit.tickDebuffs();
      }
    }
  }

  // 我方在前，敌方在后的第 i 个单位(被打倒移除的敌人不算)
  private Combatant unitAt(int i)
  {
    // With 2 heroes, i = 1 gives hero 1 and i = 3 gives enemy 1.
    return i < playerTeam.count ? playerTeam.units[i] : (i - playerTeam.count < enemyTeam.count ? enemyTeam.units[i - playerTeam.count] : null);
  }

  private boolean anyAlive()
  {
    for (int i = 0; i < playerTeam.count; i++) {
      if (playerTeam.units[i].alive) {
        return true;
      }
    }
    return false;
  }

  private void takeTurn(Combatant unit)
  {
    // Each hero's curStats[5] is recorded before the action so that the damage dealt by an
    // automatic action can be shown afterwards.
    int[] before = new int[playerTeam.count];
    for (int i = 0; i < before.length; i++) {
      before[i] = playerTeam.units[i].curStats[5];
    }
    if (unit instanceof Hero) {
      current = (Hero) unit;
    }
    // The action is automatic for an enemy, in quick battle, or when activeSkill is 0 or 2;
    // otherwise the player picks it.
    if (unit instanceof Tower || quickBattle || unit.activeSkill == 0 || unit.activeSkill == 2) {
      unit.maybeCancelSkill();
      unit.act(this);
      hint = null;
      // 自动行动里已判定过生死，伤害由前后体力之差显示
      for (int i = 0; i < before.length; i++) {
        Combatant hero = playerTeam.units[i];
        if (hero.curStats[5] != before[i]) {
          // For example, 120 before and 95 after gives lastDamage 25; lastHitResult 1 keeps the
          // hero drawn even if the hit knocks it out.
          hero.lastDamage = before[i] - hero.curStats[5];
          hero.lastHitResult = 1;
        }
      }
    } else if (!command((Hero) unit)) {
      return;
    }
    showHits();
    // This is the negation of the automatic test above, so endTurn runs only after a player
    // command.
    if (!(unit instanceof Tower) && !quickBattle && unit.activeSkill != 0 && unit.activeSkill != 2) {
      unit.endTurn();
    }
  }

  // 玩家指令；false = 没有行动
  private boolean command(Hero hero)
  {
    // The selected index maps 0 to attack, 1 to skill, and anything else to item; the item entry
    // exists only when canUseItems is set.
    String[] commands = canUseItems ? new String[] { "攻击", "技能", "物品" } : new String[] { "攻击", "技能" };
    while (true) {
      hint = hero.name + "的回合";
      draw();
      // The menu is a 60-pixel strip across the bottom of the screen.
      int choice = GameMenuUi.selectListItem(g, commands, 0, GameCanvas.screenHeight - 60, GameCanvas.screenWidth, 60, 0, 0);
      if (choice == 0) {
        // Cancelling target selection returns null, which falls through and reopens the command
        // menu.
        Combatant target = pickTarget(enemyTeam);
        if (target != null) {
          target.takeDamage(hero.rollAttackAgainst(target));
          hint = hero.name + "攻击" + target.name;
          return true;
        }
      } else if (choice == 1) {
        lastPanel = PICK;
        Actor skill = pickSkill(hero);
        lastPanel = HINT;
        if (skill == null) {
          continue;
        }
        // Costs are stored as negative values: a group 0 skill with skills[2] = -30 needs
        // currentHp of at least 30, and any other group checks currentMp against -skills[4].
        if (skill.group == 0 ? hero.currentHp < -skill.skills[2] : hero.currentMp < -skill.skills[4]) {
          hint = skill.group == 0 ? "精不足" : "气不足";
          draw();
          GameConfig.frameDelay(600);
          continue;
        }
        // A skill with defense 2 or less targets the player's own party; any other skill targets
        // the enemies.
        Combatant target = pickTarget(skill.defense <= 2 ? (BaseUnit) playerTeam : enemyTeam);
        if (target != null) {
          cast(hero, skill, target);
          hint = hero.name + "使用" + skill.name;
          return true;
        }
      } else {
        // Widening lastPanel makes draw render the PICK and DROP panels while an item is being
        // chosen.
        lastPanel = DROP;
        Obstacle item = pickItem();
        lastPanel = HINT;
        Combatant target = item == null ? null : pickTarget(playerTeam);
        if (target != null) {
          target.computeDamageResult(item);
          // The item is applied to the target first, then one copy of that kind is removed from
          // the party.
          playerTeam.removeKeyItem(item.kind);
          hint = hero.name + "使用" + item.name;
          return true;
        }
      }
    }
  }

  // 技能: 命中结果作用于目标，施法者付出代价并得到增益
  public void cast(Hero hero, Actor skill, Combatant target)
  {
    // The caster computes the hit result; the target then receives the item effect (using
    // result[4]), the hit itself and the debuff, and only after that does the caster get the level
    // bonus and the buff.
    int[] result = hero.buildHitResult(skill);
    target.applyItem(skill, result[4]);
    target.takeHit(result);
    target.addDebuff(skill);
    hero.applyLevelBonus(skill);
    hero.addBuff(skill);
  }

  // 左右选择目标，确定键选定，返回键取消
  private Combatant pickTarget(BaseUnit side)
  {
    int index = 0;
    while (true) {
      Combatant target = side.units[index];
      // Dead enemies are skipped by stepping forward; dead party members can still be chosen.
      if (!target.alive && side == enemyTeam) {
        index = (index + 1) % side.count;
        continue;
      }
      // The flag's previous value is saved so that the highlight does not change it once selection
      // moves on.
      boolean marked = target.stunned;
      target.stunned = true;
      ui.panels[TARGET].setTarget(target);
      int key = waitKey();
      target.stunned = marked;
      ui.panels[TARGET].setTarget(null);
      if (key == 256) {
        return target;
      }
      if (key == 8192) {
        return null;
      }
      // Keys 64 and 1 step backwards by adding count - 1 modulo count, and any other key steps
      // forwards. With 3 targets at index 0, key 64 gives (0 + 2) % 3 = 2.
      index = (index + (key == 64 || key == 1 ? side.count - 1 : 1)) % side.count;
    }
  }

  private Actor pickSkill(Hero hero)
  {
    if (hero.effectIds.length == 0) {
      hint = "没有任何技能";
      return null;
    }
    int index = 0;
    while (true) {
      // effectIds hold indices into the shared skill table, so a hero's list is cycled through
      // these indices rather than through the table itself.
      Actor skill = skills[hero.effectIds[index]];
      ui.panels[PICK].showSkillAt(skill.kind);
      hint = skill.name + " " + skill.description;
      int key = waitKey();
      if (key == 256) {
        return skill;
      }
      if (key == 8192) {
        return null;
      }
      index = (index + (key == 64 || key == 1 ? hero.effectIds.length - 1 : 1)) % hero.effectIds.length;
    }
  }

  private Obstacle pickItem()
  {
    short[] refs = GameConfig.itemRefs;
    usableItemSlots = new int[refs.length];
    for (int i = 0; i < refs.length; i++) {
      // Each count is 99 minus getRemaining for that item; a result of 96 gives 3 usable.
      usableItemSlots[i] = 99 - playerTeam.getRemaining(refs[i], 1);
    }
    ScreenPanel pick = ui.panels[PICK];
    pick.widgets[1].shortTables[0] = new short[refs.length];
    int index = 0;
    while (true) {
      pick.cycleSelection(index);
      pick.updateSelection();
      ui.panels[DROP].showDrop(index, 0, usableItemSlots[index]);
      hint = items[refs[index]].name + " x" + usableItemSlots[index];
      int key = waitKey();
      // Confirming an item whose count is 0 does nothing, and selection stays on it.
      if (key == 256 && usableItemSlots[index] > 0) {
        return items[refs[index]];
      }
      if (key == 8192) {
        return null;
      }
      // The confirm key never moves the cursor; only direction keys step it, wrapping in both
      // directions.
      if (key != 256) {
        index = (index + (key == 64 || key == 1 ? refs.length - 1 : 1)) % refs.length;
      }
    }
  }

  // 画面刷新直到按下方向键、确定键或返回键
  private int waitKey()
  {
    // Confirm (256) and back (8192) are tested through their own methods and the four directions
    // through isPressed. The first match in array order is returned, so confirm takes precedence
    // over any direction pressed in the same frame.
    int[] keys = { 256, 8192, 64, 4, 1, 16 };
    while (true) {
      GameCanvas.updateInputState();
      draw();
      for (int i = 0; i < keys.length; i++) {
        if ((i == 0 && GameCanvas.isConfirmPressed()) || (i == 1 && GameCanvas.isBackPressed())
            || (i > 1 && GameCanvas.isPressed(keys[i]))) {
          GameCanvas.clearReleased();
          return keys[i];
        }
      }
      GameCanvas.clearReleased();
      // Each polled frame waits 60 ms, and frameDelay also advances GameConfig.delayCount.
      GameConfig.frameDelay(60);
    }
  }

  // 显示伤害与回复，然后判定生死
  private void showHits()
  {
    ui.panels[HITS].bindTargets(ui.panels[TEAMS].widgets, this);
    // The 12 frames at 60 ms each show the hit numbers for about 720 ms before deaths are decided.
    for (frame = 0; frame < 12; frame++) {
      draw();
      GameConfig.frameDelay(60);
    }
    // Deaths are checked only after the animation, so units that were knocked out stay visible
    // while their damage is shown.
    for (int i = 0; i < playerTeam.count + enemyTeam.count; i++) {
      Combatant unit = unitAt(i);
      unit.checkDeath();
    }
    ui.panels[HITS].bindTargets(ui.panels[TEAMS].widgets, this);
    pruneDefeated();
  }

  // 移除被打倒的敌人，记下经验、掉落与金钱
  public void pruneDefeated()
  {
    Hero hero = current != null ? current : (Hero) playerTeam.units[0];
    // Walking downwards means removing slot i never shifts a slot that has not been visited yet.
    for (int i = enemyTeam.count - 1; i >= 0; i--) {
      Tower enemy = (Tower) enemyTeam.units[i];
      if (!enemy.alive) {
        playerTeam.gainExperience(enemy);
        hero.pendingGold += Hero.computeGoldReward(playerTeam.averageLevel, enemy);
        enemyTeam.removeEnemy(i);
      }
    }
  }

  private void victory()
  {
    int gold = 0;
    // Lines are joined with '|' and later split apart, so each reward appears as its own message.
    StringBuffer text = new StringBuffer("战斗胜利|经验+").append(playerTeam.pendingExp);
    for (int i = 0; i < playerTeam.count; i++) {
      Hero hero = (Hero) playerTeam.units[i];
      gold += hero.pendingGold;
      hero.pendingGold = 0;
      // pendingGold is collected from every hero, fallen ones included, but experience goes only
      // to heroes who are alive.
      if (!hero.alive) {
        continue;
      }
      hero.exp += playerTeam.pendingExp;
      // The loop stops only when level reaches the length of the cap table or exp is below
      // levelCaps[level]; each pass appends a line with the new level, so one battle can yield
      // several level-ups.
      while (hero.level < GameConfig.levelCaps.length && hero.exp >= GameConfig.levelCaps[hero.level]) {
        hero.applyEffects(1);
        hero.recalcStats();
        text.append('|').append(hero.name).append("升到").append(hero.level).append("级");
      }
    }
    if (GameConfig.unlockState == 4) {
      // For example, 50 gold becomes 200.
      gold *= 4;
    }
    playerTeam.gold += gold;
    text.append("|金钱+").append(gold);
    for (int i = 0; i < playerTeam.gainedItemIds.length; i++) {
      playerTeam.addItem(playerTeam.gainedItemIds[i]);
      text.append("|得到").append(TileData.items[playerTeam.gainedItemIds[i]].name);
    }
    for (int i = 0; i < playerTeam.gainedKeyIds.length; i++) {
      playerTeam.addKeyItem(playerTeam.gainedKeyIds[i]);
      text.append("|得到").append(Obstacle.all[playerTeam.gainedKeyIds[i]].name);
    }
    hint = null;
    String[] lines = MathUtil.splitText(text.toString(), '|', 0);
    for (int i = 0; i < lines.length; i++) {
      draw();
      GameMenuUi.showMessage(g, lines[i], 15);
    }
  }

  private void draw()
  {
    g.setColor(0);
    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    g.drawImage(background, 0, 0, 0);
    for (int i = 0; i < playerTeam.count + enemyTeam.count; i++) {
      Combatant unit = unitAt(i);
      // A fallen unit is still drawn while its lastHitResult is nonzero.
      if (unit.alive || unit.lastHitResult != 0) {
        unit.equipment.draw(g, 0, 0);
      }
    }
    ScreenPanel[] panels = ui.panels;
    panels[TEAMS].bindBattleTeams(this);
    panels[BARS].bindCharacterBars(this);
    panels[GAUGE].updateHealthBars();
    panels[HINT].setHint(hint);
    // Panels are drawn in index order up to lastPanel, so PICK (6) and DROP (7) appear only while
    // they are in use; only HITS receives the frame counter.
    for (int i = TEAMS; i <= lastPanel; i++) {
      panels[i].render(g, i == HITS ? frame : 0, 0);
    }
    canvas.refresh();
  }
}
