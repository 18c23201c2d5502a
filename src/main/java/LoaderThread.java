/**
 * Runs one BattleScreen2 loading task on a new Thread started by the constructor; run dispatches
 * on taskId 1 to 3 and then sets loaderDoneTicks to 3 for any id, including unknown ones.
 */
public final class LoaderThread extends Thread {
   private BattleScreen2 gameRef;
   private int taskId;

   public LoaderThread(BattleScreen2 gameRef, int taskId) {
      this.gameRef = gameRef;
      this.taskId = taskId;
      (new Thread(this)).start();
   }

   @Override
   public final void run() {
      if (this.taskId == 1) {
         this.gameRef.unloadBattleSprites();
      } else if (this.taskId == 2) {
         this.gameRef.loadBattleData();
      } else if (this.taskId == 3) {
         this.gameRef.canvas.resetState();
      }

      this.gameRef.loaderDoneTicks = 3;
   }
}
