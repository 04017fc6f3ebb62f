/*
 * Stand-in for the host application's framework, which is not part of this project: only the
 * members that the connector calls or overrides.
 */
package com.zalnono.shared.database;

import com.zalnono.shared.database.exception.ConnectionException;

public interface IEditableAdapter {

    enum OpenMode { READ, WRITE }

    boolean openMode(OpenMode mode) throws ConnectionException;
}
