/*
 * Implements the "deployment" command group, which lists, installs, uninstalls and describes
 * deployment packages through the DeploymentAdmin passed to the constructor. Uninstall and details
 * narrow the admin's current packages by a case-insensitive substring match on the symbolic name.
 * Install and the name search cast the admin to ExtendedDeploymentAdmin, so the service passed in
 * must implement that type. Listings sort with one of two shared static comparators: by name
 * alone, or with stale packages first.
 */
package com.zalnoren.mbs.impl.services.commands.ng;

import com.zalnoren.mbs.impl.services.commands.osgimobile.Util;
import com.zalnoren.mbs.services.deploymentadmin.ExtendedDeploymentAdmin;
import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import org.osgi.framework.BundleContext;
import org.osgi.service.deploymentadmin.BundleInfo;
import org.osgi.service.deploymentadmin.DeploymentAdmin;
import org.osgi.service.deploymentadmin.DeploymentException;
import org.osgi.service.deploymentadmin.DeploymentPackage;

/**
 * Provides the ability to list information abut packages.
 */
public class DeploymentAdminCommands extends AnnotatedCommands {
	
    /**
     * Set once in the constructor and used by every command; the constructor does not check it for
     * null.
     */
    private final DeploymentAdmin deploymentAdmin;
    /**
     * Neither comparator holds any state, so one static instance of each is shared by every sort.
     */
    private final static DeploymentComparatorDefault deploymentCompDef = new DeploymentComparatorDefault();
    private final static DeploymentComparatorWithOption deploymentCompOpt = new DeploymentComparatorWithOption();

    public DeploymentAdminCommands(DeploymentAdmin depAdmin, BundleContext context) {
		super(context, "deployment", "Holds the Deployment Admin commands.");
		deploymentAdmin = depAdmin;
	}

	@Command(description="Lists the collected deployment packages.",
    				aliases="ls"
	 )
    public void ls(@Option(name="s",def="false",description="If set, sort results by state then symbolic name. If not set or false, results are sorted by only symbolic name.") boolean sort){   
    	// Null and empty both mean that no package is installed.
    	DeploymentPackage[] packages = deploymentAdmin.listDeploymentPackages();
    	if(packages == null || packages.length == 0){
    		println("No packages found.");
    		return;
    	}
    	if(sort){
    		Arrays.sort(packages, deploymentCompOpt);
    	}
    	else{
    		Arrays.sort(packages, deploymentCompDef);
    	}
    	println("%-10s %-15s %s", new Object[]{"State", "Version", "Symbolic Name"});
    	dashLine();
    	for(int i=0; i<packages.length; i++){
    		// Staleness is the only state shown: a stale package prints "Stale", and any other
    		// prints "Active".
    		String state = (packages[i].isStale() ? "Stale" : "Active");
    		println("%-10s %-15s %s", new Object[]{state,PCommandsUtils.trimFromRight(packages[i].getVersion().toString(), 15),packages[i].getName()});
    	}
    	println("");
    }
    
    @Command(description="Installs a deployment package.",
    				aliases="i"
	 )
    public void install(@Option(name="b",def="false",description="If set, installs bundle with the given location as deployment package.") boolean bundle,
    					@Argument(description="The location of the deployment package.",required = true) String location) throws IOException, DeploymentException{
    	// The cast gives access to the install call that takes a properties table along with the
    	// stream.
    	ExtendedDeploymentAdmin dpAdmin = (ExtendedDeploymentAdmin) deploymentAdmin;
    	InputStream dpIn = Util.openFile(location);
    	// A capacity of 2 with load factor 1 holds the two entries at most that are added here
    	// without resizing.
    	Hashtable properties = new Hashtable(2, 1);
    	// With -b the stream is marked as a plain bundle and its location is recorded; otherwise
    	// it is installed as a deployment package.
    	if(bundle){
    		properties.put("PACKAGE_TYPE", "OSGi.bundle");
    		properties.put("Location", location);
    	}
    	else{
    		properties.put("PACKAGE_TYPE", "OSGi.DP");
    	}
    	DeploymentPackage dp;
    	// The stream is closed in finally, so it is released even when installation throws, and dp
    	// is read only after a successful install.
    	try {
    		dp = dpAdmin.installDeploymentPackage(dpIn, properties);
    	} finally {
    		dpIn.close();
    	}
    	println("Package installed:%s", new Object[]{dp.getName()});
    }
    
