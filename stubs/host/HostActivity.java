package host;

import android.app.Activity;

/**
 * Stand-in for the Flutter engine's host activity, which is not in this repository: a plain
 * Activity here, so that MainActivity runs under Robolectric without the engine.
 */
public class HostActivity extends Activity {}
