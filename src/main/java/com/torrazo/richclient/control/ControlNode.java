package com.torrazo.richclient.control;

import android.util.SparseArray;

import com.torrazo.richclient.ClientController;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.argument.BoundaryRef;
import com.torrazo.richclient.argument.BoundaryTable;
import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.data.ControlEnums;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;
import com.torrazo.support.FieldTypes;
import com.torrazo.support.LabelKeys;
import com.torrazo.support.MagicConstants;
import com.torrazo.support.MiscUtils;
import com.torrazo.support.XmlLoader;
import com.torrazo.unipaas.PropertyDispatcher;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.KeyboardItem;
import com.torrazo.unipaas.management.gui.BaseForm;
import com.torrazo.unipaas.management.gui.ControlProperty;
import com.torrazo.unipaas.management.gui.GuiContext;
import com.torrazo.unipaas.management.gui.MgMenu;
import com.torrazo.unipaas.management.gui.MenuItem2;
import com.torrazo.unipaas.management.gui.ValidationDetails;

import java.util.ArrayList;

public class ControlNode extends ControlProperty implements GuiContext, Comparable {

   private Task task;
   private ArrayList<BoundaryRef> ranges;
   
   private ControlNode foreNode;
   private ControlNode backNode;
   public ArgumentList layout;
   
   private String subformTask; // The name of the subform task of this control, if any
   private Task subformData; // Current subform task instance.
   private String hintText;
   
   
   private boolean subformShown;
   private boolean modified;
   private boolean dirty2;
   private boolean hidden;
   private boolean leaf;
   
   boolean pinned;

   @Override
   protected MagicConstants.ItemLimit getItemLimit() {
      return MagicConstants.ItemLimit.UnlimitedItems;
   }
   
   /**
    * Used to sort controls.
    */
   @Override
   public int compareTo(Object other)
   {
      return compareOrder((ControlNode)other);
   }

   
   public Iterable<BoundaryRef> readControlTag(){
      return ranges;
   }
   
   protected ControlNode() {
   }

   public ControlNode(GuiEnums.ControlType type, Task backgroundTask, int controlId) {
      super(type, backgroundTask.getRunContext(), controlId);
   }

   @Override
   public void fillData(BaseForm logicContainer, int ___id) {
      super.fillData(logicContainer, ___id);
      // The layout is rebuilt from property 126 on every fillData. It becomes null when that
      // property or its value is absent.
      setLayout(buildLayout());
   }

   /**
    * @param attrName
    *            &nbsp;&nbsp;&nbsp;&nbsp;Name of the attribute grabbed from the
    *            tag.
    * @param attrValue
    *            &nbsp;&nbsp;&nbsp;&nbsp;Value of the attribute located at the
    *            specified attribute name.
    */
   @Override
   protected boolean applyAttribute(String attrName, String attrValue) {
      boolean processed = super.applyAttribute(attrName, attrValue);
      
      if (processed == false) {
         // Reached only for attributes the superclass did not consume.
         if (attrName.equals("subform_task")) {
            subformTask = attrValue;
         
         } else if (attrName.equals("refreshon")) {
            // The refreshon value is stored trimmed as hint text, which buildLayout then uses as
            // the layout name.
            setOrigText(attrValue.trim());

         } else {
            processed = false;
         }
      }

      return processed;
   }

   @Override
   protected boolean handleTag(String tagName) {
      if (tagName.equals("ranges")){
         return loadRanges();
      }
      return super.handleTag(tagName);
   }

   private boolean loadRanges(){
      // Parses the text currently held in the client's text buffer. Each ranges tag replaces the
      // previous list.
      String val = ClientManager.getInstance().getTextBuffer().getText();
      final BoundaryTable table = new BoundaryTable();   
      XmlLoader.parseXml(val, table);
      ranges = new ArrayList<BoundaryRef>((ArrayList) table.getBoundaries());
      return true;
   }
   
   
   /**
    * @return Code at prop #59.
    */
   public char getFieldSlot() {
      Property prop = findItem(59);
      String code = prop.getValue();
      // A null value yields 'B'. A non-null value must hold at least one character, since
      // charAt(0) throws on an empty string.
      return (code != null ? code.charAt(0) : 'B');
   }
   
   public String getRowKey() {
      String rowKey = null;
      if (properties != null) {
         Property prop = properties.findById(54);
         if (prop != null) {
            rowKey = prop.getValue();
         }
      }
      return rowKey;
   }
   
