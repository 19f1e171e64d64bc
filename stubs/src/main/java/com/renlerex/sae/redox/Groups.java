/* Stand-in for the host program's Groups relation: only what this project calls. */
package com.renlerex.sae.redox;

/** A group (e.g. a space group or a zone) groups its members: group to member. */
public class Groups extends Relation {
    private static final long serialVersionUID = 1L;
}
