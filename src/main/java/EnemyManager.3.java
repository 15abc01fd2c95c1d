class EnemyManager {

    /**
     * Flag bits per tile id. Bits 1 and 2 end a downward scan, 4 is tested for ledges and drops, 8
     * marks a deadly tile.
     */
    private static byte[] bitMasks = {0, 7, 3, 3, 3, 15, 3, 3, 7, 7, 15, 15, 15};

    public static int baseSpeed = 28;
    public static int tick = 0;
    public static int[] enemyData;
    public static int[] auxData;
    public static int[] playerData;
    public static int[] effectData;
    public static int[] blockData;
    public static int[] attackFlags;
    public static int[] effectData2;
    public static int worldIndex;
    public static boolean canFire = true;
    public static int lockedIndex = -1;
    public static boolean gameOver = false;
    /**
     * Speed multiplier applied as (v * speedScale) >> 8, so 256 leaves a speed unchanged.
     */
    private static int speedScale = 256;
    public static boolean hardMode = false;
    public static int enemyCount;
    public static int bossPhase;
    private static int finishTimer;
    public static int cameraX;

    public static int gameMode = 2;
    public static int difficulty = 0;
    public static int mapWidth2;
    public static int mapHeight2;

    private static byte[] tileMap;

    /**
     * Moves every enemy one tick. Slots used: 0/1 position, 8/9 velocity, 10/11 previous position,
     * 12 facing, 13 state (0 walk, 1 airborne, 2 skips movement, 3 dead, 4 pre-jump, 20 charge),
     * 14 type (0-4 walkers, 5-7 flyers), 15 jump kind or waypoint index, 16 timer, 17 flags (1
     * charged, 2 chasing), 18 route, 19 turn delay, 20 chase cooldown.
     */
    private static void updateEnemies3() {
        int majorAxis = 0;
        int minorAxis = 0;
        int tmpX = 0;
        int maxSpeed = 0;
        int xTemp = 0;
        // Update enemy position
        for (int elementIndex = 0; elementIndex < enemyCount; ++elementIndex) {
            // An exception in one enemy, such as a tile id past the 13 entries of bitMasks,
            // abandons only the rest of that enemy's update; the loop still continues with the
            // next enemy.
            try {
                // Each enemy owns 21 consecutive ints in effectData, so baseIndex is an element
                // offset, not an enemy number; lockedIndex and the owner stored in a shot's slot
                // 16 are compared against this offset.
                int baseIndex = elementIndex * 21; // enemy elements
                effectData[baseIndex + 4]++;
                // check if enemy is off the map, and kill it
                if (effectData[baseIndex + 13] != 3 && (effectData[baseIndex + 0] < -shiftLeft8(1) || effectData[baseIndex + 1] < -shiftLeft8(1) || effectData[baseIndex + 0] > shiftLeft8(mapWidth2 + 2) || effectData[baseIndex + 1] > shiftLeft8(mapHeight2 + 2))) {
                    if (Debug.enabled) {
                        Debug.log("enemy OFF the map, kill him!");
                    }
                    effectData[baseIndex + 13] = 3;
                    effectData[baseIndex + 0] = 0;
                    effectData[baseIndex + 1] = 0;
                    effectData[baseIndex + 8] = 0;
                    effectData[baseIndex + 9] = 0;
                    effectData[baseIndex + 10] = 0;
                    effectData[baseIndex + 11] = 0;
                    bossPhase--;
                    finishTimer++;
                } else {
                    if (effectData[baseIndex + 13] != 2)
                    {
                        // Previous position is saved before velocity is added; a turning walker
                        // restores it to back out of a wall.
                        effectData[baseIndex + 10] = effectData[baseIndex + 0];
                        effectData[baseIndex + 11] = effectData[baseIndex + 1];
                        effectData[baseIndex + 0] += effectData[baseIndex + 8];
                        effectData[baseIndex + 1] += effectData[baseIndex + 9];
                        int tempSpeed = 0;
                        if ((effectData[baseIndex + 17] & 1) != 0) {
                            tempSpeed = 14;
                        } else {
                            tempSpeed = 0;
                        }
                        switch (effectData[baseIndex + 14]) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                switch (effectData[baseIndex + 13]) {
                                    case 0: // walk state
                                        updateWalker(baseIndex);
                                        break;
                                    case 1: // airborne state
                                        // Gravity adds 80 per tick, capping fall speed at 250;
                                        // positive dy points down.
                                        effectData[baseIndex + 9] += 80;
                                        if (effectData[baseIndex + 9] > 250) {
                                            effectData[baseIndex + 9] = 250;
                                        }
                                        // While slot 16 is positive, collision checks are skipped;
                                        // the jump setup stores 4 or 1 here.
                                        if (effectData[baseIndex + 16] > 0) {
                                            effectData[baseIndex + 16]--;
                                        } else {
                                            if (hasSolidInRange(effectData, baseIndex)) // if the enemy is inside a wall
                                            {
                                                // Undoes this tick's horizontal move and stops
                                                // sideways motion, so the fall continues straight
                                                // down.
                                                effectData[baseIndex + 0] -= effectData[baseIndex + 8];
                                                effectData[baseIndex + 8] = 0;
                                            }
                                            switch (resolveVerticalCollision(effectData, baseIndex, false)) {
                                                case 2:
                                                    effectData[baseIndex + 9] = 0;
                                                    break;
                                                case 4: // the enemy has "grounded"
                                                    effectData[baseIndex + 13] = 0;
                                                    effectData[baseIndex + 19] = 2;
                                                    if ((effectData[baseIndex + 17] & 2) != 0) {
                                                        if (playerData[0] > effectData[baseIndex + 0]) {
                                                            // The easy branch halves the speed and ignores
                                                            // speedScale. With the charged flag: (28 + 14) >> 1
                                                            // = 21 when easy, otherwise 42 * 256 >> 8 = 42.
                                                            effectData[baseIndex + 8] = (!hardMode && difficulty < 3) ? (baseSpeed + tempSpeed) >> 1 : ((baseSpeed + tempSpeed) * speedScale) >> 8;
                                                        } else {
                                                            // The easy branch negates after the shift, so an odd
                                                            // speed gets the same size in both directions: -(29
                                                            // >> 1) is -14, while -29 >> 1 would be -15.
                                                            effectData[baseIndex + 8] = (!hardMode && difficulty < 3) ? -((baseSpeed + tempSpeed) >> 1) : (-((baseSpeed + tempSpeed) * speedScale)) >> 8;
                                                        }
                                                        if (Debug.enabled) {
                                                            Debug.log("chase override AFTER jump!");
                                                        }
                                                    } else {
                                                        effectData[baseIndex + 8] = (((MathUtil.randomInt() & 1) > 0 ? (baseSpeed + tempSpeed) : -(baseSpeed + tempSpeed)) * (speedScale)) >> 8;
                                                        if (!hardMode && difficulty < 3) {
                                                            effectData[baseIndex + 8] >>= 1;
                                                        }
                                                    }
                                                    effectData[baseIndex + 9] = 0;
                                                    effectData[baseIndex + 4] = 0;
                                                    if (gameMode == 6) {
                                                        // Rest after landing is 10..50 ticks in game mode 6,
                                                        // otherwise 40..150.
                                                        effectData[baseIndex + 16] = MathUtil.randomBetween(10, 50);
                                                    } else {
                                                        effectData[baseIndex + 16] = MathUtil.randomBetween(40, 150);
                                                    }

                                                    break;
                                                case 64: // deadly collision
                                                    if (canFire) {

                                                    } else {
                                                        effectData[baseIndex + 13] = 3; // DYING!
                                                        bossPhase--;
                                                        spawnObject(effectData[baseIndex + 0], effectData[baseIndex + 1], randomDelay());
                                                        if ((effectData[enemyData[baseIndex + 16] + 17] & 1) != 0)
                                                        {
                                                            addScore(400);
                                                            spawnObject(effectData[enemyData[baseIndex + 16] + 0] + (45 << 2), effectData[enemyData[baseIndex + 16] + 1] - (50 << 2), 102);
                                                        } else {
                                                            addScore(200);
                                                            spawnObject(effectData[enemyData[baseIndex + 16] + 0] + (45 << 2), effectData[enemyData[baseIndex + 16] + 1] - (50 << 2), 101);
                                                        }
                                                    }
                                                    break;
                                                case 256:
                                                    effectData[baseIndex + 1] = 0;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    case 4:// pre-jump state
                                        effectData[baseIndex + 16]--;
                                        if (effectData[baseIndex + 16] < 0) {
                                            switch (effectData[baseIndex + 15]) {
                                                case 1:
                                                    effectData[baseIndex + 13] = 1;
                                                    // Jump kind 1 drops down: (42 >> 1) * 256 >> 8 = 21
                                                    // when charged, 14 otherwise, positive so downward.
                                                    effectData[baseIndex + 9] = (((baseSpeed + tempSpeed) >> 1) * speedScale) >> 8;
                                                    effectData[baseIndex + 8] = 0;
                                                    effectData[baseIndex + 4] = 0;
                                                    effectData[baseIndex + 16] = 4;
                                                    break;
                                                case 2:
                                                    effectData[baseIndex + 13] = 1;
                                                    effectData[baseIndex + 8] = 0;
                                                    // Jump kind 2 climbs with a fixed upward dy of -380
                                                    // and no sideways motion.
                                                    effectData[baseIndex + 9] = -380;
                                                    effectData[baseIndex + 4] = 0;
                                                    break;
                                                case 3:
                                                case 4:
                                                    effectData[baseIndex + 13] = 1;
                                                    // Kinds 3 and 4 hop right and left; the upward dy is
                                                    // -48 when easy, otherwise -95.
                                                    effectData[baseIndex + 9] = (!hardMode && difficulty < 3) ? -48 : -95;
                                                    effectData[baseIndex + 8] = (effectData[baseIndex + 15] == 3) ? (baseSpeed + tempSpeed) : -(baseSpeed + tempSpeed);
                                                    effectData[baseIndex + 4] = 0;
                                                    effectData[baseIndex + 16] = 1;
                                                    break;
                                                case 5:
                                                    effectData[baseIndex + 13] = 1;
                                                    effectData[baseIndex + 9] = 0;
                                                    effectData[baseIndex + 8] = 0;
                                                    effectData[baseIndex + 4] = 0;
                                                    effectData[baseIndex + 16] = 4;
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
                                switch (effectData[baseIndex + 13]) {
                                    case 0:// walk state
                                        if ((effectData[baseIndex + 17] & 2) == 0) {
                                            // Routes are stored in blockData as 16 (x, y) pairs
                                            // each, so route r starts at r * 32 and waypoint w is
                                            // at r * 32 + w * 2.
                                            majorAxis = effectData[baseIndex + 18] * 16 * 2;// cycle through route
                                            minorAxis = shiftLeft8(blockData[majorAxis + effectData[baseIndex + 15] * 2 + 0]) - effectData[baseIndex + 0];
                                            tmpX = shiftLeft8(blockData[majorAxis + effectData[baseIndex + 15] * 2 + 1]) - effectData[baseIndex + 1];
                                            effectData[baseIndex + 16]--;
                                            // A new waypoint is picked when the timer runs out or
                                            // the enemy is within 2 units on both axes.
                                            if (effectData[baseIndex + 16] <= 0 || (Math.abs(shiftRight8(minorAxis)) < 2 && Math.abs(shiftRight8(tmpX)) < 2)) {
                                                pickWaypoint(baseIndex);
                                            }
                                        } else {
                                            majorAxis = playerData[0] - effectData[baseIndex + 0];
                                            minorAxis = playerData[1] - effectData[baseIndex + 1];
                                            if (Math.abs(majorAxis) > Math.abs(minorAxis)) {
                                                effectData[baseIndex + 8] = ((((baseSpeed + tempSpeed) * ((majorAxis > 0) ? 1 : -1))) * speedScale) >> 8;
                                                if (majorAxis == 0) {
                                                    majorAxis = 1;
                                                }
                                                // Scales the minor axis so the velocity points along
                                                // the line to the player: vy = dy * vx / dx.
                                                // Example: dx 1000, dy 500, vx 28 gives (500 * 256 *
                                                // 28 / 1000) >> 8 = 14.
                                                effectData[baseIndex + 9] = ((minorAxis << 8) * effectData[baseIndex + 8] / majorAxis) >> 8;
                                            } else {
                                                effectData[baseIndex + 9] = ((((baseSpeed + tempSpeed) * ((minorAxis > 0) ? 1 : -1))) * speedScale) >> 8;
                                                // This branch runs when |dx| <= |dy|, so both can be
                                                // zero when the enemy sits on the player; forcing 1
                                                // avoids a division by zero.
                                                if (minorAxis == 0) {
                                                    minorAxis = 1;
                                                }
                                                effectData[baseIndex + 8] = ((majorAxis << 8) * effectData[baseIndex + 9] / minorAxis) >> 8;
                                            }
                                        }
                                        boolean tmpFlag = resolveHorizontalCollision(effectData, baseIndex, false);// check collision based on newly calculated movement
                                        xTemp = resolveVerticalCollision(effectData, baseIndex, true);
                                        if (xTemp == 4 || xTemp == 2 || tmpFlag) {
                                            if (Debug.enabled) {
                                                Debug.log("flyer hit solid!");
                                            }
                                            maxSpeed = effectData[baseIndex + 8];
                                            effectData[baseIndex + 8] *= -1;
                                            effectData[baseIndex + 9] *= -1;
                                            effectData[baseIndex + 16] = 3;// short rest after bouncing off a wall
                                            effectData[baseIndex + 17] &= ~2;// break chase
                                            // Slot 20 is the cooldown counted down in updateAggro;
                                            // while it stays positive a flyer is not put back into
                                            // chase mode.
                                            effectData[baseIndex + 20] = 40;
                                        } else {
                                            if (!hardMode && difficulty < 3) {
                                                effectData[baseIndex + 8] >>= 1;
                                                effectData[baseIndex + 9] >>= 1;
                                            }
                                        }
                                        break;
                                    case 20:// charge and chase the player
                                        if ((effectData[baseIndex + 17] & 1) != 0) // charged, chase the player
                                        {
                                            effectData[baseIndex + 16]--;
                                            majorAxis = playerData[0] - effectData[baseIndex + 0];
                                            minorAxis = playerData[1] - effectData[baseIndex + 1];
                                            if (Math.abs(majorAxis) > Math.abs(minorAxis)) {
                                                // A charged flyer uses baseSpeed + 28, which is 56
                                                // at speedScale 256 before the easy halving.
                                                effectData[baseIndex + 8] = (((baseSpeed + 28) * ((majorAxis > 0) ? 1 : -1)) * (speedScale)) >> 8;
                                                if (majorAxis == 0) {
                                                    majorAxis = 1;
                                                }
                                                effectData[baseIndex + 9] = ((minorAxis << 8) * effectData[baseIndex + 8] / majorAxis) >> 8;
                                            } else {
                                                effectData[baseIndex + 9] = (((baseSpeed + 28) * ((minorAxis > 0) ? 1 : -1)) * (speedScale)) >> 8;
                                                if (minorAxis == 0) {
                                                    minorAxis = 1;
                                                }
                                                effectData[baseIndex + 8] = ((majorAxis << 8) * effectData[baseIndex + 9] / minorAxis) >> 8;
                                            }
                                            if (baseIndex == lockedIndex) {
                                                // the locked enemy chases a little slower
                                                effectData[baseIndex + 8] = (effectData[baseIndex + 8] << 1) / 3;
                                                effectData[baseIndex + 9] = (effectData[baseIndex + 9] << 1) / 3;
                                            }

                                            if (effectData[baseIndex + 16] <= 0) {
                                                effectData[baseIndex + 17] &= ~1;// end the charge
                                                effectData[baseIndex + 8] = 0;
                                                effectData[baseIndex + 9] = 0;
                                                effectData[baseIndex + 16] = effectData[baseIndex + 16] = 20; // force additional rest
                                            }
                                        } else // building up the charge
                                        {
                                            effectData[baseIndex + 16]--;
                                            if (effectData[baseIndex + 16] <= 0) {
                                                effectData[baseIndex + 17] |= 1;
                                                // Charge lasts 40 ticks; when it ends the enemy
                                                // stops and rests another 20.
                                                effectData[baseIndex + 16] = effectData[baseIndex + 16] = 40;// 40 ticks of charge
                                            }
                                        }
                                        if (!hardMode && difficulty < 3) {
                                            effectData[baseIndex + 8] >>= 1;
                                            effectData[baseIndex + 9] >>= 1;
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
                        if (effectData[baseIndex + 8] < 0) {
                            effectData[baseIndex + 12] = -1;
                        } else {
                            effectData[baseIndex + 12] = 1;
                        }
                    }
                    // cleanup enemies who have exited the screen
                    if (effectData[baseIndex + 13] != 3) {
                        if (gameMode == 1) {
                            if ((effectData[baseIndex + 0] < cameraX)) {
                                // cancel the projectile this enemy owns
                                if (effectData[baseIndex + 13] == 2) {
                                    clearShotOf(baseIndex);
                                }
                                effectData[baseIndex + 13] = 3;
                                bossPhase--;
                                finishTimer++;
                            }
                        } else if (gameMode == 2) {
                            if (effectData[baseIndex + 1] > cameraX) {
                                // cancel the projectile this enemy owns
                                if (effectData[baseIndex + 13] == 2) {
                                    clearShotOf(baseIndex);
                                }
                                effectData[baseIndex + 13] = 3;
                                bossPhase--;
                                finishTimer++;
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
            if (enemyData[baseIndex2 + 13] != 0 && (enemyData[baseIndex2 + 13] & (8 | 16)) != 0 && enemyData[baseIndex2 + 16] == owner) {
                enemyData[baseIndex2 + 13] = 0;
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
        int majorAxis = (effectData[baseIndex + 18] * 16) * 2;
        // Waypoint index is drawn from 0 up to one less than the waypoint count for this route in
        // attackFlags.
        effectData[baseIndex + 15] = MathUtil.randomUpTo(attackFlags[effectData[baseIndex + 18]] - 1); // cycle through route
        effectData[baseIndex + 16] = MathUtil.randomBetween(20, 100);
        if ((effectData[baseIndex + 17] & 1) != 0) {
            tempSpeed = 14;
        }
        int minorAxis = shiftLeft8(blockData[majorAxis + effectData[baseIndex + 15] * 2 + 0]) - effectData[baseIndex + 0];
        int tmpX = shiftLeft8(blockData[majorAxis + effectData[baseIndex + 15] * 2 + 1]) - effectData[baseIndex + 1];
        if (Math.abs(minorAxis) > Math.abs(tmpX)) {
            effectData[baseIndex + 8] = (((baseSpeed + tempSpeed) * ((minorAxis > 0) ? 1 : -1)) * (speedScale)) >> 8;
            if (minorAxis == 0) {
                minorAxis = 1;
            }
            effectData[baseIndex + 9] = ((tmpX << 8) * effectData[baseIndex + 8] / minorAxis) >> 8;
        } else {
            effectData[baseIndex + 9] = (((baseSpeed + tempSpeed) * ((tmpX > 0) ? 1 : -1)) * (speedScale)) >> 8;
            if (tmpX == 0) {
                tmpX = 1;
            }
            effectData[baseIndex + 8] = ((minorAxis << 8) * effectData[baseIndex + 9] / tmpX) >> 8;
        }
        // shorter rest while charged
        if ((effectData[baseIndex + 17] & 1) != 0) {
            // Charged enemies rest two thirds as long: a 20..100 tick timer becomes 13..66.
            effectData[baseIndex + 16] = (effectData[baseIndex + 16] << 1) / 3;
        }
        if (!hardMode && difficulty < 3) {
            effectData[baseIndex + 8] >>= 1;
            effectData[baseIndex + 9] >>= 1;
        }
    }

    private static void updateWalker(int index) {
        // Slot 19 is a turn delay: after turning it is 5, so a walker reverses at most once every
        // 5 ticks.
        effectData[index + 19]--;
        boolean hitWall = resolveHorizontalCollision(effectData, index, false); // controls horizontal movement
        int xTemp = getTileCollisionFlags(effectData, index);
        int tmpX = 0;
        int tmpY = 0;
        if (!hitWall && (xTemp & 0xC0) == 0) {
            if (effectData[index + 16] > 0) {
                effectData[index + 16]--;
            } else {
                if (((effectData[index + 17] & 2) == 0 && MathUtil.randomInt() > 0) || ((effectData[index + 17] & 2) != 0 && (playerData[1] > effectData[index + 1]))) {
                    tmpY = gridValueAt(effectData[index + 0], effectData[index + 1], 0, 0);
                    tmpX = gridValueAt(effectData[index + 0], effectData[index + 1], 0, 1);
                    // Tile ids from tileMap index bitMasks and must stay in 0..12. The drop is
                    // tried only when neither tile directly below has bit 4.
                    if (tmpY >= 0 && tmpX >= 0 && (bitMasks[tileMap[tmpY]] & 4) == 0 && (bitMasks[tileMap[tmpX]] & 4) == 0)
                    {
                        boolean deadly2 = false;
                        int jj = 1;
                        // Scans downward row by row until a tile with bit 1 or 2, or the grid
                        // edge; any tile with bit 8 on the way blocks the drop.
                        do {
                            tmpY = gridValueAt(effectData[index + 0], effectData[index + 1], 0, jj);
                            if (tmpY != -1 && (bitMasks[tileMap[tmpY]] & 8) != 0) { // the tile is deadly
                                deadly2 = true;
                                if (Debug.enabled) {
                                    Debug.log("jump blocked, deadly tile below!");
                                }
                            }
                            jj++;
                        } while (tmpY >= 0 && ((bitMasks[tileMap[tmpY]] & 3) == 0));
                        if (deadly2 == false) {
                            effectData[index + 13] = 4;
                            effectData[index + 9] = 0;//set the jump dy
                            if (effectData[index + 8] != 0) {
                                // Reduces dx to its sign so the walker hardly moves during the
                                // pre-jump pause; zero is left as is to avoid dividing by zero.
                                effectData[index + 8] /= Math.abs(effectData[index + 8]);
                            }
                            effectData[index + 4] = 0;
                            effectData[index + 16] = 6;// use this as a decision timer
                            effectData[index + 15] = 1;
                        }
                    }
                } else {
                    // Looks up to five rows above for a tile with bit 1 that has two rows clear of
                    // bits 4 and 8 above it; a 4 or 8 tile first, or the grid edge, ends the
                    // search. Setting i to -60 leaves the loop.
                    for (int i = -1; i > -6; i--) {
                        tmpY = gridValueAt(effectData[index + 0], effectData[index + 1], 0, i);
                        tmpX = gridValueAt(effectData[index + 0], effectData[index + 1], 0, i - 1);
                        int tmpY2 = gridValueAt(effectData[index + 0], effectData[index + 1], 0, i - 2);
                        if (tmpY != -1 && tmpX != -1 && tmpY2 != -1) {
                            if ((bitMasks[tileMap[tmpY]] & 0xC) != 0) {
                                i = -60;
                            } else if ((bitMasks[tileMap[tmpY]] & 1) != 0 && (bitMasks[tileMap[tmpX]] & 0xC) == 0 && (bitMasks[tileMap[tmpY2]] & 0xC) == 0) {
                                effectData[index + 13] = 4;
                                effectData[index + 9] = 0;//set the jump dy
                                effectData[index + 8] /= Math.abs(effectData[index + 8]);
                                effectData[index + 4] = 0;
                                effectData[index + 16] = 6;// use this as a decision timer
                                effectData[index + 15] = 2;
                                i = -60;
                            }
                        } else {
                            i = -60;
                        }
                    }
                }
                if (effectData[index + 13] != 4) // (if not already jumping) have the enemy check for a ledge
                {
                    if (effectData[index + 8] > 0) {
                        // Ledge check two columns ahead in the walking direction, one and three
                        // rows up.
                        tmpY = gridValueAt(effectData[index + 0], effectData[index + 1], 2, -1);
                        tmpX = gridValueAt(effectData[index + 0], effectData[index + 1], 2, -3);
                    } else {
                        tmpY = gridValueAt(effectData[index + 0], effectData[index + 1], -2, -1);
                        tmpX = gridValueAt(effectData[index + 0], effectData[index + 1], -2, -3);
                    }
                    if (tmpY == -1 || tmpX == -1) {
                        return;
                    }
                    if ((bitMasks[tileMap[tmpY]] & 4) != 0 && (bitMasks[tileMap[tmpY]] & 8) == 0 && (bitMasks[tileMap[tmpX]] & 4) == 0) // 8 == deadly tile
                    {
                        effectData[index + 13] = 1;
                        effectData[index + 9] = -285;
                        effectData[index + 8] = effectData[index + 8] > 0 ? 74 : -74;
                        // Ledge hop speed is 74 * 3 / 2 = 111; the easy halving gives 55 to the
                        // right and -56 to the left, and dy -285 becomes -143, since >> rounds
                        // negative values down.
                        effectData[index + 8] = effectData[index + 8] * 3 / 2;
                        effectData[index + 4] = 0;
                        effectData[index + 16] = 4;// after the jump the enemy gets a delay before resuming regular walking
                        if (!hardMode && difficulty < 3) {
                            effectData[index + 8] >>= 1;
                            effectData[index + 9] >>= 1;
                        }
                    }
                }
            }
        } else if (hitWall) {
            if (effectData[index + 19] <= 0) { // enemies have their own little turn direction delay
                // Restores the position from before this tick's move, then reverses.
                effectData[index + 0] = effectData[index + 10];
                effectData[index + 1] = effectData[index + 11];
                effectData[index + 8] = -effectData[index + 8];
                effectData[index + 4] = 0;
                effectData[index + 19] = 5;
            }
        } else if (effectData[index + 19] <= 0) { // enemies have their own little turn direction delay
            // Here flags 64 or 128 are set. The hop is tried only without 64: a wanderer passes
            // when the low byte of randomInt is above 200, 55 of 256 values, and a chaser passes
            // when the player is lower.
            if ((xTemp & 64) == 0 && (((effectData[index + 17] & 2) == 0 && ((MathUtil.randomInt()) & 0xFF) > 200) || ((effectData[index + 17] & 2) != 0 && (playerData[1] > effectData[index + 1]))))
            {
                int xx = 1;
                boolean deadly = false;
                do {
                    // The sideways offset grows with depth: 1 for rows 1-2, 2 for rows 3-5, and so
                    // on, tracing an arc ahead.
                    tmpX = 1 + xx / 3;
                    if (effectData[index + 8] < 0) {
                        tmpX = -tmpX;
                    }
                    tmpY = gridValueAt(effectData[index + 0], effectData[index + 1], tmpX, xx);
                    if (tmpY != -1) {
                        if ((bitMasks[tileMap[tmpY]] & 8) != 0) { // the tile is deadly
                            deadly = true;
                            if (Debug.enabled) {
                                Debug.log("jump blocked, deadly tile below!");
                            }
                        }
                    } else {
                        deadly = false;
                    }
                    xx++;
                } while (tmpY >= 0 && ((bitMasks[tileMap[tmpY]] & 3) == 0));
                if (deadly == false) {
                    effectData[index + 13] = 4;
                    if (effectData[index + 8] > 0) {
                        effectData[index + 15] = 3;
                    } else {
                        effectData[index + 15] = 4;
                    }
                    effectData[index + 9] = 0;//set the jump dy
                    if (effectData[index + 8] != 0) {
                        effectData[index + 8] /= Math.abs(effectData[index + 8]);
                    }
                    effectData[index + 4] = 0;
                    effectData[index + 16] = 6;// use this as a decision timer
                } else {
                    effectData[index + 0] = effectData[index + 10];
                    effectData[index + 1] = effectData[index + 11];
                    effectData[index + 8] = -effectData[index + 8];
                    effectData[index + 4] = 0;
                    effectData[index + 19] = 5;
                }
            } else {
                effectData[index + 0] = effectData[index + 10];
                effectData[index + 1] = effectData[index + 11];
                effectData[index + 8] = -effectData[index + 8];
                effectData[index + 4] = 0;
                effectData[index + 19] = 5;
            }
        } else if ((xTemp & 64) != 0) { // deadly tile
            effectData[index + 13] = 3;
            bossPhase--;
            spawnObject(effectData[index + 0], effectData[index + 1], randomDelay());
            if ((effectData[enemyData[index + 16] + 17] & 1) != 0)
            {
                addScore(400);
                spawnObject(effectData[enemyData[index + 16] + 0] + (45 << 2), effectData[enemyData[index + 16] + 1] - (50 << 2), 102);
            } else {
                addScore(200);
                spawnObject(effectData[enemyData[index + 16] + 0] + (45 << 2), effectData[enemyData[index + 16] + 1] - (50 << 2), 101);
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
                tmpX = Math.abs(effectData[elementIndex + 0] - playerData[0]) + Math.abs(effectData[elementIndex + 1] - playerData[1]);
                tmpX >>= 1;
                effectData[elementIndex + 20]--;
                if (shiftRight8(tmpX) < 8) {
                    {
                        // Only flyers whose cooldown in slot 20 is still running keep their chase
                        // without a refresh; walkers get the flag and a 30-tick cooldown every
                        // time they are in range.
                        if (effectData[elementIndex + 14] >= 5 && effectData[elementIndex + 20] > 0) // already chasing
                        {
                            // no retrigger, let the enemy continue chasing for a while
                        } else {
                            effectData[elementIndex + 17] |= 2;
                            effectData[elementIndex + 20] = 30;
                        }
                    }
                } else {
                    // Leaving the range drops the chase at once, whatever remains of the cooldown.
                    effectData[elementIndex + 17] &= ~2;
                }
                if ((effectData[elementIndex + 17] & 2) != 0 && effectData[elementIndex + 14] >= 5) // force flyers that have been led away to go back
                {
                    tmpX = (effectData[elementIndex + 18] * 16) * 2;
                    int chaseDelay = Math.abs(shiftLeft8((mapWidth2
                            + mapHeight2))) >> 1;
                    int distX = Math.abs(shiftLeft8(blockData[tmpX + effectData[elementIndex + 15] * 2 + 0]) - effectData[elementIndex + 0]);
                    int distY = Math.abs(shiftLeft8(blockData[tmpX + effectData[elementIndex + 15] * 2 + 1]) - effectData[elementIndex + 1]);
                    // Operator precedence makes this (distX + distY) >> 1. chaseDelay becomes the
                    // smaller of half the map size and half the distance to the current waypoint.
                    if (chaseDelay > distX + distY >> 1) {
                        chaseDelay = distX + distY >> 1;
                    }
                    if (shiftRight8(chaseDelay) > 8) {
                        effectData[elementIndex + 17] &= ~2;
                        effectData[elementIndex + 20] = 40;
                        // A timer of 1 expires on the next walk tick, which calls pickWaypoint and
                        // chooses a fresh waypoint instead of the old one.
                        effectData[elementIndex + 16] = 1; // if regained control, dont go straight for existing route
                    }
                }
            } else {
                return;
            }
            enemyIndex++;
        }
    }}
