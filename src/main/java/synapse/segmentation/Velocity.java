/*
 * Buckets speed over [0, 8] into twelve bins of width 2/3 by default.
 */
package synapse.segmentation;

import synapse.Enemy;
import synapse.JoshBot;

public class Velocity extends Axis
{
    int segments;

    public Velocity(){this(12);}
    public Velocity(int segments)
    {
        this.segments = segments;
    }

    public double getMin()
    {
        return 0;
    }

    public double getMax()
    {
        return 8;
    }

    public int getNumSegments()
    {
        return segments;
    }

    public double getAxisValue(Enemy e)
    {
        // Used as is, so a negative value would fall below the minimum and be clamped to index 0.
        return e.velocity;
    }

    public double getAxisValue(JoshBot j)
    {
        return j.getVelocity();
    }

    public String toString()
    {
        return "Velocity";
    }
}
