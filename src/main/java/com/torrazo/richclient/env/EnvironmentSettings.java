package com.torrazo.richclient.env;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.ClientBootstrap;
import com.torrazo.richclient.ClientBootstrap.BootMode;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.ServerConnection.TaskMode;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.InputForceWriteCommand;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.files.MirrorParamMap;
import com.torrazo.richclient.files.ParamActions.ParamAction;
import com.torrazo.richclient.files.Resolver;
import com.torrazo.unipaas.management.gui.FieldFormatter;

public class EnvironmentSettings {

  /**
   * parameter map of the environment variables and logical names
   */
  public static class EnvironmentProvider extends MirrorParamMap<EnvironmentValue> {
    @Override
    protected EnvironmentValue newValue() {
      // Subclasses change the entry type by overriding newValueEntry.
      return newValueEntry();
    }

    public EnvironmentProvider() {
      super();
      rootTag = "environment";
    }

    public String getValue(String key) {
      // check if its a logical name or a system environment variable
      String systemEnvVar = null;
      // The key must not be empty. A key without a leading '[' is treated as a bare system
      // variable name.
      if (key.charAt(0) != '[')
        systemEnvVar = key;
      else if (key.startsWith("[MAGIC_ENV]")) {
        // if its a system variable extract the variable name from the section/key combination
        systemEnvVar = key.substring("[MAGIC_ENV]".length());
      }

      // everything besides logical names should be upper case
      if (!key.startsWith("[MAGIC_LOGICAL_NAMES]"))
        key = key.toUpperCase();

      // a system variable is first looked up in the runtime settings
      String res = null;

      // Runtime state takes precedence over the stored entry for the variables that
      // getSystemProperty knows.
      if (systemEnvVar != null) {
        // retrieve the system variable
        res = getSystemProperty(systemEnvVar);
      }

      // see if there is a record for the system variable
      if (res == null) {
        // Exceptions here, including NumberFormatException or StringIndexOutOfBoundsException from
        // normalizeValue, make the lookup return null.
        try {
          Object entry = super.get(key);
          if (entry != null) {
            res = entry.toString();

            // normalize the format of known system variables
            if (systemEnvVar != null)
              res = normalizeValue(systemEnvVar, res);
          }

        } catch (Exception e) {
        }
      }

      return res;
    }

    /**
     * lookup the nth environment variable with the given name prefix
     * 
     * @param name
     * @param nth
     * @return
     */
    public String getValueAt(String name, int nth) {
      name = name.toUpperCase().trim();
      Boolean found = false;

      // The early break assumes that keys sharing the prefix are adjacent in iteration order.
      for (String key : map.keySet()) {
        if (key.startsWith(name)) {
          found = true;

          // An nth of 1 or less returns the first match. With keys PATH1 and PATH2,
          // getValueAt("path", 2) returns "2=" followed by the value.
          if (nth > 1) {
            nth--;
            continue;
          }

          // the entry was found
          return key.substring(name.length()) + "=" + map.get(key);
        }

        // since the keys are ordered we exit once the matching keys end
        if (found)
          break;
      }

      return null;
    }

    /**
     * retrieve system environment variable value
     * 
     * @param name
     * @return
     */
    private String getSystemProperty(String name) {
      name = name.toLowerCase();

      // Unknown names return null, so the caller falls back to the stored entry.
      if (name.equals("decimalseparator"))
        return "" + ClientManager.getInstance().getStateManager().currentChar();
      else if (name.equals("date"))
        return "" + (char) FieldFormatter.getInstance().getSeparatorChar();
      else if (name.equals("time"))
        return "" + ClientManager.getInstance().getStateManager().firstChar();
      else if (name.equals("owner"))
        return (ClientManager.getInstance().getStateManager().getOwner());

      else if (name.equals("datemode"))
        return "" + (ClientManager.getInstance().getStateManager().charAt((ClientManager.getInstance().getLastFocusedTask()
            .getCtlIndex())));

      else if (name.equals("century"))
        return Integer.toString((ClientManager.getInstance().getStateManager().skipCount((ClientManager.getInstance()
            .getLastFocusedTask().getCtlIndex()))));

      else if (name.equals("idletime"))
        return Integer.toString((ClientManager.getInstance().getStateManager().getEnvIdleTime((ClientManager
            .getInstance().getLastFocusedTask().getCtlIndex()))));
      else if (name.equals("updateinquery"))
        return Boolean.toString(ClientManager.getInstance().getStateManager()
            .isEnvUpdateInQuery((ClientManager.getInstance().getLastFocusedTask().getCtlIndex())));
      else if (name.equals("createinmodify"))
        return Boolean.toString(ClientManager.getInstance().getStateManager()
            .isEnvCreateInModify((ClientManager.getInstance().getLastFocusedTask().getCtlIndex())));
      else if (name.equals("contextinactivitytimeout"))
        return Long.toString(ClientManager.getInstance().getStateManager().getContextInactivityTimeout());
      else if (name.equals("contextunloadtimeout"))
        return Long.toString(ClientManager.getInstance().getStateManager().getContextUnloadTimeout());
      else if (name.equals("terminal"))
        return Integer.toString(ClientManager.getInstance().getStateManager().getTerminal());
      else if (name.equals("closetasksonparentactivate"))
        return Boolean.toString(ClientManager.getInstance().getStateManager().isCloseTasksOnParentActivate());
      else
        return null;
    }

