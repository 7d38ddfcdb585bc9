/*
 * Exposes the OSGi Application Admin operations as one group of console commands: listing
 * installed descriptors, running handles and schedules, printing one descriptor's properties, and
 * launching, locking, unlocking, scheduling or destroying applications. executeCommand runs each
 * request under a shared lock and sends it by full name or short alias through executeCommand0 to
 * one of the *Performed handlers. Each handler looks up services in the BundleContext and picks
 * its target by matching the "service.pid" property, an instance id or a schedule id. The schedule
 * command's parsed values live in instance fields, filled by parseScheduleParams just before use,
 * so they are only consistent while the lock is held. Output goes to an in-memory buffer and
 * reaches the caller's stream only after the handler returns, and getCommandsInfo builds the help
 * entries once and caches them.
 */
package com.zalnoren.mbs.impl.services.commands.osgimobile.applicationadmin;

import com.zalnoren.mbs.impl.services.commands.osgimobile.Util;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.application.ApplicationDescriptor;
import org.osgi.service.application.ApplicationHandle;
import org.osgi.service.application.ScheduledApplication;

public class ApplicationAdminCommands implements PluggableCommands
{
	/**
	 * Monitor held around executeCommand0, so two commands never interleave their use of the
	 * shared schedule fields below.
	 */
	private Object lock = new Object();
	
	/**
	 * Source of every service lookup; it is assigned only in the constructor.
	 */
	private BundleContext context;
	
	/**
	 * Help entries cache; null until the first getCommandsInfo call fills it.
	 */
	private CommandInfo[] commands;
	
	private static final String GROUP_NAME = "application";
	
	/**
	 * Same text as LIST_SCHEDULES_FLAG, but each is read only by its own command (destroy or
	 * list), so they do not clash.
	 */
	private static final String DESTROY_SCHEDULE_FLAG = "-s";

	//info columns 
	private static final String PROPERTY_NAME_COLUMN = "PropertyName";
	
	private static final String PROPERTY_VALUE_COLUMN = "Value";
	
	/**
	 * Width of each cell in the two-column property table printed by the info command.
	 */
	private static final int CELL_WIDTH = 30;
		
	/**
	 * 30 * 3 = 90 characters of separator under the info header.
	 */
	private static final int SEPARATOR_LINE_WIDTH = CELL_WIDTH*3;
	
	//list columns 
	private static final String LIST_INSTANCES_FLAG = "-i";
		
	/**
	 * Checked only as the first parameter of the list command, after the "-i" check.
	 */
	private static final String LIST_SCHEDULES_FLAG = "-s";
	
	private static final String NAME_COLUMN = "Application Name";
	
	private static final String CONTAINER_COLUMN = "Container PID";
	
	private static final String LAUNCHABLE_COLUMN = "Launchable";
		
	private static final String LOCKED_COLUMN = "Locked";
	
	private static final String SERVICE_PID_COLUMN = "PID";
	
	private static final String STATE_COLUMN = "State";
	
	private static final String INSTANCE_ID_COLUMN = "InstanceID";
		
	private static final String SCHEDULE_ID_COLUMN = "Schedule ID";
		
	private static final String SCHEDULE_ARGUMENTS_COLUMN = "Arguments";
	
	private static final String SCHEDULE_TOPIC_COLUMN = "Topic";
	
	private static final String SCHEDULE_FILTER_COLUMN = "Event Filter";
	
	private static final String SCHEDULE_DESCRIPTOR_COLUMN = "Descriptor PID";
	
	private static final String SCHEDULE_RECURRING_COLUMN = "Recurring";
	
	
	//schedule flags
	private static final String ARGUMENTS_FLAG = "-a";
	
	private static final String RECURRING_FLAG = "-r";
	
	private static final String FILTER_FLAG = "-f";
	
	
	/**
	 * Width of each cell in the list tables and in the per-schedule blocks.
	 */
	private static final int CELL_WIDTH_LIST = 23;
	
	/**
	 * 23 * 5 = 115 characters, matching the five columns of the descriptor and handle tables.
	 */
	private static final int SEPARATOR_LINE_WIDTH_LIST = CELL_WIDTH_LIST*5;
	
	
	//Schedule command parameters
	private String scheduleId;
	
