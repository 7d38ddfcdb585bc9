/* Stand-in for the platform's metatype helper service: validates and converts configuration
 * properties against the object class definition of their PID. */
package com.zalnoren.mbs.services.metatype;

import java.util.Dictionary;

public interface MetaTypeUtils {
	/** @return the type code and the text of the object. */
	String[] getTypeAndString(Object obj);

	/**
	 * @param action 0 validates the given properties only, 2 checks the required ones too.
	 * @return the errors by property name; empty when there are none.
	 */
	Dictionary<String, String> validateProperties(String pid, Dictionary<String, Object> properties, int action);

	/** @return the properties converted to the types of their attribute definitions. */
	Dictionary<String, Object> convertProperties(String pid, Dictionary<String, Object> properties);
}
