/*
 * Implements the shell commands of the "application" group, which list, inspect, launch, lock,
 * unlock, schedule and remove OSGi applications by reading the service registry. Each command gets
 * an inherited ServiceTracker for ApplicationDescriptor, ApplicationHandle or
 * ScheduledApplication, takes its current service references, and resolves each reference to a
 * service object before acting on it. Single-target commands find descriptors by an exact
 * service.pid match, while the descriptor listing and details use a substring match. Two of the
 * listings sort, by PID or by schedule ID, using the inner comparators. All listings print
 * fixed-width columns and cut long values with trimFromRight.
 */
package com.zalnoren.mbs.impl.services.commands.ng;

import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.application.ApplicationDescriptor;
import org.osgi.service.application.ApplicationException;
import org.osgi.service.application.ApplicationHandle;
import org.osgi.service.application.ScheduledApplication;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Provides the ability to list information abut applications.
 */
public class ApplicationAdminCommands extends AnnotatedCommands {
    /**
     * The string returned by an ApplicationHandle's getState() right after launch is compared with
     * this value to tell the user whether the instance came up.
     */
    private final static String STATE_RUNNING = "RUNNING";
    /**
     * Neither comparator holds state of its own, so one instance of each is reused by every
     * listing call.
     */
    private final ScheduleComparator scheduleComparator = new ScheduleComparator();
    private final ApplicationComparator applicationComparator = new ApplicationComparator();
    

    /**
     * Registers these commands under the group name "application", with a help text, and passes
     * the bundle context to the base class.
     */
    public ApplicationAdminCommands(BundleContext bc) {
        super(bc, "application", "Holds the Application Admin Service commands.");
    }
    
    @Command(description = "Lists OSGi applications."
    )
    public void ls( @Option(name = "i", description = "If set, lists application instances instead.", def = "false") boolean instances,
                    @Option(name = "s", description = "If set, lists schedules instead.", def = "false") boolean schedules) throws InvalidSyntaxException{
        // -i takes precedence: with both -i and -s set, only instances are listed, and with
        // neither set the installed descriptors are listed.
        if(instances){
            listHandles();
        } else if(schedules){
            listSchedules();
        } else{
            listDescriptors();
        }
    }
    
    @Command(description = "Removes an application instance or schedule."
    )
    public void rm( @Option(name = "s", description = "If set, removes a schedule with the given ID.", def = "false") boolean schedule,
                    @Argument(description = "The ID of the instance or schedule.") String id) throws InvalidSyntaxException{
        // Without -s the ID is matched against the instance IDs of running handles, and with -s
        // against schedule IDs. A null reference array means no service of that kind is tracked,
        // so nothing is searched.
        if(!schedule){
            // remove app
            ServiceTracker serviceTracker = getServiceTracker(ApplicationHandle.class);
            ServiceReference[] refs = serviceTracker.getServiceReferences();
            if(refs == null){
                println("No running applications!");
                return;
            }else{
                removeInstance(id, refs);
            }
        }else{
            ServiceTracker serviceTracker = getServiceTracker(ScheduledApplication.class);
            ServiceReference[] refs = serviceTracker.getServiceReferences();
            if(refs == null){
                println("No schedules available!");
                return;
            }
            removeSchedule(id, refs);
        }
    }

    @Command(description = "Shows verbose information about application(s).",
             aliases = {"d"}
    )
    public void details( @Argument(description = "The pid, or part of it, of the application(s).") String pid) throws InvalidSyntaxException{
        // Matches by substring of service.pid, so a partial PID can print several applications.
        // Null means no descriptor service exists and an empty array means none matched, and both
        // cases print the same message.
        ApplicationDescriptor[] toPrint = getApplicationDescriptors(pid);
        if(toPrint == null || toPrint.length == 0){
            println("No installed applications!");
            return;
        }
        println("%-30s %s", new Object[]{"Property", "Value"});
        dashLine();
        for(int i = 0; i < toPrint.length; i++){
            // getProperties(null) asks for the properties in the default locale, and each
            // application's block ends with its own dash line.
            printApplicationInfo(toPrint[i].getProperties(null));
            dashLine();
        }
    }
    
