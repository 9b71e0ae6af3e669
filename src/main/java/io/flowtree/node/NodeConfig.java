/*
 * Turns flat Properties keys of the form nodes.<i>.kind, nodes.<i>.image, nodes.<i>.cpus,
 * nodes.<i>.memory, nodes.<i>.context and nodes.<i>.labels.<name> into one NodeConfig per index.
 * parse sorts every key into a per-attribute map keyed by index, checks that each attribute index
 * has a kind and that the kinds run 0, 1, 2 with no gap, then builds the entries in index order.
 * Each entry then hands itself to its NodeKind in createNode, and applyLabels layers host
 * defaults, configured labels and AutomaticLabel facts onto a node.
 */
package io.flowtree.node;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Typed equivalent of one entry in the legacy {@code nodes.N}/{@code nodes.labels.N}
 * parallel-array configuration: each node index carries an explicit kind, so a node
 * is paired with its labels and other attributes in nested sections rather than
 * matching them up positionally across unrelated arrays.
 *
 * <p>Per-index configuration lives under {@code nodes.<index>.*}: {@code .kind}
 * (a {@link NodeKind} key) selects how the {@link Node} is created, {@code .image},
 * {@code .cpus}, {@code .memory} and {@code .context} supply optional attributes,
 * and sub-keys under {@code .labels.<label>} are installed verbatim onto the
 * resulting node as labels.</p>
 *
 * <p>Keys under the group-level {@code nodes.labels.} prefix are not handled here.</p>
 *
 * @see NodeKind
 */
public class NodeConfig {

    /** The {@code nodes.} key prefix shared with the legacy parallel-array format. */
    private static final String NODE_PREFIX = "nodes.";
    /** The suffix marking a {@link NodeKind} selector, e.g. {@code nodes.0.kind}. */
    private static final String KIND_SUFFIX = ".kind";
    /** The suffix naming the image, e.g. {@code nodes.0.image}. */
    private static final String IMAGE_SUFFIX = ".image";
    /** The suffix for the cpu setting, e.g. {@code nodes.0.cpus}. */
    private static final String CPUS_SUFFIX = ".cpus";
    /** The suffix for the memory setting, e.g. {@code nodes.0.memory}. */
    private static final String MEMORY_SUFFIX = ".memory";
    /** The suffix for the context, e.g. {@code nodes.0.context}. */
    private static final String CONTEXT_SUFFIX = ".context";
    /** The infix grouping nested label configuration, e.g. {@code nodes.0.labels.}. */
    private static final String LABELS_INFIX = ".labels.";
    /** The group-level prefix {@code nodes.labels.<label>} — skipped here. */
    private static final String GROUP_LABEL_PREFIX = "nodes.labels.";

    /**
     * Equals the <i> taken from the source keys; after parse it is also the entry's position in
     * the returned list, because indices must be contiguous from 0.
     */
    private final int index;
    private final NodeKind kind;
    /**
     * Held as a LinkedHashMap copy made in the constructor, so later changes to the caller's map
     * do not reach this entry, and labels are applied in the order the given map iterates.
     */
    private final Map<String, String> labels;
    private final String image;
    /**
     * cpus and memory stay as the raw property strings; nothing here parses units or numbers.
     */
    private final String cpus;
    private final String memory;
    private final String context;

    /**
     * Constructs a typed node configuration entry.
     *
     * @param index  the zero-based node index
     * @param kind   the concrete node kind
     * @param labels per-node labels, applied onto the created node as-is
     * @param image  the image, or {@code null}
     * @param cpus   the cpu setting, or {@code null}
     * @param memory the memory setting, or {@code null}
     * @param context the context, or {@code null}
     */
    NodeConfig(int index, NodeKind kind, Map<String, String> labels, String image,
               String cpus, String memory, String context) {
        this.index = index;
        this.kind = kind;
        // The LinkedHashMap copy constructor throws NullPointerException on a null map; parse
        // always passes a non-null map, falling back to an empty one.
        this.labels = new LinkedHashMap<>(labels);
        this.image = image;
        this.cpus = cpus;
        this.memory = memory;
        this.context = context;
    }

    /**
     * The zero-based node index.
     *
     * @return the index
     */
    public int index() {
        return this.index;
    }

    /**
     * The concrete node kind.
     *
     * @return the kind
     */
    public NodeKind kind() {
        return this.kind;
    }

    /**
     * The image, or {@code null}.
     *
     * @return the image, or {@code null} if not configured
     */
    public String image() {
        return this.image;
    }

    /**
     * The cpu setting, or {@code null}.
     *
     * @return the cpu setting, or {@code null} if not configured
     */
    public String cpus() {
        return this.cpus;
    }

    /**
     * The memory setting, or {@code null}.
     *
     * @return the memory setting, or {@code null} if not configured
     */
    public String memory() {
        return this.memory;
    }

    /**
     * The configured context, or {@code null}.
     *
     * @return the context
     */
    public String context() {
        return this.context;
    }

