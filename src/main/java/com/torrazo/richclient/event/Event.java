/*
 * Models one task event, identified by a one-character type code in eventType, and reads,
 * resolves, compares and describes it. An event is built from a menu item by a public constructor
 * or filled by fillData. fillData reads the attributes of an event element from an XmlCursor,
 * decodes the packed parameter values, parses a nested taskDefinitionId into source, and then
 * resolves a "user" reference through the task registry. A user reference whose task is not found
 * yet keeps its task id and index, so resolveUserEvent can look it up later. equalsEvent matches
 * events by type-specific keys, and buildDescription and appendName turn the same fields into
 * readable text.
 */
package com.torrazo.richclient.event;

import android.util.Xml;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.event.EventConstants.EventKind;
import com.torrazo.richclient.expression.Expression;
import com.torrazo.richclient.files.Base64Codec;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.Logger;
import com.torrazo.support.MiscUtils;
import com.torrazo.support.StringUtils;
import com.torrazo.markup.XmlCursor;
import com.torrazo.unipaas.gui.GuiEnums.KeyModifier;
import com.torrazo.unipaas.gui.GuiEnums.WindowShowState;
import com.torrazo.unipaas.gui.KeyboardItem;
import com.torrazo.unipaas.gui.MenuContainer.ItemKind;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.data.RecordFieldCodec;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.InternalEventItem;
import com.torrazo.unipaas.management.gui.OsCommandItem;
import com.torrazo.unipaas.management.task.TaskDefinitionParser;
import com.torrazo.unipaas.management.task.TaskId;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import lombok.SneakyThrows;

public class Event {

	/**
	 * Shared by all instances and advanced by assignSerial, so each event built through the no-arg
	 * constructor gets the next number.
	 */
	private static long serialCounter;
	/**
	 * Set only through assignSerial; the char and copy constructors do not chain to the no-arg
	 * constructor, so for them it stays 0.
	 */
	protected long serial;
	/**
	 * For 'O' events this holds the menu item's path.
	 */
	private String taskDefinitionId;
	/**
	 * For 'O' events this is copied from the menu item's wait flag.
	 */
	private boolean userFlag;
	/**
	 * For 'O' events this is the menu item's show mode.
	 */
	private WindowShowState category;


	/**
	 * Used by 'F' events for matching and description; setName keeps nameHash in step with it.
	 */
	private String name;
	/**
	 * Hash of the upper-cased name; equalsEvent tests it before the slower case-insensitive string
	 * comparison.
	 */
	private long nameHash;
	private int returnExp; // return expression id
	protected EventKind forceExit = EventKind.NONE; // if user defines to force exit from task on event
	/**
	 * Changed by setTimer or the "seconds" attribute; getTimerText formats it as hh:mm:ss.
	 */
	protected int timerSeconds = Integer.MIN_VALUE; // interval for timer to fire event
	/**
	 * Type codes set in this class: setInternalEvent gives 'I', setSystemEvent 'S', setTimer 'T',
	 * setExpression 'E', the menu constructors 'I', 'S', 'U' or 'O', and fillData any character
	 * from the "eventtype" attribute; '\0' means not set yet.
	 */
	protected char eventType = '\0';
	/**
	 * Key and modifier pair; fillData builds it from "keycode" and "modifier" only when the parsed
	 * type is 'S'.
	 */
	protected KeyboardItem systemEvent;
	private String description = "";
	// index of the user event within its task
	protected int userEventIndex = Integer.MIN_VALUE;
	/**
	 * Kept even when the referenced task is not found at parse time, so resolveUserEvent can retry
	 * the lookup by this id.
	 */
	protected String userTaskId;
	/**
	 * Integer.MIN_VALUE after the no-arg constructor; getInternalEventCode exposes it only while
	 * the type is 'I'.
	 */
	protected int internalCode;
	/**
	 * Null until resolved; while it is null getEffectiveType reports 'X' and getDescription falls
	 * back to this event's own description.
	 */
	protected Event userEvent;// user event descriptor
	/**
	 * For 'E' events this is the condition tested by isExpressionTrue; for 'P' events its text
	 * becomes publicName.
	 */
	protected Expression expression;
	protected String publicName; // public event name
	protected int paramCount; // number of parameter values
	protected String attribute; // parameter type codes, one char per parameter
	/**
	 * Allocated with paramCount slots when the "val" attribute is read, so "params" and "attr"
	 * must come before "val" in the element.
	 */
	protected String values[]; // parameter values
	protected String nullsSpec; // nulls attribute as received
	protected String info;
	/**
	 * Filled by parseSource from the taskDefinitionId child element.
	 */
	TaskId source;

	/**
	 * Marks internalCode as unset and takes the next serial; the menu-item constructors chain
	 * here.
	 */
	protected Event() {
		internalCode = Integer.MIN_VALUE;
		assignSerial();
	};

	/**
	 * Does not chain to the no-arg constructor, so serial and internalCode stay 0 rather than
	 * being initialised.
	 */
	protected Event(char eType) {
		setEventType(eType);
	}

	// Copy Ctor
	protected Event(Event other) {
		// Copies only the fields used for matching; name, nameHash, description, publicName, the
		// parameters, serial and source are not copied, and expression, userEvent and systemEvent
		// are shared references.
		this.eventType = other.eventType;
		this.systemEvent = other.systemEvent; // aka KeyboardItem
		this.internalCode = other.internalCode;
		this.timerSeconds = other.timerSeconds;
		this.expression = other.expression;
		this.forceExit = other.forceExit;
		this.userEvent = other.userEvent;
		this.userTaskId = other.userTaskId;
		this.userEventIndex = other.userEventIndex;
	}

	// used to set the referenced user event to the public event
	public void setUserEvent(Event n) {
		userEvent = n;
	}

	public TaskId getSource() {
		return source;
	}

