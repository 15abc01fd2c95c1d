class EnemyManager {

	public static byte[][] levelMaps;
	private static byte[] tileLookup;
	private static byte[] activeTiles;
	private static byte[] collisionMap;
	
	public static int scrollOffset;
	private static int scrollRow;
	
	public static int levelIndex;
	
	public static int mapWidth2;
	public static int mapHeight2;
	private static int speedScale = 256;
	public static int worldIndex;
	public static int checkpointKey;
	
	private static int[] pendingObjects;
	private static int pendingCount;
	
	public static int startX = 5;
	public static int startY = 3;
	
	private static int hitCount;
	
	public static int objectCount;
	public static int enemyCount;
	private static int activeCount = 0;
	
	public static int activeArray = 0;
	public static int activeIndex = 0;
	
	private static int deathDelay = 0;
	private static int finishTimer = 0;
	
	private static boolean bossActive;
	public static int bossPhase;
	public static int mode = 2;

	public static int[] bossSprites;

	private static boolean gameOverFlag = false;
	private static boolean bossDefeated = false;
	public static boolean respawnPending = false;
	public static int respawnTimer = 0;

	public static int[] orbitSlots;
	public static int[] orbitData;

	private static boolean allDead = false;
	private static int deadCount;
	
	public static int maxHealth = 12;
	
	public static boolean isDead;
	public static int damageTaken;
	
	public static int exitStage = 0;

	public static int inputLatch;
	public static int currentSound;

	private static int exitTimer = 0;
	private static int cooldownA = 0;

	private static int cameraTimer = 0;
	
	// Current gameplay mode
	public static int gameMode = 2;

	public static int phase = -1;

	public static int pendingLevel = -1;

	public static int baseSpeed = 28;

	public static int[] enemyData;
	public static int[] playerState;
	public static int[] playerData;
	public static int[] effectData;
	public static int[] blockData;
	public static int[] attackFlags;
	public static int[] effectData2;
	public static int[] exitData;

	public static int lockedIndex = -1;
	public static boolean gameOver = false;
	public static int energy;
	public static boolean hardMode = false;

	private static void updateObjects() {

		for(int i = 0; i < 20; i++) {

			int base = i * 17;
			
			// A slot with a negative x or y is freed here, before the state switch, so it is never
			// moved or timed again.
			if(effectData2[base + 0] < 0 || effectData2[base + 1] < 0)
				effectData2[base + 13] = 0;

			if(effectData2[base + 13] != 0) {
				
				switch(effectData2[base + 13]) {

					case 1:
												
						// Gravity adds 80 per tick to the vertical speed and is capped at 250. For
						// example, speeds of -95, -15, 65, 145, 225 are followed by 250 from then
						// on.
						effectData2[base + 9] += 80;
						if(effectData2[base + 9] > 250) effectData2[base + 9] = 250;
						
						// The position before this tick's move is kept in offsets 10 and 11 before
						// offsets 0 and 1 change.
						effectData2[base + 10] = effectData2[base + 0];
						effectData2[base + 11] = effectData2[base + 1];

						effectData2[base + 0] += effectData2[base + 8];
						effectData2[base + 1] += effectData2[base + 9];
						
						resolveHorizontalCollision(effectData2, base, false);
						int r0 = resolveVerticalCollision(effectData2, base, false);
						
						// Types 100 and above never land. They switch straight to state 3 with a
						// random 20 to 40 tick timer.
						if(effectData2[base + 14] >= 100) {
							
							// Trigger destroy timer
							effectData2[base + 13] = 3;
							effectData2[base + 15] = MathUtil.randomRange(20, 40);
							effectData2[base + 9] = MathUtil.randomRange(baseSpeed, 128);
							
							// Skip the rest
							continue;
						}
						
						// Results 0 and 2 from the vertical check keep the object falling. Any
						// other result lands it.
						if(r0 == 0 || r0 == 2)
							break;
						
						effectData2[base + 8] = 0;
						effectData2[base + 9] = 0;
						
						effectData2[base + 13] = 2;
						
						// Below 10 the landed object lasts 200 ticks, and below 50 it lasts 150.
						// At -1 the decrement moves away from zero, so the slot is not freed by
						// its timer.
						if(effectData2[base + 14] < 10)
							effectData2[base + 15] = 200;
						
						else if(effectData2[base + 14] < 50)
							effectData2[base + 15] = 150;
						
						else
							effectData2[base + 15] = -1;
						
						break;

					// State 2 falls through into state 3. Both share the countdown, but only state
					// 3 rises 48 per tick.
					case 2:
						
					case 3:
						
						if(effectData2[base + 13] == 3)
							effectData2[base + 1] -= 48;
							
						// While a low-type object is landed outside mode 3, its remaining ticks
						// are published each frame as the respawn countdown.
						if(effectData2[base + 13] == 2 && effectData2[base + 14] < 10 && gameMode != 3) {
							respawnPending = true;
							respawnTimer = effectData2[base + 15];
						}
						
						if(--effectData2[base + 15] == 0) {

							hitCount++;

							if(effectData2[base + 13] == 2 && effectData2[base + 14] < 10 && gameMode != 3) {

								respawnTimer = 0;

								// The 23 player values and the 340 object values (20 slots of 17)
								// are saved before reloading the checkpoint and copied back
								// afterwards. The reload and resetStage would otherwise overwrite
								// the player and clear every object slot.
								int[] gmppbuffer2 = new int[23];
								int[] gmefbuffer = new int[340];

								for(int y = 0; y < 23; y++)
									gmppbuffer2[y] = playerData[y];

								for(int y = 0; y < effectData2.length; y++)
									gmefbuffer[y] = effectData2[y];

								if(gameMode == 1 || gameMode == 2)
									bossDefeated = true;

								loadMap(checkpointKey);
								
							if(!bossDefeated)
								resetStage(false);

							collisionMap = generateCollisionMap(checkpointKey, true);
								
								updateHud();
								
								if(bossDefeated) {
									SceneRenderer.mapPositions = playerData;
									SceneRenderer.focusIndex = 0;
								}

								bossDefeated = false;

								for(int y = 0; y < 23; y++)
									playerData[y] = gmppbuffer2[y];

								for(int y = 0; y < 340; y++)
									effectData2[y] = gmefbuffer[y];

								Object cpdefeatdata = null;
								Object cplifedata = null;

								if(gameMode == 8) {

									SceneRenderer.mapPositions = playerData;
									SceneRenderer.focusIndex = 0;

									cooldownA = 40;
									exitTimer = 40;
									phase = 8;
										
									playSound(17 + phase, exitTimer + 40);

								}

							}

							// In mode 3, an object of type below 10 keeps its slot when its timer
							// ends.
							if(gameMode == 3) {

								if(effectData2[base + 14] >= 10)
									effectData2[base + 13] = 0;

							} else
								effectData2[base + 13] = 0;

						}

						break;

				}

			}

		}

	}

	/**
	 * Takes the first free slot of the 20. When all are busy, the object is silently dropped.
	 */
	private static void spawnObject(int x, int y, int type) {
		
		playerData[19] = (int) System.currentTimeMillis();
		int found = 0;
		// The finishTimer count includes only types below 50. The decrement below undoes it for
		// types 50 and up.
		finishTimer++;
		
		for(int i = 0; i < 20 && found == 0; i++) {
			
			if(effectData2[i * 17 + 13] == 0) {

				effectData2[i * 17 + 14] = type;
				effectData2[i * 17 + 13] = 1;
				effectData2[i * 17 + 8] = baseSpeed * (MathUtil.getDirection() > 0 ? 1 : -1);
				effectData2[i * 17 + 9] = -95;
				effectData2[i * 17 + 0] = x;
				effectData2[i * 17 + 1] = y;
				effectData2[i * 17 + 3] = 496;
				effectData2[i * 17 + 2] = 496;
				
				if(type >= 50) {
	
					effectData2[i * 17 + 8] = 0;
					effectData2[i * 17 + 9] = 0;
					effectData2[i * 17 + 16] = 100;
					
					finishTimer--;
					
					switch(type) {
					
						case 100:
							effectData2[i * 17 + 16] = 5000;
							break;
						case 101:
							effectData2[i * 17 + 16] = 200;
							break;
						case 102:
							effectData2[i * 17 + 16] = 400;
							break;
						case 103:
							effectData2[i * 17 + 16] = 100;
							break;
						case 104:
							effectData2[i * 17 + 16] = 200;
							break;
					
					}
	
				} else if(type >= 20) 
					effectData2[i * 17 + 16] = 150 + (type - 20) * 50;
	
				 else if(type >= 10) 
					effectData2[i * 17 + 16] = 10 + (type - 10) * 10;
				
				else {
	
					effectData2[i * 17 + 8] = 0;
					effectData2[i * 17 + 9] = 0;
					effectData2[i * 17 + 16] = 10000;
	
				}
				
				// Types below 4 take the camera focus.
				if(type < 4) {

					SceneRenderer.mapPositions = effectData2;
					SceneRenderer.focusIndex = i * 17;

				}
				
				found = 1;

			}

		}

	}

	public static int tick = 0;

	/**
	 * Passing true gives a full restart. Passing false is a checkpoint respawn, which keeps the
	 * game-over and boss flags and the enemy positions.
	 */
	public static void resetStage(boolean reset) {
		
		if(reset) {
			
			gameOverFlag = false;
			bossActive = false;
			
		}
		
		damageTaken = 0;
		deadCount = 0;
		isDead = false;
		allDead = false;
		
		// 384 is 1.5 times the normal 256 scale.
		if(hardMode && mode == 3)
			speedScale = 384;
			
		else
			speedScale = 256;
		
		if(gameMode == 1 && !bossDefeated) {
			
			scrollOffset = 0;
			scrollRow = 0;
			
		} else if(gameMode == 2 && !bossDefeated) {
			
			// Mode 2 starts scrolled to the bottom. The offset is in 1/256 tile units, and the row
			// is the last one.
			scrollOffset = shiftLeft8(mapHeight2);
			scrollRow = mapHeight2 - 1;
			
		}
		
		// The saved tile snapshot is restored only for the level it was taken from. For any other
		// level it is discarded.
		if(checkpointKey != pendingLevel)
			activeTiles = null;
		
		if(activeTiles != null) {
			
			for(int i = 0; i < levelMaps[checkpointKey].length; i++)
				levelMaps[checkpointKey][i] = activeTiles[i];
			
		}
		
		// During a respawn the hit count survives, and the pending objects below are not
		// re-spawned.
		if(!respawnPending)
			hitCount = 0;
		
		finishTimer = 0;
		
		playerData[0] = shiftLeft8(startX);
		playerData[1] = shiftLeft8(startY);
		playerData[8] = 0;
		playerData[9] = 0;
		playerData[13] = 0;
		playerData[14] = exitStage;
		
		playerData[21] = 0;
		
		setAction(0);
		
		if(!reset || gameMode == 7) {
			
			SceneRenderer.mapPositions = playerData;
			SceneRenderer.focusIndex = 0;
			
		}
		
		// Enemies are 10 records of 18. Offset 16 links to an effect record base and is -1 when
		// there is none.
		for(int i = 0; i < 10; i++) {

			int base = i * 18;
			int gmenind2 = enemyData[base + 16];

			if(gmenind2 >= 0) {

				effectData[gmenind2 + 8] = 0;
				effectData[gmenind2 + 9] = 0;				
				effectData[gmenind2 + 16] = 4;
					
				if(effectData[gmenind2 + 14] < 5) {
					
					effectData[gmenind2 + 13] = 1;
					setSpriteState(effectData, gmenind2, 1);
					
				} else {
					
					effectData[gmenind2 + 13] = 0;
					setSpriteState(effectData, gmenind2, 0);
					
				}
				
				enemyData[base + 13] = 0;
				
			}

			if(reset) {
				
				enemyData[base + 0] = shiftLeft8(5);
				enemyData[base + 1] = shiftLeft8(5);
				enemyData[base + 3] = 496;
				enemyData[base + 2] = 496;
				enemyData[base + 8] = 0;
				enemyData[base + 9] = 0;
				enemyData[base + 13] = 0;
				
			}

			enemyData[base + 16] = -1;

		}
		
		for(int i = 0; i < 20; i++) {

			int base = i * 21;
			
			effectData[base + 8] = 0;
			effectData[base + 9] = 0;
			effectData[base + 16] = 0;
			effectData[base + 17] = 0;

		}

		for(int i = 0; i < 20; i++)
			effectData2[i * 17 + 13] = 0;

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
				exitData[660] = shiftLeft8(19) + (shiftLeft8(1) >> 1);
			    exitData[661] = shiftLeft8(7);
				
				break;
				
			case 1:
				
				exitData[660] = shiftLeft8(13);
			    exitData[661] = shiftLeft8(8);
				
				break;
				
			case 2:
				
				exitData[660] = shiftLeft8(18);
			    exitData[661] = shiftLeft8(7);
				
				break;
				
			case 3:
				
				exitData[660] = shiftLeft8(14);
			    exitData[661] = shiftLeft8(8);
				
				break;
				
		}
		
		// Offsets 678 and 679 start as a copy of the exit position.
		exitData[678] = exitData[660];
		exitData[679] = exitData[661];
		
		exitData[668] = 0;
		exitData[669] = 0;
		exitData[673] = 0;

		exitData[666] = 0;

		maxHealth = 12;

		if(hardMode || gameMode == 1 || gameMode == 2)
			if(mode == 1 || gameMode == 1 || gameMode == 2)
				updateHud();

		if(gameMode == 6)
			for(int i = 0; i < 6; i++)
				if(orbitSlots[i] >= 0)
					orbitData[orbitSlots[i] + 14] = 0;

		if(!respawnPending)
			for(int i = 0; i < pendingCount; i++)
				spawnObject(pendingObjects[i * 3 + 0], pendingObjects[i * 3 + 1], pendingObjects[i * 3 + 2]);
		
		// Screen 10 is used only for a full reset in modes other than 3, 6, 7 and 8.
		if(gameMode == 6 || gameMode == 3 || gameMode == 7 || gameMode == 8 || !reset) {
			
			GameCanvas.setScreen(6);
			gameOver = false;
			startLevel();
			
		} else {
		
			GameCanvas.setScreen(10);
			startLevel();
			
		}
		
	}

	private static void loseLife() {
			
		// In modes 1 and 2 a lost life reloads the whole checkpoint before the player is placed.
		if(gameMode == 1 || gameMode == 2) {
			
			loadMap(checkpointKey);
			resetStage(false);

			collisionMap = generateCollisionMap(checkpointKey, true);
			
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
		
		bossActive = true;
		
		// Life count offset 17 going below zero ends the run. The value is saved first, and the
		// screen chosen depends on hard mode.
		if(playerData[17] < 0) {
			
			MenuScreen.variables[50] = playerData[17];
			MenuScreen.saveSettings();
			
			if(hardMode) GameCanvas.setScreen(11);
			
			else GameCanvas.setScreen(9);

			if(MenuScreen.sfxOn)
				Sound.playEffect(200);
			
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

			for(int k2 = 0; k2 < mapHeight2; k2++) {

				int m2 = k2 * mapWidth2 + index;

				m2 += 2;
				collisionMap[m2] = tileLookup[2];
				levelMaps[checkpointKey][m2] = 26;

			}

		} else {

			for(int k2 = 0; k2 < mapWidth2; k2++) {

				int m2 = index * mapWidth2 + k2;

				m2 += 2;
				collisionMap[m2] = tileLookup[2];
				levelMaps[checkpointKey][m2] = 26;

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

			// deathDelay is used as the wave's enemy type and then advanced. The fifth call
			// outside mode 6 spawns nothing and hands focus to the exit.
			count = 7 - activeCount;
			type = deathDelay + 0;
			deathDelay++;

		}

		if(gameMode != 6 && deathDelay >= 5) {

			updateHud();
			playerState[6] = -1;
			playerState[16] = 1;
			
			SceneRenderer.mapPositions = exitData;
			SceneRenderer.focusIndex = 660;
			
			playerState[18] = 0;
			playerState[17] = 0;

		}  else if(gameMode != 6 && count >= 4) {

			for(int i = 0; i < count; i++) {

				if(count == 5 && i == 3) {

					// Spacing is whole tiles from integer division. With width 40 and count 5,
					// (40-16)/6 = 4 tiles (1024), so slot i sits at 8 + 4(i+1) tiles.
					int index = (i + 1) * shiftLeft8((mapWidth2 - 16) / (count + 1));
					int spriteIndex = createSprite(shiftLeft8(8) + index, playerState[1] + shiftLeft8(4), 5, 0);

					effectData[spriteIndex + 13] = 0;
					effectData[spriteIndex + 16] = MathUtil.randomRange(40, 150);
					effectData[spriteIndex + 15] = 0;
					effectData[spriteIndex + 8] = 0;
					effectData[spriteIndex + 18] = 0;
					
					blockData[0] = shiftRight8(effectData[spriteIndex + 0]);
					blockData[1] = (shiftRight8(effectData[spriteIndex + 1])) - 4;
					blockData[2] = shiftRight8(effectData[spriteIndex + 0]);
					blockData[3] = (shiftRight8(effectData[spriteIndex + 1])) + 2;
					
					attackFlags[0] = 2;
					
					enemyCount++;
					setSpriteState(effectData, spriteIndex, 0);

				}  else  {

					if(count >= 6 && (i == 2 || i == 4)) {
						
						int spriteIndex;
						
						if(i == 2) {
						
							int index = (i + 1) * shiftLeft8((mapWidth2 - 16) / (count + 1));
							spriteIndex = createSprite(shiftLeft8(8) + index, playerState[1], 6, 0);
							
							effectData[spriteIndex + 18] = 0;
							
							blockData[0] = shiftRight8(effectData[spriteIndex + 0]);
							blockData[1] = (shiftRight8(effectData[spriteIndex + 1]));
							blockData[2] = shiftRight8(effectData[spriteIndex + 0]);
							blockData[3] = (shiftRight8(effectData[spriteIndex + 1])) + 6;
							
							attackFlags[0] = 2;
							
						} else {
							
							int index = (i + 1) * shiftLeft8((mapWidth2 - 16) / (count + 1));
							spriteIndex = createSprite(shiftLeft8(8) + index, playerState[1] + shiftLeft8(6), 7, 0);
							
							effectData[spriteIndex + 18] = 1;
							
							blockData[32] = shiftRight8(effectData[spriteIndex + 0]);
							blockData[33] = (shiftRight8(effectData[spriteIndex + 1]));
							blockData[34] = shiftRight8(effectData[spriteIndex + 0]);
							blockData[35] = (shiftRight8(effectData[spriteIndex + 1])) + 6;
							
							attackFlags[1] = 2;
							
						}
						
						effectData[spriteIndex + 16] = MathUtil.randomRange(40, 150);
						effectData[spriteIndex + 8] = 0;
						effectData[spriteIndex + 15] = 0;
						
						enemyCount++;
						setSpriteState(effectData, spriteIndex, 0);

					} else {

						int index = (i + 1) * shiftLeft8((mapWidth2 - 16) / (count + 1));
						int spriteIndex = createSprite(shiftLeft8(8) + index, playerState[1], type, 1);
						
						enemyCount++;
						setSpriteState(effectData, spriteIndex, 1);

					}

				}

			}

		} else {

			// Mode 6 and waves under 4 use a 6-tile margin and width minus 12.
			for(int i = 0; i < count; i++) {

				int index = (i + 1) * shiftLeft8((mapWidth2 - 12) / (count + 1));
				int spriteIndex = createSprite(shiftLeft8(6) + index, playerState[1], type, 1);
				
				enemyCount++;
				setSpriteState(effectData, spriteIndex, 1);

			}

		}

	}

	/**
	 * The slot is chosen by enemyCount, so each caller must increment enemyCount after the call.
	 * Otherwise the next call overwrites the same record. Returns the record base, which is a
	 * multiple of 21.
	 */
	private static int createSprite(int x, int y, int type, int state) {
		
		int base = enemyCount * 21;
		effectData[base + 18] = enemyCount;

		effectData[base + 3] = 448;
		effectData[base + 2] = 496;
		effectData[base + 14] = type;
		effectData[base + 13] = state;
		effectData[base + 16] = 2;
		
		effectData[base + 8] = 0;
		effectData[base + 9] = 0;
		effectData[base + 17] = 0;
		effectData[base + 0] = x;
		effectData[base + 1] = y;
		
		return base;
		
	}

	private static void updateHud() {

		int found = 0;

		// Only the first exit record with offset 16 equal to zero is examined. The loop stops
		// there whether or not its state is 32.
		for(int i = 0; i < objectCount && found == 0; i++) {

			int exitIndex = i * 22;

			if(exitData[exitIndex + 16] == 0) {

				if(exitData[exitIndex + 13] == 32) {

					exitData[exitIndex + 13] = 0;
					
					Sound.play(9, 1);
					setSpriteState(exitData, exitIndex, 5);

				}

				found = 1;

			}

		}

	}

	private static void updateMusicTimer() {

		if(inputLatch > 0 && currentSound > 0) {

			if(GameCanvas.getMode() == 6)
				if(MenuScreen.stage != 6 && MenuScreen.stage != 7 && MenuScreen.stage != 14)
					playSound(currentSound, inputLatch);

			MenuScreen.redrawTimer = 1;

			// Key mask 80 lets sound 47 be skipped. Focus then returns to the player.
			if(inputLatch > 0 && currentSound == 47 && (Sound.keys & 80) != 0) {

				inputLatch = 0;

				SceneRenderer.mapPositions = playerData;
				SceneRenderer.focusIndex = 0;
				
			}

			if(--inputLatch <= 0) {

				if(MenuScreen.stage == 14)
					gameOver = false;
				
				// Some sounds chain into a follow-up when they finish: 34+world goes to 5+3*world,
				// and 41 goes to 38.
				if(currentSound == 34 + worldIndex) {

					playerState[14] = 20;
					exitTimer = 20;
					playSound(5 + worldIndex * 3, 60);

				}  else if(currentSound == 41)
					playSound(38, 80);
				
				else if(currentSound == 47) {
					
					SceneRenderer.cameraSnap = false;
					currentSound = 0;
					
				} else
					currentSound = 0;

			}

		}

	}

	public static void playSound(int index, int duration) {

		// Only screen mode 6 plays events. Elsewhere currentSound and inputLatch stay unchanged.
		if(GameCanvas.getMode() != 6)
			return;

		currentSound = index;
		inputLatch = duration;

		// eventTable holds two values per sound index: event type, then sequence.
		int eventType = eventTable[currentSound * 2 + 0];
		int sequence = eventTable[currentSound * 2 + 1];

		if(eventType == 176)
			eventType = 187;

		MenuScreen.registers[16] = eventType;
		MenuScreen.registers[17] = sequence;

		if(eventType == 176 || eventType == 187 || eventType == -3 || eventType == -2 || eventType == -4)
			MenuScreen.enterScreen(7);

		else
			MenuScreen.enterScreen(6);

		// The registers are written on both sides of enterScreen so they hold the event however
		// the screen reads them.
		MenuScreen.registers[16] = eventType;
		MenuScreen.registers[17] = sequence;
		
	}

	private static void playIntroMusic(int duration) {
		
		currentSound = 1;
		inputLatch = duration;

		MenuScreen.registers[19] = worldIndex;
		MenuScreen.enterScreen(14);
		MenuScreen.registers[19] = worldIndex;

		gameOver = true;

	}

	private static void handleEvent(int event) {

		switch(event) {

			default:
				return;

		}

	}

	private static void resetEnemyStates() {

		for(int i = 0; i < 10; i++) {

			int base = i * 18;

			// Mask 24 covers bits 8 and 16. Adding -25 (which is ~24) clears them, and 32 is set
			// in their place.
			if((enemyData[base + 13] & 24) != 0) {

				int gsghind = enemyData[base + 16];

				// The locked effect record is spared both here and in the loop below.
				if(gsghind != lockedIndex) {

					enemyData[base + 13] &= -25;
					enemyData[base + 13] |= 32;

					enemyData[base + 8] = 0;
					enemyData[base + 9] = 0;

					setSpriteState(enemyData, base, 4);

					effectData[enemyData[base + 16] + 13] = 3;
					spawnObject(enemyData[base + 0], enemyData[base + 1], randomDelay());

					enemyData[base + 16] = -1;

				}

			}

		}

		for(int i = 0; i < enemyCount; i++) {

			int base = i * 21;

			if(effectData[base + 13] != 3 && base != lockedIndex) {

				effectData[base + 13] = 3;
				spawnObject(effectData[base + 0], effectData[base + 1], randomDelay());

			}

		}

		bossPhase = 0;

	}

	private static void updateLevelTimers() {

		if(playerState[13] == 7 || playerState[13] == 5 || playerState[13] == 10
				|| playerState[13] == 11 || playerState[13] == 9 || allDead)
			return;

		int previousTimer = playerState[19];

		// This timer loses 10 per tick.
		playerState[19] -= 10;

		if(playerState[19] < 0) {

			if(playerState[20] >= 0) {

				// There are four boss records of 12. A value of 3 maps to base 0, and 0 maps to
				// base 36.
				int bossBase = (3 - playerState[20]) * 12;

				if(bossSprites[bossBase + 8] == 0) {

					setBossState(7);

					// Offset 8 marks the switch as done, so the next expiry refills the timer to
					// 50 and places enemies instead.
					bossSprites[bossBase + 8] = 1;
					bossSprites[bossBase + 4] = 0;

					cameraTimer = 50;

					SceneRenderer.mapPositions = bossSprites;
					SceneRenderer.focusIndex = bossBase;
					playSound(43 + bossSprites[bossBase + 9], 80);

					switch(bossSprites[bossBase + 9]) {

						case 0:

							if(Debug.enabled)
								Debug.print("\nRappappa switch.");
							bossSprites[bossBase + 6] = 1;

							break;

						case 1:

							if(Debug.enabled)
								Debug.print("\nKnightron switch.");
							bossSprites[bossBase + 6] = 3;

							break;

						case 2:

							if(Debug.enabled)
								Debug.print("\nDranko switch.");
							bossSprites[bossBase + 6] = 5;

							break;

						case 3:

							if(Debug.enabled)
								Debug.print("\nHidegons switch.");
							bossSprites[bossBase + 6] = 7;

							break;

					}

				}  else {

					playerState[19] = 50;
					placeEnemies();

				}

			} else {

				if(playerState[13] != 9) {

					setBossState(9);

				}

			}

		} else {

			// This fires only on the tick the timer crosses from 25 or more to below 25, so it
			// runs once per countdown.
			if(playerState[20] == 1 && previousTimer >= 25 && playerState[19] < 25) {

				setBossState(8);
				spawnEnemies();

			}

		}

	}

}
