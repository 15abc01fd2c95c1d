// Excerpt of a larger class: it holds the boss and enemy update logic, the
// state setters and the sprite and projectile handling. Members declared in
// the other parts of the class are listed below with the signatures this part uses.
// public static final int shiftLeft8(int value)
// public static final int shiftRight8(int value)
// public static void playSound(int id, int volume)
// private static int resolveVerticalCollision(int[] sprite, int index, boolean flag)
// static boolean resolveHorizontalCollision(int[] sprite, int index, boolean flag)
// static int checkSpriteOverlap(int[] first, int[] second, int firstIndex, int secondIndex, int mode)
// static void setSpriteState(int[] sprite, int index, int state)
// private static void setAction(int action)
// private static void updateHud()
// private static void placeEnemies()
// private static void spawnEnemy(int type, int x, int y)
// private static void updatePhase()
class EnemyManager {
  // ---- 状态机常量 ----
  static final int BOSS_STATE_HORIZONTAL_PATH = 1;        // 水平运动
  static final int BOSS_STATE_MOVE_DIAGONAL = 2;        // 斜走
  static final int BOSS_STATE_BUBBLES = 3;        // 泡泡
  static final int BOSS_STATE_ENTER_SCREEN = 4;        // 入场
  static final int BOSS_STATE_VERTICAL_PATH = 5;        // 上跳
  static final int BOSS_STATE_FOLLOWER = 6;        //跟随
  static final int BOSS_STATE_SPAWN_TURRETS = 7;        //刷怪
  static final int BOSS_STATE_MOVE_TO_CENTER = 8;        //移动到中心
  static final int BOSS_STATE_CHARGE = 9;        //移动到中心
  static final int BOSS_STATE_LAST_BUBBLE = 10;        //泡泡II
  static final int BOSS_STATE_RELEASE_VICTORY = 11;        //离场
  static final int BOSS_X = 0;   // m_boss[0]
  static final int BOSS_Y = 1;   // m_boss[1]

// 静态字段
public static int   baseSpeed   = 28;
public static int   tick;
public static int[] enemyData;                 // 敌人，每个占 18 个 int
public static int[] playerState;               // m_boss
private static int   cameraTimer = 0;
private static boolean allDead     = false;
public static int[] orbitSlots;                // 环绕 Boss 的子弹槽偏移
public static int[] tileFlags;                 // 子弹，每个占 16 个 int
public  static int[] auxData;                  // 召唤者
private static int[] cheatIndex;               // 召唤者出现位置
public static int[] playerData;                // 玩家
public static int[] attackFlags;
public  static int startY = 3;
public  static int activeIndex;
public  static int[] bossSprites;              // Boss 炮塔，每个占 12 个 int
public  static int phase = -1;
public  static int enemyKills;
public  static boolean bossActive3;
public  static boolean canFire = true;
public  static boolean firstRun = true;
public  static int flashTimer;
public  static int lockedIndex = -1;
public  static int hitSlot = -1;
public  static int exitStage;
public static int mapWidth2;
public static int mapHeight2;
public  static boolean cheatFlag;

/** Boss 移动速度 */
private static final int bossMoveSpeed = ((EnemyManager) null).baseSpeed;

private static void updateBoss() {
  // Position moves before the state checks, so bounds and arrival tests see this update's
  // position.
  playerState[BOSS_X] += playerState[8];
  playerState[BOSS_Y] += playerState[9];
  playerState[4]++;
  switch (playerState[13]) {
     case BOSS_STATE_HORIZONTAL_PATH: {
      // Reversing without clamping works because the boss crosses a bound by at most one step at
      // constant speed, so the next step brings it back inside. The [6] values match setBossState:
      // 2 for positive velocity, 1 for negative.
      if (playerState[BOSS_X] < shiftLeft8(6) || playerState[BOSS_X] > shiftLeft8(mapWidth2 - 6)) {
        //反向运动
        playerState[8] = -playerState[8];
        if (playerState[8] > 0){
            playerState[6] = 2;
        } else {
          playerState[6] = 1;
        }
        //朝向左右
        playerState[4] = 0;
      }
      if (--playerState[14] <= 0) {
          //一半的几率切换到斜走或泡泡
        setBossState(MathUtil.randomRange(0, 100) > 50 ? BOSS_STATE_MOVE_DIAGONAL : BOSS_STATE_BUBBLES);
      }
      break;
    }
     case BOSS_STATE_MOVE_DIAGONAL: {
      if (playerState[BOSS_X] < shiftLeft8(6) || playerState[BOSS_X] > shiftLeft8(mapWidth2 - 6)) {
        playerState[8] = -playerState[8];
      }
      if (playerState[BOSS_Y] < shiftLeft8(8) || playerState[BOSS_Y] > shiftLeft8(mapHeight2 - 9)) {
        playerState[9] = -playerState[9];
      }
      if (--playerState[14] <= 0) {
        setBossState(MathUtil.randomRange(0, 100) > 50 ? BOSS_STATE_BUBBLES : BOSS_STATE_HORIZONTAL_PATH);
      }
      break;
    }
     case BOSS_STATE_BUBBLES: {
      if (playerState[BOSS_Y] < shiftLeft8(8) || playerState[BOSS_Y] > shiftLeft8(mapHeight2 - 9)) {
        playerState[9] = -playerState[9];
      }
      if (--playerState[14] <= 0) {
        setBossState(MathUtil.randomRange(0, 100) > 50 ? BOSS_STATE_MOVE_DIAGONAL : BOSS_STATE_HORIZONTAL_PATH);
      }
      break;
    }
     case 4: {
      if (playerState[BOSS_Y] < -shiftLeft8(5)) {
        setBossState(BOSS_STATE_VERTICAL_PATH);
      }
      break;
    }
     case BOSS_STATE_VERTICAL_PATH: {
      // Landing is tested only once the boss is below row 14. A collision result of 4 or 64 ends
      // the drop.
      if (playerState[BOSS_Y] > shiftLeft8(14)) {
        int landing = resolveVerticalCollision(playerState, 0, false);
        if (landing == 4 || landing == 64) {
          if (allDead) {
            allDead = false;
            placeEnemies();
          }
          setBossState(BOSS_STATE_FOLLOWER);
          // Entering FOLLOWER does not move the boss, so the type-1 effect appears at the landing
          // point.
          spawnProjectile(1, playerState[BOSS_X], playerState[BOSS_Y]);
        }
      }
      break;
    }
     case BOSS_STATE_FOLLOWER: {
      int distX = Math.abs(shiftLeft8(mapWidth2 >> 1) - playerState[BOSS_X]);
      int distY = Math.abs(shiftLeft8(mapHeight2 >> 1) - playerState[BOSS_Y]);
      // Arrival means within 2 tiles of the map center on each axis after the fraction is dropped.
      if (shiftRight8(distX) < 2 && shiftRight8(distY) < 2) {
        setBossState(MathUtil.randomRange(0, 100) > 50 ? BOSS_STATE_MOVE_DIAGONAL : BOSS_STATE_HORIZONTAL_PATH);
      }
      break;
    }
     case BOSS_STATE_SPAWN_TURRETS: {
      int dx = shiftLeft8(mapWidth2 >> 1) - playerState[BOSS_X];
      int dy = shiftLeft8(mapHeight2 >> 1) - playerState[BOSS_Y];
      // Turret blocks are 12 ints each; phase 3 uses block 0 and phase 0 uses block 3. With
      // playerState[20] at -1 this would address a fifth block, so it is read only after the >= 0
      // check below.
      int cheatBase = (3 - playerState[20]) * 12;
      // A velocity whose sign opposes the remaining distance means the boss passed the center this
      // update. That axis is snapped onto the center and stopped.
      if (playerState[8] * dx < 0) {
        playerState[8] = 0;
        playerState[BOSS_X] = shiftLeft8(mapWidth2 >> 1);
      }
      if (playerState[9] * dy < 0) {
        playerState[9] = 0;
        playerState[BOSS_Y] = shiftLeft8(mapHeight2 >> 1);
      }
      // Being within 32 position units on both axes counts as arrived.
      if (Math.abs(dx) < 32 && Math.abs(dy) < 32) {
        playerState[8]   = playerState[9] = 0;
        if (playerState[20] >= 0) {
          if (bossSprites[8 + cheatBase] != 2) {
            // The countdown runs only while the camera is on the player. During a minion's spawn
            // run mapPositions points at auxData, so the boss holds at the center until the camera
            // is handed back.
            if (SceneRenderer.mapPositions == playerData) {
              playerState[14]--;
            }
            if (playerState[14] <= 0) {
              playerState[19] = 25;
              setBossState(BOSS_STATE_ENTER_SCREEN);
              bossSprites[8 + cheatBase] = 0;
              // The turret animation is twice its [9] value for 0..3. Any other value leaves [6]
              // as it was.
              switch (bossSprites[9 + cheatBase]) {
                case 0: bossSprites[6 + cheatBase] = 0; break;
                case 1: bossSprites[6 + cheatBase] = 2; break;
                case 2: bossSprites[6 + cheatBase] = 4; break;
                case 3: bossSprites[6 + cheatBase] = 6; break;
              }
            }
          }
        }
      }
      break;
    }
     case BOSS_STATE_MOVE_TO_CENTER: {
      // 飞出屏幕顶部后停下
      if (playerState[BOSS_Y] < -shiftLeft8(5)) {
        playerState[8] = playerState[9] = 0;
      }
      break;
    }
     case BOSS_STATE_CHARGE: {
        // 移动到中心射出泡泡
      int dx = shiftLeft8(mapWidth2 >> 1) - playerState[BOSS_X];
      int dy = shiftLeft8(mapHeight2 >> 1) - playerState[BOSS_Y];
      int cheatBase2 = (3 - playerState[20]) * 12;
      if (playerState[8] * dx < 0) {
        playerState[8] = 0;
        playerState[BOSS_X] = shiftLeft8(mapWidth2 >> 1);
      }
      if (playerState[9] * dy < 0) {
        playerState[9] = 0;
        playerState[BOSS_Y] = shiftLeft8(mapHeight2 >> 1);
      }
      if (Math.abs(dx) < 32 && Math.abs(dy) < 32) {
        playerState[8] = 0;
        playerState[9] = 0;
        setBossState(BOSS_STATE_LAST_BUBBLE);
      }
      break;
    }
     case BOSS_STATE_LAST_BUBBLE: {
      // The sound is requested on every update while this state lasts.
      playSound(40, 80);
      if (Debug.enabled) {
        Debug.log("m_boss[BOSS_TIMER]: " + playerState[14]);
      }
      if (--playerState[14] < 0) {
        setBossState(BOSS_STATE_RELEASE_VICTORY);
      }
      break;
    }
     case BOSS_STATE_RELEASE_VICTORY: {
      if (playerState[BOSS_Y] < -shiftLeft8(6)) {
        // Snapping to -shiftLeft8(5) puts the boss above the -shiftLeft8(6) threshold with zero
        // velocity, so this branch cannot run again and the 1000000 added to playerData[14] is
        // granted once.
        playerState[BOSS_Y] = -shiftLeft8(5);
        playerState[8] = playerState[9] = 0;
        playSound(32, 80);
        playerData[14] += 1000000;
        updateHud();
        SceneRenderer.mapPositions = playerData;
        SceneRenderer.focusIndex = 0;
      }
      break;
    }
  }
    // 状态 1/2/3 下定时发射子弹
    if (playerState[13] == BOSS_STATE_MOVE_DIAGONAL || playerState[13] == BOSS_STATE_HORIZONTAL_PATH || playerState[13] == BOSS_STATE_BUBBLES) {
        // [15] counts down only in states 1-3, and each volley resets it to 40. A playerState[20]
        // outside -1..3 matches no case, so the timer is not reset.
        if (--playerState[15] <= 0) {
            switch (playerState[20]) {
                case -1:
                case 0:
                    {
                        // 判断玩家相对于 Boss 的位置，选择射击角度偏移
                        int dirDeg;
                        // The base angles are quarter turns (128 of 512), picked by comparing
                        // positions: smaller boss y and x gives 0, smaller y only gives 384,
                        // smaller x only gives 128, and neither gives 256.
                        if (playerState[BOSS_Y] < playerData[1]) {
                            dirDeg = (playerState[BOSS_X] < playerData[0] ? 0 : 384);
                        } else {
                            dirDeg = (playerState[BOSS_X] < playerData[0] ? 128 : 256);
                        }

                        // 根据 playerState[20] 决定子弹数量
                        int shots = 3;
                        if (playerState[20] == -1) {
                            shots = 4;
                        }

                        for (int i = 0; i < shots; i++) {
                            // 计算当前子弹角度
                            int angle = dirDeg + 128 / shots * i;
                            // 计算子弹坐标偏移
                            int xOff = shiftLeft8(2) * MathUtil.sin(angle) >> 16;
                            int yOff = shiftLeft8(2) * MathUtil.cos(angle) >> 16;

                            // 判断炮弹生成是否在地图范围内
                            if (shiftRight8(playerState[0] + xOff) > 1
                                && shiftRight8(playerState[0] + xOff) < mapWidth2 - 2
                                && shiftRight8(playerState[1] + yOff) > 3
                                && shiftRight8(playerState[1] + yOff) < mapHeight2 - 2) {
                                    // 生成子弹
                                    int bulletIdx = spawnProjectile(6, playerState[BOSS_X] + (playerState[2] >> 2) + xOff, playerState[BOSS_Y] + (playerState[3] >> 2) + yOff);
                                // A shot is skipped near the map edges or when all 30 slots are
                                // taken, so a volley can come out short. The velocity is a quarter
                                // of the spawn offset, so each bullet keeps flying along its
                                // angle.
                                if (bulletIdx >= 0) {
                                    tileFlags[8 + bulletIdx] = xOff >> 2;
                                    tileFlags[9 + bulletIdx] = yOff >> 2;
                                }
                            }
                        }
                        playerState[15] = 40;
                        break;
                    }
                case 3:
                case 2:
                case 1:
                    {
                        // 按均匀角度向四周发射子弹
                        int count = 8;
                        if (playerState[20] == 3) {
                            count = 4;
                        } else if (playerState[20] == 2) {
                            count = 6;
                        }
                        for (int i = 0; i < count; i++) {
                            // Spacing is even: 8 shots every 64, 6 every 85 (0..425), and 4 every
                            // 128 shifted by 64 to 64, 192, 320 and 448.
                            int ang = 512 / count * i;
                            if (playerState[20] == 3) {
                                ang += 64;
                            }
                            int xOff = shiftLeft8(2) * MathUtil.sin(ang) >> 16;
                            int yOff = shiftLeft8(2) * MathUtil.cos(ang) >> 16;
                            if (shiftRight8(playerState[0] + xOff) > 1
                                && shiftRight8(playerState[0] + xOff) < mapWidth2 - 2
                                && shiftRight8(playerState[1] + yOff) > 3
                                && shiftRight8(playerState[1] + yOff) < mapHeight2 - 2) {
                                // Even indices get type 3 and odd indices type 2, which use
                                // different flight and burst animations (1 and 3 versus 0 and 2).
                                int idx2 = spawnProjectile((i & 1) == 0 ? 3 : 2, playerState[BOSS_X] + (playerState[2] >> 2) + xOff, playerState[BOSS_Y] + (playerState[3] >> 2) + yOff);
                                if (idx2 >= 0) {
                                    tileFlags[8 + idx2] = xOff >> 2;
                                    tileFlags[9 + idx2] = yOff >> 2;
                                }
                            }
                        }
                        playerState[15] = 40;
                        break;
                    }
            }
        }
    }

    // playerState[20] 为 2、1 或 -1 时更新环绕 Boss 的子弹
    if (playerState[20] == 2 || playerState[20] == 1 || playerState[20] == -1) {
        // The orbit turns 8 steps per update, a full 512-step turn every 64 updates. One
        // subtraction keeps [21] in 0..511.
        playerState[21] += 8;
        if (playerState[21] >= 512) {
            playerState[21] -= 512;
        }
        for (int i = 0; i < 6; i++) {
            int idx = orbitSlots[i];
            // orbitSlots hold slot offsets, not slot numbers, and -1 marks an empty entry.
            if (idx >= 0 && tileFlags[14 + idx] != 0) {
                int ang = 85 * i + playerState[21];
                // 85 * 5 + 511 = 936, which is below 1024, so one subtraction is enough.
                if (ang >= 512) {
                    ang -= 512;
                }
                // 计算环绕半径和偏移
                if (playerState[23] < shiftLeft8(3)) {
                    playerState[23] += 8;
                }
                int xo = playerState[23] * MathUtil.sin(ang) >> 16;
                int yo = playerState[23] * MathUtil.cos(ang) >> 16;

                // 设置环绕子弹位置
                tileFlags[0 + idx] = playerState[BOSS_X] + (playerState[2] >> 2) + xo;
                tileFlags[1 + idx] = playerState[BOSS_Y] + (playerState[3] >> 2) + yo;
            }
            // With -1, only slots 0 and 3 move, at angles 0 and 255 plus the rotation, which is
            // almost opposite.
            if (playerState[20] == -1) {
                i += 2; // 只处理第 0 和第 3 个槽
            }
        }
    }
}

/**
 * 统一设置 Boss 状态
 * @param newState 目标状态 id
 */
private static void setBossState(int newState) {
    playerState[13]  = newState;
    // [14] is set before the switch because SPAWN_TURRETS and CHARGE overwrite it with 80.
    // LAST_BUBBLE gets 20, which lasts 21 updates because its check is < 0.
    if (newState == BOSS_STATE_LAST_BUBBLE) {
        playerState[14] = 20;
    } else {
        playerState[14] = MathUtil.randomRange(150, 300);
    }
    switch (newState) {
        case BOSS_STATE_HORIZONTAL_PATH: {
            // 初始化水平移动状态
            playerState[8] = (MathUtil.randomBelow(100) > 50 ? bossMoveSpeed : -bossMoveSpeed);
            if (playerState[8] > 0) {
                // 向右移动
                playerState[6] = 2;
            } else {
                // 向左移动
                playerState[6] = 1;
            }
            playerState[4] = 0; // 重置帧索引
            playerState[9] = 0; // Y轴速度清零
            break;
        }
        case BOSS_STATE_MOVE_DIAGONAL: {
            // 初始化斜向移动
            playerState[6] = 0;  // 动画
            playerState[4] = 0;
            playerState[8] = (MathUtil.randomBelow(100) > 50 ? bossMoveSpeed : -bossMoveSpeed);
            playerState[9] = (MathUtil.randomBelow(100) > 50 ? bossMoveSpeed : -bossMoveSpeed);
            break;
        }
        case BOSS_STATE_BUBBLES: {
            // 初始化上下移动
            playerState[6] = 3;
            playerState[4] = 0;
            playerState[8] = 0; // X轴速度清零
            playerState[9] = (MathUtil.randomBelow(100) > 50 ? bossMoveSpeed : -bossMoveSpeed);
            break;
        }
        case BOSS_STATE_ENTER_SCREEN:
        case BOSS_STATE_MOVE_TO_CENTER: {
            // 初始化出入场动画
            playerState[6] = 3;
            playerState[4] = 0; // 帧计数器清零
            playerState[8] = 0; // X轴速度清零
            // Unary minus binds first: (-28) << 3 = -224 per update, eight times the normal speed,
            // upward.
            playerState[9] = (-bossMoveSpeed << 3); // 向上快速移动
            break;
        }
        case BOSS_STATE_VERTICAL_PATH: {
            // 初始化垂直移动
            playerState[6] = 4;
            playerState[4] = 0;
            playerState[BOSS_X] = shiftLeft8(MathUtil.randomRange(4, mapWidth2 - 4));
            playerState[BOSS_Y] = -shiftLeft8(5);
            playerState[8] = 0;
            // The boss falls at 28 << 2 = 112 per update from 5 tiles above the top.
            playerState[9] = (bossMoveSpeed << 2);
            break;
        }
        case BOSS_STATE_FOLLOWER: {
            // 向地图中心移动
            playerState[6] = 3;
            playerState[4] = 0;
            int dx = shiftLeft8(mapWidth2 >> 1) - playerState[BOSS_X];
            int dy = shiftLeft8(mapHeight2 >> 1) - playerState[BOSS_Y];
            if (Math.abs(dx) > Math.abs(dy)) {
                // 水平移动为主
                if (dx == 0) {
                    playerState[8] = 0;
                    playerState[9] = bossMoveSpeed * (dy > 0 ? 1 : -1);
                } else {
                    playerState[8] = bossMoveSpeed * (dx > 0 ? 1 : -1);
                    // The minor axis is scaled by dy/dx with 8 extra fraction bits so the boss
                    // heads straight at the center. Example: dx 2560, dy 1280 and speed 28 give
                    // (327680 * 28 / 2560) >> 8 = 14.
                    playerState[9] = ((dy << 8) * playerState[8] / dx) >> 8;
                }
            } else {
                // 垂直移动为主
                if (dy == 0) {
                    playerState[9] = 0;
                    playerState[8] = bossMoveSpeed * (dx > 0 ? 1 : -1);
                } else {
                    playerState[9] = bossMoveSpeed * (dy > 0 ? 1 : -1);
                    playerState[8] = ((dx << 8) * playerState[9] / dy) >> 8;
                }
            }
            break;
        }
        case BOSS_STATE_SPAWN_TURRETS:
        case BOSS_STATE_CHARGE: {
            // 初始化蓄力状态
            playerState[6] = 6;
            playerState[4] = 0;
            int dx = shiftLeft8(mapWidth2 >> 1) - playerState[BOSS_X];
            int dy = shiftLeft8(mapHeight2 >> 1) - playerState[BOSS_Y];
            // 计数器
            playerState[14] = 80;
            // 移除所有环绕的子弹
            for (int i = 0; i < 6; i++) {
                if (orbitSlots[i] >= 0) {
                    tileFlags[14 + orbitSlots[i]] = 0;
                }
            }
            if (Math.abs(dx) > Math.abs(dy)) {
                // 沿X轴快速移动
                playerState[8] = bossMoveSpeed * (dx > 0 ? 1 : -1) << 1;
                playerState[9] = ((dy << 8) * playerState[8] / dx) >> 8;
            } else {
                // 沿Y轴快速移动
                try{
                    playerState[9] = bossMoveSpeed * (dy > 0 ? 1 : -1) << 1;

                    // dy is 0 here only when dx is 0 too, which leaves only [9] = -56.
                    if (dy == 0) {
                        playerState[8] = 0;
                    } else {
                        playerState[8] = ((dx << 8) * playerState[9] / dy) >> 8;
                    }
                } catch (Exception e){
                    if (Debug.enabled) {
                      Debug.log("BOSS_STATE_LAST_BUBBLE: " + e);
                      e.printStackTrace();
                    }
                  } 
            }
            break;
        }
        case BOSS_STATE_RELEASE_VICTORY: {
            // 初始化离场状态
            playerState[6] = 7;
            playerState[4] = 0;
            playerState[8] = 0;
            playerState[9] = -48;
            SceneRenderer.mapPositions = playerState;
            SceneRenderer.focusIndex = 0;
            break;
        }
    }
}
/**
 * 在指定位置生成一个子弹（返回槽偏移）
 * @param type   子弹类型
 * @param posX   初始 X 坐标
 * @param posY   初始 Y 坐标
 * @return 子弹槽偏移（每槽 16 个 int），-1 表示失败
 */
private static int spawnProjectile(int type, int posX, int posY) {
    // The return value is an offset (slot * 16) that callers add field indices to, not a slot
    // number, and -1 when all 30 slots are in use. tileFlags must hold at least 480 ints.
    int idx = -1;
    // 遍历 30 个子弹槽，寻找空闲槽
    for (int i = 0; i < 30 && idx < 0; i++) {
        if (tileFlags[14 + i * 16] == 0) {
            idx = i * 16;
        }
    }
    if (idx < 0) {
        return idx;  // 无空闲槽
    }
    // 初始化子弹槽
    tileFlags[14 + idx] = type;
    // 计数器
    tileFlags[4 + idx] = 0;
    tileFlags[0 + idx] = posX;
    tileFlags[1 + idx] = posY;
    // 速度清零
    tileFlags[8 + idx] = tileFlags[9 + idx] = 0;
    // Types 2-7 get a size of shiftLeft8(1) on both axes. Type 1 keeps whatever size is left in
    // the slot.
    switch (type) {
        case 1:
            tileFlags[6 + idx] = 14;
            break;
        case 2:
        case 4:
            tileFlags[6 + idx] = 0;
            tileFlags[2 + idx] = tileFlags[3 + idx] = shiftLeft8(1);
            break;
        case 3:
        case 5:
            tileFlags[6 + idx] = 1;
            tileFlags[2 + idx] = tileFlags[3 + idx] = shiftLeft8(1);
            break;
        case 6:
        case 7:
            tileFlags[6 + idx] = 15;
            tileFlags[2 + idx] = tileFlags[3 + idx] = shiftLeft8(1);
            break;
        default:
            // 其它类型无特殊初始化
            break;
    }
    return idx;
}


/**
     * 更新子弹：根据类型处理移动、碰撞和移除
     * 每个子弹槽占 16 个 int：
     * [0,1] x, y 坐标
     * [2,3] 尺寸
     * [4]  帧计数
     * [6]  动画
     * [8,9] x, y 速度
     * [10,11] 上一帧的 x, y
     * [14] 类型，0 表示空闲
     */
    private static void updateProjectiles() {
        for (int i = 0; i < 30; i++) {
            int idx = i * 16;
            if (tileFlags[14 + idx] <= 0) {
                continue;
            }

            // 计数器累加
            tileFlags[4 + idx] = tileFlags[4 + idx] + 1;
            // 存储上帧坐标
            tileFlags[10 + idx] = tileFlags[0 + idx];
            // 位移
            tileFlags[0 + idx] = tileFlags[0 + idx] + tileFlags[8 + idx];
            tileFlags[11 + idx] = tileFlags[1 + idx];
            tileFlags[1 + idx] = tileFlags[1 + idx] + tileFlags[9 + idx];

            switch (tileFlags[14 + idx]) {
                case 1:
                    // 到达帧数后移除
                    if (tileFlags[4 + idx] >= SceneRenderer.hdeSprites.getAnimationLength(14)) {
                        tileFlags[14 + idx] = 0;
                    }
                    break;
                case 2:
                case 3:
                case 6:
                    // Zero velocity means the bullet has burst, and it is removed once its current
                    // animation has played out.
                    if (tileFlags[8 + idx] == 0 && tileFlags[9 + idx] == 0) {
                        // 速度为零直接判断动画
                        if (tileFlags[4 + idx] >= SceneRenderer.hdeSprites.getAnimationLength(tileFlags[6 + idx])) {
                            tileFlags[14 + idx] = 0;
                        }
                    } else {
                        // 垂直、水平碰撞检测
                        int vcollide = resolveVerticalCollision(tileFlags, idx, false);
                        if (vcollide != 0 || resolveHorizontalCollision(tileFlags, idx, false)) {
                            // A hit stops the bullet and restarts its counter in the burst
                            // animation. From the next update it takes the zero-velocity branch
                            // until that animation ends.
                            tileFlags[8 + idx] = 0;
                            tileFlags[9 + idx] = 0;
                            tileFlags[4 + idx] = 0;
                            // 根据类型设置动画
                            switch (tileFlags[14 + idx]) {
                                case 2:
                                    tileFlags[6 + idx] = 2;
                                    break;
                                case 3:
                                    tileFlags[6 + idx] = 3;
                                    break;
                                case 6:
                                    tileFlags[6 + idx] = 14;
                                    break;
                            }
                        } else {
                            // 检测射弹与主角碰撞
                            int hit = checkSpriteOverlap(tileFlags, playerData, idx, 0, -1);
                            // Player damage is skipped while playerData[13] is 5 or 6, while
                            // cheatFlag is set, or while playerData[22] is positive. The same test
                            // appears for types 4/5 and 7 and must stay identical.
                            if (hit != 0 && playerData[13] != 5 && playerData[13] != 6 && !cheatFlag && playerData[22] <= 0) {
                                // 角色受创
                                setAction(5);
                                tileFlags[8 + idx] = 0;
                                tileFlags[9 + idx] = 0;
                                tileFlags[4 + idx] = 0;
                                switch (tileFlags[14 + idx]) {
                                    case 2:
                                        tileFlags[6 + idx] = 2;
                                        break;
                                    case 3:
                                        tileFlags[6 + idx] = 3;
                                        break;
                                    case 6:
                                        tileFlags[6 + idx] = 14;
                                        break;
                                }
                            }
                        }
                    }
                    break;
                case 4:
                case 5: {
                    // 检测与主角/敌人碰撞
                    int hitP = checkSpriteOverlap(tileFlags, playerData, idx, 0, -1);
                    if (hitP != 0 && playerData[13] != 5 && playerData[13] != 6 && !cheatFlag && playerData[22] <= 0) {
                        setAction(5);
                        tileFlags[4 + idx] = 0;
                        tileFlags[6 + idx] = (tileFlags[14 + idx] == 5 ? 3 : 2);
                    }
                    // 如果尚未销毁
                    if (tileFlags[6 + idx] != 3 && tileFlags[6 + idx] != 2) {
                        // 与敌人碰撞
                        for (int j = 0; j < 10; j++) {
                            int off = 18 * j;
                            int flag = checkSpriteOverlap(tileFlags, enemyData, idx, off, 1);
                            // Only enemies with flag value 2 set can be hit. A hit sets 32 and
                            // clears 2 (0xFFFFFFFD), so each enemy is struck once. The loop does
                            // not stop after a hit, so one bullet can strike several enemies in
                            // the same update.
                            if (flag != 0 && (enemyData[13 + off] & 2) != 0) {
                                enemyData[13 + off] |= 32;
                                enemyData[13 + off] &= 0xFFFFFFFD;
                                enemyData[8 + off] = 0;
                                enemyData[9 + off] = 0;
                                setSpriteState(enemyData, off, 4);
                                tileFlags[4 + idx] = 0;
                                tileFlags[6 + idx] = (tileFlags[14 + idx] == 5 ? 3 : 2);
                            }
                        }
                    } else {
                        // 如果销毁动画到达则移除
                        if (tileFlags[4 + idx] >= SceneRenderer.hdeSprites.getAnimationLength(tileFlags[6 + idx])) {
                            tileFlags[14 + idx] = 0;
                        }
                        // 从环绕槽中移除
                        for (int k = 0; k < 6; k++) {
                            if (orbitSlots[k] == idx) {
                                orbitSlots[k] = -1;
                            }
                        }
                    }
                    break;
                }
                // Hits here neither stop nor burst a type 7 bullet, so it keeps damaging for as
                // long as it overlaps.
                case 7: {
                    // 检测与主角碰撞
                    int hit = checkSpriteOverlap(tileFlags, playerData, idx, 0, -1);
                    if (hit != 0 && playerData[13] != 5 && playerData[13] != 6 && !cheatFlag && playerData[22] <= 0) {
                        setAction(5);
                    }
                    // 与敌人碰撞
                    for (int j = 0; j < 10; j++) {
                        int off = 18 * j;
                        int flag = checkSpriteOverlap(tileFlags, enemyData, idx, off, 1);
                        if (flag != 0 && (enemyData[13 + off] & 2) != 0) {
                            enemyData[13 + off] |= 32;
                            enemyData[13 + off] &= 0xFFFFFFFD;
                            enemyData[8 + off] = 0;
                            enemyData[9 + off] = 0;
                            setSpriteState(enemyData, off, 4);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
    /*** 更新4个 Boss 炮塔逻辑及与玩家接触 */
    private static void updateTurrets() {
        for (int i = 0; i < 4; i++) {
            int cheatBase = 12 * i;
            bossSprites[cheatBase + 4]++;
            // [8] is 1 while the turret can be touched. Touching sets it to 2, which also blocks
            // the boss countdown in SPAWN_TURRETS. The summoned minion follows the boss phase (3 -
            // playerState[20]), not the turret index i.
            if (bossSprites[cheatBase + 8] == 1) {
                int hit = checkSpriteOverlap(bossSprites, playerData, cheatBase, 0, -1);
                if (hit != 0) {
                    // 玩家碰到炮塔后标记为已触发
                    bossSprites[cheatBase + 8] = 2;
                    spawnMinion(3 - playerState[20]);
                    cameraTimer = 400;
                }
            }
        }
    }
    /**
     * idx 0..3 selects a position pair from cheatIndex, which needs 8 ints, and the minion type.
     * [14] = 1 starts the state machine, and any other idx leaves [13] as it was.
     */
    private static void spawnMinion(int idx) {
        auxData[14] = 1;
        auxData[0] = cheatIndex[idx * 2 + 0];
        auxData[1] = cheatIndex[idx * 2 + 1];
        auxData[9] = (auxData[8] = 0);
        switch (idx) {
            case 0:
                auxData[13] = 0;
                break;
            case 1:
                auxData[13] = 1;
                break;
            case 2:
                auxData[13] = 2;
                break;
            case 3:
                auxData[13] = 3;
                break;
        }
    }
/**
     * 更新召唤者状态机
     * 根据 auxData[13] 调用对应类型的更新
     */
    private static void updateMinion() {
        // [14] of 0 means no minion is active.
        if (auxData[14] == 0) {
            return;
        }
        //位移
        auxData[0] += auxData[8];
        auxData[1] += auxData[9];
        //累积计数
        auxData[4]++;

        switch (auxData[13]) {
            case 0:
                updateMinionType0();
                break;
            case 1:
                updateMinionType1();
                break;

            case 2:
                updateMinionType2();
                break;
            case 3:
                updatePhase();
                break;
        }
    }
// 召唤者类型 0，生成类型 1 的敌人
private static void updateMinionType0() {
    // States: 1 sets five spawns and goes to 3; 2 waits for arrival within 2 tiles of ([15],
    // [16]); 3 starts the spawn animation and moves the camera to the minion; 4 spawns an enemy
    // every 15 updates and, after the fifth, hands the camera back and deactivates; 5 deactivates
    // on arrival. Types 1 and 2 repeat this with another enemy type and must be changed together.
    switch (auxData[14]) {
        case 1:
            // 入场动画准备
            auxData[18] = 5;
            auxData[14] = 3;
            setSpriteState(auxData, 0, 0);
            break;
        case 2:
            // 到达目标位置
            if (shiftRight8(Math.abs(auxData[0] - auxData[15])) <= 2
                    && shiftRight8(Math.abs(auxData[1] - auxData[16])) <= 2) {
                auxData[9] = auxData[8] = 0;
                auxData[14] = 3;
                setSpriteState(auxData, 0, 0);
            }
            break;
        case 3:
            // 入场动画
            auxData[14] = 4;
            setSpriteState(auxData, 0, 4);
            SceneRenderer.mapPositions = auxData;
            SceneRenderer.focusIndex = 0;
            break;
        case 4:
            // 产生怪物
            if (--auxData[17] <= 0) {
                auxData[17] = 15;
                auxData[18]--;
                spawnEnemy(1, auxData[0], auxData[1]);
                if (auxData[18] <= 0) {
                    auxData[14] = 0;
                    SceneRenderer.mapPositions = playerData;
                    SceneRenderer.focusIndex = 0;
                }
            }
            break;
        case 5:
            // 到达目标位置后停用
            if (shiftRight8(Math.abs(auxData[0] - auxData[15])) <= 2
                    && shiftRight8(Math.abs(auxData[1] - auxData[16])) <= 2) {
                auxData[9] = auxData[8] = 0;
                auxData[14] = 0;
            }
            break;
    }
}

// 召唤者类型 1，生成类型 2 的敌人
private static void updateMinionType1() {
    switch (auxData[14]) {
        case 1:
            // 入场准备
            auxData[18] = 5;
            auxData[14] = 3;
            setSpriteState(auxData, 0, 0);
            break;
        case 2:
            // 到达目标位置
            if (shiftRight8(Math.abs(auxData[0] - auxData[15])) <= 2
                    && shiftRight8(Math.abs(auxData[1] - auxData[16])) <= 2) {
                auxData[9] = auxData[8] = 0;
                auxData[14] = 3;
                setSpriteState(auxData, 0, 0);
            }
            break;
        case 3:
            // 入场动画
            auxData[14] = 4;
            setSpriteState(auxData, 0, 4);
            SceneRenderer.mapPositions = auxData;
            SceneRenderer.focusIndex = 0;
            break;
        case 4:
            // 产生怪物
            if (--auxData[17] <= 0) {
                auxData[17] = 15;
                auxData[18]--;
                spawnEnemy(2, auxData[0], auxData[1]);
                if (auxData[18] <= 0) {
                    auxData[14] = 0;
                    SceneRenderer.mapPositions = playerData;
                    SceneRenderer.focusIndex = 0;
                }
            }
            break;
        case 5:
            // 到达目标位置后停用
            if (shiftRight8(Math.abs(auxData[0] - auxData[15])) <= 2
                    && shiftRight8(Math.abs(auxData[1] - auxData[16])) <= 2) {
                auxData[9] = auxData[8] = 0;
                auxData[14] = 0;
            }
            break;
    }
}

// 召唤者类型 2，生成类型 3 的敌人
private static void updateMinionType2() {
    switch (auxData[14]) {
        case 1:
            // 入场准备
            auxData[18] = 5;
            auxData[14] = 3;
            setSpriteState(auxData, 0, 0);
            break;
        case 2:
            // 到达目标位置
            if (shiftRight8(Math.abs(auxData[0] - auxData[15])) <= 2
                    && shiftRight8(Math.abs(auxData[1] - auxData[16])) <= 2) {
                auxData[9] = auxData[8] = 0;
                auxData[14] = 3;
                setSpriteState(auxData, 0, 0);
            }
            break;
        case 3:
            // 进入动画
            auxData[14] = 4;
            setSpriteState(auxData, 0, 4);
            SceneRenderer.mapPositions = auxData;
            SceneRenderer.focusIndex = 0;
            break;
        case 4:
            // 产生敌人
            if (--auxData[17] <= 0) {
                auxData[17] = 15;
                auxData[18]--;
                spawnEnemy(3, auxData[0], auxData[1]);
                if (auxData[18] <= 0) {
                    auxData[14] = 0;
                    SceneRenderer.mapPositions = playerData;
                    SceneRenderer.focusIndex = 0;
                }
            }
            break;
        case 5:
            // 到达目标位置后停用
            if (shiftRight8(Math.abs(auxData[0] - auxData[15])) <= 2
                    && shiftRight8(Math.abs(auxData[1] - auxData[16])) <= 2) {
                auxData[9] = auxData[8] = 0;
                auxData[14] = 0;
            }
            break;
    }
}
}