	/*
	 * Ctor used for Event of type User Event Internal Event System Event
	 */
	public Event(InternalEventItem item, int taskId) {
		// Picks the type from the item's style: internal items become 'I' through
		// setInternalEvent, which can also stamp the start time; system items become 'S' with the
		// item's keyboard context; any other style is a user event.
		this();
		if (item.getStyle() == ItemKind.INTERNAL_EVENT) {
			setEventType('I');
			setInternalEvent(item.getEventId());
		} else if (item.getStyle() == ItemKind.SYSTEM_EVENT) {
			setEventType('S');
			setSystemEventValue(item.context);
		} else { // user event
			// taskId must name a task known to the registry, because tsk is dereferenced straight
			// away.
			Task tsk = MGDataRegistry.getInstance().getTaskById(taskId);
			setEventType('U');
			userTaskId = tsk.getTaskId();
			// The item's flag is one-based and the task's list is zero-based, so a flag of 3
			// selects userEventIndex 2.
			userEventIndex = item.userEventFlag - 1;
			userEvent = tsk.getUserEvent(userEventIndex);
		}
	}

	public Event(OsCommandItem menu) {
		// Builds an 'O' event from an OS command item; buildDescription and appendName have no
		// case for 'O', so it describes as an empty string and is named "unknown event type ".
		this();
		setEventType('O');
		setTaskDefinitionId(menu.path);
		setUserFlag(menu.wait);
		setCategory(menu.showMode);
	}

	public EventKind getForceExit() {
		return forceExit;
	}

	/**
	 * Reads one event element that starts at the cursor position. The attributes are read first,
	 * then the cursor moves past the opening tag to read an optional taskDefinitionId child, and
	 * the "user" reference is resolved last, after the attributes have set this event's other
	 * fields.
	 */
	public void fillData(XmlCursor cursor, Task task) throws Exception {
		String s = cursor.getText();
		// i marks the end of the opening tag, the first '>' at or after the cursor.
		int i = s.indexOf(">", cursor.getPosition());

		// When indexOf finds '>' the index is always inside the text, so only a missing '>'
		// reaches the else branch.
		if (i != -1 && i < cursor.getText().length()) {
			String temp = cursor.readText(i);
			// Finds the element name so the cursor can skip it and the second read holds only the
			// attributes.
			int eventTagPos = temp.indexOf("event");
			cursor.advance(eventTagPos + "event".length());
			temp = cursor.readText(i);
			// parseAttributes reads this list as alternating key and value entries.
			ArrayList<String> tagValues = XmlCursor.splitTokens(temp, "\"");
			// parseAttributes first resets this to null, so after the call a non-null value means
			// the element carried a "user" attribute.
			Holder<String> userEventRef = new Holder<>("");
			parseAttributes(tagValues, task, userEventRef);
			String userEventRefValue = userEventRef.value;
			// Moves i just past '>', where a taskDefinitionId child may begin.
			i = i + ">".length();
			// Parse taskDefinitionId
			cursor.setPosition(i);
			readTaskDefinitionId(cursor);
			if (userEventRefValue != null) {
				parseUserEventRef(task, userEventRefValue);
			}
		} else {
			// A missing '>' leaves the event unfilled; this is only logged and no exception is
			// thrown.
			Logger.getInstance().errorWithTrace("in Event.FillData() out of string bounds");
		}

	}

	/**
	 * TaskDefinitionId element
	 * 
	 * @param cursor
	 * @throws UnsupportedEncodingException 
	 */
	private void readTaskDefinitionId(XmlCursor cursor) throws UnsupportedEncodingException {
		// Handles only a child named taskDefinitionId: it parses it into source and then moves the
		// cursor past the closing "event>". A different tag, or none, leaves the cursor where it
		// is.
		String stringKey = cursor.getTagName();
		if (stringKey != null) {
			if (!stringKey.equals("taskDefinitionId"))
				return;
			parseSource(cursor.readElement());
			int index = cursor.getText().indexOf("event>", cursor.getPosition());
			cursor.setPosition(index + "event>".length());
		}
	}

	/**
	 * Going over Event node attributes and set matching properties and expression id
	 * 
	 * @param tagValues set of tag name and its value
	 * @param task Task for retrieving expressions
	 * @param userEventRef out parameter with the internal name (TaskId, eventId). string eventId to be referenced for user event
	 */
	private void parseAttributes(ArrayList<String> tagValues, Task task, Holder<String> userEventRef) {
		// Walks the tokens in key and value pairs and sets the matching field. keycode and
		// modifier go into locals and are combined only after the loop, so they may come before or
		// after eventtype. Unknown keys are logged and parsing carries on with the next pair.
		KeyModifier modifier = KeyModifier.MODIFIER_NONE;
		userEventRef.value = null;
		int code = -1;
		for (int i = 0; i < tagValues.size(); i += 2) {
			String stringKey = tagValues.get(i);
			String stringValue = tagValues.get(i + 1); 
			if (stringKey.equals("eventtype")) {
				// Only the first character of the value is kept as the type code.
				eventType = stringValue.charAt(0);
			} else if (stringKey.equals("modifier")) {
				modifier = KeyModifier.fromValue(stringValue.charAt(0));
			} else if (stringKey.equals("internalevent")) { //it is internal event
				internalCode = XmlCursor.parseInteger(stringValue);
			} else if (stringKey.equals("keycode")) {
				code = XmlCursor.parseInteger(stringValue);
			} else if (stringKey.equals("seconds")) {
				timerSeconds = XmlCursor.parseInteger(stringValue);
			} else if (stringKey.equals("exp")) {
				// "exp" needs a non-null task, because the expression is looked up by id on that
				// task.
				expression = task.getExpressionById(XmlCursor.parseInteger(stringValue));
			} else if (stringKey.equals("force_exit")) {
				forceExit = EventKind.fromCode(stringValue.charAt(0));
			} else if (stringKey.equals("desc")) {
				description = XmlCursor.unescape(stringValue);
			} else if (stringKey.equals("public_name")) {
				publicName = XmlCursor.unescape(stringValue);
			} else if (stringKey.equals("params")) {
				paramCount = XmlCursor.parseInteger(stringValue);
			} else if (stringKey.equals("attr")) {
				attribute = stringValue;
			} else if (stringKey.equals("val")) {
				stringValue = XmlCursor.unescape(stringValue);
				// All parameter values arrive packed in one "val" string; readValues splits them
				// using paramCount and attribute, so both must be set already.
				values = new String[paramCount];
				readValues(stringValue);
			} else if (stringKey.equals("nulls")) {
				nullsSpec = stringValue;
			} else if (stringKey.equals("user")) {
				userEventRef.value = stringValue;
			} else if (stringKey.equals("name")) {
				setName(stringValue);
			} else if (stringKey.equals("returnexp")) {
				// "returnexp" sets the id; the following "returnexpattr" key is accepted with no
				// effect, so it is not logged as unknown.
				returnExp = XmlCursor.parseInteger(stringValue);
			} else if (stringKey.equals("returnexpattr")) {

			} else {
				Logger.getInstance().errorWithTrace(String.format("There is no such tag in Event class. Insert case to Event.initElements for {%s}", stringKey));
			}
		}

		// If no keycode attribute was seen, the keyboard item gets code -1 with the parsed or
		// default modifier.
		if (eventType == 'S') {
			systemEvent = new KeyboardItem(code, modifier);
		}
	}

