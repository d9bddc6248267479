package com.rentevio.control.msg;

/**
 * Opens a media stream; the video's codec config travels as the binary data.
 */
public class MsgMediaStart extends Msg2 {
    public int width;
    public int height;
    public int frameRate;
    public int bitrate;
    public int sampleRate;
    public int channelCount;
}