   private ArgumentList buildLayout() {
      ArgumentList layout = null;
      if (properties != null) {
         Property layoutProp = properties.findById(126);
         if (layoutProp != null) {
            String layoutValue = layoutProp.getValue();
            if (layoutValue != null) {
               layout = new ArgumentList();
               Task taskCtx = (Task)getRunContext().getTaskContext();
               layout.parseArguments(layoutValue, taskCtx);
               
               // use the hint text as the layout's name, if there is one
               String hintText = getHintText();
               if (hintText != null) {
                  layout.setName(hintText);
               }
            }
         }
      }
      
      return layout;
  }

   public void setForeNode(ControlNode node) {
      foreNode = node;
   }

   public void setBackNode(ControlNode node) {
      backNode = node;
   }

   public boolean isDescendantOf(ControlNode node) {
      if (node != null) {
         // Check whether the parent is there, and if so, whether it's the
         // given one -- if not, drill up further.
         Object parent = getParentOrSelf();
         // Recursion ends at a parent that is not a ControlNode, or when getParentOrSelf returns
         // this control itself.
         if (parent instanceof ControlNode && parent != this) {
            return (parent == node ? true : ((ControlNode)parent).isDescendantOf(node));
         }
      }
      return false;
   }

   public boolean isWithin(FormControl ancestor) {
      boolean reached = false;
      FormControl searchForm = (FormControl)getRunContext();
      
      MiscUtils.assertTrue(ancestor != null);
      
      while (reached == false && searchForm != null) {
         if (ancestor == searchForm) {
            reached = true;
         } else {
            // Find out parent form.
            Task searchTask = (Task)searchForm.getTaskContext();
            // At the root task the walk stops, and the result is false unless the root form was
            // the ancestor.
            if (searchTask.getParentTask() == null) {
               // No further parents to check.
               break;
            }
            searchForm = (FormControl)searchTask.getParentTask().getRunContext();
         }
      }
      
      return reached;
   }

   /**
    * Codes 1, 2 and 3 are the values stored in property 317. As normalText reads them, 1 admits
    * entry from either direction, 2 only when moving forward and 3 only when moving backward.
    */
   private static enum Direction{
      BOTH(1),
      FOREWORD(2),
      BACKWARD(3);
      
      Direction(int value) {
         this.value = value;
         // Each constant registers itself while it is being constructed. Enum constants are built
         // before the enum's own static field initializers run, so byValue is created lazily here.
         // An initializer such as "= new SparseArray" would run after the constants and discard
         // their entries.
         getDataType().put(value, this);
      }

      private static SparseArray<Direction> byValue;

      private static SparseArray<Direction> getDataType() {
         if (byValue == null) {
            synchronized (Direction.class) {
               if (byValue == null) {
                  byValue = new SparseArray<Direction>();
               }
            }
         }
         return byValue;
      }
      private int value;
      public int getControlType() {
         return value;
      }
   }
   
