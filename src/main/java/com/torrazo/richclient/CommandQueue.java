package com.torrazo.richclient;

import com.prirara.java.elemnts.CastUtils;
import com.torrazo.ResizableList;
import com.torrazo.richclient.argument.ValueListener;
import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.commands.CommandHandler;
import com.torrazo.richclient.command2.MessageCommand;
import com.torrazo.richclient.command2.TaskSwitchCommand;
import com.torrazo.richclient.command2.ValueCommand;
import com.torrazo.richclient.command.BaseCommand;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;

/**
 * Ordered command queue. m_currentIndex persists between takeByType calls, so each search resumes
 * where the last one stopped.
 */
public class CommandQueue
{

	private int m_currentIndex;

    private ResizableList m_list = new ResizableList();

    /*
     * Takes the command strings from the ClientManager and processes them
     */
    public final void processCommands()
    {
        // Loop while the ClientManager's text buffer supplies commands to be processed
        while (processCommand(ClientManager.getInstance().getTextBuffer().getTagName()) == true)
        {
            ;// they will be processed in the loop condition
        }
    }

    /*
     * Takes one command from the given string and process it
     */
    private boolean processCommand(String commandsStr)
    {

        boolean rc = false;

        if (commandsStr != null && commandsStr.equals("command")) //$NON-NLS-1$
        {

            // Get the command to be processed
            Command command = new com.torrazo.richclient.commands.client.Command().fillData();
            CommandHandler commandHandler = (command instanceof CommandHandler) ? (CommandHandler) command : null;

            // Check if must be processed immediately
            if (commandHandler.getExecutor())
            {
                // Set rc - it doesn't matter if command is executed
                rc = true;

                // Process it
                commandHandler.setRecord(null);
            }
            else
            {
                // Add current command to command queue
                rc = true;
                m_list.add(commandHandler);
            }
        }

        return rc;
    }

    /*
     * Removes a command object at the given location from this command queue
     */
    public void removeAt(int index)
    {
        m_list.remove(index);
    }

    /*
     * Process all the commands in the queue and return them to the ClientManager's writing list
     */
    @SuppressWarnings("null")
	public void process(ValueListener valueListener)
    {

        Command command;
        int index;
        // The counter is read before it is incremented. This pass handles only commands tagged
        // with the earlier value.
        int counter = ClientManager.getInstance().getCounter();

        ClientManager.getInstance().incrementCounter();

        // move every ValueCommand that follows the first processId command in front of it
        int processIdCommandIndex = -1;
        // Moves each ValueCommand found after the first processId command to that command's index.
        // For [A, P, V], inserting at 1 gives [A, V, P, V], and removing index 3 leaves [A, V, P].
        // Later moves insert at the same index, so the moved ValueCommands end up in reverse
        // order.
        for (int i = 0; i < size(); i++)
        {
            command = getCommand(i);
            CommandHandler commandHandler = (command instanceof CommandHandler) ? (CommandHandler) command : null;
            if ( commandHandler.getProcessId() && processIdCommandIndex == -1)
            {
                processIdCommandIndex = i;
            }
            else if (commandHandler instanceof ValueCommand && processIdCommandIndex != -1)
            {
                m_list.add(processIdCommandIndex, commandHandler);
                removeAt(i + 1); // remove the command after the ValueCommand the indexes were shifted after the
                                 // add
            }
        }

        for (index = 0; index < size(); index++)
        {
            command = getCommand(index);
            CommandHandler commandHandler = (command instanceof CommandHandler) ? (CommandHandler) command : null;
            commandHandler.getTask(counter);
            if (commandHandler.getProcessId())
            {
                // Everything after the first processId command becomes a pending action, and
                // resize then drops it from the queue.
                for (int j = index + 1; j < size(); j++)
                {
                    ClientManager.getInstance().addPendingAction(getCommand(j));
                }
                m_list.resize(index+1);
                break;
            }
        }

        // Drains the queue until takeByType finds nothing for this counter. Commands with other
        // counters stay queued.
        while (size() > 0)
        {
            command = takeByType(counter);
            CommandHandler commandHandler = (command instanceof CommandHandler) ? (CommandHandler) command : null;

            if (commandHandler != null)
            {
                // Commands marked with a start time get the value listener instead of being completed
                if (commandHandler.getStartTime())
                {
                    commandHandler.setRecord(valueListener);
                }
                else
                {
                    ClientManager.getInstance().addCompletedAction(commandHandler);
                }
            }
            else
            {
                break; // no more commands to process
            }
        }

    }

    /*
     * Takes the next command for the given counter out of the queue: a task switch command (or a message command of a
     * task it descends from), else a message command whose task exists, else any command of the counter.
     * 
     * @param counter
     */