    @Command(description = "Launches applications."
    )
    public void launch(@Argument(description = "The PID of the application.") String pid,
                       @Argument(description = "The properties of the application.") Map arguments) throws ApplicationException, InvalidSyntaxException{
        // Only an exact PID match is accepted here, unlike details, so a partial PID finds
        // nothing.
        ApplicationDescriptor toLaunch = getApplicationDescriptor(pid);
        if(toLaunch == null){
            println("No installed applications with pid: %s !", new Object[]{pid});
            return;
        }
        // With no argument map the application is launched with null arguments; otherwise the map
        // is passed to launch as given. In both branches the returned handle's state is checked at
        // once, and any state other than RUNNING prints a warning instead of the PID.
        if(arguments == null){
            ApplicationHandle returned = toLaunch.launch(null);
            if(STATE_RUNNING.equals(returned.getState()))
                println("Application launched:%s", new Object[]{toLaunch.getProperties(null).get(Constants.SERVICE_PID)});
            else{
                println("Tried to launch application ,but state is not running - possible problems with launch.");
            }
            return;
        }
        if(arguments != null){
            ApplicationHandle returned = toLaunch.launch(arguments);
            if(STATE_RUNNING.equals(returned.getState()))
                println("Application launched:%s", new Object[]{toLaunch.getProperties(null).get(Constants.SERVICE_PID)});
            else{
                println("Tried to launch application ,but state is not running - possible problems with launch.");
            }
            return;
        }
    }
    
    @Command(description = "Locks an application."
    )
    public void lock(@Argument(description = "The PID of the application to lock.") String pid) throws InvalidSyntaxException{
        ApplicationDescriptor toLock = getApplicationDescriptor(pid);
        if(toLock == null){
            println("No such application : %s", new Object[]{pid});
            return;
        }
        Map descriptorProperties = toLock.getProperties(null);
        toLock.lock();
        println("Application locked : %s", new Object[]{descriptorProperties.get(Constants.SERVICE_PID)});
    }
    
    @Command(description = "Unlocks an application."
    )
    public void unlock(@Argument(description = "The PID of the application to unlock.") String pid) throws InvalidSyntaxException{
        ApplicationDescriptor toUnlock = getApplicationDescriptor(pid);
        if(toUnlock == null){
            println("No installed applications.");
            return;
        }
        toUnlock.unlock();
        println("Application unlocked : %s", new Object[]{toUnlock.getProperties(null).get(Constants.SERVICE_PID)});
    }
    
    @Command(description = "Schedules a launch of a new application instance in the future, when a specified event occurs."
    )
    public void schedule( @Option(name = "a", description = "The arguments of the application.", def = "<nil>") Map arguments,
                            @Option(name = "f", description = "The filter that is passed to the Event Admin for the subscribing towards specific events.", def = "<nil>") Filter filter,
                            @Option(name = "r", description = "If set, repeatedly launched the application until the schedule is cancelled.", def = "false") boolean recurring,
                            @Argument(description = "The PID of the application.") String pid,
                            @Argument(description = "The unique schedule ID of the application. Persists upon restart.") String scheduleID,
                            @Argument(description = "The topic of the event that will trigger the launch of the application.") String topic) throws InvalidSyntaxException, ApplicationException{
        ApplicationDescriptor toSchedule = getApplicationDescriptor(pid);
        if(toSchedule == null){
            println("No installed applications!");
            return;
        }
        // The filter is passed in its string form, or as null when -f is absent. The schedule ID
        // given here is the value rm -s later matches against.
        toSchedule.schedule(scheduleID, arguments, topic, filter != null ? filter.toString() : null, recurring);
        println("Application scheduled : %s", new Object[]{toSchedule.getProperties(null).get(Constants.SERVICE_PID)});
    }

