class EnemyManager {
  public static int baseSpeed = 28;
  public static int tick = 0;
  public static int enemyData[];
  public static int playerState[];
  private static int inputLockTimer = 0;
  private static boolean bossDefeated = false;
  public static int orbitSlots[];
  public static int[] tileFlags;
  public static int auxData[];
  public static int enemyData2[];
  private static int deadCollectibles;
  public static int playerData[];
  public static int effectData[];
  public static int attackFlags[];
  public static int exitData[];
  public static int stageIndex;
  public static int currentPart = -1;
  private static int sceneInitDelay = 0;
  private static int menuDelay = 0;
  public static int worldIndex = 0;
  public static boolean bossActive3 = false;
  public static boolean canFire = true;
  public static int scoreAddAnimTimer = 0;
  public static int lockedEnemy = -1;
  public static int activeAtkSlot = -1;
  public static int bossIndex = -1;
  public static int exitStage = 0;
  private static int playerLevel = 0;
  public static boolean gameOver = false;
  public static int boundLeft;
  public static int boundTop;
  public static boolean isDead;
  public static int enemyCount;
  public static int bossPhase;
  public static int objectCount;
  public static int cameraX;
  private static int cameraY;
  public static int gameMode = 2;
  public static int mapWidth2;
  public static int mapHeight2;
  public static boolean cheatsEnabled = false;
  public static int enemyList[];

  /**
   * This state machine runs on auxData[14]. 1 arms five spawns. 2 and 5 wait until auxData[0..1]
   * is within 2 of the target in auxData[15..16], then stop. 3 moves the camera to auxData. 4
   * spawns, then returns to 0.
   */
  private static void updatePhase() {
    switch (auxData[14]) {
    case 1:
      auxData[18] = 5;
      auxData[14] = 3;
      setSpriteState(auxData, 0, 0);
      return;

    case 2:
      if (shiftRight8(Math.abs(auxData[0] - auxData[15])) > 2
          || shiftRight8(Math.abs(auxData[1] - auxData[16])) > 2)
        return;
      auxData[8] = 0;
      auxData[9] = 0;
      auxData[14] = 3;
      setSpriteState(auxData, 0, 0);
      return;

    case 3:
      auxData[14] = 4;
      setSpriteState(auxData, 0, 4);
      SceneRenderer.mapPositions = auxData;
      SceneRenderer.focusIndex = 0;
      return;

    case 4:
      auxData[17]--;
      if (auxData[17] > 0)
        return;
      // The countdown is reset before spawning, so spawns come 15 ticks apart until auxData[18]
      // reaches 0. The camera is then handed back to the player.
      auxData[17] = 15;
      auxData[18]--;
      spawnEnemy(4, auxData[0], auxData[1]);
      if (auxData[18] > 0)
        return;
      auxData[14] = 0;
      SceneRenderer.mapPositions = playerData;
      SceneRenderer.focusIndex = 0;
      return;

    case 5:
      if (shiftRight8(Math.abs(auxData[0] - auxData[15])) > 2
          || shiftRight8(Math.abs(auxData[1] - auxData[16])) > 2)
        return;
      auxData[8] = 0;
      auxData[9] = 0;
      auxData[14] = 0;
      return;
    }
  }

  /**
   * enemyData2 holds 15 entries of 15 ints. [13] is the type, with 0 meaning free. [14] is the
   * state: 1 chasing, 2 finishing. [0]/[1] are position, [8]/[9] velocity and [4] the frame
   * counter.
   */
  private static void spawnEnemy(int type, int x, int y) {
    int ok = 0;
    int ptr = -1;
    // find a free slot (15 ints per entry)
    for (int i = 0; i < 15 && ok == 0; i++) {
      ptr = i * 15;
      if (enemyData2[ptr + 13] == 0) {
        ok = 1;
        enemyData2[ptr + 13] = type;
        enemyData2[ptr + 0] = x;
        enemyData2[ptr + 1] = y;
      }
    }
    if (ptr >= 0) {
      switch (type) {
      case 1:
        setSpriteState(enemyData2, ptr, 6);
        // The start frame is offset by slot number times 3 (slot 2 starts at 6), so type 1 entries
        // do not animate in step.
        enemyData2[ptr + 4] = (ptr / 15) * 3;
        enemyData2[ptr + 14] = 1;
        return;

      case 2:
        setSpriteState(enemyData2, ptr, 2);
        enemyData2[ptr + 14] = 1;
        return;

      case 3:
        setSpriteState(enemyData2, ptr, 3);
        enemyData2[ptr + 14] = 1;
        return;

      case 4:
        setSpriteState(enemyData2, ptr, 8);
        enemyData2[ptr + 14] = 1;
        return;
      }
    }
  }

