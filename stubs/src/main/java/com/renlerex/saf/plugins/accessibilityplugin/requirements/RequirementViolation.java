/* Stand-in for the host program's RequirementViolation: only what this project calls. */
package com.renlerex.saf.plugins.accessibilityplugin.requirements;

import com.renlerex.sai.pmi.IComponent;

import java.util.Collection;

/** The components that stand in the area a requirement keeps free for a component. */
public class RequirementViolation {
    private final ViolatingComponent[] violatingComponents;

    public RequirementViolation(ViolatingComponent[] violatingComponents) {
        this.violatingComponents = violatingComponents;
    }

    public ViolatingComponent[] getViolatingComponents() {
        return violatingComponents;
    }

    /** Adds the violating components to the collection. */
    public void getViolatingComponents(Collection<IComponent> out) {
        for (ViolatingComponent v : violatingComponents) out.add(v.getComponent());
    }
}
