/*
 * Defines one segmentation dimension: subclasses supply a range, a segment count and a per-bot
 * value, and the final index methods turn that value into a bucket.
 */
package synapse.segmentation;

import synapse.Enemy;
import synapse.JoshBot;
import synapse.Util;

public abstract class Axis
{
    public abstract double getMin();

    public abstract double getMax();

    public abstract int getNumSegments();

    public abstract double getAxisValue(Enemy e);

    public abstract double getAxisValue(JoshBot b);

    public abstract String toString();

    /**
     * Both overloads go through the protected mapping, so subclasses only supply the value and
     * range.
     */
    public final int getSegmentationIndex(Enemy e)
    {
        return getSegmentationIndex(getAxisValue(e));
    }

    public final int getSegmentationIndex(JoshBot bot)
    {
        return getSegmentationIndex(getAxisValue(bot));
    }

    // Maps the value linearly from [min, max] onto a segment index, clamped to the valid range
    protected int getSegmentationIndex(double val)
    {
        // For example, Velocity with 12 segments maps 5 to 7.5, index 7, and maps 8 to 12, clamped
        // to 11.
        return (int)Util.limit(0,getNumSegments()*(val - getMin())/(getMax() - getMin()),getNumSegments() - 1);
    }
}
