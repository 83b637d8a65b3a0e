package eltabex.domain.controls;

import eltabex.Intl;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.InPin;

/**
 * A proportional-integral-derivative controller: a number that drives the
 * value of a device or control toward a target (FUNCTION_TYPE='PID',
 * TARGET_VALUE, PROPORTIONAL_GAIN, INTEGRAL_GAIN, DIFFERENTIAL_GAIN). Its
 * output is a pure number.
 */
public class PidCtrl extends AControl
{
	public PidCtrl(double targetValue, double proportionalGain, double integralGain, double differentialGain)
	{
		// Takes a numeric input, not an on/off one, unlike the logic controls.
		super(InPin.Accepts.NUMBER, 1);
		d_target = targetValue;
		d_kp = proportionalGain;
		d_ki = integralGain;
		d_kd = differentialGain;
	}

	/** TARGET_VALUE. */
	public double getTargetValue()
	{ return d_target; }

	/** PROPORTIONAL_GAIN. */
	public double getProportionalGain()
	{ return d_kp; }

	/** INTEGRAL_GAIN. */
	public double getIntegralGain()
	{ return d_ki; }

	/** DIFFERENTIAL_GAIN. */
	public double getDifferentialGain()
	{ return d_kd; }

	/**
	 * The output is unitless, so it can drive a value of any kind.
	 */
	@Override
	protected IOutPin newOutputPin()
	{ return new DoubleOutPin(this, Intl.intl("PID"), MathOp.PURE_NUMBER); }

	/**
	 * The target and gains are final: changing one means building a new controller.
	 */
	private final double d_target;
	private final double d_kp;
	private final double d_ki;
	private final double d_kd;

	private static final long serialVersionUID = 1L;
}
