package org.jitsi.impl.unittest;

import java.util.HashMap;

/**
 * Test helper: keys each service under the simple name of every interface it
 * implements.
 */
public class ServiceMap
    extends HashMap<String, Object>
{
    private static final long serialVersionUID = 1L;

    public void put(Object service)
    {
        for (Class<?> c = service.getClass(); c != null; c = c.getSuperclass())
            putInterfaces(c, service);
    }

    private void putInterfaces(Class<?> type, Object service)
    {
        for (Class<?> i : type.getInterfaces())
        {
            put(i.getSimpleName(), service);
            putInterfaces(i, service);
        }
    }
}
