/*
 * A stack of identical units on the tactical map: it tracks how many members remain and their
 * pooled hit points, takes its stats from BattleMap tables plus passed-in bonuses, and drives
 * movement, chase and attack animation once per frame. update walks the path stored as x,y pairs
 * in GameCanvas.selectedData. It hands off to BattleMap.resolveCombat when the last tile is held
 * by another unit or when a chase or attack animation finishes. setState chooses the animation
 * frame for each state. Timed effects are packed into ints; applyEffect adds them, updateEffects
 * counts them down, and removeEffect undoes them.
 */
import javax.microedition.lcdui.Graphics;

// класс юнита на тактической карте
public final class BattleUnit extends PlayerUnit
{
	public int quantity;			// хранится число в стеке
	/**
	 * Only set for elite stacks; for other stacks it stays 0.
	 */
	public int baseQuantity;		// исходное число в стеке (для элиты)
	/**
	 * Starts as quantity times the per-member value from BattleMap.getUnitSight, and adjustHp
	 * derives quantity back from it.
	 */
	public int stackHp;				// общее число жизней в стеке
	public int team;				// номер команды-владельца
	public boolean active;			// активен ли юнит
	public boolean ready;			// мог ли он ходить в текущем ходу
	public boolean isElite;			// является ли элитой
	public boolean hasTarget;		// есть ли цель для преследования
	public int kind;				// тип юнита
	public byte[] skillIds = null;	// массив специальных способностей юнита
	public int range;				// дальность перемещения
	/**
	 * States used here: 0 is idle, 2 is set by startChase, 3 is set when a damage-over-time tick
	 * hurts the stack, and 4 follows an expired state 3 on a stack that is no longer visible;
	 * state 1 is never timed out by update.
	 */
	public int state;				// состояние (живет, умирает, атакует)
	public int tick;
	public int visionRange;			// дальность обзора и атаки
	public int attack;
	public int armor;
	public int damage;
	public int magic;
	public int currentValue;
	public int maxValue;
	/**
	 * The value is written as 12 bits and read back with a sign-extending shift, so values from
	 * -2048 to 2047 keep their sign.
	 */
	private int[] effects = null;	// массив текущих эффектов; биты:
									// 0-9: id, 10-19: duration, 20-31: value
	public BattleUnit target;
	public int cost;



	/**
	 * side 0 makes the stack friendly. Friendly stacks get +1 moveSpeed from upgrade 11 and +2
	 * from upgrade 12, and +1 visionRange when it already exceeds 1.
	 */
	public BattleUnit(int type, int count, int side, int x, int y
					   , int[] params, boolean boss, int team)
	{
		this.team = team;
		kind = type;
		quantity = count;
		friendly = (side == 0);
		isElite = boss;
		tileX = x;
		tileY = y;
		pixelX = BattleMap.tileX(tileX, tileY);
		pixelY = BattleMap.tileY(tileY);
		if (isElite)
			baseQuantity = quantity;
		stackHp = quantity * BattleMap.getUnitSight(kind);
		range = BattleMap.getUnitTerrain(kind);
		setState(0, -1);
		moveSpeed = BattleMap.getUnitAttack(kind);
		if (friendly)
		{
			if (Army.hasUpgrade(11))
				moveSpeed++;
			if (Army.hasUpgrade(12))
				moveSpeed += 2;
		}
		visionRange = BattleMap.getUnitGroup(kind);
		skillIds = BattleMap.getUnitAbilities(kind);
		if (visionRange > 1 && friendly)
			visionRange++;
		short baseStats[] = BattleMap.getUnitStats(kind);
		// A null params array counts as six zero bonuses.
		if (params == null)
			params = new int[6];
		attack = params[0] + baseStats[0];
		damage = params[1] + baseStats[1];
		armor = params[2] + baseStats[2];
		magic = params[3] + baseStats[3];
		// Both values are halved after summing, rounding down for non-negative sums, e.g. 3 + 5
		// gives 4.
		currentValue = (params[4] + baseStats[4]) / 2;
		maxValue = (params[5] + baseStats[5]) / 2;
		cost = BattleMap.getUnitRange(kind);
		target = null;
		// Matches the facing that setState(0) restores: enemy stacks face left.
		facingLeft = !friendly;
		visible = true;
		selected = false;
		moving = false;
		pathIndex = 0;
		active = true;
		ready = true;
		tick = 0;
	}