	/**
	 * String value - task id (when local task, we will convert to internal name)
	 * Second value of the event is index of it among the user events of the task
	 * @param task  
	 * @param stringValue task id and user event index, separated by a comma
	 * @throws Exception
	 */
	private void parseUserEventRef(Task task, String stringValue) throws Exception {
		// Expects "taskId,index", for example "12,3": task text "12" and user event index 3. A
		// value with no comma is ignored.
		int i = stringValue.indexOf(",");
		if (i > -1) {
			Task tmpTask = null;
			String eventRefTaskId = stringValue.substring(0, i);
			if (task != null)
				eventRefTaskId = task.getViewController().resolveText(task, eventRefTaskId, this);
			tmpTask = (Task) (MGDataRegistry.getInstance().findTaskByName(eventRefTaskId));
			int eventRefId = XmlCursor.parseInteger(stringValue.substring(i + 1));

			// If the task is found, the indexed user event must exist or parsing fails; if the
			// task is not found, the id and index are kept with a null userEvent so
			// resolveUserEvent can resolve them later.
			if (tmpTask != null) {
				userEvent = tmpTask.getUserEvent(eventRefId);

				if (userEvent == null) {
					throw new Exception("in Event.fillData(): user event not found. task id = " + eventRefTaskId
							+ ", user event index = " + eventRefId);
				}
				userTaskId = eventRefTaskId;
				userEventIndex = eventRefId;
			} else { // keep the user event with its internal name: TaskId and eventId for resolving it later
				userTaskId = eventRefTaskId;
				userEventIndex = eventRefId;
				userEvent = null;
			}
		}

	}

	/**
	 * Encodes the element text as UTF-8 for TaskDefinitionParser; each TaskId it reports is stored
	 * in source, so when several are reported the last one is kept.
	 */
	void parseSource(String definition) throws UnsupportedEncodingException {
		new TaskDefinitionParser(new TaskDefinitionParser.TaskIdListener() {

			@Override
			public void onTaskId(TaskId foundTaskId) {
				setSource(foundTaskId);
			}
		}).parse(definition.getBytes(Xml.Encoding.UTF_8.toString()));
	}

	void setSource(TaskId t) {
		source = t;
	}

	/**
	 * resolve a user event reference to the actual event dadt in case known by the Event
	 */
	@SneakyThrows
	protected final void resolveUserEvent() {
		// Acts only on 'U' events whose reference is still null, looking the task up again by the
		// stored userTaskId. @SneakyThrows lets the checked Exception escape without a throws
		// clause, so callers such as equalsEvent may fail at run time.
		if (eventType == 'U' && userEvent == null) {
			Task tsk = (Task) (MGDataRegistry.getInstance().findTaskByName(userTaskId));

			if (tsk != null) {
				userEvent = tsk.getUserEvent(userEventIndex);
			}
			if (userEvent == null) {
				throw new Exception(String.format("in Event.findUserEvent(): user event not found. task id = %s doesn't exist",
						userTaskId));
			}
		}
	}

	/**
	 * compares this event with another event
	 */
	@SneakyThrows
	protected boolean equalsEvent(Event other) {
		// First a same-type comparison on the type's key, then cross-type rules that can override
		// that result. Examples: two 'T' events match when their seconds are equal, and a 'U'
		// event whose referenced event is a 10-second timer matches a plain 10-second 'T' event
		// through delegation.
		if (other == null) {
			throw new Exception("Trying to compare an event with a null event");
		} // end if

		boolean returnValue = false;

		// Identity is checked first, but the 'P' rule below still replaces the result, even for
		// the same object.
		if (this == other) {
			returnValue = true;
		} else if (eventType == other.eventType) {
			switch (eventType) {
			case 'E':
			case 'P':
				// Compares expression references, not evaluated values.
				returnValue = expression == other.expression;
				break;

			case 'F':
				// The hash check comes first; the case-insensitive string check guards against
				// hash collisions.
				if (nameHash == other.getNameHash() && other.getName().equalsIgnoreCase(name)) {
					returnValue = true;
				} // end if
				break;

			case 'I':
				returnValue = internalCode == other.internalCode;
				break;

			case 'S':
				returnValue = systemEvent.matches(other.systemEvent);
				break;

			case 'T':
				returnValue = timerSeconds == other.timerSeconds;
				break;

			case 'U':
				returnValue = userEvent == other.userEvent;
				break;

			default:
				returnValue = false;
				break;
			} // end switch
		} // end if

		// When either side is public, the result is public-name equality alone. A 'U' side
		// contributes its referenced event's publicName, so 'P' "Refresh" against a user event
		// whose target has publicName "Refresh" gives true; if either name is null the result is
		// false.
		if (eventType == 'P' || other.eventType == 'P') {
			String eventPublicName = null;
			String otherEventPublicName = null;

			if (eventType == 'U' || other.eventType == 'U') {
				if (eventType == 'P') {
					eventPublicName = publicName;
					otherEventPublicName = other.getUserEvent().publicName;
				}
				else {
					otherEventPublicName = other.publicName;
					eventPublicName = getUserEvent().publicName;
				}
			} else {
				eventPublicName = publicName;
				otherEventPublicName = other.publicName;
			} // end if

			returnValue = (eventPublicName != null && otherEventPublicName != null) ? eventPublicName
					.equals(otherEventPublicName) : false;
		} else if (eventType == 'I' && other.eventType == 'S') {
			// an internal event matches a system event that the focused task translates to the same internal code
			if (ClientManager.getInstance().getLastFocusedTask() != null &&
					ClientManager
					.getInstance()
					.getExecutor()
					.translateToInternalEvent(ClientManager.getInstance().getLastFocusedTask(), other.getSystemEvent(), false) == getInternalEventCode()) {
				returnValue = true;
			}
		} else if (eventType == 'U' && other.eventType != 'U') {
			// A user event compared with a non-user event resolves its reference, which may throw,
			// and then lets the referenced event decide.
			resolveUserEvent();
			returnValue = userEvent.equalsEvent(other);
		} // end else if

		return returnValue;
	}

