/**
 * Represents a map object (the player or another army or object) placed on a grid of 16-pixel
 * tiles. It is built either from Army's tables by id or from explicit values plus an optional cost
 * list. For depot events 5 and 6, the contents are kept in Army.depotRecords, keyed by object id
 * and current map, so a depot is generated once and read back afterwards. update() runs each frame
 * and does nothing while unselected. A selected non-player object starts moving once
 * GameCanvas.path is set. A moving object steps along that path and then resolves the endpoint as
 * an encounter, a map change or a stop.
 */
public final class MapObject extends Sprite {
	public int objectId;
	public int unitType;
	public byte level;
	public short event;
	public short nameId;
	public byte battleType;
	public byte health;
	public short[] costs;

	/**
	 * Id 0 is the player. A negative unit kind marks a hidden object with no sprite, fought in
	 * battle type 1, and unitType keeps the absolute value.
	 */
	public MapObject(int id) {
		// isPlayer must be set first, because level and sprite choice both branch on it.
		isPlayer = id == 0;
		objectId = id;
		tileX = Army.objectX(objectId);
		tileY = Army.objectY(objectId);
		pixelX = tileX * 16;
		pixelY = tileY * 16;
		level = (byte) (isPlayer ? Army.playerLevel() : Army.objectLevel(id));
		int unitType = Army.objectUnitKind(id);
		this.unitType = GameCanvas.abs(unitType);
		// steps starts equal to level, so level is also the walking allowance; update() subtracts
		// the path points walked from it.
		steps = level;
		int spriteInfo = Army.objectSprite(id);
		battleType = 0;
		if (isPlayer) {
			setFrame(Army.playerSprite(), false);
		} else {
			if (unitType < 0) {
				spriteId = -1;
				battleType = 1;
				isFlying = false;
			} else {
				// The low 13 bits of the sprite info are the sprite id, and a value of 2 in the
				// bits above them marks it flying; for example, 0x4005 gives sprite 5, flying.
				setFrame(spriteInfo & Sprite.TYPE_MASK, (spriteInfo >> 13) == 2);
			}
		}
		pathIndex = 0;
		event = (short) Army.objectEvent(id);
		nameId = (short) Army.objectName(id);
		visible = true;
		costs = Army.objectArmy(objectId);
		this.health = 5;
	}

	/**
	 * Builds an object from explicit values. A negative unitType marks a hidden object, as in the
	 * id constructor, and objectHealth and objectName replace the defaults.
	 */
	public MapObject(int id, int tx, int ty, int level, int unitType, int event,
			int objectHealth, short[] objectCosts, short objectName) {
		objectId = id;
		this.tileX = tx;
		this.tileY = ty;
		this.pixelX = this.tileX * 16;
		pixelY = this.tileY * 16;
		this.level = (byte) level;
		this.unitType = GameCanvas.abs(unitType);
		this.steps = this.level;
		this.isPlayer = false;
		battleType = 0;
		if (unitType < 0) {
			spriteId = -1;
			battleType = 1;
			isFlying = false;
		} else {
			setFrame(BattleMap.unitTypeField(unitType, 0), BattleMap.unitTypeFieldFlags(unitType, 0) == 2);
		}
		pathIndex = 0;
		this.event = (short) event;
		// A name of -1 means none was given; events 5, 6, 431 and 432 then get fixed name ids, and
		// any other event gets 15.
		if (objectName != -1) {
			nameId = objectName;
		} else if (event == 5) {
			nameId = 689;
		} else if (event == 6) {
			nameId = 690;
		} else if (event == 431 || event == 432) {
			nameId = 688;
		} else {
			nameId = 15;
		}
		visible = true;
		// Only the pairs with a positive amount are kept.
		if (objectCosts != null) {
			// count tracks the kept pairs, which are written compactly at the front; for example,
			// {3,2, 4,0, 7,1} puts 3,2,7,1 in the first four slots.
			int count = 0;
			this.costs = new short[objectCosts.length];
			for (int i = 0; i < objectCosts.length / 2; i++) {
				if (objectCosts[i * 2 + 1] > 0) {
					this.costs[count * 2] = objectCosts[i * 2];
					this.costs[count * 2 + 1] = objectCosts[i * 2 + 1];
					count++;
				}
			}
			this.costs = GameCanvas.truncate(this.costs, count * 2);
		} else {
			this.costs = null;
		}
		if (event == 5 || event == 6) {
			// Records: object id, map index, entry count, then (resource, amount) pairs
			int offset = 0;
			int k = 0;
			if (Army.depotRecords != null) {
				// Linear walk over the records: each record spans 3 + 2*entrySize shorts, so
				// offset jumps from one header to the next; a record with 2 pairs is 7 shorts
				// long.
				while (offset < Army.depotRecords.length) {
					short entryId = Army.depotRecords[offset];
					short entryMap = Army.depotRecords[offset + 1];
					short entrySize = Army.depotRecords[offset + 2];
					if (Army.currentMap == entryMap && objectId == entryId) { // found
						k = 1;
						break;
					}
					offset += 3 + entrySize * 2;
				}
				// When no record matches, offset becomes the array length, which is the position
				// handed to GameCanvas.splice for the new record.
				if (k == 0) {
					offset = Army.depotRecords.length; 
				}
			}
			if (Army.depotRecords == null || k == 0) {
				int random, n, pair;
				// An empty array gives the splice below something to insert into.
				if (Army.depotRecords == null) {
					Army.depotRecords = new short[0];
				}
				random = (event == 5 ? 0 : 1);
				// Event 5 stores its given resource pairs; event 6 gets 4 random resources of amount
				// 1 each.
				n = (random == 0 ? costs.length / 2 : 4);
				// The new record uses the same layout it is searched by: id, map, n, then n pairs.
				short[] record = new short[3 + 2 * n];
				record[0] = (short) objectId;
				record[1] = (short) Army.currentMap;
				record[2] = (short) n;
				for (pair = 0; pair < n; pair++) {
					if (random == 0) {
						record[3 + pair * 2] = costs[pair * 2];
						record[3 + pair * 2 + 1] = costs[pair * 2 + 1];
					} else {
						record[3 + pair * 2] = Army.randomArtifact();
						record[3 + pair * 2 + 1] = 1;
					}
				}
				Army.depotRecords = GameCanvas.splice(Army.depotRecords, record, offset, 0, 1);
			}
			// Whether the record was found or just inserted, costs are rebuilt from the record at
			// offset, so a depot visited again shows its stored contents rather than the passed
			// costs or fresh random ones.
			int n = Army.depotRecords[offset + 2];
			this.costs = new short[n * 2];
			for (k = 0; k < n; k++) {
				this.costs[k * 2] = Army.depotRecords[offset + 3 + k * 2];
				this.costs[k * 2 + 1] = Army.depotRecords[offset + 3 + k * 2 + 1];
			}
		}
		this.health = (byte) objectHealth;
	}

