/* Stand-in for the platform's metatype provider handed out by the MetaDataManager. */
package com.zalnoren.mbs.services.metatype;

import org.osgi.service.metatype.MetaTypeProvider;

public interface MetaTypeProviderExtern extends MetaTypeProvider {
}
