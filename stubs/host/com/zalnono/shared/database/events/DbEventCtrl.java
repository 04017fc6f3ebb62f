/*
 * Stand-in for the host application's framework, which is not part of this project: only the
 * members that the connector calls or overrides.
 */
package com.zalnono.shared.database.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class DbEventCtrl {

    private final List<Consumer<IDbEvent>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Consumer<IDbEvent> listener) {
        listeners.add(listener);
    }

    /**
     * Hands the event to every listener before it returns, so the sender can read their states.
     */
    public void fireEvent(IDbEvent event) {
        for (Consumer<IDbEvent> listener : listeners) {
            listener.accept(event);
        }
    }
}
