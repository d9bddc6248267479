package com.rentevio.control.msg;

/**
 * The JSON header of a control message: its cmd and its fields.
 */
final class MsgWrapper {
    final String cmd;
    final Msg2 msg;

    MsgWrapper(Msg2 msg) {
        // Read once here, so cmd stays as the message had it when wrapped.
        this.cmd = msg.getCmd();
        this.msg = msg;
    }
}
