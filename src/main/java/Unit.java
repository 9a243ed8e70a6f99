/*
 * Battle stacks whose strength is energy, equal to count × hit points, with stats taken from
 * BattleMap's type tables plus the army's attribute bonuses. update() runs per frame: it walks
 * along GameCanvas.path and attacks a unit standing on the endpoint, advances a projectile toward
 * target while chasing, returns to idle when an animation ends, and lets the AI choose an action
 * for the active unit. Timed effects are packed ints that addEffect applies, removeEffect undoes
 * and tickEffects counts down.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A stack of units on the battle field: stats, timed effects and an optional
 * chase target.
 */
public final class Unit extends Sprite {
	public int armySlot;
	public int type;
	public int count;
	public int initialCount;
	public int energy; // Энергия
	public int damageType;

	public int shotRange;
	public int attack; // Атака
	public int rangedAttack;
	public int defence;
	public int rangedDefence;
	public int minDamage;
	public int maxDamage;
	public int initiative;
	public int action;
	public int spellCasts;
	public boolean canRetaliate;
	public boolean chasing; // Погоня за целью
	public boolean isLocal;
	public boolean ready;
	public byte[] abilities = null;
	// Each entry: bits 0-9 effect id, bits 10-19 remaining duration, bits 20+ stored value
	private int[] effects = null;
	public Unit target;

	public Unit(int type, int count, int owner, int column, int row, int[] attrs, boolean isLocal, int armySlot) {
		this.armySlot = armySlot;
		this.type = type;
		this.count = count;
		this.isPlayer = owner == 0;
		tileX = column;
		tileY = row;
		this.isLocal = isLocal;
		pixelX = BattleMap.cellX(tileX, tileY);
		pixelY = BattleMap.cellY(tileY);
		if (isLocal) {
			initialCount = this.count;
		}
		// Energy is the stack's total hit points; for example, 10 units of 4 hit points give 40.
		this.energy = this.count * BattleMap.unitHitPoints(this.type);
		this.damageType = BattleMap.unitDamageType(this.type);
		// setAction looks sprites up by type, so it must run after type is set; action 0 with
		// timer -1 is the idle state.
		setAction(0, -1);
		this.steps = BattleMap.unitSpeed(this.type);
		// Player stacks gain 1 step for equipped ability 11 and 2 steps for ability 12, and ranged
		// player stacks get one extra range.
		if (isPlayer) {
			if (Army.hasEquippedAbility(11)) {
				this.steps++;
			}
			if (Army.hasEquippedAbility(12)) {
				this.steps += 2;
			}
		}
		shotRange = BattleMap.unitShotRange(this.type);
		abilities = BattleMap.unitAbilities(this.type);
		if (shotRange > 1 && isPlayer) {
			shotRange++;
		}
		short[] baseStats = BattleMap.unitBaseStats(this.type);
		// Without attributes, zero bonuses are used.
		if (attrs == null) {
			attrs = new int[6];
		}
		attack = attrs[0] + baseStats[0];
		defence = attrs[1] + baseStats[1];
		rangedAttack = attrs[2] + baseStats[2];
		rangedDefence = attrs[3] + baseStats[3];
		// Damage is half the summed value, rounded down; for example, bonus 3 plus base 6 gives 4.
		minDamage = (attrs[4] + baseStats[4]) / 2;
		maxDamage = (attrs[5] + baseStats[5]) / 2;
		initiative = BattleMap.unitInitiative(this.type);
		target = null;
		facingLeft = !isPlayer;
		visible = true;
		selected = false;
		moving = false;
		pathIndex = 0;
		canRetaliate = true;
		ready = true;
		spellCasts = 0;
	}