	/**
	 * if it is a public/dynamic event for the expression to calculate the public name
	 */
	public void updatePublicName() {
		// Applies only to 'P' events with an expression; it evaluates the expression and keeps its
		// text without trailing spaces.
		if (eventType == 'P' && expression != null) {
			publicName = expression.evaluateValue(255).text;
			if (publicName != null) { //REMOVE Trailing white spaces
				publicName = StringUtils.trimTrailingSpaces(publicName);
			}
		}

	}

	public void setInternalEvent(int code) {
		// Always switches the type to 'I', whatever the event was before.
		eventType = 'I';
		internalCode = code;
		// 245-Window Hit, 242-Control Hit
		if (code == 245 || code == 242) {
			// Only these two codes stamp the client's start time with the current time offset.
			ClientManager.getInstance().setStartTime(MiscUtils.currentTimeOffset());
		}
	}

	/**
	 * set event expression
	 * 
	 * @param e
	 */
	public void setExpression(Expression e) {
		// Like setTimer and setSystemEvent, this also changes the event type.
		eventType = 'E';
		expression = e;
	}

	protected Expression getExpression() {
		return expression;
	}

	/**
	 *  If event is an User Event return the description of the referenced User Event. 
	 *  Otherwise return the description of the current Event. 
	 * @return
	 */
	public String getDescription() {
		return userEvent != null ? userEvent.description : description;
	}

	protected void setTimer(int seconds) {
		// Switches the type to 'T'; the seconds are shown by getTimerText and compared by
		// equalsEvent.
		eventType = 'T';
		timerSeconds = seconds;
	}


	public void setSystemEvent(KeyboardItem systemEvent) {
		eventType = 'S';
		this.systemEvent = systemEvent;
	}

	public void setSystemEventValue(KeyboardItem systemEvent) {
		// Unlike setSystemEvent, this leaves the type unchanged; the InternalEventItem constructor
		// sets 'S' itself before calling it.
		this.systemEvent = systemEvent;
	}

	/**
	 * @return Returns the type.
	 */
	public char getEventType() {
		return eventType;
	}

	public char getType() {
		return eventType;
	}

	/** @return the type of the referenced user event */
	public char getUserEventType() {
		return getEffectiveType();
	}

	/**
	 * @param eType EventType to set.
	 */
	public void setEventType(char eType) {
		eventType = eType;
	}

	/**
	 * @return the internal event code, or Integer.MIN_VALUE if event is not internal
	 */
	public int getInternalEventCode() {
		return (eventType == 'I') ? internalCode : Integer.MIN_VALUE;
	}

	/**
	 * gets the system event defined for the current Event
	 * @return the system event (non user)
	 */
	public KeyboardItem getSystemEvent() {
		// getSystemEventValue, by contrast, returns the field whatever the type.
		return (eventType == 'S') ? systemEvent : null;
	}

	public KeyboardItem getSystemEventValue() {
		return systemEvent;
	}

	/**
	 * @return boolean whether the expression is true or not
	 */
	protected boolean isExpressionTrue() {
		// Returns true without evaluating anything unless this is an 'E' event or a 'U' event
		// whose referenced event is 'E'. In those cases it evaluates its own or the referenced
		// expression as BOOLEAN and tests the result with FieldFormatter.isOne, so a resolved 'U'
		// reference is needed for the second case.
		return (this.eventType != 'E' && (this.eventType != 'U' || getEffectiveType() != 'E')) ? true
				: ((this.eventType != 'U') ? FieldFormatter.isOne(this.expression.evaluate(
						FieldType.BOOLEAN, 0)) : FieldFormatter
						.isOne(this.userEvent.getExpression().evaluate(
								FieldType.BOOLEAN, 0)));
	}

	/**
	 * returns the value returned from {@link #timerSeconds}
	 * @return value of timer in seconds or Integer.MIN_VALUE if not set
	 */
	public int getSeconds() {
		return timerSeconds;
	}

	/**
	 * Produces the short coded form, with prefixes such as HI_, HS_ or HT_.
	 */
	protected String getDescriptionText() {
		return buildDescription(false);
	}

