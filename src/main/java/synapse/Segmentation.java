/*
 * Keeps, for each combination of axis segments, a rolling histogram of guess factors over
 * numWavebuckets buckets, plus shot and hit counts. Callers turn a bot or enemy into a flat
 * segment index with getIndex, feed waves through registerHit and registerSuccess, then read
 * buckets, peak and fitness for that index.
 */
package synapse;

import synapse.segmentation.Axis;

/**
 * guess module using segmentation
 *
 */
public class Segmentation {
	
	private double[][] data;
	private double[] peak; // greatest bucket value in this buffer
	private double[] rootmeansquare; // used for determining whether this segmentation technique has found a pattern
	private long[] count; // total number of data points logged in this buffer
	private long[] shots; // number of shots taken by this segment
	private long[] hits; // number of hits registered
	private Axis[] axes;
	
	private final int numWavebuckets;
	private final double raDepth;
	
	public Segmentation(int numWavebuckets, Axis[] axes) {
		this(numWavebuckets, axes, 200);
	}
	
	/**
	 * One row per segment combination, so the row count is the product of every axis's segment
	 * count; rollingDepth is how much weight old data keeps against each new sample.
	 */
	public Segmentation(int numWavebuckets, Axis[] axes, double rollingDepth) {
		this.numWavebuckets = numWavebuckets;
		this.axes = axes;
		int n_seg = 1;
		for (Axis a : axes)
			n_seg *= a.getNumSegments();
		data			= new double[n_seg][numWavebuckets];
		peak			= new double[n_seg];
		rootmeansquare	= new double[n_seg];
		count			= new long[n_seg];
		shots			= new long[n_seg];
		hits			= new long[n_seg];
		raDepth = rollingDepth;
	}
	
	public double getMaximum(int index) {
		return peak[index];
	}
	
	public double[] getBuckets(int index) {
		return data[index];
	}
	
	public int getDepth() {
		return this.axes.length;
	}
	
	public long getShots(int index) {
		return shots[index];
	}
	
	public double getHitRatio(int index) {
		if (shots[index] == 0)
			return 0;
		else
			return (double) hits[index] / shots[index];
	}
	
	public void clearHits() {
		for (int i=0; i<data.length; i++)
			hits[i] = count[i] = 0;
	}
	
	/**
	 * Peak over RMS: a flat histogram scores 1, a sharp single peak scores higher.
	 */
	public double getFitness(int index) {
		// with no waves logged, none of our data counts as a pattern.
		if (rootmeansquare[index] == 0)
			return 0;
		else
			return peak[index] / rootmeansquare[index];
	}
	
	public String toString() {
		String s = "";
		for (Axis a : axes) {
			if (!s.isEmpty())
				s += " / ";
			s += a;
		}
		return (s.isEmpty()) ? "none" : s;
	}
	
	public void registerHit(double guessFactor, int index, boolean fired) {
		count[index]++;
		double t = 0;
		double weight = 1;
		// Maps a guess factor from -1..1 onto bucket positions. With 31 buckets, 0 gives (int)15.5
		// = 15 and -1 gives 0.
		int bucket = (int)(numWavebuckets * ((guessFactor/2) + 0.5));
		peak[index] = 0;
		if (fired) {
			shots[index]++;
		}
		for (int i=0; i<numWavebuckets; i++) {
			// Every bucket gets a bump halving with distance from the hit bucket, blended as a
			// rolling average: with depth 200, a bucket becomes (old*200 + bump)/201.
			double newValue = Math.pow(0.5, Math.abs(bucket - i));
			data[index][i] = (data[index][i] * raDepth + newValue * weight) / (raDepth + weight);
			t += data[index][i] * data[index][i];
			if (data[index][i] > peak[index])
				peak[index] = data[index][i];
		}
		// Root mean square over all buckets, which getFitness compares with the peak.
		rootmeansquare[index] = Math.sqrt(t/numWavebuckets);
	}

	public void registerSuccess(int index) {
		count[index]++;
		hits[index]++;
	}
	
	public int getIndex(JoshBot bot) {
		int[] seg = new int[axes.length];
		for (int i=0; i<axes.length; i++)
			seg[i] = axes[i].getSegmentationIndex(bot);
		return getIndex(seg);
	}
	
	public int getIndex(Enemy e) {
		int[] seg = new int[axes.length];
		for (int i=0; i<axes.length; i++)
			seg[i] = axes[i].getSegmentationIndex(e);
		return getIndex(seg);
	}
	
	
	/**
	 * Mixed-radix packing: with axes of 3 and 4 segments, indices (2,1) give 2*4+1 = 9.
	 */
	private int getIndex(int[] segmentIndices) {
		int index = 0;
		for (int i=0; i<segmentIndices.length; i++) {
			index *= axes[i].getNumSegments();
			index += segmentIndices[i];
		}
		return index;
	}
}
