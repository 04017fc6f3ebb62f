/*
 * Stand-in for the host application's framework, which is not part of this project: only the
 * members that the connector calls or overrides.
 */
package com.zalnono.shared.database;

public interface IColumnAdapter {

    String getTitle();

    AttributeAdapter getAttribute();
}
