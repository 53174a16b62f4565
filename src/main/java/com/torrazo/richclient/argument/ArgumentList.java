package com.torrazo.richclient.argument;

import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.StringUtils;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator.ExpressionValue;
import com.torrazo.unipaas.management.task.TaskBase;

import java.util.ArrayList;
import java.util.List;

public class ArgumentList {

  private String name;
  private List<Argument> arguments;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public ArgumentList() {}

  public ArgumentList(ArgumentList list) {
    this();
    arguments = null;
    if (list != null) {
      arguments = new ArrayList<Argument>();
      // Each element is copied through Argument(Argument), which evaluates expressions now and
      // throws for 'V' elements.
      for (int i = 0; i < list.size(); i++) {
        arguments.add(new Argument(list.get(i)));
      }
    }
  }

  public ArgumentList(ExpressionValue[] args) {
    this();
    arguments = null;
    int size = args.length;
    // An empty array leaves the list null, which size() reports as 0.
    if (size != 0) {
      arguments = new ArrayList<Argument>();
      for (int i = 0; i < size; i++) {
        arguments.add(new Argument(args[i]));
      }
    }
  }

  public ArgumentList(final Argument arg) {
    add(arg);
  }

  /**
   * Creates arguments listed in input to the arguments array
   * 
   * @param arguments
   *          "$"-separated argument descriptions
   * @param origin
   *          task from which fields and expressions are taken
   */ 
  public void parseArguments(String arguments, Task origin) {
    // a problem may occur in case the "$" char exists in a field name, as it serves to separate
    // between different arguments
    String[] argumentsString = StringUtils.splitLiteral(arguments, "$");

    int len = argumentsString.length;
    // Any previous arguments are replaced, not appended to.
    this.arguments = new ArrayList<Argument>();
    Argument temp = null;
    for (int i = 0; i < len; i++) {
      // fills data in argument
      temp = new Argument();
      temp.fillData(argumentsString[i], origin);
      this.arguments.add(temp);
    }
  }

  /**
   * Creates arguments from parallel lists of type codes, values and null flags
   * 
   * @param valuesCount
   * @param typesValues
   * @param strVals
   * @param flagsValues
   */
  public void initArguments(int valuesCount, String typesValues, String[] strVals, String flagsValues) {
    arguments = new ArrayList<Argument>();
    Argument temp = null;
    // Inputs are read by position, so typesValues, flagsValues and strVals each need at least
    // valuesCount entries. A flag of '0' means not null; any other char means null.
    for (int i = 0; i < valuesCount; i++) {
      temp = new Argument();
      // filling the argument object with data
      temp.setValue(FieldType.fromCode(typesValues.charAt(i)), strVals[i],
          (flagsValues.charAt(i) != '0') ? true : false);
      arguments.add(temp);
    }
  }

  public int size() {
    return arguments == null ? 0 : arguments.size();
  }

  public int getSize() {
    return size();
  }

  public Argument getArgument(int index) {
    return get(index);
  }

  public Argument get(int index) {
    // Out-of-range indexes return null instead of throwing.
    return (index >= 0 && index < size()) ? arguments.get(index) : null;
  }

  public String valueAt(int index, FieldType type, int lengthHint) {
    Argument temp = get(index);
    return (temp == null) ? null : temp.getValue(type, lengthHint);
  }

  public String format(boolean valueOnly) {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < size(); i++) {
      // A separator is written for every argument, so a skipped one leaves an empty slot between
      // commas.
      if (i > 0)
        result.append(",");
      arguments.get(i).appendDescriptor(result, valueOnly);
    }
    return result.toString();
  }

  public void setFromList(ArrayList<String> items, int taskTag) {
    // A null list clears the arguments.
    if (items == null)
      arguments = null;
    else {
      arguments = new ArrayList<Argument>();
      Task task = MGDataRegistry.getInstance().getTaskById(taskTag);
      for (int i = 0; i < items.size(); i++) {
        final Argument arg = new Argument();
        arg.setFromIndex(items.get(i), (TaskBase) task);
        arguments.add(arg);
      }
    }
  }

  public void parseCommaSeparated(String valString) {
    // Splits only on commas not preceded by a backslash, and the backslash stays in the value. For
    // example, "-N1,-Ca\,b" gives "-N1" and "-Ca\,b". String.split drops trailing empty entries.
    String s1 = "(?<!\\\\),"; // this expression states the use of the comma in case it is not preceded
    // by the \ escape character
    String[] substrings = valString.split(s1); // values that were inputted and separated by commas
    this.arguments = new ArrayList<Argument>();

    Argument arg = null;
    for (int i = 0; i < substrings.length; i++) {
      // creates a new argument with the value that was received
      arg = new Argument();
      arg.parseDescriptor(substrings[i]);
      this.arguments.add(arg);
    }
  }

  public void add(Argument arg) {
    // The list is created lazily because some constructors leave it null.
    if (this.arguments == null)
      this.arguments = new ArrayList<Argument>();

    arguments.add(arg);
  }
}