	/**
	 * PID of the descriptor to schedule; taken from the first positional parameter left after flag
	 * removal.
	 */
	private String pid;
	
	/**
	 * Parsed "-a" map, or null when the flag is absent or its value has a token without '='.
	 */
	private Map arguments;
	
	private String topic;
	
	/**
	 * Value following "-f", or null when the flag is absent.
	 */
	private String eventFilter;
	
	/**
	 * True only when "-r" appears somewhere in the schedule parameters.
	 */
	private boolean recurring;
	
	
	/**
	 * The descriptor argument is not kept; only the context is stored.
	 */
	public ApplicationAdminCommands(ApplicationDescriptor appAdmin, BundleContext context)
	{
		this.context = context;
	}

	public String getGroupName()
	{
		return GROUP_NAME;
	}	
	
	public String getGroupHelpMessage()
	{
		return "Holds the Application Admin Service commands";
	}	
	
	public void executeCommand(String command, String[] params, PrintStream writer)
	{
		
		// 4096 is only the initial capacity; the buffer grows to hold any amount of output.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
		
		synchronized (lock) {
			// The handler writes into the byte buffer instead of the caller's stream, so nothing
			// reaches the caller while the lock is held.
			executeCommand0(command, params, new PrintStream(baos, false));
		}
	
		try {
			// The whole collected output, including any stack trace printed by executeCommand0, is
			// copied to the caller in a single call.
			baos.writeTo(writer);
		} catch (IOException e) {
				//should never happen
		}
	}
	
	/**
	 * With no parameters it lists descriptors; otherwise only the first parameter is examined
	 * ("-i" for instances, "-s" for schedules) and any later parameters are ignored.
	 */
	private void listPerformed(String[] params, PrintStream writer) throws Exception
	{	
		if(params.length == 0)
		{
			//list installed applications
			listDescriptors(writer);
		} 
		else if (params.length > 0 )
		{
			//list application instances
			if(params[0].equals(LIST_INSTANCES_FLAG))
			{
				listHandles(writer);
				return;
			}
			//list schedules
			if(params[0].equals(LIST_SCHEDULES_FLAG))
			{
				listSchedules(writer);
				return;
			}
			// Reached when the first parameter is neither recognized flag.
			writer.println("Invalid parameters");
		}
		else 
		{
			writer.println("Invalid parameters");
		}
	}
	
	private void listSchedules(PrintStream writer)
	{
		// With a null filter every registered ScheduledApplication service is returned.
		ServiceReference[] refs = null;
		
		try
		{
			refs = context.getServiceReferences(ScheduledApplication.class.getName(), null);
		} catch (InvalidSyntaxException e)
		{
			// The exception is printed to the standard error stream, not the command output, and
			// refs stays null, so the method then reports no schedules.
			e.printStackTrace();
		}
		
		// getServiceReferences returns null rather than an empty array when nothing matches.
		if(refs == null)
		{
			writer.println("There are no schedules");
			return;
		}
		
		// Each schedule is printed as its own vertical block of label/value rows framed by
		// separator lines, instead of one row in a shared table.
		for (int i = 0; i < refs.length; i++)
		{
			ScheduledApplication[] schedules = new ScheduledApplication[refs.length];
			schedules[i] = (ScheduledApplication)context.getService(refs[i]);
			
			ApplicationDescriptor scheduleDescriptor = schedules[i].getApplicationDescriptor();
			
			Map descriptorProperties = scheduleDescriptor.getProperties(null);
			
			Map scheduleArgs = schedules[i].getArguments();
			
			String scheduleFilter = schedules[i].getEventFilter();
			
			
			Util.printSeperatorLine(writer, SEPARATOR_LINE_WIDTH_LIST);
			
			
			Util.printCell(writer, SCHEDULE_DESCRIPTOR_COLUMN, CELL_WIDTH_LIST);
			// The owning descriptor's "service.pid" property, read with a null locale.
			Util.printCell(writer, descriptorProperties.get("service.pid").toString(), CELL_WIDTH_LIST);
			Util.println(writer);
			
			Util.printCell(writer, SCHEDULE_ID_COLUMN, CELL_WIDTH_LIST);
			Util.printCell(writer, schedules[i].getScheduleId(), CELL_WIDTH_LIST);
			Util.println(writer);
			
			Util.printCell(writer, SCHEDULE_TOPIC_COLUMN, CELL_WIDTH_LIST);
			Util.printCell(writer, schedules[i].getTopic(), CELL_WIDTH_LIST);
			Util.println(writer);
			
			Util.printCell(writer, SCHEDULE_ARGUMENTS_COLUMN, CELL_WIDTH_LIST);
			// A schedule created without arguments shows "no args" instead of a null value.
			Util.printCell(writer, scheduleArgs == null ? "no args" : scheduleArgs.toString()
					, CELL_WIDTH_LIST);
			Util.println(writer);
			
			Util.printCell(writer, SCHEDULE_FILTER_COLUMN, CELL_WIDTH_LIST);
			Util.printCell(writer, scheduleFilter == null ? "no filter" : scheduleFilter
					, CELL_WIDTH_LIST);
			Util.println(writer);
			
			Util.printCell(writer, SCHEDULE_RECURRING_COLUMN, CELL_WIDTH_LIST);
			Util.printCell(writer, schedules[i].isRecurring() ? "Yes" : "No"
					, CELL_WIDTH_LIST);
			Util.println(writer);
			
			Util.printSeperatorLine(writer, SEPARATOR_LINE_WIDTH_LIST);
			// Releases the service obtained for this reference once its block is printed.
			context.ungetService(refs[i]);
		}
	}	
	
