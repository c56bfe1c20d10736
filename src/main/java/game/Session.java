/*
 * Holds one game's board, score, level and lives behind plain getters and setters, starting from
 * score 0, level 0 and three lives.
 */
package game;

/**
 * One game: the player's board, the score, the level and the lives left.
 */
public final class Session {

    private Board board;
    private int score = 0;
    private int level = 0;
    private int lives = 3;

    public final Board getBoard() {
        return board;
    }

    public final void setBoard(Board board) {
        this.board = board;
    }

    public final int getScore() {
        return score;
    }

    public final void setScore(int score) {
        this.score = score;
    }

    public final int getLevel() {
        return level;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final int getLives() {
        return lives;
    }

    /**
     * The value is stored as given, with no clamping, so zero or a negative count is kept too.
     */
    public final void setLives(int lives) {
        this.lives = lives;
    }
}
