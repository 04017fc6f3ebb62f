/*
 * Stand-in for the host application's framework, which is not part of this project: only the
 * members that the connector calls or overrides.
 */
package com.zalnono.shared.database.msg;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the messages that a connector leaves for the user; the host shows them.
 */
public class DbMsgService {

    private final List<String> msgs = new CopyOnWriteArrayList<>();

    public void putMsg(String msg, int level) {
        msgs.add(msg);
    }

    public List<String> getMsgs() {
        return msgs;
    }
}