  private static void updateEnemies() {
    for (int i = 0; i < 15; i++) {
      int ptr = i * 15;
      if (enemyData2[ptr + 14] == 1) {
        switch (enemyData2[ptr + 13]) {
        case 1:
          break;

        case 2:
        case 3:
        case 4:
          enemyData2[ptr + 4]++;
          break;

        default:
          continue;
        }
        enemyData2[ptr + 0] += enemyData2[ptr + 8];
        enemyData2[ptr + 1] += enemyData2[ptr + 9];
        int dx = playerState[0] - enemyData2[ptr + 0];
        int dy = playerState[1] - enemyData2[ptr + 1];
        // Within 32 on both axes the entry stops. It is nudged by up to a quarter of
        // playerState[2]/[3] and switched to state 2.
        if (Math.abs(dx) < 32 && Math.abs(dy) < 32) {
          enemyData2[ptr + 8] = 0;
          enemyData2[ptr + 9] = 0;
          enemyData2[ptr + 0] += MathUtil.randomRange(-playerState[2] >> 2,
              playerState[2] >> 2);
          enemyData2[ptr + 1] += MathUtil.randomRange(-playerState[3] >> 2,
              playerState[3] >> 2);
          enemyData2[ptr + 14] = 2;
          if (enemyData2[ptr + 13] == 3)
            setSpriteState(enemyData2, ptr, 4);
          else if (enemyData2[ptr + 13] == 4)
            setSpriteState(enemyData2, ptr, 9);
          else
            enemyData2[ptr + 4] = 0;
          continue;
        }
        // head toward the player at a fixed speed along the major axis
        if (Math.abs(dx) > Math.abs(dy)) {
          enemyData2[ptr + 8] = 56 * (dx <= 0 ? -1 : 1);
          // Worked example: dx=-100, dy=50 gives [8]=-56 and [9]=((12800*-56)/-100)>>8=28, so the
          // slope dy/dx is kept and the major axis moves at 56. dx is nonzero here because |dx|
          // exceeds |dy|.
          enemyData2[ptr + 9] = ((((dy << 8) * enemyData2[ptr + 8]) / dx) >> 8);
        } else {
          enemyData2[ptr + 9] = 56 * (dy <= 0 ? -1 : 1);
          // dy is nonzero here, since dx=dy=0 would have passed the 32 check above and continued.
          enemyData2[ptr + 8] = ((((dx << 8) * enemyData2[ptr + 9]) / dy) >> 8);
        }
        continue;
      }
      if (enemyData2[ptr + 14] == 2) {
        enemyData2[ptr + 4]++;
        // The == test counts each finishing entry once, on the exact frame its sequence ends.
        // Later frames keep incrementing [4] past the length without counting again.
        if (enemyData2[ptr + 4] == SceneRenderer.rsoSprite
            .getSequenceLength(enemyData2[ptr + 6]))
          deadCollectibles++;
      }
    }
    // deadCollectibles persists across calls and resets only here. Clearing every type field frees
    // all 15 slots at once.
    if (deadCollectibles == 5) {
      for (int i = 0; i < 15; i++)
        enemyData2[i * 15 + 13] = 0;
      deadCollectibles = 0;
      bossDefeated = true;
      setBossState(4);
    }
  }

