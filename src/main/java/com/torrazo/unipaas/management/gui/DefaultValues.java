/*
 * Computes the text default for a property from its numeric id and a one-character parent type, or
 * returns null when that pairing has none. createDefinition calls getDefaultValue and wraps any
 * non-null result in a Property. getDefaultValue consults getDefaultValueChecked first for 'T'
 * parents, then applies the general switch. Many defaults pass through evaluateDefault for
 * formatting, while others are raw literals. The context must be a ControlProperty when the parent
 * is 'C' and a BaseForm when it is 'F', as the casts require.
 */
package com.torrazo.unipaas.management.gui;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.control.Property;
import com.torrazo.support.FieldTypes;
import com.torrazo.support.MagicConstants;
import com.torrazo.support.MiscUtils;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.data.BlobType;

/**
 * Class which determines default values of properties by property id and parent type
 * 
 */
public class DefaultValues {

  /**
   * Formats a literal default through FieldFormatter as ISO-8859-1 text, using a numeric Picture
   * built from the string "3" for the context's program index.
   */
  private static String evaluateDefault(GuiContext ctx, String defaultValue) {
    String value;
    Picture pict = new Picture("3", FieldTypes.FieldType.NUMERIC, ctx.getProgramIndex());
    value = FieldFormatter.getInstance().formatFieldChar(defaultValue, "", pict, ctx.getProgramIndex(), BlobType.TYPE_ISO_8859_1);
    return value;
  }

  /**
   * Sets valid to true first and back to false only in the default branch, so a caller can tell an
   * unlisted id from a listed one; listed ids give the unformatted "1", or "0" for 496.
   */
  public static String getDefaultValueChecked(int propId, char parentType, GuiContext ctx, Holder<Boolean> valid) {
    valid.value = true;

    switch (propId) {

    case 446:
    case 486:
    case 488:
    case 489:
    case 490:
    case 491:
    case 592:
      return "1";

    case 496:
      return "0";

    default:
      valid.value = false;
      return null;
    }
  }

