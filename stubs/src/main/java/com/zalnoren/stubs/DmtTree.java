/* Stand-in for a DmtAdmin (no implementation is served): an in-memory device management tree under
 * ".", with sessions of the three lock modes. An atomic session works on a copy of the tree, which
 * its commit puts in place. Changes and session openings and closings are told to the matching
 * DmtEventListener services and posted to EventAdmin; executing a node sends an alert through the
 * RemoteAlertSender services that serve the session's principal. */
package com.zalnoren.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.dmt.Acl;
import org.osgi.service.dmt.DmtAdmin;
import org.osgi.service.dmt.DmtData;
import org.osgi.service.dmt.DmtEvent;
import org.osgi.service.dmt.DmtEventListener;
import org.osgi.service.dmt.DmtException;
import org.osgi.service.dmt.DmtSession;
import org.osgi.service.dmt.MetaNode;
import org.osgi.service.dmt.Uri;
import org.osgi.service.dmt.notification.AlertItem;
import org.osgi.service.dmt.notification.spi.RemoteAlertSender;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

class DmtTree implements DmtAdmin {
	/** The code of the alert that an executed node sends. */
	private static final int EXEC_ALERT = 1226;

	private final BundleContext context;
	private final AtomicInteger sessionIds = new AtomicInteger(1);
	/** The tree as committed. */
	private Node root = new Node(".", false);

	DmtTree(BundleContext context) {
		this.context = context;
	}

	public DmtSession getSession(String subtreeUri) throws DmtException {
		return getSession(null, subtreeUri, DmtSession.LOCK_TYPE_EXCLUSIVE);
	}

	public DmtSession getSession(String subtreeUri, int lockMode) throws DmtException {
		return getSession(null, subtreeUri, lockMode);
	}

	/**
	 * Unlike the DMT Admin specification, this stub takes no lock: an exclusive or shared session
	 * never waits for or blocks another session. The principal is not checked against any
	 * permission. Only the subtree's existence is checked before the session opens.
	 */
	public synchronized DmtSession getSession(String principal, String subtreeUri, int lockMode) throws DmtException {
		String rootUri = Uri.toUri(Uri.toPath(subtreeUri.endsWith("/") ? subtreeUri.substring(0, subtreeUri.length() - 1) : subtreeUri));
		if (!Uri.isAbsoluteUri(rootUri) || find(root, rootUri) == null) {
			throw new DmtException(subtreeUri, DmtException.NODE_NOT_FOUND, "No such node");
		}
		Session session = new Session(principal, rootUri, lockMode);
		session.fire(DmtEvent.SESSION_OPENED, new String[] { rootUri }, null);
		session.flush();
		return session;
	}

	/** @return the node of the absolute URI under the root, or null. */
	private static Node find(Node root, String uri) {
		String[] path = Uri.toPath(uri);
		Node node = ".".equals(path[0]) ? root : null;
		for (int i = 1; node != null && i < path.length; i++) {
			node = node.children.get(path[i]);
		}
		return node;
	}

	/** Tells the listeners and EventAdmin of an event. */
	private void deliver(DmtEvent event) {
		Map<String, Object> properties = new HashMap<String, Object>();
		for (String name : event.getPropertyNames()) {
			properties.put(name, event.getProperty(name));
		}
		int type = event.getType();
		String topic = "org/osgi/service/dmt/DmtEvent/" + (type == DmtEvent.ADDED ? "ADDED" : type == DmtEvent.DELETED ? "DELETED"
			: type == DmtEvent.REPLACED ? "REPLACED" : type == DmtEvent.SESSION_OPENED ? "SESSION_OPENED" : "SESSION_CLOSED");
		try {
			for (ServiceReference<DmtEventListener> ref : context.getServiceReferences(DmtEventListener.class, null)) {
				if (matches(ref, event)) {
					DmtEventListener listener = context.getService(ref);
					if (listener != null) {
						listener.changeOccurred(event);
						context.ungetService(ref);
					}
				}
			}
		} catch (InvalidSyntaxException e) {
			throw new IllegalStateException(e);
		}
		ServiceReference<EventAdmin> ref = context.getServiceReference(EventAdmin.class);
		EventAdmin eventAdmin = ref == null ? null : context.getService(ref);
		if (eventAdmin != null) {
			eventAdmin.postEvent(new Event(topic, properties));
			context.ungetService(ref);
		}
	}