	/**
	 * Level 0 hides the object (id -1) whatever id is passed; an id equal to TYPE_MASK, the
	 * all-ones 13-bit value, also means no sprite.
	 */
	private void setFrame(int id, boolean flying) {
		if (level == 0) {
			spriteId = -1;
			isFlying = false;
		} else {
			spriteId = id;
			if (spriteId == Sprite.TYPE_MASK) {
				spriteId = -1;
			}
			isFlying = flying;
		}
	}

	public final void update() {
		if (!selected) {
			return;
		}
		if (moving) {
			finish: {
				// The walk ends when the steps allowance is used up or the last path point is
				// next; the last point is the target and is not walked onto here.
				if (pathIndex >= steps || pathIndex >= GameCanvas.path.length / 2 - 1) {
					// The target is examined only while the allowance still covers it: an object
					// there becomes the battle encounter, and an empty tile under the cursor with
					// flag 3 shows a message. Any other empty tile leaves the block, so the object
					// walks onto that point and stops on the following frame.
					if (pathIndex < steps && pathIndex == GameCanvas.path.length / 2 - 1) { // endpoint
						byte tx = GameCanvas.path[pathIndex * 2];
						byte ty = GameCanvas.path[pathIndex * 2 + 1];
						int i;
						if ((i = Army.unitAt(Army.mapObjects, tx, ty)) == -1) { // not found object
							if (GameCanvas.tileFlag(GameCanvas.tileAt(GameCanvas.mapBytes(), GameCanvas.cursorX, GameCanvas.cursorY)) != 3) {
								break finish;
							}
							GameCanvas.showMessage(794, 82, false, -4);
						} else {
		                    // When the player's own object is hit, the target is its entry at
		                    // Army.activeObject.
		                    BattleMap.currentEncounter = Army.mapObjects[i].isPlayer?Army.mapObjects[Army.activeObject]:Army.mapObjects[i];
		                    BattleMap.pendingEvent = BattleMap.currentEncounter.event;
		                    // An encounter whose event is 0 but whose object id is negative still
		                    // raises event 433.
		                    if(BattleMap.pendingEvent == 0 && BattleMap.currentEncounter.objectId < 0) BattleMap.pendingEvent=433;
						}
					} else if (pixelX <= 0) {
						Army.nextMap = Army.currentMap - 1;
						pixelX = (GameCanvas.mapCols() - 1) * GameCanvas.tileWidth;
					} else if (pixelX >= (GameCanvas.mapCols() - 1) * GameCanvas.tileWidth) {
						Army.nextMap = Army.currentMap + 1;
						pixelX = 0;
					} else if (pixelY <= 0) {
						Army.nextMap = Army.currentMap - 3;
						pixelY = (GameCanvas.mapRows() - 1) * GameCanvas.tileHeight;
					} else if (pixelY >= (GameCanvas.mapRows() - 1) * GameCanvas.tileHeight) {
						Army.nextMap = Army.currentMap + 3;
						pixelY = 0;
					}
					moving = false;
					if (isPlayer && isFlying) {
						setFrame(spriteId, false);
					}
					// The tile is recomputed from pixels so that a wrapped edge position lands on
					// the matching tile of the new map.
					tileX = pixelX / GameCanvas.tileWidth;
					tileY = pixelY / GameCanvas.tileHeight;
					Army.placeObject(objectId, tileX, tileY, Army.nextMap, -1);
					// The points walked come off the allowance: steps 5 after a 3-point walk
					// leaves 2, and at 0 or below the object is reported finished.
					steps -= pathIndex;
					if (isPlayer) {
						Army.playerSteps = (short) steps;
					}
					if (steps <= 0) {
						Army.finishedObject = objectId;
					}
					// The final path point is remembered only for the player, and only when there
					// is no battle target and no map change; a walk that reaches it forgets it.
					if (BattleMap.pendingEvent == -1 && Army.nextMap == -1) {
						if (isPlayer && GameCanvas.path.length / 2 > pathIndex) {
							Army.targetX = GameCanvas.path[GameCanvas.path.length - 2];
							Army.targetY = GameCanvas.path[GameCanvas.path.length - 1];
						} else if (isPlayer) {
							Army.targetX = -1;
							Army.targetY = -1;
						}
					} else {
						Army.targetX = -1;
						Army.targetY = -1;
					}
					// Clearing the shared path and the index lets the next selection start a fresh
					// walk.
					GameCanvas.path = null;
					pathIndex = 0;
					Army.markRedrawAround(tileX, tileY);
					return;
				}
			}
			// Pixels per frame double with each speed level: level 0 gives 4, level 1 gives 8 and
			// level 2 gives 16.
			int sx = 2 << (Army.speedLevel + 1);
			byte tx = GameCanvas.path[pathIndex * 2];
			byte ty = GameCanvas.path[pathIndex * 2 + 1];
			int x = tx * GameCanvas.tileWidth;
			int y = ty * GameCanvas.tileHeight;
			// The old y is kept to detect a row change once this point is reached.
			int py = pixelY;
			pixelX = GameCanvas.approach(pixelX, x, sx);
			pixelY = GameCanvas.approach(pixelY, y, sx);

			int dir = -1;
			boolean facingLeft = this.facingLeft;
			if (pixelX < x) { 
				dir = 1;
				facingLeft = false;
			} else if (pixelX > x) {
				dir = 2;
				facingLeft = true;
			} else if (pixelY > y) { 
				dir = 3;
			} else if (pixelY < y) {
				dir = 0;
			}
			// Only the player switches to its moving frame while still travelling; other objects
			// just take the new facing.
			if (isPlayer) {
				if (dir != -1) {
					setFrame(Army.playerSprite(), true);
				}
			} else {
				this.facingLeft = facingLeft;
			}
			
			// Tile and pathIndex advance only when both coordinates sit exactly on the path point.
			if (pixelX == x && pixelY == y) {
				if (py != pixelY) {
					// Sorting reorders the objects, so Army.activeObject is pointed at the same object again.
					MapObject cur = Army.mapObjects[Army.activeObject];
					GameCanvas.sortSprites(Army.mapObjects);
					for (int k = 0; k < Army.mapObjects.length; k++) {
						if (Army.mapObjects[k] == cur) {
							Army.activeObject = k;
						}
					}
				}
				tileX = tx;
				tileY = ty;
				pathIndex++;
			}
		} else if (selected && !isPlayer) {
			// A pending battle event holds a selected non-player object in place.
			if (BattleMap.pendingEvent != -1) {
				return;
			}
			if (GameCanvas.path != null) {
				moving = true;
				// A hidden object (sprite -1) takes its unit type's sprite when it starts to move.
				if (spriteId == -1) {
					setFrame(BattleMap.unitTypeField(unitType, 0), BattleMap.unitTypeFieldFlags(unitType, 0) == 2);
				}
				Army.markRedrawAround(tileX, tileY);
			} else {
				// Without a path there is nothing to walk, so the object is reported finished at
				// once.
				Army.finishedObject = objectId;
			}
		}
	}
}
