package com.talvovo.microphone.services;

import com.talvovo.microphone.bundle.EqualizerBands;

interface IMicrophoneService {
    void setRecorderMode(int mode);
    boolean onAir();
    void startPTT();
    void pausePTT();
    void stopPTT();
    void startMicrophone();
    void stopMicrophone();
    void setAudioFormat(int audioFormat);
    void setSampleRate(int sampleRate);
    void setChannelIn(int channelIn);
    void setChannelOut(int channelOut);
    void setChannelConfig(int channelConfig);
    void setStereoVolume(float leftVolume, float rightVolume, boolean swapped);
    void setStreamVolume(int volume);
    void setGain(int gain);
    void setFragAuto(boolean fragAuto);
    void setFragmentSize(int fragSize);
    int getFragmentInitialSize();
    void setFocusAudioCall(boolean focusAudioCall);
    void setFocusAudioMedia(boolean focusAudioMedia);
    void setFocusAudioHeadset(boolean focusAudioHeadset);
    void setFocusAudioSpeakerphone(boolean focusAudioSpeakerphone);
    EqualizerBands setEqualizerPreset(int preset);
    void setEqualizerBand(int band, int level);
    void setEqualizerBands(in EqualizerBands bands);
}