   /**
    * Checks if such a change of focus is allowed.
    * 
    * @return true if valid change of focus.
    */
   public boolean normalText() {
      boolean allowed = false;
         
      // The move counts as forward unless the previously focused control comes later in form
      // order.
      ControlEnums.Direction edgeBreached = ControlEnums.Direction.FORE;
      // Property 317 is dereferenced without a null check, so this control must carry it. The same
      // holds for every ancestor read below.
      int templateExtremity = findItem(317).getValueInt();
      
      ControlNode lastFocused = ClientController.getFocusedControl();
      FormControl thisForm = (FormControl) getRunContext();
      if (lastFocused != null) {
         if (getManager() == lastFocused.getManager()) {
            int lastFocebNdx = thisForm.indexOfControl(lastFocused);
            int thisNodeNdx = thisForm.indexOfControl(this);

            // Within the same task, context char 'N' never sets BACK and 'B' resets it below, so
            // with either of them the move always counts as forward.
            if (lastFocebNdx > thisNodeNdx && getManager().getContextChar() != 'N') {
               edgeBreached = ControlEnums.Direction.BACK;
            }
            if (edgeBreached == ControlEnums.Direction.BACK && getManager().getContextChar() == 'B') {
               edgeBreached = ControlEnums.Direction.FORE;
            }
         } else if (isSeparate(lastFocused)) {
            // An index of -1 means the last-focused control is not in this form. Order is then
            // compared inside that control's own form, and a placement control is added to the
            // ancestors below.
            int lastFocebNdx = thisForm.indexOfControl(lastFocused);
            if (lastFocebNdx > -1) {
               if (lastFocebNdx > thisForm.indexOfControl(this)) {
                  edgeBreached = ControlEnums.Direction.BACK;
               }
            } else {
               // The last-focused control is not in this form -- compare in its own form.
               if (((FormControl)lastFocused.getRunContext()).indexOfControl(lastFocused) > ((FormControl)lastFocused.getRunContext())
                     .indexOfControl(this)) {
                  edgeBreached = ControlEnums.Direction.BACK;
               }
            }
            // Only the last-focused control's task is consulted here, not this control's task.
            if (edgeBreached == ControlEnums.Direction.BACK && lastFocused.getManager().getContextChar() == 'N') {
               edgeBreached = ControlEnums.Direction.FORE;
            }
            
            ArrayList<ControlProperty> ancestors = new ArrayList<ControlProperty>();
            ClientManager.getInstance().getExecutor().collectAncestors(ancestors, lastFocused, this);
            
            if (lastFocebNdx == -1) {
               // Also check the placement control of the relevant form.
               if (thisForm.hasPlacementControl()) {
                  ancestors.add((ControlNode) thisForm.getPlacementControl());
               } else {
                  FormControl lastFocusedForm = (FormControl) lastFocused.getRunContext();
                  if (lastFocusedForm.getPlacementControl() != null) {
                     ancestors.add((ControlNode) lastFocusedForm.getPlacementControl());
                  }
               }
            }

            // now check according to levels.
            boolean allowedEnough = true;
            // An ancestor with code 1 always passes; code 2 passes only forward and code 3 only
            // backward. Any other code, including 0, fails, and the first failure makes the whole
            // move disallowed whatever this control's own code says.
            int levelLimitation = Direction.BOTH.getControlType();
            for (int i = 0; i < ancestors.size(); i++) {
               // Check with ancestor.
               ControlNode ancestor = (ControlNode) ancestors.get(i);
               int currentAncestorLevel = ancestor.findItem(317).getValueInt();
               if ((currentAncestorLevel != levelLimitation)
                     && !(edgeBreached == ControlEnums.Direction.FORE && currentAncestorLevel == Direction.FOREWORD.getControlType())
                     && !(edgeBreached == ControlEnums.Direction.BACK && currentAncestorLevel == Direction.BACKWARD.getControlType())) {
                  allowedEnough = false;
                  break;
               }
            }

            if (allowedEnough == false) {
               return false;
            }
         }
      }

      // This control's own 317 code decides last, and a code outside 1..3 never allows entry. For
      // example, with code 2 and the previous control later in the same form (BACK), the result is
      // false.
      if (templateExtremity == Direction.BOTH.getControlType() || (edgeBreached == ControlEnums.Direction.FORE && templateExtremity == Direction.FOREWORD.getControlType())
            || (edgeBreached == ControlEnums.Direction.BACK && templateExtremity == Direction.BACKWARD.getControlType())) {
          allowed = true;
      }
      
      return allowed;
   }

   protected void findCutPoint() {
      boolean fieldFound = false;
      
      // The loop stops at the first property that needs a refresh, so refreshAll runs at most once
      // per call.
      int max = (properties == null ? 0 : properties.size());
      for (int i = 0; i < max && fieldFound == false; i++) {
         Property prop = properties.getPropAt(i);
         switch (prop.getId()){
         // Property 43 counts without an expression when the bound field belongs to a task other
         // than this control's manager. Otherwise it falls through and, like the listed ids,
         // counts only when it has an expression.
         case 43:
            if (!prop.hasExpression() && dataField != null && dataField.getTask() != getManager()) {
               fieldFound = true;
               break;
            }
            // falls through
         case 21:
         case 22:
         case 23:
         case 24:
         case 51:
         case 61:
         case 62:
         case 82:
         case 98:
         case 473:
         case 474:
         case 480:
            if (prop.hasExpression()) {
               fieldFound = true;
            }
            break;
         default:
            break;
         }
         
         if (fieldFound == true) {
            refreshAll();
         }
      }
   }


   /**
    * @return The fore node of this control.
    */
   public ControlNode applyDefaults() {
      return foreNode;
   }

   public ControlNode ensureTreeImages() {
      if (getDataField() != null) {
         return (ControlNode)getDataField().getCurrentRecord();
      }
      return this;
   }
   
   /**
    * @return The back node of this control.
    */
   public ControlNode hasTreeNode() {
      return backNode;
   }
   /**
    * @return result of tryMoveTo(false, true).
    */
   public boolean applyRowPlacement() {
      return tryMoveTo(false, true);
   }

   protected boolean tryMoveTo(boolean flushStatus, boolean checkParking) {
      boolean moved = false;
      // A modified control skips the direction check in normalText entirely.
      if (canMoveTo(true, flushStatus, checkParking) && (modified || normalText())) {
         ClientManager.getInstance().getExecutor().execute(this, 1005);
         moved = true;
      }
      return moved;
   }

   @Override
   public boolean canEdit(boolean flushStatus) {
      return canMoveTo(true, flushStatus, true);
   }