    public Command takeByType(int counter)
    {

        CommandHandler command;
        @SuppressWarnings("unused")
        int timer;
        int len = size();
        int i;
        // An empty queue returns null.
        if (len == 0)
        {
            return null;
        }

        // The saved position wraps to 0 once it is past the end.
        if (m_currentIndex >= len)
        {
            m_currentIndex = 0;
        }
        timer = m_currentIndex;

        // Loop over the task switch commands from currentIndex to end
        for (; m_currentIndex < len; m_currentIndex++)
        {
            command = CastUtils.safeCast(TaskSwitchCommand.class, getCommand(m_currentIndex));
            // A task switch matches only when its name does not start with "-" and its counter
            // equals this one.
            if ((command != null) && (!command.getLayoutCache().startsWith("-")) && (command.getTextBuffer() == counter)) //$NON-NLS-1$
            {
                // Found a task switch command for the counter
                for (int j = 0; j < m_currentIndex; j++)
                { // Loop from 0 to the command index -----
                    MessageCommand messageCommand = CastUtils.safeCast(MessageCommand.class, getCommand(j));
                    if ((messageCommand == null) || (messageCommand.getTextBuffer() != counter))
                    {
                        continue;
                    }

                    // Found a message command for the counter - check if its task descends from the
                    // task of the task switch command
                    Task message = (Task) MGDataRegistry.getInstance().findTaskByName(messageCommand.getLayoutCache());
                    Task task = (Task) MGDataRegistry.getInstance().findTaskByName(command.getLayoutCache());

                    if ((message != null) && (message.isDescendantOf(task)))
                    { // we got a match. remove and return the message command
                        removeAt(j);
                        m_currentIndex--;
                        return messageCommand;
                    }
                }

                // Removes the switch, then the first command whose name without its first
                // character equals the switch's name. For example, a switch named "T1" also
                // removes "-T1".
                removeAt(m_currentIndex);
                for (int z = 0, len1 = size(); z < len1; z++)
                { // Remove the first command whose name after its first character matches the
                  // current command

                    String commandstr = ((CommandHandler) getCommand(z)).getLayoutCache();

                    if (commandstr == null)
                    {
                        continue;
                    }

                    String subTaskName = commandstr.substring(1);

                    if (subTaskName.equals(command.getLayoutCache()))
                    {
                        removeAt(z);
                        break;
                    }

                }

                return command;
            }
        }

        // Search for Message command which the matching task exists.
        for (i = 0; i < len; i++)
        {
            MessageCommand messageCommand = CastUtils.safeCast(MessageCommand.class, getCommand(i));

            if ((messageCommand != null) && (messageCommand.getTextBuffer() == counter))
            {
                Task msgTask = (Task)MGDataRegistry.getInstance().findTaskByName(messageCommand.getLayoutCache());
                if (msgTask != null)
                {
                    removeAt(i);
                    return messageCommand;
                }
            }
        }

        // Last resort: the first command of this counter in queue order. The index is left at the
        // removed command's position.
        m_currentIndex = 0;

        // Loop from the beginning of the queue, looking for a command
        // with matching counter
        for (; m_currentIndex < len; m_currentIndex++)
        {
            Command current = getCommand(m_currentIndex);
            command = (current instanceof CommandHandler) ? (CommandHandler) current : null;

            if (command.getTextBuffer() == counter)
            {
                removeAt(m_currentIndex);
                return command;
            }
        }
        // Returning null here ends the drain in process.
        return null;
    }

    /*
     * Returns command from given index
     */
    public Command getCommand(int index)
    {
        return (Command) m_list.get(index);
    }

    /*
     * Appends the xml string of all the commands in the queue to the given string builder and then empties the command
     * queue.
     */
    public final void appendTo(StringBuilder allCommandsStr)
    {
    	for (int i = 0; i < m_list.size(); i++)
        {
            String xml = ((BaseCommand) m_list.get(i)).toXml();
            // Commands whose XML is null are skipped but still removed by the clear below.
            if (xml != null) // a command that is not written
                allCommandsStr.append(xml);
        }
        clear();

    }

    /*
     * Adds a command object to this command queue
     */
    public final void add(Command command)
    {
        m_list.add(command);
    }

    /*
     * Removes a command object at the given location from this command queue and returns it
     */
    public Command removeAndGet(int index)
    {

        Command cmd = getCommand(index);
        m_list.remove(index);
        return cmd;
    }

    /*
     * Removes all of the commands from this command queue.
     */
    public void clear()
    {
        m_list.clear();
    }

    /*
     * Returns the number of commands in this command queue.
     */
    public final int size()
    {
        return m_list.size();
    }

}