    /**
     * Prints one row per descriptor property, with the key left-aligned in 30 columns. A property
     * whose value is null, or whose toString() returns null, is shown as "Not set".
     */
    private void printApplicationInfo(Map descriptorProperties){
        Object[] descriptorPropertyKeys = descriptorProperties.keySet().toArray();
        String propertyValue;
        for(int i = 0; i < descriptorPropertyKeys.length; i++){
            // The value is looked up by the key's string form, not by the key object itself.
            Object value = descriptorProperties.get(descriptorPropertyKeys[i].toString());
            propertyValue = value != null ? value.toString() : null;
            if (propertyValue == null)
                propertyValue = "Not set";
            println("%-30s %s", new Object[]{descriptorPropertyKeys[i].toString(), propertyValue});
        }
    }

    /**
     * Walks the handle references in the order the tracker returned them and destroys the first
     * handle whose instance ID equals id exactly. A match returns at once, so the not-found line
     * runs only after no reference matched.
     */
    private void removeInstance(String id, ServiceReference[] refs){
        ServiceTracker serviceTracker;
        for(int i = 0; i < refs.length; i++){
            ApplicationHandle[] handles = new ApplicationHandle[refs.length];
            serviceTracker = getServiceTracker(ApplicationHandle.class);
            handles[i] = (ApplicationHandle) serviceTracker.getService(refs[i]);
            String instanceID = handles[i].getInstanceId();
            if(instanceID.equals(id)){
                handles[i].destroy();
               println("Application removed : %s", new Object[]{instanceID});
               return;
            }
        }
        println("No such application : %s", new Object[]{id});
    }

    /**
     * Same scan as removeInstance, but over scheduled applications: the first one whose schedule
     * ID equals id is removed with remove(), and the method returns.
     */
    private void removeSchedule(String id, ServiceReference[] refs){
        for(int i = 0; i < refs.length; i++){
            ScheduledApplication[] schedules = new ScheduledApplication[refs.length];
            ServiceTracker serviceTracker = getServiceTracker(ScheduledApplication.class);
            schedules[i] = (ScheduledApplication) serviceTracker.getService(refs[i]);
            if(schedules[i].getScheduleId().equals(id)){
                schedules[i].remove();
               println("Schedule removed : %s", new Object[]{schedules[i].getScheduleId()});
               return;
            }
        }
        println("No such schedule : %s", new Object[]{id});
    }

    /**
     * Prints one row per tracked schedule, sorted by schedule ID through scheduleComparator.
     */
    private void listSchedules(){
        ServiceReference[] refs = null;
        ServiceTracker serviceTracker = getServiceTracker(ScheduledApplication.class);
        refs = serviceTracker.getServiceReferences();
        if(refs == null){
            println("No schedules available!");
            return;
        }
        println("%-20s %-20s %-20s %-20s %-20s %s", new Object[]{"Schedule ID", "Descriptor PID", "Topic", "Arguments", "Event Filter", "Recurring"});
        println("-------------------------------------------------------------------------------------------------------");
        // Arrays.asList is backed by refs, so Collections.sort reorders refs itself, and the
        // toArray copy keeps that order.
        List<ServiceReference> toSort = Arrays.asList(refs);
        Collections.sort(toSort, scheduleComparator);
        refs = toSort.toArray(new ServiceReference[toSort.size()]);
        for(int i = 0; i < refs.length; i++){
            serviceTracker = getServiceTracker(ScheduledApplication.class);
            ScheduledApplication toPrint = (ScheduledApplication) serviceTracker.getService(refs[i]);
            printSchedule(toPrint);
        }
    }

    /**
     * Each text column is cut to 18 characters inside a 20-wide field, so at least two spaces
     * separate columns. For example, a 25-character topic becomes ".." plus its last 16
     * characters. Missing arguments or a missing filter show as "no args" or "no filter", and the
     * PID comes from the schedule's own descriptor.
     */
    private void printSchedule(ScheduledApplication schedule){
        ApplicationDescriptor scheduleDescriptor = schedule.getApplicationDescriptor();
        Map descriptorProperties = scheduleDescriptor.getProperties(null);
        Map scheduleArgs = schedule.getArguments();
        String scheduleFilter = schedule.getEventFilter();
        println("%-20s %-20s %-20s %-20s %-20s %s",new Object[]{
                                                                trimFromRight(schedule.getScheduleId(),18),
                                                                trimFromRight(descriptorProperties.get(Constants.SERVICE_PID).toString(),18),
                                                                trimFromRight(schedule.getTopic(),18),
                                                                trimFromRight((scheduleArgs == null ? "no args" : scheduleArgs.toString()),18),
                                                                trimFromRight((scheduleFilter == null ? "no filter" : scheduleFilter),18),
                                                                schedule.isRecurring() ? "Yes" : "No"
                                                              });
    }

