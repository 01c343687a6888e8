// Stands in for the sync SDK's server: one data tree in this process, shared by every reference,
// kept in a JSON file when persistence is on.
package com.telteria.client;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.telteria.client.snapshot.BooleanNode;
import com.telteria.client.snapshot.ChildrenNode;
import com.telteria.client.snapshot.DoubleNode;
import com.telteria.client.snapshot.LeafNode;
import com.telteria.client.snapshot.LongNode;
import com.telteria.client.snapshot.NamedNode;
import com.telteria.client.snapshot.Node;
import com.telteria.client.snapshot.StringNode;
import com.telteria.wilddogauth.core.TelteriaExecutor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tree is read once, when the first TelteriaSync is made: from the file named by the system
 * property telteria.data, else files/telteria-data.json of the app, else from seed.json beside
 * this class. With persistence on, every change rewrites that file. Callbacks always go through
 * TelteriaExecutor, never inline, so a listener may write.
 */
final class SyncServer {
    /** Maps objects by their fields (any visibility), Dates as epoch millis. */
    static final ObjectMapper MAPPER = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .enable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .visibility(PropertyAccessor.FIELD, Visibility.ANY)
            .visibility(PropertyAccessor.GETTER, Visibility.NONE)
            .visibility(PropertyAccessor.IS_GETTER, Visibility.NONE)
            .visibility(PropertyAccessor.SETTER, Visibility.NONE)
            .build();

    private static final String SEED = "/com/telteria/client/seed.json";
    private static SyncServer instance;

    private final File file;
    private final List<Registration> registrations = new ArrayList<>();
    private boolean persistenceEnabled;
    private Node root;

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        Node delivered;     // null until the first value has gone out

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    private SyncServer(File file) {
        this.file = file;
        this.root = load(file);
    }

    static synchronized SyncServer get(android.content.Context context) {
        if (instance == null) {
            String path = System.getProperty("telteria.data");
            File file = null;
            if (path != null && !path.isEmpty()) {
                file = new File(path);
            } else if (context != null) {
                file = new File(context.getFilesDir(), "telteria-data.json");
            }
            instance = new SyncServer(file);
        }
        return instance;
    }

    private static Node load(File file) {
        try {
            if (file != null && file.exists()) {
                return toNode(MAPPER.readValue(file, Object.class));
            }
            try (InputStream in = SyncServer.class.getResourceAsStream(SEED)) {
                return in == null ? ChildrenNode.EMPTY : toNode(MAPPER.readValue(in, Object.class));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Can't read the sync data", e);
        }
    }

    private void save() {
        if (file == null) {
            return;
        }
        Object value = toPlain(root, false);
        try {
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            MAPPER.writeValue(file, value == null ? new LinkedHashMap<String, Object>() : value);
        } catch (IOException e) {
            throw new UncheckedIOException("Can't write the sync data", e);
        }
    }

    synchronized void setPersistenceEnabled(boolean enabled) {
        persistenceEnabled = enabled;
    }

    synchronized void set(List<String> path, Node value) {
        Node newRoot = setAt(root, path, 0, value);
        if (newRoot.equals(root)) {
            return;
        }
        root = newRoot;
        for (Registration r : registrations) {
            if (r.delivered != null) {
                Node node = r.query.view(root);
                if (!node.equals(r.delivered)) {
                    r.delivered = node;
                    deliver(r.listener, new DataSnapshot(r.query.getRef(), node));
                }
            }
        }
        if (persistenceEnabled) {
            save();
        }
    }

    private static Node setAt(Node node, List<String> path, int i, Node value) {
        if (i == path.size()) {
            return value;
        }
        ChildrenNode branch = node instanceof ChildrenNode ? (ChildrenNode) node : ChildrenNode.EMPTY;
        String key = path.get(i);
        return branch.withChild(key, setAt(branch.getChild(key), path, i + 1, value));
    }

    /** The current value goes out first, later ones after every change unless once is set. */
    void addListener(final Query query, final ValueEventListener listener, final boolean once) {
        final Registration r = new Registration(query, listener);
        if (!once) {
            synchronized (this) {
                registrations.add(r);
            }
        }
        TelteriaExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Node node;
                synchronized (SyncServer.this) {
                    node = query.view(root);
                    r.delivered = node;
                }
                listener.onDataChange(new DataSnapshot(query.getRef(), node));
            }
        });
    }

    private static void deliver(final ValueEventListener listener, final DataSnapshot snapshot) {
        TelteriaExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    /** null, String, Number, Boolean, Map, Collection, or any other object by its fields. */
    static Node toNode(Object value) {
        if (value == null) {
            return ChildrenNode.EMPTY;
        } else if (value instanceof String) {
            return new StringNode((String) value);
        } else if (value instanceof Boolean) {
            return new BooleanNode((Boolean) value);
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short
                || value instanceof Byte || value instanceof BigInteger) {
            return new LongNode(((Number) value).longValue());
        } else if (value instanceof Number) {
            return new DoubleNode(((Number) value).doubleValue());
        } else if (value instanceof Map) {
            Map<String, Node> children = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.put(String.valueOf(e.getKey()), toNode(e.getValue()));
            }
            return new ChildrenNode(children);
        } else if (value instanceof Collection) {
            Map<String, Node> children = new LinkedHashMap<>();
            for (Object item : (Collection<?>) value) {
                children.put(String.valueOf(children.size()), toNode(item));
            }
            return new ChildrenNode(children);
        }
        Object plain = MAPPER.convertValue(value, Object.class);
        if (plain != null && plain.getClass() == value.getClass()) {
            throw new IllegalArgumentException("Can't store a " + value.getClass().getName());
        }
        return toNode(plain);
    }

    /**
     * String/Long/Double/Boolean, or a Map in key order; null when empty. With lists set, children
     * keyed "0", "1", ... come back as a List, as object mapping needs.
     */
    static Object toPlain(Node node, boolean lists) {
        if (node.isEmpty()) {
            return null;
        } else if (node.isLeafNode()) {
            return ((LeafNode) node).getValue();
        }
        Map<String, Object> map = new LinkedHashMap<>();
        boolean isList = lists;
        for (NamedNode child : node) {
            String key = child.getName().asString();
            isList = isList && key.equals(String.valueOf(map.size()));
            map.put(key, toPlain(child.getNode(), lists));
        }
        return isList ? new ArrayList<Object>(map.values()) : map;
    }
}
