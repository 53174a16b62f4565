package com.torrazo.richclient.data.views;

import com.torrazo.richclient.data.ControlHandler;

/**
 * Strategy to manage mode
 */
public interface ModeSource {
   /**
    * Returns the ControlHandler to use for the current mode.
    */
   ControlHandler getMode();
}