    @Command(description = "Uninstalls deployment package(s).",
             aliases = "un"
    )
    public void uninstall(@Option(name = "f", def = "false", description = "If set, forces uninstall of the deployment package(s).") boolean uninstallForced, 
                          @Argument(description = "Part of the symbolic name(s) of all deployment package(s) to uninstall.", required = true) String symbolicName) throws DeploymentException{
        DeploymentPackage[] dp;
        dp = findDeploymentPackages(symbolicName);
        // Null comes back only for a null name. When nothing matches, the array is empty and the
        // loop prints nothing.
        if(dp == null){
            println("No packages available that match the symbolic name : %s ", new Object[]{symbolicName});
            return;
        }
        for(int i=0; i<dp.length; i++){
            // A forced uninstall reports failure by returning false, which prints a failure line
            // and moves on to the next match. The plain uninstall reports failure by throwing
            // DeploymentException, which ends the loop. Both messages name the search text, not
            // each package.
            if(uninstallForced){
                boolean isUninstalled = dp[i].uninstallForced();
                if(!isUninstalled){
                    println("Uninstall failed for deployment package: %s", new Object[]{symbolicName});
                    continue;
                }
            }
            else{
                dp[i].uninstall();
            }
            println("Uninstall successful for deployment package: %s", new Object[]{symbolicName});
        }
    }
    
    @Command(description="Lists details about deployment packages. Lists bundles specified in the manifest of the deployment package(s), resources specified in the manifest of the deployment package(s), and deployment package(s) header values.",
             aliases = "d"
    )
    public void details(@Argument(description="The symbolic name(or part of it) of the deployment package.", required = true) String symbolicName){
        // For each matched package, prints bundles, then resources, then headers.
        DeploymentPackage[] results = findDeploymentPackages(symbolicName);
            for(int i=0; i<results.length; i++){
                print("\n\n");
                println("Deployment Package: %s", new Object[]{results[i].getName()});
                dashLine();
                bundlesDetails(results[i]);
                print("\n");
                resourcesDetails(results[i]);
                print("\n");
                headerDetails(results[i]);
            }
    }
    
    /**
     * Matching ignores case, so "core" finds "Abc.Core.Dp". Returns null only when symbolicName is
     * null.
     */
    private DeploymentPackage[] findDeploymentPackages(String symbolicName){
        ExtendedDeploymentAdmin dpAdmin = (ExtendedDeploymentAdmin) deploymentAdmin;
        if(symbolicName == null)
            return null;
        DeploymentPackage[] toFilter = dpAdmin.listDeploymentPackages();
        List<DeploymentPackage> result = new ArrayList();
        for(int i=0; i<toFilter.length; i++){
            if (toFilter[i].getName().toLowerCase().contains(symbolicName.toLowerCase()))
                result.add(toFilter[i]);
        }
        return result.toArray(new DeploymentPackage[result.size()]);
    }
    
    private void bundlesDetails(DeploymentPackage dp){
        println("Bundles:");
        BundleInfo[] bundles =  dp.getBundleInfos();
        for (int i = 0; bundles != null && i < bundles.length; i++){
            println("\t%s, v%s", new Object[]{bundles[i].getSymbolicName(), bundles[i].getVersion()});
        }
    }
    
    private void resourcesDetails(DeploymentPackage dp){
        println("Resources:");
        String[] resources = dp.getResources();
        for(int i = 0; resources != null && i < resources.length; i++){
            println("\t%s", new Object[]{resources[i]});
        }
    
    }
    
    private void headerDetails(DeploymentPackage dp){
        String dpManifest = dp.getHeader("ManifestFile");
        if(null == dpManifest){
            println("Missing header names!");
            return;
        }
        // Splits the manifest text into lines and takes each line's text before its first colon as
        // a header name. For example, "Bundle-Version: 1.0" gives "Bundle-Version", and a line
        // without a colon is skipped. The names are then sorted, and each value is fetched again
        // with getHeader and shown quoted, or as "No value".
        StringTokenizer mfTokens = new StringTokenizer(dpManifest, "\r\n");
        String currentHeader = null;
        List headersList = new ArrayList();
        int separatorIndex;
        String value;
        while(mfTokens.hasMoreTokens()){
            currentHeader = mfTokens.nextToken();
            separatorIndex = currentHeader.indexOf(':');
            if(-1 != separatorIndex){
                headersList.add(currentHeader.substring(0, separatorIndex));
            }
        }
        Collections.sort(headersList);
        String[] results = (String[])headersList.toArray(new String[headersList.size()]);
        println("%-47s %s", new Object[]{"Header:", "Value:"});
        for(int i = 0; i < results.length; i++){
            value = dp.getHeader(results[i]);
            value = (value != null) ? '"' + value + '"' : "No value";
            println("\t%-47s %s", new Object[]{PCommandsUtils.trimFromRight(results[i], 37), value});
        }
    }
    
    private final static class DeploymentComparatorDefault implements Comparator<DeploymentPackage>{
    	public int compare(DeploymentPackage o1,DeploymentPackage o2){ 
    		return o1.getName().compareTo(o2.getName());  
    	} 
    } 
    
    /**
     * Stale packages sort before active ones, and packages in the same state sort by name. For
     * example, active "a" and stale "b" give the order b, a.
     */
    private final static class DeploymentComparatorWithOption implements Comparator<DeploymentPackage>{
    	public int compare(DeploymentPackage o1,DeploymentPackage o2){ 
    		if(o1.isStale() && !o2.isStale()){
    			return -1;
    		}
    		if(!o1.isStale() && o2.isStale()){
    			return 1;
    		}
    		return o1.getName().compareTo(o2.getName());  
    	} 
    } 
}
