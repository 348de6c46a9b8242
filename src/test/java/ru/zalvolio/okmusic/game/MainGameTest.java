package ru.zalvolio.okmusic.game;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The game's rules. New tiles always land on the first free cell (column by column, top down), so
 * every board is known; a board reads column x = 0..3 left to right, each column top down.
 */
public class MainGameTest {

    private static final Random FIRST_FREE_CELL = new Random() {
        @Override
        public int nextInt(int bound) {
            return 0;
        }
    };

    @Test
    public void movesSlideTilesAndMergeEachTileOncePerMove() {
        MainGame<String> game = new MainGame<>(Arrays.asList("a", "b", "c"), FIRST_FREE_CELL);
        game.newGame(false);
        assertEquals("aa--|----|----|----", board(game));
        assertTrue(game.move(MainGame.RIGHT));
        assertEquals("a---|----|----|aa--", board(game));
        // two a merge into b, a new a comes in
        assertTrue(game.move(MainGame.UP));
        assertEquals("aa--|----|----|b---", board(game));
        assertTrue(game.move(MainGame.LEFT));
        assertEquals("aaa-|b---|----|----", board(game));
        // of three a the two in front merge
        assertTrue(game.move(MainGame.UP));
        assertEquals("baa-|b---|----|----", board(game));
        // the b made of two a does not take the b behind it in the same move
        assertTrue(game.move(MainGame.DOWN));
        assertEquals("a-bb|---b|----|----", board(game));
    }

    @Test
    public void blockedMoveChangesNothing() {
        MainGame<String> game = new MainGame<>(Arrays.asList("a", "b", "c"), FIRST_FREE_CELL);
        game.newGame(false);
        assertTrue(game.move(MainGame.DOWN));
        // nothing can go left: no new tile, and undo still takes back the move before
        assertFalse(game.move(MainGame.LEFT));
        assertEquals("a--b|----|----|----", board(game));
        game.revertUndoState();
        assertEquals("aa--|----|----|----", board(game));

        // tiles of the last artist do not merge; the game is over once the board is full
        MainGame<String> single = new MainGame<>(Collections.singletonList("a"), FIRST_FREE_CELL);
        single.newGame(false);
        assertFalse(single.move(MainGame.UP));
        assertFalse(single.isGameOver());
        while (single.move(MainGame.RIGHT) || single.move(MainGame.DOWN) || single.move(MainGame.LEFT)
                || single.move(MainGame.UP)) {
            // every move that changes the board adds a tile
        }
        assertEquals("aaaa|aaaa|aaaa|aaaa", board(single));
        assertTrue(single.isGameOver());
    }

    @Test
    public void undoTakesBackOneMoveOrNewGame() {
        MainGame<String> game = new MainGame<>(Arrays.asList("a", "b", "c"), FIRST_FREE_CELL);
        game.newGame(false);
        assertTrue(game.move(MainGame.DOWN));
        assertTrue(game.move(MainGame.DOWN));
        game.revertUndoState();
        assertEquals("a--b|----|----|----", board(game));
        game.revertUndoState();
        assertEquals("a--b|----|----|----", board(game));

        game.newGame(true);
        assertEquals("aa--|----|----|----", board(game));
        game.revertUndoState();
        assertEquals("a--b|----|----|----", board(game));

        // the first game has nothing to undo
        game.newGame(false);
        game.revertUndoState();
        assertEquals("aa--|----|----|----", board(game));
    }

    private static String board(MainGame<String> game) {
        StringBuilder board = new StringBuilder();
        for (int x = 0; x < MainGame.SIZE; x++) {
            board.append(x == 0 ? "" : "|");
            for (int y = 0; y < MainGame.SIZE; y++) {
                String artist = game.getArtist(x, y);
                board.append(artist == null ? "-" : artist);
            }
        }
        return board.toString();
    }
}
