/*
 * Stand-in for the host application's framework, which is not part of this project: only the
 * members that the connector calls or overrides.
 */
package com.zalnono.shared.database;

public abstract class ADatabaseItemAdapter implements IDatabaseItemAdapter {

    private final String name;
    private final String uniqueID;
    protected IDatabaseItemAdapter parent;

    public ADatabaseItemAdapter(String name, String uniqueID, IDatabaseItemAdapter parent) {
        this.name = name;
        this.uniqueID = uniqueID;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUniqueID() {
        return uniqueID;
    }

    @Override
    public String getID() {
        return uniqueID;
    }

    @Override
    public ADatabaseAdapter getDatabase() {
        return parent == null ? null : parent.getDatabase();
    }
}
