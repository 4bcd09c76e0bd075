package profile;

import android.content.Context;

import androidx.profileinstaller.ProfileInstaller;

/** Stand-in for ProfileInstallerInitializer's delayed task: writes the profile (kind 0). */
public final class DelayedTask implements Runnable {
    public final Context context;
    public final int kind;

    public DelayedTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Kind is ignored; every instance writes the profile.
        ProfileInstaller.writeProfile(context);
    }
}
