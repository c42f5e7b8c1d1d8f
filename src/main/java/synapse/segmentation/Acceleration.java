/*
 * Buckets acceleration, taken as old minus current velocity so that slowing down is positive, over
 * [-2, 1] into four segments by default.
 */
package synapse.segmentation;

import synapse.Enemy;
import synapse.JoshBot;

public class Acceleration extends Axis
{
    int segments;

    public Acceleration(){this(4);}
    public Acceleration(int segments)
    {
        this.segments = segments;
    }

    public double getMin()
    {
        return -2;
    }

    public double getMax()
    {
        return 1;
    }

    public int getNumSegments()
    {
        return segments;
    }

    public double getAxisValue(Enemy e)
    {
        // Unlike the JoshBot overload, divides by elapsed time; a value of 0 gives 4*2/3 ≈ 2.67,
        // index 2.
        return (e.oldVelocity - e.velocity)/(e.ctime - e.oldCtime);
    }

    public double getAxisValue(JoshBot j)
    {
        return j.oldVelocity - j.velocity;
    }

    public String toString()
    {
        return "Acceleration";
    }
}