	/**
	 * The sprite is drawn 8 pixels left of and 16 above the unit's pixel position, offset by ox,
	 * oy.
	 */
	public final void draw(Graphics g, int ox, int oy, int[] clip)
	{
		// Kind 27 is always drawn facing right.
		if (kind == 27)
			facingLeft = false;
		
		ox += pixelX - 8;
		oy += pixelY - 16;
		super.draw(g, ox, oy, clip);
		if (findEffect(0) != -1 && visible)
			GameCanvas.drawSpriteParts(g, 97, ox + 8
					, oy + 8, false, clip);
		// The overlay for effect 3 shows only when effect 0 is absent, so effect 0's overlay takes
		// precedence.
		if (findEffect(3) != -1 && findEffect(0) == -1 && visible)
			GameCanvas.drawSpriteParts(g, 96, ox + 8
					, oy + 8, false, clip);
		if (quantity > 0 && !moving && !hasTarget)
		{
			byte str[];
			int len = GameCanvas.measureText(str = GameCanvas.stringToBytes(quantity + ""), 0
											  , str.length);
			int hei = GameCanvas.lineHeight();
			// When facing left, the count label is shifted left by its own width so it sits on the
			// other side of the sprite.
			ox += 6 - (facingLeft ? len : 0);
			oy -= 4;
			GameCanvas.setClipRect(g, clip);
			// The red and green bits are ORed in separately, so a stack with effects from both
			// groups gets both.
			int back = (selected ? 0x1C44D8 : (friendly ? 0x0 : 0x7C3B7E));
			if (findEffect(1) != -1 || findEffect(2) != -1 
					|| findEffect(5) != -1)
				back = back | 0xFF0000;
			if (findEffect(4) != -1 || findEffect(7) != -1 
					|| findEffect(6) != -1 || findEffect(8) != -1 
					|| findEffect(11) != -1)
				back = back | 0xFF00;
			g.setColor(back);
			g.fillRect(ox, oy - hei, len, hei);
			if (selected)
			{
				g.setColor(0xB7FF8B);
				g.drawRect(ox - 1, oy - hei, len + 1, hei);
			}
			GameCanvas.drawText(g, str, ox, oy, 8, clip, (friendly ? 1 : 0));
		}
		if (hasTarget && BattleMap.targetIndex != -1 && target != null)
		{
			final int TARGET_ANIM_DURATION = 8;
			// Same step count as update: e.g. dx 40, dy 10 gives min(8, 40 / 8) = 5 steps, and the
			// projectile moves one fifth of the way per pathIndex. It is placed from map pixels
			// plus GameCanvas.offsetX/Y, not from ox, oy.
			int steps = GameCanvas.min(TARGET_ANIM_DURATION, GameCanvas.max(GameCanvas.abs(target.pixelX - pixelX)
					, GameCanvas.abs(target.pixelY - pixelY)) / TARGET_ANIM_DURATION);
			GameCanvas.drawSpriteParts(g, (BattleMap.targetIndex & 0x1FFF), pixelX + BattleMap.tileWidth / 2 
					+ (target.pixelX - pixelX) / steps * pathIndex + GameCanvas.offsetX, pixelY + BattleMap.tileHeight / 2 
					+ (target.pixelY - pixelY) / steps * pathIndex + GameCanvas.offsetY, target.pixelX < pixelX, clip);
		}
	}



