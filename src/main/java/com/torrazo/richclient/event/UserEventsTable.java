/*
 * Collects the events declared inside a userevents block of the client's shared XML text buffer
 * into a list addressed by index. loadEvents walks the buffer tag by tag through parseTag until it
 * meets the closing tag, an unknown tag, or no tag at all. getEvent and getCount then read the
 * filled list.
 */
package com.torrazo.richclient.event;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.data.Task;
import com.torrazo.support.Logger;
import com.torrazo.markup.XmlCursor;

import java.util.ArrayList;

/**
 * Table of the user events read from the userevents tag in the xml.
 */
public class UserEventsTable {
   private ArrayList<Event> entries;

   public UserEventsTable() {
      entries = new ArrayList<Event>();
   }

   public void fill(Task context) {
      loadEvents(context);
   }

   /* load events from xml */
   public void loadEvents(Task context) {
      XmlCursor textBuffer = ClientManager.getInstance().getTextBuffer();
      String tag = textBuffer.getTagName();

      while (parseTag(textBuffer, tag, context)) {
         tag = textBuffer.getTagName();
      }
   }

   private boolean parseTag(XmlCursor textBuffer, String tagName, Task ctx) {
      boolean tagProcessed = false;

      if (tagName != null) {

         if (tagName.equals("event")) {
            try {
               Event event = new Event();
               // An event that fails to load is dropped silently, and parsing goes on with the
               // next tag.
               event.fillData(textBuffer, ctx);
               entries.add(event);
            } catch (Exception e) {
            }
         } else if (tagName.equals("userevents")) {
            // skip past the end of the opening tag
            XmlCursor xmlCursor = ClientManager.getInstance().getTextBuffer();
            int currentIndex = xmlCursor.getPosition();
            // Moves past the '>' that ends the opening tag, whose attributes are not read.
            int nxtTagIndex = textBuffer.getText().indexOf(">", currentIndex) + 1;

            textBuffer.setPosition(nxtTagIndex);

         } else if (tagName.equals("/userevents")) {
            textBuffer.skipTag();
            // Returning false ends the loop in loadEvents once the closing tag is consumed; an
            // unknown tag also stops it, after logging.
            return false;
         } else {
            Logger.getInstance().errorWithTrace("There is no such tag in UserEventsTable.initInnerObjects : " + tagName);
            return false;
         }
         tagProcessed = true;
      }
      return tagProcessed;
   }

   public Event getEvent(int index) {
      // Out-of-range indexes give null instead of throwing.
      if (index >= 0 && entries != null && index < entries.size())
         return entries.get(index);
      else
         return null;
   }

   public int getCount() {
      return entries == null ? 0 : entries.size();
   }
}
