/*
 * Runs the map's scripted events and the tactical battles fought on a 7 by 7 grid whose odd rows
 * are offset. processEvent reads event records from the short tables that loadEvents fills. The
 * opcode of each record picks an action: changing gold, objects, quest flags or dialogs, or
 * starting a battle through setupBattle. A record with a small negative gold amount runs a
 * numbered action in runScriptedAction, which mostly chooses the next pendingEvent. During a
 * battle, update is the per-step driver: it applies a finished spell, hands the turn on by
 * initiative through nextTurn, moves the cursor and ends the battle once one side is gone, with
 * collectResults writing losses back to the army. Battle state lives in static fields shared with
 * GameCanvas and Army (units, activeUnit, spellState, reachMap, GameCanvas.path and sharedData),
 * so setupBattle must run before update, paint or confirmAction.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class BattleMap {
   /**
    * Flat table of event records. eventScript[offset] is the opcode and its operands follow. An
    * opcode-13 record is a sequence, with its length at offset+1 and its event ids from offset+2.
    */
   private static short[] eventScript;
   /**
    * Maps a resolved event id to the offset of its record in eventScript. A value of -1 means the
    * event has no record, and processEvent then does nothing.
    */
   private static short[] eventIndex;
   /**
    * Event id for the next processEvent call, or -1 for none. runScriptedAction sets it to chain
    * one event to the next, because processEvent has already cleared it before calling the action.
    */
   public static int pendingEvent = -1;
   /**
    * Map object whose event is being run. processEvent reads its objectId, battleType, costs and
    * tile position from it, and update removes it after a victory when its id is 48 or more, or
    * -100 or less.
    */
   public static MapObject currentEncounter = null;
   /**
    * sequenceStart, sequenceLength and sequenceIndex describe a running opcode-13 sequence. While
    * the length is nonzero, each processEvent call takes the next id from it. The index starts at
    * 1 because the first id is run as soon as the sequence is found.
    */
   public static int sequenceStart = 0;
   public static int sequenceLength = 0;
   public static int sequenceIndex = 0;
   /**
    * Thirty quest flags, each 0, 1 or 2. Opcode 10 moves a flag from 0 to 1, opcode 11 moves it
    * from 1 to 2, and scripted actions set flags 20 to 25 to 1. Flag 29 set to 1 turns event 8
    * into event 0 on maps 0, 4 and 5.
    */
   public static byte[] questFlags = new byte[30];
   /**
    * Fourteen shorts per unit type, read by loadUnitTypes and unpacked by the unit* accessors
    * below. Field 4 is the name, 5 to 9 are packed stats, 10 and 11 the ability mask, 12 the
    * projectile and 13 the gold cost.
    */
   private static short[] unitTypes;
   /**
    * When set, drawReach outlines every cell with mark 0 before drawing the reach marks.
    */
   public static boolean showGrid = true;
   /**
    * Resolves a battle without input or animation. update then runs the whole fight at once
    * through runAutoBattle, applySpell stops waiting for animations, paint draws only the summary
    * screen, and processEvent skips the battle sound.
    */
   public static boolean autoBattle = false;
   /**
    * Forty-nine cells in row-major order (index = column + row * 7). buildPassMap fills it and
    * floodFill then spreads from the active unit. distanceTo reads |value| - 1 as a step count.
    */
   private static byte[] reachMap;
   /**
    * Pixel size of one cell, used by cellX and cellY to place units, marks and obstacles.
    */
   public static int cellWidth = 16;
   public static int cellHeight = 19;
   /**
    * Set by attack and applySpell when the active unit's action has finished. update consumes it
    * once per step and calls nextTurn.
    */
   public static boolean turnOver = false;
   // obstacle triples: column, row, sprite variant
   private static byte[] obstacles = null;
   /**
    * Sprite id taken from field 12 of the unit table when a ranged attack starts in moveOrAttack.
    */
   public static int projectileSprite = -1;
   /**
    * Player units come first (indices 0 to playerCount - 1) and enemies follow. setupBattle builds
    * the array and update sets it to null when the battle ends.
    */
   public static Unit[] units;
   /**
    * Index into units of the unit whose turn it is. nextTurn sets it to -1 only while it starts a
    * new round, then picks a unit again at once.
    */
   public static int activeUnit;
   // bits 0-1: spell phase, bits 2-3: cost mode, bits 4-8: spell id, bits 9+: power
   public static int spellState = 0;
   /**
    * GameCanvas.frame at which the current cast began. applySpell waits until
    * GameCanvas.animationFinished reports it is over.
    */
   public static int spellStartFrame;
   /**
    * Once set, the active unit can take no further cursor action. nextTurn and applySpell clear
    * it, and update sets it when the battle ends so nothing else can be done.
    */
   public static boolean actionTaken = false;
   public static long turnStartTime = 0L;

   /**
    * Reads resource "q" as two arrays, each prefixed by its count: eventIndex first, then
    * eventScript. An exception is swallowed, which leaves the arrays unread, so this must succeed
    * before processEvent can use them.
    */
   public static void loadEvents() {
      try {
         DataInputStream stream = GameCanvas.openResource("q");
         eventIndex = GameCanvas.readShorts(stream, stream.readShort());
         eventScript = GameCanvas.readShorts(stream, stream.readShort());
         stream.close();
      } catch (Exception e) {
      }

   }

   /**
    * Handles at most one event per call. A running sequence supplies the next id first. The id
    * then goes through GameCanvas.resolveEvent and is looked up in eventIndex, and the opcode of
    * the record chooses the action. An operand of -1 where an object id is expected stands for the
    * current encounter.
    */
   public static final void processEvent() {
      if(sequenceLength != 0) {
         // Example: a record 13, 3, a, b, c starts the sequence and runs a with the index at 1.
         // The next two calls run b and c, after which the index reaches 3, which equals the
         // length, and all three sequence fields are reset.
         pendingEvent = GameCanvas.resolveEvent(eventScript[sequenceStart + 2 + sequenceIndex]);
         ++sequenceIndex;
         if(sequenceIndex >= sequenceLength) {
            sequenceStart = 0;
            sequenceLength = 0;
            sequenceIndex = 0;
         }
      }

      if(pendingEvent == -1) {
         return;
      }

      // Requests state -4 before any record is dispatched. Cases below that assign nextState
      // themselves override this.
      if(GameCanvas.currentState != -4) {
         GameCanvas.nextState = -4;
      }

      if(pendingEvent == 8 && questFlags[29] == 1 && GameCanvas.indexOfByte(Army.currentMap, new short[]{0, 4, 5}) != -1) {
         pendingEvent = 0;
      }

      short eventId = GameCanvas.resolveEvent(pendingEvent);
      short offset = eventIndex[GameCanvas.resolveEvent(pendingEvent)];
      // Cleared before the dispatch so that a follow-up set by runScriptedAction queues for the
      // next call instead of being overwritten here.
      pendingEvent = -1;
      // On reaching a sequence record, the record of its first listed id is swapped in so that it
      // runs during this same call.
      if(offset != -1 && eventScript[offset] == 13) {
         sequenceStart = offset;
         sequenceLength = eventScript[offset + 1];
         offset = eventIndex[GameCanvas.resolveEvent(eventScript[sequenceStart + 2])];
         eventId = GameCanvas.resolveEvent(eventScript[sequenceStart + 2]);
         sequenceIndex = 1;
      }

      // a trailing space in the title marks a failed package integrity check
      if(MainMidlet.title.charAt(MainMidlet.title.length() - 1) == ' ') {
         // Example: on difficulty 1 the limit is 21, so the threshold lies between 21 * 24 - 12 -
         // 24 = 468 and 492.
         int limit = Army.depth == 0?30:(Army.depth == 1?21:18);
         if(Army.days < limit * 24 - 12 - GameCanvas.random(24)) {
            // Stops before the record is dispatched. Any sequence state updated above is kept, so
            // the next call moves on to the following id.
            GameCanvas.showMessage(83, 82, true, -100);
            return;
         }
      }

      if(offset == -1) {
         return;
      }

      // Opcodes 3, 5 and 9 fall back to this id when their object operand is -1. It is -1 when
      // there is no encounter.
      int encounterId = currentEncounter != null?currentEncounter.objectId:-1;
      switch(eventScript[offset]) {
      case 2:
         // Needs currentEncounter to be set. Its battleType picks the starting layout and its
         // costs array gives the enemy army as type and count pairs.
         setupBattle(currentEncounter.battleType, currentEncounter.costs);
         GameCanvas.nextState = -5;
         if(!autoBattle) {
            SoundManager.queueSound(1);
            return;
         }
         break;
      case 3: {
         // Places the object with the event in operand 1. Copies of the same object already loaded
         // in mapObjects get the same event, so the change also shows on the current map.
         int objectId = eventScript[offset + 2] == -1?encounterId:eventScript[offset + 2];
         Army.placeObject(objectId, -1, -1, -1, eventScript[offset + 1]);
         if(Army.mapObjects != null) {
            for(int k = 0; k < Army.mapObjects.length; ++k) {
               if(Army.mapObjects[k].objectId == objectId) {
                  Army.mapObjects[k].event = eventScript[offset + 1];
               }
            }
         }
         break;
      }
      case 4: {
         // Events 39 and 182 scale the operand by ten, so 50 becomes 500 gold. The scaling happens
         // before the check below, which means an operand of -5 on those events becomes -50 and
         // runs scripted action 50.
         int amount = eventScript[offset + 1];
         if(eventId == 39 || eventId == 182) {
            amount *= 10;
         }

         // Amounts from -1 to -58 are action numbers and add no gold: -7 runs action 7. Any other
         // value, including larger negative ones, is added to the gold.
         if(amount < 0 && amount >= -58) {
            runScriptedAction(-amount);
            return;
         }

         Army.gold += amount;
         GameCanvas.needsRepaint = true;
         return;
      }
      case 5: {
         // Moves an object to (x, y) on the given map, where a map of -1 is passed on as -125. The
         // object is first taken off the current map if it is there, and nextMap is set to reload
         // the current map when the object ends up on it.
         short map = eventScript[offset + 2];
         short x = eventScript[offset + 3];
         short y = eventScript[offset + 4];
         int objectId = eventScript[offset + 1] == -1?encounterId:eventScript[offset + 1];
         if(Army.objectMap(objectId) == Army.currentMap) {
            Army.removeObjectById(objectId);
         }

         Army.placeObject(objectId, x, y, map == -1?-125:map, -1);
         if(Army.objectMap(objectId) == Army.currentMap) {
            Army.nextMap = Army.currentMap;
         }

         // Moving object 0 sets nextMap to the map in the record, which overrides the reload set
         // just above.
         if(objectId == 0) {
            Army.nextMap = map;
            return;
         }
         break;
      }
      case 6: {
         // Puts the encounter's column in the middle of the view and its row four tiles below the
         // top, clamped at 0. Example: tileX 10, 8 view columns and 16-pixel tiles give (10 - 4) *
         // 16 = 96.
         if(Army.mapObjects != null) {
            GameCanvas.cameraX = GameCanvas.max(0, (currentEncounter.tileX - GameCanvas.viewColumns / 2) * GameCanvas.tileWidth);
            GameCanvas.cameraY = GameCanvas.max(0, (currentEncounter.tileY - 4) * GameCanvas.tileHeight);
         }

         GameCanvas.captureBackground(Army.mapObjects != null, true);
         short titleId = eventScript[offset + 1];
         short textId = eventScript[offset + 2];
         short optionCount = eventScript[offset + 3];
         // Dialog layout for state 11: [1] title, [2] text, [3] option count, then one pair per
         // option holding its text and a value taken from the script. Index 0 is left at 0 by the
         // new array.
         GameCanvas.sharedData = new short[4 + optionCount * 2];
         GameCanvas.sharedData[1] = titleId;
         GameCanvas.sharedData[2] = textId;
         GameCanvas.sharedData[3] = optionCount;

         for(int k = 0; k < optionCount; ++k) {
            GameCanvas.sharedData[4 + k * 2] = eventScript[offset + 4 + k * 2];
            GameCanvas.sharedData[4 + k * 2 + 1] = eventScript[offset + 4 + k * 2 + 1];
         }

         GameCanvas.nextState = 11;
         GameCanvas.needsRepaint = true;
         return;
      }
      case 7: {
         // Only the low two bits of the operand are passed to state 14, together with a constant
         // 1.
         int value = eventScript[offset + 1] & 3;
         GameCanvas.sharedData = new short[]{(short)value, 1};
         GameCanvas.nextState = 14;
         return;
      }
      case 8:
         // The operand packs a category in its low two bits and an item id above them. Operand 9
         // gives category 1 and id 2.
         Army.addItem(eventScript[offset + 1] & 3, eventScript[offset + 1] >> 2, 1, 0);
         return;
      case 9: {
         int objectId = eventScript[offset + 1] == -1?encounterId:eventScript[offset + 1];
         Army.removeObjectById(objectId);
         GameCanvas.nextState = -4;
         return;
      }
      case 10:
         // Sets the flag only while it is still 0. A flag already at 1 or 2 falls through and
         // nothing happens.
         if(questFlags[eventScript[offset + 1]] == 0) {
            questFlags[eventScript[offset + 1]] = 1;
            return;
         }
         break;
      case 11:
         // Advances the flag only from 1 to 2, but the 100 experience is added on every run of
         // this opcode, whatever the flag holds.
         if(questFlags[eventScript[offset + 1]] == 1) {
            questFlags[eventScript[offset + 1]] = 2;
         }

         Army.experience += 100;
         return;
      case 12:
         GameCanvas.showMessage(GameCanvas.resolveEvent(eventScript[offset + 1]), 82, false, -4);
         return;
      case 14: {
         // Removes the first entry of slot list 3 whose id equals the operand. When nothing
         // matches, nothing changes.
         short entry = eventScript[offset + 1];

         for(int k = 0; k < Army.slotUsed(3); ++k) {
            if(Army.getSlotId(3, k) == entry) {
               Army.removeSlot(3, k);
               return;
            }
         }
         break;
      }
      default:
         break;
      }
   }

   /**
    * Runs action 1 to 58 from an opcode-4 record. Most actions test gold, base stat 2 or item
    * counts and set pendingEvent to one of two follow-up events, without spending anything. The
    * others set Army.pendingReward, remove items, set quest flags 20 to 25 or open a screen
    * through nextState. A pendingEvent set here runs on the next processEvent call.
    */
   private static final void runScriptedAction(int action) {
      switch(action) {
      case 1: {
         short[] army = currentEncounter.costs;
         int cost = 0;

         // Prices the encounter's army as the sum of count times gold cost over its type and count
         // pairs. Example: {3, 10, 5, 2} with costs 20 and 50 gives 200 + 100 = 300.
         for(int k = 0; k < army.length / 2; ++k) {
            cost += army[k * 2 + 1] * unitGoldCost(army[k * 2]);
         }

         // Payment is capped at the current gold, so gold stops at 0 rather than going negative,
         // and the encounter is removed either way.
         Army.gold -= GameCanvas.min(cost, Army.gold);
         Army.removeObject(currentEncounter);
         return;
      }
      case 2:
         try {
            // Reads up to 250 bytes of the resource named by these bytes into a scratch buffer. A
            // read count other than 227 appends a space to the title, which processEvent checks.
            // The action then goes on to event 1 whatever the outcome.
            byte[] path = new byte[]{(byte)47, (byte)77, (byte)69, (byte)84, (byte)65, (byte)45, (byte)73, (byte)78, (byte)70, (byte)47, (byte)77, (byte)65, (byte)78, (byte)73, (byte)70, (byte)69, (byte)83, (byte)84, (byte)46, (byte)77, (byte)70};
            DataInputStream stream = new DataInputStream(MainMidlet.instance.getClass().getResourceAsStream(new String(path)));
            if(stream.read(new byte[250]) != 227) {
               MainMidlet.title = MainMidlet.title + " ";
            }
         } catch (Exception e) {
         }

         pendingEvent = 1;
         return;
      case 3:
         // Base stat 2 picks the branch: under 2 leads to event 31, otherwise to 36.
         if(Army.baseStat(2) < 2) {
            pendingEvent = 31;
            return;
         }

         pendingEvent = 36;
         return;
      case 4:
         if(Army.gold >= 30000) {
            pendingEvent = 49;
            return;
         }

         pendingEvent = 50;
         return;
      case 5:
         if(Army.gold >= 30000) {
            pendingEvent = 63;
            return;
         }

         pendingEvent = 62;
         return;
      case 6:
         Army.removeItem(1, 26);
         Army.pendingReward = 22;
         return;
      case 7:
         if(Army.gold >= 150) {
            pendingEvent = 96;
            return;
         }

         pendingEvent = 97;
         return;
      case 8:
         Army.pendingReward = 24;
         return;
      case 9:
         if(Army.baseStat(2) < 3) {
            pendingEvent = 108;
            return;
         }

         pendingEvent = 114;
         return;
      case 10:
         if(Army.gold >= 1500) {
            pendingEvent = 126;
            return;
         }

         pendingEvent = 127;
         return;
      case 11:
         Army.pendingReward = 23;
         return;
      case 12:
         if(Army.gold >= 1500) {
            pendingEvent = 135;
            return;
         }

         pendingEvent = 136;
         return;
      case 13:
         // Needs at least one each of category 1 items 22, 23 and 24. Action 15 later removes
         // those three items and sets reward 25.
         if(Army.countOf(1, 22) >= 1 && Army.countOf(1, 23) >= 1 && Army.countOf(1, 24) >= 1) {
            pendingEvent = 146;
            return;
         }

         pendingEvent = 145;
         return;
      case 14:
         // Stat 2 of at least 5 is checked before gold, so a hero who meets it reaches event 149
         // whatever the gold.
         if(Army.baseStat(2) >= 5) {
            pendingEvent = 149;
            return;
         }

         if(Army.gold >= 30000) {
            pendingEvent = 153;
            return;
         }

         pendingEvent = 154;
         return;
      case 15:
         Army.removeItem(1, 22);
         Army.removeItem(1, 23);
         Army.removeItem(1, 24);
         Army.pendingReward = 25;
         return;
      case 16:
         if(Army.gold >= 30000) {
            pendingEvent = 160;
            return;
         }

         pendingEvent = 161;
         return;
      case 17:
         if(Army.gold >= 80000) {
            pendingEvent = 170;
            return;
         }

         pendingEvent = 171;
         return;
      case 18:
         Army.pendingReward = 17;
         return;
      case 19:
         if(Army.gold >= 80000) {
            pendingEvent = 179;
            return;
         }

         pendingEvent = 180;
         return;
      case 20:
         if(Army.gold >= 50) {
            pendingEvent = 185;
            return;
         }

         pendingEvent = 186;
         return;
      case 21:
         Army.pendingReward = 19;
         return;
      case 22:
         if(Army.gold >= 8000) {
            pendingEvent = 214;
            return;
         }

         pendingEvent = 215;
         return;
      case 23:
         Army.removeItem(1, 27);
         Army.pendingReward = 20;
         return;
      case 24:
         Army.removeItem(1, 28);
         Army.pendingReward = 21;
         return;
      case 25:
         // Fewer than three of item 29 leads to event 250. Three or more lead to 251.
         if(Army.countOf(1, 29) < 3) {
            pendingEvent = 250;
            return;
         }

         pendingEvent = 251;
         return;
      case 26:
         Army.pendingReward = 29;
         return;
      case 27:
         Army.removeItem(1, 29);
         Army.pendingReward = Army.randomArtifact();
         return;
      case 28:
         Army.pendingReward = Army.randomArtifact();
         return;
      case 29:
         Army.pendingReward = 30;
         return;
      case 30:
         Army.removeItem(1, 30);
         Army.pendingReward = 28;
         return;
      case 31:
         Army.removeItem(1, 31);
         Army.pendingReward = Army.randomArtifact();
         return;
      case 32:
         Army.pendingReward = 18;
         return;
      case 33:
         if(Army.gold >= 55000) {
            pendingEvent = 441;
            return;
         }

         pendingEvent = 442;
         return;
      case 34:
         Army.pendingReward = Army.randomArtifact();
         return;
      case 35:
         Army.pendingReward = Army.randomArtifact();
         return;
      case 36:
         questFlags[20] = 1;
         return;
      case 37:
         if(Army.baseStat(2) >= 3) {
            pendingEvent = 337;
            return;
         }

         pendingEvent = 338;
         return;
      case 38:
         questFlags[21] = 1;
         return;
      case 39:
         questFlags[22] = 1;
         return;
      case 40:
         questFlags[23] = 1;
         return;
      case 41:
         questFlags[24] = 1;
         return;
      case 42:
         if(Army.baseStat(2) >= 3) {
            pendingEvent = 395;
            return;
         }

         pendingEvent = 396;
         return;
      case 43:
         questFlags[25] = 1;
         return;
      case 44:
         // Missing item 17 is checked first. Then items 19, 20 and 21 must all be present for
         // event 419, and any other case gives 416.
         if(Army.countOf(1, 17) < 1) {
            pendingEvent = 412;
            return;
         }

         if(Army.countOf(1, 19) >= 1 && Army.countOf(1, 20) >= 1 && Army.countOf(1, 21) >= 1) {
            pendingEvent = 419;
            return;
         }

         pendingEvent = 416;
         return;
      case 45:
         // State 25 receives a text id and -1 in sharedData. Actions 47 and 48 use the same
         // pattern with other text ids.
         GameCanvas.sharedData = new short[]{548, -1};
         GameCanvas.nextState = 25;
         return;
      case 46:
         if(Army.baseStat(2) < 5) {
            pendingEvent = 424;
            return;
         }

         pendingEvent = 427;
         return;
      case 47:
         GameCanvas.sharedData = new short[]{549, -1};
         GameCanvas.nextState = 25;
         return;
      case 48:
         GameCanvas.sharedData = new short[]{550, -1};
         GameCanvas.nextState = 25;
         return;
      case 49:
      case 50:
         // Actions 49 and 50 differ only in the menu ids they put in menuItems before opening
         // state 5.
         if(action == 49) {
            GameCanvas.menuItems = new short[]{3, 9, 12, 15, 24};
         } else {
            GameCanvas.menuItems = new short[]{0, 6, 18, 21};
         }

         GameCanvas.nextState = 5;
         return;
      case 51: {
         if(Army.mapObjects != null) {
            GameCanvas.cameraX = GameCanvas.max(0, (Army.mapObjects[Army.activeObject].tileX - GameCanvas.viewColumns / 2) * GameCanvas.tileWidth);
            GameCanvas.cameraY = GameCanvas.max(0, (Army.mapObjects[Army.activeObject].tileY - 4) * GameCanvas.tileHeight);
         }

         GameCanvas.captureBackground(Army.mapObjects != null);
         byte level = currentEncounter.level;
         // Hero power is heroLevel plus twice base stat 2. A difference of 1 or less from the
         // encounter level gives outcome 1, a higher power gives 0 and a lower one gives 2.
         // Example: level 5 and stat 2 give 9 against level 8, so the outcome is 1.
         int heroPower = Army.heroLevel() + Army.baseStat(2) * 2;
         int outcome = GameCanvas.abs(heroPower - level) <= 1?1:(heroPower > level?0:2);
         short[] army = currentEncounter.costs;
         int cost = 0;

         for(int k = 0; k < army.length / 2; ++k) {
            cost += army[k * 2 + 1] * unitGoldCost(army[k * 2]);
         }

         // Outcome 1 drops to 2 when the army's price is more than the gold. Example: a price of
         // 300 with 250 gold gives outcome 2 and a single option.
         if(outcome == 1 && cost > Army.gold) {
            outcome = 2;
         }

         // Text ids come in blocks of ten per outcome, starting at 552 for the text and 557 for
         // the first option, plus a random variant. Outcome 2 therefore uses 572 and up.
         short textId = (short)(552 + outcome * 10 + GameCanvas.random(4));
         short optionCount = (short)(outcome == 2?1:2);
         GameCanvas.sharedData = new short[4 + optionCount * 2];
         GameCanvas.sharedData[1] = textId;
         GameCanvas.sharedData[2] = -1;
         GameCanvas.sharedData[3] = optionCount;

         for(int k = 0; k < optionCount; ++k) {
            if(k == 0) {
               GameCanvas.sharedData[4 + k * 2] = (short)(557 + outcome * 10 + GameCanvas.random(4));
               // The value paired with the first option is 2 for outcome 0, 9 for outcome 1 and 0
               // for outcome 2. The second option, present only for outcomes 0 and 1, is paired
               // with 0.
               if(outcome == 0) {
                  GameCanvas.sharedData[4 + k * 2 + 1] = 2;
               } else if(outcome == 1) {
                  GameCanvas.sharedData[4 + k * 2 + 1] = 9;
               } else {
                  GameCanvas.sharedData[4 + k * 2 + 1] = 0;
               }
            } else {
               GameCanvas.sharedData[4 + k * 2] = (short)(577 + GameCanvas.random(4));
               GameCanvas.sharedData[4 + k * 2 + 1] = 0;
            }
         }

         GameCanvas.nextState = 11;
         GameCanvas.needsRepaint = true;
         return;
      }
      case 52:
         if(Army.mapObjects != null) {
            GameCanvas.cameraX = GameCanvas.max(0, (Army.mapObjects[Army.activeObject].tileX - GameCanvas.viewColumns / 2) * GameCanvas.tileWidth);
            GameCanvas.cameraY = GameCanvas.max(0, (Army.mapObjects[Army.activeObject].tileY - 4) * GameCanvas.tileHeight);
         }

         GameCanvas.captureBackground(Army.mapObjects != null);
         // Single-option dialog: a random text from 582, no title, and one option from 587 paired
         // with value 1. Index 0 stays 0.
         GameCanvas.sharedData = new short[]{0, (short)(582 + GameCanvas.random(4)), -1, 1, (short)(587 + GameCanvas.random(4)), 1};
         GameCanvas.nextState = 11;
         GameCanvas.needsRepaint = true;
         return;
      case 53:
         Army.pendingReward = 31;
         return;
      case 54:
         Army.pendingReward = 27;
         return;
      case 55:
         Army.pendingReward = 26;
         return;
      case 56:
         if(Army.gold >= 55000) {
            pendingEvent = 34;
            return;
         }

         pendingEvent = 35;
         return;
      case 57:
         Army.removeItem(1, 18);
         return;
      case 58:
         // Without item 25 the chain goes to event 1, otherwise to 452.
         if(Army.countOf(1, 25) < 1) {
            pendingEvent = 1;
            return;
         }

         pendingEvent = 452;
         break;
      default:
         break;
      }
   }

   /**
    * Returns true when the active unit started an action. A ranged shot is chosen when the cell
    * holds a unit more than one step away, the unit can shoot farther than one cell and no enemy
    * stands next to it. Otherwise the unit follows a path towards the cell, cut to its step
    * allowance.
    */
   private static boolean moveOrAttack(int column, int row) {
      int distance = distanceTo(column, row);
      int target = Army.unitAt(units, column, row);
      int shotRange = units[activeUnit].shotRange;
      if(distance > 1 && target != -1 && shotRange > 1 && noAdjacentEnemies(units[activeUnit])) {
         units[activeUnit].setTarget(units[target]);
         projectileSprite = unitProjectile(units[activeUnit].type);
      } else {
         int moveRange = units[activeUnit].steps;
         GameCanvas.path = GameCanvas.findPath(units[activeUnit].tileX, units[activeUnit].tileY, column, row, 0, 1);
         // path holds two bytes per step, so the path is cut to moveRange steps, which is
         // moveRange * 2 bytes.
         if(GameCanvas.path != null && GameCanvas.path.length / 2 > moveRange) {
            GameCanvas.path = GameCanvas.truncate(GameCanvas.path, moveRange * 2);
         }

         if(GameCanvas.path != null) {
            units[activeUnit].setAction(1, -1);
            units[activeUnit].moving = true;
         }
      }

      // The result reads the unit's moving and chasing flags after the call. A failed findPath
      // leaves the flags as they were.
      if(!units[activeUnit].moving && !units[activeUnit].chasing) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Lets a unit with ability 21 cast its own spell on a random living unit of its own side.
    * spellCasts counts casts in its low two bits and stops at 2. The bits above are set to 1 after
    * a cast and cleared by nextTurn, which allows one cast per turn.
    */
   public static final boolean castAiSpell() {
      if(units[activeUnit].hasAbility(21)) {
         int flags;
         if(((flags = units[activeUnit].spellCasts) & 3) < 2 && flags >> 2 != 1) {
            int type = units[activeUnit].type;
            int spell = 9;
            // The spell depends on the caster's type, and any type not listed casts spell 9.
            switch(type) {
            case 1:
               spell = 6;
               break;
            case 2:
               spell = 13;
               break;
            case 21:
               spell = 10;
               break;
            case 22:
               spell = 11;
               break;
            case 23:
               spell = 12;
               break;
            case 27:
               spell = 7;
               break;
            default:
               break;
            }

            byte[] candidates = new byte[units.length];
            int candidateCount = 0;

            for(int k = 0; k < units.length; ++k) {
               if(units[k].visible && units[k].isPlayer == units[activeUnit].isPlayer) {
                  candidates[candidateCount++] = (byte)k;
               }
            }

            // Picks a random living unit on the caster's own side. The caster itself is always
            // eligible, so candidateCount is at least 1. random(n) returns 0..n, hence the - 1.
            byte target = candidates[GameCanvas.random(candidateCount - 1)];
            castSpell(spell, units[target].tileX, units[target].tileY);
            // Example: with one earlier cast, flags 1 becomes 2 | 4 = 6. That blocks both another
            // cast this turn and any further cast, because the count has reached 2.
            units[activeUnit].spellCasts = (flags & 3) + 1 | 4;
            actionTaken = true;
            return true;
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Puts a spell straight into the casting phase with power 3 and stores its target cells in
    * GameCanvas.path. Cost mode 2 or 3 makes applySpell charge nothing. Afterwards the state
    * returns to 0 for mode 2 or to 1 for mode 3, which keeps whether the state was 0 before.
    */
   public static final void castSpell(int spell, int column, int row) {
      GameCanvas.path = spellTargets(spell, column, row);
      spellStartFrame = GameCanvas.frame;
      // Example: casting spell 10 from state 0 gives 3 | 2 << 2 | 10 << 4 | 0x600 = 1707. That
      // decodes as phase 3, cost mode 2, spell 10 and power 1707 >> 9 = 3.
      spellState = 3 | (spellState == 0?2:3) << 2 | spell << 4 | 0x600;
   }

   /**
    * Picks the living enemy with the best score, leaving out those in excluded and those with
    * effect 3, and moves toward it or shoots it. If the unit cannot act on that target, the method
    * calls itself with the target added to excluded. Each call excludes one more unit, so the
    * recursion ends when no target is left, returning false.
    */
   public static final boolean aiChooseTarget(short[] excluded) {
      int best = -1;
      int bestScore = 0;
      Unit attacker = units[activeUnit];
      int moveRange = attacker.steps;
      int shotRange = attacker.shotRange;
      boolean canShoot = noAdjacentEnemies(attacker);

      for(int k = 0; k < units.length; ++k) {
         if((excluded == null || GameCanvas.indexOfByte(k, excluded) == -1) && units[k].findEffect(3) == -1 && units[k].visible && units[k].isPlayer != attacker.isPlayer) {
            int score;
            // A shooter scores by maximum ranged damage, using half damage (mode 3) beyond its
            // range. A melee unit scores by maximum melee damage plus 1000 when the target is
            // within its steps. That puts a reachable target ahead of an unreachable one unless
            // the second target's damage is more than 1000 higher.
            if(shotRange > 1 && canShoot) {
               score = damage(attacker, units[k], distanceTo(units[k].tileX, units[k].tileY) <= shotRange?2:3, 1);
            } else {
               score = damage(attacker, units[k], 0, 1);
               if(distanceTo(units[k].tileX, units[k].tileY) <= moveRange) {
                  score += 1000;
               }
            }

            // Scores must beat 0, so a target whose damage works out to 0 is never chosen.
            if(score > bestScore) {
               bestScore = score;
               best = k;
            }
         }
      }

      if(best != -1) {
         // actionTaken takes the result of moveOrAttack here, so a failed attempt leaves it false
         // for the retry.
         if(actionTaken = moveOrAttack(units[best].tileX, units[best].tileY)) {
            return true;
         }

         short[] tried;
         if(excluded == null) {
            tried = new short[]{(short)best};
         } else {
            // Appends best to the end of the excluded list.
            tried = GameCanvas.splice(excluded, new short[]{(short)best}, excluded.length, 0, 1);
         }

         return aiChooseTarget(tried);
      } else {
         return false;
      }
   }

   /**
    * The stream holds a type count followed by 14 shorts per type. An exception stops the read and
    * leaves the remaining entries at 0.
    */
   public static final void loadUnitTypes(DataInputStream stream) {
      try {
         unitTypes = new short[stream.readShort() * 14];

         for(int k = 0; k < unitTypes.length; ++k) {
            unitTypes[k] = stream.readShort();
         }
      } catch (Exception e) {
      }

   }

   /**
    * The low 13 bits hold the value and the top three bits are read by unitTypeFieldFlags.
    * Example: 0x6005 gives value 5 and flags 3.
    */
   public static final int unitTypeField(int type, int field) {
      return unitTypes[type * 14 + field] & 0x1fff;
   }

   /**
    * The shift is arithmetic, so a field with bit 15 set yields negative flags: 0xA005 gives -3.
    */
   public static final int unitTypeFieldFlags(int type, int field) {
      return unitTypes[type * 14 + field] >> 13;
   }

   public static final int unitNameId(int type) {
      return unitTypes[type * 14 + 4];
   }

   public static final int unitHitPoints(int type) {
      int hitPoints;
      // Field 5 packs hit points in bits 8-15, damage type in bits 4-7 and speed in bits 0-3. The
      // stored value 250 stands for 1000 hit points.
      if((hitPoints = unitTypes[type * 14 + 5] >> 8 & 0xff) == 250) {
         return 1000;
      }

      return hitPoints;
   }

   /**
    * The high byte of field 6, sign-extended. The low byte of the same field is base stat 0.
    */
   public static final short unitInitiative(int type) {
      return (short)(unitTypes[type * 14 + 6] >> 8);
   }

   public static final int unitSpeed(int type) {
      return unitTypes[type * 14 + 5] & 0xf;
   }

   public static final int unitDamageType(int type) {
      return unitTypes[type * 14 + 5] >> 4 & 0xf;
   }

   /**
    * Bits 4 to 7 of field 8 hold the range. The high byte of field 8 is base stat 3.
    */
   public static final int unitShotRange(int type) {
      return (unitTypes[type * 14 + 8] & 0xf0) >> 4;
   }

   public static final short[] unitBaseStats(int type) {
      // Six base stats in this order: low byte of field 6, low and high byte of field 7, high byte
      // of field 8, then high and low byte of field 9. The high bytes use an arithmetic shift.
      return new short[]{(short)(unitTypes[type * 14 + 6] & 0xff), (short)(unitTypes[type * 14 + 7] & 0xff), (short)(unitTypes[type * 14 + 7] >> 8), (short)(unitTypes[type * 14 + 8] >> 8), (short)(unitTypes[type * 14 + 9] >> 8), (short)(unitTypes[type * 14 + 9] & 0xff)};
   }

   // the ability set is a 32-bit mask spread over fields 10 and 11
   public static final byte[] unitAbilities(int type) {
      // Bit n of the mask set means ability n, and field 10 supplies bits 16 to 31. Example: field
      // 10 = 0x0001 and field 11 = 0x0005 give abilities {0, 2, 16}. A type without abilities
      // returns null.
      int mask = (unitTypes[type * 14 + 10] & 0xffff) << 16 | unitTypes[type * 14 + 11] & 0xffff;
      byte[] abilities = new byte[32];
      int count = 0;

      for(int bit = 0; bit < 32; ++bit) {
         if((mask >> bit & 1) == 1) {
            abilities[count] = (byte)bit;
            ++count;
         }
      }

      if(count == 0) {
         return null;
      } else {
         return GameCanvas.truncate(abilities, count);
      }
   }

   private static int unitProjectile(int type) {
      return unitTypes[type * 14 + 12];
   }

   /**
    * Price of one creature. Encounter payments and battle gold are multiplied from this by the
    * creature count.
    */
   public static final int unitGoldCost(int type) {
      return unitTypes[type * 14 + 13];
   }

   /**
    * Advances the battle by one step. With autoBattle, a call driven by input runs the whole fight
    * at once unless a repaint is due. Otherwise the order is spell resolution, then the turn
    * hand-over, unit updates, cursor preview and finally the end check. After the end check units
    * is null, so no further call may happen before the next setupBattle.
    */
   public static final void update(boolean fromInput) {
      if(autoBattle && fromInput) {
         if(GameCanvas.needsRepaint) {
            return;
         }

         runAutoBattle();
         return;
      }

      applySpell();
      if(turnOver) {
         turnOver = false;
         nextTurn();
      }

      for(int k = 0; k < units.length; ++k) {
         units[k].update();
      }

      if(!units[activeUnit].moving && !autoBattle) {
         // The preview is rebuilt only when the cursor moved or a repaint is due. Cursor codes: 1
         // means no action, 0 a move to a reachable empty cell, 2 a melee target within steps, 4 a
         // shot in range and 6 a shot beyond range, which ability 17 also turns into 4.
         if(!actionTaken && (moveCursor() || GameCanvas.needsRepaint)) {
            showTargetInfo();
            int distance = distanceTo(GameCanvas.cursorX, GameCanvas.cursorY);
            int target = Army.unitAt(units, GameCanvas.cursorX, GameCanvas.cursorY);
            int cursor = 1;
            if(distance > 0) {
               int shotRange;
               if((shotRange = units[activeUnit].shotRange) > 1 && noAdjacentEnemies(units[activeUnit]) && target != -1) {
                  if(distance > shotRange && !units[activeUnit].hasAbility(17)) {
                     cursor = 6;
                  } else {
                     cursor = 4;
                  }
               }

               if(cursor == 1 && distance <= units[activeUnit].steps) {
                  cursor = target != -1?2:0;
               }
            }

            // sharedData[0] holds the cursor code. Floating texts are stored from index 1 onward,
            // so both can share the array. While a spell target is being chosen, code 5 replaces
            // the code worked out above.
            GameCanvas.sharedData[0] = (short)((spellState & 3) == 2?5:cursor);
            // Phases 2 and 3 both have bit 1 set, so the previewed spell cells follow the cursor
            // in either phase.
            if((spellState & 2) == 2) {
               GameCanvas.path = spellTargets(spellState >> 4 & 0x1f, GameCanvas.cursorX, GameCanvas.cursorY);
            }
         }
      } else {
         GameCanvas.keyState = 0;
      }

      boolean enemiesDefeated = true;
      boolean playerDefeated = true;

      // A unit keeps its side in the battle while it is visible or its action is still nonzero, so
      // the battle ends only after every unit of a side has finished its last action.
      for(int k = 0; k < units.length; ++k) {
         if(units[k].visible || units[k].action != 0) {
            if(units[k].isPlayer) {
               playerDefeated = false;
            } else {
               enemiesDefeated = false;
            }
         }
      }

      if(playerDefeated || enemiesDefeated) {
         actionTaken = true;
         int[] totals = collectResults(false);
         // The totals cover enemy stacks that lost creatures, each counted at its full starting
         // size. Example: a stack of 10 creatures with 12 hit points and cost 30 gives totals 120
         // and 300, which earn 60 experience and 100 gold.
         int experienceGained = totals[0] / 2;
         int goldGained = totals[1] / 3;
         if(enemiesDefeated && experienceGained > 0) {
            GameCanvas.textBuffer = GameCanvas.appendTextId(GameCanvas.textBuffer, 790, (byte)-1);
            GameCanvas.textBuffer = GameCanvas.splice(GameCanvas.textBuffer, GameCanvas.encodeText("" + experienceGained), GameCanvas.textBuffer.length, 1, 0);
         }

         if(enemiesDefeated && goldGained > 0) {
            GameCanvas.textBuffer = GameCanvas.appendTextId(GameCanvas.textBuffer, 791, (byte)-1);
            GameCanvas.textBuffer = GameCanvas.splice(GameCanvas.textBuffer, GameCanvas.encodeText("" + goldGained), GameCanvas.textBuffer.length, 1, 0);
         }

         // Defeat stops the game and switches to state 16. A win may set a random reward, removes
         // some encounters, pays out and switches to state 15.
         if(playerDefeated) {
            Army.gameRunning = false;
            GameCanvas.nextState = 16;
         } else {
            if(GameCanvas.random(100) < 30) {
               // random(1) returns 0 or 1, which makes this an even split.
               if(GameCanvas.random(1) == 0) {
                  Army.pendingReward = Army.randomArtifact();
               } else {
                  Army.pendingReward = (short)(6 + GameCanvas.random(2));
               }
            }

            int encounterId;
            // Only encounters with an id of 48 or more, or -100 or less, are removed after a win.
            // Others stay on the map.
            if((encounterId = currentEncounter.objectId) >= 48 || encounterId <= -100) {
               Army.removeObject(currentEncounter);
            }

            Army.experience += experienceGained;
            Army.gold += goldGained;
            // Equipped ability 4 adds a flat 30 gold to a won battle.
            if(Army.hasEquippedAbility(4)) {
               Army.gold += 30;
            }

            GameCanvas.pause(500);
            GameCanvas.nextState = 15;
         }

         GameCanvas.messageTime = 0L;
         // Clearing path stops drawSpellTargets from drawing, and units = null marks the battle as
         // over.
         GameCanvas.path = null;
         units = null;
         SoundManager.clearQueue();
      }

   }

   /**
    * Runs only in phase 3, once the animation started at spellStartFrame is over, or at once in
    * autoBattle. Spell 8 refills mana and ignores targets. Every other spell acts on each unit
    * standing on a cell of GameCanvas.path. The cost is then charged by cost mode, the reach is
    * rebuilt and actionTaken is cleared so the caster can still act.
    */
   private static void applySpell() {
      if((spellState & 3) == 3) {
         int spell = spellState >> 4 & 0x1f;
         int power = spellState >> 9;
         if(GameCanvas.animationFinished(spellStartFrame) || autoBattle) {
            if(spell == 8) {
               Army.applyStats(0, 0, 0, Army.maxMana(), 0);
            } else {
               // path holds the spell's target cells as column/row byte pairs, built by
               // spellTargets.
               for(int k = 0; k < GameCanvas.path.length / 2; ++k) {
                  int target;
                  if((target = Army.unitAt(units, GameCanvas.path[k * 2], GameCanvas.path[k * 2 + 1])) != -1) {
                     switch(spell) {
                     case 0:
                        units[target].addEffect(9, 3, GameCanvas.max(0, power - 1));
                        break;
                     case 1:
                        // Damage grows with power and is halved by the target's resistances:
                        // spells 1 and 2 by ability 0, spells 5 and 7 by ability 1. Example: spell
                        // 1 at power 3 deals 150, or 75 to a unit with ability 0.
                        units[target].changeHealth(-50 * power / (units[target].hasAbility(0)?2:1));
                        break;
                     case 2:
                        units[target].changeHealth(-30 * power / (units[target].hasAbility(0)?2:1));
                        break;
                     case 3:
                        units[target].addEffect(10, 2, power);
                        break;
                     case 4:
                        units[target].addEffect(11, 3, power);
                        break;
                     case 5:
                        units[target].changeHealth(-50 * power / (units[target].hasAbility(1)?2:1));
                        break;
                     case 6:
                        // Restores the stack to its starting count and sets energy to count times
                        // hit points. Example: 8 creatures with 12 hit points give 96.
                        units[target].count = units[target].initialCount;
                        units[target].energy = units[target].count * unitHitPoints(units[target].type);
                        break;
                     case 7:
                        units[target].changeHealth(-250 / (units[target].hasAbility(1)?2:1));
                        break;
                     case 9:
                        units[target].addEffect(4, 3, 1);
                        addFloatingText(units[target].pixelX, units[target].pixelY, units[target].isPlayer?1:0, 768);
                        break;
                     case 10:
                        units[target].addEffect(7, 2, 1);
                        addFloatingText(units[target].pixelX, units[target].pixelY, units[target].isPlayer?1:0, 759);
                        break;
                     case 11:
                        units[target].addEffect(6, 2, 1);
                        addFloatingText(units[target].pixelX, units[target].pixelY, units[target].isPlayer?1:0, 760);
                        break;
                     case 12:
                        units[target].addEffect(5, 3, 1);
                        addFloatingText(units[target].pixelX, units[target].pixelY, units[target].isPlayer?1:0, 761);
                        break;
                     case 13:
                        units[target].addEffect(8, 2, 20);
                        addFloatingText(units[target].pixelX, units[target].pixelY, units[target].isPlayer?1:0, 762);
                        break;
                     case 14:
                        // Spell 14 makes the active unit perform a ranged attack (mode 2) on each
                        // target. Just below, it also ends the turn.
                        attack(units[activeUnit], units[target], 2);
                        break;
                     default:
                        break;
                     }
                  }
               }
            }

            if(spell == 14) {
               turnOver = true;
            }

            int costMode;
            // Cost mode 0 spends mana as given by Army.spellCost. Mode 1 uses up one charge of the
            // matching entry in slot list 2, removing the entry at its last charge. Modes 2 and 3
            // cost nothing.
            if((costMode = spellState >> 2 & 3) == 0) {
               Army.applyStats(0, 0, 0, -Army.spellCost(spell, power), 0);
            } else if(costMode == 1) {
               for(int k = 0; k < Army.slotUsed(2); ++k) {
                  if(Army.getSlotId(2, k) == spell) {
                     int count;
                     if((count = Army.getSlotValue(2, k)) > 1) {
                        Army.setSlotValue(2, k, count - 1);
                     } else {
                        Army.removeSlot(2, k);
                     }
                  }
               }
            }

            spellState = costMode < 3?0:1;
            updateReach();
            GameCanvas.needsRepaint = true;
            actionTaken = false;
         }
      }
   }

   /**
    * Writes the battle's outcome back to the army and fills GameCanvas.textBuffer with a summary
    * of losses. It returns {health, gold} summed over enemy stacks that lost creatures, counted at
    * their starting sizes. Only local units are counted, and when fled is true every local unit is
    * counted even without losses.
    */
   public static int[] collectResults(boolean fled) {
      int healthTotal = 0;
      int goldTotal = 0;
      byte[] playerLosses = new byte[2 * units.length];
      byte[] enemyLosses = new byte[2 * units.length];
      int playerCount = 0;
      int enemyCount = 0;
      int[] slots = new int[units.length];

      for(int k = 0; k < units.length; ++k) {
         slots[k] = units[k].armySlot;
      }

      // GameCanvas.sortUnits reorders units using their armySlot values. The walk below runs
      // backwards from the last index.
      GameCanvas.sortUnits(units, slots);

      for(int k = units.length - 1; k >= 0; --k) {
         if(units[k].isLocal && (units[k].initialCount - units[k].count > 0 || fled)) {
            // Player units with an army slot get their survivors written back, halved when fled is
            // true (7 becomes 3). Any other counted unit goes to the enemy branch, including a
            // player unit whose armySlot is negative.
            if(units[k].isPlayer && units[k].armySlot >= 0) {
               int survivors;
               if((survivors = units[k].count > 0?(fled?units[k].count / 2:units[k].count):0) > 0) {
                  Army.setSlotValue(0, units[k].armySlot, survivors);
               } else {
                  // A stack with no survivors is removed from slot list 0, and every higher slot
                  // number is moved down by one so that the other units still point at their own
                  // entries.
                  int slot = units[k].armySlot;
                  Army.removeSlot(0, slot);

                  for(int other = 0; other < units.length; ++other) {
                     if(units[other].armySlot > slot) {
                        units[other].armySlot--;
                     }
                  }
               }

               playerLosses[playerCount * 2] = (byte)units[k].type;
               playerLosses[playerCount * 2 + 1] = (byte)(units[k].initialCount - survivors);
               ++playerCount;
            } else {
               enemyLosses[enemyCount * 2] = (byte)units[k].type;
               enemyLosses[enemyCount * 2 + 1] = (byte)(units[k].initialCount - units[k].count);
               ++enemyCount;
               healthTotal += units[k].initialCount * unitHitPoints(units[k].type);
               goldTotal += units[k].initialCount * unitGoldCost(units[k].type);
            }
         }
      }

      byte[] playerMerged = new byte[playerLosses.length];
      byte[] enemyMerged = new byte[enemyLosses.length];
      int playerTypes = 0;

      // Merges duplicate unit types: the counts of later pairs of the same type are added to the
      // first pair and zeroed, and only nonzero pairs are copied. Example: (3,4), (5,1), (3,2)
      // becomes (3,6), (5,1).
      for(int k = 0; k < playerLosses.length / 2 - 1; ++k) {
         for(int other = k + 1; other < playerLosses.length / 2; ++other) {
            if(playerLosses[k * 2] == playerLosses[other * 2]) {
               playerLosses[k * 2 + 1] += playerLosses[other * 2 + 1];
               playerLosses[other * 2 + 1] = 0;
            }
         }

         if(playerLosses[k * 2 + 1] != 0) {
            playerMerged[playerTypes * 2] = playerLosses[k * 2];
            playerMerged[playerTypes * 2 + 1] = playerLosses[k * 2 + 1];
            ++playerTypes;
         }
      }

      int enemyTypes = 0;

      for(int k = 0; k < enemyLosses.length / 2 - 1; ++k) {
         for(int other = k + 1; other < enemyLosses.length / 2; ++other) {
            if(enemyLosses[k * 2] == enemyLosses[other * 2]) {
               enemyLosses[k * 2 + 1] += enemyLosses[other * 2 + 1];
               enemyLosses[other * 2 + 1] = 0;
            }
         }

         if(enemyLosses[k * 2 + 1] != 0) {
            enemyMerged[enemyTypes * 2] = enemyLosses[k * 2];
            enemyMerged[enemyTypes * 2 + 1] = enemyLosses[k * 2 + 1];
            ++enemyTypes;
         }
      }

      byte[] playerList;
      if(playerTypes > 0) {
         playerList = GameCanvas.truncate(playerMerged, playerTypes * 2);
      } else {
         playerList = null;
      }

      byte[] enemyList;
      if(enemyTypes > 0) {
         enemyList = GameCanvas.truncate(enemyMerged, enemyTypes * 2);
      } else {
         enemyList = null;
      }

      // The summary starts with text 788, then one entry per lost player type (name, 770, count),
      // or text 74 when none were lost. Next come 789 and the enemy entries. A -2 separator
      // follows each entry except the last enemy one.
      GameCanvas.textBuffer = GameCanvas.textFor(788);
      if(playerList != null) {
         GameCanvas.textBuffer = GameCanvas.appendTextId(GameCanvas.textBuffer, -1, (byte)-2);

         for(int k = 0; k < playerList.length / 2; ++k) {
            byte type = playerList[k * 2];
            byte lost = playerList[k * 2 + 1];
            int nameId = unitNameId(type);
            GameCanvas.textBuffer = GameCanvas.appendTextId(GameCanvas.textBuffer, nameId, (byte)-1);
            GameCanvas.textBuffer = GameCanvas.appendTextId(GameCanvas.textBuffer, 770, (byte)-1);
            GameCanvas.textBuffer = GameCanvas.splice(GameCanvas.textBuffer, GameCanvas.encodeText("" + lost), GameCanvas.textBuffer.length, 1, 0);
            GameCanvas.textBuffer = GameCanvas.appendTextId(GameCanvas.textBuffer, -1, (byte)-2);
         }
      } else {
         GameCanvas.textBuffer = GameCanvas.appendTextId(GameCanvas.textBuffer, 74, (byte)-2);
      }

      if(enemyList != null) {
         GameCanvas.textBuffer = GameCanvas.appendTextId(GameCanvas.textBuffer, 789, (byte)-2);

         for(int k = 0; k < enemyList.length / 2; ++k) {
            byte type = enemyList[k * 2];
            byte lost = enemyList[k * 2 + 1];
            int nameId = unitNameId(type);
            GameCanvas.textBuffer = GameCanvas.appendTextId(GameCanvas.textBuffer, nameId, (byte)-1);
            GameCanvas.textBuffer = GameCanvas.appendTextId(GameCanvas.textBuffer, 770, (byte)-1);
            GameCanvas.textBuffer = GameCanvas.splice(GameCanvas.textBuffer, GameCanvas.encodeText("" + lost), GameCanvas.textBuffer.length, 1, 0);
            if(k < enemyList.length / 2 - 1) {
               GameCanvas.textBuffer = GameCanvas.appendTextId(GameCanvas.textBuffer, -1, (byte)-2);
            }
         }
      }

      return new int[]{healthTotal, goldTotal};
   }

   /**
    * Returns true only when the cursor moved, and keeps it within columns and rows 0 to 6. Keys 2
    * and 5 move it left and right, 1 and 6 up and down. The first press stamps messageTime, so a
    * held key waits 500 ms before repeating. showTargetInfo also stamps messageTime, which delays
    * the next move as well.
    */
   private static boolean moveCursor() {
      if(GameCanvas.keyState != 0 && System.currentTimeMillis() - GameCanvas.messageTime >= 500L) {
         if(GameCanvas.firstKeyPress) {
            GameCanvas.messageTime = System.currentTimeMillis();
            GameCanvas.firstKeyPress = false;
         }

         if(GameCanvas.keyState == 2 && GameCanvas.cursorX > 0) {
            GameCanvas.cursorX--;
            return true;
         }

         if(GameCanvas.keyState == 5 && GameCanvas.cursorX < 6) {
            GameCanvas.cursorX++;
            return true;
         }

         if(GameCanvas.keyState == 1 && GameCanvas.cursorY > 0) {
            GameCanvas.cursorY--;
            return true;
         }

         if(GameCanvas.keyState == 6 && GameCanvas.cursorY < 6) {
            GameCanvas.cursorY++;
            return true;
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Fills the text shown for the unit under the cursor. For an enemy within reach, it shows the
    * range of creatures killed, minimum damage and maximum damage each divided by the target's hit
    * points. Example: damage 45 to 90 against 20 hit points shows 2 and 4. Otherwise it lists the
    * target's attack and defence, then its ranged attack and defence.
    */
   private static void showTargetInfo() {
      int index;
      if((index = Army.unitAt(units, GameCanvas.cursorX, GameCanvas.cursorY)) != -1) {
         GameCanvas.messageTime = System.currentTimeMillis();
         Unit target = units[index];
         Unit attacker = units[activeUnit];
         if(target.isPlayer != attacker.isPlayer) {
            int shotRange = attacker.shotRange;
            int moveRange = attacker.steps;
            int distance = distanceTo(GameCanvas.cursorX, GameCanvas.cursorY);
            int hitPoints = unitHitPoints(target.type);
            // Melee mode 0 applies within the unit's steps and -1 means out of reach. A unit that
            // can shoot uses mode 2 in range or 3 beyond it instead.
            int mode = moveRange >= distance?0:-1;
            if(shotRange > 1 && noAdjacentEnemies(attacker)) {
               mode = shotRange >= distance?2:3;
            }

            if(mode != -1) {
               GameCanvas.textBuffer = GameCanvas.appendTextId(GameCanvas.encodeText("" + damage(attacker, target, mode, 0) / hitPoints), 770, (byte)0);
               GameCanvas.textBuffer = GameCanvas.appendText(GameCanvas.textBuffer, GameCanvas.encodeText("" + damage(attacker, target, mode, 1) / hitPoints), (byte)0);
               return;
            }
         }

         GameCanvas.textBuffer = GameCanvas.appendText(GameCanvas.textFor(84), GameCanvas.encodeText("" + target.attack), (byte)0);
         GameCanvas.textBuffer = GameCanvas.appendTextId(GameCanvas.textBuffer, 772, (byte)0);
         GameCanvas.textBuffer = GameCanvas.appendText(GameCanvas.textBuffer, GameCanvas.encodeText("" + target.defence), (byte)0);
         GameCanvas.textBuffer = GameCanvas.appendTextId(GameCanvas.textBuffer, 85, (byte)0);
         GameCanvas.textBuffer = GameCanvas.appendTextId(GameCanvas.textBuffer, 84, (byte)0);
         GameCanvas.textBuffer = GameCanvas.appendText(GameCanvas.textBuffer, GameCanvas.encodeText("" + target.rangedAttack), (byte)0);
         GameCanvas.textBuffer = GameCanvas.appendTextId(GameCanvas.textBuffer, 772, (byte)0);
         GameCanvas.textBuffer = GameCanvas.appendText(GameCanvas.textBuffer, GameCanvas.encodeText("" + target.rangedDefence), (byte)0);
         GameCanvas.textBuffer = GameCanvas.appendTextId(GameCanvas.textBuffer, 85, (byte)0);
      }
   }

   /**
    * Collects the indexes of units standing on the neighbours of a cell. The neighbour offsets
    * come from GameCanvas.neighbourOffsets and depend on the row. Returns null when no neighbour
    * holds a unit.
    */
   private static byte[] neighbourUnits(int column, int row) {
      byte[] found = new byte[20];
      int count = 0;
      byte[] offsets = GameCanvas.neighbourOffsets(row, 1);

      for(int k = 0; k < offsets.length / 2; ++k) {
         int index;
         if((index = Army.unitAt(units, column + offsets[k * 2], row + offsets[k * 2 + 1])) != -1) {
            found[count] = (byte)index;
            ++count;
         }
      }

      if(count > 0) {
         return GameCanvas.truncate(found, count);
      } else {
         return null;
      }
   }

   /**
    * Returns true unless a unit of the other side stands next to the unit. A shot is possible only
    * when this holds.
    */
   private static boolean noAdjacentEnemies(Unit unit) {
      byte[] neighbours;
      if((neighbours = neighbourUnits(unit.tileX, unit.tileY)) != null) {
         for(int k = 0; k < neighbours.length; ++k) {
            if(unit.isPlayer != units[neighbours[k]].isPlayer) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Draws textBuffer for 1500 ms after messageTime. Later it clears the buffer only while
    * nextState is -1, so a screen about to open keeps the text.
    */
   private static final void drawMessage(Graphics graphics, int[] clip) {
      if(GameCanvas.textBuffer != null) {
         if(System.currentTimeMillis() - GameCanvas.messageTime < 1500L) {
            GameCanvas.drawTextInRect(graphics, GameCanvas.textBuffer, GameCanvas.layout, 1, clip, 0);
            return;
         }

         if(GameCanvas.nextState == -1) {
            GameCanvas.textBuffer = null;
         }
      }
   }

   // floating texts are stored as groups of five: x, y, remaining time, colour, text
   private static final void drawFloatingTexts(Graphics graphics, int[] clip) {
      // Drawn only while no state change is pending. Each text rises 2 pixels per frame from its
      // start, and values below 100 are shown as numbers rather than text ids.
      if(GameCanvas.sharedData != null && GameCanvas.nextState == -1) {
         for(int k = 0; k < GameCanvas.sharedData.length / 5; ++k) {
            short x = GameCanvas.sharedData[1 + k * 5];
            short y = GameCanvas.sharedData[1 + k * 5 + 1];
            short timeLeft = GameCanvas.sharedData[1 + k * 5 + 2];
            short colour = GameCanvas.sharedData[1 + k * 5 + 3];
            short text = GameCanvas.sharedData[1 + k * 5 + 4];
            GameCanvas.drawText(graphics, text < 100?GameCanvas.encodeText("" + text):GameCanvas.textFor(text), x, y - 2 * (15 - timeLeft), 5, clip, colour);
            // An entry is removed when its time would reach 0, and k steps back so the entry that
            // moves into its place is not skipped. That gives 15 frames per text, rising up to 28
            // pixels.
            if(timeLeft - 1 == 0) {
               GameCanvas.sharedData = GameCanvas.splice(GameCanvas.sharedData, new short[0], 1 + k * 5, 1, 5);
               --k;
            } else {
               GameCanvas.sharedData[1 + k * 5 + 2]--;
            }
         }
      }
   }

   /**
    * Creates the array with one leading slot, which holds the cursor code, then appends a
    * five-short entry with 15 frames left. x is moved to the middle of the cell.
    */
   public static final void addFloatingText(int x, int y, int colour, int text) {
      if(GameCanvas.sharedData == null) {
         GameCanvas.sharedData = new short[]{0};
      }

      GameCanvas.sharedData = GameCanvas.splice(GameCanvas.sharedData, new short[]{(short)(x + cellWidth / 2), (short)y, 15, (short)colour, (short)text}, GameCanvas.sharedData.length, 0, 1);
   }

   /**
    * In autoBattle, only the summary is drawn. Otherwise the layers are: the background buffer
    * (obstacles and reach marks), units that are visible or still acting, the cursor on the
    * player's turn, spell cells, message, floating texts, the frame image and the soft keys.
    */
   public static final void paint(Graphics graphics) {
      if(autoBattle) {
         GameCanvas.drawAutoBattle(graphics);
         GameCanvas.needsRepaint = false;
         return;
      }

      GameCanvas.drawBackground(graphics, GameCanvas.screenClip);
      if(units != null) {
         for(int k = 0; k < units.length; ++k) {
            if(units[k].visible || units[k].action != 0) {
               units[k].paint(graphics, GameCanvas.mapOffsetX + cellWidth / 2, GameCanvas.mapOffsetY + 2 * cellHeight / 3, GameCanvas.screenClip);
            }
         }

         // The cursor is hidden while the active unit moves and during enemy turns.
         if(!units[activeUnit].moving && units[activeUnit].isPlayer) {
            drawCursor(graphics);
         }
      }

      if((spellState & 3) > 1) {
         drawSpellTargets(graphics, spellState >> 4 & 0x1f, (spellState & 3) != 2, GameCanvas.screenClip);
      }

      drawMessage(graphics, GameCanvas.screenClip);
      drawFloatingTexts(graphics, GameCanvas.screenClip);
      // A pending repaint redraws the frame using currentClip and shows centered text 804, then
      // clears the flag.
      if(GameCanvas.needsRepaint) {
         GameCanvas.drawImage(graphics, 136, 0, 0, false, GameCanvas.currentClip);
         GameCanvas.drawCenteredText(graphics, 804, -1, -1);
         GameCanvas.needsRepaint = false;
      } else {
         GameCanvas.drawImage(graphics, 136, 0, 0, false, GameCanvas.screenClip);
      }

      // The left soft key shows label 28 only while spellState is nonzero.
      GameCanvas.drawSoftKeys(graphics, spellState == 0?-1:28, 27);
   }

   private static void drawCursor(Graphics graphics) {
      int x = cellX(GameCanvas.cursorX, GameCanvas.cursorY) + GameCanvas.mapOffsetX;
      int y = cellY(GameCanvas.cursorY) + GameCanvas.mapOffsetY;
      drawCellMark(graphics, x, y, 1, GameCanvas.screenClip);
      // The cursor image is 10 plus the cursor code from sharedData[0], centered on the cell.
      GameCanvas.drawAnchored(graphics, 10 + GameCanvas.sharedData[0], x + cellWidth / 2, y + cellHeight / 2, 3, GameCanvas.screenClip, false);
   }

   // odd rows are shifted by half a cell
   public static int cellX(int column, int row) {
      // Example: with 16-pixel cells, column 2 of row 3 sits at 32 + 8 = 40.
      return column * cellWidth + (row % 2 != 0?cellWidth / 2:0);
   }

   public static int cellY(int row) {
      // Rows overlap, with a step of 9 + 4 = 13 pixels for 19-pixel cells. Row 0 sits at 3 and row
      // 2 at 29.
      return -10 + (row + 1) * (cellHeight / 2 + cellHeight / 4);
   }

   private static void drawCellMark(Graphics graphics, int x, int y, int mark, int[] clip) {
      GameCanvas.drawAnchored(graphics, 18 + mark, x, y, 0, clip, false);
   }

   /**
    * While a spell target is being chosen, the cursor cell is checked first. Target types 0 and 1
    * need a unit there, type 0 of the caster's side and type 1 of the other side. Higher types
    * accept any cell. A valid choice starts casting (phase 3). Otherwise a player unit that has
    * not acted moves or attacks, unless the cursor code is 1.
    */
   public static final void confirmAction() {
      if((spellState & 3) == 2) {
         short targetType = Army.spellTargetType(spellState >> 4 & 0x1f);
         int target;
         if((target = Army.unitAt(units, GameCanvas.cursorX, GameCanvas.cursorY)) == -1 && targetType < 2) {
            return;
         }

         if(targetType == 0 && units[target].isPlayer != units[activeUnit].isPlayer) {
            return;
         }

         if(targetType == 1 && units[target].isPlayer == units[activeUnit].isPlayer) {
            return;
         }

         spellState |= 1;
         spellStartFrame = GameCanvas.frame;
         actionTaken = true;
         return;
      }

      if(!actionTaken && GameCanvas.sharedData[0] != 1 && units[activeUnit].isPlayer) {
         actionTaken = moveOrAttack(GameCanvas.cursorX, GameCanvas.cursorY);
      }
   }

   /**
    * Redraws the background buffer and draws each obstacle's sprite, 293 plus its variant, at the
    * bottom middle of its cell. updateReach calls this first, so reach marks end up drawn on top.
    */
   private static void drawObstacles() {
      GameCanvas.captureBackground(false);

      for(int k = 0; k < obstacles.length / 3; ++k) {
         int x = cellX(obstacles[k * 3], obstacles[k * 3 + 1]) + cellWidth / 2;
         int y = cellY(obstacles[k * 3 + 1]) + cellHeight;
         GameCanvas.drawAnchored(GameCanvas.bufferGraphics, 293 + obstacles[k * 3 + 2], x, y, 33, GameCanvas.obstacleClip, false);
      }
   }

   private static final void drawReach(Graphics graphics, byte[] map, int moveRange, int shotRange) {
      boolean canShoot = noAdjacentEnemies(units[activeUnit]);

      for(int row = 0; row < 7; ++row) {
         for(int column = 0; column < 7; ++column) {
            // Cell distance is |value| - 1. Distance 0 is the unit's own cell, and an entry of 0
            // gives -1. Neither gets a mark.
            int distance = GameCanvas.abs(map[column + row * 7]) - 1;
            // Mark 2 shows cells within steps. Mark 3 shows cells the unit can shoot, which needs
            // no adjacent enemy and a distance within range unless the unit has ability 17.
            int mark = distance > 0 && distance <= moveRange?2:(distance > 0 && canShoot && (units[activeUnit].hasAbility(17) || distance <= shotRange)?3:-1);
            if(showGrid) {
               drawCellMark(graphics, cellX(column, row), cellY(row), 0, GameCanvas.currentClip);
            }

            if(mark != -1) {
               drawCellMark(graphics, cellX(column, row) + 2, cellY(row) + 2, mark, GameCanvas.currentClip);
            }
         }
      }
   }

   /**
    * Resolves one hit. Dodges are checked first. Then random damage between the minimum and
    * maximum, a possible critical, on-hit effects and reflected damage follow, then a push or a
    * retaliation. turnOver is set unless a retaliation is now pending.
    */
   public static final void attack(Unit attacker, Unit target, int mode) {
      // A full miss shows text 757 for melee and 758 for ranged. Effects 0 and 3 on the target
      // cancel every dodge. Ability 6 uses random(4) < 4, which is true 4 times in 5, because
      // random(4) returns 0..4.
      if(target.findEffect(0) == -1 && target.findEffect(3) == -1 && (mode < 2 && (target.hasAbility(5) && GameCanvas.random(4) <= 2 || target.hasAbility(6) && GameCanvas.random(4) < 4) || mode >= 2 && target.hasAbility(4) && GameCanvas.random(2) == 0)) {
         addFloatingText(target.pixelX, target.pixelY, target.isPlayer?1:0, mode < 2?757:758);
      } else {
         int minDamage = damage(attacker, target, mode, 0);
         // Damage is the minimum plus random(maximum - minimum). Effect 7 on the attacker then
         // adds half: 40 becomes 60.
         int dealt = minDamage + GameCanvas.random(damage(attacker, target, mode, 1) - minDamage);
         if(attacker.findEffect(7) != -1) {
            dealt += dealt / 2;
         }

         // A critical doubles the damage. Abilities 7 and 8 trigger at random, ability 9 against a
         // target with effect 1, ability 10 against effect 0, and ability 11 on every mode-2 shot.
         if(dealt > 0 && (attacker.hasAbility(7) && GameCanvas.random(2) == 0 || attacker.hasAbility(8) && GameCanvas.random(4) < 3 || attacker.hasAbility(9) && target.findEffect(1) != -1 || attacker.hasAbility(10) && target.findEffect(0) != -1 || attacker.hasAbility(11) && mode == 2)) {
            addFloatingText(target.pixelX, target.pixelY - 5, target.isPlayer?1:0, 756);
            dealt *= 2;
         }

         target.changeHealth(-dealt);
         int effectIndex;
         // Any hit that is not dodged removes effect 3 from the target.
         if((effectIndex = target.findEffect(3)) != -1) {
            target.removeEffect(effectIndex);
         }

         // A target with ability 19 hurts a melee attacker that moved more than one step. The
         // attacker loses damage times path bytes divided by 20: 100 damage after a 6-byte path
         // costs it 30.
         if(mode == 0 && dealt > 0 && target.hasAbility(19) && GameCanvas.path.length > 2) {
            attacker.changeHealth(-(dealt * GameCanvas.path.length / 20));
            addFloatingText(target.pixelX, target.pixelY - 5, target.isPlayer?1:0, 763);
         }

         if(GameCanvas.random(9) < 7 && attacker.hasAbility(14)) {
            target.addEffect(2, 3, 1);
            addFloatingText(target.pixelX, target.pixelY - 5, target.isPlayer?1:0, 765);
         }

         if(GameCanvas.random(1) == 0 && attacker.hasAbility(12)) {
            target.addEffect(1, 2, 0);
            addFloatingText(target.pixelX, target.pixelY - 5, target.isPlayer?1:0, 764);
         }

         if(mode < 2 && GameCanvas.random(1) == 0 && target.hasAbility(13)) {
            attacker.addEffect(1, 2, 0);
            addFloatingText(attacker.pixelX, attacker.pixelY - 5, attacker.isPlayer?1:0, 764);
         }

         if(GameCanvas.random(1) == 0 && attacker.hasAbility(15)) {
            target.addEffect(0, 1, 0);
            addFloatingText(target.pixelX, target.pixelY - 5, target.isPlayer?1:0, 766);
         }

         if(GameCanvas.random(1) == 0 && attacker.hasAbility(16)) {
            target.addEffect(3, 2, 0);
            addFloatingText(target.pixelX, target.pixelY - 5, target.isPlayer?1:0, 767);
         }

         int attackerEffect;
         if((attackerEffect = attacker.findEffect(9)) != -1) {
            // An attacker with effect 9 applies effect 0 on a roll of random(100) below 20 plus 10
            // per effect level. Level 2 needs a roll under 40.
            int level = attacker.getEffectValue(attackerEffect);
            if(GameCanvas.random(100) < 20 + level * 10) {
               target.addEffect(0, 3, 0);
               addFloatingText(target.pixelX, target.pixelY - 5, target.isPlayer?1:0, 766);
            }
         }
      }

      // The attacker plays action 2 only in melee. The target plays action 3 even after a dodge.
      if(mode < 2) {
         attacker.setAction(2, GameCanvas.frame);
      }

      target.setAction(3, GameCanvas.frame);
      // Ability 20 pushes the target one column back (player units left, enemies right) when that
      // cell is free. Without it, a melee target that is visible, has not retaliated this round
      // and has neither effect 0 nor effect 3 is set to strike back once.
      if(attacker.hasAbility(20)) {
         int column = target.tileX;
         int row = target.tileY;
         if(target.isPlayer) {
            if(cellState(column - 1, row) == 100) {
               target.pixelX = cellX(column - 1, row);
               target.tileX = column - 1;
               GameCanvas.needsRepaint = true;
            }
         } else if(cellState(column + 1, row) == 100) {
            target.pixelX = cellX(column + 1, row);
            target.tileX = column + 1;
            GameCanvas.needsRepaint = true;
         }
      } else if(mode == 0 && target.visible && target.canRetaliate && target.findEffect(0) == -1 && target.findEffect(3) == -1) {
         target.target = attacker;
         target.canRetaliate = false;
      }

      // If a retaliation is pending, turnOver stays unset so the counter-attack can run first.
      if(target.target == null) {
         turnOver = true;
      }

      // Turns attacker and target to face each other. When their x positions are equal, both keep
      // their facing.
      if(attacker.pixelX > target.pixelX) {
         attacker.facingLeft = true;
         target.facingLeft = false;
         return;
      }

      if(attacker.pixelX < target.pixelX) {
         attacker.facingLeft = false;
         target.facingLeft = true;
      }
   }

   // mode 0/1: melee, 2/3: ranged; odd modes deal half damage
   private static int damage(Unit attacker, Unit target, int mode, int bound) {
      if(mode == 3 && attacker.hasAbility(17)) {
         mode = 2;
      }

      boolean halved = false;
      int count = attacker.count;
      int base = (bound == 0?attacker.minDamage:attacker.maxDamage) * count;
      int attackValue = mode > 1?attacker.rangedAttack:attacker.attack;
      int defenceValue = mode > 1?target.rangedDefence:target.defence;
      int ratio = GameCanvas.min(300, GameCanvas.max(10, 100 + GameCanvas.abs(attackValue - defenceValue) * 5));
      int result;
      if(attackValue > defenceValue) {
         result = base * ratio / 100;
      } else {
         result = base * 100 / ratio;
      }

      if(mode == 1 || mode == 3) {
         halved = true;
      }

      // Resistance by damage type: type 0 is halved by ability 2 in melee or ability 3 at range,
      // type 1 by ability 0 and type 2 by ability 1. Several reasons still halve only once, and a
      // positive result never drops below 1.
      switch(attacker.damageType) {
      case 0:
         if(mode < 2 && target.hasAbility(2) || mode >= 2 && target.hasAbility(3)) {
            halved = true;
         }
         break;
      case 1:
         if(target.hasAbility(0)) {
            halved = true;
         }
         break;
      case 2: {
         if(target.hasAbility(1)) {
            halved = true;
         }

         int effectIndex;
         if((effectIndex = target.findEffect(11)) != -1) {
            // Effect 11 cuts type-2 damage by 20% plus 10% per level above 1. Level 3 removes 40%,
            // so 50 becomes 30.
            result -= result * (20 + (target.getEffectValue(effectIndex) - 1) * 10) / 100;
         }
         break;
      }
      default:
         break;
      }

      if(halved && result > 0) {
         result = GameCanvas.max(1, result / 2);
      }

      return result;
   }

   /**
    * Hands the turn to the ready, visible unit with the highest initiative, leaving out the
    * current unit and units with effect 0 or 3. Ties are broken at random. When no unit qualifies,
    * a new round starts: per-round health changes, effect ticks and flag resets, then this method
    * calls itself to pick the first unit.
    */
   private static void nextTurn() {
      int bestInitiative = -100;
      int[] candidates = new int[0];

      for(int k = 0; k < units.length; ++k) {
         if(units[k].ready && units[k].visible && k != activeUnit && units[k].findEffect(0) == -1 && units[k].findEffect(3) == -1) {
            if(units[k].initiative > bestInitiative) {
               candidates = new int[]{k};
               bestInitiative = units[k].initiative;
            } else if(units[k].initiative == bestInitiative) {
               // A tie grows candidates by one, and the line that follows fills the new last slot.
               candidates = GameCanvas.truncate(candidates, candidates.length + 1);
               candidates[candidates.length - 1] = k;
            }
         }
      }

      if(bestInitiative == -100) {
         // every unit has acted: start a new round
         for(int k = 0; k < units.length; ++k) {
            // Effect 1 costs 50 health each round and ability 22 restores 50. Both are applied
            // before tickEffects clears per-round state.
            if(units[k].findEffect(1) != -1) {
               units[k].changeHealth(-50);
            }

            if(units[k].hasAbility(22)) {
               units[k].changeHealth(50);
            }

            units[k].tickEffects();
            units[k].ready = true;
            units[k].canRetaliate = true;
            units[k].selected = false;
            // The mana bonus is inside the per-unit loop, so equipped ability 2 gives one mana per
            // unit each round: 6 units give 6.
            if(Army.hasEquippedAbility(2)) {
               Army.applyStats(0, 0, 0, 1, 0);
            }
         }

         activeUnit = -1;
         nextTurn();
         // Set after the recursive call, so the new round starts in spell phase 1 even though the
         // inner call has already chosen a unit.
         spellState = 1;
         return;
      }

      if(activeUnit != -1) {
         // The unit that just acted is marked as done for the round, so it cannot be chosen again
         // until the next round.
         units[activeUnit].selected = false;
         units[activeUnit].ready = false;
      }

      // random(n) returns 0..n inclusive, so every candidate can be picked. With a single
      // candidate this is random(0).
      activeUnit = candidates[GameCanvas.random(candidates.length - 1)];
      units[activeUnit].selected = true;
      units[activeUnit].moving = false;
      // Keeps the cast count in the low two bits and clears the per-turn cast marker, so
      // castAiSpell may cast again this turn.
      units[activeUnit].spellCasts = units[activeUnit].spellCasts & 3;
      updateReach();
      turnStartTime = System.currentTimeMillis();
      actionTaken = false;
      GameCanvas.pause(500);
   }

   /**
    * Builds a new battle from army slot list 0 and the enemy's type and count pairs. It places
    * random obstacles, then player units, then enemies. The unit with the highest initiative
    * starts, and on a tie the unit placed first keeps the turn, which favours the player side.
    */
   private static void setupBattle(int layout, short[] enemyArmy) {
      int obstacleCount;
      obstacles = new byte[(obstacleCount = 1 + GameCanvas.random(2)) * 3];

      for(int k = 0; k < obstacleCount; ++k) {
         obstacles[k * 3] = (byte)(1 + GameCanvas.random(4));
         obstacles[k * 3 + 1] = (byte)(1 + GameCanvas.random(4));
         // random(n) is used as inclusive. Obstacles lie in columns and rows 1 to 5, so they never
         // block the edge columns where units start.
         obstacles[k * 3 + 2] = (byte)(GameCanvas.random(GameCanvas.obstacleVariety()) == 1?0:1 + GameCanvas.random(1));
      }

      int playerCount = Army.slotUsed(0);
      int enemyCount = enemyArmy.length / 2;
      int[] playerTypes = new int[playerCount];
      int[] playerSizes = new int[playerCount];

      for(int k = 0; k < playerCount; ++k) {
         playerTypes[k] = Army.getSlotId(0, k);
         playerSizes[k] = Army.getSlotValue(0, k);
      }

      int[] enemyTypes = new int[enemyCount];
      int[] enemySizes = new int[enemyCount];

      for(int k = 0; k < enemyCount; ++k) {
         enemyTypes[k] = enemyArmy[k * 2];
         enemySizes[k] = enemyArmy[k * 2 + 1];
      }

      units = new Unit[playerCount + enemyTypes.length];
      int bestInitiative = 0;
      int firstUnit = 0;
      int side = GameCanvas.random(1);

      for(int k = 0; k < playerCount; ++k) {
         int column;
         int row;
         // Layout 0 lines player units up in column 0 from row 1. Other layouts put them two per
         // row in the middle: with side 1, unit 3 goes to column 4, row 3.
         if(layout == 0) {
            column = 0;
            row = 1 + k;
         } else {
            column = side + 2 + k % 2;
            row = 2 + k / 2;
         }

         // Player units take the hero's total attack and defence for both melee and ranged values,
         // plus item bonus 4 twice.
         units[k] = new Unit(playerTypes[k], playerSizes[k], 0, column, row, new int[]{Army.totalAttack(), Army.totalDefense(), Army.totalAttack(), Army.totalDefense(), Army.bonusFromItems(4), Army.bonusFromItems(4)}, true, k);
         if(bestInitiative < units[k].initiative) {
            firstUnit = k;
            bestInitiative = units[k].initiative;
         }
      }

      int index = playerCount;

      for(int k = 0; k < enemySizes.length; ++k) {
         int column;
         int row;
         // Layout 0 lines enemies up in column 6 from row 1. Other layouts use the edge columns 0
         // and 6 with rows 0, 1, 5 and 6, retrying until the cell is free.
         if(layout == 0) {
            column = 6;
            row = 1 + index - playerCount;
         } else {
            do {
               column = GameCanvas.random(1) * 6;
               row = GameCanvas.random(1) + GameCanvas.random(1) * 5;
            } while(Army.unitAt(units, column, row) != -1);
         }

         // Each enemy gets half of the hero's totals plus a random part of up to another half, so
         // its values are rolled again for every unit.
         units[index] = new Unit(enemyTypes[k], enemySizes[k], 1, column, row, new int[]{Army.totalAttack() / 2 + GameCanvas.random(Army.totalAttack() / 2), Army.totalDefense() / 2 + GameCanvas.random(Army.totalDefense() / 2), Army.totalAttack() / 2 + GameCanvas.random(Army.totalAttack() / 2), Army.totalDefense() / 2 + GameCanvas.random(Army.totalDefense() / 2), 0, 0}, true, -1);
         if(bestInitiative < units[index].initiative) {
            firstUnit = index;
            bestInitiative = units[index].initiative;
         }

         ++index;
      }

      units[firstUnit].selected = true;
      activeUnit = firstUnit;
      spellState = 1;
   }

   /**
    * Must run whenever the active unit or the board changes. It redraws obstacles into the buffer,
    * rebuilds passability, moves the cursor to the active unit and floods reachMap from its cell.
    * Reach marks are drawn into the buffer only on a player turn.
    */
   public static final void updateReach() {
      drawObstacles();
      reachMap = buildPassMap();
      GameCanvas.cursorX = units[activeUnit].tileX;
      GameCanvas.cursorY = units[activeUnit].tileY;
      GameCanvas.floodFill(reachMap, 7, -1, -1, GameCanvas.cursorX, GameCanvas.cursorY, 0, 1);
      if(units[activeUnit].isPlayer) {
         drawReach(GameCanvas.bufferGraphics, reachMap, units[activeUnit].steps, units[activeUnit].shotRange);
      }
   }

   public static byte[] buildPassMap() {
      byte[] map = new byte[49];

      for(int k = 0; k < map.length; ++k) {
         // Cell k is column k % 7 and row k / 7, so index 17 is column 3, row 2.
         map[k] = (byte)cellState(k % 7, k / 7);
      }

      return map;
   }

   // 100: free, 0: blocked or friendly, -100: enemy of the active unit
   private static int cellState(int column, int row) {
      // Cells outside the 7 by 7 board count as blocked. Obstacles are checked before units, and
      // only visible units occupy a cell. Friend and enemy are judged against the active unit's
      // side.
      if(column >= 0 && column < 7 && row >= 0 && row < 7) {
         for(int k = 0; k < obstacles.length / 3; ++k) {
            if(obstacles[k * 3] == column && obstacles[k * 3 + 1] == row) {
               return 0;
            }
         }

         for(int k = 0; k < units.length; ++k) {
            if(units[k].visible && units[k].tileX == column && units[k].tileY == row) {
               if(units[k].isPlayer == units[activeUnit].isPlayer) {
                  return 0;
               }

               return -100;
            }
         }

         return 100;
      } else {
         return 0;
      }
   }

   public static int distanceTo(int column, int row) {
      // Example: an entry of 4 gives 3 steps. Because of the absolute value a negative entry gives
      // a distance too, and an entry of 0 gives -1.
      return GameCanvas.abs(reachMap[column + row * 7]) - 1;
   }

   /**
    * Builds the stat array for the unit info screen and fills textBuffer with its description.
    * Stats are packed as base | (base + bonus) << 7: base 5 with bonus 3 gives 5 + 8 * 128 = 1029,
    * which drawUnitInfo splits with & 0x7f and >> 7. A null bonus counts as zero. Entries of -1
    * are left undrawn, and the last entry stores the current state.
    */
   public static final short[] unitInfo(int type, int count, int[] bonus, int box) {
      int typeValue = unitTypeField(type, 0);
      short[] stats = unitBaseStats(type);
      if(bonus == null) {
         bonus = new int[4];
      }

      // The third packed stat only gets its bonus when its base is above 0, so a base of 0 stays
      // 0.
      short[] info = new short[]{(short)(typeValue | 0x2000), (short)unitNameId(type), (short)count, -1, (short)(stats[0] | stats[0] + bonus[0] << 7), (short)(stats[1] | stats[1] + bonus[1] << 7), -1, -1, (short)(stats[2] | stats[2] + (stats[2] > 0?bonus[2]:0) << 7), (short)(stats[3] | stats[3] + bonus[3] << 7), (short)unitShotRange(type), -1, -1, stats[4], stats[5], (short)unitDamageType(type), -1, (short)unitHitPoints(type), (short)unitSpeed(type), unitInitiative(type), (short)GameCanvas.currentState};
      GameCanvas.textBuffer = GameCanvas.textFor(814);
      byte[] abilities;
      if((abilities = unitAbilities(type)) != null) {
         // Text 815 comes first, then one text per ability at id 27 plus the ability number, so
         // ability 4 uses text 31.
         GameCanvas.textBuffer = GameCanvas.appendTextId(GameCanvas.textBuffer, 815, (byte)-2);

         for(int k = 0; k < abilities.length; ++k) {
            GameCanvas.textBuffer = GameCanvas.appendTextId(GameCanvas.textBuffer, 27 + abilities[k], (byte)-2);
         }
      }

      // The body is wrapped into lineBreaks first. The name is then appended and wrapped
      // separately into titleBreaks, starting at the old length, so the title stays out of the
      // body.
      GameCanvas.lineBreaks = GameCanvas.wrapText(GameCanvas.textBuffer, GameCanvas.boxWidth(GameCanvas.layout, box));
      GameCanvas.titleBreaks = new short[]{(short)GameCanvas.textBuffer.length};
      GameCanvas.textBuffer = GameCanvas.appendTextId(GameCanvas.textBuffer, unitNameId(type), (byte)-1);
      GameCanvas.titleBreaks = GameCanvas.wrapTextRange(GameCanvas.textBuffer, GameCanvas.titleBreaks[0], GameCanvas.textBuffer.length, GameCanvas.boxWidth(GameCanvas.layout, 2));
      return info;
   }

   /**
    * Draws the scrolled description, then one stat per line next to it, starting at info[3 +
    * textScroll]. The last entry of info is never drawn because the loop stops one short.
    */
   public static final void drawUnitInfo(Graphics graphics, short[] info, int box, int colour) {
      int[] rect = GameCanvas.boxRect(GameCanvas.layout, box);
      int textX = rect[2];
      int top = rect[1];
      int lines = (rect[3] - top) / GameCanvas.lineHeight();
      GameCanvas.textScroll = GameCanvas.drawTextBlock(graphics, GameCanvas.textBuffer, GameCanvas.lineBreaks, GameCanvas.textScroll, rect, 0, colour, 0);
      if(GameCanvas.textScroll < info.length - 3) {
         for(int k = 0; k < lines; ++k) {
            if(3 + k + GameCanvas.textScroll < info.length - 1) {
               short value = info[3 + k + GameCanvas.textScroll];
               // Index 15 holds the damage type, drawn as text id 816 plus that value. Entries below
               // 0 are skipped.
               if(3 + k + GameCanvas.textScroll == 15) {
                  GameCanvas.drawText(graphics, value + 816, textX, top + k * GameCanvas.lineHeight(), 2, rect, 1);
               } else if(value >= 0) {
                  GameCanvas.drawText(graphics, GameCanvas.statText(value & 0x7f, value >> 7), textX, top + k * GameCanvas.lineHeight(), 2, rect, 1);
               }
            }
         }
      }
   }

   /**
    * While a target is being chosen (casting false), every cell is marked, but only when the spell
    * covers more than one cell. During the cast, the spell icon is drawn on each cell for target
    * types up to 6. Types above 6 with no cells draw the icon once at the fixed point 64, 58.
    */
   private static void drawSpellTargets(Graphics graphics, int spell, boolean casting, int[] clip) {
      short targetType = Army.spellTargetType(spell);
      short icon = Army.spellIcon(spell);
      if(GameCanvas.path != null && GameCanvas.path.length >= 1) {
         for(int k = 0; k < GameCanvas.path.length / 2; ++k) {
            byte column = GameCanvas.path[k * 2];
            byte row = GameCanvas.path[k * 2 + 1];
            if(!casting) {
               if(GameCanvas.path.length / 2 > 1) {
                  drawCellMark(graphics, cellX(column, row) + GameCanvas.mapOffsetX, cellY(row) + GameCanvas.mapOffsetY, 3, GameCanvas.screenClip);
               }
            } else if(targetType <= 6) {
               GameCanvas.drawImage(graphics, icon, cellX(column, row) + GameCanvas.mapOffsetX + cellWidth / 2, cellY(row) + GameCanvas.mapOffsetY + cellHeight, false, clip);
            }
         }
      } else if(casting && targetType > 6) {
         GameCanvas.drawImage(graphics, icon, 64, 58, false, clip);
      }
   }

   /**
    * Returns the cells a spell affects as column and row byte pairs. Types 0 and 1 hit only the
    * cursor cell and need a unit of the right side there. Types 2 and 7 cover every own unit, 3
    * every enemy, and 4 and 8 every unit, leaving out units of type 27. Types 5 and 6 cover the
    * cursor cell and its occupied neighbours. Any other case returns an empty array.
    */
   private static byte[] spellTargets(int spell, int column, int row) {
      short targetType = Army.spellTargetType(spell);
      int index;
      if((index = Army.unitAt(units, column, row)) != -1 && (targetType == 0 && units[index].isPlayer == units[activeUnit].isPlayer || targetType == 1 && units[index].isPlayer != units[activeUnit].isPlayer)) {
         return new byte[]{(byte)column, (byte)row};
      }

      // 100 bytes hold 50 cells, more than the 49 cells of the board.
      byte[] cells = new byte[100];
      int count = 0;
      if(targetType != 5 && targetType != 6) {
         if(targetType > 1 && targetType < 5 || targetType > 6) {
            for(int k = 0; k < units.length; ++k) {
               if(units[k].visible && units[k].type != 27 && ((targetType == 2 || targetType == 7) && units[k].isPlayer == units[activeUnit].isPlayer || targetType == 3 && units[k].isPlayer != units[activeUnit].isPlayer || targetType == 4 || targetType == 8)) {
                  cells[count * 2] = (byte)units[k].tileX;
                  cells[count * 2 + 1] = (byte)units[k].tileY;
                  ++count;
               }
            }

            return GameCanvas.truncate(cells, count * 2);
         }

         return new byte[0];
      }

      byte[] offsets = GameCanvas.neighbourOffsets(row, 1);

      for(int k = 0; k < offsets.length / 2; ++k) {
         int x = column + offsets[k * 2];
         int y = row + offsets[k * 2 + 1];
         int neighbour;
         // Type 6 takes neighbours of either side and type 5 only the caster's side. The cursor
         // cell is added last, whether or not a unit stands on it.
         if(GameCanvas.inBounds(x, y, 7, 7) && (neighbour = Army.unitAt(units, x, y)) != -1 && (targetType == 6 || units[neighbour].isPlayer == units[activeUnit].isPlayer)) {
            cells[count * 2] = (byte)x;
            cells[count * 2 + 1] = (byte)y;
            ++count;
         }
      }

      cells[count * 2] = (byte)column;
      cells[count * 2 + 1] = (byte)row;
      return GameCanvas.truncate(cells, count * 2 + 2);
   }

   /**
    * Runs full update(false) steps until a state change is requested, so the battle plays to its
    * end within this single call.
    */
   private static void runAutoBattle() {
      while(GameCanvas.nextState == -1) {
         update(false);
      }
   }
}