    /**
     * normalize the value of a known system variable
     * 
     * @param key
     * @param value
     * @return
     */
    private String normalizeValue(String key, String value) {
      key = key.toLowerCase();

      // handle values that match integers (to remove leading zeros)
      if (key.equals("tempdatabase") || key.equals("httptimeout") || key.equals("rtfbuffersize")
          || key.equals("rangepoptime") || key.equals("temppoptime") || key.equals("batchpainttime"))
        value = Integer.toString(Integer.parseInt(value));

      // handle boolean variables
      else if (key.equals("usesignedbrowserclient") || key.equals("closeprintedtablesinsubtasks")
          || key.equals("generictextprinting") || key.equals("highresolutionprint") || key.equals("mergetrim")
          || key.equals("originalimageload") || key.equals("printdatatrim") || key.equals("pscriptprintnt")
          || key.equals("specialconvaddslash") || key.equals("specialfullexpandprint") || key.equals("specialfulltext")
          || key.equals("speciallastlineprint") || key.equals("specialprinteroem") || key.equals("embedfonts")
          || key.equals("centerscreeninonline") || key.equals("repositionaftermodify") || key.equals("isamtransaction"))
        value = (value.charAt(0) == 'Y' || value.charAt(0) == '1' ? "Y" : "N");

      // handle values of one character
      else if (key.equals("timeseparator") || key.equals("iotiming") || key.equals("thousandseparator"))
        value = "" + value.charAt(0);

      return value;
    }

