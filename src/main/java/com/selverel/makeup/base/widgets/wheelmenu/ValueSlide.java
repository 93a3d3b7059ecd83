package com.selverel.makeup.base.widgets.wheelmenu;

import android.util.Log;

import com.selverel.utils.Timer;

/**
 * Holds a value that follows user input, then coasts with constant deceleration and springs back
 * into [minValue, maxValue]. run() reschedules itself through the delegate every 100 ms while
 * moving.
 */
public class ValueSlide implements Runnable {

	private static final String TAG = "ValueSlide";

	public interface Delegate {
		/**
		 * The delegate is free to do nothing or call  postDelay(runnable, interval).
		 * @param vs ValueSlide that is scheduling the callback
		 * @param r running - Runnable - (i.e.) the ValueSlide itself
		 * @param interval - interval time until the
		 * callback needs to be fired.
		 */
		void scheduleRunnable(ValueSlide vs, Runnable r, long interval);
		void onValueChange(ValueSlide vs);
	}

	Delegate delegate;

	/**
	 * Samples with non-decreasing x. When the buffer is full the oldest sample is dropped, so it
	 * holds at most maxPoints samples.
	 */
	public static class Graph {
		int totalPoints;
		int maxPoints;
		double[] x_array;
		double[] y_array;

		public Graph() {
			this(32);
		}

		public Graph(int max_points) {
			this.maxPoints = max_points;
			totalPoints = 0;
			x_array = new double[maxPoints];
			y_array = new double[maxPoints];
		}

		public void add(double x, double y) {

			if (totalPoints == maxPoints ) {
				downShift();
			}

			// A repeated x averages its y into the last sample instead of adding a point.
			if (totalPoints > 0 && x_array[totalPoints - 1] == x) {
				y_array[totalPoints - 1] = 0.5* (y_array[totalPoints - 1] + y);
			}
			else {

				if (totalPoints > 0 && x_array[totalPoints - 1] > x) {
					throw new RuntimeException("you are puting smaller x than before");
				}

				x_array[totalPoints] = x;
				y_array[totalPoints] = y;

				++totalPoints;
			}
		}

		public double getAverageSpeedAllTime() {
			double speed = 0.f;

			if (totalPoints <= 1) {
				speed = 0;
			}
			else {

				double start_x = x_array[0];
				double start_y = y_array[0];
				double end_x = x_array[totalPoints - 1];
				double end_y = y_array[totalPoints - 1];

				speed = (end_y - start_y) / (end_x - start_x);
			}

			return speed;
		}

		/**
		 * Slope from the point at (last x - since) to the last sample. For (0,0), (0.1,1), (0.3,5)
		 * and since 0.25: start is 0.05, interpolated y is 0.5, speed is 4.5/0.25 = 18.
		 */
		public double getAverageSpeed(double since) {
			double speed = 0.f;

			if (totalPoints <= 1) {
				speed = 0;
			}
			else {

				double start_x = x_array[totalPoints - 1] - since;
				double start_y;
				double end_x;
				double end_y;
				int start_i;
				int end_i;

				end_i = -1;

				if (totalPoints <= 1) {
                    Log.d(TAG, "speed=0 there are " + totalPoints);
					return 0;
				}

				for (int j = 0; j < totalPoints; ++j) {
					if (x_array[j] > start_x) {
						end_i = j;
						break;
					}
				}

				if (end_i < 0) {
                    Log.d(TAG, "There is no end " + end_i);
					return 0.f;
				}

				// The window reaches past the oldest sample, so the slope starts there.
				if (end_i == 0) {
					start_x = x_array[0];
					start_y = y_array[0];
				}
				// interpolate
				else {
					start_i = end_i - 1;
					double a = (start_x - x_array[start_i]) / (x_array[end_i] - x_array[start_i]);
					start_y = y_array[start_i] * (1 - a) + y_array[end_i] * a;
				}

				end_x = x_array[totalPoints - 1];
				end_y = y_array[totalPoints - 1];

				speed = (end_y - start_y) / (end_x - start_x);

				// Time spans this short give an unusable slope, so they report zero.
				if (end_x - start_x < 0.00001) {
                    Log.d(TAG, "end-start_x is small " + speed);
					return 0.f;
				}

                Log.d(TAG, "total average speed = " + getAverageSpeedAllTime());
				return speed;
			}

			return speed;
		}

		void dump() {
		}

		void downShift() {
			for (int i = 0; i < totalPoints - 1; ++i) {
				x_array[i] = x_array[i + 1];
				y_array[i] = y_array[i + 1];
			}
			--totalPoints;
		}

		void clear() {
			totalPoints = 0;
		}
	}

	double epsilon = 0.001;
	public final int STATE_USER_CONTROLLED=0;
	public final int STATE_AI_CONTROLLED=1;

	// 1 unit/sec^2
	double deccel=1;

	double curSpeed=0, curAccel=0;
	double minValue=0, maxValue=100;
	public double value;
	public boolean ignoreFirstMove = true;

	int state = STATE_AI_CONTROLLED;

	double valueStart;
	double speedStart;
	double trackingStart;

	Timer timer = new Timer();
	Graph graph = new Graph();
	boolean lastTime=false;
	int sameHits = 0;
	public boolean mNeedsUpdate = false;