   public boolean canMoveTo(boolean keyboardStatus, boolean flushStatus, boolean checkParking) {
      boolean canMove = canEditWith(keyboardStatus, flushStatus);
      // The placement control takes precedence over the footer control as the start of the chain.
      if (canMove && (getRunContext().hasPlacementControl() || getRunContext().getFooterControl() != null)) {
         ControlProperty container;
         if (getRunContext().hasPlacementControl()) {
            container = getRunContext().getPlacementControl();
         } else {
            container = getRunContext().getFooterControl();
         }
         ControlNode lastFocused = ClientController.getFocusedControl();
         // This overwrites the canEditWith result, but is only reached when that result was
         // already true.
         canMove = isEnabledInChain(container);
         // Parkability (property 269) is checked only when flushing, when parking is to be
         // checked, and when focus currently sits in a control of another task.
         if (flushStatus && canMove && checkParking && lastFocused != null && getManager() != lastFocused.getManager()) {
            canMove = isParkableInChain(container);
         }
      }
      return canMove;
   }
   
   /**
    * @return Name of the subform task.
    */
   public String applyRowHeight() {
      return subformTask;
   }
   
   /**
    * Resolves the subform task by its name.
    */
   public void applyColumnWidth() {
      if (isSubform() == true) {
         subformData = (Task) MGDataRegistry.getInstance().findTaskByName(subformTask);
      }
   }

   // Checks property 315 on the control and up through the placement controls of its forms.
   private boolean isEnabledInChain(ControlProperty control) {
      // A missing flag counts as enabled. The walk climbs through each enclosing form's placement
      // control until one is disabled or a form has no placement control.
      boolean enabled = control.getFlagOrDefault(315, true);
      if (enabled) {
         BaseForm form = control.getRunContext();
         if (form != null && form.hasPlacementControl()) {
            enabled = isEnabledInChain(form.getPlacementControl());
         }
      }
      return enabled;
   }

   // Checks property 269 on the control and up through the placement controls of its forms.
   private boolean isParkableInChain(ControlProperty control) {
      boolean parkable = control.getFlagOrDefault(269, true);
      if (parkable) {
         BaseForm form = control.getRunContext();
         if (form != null && form.hasPlacementControl()) {
            parkable = isParkableInChain(form.getPlacementControl());
         }
      }
      return parkable;
   }

   public ControlNode getNextNode() {
      return (ControlNode)parentTable;
   }

   public void refreshOrRedraw() {
      // Bound to a field -- refresh it. Otherwise redraw the value.
      if (dataField != null) {
         ((Field)dataField).refreshField();
      } else {
         clearValue();
         setDisplay(getText(), Boolean.valueOf(dirty), false);
      }
   }
   
   public void setTask(Task task) {
      this.task = task;
   }

   public Task getTask() {
      return task != null ? task : (Task) getManager(); // the task of the control's form unless set
   }

   public void findField(String subTaskName) {
      subformTask = subTaskName;
   }

   public boolean isOpen() {
      return organized;
   }

   public ArgumentList getLayout() {
      return layout;
   }

   public void setLayout(ArgumentList layout) {
      this.layout = layout;
   }

   public String getHintText() {
      return hintText;
   }

   private void setOrigText(String origText) {
      hintText = origText;
   }

   /**
    * Test if the control has some children
    * 
    * @return if the control has some children
    */
   public boolean hasChildren() {
      return siblings != null && siblings.size() > 0;
   }

   /**
    * Searches for the first child control displayed after this one.
    * 
    * @return the found control, or null.
    */
   public ControlNode findPreviousChild() {
      ControlNode node = null;
      int here = getRunContext().indexOfControl(this);
      // siblings must be non-null here (hasChildren checks this). The first match in siblings
      // order is returned, so the result follows that order, not the smallest form index.
      for (int i = 0; i < siblings.size() && node == null; i++) {
         ControlNode checkedNode = (ControlNode) siblings.get(i);
         if (getRunContext().indexOfControl(checkedNode) > here) {
            node = checkedNode;
         }
      }
      return node;
   }

   /**
    * Searches for the last child control displayed before this one.
    * 
    * @return the found control, or null.
    */
   public ControlNode findNextChild()
   {
      ControlNode node = null;
      int here = getRunContext().indexOfControl(this);
      // Scans from the end and returns the last sibling, in siblings order, whose form index is
      // lower than this control's.
      for (int i = siblings.size() - 1; i >= 0 && node == null; i--) {
         ControlNode checkedNode = (ControlNode) siblings.get(i);
         if (getRunContext().indexOfControl(checkedNode) < here) {
            node = checkedNode;
         }
      }
      return node;
   }

