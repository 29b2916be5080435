/**
 * Callbacks a picker uses to push screens, build frames and select them.
 */
public interface Host {
    void pushScreen(Screen screen);

    int[] getSize();

    Screen createFrame(int id, int column, int row);

    boolean canSelect(int id, Screen screen);

    void selectFrame(int id);

    void resetDisplay();
}
