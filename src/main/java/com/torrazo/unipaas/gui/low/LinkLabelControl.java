/*
 * A label that can act as a hyperlink, with link and hover colors and an underline flag.
 * updateColors resolves colors from the textStart and linkOffset values into the four offset
 * fields, and each setter calls notifyChanged. onViewAttached applies alignment and text, and for
 * hypertext buttons it pushes leftOffset and topOffset as link colors, rightOffset and
 * bottomOffset as hover colors, and the underline flag, then refreshes the link colors on the
 * MgLinkLabel view.
 */
package com.torrazo.unipaas.gui.low;

import android.view.View;

import com.torrazo.controls.MgLinkLabel;

public class LinkLabelControl extends GuiControl {

  private boolean  underlined;
  private Integer  topOffset;
  private Integer  leftOffset;
  private Integer  bottomOffset;
  private Integer  rightOffset;
  /**
   * A value of 0 means unset for textStart and linkOffset, so updateColors skips resolving colors
   * from it.
   */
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
    notifyChanged(true);
  }


  public void setTopOffset(Integer topOffset) {
    this.topOffset = topOffset;
    notifyChanged(true);
  }


  public void setLeftOffset(Integer leftOffset) {
    this.leftOffset = leftOffset;
    notifyChanged(true);
  }


  public void setBottomOffset(Integer bottomOffset) {
    this.bottomOffset = bottomOffset;
    notifyChanged(true);
  }


  public void setRightOffset(Integer rightOffset) {
    this.rightOffset = rightOffset;
    notifyChanged(true);
  }


  /**
   * Unlike the offset setters this one does not call notifyChanged; it only takes effect at the
   * next updateColors.
   */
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

    // Text is set only when non-null, and any exception is printed and swallowed so the remaining
    // setup still runs.
    if (getText() != null) {
      try {
        ViewHelper.setText(view,getText());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // Only hypertext buttons get link styling, and that path assumes the view is an MgLinkLabel.
    if (getControl().isHypertextButton()) {
      ViewHelper.setLinkColors((MgLinkLabel) view,leftOffset,topOffset);
      ViewHelper.setHoverColors((MgLinkLabel) view,rightOffset,bottomOffset);
      ViewHelper.setLinkEnabledState((MgLinkLabel) view,underlined);
      ViewHelper.refreshLinkColors((MgLinkLabel) view);
    }

    GuiUtils.applyAccessibilityText(getAccessibilityText(), view);
  }

  @Override
  public void updateColors(boolean overrideDefaults) {
    // Each resolved value passes through a setter that calls notifyChanged, so up to four change
    // notifications happen before the base class applies its own colors.
    if (textStart != 0) {
      setLeftOffset(resolveColor(textStart,true));
      setTopOffset(resolveColor(textStart,false));
    }
    if (getLinkOffset() != 0) {
      setRightOffset(resolveColor(getLinkOffset(),true));
      setBottomOffset(resolveColor(getLinkOffset(),false));
    }
      
    // The link colors are resolved before the base class updates its colors.
    super.updateColors(overrideDefaults);
  }
}
