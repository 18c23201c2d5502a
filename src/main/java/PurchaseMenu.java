/**
 * Runs the in-game shop, where the player browses a two-level menu of items, confirms each
 * purchase by SMS through SmsSender, and has the reward applied to the BattleScreen2 game. update
 * turns key presses into moves between status values: 0 browsing, 1 confirming, 4 sent, 2
 * succeeded and 3 failed. advance then calls purchaseItem for status 4 and drops status 2 back to
 * 0 once game.tick passes 8. render draws the active list, the description text and the message
 * for the current status. purchaseCounts holds per-item counts and the total spent, and is kept in
 * the "sword2Sms" record store. loadConfig must run before render or update, since it fills
 * labels, groups, prices and limits.
 */
public final class PurchaseMenu extends BattleScreen {
   static byte MODE_NONE = 0;
   static byte MODE_BUY = 3;
   static byte MODE_DEFAULT = 5;
   static byte MODE_REWARD = 6;
   static byte MODE_LIMIT = 7;
   /**
    * Most completed purchases allowed per item; 0 means no limit (see update).
    */
   private byte[] purchaseLimits;
   /**
    * Each top-menu row's item indices: a row with one entry is bought directly, a row with several
    * opens a submenu.
    */
   private byte[][] itemGroups;
   /**
    * Highlighted row in whichever list is showing, top menu or open group.
    */
   private byte cursor;
   private byte status;
   private String[][] itemLabels;
   private String[][] menuLabels;
   private com.a.a.f.b recordStore;
   private byte[] prices;
   /**
    * -1 while the top menu shows; otherwise the index of the open group in itemGroups.
    */
   private byte selectedGroup = -1;
   private byte currentItem = 0;
   /**
    * Game phase saved by setMode so the shop can return to it; -1 when the shop was entered
    * through clearSavedMode.
    */
   private byte savedMode = -1;
   /**
    * Amount added to the spent total for each message of the item at that index, e.g. item 3 adds
    * 7.
    */
   private byte[] unitCosts = new byte[]{5, 2, 4, 7, 4, 1, 0, 0, 2, 3, 3};
   // Per item: [item << 1] completed purchases, [(item << 1) + 1] messages sent so far; [totalMoneyIndex] total spent.
   private byte[] purchaseCounts = new byte[26];
   /**
    * Last slot of purchaseCounts, after the 25 per-item pair slots it cannot overlap.
    */
   private byte totalMoneyIndex = 25;
   private com.a.a.d.i[] buttonImages = new com.a.a.d.i[2];
   /**
    * Eight groups of item indices; row 4 holds items 6 and 7, so it opens a submenu.
    */
   private byte[][] defaultGroups = new byte[][]{{1}, {5}, {2}, {3}, {6, 7}, {8}, {9}, {10}};
   /**
    * Messages needed per item; purchaseItem completes a purchase once the sent count reaches this
    * value.
    */
   private byte[] defaultPrices = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Per item: name, description, and for limited items the text shown once the limit is reached.
    */
   private String[][] defaultLabels = new String[][]{{"金币30000", "斩妖除魔没钱怎么行，购买一些让旅途更轻松吧.只需支付5元，请您确认是否购买？"}, {"金币5000", "斩妖除魔没钱怎么行，购买5000金币让旅途更轻松吧。只需支付2元，请您确认是否过购买？"}, {"双倍经验", "从此以后所有的战斗都将获得双倍经验，升级飞快。只需支付3.9元，请您确认是否购买?", "您已购买过此功能，祝您游戏愉快"}, {"御剑飞行", "历代修仙之人都梦想能御剑飞行！御剑不但移动速度翻倍，还能不再遇敌。现在您只需支付7元，就能立刻掌握御剑之法。请您确认是否购买？", "已经学会"}, {"全员升级5级", "让您的所有人物和参战宠物立刻升5级，打怪也变得易如反掌（满45级后不能再升级）。只需支付4元，（只增加未满级人物等级，已满级的人物不升级！）请您确认是否购买？"}, {"全员升级1级", "让您的所有人物和参战宠物立刻升级，打怪也变得易如反掌（满45级后不能再升级）。只需支付1元，（只增加未满级人物等级，已满级的人物不升级！）请您确认是否购买？"}, {"免费领取神兵礼包", "护身妖兽不够凶猛？武器不够锋利？快来这里看看吧。让您意想不到的大奖免费送给您！感谢您对本游戏的喜爱，只要您消费满12元就可立刻免费领取两把专属武器彩霞；斩影", "已领取该武器，请装备"}, {"免费领取神兽礼包", "护身妖兽不够凶猛？武器不够锋利？快来这里看看吧。让您意想不到的大奖免费送给您！感谢您对本游戏的喜爱，只要您消费满14元就可立刻免费领取一只最高档次的紫色仙级护身妖兽。", "已领取该妖兽，请注意是否参战"}, {"炼妖壶上限", "有太多的妖兽等着您捕获么？现在只需支付2元，就能将炼妖壶容量扩充至最大十只。请您确认是否购买？"}, {"复活重生", "战斗中难免死亡，您只需支付3元，就能让所有人全部复活。同时免费让他们等级提升1级再获赠1000金，请您确认是否购买？"}, {"正版验证", "您只需支付2.9元。就能永久性开启后续所有游戏内容。同时获赠顶级合成材料舍利5个"}};
   private BattleScreen2 game;