	public final void update()
	{
		if (moving)
		{
			int x = 0, y = 0;
			// Past the last pair x and y stay 0, but the branch below then ends the move before
			// they are used.
			if (GameCanvas.selectedData.length / 2 > pathIndex)
			{
				x = BattleMap.tileX(GameCanvas.selectedData[(pathIndex << 1) + 0]
					, GameCanvas.selectedData[(pathIndex << 1) + 1]);
				y = BattleMap.tileY(GameCanvas.selectedData[(pathIndex << 1) + 1]);
				if (pixelX > x)
					facingLeft = true;
				else if (pixelX < x)
					facingLeft = false;
			}
			// On the last waypoint, the code checks whether the tile is occupied; one past it, the
			// move is finished.
			if (pathIndex >= GameCanvas.selectedData.length / 2 - 1)
			{
				if (pathIndex != GameCanvas.selectedData.length / 2 - 1)
				{
					// дошли до места, где кончается подсвеченная дорожка
					setState(0, -1);
					BattleMap.needsRefresh = true;
					moving = false;
					pathIndex = 0;
					return;
				}
				int trgIndex = Army.findUnitIndex(BattleMap.units, GameCanvas.selectedData[(pathIndex << 1) + 0]
						, GameCanvas.selectedData[(pathIndex << 1) + 1]);		// смотрим, не занято ли место, куда идем, юнитом
				// If the tile is held by the active unit itself, the stack steps onto it normally.
				if (trgIndex != -1 && trgIndex != BattleMap.activeUnit)	// если место занято другим юнитом, движение завершается боем
				{
					BattleMap.resolveCombat(this, BattleMap.units[trgIndex], 0);
					moving = false;
					pathIndex = 0;
					return;
				}
			}
			// speedLevel 0 gives 4 pixels per frame, 1 gives 8, and 2 gives 16.
			int platoonSpeed = 2 << (Army.speedLevel + 1);
			pixelX = GameCanvas.stepToward(pixelX, x, platoonSpeed);
			pixelY = GameCanvas.stepToward(pixelY, y, platoonSpeed);
			if (pixelX == x && pixelY == y)
			{
				// The units are re-sorted only when the row changes, and before tileY is
				// overwritten so the old row is compared.
				if (GameCanvas.selectedData[(pathIndex << 1) + 1] != tileY)
					GameCanvas.sortUnitsByTurn(BattleMap.units);
				tileX = GameCanvas.selectedData[(pathIndex << 1) + 0];
				tileY = GameCanvas.selectedData[(pathIndex << 1) + 1];
				pathIndex++;
			}
		}
		if (hasTarget)
		{
			int srcX = pixelX;
			int srcY = pixelY;
			int trgX = target.pixelX;
			int trgY = target.pixelY;

			if (srcX > trgX)
				facingLeft = true;
			else if (srcX < trgX)
				facingLeft = false;
			
			final int TARGET_ANIM_DURATION = 8;
			int steps = GameCanvas.min(TARGET_ANIM_DURATION, GameCanvas.max(GameCanvas.abs(trgX - srcX)
					, GameCanvas.abs(trgY - srcY)) / TARGET_ANIM_DURATION);
			// During a chase, pathIndex counts projectile steps, one per update, until steps is
			// reached.
			if (pathIndex < steps && BattleMap.targetIndex != -1)
				pathIndex++;
			else
			{
				// Skill 18 turns the hit into order 14 at the target's tile instead of resolving
				// combat here.
				if (hasSkill(18))
				{
					BattleMap.beginOrder(14, target.tileX, target.tileY);
					BattleMap.actionDone = true;
					target = null;
				}
				else
				{
					// Combat mode 3 is used when the target's tile cost exceeds visionRange,
					// otherwise mode 2.
					int distance = BattleMap.tileCost(target.tileX, target.tileY);
					BattleMap.resolveCombat(this, target, distance > visionRange ? 3 : 2);
					target = null;
				}
				hasTarget = false;
				pathIndex = 0;
			}
		}
		// проверяем, нет ли анимации, которая началась до этого, но еще не завершилась, или же нет
		// ли анимации, которую нужно только что начать
		if (state != 1 && delay != -1
				&& (GameCanvas.isFrameDue(delay) || BattleMap.autoPlay))
		{
			// A timed animation has expired, or autoPlay skips the wait.
			if (state == 3 && !visible)
				setState(4, GameCanvas.frameCounter);
			else
				setState(0, -1);
			// A target set without a chase means a pending strike, resolved with mode 1 once its
			// animation ends.
			if (!hasTarget && target != null)
			{
				BattleMap.resolveCombat(this, target, 1);
				target = null;
			}
		}
		else	// нет начатых анимаций, если здесь 
		{
			// AI turns run only for the selected active stack, when the stack is an enemy or
			// autoPlay is on. Because of short-circuiting, tryRetreat is only called after the
			// earlier checks pass. Without autoPlay, the call waits 800 ms after lastTurnTime.
			if (selected && BattleMap.units[BattleMap.activeUnit].equals(this) && !BattleMap.actionDone && !BattleMap.needsRefresh
				&& !BattleMap.tryRetreat() && (!friendly || BattleMap.autoPlay))
				if (BattleMap.autoPlay || (System.currentTimeMillis() - BattleMap.lastTurnTime) > 800)
						BattleMap.needsRefresh = !BattleMap.chooseTarget(null);
		}
	}
	
	
	
