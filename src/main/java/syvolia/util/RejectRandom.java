package syvolia.util;

import java.util.Random;

/**
 * This class enables one to use a Reject Random method of sampling a distrubtion 
 * f(x) with the x's values bounded between Xupper -> Xlower and the f(x) values bounded
 * between Yupper -> Ylower.
 */
public class RejectRandom {
	private Random random = new Random();
	private BoundedFunction function;	
	private Rectangle2D bounds;
	private int rejectCount = 0;
	
	public RejectRandom(BoundedFunction bf) {
		function = bf;
		bounds = new Rectangle2D(bf.getMinDomain(),bf.getMinRange(),
				bf.getMaxDomain() - bf.getMinDomain(),bf.getMaxRange() - bf.getMinRange());
	}
	
	public RejectRandom(BoundedFunction bf,Random r) {
		this(bf);
		random = r;
	}
	
	public double nextRejectDouble() {
		// Counts only the rejections of the most recent call.
		rejectCount = 0;
		double x,y;
		
		while(true) {
			// Uniform point in the bounding box; x is kept when it falls under the curve, so
			// accepted x follow f's shape.
			x = bounds.getWidth()*random.nextDouble() + bounds.getMinX();
			y = bounds.getHeight()*random.nextDouble() + bounds.getMinY();
			// Loops forever if getValue never exceeds the sampled y, e.g. when the range is set
			// above the function's values.
			if (function.getValue(x) > y) 
				return x;	
		rejectCount++;
		}
	}
	
	public int getLastRejectCount() {
		return rejectCount;
	}

	private class Rectangle2D {
		private double x,y,w,h;
		
		public Rectangle2D(double xx,double yy,double ww,double hh) {
			x = xx;y = yy;w = ww;h = hh;
		}
		
		double getWidth() {
			return w;
		}
		
		double getHeight() {
			return h;
		}
		
		double getMaxX() {
			return (x + w);
		}
		
		double getMinX() {
			return x;
		}
		
		double getMaxY()  {
			return (y + h);
		}
		
		double getMinY() {
			return y;
		}

	}

	public static void main(String[] args) {
	}
}
