/* Stand-in for the host program's RelationColumn: only what this project calls. */
package com.renlerex.saf.plugins.itoplugin.data;

import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.renlerex.SBoundedBy;
import com.renlerex.sae.renlerex.SConnects;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SContainsReferenced;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SHasGeometry;
import com.renlerex.sae.renlerex.SPartiallyVoids;
import com.renlerex.sae.renlerex.SProvides;
import com.renlerex.sae.renlerex.SRelatesToSpaces;
import com.renlerex.sae.renlerex.SVoids;

/** A column of related components in the host's tables. */
public class RelationColumn {

    /** The relation classes a model file can hold. */
    public static Class<?>[] getRelationClasses() {
        return new Class<?>[] {SContains.class, SContainsReferenced.class, SFills.class, SVoids.class, SPartiallyVoids.class,
            SBoundedBy.class, SConnects.class, SDecomposes.class, SHasGeometry.class, SProvides.class, SRelatesToSpaces.class,
            Groups.class};
    }
}
