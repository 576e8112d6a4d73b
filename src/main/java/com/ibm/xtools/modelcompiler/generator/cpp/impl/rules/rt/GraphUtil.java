package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Orders vertexes of graph according to edges relationships. Computes a new set of edges with
 * following properties:
 * <ul>
 * <li>no cycles
 * <li>no redundant edges (v1 --> v3 is redundant if v1 --> v2 --> v3)
 * </ul>
 *
 */
public class GraphUtil {

	/**
	 * Vertex data for sorting algorithm.
	 */
	private static final class Data<V> implements Comparable<Data<V>> {

		/** stack frame number while being visited, otherwise negative state value */
		private int state;

		/** unique vertex value */
		private final V vertex;

		/**
		 * The list keeps insertion order for output and can shrink; the set only rejects duplicate
		 * suppliers.
		 */
		private final List<Data<V>> directSupplierList;

		private final Set<Data<V>> directSupplierSet;

		private final Set<Data<V>> indirectSuppliers;

		public Data(V vertex) {
			directSupplierList = new ArrayList<Data<V>>();
			directSupplierSet = new HashSet<Data<V>>();
			indirectSuppliers = new HashSet<Data<V>>();
			state = STATE_NEW;
			this.vertex = vertex;
		}

		public void addSupplier(Data<V> supplier) {
			if (directSupplierSet.add(supplier)) {
				directSupplierList.add(supplier);
			}
		}

		/**
		 * Post-order: suppliers are added before this vertex. The state is set only after the
		 * recursion, so this needs the acyclic graph left by removeCycles.
		 */
		public void addSuppliersFirst(List<V> suppliers) {
			if (state != STATE_ADDED) {
				for (Data<V> supplied : directSupplierList) {
					supplied.addSuppliersFirst(suppliers);
				}
				suppliers.add(vertex);
				state = STATE_ADDED;
			}
		}

		/**
		 * Compares by number of suppliers (Data objects that this object directly depend on).
		 */
		@Override
		public int compareTo(Data<V> that) {
			// Fewest direct suppliers first. Sizes are never negative, so the subtraction cannot
			// overflow.
			return Integer.signum(directSupplierList.size() - that.directSupplierList.size());
		}

		/**
		 * Collect set of all indirect suppliers.
		 */
		private Set<Data<V>> computeIndirectSuppliers() {
			// Computed once per vertex and then reused. Like addSuppliersFirst, this needs an
			// acyclic graph, since the state is set only after the recursion.
			if (state != STATE_INDIRECT_COMPLETE) {
				if (!directSupplierList.isEmpty()) {
					for (Data<V> supplier : directSupplierList) {
						Set<Data<V>> supplierSuppliers = supplier.computeIndirectSuppliers();
						// A supplier's direct suppliers are reachable in two steps. Together with
						// its indirect set, this collects every vertex reachable in two or more
						// steps. Example: A->B, B->C, A->C gives A the indirect set {C}, so A->C
						// is dropped.
						indirectSuppliers.addAll(supplier.directSupplierList);
						if (!supplierSuppliers.isEmpty()) {
							indirectSuppliers.addAll(supplierSuppliers);
						}
					}
				}
				state = STATE_INDIRECT_COMPLETE;
			}
			return indirectSuppliers;
		}

		/**
		 * Provides feedback of remaining direct suppliers.
		 * 
		 * @param feedback
		 *            the feedback listener
		 */
		public void giveFeedback(Feedback<V> feedback) {
			List<V> suppliers;
			int size = directSupplierList.size();
			if (size != 0) {
				suppliers = new ArrayList<V>(size);
				for (Data<V> directSupplier : directSupplierList) {
					suppliers.add(directSupplier.vertex);
				}
			} else {
				// When a vertex has no suppliers, the listener receives an immutable empty list.
				suppliers = Collections.emptyList();
			}
			feedback.setSuppliers(vertex, suppliers);
		}

		/**
		 * Finds and removes all cycles in graph reachable from 'this' vertex.
		 */
		public void removeCycles(Feedback<V> feedback) {
			removeCycles(feedback, new ArrayList<Data<V>>());
		}

		/**
		 * Finds cycles using depth-first traversal. Uses internal stack to identify contiguous set
		 * where first entry is equal to last entry.
		 */
		private void removeCycles(Feedback<V> feedback, List<Data<V>> stack) {
			// While being visited, state holds this vertex's index on the stack. A non-negative
			// supplier state therefore marks a back edge.
			state = stack.size();
			stack.add(this);
			for (Iterator<Data<V>> i = directSupplierList.iterator(); i.hasNext();) {
				Data<V> supplier = i.next();
				int supplierState = supplier.state;
				switch (supplierState) {
				case STATE_NEW:
					supplier.removeCycles(feedback, stack);
					break;

				case STATE_ACYCLIC:
					break;

				default:
					// Removing the back edge breaks the cycle. Which edge goes depends on
					// traversal order. A self edge is removed without notice.
					i.remove();
					if (feedback != null && supplier != this) {
						// a cycle has been found
						List<V> cycle = new ArrayList<V>(state - supplierState + 1);
						for (int k = supplierState; k <= state; ++k) {
							cycle.add(stack.get(k).vertex);
						}
						feedback.notifyCycle(cycle);
					}
					break;
				}
			}
			// state is an int, so this removes by index the top entry, which is this vertex.
			stack.remove(state);
			// Finished vertices are acyclic; later edges to them are kept and not visited again.
			state = STATE_ACYCLIC;
		}