   /**
    * Finds the enabled menu-item of the context menu for the given key.
    * 
    * @param keyboardOptions
    */
   public MenuItem2 findMenuItem(KeyboardItem keyboardOptions) {
      MenuItem2 menuItem = null;

      // The first enabled item for the key, in menu order, wins. The result is null when there is
      // no menu or no item is enabled.
      MgMenu pageMenu = buildContextMenu(false);

      if (pageMenu != null) {
          ArrayList<MenuItem2> menuItems = pageMenu.getItemsByKey(keyboardOptions);

         // Go through the menu-items with the given key and find the one
         // which is enabled.
         if (menuItems != null && menuItems.size() > 0) {
            for (int i = 0; i < menuItems.size(); i++) {
               MenuItem2 itemTemp = menuItems.get(i);
               if (itemTemp.isEnabled()) {
                  menuItem = itemTemp;
                  break;
               }
            }
         }
      }

      return menuItem;
   }

   public void activate() {
      clearValue();
      refreshAll();
      com.torrazo.unipaas.ClientManager.setControlValues(this, 0, -1, -1);
   }

   /**
    * Changes state of a control that can be focused
    * @param focus  - true - activate 
    *                 false - deactivate
    */
   public void setFocusState(boolean focus) {
      // Only text and rich-edit controls carry focus state. For rich edit, the insert flag also
      // follows focus.
      if (!(isText() || isRichEdit()))
         return;

      Task origContext = (Task)getManager();
      origContext.setFlag(2048, focus);
      origContext.getStateManager().setFocusFlag(focus);

      if (isRichEdit()) {
         origContext.getStateManager().setInsertFlag(focus);
      }
      
      if (isProp71Set()) {
         origContext.getStateManager().setUpdateFlag(focus);

         // State 61 is set only when focus is gained; losing focus leaves its last value in place.
         if (focus) {
            boolean isCanDoUpdate = findItem(74).getValueBoolean() || isRichEdit();
            origContext.getStateManager().setState(61, isCanDoUpdate);
         }
      }
      
      // State 35 holds only while the control is focused and editable.
      origContext.getStateManager().setState(35, focus && isEditableNoChange());
   }
   
   /**
    * Applies the modify state of a control.
    * @param isModify
    */
   public void applyModeState(boolean isModify) {
      // Only data controls change the modify state.
      if (!isDataCtrl())
         return;

      Task origContext = (Task)getManager();
      origContext.setFlag(8192, isModify);
      origContext.getStateManager().setState(413, isModify);
      origContext.getStateManager().setFocusFlag(isModify);
      origContext.getStateManager().setState(35, isModify && isEditableNoChange());
   }
   
   public boolean isLeaf() {
      return leaf;
   }

   public void setLeaf(boolean leaf) {
      this.leaf = leaf;
   }

   /**
    * @param index
    * @return value of the node id field at the level start of the index, or null if not found.
    */
   public String linkParent(int index) {
      int nodeControlStart = ((FormControl)getRunContext()).findLevelStart(index);
      // NOT_FOUND gives null here, whereas loadItems and checkItem return true for it.
      if (nodeControlStart == GuiEnums.SearchStatus.NOT_FOUND.getValue())
         return null;
      
      return ((Field)nodeIdField).getRecordText(nodeControlStart);
    }
   
   /**
    * @param piIndex
    * @return value of the parent node id field at the level start of the index, or null if not found.
    */
   public String clearItems(int piIndex) {
      int parentLevelStart = ((FormControl)getRunContext()).findLevelStart(piIndex);
      if (parentLevelStart == GuiEnums.SearchStatus.NOT_FOUND.getValue())
         return null;
      return ((Field)parentNodeIdField).getRecordText(parentLevelStart);
   }
   
   /**
    * Checks whether this control shares task-instance with given other.
    * 
    * @param other
    *           The other node to check against.
    * @return true if they share, false if they don't.
    */
   public boolean sharesTask(ControlNode other) {
      boolean areRelated = false;
      
      if (other != null) {
         // Controls relate only when both forms have a placement control or both have a footer
         // control. A placement form and a footer-only form never share, even with the same task.
         if (getRunContext().hasPlacementControl() && other.getRunContext().hasPlacementControl()) {
            areRelated = (getManager() == other.getManager());
         } else if (getRunContext().getFooterControl() != null && other.getRunContext().getFooterControl() != null) {
            areRelated = (getManager() == other.getManager());
         }
      }
      return areRelated;
   }

