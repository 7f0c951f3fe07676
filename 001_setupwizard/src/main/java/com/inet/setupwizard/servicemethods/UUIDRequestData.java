package com.inet.setupwizard.servicemethods;

import com.inet.annotations.JsonData;

/**
 * Request containing a uuid.
 *
 */
@JsonData
public class UUIDRequestData
{

    /**
     * Checked against the currently valid UUIDs in UUIDValidatingServiceMethod#isAuthorized. It
     * stays null if the client omits it.
     */
    private String uuid;

    /**
     * For JSON
     */
    public UUIDRequestData()
    {
    }

    /**
     * @param uuid given by the client, to check correctness.
     */
    public UUIDRequestData( String uuid )
    {
        this.uuid = uuid;
    }

    /**
     * @return the uuid
     */
    public String getUuid()
    {
        return uuid;
    }

}
