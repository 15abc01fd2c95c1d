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
    private static byte[] bitMasks = {0, 7, 3, 3, 3, 15, 3, 3, 7, 7, 15, 15, 15};
    public static int baseSpeed = 28;
    public static int tick = 0;
    public static int coins = 0;
    public static int[] enemyData;
    public static int[] playerState;
    private static int cameraTimer = 0; //camera focus timer
    private static boolean allDead = false;
    public static int[] orbitSlots;
    public static int[] tileFlags;
    public static int[] auxData;
    public static int[] enemyData2;
    private static int[] cheatIndex;
    private static int deadCount;
    public static int[] playerData; //player object data array
    private static int[] bonusTimers;
    public static int[] effectData;
    public static int[] blockData;
    public static int[] attackFlags;
    public static int[] effectData2;
    public static int[] exitData;
    public static int worldIndex;
    public static int startX = 5; //player start tile X
    public static int startY = 3; //player start tile Y
    public static int activeArray = 0;
    public static int activeIndex = 0;
    private static int deathDelay = 0;
    public static int[] bossSprites;
    public static int phase = -1;
    private static int cooldownA = 0;
    private static int exitTimer = 0;
    public static int enemyKills = 0;
    public static boolean bossActive = false;
    public static boolean canFire = true;
    public static boolean firstRun = true;
    public static int flashTimer = 0;
    public static int damageFlash = -1;
    public static int damageFlashTimer = -1;
    public static int bossIndex = -1;
    public static int exitStage = 0;
    private static int[] checkpoints; //checkpoint position stack
    private static int activeEnemyCount = 0;
    private static boolean bossDefeated = false;
    public static boolean gameOverFlag = false;
    public static int pendingCount;
    public static int levelTime;
    public static int levelBonus;
    public static int bonusLives;
    private static long deathTime = 0L;
    private static int speedScale = 256;
    public static int energy;
    public static int inputLatch;
    public static int currentSound;
    private static boolean bonusPending = false;
    private static boolean bonusGiven = false;
    public static int damageTaken;
    public static boolean isDead;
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
    public static int maxRange = 12;
    public static int enemyCount;
    public static int ambientSound;
    public static int objectCount;
    private static int hitCount;
    private static int finishTimer;
    public static final int[] dirMask = {64, 12, 6, 192, 96, 12, 3, 192, 64, 6, 9, 96, 32, 18, 6, 254};
    private static final int[][] animFrames = {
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
    public static int mapWidth;
    public static int mapHeight;
    public static byte[][] levelMaps;
    public static byte[][] levelDefs;
    private static byte[] activeTiles;
    public static int pendingLevel = -1;
    public static int cameraX;
    private static int cameraY;
    public static int gameMode = 2;
    public static byte[][] levelData;
    private static int loadedLevelId = -1;
    public static int levelIndex;
    public static int difficulty = 0;
    public static int mapWidth2;
    public static int mapHeight2;
    private static byte[] collisionMap;
    public static int checkpointKey;
    public static int levelVariant = 0;
    public static boolean pendingExit = false;
    public static boolean cheatFlag = false;
    public static boolean bossActive2 = false;
    private static int[] objectList;
    private static int secondaryObjectSlot;
    public static int[] enemyList;
    private static byte[] flagBuffer;
    private static byte[] solidMapHigh;
    private static int tileShift = 8;
    public static byte[] levelInfo; //level metadata buffer
    private static byte[] tileLookup;
    private static byte[] tileMap;
    /**
     * Static fields initialise in textual order, so this copies baseSpeed's initial 28 once; later
     * writes to baseSpeed do not change it.
     */
    private static final int bossMoveSpeed = baseSpeed;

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
                    tileMap = AssetLoader.loadResource("/ground.bin");
                    levelInfo = AssetLoader.loadResource("/levelinfo.bin");
                    phase = 0;
                    levelIndex = worldIndex;
                    enemyData = new int[180];
                    playerState = new int[24];
                    auxData = new int[19];
                    cheatIndex = new int[8];
                    enemyData2 = new int[225];
                    orbitSlots = new int[6];
                    tileFlags = new int[480];
                    bossSprites = new int[48];
                    checkpoints = new int[9];
                    exitData = new int[682];
                    // Slot 676 starts at 100, and every other slot starts at 0.
                    exitData[676] = 100;
                    enemyList = new int[660];
                    effectData2 = new int[340];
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
                    if (MenuScreen.variables[62] <= 0 || hardMode) {
                        playerData[14] = 0;
                        playerData[17] = 6;
                        levelVariant = 0;
                    } else {
                        playerData[14] = MenuScreen.variables[52];
                        playerData[17] = MenuScreen.variables[50];
                        // A negative saved value falls back to the fresh-start pair of 6 and 0.
                        if (playerData[17] < 0) {
                            playerData[17] = 6;
                            playerData[14] = 0;
                        }
                        // Saved variants sit at 58 + worldIndex, and slot 62 is the resume flag,
                        // so worldIndex must stay below 4 or it overwrites that flag.
                        levelVariant = MenuScreen.variables[58 + worldIndex];
                    }

                    bonusTimers = new int[2];
                    blockData = new int[512];
                    attackFlags = new int[16];
                    effectData = new int[420];
                    bossActive = false;
                    bossDefeated = false;
                    gameOverFlag = false;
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
                        if (MenuScreen.variables[62] == 0 && !hardMode) {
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
                            // activeArray starts from the saved playerData[14] whenever a saved or
                            // hard-mode game is loaded.
                            activeArray = playerData[14];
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
            GameCanvas.menuIndex = 1;
        } catch (OutOfMemoryError oom) {
            GameCanvas.menuIndex = 1;
        } catch (Error err) {
            GameCanvas.menuIndex = 1;
        }
    }

    public static void unloadLevel() { // null all arrays and release tile data
        tileMap = null;
        levelInfo = null;
        enemyData = null;
        playerState = null;
        auxData = null;
        cheatIndex = null;
        enemyData2 = null;
        orbitSlots = null;
        tileFlags = null;
        bossSprites = null;
        checkpoints = null;
        exitData = null;
        enemyList = null;
        effectData2 = null;
        playerData = null;
        bonusTimers = null;
        blockData = null;
        attackFlags = null;
        effectData = null;
        // Bank data is dropped before System.gc so that it is already unreachable when collection
        // is requested.
        releaseLevelData();
        pendingLevel = -1;
        enemyCount = 0;
        System.gc();
    }

    // called every frame; activeIndex selects the current play state
    public static void updateGame(boolean checkfps, boolean cheat) {
        if (cheat) {
            handleInputShortcuts();
        }
        switch (activeIndex) {
            case 0:
                activeIndex = 1;
                break;
            case 1: //main in-game state
                // Both times are cut to int. Their difference is still right across wraparound as
                // long as the real gap is under about 24 days.
                if (gameMode != 8 && (ambientSound > 0 & (int) System.currentTimeMillis() - playerData[19] > 20000)) {
                    playerData[19] = (int) System.currentTimeMillis();
                    if (ambientSound == 1) {
                        playSound(49, 80);
                    } else if (ambientSound == 0) {
                        playSound(42, 80);
                    } else {
                        playSound(42, 80);
                    }
                }
                if (currentSound != 47) {
                    if (cameraTimer > 0) {
                        cameraTimer--;
                        if (cameraTimer == 0) {
                            if (Debug.enabled) {
                                Debug.log("\nSet player as camera target");
                            }
                            if (currentSound == 48 || currentSound == 28) {
                                SceneRenderer.cameraSnap = false;
                            }
                            SceneRenderer.mapPositions = playerData;
                            SceneRenderer.focusIndex = 0;
                        }
                    }
                } else if (cameraTimer > 0) {
                    cameraTimer--;
                    if (cameraTimer == 0) {
                        if (exitStage == 0) {
                            if (Debug.enabled) {
                                Debug.log("\nSet exit as camera target");
                            }
                            SceneRenderer.mapPositions = exitData;
                            SceneRenderer.focusIndex = bossIndex;
                            SceneRenderer.cameraSnap = true;
                            cameraTimer = 70;
                            exitStage = 1;
                        } else if (exitStage == 1) {
                            if (Debug.enabled) {
                                Debug.log("\nSet player as camera target");
                            }
                            SceneRenderer.mapPositions = playerData;
                            SceneRenderer.focusIndex = 0;
                        }
                    }
                }
                if (canFire) {
                    updateMenuState();
                }
                // While exitTimer is 0 or more, only the countdown and music run for this frame.
                // Key bits 16 or 64 cut the wait to one frame. A value of -1 means no countdown is
                // running.
                if (exitTimer >= 0) {
                    if (!canFire) {
                        if ((Sound.keyState & (16 | 64)) != 0) {
                            exitTimer = 1;
                            inputLatch = 1;
                        }
                    }
                    exitTimer--;
                    updateMusicTimer();
                    return;
                }
                // While the camera is snapping to a target, world and player updates pause and
                // only the camera moves.
                if (!SceneRenderer.cameraSnap) {
                    updateEnemies2();
                    if (!canFire) {
                        updateAggro();
                    }
                    updateEnemies3();
                    updateObjects();
                    updateSprites();
                    if (gameMode == 6) {
                        updateBoss();
                        updateProjectiles();
                        updateTurrets();
                        updateMinion();
                        updateEnemies();
                    }
                    updatePlayer();
                }
                updateMusicTimer();
                // A dead player is left out of the count that finishTimer must match.
                int remaining = enemyCount;
                if (isDead) {
                    remaining--;
                }
                if (finishTimer > 0 && finishTimer == remaining) {
                    if (gameMode == 3) {
                        playerState[14] = 20;
                        finishTimer = 0;
                        if (deathDelay >= 4) {
                            playerState[14] = 1;
                            // This is 200 frames of the countdown above. The sound id moves by 3
                            // per world, so world 2 plays 13.
                            exitTimer = 4 * 50;
                            playSound(7 + worldIndex * 3, 240);
                            if (!MenuScreen.isFlagSet(levelIndex, checkpointKey)) {
                                finishTimer++;
                                int cx = 0;
                                // checkpoints[8] holds a count, and the pair for the newest
                                // checkpoint starts at log2Floor(count - 1) * 2. If log2Floor(4)
                                // is 2, a count of 5 selects slots 4 and 5. The pair has to fit in
                                // slots 0..7, so the count must stay at or below 16.
                                if (checkpoints[8] > 1) {
                                    cx = MathUtil.log2Floor(checkpoints[8] - 1) * 2;
                                }
                                // In mode 3 the chosen checkpoint slot is overwritten with the
                                // current playerState position before spawning there.
                                checkpoints[cx + 0] = playerState[0];
                                checkpoints[cx + 1] = playerState[1];
                                int spawnX = checkpoints[cx + 0];
                                int spawnY = checkpoints[cx + 1];
                                if (worldIndex == 2) {
                                    spawnObject(spawnX, spawnY, 3);
                                } else if (worldIndex == 3) {
                                    spawnObject(spawnX, spawnY, 2);
                                } else {
                                    spawnObject(spawnX, spawnY, 0 + worldIndex);
                                }
                            }
                        }
                    } else if (gameMode == 6) {
                        finishTimer = 0;
                        enemyCount = 0;
                        setBossState(5);
                    } else if (gameMode != 7) {
                        updateHud();
                        if (bonusPending) {
                            bonusPending = false;
                            addScore(5000);
                            spawnObject(playerData[0], playerData[1], 100);
                        }
                        if (!hardMode && (!MenuScreen.isFlagSet(levelIndex, checkpointKey) || gameMode == 8)) {
                            int cx = 0;
                            if (checkpoints[8] > 1) {
                                cx = MathUtil.log2Floor(checkpoints[8] - 1) * 2;
                            }
                            int spawnX = checkpoints[cx + 0];
                            int spawnY = checkpoints[cx + 1];
                            // Worlds 2 and 3 swap spawn types, and every other world uses its own
                            // index.
                            if (worldIndex == 2) {
                                spawnObject(spawnX, spawnY, 3);
                            } else if (worldIndex == 3) {
                                spawnObject(spawnX, spawnY, 2);
                            } else {
                                spawnObject(spawnX, spawnY, 0 + worldIndex);
                            }
                            if (gameMode == 8) {
                                phase = 9;
                                cooldownA = 40;
                                exitTimer = 40;
                                // With phase 9 and exitTimer 40 this plays sound 26 for 3240.
                                playSound(17 + phase, exitTimer * 80 + 40);
                            } else {
                                playSound(28, 90);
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
                    if (SceneRenderer.mapPositions == playerData) {
                        updateMovers();
                    }
                } else if (gameMode == 3) {
                    if (playerState[14] > 0) {
                        if (deathDelay >= 4 && (Sound.keyState & (16 | 64)) != 0) {
                            playerState[14] = 1;
                            inputLatch = 1;
                        }
                        playerState[14]--;
                        if (playerState[14] <= 0) {
                            spawnEnemies();
                        }
                    }
                } else if (gameMode == 0 || gameMode == 5) {
                    if (!hardMode && playerData[13] != 6 && playerData[13] != 5) {
                        if (!SceneRenderer.cameraSnap && !isDead) {
                            damageTaken++;
                            // damageTaken counts frames with the player alive and the camera free.
                            // Once it passes idleLimit, a target enemy spawns on every frame after
                            // that.
                            if (damageTaken > idleLimit) {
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
                    activeIndex = 1;
                    energy = 300;
                }
                break;
            case 3: // level finished, waits for a key before moving on
                updateMusicTimer();
                // Moves on when bit 16 or 64 is down, or at once if inputLatch is 0 or less.
                // restartLevel clears the latch.
                if ((Sound.keyState & (16 | 64)) != 0 || inputLatch <= 0) {
                    if (hardMode) {
                        GameCanvas.setScreen(9);
                        MenuScreen.enterScreen(4);
                        return;
                    }
                    activeIndex = 1;
                    if (gameMode == 3) {
                        // 50 is above the threshold of 20 that loadState checks, so the next load
                        // of this world goes to level 6 with variant 0.
                        MenuScreen.variables[58 + worldIndex] = 50;
                        MenuScreen.variables[50] = playerData[17];
                        MenuScreen.variables[52] = playerData[14];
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
                            GameCanvas.selectedItem = 9;
                        } else {
                            releaseLevelData();
                            loadLevelResources(worldIndex);
                            levelVariant = 0;
                            pendingLevel = -1;
                            activeArray = 0;
                            loadMap(0);
                            resetStage(true);
                            playerData[14] = 0;
                        }
                    } else {
                        // A secret level does not advance levelVariant or difficulty. Only the
                        // flag is cleared before the same variant reloads.
                        if (pendingExit) {
                            pendingExit = false;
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
                        MenuScreen.variables[58 + worldIndex] = levelVariant;
                        MenuScreen.variables[50] = playerData[17];
                        MenuScreen.variables[52] = playerData[14];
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

    public static void restartLevel() { // switch to the level-finished state
        SceneRenderer.mapPositions = playerData;
        SceneRenderer.focusIndex = 0;
        cooldownA = 0;
        // -1 turns off the exitTimer countdown. canFire false stops updateMenuState and enables
        // the key checks in state 1.
        exitTimer = -1;
        phase = -1;
        inputLatch = 0;
        canFire = false;
        if (!firstRun) {
            // A positive variables[62] makes loadState restore playerData[14], playerData[17] and
            // the level variant from saved settings instead of starting fresh.
            MenuScreen.variables[62] = 1;
            MenuScreen.saveSettings();
        }
        updateHud();
        // State 3 waits for the level-finished input handled in updateGame.
        activeIndex = 3;
        playSound(30, 80);
    }

    private static void handleInputShortcuts() {
        int pauseMask = 32;
        int fireMask = 64;
        // Key bit 32 or 128 opens screen 7. In mode 8, outside state 3, bit 64 leaves for screen
        // 12.
        if ((Sound.keyState & (pauseMask | 128)) != 0) {
            GameCanvas.setScreen(7);
        }
        if (gameMode == 8) {
            if (activeIndex != 3) {
                if ((Sound.keyState & fireMask) != 0) {
                    MenuScreen.enterScreen(0);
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
                                pendingLevel = -1;
                                if (pendingExit) {
                                    pendingExit = false;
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
                            pendingLevel = -1;
                            levelVariant = 6;
                            loadMap(levelVariant);
                            resetStage(true);
                            break;
                        case 5:
                            resetEnemyStates();
                            break;
                        case 6:
                            pendingLevel = -1;
                            loadLevelResources(6);
                            levelVariant = 0;
                            loadMap(levelVariant);
                            resetStage(true);
                            break;
                        case 7:
                            pendingLevel = -1;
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
        levelDefs = new byte[16][];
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
            flagBuffer[idx] = (byte) 0;
        }
        solidMapHigh = new byte[64];
        for (int idx = 0; idx < 64; idx++) {
            solidMapHigh[idx] = (byte) 0;
        }
        tileBankCount = 0;
        // levelInfo must already be loaded by loadState case 0. It holds 6 bytes per level: byte 0
        // is the bank file count, read as a signed byte, and byte 1 is the tile set number.
        int headerOffset = levelId * 6;
        for (int file = 0; file < levelInfo[headerOffset + 0]; file++) {
            // File names join the level id and the file index, so level 2 file 1 is "/l21.bin". At
            // most 16 banks fit in the arrays allocated above.
            levelMaps[tileBankCount] = AssetLoader.loadResource(new StringBuffer().append("/l").append(levelId).append(file).append(".bin").toString());
            // Missing files are skipped without leaving a gap, so tileBankCount can end up lower
            // than the header count.
            if (levelMaps[tileBankCount] != null) {
                // The width and height bytes are masked to read as 0..255.
                bankWidths[tileBankCount] = levelMaps[tileBankCount][0] & 255;
                bankHeights[tileBankCount] = levelMaps[tileBankCount][1] & 255;
                levelData[tileBankCount] = AssetLoader.loadResource(new StringBuffer().append("/l").append(levelId).append(file).append(".d").toString());
                tileBankCount++;
            }
        }

        // A missing file leaves a null entry, and the NullPointerException is swallowed here.
        // mapWidth and mapHeight then keep their previous values.
        try {
            levelDefs[0] = AssetLoader.loadResource(new StringBuffer().append("/l").append(variant).append("b.bin").toString());
            mapWidth = levelDefs[0][0] & 255;
            mapHeight = levelDefs[0][1] & 255;
        } catch (Exception ex) {
            // ignored: the file may be missing
        }
        tileLookup = AssetLoader.loadResource(new StringBuffer().append("/tiles").append(levelInfo[headerOffset + 1]).append(".tt").toString());
        SceneRenderer.loadStageTiles(levelInfo[headerOffset + 1]);
    }

    private static void releaseLevelData() {
        // The null check lets this run twice, once from level state 3 and again from unloadLevel,
        // without failing.
        if (levelMaps != null) {
            for (int idx = 0; idx < tileBankCount; idx++) {
                levelMaps[idx] = null;
                levelData[idx] = null;
                levelDefs[idx] = null;
            }
            tileBankCount = 0;
            levelMaps = (byte[][]) null;
            levelData = (byte[][]) null;
            levelDefs = (byte[][]) null;
            bankWidths = null;
            bankHeights = null;
        }

        objectCount = 0;
        enemyCount = 0;
        tileLookup = null;
        loadedLevelId = -1;
    }
}
