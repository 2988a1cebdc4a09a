package net.java.dalvinix.communicator.util;

/**
 * A DNS SRV record: the target host and port of a service.
 */
public class SRVRecord
{
    private final org.xbill.DNS.SRVRecord record;

    public SRVRecord(org.xbill.DNS.SRVRecord record)
    {
        this.record = record;
    }

    /**
     * @return the target host name, without the trailing dot
     */
    public String getTarget()
    {
        return record.getTarget().toString(true);
    }

    public int getPort()
    {
        return record.getPort();
    }
}
