/*
 * Applies menu file names sent as XML. loadFromString parses the text, encoded as given, with this
 * object as the value listener, then refreshes open forms; any exception from either step is
 * logged, not thrown. For each Menu node, onValue parses ctl_idx as a task id, finds that task in
 * the MGData registry and sets its menus file name to the unescaped MenuURL value.
 */
package com.torrazo.richclient.data;

import android.util.Xml;

import com.prirara.java.elemnts.NameValueList;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.files.XmlParser;
import com.torrazo.support.Logger;
import com.torrazo.support.MiscUtils;
import com.torrazo.support.ValueListener;
import com.torrazo.markup.XmlCursor;

public class MenuUpdater implements ValueListener 
{ 
    private static MenuUpdater instance;
    
    public static MenuUpdater getInstance() {
        // The lock is taken on every call, not only the first, so at most one instance is ever
        // created.
        synchronized (MenuUpdater.class) {
            if (instance == null) {
                instance = new MenuUpdater();
            }
        }
        return instance;
    }

    public void loadFromString(String str, Xml.Encoding encoding) 
	{
        XmlParser parser = new XmlParser(this);
        try {
            parser.parse(str.getBytes(encoding.toString()), true);
            ClientManager.getInstance().getDataManager().refreshOpenForms();
        } catch (Exception e) {
            Logger.getInstance().error(e);
        }
    }     
    
    @Override
    public void onValue(String node, String tag, NameValueList properties)
    {
        if (node.equals("Menu"))
        {
            int taskId = Integer.parseInt(properties.getValues("ctl_idx"));
            String menuFileName = XmlCursor.unescape(properties.getValues("MenuURL"));
            Task task = MGDataRegistry.getInstance().getTaskById(taskId);
            // An id with no matching task fails this assertion before the task is used.
            MiscUtils.assertTrue(task != null);
            task.setMenusFileName(menuFileName);
        }
    }
}