   public PurchaseMenu(BattleScreen2 game) {
      this.game = game;
   }

   /**
    * Applies the reward for a completed item and, if the shop was opened from another phase,
    * returns there. Items 2 and 3 have no case, so their only record is the completed count that
    * hasItem reads.
    */
   private void grantReward(int item) {
      // Forces render to lay out the description text again.
      this.game.dirty = 1;
      switch(item) {
      case 0:
         this.game.gold += 30000;
         this.game.saveBattleData();
         break;
      case 1:
         this.game.gold += 5000;
         this.game.saveBattleData();
         break;
      case 4:
         this.game.saveBaseStats();

         for(int i = 0; i < 5; ++i) {
            this.game.levelUpParty(false);
         }

         this.game.showLevelUp();
         break;
      case 5:
         this.game.saveBaseStats();
         this.game.levelUpParty(false);
         this.game.showLevelUp();
         break;
      case 6:
         this.game.addReward(13, 1);
         this.game.addReward(17, 1);
         this.game.saveBattleData();
         break;
      case 7:
         Hero.bonusFlag = true;
         this.game.addPet(16, 1, 3);
         this.game.saveBattleData();
         break;
      case 8:
         this.game.captureLimit = 10;
         this.game.saveBattleData();
         break;
      case 9:
         this.game.levelUpParty(true);
         this.game.gold += 1000;
         break;
      case 10:
         this.game.addItemToBag(6, 5);
         this.game.saveBattleData();
         break;
      default:
         break;
      }

      // Only shops opened through setMode jump back; item 9 also re-enters battle after everyone
      // is revived.
      if (this.savedMode != -1) {
         this.game.phase = this.savedMode;
         this.game.clearMenu();
         if (item == 9) {
            this.game.enterBattleState();
         }
      }

   }

   /**
    * Messages already sent toward the current purchase of this item.
    */
   private int getSentCount(int item) {
      return this.purchaseCounts[(item << 1) + 1];
   }

   /**
    * Records one sent message, raises the spent total, and completes the purchase once enough
    * messages are in. Example: total 10 and item 3 bought gives 17; the free gifts 6 and 7 never
    * add to it.
    */
   private void purchaseItem() {
      ++this.purchaseCounts[(this.currentItem << 1) + 1];
      // The running total only grows while below 125.
      if (this.currentItem != 6 && this.currentItem != 7 && this.purchaseCounts[this.totalMoneyIndex] < 125) {
         System.out.println("buyponit: " + this.currentItem + "price: " + this.unitCosts[this.currentItem] + "smsData[TOTAL_MONEY]: " + this.purchaseCounts[this.totalMoneyIndex]);
         this.purchaseCounts[this.totalMoneyIndex] += this.unitCosts[this.currentItem];
         System.out.println("smsData[TOTAL_MONEY]: " + this.purchaseCounts[this.totalMoneyIndex]);
      }

      // On completion the sent count resets and the completed count rises. tick restarts so
      // advance can time the success message. Otherwise status 1 asks for another message.
      if (this.purchaseCounts[(this.currentItem << 1) + 1] >= this.prices[this.currentItem]) {
         this.game.tick = 0;
         this.status = 2;
         this.purchaseCounts[(this.currentItem << 1) + 1] = 0;
         ++this.purchaseCounts[this.currentItem << 1];
         this.game.canvas.onPurchaseComplete();
         this.grantReward(this.currentItem);
      } else {
         this.status = 1;
      }

      // Counts are written and the store closed right away, so progress survives an exit.
      this.accessRecordStore(this.purchaseCounts, 2);
      this.accessRecordStore(this.purchaseCounts, 4);
   }

