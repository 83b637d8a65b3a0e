package thunderheadeng.gui.format;

import java.text.ParseException;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitType;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;
import thunderheadeng.util.ObservableProxy;

/**
 * A format for UnitDoubles. Since this format depends on the current unit of its IUnitType, it observes that type and notifies its own observers
 * when the type changes.
 */
public class UnitDoubleFormat extends AFormat<UnitDouble> implements IObserver, IObservable {
	private static final long serialVersionUID = -4714104436022336354L;

	private final IUnitType d_unit;
	private final boolean d_formatWithUnit;
	private final ObservableProxy d_observableHelper;

	/**
	 * Creates the format using the specified unit type. The new object observes the given type.
	 * 
	 * @param unit
	 *            The type to get the unit from.
	 */
	public UnitDoubleFormat(IUnitType unit) {
		this(unit, true);
	}

	/**
	 * Creates the format using the specified unit type. The new object observes the given type.
	 * 
	 * @param unit
	 *            The type to get the unit from.
	 * @param formatWithUnit
	 *            Whether to format values in the unit of the type; if false, values are formatted in their own unit.
	 */
	public UnitDoubleFormat(IUnitType unit, boolean formatWithUnit) {
		d_unit = unit;
		d_formatWithUnit = formatWithUnit;
		// ready before the type's first notice, which update() passes on
		d_observableHelper = new ObservableProxy(this);
		// d_unit must not be null; it is dereferenced here.
		d_unit.addObserver(this, true);
	}

	/** Parses the String into a UnitDouble by using the {@link #d_unit} as the native unit. */
	@Override
	protected UnitDouble parse(String s) throws ParseException {
		// The unit is read on every call, so a unit change affects the next parse without
		// rebuilding the format.
		return Global.parseUnitDouble(s, d_unit.getUnit());
	}

	/** Converts the UnitDouble to a String using the {@link #d_unit} to determine the native unit. */
	@Override
	protected String toString(UnitDouble t) {
		// With formatWithUnit, 1 m shows in the type's current unit, for example about 3.28 when
		// that unit is feet; otherwise it stays in metres.
		Unit tgtUnit = d_formatWithUnit && (d_unit != null) ? d_unit.getUnit() : t.getUnit();
		return Global.format(t.getValue(tgtUnit), tgtUnit);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update(IObservable o, Object arg) {
		// Any unit change marks this format changed, since the same value now formats differently.
		d_observableHelper.setChanged(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addObserver(IObserver observer, boolean performInitialNotify) {
		d_observableHelper.addObserver(observer, performInitialNotify);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deleteObserver(IObserver observer) {
		d_observableHelper.deleteObserver(observer);
	}
}