   /**
    * Checks separation of the two controls.
    * 
    * @param other
    *           The other node to check against.
    * @return true if either form has a placement or footer control and they
    *         don't share a task, false otherwise.
    */
   public boolean isSeparate(ControlNode other) {
      boolean useProxy = (getRunContext().hasPlacementControl() || other.getRunContext().hasPlacementControl());
      boolean useRoot = (getRunContext().getFooterControl() != null || other.getRunContext().getFooterControl() != null);
      if (useProxy || useRoot) {
         // So one form with a placement control and the other with only a footer control counts as
         // separate.
         return !sharesTask(other);
      } else {
         return false;
      }
   }

   /**
    * Checks and answers whether the node is hidden. 
    * @return true if it is.
    */
   public boolean isHidden() {
      return hidden;
   }

   public void setHidden(boolean isHidden) {
      this.hidden = isHidden;
   }

   /**
    * @return True if prop #58 exists and has a value.
    */
   public boolean hasExpression() {
      Property codeProp = findItem(58);
      return (codeProp != null && codeProp.getValue() != null);
   }
   
   public boolean isReadOnly() {
      // Pinned controls are always read-only. Bound controls are read-only when their field is
      // triggered, or when property 58 has a value and the slot code from property 59 is not 'P'.
      // An unbound, unpinned control is never read-only here.
      return  (pinned || (getDataField() != null && (((Field)getDataField()).isTriggered()
                  || (hasExpression() && getFieldSlot() != 'P'))));
   }


   /**
    * Retrieves the neighbor control in the given direction.
    * 
    * @param direction
    *           FORE for the fore node, BACK for the back node.
    * @return The control in the appropriate direction.
    */
   public ControlNode getNeighbor(ControlEnums.Direction direction) {
      ControlNode node = null;

      if (direction == ControlEnums.Direction.FORE) {
         node = foreNode;
      } else if (direction == ControlEnums.Direction.BACK) {
         node = backNode;
      }
      return node;
   }