	private void listHandles(PrintStream writer) throws InvalidSyntaxException
	{
		// Each running application instance is registered as an ApplicationHandle service.
		ServiceReference[] refs = context.getServiceReferences(ApplicationHandle.class.getName(), null);
		
		if(refs == null)
		{
			writer.println("There are no running applications");
			return;
		}
		
		// Header row of five columns, matching the five cells printed for each handle.
		Util.printCell(writer, INSTANCE_ID_COLUMN, CELL_WIDTH_LIST);
		Util.printCell(writer, NAME_COLUMN, CELL_WIDTH_LIST);
		Util.printCell(writer, CONTAINER_COLUMN, CELL_WIDTH_LIST);
		Util.printCell(writer, SERVICE_PID_COLUMN, CELL_WIDTH_LIST);
		Util.printCell(writer, STATE_COLUMN, CELL_WIDTH_LIST);
		Util.printSeperatorLine(writer, SEPARATOR_LINE_WIDTH_LIST);
		
		
		for (int i = 0; i < refs.length; i++)
		{
			ApplicationHandle[] handles =  new ApplicationHandle[refs.length]; 
			handles[i] = (ApplicationHandle)context.getService(refs[i]);
		
			ApplicationDescriptor handleDescriptor = handles[i].getApplicationDescriptor();
				
			Map descriptorProperties = handleDescriptor.getProperties(null);
			
			// The instance id is what the destroy command expects as its parameter.
			Util.printCell(writer, handles[i].getInstanceId().toString(), CELL_WIDTH_LIST);
			// Name, container and PID come from the owning descriptor, not from the handle.
			Util.printCell(writer, descriptorProperties.get("application.name").toString(), CELL_WIDTH_LIST);
			Util.printCell(writer, descriptorProperties.get("application.container").toString(), CELL_WIDTH_LIST);
			Util.printCell(writer, descriptorProperties.get("service.pid").toString(), CELL_WIDTH_LIST);
			Util.printCell(writer, handles[i].getState()
					, CELL_WIDTH_LIST);
			Util.println(writer);
			// Releases the handle service after its row is printed.
			context.ungetService(refs[i]);
		}
	}
	
