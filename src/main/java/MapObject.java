public final class MapObject extends Sprite {
	public int objectId;
	public int frame;
	public byte level;
	public short kind;
	public short sprite;
	public byte destroyed;
	public byte health;
	public short[] costs;

	/**
	 * Id 0 is the player. A negative unit kind marks a destroyed object with no sprite, and frame
	 * keeps the absolute value.
	 */
	public MapObject(int id) {
		isPlayer = id == 0;
		objectId = id;
		tileX = World.objectX(objectId);
		tileY = World.objectY(objectId);
		pixelX = tileX * 16;
		pixelY = tileY * 16;
		level = (byte) (isPlayer ? World.playerLevel() : World.objectLevel(id));
		int frame = World.objectUnitKind(id);
		this.frame = MainCanvas.abs(frame);
		steps = level;
		int spriteInfo = World.objectSprite(id);
		destroyed = 0;
		if (isPlayer) {
			setFrame(World.playerSprite(), false);
		} else {
			if (frame < 0) {
				spriteId = -1;
				destroyed = 1;
				isFlying = false;
			} else {
				// The low 13 bits are the sprite id; type 2 in the higher bits means flying.
				setFrame(spriteInfo & Sprite.TYPE_MASK, (spriteInfo >> 13) == 2);
			}
		}
		pathIndex = 0;
		kind = (short) World.objectType(id);
		sprite = (short) World.objectIcon(id);
		visible = true;
		costs = World.objectCosts(objectId);
		this.health = 5;
	}

	public MapObject(int id, int tx, int ty, int level, int frame, int kind,
			int objectHealth, short[] objectCosts, short objectSprite) {
		objectId = id;
		this.tileX = tx;
		this.tileY = ty;
		this.pixelX = this.tileX * 16;
		pixelY = this.tileY * 16;
		this.level = (byte) level;
		this.frame = MainCanvas.abs(frame);
		this.steps = this.level;
		this.isPlayer = false;
		destroyed = 0;
		if (frame < 0) {
			spriteId = -1;
			destroyed = 1;
			isFlying = false;
		} else {
			setFrame(Battle.unitSprite(frame, 0), Battle.unitSpriteType(frame, 0) == 2);
		}
		pathIndex = 0;
		this.kind = (short) kind;
		if (objectSprite != -1) {
			sprite = objectSprite;
		} else if (kind == 5) {
			sprite = 689;
		} else if (kind == 6) {
			sprite = 690;
		} else if (kind == 431 || kind == 432) {
			sprite = 688;
		} else {
			sprite = 15;
		}
		visible = true;
		if (kind == 5 || kind == 6) {
			// Records: object id, map index, entry count, then (resource, amount) pairs
			int j = 0;
			int k = 0;
			if (World.depotRecords != null) {
				while (j < World.depotRecords.length) {
					short entryId = World.depotRecords[j];
					short entryMap = World.depotRecords[j + 1];
					short entrySize = World.depotRecords[j + 2];
					if (World.mapIndex == entryMap && objectId == entryId) { // found
						k = 1;
						break;
					}
					j += 3 + entrySize * 2;
				}
				if (k == 0) {
					j = World.depotRecords.length; 
				}
			}
			if (World.depotRecords == null || k == 0) {
				int m, n, o;
				if (World.depotRecords == null) {
					World.depotRecords = new short[0];
				}
				m = (kind == 5 ? 0 : 1);
				k = 0;
				for (int i = 0; i < objectCosts.length / 2; i++) {
					if (objectCosts[i * 2 + 1] > 0) {
						k++;
					}
				}
				// Kind 5 stores its given resource pairs; kind 6 gets 4 random resources of amount
				// 1 each.
				n = (m == 0 ? k : 4);
				short[] t = new short[3 + 2 * n];
				t[0] = (short) objectId;
				t[1] = (short) World.mapIndex;
				t[2] = (short) n;
				for (o = 0; o < n; o++) {
					if (m == 0) {
						t[3 + o * 2] = objectCosts[o * 2];
						t[3 + o * 2 + 1] = objectCosts[o * 2 + 1];
					} else {
						t[3 + o * 2] = World.randomResource();
						t[3 + o * 2 + 1] = 1;
					}
				}
				World.depotRecords = MainCanvas.spliceShorts(World.depotRecords, t, j, 0, 1);
			}
			// Contents are always read back from the stored record, so a depot keeps them when it
			// is built again on the same map.
			int n = World.depotRecords[j + 2];
			objectCosts = new short[n * 2];
			for (k = 0; k < n; k++) {
				objectCosts[k * 2] = World.depotRecords[j + 3 + k * 2];
				objectCosts[k * 2 + 1] = World.depotRecords[j + 3 + k * 2 + 1];
			}
		}
		if (objectCosts != null) {
			int count = 0;
			this.costs = new short[objectCosts.length];
			for (int i = 0; i < objectCosts.length / 2; i++) {
				if (objectCosts[i * 2 + 1] > 0) {
					this.costs[i * 2] = objectCosts[i * 2];
					this.costs[i * 2 + 1] = objectCosts[i * 2 + 1];
					count++;
				}
			}
			this.costs = MainCanvas.truncate(this.costs, count * 2);
		} else {
			this.costs = null;
		}
		this.health = (byte) objectHealth;
	}

	private void setFrame(int id, boolean flying) {
		// Level 0 objects draw nothing. An id equal to TYPE_MASK also means no sprite.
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
				// The move stops when steps run out or the end of the path is reached.
				if (pathIndex >= steps || pathIndex >= MainCanvas.path.length / 2 - 1) {
					if (pathIndex < steps && pathIndex == MainCanvas.path.length / 2 - 1) { // endpoint
						byte tx = MainCanvas.path[pathIndex * 2];
						byte ty = MainCanvas.path[pathIndex * 2 + 1];
						int i;
						if ((i = World.findAt(World.objects, tx, ty)) == -1) { // not found object
							if (MainCanvas.tileType(MainCanvas.tileAt(MainCanvas.currentLayer(), MainCanvas.cursorX, MainCanvas.cursorY)) != 3) {
								// Leaving the block lets the object step onto the last tile; the
								// next update ends the move through the edge checks.
								break finish;
							}
							MainCanvas.showMessage(794, 82, false, -4);
						} else {
		                    // When the player's own object is hit, the target is its entry at
		                    // playerObjectIndex.
		                    Battle.targetObject = World.objects[i].isPlayer?World.objects[World.playerObjectIndex]:World.objects[i];
		                    Battle.targetType = Battle.targetObject.kind;
		                    if(Battle.targetType == 0 && Battle.targetObject.objectId < 0) Battle.targetType=433;
						}
					} else if (pixelX <= 0) {
						World.nextMap = World.mapIndex - 1;
						pixelX = (MainCanvas.mapWidth() - 1) * MainCanvas.tileWidth;
					} else if (pixelX >= (MainCanvas.mapWidth() - 1) * MainCanvas.tileWidth) {
						World.nextMap = World.mapIndex + 1;
						pixelX = 0;
					} else if (pixelY <= 0) {
						World.nextMap = World.mapIndex - 3;
						pixelY = (MainCanvas.mapHeight() - 1) * MainCanvas.tileHeight;
					} else if (pixelY >= (MainCanvas.mapHeight() - 1) * MainCanvas.tileHeight) {
						World.nextMap = World.mapIndex + 3;
						pixelY = 0;
					}
					moving = false;
					if (isPlayer && isFlying) {
						setFrame(spriteId, false);
					}
					tileX = pixelX / MainCanvas.tileWidth;
					tileY = pixelY / MainCanvas.tileHeight;
					World.moveObject(objectId, tileX, tileY, World.nextMap, -1);
					// Steps left after this walk; at 0 the object has finished.
					steps -= pathIndex;
					if (isPlayer) {
						World.playerSteps = (short) steps;
					}
					if (steps <= 0) {
						World.finishedObject = objectId;
					}
					// The final path point is remembered only for the player, and only when there
					// is no battle target and no map change.
					if (Battle.targetType == -1 && World.nextMap == -1) {
						if (isPlayer && MainCanvas.path.length / 2 > pathIndex) {
							World.lastTargetX = MainCanvas.path[MainCanvas.path.length - 2];
							World.lastTargetY = MainCanvas.path[MainCanvas.path.length - 1];
						}
					} else {
						World.lastTargetX = -1;
						World.lastTargetY = -1;
					}
					MainCanvas.path = null;
					pathIndex = 0;
					World.centerOn(tileX, tileY);
					return;
				}
			}
			int sx = 2 << (World.speed + 1);
			byte tx = MainCanvas.path[pathIndex * 2];
			byte ty = MainCanvas.path[pathIndex * 2 + 1];
			int x = tx * MainCanvas.tileWidth;
			int y = ty * MainCanvas.tileHeight;
			int py = pixelY;
			pixelX = MainCanvas.approach(pixelX, x, sx);
			pixelY = MainCanvas.approach(pixelY, y, sx);

			int dir = -1;
			// The local copy keeps the player's facing unchanged; only other objects turn.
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
			if (isPlayer) {
				if (dir != -1) {
					setFrame(World.playerSprite(), true);
				}
			} else {
				this.facingLeft = facingLeft;
			}
			
			if (pixelX == x && pixelY == y) {
				// Draw order is sorted again only when this step changed the vertical position.
				if (py != pixelY) {
					MainCanvas.sortSprites(World.objects);
				}
				tileX = tx;
				tileY = ty;
				pathIndex++;
			}
		} else if (selected && !isPlayer) {
			// While a battle target is pending, a non-player object waits. With no path it
			// finishes at once.
			if (Battle.targetType != -1) {
				return;
			}
			if (MainCanvas.path != null) {
				moving = true;
				if (spriteId == -1) {
					setFrame(Battle.unitSprite(frame, 0), Battle.unitSpriteType(frame, 0) == 2);
				}
				World.centerOn(tileX, tileY);
			} else {
				World.finishedObject = objectId;
			}
		}
	}
}
