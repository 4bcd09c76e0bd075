package G;

/** Stand-in for an androidx progress callback that InstallHelper implements. */
public interface w_2 {
    void a(int resourceId, int type, int step, boolean realTime);

    void b(int id, int count, int progress, int stage);
}
