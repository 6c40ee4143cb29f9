package be.tallenex.vaadincommon.core.util;

/**
 * Two values travelling together, read through the public fields.
 */
public class Pair<A, B> {

    public final A fst;
    public final B snd;

    public Pair(A fst, B snd) {
        this.fst = fst;
        this.snd = snd;
    }
}
