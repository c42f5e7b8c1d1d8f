/*
 * Buckets the time since the bot last stopped, divided by its distance, over [0, 1] into ten
 * segments by default.
 */
package synapse.segmentation;

import synapse.Enemy;
import synapse.JoshBot;

public class LastStopped extends Axis
{
    int segments;

    public LastStopped(){this(10);}
    public LastStopped(int segments)
    {
        this.segments = segments;
    }

    public double getMin()
    {
        return 0.0;
    }

    public double getMax()
    {
        return 1.0;
    }

    public int getNumSegments()
    {
        return segments;
    }

    public double getAxisValue(Enemy e)
    {
        // A value of 0.5 maps to index 5, and anything at or above 0.9 lands in the last index, 9.
        return (e.ctime - e.lastStopped)/e.distance;
    }

    public double getAxisValue(JoshBot j)
    {
        return (j.time - j.lastStopped)/j.target.distance;
    }

    public String toString()
    {
        return "Last Stopped";
    }
}
