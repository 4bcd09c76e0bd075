package a0;

import java.io.Serializable;

/** Stand-in for androidx.profileinstaller's diagnostics callback that InstallHelper implements. */
public interface d_2 {
    void d(int stage, Serializable data);

    void i();
}
