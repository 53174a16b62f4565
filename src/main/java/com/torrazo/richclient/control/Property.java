package com.torrazo.richclient.control;

import android.util.AndroidException;
import android.util.Xml;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.ResizableList;
import com.torrazo.richclient.cache.DataView;
import com.torrazo.richclient.data.Task;
import com.torrazo.support.CharRanges;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.IntParser;
import com.torrazo.support.MiscUtils;
import com.torrazo.support.TextWidth;
import com.torrazo.support.StringUtils;
import com.torrazo.markup.XmlCursor;
import com.torrazo.support.MagicConstants.DefaultYesNo;
import com.torrazo.support.MagicConstants.KeyboardType;
import com.torrazo.support.MagicConstants.ScreenOrientation;
import com.torrazo.support.MagicConstants.ImeAction;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.PropertyDispatcher;
import com.torrazo.unipaas.env.Font2;
import com.torrazo.unipaas.env.MgColor;
import com.prirara.java.elemnts.Bounds;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.data.BlobType;
import com.torrazo.unipaas.management.data.FieldBase;
import com.torrazo.unipaas.management.data.RecordFieldCodec;
import com.torrazo.unipaas.management.gui.BaseForm;
import com.torrazo.unipaas.management.gui.ControlProperty;
import com.torrazo.unipaas.management.gui.DefaultValues;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.GuiContext;
import com.torrazo.unipaas.management.gui.MenuExtension;
import com.torrazo.unipaas.management.gui.MenuMarker;
import com.torrazo.unipaas.management.gui.NodeTree;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.task.TaskBase;
import com.torrazo.unipaas.management.task.TaskDefinitionParser;
import com.torrazo.unipaas.management.task.TaskId;

import java.util.ArrayList;

/// <summary>
/// Holds the property's id, name and its parent (could be task, form or control).
/// Each property has a list of values, one per each control's item.
/// </summary>
public class Property {

  // shared picture of the numeric properties
  private static Picture sharedNumericPicture = null;

  public boolean isGeneric;
  private GuiContext parent;
  private char parentType; // 'C' - control, 'F' - form, 'T' - task
  private int id = Integer.MIN_VALUE;
  private FieldType dataType;
  private String value;
  private Picture picture;
  public String studioValue;
  private boolean dirty;
  private int expression;
  private TaskId definition;

  private String initialValue; // the value read from the definition
  private ResizableList values = new ResizableList(); // one value per control
                                                      // item; non-list controls
                                                      // use only the first
  public MenuMarker owner = null;

  // for generic attributes
  private String name;
  private int hashCode;

  public Property() {
  }

  public void setOwner(MenuMarker owner) {
    this.owner = owner;
  }

  /// <summary>
  /// Get the propert's definition - Used to identify the property
  /// </summary>
  /// <value> The TaskId that identifies the property</value>
  public TaskId getDefinition() {
    return definition;
  }

  public Property(int id, GuiContext parent, char parentType) {
    this();

    setId(id);
    this.parent = parent;
    this.parentType = parentType;
    fillDataType();
  }

  public Property(int id, GuiContext parent, char parentType, String value) {
    this(id, parent, parentType);

    setValue(value);

    saveInitialValue();
  }

  private void setId(int id) {
    this.id = id;
  }

  public void fillData(GuiContext parent, char parentType) {

    XmlCursor cursor = ClientManager.getDataStore();
    int endPos = cursor.getText().indexOf(">", cursor.getPosition());

    if (this.parent == null && parent != null) {
      this.parent = parent;
      this.parentType = parentType;
    }

    // check for valid string
    if (endPos == -1 || // Does not contain the character
        endPos >= cursor.getText().length())// Out of bounds
    {
      ClientEventHub.logDebug("in Property.FillData() out of string bounds");

      return;
    }

    cursor.advance(cursor.readText(endPos).indexOf("prop") + "prop".length());

    String props = cursor.readText(endPos);
    ArrayList<String> tokens = XmlCursor.splitTokens(props, "\"");

    fillElements(tokens);

    cursor.setPosition(endPos + ">".length()); // position at the first char in
                                               // definition

    fillTaskDefinition(cursor);

    if (this.parentType == 'C') {
      setControlAttributes();
    }
    else if (this.parentType == 'F') {
      values.resize(1);
    }
  }

  private void fillTaskDefinition(XmlCursor cursor) {

    if (cursor.getTagName().equals("taskDefinitionId")) {

      parseDefinition(cursor.readElement());

      cursor.setPosition(cursor.getText().indexOf("prop>", cursor.getPosition())
          + "prop>".length());
    }
  }

  private void fillElements(ArrayList<String> elements) {

    String name;
    String value;

    for (int i = 0; i < elements.size(); i += 2) {
      name = elements.get(i);
      value = elements.get(i + 1);

      if (name.equals("id")) {
        setId(XmlCursor.parseInteger(value));
        fillDataType();
      } else if (name.equals("studioValue")) {
        studioValue = XmlCursor.unescape(value);
      } else if (name.equals("val")) {
        this.value = XmlCursor.unescape(value);

        if (id == 358) {
          this.value = Integer.toString(GuiEnums.WindowType.MODAL.getValue());
        }

        initialValue = this.value;
      } else if (name.equals("exp")) {
        expression = XmlCursor.parseInteger(value);
        if (expression > 0 && id == 56) {
          fillDataType();
        }
      } else if (name.equals("isGeneric")) {
        isGeneric = XmlCursor.parseBoolean(value);
      }
      // if property is generic, fill it's attributes
      else if (name.equals("name")) {
        if (isGeneric) {
          this.name = value;
        }
      } else if (name.equals("dataType")) {
        if (isGeneric) {
          dataType = FieldType.fromCode(value.charAt(0));
        }
      } else if (name.equals("hashCode")) {
        if (isGeneric) {
          hashCode = XmlCursor.parseInteger(value);
        }
      } else if (name.equals("picture")) {
        if (isGeneric) {
          int prgIdx = parent.getProgramIndex();
          picture = new Picture(value, dataType, prgIdx);
        }
      }
      else if (name.equals("ctl_idx")) {
        if (definition == null)
          definition = new TaskId();
        getDefinition().setCtlIdx(XmlCursor.parseInteger(value));
      } else if (name.equals("programIsn")) {
        if (definition == null)
          definition = new TaskId();
        getDefinition().setPrgIdx(XmlCursor.parseInteger(value));
      }

      else {
        ClientEventHub.logDebug(String.format(
            "There is no such tag in Property class. Insert case to Property.initElements for {%s}",
            name));
      }

      if (isNotifyNeeded()) {
        dirty = true;
      }
    }
  }

  public void clearDirty() {
    dirty = false;
  }

