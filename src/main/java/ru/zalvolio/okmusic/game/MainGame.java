package ru.zalvolio.okmusic.game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A 2048-style sliding tile game over a list of artists. A tile holds a level: level 1 is the first
 * artist of the list, level n the n-th; every new tile is level 1. Two equal tiles pushed together
 * become one tile of the next level, i.e. the next artist; tiles of the last artist do not merge. A
 * move that changes nothing adds no tile and keeps the undo state; any other move saves the board
 * before it for one undo.
 */
public class MainGame<A> {
    public static final int UP = 0;
    public static final int RIGHT = 1;
    public static final int DOWN = 2;
    public static final int LEFT = 3;

    public static final int SIZE = 4;

    private final List<A> artists;
    private final Random random;
    /**
     * board[x][y], 0 is an empty cell.
     */
    private int[][] board = new int[SIZE][SIZE];
    /**
     * The board before the last move or reset, null when there is nothing to undo.
     */
    private int[][] undoBoard;
    private Runnable onChangeListener;

    public MainGame(List<A> artists, Random random) {
        this.artists = new ArrayList<>(artists);
        this.random = random;
    }

    /**
     * Called after every change of the board (move, new game, undo).
     */
    public void setOnChangeListener(Runnable onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    /**
     * Clears the board and places two tiles. With keepUndo (the user's reset) the board before the
     * reset can be brought back by revertUndoState; without it (the first game) there is no undo.
     */
    public void newGame(boolean keepUndo) {
        undoBoard = keepUndo ? copy(board) : null;
        board = new int[SIZE][SIZE];
        addRandomTile();
        addRandomTile();
        changed();
    }

    /**
     * Restores the board saved before the last move or reset, once.
     */
    public void revertUndoState() {
        if (undoBoard != null) {
            board = undoBoard;
            undoBoard = null;
            changed();
        }
    }

    /**
     * Slides every tile towards the given side (UP, RIGHT, DOWN or LEFT), merging equal neighbours
     * once per move. Returns false, leaving everything as it was, when no tile could move.
     */
    public boolean move(int direction) {
        int[][] before = copy(board);
        for (int line = 0; line < SIZE; line++) {
            int target = 0;
            // level of the tile at target - 1 while it may still take a merge, else 0
            int mergeable = 0;
            for (int k = 0; k < SIZE; k++) {
                int[] cell = cell(direction, line, k);
                int level = board[cell[0]][cell[1]];
                if (level == 0) {
                    continue;
                }
                board[cell[0]][cell[1]] = 0;
                if (level == mergeable && level < artists.size()) {
                    int[] merged = cell(direction, line, target - 1);
                    board[merged[0]][merged[1]] = level + 1;
                    mergeable = 0;
                } else {
                    int[] to = cell(direction, line, target++);
                    board[to[0]][to[1]] = level;
                    mergeable = level;
                }
            }
        }
        if (Arrays.deepEquals(before, board)) {
            return false;
        }
        undoBoard = before;
        addRandomTile();
        changed();
        return true;
    }

    /**
     * True when the board is full and no two neighbours can merge.
     */
    public boolean isGameOver() {
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                int level = board[x][y];
                if (level == 0) {
                    return false;
                }
                boolean canMerge = level < artists.size();
                if (canMerge && ((x + 1 < SIZE && board[x + 1][y] == level)
                        || (y + 1 < SIZE && board[x][y + 1] == level))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The level of a cell: 0 when empty, n for the n-th artist.
     */
    public int getLevel(int x, int y) {
        return board[x][y];
    }

    /**
     * The artist shown on a cell, null when the cell is empty.
     */
    public A getArtist(int x, int y) {
        int level = board[x][y];
        return level == 0 ? null : artists.get(level - 1);
    }

    /**
     * The k-th cell of a line counted from the side the tiles move to, as {x, y}.
     */
    private static int[] cell(int direction, int line, int k) {
        switch (direction) {
            case UP:
                return new int[]{line, k};
            case DOWN:
                return new int[]{line, SIZE - 1 - k};
            case LEFT:
                return new int[]{k, line};
            case RIGHT:
                return new int[]{SIZE - 1 - k, line};
            default:
                throw new IllegalArgumentException("Unknown direction " + direction);
        }
    }

    private void addRandomTile() {
        if (artists.isEmpty()) {
            return;
        }
        List<int[]> empty = new ArrayList<>();
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                if (board[x][y] == 0) {
                    empty.add(new int[]{x, y});
                }
            }
        }
        if (!empty.isEmpty()) {
            int[] cell = empty.get(random.nextInt(empty.size()));
            board[cell[0]][cell[1]] = 1;
        }
    }

    private void changed() {
        if (onChangeListener != null) {
            onChangeListener.run();
        }
    }

    private static int[][] copy(int[][] source) {
        int[][] result = new int[SIZE][];
        for (int x = 0; x < SIZE; x++) {
            result[x] = source[x].clone();
        }
        return result;
    }
}