  private static void placeEnemies() {
    playerState[20]--;
    playerState[19] = 50;
    playerState[23] = 0;
    switch (playerState[20]) {
    case -1:
      // Steps by 3, so only i=0 and i=3 spawn here.
      for (int i = 0; i < 6; i += 3) {
        int angle = 85 * i;
        int dx = shiftLeft8(0) * MathUtil.cos(angle) >> 16;
        int dy = shiftLeft8(0) * MathUtil.sin(angle) >> 16;
        // Spawns only where the tile position is at least 2 inside the left and right edges, and
        // inside rows 4 to mapHeight2-3.
        if (shiftRight8(playerState[0] + dx) > 1
            && shiftRight8(playerState[0] + dx) < mapWidth2 - 2
            && shiftRight8(playerState[1] + dy) > 3
            && shiftRight8(playerState[1] + dy) < mapHeight2 - 2) {
          int am = spawnProjectile(7, playerState[0] + dx, playerState[1] + dy);
          if (am >= 0) {
            tileFlags[am + 8] = 0;
            tileFlags[am + 9] = 0;
            orbitSlots[i] = am;
          }
        }
      }

      break;

    case 0:
      for (int i = 0; i < 6; i++)
        if (orbitSlots[i] >= 0)
          tileFlags[orbitSlots[i] + 14] = 0;

      break;

    case 1:
    case 2:
      for (int i = 0; i < 6; i++)
        if (orbitSlots[i] >= 0)
          tileFlags[orbitSlots[i] + 14] = 0;

      for (int i = 0; i < 6; i++) {
        int angle = 85 * i;
        int dx = shiftLeft8(0) * MathUtil.cos(angle) >> 16;
        int dy = shiftLeft8(0) * MathUtil.sin(angle) >> 16;
        if (shiftRight8(playerState[0] + dx) > 1
            && shiftRight8(playerState[0] + dx) < mapWidth2 - 2
            && shiftRight8(playerState[1] + dy) > 3
            && shiftRight8(playerState[1] + dy) < mapHeight2 - 2) {
          // Odd slots get type 4 and even slots type 5.
          int am = spawnProjectile((i & 1) != 0 ? 4 : 5, playerState[0] + dx,
              playerState[1] + dy);
          if (am >= 0) {
            tileFlags[am + 8] = 0;
            tileFlags[am + 9] = 0;
            orbitSlots[i] = am;
          }
        }
      }

      break;
    }
  }

  private static int randomDelay() {
    return MathUtil.randomRange(10, 29);
  }

  public static void startLevel() {
    worldIndex = 0;
    if (gameMode == 8) {
      playerData[14] = 0;
      canFire = true;
      if (currentPart != 9) {
        sceneInitDelay = 40;
        menuDelay = 40;
        currentPart = 0;
        showMessage(17 + currentPart, menuDelay + 40);
        enemyCount = 0;
      }
      cheatsEnabled = true;
      playerData[19] = -1;
      bossPhase = 0;
    } else {
      playerData[19] = (int) System.currentTimeMillis();
      cheatsEnabled = false;
      canFire = false;
      sceneInitDelay = 0;
      menuDelay = -1;
      worldIndex = 0;
      playerLevel = 0;
      // playerLevel counts how many of MenuScreen.variables[58..61] are below 20, giving 0 to 4.
      for (int i = 0; i < 4; i++)
        if (MenuScreen.variables[58 + i] < 20)
          playerLevel++;

      if (gameMode == 7) {
        menuDelay = 40;
        if (playerLevel > 0) {
          showMessage(31, 80);
        } else {
          showMessage(53, 80);
          inputLockTimer = 60;
        }
      } else if (gameMode == 3) {
        menuDelay = 40;
        showMessage(34 + stageIndex, 80);
      } else if (gameMode == 6) {
        showMessage(41, 80);
        inputLockTimer = 30;
      } else {
        if (Debug.enabled)
          Debug.log("\nSet player as camera target");
        SceneRenderer.mapPositions = playerData;
        SceneRenderer.focusIndex = 0;
        SceneRenderer.cameraSnap = true;
        inputLockTimer = 50;
        exitStage = 0;
      }
    }
    scoreAddAnimTimer = 0;
    if (MenuScreen.sfxOn)
      Sound.vibrate(200);
    // This overrides the bossPhase=0 set in the mode 8 branch. Modes 1 and 2 always start at 0.
    bossPhase = enemyCount;
    if (gameMode == 1 || gameMode == 2)
      bossPhase = 0;
    playerData[12] = 1;
  }