    /**
     * loadSettings
     * 
     * @param settings
     *          - the variables to load
     * @param sendToServer
     *          - indication if to send to the server
     * @return false if any of the variables is disabled
     */
    public boolean setValue(String settings, Boolean sendToServer) {
      // Returns false if any pair names a reserved variable; the other pairs are still stored, so
      // false does not mean that nothing was applied.
      Boolean anyEnabled = true, anySet = false;

      // start offsets of the parsed parts and the delimiters that precede them
      final int map[] = new int[settings.length() + 1];
      char delimiter[] = new char[settings.length() + 1];
      map[0] = 0;
      delimiter[0] = 's';
      int ctr = 1;
      String varStatus = settings;
      int i;

      // split the settings into name/value pairs
      for (i = 1; i < varStatus.length(); i++) {
        if ((varStatus.charAt(i) == '=' || varStatus.charAt(i) == ',') && varStatus.charAt(i - 1) != '\\') {
          map[ctr] = i + 1;
          delimiter[ctr++] = varStatus.charAt(i);
        }
        // the '*' ends the parsing and is removed
        if (varStatus.charAt(i) == '*') {
          // Once the '*' is dropped, the rest of the string is not scanned. Any later '=', ',' or
          // '\' stays literally in the last part.
          varStatus = varStatus.substring(0, i) + varStatus.substring(i + 1);
          break;
        }
        if (varStatus.charAt(i) == '\\') {
          // Dropping the backslash moves the escaped character to i, and i++ then steps past it,
          // so that character is never treated as a delimiter. Offsets recorded so far lie before
          // i and stay valid.
          varStatus = varStatus.substring(0, i) + varStatus.substring(i + 1);
        }
      }
      // The end sentinel is length+1, so every part, the last one included, is substring(map[k],
      // map[k+1]-1).
      map[ctr] = varStatus.length() + 1;
      delimiter[ctr++] = 0;

      for (i = 0; i < ctr - 1; i++) {
        // A part that is not followed by '=' has an empty value, so it is removed below unless it
        // is a logical name.
        String name = varStatus.substring(map[i], map[i + 1] - 1);
        String status = "";

        // if the pair is name=value extract the variable's name and it's value
        if (map[i + 1] - 1 < varStatus.length() && varStatus.charAt(map[i + 1] - 1) == '=') {
          i++;
          int valueStart = i;
          // values of some sections span several comma separated parts
          int ver = getSectionOrder(name);

          // Absorbs up to ver further parts while the next delimiter is ','.
          // "[MAGIC_COMMS]X=a,b,c,d" gives the value "a,b,c" and "d" becomes the next name. A ver
          // of 999 takes every remaining comma part.
          for (int j = 0; j < ver && delimiter[i + 1] == ','; i++, j++) {
          }

          status = varStatus.substring(map[valueStart], map[i + 1] - 1);
        }

        // if the value is disabled
        if (isDisabled(name)) {
          anyEnabled = false;
          continue;
        }

        // the name should be preceded with [MAGIC_ENV] prefix (if needed) and
        // toupper in case its not a Magic logical name
        if (name.charAt(0) != '[')
          name = "[MAGIC_ENV]" + name;

        // everything besides logical names should be upper case
        if (!name.startsWith("[MAGIC_LOGICAL_NAMES]"))
          name = name.toUpperCase();

        // remove the spaces of the name and of the value
        name = name.trim();
        status = status.trim();
        anySet = true;
        // Only non-empty values reach applySystemProperty for [MAGIC_ENV] names, so its charAt(0)
        // calls always have a character.
        if (StringHelper.isNullOrEmpty(status) && (!name.startsWith("[MAGIC_LOGICAL_NAMES]"))) {
          // if empty string, then remove from list (only if it's not a Magic logical name)
          super.remove(name); // remove from list in runtime
        } else {
          // add to env list
          super.put(name, new EnvironmentValue(status), !sendToServer);

          // if its a system variable set the system property
          applySystemProperty(name, status);
        }
      } // for

      // in a remote session pass the settings to the server
      if (sendToServer && anySet == true && ClientBootstrap.getMode() == BootMode.REMOTE) {
        // The server gets the original settings string unchanged, including any pairs that were
        // skipped as reserved.
        InputForceWriteCommand command = CommandFactory.createInputForceWriteCommand(settings);
        MGDataRegistry.getInstance().getMGData(0).getDataItems().add(command);
        com.torrazo.richclient.session.ServerConnection.getInstance().execute(TaskMode.ONLY_COMMANDS);
      }

      return anyEnabled;
    }

    /*
     * Check if env variable was disabled in magicini.xml (was marked as 'reserved')
     */
    private boolean isDisabled(String name) {
      // Only bare names are checked, against the logical-name entry of the same name.
      if (!name.startsWith("[")) {
        String logName = "[MAGIC_LOGICAL_NAMES]" + name;
        if (map.containsKey(logName)) {
          EnvironmentValue val = (EnvironmentValue) map.get(logName);
          if (val.isReserved())
            return true;
        }
      }
      return false;
    }

    /**
     * Get the number of comma separated parts that may follow the value of a variable in the section of
     * {@code name}
     * 
     * @return
     */
    private int getSectionOrder(String name) {
      int ver = 0;

      // A name starting with '[' is expected to contain ']'.
      if (name.charAt(0) == '[') {
        // extract the part between the first pair of brackets
        String s = name.substring(1, name.indexOf(']'));
        String r = name.substring(name.indexOf(']') + 1);

        if (s.toUpperCase().equals("MAGIC_ENV")) {
          if (r.equalsIgnoreCase("language"))
            ver = 999;
        } else if (s.toUpperCase().equals("MAGIC_SYSTEMS"))
          ver = 8;
        else if (s.toUpperCase().equals("MAGIC_DBMS"))
          ver = 13;
        else if (s.toUpperCase().equals("MAGIC_SERVERS"))
          ver = 6;
        else if (s.toUpperCase().equals("MAGIC_COMMS"))
          ver = 2;
        else if (s.toUpperCase().equals("MAGIC_PRINTERS"))
          ver = 3;
        else if (s.toUpperCase().equals("MAGIC_SYSTEM_MENU"))
          ver = 11;
        else if (s.toUpperCase().equals("MAGIC_DATABASES"))
          ver = 21;
        else if (s.toUpperCase().equals("MAGIC_LANGUAGE"))
          ver = 1;
        else if (s.toUpperCase().equals("MAGIC_SERVICES"))
          ver = 8;
        else if (s.toUpperCase().equals("TOOLS_MENU"))
          ver = 7;
      }

      return ver;
    }