   /**
    * Clears input and selection and puts the game in the shop phase at the top menu, with status
    * back to browsing.
    */
   private void resetSelection() {
      BattleScreen2.clearKeys();
      GameCanvas.keyState = 0;
      this.game.dirty = 1;
      this.game.phase = 120;
      this.selectedGroup = -1;
      this.cursor = 0;
      this.status = 0;
      this.currentItem = 0;
   }

   // mode: 0 clears flags 12 and 14, 1 reads the record, 2 writes it, 4 closes the store.
   private byte[] accessRecordStore(byte[] data, int mode) {
      // Stays null except for mode 1, and also when any exception below is swallowed.
      byte[] result = null;

      try {
         if (mode == 4) {
            if (this.recordStore != null) {
               this.recordStore.ew();
               this.recordStore = null;
            }
         } else {
            // The store is opened lazily and reused until mode 4 closes it.
            if (this.recordStore == null) {
               this.recordStore = com.a.a.f.b.a("sword2Sms", true);
            }

            // An empty store gets a 26-byte zeroed record, so record 1 always exists before being
            // read or rewritten.
            if (this.recordStore.ex() == 0) {
               byte[] empty = new byte[26];
               this.recordStore.g(empty, 0, empty.length);
            }

            if (mode == 0) {
               byte[] record = this.recordStore.aD(1);
               record[12] = 0;
               record[14] = 0;
               this.recordStore.b(1, record, 0, record.length);
            } else if (mode == 1) {
               result = this.recordStore.aD(1);
            } else if (mode == 2) {
               this.recordStore.b(1, data, 0, data.length);
            }
         }
      } catch (Exception e) {
      }

      return result;
   }

   /**
    * True once the item has at least one completed purchase.
    */
   final boolean hasItem(int item) {
      return this.purchaseCounts[item << 1] > 0;
   }

   /**
    * Opens the shop from another phase, remembering that phase for grantReward and the back key. A
    * group of -1 selects the first item of the first top-menu row; otherwise the first item of
    * that group.
    */
   final void setMode(int group) {
      this.savedMode = this.game.phase;
      this.resetSelection();
      this.selectedGroup = (byte)group;
      this.cursor = 0;
      if (this.selectedGroup == -1) {
         this.currentItem = this.itemGroups[this.cursor][0];
      } else {
         this.currentItem = this.itemGroups[this.selectedGroup][this.cursor];
      }

   }

