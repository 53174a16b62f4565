package com.torrazo.controls;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;

import com.prirara.java.elemnts.ImageList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The two-state button toggles on click and shows the image of its state. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MgTwoStateButtonTest {

    private static ImageList images(int count) {
        ImageList images = new ImageList();
        for (int i = 0; i < count; i++)
            images.add(new ColorDrawable(0xff000000 | i));
        return images;
    }

    @Test
    public void clickTogglesAndTheImageFollowsTheState() {
        MgTwoStateButton button = new MgTwoStateButton(RuntimeEnvironment.getApplication());
        ImageList images = images(4);
        button.setImageList(images);

        assertSame(images.get(3), button.getBackground().getCurrent()); // normal
        button.performClick();
        assertTrue(button.isChecked());
        assertSame(images.get(1), button.getBackground().getCurrent()); // selected
        button.setEnabled(false);
        assertSame(images.get(2), button.getBackground().getCurrent()); // disabled
    }

    @Test
    public void aSingleImageServesEveryState() {
        MgTwoStateButton button = new MgTwoStateButton(RuntimeEnvironment.getApplication());
        ImageList images = images(1);
        button.setImageList(images);

        button.performClick();
        assertSame(images.get(0), button.getBackground().getCurrent());
    }
}
