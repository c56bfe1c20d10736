package game;

/**
 * Loads the images that the tiles share, before a board is built. Tile.releaseAll drops them.
 */
final class GameSetup {

    static void prepare() {
        Tile.bonusImage = ImageLoader.load("/bonus.png");
        Tile.vanishImage = ImageLoader.load("/vanish.png");
    }
}
