// Stand-in for Velocity's plug-in dependency annotation.
package com.velocitypowered.api.plugin;

public @interface Dependency {

    String id();

    boolean optional() default false;
}