    /**
     * Creates the {@link Node} this entry describes, attached to {@code group}.
     *
     * @param group   the {@link NodeGroup} the node is attached to
     * @param maxJobs the max number of jobs for the node
     * @param maxPeers the max number of peers for the node
     * @return the created {@link Node}
     */
    Node createNode(NodeGroup group, int maxJobs, int maxPeers) {
        // Passes this entry to the kind, which can then read image, cpus, memory and context when
        // it builds the node.
        return this.kind.create(group, maxJobs, maxPeers, this);
    }

    /**
     * Applies every label configured on this entry onto {@code node}. Kinds that
     * describe the host additionally receive the host-introspected {@code defaultLabels}
     * first and the {@link AutomaticLabel} host facts last.
     *
     * @param node the node to label
     * @param defaultLabels the labels introspected from the host running this process
     */
    void applyLabels(Node node, Map<String, String> defaultLabels) {
        // The order of the three steps matters: host defaults first, this entry's labels second,
        // AutomaticLabel facts last. So when a key occurs in more than one source, setLabel
        // receives the later value last.
        if (this.kind.describesHost()) {
            defaultLabels.forEach(node::setLabel);
        }

        this.labels.forEach(node::setLabel);

        // Automatic host facts apply only to kinds whose describesHost is true, the same test that
        // gates the default labels above.
        if (this.kind.describesHost()) {
            for (AutomaticLabel label : AutomaticLabel.values()) {
                label.applyTo(node);
            }
        }
    }

    /**
     * Parses all typed node configuration entries from {@code p}, in index order
     * starting at 0. Keys under the group-level {@code nodes.labels.} prefix and
     * keys without a recognized suffix are ignored here.
     *
     * <p>Parsing fails fast on an incoherent typed configuration (a label, image,
     * cpus, memory or context for an index with no matching {@code .kind}, or a hole
     * in the otherwise-contiguous index range) rather than silently skipping or
     * misaligning entries.</p>
     *
     * @param p the properties block
     * @return the ordered list of node configurations, possibly empty
     * @throws IllegalArgumentException if a configured node index is malformed or
     *         negative, any typed attribute references an index with no {@code .kind},
     *         or the kind indices are not contiguous from 0
     */
    public static List<NodeConfig> parse(Properties p) {
        // TreeMap keeps indices ascending, which the contiguity check below depends on; the
        // attribute maps use it too so errors name the lowest bad index first.
        Map<Integer, NodeKind> kinds = new TreeMap<>();
        Map<Integer, Map<String, String>> labelsByIndex = new TreeMap<>();
        Map<Integer, String> imageByIndex = new TreeMap<>();
        Map<Integer, String> cpusByIndex = new TreeMap<>();
        Map<Integer, String> memoryByIndex = new TreeMap<>();
        Map<Integer, String> contextByIndex = new TreeMap<>();

        for (Object keyObj : p.keySet()) {
            String key = (String) keyObj;
            // Group-level keys such as nodes.labels.gpu are skipped, while per-node keys such as
            // nodes.0.labels.gpu carry on below.
            if (!key.startsWith(NODE_PREFIX) || key.startsWith(GROUP_LABEL_PREFIX)) {
                continue;
            }

            // The labels infix is tested before any suffix, so nodes.0.labels.foo.kind becomes
            // label "foo.kind" on node 0, not a kind selector. Example: nodes.2.labels.zone gives
            // indexStr "2" and labelKey "zone".
            int labelsInfix = key.indexOf(LABELS_INFIX, NODE_PREFIX.length());
            if (labelsInfix >= 0) {
                String indexStr = key.substring(NODE_PREFIX.length(), labelsInfix);
                int index = parseIndex(indexStr, key);
                String labelKey = key.substring(labelsInfix + LABELS_INFIX.length());
                labelsByIndex.computeIfAbsent(index, i -> new LinkedHashMap<>())
                        .put(labelKey, p.getProperty(key));
                continue;
            }

            // Example: "nodes.3.kind" has length 12, so substring(6, 12 - 5) yields "3". A key
            // with extra dots, such as nodes.a.b.kind, yields "a.b" and fails in parseIndex. Keys
            // with none of the known suffixes fall through and are ignored.
            if (key.endsWith(KIND_SUFFIX)) {
                String indexStr = key.substring(NODE_PREFIX.length(),
                        key.length() - KIND_SUFFIX.length());
                int index = parseIndex(indexStr, key);
                // Properties keys are unique, so each index gets at most one kind here.
                kinds.put(index, NodeKind.forKey(p.getProperty(key)));
            } else if (key.endsWith(IMAGE_SUFFIX)) {
                int index = parseIndex(key.substring(NODE_PREFIX.length(),
                        key.length() - IMAGE_SUFFIX.length()), key);
                imageByIndex.put(index, p.getProperty(key));
            } else if (key.endsWith(CPUS_SUFFIX)) {
                int index = parseIndex(key.substring(NODE_PREFIX.length(),
                        key.length() - CPUS_SUFFIX.length()), key);
                cpusByIndex.put(index, p.getProperty(key));
            } else if (key.endsWith(MEMORY_SUFFIX)) {
                int index = parseIndex(key.substring(NODE_PREFIX.length(),
                        key.length() - MEMORY_SUFFIX.length()), key);
                memoryByIndex.put(index, p.getProperty(key));
            } else if (key.endsWith(CONTEXT_SUFFIX)) {
                int index = parseIndex(key.substring(NODE_PREFIX.length(),
                        key.length() - CONTEXT_SUFFIX.length()), key);
                contextByIndex.put(index, p.getProperty(key));
            }
        }

        // With no kind keys at all, any typed attribute is an error, since none of them could be
        // placed. With no typed keys at all, the result is an empty list rather than an exception.
        if (kinds.isEmpty()) {
            if (!labelsByIndex.isEmpty() || !imageByIndex.isEmpty() || !cpusByIndex.isEmpty()
                    || !memoryByIndex.isEmpty() || !contextByIndex.isEmpty()) {
                throw new IllegalArgumentException(
                        "Typed node attributes were configured but no nodes.<i>.kind entry is present; "
                                + "add the matching kind or move the labels to the legacy nodes.labels.* namespace");
            }

            return new ArrayList<>();
        }

        // Every index that has labels, image, cpus, memory or context must also have a kind. The
        // checks run in this fixed order, so a missing kind is reported for the first attribute
        // map that contains the index.
        requireMatchingKind(kinds, labelsByIndex.keySet());
        requireMatchingKind(kinds, imageByIndex.keySet());
        requireMatchingKind(kinds, cpusByIndex.keySet());
        requireMatchingKind(kinds, memoryByIndex.keySet());
        requireMatchingKind(kinds, contextByIndex.keySet());

        List<NodeConfig> result = new ArrayList<>(kinds.size());
        // Because the keys are sorted, unique and non-negative, comparing each one with a running
        // counter finds any gap. Example: kinds at {0, 1, 3} pass 0 and 1, then expected is 2 but
        // the key is 3, so it throws "gap before index 3".
        int expected = 0;
        for (Map.Entry<Integer, NodeKind> entry : kinds.entrySet()) {
            if (entry.getKey() != expected) {
                throw new IllegalArgumentException(
                        "Typed node indices must be a contiguous range beginning at 0; found a gap before index "
                                + entry.getKey());
            }
            expected++;

            // A node with no labels gets an empty map. The constructor copies it anyway, so this
            // default map is not shared.
            Map<String, String> labels = labelsByIndex.getOrDefault(entry.getKey(), new LinkedHashMap<>());
            // get returns null for an attribute that was never set, which is how the nullable
            // image, cpus, memory and context fields arise.
            result.add(new NodeConfig(entry.getKey(), entry.getValue(), labels,
                    imageByIndex.get(entry.getKey()), cpusByIndex.get(entry.getKey()),
                    memoryByIndex.get(entry.getKey()), contextByIndex.get(entry.getKey())));
        }

        return result;
    }

