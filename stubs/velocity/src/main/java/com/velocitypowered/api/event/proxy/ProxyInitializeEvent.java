// Stand-in for Velocity's ProxyInitializeEvent.
package com.velocitypowered.api.event.proxy;

public class ProxyInitializeEvent {
}
