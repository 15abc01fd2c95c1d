class EnemyManager {
    public static int jumpVelocity = 28;
    public static int tick = 0;
    /**
     * Ten shots of 18 ints each; slot 13 holds the state bits read in updateShots.
     */
    public static int[] shots;
    public static int[] boss;
    private static int cameraDelay = 0;
    public static int[] effects;
    private static int[] waypoints;
    public static int[] companion;
    /**
     * Enemies use 21 ints each, objects and ambientObjects use 22, and bossParts uses 12.
     */
    public static int[] enemies;
    public static int[] extraPositions;
    public static int[] pathLengths;
    public static int[] objects;
    public static int characterIndex;
    public static int startX = 5;
    public static int startY = 3;
    public static int bonusCount = 0;
    public static int introState = 0;
    private static int bossPhase = 0;
    public static int[] bossParts;
    public static int companionState = -1;
    private static int companionTimer = 0;
    private static int companionDelay = 0;
    public static int waitTimer = 0;
    public static boolean groundDirty = false;
    public static boolean active = true;
    public static int specialEnemy = -1;
    public static int characterPickup = -1;
    public static int playerObject = -1;
    /**
     * Slots 0 to 7 hold up to four spawn x,y pairs, and slot 8 holds their count.
     */
    private static int[] spawnPoints;
    private static boolean resuming = false;
    public static boolean frozen = false;
    /**
     * A bound of -1 leaves that side open.
     */
    public static int boundLeft;
    public static int boundTop;
    public static int boundRight;
    public static int boundBottom;
    public static int energy;
    public static int bossCountdown;
    public static int currentBossType;
    public static boolean masterMode = false;
    public static int currentSet = 2;
    public static int timeLeft = 12;
    public static int enemyCount;
    public static int enemiesLeft;
    public static int objectCount;
    private static int capturedCount;
    private static int defeatedCount;
    public static int[] mapWidths;
    public static int[] mapHeights;
    public static byte[][] mapData;
    private static byte[] actualGround;
    public static int loadedMap = -1;
    public static int risePosition;
    private static int riseRow;
    public static int mapType = 2;
    public static byte[][] objectData;
    public static int world;
    public static int mapWidth;
    public static int mapHeight;
    private static byte[] collisionMap;
    public static int currentMap;
    public static int difficulty = 0;
    /**
     * Groups of three ints: x, y and a type code, so 30 ints hold ten entries.
     */
    private static int[] delayedObjects;
    private static int delayedObjectCount;
    public static int[] ambientObjects;
    private static byte[] tileCollision;

    public static void loadMap(int currentmap) {
        currentBossType = 0;
        bossCountdown = 0;
        if (masterMode) {
            // Master mode picks one of three sets at random and always uses mapType 0, ignoring
            // mapTypes.
            currentSet = Rand.nextInt(3);
            mapType = 0;
        } else {
            mapType = mapTypes[world][currentmap];
        }

        SceneRenderer.loadSpriteSet(mapType);
        // The ground copy is rebuilt only when a different map loads. Reloading the same map keeps
        // earlier changes to actualGround.
        if (loadedMap != currentmap) {
            groundDirty = false;
            actualGround = null;
            actualGround = new byte[mapData[currentmap].length];
            loadedMap = currentmap;

            for (int i = 0; i < mapData[currentmap].length; ++i) {
                actualGround[i] = mapData[currentmap][i];
            }
        }

        if (!masterMode && difficulty < 6) {
            // Multiplying before dividing keeps the steps: difficulty 0 gives 28, 3 gives 42 and 5
            // gives 51. Master mode or difficulty 6 and up uses 56.
            jumpVelocity = 28 + 28 * difficulty / 6;
        } else {
            jumpVelocity = 56;
        }

        if (Cheats.debug) {
            Cheats.addDebugMessage("Set active map to " + currentmap);
        }

        enemyCount = 0;
        capturedCount = 0;
        defeatedCount = 0;

        // Parsing adds to these counts, so they must start at zero.
        for (int i = 0; i < pathLengths.length; ++i) {
            pathLengths[i] = 0;
        }

        // currentMap must be set before parsing, because parsing reads it. mapWidth and mapHeight
        // are set only afterwards, so parsing takes its sizes from mapWidths and mapHeights.
        currentMap = currentmap;
        collisionMap = generateCollisionMap(currentmap, false);
        mapWidth = mapWidths[currentmap];
        mapHeight = mapHeights[currentmap];
        SceneRenderer.releaseTiledBackground();
        // With the doom flag, slot 14 of mapData is overwritten with the collision map, so the
        // background draws collision values instead of tiles.
        if (Cheats.doom) {
            mapData[14] = collisionMap;
            mapWidths[14] = mapWidth;
            mapHeights[14] = mapHeight;
            SceneRenderer.createTiledBackground(0, 1, 14, false, false);
        } else {
            SceneRenderer.createTiledBackground(0, 0, currentmap, true, false);
            SceneRenderer.createTiledBackground(1, 1, currentmap, true, false);
        }

        introState = 0;
        if (mapType == 1) {
            if (!resuming) {
                for (int i = 0; i < 30; ++i) {
                    int base = i * 22;
                    // Thirty ambient objects start just off the left edge, spread evenly down the
                    // map. Object i sits at (i + 1) / 32 of the height, so the last is at 30/32.
                    // They are set only on a fresh load, not on resume.
                    ambientObjects[base + 1] = toFixed(mapHeight) / 32 * (i + 1);
                    ambientObjects[base + 0] = toFixed(-2);
                    ambientObjects[base + 13] = 2;
                    ambientObjects[base + 6] = 4;
                    ambientObjects[base + 4] = 0;
                }

                risePosition = 0;
                riseRow = 0;
                introState = 2;
                energy = 20;
            }
        } else if (mapType == 2) {
            if (!resuming) {
                for (int i = 0; i < 30; ++i) {
                    int base = i * 22;
                    // Here they are spread across the width and start two tiles below the bottom
                    // edge, and the rise starts from the last row.
                    ambientObjects[base + 0] = toFixed(mapWidth) / 32 * (i + 1);
                    ambientObjects[base + 1] = toFixed(mapHeight + 2);
                    ambientObjects[base + 13] = 2;
                    ambientObjects[base + 6] = 4;
                    ambientObjects[base + 4] = 0;
                }

                risePosition = toFixed(mapHeight);
                riseRow = mapHeight - 1;
                introState = 2;
                energy = 20;
            }
        } else if (mapType == 3) {
            boss[0] = toFixed(mapWidth >> 1);
            boss[1] = toFixed(10);
            boss[6] = 0;
            boss[14] = 0;
            boss[16] = 0;
            boss[17] = 0;
            boss[18] = 0;
            bossPhase = 0;
        } else if (mapType == 6) {
            boss[0] = toFixed(mapWidth >> 2);
            boss[1] = toFixed(mapHeight >> 1);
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
            bossPhase = 0;
            resetBossParts(4);

            // This loop leaves offsets 0 and 1 alone; those come from location markers 13 to 16
            // read during parsing.
            for (int i = 0; i < 4; ++i) {
                int base = i * 12;
                bossParts[base + 2] = 448;
                bossParts[base + 3] = 448;
                bossParts[base + 4] = 0;
                bossParts[base + 9] = i;
                bossParts[base + 8] = 0;
            }

            // Each part gets its own value at offset 6: 6, 18, 30 and 42 are base + 6 for parts 0
            // to 3.
            bossParts[6] = 0;
            bossParts[18] = 2;
            bossParts[30] = 4;
            bossParts[42] = 6;
        }

        if (mapType == 6) {
            boundLeft = toFixed(3);
            boundTop = toFixed(4);
            boundRight = toFixed(mapWidth - 3);
            boundBottom = toFixed(mapHeight - 6);
        } else if (mapType == 3) {
            boundLeft = toFixed(6);
            boundTop = toFixed(4);
            boundRight = toFixed(mapWidth - 6);
            boundBottom = toFixed(mapHeight - 6);
        } else if (mapType == 7) {
            boundLeft = toFixed(1);
            boundTop = toFixed(8);
            boundRight = toFixed(mapWidth - 1);
            boundBottom = toFixed(mapHeight - 8);
        } else if (mapType == 8) {
            boundLeft = toFixed(6);
            boundTop = toFixed(4);
            boundRight = toFixed(mapWidth - 6);
            boundBottom = toFixed(mapHeight - 5);
        } else if (mapType == 1 && world == 1) {
            // These world-specific bounds stay unchanged when resuming. The other map types set
            // their bounds on every load.
            if (!resuming) {
                boundTop = toFixed(4);
                boundBottom = toFixed(mapHeight - 5);
                boundLeft = -1;
                boundRight = -1;
            }
        } else if (mapType == 2 && world == 0) {
            if (!resuming) {
                boundLeft = toFixed(4);
                boundRight = toFixed(mapWidth - 4);
                boundTop = -1;
                boundBottom = -1;
            }
        } else if (mapType == 2 && world == 3) {
            if (!resuming) {
                boundTop = toFixed(4);
                boundBottom = toFixed(mapHeight - 1);
                boundLeft = -1;
                boundRight = -1;
            }
        } else if (mapType == 1 && world == 2) {
            if (!resuming) {
                boundLeft = toFixed(1);
                boundRight = toFixed(mapWidth - 4);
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
        specialEnemy = -1;
    }

    private static byte[] generateCollisionMap(int currentmap, boolean onlyTiles) {
        int width = mapWidths[currentmap] & 255;
        int height = mapHeights[currentmap] & 255;
        // The result follows the layout of mapData: width and height in the first two bytes, each
        // cut to 0..255, then one collision value per tile, looked up through tileCollision.
        byte[] result = new byte[2 + width * height];
        result[0] = (byte) (width & 255);
        result[1] = (byte) (height & 255);

        try {
            int size = 2 + width * height;
            for (int i = 2; i < size; ++i) {
                result[i] = (byte) (tileCollision[mapData[currentmap][i] & 255] & 255);
            }

            if (onlyTiles) {
                // With onlyTiles the object stream is not read, so no counts, spawn points or
                // delayed objects are reset.
                return result;
            }

            spawnPoints[8] = 0;
            delayedObjects = null;
            delayedObjectCount = 0;
            delayedObjects = new int[30];
            int pos = 0;
            // the first two bytes give the offset where the placement stream ends
            int objectTable = ((objectData[currentmap][pos] & 255) << 8) | (objectData[currentmap][pos + 1] & 255);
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
                int step = objectData[currentmap][pos++] & 255;
                if ((step & 128) != 0) {
                    step = (step & 127) | ((objectData[currentmap][pos++] & 255) << 7);
                }

                cell += step;
                int row = cell / width;
                int col = cell % width;
                int code = objectData[currentmap][pos++] & 255;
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
                        code = objectData[currentmap][pos++] & 255;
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
                    // by one, so pathLengths must be zero before parsing.
                    extraPositions[code * 2 + 0] = col;
                    extraPositions[code * 2 + 1] = row;
                    pathLengths[code / 16]++;
                    if (Cheats.debug) {
                        Cheats.addDebugMessage("got an extra: " + code + " path length:" + pathLengths[code / 16]);
                    }
                }

                for (int entry = 0; entry < entryCount; ++entry) {
                    int type = objectData[currentmap][pos++] & 255;
                    int id = type & 63;
                    // The top two bits of an entry give its kind: 0 location, 64 enemy, 128
                    // object, 192 skipped. The low six bits are its id, so ids run from 0 to 63.
                    switch (type & 192) {
                        case 0: {
                            if (Cheats.debug) {
                                Cheats.addDebugMessage("got a Location id:" + id);
                            }

                            int slot = id * 2;
                            if (id == 0) {
                                startX = col;
                                startY = row;
                                break;
                            }

                            if (id >= 9 && id <= 12) {
                                waypoints[(id - 9) * 2 + 0] = toFixed(col);
                                waypoints[(id - 9) * 2 + 1] = toFixed(row);
                                break;
                            }

                            if (id >= 13 && id <= 16) {
                                int base = (id - 13) * 12;
                                bossParts[base + 0] = toFixed(col) + 256;
                                bossParts[base + 1] = toFixed(row);
                                break;
                            }

                            if (id >= 17 && id <= 20) {
                                // Spawn points fill slots 0 to 7 as x,y pairs in stream order,
                                // whatever their id. Slot 8 counts them and is reset at the start
                                // of each full parse.
                                int base = spawnPoints[8] * 2;
                                spawnPoints[base + 0] = toFixed(col);
                                spawnPoints[base + 1] = toFixed(row - 1);
                                spawnPoints[8]++;
                            }
                            break;
                        }
                        case 64: {
                            int base = enemyCount * 21;
                            enemies[base + 18] = id & 15;
                            enemies[base + 0] = toFixed(col);
                            enemies[base + 1] = toFixed(row);
                            enemies[base + 3] = 448;
                            enemies[base + 2] = 496;
                            // Since id is below 64, this picks 0, 16, 32 or 48. Ids 0 to 15 keep
                            // their own type and sit half a tile higher. Ids 16 to 31, 32 to 47
                            // and 48 to 63 become types 5, 6 and 7, with a timer from
                            // Rand.between(40, 150).
                            switch (id & 240) {
                                case 0:
                                    enemies[base + 14] = id & ~240;
                                    setAnimation(enemies, base, 1);
                                    enemies[base + 13] = 1;
                                    enemies[base + 16] = 0;
                                    enemies[base + 19] = 0;
                                    enemies[base + 1] = toFixed(row) - (toFixed(1) >> 1);
                                    enemies[base + 8] = 0;
                                    break;
                                case 16:
                                case 32:
                                case 48:
                                    enemies[base + 14] = 5 + (id >> 4) - 1;
                                    setAnimation(enemies, base, 2);
                                    enemies[base + 13] = 0;
                                    enemies[base + 16] = Rand.between(40, 150);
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
                            if (Cheats.debug) {
                                Cheats.addDebugMessage("got an object id: " + id);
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
                                    objects[base + i] = 0;
                                }

                                objects[base + 0] = toFixed(col);
                                objects[base + 1] = toFixed(row);
                                objects[base + 16] = objectId;
                                objects[base + 21] = 0;
                                int flags = objectData[currentmap][definition + 7] & 255;
                                objects[base + 13] = flags & 63;
                                int param = objectData[currentmap][definition + 4] & 255;
                                // Outside map 15, objects 5 to 8 and 13 are not kept as objects.
                                // They become delayed entries of x, y and a type code: 5 to 8 give
                                // 49 to 52, and 13 gives 53. Lowering objectCount hands this slot
                                // to the next object, which clears it first. On map 15 they become
                                // object 0 instead. This reads currentMap, not the parameter.
                                if ((id >= 5 && id < 9) || id == 13) {
                                    if (currentMap == 15) {
                                        id = 0;
                                        objects[base + 16] = id;
                                    } else {
                                        delayedObjects[delayedObjectCount * 3 + 0] = toFixed(col);
                                        delayedObjects[delayedObjectCount * 3 + 1] = toFixed(row);
                                        if (id != 13) {
                                            delayedObjects[delayedObjectCount * 3 + 2] = id - 6 + 50;
                                        } else {
                                            delayedObjects[delayedObjectCount * 3 + 2] = 53;
                                        }

                                        ++delayedObjectCount;
                                        --objectCount;
                                    }
                                }

                                if (id == 0) {
                                    // On mapType 7, object 0 is not recorded as the player. Its
                                    // state and animation depend on whether the character's
                                    // MenuSystem variable has reached 20.
                                    if (mapType == 7) {
                                        if (MenuSystem.variables[58 + characterIndex] < 20) {
                                            objects[base + 13] = 0;
                                            setAnimation(objects, base, 5);
                                        } else {
                                            objects[base + 13] = 32;
                                            setAnimation(objects, base, 4);
                                        }
                                    } else {
                                        objects[base + 13] = 32;
                                        setAnimation(objects, base, 4);
                                        playerObject = base;
                                        // On mapType 0 outside master mode, the camera is not
                                        // pointed at the player.
                                        if (mapType != 0 || masterMode) {
                                            SceneRenderer.followData = objects;
                                            SceneRenderer.followOffset = playerObject;
                                            SceneRenderer.following = true;
                                            cameraDelay = 20;
                                        }
                                    }
                                }

                                switch (id) {
                                    case 9:
                                        objects[base + 6] = 4;
                                        objects[base + 4] = Rand.nextInt(20);
                                        break;
                                    case 10:
                                        objects[base + 6] = 0;
                                        objects[base + 18] = toFixed(col);
                                        objects[base + 19] = toFixed(row);
                                        objects[base + 20] = Rand.between(10, 30);
                                        objects[base + 3] = toFixed(5);
                                        objects[base + 13] = 0;
                                        break;
                                    case 11:
                                        objects[base + 6] = 5;
                                        objects[base + 4] = Rand.nextInt(20);
                                        break;
                                    case 12: {
                                        // Tile (col, row) of the collision map sits at row * width
                                        // + col + 2, past the two size bytes.
                                        if ((result[row * width + col + 2] & 255) == 10) {
                                            objects[base + 6] = 7;
                                        } else {
                                            objects[base + 6] = 6;
                                        }

                                        // count the run of tiles 10 and 11 to the right
                                        int x = col + 1;
                                        // The first tile tested is col + 2, and the count includes
                                        // the final failing test. With tiles 10 or 11 at col + 2
                                        // and col + 3 and another tile at col + 4, slot 21 ends at
                                        // 3.
                                        do {
                                            ++x;
                                            objects[base + 21]++;
                                        } while ((result[row * width + x + 2] & 255) == 10
                                                || (result[row * width + x + 2] & 255) == 11);
                                        break;
                                    }
                                    case 14:
                                        objects[base + 13] = 64;
                                        objects[base + 6] = 12;
                                        break;
                                    default:
                                        break;
                                }

                                if ((flags & 64) != 0) {
                                    if (Cheats.debug) {
                                        Cheats.addDebugMessage("it's a pickup! (asks for specific character)");
                                    }

                                    objects[base + 17] = objectData[currentmap][definition + 6] & 255;
                                    // Only a pickup with a nonzero character byte is recorded, and
                                    // a later one replaces an earlier one.
                                    if (objects[base + 17] > 0) {
                                        characterPickup = base;
                                    }

                                    objects[base + 14] = objectData[currentmap][definition + 5] & 255;
                                    if (Cheats.debug) {
                                        Cheats.addDebugMessage("flag: " + objects[base + 14]);
                                    }

                                    int offset = 2 + cell - 1;
                                    for (int i = 0; i < 3; ++i) {
                                        ++offset;
                                    }
                                }

                                objects[base + 2] = toFixed(objectData[currentmap][definition + 0] & 255);
                                objects[base + 3] = toFixed(objectData[currentmap][definition + 1] & 255);
                            }
                            break;
                        }
                        case 192:
                            break;
                        default:
                            if (Cheats.debug) {
                                Cheats.addDebugMessage("got something else ID: " + id + " type: " + (type & 192));
                            }
                            break;
                    }
                }
            }
        } catch (Exception e) {
            if (Cheats.debug) {
                Cheats.addDebugMessage("Exception in generateCollisionMap: " + e);
            }
        }

        if (Cheats.debug) {
            Cheats.addDebugMessage("finished GenerateCollisionMap");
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
                        && fromFixed(shots[shot + 0]) <= mapWidth
                        && fromFixed(shots[shot + 1]) <= mapHeight) {
                    shots[shot + 4]++;
                    // The mask drops bit 0, so state 33 from the off-map branch is read as 32. The
                    // states are: 2 flying, 4 falling after a miss, 8 carrying an enemy upward, 16
                    // holding it on the ground, 32 playing a last animation.
                    switch (shots[shot + 13] & 16777214) {
                        case 2:
                            shotActive = true;
                            // A shot keeps flying until it hits a wall or gets more than slot 14
                            // tiles from the starting x in slot 15.
                            if (!hitsWall(shots, shot, false) && Math.abs(fromFixed(shots[shot + 0] - shots[shot + 15])) <= shots[shot + 14]) {
                                if (shots[shot + 6] == 1 && shots[shot + 4] > SceneRenderer.sprites.getAnimationLength(1)) {
                                    setAnimation(shots, shot, 0);
                                }

                                if (mapType == 6 && checkSpriteOverlap(boss, shots, 0, shot, 1) != 0) {
                                    damageBoss();
                                    shots[shot + 8] = 0;
                                    shots[shot + 9] = 0;
                                    setAnimation(shots, shot, 4);
                                    shots[shot + 13] &= ~2;
                                    shots[shot + 13] |= 32;
                                    Sound.play(7, 1);
                                }

                                for (int e = 0; e < enemyCount; ++e) {
                                    int enemy = e * 21;
                                    if (checkSpriteOverlap(enemies, shots, enemy, shot, 1) != 0
                                            && enemies[enemy + 13] != 2 && enemies[enemy + 13] != 3) {
                                        shots[shot + 8] = 0;
                                        if (enemy != specialEnemy) {
                                            shots[shot + 9] = -jumpVelocity;
                                            shots[shot + 13] |= 8;
                                            setAnimation(shots, shot, 3);
                                            if (enemies[enemy + 14] < 5) {
                                                setAnimation(enemies, enemy, 4);
                                            } else {
                                                setAnimation(enemies, enemy, 5);
                                            }
                                        } else {
                                            setAnimation(enemies, enemy, 5);
                                            setAnimation(shots, shot, 5);
                                            shots[shot + 17] = 71;
                                            shots[shot + 13] |= 16;
                                        }

                                        shots[shot + 0] = enemies[enemy + 0];
                                        shots[shot + 1] = enemies[enemy + 1];
                                        shots[shot + 13] &= ~2;
                                        shots[shot + 16] = enemy;
                                        companion[20] = -1;
                                        if (companionState == 6) {
                                            companionState = 7;
                                            companionTimer = 40;
                                            companionDelay = 20;
                                            SceneRenderer.followData = companion;
                                            SceneRenderer.followOffset = 0;
                                            // With companionDelay at 20, the second argument is
                                            // 1640.
                                            startTrack(17 + companionState, companionDelay * 80 + 40);
                                        }

                                        enemies[enemy + 13] = 2;
                                        if (enemy != specialEnemy) {
                                            // Bit 0 of slot 17 is set when an enemy is released,
                                            // so catching it again scores 200 instead of 100, and
                                            // defeating it scores 400 instead of 200.
                                            if ((enemies[enemy + 17] & 1) != 0) {
                                                addScore(200);
                                                spawnObject(enemies[enemy + 0] + 180, enemies[enemy + 1] - 200, 104);
                                            } else {
                                                addScore(100);
                                                spawnObject(enemies[enemy + 0] + 180, enemies[enemy + 1] - 200, 103);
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
                            shots[shot + 9] = -jumpVelocity;
                            shots[shot + 13] &= ~2;
                            shots[shot + 13] |= 4;
                            setAnimation(shots, shot, 2);
                            break;
                        case 4:
                            if (checkLanding(shots, shot, false) != 0) {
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
                            if (checkLanding(shots, shot, false) != 0) {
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
                                if (enemy == specialEnemy) {
                                    enemies[enemy + 13] = 20;
                                    setAnimation(enemies, enemy, 0);
                                } else {
                                    enemies[enemy + 16] = 4;
                                    enemies[enemy + 17] = 1;
                                    if (enemies[enemy + 14] < 5) {
                                        enemies[enemy + 13] = 1;
                                        setAnimation(enemies, enemy, 1);
                                    } else {
                                        enemies[enemy + 13] = 0;
                                        setAnimation(enemies, enemy, 0);
                                    }
                                }

                                shots[shot + 9] = 0;
                                shots[shot + 13] |= 32;
                                setAnimation(shots, shot, 6);
                                shots[shot + 4] = 0;
                                break;
                            }

                            // When 20 ticks of hold are left, animation 5 starts.
                            if (shots[shot + 17] == 20) {
                                setAnimation(shots, shot, 5);
                            }
                            break;
                        case 32:
                            shotActive = true;
                            if (shots[shot + 4] >= SceneRenderer.sprites.getAnimationLength(shots[shot + 6])) {
                                shots[shot + 13] = 0;
                            }
                            break;
                        default:
                            break;
                    }
                } else if ((shots[shot + 13] & 24) != 0) {
                    if (shots[shot + 16] != specialEnemy) {
                        shots[shot + 13] &= ~24;
                        shots[shot + 13] |= 32;
                        shots[shot + 8] = 0;
                        shots[shot + 9] = 0;
                        Sound.play(7, 1);
                        setAnimation(shots, shot, 4);
                        enemies[shots[shot + 16] + 13] = 3;
                        --enemiesLeft;
                        spawnObject(shots[shot + 0], shots[shot + 1] + toFixed(1), randomDrop());
                        if ((enemies[shots[shot + 16] + 17] & 1) != 0) {
                            addScore(400);
                            spawnObject(enemies[shots[shot + 16] + 0] + 180, enemies[shots[shot + 16] + 1] - 200, 102);
                        } else {
                            addScore(200);
                            spawnObject(enemies[shots[shot + 16] + 0] + 180, enemies[shots[shot + 16] + 1] - 200, 101);
                        }

                        shots[shot + 16] = -1;
                        energy += 75;
                        if (masterMode && energy > 525) {
                            energy = 525;
                        } else if (!masterMode && energy > 300) {
                            energy = 300;
                        }
                    }
                } else if ((shots[shot + 13] & 32) == 0) {
                    shots[shot + 13] = 33;
                    shots[shot + 8] = 0;
                    shots[shot + 9] = 0;
                    setAnimation(shots, shot, 4);
                } else if ((shots[shot + 13] & 32) != 0) {
                    shots[shot + 13] = 0;
                }
            }
        }

        // In master mode set 0, once time runs out, state 9 starts when no shot is flying or
        // finishing, no enemy is held, and defeatedCount is below enemyCount. Holding an enemy
        // delays this only while every enemy is already in state 2 or 3.
        if (masterMode && currentSet == 0 && timeLeft <= 0) {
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

            if (!shotActive && !holdingEnemy && defeatedCount < enemyCount) {
                Game.setState(9);
            }
        }
    }
}
