package javax.microedition.media.control;

/**
 * Stand-in for the J2ME runtime's VolumeControl (javax.microedition.media.control.VolumeControl):
 * keeps its level, 0 to 100.
 */
public class VolumeControl {

    private int level = 100;

    public int setLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        return this.level;
    }

    public int getLevel() {
        return level;
    }
}
