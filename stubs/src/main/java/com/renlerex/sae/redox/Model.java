/* Stand-in for the host program's Model: only what this project calls. */
package com.renlerex.sae.redox;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * A model: its entities, and its sub-models with theirs. The queries reach into the
 * sub-models; a model is not among its own entities.
 */
public class Model extends Entity {
    private static final long serialVersionUID = 1L;
    public static final EntityFilterInterface ACCEPT_ALL_FILTER = e -> true;

    private final List<Entity> entities = new ArrayList<>();

    /** Stand-in: the model reader adds an entity, or a sub-model, to this model. */
    public void add(Entity entity) {
        entities.add(entity);
        entity.setModel(this);
    }

    public String getDisplayName() {
        return "Model " + getId();
    }

    /** The model this one is a sub-model of; the loaded (root) model is its own model. */
    @SuppressWarnings("unchecked")
    public <M extends Model> M getModel() {
        Model parent = super.getModel();
        return (M) (parent != null ? parent : this);
    }

    public Model getRootModel() {
        Model m = this;
        while (m.getModel() != m) m = m.getModel();
        return m;
    }

    /** Adds the matching entities of this model and, when recursive, of its sub-models. */
    @SuppressWarnings("unchecked")
    public void findAll(Class<?> type, EntityFilterInterface filter, boolean recursive, Collection<?> out) {
        for (Entity e : entities) {
            if (type.isInstance(e) && (filter == null || filter.accept(e))) ((Collection<Object>) out).add(e);
            if (recursive && e instanceof Model) ((Model) e).findAll(type, filter, true, out);
        }
    }

    private <T> List<T> list(Class<T> type, EntityFilterInterface filter, boolean recursive) {
        List<T> out = new ArrayList<>();
        findAll(type, filter, recursive, out);
        return out;
    }

    public Enumeration<Entity> getEntities() {
        return getEntities(Entity.class);
    }

    public <T> Enumeration<T> getEntities(Class<T> type) {
        return getEntities(type, null, true);
    }

    @SuppressWarnings("unchecked")
    public <T> Enumeration<T> getEntities(Class<?> type, EntityFilterInterface filter) {
        return (Enumeration<T>) getEntities(type, filter, true);
    }

    public <T> Enumeration<T> getEntities(Class<T> type, EntityFilterInterface filter, boolean recursive) {
        return Collections.enumeration(list(type, filter, recursive));
    }

    public int getComponentCount() {
        return getComponentCount(Entity.class, true);
    }

    public int getComponentCount(Class<?> type, boolean recursive) {
        return list(type, null, recursive).size();
    }

    public <T> T find(Class<T> type) {
        return find(type, null);
    }

    public <T> T find(Class<T> type, EntityFilterInterface filter) {
        List<T> all = list(type, filter, true);
        return all.isEmpty() ? null : all.get(0);
    }

    public Entity find(int id) {
        for (Entity e : list(Entity.class, null, true)) if (e.getId() == id) return e;
        return null;
    }

    public <T> T[] findAll(Class<T> type) {
        return findAll(type, null, true);
    }

    public <T> T[] findAll(Class<T> type, EntityFilterInterface filter) {
        return findAll(type, filter, true);
    }

    @SuppressWarnings("unchecked")
    public <T> T[] findAll(Class<T> type, EntityFilterInterface filter, boolean recursive) {
        List<T> all = list(type, filter, recursive);
        return all.toArray((T[]) Array.newInstance(type, all.size()));
    }
}
