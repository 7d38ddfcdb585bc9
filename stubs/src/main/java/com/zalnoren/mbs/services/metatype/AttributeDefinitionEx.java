/* Stand-in for the platform's extended attribute definition. */
package com.zalnoren.mbs.services.metatype;

import java.util.Dictionary;

import org.osgi.service.metatype.AttributeDefinition;

public interface AttributeDefinitionEx extends AttributeDefinition {
	/** @return the class name of the enum type of the values, or null. */
	String getEnumType();

	/** @return the modifier of the named property of the definition, or null. */
	String getModifier(String propertyName);

	/** @return the extended properties of the definition. */
	Dictionary getProperties();
}
