package com.velteza.smartlife.user.bean;

/**
 * Holds a device's name, IP, tag, duplex setting, image and three audio format integers. The
 * object is filled either by the full constructor or field by field through the setters. None of
 * the values are checked, and the getters return exactly what was stored.
 */
public class DeviceModen {

    private String device;
    private String name;
    private String ip;
    private String tag;
    private String duplex;
    private String imgPic;
    /**
     * The three audio fields are plain ints and default to 0 until set.
     */
    private int audio_bits_per_sample;
    private int audio_channel;
    private int audio_sample_rate;

    /**
     * Leaves every String null and every audio int at 0, for callers that fill the object through
     * the setters.
     */
    public DeviceModen() {
    }

    /**
     * Arguments follow the field declaration order. A call that swaps two String or two int
     * arguments still compiles, so order must be checked by hand.
     */
    public DeviceModen(String device, String name, String ip, String tag, String duplex, String imgPic, int audio_bits_per_sample, int audio_channel, int audio_sample_rate) {
        this.device = device;
        this.name = name;
        this.ip = ip;
        this.tag = tag;
        this.duplex = duplex;
        this.imgPic = imgPic;
        this.audio_bits_per_sample = audio_bits_per_sample;
        this.audio_channel = audio_channel;
        this.audio_sample_rate = audio_sample_rate;
    }

    public int getAudio_bits_per_sample() {
        return audio_bits_per_sample;
    }

    public void setAudio_bits_per_sample(int audio_bits_per_sample) {
        this.audio_bits_per_sample = audio_bits_per_sample;
    }

    public int getAudio_channel() {
        return audio_channel;
    }

    public void setAudio_channel(int audio_channel) {
        this.audio_channel = audio_channel;
    }

    public int getAudio_sample_rate() {
        return audio_sample_rate;
    }

    public void setAudio_sample_rate(int audio_sample_rate) {
        this.audio_sample_rate = audio_sample_rate;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getDuplex() {
        return duplex;
    }

    public void setDuplex(String duplex) {
        this.duplex = duplex;
    }

    public String getImgPic() {
        return imgPic;
    }

    public void setImgPic(String imgPic) {
        this.imgPic = imgPic;
    }
}