	/**
	 * Builds a type prefix, either a readable label or a short code, followed by a detail. For 'I'
	 * events codes 1001 to 1008 choose their own prefix, and getInternalEventName has no entry for
	 * them, so code 1003 gives just "RP" or "Record Prefix ". Code 14 gives "HI_Exit" or
	 * "Internal: Exit". Types with no case here, 'O' and 'P' among them, give an empty string.
	 */
	protected String buildDescription(boolean isWindows) {
		String sDescription = "";
		switch (eventType) {
		case 'D':
			sDescription = (isWindows ? "Dotnet: " : "HD_") + getDotnetName();
			break;
		case 'E':
			sDescription = isWindows ? "Expression: " : "HE_" + expression.getId();
			break;
		case 'F':
			sDescription = (isWindows ? "User Defined Function:" : "UF_") + name;
			break;
		case 'I':
			switch (internalCode) {
			case 1001: 
				sDescription = isWindows ? "Task Prefix " : "TP"; 
				break;
			case 1002: 
				sDescription = isWindows ? "Task Suffix " : "TS"; 
				break;
			case 1003: 
				sDescription = isWindows ? "Record Prefix " : "RP"; 
				break;
			case 1004: 
				sDescription = isWindows ? "Record Suffix " : "RS";
				break;
			case 1005: 
				sDescription = isWindows ? "Control Prefix " : "CP_"; 
				break;
			case 1006: 
				sDescription = isWindows ? "Control Suffix " : "CS_"; 
				break;
			case 1007: sDescription = isWindows ? "Control Verification " : "CV_";
				break;
			case 1008: sDescription = isWindows ? "Variable Change " : "VC_";
				break;
			default: 
				sDescription = isWindows ? "Internal: " : "HI_";
				break;
			}			
			sDescription += getInternalEventName();
			break;
		case 'S':
			sDescription = (isWindows ? "System: " : "HS_") + getSystemEventText();		
			break;
		case 'T':
			sDescription = isWindows ?  "Timer: " + getTimerText() : "HT_" + getTimerText();
			break; 
		case 'U':
			// Uses the referenced event's description when the reference is resolved, the same
			// rule as getDescription.
			sDescription = (isWindows ?  "User: " : "HU_") + (userEvent != null ?  userEvent.description : description);
			break;
		}
		return sDescription;
	}

