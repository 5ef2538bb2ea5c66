package de.cyrinor.zustellung;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;

import java.time.Duration;

/** Drives the app under Robolectric as a user would: start, drawer, clicks, waiting for workers. */
final class AppRobot {
    final MainActivity activity;

    AppRobot() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    /** Runs the main looper and gives the screens' worker threads time to post back. */
    void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Picks a drawer item. */
    void drawer(int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    void click(int viewId) {
        activity.findViewById(viewId).performClick();
        settle();
    }

    <T extends View> T view(int viewId) {
        return activity.findViewById(viewId);
    }

    /** The screen the navigation host shows. */
    Fragment screen() {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }
}
