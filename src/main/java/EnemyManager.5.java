/**
 * Tile codes in tileMap index bitMasks, so they must stay within 0..12. As used below, bit 1 lets
 * an object stand on a tile, bit 2 lets it step up onto the tile above, and bit 4 stops upward
 * movement. Bits 4 or 8 block sideways movement, and bit 8 also marks hurting tiles. Per-object
 * fields use a stride of 18 in enemyData, 21 in effectData and 22 in exitData.
 */
class EnemyManager {
   // Collision flag bits for each tile type
   private static byte[] bitMasks = new byte[]{0, 7, 3, 3, 3, 15, 3, 3, 7, 7, 15, 15, 15};
   /**
    * Minimum horizontal speed while walking; holding a direction never leaves the speed below this
    * magnitude.
    */
   public static int baseSpeed = 28;
   public static int tick;
   public static int[] enemyData;
   public static int[] playerState;
   public static int[] playerData;
   public static int[] effectData;
   public static int[] blockData;
   public static int[] attackFlags;
   public static int[] effectData2;
   public static int[] exitData;
   public static int worldIndex;
   public static int initialCount;
   public static int activeIndex;
   public static int startY;
   public static int[] bossSprites;
   public static boolean canFire;
   private static boolean bossActive;
   public static boolean hardMode;
   public static int mode;
   public static int shotsLeft;
   public static int enemyCount;
   public static int objectCount;
   /**
    * Four entries per value of playerData[18], so that value must be 0..3. Entry +3 is the shot
    * speed and entry +2 goes into the shot's field 14.
    */
   public static final int[] dirMask;
   public static int pendingLevel;
   public static int gameMode;
   public static int levelIndex;
   public static int mapHeight2;
   public static int levelVariant;
   public static boolean pendingExit;
   public static boolean cheatFlag;
   private static byte[] tileMap;

