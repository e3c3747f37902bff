package com.lanteza.wms.admin;

/**
 * Management interface of the server notification emitter (notifications only, no attributes).
 */
public interface AdminServerNotifierMBean
{
}
