import java.util.Random;

/**
 * The tile board of a round. Columns run 1..cols and rows 1..rows; a negative value is an empty
 * cell and tiles are 0..kinds-1. Around the board lies a ring of cells that are always empty
 * (column 0 and cols + 1, row 0 and rows + 1), which a joining path may cross.
 */
public final class Board {

    private int cols;

    private int rows;

    private int[][] cells;

    /**
     * The order in which findPair visits the cells, each as row * cols + col counted from 0.
     */
    private int[] order;

    private boolean outside;

    private Random random = new Random();

    /**
     * Deals cols * rows / 2 pairs of random tiles into random cells, so that a pair can be found.
     */
    public Board(int cols, int rows, int kinds) {
        this.cols = cols;
        this.rows = rows;
        cells = new int[cols + 2][rows + 2];
        for (int x = 0; x < cols + 2; x++) {
            for (int y = 0; y < rows + 2; y++) {
                cells[x][y] = -1;
            }
        }
        order = new int[cols * rows];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
            if (i % 2 == 0) {
                cells[i % cols + 1][i / cols + 1] = random.nextInt(kinds);
            } else {
                cells[i % cols + 1][i / cols + 1] = cells[(i - 1) % cols + 1][(i - 1) / cols + 1];
            }
        }
        reshuffle();
        shuffle();
    }

    public int cellAt(int x, int y) {
        return cells[x][y];
    }

    public void setCell(int x, int y, int value) {
        cells[x][y] = value;
    }

    public int remaining() {
        int count = 0;
        for (int i = 0; i < order.length; i++) {
            if (cells[i % cols + 1][i / cols + 1] >= 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Draws a new order for findPair's search; the tiles stay where they are.
     */
    public void reshuffle() {
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
    }

    /**
     * Moves the remaining tiles among the occupied cells until findPair finds a pair.
     */
    public void shuffle() {
        int count = remaining();
        if (count == 0) {
            return;
        }
        int[] places = new int[count];
        int n = 0;
        for (int i = 0; i < order.length; i++) {
            if (cells[i % cols + 1][i / cols + 1] >= 0) {
                places[n++] = i;
            }
        }
        do {
            for (int i = count - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int a = places[i];
                int b = places[j];
                int t = cells[a % cols + 1][a / cols + 1];
                cells[a % cols + 1][a / cols + 1] = cells[b % cols + 1][b / cols + 1];
                cells[b % cols + 1][b / cols + 1] = t;
            }
        } while (findPair() == 0);
    }

    /**
     * Returns a joinable pair as first * 1000 + second, each cell as row * cols + col counted
     * from 0 and first before second, or 0 when there is none.
     */
    public int findPair() {
        for (int i = 0; i < order.length; i++) {
            for (int j = i + 1; j < order.length; j++) {
                int a = Math.min(order[i], order[j]);
                int b = Math.max(order[i], order[j]);
                if (tryMatch(a % cols + 1, a / cols + 1, b % cols + 1, b / cols + 1, true) > 0) {
                    return a * 1000 + b;
                }
            }
        }
        return 0;
    }

    /**
     * Returns the number of straight segments (1 to 3) of the shortest path of empty cells that
     * joins two different cells holding the same tile, or 0 when there is none. outside lets the
     * path run through the ring around the board. Nothing is cleared.
     */
    public int tryMatch(int x1, int y1, int x2, int y2, boolean outside) {
        if (x1 < 1 || x1 > cols || y1 < 1 || y1 > rows || x2 < 1 || x2 > cols || y2 < 1 || y2 > rows) {
            return 0;
        }
        if (x1 == x2 && y1 == y2 || cells[x1][y1] < 0 || cells[x1][y1] != cells[x2][y2]) {
            return 0;
        }
        this.outside = outside;
        if (lineClear(x1, y1, x2, y2)) {
            return 1;
        }
        if (oneTurn(x1, y1, x2, y2)) {
            return 2;
        }
        // walk out from the first cell in each direction and try one turn from there
        int[] dx = {1, -1, 0, 0};
        int[] dy = {0, 0, 1, -1};
        for (int d = 0; d < 4; d++) {
            for (int x = x1 + dx[d], y = y1 + dy[d]; isEmpty(x, y); x += dx[d], y += dy[d]) {
                if (oneTurn(x, y, x2, y2)) {
                    return 3;
                }
            }
        }
        return 0;
    }

    private boolean isEmpty(int x, int y) {
        int low = outside ? 0 : 1;
        if (x < low || y < low || x > cols + 1 - low || y > rows + 1 - low) {
            return false;
        }
        return cells[x][y] < 0;
    }

    // a straight line whose cells between the two ends are all empty
    private boolean lineClear(int x1, int y1, int x2, int y2) {
        if (x1 != x2 && y1 != y2) {
            return false;
        }
        int dx = x2 > x1 ? 1 : x2 < x1 ? -1 : 0;
        int dy = y2 > y1 ? 1 : y2 < y1 ? -1 : 0;
        for (int x = x1 + dx, y = y1 + dy; x != x2 || y != y2; x += dx, y += dy) {
            if (!isEmpty(x, y)) {
                return false;
            }
        }
        return true;
    }

    // two lines that meet at an empty corner
    private boolean oneTurn(int x1, int y1, int x2, int y2) {
        return isEmpty(x1, y2) && lineClear(x1, y1, x1, y2) && lineClear(x1, y2, x2, y2)
                || isEmpty(x2, y1) && lineClear(x1, y1, x2, y1) && lineClear(x2, y1, x2, y2);
    }
}