  void parseDefinition(String str) {
    try {
      TaskDefinitionParser.TaskIdListener taskIdListener = new TaskDefinitionParser.TaskIdListener() {

        @Override
        public void onTaskId(TaskId taskId) {
          setDefinition(taskId);
        }
      };
      new TaskDefinitionParser(taskIdListener).parse(str.getBytes(Xml.Encoding.UTF_8.toString()));
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /// <summary>
  /// Set the propert's definition
  /// </summary>
  /// <param name=" definition"> The definition of the property</param>
  public void setDefinition(TaskId definition) {
    this.definition = definition;
  }

  private void fillDataType() {
    int prgIdx = parent.getProgramIndex();

    picture = null;

    if (id == Integer.MIN_VALUE) {
      ClientEventHub
          .logDebug(String.format(
              "To fill dataType member in Property.FillDataType must id!={%d}",
              Integer.MIN_VALUE));
      return;
    }

    switch (id) {
      case 3:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 33:
      case 34:
      case 35:
      case 50:
      case 51:
      case 54:
      case 56:
      case 57:
      case 58:
      case 63:
      case 64:
      case 65:
      case 66:
      case 67:
      case 68:
      case 70:
      case 75:
      case 79:
      case 80:
      case 84:
      case 87:
      case 89:
      case 96:
      case 132:
      case 156:
      case 183:
      case 217:
      case 241:
      case 256:
      case 257:
      case 258:
      case 275:
      case 288:
      case 290:
      case 313:
      case 314:
      case 317:
      case 318:
      case 355:
      case 358:
      case 362:
      case 391:
      case 395:
      case 401:
      case 409:
      case 410:
      case 411:
      case 418:
      case 419:
      case 428:
      case 429:
      case 441:
      case 442:
      case 443:
      case 444:
      case 445:
      case 448:
      case 455:
      case 457:
      case 461:
      case 462:
      case 473:
      case 474:
      case 480:
      case 481:
      case 487:
      case 659:
      case 660:
      case 661:
      case 662:
      case 663:
      case 664:
      case 665:
      case 666:
      case 667:
      case 668:
      case 670:
      case 673:
      case 674:
      case 677:
      case 683:
      case 691:
        if (id == 56 && (expression > 0 || (((ControlProperty) parent)
            .getParentOrSelf() instanceof MenuExtension))) {
          dataType = FieldType.UNICODE;
          break;
        }
        dataType = FieldType.NUMERIC;
        // Apply the correct picture for numeric dataType
        if (sharedNumericPicture == null) {
          sharedNumericPicture = new Picture("N6", FieldType.NUMERIC, prgIdx);
        }
        picture = sharedNumericPicture;
        break;

      case 19:
      case 45:
      case 82:
      case 98:
      case 139:
      case 303:
      case 311:
      case 573:
      case 672:
      case 701:
        dataType = FieldType.UNICODE;
        break;

      case 20:
      case 42:
      case 46:
      case 59:
      case 76:
      case 83:
      case 88:
      case 126:
      case 127:
      case 197:
      case 199:
      case 207:
      case 234:
      case 356:
      case 408:
      case 440:
      case 465:
      case 476:
      case 478:
      case 543:
      case 544:
      case 545:
      case 604:
      case 635:
      case 637:
      case 639:
      case 657:
      case 676:
        dataType = FieldType.ALPHA;
        break;

      case 26:
      case 27:
      case 28:
      case 29:
      case 52:
      case 53:
      case 60:
      case 61:
      case 62:
      case 71:
      case 73:
      case 74:
      case 77:
      case 78:
      case 85:
      case 130:
      case 134:
      case 138:
      case 189:
      case 191:
      case 198:
      case 200:
      case 201:
      case 202:
      case 203:
      case 204:
      case 205:
      case 206:
      case 208:
      case 216:
      case 233:
      case 249:
      case 250:
      case 252:
      case 253:
      case 267:
      case 269:
      case 283:
      case 284:
      case 286:
      case 312:
      case 315:
      case 354:
      case 360:
      case 361:
      case 390:
      case 392:
      case 396:
      case 430:
      case 433:
      case 446:
      case 452:
      case 456:
      case 459:
      case 460:
      case 463:
      case 472:
      case 475:
      case 482:
      case 486:
      case 488:
      case 489:
      case 490:
      case 491:
      case 496:
      case 572:
      case 592:
      case 619:
      case 634:
      case 636:
      case 638:
      case 640:
      case 653:
      case 656:
      case 658:
      case 669:
      case 675:
      case 679:
        dataType = FieldType.BOOLEAN;
        break;

      case 43:
        dataType = ((ControlProperty) parent).getDataType();
        break;

      case 97:
        dataType = FieldType.NONE;
        break;

      default:
        break;
    }
  }

  private void setControlAttributes() {
    ControlProperty control;

    if (parent == null || parentType != 'C') {
      ClientEventHub
          .logDebug("in Property.setControlAttributes() there is no parent or the parent is not a control");
      return;
    }

    control = (ControlProperty) parent;

    switch (id) {
      case 25:
        if (value != null)
          control.setTextSizeLimit(getValueInt());
        break;
      case 43:
        if (expression > 0) {
          control.setSkipType(expression);
        }
        else {
          if (value != null) {
            control.setFieldName(getValue());
          }
        }
        break;
      case 46:
      case 127:
        control.setCaption(value);
        break;
      case 82:
        control.setRawValueForced(value, expression);
        break;
      case 83:
        control.setType(FieldType.fromCode(value.charAt(0)));
        break;
      case 96:
        if (value != null)
          control.setButtonType(GuiEnums.ButtonStyle.fromValue(getValueInt()));
        break;
      case 247:
        if (value != null) {
          control.setNodeIdField(getValue());
          if (control.getNodeIdField() != null) {
            dataType = control.getNodeIdField().getFieldType();
          }
        }
        break;
      case 248:
        if (value != null) {
          control.setParentNodeIdField(getValue());
          FieldBase fld = control.getParentNodeField();
          if (fld != null) {
            dataType = fld.getFieldType();
          }
        }
        break;
      case 98:
        control.setLinkedParent(getValue());
        break;
      case 391:
        if (value != null)
          control.setCheckboxStyle(GuiEnums.CheckBoxStyle.fromValue(getValueInt()));
        break;
      case 401:
        if (value != null)
          control.setRadioStyle(GuiEnums.CheckBoxKind.fromValue(getValueInt()));
        break;

      default:
        break;
    }
  }

  public int getId() {
    return id;
  }

  public void setValue(String strVal) {
    try {
      String curFormat;
      int prgIdx = parent.getProgramIndex();

      if (id == 43 || id == 247 || id == 248)
        return;

      if (dataType.ordinal() == 0) {
        fillDataType();
      }

      switch (dataType) {
        case NUMERIC:

          // If the default value of the design is loaded
          if (strVal == null) {
            curFormat = "FF00000000000000000000000000000000000000";
          }
          else {
            curFormat = strVal;
          }

          this.value = FieldFormatter.getInstance()
              .formatField(curFormat, "", picture, prgIdx, false).trim();
          break;

        case ALPHA:
        case BLOB:
        case BLOB_VECTOR:
        case BOOLEAN:
        case UNICODE:
          value = strVal;
          break;

        default:
          throw new Exception(
              "in Property.setValue() illegal data type: " + dataType);
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  public void saveInitialValue() {
    initialValue = value;
  }

  public void refreshAll(boolean onlyVisual) {

    if (parentType == 'C') {
      ControlProperty control = (ControlProperty) parent;
      if (control.isIndexed()) {
        int maxrow = control.getRunContext().getMaxScrollRow();
        // Iterate all the rows and update all displays
        for (int i = 0; i <= maxrow; ++i)
          refreshDisplay(onlyVisual, i);

      }
      else
        refreshDisplayDefault(onlyVisual);
    }
  }

  private static int computeWidth(GuiContext parent, boolean defaultValue) {
    BaseForm form = parent.getRunContext();
    Property propWidth = parent.findItem(24);
    int widthProperty = 0;
    Property topProperty = parent.findItem(22);
    int top = 0;

    if (defaultValue) {
      if (propWidth != null && propWidth.getDefaultValue() != null)
        widthProperty = Integer.parseInt(propWidth.getDefaultValue());
    }
    else
      widthProperty = propWidth.getValueInt();

    if (topProperty != null)
      if (!defaultValue)
        top = parent.findItem(22).getValueInt();
      else
      if (topProperty != null && topProperty.getDefaultValue() != null)
        top = Integer.parseInt(topProperty.getDefaultValue());

    ControlProperty contrl = null;
    if (parent instanceof ControlProperty)
      contrl = (ControlProperty) parent;

    if (contrl != null && contrl.getControlType() == GuiEnums.ControlType.CTRL_TYPE_LINE)
      widthProperty = form.unitsToPixels(widthProperty, false);
    else
      widthProperty = form.unitsToPixels((widthProperty + top), false)
          - form.unitsToPixels(top, false);

    int TabHeaderHeight = 12;
    if (contrl != null && contrl.getControlType() == GuiEnums.ControlType.CTRL_TYPE_TAB)
      widthProperty -= form.unitsToPixels(TabHeaderHeight, false);

    return widthProperty;
  }

  /// <summary>
  /// Get the control bounds value
  /// </summary>
  /// <param name="parent">the parent of the Property - control,form form</param>
  public static Bounds getBounds(GuiContext parent) {
    Bounds bounds = new Bounds();
    BaseForm form = parent.getRunContext();

    if (parent.findItem(21).getDefaultValue() != null)
      bounds.left = Integer.parseInt(parent.findItem(21).getDefaultValue());
    if (parent.findItem(22).getDefaultValue() != null)
      bounds.top = Integer.parseInt(parent.findItem(22).getDefaultValue());

    bounds = form.convertRectangle(bounds);

    if (parent.findItem(23).getDefaultValue() != null)
      bounds.width = computeHeight(parent, true);
    if (parent.findItem(24).getDefaultValue() != null)
      bounds.height = computeWidth(parent, true);

    return bounds;

  }

  private static int computeHeight(GuiContext parent, boolean defaultValue) {
    BaseForm form = parent.getRunContext();

    ControlProperty contrl = null;
    if (parent instanceof ControlProperty)
      contrl = (ControlProperty) parent;

    int heightProperty = 0;

    Property propHeight = parent.findItem(23);
    int left = 0;

    Property leftProperty = parent.findItem(21);

    // a table without an expression takes its value from property 241
    if (contrl != null
        && contrl.getControlType() == GuiEnums.ControlType.CTRL_TYPE_TABLE
        && !propHeight.hasExpression()) {
      if (!defaultValue) {
        heightProperty = contrl.findItem(241).getValueInt();
      }
      else
      {
        Property lengthProperty = parent.findItem(241);
        if (lengthProperty != null && lengthProperty.getDefaultValue() != null)
          heightProperty = Integer.parseInt(parent.findItem(241).getDefaultValue());
      }
    }
    else {
      if (!defaultValue)
        heightProperty = propHeight.getValueInt();
      else {
        if (propHeight != null && propHeight.getDefaultValue() != null)
          heightProperty = Integer.parseInt(propHeight.getDefaultValue());
      }
    }
    if (!defaultValue) {
      left = leftProperty.getValueInt();
    }
    else {
      if (leftProperty != null && leftProperty.getDefaultValue() != null)
        left = Integer.parseInt(leftProperty.getDefaultValue());
    }

    if (contrl != null
        && contrl.getControlType() == GuiEnums.ControlType.CTRL_TYPE_LINE)
      heightProperty = form.unitsToPixels(heightProperty, true);
    else
      heightProperty = form.unitsToPixels(heightProperty + left, true)
          - form.unitsToPixels(left, true);

    return heightProperty;
  }

  private void applyBounds(int propId) {
    BaseForm form = getWindowParent();

    // -999999 marks a bound that is left unchanged
    ControlProperty control = null;
    boolean isAutoFit = false;
    int width = -999999;
    int height = -999999;
    int left = -999999;
    int top = -999999;

    if (parentType == 'C')
      control = (ControlProperty) parent;

    // check if auto fit is required.
    if (parentType == 'F' && form.hasPlacementControl()) {
      GuiEnums.AutoFitMode autoFitMode = GuiEnums.AutoFitMode.fromValue(form
          .getPlacementControl().findItem(313).getValueInt());
      boolean fitAsCalledForm = form.getPlacementControl().findItem(452).getValueBoolean();
      if (autoFitMode == GuiEnums.AutoFitMode.AUTO_FIT_AS_CALLED_FORM && fitAsCalledForm) {
        isAutoFit = true;
      }
    }

    switch (propId) {

      case 21: {
        if (parentType == 'C' && control.hasOwnIndex() && expression == 0) {
          int parentLeft = form.unitsToPixels(
              Integer.parseInt(((ControlProperty) control.getParentOrSelf())
                  .findItem(21).getDefaultValue()), true);
          left = form.unitsToPixels(getValueInt(), true) - parentLeft;
        }
        else
          left = form.unitsToPixels(getValueInt(), true);

        break;
      }

      case 22: {
        if (parentType == 'C' && control.hasOwnIndex() && expression == 0) {
          ControlProperty parentControl = (ControlProperty) control.getParentOrSelf();
          int parentTop = form.unitsToPixels(
              Integer.parseInt(parentControl.findItem(22).getDefaultValue()), false);
          top = form.unitsToPixels(getValueInt(), false) - parentTop;

          // children of a tab control are offset by the tabs header
          if (parentControl.getControlType() == GuiEnums.ControlType.CTRL_TYPE_TAB) {
            top = top - form.unitsToPixels(12L, false);
          }
        }
        else
          top = form.unitsToPixels(getValueInt(), false);

        break;
      }
      case 23: {

        if (control != null
            && control.getControlType() == GuiEnums.ControlType.CTRL_TYPE_COLUMN)
          height = control.getColumnWidth();
        else {
          if (parentType == 'C' && control.isLine()) {
            height = form.unitsToPixels(getValueInt(), true);

            if (control.hasOwnIndex() && expression == 0)
              height = height
                  - form.unitsToPixels(
                      ((ControlProperty) control.getParentOrSelf()).findItem(21).getValueInt(),
                      true);
          }
          else
            height = computeHeight(parent, false);
        }
        break;
      }

      case 24: {

        if (control != null && control instanceof MenuExtension) {
          width = getValueInt();
        }
        else {
          if (parentType == 'C' && control.isLine()) {
            width = form.unitsToPixels(getValueInt(), false);

            if (control.hasOwnIndex() && expression == 0) {
              ControlProperty parentControl = (ControlProperty) control.getParentOrSelf();
              width = width - form.unitsToPixels(parentControl.findItem(22).getValueInt(), false);

              // children of a tab control are offset by the tabs header
              if (parentControl.getControlType() == GuiEnums.ControlType.CTRL_TYPE_TAB) {
                width = width - form.unitsToPixels(12L, false);
              }
            }
          }
          else
            width = computeWidth(parent, false);
        }
        break;
      }
      default:
        MiscUtils.assertTrue(false);
        break;
    }

    if (control != null
        && control.getParentOrSelf() instanceof MenuExtension
          && propId == 23) {
      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_SB_PANE_WIDTH,
          control, 0, 0, 0, height, 0, false, false);
    }
    else
      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_BOUNDS,
          getTargetControl(), getIndex(), left, top, height, width, isAutoFit,
          !parent.isCreated());
  }

  private BaseForm getWindowParent() {
    BaseForm win = null;
    if (parentType == 'F') {
      win = (BaseForm) parent;
    }
    else if (parentType == 'C') {
      win = ((ControlProperty) parent).getRunContext();
    }
    return win;
  }

  public TaskBase getTask() {
    TaskBase task = null;
    if (parentType == 'F') {
      task = ((BaseForm) parent).getTaskContext();
    }
    else if (parentType == 'C') {
      task = ((ControlProperty) parent).getManager();
    }
    else if (parentType == 'T') {
      task = (TaskBase) parent;
    }
    return task;
  }

  public void refreshDisplayDefault(boolean onlyVisual) {
    refreshDisplay(onlyVisual, Integer.MIN_VALUE);
  }

  private boolean isHandledByControl() {

    boolean propertyHandledByParent;

    // First check if this property is handled explicitly
    switch (id) {
      case 25:
      case 43:
      case 46:
      case 52:
      case 54:
      case 57:
      case 58:
      case 59:
      case 83:
      case 89:
      case 96:
      case 97:
      case 98:
      case 126:
      case 127:
      case 156:
      case 183:
      case 208:
      case 216:
      case 234:
      case 241:
      case 247:
      case 248:
      case 269:
      case 286:
      case 312:
      case 313:
      case 314:
      case 317:
      case 318:
      case 395:
      case 433:
      case 443:
      case 444:
      case 445:
      case 448:
      case 461:
      case 462:
      case 472:
      case 478:
      case 482:
      case 543:
      case 544:
      case 545:
      case 572:
      case 656:
      case 657:
        propertyHandledByParent = true;
        break;

      case 130:
        if (((ControlProperty) parent).isTable()) {
          propertyHandledByParent = true;
          break;
        }
      default:
        propertyHandledByParent = false;
        break;

      case 132:
        propertyHandledByParent = (!TextWidth.isJapanese() || !parent.isCreated());
        break;
    }

    // Check if this property is handled implicitly/ commonly
    if (!propertyHandledByParent) {
      ControlProperty ctrlProp = (ControlProperty) parent;

      if (ctrlProp.hasBinding()) {
        if (((DataView) ctrlProp.getManager().getTableInfo()).getCurrRec() == null && isListProperty(id))
          return true;
      }
      else {
        if (ctrlProp.isDotnet()) {
          switch (id) {
            case 23:
            case 24:
            case 61:
            case 459:
            case 460:
              return false;

            default:
              return true;
          }

        }
        else
        if (ctrlProp.isFrameForm()) {
          switch (id) {
            case 21:
            case 22:
            case 23:
            case 24:
              return true;

            default:
              break;
          }
        }
      }
    }

    return propertyHandledByParent;
  }

  private boolean isHandledByForm() {
    boolean propertyHandledByParent = true;
    boolean handledExplicitly;

    switch (id) {
      case 27:
      case 28:
      case 29:
      case 275:
      case 358:
      case 441:
        if (!parent.isCreated()) {
          handledExplicitly = true;
          break;
        }
      default:
        handledExplicitly = false;
        break;
    }

    switch (id) {
      case 3:
      case 26:
      case 33:
      case 34:
      case 35:
      case 54:
      case 64:
      case 318:
      case 360:
      case 396:
      case 448:
        handledExplicitly = true;
        break;

      default:
        break;
    }

    if (!handledExplicitly)
      handledExplicitly = isPositionHandled();

    if (!handledExplicitly && ((BaseForm) parent).hasPlacementControl()) {
      switch (id) {
        case 21:
        case 22:
        case 23:
        case 24: {
          GuiEnums.AutoFitMode autoFitMode = GuiEnums.AutoFitMode.fromValue(((BaseForm) parent)
              .getPlacementControl().findItem(313).getValueInt());

          switch (autoFitMode) {
            case AUTO_FIT_AS_CALLED_FORM:
              if (id != 21 && id != 22)
                propertyHandledByParent = false;
              break;
            default:
              break;
          }
          break;
        }

        case 42:
        case 50:
        case 51:
        case 284:
        case 408:
        case 442:
        case 459:
        case 460:
        case 480:
        case 481:
        case 573:
        case 660:
        case 661:
        case 662:
        case 683:
          propertyHandledByParent = false;
          break;

        default:
          break;
      }
    }
    else
      propertyHandledByParent = handledExplicitly;

    return propertyHandledByParent;
  }

  private boolean isHandledByTask() {
    boolean propertyHandledByParent = false;

    switch (id) {
      case 197:
      case 198:
      case 199:
      case 200:
      case 201:
      case 202:
      case 203:
      case 204:
      case 205:
      case 206:
      case 207:
      case 233:
      case 456:
      case 465:
      case 488:
      case 489:
      case 490:
      case 491:
      case 496:
      case 592:
      case 604:
      case 619:
      case 634:
      case 635:
      case 636:
      case 637:
      case 638:
      case 639:
      case 640:
      case 645:
      case 653:
        propertyHandledByParent = true;
        break;

      default:
        break;
    }

    return propertyHandledByParent;
  }

  private boolean isHandledByParent() {
    boolean propertyHandledByParent = false;

    switch (parentType) {
      case 'C':
        propertyHandledByParent = isHandledByControl();
        break;

      case 'F':
        propertyHandledByParent = isHandledByForm();
        break;

      case 'T':
        propertyHandledByParent = isHandledByTask();
        break;

      default:
        break;
    }

    return propertyHandledByParent;
  }

  public void refreshDisplay(boolean onlyVisual, int item) {
    refreshDisplayFull(onlyVisual, item, true);
  }

  /*
   * checkParent = false skips the check whether the parent handles the
   * property
   */
  public void refreshDisplayFull(boolean onlyVisual, int item,
      boolean checkParent) {

    // if both expression and value are null it means that the value is default.
    if (value == null && expression == 0) {
      if (!isGeneric && dataType != FieldType.DOTNET)
        ClientEventHub
            .logDebug("in Property.RefreshDisplay() null value and expression");
      return;
    }

    if (checkParent && isHandledByParent())
      return;

    if (values.size() == 0)
      initValues();

    updateFromExpression();

    boolean propChanged;

    switch (parentType) {
      case 'C': {
        ControlProperty control = (ControlProperty) parent;

        if (id == 82 && expression > 0) {
          control.setRawValue(value);
        }

        if (control.isIndexed() && !control.getRunContext().isRowValidated(control.getCurrentRow(false)))
          return;

        if (item == Integer.MIN_VALUE)
          item = getIndex();

        String strUnique = (String) values.get(item);

        // unchanged values are skipped, except for the properties that always
        // refresh
        if (!onlyVisual && (value == strUnique || value != null && value.equals(strUnique))
            && id != 53 && id != 315 && id != 61 && id != 62
            || control.getControlType() == GuiEnums.ControlType.CTRL_TYPE_COLUMN
            && id == 61 && value != null && value.equals(strUnique))
          return;

        propChanged = (value != strUnique && (value == null || !value
            .equals(strUnique)));

        values.set(item, value);
        break;
      }

      case 'F': {
        String strUnique = (String) values.get(0);
        if (!onlyVisual && (value == strUnique || value != null && value.equals(strUnique)))
          return;

        values.set(0, value);
        propChanged = true;
        item = 0;
        break;
      }

      case 'T':
        ClientEventHub.logDebug(String.format(
            "Property.RefreshDisplay(): task property {%d} wasn't handled", id));
        return;

      default:
        ClientEventHub
            .logDebug(String
                .format(
                    "Property.RefreshDisplay(): parentType unknown, property {%d} wasn't handled",
                    id));
        return;
    }

    switch (id) {
      case 19:
        if (!onlyVisual && parentType == 'C' && parent.isCreated()
            && ((ControlProperty) parent).getControlType() == GuiEnums.ControlType.CTRL_TYPE_RICH_TEXT)
          break;
        setTextValue(item);
        break;

      case 20:
        setPlacement();
        break;

      case 21:
      case 22:
      case 23:
      case 24:
        applyBounds(id);
        break;

      case 27:
        onSystemMenu();
        break;

      case 28:
        onMinBox();
        break;

      case 29:
        onMaxBox();
        break;

      case 42:
        onWallpaper();
        break;

      case 45:
        onLabel(item);
        break;

      case 46:
      case 311:
        onFormName();
        break;

      case 50:
        onFont();
        break;

      case 51:
        applyColors();
        break;

      case 53:
      case 315:
        onNavigation(propChanged);
        break;

      case 56:
        onTooltip();
        break;

      case 60:
      case 442:
      case 487:
      case 658:
      case 660:
      case 661:
      case 662:
      case 683:
        break;

      case 61:
        onVisible(propChanged);
        break;

      case 62:
        onEnable(propChanged);
        break;

      case 63:
        onStyle3D();
        break;

      case 65:
        onHorizantalAlignment();
        break;

      case 66:
        onVerticalAlignment();
        break;

      case 67:
        onIgnored(item);
        break;

      case 68:
        onVisibleLines();
        break;

      case 70:
        onStaticType();
        break;

      case 71:
        onMultiline();
        break;

      case 73:
        onMultilineVerticalScroll();
        break;

      case 74:
        onMultilineAllowCR();
        break;

      case 75:
        onLineStyle();
        break;

      case 76:
        onLineWidth();
        break;

      case 77:
        onShowScrollbar();
        break;

      case 78:
        onLineDivider();
        break;

      case 79:
        onTitleHeight();
        break;

      case 80:
        onRowHeight();
        break;

      case 82:
        onFormat();
        break;

      case 85:
        onPassword();
        break;

      case 87:
        onNoopC();
        break;

      case 88:
        onImageFileName();
        break;

      case 130:
        onRightToLeft();
        break;

      case 132:
        if (TextWidth.isJapanese()) {
          onTranslator();
        }
        break;

      case 134:
        onColumnSortable();
        break;

      case 138:
        onColumnPlacement();
        break;

      case 139:
        setTextValue(0);
        break;

      case 189:
        onColumnDivider();
        break;

      case 191:
        onAllowColumnResize();
        break;

      case 217:
        onSelectionRows();
        break;

      case 249:
        onShowButtons();
        break;

      case 250:
        onTaskValue();
        break;

      case 252:
        onShowFullRow();
        break;

      case 253:
      case 354:
        onNoopB();
        break;

      case 256:
        onImageIdxExpanded();
        break;

      case 257:
        onImageIdxCollapsed();
        break;

      case 258:
        onImageIdxParked();
        break;

      case 267:
        onLinesAsRoot();
        break;

      case 275:
        onStartupPosition();
        break;

      case 283:
        onNoopF();
        break;

      case 284:
        onNoopE();
        break;

      case 288:
        onSelectionMode();
        break;

      case 290:
        onImageIdxParkedCollapsed();
        break;

      case 303:
        onDisplayList(item);
        break;

      case 355:
        onNoopD();
        break;

      case 356:
        onImageIdxList();
        break;

      case 358:
        onWindowType();
        break;

      case 361:
        propagateVisible();
        break;

      case 362:
        onNoop();
        break;

      case 390:
        onThreeStates();
        break;

      case 391:
        onCheckboxMainStyle();
        break;

      case 392:
        onAutoWide();
        break;

      case 401:
        onRadioButtonAppearance();
        break;

      case 408:
        onDefaultButton();
        break;

      case 409:
        onRowHighlightType();
        break;

      case 410:
        onRowHighlightColor();
        break;

      case 411:
        onBottomPositionInterval();
        break;

      case 418:
        onMinimumWidth();
        break;

      case 419:
        onMinimumHeight();
        break;

      case 428:
        onColorBy();
        break;

      case 429:
        onAlternatingColor();
        break;

      case 430:
        onAllowReOrder();
        break;

      case 441:
        doNothing();
        break;

      case 452:
        onBorder();
        break;

      case 455:
        onMultilineWordWrapScroll();
        break;

      case 459:
        onHorizontalPlacement();
        break;

      case 460:
        onVerticalPlacement();
        break;

      case 473:
        onDoNothing();
        break;

      case 474:
        onVisitedColor();
        break;

      case 476:
        onVisibleLayerList(item);
        break;

      case 480:
        onGradientColor();
        break;

      case 481:
        onGradientStyle();
        break;

      case 573:
        onStyle();
        break;

      case 659:
        onOrientation(ScreenOrientation.fromCode(getValueInt()).toString());
        break;

      case 663:
        onTitleBarColor(getValue());
        break;

      case 664:
        onBorderWidth(getValue());
        break;

      case 665:
        onBorderColor(getValue());
        break;

      case 666:
        onBorderFocusWidth(getValue());
        break;

      case 667:
        onBorderFocusColor(getValue());
        break;

      case 668:
        onCornerRadius(getValue());
        break;

      case 669:
        onPicker(getValue());
        break;

      case 670: {
        DefaultYesNo editDialog = DefaultYesNo.fromCode(getValueInt());
        if (editDialog != DefaultYesNo.DEFAULT) {
          onEditDialog(String.valueOf(toFlag(editDialog)));
        }
        break;
      }

      case 672:
        onHint(getValue());
        break;

      case 673:
        onKeyboard(KeyboardType.fromCode(getValueInt()).toString());
        break;

      case 674:
        onReturnKey(ImeAction.fromCode(getValueInt()).toString());
        break;

      case 675:
        onKeyboardSuggestions(toYesNo(getValueInt()));
        break;

      case 676:
        onImageFileNameEnable();
        break;

      case 677:
        onTitleColor(getValue());
        break;

      case 679:
        onSwipeRefresh(getValue());
        break;

      case 691:
        onHintColor();
        break;

      case 701:
        onAccessibilityText(getValue());
        break;

      default:
        if (this.isGeneric) {
          onNoopA();
          break;
        }
        ClientEventHub.logDebug(String.format(
            "Property.RefreshDisplay(): Property {%d} wasn't handled", id));
        break;
    }
  }

  private boolean needsLiveUpdate() {
    return parentType == 'T' && (id == 197 || id == 465 || id == 619 || id == 592
        || id == 486 || id == 488 || id == 489 || id == 490 || id == 491 || id == 457)
        || parentType == 'C' && (id == 286 || id == 71);
  }

  private boolean isNotifyNeeded() {
    boolean needNotify = false;
    if (needsLiveUpdate()) {
      TaskBase task = getTask();
      if ((task != null) && (!task.canHandle(id)))
        needNotify = true;
    }
    return needNotify;
  }

  public static void refreshProperty(GuiContext parent, int propId) {
    Property prop = parent.findItem(propId);

    if (prop != null)
      prop.setValue(prop.studioValue);
  }

  private void updateFromExpression() {
    String strVal;

    boolean valueSuccess = false;
    Holder<Boolean> gotFullValStringHolder = new Holder<>(false);

    if (expression <= 0)
      return;

    if (needsLiveUpdate() && dirty)
      return;

    dirty = true;

    boolean isFromTask;
    if (id == 572) {
      isFromTask = true;
    } else if (parentType == 'T') {
      isFromTask = true;
    } else {
      isFromTask = false;
    }

    if (id == 82) {
      strVal = StringUtils.trimTrailingSpaces(parent.evaluate(expression, dataType,
          65535, true, FieldType.SKIP, isFromTask, gotFullValStringHolder));
      valueSuccess = gotFullValStringHolder.value;
    }
    else {
      strVal = null;
      try {
        strVal = parent.evaluate(expression, dataType,
            255, true, FieldType.SKIP, isFromTask, gotFullValStringHolder);

        valueSuccess = gotFullValStringHolder.value;
        strVal = StringUtils.trimTrailingSpaces(strVal);

      } catch (Exception e) {
        StringBuilder message = new StringBuilder("Exception: " + e.toString());
        if (parent instanceof ControlProperty)
          message.append(" Control: "
              + ((ControlProperty) parent).getControlName());
        ClientEventHub.logWarning(message.append(" Property: " + name).toString());
      }
    }

    if (valueSuccess)
      setValue(convertValue(strVal));
    else {
      if ((value == null) && (parentType != 'C')) {
        setValue(DefaultValues.getDefaultValue(id, parentType, parent));
      }
    }
  }

  /*
   * Convert units to pixels (if need) and map special values
   */
  private String convertValue(String strVal) {
    switch (id) {
      case 21:
      case 22:
      case 23:
      case 24:
      case 418:
      case 419:
        strVal = scaleValue(strVal);
        break;
      case 82:
        if (strVal == null)
          strVal = "";
        break;
      case 197:
        strVal = getMappedCharacter(strVal);
        break;
      default:
        break;
    }
    return strVal;
  }

  /*
   * Gets the mapped character for the first character of the passed in
   * String.
   */
  public String getMappedCharacter(String strVal) {
    char returnValue = ' ';
    if (!StringHelper.isNullOrEmpty(strVal)) {
      returnValue = Character.toUpperCase(Character.toUpperCase(strVal
          .charAt(0)));

      switch (returnValue) {
        case 'F':
          returnValue = 'O';
          break;
        case 'O':
          returnValue = 'N';
          break;
        case 'Q':
          returnValue = 'E';
          break;
        default:
          break;
      }

    }
    return Character.toString(returnValue);

  }

  private String scaleValue(String strVal) {
    Picture pictPosition = new Picture("N6.2", FieldType.NUMERIC, parent
        .getProgramIndex());

    String strFormatedVal = FieldFormatter.getInstance().formatField(strVal, "", pictPosition,
        parent.getProgramIndex(), false).trim();

    BaseForm form = null;
    if (parentType == 'F') {
      form = (BaseForm) parent;
    }
    else if (parentType == 'C') {
      form = ((ControlProperty) parent).getRunContext();
    }

    float floatVal = Float.parseFloat(strFormatedVal.replace(
        ClientManager.getEnvSettings().getDecimalSeparator(), '.'));

    switch (id) {
      case 21:
      case 23:
      case 418:
        floatVal = form.getCharWidth() * floatVal;
        break;
      case 22:
      case 24:
      case 419:
        floatVal = form.getCharHeight() * floatVal;
        break;
      default:
        MiscUtils.assertTrue(false);
        break;
    }

    String unscaledVal = Integer.toString((int) floatVal);
    return FieldFormatter.getInstance().formatField(unscaledVal, "", pictPosition,
        parent.getProgramIndex(), false);
  }

  public String getValue() {
    updateFromExpression();
    return value;
  }

  public int getValueInt() {
    updateFromExpression();
    return value != null ? Integer.parseInt(value) : 0;
  }

  public int getRawInt() {
    return Integer.parseInt(value);
  }

  public Bounds getValuePlacement() {
    return value == null ? null : FieldFormatter.parseBounds(value);
  }

  public boolean getValueBoolean() {
    boolean retVal = false;

    if (dataType == FieldType.BOOLEAN) {
      // update the value of this boolean property (From the expression)
      getValue();
      retVal = FieldFormatter.isOne(value);
    }
    else
      ClientEventHub
          .logDebug(String
              .format(
                  "Property.getValueBoolean() was called for non boolean type property: {%d}",
                  id));
    return retVal;
  }

  public boolean getBooleanValue() {
    boolean retVal = false;

    if (dataType == FieldType.BOOLEAN) {
      retVal = FieldFormatter.isOne(value);
    }
    else
      ClientEventHub
          .logDebug(String
              .format(
                  "Property.getValueBoolean() was called for non boolean type property: {%d}",
                  id));
    return retVal;
  }

  public String getValueAt(int index) {
    if (index < values.size())
      return (String) values.get(index);
    return null;
  }

  /** forgets the value the row's cell was given: the row built again is given it anew */
  public void clearValueAt(int index) {
    if (index < values.size())
      values.set(index, null);
  }

  public boolean hasExpression() {
    return expression > 0;
  }

  public int getExpression() {
    return expression;
  }

  // sets the background color (forms and controls) and the foreground color
  // (controls only)
  private void applyColors() {
    if ((parentType == 'F') || (parentType == 'C')) {
      applyBackgroundColor();
    }

    if (parentType == 'C') {
      applyForegroundColor();
    }
  }

  private void onGradientColor() {
    try {
      if ((parentType != 'C') && (parentType != 'F'))
        throw new Exception("in Property.onGradientColor()");

      MgColor foregroundColor = ClientManager.getApplTable()
          .getForegroundColor(getValueInt());
      MgColor backgroundColor = ClientManager.getApplTable()
          .getBackgroundColor(getValueInt());
      PropertyDispatcher.dispatchEvent(
          GuiEnums.ControlCommand.PROP_SET_GRADIENT_COLOR, getTargetControl(),
          getIndex(), foregroundColor, backgroundColor);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onGradientStyle() {
    try {
      if ((parentType != 'C') && (parentType != 'F'))
        throw new Exception("in Property.onGradientStyle()");

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_GRADIENT_STYLE,
          getTargetControl(), getIndex(), getValueInt());
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onRowHighlightColor() {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onRowHighlightColor()");

      MgColor backgroundColor = ClientManager.getApplTable()
          .getBackgroundColor(getValueInt());
      PropertyDispatcher.dispatchEvent(
          GuiEnums.ControlCommand.PROP_SET_ROW_HIGHLIGHT_BGCOLOR, getTargetControl(),
          0, backgroundColor);

      MgColor foregroundColor = ClientManager.getApplTable()
          .getForegroundColor(getValueInt());
      PropertyDispatcher.dispatchEvent(
          GuiEnums.ControlCommand.PROP_SET_ROW_HIGHLIGHT_FGCOLOR, getTargetControl(), 0,
          foregroundColor);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onAlternatingColor() {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onAlternatingColor()");

      MgColor color = ClientManager.getApplTable().getBackgroundColor(getValueInt());
      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_ALTENATING_COLOR,
          getTargetControl(), 0, color);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onColorBy() {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onColorBy()");

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_COLOR_BY,
          getTargetControl(), 0, getValueInt());
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onFont() {
    try {
      if ((parentType != 'F') && (parentType != 'C'))
        throw new Exception("in Property.onFont()");

      int index = getValueInt();
      Font2 font = ClientManager.getEnvironment().getFont(index);

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_FONT,
          getTargetControl(), getIndex(), font, index);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void applyBackgroundColor() {
    try {
      GuiEnums.ResourceTableType tableType = GuiEnums.ResourceTableType.APPL_TBL;
      int integerVal = getValueInt();

      if (integerVal != 0)
      {
        MgColor color = ClientManager.getEnvironmentEntry(tableType).getBackgroundColor(
            integerVal);

        Boolean isApplied = true;

        // text inputs get the background color only while property 676 is empty
        if ((parentType == 'C')
            && (((ControlProperty) parent).isText())) {
          Property prop676 = ((ControlProperty) parent).findItem(676);
          isApplied = ((prop676 == null) || (prop676.getValue().trim().length() == 0));
        }

        if (isApplied) {
          PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_BACKGOUND_COLOR,
              getTargetControl(), getIndex(), color, integerVal);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void applyForegroundColor() {
    try {
      GuiEnums.ResourceTableType tableType = GuiEnums.ResourceTableType.APPL_TBL;
      int integerVal = getValueInt();

      if (integerVal != 0)
      {
        MgColor color = ClientManager.getEnvironmentEntry(tableType)
            .getForegroundColor(integerVal);

        PropertyDispatcher.dispatchEvent(
            GuiEnums.ControlCommand.PROP_SET_FOREGROUND_COLOR, getTargetControl(), getIndex(),
            color);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void onDoNothing() {
  }

  // only applied when visited mode is enabled
  private void onVisitedColor() {
    if ((parentType != 'C') || (!((ControlProperty) parent).isHypertextButton()))
      return;
    GuiEnums.ResourceTableType tableType = GuiEnums.ResourceTableType.APPL_TBL;

    int integerVal = getValueInt();

    MgColor foregroundColor = ClientManager.getEnvironmentEntry(tableType)
        .getForegroundColor(integerVal);
    MgColor backgroundColor = ClientManager.getEnvironmentEntry(tableType)
        .getBackgroundColor(integerVal);

    PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_VISITED_COLOR,
        getTargetControl(), getIndex(), foregroundColor, backgroundColor,
        integerVal);
  }

  private void onWallpaper() {
    try {
      if (parentType != 'F')
        throw new Exception("in Property.onWallpaper()");

      Property property = parent.findItem(448);

      String justifiedValue = getValue();
      String strDecodedVal = ((Task) getTask()).getLocalFile(
          ClientEventHub.formatDisplay(justifiedValue != null ? justifiedValue.trim() : justifiedValue));

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_WALLPAPER,
          getTargetControl(), 0, strDecodedVal, property.getValueInt());
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onImageFileName() {
    try {
      if (parentType != 'C')
        throw new Exception("in onImageFileName.onEnable()");

      ControlProperty control = (ControlProperty) parent;

      if (control.hasBinding()
          || control.isList()
          || (control.getText() == null && control.isImageButton())
          || control.isText())
      {
        control.sendImageList(getValue());

      } else if (control.isButton() || control.isText() || control.isImage())
      {
        control.setImageFileName(getValue());
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onImageFileNameEnable() {
    try {
      if (parentType != 'C')
        throw new Exception("in onImageFileName.onEnable()");

      ControlProperty control = (ControlProperty) parent;

      if (control.isText() || control.isImage())
      {
        control.setMobileImageList(getValue());
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onImageIdxList() {
    try {
      int[] imageIdxArray;
      Holder<Integer> valueHolder = new Holder<>(0);
      String[] imageIdxStrArray;
      boolean parseResult = true;

      if (parentType != 'C')
        throw new Exception("in onImageIdxList.onEnable()");

      if (getValue() == null)
        return;

      imageIdxStrArray = getValue().split(",");
      imageIdxArray = new int[imageIdxStrArray.length];

      for (int i = 0; (i < imageIdxStrArray.length) && parseResult; i++) {
        valueHolder.value = imageIdxArray[i];
        parseResult = IntParser.parseInto(imageIdxStrArray[i], valueHolder);
        imageIdxArray[i] = valueHolder.value;
      }

      if (parseResult)
        PropertyDispatcher.dispatchEvent(
            GuiEnums.ControlCommand.PROP_SET_IMAGE_LIST_INDEXES, getTargetControl(),
            getIndex(), imageIdxArray);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onEnable(boolean propChanged) {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onEnable()");

      ControlProperty control = (ControlProperty) parent;
      ControlProperty rootControl = control.getRunContext().getTaskContext().getContainer();

      if (value != null && value.equals("0") && propChanged && rootControl != null &&
          (control.equals(rootControl) || (rootControl.isDescendantOf(control)) || control.equals(rootControl.getParentControl(false))))
      {
        ControlProperty containerControl = control.getRunContext().getTaskContext().getRootPanel();
        if (containerControl != null && containerControl.isAutoTrimmed() &&
            (control.equals(containerControl) || containerControl.isDescendantOf(control)))
        {
          ClientEventHub.handleRecord(control);
          control.getRunContext().getTaskContext().setContainer(null);
        }
      }

      control.applyAction(62, GuiEnums.ControlCommand.PROP_SET_ENABLE,
          getValueBoolean(), true);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onVisible(boolean propChanged) {
    if (parentType != 'C')
      return;

    ControlProperty control = (ControlProperty) parent;
    ControlProperty rootControl = control.getRunContext().getTaskContext().getContainer();

    try
    {
      if (value != null && value.equals("0") && propChanged && rootControl != null &&
          (control.equals(rootControl) || (rootControl.isDescendantOf(control)) || control.equals(rootControl.getParentControl(false))))
      {
        ControlProperty containerControl = control.getRunContext().getTaskContext().getRootPanel();
        if (containerControl != null && containerControl.isAutoTrimmed() &&
            (control.equals(containerControl) || containerControl.isDescendantOf(control)))
        {
          ClientEventHub.handleRecord(control);
          control.getRunContext().getTaskContext().setContainer(null);
        }
      }

      control.applyAction(61,
          GuiEnums.ControlCommand.PROP_SET_VISIBLE, getValueBoolean(), true);

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void onHorizontalPlacement() {
    try {
      if (parentType == 'C') {
        PropertyDispatcher.dispatchEvent(
            GuiEnums.ControlCommand.PROP_HORIZONTAL_PLACEMENT, getTargetControl(),
            getIndex(), getValueBoolean());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void onVerticalPlacement() {
    try {
      if (parentType == 'C') {
        PropertyDispatcher.dispatchEvent(
            GuiEnums.ControlCommand.PROP_VERTICAL_PLACEMENT, getTargetControl(),
            getIndex(), getValueBoolean());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void onFormName() {
    try {
      if (parentType != 'F')
        throw new Exception("in Property.onFormName()");

      onFormNameBody(0);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onFormNameBody(int item) {
    try {
      String strDecodedVal = ClientEventHub.convertString(getValue());

      // for forms we don't want an empty title
      if ((parentType == 'F') && (strDecodedVal.equals(""))) {
        strDecodedVal = " ";
      }

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_TEXT, parent,
          item, strDecodedVal, 0);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void setTextValue(int item) {
    onFormNameBody(item);
  }

  private void onNavigation(boolean propChanged) {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onNavigation()");

      ControlProperty control = (ControlProperty) parent;
      ControlProperty rootControl = control.getRunContext().getTaskContext().getContainer();

      if (control.isText() || control.isSelectionControl()) {

        TaskBase manager = getTask();

        Property prop = null;
        if (id == 315)
        {
          prop = control.findItem(53);
        } else {
          prop = control.findItem(315);
        }

        boolean setition = !getValueBoolean();

        if (!setition && prop != null) {
          setition = !prop.getValueBoolean();
        }

        if (setition || (manager.getMode() != 'E'))
        {
          if (control.isChangedFlag() != setition) {

            control.setChangedAt(setition);

            if (!(TextWidth.isMultiByte() && control.getManager().getBoolProperty(486, false))) {
              if ((id == 315 && (propChanged && value.equals("0")) && rootControl != null &&
                  (control.equals(rootControl) || (rootControl.isDescendantOf(control)) || control.equals(rootControl.getParentControl(false)))))
              {
                ControlProperty containerControl = control.getRunContext().getTaskContext().getRootPanel();
                if (containerControl != null && containerControl.isAutoTrimmed() &&
                    (control.equals(containerControl) || containerControl.isDescendantOf(control)))
                {
                  ClientEventHub.handleRecord(control);
                  control.getRunContext().getTaskContext().setContainer(null);
                }
              }

              PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_READ_ONLY,
                  getTargetControl(), getIndex(), setition);
            }
          }
        }
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onTooltip() {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onTooltip()");
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void setPlacement() {
    Bounds val = getValuePlacement();
    if (val != null) {
      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_PLACEMENT, parent,
          getIndex(), val.left, val.top, val.width, val.height, false, false);
    }
  }

  private void onDisplayList(int item) {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onDisplayList()");
      ControlProperty control = (ControlProperty) parent;
      TaskBase task = getTask();

      if (item == Integer.MIN_VALUE)
        item = control.getCurrentRow(false);

      if ((control.isSelectionControl() || control.isList() || control.isText())
          && (!control.isDataCtrl() || control.hasItems(item) || (task.getTableInfo()
              .getRecord() != null && ((RecordFieldCodec) task.getTableInfo()
              .getRecord()).isValid())))
      {
        control.setEnabled(item, true);

        if (expression > 0)
          control.clearItemsAt(item);
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onVisibleLayerList(int item) {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onVisibleLayerList()");

      ControlProperty control = (ControlProperty) parent;

      control.setEnabled(item == Integer.MIN_VALUE ? control.getCurrentRow(false) : item, true);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onSelectionRows() {
    try {
      if (parentType != 'C')
        throw new AndroidException("in Property.onSelectionRows()");

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_VISIBLE_LINES,
          getTargetControl(), getIndex(), getValueInt());
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onFormat() {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onFormat()");

      ControlProperty control = (ControlProperty) parent;
      Picture picture = control.getFormat();

      control.clearValue();

      switch (control.getControlType()) {
        case CTRL_TYPE_BUTTON:
          if (control.getText() == null && !control.isCaptionControl() || control.isImageButton()
              || this.parent.isCreated())
            onFormNameBody(getIndex());
          break;

        case CTRL_TYPE_LABEL:
          if (picture.getType() != FieldType.NUMERIC
              && (ClientManager.getEnvSettings().getLayoutDirection() == 'H')) {
            PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_RIGHT_TO_LEFT,
                getTargetControl(), control.getCurrentRow(false), true);

            if (control.isHorAlignInherited())
              PropertyDispatcher.dispatchEvent(
                  GuiEnums.ControlCommand.PROP_SET_HORIZANTAL_ALIGNMENT,
                  getTargetControl(), getIndex(),
                  picture.getHidden() ? GuiEnums.HorizontalAlignment.RIGHT.getValue()
                      : GuiEnums.HorizontalAlignment.LEFT.getValue());
          }
          break;

        case CTRL_TYPE_TEXT:
        case CTRL_TYPE_TREE:
          if (picture.getType() != FieldType.BLOB
              && picture.getType() != FieldType.BLOB_VECTOR) {
            PropertyDispatcher.dispatchEvent(
                GuiEnums.ControlCommand.PROP_SET_TEXT_SIZE_LIMIT, getTargetControl(),
                getIndex(), picture.getStoredLength());
          }

          if (control.getControlType() == GuiEnums.ControlType.CTRL_TYPE_TEXT) {
            if (picture.getType() != FieldType.NUMERIC
                && (ClientManager.getEnvSettings().getLayoutDirection() == 'H')) {
              PropertyDispatcher.dispatchEvent(
                  GuiEnums.ControlCommand.PROP_SET_RIGHT_TO_LEFT, getTargetControl(),
                  control.getCurrentRow(false), picture.getHidden());
              if (hasExpression()) {
                control.findItem(65).refreshDisplayDefault(true);
              }
            }

            if (TextWidth.isJapanese()
                && (picture.isAlpha() || picture.isUnicode() || picture.isBlob())) {
              // Set the translator
              Property prop132 = control.findItem(132);

              int val = prop132.getValueInt();
              int translatorIndex;
              if (val == 0) {
                if (prop132.hasExpression()) {
                  translatorIndex = 15;
                } else {
                  translatorIndex = picture.getWeekFormat();
                  if (translatorIndex == -1) {
                    translatorIndex = val;
                  }
                }
              } else {
                translatorIndex = val;
              }
              if (CharRanges.isValidCode(translatorIndex)) {
                PropertyDispatcher.dispatchEvent(
                    GuiEnums.ControlCommand.PROP_SET_TRANSLATOR,
                    getTargetControl(), getIndex(), translatorIndex);
              }
            }
          }
          break;

        default:
          break;
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onLabel(int item) {
    try {
      ControlProperty control;

      if (parentType != 'C')
        throw new AndroidException("in Property.onLabel()");

      control = (ControlProperty) parent;
      TaskBase task = getTask();

      if (item == Integer.MIN_VALUE)
        item = control.getCurrentRow(false);

      if (control.getControlType() == GuiEnums.ControlType.CTRL_TYPE_CHECKBOX)
        onFormNameBody(item);
      else if ((control.isSelectionControl()
          || control.getControlType() == GuiEnums.ControlType.CTRL_TYPE_TAB || control
            .getControlType() == GuiEnums.ControlType.CTRL_TYPE_RADIO)
          && (!control.isDataCtrl() || control.hasItems(item)
              || (control.findItem(303) != null && task.getTableInfo()
                .getRecord() != null && ((RecordFieldCodec) task.getTableInfo()
                .getRecord()).isValid())))
      {
        control.setLinkedParent(getValue());

        control.clearItemsAt(item);

        if (control.isSelectionControl() || control.getControlType() == GuiEnums.ControlType.CTRL_TYPE_TAB
            || control.getControlType() == GuiEnums.ControlType.CTRL_TYPE_RADIO) {
          control.setEnabled(item, true);

          if (expression > 0) {
            control.clearItemsAt(item);
          }
        } else
          throw new AndroidException("Property.onLabel(), not support control");
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onMinimumHeight() {
    try {
      BaseForm form = null;
      int val;

      if ((parentType != 'F') && (parentType != 'C'))
        throw new AndroidException("in Property.onMinimumHeight()");

      if (parentType == 'F')
        form = getWindowParent();
      else if (parentType == 'C')
        form = ((ControlProperty) parent).getRunContext();

      val = form.unitsToPixels(getValueInt(), false);

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_MIN_HEIGHT, parent,
          0, val);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onMinimumWidth() {
    try {
      BaseForm form = null;
      int val;

      if ((parentType != 'F') && (parentType != 'C'))
        throw new AndroidException("in Property.onMinimumWidth()");

      if (parentType == 'F')
        form = getWindowParent();
      else if (parentType == 'C')
        form = ((ControlProperty) parent).getRunContext();

      val = form.unitsToPixels(getValueInt(), true);

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_MIN_WIDTH, parent,
          0, val);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onDefaultButton() {
    try {
      if ((parentType != 'F') && (parentType != 'C'))
        throw new AndroidException("in Property.onDefaultButton()");

      int controlIndex = 0;
      ControlProperty control = parent.getRunContext().findControl(getValue(),
          GuiEnums.ControlType.CTRL_TYPE_BUTTON);

      if (control != null)
        controlIndex = control.getCurrentRow(false);

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_DEFAULT_BUTTON,
          getTargetControl(), control, 0, controlIndex, 0);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onVisibleLines() {
    try {
      if (parentType != 'C')
        throw new AndroidException("in Property.onVisibleLines()");

      int ammount = getValueInt();

      if (ammount == 0) {
        String items[] = ((ControlProperty) parent).getItems(((ControlProperty) parent).getCurrentRow(false), true);

        if (items != null)
          ammount = items.length;
      }

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_VISIBLE_LINES,
          getTargetControl(), getIndex(), ammount);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onIgnored(int val) {
  }

  /**
   * when parent is form: if it has the place holder return the placement
   * control, otherwise return the parent itself.
   */
  private Object getTargetControl() {
    GuiContext target = parent;
    if (parentType == 'F') {
      BaseForm form = (BaseForm) parent;
      if (form.hasPlacementControl()) {
        target = form.getPlacementControl();
      }
    }
    return target;
  }

  public static boolean isListProperty(int id) {
    boolean listProp;
    switch (id) {
      case 56:
      case 82:
      case 256:
      case 257:
      case 258:
      case 290:
      case 315:
        listProp = true;
        break;
      default:
        listProp = false;
        break;
    }
    return listProp;
  }

  private int getIndex() {
    int index = 0;
    if (parentType == 'C') {
      ControlProperty control = (ControlProperty) parent;
      if (control.hasBinding()) {
        index = isListProperty(id) ? 1 : 0;
      }
      index = control.getCurrentRow(index != 0);
    }

    return index;
  }

  private boolean isPositionHandled() {
    boolean isPositionHandled = false;

    BaseForm form = (BaseForm) parent;

    if (form.isCreated()) {
      GuiEnums.WindowPosition wndPos = GuiEnums.WindowPosition.fromValue(form
          .findItem(275).getValueInt());

      switch (wndPos) {
        case WIN_POS_CENTERED_TO_PARENT:
        case WIN_POS_CENTERED_TO_DESKTOP:
          isPositionHandled = (id == 21) || (id == 22);
          break;

        case WIN_POS_DEFAULT:
          isPositionHandled = ((id == 21) || (id == 22)
              || (id == 23) || (id == 24));
          break;

        case WIN_POS_CUSTOMIZED:
        case WIN_POS_CENTERED_TO_MAGIC:
          isPositionHandled = false;
          break;

        default:
          isPositionHandled = false;
          break;
      }

      // the design value overrides the current value
      if (isPositionHandled) {
        updateFromExpression();
        values.set(0, value);
      }
    }

    return isPositionHandled;
  }

  public String getDefaultValue() {
    return initialValue;
  }

  private void onTaskValue() {
    try {
      ControlProperty control = (ControlProperty) parent;
      if ((parentType != 'C')
          || (control.getControlType() != GuiEnums.ControlType.CTRL_TYPE_TREE))
        throw new Exception("in Property.onShowLines() the control isn't Table control");

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_LINE_VISIBLE,
          getTargetControl(), 0, getValueBoolean());
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onAllowColumnResize() {
    try {
      ControlProperty control = (ControlProperty) parent;
      if ((parentType != 'C')
          || (control.getControlType() != GuiEnums.ControlType.CTRL_TYPE_TABLE))
        throw new Exception(
            "in Property.onAllowColumnResiz() the control isn't Table control");

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_RESIZABLE,
          control, 0, getValueBoolean());
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onRowHeight() {
    try {
      ControlProperty control = (ControlProperty) parent;
      if ((parentType != 'C')
          || (control.getControlType() != GuiEnums.ControlType.CTRL_TYPE_TABLE))
        throw new Exception(
            "in Property.onRowHeight() the control isn't Table control");

      int rows = control.getRunContext().unitsToPixels(getValueInt(), false);

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_ROW_HEIGHT,
          control, 0, rows);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onTitleHeight() {
    try {
      ControlProperty control = (ControlProperty) parent;
      if ((parentType != 'C')
          || (control.getControlType() != GuiEnums.ControlType.CTRL_TYPE_TABLE))
        throw new Exception(
            "in Property.onRowHeight() the control isn't Table control");

      int rows = control.getRunContext().unitsToPixels(getValueInt(), false);

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_TITLE_HEIGHT,
          control, 0, rows);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onBottomPositionInterval() {
    try {
      ControlProperty control = (ControlProperty) parent;

      if ((parentType != 'C') || (!control.isTable()))
        throw new Exception(
            "in Property.onBottomPositionInterval() the control isn't Table control");

      PropertyDispatcher.dispatchEvent(
          GuiEnums.ControlCommand.PROP_SET_BOTTOM_POSITION_INTERVAL, control, 0,
          getValueInt());
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onAllowReOrder() {
    try {
      ControlProperty control = (ControlProperty) parent;
      if ((parentType != 'C')
          || (control.getControlType() != GuiEnums.ControlType.CTRL_TYPE_TABLE))
        throw new Exception(
            "in Property.onAllowReOrder() the control isn't Table control");

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_ALLOW_REORDER,
          control, 0, getValueBoolean());
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onColumnSortable() {
    try {
      ControlProperty control = (ControlProperty) parent;

      if ((parentType != 'C')
          || (control.getControlType() != GuiEnums.ControlType.CTRL_TYPE_COLUMN))
        throw new Exception(
            "in Property.onColumnSortable() the control isn't Column control");

      boolean isSortable = getValueBoolean();
      // ignore the sortable property when the task can't sort
      if (isSortable && !((com.torrazo.richclient.cache.DataView) getTask().getTableInfo()).hasMainTable()) {
        isSortable = false;
      }

      PropertyDispatcher.dispatchEvent(
          GuiEnums.ControlCommand.PROP_SET_SORTABLE_COLUMN, control, 0, isSortable);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onColumnPlacement() {
    try {
      ControlProperty control = (ControlProperty) parent;

      if ((parentType != 'C')
          || (control.getControlType() != GuiEnums.ControlType.CTRL_TYPE_COLUMN))
        throw new Exception(
            "in Property.onColumnPlacement() the control isn't Column control");

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_COLUMN_PLACMENT,
          control, 0, getValueBoolean());
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  public void ensureSize(int count) {
    if (isHandledByParent())
      return;

    values.resize(count);
  }

  private void initValues() {
    int count = 1;
    if (parentType == 'F' || parentType == 'C') {
      if (parentType == 'C') {
        ControlProperty control = (ControlProperty) parent;
        if (control.isIndexed()) {
          count = control.getRunContext().getItemCount();
        } else if (control.hasBinding() && isListProperty(id)) {
          NodeTree tree = control.getRunContext().getScroller();
          if (tree != null)
            count = tree.getSize() + 1;
        }
      }
      values.resize(count);
    }
  }

  public void doNothing() {
  }

  private void onNoop() {
  }

  private void propagateVisible() {
    BaseForm baseForm = (BaseForm) parent;

    MenuExtension menuExt = baseForm.getRoot(false);
    if (menuExt != null) {
      menuExt.setPropertyValue(61, getValue());
      menuExt.findItem(61).refreshDisplayDefault(true);
    }
  }

  private void onAutoWide() {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onAutoWide() the control isn't MgControl");

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_AUTO_WIDE,
          getTargetControl(), getIndex(), getValueBoolean());
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onImageIdxExpanded() {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onExpandedImageIdx() the control isn't MgControl");

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_EXPANDED_IMAGEIDX,
          getTargetControl(), getIndex(), getValueInt());
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onImageIdxCollapsed() {
    try {
      if (parentType != 'C')
        throw new Exception(
            "in Property.onCollapsedImageIdx() the control isn't MgControl");

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_COLLAPSED_IMAGEIDX,
          getTargetControl(), getIndex(), getValueInt());
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onImageIdxParked() {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onParkedImageIdx() the control isn't MgControl");

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_PARKED_IMAGEIDX,
          getTargetControl(), getIndex(), getValueInt());
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onImageIdxParkedCollapsed() {
    try {
      if (parentType != 'C')
        throw new Exception(
            "in Property.onParkedCollapsedImageIdx() the control isn't MgControl");

      PropertyDispatcher.dispatchEvent(
          GuiEnums.ControlCommand.PROP_SET_PARKED_COLLAPSED_IMAGEIDX, getTargetControl(),
          getIndex(), getValueInt());
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  // Text control's "Translator" option
  private void onTranslator() {
    ControlProperty control = (ControlProperty) parent;

    if ((parentType == 'C')
        && (control.getControlType() == GuiEnums.ControlType.CTRL_TYPE_TEXT)) {
      Picture picture = control.getFormat();
      if (picture.isAlpha() || picture.isUnicode() || (picture.isBlob())) {
        int value = getValueInt();
        int translatorIndex;
        // when the translator is not set, it is taken from the picture
        if (value == 0) {
          if (hasExpression()) {
            translatorIndex = 15;
          } else {
            translatorIndex = picture.getWeekFormat();
            if (translatorIndex == -1) {
              translatorIndex = value;
            }
          }
        } else {
          translatorIndex = value;
        }
        if (CharRanges.isValidCode(translatorIndex))
          PropertyDispatcher.dispatchEvent(
              GuiEnums.ControlCommand.PROP_SET_TRANSLATOR, getTargetControl(),
              getIndex(), translatorIndex);
      }
    }
  }

  private void onHorizantalAlignment() {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onHorizantalAlignment()");

      if (!((ControlProperty) parent).isDefaultAligned()) {
        int horizantalAlignmentVal = getValueInt();
        PropertyDispatcher.dispatchEvent(
            GuiEnums.ControlCommand.PROP_SET_HORIZANTAL_ALIGNMENT, getTargetControl(),
            getIndex(), horizantalAlignmentVal);
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onVerticalAlignment() {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onHorizantalAlignment()");

      ControlProperty control = (ControlProperty) parent;
      if (!control.isDefaultAligned()) {
        int verticalAlignmentVal = getValueInt();

        if (control.isText() && control.isProp71Set())
          verticalAlignmentVal = GuiEnums.VerticalAlignment.TOP.getValue();

        if (verticalAlignmentVal == 0)
          verticalAlignmentVal = 1;

        PropertyDispatcher.dispatchEvent(
            GuiEnums.ControlCommand.PROP_SET_VERTICAL_ALIGNMENT, getTargetControl(),
            getIndex(), verticalAlignmentVal);
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onRadioButtonAppearance() {
    try {
      Boolean unsuportedControl = true;
      if ((parentType == 'C')
          && (((ControlProperty) parent).getControlType() == GuiEnums.ControlType.CTRL_TYPE_RADIO)) {
        unsuportedControl = false;
        PropertyDispatcher.dispatchEvent(
            GuiEnums.ControlCommand.PROP_SET_RADIO_BUTTON_APPEARANCE,
            getTargetControl(), getIndex(), getValueInt());
      }

      if (unsuportedControl)
        throw new Exception("in Property.onRadioButtonAppearance()");
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onMultiline() {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onMultiline()");

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_MULTILINE,
          getTargetControl(), getIndex(), getValueBoolean());
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onThreeStates() {
    try {
      Boolean unsuportedControl = true;
      if ((parentType == 'C')
          && (((ControlProperty) parent).getControlType() == GuiEnums.ControlType.CTRL_TYPE_CHECKBOX)) {
        unsuportedControl = false;
        PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_THREE_STATE,
            getTargetControl(), getIndex(), getValueBoolean());
      }

      if (unsuportedControl)
        throw new Exception("in Property.onThreeStates()");
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onPassword() {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onPassword()");

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_PASSWORD_EDIT,
          getTargetControl(), getIndex(), getValueBoolean());
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onMultilineWordWrapScroll() {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onMultilineWordWrapScroll()");

      PropertyDispatcher.dispatchEvent(
          GuiEnums.ControlCommand.PROP_SET_MULTILINE_WORDWRAP_SCROLL, getTargetControl(),
          0, getValueInt());

    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onMultilineVerticalScroll() {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onMultilineVerticalScroll()");

      PropertyDispatcher.dispatchEvent(
          GuiEnums.ControlCommand.PROP_SET_MULTILINE_VERTICAL_SCROLL, getTargetControl(),
          0, getValueBoolean());

    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onMultilineAllowCR() {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onMuliLineAllowCR()");

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_MULTILINE_ALLOW_CR,
          getTargetControl(), getIndex(), getValueBoolean());
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onStyle3D() {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onMultilineVerticalScroll()");

      GuiEnums.ControlType controlType = ((ControlProperty) parent).getControlType();
      switch (controlType) {
        case CTRL_TYPE_LABEL:
        case CTRL_TYPE_CHECKBOX:
        case CTRL_TYPE_RADIO:
        case CTRL_TYPE_COMBO:
        case CTRL_TYPE_LINE:
        case CTRL_TYPE_IMAGE:
          try {
            PropertyDispatcher.dispatchEvent(
                GuiEnums.ControlCommand.PROP_SET_STYLE_3D, getTargetControl(), getIndex(),
                getValueInt());
          } catch (Exception ignore) {
          }
          break;

        default:
          break;
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onCheckboxMainStyle() {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onMultilineVerticalScroll()");

      PropertyDispatcher.dispatchEvent(
          GuiEnums.ControlCommand.PROP_SET_CHECKBOX_MAIN_STYLE, getTargetControl(),
          getIndex(), getValueInt());
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onBorder() {
    try {
      if (parentType == 'C') {
        ControlProperty control = (ControlProperty) parent;
        GuiEnums.ControlType controlType = control.getControlType();
        switch (controlType) {
          case CTRL_TYPE_LABEL:
          case CTRL_TYPE_TEXT:
          case CTRL_TYPE_TREE:
          case CTRL_TYPE_IMAGE:
          case CTRL_TYPE_TABLE:
          case CTRL_TYPE_SUBFORM:
          case CTRL_TYPE_LIST:
          case CTRL_TYPE_BROWSER:
          case CTRL_TYPE_RICH_EDIT:
          case CTRL_TYPE_RICH_TEXT:
          case CTRL_TYPE_SB_LABEL:
            PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_BORDER,
                getTargetControl(), control.getCurrentRow(false), getValueBoolean());
            break;

          default:
            throw new Exception("in Property.onBorder()");

        }

      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  // Form's Minbox
  private void onMinBox() {
    try {
      if (parentType != 'F')
        throw new Exception("in Property.onMinBox()");

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_MINBOX,
          getTargetControl(), getValueBoolean());
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  // Form's Maxbox
  private void onMaxBox() {
    try {
      if (parentType != 'F')
        throw new Exception("in Property.onMaxBox()");

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_MAXBOX,
          getTargetControl(), getValueBoolean());
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  // "System Menu" option
  private void onSystemMenu() {
    try {
      if (parentType != 'F')
        throw new Exception("in Property.onSystemMenu()");

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_SYSTEM_MENU,
          getTargetControl(), getValueBoolean());

    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onStartupPosition() {
    try {
      if (parentType != 'F')
        throw new Exception("in Property.onSystemMenu()");

      GuiEnums.WindowPosition stateNEvent = GuiEnums.WindowPosition.fromValue(getValueInt());

      if (stateNEvent == GuiEnums.WindowPosition.WIN_POS_CENTERED_TO_DESKTOP
          && ((BaseForm) parent).isChildType()) {
        stateNEvent = GuiEnums.WindowPosition.WIN_POS_CUSTOMIZED;
      }

      // without an active form, center to the parent
      if (stateNEvent == GuiEnums.WindowPosition.WIN_POS_CENTERED_TO_MAGIC
          && ClientManager.getActiveForm() == null)
        stateNEvent = GuiEnums.WindowPosition.WIN_POS_CENTERED_TO_PARENT;

      // without a parent form, center to the desktop
      if (stateNEvent == GuiEnums.WindowPosition.WIN_POS_CENTERED_TO_PARENT
          && ((BaseForm) parent).getParentForm() == null)
        stateNEvent = GuiEnums.WindowPosition.WIN_POS_CENTERED_TO_DESKTOP;

      PropertyDispatcher.dispatchEvent(
          GuiEnums.ControlCommand.PROP_SET_STARTUP_POSITION, getTargetControl(), 0,
          stateNEvent);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onShowFullRow() {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onShowFullRow()");

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SHOW_FULL_ROW,
          getTargetControl(), getValueBoolean());

    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onShowScrollbar() {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onShowScrollbar()");

      boolean val = getValueBoolean();

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SHOW_SCROLLBAR,
          getTargetControl(), val);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onColumnDivider() {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onColumnDivider()");

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_COLUMN_DIVIDER,
          getTargetControl(), getValueBoolean());
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onLineDivider() {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onLineDivider()");

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_LINE_DIVIDER,
          getTargetControl(), getValueBoolean());
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onRowHighlightType() {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onRowHighLightType()");

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_ROW_HIGHLITING_STYLE,
          getTargetControl(), 0, getValueInt());
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onLineWidth() {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onLineWidth()");

      String strLineWidthVal = getValue();

      if (strLineWidthVal != null) {
        PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_LINE_WIDTH,
            getTargetControl(), getIndex(), strLineWidthVal.charAt(0));
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onLineStyle() {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onLineStyle()");

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_LINE_STYLE,
          getTargetControl(), getIndex(), getValueInt());
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onStaticType() {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onStaticType()");

      if (((ControlProperty) parent).isLine()) {
        // bit 0x10 selects the ascending direction
        GuiEnums.SortOrder sortOrder = ((getValueInt() & 0x10) != 0)
            ? GuiEnums.SortOrder.ASC
            : GuiEnums.SortOrder.DES;
        PropertyDispatcher.dispatchEvent(
            GuiEnums.ControlCommand.PROP_SET_LINE_DIRECTION, getTargetControl(),
            getIndex(), sortOrder.getValue());
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onSelectionMode() {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onSelectionMode()");

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_SELECTION_MODE,
          getTargetControl(), getIndex(), getValueInt());
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onNoopA() {
  }

  private void onNoopB() {
  }

  private void onShowButtons() {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onShowButtons()");

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SHOW_BUTTONS,
          getTargetControl(), getValueBoolean());
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onLinesAsRoot() {
    try {
      if (parentType != 'C')
        throw new Exception("in Property.onLinesAsRoot()");

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_LINES_AT_ROOT,
          getTargetControl(), getValueBoolean());
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onWindowType() {
    try {
      if (parentType != 'F')
        throw new Exception("in Property.onWindowType()");

      BaseForm baseForm = getWindowParent();
      GuiEnums.FormBorderStyle borderStyle = GuiEnums.FormBorderStyle.FORM_BORDER_STYLE_NONE;

      if (!baseForm.hasPlacementControl()) {
        GuiEnums.BorderType borderType = GuiEnums.BorderType.fromValue(parent.findItem(64).getValueInt());
        boolean isFixedSize = parent.findItem(26).getValueBoolean();
        GuiEnums.WindowType formType = baseForm.getFormType();

        GuiEnums.BorderType borderForm;
        if (isFixedSize && borderType == GuiEnums.BorderType.BORDER_TYPE_NONE) {
          borderForm = GuiEnums.BorderType.BORDER_TYPE_THIN;
        } else {
          borderForm = borderType;
        }

        switch (borderForm) {
          case BORDER_TYPE_NONE:
            borderStyle = GuiEnums.FormBorderStyle.FORM_BORDER_STYLE_NONE;
            break;

          case BORDER_TYPE_THIN:
            borderStyle = (formType == GuiEnums.WindowType.TOOL) ? GuiEnums.FormBorderStyle.FORM_BORDER_STYLE_FIXED_TOOL_WINDOW
                : GuiEnums.FormBorderStyle.FORM_BORDER_STYLE_FIXED_SINGLE;
            break;

          case BORDER_TYPE_THICK:
            borderStyle = (formType == GuiEnums.WindowType.TOOL) ? GuiEnums.FormBorderStyle.FORM_BORDER_STYLE_SIZABLE_TOOL_WINDOW
                : GuiEnums.FormBorderStyle.FORM_BORDER_STYLE_SIZABLE;
            break;

          default:
            break;
        }

        PropertyDispatcher.dispatchEvent(
            GuiEnums.ControlCommand.PROP_SET_FORM_BORDER_STYLE, getTargetControl(), 0,
            borderStyle);
      }

    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onRightToLeft() {
    try {
      if (parentType == 'C') {
        ControlProperty control = (ControlProperty) parent;
        GuiEnums.ControlType controlType = control.getControlType();
        switch (controlType) {
          case CTRL_TYPE_BUTTON:
          case CTRL_TYPE_LABEL:
          case CTRL_TYPE_TEXT:
          case CTRL_TYPE_TREE:
          case CTRL_TYPE_CHECKBOX:
          case CTRL_TYPE_RADIO:
          case CTRL_TYPE_COMBO:
          case CTRL_TYPE_LIST:
          case CTRL_TYPE_RICH_EDIT:
          case CTRL_TYPE_RICH_TEXT:
          case CTRL_TYPE_GROUP:
          case CTRL_TYPE_TAB:
            // numeric text controls are not set
            try {
              if ((control.getControlType() == GuiEnums.ControlType.CTRL_TYPE_TEXT)
                  && (control.getFormat().getType() == FieldType.NUMERIC)) {
                break;
              }
              PropertyDispatcher
                  .dispatchEvent(
                      GuiEnums.ControlCommand.PROP_SET_RIGHT_TO_LEFT, getTargetControl(),
                      getIndex(), getValueBoolean());
            } catch (Exception e) {
              e.printStackTrace();
            }
            break;

          case CTRL_TYPE_TABLE:
            break;

          default:
            throw new AndroidException("in Property.onRighToLeft()");
        }
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  private void onNoopC() {
  }

  private void onNoopD() {
  }

  private void onNoopE() {
  }

  private void onNoopF() {
  }

  private void onStyle() {
    try {
      parseStyle();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void parseStyle() {
    try {
      String strlVal[] = getStyleTokens();
      for (String token : strlVal) {
        String tokens[] = token.split("=");
        if (tokens.length >= 2) {
          String key = tokens[0];
          String value = tokens[1];

          switch (GuiEnums.ControlProperty.parse(key)) {
            case ORIENTATION:
              onOrientation(value);
              break;
            case BORDERCOLOR:
              onBorderColor(value);
              break;
            case CORNERRADIUS:
              onCornerRadius(value);
              break;
            case BORDERWIDTH:
              onBorderWidth(value);
              break;
            case BORDERFOCUSCOLOR:
              onBorderFocusColor(value);
              break;
            case BORDERFOCUSWIDTH:
              onBorderFocusWidth(value);
              break;
            case PICKER:
              onPicker(value);
              break;
            case EDITDIALOG:
              onEditDialog(value);
              break;
            default:
              break;
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public String[] getStyleTokens() {
    String strVal = getValue();
    strVal = ClientEventHub.convertString(strVal);
    strVal = strVal.replace(" ", "");
    strVal = strVal.toLowerCase();
    return strVal.split(",");
  }

  private void onOrientation(String value) {
    try {
      if (parentType == 'F') {
        PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_ORIENTATION,
            parent, 0, value, 0);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void onTitleBarColor(String value) {
    try {
      GuiEnums.ResourceTableType tableType = GuiEnums.ResourceTableType.APPL_TBL;

      int integerVal = Integer.parseInt(value);
      if (integerVal != 0) {
        MgColor bgColor = ClientManager.getEnvironmentEntry(tableType)
            .getBackgroundColor(integerVal);
        PropertyDispatcher.dispatchEvent(
            GuiEnums.ControlCommand.PROP_SET_TITLE_BAR_COLOR_BACKGROUND,
            getTargetControl(), getIndex(), bgColor);

        MgColor fontColor = ClientManager.getEnvironmentEntry(tableType)
            .getForegroundColor(integerVal);
        PropertyDispatcher.dispatchEvent(
            GuiEnums.ControlCommand.PROP_SET_TITLE_BAR_COLOR_FOREGROUND,
            getTargetControl(), getIndex(), fontColor);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void onTitleColor(String value) {
    try {
      GuiEnums.ResourceTableType tableType = GuiEnums.ResourceTableType.APPL_TBL;

      int integerVal = Integer.parseInt(value);
      if (integerVal != 0) {
        MgColor bgColor = ClientManager.getEnvironmentEntry(tableType)
            .getBackgroundColor(integerVal);
        PropertyDispatcher.dispatchEvent(
            GuiEnums.ControlCommand.PROP_SET_TITLE_COLOR_BGCOLOR, getTargetControl(),
            getIndex(), bgColor);

        MgColor fontColor = ClientManager.getEnvironmentEntry(tableType)
            .getForegroundColor(integerVal);
        PropertyDispatcher.dispatchEvent(
            GuiEnums.ControlCommand.PROP_SET_TITLE_COLOR_FGCOLOR, getTargetControl(),
            getIndex(), fontColor);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void onSwipeRefresh(String value) {
    try {
      int val = Integer.parseInt(value);
      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SWIPE_REFRESH,
          getTargetControl(), getIndex(), val);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void onBorderColor(String value) {
    try {
      GuiEnums.ResourceTableType tableType = GuiEnums.ResourceTableType.APPL_TBL;

      int integerVal = Integer.parseInt(value);
      if (integerVal != 0) {
        MgColor borderColor = ClientManager.getEnvironmentEntry(tableType)
            .getForegroundColor(integerVal);
        PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_BORDER_COLOR,
            getTargetControl(), getIndex(), borderColor);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void onCornerRadius(String value) {
    try {
      int val = Integer.parseInt(value);
      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_CORNER_RADIUS,
          getTargetControl(), getIndex(), val);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void onBorderWidth(String value) {
    try {
      int val = Integer.parseInt(value);
      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_BORDER_WIDTH,
          getTargetControl(), getIndex(), val);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void onBorderFocusColor(String value) {
    try {
      GuiEnums.ResourceTableType tableType = GuiEnums.ResourceTableType.APPL_TBL;

      int integerVal = Integer.parseInt(value);
      if (integerVal != 0) {
        MgColor borderColor = ClientManager.getEnvironmentEntry(tableType)
            .getForegroundColor(integerVal);
        PropertyDispatcher.dispatchEvent(
            GuiEnums.ControlCommand.PROP_SET_BORDER_FOCUS_COLOR, getTargetControl(),
            getIndex(), borderColor);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void onBorderFocusWidth(String value) {
    try {
      int val = Integer.parseInt(value);
      PropertyDispatcher.dispatchEvent(
          GuiEnums.ControlCommand.PROP_SET_BORDER_FOCUS_WIDTH, getTargetControl(),
          getIndex(), val);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void onPicker(String value) {
    try {
      int val = Integer.parseInt(value);
      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_USE_PICKER,
          getTargetControl(), getIndex(), val);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void onEditDialog(String value) {
    try {
      int val = Integer.parseInt(value);
      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_USE_EDITDIALOG,
          getTargetControl(), getIndex(), val);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void onAccessibilityText(String value) {
    Object control = null;
    try {
      control = (ControlProperty) getTargetControl();
      String strVal = ClientEventHub.convertString(getValue());

      PropertyDispatcher.dispatchEvent(
          GuiEnums.ControlCommand.PROP_ACCESSIBILITY_TEXT, getTargetControl(),
          getIndex(), strVal, 0);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void onHint(String value) {
    Object control = null;
    try {
      control = (ControlProperty) getTargetControl();
      final String strVal = ClientEventHub.convertString(getValue());

      PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_HINT,
          getTargetControl(), getIndex(), strVal, 0);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void onHintColor() {
    try {
      final GuiEnums.ResourceTableType tableType = GuiEnums.ResourceTableType.APPL_TBL;
      final int index = getValueInt();

      if (index > 0 && index < ClientManager.getEnvironmentEntry(tableType)
          .getColorCount()) {
        final MgColor color = ClientManager.getEnvironmentEntry(tableType)
            .getForegroundColor(index);
        PropertyDispatcher.dispatchEvent(
            GuiEnums.ControlCommand.PROP_SET_HINT_COLOR, getTargetControl(),
            getIndex(), color);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void onKeyboard(String value) {
    PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_KEYBOARD,
        getTargetControl(), getIndex(), value);
  }

  private void onReturnKey(String value) {
    PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_RETURN_KEY,
        getTargetControl(), getIndex(), value);
  }

  private void onKeyboardSuggestions(String value) {
    PropertyDispatcher
        .dispatchEvent(GuiEnums.ControlCommand.PROP_SET_KEYBOARD_ALLOW_SUGGESTIONS,
            getTargetControl(), getIndex(), value);
  }

  private String toYesNo(int val) {
    String res = "";
    switch (val) {
      case 0:
        res = "N";
        break;
      case 1:
        res = "Y";
        break;
      default:
        break;
    }
    return res;
  }

  private int toFlag(DefaultYesNo val) {
    int flag = 0;
    switch (val) {
      case YES:
        flag = 1;
        break;
      default:
        break;
    }
    return flag;
  }

  // rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