   final void render() {
      this.game.drawPanel(false, 0, 0, 240, 320);
      this.game.drawFrameBox(3, 2, 233, 22);
      this.game.drawFrameBox(3, 137, 233, 180);
      int row;
      // Top menu: five rows, 21 pixels apart from y 27, with an animated cursor sprite at x 60.
      if (this.selectedGroup == -1) {
         for(row = 0; row < 5; ++row) {
            if (this.cursor == row) {
               this.game.drawSprite(86, this.tick++ % 4, 60, row * 21 + 50, 0);
            }

            this.drawTextColor(this.cursor == row ? 1 : 0, this.menuLabels[row][0], 120, row * 21 + 27, 17);
         }

         // Text is laid out again only when marked dirty. A single-item row shows that item's
         // description, and a multi-item row shows the group text from menuLabels.
         if (this.game.dirty == 1) {
            if (this.itemGroups[this.cursor].length == 1) {
               this.game.layoutText(this.itemLabels[this.itemGroups[this.cursor][0]][1], 220, 0);
            } else {
               this.game.layoutText(this.menuLabels[this.cursor][1], 220, 0);
            }
         }
      } else {
         for(row = 0; row < this.itemGroups[this.selectedGroup].length; ++row) {
            if (this.cursor == row) {
               // Places the cursor left of the centered label. A 4-character name puts it at 120 -
               // 3 * charSize.
               this.game.drawSprite(86, this.tick++ % 4, 120 - (this.itemLabels[this.itemGroups[this.selectedGroup][row]][0].length() / 2 + 1) * charSize, row * 21 + 58, 0);
            }

            this.drawTextColor(this.cursor == row ? 1 : 0, this.itemLabels[this.itemGroups[this.selectedGroup][row]][0], 120, row * 21 + 35, 17);
         }

         if (this.game.dirty == 1) {
            // Group 1's descriptions get an extra note appended.
            if (this.selectedGroup == 1) {
               this.game.layoutText(this.itemLabels[this.itemGroups[this.selectedGroup][this.cursor]][1] + "。购买该计费点只增加未满级人物等级，已满级的人物不升级！", 220, 0);
            } else {
               this.game.layoutText(this.itemLabels[this.itemGroups[this.selectedGroup][this.cursor]][1], 220, 0);
            }
         }
      }

      // On the first message the full description and total spent are shown. After that it shows
      // the count sent and the count still needed, e.g. price 3 with 1 sent asks for 2 more.
      if (this.status == 1) {
         if (this.getSentCount(this.currentItem) == 0) {
            this.drawPanel(false, 0, 0, 240, 320);
            // Items 3, 8, 9 and 10 chosen inside a group take their text from the submenu entry;
            // otherwise it comes from the top row's first item.
            if ((this.currentItem == 9 || this.currentItem == 8 || this.currentItem == 10 || this.currentItem == 3) && this.selectedGroup >= 0 && this.cursor >= 0) {
               this.game.drawPagedText(this.itemLabels[this.itemGroups[this.selectedGroup][this.cursor]][1], 15, 200, 250);
            } else {
               this.game.drawPagedText(this.itemLabels[this.itemGroups[this.cursor][0]][1], 15, 200, 250);
            }

            this.drawTextColor(1, "已消费 " + this.purchaseCounts[this.totalMoneyIndex] + "元", 120, 320, 33);
         } else {
            this.game.showMessage("您已发送" + this.getSentCount(this.currentItem) + "条短信，购买此项还需发送" + (this.prices[this.currentItem] - this.getSentCount(this.currentItem)) + "条短信，确定发送短信吗？");
         }
      } else if (this.status == 2) {
         // The free gifts 6 and 7 show a claim message. Items 2, 3, 8 and 10 say the feature stays
         // unlocked, and the rest say the game was saved.
         if (this.currentItem != 6 && this.currentItem != 7) {
            if (this.currentItem != 2 && this.currentItem != 3 && this.currentItem != 8 && this.currentItem != 10) {
               this.game.showMessage("购买成功！ 自动保存游戏");
            } else {
               this.game.showMessage("购买成功，重新开始游戏，此功能不再要求付费!");
            }
         } else {
            this.game.showMessage("领取成功！ 自动保存游戏");
         }
      } else if (this.status == 3) {
         this.game.showMessage("购买失败！");
      } else if (this.status == 4) {
         this.game.showMessage("发送中...");
      }

      this.game.drawTitle("游戏商城");
      if (this.selectedGroup != -1) {
         // The free gift descriptions are also drawn as paged text beside the list.
         if (this.itemLabels[this.itemGroups[this.selectedGroup][this.cursor]][0].equals("免费领取神兵礼包") || this.itemLabels[this.itemGroups[this.selectedGroup][this.cursor]][0].equals("免费领取神兽礼包")) {
            this.game.drawPagedText(this.itemLabels[this.itemGroups[this.selectedGroup][this.cursor]][1], 160, 210, 120);
         }

         this.drawTextColor(1, "已消费 " + this.purchaseCounts[this.totalMoneyIndex] + "元", 120, 320, 33);
      }

      this.graphics.setColor(16777215);
      // Button images load once and are cached in buttonImages.
      if (this.buttonImages[0] == null) {
         this.buttonImages[0] = this.game.canvas.loadImage("/data/ui/yes1.png");
      }

      if (this.buttonImages[1] == null) {
         this.buttonImages[1] = this.game.canvas.loadImage("/data/ui/no1.png");
      }

      this.graphics.a(this.buttonImages[0], 1, 318, 36);
      this.graphics.a(this.buttonImages[1], 238, 319, 40);
   }