	private String getInternalEventName() {
		// Maps internalCode to a display label; unlisted codes, and several listed ones, give an
		// empty label.
		String dblbctttl = "";
		switch (internalCode) {
		case 3:
			dblbctttl = "OLE2"; break;
		case 4:
			dblbctttl = "Mark Previous Char"; break;
		case 5:
			dblbctttl = "Mark Next Char"; break;
		case 6:
			dblbctttl = "Mark To Beginning"; break;
		case 7:
			dblbctttl = "Mark To End"; break;
		case 8:
			dblbctttl = "Menu Bar"; break;
		case 9:
			dblbctttl = "Begin Field"; break;
		case 10:
			dblbctttl = "End Field"; break;
		case 11:
			dblbctttl = "Cut"; break;
		case 13:
			dblbctttl = "Close"; break;
		case 14:
			dblbctttl = "Exit"; break;
		case 15:
			dblbctttl = "Display Refresh"; break;
		case 16:
			dblbctttl = "Restore Defaults"; break;
		case 18:
			dblbctttl = "Button Press"; break;
		case 19:
			dblbctttl = "Jump to Row"; break;
		case 22:
			dblbctttl = "Communications"; break;
		case 23:
			dblbctttl = "Open Application"; break;
		case 24:
			dblbctttl = "Close Application"; break;
		case 25:
			dblbctttl = "Toolkit/Runtime"; break;
		case 26:
			dblbctttl = "Keyboard Mapping"; break;
		case 27:
			dblbctttl = "Shell to OS"; break;
		case 28:
			dblbctttl = "Exit System"; break;
		case 30:
			dblbctttl = "Modify Records"; break;
		case 31:
			dblbctttl = "Create Records"; break;
		case 32:
			dblbctttl = "Query Records"; break;
		case 33:
			dblbctttl = "Cancel"; break;
		case 34:
			dblbctttl = "Zoom"; break;
		case 35:
			dblbctttl = "Wide"; break;
		case 36:
			dblbctttl = "Delete Line"; break;
		case 37:
			dblbctttl = "Create Line"; break;
		case 39:
			dblbctttl = "Repeat Entry"; break;
		case 40:
			dblbctttl = "Move Entry"; break;
		case 41:
			dblbctttl = "Overwrite Entry"; break;
		case 42:
			dblbctttl = "Select"	; break;
		case 43:
			dblbctttl = "Previous Char"	; break;
		case 44:
			dblbctttl = "Next Char"	; break;
		case 45:
			dblbctttl = "Previous Tab"	; break;
		case 46:
			dblbctttl = "Next Tab"	; break;
		case 47:
			dblbctttl = "Previous Word"	; break;
		case 48:
			dblbctttl = "Next Word"	; break;
		case 49:
			dblbctttl = "Previous Line"; break;
		case 50:
			dblbctttl = "Next Line"	; break;
		case 51:
			dblbctttl = "Previous Page"	; break;
		case 52:
			dblbctttl = "Next Page"	; break;
		case 53:
			dblbctttl = "Begin Line"	; break;
		case 54:
			dblbctttl = "End Line"	; break;
		case 55:
			dblbctttl = "Begin Page"	; break;
		case 56:
			dblbctttl = "End Page"	; break;
		case 57:
			dblbctttl = "Begin Form"	; break;
		case 58:
			dblbctttl = "End Form"; break;
		case 59:
			dblbctttl = "Current Char"; break;
		case 60:
			dblbctttl = "Previous Char"; break;
		case 61:
			dblbctttl = "Begin Next Line"; break;
		case 62:
			dblbctttl = "Previous Field"; break;
		case 63:
			dblbctttl = "Next Field"; break;
		case 64:
			dblbctttl = "Previous Row"; break;
		case 65:
			dblbctttl = "Next Row"; break;
		case 66:
			dblbctttl = "Previous Screen"; break;
		case 67:
			dblbctttl = "Next Screen"; break;
		case 68:
			dblbctttl = "Begin Row"; break;
		case 69:
			dblbctttl = "End Row"; break;
		case 70:
			dblbctttl = "Begin Screen"; break;
		case 71:
			dblbctttl = "End Screen"; break;
		case 72:
			dblbctttl = "Begin table"; break;
		case 73:
			dblbctttl = "End Table"; break;
		case 77:
			dblbctttl = "Ditto"; break;
		case 78:
			dblbctttl = "Environment"; break;
		case 79:
			dblbctttl = "Colors"; break;
		case 80:
			dblbctttl = ""; break;
		case 81:
			dblbctttl = "Databases"; break;
		case 82:
			dblbctttl = ""; break;
		case 83:
			dblbctttl = "Printers"; break;
		case 85: 
			dblbctttl = "";break;
		case 86: 
			dblbctttl = ""; break;
		case 87: 
			dblbctttl = ""; break;
		case 88: 
			dblbctttl = ""; break;
		case 89:
			dblbctttl = "Programs"; break;
		case 90:
			dblbctttl = "Help Screens"; break;
		case 91:
			dblbctttl = "User IDs"; break;
		case 93:
			dblbctttl = "Export/Import"; break;
		case 95:
			dblbctttl = "";	break;
		case 96:
			dblbctttl = "Repeat Subtree"; break;
		case 97:
			dblbctttl = "Move Subtree"; break;
		case 98:
			dblbctttl = "Overwrite Subtree"; break;
		case 99:
			dblbctttl = "Create Parent"; break;
		case 100:
			dblbctttl = "Create Subtask"; break;
		case 101:
			dblbctttl = "Delete Subtree"; break;
		case 103:
			dblbctttl = "Expand Tree"; break;
		case 104:
			dblbctttl = "";	break;
		case 105:
			dblbctttl = "Authorize"; break;
		case 106:
			dblbctttl = "Properties"; break;
		case 107:
			dblbctttl = "Variables"; break;
		case 108:
			dblbctttl = "Expression rules";	break;
		case 109:
			dblbctttl = "Forms"; break;
		case 110:
			dblbctttl = "";	break;
		case 111:
			dblbctttl = "Tables"; break;
		case 112:
			dblbctttl = "Sort"; break;
		case 113:
			dblbctttl = "Mark Previous Line MLE"; break;
		case 114:
			dblbctttl = "";	break;
		case 115:
			dblbctttl = "Check Syntax"	; break;
		case 116:
			dblbctttl = "Execute Program"	; break;
		case 117:
			dblbctttl = "Cross Reference"; 	break;
		case 118:
			dblbctttl = "Generate Program";	break;
		case 119:
			dblbctttl = "Generate Form"; break;
		case 120:
			dblbctttl = "Edit Main Form"; 	break;
		case 121:
			dblbctttl = "Mark Next Line MLE";	break;
		case 122:
			dblbctttl = "Locate a Record";	break;
		case 123:
			dblbctttl = "Range of Records";	break;
		case 124:
			dblbctttl = "View by Key"; 	break;
		case 125:
			dblbctttl = "Sort Records"; break;
		case 126:
			dblbctttl = "Redirect Files"; break;
		case 128:
			dblbctttl = "Clear Template";	break;
		case 129:
			dblbctttl = "Clear Value"; break;
		case 130:
			dblbctttl = "Define Expression"	; break;
		case 131:
			dblbctttl = "From Value"; break;
		case 132:
			dblbctttl = "To Value"; break;
		case 134:
			dblbctttl = ""; break;
		case 135:
			dblbctttl = "Default Layout"; break;
		case 136:
			dblbctttl = "Copy Layout"; break;
		case 137:
			dblbctttl = ""; break;
		case 139:
			dblbctttl = "Right"; break;
		case 140:
			dblbctttl = "Top"; break;
		case 141:
			dblbctttl = "Bottom"; break;
		case 143:
			dblbctttl = "Center of Form"; break;
		case 144:
			dblbctttl = "Horiz. Center"; break;
		case 145:
			dblbctttl = "Vertical Center"; break;
		case 146:
			dblbctttl = "Attach to Table"; break;
		case 147:
			dblbctttl = "Maximum Width"; break;
		case 148:
			dblbctttl = "External Editor"; break;
		case 153:
			dblbctttl = "Maximum Height"; break;
		case 154:
			dblbctttl = "Minimum Width"; break;
		case 155:
			dblbctttl = "Help Topics";
			break;
		case 156:
			dblbctttl = "Help";
			break;
		case 157:
			dblbctttl = "About Zentrix";break;
		case 160:
			dblbctttl = "Print Data"; break;
		case 161:
			dblbctttl = ""; break;
		case 162:
			dblbctttl = "Printer Setup";break;
		case 165:
			dblbctttl = "Locate Next";break;
		case 166:
			dblbctttl = "Show Expression";break;
		case 167:
			dblbctttl = "Action List";
			break;
		case 168:
			dblbctttl = "Keyboard List";			
			break;
		case 173:
			dblbctttl = "Applications";break;
		case 174:
			dblbctttl = ""; break;
		case 176:
			dblbctttl = "Minimum Height";break;
		case 180:
			dblbctttl = "Undo Editing";break;
		case 181:
			dblbctttl = ""; break;
		case 182:
			dblbctttl = "Go to Top";
			break;
		case 183:
			dblbctttl = "Function List";
			break;
		case 185:
			dblbctttl = "Logon";
			break;
		case 188:
			dblbctttl = "Execute Report";
			break;
		case 189:
			dblbctttl = "OK";
			break;
		case 191:
			dblbctttl = "Applications List";
			break;
		case 192:
			dblbctttl = "Secret Names";break;
		case 193:
			dblbctttl = "Rights List";
			break;
		case 194:
			dblbctttl = "Check to End"; break;
		case 195:
			dblbctttl = "SQL Command"; break;
		case 196:
			dblbctttl = ""; break;
		case 197:
			dblbctttl = "Table Locate"; break;
		case 198:
			dblbctttl = "Table Locate Next"; break;
		case 199:
			dblbctttl = "DBMS"; break;
		case 201:
			dblbctttl = "SQL Keywords"; break;
		case 202:
			dblbctttl = "SQL Operators"; break;
		case 203:
			dblbctttl = "SQL Tables"; break;
		case 204:
			dblbctttl = "SQL Columns"; break;
		case 205:
			dblbctttl = "SQL Flip Desc."; break;
		case 206:
			dblbctttl = "SQL Assist"; break;
		case 207:
			dblbctttl = "PPD"; break;
		case 208:
			dblbctttl = "NULL Settings"; break;
		case 209:
			dblbctttl = "Set to NULL"; break;
		case 211:
			dblbctttl = "Print Attributes"; break;
		case 212:
			dblbctttl = "Normal"; break;
		case 213:
			dblbctttl = "Change Font"; break;
		case 214:
			dblbctttl = ""; break;
		case 215:
			dblbctttl = "Indent"; break;
		case 216:
			dblbctttl = "Bullet"; break;
		case 219:
		case 220:
		case 221:
		case 222:
		case 223:
		case 224:
		case 225:
		case 226:
		case 227:
		case 228:
		case 229:
		case 230:
		case 231:
		case 232:
		case 233:
		case 234:
		case 235:
		case 236:
		case 237:
		case 238:
			// Codes 219 to 238 are numbered from one: 219 gives "User Action 1" and 238 gives
			// "User Action 20".
			dblbctttl = "User Action " + (internalCode - 219 + 1); break;
		case 239:
			dblbctttl = "Copy"; break;
		case 240:
			dblbctttl = "Paste"; break;
		case 242:
			dblbctttl = "Control Hit"; break;
		case 243:
			dblbctttl = "Page Header"; break;
		case 244:
			dblbctttl = "Page Footer"; break;
		case 245:
			dblbctttl = "Window Hit"; break;
		case 246:
			dblbctttl = "Insert Object"; break;
		case 247:
			dblbctttl = "Paste Link"; break;
		case 248:
			dblbctttl = "Control Name List"; break;
		case 249:
			dblbctttl = "Window Resize"; break;
		case 250:
			dblbctttl = "Window Reposition"; break;
		case 251:
			dblbctttl = "languages"; break;
		case 252:
			dblbctttl = "DDF Make"; break;
		case 253:
			dblbctttl = ""; break;
		case 254:
			dblbctttl = "HTML Styles"; break;
		case 255:
			dblbctttl = "Unindent"; break;
		case 256:
			dblbctttl = "Left"; break;
		case 257:
			dblbctttl = "Right"; break;
		case 258:
			dblbctttl = "Center"; break;
		case 259:
			dblbctttl = ""; break;
		case 260:
			dblbctttl = "Delete Hyperlink";break;
		case 265:
			dblbctttl = "Check Object List";break;
		case 269:
			dblbctttl = "Users List";break;
		case 270:
			dblbctttl = ""; break;
		case 271:
			dblbctttl = "Copy Subtree";break;
		case 272:
			dblbctttl = "Paste Subtree";break;
		case 273:
			dblbctttl = "Visual Connection";break;
		case 274:
			dblbctttl = ""; break;
		case 276:
			dblbctttl = "Locking Abort";break;
		case 277:
			dblbctttl = "Locking Retry";break;
		case 278:
			dblbctttl = "Locking Details";break;
		case 286:
			dblbctttl = "Select All";break;
		case 287:
			dblbctttl = "Monitor/Debugger";break;
		case 293:
			dblbctttl = "Record Flush";break;
		case 294:
			dblbctttl = "Screen Refresh";break;
		case 295:
			dblbctttl = "View Refresh";break;
		case 297:
			dblbctttl = "Components";break;
		case 299:
			dblbctttl = "Models";break;
		case 301:
			dblbctttl = "DblClick";break;
		case 302:
			dblbctttl = "Click";break;
		case 303:
			dblbctttl = "Mouse Out";break;
		case 304:
			dblbctttl = "Mouse Over";break;
		case 340:
			dblbctttl = "Esc";break;
		case 377:
			dblbctttl = "External Event";break;
		case 378:
			dblbctttl = "Tree Expand";break;
		case 379:
			dblbctttl = "Tree Collapse";break;
		case 380:
			dblbctttl = "Create Child";break;
		case 382:
			dblbctttl = "Edit Node";break;
		case 383:
			dblbctttl = "Move To Parent";break;
		case 384:
			dblbctttl = "To First Child";break;
		case 385:
			dblbctttl = "To Prev Sibling";break;
		case 386:
			dblbctttl = "To next sibling";break;
		case 387:
			dblbctttl = "Rollback";break;
		case 393:
			dblbctttl = "Quit";break;
		case 521:
			dblbctttl = "Empty Dataview";break;
		case 544:	
			dblbctttl = "Control Modify"; break;
		case 568:
			dblbctttl = "Switch To Offline";break;
		case 569:
			dblbctttl = "Unavailable Server";break;	
		}// end switch
		return dblbctttl;
	}