	public final void paint(Graphics g, int offsetX, int offsetY, int[] clip) {
		if (type == 27) {
			facingLeft = false;
		}
		// Offsets of -8 and -16 shift the drawing from the cell position to the sprite's top-left.
		int x = pixelX + offsetX - 8;
		int y = pixelY + offsetY - 16;
		super.paint(g, x, y, clip);
		if (findEffect(0) != -1 && visible) {
			GameCanvas.drawImage(g, 97, x + 8, y + 8, false, clip);
		}
		if (findEffect(3) != -1 && findEffect(0) == -1 && visible) {
			GameCanvas.drawImage(g, 96, x + 8, y + 8, false, clip);
		}
		// The count label is drawn only while the stack is standing. Effects 1, 2 and 5 force the
		// red channel to full, and effects 4, 6, 7, 8 and 11 force the green channel.
		if (count > 0 && !moving && !chasing) {
			byte[] text = GameCanvas.encodeText("" + count);
			int tw = GameCanvas.textWidth(text, 0, text.length);
			int th = GameCanvas.lineHeight();
			// When facing left, the label ends at x+6 instead of starting there.
			int px = x + (6 - (facingLeft ? tw : 0));
			int py = y - 4;
			GameCanvas.setClip(g, clip);
			int color = this.selected ? 0x1C44D8 : isPlayer ? 0x000000 : 0x7C3B7E;
			if (findEffect(1) != -1 || findEffect(2) != -1
					|| findEffect(5) != -1) {
				color |= 0xFF0000; // R
			}
			if (findEffect(4) != -1 || findEffect(7) != -1
					|| findEffect(6) != -1 || findEffect(8) != -1
					|| findEffect(11) != -1) {
				color |= 0x00FF00; // G
			}
			g.setColor(color);
			g.fillRect(px, py - th, tw, th);
			if (this.selected) {
				g.setColor(0xB7FF8B);
				g.drawRect(px - 1, py - th, tw + 1, th);
			}
			GameCanvas.drawText(g, text, px, py, 8, clip, isPlayer ? 0x1 : 0x0);
		}
		if (chasing && BattleMap.projectileSprite != -1 && target != null) {
			// s is the projectile's flight length in frames: the larger pixel gap divided by 8,
			// capped at 8. A 40-pixel gap gives 5 frames, each covering a fifth of the way, and
			// pathIndex counts the frames.
			int s = GameCanvas.min(8, GameCanvas.max(GameCanvas.abs(target.pixelX - pixelX), GameCanvas.abs(target.pixelY - pixelY)) / 8);
			int dx = pixelX + BattleMap.cellWidth / 2 + ((target.pixelX - pixelX) / s) * pathIndex + GameCanvas.mapOffsetX;
			int dy = pixelY + BattleMap.cellHeight / 2 + ((target.pixelY - pixelY) / s) * pathIndex + GameCanvas.mapOffsetY;
			GameCanvas.drawImage(g, BattleMap.projectileSprite & 0x1FFF, dx, dy, target.pixelX < pixelX, clip);
		}
	}