    /**
     * apply system properties
     * 
     * @param name
     * @param status
     */
    private void applySystemProperty(String name, String status) {
      // if its a system variable set the system property
      if (!name.startsWith("[MAGIC_ENV]"))
        return;
      // Booleans set here are true only for a leading '1', unlike normalizeValue, which also
      // accepts 'Y'. Non-numeric values for the numeric properties throw out of setValue after the
      // entry has already been stored.
      String property = name.substring("[MAGIC_ENV]".length());

      if (property.toLowerCase().equals("decimalseparator"))
        ClientManager.getInstance().getStateManager().setDecimalSeparator(status.charAt(0));

      else if (property.toLowerCase().equals("date"))
        FieldFormatter.getInstance().setSeparatorChar(status.charAt(0));

      else if (property.toLowerCase().equals("time"))
        ClientManager.getInstance().getStateManager().setTimeSeparator(status.charAt(0));

      else if (property.toLowerCase().equals("owner"))
        ClientManager.getInstance().getStateManager().setOwner(status);

      else if (property.toLowerCase().equals("datemode"))
        ClientManager.getInstance().getStateManager().setEnvDateMode(ClientManager.getInstance().getLastFocusedTask()
            .getCtlIndex(), status.charAt(0));

      else if (property.toLowerCase().equals("century"))
        ClientManager.getInstance().getStateManager().setEnvCentury(ClientManager.getInstance().getLastFocusedTask()
            .getCtlIndex(), Integer.parseInt(status));

      else if (property.toLowerCase().equals("idletime"))
        ClientManager.getInstance().getStateManager().setEnvIdleTime(ClientManager.getInstance().getLastFocusedTask()
            .getCtlIndex(), Integer.parseInt(status));

      else if (property.toLowerCase().equals("updateinquery"))
        ClientManager.getInstance().getStateManager().setEnvUpdateInQuery(ClientManager.getInstance()
            .getLastFocusedTask().getCtlIndex(), status.charAt(0) == '1' ? true : false);

      else if (property.toLowerCase().equals("createinmodify"))
        ClientManager.getInstance().getStateManager().setEnvCreateInModify(ClientManager.getInstance()
            .getLastFocusedTask().getCtlIndex(), status.charAt(0) == '1' ? true : false);

      else if (property.toLowerCase().equals("contextinactivitytimeout"))
        ClientManager.getInstance().getStateManager().setContextInactivityTimeout(Long.parseLong(status));

      else if (property.toLowerCase().equals("contextunloadtimeout"))
        ClientManager.getInstance().getStateManager().setContextUnloadTimeout(Long.parseLong(status));

      else if (property.toLowerCase().equals("terminal"))
        ClientManager.getInstance().getStateManager().setTerminal(Integer.parseInt(status));

      else if (property.toLowerCase().equals("closetasksonparentactivate"))
        ClientManager.getInstance().getStateManager()
            .setCloseTasksOnParentActivate(status.charAt(0) == '1' ? true : false);

    }

    /**
     * statement translator - translate statements with logical names (such as %TEMP_DIRECTORY% )
     * 
     */
    public String translate(String value) {
      // Logical names are matched case sensitively, because getValue does not uppercase
      // [MAGIC_LOGICAL_NAMES] keys.
      return expandPercents(new StringBuilder(value)).toString();
    }

    /**
     * Expand all the %NAME% substrings of the text, repeating until the text no longer changes
     * 
     * @param text
     *          - the full input string
     * @return - the expanded text
     */
    private StringBuilder expandPercents(StringBuilder text) {
      int newLength;

      // Passes repeat until one leaves the length unchanged, so values that themselves contain
      // %NAME% are expanded too.
      while (true) {
        boolean stable = true;
        for (int i = 0; i < text.length();) {
          // A '\0' ends the pass even if characters follow.
          if (text.charAt(i) == '\0') {// end of text
            break;
          } else if (text.charAt(i) != '%') {// not %: skip
            i++;
          } else {
            newLength = text.length();
            Holder<StringBuilder> r = new Holder<StringBuilder>(text);
            i = expandToken(r, i);// expand the variable
            text = r.value;
            if (newLength != text.length())
              stable = false;
          }
        }
        if (stable)
          break;
      }

      return text;
    }

