class EnemyManager {
    // cheat codes, matched one key at a time
    private static final byte[][] cheatSequences = {
        {'*', '7', '1', '3', '9', '#', '0', '0'},
        {'*', '7', '1', '3', '9', '#', '0', '1'},
        {'*', '7', '1', '3', '9', '#', '0', '2'},
        {'*', '7', '1', '3', '9', '#', '0', '3'},
        {'*', '7', '1', '3', '9', '#', '0', '4'},
        {'*', '7', '1', '3', '9', '#', '0', '5'},
        {'*', '7', '1', '3', '9', '#', '0', '6'},
        {'*', '7', '1', '3', '9', '#', '0', '7'}
    };
    /**
     * This is static and never cleared by loadState or unloadLevel, so partial cheat input
     * survives level changes.
     */
    private static int[] cheatProgress = new int[8];
    /**
     * Flag bits per tile id. Bits 1 and 2 end a downward scan, 4 is tested for ledges and drops, 8
     * marks a deadly tile.
     */
    private static byte[] bitMasks = {0, 7, 3, 3, 3, 15, 3, 3, 7, 7, 15, 15, 15};
    /**
     * Minimum horizontal speed while walking; holding a direction never leaves the speed below this
     * magnitude.
     */
    public static int baseSpeed = 28;
    public static int tick = 0;
    public static int coins = 0;
    /**
     * Ten shots of 18 ints each; slot 13 holds the state bits read in updateShots.
     */
    public static int[] shots;
    public static int[] boss;
    private static int cameraTimer = 0; //camera focus timer
    private static boolean allDead = false;
    public static int[] orbitSlots;
    public static int[] bossShots;
    public static int[] minion;
    public static int[] summons;
    private static int[] minionPoints;
    private static int deadCount;
    public static int[] playerData; //player object data array
    private static int[] bonusTimers;
    /**
     * Enemies use 21 ints each, mapObjects and movers use 22, and turrets use 12.
     */
    public static int[] enemies;
    public static int[] routePoints;
    public static int[] routeLengths;
    public static int[] items;
    public static int[] mapObjects;
    public static int worldIndex;
    public static int startX = 5; //player start tile X
    public static int startY = 3; //player start tile Y
    public static int restartScore = 0;
    public static int playState = 0;
    private static int wave = 0;
    public static int[] turrets;
    public static int phase = -1;
    private static int tutorialTimer = 0;
    private static int freezeTimer = 0;
    public static int rewardTimer = 0;
    public static boolean rewardLanded = false;
    public static boolean tutorialActive = true;
    public static boolean firstRun = true;
    public static int flashTimer = 0;
    public static int targetEnemy = -1;
    public static int keyedObject = -1;
    public static int exitDoor = -1;
    public static int exitStage = 0;
    /**
     * Slots 0 to 7 hold up to four spawn x,y pairs, and slot 8 holds their count.
     */
    private static int[] rewardSpawns; //reward item spawn points
    private static int worldsLeft = 0;
    private static boolean keepChase = false;
    public static boolean worldScreenOpen = false;
    /**
     * A bound of -1 leaves that side open.
     */
    public static int boundLeft;
    public static int boundTop;
    public static int boundRight;
    public static int boundBottom;
    private static long deathTime = 0L;
    /**
     * Speed multiplier applied as (v * speedScale) >> 8, so 256 leaves a speed unchanged.
     */
    private static int speedScale = 256;
    public static int energy;
    public static int messageTimer;
    public static int currentMessage;
    private static boolean bonusPending = false;
    private static boolean lifeLost = false;
    public static int idleFrames;
    public static boolean targetSpawned;
    private static int idleLimit = 900; //idle timeout frame limit
    private static final int[] eventTable = {
        27, 0,
        150, 0,
        150, 1,
        150, 2,
        150, 3,
        154, 0,
        155, 0,
        156, 0,
        157, 0,
        158, 0,
        159, 0,
        160, 0,
        161, 0,
        162, 0,
        163, 0,
        164, 0,
        165, 0,
        176, 0,
        176, 1,
        176, 2,
        176, 3,
        176, 4,
        176, 5,
        176, 6,
        176, 7,
        176, 8,
        176, 9,
        176, 10,
        198, 0,
        199, 0,
        200, 0,
        201, 0,
        144, 0,
        143, 0,
        207, 0,
        207, 1,
        207, 2,
        207, 3,
        166, 0,
        167, 0,
        168, 0,
        211, 0,
        217, 0,
        212, 0,
        212, 1,
        212, 2,
        212, 3,
        206, 0,
        216, 0,
        218, 0,
        219, 0,
        220, 0,
        221, 0,
        222, 0
    };
    public static boolean hardMode = false;
    public static int mode = 2;
    public static int shotsLeft = 12;
    public static int enemyCount;
    public static int enemiesLeft;
    public static int objectCount;
    private static int expiredItems;
    private static int killCount;
    /**
     * Four entries per value of playerData[18], so that value must be 0..3. Entry +3 is the shot
     * speed and entry +2 goes into the shot's field 14.
     */
    public static final int[] characterStats = {64, 12, 6, 192, 96, 12, 3, 192, 64, 6, 9, 96, 32, 18, 6, 254};
    private static final int[][] mapModes = {
        {0, 0, 0, 0, 0, 2, 3, 5, 5, 5, 5},
        {0, 0, 0, 0, 0, 1, 3, 5, 5, 5, 5},
        {0, 0, 0, 0, 0, 1, 3, 5, 5, 5, 5},
        {0, 0, 0, 0, 0, 2, 3, 5, 5, 5, 5},
        {8},
        {6},
        {7},
        new int[0],
        new int[0], new int[0], new int[0]
    };
    private static GameCanvas host;
    public static int tileBankCount;
    public static int[] bankWidths;
    public static int[] bankHeights;
    public static int overlayWidth;
    public static int overlayHeight;
    public static byte[][] levelMaps;
    public static byte[][] overlayMaps;
    private static byte[] activeTiles;
    public static int snapshotMap = -1;
    public static int chaseEdge;
    private static int chaseLine;
    // Current gameplay mode
    public static int gameMode = 2;
    public static byte[][] levelData;
    private static int loadedLevelId = -1;
    public static int levelIndex;
    public static int difficulty = 0;
    public static int mapWidth2;
    public static int mapHeight2;
    private static byte[] collisionMap;
    public static int mapIndex;
    public static int levelVariant = 0;
    public static boolean secretLevel = false;
    public static boolean cheatFlag = false;
    public static boolean keyTaken = false;
    // set by the canvas and menus; nothing in the game logic reads them
    public static boolean cleared, nextReady, active, paused, survivalStarted;
    /**
     * Groups of three ints: x, y and a type code, so 30 ints hold ten entries.
     */
    private static int[] delayedItems;
    private static int delayedItemCount;
    public static int[] movers;
    private static byte[] flagBuffer;
    private static byte[] solidMapHigh;
    private static int tileShift = 8;
    public static byte[] levelInfo; //level metadata buffer
    private static byte[] tileLookup;
    private static byte[] groundCodes;
    /**
     * Static fields initialise in textual order, so this copies baseSpeed's initial 28 once; later
     * writes to baseSpeed do not change it.
     */
    private static final int bossMoveSpeed = baseSpeed;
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

    /**
     * Positions are 8.8 fixed point. Multiplying by 16 and then shifting by 8 divides by 16 with
     * rounding toward negative infinity, so 40 gives 640 >> 8 = 2 and -1 gives -1.
     */
    public static final int toGridCoord(int value) {
        return shiftRight8(times16(value));
    }

    public static final int shiftRight8(int value) {
        // This is an arithmetic shift, so negative values floor: -1 >> 8 is -1, not 0, and
        // gridValueAt then rejects that column.
        return value >> 8;
    }

    public static final int shiftLeft8(int value) {
        return value << 8;
    }

    public static final int tileIndexAt(int x, int y) {
        return gridByteAt(shiftRight8(x), shiftRight8(y));
    }

    public static final int gridByteAt(int col, int row) {
        // The first two bytes of collisionMap are skipped and cells are row-major with mapWidth2
        // columns. There is no bounds check here, so callers outside gridValueAt must pass valid
        // cells.
        return collisionMap[(row * mapWidth2 + col) + 2] & 255;
    }

    public static final int roundDownTo256(int value) {
        // Clears the fraction byte, so 1300 becomes 1280, which is the start of tile 5.
        return shiftLeft8(shiftRight8(value));
    }

    public static final int lowByte(int value) {
        return value & 255;
    }

    public static final int divBy16(int value) {
        // Integer division truncates toward zero, unlike shiftRight8, so -17 / 16 is -1.
        // alignTo16(-17) therefore gives -16.
        return value / 16;
    }

    public static final int times16(int value) {
        return value * 16;
    }

    public static final int alignTo16(int value) {
        return times16(divBy16(value));
    }

    public static final int modulo16(int value) {
        // The result is negative for negative input, for example -17 % 16 = -1.
        return value % 16;
    }

    /**
     * Out-of-map cells return -1, which cannot clash with a cell value because gridByteAt masks to
     * 0..255.
     */
    public static final int gridValueAt(int x, int y, int dx, int dy) {
        int row = shiftRight8(y) + dy;
        int col = shiftRight8(x) + dx;
        if (row >= mapHeight2 || row < 0) {
            return -1;
        } else if (col >= mapWidth2 || col < 0) {
            return -1;
        }
        return gridByteAt(col, row);
    }

    public static void setHost(GameCanvas canvas) {
        host = canvas;
    }