    /**
     * Verifies every index declaring one of the secondary typed attributes
     * (labels/image/cpus/memory/context) also declares a matching {@code .kind}.
     *
     * @param kinds the index-to-kind mapping parsed from {@code *.kind} keys
     * @param attributeIndices the indices seen for a secondary typed attribute
     * @throws IllegalArgumentException if an attribute's index has no matching {@code .kind}
     */
    private static void requireMatchingKind(Map<Integer, NodeKind> kinds,
                                            Iterable<Integer> attributeIndices) {
        // Stops at the first index with no kind; any later problems surface only after that key is
        // fixed.
        for (Integer index : attributeIndices) {
            if (!kinds.containsKey(index)) {
                throw new IllegalArgumentException("Typed node attributes for index " + index
                        + " have no matching nodes." + index + ".kind entry");
            }
        }
    }

    /**
     * Parses a decimal index string, wrapping any failure as an {@link IllegalArgumentException}
     * with the full offending key for clarity.
     *
     * @param value the raw index substring
     * @param fullKey the full properties key (for error messages)
     * @return the parsed, non-negative index
     * @throws IllegalArgumentException if the value isn't a non-negative integer
     */
    private static int parseIndex(String value, String fullKey) {
        int index;
        try {
            // Integer.parseInt rejects an empty string and values beyond int range, for example
            // "99999999999", with NumberFormatException. It accepts a leading '+', so "+1" parses
            // as 1, and "-1" parses here and is rejected below.
            index = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Malformed typed node key: " + fullKey, e);
        }

        // Rejects negatives here so that every index reaching the contiguity check is zero or
        // greater.
        if (index < 0) {
            throw new IllegalArgumentException("Negative typed node index: " + fullKey);
        }

        return index;
    }
}
