package com.rentevio.control.msg;

public class MsgStopMiracast extends Msg2 {
}