	public final void update() {
		if (moving) {
			int x = 0;
			int y = 0;
			// Facing turns toward the next path point before the unit moves.
			if (GameCanvas.path.length / 2 > pathIndex) {
				x = BattleMap.cellX(GameCanvas.path[pathIndex * 2], GameCanvas.path[pathIndex * 2 + 1]);
				y = BattleMap.cellY(GameCanvas.path[pathIndex * 2 + 1]);
				if (pixelX > x) {
					facingLeft = true;
				} else if (pixelX < x) {
					facingLeft = false;
				}
			}
			// Past the last point the walk is over and the turn ends. Exactly at the last point, a
			// unit other than the active one standing there is attacked instead of walked onto; if
			// the point is empty, the unit walks onto it.
			if (pathIndex >= GameCanvas.path.length / 2 - 1) {
				if (pathIndex != GameCanvas.path.length / 2 - 1) {
					setAction(0, -1);
					BattleMap.turnOver = true;
					moving = false;
					pathIndex = 0;
					return;
				}
				// endpoint of path
				int i;
				if ((i = Army.unitAt(BattleMap.units, GameCanvas.path[pathIndex * 2], GameCanvas.path[pathIndex * 2 + 1])) != -1 && i != BattleMap.activeUnit) {
					BattleMap.attack(this, BattleMap.units[i], 0);
					moving = false;
					pathIndex = 0;
					return;
				}
			}
			// Same speed rule as on the map: 4 pixels per frame at speed level 0, doubling with
			// each level.
			int sx = 2 << (Army.speedLevel + 1);
			pixelX = GameCanvas.approach(pixelX, x, sx);
			pixelY = GameCanvas.approach(pixelY, y, sx);
			if (pixelX == x && pixelY == y) {
				// Units are re-sorted only when the reached point lies on a different row.
				if (GameCanvas.path[pathIndex * 2 + 1] != tileY) {
					// Sorting reorders units, so activeUnit is pointed at the same unit again.
					Unit cur = BattleMap.units[BattleMap.activeUnit];
					GameCanvas.sortSprites(BattleMap.units);
					for (int k = 0; k < BattleMap.units.length; k++) {
						if (BattleMap.units[k] == cur) {
							BattleMap.activeUnit = k;
						}
					}
				}
				tileX = GameCanvas.path[pathIndex * 2];
				tileY = GameCanvas.path[pathIndex * 2 + 1];
				pathIndex++;
			}
		}
		if (chasing) {
			int x0 = pixelX;
			int y0 = pixelY;
			int x = target.pixelX;
			int y = target.pixelY;
			if (x0 > x) {
				facingLeft = true;
			} else if (x0 < x) {
				facingLeft = false;
			}
			int s = GameCanvas.min(8, GameCanvas.max(GameCanvas.abs(x - x0), GameCanvas.abs(y - y0)) / 8);
			// The hit lands after s projectile frames, or at once when there is no projectile
			// sprite; a unit with ability 18 casts spell 14 on the target's tile instead of
			// attacking.
			if (pathIndex >= s || BattleMap.projectileSprite == -1) {
				if (hasAbility(18)) {
					BattleMap.castSpell(14, target.tileX, target.tileY);
					BattleMap.actionTaken = true;
					target = null;
				} else {
					int d = BattleMap.distanceTo(target.tileX, target.tileY);
					// Attack mode is 3 beyond shotRange distance and 2 within it.
					BattleMap.attack(this, target, (d > shotRange) ? 3 : 2);
					target = null;
				}
				chasing = false;
				pathIndex = 0;
			} else {
				pathIndex++;
			}
		}
		// An ended animation, or auto battle, which skips the wait, returns the unit to idle,
		// except that a hidden unit ending action 3 switches to action 4. A target kept without a
		// chase is then hit with attack mode 1.
		if (action != 1 && timer != -1 && (GameCanvas.animationFinished(timer) || BattleMap.autoBattle)) {
			if (action == 3 && !visible) {
				setAction(4, GameCanvas.frame);
			} else {
				setAction(0, -1);
			}
			if (!chasing && target != null) {
				BattleMap.attack(this, target, 1);
				target = null;
			}
		} else if (selected && BattleMap.units[BattleMap.activeUnit].equals(this) && !BattleMap.actionTaken && !BattleMap.turnOver && !BattleMap.castAiSpell()
				&& (!isPlayer || BattleMap.autoBattle)) {
			if (BattleMap.autoBattle
					|| (System.currentTimeMillis() - BattleMap.turnStartTime > 800L)) {
				BattleMap.turnOver = !BattleMap.aiChooseTarget(null);
			}
		}
	}

	/**
	 * Returns the energy change actually kept. A loss recomputes count rounded up: 40 energy at 4
	 * hit points losing 5 leaves 35 and 9 units. A gain is capped at count × hit points, so it
	 * never raises count, and a capped heal returns less than e.
	 */
	public final int changeHealth(int e) {
		int oldCount = this.count;
		int oldEnergy = this.energy;
		this.energy += e;
		if (this.energy <= 0) {
			this.count = 0;
			visible = false;
			selected = false;
		} else {
			int m = BattleMap.unitHitPoints(type);
			if (oldEnergy > this.energy) { // Энергия уменьшилась
				this.count = (this.energy + m - 1) / m;
			} else {
				this.energy = GameCanvas.min(this.energy, this.count * m);
			}
		}
		// The floating text shows the change in unit count, not in energy.
		if (!BattleMap.autoBattle && oldCount != this.count) {
			BattleMap.addFloatingText(pixelX, pixelY, isPlayer ? 1 : 0, this.count - oldCount);
		}
		return this.energy - oldEnergy;
	}

	public final void setAction(int a, int t) {
		this.action = a;
		this.timer = t;
		// Action 4 uses one fixed sprite for every type; other actions look up the type's sprite,
		// and idle resets facing to the side's default.
		if (this.action == 4) {
			spriteId = 176;
			isFlying = true;
		} else {
			spriteId = BattleMap.unitTypeField(type, this.action);
			isFlying = BattleMap.unitTypeFieldFlags(type, this.action) == 2;
			if (this.action == 0) {
				facingLeft = !isPlayer;
			}
		}
	}

