/*
 * Starts a new game and checks that the hero is among the world's units and that one right press
 * moves it one column on the same row.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameEntersTheFirstMapAndTheHeroWalks() throws Exception {
        GameContext w = GameRunner.newGame();
        GameScreen hero = w.hero;
        assertTrue(w.units.contains(hero));
        int col = hero.state[0];
        int row = hero.state[1];
        GameRunner.press(-4);
        assertEquals(col + 1, hero.state[0]);
        assertEquals(row, hero.state[1]);
    }
}
