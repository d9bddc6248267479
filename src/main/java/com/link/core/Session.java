package com.link.core;

import com.c.message.Message2;

/**
 * A connection that messages are sent through; work posted to it runs on its sending thread.
 */
public interface Session {
    void post(Runnable runnable);

    void send(String receiverId, Message2 msg);
}