  /**
   * Most steps mask Sound.keyState to the bits they react to, which drops other keys for the rest
   * of the frame. A matching key then arms a 40-tick countdown. When it expires, currentPart
   * advances and message 17+currentPart shows for 5*80+40=440.
   */
  public static void updateMenuState() {
    switch (currentPart) {

    case 0:
      SceneRenderer.mapPositions = playerData;
      SceneRenderer.focusIndex = 0;
      // Advances when the countdown runs out or key bit 0x10 is held.
      if (--sceneInitDelay > 0 && (Sound.keyState & 0x10) == 0)
        return;
      currentPart = 1;
      menuDelay = 5;
      sceneInitDelay = 0;
      showMessage(17 + currentPart, menuDelay * 80 + 40);
      return;

    case 1:
      SceneRenderer.mapPositions = playerData;
      SceneRenderer.focusIndex = 0;
      Sound.keyState &= 0x43;
      if (sceneInitDelay == 0 && (Sound.keyState & 3) != 0)
        sceneInitDelay = 40;
      if (sceneInitDelay > 0 && --sceneInitDelay <= 0) {
        currentPart = 2;
        menuDelay = 5;
        showMessage(17 + currentPart, menuDelay * 80 + 40);
      }
      return;

    case 2:
      Sound.keyState &= 0x4c;
      if (sceneInitDelay == 0 && (Sound.keyState & 4) != 0)
        sceneInitDelay = 40;
      if (sceneInitDelay > 0 && --sceneInitDelay <= 0) {
        currentPart = 3;
        menuDelay = 5;
        showMessage(17 + currentPart, menuDelay * 80 + 40);
      }
      return;

    case 3:
      Sound.keyState &= 0x640;
      if (sceneInitDelay == 0 && (Sound.keyState & 0x600) != 0)
        sceneInitDelay = 40;
      if (sceneInitDelay > 0 && --sceneInitDelay <= 0) {
        currentPart = 4;
        menuDelay = 5;
        showMessage(17 + currentPart, menuDelay * 80 + 40);
      }
      return;

    case 4:
      Sound.keyState &= 0x10;
      if (sceneInitDelay == 0 && (Sound.keyState & 0x10) != 0)
        sceneInitDelay = 40;
      if (sceneInitDelay > 0 && --sceneInitDelay <= 0) {
        currentPart = 5;
        sceneInitDelay = 0;
        menuDelay = 5;
        showMessage(17 + currentPart, menuDelay * 80 + 40);
      }
      return;

    case 5:
      if (sceneInitDelay == 0 && playerData[20] >= 0)
        sceneInitDelay = 40;
      if (sceneInitDelay > 0 && --sceneInitDelay <= 0) {
        currentPart = 6;
        sceneInitDelay = 40;
        menuDelay = 5;
        enemyCount = 1;
        showMessage(17 + currentPart, menuDelay * 80 + 40);
      }
      return;

    case 6:
      sceneInitDelay--;
      if (sceneInitDelay > 0) {
        // Shows effectData for 40 ticks, then returns the camera. currentPart stays 6.
        SceneRenderer.mapPositions = effectData;
        SceneRenderer.focusIndex = 0;
        return;
      }
      SceneRenderer.mapPositions = playerData;
      SceneRenderer.focusIndex = 0;
      sceneInitDelay = 0;
      return;

    case 7:
      return;

    case 8:
      if (!bossActive3) {
        for (int i = 0; i < objectCount; i++)
          if (exitData[i * 22 + 16] == 0) {
            SceneRenderer.mapPositions = exitData;
            SceneRenderer.focusIndex = i * 22;
            // Setting i to objectCount ends the loop at the first exitData entry (22 ints) whose
            // field 16 is 0.
            i = objectCount;
          }

      }
      if (--sceneInitDelay < 0) {
        SceneRenderer.mapPositions = playerData;
        SceneRenderer.focusIndex = 0;
        sceneInitDelay = 0;
      }
      return;

    case 9:
      if (--sceneInitDelay < 0) {
        SceneRenderer.mapPositions = playerData;
        SceneRenderer.focusIndex = 0;
        sceneInitDelay = 0;
      }
      return;

    case 10:
      if (--sceneInitDelay < 0) {
        SceneRenderer.mapPositions = playerData;
        SceneRenderer.focusIndex = 0;
        sceneInitDelay = 0;
      }
      return;
    }
    // Any unlisted value of currentPart ends the sequence and refocuses on the player.
    currentPart = -1;
    SceneRenderer.mapPositions = playerData;
    SceneRenderer.focusIndex = 0;
  }

  private static void spawnTargetEnemy() {
    int k = shiftLeft8(5);
    showMessage(29, 80);
    isDead = true;
    int x = playerData[0];
    int y = playerData[1];
    // This moves 5 tiles toward the interior. A tile coordinate of 10 gives 10-5=5>3, so x
    // decreases. A coordinate of 6 gives 1, so x increases.
    if (shiftRight8(x) - 5 > 3)
      x -= k;
    else
      x += k;
    if (shiftRight8(y) - 5 > 3)
      y -= k;
    else
      y += k;
    // Existing effectData entries (21 ints each) get bit 0 of field 17 set before the new one is
    // added.
    for (int i = 0; i < enemyCount; i++)
      effectData[i * 21 + 17] |= 1;

    int j = createSprite(x, y, 7, 20);
    enemyCount++;
    setSpriteState(effectData, j, 0);
    lockedEnemy = j;
    effectData[j + 16] = 10;
    if (Debug.enabled)
      Debug.log((new StringBuffer()).append("m_redSkelMonstaOffset:")
          .append(lockedEnemy).toString());
    effectData[j + 16] = 2;
  }