	private String getDotnetName() {
		// Always empty, so a 'D' description is only its prefix.
		return "";
	}

	/**
	 * returns the effective event Type, where Type of User event, is given that task wide
	 * @return
	 */
	public char getEffectiveType() {
		// Returns 'X' while the reference is unresolved, so tests against 'E' or other real types
		// come out false.
		return (userEvent == null) ? 'X' : userEvent.getEventType() ;
	}

	public int getUserSeconds() {
		// Needs a resolved userEvent, since it is dereferenced without a check.
		return userEvent.getSeconds();	
	}

	public Event getUserEvent() {
		return userEvent;
	}

	private String getSystemEventText() {
		// getSystemEvent returns null for types other than 'S', which makes this text empty for
		// them.
		KeyboardItem item = getSystemEvent();
		return (item == null) ? "" : item.toString();
	}

	private String getTimerText() {
		// Splits the seconds into hours, minutes and seconds, each padded to two digits: 3725
		// gives 3725/3600 = 1, (3725-3600)/60 = 2 and 3725%60 = 5, so "01:02:05". Hours above 99
		// print every digit.
		int [] hms = {0, 0, 0};
		hms[0] = timerSeconds / 3600;
		hms[1] = (timerSeconds - hms[0]*3600)/60;
		hms[2] = timerSeconds % 60;

		String toReturn = "";
		for (int i = 0; i < hms.length; i++){
			if (hms[i] == 0) toReturn += "00";
			else if (hms[i] < 10)  toReturn += ("0" + hms[i]);
			else toReturn += hms[i];
			if (i < hms.length -1) toReturn += ":";
		}
		return toReturn;
	}

