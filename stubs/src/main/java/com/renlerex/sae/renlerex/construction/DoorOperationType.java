/* Stand-in for the host program's DoorOperationType: only what this project calls. */
package com.renlerex.sae.renlerex.construction;

/** How a door opens. */
public enum DoorOperationType {
    SINGLE_SWING_LEFT, SINGLE_SWING_RIGHT, DOUBLE_DOOR_SINGLE_SWING, SLIDING, USERDEFINED, NOTDEFINED
}