   final void update() {
      this.game.popup = null;
      if (this.game.isBackPressed()) {
         this.game.dialogState = 0;
      }

      GameCanvas.keyState = 0;
      BattleScreen2.clearKeys();
      // The back/menu key: while browsing it leaves the shop, returns to the saved phase, or
      // closes a group. In the other statuses it goes back to browsing.
      if (this.game.isMenuKeyPressed()) {
         this.game.pageIndex = 0;
         this.game.dirty = 1;
         switch(this.status) {
         case 0:
            if (this.currentItem == 8) {
               this.game.phase = 104;
            } else if (this.currentItem == 9) {
               this.game.phase = 40;
            } else if (this.currentItem == 10) {
               this.game.closeShop();
            } else if ((this.currentItem == 0 || this.currentItem == 1) && this.savedMode != -1) {
               this.game.phase = this.savedMode;
            } else if (this.currentItem == 3 && this.savedMode != -1) {
               this.game.closeShop();
            } else if (this.selectedGroup != -1) {
               // Leaving a group highlights that group's row in the top menu.
               this.cursor = this.selectedGroup;
               this.selectedGroup = -1;
            } else {
               this.game.closeShop();
            }
            break;
         case 1:
         case 2:
         case 3:
            this.status = 0;
            break;
         default:
            break;
         }
      } else if (this.game.keyCode == -6) {
         // Text is kept when paging through confirm text before its last page.
         if (this.status != 1 || this.game.pageIndex >= this.game.gridValues.length - 1) {
            this.game.dirty = 1;
         }

         // The SMS goes out only after the last page has been read. A true result from sendSms
         // gives status 4, so advance completes the purchase; false gives failure status 3.
         if (this.status == 1) {
            if (this.game.pageIndex >= this.game.gridValues.length - 1) {
               this.status = 4;
               this.status = (byte)(SmsSender.getInstance(this.game.canvas.context).sendSms(this.selectedGroup, this.cursor, this.currentItem) ? 4 : 3);
               this.game.pageIndex = 0;
            }
         } else if (this.status != 2 && this.status != 3) {
            if (this.status == 0) {
               // A top-menu row with several items opens its submenu instead of buying.
               if (this.selectedGroup == -1 && this.itemGroups[this.cursor].length > 1) {
                  this.selectedGroup = this.cursor;
                  this.cursor = 0;
                  this.game.pageIndex = 0;
               } else {
                  if (this.selectedGroup == -1) {
                     this.currentItem = this.itemGroups[this.cursor][0];
                  } else {
                     this.currentItem = this.itemGroups[this.selectedGroup][this.cursor];
                  }

                  // Item 5 is refused when every active party member has reached level 45
                  // (stats[17]). Example: 3 active and 3 at 45 gives 3 >= 3 and a refusal; 0
                  // active also gives a refusal.
                  if (this.currentItem == 5) {
                     byte activeCount = 0;
                     byte maxedCount = 0;

                     for(int i = 0; i < this.game.party.length; ++i) {
                        if (this.game.party[i].partyState == 1) {
                           ++activeCount;
                           if (this.game.party[i].stats[17] >= 45) {
                              ++maxedCount;
                           }
                        }
                     }

                     if (maxedCount >= activeCount) {
                        this.game.showText("全部人物已到最高等级，不能再购买！", 0);
                        return;
                     }
                  }

                  // At the item's limit the already-owned text (label index 2) is shown instead.
                  if (this.purchaseLimits[this.currentItem] != 0 && this.purchaseCounts[this.currentItem << 1] >= this.purchaseLimits[this.currentItem]) {
                     this.game.showText(this.itemLabels[this.currentItem][2], 0);
                  } else if (this.currentItem != 6 && this.currentItem != 7) {
                     this.status = 1;
                  } else if (this.game.pageIndex >= this.game.gridValues.length - 1) {
                     if (this.currentItem == 6 && this.purchaseCounts[this.totalMoneyIndex] >= 12) {
                        this.purchaseItem();
                     }

                     if (this.currentItem == 7 && !this.game.isPetListFull() && this.purchaseCounts[this.totalMoneyIndex] >= 14) {
                        this.purchaseItem();
                     }
                  }
               }
            }
         } else {
            // Confirming in status 2 or 3 dismisses the message.
            this.status = 0;
         }
      } else if (this.status == 0) {
         // Browsing: -2 moves down and -1 moves up, wrapping within the five top rows or the open
         // group.
         int count;
         if (this.selectedGroup == -1) {
            count = 5;
         } else {
            count = this.itemGroups[this.selectedGroup].length;
         }

         if (this.game.keyCode == -2) {
            this.game.pageIndex = 0;
            this.game.dirty = 1;
            ++this.cursor;
            if (this.cursor >= count) {
               this.cursor = 0;
            }
         } else if (this.game.keyCode == -1) {
            this.game.pageIndex = 0;
            this.game.dirty = 1;
            --this.cursor;
            if (this.cursor < 0) {
               this.cursor = (byte)(count - 1);
            }
         } else if (this.game.keyCode == -3) {
            // Left and right page the description only for the two free gifts, or while
            // confirming.
            if (this.selectedGroup >= 0 && this.cursor < this.itemGroups[this.selectedGroup].length && (this.itemLabels[this.itemGroups[this.selectedGroup][this.cursor]][0].equals("免费领取神兵礼包") || this.itemLabels[this.itemGroups[this.selectedGroup][this.cursor]][0].equals("免费领取神兽礼包")) || this.status == 1) {
               if (this.game.pageIndex > 0) {
                  --this.game.pageIndex;
               }
            }
         } else if (this.game.keyCode == -4) {
            if (this.selectedGroup >= 0 && this.cursor < this.itemGroups[this.selectedGroup].length && (this.itemLabels[this.itemGroups[this.selectedGroup][this.cursor]][0].equals("免费领取神兵礼包") || this.itemLabels[this.itemGroups[this.selectedGroup][this.cursor]][0].equals("免费领取神兽礼包")) || this.status == 1) {
               if (this.game.pageIndex < this.game.gridValues.length - 1) {
                  ++this.game.pageIndex;
               }
            }
         }
      } else if (this.status == 1) {
         if (this.game.keyCode == -3) {
            if (this.game.pageIndex > 0) {
               --this.game.pageIndex;
            }
         } else if (this.game.keyCode == -4 && this.game.pageIndex < this.game.gridValues.length - 1) {
            ++this.game.pageIndex;
         }
      }

   }

