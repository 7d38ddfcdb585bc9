/*
 * Holds the subsystem commands' user-facing messages as public String constants, and the private
 * constructor keeps the class from being instantiated. Each constant is a pattern whose numbered
 * placeholders ({0}, {1}, {2}) take values supplied when the message is formatted. BUNDLE_NAME
 * names a messages properties resource in this package.
 */
package com.zalnoren.mbs.impl.services.commands.subsystem;

import com.zalnoren.util.propertiesfile.NLS;

public final class Messages extends NLS {

    public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.commands.subsystem.messages";
    public static final String LOCALE = "";

    public static final String NO_BUNDLE_ID = "No bundle with id {0}!";
    public static final String MANIFEST_SUB_INFO = "Manifest information for subsystem with id {0}";
    public static final String NO_SUCH_COMMAND = "No such command - {0}!";
    public static final String CANNOT_GET_INPUT_STREAM = "Cannot get an input stream to {0}!";
    public static final String OPERATION_PERFORMED = "Operation {0} successfully performed on id {1}!";
    /**
     * Takes three values: the command, the id and the error text.
     */
    public static final String ERROR_PERFORMING_COMMAND = "Error performing command {0} on id {1} - {2}!";
    public static final String CANNOT_GET_SUB_UTILS = "Cannot get SubsystemUtils service!";
    public static final String REFLECTION_ERROR = "Reflection error - {0}!";
    public static final String SUBSYSTEM_INSTALL_SUCCESS = "Subsystem with id {0} successfully installed!";
    /**
     * States the rule that -s must be the first option given to install; when it is not, nothing
     * is installed.
     */
    public static final String INSTALL_START_OPTION = "-s option should be the first option to install command! No installation will be performed! ";
    public static final String NO_SUCH_OPTION = "No such option - {0}!";
    public static final String NO_SUB_ID = "No subsystem with id {0}!";
    public static final String ERROR_SUBSYSTEM_INSTALL = "Error installing subsystem {0} from location {1}";
    public static final String NOT_ENOUGH_PARAMETERS = "Not enough parameters for this command!";

    private Messages() {
    }
}