	public void setValueRange(double min, double max) {
		if (min<max) {
			minValue = min;
			maxValue = max;
		} else {
			minValue = max;
			maxValue = min;
		}
	}
	/**
	 * Used to report value change. Usally takes your coral segment value and convers it into
	 * something mode appropriate
	 * @param time absolute time, must be in sec. no assumption on start time
	 * @param value segment value to report
	 */
	public void add(double time, double value) {

		// reset
		if (state==STATE_AI_CONTROLLED) {
			// The first input after coasting starts a fresh track from the current value.
			setState(STATE_USER_CONTROLLED);
			graph.clear();
			trackingStart = value;
			valueStart = this.value;
		}

		graph.add(time, value);

		// clear the tacking offset
		if (graph.totalPoints<=2) {
			trackingStart = value;
		}
		// there is two parts to the this outside of the ValueSlide
		// there can be tracking start that is an amount to be subtracted
		this.value = valueStart + value - trackingStart;

		sameHits = 0;
	}

	public void setValue(double value) {
		this.value = value;
		graph.clear();
		curSpeed = 0;
		curAccel = 0;
		speedStart = 0;
		setState(STATE_AI_CONTROLLED);
		this.valueStart = value;
	}

	public double getValue() {
		return value;
	}

	public void beginSliding() {
		setState(STATE_AI_CONTROLLED);
	}

	public double getAverageSpeed(double since) {
		return graph.getAverageSpeed(since);
	}

	public void setState(int newState) {
		if (newState!=state) {
			state = newState;
			onStateChange();
		}
	}

	public void onStateChange() { // setValues at the beginning of sliding
		if (state==STATE_AI_CONTROLLED) {
			timer.start();
			valueStart = value;
			// Launch speed is the input slope over the last 0.2 s. Below epsilon it counts as at
			// rest.
			speedStart = graph.getAverageSpeed(0.2);
			curSpeed = speedStart;
			if (Math.abs(curSpeed)<epsilon) curSpeed=0.0;
			this.mNeedsUpdate = true;
            Log.d(TAG, "speed = " + speedStart);
		}
	}

	public double getCurrentSpeed() {
		return curSpeed;
	}

    public boolean isMoving() {

        boolean isMoving = false;

        if (Math.abs(getCurrentSpeed()) > epsilon
                || Math.abs(curAccel) > epsilon)
            isMoving = true;

        return isMoving;
    }

	/**
	 * For external update
	 * @param dt time step, make smaller for better reaction to edge values.
	 * takes any arbitrary dt
	 * @return true if the ValueSlide wants to update.
	 */
	public boolean update(double dt) {

		boolean needsUpdate = false;
		if (state==STATE_USER_CONTROLLED) return needsUpdate;

		// begin simulating spring action for hitting the edge
		double eStart = 0, k;
		boolean inSpringSystem = false;
		double b = 2, m = 0.1;
		// k = 2*2/(4*0.1) = 10, so b*b = 4*m*k. The spring is critically damped and returns to the
		// edge without overshoot.
		k = b * b / (4 * m);

		if (value<minValue) {
			eStart = minValue;
			inSpringSystem = true;
        }
		else if (value>maxValue) {
			eStart = maxValue;
			inSpringSystem = true;
        }

		double accel = 0;
		if (inSpringSystem) {
			double force = -k * (value - eStart) - curSpeed*b;
			accel = force / m;
        }
		else {
			// Inside the range, friction always opposes the motion.
			if (curSpeed > 0.0) accel = -deccel;
			else accel = deccel;
		}

		if (!inSpringSystem && Math.abs(curSpeed)<0.00001) {
			accel = 0;
			curSpeed = 0;
		}

		// Constant-acceleration step: x += v*dt + a*dt^2/2.
		value += dt*dt*accel*0.5f + curSpeed*dt;

		double curSpeedOld = curSpeed;
		curSpeed += accel*dt;

		// Friction stops the motion instead of reversing it.
		if (!inSpringSystem && curSpeed *curSpeedOld<0)
			curSpeed = 0;

		if (inSpringSystem && Math.abs(value-eStart)<epsilon){
			value = eStart;
			accel = 0;
        }

		curAccel = accel;

		if (Math.abs(accel) > epsilon
        || Math.abs(curSpeed) > epsilon
                )
            needsUpdate = true;

		return needsUpdate;
	}

	public boolean getNeedsUpdate() {
		return mNeedsUpdate;
	}

	public boolean update() {

		double dt = timer.seconds();
		timer.start();
		boolean update = false;
		double prevValue = value;

		double dt_max = 1.0/120.0;  // about 120 fps

		// update in smaller steps if passed a big step in time
		if (dt>dt_max) {
			// Splits dt into steps of about 1/120 s. For dt = 0.05, N = 6 steps.
			int N = (int) Math.round(dt/dt_max);
			dt /= N;
			int updateFalseHits = 0;
			while (N-->0){
				boolean needsUpdate = update(dt);
				if (needsUpdate) {
					update = true;
					updateFalseHits = 0;
				} else {
					updateFalseHits++;
				}
				// early out
				if (updateFalseHits>10) break;
			}
		} else {
			update = update(dt);
        }

		if (Math.abs(prevValue-value)<epsilon) {
			sameHits++;
        }
		else {
			sameHits = 0;
        }
		// Five calls in a row with a change under epsilon stop the rescheduling.
		if (sameHits>4) update = false;

		mNeedsUpdate = update;

		return update;
	}

	@Override
	public void run() {
		boolean runAgain = update();
		// delegate must be set before an update can report motion.
		if (runAgain)
			delegate.scheduleRunnable(this, this, 100);
	}
}
