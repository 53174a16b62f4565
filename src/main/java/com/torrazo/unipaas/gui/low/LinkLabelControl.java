package com.torrazo.unipaas.gui.low;

import android.view.View;

import com.torrazo.controls.MgLinkLabel;

public class LinkLabelControl extends GuiControl {

  private boolean  underlined;
  private Integer  topOffset;
  private Integer  leftOffset;
  private Integer  bottomOffset;
  private Integer  rightOffset;
  private int      textStart;
  private int      linkOffset;
  private boolean  hoverUnderlined;
  private Integer  hoverStart;
  private Integer  hoverEnd;
  private Integer  visitedStart;
  private Integer  visitedEnd;


  public LinkLabelControl(com.torrazo.richclient.control.Control control, View view) {
    super(control, view);
  }

  public void setUnderlined(boolean underlined) {
    this.underlined = underlined;
    owner.redraw(true);
  }


  public void setTopOffset(Integer topOffset) {
    this.topOffset = topOffset;
    owner.redraw(true);
  }


  public void setLeftOffset(Integer leftOffset) {
    this.leftOffset = leftOffset;
    owner.redraw(true);
  }


  public void setBottomOffset(Integer bottomOffset) {
    this.bottomOffset = bottomOffset;
    owner.redraw(true);
  }


  public void setRightOffset(Integer rightOffset) {
    this.rightOffset = rightOffset;
    owner.redraw(true);
  }


  public void setTextStart(int textStart) {
    this.textStart = textStart;
  }


  public int getLinkOffset() {
    return linkOffset;
  }


  public void setLinkOffset(int linkOffset) {
    this.linkOffset = linkOffset;
  }


  @Override
  public void onViewAttached(View view) {
    ViewHelper.setContentAlignment(view,getContentAlignment());

    if (getText() != null) {
      try {
        ViewHelper.setText3(view,getText());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    if (getControl().isHypertextButton()) {
      ViewHelper.setLinkColors((MgLinkLabel) view,hoverStart,hoverEnd);
      ViewHelper.setHoverColors((MgLinkLabel) view,visitedStart,visitedEnd);
      ViewHelper.setLinkEnabledState((MgLinkLabel) view,hoverUnderlined);
      ViewHelper.refreshLinkColors((MgLinkLabel) view);
    }

    GuiUtils.applyAccessibilityText(getAccessibilityText(), view);
  }

  @Override
  public void updateColors(boolean overrideDefaults) {
    if (textStart != 0) {
      setLeftOffset(resolveValue(textStart,true));
      setTopOffset(resolveValue(textStart,false));
    }
    if (getLinkOffset() != 0) {
      setRightOffset(resolveValue(getLinkOffset(),true));
      setBottomOffset(resolveValue(getLinkOffset(),false));
    }
      
    super.updateColors(overrideDefaults);
  }
}
