/*
 * Models one combatant on top of FrameAnimation, with most of its state in a 43-entry stats array:
 * level in 17, current and max HP in 10 and 11, current and max MP in 8 and 9, side in 23 and tier
 * in 13. loadStage must run first, because the constructor leaves actionState at -1 and that
 * blocks addHp. loadStage rolls base stats and growth from BattleScreen2 tables and fills item
 * slots from itemPools. It then calls recalcStats to derive maxima and restoreFullStats to fill
 * current values up to them. Experience is queued by setPendingExp and applied step by step in
 * tryLevelUp. Skill effects live in two two-slot sets, A and B, managed by addSkill and endSkill.
 */
import java.lang.reflect.Array;

public final class Hero extends FrameAnimation {
   /**
    * Three bonus ids written by rollBonus, where -1 is an empty slot; getItemPrice and getItemName
    * index GameData tables with these ids.
    */
   byte[] equippedItems;
   /**
    * The experience total that tryLevelUp moves stats[22] toward; each level gained subtracts that
    * level's cost from it.
    */
   public int pendingExp;
   byte actionState;
   public int pixelX;
   /**
    * Step size passed to BattleScreen.clampStep: a tenth of the gain, forced to 1 when the gain is
    * non-zero but under 10.
    */
   private int expStep;
   /**
    * A pair {target, step} filled by setHpRange and read by clampRanges; it stays null until the
    * first setHpRange call, and clampRanges skips it while null.
    */
   public short[] hpRange;
   public short[] mpRange;
   short[] savedStats;
   /**
    * Row 0 holds item ids per slot (-1 free, -2 locked by loadStage) and row 1 holds the level for
    * the same slot. After loadStage both rows are six long and are read as a three-column grid.
    */
   byte[][] itemSlots = new byte[2][6];
   byte rank = 1;
   byte streak = 0;
   byte selectedIndex = -1;
   // Party slot: id is the member's index in heroes or allPets (-1 empty); partyState 1 fights.
   byte id = -1;
   byte partyState;
   String name;
   private byte stepType;
   private byte stepIndex;
   /**
    * Entries 0 to 3 are base stats, 39 to 42 their per-level growth, and 28 and 29 percent
    * multipliers for max HP and MP; the other entries are filled by recalcStats and loadStage.
    */
   public short[] stats;
   byte cellX;
   byte cellY;
   int cursor;
   byte marker;
   boolean enabled;
   short extraValue;
   public short[] bonusStats;
   short tick;
   boolean facingRight;
   short savedX;
   short savedY;
   