	public final void setTarget(Unit u) {
		chasing = true;
		// Starts action 2 and the chase; pathIndex is reused as the projectile frame counter, so
		// it is reset.
		setAction(2, GameCanvas.frame);
		this.target = u;
		pathIndex = 0;
	}

	/**
	 * For some effects, count is overwritten with what removeEffect needs to undo it. Examples:
	 * the damage spread, the original steps, or the defence that was zeroed.
	 */
	public final void addEffect(int attr, int duration, int count) {
		switch (attr) {
		case 2:
			// Each stat loses half of itself rounded down, so 7 becomes 4.
			attack -= attack / 2;
			rangedAttack -= rangedAttack / 2;
			defence -= defence / 2;
			rangedDefence -= rangedDefence / 2;
			break;
		case 4:
			count = maxDamage - minDamage;
			minDamage = maxDamage;
			break;
		case 5:
			count = maxDamage - minDamage;
			maxDamage = minDamage;
			break;
		case 6:
			count = steps;
			steps = GameCanvas.max(1, steps - 2);
			break;
		case 7:
			count = defence;
			defence = 0;
			break;
		case 8:
			defence += count;
			rangedDefence += count;
			break;
		case 10:
			// count is a bonus in tenths of maxDamage: maxDamage 20 with count 5 gives +10.
			count = maxDamage * count * 10 / 100;
			minDamage += count;
			maxDamage += count;
			break;
		}
		if (effects == null) {
			// Duration keeps 10 bits and the value 12 bits. Because the value sits in the top
			// bits, reading it back with >>20 restores its sign: count -5 is stored as 0xFFB and
			// read back as -5.
			effects = new int[] { attr | ((duration & 0x3FF) << 10) | ((count & 0xFFF) << 20) };
		} else {
			effects = GameCanvas.splice(effects, new int[] { attr | ((duration & 0x3FF) << 10) | ((count & 0xFFF) << 20) }, effects.length, 1, 0);
		}
	}

	public final void removeEffect(int i) {
		// A stored value of 0 skips the undo step, and the entry is only dropped.
		int c = effects[i] >> 20;
		if (c != 0) {
			switch (effects[i] & 0x3FF) {
			case 2:
				attack *= 2;
				rangedAttack *= 2;
				defence *= 2;
				rangedDefence *= 2;
				break;
			case 4:
				minDamage = maxDamage - c;
				break;
			case 5:
				maxDamage = minDamage + c;
				break;
			case 6:
				steps = c;
				break;
			case 7:
				defence = c;
				break;
			case 8:
				defence -= c;
				rangedDefence -= c;
				break;
			case 10:
				minDamage -= c;
				maxDamage -= c;
				break;
			}
		}
		// An emptied list becomes null, which findEffect and tickEffects treat as having no
		// effects.
		effects = GameCanvas.splice(effects, new int[0], i, 1, 1);
		if (effects.length == 0) {
			effects = null;
		}
	}

	public final int findEffect(int attr) {
		if (effects != null) {
			for (int i = 0; i < effects.length; i++) {
				if ((effects[i] & 0x3FF) == attr) {
					return i;
				}
			}
		}
		return -1;
	}

	public final int getEffectValue(int i) {
		return effects[i] >> 20;
	}

	public final void tickEffects() {
		if (effects != null) {
			// Walks from the last entry down, so removing entry i does not shift entries still to
			// visit; removal can null the array, which the loop re-checks.
			int i = effects.length - 1;
			while (effects != null && i >= 0) {
				int c = (effects[i] >> 10) & 0x3FF;
				// Effect 1 applies its stored value to health on every tick while the unit is
				// visible, and a negative value also starts action 3.
				if ((effects[i] & 0x3FF) == 1 && visible) {
					int value = effects[i] >> 20;
					changeHealth(value);
					if (value < 0) {
						setAction(3, GameCanvas.frame);
					}
				}
				// A duration above 1 is decremented in place, and at 1 or less the effect is
				// removed and undone, so duration 2 lasts two ticks.
				if (c > 1) {
					effects[i] = effects[i] & ~0xFFC00 | (c - 1) << 10;
				} else if (c <= 1) {
					removeEffect(i);
				}
				i--;
			}
		}
	}

	public final boolean hasAbility(int id) {
		if (abilities == null) {
			return false;
		}
		for (int i = 0; i < abilities.length; i++) {
			if (abilities[i] == id) {
				return true;
			}
		}
		return false;
	}
}
