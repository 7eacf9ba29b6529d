/*
 * Checks that ImageViewAnimator, set up with two running icons and 300, gives a view no drawable
 * when started before the view is in a window, and that a second start after the view is made the
 * content does. The main looper is idled after each start so its queued work has run before the
 * drawable is read.
 */
package com.briravex.utilities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;

import com.briravex.countdowns.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageViewAnimatorTest {

    @Test
    public void aStartOnAViewThatIsNotShownEndsSoAStartOnceItIsShownAnimates() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ImageView icon = new ImageView(activity);
        ImageViewAnimator animator = new ImageViewAnimator(new int[] { R.drawable.ic_countdown_running_1, R.drawable.ic_countdown_running_2 }, 300);

        animator.start(icon);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(icon.getDrawable());
        activity.setContentView(icon);
        animator.start(icon);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(icon.getDrawable());
    }
}
