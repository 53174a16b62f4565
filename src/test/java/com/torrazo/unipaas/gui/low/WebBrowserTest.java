package com.torrazo.unipaas.gui.low;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.torrazo.controls.MgWebBrowser;
import com.torrazo.controls.MyForm;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.startact;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.control.Control;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.support.MagicConstants.ItemLimit;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.PropertyDispatcher;
import com.torrazo.unipaas.gui.GuiEnums.ControlCommand;
import com.torrazo.unipaas.gui.GuiEnums.ControlType;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The browser control: a page of the application server by its path, and the page's title back to the program. */
@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest {

    @Test
    public void aServerPathLoadsFromTheServerAndThePageTitleGoesToTheEngine() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CoreApplication.getInstance().currentActivity = activity;
        CoreApplication.getInstance().MainAct = Robolectric.buildActivity(startact.class).get();
        ClientManager.resetInstance();
        ClientManager.getInstance().parseArguments(new String[] { "protocol=https", "server=apps.example.com" });
        MyForm form = new MyForm(activity, false);
        new ViewControl(form);
        ControlNode formNode = new ControlNode() {}, browserNode = new ControlNode() {};
        browserNode.setControlType(ControlType.CTRL_TYPE_BROWSER);
        ViewRegistry.getInstance().put(formNode, form);
        final ArrayList<String> titles = new ArrayList<>();
        ClientEventHub.textEventHandler = new ClientEventHub.TextEventHandler() {
            public void handle(Control control, String text) {
                titles.add(text + "@" + control.hashCode());
            }
        };

        PropertyDispatcher.dispatchEvent(ControlCommand.CREATE_BROWSER, formNode, browserNode, 0, 0, null, null, 0, false, false, 0, null, 0, ItemLimit.UnlimitedItems);
        PropertyDispatcher.dispatchEvent(ControlCommand.PROP_SET_URL, browserNode, 0, "/docs/help.html", null);
        WindowStyleHandler.getInstance().queueRunner.run();
        MgWebBrowser browser = (MgWebBrowser) ViewRegistry.getInstance().get(browserNode);
        assertEquals("https://apps.example.com/docs/help.html", shadowOf(browser).getLastLoadedUrl());

        shadowOf(browser).getWebChromeClient().onReceivedTitle(browser, "Help");
        shadowOf(browser).getWebChromeClient().onReceivedTitle(browser, "Help");
        assertEquals("an unchanged title is sent once", Arrays.asList(browser.getTitle() + "@" + browserNode.hashCode()), titles);
    }

    @Test
    public void anEmptyPageTextShowsAnEmptyPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CoreApplication.getInstance().currentActivity = activity;
        MyForm form = new MyForm(activity, false);
        new ViewControl(form);
        ControlNode formNode = new ControlNode() {}, browserNode = new ControlNode() {};
        browserNode.setControlType(ControlType.CTRL_TYPE_BROWSER);
        ViewRegistry.getInstance().put(formNode, form);
        PropertyDispatcher.dispatchEvent(ControlCommand.CREATE_BROWSER, formNode, browserNode, 0, 0, null, null, 0, false, false, 0, null, 0, ItemLimit.UnlimitedItems);
        WindowStyleHandler.getInstance().queueRunner.run();

        assertTrue(PropertyDispatcher.isNodeValid(browserNode, "")); // the program sets the browser's text
        MgWebBrowser browser = (MgWebBrowser) ViewRegistry.getInstance().get(browserNode);
        assertEquals("", shadowOf(browser).getLastLoadDataWithBaseURL().data);
    }
}
