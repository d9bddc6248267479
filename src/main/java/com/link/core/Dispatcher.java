package com.link.core;

import com.c.message.Message2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each received message to the registered interceptors, in the order they were added.
 */
public class Dispatcher {
    private final List<Interceptor> interceptors = new CopyOnWriteArrayList<>();

    public void addInterceptor(Interceptor interceptor) {
        interceptors.add(interceptor);
    }

    /**
     * @return true when an interceptor consumed the message
     */
    public boolean intercept(Session session, String senderId, Message2 msg) {
        for (Interceptor interceptor : interceptors) {
            if (interceptor.intercept(session, senderId, msg)) {
                return true;
            }
        }
        return false;
    }

    public interface Interceptor {
        boolean intercept(Session s, String senderId, Message2 msg);
    }
}
