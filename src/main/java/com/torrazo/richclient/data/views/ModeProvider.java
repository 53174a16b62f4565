/*
 * Chooses one ControlHandler at construction: ControlHandlerImpl when primary is true, otherwise
 * DefaultControlHandler. getMode returns that same instance on every call.
 */
package com.torrazo.richclient.data.views;

import com.torrazo.richclient.data.ControlHandler;
import com.torrazo.richclient.data.ControlHandlerImpl;
import com.torrazo.richclient.data.DefaultControlHandler;

/**
 * Strategy for managing mode
 */
public class ModeProvider implements ModeSource {
   ControlHandler mode;
   
   public ModeProvider(boolean primary) {
      if (primary) {
         mode = new ControlHandlerImpl();
      } else {
         mode = new DefaultControlHandler();
      }
   }

   @Override
   public ControlHandler getMode() {
      return mode;
   }   
}
