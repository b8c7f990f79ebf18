// Stand-in for Velocity's ProxyShutdownEvent.
package com.velocitypowered.api.event.proxy;

public class ProxyShutdownEvent {
}