  public static String getDefaultValue(int propId, char parentType, GuiContext ctx) {
    String value = null;

    // An id missing from the 'T' table falls through to the general switch, so table parents still
    // get those defaults.
    if (parentType == 'T') {
      Holder<Boolean> valid = new Holder<Boolean>(false);
      value = getDefaultValueChecked(propId, parentType, ctx, valid);
      if (valid.value)
        return value;
    }

    // For a column, only the six listed ids go on; every other id returns null, so
    // createDefinition builds no property for it.
    if (parentType == 'C' && ((ControlProperty) ctx).isColumn()) {
      switch (propId) {
      case 53:
      case 61:
      case 62:
      case 269:
      case 315:
      case 656:
        break;
      default:
        return null;
      }
    }

    switch (propId) {
    case 19:
    case 42:
    case 356:
    case 408:
    case 676:
      value = "";
      break;

    // These ids leave value null, so they get no property.
    case 20:
    case 43:
    case 45:
    case 56:
    case 57:
    case 58:
    case 88:
    case 183:
    case 234:
    case 247:
    case 248:
    case 256:
    case 257:
    case 303:
    case 314:
    case 441:
    case 442:
    case 476:
    case 478:
    case 487:
    case 573:
    case 671:
      break;

    case 21:
    case 22:
    case 25:
    case 34:
    case 35:
    case 68:
    case 132:
    case 258:
    case 290:
    case 419:
    case 461:
      return evaluateDefault(ctx, "0");

    case 26:
    case 27:
    case 53:
    case 61:
    case 62:
    case 77:
    case 216:
    case 249:
    case 250:
    case 267:
    case 312:
    case 315:
    case 360:
    case 396:
    case 433:
    case 456:
      value = "1";
      break;

    case 28:
    case 29:
    case 52:
    case 60:
    case 71:
    case 73:
    case 74:
    case 78:
    case 85:
    case 130:
    case 134:
    case 189:
    case 252:
    case 253:
    case 286:
    case 390:
    case 392:
    case 472:
    case 482:
    case 572:
    case 656:
    case 658:
      value = "0";
      break;

    case 33:
    case 50:
    case 65:
    case 67:
    case 87:
    case 156:
    case 275:
    case 317:
    case 318:
    case 362:
    case 391:
    case 395:
    case 411:
    case 448:
    case 481:
      return evaluateDefault(ctx, "1");

    case 51:
    case 663:
    case 665:
    case 667:
    case 677: {
      // Starts from a formatted "1" and drops to a formatted "0" for an image button, or for an
      // 'F' parent with a placement control.
      value = evaluateDefault(ctx, "1");

      if (parentType == 'C') {
        ControlProperty prop = ((ControlProperty) ctx);
        if (prop.getControlType() == GuiEnums.ControlType.CTRL_TYPE_BUTTON) {
          if (prop.isImageButton())
            value = evaluateDefault(ctx, "0");
        }
      } else if (parentType == 'F'){
        if (((BaseForm) ctx).hasPlacementControl())
          value = evaluateDefault(ctx, "0");
      }
      break;
    }

    // Only a 'C' parent gets a value: a combo gets "2" and a radio or checkbox gets "3"; any other
    // control or parent gets null.
    case 63:
      if (parentType == 'C') {
        ControlProperty ctrlProp = (ControlProperty) ctx;
        switch (ctrlProp.getControlType()) {
        case CTRL_TYPE_COMBO:
          value = evaluateDefault(ctx, "2");
          break;
        case CTRL_TYPE_RADIO:
        case CTRL_TYPE_CHECKBOX:
          value = evaluateDefault(ctx, "3");
          break;
        default:
          break;
        }
      }
      break;

    case 64:
    case 313:
    case 455:
      return evaluateDefault(ctx, "2");

    case 89:
    {
      return evaluateDefault(ctx, "2");
    }

    case 269:
      if (parentType == 'C') {
        if (((ControlProperty) ctx).canDirectInput())
          value = "1";
        else
          value = "0";
      }
      break;

    case 288:
      value = evaluateDefault(ctx, Integer.toString(GuiEnums.SelectionMode.SINGLE.getValue()));
      break;

    case 358:
      value = evaluateDefault(ctx, "6");
      break;

    case 409:
      return evaluateDefault(ctx, "4");

    case 443:
    case 444:
    case 445:
      value = evaluateDefault(ctx, "0");
      break;

    case 452:
    case 679: {
      // Only text, table, list, tree and browser controls get "1"; each subform path, including
      // the frame-set check, ends at "0".
      value = "0";

      if (parentType == 'C') {
        ControlProperty ctrlProp = (ControlProperty) ctx;
        switch (ctrlProp.getControlType()) {
        case CTRL_TYPE_SUBFORM:
          if (ctrlProp.getRunContext().isFrameSet()) {
            Object parent = ctrlProp.getParentOrSelf();
            if (parent instanceof ControlProperty
                    && ((ControlProperty) parent).getControlType() == GuiEnums.ControlType.CTRL_TYPE_FRAME_SET)
              break;
          }
          value = "0";
          break;
        case CTRL_TYPE_TEXT:
        case CTRL_TYPE_TABLE:
        case CTRL_TYPE_LIST:
        case CTRL_TYPE_TREE:
        case CTRL_TYPE_BROWSER:
          value = "1";
          break;
        default:
          value = "0";
          break;
        }
      }
      break;
    }

    case 604:
      value = MagicConstants.TransactionType.PHYSICAL.toString();
      break;

    case 659:
    case 660:
    case 661:
    case 673:
    case 674:
      value = evaluateDefault(ctx, "1");
      break;

    case 662:
    case 664:
    case 666:
    case 668:
    case 670:
    case 683:
      value = evaluateDefault(ctx, "0");
      break;

    // An unlisted id trips the assertion; if that returns, value is still null here.
    default:
      MiscUtils.assertTrue(false);
    }
    return value;
  }

  public static Property createDefinition(int id, char parentType, GuiContext parentCtx) {
    String value = getDefaultValue(id, parentType, parentCtx);

    return value != null ? new Property(id, parentCtx, parentType, value) : null;
  }

}
