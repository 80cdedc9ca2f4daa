package raltavio.io.rg96;

/**
 * This class represents the LED RG 96 display contents.
 *
 * @see ScreenBuilder
 * @see DisplayBuilder
 */
public final class Screen
{
    /** Screen height. */
    public static final int HEIGHT = 12;

    /** Screen width. */
    public static final int WIDTH = 24;

    /**
     * One byte array per display row. RG96Device writes them in order between the start and end
     * bytes.
     */
    public final byte[][] lines = new byte[HEIGHT][];
}
