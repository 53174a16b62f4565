package com.torrazo.unipaas.gui;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** GUI commands carry enum values as numbers: each number maps back to its constant. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GuiEnumsTest {

    @Test
    public void commandNumbersMapBackToTheirConstants() {
        for (GuiEnums.CheckState s : GuiEnums.CheckState.values())
            assertSame(s, GuiEnums.CheckState.fromValue(s.getValue()));
        for (GuiEnums.WindowPosition p : GuiEnums.WindowPosition.values())
            assertSame(p, GuiEnums.WindowPosition.fromValue(p.getValue()));
        for (GuiEnums.HorizontalAlignment a : GuiEnums.HorizontalAlignment.values())
            assertSame(a, GuiEnums.HorizontalAlignment.fromValue(a.getValue()));
        assertSame(GuiEnums.ControlDimension.CTRL_DIM_NO_BORDER, GuiEnums.ControlDimension.fromValue(7));
        assertSame(GuiEnums.ImageStyle.CTRL_IMAGE_STYLE_SCALE_FIT, GuiEnums.ImageStyle.fromValue(3));
        assertSame(GuiEnums.RowSizeMode.RowHeight, GuiEnums.RowSizeMode.fromValue(2));
    }
}