	private void listDescriptors(PrintStream writer) throws InvalidSyntaxException
	{
		// One ApplicationDescriptor service is registered for each installed application.
		ServiceReference[] refs = context.getServiceReferences(ApplicationDescriptor.class.getName(), null);
		
		if(refs == null)
		{
			writer.println("There are no installed applications");
			return;
		}
		
		Util.printCell(writer, SERVICE_PID_COLUMN, CELL_WIDTH_LIST);
		Util.printCell(writer, NAME_COLUMN, CELL_WIDTH_LIST);
		Util.printCell(writer, CONTAINER_COLUMN, CELL_WIDTH_LIST);
		Util.printCell(writer, LAUNCHABLE_COLUMN, CELL_WIDTH_LIST);
		Util.printCell(writer, LOCKED_COLUMN, CELL_WIDTH_LIST);
		Util.printSeperatorLine(writer, SEPARATOR_LINE_WIDTH_LIST);
		
		
		for (int i = 0; i < refs.length; i++)
		{
			ApplicationDescriptor[] descriptors =  new ApplicationDescriptor[refs.length]; 
			descriptors[i] = (ApplicationDescriptor)context.getService(refs[i]);
			
			Map descriptorProperties = descriptors[i].getProperties(null);
			
			// Both flags are cast to Boolean, so each descriptor must carry them as Boolean
			// values; a missing or differently typed value throws, and executeCommand0 prints the
			// stack trace.
			Boolean launchableAppBoolean = (Boolean)descriptorProperties.get("application.launchable");
			boolean isLaunchableApp = launchableAppBoolean.booleanValue();
			
			Boolean lockedAppBoolean = (Boolean)descriptorProperties.get("application.locked" );
			boolean isLockedApp = lockedAppBoolean.booleanValue();
			
			
			// The PID in the first column is the value that info, launch, lock, unlock and
			// schedule match against.
			Util.printCell(writer, descriptorProperties.get("service.pid").toString(), CELL_WIDTH_LIST);
			Util.printCell(writer, descriptorProperties.get("application.name").toString(), CELL_WIDTH_LIST);
			Util.printCell(writer, descriptorProperties.get("application.container").toString(), CELL_WIDTH_LIST);
			Util.printCell(writer, isLaunchableApp ? "Yes" : "No"
					, CELL_WIDTH_LIST);
			Util.printCell(writer, isLockedApp ? "Yes" : "No"
					, CELL_WIDTH_LIST);
			Util.println(writer);
		}
	}
	
	/**
	 * One parameter destroys an instance; two parameters whose first is "-s" remove a schedule.
	 * More than two prints an error, while zero parameters, or two without "-s", print nothing.
	 */
	private void destroyPerformed(String[] params, PrintStream writer) throws Exception
	{
		if(params.length == 1)
		{
			//destroy application instance
			ServiceReference[] refs = context.getServiceReferences(ApplicationHandle.class.getName(), null);
			
			if(refs == null)
			{
				writer.println("There are no running applications");
				return;
			}
			
			// destroyInstance searches only the handle references fetched here.
			destroyInstance(params[0], writer, refs);
			return;
		}
		else if(params.length == 2 && params[0].equals(DESTROY_SCHEDULE_FLAG))
		{
			//destroy schedule	
			ServiceReference[] refs = context.getServiceReferences(ScheduledApplication.class.getName(), null);
			
			if(refs == null)
			{
				writer.println("There are no schedules");
				return;
			}
			
			destroySchedule(params[1], writer, refs);
			return;
		}
		
		// Reached only when neither branch above matched.
		if(params.length > 2)
		{
			// no such command
			writer.println("Invalid parameters count.");
			return;		
		}
	}
	
	/**
	 * Scans the handles in reference order and destroys only the first whose instance id equals
	 * param, releasing each service it fetched on both the match and no-match paths.
	 */
	private void destroyInstance(String param, PrintStream writer, ServiceReference[] refs)
	{
		for (int i = 0; i<refs.length; i++)
		{
			ApplicationHandle[] handles = new ApplicationHandle[refs.length];
			handles[i]=(ApplicationHandle)context.getService(refs[i]);
				
			String instanceID = handles[i].getInstanceId();
			
			if (instanceID.equals(param))
			{
			 	handles[i].destroy();
				writer.println(NLS.fmt("Application {0} destroyed", instanceID)); 			
				// Released after destroy and printing, because the handle is still needed until
				// then.
				context.ungetService(refs[i]);
				return;
			}						
			context.ungetService(refs[i]);
		}
		
		// Printed only after every handle was checked without a match.
		writer.println(NLS.fmt("No such application {0}", param)); 	
	}
	
