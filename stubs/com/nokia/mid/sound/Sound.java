// Stand-in for the Nokia UI API's Sound (no registry serves it): the phone's speaker is a
// device, so this one plays nothing.
package com.nokia.mid.sound;

public class Sound {

    public Sound(byte[] data, int type) {
    }

    /**
     * Plays nothing, unlike Nokia's Sound.
     */
    public void play(int loops) {
    }

    public void stop() {
    }
}
