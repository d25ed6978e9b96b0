/*
 * Accepts the virtual channels and options an RDP stack would pass, and keeps neither.
 */
package com.ixtanor.custom_scenario.utils.rdp;

/**
 * Stand-in for the security layer of an RDP client stack: the stand-in stops at the X.224
 * connection exchange that {@link Rdp5} makes, before any security is negotiated, so this layer
 * holds nothing.
 */
public class Secure {

    public Secure(VChannels channels, Options options) {
    }
}