	/**
	 * Scans schedules for an exact schedule-id match and removes only the first one found.
	 */
	private void destroySchedule(String param, PrintStream writer, ServiceReference[] refs)
	{		
		for (int i = 0; i<refs.length; i++)
		{
			ScheduledApplication[] schedules =  new ScheduledApplication[refs.length]; 
			schedules[i] = (ScheduledApplication)context.getService(refs[i]);
					
			if(schedules[i].getScheduleId().equals(param))
			{
				schedules[i].remove();
				
				// The id is read from the schedule again after remove() to build the message.
				writer.println(NLS.fmt("Schedule {0} removed", schedules[i].getScheduleId())); 
				
				return;
			}	
		}
		
		writer.println(NLS.fmt("No such schedule {0}", param)); 
	}
	
	/**
	 * params[0] must be a descriptor PID; with no parameters, indexing it throws once at least one
	 * descriptor exists, and the exception is printed by executeCommand0.
	 */
	private void infoPerformed(String[] params, PrintStream writer) throws Exception
	{
		ServiceReference[] refs = context.getServiceReferences(ApplicationDescriptor.class.getName(), null);
		
		if(refs == null)
		{
			writer.println("There are no installed applications");
			return;
		}
		
		for (int i = 0; i < refs.length; i++)
		{
			ApplicationDescriptor[] descriptors = new ApplicationDescriptor[refs.length];
			descriptors[i] = (ApplicationDescriptor)context.getService(refs[i]);
			
			Map descriptorProperties = descriptors[i].getProperties(null);
		
			// Object.equals on the stored property value, so a match needs a value equal to the
			// given String.
			if(descriptorProperties.get("service.pid").equals(params[0])){
				// Prints only the first descriptor whose PID matches.
				printApplicationInfo(writer, descriptorProperties);
				return;
			}			
		}
		
		writer.println(NLS.fmt("No such application {0}", params[0]));
	}
	
	/**
	 * Prints a name/value header, then one row per property key in the map's own iteration order.
	 */
	private void printApplicationInfo(PrintStream writer, Map descriptorProperties)
	{
		Util.printCell(writer, PROPERTY_NAME_COLUMN, CELL_WIDTH);
		Util.printCell(writer, PROPERTY_VALUE_COLUMN, CELL_WIDTH);
		Util.printSeperatorLine(writer, SEPARATOR_LINE_WIDTH);
				
		// Keys are copied to an array first; each one is converted with toString when printed.
		Object[] descriptorPropertyKeys =  descriptorProperties.keySet().toArray();
			
		for (int i = 0; i < descriptorPropertyKeys.length; i++)
		{
			printProperty(writer, descriptorProperties, descriptorPropertyKeys[i].toString());
		}
	}
	
	private void printProperty(PrintStream writer, Map descriptorProperties, String propertyName)
	{	
		Util.printCell(writer, propertyName , CELL_WIDTH);
	
		Object value = descriptorProperties.get(propertyName);
		// A key with no value prints "Not set" rather than failing on null.
		String propertyValue = value == null ? null : value.toString();
		
		if(propertyValue == null)
		{
			propertyValue = "Not set";
		}
			
		Util.printCell(writer, propertyValue, CELL_WIDTH);
		
		Util.println(writer);
	}
	
	/**
	 * params[0] is the PID; an optional params[1] holds "key=value" pairs. With three or more
	 * parameters a matching PID takes neither branch, so, for example, {"p","a=1","x"} ends with
	 * "No such application p".
	 */
	private void launchPerformed(String[] params, PrintStream writer) throws Exception
	{	
		Map arguments;
		
		ServiceReference[] refs = context.getServiceReferences(ApplicationDescriptor.class.getName(), null);
		
		if(refs == null)
		{
			writer.println("There are no installed applications");
			return;
		}
		
		for (int i = 0; i < refs.length; i++)
		{
			ApplicationDescriptor[] descriptors = new ApplicationDescriptor[refs.length];
			descriptors[i] = (ApplicationDescriptor)context.getService(refs[i]);
			
			Map descriptorProperties = descriptors[i].getProperties(null);
			
			if(descriptorProperties.get("service.pid").equals(params[0]))
			{			
				if(params.length == 1)
				{
					//launch an application without arguments
					descriptors[i].launch(null);

					// The message repeats the descriptor's own "service.pid" value.
					writer.println(NLS.fmt("Application {0} launched", descriptorProperties.get("service.pid")));
					
					return;
				} else if(params.length == 2)
				{
					//launch an application with arguments
					arguments = parseMap(params[1]);				
				
					// parseMap returned null because some token had no '='; nothing is launched.
					if(arguments == null)
					{
						writer.println("Invalid arguments. Read help.");
						return;
					}
				
					descriptors[i].launch(arguments);
					writer.println(NLS.fmt("Application {0} launched", descriptorProperties.get("service.pid")));
					return;
				}
			}			
		}
		
		writer.println(NLS.fmt("No such application {0}", params[0]));
	}
	