	/**
	 * Negative hp is damage. Returns the actual change to stackHp, which on death includes any
	 * overshoot below zero.
	 */
	public final int adjustHp(int hp)
	{
		int oldQuantity = quantity;
		int oldStack = stackHp;
		stackHp += hp;
		if (stackHp <= 0)
		{
			quantity = 0;
			visible = false;
			selected = false;
		}
		else
		{
			int hpPerUnit = BattleMap.getUnitSight(kind);
			// Losses round the member count up: with 10 per member, 45 minus 17 leaves 28 and 3
			// members. Healing is capped at the surviving members' full hp, so 28 plus 10 becomes
			// 30 and 2 is returned. An hp of 0 takes the healing branch and changes nothing.
			if (oldStack > stackHp)
				quantity = (stackHp + hpPerUnit - 1) / hpPerUnit;
			else // юнит исцелился
				stackHp = GameCanvas.min(stackHp, quantity * hpPerUnit);
		}
		// The change in member count is queued at the stack's position only when the player is
		// watching.
		if (!BattleMap.autoPlay && oldQuantity != quantity)
			BattleMap.queueCommand(pixelX, pixelY, friendly ? 1 : 0, quantity - oldQuantity);
		return stackHp - oldStack;
	}
	
	
	
	/**
	 * delay is the frame at which a timed animation started, or -1 when none is pending for update
	 * to time out.
	 */
	public final void setState(int st, int delay)
	{
		state = st;
		this.delay = delay;
		// State 4 uses fixed frame 173. Other states read frame and ranged from BattleMap tables,
		// with ranged true when the high bits equal 2.
		if (state == 4)
		{
			frame = 173;
			ranged = true;
		}
		else
		{
			frame = BattleMap.getUnitField(kind, state);
			ranged = BattleMap.getUnitHighBits(kind, state) == 2;
			if (state == 0)
				facingLeft = !friendly;
		}
	}
	
	
	
	/**
	 * pathIndex is reset because it doubles as the projectile step counter during a chase.
	 */
	public final void startChase(BattleUnit entity)
	{
		hasTarget = true; 
		setState(2, GameCanvas.frameCounter);
		target = entity;
		pathIndex = 0;
	}
	