    public static void loadState(int state) {
        try {
            switch (state) {
                case 0: // allocate all arrays and reset world state
                    groundCodes = ResourceLoader.loadBytes("/ground.bin");
                    levelInfo = ResourceLoader.loadBytes("/levelinfo.bin");
                    phase = 0;
                    levelIndex = worldIndex;
                    shots = new int[180];
                    boss = new int[24];
                    minion = new int[19];
                    minionPoints = new int[8];
                    summons = new int[225];
                    orbitSlots = new int[6];
                    bossShots = new int[480];
                    turrets = new int[48];
                    rewardSpawns = new int[9];
                    mapObjects = new int[682];
                    // Slot 676 starts at 100, and every other slot starts at 0.
                    mapObjects[676] = 100;
                    movers = new int[660];
                    items = new int[340];
                    playerData = new int[23]; //player array
                    // The start tile becomes fixed point, so startX 5 is 1280.
                    playerData[0] = shiftLeft8(startX);
                    playerData[1] = shiftLeft8(startY);
                    playerData[13] = 2;
                    playerData[3] = 416;
                    playerData[2] = 384;
                    playerData[18] = worldIndex;
                    playerData[20] = -1;
                    // A new game or hard mode starts with 6 and 0 and variant 0, and ignores saved
                    // values.
                    if (MenuScreen.settings[62] <= 0 || hardMode) {
                        playerData[14] = 0;
                        playerData[17] = 6;
                        levelVariant = 0;
                    } else {
                        playerData[14] = MenuScreen.settings[52];
                        playerData[17] = MenuScreen.settings[50];
                        // A negative saved value falls back to the fresh-start pair of 6 and 0.
                        if (playerData[17] < 0) {
                            playerData[17] = 6;
                            playerData[14] = 0;
                        }
                        // Saved variants sit at 58 + worldIndex, and slot 62 is the resume flag,
                        // so worldIndex must stay below 4 or it overwrites that flag.
                        levelVariant = MenuScreen.settings[58 + worldIndex];
                    }

                    bonusTimers = new int[2];
                    routePoints = new int[512];
                    routeLengths = new int[16];
                    enemies = new int[420];
                    rewardLanded = false;
                    keepChase = false;
                    worldScreenOpen = false;
                    break;
                case 2: // load level resources and the map to play
                    // The first run always uses level 4, map 0, whatever was saved.
                    if (firstRun) {
                        loadLevelResources(4);
                        loadMap(0);
                    } else {
                        int levelId = worldIndex;
                        // Any variant above 20 switches the world to level 6, and the variant is
                        // then reset to 0 before loadMap.
                        if (levelVariant > 20) {
                            levelId = 6;
                        }
                        if (MenuScreen.settings[62] == 0 && !hardMode) {
                            loadLevelResources(4);
                            loadMap(0);
                        } else {
                            if (hardMode) {
                                loadLevelResources(MathUtil.randomRange(7, 10));
                                loadMap(MathUtil.randomRange(0, 1));
                            } else {
                                loadLevelResources(levelId);
                                if (levelId == 6) {
                                    levelVariant = 0;
                                }
                                loadMap(levelVariant);
                            }
                            // restartScore starts from the saved playerData[14] whenever a saved or
                            // hard-mode game is loaded.
                            restartScore = playerData[14];
                        }
                    }
                    resetStage(true);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            if (Debug.enabled) {
                Debug.log(new StringBuffer().append("ex in gamelogic load: ").append(ex).toString());
                ex.printStackTrace();
            }
            GameCanvas.transitionLock = 1;
        } catch (OutOfMemoryError oom) {
            GameCanvas.transitionLock = 1;
        } catch (Error err) {
            GameCanvas.transitionLock = 1;
        }
    }

    public static void unloadLevel() { // null all arrays and release tile data
        groundCodes = null;
        levelInfo = null;
        shots = null;
        boss = null;
        minion = null;
        minionPoints = null;
        summons = null;
        orbitSlots = null;
        bossShots = null;
        turrets = null;
        rewardSpawns = null;
        mapObjects = null;
        movers = null;
        items = null;
        playerData = null;
        bonusTimers = null;
        routePoints = null;
        routeLengths = null;
        enemies = null;
        // Bank data is dropped before System.gc so that it is already unreachable when collection
        // is requested.
        releaseLevelData();
        snapshotMap = -1;
        enemyCount = 0;
        System.gc();
    }

    // called every frame; playState selects the current play state
    public static void updateGame(boolean changed, boolean handleShortcuts) {
        if (handleShortcuts) {
            handleInputShortcuts();
        }
        switch (playState) {
            case 0:
                playState = 1;
                break;
            case 1: //main in-game state
                // Both times are cut to int. Their difference is still right across wraparound as
                // long as the real gap is under about 24 days.
                if (gameMode != 8 && (enemiesLeft > 0 & (int) System.currentTimeMillis() - playerData[19] > 20000)) {
                    playerData[19] = (int) System.currentTimeMillis();
                    if (enemiesLeft == 1) {
                        showMessage(49, 80);
                    } else if (enemiesLeft == 0) {
                        showMessage(42, 80);
                    } else {
                        showMessage(42, 80);
                    }
                }
                if (currentMessage != 47) {
                    if (cameraTimer > 0) {
                        cameraTimer--;
                        if (cameraTimer == 0) {
                            if (Debug.enabled) {
                                Debug.log("\nSet player as camera target");
                            }
                            if (currentMessage == 48 || currentMessage == 28) {
                                SceneRenderer.cameraSnap = false;
                            }
                            SceneRenderer.followData = playerData;
                            SceneRenderer.followIndex = 0;
                        }
                    }
                } else if (cameraTimer > 0) {
                    cameraTimer--;
                    if (cameraTimer == 0) {
                        if (exitStage == 0) {
                            if (Debug.enabled) {
                                Debug.log("\nSet exit as camera target");
                            }
                            SceneRenderer.followData = mapObjects;
                            SceneRenderer.followIndex = exitDoor;
                            SceneRenderer.cameraSnap = true;
                            cameraTimer = 70;
                            exitStage = 1;
                        } else if (exitStage == 1) {
                            if (Debug.enabled) {
                                Debug.log("\nSet player as camera target");
                            }
                            SceneRenderer.followData = playerData;
                            SceneRenderer.followIndex = 0;
                        }
                    }
                }
                if (tutorialActive) {
                    updateTutorial();
                }
                // While freezeTimer is 0 or more, only the countdown and the message run for this frame.
                // Key bits 16 or 64 cut the wait to one frame. A value of -1 means no countdown is
                // running.
                if (freezeTimer >= 0) {
                    if (!tutorialActive) {
                        if ((KeyInput.flags & (16 | 64)) != 0) {
                            freezeTimer = 1;
                            messageTimer = 1;
                        }
                    }
                    freezeTimer--;
                    updateMessageTimer();
                    return;
                }
                // While the camera is snapping to a target, world and player updates pause and
                // only the camera moves.
                if (!SceneRenderer.cameraSnap) {
                    updateShots();
                    if (!tutorialActive) {
                        updateAggro();
                    }
                    updateEnemies();
                    updateItems();
                    updateMapObjects();
                    if (gameMode == 6) {
                        updateBoss();
                        updateProjectiles();
                        updateTurrets();
                        updateMinion();
                        updateSummons();
                    }
                    updatePlayer();
                }
                updateMessageTimer();
                // The target enemy is left out of the count that killCount must match.
                int remaining = enemyCount;
                if (targetSpawned) {
                    remaining--;
                }
                if (killCount > 0 && killCount == remaining) {
                    if (gameMode == 3) {
                        boss[14] = 20;
                        killCount = 0;
                        if (wave >= 4) {
                            boss[14] = 1;
                            // This is 200 frames of the countdown above. The message id moves by 3
                            // per world, so world 2 shows 13.
                            freezeTimer = 4 * 50;
                            showMessage(7 + worldIndex * 3, 240);
                            if (!MenuScreen.hasAchievement(levelIndex, mapIndex)) {
                                killCount++;
                                int cx = 0;
                                // rewardSpawns[8] holds a count, and a random pair out of the
                                // first count pairs is picked (randomInt(count - 1) is 0..count - 1).
                                if (rewardSpawns[8] > 1) {
                                    cx = MathUtil.randomInt(rewardSpawns[8] - 1) * 2;
                                }
                                // In mode 3 the chosen checkpoint slot is overwritten with the
                                // current boss position before spawning there.
                                rewardSpawns[cx + 0] = boss[BOSS_X];
                                rewardSpawns[cx + 1] = boss[BOSS_Y];
                                int spawnX = rewardSpawns[cx + 0];
                                int spawnY = rewardSpawns[cx + 1];
                                if (worldIndex == 2) {
                                    spawnItem(spawnX, spawnY, 3);
                                } else if (worldIndex == 3) {
                                    spawnItem(spawnX, spawnY, 2);
                                } else {
                                    spawnItem(spawnX, spawnY, 0 + worldIndex);
                                }
                            }
                        }
                    } else if (gameMode == 6) {
                        killCount = 0;
                        enemyCount = 0;
                        setBossState(BOSS_STATE_VERTICAL_PATH);
                    } else if (gameMode != 7) {
                        openExitDoor();
                        if (bonusPending) {
                            bonusPending = false;
                            addScore(5000);
                            spawnItem(playerData[0], playerData[1], 100);
                        }
                        if (!hardMode && (!MenuScreen.hasAchievement(levelIndex, mapIndex) || gameMode == 8)) {
                            int cx = 0;
                            if (rewardSpawns[8] > 1) {
                                cx = MathUtil.randomInt(rewardSpawns[8] - 1) * 2;
                            }
                            int spawnX = rewardSpawns[cx + 0];
                            int spawnY = rewardSpawns[cx + 1];
                            // Worlds 2 and 3 swap spawn types, and every other world uses its own
                            // index.
                            if (worldIndex == 2) {
                                spawnItem(spawnX, spawnY, 3);
                            } else if (worldIndex == 3) {
                                spawnItem(spawnX, spawnY, 2);
                            } else {
                                spawnItem(spawnX, spawnY, 0 + worldIndex);
                            }
                            if (gameMode == 8) {
                                phase = 9;
                                tutorialTimer = 40;
                                freezeTimer = 40;
                                // With phase 9 and freezeTimer 40 this shows message 26 for 3240.
                                showMessage(17 + phase, freezeTimer * 80 + 40);
                            } else {
                                showMessage(28, 90);
                                cameraTimer = 50;
                                SceneRenderer.cameraSnap = true;
                            }
                        }
                    }
                }
                if (hardMode) {
                    if (mode == 2) {
                        // In hard mode energy drops once per frame, and at 0 the game switches to
                        // screen 9.
                        if (energy > 0) {
                            energy--;
                        } else {
                            GameCanvas.setScreen(9);
                        }
                    }
                }
                if (gameMode == 1 || gameMode == 2) {
                    if (SceneRenderer.followData == playerData) {
                        updateMovers();
                    }
                } else if (gameMode == 3) {
                    if (boss[14] > 0) {
                        if (wave >= 4 && (KeyInput.flags & (16 | 64)) != 0) {
                            boss[14] = 1;
                            messageTimer = 1;
                        }
                        boss[14]--;
                        if (boss[14] <= 0) {
                            spawnEnemies();
                        }
                    }
                } else if (gameMode == 0 || gameMode == 5) {
                    if (!hardMode && playerData[13] != 6 && playerData[13] != 5) {
                        if (!SceneRenderer.cameraSnap && !targetSpawned) {
                            idleFrames++;
                            // idleFrames counts frames with the player alive and the camera free.
                            // Once it passes idleLimit, a target enemy spawns on every frame after
                            // that.
                            if (idleFrames > idleLimit) {
                                spawnTargetEnemy();
                            }
                        }
                    }
                }
                break;
            case 2:
                // Counts energy down, then returns to the main state with energy refilled to 300.
                if (energy > 0) {
                    energy--;
                } else {
                    playState = 1;
                    energy = 300;
                }
                break;
            case 3: // level finished, waits for a key before moving on
                updateMessageTimer();
                // Moves on when bit 16 or 64 is down, or at once if messageTimer is 0 or less.
                // finishLevel clears the latch.
                if ((KeyInput.flags & (16 | 64)) != 0 || messageTimer <= 0) {
                    if (hardMode) {
                        GameCanvas.setScreen(9);
                        MenuScreen.showScreen(4);
                        return;
                    }
                    playState = 1;
                    if (gameMode == 3) {
                        // 50 is above the threshold of 20 that loadState checks, so the next load
                        // of this world goes to level 6 with variant 0.
                        MenuScreen.settings[58 + worldIndex] = 50;
                        MenuScreen.settings[50] = playerData[17];
                        MenuScreen.settings[52] = playerData[14];
                        MenuScreen.saveSettings();
                        loadLevelResources(6);
                        loadMap(0);
                        resetStage(false);
                    } else if (gameMode == 6) {
                        releaseLevelData();
                        MenuScreen.saveSettings();
                        GameCanvas.setScreen(9);
                    } else if (gameMode == 8) {
                        if (firstRun) {
                            playerData[14] = 0;
                            GameCanvas.setScreen(3);
                            GameCanvas.selectedIndex = 9;
                        } else {
                            releaseLevelData();
                            loadLevelResources(worldIndex);
                            levelVariant = 0;
                            snapshotMap = -1;
                            restartScore = 0;
                            loadMap(0);
                            resetStage(true);
                            playerData[14] = 0;
                        }
                    } else {
                        // A secret level does not advance levelVariant or difficulty. Only the
                        // flag is cleared before the same variant reloads.
                        if (secretLevel) {
                            secretLevel = false;
                            if (Debug.enabled) {
                                Debug.log("Completed secret level");
                            }
                        } else {
                            levelVariant++;
                            if (Debug.enabled) {
                                Debug.log("completed normal level");
                            }
                            difficulty++;
                        }
                        MenuScreen.settings[58 + worldIndex] = levelVariant;
                        MenuScreen.settings[50] = playerData[17];
                        MenuScreen.settings[52] = playerData[14];
                        MenuScreen.saveSettings();
                        loadMap(levelVariant);
                        resetStage(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    public static void finishLevel() { // switch to the level-finished state
        SceneRenderer.followData = playerData;
        SceneRenderer.followIndex = 0;
        tutorialTimer = 0;
        // -1 turns off the freezeTimer countdown. tutorialActive false stops updateTutorial and enables
        // the key checks in state 1.
        freezeTimer = -1;
        phase = -1;
        messageTimer = 0;
        tutorialActive = false;
        if (!firstRun) {
            // A positive variables[62] makes loadState restore playerData[14], playerData[17] and
            // the level variant from saved settings instead of starting fresh.
            MenuScreen.settings[62] = 1;
            MenuScreen.saveSettings();
        }
        openExitDoor();
        // State 3 waits for the level-finished input handled in updateGame.
        playState = 3;
        showMessage(30, 80);
    }

    public static void saveProgress() { // level variant, lives and score, as a finished level saves them
        // A survival (hard mode) stage is not the saved story game, so it is not saved over it.
        if (hardMode)
            return;
        MenuScreen.settings[58 + worldIndex] = levelVariant;
        MenuScreen.settings[50] = playerData[17];
        MenuScreen.settings[52] = playerData[14];
        MenuScreen.saveSettings();
    }

    private static void handleInputShortcuts() {
        int pauseMask = 32;
        int fireMask = 64;
        // Key bit 32 or 128 opens screen 7. In mode 8, outside state 3, bit 64 leaves for screen
        // 12.
        if ((KeyInput.flags & (pauseMask | 128)) != 0) {
            GameCanvas.setScreen(7);
        }
        if (gameMode == 8) {
            if (playState != 3) {
                if ((KeyInput.flags & fireMask) != 0) {
                    MenuScreen.showScreen(0);
                    GameCanvas.setScreen(12);
                }
            }
        }
    }

    public static void checkCheatCode(int code) {
        for (int seq = 0; seq < 8; seq++) {
            // Every sequence keeps its own position, and a wrong key drops it to 0 without
            // retesting that key as a first character. All eight codes share the prefix "*7139#0",
            // so they advance together and only the last digit decides which one fires.
            if (cheatSequences[seq][cheatProgress[seq]] == code) {
                cheatProgress[seq]++;
                if (cheatProgress[seq] == cheatSequences[seq].length) {
                    // Resetting on completion keeps cheatProgress[seq] below the sequence length,
                    // so the next lookup stays in bounds and the code can be entered again.
                    cheatProgress[seq] = 0;
                    if (Debug.enabled) {
                        Debug.log(new StringBuffer().append("[GAMELOGIC] Cheat ").append(seq).append(" Triggered").toString());
                    }
                    switch (seq) {
                        case 0:
                            GameCanvas.showFps = !GameCanvas.showFps;
                            break;
                        case 1:
                            if (gameMode != 3 && gameMode != 6 && gameMode != 8 && gameMode != 7) {
                                snapshotMap = -1;
                                if (secretLevel) {
                                    secretLevel = false;
                                } else if (levelVariant < 7) {
                                    levelVariant++;
                                    difficulty++;
                                }
                                loadMap(levelVariant);
                                resetStage(true);
                            }
                            break;
                        case 2:
                            cheatFlag = !cheatFlag;
                            break;
                        case 4:
                            snapshotMap = -1;
                            levelVariant = 6;
                            loadMap(levelVariant);
                            resetStage(true);
                            break;
                        case 5:
                            killAllEnemies();
                            break;
                        case 6:
                            snapshotMap = -1;
                            loadLevelResources(6);
                            levelVariant = 0;
                            loadMap(levelVariant);
                            resetStage(true);
                            break;
                        case 7:
                            snapshotMap = -1;
                            loadLevelResources(5);
                            levelVariant = 0;
                            loadMap(levelVariant);
                            resetStage(true);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                cheatProgress[seq] = 0;
            }
        }
    }

//Loads tile banks, level definition files, and tile-type lookup for the given level ID.
    public static void loadLevelResources(int levelId) {
        levelMaps = new byte[16][];
        overlayMaps = new byte[16][];
        bankWidths = new int[16];
        bankHeights = new int[16];
        levelData = new byte[16][];
        loadedLevelId = -1;
        levelIndex = levelId;
        flagBuffer = new byte[32];
        System.gc();
        // Levels 4, 5 and 6 map to variants 0, 1 and 2. Ids above 6 map to id minus 7, so 9 gives
        // 2, and ids 0 to 3 keep their own value.
        int variant = levelId;
        switch (levelId) {
            case 4:
                variant = 0;
                break;
            case 5:
                variant = 1;
                break;
            case 6:
                variant = 2;
                break;
            default:
                break;
        }
        if (levelId > 6) {
            variant = levelId - 7;
        }

        for (int idx = 0; idx < 32; idx++) {
            flagBuffer[idx] = 0;
        }
        solidMapHigh = new byte[64];
        for (int idx = 0; idx < 64; idx++) {
            solidMapHigh[idx] = 0;
        }
        tileBankCount = 0;
        // levelInfo must already be loaded by loadState case 0. It holds 6 bytes per level: byte 0
        // is the bank file count, read as a signed byte, and byte 1 is the tile set number.
        int headerOffset = levelId * 6;
        for (int file = 0; file < levelInfo[headerOffset + 0]; file++) {
            // File names join the level id and the file index, so level 2 file 1 is "/l21.bin". At
            // most 16 banks fit in the arrays allocated above.
            levelMaps[tileBankCount] = ResourceLoader.loadBytes(new StringBuffer().append("/l").append(levelId).append(file).append(".bin").toString());
            // Missing files are skipped without leaving a gap, so tileBankCount can end up lower
            // than the header count.
            if (levelMaps[tileBankCount] != null) {
                // The width and height bytes are masked to read as 0..255.
                bankWidths[tileBankCount] = levelMaps[tileBankCount][0] & 255;
                bankHeights[tileBankCount] = levelMaps[tileBankCount][1] & 255;
                levelData[tileBankCount] = ResourceLoader.loadBytes(new StringBuffer().append("/l").append(levelId).append(file).append(".d").toString());
                tileBankCount++;
            }
        }

        // A missing file leaves a null entry, and the NullPointerException is swallowed here.
        // overlayWidth and overlayHeight then keep their previous values.
        try {
            overlayMaps[0] = ResourceLoader.loadBytes(new StringBuffer().append("/l").append(variant).append("b.bin").toString());
            overlayWidth = overlayMaps[0][0] & 255;
            overlayHeight = overlayMaps[0][1] & 255;
        } catch (Exception ex) {
            // ignored: the file may be missing
        }
        tileLookup = ResourceLoader.loadBytes(new StringBuffer().append("/tiles").append(levelInfo[headerOffset + 1]).append(".tt").toString());
        SceneRenderer.loadTileset(levelInfo[headerOffset + 1]);
    }

    private static void releaseLevelData() {
        // The null check lets this run twice, once from level state 3 and again from unloadLevel,
        // without failing.
        if (levelMaps != null) {
            for (int idx = 0; idx < tileBankCount; idx++) {
                levelMaps[idx] = null;
                levelData[idx] = null;
                overlayMaps[idx] = null;
            }
            tileBankCount = 0;
            levelMaps = null;
            levelData = null;
            overlayMaps = null;
            bankWidths = null;
            bankHeights = null;
        }

        objectCount = 0;
        enemyCount = 0;
        tileLookup = null;
        loadedLevelId = -1;
    }

private static void updateBoss() {
  // Position moves before the state checks, so bounds and arrival tests see this update's
  // position.
  boss[BOSS_X] += boss[8];
  boss[BOSS_Y] += boss[9];
  boss[4]++;
  switch (boss[13]) {
     case BOSS_STATE_HORIZONTAL_PATH: {
      // Reversing without clamping works because the boss crosses a bound by at most one step at
      // constant speed, so the next step brings it back inside. The [6] values match setBossState:
      // 2 for positive velocity, 1 for negative.
      if (boss[BOSS_X] < shiftLeft8(6) || boss[BOSS_X] > shiftLeft8(mapWidth2 - 6)) {
        //反向运动
        boss[8] = -boss[8];
        if (boss[8] > 0){
            boss[6] = 2;
        } else {
          boss[6] = 1;
        }
        //朝向左右
        boss[4] = 0;
      }
      if (--boss[14] <= 0) {
          //一半的几率切换到斜走或泡泡
        setBossState(MathUtil.randomRange(0, 100) > 50 ? BOSS_STATE_MOVE_DIAGONAL : BOSS_STATE_BUBBLES);
      }
      break;
    }
     case BOSS_STATE_MOVE_DIAGONAL: {
      if (boss[BOSS_X] < shiftLeft8(6) || boss[BOSS_X] > shiftLeft8(mapWidth2 - 6)) {
        boss[8] = -boss[8];
      }
      if (boss[BOSS_Y] < shiftLeft8(8) || boss[BOSS_Y] > shiftLeft8(mapHeight2 - 9)) {
        boss[9] = -boss[9];
      }
      if (--boss[14] <= 0) {
        setBossState(MathUtil.randomRange(0, 100) > 50 ? BOSS_STATE_BUBBLES : BOSS_STATE_HORIZONTAL_PATH);
      }
      break;
    }
     case BOSS_STATE_BUBBLES: {
      if (boss[BOSS_Y] < shiftLeft8(8) || boss[BOSS_Y] > shiftLeft8(mapHeight2 - 9)) {
        boss[9] = -boss[9];
      }
      if (--boss[14] <= 0) {
        setBossState(MathUtil.randomRange(0, 100) > 50 ? BOSS_STATE_MOVE_DIAGONAL : BOSS_STATE_HORIZONTAL_PATH);
      }
      break;
    }
     case BOSS_STATE_ENTER_SCREEN: {
      if (boss[BOSS_Y] < -shiftLeft8(5)) {
        setBossState(BOSS_STATE_VERTICAL_PATH);
      }
      break;
    }
     case BOSS_STATE_VERTICAL_PATH: {
      // Landing is tested only once the boss is below row 14. A collision result of 4 or 64 ends
      // the drop.
      if (boss[BOSS_Y] > shiftLeft8(14)) {
        int landing = resolveVerticalCollision(boss, 0, false);
        if (landing == 4 || landing == 64) {
          if (allDead) {
            allDead = false;
            nextBossPhase();
          }
          setBossState(BOSS_STATE_FOLLOWER);
          // Entering FOLLOWER does not move the boss, so the type-1 effect appears at the landing
          // point.
          spawnProjectile(1, boss[BOSS_X], boss[BOSS_Y]);
        }
      }
      break;
    }
     case BOSS_STATE_FOLLOWER: {
      int distX = Math.abs(shiftLeft8(mapWidth2 >> 1) - boss[BOSS_X]);
      int distY = Math.abs(shiftLeft8(mapHeight2 >> 1) - boss[BOSS_Y]);
      // Arrival means within 2 tiles of the map center on each axis after the fraction is dropped.
      if (shiftRight8(distX) < 2 && shiftRight8(distY) < 2) {
        setBossState(MathUtil.randomRange(0, 100) > 50 ? BOSS_STATE_MOVE_DIAGONAL : BOSS_STATE_HORIZONTAL_PATH);
      }
      break;
    }
     case BOSS_STATE_SPAWN_TURRETS: {
      int dx = shiftLeft8(mapWidth2 >> 1) - boss[BOSS_X];
      int dy = shiftLeft8(mapHeight2 >> 1) - boss[BOSS_Y];
      // Turret blocks are 12 ints each; phase 3 uses block 0 and phase 0 uses block 3. With
      // boss[20] at -1 this would address a fifth block, so it is read only after the >= 0
      // check below.
      int turretBase = (3 - boss[20]) * 12;
      // A velocity whose sign opposes the remaining distance means the boss passed the center this
      // update. That axis is snapped onto the center and stopped.
      if (boss[8] * dx < 0) {
        boss[8] = 0;
        boss[BOSS_X] = shiftLeft8(mapWidth2 >> 1);
      }
      if (boss[9] * dy < 0) {
        boss[9] = 0;
        boss[BOSS_Y] = shiftLeft8(mapHeight2 >> 1);
      }
      // Being within 32 position units on both axes counts as arrived.
      if (Math.abs(dx) < 32 && Math.abs(dy) < 32) {
        boss[8]   = boss[9] = 0;
        if (boss[20] >= 0) {
          if (turrets[8 + turretBase] != 2) {
            // The countdown runs only while the camera is on the player. During a minion's spawn
            // run followData points at minion, so the boss holds at the center until the camera
            // is handed back.
            if (SceneRenderer.followData == playerData) {
              boss[14]--;
            }
            if (boss[14] <= 0) {
              boss[19] = 25;
              setBossState(BOSS_STATE_ENTER_SCREEN);
              turrets[8 + turretBase] = 0;
              // The turret animation is twice its [9] value for 0..3. Any other value leaves [6]
              // as it was.
              switch (turrets[9 + turretBase]) {
                case 0: turrets[6 + turretBase] = 0; break;
                case 1: turrets[6 + turretBase] = 2; break;
                case 2: turrets[6 + turretBase] = 4; break;
                case 3: turrets[6 + turretBase] = 6; break;
              }
            }
          }
        }
      }
      break;
    }
     case BOSS_STATE_MOVE_TO_CENTER: {
      // 飞出屏幕顶部后停下
      if (boss[BOSS_Y] < -shiftLeft8(5)) {
        boss[8] = boss[9] = 0;
      }
      break;
    }
     case BOSS_STATE_CHARGE: {
        // 移动到中心射出泡泡
      int dx = shiftLeft8(mapWidth2 >> 1) - boss[BOSS_X];
      int dy = shiftLeft8(mapHeight2 >> 1) - boss[BOSS_Y];
      if (boss[8] * dx < 0) {
        boss[8] = 0;
        boss[BOSS_X] = shiftLeft8(mapWidth2 >> 1);
      }
      if (boss[9] * dy < 0) {
        boss[9] = 0;
        boss[BOSS_Y] = shiftLeft8(mapHeight2 >> 1);
      }
      if (Math.abs(dx) < 32 && Math.abs(dy) < 32) {
        boss[8] = 0;
        boss[9] = 0;
        setBossState(BOSS_STATE_LAST_BUBBLE);
      }
      break;
    }
     case BOSS_STATE_LAST_BUBBLE: {
      // The message is requested on every update while this state lasts.
      showMessage(40, 80);
      if (Debug.enabled) {
        Debug.log("m_boss[BOSS_TIMER]: " + boss[14]);
      }
      if (--boss[14] < 0) {
        setBossState(BOSS_STATE_RELEASE_VICTORY);
      }
      break;
    }
     case BOSS_STATE_RELEASE_VICTORY: {
      if (boss[BOSS_Y] < -shiftLeft8(6)) {
        // Snapping to -shiftLeft8(5) puts the boss above the -shiftLeft8(6) threshold with zero
        // velocity, so this branch cannot run again and the 1000000 added to playerData[14] is
        // granted once.
        boss[BOSS_Y] = -shiftLeft8(5);
        boss[8] = boss[9] = 0;
        showMessage(32, 80);
        playerData[14] += 1000000;
        openExitDoor();
        SceneRenderer.followData = playerData;
        SceneRenderer.followIndex = 0;
      }
      break;
    }
  }
    // 状态 1/2/3 下定时发射子弹
    if (boss[13] == BOSS_STATE_MOVE_DIAGONAL || boss[13] == BOSS_STATE_HORIZONTAL_PATH || boss[13] == BOSS_STATE_BUBBLES) {
        // [15] counts down only in states 1-3, and each volley resets it to 40. A boss[20]
        // outside -1..3 matches no case, so the timer is not reset.
        if (--boss[15] <= 0) {
            switch (boss[20]) {
                case -1:
                case 0:
                    {
                        // 判断玩家相对于 Boss 的位置，选择射击角度偏移
                        int dirDeg;
                        // The base angles are quarter turns (128 of 512), picked by comparing
                        // positions: smaller boss y and x gives 0, smaller y only gives 384,
                        // smaller x only gives 128, and neither gives 256.
                        if (boss[BOSS_Y] < playerData[1]) {
                            dirDeg = (boss[BOSS_X] < playerData[0] ? 0 : 384);
                        } else {
                            dirDeg = (boss[BOSS_X] < playerData[0] ? 128 : 256);
                        }

                        // 根据 boss[20] 决定子弹数量
                        int shotCount = 3;
                        if (boss[20] == -1) {
                            shotCount = 4;
                        }

                        for (int i = 0; i < shotCount; i++) {
                            // 计算当前子弹角度
                            int angle = dirDeg + 128 / shotCount * i;
                            // 计算子弹坐标偏移
                            int xOff = shiftLeft8(2) * MathUtil.sin(angle) >> 16;
                            int yOff = shiftLeft8(2) * MathUtil.cos(angle) >> 16;

                            // 判断炮弹生成是否在地图范围内
                            if (shiftRight8(boss[BOSS_X] + xOff) > 1
                                && shiftRight8(boss[BOSS_X] + xOff) < mapWidth2 - 2
                                && shiftRight8(boss[BOSS_Y] + yOff) > 3
                                && shiftRight8(boss[BOSS_Y] + yOff) < mapHeight2 - 2) {
                                    // 生成子弹
                                    int bulletIdx = spawnProjectile(6, boss[BOSS_X] + (boss[2] >> 2) + xOff, boss[BOSS_Y] + (boss[3] >> 2) + yOff);
                                // A shot is skipped near the map edges or when all 30 slots are
                                // taken, so a volley can come out short. The velocity is a quarter
                                // of the spawn offset, so each bullet keeps flying along its
                                // angle.
                                if (bulletIdx >= 0) {
                                    bossShots[8 + bulletIdx] = xOff >> 2;
                                    bossShots[9 + bulletIdx] = yOff >> 2;
                                }
                            }
                        }
                        boss[15] = 40;
                        break;
                    }
                case 3:
                case 2:
                case 1:
                    {
                        // 按均匀角度向四周发射子弹
                        int count = 8;
                        if (boss[20] == 3) {
                            count = 4;
                        } else if (boss[20] == 2) {
                            count = 6;
                        }
                        for (int i = 0; i < count; i++) {
                            // Spacing is even: 8 shots every 64, 6 every 85 (0..425), and 4 every
                            // 128 shifted by 64 to 64, 192, 320 and 448.
                            int ang = 512 / count * i;
                            if (boss[20] == 3) {
                                ang += 64;
                            }
                            int xOff = shiftLeft8(2) * MathUtil.sin(ang) >> 16;
                            int yOff = shiftLeft8(2) * MathUtil.cos(ang) >> 16;
                            if (shiftRight8(boss[BOSS_X] + xOff) > 1
                                && shiftRight8(boss[BOSS_X] + xOff) < mapWidth2 - 2
                                && shiftRight8(boss[BOSS_Y] + yOff) > 3
                                && shiftRight8(boss[BOSS_Y] + yOff) < mapHeight2 - 2) {
                                // Even indices get type 3 and odd indices type 2, which use
                                // different flight and burst animations (1 and 3 versus 0 and 2).
                                int idx2 = spawnProjectile((i & 1) == 0 ? 3 : 2, boss[BOSS_X] + (boss[2] >> 2) + xOff, boss[BOSS_Y] + (boss[3] >> 2) + yOff);
                                if (idx2 >= 0) {
                                    bossShots[8 + idx2] = xOff >> 2;
                                    bossShots[9 + idx2] = yOff >> 2;
                                }
                            }
                        }
                        boss[15] = 40;
                        break;
                    }
            }
        }
    }

    // boss[20] 为 2、1 或 -1 时更新环绕 Boss 的子弹
    if (boss[20] == 2 || boss[20] == 1 || boss[20] == -1) {
        // The orbit turns 8 steps per update, a full 512-step turn every 64 updates. One
        // subtraction keeps [21] in 0..511.
        boss[21] += 8;
        if (boss[21] >= 512) {
            boss[21] -= 512;
        }
        for (int i = 0; i < 6; i++) {
            int idx = orbitSlots[i];
            // orbitSlots hold slot offsets, not slot numbers, and -1 marks an empty entry.
            if (idx >= 0 && bossShots[14 + idx] != 0) {
                int ang = 85 * i + boss[21];
                // 85 * 5 + 511 = 936, which is below 1024, so one subtraction is enough.
                if (ang >= 512) {
                    ang -= 512;
                }
                // 计算环绕半径和偏移
                if (boss[23] < shiftLeft8(3)) {
                    boss[23] += 8;
                }
                int xo = boss[23] * MathUtil.sin(ang) >> 16;
                int yo = boss[23] * MathUtil.cos(ang) >> 16;

                // 设置环绕子弹位置
                bossShots[0 + idx] = boss[BOSS_X] + (boss[2] >> 2) + xo;
                bossShots[1 + idx] = boss[BOSS_Y] + (boss[3] >> 2) + yo;
            }
            // With -1, only slots 0 and 3 move, at angles 0 and 255 plus the rotation, which is
            // almost opposite.
            if (boss[20] == -1) {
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
    boss[13]  = newState;
    // [14] is set before the switch because SPAWN_TURRETS and CHARGE overwrite it with 80.
    // LAST_BUBBLE gets 20, which lasts 21 updates because its check is < 0.
    if (newState == BOSS_STATE_LAST_BUBBLE) {
        boss[14] = 20;
    } else {
        boss[14] = MathUtil.randomRange(150, 300);
    }
    switch (newState) {
        case BOSS_STATE_HORIZONTAL_PATH: {
            // 初始化水平移动状态
            boss[8] = (MathUtil.randomInt(100) > 50 ? bossMoveSpeed : -bossMoveSpeed);
            if (boss[8] > 0) {
                // 向右移动
                boss[6] = 2;
            } else {
                // 向左移动
                boss[6] = 1;
            }
            boss[4] = 0; // 重置帧索引
            boss[9] = 0; // Y轴速度清零
            break;
        }
        case BOSS_STATE_MOVE_DIAGONAL: {
            // 初始化斜向移动
            boss[6] = 0;  // 动画
            boss[4] = 0;
            boss[8] = (MathUtil.randomInt(100) > 50 ? bossMoveSpeed : -bossMoveSpeed);
            boss[9] = (MathUtil.randomInt(100) > 50 ? bossMoveSpeed : -bossMoveSpeed);
            break;
        }
        case BOSS_STATE_BUBBLES: {
            // 初始化上下移动
            boss[6] = 3;
            boss[4] = 0;
            boss[8] = 0; // X轴速度清零
            boss[9] = (MathUtil.randomInt(100) > 50 ? bossMoveSpeed : -bossMoveSpeed);
            break;
        }
        case BOSS_STATE_ENTER_SCREEN:
        case BOSS_STATE_MOVE_TO_CENTER: {
            // 初始化出入场动画
            boss[6] = 3;
            boss[4] = 0; // 帧计数器清零
            boss[8] = 0; // X轴速度清零
            // Unary minus binds first: (-28) << 3 = -224 per update, eight times the normal speed,
            // upward.
            boss[9] = (-bossMoveSpeed << 3); // 向上快速移动
            break;
        }
        case BOSS_STATE_VERTICAL_PATH: {
            // 初始化垂直移动
            boss[6] = 4;
            boss[4] = 0;
            boss[BOSS_X] = shiftLeft8(MathUtil.randomRange(4, mapWidth2 - 4));
            boss[BOSS_Y] = -shiftLeft8(5);
            boss[8] = 0;
            // The boss falls at 28 << 2 = 112 per update from 5 tiles above the top.
            boss[9] = (bossMoveSpeed << 2);
            break;
        }
        case BOSS_STATE_FOLLOWER: {
            // 向地图中心移动
            boss[6] = 3;
            boss[4] = 0;
            int dx = shiftLeft8(mapWidth2 >> 1) - boss[BOSS_X];
            int dy = shiftLeft8(mapHeight2 >> 1) - boss[BOSS_Y];
            if (Math.abs(dx) > Math.abs(dy)) {
                // 水平移动为主
                if (dx == 0) {
                    boss[8] = 0;
                    boss[9] = bossMoveSpeed * (dy > 0 ? 1 : -1);
                } else {
                    boss[8] = bossMoveSpeed * (dx > 0 ? 1 : -1);
                    // The minor axis is scaled by dy/dx with 8 extra fraction bits so the boss
                    // heads straight at the center. Example: dx 2560, dy 1280 and speed 28 give
                    // (327680 * 28 / 2560) >> 8 = 14.
                    boss[9] = ((dy << 8) * boss[8] / dx) >> 8;
                }
            } else {
                // 垂直移动为主
                if (dy == 0) {
                    boss[9] = 0;
                    boss[8] = bossMoveSpeed * (dx > 0 ? 1 : -1);
                } else {
                    boss[9] = bossMoveSpeed * (dy > 0 ? 1 : -1);
                    boss[8] = ((dx << 8) * boss[9] / dy) >> 8;
                }
            }
            break;
        }
        case BOSS_STATE_SPAWN_TURRETS:
        case BOSS_STATE_CHARGE: {
            // 初始化蓄力状态
            boss[6] = 6;
            boss[4] = 0;
            int dx = shiftLeft8(mapWidth2 >> 1) - boss[BOSS_X];
            int dy = shiftLeft8(mapHeight2 >> 1) - boss[BOSS_Y];
            // 计数器
            boss[14] = 80;
            // 移除所有环绕的子弹
            for (int i = 0; i < 6; i++) {
                if (orbitSlots[i] >= 0) {
                    bossShots[14 + orbitSlots[i]] = 0;
                }
            }
            if (Math.abs(dx) > Math.abs(dy)) {
                // 沿X轴快速移动
                boss[8] = bossMoveSpeed * (dx > 0 ? 1 : -1) << 1;
                boss[9] = ((dy << 8) * boss[8] / dx) >> 8;
            } else {
                // 沿Y轴快速移动
                try{
                    boss[9] = bossMoveSpeed * (dy > 0 ? 1 : -1) << 1;

                    // dy is 0 here only when dx is 0 too, which leaves only [9] = -56.
                    if (dy == 0) {
                        boss[8] = 0;
                    } else {
                        boss[8] = ((dx << 8) * boss[9] / dy) >> 8;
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
            boss[6] = 7;
            boss[4] = 0;
            boss[8] = 0;
            boss[9] = -48;
            SceneRenderer.followData = boss;
            SceneRenderer.followIndex = 0;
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
    // number, and -1 when all 30 slots are in use. bossShots must hold at least 480 ints.
    int idx = -1;
    // 遍历 30 个子弹槽，寻找空闲槽
    for (int i = 0; i < 30 && idx < 0; i++) {
        if (bossShots[14 + i * 16] == 0) {
            idx = i * 16;
        }
    }
    if (idx < 0) {
        return idx;  // 无空闲槽
    }
    // 初始化子弹槽
    bossShots[14 + idx] = type;
    // 计数器
    bossShots[4 + idx] = 0;
    bossShots[0 + idx] = posX;
    bossShots[1 + idx] = posY;
    // 速度清零
    bossShots[8 + idx] = bossShots[9 + idx] = 0;
    // Types 2-7 get a size of shiftLeft8(1) on both axes. Type 1 keeps whatever size is left in
    // the slot.
    switch (type) {
        case 1:
            bossShots[6 + idx] = 14;
            break;
        case 2:
        case 4:
            bossShots[6 + idx] = 0;
            bossShots[2 + idx] = bossShots[3 + idx] = shiftLeft8(1);
            break;
        case 3:
        case 5:
            bossShots[6 + idx] = 1;
            bossShots[2 + idx] = bossShots[3 + idx] = shiftLeft8(1);
            break;
        case 6:
        case 7:
            bossShots[6 + idx] = 15;
            bossShots[2 + idx] = bossShots[3 + idx] = shiftLeft8(1);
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
            if (bossShots[14 + idx] <= 0) {
                continue;
            }

            // 计数器累加
            bossShots[4 + idx] = bossShots[4 + idx] + 1;
            // 存储上帧坐标
            bossShots[10 + idx] = bossShots[0 + idx];
            // 位移
            bossShots[0 + idx] = bossShots[0 + idx] + bossShots[8 + idx];
            bossShots[11 + idx] = bossShots[1 + idx];
            bossShots[1 + idx] = bossShots[1 + idx] + bossShots[9 + idx];

            switch (bossShots[14 + idx]) {
                case 1:
                    // 到达帧数后移除
                    if (bossShots[4 + idx] >= SceneRenderer.headEffectSprite.getSequenceDuration(14)) {
                        bossShots[14 + idx] = 0;
                    }
                    break;
                case 2:
                case 3:
                case 6:
                    // Zero velocity means the bullet has burst, and it is removed once its current
                    // animation has played out.
                    if (bossShots[8 + idx] == 0 && bossShots[9 + idx] == 0) {
                        // 速度为零直接判断动画
                        if (bossShots[4 + idx] >= SceneRenderer.headEffectSprite.getSequenceDuration(bossShots[6 + idx])) {
                            bossShots[14 + idx] = 0;
                        }
                    } else {
                        // 垂直、水平碰撞检测
                        int vcollide = resolveVerticalCollision(bossShots, idx, false);
                        if (vcollide != 0 || resolveHorizontalCollision(bossShots, idx, false)) {
                            // A hit stops the bullet and restarts its counter in the burst
                            // animation. From the next update it takes the zero-velocity branch
                            // until that animation ends.
                            bossShots[8 + idx] = 0;
                            bossShots[9 + idx] = 0;
                            bossShots[4 + idx] = 0;
                            // 根据类型设置动画
                            switch (bossShots[14 + idx]) {
                                case 2:
                                    bossShots[6 + idx] = 2;
                                    break;
                                case 3:
                                    bossShots[6 + idx] = 3;
                                    break;
                                case 6:
                                    bossShots[6 + idx] = 14;
                                    break;
                            }
                        } else {
                            // 检测射弹与主角碰撞
                            int hit = checkSpriteOverlap(bossShots, playerData, idx, 0, -1);
                            // Player damage is skipped while playerData[13] is 5 or 6, while
                            // cheatFlag is set, or while playerData[22] is positive. The same test
                            // appears for types 4/5 and 7 and must stay identical.
                            if (hit != 0 && playerData[13] != 5 && playerData[13] != 6 && !cheatFlag && playerData[22] <= 0) {
                                // 角色受创
                                setAction(5);
                                bossShots[8 + idx] = 0;
                                bossShots[9 + idx] = 0;
                                bossShots[4 + idx] = 0;
                                switch (bossShots[14 + idx]) {
                                    case 2:
                                        bossShots[6 + idx] = 2;
                                        break;
                                    case 3:
                                        bossShots[6 + idx] = 3;
                                        break;
                                    case 6:
                                        bossShots[6 + idx] = 14;
                                        break;
                                }
                            }
                        }
                    }
                    break;
                case 4:
                case 5: {
                    // 检测与主角/敌人碰撞
                    int hitP = checkSpriteOverlap(bossShots, playerData, idx, 0, -1);
                    if (hitP != 0 && playerData[13] != 5 && playerData[13] != 6 && !cheatFlag && playerData[22] <= 0) {
                        setAction(5);
                        bossShots[4 + idx] = 0;
                        bossShots[6 + idx] = (bossShots[14 + idx] == 5 ? 3 : 2);
                    }
                    // 如果尚未销毁
                    if (bossShots[6 + idx] != 3 && bossShots[6 + idx] != 2) {
                        // 与敌人碰撞
                        for (int j = 0; j < 10; j++) {
                            int off = 18 * j;
                            int flag = checkSpriteOverlap(bossShots, shots, idx, off, 1);
                            // Only enemies with flag value 2 set can be hit. A hit sets 32 and
                            // clears 2 (0xFFFFFFFD), so each enemy is struck once. The loop does
                            // not stop after a hit, so one bullet can strike several enemies in
                            // the same update.
                            if (flag != 0 && (shots[13 + off] & 2) != 0) {
                                shots[13 + off] |= 32;
                                shots[13 + off] &= 0xFFFFFFFD;
                                shots[8 + off] = 0;
                                shots[9 + off] = 0;
                                setSpriteState(shots, off, 4);
                                bossShots[4 + idx] = 0;
                                bossShots[6 + idx] = (bossShots[14 + idx] == 5 ? 3 : 2);
                            }
                        }
                    } else {
                        // 如果销毁动画到达则移除
                        if (bossShots[4 + idx] >= SceneRenderer.headEffectSprite.getSequenceDuration(bossShots[6 + idx])) {
                            bossShots[14 + idx] = 0;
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
                    int hit = checkSpriteOverlap(bossShots, playerData, idx, 0, -1);
                    if (hit != 0 && playerData[13] != 5 && playerData[13] != 6 && !cheatFlag && playerData[22] <= 0) {
                        setAction(5);
                    }
                    // 与敌人碰撞
                    for (int j = 0; j < 10; j++) {
                        int off = 18 * j;
                        int flag = checkSpriteOverlap(bossShots, shots, idx, off, 1);
                        if (flag != 0 && (shots[13 + off] & 2) != 0) {
                            shots[13 + off] |= 32;
                            shots[13 + off] &= 0xFFFFFFFD;
                            shots[8 + off] = 0;
                            shots[9 + off] = 0;
                            setSpriteState(shots, off, 4);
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
            int turretBase = 12 * i;
            turrets[turretBase + 4]++;
            // [8] is 1 while the turret can be touched. Touching sets it to 2, which also blocks
            // the boss countdown in SPAWN_TURRETS. The summoned minion follows the boss phase (3 -
            // boss[20]), not the turret index i.
            if (turrets[turretBase + 8] == 1) {
                int hit = checkSpriteOverlap(turrets, playerData, turretBase, 0, -1);
                if (hit != 0) {
                    // 玩家碰到炮塔后标记为已触发
                    turrets[turretBase + 8] = 2;
                    spawnMinion(3 - boss[20]);
                    cameraTimer = 400;
                }
            }
        }
    }
    /**
     * idx 0..3 selects a position pair from minionPoints, which needs 8 ints, and the minion type.
     * [14] = 1 starts the state machine, and any other idx leaves [13] as it was.
     */
    private static void spawnMinion(int idx) {
        minion[14] = 1;
        minion[0] = minionPoints[idx * 2 + 0];
        minion[1] = minionPoints[idx * 2 + 1];
        minion[9] = (minion[8] = 0);
        switch (idx) {
            case 0:
                minion[13] = 0;
                break;
            case 1:
                minion[13] = 1;
                break;
            case 2:
                minion[13] = 2;
                break;
            case 3:
                minion[13] = 3;
                break;
        }
    }
/**
     * 更新召唤者状态机
     * 根据 minion[13] 调用对应类型的更新
     */
    private static void updateMinion() {
        // [14] of 0 means no minion is active.
        if (minion[14] == 0) {
            return;
        }
        //位移
        minion[0] += minion[8];
        minion[1] += minion[9];
        //累积计数
        minion[4]++;

        switch (minion[13]) {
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
                updateMinionType3();
                break;
        }
    }
// 召唤者类型 0，生成类型 1 的敌人
private static void updateMinionType0() {
    // States: 1 sets five spawns and goes to 3; 2 waits for arrival within 2 tiles of ([15],
    // [16]); 3 starts the spawn animation and moves the camera to the minion; 4 spawns an enemy
    // every 15 updates and, after the fifth, hands the camera back and deactivates; 5 deactivates
    // on arrival. Types 1 and 2 repeat this with another enemy type and must be changed together.
    switch (minion[14]) {
        case 1:
            // 入场动画准备
            minion[18] = 5;
            minion[14] = 3;
            setSpriteState(minion, 0, 0);
            break;
        case 2:
            // 到达目标位置
            if (shiftRight8(Math.abs(minion[0] - minion[15])) <= 2
                    && shiftRight8(Math.abs(minion[1] - minion[16])) <= 2) {
                minion[9] = minion[8] = 0;
                minion[14] = 3;
                setSpriteState(minion, 0, 0);
            }
            break;
        case 3:
            // 入场动画
            minion[14] = 4;
            setSpriteState(minion, 0, 4);
            SceneRenderer.followData = minion;
            SceneRenderer.followIndex = 0;
            break;
        case 4:
            // 产生怪物
            if (--minion[17] <= 0) {
                minion[17] = 15;
                minion[18]--;
                spawnSummon(1, minion[0], minion[1]);
                if (minion[18] <= 0) {
                    minion[14] = 0;
                    SceneRenderer.followData = playerData;
                    SceneRenderer.followIndex = 0;
                }
            }
            break;
        case 5:
            // 到达目标位置后停用
            if (shiftRight8(Math.abs(minion[0] - minion[15])) <= 2
                    && shiftRight8(Math.abs(minion[1] - minion[16])) <= 2) {
                minion[9] = minion[8] = 0;
                minion[14] = 0;
            }
            break;
    }
}

// 召唤者类型 1，生成类型 2 的敌人
private static void updateMinionType1() {
    switch (minion[14]) {
        case 1:
            // 入场准备
            minion[18] = 5;
            minion[14] = 3;
            setSpriteState(minion, 0, 0);
            break;
        case 2:
            // 到达目标位置
            if (shiftRight8(Math.abs(minion[0] - minion[15])) <= 2
                    && shiftRight8(Math.abs(minion[1] - minion[16])) <= 2) {
                minion[9] = minion[8] = 0;
                minion[14] = 3;
                setSpriteState(minion, 0, 0);
            }
            break;
        case 3:
            // 入场动画
            minion[14] = 4;
            setSpriteState(minion, 0, 4);
            SceneRenderer.followData = minion;
            SceneRenderer.followIndex = 0;
            break;
        case 4:
            // 产生怪物
            if (--minion[17] <= 0) {
                minion[17] = 15;
                minion[18]--;
                spawnSummon(2, minion[0], minion[1]);
                if (minion[18] <= 0) {
                    minion[14] = 0;
                    SceneRenderer.followData = playerData;
                    SceneRenderer.followIndex = 0;
                }
            }
            break;
        case 5:
            // 到达目标位置后停用
            if (shiftRight8(Math.abs(minion[0] - minion[15])) <= 2
                    && shiftRight8(Math.abs(minion[1] - minion[16])) <= 2) {
                minion[9] = minion[8] = 0;
                minion[14] = 0;
            }
            break;
    }
}

// 召唤者类型 2，生成类型 3 的敌人
private static void updateMinionType2() {
    switch (minion[14]) {
        case 1:
            // 入场准备
            minion[18] = 5;
            minion[14] = 3;
            setSpriteState(minion, 0, 0);
            break;
        case 2:
            // 到达目标位置
            if (shiftRight8(Math.abs(minion[0] - minion[15])) <= 2
                    && shiftRight8(Math.abs(minion[1] - minion[16])) <= 2) {
                minion[9] = minion[8] = 0;
                minion[14] = 3;
                setSpriteState(minion, 0, 0);
            }
            break;
        case 3:
            // 进入动画
            minion[14] = 4;
            setSpriteState(minion, 0, 4);
            SceneRenderer.followData = minion;
            SceneRenderer.followIndex = 0;
            break;
        case 4:
            // 产生敌人
            if (--minion[17] <= 0) {
                minion[17] = 15;
                minion[18]--;
                spawnSummon(3, minion[0], minion[1]);
                if (minion[18] <= 0) {
                    minion[14] = 0;
                    SceneRenderer.followData = playerData;
                    SceneRenderer.followIndex = 0;
                }
            }
            break;
        case 5:
            // 到达目标位置后停用
            if (shiftRight8(Math.abs(minion[0] - minion[15])) <= 2
                    && shiftRight8(Math.abs(minion[1] - minion[16])) <= 2) {
                minion[9] = minion[8] = 0;
                minion[14] = 0;
            }
            break;
    }
}

  /**
   * This state machine runs on minion[14]. 1 arms five spawns. 2 and 5 wait until minion[0..1]
   * is within 2 of the target in minion[15..16], then stop. 3 moves the camera to minion. 4
   * spawns, then returns to 0.
   */
  private static void updateMinionType3() {
    switch (minion[14]) {
    case 1:
      minion[18] = 5;
      minion[14] = 3;
      setSpriteState(minion, 0, 0);
      return;

    case 2:
      if (shiftRight8(Math.abs(minion[0] - minion[15])) > 2
          || shiftRight8(Math.abs(minion[1] - minion[16])) > 2)
        return;
      minion[8] = 0;
      minion[9] = 0;
      minion[14] = 3;
      setSpriteState(minion, 0, 0);
      return;

    case 3:
      minion[14] = 4;
      setSpriteState(minion, 0, 4);
      SceneRenderer.followData = minion;
      SceneRenderer.followIndex = 0;
      return;

    case 4:
      minion[17]--;
      if (minion[17] > 0)
        return;
      // The countdown is reset before spawning, so spawns come 15 ticks apart until minion[18]
      // reaches 0. The camera is then handed back to the player.
      minion[17] = 15;
      minion[18]--;
      spawnSummon(4, minion[0], minion[1]);
      if (minion[18] > 0)
        return;
      minion[14] = 0;
      SceneRenderer.followData = playerData;
      SceneRenderer.followIndex = 0;
      return;

    case 5:
      if (shiftRight8(Math.abs(minion[0] - minion[15])) > 2
          || shiftRight8(Math.abs(minion[1] - minion[16])) > 2)
        return;
      minion[8] = 0;
      minion[9] = 0;
      minion[14] = 0;
      return;
    }
  }

  /**
   * summons holds 15 entries of 15 ints. [13] is the type, with 0 meaning free. [14] is the
   * state: 1 chasing, 2 finishing. [0]/[1] are position, [8]/[9] velocity and [4] the frame
   * counter.
   */
  private static void spawnSummon(int type, int x, int y) {
    int ok = 0;
    int ptr = -1;
    // find a free slot (15 ints per entry)
    for (int i = 0; i < 15 && ok == 0; i++) {
      ptr = i * 15;
      if (summons[ptr + 13] == 0) {
        ok = 1;
        summons[ptr + 13] = type;
        summons[ptr + 0] = x;
        summons[ptr + 1] = y;
      }
    }
    if (ok != 0) {
      switch (type) {
      case 1:
        setSpriteState(summons, ptr, 6);
        // The start frame is offset by slot number times 3 (slot 2 starts at 6), so type 1 entries
        // do not animate in step.
        summons[ptr + 4] = (ptr / 15) * 3;
        summons[ptr + 14] = 1;
        return;

      case 2:
        setSpriteState(summons, ptr, 2);
        summons[ptr + 14] = 1;
        return;

      case 3:
        setSpriteState(summons, ptr, 3);
        summons[ptr + 14] = 1;
        return;

      case 4:
        setSpriteState(summons, ptr, 8);
        summons[ptr + 14] = 1;
        return;
      }
    }
  }

  private static void updateSummons() {
    for (int i = 0; i < 15; i++) {
      int ptr = i * 15;
      if (summons[ptr + 14] == 1) {
        switch (summons[ptr + 13]) {
        case 1:
          break;

        case 2:
        case 3:
        case 4:
          summons[ptr + 4]++;
          break;

        default:
          continue;
        }
        summons[ptr + 0] += summons[ptr + 8];
        summons[ptr + 1] += summons[ptr + 9];
        int dx = boss[BOSS_X] - summons[ptr + 0];
        int dy = boss[BOSS_Y] - summons[ptr + 1];
        // Within 32 on both axes the entry stops. It is nudged by up to a quarter of
        // boss[2]/[3] and switched to state 2.
        if (Math.abs(dx) < 32 && Math.abs(dy) < 32) {
          summons[ptr + 8] = 0;
          summons[ptr + 9] = 0;
          summons[ptr + 0] += MathUtil.randomRange(-boss[2] >> 2,
              boss[2] >> 2);
          summons[ptr + 1] += MathUtil.randomRange(-boss[3] >> 2,
              boss[3] >> 2);
          summons[ptr + 14] = 2;
          if (summons[ptr + 13] == 3)
            setSpriteState(summons, ptr, 4);
          else if (summons[ptr + 13] == 4)
            setSpriteState(summons, ptr, 9);
          else
            summons[ptr + 4] = 0;
          continue;
        }
        // head toward the player at a fixed speed along the major axis
        if (Math.abs(dx) > Math.abs(dy)) {
          summons[ptr + 8] = 56 * (dx <= 0 ? -1 : 1);
          // Worked example: dx=-100, dy=50 gives [8]=-56 and [9]=((12800*-56)/-100)>>8=28, so the
          // slope dy/dx is kept and the major axis moves at 56. dx is nonzero here because |dx|
          // exceeds |dy|.
          summons[ptr + 9] = ((((dy << 8) * summons[ptr + 8]) / dx) >> 8);
        } else {
          summons[ptr + 9] = 56 * (dy <= 0 ? -1 : 1);
          // dy is nonzero here, since dx=dy=0 would have passed the 32 check above and continued.
          summons[ptr + 8] = ((((dx << 8) * summons[ptr + 9]) / dy) >> 8);
        }
        continue;
      }
      if (summons[ptr + 14] == 2) {
        summons[ptr + 4]++;
        // The == test counts each finishing entry once, on the exact frame its sequence ends.
        // Later frames keep incrementing [4] past the length without counting again.
        if (summons[ptr + 4] == SceneRenderer.rsoSprite
            .getSequenceDuration(summons[ptr + 6]))
          deadCount++;
      }
    }
    // deadCount persists across calls and resets only here. Clearing every type field frees
    // all 15 slots at once.
    if (deadCount == 5) {
      for (int i = 0; i < 15; i++)
        summons[i * 15 + 13] = 0;
      deadCount = 0;
      allDead = true;
      setBossState(BOSS_STATE_ENTER_SCREEN);
    }
  }

  private static void nextBossPhase() {
    boss[20]--;
    boss[19] = 50;
    boss[23] = 0;
    switch (boss[20]) {
    case -1:
      // Steps by 3, so only i=0 and i=3 spawn here.
      for (int i = 0; i < 6; i += 3) {
        int angle = 85 * i;
        int dx = shiftLeft8(0) * MathUtil.cos(angle) >> 16;
        int dy = shiftLeft8(0) * MathUtil.sin(angle) >> 16;
        // Spawns only where the tile position is at least 2 inside the left and right edges, and
        // inside rows 4 to mapHeight2-3.
        if (shiftRight8(boss[BOSS_X] + dx) > 1
            && shiftRight8(boss[BOSS_X] + dx) < mapWidth2 - 2
            && shiftRight8(boss[BOSS_Y] + dy) > 3
            && shiftRight8(boss[BOSS_Y] + dy) < mapHeight2 - 2) {
          int am = spawnProjectile(7, boss[BOSS_X] + dx, boss[BOSS_Y] + dy);
          if (am >= 0) {
            bossShots[am + 8] = 0;
            bossShots[am + 9] = 0;
            orbitSlots[i] = am;
          }
        }
      }

      break;

    case 0:
      for (int i = 0; i < 6; i++)
        if (orbitSlots[i] >= 0)
          bossShots[orbitSlots[i] + 14] = 0;

      break;

    case 1:
    case 2:
      for (int i = 0; i < 6; i++)
        if (orbitSlots[i] >= 0)
          bossShots[orbitSlots[i] + 14] = 0;

      for (int i = 0; i < 6; i++) {
        int angle = 85 * i;
        int dx = shiftLeft8(0) * MathUtil.cos(angle) >> 16;
        int dy = shiftLeft8(0) * MathUtil.sin(angle) >> 16;
        if (shiftRight8(boss[BOSS_X] + dx) > 1
            && shiftRight8(boss[BOSS_X] + dx) < mapWidth2 - 2
            && shiftRight8(boss[BOSS_Y] + dy) > 3
            && shiftRight8(boss[BOSS_Y] + dy) < mapHeight2 - 2) {
          // Odd slots get type 4 and even slots type 5.
          int am = spawnProjectile((i & 1) != 0 ? 4 : 5, boss[BOSS_X] + dx,
              boss[BOSS_Y] + dy);
          if (am >= 0) {
            bossShots[am + 8] = 0;
            bossShots[am + 9] = 0;
            orbitSlots[i] = am;
          }
        }
      }

      break;
    }
  }

  private static int randomDropType() {
    return MathUtil.randomRange(10, 29);
  }

  public static void startLevel() {
    rewardTimer = 0;
    if (gameMode == 8) {
      playerData[14] = 0;
      tutorialActive = true;
      if (phase != 9) {
        tutorialTimer = 40;
        freezeTimer = 40;
        phase = 0;
        showMessage(17 + phase, freezeTimer + 40);
        enemyCount = 0;
      }
      keyTaken = true;
      playerData[19] = -1;
      enemiesLeft = 0;
    } else {
      playerData[19] = (int) System.currentTimeMillis();
      keyTaken = false;
      tutorialActive = false;
      tutorialTimer = 0;
      freezeTimer = -1;
      rewardTimer = 0;
      worldsLeft = 0;
      // worldsLeft counts how many of MenuScreen.settings[58..61] are below 20, giving 0 to 4.
      for (int i = 0; i < 4; i++)
        if (MenuScreen.settings[58 + i] < 20)
          worldsLeft++;

      if (gameMode == 7) {
        freezeTimer = 40;
        if (worldsLeft > 0) {
          showMessage(31, 80);
        } else {
          showMessage(53, 80);
          cameraTimer = 60;
        }
      } else if (gameMode == 3) {
        freezeTimer = 40;
        showMessage(34 + worldIndex, 80);
      } else if (gameMode == 6) {
        showMessage(41, 80);
        cameraTimer = 30;
      } else {
        if (Debug.enabled)
          Debug.log("\nSet player as camera target");
        SceneRenderer.followData = playerData;
        SceneRenderer.followIndex = 0;
        SceneRenderer.cameraSnap = true;
        cameraTimer = 50;
        exitStage = 0;
      }
    }
    flashTimer = 0;
    if (MenuScreen.vibrationOn)
      KeyInput.vibrate(200);
    // This overrides the enemiesLeft=0 set in the mode 8 branch. Modes 1 and 2 always start at 0.
    enemiesLeft = enemyCount;
    if (gameMode == 1 || gameMode == 2)
      enemiesLeft = 0;
    playerData[12] = 1;
  }

  /**
   * Most steps mask KeyInput.flags to the bits they react to, which drops other keys for the rest
   * of the frame. A matching key then arms a 40-tick countdown. When it expires, phase
   * advances and message 17+phase shows for 5*80+40=440.
   */
  public static void updateTutorial() {
    switch (phase) {

    case 0:
      SceneRenderer.followData = playerData;
      SceneRenderer.followIndex = 0;
      // Advances when the countdown runs out or key bit 0x10 is held.
      if (--tutorialTimer > 0 && (KeyInput.flags & 0x10) == 0)
        return;
      phase = 1;
      freezeTimer = 5;
      tutorialTimer = 0;
      showMessage(17 + phase, freezeTimer * 80 + 40);
      return;

    case 1:
      SceneRenderer.followData = playerData;
      SceneRenderer.followIndex = 0;
      KeyInput.flags &= 0x43;
      if (tutorialTimer == 0 && (KeyInput.flags & 3) != 0)
        tutorialTimer = 40;
      if (tutorialTimer > 0 && --tutorialTimer <= 0) {
        phase = 2;
        freezeTimer = 5;
        showMessage(17 + phase, freezeTimer * 80 + 40);
      }
      return;

    case 2:
      KeyInput.flags &= 0x4c;
      if (tutorialTimer == 0 && (KeyInput.flags & 4) != 0)
        tutorialTimer = 40;
      if (tutorialTimer > 0 && --tutorialTimer <= 0) {
        phase = 3;
        freezeTimer = 5;
        showMessage(17 + phase, freezeTimer * 80 + 40);
      }
      return;

    case 3:
      KeyInput.flags &= 0x640;
      if (tutorialTimer == 0 && (KeyInput.flags & 0x600) != 0)
        tutorialTimer = 40;
      if (tutorialTimer > 0 && --tutorialTimer <= 0) {
        phase = 4;
        freezeTimer = 5;
        showMessage(17 + phase, freezeTimer * 80 + 40);
      }
      return;

    case 4:
      KeyInput.flags &= 0x10;
      if (tutorialTimer == 0 && (KeyInput.flags & 0x10) != 0)
        tutorialTimer = 40;
      if (tutorialTimer > 0 && --tutorialTimer <= 0) {
        phase = 5;
        tutorialTimer = 0;
        freezeTimer = 5;
        showMessage(17 + phase, freezeTimer * 80 + 40);
      }
      return;

    case 5:
      if (tutorialTimer == 0 && playerData[20] >= 0)
        tutorialTimer = 40;
      if (tutorialTimer > 0 && --tutorialTimer <= 0) {
        phase = 6;
        tutorialTimer = 40;
        freezeTimer = 5;
        enemyCount = 1;
        showMessage(17 + phase, freezeTimer * 80 + 40);
      }
      return;

    case 6:
      tutorialTimer--;
      if (tutorialTimer > 0) {
        // Shows enemies for 40 ticks, then returns the camera. phase stays 6.
        SceneRenderer.followData = enemies;
        SceneRenderer.followIndex = 0;
        return;
      }
      SceneRenderer.followData = playerData;
      SceneRenderer.followIndex = 0;
      tutorialTimer = 0;
      return;

    case 7:
      return;

    case 8:
      if (!rewardLanded) {
        for (int i = 0; i < objectCount; i++)
          if (mapObjects[i * 22 + 16] == 0) {
            SceneRenderer.followData = mapObjects;
            SceneRenderer.followIndex = i * 22;
            // Setting i to objectCount ends the loop at the first mapObjects entry (22 ints) whose
            // field 16 is 0.
            i = objectCount;
          }

      }
      if (--tutorialTimer < 0) {
        SceneRenderer.followData = playerData;
        SceneRenderer.followIndex = 0;
        tutorialTimer = 0;
      }
      return;

    case 9:
      if (--tutorialTimer < 0) {
        SceneRenderer.followData = playerData;
        SceneRenderer.followIndex = 0;
        tutorialTimer = 0;
      }
      return;

    case 10:
      if (--tutorialTimer < 0) {
        SceneRenderer.followData = playerData;
        SceneRenderer.followIndex = 0;
        tutorialTimer = 0;
      }
      return;
    }
    // Any unlisted value of phase ends the sequence and refocuses on the player.
    phase = -1;
    SceneRenderer.followData = playerData;
    SceneRenderer.followIndex = 0;
  }

  private static void spawnTargetEnemy() {
    int k = shiftLeft8(5);
    showMessage(29, 80);
    targetSpawned = true;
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
    // Existing enemies entries (21 ints each) get bit 0 of field 17 set before the new one is
    // added.
    for (int i = 0; i < enemyCount; i++)
      enemies[i * 21 + 17] |= 1;

    int j = createEnemy(x, y, 7, 20);
    enemyCount++;
    setSpriteState(enemies, j, 0);
    targetEnemy = j;
    enemies[j + 16] = 10;
    if (Debug.enabled)
      Debug.log((new StringBuffer()).append("m_redSkelMonstaOffset:")
          .append(targetEnemy).toString());
    enemies[j + 16] = 2;
  }

  /**
   * Mode 1 advances chaseEdge by 5 per call and mode 2 retreats it. chaseLine chases
   * shiftRight8(chaseEdge), painting one tile line per call.
   */
  private static void updateMovers() {
    if (gameMode == 1) {
      if (chaseEdge < shiftLeft8(mapWidth2))
        chaseEdge += 5;
      if (chaseLine < shiftRight8(chaseEdge)) {
        paintTileLine(chaseLine, true);
        chaseLine++;
        SceneRenderer.redrawAll = true;
      }
    } else {
      if (chaseEdge > 0)
        chaseEdge -= 5;
      if (chaseLine > shiftRight8(chaseEdge)) {
        paintTileLine(chaseLine, false);
        chaseLine--;
        SceneRenderer.redrawAll = true;
      }
    }
    // Vibrates when the movers' line is within 768 of the player, on y in mode 2 and on x in mode
    // 1.
    if ((gameMode == 2 && MathUtil.abs(chaseEdge - playerData[1]) < 768
        || gameMode == 1 && MathUtil.abs(chaseEdge - playerData[0]) < 768)
        && MenuScreen.vibrationOn && playerData[6] != 6)
      KeyInput.vibrate(20);
    // movers holds 30 entries of 22 ints. [13] is the state: 0 waiting on the [20] countdown, 1
    // moving to the line, 2 held on it until its sequence ends.
    for (int i = 0; i < 30; i++) {
      int ptr = i * 22;
      movers[ptr + 4]++;
      switch (movers[ptr + 13]) {
      case 0:
        if (--movers[ptr + 20] <= 0) {
          if (gameMode == 2)
            movers[ptr + 9] = -MathUtil.randomRange(56, 128);
          else
            movers[ptr + 8] = MathUtil.randomRange(56, 128);
          movers[ptr + 13] = 1;
          movers[ptr + 6] = 3;
          movers[ptr + 4] = 0;
        }
        break;

      case 1:
        if (gameMode == 2) {
          movers[ptr + 1] += movers[ptr + 9];
          if (movers[ptr + 1] <= chaseEdge + shiftLeft8(1)) {
            movers[ptr + 1] = chaseEdge + shiftLeft8(1);
            movers[ptr + 6] = 4;
            movers[ptr + 4] = 0;
            movers[ptr + 13] = 2;
            movers[ptr + 9] = 0;
          }
          break;
        }
        movers[ptr + 0] += movers[ptr + 8];
        if (movers[ptr + 0] >= chaseEdge - shiftLeft8(1)) {
          movers[ptr + 0] = chaseEdge - shiftLeft8(1);
          movers[ptr + 6] = 4;
          movers[ptr + 4] = 0;
          movers[ptr + 13] = 2;
          movers[ptr + 8] = 0;
        }
        break;

      case 2:
        if (gameMode == 2)
          movers[ptr + 1] = chaseEdge + shiftLeft8(1);
        else
          movers[ptr + 0] = chaseEdge - shiftLeft8(1);
        if (movers[ptr + 4] < SceneRenderer.chaseSprite
            .getSequenceDuration(movers[ptr + 6]))
          break;
        // The mover is parked just off the map, then waits 10 to 30 ticks before moving again.
        if (gameMode == 2)
          movers[ptr + 1] = shiftLeft8(mapHeight2 + 2);
        else
          movers[ptr + 0] = shiftLeft8(-2);
        movers[ptr + 13] = 0;
        movers[ptr + 20] = MathUtil.randomRange(10, 30);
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
      flashTimer = 32;
    }
  }

    /**
     * Moves every enemy one tick. Slots used: 0/1 position, 8/9 velocity, 10/11 previous position,
     * 12 facing, 13 state (0 walk, 1 airborne, 2 skips movement, 3 dead, 4 pre-jump, 20 charge),
     * 14 type (0-4 walkers, 5-7 flyers), 15 jump kind or waypoint index, 16 timer, 17 flags (1
     * charged, 2 chasing), 18 route, 19 turn delay, 20 chase cooldown.
     */
    private static void updateEnemies() {
        int majorAxis = 0;
        int minorAxis = 0;
        int tmpX = 0;
        int maxSpeed = 0;
        int verticalHit = 0;
        // Update enemy position
        for (int elementIndex = 0; elementIndex < enemyCount; ++elementIndex) {
            // An exception in one enemy, such as a tile id past the 13 entries of bitMasks,
            // abandons only the rest of that enemy's update; the loop still continues with the
            // next enemy.
            try {
                // Each enemy owns 21 consecutive ints in enemies, so baseIndex is an element
                // offset, not an enemy number; targetEnemy and the owner stored in a shot's slot
                // 16 are compared against this offset.
                int baseIndex = elementIndex * 21; // enemy elements
                enemies[baseIndex + 4]++;
                // check if enemy is off the map, and kill it
                if (enemies[baseIndex + 13] != 3 && (enemies[baseIndex + 0] < -shiftLeft8(1) || enemies[baseIndex + 1] < -shiftLeft8(1) || enemies[baseIndex + 0] > shiftLeft8(mapWidth2 + 2) || enemies[baseIndex + 1] > shiftLeft8(mapHeight2 + 2))) {
                    if (Debug.enabled) {
                        Debug.log("enemy OFF the map, kill him!");
                    }
                    enemies[baseIndex + 13] = 3;
                    enemies[baseIndex + 0] = 0;
                    enemies[baseIndex + 1] = 0;
                    enemies[baseIndex + 8] = 0;
                    enemies[baseIndex + 9] = 0;
                    enemies[baseIndex + 10] = 0;
                    enemies[baseIndex + 11] = 0;
                    enemiesLeft--;
                    killCount++;
                } else {
                    if (enemies[baseIndex + 13] != 2)
                    {
                        // Previous position is saved before velocity is added; a turning walker
                        // restores it to back out of a wall.
                        enemies[baseIndex + 10] = enemies[baseIndex + 0];
                        enemies[baseIndex + 11] = enemies[baseIndex + 1];
                        enemies[baseIndex + 0] += enemies[baseIndex + 8];
                        enemies[baseIndex + 1] += enemies[baseIndex + 9];
                        int tempSpeed = 0;
                        if ((enemies[baseIndex + 17] & 1) != 0) {
                            tempSpeed = 14;
                        } else {
                            tempSpeed = 0;
                        }
                        switch (enemies[baseIndex + 14]) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                switch (enemies[baseIndex + 13]) {
                                    case 0: // walk state
                                        updateWalker(baseIndex);
                                        break;
                                    case 1: // airborne state
                                        // Gravity adds 80 per tick, capping fall speed at 250;
                                        // positive dy points down.
                                        enemies[baseIndex + 9] += 80;
                                        if (enemies[baseIndex + 9] > 250) {
                                            enemies[baseIndex + 9] = 250;
                                        }
                                        // While slot 16 is positive, collision checks are skipped;
                                        // the jump setup stores 4 or 1 here.
                                        if (enemies[baseIndex + 16] > 0) {
                                            enemies[baseIndex + 16]--;
                                        } else {
                                            if (hasSolidInRange(enemies, baseIndex)) // if the enemy is inside a wall
                                            {
                                                // Undoes this tick's horizontal move and stops
                                                // sideways motion, so the fall continues straight
                                                // down.
                                                enemies[baseIndex + 0] -= enemies[baseIndex + 8];
                                                enemies[baseIndex + 8] = 0;
                                            }
                                            switch (resolveVerticalCollision(enemies, baseIndex, false)) {
                                                case 2:
                                                    enemies[baseIndex + 9] = 0;
                                                    break;
                                                case 4: // the enemy has "grounded"
                                                    enemies[baseIndex + 13] = 0;
                                                    enemies[baseIndex + 19] = 2;
                                                    if ((enemies[baseIndex + 17] & 2) != 0) {
                                                        if (playerData[0] > enemies[baseIndex + 0]) {
                                                            // The easy branch halves the speed and ignores
                                                            // speedScale. With the charged flag: (28 + 14) >> 1
                                                            // = 21 when easy, otherwise 42 * 256 >> 8 = 42.
                                                            enemies[baseIndex + 8] = (!hardMode && difficulty < 3) ? (baseSpeed + tempSpeed) >> 1 : ((baseSpeed + tempSpeed) * speedScale) >> 8;
                                                        } else {
                                                            // The easy branch negates after the shift, so an odd
                                                            // speed gets the same size in both directions: -(29
                                                            // >> 1) is -14, while -29 >> 1 would be -15.
                                                            enemies[baseIndex + 8] = (!hardMode && difficulty < 3) ? -((baseSpeed + tempSpeed) >> 1) : (-((baseSpeed + tempSpeed) * speedScale)) >> 8;
                                                        }
                                                        if (Debug.enabled) {
                                                            Debug.log("chase override AFTER jump!");
                                                        }
                                                    } else {
                                                        enemies[baseIndex + 8] = (((MathUtil.nextRandom() & 1) > 0 ? (baseSpeed + tempSpeed) : -(baseSpeed + tempSpeed)) * (speedScale)) >> 8;
                                                        if (!hardMode && difficulty < 3) {
                                                            enemies[baseIndex + 8] >>= 1;
                                                        }
                                                    }
                                                    enemies[baseIndex + 9] = 0;
                                                    enemies[baseIndex + 4] = 0;
                                                    if (gameMode == 6) {
                                                        // Rest after landing is 10..50 ticks in game mode 6,
                                                        // otherwise 40..150.
                                                        enemies[baseIndex + 16] = MathUtil.randomRange(10, 50);
                                                    } else {
                                                        enemies[baseIndex + 16] = MathUtil.randomRange(40, 150);
                                                    }

                                                    break;
                                                case 64: // deadly collision
                                                    if (tutorialActive) {

                                                    } else {
                                                        enemies[baseIndex + 13] = 3; // DYING!
                                                        enemiesLeft--;
                                                        spawnItem(enemies[baseIndex + 0], enemies[baseIndex + 1], randomDropType());
                                                        if ((enemies[baseIndex + 17] & 1) != 0)
                                                        {
                                                            addScore(400);
                                                            spawnItem(enemies[baseIndex + 0] + (45 << 2), enemies[baseIndex + 1] - (50 << 2), 102);
                                                        } else {
                                                            addScore(200);
                                                            spawnItem(enemies[baseIndex + 0] + (45 << 2), enemies[baseIndex + 1] - (50 << 2), 101);
                                                        }
                                                    }
                                                    break;
                                                case 256:
                                                    enemies[baseIndex + 1] = 0;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    case 4:// pre-jump state
                                        enemies[baseIndex + 16]--;
                                        if (enemies[baseIndex + 16] < 0) {
                                            switch (enemies[baseIndex + 15]) {
                                                case 1:
                                                    enemies[baseIndex + 13] = 1;
                                                    // Jump kind 1 drops down: (42 >> 1) * 256 >> 8 = 21
                                                    // when charged, 14 otherwise, positive so downward.
                                                    enemies[baseIndex + 9] = (((baseSpeed + tempSpeed) >> 1) * speedScale) >> 8;
                                                    enemies[baseIndex + 8] = 0;
                                                    enemies[baseIndex + 4] = 0;
                                                    enemies[baseIndex + 16] = 4;
                                                    break;
                                                case 2:
                                                    enemies[baseIndex + 13] = 1;
                                                    enemies[baseIndex + 8] = 0;
                                                    // Jump kind 2 climbs with a fixed upward dy of -380
                                                    // and no sideways motion.
                                                    enemies[baseIndex + 9] = -380;
                                                    enemies[baseIndex + 4] = 0;
                                                    break;
                                                case 3:
                                                case 4:
                                                    enemies[baseIndex + 13] = 1;
                                                    // Kinds 3 and 4 hop right and left; the upward dy is
                                                    // -48 when easy, otherwise -95.
                                                    enemies[baseIndex + 9] = (!hardMode && difficulty < 3) ? -48 : -95;
                                                    enemies[baseIndex + 8] = (enemies[baseIndex + 15] == 3) ? (baseSpeed + tempSpeed) : -(baseSpeed + tempSpeed);
                                                    enemies[baseIndex + 4] = 0;
                                                    enemies[baseIndex + 16] = 1;
                                                    break;
                                                case 5:
                                                    enemies[baseIndex + 13] = 1;
                                                    enemies[baseIndex + 9] = 0;
                                                    enemies[baseIndex + 8] = 0;
                                                    enemies[baseIndex + 4] = 0;
                                                    enemies[baseIndex + 16] = 4;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break; // pre-jump state

                                    default:
                                        break;
                                }
                                break;
                            case 5:
                            case 6:
                            case 7:
                                switch (enemies[baseIndex + 13]) {
                                    case 0:// walk state
                                        if ((enemies[baseIndex + 17] & 2) == 0) {
                                            // Routes are stored in routePoints as 16 (x, y) pairs
                                            // each, so route r starts at r * 32 and waypoint w is
                                            // at r * 32 + w * 2.
                                            majorAxis = enemies[baseIndex + 18] * 16 * 2;// cycle through route
                                            minorAxis = shiftLeft8(routePoints[majorAxis + enemies[baseIndex + 15] * 2 + 0]) - enemies[baseIndex + 0];
                                            tmpX = shiftLeft8(routePoints[majorAxis + enemies[baseIndex + 15] * 2 + 1]) - enemies[baseIndex + 1];
                                            enemies[baseIndex + 16]--;
                                            // A new waypoint is picked when the timer runs out or
                                            // the enemy is within 2 units on both axes.
                                            if (enemies[baseIndex + 16] <= 0 || (Math.abs(shiftRight8(minorAxis)) < 2 && Math.abs(shiftRight8(tmpX)) < 2)) {
                                                pickWaypoint(baseIndex);
                                            }
                                        } else {
                                            majorAxis = playerData[0] - enemies[baseIndex + 0];
                                            minorAxis = playerData[1] - enemies[baseIndex + 1];
                                            if (Math.abs(majorAxis) > Math.abs(minorAxis)) {
                                                enemies[baseIndex + 8] = ((((baseSpeed + tempSpeed) * ((majorAxis > 0) ? 1 : -1))) * speedScale) >> 8;
                                                if (majorAxis == 0) {
                                                    majorAxis = 1;
                                                }
                                                // Scales the minor axis so the velocity points along
                                                // the line to the player: vy = dy * vx / dx.
                                                // Example: dx 1000, dy 500, vx 28 gives (500 * 256 *
                                                // 28 / 1000) >> 8 = 14.
                                                enemies[baseIndex + 9] = ((minorAxis << 8) * enemies[baseIndex + 8] / majorAxis) >> 8;
                                            } else {
                                                enemies[baseIndex + 9] = ((((baseSpeed + tempSpeed) * ((minorAxis > 0) ? 1 : -1))) * speedScale) >> 8;
                                                // This branch runs when |dx| <= |dy|, so both can be
                                                // zero when the enemy sits on the player; forcing 1
                                                // avoids a division by zero.
                                                if (minorAxis == 0) {
                                                    minorAxis = 1;
                                                }
                                                enemies[baseIndex + 8] = ((majorAxis << 8) * enemies[baseIndex + 9] / minorAxis) >> 8;
                                            }
                                        }
                                        boolean hitWall = resolveHorizontalCollision(enemies, baseIndex, false);// check collision based on newly calculated movement
                                        verticalHit = resolveVerticalCollision(enemies, baseIndex, true);
                                        if (verticalHit == 4 || verticalHit == 2 || hitWall) {
                                            if (Debug.enabled) {
                                                Debug.log("flyer hit solid!");
                                            }
                                            maxSpeed = enemies[baseIndex + 8];
                                            enemies[baseIndex + 8] *= -1;
                                            enemies[baseIndex + 9] *= -1;
                                            enemies[baseIndex + 16] = 3;// short rest after bouncing off a wall
                                            enemies[baseIndex + 17] &= ~2;// break chase
                                            // Slot 20 is the cooldown counted down in updateAggro;
                                            // while it stays positive a flyer is not put back into
                                            // chase mode.
                                            enemies[baseIndex + 20] = 40;
                                        } else {
                                            // Only a chase speed is new each tick; a route speed
                                            // was halved once by pickWaypoint.
                                            if (!hardMode && difficulty < 3 && (enemies[baseIndex + 17] & 2) != 0) {
                                                enemies[baseIndex + 8] >>= 1;
                                                enemies[baseIndex + 9] >>= 1;
                                            }
                                        }
                                        break;
                                    case 20:// charge and chase the player
                                        if ((enemies[baseIndex + 17] & 1) != 0) // charged, chase the player
                                        {
                                            enemies[baseIndex + 16]--;
                                            majorAxis = playerData[0] - enemies[baseIndex + 0];
                                            minorAxis = playerData[1] - enemies[baseIndex + 1];
                                            if (Math.abs(majorAxis) > Math.abs(minorAxis)) {
                                                // A charged flyer uses baseSpeed + 28, which is 56
                                                // at speedScale 256 before the easy halving.
                                                enemies[baseIndex + 8] = (((baseSpeed + 28) * ((majorAxis > 0) ? 1 : -1)) * (speedScale)) >> 8;
                                                if (majorAxis == 0) {
                                                    majorAxis = 1;
                                                }
                                                enemies[baseIndex + 9] = ((minorAxis << 8) * enemies[baseIndex + 8] / majorAxis) >> 8;
                                            } else {
                                                enemies[baseIndex + 9] = (((baseSpeed + 28) * ((minorAxis > 0) ? 1 : -1)) * (speedScale)) >> 8;
                                                if (minorAxis == 0) {
                                                    minorAxis = 1;
                                                }
                                                enemies[baseIndex + 8] = ((majorAxis << 8) * enemies[baseIndex + 9] / minorAxis) >> 8;
                                            }
                                            if (baseIndex == targetEnemy) {
                                                // the locked enemy chases a little slower
                                                enemies[baseIndex + 8] = (enemies[baseIndex + 8] << 1) / 3;
                                                enemies[baseIndex + 9] = (enemies[baseIndex + 9] << 1) / 3;
                                            }

                                            if (enemies[baseIndex + 16] <= 0) {
                                                enemies[baseIndex + 17] &= ~1;// end the charge
                                                enemies[baseIndex + 8] = 0;
                                                enemies[baseIndex + 9] = 0;
                                                enemies[baseIndex + 16] = enemies[baseIndex + 16] = 20; // force additional rest
                                            }
                                        } else // building up the charge
                                        {
                                            enemies[baseIndex + 16]--;
                                            if (enemies[baseIndex + 16] <= 0) {
                                                enemies[baseIndex + 17] |= 1;
                                                // Charge lasts 40 ticks; when it ends the enemy
                                                // stops and rests another 20.
                                                enemies[baseIndex + 16] = enemies[baseIndex + 16] = 40;// 40 ticks of charge
                                            }
                                        }
                                        if (!hardMode && difficulty < 3) {
                                            enemies[baseIndex + 8] >>= 1;
                                            enemies[baseIndex + 9] >>= 1;
                                        }
                                        break;

                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        } // switch for enemy types
                        // Zero velocity counts as facing right.
                        if (enemies[baseIndex + 8] < 0) {
                            enemies[baseIndex + 12] = -1;
                        } else {
                            enemies[baseIndex + 12] = 1;
                        }
                    }
                    // cleanup enemies who have exited the screen
                    if (enemies[baseIndex + 13] != 3) {
                        if (gameMode == 1) {
                            if ((enemies[baseIndex + 0] < chaseEdge)) {
                                // cancel the projectile this enemy owns
                                if (enemies[baseIndex + 13] == 2) {
                                    clearShotOf(baseIndex);
                                }
                                enemies[baseIndex + 13] = 3;
                                enemiesLeft--;
                                killCount++;
                            }
                        } else if (gameMode == 2) {
                            if (enemies[baseIndex + 1] > chaseEdge) {
                                // cancel the projectile this enemy owns
                                if (enemies[baseIndex + 13] == 2) {
                                    clearShotOf(baseIndex);
                                }
                                enemies[baseIndex + 13] = 3;
                                enemiesLeft--;
                                killCount++;
                            }
                        }
                    }
                } // end of check if enemy is off screen
            } catch (Exception e) {
                if (Debug.enabled) {
                    Debug.log("Exception in enemyUpdate(): " + e);
                }
            }
        }
    }

    /**
     * Checks the 10 projectile slots of 18 ints each and clears only the first live shot with flag
     * 8 or 16 whose owner matches the given element offset.
     */
    private static void clearShotOf(int owner) {
        for (int baseIndex = 0; baseIndex < 10; ++baseIndex) {
            int baseIndex2 = baseIndex * 18;
            if (shots[baseIndex2 + 13] != 0 && (shots[baseIndex2 + 13] & (8 | 16)) != 0 && shots[baseIndex2 + 16] == owner) {
                shots[baseIndex2 + 13] = 0;
                break;
            }
        }
    }

    /**
     * Sets a flying enemy towards the next rally point
     *
     * @param baseIndex start of the enemy's elements
     */
    private static void pickWaypoint(int baseIndex) {
        int tempSpeed = 0;
        int routeBase = (enemies[baseIndex + 18] * 16) * 2;
        // Waypoint index is drawn from 0 up to one less than the waypoint count for this route in
        // routeLengths.
        enemies[baseIndex + 15] = MathUtil.randomInt(routeLengths[enemies[baseIndex + 18]] - 1); // cycle through route
        enemies[baseIndex + 16] = MathUtil.randomRange(20, 100);
        if ((enemies[baseIndex + 17] & 1) != 0) {
            tempSpeed = 14;
        }
        int dx = shiftLeft8(routePoints[routeBase + enemies[baseIndex + 15] * 2 + 0]) - enemies[baseIndex + 0];
        int dy = shiftLeft8(routePoints[routeBase + enemies[baseIndex + 15] * 2 + 1]) - enemies[baseIndex + 1];
        if (Math.abs(dx) > Math.abs(dy)) {
            enemies[baseIndex + 8] = (((baseSpeed + tempSpeed) * ((dx > 0) ? 1 : -1)) * (speedScale)) >> 8;
            if (dx == 0) {
                dx = 1;
            }
            enemies[baseIndex + 9] = ((dy << 8) * enemies[baseIndex + 8] / dx) >> 8;
        } else {
            enemies[baseIndex + 9] = (((baseSpeed + tempSpeed) * ((dy > 0) ? 1 : -1)) * (speedScale)) >> 8;
            if (dy == 0) {
                dy = 1;
            }
            enemies[baseIndex + 8] = ((dx << 8) * enemies[baseIndex + 9] / dy) >> 8;
        }
        // shorter rest while charged
        if ((enemies[baseIndex + 17] & 1) != 0) {
            // Charged enemies rest two thirds as long: a 20..100 tick timer becomes 13..66.
            enemies[baseIndex + 16] = (enemies[baseIndex + 16] << 1) / 3;
        }
        if (!hardMode && difficulty < 3) {
            enemies[baseIndex + 8] >>= 1;
            enemies[baseIndex + 9] >>= 1;
        }
    }

    private static void updateWalker(int index) {
        // Slot 19 is a turn delay: after turning it is 5, so a walker reverses at most once every
        // 5 ticks.
        enemies[index + 19]--;
        boolean hitWall = resolveHorizontalCollision(enemies, index, false); // controls horizontal movement
        int groundFlags = getTileCollisionFlags(enemies, index);
        int tmpX = 0;
        int tmpY = 0;
        if (!hitWall && (groundFlags & 0xC0) == 0) {
            if (enemies[index + 16] > 0) {
                enemies[index + 16]--;
            } else {
                if (((enemies[index + 17] & 2) == 0 && MathUtil.nextRandom() > 0) || ((enemies[index + 17] & 2) != 0 && (playerData[1] > enemies[index + 1]))) {
                    tmpY = gridValueAt(enemies[index + 0], enemies[index + 1], 0, 0);
                    tmpX = gridValueAt(enemies[index + 0], enemies[index + 1], 0, 1);
                    // Tile ids from groundCodes index bitMasks and must stay in 0..12. The drop is
                    // tried only when neither tile directly below has bit 4.
                    if (tmpY >= 0 && tmpX >= 0 && (bitMasks[groundCodes[tmpY]] & 4) == 0 && (bitMasks[groundCodes[tmpX]] & 4) == 0)
                    {
                        boolean deadly2 = false;
                        int jj = 1;
                        // Scans downward row by row until a tile with bit 1 or 2, or the grid
                        // edge; any tile with bit 8 on the way blocks the drop.
                        do {
                            tmpY = gridValueAt(enemies[index + 0], enemies[index + 1], 0, jj);
                            if (tmpY != -1 && (bitMasks[groundCodes[tmpY]] & 8) != 0) { // the tile is deadly
                                deadly2 = true;
                                if (Debug.enabled) {
                                    Debug.log("jump blocked, deadly tile below!");
                                }
                            }
                            jj++;
                        } while (tmpY >= 0 && ((bitMasks[groundCodes[tmpY]] & 3) == 0));
                        if (deadly2 == false) {
                            enemies[index + 13] = 4;
                            enemies[index + 9] = 0;//set the jump dy
                            if (enemies[index + 8] != 0) {
                                // Reduces dx to its sign so the walker hardly moves during the
                                // pre-jump pause; zero is left as is to avoid dividing by zero.
                                enemies[index + 8] /= Math.abs(enemies[index + 8]);
                            }
                            enemies[index + 4] = 0;
                            enemies[index + 16] = 6;// use this as a decision timer
                            enemies[index + 15] = 1;
                        }
                    }
                } else {
                    // Looks up to five rows above for a tile with bit 1 that has two rows clear of
                    // bits 4 and 8 above it; a 4 or 8 tile first, or the grid edge, ends the
                    // search. Setting i to -60 leaves the loop.
                    for (int i = -1; i > -6; i--) {
                        tmpY = gridValueAt(enemies[index + 0], enemies[index + 1], 0, i);
                        tmpX = gridValueAt(enemies[index + 0], enemies[index + 1], 0, i - 1);
                        int tmpY2 = gridValueAt(enemies[index + 0], enemies[index + 1], 0, i - 2);
                        if (tmpY != -1 && tmpX != -1 && tmpY2 != -1) {
                            if ((bitMasks[groundCodes[tmpY]] & 0xC) != 0) {
                                i = -60;
                            } else if ((bitMasks[groundCodes[tmpY]] & 1) != 0 && (bitMasks[groundCodes[tmpX]] & 0xC) == 0 && (bitMasks[groundCodes[tmpY2]] & 0xC) == 0) {
                                enemies[index + 13] = 4;
                                enemies[index + 9] = 0;//set the jump dy
                                enemies[index + 8] /= Math.abs(enemies[index + 8]);
                                enemies[index + 4] = 0;
                                enemies[index + 16] = 6;// use this as a decision timer
                                enemies[index + 15] = 2;
                                i = -60;
                            }
                        } else {
                            i = -60;
                        }
                    }
                }
                if (enemies[index + 13] != 4) // (if not already jumping) have the enemy check for a ledge
                {
                    if (enemies[index + 8] > 0) {
                        // Ledge check two columns ahead in the walking direction, one and three
                        // rows up.
                        tmpY = gridValueAt(enemies[index + 0], enemies[index + 1], 2, -1);
                        tmpX = gridValueAt(enemies[index + 0], enemies[index + 1], 2, -3);
                    } else {
                        tmpY = gridValueAt(enemies[index + 0], enemies[index + 1], -2, -1);
                        tmpX = gridValueAt(enemies[index + 0], enemies[index + 1], -2, -3);
                    }
                    if (tmpY == -1 || tmpX == -1) {
                        return;
                    }
                    if ((bitMasks[groundCodes[tmpY]] & 4) != 0 && (bitMasks[groundCodes[tmpY]] & 8) == 0 && (bitMasks[groundCodes[tmpX]] & 4) == 0) // 8 == deadly tile
                    {
                        enemies[index + 13] = 1;
                        enemies[index + 9] = -285;
                        enemies[index + 8] = enemies[index + 8] > 0 ? 74 : -74;
                        // Ledge hop speed is 74 * 3 / 2 = 111; the easy halving gives 55 to the
                        // right and -56 to the left, and dy -285 becomes -143, since >> rounds
                        // negative values down.
                        enemies[index + 8] = enemies[index + 8] * 3 / 2;
                        enemies[index + 4] = 0;
                        enemies[index + 16] = 4;// after the jump the enemy gets a delay before resuming regular walking
                        if (!hardMode && difficulty < 3) {
                            enemies[index + 8] >>= 1;
                            enemies[index + 9] >>= 1;
                        }
                    }
                }
            }
        } else if (hitWall) {
            if (enemies[index + 19] <= 0) { // enemies have their own little turn direction delay
                // Restores the position from before this tick's move, then reverses.
                enemies[index + 0] = enemies[index + 10];
                enemies[index + 1] = enemies[index + 11];
                enemies[index + 8] = -enemies[index + 8];
                enemies[index + 4] = 0;
                enemies[index + 19] = 5;
            }
        } else if (enemies[index + 19] <= 0) { // enemies have their own little turn direction delay
            // Here flags 64 or 128 are set. The hop is tried only without 64: a wanderer passes
            // when the low byte of nextRandom is above 200, 55 of 256 values, and a chaser passes
            // when the player is lower.
            if ((groundFlags & 64) == 0 && (((enemies[index + 17] & 2) == 0 && ((MathUtil.nextRandom()) & 0xFF) > 200) || ((enemies[index + 17] & 2) != 0 && (playerData[1] > enemies[index + 1]))))
            {
                int xx = 1;
                boolean deadly = false;
                do {
                    // The sideways offset grows with depth: 1 for rows 1-2, 2 for rows 3-5, and so
                    // on, tracing an arc ahead.
                    tmpX = 1 + xx / 3;
                    if (enemies[index + 8] < 0) {
                        tmpX = -tmpX;
                    }
                    tmpY = gridValueAt(enemies[index + 0], enemies[index + 1], tmpX, xx);
                    if (tmpY != -1) {
                        if ((bitMasks[groundCodes[tmpY]] & 8) != 0) { // the tile is deadly
                            deadly = true;
                            if (Debug.enabled) {
                                Debug.log("jump blocked, deadly tile below!");
                            }
                        }
                    } else {
                        deadly = false;
                    }
                    xx++;
                } while (tmpY >= 0 && ((bitMasks[groundCodes[tmpY]] & 3) == 0));
                if (deadly == false) {
                    enemies[index + 13] = 4;
                    if (enemies[index + 8] > 0) {
                        enemies[index + 15] = 3;
                    } else {
                        enemies[index + 15] = 4;
                    }
                    enemies[index + 9] = 0;//set the jump dy
                    if (enemies[index + 8] != 0) {
                        enemies[index + 8] /= Math.abs(enemies[index + 8]);
                    }
                    enemies[index + 4] = 0;
                    enemies[index + 16] = 6;// use this as a decision timer
                } else {
                    enemies[index + 0] = enemies[index + 10];
                    enemies[index + 1] = enemies[index + 11];
                    enemies[index + 8] = -enemies[index + 8];
                    enemies[index + 4] = 0;
                    enemies[index + 19] = 5;
                }
            } else {
                enemies[index + 0] = enemies[index + 10];
                enemies[index + 1] = enemies[index + 11];
                enemies[index + 8] = -enemies[index + 8];
                enemies[index + 4] = 0;
                enemies[index + 19] = 5;
            }
        } else if ((groundFlags & 64) != 0) { // deadly tile
            enemies[index + 13] = 3;
            enemiesLeft--;
            spawnItem(enemies[index + 0], enemies[index + 1], randomDropType());
            if ((enemies[index + 17] & 1) != 0)
            {
                addScore(400);
                spawnItem(enemies[index + 0] + (45 << 2), enemies[index + 1] - (50 << 2), 102);
            } else {
                addScore(200);
                spawnItem(enemies[index + 0] + (45 << 2), enemies[index + 1] - (50 << 2), 101);
            }
        }
    }

    /**
     * Updates each enemy's chase (aggro) state from its distance to the player
     */
    private static void updateAggro() {
        int tmpX;
        int enemyIndex = 0;
        int elementIndex = 0;
        while (true) {
            if (enemyIndex < enemyCount) {
                elementIndex = enemyIndex * 21; // enemy elements
                // Half the Manhattan distance to the player; chase starts when shiftRight8 of it
                // is below 8.
                tmpX = Math.abs(enemies[elementIndex + 0] - playerData[0]) + Math.abs(enemies[elementIndex + 1] - playerData[1]);
                tmpX >>= 1;
                enemies[elementIndex + 20]--;
                if (shiftRight8(tmpX) < 8) {
                    {
                        // Only flyers whose cooldown in slot 20 is still running keep their chase
                        // without a refresh; walkers get the flag and a 30-tick cooldown every
                        // time they are in range.
                        if (enemies[elementIndex + 14] >= 5 && enemies[elementIndex + 20] > 0) // already chasing
                        {
                            // no retrigger, let the enemy continue chasing for a while
                        } else {
                            enemies[elementIndex + 17] |= 2;
                            enemies[elementIndex + 20] = 30;
                        }
                    }
                } else {
                    // Leaving the range drops the chase at once, whatever remains of the cooldown.
                    enemies[elementIndex + 17] &= ~2;
                }
                if ((enemies[elementIndex + 17] & 2) != 0 && enemies[elementIndex + 14] >= 5) // force flyers that have been led away to go back
                {
                    tmpX = (enemies[elementIndex + 18] * 16) * 2;
                    int chaseDelay = Math.abs(shiftLeft8((mapWidth2
                            + mapHeight2))) >> 1;
                    int distX = Math.abs(shiftLeft8(routePoints[tmpX + enemies[elementIndex + 15] * 2 + 0]) - enemies[elementIndex + 0]);
                    int distY = Math.abs(shiftLeft8(routePoints[tmpX + enemies[elementIndex + 15] * 2 + 1]) - enemies[elementIndex + 1]);
                    // Operator precedence makes this (distX + distY) >> 1. chaseDelay becomes the
                    // smaller of half the map size and half the distance to the current waypoint.
                    if (chaseDelay > distX + distY >> 1) {
                        chaseDelay = distX + distY >> 1;
                    }
                    if (shiftRight8(chaseDelay) > 8) {
                        enemies[elementIndex + 17] &= ~2;
                        enemies[elementIndex + 20] = 40;
                        // A timer of 1 expires on the next walk tick, which calls pickWaypoint and
                        // chooses a fresh waypoint instead of the old one.
                        enemies[elementIndex + 16] = 1; // if regained control, dont go straight for existing route
                    }
                }
            } else {
                return;
            }
            enemyIndex++;
        }
    }

    private static void updateMapObjects() {
        int offset = 0;
        int base;
        // the slot after the last object (offset 660) is updated as well
        for(int end = (objectCount + 1) * 22; offset < end; offset += 22) {
            // The last pass always reads record 30 (660 / 22) instead of record objectCount, so
            // with objectCount 0 only that record is updated.
            if(offset == end - 22) {
                base = 660;
            } else {
                base = offset;
            }

            // Every record advances its animation frame in field 4 each tick; type 9 advances only
            // when MathUtil.randomInt(1) returns 0, so it can run slower.
            switch(mapObjects[base + 16]) {
            case 9: // '\t'
                if(MathUtil.randomInt(1) == 0) {
                    mapObjects[base + 4]++;
                }
                break;

            default:
                mapObjects[base + 4]++;
                break;
            }
            // Types 5 and up, except 14, run the state machines below; type 14 and types under 5
            // use the state machine in the else branch, timed by the doorSprites animation
            // lengths.
            if(mapObjects[base + 16] >= 5 && mapObjects[base + 16] != 14) {
                switch(mapObjects[base + 16]) {
                case 10: // '\n'
                    switch(mapObjects[base + 13]) {
                    case 0: // '\0'
                        // Field 20 is a countdown to the next cycle; state 3 reloads it with a
                        // value from 0 to 30.
                        if(--mapObjects[base + 20] <= 0) {
                            mapObjects[base + 13] = 1;
                            setSpriteState(mapObjects, base, 1);
                        }
                        break;

                    case 1: // '\001'
                        if(mapObjects[base + 4] >= SceneRenderer.mapSprite.getSequenceDuration(1)) {
                            mapObjects[base + 13] = 2;
                            setSpriteState(mapObjects, base, 2);
                            mapObjects[base + 9] = 128;
                            break;
                        }
                        break;

                    case 2: // '\002'
                        mapObjects[base + 10] = mapObjects[base + 0];
                        mapObjects[base + 11] = mapObjects[base + 1];
                        mapObjects[base + 0] += mapObjects[base + 8];
                        mapObjects[base + 1] += mapObjects[base + 9];
                        // The collision test runs with y shifted by shiftLeft8(2), and y is
                        // restored whatever the result, so the probe only changes the state and
                        // the y speed.
                        int savedY = mapObjects[base + 1];
                        mapObjects[base + 1] += shiftLeft8(2);
                        if(resolveVerticalCollision(mapObjects, base, false) != 0) {
                            mapObjects[base + 13] = 3;
                            setSpriteState(mapObjects, base, 3);
                            mapObjects[base + 9] = 0;
                        }
                        mapObjects[base + 1] = savedY;
                        break;

                    case 3: // '\003'
                        if(mapObjects[base + 4] >= SceneRenderer.mapSprite.getSequenceDuration(3)) {
                            // Fields 18 and 19 hold the position the record returns to before the
                            // cycle starts again.
                            mapObjects[base + 0] = mapObjects[base + 18];
                            mapObjects[base + 1] = mapObjects[base + 19];
                            mapObjects[base + 20] = MathUtil.randomRange(0, 30);
                            mapObjects[base + 13] = 0;
                            setSpriteState(mapObjects, base, 0);
                        }
                        break;
                    }
                    break;

                default:
                    switch(mapObjects[base + 16]) {
                    case 5: // '\005'
                    case 6: // '\006'
                    case 7: // '\007'
                    case 8: // '\b'
                        switch(mapObjects[base + 13]) {
                        case 0: // '\0'
                            if(checkSpriteOverlap(mapObjects, playerData, base, 0, 4) != 0) {
                                handleEvent(mapObjects[base + 16]);
                                mapObjects[base + 13] = 1;
                                // State 1 does nothing, so handleEvent fires only once per record;
                                // nothing follows the switch, so the continue just ends this pass.
                                continue;
                            }
                            break;

                        case 1: // '\001'
                            break;
                        }
                        break;

                    default:
                        // Type 100 only moves in gameMode 3; in other modes it stays as it is.
                        if(mapObjects[base + 16] == 100 && gameMode == 3) {
                            switch(mapObjects[base + 13]) {
                            case 0: // '\0'
                                // Launch waits until the boss record has finished animation 2.
                                if(boss[16] == 2 && boss[17] >= SceneRenderer.cgSprite.getSequenceDuration(2)) {
                                    mapObjects[base + 9] = baseSpeed;
                                    // With baseSpeed 28 the record starts at y speed 28 and x
                                    // speed -(28 >> 2) = -7.
                                    mapObjects[base + 8] = -(baseSpeed >> 2);
                                    mapObjects[base + 13] = 1;
                                    mapObjects[base + 4] = 0;
                                    mapObjects[base + 6] = 3;
                                }
                                break;

                            case 1: // '\001'
                                // This is the same gravity as the player: 80 per tick, capped at
                                // 250.
                                mapObjects[base + 9] += 80;
                                if(mapObjects[base + 9] > 250) {
                                    mapObjects[base + 9] = 250;
                                }
                                mapObjects[base + 10] = mapObjects[base + 0];
                                mapObjects[base + 11] = mapObjects[base + 1];
                                mapObjects[base + 0] += mapObjects[base + 8];
                                mapObjects[base + 1] += mapObjects[base + 9];
                                switch(resolveVerticalCollision(mapObjects, base, true)) {
                                default:
                                    break;

                                // A result of 256 puts y back to 0 and leaves the record falling.
                                case 256: 
                                    mapObjects[base + 1] = 0;
                                    break;

                                case 4: // '\004'
                                case 64: // '@'
                                    mapObjects[base + 13] = 2;
                                    mapObjects[base + 8] = 0;
                                    mapObjects[base + 9] = MathUtil.randomRange(10, 30);
                                    mapObjects[base + 4] = 0;
                                    mapObjects[base + 6] = 5;
                                    freezeTimer = 50;
                                    showMessage(1 + worldIndex, 90);
                                    break;
                                }
                                break;

                            case 2: // '\002'
                                mapObjects[base + 9]--;
                                int zero = 0;
                                int animLength = SceneRenderer.rsSprites[zero].getSequenceDuration(mapObjects[base + 6]);
                                if(mapObjects[base + 9] <= zero && mapObjects[base + 4] > animLength) {
                                    // Each new cycle gives camera focus back to the player.
                                    SceneRenderer.followData = playerData;
                                    SceneRenderer.followIndex = zero;
                                    mapObjects[base + 4] = zero;
                                    mapObjects[base + 9] = MathUtil.randomRange(10, 30);
                                    // Two separate draws: animation 5 when the first is above 0,
                                    // otherwise 6 or 4 by the second.
                                    mapObjects[base + 6] = MathUtil.nextRandom() <= zero ? MathUtil.nextRandom() <= zero ? 6 : 4 : 5;
                                }
                                if(mapObjects[base + 4] > animLength) {
                                    mapObjects[base + 4] = zero;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
            } else {
                switch(mapObjects[base + 13]) {
                case 0: // '\0'
                    // With no key in field 17, and for any record but type 14, the player only has
                    // to touch it to open it.
                    if(mapObjects[base + 17] <= 0 && mapObjects[base + 16] != 14) {
                        if(checkSpriteOverlap(mapObjects, playerData, base, 0, -1) != 0) {
                            mapObjects[base + 13] = 2;
                            setSpriteState(mapObjects, base, 1);
                        }
                        break;
                    }
                    if(checkSpriteOverlap(mapObjects, playerData, base, 0, -1) != 0) {
                        if(gameMode == 7) {
                            // In gameMode 7 the record opens when playerData[18] is one less than
                            // field 17; otherwise field 15 is set to 7 + field 17, so field 17 = 3
                            // needs playerData[18] = 2 and else gives field 15 = 10. Keys under 5
                            // open anyway.
                            if(playerData[18] != mapObjects[base + 17] - 1) {
                                if(mapObjects[base + 17] < 5) {
                                    mapObjects[base + 13] = 2;
                                    setSpriteState(mapObjects, base, 1);
                                }
                                mapObjects[base + 15] = 8 + mapObjects[base + 17] - 1;
                            } else {
                                mapObjects[base + 13] = 2;
                                setSpriteState(mapObjects, base, 1);
                            }
                        } else if(keyTaken) {
                            mapObjects[base + 13] = 2;
                            setSpriteState(mapObjects, base, 1);
                            mapObjects[base + 15] = 6;
                        } else {
                            mapObjects[base + 15] = 6;
                        }
                    } else {
                        mapObjects[base + 15] = 0;
                    }
                    break;

                case 2: // '\002'
                    if(mapObjects[base + 4] >= SceneRenderer.doorSprites[0].getSequenceDuration(1)) {
                        mapObjects[base + 13] = 4;
                        setSpriteState(mapObjects, base, 2);
                    }
                    break;

                case 4: // '\004'
                    // State 4 stays open until the player no longer overlaps; plain records close
                    // with animation 3, keyed ones with animation 5.
                    if(mapObjects[base + 17] <= 0 && mapObjects[base + 16] != 14) {
                        if(checkSpriteOverlap(mapObjects, playerData, base, 0, -1) == 0) {
                            mapObjects[base + 13] = 16;
                            setSpriteState(mapObjects, base, 3);
                            mapObjects[base + 15] = 0;
                        }
                    } else {
                        if(checkSpriteOverlap(mapObjects, playerData, base, 0, -1) == 0) {
                            mapObjects[base + 13] = 16;
                            setSpriteState(mapObjects, base, 5);
                            mapObjects[base + 15] = 0;
                        }
                    }
                    break;

                case 16: // '\020'
                    // closing: animation 3 or 5, as state 4 set it
                    if(mapObjects[base + 4] >= SceneRenderer.doorSprites[0].getSequenceDuration(mapObjects[base + 6])) {
                        mapObjects[base + 13] = 0;
                        setSpriteState(mapObjects, base, 0);
                    }
                    break;

                case 64: // '@'
                    // State 64 only moves on while worldsLeft is 0, and cameraTimer is one shared
                    // static, also set by item type 53.
                    if(worldsLeft == 0) {
                        cameraTimer--;
                        // While animation 12 plays, the camera follows this record; after the
                        // timer runs out it switches to animation 13 and the timer restarts at 50.
                        if(mapObjects[base + 6] == 12) {
                            SceneRenderer.followData = mapObjects;
                            SceneRenderer.followIndex = base;
                            if(cameraTimer <= 0) {
                                setSpriteState(mapObjects, base, 13);
                                cameraTimer = 50;
                            }
                        } else if(mapObjects[base + 4] >= SceneRenderer.doorSprites[0].getSequenceDuration(13) && cameraTimer <= 0) {
                            mapObjects[base + 13] = 0;
                            setSpriteState(mapObjects, base, 0);
                            SceneRenderer.followData = playerData;
                            SceneRenderer.followIndex = 0;
                        }
                    }
                    if(checkSpriteOverlap(mapObjects, playerData, base, 0, -1) != 0) {
                        mapObjects[base + 15] = 7;
                    } else {
                        mapObjects[base + 15] = 0;
                    }
                    break;
                }
            }
        }

    }

    // Tests one bit of the flag tables; indices from 192 on are looked up per level.
    private static int isSolid(int index) {
        if(index < 192) {
            // Returns the masked bit rather than 0 or 1 (bit 5 gives 32), so callers test for
            // non-zero.
            return flagBuffer[index >> 3] & 1 << (index & 7);
        } else {
            // Each level has 8 bytes, 64 flags, from index 192 on: index 200 in level 2 reads byte
            // 2 * 8 + 1 = 17, bit 0.
            return solidMapHigh[mapIndex * 8 + (index - 192 >> 3)] & 1 << (index & 7);
        }
    }

    // *************
    //  Player update
    // *************

    private static void updatePlayer() {
        int tileIndex = 0;
        int oldX = playerData[0];
        int oldY = playerData[1];
        // Field 4 is the animation frame counter; animation lengths are compared with it.
        playerData[4]++;

        if(flashTimer > 0) {
            flashTimer--;
        }
        if(playerData[22] > 0) {
            playerData[22]--;
        }
        
        // States 2 and 6 skip the tile lookup altogether.
        if(playerData[13] == 2 || playerData[13] == 6) {
            tileIndex = 0;
            
        } else if(shiftRight8(oldX) < mapWidth2 + 1 && shiftRight8(oldX) >= -1 && shiftRight8(oldY) < mapHeight2 + 2 && shiftRight8(oldY) >= -1) {
        
            if(shiftRight8(oldX) < mapWidth2 && shiftRight8(oldX) >= 0 && shiftRight8(oldY) < mapHeight2 && shiftRight8(oldY) >= 0) {
                tileIndex = tileIndexAt(oldX, oldY);
            } else {
                tileIndex = 0;
            }
        } else {
        
            tileIndex = 0;
            // The previous position is reset along with the current one, so the move to the start
            // point is not swept through collision.
            playerData[0] = playerData[10] = shiftLeft8(startX);
            playerData[1] = playerData[11] = shiftLeft8(startY);
            setAction(2);
        }
        
        try {
            switch(playerData[13]) {
            case 0: // '\0'
                updatePlayerInput(tileIndex);
                break;

            case 1: // '\001'
                updateMovement(tileIndex);
                break;

            case 2: // '\002'
                setAction(4);
                break;

            case 3: // '\003'
                if((KeyInput.flags & 1) != 0) {
                    // A sideways probe of 128: the speed is only set if that spot has no solid,
                    // and x is restored either way.
                    playerData[0] -= 128;
                    if(!hasSolidInRange(playerData, 0)) {
                    	playerData[8] = -128;
                    }
                    playerData[0] += 128;
                    playerData[12] = -1;
                } else if((KeyInput.flags & 2) != 0) {
                    playerData[0] += 128;
                    if(!hasSolidInRange(playerData, 0)) {
                    	playerData[8] = 128;
                    }
                    playerData[0] -= 128;
                    playerData[12] = 1;
                } else if((KeyInput.flags & 0x10) != 0) {
                    fireShot();
                    // Clearing bit 0x10 means a held action key fires only once.
                    KeyInput.flags &= 0xffffffef;
                } else if(playerData[15] == 1) {
                    playerData[16] = 0;
                    playerData[15] = 0;
                }
                playerData[9] += 80;
                if(playerData[6] == 3 && playerData[4] > SceneRenderer.playerSprite.getSequenceDuration(3)) {
                    if(playerData[9] > 0) {
                        setSpriteState(playerData, 0, 4);
                    } else {
                        setSpriteState(playerData, 0, 5);
                    }
                }
                if(playerData[9] > 0) {
                    // Animation 5 starts on the tick y speed turns positive, e.g. from -50 to 30.
                    if(playerData[9] - 80 <= 0) {
                        setSpriteState(playerData, 0, 5);
                    }
                    if(playerData[9] > 250) {
                        playerData[9] = 250;
                    }
                }
                break;

            case 4: // '\004'
                playerData[9] += 80;
                if(playerData[9] > 250) {
                    playerData[9] = 250;
                }
                if((KeyInput.flags & 1) != 0) {
                    playerData[0] -= 128;
                    if(!hasSolidInRange(playerData, 0)) {
                    	playerData[8] = -128;
                    }
                    playerData[0] += 128;
                    playerData[12] = -1;
                } else if((KeyInput.flags & 2) != 0) {
                    playerData[0] += 128;
                    if(!hasSolidInRange(playerData, 0)) {
                    	playerData[8] = 128;
                    }
                    playerData[0] -= 128;
                    playerData[12] = 1;
                } else if((KeyInput.flags & 0x10) != 0) {
                    fireShot();
                    KeyInput.flags &= 0xffffffef;
                }
                break;

            case 5: // '\005'
                playerData[9] += 80;
                if(playerData[9] > 250) {
                    playerData[9] = 250;
                }
                switch(resolveVerticalCollision(playerData, 0, false)) {
                case 256: 
                    playerData[1] = 0;
                    break;
                    
                case 4: // '\004'
                    playerData[9] = 0;
                    break;
                }

                // After the death animation ends, deathTime starts a 2000 ms wait, 3000 ms in
                // gameMode 6 with playerData[17] at 0.
                if(playerData[6] == 9 && playerData[4] >= SceneRenderer.playerSprite.getSequenceDuration(9)) {
                    setSpriteState(playerData, 0, 6);
                    deathTime = System.currentTimeMillis();
                } else if(playerData[6] == 6) {
                    long delay = 2000;
                    if(gameMode == 6 && playerData[17] == 0) {
                        delay = 3000;
                    }
                    if(System.currentTimeMillis() - deathTime >= delay) {
                        loseLife();
                        // Returning skips the movement and collision of this tick.
                        return;
                    }
                }
                break;

            case 6: // '\006'
                break;

            default:
                setAction(0);
                break;
            }

            // The previous position is kept before speed is applied; the 0x80 case below puts it
            // back.
            playerData[10] = playerData[0];
            playerData[11] = playerData[1];
            playerData[0] += playerData[8];
            playerData[1] += playerData[9];
            boolean pushed = false;
            int hitFlags;
            if(playerData[13] == 1 || playerData[13] == 0) {
                hitFlags = getTileCollisionFlags(playerData, 0);
	            // While riding an enemy, touching it cancels the tile flags for this tick.
	            if(playerData[20] >= 0) {
		            if(checkSpriteOverlap(playerData, shots, 0, playerData[20] * 18, 1) == 1) {
		                hitFlags = 0;
		            }
	            }
	            
                // Only one flag is handled per tick, in the order 0x80, 0x40, 0x10, 0x20.
                if((hitFlags & 0x80) != 0) {
                    // The flag table decides whether a 0x80 tile blocks the move or makes the
                    // player fall.
                    if(isSolid(58) != 0) {
                        playerData[0] = playerData[10];
                        playerData[1] = playerData[11];
                    } else {
                        setAction(4);
                    }
                } else if((hitFlags & 0x40) != 0) {
                    // Neither cheatFlag nor a running playerData[22] timer lets this tile kill.
                    if(!cheatFlag && playerData[22] <= 0) {
                        setAction(5);
                    }
                } else if((hitFlags & 0x10) != 0) {
                    playerData[8] -= baseSpeed;
                    pushed = true;
                } else if((hitFlags & 0x20) != 0) {
                    playerData[8] += baseSpeed;
                    pushed = true;
                }
                // Standing stops horizontal motion unless a tile pushed the player this tick.
                if(playerData[13] == 0 && !pushed) {
                    playerData[8] = 0;
                }
                if(playerData[8] < -128) {
                    playerData[8] = -128;
                } else if(playerData[8] > 128) {
                    playerData[8] = 128;
                }
            }
            // Horizontal collision is resolved before the vertical step when moving up or not
            // falling, and after it at line 554 when falling.
            if(playerData[9] <= 0 && (playerData[13] == 1 || playerData[13] == 3 || playerData[13] == 4 || pushed) && (playerData[0] != playerData[10] || playerData[1] >= playerData[11]) && resolveHorizontalCollision(playerData, 0, true)) {
                playerData[8] = 0;
                if(playerData[13] == 1) {
                    setAction(0);
                }
            }
            if(playerData[13] == 4 || playerData[13] == 3) {
                // Field 21 delays the vertical collision check in states 3 and 4.
                if(--playerData[21] <= 0) {
                    switch(resolveVerticalCollision(playerData, 0, false)) {
                    case 256: 
                        playerData[1] = 0;
                        break;

                    case 4: // '\004'
                        resumeAction();
                        break;

                    case 64: // '@'
                        if(!cheatFlag && playerData[22] <= 0) {
                            setAction(5);
                        }
                        break;
                    }
                }
            }

            if(playerData[20] >= 0) {
                boolean solidFlag = hasSolidInRange(playerData, 0);
                if(solidFlag) {
                    // Field 10 of the enemy is its previous x, so the push follows the enemy's
                    // direction: 200 when more than 60 away from it, else 20.
                    int limit = shots[playerData[20] * 18 + 10];
                    int posX = shots[playerData[20] * 18 + 0];
                    int delta = playerData[0] - posX;
		            if(posX > limit) {
		                if(delta > 60) {
		                    playerData[0] -= 200;
		                } else {
		                    playerData[0] -= 20;
		                }
		            } else if(delta < -60) {
		                playerData[0] += 200;
		            } else {
		                playerData[0] += 20;
		            }
                }
                // A result of 2 drops the ridden enemy into state 33 and ends the ride.
                if(resolveVerticalCollision(playerData, 0, true) == 2) {
                    shots[playerData[20] * 18 + 13] = 33;
                    shots[playerData[20] * 18 + 8] = 0;
                    shots[playerData[20] * 18 + 9] = 0;
                    setSpriteState(shots, playerData[20] * 18, 4);
                    playerData[20] = -1;
                }
            }
            if(playerData[9] > 0 && (playerData[13] == 1 || playerData[13] == 3 || playerData[13] == 4 || pushed) && resolveHorizontalCollision(playerData, 0, true)) {
                playerData[8] = 0;
                if(playerData[13] == 1) {
                    setAction(0);
                }
            }
            if(playerData[13] != 5 && playerData[13] != 6) {
                checkEnemyContact();
	            if(playerData[20] >= 0) {
		            if(checkSpriteOverlap(playerData, shots, 0, playerData[20] * 18, 1) != 1) {
		                playerData[20] = -1;
		            }
	            }

                int enemyOffset;
                for(int enemyIndex = 0; enemyIndex < 10; enemyIndex++) {
                    enemyOffset = enemyIndex * 18;
                    hitFlags = checkSpriteOverlap(playerData, shots, 0, enemyOffset, 1);
                    // Bits 0x18 mark an enemy that can be taken; they are cleared and 0x20 set, so
                    // it counts only once.
                    if(hitFlags != 0 && (shots[enemyOffset + 13] & 0x18) != 0) {
                        if(shots[enemyOffset + 16] != targetEnemy) {
                            shots[enemyOffset + 13] &= 0xffffffe7;
                            shots[enemyOffset + 13] |= 0x20;
                            if(phase == 7) {
                                phase = 8;
                                enemyCount = 2;
                                tutorialTimer = 40;
                                freezeTimer = 40;
                                // With freezeTimer 40 the message gets 40 * 80 + 40 = 3240.
                                showMessage(17 + phase, freezeTimer * 80 + 40);
                            }
                            shots[enemyOffset + 8] = 0;
                            shots[enemyOffset + 9] = 0;
                            KeyInput.play(7, 1);
                            setSpriteState(shots, enemyOffset, 4);
                            // Field 16 of the enemy is an offset into enemies; it is set to -1
                            // once used.
                            enemies[shots[enemyOffset + 16] + 13] = 3;
                            enemiesLeft--;
                            spawnItem(shots[enemyOffset + 0], shots[enemyOffset + 1], randomDropType());
                            if((enemies[shots[enemyOffset + 16] + 17] & 1) != 0) {
                                addScore(400);
                                spawnItem(enemies[shots[enemyOffset + 16] + 0] + 180, enemies[shots[enemyOffset + 16] + 1] - 200, 102);
                            } else {
                                addScore(200);
                                spawnItem(enemies[shots[enemyOffset + 16] + 0] + 180, enemies[shots[enemyOffset + 16] + 1] - 200, 101);
                            }
                            shots[enemyOffset + 16] = -1;
                            // Each take adds 75 energy, capped at 525 in hardMode and 300
                            // otherwise.
                            energy += 75;
                            if(hardMode && energy > 525) {
                                energy = 525;
                            } else if(!hardMode && energy > 300) {
                                energy = 300;
                            }
                        }
                    } else if(hitFlags == 1 && playerData[20] < 0) {
                        playerData[20] = enemyIndex;
                        setAction(0);
                    }
                }

                // 20 item records of 17 ints; types under 50 only score, and types under 10 also
                // set the checkpoint or, in gameMode 8, start phase 10.
                for(int itemIndex = 0; itemIndex < 20; itemIndex++) {
                    int itemOffset = itemIndex * 17;
                    if(checkSpriteOverlap(playerData, items, 0, itemOffset, 3) != 0) {
                        KeyInput.play(6, 1);
                        items[itemOffset + 13] = 3;
                        items[itemOffset + 15] = MathUtil.randomRange(20, 40);
                        items[itemOffset + 9] = MathUtil.randomRange(baseSpeed, 128);
                        if(items[itemOffset + 14] < 50) {
                            addScore(items[itemOffset + 16]);
                            rewardTimer = 0;
                            if(items[itemOffset + 14] < 10) {
                                if(gameMode == 8) {
                                    SceneRenderer.followData = playerData;
                                    SceneRenderer.followIndex = 0;
                                    tutorialTimer = 40;
                                    freezeTimer = 40;
                                    phase = 10;
                                    showMessage(17 + phase, freezeTimer * 80);
                                } else {
                                    MenuScreen.unlockAchievement(levelIndex, mapIndex);
                                }
                            }
                        } else {
                            switch(items[itemOffset + 14]) {
                            case 50: // '2'
                                items[itemOffset + 16] = 2500;
                                addScore(items[itemOffset + 16]);
                                killAllEnemies();
                                break;

                            case 51: // '3'
                                items[itemOffset + 13] = 0;
                                // Item 51 keeps its bonus for the level's end if the exitDoor
                                // record is in state 32, or in hardMode with mode 1.
                                if(mapObjects[exitDoor + 13] == 32 || hardMode && mode == 1) {
                                    bonusPending = true;
                                } else {
                                    addScore(5000);
                                    spawnItem(playerData[0], playerData[1], 100);
                                }
                                break;

                            case 52: // '4'
                                items[itemOffset + 16] = 5000;
                                addScore(items[itemOffset + 16]);
                                break;

                            case 53: // '5'
                                items[itemOffset + 16] = 5000;
                                addScore(items[itemOffset + 16]);
                                SceneRenderer.followData = mapObjects;
                                SceneRenderer.followIndex = keyedObject;
                                showMessage(48, 50);
                                cameraTimer = 50;
                                keyTaken = true;
                                SceneRenderer.cameraSnap = true;
                                break;
                            }
                        }
                    }
                }

                // In gameMode 1 x is compared with chaseEdge; in gameMode 2 y is.
                if(gameMode == 1) {
                    if(playerData[0] < chaseEdge) {
                        setAction(5);
                    }
                } else if(gameMode == 2 && playerData[1] > chaseEdge) {
                    setAction(5);
                }
            }
        }
        catch(Exception exception1) {
            if(Debug.enabled) {
                Debug.log((new StringBuffer()).append("Exception in playerUpdate(): ").append(exception1).toString());
            }
            // After any exception the position is snapped with roundDownTo256, and the rest of the
            // tick is lost.
            playerData[1] = roundDownTo256(playerData[1]);
            playerData[0] = roundDownTo256(playerData[0]);
        }
    }

    /**
     * Tile codes in groundCodes index bitMasks, so they must stay within 0..12. As used below, bit 1 lets
     * an object stand on a tile, bit 2 lets it step up onto the tile above, and bit 4 stops upward
     * movement. Bits 4 or 8 block sideways movement, and bit 8 also marks hurting tiles. Per-object
     * fields use a stride of 18 in shots, 21 in enemies and 22 in mapObjects.
     */

    /**
     * Input handling for a standing player. While riding, playerData[20] holds an shots slot.
     * The player's x then follows that slot's movement since its previous position, and y sits two
     * thirds of its height above it; height 90 puts y 60 above.
     */
    private static void updatePlayerInput(int currentTile) {
        if(playerData[20] >= 0) {
            playerData[0] += shots[playerData[20] * 18 + 0] - shots[playerData[20] * 18 + 10];
            playerData[1] = shots[playerData[20] * 18 + 1] - shots[playerData[20] * 18 + 3] * 2 / 3;
        }

        // Idle animation: state 0 switches to 1 after playerData[4] passes 80, and state 1 goes back
        // to 0 after it passes 20.
        if(playerData[6] == 0) {
            if(playerData[4] > 80) {
                setSpriteState(playerData, 0, 1);
            }
        } else if(playerData[6] == 1 && playerData[4] > 20) {
            setSpriteState(playerData, 0, 0);
        }

        // While the fire pose (state 3) plays, no input is read; the pose ends once playerData[4]
        // passes the length of sequence 3.
        if(playerData[6] == 3) {
            int sequenceArea = SceneRenderer.playerSprite.getSequenceDuration(3);
            if(playerData[4] > sequenceArea) {
                setSpriteState(playerData, 0, 0);
            }
        } else if((KeyInput.flags & 1) != 0) {
            playerData[8] = -20;
            playerData[12] = -1;
            setAction(1);
        } else if((KeyInput.flags & 2) != 0) {
            playerData[8] = 20;
            playerData[12] = 1;
            setAction(1);
        } else if((KeyInput.flags & 4) != 0) {
            setAction(3);
            playerData[9] = -380;
            KeyInput.flags &= -5;
        } else if((KeyInput.flags & 512) != 0) {
            setAction(3);
            playerData[9] = -380;
            playerData[8] = -128;
            playerData[12] = -1;
            KeyInput.flags &= -513;
        } else if((KeyInput.flags & 1024) != 0) {
            setAction(3);
            playerData[9] = -380;
            playerData[8] = 128;
            playerData[12] = 1;
            KeyInput.flags &= -1025;
        } else if((KeyInput.flags & 16) != 0) {
            fireShot();
            KeyInput.flags &= -17;
        } else if((KeyInput.flags & 8) != 0) {
            KeyInput.flags &= -9;
            // Drops down only when not on the bottom map row and the tile underfoot is not code 0, 1,
            // 5, 8 or 9. The fall starts with a small downward speed of 15.
            if(shiftRight8(playerData[1]) < mapHeight2 - 1 && groundCodes[currentTile] != 5 && groundCodes[currentTile] != 1 && groundCodes[currentTile] != 0 && groundCodes[currentTile] != 9 && groundCodes[currentTile] != 8) {
                setAction(3);
                playerData[9] = 15;
                playerData[21] = 5;
            }

            // Pressing down also leaves a ridden enemy: it gets state 33, its speed is zeroed, and
            // the link is cleared with -1.
            if(playerData[20] >= 0) {
                shots[playerData[20] * 18 + 13] = 33;
                shots[playerData[20] * 18 + 8] = 0;
                shots[playerData[20] * 18 + 9] = 0;
                setSpriteState(shots, playerData[20] * 18, 4);
                playerData[20] = -1;
            }

            // Pressing down also activates every exit object in state 4, each handled in turn.
            for(int objectIndex = 0; objectIndex < objectCount; ++objectIndex) {
                int objectOffset = objectIndex * 22;
                if(mapObjects[objectOffset + 13] == 4) {
                    restartScore = playerData[14];
                    int freeOffset;
                    // Exits with a nonzero field 14 switch worlds in gameMode 7. Elsewhere they open
                    // map field14 - 1, so 3 loads map 2.
                    if(mapObjects[objectOffset + 14] != 0) {
                        if(gameMode == 7) {
                            // Field 17 holds world + 1; nothing happens when the player already has that
                            // world.
                            if(mapObjects[objectOffset + 17] - 1 != playerData[18]) {
                                playerData[18] = worldIndex = mapObjects[objectOffset + 17] - 1;
                                // The chosen world is kept in MenuScreen.settings[10], and the character
                                // sprites are reloaded to match it.
                                MenuScreen.settings[10] = worldIndex;
                                SceneRenderer.reloadPlayerSprites();
                                freeOffset = -1;

                                // Finds the first exit entry whose field 16 is 0; freeOffset stays -1 if
                                // there is none.
                                for(int searchIndex = 0; searchIndex < objectCount && freeOffset < 0; ++searchIndex) {
                                    objectOffset = searchIndex * 22;
                                    if(mapObjects[objectOffset + 16] == 0) {
                                        freeOffset = objectOffset;
                                    }
                                }

                                // A stored value of 20 or more in MenuScreen.settings[58 + world] selects
                                // sprite state 4 instead of 5.
                                if(MenuScreen.settings[58 + worldIndex] < 20) {
                                    mapObjects[objectOffset + 13] = 0;
                                    setSpriteState(mapObjects, freeOffset, 5);
                                } else {
                                    mapObjects[objectOffset + 13] = 32;
                                    setSpriteState(mapObjects, freeOffset, 4);
                                }

                                showWorldScreen(40);
                            }
                        } else {
                            if(Debug.enabled) {
                                Debug.log("Open secret level door.");
                            }

                            loadMap(mapObjects[objectOffset + 14] - 1);
                            secretLevel = true;
                            resetStage(true);
                        }
                    } else if(gameMode == 7) {
                        // Field 16 equal to 14 leads to level 5 variant 0. Any other exit resumes the
                        // current world at its stored variant.
                        if(mapObjects[objectOffset + 16] == 14) {
                            levelVariant = 0;
                            levelIndex = 5;
                        } else {
                            levelVariant = MenuScreen.settings[58 + worldIndex];
                            levelIndex = worldIndex;
                        }

                        // Old level data is released before the new level's resources and map are
                        // loaded; the stage is reset last.
                        snapshotMap = -1;
                        releaseLevelData();
                        loadLevelResources(levelIndex);
                        loadMap(levelVariant);
                        resetStage(true);
                    } else {
                        // Level finish: the message depends on gameMode and on whether a life was lost. A
                        // hard-mode boss in mode 1 gives 2000 points.
                        playState = 3;
                        if(gameMode != 6) {
                            if(!lifeLost) {
                                showMessage(50, 80);
                            } else if(hardMode && mode == 1) {
                                showMessage(52, 80);
                                addScore(2000);
                                restartScore = playerData[14];
                            } else {
                                showMessage(30, 80);
                            }

                            if(gameMode == 8) {
                                finishLevel();
                            }
                        } else if(!lifeLost) {
                            showMessage(51, 80);
                        } else {
                            showMessage(33, 80);
                        }

                        // The 20000 bonus is paid only when no life was lost and outside gameMode 8.
                        if(gameMode != 8 && !lifeLost) {
                            addScore(20000);
                            restartScore = playerData[14];
                        }
                    }
                }
            }
        }

    }

    /**
     * Input handling while walking. A held direction adds 32 per call, kept between baseSpeed and
     * 128 in magnitude; from 0, holding right gives 32, 64, 96, 128, 128. Pressing against the
     * facing direction, or releasing both, stops the player and returns to action 0.
     */
    private static void updateMovement(int currentTile) {
        if(playerData[20] >= 0) {
            playerData[0] += shots[playerData[20] * 18 + 0] - shots[playerData[20] * 18 + 10];
            playerData[1] = shots[playerData[20] * 18 + 1] - shots[playerData[20] * 18 + 3] * 2 / 3;
        }

        if(playerData[6] == 3 && playerData[4] > SceneRenderer.playerSprite.getSequenceDuration(3)) {
            setSpriteState(playerData, 0, 2);
        }

        if((KeyInput.flags & 1) != 0) {
            if(playerData[12] == 1) {
                setAction(0);
            } else {
                playerData[8] -= 32;
                if(playerData[8] < -128) {
                    playerData[8] = -128;
                } else if(playerData[8] > -baseSpeed) {
                    playerData[8] = -baseSpeed;
                }
            }
        } else if((KeyInput.flags & 2) != 0) {
            if(playerData[12] == -1) {
                setAction(0);
            } else {
                playerData[8] += 32;
                if(playerData[8] > 128) {
                    playerData[8] = 128;
                } else if(playerData[8] < baseSpeed) {
                    playerData[8] = baseSpeed;
                }
            }
        } else {
            playerData[8] = 0;
            setAction(0);
        }

        // A straight jump keeps at least baseSpeed in the facing direction, so it always carries
        // forward.
        if((KeyInput.flags & 4) != 0) {
            setAction(3);
            playerData[9] = -380;
            if(playerData[12] == -1) {
                if(playerData[8] > -baseSpeed) {
                    playerData[8] = -baseSpeed;
                }
            } else if(playerData[8] < baseSpeed) {
                playerData[8] = baseSpeed;
            }

            KeyInput.flags &= -5;
        } else if((KeyInput.flags & 512) != 0) {
            setAction(3);
            playerData[9] = -380;
            playerData[8] = -128;
            playerData[12] = -1;
            KeyInput.flags &= -513;
        } else if((KeyInput.flags & 1024) != 0) {
            setAction(3);
            playerData[9] = -380;
            playerData[8] = 128;
            playerData[12] = 1;
            KeyInput.flags &= -1025;
        } else if((KeyInput.flags & 16) != 0) {
            fireShot();
            KeyInput.flags &= -17;
        }

    }

    /**
     * The requested action is stored in playerData[13] only after the switch, so case 3 still reads
     * the previous action there. Unknown actions are stored as well.
     */
    private static void setAction(int action) {
        switch(action) {
        case 0:
            playerData[8] = 0;
            playerData[9] = 0;
            if(playerData[20] >= 0) {
                playerData[1] = shots[playerData[20] * 18 + 1] - shots[playerData[20] * 18 + 3] * 2 / 3;
            }

            setSpriteState(playerData, 0, 0);
            break;
        case 1:
            setSpriteState(playerData, 0, 2);
            break;
        case 2:
        default:
            break;
        case 3:
            KeyInput.play(4, 1);
            // The action and horizontal speed from before the jump are saved so resumeAction can
            // restore them.
            playerData[15] = playerData[13];
            playerData[16] = playerData[8];
            setSpriteState(playerData, 0, 4);
            break;
        case 4:
            playerData[15] = 0;
            setSpriteState(playerData, 0, 5);
            break;
        // Case 5 shows sprite state 9 and stops the player. When playerData[17] is 0, it shows a
        // message in gameMode 3 or 6; in gameMode 3 the message is 6 + 3 × world, so world 2 shows 12.
        case 5:
            KeyInput.play(2, 1);
            if(MenuScreen.vibrationOn) {
                KeyInput.vibrate(200);
            }

            setSpriteState(playerData, 0, 9);
            playerData[8] = 0;
            playerData[9] = 0;
            if(gameMode == 3 && playerData[17] == 0) {
                showMessage(6 + worldIndex * 3, 80);
            } else if(gameMode == 6 && playerData[17] == 0) {
                showMessage(39, 80);
            }
        }

        playerData[13] = action;
    }

    /**
     * Moves an object along the ground and returns flags. 128 means nothing holds it up, and 16 or
     * 32 mean the player stands on tile 9 or 8. Tile 5 returns exactly 64, replacing any other
     * flag.
     */
    private static int getTileCollisionFlags(int[] objects, int offset) {
        int flags = 0;
        int x = objects[offset + 0];
        int y = objects[offset + 1];
        int prevX = objects[offset + 10];
        int prevY = objects[offset + 11];
        int tile;
        // After entering a new column, the object steps up if the tile above has bit 2, or steps
        // down onto slope 7 or 3 below an empty tile. Otherwise it stands on a bit-1 tile, or is put
        // back at its previous position.
        if(shiftRight8(x) != shiftRight8(prevX)) {
            boolean restorePosition = true;
            tile = gridValueAt(x, y, 0, -1);
            if(tile != -1 && (bitMasks[groundCodes[tile]] & 2) != 0) {
                objects[offset + 1] = roundDownTo256(y) - shiftLeft8(1) + getSlopeOffset(tile, lowByte(x));
                restorePosition = false;
            } else {
                tile = tileIndexAt(x, y);
                if(bitMasks[groundCodes[tile]] == 0) {
                    tile = gridValueAt(x, y, 0, 1);
                    if(tile != -1 && (groundCodes[tile] == 7 || groundCodes[tile] == 3)) {
                        objects[offset + 1] = roundDownTo256(y) + shiftLeft8(1) + getSlopeOffset(tile, lowByte(x));
                        restorePosition = false;
                    } else {
                        flags = 128;
                        restorePosition = false;
                    }
                } else if((bitMasks[groundCodes[tile]] & 1) != 0) {
                    objects[offset + 1] = roundDownTo256(y) + getSlopeOffset(tile, lowByte(x));
                    restorePosition = false;
                }
            }

            if(restorePosition) {
                objects[offset + 0] = objects[offset + 10];
                objects[offset + 1] = objects[offset + 11];
            }
        } else {
            tile = tileIndexAt(x, y);
            if((bitMasks[groundCodes[tile]] & 1) != 0) {
                objects[offset + 1] = roundDownTo256(y) + getSlopeOffset(tile, lowByte(x));
            } else {
                flags = 128;
            }
        }

        // Only the player's array has 23 entries
        if(objects.length == 23) {
            if(groundCodes[tile] == 9) {
                flags |= 16;
                if(MenuScreen.vibrationOn) {
                    KeyInput.vibrate(20);
                }
            } else if(groundCodes[tile] == 8) {
                flags |= 32;
                if(MenuScreen.vibrationOn) {
                    KeyInput.vibrate(20);
                }
            }
        }

        if((bitMasks[groundCodes[tile]] & 8) != 0 && groundCodes[tile] == 5) {
            flags = 64;
        }

        return flags;
    }

    /**
     * Scans both edge columns from the object's top row down to 10 units above its feet, clamped to
     * the map bottom. Reports any tile of code 1, 5 or 8 to 12.
     */
    private static boolean hasSolidInRange(int[] objects, int offset) {
        boolean solid = false;
        int x = objects[offset + 0];
        int y = objects[offset + 1];
        int edgeX = x + (objects[offset + 2] >> 1) - 1;
        int bottomLimit;
        if(y > shiftLeft8(mapHeight2)) {
            bottomLimit = shiftLeft8(mapHeight2);
        } else {
            bottomLimit = y - 10;
        }

        // Check the right edge first, then the left edge
        for(int side = 0; side < 2; ++side) {
            int row = shiftRight8(y - objects[offset + 3]);

            for(int column = shiftRight8(edgeX); shiftLeft8(row) < bottomLimit; ++row) {
                if(row >= 0) {
                    int cell = gridByteAt(column, row);
                    switch(groundCodes[cell]) {
                    case 1:
                    case 5:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        solid = true;
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                    case 7:
                    default:
                        break;
                    }
                }
            }

            edgeX = x - (objects[offset + 2] >> 1);
        }

        return solid;
    }

    /**
     * Pushes an object out of wall tiles (bits 4 or 8) and returns whether it was pushed.
     * Right-edge hits move it left of the column and left-edge hits move it right, except that tile
     * 11 always pushes right and tile 12 always pushes left.
     */
    private static boolean resolveHorizontalCollision(int[] objects, int offset, boolean checkHazards) {
        boolean collided = false;
        boolean hurt = false;
        int x = objects[offset + 0];
        int y = objects[offset + 1];
        int edgeX = x + (objects[offset + 2] >> 1) - 1;
        int bottomLimit;
        if(y > shiftLeft8(mapHeight2)) {
            bottomLimit = shiftLeft8(mapHeight2);
        } else {
            bottomLimit = y - 10;
        }

        // Check the right edge first, then the left edge
        for(int side = 0; side < 2; ++side) {
            int row = shiftRight8(y - objects[offset + 3]);

            for(int column = shiftRight8(edgeX); shiftLeft8(row) < bottomLimit; ++row) {
                if(row >= 0) {
                    int cell = gridByteAt(column, row);
                    if((bitMasks[groundCodes[cell]] & 12) != 0) {
                        if(side == 0) {
                            if(groundCodes[cell] == 11) {
                                objects[offset + 0] = shiftLeft8(column + 1) + (objects[offset + 2] >> 1);
                            } else {
                                objects[offset + 0] = shiftLeft8(column) - 1 - (objects[offset + 2] >> 1);
                            }
                        } else if(groundCodes[cell] == 12) {
                            objects[offset + 0] = shiftLeft8(column) - 1 - (objects[offset + 2] >> 1);
                        } else {
                            objects[offset + 0] = shiftLeft8(column + 1) + (objects[offset + 2] >> 1);
                        }

                        collided = true;
                        // Hurting is checked only when checkHazards is set. On the lowest scanned row,
                        // tile 12 hurts on the right edge while moving right, and tile 11 on the left
                        // edge while moving left. Higher rows hurt only with tile 10 while playerData[9]
                        // is below -38.
                        if((bitMasks[groundCodes[cell]] & 8) != 0 && checkHazards) {
                            if(shiftLeft8(row + 1) >= bottomLimit) {
                                if(side == 0 && groundCodes[cell] == 12 && objects[offset + 8] > 0 || side == 1 && groundCodes[cell] == 11 && objects[offset + 8] < 0) {
                                    hurt = true;
                                    break;
                                }
                            } else if(groundCodes[cell] == 10 && playerData[9] < -38) {
                                hurt = true;
                                break;
                            }
                        }
                    }
                }
            }

            edgeX = x - (objects[offset + 2] >> 1);
        }

        // A hurting contact reports no collision. It changes the action only when cheatFlag is off
        // and playerData[22] is not positive.
        if(hurt) {
            collided = false;
            if(!cheatFlag && playerData[22] <= 0) {
                setAction(5);
            }
        }

        return collided;
    }

    /**
     * Returns 4 on landing, 2 on a head bump, 64 for tile 5 or a fast hit on tile 10, else 0. If
     * the top row lies outside the map, y and previous y become shiftLeft8(2) and 0 is returned.
     */
    private static int resolveVerticalCollision(int[] objects, int offset, boolean ignoreSlopes) {
        int flags = 0;
        int x = objects[offset + 0];
        int y = objects[offset + 1];
        int checkX = x;
        int checkY = y;
        int topY = roundDownTo256(checkY - objects[offset + 3]);
        int prevX = objects[offset + 10];
        if(shiftRight8(topY) < mapHeight2 && shiftRight8(topY) >= 0) {
            tileIndexAt(prevX, topY);
            if(objects[offset + 9] > 0) {
                int tile;
                if(shiftRight8(checkY) >= mapHeight2) {
                    tile = 0;
                } else {
                    tile = tileIndexAt(checkX, checkY);
                }

                // Only the player is pulled onto a tile 6, 4, 7 or 3 in the row above an empty cell,
                // so walking down a slope does not start a fall.
                if(objects == playerData) {
                    int tileAbove;
                    if(shiftRight8(checkY) >= mapHeight2) {
                        tileAbove = 0;
                    } else {
                        tileAbove = gridValueAt(checkX, checkY, 0, -1);
                    }

                    if(tileAbove != -1 && groundCodes[tile] == 0 && (groundCodes[tileAbove] == 6 || groundCodes[tileAbove] == 4 || groundCodes[tileAbove] == 7 || groundCodes[tileAbove] == 3)) {
                        tile = tileAbove;
                        checkY -= shiftLeft8(1);
                    }
                }

                // Tiles 1, 8, 9 and, unless ignoreSlopes, 2 land the object flat on the row. Slopes 3,
                // 4, 6 and 7 land it on their slope height unless ignoreSlopes is set.
                if(groundCodes[tile] != 1 && (ignoreSlopes || groundCodes[tile] != 2) && groundCodes[tile] != 9 && groundCodes[tile] != 8) {
                    switch(groundCodes[tile]) {
                    case 3:
                    case 4:
                    case 6:
                    case 7:
                        if(!ignoreSlopes) {
                            objects[offset + 1] = roundDownTo256(checkY) + getSlopeOffset(tile, lowByte(checkX));
                            flags = 4;
                        }
                        break;
                    case 5:
                        objects[offset + 1] = roundDownTo256(checkY);
                        flags = 64;
                        break;
                    default:
                        break;
                    }
                } else {
                    objects[offset + 1] = roundDownTo256(checkY);
                    flags = 4;
                }
            } else {
                shiftRight8(topY);
                // Rising: rows are scanned upward from just above the previous head to the current
                // head, across the object's width, so a fast jump cannot pass through a ceiling row.
                int startRow = shiftRight8(objects[offset + 11] - objects[offset + 3] - 1);
                boolean found = false;

                try {
                    for(int row = startRow; row >= shiftRight8(objects[offset + 1] - objects[offset + 3]) && !found; --row) {
                        if(row >= 0) {
                            int column = shiftRight8(checkX - (objects[offset + 2] >> 1));

                            while(shiftLeft8(column) < checkX + (objects[offset + 2] >> 1) && !found) {
                                int cell = gridByteAt(column, row);
                                if(groundCodes[cell] == 10) {
                                    if(objects[offset + 9] < -38) {
                                        objects[offset + 9] = 0;
                                        objects[offset + 0] = objects[offset + 10];
                                        flags = 64;
                                        found = true;
                                    } else {
                                        objects[offset + 0] = objects[offset + 10];
                                        objects[offset + 1] = shiftLeft8(row + 1) + objects[offset + 3];
                                        objects[offset + 9] = 0;
                                        flags = 2;
                                        found = true;
                                    }
                                } else if((bitMasks[groundCodes[cell]] & 4) != 0) {
                                    objects[offset + 0] = objects[offset + 10];
                                    objects[offset + 1] = shiftLeft8(row + 1) + objects[offset + 3];
                                    flags = 2;
                                    found = true;
                                    objects[offset + 9] = 0;
                                    break;
                                }

                                ++column;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while scanning counts as a head bump.
                    flags = 2;
                }
            }

            return flags;
        } else {
            if(Debug.enabled) {
                Debug.log("Out of bounds in objectCheckVerticalCollision");
            }

            int resetY = shiftLeft8(2);
            objects[offset + 11] = resetY;
            objects[offset + 1] = resetY;
            return flags;
        }
    }

    private static void resumeAction() {
        playerData[9] = 0;
        resolveHorizontalCollision(playerData, 0, true);
        setAction(playerData[15]);
    }

    /**
     * Height offset within a tile for a local x; slopes change by one unit per two of x. For localX
     * 100, tile 3 gives half of shiftLeft8(1) minus 50, and tile 7 gives 50. Flat codes give 0, and
     * unlisted codes give shiftLeft8(1).
     */
    private static int getSlopeOffset(int tile, int localX) {
        int offset = shiftLeft8(1);
        switch(groundCodes[tile]) {
        case 1:
        case 2:
        case 5:
        case 8:
        case 9:
            offset = 0;
            break;
        case 3:
            offset = (shiftLeft8(1) >> 1) - (localX >> 1);
            break;
        case 4:
            offset = shiftLeft8(1) - (localX >> 1);
            break;
        case 6:
            offset = (shiftLeft8(1) >> 1) + (localX >> 1);
            break;
        case 7:
            offset = localX >> 1;
            break;
        default:
            break;
        }

        return offset;
    }

    /**
     * Returns 0 for no contact, 8 or 4 when second lies right or left of first, and 1 or 2 when it
     * lies below or above. 17 means an exit in state 4 within a third of the width, and 16 any
     * other overlap. checkType 1 needs bit 1 set and bit 32 clear in second[13], 2 skips states 2
     * and 3, and 3 takes only state 2.
     */
    private static int checkSpriteOverlap(int[] first, int[] second, int firstOffset, int secondOffset, int checkType) {
        int side = 0;
        if(checkType == 1 && ((second[secondOffset + 13] & 1) == 0 || (second[secondOffset + 13] & 32) != 0)) {
            return side;
        } else if(checkType == 2 && (second[secondOffset + 13] == 3 || second[secondOffset + 13] == 2)) {
            return side;
        } else if(checkType == 3 && second[secondOffset + 13] != 2) {
            return side;
        } else {
            int firstX = first[firstOffset + 0];
            int firstY = first[firstOffset + 1];
            int firstWidth = first[firstOffset + 2];
            int firstHeight = first[firstOffset + 3];
            int secondX = second[secondOffset + 0];
            int secondY = second[secondOffset + 1];
            int secondWidth = second[secondOffset + 2];
            int secondHeight = second[secondOffset + 3];
            int firstMargin = firstWidth / 3;
            int secondMargin = secondWidth / 3;
            // Boxes are trimmed: width 64 starts 4 in and is 56 wide. checkType 2 and 4 cut another
            // third, from 56 to 38.
            int firstLeft = firstX + (firstWidth >> 4);
            int firstW = firstWidth - (firstWidth >> 3);
            int secondLeft = secondX + (secondWidth >> 4);
            int secondW = secondWidth - (secondWidth >> 3);
            int firstH = firstHeight - (firstHeight >> 3);
            int secondH = secondHeight - (secondHeight >> 3);
            if(checkType == 4) {
                firstY += firstH >> 1;
            }

            if(checkType == 2 || checkType == 4) {
                firstW -= firstW / 3;
                secondW -= secondW / 3;
                firstH -= firstH / 3;
                secondH -= secondH / 3;
            }

            // For the player against type 1, untrimmed widths are used, y moves up 25 and height
            // grows by 50.
            if(first == playerData && checkType == 1) {
                firstLeft = first[firstOffset + 0];
                firstY = first[firstOffset + 1] - 25;
                firstW = first[firstOffset + 2];
                firstH = first[firstOffset + 3] + 50;
                secondLeft = second[secondOffset + 0];
                secondY = second[secondOffset + 1] - 25;
                secondW = second[secondOffset + 2];
                secondH = second[secondOffset + 3] + 50;
            }

            if(secondLeft - firstLeft < firstW && secondLeft - firstLeft > firstW >> 1 && Math.abs(secondY - firstY) < secondH / 2) {
                side = 8;
            } else if(firstLeft - secondLeft < secondW && firstLeft - secondLeft > secondW >> 1 && Math.abs(secondY - firstY) < secondH / 2) {
                side = 4;
            } else if(secondY - firstY < firstH && secondY - firstY > firstH >> 1 && Math.abs(secondLeft - firstLeft) < secondW * 2 / 3) {
                side = 1;
            } else if(firstY - secondY < secondH && firstY - secondY > secondH >> 1 && Math.abs(secondLeft - firstLeft) < secondW * 2 / 3) {
                side = 2;
            } else if(first == mapObjects && mapObjects[firstOffset + 13] == 4 && firstY - secondY < secondH && secondY - firstY < firstH && firstLeft - secondLeft < secondW + secondMargin && secondLeft - firstLeft < firstW + firstMargin) {
                side = 17;
            } else if(firstY - secondY < secondH && secondY - firstY < firstH && firstLeft - secondLeft < secondW && secondLeft - firstLeft < firstW) {
                side = 16;
            }

            return side;
        }
    }

    /**
     * Sets action 5 on contact with any enemies entry, using the reduced type 2 boxes, unless
     * cheatFlag is on or playerData[22] is positive.
     */
    private static void checkEnemyContact() {
        int playerOffset = 0;

        for(int index = 0; index < enemyCount; ++index) {
            if(!cheatFlag && playerData[22] <= 0 && checkSpriteOverlap(playerData, enemies, playerOffset, index * 21, 2) != 0) {
                setAction(5);
            }
        }

    }

    /**
     * Fires a shot into the first of 10 shots slots whose field 13 lacks bit 1. In hard mode,
     * mode 0 spends one of shotsLeft on each shot fired and returns when none remain, and mode 1
     * never fires. Nothing fires while the fire pose (state 3) plays.
     */
    private static void fireShot() {
        // mode starts at 2, so the hard-mode shot rules apply only once it is set to 0 or 1.
        if(hardMode && mode == 0) {
            if(shotsLeft <= 0) {
                return;
            }
        }

        if(!hardMode || mode != 1) {
            int slot = 0;
            if(playerData[6] != 3) {
                while(slot < 10 && (shots[slot * 18 + 13] & 1) != 0) {
                    ++slot;
                }

                if(slot < 10) {
                    if(hardMode && mode == 0) {
                        --shotsLeft;
                    }

                    int slotOffset = slot * 18;
                    KeyInput.play(3, 1);
                    setSpriteState(playerData, 0, 3);
                    // Field 15 keeps the player's x from before the spawn offset is applied.
                    shots[slotOffset + 0] = shots[slotOffset + 15] = playerData[0];
                    shots[slotOffset + 1] = playerData[1];
                    shots[slotOffset + 8] = characterStats[playerData[18] * 4 + 3];
                    shots[slotOffset + 14] = characterStats[playerData[18] * 4 + 2];
                    int spawnDistance;
                    if(playerData[18] == 3) {
                        spawnDistance = 60;
                    } else {
                        spawnDistance = 30;
                    }

                    // Facing left negates the speed and shifts the start by +distance; otherwise it
                    // shifts by -distance. At x 1000 facing right with distance 30, the shot starts at
                    // 970.
                    if(playerData[12] == -1) {
                        shots[slotOffset + 8] = -shots[slotOffset + 8];
                        shots[slotOffset + 0] += spawnDistance;
                    } else {
                        shots[slotOffset + 0] -= spawnDistance;
                    }

                    shots[slotOffset + 9] = 0;
                    shots[slotOffset + 13] = 3;
                    setSpriteState(shots, slotOffset, 1);
                }
            }

        }
    }

    private static void updateItems() {

        for(int i = 0; i < 20; i++) {

            int base = i * 17;
            
            // A slot with a negative x or y is freed here, before the state switch, so it is never
            // moved or timed again.
            if(items[base + 0] < 0 || items[base + 1] < 0)
                items[base + 13] = 0;

            if(items[base + 13] != 0) {
                
                switch(items[base + 13]) {

                    case 1:
                                                
                        // Gravity adds 80 per tick to the vertical speed and is capped at 250. For
                        // example, speeds of -95, -15, 65, 145, 225 are followed by 250 from then
                        // on.
                        items[base + 9] += 80;
                        if(items[base + 9] > 250) items[base + 9] = 250;
                        
                        // The position before this tick's move is kept in offsets 10 and 11 before
                        // offsets 0 and 1 change.
                        items[base + 10] = items[base + 0];
                        items[base + 11] = items[base + 1];

                        items[base + 0] += items[base + 8];
                        items[base + 1] += items[base + 9];
                        
                        resolveHorizontalCollision(items, base, false);
                        int r0 = resolveVerticalCollision(items, base, false);
                        
                        // Types 100 and above never land. They switch straight to state 3 with a
                        // random 20 to 40 tick timer.
                        if(items[base + 14] >= 100) {
                            
                            // Trigger destroy timer
                            items[base + 13] = 3;
                            items[base + 15] = MathUtil.randomRange(20, 40);
                            items[base + 9] = MathUtil.randomRange(baseSpeed, 128);
                            
                            // Skip the rest
                            continue;
                        }
                        
                        // Results 0 and 2 from the vertical check keep the object falling. Any
                        // other result lands it.
                        if(r0 == 0 || r0 == 2)
                            break;
                        
                        items[base + 8] = 0;
                        items[base + 9] = 0;
                        
                        items[base + 13] = 2;
                        
                        // Below 10 the landed object lasts 200 ticks, and below 50 it lasts 150.
                        // At -1 the decrement moves away from zero, so the slot is not freed by
                        // its timer.
                        if(items[base + 14] < 10)
                            items[base + 15] = 200;
                        
                        else if(items[base + 14] < 50)
                            items[base + 15] = 150;
                        
                        else
                            items[base + 15] = -1;
                        
                        break;

                    // State 2 falls through into state 3. Both share the countdown, but only state
                    // 3 rises 48 per tick.
                    case 2:
                        
                    case 3:
                        
                        if(items[base + 13] == 3)
                            items[base + 1] -= 48;
                            
                        // While a low-type object is landed outside mode 3, its remaining ticks
                        // are published each frame as the respawn countdown.
                        if(items[base + 13] == 2 && items[base + 14] < 10 && gameMode != 3) {
                            rewardLanded = true;
                            rewardTimer = items[base + 15];
                        }
                        
                        if(--items[base + 15] == 0) {

                            expiredItems++;

                            if(items[base + 13] == 2 && items[base + 14] < 10 && gameMode != 3) {

                                rewardTimer = 0;

                                // The 23 player values and the 340 object values (20 slots of 17)
                                // are saved before reloading the checkpoint and copied back
                                // afterwards. The reload and resetStage would otherwise overwrite
                                // the player and clear every object slot.
                                int[] savedPlayer = new int[23];
                                int[] savedItems = new int[340];

                                for(int y = 0; y < 23; y++)
                                    savedPlayer[y] = playerData[y];

                                for(int y = 0; y < items.length; y++)
                                    savedItems[y] = items[y];

                                if(gameMode == 1 || gameMode == 2)
                                    keepChase = true;

                                loadMap(mapIndex);
                                
                            if(!keepChase)
                                resetStage(false);

                            collisionMap = generateCollisionMap(mapIndex, true);
                                
                                openExitDoor();
                                
                                if(keepChase) {
                                    SceneRenderer.followData = playerData;
                                    SceneRenderer.followIndex = 0;
                                }

                                keepChase = false;

                                for(int y = 0; y < 23; y++)
                                    playerData[y] = savedPlayer[y];

                                for(int y = 0; y < 340; y++)
                                    items[y] = savedItems[y];

                                if(gameMode == 8) {

                                    SceneRenderer.followData = playerData;
                                    SceneRenderer.followIndex = 0;

                                    tutorialTimer = 40;
                                    freezeTimer = 40;
                                    phase = 8;
                                        
                                    showMessage(17 + phase, freezeTimer + 40);

                                }

                            }

                            // In mode 3, an object of type below 10 keeps its slot when its timer
                            // ends.
                            if(gameMode == 3) {

                                if(items[base + 14] >= 10)
                                    items[base + 13] = 0;

                            } else
                                items[base + 13] = 0;

                        }

                        break;

                }

            }

        }

    }

    /**
     * Takes the first free slot of the 20. When all are busy, the object is silently dropped.
     */
    private static void spawnItem(int x, int y, int type) {
        
        playerData[19] = (int) System.currentTimeMillis();
        int found = 0;
        // The killCount count includes only types below 50. The decrement below undoes it for
        // types 50 and up.
        killCount++;
        
        for(int i = 0; i < 20 && found == 0; i++) {
            
            if(items[i * 17 + 13] == 0) {

                items[i * 17 + 14] = type;
                items[i * 17 + 13] = 1;
                items[i * 17 + 8] = baseSpeed * (MathUtil.nextRandom() > 0 ? 1 : -1);
                items[i * 17 + 9] = -95;
                items[i * 17 + 0] = x;
                items[i * 17 + 1] = y;
                items[i * 17 + 3] = 496;
                items[i * 17 + 2] = 496;
                
                if(type >= 50) {
    
                    items[i * 17 + 8] = 0;
                    items[i * 17 + 9] = 0;
                    items[i * 17 + 16] = 100;
                    
                    killCount--;
                    
                    switch(type) {
                    
                        case 100:
                            items[i * 17 + 16] = 5000;
                            break;
                        case 101:
                            items[i * 17 + 16] = 200;
                            break;
                        case 102:
                            items[i * 17 + 16] = 400;
                            break;
                        case 103:
                            items[i * 17 + 16] = 100;
                            break;
                        case 104:
                            items[i * 17 + 16] = 200;
                            break;
                    
                    }
    
                } else if(type >= 20) 
                    items[i * 17 + 16] = 150 + (type - 20) * 50;
    
                 else if(type >= 10) 
                    items[i * 17 + 16] = 10 + (type - 10) * 10;
                
                else {
    
                    items[i * 17 + 8] = 0;
                    items[i * 17 + 9] = 0;
                    items[i * 17 + 16] = 10000;
    
                }
                
                // Types below 4 take the camera focus.
                if(type < 4) {

                    SceneRenderer.followData = items;
                    SceneRenderer.followIndex = i * 17;

                }
                
                found = 1;

            }

        }

    }

    /**
     * Passing true gives a full restart. Passing false is a checkpoint respawn, which keeps the
     * game-over and boss flags and the enemy positions.
     */
    public static void resetStage(boolean reset) {
        
        if(reset) {
            
            bonusPending = false;
            lifeLost = false;
            
        }
        
        idleFrames = 0;
        deadCount = 0;
        targetSpawned = false;
        allDead = false;
        
        // 384 is 1.5 times the normal 256 scale.
        if(hardMode && mode == 3)
            speedScale = 384;
            
        else
            speedScale = 256;
        
        if(gameMode == 1 && !keepChase) {
            
            chaseEdge = 0;
            chaseLine = 0;
            
        } else if(gameMode == 2 && !keepChase) {
            
            // Mode 2 starts scrolled to the bottom. The offset is in 1/256 tile units, and the row
            // is the last one.
            chaseEdge = shiftLeft8(mapHeight2);
            chaseLine = mapHeight2 - 1;
            
        }
        
        // The saved tile snapshot is restored only for the level it was taken from. For any other
        // level it is discarded.
        if(mapIndex != snapshotMap)
            activeTiles = null;
        
        if(activeTiles != null) {
            
            for(int i = 0; i < levelMaps[mapIndex].length; i++)
                levelMaps[mapIndex][i] = activeTiles[i];
            
        }
        
        // During a respawn the expired item count survives, and the delayed items below are not
        // re-spawned.
        if(!rewardLanded)
            expiredItems = 0;
        
        killCount = 0;
        
        playerData[0] = shiftLeft8(startX);
        playerData[1] = shiftLeft8(startY);
        playerData[8] = 0;
        playerData[9] = 0;
        playerData[13] = 0;
        playerData[14] = restartScore;
        
        playerData[21] = 0;
        
        setAction(0);
        
        if(!reset || gameMode == 7) {
            
            SceneRenderer.followData = playerData;
            SceneRenderer.followIndex = 0;
            
        }
        
        // Shots are 10 records of 18. Offset 16 links to an enemy record base and is -1 when
        // there is none.
        for(int i = 0; i < 10; i++) {

            int base = i * 18;
            int enemy = shots[base + 16];

            if(enemy >= 0) {

                enemies[enemy + 8] = 0;
                enemies[enemy + 9] = 0;				
                enemies[enemy + 16] = 4;
                    
                if(enemies[enemy + 14] < 5) {
                    
                    enemies[enemy + 13] = 1;
                    setSpriteState(enemies, enemy, 1);
                    
                } else {
                    
                    enemies[enemy + 13] = 0;
                    setSpriteState(enemies, enemy, 0);
                    
                }
                
                shots[base + 13] = 0;
                
            }

            if(reset) {
                
                shots[base + 0] = shiftLeft8(5);
                shots[base + 1] = shiftLeft8(5);
                shots[base + 3] = 496;
                shots[base + 2] = 496;
                shots[base + 8] = 0;
                shots[base + 9] = 0;
                shots[base + 13] = 0;
                
            }

            shots[base + 16] = -1;

        }
        
        for(int i = 0; i < 20; i++) {

            int base = i * 21;
            
            enemies[base + 8] = 0;
            enemies[base + 9] = 0;
            enemies[base + 16] = 0;
            enemies[base + 17] = 0;

        }

        for(int i = 0; i < 20; i++)
            items[i * 17 + 13] = 0;

        // Modes 1 and 2 override both energy values with 20.
        if(hardMode)
            energy = 525;
            
        else
            energy = 300;
        
        if(gameMode == 1 || gameMode == 2)
            energy = 20;

        switch(levelIndex) {
            
            case 0:
                
                // In level 0 the exit sits half a tile right of column 19: 4864 + 128 = 4992.
                mapObjects[660] = shiftLeft8(19) + (shiftLeft8(1) >> 1);
                mapObjects[661] = shiftLeft8(7);
                
                break;
                
            case 1:
                
                mapObjects[660] = shiftLeft8(13);
                mapObjects[661] = shiftLeft8(8);
                
                break;
                
            case 2:
                
                mapObjects[660] = shiftLeft8(18);
                mapObjects[661] = shiftLeft8(7);
                
                break;
                
            case 3:
                
                mapObjects[660] = shiftLeft8(14);
                mapObjects[661] = shiftLeft8(8);
                
                break;
                
        }
        
        // Offsets 678 and 679 start as a copy of the exit position.
        mapObjects[678] = mapObjects[660];
        mapObjects[679] = mapObjects[661];
        
        mapObjects[668] = 0;
        mapObjects[669] = 0;
        mapObjects[673] = 0;

        mapObjects[666] = 0;

        shotsLeft = 12;

        if(hardMode || gameMode == 1 || gameMode == 2)
            if(mode == 1 || gameMode == 1 || gameMode == 2)
                openExitDoor();

        if(gameMode == 6)
            for(int i = 0; i < 6; i++)
                if(orbitSlots[i] >= 0)
                    bossShots[orbitSlots[i] + 14] = 0;

        if(!rewardLanded)
            for(int i = 0; i < delayedItemCount; i++)
                spawnItem(delayedItems[i * 3 + 0], delayedItems[i * 3 + 1], delayedItems[i * 3 + 2]);
        
        // Screen 10 is used only for a full reset in modes other than 3, 6, 7 and 8.
        if(gameMode == 6 || gameMode == 3 || gameMode == 7 || gameMode == 8 || !reset) {
            
            GameCanvas.setScreen(6);
            worldScreenOpen = false;
            startLevel();
            
        } else {
        
            GameCanvas.setScreen(10);
            startLevel();
            
        }
        
    }

    private static void loseLife() {
            
        // In modes 1 and 2 a lost life reloads the whole checkpoint before the player is placed.
        if(gameMode == 1 || gameMode == 2) {
            
            loadMap(mapIndex);
            resetStage(false);

            collisionMap = generateCollisionMap(mapIndex, true);
            
        }
        
        if(hardMode && mode == 2)
            energy = 525;
        
        playerData[0] = shiftLeft8(startX);
        playerData[1] = shiftLeft8(startY);
        playerData[8] = 0;
        playerData[9] = 0;
        playerData[13] = 0;
        playerData[17]--;
        playerData[20] = -1;
        
        setSpriteState(playerData, 0, 0);
        
        lifeLost = true;
        
        // Life count offset 17 going below zero ends the run. The value is saved first, and the
        // screen chosen depends on hard mode.
        if(playerData[17] < 0) {
            
            MenuScreen.settings[50] = playerData[17];
            MenuScreen.saveSettings();
            
            if(hardMode) GameCanvas.setScreen(11);
            
            else GameCanvas.setScreen(9);

            if(MenuScreen.vibrationOn)
                KeyInput.vibrate(200);
            
        } else
            playerData[22] = 64;

    }
    
    /**
     * Changing state also zeroes offset 4 of the same record.
     */
    private static void setSpriteState(int[] array, int entityIndex, int state) {
        
        array[entityIndex + 6] = state;
        array[entityIndex + 4] = 0;
        
        
    }
    
    /**
     * Writes the collision map and the level map together so the two stay in step. The index must
     * keep every cell, including the +2 offset, inside both arrays.
     */
    private static void paintTileLine(int index, boolean vertical) {

        if(vertical) {

            for(int row = 0; row < mapHeight2; row++) {

                int cell = row * mapWidth2 + index;

                cell += 2;
                collisionMap[cell] = tileLookup[2];
                levelMaps[mapIndex][cell] = 26;

            }

        } else {

            for(int col = 0; col < mapWidth2; col++) {

                int cell = index * mapWidth2 + col;

                cell += 2;
                collisionMap[cell] = tileLookup[2];
                levelMaps[mapIndex][cell] = 26;

            }

        }

    }

    private static void spawnEnemies() {

        enemyCount = 0;
        playerData[22] = 16;
        
        int count = 0;
        int type = 0;

        if(gameMode == 6) {

            count = 5;
            type = 2;

        } else {

            // wave is used as the wave's enemy type and then advanced. The fifth call
            // outside mode 6 spawns nothing and hands focus to the exit.
            count = 7 - worldsLeft;
            type = wave + 0;
            wave++;

        }

        if(gameMode != 6 && wave >= 5) {

            openExitDoor();
            boss[6] = -1;
            boss[16] = 1;
            
            SceneRenderer.followData = mapObjects;
            SceneRenderer.followIndex = 660;
            
            boss[18] = 0;
            boss[17] = 0;

        }  else if(gameMode != 6 && count >= 4) {

            for(int i = 0; i < count; i++) {

                if(count == 5 && i == 3) {

                    // Spacing is whole tiles from integer division. With width 40 and count 5,
                    // (40-16)/6 = 4 tiles (1024), so slot i sits at 8 + 4(i+1) tiles.
                    int index = (i + 1) * shiftLeft8((mapWidth2 - 16) / (count + 1));
                    int spriteIndex = createEnemy(shiftLeft8(8) + index, boss[BOSS_Y] + shiftLeft8(4), 5, 0);

                    enemies[spriteIndex + 13] = 0;
                    enemies[spriteIndex + 16] = MathUtil.randomRange(40, 150);
                    enemies[spriteIndex + 15] = 0;
                    enemies[spriteIndex + 8] = 0;
                    enemies[spriteIndex + 18] = 0;
                    
                    routePoints[0] = shiftRight8(enemies[spriteIndex + 0]);
                    routePoints[1] = (shiftRight8(enemies[spriteIndex + 1])) - 4;
                    routePoints[2] = shiftRight8(enemies[spriteIndex + 0]);
                    routePoints[3] = (shiftRight8(enemies[spriteIndex + 1])) + 2;
                    
                    routeLengths[0] = 2;
                    
                    enemyCount++;
                    setSpriteState(enemies, spriteIndex, 0);

                }  else  {

                    if(count >= 6 && (i == 2 || i == 4)) {
                        
                        int spriteIndex;
                        
                        if(i == 2) {
                        
                            int index = (i + 1) * shiftLeft8((mapWidth2 - 16) / (count + 1));
                            spriteIndex = createEnemy(shiftLeft8(8) + index, boss[BOSS_Y], 6, 0);
                            
                            enemies[spriteIndex + 18] = 0;
                            
                            routePoints[0] = shiftRight8(enemies[spriteIndex + 0]);
                            routePoints[1] = (shiftRight8(enemies[spriteIndex + 1]));
                            routePoints[2] = shiftRight8(enemies[spriteIndex + 0]);
                            routePoints[3] = (shiftRight8(enemies[spriteIndex + 1])) + 6;
                            
                            routeLengths[0] = 2;
                            
                        } else {
                            
                            int index = (i + 1) * shiftLeft8((mapWidth2 - 16) / (count + 1));
                            spriteIndex = createEnemy(shiftLeft8(8) + index, boss[BOSS_Y] + shiftLeft8(6), 7, 0);
                            
                            enemies[spriteIndex + 18] = 1;
                            
                            routePoints[32] = shiftRight8(enemies[spriteIndex + 0]);
                            routePoints[33] = (shiftRight8(enemies[spriteIndex + 1]));
                            routePoints[34] = shiftRight8(enemies[spriteIndex + 0]);
                            routePoints[35] = (shiftRight8(enemies[spriteIndex + 1])) + 6;
                            
                            routeLengths[1] = 2;
                            
                        }
                        
                        enemies[spriteIndex + 16] = MathUtil.randomRange(40, 150);
                        enemies[spriteIndex + 8] = 0;
                        enemies[spriteIndex + 15] = 0;
                        
                        enemyCount++;
                        setSpriteState(enemies, spriteIndex, 0);

                    } else {

                        int index = (i + 1) * shiftLeft8((mapWidth2 - 16) / (count + 1));
                        int spriteIndex = createEnemy(shiftLeft8(8) + index, boss[BOSS_Y], type, 1);
                        
                        enemyCount++;
                        setSpriteState(enemies, spriteIndex, 1);

                    }

                }

            }

        } else {

            // Mode 6 and waves under 4 use a 6-tile margin and width minus 12.
            for(int i = 0; i < count; i++) {

                int index = (i + 1) * shiftLeft8((mapWidth2 - 12) / (count + 1));
                int spriteIndex = createEnemy(shiftLeft8(6) + index, boss[BOSS_Y], type, 1);
                
                enemyCount++;
                setSpriteState(enemies, spriteIndex, 1);

            }

        }

    }

    /**
     * The slot is chosen by enemyCount, so each caller must increment enemyCount after the call.
     * Otherwise the next call overwrites the same record. Returns the record base, which is a
     * multiple of 21.
     */
    private static int createEnemy(int x, int y, int type, int state) {
        
        int base = enemyCount * 21;
        enemies[base + 18] = enemyCount;

        enemies[base + 3] = 448;
        enemies[base + 2] = 496;
        enemies[base + 14] = type;
        enemies[base + 13] = state;
        enemies[base + 16] = 2;
        
        enemies[base + 8] = 0;
        enemies[base + 9] = 0;
        enemies[base + 17] = 0;
        enemies[base + 0] = x;
        enemies[base + 1] = y;
        
        return base;
        
    }

    private static void openExitDoor() {

        int found = 0;

        // Only the first exit record with offset 16 equal to zero is examined. The loop stops
        // there whether or not its state is 32.
        for(int i = 0; i < objectCount && found == 0; i++) {

            int exitIndex = i * 22;

            if(mapObjects[exitIndex + 16] == 0) {

                if(mapObjects[exitIndex + 13] == 32) {

                    mapObjects[exitIndex + 13] = 0;
                    
                    KeyInput.play(9, 1);
                    setSpriteState(mapObjects, exitIndex, 5);

                }

                found = 1;

            }

        }

    }

    private static void updateMessageTimer() {

        if(messageTimer > 0 && currentMessage > 0) {

            if(GameCanvas.getScreen() == 6)
                if(MenuScreen.screenId != 6 && MenuScreen.screenId != 7 && MenuScreen.screenId != 14)
                    showMessage(currentMessage, messageTimer);

            MenuScreen.redrawCount = 1;

            // Key mask 80 lets message 47 be skipped. Focus then returns to the player.
            if(messageTimer > 0 && currentMessage == 47 && (KeyInput.flags & 80) != 0) {

                messageTimer = 0;

                SceneRenderer.followData = playerData;
                SceneRenderer.followIndex = 0;
                
            }

            if(--messageTimer <= 0) {

                if(MenuScreen.screenId == 14)
                    worldScreenOpen = false;
                
                // Some messages chain into a follow-up when they finish: 34+world goes to 5+3*world,
                // and 41 goes to 38.
                if(currentMessage == 34 + worldIndex) {

                    boss[14] = 20;
                    freezeTimer = 20;
                    showMessage(5 + worldIndex * 3, 60);

                }  else if(currentMessage == 41)
                    showMessage(38, 80);
                
                else if(currentMessage == 47) {
                    
                    SceneRenderer.cameraSnap = false;
                    currentMessage = 0;
                    
                } else
                    currentMessage = 0;

            }

        }

    }

    public static void showMessage(int index, int duration) {

        // Only screen mode 6 plays events. Elsewhere currentMessage and messageTimer stay unchanged.
        if(GameCanvas.getScreen() != 6)
            return;

        currentMessage = index;
        messageTimer = duration;

        // eventTable holds two values per message index: event type, then sequence.
        int eventType = eventTable[currentMessage * 2 + 0];
        int sequence = eventTable[currentMessage * 2 + 1];

        if(eventType == 176)
            eventType = 187;

        MenuScreen.vars[16] = eventType;
        MenuScreen.vars[17] = sequence;

        if(eventType == 176 || eventType == 187 || eventType == -3 || eventType == -2 || eventType == -4)
            MenuScreen.showScreen(7);

        else
            MenuScreen.showScreen(6);

        // The registers are written on both sides of showScreen so they hold the event however
        // the screen reads them.
        MenuScreen.vars[16] = eventType;
        MenuScreen.vars[17] = sequence;
        
    }

    private static void showWorldScreen(int duration) {
        
        currentMessage = 1;
        messageTimer = duration;

        MenuScreen.vars[19] = worldIndex;
        MenuScreen.showScreen(14);
        MenuScreen.vars[19] = worldIndex;

        worldScreenOpen = true;

    }

    private static void handleEvent(int event) {

        switch(event) {

            default:
                return;

        }

    }

    private static void killAllEnemies() {

        for(int i = 0; i < 10; i++) {

            int base = i * 18;

            // Mask 24 covers bits 8 and 16. Adding -25 (which is ~24) clears them, and 32 is set
            // in their place.
            if((shots[base + 13] & 24) != 0) {

                int enemy = shots[base + 16];

                // The locked enemy record is spared both here and in the loop below.
                if(enemy != targetEnemy) {

                    shots[base + 13] &= -25;
                    shots[base + 13] |= 32;

                    shots[base + 8] = 0;
                    shots[base + 9] = 0;

                    setSpriteState(shots, base, 4);

                    enemies[shots[base + 16] + 13] = 3;
                    spawnItem(shots[base + 0], shots[base + 1], randomDropType());

                    shots[base + 16] = -1;

                }

            }

        }

        for(int i = 0; i < enemyCount; i++) {

            int base = i * 21;

            if(enemies[base + 13] != 3 && base != targetEnemy) {

                enemies[base + 13] = 3;
                spawnItem(enemies[base + 0], enemies[base + 1], randomDropType());

            }

        }

        enemiesLeft = 0;

    }

    private static void damageBoss() {

        if(boss[13] == BOSS_STATE_SPAWN_TURRETS || boss[13] == BOSS_STATE_VERTICAL_PATH || boss[13] == BOSS_STATE_LAST_BUBBLE
                || boss[13] == BOSS_STATE_RELEASE_VICTORY || boss[13] == BOSS_STATE_CHARGE || allDead)
            return;

        int previousTimer = boss[19];

        // This timer loses 10 per tick.
        boss[19] -= 10;

        if(boss[19] < 0) {

            if(boss[20] >= 0) {

                // There are four turret records of 12. A value of 3 maps to base 0, and 0 maps to
                // base 36.
                int turretBase = (3 - boss[20]) * 12;

                if(turrets[turretBase + 8] == 0) {

                    setBossState(BOSS_STATE_SPAWN_TURRETS);

                    // Offset 8 marks the switch as done, so the next expiry refills the timer to
                    // 50 and places enemies instead.
                    turrets[turretBase + 8] = 1;
                    turrets[turretBase + 4] = 0;

                    cameraTimer = 50;

                    SceneRenderer.followData = turrets;
                    SceneRenderer.followIndex = turretBase;
                    showMessage(43 + turrets[turretBase + 9], 80);

                    switch(turrets[turretBase + 9]) {

                        case 0:

                            if(Debug.enabled)
                                Debug.print("\nRappappa switch.");
                            turrets[turretBase + 6] = 1;

                            break;

                        case 1:

                            if(Debug.enabled)
                                Debug.print("\nKnightron switch.");
                            turrets[turretBase + 6] = 3;

                            break;

                        case 2:

                            if(Debug.enabled)
                                Debug.print("\nDranko switch.");
                            turrets[turretBase + 6] = 5;

                            break;

                        case 3:

                            if(Debug.enabled)
                                Debug.print("\nHidegons switch.");
                            turrets[turretBase + 6] = 7;

                            break;

                    }

                }  else {

                    boss[19] = 50;
                    nextBossPhase();

                }

            } else {

                if(boss[13] != BOSS_STATE_CHARGE) {

                    setBossState(BOSS_STATE_CHARGE);

                }

            }

        } else {

            // This fires only on the tick the timer crosses from 25 or more to below 25, so it
            // runs once per countdown.
            if(boss[20] == 1 && previousTimer >= 25 && boss[19] < 25) {

                setBossState(BOSS_STATE_MOVE_TO_CENTER);
                spawnEnemies();

            }

        }

    }

    public static void loadMap(int currentmap) {
        currentMessage = 0;
        messageTimer = 0;
        if (hardMode) {
            // Master mode picks one of four sets at random and always uses gameMode 0, ignoring
            // mapModes.
            mode = MathUtil.randomInt(3);
            gameMode = 0;
        } else {
            gameMode = mapModes[levelIndex][currentmap];
        }

        SceneRenderer.loadModeSprites(gameMode);
        // The ground copy is rebuilt only when a different map loads. Reloading the same map keeps
        // earlier changes to activeTiles.
        if (snapshotMap != currentmap) {
            rewardLanded = false;
            activeTiles = null;
            activeTiles = new byte[levelMaps[currentmap].length];
            snapshotMap = currentmap;

            for (int i = 0; i < levelMaps[currentmap].length; ++i) {
                activeTiles[i] = levelMaps[currentmap][i];
            }
        }

        if (!hardMode && difficulty < 6) {
            // Multiplying before dividing keeps the steps: difficulty 0 gives 28, 3 gives 42 and 5
            // gives 51. Master mode or difficulty 6 and up uses 56.
            baseSpeed = 28 + 28 * difficulty / 6;
        } else {
            baseSpeed = 56;
        }

        if (Debug.enabled) {
            Debug.log("Set active map to " + currentmap);
        }

        enemyCount = 0;
        expiredItems = 0;
        killCount = 0;

        // Parsing adds to these counts, so they must start at zero.
        for (int i = 0; i < routeLengths.length; ++i) {
            routeLengths[i] = 0;
        }

        // mapIndex must be set before parsing, because parsing reads it. mapWidth2 and mapHeight2
        // are set only afterwards, so parsing takes its sizes from bankWidths and bankHeights.
        mapIndex = currentmap;
        collisionMap = generateCollisionMap(currentmap, false);
        mapWidth2 = bankWidths[currentmap];
        mapHeight2 = bankHeights[currentmap];
        SceneRenderer.releaseTiledBackground();
        // With Debug.tileDebug, slot 14 of levelMaps is overwritten with the collision map, so the
        // background draws collision values instead of tiles.
        if (Debug.tileDebug) {
            levelMaps[14] = collisionMap;
            bankWidths[14] = mapWidth2;
            bankHeights[14] = mapHeight2;
            SceneRenderer.createTiledBackground(0, 1, 14, false, false);
        } else {
            SceneRenderer.createTiledBackground(0, 0, currentmap, true, false);
            SceneRenderer.createTiledBackground(1, 1, currentmap, true, false);
        }

        playState = 0;
        if (gameMode == 1) {
            if (!keepChase) {
                for (int i = 0; i < 30; ++i) {
                    int base = i * 22;
                    // Thirty ambient objects start just off the left edge, spread evenly down the
                    // map. Object i sits at (i + 1) / 32 of the height, so the last is at 30/32.
                    // They are set only on a fresh load, not on resume.
                    movers[base + 1] = shiftLeft8(mapHeight2) / 32 * (i + 1);
                    movers[base + 0] = shiftLeft8(-2);
                    movers[base + 13] = 2;
                    movers[base + 6] = 4;
                    movers[base + 4] = 0;
                }

                chaseEdge = 0;
                chaseLine = 0;
                playState = 2;
                energy = 20;
            }
        } else if (gameMode == 2) {
            if (!keepChase) {
                for (int i = 0; i < 30; ++i) {
                    int base = i * 22;
                    // Here they are spread across the width and start two tiles below the bottom
                    // edge, and the rise starts from the last row.
                    movers[base + 0] = shiftLeft8(mapWidth2) / 32 * (i + 1);
                    movers[base + 1] = shiftLeft8(mapHeight2 + 2);
                    movers[base + 13] = 2;
                    movers[base + 6] = 4;
                    movers[base + 4] = 0;
                }

                chaseEdge = shiftLeft8(mapHeight2);
                chaseLine = mapHeight2 - 1;
                playState = 2;
                energy = 20;
            }
        } else if (gameMode == 3) {
            boss[BOSS_X] = shiftLeft8(mapWidth2 >> 1);
            boss[BOSS_Y] = shiftLeft8(10);
            boss[6] = 0;
            boss[14] = 0;
            boss[16] = 0;
            boss[17] = 0;
            boss[18] = 0;
            wave = 0;
        } else if (gameMode == 6) {
            boss[BOSS_X] = shiftLeft8(mapWidth2 >> 2);
            boss[BOSS_Y] = shiftLeft8(mapHeight2 >> 1);
            boss[6] = 0;
            boss[14] = 20;
            boss[19] = 50;
            boss[20] = 3;
            boss[2] = 597;
            boss[3] = 896;
            boss[9] = boss[8] = 0;
            boss[16] = 0;
            boss[17] = 0;
            boss[18] = 0;
            wave = 0;
            setBossState(BOSS_STATE_ENTER_SCREEN);

            // This loop leaves offsets 0 and 1 alone; those come from location markers 13 to 16
            // read during parsing.
            for (int i = 0; i < 4; ++i) {
                int base = i * 12;
                turrets[base + 2] = 448;
                turrets[base + 3] = 448;
                turrets[base + 4] = 0;
                turrets[base + 9] = i;
                turrets[base + 8] = 0;
            }

            // Each part gets its own value at offset 6: 6, 18, 30 and 42 are base + 6 for parts 0
            // to 3.
            turrets[6] = 0;
            turrets[18] = 2;
            turrets[30] = 4;
            turrets[42] = 6;
        }

        if (gameMode == 6) {
            boundLeft = shiftLeft8(3);
            boundTop = shiftLeft8(4);
            boundRight = shiftLeft8(mapWidth2 - 3);
            boundBottom = shiftLeft8(mapHeight2 - 6);
        } else if (gameMode == 3) {
            boundLeft = shiftLeft8(6);
            boundTop = shiftLeft8(4);
            boundRight = shiftLeft8(mapWidth2 - 6);
            boundBottom = shiftLeft8(mapHeight2 - 6);
        } else if (gameMode == 7) {
            boundLeft = shiftLeft8(1);
            boundTop = shiftLeft8(8);
            boundRight = shiftLeft8(mapWidth2 - 1);
            boundBottom = shiftLeft8(mapHeight2 - 8);
        } else if (gameMode == 8) {
            boundLeft = shiftLeft8(6);
            boundTop = shiftLeft8(4);
            boundRight = shiftLeft8(mapWidth2 - 6);
            boundBottom = shiftLeft8(mapHeight2 - 5);
        } else if (gameMode == 1 && levelIndex == 1) {
            // These world-specific bounds stay unchanged when resuming. The other map types set
            // their bounds on every load.
            if (!keepChase) {
                boundTop = shiftLeft8(4);
                boundBottom = shiftLeft8(mapHeight2 - 5);
                boundLeft = -1;
                boundRight = -1;
            }
        } else if (gameMode == 2 && levelIndex == 0) {
            if (!keepChase) {
                boundLeft = shiftLeft8(4);
                boundRight = shiftLeft8(mapWidth2 - 4);
                boundTop = -1;
                boundBottom = -1;
            }
        } else if (gameMode == 2 && levelIndex == 3) {
            if (!keepChase) {
                boundTop = shiftLeft8(4);
                boundBottom = shiftLeft8(mapHeight2 - 1);
                boundLeft = -1;
                boundRight = -1;
            }
        } else if (gameMode == 1 && levelIndex == 2) {
            if (!keepChase) {
                boundLeft = shiftLeft8(1);
                boundRight = shiftLeft8(mapWidth2 - 4);
                boundTop = -1;
                boundBottom = -1;
            }
        } else {
            boundLeft = -1;
            boundTop = -1;
            boundRight = -1;
            boundBottom = -1;
        }

        // This is cleared after parsing, so no enemy from the new map starts as the special one.
        targetEnemy = -1;
    }

    private static byte[] generateCollisionMap(int currentmap, boolean onlyTiles) {
        int width = bankWidths[currentmap] & 255;
        int height = bankHeights[currentmap] & 255;
        // The result follows the layout of levelMaps: width and height in the first two bytes, each
        // cut to 0..255, then one collision value per tile, looked up through tileLookup.
        byte[] result = new byte[2 + width * height];
        result[0] = (byte) (width & 255);
        result[1] = (byte) (height & 255);

        try {
            int size = 2 + width * height;
            for (int i = 2; i < size; ++i) {
                result[i] = (byte) (tileLookup[levelMaps[currentmap][i] & 255] & 255);
            }

            if (onlyTiles) {
                // With onlyTiles the object stream is not read, so no counts, spawn points or
                // delayed objects are reset.
                return result;
            }

            rewardSpawns[8] = 0;
            delayedItems = null;
            delayedItemCount = 0;
            delayedItems = new int[30];
            int pos = 0;
            // the first two bytes give the offset where the placement stream ends
            int objectTable = ((levelData[currentmap][pos] & 255) << 8) | (levelData[currentmap][pos + 1] & 255);
            int end = objectTable;
            pos += 2;
            if (!onlyTiles) {
                objectCount = 0;
                enemyCount = 0;
            }

            // Fourteen 2-byte words sit between the end of the placements and the object
            // definitions, so objectTable ends up 28 bytes past end.
            for (int i = 0; i < 14; ++i) {
                objectTable += 2;
            }

            int cell = 0;
            while (pos < end) {
                // Cell steps take one or two bytes. A byte under 128 is the step itself. With the
                // top bit set, its low 7 bits join the next byte shifted left by 7, so 0x85 0x02
                // gives 5 + 2*128 = 261. Steps add up, so on a map 40 wide, cell 261 is row 6,
                // column 21.
                int step = levelData[currentmap][pos++] & 255;
                if ((step & 128) != 0) {
                    step = (step & 127) | ((levelData[currentmap][pos++] & 255) << 7);
                }

                cell += step;
                int row = cell / width;
                int col = cell % width;
                int code = levelData[currentmap][pos++] & 255;
                int entryCount = 1;
                boolean hasExtra = true;
                // A code byte from 0xF0 up is a header, not an extra. Bit 8 clear means an extra
                // index byte follows. The low three bits plus one count the entries at this cell,
                // and the extra is one of them. So 0xF2 reads an extra and then 2 entries, and
                // 0xFA reads no extra and 3 entries. Any other byte is itself an extra, with no
                // entries after it.
                if ((code & 240) == 240) {
                    hasExtra = (code & 8) == 0;
                    entryCount = (code & 7) + 1;
                    if (hasExtra) {
                        code = levelData[currentmap][pos++] & 255;
                    }
                }

                if (onlyTiles) {
                    hasExtra = false;
                    entryCount = 0;
                }

                if (hasExtra) {
                    --entryCount;
                    // Extras are stored in tile units, not fixed point, and grouped sixteen to a
                    // path, so extra 35 is point 3 of path 2. Each extra read lengthens its path
                    // by one, so routeLengths must be zero before parsing.
                    routePoints[code * 2 + 0] = col;
                    routePoints[code * 2 + 1] = row;
                    routeLengths[code / 16]++;
                    if (Debug.enabled) {
                        Debug.log("got an extra: " + code + " path length:" + routeLengths[code / 16]);
                    }
                }

                for (int entry = 0; entry < entryCount; ++entry) {
                    int type = levelData[currentmap][pos++] & 255;
                    int id = type & 63;
                    // The top two bits of an entry give its kind: 0 location, 64 enemy, 128
                    // object, 192 skipped. The low six bits are its id, so ids run from 0 to 63.
                    switch (type & 192) {
                        case 0: {
                            if (Debug.enabled) {
                                Debug.log("got a Location id:" + id);
                            }

                            int slot = id * 2;
                            if (id == 0) {
                                startX = col;
                                startY = row;
                                break;
                            }

                            if (id >= 9 && id <= 12) {
                                minionPoints[(id - 9) * 2 + 0] = shiftLeft8(col);
                                minionPoints[(id - 9) * 2 + 1] = shiftLeft8(row);
                                break;
                            }

                            if (id >= 13 && id <= 16) {
                                int base = (id - 13) * 12;
                                turrets[base + 0] = shiftLeft8(col) + 256;
                                turrets[base + 1] = shiftLeft8(row);
                                break;
                            }

                            if (id >= 17 && id <= 20) {
                                // Spawn points fill slots 0 to 7 as x,y pairs in stream order,
                                // whatever their id. Slot 8 counts them and is reset at the start
                                // of each full parse.
                                int base = rewardSpawns[8] * 2;
                                rewardSpawns[base + 0] = shiftLeft8(col);
                                rewardSpawns[base + 1] = shiftLeft8(row - 1);
                                rewardSpawns[8]++;
                            }
                            break;
                        }
                        case 64: {
                            int base = enemyCount * 21;
                            enemies[base + 18] = id & 15;
                            enemies[base + 0] = shiftLeft8(col);
                            enemies[base + 1] = shiftLeft8(row);
                            enemies[base + 3] = 448;
                            enemies[base + 2] = 496;
                            // Since id is below 64, this picks 0, 16, 32 or 48. Ids 0 to 15 keep
                            // their own type and sit half a tile higher. Ids 16 to 31, 32 to 47
                            // and 48 to 63 become types 5, 6 and 7, with a timer from
                            // MathUtil.randomRange(40, 150).
                            switch (id & 240) {
                                case 0:
                                    enemies[base + 14] = id & ~240;
                                    setSpriteState(enemies, base, 1);
                                    enemies[base + 13] = 1;
                                    enemies[base + 16] = 0;
                                    enemies[base + 19] = 0;
                                    enemies[base + 1] = shiftLeft8(row) - (shiftLeft8(1) >> 1);
                                    enemies[base + 8] = 0;
                                    break;
                                case 16:
                                case 32:
                                case 48:
                                    enemies[base + 14] = 5 + (id >> 4) - 1;
                                    setSpriteState(enemies, base, 2);
                                    enemies[base + 13] = 0;
                                    enemies[base + 16] = MathUtil.randomRange(40, 150);
                                    enemies[base + 15] = 0;
                                    enemies[base + 8] = 0;
                                    break;
                                default:
                                    break;
                            }

                            ++enemyCount;
                            break;
                        }
                        case 128: {
                            if (Debug.enabled) {
                                Debug.log("got an object id: " + id);
                            }

                            int objectId = id;
                            // each object definition takes 8 bytes in the table after the placements
                            int definition = objectTable + objectId * 8 + 1;
                            int base = objectCount * 22;
                            // Only 30 objects are kept. Later object entries are skipped, but
                            // their entry byte was already read, so the stream stays in step.
                            if (objectCount < 30) {
                                ++objectCount;

                                for (int i = 0; i < 22; ++i) {
                                    mapObjects[base + i] = 0;
                                }

                                mapObjects[base + 0] = shiftLeft8(col);
                                mapObjects[base + 1] = shiftLeft8(row);
                                mapObjects[base + 16] = objectId;
                                mapObjects[base + 21] = 0;
                                int flags = levelData[currentmap][definition + 7] & 255;
                                mapObjects[base + 13] = flags & 63;
                                int param = levelData[currentmap][definition + 4] & 255;
                                // Outside map 15, objects 5 to 8 and 13 are not kept as objects.
                                // They become delayed entries of x, y and a type code: 5 to 8 give
                                // 49 to 52, and 13 gives 53. Lowering objectCount hands this slot
                                // to the next object, which clears it first. On map 15 they become
                                // object 0 instead. This reads mapIndex, not the parameter.
                                if ((id >= 5 && id < 9) || id == 13) {
                                    if (mapIndex == 15) {
                                        id = 0;
                                        mapObjects[base + 16] = id;
                                    } else {
                                        delayedItems[delayedItemCount * 3 + 0] = shiftLeft8(col);
                                        delayedItems[delayedItemCount * 3 + 1] = shiftLeft8(row);
                                        if (id != 13) {
                                            delayedItems[delayedItemCount * 3 + 2] = id - 6 + 50;
                                        } else {
                                            delayedItems[delayedItemCount * 3 + 2] = 53;
                                        }

                                        ++delayedItemCount;
                                        --objectCount;
                                    }
                                }

                                if (id == 0) {
                                    // On gameMode 7, object 0 is not recorded as the player. Its
                                    // state and animation depend on whether the character's
                                    // MenuScreen setting has reached 20.
                                    if (gameMode == 7) {
                                        if (MenuScreen.settings[58 + worldIndex] < 20) {
                                            mapObjects[base + 13] = 0;
                                            setSpriteState(mapObjects, base, 5);
                                        } else {
                                            mapObjects[base + 13] = 32;
                                            setSpriteState(mapObjects, base, 4);
                                        }
                                    } else {
                                        mapObjects[base + 13] = 32;
                                        setSpriteState(mapObjects, base, 4);
                                        exitDoor = base;
                                        // On gameMode 0 outside master mode, the camera is not
                                        // pointed at the player.
                                        if (gameMode != 0 || hardMode) {
                                            SceneRenderer.followData = mapObjects;
                                            SceneRenderer.followIndex = exitDoor;
                                            SceneRenderer.cameraSnap = true;
                                            cameraTimer = 20;
                                        }
                                    }
                                }

                                switch (id) {
                                    case 9:
                                        mapObjects[base + 6] = 4;
                                        mapObjects[base + 4] = MathUtil.randomInt(20);
                                        break;
                                    case 10:
                                        mapObjects[base + 6] = 0;
                                        mapObjects[base + 18] = shiftLeft8(col);
                                        mapObjects[base + 19] = shiftLeft8(row);
                                        mapObjects[base + 20] = MathUtil.randomRange(10, 30);
                                        mapObjects[base + 3] = shiftLeft8(5);
                                        mapObjects[base + 13] = 0;
                                        break;
                                    case 11:
                                        mapObjects[base + 6] = 5;
                                        mapObjects[base + 4] = MathUtil.randomInt(20);
                                        break;
                                    case 12: {
                                        // Tile (col, row) of the collision map sits at row * width
                                        // + col + 2, past the two size bytes.
                                        if ((result[row * width + col + 2] & 255) == 10) {
                                            mapObjects[base + 6] = 7;
                                        } else {
                                            mapObjects[base + 6] = 6;
                                        }

                                        // count the run of tiles 10 and 11 to the right
                                        int x = col + 1;
                                        // The first tile tested is col + 2, and the count includes
                                        // the final failing test. With tiles 10 or 11 at col + 2
                                        // and col + 3 and another tile at col + 4, slot 21 ends at
                                        // 3.
                                        do {
                                            ++x;
                                            mapObjects[base + 21]++;
                                        } while ((result[row * width + x + 2] & 255) == 10
                                                || (result[row * width + x + 2] & 255) == 11);
                                        break;
                                    }
                                    case 14:
                                        mapObjects[base + 13] = 64;
                                        mapObjects[base + 6] = 12;
                                        break;
                                    default:
                                        break;
                                }

                                if ((flags & 64) != 0) {
                                    if (Debug.enabled) {
                                        Debug.log("it's a pickup! (asks for specific character)");
                                    }

                                    mapObjects[base + 17] = levelData[currentmap][definition + 6] & 255;
                                    // Only a pickup with a nonzero character byte is recorded, and
                                    // a later one replaces an earlier one.
                                    if (mapObjects[base + 17] > 0) {
                                        keyedObject = base;
                                    }

                                    mapObjects[base + 14] = levelData[currentmap][definition + 5] & 255;
                                    if (Debug.enabled) {
                                        Debug.log("flag: " + mapObjects[base + 14]);
                                    }
                                }

                                mapObjects[base + 2] = shiftLeft8(levelData[currentmap][definition + 0] & 255);
                                mapObjects[base + 3] = shiftLeft8(levelData[currentmap][definition + 1] & 255);
                            }
                            break;
                        }
                        case 192:
                            break;
                        default:
                            if (Debug.enabled) {
                                Debug.log("got something else ID: " + id + " type: " + (type & 192));
                            }
                            break;
                    }
                }
            }
        } catch (Exception e) {
            if (Debug.enabled) {
                Debug.log("Exception in generateCollisionMap: " + e);
            }
        }

        if (Debug.enabled) {
            Debug.log("finished GenerateCollisionMap");
        }

        return result;
    }

    private static void updateShots() {
        boolean shotActive = false;
        boolean holdingEnemy = false;

        for (int i = 0; i < 10; ++i) {
            int shot = i * 18;
            if (shots[shot + 13] != 0) {
                // The previous position goes into slots 10 and 11 before the velocity in slots 8
                // and 9 is added.
                shots[shot + 10] = shots[shot + 0];
                shots[shot + 11] = shots[shot + 1];
                shots[shot + 0] += shots[shot + 8];
                shots[shot + 1] += shots[shot + 9];
                // A shot is on the map while x is positive, y minus slot 3 is positive, and both
                // lie within the map size in tiles.
                if (shots[shot + 0] > 0 && shots[shot + 1] - shots[shot + 3] > 0
                        && shiftRight8(shots[shot + 0]) <= mapWidth2
                        && shiftRight8(shots[shot + 1]) <= mapHeight2) {
                    shots[shot + 4]++;
                    // The mask drops bit 0, so state 33 from the off-map branch is read as 32. The
                    // states are: 2 flying, 4 falling after a miss, 8 carrying an enemy upward, 16
                    // holding it on the ground, 32 playing a last animation.
                    switch (shots[shot + 13] & 16777214) {
                        case 2:
                            shotActive = true;
                            // A shot keeps flying until it hits a wall or gets more than slot 14
                            // tiles from the starting x in slot 15.
                            if (!resolveHorizontalCollision(shots, shot, false) && Math.abs(shiftRight8(shots[shot + 0] - shots[shot + 15])) <= shots[shot + 14]) {
                                if (shots[shot + 6] == 1 && shots[shot + 4] > SceneRenderer.companionSprite.getSequenceDuration(1)) {
                                    setSpriteState(shots, shot, 0);
                                }

                                if (gameMode == 6 && checkSpriteOverlap(boss, shots, 0, shot, 1) != 0) {
                                    damageBoss();
                                    shots[shot + 8] = 0;
                                    shots[shot + 9] = 0;
                                    setSpriteState(shots, shot, 4);
                                    shots[shot + 13] &= ~2;
                                    shots[shot + 13] |= 32;
                                    KeyInput.play(7, 1);
                                }

                                for (int e = 0; e < enemyCount; ++e) {
                                    int enemy = e * 21;
                                    if (checkSpriteOverlap(enemies, shots, enemy, shot, 1) != 0
                                            && enemies[enemy + 13] != 2 && enemies[enemy + 13] != 3) {
                                        shots[shot + 8] = 0;
                                        if (enemy != targetEnemy) {
                                            shots[shot + 9] = -baseSpeed;
                                            shots[shot + 13] |= 8;
                                            setSpriteState(shots, shot, 3);
                                            if (enemies[enemy + 14] < 5) {
                                                setSpriteState(enemies, enemy, 4);
                                            } else {
                                                setSpriteState(enemies, enemy, 5);
                                            }
                                        } else {
                                            setSpriteState(enemies, enemy, 5);
                                            setSpriteState(shots, shot, 5);
                                            shots[shot + 17] = 71;
                                            shots[shot + 13] |= 16;
                                        }

                                        shots[shot + 0] = enemies[enemy + 0];
                                        shots[shot + 1] = enemies[enemy + 1];
                                        shots[shot + 13] &= ~2;
                                        shots[shot + 16] = enemy;
                                        playerData[20] = -1;
                                        if (phase == 6) {
                                            phase = 7;
                                            tutorialTimer = 40;
                                            freezeTimer = 20;
                                            SceneRenderer.followData = playerData;
                                            SceneRenderer.followIndex = 0;
                                            // With freezeTimer at 20, the second argument is
                                            // 1640.
                                            showMessage(17 + phase, freezeTimer * 80 + 40);
                                        }

                                        enemies[enemy + 13] = 2;
                                        if (enemy != targetEnemy) {
                                            // Bit 0 of slot 17 is set when an enemy is released,
                                            // so catching it again scores 200 instead of 100, and
                                            // defeating it scores 400 instead of 200.
                                            if ((enemies[enemy + 17] & 1) != 0) {
                                                addScore(200);
                                                spawnItem(enemies[enemy + 0] + 180, enemies[enemy + 1] - 200, 104);
                                            } else {
                                                addScore(100);
                                                spawnItem(enemies[enemy + 0] + 180, enemies[enemy + 1] - 200, 103);
                                            }
                                        }

                                        // This ends the loop, so one shot catches at most one
                                        // enemy per frame.
                                        e = enemyCount;
                                    }
                                }
                                break;
                            }

                            shots[shot + 8] = 0;
                            shots[shot + 9] = -baseSpeed;
                            shots[shot + 13] &= ~2;
                            shots[shot + 13] |= 4;
                            setSpriteState(shots, shot, 2);
                            break;
                        case 4:
                            if (resolveVerticalCollision(shots, shot, false) != 0) {
                                shots[shot + 9] = 0;
                                shots[shot + 13] &= ~4;
                                shots[shot + 13] |= 32;
                                shots[shot + 4] = 0;
                            }
                            break;
                        case 8: {
                            holdingEnemy = true;
                            int enemy = shots[shot + 16];
                            enemies[enemy + 0] = shots[shot + 0];
                            enemies[enemy + 1] = shots[shot + 1];
                            if (resolveVerticalCollision(shots, shot, false) != 0) {
                                shots[shot + 9] = 0;
                                shots[shot + 13] &= ~8;
                                shots[shot + 13] |= 16;
                                shots[shot + 17] = 100;
                                shots[shot + 4] = 0;
                            }
                            break;
                        }
                        case 16:
                            holdingEnemy = true;
                            // When the hold runs out, the enemy is released. A regular enemy gets
                            // bit 0 of slot 17 set, and the special enemy goes to state 20.
                            if (--shots[shot + 17] <= 0) {
                                int enemy = shots[shot + 16];
                                shots[shot + 16] = -1;
                                enemies[enemy + 8] = 0;
                                enemies[enemy + 9] = 0;
                                shots[shot + 13] &= ~16;
                                if (enemy == targetEnemy) {
                                    enemies[enemy + 13] = 20;
                                    setSpriteState(enemies, enemy, 0);
                                } else {
                                    enemies[enemy + 16] = 4;
                                    enemies[enemy + 17] = 1;
                                    if (enemies[enemy + 14] < 5) {
                                        enemies[enemy + 13] = 1;
                                        setSpriteState(enemies, enemy, 1);
                                    } else {
                                        enemies[enemy + 13] = 0;
                                        setSpriteState(enemies, enemy, 0);
                                    }
                                }

                                shots[shot + 9] = 0;
                                shots[shot + 13] |= 32;
                                setSpriteState(shots, shot, 6);
                                shots[shot + 4] = 0;
                                break;
                            }

                            // When 20 ticks of hold are left, animation 5 starts.
                            if (shots[shot + 17] == 20) {
                                setSpriteState(shots, shot, 5);
                            }
                            break;
                        case 32:
                            shotActive = true;
                            if (shots[shot + 4] >= SceneRenderer.companionSprite.getSequenceDuration(shots[shot + 6])) {
                                shots[shot + 13] = 0;
                            }
                            break;
                        default:
                            break;
                    }
                } else if ((shots[shot + 13] & 24) != 0) {
                    if (shots[shot + 16] != targetEnemy) {
                        shots[shot + 13] &= ~24;
                        shots[shot + 13] |= 32;
                        shots[shot + 8] = 0;
                        shots[shot + 9] = 0;
                        KeyInput.play(7, 1);
                        setSpriteState(shots, shot, 4);
                        enemies[shots[shot + 16] + 13] = 3;
                        --enemiesLeft;
                        spawnItem(shots[shot + 0], shots[shot + 1] + shiftLeft8(1), randomDropType());
                        if ((enemies[shots[shot + 16] + 17] & 1) != 0) {
                            addScore(400);
                            spawnItem(enemies[shots[shot + 16] + 0] + 180, enemies[shots[shot + 16] + 1] - 200, 102);
                        } else {
                            addScore(200);
                            spawnItem(enemies[shots[shot + 16] + 0] + 180, enemies[shots[shot + 16] + 1] - 200, 101);
                        }

                        shots[shot + 16] = -1;
                        energy += 75;
                        if (hardMode && energy > 525) {
                            energy = 525;
                        } else if (!hardMode && energy > 300) {
                            energy = 300;
                        }
                    }
                } else if ((shots[shot + 13] & 32) == 0) {
                    shots[shot + 13] = 33;
                    shots[shot + 8] = 0;
                    shots[shot + 9] = 0;
                    setSpriteState(shots, shot, 4);
                } else if ((shots[shot + 13] & 32) != 0) {
                    shots[shot + 13] = 0;
                }
            }
        }

        // In master mode set 0, once the shots run out, state 9 starts when no shot is flying or
        // finishing, no enemy is held, and killCount is below enemyCount. Holding an enemy
        // delays this only while every enemy is already in state 2 or 3.
        if (hardMode && mode == 0 && shotsLeft <= 0) {
            if (holdingEnemy) {
                int remaining = 0;

                for (int e = 0; e < enemyCount; ++e) {
                    int enemy = e * 21;
                    if (enemies[enemy + 13] != 2 && enemies[enemy + 13] != 3) {
                        ++remaining;
                    }
                }

                if (remaining > 0) {
                    holdingEnemy = false;
                }
            }

            if (!shotActive && !holdingEnemy && killCount < enemyCount) {
                GameCanvas.setScreen(9);
            }
        }
    }
}