    /**
     * translates one variable encountering the % character - either expand into its value or remove it
     * 
     * @param input
     * @param pos
     *          - position of the % that begins the substring
     * @return - position to continue the scan from
     */
    private int expandToken(Holder<StringBuilder> input, int pos) {
      int pos0 = pos + 1;

      StringBuilder text = input.value;
      for (; pos0 < text.length(); pos0++) {
        if (text.charAt(pos0) == '%')
          break;
      }

      // if this is not the end of the string and there are correct delimiters
      boolean percentsInRow;
      int start;
      // With no closing '%', start is the text length, so the scan ends and the lone '%' stays in
      // the text.
      if (pos0 >= text.length()) {
        percentsInRow = true;
        start = pos0;
      } else if (text.charAt(pos0) != '%') {
        percentsInRow = false;
        start = pos + 1;
      } else {
        percentsInRow = false;
        start = pos;
      }

      // if there is a substring in between the % signs
      if (!percentsInRow) {
        String temp = getValue("[MAGIC_LOGICAL_NAMES]" + text.substring(pos + 1, pos0));

        // An unknown name is removed together with both '%' signs, e.g. "a%X%b" becomes "ab".
        if (temp == null) {
          // no such entry, remove the substring
          String originalString = text.substring(start, pos0 + 1);
          text = StringHelper.replaceInRange(text, originalString, "", start, pos0 + 1 - start);
          start++;
        } else {
          // substring defined, replace it
          String originalString = text.substring(pos, pos0 + 1);
          // The scan resumes at pos, the start of the inserted value, so nested %NAME% in it is
          // handled in the same pass. With FOO=bar, "a%FOO%b" becomes "abarb".
          text = StringHelper.replaceInRange(text, originalString, temp, pos, pos0 + 1 - pos);
        }
        input.value = text;
      }

      return start;
    }

    protected EnvironmentValue newValueEntry() {
      return new EnvironmentValue();
    }

  }

  /**
   * contains the value of an environment variable and whether it is marked as reserved
   * 
   * 
   */
  public static class EnvironmentValue implements Resolver {
    private String value;
    private Boolean reserved = false; // marked as reserved in the ini file

    public EnvironmentValue() {
    }

    public EnvironmentValue(String value) {
      this.value = value;
    }

    @Override
    public String getKey() {
      // return the value xml attribute for writing
      return "value=\"" + XmlCursor.escape(value) + "\" writeToINI=F";
    }

    @Override
    public ParamAction resolve(String key, XmlCursor cursor) {
      // check if clear (removed)
      ParamAction res;
      String xml = cursor.getText();
      // All attribute searches are limited to the current record, which ends at "/>".
      int end = xml.indexOf("/>", cursor.getPosition()); // end of the record
      int pos;

      if ((pos = StringHelper.indexOfInRange(xml, "value=\"", cursor.getPosition(), end - cursor.getPosition())) != -1) {
        int startIndex = pos + "value=\"".length();
        int endIndex, reservedIdx;
        reservedIdx = StringHelper.indexOfInRange(xml, "reserved=\"", cursor.getPosition(), end - cursor.getPosition());
        if (reservedIdx != -1)
          endIndex = xml.indexOf("reserved=\"", startIndex) - 2;
        else {
          // Drops the single character just before "/>", expected to be the closing quote.
          endIndex = end - 1;
        }
        value = xml.substring(startIndex, endIndex).trim();

        if (reservedIdx != -1) {
          // Skips the '=' and the opening quote to read the first character of the reserved value.
          // Only 'Y' marks the entry as reserved.
          pos = reservedIdx + "reserved".length() + 2;
          reserved = (xml.charAt(pos) == 'Y') ? true : false;
        } else {
          reserved = false;
        }
        // changed the position to point to the place after the entry
        cursor.setPosition(endIndex);
        // Logical names keep their case, and every other key is uppercased, matching the lookups
        // in getValue.
        if (key.startsWith("[MAGIC_LOGICAL_NAMES]")) {
          res = ParamAction.OK;
        } else {
          res = ParamAction.TOUPPER;
        }
      } else if (StringHelper.indexOfInRange(xml, "removed", cursor.getPosition(), end - cursor.getPosition()) != -1) {
        res = ParamAction.DELETE;
      } else {
        res = ParamAction.FAILED;
      }

      return res;
    }

    @Override
    public String toString() {
      return value;
    }

    public boolean isReserved() {
      return reserved;
    }
  }
}
