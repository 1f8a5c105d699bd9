/*
 * Always allocates frame arrays; on reset, stores hero.partnerTag in state[13] and reloads entry 1
 * of table 1.
 */
package game;

public final class PlayerUnit extends Unit {

   public PlayerUnit(GameContext game) {
      super(game);
      this.allocateArrays(true);
   }

   final void resetForNewGame() {
      this.state[13] = this.game.hero.partnerTag;
      this.loadFromTable(1, 1, false);
   }
}
