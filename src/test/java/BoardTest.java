/*
 * Checks Board's joining rule on hand-built layouts. The helper empties every playable cell of a
 * dealt 8 x 7 board and places only the listed tiles, so each test controls which cells block a
 * path. Other tests check the deal, how findPair encodes two cells, and the shuffle of a board
 * with no joinable pair.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardTest {

    private static final int A = 3, B = 7, C = 9;

    // an 8 x 7 board holding only the given tiles: x, y, tile, ...
    private static Board board(int... tiles) {
        Board board = new Board(8, 7, 20);
        for (int x = 1; x <= 8; x++) {
            for (int y = 1; y <= 7; y++) {
                board.setCell(x, y, -1);
            }
        }
        for (int i = 0; i < tiles.length; i += 3) {
            board.setCell(tiles[i], tiles[i + 1], tiles[i + 2]);
        }
        return board;
    }

    @Test
    public void dealsPairsThatCanBePlayed() {
        Board board = new Board(8, 7, 20);
        assertEquals(56, board.remaining());
        int[] counts = new int[20];
        for (int x = 1; x <= 8; x++) {
            for (int y = 1; y <= 7; y++) {
                counts[board.cellAt(x, y)]++;
            }
        }
        for (int i = 0; i < counts.length; i++) {
            // The deal copies each even-numbered cell's tile into the next cell, and shuffling
            // only swaps tiles, so every kind appears an even number of times.
            assertEquals("tile " + i, 0, counts[i] % 2);
        }
        assertTrue(board.findPair() > 0);
    }

    @Test
    public void joinsByStraightAndTurningPaths() {
        Board board = board(1, 1, A, 3, 1, A, 5, 5, B, 6, 5, B, 2, 3, C, 4, 6, C);
        assertEquals("straight", 1, board.tryMatch(1, 1, 3, 1, true));
        assertEquals("neighbours", 1, board.tryMatch(6, 5, 5, 5, true));
        assertEquals("one turn", 2, board.tryMatch(2, 3, 4, 6, true));
        board = board(2, 2, A, 2, 4, A, 2, 3, B);
        // B blocks the column, and both one-turn corners are the tiles themselves; walking right
        // to (3, 2) gives a turn at (3, 4) that leads over to (2, 4).
        assertEquals("two turns around a tile", 3, board.tryMatch(2, 2, 2, 4, true));
    }

    @Test
    public void crossesTheRingOnlyWhenAllowed() {
        // row 2 and the cell between are taken: the only way runs above row 1
        Board board = board(1, 1, A, 3, 1, A, 2, 1, B, 1, 2, C, 2, 2, C, 3, 2, C, 4, 1, C);
        // The path leaves (1, 1) upward into row 0, runs along it to column 3 and drops into (3,
        // 1); with outside false, isEmpty refuses row 0 and column 0.
        assertEquals(3, board.tryMatch(1, 1, 3, 1, true));
        assertEquals(0, board.tryMatch(1, 1, 3, 1, false));
    }

    @Test
    public void refusesWhatTheRuleDoesNot() {
        Board board = board(1, 1, A, 2, 2, A, 2, 1, B, 1, 2, B, 5, 5, C, 6, 5, A);
        assertEquals("blocked", 0, board.tryMatch(1, 1, 2, 2, true));
        assertEquals("different tiles", 0, board.tryMatch(5, 5, 6, 5, true));
        assertEquals("same cell", 0, board.tryMatch(5, 5, 5, 5, true));
        assertEquals("off the board", 0, board.tryMatch(-1, -1, 5, 5, true));
        assertEquals("empty cells", 0, board.tryMatch(7, 7, 8, 7, true));
    }

    @Test
    public void findsPairsAsTwoCellIndices() {
        // cells 1 (column 2, row 1) and 20 (column 5, row 3), counted from 0
        assertEquals(1020, board(2, 1, A, 5, 3, A, 8, 7, B).findPair());
        assertEquals(0, board(2, 1, A, 5, 3, B).findPair());
    }

    @Test
    public void shufflesAStuckBoardUntilAPairJoins() {
        Board board = board(1, 1, A, 2, 2, A, 2, 1, B, 1, 2, B);
        assertEquals(0, board.findPair());
        // shuffle permutes tiles only among the four filled cells and repeats until findPair
        // succeeds, so the same cells stay filled and the sum of the tiles is unchanged.
        board.shuffle();
        assertTrue(board.findPair() > 0);
        assertEquals(4, board.remaining());
        assertEquals(A + A + B + B, board.cellAt(1, 1) + board.cellAt(2, 2) + board.cellAt(2, 1) + board.cellAt(1, 2));
    }
}
