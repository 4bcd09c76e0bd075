package androidx.fragment.app;

/** Stand-in for androidx's FragmentActivity under its shrunk name. */
public class j extends backnav.BackHandlingActivity {
}
