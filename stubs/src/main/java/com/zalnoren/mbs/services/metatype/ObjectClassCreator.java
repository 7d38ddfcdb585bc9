/* Stand-in for the platform's metatype XML reader service. */
package com.zalnoren.mbs.services.metatype;

import java.io.InputStream;

public interface ObjectClassCreator {
	/**
	 * @param type 1 for a metatype document.
	 * @return the object class definitions that the document holds, as text.
	 */
	String parseXML(InputStream in, int type);
}
