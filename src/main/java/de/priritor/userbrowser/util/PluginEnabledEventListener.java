/*
 * Base class that registers itself with the event publisher when constructed and runs the subclass
 * hook at most once per instance, on the first enabled-plugin event whose plugin key equals the
 * "pluginkey" property. On bean destruction it unregisters first and then calls the optional
 * cleanup hook.
 */
package de.priritor.userbrowser.util;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;

import de.priritor.commons.license.PluginProperties;

import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.DisposableBean;

public abstract class PluginEnabledEventListener implements DisposableBean
{
    private final EventPublisher eventPublisher;
    private final AtomicBoolean initialized;

    protected PluginEnabledEventListener(final EventPublisher eventPublisher)
    {
        this.eventPublisher = eventPublisher;
        initialized = new AtomicBoolean();
        eventPublisher.register(this);
    }

    @EventListener
    public final void initializeInternal(final PluginEnabledEvent pluginEnabledEvent)
    {
        // The key check runs first, so events for other plugins never use up the one-shot flag.
        // compareAndSet lets only one of several concurrent matching events through.
        if (pluginEnabledEvent.getPlugin().getKey().equals(PluginProperties.get("pluginkey")) && initialized.compareAndSet(false, true))
        {
            processPluginEnabledEvent(pluginEnabledEvent);
        }
    }

    protected abstract void processPluginEnabledEvent(final PluginEnabledEvent pluginEnabledEvent);

    @Override
    public final void destroy()
    {
        eventPublisher.unregister(this);
        destroyInternal();
    }

    protected void destroyInternal()
    {
        // can be overridden in order to perform additional destruction
    }

    protected EventPublisher getEventPublisher()
    {
        return eventPublisher;
    }
}
