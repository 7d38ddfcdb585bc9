/*
 * Supplies the "http" command group, whose ls command lists HTTP alias registrations from the
 * HttpHelper. When bundles are given, ls keeps only the aliases registered by them, then sorts by
 * alias name and prints a three-column table. Each registration's bundle id is looked up through
 * the bundle context for display.
 */
package com.zalnoren.mbs.impl.services.commands.ng;

import com.zalnoren.mbs.services.http.AliasProperties;
import com.zalnoren.mbs.services.http.HttpHelper;
import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.pcommands.BundleUtils;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class HttpCommands extends AnnotatedCommands {
   private final HttpHelper httpHelper;
   private static final AliasComparator aliasComparator = new AliasComparator();

   public HttpCommands(HttpHelper httpHelper, BundleContext context) {
      super(context, "http", "Holds the HTTP Service commands.");
      this.httpHelper = httpHelper;
   }

   @Command(
      description = "Lists the HTTP aliases."
   )
   public void ls(@Option(name = "b",
      def = "<nil>",
      description = "Limits the results to aliases, registered by the specified bundle(s).") final Bundle[] bundles) {
      AliasProperties[] aliases = this.httpHelper.getAliases();
      if (null != aliases) {
         if (bundles != null) {
            aliases = this.filterBundles(aliases, bundles);
         }
         // An empty bundle array makes filterBundles return null, which ends here. A non-empty
         // array with no matching aliases instead yields an empty array, so only the header and
         // dash line are printed.
         if (aliases == null) {
            this.println("No aliases available.", new Object[0]);
            return;
         }
         Arrays.sort(aliases, aliasComparator);
         this.printAliasRegistrations(aliases);
      } else {
         this.println("No aliases available!", new Object[0]);
      }

   }

   /**
    * Keeps, in input order, each alias whose registering bundle id equals the id of any given
    * bundle. For example, aliases from bundles 3, 5 and 3 filtered by bundle 3 give the two
    * aliases from bundle 3.
    */
   private AliasProperties[] filterBundles(final AliasProperties[] aliases, final Bundle[] bundles) {
      if(bundles != null && bundles.length == 0) {
         return null;
      }
      List<AliasProperties> result = new ArrayList<AliasProperties>();
      for(AliasProperties aliasProps : aliases) {
         boolean matches = false;
         for(int j = 0; j < bundles.length; j++) {
            if (aliasProps.getBundleId() == bundles[j].getBundleId()) {
               matches = true;
            }
         }
         if (matches) {
            result.add(aliasProps);
         }
      }
      return result.toArray(new AliasProperties[result.size()]);
   }

   private void printAliasRegistrations(AliasProperties[] aliases) {
      // The column widths 25 and 30 are the same limits passed to trimFromRight below, so the rows
      // line up under the header.
      this.println("%-25s %-30s %s", new Object[]{"Alias", "Resource Path", "Bundle"});
      this.dashLine();

      for(int i = 0; aliases != null && i < aliases.length; ++i) {
         AliasProperties ap = aliases[i];
         // BundleContext.getBundle returns null when no installed bundle has that id; in that case
         // the raw id is printed instead of the bundle description.
         Bundle bundle = this.bundleContext.getBundle(ap.getBundleId());
         this.println("%-25s %-30s %s", new Object[]{PCommandsUtils.trimFromRight(ap.getAlias(), 25), PCommandsUtils.trimFromRight(ap.getResourcePath() != null ? ap.getResourcePath() : "n/a", 30), bundle != null ? BundleUtils.toString(bundle) : ap.getBundleId()});
      }

      this.println("", new Object[0]);
   }

   private static final class AliasComparator implements Comparator<AliasProperties> {
      private AliasComparator() {
      }

      @Override
      public int compare(AliasProperties o1, AliasProperties o2) {
         // Uses natural String order, which is case-sensitive, so "/Zeta" sorts before "/alpha".
         return o1.getAlias().compareTo(o2.getAlias());
      }
   }
}
