/* Stand-in for the host program's IComponent: only what this project calls. */
package com.renlerex.sai.pmi;

/** A component of a product model. */
public interface IComponent {
    int getId();

    String getDisplayName();

    Object getIModel();
}