	// добавляет эффект с длительностью effDur
	public final void applyEffect(int effId, int effDur, int value)
	{
		// Several ids replace value with what removeEffect needs to undo them: the gap to
		// maxValue, the old speed, or the old damage. Other ids store value as passed.
		switch (effId)
		{
			case 2:
				// Subtracting half keeps the larger half: an attack of 7 becomes 4.
				attack -= attack / 2;
				armor -= armor / 2;
				damage -= damage / 2;
				magic -= magic / 2;
				break;
			case 4:
				value = maxValue - currentValue;
				currentValue = maxValue;
				break;
			case 5:
				value = maxValue - currentValue;
				maxValue = currentValue;
				break;
			case 6:
				value = moveSpeed;
				moveSpeed = GameCanvas.max(1, moveSpeed - 2);
				break;
			case 7:
				value = damage;
				damage = 0;
				break;
			case 8:
				damage += value;
				magic += value;
				break;
			case 10:
				// value is a step of 10 percent: maxValue 50 with value 2 adds 10 to both
				// currentValue and maxValue.
				value = maxValue * value * 10 / 100;
				currentValue += value;
				maxValue += value;
				break;
		}
		// Example: id 6, duration 3, value 5 packs to (5 << 20) | (3 << 10) | 6.
		int value2 = ((value & 0xFFF) << 20) | ((effDur & 0x3FF) << 10) | effId;
		if (effects == null)
		{
			effects = new int[1];
			effects[0] = value2;
		}
		else
			effects = GameCanvas.spliceIntArray(effects, new int[]{value2}, effects.length, 1, 0);
	}

	
	// удаляет нужный эффект
	public final void removeEffect(int index)
	{
		int value;
		// The undo switch runs only when the stored value is non-zero.
		if ((value = effects[index] >> 20) != 0)
		{
			switch (effects[index] & 0x3FF)
			{
				case 2:
					attack += attack;
					armor += armor;
					damage += damage;
					magic += magic;
					break;
				case 4:
					currentValue = maxValue - value;
					break;
				case 5:
					maxValue = currentValue + value;
					break;
				case 6:
					moveSpeed = value;
					break;
				case 7:
					damage = value;
					break;
				case 8:
					damage -= value;
					magic -= value;
					break;
				case 10:
					currentValue -= value;
					maxValue -= value;
					break;
			}
		}

		// An emptied array is replaced by null, which findEffect and applyEffect treat as no
		// effects.
		effects = GameCanvas.spliceIntArray(effects, new int[0], index, 1, 1);
		if (effects.length == 0)
		    effects = null;
	}
	
	
	// возвращает индекс эффекта с нужным id
	public final int findEffect(int effId)
	{
		// Returns the first match; applyEffect does not prevent several entries with the same id.
		if (effects != null)
			for (int i = 0; i < effects.length; i++)
				if ((effects[i] & 0x3FF) == effId)
					return i;
		return -1;
	}
	
	
	// получение доп. параметра эффекта
	public final int getEffectValue(int index)
	{
		// Sign-extended, so negative stored values come back negative.
		return (effects[index] >> 20);
	}
	

	// обновление присоединенных эффектов
	public final void updateEffects()
	{
		// The duration stored at apply time is the number of ticks: 3 ticks, then removal when it
		// reads 1.
		if (effects != null)
		{
			// Iterating backwards keeps lower, unvisited indices in place after a removal, and
			// removing the last effect sets effects to null, which ends the loop.
			for (int i = effects.length - 1; effects != null && i >= 0; i--)
			{
				int duration = (effects[i] >> 10) & 0x3FF;
				// Effect 1 adds its value to hp on each tick while the stack is visible; this
				// local damage shadows the field, which is left untouched.
				if ((effects[i] & 0x3FF) == 1 && visible)
				{
					int damage = effects[i] >> 20;
					adjustHp(damage);
					if (damage < 0)
						setState(3, GameCanvas.frameCounter);
				}
				if (duration > 1)
					effects[i] = effects[i] & ~(0x3FF << 10) | ((duration - 1) << 10);	// decrement duration
				else if (duration <= 1)
					removeEffect(i);
			}
		}
	}
	
	
	// есть ли у отряда специальная способность из списка skillIds
	public final boolean hasSkill(int skillId)
	{
		if (skillIds == null) 
			return false;
		for (int i = 0; i < skillIds.length; i++)
			if (skillIds[i] == skillId)
				return true;
		return false;
	}
}
