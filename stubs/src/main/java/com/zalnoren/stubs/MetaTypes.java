/* Stand-in for the platform's metatype services: the MetaDataManager, which holds the metatype of
 * each bundle (OSGI-INF/metatype/*.xml, read by Felix MetaType's reader), the ObjectClassCreator,
 * which reads a metatype document given to it, and the MetaTypeUtils, which validates and converts
 * configuration properties against the object class definition of their PID. */
package com.zalnoren.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.metatype.AD;
import org.apache.felix.metatype.DefaultMetaTypeProvider;
import org.apache.felix.metatype.Designate;
import org.apache.felix.metatype.MetaData;
import org.apache.felix.metatype.MetaDataReader;
import org.apache.felix.metatype.OCD;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;
import org.osgi.util.tracker.BundleTracker;

import com.zalnoren.mbs.services.metatype.AttributeDefinitionEx;
import com.zalnoren.mbs.services.metatype.MetaDataManager;
import com.zalnoren.mbs.services.metatype.MetaTypeProviderExtern;
import com.zalnoren.mbs.services.metatype.MetaTypeUtils;
import com.zalnoren.mbs.services.metatype.Util;
import com.zalnoren.mbs.services.metatype.ObjectClassCreator;

class MetaTypes extends BundleTracker<Object> implements MetaDataManager, ObjectClassCreator, MetaTypeUtils {
	private static final String[] TYPES = { "?", "String", "Long", "Integer", "Short", "Character", "Byte", "Double",
		"Float", "BigInteger", "BigDecimal", "Boolean", "Password" };

	/** The providers of each bundle, one per metatype document. */
	private final Map<Long, List<Provider>> data = new ConcurrentHashMap<Long, List<Provider>>();

	MetaTypes(BundleContext context) {
		super(context, Bundle.RESOLVED | Bundle.STARTING | Bundle.ACTIVE, null);
	}

	@Override
	public Object addingBundle(Bundle bundle, BundleEvent event) {
		updateBundleData(bundle);
		return bundle;
	}

	@Override
	public void removedBundle(Bundle bundle, BundleEvent event, Object object) {
		data.remove(bundle.getBundleId());
	}