   /**
    * Input handling for a standing player. While riding, playerData[20] holds an enemyData slot.
    * The player's x then follows that slot's movement since its previous position, and y sits two
    * thirds of its height above it; height 90 puts y 60 above.
    */
   private static void updatePlayerInput(int currentTile) {
      if(playerData[20] >= 0) {
         playerData[0] += enemyData[playerData[20] * 18 + 0] - enemyData[playerData[20] * 18 + 10];
         playerData[1] = enemyData[playerData[20] * 18 + 1] - enemyData[playerData[20] * 18 + 3] * 2 / 3;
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
         int sequenceArea = SceneRenderer.charSprite.getSequenceArea(3);
         if(playerData[4] > sequenceArea) {
            setSpriteState(playerData, 0, 0);
         }
      } else if((Sound.inputFlags & 1) != 0) {
         playerData[8] = -20;
         playerData[12] = -1;
         setAction(1);
      } else if((Sound.inputFlags & 2) != 0) {
         playerData[8] = 20;
         playerData[12] = 1;
         setAction(1);
      } else if((Sound.inputFlags & 4) != 0) {
         setAction(3);
         playerData[9] = -380;
         Sound.inputFlags &= -5;
      } else if((Sound.inputFlags & 512) != 0) {
         setAction(3);
         playerData[9] = -380;
         playerData[8] = -128;
         playerData[12] = -1;
         Sound.inputFlags &= -513;
      } else if((Sound.inputFlags & 1024) != 0) {
         setAction(3);
         playerData[9] = -380;
         playerData[8] = 128;
         playerData[12] = 1;
         Sound.inputFlags &= -1025;
      } else if((Sound.inputFlags & 16) != 0) {
         spawnEnemy();
         Sound.inputFlags &= -17;
      } else if((Sound.inputFlags & 8) != 0) {
         Sound.inputFlags &= -9;
         // Drops down only when not on the bottom map row and the tile underfoot is not code 0, 1,
         // 5, 8 or 9. The fall starts with a small downward speed of 15.
         if(shiftRight8(playerData[1]) < mapHeight2 - 1 && tileMap[currentTile] != 5 && tileMap[currentTile] != 1 && tileMap[currentTile] != 0 && tileMap[currentTile] != 9 && tileMap[currentTile] != 8) {
            setAction(3);
            playerData[9] = 15;
            playerData[21] = 5;
         }

         // Pressing down also leaves a ridden enemy: it gets state 33, its speed is zeroed, and
         // the link is cleared with -1.
         if(playerData[20] >= 0) {
            enemyData[playerData[20] * 18 + 13] = 33;
            enemyData[playerData[20] * 18 + 8] = 0;
            enemyData[playerData[20] * 18 + 9] = 0;
            setSpriteState(enemyData, playerData[20] * 18, 4);
            playerData[20] = -1;
         }

         // Pressing down also activates every exit object in state 4, each handled in turn.
         for(int objectIndex = 0; objectIndex < objectCount; ++objectIndex) {
            int objectOffset = objectIndex * 22;
            if(exitData[objectOffset + 13] == 4) {
               activeIndex = playerData[14];
               int freeOffset;
               // Exits with a nonzero field 14 switch worlds in gameMode 7. Elsewhere they open
               // map field14 - 1, so 3 loads map 2.
               if(exitData[objectOffset + 14] != 0) {
                  if(gameMode == 7) {
                     // Field 17 holds world + 1; nothing happens when the player already has that
                     // world.
                     if(exitData[objectOffset + 17] - 1 != playerData[18]) {
                        playerData[18] = worldIndex = exitData[objectOffset + 17] - 1;
                        // The chosen world is kept in MenuScreen.variables[10], and the character
                        // sprites are reloaded to match it.
                        MenuScreen.variables[10] = worldIndex;
                        SceneRenderer.reloadCharSprites();
                        freeOffset = -1;

                        // Finds the first exit entry whose field 16 is 0; freeOffset stays -1 if
                        // there is none.
                        for(int searchIndex = 0; searchIndex < objectCount && freeOffset < 0; ++searchIndex) {
                           objectOffset = searchIndex * 22;
                           if(exitData[objectOffset + 16] == 0) {
                              freeOffset = objectOffset;
                           }
                        }

                        // A stored value of 20 or more in MenuScreen.variables[58 + world] selects
                        // sprite state 4 instead of 5.
                        if(MenuScreen.variables[58 + worldIndex] < 20) {
                           exitData[objectOffset + 13] = 0;
                           setSpriteState(exitData, freeOffset, 5);
                        } else {
                           exitData[objectOffset + 13] = 32;
                           setSpriteState(exitData, freeOffset, 4);
                        }

                        playIntroMusic(40);
                     }
                  } else {
                     if(Debug.enabled) {
                        Debug.log("Open secret level door.");
                     }

                     loadMap(exitData[objectOffset + 14] - 1);
                     pendingExit = true;
                     resetStage(true);
                  }
               } else if(gameMode == 7) {
                  // Field 16 equal to 14 leads to level 5 variant 0. Any other exit resumes the
                  // current world at its stored variant.
                  if(exitData[objectOffset + 16] == 14) {
                     levelVariant = 0;
                     levelIndex = 5;
                  } else {
                     levelVariant = MenuScreen.variables[58 + worldIndex];
                     levelIndex = worldIndex;
                  }

                  // Old level data is released before the new level's resources and map are
                  // loaded; the stage is reset last.
                  pendingLevel = -1;
                  releaseLevelData();
                  loadLevelResources(levelIndex);
                  loadMap(levelVariant);
                  resetStage(true);
               } else {
                  // Level finish: the sound depends on gameMode and on whether a boss is active. A
                  // hard-mode boss in mode 1 gives 2000 points.
                  startY = 3;
                  if(gameMode != 6) {
                     if(!bossActive) {
                        playSound(50, 80);
                     } else if(hardMode && mode == 1) {
                        playSound(52, 80);
                        addScore(2000);
                        activeIndex = playerData[14];
                     } else {
                        playSound(30, 80);
                     }

                     if(gameMode == 8) {
                        restartLevel();
                     }
                  } else if(!bossActive) {
                     playSound(51, 80);
                  } else {
                     playSound(33, 80);
                  }

                  // The 20000 bonus is paid only when no boss is active and outside gameMode 8.
                  if(gameMode != 8 && !bossActive) {
                     addScore(20000);
                     activeIndex = playerData[14];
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
         playerData[0] += enemyData[playerData[20] * 18 + 0] - enemyData[playerData[20] * 18 + 10];
         playerData[1] = enemyData[playerData[20] * 18 + 1] - enemyData[playerData[20] * 18 + 3] * 2 / 3;
      }

      if(playerData[6] == 3 && playerData[4] > SceneRenderer.charSprite.getSequenceArea(3)) {
         setSpriteState(playerData, 0, 2);
      }

      if((Sound.inputFlags & 1) != 0) {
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
      } else if((Sound.inputFlags & 2) != 0) {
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
      if((Sound.inputFlags & 4) != 0) {
         setAction(3);
         playerData[9] = -380;
         if(playerData[12] == -1) {
            if(playerData[8] > -baseSpeed) {
               playerData[8] = -baseSpeed;
            }
         } else if(playerData[8] < baseSpeed) {
            playerData[8] = baseSpeed;
         }

         Sound.inputFlags &= -5;
      } else if((Sound.inputFlags & 512) != 0) {
         setAction(3);
         playerData[9] = -380;
         playerData[8] = -128;
         playerData[12] = -1;
         Sound.inputFlags &= -513;
      } else if((Sound.inputFlags & 1024) != 0) {
         setAction(3);
         playerData[9] = -380;
         playerData[8] = 128;
         playerData[12] = 1;
         Sound.inputFlags &= -1025;
      } else if((Sound.inputFlags & 16) != 0) {
         spawnEnemy();
         Sound.inputFlags &= -17;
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
            playerData[1] = enemyData[playerData[20] * 18 + 1] - enemyData[playerData[20] * 18 + 3] * 2 / 3;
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
         Sound.play(4, 1);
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
      // Case 5 shows sprite state 9 and stops the player. When playerData[17] is 0, it starts a
      // tune in gameMode 3 or 6; in gameMode 3 the tune is 6 + 3 × world, so world 2 plays 12.
      case 5:
         Sound.play(2, 1);
         if(MenuScreen.sfxOn) {
            Sound.playCue(200);
         }

         setSpriteState(playerData, 0, 9);
         playerData[8] = 0;
         playerData[9] = 0;
         if(gameMode == 3 && playerData[17] == 0) {
            playSound(6 + worldIndex * 3, 80);
         } else if(gameMode == 6 && playerData[17] == 0) {
            playSound(39, 80);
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
         if(tile != -1 && (bitMasks[tileMap[tile]] & 2) != 0) {
            objects[offset + 1] = roundDownTo256(y) - shiftLeft8(1) + getSlopeOffset(tile, lowByte(x));
            restorePosition = false;
         } else {
            tile = tileIndexAt(x, y);
            if(bitMasks[tileMap[tile]] == 0) {
               tile = gridValueAt(x, y, 0, 1);
               if(tile != -1 && (tileMap[tile] == 7 || tileMap[tile] == 3)) {
                  objects[offset + 1] = roundDownTo256(y) + shiftLeft8(1) + getSlopeOffset(tile, lowByte(x));
                  restorePosition = false;
               } else {
                  flags = 128;
                  restorePosition = false;
               }
            } else if((bitMasks[tileMap[tile]] & 1) != 0) {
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
         if((bitMasks[tileMap[tile]] & 1) != 0) {
            objects[offset + 1] = roundDownTo256(y) + getSlopeOffset(tile, lowByte(x));
         } else {
            flags = 128;
         }
      }

      // Only the player's array has 23 entries
      if(objects.length == 23) {
         if(tileMap[tile] == 9) {
            flags |= 16;
            if(MenuScreen.sfxOn) {
               Sound.playCue(20);
            }
         } else if(tileMap[tile] == 8) {
            flags |= 32;
            if(MenuScreen.sfxOn) {
               Sound.playCue(20);
            }
         }
      }

      if((bitMasks[tileMap[tile]] & 8) != 0 && tileMap[tile] == 5) {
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
               switch(tileMap[cell]) {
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
               if((bitMasks[tileMap[cell]] & 12) != 0) {
                  if(side == 0) {
                     if(tileMap[cell] == 11) {
                        objects[offset + 0] = shiftLeft8(column + 1) + (objects[offset + 2] >> 1);
                     } else {
                        objects[offset + 0] = shiftLeft8(column) - 1 - (objects[offset + 2] >> 1);
                     }
                  } else if(tileMap[cell] == 12) {
                     objects[offset + 0] = shiftLeft8(column) - 1 - (objects[offset + 2] >> 1);
                  } else {
                     objects[offset + 0] = shiftLeft8(column + 1) + (objects[offset + 2] >> 1);
                  }

                  collided = true;
                  // Hurting is checked only when checkHazards is set. On the lowest scanned row,
                  // tile 12 hurts on the right edge while moving right, and tile 11 on the left
                  // edge while moving left. Higher rows hurt only with tile 10 while playerData[9]
                  // is below -38.
                  if((bitMasks[tileMap[cell]] & 8) != 0 && checkHazards) {
                     if(shiftLeft8(row + 1) >= bottomLimit) {
                        if(side == 0 && tileMap[cell] == 12 && objects[offset + 8] > 0 || side == 1 && tileMap[cell] == 11 && objects[offset + 8] < 0) {
                           hurt = true;
                           break;
                        }
                     } else if(tileMap[cell] == 10 && playerData[9] < -38) {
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
      int unusedResult = -1;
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

               if(tileAbove != -1 && tileMap[tile] == 0 && (tileMap[tileAbove] == 6 || tileMap[tileAbove] == 4 || tileMap[tileAbove] == 7 || tileMap[tileAbove] == 3)) {
                  tile = tileAbove;
                  checkY -= shiftLeft8(1);
               }
            }

            // Tiles 1, 8, 9 and, unless ignoreSlopes, 2 land the object flat on the row. Slopes 3,
            // 4, 6 and 7 land it on their slope height unless ignoreSlopes is set.
            if(tileMap[tile] != 1 && (ignoreSlopes || tileMap[tile] != 2) && tileMap[tile] != 9 && tileMap[tile] != 8) {
               switch(tileMap[tile]) {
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
                        if(tileMap[cell] == 10) {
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
                        } else if((bitMasks[tileMap[cell]] & 4) != 0) {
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
      int savedVelocityY = playerData[9];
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
      switch(tileMap[tile]) {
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
         } else if(exitData[secondOffset + 13] == 4 && firstY - secondY < secondH && secondY - firstY < firstH && firstLeft - secondLeft < secondW + secondMargin && secondLeft - firstLeft < firstW + firstMargin) {
            side = 17;
         } else if(firstY - secondY < secondH && secondY - firstY < firstH && firstLeft - secondLeft < secondW && secondLeft - firstLeft < firstW) {
            side = 16;
         }

         return side;
      }
   }

   /**
    * Sets action 5 on contact with any effectData entry, using the reduced type 2 boxes, unless
    * cheatFlag is on or playerData[22] is positive.
    */
   private static void updateEnemies4() {
      int playerOffset = 0;

      for(int index = 0; index < enemyCount; ++index) {
         if(!cheatFlag && playerData[22] <= 0 && checkSpriteOverlap(playerData, effectData, playerOffset, index * 21, 2) != 0) {
            setAction(5);
         }
      }

   }

   /**
    * Fires a shot into the first of 10 enemyData slots whose field 13 lacks bit 1. In hard mode,
    * mode 0 spends one of shotsLeft and returns when none remain, and mode 1 never fires. Nothing
    * fires while the fire pose (state 3) plays.
    */
   private static void spawnEnemy() {
      if(hardMode && mode == 0) {
         if(shotsLeft <= 0) {
            return;
         }

         --shotsLeft;
      }

      if(!hardMode || mode != 1) {
         int slot = 0;
         if(playerData[6] != 3) {
            while(slot < 10 && (enemyData[slot * 18 + 13] & 1) != 0) {
               ++slot;
            }

            if(slot < 10) {
               int slotOffset = slot * 18;
               Sound.play(3, 1);
               setSpriteState(playerData, 0, 3);
               // Field 15 keeps the player's x from before the spawn offset is applied.
               enemyData[slotOffset + 0] = enemyData[slotOffset + 15] = playerData[0];
               enemyData[slotOffset + 1] = playerData[1];
               enemyData[slotOffset + 8] = dirMask[playerData[18] * 4 + 3];
               enemyData[slotOffset + 14] = dirMask[playerData[18] * 4 + 2];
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
                  enemyData[slotOffset + 8] = -enemyData[slotOffset + 8];
                  enemyData[slotOffset + 0] += spawnDistance;
               } else {
                  enemyData[slotOffset + 0] -= spawnDistance;
               }

               enemyData[slotOffset + 9] = 0;
               enemyData[slotOffset + 13] = 3;
               setSpriteState(enemyData, slotOffset, 1);
            }
         }

      }
   }

   static {
      initialCount = 3;
      activeIndex = 0;
      startY = 0;
      canFire = true;
      bossActive = false;
      hardMode = false;
      // mode starts at 2, so the hard-mode shot rules apply only once it is set to 0 or 1.
      mode = 2;
      shotsLeft = 12;
      dirMask = new int[]{64, 12, 6, 192, 96, 12, 3, 192, 64, 6, 9, 96, 32, 18, 6, 254};
      pendingLevel = -1;
      gameMode = 2;
      levelVariant = 0;
      pendingExit = false;
      cheatFlag = false;
   }
}
