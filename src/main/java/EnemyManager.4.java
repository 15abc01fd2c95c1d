class EnemyManager {

    public static int baseSpeed = 28;
    public static int tick = 0;

    public static int[] enemyData;
    public static int[] bossData;
    private static int cameraTimer = 0;
    public static int[] playerData;
    public static int[] effectData;
    public static int[] attackData;
    public static int[] spawnData;
    public static int[] effectData2;
    public static int[] blockData;
    public static int worldIndex;
    public static int startX = 5;
    public static int startY = 3;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int[] stateFlags;

    public static int phase = -1;
    private static int cooldownA = 0;
    private static int exitTimer = 0;
    public static int enemyKills = 0;
    public static boolean enabled = true;
    public static int flashTimer = 0;
    public static int lockedIndex = -1;
    public static int activeIndex = -1;
    public static int bossIndex = -1;
    private static int activeCount = 0;
    public static boolean paused = false;
    private static long deathTime = 0L;
    public static int energy;
    private static boolean gameOverFlag = false;
    public static boolean hardMode = false;
    public static int mode = 2;
    public static int enemyCount;
    public static int bossPhase;
    public static int objectCount;
    public static int cameraX;
    public static int gameMode = 2;
    public static int checkpointKey;
    public static int mapWidth2;
    public static int mapHeight2;
    public static int levelIndex;
    public static boolean cheatFlag = false;
    public static boolean bossActive2 = false;
    private static byte[] flagBuffer;
    private static byte[] solidMapHigh;

    private static void updateSprites() {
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
            // when RandomUtil.random(1) returns 0, so it can run slower.
            switch(blockData[base + 16]) {
            case 9: // '\t'
                if(RandomUtil.random(1) == 0) {
                    blockData[base + 4]++;
                }
                break;

            default:
                blockData[base + 4]++;
                break;
            }
            // Types 5 and up, except 14, run the state machines below; type 14 and types under 5
            // use the state machine in the else branch, timed by the doorSprites animation
            // lengths.
            if(blockData[base + 16] >= 5 && blockData[base + 16] != 14) {
                switch(blockData[base + 16]) {
                case 10: // '\n'
                    switch(blockData[base + 13]) {
                    case 0: // '\0'
                        // Field 20 is a countdown to the next cycle; state 3 reloads it with a
                        // value from 0 to 30.
                        if(--blockData[base + 20] <= 0) {
                            blockData[base + 13] = 1;
                            setSpriteState(blockData, base, 1);
                        }
                        break;

                    case 1: // '\001'
                        if(blockData[base + 4] >= Renderer.maSprite.getAnimLength(1)) {
                            blockData[base + 13] = 2;
                            setSpriteState(blockData, base, 2);
                            blockData[base + 9] = 128;
                            break;
                        }
                        break;

                    case 2: // '\002'
                        blockData[base + 10] = blockData[base + 0];
                        blockData[base + 11] = blockData[base + 1];
                        blockData[base + 0] += blockData[base + 8];
                        blockData[base + 1] += blockData[base + 9];
                        // The collision test runs with y shifted by shiftLeft8(2), and y is
                        // restored whatever the result, so the probe only changes the state and
                        // the y speed.
                        int savedY = blockData[base + 1];
                        blockData[base + 1] += shiftLeft8(2);
                        if(resolveVerticalCollision(blockData, base, false) != 0) {
                            blockData[base + 13] = 3;
                            setSpriteState(blockData, base, 3);
                            blockData[base + 9] = 0;
                        }
                        blockData[base + 1] = savedY;
                        break;

                    case 3: // '\003'
                        if(blockData[base + 4] >= Renderer.maSprite.getAnimLength(3)) {
                            // Fields 18 and 19 hold the position the record returns to before the
                            // cycle starts again.
                            blockData[base + 0] = blockData[base + 18];
                            blockData[base + 1] = blockData[base + 19];
                            blockData[base + 20] = RandomUtil.randomRange(0, 30);
                            blockData[base + 13] = 0;
                            setSpriteState(blockData, base, 0);
                        }
                        break;
                    }
                    break;

                default:
                    switch(blockData[base + 16]) {
                    case 5: // '\005'
                    case 6: // '\006'
                    case 7: // '\007'
                    case 8: // '\b'
                        switch(blockData[base + 13]) {
                        case 0: // '\0'
                            if(checkSpriteOverlap(blockData, playerData, base, 0, 4) != 0) {
                                handleEvent(blockData[base + 16]);
                                blockData[base + 13] = 1;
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
                        if(blockData[base + 16] == 100 && gameMode == 3) {
                            switch(blockData[base + 13]) {
                            case 0: // '\0'
                                // Launch waits until the boss record has finished animation 2.
                                if(bossData[16] == 2 && bossData[17] >= Renderer.cgSprites.getAnimLength(2)) {
                                    blockData[base + 9] = baseSpeed;
                                    // With baseSpeed 28 the record starts at y speed 28 and x
                                    // speed -(28 >> 2) = -7.
                                    blockData[base + 8] = -(baseSpeed >> 2);
                                    blockData[base + 13] = 1;
                                    blockData[base + 4] = 0;
                                    blockData[base + 6] = 3;
                                }
                                break;

                            case 1: // '\001'
                                // This is the same gravity as the player: 80 per tick, capped at
                                // 250.
                                blockData[base + 9] += 80;
                                if(blockData[base + 9] > 250) {
                                    blockData[base + 9] = 250;
                                }
                                blockData[base + 10] = blockData[base + 0];
                                blockData[base + 11] = blockData[base + 1];
                                blockData[base + 0] += blockData[base + 8];
                                blockData[base + 1] += blockData[base + 9];
                                switch(resolveVerticalCollision(blockData, base, true)) {
                                default:
                                    break;

                                // A result of 256 puts y back to 0 and leaves the record falling.
                                case 256: 
                                    blockData[base + 1] = 0;
                                    break;

                                case 4: // '\004'
                                case 64: // '@'
                                    blockData[base + 13] = 2;
                                    blockData[base + 8] = 0;
                                    blockData[base + 9] = RandomUtil.randomRange(10, 30);
                                    blockData[base + 4] = 0;
                                    blockData[base + 6] = 5;
                                    exitTimer = 50;
                                    playSound(1 + worldIndex, 90);
                                    break;
                                }
                                break;

                            case 2: // '\002'
                                blockData[base + 9]--;
                                int zero = 0;
                                int animLength = Renderer.rsSprites[zero].getAnimLength(blockData[base + 6]);
                                if(blockData[base + 9] <= zero && blockData[base + 4] > animLength) {
                                    // Each new cycle gives camera focus back to the player.
                                    Renderer.mapPositions = playerData;
                                    Renderer.focusIndex = zero;
                                    blockData[base + 4] = zero;
                                    blockData[base + 9] = RandomUtil.randomRange(10, 30);
                                    // Two separate draws: animation 5 when the first is above 0,
                                    // otherwise 6 or 4 by the second.
                                    blockData[base + 6] = RandomUtil.randomInt() <= zero ? RandomUtil.randomInt() <= zero ? 6 : 4 : 5;
                                }
                                if(blockData[base + 4] > animLength) {
                                    blockData[base + 4] = zero;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
            } else {
                switch(blockData[base + 13]) {
                case 0: // '\0'
                    // With no key in field 17, and for any record but type 14, the player only has
                    // to touch it to open it.
                    if(blockData[base + 17] <= 0 && blockData[base + 16] != 14) {
                        if(checkSpriteOverlap(blockData, playerData, base, 0, -1) != 0) {
                            blockData[base + 13] = 2;
                            setSpriteState(blockData, base, 1);
                        }
                        break;
                    }
                    if(checkSpriteOverlap(blockData, playerData, base, 0, -1) != 0) {
                        if(gameMode == 7) {
                            // In gameMode 7 the record opens when playerData[18] is one less than
                            // field 17; otherwise field 15 is set to 7 + field 17, so field 17 = 3
                            // needs playerData[18] = 2 and else gives field 15 = 10. Keys under 5
                            // open anyway.
                            if(playerData[18] != blockData[base + 17] - 1) {
                                if(blockData[base + 17] < 5) {
                                    blockData[base + 13] = 2;
                                    setSpriteState(blockData, base, 1);
                                }
                                blockData[base + 15] = 8 + blockData[base + 17] - 1;
                            } else {
                                blockData[base + 13] = 2;
                                setSpriteState(blockData, base, 1);
                            }
                        } else if(bossActive2) {
                            blockData[base + 13] = 2;
                            setSpriteState(blockData, base, 1);
                            blockData[base + 15] = 6;
                        } else {
                            blockData[base + 15] = 6;
                        }
                    } else {
                        blockData[base + 15] = 0;
                    }
                    break;

                case 2: // '\002'
                    if(blockData[base + 4] >= Renderer.doorSprites[0].getAnimLength(1)) {
                        blockData[base + 13] = 4;
                        setSpriteState(blockData, base, 2);
                    }
                    break;

                case 4: // '\004'
                    // State 4 stays open until the player no longer overlaps; plain records close
                    // with animation 3, keyed ones with animation 5.
                    if(blockData[base + 17] <= 0 && blockData[base + 16] != 14) {
                        if(checkSpriteOverlap(blockData, playerData, base, 0, -1) == 0) {
                            blockData[base + 13] = 16;
                            setSpriteState(blockData, base, 3);
                            blockData[base + 15] = 0;
                        }
                    } else {
                        if(checkSpriteOverlap(blockData, playerData, base, 0, -1) == 0) {
                            blockData[base + 13] = 16;
                            setSpriteState(blockData, base, 5);
                            blockData[base + 15] = 0;
                        }
                    }
                    break;

                case 16: // '\020'
                    if(blockData[base + 4] >= Renderer.doorSprites[0].getAnimLength(1)) {
                        blockData[base + 13] = 0;
                        setSpriteState(blockData, base, 0);
                    }
                    break;

                case 64: // '@'
                    // State 64 only moves on while activeCount is 0, and cameraTimer is one shared
                    // static, also set by item type 53.
                    if(activeCount == 0) {
                        cameraTimer--;
                        // While animation 12 plays, the camera follows this record; after the
                        // timer runs out it switches to animation 13 and the timer restarts at 50.
                        if(blockData[base + 6] == 12) {
                            Renderer.mapPositions = blockData;
                            Renderer.focusIndex = base;
                            if(cameraTimer <= 0) {
                                setSpriteState(blockData, base, 13);
                                cameraTimer = 50;
                            }
                        } else if(blockData[base + 4] >= Renderer.doorSprites[0].getAnimLength(13) && cameraTimer <= 0) {
                            blockData[base + 13] = 0;
                            setSpriteState(blockData, base, 0);
                            Renderer.mapPositions = playerData;
                            Renderer.focusIndex = 0;
                        }
                    }
                    if(checkSpriteOverlap(blockData, playerData, base, 0, -1) != 0) {
                        blockData[base + 15] = 7;
                    } else {
                        blockData[base + 15] = 0;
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
            return solidMapHigh[levelIndex * 8 + (index - 192 >> 3)] & 1 << (index & 7);
        }
    }

    // *************
    //  Player update
    // *************

    private static void updatePlayer() {
        int tileIndex = 0;
        int spare = 0;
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
            int newX = playerData[0] = playerData[10] = shiftLeft8(startX);
            int newY = playerData[1] = playerData[11] = shiftLeft8(startY);
            setPlayerState(2);
        }
        
        try {
            switch(playerData[13]) {
            case 0: // '\0'
                updateStanding(tileIndex);
                break;

            case 1: // '\001'
                updateMoving(tileIndex);
                break;

            case 2: // '\002'
                setPlayerState(4);
                break;

            case 3: // '\003'
                if((GameCanvas.keyStates & 1) != 0) {
                    // A sideways probe of 128: the speed is only set if that spot has no solid,
                    // and x is restored either way.
                    playerData[0] -= 128;
                    if(!hasSolidInRange(playerData, 0)) {
                    	playerData[8] = -128;
                    }
                    playerData[0] += 128;
                    playerData[12] = -1;
                } else if((GameCanvas.keyStates & 2) != 0) {
                    playerData[0] += 128;
                    if(!hasSolidInRange(playerData, 0)) {
                    	playerData[8] = 128;
                    }
                    playerData[0] -= 128;
                    playerData[12] = 1;
                } else if((GameCanvas.keyStates & 0x10) != 0) {
                    performAction();
                    // Clearing bit 0x10 means a held action key fires only once.
                    GameCanvas.keyStates &= 0xffffffef;
                } else if(playerData[15] == 1) {
                    playerData[16] = 0;
                    playerData[15] = 0;
                }
                playerData[9] += 80;
                if(playerData[6] == 3 && playerData[4] > Renderer.charSprite.getAnimLength(3)) {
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
                if((GameCanvas.keyStates & 1) != 0) {
                    playerData[0] -= 128;
                    if(!hasSolidInRange(playerData, 0)) {
                    	playerData[8] = -128;
                    }
                    playerData[0] += 128;
                    playerData[12] = -1;
                } else if((GameCanvas.keyStates & 2) != 0) {
                    playerData[0] += 128;
                    if(!hasSolidInRange(playerData, 0)) {
                    	playerData[8] = 128;
                    }
                    playerData[0] -= 128;
                    playerData[12] = 1;
                } else if((GameCanvas.keyStates & 0x10) != 0) {
                    performAction();
                    GameCanvas.keyStates &= 0xffffffef;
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
                if(playerData[6] == 9 && playerData[4] >= Renderer.charSprite.getAnimLength(9)) {
                    setSpriteState(playerData, 0, 6);
                    deathTime = System.currentTimeMillis();
                } else if(playerData[6] == 6) {
                    long delay = 2000;
                    if(gameMode == 6 && playerData[17] == 0) {
                        delay = 3000;
                    }
                    if(System.currentTimeMillis() - deathTime >= (long)delay) {
                        handleDeath();
                        // Returning skips the movement and collision of this tick.
                        return;
                    }
                }
                break;

            case 6: // '\006'
                break;

            default:
                setPlayerState(0);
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
		            if(checkSpriteOverlap(playerData, enemyData, 0, playerData[20] * 18, 1) == 1) {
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
                        setPlayerState(4);
                    }
                } else if((hitFlags & 0x40) != 0) {
                    // Neither cheatFlag nor a running playerData[22] timer lets this tile kill.
                    if(!cheatFlag && playerData[22] <= 0) {
                        setPlayerState(5);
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
                    setPlayerState(0);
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
                            setPlayerState(5);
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
                    int limit = enemyData[playerData[20] * 18 + 10];
                    int posX = enemyData[playerData[20] * 18 + 0];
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
                    enemyData[playerData[20] * 18 + 13] = 33;
                    enemyData[playerData[20] * 18 + 8] = 0;
                    enemyData[playerData[20] * 18 + 9] = 0;
                    setSpriteState(enemyData, playerData[20] * 18, 4);
                    playerData[20] = -1;
                }
            }
            if(playerData[9] > 0 && (playerData[13] == 1 || playerData[13] == 3 || playerData[13] == 4 || pushed) && resolveHorizontalCollision(playerData, 0, true)) {
                playerData[8] = 0;
                if(playerData[13] == 1) {
                    setPlayerState(0);
                }
            }
            if(playerData[13] != 5 && playerData[13] != 6) {
                updateInteractions();
	            if(playerData[20] >= 0) {
		            if(checkSpriteOverlap(playerData, enemyData, 0, playerData[20] * 18, 1) != 1) {
		                playerData[20] = -1;
		            }
	            }

                int enemyOffset;
                for(int enemyIndex = 0; enemyIndex < 10; enemyIndex++) {
                    enemyOffset = enemyIndex * 18;
                    hitFlags = checkSpriteOverlap(playerData, enemyData, 0, enemyOffset, 1);
                    // Bits 0x18 mark an enemy that can be taken; they are cleared and 0x20 set, so
                    // it counts only once.
                    if(hitFlags != 0 && (enemyData[enemyOffset + 13] & 0x18) != 0) {
                        if(enemyData[enemyOffset + 16] != lockedIndex) {
                            enemyData[enemyOffset + 13] &= 0xffffffe7;
                            enemyData[enemyOffset + 13] |= 0x20;
                            if(phase == 7) {
                                phase = 8;
                                enemyCount = 2;
                                cooldownA = 40;
                                exitTimer = 40;
                                // With exitTimer 40 the sound gets 40 * 80 + 40 = 3240.
                                playSound(17 + phase, exitTimer * 80 + 40);
                            }
                            enemyData[enemyOffset + 8] = 0;
                            enemyData[enemyOffset + 9] = 0;
                            GameCanvas.playEffect(7, 1);
                            setSpriteState(enemyData, enemyOffset, 4);
                            // Field 16 of the enemy is an offset into effectData; it is set to -1
                            // once used.
                            effectData[enemyData[enemyOffset + 16] + 13] = 3;
                            bossPhase--;
                            spawnObject(enemyData[enemyOffset + 0], enemyData[enemyOffset + 1], randomDelay());
                            if((effectData[enemyData[enemyOffset + 16] + 17] & 1) != 0) {
                                addScore(400);
                                spawnObject(effectData[enemyData[enemyOffset + 16] + 0] + 180, effectData[enemyData[enemyOffset + 16] + 1] - 200, 102);
                            } else {
                                addScore(200);
                                spawnObject(effectData[enemyData[enemyOffset + 16] + 0] + 180, effectData[enemyData[enemyOffset + 16] + 1] - 200, 101);
                            }
                            enemyData[enemyOffset + 16] = -1;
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
                        setPlayerState(0);
                    }
                }

                // 20 item records of 17 ints; types under 50 only score, and types under 10 also
                // set the checkpoint or, in gameMode 8, start phase 10.
                for(int itemIndex = 0; itemIndex < 20; itemIndex++) {
                    int itemOffset = itemIndex * 17;
                    if(checkSpriteOverlap(playerData, effectData2, 0, itemOffset, 3) != 0) {
                        GameCanvas.playEffect(6, 1);
                        effectData2[itemOffset + 13] = 3;
                        effectData2[itemOffset + 15] = RandomUtil.randomRange(20, 40);
                        effectData2[itemOffset + 9] = RandomUtil.randomRange(baseSpeed, 128);
                        if(effectData2[itemOffset + 14] < 50) {
                            addScore(effectData2[itemOffset + 16]);
                            enemyKills = 0;
                            if(effectData2[itemOffset + 14] < 10) {
                                if(gameMode == 8) {
                                    Renderer.mapPositions = playerData;
                                    Renderer.focusIndex = 0;
                                    cooldownA = 40;
                                    exitTimer = 40;
                                    phase = 10;
                                    playSound(17 + phase, exitTimer * 80);
                                } else {
                                    SaveData.setFlag(checkpointKey, levelIndex);
                                }
                            }
                        } else {
                            switch(effectData2[itemOffset + 14]) {
                            case 50: // '2'
                                effectData2[itemOffset + 16] = 2500;
                                addScore(effectData2[itemOffset + 16]);
                                resetEnemyStates();
                                break;

                            case 51: // '3'
                                effectData2[itemOffset + 13] = 0;
                                // Item 51 ends the game if the boss record is in state 32, or in
                                // hardMode with mode 1.
                                if(blockData[bossIndex + 13] == 32 || hardMode && mode == 1) {
                                    gameOverFlag = true;
                                } else {
                                    addScore(5000);
                                    spawnObject(playerData[0], playerData[1], 100);
                                }
                                break;

                            case 52: // '4'
                                effectData2[itemOffset + 16] = 5000;
                                addScore(effectData2[itemOffset + 16]);
                                break;

                            case 53: // '5'
                                effectData2[itemOffset + 16] = 5000;
                                addScore(effectData2[itemOffset + 16]);
                                Renderer.mapPositions = blockData;
                                Renderer.focusIndex = activeIndex;
                                playSound(48, 50);
                                cameraTimer = 50;
                                bossActive2 = true;
                                Renderer.cameraSnap = true;
                                break;
                            }
                        }
                    }
                }

                // In gameMode 1 x is compared with cameraX; in gameMode 2 y is.
                if(gameMode == 1) {
                    if(playerData[0] < cameraX) {
                        setPlayerState(5);
                    }
                } else if(gameMode == 2 && playerData[1] > cameraX) {
                    setPlayerState(5);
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
}