    /**
     * Lists running instances with instance ID, application name, container PID and descriptor
     * PID, each cut to 18 characters, followed by the handle's untrimmed state. Rows follow the
     * tracker's reference order, since this listing does no sorting.
     */
    private void listHandles() throws InvalidSyntaxException{
        ServiceTracker serviceTracker = getServiceTracker(ApplicationHandle.class);
        ServiceReference[] refs = serviceTracker.getServiceReferences();
        if(refs == null){
            println("No running applications!");
            return;
        }
        println("%-20s %-20s %-20s %-20s %s", new Object[]{"Instance ID", "Application name", "Container PID", "Service PID", "State"});
        println("-------------------------------------------------------------------------------------------------------");
        for(int i = 0; i < refs.length; i++){
            ApplicationHandle[] handles = new ApplicationHandle[refs.length];
            handles[i] = (ApplicationHandle) serviceTracker.getService(refs[i]);
            ApplicationDescriptor handleDescriptor = handles[i].getApplicationDescriptor();
            Map descriptorProperties = handleDescriptor.getProperties(null);
            println("%-20s %-20s %-20s %-20s %s",new Object[]{
                                                                trimFromRight(handles[i].getInstanceId().toString(), 18),
                                                                trimFromRight(descriptorProperties.get(ApplicationDescriptor.APPLICATION_NAME).toString(), 18),
                                                                trimFromRight(descriptorProperties.get(ApplicationDescriptor.APPLICATION_CONTAINER).toString(), 18),
                                                                trimFromRight(descriptorProperties.get(Constants.SERVICE_PID).toString(), 18),
                                                                handles[i].getState()
                                                              });
        }
    }

    /**
     * An empty search string is contained in every PID, so this call returns every tracked
     * descriptor.
     */
    private void listDescriptors() throws InvalidSyntaxException{
        ApplicationDescriptor[] toList = getApplicationDescriptors("");
        if(toList== null || toList.length ==0){
            println("No installed applications!");
            return;
        }
        println("%-20s %-20s %-20s %-20s %s",new Object[]{"PID", "Application name", "Container PID", "Launchable", "Locked"});
        println("-------------------------------------------------------------------------------------------------------");
        Boolean launchableAppBoolean;
        boolean isLaunchableApp;
        Boolean lockedAppBoolean;
        boolean isLockedApp;
        List<ApplicationDescriptor> toSort = Arrays.asList(toList);
        Collections.sort(toSort, applicationComparator);
        toList = toSort.toArray(new ApplicationDescriptor[toSort.size()]);
        for(int i=0; i<toList.length; i++){
            Map descriptorProperties = toList[i].getProperties(null);
            // Both the launchable and the locked properties are cast to Boolean and unboxed, so
            // each descriptor listed must carry both.
            launchableAppBoolean =(Boolean) descriptorProperties.get(ApplicationDescriptor.APPLICATION_LAUNCHABLE);
            isLaunchableApp = launchableAppBoolean.booleanValue();
            lockedAppBoolean = (Boolean) descriptorProperties.get(ApplicationDescriptor.APPLICATION_LOCKED);
            isLockedApp = lockedAppBoolean.booleanValue();
            println("%-20s %-20s %-20s %-20s %s",new Object[]{
                                                                trimFromRight(descriptorProperties.get(Constants.SERVICE_PID).toString(), 18),
                                                                trimFromRight(descriptorProperties.get(ApplicationDescriptor.APPLICATION_NAME).toString(), 18),
                                                                trimFromRight(descriptorProperties.get(ApplicationDescriptor.APPLICATION_CONTAINER).toString(), 18),
                                                                (isLaunchableApp ? "Yes" : "No"),
                                                                (isLockedApp ? "Yes" : "No")
                                                               });
        }
    }