   // check if HP is below 50%
   private boolean isLowHp() {
      return (this.stats[10] << 1) < this.stats[11];
   }
   /**
    * Tenths of the way from the saved point to the anchor, indexed by step in followStep.
    */
   private byte[] followRatios;
   final byte[] returnRatios;
   byte returnIndex;
   byte returnLink;
   /**
    * One row per tier (0 to 4); loadStage passes the row to pickWeighted to choose a level for
    * dropped items.
    */
   private byte[][] chanceTable;
   /**
    * Two rows chosen by getTableIndex and read at the hero's level and level plus one. Both
    * entries are -1 from index 31 on, so addItem returns -1 there and canEvolve is false.
    */
   private static byte[][] levelItems = new byte[][]{{0, 9, 0, 7, 0, 8, 0, 5, 0, 6, 0, 8, 1, 5, 1, 7, 1, 9, 1, 6, 1, 8, 2, 7, 2, 6, 2, 5, 2, 9, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {0, 0, 0, 1, 0, 3, 0, 2, 0, 4, 0, 0, 1, 1, 1, 3, 1, 2, 1, 4, 1, 2, 2, 3, 2, 4, 2, 1, 2, 0, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}};
   /**
    * Static, so addHp counts the deaths of all Hero instances into one shared total.
    */
   static byte deaths = 0;

   /**
    * A -1 entry marks an empty equipped slot and yields -1; otherwise the item id indexes
    * GameData.itemPrices.
    */
   final int getItemPrice(int slot) {
      return this.equippedItems[slot] != -1 ? GameData.itemPrices[this.equippedItems[slot]] : -1;
   }

   /**
    * Picks the first GameData.levelBounds bound that is at least level; a level above every bound
    * falls back to bracket 0, not the last one. Side -1 loads the hero with stats[23] == -1.
    */
   public final void startLevel(int stageId, int level) {
      int bracketIndex = 0;
      byte[] levelBounds = GameData.levelBounds;

      // find the bracket that fits the level
      int bracket = 0;

      for(; bracket < levelBounds.length; ++bracket) {
         if (level <= levelBounds[bracket]) {
            bracketIndex = bracket;
            break;
         }
      }

      // The tier given to loadStage is the index that pickWeighted returns for the bracket's
      // tierThresholds row; side -1 marks the hero as the opposing side.
      this.loadStage(stageId, level, (short)BattleScreen2.pickWeighted(GameData.tierThresholds[bracketIndex]), -1);
   }

   public final void setPendingExp(int amount) {
      // Example: with stats[22] at 50, amount 25 sets the target to 75 and the step to 2, while
      // amount 5 gives a step of 0, which is raised to 1.
      this.pendingExp = this.stats[22] + amount;
      this.expStep = Math.abs(amount / 10);
      if (amount != 0 && this.expStep == 0) {
         this.expStep = 1;
      }

   }

   public static byte[] stageInfo = new byte[]{10, 0, 11, 10, 1, 0, 2, 2, 12, 13, 13, 0, 4, 14, 4, 4, 13, 0, 12, 10, 0, 1, 0, 1, 0, 2, 12, 12, 13, 13, 0, 4, 14, 4, 0, 3, 12};
   public static byte[][] itemPools = new byte[][]{{12}, {10}, {18}, {0}, {14}, {0}, {10}, {14}, {11}, {17, 6}, {7, 15}, {0}, {13, 17}, {16}, {10}, {15, 13}, {15, 18}, {13, 16}, {14, 7, 10}, {11}, {14}, {12}, {0}, {10}, {0}, {10, 6}, {17}, {18, 6}, {7, 15}, {16, 7}, {0}, {11}, {16, 7}, {14, 10}, {}};

   final byte getTableValue(int index) {
      return levelItems[this.getTableIndex()][index];
   }

   final byte getTableNext(int index) {
      return levelItems[this.getTableIndex()][index + 1];
   }

   final String getItemName(int slot) {
      return this.equippedItems[slot] == -1 ? "" : new StringBuffer(String.valueOf(GameData.itemNamePrefixes[this.equippedItems[slot]])).append(GameData.itemNameSuffixes[this.equippedItems[slot]]).toString();
   }

   final void levelUp(int maxLevel) {
      // Below the cap the level goes up by one, each base stat gains its growth value from 39 to
      // 42, and the maxima are rederived.
      if (this.stats[17] < maxLevel) {
         ++this.stats[17];
         this.stats[0] += this.stats[39];
         this.stats[1] += this.stats[40];
         this.stats[2] += this.stats[41];
         this.stats[3] += this.stats[42];
         this.recalcStats();
      }

      // This runs even at the cap, so levelUp always ends with HP and MP full and clears the down
      // state.
      this.restoreFullStats();
   }

   public final void addHp(int amount) {
      // Heroes that are not loaded or are down ignore HP changes entirely.
      if (this.canAct()) {
         // The sum is floored at 0 and capped at 32000 before it is compared with max HP; for
         // example 30 HP plus -50 gives 0.
         this.stats[10] = (short)Math.min(this.stats[10] + amount < 0 ? 0 : this.stats[10] + amount, 32000);
         if (this.stats[10] <= 0) {
            this.stats[10] = 0;
            // Reaching 0 HP increments the shared death count, clears streak and plays sequence 5.
            // actionState is not changed here, whereas onHit sets it to 12.
            ++deaths;
            this.streak = 0;
            this.setSequence(5);
         } else if (this.stats[10] > this.stats[11]) {
            this.stats[10] = this.stats[11];
         }

      }
   }

   /**
    * Searches set A and then set B, slot 1 before slot 0, for an active effect of this kind. It
    * returns the live slot array, so writes to it change the stored effect; it returns null when
    * nothing matches.
    */
   final short[] findSkill(int kind) {
      byte slot = 1;

      // first pass: active set A
      for(int idx = 1; idx >= 0; --idx) {
         if (this.skillSlotsA[idx][0] > 0 && this.skillSlotsA[idx][6] == kind) {
            return this.skillSlotsA[idx];
         }
      }

      // second pass: active set B
      while(slot >= 0) {
         if (this.skillSlotsB[slot][0] > 0 && this.skillSlotsB[slot][6] == kind) {
            return this.skillSlotsB[slot];
         }

         --slot;
      }

      return null;
   }

   @Override
   public final void setSequence(int sequenceId) {
      // the idle sequence turns into the low HP pose when needed
      if (sequenceId == 0) {
         if (this.isLowHp()) {
            sequenceId = 4;
         } else {
            sequenceId = 0;
         }
      }

      super.setSequence(sequenceId);
   }

   @Override
   final void playOnce(int animationId, int sequenceId, int x, int y, int direction) {
      super.playOnce(animationId, sequenceId, x, y, direction);
      // Records where this animation started; restoreStepPos, applyStep, followStep and moveToward
      // all measure from this point.
      this.savedX = this.x;
      this.savedY = this.y;
   }

   @Override
   final void onSequenceEnd(int sequenceId) {
      // Sequence 5 is never left here. Otherwise zero HP switches to 5, low HP to 4 (unless the
      // ending sequence is 1) and anything else to 0.
      if (this.sequence != 5) {
         // pick idle or low hp
         if (this.stats[10] <= 0) {
            this.sequence = 5;
         } else {
            this.sequence = (short)(this.isLowHp() && this.sequence != 1 ? 4 : 0);
         }
      }

      this.state = -1;
      this.frame = 0;
      // Playback restarts at frame 0 with that frame's duration taken from the animSequences table
      // for this group and sequence.
      this.ticks = GameData.animSequences[this.group][this.sequence][this.frame][1];
   }

   public final void endSkill(short[] skill) {
      // Clearing index 0 makes the slot free for addSkill and inactive for findSkill and the
      // hasActiveSkill checks.
      skill[0] = 0;
      switch(skill[6]) {
      case 14:
         this.bonusStats[6] = (short)(this.bonusStats[6] - skill[5]);
         // Only kind 14 needs recalcStats, because bonusStats[6] is the only bonus that
         // recalcStats reads, through stats[12].
         this.recalcStats();
         break;
      case 15:
         this.bonusStats[4] = (short)(this.bonusStats[4] - skill[5]);
         break;
      case 16:
         this.bonusStats[5] = (short)(this.bonusStats[5] - skill[5]);
      }

   }

   /**
    * Only set A is cleared, and only the flag: bonuses added for those skills stay in bonusStats,
    * unlike endSkill.
    */
   public final void clearSkillStates() {
      byte slot = 0;

      for(; slot < 2; ++slot) {
         if (this.skillSlotsA[slot][0] > 0) {
            this.skillSlotsA[slot][0] = 0;
         }
      }

   }

   public final void restoreFullStats() {
      this.stats[10] = this.stats[11];
      this.stats[8] = this.stats[9];
      // State 12 is the down state, so a full restore also revives the hero.
      if (this.actionState == 12) {
         this.actionState = 0;
      }

   }

   final void resetCombatState() {
      this.actionState = 0;
      this.streak = 0;
      this.resetSkills();
   }

   public final void clampRanges() {
      if (this.hpRange != null) {
         // Current HP is passed to BattleScreen.clampStep together with the stored target and step
         // from setHpRange; MP is handled the same way with mpRange.
         this.stats[10] = (short)BattleScreen.clampStep(this.stats[10], this.hpRange[0], this.hpRange[1]);
      }

      if (this.mpRange != null) {
         this.stats[8] = (short)BattleScreen.clampStep(this.stats[8], this.mpRange[0], this.mpRange[1]);
      }

   }

   final void recalcStats() {
      // Max HP is base stat 2 times 6, scaled by the percent in stats[28], plus flat stats 35 and
      // 37. Example: 20 times 6 times 100 divided by 100, plus 10, gives 130.
      this.stats[11] = (short)Math.min(Math.abs(this.stats[2] * 6 * this.stats[28] / 100 + this.stats[35] + this.stats[37]), 32000);
      this.stats[9] = (short)Math.min(Math.abs(this.stats[1] * 5 * this.stats[29] / 100 + this.stats[36] + this.stats[38]), 32000);
      // Bosses (side -1, tier 4) get five times that max HP.
      if (this.isBoss()) {
         this.stats[11] *= 5;
      }
      // Current values are only lowered to fit the new maxima, never raised; restoreFullStats does
      // the filling.
      if (this.stats[10] > this.stats[11]) {
         this.stats[10] = this.stats[11];
      }

      if (this.stats[8] > this.stats[9]) {
         this.stats[8] = this.stats[9];
      }

      this.stats[5] = (short)(this.stats[2] + this.stats[32]);
      this.stats[7] = (short)(this.stats[1] + this.stats[34]);
      this.stats[5] = (short)Math.min(Math.abs(this.stats[5]), 32000);
      this.stats[7] = (short)Math.min(Math.abs(this.stats[7]), 32000);
      this.stats[4] = (short)(this.stats[0] + this.stats[31]);
      this.stats[6] = (short)(this.stats[1] + this.stats[33]);
      this.stats[4] = (short)Math.min(Math.abs(this.stats[4]), 32000);
      this.stats[6] = (short)Math.min(Math.abs(this.stats[6]), 32000);
      // Example: stats[3] 45 plus bonusStats[6] 15 gives 60 / 20 + 10 = 13 under integer division.
      this.stats[12] = (short)((this.stats[3] + this.bonusStats[6]) / 20 + 10);
   }

   public final void restoreStepPos() {
      this.x = this.savedX;
      this.y = this.savedY;
   }

   final byte getItemValue() {
      byte value = -1;
      // For side -1 the cursor column itself is returned. Otherwise the slot under the cursor is
      // read from the item row; an empty row gives -1.
      if (this.stats[23] == -1) {
         value = this.cellX;
      } else if (this.itemSlots[0] != null && this.itemSlots[0].length != 0) {
         // The slots form three columns, so cellX 2 and cellY 1 read slot 5.
         value = this.itemSlots[0][this.cellX + this.cellY * 3];
      }

      return value;
   }

   final byte getItemAlt() {
      // Reads the level row at the same cursor cell as getItemValue; side -1 always gets 0.
      return this.stats[23] != -1 ? (this.itemSlots[0] == null ? -1 : this.itemSlots[1][this.cellX + this.cellY * 3]) : 0;
   }

   public final void updateName() {
      // Stage ids below 35 take names from monNames; 35 and above index heroNames from 0.
      if (this.group < 35) {
         this.name = BattleScreen2.monNames[this.group];
      } else {
         this.name = GameData.heroNames[this.group - 35];
      }

   }

   public final void saveStats() {
      // A new array is made on each call, so earlier snapshots handed out are not changed by later
      // ones.
      this.savedStats = new short[4];
      this.savedStats[0] = this.stats[0];
      this.savedStats[1] = this.stats[1];
      this.savedStats[2] = this.stats[2];
      this.savedStats[3] = this.stats[3];
   }

   public final void tryLevelUp() {
      // Exp moves toward pendingExp by at most expStep per call, and at most one level is gained
      // per call.
      this.stats[22] = (short)BattleScreen.clampStep(this.stats[22], this.pendingExp, this.expStep);
      int needed = this.expNeeded();
      if (this.stats[17] < 40) {
         // Example at level 2: the cost is 2 times 30 times 2 = 120, so exp 130 becomes 10 and
         // pendingExp drops by 120.
         if (this.stats[22] >= needed) {
            this.pendingExp -= needed;
            this.stats[22] -= needed;
            this.levelUp(40);
            // On reaching level 40, exp is pinned to the last cost instead of the remainder.
            if (this.stats[17] >= 40) {
               this.stats[22] = (short)needed;
            }
         }
      } else {
         // At level 40 or above, exp is kept at 0.
         this.stats[22] = 0;
      }
   }

   /**
    * Horizontal offsets in pixels, one row per step type, applied in order one entry per applyStep
    * call.
    */
   private static final byte[][] stepOffsets = new byte[][]{{6, 0, 5, 0, 0}, {6, 10, 0}};

   public final void applyStep() {
      if (this.stepIndex >= 0) {
         // Side 1 steps toward larger x and every other side toward smaller x.
         if (this.stats[23] == 1) {
            this.x = (short)(this.savedX + stepOffsets[this.stepType][this.stepIndex]);
         } else {
            this.x = (short)(this.savedX - stepOffsets[this.stepType][this.stepIndex]);
         }

         ++this.stepIndex;
         // Once the row is used up, x snaps back to the saved point and stepIndex -1 stops
         // stepping. For example, type 1 on side 1 gives savedX+6, then savedX+10, then savedX.
         if (this.stepIndex >= stepOffsets[this.stepType].length) {
            this.x = this.savedX;
            this.stepIndex = -1;
         }
      }

   }

   final void resetSkills() {
      // Active effects are dropped without endSkill and bonusStats is zeroed; recalcStats is not
      // called, so stats[12] keeps its old value until the next recalculation.
      this.skillSlotsA = new short[2][7];
      this.skillSlotsB = new short[2][7];
      this.bonusStats = new short[8];
   }

   final boolean canAct() {
      // -1 is the state before loadStage and 12 is down; both block addHp.
      return this.actionState != -1 && this.actionState != 12;
   }

   final boolean isDead() {
      return this.actionState == 12;
   }

   /**
    * Each held item is placed at the index of the GameData.dropGroups group containing it; a later
    * item from the same group overwrites an earlier one, and items in no group are left out.
    */
   public final byte[] computeDropSet() {
      byte[] items = this.itemSlots[0];
      byte[] drops = new byte[]{-1, -1, -1, -1, -1, -1};

      for(int i = 0; i < items.length; ++i) {
         boolean searching = true;

         for(int group = 0; searching && group < GameData.dropGroups.length; ++group) {
            for(int k = 0; searching && k < GameData.dropGroups[group].length; ++k) {
               if (items[i] == GameData.dropGroups[group][k]) {
                  drops[group] = items[i];
                  searching = false;
                  break;
               }
            }
         }
      }

      return drops;
   }

   final void resetState() {
      this.streak = 0;
      this.cellX = 0;
      this.cellY = 0;
      this.cursor = 0;
      this.extraValue = 0;
      this.selectedIndex = -1;
   }

   final void followStep(Hero leader, int step) {
      // Following always faces left; moveToward sets facingRight back to true near the end of the
      // return.
      this.facingRight = false;
      if (step >= 0 && step < this.followRatios.length) {
         // Moves from the saved point toward an anchor 33 px beyond the leader on this hero's side
         // by followRatios tenths: saved x 100, anchor 200, step 2 gives 160. Steps outside the
         // table leave the position unchanged.
         this.x = (short)(((this.stats[23] == 1 ? leader.x + 33 : leader.x - 33) - this.savedX) * this.followRatios[step] / 10 + this.savedX);
         this.y = (short)((leader.y - this.savedY) * this.followRatios[step] / 10 + this.savedY);
      }

   }

   private static byte[][] countThresholdsLow = new byte[][]{{95, 100}, {50, 100}, {35, 75, 100}, {15, 40, 75, 100}, {95, 100}};
   private static byte[][] countThresholdsHigh = new byte[][]{{10, 100}, {10, 100}, {10, 55, 100}, {0, 15, 40, 100}, {10, 100}};
   private static byte[] minSlots = new byte[]{2, 3, 4, 6, 6};
   public static boolean bonusFlag = false;

   public final void rollBonus(boolean high) {
      byte[] order = new byte[5];

      for(int i = 0; i < order.length; ++i) {
         order[i] = (byte)i;
      }

      // The five bonus ids 0 to 4 are shuffled, so the first count entries are distinct.
      BattleScreen2.shuffleBytes(order);
      // The tier in stats[13] selects the row, and the high flag selects the second table of
      // thresholds.
      int count = !high ? BattleScreen2.pickWeighted(countThresholdsLow[this.stats[13]]) : BattleScreen2.pickWeighted(countThresholdsHigh[this.stats[13]]);
      // Only the first count slots are overwritten; slots past count keep their previous ids,
      // which are -1 on a new hero.
      System.arraycopy(order, 0, this.equippedItems, 0, count);

      for(byte slot = 0; slot < this.equippedItems.length; ++slot) {
         // Each equipped id sets one stat to a fixed value. Ids 2 and 3 raise the percent
         // multipliers for max MP and max HP from 100 to 115.
         switch(this.equippedItems[slot]) {
         case 0:
            this.stats[26] = 20;
            break;
         case 1:
            this.stats[27] = 1;
            break;
         case 2:
            this.stats[29] = 115;
            break;
         case 3:
            this.stats[28] = 115;
            break;
         case 4:
            this.stats[30] = 10;
         }
      }

   }

   public final int averageStat() {
      // Integer division, so stats summing to 10 give 2.
      return (this.stats[0] + this.stats[1] + this.stats[2] + this.stats[3]) / 4;
   }

   final int rawValue() {
      // stats[14] is the tens digit of the stage's stageInfo entry, set in loadStage.
      return GameData.rawBytesA[this.stats[14]];
   }

   final boolean hasActiveSkillA() {
      for(int slot = 1; slot >= 0; --slot) {
         if (this.skillSlotsA[slot][0] > 0) {
            return true;
         }
      }

      return false;
   }

   final boolean hasActiveSkillB() {
      for(int slot = 1; slot >= 0; --slot) {
         if (this.skillSlotsB[slot][0] > 0) {
            return true;
         }
      }

      return false;
   }

   public final void addBonusHp() {
      // Adds 25 to stats[25] only while rank is 1; other ranks leave it unchanged.
      if (this.rank == 1) {
         this.stats[25] += 25;
      }

   }

   public final void setHpRange(int amount) {
      if (this.hpRange == null) {
         this.hpRange = new short[2];
      }

      // The target is capped at max HP. Example: HP 40, max 50 and amount 30 give a target of 50
      // and a step of 3.
      this.hpRange[0] = (short)Math.min(this.stats[10] + amount, this.stats[11]);
      this.hpRange[1] = (short)Math.abs(amount / 10);
      if (amount != 0 && this.hpRange[1] == 0) {
         this.hpRange[1] = 1;
      }

   }

   public final void setMpRange(int amount) {
      if (this.mpRange == null) {
         this.mpRange = new short[2];
      }

      this.mpRange[0] = (short)Math.min(this.stats[8] + amount, this.stats[9]);
      this.mpRange[1] = (short)Math.abs(amount / 10);
      if (amount != 0 && this.mpRange[1] == 0) {
         this.mpRange[1] = 1;
      }

   }

   final boolean isHpFull() {
      return this.stats[10] == this.stats[11];
   }

   final boolean isMpFull() {
      return this.stats[8] == this.stats[9];
   }

   public final void setStepType(int type) {
      // Type 0 also switches to animation sequence 3, and stepping restarts at the first offset of
      // the row.
      if (type == 0) {
         this.setSequence(3);
      }

      this.stepIndex = 0;
      this.stepType = (byte)type;
   }

   /**
    * Same clamping as addHp, but with no canAct check and no death handling.
    */
   public final void addMp(int amount) {
      this.stats[8] = (short)Math.min(this.stats[8] + amount < 0 ? 0 : this.stats[8] + amount, 32000);
      if (this.stats[8] <= 0) {
         this.stats[8] = 0;
      } else if (this.stats[8] > this.stats[9]) {
         this.stats[8] = this.stats[9];
      }

   }

   final int countFilledSlots() {
      byte count = 0;

      for(int slot = 0; slot < this.itemSlots[0].length; ++slot) {
         // Counts ids of 0 or more, so both free (-1) and locked (-2) slots are excluded.
         if (this.itemSlots[0][slot] >= 0) {
            ++count;
         }
      }

      return count;
   }

   final int countEmptySlots() {
      byte count = 0;

      for(byte slot = 0; slot < this.itemSlots[0].length; ++slot) {
         // Counts only -1, so locked -2 slots are neither filled nor empty.
         if (this.itemSlots[0][slot] == -1) {
            ++count;
         }
      }

      return count;
   }

   final byte getTableIndex() {
      // Row 1 of levelItems is used only when the name equals heroNames[0]; getTableIndexInverse
      // returns the other row.
      return this.name.equals(GameData.heroNames[0]) ? (byte)1 : 0;
   }

   final byte getTableIndexInverse() {
      return !this.name.equals(GameData.heroNames[0]) ? (byte)1 : 0;
   }

   final boolean isBoss() {
      return this.stats[23] == -1 && this.stats[13] == 4;
   }

   final boolean canEvolve() {
      // This is not a pure check: on odd levels it calls addItem, which stores that level's item.
      // Even levels never add anything because the && short-circuits.
      return this.stats[17] % 2 == 1 && this.addItem(levelItems[this.getTableIndex()][this.stats[17]], levelItems[this.getTableIndex()][this.stats[17] + 1]) != -1;
   }

   final int expNeeded() {
      // The cost grows with the square of the level: level 3 needs 3 times 30 times 3 = 270.
      return this.stats[17] * 30 * this.stats[17];
   }

   final byte getTableLow() {
      return levelItems[this.getTableIndex()][this.stats[17]];
   }

   final byte getTableHigh() {
      return levelItems[this.getTableIndex()][this.stats[17] + 1];
   }

   final void resetPos() {
      this.cellX = 0;
      this.cellY = 0;
   }

   public final void moveToward(Hero leader, int step) {
      // The anchor sits 33 px past the leader on this hero's side, and the ratio gives tenths of
      // the way from the anchor back to the saved point. Steps 0 to 3 stay on the anchor.
      if (step >= 0 && step < this.returnRatios.length) {
         int anchorX = 0;
         if (this.stats[23] == 1) {
            anchorX = leader.x + 33;
         } else {
            anchorX = leader.x - 33;
         }

         // Example: anchor 200, saved x 100 and step 4 (ratio 7) give 200 + (100 - 200) * 7 / 10 =
         // 130.
         this.x = (short)(anchorX + (this.savedX - anchorX) * this.returnRatios[step] / 10);
         this.y = (short)((this.savedY - leader.y) * this.returnRatios[step] / 10 + leader.y);
         // Only step 6, the return to the saved point, turns the hero back to face right.
         if (step > 5) {
            this.facingRight = true;
         }

      }
   }

   public Hero() {
      this.name = "";
      this.facingRight = true;
      // All three bonus slots start empty (-1).
      this.equippedItems = new byte[]{-1, -1, -1};
      this.chanceTable = new byte[][]{{100}, {80, 100}, {30, 90, 100}, {0, 40, 100}, {0, 0, 100}};
      this.stats = new short[43];
      this.bonusStats = new short[8];
      this.followRatios = new byte[]{0, 3, 6, 10, 10};
      this.returnRatios = new byte[]{0, 0, 0, 0, 7, 9, 10};
      this.stepIndex = -1;
      this.stepType = 0;
      this.skillSlotsA = new short[2][7];
      this.skillSlotsB = new short[2][7];
      // 100 means times 1.0 in the recalcStats maxima; rollBonus may raise these to 115.
      this.stats[28] = 100;
      this.stats[29] = 100;
      // -1 marks a hero that loadStage has not set up; canAct refuses it.
      this.actionState = -1;
   }

   public final void loadStage(int stageId, int level, int tier, int side) {
      this.group = (byte)stageId;
      // Only side 1 clears flags; stats[23] keeps the raw value as the side marker.
      this.flags = (byte)(side == 1 ? 0 : 1);
      this.actionState = 0;
      this.stats[23] = (byte)side;
      this.stats[17] = (short)level;
      this.stats[13] = (short)tier;
      // The stage byte packs two digits: an entry of 13 gives stats[14] = 1 and stats[16] = 3.
      this.stats[14] = (short)(stageInfo[stageId] / 10);
      this.stats[16] = (short)(stageInfo[stageId] % 10);
      if (this.group >= 35) {
         this.stats[25] = 60;
      } else {
         // Each tier row holds a low and high bound for a random stats[25]; groups 35 and above
         // always get 60.
         byte[][] rangeTable = new byte[][]{{35, 42}, {30, 36}, {20, 25}, {12, 22}, {30, 60}};
         this.stats[25] = (short)BattleScreen.randomRange(rangeTable[this.stats[13]][0], rangeTable[this.stats[13]][1]);
      }

      this.itemSlots[0] = new byte[]{-1, -1, -1, -1, -1, -1};
      this.itemSlots[1] = new byte[6];
      // Groups 35 and 36 skip item and bonus rolling and keep six empty slots.
      if (this.group < 35 || this.group > 36) {
         int roll = BattleScreen2.nextRandom(100);
         int length;
         // Tier 4 always takes the whole pool. Other tiers take nothing below a roll of 33, one
         // item below 66, and the whole pool otherwise.
         if (this.stats[13] == 4) {
            length = itemPools[this.group].length;
         } else if (roll < 33) {
            length = 0;
         } else if (roll < 66) {
            length = 1;
         } else {
            length = itemPools[this.group].length;
         }

         if (length > 0 && itemPools[this.group].length > 0) {
            // A single level is rolled and written to all six level entries, even those that stay
            // empty.
            byte itemLevel = (byte)BattleScreen2.pickWeighted(this.chanceTable[this.stats[13]]);

            for(int slot = 0; slot < 6; ++slot) {
               this.itemSlots[1][slot] = itemLevel;
            }

            System.arraycopy(itemPools[this.group], 0, this.itemSlots[0], 0, length);
         }

         // Slots from the tier's minimum up to 5 are locked with -2; for tier 0 that is slots 2 to
         // 5.
         for(int slot = minSlots[this.stats[13]]; slot < 6; ++slot) {
            this.itemSlots[0][slot] = -2;
         }

         this.rollBonus(false);
      }

      byte[] base;
      if (this.group >= 35 && this.group <= 36) {
         base = BattleScreen2.baseStatRanges[5][this.group - 35];
      } else {
         base = BattleScreen2.baseStatRanges[this.stats[13]][this.stats[14]];
      }

      // Each base row holds four quadruples of the form start low, start high, growth low, growth
      // high, one per base stat.
      this.stats[0] = (short)BattleScreen2.randomRange(base[0], base[1]);
      this.stats[1] = (short)BattleScreen2.randomRange(base[4], base[5]);
      this.stats[2] = (short)BattleScreen2.randomRange(base[8], base[9]);
      this.stats[3] = (short)BattleScreen2.randomRange(base[12], base[13]);
      // Stage 16 with the static bonusFlag set gets fixed growth; the flag is then cleared, so
      // only one load uses it.
      if (this.group == 16 && bonusFlag) {
         this.stats[39] = 6;
         this.stats[40] = 5;
         this.stats[41] = 6;
         this.stats[42] = 6;
         bonusFlag = false;
      } else {
         this.stats[39] = (short)BattleScreen2.randomRange(base[2], base[3]);
         this.stats[40] = (short)BattleScreen2.randomRange(base[6], base[7]);
         this.stats[41] = (short)BattleScreen2.randomRange(base[10], base[11]);
         this.stats[42] = (short)BattleScreen2.randomRange(base[14], base[15]);
      }

      // Start values grow as if every level up to the current one had been gained. Example: start
      // 10, growth 3 and level 5 give 10 + 3 * 4 = 22.
      this.stats[0] = (short)(this.stats[0] + this.stats[39] * (this.stats[17] - 1));
      this.stats[1] = (short)(this.stats[1] + this.stats[40] * (this.stats[17] - 1));
      this.stats[2] = (short)(this.stats[2] + this.stats[41] * (this.stats[17] - 1));
      this.stats[3] = (short)(this.stats[3] + this.stats[42] * (this.stats[17] - 1));
      this.stats[18] = -1;
      this.stats[19] = -1;
      this.stats[20] = -1;
      this.stats[21] = -1;
      // recalcStats must run before restoreFullStats, so that current HP and MP are filled to the
      // new maxima.
      this.recalcStats();
      this.updateName();
      this.restoreFullStats();
   }

   public final void addSkill(int kind, int duration, int amount, int target) {
      byte shift = 0;
      short[][] slots;
      // Target 0 writes into set B; any other value writes into set A.
      if (target == 0) {
         slots = this.skillSlotsB;
      } else {
         slots = this.skillSlotsA;
      }

      // Layout: index 0 is the active flag, 3 and 4 both hold the duration, 5 the amount and 6 the
      // kind.
      short[] skill = new short[]{1, 0, 0, (short)duration, (short)duration, (short)amount, (short)kind};
      boolean replaced = false;

      for(byte idx = 0; idx < slots.length; ++idx) {
         if (slots[idx][0] != 0 && skill[6] == slots[idx][6]) {
            // a stronger effect of the same kind is kept
            if (Math.abs(skill[5]) < Math.abs(slots[idx][5])) {
               return;
            }

            // An equal or larger magnitude replaces the old effect, and endSkill first takes back
            // the old effect's bonus.
            this.endSkill(slots[idx]);
            slots[idx] = skill;
            replaced = true;
            break;
         }
      }

      if (!replaced) {
         int free = -1;

         for(byte idx = 0; idx < slots.length; ++idx) {
            if (slots[idx][0] == 0) {
               free = idx;
               break;
            }
         }

         if (free != -1) {
            slots[free] = skill;
            return;
         }

         // all slots busy: drop the oldest and append
         this.endSkill(slots[0]);

         // The remaining effects shift down one slot and the new one goes last, so slot 0 always
         // holds the oldest.
         for(; shift < slots.length - 1; ++shift) {
            slots[shift] = slots[shift + 1];
         }

         slots[slots.length - 1] = skill;
      }
   }

   public final void onHit(int x, int y) {
      // The hit animation plays with this hero's flags as its direction before the pose is chosen
      // from the remaining HP.
      this.playOnce(this.group, 0, x, y, this.flags);
      if (this.stats[10] <= 0) {
         this.stats[10] = 0;
         // Unlike addHp, this sets the down state 12, which blocks further addHp calls until
         // restoreFullStats.
         this.actionState = 12;
         this.setSequence(5);
      } else if (this.isLowHp()) {
         this.setSequence(4);
      } else {
         this.setSequence(0);
      }

   }

   byte selectedItem;
   byte selectedSlot;
   short[][] skillSlotsA;
   short[][] skillSlotsB;

   final byte addItem(int itemId, int level) {
      // A level of -1 stores nothing and is returned as-is.
      if (level != -1) {
         boolean found = false;

         int slot;
         for(slot = 0; slot < this.itemSlots[0].length; ++slot) {
            if (itemId == this.itemSlots[0][slot]) {
               found = true;
               break;
            }
         }

         if (!found) {
            // Only -1 slots take new items, so locked -2 slots stay locked. If no slot is free the
            // item is dropped silently.
            for(byte free = 0; free < this.itemSlots[0].length; ++free) {
               if (this.itemSlots[0][free] == -1) {
                  this.itemSlots[0][free] = (byte)itemId;
                  this.itemSlots[1][free] = (byte)level;
                  break;
               }
            }
         } else {
            // Picking up an item the hero already has keeps the higher of the two levels.
            this.itemSlots[1][slot] = (byte)Math.max(this.itemSlots[1][slot], level);
         }

         // The level is returned whether or not it was stored.
         return (byte)level;
      } else {
         return (byte)level;
      }
   }
}