	/**
	 * Splits on commas and cuts each token at its first '='. For example, "a=1,b=x=y" gives {a=1,
	 * b=x=y}; "a=1,b" gives null; an empty string gives an empty map. StringTokenizer skips empty
	 * tokens, so "a=1,,b=2" still parses, and a repeated key keeps its last value.
	 */
	public Map parseMap(String param)
	{
		Map arguments = new Hashtable();
		
		StringTokenizer argumentTokens = new StringTokenizer(param, ",");
		
		while(argumentTokens.hasMoreTokens()){
			String argumentCouple = argumentTokens.nextToken();
			int separatorIndex = argumentCouple.indexOf('=');
			
			if(separatorIndex == -1)
			{
				return null;
			}
			
			// "=v" yields the empty string as the key; nothing here rejects it.
			String argumentKey = argumentCouple.substring(0, separatorIndex);
			String argumentValue = argumentCouple.substring(separatorIndex + 1, 
								argumentCouple.length());
			arguments.put(argumentKey, argumentValue);
		}

		return arguments;
	}
	
	/**
	 * Finds the descriptor with the PID in params[0] and locks only the first match.
	 */
	private void lockPerformed(String[] params, PrintStream writer) throws Exception
	{		
		ServiceReference[] refs = context.getServiceReferences(ApplicationDescriptor.class.getName(), null);
		
		if(refs == null)
		{
			writer.println("There are no installed applications");
			return;
		}
		
		for (int i = 0; i < refs.length; i++)
		{
			ApplicationDescriptor[] descriptors = new ApplicationDescriptor[refs.length];
			descriptors[i] = (ApplicationDescriptor)context.getService(refs[i]);
			
			Map descriptorProperties = descriptors[i].getProperties(null);
			
			if(descriptorProperties.get("service.pid").equals(params[0]))
			{			
				//lock an application
				descriptors[i].lock();
				
				writer.println(NLS.fmt("Application {0} locked", descriptorProperties.get("service.pid")));
				return;
			}			
		}
		
		writer.println(NLS.fmt("No such application {0}", params[0]));
	}
	
	/**
	 * Finds the descriptor whose PID equals the parsed pid field and schedules it with the other
	 * parsed fields. Parsing happens inside the loop, so the "no installed applications" message
	 * takes priority over bad input.
	 */
	private void schedulePerformed(String[] params, PrintStream writer) throws Exception
	{		
		ServiceReference[] refs = context.getServiceReferences(ApplicationDescriptor.class.getName(), null);
		
		if(refs == null)
		{
			writer.println("There are no installed applications");
			return;
		}
		
		for (int i = 0; i < refs.length; i++)
		{
			ApplicationDescriptor[] descriptors = new ApplicationDescriptor[refs.length];
			descriptors[i] = (ApplicationDescriptor)context.getService(refs[i]);
			
			Map descriptorProperties = descriptors[i].getProperties(null);
			
			// A false result, meaning fewer than three positional parameters remain, ends the
			// command on the first descriptor checked.
			if(!parseScheduleParams(params, writer))
			{
				writer.println("Invalid input. Read help.");
				return;
			}
			
			if(descriptorProperties.get("service.pid").equals(pid))
			{			
				//Schedule an application	
				descriptors[i].schedule(scheduleId, arguments, topic, eventFilter, recurring);
				
				writer.println(NLS.fmt("Application {0} scheduled", descriptorProperties.get("service.pid")));
				return;
			}			
		}
		
		writer.println(NLS.fmt("No such application {0}", pid));
	}
	