	private int readValues(String s) {
		// Walks s once and reads paramCount values in the order given by attribute's type codes;
		// cur and last hold the offset of the value being read, and the return value is the offset
		// after the last one. SKIP values take no characters and are stored as empty strings.
		int cur = 0;
		int last = cur;
		String res = null;
		FieldType fd = null;
		for (int i = 0; i < paramCount; i++) {
			last = cur;
			// attribute must have at least paramCount characters, one type code for each value.
			fd = FieldType.fromCode(attribute.charAt(i));
			switch (fd) {
			case BOOLEAN: {
				// A boolean takes exactly one character.
				int last1 = last;
				last = last1 + 1;
				res = s.substring(last1, last);
				break;
			}
			case ALPHA:
			case UNICODE:
			case BLOB:
			case BLOB_VECTOR:
			case MEMO: {
				int last1 = last;
				last = last1 + 4;
				// String-like values start with a four-hex-digit length header: "0005" gives 5,
				// and the 0x8000 bit marks a value read through RecordFieldCodec, with its length
				// in the low 15 bits.
				String hexLen = s.substring(last1, last);
				int indicator = StringHelper.parseRadix(hexLen, 16);
				// This path is taken at encoding versions above 1, and at any version for ALPHA,
				// UNICODE and MEMO; at version 1 the blob types take the else branch.
				if (ClientManager.getInstance().getStateManager().getEncodingVersion() > 1 || fd == FieldType.ALPHA || fd == FieldType.UNICODE || fd == FieldType.MEMO) {
					if ((indicator & 0x8000) > 0) { // if 1st bit
						StringBuilder strb = new StringBuilder();
						cur = last;
						// The length passed is twice the low 15 bits, so header "8003" passes 6;
						// readSpannedString returns the number of characters it used, which is
						// added to cur.
						cur += RecordFieldCodec.readSpannedString(s, (indicator & 0x7FFF)*2, last, FieldType.fromCode(attribute.charAt(i)), strb, true);
						res = strb.toString();
					} else {
						// A plain value occupies exactly indicator characters after the header.
						cur = last + indicator;
						res = s.substring(last, cur);
					}
				} else {
					if ((indicator & 0x8000) > 0) { // if 1st bit
						StringBuilder strb = new StringBuilder();
						// At version 1 the length is rounded up to whole base64 groups: a length
						// of 5 gives (5+2)/3*4 = 8 characters.
						int length = ((indicator&0x7FFF) + 2)/3*4;
						cur = last;
						cur += RecordFieldCodec.readSpannedString(s, length, last, FieldType.fromCode(attribute.charAt(i)), strb, false);
						res = strb.toString();
					} else {
						int length = (indicator + 2)/3*4;
						cur = last + length;
						try {
							res = Base64Codec.encode(s.substring(last, cur));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// continue after the value data, not after its length header
				last = cur;
				break;
			}
			case NUMERIC: {
				if (ClientManager.getInstance().getStateManager().getEncodingVersion() > 1) {
					int last1 = last;
					// Numeric width comes from the state manager's position(): for position 8 this
					// reads 16 characters above version 1, and (8+2)/3*4 = 12 base64 characters at
					// version 1.
					last += ClientManager.getInstance().getStateManager().position()*2;
					res = s.substring(last1, last);
				} else {
					int last1 = last;
					last += (ClientManager.getInstance().getStateManager().position()+2)/3*4;
					try {
						res = Base64Codec.decode(s.substring(last1, last));
					} catch (Exception e) {
						e.printStackTrace();
					}												
				}
				break;
			}
			case DATE: 
			case TIME: {
				int last1 = last;
				if (ClientManager.getInstance().getStateManager().getEncodingVersion() > 1) {
					// Dates and times use the same width rule as numerics.
					last = last1 + ClientManager.getInstance().getStateManager().position()*2;
					res = s.substring(last1, last);
				} else {
					last = last1 + (ClientManager.getInstance().getStateManager().position()+2)/3*4;												
					try {
						res = Base64Codec.decode(s.substring(last1, last));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
			case SKIP:
				// A SKIP value takes no characters, so the next value starts at the same offset.
				last = cur;
				res = "";
				break;
			}
			values[i] = res;
			// The next value starts where this one ended.
			cur = last;
		}
		return last;
	}

	public void appendName(StringBuilder out) {
		// Appends a label for the four types that have one; 'U' uses getDescription, so it prefers
		// the referenced event's description.
		switch (eventType) {
		case 'I':
			out.append(getInternalEventName());
			break;
		case 'U':
			out.append(getDescription());
			break;
		case 'S':
			out.append(getSystemEventText());
			break;
		case 'F':
			out.append(name);
			break;
		default:
			out.append("unknown event type ");
		}
	}

	public void setName(String n) {
		name = n;

		// name must be non-null. The hash is taken over the upper-cased name in the platform
		// default charset, so the hash check in equalsEvent ignores case just as the name
		// comparison does.
		String fldNameUpper = name.toUpperCase();
		try {
			nameHash = NumericValue.computeHash(fldNameUpper.getBytes(Charset.defaultCharset().displayName()));
		} catch (UnsupportedEncodingException e) {
			// If the charset name is rejected, the stack trace is printed and nameHash keeps its
			// earlier value.
			e.printStackTrace();
		}
	}

	protected String getName() {
		return name;
	}

	protected long getNameHash() {
		return nameHash;
	}

	public int getReturnExp() {
		return returnExp;
	}

	public String getTaskDefinitionId() {
		return taskDefinitionId;
	}

	public void setTaskDefinitionId(String taskDefinitionId) {
		this.taskDefinitionId = taskDefinitionId;
	}

	public boolean getUserFlag() {
		return this.userFlag;
	}

	private void setUserFlag(boolean userFlag) {
		this.userFlag = userFlag;
	}

	public WindowShowState getCategory() {
		return category;
	}

	private void setCategory(WindowShowState category) {
		this.category = category;
	}

	protected void assignSerial() {
		// Post-increment, so the first event built gets serial 0.
		serial = serialCounter++;
	}

	@Override
	public String toString() {
		// Wraps the coded description, for example a 90-second timer gives 90/3600 = 0, 90/60 = 1
		// and 90%60 = 30, so "{{Event: HT_00:01:30}}".
		return String.format("{{Event: %1$s}}", getDescriptionText());
	}
}
