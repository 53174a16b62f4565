/*
 * Creates one local and one remote ControlHandler up front. On each getMode call it picks between
 * them from ClientBootstrap's current boot mode, so the answer follows mode changes at runtime.
 */
package com.torrazo.richclient.data.views;

import com.torrazo.richclient.ClientBootstrap;
import com.torrazo.richclient.data.ControlHandler;
import com.torrazo.richclient.data.ControlHandlerImpl;
import com.torrazo.richclient.data.DefaultControlHandler;
import com.torrazo.support.MiscUtils;

/**
 * This provider can switch between local/remote ControlHandler implementations at runtime.
 */
public class SwitchingProvider implements ModeSource {
   private ControlHandler localMode = new ControlHandlerImpl();
   private ControlHandler remoteMode = new DefaultControlHandler();   
   
   @Override
   public ControlHandler getMode() {
      // The boot mode must be set before this call. Any mode other than REMOTE returns localMode.
      MiscUtils.assertTrue(ClientBootstrap.getMode() != ClientBootstrap.BootMode.UNINITIALIZED);
      return ClientBootstrap.getMode() == ClientBootstrap.BootMode.REMOTE? remoteMode : localMode;   
   }
}
