package com.ixtanor.custom_scenario.utils.rdp;

/**
 * Stand-in for the virtual channels of an RDP client stack: the stand-in opens none.
 */
public class VChannels {
}
