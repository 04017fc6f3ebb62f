/*
 * Stand-in for the host application's framework, which is not part of this project: only the
 * members that the connector calls or overrides.
 */
package com.zalnono.shared.database;

import com.zalnono.shared.database.events.DbEventCtrl;

/**
 * The database that a connector hands to the host; the host listens to its events.
 */
public abstract class ADatabaseAdapter {

    private final DbEventCtrl eventCtrl = new DbEventCtrl();

    public DbEventCtrl getEventCtrl() {
        return eventCtrl;
    }
}