	public void updateBundleData(Bundle bundle) {
		List<Provider> providers = new ArrayList<Provider>();
		Enumeration<URL> files = bundle.findEntries("OSGI-INF/metatype", "*.xml", false);
		while (files != null && files.hasMoreElements()) {
			try {
				providers.add(new Provider(bundle, new MetaDataReader().parse(files.nextElement())));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (providers.isEmpty()) {
			data.remove(bundle.getBundleId());
		} else {
			data.put(bundle.getBundleId(), providers);
		}
	}

	public void deleteBundleData(long[] bundleIds) {
		if (bundleIds == null) {
			data.clear();
		}
		for (int i = 0; bundleIds != null && i < bundleIds.length; i++) {
			data.remove(bundleIds[i]);
		}
	}

	/** @return the providers of the PID, in bundle order. */
	private List<Provider> providers(String pid) {
		List<Provider> found = new ArrayList<Provider>();
		for (List<Provider> providers : data.values()) {
			for (Provider provider : providers) {
				if (provider.getDesignate(pid) != null) {
					found.add(provider);
				}
			}
		}
		Collections.sort(found, (a, b) -> Long.compare(a.getBundle().getBundleId(), b.getBundle().getBundleId()));
		return found;
	}

	/** @param original unused: one provider is held per PID and document. */
	public MetaTypeProviderExtern getMetaTypeProvider(String pid, boolean original) {
		List<Provider> found = providers(pid);
		return found.isEmpty() ? null : found.get(0);
	}

	public MetaTypeProviderExtern getAggregatedMetaTypeProvider(String pid) {
		final List<Provider> found = providers(pid);
		return found.isEmpty() ? null : new MetaTypeProviderExtern() {
			public ObjectClassDefinition getObjectClassDefinition(String id, String locale) {
				return found.get(0).getObjectClassDefinition(id, locale);
			}

			public String[] getLocales() {
				return found.get(0).getLocales();
			}

			@Override
			public String toString() {
				StringBuilder sb = new StringBuilder();
				for (Provider provider : found) {
					sb.append(provider);
				}
				return sb.toString();
			}
		};
	}

	public String getMetaTypeProviderVersion(String pid) {
		List<Provider> found = providers(pid);
		return found.isEmpty() ? null : found.get(0).getBundle().getVersion().toString();
	}

	public long getProvidingBundle(String pid) {
		List<Provider> found = providers(pid);
		return found.isEmpty() ? -1 : found.get(0).getBundle().getBundleId();
	}

	public String[] getMetaTypeProvidedPids(long bundleId) {
		return getMetaTypeProvidedPids(bundleId, new String[] { "Config" });
	}

	public String[] getMetaTypeProvidedFactoryPids(long bundleId) {
		return getMetaTypeProvidedPids(bundleId, new String[] { "FactoryConfig" });
	}

	public String[] getMetaTypeProvidedPids(long bundleId, String[] types) {
		List<String> types2 = types == null ? Arrays.asList("Config", "FactoryConfig") : Arrays.asList(types);
		List<String> pids = new ArrayList<String>();
		List<Provider> providers = data.get(bundleId);
		for (int i = 0; providers != null && i < providers.size(); i++) {
			for (Object o : providers.get(i).getDesignates()) {
				Designate designate = (Designate) o;
				String pid = designate.getFactoryPid() != null ? designate.getFactoryPid() : designate.getPid();
				if (types2.contains(designate.getFactoryPid() != null ? "FactoryConfig" : "Config")) {
					ObjectClassDefinition ocd = providers.get(i).getObjectClassDefinition(pid, null);
					pids.add(pid);
					pids.add(ocd != null ? ocd.getName() : null);
				}
			}
		}
		return pids.toArray(new String[pids.size()]);
	}

	public String parseXML(InputStream in, int type) {
		try {
			return describe(new MetaDataReader().parse(in));
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** @return the class name (with [] for an array) and the text of the object. */
	public String[] getTypeAndString(Object obj) {
		Class<?> type = obj.getClass();
		if (type.isArray()) {
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < java.lang.reflect.Array.getLength(obj); i++) {
				list.add(java.lang.reflect.Array.get(obj, i));
			}
			return new String[] { type.getComponentType().getName() + "[]", list.toString() };
		}
		return new String[] { type.getName(), obj.toString() };
	}

	/** @return the object class definition of the PID (or factory PID), or null. */
	private ObjectClassDefinition ocd(String pid) {
		MetaTypeProviderExtern provider = getMetaTypeProvider(pid, false);
		return provider == null ? null : provider.getObjectClassDefinition(pid, null);
	}

	public Dictionary<String, String> validateProperties(String pid, Dictionary<String, Object> properties, int action) {
		Dictionary<String, String> errors = new Hashtable<String, String>();
		ObjectClassDefinition ocd = ocd(pid);
		AttributeDefinition[] ads = ocd == null ? null : ocd.getAttributeDefinitions(ObjectClassDefinition.REQUIRED);
		for (int i = 0; ads != null && i < ads.length; i++) {
			if (action == 2 && properties.get(ads[i].getID()) == null) {
				errors.put(ads[i].getID(), "missing required value");
			}
		}
		ads = ocd == null ? null : ocd.getAttributeDefinitions(ObjectClassDefinition.ALL);
		for (int i = 0; ads != null && i < ads.length; i++) {
			Object value = properties.get(ads[i].getID());
			String error = value != null ? ads[i].validate(value.toString()) : null;
			if (error != null && error.length() > 0) {
				errors.put(ads[i].getID(), error);
			}
		}
		return errors;
	}

	public Dictionary<String, Object> convertProperties(String pid, Dictionary<String, Object> properties) {
		Dictionary<String, Object> converted = new Hashtable<String, Object>();
		ObjectClassDefinition ocd = ocd(pid);
		AttributeDefinition[] ads = ocd == null ? new AttributeDefinition[0] : ocd.getAttributeDefinitions(ObjectClassDefinition.ALL);
		for (Enumeration<String> keys = properties.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			Object value = properties.get(key);
			for (AttributeDefinition ad : ads) {
				if (ad.getID().equals(key) && value instanceof String) {
					String[] values = ad.getCardinality() == 0 ? new String[] { (String) value } : ((String) value).split(",");
					value = Util.getRealObject(values, ad.getCardinality(), ad.getType());
				}
			}
			converted.put(key, value);
		}
		return converted;
	}

	/** @return the object class definitions and designates of the document, as text. */
	static String describe(MetaData metaData) {
		StringBuilder sb = new StringBuilder();
		for (Object o : metaData.getObjectClassDefinitions().values()) {
			OCD ocd = (OCD) o;
			sb.append("OCD ").append(ocd.getID()).append(": ").append(ocd.getName());
			sb.append(ocd.getDescription() != null ? " - " + ocd.getDescription() : "").append('\n');
			for (Object a : ocd.getAttributeDefinitions().values()) {
				AD ad = (AD) a;
				sb.append("  AD ").append(ad.getID()).append(" (").append(ad.getName()).append("): ");
				sb.append(TYPES[ad.getType()]).append(", cardinality ").append(ad.getCardinality());
				sb.append(ad.isRequired() ? ", required" : ", optional");
				if (ad.getDefaultValue() != null) {
					sb.append(", default ").append(Arrays.asList(ad.getDefaultValue()));
				}
				if (ad.getOptionValues() != null) {
					sb.append(", options ").append(Arrays.asList(ad.getOptionValues()));
				}
				sb.append('\n');
			}
		}
		for (Object o : metaData.getDesignates()) {
			Designate designate = (Designate) o;
			sb.append(designate.getFactoryPid() != null ? "Factory PID " + designate.getFactoryPid() : "PID " + designate.getPid());
			sb.append(" -> OCD ").append(designate.getObject() != null ? designate.getObject().getOcdRef() : null).append('\n');
		}
		return sb.toString();
	}

	/** The metatype of one document of a bundle; its attribute definitions are AttributeDefinitionEx. */
	private static class Provider extends DefaultMetaTypeProvider implements MetaTypeProviderExtern {
		private final MetaData metaData;

		Provider(Bundle bundle, MetaData metaData) {
			super(bundle, metaData);
			this.metaData = metaData;
		}

		@Override
		public ObjectClassDefinition getObjectClassDefinition(String id, String locale) {
			final ObjectClassDefinition ocd = super.getObjectClassDefinition(id, locale);
			if (ocd == null) {
				throw new IllegalArgumentException("No object class definition for " + id);
			}
			final OCD raw = (OCD) metaData.getObjectClassDefinitions().get(getDesignate(id).getObject().getOcdRef());
			return new ObjectClassDefinition() {
				public String getName() {
					return ocd.getName();
				}

				public String getID() {
					return ocd.getID();
				}

				public String getDescription() {
					return ocd.getDescription();
				}

				public InputStream getIcon(int size) throws IOException {
					return ocd.getIcon(size);
				}

				public AttributeDefinition[] getAttributeDefinitions(int filter) {
					AttributeDefinition[] ads = ocd.getAttributeDefinitions(filter);
					for (int i = 0; ads != null && i < ads.length; i++) {
						ads[i] = new AdEx(ads[i], (AD) raw.getAttributeDefinitions().get(ads[i].getID()));
					}
					return ads;
				}
			};
		}

		@Override
		protected List getDesignates() {
			return super.getDesignates();
		}

		@Override
		public String toString() {
			Bundle bundle = getBundle();
			return "bundle " + bundle.getBundleId() + " (" + bundle.getSymbolicName() + " " + bundle.getVersion() + "), "
				+ metaData.getSource() + "\n" + describe(metaData);
		}
	}

	/** An attribute definition whose modifiers and properties are the attributes of other namespaces in its XML element. */
	private static class AdEx implements AttributeDefinitionEx {
		private final AttributeDefinition ad;
		private final Map<?, ?> extra;

		AdEx(AttributeDefinition ad, AD raw) {
			this.ad = ad;
			this.extra = raw != null && raw.getOptionalAttributes() != null ? raw.getOptionalAttributes() : Collections.emptyMap();
		}

		public String getEnumType() {
			return null;
		}

		public String getModifier(String propertyName) {
			Object value = extra.get(propertyName);
			return value != null ? value.toString() : null;
		}

		public Dictionary getProperties() {
			return extra.isEmpty() ? null : new Hashtable<Object, Object>(extra);
		}

		public String getName() {
			return ad.getName();
		}

		public String getID() {
			return ad.getID();
		}

		public String getDescription() {
			return ad.getDescription();
		}

		public int getCardinality() {
			return ad.getCardinality();
		}

		public int getType() {
			return ad.getType();
		}

		public String[] getOptionValues() {
			return options(ad.getOptionValues());
		}

		public String[] getOptionLabels() {
			return options(ad.getOptionLabels());
		}

		/** Felix MetaType gives an empty array where there are no options; the MetaType rule is null. */
		private static String[] options(String[] options) {
			return options != null && options.length > 0 ? options : null;
		}

		public String validate(String value) {
			return ad.validate(value);
		}

		public String[] getDefaultValue() {
			return ad.getDefaultValue();
		}
	}
}