   public void setAlignment(GuiEnums.HorizontalAlignment alignment) {
      if (isRichEdit()) {
         PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.SET_ALIGNMENT, this, 0, alignment);
      }
   }

   public void applyBullet() {
      if (isRichEdit()) {
         PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.BULLET, this);
      }
   }

   public void indentText() {
      if (isRichEdit()) {
         PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.INDENT, this);
      }
   }

   public void unindentText() {
      if (isRichEdit()) {
         PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.UNINDENT, this);
      }
   }

   public void changeColor() {
      if (isRichEdit()) {
         PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.CHANGE_COLOR, this);
         // Colour and font changes flush queued events at once, while alignment, bullet and indent
         // commands stay queued.
         PropertyDispatcher.flushEvents();
      }
   }

   public void changeFont() {
      if (isRichEdit()) {
         PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.CHANGE_FONT, this);
         PropertyDispatcher.flushEvents();
      }
   }
   
   @Override
   protected void applyToSubformChildren(int attribute, GuiEnums.ControlCommand command, boolean value) {

      MiscUtils.assertTrue(isSubform());

      Task runtimeContext = (Task)getRunContext().getTaskContext();
      // Nothing is relayed while the task of this control's form is inactive.
      if (!runtimeContext.isActive()) {
         return;
      }

      GuiEnums.SubformType formType = GuiEnums.SubformType.fromValue(findItem(156)
            .getValueInt());
      
      // A subform that has a type but no task name is started through event 545 the first time it
      // becomes visible. subformShown prevents a later visibility change from starting it again.
      if (subformTask == null && formType != GuiEnums.SubformType.CTRL_SUBFORM_NONE) {
         if (command == GuiEnums.ControlCommand.PROP_SET_VISIBLE && value == true && newUpdate() == false) {
            setSubformShown(true);
            ClientManager.getInstance().getExecutor().execute(this, 545);
         }
      } else if (subformData != null && subformData.isOpened()) {
         setSubformShown(true);
         if (command == GuiEnums.ControlCommand.PROP_SET_VISIBLE && value == true && isUpdatable()) {
            // This should occur only once, therefore -- we'll reset the flag.
            setUpdatable(false);
            ((Task)getManager()).refreshSubTask(subformData, true);
         }

         // Relay the command to the controls of the subform.
         BaseForm subformDisplay = subformData.getRunContext();
         for (int i = 0; i < subformDisplay.getControlCount(); i++) {
            ControlProperty node = subformDisplay.getControl(i);
            if (node.isPending() == true) {
               continue;
            }

            // A child gets the command value only if its own flag (default true) also holds and
            // isActionAllowed agrees. Pending children are skipped entirely.
            boolean newValue = node.getFlagOrDefault(attribute, true) & value;
            if (newValue == true) {
               newValue = node.isActionAllowed(attribute);
            }
            
            // The display event is sent only while the subform is still opened, but the command is
            // passed on to the child's own children either way.
            if (subformData.isOpened()) {
               PropertyDispatcher.dispatchEvent(command, node, node.getCurrentRow(false), newValue);
            }
            node.applyToChildren(attribute, command, newValue);
         }
      }
   }
   
   @Override
   public void prepare() {
      applyColumnWidth();
   }
   
   /**
    * Checks whether this control can be updated using the given keyboard and
    * flush statuses.
    * @param keyboardStatus Desired keyboard status.
    * @param flushStatus Desired display flush status.
    * @return true if it can.
    */
   @Override
   public boolean canEditWith(boolean keyboardStatus, boolean flushStatus) {
      boolean canEdit = isFocusable();
      if (canEdit) {
         // The flags are read for their evaluation only; the results are not used.
         if (flushStatus) {
             getFlagOrDefault(269, true);
         }
         getFlagOrDefault(62, true);
         getFlagOrDefault(315, true);
         getFlagOrDefault(61, true);

         canEdit = super.canEditWith(keyboardStatus, flushStatus);
      }

      return canEdit;
   }

   /**
    * @param pi
    * @return true if not found, else whether the parent node id field has a value at the level start.
    */
   public boolean loadItems(int pi) {
      int parentLevelStart = ((FormControl)getRunContext()).findLevelStart(pi);
      if (parentLevelStart == GuiEnums.SearchStatus.NOT_FOUND.getValue())
         return true;
      return ((Field)parentNodeIdField).isValueSetAt(parentLevelStart);
    }

   /**
    * @return true if not found, else whether the node id field has a value at the level start.
    */
   public boolean checkItem(int index) {
      
      int nodeControlStart = ((FormControl)getRunContext()).findLevelStart(index);
      if (nodeControlStart == GuiEnums.SearchStatus.NOT_FOUND.getValue())
         return true;      
      return ((Field)nodeIdField).isValueSetAt(nodeControlStart);
    }
  
   /**
    * @param file
    * @return node id value of the given record, empty for a negative index.
    */
   public String hasFlag(int file) {

      // A negative record index gives an empty string without reading the table.
      if (file < 0)
         return "";

      return getManager().getTableInfo().getFieldTab(file).getValue(nodeIdField.getFieldIndex(), false);
   }
   
   /**
    * @param index
    * @return parent node id value of the given record, empty for a negative index.
    */
   public String setParentIndex(int index) {
      
      if (index < 0)
         return "";
      
      return getManager().getTableInfo().getFieldTab(index).getValue(parentNodeIdField.getFieldIndex(), false);
   }
   
   /**
    * Applies the given text.
    * @param originalText The text to apply. 
    * @param newValue whether to commit the validated value
    * @return false if the text was not accepted
    */
   public boolean applyText(String originalText, boolean newValue) {
      markChanged(originalText);

      if (isPending())
      {
         String pendingInput = isRichEdit() ? getPendingText() : getText();
         ValidationDetails res = null;
         try {
            // A NullPointerException from createUpdate is rethrown when the control has a format.
            // Without a format, the text is treated as accepted and true is returned without
            // validation.
            res = createUpdate(pendingInput, originalText);
         } catch (NullPointerException e) {
            e.printStackTrace();
            if (getFormat() != null) {
               throw e;
            }
            return true;
         }
         
         res.copy();
         
         if (res.isValid()) {
            setPending(false);
            return false;
         }
         else {
            setOrganized(true);
            getManager().onLayoutChanged(false);
            
            if (newValue) {
               // For a numeric field with non-blank input, the validated text is replaced by the
               // text as typed before committing.
               if (dataField != null && dataField.getType() == FieldTypes.FieldType.NUMERIC && originalText.trim().length() > 0)
                  res.setText(originalText);
               commitEdit(res);
            }
         }
      } else if (getFlagOrDefault(52, false)) {
          if (hasListSelection() && isText()) {
               com.torrazo.unipaas.ClientManager.showDialogByName(getManager(), LabelKeys.MODIFY_NOT_ALLOWED, false);
            return false;
         }
      }
      return true;
   }
   
   /**
    * Commits the received ValidationDetails object: assigns the value to the
    * bound field and sets the displayed text. Nothing is done if the data is
    * read-only.
    * 
    * @param vd
    *           Result of a validation performed on current text value.
    */
   private void commitEdit(ValidationDetails vd) {
      if (!isReadOnlyFlag()) {
         String checkedValue;
         boolean isDirty = vd.isModified();

         String normalText = vd.getText();

         // A modified value on a nullable field is stored as the field's null value, or as its raw
         // value for BLOB_VECTOR fields. The display keeps the validated text instead.
         if (isDirty && dataField != null && dataField.isNullAllowed()) {
            if (dataField.getType() == FieldTypes.FieldType.BLOB_VECTOR) {
               checkedValue = dataField.getRawValue();
            } else {
               checkedValue = dataField.getNullValue();
            }
         } else {
            checkedValue = toDisplayText(normalText);
         }

         if (checkedValue != null) {
            // An unchanged, unmarked value with the same dirty state leaves the field untouched.
            // normalText must be non-null whenever a field is bound.
            if (dataField != null
                  && (!normalText.equals(getText()) || isMarked() || dirty != isDirty)) {
               ((Field)dataField).setValue(checkedValue, isDirty, true, true, false);
               // With auto-update, the display shows the field's text as it reads after setValue,
               // not the converted input.
               if (isAutoUpdate()) {
                  checkedValue = ((Field)dataField).getValueText(false);
               }
            }

            setDisplay(dataField != null && isDirty && dataField.isNullAllowed() ? normalText : checkedValue, Boolean.valueOf(isDirty), false);
            dirty = isDirty;
            setMarked(false);
         }
      }
   }

   
   @Override
   protected void updateItemsStyle(int value, boolean setIt) {
      super.updateItemsStyle(value, setIt);
      Task parentTask = ClientManager.getInstance().getTask(((Task)getManager()).getTaskQueueId());
      // Focus is sent only when this control is the root panel of the task found by its task's
      // queue id.
      if (parentTask != null && this == parentTask.getRootPanel()) {
         PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.SET_FOCUS, this);
      }
   }
   
   @Override
   public BaseForm getEnclosingControl() {
      return (subformData != null) ? subformData.getRunContext() : null;
   }
   
   public Task getSubformData() {
      return subformData;
   }

   /** forgets the task shown in the subform, it is resolved again by name when needed */
   public void resetSubformTask() {
      subformData = null;
   }

   /*
    * Returns 0 for the same control or different pages, -1 if node2 is reached
    * from node1 through the fore nodes, 1 otherwise.
    */
   public static int compareNesting(ControlNode node1, ControlNode node2) {
      int order = 0;
      if (node1 != node2 && node1.getOwnerPage() == node2.getOwnerPage()) {         
         order = 1;
         // Only node1's fore links are followed. If those links form a cycle that does not pass
         // through node2, this loop never ends.
         while (node1 != null) {
            if (node1 == node2) {
               order = -1;
               break;
            }

            node1 = node1.applyDefaults();
         }
      }
      return order;
   }
   
   @Override
    public boolean keepsHidden() {
      // True only when the subform type is NONE and no subform task name is set.
      return GuiEnums.SubformType.fromValue(findItem(156).getValueInt() ) == GuiEnums.SubformType.CTRL_SUBFORM_NONE && applyRowHeight() == null;
   }


    /**
    * Compare current control to the one supplied, to identify in what order
    * they're organized at the display.
    * 
    * @param other
    * @return 0 if neither has a row property or both share row property and
    *         display row, 1 if this one is "after" the other, -1 otherwise.
    */
   public int compareOrder(ControlNode other){
      // -1 is also the result when reading either row value throws.
      int compareResult = -1;
      Property otherRow = other.properties.findById(314);
      Property thisRow = properties.findById(314);

      // A control without property 314 sorts before one that has it. For example, rows 2 and 2
      // with display rows 5 and 3 give 1, and rows 1 and 2 give -1.
      if (thisRow == null && otherRow == null) {
         compareResult = 0;
      } else if (thisRow == null || otherRow == null) {
         // Only this one has the row property.
         if (thisRow != null) {
            compareResult = 1;
         }
      } else {
         try {
            int thisRowInt = thisRow.getValueInt();
            int otherRowInt  = otherRow.getValueInt();
            // Compare by row property.
            if (thisRowInt > otherRowInt) {
               compareResult = 1;
            } else if (thisRowInt >= otherRowInt && getDisplayRow() > other.getDisplayRow()) {
               // Same row property -> compare by order of appearance in the
               // display.
               compareResult = 1;
            } else if (thisRowInt == otherRowInt && getDisplayRow() == other.getDisplayRow()) {
               compareResult = 0;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      
      return compareResult;
   }

   public void setPinned(boolean pinned) {
      this.pinned = pinned;
   }

   public boolean newUpdate() {
      return subformShown;
   }

private void setSubformShown(boolean hasNewUpdate) {
      this.subformShown = hasNewUpdate;
   }

public boolean openUrl() {
      return modified;
   }

public void setModified(boolean modified) {
      this.modified = modified;
   }

public boolean sendText() {
      return dirty2;
   }

public void setDirty(boolean dirty) {
      this.dirty2 = dirty;
   }

}
