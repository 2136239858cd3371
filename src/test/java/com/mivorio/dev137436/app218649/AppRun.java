package com.mivorio.dev137436.app218649;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Starts the app as the launcher does, and the screens as the home screen does. */
final class AppRun {
    private AppRun() {}

    /** The manifest's MAIN/LAUNCHER activity, created, started and resumed. */
    static Activity000 launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return (Activity000) start(launcher);
    }

    /** Taps the home screen's entry for the class and starts the screen it asks for. */
    static <T extends Activity> T open(Class<T> screen) {
        Activity000 home = launch();
        home.open(screen.getName());
        return screen.cast(start(Shadows.shadowOf(home).getNextStartedActivity()));
    }

    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
