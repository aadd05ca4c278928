package net.obnerio.matgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MatgoTest {
    private static ViewGroup content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    private static LinearLayout overlay(TestProj game) {
        return (LinearLayout) content(game).getChildAt(1);
    }

    @Test
    public void launcherStartsTheGame() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("net.obnerio.matgo");
        assertEquals(TestProj.class.getName(), launch.getComponent().getClassName());
        ActivityController<TestProj> controller = Robolectric.buildActivity(TestProj.class, launch).setup();
        TestProj game = controller.get();

        Object glView = content(game).getChildAt(0);
        assertTrue(glView instanceof Cocos2dxGLSurfaceView);
        assertEquals(8, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(glView, "mEGLConfigChooser"), "mStencilSize"));
        assertTrue(overlay(game) instanceof LinearLayout);
        assertEquals(AudioManager.STREAM_MUSIC, game.getVolumeControlStream());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
