public interface Host {
    void pushScreen(Screen screen);

    int[] getSize();

    Screen createFrame(int idx1, int idx2, int idx3);

    boolean canSelect(int key, Screen screen);

    void selectFrame(int key);

    void repaint2();
}