	/**
	 * Strips the optional flags in the order -a, -f, -r, then reads pid, scheduleId and topic from
	 * the first three remaining parameters; extras are ignored. Example:
	 * {"p","s1","t","-a","k=v","-r"} loses "-a" and "k=v" at index 3, has no "-f", loses "-r" at
	 * index 3, leaving {"p","s1","t"}.
	 */
	private boolean parseScheduleParams(String[] params, PrintStream writer)
	{
		// Only the first occurrence of each flag is honoured; a positional value spelled exactly
		// like a flag would be taken as that flag.
		int flagIndex = getFlagIndex(params, ARGUMENTS_FLAG);
		if(flagIndex == -1)
		{
			arguments = null;
		}
		else
		{
			int argumentsIndex = flagIndex + 1;
			
			// If "-a" is the last parameter, flagIndex + 1 is out of range and the exception is
			// printed by executeCommand0.
			arguments = parseMap(params[argumentsIndex]);
			
			// Removing the same index twice drops the flag first, then its value, which has
			// shifted into that index.
			params = getRemainingParams(params, flagIndex);
			params = getRemainingParams(params, flagIndex);
		}
		
		flagIndex = getFlagIndex(params, FILTER_FLAG);
		if(flagIndex == -1)
		{
			eventFilter = null;
		}
		else
		{
			int filterIndex = flagIndex + 1;
			
			// The filter text is kept as given.
			eventFilter = params[filterIndex];
			
			params = getRemainingParams(params, flagIndex);
			params = getRemainingParams(params, flagIndex);
		}
		
		flagIndex = getFlagIndex(params, RECURRING_FLAG);
		if(flagIndex == -1)
		{
			recurring = false;
		}
		else
		{
			recurring = true;
			
			// "-r" takes no value, so only the flag itself is removed.
			params = getRemainingParams(params, flagIndex);
		}
		
		// The three required positional values must still be present after flag removal.
		if(params.length < 3)
		{
			return false;
		}
		
		pid  = params[0];
		scheduleId = params[1];
		topic = params[2];
		
		return true;
	}
	
	/**
	 * Returns a copy of params, one shorter, with the element at flagIndex left out; flagIndex
	 * must be a valid index, so the copy is always exactly full.
	 */
	private String[] getRemainingParams(String[] params, int flagIndex)
	{
		String[] remainingParams = new String[params.length - 1];
		
		for (int i = 0, j = 0; i < params.length; i++)
		{
			if(i == flagIndex)
			{
				continue;
			}
			else
			{
				remainingParams[j] = params[i];
				j++;
			}
		}
		return remainingParams;
	}
	