		/**
		 * Removes direct suppliers that can also be accessed via another supplier.
		 */
		public void removeRedundantEdges() {
			Set<Data<V>> indirectOnes = computeIndirectSuppliers();
			if (!indirectOnes.isEmpty()) {
				directSupplierList.removeAll(indirectOnes);
			}
		}

		private static final int STATE_NEW = -1;

		private static final int STATE_ACYCLIC = -2;

		private static final int STATE_INDIRECT_COMPLETE = -3;

		private static final int STATE_ADDED = -4;

	}

	/**
	 * Orders the vertexes reachable from a root vertex.
	 * 
	 * @see Orderer#add(Object)
	 */
	private static final class Orderer<V> {

		/**
		 * @param edges
		 *            contains mapping of vertexes to dependent vertexes
		 * @param feedback
		 *            feedback upon finding cycles
		 */
		public Orderer(Edges<V> edges, Feedback<V> feedback) {
			this.edges = edges;
			this.feedback = feedback;
			graph = new HashMap<V, Data<V>>();
		}

		/**
		 * Adds new vertex to be a root of ordering.
		 * 
		 * <p>
		 * The returned sequence places every supplier before the vertexes that depend on it, and
		 * ends with the root.
		 */
		public List<V> add(V root) {
			// Each call builds the graph afresh from edges; Data from an earlier call is
			// discarded.
			graph.clear();
			Data<V> rootData = insert(root);
			// Raw array creation; the element type is unchecked.
			Data<V>[] data = new Data[graph.size()];
			graph.values().toArray(data);
			// Every vertex is reachable from the root, so one pass removes all cycles. It must run
			// first: the redundancy and order steps recurse with no cycle guard.
			rootData.removeCycles(feedback);
			Arrays.sort(data);
			for (Data<V> d : data) {
				d.removeRedundantEdges();
			}
			if (feedback != null) {
				for (Data<V> d : data) {
					d.giveFeedback(feedback);
				}
			}
			List<V> order = new ArrayList<V>(data.length);
			// Only vertexes reachable from the root appear. Each appears once, after all of its
			// suppliers, and the root comes last.
			rootData.addSuppliersFirst(order);
			return order;
		}

		private Data<V> insert(V vertex) {
			Data<V> vertexData = graph.get(vertex);
			if (vertexData == null) {
				// Registered before recursing, so a cycle in edges ends at the existing Data
				// instead of recursing forever.
				graph.put(vertex, vertexData = new Data<V>(vertex));
				Collection<V> suppliers = edges.getSuppliers(vertex);
				for (V supplier : suppliers) {
					vertexData.addSupplier(insert(supplier));
				}
			}
			return vertexData;
		}

		private final Map<V, Data<V>> graph;

		private final Edges<V> edges;

		private final Feedback<V> feedback;
	}

	/**
	 * Feedback on running Orderer to identify any raised issues.
	 */
	public interface Feedback<V> {

		/**
		 * Notification of a cycle encountered during ordering.
		 * 
		 * @param cycle
		 *            the list of elements joining a cycle. Note that the returned list is provided
		 *            to the client and the list itself will not be referenced by the ordering
		 *            algorithm after the call.
		 */
		void notifyCycle(List<V> cycle);

		/**
		 * Return the remaining edges following processing.
		 * 
		 * @param client
		 *            the client vertex
		 * @param suppliers
		 *            the direct dependent edges or an empty list.
		 */
		void setSuppliers(V client, List<V> suppliers);
	}

	/**
	 * Returns vertexes that a given vertex depends upon.
	 */
	public static interface Edges<V> {

		/**
		 * Returns the vertexes that a given vertex <code>v</code> depends upon. Note that the
		 * semantics of edges are vertices depended upon <code>v</code>; consequently, an edge is
		 * represented by <code>v --> supplier</code> where <code>v</code> is the referenced vertex.
		 */
		Collection<V> getSuppliers(V client);
	}

	/**
	 * Edges backed by a map from each vertex to its suppliers.
	 */
	public static final class MappedEdges<V> implements Edges<V> {

		public MappedEdges(Map<V, ? extends Collection<V>> edgeMap) {
			this.edgeMap = edgeMap;
		}

		@Override
		public Collection<V> getSuppliers(V vertex) {
			Collection<V> suppliers = edgeMap.get(vertex);
			// A vertex with no map entry has no suppliers.
			return suppliers != null ? suppliers : Collections.<V> emptySet();
		}

		private final Map<V, ? extends Collection<V>> edgeMap;
	}

	/**
	 * Returns list of elements based on Edges.
	 * 
	 * @param root
	 *            the element starting processing of edge relationships
	 * @param edges
	 *            gets dependency edges between client and suppliers
	 * @return the order to the elements
	 */
	public static <V> List<V> getOrder(V root, Edges<V> edges) {
		// With no feedback, cycles are broken silently.
		return getOrder(root, edges, null);
	}

	/**
	 * Returns list of elements based on Edges. Issues feedback if provided.
	 * 
	 * @param root
	 *            the element starting processing of edge relationships
	 * @param edges
	 *            gets dependency edges between client and suppliers
	 * @param feedback
	 *            a feedback listener
	 * @return the order to the elements
	 */
	public static <V> List<V> getOrder(V root, Edges<V> edges, Feedback<V> feedback) {
		return new Orderer<V>(edges, feedback).add(root);
	}
}
