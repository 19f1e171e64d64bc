/* Stand-in for the host program's model reader: only what this project calls. It reads the model file (see README, "The model file"). */
package com.renlerex.standin;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.Relation;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a model file: one statement a line, '#' starts a comment, a value with spaces in double
 * quotes. Statements: "model ID name=.. domain=.." starts a sub-model; "CLASS ID attr=value .."
 * adds an entity; "rel RELATION FROM TO .." relates; "pset ID SET name=value .." adds a property
 * set; "classify CLASSIFICATION ID CODE" gives a classification code. Entities before the first
 * model line go to a sub-model named after the file.
 */
public class ModelReader {
    /** Name of the property set that holds an entity's classification codes. */
    public static final String CLASSIFICATIONS = "Classifications";

    private final Map<String, Entity> byTag = new HashMap<>();

    public static SModel read(Path file) throws IOException {
        String name = file.getFileName().toString().replaceFirst("\\.[^.]*$", "");
        return new ModelReader().read(name, Files.readAllLines(file, StandardCharsets.UTF_8));
    }

    /** Reads the lines into a new root model. */
    public SModel read(String name, List<String> lines) {
        SModel root = new SModel(name);
        SModel current = null;
        List<Object[]> later = new ArrayList<>();
        for (int n = 0; n < lines.size(); n++) {
            List<String> t = tokens(lines.get(n));
            if (t.isEmpty()) continue;
            try {
                String head = t.get(0);
                if (head.equals("model")) {
                    current = new SModel(t.get(1));
                    current.setDomain(BuildingIndustryDomains.ARCHITECTURE);
                    root.add(current);
                    byTag.put(t.get(1), current);
                    later.add(new Object[] {n, t});
                } else if (head.equals("rel") || head.equals("pset") || head.equals("classify")) {
                    later.add(new Object[] {n, t});
                } else {
                    if (current == null) {
                        current = new SModel(name);
                        root.add(current);
                    }
                    Class<?> type = BuildingIndustryDomains.getClass(head);
                    if (type == null || !SEntity.class.isAssignableFrom(type)) throw new IllegalArgumentException("unknown class " + head);
                    SEntity e = (SEntity) type.getDeclaredConstructor().newInstance();
                    e.setTag(t.get(1));
                    if (byTag.put(t.get(1), e) != null) throw new IllegalArgumentException("id used twice: " + t.get(1));
                    current.add(e);
                    later.add(new Object[] {n, t});
                }
            } catch (RuntimeException | ReflectiveOperationException ex) {
                throw new IllegalArgumentException("line " + (n + 1) + ": " + ex.getMessage(), ex);
            }
        }
        for (Object[] l : later) {
            try {
                apply((List<String>) l[1]);
            } catch (RuntimeException | ReflectiveOperationException ex) {
                throw new IllegalArgumentException("line " + ((Integer) l[0] + 1) + ": " + ex.getMessage(), ex);
            }
        }
        return root;
    }

    private Entity entity(String tag) {
        Entity e = byTag.get(tag);
        if (e == null) throw new IllegalArgumentException("no entity " + tag);
        return e;
    }

    @SuppressWarnings("unchecked")
    private void apply(List<String> t) throws ReflectiveOperationException {
        String head = t.get(0);
        if (head.equals("rel")) {
            Class<?> type = relationClass(t.get(1));
            Entity from = entity(t.get(2));
            for (String to : t.subList(3, t.size())) Relation.create((Class<? extends Relation>) type, from, entity(to));
        } else if (head.equals("pset")) {
            Entity e = entity(t.get(1));
            for (Map.Entry<String, String> a : attributes(t.subList(3, t.size())).entrySet()) e.addPropertySet(t.get(2)).put(a.getKey(), a.getValue());
        } else if (head.equals("classify")) {
            entity(t.get(2)).addPropertySet(CLASSIFICATIONS).putValue(t.get(1), t.get(3));
        } else if (head.equals("model")) {
            SModel m = (SModel) entity(t.get(1));
            for (Map.Entry<String, String> a : attributes(t.subList(2, t.size())).entrySet()) {
                if (a.getKey().equals("domain")) m.setDomain(BuildingIndustryDomains.valueOf(a.getValue()));
                else if (a.getKey().equals("name")) m.setName(a.getValue());
                else m.addPropertySet("Model").put(a.getKey(), a.getValue());
            }
        } else {
            SEntity e = (SEntity) entity(t.get(1));
            Map<String, String> attrs = attributes(t.subList(2, t.size()));
            double[] z = attrs.containsKey("z") ? numbers(attrs.remove("z")) : new double[] {0, 0};
            if (attrs.containsKey("footprint")) {
                Point[][] holes = null;
                if (attrs.containsKey("holes")) {
                    String[] hs = attrs.remove("holes").split("\\|");
                    holes = new Point[hs.length][];
                    for (int i = 0; i < hs.length; i++) holes[i] = polygon(hs[i], z[0]);
                }
                e.setPrism(polygon(attrs.remove("footprint"), z[0]), holes, z[0], z[1]);
            }
            if (attrs.containsKey("box")) {
                double[] b = numbers(attrs.remove("box"));
                e.setPrism(new Point[] {new Point(b[0], b[1], b[2]), new Point(b[3], b[1], b[2]), new Point(b[3], b[4], b[2]), new Point(b[0], b[4], b[2])}, null, b[2], b[5]);
            }
            if (attrs.containsKey("uniqueId")) e.setUniqueId(attrs.remove("uniqueId"));
            if (attrs.containsKey("geometry")) e.setBoundaryRepresentation(attrs.remove("geometry").equals("brep"));
            if (attrs.containsKey("direction")) {
                double[] d = numbers(attrs.remove("direction"));
                e.setDirection(new javax.vecmath.Vector3d(d[0], d[1], d[2]));
            }
            for (Map.Entry<String, String> a : attrs.entrySet()) {
                Field f = e.getClass().getField(a.getKey());
                ((Property<Object>) f.get(e)).setText(a.getValue(), this::entity);
            }
        }
    }

    private static Class<?> relationClass(String simpleName) throws ClassNotFoundException {
        for (String p : new String[] {"com.renlerex.sae.renlerex.", "com.renlerex.sae.redox."}) {
            try {
                return Class.forName(p + simpleName);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new ClassNotFoundException("unknown relation " + simpleName);
    }

    private static double[] numbers(String text) {
        String[] parts = text.split("[,;]");
        double[] out = new double[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = Double.parseDouble(parts[i].trim());
        return out;
    }

    private static Point[] polygon(String text, double z) {
        String[] pts = text.split(";");
        Point[] out = new Point[pts.length];
        for (int i = 0; i < pts.length; i++) {
            double[] xy = numbers(pts[i]);
            out[i] = new Point(xy[0], xy[1], z);
        }
        return out;
    }

    private static Map<String, String> attributes(List<String> tokens) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String token : tokens) {
            int eq = token.indexOf('=');
            if (eq < 1) throw new IllegalArgumentException("expected name=value: " + token);
            out.put(token.substring(0, eq), token.substring(eq + 1));
        }
        return out;
    }

    /** Splits a line at blanks outside double quotes, which are dropped; '#' outside quotes ends it. */
    static List<String> tokens(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false, any = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (!quoted && c == '#') {
                break;
            } else if (!quoted && Character.isWhitespace(c)) {
                if (any) out.add(cur.toString());
                cur.setLength(0);
                any = false;
            } else {
                cur.append(c);
                any = true;
            }
        }
        if (any) out.add(cur.toString());
        return out;
    }
}
