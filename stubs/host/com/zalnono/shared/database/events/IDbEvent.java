/*
 * Stand-in for the host application's framework, which is not part of this project: only the
 * members that the connector calls or overrides.
 */
package com.zalnono.shared.database.events;

public interface IDbEvent {

    int getKind();

    String getMessage();

    /**
     * Listeners put states on the event (1 = try again, 32 = give up); the sender reads them back.
     */
    void addState(int state);

    boolean hasState(int state);
}