	/**
	 * Exact, case-sensitive search returning the first matching index, or -1.
	 */
	private int getFlagIndex(String[] params, String flag)
	{		
		for(int i = 0; i < params.length; i++)
		{
			if(flag.equals(params[i]))
			{
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Finds the descriptor with the PID in params[0] and unlocks only the first match.
	 */
	private void unlockPerformed(String[] params, PrintStream writer) throws Exception
	{	
		ServiceReference[] refs = context.getServiceReferences(ApplicationDescriptor.class.getName(), null);
		
		if(refs == null)
		{
			writer.println("There are no installed applications");
			return;
		}
		
		for (int i = 0; i < refs.length; i++)
		{
			ApplicationDescriptor[] descriptors = new ApplicationDescriptor[refs.length];
			descriptors[i] = (ApplicationDescriptor)context.getService(refs[i]);
			
			Map descriptorProperties = descriptors[i].getProperties(null);
			
			if(descriptorProperties.get("service.pid").equals(params[0]))
			{			
				//unlock an application
				descriptors[i].unlock();
				
				writer.println(NLS.fmt("Application {0} unlocked", descriptorProperties.get("service.pid")));
				return;
			}			
		}
		
		writer.println(NLS.fmt("No such application {0}", params[0]));
	}
	
	/**
	 * Each command accepts its full name or a short alias, compared case-sensitively.
	 */
	private void executeCommand0(String command, String[] params, PrintStream writer)
	{
		try
		{
			if (command.equals("list") || command.equals("ls"))
			{
				listPerformed(params, writer);
			} else if(command.equals("destroy") || command.equals("dr"))
			{
				destroyPerformed(params, writer);
			} else if(command.equals("info") || command.equals("i"))
			{
				infoPerformed(params, writer);
			} else if(command.equals("launch") || command.equals("ln"))
			{
				launchPerformed(params, writer);
			} else if(command.equals("lock") || command.equals("lk"))
			{
				lockPerformed(params, writer);
			} else if(command.equals("unlock") || command.equals("ulk"))
			{
				unlockPerformed(params, writer);
			} else if(command.equals("schedule") || command.equals("sd"))
			{
				schedulePerformed(params, writer);
			} else
			{	//no such command
				writer.println(NLS.fmt("Unknown command '{0}'!", command));
				return;
			}	
		}
		catch(Throwable th)
		{
			// Any Throwable from a handler, including casting and index errors, is printed into
			// the command output instead of reaching the caller.
			th.printStackTrace(writer);
		}
	}
	
	/**
	 * Help entries are built on the first call and the same array is returned afterwards.
	 */
	public CommandInfo[] getCommandsInfo()
	{
		if (commands != null)
		{
			return commands;
		}
		
		// Seven entries, one per command that executeCommand0 dispatches.
		commands = new CommandInfo[7];
		
		//list
		//list command takes zero arguments or one flag
		commands[0] = new CommandInfo(new String[] {"list", "ls"}, 
				"List currently installed applications.",
				new String[] {
					LIST_INSTANCES_FLAG, "List application instances",
					LIST_SCHEDULES_FLAG, "List schedules",
				}
			);
		
		//destroy
		commands[1] = new CommandInfo(new String[] {"destroy", "dr"}, 
				"Destroy an application instance or schedule.",
				new String[] {
					"[instacne id/sid]", 
					"Instance ID of the application to be destroyed or Schedule ID, if '-s' flag is used", 
					"-s", "The flag for destroying schedule"
				}
			);
		
		//info
		commands[2] = new CommandInfo(new String[] {"info", "i"}, 
				"Print an info for the requested application.",
				new String[] {
					"pid",
					"PID of the requested application",
				}
			);
		
		//launch
		commands[3] = new CommandInfo(new String[] {"launch", "ln"}, 
				"Launch applications.",
				new String[] {
					"pid",
					"PID of the requested application",

					"arguments",
					"Arguments parameter is application specific." +
				    "Arguments should have the following structure:" +
					"key1=value1,key2=value2,key3=value3...."
				}
			);
		
		//lock
		commands[4] = new CommandInfo(new String[] {"lock", "lk"}, 
				"Lock application.",
				new String[] {
					"pid",
					"PID of the requested application"
				}
			);
		
		//schedule
		commands[5] = new CommandInfo(new String[] {"schedule", "sd"}, 
				"Scheduling can be used to launch a new application instance in " +
				"the future when a specific event occurs, if needed on a recurring " +
				"basis.", 
				new String[] {
					"PID",
					"Package ID of the application to be scheduled. Must be first parameter",
					
					"Schedule Id",
					"An id for this application that identifies the schedule, even over" +
					" system restarts. Ids must be unique for one application. Must " +
					"be second parameter",
					
					"Topic",
					"The topic of the event that must trigger the launch of the " +
					"application. Must be third parameter",
					
					"-a",
					"Arguments should be after that flag if any." +
					" In case of no arguments that flag should be ignored.",
					"Arguments",
					"These arguments will be passed to the application in the launch method." +
					" The keys in this map must not be null or the empty string." +
					" Arguments should have the following structure:" +
					"key1=value1,key2=value2,key3=value3....",
					
					"-f",
					"Filter should be after that flag if one." +
					" In case of no filter that flag should be ignored",
					"Filter",
					"A filter that is passed to the Event Admin for subscribing" +
					"to specific events. The syntax of the string is the same as an " +
					"OSGi Framework filter.",
					
					"-r",
					"If that flag is used then recurring value is set to 'true' for that schedule 'false' otherwise. For 'recurring' schedule it is known that it " +
					"repeatedly launches the application when the specified events occur until the schedule is canceled."
				}
			);
		
		//unlock
		commands[6] = new CommandInfo(new String[] {"unlock", "ulk"}, 
				"Unlock application.",
				new String[] {
					"pid",
					"PID of the requested application"
				}
			);
		// Returns the array now stored in the cache.
		return commands;
	}
}