   /**
    * Completes a purchase after a successful send, and clears the success message after game.tick
    * passes 8.
    */
   final void advance() {
      if (this.status == 4) {
         this.purchaseItem();
      } else if (this.status == 2 && this.game.tick > 8) {
         this.status = 0;
      }

   }

   /**
    * Reads data block 16 from offset 2, in this order, because each reader advances the shared
    * game.readPos. Item labels, prices and groups are then replaced by the built-in defaults; menu
    * labels and purchase limits stay as read.
    */
   final void loadConfig() {
      byte[] data = this.game.loadData(16);
      this.game.readPos = 2;
      this.menuLabels = this.game.readStringMatrix(data);
      this.itemGroups = this.game.readByteMatrix(data);
      this.itemLabels = this.game.readStringMatrix(data);
      this.prices = this.game.readByteArray(data);
      System.out.println("smsPrice:" + this.prices[0] + "," + this.prices[1] + "," + this.prices[2] + "," + this.prices[3] + "," + this.prices[4] + "," + this.prices[5]);
      this.purchaseLimits = this.game.readByteArray(data);
      this.itemLabels = this.defaultLabels;
      this.prices = this.defaultPrices;
      this.itemGroups = this.defaultGroups;
   }

   final void clearSavedMode() {
      this.resetSelection();
      this.savedMode = -1;
   }

   /**
    * Clears bytes 12 and 14 of the stored record, then closes the store.
    */
   final void closeStore() {
      this.accessRecordStore((byte[])null, 0);
      this.accessRecordStore((byte[])null, 4);
   }

   /**
    * Loads saved counts from record 1, then closes the store.
    */
   final void loadPurchases() {
      this.purchaseCounts = this.accessRecordStore(this.purchaseCounts, 1);
      this.accessRecordStore(this.purchaseCounts, 4);
   }
}
