/*
 * Stand-in for the host application's framework, which is not part of this project: only the
 * members that the connector calls or overrides.
 */
package com.zalnono.shared.database.events;

/**
 * kind: 1 connection failed, 4 connected, 8 a parameter is missing, 64 more issues loaded.
 */
public class DbEvent implements IDbEvent {

    private final int kind;
    private final String message;
    private int states;

    public DbEvent(int kind, String message) {
        this.kind = kind;
        this.message = message;
    }

    @Override
    public int getKind() {
        return kind;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public void addState(int state) {
        states |= state;
    }

    @Override
    public boolean hasState(int state) {
        return (states & state) == state;
    }
}
