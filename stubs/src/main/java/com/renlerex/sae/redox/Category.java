/* Stand-in for the host program's Category: only what this project calls. */
package com.renlerex.sae.redox;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/** A named group of issues. */
public abstract class Category implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private final Set<Issue> issues = new LinkedHashSet<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addIssue(Issue issue) {
        issues.add(issue);
    }

    /** The issues of this category. */
    public Set<Issue> getIssues() {
        return new LinkedHashSet<>(issues);
    }

    /** The issues of this category and, when asked, of its sub-categories. */
    public Set<Issue> getIssues(boolean includeSubCategories) {
        return getIssues();
    }
}
