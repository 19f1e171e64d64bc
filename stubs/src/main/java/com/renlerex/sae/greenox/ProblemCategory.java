/* Stand-in for the host program's ProblemCategory: only what this project calls. */
package com.renlerex.sae.greenox;

import com.renlerex.sae.redox.Category;
import com.renlerex.sae.redox.Issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A category of a rule's problems, with sub-categories. */
public class ProblemCategory extends Category {
    private static final long serialVersionUID = 1L;
    private final Object key;
    private Comparable<?> sorterKey;
    private final List<ProblemCategory> subCategories = new ArrayList<>();

    public ProblemCategory(Object key) {
        this.key = key;
        setName(String.valueOf(key));
    }

    public Object getKey() {
        return key;
    }

    public Comparable<?> getSorterKey() {
        return sorterKey;
    }

    public void setSorterKey(Comparable<?> sorterKey) {
        this.sorterKey = sorterKey;
    }

    public void addSubCategory(ProblemCategory category) {
        if (!subCategories.contains(category)) subCategories.add(category);
    }

    public List<ProblemCategory> getSubCategories() {
        return subCategories;
    }

    public Set<Issue> getIssues(boolean includeSubCategories) {
        Set<Issue> all = new LinkedHashSet<>(getIssues());
        if (includeSubCategories) for (ProblemCategory c : subCategories) all.addAll(c.getIssues(true));
        return all;
    }

    public Collection<Issue> getProblems() {
        return getIssues();
    }

    public String toString() {
        return String.valueOf(key);
    }
}