    /**
     * Keeps the right end of a long string and marks the cut with "..". The result is exactly
     * toLen characters whenever s.length() > toLen. For example, a 20-character string with toLen
     * 18 loses its first 4 characters and gains "..", giving 18. An 18-character string fits and
     * is returned as it is. A null input is returned as null.
     */
    private static String trimFromRight(String s, int toLen){
        if(s == null)       return null;
        if(s.length() <= toLen)      return s;
        return new StringBuilder(s).delete(0, (s.length() - toLen + 2)).insert(0,"..").toString();
    }

    /**
     * Returns the first tracked descriptor whose service.pid, as a string, equals pid exactly.
     * Returns null when no descriptor is tracked or none matches. Used by launch, lock, unlock and
     * schedule.
     */
    private ApplicationDescriptor getApplicationDescriptor(String pid){
        ServiceTracker serviceTracker = getServiceTracker(ApplicationDescriptor.class);
        ServiceReference[] refs = null;
        refs = serviceTracker.getServiceReferences();
        if(refs == null){
            return null;
        }
        for(int i = 0; i < refs.length; i++){
            ApplicationDescriptor[] descriptors = new ApplicationDescriptor[refs.length];
            serviceTracker = getServiceTracker(ApplicationDescriptor.class);
            descriptors[i] = (ApplicationDescriptor) serviceTracker.getService(refs[i]);
            Map descriptorProperties = descriptors[i].getProperties(null);
            if(descriptorProperties.get(Constants.SERVICE_PID).toString().equals(pid))
               return descriptors[i];
        }
        return null;
    }

    /**
     * Collects, in tracker order, every descriptor whose service.pid contains pid as a
     * case-sensitive substring. Returns null when no descriptor service is tracked, and an empty
     * array when some are tracked but none match; both callers test for both cases.
     */
    private ApplicationDescriptor[] getApplicationDescriptors(String pid){
        ServiceTracker serviceTracker = getServiceTracker(ApplicationDescriptor.class);
        ServiceReference[] refs = serviceTracker.getServiceReferences();
        List<ApplicationDescriptor> result = new ArrayList();
        if(refs == null){
            return null;
        }
        for(int i = 0; i < refs.length; i++){
            ApplicationDescriptor[] descriptors = new ApplicationDescriptor[refs.length];
            descriptors[i] = (ApplicationDescriptor) serviceTracker.getService(refs[i]);
            Map descriptorProperties = descriptors[i].getProperties(null);
            if(descriptorProperties.get(Constants.SERVICE_PID).toString().contains(pid))
               result.add(descriptors[i]);
        }
        return result.toArray(new ApplicationDescriptor[result.size()]);
    }

    /**
     * Orders schedule references by the natural String order of their schedule IDs. Each
     * comparison resolves both references to their ScheduledApplication services through the
     * tracker.
     */
    private final class ScheduleComparator implements Comparator<ServiceReference>{

        public int compare(ServiceReference o1, ServiceReference o2) {
            ServiceTracker tracker = getServiceTracker(ScheduledApplication.class);
            ScheduledApplication a1 = (ScheduledApplication)tracker.getService(o1);
        String id1 = a1.getScheduleId();
        ScheduledApplication a2 = (ScheduledApplication)tracker.getService(o2);
            String id2 = a2.getScheduleId();
            return id1.compareTo(id2);
        }
        
    }
    
    /**
     * Orders descriptors by the natural String order of their service.pid, so "a.b" comes before
     * "a.c". Used by listDescriptors.
     */
    private final class ApplicationComparator implements Comparator<ApplicationDescriptor>{

        public int compare(ApplicationDescriptor o1, ApplicationDescriptor o2) {
            Map descriptorProperties1 = o1.getProperties(null);
        String pid1 = descriptorProperties1.get(Constants.SERVICE_PID).toString();
            Map descriptorProperties2 = o2.getProperties(null);
            String pid2 = descriptorProperties2.get(Constants.SERVICE_PID).toString();
            return pid1.compareTo(pid2);
        }
        
    }
}
