package com.rentevio.ik.msg;

import com.c.message.Message2;

/**
 * Sent at intervals to keep the session alive.
 */
public class MsgHeartbeat extends Message2 {
}
