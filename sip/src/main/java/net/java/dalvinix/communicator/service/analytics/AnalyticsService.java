package net.java.dalvinix.communicator.service.analytics;

/**
 * Records how the application is used.
 */
public interface AnalyticsService
{
}
