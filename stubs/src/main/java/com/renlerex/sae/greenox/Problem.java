/* Stand-in for the host program's Problem: only what this project calls. */
package com.renlerex.sae.greenox;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Issue;
import com.renlerex.sae.redox.IssueSeverity;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/** A problem a rule found: a key, a name, a comment, a severity and the entities involved. */
public class Problem implements Issue, Serializable {
    private static final long serialVersionUID = 1L;

    private final Object key;
    private String name;
    private String generatedComment;
    private String location;
    private IssueSeverity severity;
    private boolean deleted;
    private final Map<Entity, State> states = new LinkedHashMap<>();

    private static class State implements ProblemStateInterface, Serializable {
        private static final long serialVersionUID = 1L;
        DecisionState decision = DecisionState.UNDEFINED;
        IssueSeverity severity;

        public DecisionState getDecisionState() {
            return decision;
        }

        public IssueSeverity getSeverity() {
            return severity;
        }
    }

    public Problem(Object key, IssueSeverity severity) {
        this.key = key;
        this.severity = severity;
        this.name = String.valueOf(key);
    }

    public Object getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGeneratedComment() {
        return generatedComment;
    }

    public void setGeneratedComment(String comment) {
        this.generatedComment = comment;
    }

    public String getLocation(boolean inherited) {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public IssueSeverity getSeverity() {
        return severity;
    }

    public void setSeverity(IssueSeverity severity) {
        this.severity = severity;
    }

    /** The stand-in host sorts no problems, so it keeps no sorter key. */
    public void setSorterKey(Object sorterKey) {
    }

    public void delete() {
        deleted = true;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /** Whether a user has handled the problem; never here. */
    public boolean isTouched() {
        return false;
    }

    public void addEntity(Entity entity) {
        states.computeIfAbsent(entity, e -> new State());
    }

    public void addInvolvedEntities(Collection<? extends Entity> entities) {
        for (Entity e : entities) addEntity(e);
    }

    public void addInvolvedEntities(Collection<? extends Entity> entities, DecisionState state) {
        for (Entity e : entities) assignDecisionState(e, state);
    }

    public void assignDecisionState(Entity entity, DecisionState state) {
        states.computeIfAbsent(entity, e -> new State()).decision = state;
    }

    public void assignSeverity(Entity entity, IssueSeverity severity) {
        states.computeIfAbsent(entity, e -> new State()).severity = severity;
    }

    public ProblemStateInterface getComponentState(Entity entity) {
        return states.get(entity);
    }

    /** Every entity of the problem, in a new set. */
    public Set<Entity> getInvolvedEntities() {
        return new TreeSet<>(states.keySet());
    }

    public SortedSet<Entity> getAllInvolvedEntities() {
        return new TreeSet<>(states.keySet());
    }

    public Set<Entity> getForInformationEntities() {
        return getEntitiesWithState(DecisionState.INFORMATION);
    }

    public Set<Entity> getEntitiesWithState(DecisionState state) {
        Set<Entity> out = new TreeSet<>();
        for (Map.Entry<Entity, State> e : states.entrySet()) if (e.getValue().decision == state) out.add(e.getKey());
        return out;
    }

    public Set<Entity> getEntitiesWithoutState(DecisionState state) {
        Set<Entity> out = new TreeSet<>();
        for (Map.Entry<Entity, State> e : states.entrySet()) if (e.getValue().decision != state) out.add(e.getKey());
        return out;
    }

    public String toString() {
        return name;
    }
}
