package com.inet.setupwizard.basicsteps.defaultwebserver.resources;

import com.inet.setupwizard.basicsteps.ResourceExtractor;

/**
 * Default implementation of {@link ResourceExtractor}.
 */
public class DefaultResourceExtractor extends ResourceExtractor
{

}
