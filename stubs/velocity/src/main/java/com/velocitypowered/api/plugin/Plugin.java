// Stand-in for Velocity's plug-in annotation; the stand-in proxy reads velocity-plugin.json instead.
package com.velocitypowered.api.plugin;

public @interface Plugin {

    String id();

    String name() default "";

    String version() default "";

    String description() default "";

    String[] authors() default {};

    Dependency[] dependencies() default {};
}
