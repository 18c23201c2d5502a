/**
 * The type of BattleScreen.host; the game keeps no state in it.
 */
public interface GameHost {
}
