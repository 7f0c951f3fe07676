package com.inet.setupwizard.example;

import org.junit.jupiter.api.BeforeAll;

/**
 * The first setup of {@link SystemPermissionInitTest}, run at start without the wizard: a JVM of its own, since the
 * configuration and the groups of a first setup are process-wide.
 */
public class SystemPermissionInitAutoExecutionTest extends SystemPermissionInitTest
{
    @BeforeAll
    static void autoExecution()
    {
        System.setProperty( "setupautoexecution", "true" );
    }
}