	/** @return whether the listener's event mask has the event's type and its subtree holds a node of the event. */
	private static boolean matches(ServiceReference<?> ref, DmtEvent event) {
		Object mask = ref.getProperty("osgi.filter.event");
		if (mask instanceof Integer && (((Integer) mask).intValue() & event.getType()) == 0) {
			return false;
		}
		Object subtree = ref.getProperty("osgi.filter.subtree");
		if (subtree == null) {
			return true;
		}
		List<String> subtrees = subtree instanceof String[] ? Arrays.asList((String[]) subtree) : Arrays.asList(subtree.toString());
		boolean session = event.getType() == DmtEvent.SESSION_OPENED || event.getType() == DmtEvent.SESSION_CLOSED;
		for (String node : event.getNodes()) {
			for (String s : subtrees) {
				if (under(node, s) || (session && under(s, node))) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean under(String node, String subtree) {
		return node.equals(subtree) || node.startsWith(subtree + "/") || ".".equals(subtree);
	}

	/**
	 * Nodes live only in memory here, and no data plugin is consulted. A real DmtAdmin hands each
	 * subtree to the plugin that serves it.
	 */
	private static class Node {
		final String name;
		final boolean leaf;
		final Map<String, Node> children = new LinkedHashMap<String, Node>();
		DmtData value = DmtData.NULL_VALUE;
		String title;
		String type;
		int version;
		Date timestamp = new Date();

		Node(String name, boolean leaf) {
			this.name = name;
			this.leaf = leaf;
		}

		Node copy() {
			Node copy = new Node(name, leaf);
			copy.value = value;
			copy.title = title;
			copy.type = type;
			copy.version = version;
			copy.timestamp = timestamp;
			for (Node child : children.values()) {
				copy.children.put(child.name, child.copy());
			}
			return copy;
		}

		void changed() {
			version++;
			timestamp = new Date();
		}
	}

	private class Session implements DmtSession {
		private final int id = sessionIds.getAndIncrement();
		private final String principal;
		private final String rootUri;
		private final int lockType;
		private int state = STATE_OPEN;
		/** The tree the session works on: a copy for an atomic session. */
		private Node tree;
		/** The events not yet delivered: an atomic session's until its commit. */
		private final List<DmtEvent> events = new ArrayList<DmtEvent>();

		Session(String principal, String rootUri, int lockType) {
			this.principal = principal;
			this.rootUri = rootUri;
			this.lockType = lockType;
			this.tree = lockType == LOCK_TYPE_ATOMIC ? root.copy() : root;
		}

		void fire(final int type, final String[] nodes, final String[] newNodes) {
			final Map<String, Object> properties = new LinkedHashMap<String, Object>();
			properties.put("session.id", id);
			properties.put("nodes", nodes);
			if (newNodes != null) {
				properties.put("newnodes", newNodes);
			}
			events.add(new DmtEvent() {
				public int getType() {
					return type;
				}

				public int getSessionId() {
					return id;
				}

				public String[] getNodes() {
					return nodes;
				}

				public String[] getNewNodes() {
					return newNodes;
				}

				public String[] getPropertyNames() {
					return properties.keySet().toArray(new String[properties.size()]);
				}

				public Object getProperty(String key) {
					return properties.get(key);
				}
			});
		}

		/** Delivers the events so far. */
		void flush() {
			for (DmtEvent event : events) {
				deliver(event);
			}
			events.clear();
		}

		/** @return the absolute form of a URI, which is relative to the session root unless absolute. */
		private String absolute(String uri) throws DmtException {
			if (state != STATE_OPEN) {
				throw new DmtException(uri, DmtException.COMMAND_NOT_ALLOWED, "The session is not open");
			}
			String absolute = uri.length() == 0 ? rootUri : Uri.isAbsoluteUri(uri) ? uri : rootUri + "/" + uri;
			absolute = Uri.toUri(Uri.toPath(absolute));
			if (!under(absolute, rootUri)) {
				throw new DmtException(uri, DmtException.COMMAND_NOT_ALLOWED, "The node is outside the session");
			}
			return absolute;
		}

		private Node node(String uri) throws DmtException {
			Node node = find(tree, absolute(uri));
			if (node == null) {
				throw new DmtException(uri, DmtException.NODE_NOT_FOUND, "No such node");
			}
			return node;
		}

		private Node leaf(String uri) throws DmtException {
			Node node = node(uri);
			if (!node.leaf) {
				throw new DmtException(uri, DmtException.COMMAND_NOT_ALLOWED, "Not a leaf node");
			}
			return node;
		}

		/** Adds a node under its parent, which must be an interior node. */
		private Node add(String uri, boolean leaf) throws DmtException {
			String absolute = absolute(uri);
			String[] path = Uri.toPath(absolute);
			Node parent = path.length < 2 ? null : find(tree, Uri.toUri(Arrays.copyOf(path, path.length - 1)));
			if (parent == null || parent.leaf) {
				throw new DmtException(uri, DmtException.NODE_NOT_FOUND, "No interior parent node");
			}
			if (parent.children.containsKey(path[path.length - 1])) {
				throw new DmtException(uri, DmtException.NODE_ALREADY_EXISTS, "The node exists");
			}
			Node node = new Node(path[path.length - 1], leaf);
			parent.children.put(node.name, node);
			parent.changed();
			fire(DmtEvent.ADDED, new String[] { absolute }, null);
			return node;
		}

		/** Delivers the events at once, unless the session is atomic. */
		private void done() {
			if (lockType != LOCK_TYPE_ATOMIC) {
				flush();
			}
		}

		public int getState() {
			return state;
		}

		public int getLockType() {
			return lockType;
		}

		public String getPrincipal() {
			return principal;
		}

		public int getSessionId() {
			return id;
		}

		public String getRootUri() {
			return rootUri;
		}

		public void commit() throws DmtException {
			synchronized (DmtTree.this) {
				root = tree;
				tree = root.copy();
			}
			flush();
		}

		public void rollback() throws DmtException {
			tree = root.copy();
			events.clear();
		}

		public void close() throws DmtException {
			if (lockType == LOCK_TYPE_ATOMIC) {
				commit();
			}
			fire(DmtEvent.SESSION_CLOSED, new String[] { rootUri }, null);
			flush();
			state = STATE_CLOSED;
		}

		public void execute(String nodeUri, String data) throws DmtException {
			execute(nodeUri, null, data);
		}

		/**
		 * A real DmtAdmin hands execution to the node's plugin; this stub runs nothing. It only
		 * sends an alert through each RemoteAlertSender whose principals list holds the session's
		 * principal, or through one with no principals list when the session has no principal. It
		 * fails with ALERT_NOT_ROUTED when none matches.
		 */
		public void execute(String nodeUri, String correlator, String data) throws DmtException {
			String absolute = absolute(nodeUri);
			node(nodeUri);
			AlertItem[] items = { new AlertItem(absolute, null, null, data == null ? null : new DmtData(data)) };
			boolean sent = false;
			try {
				for (ServiceReference<RemoteAlertSender> ref : context.getServiceReferences(RemoteAlertSender.class, null)) {
					Object principals = ref.getProperty("principals");
					if (principals == null ? principal == null : principal != null && Arrays.asList((String[]) principals).contains(principal)) {
						context.getService(ref).sendAlert(principal, EXEC_ALERT, correlator, items);
						context.ungetService(ref);
						sent = true;
					}
				}
			} catch (Exception e) {
				throw new DmtException(nodeUri, DmtException.REMOTE_ERROR, e.getMessage(), e);
			}
			if (!sent) {
				throw new DmtException(nodeUri, DmtException.ALERT_NOT_ROUTED, "No alert sender serves the principal");
			}
		}

		/**
		 * Every existing node reports the same ACL, which grants all commands to every principal,
		 * and setNodeAcl always fails with FEATURE_NOT_SUPPORTED. The specification instead keeps
		 * a per-node ACL that a session can set.
		 */
		public Acl getNodeAcl(String nodeUri) throws DmtException {
			node(nodeUri);
			return new Acl(new String[] { "*" }, new int[] { Acl.ALL_PERMISSION });
		}

		public Acl getEffectiveNodeAcl(String nodeUri) throws DmtException {
			return getNodeAcl(nodeUri);
		}

		public void setNodeAcl(String nodeUri, Acl acl) throws DmtException {
			throw new DmtException(nodeUri, DmtException.FEATURE_NOT_SUPPORTED, "ACLs are fixed");
		}

		/**
		 * Copy here, and renameNode below, always fail with FEATURE_NOT_SUPPORTED, where the
		 * specification copies or renames the node.
		 */
		public void copy(String nodeUri, String newNodeUri, boolean recursive) throws DmtException {
			throw new DmtException(nodeUri, DmtException.FEATURE_NOT_SUPPORTED, "Copy is not supported");
		}

		public void createInteriorNode(String nodeUri) throws DmtException {
			createInteriorNode(nodeUri, null);
		}

		public void createInteriorNode(String nodeUri, String type) throws DmtException {
			add(nodeUri, false).type = type;
			done();
		}

		public void createLeafNode(String nodeUri) throws DmtException {
			createLeafNode(nodeUri, null, null);
		}

		public void createLeafNode(String nodeUri, DmtData value) throws DmtException {
			createLeafNode(nodeUri, value, null);
		}

		public void createLeafNode(String nodeUri, DmtData value, String mimeType) throws DmtException {
			Node node = add(nodeUri, true);
			node.value = value != null ? value : DmtData.NULL_VALUE;
			node.type = mimeType;
			done();
		}

		public void deleteNode(String nodeUri) throws DmtException {
			String absolute = absolute(nodeUri);
			String[] path = Uri.toPath(absolute);
			if (path.length < 2) {
				throw new DmtException(nodeUri, DmtException.COMMAND_NOT_ALLOWED, "The root cannot be deleted");
			}
			Node parent = find(tree, Uri.toUri(Arrays.copyOf(path, path.length - 1)));
			if (parent == null || parent.children.remove(path[path.length - 1]) == null) {
				throw new DmtException(nodeUri, DmtException.NODE_NOT_FOUND, "No such node");
			}
			parent.changed();
			fire(DmtEvent.DELETED, new String[] { absolute }, null);
			done();
		}

		public void renameNode(String nodeUri, String newName) throws DmtException {
			throw new DmtException(nodeUri, DmtException.FEATURE_NOT_SUPPORTED, "Rename is not supported");
		}

		public void setDefaultNodeValue(String nodeUri) throws DmtException {
			setNodeValue(nodeUri, DmtData.NULL_VALUE);
		}

		public void setNodeValue(String nodeUri, DmtData data) throws DmtException {
			Node node = leaf(nodeUri);
			node.value = data;
			node.changed();
			fire(DmtEvent.REPLACED, new String[] { absolute(nodeUri) }, null);
			done();
		}

		public void setNodeTitle(String nodeUri, String title) throws DmtException {
			Node node = node(nodeUri);
			node.title = title;
			node.changed();
			fire(DmtEvent.REPLACED, new String[] { absolute(nodeUri) }, null);
			done();
		}

		public void setNodeType(String nodeUri, String type) throws DmtException {
			Node node = node(nodeUri);
			node.type = type;
			node.changed();
			done();
		}

		public String[] getChildNodeNames(String nodeUri) throws DmtException {
			Collection<String> names = node(nodeUri).children.keySet();
			return names.toArray(new String[names.size()]);
		}

		/** @return the meta data of an existing node: every command is allowed and a leaf keeps the format of its value, any leaf format while it holds none. */
		public MetaNode getMetaNode(String nodeUri) throws DmtException {
			// This meta data is made up in the stub rather than supplied by a plugin. Every
			// operation is allowed and every value and name is valid, so nothing that asks it will
			// ever reject a change.
			final Node node = find(tree, absolute(nodeUri));
			return node == null ? null : new MetaNode() {
				public boolean can(int operation) {
					return true;
				}

				public boolean isLeaf() {
					return node.leaf;
				}

				public int getScope() {
					return DYNAMIC;
				}

				public String getDescription() {
					return null;
				}

				public int getMaxOccurrence() {
					return 1;
				}

				public boolean isZeroOccurrenceAllowed() {
					return true;
				}

				public DmtData getDefault() {
					return null;
				}

				public String[] getMimeTypes() {
					return null;
				}

				public double getMax() {
					return Double.MAX_VALUE;
				}

				public double getMin() {
					return -Double.MAX_VALUE;
				}

				public DmtData[] getValidValues() {
					return null;
				}

				public int getFormat() {
					if (!node.leaf) {
						return DmtData.FORMAT_NODE;
					}
					// a leaf holding the null value takes a value of any leaf format
					return node.value.getFormat() == DmtData.FORMAT_NULL ? ~DmtData.FORMAT_NODE : node.value.getFormat();
				}

				public String[] getRawFormatNames() {
					return null;
				}

				public boolean isValidValue(DmtData value) {
					return true;
				}

				public String[] getValidNames() {
					return null;
				}

				public boolean isValidName(String name) {
					return true;
				}

				public String[] getExtensionPropertyKeys() {
					return null;
				}

				public Object getExtensionProperty(String key) {
					throw new IllegalArgumentException(key);
				}
			};
		}

		public int getNodeSize(String nodeUri) throws DmtException {
			return leaf(nodeUri).value.getSize();
		}

		public Date getNodeTimestamp(String nodeUri) throws DmtException {
			return node(nodeUri).timestamp;
		}

		public String getNodeTitle(String nodeUri) throws DmtException {
			return node(nodeUri).title;
		}

		public String getNodeType(String nodeUri) throws DmtException {
			return node(nodeUri).type;
		}

		public DmtData getNodeValue(String nodeUri) throws DmtException {
			return leaf(nodeUri).value;
		}

		public int getNodeVersion(String nodeUri) throws DmtException {
			return node(nodeUri).version;
		}

		public boolean isLeafNode(String nodeUri) throws DmtException {
			return node(nodeUri).leaf;
		}

		public boolean isNodeUri(String nodeUri) {
			try {
				return find(tree, absolute(nodeUri)) != null;
			} catch (DmtException e) {
				return false;
			}
		}
	}
}
