/**
 * Plays frame sequences from GameData.animSequences[group][sequence][frame], where element [1] of
 * each frame is how many ticks it holds. nextFrame runs once per tick, counting down, advancing
 * frames and calling onSequenceEnd past the last frame. playOnce and playLoop set position and
 * flags, start through setSequence, then set looping.
 */
public class FrameAnimation {

    private byte looping;
    /**
     * Starts at -1 so a fresh instance reports finished; setSequence sets it to 0.
     */
    byte state = -1;
    short sequence = 0;
    short frame = -1;
    byte group = 0;
    short x = 0;
    short y = 0;
    byte flags = 0;
    short ticks = -1;

    public final void skipToEnd() {
        // Full hold of the current frame plus one, because a frame with hold 2 stays for 3
        // nextFrame calls, whatever ticks remain now.
        int duration = GameData.animSequences[group][sequence][this.frame][1] + 1;
        for (int i = 0; i < duration; i++) {
            nextFrame();
        }
    }

    public void setSequence(int seq) {
	sequence = (short) seq;
	frame = 0;
	state = 0;
	ticks = GameData.animSequences[group][sequence][frame][1];
    }

    void playOnce(int group, int sequence, int x, int y, int flags) {
	this.x = (short) x;
	this.y = (short) y;
	this.sequence = (short) sequence;
	this.group = (byte) group;
	this.flags = (byte) flags;
	setSequence(sequence);
	looping = -1;
    }

    public final void nextFrame() {
	if (ticks <= 0) {
	    frame++;
	    if (frame >= GameData.animSequences[group][sequence].length) {
		onSequenceEnd(sequence);
		ticks--;
		return;
	    }
	    ticks = GameData.animSequences[group][sequence][frame][1];
	}
	ticks--;
    }

    void onSequenceEnd(int next) {
	// -1 is set by playOnce and holds the last frame; 0 from playLoop restarts the sequence.
	if (looping == -1) {
	    // stay on the last frame and mark the animation as finished
	    state = -1;
	    frame = (short) (GameData.animSequences[group][sequence].length - 1);
	    // Blocks nextFrame from advancing for 100 calls, after which it passes the end again and
	    // holds the last frame once more.
	    ticks = 100;
	} else {
	    sequence = (short) next;
	    frame = 0;
	    ticks = GameData.animSequences[group][sequence][frame][1];
	}
    }

    final void playLoop(int group, int sequence, int x, int y, int flags) {
	this.x = (short) x;
	this.y = (short) y;
	this.sequence = (short) sequence;
	this.group = (byte) group;
	this.flags = (byte) flags;
	setSequence(sequence);
	looping = 0;
    }

    public final boolean isFinished() {
	return state == -1;
    }
}
