/*
 * Registers StreamTarget as a management target before configuration initializes, then unregisters
 * it by its "stream" name after configuration terminates.
 */
package com.tibco.ep.sb.administration.stream;

import com.kabira.platform.component.Notifier;
import com.kabira.platform.management.Target;

/**
 * Listener for lifecycle events
 */
public class StreamNotifier extends Notifier
{
    StreamNotifier()
    {        
    }
        
    @Override
    public void preConfigurationInitialize()
    {
        Target.register(StreamTarget.class);        
    }
      
    @Override
    public void postConfigurationTerminate()
    {
        Target.unregister("stream");
    }
}