  /**
   * Mode 1 advances cameraX by 5 per call and mode 2 retreats it. cameraY chases
   * shiftRight8(cameraX), painting one tile line per call.
   */
  private static void updateMovers() {
    if (gameMode == 1) {
      if (cameraX < shiftLeft8(mapWidth2))
        cameraX += 5;
      if (cameraY < shiftRight8(cameraX)) {
        paintTileLine(cameraY, true);
        cameraY++;
        SceneRenderer.redrawAll = true;
      }
    } else {
      if (cameraX > 0)
        cameraX -= 5;
      if (cameraY > shiftRight8(cameraX)) {
        paintTileLine(cameraY, false);
        cameraY--;
        SceneRenderer.redrawAll = true;
      }
    }
    // Vibrates when the movers' line is within 768 of the player, on y in mode 2 and on x in mode
    // 1.
    if ((gameMode == 2 && MathUtil.abs(cameraX - playerData[1]) < 768
        || gameMode == 1 && MathUtil.abs(cameraX - playerData[0]) < 768)
        && MenuScreen.sfxOn && playerData[6] != 6)
      Sound.vibrate(20);
    // enemyList holds 30 entries of 22 ints. [13] is the state: 0 waiting on the [20] countdown, 1
    // moving to the line, 2 held on it until its sequence ends.
    for (int i = 0; i < 30; i++) {
      int ptr = i * 22;
      enemyList[ptr + 4]++;
      switch (enemyList[ptr + 13]) {
      case 0:
        if (--enemyList[ptr + 20] <= 0) {
          if (gameMode == 2)
            enemyList[ptr + 9] = -MathUtil.randomRange(56, 128);
          else
            enemyList[ptr + 8] = MathUtil.randomRange(56, 128);
          enemyList[ptr + 13] = 1;
          enemyList[ptr + 6] = 3;
          enemyList[ptr + 4] = 0;
        }
        break;

      case 1:
        if (gameMode == 2) {
          enemyList[ptr + 1] += enemyList[ptr + 9];
          if (enemyList[ptr + 1] <= cameraX + shiftLeft8(1)) {
            enemyList[ptr + 1] = cameraX + shiftLeft8(1);
            enemyList[ptr + 6] = 4;
            enemyList[ptr + 4] = 0;
            enemyList[ptr + 13] = 2;
            enemyList[ptr + 9] = 0;
          }
          break;
        }
        enemyList[ptr + 0] += enemyList[ptr + 8];
        if (enemyList[ptr + 0] >= cameraX - shiftLeft8(1)) {
          enemyList[ptr + 0] = cameraX - shiftLeft8(1);
          enemyList[ptr + 6] = 4;
          enemyList[ptr + 4] = 0;
          enemyList[ptr + 13] = 2;
          enemyList[ptr + 8] = 0;
        }
        break;

      case 2:
        if (gameMode == 2)
          enemyList[ptr + 1] = cameraX + shiftLeft8(1);
        else
          enemyList[ptr + 0] = cameraX - shiftLeft8(1);
        if (enemyList[ptr + 4] < SceneRenderer.chaseSprite
            .getSequenceLength(enemyList[ptr + 6]))
          break;
        // The mover is parked just off the map, then waits 10 to 30 ticks before moving again.
        if (gameMode == 2)
          enemyList[ptr + 1] = shiftLeft8(mapHeight2 + 2);
        else
          enemyList[ptr + 0] = shiftLeft8(-2);
        enemyList[ptr + 13] = 0;
        enemyList[ptr + 20] = MathUtil.randomRange(10, 30);
        break;
      }
    }
  }

  private static void addScore(int points) {
    // reserves is the score's multiple of 100000 before adding. One call adds at most one to
    // playerData[17]: 95000+210000=305000 still gives a single increment.
    int reserves = playerData[14] / 100000;
    playerData[14] += points;
    if (playerData[14] >= 999999999)
      playerData[14] = 999999999;
    else if (playerData[14] / 100000 > reserves) {
      // bonus each time the score passes another multiple of 100000
      playerData[17]++;
      scoreAddAnimTimer = 32;
    }
  }

}
